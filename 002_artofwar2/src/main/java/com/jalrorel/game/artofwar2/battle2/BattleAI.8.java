/*
 * Runs the per-frame battle step: moves projectile-like entries held in a 400-slot ring buffer and
 * applies their hits, steps each side's units and their ability timers, and recomputes which map
 * cells the player can see. Nearly all unit and item state lives in the flat cellState array,
 * where each field is a block of 101 bytes read at a fixed offset plus a unit index from 1 to 100;
 * items use the same indexing at higher offsets. runTurn is the main loop and calls updateVision
 * every fourth frame early on. rebuildCellGrid, buildIndexBuckets and insertIntoBucket build
 * linked lists whose next pointers are kept in separate arrays. applyTechUpgrade and
 * tallyGroupCost change shared tables that later turns read.
 */
package com.jalrorel.game.artofwar2.battle2;

import java.util.Random;

public final class BattleAI {
    /**
     * Start slot of the live run in the 400-slot ring; updateUnits moves it forward past entries
     * that have expired.
     */
    int headIndex;
    /**
     * Number of ring entries in use, counted from headIndex with wrap at 400.
     */
    int colIndex;
    byte[] unitTable;
    byte[] itemTable;
    long bitsHigh;
    int focusIndex;
    byte mapCols;
    byte mode;
    Random random;
    BattleScreen battle;
    byte extraFlag;
    byte groupA;
    byte groupB;
    byte groupC;
    byte groupD;
    /**
     * Side currently being processed by runTurn; tallyGroupCost also reads it, so its result
     * depends on when it is called.
     */
    int side;
    int unitIndex;
    int abilityIndex;
    int currentLimit;
    int moveCount;
    byte viewSpan;
    byte flagB;
    private int counterA;
    /**
     * Scratch ring slot shared by updateUnits and rebuildCellGrid; calls must not nest while a
     * loop is running.
     */
    private int cell;
    /**
     * Count of leading ring entries that have expired during the current updateUnits pass.
     */
    private int pathLen;
    private int deltaX2;
    private int countB;
    byte viewLeft;
    private int fillRow;
    private int fillWidth;
    byte viewTop;
    byte layoutMode;
    byte levelMode;
    /**
     * One entry per ring slot; rebuildCellGrid uses it as the next-pointer of its per-cell lists,
     * with -1 ending a list.
     */
    short[] heightMap = new short[400];
    byte[][] ammoCount;
    byte[] tileFlags;
    byte[] tileKinds;
    byte[][][] layerGrid;
    byte[] markTable;
    byte[] spawnTable;
    byte[] cellX;
    byte[] cellY;
    byte[] attackMap;
    byte[] defenseMap;
    byte[] ownerSide;
    byte[] alive;
    byte[] moveMap;
    byte[] offsetY;
    byte[] ageTicks;
    byte[] lifeLimit;
    byte[] buildingMap;
    byte[][][] cellInfo;
    byte[] kindTable;
    byte[] armor;
    byte[] baseValue;
    byte[] rechargeA;
    byte[] levelA;
    byte[] defense;
    byte[] lastUsed;
    private byte[] extraCosts;
    private byte[] extraRanges;
    /**
     * Per group, an 8 by 8 grid of list heads, each a slot number or -1.
     */
    private byte[][][] bucketHead;
    /**
     * Next-slot links for the bucket lists headed in bucketHead.
     */
    private byte[][] bucketLink;
    private boolean[] usedFlags;
    private short[] costTable;
    public long lastUpdate;
    GameSettings game;
    short[][] gridHead;
    private byte[] dataBlob;
    private short[] dataOffsets;
    private byte[] cellState;
    private byte[][] classAttrs;
    private byte[][] bridgeTable;
    private short[][] cellIndex;

