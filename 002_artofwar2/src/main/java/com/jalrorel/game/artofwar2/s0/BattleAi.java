package com.jalrorel.game.artofwar2.s0;

import java.util.Random;

public final class BattleAi {
    static byte sharedMode;
    public static String statusText = null;
    public static String[] statusLines = null;
    public static boolean messageShown = false;
    int targetX;
    int targetY;
    byte[] unitTypeMap;
    byte[] unitLevels;
    long unlockedMask;
    long researchMask;
    long bonusMask;
    int score;
    byte mode;
    boolean aiDisabled;
    byte aiLevel;
    int commandCount;
    byte focusMode;
    byte rallyMode;
    byte reinforcementMode;
    int commandIndex;
    int lastCommandTime;
    int loopCount;
    byte spawnOverride;
    byte endFlag;
    Random random;
    BattleScreen screen;
    byte focusLocked;
    byte phase;
    byte enemySpawnRate;
    byte playerSpawnRate;
    int timer;
    byte strikeStage;
    byte strikeX;
    byte strikeY;
    byte strikeRadius;
    int scrollX;
    int scrollY;
    int frameCount;
    int tickCount;
    int idleTicks;
    byte viewRows;
    byte[][][] zoneGrid;
    // per side: unit types of the current wave, count stored at index 50
    byte[][] waveUnits;
    byte state;
    private int searchRadius;
    private byte attackMode;
    private byte defenseMode;
    private byte retreatMode;
    private byte targetSide;
    private int freeCellX;
    private int freeCellY;
    private int pathStartX;
    private int pathStartY;
    private int pathEndX;
    private int pathEndY;
    private int pathLength;
    private int pathStep;
    private int targetCellX;
    private int targetCellY;
    private int bestCellX;
    private int bestCellY;
    private int bestDistance;
    private int scanMinX;
    private int scanMinY;
    private int scanMaxX;
    private int scanMaxY;
    private int groupSize;
    private int groupIndex;
    private byte strikeSide;
    private int loopIndex;
    private int spawnIndex;
    private int innerIndex;
    private int unitIndex;
    private int otherIndex;
    private int attackerIndex;
    private int defenderIndex;
    private int distanceX;
    private int distanceY;
    private int threatLevel;
    private int threatX;
    private int threatY;
    byte viewCol;
    private int retreatX;
    private int retreatY;
    private int countdown;
    private int cooldown;
    private int delay;
    private int stepX;
    private int stepY;
    byte viewRow;
    byte difficulty;
    byte level;
    byte stage;
    byte subStage;
    byte round;
    short[] unitIds = new short[400];
    byte[][] sideFlags;
    byte[] slotValues;
    byte[] sideLevels;
    byte[] sideBonuses;
    byte[][][] sideRoutes;
    byte[] sideModes;
    byte[][][] sideGroups;
    byte[] groupSizes;
    byte[] sideMorale;
    byte[] unitType;
    byte[] unitSide;
    byte[] unitCol;
    byte[] unitRow;
    byte[] unitState;
    byte[] unitTarget;
    byte[] unitOrder;
    byte[] unitTimer;
    byte[] unitGroup;
    byte[] unitPath;
    byte[] unitGoalCol;
    byte[] unitGoalRow;
    byte[] unitFlags;
    byte[] unitMorale;
    byte[][][] sideUnitLists;
    byte[] queueType;
    byte[] queueCol;
    byte[] queueRow;
    byte[] sideAttackCount;
    byte[] sideDefenseCount;
    byte[] priorityTable;
    byte[] sideTargetCol;
    byte[] sideTargetRow;
    byte[] sideTargetKind;
    byte[] buildOrder;
    boolean[] waveComplete;
    // per area set and side: up to 5 rectangles (x, y, width, height), count at index 20
    byte[][][] spawnAreas;
    byte[][] reinforceAreas;
    // per side: up to 10 rectangles (x, y, width, height), count at index 40
    byte[][] blockAreas;
    byte[] waveIndex;
    byte[][] sideTargets;
    boolean[] blocked;
    boolean[] sideActive;
    // script rows: 0 opcode, 1 x, 2 y, 3 value, 4 delay in tenths, 5 side
    byte[][] commands;
    byte[][] sideOrders;
    byte[] sideFocus;
    int[] focusTimes;
    int[] sideTimes;
    int[] orderTimes;
    byte[][] sidePaths;
    byte[][] sideSlots;
    byte[] sideCounts;
    byte[] waveEnabled;
    byte[][] waypoints;
    private byte[] baseCosts;
    private byte[] levelThresholds;
    private byte[] tileShapes;
    private byte[] unitRanges;
    private byte[] sideOrder;
    private short[] spriteIds;
    private byte[][][] patterns;
    private byte[][] patternLists;
    private boolean[] sideAlerted;
    private byte[][] candidateLists;
    private boolean firstUpdate;
    private short[][] frameSets;
    private short[] textIds;
    public long lastUpdateTime;
    BattleWorld world;
    short[][] layers;
    private byte[] data;
    private short[] dataIndex;
    private short[] shortData;
    private short[] shortIndex;
    private byte[] unitData;
    private short[][] sideStats;
    private byte[][] tileTable;
    private byte[][] tileFlags;
    private byte[][] tileOwners;
    private byte[][] terrain;
    private byte[][] terrainFlags;
    private short[][] occupancy;
    private byte[][] buildingTable;
    private byte[] buildingTypes;
    private byte[][] buildingFlags;
    private byte[] commandGroups;
    private byte[] frameGroups;

