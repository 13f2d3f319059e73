package com.jalrorel.game.artofwar2.s0;

import java.util.Random;

public final class BattleAi {
    /**
     * Здоровье.
     */
    static final int HP_OFFSET = 5454;
    static final int COST_OFFSET = 5656;
    static final int EXTRA_STATUSTIME_OFFSET = 6363;

    /**
     * Начало кольцевой очереди снарядов.
     */
    int head;
    /**
     * Количество снарядов в очереди.
     */
    int count;
    byte[] damageTable;
    byte[] itemTable;
    long bitmask;
    long freeSlotMask;
    long lastTick;
    int activeDir;
    byte mapWidth;
    boolean paused;
    byte speedLevel;
    byte cooldownA;
    byte cooldownB;
    int countA;
    int countB;
    int countC;
    byte menuState;
    byte alertState;
    Random sOpyt_random;
    GameSettings sOpyt_data;
    byte cursorX;
    byte cursorY;
    byte cursorEndX;
    byte cursorMaxY;
    int pendingAlert;
    byte selectedLane;
    int side;
    int unitIndex;
    byte viewHeight;
    byte[][][] cellPos;
    byte mapHeight;
    private byte tutorialStep;
    private int loopIndex;
    private int chosenSide;
    private int consumedCount;
    private int tileStepX;
    private int tileStepY;
    byte viewX;
    byte viewY;
    byte phase;
    short[] queueValues = new short[400];
    byte[][] scores;
    byte[] markers;
    byte[] slotKinds;
    byte[] tileX;
    byte[] tileY;
    byte[] offsetX;
    byte[] offsetY;
    byte[] ownerId;
    byte[] delays;
    byte[] targetStamps;
    byte[] stepX;
    byte[] stepY;
    byte[] ages;
    byte[] lifetimes;
    byte[] projectileTypes;
    byte[][][] frameBuffers;
    byte[] slotUsage;
    byte[] sideArmor;
    byte[] costs;
    byte[] attackTable;
    byte[] maxHealth;
    byte[] rangeTable;
    byte[] durations;
    byte[] dataBlockB;
    boolean[] alive;
    byte[] lifeStage;
    boolean[] bunkerFlags;
    boolean[] laneTriggered;
    byte[][] queueSlots;
    byte[] laneIntervals;
    int[] moveLimits;
    byte[] delayCounter;
    byte[][] laneQueues;
    private byte[] groupRanges;
    private byte[] typeOffsets;
    private byte[] costIndex;
    private short[][] baseCosts;
    private short[] cache;
    GameMap battle_arena;
    short[][] cellHeads;
    private byte[] currentMapCellCosts;
    private short[] tableOffsets;
    private byte[] unitState;
    private short[][] sideStats;
    private byte[][] slotBuckets;
    private byte[][] effectSlots;
    private byte[][] effectHeads;
    private byte[][] costCaps;
    private byte[][] defenseTable;
    private short[][] occupancy;
    private byte[][] cellHeads3;
    private byte[] nextLinks;
    private byte[][] spawnSlots;

    private void planRetreat() {
        boolean canRetreat;
        // A nonzero value at +1919 allows the retreat at once. Otherwise any path cell that is
        // empty or free to cross allows it, as does a range score above 5.
        if (unitState[unitIndex + 1919] != 0) {
            canRetreat = true;
        } else {
            canRetreat = false;
        }
        if (!canRetreat) {
            int i = unitState[unitIndex + 1010];
            while (true) {
                if (i < unitState[unitIndex + 1111]) {
                    if (occupancy[cellPos[1][unitIndex][i]][cellPos[0][unitIndex][i]] == 0
                            || tileCost((int) cellPos[0][unitIndex][i], (int) cellPos[1][unitIndex][i]) == 0) {
                        canRetreat = true;
                        break;
                    } else {
                        i++;
                    }
                } else {
                    break;
                }
            }
        }
        if (!canRetreat && rangeScoreOf(0) > 5) {
            canRetreat = true;
        }
        if (canRetreat) {
            unitState[unitIndex + 707] = unitState[unitIndex + 404];
            pickBestTarget(unitState[unitIndex + 101], unitState[unitIndex + 0], unitState[unitIndex + 1818],
                    unitState[unitIndex + 1717]);
        } else {
            // Without a way out, the unit drops the order and targets its own current cell.
            unitState[unitIndex + 1515] = 0;
            unitState[unitIndex + 1717] = unitState[unitIndex + 0];
            unitState[unitIndex + 1818] = unitState[unitIndex + 101];
        }
    }

