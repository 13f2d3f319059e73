package com.jalrorel.game.artofwar2.s0;

import java.lang.reflect.Array;
import java.util.Random;

public final class BattleAi {
    static byte stageDelta;
    int roundCount;
    int eventCount;
    byte[] statusBytes;
    byte[] orderBytes;
    long startTime;
    long lastTime;
    long pausedTime;
    int effectType;
    byte mapWidth;
    boolean battleOver;
    byte decorKinds;
    int selectedUnit;
    byte cursorX;
    byte cursorY;
    byte cursorMode;
    int targetX;
    int targetY;
    int targetUnit;
    byte menuState;
    byte alertState;
    Random random;
    byte orderType;
    byte orderX;
    byte orderY;
    byte orderDir;
    int orderTarget;
    byte phase;
    byte subPhase;
    byte pendingEvent;
    byte eventArg;
    int side;
    int unitIndex;
    int groupIndex;
    int reachRange;
    int unitCount;
    byte battleLevel;
    byte[][][] unitPaths;
    byte[][] groupSlots;
    byte mapHeight;
    private int candidateCount;
    private int freeX;
    private int freeY;
    private int searchSide;
    private int targetSide;
    private int distanceLimit;
    private byte visibilityLayer;
    private int pathIndex;
    private int pathCounter;
    private int stepIndex;
    private int routeIndex;
    private int altSteps;
    private int stepRatio;
    private int shift;
    private int candidate;
    private int candidateDist;
    private int bestDist;
    private int bestCandidate;
    byte originX;
    private int foundTarget;
    private int rowOffset;
    private int wordIndex;
    private int wordMask;
    byte originY;
    byte blockNow;
    byte blockPrev;
    byte stepDir;
    byte stepMode;
    byte segmentCount;
    short[] cellCost = new short[400];
    byte[] pathCursor;
    byte[] blockedCount;
    byte[] pathLength;
    byte[][][] paths;
    byte[] routeOrder;
    byte[][][] blockSegments;
    byte[] savedMarks;
    byte[] stepCounts;
    byte[] auxData;
    byte[] sideArmor;
    byte[][] decorZones;
    int[] groupNextTick;
    byte[][] groupRoutes;
    byte[][] groupRouteStarts;
    byte[] groupRouteCounts;
    private byte[] effectValues;
    private byte[] effectValueIndex;
    private boolean[] routeAllowed;
    private boolean enemiesBlock;
    BattleField world;
    private byte[] costTable;
    private short[] tableOffsets;
    private short[] unitRanges;
    private short[] rangeOffsets;
    private byte[] unitState;
    private byte[][] typeStats;
    private byte[][] typeTargets;
    private short[][] cells;