    // ----------------------------------------------------------------
    //  updateUnits
    // ----------------------------------------------------------------
    final void updateUnits(boolean f) {
        // sp stays 1 only while every entry seen so far is dead, out of bounds or expired, so
        // pathLen counts just the leading run that can be dropped.
        pathLen = 0; counterA = 0; int sp = 1;
        while ( counterA < colIndex) {
             cell = (headIndex + counterA) % 400;
            // A dead slot inside the leading run still counts, so the head moves past it.
            if (alive[cell] == 0) { if (sp != 0) { pathLen++; } } else {
                if (buildingMap[cell] != 10 || f) { ageTicks[cell]++; }
                // Entries of kind 10 move only when f is true and they are at most 6 ticks old;
                // other kinds move on every call.
                if (buildingMap[cell] != 10 || ((ageTicks[cell] <= 6) && f)) {
                    // attackMap and defenseMap hold sub-cell positions that gain the per-tick
                    // velocity held in moveMap and offsetY.
                    attackMap[cell] += moveMap[cell];
                    defenseMap[cell] += offsetY[cell];
                    if (dataBlob[dataOffsets[48] + buildingMap[cell]] == 2) {
                        // Shifts a four-step trail of negated velocities down by one, so index 0
                        // always holds the newest step.
                        for (int k = 3; k > 0; k--) {
                            cellInfo[0][k][cell] = cellInfo[0][k - 1][cell];
                            cellInfo[1][k][cell] = cellInfo[1][k - 1][cell];
                        }
                        cellInfo[0][0][cell] = (byte) -moveMap[cell];
                        cellInfo[1][0][cell] = (byte) -offsetY[cell];
                    }
                    if (dataBlob[dataOffsets[39] + buildingMap[cell]] != 0) {
                        attackMap[cell] += random.nextInt() & 1;
                        defenseMap[cell] += random.nextInt() & 1;
                    }
                    // Rounded division by 30 gives whole cells to move, and the 3000 offset keeps
                    // the dividend positive. Example: 44 gives 3059/30 = 101, so the step is 1 and
                    // 14 remains; -20 gives 2995/30 = 99, so the step is -1 and 10 remains.
                    deltaX2 = ((3000 + attackMap[cell]) + 15) / 30 - 100;
                    countB = ((2000 + defenseMap[cell]) + 10) / 20 - 100;
                    cellX[cell] += deltaX2;
                    cellY[cell] += countB;
                    // The remainder stays in the sub-cell value, so fractional motion carries over
                    // to later ticks.
                    attackMap[cell] -= deltaX2 * 30;
                    defenseMap[cell] -= countB * 20;
                }
                // An entry that leaves the mapCols by flagB area is marked dead and, if still in
                // the leading run, dropped.
                if (cellX[cell] < 0 || cellY[cell] < 0 || cellX[cell] >= mapCols || cellY[cell] >= flagB) {
                    if (sp != 0) { pathLen++; }
                    alive[cell] = 0;
                } else {
                    // Kind-10 entries can hit only on even ages up to 6, and only targets that are
                    // not units of the player's side.
                    if ((buildingMap[cell] == 10) && f && (ageTicks[cell] <= 6) && ((ageTicks[cell] & 1) == 0) && ((cellIndex[cellY[cell]][cellX[cell]] < 1) || (cellIndex[cellY[cell]][cellX[cell]] > 100) || ((cellIndex[cellY[cell]][cellX[cell]] - 1) / 50 != game.playerSide))) {
                        if ((cellIndex[cellY[cell]][cellX[cell]] >= 1) && (cellIndex[cellY[cell]][cellX[cell]] <= 100) && (((1 << cellState[cellIndex[cellY[cell]][cellX[cell]] + 2323]) & 16447) != 0)) {
                            // A target unit that passes the class mask test takes damage equal to
                            // its own cellState value at offset 1616.
                            hitTarget(cellIndex[cellY[cell]][cellX[cell]], ownerSide[cell], buildingMap[cell], cellState[cellIndex[cellY[cell]][cellX[cell]] + 1616], cellX[cell], cellY[cell]);
                        } else if (!((cellIndex[cellY[cell]][cellX[cell]] >= 1) && (cellIndex[cellY[cell]][cellX[cell]] <= 100)) && !((-cellIndex[cellY[cell]][cellX[cell]] >= 1) && (-cellIndex[cellY[cell]][cellX[cell]] <= 100)) && !((cellIndex[cellY[cell]][cellX[cell]] >= 1001) && (cellIndex[cellY[cell]][cellX[cell]] <= 1200))) {
                        } else {
                            byte rand;
                            // The reduction is 0 for ids above 100, the class attribute for units
                            // 1 to 100, and armor of the group for negative ids.
                            if (cellIndex[cellY[cell]][cellX[cell]] > 100) { rand = 0; } else if (cellIndex[cellY[cell]][cellX[cell]] > 0) {
                                rand = classAttrs[2][cellState[cellIndex[cellY[cell]][cellX[cell]] + 2323]];
                            } else { rand = armor[(-cellIndex[cellY[cell]][cellX[cell]] - 1) / 50]; }
                            // Damage is the smaller of a 10 percent per point reduction and a flat
                            // subtraction, but never below 1. Example: base 20 and reduction 3
                            // give min(14, 17) = 14; base 2 and reduction 9 give min(0, -7),
                            // raised to 1.
                            hitTarget(cellIndex[cellY[cell]][cellX[cell]], ownerSide[cell], buildingMap[cell], Math.max(Math.min((bridgeTable[0][buildingMap[cell]] * (10 - rand)) / 10, bridgeTable[0][buildingMap[cell]] - rand), 1), cellX[cell], cellY[cell]);
                        }
                    }
                    // Once an entry's age passes its lifeLimit it counts toward the dropped run;
                    // otherwise the run ends here, so later expired entries stay until they reach
                    // the head.
                    if (ageTicks[cell] > lifeLimit[cell]) {
                        if (sp != 0) { pathLen++; }
                        performUnitAction();
                    } else {
                        sp = 0;
                    }
                }
            }
            counterA++;
        }
        // drop the expired entries at the head of the ring buffer
        headIndex = (headIndex + pathLen) % 400;
        // Entries past the dropped run are kept in place; only the head and the count change.
        colIndex -= pathLen;
    }

