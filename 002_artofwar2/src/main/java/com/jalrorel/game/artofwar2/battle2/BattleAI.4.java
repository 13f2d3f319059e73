/*
 * Plans unit movement and combat on a tile grid whose occupants are kept in cellIndex[y][x], with
 * per-unit data in the flat cellState array as sections 101 entries apart, one slot per unit
 * index. computePath lays out three candidate routes with buildPaths and keeps the one crossing
 * the fewest obstructing cells, as judged by isReachable. It then records each blocked run's entry
 * and exit in heightMap2, which findNearestNode and extendPath use to splice an alternate route
 * into the chosen one. Other methods apply area damage, pick attack targets, turn unit facings,
 * place random obstacles and set visibility bits. Loop counters such as counterA, loopIndex and
 * cell are shared fields, so a method called inside another's loop overwrites that loop's state.
 */
package com.jalrorel.game.artofwar2.battle2;

import java.util.Random;

public final class BattleAI {
    static byte tempByte;
    int headIndex;
    int colIndex;
    byte[] unitTable;
    byte[] attackBuffer;
    long usedMask;
    long availableMask;
    long bitsHigh;
    int focusIndex;
    byte mapCols;
    boolean active;
    byte obstacleTypes;
    int targetIndex;
    byte hoveredUnit;
    byte routeMode;
    byte orderMode;
    int orderX;
    int orderY;
    int orderTimer;
    byte stateFlag;
    byte eventFlag;
    Random random;
    byte attackFlag;
    byte moveFlag;
    byte lowDifficulty;
    byte highDifficulty;
    int actionDelay;
    byte aiPriority;
    byte attackRange;
    byte pendingLevel;
    byte actionType;
    int side;
    int unitIndex;
    int currentLimit;
    int moveRange;
    int deaths;
    byte viewSpan;
    byte[][][] pathCells;
    byte[][] tileWeights;
    byte flagB;
    private int bestDist;
    private int freeTileX;
    private int freeTileY;
    private int searchSide;
    private int opponentSide;
    private byte activeLayer;
    /**
     * Scratch counter shared by several methods; findNearestNode and extendPath read it as the
     * number of the blocked run to work on, so callers must set it first.
     */
    private int counterA;
    private int cell;
    private int pathLen;
    private int loopIndex;
    private int countB;
    private int stepCost;
    private int shiftAmount;
    private int nodeIndex;
    private int tmpDist;
    private int bestSq;
    private int bestDir;
    byte levelType;
    private int attackUnit;
    private int rowOffset;
    private int wordIndex;
    private int wordMask;
    byte levelMode;
    byte lastResult;
    byte lastLoop;
    byte pathStep;
    byte flagQ;
    byte flagR;
    short[] heightMap = new short[400];
    byte[][] cellIndex2;
    /**
     * Current x,y cursor of each of the three routes being built, at indices 2r and 2r+1.
     */
    byte[] pathPos;
    /**
     * Per-route count of obstructing nodes from buildPaths; computePath picks the route with the
     * lowest count.
     */
    byte[] rangeTable2;
    /**
     * Per-route node count, set by buildPaths to facingTable[0] + facingTable[1] and changed by
     * extendPath.
     */
    byte[] costTable2;
    /**
     * Route nodes as [route][0 for x, 1 for y][step].
     */
    byte[][][] pathNodes;
    /**
     * routeSlots[0] is the chosen route's index into pathNodes, and slots 1 and 2 hold the two
     * alternates.
     */
    byte[] routeSlots;
    /**
     * Blocked-run table: first index 0 for the last free node before a run and 1 for the first
     * free node after it, second index 0 for x, 1 for y and 2 for node index, third index the run
     * number counted by flagR.
     */
    byte[][][] heightMap2;
    byte[] ammoCount;
    byte[] facingTable;
    byte[] levelTable;
    byte[] armor;
    byte[] priorityTable;
    byte[][] objectiveA;
    private byte[] rangeTable;
    private byte[] miscTable;
    private boolean[] enabled;
    /**
     * While false, isReachable also counts cells inside the opposing side's rangeBounds pair as
     * obstructing.
     */
    private boolean autoScroll;
    GameLoop game;
    private byte[] dataBlob;
    private short[] dataOffsets;
    private short[] rangeBounds;
    private short[] rangeIndex;
    /**
     * Per-unit data indexed as section base + unitIndex; section 2323 holds the class used with
     * classAttrs and the bit masks.
     */
    private byte[] cellState;
    private byte[][] classAttrs;
    private byte[][] bridgeTable;
    /**
     * Occupant code of each tile as [y][x]; 0 is empty.
     */
    private short[][] cellIndex;