    private void stepAlongPath() {
        // A negative index always advances. Otherwise the next waypoint is taken only if it lies
        // within 15 cells, is passable per the 31x31 cost grid, and on the final leg for side
        // previousState a frame limit has passed.
        if (unitState[unitIndex + 4646] >= 0) {
            int xDiff = unitState[3535 + (unitState[unitIndex + 4646] * 101 * 2) + unitIndex]
                    - unitState[unitIndex + 0];
            int yDiff = unitState[3636 + (unitState[unitIndex + 4646] * 101 * 2) + unitIndex]
                    - unitState[unitIndex + 101];
            if (xDiff <= 15 && yDiff <= 15 && xDiff >= -15 && yDiff >= -15
                    && (currentMapCellCosts[tableOffsets[4] + (yDiff + 15) * 31 + (xDiff + 15)] & 255) >> 3 <= 5
                    && (side != battle_arena.previousState
                    || unitState[unitIndex + 4646] != unitState[unitIndex + 4545] - 3
                    || moveLimits[unitState[unitIndex + 4848]] <= battle_arena.frameCounter)) {
                unitState[unitIndex + 4646] = (byte) (unitState[unitIndex + 4646] + 1);
            }
        } else {
            unitState[unitIndex + 4646] = (byte) (unitState[unitIndex + 4646] + 1);
        }
        // Reaching the waypoint count clears the path length at +4545, ending the path.
        if (unitState[unitIndex + 4646] >= unitState[unitIndex + 4545]) {
            unitState[unitIndex + 4545] = 0;
        } else {
            unitState[unitIndex + 1717] = unitState[3535 + (unitState[unitIndex + 4646] * 101 * 2) + unitIndex];
            unitState[unitIndex + 1818] = unitState[3636 + (unitState[unitIndex + 4646] * 101 * 2) + unitIndex];
            unitState[unitIndex + 707] = unitState[unitIndex + 404];
            unitState[unitIndex + 1111] = 0;
            unitState[unitIndex + 1515] = (byte) (side == battle_arena.previousState ? 0 : 1);
        }
    }