    // ----------------------------------------------------------------
    //  runTurn — unit state machines + AI dispatch
    // ----------------------------------------------------------------
    final void runTurn() {
        // Timer resets every 30 frames, the script steps every 10 frames while scriptStep is
        // non-negative, and vision updates every fourth frame only while startTicks is below 2.
        if ((game.frameCount % 30) == 0) { battle.hitTimer = 0; }
        if ((game.frameCount % 10) == 0 && game.scriptStep >= 0) { runScript(); }
        if ((game.startTicks < 2) && ((game.frameCount & 3) == 0)) { updateVision(); }
        side = 0;
        while (side < 2) {
            // Side 0 owns units 1 to 50 and side 1 owns units 51 to 100.
            unitIndex = side * 50 + 1;
            while (unitIndex <= ( side + 1) * 50) {
                if (cellState[unitIndex + 1616] != 0) {
                    advanceFrame();
                    if (cellState[unitIndex + 1616] > 0) {
                        // The value at offset 1616 grows by one up to a per-class cap; comparing
                        // frameCount with the unit index modulo the same period staggers which
                        // units grow on a given frame.
                        if ((cellState[unitIndex + 1616] < dataBlob[dataOffsets[42] + cellState[unitIndex + 2323]]) && (game.frameCount % ammoCount[side][((16447 >> cellState[unitIndex + 2323]) & 1)] == unitIndex % ammoCount[side][((16447 >> cellState[unitIndex + 2323]) & 1)])) { cellState[unitIndex + 1616]++; }
                        focusIndex = -1;
                        // Sides other than the player's are synced before their abilities and
                        // movement run.
                        if (side != game.playerSide) { syncSide(); }
                        abilityIndex = 0;
                        while (abilityIndex < 3) {
                            // Each unit has three ability slots; a slot runs while its counter is
                            // non-zero or its enable bit in the offset-2828 byte is set.
                            if (dataBlob[dataOffsets[34] + cellState[unitIndex + 2323] * 3 + abilityIndex] >= 0 && (cellState[abilityIndex * 101 + 2525 + unitIndex] > 0 || (cellState[unitIndex + 2828] & (1 << abilityIndex)) != 0)) {
                                // The slot counter cycles from 0 up to one below the ability's
                                // period taken from bridgeTable[2].
                                cellState[abilityIndex * 101 + 2525 + unitIndex] = (byte) ((cellState[abilityIndex * 101 + 2525 + unitIndex] + 1) % bridgeTable[2][dataBlob[dataOffsets[34] + cellState[unitIndex + 2323] * 3 + abilityIndex]]);
                                // For abilities whose bit is set in the 1011 mask, reaching the
                                // table value resets the counter to 0 half the time, at random.
                                if (((1 << dataBlob[dataOffsets[34] + cellState[unitIndex + 2323] * 3 + abilityIndex]) & 1011) != 0 && (cellState[abilityIndex * 101 + 2525 + unitIndex] == dataBlob[dataOffsets[46] + dataBlob[dataOffsets[34] + cellState[unitIndex + 2323] * 3 + abilityIndex]]) && ((random.nextInt() & 1) == 0)) { cellState[abilityIndex * 101 + 2525 + unitIndex] = 0; }
                                if ((cellState[abilityIndex * 101 + 2525 + unitIndex] == 0) && (dataBlob[dataOffsets[34] + cellState[unitIndex + 2323] * 3 + abilityIndex] == 10)) {
                                    // When ability 10 wraps to 0, bit 7 of the offset-2929 byte is
                                    // set to a fresh random bit and the other bits are kept.
                                    cellState[unitIndex + 2929] &= 127;
                                    cellState[unitIndex + 2929] |= (random.nextInt() & 1) << 7;
                                }
                            }
                            abilityIndex++;
                        }
                        // Bit 6 of that byte sends the unit to flushQueue and skips all movement
                        // handling this frame.
                        if ((cellState[unitIndex + 2929] & 64) != 0) { flushQueue(); } else {
                            if ((cellState[unitIndex + 202] == 0) && (cellState[unitIndex + 303] == 0)) {
                                // currentLimit and moveCount are recomputed only when the unit has
                                // no pending values at offsets 202 and 303, the same condition
                                // under which the check below reads them.
                                currentLimit = (cellState[unitIndex + 1919] != 0) ? (int) classAttrs[3][cellState[unitIndex + 2323]] : 0;
                                moveCount = measureRange(0);
                            }
                            // handleTurn runs only when the offset-2424 byte is zero; if it
                            // returns true, the movement step below is skipped.
                            if (cellState[unitIndex + 2424] != 0 || !handleTurn()) {
                                // The unit stops when it has no pending move and either its
                                // counter at offset 1010 has reached the limit at offset 1111 or
                                // moveCount is within currentLimit.
                                if (((cellState[unitIndex + 202] == 0) && (cellState[unitIndex + 303] == 0))&& ((cellState[unitIndex + 1010] >= cellState[unitIndex + 1111]) || (moveCount <= currentLimit))) {
                                    cellState[unitIndex + 1414] = 0;
                                    cellState[unitIndex + 1111] = 0;
                                    updateSlots();
                                } else {
                                    cellState[unitIndex + 1414] = 1;
                                    // A new move is tried first and slots are updated only if it
                                    // fails; a move already in progress advances one step and then
                                    // updates the slots.
                                    if ((cellState[unitIndex + 202] == 0) && (cellState[unitIndex + 303] == 0)) { if (!tryMove()) { updateSlots(); } } else {
                                        moveOneStep();
                                        updateSlots();
                                    }
                                }
                            }
                        }
                    }
                }
                unitIndex++;
            }
            side++;
        }
        // runTurn2 runs once after both sides have finished.
        runTurn2();
    }