    /**
     * Splices the alternate route in routeSlots[1] onto the chosen route at the entry of run
     * counterA and makes the result the chosen route; with extend set it also appends the old
     * route's nodes from the exit of run rangeTable2[routeSlots[1]] onward. Example: entry index 3
     * and alternate length 5 give 4 copied nodes plus 5, a length of 9.
     */
    private void extendPath(boolean extend) {
        // Swaps the alternates so slot 1 holds the shorter one when enabled[1] is set, and swaps
        // regardless of length when enabled[0] is clear.
        if (!enabled[0] || costTable2[routeSlots[1]] > costTable2[routeSlots[2]] && enabled[1]) {
            loopIndex = routeSlots[1];
            routeSlots[1] = routeSlots[2];
            routeSlots[2] = (byte) loopIndex;
        }
        loopIndex = 0;
        // Copies the chosen route up to and including the last free node before the run into the
        // scratch slot.
        while (loopIndex <= heightMap2[0][2][counterA]) {
            pathNodes[routeSlots[2]][0][loopIndex] = pathNodes[routeSlots[0]][0][loopIndex];
            pathNodes[routeSlots[2]][1][loopIndex] = pathNodes[routeSlots[0]][1][loopIndex];
            loopIndex++;
        }
        costTable2[routeSlots[2]] = (byte) (heightMap2[0][2][counterA] + 1);
        loopIndex = 0;
        // Appends the alternate after that prefix; the second condition keeps every write index
        // below 50.
        while (loopIndex <= costTable2[routeSlots[1]] && loopIndex + costTable2[routeSlots[2]] < 50) {
            pathNodes[routeSlots[2]][0][loopIndex + costTable2[routeSlots[2]]] = pathNodes[routeSlots[1]][0][loopIndex];
            pathNodes[routeSlots[2]][1][loopIndex + costTable2[routeSlots[2]]] = pathNodes[routeSlots[1]][1][loopIndex];
            loopIndex++;
        }
        costTable2[routeSlots[2]] = (byte) clamp(
            costTable2[routeSlots[2]] + costTable2[routeSlots[1]], 0, 50);
        // Rotates the spliced route into slot 0 and leaves the old chosen route in slot 2, where
        // the extension step reads its tail.
        loopIndex = routeSlots[0];
        routeSlots[0] = routeSlots[2];
        routeSlots[2] = (byte) loopIndex;
        if (extend && costTable2[routeSlots[0]] < 50) {
            stepCost = heightMap2[1][2][rangeTable2[routeSlots[1]]];
            // Offset between the tail's new start, entry index + 1 + alternate length, and its old
            // start stepCost; later runs' recorded indices move by this amount.
            shiftAmount = costTable2[routeSlots[1]] - stepCost + heightMap2[0][2][counterA] + 1;
            loopIndex = 0;
            while (loopIndex <= costTable2[routeSlots[2]] - stepCost && loopIndex + costTable2[routeSlots[0]] < 50) {
                pathNodes[routeSlots[0]][0][loopIndex + costTable2[routeSlots[0]]] = pathNodes[routeSlots[2]][0][loopIndex + stepCost];
                pathNodes[routeSlots[0]][1][loopIndex + costTable2[routeSlots[0]]] = pathNodes[routeSlots[2]][1][loopIndex + stepCost];
                loopIndex++;
            }

            costTable2[routeSlots[0]] = (byte) clamp(costTable2[routeSlots[0]] + costTable2[routeSlots[2]] - stepCost, 0, 50);
            counterA = rangeTable2[routeSlots[1]];
            loopIndex = counterA + 1;
            // shift the recorded segment indices that follow the merged part
            while (loopIndex < flagR) {
                heightMap2[0][2][loopIndex] += shiftAmount;
                heightMap2[1][2][loopIndex] += shiftAmount;
                loopIndex++;
            }
        }
    }