    private void actUnit() {
        // delays encodes the target: 1..100 a unit, 0 or below a side-owned object with index
        // -delays, above 100 no armor target. Type 10 projectiles do nothing on arrival.
        if (projectileTypes[chosenSide] != 10) {
            int hitKind;
            if (currentMapCellCosts[tableOffsets[47] + projectileTypes[chosenSide]] == 0 && delays[chosenSide] > 0
                    && delays[chosenSide] <= 100
                    && (unitState[delays[chosenSide] + 1616] <= 0
                    || Math.abs((unitState[delays[chosenSide] + 0] - tileX[chosenSide]) * 30
                    + unitState[delays[chosenSide] + 202] - offsetX[chosenSide])
                    > currentMapCellCosts[tableOffsets[56] + unitState[delays[chosenSide] + 2323] * 2]
                    || Math.abs((unitState[delays[chosenSide] + 101] - tileY[chosenSide]) * 20
                    + unitState[delays[chosenSide] + 303] - offsetY[chosenSide])
                    > currentMapCellCosts[tableOffsets[56] + unitState[delays[chosenSide] + 2323] * 2 + 1])) {
                hitKind = 1;
            } else if (delays[chosenSide] >= 0 && delays[chosenSide] <= 100
                    && (delays[chosenSide] <= 0 || (1 << unitState[delays[chosenSide] + 2323] & 0x403f) != 0)) {
                hitKind = 2;
            } else {
                hitKind = 0;
            }
            // The spawned effect id is drawn uniformly from the range [groupRanges[k],
            // groupRanges[k+1]) picked by projectile type and hitKind; masking nextInt with 0xFFFF
            // keeps the dividend non-negative for the modulo.
            int hpProjectile = groupRanges[typeOffsets[projectileTypes[chosenSide] * 3 + hitKind]]
                    + (sOpyt_random.nextInt() & 0xFFFF)
                    % (groupRanges[typeOffsets[projectileTypes[chosenSide] * 3 + hitKind] + 1]
                    - groupRanges[typeOffsets[hitKind + projectileTypes[chosenSide] * 3]]);
            // A zero splash entry means a single-target hit, applied only if the stamp taken at
            // launch still matches the target, so a slot reused by another unit is not struck.
            if (currentMapCellCosts[tableOffsets[47] + projectileTypes[chosenSide]] == 0) {
                if (delays[chosenSide] > 100 || targetStamps[chosenSide] == (delays[chosenSide] > 0
                        ? unitState[delays[chosenSide] + 3030] : unitState[-delays[chosenSide] + 5858])) {
                    // Effect ids 45..50 are drawn on the target's current position; others stay
                    // where the projectile landed.
                    if (hpProjectile >= 45 && hpProjectile < 51) {
                        addProjectile(unitState[delays[chosenSide] + 0], unitState[delays[chosenSide] + 101],
                                unitState[delays[chosenSide] + 202], unitState[delays[chosenSide] + 303],
                                hpProjectile);
                    } else {
                        addProjectile(tileX[chosenSide], tileY[chosenSide], offsetX[chosenSide],
                                offsetY[chosenSide], hpProjectile);
                    }
                    byte armorVal;
                    if (delays[chosenSide] > 100) {
                        armorVal = 0;
                    } else if (delays[chosenSide] > 0) {
                        armorVal = costCaps[2][unitState[delays[chosenSide] + 2323]];
                    } else {
                        armorVal = sideArmor[(-delays[chosenSide] - 1) / 50];
                    }
                    // Damage is the smaller of a percentage cut (armor × 10%) and a flat cut,
                    // never below 1. Example: base 20, armor 3 gives min(14, 17) = 14.
                    attackCell(delays[chosenSide], ownerId[chosenSide], projectileTypes[chosenSide],
                            Math.max(Math.min(defenseTable[0][projectileTypes[chosenSide]] * (10 - armorVal) / 10,
                                    defenseTable[0][projectileTypes[chosenSide]] - armorVal), 1),
                            tileX[chosenSide], tileY[chosenSide]);
                }
            } else {
                if (occupancy[tileY[chosenSide]][tileX[chosenSide]] >= 0
                        && (occupancy[tileY[chosenSide]][tileX[chosenSide]] < 124
                        || occupancy[tileY[chosenSide]][tileX[chosenSide]] == 127)) {
                    setDirection(tileX[chosenSide], tileY[chosenSide]);
                }
                // Урон по области 3x3 вокруг точки попадания.
                for (int row = Math.max(tileY[chosenSide] - 1, 0);
                     row <= Math.min(tileY[chosenSide] + 1, mapHeight - 1); row++) {
                    for (int col = Math.max(tileX[chosenSide] - 1, 0);
                         col <= Math.min(tileX[chosenSide] + 1, mapWidth - 1); col++) {
                        if (occupancy[row][col] >= 1 && occupancy[row][col] <= 100
                                || -occupancy[row][col] >= 1 && -occupancy[row][col] <= 100
                                || occupancy[row][col] >= 1001 && occupancy[row][col] <= 1200) {
                            byte armorVal;
                            if (occupancy[row][col] > 100) {
                                armorVal = 0;
                            } else if (occupancy[row][col] > 0) {
                                armorVal = costCaps[2][unitState[occupancy[row][col] + 2323]];
                            } else {
                                armorVal = sideArmor[(-occupancy[row][col] - 1) / 50];
                            }
                            attackCell(occupancy[row][col], ownerId[chosenSide], projectileTypes[chosenSide],
                                    Math.max(Math.min(defenseTable[0][projectileTypes[chosenSide]] * (10 - armorVal) / 10,
                                            defenseTable[0][projectileTypes[chosenSide]] - armorVal)
                                            * (col == tileX[chosenSide] && row == tileY[chosenSide] ? (byte) 12
                                            : currentMapCellCosts[tableOffsets[47] + projectileTypes[chosenSide]]) / 12,
                                            1), col, row);
                        }
                    }
                }
                // Cell values 121..123 are pick-ups; collecting one sets activeDir to 0..2 and
                // clears the cell.
                if (occupancy[tileY[chosenSide]][tileX[chosenSide]] >= 121
                        && occupancy[tileY[chosenSide]][tileX[chosenSide]] <= 123) {
                    activeDir = occupancy[tileY[chosenSide]][tileX[chosenSide]] - 121;
                    pickUpBonus(tileX[chosenSide], tileY[chosenSide]);
                    occupancy[tileY[chosenSide]][tileX[chosenSide]] = 0;
                }
                addProjectile(tileX[chosenSide], tileY[chosenSide], offsetX[chosenSide], offsetY[chosenSide],
                        hpProjectile);
            }
        }
        delays[chosenSide] = 0;
    }