    // Joins the two side routes around the current blocked segment into one route.
    private void mergeRoutes(boolean extend) {
        if (!routeAllowed[0] || pathLength[routeOrder[1]] > pathLength[routeOrder[2]] && routeAllowed[1]) {
            // Swap the two side routes so that routeOrder[2] holds the shorter one, or the only
            // allowed one when route 0 is not allowed.
            routeIndex = routeOrder[1];
            routeOrder[1] = routeOrder[2];
            routeOrder[2] = (byte) routeIndex;
        }
        routeIndex = 0;
        // Copy the main route up to and including the step before the blocked segment;
        // routeOrder[2] is reused as scratch for the merged route.
        while (routeIndex <= blockSegments[0][2][pathIndex]) {
            paths[routeOrder[2]][0][routeIndex] = paths[routeOrder[0]][0][routeIndex];
            paths[routeOrder[2]][1][routeIndex] = paths[routeOrder[0]][1][routeIndex];
            routeIndex++;
        }
        pathLength[routeOrder[2]] = (byte) (blockSegments[0][2][pathIndex] + 1);
        routeIndex = 0;
        // Append the chosen side route while keeping the total below the 50-step capacity of each
        // path row.
        while (routeIndex <= pathLength[routeOrder[1]] && routeIndex + pathLength[routeOrder[2]] < 50) {
            paths[routeOrder[2]][0][routeIndex + pathLength[routeOrder[2]]] = paths[routeOrder[1]][0][routeIndex];
            paths[routeOrder[2]][1][routeIndex + pathLength[routeOrder[2]]] = paths[routeOrder[1]][1][routeIndex];
            routeIndex++;
        }
        // The length is clamped to 0..50 because the copy above stops at 50 entries; for example
        // 30 + 28 gives 50, not 58.
        pathLength[routeOrder[2]] = (byte) clamp(pathLength[routeOrder[2]] + pathLength[routeOrder[1]], 0, 50);
        // Rotate the merged route into slot 0 so that later passes treat it as the main route.
        routeIndex = routeOrder[0];
        routeOrder[0] = routeOrder[2];
        routeOrder[2] = (byte) routeIndex;
        if (extend && pathLength[routeOrder[0]] < 50) {
            stepRatio = blockSegments[1][2][blockedCount[routeOrder[1]]];
            // shift is how far the later segment indices move. With side length 12, re-entry index
            // 8 and block start 5, the shift is 12 - 8 + 5 + 1 = 10.
            shift = pathLength[routeOrder[1]] - stepRatio + blockSegments[0][2][pathIndex] + 1;
            routeIndex = 0;
            // Append the rest of the old main route, starting from the point where the side route
            // rejoins it, still capped at 50 steps.
            while (routeIndex <= pathLength[routeOrder[2]] - stepRatio && routeIndex + pathLength[routeOrder[0]] < 50) {
                paths[routeOrder[0]][0][routeIndex + pathLength[routeOrder[0]]] = paths[routeOrder[2]][0][routeIndex + stepRatio];
                paths[routeOrder[0]][1][routeIndex + pathLength[routeOrder[0]]] = paths[routeOrder[2]][1][routeIndex + stepRatio];
                routeIndex++;
            }
            pathLength[routeOrder[0]] = (byte) clamp(pathLength[routeOrder[0]] + pathLength[routeOrder[2]] - stepRatio, 0, 50);
            pathIndex = blockedCount[routeOrder[1]];
            routeIndex = pathIndex + 1;
            // Only segments after the one just handled are renumbered, because they now sit shift
            // steps further along the merged route.
            while (routeIndex < segmentCount) {
                blockSegments[0][2][routeIndex] += shift;
                blockSegments[1][2][routeIndex] += shift;
                routeIndex++;
            }
        }
    }

    // Returns 1 when the cell blocks the current unit, else 0.
    private byte tileCost(int x, int y) {
        // Checks run in order, and the first match decides the result. The unit's own cell never
        // blocks. Cells hidden from the active side do not block. Decoration values 121..123 do
        // not block. Enemy cells do not block while enemiesBlock is false. An enemy cell is
        // passable only when both unit types fall in the paired bit masks.
        return cells[y][x] == unitIndex ? (byte) 0
                : world.mode < 2 && side == world.activeSide && (world.visibilityA[0][x >> 5][y] >> (x & 0x1f) & 1) == 0 ? (byte) 0
                : world.mode == 2 && side == world.activeSide && (world.visibilityB[x >> 5][y] >> (x & 0x1f) & 1) == 0 ? (byte) 0
                : cells[y][x] >= 121 && cells[y][x] <= 123 ? (byte) 0
                : !enemiesBlock && cells[y][x] >= unitRanges[rangeOffsets[2] + (side ^ 1) * 2] && cells[y][x] <= unitRanges[rangeOffsets[2] + (side ^ 1) * 2 + 1] ? (byte) 0
                : cells[y][x] > (side ^ 1) * 50 && cells[y][x] <= ((side ^ 1) + 1) * 50
                && (1 << unitState[cells[y][x] + 2323] & 0x403f) != 0 && (1 << unitState[unitIndex + 2323] & 0x3f80) != 0 ? (byte) 0 : (byte) 1;
    }

    private void findTarget(byte type) {
        // The clamp result is discarded. Targets are searched on side^1 and then every second side
        // up to 3.
        byte targetType = typeTargets[1][type];
        clamp(unitState[unitIndex + 5252], unitState[unitIndex + 5353], (int) targetType);
        searchSide = side ^ 1;
        while (searchSide < 4) {
            targetSide = searchSide;
            if (tryAction(unitState[unitIndex + 5252], unitState[unitIndex + 5353], -1, targetType, 0) != 0) {
                unitState[unitIndex + 5757] = (byte) foundTarget;
                // A positive id is a unit and its value comes from the unit table. A non-positive
                // id is read at offset 5858 using its negated value.
                unitState[unitIndex + 5959] = foundTarget > 0 ? unitState[foundTarget + 3030] : unitState[-foundTarget + 5858];
                unitState[unitIndex + 7070] = (byte) targetPriority();
                break;
            }
            searchSide += 2;
        }
    }