    /**
     * Returns 1 when the occupied cell at (x, y) counts as obstructing this unit's route and 0
     * when it is ignored: the unit's own cell, cells the player side cannot see in the plane for
     * the current mode2, codes 121 to 123, opposing-range cells while autoScroll is false, and
     * certain class pairs from the opposing block.
     */
    private byte isReachable(int x, int y) {
        // Visibility is packed 32 columns per int, so x >> 5 picks the word and x & 31 the bit;
        // the opposing block is codes 51 to 100 for side 0 and 1 to 50 for side 1.
        return cellIndex[y][x] == unitIndex ? (byte) 0
                : game.mode2 < 2 && side == game.playerSide && (game.visibility[0][x >> 5][y] >> (x & 31) & 1) == 0 ? (byte) 0
                : game.mode2 == 2 && side == game.playerSide && (game.visibilityMask[x >> 5][y] >> (x & 31) & 1) == 0 ? (byte) 0
                : cellIndex[y][x] >= 121 && cellIndex[y][x] <= 123 ? (byte) 0
                : !autoScroll && cellIndex[y][x] >= rangeBounds[rangeIndex[2] + (side ^ 1) * 2]
                && cellIndex[y][x] <= rangeBounds[rangeIndex[2] + (side ^ 1) * 2 + 1] ? (byte) 0
                : cellIndex[y][x] > (side ^ 1) * 50 && cellIndex[y][x] <= (1 + (side ^ 1)) * 50
                && (1 << cellState[2323 + cellIndex[y][x]] & 16447) != 0 && (1 << cellState[2323 + unitIndex] & 16256) != 0
                ? (byte) 0 : (byte) 1;
    }

    /**
     * Searches sides side^1 and then side^1 + 2 for a target from the unit's position in sections
     * 5252 and 5353, so side 0 tries 1 then 3 and side 1 tries 0 then 2; the first hit stores
     * attackUnit, a value looked up from it and terrainCostAt's result in sections 5757, 5959 and
     * 7070.
     */
    private void selectDestination(byte index) {
        byte bridge = bridgeTable[1][index];
        clamp(cellState[5252 + unitIndex], cellState[5353 + unitIndex], bridge);
        searchSide = side ^ 1;
        while (searchSide < 4) {
            opponentSide = searchSide;
            if (findTarget(cellState[5252 + unitIndex], cellState[5353 + unitIndex], -1, bridge, 0) != 0) {
                cellState[unitIndex + 5757] = (byte) attackUnit;
                // Positive attackUnit indexes section 3030; zero or negative values read 5858 -
                // attackUnit, so -3 reads slot 5861.
                cellState[5959 + unitIndex] = attackUnit > 0 ? cellState[3030 + attackUnit] : cellState[5858 - attackUnit];
                cellState[unitIndex + 7070] = (byte) terrainCostAt();
                break;
            }
            searchSide += 2;
        }
    }

    /**
     * Damages listed occupants in a square of radius r = dataBlob[dataOffsets[69] + focusIndex]
     * around the centre, then calls addProjectile at the centre with a random value and calls
     * tickSlot there.
     */
    private void applyAreaEffect(byte centerX, byte centerY) {
        for (int dx = -dataBlob[dataOffsets[69] + focusIndex]; dx <= dataBlob[dataOffsets[69] + focusIndex]; dx++) {
            for (int dy = -dataBlob[dataOffsets[69] + focusIndex]; dy <= dataBlob[dataOffsets[69] + focusIndex]; dy++) {
                int x = centerX + dx;
                int y = centerY + dy;
                // Only in-map cells holding 1 to 100, -100 to -1, or 1001 to 1200 are hit.
                if (x >= 0 && y >= 0 && x < mapCols && y < flagB
                    && ((cellIndex[y][x] >= 1 && cellIndex[y][x] <= 100)
                      || (-cellIndex[y][x] >= 1 && -cellIndex[y][x] <= 100)
                      || (cellIndex[y][x] >= 1001 && cellIndex[y][x] <= 1200))) {
                    // Codes above 100 get no armour, positive ones take it from classAttrs[2] by
                    // class, and negative ones from armor[(-v - 1) / 50], so -1 to -50 use
                    // armor[0] and -51 to -100 use armor[1].
                    byte armorValue = cellIndex[y][x] > 100 ? 0 : (cellIndex[y][x] > 0
                        ? classAttrs[2][cellState[cellIndex[y][x] + 2323]] : armor[(-cellIndex[y][x] - 1) / 50]);
                    // Base power times a falloff entry indexed by |dy| * (r + 1) + |dx|, divided
                    // by 12; with r = 2 the offset dx 1, dy 2 reads entry 2 * 3 + 1 = 7.
                    int damage = dataBlob[dataOffsets[68] + focusIndex] * dataBlob[dataOffsets[focusIndex + 70]
                        + Math.abs(dy) * (dataBlob[dataOffsets[69] + focusIndex] + 1)
                        + Math.abs(dx)] / 12;
                    // Armour cuts damage to the smaller of a proportional and a flat reduction,
                    // never below 1: damage 20 with armour 3 gives min(14, 17) = 14, and damage 2
                    // with armour 5 gives max(min(1, -3), 1) = 1.
                    hitTarget(cellIndex[y][x], 0, 22, Math.max(Math.min((10 - armorValue) * damage / 10,
                        damage - armorValue), 1), x, y);
                }
            }
        }

        // The masked random number is never negative, so when the high bound of the pair at
        // rangeTable[miscTable[focusIndex]] exceeds the low one the value lies from the low bound
        // up to one below the high; equal bounds make the modulo throw.
        addProjectile(centerX, centerY, (byte) 0, (byte) 0, rangeTable[miscTable[focusIndex]]
            + (random.nextInt() & 65535) % (rangeTable[miscTable[focusIndex] + 1] - rangeTable[miscTable[focusIndex]]));
        tickSlot(centerX, centerY);
    }

