/*
 * Runs the per-tick unit, shot and timer updates of a battle on flat per-slot arrays. cellState
 * keeps one 101-entry block per attribute, so attribute n of slot u is at n*101+u, and cellIndex
 * records what holds each map cell. moveOneStep walks a unit through sub-cell offsets and moves it
 * to the next cell at the half-way step, keeping cellIndex and the tile buckets in step.
 * setDefaultOrder and advancePath choose the next target cell. performUnitAction turns a shot slot
 * into projectiles and hits, and the two timer methods age entries kept in singly linked per-cell
 * lists. resetState clears these lists to -1 heads and reloads the tables from dataBlob through
 * dataOffsets.
 */
package com.jalrorel.game.artofwar2.battle2;

import java.util.Random;

public final class BattleAI {

    private byte[] dataBlob;          // master data blob
    private short[] dataOffsets;      // offset table for data blob
    private byte[] cellState;         // per-unit attributes, one block of 101 per attribute

    private byte[][] classAttrs;      // unit class attribute tables (5×19)
    private byte[][] bridgeTable;     // 3×25 table loaded from dataBlob
    /**
     * Indexed [y][x]. Values 1..100 are unit slots, with side s owning s*50+1..s*50+50; -1..-100
     * are negated slots of the second slot set; 121..123 are object codes copied into focusIndex;
     * 127 is written back when a unit leaves a cell while bit 8 of its attribute 28 is set.
     */
    private short[][] cellIndex;      // map cell occupant index
    private byte[][] cooldownTable;
    private byte[][] effectTimers;    // effect timer pools
    private byte[] damageIndex;
    private byte[][] buildingOwners;  // effect bucket heads per cell
    byte[] ammoCount;
    byte[] defense;
    byte[] lastUsed;
    byte[] bonusTimers;
    byte[] attackBuffer;
    byte[] attackMap;
    byte[] defenseMap;
    private short[][] countPerLane;   // [2][10]
    private byte[] mapLayerB;         // next-link list for cellHeads slots
    private byte[][] mapLayerC;       // per-cell head of the cellHeads slot list
    private byte activeLayer;
    /**
     * A zero entry is free; findFreeMarkers searches these 60 entries for a run of zeros.
     */
    byte[] indexTable;                // free marker slots [60]
    private short[] costTable;

    /**
     * usedMask and bitsHigh are rebuilt from six dataBlob bytes each in resetState.
     */
    long usedMask;
    long bitsHigh;
    long availableMask;

    int side;
    byte[][][] pathCells;             // per-unit path cell lists
    int unitIndex;                    // current unit slot

    byte[] actionPoints;
    private int cell;
    private int loopIndex;
    private int scanIndex;
    GameLoop game;
    byte[] targetGroup;

    byte[] ownerSide;
    byte[][][] cellInfo;

    private short[][] heightMap;
    short[] shotValues = new short[400];
    byte[][] cellIndex2;
    short[][] gridHead;

    byte lowDifficulty;
    byte highDifficulty;
    byte actionType;
    int comboCount;
    int deaths;
    int damageDealt;
    byte moveFlag;
    byte attackFlag;
    Random random;
    BattleScreen battle;
    int[] scheduledTicks;

    boolean[] doneFlags;
    boolean[] aliveFlags;
    boolean[] isStunned;
    byte[][] commandTable;
    int headIndex;
    int colIndex;
    byte[] commandTimes;
    byte[][] rallyPoints;
    byte[] laneActive;
    byte mode;
    int focusIndex;

    private byte[][] cellHeads;
    private byte[] animTable;
    private byte[] rangeTable;

    byte hoveredUnit;

    byte viewLeft;
    byte viewTop;
    byte viewSpan;
    byte mapCols;
    byte flagB;
    int actionDelay;
    byte aiPriority;
    byte flags;
    boolean active;
    byte cursorCol;
    byte cursorRow;
    /**
     * Per shot slot: the target id (0 frees the slot, 1..100 a unit, negative a negated slot,
     * above 100 a target with no armor or group check).
     */
    byte[] alive;
    byte mode2;

    byte[] facingTable;
    byte[] markerTable;
    byte[] statusTable;
    /**
     * cellX and cellY hold the shot's target cell, and attackMap and defenseMap its sub-cell aim
     * point.
     */
    byte[] cellX;
    byte[] cellY;
    /**
     * A shot type of 10 produces no hit or projectile; performUnitAction then only frees the slot.
     */
    byte[] shotTypes;
    byte[] armor;
    byte[] baseValue;
    byte[] rechargeA;
    byte[] levelA;