    // Damages everything within the effect radius around (x, y), reduced by armor.
    private void applyAreaEffect(byte x, byte y) {
        // The effect covers a square of half-size r taken from the table. r = 1 gives a 3x3 area.
        for (int dx = -costTable[tableOffsets[69] + effectType]; dx <= costTable[tableOffsets[69] + effectType]; dx++) {
            for (int dy = -costTable[tableOffsets[69] + effectType]; dy <= costTable[tableOffsets[69] + effectType]; dy++) {
                int cellX = x + dx;
                int cellY = y + dy;
                if (cellX >= 0 && cellY >= 0 && cellX < mapWidth && cellY < this.mapHeight && (cells[cellY][cellX] >= 1 && cells[cellY][cellX] <= 100
                        || -cells[cellY][cellX] >= 1 && -cells[cellY][cellX] <= 100 || cells[cellY][cellX] >= 1001 && cells[cellY][cellX] <= 1200)) {
                    byte armor;
                    if (cells[cellY][cellX] > 100) {
                        armor = 0;
                    } else if (cells[cellY][cellX] > 0) {
                        armor = typeStats[2][unitState[cells[cellY][cellX] + 2323]];
                    } else {
                        // Negative cells use per-side armor, and every 50 ids form one side. For
                        // example, -51 maps to (51 - 1) / 50 = side 1.
                        armor = sideArmor[(-cells[cellY][cellX] - 1) / 50];
                    }
                    // Falloff is read from a (r+1)-wide grid indexed by |dy| and |dx|. With r = 1
                    // the cell at |dx| = 1, |dy| = 1 reads entry 1*2 + 1 = 3.
                    int damage = costTable[tableOffsets[68] + effectType] * costTable[tableOffsets[effectType + 70] + Math.abs(dy) * (costTable[tableOffsets[69] + effectType] + 1) + Math.abs(dx)] / 12;
                    // Damage is the lower of the percentage reduction and the flat reduction,
                    // never below 1. Armor 3 on damage 20 gives min(14, 17) = 14.
                    applyDamage(cells[cellY][cellX], 0, 22, Math.max(Math.min((10 - armor) * damage / 10, damage - armor), 1), cellX, cellY);
                }
            }
        }
        // Adds a random value in [low, high) from the effect's pair. This requires high > low,
        // otherwise the modulo divides by zero.
        tryAction(x, y, (byte) 0, (byte) 0, effectValues[effectValueIndex[effectType]] + (random.nextInt() & 0xffff) % (effectValues[effectValueIndex[effectType] + 1] - effectValues[effectValueIndex[effectType]]));
        markEffect(x, y);
    }

    // Walks a growing spiral around (x, y) and stores the first empty cell in freeX/freeY.
    private void findFreeCell(int radius, int x, int y) {
        byte[] offset = new byte[2];
        byte step = 1;
        int ring = 0;
        while (ring < radius) {
            ring++;
            ring = (byte) ring;
            for (int axis = 0; axis < 2; axis++, axis = (byte) axis) {
                for (int n = 0; n < ring; n++, n = (byte) n) {
                    // Each ring moves ring steps along x and then along y, and the sign flips
                    // after each ring. This traces a square spiral: +1x, +1y, -2x, -2y, +3x, and
                    // so on.
                    offset[axis] += step;
                    if (offset[0] + x >= 0 && offset[0] + x < mapWidth && offset[1] + y >= 0 && offset[1] + y < this.mapHeight
                            && cells[offset[1] + y][offset[0] + x] == 0) {
                        freeX = offset[0] + x;
                        freeY = offset[1] + y;
                        return;
                    }
                }
            }
            step *= -1;
        }
    }