    private void advanceSpawnSlots() {
        byte q;
        for (int i3 = 1; i3 < 90; i3++) {
            q = (byte) i3;
            // Each slot advances only on every 16th frame, matching its low four bits, which
            // spreads the work; at every 30th step it waits while its cell is on screen.
            if (spawnSlots[4][q] >= 0 && (q & 15) == (battle_arena.frameCounter & 15)
                    && ((spawnSlots[4][q] + 1) % 30 != 0 || spawnSlots[0][q] < viewX
                    || spawnSlots[0][q] >= viewX + 8 || spawnSlots[1][q] < viewY
                    || spawnSlots[1][q] >= viewY + viewHeight)) {
                spawnSlots[4][q] = (byte) (spawnSlots[4][q] + 1);
                // After 30 steps a slot either finishes its frame range and unlinks itself, or
                // restarts and moves to the next frame.
                if (spawnSlots[4][q] >= 30) {
                    if ((spawnSlots[5][q] < 6 && spawnSlots[6][q] >= cache[spawnSlots[5][q] + 1] - cache[spawnSlots[5][q]])
                            || spawnSlots[5][q] == 9) {
                        spawnSlots[4][q] = (byte) -1;
                        // spawnSlots entries sit in singly linked per-cell lists through
                        // nextLinks, with 0 ending a list, so slot 0 is never used and the loop
                        // starts at 1.
                        if (cellHeads3[spawnSlots[1][q]][spawnSlots[0][q]] != q) {
                            byte list = cellHeads3[spawnSlots[1][q]][spawnSlots[0][q]];
                            while (true) {
                                if (nextLinks[list] == 0) {
                                    break;
                                }
                                if (nextLinks[list] == q) {
                                    nextLinks[list] = nextLinks[q];
                                    break;
                                } else {
                                    list = nextLinks[list];
                                }
                            }
                        } else {
                            cellHeads3[spawnSlots[1][q]][spawnSlots[0][q]] = nextLinks[q];
                        }
                        nextLinks[q] = 0;
                    } else {
                        spawnSlots[4][q] = 0;
                        if (spawnSlots[5][q] < 6) {
                            spawnSlots[6][q] = (byte) (spawnSlots[6][q] + 1);
                        } else {
                            spawnSlots[5][q] = (byte) (spawnSlots[5][q] + 1);
                            spawnSlots[6][q] = (byte) ((sOpyt_random.nextInt() & 65535) %
                                    (cache[spawnSlots[5][q] + 1] - cache[spawnSlots[5][q]]));
                        }
                    }
                }
            }
        }
    }

    private void tickEffects() {
        byte q;
        for (int i3 = 0; i3 < 50; i3++) {
            q = (byte) i3;
            // Effects live in per-cell lists linked by effectSlots[6], ending at -1; one is
            // removed once its frame counter passes the sprite's frame span.
            if (effectSlots[1][q] != -1) {
                effectSlots[1][q] = (byte) (effectSlots[1][q] + 1);
                if (effectSlots[1][q]
                        > battle_arena.spriteTable[6][effectSlots[0][q]] - battle_arena.spriteTable[5][effectSlots[0][q]]) {
                    effectSlots[1][q] = (byte) -1;
                    if (effectHeads[effectSlots[3][q]][effectSlots[2][q]] != q) {
                        byte eff2 = effectHeads[effectSlots[3][q]][effectSlots[2][q]];
                        while (true) {
                            if (effectSlots[6][eff2] < 0) {
                                break;
                            }
                            if (effectSlots[6][eff2] == q) {
                                effectSlots[6][eff2] = effectSlots[6][q];
                                break;
                            } else {
                                eff2 = effectSlots[6][eff2];
                            }
                        }
                    } else {
                        effectHeads[effectSlots[3][q]][effectSlots[2][q]] = effectSlots[6][q];
                    }
                    effectSlots[6][q] = (byte) -1;
                }
            }
        }
    }

