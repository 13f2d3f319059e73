package com.jalrorel.game.artofwar2.s0;
import java.util.Random;

public final class BattleAi {
    private static final byte NAV_MAX_STEPS = 50;
    private static final byte UNIT_TARGET_UNIT = -1;

    int head;
    int count;
    long assignedTargets;
    long availableTargets;
    long reservedTargets;
    byte phase;
    boolean isFinished;
    Random random;
    GameSettings stats;
    byte cursorMaxX;
    byte cursorMaxY;
    int side;
    int unitIndex;
    int attackRange;
    int bestScore;
    byte viewHeight;
    byte[][][] cellPos;
    byte stage;
    private byte damageTaken;
    private int branchIndex;
    private int branchStartIndex;
    private int targetX;
    private int loopIndex;
    private int chosenSide;
    private int pathLength;
    private int scanIndex;
    private int candidateIndex;
    private int curDist;
    private int bestCandidate;
    byte viewX;
    private int targetY;
    private int forcedState;
    private int cooldown;
    byte viewY;
    byte subStage;
    byte flagR;
    short[] cellQueue = new short[400];
    byte[] damage2;
    byte[] pathCosts;
    byte[][][] costTables;
    byte[] routeOrder;
    byte[][][] origins;
    byte[] pathLinks;
    byte[] unitFlags;
    byte[] teamFlags;
    byte[][][] routeTables;
    byte[] arrowDamage;
    byte[] arrowSpeed;
    byte[] aiMode;
    byte[] arrowState;
    byte[][] laneEnemyCounts;
    byte[][] laneSpawnRects;
    byte[][] laneTriggerAreas;
    boolean[] bunkerFlags;
    boolean[] laneTriggered;
    byte[][] reserveSlots;
    byte[] laneIntervals;
    int[] laneNextTime;
    int[] towerNextFire;
    byte[] delayCounter;
    byte[][] queueSlots;
    private boolean[] blocked;
    private byte[][] pathCells;
    private boolean recordDamage;
    GameMap world;
    private byte[] costTable;
    private short[] tableOffsets;
    private short[] costTable2;
    private short[] costOffsets;
    private byte[] unitState;
    private short[][] sideStats;
    private byte[][] defenseTable;
    private byte[][] costCaps;
    private short[][] occupancy;