    /**
     * Advances unitIndex by one sub-step. Attribute 12 counts steps modulo N, the class's step
     * count from table dirTable+23. Attributes 2 and 3 are sub-cell x and y offsets. Attribute 4
     * is the direction, indexing x deltas at dataOffsets[1] and y deltas eight bytes further on.
     */
    private void moveOneStep() {
        // Select the table set from the low bit of the unit's value at 404
        int dirTable = cellState[unitIndex + 404] & 1;

        // Attribute 23 is the unit type; classAttrs[0] maps it to the class that selects per-class
        // entries in the step tables.
        byte unitClass = this.classAttrs[0][this.cellState[unitIndex + 2323]];

        // Advance the step counter and recompute the sub-cell offsets
        cellState[unitIndex + 1212] = (byte) ((cellState[unitIndex + 1212] + 1)
                % dataBlob[dataOffsets[dirTable + 23] + unitClass]);
        // N is added before the modulo so a negative delta still yields an index from 0 to N-1:
        // with N=4, step 1 and delta -1, (4 + 1*-1) % 4 = 3.
        this.cellState[this.unitIndex + 202] = dataBlob[dataOffsets[dirTable + 17] + dataBlob[dataOffsets[(dirTable << 1) + 20] + unitClass]
                + (dataBlob[dataOffsets[dirTable + 23] + unitClass]
                        + cellState[unitIndex + 1212] * dataBlob[dataOffsets[1] + cellState[unitIndex + 404]])
                        % dataBlob[dataOffsets[dirTable + 23] + unitClass]];
        // Same lookup for the y offset, using the y delta and the y-offset table at
        // (dirTable<<1)+19.
        this.cellState[this.unitIndex + 303] = dataBlob[dataOffsets[(dirTable << 1) + 19] + dataBlob[dataOffsets[(dirTable << 1) + 20] + unitClass]
                + (dataBlob[dataOffsets[dirTable + 23] + unitClass]
                        + cellState[unitIndex + 1212] * dataBlob[dataOffsets[1] + 8 + cellState[unitIndex + 404]])
                        % dataBlob[dataOffsets[dirTable + 23] + unitClass]];

        // At half-step, move unit to next cell
        if (cellState[unitIndex + 1212] == (dataBlob[dataOffsets[dirTable + 23] + unitClass] + 1) / 2) {

            // Even step counts: shift the offsets for negative deltas
            if ((dataBlob[dataOffsets[dirTable + 23] + unitClass] & 1) == 0) {
                // This block runs when the counter reaches (N+1)/2, i.e. step 2 for N=4 and step 3
                // for N=5. For even N the offset along a negative axis is raised by a full cell,
                // 30 in x or 20 in y, matching the *30 and *20 cell sizes used in
                // performUnitAction.
                if (dataBlob[dataOffsets[1] + 0 + cellState[unitIndex + 404]] < 0)
                    cellState[unitIndex + 202] += 30;
                if (dataBlob[dataOffsets[1] + 8 + cellState[unitIndex + 404]] < 0)
                    cellState[unitIndex + 303] += 20;
            }

            // Check whether the tile coordinate changed (crossing a tile boundary)
            boolean tileChanged = (cellState[unitIndex + 0] >> 4)
                    != (cellState[unitIndex + 0] + dataBlob[dataOffsets[1] + cellState[unitIndex + 404]]) >> 4
                    || (cellState[unitIndex + 101] >> 4)
                            != (cellState[unitIndex + 101] + dataBlob[dataOffsets[1] + 8 + cellState[unitIndex + 404]])
                                    >> 4;

            // Vacate old cell
            cellIndex[cellState[unitIndex + 101]][cellState[unitIndex + 0]] = (short) ((cellState[unitIndex + 2828] & 8) == 0
                    ? cellState[unitIndex + 4949] : (byte) 127);
            // The old cell has just got back the value remembered at attribute 49, or 127.
            // Attribute 50 now becomes the remembered value.
            cellState[unitIndex + 4949] = cellState[unitIndex + 5050];

            // Cells are grouped into 16x16 tiles by >>4 (x 15 to 16 crosses from tile 0 to 1). The
            // unit leaves its bucket before its coordinates change and rejoins after, so each
            // bucket operation sees the tile it belongs to.
            if (tileChanged)
                removeFromBucket(unitIndex);

            // Apply movement deltas
            cellState[unitIndex + 0] += dataBlob[dataOffsets[1] + cellState[unitIndex + 404]];
            cellState[unitIndex + 101] += dataBlob[dataOffsets[1] + 8 + cellState[unitIndex + 404]];

            if (tileChanged)
                insertIntoBucket(unitIndex);

            // Check what is at the new cell and maybe deal damage
            int cellValue = cellIndex[cellState[unitIndex + 101]][cellState[unitIndex + 0]];
            // Only a slot of the opposing side counts: for side 0 that is 51..100, for side 1 it
            // is 1..50.
            if (cellValue > (side ^ 1) * 50 && cellValue <= ((side ^ 1) + 1) * 50) {
                int targetType = cellState[cellValue + 2323];
                // The target is damaged only if its type has a bit set in 0x403f and bit 8 of its
                // attribute 28 is set. Its own attribute 16 and the value 4 are passed to
                // damageUnit.
                if ((1 << targetType & 0x403f) != 0
                        && (cellState[cellValue + 2828] & 8) != 0)
                    damageUnit((byte) cellValue, cellState[cellValue + 1616], 4);
            }

            // Occupy new cell
            cellIndex[cellState[unitIndex + 101]][cellState[unitIndex + 0]] = (short) (byte) unitIndex;
            // 231 clears the bits worth 8 and 16 in attribute 28 and keeps all others.
            cellState[unitIndex + 2828] &= 231;

            // Refresh the area around the new cell
            if (game.startTicks == 2 && side == game.slotIndex) {
                fillSpan(cellState[unitIndex + 0], cellState[unitIndex + 101],
                        classAttrs[1][cellState[unitIndex + 2323]]);
            }
        }

        // At step 0, record an object value 121..123 found under the unit
        if (side == 0 && cellState[unitIndex + 1212] == 0) {
            // Codes 121..123 map to focusIndex 0..2, and only side 0 units record them.
            if (cellState[unitIndex + 4949] >= 121 && cellState[unitIndex + 4949] <= 123) {
                int attackerType = cellState[unitIndex + 2323];
                if (cellState[unitIndex + 4949] == 123 && (1 << attackerType & 0x403f) != 0)
                    ; // value 123 is ignored for these unit types
                else
                    focusIndex = cellState[unitIndex + 4949] - 121;
            }
        }
    }