    /**
     * Ищет в 60 слотах первую свободную серию длиной len, -1 если её нет.
     */
    final byte findFreeRun(int len) {
        byte foundAt = -1;
        int run;
        // On a failed scan the next start skips past the used slot that broke the run, so each
        // slot is tested roughly once. len 0 matches at 0; len above 60 never matches.
        for (byte start = 0; start <= 60 - len; start = (byte) ((byte) (start + run) + 1)) {
            for (run = 0; run < len && slotUsage[start + run] == 0; run = (byte) (run + 1)) {
            }
            if (run >= len) {
                foundAt = start;
                break;
            }
        }
        return foundAt;
    }

    final short getTile(int posX, int posY) {
        return baseCosts[posX][posY];
    }

    final void resetState() {
        GameSettings.battleTime = System.currentTimeMillis() - battle_arena.startTime;
        // Any exception during the reset is swallowed, so a failure leaves the state partly reset
        // with no signal.
        try {
            for (this.loopIndex = 1; this.loopIndex <= 100; this.loopIndex++) {
                unitState[this.loopIndex + HP_OFFSET] = 0;
            }
            for (this.loopIndex = 1; this.loopIndex <= 100; this.loopIndex++) {
                unitState[this.loopIndex + 1616] = 0;
            }
            for (this.loopIndex = 0; this.loopIndex < 2; this.loopIndex++) {
                chosenSide = 0;
                while (chosenSide < 10) {
                    sideStats[this.loopIndex][chosenSide] = 0;
                    chosenSide++;
                }
            }
            for (this.loopIndex = 0; this.loopIndex <= 4; this.loopIndex++) {
                slotBuckets[this.loopIndex][50] = 0;
            }
            count = 0;
            head = 0;
            // delays of 0 marks all 400 ring entries finished, matching count = 0 and head = 0.
            for (this.loopIndex = 0; this.loopIndex < 400; this.loopIndex++) {
                delays[this.loopIndex] = (byte) 0;
                for (chosenSide = 0; chosenSide < 4; chosenSide++) {
                    frameBuffers[0][chosenSide][this.loopIndex] = frameBuffers[1][chosenSide][this.loopIndex] = 0;
                }
            }
            for (this.loopIndex = 0; this.loopIndex < 10; this.loopIndex++) {
                for (chosenSide = 0; chosenSide < GameMap.rowCount + 2; chosenSide++) {
                    cellHeads[chosenSide][this.loopIndex] = -1;
                }
            }
            for (this.loopIndex = 0; this.loopIndex < 50; this.loopIndex++) {
                effectSlots[1][this.loopIndex] = effectSlots[6][this.loopIndex] = -1;
            }
            for (this.loopIndex = 0; this.loopIndex < 11; this.loopIndex++) {
                for (chosenSide = 0; chosenSide < GameMap.rowCount + 2; chosenSide++) {
                    effectHeads[chosenSide][this.loopIndex] = -1;
                }
            }
            for (this.loopIndex = 0; this.loopIndex < 90; this.loopIndex++) {
                spawnSlots[4][this.loopIndex] = (byte) -1;
            }
            for (this.loopIndex = 0; this.loopIndex < 128; this.loopIndex++) {
                for (chosenSide = 0; chosenSide < 128; chosenSide++) {
                    cellHeads3[chosenSide][this.loopIndex] = (byte) -1;
                }
            }
            buildBuckets();
            for (this.loopIndex = 0; this.loopIndex < 4; this.loopIndex++) {
                for (chosenSide = 0; chosenSide < 128; chosenSide++) {
                    if (battle_arena.mode < 2) {
                        battle_arena.rangeTable[0][this.loopIndex][chosenSide] = 0;
                    } else if (battle_arena.mode < 3) {
                        battle_arena.tileIndex[this.loopIndex][chosenSide] = 0;
                    }
                }
            }
            if (battle_arena.mode < 2) {
                tutorialStep = 1;
            }
            for (this.loopIndex = 0; this.loopIndex < 5; this.loopIndex++) {
                for (chosenSide = 0; chosenSide < 19; chosenSide++) {
                    costCaps[this.loopIndex][chosenSide] =
                            currentMapCellCosts[tableOffsets[this.loopIndex + 27] + chosenSide];
                }
            }
            for (this.loopIndex = 0; this.loopIndex < 3; this.loopIndex++) {
                for (chosenSide = 0; chosenSide < 25; chosenSide++) {
                    defenseTable[this.loopIndex][chosenSide] =
                            currentMapCellCosts[tableOffsets[this.loopIndex + 35] + chosenSide];
                }
            }
            for (this.loopIndex = 0; this.loopIndex < 2; this.loopIndex++) {
                battle_arena.sideLevels[this.loopIndex] = 2;
                costs[this.loopIndex] = 6;
                sideArmor[this.loopIndex] = 8;
                attackTable[this.loopIndex * 3] = attackTable[this.loopIndex * 3 + 1] = attackTable[this.loopIndex * 3 + 2] = 10;
                maxHealth[this.loopIndex] = 100;
                rangeTable[this.loopIndex] = 10;
                durations[this.loopIndex] = 20;
                for (chosenSide = 0; chosenSide < 2; chosenSide++) {
                    scores[this.loopIndex][chosenSide] =
                            currentMapCellCosts[tableOffsets[16] + this.loopIndex * 2 + chosenSide];
                }
            }
            for (this.loopIndex = 0; this.loopIndex < 60; this.loopIndex++) {
                slotUsage[this.loopIndex] = 0;
            }
            lastTick = 0L;
            bitmask = 0L;
            // Упаковка шести байтов таблицы в long.
            for (this.loopIndex = 0; this.loopIndex < 6; this.loopIndex++) {
                // Packs six table bytes for the difficulty, capped at 7, into the low 48 bits,
                // byte i at bit 8*i; & 255 stops sign extension.
                bitmask |= (long) (currentMapCellCosts[tableOffsets[127] + Math.min(sOpyt_data.difficulty,
                        7) * 6 + this.loopIndex] & 255) << (this.loopIndex << 3);
                lastTick |= (long) (currentMapCellCosts[tableOffsets[128] + Math.min(sOpyt_data.difficulty,
                        7) * 6 + this.loopIndex] & 255) << (this.loopIndex << 3);
            }
            freeSlotMask = 281138895495613L;
            currentMapCellCosts[tableOffsets[52] + 10] = (byte) -1;
            activeDir = -1;
            for (this.loopIndex = tableOffsets[92]; this.loopIndex < tableOffsets[93]; this.loopIndex++) {
                dataBlockB[this.loopIndex - tableOffsets[92]] = currentMapCellCosts[this.loopIndex];
            }
            for (this.loopIndex = tableOffsets[93]; this.loopIndex < tableOffsets[94]; this.loopIndex++) {
                damageTable[this.loopIndex - tableOffsets[93]] = currentMapCellCosts[this.loopIndex];
            }
            for (this.loopIndex = tableOffsets[65]; this.loopIndex < tableOffsets[66]; this.loopIndex++) {
                itemTable[this.loopIndex - tableOffsets[65]] = currentMapCellCosts[this.loopIndex];
            }
            for (this.loopIndex = tableOffsets[118]; this.loopIndex < tableOffsets[119]; this.loopIndex++) {
                if (currentMapCellCosts[this.loopIndex] == 11) {
                    currentMapCellCosts[this.loopIndex] = 17;
                }
                if (currentMapCellCosts[this.loopIndex] == 7) {
                    currentMapCellCosts[this.loopIndex] = 18;
                }
            }
            cursorX = 0;
            cursorY = 0;
            cursorEndX = 10;
            cursorMaxY = 10;
            pendingAlert = -1;
            selectedLane = -1;
            countC = 0;
            countB = 0;
            countA = 0;
            cooldownB = -1;
            cooldownA = -1;
            for (this.loopIndex = 0; this.loopIndex < 3; this.loopIndex++) {
                alive[this.loopIndex] = false;
                queueSlots[0][this.loopIndex] = queueSlots[1][this.loopIndex] = -1;
                laneIntervals[this.loopIndex] = -1;
                lifeStage[this.loopIndex] = 0;
                bunkerFlags[this.loopIndex] = false;
                laneTriggered[this.loopIndex] = false;
                for (chosenSide = 0; chosenSide <= 8; chosenSide++) {
                    laneQueues[this.loopIndex][chosenSide] = -1;
                }
                laneQueues[this.loopIndex][9] = 0;
                delayCounter[this.loopIndex] = (byte) 0;
            }
            speedLevel = 1;
            paused = false;
            menuState = 0;
            alertState = 0;
            battle_arena.commandState = 0;
        } catch (Exception e4) {
        }
    }