    // ----------------------------------------------------------------
    //  setStage
    // ----------------------------------------------------------------
    final void setStage(int i) {
        // cursorY is always set to the stage number, even when no case matches.
        battle.cursorY = i;
        switch (i) {
            case 23: this.bitsHigh |= 0x117e80L; this.battle.unitLevels[2] = 4;break;
            case 22: this.bitsHigh |= 0x7800L;this.battle.unitLevels[2] = 2; break;
            // Case 21 sets bits 13 and 14 and then falls through to case 20, so it also clears
            // unitLevels[2].
            case 21: this.bitsHigh |= (1 << 13);this.bitsHigh |= (1 << 14); // fall
            case 20: this.battle.unitLevels[2] = 0;break;
            default: break;
        }
    }

    // ----------------------------------------------------------------
    //  fillSpan — mark a rounded span of the given radius, row by row
    // ----------------------------------------------------------------
    final void fillSpan(int cellIdx, int yPos, int radius) {
        fillRow = 0;
        // Rows run from yPos - radius to yPos + radius, so 2r+1 rows in all.
        while (fillRow <= ( radius << 1)) {
            // Rows above the map are skipped, and the first row at or past flagB ends the fill,
            // since every later row is lower still.
            if (((yPos - radius) + fillRow) >= 0) {
                if (((yPos - radius) + fillRow) >= flagB) { return; }
                // The row width comes from two table lookups and is capped at 2r+1; subtracting
                // half the width below centres the span on cellIdx.
                fillWidth = Math.min(dataBlob[dataOffsets[6] + 15 - radius + fillRow] - dataBlob[dataOffsets[7] + radius], ( radius << 1) + 1);
                markReachable((cellIdx - (fillWidth >> 1)), ((yPos - radius) + fillRow), fillWidth);
            }
            fillRow++;
        }
    }