    // Re-target the unit if its path is blocked, otherwise stop it in place
    private void setDefaultOrder() {
        // Attribute 19 nonzero forces a re-target. Otherwise the remaining path cells, from index
        // attribute 10 up to (not including) attribute 11, are checked, with x from pathCells[0]
        // and y from pathCells[1].
        boolean blocked = cellState[unitIndex + 1919] != 0;
        if (!blocked) {
            for (int i = cellState[unitIndex + 1010]; i < cellState[unitIndex + 1111]; i++) {
                int pathVal = this.cellIndex[this.pathCells[1][this.unitIndex][i]][this.pathCells[0][this.unitIndex][i]];
                // A path cell holding 0, or one isReachable rejects, ends the scan as blocked.
                if (pathVal == 0 || isReachable((int) this.pathCells[0][this.unitIndex][i], (int) this.pathCells[1][this.unitIndex][i]) == 0) {
                    blocked = true;
                    break;
                }
            }
        }
        // An unblocked path still counts as blocked when countWaiting(0) exceeds 5.
        if (!blocked)
            if (this.countWaiting(0) > 5)
                blocked = true;

        if (blocked) {
            cellState[unitIndex + 707] = cellState[unitIndex + 404];
            // The current direction is saved in attribute 7, then the arguments go row first:
            // current y, current x, target y (attribute 18), target x (attribute 17).
            this.selectAttackTarget(cellState[unitIndex + 101], cellState[unitIndex + 0]
                    , cellState[unitIndex + 1818], cellState[unitIndex + 1717]);
        } else {
            // Clearing attribute 15 and setting the target to the current cell leaves the unit
            // standing where it is.
            cellState[unitIndex + 1515] = 0;
            cellState[unitIndex + 1717] = cellState[unitIndex + 0];
            cellState[unitIndex + 1818] = cellState[unitIndex + 101];
        }
    }

    // Handle a unit that is following a path of waypoints
    private void advancePath() {
        boolean reached;

        // Attribute 46 is the current waypoint index and 45 the waypoint count. Waypoint k stores
        // x at 3535+k*202 and y at 3636+k*202, so waypoint 1 x is at 3737.
        if (cellState[unitIndex + 4646] >= 0) {
            int dx = cellState[cellState[unitIndex + 4646] * 2 * 101 + 3535 + unitIndex] - this.cellState[unitIndex + 0];
            int dy = cellState[cellState[unitIndex + 4646] * 2 * 101 + 3636 + unitIndex] - this.cellState[unitIndex + 101];
            // A waypoint counts as reached only if it is within 15 cells on both axes and the
            // dataOffsets[4] entry for the delta, shifted right by 3, is at most 5. The table is a
            // 31x31 grid centred on zero, so dx=dy=0 reads entry 15+15*31=480. For the active
            // side, the waypoint at count-3 also waits until scheduledTicks[attribute 48] is no
            // later than frameCounter.
            reached = dx <= 15 && dy <= 15 && dx >= -15 && dy >= -15
                    && (dataBlob[dataOffsets[4] + (dx + 15) + (dy + 15) * 31] & 255) >> 3 <= 5
                    && (this.side != game.activeSide || cellState[unitIndex + 4646] != cellState[unitIndex + 4545] - 3
                            || scheduledTicks[cellState[unitIndex + 4848]] <= this.game.frameCounter);
        } else {
            // A negative index counts as reached, so the increment below moves it to waypoint 0.
            reached = true;
        }

        if (reached)
            cellState[unitIndex + 4646]++;

        // Last waypoint reached — path done
        if (cellState[unitIndex + 4646] >= cellState[unitIndex + 4545]) {
            // A count of 0 marks the unit as having no path left.
            cellState[unitIndex + 4545] = 0;
        } else {
            // Advance to next waypoint
            cellState[unitIndex + 1717] = cellState[cellState[unitIndex + 4646] * 2 * 101 + 3535 + unitIndex];
            cellState[unitIndex + 1818] = cellState[cellState[unitIndex + 4646] * 2 * 101 + 3636 + unitIndex];
            // Resetting attribute 11 to 0 empties the path range that setDefaultOrder scans.
            // Attribute 15 becomes 0 for the active side and 1 for the other.
            cellState[unitIndex + 707] = cellState[unitIndex + 404];
            cellState[unitIndex + 1111] = 0;
            cellState[unitIndex + 1515] = (byte) (this.side == game.activeSide ? 0 : 1);
        }
    }