    private void planPath(int fromX, int fromY, int toX, int toY) {
        // Unit types with no value in typeStats[3] plan around enemies. The others plan straight
        // through enemies and then strike the first enemy within reach.
        if (typeStats[3][unitState[unitIndex + 2323]] <= 0) {
            unitState[unitIndex + 1111] = findPath(fromX, fromY, toX, toY);
        } else {
            // Plan through enemies, then attack the first enemy met on the path.
            enemiesBlock = false;
            unitState[unitIndex + 1111] = findPath(fromX, fromY, toX, toY);
            // enemiesBlock must be restored before any other path query, because tileCost reads
            // it.
            enemiesBlock = true;
            int min = Math.min(typeStats[3][unitState[unitIndex + 2323]], unitState[unitIndex + 1111]);
            int step;
            // Scan at most min(reach, pathLength) steps for the first cell that holds an enemy id.
            for (step = 0; step < min && (cells[unitPaths[1][unitIndex][step]][unitPaths[0][unitIndex][step]] < unitRanges[rangeOffsets[2] + (side ^ 1) * 2]
                    || cells[unitPaths[1][unitIndex][step]][unitPaths[0][unitIndex][step]] > unitRanges[rangeOffsets[2] + (side ^ 1) * 2 + 1]); step++, step = (byte) step) {}
            if (step < min) {
                attackCell(unitPaths[0][unitIndex][step], unitPaths[1][unitIndex][step]);
            }
        }
    }

    private void resetOrder(boolean clearTarget) {
        if (clearTarget) {
            // Sets the target back to the unit's own position, presumably x at offset 0 and y at
            // offset 101.
            this.unitState[unitIndex + 1717] = this.unitState[unitIndex + 0];
            this.unitState[unitIndex + 1818] = this.unitState[unitIndex + 101];
            this.unitState[unitIndex + 1919] = 0;
            this.unitState[unitIndex + 4545] = 0;
        }
        byte[] state = this.unitState;
        int first = unitIndex + 2020;
        byte[] state1 = this.unitState;
        int second = unitIndex + 2121;
        this.unitState[unitIndex + 2222] = 0;
        state1[second] = 0;
        state[first] = 0;
        this.unitState[unitIndex + 1111] = 0;
        this.unitState[unitIndex + 1515] = 0;
        this.unitState[unitIndex + 1414] = 0;
        // Clears the low three flag bits and sets bit 6.
        this.unitState[unitIndex + 2828] &= 0xf8;
        this.unitState[unitIndex + 2929] |= 0x40;
        // Bit mask over unit types: only types outside the mask drop their wanted facing.
        if ((16447 >> this.unitState[unitIndex + 2323] & 1) == 0) {
            this.unitState[unitIndex + 707] = 0;
        }
    }

    // Looks up the distance from the unit's target to (x, y); 255 when out of the table's range.
    private int distanceTo(int x, int y) {
        int dx = unitState[unitIndex + 1717] - x;
        int dy = unitState[unitIndex + 1818] - y;
        int distance;
        // The table is a 31x31 grid centred on offset (15,15), so only deltas within ±15 are
        // covered.
        if (dx >= -15 && dy >= -15 && dx <= 15 && dy <= 15) {
            byte[] table = this.costTable;
            short offset = tableOffsets[4];
            dy += 15;
            distance = table[dx + (dy * 31 + offset + 15)] & 0xff;
        } else {
            distance = 255;
        }
        return distance;
    }

    // Sets the bits of width cells from column x in row y of the visibility mask.
    private void markRow(int x, int y, int width) {
        // width must be below 32, since the mask is an int shift. The mask is split across the
        // four 32-column words of the row.
        int mask = (1 << width) - 1;
        wordIndex = 0;
        while (wordIndex < 4) {
            wordMask = 0;
            if (x >= wordIndex << 5) {
                if (x < wordIndex + 1 << 5) {
                    wordMask = mask << x - (wordIndex << 5);
                }
            } else if (x + width >= wordIndex << 5) {
                // This covers a run that starts left of this word and spills into it. The high
                // bits are shifted down by how far the word starts past x.
                wordMask = mask >> (wordIndex << 5) - x;
            }
            if (wordMask != 0) {
                if (world.mode < 2) {
                    world.visibilityA[visibilityLayer][wordIndex][y] |= wordMask;
                } else {
                    world.visibilityB[wordIndex][y] |= wordMask;
                }
            }
            wordIndex++;
        }
    }