    // ----------------------------------------------------------------
    //  rebuildCellGrid
    // ----------------------------------------------------------------
    final void rebuildCellGrid() {
        counterA = 0;
        while ( counterA < 18) {
            cell = 0;
            // Clears all 18 columns by rows+2 heads to -1, which matches the view window plus one
            // border cell on each side.
            while ( cell < (GameSettings.rows + 2)) { this.gridHead[cell][counterA] = -1; cell++; }
            counterA++;
        }
        counterA = 0;
        while ( counterA < colIndex) {
             cell = (headIndex + counterA) % 400;
            // Only live entries within one cell of the view window are listed; the +1 shift below
            // makes index 0 the top or left border.
            if (alive[cell] != 0 && cellX[cell] >= viewLeft - 1 && cellX[cell] <= viewLeft + 16 && cellY[cell] >= viewTop - 1 && cellY[cell] <= viewTop + viewSpan) {
                // Pushes the entry onto the front of its cell's list, so each list holds the
                // newest ring entries first.
                this.heightMap[cell] = this.gridHead[cellY[cell] - viewTop + 1][cellX[cell] - viewLeft + 1];
                this.gridHead[cellY[cell] - viewTop + 1][cellX[cell] - viewLeft + 1] = (short) cell;
            }
            counterA++;
        }
    }

    // ----------------------------------------------------------------
    //  tallyGroupCost — sum alive unit costs, flag affordable ones
    // ----------------------------------------------------------------
    final void tallyGroupCost(int g) {
        // The old budget is kept only for the player's side; for the other side prev is 0, and the
        // cooldown check below is skipped anyway.
        short prev = ((( side == game.playerSide) ? game.groupStats[g][3] : 0));
        game.groupStats[g][3] = 0; game.groupStats[g][2] = 0;
        for (int u = 1 + g * 50; u <= ( g + 1) * 50; u++) {
            // (x + 1) & 255 is above 1 only when the byte x is neither 0 nor -1, which is the
            // liveness test used throughout.
            if ((cellState[u + 5454] + 1 & 255) > 1) {
                // Items of kind 1 or 9 with bit 0 clear at offset 6060 each add baseValue[g] to
                // the budget held in groupStats[g][3]; groupStats[g][2] gets the total cost of all
                // live items.
                if ((cellState[u + 5656] == 1 || cellState[u + 5656] == 9) && (cellState[u + 6060] & 1) == 0) { game.groupStats[g][3] += baseValue[g]; }
                game.groupStats[g][2] += dataBlob[dataOffsets[61] + cellState[u + 5656]];
            }
        }
        // A higher player budget than before clears cooldown 8.
        if (( side == game.playerSide) && (prev < game.groupStats[g][3])) { this.battle.cooldowns[8] = 0; }
        int spent = 0;
        // Items are funded greedily in index order. Example: with a budget of 16 and costs 10, 8,
        // 5, the first is funded (spent 10), the second is not (18 > 16), and the third is (15).
        for (int u2 = 1 + g * 50; u2 <= ((g + 1) * 50); u2++) {
            if ((cellState[u2 + 5454] + 1 & 255) > 1) {
                if (spent + dataBlob[dataOffsets[61] + cellState[u2 + 5656]] <= game.groupStats[g][3]) { cellState[u2 + 7171] = 1; spent += dataBlob[dataOffsets[61] + cellState[u2 + 5656]]; } else { cellState[u2 + 7171] = 0; }
            }
        }
    }