    // -------------------------------------------------------------------------
    // performUnitAction()
    // -------------------------------------------------------------------------

    private void performUnitAction() {
        if (this.shotTypes[cell] != 10) {
            // Pick the animation row (0, 1 or 2) for this shot
            int actionMode;
            // Mode 1 is a single-target shot at a unit that has attribute 16 at or below 0, or
            // that has moved beyond the class tolerance pair at dataOffsets[56]. Distance is in
            // sub-units: with a unit one cell right at offset 5 and aim offset 10, dx = 30+5-10 =
            // 25.
            if (dataBlob[dataOffsets[47] + shotTypes[cell]] == 0 && alive[cell] > 0 && alive[cell] <= 100
                    && (cellState[alive[cell] + 1616] <= 0
                            || Math.abs((cellState[alive[cell] + 0] - cellX[cell]) * 30 + cellState[alive[cell] + 202]
                                    - attackMap[cell]) > dataBlob[dataOffsets[56] + cellState[alive[cell] + 2323] * 2]
                            || Math.abs((cellState[alive[cell] + 101] - cellY[cell]) * 20
                                    + cellState[alive[cell] + 303] - defenseMap[cell])
                                    > dataBlob[dataOffsets[56] + cellState[alive[cell] + 2323] * 2 + 1])) {
                actionMode = 1;
            } else if (alive[cell] >= 0 && alive[cell] <= 100
                    && (alive[cell] <= 0 || (1 << cellState[alive[cell] + 2323] & 0x403f) != 0)) {
                // Mode 2 covers a target id of 0 or a unit whose type has a bit in 0x403f.
                actionMode = 2;
            } else {
                actionMode = 0;
            }

            // Pick a random value in the range for this shot type and mode
            int roll = rangeTable[animTable[actionMode + shotTypes[cell] * 3]]
                    + (random.nextInt() & 65535)
                            % (rangeTable[animTable[actionMode + shotTypes[cell] * 3] + 1]
                                    - rangeTable[animTable[actionMode + shotTypes[cell] * 3]]);

            // Single-target hit
            if (dataBlob[dataOffsets[47] + shotTypes[cell]] == 0) {
                // A spread value of 0 in table 47 means a single target; anything else is an area
                // hit.
                boolean hasOwner = alive[cell] > 100;

                // The hit lands only if targetGroup matches the target's attribute 30, or
                // attribute 58 of the negated slot for a negative id.
                if (hasOwner || this.targetGroup[cell] == (alive[cell] > 0
                        ? cellState[alive[cell] + 3030]
                        : cellState[-alive[cell] + 5858])) {

                    // Values 45-50 start at the target unit's position, others at the shot's cell
                    if (roll >= 45 && roll < 51) {
                        addProjectile(cellState[alive[cell] + 0], cellState[alive[cell] + 101],
                                cellState[alive[cell] + 202], cellState[alive[cell] + 303], roll);
                    } else {
                        addProjectile(cellX[cell], cellY[cell], attackMap[cell], defenseMap[cell], roll);
                    }

                    // Armor of the target (0 for targets above 100)
                    byte armorClass = hasOwner ? (byte) 0
                            : alive[cell] > 0 ? classAttrs[2][cellState[alive[cell] + 2323]]
                                    : armor[(-alive[cell] - 1) / 50];
                    // Damage is max(min(base*(10-armor)/10, base-armor), 1) with base from
                    // bridgeTable[0]. Base 12 and armor 8 give min(2, 4) = 2; base 5 and armor 8
                    // give min(1, -3), raised to 1.
                    hitTarget(alive[cell], this.ownerSide[this.cell], this.shotTypes[this.cell],
                            Math.max(Math.min(bridgeTable[0][shotTypes[cell]] * (10 - armorClass) / 10,
                                    bridgeTable[0][shotTypes[cell]] - armorClass), 1),
                            cellX[cell], cellY[cell]);
                }
            } else {
                // Area hit around the target cell
                if (cellIndex[cellY[cell]][cellX[cell]] >= 0
                        && (cellIndex[cellY[cell]][cellX[cell]] < 124 || cellIndex[cellY[cell]][cellX[cell]] == 127))
                    computeMoveDirection(cellX[cell], cellY[cell]);

                // The 3x3 area is clipped to the map, flagB rows and mapCols columns, so edge
                // cells have fewer neighbours.
                int minRow = Math.max(cellY[cell] - 1, 0);
                int maxRow = Math.min(cellY[cell] + 1, flagB - 1);
                int minCol = Math.max(cellX[cell] - 1, 0);
                int maxCol = Math.min(cellX[cell] + 1, mapCols - 1);

                for (int row = minRow; row <= maxRow; row++) {
                    for (int col = minCol; col <= maxCol; col++) {
                        // Only cells holding a unit 1..100, a negated slot -1..-100 or a value
                        // 1001..1200 are hit.
                        if ((cellIndex[row][col] < 1 || cellIndex[row][col] > 100)
                                && (-cellIndex[row][col] < 1 || -cellIndex[row][col] > 100)
                                && (cellIndex[row][col] < 1001 || cellIndex[row][col] > 1200))
                            continue;

                        byte armorClass = cellIndex[row][col] > 100 ? (byte) 0
                                : cellIndex[row][col] > 0
                                        ? classAttrs[2][cellState[cellIndex[row][col] + 2323]]
                                        : armor[(-cellIndex[row][col] - 1) / 50];
                        // The centre cell takes full damage (12/12) and neighbours take spread/12:
                        // base 6 with spread 6 gives 6 at the centre and 3 around it, never below
                        // 1.
                        hitTarget(cellIndex[row][col], this.ownerSide[this.cell], this.shotTypes[this.cell],
                                Math.max(
                                        Math.min(bridgeTable[0][shotTypes[cell]] * (10 - armorClass) / 10,
                                                bridgeTable[0][shotTypes[cell]] - armorClass)
                                                * (col == cellX[cell] && row == cellY[cell] ? (byte) 12 : dataBlob[dataOffsets[47] + shotTypes[cell]]) / 12,
                                        1),
                                col, row);
                    }
                }

                // An object code at the centre sets focusIndex and is removed from the map.
                if (cellIndex[cellY[cell]][cellX[cell]] >= 121 && cellIndex[cellY[cell]][cellX[cell]] <= 123) {
                    focusIndex = cellIndex[cellY[cell]][cellX[cell]] - 121;
                    this.clearCellObject(cellX[cell], cellY[cell]);
                    cellIndex[cellY[cell]][cellX[cell]] = 0;
                }

                addProjectile(cellX[cell], cellY[cell], attackMap[cell], defenseMap[cell], roll);
            }
        }

        alive[cell] = 0; // free the shot slot
    }