    private void checkLaneTriggers() {
        for (int i1 = 0; i1 < 3; i1++) {
            // Each lane is checked once per 200-frame cycle, while frameCounter % 200 falls in
            // 70..79, 80..89 or 90..99 for lanes 0, 1 and 2, and only while its delay counter is
            // positive.
            if (this.bunkerFlags[i1] && this.delayCounter[i1] > 0 && this.world.frameCounter % 200 / 10 == i1 + 7) {
                this.laneTriggered[i1] = false;
                // The unit slots scanned belong to the side opposite the one previousState picks:
                // slots 1..50 when it is 1, otherwise 51..100.
                int i2 = this.world.previousState == 1 ? 1 : 51;

                while (i2 <= (this.world.previousState == 1 ? 50 : 100) && !this.laneTriggered[i1]) {
                    if (this.unitState[i2 + 1616] > 0) {
                        // Index 8 of a trigger-area row holds the rectangle count; each rectangle
                        // takes four bytes as minX, minY, maxX, maxY, all inclusive.
                        for (int i4 = 0; i4 < this.laneTriggerAreas[i1][8]; ++i4) {
                            if (this.unitState[i2 + 0] >= this.laneTriggerAreas[i1][i4 * 4]) {
                                if (this.unitState[i2 + 101] >= this.laneTriggerAreas[i1][i4 * 4 + 1]) {
                                    if (this.unitState[i2 + 0] <= this.laneTriggerAreas[i1][i4 * 4 + 2]) {
                                        if (this.unitState[i2 + 101] <= this.laneTriggerAreas[i1][i4 * 4 + 3]) {
                                            this.laneTriggered[i1] = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    ++i2;
                }

                if (!this.laneTriggered[i1]) {
                    boolean flag1 = false;

                    // Occupy the first free cell of the lane's spawn rectangles.
                    for (int i5 = 0; i5 < this.laneSpawnRects[i1][40] && !flag1; ++i5) {
                        for (int i6 = this.laneSpawnRects[i1][i5 * 4]; i6 < this.laneSpawnRects[i1][i5 * 4] + this.laneSpawnRects[i1][i5 * 4 + 2] && !flag1; ++i6) {
                            for (int i7 = this.laneSpawnRects[i1][i5 * 4 + 1]; i7 < this.laneSpawnRects[i1][i5 * 4 + 1] + this.laneSpawnRects[i1][i5 * 4 + 3] && !flag1; ++i7) {
                                if (this.occupancy[i7][i6] == 0) {
                                    // At most one cell per lane per cycle is filled, because flag1
                                    // stops all three loops after the first empty cell.
                                    this.occupancy[i7][i6] = (short) (this.world.previousState == 1 ? 1101 : 1001);
                                    // The strict comparisons keep the view's first row and column
                                    // out of the on-screen check.
                                    if (i6 > this.viewX && i7 > this.viewY && i6 < this.viewX + 8 && i7 < this.viewY + this.viewHeight) {
                                        this.stats.animState = 4;
                                    }

                                    flag1 = true;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void launchLaneAttacks() {
        for (int i1 = 0; i1 < 3; i1++) {
            if (this.laneEnemyCounts[i1][40] > 0 && this.delayCounter[i1] > 0 && this.world.frameCounter % 100 / 10 == i1 + 4 && !this.laneTriggered[i1]) {
                // Each lane is tried only in its own tenth of a 100-frame cycle: lanes 0, 1 and 2
                // fire when frameCounter % 100 is in 40..49, 50..59 and 60..69, and never while
                // the lane's trigger area holds an enemy.
                this.placeRandomUnit(i1);
            }
        }
    }

    private void assignPendingUnits() {
        if (this.world.frameCounter % 420 / 10 == 12) {
            // This runs only while frameCounter % 420 is in 120..129, and it stops at the first
            // unit for which no target bit could be found.
            for (int i = this.world.previousState == 1 ? 51 : 1; i <= (this.world.previousState == 1 ? 100 : 50) && !this.isFinished; i++) {
                // The random roll is signed, so it can be negative. With difficulty 0 it passes
                // when the value of nextInt() % 10 is below 4, with difficulty 1 below 8, and
                // higher difficulties always pass.
                if ((this.unitState[i + 5454] + 1 & 255) > 1 && (this.unitState[i + 5656] == 4 || this.unitState[i + 5656] == 12) && this.unitState[i + 6868] < 0 && this.random.nextInt() % 10 < (this.stats.difficulty + 1) * 4) {
                    this.isFinished = true;

                    // Take the first target bit that is available and neither assigned nor reserved.
                    for (int i2 = this.world.previousState == 1 ? 24 : 0; i2 < (this.world.previousState == 1 ? 48 : 24); i2++) {
                        if ((this.assignedTargets & 1L << i2) == 0L && (this.availableTargets & 1L << i2) != 0L && (this.reservedTargets & 1L << i2) == 0L) {
                            this.unitState[i + 6868] = (byte) i2;
                            this.unitState[i + 6767] = 100;
                            this.assignedTargets |= 1L << i2;
                            this.isFinished = false;
                            break;
                        }
                    }
                }
            }
        }

    }

    private void fireArrows() {
        for (int lane = 0; lane < 3; lane++) {
            if (this.towerNextFire[lane] <= this.world.frameCounter) {
                // The reload time shrinks as difficulty rises: difficulty 0 gives 1500 frames, 1
                // gives 1125, 2 gives 750 and 3 gives 375.
                this.towerNextFire[lane] = this.world.frameCounter + (4 - this.stats.difficulty) * 1500 / 4;

                for (int side = 0; side < 2; side++) {
                    if (this.reserveSlots[side][lane] >= 0) {
                        for (int unit = this.world.previousState == 1 ? 51 : 1; unit <= (this.world.previousState == 1 ? 100 : 50); unit++) {
                            if ((this.unitState[unit + 5454] + 1 & 255) > 1 && this.unitState[unit + 6666] == lane && this.costTable[this.tableOffsets[94] + this.unitState[unit + 5656]] > 3 && this.unitState[unit + 6767] < 0) {
                                // Only unit kinds whose table value is above 3 shoot here, and the
                                // value minus 4 picks the side (0 or 1) whose reserve slot feeds
                                // it.
                                int i4 = this.costTable[this.tableOffsets[94] + this.unitState[unit + 5656]] - 4;
                                if (side == i4) {
                                    byte unitId = this.reserveSlots[side][lane];
                                    this.unitState[unit + 6767] = this.findFreeRun(1);
                                    if (this.unitState[unit + 6767] >= 0) {
                                        // The damage is taken at random from the range of entries
                                        // for unitId / 3. The masked roll is never negative, but
                                        // if two neighbouring bounds are equal the modulo divides
                                        // by zero and throws.
                                        this.arrowDamage[this.unitState[unit + 6767]] = this.costTable[this.tableOffsets[i4 * 2 + 110] + this.costTable[this.tableOffsets[i4 * 2 + 111] + unitId / 3] + (this.random.nextInt() & '\uffff') % (this.costTable[this.tableOffsets[i4 * 2 + 111] + unitId / 3 + 1] - this.costTable[this.tableOffsets[i4 * 2 + 111] + unitId / 3])];
                                        // On difficulty 0 the speed factor is 10/10, so the table
                                        // speed is used as it stands. Otherwise it is scaled by
                                        // cursorMaxY / 10, so a value of 5 halves it.
                                        this.arrowSpeed[this.unitState[unit + 6767]] = (byte) (this.costTable[this.tableOffsets[i4 + 114] + unitId % 3] * (this.stats.difficulty > 0 ? this.cursorMaxY : 10) / 10);
                                        this.aiMode[this.unitState[unit + 6767]] = (byte) unit;
                                    }

                                    // The queue advances only when the unit's destination equals
                                    // its anchor plus the table offsets. Index 8 holds the entry
                                    // count and index 9 the next entry, which wraps around.
                                    if (this.queueSlots[lane][8] > 0 && this.unitState[unit + 6161] == this.unitState[unit + 6363] + this.world.textTable[18][this.unitState[unit + 5656]] - 1 && this.unitState[unit + 6262] == this.unitState[unit + 6464] + this.world.textTable[19][this.unitState[unit + 5656]]) {
                                        this.unitState[unit + 6161] = this.queueSlots[lane][this.queueSlots[lane][9] * 2];
                                        this.unitState[unit + 6262] = this.queueSlots[lane][this.queueSlots[lane][9] * 2 + 1];
                                        this.queueSlots[lane][9] = (byte) ((this.queueSlots[lane][9] + 1) % this.queueSlots[lane][8]);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    private void triggerTimedEvents() {
        for (int i1 = 0; i1 < 3; i1++) {
            if (this.laneIntervals[i1] >= 0 && this.laneNextTime[i1] <= this.world.frameCounter) {
                this.assignRouteToTeam(i1);
                // The next event comes after interval × 200 frames plus a random 0..199; for
                // example, an interval of 2 gives a delay of 400 to 599 frames.
                this.laneNextTime[i1] = this.world.frameCounter + this.laneIntervals[i1] * 200 + (this.random.nextInt() & '\uffff') % 200;
            }
        }

    }

    private int getCellCost() {
        // A positive target value is a unit slot and a negative one is a projectile index, which
        // is why each case reads position from a different block.
        int i1 = (this.unitState[this.unitIndex + 5757] > 0 ? (int) this.unitState[this.unitState[this.unitIndex + 5757] + 0] : (int) this.unitState[-this.unitState[this.unitIndex + 5757] + 5252]) - this.unitState[this.unitIndex + 5252];
        int i2 = (this.unitState[this.unitIndex + 5757] > 0 ? (int) this.unitState[this.unitState[this.unitIndex + 5757] + 101] : (int) this.unitState[-this.unitState[this.unitIndex + 5757] + 5353]) - this.unitState[this.unitIndex + 5353];
        // The lookup table is a 31×31 grid covering offsets −15..15. The upper five bits hold the
        // cost; anything out of range costs 127.
        return Math.abs(i1) <= 15 && Math.abs(i2) <= 15 ? (this.costTable[this.tableOffsets[4] + i1 + 15 + (i2 + 15) * 31] & 255) >> 3 : 127;
    }

    private int getCellFlags() {
        int i1 = (this.unitState[this.unitIndex + 5757] > 0 ? (int) this.unitState[this.unitState[this.unitIndex + 5757] + 0] : (int) this.unitState[-this.unitState[this.unitIndex + 5757] + 5252]) - this.unitState[this.unitIndex + 5252];
        int i2 = (this.unitState[this.unitIndex + 5757] > 0 ? (int) this.unitState[this.unitState[this.unitIndex + 5757] + 101] : (int) this.unitState[-this.unitState[this.unitIndex + 5757] + 5353]) - this.unitState[this.unitIndex + 5353];
        // The lower three bits of the same grid cell hold the flags, and these are 0 when the
        // target is out of range.
        return Math.abs(i1) <= 15 && Math.abs(i2) <= 15 ? this.costTable[this.tableOffsets[4] + i1 + 15 + (i2 + 15) * 31] & 7 : 0;
    }

    private void planMovement() {
        if (this.defenseTable[3][this.unitState[this.unitIndex + 2323]] > 0) {
            this.cooldown = 0;

            while (this.cooldown < 4) {
                // Pass 0 handles the unit's own target and passes 1 to 3 handle its secondary
                // slots, which lie 101 bytes apart in unitState. A table value of −1 means the
                // unit has no such slot.
                if ((this.cooldown != 0 || this.unitState[this.unitIndex + 1515] <= 0 && (this.unitState[this.unitIndex + 1919] <= 0 || this.unitState[this.unitIndex + 1919] > 100 || this.bestScore > this.attackRange)) && (this.cooldown <= 0 || this.costTable[this.tableOffsets[34] + this.unitState[this.unitIndex + 2323] * 3 + this.cooldown - 1] != -1 && (this.unitState[this.unitIndex + 1919] == 0 || this.unitState[this.unitIndex + 1919] != this.unitState[this.cooldown * 101 + 1919 + this.unitIndex]) && (this.unitState[this.unitIndex + 1919] != 0 || this.unitState[this.cooldown * 101 + 1919 + this.unitIndex] <= 0))) {
                    if (this.cooldown > 0 && this.unitState[this.unitIndex + 1919] != 0 && this.unitState[this.unitIndex + 1919] <= 100 && this.unitState[this.cooldown * 101 + 1919 + this.unitIndex] > 100) {
                        this.unitState[this.unitIndex + 2828] = (byte) (this.unitState[this.unitIndex + 2828] & ~(1 << this.cooldown - 1));
                        this.unitState[this.cooldown * 101 + 1919 + this.unitIndex] = 0;
                    }

                    if (this.cooldown <= 0 || this.unitState[this.unitIndex + 1919] == 0 || this.bestScore > this.costCaps[1][this.costTable[this.tableOffsets[34] + this.unitState[this.unitIndex + 2323] * 3 + this.cooldown - 1]] || this.unitState[this.unitIndex + 1414] != 0 && !this.isWithinRange(this.threatAt(0), this.cooldown)) {
                        int count1 = this.unitState[this.cooldown * 101 + 1919 + this.unitIndex] != 0 && this.unitState[this.cooldown * 101 + 1919 + this.unitIndex] <= 100 ? 2 : 4;
                        int i2;
                        // The constant is a bitmask of unit types; types not in it search up to
                        // the larger of the two range columns.
                        if (this.cooldown == 0 && (118784 & 1 << this.unitState[this.unitIndex + 2323]) == 0) {
                            i2 = Math.max(this.defenseTable[1][this.unitState[this.unitIndex + 2323]], this.defenseTable[3][this.unitState[this.unitIndex + 2323]]);
                        } else if (this.cooldown > 0) {
                            i2 = this.costCaps[1][this.costTable[this.tableOffsets[34] + this.unitState[this.unitIndex + 2323] * 3 + this.cooldown - 1]];
                        } else {
                            i2 = this.defenseTable[3][this.unitState[this.unitIndex + 2323]];
                        }

                        this.prepareSearch(this.unitState[this.unitIndex + 0], this.unitState[this.unitIndex + 101], i2);
                        // The branch index starts at the opposite side's parity and goes up by 2,
                        // so only branches of one parity are tried: up to 2 branches when the slot
                        // already holds a unit target (1..100), otherwise 4.
                        this.branchIndex = this.side ^ 1;

                        while (this.branchIndex < count1) {
                            this.branchStartIndex = this.branchIndex;
                            if (this.findTargetInRange(this.unitState[this.unitIndex + 0], this.unitState[this.unitIndex + 101], 0, i2, this.defenseTable[3][this.unitState[this.unitIndex + 2323]])) {
                                this.placeUnit(this.unitIndex, this.cooldown, true);
                                break;
                            }

                            this.branchIndex += 2;
                        }
                    } else {
                        if (this.unitState[this.cooldown * 101 + 1919 + this.unitIndex] != this.unitState[this.unitIndex + 1919]) {
                            this.unitState[this.unitIndex + 2828] = (byte) (this.unitState[this.unitIndex + 2828] & ~(1 << this.cooldown - 1));
                        }

                        this.unitState[this.cooldown * 101 + 1919 + this.unitIndex] = this.unitState[this.unitIndex + 1919];
                        this.unitState[this.cooldown * 101 + 3131 + this.unitIndex] = this.unitState[this.unitIndex + 3131];
                    }
                }

                this.cooldown++;
            }
        }

    }

    private byte findBucket(int maxDist, int distance, byte bucketRow) {
        // Distance is scaled to thousandths of maxDist. With maxDist 0 it is scaled by 10000
        // instead, so any nonzero distance lands past every threshold.
        int i1 = maxDist != 0 ? distance * 1000 / maxDist : distance * 10000;
        int i2 = 0;
        // Row r has 16 >> r thresholds. A negative maxDist moves the result into the upper half,
        // and the final mask keeps it below twice the threshold count.
        int i3 = 16 >> bucketRow;
        if (maxDist >= 0) {
            while (i2 < i3 && i1 > this.costTable2[this.costOffsets[bucketRow + 0] + i2]) {
                ++i2;
            }
        } else {
            for (i2 = i3; i2 < i3 << 1 && i1 > this.costTable2[this.costOffsets[bucketRow + 0] + i2 - i3]; ++i2) {
            }
        }

        return (byte) (i2 & (i3 << 1) - 1);
    }

    private byte searchPath(int srcY, int srcX, int dstY, int dstX) {
        try {
            this.pathCells[0][0] = (byte) srcX;
            this.pathCells[1][0] = (byte) srcY;
            this.pathLength = 1;
            this.buildPath(srcX, srcY, dstX, dstY);
            this.loopIndex = 0;

            while (this.loopIndex < this.flagR) {
                this.findPath();
                if (!this.blocked[0] && !this.blocked[1]) {
                    this.findNearestWaypoint();
                    // A negative bestCandidate means the waypoint comes from the origin list.
                    // Otherwise its low bit chooses one of the two route tables and the remaining
                    // bits give the index.
                    this.pathCells[0][this.pathLength] = this.bestCandidate < 0 ? this.origins[0][0][this.loopIndex] : this.costTables[this.routeOrder[(this.bestCandidate & 1) + 1]][0][this.bestCandidate >> 1];
                    this.pathCells[1][this.pathLength] = this.bestCandidate < 0 ? this.origins[0][1][this.loopIndex] : this.costTables[this.routeOrder[(this.bestCandidate & 1) + 1]][1][this.bestCandidate >> 1];
                    this.candidateIndex = 0;

                    // Restore the map cells marked during the search.
                    while (this.candidateIndex < this.flagR) {
                        if (this.origins[1][0][this.candidateIndex] >= 0) {
                            this.world.palette[this.origins[1][1][this.candidateIndex]][this.origins[1][0][this.candidateIndex]] = this.pathLinks[this.candidateIndex];
                        }

                        ++this.candidateIndex;
                    }

                    return (byte) this.pathLength;
                }

                // When both sides are blocked, the cheaper route is taken; otherwise the side that
                // is not blocked is taken.
                this.chosenSide = this.blocked[0] && this.pathCosts[this.routeOrder[1]] < this.pathCosts[this.routeOrder[2]] || !this.blocked[1] ? 1 : 2;
                this.pathCells[0][this.pathLength] = this.costTables[this.routeOrder[this.chosenSide]][0][this.pathCosts[this.routeOrder[this.chosenSide]] / 2];
                this.pathCells[1][this.pathLength] = this.costTables[this.routeOrder[this.chosenSide]][1][this.pathCosts[this.routeOrder[this.chosenSide]] / 2];
                this.loopIndex = this.damage2[this.routeOrder[this.chosenSide]];
                ++this.pathLength;
                ++this.loopIndex;
            }

            this.curDist = 0;
            this.pathCells[0][this.pathLength] = (byte) dstX;
            this.pathCells[1][this.pathLength] = (byte) dstY;
            this.candidateIndex = 0;

            while (this.candidateIndex < this.flagR) {
                if (this.origins[1][0][this.candidateIndex] >= 0) {
                    this.world.palette[this.origins[1][1][this.candidateIndex]][this.origins[1][0][this.candidateIndex]] = this.pathLinks[this.candidateIndex];
                }

                ++this.candidateIndex;
            }
        } catch (Exception e) {
        }

        return (byte) this.pathLength;
    }

    private byte walkPath(int srcY, int srcX, int dstY, int dstX, int maxSteps) {
        try {
            this.buildPath(srcX, srcY, dstX, dstY);
            this.loopIndex = 0;

            while (this.loopIndex < this.flagR) {
                this.findPath();
                if (!this.blocked[0] && !this.blocked[1]) {
                    this.findNearestWaypoint();
                    if (this.bestCandidate < 0) {
                        this.pathCosts[this.routeOrder[0]] = (byte) (this.origins[0][2][this.loopIndex] + 1);
                    } else {
                        this.pathCosts[this.routeOrder[(this.bestCandidate & 1) + 1]] = (byte) ((this.bestCandidate >> 1) + 1);
                        this.blocked[this.bestCandidate & 1] = true;
                        this.mergePathSegments(false);
                        this.blocked[this.bestCandidate & 1] = false;
                    }
                    break;
                }

                this.mergePathSegments(true);
                // A route is capped so that the buffered steps plus the new steps stay below 50.
                if (this.pathCosts[this.routeOrder[0]] + maxSteps >= NAV_MAX_STEPS) {
                    break;
                }
                ++this.loopIndex;
            }

            this.candidateIndex = 0;
            while (this.candidateIndex < this.flagR) {
                if (this.origins[1][0][this.candidateIndex] >= 0) {
                    this.world.palette[this.origins[1][1][this.candidateIndex]][this.origins[1][0][this.candidateIndex]] = this.pathLinks[this.candidateIndex];
                }
                ++this.candidateIndex;
            }

            // The damage is counted before the cap is applied, so it records the full route
            // length.
            if (this.recordDamage && this.pathCosts[this.routeOrder[0]] > 0) {
                this.damageTaken += this.pathCosts[this.routeOrder[0]];
            }

            if (this.pathCosts[this.routeOrder[0]] + maxSteps >= NAV_MAX_STEPS) {
                this.pathCosts[this.routeOrder[0]] = (byte) (NAV_MAX_STEPS - maxSteps);
            }

            // Copy the found path into the unit's path buffer.
            this.loopIndex = 0;
            while (this.loopIndex < this.pathCosts[this.routeOrder[0]]) {
                this.cellPos[0][this.unitIndex][this.loopIndex + maxSteps] = this.costTables[this.routeOrder[0]][0][this.loopIndex];
                this.cellPos[1][this.unitIndex][this.loopIndex + maxSteps] = this.costTables[this.routeOrder[0]][1][this.loopIndex];
                ++this.loopIndex;
            }

            // Resetting the step counters makes the unit start again at the beginning of the newly
            // copied route.
            this.unitState[this.unitIndex + 1010] = 0;
            this.unitState[this.unitIndex + 1313] = 0;
        } catch (Exception e) {
        }

        return this.pathCosts[this.routeOrder[0]];
    }

    private int spawnUnit(byte type, int cellX, int cellY, int team, int owner) {
        // Each side holds at most 50 units; side t uses slots t*50+1 .. (t+1)*50, and the target
        // cell has to be empty.
        if (this.sideStats[team][0] < 50 && this.occupancy[cellY][cellX] == 0) {
            for (byte i5 = (byte) (team * 50 + 1); i5 <= (team + 1) * 50; ++i5) {
                if (this.unitState[i5 + 1616] == 0) {
                    byte[] dstArray = this.unitState;
                    byte[] dstArray1 = this.unitState;
                    byte[] dstArray2 = this.unitState;
                    byte[] dstArray4 = this.unitState;
                    byte i12 = (byte) cellX;
                    dstArray4[i5 + 1717] = i12;
                    dstArray2[i5 + 0] = i12;
                    byte i13 = (byte) cellY;
                    dstArray1[i5 + 1818] = i13;
                    dstArray[i5 + 101] = i13;
                    this.unitState[i5 + 202] = 0;
                    this.unitState[i5 + 303] = 0;
                    this.unitState[i5 + 2323] = type;
                    this.unitState[i5 + 1616] = this.costTable[this.tableOffsets[42] + type];
                    byte[] dstArray6 = this.unitState;
                    byte[] dstArray7 = this.unitState;
                    byte[] dstArray8 = this.unitState;
                    byte[] dstArray9 = this.unitState;
                    byte[] dstArray10 = this.unitState;
                    byte[] dstArray11 = this.unitState;
                    // All six animation phases start at the same random value in 0..7.
                    byte i14 = (byte) (this.random.nextInt() & 7);
                    dstArray10[i5 + 909] = i14;
                    dstArray8[i5 + 808] = i14;
                    dstArray6[i5 + 707] = i14;
                    dstArray9[i5 + 606] = i14;
                    dstArray7[i5 + 505] = i14;
                    dstArray11[i5 + 404] = i14;
                    this.unitState[i5 + 1111] = 0;
                    this.unitState[i5 + 1212] = 0;
                    this.unitState[i5 + 1313] = 0;
                    this.unitState[i5 + 1414] = 0;
                    this.unitState[i5 + 4545] = 0;
                    byte[] dstArray12 = this.unitState;
                    byte[] dstArray13 = this.unitState;
                    byte[] dstArray14 = this.unitState;
                    byte[] dstArray15 = this.unitState;
                    byte[] dstArray16 = this.unitState;
                    this.unitState[i5 + 2222] = 0;
                    dstArray16[i5 + 2121] = 0;
                    dstArray15[i5 + 2020] = 0;
                    dstArray14[i5 + 1919] = 0;
                    dstArray13[i5 + 5050] = 0;
                    dstArray12[i5 + 4949] = 0;
                    // selectedIndex is stored as a byte, so the serial wraps after 127.
                    this.unitState[i5 + 3030] = this.world.selectedIndex++;
                    this.unitState[i5 + 2424] = 0;
                    this.unitState[i5 + 4848] = (byte) owner;
                    byte[] dstArray17 = this.unitState;
                    byte[] dstArray18 = this.unitState;
                    this.unitState[i5 + 2727] = 0;
                    dstArray18[i5 + 2626] = 0;
                    dstArray17[i5 + 2525] = 0;
                    this.unitState[i5 + 5151] = UNIT_TARGET_UNIT;
                    this.unitState[i5 + 2828] = 0;
                    this.unitState[i5 + 2929] = 0;
                    this.occupancy[cellY][cellX] = (short) i5;
                    ++this.sideStats[team][0];
                    this.linkBucket(i5);
                    return i5;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    static int clamp(int value, int min, int max) {
        // If min is greater than max, min is returned whatever the value.
        return min > max ? min : (value < min ? min : (value < max ? value : max));
    }

    private void updateUnit(byte type) {
        int i2 = 0;
        // Units are staggered by slot index so that only a share of them re-plan on any given
        // frame.
        if ((this.world.frameCounter + this.unitIndex) % this.costCaps[2][type] == 0) {
            if (this.unitState[this.unitIndex + 5757] != 0) {
                this.updateAttackTarget(type);
            }

            if (this.unitState[this.unitIndex + 5757] == 0) {
                this.pickMoveTarget(type);
            }
        }

        if (this.unitState[this.unitIndex + 6969] >= 0 || this.unitState[this.unitIndex + 5757] != 0) {
            this.unitState[this.unitIndex + 6969]++;
            if (this.unitState[this.unitIndex + 6969] >= this.costCaps[2][type]) {
                // The counter restarts at 0 while there is a target; with no target it parks at −1
                // and stops counting.
                this.unitState[this.unitIndex + 6969] = (byte) (this.unitState[this.unitIndex + 5757] != 0 ? 0 : -1);
            }
        }

        // Type 9 fires on phase 0 of each cycle and every other type fires on phase 1; shots stop
        // once the counter reaches the burst limit.
        if (this.unitState[this.unitIndex + 5757] != 0 && this.unitState[this.unitIndex + 6969] < this.costTable[this.tableOffsets[46] + type] && this.unitState[this.unitIndex + 6969] % this.costTable[this.tableOffsets[45] + type] == (type == 9 ? 0 : 1)) {
            this.spawnProjectile(this.unitState[this.unitIndex + 5252], this.unitState[this.unitIndex + 5353], this.costTable[this.tableOffsets[62] + this.unitState[this.unitIndex + 5656] * 2], this.costTable[this.tableOffsets[62] + this.unitState[this.unitIndex + 5656] * 2 + 1], this.unitState[this.unitIndex + 5757], -this.unitIndex, type, this.unitState[this.unitIndex + 5959], this.unitState[this.unitIndex + 5656] != 7 && this.unitState[this.unitIndex + 5656] != 14 ? i2 : 15, -1);
        }

    }

    private void retreatUnit(byte currentX, byte currentY) {
        // i3 is the number of steps left on the old route.
        int i3 = this.unitState[this.unitIndex + 1111] - this.unitState[this.unitIndex + 1010];
        byte i4 = this.cellPos[0][this.unitIndex][this.unitState[this.unitIndex + 1111] - 1];
        byte i5 = this.cellPos[1][this.unitIndex][this.unitState[this.unitIndex + 1111] - 1];
        this.damageTaken = 0;
        this.unitState[this.unitIndex + 1111] = this.stepUnit(this.unitState[this.unitIndex + 101], this.unitState[this.unitIndex + 0], i5, i4);
        // If the new route costs more than 10 steps beyond what was left, the unit is forced into
        // state 126 and replaced at its current cell instead.
        if (this.damageTaken > i3 + 10) {
            this.forcedState = 126;
            this.targetX = currentX;
            this.targetY = currentY;
            this.placeUnit(this.unitIndex, 0, false);
        }

    }

}