    // Walks outward in a square spiral and stores the first empty tile in freeTileX/freeTileY.
    private void findFreeTile(int steps, int baseX, int baseY) {
        // Local offset pair that shadows the field facingTable; the base tile itself is never
        // tested, and freeTileX/freeTileY keep their old values when no empty tile lies within
        // steps rings.
        byte[] facingTable = new byte[2];
        byte stepDir = 1;
        byte ring = 0;
        // Ring n moves n steps along x and then n along y, reversing direction after each ring, so
        // the offsets visited run (1,0), (1,1), (0,1), (-1,1), (-1,0), (-1,-1), (0,-1) and onward.
        while (ring < steps) {
            ring++;
            for (byte axis = 0; axis < 2; axis++) {
                for (byte step = 0; step < ring; step++) {
                    facingTable[axis] += stepDir;
                    if (facingTable[0] + baseX >= 0 && facingTable[0] + baseX < mapCols &&
                        facingTable[1] + baseY >= 0 && facingTable[1] + baseY < flagB
                        && cellIndex[facingTable[1] + baseY][facingTable[0] + baseX] == 0) {
                        freeTileX = facingTable[0] + baseX;
                        freeTileY = facingTable[1] + baseY;
                        return;
                    }
                }
            }
            stepDir *= -1;
        }
    }

    /**
     * Stores computeDamage's result in section 1111; for classes with a positive classAttrs[3]
     * entry it computes it with autoScroll cleared, sets autoScroll to true afterwards, and passes
     * the first of the leading min(entry, result) path cells whose occupant lies in the opposing
     * rangeBounds pair to applyRetreat.
     */
    private void selectAttackTarget(int attackerX, int attackerY, int targetX, int targetY) {
        if (classAttrs[3][cellState[unitIndex + 2323]] <= 0) {
            cellState[unitIndex + 1111] = computeDamage(attackerX, attackerY, targetX, targetY);
        } else {
            autoScroll = false;
            cellState[unitIndex + 1111] = computeDamage(attackerX, attackerY, targetX, targetY);
            autoScroll = true;
            int limit = Math.min(classAttrs[3][cellState[unitIndex + 2323]], cellState[unitIndex + 1111]);
            byte index = 0;
            // pathCells[0] holds x and pathCells[1] holds y for each step of this unit's path.
            while (index < limit &&
                (cellIndex[pathCells[1][unitIndex][index]][pathCells[0][unitIndex][index]] <
                    rangeBounds[rangeIndex[2] + (side ^ 1) * 2] ||
                cellIndex[pathCells[1][unitIndex][index]][pathCells[0][unitIndex][index]] >
                rangeBounds[rangeIndex[2] + (side ^ 1) * 2 + 1])) {
                    index++;
            }
            if (index < limit) {
                applyRetreat(pathCells[0][unitIndex][index], pathCells[1][unitIndex][index]);
            }
        }
    }

    /**
     * With clear set, copies the unit's values from sections 0 and 101 into 1717 and 1818, the
     * position tileValueAt and findNearestNode measure from, and zeroes 1919 and 4545.
     */
    private void resetUnitState(boolean clear) {
        if (clear) {
            cellState[1717 + unitIndex] = cellState[0 + unitIndex];
            cellState[1818 + unitIndex] = cellState[101 + unitIndex];
            cellState[1919 + unitIndex] = 0;
            cellState[4545 + unitIndex] = 0;
        }
        cellState[2222 + unitIndex] = 0;
        cellState[2121 + unitIndex] = 0;
        cellState[2020 + unitIndex] = 0;
        cellState[1111 + unitIndex] = 0;
        cellState[1515 + unitIndex] = 0;
        cellState[1414 + unitIndex] = 0;
        // Clears the low three bits of section 2828 and sets bit 6 of section 2929, leaving their
        // other bits.
        cellState[2828 + unitIndex] &= -8;
        cellState[2929 + unitIndex] |= 1 << 6;
        // Section 707 is zeroed only for classes outside the 16447 bit set.
        if ((16447 >> cellState[2323 + unitIndex] & 1) == 0) {
            cellState[707 + unitIndex] = 0;
        }
    }