    final void damageUnit(byte uni, int dam) {
        // (hp+1)&255 > 1 skips units whose hp byte is 0 or 255, the -1 written on death, so a dead
        // unit is not killed twice.
        if (((unitState[uni + HP_OFFSET] + 1) & 255) > 1) {
            // The hp byte is read as 0..255 unsigned; lethal damage stores -1, clears +6565,
            // unlinks the unit and drops a death effect at its stored position.
            if ((unitState[uni + HP_OFFSET] & 255) <= dam) {
                unitState[uni + HP_OFFSET] = (byte) -1;
                unitState[uni + 6565] = (byte) 0;
                unlinkUnit(-uni);
                addProjectile(unitState[uni + EXTRA_STATUSTIME_OFFSET],
                        unitState[uni + EXTRA_STATUSTIME_OFFSET + 101], (byte) 0, (byte) 0,
                        groupRanges[costIndex[unitState[uni + COST_OFFSET]]]
                                + (sOpyt_random.nextInt() & 65535)
                                % (groupRanges[costIndex[unitState[uni + COST_OFFSET]] + 1]
                                - groupRanges[costIndex[unitState[uni + COST_OFFSET]]]));
                if ((uni - 1) / 50 == battle_arena.lastState) {
                    sOpyt_data.hintTimers[9] = 0;
                    pendingAlert = 0;
                }
            } else {
                unitState[uni + HP_OFFSET] = (byte) (unitState[uni + HP_OFFSET] - dam);
            }
            // Damage to the side in battle_arena.lastState raises an alert, resetting hint timer 9
            // only when no alert was already pending.
            if ((uni - 1) / 50 == battle_arena.lastState) {
                if (pendingAlert < 0) {
                    sOpyt_data.hintTimers[9] = 0;
                }
                pendingAlert = 0;
            }
        }
    }