    // Builds the candidate routes and records the blocked segments of the cheapest one.
    private void tracePath(int fromX, int fromY, int toX, int toY) {
        int dx = toX - fromX;
        // Any exception, such as an out-of-bounds route cell, ends the trace silently and leaves
        // partial state.
        try {
            setDirection(dx, toY - fromY);
            pathIndex = 0;
            while (pathIndex < 3) {
                pathCursor[pathIndex << 1] = (byte) fromX;
                pathCursor[(pathIndex << 1) + 1] = (byte) fromY;
                pathIndex++;
            }
            buildRoutes();
            // Choose the route with the fewest blocked cells. The start of 1000 exceeds any
            // possible byte count.
            pathCounter = 1000;
            pathIndex = 0;
            while (pathIndex < 3) {
                if (blockedCount[pathIndex] < pathCounter) {
                    pathCounter = blockedCount[pathIndex];
                    routeOrder[0] = (byte) pathIndex;
                }
                pathIndex++;
            }
            routeOrder[1] = (byte) ((routeOrder[0] + 1) % 3);
            routeOrder[2] = (byte) ((routeOrder[0] + 2) % 3);
            blockNow = 0;
            segmentCount = 0;
            if (blockedCount[routeOrder[0]] > 0) {
                pathIndex = 0;
                while (pathIndex < this.pathLength[routeOrder[0]]) {
                    blockPrev = blockNow;
                    byte cellX = paths[routeOrder[0]][0][pathIndex];
                    byte cellY = paths[routeOrder[0]][1][pathIndex];
                    blockNow = cells[cellY][cellX] == 0 ? (byte) 0 : tileCost((int) cellX, (int) cellY);
                    if (blockPrev == 0 && blockNow != 0) {
                        // At most 10 blocked segments are stored. Any further segment ends the
                        // trace.
                        if (segmentCount >= 10) {
                            return;
                        }
                        blockSegments[0][0][segmentCount] = (byte) (pathIndex == 0 ? fromX : (int) paths[routeOrder[0]][0][pathIndex - 1]);
                        blockSegments[0][1][segmentCount] = (byte) (pathIndex == 0 ? fromY : (int) paths[routeOrder[0]][1][pathIndex - 1]);
                        // The segment records the last free step before the block. This is -1 when
                        // the block starts at the first step.
                        blockSegments[0][2][segmentCount] = (byte) (pathIndex - 1);
                        blockSegments[1][0][segmentCount] = -1;
                        segmentCount++;
                    } else if (blockPrev != 0 && blockNow == 0) {
                        blockSegments[1][0][segmentCount - 1] = cellX;
                        blockSegments[1][1][segmentCount - 1] = cellY;
                        blockSegments[1][2][segmentCount - 1] = (byte) pathIndex;
                        savedMarks[segmentCount - 1] = world.palette[cellY][cellX];
                        // Marks the re-entry cell with 256 - n, recording which segment it ends.
                        // The old palette value is kept in savedMarks for restoring.
                        world.palette[cellY][cellX] = (byte) (256 - segmentCount);
                    }
                    pathIndex++;
                }
            }
        } catch (Exception ignored) {}
    }

    private void markRect(int x, int y, int width, int height) {
        rowOffset = 0;
        while (rowOffset < height) {
            // Rows above the map are skipped. Tracing stops at the first row past the bottom.
            if (rowOffset + y >= 0) {
                if (rowOffset + y >= mapHeight) {
                    return;
                }
                markRow(x, rowOffset + y, width);
            }
            rowOffset++;
        }
    }

    // Checks whether the turn from the current facing to direction (of 8) fits the slot's limit.
    private boolean isFacingWithin(int direction, int slot) {
        int min = Math.min(direction, unitState[unitIndex + 404]);
        int max = Math.max(direction, unitState[unitIndex + 404]);
        // Turn distance on an 8-direction ring: from 1 to 7 it is min(6, 2) = 2 steps.
        return Math.min(max - min, min + 8 - max) <= costTable[tableOffsets[40] + costTable[tableOffsets[34] + unitState[unitIndex + 2323] * 3 + (slot - 1)]];
    }