    public BattleAi(BattleWorld world) {
        sideFlags = new byte[2][2];
        slotValues = new byte[6];
        sideLevels = new byte[3];
        sideBonuses = new byte[3];
        sideRoutes = new byte[3][2][96];
        sideModes = new byte[3];
        sideGroups = new byte[2][3][10];
        groupSizes = new byte[10];
        sideMorale = new byte[2];
        unitType = new byte[400];
        unitSide = new byte[400];
        unitCol = new byte[400];
        unitRow = new byte[400];
        unitState = new byte[400];
        unitTarget = new byte[400];
        unitOrder = new byte[400];
        unitTimer = new byte[400];
        unitGroup = new byte[400];
        unitPath = new byte[400];
        unitGoalCol = new byte[400];
        unitGoalRow = new byte[400];
        unitFlags = new byte[400];
        unitMorale = new byte[400];
        sideUnitLists = new byte[2][4][400];
        queueType = new byte[60];
        queueCol = new byte[60];
        queueRow = new byte[60];
        sideAttackCount = new byte[2];
        sideDefenseCount = new byte[2];
        priorityTable = new byte[6];
        sideTargetCol = new byte[2];
        sideTargetRow = new byte[2];
        sideTargetKind = new byte[2];
        buildOrder = new byte[14];
        waveComplete = new boolean[3];
        spawnAreas = new byte[2][3][21];
        reinforceAreas = new byte[3][41];
        blockAreas = new byte[3][41];
        waveIndex = new byte[3];
        sideTargets = new byte[3][9];
        blocked = new boolean[3];
        sideActive = new boolean[3];
        commands = new byte[6][100];
        sideOrders = new byte[2][3];
        sideFocus = new byte[3];
        focusTimes = new int[3];
        sideTimes = new int[3];
        orderTimes = new int[3];
        sidePaths = new byte[3][100];
        sideSlots = new byte[3][11];
        sideCounts = new byte[3];
        waveEnabled = new byte[3];
        waypoints = new byte[3][10];
        baseCosts = new byte[]{16, 10, 10, 3, 2};
        levelThresholds = new byte[]{11, 15, 18, 21, 25, 27, 32, 35, 37, 39, 42, 45, 48, 51, 55, 59};
        tileShapes = new byte[]{14, 10, 12, 14, 10, 12, 3, 9, 3, 3, 9, 3, 14, 10, 12, 14, 10, 12, 13, 9, 11, 13, 9, 11, 14, 10,
                12, 3, 9, 3, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0,
                2, 2, 2, 0, 0, 0, 0, 0, 0, 14, 10, 12, 14, 10, 12};
        unitRanges = new byte[]{6, 6, 7, 6, 7, 8, 8, 8, 6, 6, 6, 6, 7, 8, 8};
        sideOrder = new byte[]{1, 4, 0};
        spriteIds = new short[]{231, 249, 249, 259, 247};
        patterns = new byte[5][8][8];
        patternLists = new byte[5][50];
        sideAlerted = new boolean[3];
        candidateLists = new byte[2][50];
        firstUpdate = true;
        frameSets = new short[][]{{142, 134, 231}, {142, 134, 231}, {166, 158, 231}, {166, 158, 231}, {206, 198, 231, 214},
                {190, 182, 231}, {75, 67, 75}, {8, 0, 8}, {91, 83, 91}, {24, 16, 24}, {107, 99, 107, 115}, {40, 32, 40},
                {126, 118, 126}, {56, 48, 56, 64}, {230, 230, 230, 222}, {117, 117, 117, 116}, {66, 66, 66, 65},
                {40, 32, 40}, {8, 0, 8}};
        textIds = new short[]{1741, 1747, 1753, 1759, 1764, 1769, 1773, 1784, 1793, 1802, 1811};
        lastUpdateTime = 0L;
        this.world = world;
        initState();
        layers = this.world.layers;
        data = this.world.data;
        dataIndex = this.world.dataIndex;
        shortData = this.world.shortData;
        shortIndex = this.world.shortIndex;
        unitData = this.world.unitData;
        sideStats = this.world.sideStats;
        tileTable = this.world.tileTable;
        tileFlags = this.world.tileFlags;
        tileOwners = this.world.tileOwners;
        terrain = this.world.terrain;
        terrainFlags = this.world.terrainFlags;
        occupancy = this.world.occupancy;
        // Any one of these settings drops the asset cache and loads the default asset set again.
        if (this.world.config.lowDetail || this.world.config.lowMemory || this.world.config.smallScreen
                || this.world.config.noCache) {
            Assets.cache = null;
            Assets.current = Assets.base = Assets.load(Assets.defaultSet);
        }
        buildingTable = this.world.buildingTable;
        buildingTypes = this.world.buildingTypes;
        buildingFlags = this.world.buildingFlags;
        commandGroups = new byte[]{0, 0, 3, 3, 0, 1, 1, 2, 2, 3, 9, 4, 4, 5, 6, 7, 7, 7, 8, 8, 7, 8, -1, 1, 1};
        frameGroups = new byte[]{2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 2, 2, -1, -1, -1, -1, -1, 3, 3, 3, 3, 3, 3, 3, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    }

    private void updateAi() {
        restoreWaveUnits();
        updateSideOrders();
        if (world.playerSide == 1) {
            updateAlliedOrders();
        }
        if (!aiDisabled) {
            updateEnemyOrders();
        }
        // run every script command whose delay has passed
        while (commandIndex < commandCount
                && world.ticks >= lastCommandTime + (commands[4][commandIndex] & 0xff) * 10) {
            switch (commands[0][commandIndex]) {
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                    runFlowCommand();
                    break;
                case 25:
                case 26:
                case 27:
                    runSpawnCommand();
                    break;
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 34:
                case 35:
                    runWaveCommand();
                    break;
                case 33:
                case 36:
                case 37:
                case 38:
                case 39:
                    runEventCommand();
                    break;
                default:
                    break;
            }
            // The index moves past the command even when a handler has already moved it. Jumps and
            // skips in the handlers are set up with this in mind.
            commandIndex++;
            // Each delay is measured from the tick the previous command ran, not from the start of
            // the script.
            lastCommandTime = world.ticks;
        }
        updateUnitMoves();
        updateCleanup();
    }

    private void runFlowCommand() {
        switch (commands[0][commandIndex]) {
            case 20:
                // Values below 30 set the order for both order rows. From 30 up, the value divided
                // by 30, minus one, picks the row, and the value modulo 30 is the order. For
                // example, 47 sets row 0 to order 17.
                if (commands[3][commandIndex] / 30 == 0) {
                    sideOrders[0][commands[5][commandIndex]] = sideOrders[1][commands[5][commandIndex]] = commands[3][commandIndex];
                } else {
                    sideOrders[commands[3][commandIndex] / 30 - 1][commands[5][commandIndex]] = (byte) (commands[3][commandIndex] % 30);
                }
                orderTimes[commands[5][commandIndex]] = world.ticks;
                break;
            case 21:
                sideFocus[commands[5][commandIndex]] = commands[3][commandIndex];
                focusTimes[commands[5][commandIndex]] = world.ticks;
                break;
            case 23:
                // A limit of -1 never ends the loop, so the block repeats forever.
                if (loopCount >= commands[3][commandIndex] && commands[3][commandIndex] != -1) {
                    loopCount = 0;
                    spawnOverride = 0;
                    break;
                }
                // jump back to the loop start (command 22)
                while (commands[0][commandIndex] != 22 && commandIndex > 0) {
                    commandIndex--;
                }
                loopCount++;
                break;
            case 24:
                focusMode = commands[3][commandIndex];
                screen.focusX = commands[1][commandIndex];
                screen.focusY = commands[2][commandIndex];
                if (focusMode == 2) {
                    focusLocked = 1;
                }
                break;
            default:
                break;
        }
    }

    private void runSpawnCommand() {
        switch (commands[0][commandIndex]) {
            case 25:
                rallyMode = commands[3][commandIndex];
                sideStats[0][4] = (short) ((commands[1][commandIndex] & 0xff) * 10);
                sideStats[1][4] = (short) ((commands[2][commandIndex] & 0xff) * 10);
                break;
            case 26:
                waypoints[commands[5][commandIndex]][commands[3][commandIndex] * 2] = commands[1][commandIndex];
                waypoints[commands[5][commandIndex]][commands[3][commandIndex] * 2 + 1] = commands[2][commandIndex];
                break;
            case 27:
                {
                    int side;
                    // Script sides below 3 spawn for side 1, and all others spawn for side 0.
                    if (commands[5][commandIndex] < 3) {
                        side = 1;
                    } else {
                        side = 0;
                    }
                    // The value is split into class, tier and group. For example, 47 gives class
                    // 47 % 3 = 2, tier 47 % 30 / 3 = 5 and group 47 / 30 = 1.
                    int unitClass = commands[3][commandIndex] % 3;
                    int tier = commands[3][commandIndex] % 30 / 3;
                    int groupMode = commands[3][commandIndex] / 30;
                    // With an override set, the whole command is skipped if it would push the
                    // active side past 50 units.
                    if (spawnOverride != 0 && sideStats[world.activeSide][0] + spawnOverride > 50) {
                        break;
                    }
                    // The group picks which tables to use. Group 0 uses both, group 1 only the
                    // first, group 2 only the second, and group 3 none.
                    loopIndex = groupMode / 2;
                    while (loopIndex < 2 - (groupMode & 1)) {
                        int tableIndex = side * 4 + 116 + loopIndex * 2;
                        spawnIndex = 0;
                        while (spawnIndex < data[dataIndex[loopIndex + 114] + unitClass]
                                * (screen.difficulty > 0 ? side == world.playerSide ? playerSpawnRate : enemySpawnRate : (byte) 10) / 10
                                && (spawnOverride != 0 || side != world.activeSide
                                        || sideStats[side][0] < data[dataIndex[130] + screen.level])) {
                            findFreeCell(127, commands[1][commandIndex], commands[2][commandIndex]);
                            int entry = dataIndex[tableIndex] + data[dataIndex[tableIndex + 1] + tier]
                                    + (random.nextInt() & 0xffff)
                                    % (data[dataIndex[tableIndex + 1] + tier + 1] - data[dataIndex[tableIndex + 1] + tier]);
                            // Unit type 13 is only spawned when its bit is set in unlockedMask.
                            // Otherwise the entry just before it in the table is used.
                            if (data[entry] == 13 && (unlockedMask >> 13 & 1L) == 0L) {
                                entry--;
                            }
                            spawnUnit(data[entry], freeCellX, freeCellY, side, commands[5][commandIndex]);
                            spawnIndex++;
                        }
                        loopIndex++;
                    }
                    // A positive override lasts for one spawn command only. Raising the index here
                    // also skips the command that follows.
                    if (spawnOverride > 0) {
                        spawnOverride = 0;
                        commandIndex++;
                    }
                    break;
                }
            default:
                break;
        }
    }

    private void runWaveCommand() {
        switch (commands[0][commandIndex]) {
            case 28:
                screen.attackDelay = (byte) (commands[3][commandIndex] + screen.delayBase);
                break;
            case 29:
                reinforcementMode = commands[3][commandIndex];
                if (screen.attackDelay < 0) {
                    screen.attackDelay = 50;
                    break;
                }
                screen.retreatDelay = 50;
                break;
            case 30:
                if (commands[3][commandIndex] == 0) {
                    byte[] firstRow = sideOrders[0];
                    byte side = commands[5][commandIndex];
                    // A value of 0 clears both order rows for the side. Any other value clears
                    // only row value - 1.
                    sideOrders[1][commands[5][commandIndex]] = -1;
                    firstRow[side] = -1;
                    break;
                }
                sideOrders[commands[3][commandIndex] - 1][commands[5][commandIndex]] = -1;
                break;
            case 31:
                sideFocus[commands[5][commandIndex]] = -1;
                break;
            case 32:
                waveIndex[commands[5][commandIndex]] = commands[3][commandIndex];
                // The wave length is the difference between the start offsets of this wave and the
                // next one.
                waveUnits[commands[5][commandIndex]][50] = (byte) (data[dataIndex[108] + waveIndex[commands[5][commandIndex]] + 1]
                        - data[dataIndex[108] + waveIndex[commands[5][commandIndex]]]);
                loopIndex = 0;
                while (loopIndex < waveUnits[commands[5][commandIndex]][50]) {
                    waveUnits[commands[5][commandIndex]][loopIndex] = unitTypeMap[data[dataIndex[107]
                            + data[dataIndex[108] + waveIndex[commands[5][commandIndex]]] + loopIndex]];
                    loopIndex++;
                }
                break;
            case 34:
                screen.defenseDelay = (byte) (commands[3][commandIndex] + screen.delayBase);
                break;
            case 35:
                // The range of slots to change depends on the sides. Script sides below 3, when
                // the player is side 1, use slots 51 to 100. In every other case they use slots 1
                // to 50.
                for (loopIndex = commands[5][commandIndex] < 3 && world.playerSide == 1 ? 51 : 1;
                        loopIndex <= (commands[5][commandIndex] < 3 && world.playerSide == 1 ? 100 : 50); loopIndex++) {
                    if (unitData[loopIndex + 4848] == commands[5][commandIndex]) {
                        unitData[loopIndex + 1919] = 0;
                        unitData[loopIndex + 1515] = 0;
                        unitData[loopIndex + 1111] = 0;
                        unitData[loopIndex + 707] = unitData[loopIndex + 404];
                        unitData[loopIndex + 1717] = commands[1][commandIndex];
                        unitData[loopIndex + 1818] = commands[2][commandIndex];
                    }
                }
                break;
            default:
                break;
        }
    }

    private void runEventCommand() {
        switch (commands[0][commandIndex]) {
            case 33:
                // The value is read as unsigned and split into ranges. 0 and 1 block the side, and
                // 1 also fills that side's block areas. Values from 2 to 9 set the enemy spawn
                // rate, 10 to 19 set the player's rate to the value plus one, 20 to 28 are events,
                // 29 ends the battle, and 30 or more add that many random units.
                if ((commands[3][commandIndex] & 0xff) <= 1) {
                    blocked[commands[5][commandIndex]] = true;
                    if (commands[3][commandIndex] == 1) {
                        byte side = commands[5][commandIndex];
                        for (int rect = 0; rect < blockAreas[side][40]; rect++) {
                            for (int col = blockAreas[side][rect * 4]; col < blockAreas[side][rect * 4] + blockAreas[side][rect * 4 + 2]; col++) {
                                for (int row = blockAreas[side][rect * 4 + 1]; row < blockAreas[side][rect * 4 + 1] + blockAreas[side][rect * 4 + 3]; row++) {
                                    // Only empty cells are filled, so existing units and buildings
                                    // keep their place.
                                    if (occupancy[row][col] == 0) {
                                        occupancy[row][col] = world.playerSide == 1 ? (short) 1101 : (short) 1001;
                                        // The strict comparisons leave out the first column and
                                        // row of the view, so a change there does not cause a
                                        // redraw.
                                        if (col > viewCol && row > viewRow && col < viewCol + 8 && row < viewRow + viewRows) {
                                            screen.redrawMode = 4;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                if ((commands[3][commandIndex] & 0xff) < 10) {
                    enemySpawnRate = commands[3][commandIndex];
                    break;
                }
                if ((commands[3][commandIndex] & 0xff) < 20) {
                    playerSpawnRate = (byte) (commands[3][commandIndex] + 1);
                    break;
                }
                if ((commands[3][commandIndex] & 0xff) < 29) {
                    applyEvent(commands[3][commandIndex] & 0xff);
                    break;
                }
                if ((commands[3][commandIndex] & 0xff) < 30) {
                    endFlag = 1;
                    break;
                }
                // Random units are only added if the side has at least one reinforcement area.
                if ((commands[3][commandIndex] & 0xff) >= 30 && reinforceAreas[commands[5][commandIndex]][40] > 0) {
                    loopIndex = 0;
                    while (loopIndex < (commands[3][commandIndex] & 0xff)) {
                        addRandomUnit(commands[5][commandIndex]);
                        loopIndex++;
                    }
                }
                break;
            case 36:
                screen.selectedUnit = -1;
                screen.selectedBuilding = -1;
                screen.selectedGroup = -1;
                screen.cursorX = commands[1][commandIndex];
                screen.cursorY = commands[2][commandIndex];
                screen.centerOnCursor();
                break;
            case 37:
                strikeStage = 0;
                strikeRadius = commands[3][commandIndex];
                strikeX = commands[1][commandIndex];
                strikeY = commands[2][commandIndex];
                // The strike is applied once for each of the two sides.
                strikeSide = 0;
                strikeArea(strikeX, strikeY, strikeRadius);
                strikeSide = 1;
                strikeArea(strikeX, strikeY, strikeRadius);
                break;
            case 38:
                spawnOverride = commands[3][commandIndex];
                break;
            case 39:
                if (screen.scriptActive) {
                    screen.attackDelay = (byte) (commands[3][commandIndex] + screen.delayBase);
                }
                break;
            default:
                break;
        }
    }

    // periodically places the first missing unit of each side's wave in a free spot of its spawn areas
    private void restoreWaveUnits() {
        for (int side = 0; side < 3; side++) {
            if (waveIndex[side] >= 0 && waveEnabled[side] > 0
                    && world.ticks % (waveComplete[side] ? screen.difficulty == 0 ? 800 : 300 : 200) / 10 == side + 1) {
                int found = 0;
                long usedMask = 0L;
                // Each pass of this loop matches one wave entry to a live unit. When an entry has
                // no match, at most one unit is placed, and then the loop stops. So each side can
                // get at most one replacement per tick that passes the schedule check.
                while (found < waveUnits[side][50]) {
                    int slot;
                    if (world.playerSide == 1) {
                        slot = 51;
                    } else {
                        slot = 1;
                    }
                    byte unitType = waveUnits[side][found];
                    for (; slot <= (world.playerSide == 1 ? 100 : 50); slot++) {
                        // The value plus one, masked to a byte, is greater than 1. This rules out
                        // both 0 and -1 (255) in that field, so only slots with any other value
                        // count as present.
                        if ((unitData[slot + 5454] + 1 & 0xff) > 1 && unitData[slot + 5656] == unitType
                                && unitData[slot + 6666] == side
                                && (1L << slot - (world.playerSide == 1 ? 51 : 1) & usedMask) == 0L) {
                            usedMask |= 1L << slot - (world.playerSide == 1 ? 51 : 1);
                            break;
                        }
                    }
                    if (slot <= (world.playerSide == 1 ? 100 : 50)) {
                        found++;
                        continue;
                    }
                    byte areaSet = data[dataIndex[109] + unitType];
                    // Up to 20 random positions are tried. If all of them hit occupied cells, the
                    // unit stays missing until this side's next slot.
                    for (int attempt = 0; attempt < 20; attempt++) {
                        // Each random value is masked to 16 bits before the modulo, so it is never
                        // negative and the index stays within range. A rectangle count or size of
                        // zero would throw here.
                        int area = (random.nextInt() & 0xffff) % spawnAreas[areaSet][side][20];
                        int col = spawnAreas[areaSet][side][area * 4]
                                + (random.nextInt() & 0xffff) % spawnAreas[areaSet][side][area * 4 + 2];
                        byte top = spawnAreas[areaSet][side][area * 4 + 1];
                        int row = (random.nextInt() & 0xffff) % spawnAreas[areaSet][side][area * 4 + 3] + top;
                        boolean free = true;
                        // The scan covers the unit's footprint plus one cell all around. A placed
                        // unit therefore never touches an occupied cell.
                        for (int x = col - 1; x <= world.unitSizes[18][unitType] + col && free; x++) {
                            for (int y = row - 1; y <= world.unitSizes[19][unitType] + row && free; y++) {
                                if (occupancy[y][x] != 0) {
                                    free = false;
                                }
                            }
                        }
                        if (free) {
                            screen.placeBuilding(unitType, col, row, world.playerSide, side, false);
                            break;
                        }
                    }
                    break;
                }
                if (!waveComplete[side]) {
                    // Once true, this flag is never set back here. The check compares the match
                    // count with the next wave's start offset in the same table, not with the
                    // current wave's length.
                    waveComplete[side] = found >= data[dataIndex[108] + waveIndex[side] + 1];
                }
            }
        }
    }
}