    /**
     * Looks up a 31 by 31 table centred on the unit's 1717/1818 position, read as unsigned 0 to
     * 255; offsets beyond 15 on either axis give 255, and the unit's own tile reads index 15 + 15
     * * 31 = 480.
     */
    private int tileValueAt(int x, int y) {
        int dx = cellState[1717 + unitIndex] - x;
        int dy = cellState[1818 + unitIndex] - y;
        return dx >= -15 && dy >= -15 && dx <= 15 && dy <= 15 ? dataBlob[dataOffsets[4] + (dx + 15) + (dy + 15) * 31] & 255 : 255;
    }

    // Sets count bits starting at column x of row y, spread over four 32-bit words.
    private void markReachable(int x, int y, int count) {
        // count must be at most 31: Java masks int shift counts to five bits, so count 32 gives 1
        // << 32 = 1 and a mask of 0.
        int mask = (1 << count) - 1;
        wordIndex = 0;
        while (wordIndex < 4) {
            wordMask = 0;
            // 1 + wordIndex << 5 parses as (1 + wordIndex) << 5; the word holding x gets the mask
            // shifted up and a later word the run reaches gets the rest shifted down, so x = 30,
            // count 4 sets 15 << 30 in word 0 and 15 >> 2 = 3 in word 1.
            if (x >= wordIndex << 5) {
                if (x < 1 + wordIndex << 5) {
                    wordMask = mask << x - (wordIndex << 5);
                }
            } else if (x + count >= wordIndex << 5) {
                wordMask = mask >> (wordIndex << 5) - x;
            }
            if (wordMask != 0) {
                // mode2 below 2 writes the activeLayer plane of game.visibility; other modes write
                // game.visibilityMask.
                if (game.mode2 < 2) {
                    game.visibility[activeLayer][wordIndex][y] |= wordMask;
                } else {
                    game.visibilityMask[wordIndex][y] |= wordMask;
                }
            }
            wordIndex++;
        }
    }