    // ----------------------------------------------------------------
    //  buildIndexBuckets — fill tile-bucketed linked lists
    // ----------------------------------------------------------------
    final void buildIndexBuckets() {
        int t = 0, r, c, s, slot, tx, ty;
        try {
            // All five grids are cleared, but only groups 0 to 3 are filled below.
            for (; t < 5; t++) {
                r = 0;
                while ( r < 8) { c = 0; while ( c < 8) { this.bucketHead[t][r][c] = -1; c++; } r++; }
            }
            t = 0;
            while ( t < 4) {
                // Groups 0 and 1 read unit coordinates and liveness; groups 2 and 3 read item
                // coordinates and liveness.
                int baseOff = (( t < 2) ? 0 : 5252);
                int baseY = (( t < 2) ? 101 : 5353);
                int baseState = (( t < 2) ? 1616 : 5454);
                // Index bounds for each group come from two dataBlob tables, and slots are
                // numbered from the group's first index.
                for (s = dataBlob[dataOffsets[10] + t]; s <= dataBlob[dataOffsets[11] + t]; s++) {
                    if ((cellState[baseState + s] + 1 & 255) > 1) {
                        // Coordinates are shifted right by 4, so each bucket covers 16 positions
                        // and the 8 buckets cover 0 to 127.
                        tx = cellState[baseOff + s] >> 4; ty = cellState[baseY + s] >> 4;
                        slot = s - dataBlob[dataOffsets[10] + t];
                        this.bucketLink[t][slot] = this.bucketHead[t][ty][tx];
                        this.bucketHead[t][ty][tx] = (byte) slot;
                    }
                }
                t++;
            }
        } catch (Exception e) { }
    }