    public static void checkIntegrity() {
        if (GameConfig.getInt(new String(BattleScreen.tagBytes), Math.abs(BattleScreen.nextSeed())) > 0) {
            GameConfig.putSetting(new String(BattleScreen.tagBytes), "1");
        }
    }

    private void init() {
        random = new Random();
        mapWidth = 0;
        mapHeight = 0;
        originX = 0;
        originY = 0;
        battleLevel = BattleField.level;
        // The difference of the two twenty-step buckets of the time limit shifted by 30.
        stageDelta = (byte) ((BattleField.timeLimit - 1) / 20 - (BattleField.timeLimit - 15 - 15 - 1) / 20);
        int[] dims = {2, 101, 50};
        unitPaths = (byte[][][]) Array.newInstance(byte.class, dims);
        int[] slotDims = {3, 51};
        groupSlots = (byte[][]) Array.newInstance(byte.class, slotDims);
        statusBytes = new byte[16];
        orderBytes = new byte[15];
        visibilityLayer = 0;
        blockNow = 0;
        blockPrev = 0;
        stepDir = 0;
        stepMode = 0;
        segmentCount = 0;
        roundCount = 0;
        eventCount = 0;
        startTime = 0L;
        lastTime = 0L;
        pausedTime = 0L;
        effectType = 0;
        orderType = 0;
        orderX = 0;
        orderY = 0;
        orderDir = 0;
        orderTarget = 0;
        phase = 0;
        subPhase = 0;
        pendingEvent = 0;
        eventArg = 0;
        side = 0;
        unitIndex = 0;
        groupIndex = 0;
        reachRange = 0;
        unitCount = 0;
        battleOver = false;
        decorKinds = 0;
        selectedUnit = 0;
        cursorX = 0;
        cursorY = 0;
        cursorMode = 0;
        targetX = 0;
        targetY = 0;
        targetUnit = 0;
        menuState = 0;
        alertState = 0;
    }

    // Turns the facing of the given slot one step toward its wanted direction.
    private void updateFacing(int slot) {
        if (costTable[tableOffsets[32] + unitState[unitIndex + 2323] * 3 + slot] <= 0) {
            // A rate of zero or less means the facing snaps to the wanted direction at once.
            unitState[slot * 101 + 404 + unitIndex] = unitState[slot * 101 + 707 + unitIndex];
        } else if ((world.tick + unitIndex) % costTable[tableOffsets[32] + unitState[unitIndex + 2323] * 3 + slot] == 0) {
            unitState[slot * 101 + 404 + unitIndex] = (byte) (unitState[slot * 101 + 404 + unitIndex]
                    + costTable[tableOffsets[33] + 7 + unitState[slot * 101 + 707 + unitIndex] - unitState[slot * 101 + 404 + unitIndex]] & 7);
        }
        // When a secondary slot turns, unit types in the 0x403f mask below 14 with offset 1414 at
        // zero also align their body facing to it.
        if (slot > 0 && (1 << unitState[unitIndex + 2323] & 0x403f) != 0 && unitState[unitIndex + 1414] == 0 && unitState[unitIndex + 2323] < 14) {
            unitState[unitIndex + 707] = unitState[unitIndex + 404] = unitState[slot * 101 + 404 + unitIndex];
        }
    }