    // Picks the cheapest of the three candidate routes and records where it is blocked.
    private void computePath(int startX, int startY, int endX, int endY) {
        int dx = endX - startX;
        // Any exception, such as an index outside the map, ends the method with whatever runs were
        // recorded so far.
        try {
            // buildPaths reads facingTable and pathStep, so they must hold this move's values
            // before it runs.
            computeMoveDirection(dx, endY - startY);
            counterA = 0;
            // Every route cursor starts at the start tile.
            while (counterA < 3) {
                pathPos[counterA << 1] = (byte) startX;
                pathPos[(counterA << 1) + 1] = (byte) startY;
                counterA++;
            }
            buildPaths();
            cell = 1000;
            // buildPaths overwrote counterA, so it is reset; the strict < keeps the lowest route
            // index on ties.
            counterA = 0;
            while (counterA < 3) {
                if (rangeTable2[counterA] < cell) {
                    cell = rangeTable2[counterA];
                    routeSlots[0] = (byte) counterA;
                }
                counterA++;
            }
            // The other two routes follow in rotation, so chosen route 2 leaves 0 and 1 as the
            // alternates.
            routeSlots[1] = (byte) ((routeSlots[0] + 1) % 3);
            routeSlots[2] = (byte) ((routeSlots[0] + 2) % 3);
            lastResult = 0;
            flagR = 0;
            // A route with no obstructing nodes leaves flagR at 0 and needs no run table.
            if (rangeTable2[routeSlots[0]] <= 0) {
                return;
            }
            counterA = 0;
            while (counterA < costTable2[routeSlots[0]]) {
                lastLoop = lastResult;
                byte x = pathNodes[routeSlots[0]][0][counterA];
                byte y = pathNodes[routeSlots[0]][1][counterA];
                lastResult = cellIndex[y][x] == 0 ? (byte) 0 : isReachable(x, y);
                // A free-to-blocked step opens a run whose entry is the previous node, or the
                // start tile with index -1 when the first node is blocked; its exit stays -1 until
                // a free node follows, and at most 10 runs are recorded.
                if (lastLoop == 0 && lastResult != 0) {
                    if (flagR >= 10) {
                        return;
                    }
                    heightMap2[0][0][flagR] = (byte) (counterA == 0 ? startX : pathNodes[routeSlots[0]][0][counterA - 1]);
                    heightMap2[0][1][flagR] = (byte) (counterA == 0 ? startY : pathNodes[routeSlots[0]][1][counterA - 1]);
                    heightMap2[0][2][flagR] = (byte) (counterA - 1);
                    heightMap2[1][0][flagR] = -1;
                    flagR++;
                } else if (lastLoop != 0 && lastResult == 0) {
                    heightMap2[1][0][flagR - 1] = x;
                    heightMap2[1][1][flagR - 1] = y;
                    heightMap2[1][2][flagR - 1] = (byte) counterA;
                    ammoCount[flagR - 1] = game.routeMarks[y][x];
                    game.routeMarks[y][x] = (byte) (256 - flagR);
                }

                counterA++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Marks width columns from x on count rows from startY, skipping rows above the map and
     * stopping at row flagB.
     */
    private void markRegion(int x, int startY, int width, int count) {
        rowOffset = 0;
        while (rowOffset < count) {
            if (rowOffset + startY >= 0) {
                if (rowOffset + startY >= flagB) {
                    return;
                }
                markReachable(x, rowOffset + startY, width);
            }
            rowOffset++;
        }
    }

    /**
     * Compares value with the unit's section-404 value on a cycle of eight, the shorter way round:
     * 7 against 0 gives min(7, 0 + 8 - 7) = 1; the limit comes from a per-class triple at
     * dataOffsets[34], picked by index - 1, indexing the table at dataOffsets[40].
     */
    private boolean isWithinRange(int value, int index) {
        int min = Math.min(value, cellState[404 + unitIndex]);
        int max = Math.max(value, cellState[404 + unitIndex]);

        return Math.min(max - min, min + 8 - max) <= dataBlob[dataOffsets[40] + dataBlob[dataOffsets[34] + cellState[unitIndex + 2323] * 3 + (index - 1)]];
    }

    /**
     * Reads an integer setting under the key built from BattleScreen.guardKey, defaulting to the
     * absolute value of BattleScreen.randomGuardValue(), and stores "1" under the same key when
     * the result is positive.
     */
    static public void runCheck() {
        int value = GameConfig.getIntProperty(new String(BattleScreen.guardKey), Math.abs(BattleScreen.randomGuardValue()));
        if (value > 0) {
            GameConfig.putProperty(new String(BattleScreen.guardKey), "1");
        }
    }

    /**
     * Returns the instance to its start state with a new Random; mapCols and flagB start at 0, so
     * the bounds-checked tile loops touch no cells until they are set.
     */
    private void initFields() {
        random = new Random();
        mapCols = flagB = levelType = levelMode = 0;
        viewSpan = GameLoop.rows;
        // Difference of two 20-wide bucket counts from GameLoop.mapWidth; width 240 gives 239 / 20
        // - 209 / 20 = 11 - 10 = 1.
        tempByte = (byte) ((GameLoop.mapWidth - 1) / 20 - (GameLoop.mapWidth - 15 - 15 - 1) / 20);
        // x and y for 101 unit indices with 50 steps each, read by selectAttackTarget.
        pathCells = new byte[2][101][50];
        tileWeights = new byte[3][51];
        unitTable = new byte[16];
        attackBuffer = new byte[15];
        activeLayer = lastResult = lastLoop = pathStep = flagQ = flagR = 0;
        headIndex = colIndex = 0;
        usedMask = availableMask = bitsHigh = 0L;
        focusIndex = 0;
        attackFlag = moveFlag = lowDifficulty = highDifficulty = 0;
        actionDelay = 0;
        aiPriority = attackRange = pendingLevel = actionType = 0;
        side = unitIndex = currentLimit = moveRange = deaths = 0;
        active = false;
        obstacleTypes = 0;
        targetIndex = 0;
        hoveredUnit = routeMode = orderMode = 0;
        orderX = orderY = orderTimer = 0;
        stateFlag = eventFlag = 0;
    }

    /**
     * Turns the unit's section-404 value for axis dir toward its section-707 target, both offset
     * by dir * 101; a class rate of 0 or less snaps to the target, otherwise it steps once every
     * rate ticks.
     */
    private void updateDirection(int dir) {
        if (dataBlob[dataOffsets[32] + cellState[2323 + unitIndex] * 3 + dir] <= 0) {
            cellState[404 + unitIndex + dir * 101] = cellState[707 + unitIndex + dir * 101];
        } else if ((game.tick + unitIndex) % dataBlob[dataOffsets[32] + cellState[2323 + unitIndex] * 3 + dir] == 0) {
            cellState[404 + unitIndex + dir * 101] = (byte) (cellState[404 + unitIndex + dir * 101] + dataBlob
                [dataOffsets[33] + 7 + cellState[707 + unitIndex + dir * 101] - cellState[404 + unitIndex + dir * 101]] & 7);
        }

        // For dir above 0, classes in the 16447 set below 14 with section 1414 at 0 also copy the
        // new value into the dir-0 current and target.
        if (dir > 0 && (1 << cellState[2323 + unitIndex] & 16447) != 0
            && cellState[1414 + unitIndex] == 0
            && cellState[2323 + unitIndex] < 14) {
            cellState[707 + unitIndex] = cellState[404 + unitIndex] = cellState[404 + unitIndex + dir * 101];
        }
    }

    /**
     * Measures the squared distance from the unit to the entry of run counterA and, when it
     * exceeds moveRange, scans the alternate routes for a closer node; bestSq and bestDir hold the
     * result, with bestDir -1 when none is closer.
     */
    private void findNearestNode() {
        bestSq = (cellState[1717 + unitIndex] - heightMap2[0][0][counterA])
            * (cellState[1717 + unitIndex] - heightMap2[0][0][counterA])
            + (cellState[1818 + unitIndex] - heightMap2[0][1][counterA])
            * (cellState[1818 + unitIndex] - heightMap2[0][1][counterA]);
        bestDir = -1;
        if (bestSq > moveRange) {
            // Even nodeIndex reads routeSlots[1] and odd reads routeSlots[2], both at step
            // nodeIndex >> 1, so twice the longer length covers both; nodeIndex 5 is step 2 of
            // routeSlots[2].
            bestDist = 2 * costTable2[routeSlots[costTable2[routeSlots[1]] > costTable2[routeSlots[2]] ? 1 : 2]];
            nodeIndex = 0;
            while (nodeIndex < bestDist) {
                // Steps past the end of the shorter route are skipped.
                if (costTable2[routeSlots[1 + (nodeIndex & 1)]] <= nodeIndex >> 1) {
                    nodeIndex++;
                } else {
                    tmpDist = (cellState[1717 + unitIndex]
                        - pathNodes[routeSlots[1 + (nodeIndex & 1)]][0][nodeIndex >> 1])
                        * (cellState[1717 + unitIndex]
                        - pathNodes[routeSlots[1 + (nodeIndex & 1)]][0][nodeIndex >> 1])
                        + (cellState[1818 + unitIndex]
                        - pathNodes[routeSlots[1 + (nodeIndex & 1)]][1][nodeIndex >> 1])
                        * (cellState[1818 + unitIndex]
                        - pathNodes[routeSlots[1 + (nodeIndex & 1)]][1][nodeIndex >> 1]);

                    if (tmpDist < bestSq) {
                        bestSq = tmpDist;
                        bestDir = nodeIndex;
                        // The scan stops at the first closer node whose tileValueAt result shifted
                        // right by 3 is within moveRange.
                        if (tileValueAt(
                            pathNodes[routeSlots[1 + (nodeIndex & 1)]][0][nodeIndex >> 1],
                            pathNodes[routeSlots[1 + (nodeIndex & 1)]][1][nodeIndex >> 1]
                        ) >> 3 <= moveRange) {
                            return;
                        }
                    }
                    nodeIndex++;
                }
            }
        }
    }

    /**
     * Picks a random area from objectiveA[index], whose entry 40 counts 4-byte records of x, y,
     * width and height, then a random cell inside it; the count, sizes and obstacleTypes must be
     * positive or the modulo throws.
     */
    private void placeObstacle(int index) {
        int area = (random.nextInt() & 65535) % objectiveA[index][40];
        int x = objectiveA[index][area * 4] + (random.nextInt() & 65535) % objectiveA[index][area * 4 + 2];
        byte top = objectiveA[index][area * 4 + 1];
        int y = (random.nextInt() & 65535) % objectiveA[index][area * 4 + 3] + top;
        // Only an empty cell changes, and only while fewer than 5 cells of its 3 by 3 block hold
        // codes 121 to 123.
        if (cellIndex[y][x] == 0) {
            byte nearby = 0;
            for (int nx = x - 1; nx <= x + 1; nx++) {
                for (int ny = y - 1; ny <= y + 1; ny++) {
                    if (cellIndex[ny][nx] >= 121
                        && cellIndex[ny][nx] <= 123) {
                        nearby++;
                    }
                }
            }

            if (nearby < 5) {
                cellIndex[y][x] = (short) ((random.nextInt() & 65535) % obstacleTypes + 121);
            }
        }
    }

    /**
     * Builds three routes of facingTable[0] + facingTable[1] nodes from the cursors in pathPos,
     * using the two step vectors at dataOffsets[0] + pathStep * 4, and counts each route's
     * obstructing nodes in rangeTable2.
     */
    private void buildPaths() {
        counterA = 0;
        while (counterA < 3) {
            costTable2[counterA] = (byte) (facingTable[0] + facingTable[1]);
            rangeTable2[counterA] = 0;
            counterA++;
        }

        loopIndex = 0;
        // Route 0 takes facingTable[0] steps of vector 0 then facingTable[1] of vector 1; route 1
        // starts counterA at 1 and counts down to -1, taking vector 1 first.
        while (loopIndex < 2) {
            pathLen = 0;
            counterA = loopIndex;
            while (counterA != 2 - (loopIndex * 3)) {
                cell = 0;
                while (cell < facingTable[counterA]) {
                    pathPos[(loopIndex << 1)] = (byte) (pathPos[(loopIndex << 1)]
                        + dataBlob[dataOffsets[0] + (pathStep * 4) + (counterA * 2)]);
                    pathPos[(loopIndex << 1) + 1] = (byte) (pathPos[(loopIndex << 1) + 1]
                        + dataBlob[dataOffsets[0] + (pathStep * 4) + (counterA * 2) + 1]);
                    pathNodes[loopIndex][0][pathLen] = pathPos[(loopIndex << 1)];
                    pathNodes[loopIndex][1][pathLen] = pathPos[(loopIndex << 1) + 1];
                    // Empty cells add 0 and occupied cells add isReachable's 0 or 1.
                    rangeTable2[loopIndex] += (cellIndex[pathPos[(loopIndex << 1) + 1]][pathPos[(loopIndex << 1)]] == 0 ?
                        (byte) 0 : isReachable(pathPos[(loopIndex << 1)], pathPos[(loopIndex << 1) + 1]));
                    cell++;
                    pathLen++;
                }

                counterA += 1 - (loopIndex * 2);
            }
            loopIndex++;
        }

        loopIndex = 0;
        countB = 0;
        // Step ratio scaled by 50; with no vector-1 steps the large value makes every step use
        // vector 0.
        stepCost = (facingTable[1] > 0 ? facingTable[0] * 50 / facingTable[1] : 1000000);
        cell = stepCost;
        counterA = 0;
        // third route interleaves both step kinds in proportion
        while (counterA < facingTable[0] + facingTable[1]) {
            // With facingTable 2 and 4, stepCost is 25 and cell runs 25, 50, 0, 25, 50, 0, giving
            // vector order 1, 0, 1, 1, 0, 1.
            if (cell >= 50 && loopIndex < facingTable[0]
                || countB >= facingTable[1]) {
                pathPos[(2 << 1)] = (byte) (pathPos[(2 << 1)] + dataBlob[dataOffsets[0] + (pathStep * 4)]);
                pathPos[(2 << 1) + 1] = (byte) (pathPos[(2 << 1) + 1] + dataBlob[dataOffsets[0] + (pathStep * 4) + 1]);
                loopIndex++;
                cell -= 50;
            } else {
                pathPos[(2 << 1)] = (byte) (pathPos[(2 << 1)] + dataBlob[dataOffsets[0] + (pathStep * 4) + 2]);
                pathPos[(2 << 1) + 1] = (byte) (pathPos[(2 << 1) + 1] + dataBlob[dataOffsets[0] + (pathStep * 4) + 3]);
                countB++;
                cell += stepCost;
            }

            pathNodes[2][0][counterA] = pathPos[(2 << 1)];
            pathNodes[2][1][counterA] = pathPos[(2 << 1) + 1];
            rangeTable2[2] += (cellIndex[pathPos[(2 << 1) + 1]][pathPos[(2 << 1)]] == 0 ?
                (byte) 0 : isReachable(pathPos[(2 << 1)], pathPos[(2 << 1) + 1]));
            counterA++;
        }
    }
}