    // ----------------------------------------------------------------
    //  applyTechUpgrade — tech tree upgrade effects by node type
    // ----------------------------------------------------------------
    final void applyTechUpgrade(int n) {
        switch (n) {
            // Several cases call markPending with other node numbers, so one upgrade can queue
            // further nodes.
            case 0:classAttrs[2][1] += 2;classAttrs[2][3] += 2;classAttrs[2][5] += 2;markPending(1);break;
            case 1:ammoCount[0][1] /= 3;break;
            case 2:bridgeTable[2][1] -= 2;break;
            case 3:bridgeTable[0][1] += 2;classAttrs[4][1] += 2;break;
            case 4:bridgeTable[0][16] += 4;classAttrs[4][3] += (1 << 2);break;
            case 5:this.battle.unitLevels[1]++;markPending(6);break;
            // Replaces class 18 with class 7 both in every unit's class byte and in the dataBlob
            // range between offsets 118 and 119, so existing and future units agree.
            case 6:lastUsed[3] = 7;for (int idx = 1; idx <= 100; idx++) { if (cellState[idx + 2323] == 18) { cellState[idx + 2323] = 7; } } for (int idx = dataOffsets[118]; idx < dataOffsets[119]; idx++) { if (dataBlob[idx] == 18) { dataBlob[idx] = 7; } }break;
            case 7:bridgeTable[0][11] += 5;bridgeTable[0][13] += (1 << 3);classAttrs[4][11] += 5;classAttrs[4][17] += 5;classAttrs[4][9] += 5;break;
            // Recomputes the offset-1212 byte for side-0 units whose class fails the mask test,
            // through two chained table lookups keyed by bit 0 of the offset-404 byte and the
            // class grade, then lowers the grade of the listed classes.
            case 8:for (int idx = 1; idx <= 50; idx++) { if (((1 << cellState[idx + 2323]) & 16447) == 0) { int variant = cellState[idx + 404] & 1; byte grade = classAttrs[0][cellState[idx + 2323]]; cellState[idx + 1212] = (byte) ((dataBlob[dataOffsets[25 + variant] + dataBlob[dataOffsets[20 + (variant << 1)] + grade] + cellState[idx + 1212]])); } }--classAttrs[0][7];--classAttrs[0][18];--classAttrs[0][9];--classAttrs[0][11];--classAttrs[0][17];--classAttrs[0][13];--classAttrs[0][16];markPending(9);markPending(10);markPending(11);markPending(12);break;
            case 9:classAttrs[2][7] += (1 << 1);classAttrs[2][18] += (1 << 1);classAttrs[2][9] += (1 << 1);classAttrs[2][11] += (1 << 1);classAttrs[2][17] += (1 << 1);classAttrs[2][13] += (1 << 1);classAttrs[2][16] += (1 << 1);break;
            case 10:ammoCount[0][0] /= 3;break;
            case 11:bridgeTable[2][11] -= (1 << 1);bridgeTable[2][13] -= (1 << 1);break;
            // Replaces class 17 with 11, like case 6, and also raises costs[5].
            case 12:lastUsed[5] = 11;for (int idx = 1; idx <= 100; idx++) { if (cellState[idx + 2323] == 17) { cellState[idx + 2323] = 11; } }battle.costs[5]++; for (int idx = dataOffsets[118]; idx < dataOffsets[119]; idx++) { if (dataBlob[idx] == 17) { dataBlob[idx] = 11; } }break;
            case 13:this.battle.unitLevels[2]++;markPending(14);break;
            case 14:bridgeTable[0][21] += 10;bridgeTable[1][21] += (1 << 1);classAttrs[3][16] += (1 << 1);classAttrs[4][13] += 5;break;
            // Sets side 0's per-item value and recounts its budget at once so funding flags match.
            case 15:baseValue[0] = 8;tallyGroupCost(0);break;
            case 16:armor[0] = 9;break;
            case 17:game.bonusCounts[0] += 2;this.battle.dataOffsets[15] += (1 << 0);this.battle.rangeBuf[0] = 20;this.unitTable[15] = 20;break;
            case 18:this.battle.unitLevels[0]++;break;
            case 19:rechargeA[1] = 7;break;
            case 20:rechargeA[2] = 7;break;
            case 21:levelA[0] = 120;break;
            case 22:defense[0] = 30;break;
            case 23:this.battle.barLengths[0] = 25;break;
            case 24:classAttrs[2][0]++;classAttrs[2][2]++;classAttrs[2][4]++;classAttrs[2][14]++;break;
            case 25:ammoCount[1][1] /= 3;break;
            case 26:bridgeTable[0][0]++;bridgeTable[0][2]++;bridgeTable[0][3]++;classAttrs[4][0]++;classAttrs[4][4]++;break;
            // Same recompute as case 8, but for side-1 units whose class passes the mask test.
            case 27:for (int idx = 51; idx <= 100; idx++) { if (((1 << cellState[idx + 2323]) & 16447) != 0) { int variant = cellState[idx + 404] & 1; byte grade = classAttrs[0][cellState[idx + 2323]]; cellState[idx + 1212] = (byte) ((dataBlob[dataOffsets[25 + variant] + dataBlob[dataOffsets[20 + (variant << 1)] + grade] + cellState[idx + 1212]])); } }--classAttrs[0][0];--classAttrs[0][2];--classAttrs[0][4];--classAttrs[0][14];break;
            case 28:bridgeTable[1][15]++;classAttrs[3][2]++;classAttrs[1][2]++;break;
            case 29:markPending(30);break;
            case 30:bridgeTable[0][3] += (1 << 1);bridgeTable[1][3] += (1 << 1);classAttrs[1][14] += (1 << 1);classAttrs[3][14] += (1 << 1);classAttrs[1][4] += (1 << 1);classAttrs[4][4] += (1 << 1);break;
            case 31:bridgeTable[0][4]++;bridgeTable[0][5]++;classAttrs[4][6]++;classAttrs[4][8]++;break;
            // Same recompute again for side-1 units whose class fails the mask test.
            case 32:for (int idx = 51; idx <= 100; idx++) { if (((1 << cellState[idx + 2323]) & 16447) == 0) { int variant = cellState[idx + 404] & 1; byte grade = classAttrs[0][cellState[idx + 2323]]; cellState[idx + 1212] = (byte) ((dataBlob[dataOffsets[25 + variant] + dataBlob[dataOffsets[20 + (variant << 1)] + grade] + cellState[idx + 1212]])); } }--classAttrs[0][6];--classAttrs[0][8];--classAttrs[0][10];--classAttrs[0][15];--classAttrs[0][12];markPending(33);markPending(34);markPending(35);break;
            case 33:classAttrs[2][6]++;classAttrs[2][8]++;classAttrs[2][10]++;classAttrs[2][15]++;classAttrs[2][12]++;break;
            case 34:ammoCount[1][0] /= 3;break;
            case 35:bridgeTable[2][12] -= (1 << 1);bridgeTable[2][14] -= (1 << 1);break;
            case 36:dataBlob[dataOffsets[52] + (1 << 3) + (1 << 1)] = 15;break;
            case 37:markPending(38);break;
            case 38:bridgeTable[0][20] += (1 << 1);bridgeTable[1][20] += (1 << 1);classAttrs[1][12] += (1 << 1);break;
            // Same as case 15, for side 1.
            case 39:baseValue[1] = 8;tallyGroupCost(1);break;
            case 40:armor[1] = 9;break;
            case 41:mode = 2;break;
            case 42:mode = 3;break;
            case 43:rechargeA[4] = 7;break;
            case 44:rechargeA[5] = 7;break;
            case 45:levelA[1] = 120;break;
            case 46:defense[1] = 30;break;
            case 47:this.battle.barLengths[1] = 25;break;
        }
    }