    // Finds the point on the side routes closest to the unit's target.
    private void findNearestRoutePoint() {
        bestDist = (unitState[unitIndex + 1717] - blockSegments[0][0][pathIndex]) * (unitState[unitIndex + 1717] - blockSegments[0][0][pathIndex])
                + (unitState[unitIndex + 1818] - blockSegments[0][1][pathIndex]) * (unitState[unitIndex + 1818] - blockSegments[0][1][pathIndex]);
        bestCandidate = -1;
        // bestDist is a squared distance, yet it is compared with reachRange directly.
        if (bestDist > reachRange) {
            candidateCount = pathLength[routeOrder[pathLength[routeOrder[1]] > pathLength[routeOrder[2]] ? 1 : 2]] * 2;
            candidate = 0;
            while (candidate < candidateCount) {
                // Even candidates walk routeOrder[1] and odd ones walk routeOrder[2], interleaved
                // step by step, skipping steps past a shorter route.
                if (pathLength[routeOrder[(candidate & 1) + 1]] > candidate >> 1) {
                    candidateDist = (unitState[unitIndex + 1717] - paths[routeOrder[(candidate & 1) + 1]][0][candidate >> 1])
                            * (unitState[unitIndex + 1717] - paths[routeOrder[(candidate & 1) + 1]][0][candidate >> 1]) + (unitState[unitIndex + 1818]
                            - paths[routeOrder[(candidate & 1) + 1]][1][candidate >> 1]) * (unitState[unitIndex + 1818] - paths[routeOrder[(candidate & 1) + 1]][1][candidate >> 1]);
                    if (candidateDist < bestDist) {
                        bestDist = candidateDist;
                        bestCandidate = candidate;
                        // Stops at the first improvement whose table distance divided by 8 is
                        // within reach.
                        if (distanceTo(paths[routeOrder[(candidate & 1) + 1]][0][candidate >> 1], paths[routeOrder[(candidate & 1) + 1]][1][candidate >> 1]) >> 3 <= reachRange) {
                            return;
                        }
                    }
                }
                candidate++;
            }
        }
    }

    // Places a random decoration in the zone unless the spot is already crowded.
    private void spawnDecoration(int zone) {
        int rect = (random.nextInt() & 0xffff) % decorZones[zone][40];
        int x = decorZones[zone][rect * 4] + (random.nextInt() & 0xffff) % decorZones[zone][rect * 4 + 2];
        byte top = decorZones[zone][rect * 4 + 1];
        int y = (random.nextInt() & 0xffff) % decorZones[zone][rect * 4 + 3] + top;
        if (cells[y][x] == 0) {
            int nearby = 0;
            // Reads cells x±1 and y±1 without bounds checks. Zone rectangles must keep one cell
            // clear of the map edge.
            for (int cx = x - 1; cx <= x + 1; cx++) {
                for (int cy = y - 1; cy <= y + 1; cy++) {
                    if (cells[cy][cx] >= 121 && cells[cy][cx] <= 123) {
                        nearby++;
                        nearby = (byte) nearby;
                    }
                }
            }
            // Decoration is placed only when fewer than five decorations lie in the 3x3
            // neighbourhood.
            if (nearby < 5) {
                cells[y][x] = (short) ((random.nextInt() & 0xffff) % decorKinds + 121);
            }
        }
    }

    // Builds three routes: both axis orders and a mixed route, counting blocked cells on each.
    private void buildRoutes() {
        pathIndex = 0;
        while (pathIndex < 3) {
            this.pathLength[pathIndex] = (byte) (stepCounts[0] + stepCounts[1]);
            blockedCount[pathIndex] = 0;
            pathIndex++;
        }
        routeIndex = 0;
        while (routeIndex < 2) {
            stepIndex = 0;
            pathIndex = routeIndex;
            // Route 0 takes axes 0 then 1 and stops at 2. Route 1 takes axes 1 then 0 and stops at
            // -1.
            while (pathIndex != 2 - routeIndex * 3) {
                pathCounter = 0;
                while (pathCounter < stepCounts[pathIndex]) {
                    pathCursor[routeIndex << 1] += costTable[tableOffsets[0] + stepDir * 4 + pathIndex * 2];
                    pathCursor[(routeIndex << 1) + 1] += costTable[tableOffsets[0] + stepDir * 4 + pathIndex * 2 + 1];
                    paths[routeIndex][0][stepIndex] = pathCursor[routeIndex << 1];
                    paths[routeIndex][1][stepIndex] = pathCursor[(routeIndex << 1) + 1];
                    blockedCount[routeIndex] += cells[pathCursor[(routeIndex << 1) + 1]][pathCursor[routeIndex << 1]] == 0 ? (byte) 0
                            : tileCost((int) pathCursor[routeIndex << 1], (int) pathCursor[(routeIndex << 1) + 1]);
                    pathCounter++;
                    stepIndex++;
                }
                pathIndex += 1 - routeIndex * 2;
            }
            routeIndex++;
        }
        routeIndex = 0;
        altSteps = 0;
        int ratio;
        if (stepCounts[1] > 0) {
            // Bresenham-style mix: the ratio counts axis-0 steps per axis-1 step, scaled by 50.
            // For 10 and 5 steps the ratio is 100, so two axis-0 steps come per axis-1 step.
            ratio = stepCounts[0] * 50 / stepCounts[1];
        } else {
            // With no axis-1 steps, a huge ratio forces every step onto axis 0.
            ratio = 1000000;
        }
        stepRatio = ratio;
        pathCounter = ratio;
        pathIndex = 0;
        while (pathIndex < stepCounts[0] + stepCounts[1]) {
            if (pathCounter >= 50 && routeIndex < stepCounts[0] || altSteps >= stepCounts[1]) {
                pathCursor[4] += costTable[tableOffsets[0] + stepDir * 4 + 0];
                pathCursor[5] += costTable[tableOffsets[0] + stepDir * 4 + 1];
                routeIndex++;
                pathCounter -= 50;
            } else {
                pathCursor[4] += costTable[tableOffsets[0] + stepDir * 4 + 2];
                pathCursor[5] += costTable[tableOffsets[0] + stepDir * 4 + 3];
                altSteps++;
                pathCounter += stepRatio;
            }
            paths[2][0][pathIndex] = pathCursor[4];
            paths[2][1][pathIndex] = pathCursor[5];
            blockedCount[2] += cells[pathCursor[5]][pathCursor[4]] == 0 ? (byte) 0 : tileCost((int) pathCursor[4], (int) pathCursor[5]);
            pathIndex++;
        }
    }