    final void updateUnits(boolean spawn) {
        consumedCount = 0;
        loopIndex = 0;
        boolean all = true;
        // Walks the ring of up to 400 projectiles from head; an entry with delays == 0 is finished
        // and only counts as consumed while every earlier entry was also finished.
        while (loopIndex < count) {
            chosenSide = (head + loopIndex) % 400;
            if (delays[chosenSide] == 0) {
                if (all) {
                    consumedCount++;
                }
            } else {
                // Type 10 entries age only on spawn ticks and move only during their first 6 ages;
                // every other type ages and moves every call.
                if (projectileTypes[chosenSide] != 10 || spawn) {
                    ages[chosenSide]++;
                }
                if (projectileTypes[chosenSide] != 10 || ages[chosenSide] <= 6 && spawn) {
                    offsetX[chosenSide] = (byte) (offsetX[chosenSide] + stepX[chosenSide]);
                    offsetY[chosenSide] = (byte) (offsetY[chosenSide] + stepY[chosenSide]);
                    // For kinds whose table value is 2, the last four negated steps are kept as a
                    // trail, shifting older samples down so index 0 is always the newest.
                    if (currentMapCellCosts[tableOffsets[48] + projectileTypes[chosenSide]] == 2) {
                        for (int i = 3; i > 0; i--) {
                            frameBuffers[0][i][chosenSide] = frameBuffers[0][i - 1][chosenSide];
                            frameBuffers[1][i][chosenSide] = frameBuffers[1][i - 1][chosenSide];
                        }
                        frameBuffers[0][0][chosenSide] = (byte) (-stepX[chosenSide]);
                        frameBuffers[1][0][chosenSide] = (byte) (-stepY[chosenSide]);
                    }
                    // Kinds with a nonzero jitter entry drift by 0 or 1 on each axis every tick.
                    if (currentMapCellCosts[tableOffsets[39] + projectileTypes[chosenSide]] != 0) {
                        offsetX[chosenSide] = (byte) (offsetX[chosenSide] + (sOpyt_random.nextInt() & 1));
                        offsetY[chosenSide] = (byte) (offsetY[chosenSide] + (sOpyt_random.nextInt() & 1));
                    }
                    // Перенос смещения внутри клетки (30x20) в номер клетки.
                    this.tileStepX = (offsetX[chosenSide] + 3000 + 15) / 30 - 100;
                    this.tileStepY = (offsetY[chosenSide] + 2000 + 10) / 20 - 100;
                    tileX[chosenSide] = (byte) (tileX[chosenSide] + this.tileStepX);
                    tileY[chosenSide] = (byte) (tileY[chosenSide] + this.tileStepY);
                    offsetX[chosenSide] = (byte) (offsetX[chosenSide] - (this.tileStepX * 30));
                    offsetY[chosenSide] = (byte) (offsetY[chosenSide] - (this.tileStepY * 20));
                }
                // A projectile that leaves the map is dropped without calling actUnit, so it never
                // hits or spawns an effect.
                if (tileX[chosenSide] >= 0 && tileY[chosenSide] >= 0 && tileX[chosenSide] < mapWidth
                        && tileY[chosenSide] < mapHeight) {
                    // On even ages up to 6, a type 10 projectile damages whatever it passes over,
                    // except units of the side in battle_arena.lastState.
                    if (projectileTypes[chosenSide] == 10 && spawn && ages[chosenSide] <= 6 && (ages[chosenSide] & 1) == 0
                            && (occupancy[tileY[chosenSide]][tileX[chosenSide]] < 1
                            || occupancy[tileY[chosenSide]][tileX[chosenSide]] > 100
                            || (occupancy[tileY[chosenSide]][tileX[chosenSide]] - 1) / 50 != battle_arena.lastState)) {
                        // Units whose kind bit is set in 0x403f take damage equal to their own
                        // unitState value at +1616; other targets go through the armor formula.
                        if (occupancy[tileY[chosenSide]][tileX[chosenSide]] >= 1
                                && occupancy[tileY[chosenSide]][tileX[chosenSide]] <= 100
                                && (1 << unitState[occupancy[tileY[chosenSide]][tileX[chosenSide]] + 2323] & 0x403f) != 0) {
                            attackCell(occupancy[tileY[chosenSide]][tileX[chosenSide]], ownerId[chosenSide],
                                    projectileTypes[chosenSide],
                                    unitState[occupancy[tileY[chosenSide]][tileX[chosenSide]] + 1616],
                                    tileX[chosenSide], tileY[chosenSide]);
                        } else if ((occupancy[tileY[chosenSide]][tileX[chosenSide]] >= 1
                                && occupancy[tileY[chosenSide]][tileX[chosenSide]] <= 100)
                                || (-occupancy[tileY[chosenSide]][tileX[chosenSide]] >= 1
                                && -occupancy[tileY[chosenSide]][tileX[chosenSide]] <= 100)
                                || (occupancy[tileY[chosenSide]][tileX[chosenSide]] >= 1001
                                && occupancy[tileY[chosenSide]][tileX[chosenSide]] <= 1200)) {
                            byte armorVal;
                            if (occupancy[tileY[chosenSide]][tileX[chosenSide]] > 100) {
                                armorVal = (byte) 0;
                            } else if (occupancy[tileY[chosenSide]][tileX[chosenSide]] > 0) {
                                armorVal = costCaps[2][unitState[occupancy[tileY[chosenSide]][tileX[chosenSide]] + 2323]];
                            } else {
                                armorVal = sideArmor[(-occupancy[tileY[chosenSide]][tileX[chosenSide]] - 1) / 50];
                            }
                            attackCell(occupancy[tileY[chosenSide]][tileX[chosenSide]], ownerId[chosenSide],
                                    projectileTypes[chosenSide],
                                    Math.max(Math.min(defenseTable[0][projectileTypes[chosenSide]] * (10 - armorVal) / 10,
                                            defenseTable[0][projectileTypes[chosenSide]] - armorVal), 1),
                                    tileX[chosenSide], tileY[chosenSide]);
                        }
                    }
                    // Expiry hands the entry to actUnit, which always clears delays so the slot
                    // reads as finished.
                    if (ages[chosenSide] > lifetimes[chosenSide]) {
                        if (all) {
                            consumedCount++;
                        }
                        actUnit();
                    } else {
                        all = false;
                    }
                } else {
                    if (all) {
                        consumedCount++;
                    }
                    delays[chosenSide] = (byte) 0;
                }
            }
            loopIndex++;
        }
        // The head advances only past the leading run of finished entries; once a live entry is
        // seen, later finished ones stay in the ring until everything before them is done.
        head = (head + consumedCount) % 400;
        count -= consumedCount;
    }
}