    // -------------------------------------------------------------------------
    // updateSlotTimers()
    // -------------------------------------------------------------------------

    private void updateSlotTimers() {
        // Slots 1..89 are each serviced on one frame in 16, when the low four bits match
        // frameCounter (slot 17 on frames 1, 17, 33...). Rows 0 and 1 are the cell x and y, 4 the
        // timer (-1 free), 5 the level and 6 a count within it.
        for (byte slot = 1; slot < 90; slot++) {
            if (cellHeads[4][slot] < 0 || (slot & 15) != (this.game.frameCounter & 15))
                continue;

            // Wait at each 30-step boundary while the slot is inside the view
            boolean mayAdvance = (cellHeads[4][slot] + 1) % 30 != 0
                    || cellHeads[0][slot] < viewLeft
                    || cellHeads[0][slot] >= viewLeft + 16
                    || cellHeads[1][slot] < viewTop
                    || cellHeads[1][slot] >= viewTop + viewSpan;
            // A timer at 29 on a visible cell stays there until the cell leaves the 16-column,
            // viewSpan-row view.
            if (!mayAdvance)
                continue;

            cellHeads[4][slot]++;
            if (cellHeads[4][slot] < 30)
                continue;

            boolean nextLevel = false;

            // && binds tighter than ||: the slot finishes at level 9, or at a level below 6 once
            // its count reaches costTable[level+1]-costTable[level]. With costTable entries 3 and
            // 7, that is a count of 4.
            if (cellHeads[5][slot] < 6
                    && cellHeads[6][slot] >= this.costTable[cellHeads[5][slot] + 1] - this.costTable[cellHeads[5][slot]] || cellHeads[5][slot] == 9)
                nextLevel = true;

            if (nextLevel) {
                // Finished — unlink the slot from its cell list
                cellHeads[4][slot] = -1;
                // The list head for the cell is mapLayerC[y][x] and the links are in mapLayerB,
                // where 0 ends the chain; this is possible because slot 0 is never serviced.
                if (mapLayerC[cellHeads[1][slot]][cellHeads[0][slot]] != slot) {
                    for (byte pred = mapLayerC[cellHeads[1][slot]][cellHeads[0][slot]]; mapLayerB[pred] != 0; pred = mapLayerB[pred]) {
                        if (mapLayerB[pred] == slot) {
                            mapLayerB[pred] = mapLayerB[slot];
                            break;
                        }
                    }
                } else {
                    mapLayerC[cellHeads[1][slot]][cellHeads[0][slot]] = mapLayerB[slot];
                }
                mapLayerB[slot] = 0;
            } else {
                // The timer restarts. Below level 6 the count grows by one; otherwise the level
                // rises and the count is reset to a random value below the new level's cost span.
                cellHeads[4][slot] = 0;
                if (cellHeads[5][slot] < 6) {
                    cellHeads[6][slot]++;
                } else {
                    cellHeads[5][slot]++;
                    cellHeads[6][slot] = (byte) ((random.nextInt() & 65535)
                            % (this.costTable[cellHeads[5][slot] + 1] - this.costTable[cellHeads[5][slot]]));
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // updateEffectTimers()
    // -------------------------------------------------------------------------

    private void updateEffectTimers() {
        // Rows: 0 effect id, 1 age (-1 free), 2 cell x, 3 cell y, 6 next link (-1 ends the list).
        // An entry expires on the tick its age first exceeds effectTable[6][id] minus
        // effectTable[5][id].
        for (byte slot = 0; slot < 50; slot++) {
            if (effectTimers[1][slot] == -1)
                continue;

            effectTimers[1][slot]++;
            if (effectTimers[1][slot] <= game.effectTable[6][effectTimers[0][slot]]
                    - game.effectTable[5][effectTimers[0][slot]])
                continue;

            // Effect has expired — remove from bucket list
            effectTimers[1][slot] = -1;

            // buildingOwners[y][x] heads the list for the entry's cell. A non-head entry is
            // unlinked by finding the predecessor whose link points at it.
            if (buildingOwners[effectTimers[3][slot]][effectTimers[2][slot]] != slot) {
                for (byte prev = buildingOwners[effectTimers[3][slot]][effectTimers[2][slot]];
                        effectTimers[6][prev] >= 0; prev = effectTimers[6][prev]) {
                    if (effectTimers[6][prev] == slot) {
                        effectTimers[6][prev] = effectTimers[6][slot];
                        break;
                    }
                }
            } else {
                buildingOwners[effectTimers[3][slot]][effectTimers[2][slot]] = effectTimers[6][slot];
            }
            // The link is cleared so a freed entry points nowhere.
            effectTimers[6][slot] = -1;
        }
    }

    // -------------------------------------------------------------------------
    // findFreeMarkers() — find contiguous run of free slots in this.indexTable
    // -------------------------------------------------------------------------

    final byte findFreeMarkers(int count) {
        // Returns the first start of count consecutive zeros within the 60 entries, or -1. On a
        // nonzero at start+k the search jumps past it: for count 3 and entries 0,0,5,0,0,0, start
        // 0 stops at k=2, then start 3 succeeds. A count of 0 returns 0.
        byte start = 0;
        while (true) {
            if (start > 60 - count)
                return -1;

            int k;
            for (k = 0; k < count && indexTable[start + k] == 0; k++)
                ;

            if (k >= count)
                return start;

            start = (byte) (start + k + 1);
        }
    }

    // -------------------------------------------------------------------------
    // getTerrain() — value at (tx, ty) in heightMap
    // -------------------------------------------------------------------------

    final short getTerrain(int tx, int ty) {
        // Indexed [x][y], the reverse of cellIndex's [y][x].
        return this.heightMap[tx][ty];
    }

    // -------------------------------------------------------------------------
    // resetState() — initialize / reset all AI and battle state
    // -------------------------------------------------------------------------

    final void resetState() {
        // Set before the try block, so it is updated even if a later step throws.
        BattleScreen.elapsedTime = System.currentTimeMillis() - game.battleStartTime;
        // Any exception is caught and dropped, and the remaining reset steps are then skipped.
        try {
            // Attributes 54 and 16 are zeroed for slots 1..100; slot 0 is not touched.
            for (loopIndex = 1; loopIndex <= 100; loopIndex++)
                cellState[loopIndex + 5454] = 0;

            for (loopIndex = 1; loopIndex <= 100; loopIndex++)
                cellState[loopIndex + 1616] = 0;

            // Clear lane counts
            for (loopIndex = 0; loopIndex < 2; loopIndex++)
                for (cell = 0; cell < 10; cell++)
                    countPerLane[loopIndex][cell] = 0;

            for (loopIndex = 0; loopIndex <= 4; loopIndex++)
                cooldownTable[loopIndex][50] = 0;

            this.headIndex = this.colIndex = 0;

            // Clear shot slots
            for (loopIndex = 0; loopIndex < 400; loopIndex++) {
                alive[loopIndex] = 0;
                for (cell = 0; cell < 4; cell++)
                    this.cellInfo[0][cell][loopIndex] = this.cellInfo[1][cell][loopIndex] = 0;
            }

            // -1 marks an empty head, here for columns 0..17 over rowCount+2 rows.
            for (loopIndex = 0; loopIndex < 18; loopIndex++) {
                for (cell = 0; cell < GameLoop.rowCount + 2; cell++)
                    this.gridHead[cell][loopIndex] = -1;
            }

            // Clear effect timer bucket lists
            for (loopIndex = 0; loopIndex < 50; loopIndex++) {
                // Both age and link become -1, the free and end-of-list values updateEffectTimers
                // tests for.
                effectTimers[1][loopIndex] = effectTimers[6][loopIndex] = -1;
            }

            // Clear effect ownership buckets
            for (loopIndex = 0; loopIndex < 19; loopIndex++) {
                for (cell = 0; cell < GameLoop.rowCount + 2; cell++)
                    buildingOwners[cell][loopIndex] = -1;
            }

            // Timer -1 frees every slot, and every 128x128 list head is emptied so no freed slot
            // stays linked.
            for (loopIndex = 0; loopIndex < 90; loopIndex++)
                cellHeads[4][loopIndex] = -1;

            for (loopIndex = 0; loopIndex < 128; loopIndex++)
                for (cell = 0; cell < 128; cell++)
                    mapLayerC[cell][loopIndex] = -1;

            buildIndexBuckets();

            for (loopIndex = 0; loopIndex < 4; loopIndex++)
                for (cell = 0; cell < 128; cell++) {
                    // startTicks below 2 clears sideCounts layer 0, exactly 2 clears sideCountsF,
                    // and 3 or more clears neither.
                    if (game.startTicks < 2)
                        game.sideCounts[0][loopIndex][cell] = 0;
                    else if (game.startTicks < 3)
                        game.sideCountsF[loopIndex][cell] = 0;
                }

            if (game.startTicks < 2)
                activeLayer = 1;

            // Load unit class attribute tables
            for (loopIndex = 0; loopIndex < 5; loopIndex++)
                for (cell = 0; cell < 19; cell++)
                    classAttrs[loopIndex][cell] = dataBlob[dataOffsets[loopIndex + 27] + cell];

            // Row r is read from dataOffsets[35+r]. bridgeTable[0] is the base damage per shot
            // type used in performUnitAction.
            for (loopIndex = 0; loopIndex < 3; loopIndex++)
                for (cell = 0; cell < 25; cell++)
                    bridgeTable[loopIndex][cell] = dataBlob[dataOffsets[loopIndex + 35] + cell];

            // Per-side starting values
            for (loopIndex = 0; loopIndex < 2; loopIndex++) {
                this.game.sideStates[loopIndex] = 2;
                baseValue[loopIndex] = 6;
                armor[loopIndex] = 8;
                // rechargeA holds three entries per side at side*3..side*3+2, and cellIndex2 two
                // per side from dataOffsets[16]+side*2.
                rechargeA[loopIndex * 3] = rechargeA[loopIndex * 3 + 1] = rechargeA[loopIndex * 3 + 2] = 10;
                levelA[loopIndex] = 100;
                ammoCount[loopIndex] = 10;
                defense[loopIndex] = 20;
                for (cell = 0; cell < 2; cell++)
                    cellIndex2[loopIndex][cell] = dataBlob[dataOffsets[16] + loopIndex * 2 + cell];
            }

            // Clear free marker slots
            for (loopIndex = 0; loopIndex < 60; loopIndex++)
                indexTable[loopIndex] = 0;

            // Build the two 48-bit masks for the current level
            this.bitsHigh = this.usedMask = 0L;
            for (loopIndex = 0; loopIndex < 6; loopIndex++) {
                // fogLevel is capped at 7 to pick one of eight 6-byte rows, and byte i fills bits
                // 8i..8i+7. The & 0xff stops a negative byte from setting every higher bit.
                this.usedMask |= (long) (dataBlob[dataOffsets[127]
                        + Math.min(battle.fogLevel, 7) * 6 + loopIndex] & 0xff) << (loopIndex << 3);
                this.bitsHigh |= (long) (dataBlob[dataOffsets[128]
                        + Math.min(battle.fogLevel, 7) * 6 + loopIndex] & 0xff) << (loopIndex << 3);
            }

            this.availableMask = 281138895495613L;

            // This writes into the shared dataBlob itself. focusIndex -1 means no object code has
            // been recorded.
            dataBlob[dataOffsets[52] + 10] = -1;
            focusIndex = -1;

            // Copy tables out of dataBlob
            for (loopIndex = dataOffsets[92]; loopIndex < dataOffsets[93]; loopIndex++)
                lastUsed[loopIndex - dataOffsets[92]] = dataBlob[loopIndex];

            // Each copy takes the half-open range dataOffsets[n] up to dataOffsets[n+1] into the
            // target array from index 0.
            for (loopIndex = dataOffsets[93]; loopIndex < dataOffsets[94]; loopIndex++)
                bonusTimers[loopIndex - dataOffsets[93]] = dataBlob[loopIndex];

            for (loopIndex = dataOffsets[65]; loopIndex < dataOffsets[66]; loopIndex++)
                attackBuffer[loopIndex - dataOffsets[65]] = dataBlob[loopIndex];

            // Remap values 11 → 17 and 7 → 18
            for (loopIndex = dataOffsets[118]; loopIndex < dataOffsets[119]; loopIndex++) {
                // The data is edited in place. Since 17 and 18 are matched by neither test,
                // running resetState again changes nothing more.
                if (dataBlob[loopIndex] == 11) {
                    dataBlob[loopIndex] = 17;
                }
                if (dataBlob[loopIndex] == 7) {
                    dataBlob[loopIndex] = 18;
                }
            }

            attackFlag = moveFlag = 0;
            // Both become -1. applyDamage tests actionDelay < 0 before clearing cooldowns[9].
            aiPriority = (byte) (actionDelay = -1);
            lowDifficulty = highDifficulty = 10;
            comboCount = deaths = damageDealt = 0;
            hoveredUnit = actionType = -1;

            for (loopIndex = 0; loopIndex < 3; loopIndex++) {
                this.doneFlags[loopIndex] = false;
                commandTable[0][loopIndex] = commandTable[1][loopIndex] = -1;
                this.commandTimes[loopIndex] = -1;
                actionPoints[loopIndex] = 0;
                this.aliveFlags[loopIndex] = false;
                this.isStunned[loopIndex] = false;
                // Rally entries 0..8 become -1 and entry 9 becomes 0.
                for (cell = 0; cell <= 8; cell++)
                    this.rallyPoints[loopIndex][cell] = -1;
                this.rallyPoints[loopIndex][9] = 0;
                this.laneActive[loopIndex] = 0;
            }

            mode = 1;
            active = false;
            mode2 = flags = 0;
            game.speedB = 0;
        } catch (Exception e) {
        }
    }

    // -------------------------------------------------------------------------
    // applyDamage() — reduce a slot's hit value, destroying it when it runs out
    // -------------------------------------------------------------------------

    final void applyDamage(byte slot, int dmg) {
        // (v+1)&255 > 1 excludes hit values 0 and -1 (255): v=-1 gives 0, v=0 gives 1, v=5 gives
        // 6. Already-destroyed or empty slots are left alone.
        if ((cellState[slot + 5454] + 1 & 255) > 1) {
            // The comparison is unsigned, so stored values up to 254 count as hit points.
            if ((cellState[slot + 5454] & 255) <= dmg) {
                cellState[slot + 5454] = -1;
                cellState[slot + 6565] = 0;
                // The slot is marked -1, attribute 65 is cleared, and it leaves its bucket under
                // its negated id. The death projectile is placed at the cell in attributes 63 and
                // 64, with a roll from damageIndex selected by attribute 56.
                removeFromBucket(-slot);
                // Trigger death projectile
                addProjectile(cellState[slot + 6363], cellState[slot + 6464],
                        (byte) 0, (byte) 0,
                        rangeTable[damageIndex[cellState[slot + 5656]]]
                                + (random.nextInt() & 65535) % (rangeTable[damageIndex[cellState[slot + 5656]] + 1]
                                        - rangeTable[damageIndex[cellState[slot + 5656]]]));
                // Reset the delay if the slot belongs to the local side
                if ((slot - 1) / 50 == game.slotIndex) {
                    // (slot-1)/50 gives the owning side: slots 1..50 are side 0, 51..100 side 1.
                    battle.cooldowns[9] = 0;
                    actionDelay = 0;
                }
            } else {
                cellState[slot + 5454] -= dmg;
            }

            // Any hit on a local slot resets actionDelay to 0, but cooldowns[9] is cleared only if
            // the delay was negative. After a destruction the delay is already 0, so this step
            // does not clear it again.
            if ((slot - 1) / 50 == game.slotIndex) {
                if (actionDelay < 0)
                    battle.cooldowns[9] = 0;
                actionDelay = 0;
            }
        }
    }

}