    // Hands idle members of the group one of the group's routes, in random batches.
    private void assignGroupRoutes(int group) {
        int unit = world.playerSide == 1 ? 51 : 1;
        int members = 0;
        for (; unit <= (world.playerSide == 1 ? 100 : 50); unit++) {
            if (unitState[unit + 1616] > 0 && unitState[unit + 4848] == group) {
                members++;
            }
        }
        if (members != 0) {
            groupNextTick[group] = world.tick;
            // Splits the members into about members/12 batches, randomly plus one. Each batch
            // shares one route. With 30 members, 30/max(2 or 3, 1) + 1 gives a batch of 16 or 11.
            int batch = members / Math.max(members / 12 + (random.nextInt() & 1), 1) + 1;
            int inBatch = 0;
            int member = world.playerSide == 1 ? 51 : 1;
            int route = 0;
            for (; member <= (world.playerSide == 1 ? 100 : 50); member++) {
                if (unitState[member + 1616] > 0 && unitState[member + 4848] == group && unitState[member + 4545] == 0 && (unitState[member + 2929] & 6) == 0) {
                    if (groupRouteCounts[group] <= 0) {
                        return;
                    }
                    if (inBatch == 0) {
                        route = (random.nextInt() & 0xffff) % groupRouteCounts[group];
                    }
                    unitState[member + 4646] = -1;
                    // A route's waypoints run from its start to the next route's start, stored as
                    // x,y pairs. That is why the waypoint count is the length divided by 2.
                    int length = groupRouteStarts[group][route + 1] - groupRouteStarts[group][route];
                    for (int n = 0; n < length; n++) {
                        unitState[n * 101 + 3535 + member] = groupRoutes[group][groupRouteStarts[group][route] + n];
                    }
                    unitState[member + 4545] = (byte) (length / 2);
                    if (unitState[member + 4545] > 2) {
                        // Estimates travel time to the third-last waypoint with diagonal and
                        // straight costs. The estimate is stretched by 7/4 and pushes the group's
                        // next tick later.
                        int distX = Math.abs(unitState[(unitState[member + 4545] - 3) * 2 * 101 + 3535 + member] - unitState[member + 0]);
                        int distY = Math.abs(unitState[(unitState[member + 4545] - 3) * 2 * 101 + 3636 + member] - unitState[member + 101]);
                        int straight = Math.abs(distX - distY) * costTable[tableOffsets[23] + typeStats[0][unitState[member + 2323]]];
                        int travel = (Math.min(distX, distY) * costTable[tableOffsets[24] + typeStats[0][unitState[member + 2323]]] + straight) * 7 / 4;
                        if (groupNextTick[group] < world.tick + travel) {
                            groupNextTick[group] = travel + world.tick;
                        }
                    }
                    inBatch++;
                    inBatch %= batch;
                }
            }
        }
    }
}