    // ----------------------------------------------------------------
    //  updateVision — rebuild visibility bitmask from unit/building ranges
    // ----------------------------------------------------------------
    final void updateVision() {
        // The scratch mask layer 1 (4 by 128 bytes) is cleared and rebuilt each call; layer 0 only
        // ever gains bits, so cells stay revealed once seen.
        for (int b = 0; b < 4; b++) {
            for (int i = 0; i < 128; i++) {
                game.visionMasks[1][b][i] = 0;
            }
        }
        for (int i = game.playerSide * 50 + 1; i <= (game.playerSide + 1) * 50; i++) {
            if (cellState[i + 1616] != 0) {
                // Each live player unit reveals a span whose radius comes from its class.
                fillSpan(cellState[i + 0], cellState[i + 101],
                        classAttrs[1][cellState[i + 2323]]);
            }
        }
        for (int i = (game.playerSide ^ 1) * 50; i <= ((game.playerSide ^ 1) + 1) * 50; i++) {
            // Enemy units reveal only their own cell, and only when any of the low three bits of
            // the offset-2828 byte is set.
            if (cellState[i + 1616] != 0 && (cellState[i + 2828] & 0x7) != 0) {
                fillSpan(cellState[i + 0], cellState[i + 101], 0);
            }
        }
        for (int i = game.playerSide * 50 + 1; i <= (game.playerSide + 1) * 50; i++) {
            if (cellState[i + 5454] != 0) {
                // Player items reveal a radius looked up by item kind in itemTable.
                fillSpan(cellState[i + 5252], cellState[i + 5353],
                        itemTable[cellState[i + 5656]]);
            }
        }
        for (int i = (game.playerSide ^ 1) * 50; i <= ((game.playerSide ^ 1) + 1) * 50; i++) {
            if (cellState[i + 5454] != 0 && cellState[i + 5757] != 0) {
                // Enemy items flagged at offset 5757 reveal a region sized by two item parameters,
                // through markRegion.
                markRegion(cellState[i + 6363], cellState[i + 6464],
                        game.itemParams[18][cellState[i + 5656]],
                        game.itemParams[19][cellState[i + 5656]]);
            }
        }
        // A non-negative groupA runs a timed reveal at (groupB, groupC) with radius groupD; it
        // counts up each call and turns off by becoming -1 once it reaches 13.
        if (groupA >= 0) {
            fillSpan(groupB, groupC, groupD);
            groupA++;
            if (groupA >= 13) {
                groupA = -1;
            }
        }
        for (int b = 0; b < 4; b++) {
            for (int i = 0; i < 128; i++) {
                game.visionMasks[0][b][i] |= game.visionMasks[1][b][i];
            }
        }
    }

    // ----------------------------------------------------------------
    //  insertIntoBucket — add cell index to its tile bucket linked list
    // ----------------------------------------------------------------
    final void insertIntoBucket(int idx) {
        int gi, tx, ty, slot;
        // A positive idx is a unit and uses groups 0 or 1; a negative idx is an item, flipped to
        // positive, and uses groups 2 or 3. Example: -53 becomes 53, so gi = 52 / 50 + 2 = 3.
        if (idx > 0) {
            gi = (idx - 1) / 50;
            tx = cellState[idx + 0] >> 4;
            ty = cellState[idx + 101] >> 4;
        } else {
            idx *= -1;
            gi = (idx - 1) / 50 + 2;
            tx = cellState[idx + 5252] >> 4;
            ty = cellState[idx + 5353] >> 4;
        }
        // The slot is numbered from the group's first index, as in buildIndexBuckets; the entry is
        // pushed without first taking it out of any list it is already in.
        slot = idx - dataBlob[dataOffsets[10] + gi];
        bucketLink[gi][slot] = bucketHead[gi][ty][tx];
        bucketHead[gi][ty][tx] = (byte) slot;
    }

    // ----------------------------------------------------------------
    //  getCostTable
    // ----------------------------------------------------------------
    final short getCostTable(int i) {
        // Reads costTable directly at the given index, with no bounds check of its own.
        return this.costTable[i];
    }

}
