package com.jalrorel.game.artofwar2.s0;

import java.lang.reflect.Array;
import java.util.Random;

public final class BattleAi {
    static byte sharedMode;
    public static String statusText = null;
    public static String[] statusLines = null;
    public static boolean messageShown = false;
    int missileHead;
    int missileCount;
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
    int currentSide;
    int currentUnit;
    int slotIndex;
    int targetRange;
    int targetDistance;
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
    private int chosenDistance;
    private int candidateDistance;
    private int candidateX;
    private int candidateY;
    private int candidateDx;
    private int candidateDy;
    private int scanMinX;
    private int scanMaxX;
    private int scanMinY;
    private int scanMaxY;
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
    private int wordIndex;
    private int wordMask;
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
    GameScreen world;
    short[][] layers;
    private byte[] data;
    private short[] dataIndex;
    private short[] shortData;
    private short[] shortIndex;
    private byte[] unitData;
    private short[][] sideStats;
    private byte[][] tileTable;
    private byte[][] effectData;
    private byte[][] effectGrid;
    private byte[][] typeStats;
    private byte[][] weaponStats;
    private short[][] occupancy;
    private byte[][] decorGrid;
    private byte[] decorNext;
    private byte[][] decorData;
    private byte[] commandGroups;
    private byte[] frameGroups;

    public BattleAi(GameScreen world) {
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
        init();
        layers = this.world.rowTable;
        data = this.world.flagBytes;
        dataIndex = this.world.textBuffer;
        shortData = this.world.glyphOffsets;
        shortIndex = this.world.glyphWidths;
        unitData = this.world.scratchBuffer;
        sideStats = this.world.effectTable;
        tileTable = this.world.stringsTable;
        effectData = this.world.dialogText;
        effectGrid = this.world.flagTable;
        typeStats = this.world.spriteBanks;
        weaponStats = this.world.sfxTable;
        occupancy = this.world.tileValues;
        // Any one of these settings drops the asset cache and loads the default asset set again.
        if (this.world.mapView.hasPlatformA || this.world.mapView.hasPlatformB || this.world.mapView.hasPlatformC
                || this.world.mapView.hasPlatformD) {
            GameConfig.supportUrl = null;
            GameConfig.marketUrl = GameConfig.storeUrl = GameConfig.getNonBlank(GameConfig.decodedText);
        }
        decorGrid = this.world.unitBytes;
        decorNext = this.world.itemBytes;
        decorData = this.world.unitRows;
        commandGroups = new byte[]{0, 0, 3, 3, 0, 1, 1, 2, 2, 3, 9, 4, 4, 5, 6, 7, 7, 7, 8, 8, 7, 8, -1, 1, 1};
        frameGroups = new byte[]{2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 2, 2, -1, -1, -1, -1, -1, 3, 3, 3, 3, 3, 3, 3, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    }

    private void updateAi() {
        restoreWaveUnits();
        checkLaneTriggers();
        if (world.previousState == 1) {
            launchLaneAttacks();
        }
        if (!aiDisabled) {
            assignPendingUnits();
        }
        // run every script command whose delay has passed
        while (commandIndex < commandCount
                && world.frameCounter >= lastCommandTime + (commands[4][commandIndex] & 0xff) * 10) {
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
            lastCommandTime = world.frameCounter;
        }
        fireArrows();
        triggerTimedEvents();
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
                orderTimes[commands[5][commandIndex]] = world.frameCounter;
                break;
            case 21:
                sideFocus[commands[5][commandIndex]] = commands[3][commandIndex];
                focusTimes[commands[5][commandIndex]] = world.frameCounter;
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
                screen.hoverIndex = commands[1][commandIndex];
                screen.baseScore = commands[2][commandIndex];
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
                    if (spawnOverride != 0 && sideStats[world.lastState][0] + spawnOverride > 50) {
                        break;
                    }
                    // The group picks which tables to use. Group 0 uses both, group 1 only the
                    // first, group 2 only the second, and group 3 none.
                    loopIndex = groupMode / 2;
                    while (loopIndex < 2 - (groupMode & 1)) {
                        int tableIndex = side * 4 + 116 + loopIndex * 2;
                        spawnIndex = 0;
                        while (spawnIndex < data[dataIndex[loopIndex + 114] + unitClass]
                                * (screen.difficulty > 0 ? side == world.previousState ? playerSpawnRate : enemySpawnRate : (byte) 10) / 10
                                && (spawnOverride != 0 || side != world.lastState
                                        || sideStats[side][0] < data[dataIndex[130] + screen.bonusIndex])) {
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
                screen.currentLevel2 = (byte) (commands[3][commandIndex] + screen.statusC);
                break;
            case 29:
                reinforcementMode = commands[3][commandIndex];
                if (screen.currentLevel2 < 0) {
                    screen.currentLevel2 = 50;
                    break;
                }
                screen.lockIndex = 50;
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
                screen.extraFlag = (byte) (commands[3][commandIndex] + screen.statusC);
                break;
            case 35:
                // The range of slots to change depends on the sides. Script sides below 3, when
                // the player is side 1, use slots 51 to 100. In every other case they use slots 1
                // to 50.
                for (loopIndex = commands[5][commandIndex] < 3 && world.previousState == 1 ? 51 : 1;
                        loopIndex <= (commands[5][commandIndex] < 3 && world.previousState == 1 ? 100 : 50); loopIndex++) {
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
                                        occupancy[row][col] = world.previousState == 1 ? (short) 1101 : (short) 1001;
                                        // The strict comparisons leave out the first column and
                                        // row of the view, so a change there does not cause a
                                        // redraw.
                                        if (col > viewCol && row > viewRow && col < viewCol + 8 && row < viewRow + viewRows) {
                                            screen.animState = 4;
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
                    setPhase(commands[3][commandIndex] & 0xff);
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
                        spawnDecoration(commands[5][commandIndex]);
                        loopIndex++;
                    }
                }
                break;
            case 36:
                screen.selectedUnit = -1;
                screen.mode = -1;
                screen.actionIndex = -1;
                screen.cursorCol = commands[1][commandIndex];
                screen.cursorTileY = commands[2][commandIndex];
                screen.centerViewport();
                break;
            case 37:
                strikeStage = 0;
                strikeRadius = commands[3][commandIndex];
                strikeX = commands[1][commandIndex];
                strikeY = commands[2][commandIndex];
                // The strike is applied once for each of the two sides.
                strikeSide = 0;
                markThreatRange(strikeX, strikeY, strikeRadius);
                strikeSide = 1;
                markThreatRange(strikeX, strikeY, strikeRadius);
                break;
            case 38:
                spawnOverride = commands[3][commandIndex];
                break;
            case 39:
                if (screen.paused) {
                    screen.currentLevel2 = (byte) (commands[3][commandIndex] + screen.statusC);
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
                    && world.frameCounter % (waveComplete[side] ? screen.difficulty == 0 ? 800 : 300 : 200) / 10 == side + 1) {
                int found = 0;
                long usedMask = 0L;
                // Each pass of this loop matches one wave entry to a live unit. When an entry has
                // no match, at most one unit is placed, and then the loop stops. So each side can
                // get at most one replacement per tick that passes the schedule check.
                while (found < waveUnits[side][50]) {
                    int slot;
                    if (world.previousState == 1) {
                        slot = 51;
                    } else {
                        slot = 1;
                    }
                    byte unitType = waveUnits[side][found];
                    for (; slot <= (world.previousState == 1 ? 100 : 50); slot++) {
                        // The value plus one, masked to a byte, is greater than 1. This rules out
                        // both 0 and -1 (255) in that field, so only slots with any other value
                        // count as present.
                        if ((unitData[slot + 5454] + 1 & 0xff) > 1 && unitData[slot + 5656] == unitType
                                && unitData[slot + 6666] == side
                                && (1L << slot - (world.previousState == 1 ? 51 : 1) & usedMask) == 0L) {
                            usedMask |= 1L << slot - (world.previousState == 1 ? 51 : 1);
                            break;
                        }
                    }
                    if (slot <= (world.previousState == 1 ? 100 : 50)) {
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
                        for (int x = col - 1; x <= world.textTable[18][unitType] + col && free; x++) {
                            for (int y = row - 1; y <= world.textTable[19][unitType] + row && free; y++) {
                                if (occupancy[y][x] != 0) {
                                    free = false;
                                }
                            }
                        }
                        if (free) {
                            screen.spawnUnit(unitType, col, row, world.previousState, side, false);
                            break;
                        }
                    }
                    break;
                }
                if (!waveComplete[side]) {
                    // Once true, this flag is never set back here.
                    waveComplete[side] = found >= waveUnits[side][50];
                }
            }
        }
    }

    private void checkLaneTriggers() {
        for (int i1 = 0; i1 < 3; i1++) {
            // Each lane is checked once per 200-frame cycle, while frameCounter % 200 falls in
            // 70..79, 80..89 or 90..99 for lanes 0, 1 and 2, and only while its delay counter is
            // positive.
            if (this.blocked[i1] && this.waveEnabled[i1] > 0 && this.world.frameCounter % 200 / 10 == i1 + 7) {
                this.sideActive[i1] = false;
                // The unit slots scanned belong to the side opposite the one previousState picks:
                // slots 1..50 when it is 1, otherwise 51..100.
                int i2 = this.world.previousState == 1 ? 1 : 51;

                while (i2 <= (this.world.previousState == 1 ? 50 : 100) && !this.sideActive[i1]) {
                    if (this.unitData[i2 + 1616] > 0) {
                        // Index 8 of a trigger-area row holds the rectangle count; each rectangle
                        // takes four bytes as minX, minY, maxX, maxY, all inclusive.
                        for (int i4 = 0; i4 < this.sideTargets[i1][8]; ++i4) {
                            if (this.unitData[i2 + 0] >= this.sideTargets[i1][i4 * 4]) {
                                if (this.unitData[i2 + 101] >= this.sideTargets[i1][i4 * 4 + 1]) {
                                    if (this.unitData[i2 + 0] <= this.sideTargets[i1][i4 * 4 + 2]) {
                                        if (this.unitData[i2 + 101] <= this.sideTargets[i1][i4 * 4 + 3]) {
                                            this.sideActive[i1] = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    ++i2;
                }

                if (!this.sideActive[i1]) {
                    boolean flag1 = false;

                    // Occupy the first free cell of the lane's spawn rectangles.
                    for (int i5 = 0; i5 < this.blockAreas[i1][40] && !flag1; ++i5) {
                        for (int i6 = this.blockAreas[i1][i5 * 4]; i6 < this.blockAreas[i1][i5 * 4] + this.blockAreas[i1][i5 * 4 + 2] && !flag1; ++i6) {
                            for (int i7 = this.blockAreas[i1][i5 * 4 + 1]; i7 < this.blockAreas[i1][i5 * 4 + 1] + this.blockAreas[i1][i5 * 4 + 3] && !flag1; ++i7) {
                                if (this.occupancy[i7][i6] == 0) {
                                    // At most one cell per lane per cycle is filled, because flag1
                                    // stops all three loops after the first empty cell.
                                    this.occupancy[i7][i6] = (short) (this.world.previousState == 1 ? 1101 : 1001);
                                    // The strict comparisons keep the view's first row and column
                                    // out of the on-screen check.
                                    if (i6 > this.viewCol && i7 > this.viewRow && i6 < this.viewCol + 8 && i7 < this.viewRow + this.viewRows) {
                                        this.screen.animState = 4;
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
            if (this.reinforceAreas[i1][40] > 0 && this.waveEnabled[i1] > 0 && this.world.frameCounter % 100 / 10 == i1 + 4 && !this.sideActive[i1]) {
                // Each lane is tried only in its own tenth of a 100-frame cycle: lanes 0, 1 and 2
                // fire when frameCounter % 100 is in 40..49, 50..59 and 60..69, and never while
                // the lane's trigger area holds an enemy.
                this.spawnDecoration(i1);
            }
        }
    }

    private void assignPendingUnits() {
        if (this.world.frameCounter % 420 / 10 == 12) {
            // This runs only while frameCounter % 420 is in 120..129, and it stops at the first
            // unit for which no target bit could be found.
            for (int i = this.world.previousState == 1 ? 51 : 1; i <= (this.world.previousState == 1 ? 100 : 50) && !this.aiDisabled; i++) {
                // The roll passes 4 times in 10 with difficulty 0, 8 with difficulty 1, and always
                // from difficulty 2.
                if ((this.unitData[i + 5454] + 1 & 255) > 1 && (this.unitData[i + 5656] == 4 || this.unitData[i + 5656] == 12) && this.unitData[i + 6868] < 0 && (this.random.nextInt() & 0xffff) % 10 < (this.screen.difficulty + 1) * 4) {
                    this.aiDisabled = true;

                    // Take the first target bit that is available and neither assigned nor reserved.
                    for (int i2 = this.world.previousState == 1 ? 24 : 0; i2 < (this.world.previousState == 1 ? 48 : 24); i2++) {
                        if ((this.unlockedMask & 1L << i2) == 0L && (this.researchMask & 1L << i2) != 0L && (this.bonusMask & 1L << i2) == 0L) {
                            this.unitData[i + 6868] = (byte) i2;
                            this.unitData[i + 6767] = 100;
                            this.unlockedMask |= 1L << i2;
                            this.aiDisabled = false;
                            break;
                        }
                    }
                }
            }
        }

    }

    private void fireArrows() {
        for (int lane = 0; lane < 3; lane++) {
            if (this.orderTimes[lane] <= this.world.frameCounter) {
                // The reload time shrinks as difficulty rises: difficulty 0 gives 1500 frames, 1
                // gives 1125, 2 gives 750 and 3 gives 375.
                this.orderTimes[lane] = this.world.frameCounter + (4 - this.screen.difficulty) * 1500 / 4;

                for (int side = 0; side < 2; side++) {
                    if (this.sideOrders[side][lane] >= 0) {
                        for (int unit = this.world.previousState == 1 ? 51 : 1; unit <= (this.world.previousState == 1 ? 100 : 50); unit++) {
                            if ((this.unitData[unit + 5454] + 1 & 255) > 1 && this.unitData[unit + 6666] == lane && this.data[this.dataIndex[94] + this.unitData[unit + 5656]] > 3 && this.unitData[unit + 6767] < 0) {
                                // Only unit kinds whose table value is above 3 shoot here, and the
                                // value minus 4 picks the side (0 or 1) whose reserve slot feeds
                                // it.
                                int i4 = this.data[this.dataIndex[94] + this.unitData[unit + 5656]] - 4;
                                if (side == i4) {
                                    byte unitId = this.sideOrders[side][lane];
                                    this.unitData[unit + 6767] = this.findFreeRun(1);
                                    if (this.unitData[unit + 6767] >= 0) {
                                        // The damage is taken at random from the range of entries
                                        // for unitId / 3. The masked roll is never negative, but
                                        // if two neighbouring bounds are equal the modulo divides
                                        // by zero and throws.
                                        this.queueType[this.unitData[unit + 6767]] = this.data[this.dataIndex[i4 * 2 + 110] + this.data[this.dataIndex[i4 * 2 + 111] + unitId / 3] + (this.random.nextInt() & '\uffff') % (this.data[this.dataIndex[i4 * 2 + 111] + unitId / 3 + 1] - this.data[this.dataIndex[i4 * 2 + 111] + unitId / 3])];
                                        // On difficulty 0 the speed factor is 10/10, so the table
                                        // speed is used as it stands. Otherwise it is scaled by
                                        // playerSpawnRate / 10, so a value of 5 halves it.
                                        this.queueCol[this.unitData[unit + 6767]] = (byte) (this.data[this.dataIndex[i4 + 114] + unitId % 3] * (this.screen.difficulty > 0 ? this.playerSpawnRate : 10) / 10);
                                        this.queueRow[this.unitData[unit + 6767]] = (byte) unit;
                                    }

                                    // The queue advances only when the unit's destination equals
                                    // its anchor plus the table offsets. Index 8 holds the entry
                                    // count and index 9 the next entry, which wraps around.
                                    if (this.waypoints[lane][8] > 0 && this.unitData[unit + 6161] == this.unitData[unit + 6363] + this.world.textTable[18][this.unitData[unit + 5656]] - 1 && this.unitData[unit + 6262] == this.unitData[unit + 6464] + this.world.textTable[19][this.unitData[unit + 5656]]) {
                                        this.unitData[unit + 6161] = this.waypoints[lane][this.waypoints[lane][9] * 2];
                                        this.unitData[unit + 6262] = this.waypoints[lane][this.waypoints[lane][9] * 2 + 1];
                                        this.waypoints[lane][9] = (byte) ((this.waypoints[lane][9] + 1) % this.waypoints[lane][8]);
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
            if (this.sideFocus[i1] >= 0 && this.focusTimes[i1] <= this.world.frameCounter) {
                this.assignGroupRoutes(i1);
                // The next event comes after interval × 200 frames plus a random 0..199; for
                // example, an interval of 2 gives a delay of 400 to 599 frames.
                this.focusTimes[i1] = this.world.frameCounter + this.sideFocus[i1] * 200 + (this.random.nextInt() & '\uffff') % 200;
            }
        }

    }

    private int getCellCost() {
        // A positive target value is a unit slot and a negative one is a projectile index, which
        // is why each case reads position from a different block.
        int i1 = (this.unitData[this.currentUnit + 5757] > 0 ? (int) this.unitData[this.unitData[this.currentUnit + 5757] + 0] : (int) this.unitData[-this.unitData[this.currentUnit + 5757] + 5252]) - this.unitData[this.currentUnit + 5252];
        int i2 = (this.unitData[this.currentUnit + 5757] > 0 ? (int) this.unitData[this.unitData[this.currentUnit + 5757] + 101] : (int) this.unitData[-this.unitData[this.currentUnit + 5757] + 5353]) - this.unitData[this.currentUnit + 5353];
        // The lookup table is a 31×31 grid covering offsets −15..15. The upper five bits hold the
        // cost; anything out of range costs 127.
        return Math.abs(i1) <= 15 && Math.abs(i2) <= 15 ? (this.data[this.dataIndex[4] + i1 + 15 + (i2 + 15) * 31] & 255) >> 3 : 127;
    }

    private int getCellFlags() {
        int i1 = (this.unitData[this.currentUnit + 5757] > 0 ? (int) this.unitData[this.unitData[this.currentUnit + 5757] + 0] : (int) this.unitData[-this.unitData[this.currentUnit + 5757] + 5252]) - this.unitData[this.currentUnit + 5252];
        int i2 = (this.unitData[this.currentUnit + 5757] > 0 ? (int) this.unitData[this.unitData[this.currentUnit + 5757] + 101] : (int) this.unitData[-this.unitData[this.currentUnit + 5757] + 5353]) - this.unitData[this.currentUnit + 5353];
        // The lower three bits of the same grid cell hold the flags, and these are 0 when the
        // target is out of range.
        return Math.abs(i1) <= 15 && Math.abs(i2) <= 15 ? this.data[this.dataIndex[4] + i1 + 15 + (i2 + 15) * 31] & 7 : 0;
    }

    private void planMovement() {
        if (this.typeStats[3][this.unitData[this.currentUnit + 2323]] > 0) {
            this.countdown = 0;

            while (this.countdown < 4) {
                // Pass 0 handles the unit's own target and passes 1 to 3 handle its secondary
                // slots, which lie 101 bytes apart in unitData. A table value of −1 means the
                // unit has no such slot.
                if ((this.countdown != 0 || this.unitData[this.currentUnit + 1515] <= 0 && (this.unitData[this.currentUnit + 1919] <= 0 || this.unitData[this.currentUnit + 1919] > 100 || this.targetDistance > this.targetRange)) && (this.countdown <= 0 || this.data[this.dataIndex[34] + this.unitData[this.currentUnit + 2323] * 3 + this.countdown - 1] != -1 && (this.unitData[this.currentUnit + 1919] == 0 || this.unitData[this.currentUnit + 1919] != this.unitData[this.countdown * 101 + 1919 + this.currentUnit]) && (this.unitData[this.currentUnit + 1919] != 0 || this.unitData[this.countdown * 101 + 1919 + this.currentUnit] <= 0))) {
                    if (this.countdown > 0 && this.unitData[this.currentUnit + 1919] != 0 && this.unitData[this.currentUnit + 1919] <= 100 && this.unitData[this.countdown * 101 + 1919 + this.currentUnit] > 100) {
                        this.unitData[this.currentUnit + 2828] = (byte) (this.unitData[this.currentUnit + 2828] & ~(1 << this.countdown - 1));
                        this.unitData[this.countdown * 101 + 1919 + this.currentUnit] = 0;
                    }

                    if (this.countdown <= 0 || this.unitData[this.currentUnit + 1919] == 0 || this.targetDistance > this.weaponStats[1][this.data[this.dataIndex[34] + this.unitData[this.currentUnit + 2323] * 3 + this.countdown - 1]] || this.unitData[this.currentUnit + 1414] != 0 && !this.isFacingWithin(this.targetDirection(0), this.countdown)) {
                        int count1 = this.unitData[this.countdown * 101 + 1919 + this.currentUnit] != 0 && this.unitData[this.countdown * 101 + 1919 + this.currentUnit] <= 100 ? 2 : 4;
                        int i2;
                        // The constant is a bitmask of unit types; types not in it search up to
                        // the larger of the two range columns.
                        if (this.countdown == 0 && (114688 & 1 << this.unitData[this.currentUnit + 2323]) == 0) {
                            i2 = Math.max(this.typeStats[1][this.unitData[this.currentUnit + 2323]], this.typeStats[3][this.unitData[this.currentUnit + 2323]]);
                        } else if (this.countdown > 0) {
                            i2 = this.weaponStats[1][this.data[this.dataIndex[34] + this.unitData[this.currentUnit + 2323] * 3 + this.countdown - 1]];
                        } else {
                            i2 = this.typeStats[3][this.unitData[this.currentUnit + 2323]];
                        }

                        this.setSearchArea(this.unitData[this.currentUnit + 0], this.unitData[this.currentUnit + 101], i2);
                        // The branch index starts at the opposite side's parity and goes up by 2,
                        // so only branches of one parity are tried: up to 2 branches when the slot
                        // already holds a unit target (1..100), otherwise 4.
                        this.pathStartY = this.currentSide ^ 1;

                        while (this.pathStartY < count1) {
                            this.pathEndY = this.pathStartY;
                            if (this.findTarget(this.unitData[this.currentUnit + 0], this.unitData[this.currentUnit + 101], 0, i2, this.typeStats[3][this.unitData[this.currentUnit + 2323]])) {
                                this.placeUnit(this.currentUnit, this.countdown, true);
                                break;
                            }

                            this.pathStartY += 2;
                        }
                    } else {
                        if (this.unitData[this.countdown * 101 + 1919 + this.currentUnit] != this.unitData[this.currentUnit + 1919]) {
                            this.unitData[this.currentUnit + 2828] = (byte) (this.unitData[this.currentUnit + 2828] & ~(1 << this.countdown - 1));
                        }

                        this.unitData[this.countdown * 101 + 1919 + this.currentUnit] = this.unitData[this.currentUnit + 1919];
                        this.unitData[this.countdown * 101 + 3131 + this.currentUnit] = this.unitData[this.currentUnit + 3131];
                    }
                }

                this.countdown++;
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
            while (i2 < i3 && i1 > this.shortData[this.shortIndex[bucketRow + 0] + i2]) {
                ++i2;
            }
        } else {
            for (i2 = i3; i2 < i3 << 1 && i1 > this.shortData[this.shortIndex[bucketRow + 0] + i2 - i3]; ++i2) {
            }
        }

        return (byte) (i2 & (i3 << 1) - 1);
    }

    private byte searchPath(int srcY, int srcX, int dstY, int dstX) {
        try {
            this.candidateLists[0][0] = (byte) srcX;
            this.candidateLists[1][0] = (byte) srcY;
            this.defenderIndex = 1;
            this.tracePath(srcX, srcY, dstX, dstY);
            this.loopIndex = 0;

            while (this.loopIndex < this.round) {
                this.findPath();
                if (!this.sideAlerted[0] && !this.sideAlerted[1]) {
                    this.findNearestRoutePoint();
                    // A negative threatX means the waypoint comes from the origin list.
                    // Otherwise its low bit chooses one of the two route tables and the remaining
                    // bits give the index.
                    this.candidateLists[0][this.defenderIndex] = this.threatX < 0 ? this.sideGroups[0][0][this.loopIndex] : this.sideRoutes[this.sideModes[(this.threatX & 1) + 1]][0][this.threatX >> 1];
                    this.candidateLists[1][this.defenderIndex] = this.threatX < 0 ? this.sideGroups[0][1][this.loopIndex] : this.sideRoutes[this.sideModes[(this.threatX & 1) + 1]][1][this.threatX >> 1];
                    this.distanceX = 0;

                    // Restore the map cells marked during the search.
                    while (this.distanceX < this.round) {
                        if (this.sideGroups[1][0][this.distanceX] >= 0) {
                            this.world.paletteShort[this.sideGroups[1][1][this.distanceX]][this.sideGroups[1][0][this.distanceX]] = this.groupSizes[this.distanceX];
                        }

                        ++this.distanceX;
                    }

                    return (byte) this.defenderIndex;
                }

                // When both sides are blocked, the cheaper route is taken; otherwise the side that
                // is not blocked is taken.
                this.spawnIndex = this.sideAlerted[0] && this.sideBonuses[this.sideModes[1]] < this.sideBonuses[this.sideModes[2]] || !this.sideAlerted[1] ? 1 : 2;
                this.candidateLists[0][this.defenderIndex] = this.sideRoutes[this.sideModes[this.spawnIndex]][0][this.sideBonuses[this.sideModes[this.spawnIndex]] / 2];
                this.candidateLists[1][this.defenderIndex] = this.sideRoutes[this.sideModes[this.spawnIndex]][1][this.sideBonuses[this.sideModes[this.spawnIndex]] / 2];
                this.loopIndex = this.sideLevels[this.sideModes[this.spawnIndex]];
                ++this.defenderIndex;
                ++this.loopIndex;
            }

            this.distanceY = 0;
            this.candidateLists[0][this.defenderIndex] = (byte) dstX;
            this.candidateLists[1][this.defenderIndex] = (byte) dstY;
            this.distanceX = 0;

            while (this.distanceX < this.round) {
                if (this.sideGroups[1][0][this.distanceX] >= 0) {
                    this.world.paletteShort[this.sideGroups[1][1][this.distanceX]][this.sideGroups[1][0][this.distanceX]] = this.groupSizes[this.distanceX];
                }

                ++this.distanceX;
            }
        } catch (Exception e) {
        }

        return (byte) this.defenderIndex;
    }

    private byte walkPath(int srcY, int srcX, int dstY, int dstX, int maxSteps) {
        try {
            this.tracePath(srcX, srcY, dstX, dstY);
            this.loopIndex = 0;

            while (this.loopIndex < this.round) {
                this.findPath();
                if (!this.sideAlerted[0] && !this.sideAlerted[1]) {
                    this.findNearestRoutePoint();
                    if (this.threatX < 0) {
                        this.sideBonuses[this.sideModes[0]] = (byte) (this.sideGroups[0][2][this.loopIndex] + 1);
                    } else {
                        this.sideBonuses[this.sideModes[(this.threatX & 1) + 1]] = (byte) ((this.threatX >> 1) + 1);
                        this.sideAlerted[this.threatX & 1] = true;
                        this.mergeRoutes(false);
                        this.sideAlerted[this.threatX & 1] = false;
                    }
                    break;
                }

                this.mergeRoutes(true);
                // A route is capped so that the buffered steps plus the new steps stay below 50.
                if (this.sideBonuses[this.sideModes[0]] + maxSteps >= 50) {
                    break;
                }
                ++this.loopIndex;
            }

            this.distanceX = 0;
            while (this.distanceX < this.round) {
                if (this.sideGroups[1][0][this.distanceX] >= 0) {
                    this.world.paletteShort[this.sideGroups[1][1][this.distanceX]][this.sideGroups[1][0][this.distanceX]] = this.groupSizes[this.distanceX];
                }
                ++this.distanceX;
            }

            // The damage is counted before the cap is applied, so it records the full route
            // length.
            if (this.firstUpdate && this.sideBonuses[this.sideModes[0]] > 0) {
                this.retreatMode += this.sideBonuses[this.sideModes[0]];
            }

            if (this.sideBonuses[this.sideModes[0]] + maxSteps >= 50) {
                this.sideBonuses[this.sideModes[0]] = (byte) (50 - maxSteps);
            }

            // Copy the found path into the unit's path buffer.
            this.loopIndex = 0;
            while (this.loopIndex < this.sideBonuses[this.sideModes[0]]) {
                this.zoneGrid[0][this.currentUnit][this.loopIndex + maxSteps] = this.sideRoutes[this.sideModes[0]][0][this.loopIndex];
                this.zoneGrid[1][this.currentUnit][this.loopIndex + maxSteps] = this.sideRoutes[this.sideModes[0]][1][this.loopIndex];
                ++this.loopIndex;
            }

            // Resetting the step counters makes the unit start again at the beginning of the newly
            // copied route.
            this.unitData[this.currentUnit + 1010] = 0;
            this.unitData[this.currentUnit + 1313] = 0;
        } catch (Exception e) {
        }

        return this.sideBonuses[this.sideModes[0]];
    }

    private int spawnUnit(byte type, int cellX, int cellY, int team, int owner) {
        // Each side holds at most 50 units; side t uses slots t*50+1 .. (t+1)*50, and the target
        // cell has to be empty.
        if (this.sideStats[team][0] < 50 && this.occupancy[cellY][cellX] == 0) {
            for (byte unit = (byte) (team * 50 + 1); unit <= (team + 1) * 50; ++unit) {
                if (this.unitData[unit + 1616] == 0) {
                    byte x = (byte) cellX;
                    this.unitData[unit + 1717] = x;
                    this.unitData[unit + 0] = x;
                    byte y = (byte) cellY;
                    this.unitData[unit + 1818] = y;
                    this.unitData[unit + 101] = y;
                    this.unitData[unit + 202] = 0;
                    this.unitData[unit + 303] = 0;
                    this.unitData[unit + 2323] = type;
                    this.unitData[unit + 1616] = this.data[this.dataIndex[42] + type];
                    // All six animation phases start at the same random value in 0..7.
                    byte startPhase = (byte) (this.random.nextInt() & 7);
                    this.unitData[unit + 909] = startPhase;
                    this.unitData[unit + 808] = startPhase;
                    this.unitData[unit + 707] = startPhase;
                    this.unitData[unit + 606] = startPhase;
                    this.unitData[unit + 505] = startPhase;
                    this.unitData[unit + 404] = startPhase;
                    this.unitData[unit + 1111] = 0;
                    this.unitData[unit + 1212] = 0;
                    this.unitData[unit + 1313] = 0;
                    this.unitData[unit + 1414] = 0;
                    this.unitData[unit + 4545] = 0;
                    this.unitData[unit + 2222] = 0;
                    this.unitData[unit + 2121] = 0;
                    this.unitData[unit + 2020] = 0;
                    this.unitData[unit + 1919] = 0;
                    this.unitData[unit + 5050] = 0;
                    this.unitData[unit + 4949] = 0;
                    // selectedIndex is stored as a byte, so the serial wraps after 127.
                    this.unitData[unit + 3030] = this.world.selectedIndex++;
                    this.unitData[unit + 2424] = 0;
                    this.unitData[unit + 4848] = (byte) owner;
                    this.unitData[unit + 2727] = 0;
                    this.unitData[unit + 2626] = 0;
                    this.unitData[unit + 2525] = 0;
                    this.unitData[unit + 5151] = -1;
                    this.unitData[unit + 2828] = 0;
                    this.unitData[unit + 2929] = 0;
                    this.occupancy[cellY][cellX] = (short) unit;
                    ++this.sideStats[team][0];
                    this.linkBucket(unit);
                    return unit;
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
        if ((this.world.frameCounter + this.currentUnit) % this.weaponStats[2][type] == 0) {
            if (this.unitData[this.currentUnit + 5757] != 0) {
                this.updateAttackTarget(type);
            }

            if (this.unitData[this.currentUnit + 5757] == 0) {
                this.findTarget(type);
            }
        }

        if (this.unitData[this.currentUnit + 6969] >= 0 || this.unitData[this.currentUnit + 5757] != 0) {
            this.unitData[this.currentUnit + 6969]++;
            if (this.unitData[this.currentUnit + 6969] >= this.weaponStats[2][type]) {
                // The counter restarts at 0 while there is a target; with no target it parks at −1
                // and stops counting.
                this.unitData[this.currentUnit + 6969] = (byte) (this.unitData[this.currentUnit + 5757] != 0 ? 0 : -1);
            }
        }

        // Type 9 fires on phase 0 of each cycle and every other type fires on phase 1; shots stop
        // once the counter reaches the burst limit.
        if (this.unitData[this.currentUnit + 5757] != 0 && this.unitData[this.currentUnit + 6969] < this.data[this.dataIndex[46] + type] && this.unitData[this.currentUnit + 6969] % this.data[this.dataIndex[45] + type] == (type == 9 ? 0 : 1)) {
            this.launchMissile(this.unitData[this.currentUnit + 5252], this.unitData[this.currentUnit + 5353], this.data[this.dataIndex[62] + this.unitData[this.currentUnit + 5656] * 2], this.data[this.dataIndex[62] + this.unitData[this.currentUnit + 5656] * 2 + 1], this.unitData[this.currentUnit + 5757], -this.currentUnit, type, this.unitData[this.currentUnit + 5959], this.unitData[this.currentUnit + 5656] != 7 && this.unitData[this.currentUnit + 5656] != 14 ? i2 : 15, -1);
        }

    }

    private void retreatUnit(byte currentX, byte currentY) {
        // i3 is the number of steps left on the old route.
        int i3 = this.unitData[this.currentUnit + 1111] - this.unitData[this.currentUnit + 1010];
        byte i4 = this.zoneGrid[0][this.currentUnit][this.unitData[this.currentUnit + 1111] - 1];
        byte i5 = this.zoneGrid[1][this.currentUnit][this.unitData[this.currentUnit + 1111] - 1];
        this.retreatMode = 0;
        this.unitData[this.currentUnit + 1111] = this.stepUnit(this.unitData[this.currentUnit + 101], this.unitData[this.currentUnit + 0], i5, i4);
        // If the new route costs more than 10 steps beyond what was left, the unit is forced into
        // state 126 and replaced at its current cell instead.
        if (this.retreatMode > i3 + 10) {
            this.retreatY = 126;
            this.groupIndex = currentX;
            this.retreatX = currentY;
            this.placeUnit(this.currentUnit, 0, false);
        }

    }

	private void spawnUnitAt(byte col, byte row, byte offsetX, byte offsetY, byte stage) {
		// Slot 0 is never handed out, because a zero in decorNext marks the end of a chain;
		// oldestSlot 0 therefore means no candidate was found.
		int oldestSlot = 0;
		// Only entries whose stage is above 6 and which lie outside the visible window can be
		// reclaimed when the pool is full.
		byte oldestStage = 6;
		int slot = 1;
		while (slot < 90) {
			if (decorData[4][slot] >= 0) {
				if (decorData[5][slot] > oldestStage && (decorData[0][slot] < viewCol || decorData[0][slot] > viewCol + 8
						|| decorData[1][slot] < viewRow || decorData[1][slot] > viewRow + viewRows)) {
					oldestStage = decorData[5][slot];
					oldestSlot = slot;
				}
				// Pool full: free the most advanced off-screen entry and retry from its slot
				if (slot == 89 && oldestSlot != 0) {
					decorData[4][oldestSlot] = -1;
					// The freed entry must be unlinked from its cell's list: if it is not the
					// head, walk the chain to its predecessor and splice it out.
					if (decorGrid[decorData[1][oldestSlot]][decorData[0][oldestSlot]] != oldestSlot) {
						for (byte scan = decorGrid[decorData[1][oldestSlot]][decorData[0][oldestSlot]]; decorNext[scan] != 0; scan = decorNext[scan]) {
							if (decorNext[scan] == oldestSlot) {
								decorNext[scan] = decorNext[oldestSlot];
								break;
							}
						}
					} else {
						decorGrid[decorData[1][oldestSlot]][decorData[0][oldestSlot]] = decorNext[oldestSlot];
					}
					decorNext[oldestSlot] = 0;
					// Resets slot to one below the freed entry so the following increment lands on
					// it and the new entry is written there.
					slot = (byte) (oldestSlot - 1);
				}
				slot++;
				// Narrowing to byte keeps slot aligned with the byte-typed linked-list indexes in
				// head and decorNext.
				slot = (byte) slot;
				continue;
			}
			decorData[0][slot] = col;
			decorData[1][slot] = row;
			decorData[2][slot] = offsetX;
			decorData[3][slot] = offsetY;
			decorData[4][slot] = (byte) ((random.nextInt() & 0xffff) % 30);
			decorData[5][slot] = stage;
			// A random start frame within the stage's frame range cache[stage]..cache[stage+1] is
			// only drawn for stage 6 and above; earlier stages always start at frame 0.
			decorData[6][slot] = (byte) (stage < 6 ? 0 : (random.nextInt() & 0xffff) % (textIds[stage + 1] - textIds[stage]));
			decorNext[slot] = decorGrid[row][col];
			decorGrid[row][col] = (byte) slot;
			// Newly spawned entries are drawn at once when inside the view plus a one-cell margin;
			// the -90/-60 shift places the sprite relative to its 30x20-pixel cell.
			if (col >= viewCol - 1 && row >= viewRow - 1 && col <= viewCol + 8 && row <= viewRow + viewRows) {
				screen.layerIndex = 0;
				screen.placeGroup(decorData[6][slot] + textIds[stage], (col - world.savedFlag) * 30 + offsetX - 90,
						(row - world.lastFlag) * 20 + offsetY - 60);
			}
			break;
		}
	}

	private void addProjectile(byte col, byte row, byte offsetX, byte offsetY, int kind) {
		// Effects outside the view window plus a margin (3 columns left, 2 rows up) are dropped,
		// and so are new effects once all 50 slots are busy.
		if (col >= viewCol - 3 && row >= viewRow - 2 && col < viewCol + 8 && row < viewRow + viewRows) {
			for (int slot = 0; slot < 50; slot++) {
				if (effectData[1][slot] == -1) {
					effectData[1][slot] = 0;
					effectData[0][slot] = (byte) kind;
					// Cell coordinates are stored relative to the view, shifted by the margin so
					// they stay non-negative as indexes into effectGrid.
					effectData[2][slot] = (byte) (col - viewCol + 3);
					effectData[3][slot] = (byte) (row - viewRow + 2);
					// Jitters the offset by -1, 0 or +1 pixel; for example an offsetX of 10
					// becomes 9, 10 or 11.
					effectData[4][slot] = (byte) (offsetX - 1 + (random.nextInt() & 0xffff) % 3);
					effectData[5][slot] = (byte) (offsetY - 1 + (random.nextInt() & 0xffff) % 3);
					// Pushes the slot onto the head of that cell's effect list.
					effectData[6][slot] = effectGrid[effectData[3][slot]][effectData[2][slot]];
					effectGrid[effectData[3][slot]][effectData[2][slot]] = (byte) slot;
					return;
				}
			}
		}
	}

	private void setSearchArea(byte col, byte row, int radius) {
		// The 127 sentinel means no candidate yet; findTarget treats any smaller result as a hit.
		chosenDistance = 127;
		// Converts cell coordinates to 16-cell buckets clamped to 0..7; for example col 40 with
		// radius 10 spans buckets 1..3.
		scanMinX = clamp(col - radius >> 4, 0, 7);
		scanMaxX = clamp(col + radius >> 4, 0, 7);
		scanMinY = clamp(row - radius >> 4, 0, 7);
		scanMaxY = clamp(row + radius >> 4, 0, 7);
	}

	private void rallyNearby(byte col, byte row, int radius, int scanKind) {
		setSearchArea(col, row, radius);
		this.pathEndY = scanKind;
		findTarget(col, row, 1, radius, 0);
	}

	private void damageUnit(byte unit, int amount, int weaponClass) {
		// A unit takes damage only while its health is positive; on reaching zero it is set to -1
		// so that later hits and searches skip it.
		if (unitData[unit + 1616] > 0) {
			unitData[unit + 1616] -= amount;
			if (unitData[unit + 1616] <= 0) {
				unitData[unit + 1616] = -1;
				// For unit types in mask 0x403f the corpse value is picked at random from the
				// range for this weapon class; other types get 2 and also leave effects and
				// debris.
				unitData[unit + 1414] = (byte) ((1 << unitData[unit + 2323] & 0x403f) != 0
						? spriteIds[weaponClass] + (random.nextInt() & 0xffff) % baseCosts[weaponClass] + 10 - 231 : 2);
				unitData[unit + 1313] = 0;
				if ((1 << unitData[unit + 2323] & 0x403f) == 0) {
					addProjectile(unitData[unit + 0], unitData[unit + 101], unitData[unit + 202], unitData[unit + 303],
							(random.nextInt() & 0xffff) % 4 + 11);
					addProjectile(unitData[unit + 0], unitData[unit + 101], unitData[unit + 202], unitData[unit + 303],
							(random.nextInt() & 0xffff) % 5 + 27);
					spawnUnitAt(unitData[unit + 0], unitData[unit + 101], unitData[unit + 202], unitData[unit + 303], (byte) 6);
				}
				unlinkUnit(unit);
			}
			// Hits on the player's side (50 units per side, ids from 1) reset the alert counter,
			// and the alert indicator is re-armed only when no alert was pending.
			if ((unit - 1) / 50 == world.previousState) {
				if (timer < 0) {
					screen.cellFlags[9] = 0;
				}
				timer = 0;
			}
		}
	}

	private void applyHit(int target, int attacker, int weaponType, int amount, int col, int row) {
		// Target ids above 100 stand for map objects, positive ids for units, and negative ids for
		// buildings.
		if (target > 100) {
			if (occupancy[row][col] >= 1001 && occupancy[row][col] <= 1200) {
				for (int kind = 0; kind < 2; kind++) {
					if (occupancy[row][col] >= shortData[shortIndex[2] + kind * 2]
							&& occupancy[row][col] <= shortData[shortIndex[2] + kind * 2 + 1]) {
						// Object values 1001..1200 carry damage in their last two digits; if
						// adding the hit wraps past 100, the object is destroyed.
						if ((occupancy[row][col] + amount / world.flagBytesCopy[kind] - 1001) % 100 < (occupancy[row][col] - 1001) % 100) {
							occupancy[row][col] = 0;
							spawnUnitAt((byte) col, (byte) row, (byte) 0, (byte) 0, (byte) 6);
							if (col >= viewCol && row >= viewRow && col < viewCol + 8 && row < viewRow + viewRows) {
								screen.animState = 4;
							}
						} else {
							occupancy[row][col] += amount / world.flagBytesCopy[kind];
							// The sprite is redrawn only when damage crosses a 20-point stage,
							// since every 20 points selects the next frame.
							if (amount / world.flagBytesCopy[kind] >= 20
									|| (occupancy[row][col] - amount / world.flagBytesCopy[kind] - 1001) % 20 > (occupancy[row][col] - 1001) % 20) {
								screen.layerIndex = 0;
								screen.drawSpriteLayer(screen.multipliers[occupancy[row][col] / 1101] + (occupancy[row][col] - 1001) % 100 / 20,
										(col - world.savedFlag) * 30, (row - world.lastFlag) * 20, 0, 0);
							}
						}
					}
				}
			}
		} else if (target > 0) {
			damageUnit((byte) target, amount, data[dataIndex[48] + weaponType]);
			// A unit that survives a hit from an enemy, and is neither blocked nor already busy,
			// turns to fight its attacker.
			if (weaponType != 22 && (target - 1) / 50 != (attacker - 1) / 50 && unitData[target + 1616] > 0
					&& unitData[target + 1515] == 0 && unitData[target + 1919] == 0) {
				this.retreatY = attacker;
				groupIndex = this.retreatY > 0 ? unitData[this.retreatY + 0] : unitData[-this.retreatY + 5252];
				retreatX = this.retreatY > 0 ? unitData[this.retreatY + 101] : unitData[-this.retreatY + 5353];
				placeUnit(target, 0, true);
			}
		} else {
			damageUnit((byte) -target, (byte) amount);
			if (weaponType != 22 && (-target - 1) / 50 != (attacker - 1) / 50 && unitData[-target + 5555] == 0) {
				unitData[-target + 5555] = (byte) attacker;
			}
		}
	}

	private void launchMissile(int fromCol, int fromRow, int fromX, int fromY, int target, int shooter, int weaponType,
			byte owner, int power, int slotHint) {
		// The missile is fired only if the target still belongs to the expected owner, so a slot
		// reused by another side is not hit.
		if (target > 100 || owner == (target > 0 ? unitData[target + 3030] : unitData[-target + 5858])) {
			int slot;
			if (slotHint < 0) {
				// Without a hint the missile goes at the ring tail; once 400 entries are in use
				// the oldest is overwritten and the start moves forward.
				slot = (missileHead + missileCount) % 400;
			} else {
				slot = slotHint;
			}
			int dx = (target > 0 ? target > 100 ? unitData[shooter + 1717] : unitData[target + 0] : unitData[-target + 5252]) - fromCol;
			int dy = (target > 0 ? target > 100 ? unitData[shooter + 1818] : unitData[target + 101] : unitData[-target + 5353]) - fromRow;
			// Types in mask 0x10000 never shoot at point-blank: adjacent offsets are doubled and a
			// zero offset becomes two columns.
			if ((0x10000 & 1 << unitData[shooter + 2323]) != 0) {
				if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
					dx *= 2;
					dy *= 2;
				}
				if (dx == 0 && dy == 0) {
					dx = 2;
				}
			}
			if (world.softTiles) {
				// Flight time comes from a 21-wide distance table indexed by |dy| and |dx|,
				// divided by weapon speed; slow mode doubles it.
				unitGoalRow[slot] = (byte) (data[dataIndex[5] + Math.abs(dy) * 21 + Math.abs(dx)] * 2
						/ data[dataIndex[38] + weaponType]);
			} else {
				unitGoalRow[slot] = (byte) (data[dataIndex[5] + Math.abs(dy) * 21 + Math.abs(dx)]
						/ data[dataIndex[38] + weaponType]);
			}
			int pixelDx = dx * 30 + (target > 0 ? target > 100 ? 0 : unitData[target + 202]
					: data[dataIndex[63] + unitData[-target + 5656] * 4]
					+ (fromCol * 7 + fromRow * 5 + shooter * 10) % data[dataIndex[63] + unitData[-target + 5656] * 4 + 2])
					- fromX;
			int pixelDy = dy * 20 + (target > 0 ? target > 100 ? 0 : unitData[target + 303]
					: data[dataIndex[63] + unitData[-target + 5656] * 4 + 1]
					+ (fromCol * 10 + fromRow * 7 + shooter * 5) % data[dataIndex[63] + unitData[-target + 5656] * 4 + 3])
					- fromY;
			unitPath[slot] = findBucket(pixelDx, pixelDy, data[dataIndex[51] + data[dataIndex[48] + weaponType]]);
			// The +1 keeps the division from failing when the flight time is zero.
			unitTimer[slot] = (byte) (pixelDx / (unitGoalRow[slot] + 1));
			unitGroup[slot] = (byte) (pixelDy / (unitGoalRow[slot] + 1));
			if (weaponType == 10) {
				if (world.softTiles) {
					unitGoalRow[slot] /= 2;
				}
				// For weapon type 10 the step uses an even divisor clamped to 2..6 and the speed
				// is limited to ±15 by ±10 pixels; its duration then follows the animation length.
				unitTimer[slot] = (byte) clamp(pixelDx / clamp(unitGoalRow[slot] + 1 & 0xfe, 2, 6), -15, 15);
				unitGroup[slot] = (byte) clamp(pixelDy / clamp(unitGoalRow[slot] + 1 & 0xfe, 2, 6), -10, 10);
				unitGoalRow[slot] = (byte) (world.spriteTable[6][59] - world.spriteTable[5][59] + 1);
			}
			unitTarget[slot] = (byte) target;
			unitOrder[slot] = owner;
			unitState[slot] = (byte) shooter;
			// Random spread
			if (data[dataIndex[39] + weaponType] != 0) {
				// Spread subtracts s minus a random value in 0..2s-1, giving a shift in -s+1..s.
				unitTimer[slot] -= data[dataIndex[39] + weaponType]
						- (random.nextInt() & 0xffff) % (data[dataIndex[39] + weaponType] * 2);
				unitGroup[slot] -= data[dataIndex[39] + weaponType]
						- (random.nextInt() & 0xffff) % (data[dataIndex[39] + weaponType] * 2);
			}
			unitType[slot] = (byte) fromCol;
			unitSide[slot] = (byte) fromRow;
			unitCol[slot] = (byte) fromX;
			unitRow[slot] = (byte) fromY;
			unitMorale[slot] = (byte) weaponType;
			unitFlags[slot] = (byte) power;
			unitGoalCol[slot] = 0;
			if (slotHint < 0) {
				if (data[dataIndex[48] + weaponType] == 2) {
					for (int point = 0; point < 4; point++) {
						byte[] trailX = sideUnitLists[0][point];
						sideUnitLists[1][point][slot] = 0;
						trailX[slot] = 0;
					}
				}
				missileCount++;
				if (missileCount > 400) {
					missileCount = 400;
					missileHead = (missileHead + 1) % 400;
				}
			}
		}
	}

	private void placeUnit(int unit, int order, boolean notify) {
		// Types with no attack reach do not take targets; when hit they only rally nearby allies.
		if (typeStats[3][unitData[unit + 2323]] <= 0) {
			if (order == 0 && notify) {
				rallyNearby(unitData[unit + 0], unitData[unit + 101], typeStats[1][unitData[unit + 2323]], (unit - 1) / 50);
			}
		} else {
			// Changing a numbered order's target clears that order's completion bit.
			if (order > 0 && unitData[order * 101 + 1919 + unit] != retreatY) {
				unitData[unit + 2828] &= ~(1 << order - 1);
			}
			unitData[order * 101 + 1919 + unit] = (byte) retreatY;
			if (retreatY <= 100) {
				unitData[order * 101 + 3131 + unit] = retreatY > 0 ? unitData[retreatY + 3030] : unitData[-retreatY + 5858];
			}
			if (order == 0) {
				unitData[unit + 1717] = (byte) groupIndex;
				unitData[unit + 1818] = (byte) retreatX;
				unitData[unit + 1111] = 0;
				unitData[unit + 707] = unitData[unit + 404];
				if (unit == currentUnit) {
					targetRange = unitData[currentUnit + 1919] != 0 ? typeStats[3][unitData[currentUnit + 2323]] : 0;
					targetDistance = rangeScoreOf(0);
				}
				if (notify) {
					rallyNearby(unitData[unit + 0], unitData[unit + 101], typeStats[1][unitData[unit + 2323]], (unit - 1) / 50);
				}
			}
		}
	}

	private boolean findTarget(byte col, byte row, int mode, int range, int pick) {
		int xOffset = pathEndY < 2 ? 0 : 5252;
		int yOffset = pathEndY < 2 ? 101 : 5353;
		int hpOffset = pathEndY < 2 ? 1616 : 5454;
		byte bestScore = -1;
		if (mode != 1) {
			retreatY = 0;
		}
		for (pathStartX = scanMinX; pathStartX <= scanMaxX; pathStartX++) {
			for (pathEndX = scanMinY; pathEndX <= scanMaxY; pathEndX++) {
				// Each bucket holds a linked list of object nodes; a negative index ends the list.
				for (pathLength = patterns[pathEndY][pathEndX][pathStartX]; pathLength >= 0; pathLength = patternLists[pathEndY][pathLength]) {
					pathStep = pathLength + data[dataIndex[10] + pathEndY];
					candidateX = pathEndY >= 2
							? clamp(col, unitData[pathStep + 6363],
									unitData[pathStep + 6363] + world.textTable[18][unitData[pathStep + 5656]] - 1)
							: unitData[pathStep + xOffset];
					candidateY = pathEndY >= 2
							? clamp(row, unitData[pathStep + 6464],
									unitData[pathStep + 6464] + world.textTable[19][unitData[pathStep + 5656]] - 1)
							: unitData[pathStep + yOffset];
					// Candidates must have been seen (unless fog mode is 2 or higher), and in fog
					// mode 2 they must also be visible now.
					if ((world.mode >= 2 || (world.spawnTable[1][candidateX >> 5][candidateY] >> (candidateX & 0x1f) & 1) != 0)
							&& (world.mode != 2 || (world.pointTable[candidateX >> 5][candidateY] >> (candidateX & 0x1f) & 1) != 0)) {
						candidateDx = candidateX - col;
						candidateDy = candidateY - row;
						// Offsets outside ±15 are folded to index 0 of the 31x31 table; the high
						// five bits hold the distance and the low three the direction.
						this.candidateDistance = (data[dataIndex[4] + (candidateDy >= -15 && candidateDy <= 15 ? candidateDy + 15 : 0) * 31
								+ (candidateDx >= -15 && candidateDx <= 15 ? candidateDx + 15 : 0)] & 0xff) >> 3;
						if (mode <= 0) {
							if ((unitData[pathStep + hpOffset] + 1 & 0xff) > 1 && this.candidateDistance <= range
									&& (mode < 0 || countdown == 0 || unitData[currentUnit + 1414] == 0
											|| isFacingWithin(data[dataIndex[4] + (candidateDy + 15) * 31 + 15 + candidateDx] & 7, countdown))) {
								// Rotates distances so 0 sorts last: with range 5, dist 1 becomes
								// 5, and 0 becomes 4.
								this.candidateDistance = (this.candidateDistance + range - 1) % (range + 1);
								byte score;
								if (pathEndY < 2) {
									score = data[dataIndex[42] + unitData[pathStep + 2323]];
								} else if (data[dataIndex[60] + unitData[pathStep + 5656]] >= 0) {
									score = 1;
								} else {
									score = 0;
								}
								if (score > bestScore || this.candidateDistance < chosenDistance && score == bestScore) {
									chosenDistance = this.candidateDistance;
									groupIndex = pathEndY >= 2 && pick > 1 ? unitData[pathStep + xOffset] : candidateX;
									retreatX = pathEndY >= 2 && pick > 1 ? unitData[pathStep + yOffset] : candidateY;
									// For building scans (pathEndY 2 or 3) the stored id is
									// negated, matching the negative-id convention for buildings.
									retreatY = pathStep * (1 - (pathEndY & 0xfe));
									bestScore = score;
								}
							}
						} else if (mode == 1) {
							if (this.candidateDistance <= range && unitData[pathStep + 1515] <= 0 && unitData[pathStep + 1919] == 0
									&& (unitData[pathStep + 2929] & 0x60) == 0) {
								placeUnit(pathStep, 0, false);
							}
						} else if (this.candidateDistance <= range) {
							// In sum mode retreatY accumulates health, and the search stops as
							// soon as it reaches the mode threshold.
							retreatY += unitData[pathStep + 1616];
							if (retreatY >= mode) {
								return true;
							}
						}
					}
				}
			}
		}
		return mode <= 1 && chosenDistance < 127;
	}

	private byte stepUnit(int fromX, int fromY, int toX, int toY) {
		this.defenseMode = 0;
		// Types in mask 0x1c000 do not path-find; they stop and mark themselves blocked.
		if ((0x1c000 & 1 << unitData[currentUnit + 2323]) == 0) {
			attackMode = searchPath(fromX, fromY, toX, toY);
			targetSide = 0;
			while (targetSide < attackMode) {
				byte moved = this.defenseMode;
				this.defenseMode = (byte) (walkPath(candidateLists[1][targetSide], candidateLists[0][targetSide],
						candidateLists[1][targetSide + 1], candidateLists[0][targetSide + 1], this.defenseMode) + moved);
				if (!sideAlerted[0] && !sideAlerted[1]) {
					break;
				}
				targetSide++;
			}
		} else {
			if (unitData[currentUnit + 1919] == 127) {
				return 0;
			}
			unitData[currentUnit + 1919] = 0;
			unitData[currentUnit + 1515] = 5;
		}

		// Count blocked turns; after five, give up the current waypoint
		if (this.defenseMode == 0 && unitData[currentUnit + 1919] == 0) {
			// Negative counts grow downward and positive ones upward, so either direction reaches
			// ±5 after five idle turns.
			unitData[currentUnit + 1515] += unitData[currentUnit + 1515] > 0 ? 1 : -1;
			if (unitData[currentUnit + 1515] >= 5 || unitData[currentUnit + 1515] <= -5) {
				// While a computer-controlled group is still waiting on its current waypoint, the
				// counter is held back instead of being reset.
				if (endFlag != 0 && currentSide == world.previousState
						&& unitData[currentUnit + 4646] == unitData[currentUnit + 4545] - 3
						&& sideTimes[unitData[currentUnit + 4848]] > world.frameCounter) {
					unitData[currentUnit + 1515] -= unitData[currentUnit + 1515] > 0 ? 1 : -1;
				} else {
					unitData[currentUnit + 1515] = 0;
					// Reaching the stored waypoint moves on to the next one; after the last, the
					// route is cleared.
					if (unitData[currentUnit + 4545] > 0 && unitData[currentUnit + 4646] >= 0
							&& unitData[currentUnit + 1717] == unitData[unitData[currentUnit + 4646] * 101 * 2 + 3535 + currentUnit]
							&& unitData[currentUnit + 1818] == unitData[unitData[currentUnit + 4646] * 101 * 2 + 3636 + currentUnit]) {
						unitData[currentUnit + 4646]++;
						if (unitData[currentUnit + 4646] >= unitData[currentUnit + 4545]) {
							unitData[currentUnit + 4545] = 0;
						}
					}
					unitData[currentUnit + 1717] = unitData[currentUnit + 0];
					unitData[currentUnit + 1818] = unitData[currentUnit + 101];
				}
			}
		}
		return this.defenseMode;
	}

	private void updateAttackTarget(byte rangeIndex) {
		byte target = unitData[currentUnit + 5757];
		int hpOffset = target > 0 ? 1616 : 5454;
		int ownerOffset = target > 0 ? 3030 : 5858;
		int absTarget = Math.abs(target);
		if ((unitData[hpOffset + absTarget] + 1 & 0xff) > 1 && unitData[currentUnit + 5959] == unitData[absTarget + ownerOffset]
				&& getCellCost() <= weaponStats[1][rangeIndex]) {
			unitData[currentUnit + 7070] = (byte) getCellFlags();
		} else {
			unitData[currentUnit + 5757] = 0;
		}
	}

	private void updateTrap(byte dx, byte dy) {
		if (decorGrid[dy][dx] < 0) {
			spawnUnitAt(dx, dy, unitCol[loopIndex], unitRow[loopIndex], (byte) 8);
		} else if (decorData[5][decorGrid[dy][dx]] >= 7) {
			// Each hit takes 15 from the timer; on underflow the stage drops and 30 is added back,
			// until stage 7 is reached.
			decorData[4][decorGrid[dy][dx]] -= 15;
			if (decorData[4][decorGrid[dy][dx]] < 0) {
				if (decorData[5][decorGrid[dy][dx]] > 7) {
					decorData[5][decorGrid[dy][dx]]--;
					decorData[4][decorGrid[dy][dx]] += 30;
					if (dx >= viewCol - 1 && dy >= viewRow - 1 && dx <= viewCol + 8 && dy <= viewRow + viewRows) {
						screen.layerIndex = 0;
						screen.placeGroup(textIds[decorData[5][decorGrid[dy][dx]]] + decorData[6][decorGrid[dy][dx]],
								(dx - world.savedFlag) * 30 + unitCol[loopIndex] - 90,
								(dy - world.lastFlag) * 20 + unitRow[loopIndex] - 60);
					}
				} else {
					decorData[4][decorGrid[dy][dx]] = 0;
				}
			}
		}
	}

	private void setDirection(int dx, int dy) {
		stage = 0;
		if (dx > 0) {
			stage += 4;
		} else {
			dx *= -1;
		}
		if (dy > 0) {
			stage += 2;
		} else {
			dy *= -1;
		}
		// The direction bits are 4 for positive dx, 2 for positive dy and 1 when the motion is
		// mostly horizontal; sideMorale keeps the major-minus-minor and the minor offset, as for a
		// line-stepping routine.
		if (dx > dy) {
			stage++;
			sideMorale[0] = (byte) (dx - dy);
			sideMorale[1] = (byte) dy;
		} else {
			sideMorale[0] = (byte) (dy - dx);
			sideMorale[1] = (byte) dx;
		}
	}

    // Joins the two side routes around the current blocked segment into one route.
    private void mergeRoutes(boolean extend) {
        if (!sideAlerted[0] || sideBonuses[sideModes[1]] > sideBonuses[sideModes[2]] && sideAlerted[1]) {
            // Swap the two side routes so that sideModes[2] holds the shorter one, or the only
            // allowed one when route 0 is not allowed.
            unitIndex = sideModes[1];
            sideModes[1] = sideModes[2];
            sideModes[2] = (byte) unitIndex;
        }
        unitIndex = 0;
        // Copy the main route up to and including the step before the blocked segment;
        // sideModes[2] is reused as scratch for the merged route.
        while (unitIndex <= sideGroups[0][2][loopIndex]) {
            sideRoutes[sideModes[2]][0][unitIndex] = sideRoutes[sideModes[0]][0][unitIndex];
            sideRoutes[sideModes[2]][1][unitIndex] = sideRoutes[sideModes[0]][1][unitIndex];
            unitIndex++;
        }
        sideBonuses[sideModes[2]] = (byte) (sideGroups[0][2][loopIndex] + 1);
        unitIndex = 0;
        // Append the chosen side route while keeping the total below the 50-step capacity of each
        // path row.
        while (unitIndex <= sideBonuses[sideModes[1]] && unitIndex + sideBonuses[sideModes[2]] < 50) {
            sideRoutes[sideModes[2]][0][unitIndex + sideBonuses[sideModes[2]]] = sideRoutes[sideModes[1]][0][unitIndex];
            sideRoutes[sideModes[2]][1][unitIndex + sideBonuses[sideModes[2]]] = sideRoutes[sideModes[1]][1][unitIndex];
            unitIndex++;
        }
        // The length is clamped to 0..50 because the copy above stops at 50 entries; for example
        // 30 + 28 gives 50, not 58.
        sideBonuses[sideModes[2]] = (byte) clamp(sideBonuses[sideModes[2]] + sideBonuses[sideModes[1]], 0, 50);
        // Rotate the merged route into slot 0 so that later passes treat it as the main route.
        unitIndex = sideModes[0];
        sideModes[0] = sideModes[2];
        sideModes[2] = (byte) unitIndex;
        if (extend && sideBonuses[sideModes[0]] < 50) {
            attackerIndex = sideGroups[1][2][sideLevels[sideModes[1]]];
            // shift is how far the later segment indices move. With side length 12, re-entry index
            // 8 and block start 5, the shift is 12 - 8 + 5 + 1 = 10.
            defenderIndex = sideBonuses[sideModes[1]] - attackerIndex + sideGroups[0][2][loopIndex] + 1;
            unitIndex = 0;
            // Append the rest of the old main route, starting from the point where the side route
            // rejoins it, still capped at 50 steps.
            while (unitIndex <= sideBonuses[sideModes[2]] - attackerIndex && unitIndex + sideBonuses[sideModes[0]] < 50) {
                sideRoutes[sideModes[0]][0][unitIndex + sideBonuses[sideModes[0]]] = sideRoutes[sideModes[2]][0][unitIndex + attackerIndex];
                sideRoutes[sideModes[0]][1][unitIndex + sideBonuses[sideModes[0]]] = sideRoutes[sideModes[2]][1][unitIndex + attackerIndex];
                unitIndex++;
            }
            sideBonuses[sideModes[0]] = (byte) clamp(sideBonuses[sideModes[0]] + sideBonuses[sideModes[2]] - attackerIndex, 0, 50);
            loopIndex = sideLevels[sideModes[1]];
            unitIndex = loopIndex + 1;
            // Only segments after the one just handled are renumbered, because they now sit shift
            // steps further along the merged route.
            while (unitIndex < round) {
                sideGroups[0][2][unitIndex] += defenderIndex;
                sideGroups[1][2][unitIndex] += defenderIndex;
                unitIndex++;
            }
        }
    }

    // Returns 1 when the cell blocks the current unit, else 0.
    private byte tileCost(int x, int y) {
        // Checks run in order, and the first match decides the result. The unit's own cell never
        // blocks. Cells hidden from the active side do not block. Decoration values 121..123 do
        // not block. Enemy cells do not block while firstUpdate is false. An enemy cell is
        // passable only when both unit types fall in the paired bit masks.
        return occupancy[y][x] == currentUnit ? (byte) 0
                : world.mode < 2 && currentSide == world.lastState && (world.spawnTable[0][x >> 5][y] >> (x & 0x1f) & 1) == 0 ? (byte) 0
                : world.mode == 2 && currentSide == world.lastState && (world.pointTable[x >> 5][y] >> (x & 0x1f) & 1) == 0 ? (byte) 0
                : occupancy[y][x] >= 121 && occupancy[y][x] <= 123 ? (byte) 0
                : !firstUpdate && occupancy[y][x] >= shortData[shortIndex[2] + (currentSide ^ 1) * 2] && occupancy[y][x] <= shortData[shortIndex[2] + (currentSide ^ 1) * 2 + 1] ? (byte) 0
                : occupancy[y][x] > (currentSide ^ 1) * 50 && occupancy[y][x] <= ((currentSide ^ 1) + 1) * 50
                && (1 << unitData[occupancy[y][x] + 2323] & 0x403f) != 0 && (1 << unitData[currentUnit + 2323] & 0x3f80) != 0 ? (byte) 0 : (byte) 1;
    }

    private void findTarget(byte type) {
        // The clamp result is discarded. Targets are searched on side^1 and then every second side
        // up to 3.
        byte targetType = weaponStats[1][type];
        clamp(unitData[currentUnit + 5252], unitData[currentUnit + 5353], (int) targetType);
        pathStartY = currentSide ^ 1;
        while (pathStartY < 4) {
            pathEndY = pathStartY;
            if (findTarget(unitData[currentUnit + 5252], unitData[currentUnit + 5353], -1, targetType, 0)) {
                unitData[currentUnit + 5757] = (byte) retreatY;
                // A positive id is a unit and its value comes from the unit table. A non-positive
                // id is read at offset 5858 using its negated value.
                unitData[currentUnit + 5959] = retreatY > 0 ? unitData[retreatY + 3030] : unitData[-retreatY + 5858];
                unitData[currentUnit + 7070] = (byte) getCellFlags();
                break;
            }
            pathStartY += 2;
        }
    }

    // Damages everything within the effect radius around (x, y), reduced by armor.
    private void applyAreaEffect(byte x, byte y) {
        // The effect covers a square of half-size r taken from the table. r = 1 gives a 3x3 area.
        for (int dx = -data[dataIndex[69] + score]; dx <= data[dataIndex[69] + score]; dx++) {
            for (int dy = -data[dataIndex[69] + score]; dy <= data[dataIndex[69] + score]; dy++) {
                int cellX = x + dx;
                int cellY = y + dy;
                if (cellX >= 0 && cellY >= 0 && cellX < mode && cellY < this.state && (occupancy[cellY][cellX] >= 1 && occupancy[cellY][cellX] <= 100
                        || -occupancy[cellY][cellX] >= 1 && -occupancy[cellY][cellX] <= 100 || occupancy[cellY][cellX] >= 1001 && occupancy[cellY][cellX] <= 1200)) {
                    byte armor;
                    if (occupancy[cellY][cellX] > 100) {
                        armor = 0;
                    } else if (occupancy[cellY][cellX] > 0) {
                        armor = typeStats[2][unitData[occupancy[cellY][cellX] + 2323]];
                    } else {
                        // Negative cells use per-side armor, and every 50 ids form one side. For
                        // example, -51 maps to (51 - 1) / 50 = side 1.
                        armor = sideAttackCount[(-occupancy[cellY][cellX] - 1) / 50];
                    }
                    // Falloff is read from a (r+1)-wide grid indexed by |dy| and |dx|. With r = 1
                    // the cell at |dx| = 1, |dy| = 1 reads entry 1*2 + 1 = 3.
                    int damage = data[dataIndex[68] + score] * data[dataIndex[score + 70] + Math.abs(dy) * (data[dataIndex[69] + score] + 1) + Math.abs(dx)] / 12;
                    // Damage is the lower of the percentage reduction and the flat reduction,
                    // never below 1. Armor 3 on damage 20 gives min(14, 17) = 14.
                    applyHit(occupancy[cellY][cellX], 0, 22, Math.max(Math.min((10 - armor) * damage / 10, damage - armor), 1), cellX, cellY);
                }
            }
        }
        // Adds a random value in [low, high) from the effect's pair. This requires high > low,
        // otherwise the modulo divides by zero.
        addProjectile(x, y, (byte) 0, (byte) 0, levelThresholds[sideOrder[score]] + (random.nextInt() & 0xffff) % (levelThresholds[sideOrder[score] + 1] - levelThresholds[sideOrder[score]]));
        updateTrap(x, y);
    }

    // Walks a growing spiral around (x, y) and stores the first empty cell in freeCellX/freeCellY.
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
                    if (offset[0] + x >= 0 && offset[0] + x < mode && offset[1] + y >= 0 && offset[1] + y < this.state
                            && occupancy[offset[1] + y][offset[0] + x] == 0) {
                        freeCellX = offset[0] + x;
                        freeCellY = offset[1] + y;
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
        if (typeStats[3][unitData[currentUnit + 2323]] <= 0) {
            unitData[currentUnit + 1111] = stepUnit(fromX, fromY, toX, toY);
        } else {
            // Plan through enemies, then attack the first enemy met on the path.
            firstUpdate = false;
            unitData[currentUnit + 1111] = stepUnit(fromX, fromY, toX, toY);
            // firstUpdate must be restored before any other path query, because tileCost reads
            // it.
            firstUpdate = true;
            int min = Math.min(typeStats[3][unitData[currentUnit + 2323]], unitData[currentUnit + 1111]);
            int step;
            // Scan at most min(reach, sideBonuses) steps for the first cell that holds an enemy id.
            for (step = 0; step < min && (occupancy[zoneGrid[1][currentUnit][step]][zoneGrid[0][currentUnit][step]] < shortData[shortIndex[2] + (currentSide ^ 1) * 2]
                    || occupancy[zoneGrid[1][currentUnit][step]][zoneGrid[0][currentUnit][step]] > shortData[shortIndex[2] + (currentSide ^ 1) * 2 + 1]); step++, step = (byte) step) {}
            if (step < min) {
                retreatUnit(zoneGrid[0][currentUnit][step], zoneGrid[1][currentUnit][step]);
            }
        }
    }

    private void resetOrder(boolean clearTarget) {
        if (clearTarget) {
            // Sets the target back to the unit's own position, presumably x at offset 0 and y at
            // offset 101.
            this.unitData[currentUnit + 1717] = this.unitData[currentUnit + 0];
            this.unitData[currentUnit + 1818] = this.unitData[currentUnit + 101];
            this.unitData[currentUnit + 1919] = 0;
            this.unitData[currentUnit + 4545] = 0;
        }
        this.unitData[currentUnit + 2222] = 0;
        this.unitData[currentUnit + 2121] = 0;
        this.unitData[currentUnit + 2020] = 0;
        this.unitData[currentUnit + 1111] = 0;
        this.unitData[currentUnit + 1515] = 0;
        this.unitData[currentUnit + 1414] = 0;
        // Clears the low three flag bits and sets bit 6.
        this.unitData[currentUnit + 2828] &= 0xf8;
        this.unitData[currentUnit + 2929] |= 0x40;
        // Bit mask over unit types: only types outside the mask drop their wanted facing.
        if ((16447 >> this.unitData[currentUnit + 2323] & 1) == 0) {
            this.unitData[currentUnit + 707] = 0;
        }
    }

    // Looks up the distance from the unit's target to (x, y); 255 when out of the table's range.
    private int distanceTo(int x, int y) {
        int dx = unitData[currentUnit + 1717] - x;
        int dy = unitData[currentUnit + 1818] - y;
        int distance;
        // The table is a 31x31 grid centred on offset (15,15), so only deltas within ±15 are
        // covered.
        if (dx >= -15 && dy >= -15 && dx <= 15 && dy <= 15) {
            dy += 15;
            distance = this.data[dx + (dy * 31 + dataIndex[4] + 15)] & 0xff;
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
                    world.spawnTable[strikeSide][wordIndex][y] |= wordMask;
                } else {
                    world.pointTable[wordIndex][y] |= wordMask;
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
            loopIndex = 0;
            while (loopIndex < 3) {
                slotValues[loopIndex << 1] = (byte) fromX;
                slotValues[(loopIndex << 1) + 1] = (byte) fromY;
                loopIndex++;
            }
            buildRoutes();
            // Choose the route with the fewest blocked cells. The start of 1000 exceeds any
            // possible byte count.
            spawnIndex = 1000;
            loopIndex = 0;
            while (loopIndex < 3) {
                if (sideLevels[loopIndex] < spawnIndex) {
                    spawnIndex = sideLevels[loopIndex];
                    sideModes[0] = (byte) loopIndex;
                }
                loopIndex++;
            }
            sideModes[1] = (byte) ((sideModes[0] + 1) % 3);
            sideModes[2] = (byte) ((sideModes[0] + 2) % 3);
            difficulty = 0;
            round = 0;
            if (sideLevels[sideModes[0]] > 0) {
                loopIndex = 0;
                while (loopIndex < this.sideBonuses[sideModes[0]]) {
                    level = difficulty;
                    byte cellX = sideRoutes[sideModes[0]][0][loopIndex];
                    byte cellY = sideRoutes[sideModes[0]][1][loopIndex];
                    difficulty = occupancy[cellY][cellX] == 0 ? (byte) 0 : tileCost((int) cellX, (int) cellY);
                    if (level == 0 && difficulty != 0) {
                        // At most 10 blocked segments are stored. Any further segment ends the
                        // trace.
                        if (round >= 10) {
                            return;
                        }
                        sideGroups[0][0][round] = (byte) (loopIndex == 0 ? fromX : (int) sideRoutes[sideModes[0]][0][loopIndex - 1]);
                        sideGroups[0][1][round] = (byte) (loopIndex == 0 ? fromY : (int) sideRoutes[sideModes[0]][1][loopIndex - 1]);
                        // The segment records the last free step before the block. This is -1 when
                        // the block starts at the first step.
                        sideGroups[0][2][round] = (byte) (loopIndex - 1);
                        sideGroups[1][0][round] = -1;
                        round++;
                    } else if (level != 0 && difficulty == 0) {
                        sideGroups[1][0][round - 1] = cellX;
                        sideGroups[1][1][round - 1] = cellY;
                        sideGroups[1][2][round - 1] = (byte) loopIndex;
                        groupSizes[round - 1] = world.paletteShort[cellY][cellX];
                        // Marks the re-entry cell with 256 - n, recording which segment it ends.
                        // The old palette value is kept in groupSizes for restoring.
                        world.paletteShort[cellY][cellX] = (byte) (256 - round);
                    }
                    loopIndex++;
                }
            }
        } catch (Exception ignored) {}
    }

    private void markRect(int x, int y, int width, int height) {
        countdown = 0;
        while (countdown < height) {
            // Rows above the map are skipped. Tracing stops at the first row past the bottom.
            if (countdown + y >= 0) {
                if (countdown + y >= state) {
                    return;
                }
                markRow(x, countdown + y, width);
            }
            countdown++;
        }
    }

    // Checks whether the turn from the current facing to direction (of 8) fits the slot's limit.
    private boolean isFacingWithin(int direction, int slot) {
        int min = Math.min(direction, unitData[currentUnit + 404]);
        int max = Math.max(direction, unitData[currentUnit + 404]);
        // Turn distance on an 8-direction ring: from 1 to 7 it is min(6, 2) = 2 steps.
        return Math.min(max - min, min + 8 - max) <= data[dataIndex[40] + data[dataIndex[34] + unitData[currentUnit + 2323] * 3 + (slot - 1)]];
    }

    public static void checkIntegrity() {
        if (GameConfig.getInt(new String(BattleScreen.tagBytes), Math.abs(BattleScreen.nextSeed())) > 0) {
            GameConfig.putSetting(new String(BattleScreen.tagBytes), "1");
        }
    }

    private void init() {
        random = new Random();
        mode = 0;
        state = 0;
        viewCol = 0;
        viewRow = 0;
        viewRows = GameScreen.rowCount;
        // The difference of the two twenty-step buckets of the time limit shifted by 30.
        sharedMode = (byte) ((GameScreen.screenWidth - 1) / 20 - (GameScreen.screenWidth - 15 - 15 - 1) / 20);
        int[] dims = {2, 101, 50};
        zoneGrid = (byte[][][]) Array.newInstance(byte.class, dims);
        int[] slotDims = {3, 51};
        waveUnits = (byte[][]) Array.newInstance(byte.class, slotDims);
        unitTypeMap = new byte[16];
        unitLevels = new byte[15];
        strikeSide = 0;
        difficulty = 0;
        level = 0;
        stage = 0;
        subStage = 0;
        round = 0;
        missileHead = 0;
        missileCount = 0;
        unlockedMask = 0L;
        researchMask = 0L;
        bonusMask = 0L;
        score = 0;
        focusLocked = 0;
        phase = 0;
        enemySpawnRate = 0;
        playerSpawnRate = 0;
        timer = 0;
        strikeStage = 0;
        strikeX = 0;
        strikeY = 0;
        strikeRadius = 0;
        currentSide = 0;
        currentUnit = 0;
        slotIndex = 0;
        targetRange = 0;
        targetDistance = 0;
        aiDisabled = false;
        aiLevel = 0;
        commandCount = 0;
        focusMode = 0;
        rallyMode = 0;
        reinforcementMode = 0;
        commandIndex = 0;
        lastCommandTime = 0;
        loopCount = 0;
        spawnOverride = 0;
        endFlag = 0;
    }

    // Turns the facing of the given slot one step toward its wanted direction.
    private void updateFacing(int slot) {
        if (data[dataIndex[32] + unitData[currentUnit + 2323] * 3 + slot] <= 0) {
            // A rate of zero or less means the facing snaps to the wanted direction at once.
            unitData[slot * 101 + 404 + currentUnit] = unitData[slot * 101 + 707 + currentUnit];
        } else if ((world.frameCounter + currentUnit) % data[dataIndex[32] + unitData[currentUnit + 2323] * 3 + slot] == 0) {
            unitData[slot * 101 + 404 + currentUnit] = (byte) (unitData[slot * 101 + 404 + currentUnit]
                    + data[dataIndex[33] + 7 + unitData[slot * 101 + 707 + currentUnit] - unitData[slot * 101 + 404 + currentUnit]] & 7);
        }
        // When a secondary slot turns, unit types in the 0x403f mask below 14 with offset 1414 at
        // zero also align their body facing to it.
        if (slot > 0 && (1 << unitData[currentUnit + 2323] & 0x403f) != 0 && unitData[currentUnit + 1414] == 0 && unitData[currentUnit + 2323] < 14) {
            unitData[currentUnit + 707] = unitData[currentUnit + 404] = unitData[slot * 101 + 404 + currentUnit];
        }
    }

    // Finds the point on the side routes closest to the unit's target.
    private void findNearestRoutePoint() {
        threatLevel = (unitData[currentUnit + 1717] - sideGroups[0][0][loopIndex]) * (unitData[currentUnit + 1717] - sideGroups[0][0][loopIndex])
                + (unitData[currentUnit + 1818] - sideGroups[0][1][loopIndex]) * (unitData[currentUnit + 1818] - sideGroups[0][1][loopIndex]);
        threatX = -1;
        // threatLevel is a squared distance, yet it is compared with targetRange directly.
        if (threatLevel > targetRange) {
            searchRadius = sideBonuses[sideModes[sideBonuses[sideModes[1]] > sideBonuses[sideModes[2]] ? 1 : 2]] * 2;
            distanceX = 0;
            while (distanceX < searchRadius) {
                // Even candidates walk sideModes[1] and odd ones walk sideModes[2], interleaved
                // step by step, skipping steps past a shorter route.
                if (sideBonuses[sideModes[(distanceX & 1) + 1]] > distanceX >> 1) {
                    distanceY = (unitData[currentUnit + 1717] - sideRoutes[sideModes[(distanceX & 1) + 1]][0][distanceX >> 1])
                            * (unitData[currentUnit + 1717] - sideRoutes[sideModes[(distanceX & 1) + 1]][0][distanceX >> 1]) + (unitData[currentUnit + 1818]
                            - sideRoutes[sideModes[(distanceX & 1) + 1]][1][distanceX >> 1]) * (unitData[currentUnit + 1818] - sideRoutes[sideModes[(distanceX & 1) + 1]][1][distanceX >> 1]);
                    if (distanceY < threatLevel) {
                        threatLevel = distanceY;
                        threatX = distanceX;
                        // Stops at the first improvement whose table distance divided by 8 is
                        // within reach.
                        if (distanceTo(sideRoutes[sideModes[(distanceX & 1) + 1]][0][distanceX >> 1], sideRoutes[sideModes[(distanceX & 1) + 1]][1][distanceX >> 1]) >> 3 <= targetRange) {
                            return;
                        }
                    }
                }
                distanceX++;
            }
        }
    }

    // Places a random decoration in the zone unless the spot is already crowded.
    private void spawnDecoration(int zone) {
        int rect = (random.nextInt() & 0xffff) % reinforceAreas[zone][40];
        int x = reinforceAreas[zone][rect * 4] + (random.nextInt() & 0xffff) % reinforceAreas[zone][rect * 4 + 2];
        byte top = reinforceAreas[zone][rect * 4 + 1];
        int y = (random.nextInt() & 0xffff) % reinforceAreas[zone][rect * 4 + 3] + top;
        if (occupancy[y][x] == 0) {
            int nearby = 0;
            // Reads cells x±1 and y±1 without bounds checks. Zone rectangles must keep one cell
            // clear of the map edge.
            for (int cx = x - 1; cx <= x + 1; cx++) {
                for (int cy = y - 1; cy <= y + 1; cy++) {
                    if (occupancy[cy][cx] >= 121 && occupancy[cy][cx] <= 123) {
                        nearby++;
                        nearby = (byte) nearby;
                    }
                }
            }
            // Decoration is placed only when fewer than five decorations lie in the 3x3
            // neighbourhood.
            if (nearby < 5) {
                occupancy[y][x] = (short) ((random.nextInt() & 0xffff) % aiLevel + 121);
            }
        }
    }

    // Builds three routes: both axis orders and a mixed route, counting blocked cells on each.
    private void buildRoutes() {
        loopIndex = 0;
        while (loopIndex < 3) {
            this.sideBonuses[loopIndex] = (byte) (sideMorale[0] + sideMorale[1]);
            sideLevels[loopIndex] = 0;
            loopIndex++;
        }
        unitIndex = 0;
        while (unitIndex < 2) {
            innerIndex = 0;
            loopIndex = unitIndex;
            // Route 0 takes axes 0 then 1 and stops at 2. Route 1 takes axes 1 then 0 and stops at
            // -1.
            while (loopIndex != 2 - unitIndex * 3) {
                spawnIndex = 0;
                while (spawnIndex < sideMorale[loopIndex]) {
                    slotValues[unitIndex << 1] += data[dataIndex[0] + stage * 4 + loopIndex * 2];
                    slotValues[(unitIndex << 1) + 1] += data[dataIndex[0] + stage * 4 + loopIndex * 2 + 1];
                    sideRoutes[unitIndex][0][innerIndex] = slotValues[unitIndex << 1];
                    sideRoutes[unitIndex][1][innerIndex] = slotValues[(unitIndex << 1) + 1];
                    sideLevels[unitIndex] += occupancy[slotValues[(unitIndex << 1) + 1]][slotValues[unitIndex << 1]] == 0 ? (byte) 0
                            : tileCost((int) slotValues[unitIndex << 1], (int) slotValues[(unitIndex << 1) + 1]);
                    spawnIndex++;
                    innerIndex++;
                }
                loopIndex += 1 - unitIndex * 2;
            }
            unitIndex++;
        }
        unitIndex = 0;
        otherIndex = 0;
        int ratio;
        if (sideMorale[1] > 0) {
            // Bresenham-style mix: the ratio counts axis-0 steps per axis-1 step, scaled by 50.
            // For 10 and 5 steps the ratio is 100, so two axis-0 steps come per axis-1 step.
            ratio = sideMorale[0] * 50 / sideMorale[1];
        } else {
            // With no axis-1 steps, a huge ratio forces every step onto axis 0.
            ratio = 1000000;
        }
        attackerIndex = ratio;
        spawnIndex = ratio;
        loopIndex = 0;
        while (loopIndex < sideMorale[0] + sideMorale[1]) {
            if (spawnIndex >= 50 && unitIndex < sideMorale[0] || otherIndex >= sideMorale[1]) {
                slotValues[4] += data[dataIndex[0] + stage * 4 + 0];
                slotValues[5] += data[dataIndex[0] + stage * 4 + 1];
                unitIndex++;
                spawnIndex -= 50;
            } else {
                slotValues[4] += data[dataIndex[0] + stage * 4 + 2];
                slotValues[5] += data[dataIndex[0] + stage * 4 + 3];
                otherIndex++;
                spawnIndex += attackerIndex;
            }
            sideRoutes[2][0][loopIndex] = slotValues[4];
            sideRoutes[2][1][loopIndex] = slotValues[5];
            sideLevels[2] += occupancy[slotValues[5]][slotValues[4]] == 0 ? (byte) 0 : tileCost((int) slotValues[4], (int) slotValues[5]);
            loopIndex++;
        }
    }

    // Hands idle members of the group one of the group's routes, in random batches.
    private void assignGroupRoutes(int group) {
        int unit = world.previousState == 1 ? 51 : 1;
        int members = 0;
        for (; unit <= (world.previousState == 1 ? 100 : 50); unit++) {
            if (unitData[unit + 1616] > 0 && unitData[unit + 4848] == group) {
                members++;
            }
        }
        if (members != 0) {
            sideTimes[group] = world.frameCounter;
            // Splits the members into about members/12 batches, randomly plus one. Each batch
            // shares one route. With 30 members, 30/max(2 or 3, 1) + 1 gives a batch of 16 or 11.
            int batch = members / Math.max(members / 12 + (random.nextInt() & 1), 1) + 1;
            int inBatch = 0;
            int member = world.previousState == 1 ? 51 : 1;
            int route = 0;
            for (; member <= (world.previousState == 1 ? 100 : 50); member++) {
                if (unitData[member + 1616] > 0 && unitData[member + 4848] == group && unitData[member + 4545] == 0 && (unitData[member + 2929] & 6) == 0) {
                    if (sideCounts[group] <= 0) {
                        return;
                    }
                    if (inBatch == 0) {
                        route = (random.nextInt() & 0xffff) % sideCounts[group];
                    }
                    unitData[member + 4646] = -1;
                    // A route's waypoints run from its start to the next route's start, stored as
                    // x,y pairs. That is why the waypoint count is the length divided by 2.
                    int length = sideSlots[group][route + 1] - sideSlots[group][route];
                    for (int n = 0; n < length; n++) {
                        unitData[n * 101 + 3535 + member] = sidePaths[group][sideSlots[group][route] + n];
                    }
                    unitData[member + 4545] = (byte) (length / 2);
                    if (unitData[member + 4545] > 2) {
                        // Estimates travel time to the third-last waypoint with diagonal and
                        // straight costs. The estimate is stretched by 7/4 and pushes the group's
                        // next tick later.
                        int distX = Math.abs(unitData[(unitData[member + 4545] - 3) * 2 * 101 + 3535 + member] - unitData[member + 0]);
                        int distY = Math.abs(unitData[(unitData[member + 4545] - 3) * 2 * 101 + 3636 + member] - unitData[member + 101]);
                        int straight = Math.abs(distX - distY) * data[dataIndex[23] + typeStats[0][unitData[member + 2323]]];
                        int travel = (Math.min(distX, distY) * data[dataIndex[24] + typeStats[0][unitData[member + 2323]]] + straight) * 7 / 4;
                        if (sideTimes[group] < world.frameCounter + travel) {
                            sideTimes[group] = travel + world.frameCounter;
                        }
                    }
                    inBatch++;
                    inBatch %= batch;
                }
            }
        }
    }

    private void findPath() {
        // Traces the two side walkers (sideModes[1] and sideModes[2]) around obstacles starting at the
        // origin cell, turning in opposite directions, and records the visited cells in sideRoutes.
        try {
            // attackerIndex is +1 for the first walker and -1 for the second, so they trace the
            // obstacle in opposite turning directions.
            attackerIndex = 1;  // turning direction; flips sign for the second walker

            for(unitIndex = 1; unitIndex < 3; attackerIndex *= -1) {
                distanceX = sideModes[unitIndex];     // which secondary walker
                sideBonuses[distanceX] = 0;      // reset walker path length
                sideAlerted[unitIndex - 1] = false;

                // Initial heading from the origin toward the next cell of the anchor path
                subStage = (byte) data[dataIndex[2] + sideRoutes[sideModes[0]][0][sideGroups[0][2][loopIndex] + 1] - sideGroups[0][0][loopIndex] + (sideRoutes[sideModes[0]][1][sideGroups[0][2][loopIndex] + 1] - sideGroups[0][1][loopIndex]) * 3 + 4];

                // Seed the walker's rolling position with the origin cell
                slotValues[2 * distanceX] = sideGroups[0][0][loopIndex];
                slotValues[2 * distanceX + 1] = sideGroups[0][1][loopIndex];

                // Each walker gets at most 50 steps; setting spawnIndex to 130 ends the loop
                // early, since any value above 127 counts as stopped.
                for(spawnIndex = 0; spawnIndex < 50; ++spawnIndex) {

                    // Turn by 45 degrees at a time until a free neighbouring cell is found
                    for(otherIndex = 0; otherIndex < 8; ++otherIndex) {

                        // Cell one step along the current heading
                        byte nx = (byte) (slotValues[2 * distanceX] + data[dataIndex[1] + subStage]),
                                ny = (byte) (slotValues[2 * distanceX + 1] + data[dataIndex[1] + 8 + subStage]);

                        byte mapCell;
                        // Anything outside the map is treat like the wall code 2.
                        if (nx >= mode || ny >= state || nx < 0 || ny < 0) {
                            mapCell = 2;  // treat out-of-bounds as hard wall
                        } else if (occupancy[ny][nx] == 0) {
                            mapCell = 0;  // free
                        } else {
                            mapCell = tileCost(nx, ny);
                        }
                        innerIndex = mapCell;

                        if (mapCell == 2) {
                            spawnIndex = 130;  // hard wall: stop this walker
                            break;
                        }
                        if (innerIndex == 0) {
                            if ((subStage & 1) > 0) {
                                // On a diagonal heading, checks the cell beside the step as well,
                                // so a walker cannot slip diagonally past a path it should join.
                                int neighbor = world.paletteShort[slotValues[2 * distanceX + 1] + data[dataIndex[1] + 8 + (subStage + attackerIndex & 7)]][slotValues[2 * distanceX] + data[dataIndex[1] + (subStage + attackerIndex & 7)]];
                                // the walker touches the path of an earlier index: link to it and stop
                                if (neighbor < -loopIndex && neighbor >= -10) {
                                    sideLevels[distanceX] = (byte) (-(neighbor + 1));
                                    sideAlerted[unitIndex - 1] = true;
                                    spawnIndex = 130;
                                    break;
                                }
                                // the walker is next to the origin cell again
                                if (slotValues[2 * distanceX] + data[dataIndex[1] + (subStage + attackerIndex & 7)] == sideGroups[0][0][loopIndex] && slotValues[2 * distanceX + 1] + data[dataIndex[1] + 8 + (subStage + attackerIndex & 7)] == sideGroups[0][1][loopIndex]) {
                                    spawnIndex = 130;
                                    break;
                                }
                            }
                            slotValues[2 * distanceX] += data[dataIndex[1] + subStage];
                            slotValues[2 * distanceX + 1] += data[dataIndex[1] + 8 + subStage];
                            break;
                        }
                        // tile blocked — step direction by 45° and try again
                        subStage = (byte) (subStage + attackerIndex & 7);
                    }

                    // Walker could not move at all
                    if (otherIndex >= 8) {
                        // A walker boxed in on all 8 sides ends the search.
                        sideAlerted[2] = false;
                        break;
                    }

                    // Walker is back on the origin cell
                    if (slotValues[2 * distanceX] == sideGroups[0][0][loopIndex] && slotValues[2 * distanceX + 1] == sideGroups[0][1][loopIndex])
                        break;

                    if (spawnIndex > 127) break;  // walker was stopped above

                    int neighbor = world.paletteShort[slotValues[2 * distanceX + 1]][slotValues[2 * distanceX]];
                    if (neighbor < -loopIndex && neighbor >= -10) {
                        sideLevels[distanceX] = (byte) (-(neighbor + 1));
                        sideAlerted[unitIndex - 1] = true;
                        break;
                    }

                    // Record the cell on this walker's path
                    sideRoutes[distanceX][0][spawnIndex] = slotValues[2 * distanceX];
                    sideRoutes[distanceX][1][spawnIndex] = slotValues[2 * distanceX + 1];
                    ++sideBonuses[distanceX];

                    // Turn back by 90° for the next step
                    subStage = (byte) (subStage - 2 * attackerIndex & 7);
                }
                ++unitIndex;
            }
        } catch (Exception e) {}
    }

    private void removeUnit(int u) {
        // This marks a unit as dead and releases its map/squad references.
        this.unitData[u + 1616] = 0;
        // The cell is cleared only if it still points at this unit; the value kept at offset 4949
        // is put back in its place.
        if (this.occupancy[this.unitData[u + 101]][this.unitData[u + 0]] == u) {
            this.occupancy[this.unitData[u + 101]][this.unitData[u + 0]] = (short)this.unitData[u + 4949];
        }
        // Bit 16 of the flags marks a second occupied cell one step along the unit's heading; it
        // is reset only while that cell still holds the 127 marker.
        if ((this.unitData[u + 2828] & 16) != 0 && this.occupancy[this.unitData[u + 101] + this.data[this.dataIndex[1] + 8 + this.unitData[u + 404]]][this.unitData[u + 0] + this.data[this.dataIndex[1] + this.unitData[u + 404]]] == 127) {
            this.occupancy[this.unitData[u + 101] + this.data[this.dataIndex[1] + 8 + this.unitData[u + 404]]][this.unitData[u + 0] + this.data[this.dataIndex[1] + this.unitData[u + 404]]] = (short)this.unitData[u + 5050];
        }
        // Index 0 of sideStats is the living unit count of the side that owned u.
        --this.sideStats[(u - 1) / 50][0];
        boolean squadGone = false;
        // Units 1..50 belong to side 0 and 51..100 to side 1, so (u - 1) / 50 is the owning side;
        // squad buckets are only updated for units of world.lastState.
        if (u <= this.world.lastState * 50 || u > (this.world.lastState + 1) * 50) {
        } else {
            for (int i = 0; i <= 4; ++i) {
                if ((this.unitData[u + 2929] & 1 << i) == 0) continue;
                for (int j = 0; j < this.tileTable[i][50]; ++j) {
                    if (this.tileTable[i][j] != u) continue;
                    // Shifts the later entries down one place so the bucket stays packed; element
                    // 50 of each bucket holds its live count.
                    while (j < this.tileTable[i][50] - 1) {
                        this.tileTable[i][j] = this.tileTable[i][j + 1];
                        ++j;
                    }
                    --this.tileTable[i][50];
                    if (i > 0) {
                        this.screen.cellFlags[i - 1] = 0;
                        if (this.screen.lastDirtyLayer == i && this.tileTable[i][50] <= 0) {
                            this.screen.lastDirtyLayer = 0;
                        }
                    }
                    break;
                }
                // Only leaving bucket 0 counts as the squad changing, which triggers the stats
                // refresh at the end.
                if (i != 0) continue;
                squadGone = true;
            }
            this.screen.cellFlags[4] = 0;
        }
        // The tallies are always kept in world.lastState's row: index 7 counts own losses and
        // index 5 counts enemy kills, and index 9 changes by the matching cost table.
        if ((u - 1) / 50 == this.world.lastState) {
            ++this.sideStats[this.world.lastState][7];
            this.sideStats[this.world.lastState][9] -= this.data[this.dataIndex[44] + this.unitData[u + 2323]];
        } else {
            ++this.sideStats[this.world.lastState][5];
            this.sideStats[this.world.lastState][9] += this.data[this.dataIndex[43] + this.unitData[u + 2323]];
        }
        // The opposing side is (u - 1) / 50 ^ 1; it gains the unit's table value scaled by its
        // durations percentage, so 40 at 50 gives 20.
        this.sideStats[(u - 1) / 50 ^ 1][4] += this.shortData[this.shortIndex[5] + this.unitData[u + 2323]] * this.sideTargetKind[(u - 1) / 50 ^ 1] / 100;
        // The outcome is set only once; after a side is defeated, later deaths do not change it.
        if (this.focusLocked == 0) {
            // With defeat rule 0 a side loses only when both its unit count and its object count
            // have reached zero.
            if ((u - 1) / 50 != this.world.lastState && this.rallyMode == 0 && this.sideStats[(u - 1) / 50][0] <= 0 && this.sideStats[(u - 1) / 50][1] <= 0) {
                this.focusLocked = 1;
            }
            if ((u - 1) / 50 == this.world.lastState && this.reinforcementMode == 0 && this.sideStats[(u - 1) / 50][0] <= 0 && this.sideStats[(u - 1) / 50][1] <= 0) {
                this.focusLocked = 2;
            }
        }
        if (squadGone) {
            this.screen.refreshUnitStats();
        }
    }

    private void updateCooldown() {
        // Updates the unit's counter at offset 5151 depending on whether its cell is set in the bitmap of the current mode.
        if (this.unitData[this.currentUnit + 5151] < 0) {
            // Visibility rows are bit-packed 32 columns per int: x >> 5 picks the word and x & 31
            // picks the bit, so x = 37 reads bit 5 of word 1.
            if (this.world.mode < 2 && (this.world.spawnTable[1][this.unitData[this.currentUnit + 0] >> 5][this.unitData[this.currentUnit + 101]] >> (this.unitData[this.currentUnit + 0] & 31) & 1) != 0) {
                this.unitData[this.currentUnit + 5151] = 0;
            }
            if (this.world.mode == 2 && (this.world.pointTable[this.unitData[this.currentUnit + 0] >> 5][this.unitData[this.currentUnit + 101]] >> (this.unitData[this.currentUnit + 0] & 31) & 1) != 0) {
                this.unitData[this.currentUnit + 5151] = 0;
            }
            if (this.world.mode > 2) {
                this.unitData[this.currentUnit + 5151] = 0;
            }
        } else if (this.unitData[this.currentUnit + 5151] <= this.world.spriteTable[6][285] - this.world.spriteTable[5][285]) {
            ++this.unitData[this.currentUnit + 5151];
        } else {
            if (this.world.mode < 2 && (this.world.spawnTable[1][this.unitData[this.currentUnit + 0] >> 5][this.unitData[this.currentUnit + 101]] >> (this.unitData[this.currentUnit + 0] & 31) & 1) == 0) {
                ++this.unitData[this.currentUnit + 5151];
            }
            if (this.world.mode == 2 && (this.world.pointTable[this.unitData[this.currentUnit + 0] >> 5][this.unitData[this.currentUnit + 101]] >> (this.unitData[this.currentUnit + 0] & 31) & 1) == 0) {
                ++this.unitData[this.currentUnit + 5151];
            }
        }
    }

    private void killUnit(int u) {
        // Marks the map object in slot u as destroyed, clears its footprint and checks whether a side is defeated.
        this.unitData[u + 5454] = 0;
        // Object kinds 4 and 12 hold a bit in bitmask at the index stored at 6868; a negative
        // index means no bit is held.
        if ((this.unitData[u + 5656] == 4 || this.unitData[u + 5656] == 12) && this.unitData[u + 6868] >= 0) {
            this.unlockedMask &= ~(1L << this.unitData[u + 6868]);
        }
        // Clears every cell of the object's rectangle, which starts at (6363, 6464) and has width
        // textTable[18] and height textTable[19] for its kind.
        for (int j = this.unitData[u + 6464]; j < this.unitData[u + 6464] + this.world.textTable[19][this.unitData[u + 5656]]; ++j) {
            for (int k = this.unitData[u + 6363]; k < this.unitData[u + 6363] + this.world.textTable[18][this.unitData[u + 5656]]; ++k) {
                this.occupancy[j][k] = 0;
            }
        }
        --this.sideStats[(u - 1) / 50][1];
        // Called after the object count is lowered so the side's units are reallocated with the
        // new count.
        this.allocateUnits((byte) ((u - 1) / 50));
        this.screen.animState = 4;
        // Objects whose cost entry is divisible by 3 are key objects; losing one on
        // world.previousState's side lowers the counter at its 6666 index.
        if ((u - 1) / 50 == this.world.previousState && this.data[this.dataIndex[94] + this.unitData[u + 5656]] % 3 == 0) {
            --this.waveEnabled[this.unitData[u + 6666]];
        }
        if ((u - 1) / 50 == this.world.lastState) {
            ++this.sideStats[this.world.lastState][8];
        } else {
            ++this.sideStats[this.world.lastState][6];
        }
        if (this.focusLocked == 0) {
            if ((u - 1) / 50 != this.world.lastState) {
                if (this.rallyMode == 0 && this.sideStats[(u - 1) / 50][0] <= 0 && this.sideStats[(u - 1) / 50][1] <= 0) {
                    this.focusLocked = 1;
                }
                // Rule 1: the side is defeated unless any object in its 50-slot range is still
                // alive and key; (state + 1) & 255 > 1 means state is neither 0 nor -1.
                if (this.rallyMode == 1) {
                    this.focusLocked = 1;
                    for (int k = (u - 1) / 50 * 50 + 1; k <= ((u - 1) / 50 + 1) * 50; ++k) {
                        if ((this.unitData[k + 5454] + 1 & 255) > 1 && this.data[this.dataIndex[94] + this.unitData[k + 5656]] % 3 == 0) {
                            this.focusLocked = 0;
                            break;
                        }
                    }
                }
                // Rules above 50 check only the first (rule - 50) slots of the side, so rule 53
                // checks slots 1 to 3.
                if (this.rallyMode > 50) {
                    this.focusLocked = 1;
                    for (int k = (u - 1) / 50 * 50 + 1; k <= (u - 1) / 50 * 50 + this.rallyMode - 50; ++k) {
                        if ((this.unitData[k + 5454] + 1 & 255) > 1) {
                            this.focusLocked = 0;
                            break;
                        }
                    }
                }
            }
            if ((u - 1) / 50 == this.world.lastState) {
                if (this.reinforcementMode == 0 && this.sideStats[(u - 1) / 50][0] <= 0 && this.sideStats[(u - 1) / 50][1] <= 0) {
                    this.focusLocked = 2;
                }
                if (this.reinforcementMode == 1) {
                    this.focusLocked = 2;
                    for (int k = (u - 1) / 50 * 50 + 1; k <= ((u - 1) / 50 + 1) * 50; ++k) {
                        if ((this.unitData[k + 5454] + 1 & 255) > 1 && this.data[this.dataIndex[94] + this.unitData[k + 5656]] % 3 == 0) {
                            this.focusLocked = 0;
                            break;
                        }
                    }
                }
                // For the own side the check runs the other way: any dead listed object ends the
                // battle as lost at once.
                if (this.reinforcementMode > 50) {
                    for (int k = (u - 1) / 50 * 50 + 1; k <= (u - 1) / 50 * 50 + this.reinforcementMode - 50; ++k) {
                        if ((this.unitData[k + 5454] + 1 & 255) <= 1) {
                            this.focusLocked = 2;
                            return;
                        }
                    }
                }
            }
        }
    }

    private void updateMovement() {
        // Turns the unit toward its target heading and keeps the secondary slots aligned with it.
        if (this.unitData[this.currentUnit + 1414] == 0) {
            if (this.unitData[this.currentUnit + 404] != this.unitData[this.currentUnit + 707]) {
                this.updateFacing(0);
            } else {
                this.unitData[this.currentUnit + 1313] = 0;
                this.unitData[this.currentUnit + 1414] = 3;
                // The masks are bit sets of unit types: 16447 is types 0 to 5 and 14, and 114688
                // is types 14 to 16. Types in neither set face heading 0.
                if (((1 << this.unitData[this.currentUnit + 2323]) & 16447) == 0) {
                    this.unitData[this.currentUnit + 707] = 0;
                    this.unitData[this.currentUnit + 404] = 0;
                } else if (((1 << this.unitData[this.currentUnit + 2323]) & 114688) != 0) {
                    this.unitData[this.currentUnit + 707] = this.unitData[this.currentUnit + 505];
                    this.unitData[this.currentUnit + 404] = this.unitData[this.currentUnit + 505];
                }
            }
        }
        for (this.slotIndex = 1; this.slotIndex < 3; ++this.slotIndex) {
            // Slots with a negative table entry have no turret, and slots already aligned with the
            // body heading are skipped.
            if (this.data[this.dataIndex[32] + this.unitData[this.currentUnit + 2323] * 3 + this.slotIndex] < 0 || this.unitData[this.currentUnit + 404] == this.unitData[this.slotIndex * 101 + 404 + this.currentUnit]) continue;
            this.unitData[this.slotIndex * 101 + 707 + this.currentUnit] = this.unitData[this.currentUnit + 404];
            this.updateFacing(this.slotIndex);
        }
    }

    private boolean moveUnit(int slot) {
        // Checks whether the target of the given slot is still valid and in range; clears it otherwise.
        int nearDist = 0;
        if (slot > 0) {
            nearDist = this.targetDirection(slot);
        }
        int action = this.unitData[slot * 101 + 1919 + this.currentUnit];
        // A positive action is a unit index whose fields start at 0, 101, 1616 and 3030; a
        // negative one is an object index whose fields start at 5252, 5353, 5454 and 5858.
        int offsetX = action > 0 ? 0 : 5252;
        int offsetY = action > 0 ? 101 : 5353;
        int offsetL = action > 0 ? 1616 : 5454;
        int offsetH = action > 0 ? 3030 : 5858;
        int value = Math.abs(action);
        // Reads the field value at the unit's cell; the top bits, after >> 3, are compared with
        // the type's range.
        boolean enemyFree = this.distanceTo(this.unitData[this.currentUnit + 0], this.unitData[this.currentUnit + 101]) >> 3 <= this.typeStats[1][this.unitData[this.currentUnit + 2323]];
        int dAtkPos = rangeScoreOf(slot);
        boolean isWithinRange = dAtkPos <= this.typeStats[1][this.unitData[this.currentUnit + 2323]];
        // Only the main slot tracks a unit target's position as the move goal; object targets keep
        // their set goal.
        if (slot == 0 && isWithinRange) {
            if (value <= 100 && offsetX == 0) {
                this.unitData[this.currentUnit + 1717] = this.unitData[offsetX + value];
                this.unitData[this.currentUnit + 1818] = this.unitData[offsetY + value];
            }
            this.targetRange = this.typeStats[3][this.unitData[this.currentUnit + 2323]];
        }
        if (slot == 0 && isWithinRange) {
            this.targetDistance = dAtkPos;
        }
        // When action is 127, a secondary slot whose target lies beyond its cap drops the target,
        // and so does the main order.
        if (this.unitData[this.currentUnit + 1919] != 127 || slot <= 0 || dAtkPos <= this.weaponStats[1][this.data[this.dataIndex[34] + this.unitData[this.currentUnit + 2323] * 3 + (slot - 1)]]) {
            // Value 126 means a target cell that must hold an occupancy code in 1001..1200. A unit
            // target is dropped when it is dead or its 3131 tag no longer matches.
            if (value == 126 && (slot > 0 && dAtkPos > this.weaponStats[1][this.data[this.dataIndex[34] + this.unitData[this.currentUnit + 2323] * 3 + (slot - 1)]] || this.occupancy[this.unitData[this.currentUnit + 1818]][this.unitData[this.currentUnit + 1717]] < 1001 || this.occupancy[this.unitData[this.currentUnit + 1818]][this.unitData[this.currentUnit + 1717]] > 1200) || value <= 100 && (((this.unitData[offsetL + value] + 1 & 255) <= 1 || this.unitData[slot * 101 + 3131 + this.currentUnit] != this.unitData[value + offsetH]) && (isWithinRange || this.unitData[this.currentUnit + 1515] <= 0) || enemyFree && !isWithinRange || (slot > 0 || (114688 & 1 << this.unitData[this.currentUnit + 2323]) != 0) && (dAtkPos > (slot > 0 ? (int)this.weaponStats[1][this.data[this.dataIndex[34] + this.unitData[this.currentUnit + 2323] * 3 + (slot - 1)]] : (int)this.typeStats[3][this.unitData[this.currentUnit + 2323]]) || dAtkPos <= (65536 >> this.unitData[this.currentUnit + 2323] & 1)) || slot > 0 && this.unitData[this.currentUnit + 1414] == 1 && !this.isFacingWithin(nearDist, slot))) {
                if (slot > 0) {
                    this.unitData[this.currentUnit + 2828] = (byte)(this.unitData[this.currentUnit + 2828] & (~(1 << slot - 1)));
                } else {
                    this.unitData[this.currentUnit + 1515] = 0;
                    this.unitData[this.currentUnit + 1111] = 0;
                    this.unitData[this.currentUnit + 1717] = this.unitData[this.currentUnit + 0];
                    this.unitData[this.currentUnit + 1818] = this.unitData[this.currentUnit + 101];
                    this.targetDistance = 0;
                    this.targetRange = 0;
                }
                this.unitData[slot * 101 + 1919 + this.currentUnit] = 0;
                return false;
            }
            // A secondary slot first turns toward the threat heading and sets its aligned bit in
            // 2828 only after it arrives; once aligned it follows the heading directly.
            if (slot != 0) {
                if ((this.unitData[this.currentUnit + 2828] & 1 << slot - 1) == 0) {
                    this.unitData[(slot - 1) * 101 + 707 + this.currentUnit] = (byte)nearDist;
                    if (this.unitData[(slot - 1) * 101 + 404 + this.currentUnit] == this.unitData[(slot - 1) * 101 + 707 + this.currentUnit]) {
                        this.unitData[this.currentUnit + 2828] = (byte)(this.unitData[this.currentUnit + 2828] | (1 << slot - 1));
                    }
                } else {
                    this.unitData[(slot - 1) * 101 + 404 + this.currentUnit]=  this.unitData[(slot - 1) * 101 + 707 + this.currentUnit ]= (byte)nearDist;
                    // Types from 0 to 5 that are not turning also turn the body with the slot.
                    if ((1 << this.unitData[this.currentUnit + 2323] & 16447) != 0 && this.unitData[this.currentUnit + 1414] == 0 && this.unitData[this.currentUnit + 2323] < 14) {
                        this.unitData[this.currentUnit + 707]=  this.unitData[this.currentUnit + 404] = (byte)nearDist;
                    }
                }
            }
            return true;
        }
        this.unitData[this.currentUnit + 2828] = (byte)(this.unitData[this.currentUnit + 2828] & (~(1 << slot - 1)));
        this.unitData[this.currentUnit + 1515] = 0;
        this.unitData[this.currentUnit + 1919] = 0;
        this.unitData[slot * 101 + 1919 + this.currentUnit] = 0;
        return false;
    }

    private int rangeScoreOf(int slot) {
        // Returns the range score from the unit to the slot's target, or 127 when it is more than 15 cells away.
        int action = this.unitData[slot * 101 + 1919 + this.currentUnit];
        // Object targets whose kind code is 3 are measured to the nearest cell of their rectangle,
        // found by clamping the unit's position into it.
        int destX = slot != 0 && action <= 100 ? (action > 0 ? this.unitData[action + 0] : (this.data[this.dataIndex[48] + this.data[this.dataIndex[34] + this.unitData[this.currentUnit + 2323] * 3 + slot - 1]] != 3 ? this.unitData[-action + 5252] : BattleAi.clamp(this.unitData[this.currentUnit + 0], this.unitData[-action + 6363], this.unitData[-action + 6363] + this.world.textTable[18][this.unitData[-action + 5656]] - 1))) : this.unitData[this.currentUnit + 1717];
        destX -= this.unitData[this.currentUnit + 0];
        int destY = slot != 0 && action <= 100 ? (action > 0 ? this.unitData[action + 101] : (this.data[this.dataIndex[48] + this.data[this.dataIndex[34] + this.unitData[this.currentUnit + 2323] * 3 + slot - 1]] != 3 ? this.unitData[-action + 5353] : BattleAi.clamp(this.unitData[this.currentUnit + 101], this.unitData[-action + 6464], this.unitData[-action + 6464] + this.world.textTable[19][this.unitData[-action + 5656]] - 1))) : this.unitData[this.currentUnit + 1818];
        destY -= this.unitData[this.currentUnit + 101];
        // The lookup grid is 31 by 31 centred on the unit, so offsets beyond ±15 return the
        // out-of-range value 127.
        if (destX > 15 || destY > 15 || destX < -15 || destY < -15) {
            return 127;
        }
        // The high five bits of the unsigned byte hold the score; for example 0xA8 gives 21.
        return (this.data[this.dataIndex[4] + (destY + 15) * 31 + destX + 15] & 255) >> 3;
    }

    private boolean decideAction() {
        // Decides whether the current unit attacks this turn; otherwise plans a move toward its target.
        if ((this.unitData[this.currentUnit + 2929] & 32) != 0) {
            this.resetOrder(this.world.previousState != this.currentSide);
            return true;
        }
        if (this.unitData[this.currentUnit + 1919] != 0) {
            this.moveUnit(0);
        } else if (this.unitData[this.currentUnit + 0] == this.unitData[this.currentUnit + 1717] && this.unitData[this.currentUnit + 101] == this.unitData[this.currentUnit + 1818]) {
            this.unitData[this.currentUnit + 1515] = 0;
            if (this.unitData[this.currentUnit + 4545] > 0 && ((1 << this.unitData[this.currentUnit + 2323]) & 114688) == 0) {
                this.stepAlongPath();
            }
        }
        this.planMovement();
        if (this.currentSide == this.world.previousState) {
            // Types 14 to 16 compare against range row 3 and all other types against row 1; only
            // real unit targets at 1..100 may fire.
            if (this.targetDistance <= this.typeStats[((1 << this.unitData[this.currentUnit + 2323]) & 114688) == 0 ? 1 : 3][this.unitData[this.currentUnit + 2323]] && this.unitData[this.currentUnit + 1919] != 0 && this.unitData[this.currentUnit + 1919] <= 100) {
                if (this.data[this.dataIndex[52] + this.unitData[this.currentUnit + 2323]] >= 0 && this.shortData[this.shortIndex[4] + this.unitData[this.currentUnit + 2323]] > 1) {
                    this.pathEndY = this.currentSide ^ 1;
                    // A negative target fires at once; otherwise walkPath must find a path from
                    // the goal cell on the other side's map.
                    if (this.unitData[this.currentUnit + 1919] < 0 || this.walkPath(this.unitData[this.currentUnit + 1717], this.unitData[this.currentUnit + 1818], this.shortData[this.shortIndex[4] + this.unitData[this.currentUnit + 2323]], 5, 0) != 0) {
                        this.unitData[this.currentUnit + 2929] = (byte)(this.unitData[this.currentUnit + 2929] | 32);
                    }
                }
            } else if (((1 << this.unitData[this.currentUnit + 2323]) & 114688) != 0) {
                this.unitData[this.currentUnit + 2929] = (byte)(this.unitData[this.currentUnit + 2929] | 32);
            }
        }
        if ((this.unitData[this.currentUnit + 2929] & 32) != 0) {
            this.resetOrder(this.world.previousState != this.currentSide);
            return true;
        }
        // Moves only when the timer at 1010 has reached its limit, the unit is off its goal cell,
        // and the target lies beyond the attack range.
        if (this.unitData[this.currentUnit + 1010] >= this.unitData[this.currentUnit + 1111] && (this.unitData[this.currentUnit + 0] != this.unitData[this.currentUnit + 1717] || this.unitData[this.currentUnit + 101] != this.unitData[this.currentUnit + 1818]) && this.targetDistance > this.targetRange) {
            this.planPath(this.unitData[this.currentUnit + 101], this.unitData[this.currentUnit + 0], this.unitData[this.currentUnit + 1818], this.unitData[this.currentUnit + 1717]);
        }
        return false;
    }

    // Direction code (0-7) toward the target held in the given slot; 0 when it is more than 15 cells away.
    private int targetDirection(int slot) {
        int target = this.unitData[slot * 101 + 1919 + currentUnit];
        // The target's x is chosen by kind: above 100 uses the stored rally point, positive is a
        // unit id, and non-positive is a building id negated; for ranged slots of kind 3 the x is
        // clamped into the building's footprint so the unit aims at its nearest edge.
        int dx = (target > 100 ? (int) this.unitData[currentUnit + 1717]
                : target > 0 ? (int) this.unitData[target + 0]
                : slot != 0 && this.data[dataIndex[48] + this.data[dataIndex[34] + this.unitData[currentUnit + 2323] * 3 + slot - 1]] == 3
                ? clamp((int) this.unitData[currentUnit + 0], (int) this.unitData[-target + 6363],
                this.unitData[-target + 6363] + world.textTable[18][this.unitData[-target + 5656]] - 1) : (int) this.unitData[-target + 5252]) - this.unitData[currentUnit + 0];
        int endY;
        if (target > 100) {
            endY = this.unitData[currentUnit + 1818];
        } else if (target > 0) {
            endY = this.unitData[target + 101];
        } else if (slot != 0 && this.data[dataIndex[48] + this.data[dataIndex[34] + this.unitData[currentUnit + 2323] * 3 + slot - 1]] == 3) {
            endY = clamp((int) this.unitData[currentUnit + 101], (int) this.unitData[-target + 6464],
                    world.textTable[19][this.unitData[-target + 5656]] + this.unitData[-target + 6464] - 1);
        } else {
            endY = this.unitData[-target + 5353];
        }
        int dy = endY - this.unitData[currentUnit + 101];
        int result;
        // The 31x31 direction table is centred on the unit, so offsets are shifted by +15; for
        // example dx=-3, dy=2 reads index 17*31+12. Anything outside +-15 falls back to direction
        // 0.
        if (Math.abs(dx) <= 15 && Math.abs(dy) <= 15) {
            result = this.data[(dy + 15) * 31 + dataIndex[4] + dx + 15] & 7;
        } else {
            result = 0;
        }
        return result;
    }

    private boolean tryStep() {
        short cell = occupancy[zoneGrid[1][currentUnit][unitData[currentUnit + 1010]]][zoneGrid[0][currentUnit][unitData[currentUnit + 1010]]];
        // A blocking occupant only lets this unit pass if it is a stationary-type unit of the
        // other side (ids in the other side's 50-slot range, type bit in mask 16447) not already
        // flagged with bit 8, and this unit's type is in mask 16256; any other case re-plans and
        // reports true.
        if (cell != 0 && (cell < 121 || cell > 123)) {
            if (cell <= (currentSide ^ 1) * 50 || cell > ((currentSide ^ 1) + 1) * 50 || (1 << unitData[cell + 2323] & 16447) == 0 || (1 << unitData[currentUnit + 2323] & 16256) == 0 || (unitData[cell + 2828] & 8) != 0) {
                planRetreat();
                return true;
            }

            // Bit 8 marks the occupant as being passed over so a second unit cannot claim the same
            // cell in the same step, and this unit records the cell event the occupant was
            // standing on.
            unitData[cell + 2828] |= 8;
            unitData[currentUnit + 5050] = unitData[cell + 4949];
        }

        // Only pick a new heading when the unit already faces its current goal; the 3x3 lookup
        // takes the next waypoint minus the current cell, each offset in -1..1, shifted by +1 into
        // a row-major index.
        if (unitData[currentUnit + 404] == unitData[currentUnit + 707]) {
            unitData[currentUnit + 707] = data[dataIndex[3] + (zoneGrid[0][currentUnit][unitData[currentUnit + 1010]] - unitData[currentUnit + 0] + 1) * 3 + zoneGrid[1][currentUnit][unitData[currentUnit + 1010]] - unitData[currentUnit + 101] + 1];
        }

        if (unitData[currentUnit + 404] != unitData[currentUnit + 707]) {
            updateFacing(0);
        }

        // The step starts only once facing has finished turning; otherwise the unit spends this
        // tick rotating and retries next tick.
        if (unitData[currentUnit + 404] == unitData[currentUnit + 707]) {
            // Empty cells and the 121-123 event markers are reserved with 127 so no other unit
            // routes through while this one is in transit, and the marker is kept in slot 5050 to
            // restore later.
            if (cell == 0 || cell >= 121 && cell <= 123) {
                unitData[currentUnit + 5050] = (byte) cell;
                occupancy[zoneGrid[1][currentUnit][unitData[currentUnit + 1010]]][zoneGrid[0][currentUnit][unitData[currentUnit + 1010]]] = 127;
            }

            unitData[currentUnit + 1010]++;
            unitData[currentUnit + 2828] |= 16;
            stepMovement();
        }

        return false;
    }

    private void planSlots() {
        slotIndex = 0;
        while (slotIndex < 3) {
            // Slots with a target but a zero phase counter have just started an attack and need
            // their position refreshed first; slot 0 only turns when the body is idle (state 1414
            // is 0).
            if (unitData[slotIndex * 101 + 2020 + currentUnit] != 0 && unitData[slotIndex * 101 + 2525 + currentUnit] == 0) {
                moveUnit(slotIndex + 1);
            }

            if (unitData[slotIndex * 101 + 2020 + currentUnit] != 0) {
                if ((slotIndex > 0 || unitData[currentUnit + 1414] == 0) && unitData[slotIndex * 101 + 404 + currentUnit] != unitData[slotIndex * 101 + 707 + currentUnit]) {
                    updateFacing(slotIndex);
                }

                if ((unitData[currentUnit + 2828] & 1 << slotIndex) != 0) {
                    byte code = data[dataIndex[34] + unitData[currentUnit + 2323] * 3 + slotIndex];
                    // A shot fires when the phase counter reaches the weapon's release frame, or
                    // for repeating weapons on every frame that leaves remainder 1 below the
                    // limit; code 14 also releases on frame 2.
                    if (data[dataIndex[46] + code] == 0 && unitData[slotIndex * 101 + 2525 + currentUnit] == data[dataIndex[45] + code] || data[dataIndex[46] + code] != 0 && unitData[slotIndex * 101 + 2525 + currentUnit] % data[dataIndex[45] + code] == 1 && unitData[slotIndex * 101 + 2525 + currentUnit] < data[dataIndex[46] + code] || code == 14 && unitData[slotIndex * 101 + 2525 + currentUnit] == 2) {
                        launchMissile(unitData[currentUnit + 0], unitData[currentUnit + 101], unitData[currentUnit + 202], unitData[currentUnit + 303], unitData[slotIndex * 101 + 2020 + currentUnit], currentUnit, code, unitData[slotIndex * 101 + 3232 + currentUnit], 0, -1);
                    }
                }
            }

            // Idle turret slots (no target, not firing) snap back to the body's heading unless the
            // unit type is in mask 114688, whose turrets keep their own facing.
            if (slotIndex > 0 && (114688 >> unitData[currentUnit + 2323] & 1) == 0 && unitData[slotIndex * 101 + 2020 + currentUnit] == 0 && (unitData[currentUnit + 2828] & 1 << slotIndex) == 0) {
                unitData[slotIndex * 101 + 707 + currentUnit] = unitData[currentUnit + 404];
                if (unitData[slotIndex * 101 + 707 + currentUnit] != unitData[slotIndex * 101 + 404 + currentUnit]) {
                    updateFacing(slotIndex);
                }
            }

            slotIndex++;
        }

        // The idle animation only advances while the sub-cell offsets are both zero; any movement
        // offset resets it to -1 so it restarts from the first frame.
        if (unitData[currentUnit + 202] == 0 && unitData[currentUnit + 303] == 0) {
            unitData[currentUnit + 2424] = (byte) ((unitData[currentUnit + 2424] + 1) % typeStats[0][unitData[currentUnit + 2323]]);
        } else {
            unitData[currentUnit + 2424] = -1;
        }

        // A value of -1 in score means a cell event was already taken this tick, so the
        // event pass is skipped.
        if (score != -1) {
            unitData[currentUnit + 4949] = 0;
            applyAreaEffect(unitData[currentUnit + 0], unitData[currentUnit + 101]);
        }
    }

    private void markPending(int slot) {
        // A slot is marked pending only if it was not already set in bonusMask, so repeats across
        // ticks are not queued twice.
        if ((bonusMask & 1L << slot) == 0L) {
            researchMask |= 1L << slot;
        }

    }

    private void runTurn() {
        currentSide = 0;
        while (currentSide < 2) {
            byte queueSlot = sideTargetCol[currentSide];
            // Each side owns 50 unit ids, side 0 is 1..50 and side 1 is 51..100, so id 0 is never
            // used and ids can be compared against these ranges elsewhere.
            currentUnit = currentSide * 50 + 1;
            int bonus = queueSlot;
            while (currentUnit <= (currentSide + 1) * 50) {
                if (unitData[currentUnit + 5454] != 0) {
                    // A building state of -1 means destroyed; after two more ticks it is removed
                    // and replaced by its ruin type at the same cell.
                    if (unitData[currentUnit + 5454] == -1) {
                        unitData[currentUnit + 6565]++;
                        if (unitData[currentUnit + 6565] == 2) {
                            killUnit(currentUnit);
                            spawnUnitAt(unitData[currentUnit + 5252], unitData[currentUnit + 5353], (byte) 0, (byte) 0, data[dataIndex[64] + unitData[currentUnit + 5656]]);
                        }
                    } else if (!tickCooldown()) {
                        byte actionId = data[dataIndex[60] + unitData[currentUnit + 5656]];
                        if (actionId >= 0) {
                            updateUnit(actionId);
                        }

                        if (data[dataIndex[94] + unitData[currentUnit + 5656]] % 3 > 0) {
                            fireAtTarget();
                        }

                        // Building types 4 and 12 research upgrades: progress advances once every
                        // 4 ticks, and on completion the upgrade bit is set in unlockedMask and the
                        // open menu moves to the next entry.
                        if ((unitData[currentUnit + 5656] == 4 || unitData[currentUnit + 5656] == 12) && unitData[currentUnit + 6868] >= 0) {
                            if ((world.frameCounter & 3) == 0) {
                                unitData[currentUnit + 6565]++;
                            }

                            if (unitData[currentUnit + 6565] >= unitData[currentUnit + 6767]) {
                                unitData[currentUnit + 6565] = unitData[currentUnit + 6868];
                                applyBonus(unitData[currentUnit + 6868]);
                                unlockedMask |= 1L << unitData[currentUnit + 6868];
                                unitData[currentUnit + 6868] = -1;
                                if (-screen.cursorX == currentUnit) {
                                    screen.lastAnimIndex = screen.cursor;
                                    screen.cursor = screen.findFreeSlot(screen.cursor, 1);
                                    if (screen.cursor < 0) {
                                        screen.cursor = screen.lastAnimIndex;
                                    }

                                    screen.needsRedraw2 = true;
                                }
                            }
                        }

                        // Every 128 ticks each income building adds to the side's funds, capped at
                        // 30000; each further building of the side pays 70% of the previous one,
                        // so 10, 7, 4, 2 for a base of 10.
                        if (currentSide != world.previousState && data[dataIndex[94] + unitData[currentUnit + 5656]] == 0 && (world.frameCounter & 127) == 127) {
                            sideStats[currentSide][4] = (short) clamp(sideStats[currentSide][4] + bonus, 0, 30000);
                            bonus = bonus * 7 / 10;
                            if (currentSide == world.lastState) {
                                screen.cellFlags[7] = 0;
                            }
                        }
                    }
                }

                currentUnit++;
            }

            ++currentSide;
        }

        tickEffects();
        advanceSpawnSlots();
        updateUnits(true);
        buildSpatialGrid();
        ++world.frameCounter;
        if (timer >= 0) {
            ++timer;
            if (timer >= 200) {
                timer = -1;
            }
        }

    }

    private void unlinkUnit(int unit) {
        int row;
        int col;
        int side;
        // Positive ids are units and negative ids are buildings; buildings use the two extra
        // bucket lists (side + 2) and their own coordinate slots. Cells are 16 sub-units wide, so
        // coordinates are shifted right by 4.
        if (unit > 0) {
            side = (unit - 1) / 50;
            row = unitData[unit + 0] >> 4;
            col = unitData[unit + 101] >> 4;
        } else {
            unit *= -1;
            side = (unit - 1) / 50 + 2;
            row = unitData[unit + 5252] >> 4;
            col = unitData[unit + 5353] >> 4;
        }

        // The bucket key is the id relative to the first id of its list, so each list indexes from
        // 0.
        int key = unit - data[dataIndex[10] + side];
        if (patterns[side][col][row] != key) {
            byte node = patterns[side][col][row];

            while (node != -1) {
                if (patternLists[side][node] == key) {
                    patternLists[side][node] = patternLists[side][key];
                    break;
                }

                node = patternLists[side][node];
            }
        } else {
            patterns[side][col][row] = patternLists[side][key];
        }

        // Clearing the next link keeps a removed node from pulling a stale chain into a list when
        // it is linked again.
        patternLists[side][key] = -1;
    }

    private boolean tickCooldown() {
        // Deferred retargeting is spread across ticks: each unit only processes it when the tick's
        // low four bits match its own id's.
        if (unitData[currentUnit + 5555] != 0 && (world.frameCounter & 15) == (currentUnit & 15)) {
            retreatY = unitData[currentUnit + 5555];
            groupIndex = retreatY > 0 ? unitData[retreatY + 0] : unitData[-retreatY + 5252];
            retreatX = retreatY > 0 ? unitData[retreatY + 101] : unitData[-retreatY + 5353];
            rallyNearby(unitData[currentUnit + 5252], unitData[currentUnit + 5353], 7, currentSide);
            unitData[currentUnit + 5555] = 0;
        }

        boolean ready;
        // Returns true when the building has finished construction and can act; while building,
        // progress ticks every 15 ticks, and bit 0 of 6060 marks a repair mode that advances every
        // 3 ticks.
        if (unitData[currentUnit + 7171] == 0) {
            unitData[currentUnit + 5757] = 0;
            unitData[currentUnit + 6969] = -1;
            ready = true;
        } else if ((unitData[currentUnit + 6060] & 1) != 0) {
            if (world.frameCounter % 3 == currentUnit % 3) {
                ++unitData[currentUnit + 5454];
                // Progress and limit are compared as unsigned bytes because values above 127 would
                // be negative as Java bytes.
                if ((unitData[currentUnit + 5454] & 255) >= (data[dataIndex[59] + unitData[currentUnit + 5656]] & 255)) {
                    unitData[currentUnit + 6060] = (byte) (unitData[currentUnit + 6060] & 254);
                    allocateUnits(currentSide);
                }
            }

            ready = true;
        } else {
            if (world.frameCounter % 15 == currentUnit % 15 && (unitData[currentUnit + 5454] & 255) < (data[dataIndex[59] + unitData[currentUnit + 5656]] & 255)) {
                ++unitData[currentUnit + 5454];
            }

            ready = false;
        }

        return ready;
    }

    private void fireAtTarget() {
        if (unitData[currentUnit + 6868] >= 0) {
            byte kind = data[dataIndex[94] + unitData[currentUnit + 5656]];
            byte code = data[dataIndex[kind * 2 + 95] + data[dataIndex[kind * 2 + 96] + screen.comboTable[kind]] + unitData[currentUnit + 6868]];
            // Production time scales with the building's rate factor over 10 and shrinks with side
            // and difficulty, with the factor (4 - (side + difficulty)/2)/4; for example a base 40
            // with factor 10, side 1 and difficulty 1 gives 40*3/4 = 30.
            int cost = data[dataIndex[42] + buildOrder[code]] * priorityTable[data[dataIndex[94] + unitData[currentUnit + 5656]]] / 10 * (4 - (currentSide + screen.difficulty) / 2) / 4;
            if ((world.frameCounter & 1) == 0) {
                ++unitData[currentUnit + 6565];
                // When the side is at its unit cap, progress is held one tick short of completion
                // so nothing spawns until room frees up.
                if (sideStats[currentSide][0] >= (currentSide == world.lastState ? data[dataIndex[130] + screen.bonusIndex] : 50) && unitData[currentUnit + 6565] >= cost) {
                    unitData[currentUnit + 6565] = (byte) (cost - 1);
                }
            }

            if (unitData[currentUnit + 6565] >= cost) {
                findFreeCell(127, unitData[currentUnit + 6363] + world.textTable[18][unitData[currentUnit + 5656]] / 2,
                        unitData[currentUnit + 6464] + world.textTable[19][unitData[currentUnit + 5656]] - 1);
                int hit = spawnUnit(buildOrder[code], freeCellX, freeCellY, currentSide, unitData[currentUnit + 6666]);
                // A rally point that lies outside the building footprint is handed to the new unit
                // as its move target.
                if (hit > 0 && (unitData[currentUnit + 6161] < unitData[currentUnit + 6363] || unitData[currentUnit + 6262] < unitData[currentUnit + 6464] || unitData[currentUnit + 6161] >= unitData[currentUnit + 6363] + world.textTable[18][unitData[currentUnit + 5656]] || unitData[currentUnit + 6262] >= unitData[currentUnit + 6464] + world.textTable[19][unitData[currentUnit + 5656]])) {
                    unitData[hit + 1717] = unitData[currentUnit + 6161];
                    unitData[hit + 1818] = unitData[currentUnit + 6262];
                }

                pickNextSlot();
                if (currentSide == world.lastState) {
                    screen.cellFlags[6] = 0;
                }
            }
        } else if (unitData[currentUnit + 6767] >= 0) {
            pickNextSlot();
        }

    }

    private void pickNextSlot() {
        byte startIdx = unitData[currentUnit + 6767];
        int idx = startIdx;
        if (unitData[currentUnit + 6868] >= 0) {
            // Queue entries owned by this building lie contiguously from index 6767, and the list
            // ends at 60 or at the first entry owned by someone else.
            for (idx = unitData[currentUnit + 6767]; (byte) idx < 60 && queueRow[(byte) idx] == currentUnit; ++idx) {
                if (queueType[(byte) idx] == unitData[currentUnit + 6868]) {
                    startIdx = (byte) idx;
                    break;
                }
            }

            if ((byte) idx < 60 && queueRow[(byte) idx] == currentUnit) {
                startIdx = (byte) (startIdx + 1);
                if (startIdx >= 60 || queueRow[startIdx] != currentUnit) {
                    startIdx = unitData[currentUnit + 6767];
                }
            }
        }

        // Entries with no remaining count are skipped by scanning the building's entries
        // cyclically; returning to the start means the queue is empty and is cleared.
        if (queueCol[startIdx] == 0) {
            idx = startIdx + 1;

            while (idx != startIdx) {
                if ((byte) idx < 60 && queueRow[(byte) idx] == currentUnit) {
                    if (queueCol[(byte) idx] > 0) {
                        break;
                    }

                    ++idx;
                } else {
                    idx = unitData[currentUnit + 6767];
                    if (queueCol[(byte) idx] > 0) {
                        break;
                    }
                }
            }

            if (idx == startIdx) {
                startIdx = -1;
            } else {
                startIdx = (byte) idx;
            }
        }

        if (startIdx == -1) {
            for (loopIndex = unitData[currentUnit + 6767]; loopIndex < 60 && queueRow[(byte) loopIndex] == currentUnit; ++loopIndex) {
                queueRow[(byte) loopIndex] = 0;
            }

            unitData[currentUnit + 6868] = -1;
            unitData[currentUnit + 6767] = -1;
        } else {
            unitData[currentUnit + 6868] = queueType[startIdx];
            byte kind = data[dataIndex[94] + unitData[currentUnit + 5656]];
            byte code = data[dataIndex[kind * 2 + 95] + data[dataIndex[kind * 2 + 96] + screen.comboTable[kind]] + unitData[currentUnit + 6868]];
            int need = shortData[shortIndex[5] + buildOrder[code]] * sideTargetRow[currentSide] / 10;
            // Production only starts below 50 units and, except for the free side, when the funds
            // cover the cost; otherwise the slot stays empty and is retried later.
            if (sideStats[currentSide][0] < 50 && (currentSide == world.previousState || sideStats[currentSide][4] >= need)) {
                if (currentSide != world.previousState) {
                    sideStats[currentSide][4] = (short) (sideStats[currentSide][4] - need);
                }

                queueCol[startIdx]--;
                if (screen.mode == 135 && -screen.cursorX == currentUnit) {
                    screen.ammoCounts[queueType[startIdx]] = (byte) Math.max(screen.ammoCounts[queueType[startIdx]] - 1, 0);
                }
            } else {
                unitData[currentUnit + 6868] = -1;
            }

            unitData[currentUnit + 6565] = 0;
        }

    }

    private void updateAnimation() {
        int frame;
        if (unitData[currentUnit + 1414] >= 10) {
            frame = unitData[currentUnit + 1414] + 231 - 10;
        } else {
            frame = frameSets[unitData[currentUnit + 2323]][unitData[currentUnit + 1414]] + ((1 << unitData[currentUnit + 2323] & 15) != 0 && unitData[currentUnit + 1414] == 0 && (unitData[currentUnit + 2828] & 7) != 0 ? 8 : 0);
        }

        // An animation ends once its frame counter spans the clip length; dead units are removed
        // and state 3 finishes a transformation into its next unit type.
        if (unitData[currentUnit + 1313] >= world.spriteTable[12][frame] - world.spriteTable[11][frame]) {
            unitData[currentUnit + 1313] = 0;
            if (unitData[currentUnit + 1616] <= 0) {
                removeUnit(currentUnit);
            } else if (unitData[currentUnit + 1414] == 3) {
                unitData[currentUnit + 2323] = data[dataIndex[52] + unitData[currentUnit + 2323]];
                unitData[currentUnit + 2929] = (byte) (unitData[currentUnit + 2929] & 159);
                unitData[currentUnit + 1414] = 0;
                if ((16447 >> unitData[currentUnit + 2323] & 1) != 0 && (114688 >> unitData[currentUnit + 2323] & 1) != 0) {
                    unitData[currentUnit + 505] = unitData[currentUnit + 808] = unitData[currentUnit + 404];
                    unitData[currentUnit + 707] = 0;
                    unitData[currentUnit + 404] = 0;
                }

                if (currentSide == world.lastState && (unitData[currentUnit + 2929] & 1) != 0) {
                    screen.refreshUnitStats();
                }
            }
        } else {
            ++unitData[currentUnit + 1313];
        }

    }

    private void stepMovement() {
        int dirIndex = unitData[currentUnit + 404] & 1;
        byte group = typeStats[0][unitData[currentUnit + 2323]];
        unitData[currentUnit + 1212] = (byte) ((unitData[currentUnit + 1212] + 1) % data[dataIndex[dirIndex + 23] + group]);
        unitData[currentUnit + 202] = data[dataIndex[dirIndex + 17] + data[dataIndex[(dirIndex << 1) + 20] + group] + (data[dataIndex[dirIndex + 23] + group] + unitData[currentUnit + 1212] * data[dataIndex[1] + unitData[currentUnit + 404]]) % data[dataIndex[dirIndex + 23] + group]];
        unitData[currentUnit + 303] = data[dataIndex[(dirIndex << 1) + 19] + data[dataIndex[(dirIndex << 1) + 20] + group] + (data[dataIndex[dirIndex + 23] + group] + unitData[currentUnit + 1212] * data[dataIndex[1] + 8 + unitData[currentUnit + 404]]) % data[dataIndex[dirIndex + 23] + group]];
        int moved;
        // Halfway through the step cycle the unit moves on to the next cell.
        if (unitData[currentUnit + 1212] == (data[dataIndex[dirIndex + 23] + group] + 1) / 2) {
            if ((data[dataIndex[dirIndex + 23] + group] & 1) == 0) {
                if (data[dataIndex[1] + 0 + unitData[currentUnit + 404]] < 0) {
                    unitData[currentUnit + 202] += 30;
                }

                if (data[dataIndex[1] + 8 + unitData[currentUnit + 404]] < 0) {
                    unitData[currentUnit + 303] += 20;
                }
            }

            // Moving within one 16-wide cell skips the bucket relink, since the bucket index is
            // unchanged.
            if (unitData[currentUnit + 0] >> 4 == unitData[currentUnit + 0] + data[dataIndex[1] + unitData[currentUnit + 404]] >> 4 && unitData[currentUnit + 101] >> 4 == unitData[currentUnit + 101] + data[dataIndex[1] + 8 + unitData[currentUnit + 404]] >> 4) {
                moved = 0;
            } else {
                moved = 1;
            }

            occupancy[unitData[currentUnit + 101]][unitData[currentUnit + 0]] = (short) ((unitData[currentUnit + 2828] & 8) == 0 ? unitData[currentUnit + 4949] : (byte) 127);
            unitData[currentUnit + 4949] = unitData[currentUnit + 5050];
            if (moved != 0) {
                unlinkUnit(currentUnit);
            }

            unitData[currentUnit + 0] += data[dataIndex[1] + unitData[currentUnit + 404]];
            unitData[currentUnit + 101] += data[dataIndex[1] + 8 + unitData[currentUnit + 404]];
            if (moved != 0) {
                linkBucket(currentUnit);
            }

            int cellIdx = occupancy[unitData[currentUnit + 101]][unitData[currentUnit + 0]];
            // Stepping onto an enemy stationary unit flagged as passed over destroys it by dealing
            // its full remaining health.
            if (cellIdx > (currentSide ^ 1) * 50 && cellIdx <= ((currentSide ^ 1) + 1) * 50 && (1 << unitData[cellIdx + 2323] & 16447) != 0 && (unitData[cellIdx + 2828] & 8) != 0) {
                byte kind = (byte) cellIdx;
                damageUnit(kind, (int) unitData[cellIdx + 1616], 4);
            }

            occupancy[unitData[currentUnit + 101]][unitData[currentUnit + 0]] = (short) ((byte) currentUnit);
            unitData[currentUnit + 2828] = (byte) (unitData[currentUnit + 2828] & 231);
            if (world.mode == 2 && currentSide == world.lastState) {
                markThreatRange(unitData[currentUnit + 0], unitData[currentUnit + 101], typeStats[1][unitData[currentUnit + 2323]]);
            }
        }

        // Only side 0 triggers cell events, at the start of a step cycle, and marker 123 is
        // ignored for stationary unit types.
        if (currentSide == 0 && unitData[currentUnit + 1212] == 0 && unitData[currentUnit + 4949] >= 121 && unitData[currentUnit + 4949] <= 123 && (unitData[currentUnit + 4949] != 123 || (1 << unitData[currentUnit + 2323] & 16447) == 0)) {
            score = unitData[currentUnit + 4949] - 121;
        }

    }

    private void planRetreat() {
        boolean canRetreat;
        // A nonzero value at +1919 allows the retreat at once. Otherwise any path cell that is
        // empty or free to cross allows it, as does a range score above 5.
        if (unitData[currentUnit + 1919] != 0) {
            canRetreat = true;
        } else {
            canRetreat = false;
        }
        if (!canRetreat) {
            int i = unitData[currentUnit + 1010];
            while (true) {
                if (i < unitData[currentUnit + 1111]) {
                    if (occupancy[zoneGrid[1][currentUnit][i]][zoneGrid[0][currentUnit][i]] == 0
                            || tileCost((int) zoneGrid[0][currentUnit][i], (int) zoneGrid[1][currentUnit][i]) == 0) {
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
            unitData[currentUnit + 707] = unitData[currentUnit + 404];
            planPath(unitData[currentUnit + 101], unitData[currentUnit + 0], unitData[currentUnit + 1818],
                    unitData[currentUnit + 1717]);
        } else {
            // Without a way out, the unit drops the order and targets its own current cell.
            unitData[currentUnit + 1515] = 0;
            unitData[currentUnit + 1717] = unitData[currentUnit + 0];
            unitData[currentUnit + 1818] = unitData[currentUnit + 101];
        }
    }

    private void stepAlongPath() {
        // A negative index always advances. Otherwise the next waypoint is taken only if it lies
        // within 15 cells, is passable per the 31x31 cost grid, and on the final leg for side
        // previousState a frame limit has passed.
        if (unitData[currentUnit + 4646] >= 0) {
            int xDiff = unitData[3535 + (unitData[currentUnit + 4646] * 101 * 2) + currentUnit]
                    - unitData[currentUnit + 0];
            int yDiff = unitData[3636 + (unitData[currentUnit + 4646] * 101 * 2) + currentUnit]
                    - unitData[currentUnit + 101];
            if (xDiff <= 15 && yDiff <= 15 && xDiff >= -15 && yDiff >= -15
                    && (data[dataIndex[4] + (yDiff + 15) * 31 + (xDiff + 15)] & 255) >> 3 <= 5
                    && (currentSide != world.previousState
                    || unitData[currentUnit + 4646] != unitData[currentUnit + 4545] - 3
                    || sideTimes[unitData[currentUnit + 4848]] <= world.frameCounter)) {
                unitData[currentUnit + 4646] = (byte) (unitData[currentUnit + 4646] + 1);
            }
        } else {
            unitData[currentUnit + 4646] = (byte) (unitData[currentUnit + 4646] + 1);
        }
        // Reaching the waypoint count clears the path length at +4545, ending the path.
        if (unitData[currentUnit + 4646] >= unitData[currentUnit + 4545]) {
            unitData[currentUnit + 4545] = 0;
        } else {
            unitData[currentUnit + 1717] = unitData[3535 + (unitData[currentUnit + 4646] * 101 * 2) + currentUnit];
            unitData[currentUnit + 1818] = unitData[3636 + (unitData[currentUnit + 4646] * 101 * 2) + currentUnit];
            unitData[currentUnit + 707] = unitData[currentUnit + 404];
            unitData[currentUnit + 1111] = 0;
            unitData[currentUnit + 1515] = (byte) (currentSide == world.previousState ? 0 : 1);
        }
    }

    private void actUnit() {
        // delays encodes the target: 1..100 a unit, 0 or below a side-owned object with index
        // -delays, above 100 no armor target. Type 10 projectiles do nothing on arrival.
        if (unitMorale[spawnIndex] != 10) {
            int hitKind;
            if (data[dataIndex[47] + unitMorale[spawnIndex]] == 0 && unitTarget[spawnIndex] > 0
                    && unitTarget[spawnIndex] <= 100
                    && (unitData[unitTarget[spawnIndex] + 1616] <= 0
                    || Math.abs((unitData[unitTarget[spawnIndex] + 0] - unitType[spawnIndex]) * 30
                    + unitData[unitTarget[spawnIndex] + 202] - unitCol[spawnIndex])
                    > data[dataIndex[56] + unitData[unitTarget[spawnIndex] + 2323] * 2]
                    || Math.abs((unitData[unitTarget[spawnIndex] + 101] - unitSide[spawnIndex]) * 20
                    + unitData[unitTarget[spawnIndex] + 303] - unitRow[spawnIndex])
                    > data[dataIndex[56] + unitData[unitTarget[spawnIndex] + 2323] * 2 + 1])) {
                hitKind = 1;
            } else if (unitTarget[spawnIndex] >= 0 && unitTarget[spawnIndex] <= 100
                    && (unitTarget[spawnIndex] <= 0 || (1 << unitData[unitTarget[spawnIndex] + 2323] & 0x403f) != 0)) {
                hitKind = 2;
            } else {
                hitKind = 0;
            }
            // The spawned effect id is drawn uniformly from the range [levelThresholds[k],
            // levelThresholds[k+1]) picked by projectile type and hitKind; masking nextInt with 0xFFFF
            // keeps the dividend non-negative for the modulo.
            int hpProjectile = levelThresholds[tileShapes[unitMorale[spawnIndex] * 3 + hitKind]]
                    + (random.nextInt() & 0xFFFF)
                    % (levelThresholds[tileShapes[unitMorale[spawnIndex] * 3 + hitKind] + 1]
                    - levelThresholds[tileShapes[hitKind + unitMorale[spawnIndex] * 3]]);
            // A zero splash entry means a single-target hit, applied only if the stamp taken at
            // launch still matches the target, so a slot reused by another unit is not struck.
            if (data[dataIndex[47] + unitMorale[spawnIndex]] == 0) {
                if (unitTarget[spawnIndex] > 100 || unitOrder[spawnIndex] == (unitTarget[spawnIndex] > 0
                        ? unitData[unitTarget[spawnIndex] + 3030] : unitData[-unitTarget[spawnIndex] + 5858])) {
                    // Effect ids 45..50 are drawn on the target's current position; others stay
                    // where the projectile landed.
                    if (hpProjectile >= 45 && hpProjectile < 51) {
                        addProjectile(unitData[unitTarget[spawnIndex] + 0], unitData[unitTarget[spawnIndex] + 101],
                                unitData[unitTarget[spawnIndex] + 202], unitData[unitTarget[spawnIndex] + 303],
                                hpProjectile);
                    } else {
                        addProjectile(unitType[spawnIndex], unitSide[spawnIndex], unitCol[spawnIndex],
                                unitRow[spawnIndex], hpProjectile);
                    }
                    byte armorVal;
                    if (unitTarget[spawnIndex] > 100) {
                        armorVal = 0;
                    } else if (unitTarget[spawnIndex] > 0) {
                        armorVal = typeStats[2][unitData[unitTarget[spawnIndex] + 2323]];
                    } else {
                        armorVal = sideAttackCount[(-unitTarget[spawnIndex] - 1) / 50];
                    }
                    // Damage is the smaller of a percentage cut (armor × 10%) and a flat cut,
                    // never below 1. Example: base 20, armor 3 gives min(14, 17) = 14.
                    applyHit(unitTarget[spawnIndex], unitState[spawnIndex], unitMorale[spawnIndex],
                            Math.max(Math.min(weaponStats[0][unitMorale[spawnIndex]] * (10 - armorVal) / 10,
                                    weaponStats[0][unitMorale[spawnIndex]] - armorVal), 1),
                            unitType[spawnIndex], unitSide[spawnIndex]);
                }
            } else {
                if (occupancy[unitSide[spawnIndex]][unitType[spawnIndex]] >= 0
                        && (occupancy[unitSide[spawnIndex]][unitType[spawnIndex]] < 124
                        || occupancy[unitSide[spawnIndex]][unitType[spawnIndex]] == 127)) {
                    setDirection(unitType[spawnIndex], unitSide[spawnIndex]);
                }
                // Урон по области 3x3 вокруг точки попадания.
                for (int row = Math.max(unitSide[spawnIndex] - 1, 0);
                     row <= Math.min(unitSide[spawnIndex] + 1, state - 1); row++) {
                    for (int col = Math.max(unitType[spawnIndex] - 1, 0);
                         col <= Math.min(unitType[spawnIndex] + 1, mode - 1); col++) {
                        if (occupancy[row][col] >= 1 && occupancy[row][col] <= 100
                                || -occupancy[row][col] >= 1 && -occupancy[row][col] <= 100
                                || occupancy[row][col] >= 1001 && occupancy[row][col] <= 1200) {
                            byte armorVal;
                            if (occupancy[row][col] > 100) {
                                armorVal = 0;
                            } else if (occupancy[row][col] > 0) {
                                armorVal = typeStats[2][unitData[occupancy[row][col] + 2323]];
                            } else {
                                armorVal = sideAttackCount[(-occupancy[row][col] - 1) / 50];
                            }
                            applyHit(occupancy[row][col], unitState[spawnIndex], unitMorale[spawnIndex],
                                    Math.max(Math.min(weaponStats[0][unitMorale[spawnIndex]] * (10 - armorVal) / 10,
                                            weaponStats[0][unitMorale[spawnIndex]] - armorVal)
                                            * (col == unitType[spawnIndex] && row == unitSide[spawnIndex] ? (byte) 12
                                            : data[dataIndex[47] + unitMorale[spawnIndex]]) / 12,
                                            1), col, row);
                        }
                    }
                }
                // Cell values 121..123 are pick-ups; collecting one sets score to 0..2 and
                // clears the cell.
                if (occupancy[unitSide[spawnIndex]][unitType[spawnIndex]] >= 121
                        && occupancy[unitSide[spawnIndex]][unitType[spawnIndex]] <= 123) {
                    score = occupancy[unitSide[spawnIndex]][unitType[spawnIndex]] - 121;
                    applyAreaEffect(unitType[spawnIndex], unitSide[spawnIndex]);
                    occupancy[unitSide[spawnIndex]][unitType[spawnIndex]] = 0;
                }
                addProjectile(unitType[spawnIndex], unitSide[spawnIndex], unitCol[spawnIndex], unitRow[spawnIndex],
                        hpProjectile);
            }
        }
        unitTarget[spawnIndex] = 0;
    }

    private void advanceSpawnSlots() {
        byte q;
        for (int i3 = 1; i3 < 90; i3++) {
            q = (byte) i3;
            // Each slot advances only on every 16th frame, matching its low four bits, which
            // spreads the work; at every 30th step it waits while its cell is on screen.
            if (decorData[4][q] >= 0 && (q & 15) == (world.frameCounter & 15)
                    && ((decorData[4][q] + 1) % 30 != 0 || decorData[0][q] < viewCol
                    || decorData[0][q] >= viewCol + 8 || decorData[1][q] < viewRow
                    || decorData[1][q] >= viewRow + viewRows)) {
                decorData[4][q] = (byte) (decorData[4][q] + 1);
                // After 30 steps a slot either finishes its frame range and unlinks itself, or
                // restarts and moves to the next frame.
                if (decorData[4][q] >= 30) {
                    if ((decorData[5][q] < 6 && decorData[6][q] >= textIds[decorData[5][q] + 1] - textIds[decorData[5][q]])
                            || decorData[5][q] == 9) {
                        decorData[4][q] = (byte) -1;
                        // decorData entries sit in singly linked per-cell lists through
                        // decorNext, with 0 ending a list, so slot 0 is never used and the loop
                        // starts at 1.
                        if (decorGrid[decorData[1][q]][decorData[0][q]] != q) {
                            byte list = decorGrid[decorData[1][q]][decorData[0][q]];
                            while (true) {
                                if (decorNext[list] == 0) {
                                    break;
                                }
                                if (decorNext[list] == q) {
                                    decorNext[list] = decorNext[q];
                                    break;
                                } else {
                                    list = decorNext[list];
                                }
                            }
                        } else {
                            decorGrid[decorData[1][q]][decorData[0][q]] = decorNext[q];
                        }
                        decorNext[q] = 0;
                    } else {
                        decorData[4][q] = 0;
                        if (decorData[5][q] < 6) {
                            decorData[6][q] = (byte) (decorData[6][q] + 1);
                        } else {
                            decorData[5][q] = (byte) (decorData[5][q] + 1);
                            decorData[6][q] = (byte) ((random.nextInt() & 65535) %
                                    (textIds[decorData[5][q] + 1] - textIds[decorData[5][q]]));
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
            // Effects live in per-cell lists linked by effectData[6], ending at -1; one is
            // removed once its frame counter passes the sprite's frame span.
            if (effectData[1][q] != -1) {
                effectData[1][q] = (byte) (effectData[1][q] + 1);
                if (effectData[1][q]
                        > world.spriteTable[6][effectData[0][q]] - world.spriteTable[5][effectData[0][q]]) {
                    effectData[1][q] = (byte) -1;
                    if (effectGrid[effectData[3][q]][effectData[2][q]] != q) {
                        byte eff2 = effectGrid[effectData[3][q]][effectData[2][q]];
                        while (true) {
                            if (effectData[6][eff2] < 0) {
                                break;
                            }
                            if (effectData[6][eff2] == q) {
                                effectData[6][eff2] = effectData[6][q];
                                break;
                            } else {
                                eff2 = effectData[6][eff2];
                            }
                        }
                    } else {
                        effectGrid[effectData[3][q]][effectData[2][q]] = effectData[6][q];
                    }
                    effectData[6][q] = (byte) -1;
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
            for (run = 0; run < len && queueRow[start + run] == 0; run = (byte) (run + 1)) {
            }
            if (run >= len) {
                foundAt = start;
                break;
            }
        }
        return foundAt;
    }

    final short getTile(int posX, int posY) {
        return frameSets[posX][posY];
    }

    final void resetState() {
        BattleScreen.elapsedTime = System.currentTimeMillis() - world.startTime;
        // Any exception during the reset is swallowed, so a failure leaves the state partly reset
        // with no signal.
        try {
            for (this.loopIndex = 1; this.loopIndex <= 100; this.loopIndex++) {
                unitData[this.loopIndex + 5454] = 0;
            }
            for (this.loopIndex = 1; this.loopIndex <= 100; this.loopIndex++) {
                unitData[this.loopIndex + 1616] = 0;
            }
            for (this.loopIndex = 0; this.loopIndex < 2; this.loopIndex++) {
                spawnIndex = 0;
                while (spawnIndex < 10) {
                    sideStats[this.loopIndex][spawnIndex] = 0;
                    spawnIndex++;
                }
            }
            for (this.loopIndex = 0; this.loopIndex <= 4; this.loopIndex++) {
                tileTable[this.loopIndex][50] = 0;
            }
            missileCount = 0;
            missileHead = 0;
            // delays of 0 marks all 400 ring entries finished, matching count = 0 and head = 0.
            for (this.loopIndex = 0; this.loopIndex < 400; this.loopIndex++) {
                unitTarget[this.loopIndex] = (byte) 0;
                for (spawnIndex = 0; spawnIndex < 4; spawnIndex++) {
                    sideUnitLists[0][spawnIndex][this.loopIndex] = sideUnitLists[1][spawnIndex][this.loopIndex] = 0;
                }
            }
            for (this.loopIndex = 0; this.loopIndex < 10; this.loopIndex++) {
                for (spawnIndex = 0; spawnIndex < GameScreen.rowCount + 2; spawnIndex++) {
                    layers[spawnIndex][this.loopIndex] = -1;
                }
            }
            for (this.loopIndex = 0; this.loopIndex < 50; this.loopIndex++) {
                effectData[1][this.loopIndex] = effectData[6][this.loopIndex] = -1;
            }
            for (this.loopIndex = 0; this.loopIndex < 11; this.loopIndex++) {
                for (spawnIndex = 0; spawnIndex < GameScreen.rowCount + 2; spawnIndex++) {
                    effectGrid[spawnIndex][this.loopIndex] = -1;
                }
            }
            for (this.loopIndex = 0; this.loopIndex < 90; this.loopIndex++) {
                decorData[4][this.loopIndex] = (byte) -1;
            }
            for (this.loopIndex = 0; this.loopIndex < 128; this.loopIndex++) {
                for (spawnIndex = 0; spawnIndex < 128; spawnIndex++) {
                    decorGrid[spawnIndex][this.loopIndex] = (byte) -1;
                }
            }
            buildBuckets();
            for (this.loopIndex = 0; this.loopIndex < 4; this.loopIndex++) {
                for (spawnIndex = 0; spawnIndex < 128; spawnIndex++) {
                    if (world.mode < 2) {
                        world.spawnTable[0][this.loopIndex][spawnIndex] = 0;
                    } else if (world.mode < 3) {
                        world.pointTable[this.loopIndex][spawnIndex] = 0;
                    }
                }
            }
            if (world.mode < 2) {
                strikeSide = 1;
            }
            for (this.loopIndex = 0; this.loopIndex < 5; this.loopIndex++) {
                for (spawnIndex = 0; spawnIndex < 19; spawnIndex++) {
                    typeStats[this.loopIndex][spawnIndex] =
                            data[dataIndex[this.loopIndex + 27] + spawnIndex];
                }
            }
            for (this.loopIndex = 0; this.loopIndex < 3; this.loopIndex++) {
                for (spawnIndex = 0; spawnIndex < 25; spawnIndex++) {
                    weaponStats[this.loopIndex][spawnIndex] =
                            data[dataIndex[this.loopIndex + 35] + spawnIndex];
                }
            }
            for (this.loopIndex = 0; this.loopIndex < 2; this.loopIndex++) {
                world.flagBytesCopy[this.loopIndex] = 2;
                sideDefenseCount[this.loopIndex] = 6;
                sideAttackCount[this.loopIndex] = 8;
                priorityTable[this.loopIndex * 3] = priorityTable[this.loopIndex * 3 + 1] = priorityTable[this.loopIndex * 3 + 2] = 10;
                sideTargetCol[this.loopIndex] = 100;
                sideTargetRow[this.loopIndex] = 10;
                sideTargetKind[this.loopIndex] = 20;
                for (spawnIndex = 0; spawnIndex < 2; spawnIndex++) {
                    sideFlags[this.loopIndex][spawnIndex] =
                            data[dataIndex[16] + this.loopIndex * 2 + spawnIndex];
                }
            }
            for (this.loopIndex = 0; this.loopIndex < 60; this.loopIndex++) {
                queueRow[this.loopIndex] = 0;
            }
            bonusMask = 0L;
            unlockedMask = 0L;
            // Упаковка шести байтов таблицы в long.
            for (this.loopIndex = 0; this.loopIndex < 6; this.loopIndex++) {
                // Packs six table bytes for the level (chosenIndex), capped at 7, into the low
                // 48 bits, byte i at bit 8*i; & 255 stops sign extension.
                unlockedMask |= (long) (data[dataIndex[127] + Math.min(screen.chosenIndex,
                        7) * 6 + this.loopIndex] & 255) << (this.loopIndex << 3);
                bonusMask |= (long) (data[dataIndex[128] + Math.min(screen.chosenIndex,
                        7) * 6 + this.loopIndex] & 255) << (this.loopIndex << 3);
            }
            researchMask = 281138895495613L;
            data[dataIndex[52] + 10] = (byte) -1;
            score = -1;
            for (this.loopIndex = dataIndex[92]; this.loopIndex < dataIndex[93]; this.loopIndex++) {
                buildOrder[this.loopIndex - dataIndex[92]] = data[this.loopIndex];
            }
            for (this.loopIndex = dataIndex[93]; this.loopIndex < dataIndex[94]; this.loopIndex++) {
                unitTypeMap[this.loopIndex - dataIndex[93]] = data[this.loopIndex];
            }
            for (this.loopIndex = dataIndex[65]; this.loopIndex < dataIndex[66]; this.loopIndex++) {
                unitLevels[this.loopIndex - dataIndex[65]] = data[this.loopIndex];
            }
            for (this.loopIndex = dataIndex[118]; this.loopIndex < dataIndex[119]; this.loopIndex++) {
                if (data[this.loopIndex] == 11) {
                    data[this.loopIndex] = 17;
                }
                if (data[this.loopIndex] == 7) {
                    data[this.loopIndex] = 18;
                }
            }
            focusLocked = 0;
            phase = 0;
            enemySpawnRate = 10;
            playerSpawnRate = 10;
            timer = -1;
            strikeStage = -1;
            loopCount = 0;
            lastCommandTime = 0;
            commandIndex = 0;
            reinforcementMode = -1;
            rallyMode = -1;
            for (this.loopIndex = 0; this.loopIndex < 3; this.loopIndex++) {
                waveComplete[this.loopIndex] = false;
                sideOrders[0][this.loopIndex] = sideOrders[1][this.loopIndex] = -1;
                sideFocus[this.loopIndex] = -1;
                waveIndex[this.loopIndex] = 0;
                blocked[this.loopIndex] = false;
                sideActive[this.loopIndex] = false;
                for (spawnIndex = 0; spawnIndex <= 8; spawnIndex++) {
                    waypoints[this.loopIndex][spawnIndex] = -1;
                }
                waypoints[this.loopIndex][9] = 0;
                waveEnabled[this.loopIndex] = (byte) 0;
            }
            aiLevel = 1;
            aiDisabled = false;
            spawnOverride = 0;
            endFlag = 0;
            world.selectedIndex = 0;
        } catch (Exception e4) {
        }
    }

    final void damageUnit(byte uni, int dam) {
        // (hp+1)&255 > 1 skips units whose hp byte is 0 or 255, the -1 written on death, so a dead
        // unit is not killed twice.
        if (((unitData[uni + 5454] + 1) & 255) > 1) {
            // The hp byte is read as 0..255 unsigned; lethal damage stores -1, clears +6565,
            // unlinks the unit and drops a death effect at its stored position.
            if ((unitData[uni + 5454] & 255) <= dam) {
                unitData[uni + 5454] = (byte) -1;
                unitData[uni + 6565] = (byte) 0;
                unlinkUnit(-uni);
                addProjectile(unitData[uni + 6363],
                        unitData[uni + 6363 + 101], (byte) 0, (byte) 0,
                        levelThresholds[unitRanges[unitData[uni + 5656]]]
                                + (random.nextInt() & 65535)
                                % (levelThresholds[unitRanges[unitData[uni + 5656]] + 1]
                                - levelThresholds[unitRanges[unitData[uni + 5656]]]));
                if ((uni - 1) / 50 == world.lastState) {
                    screen.cellFlags[9] = 0;
                    timer = 0;
                }
            } else {
                unitData[uni + 5454] = (byte) (unitData[uni + 5454] - dam);
            }
            // Damage to the side in battle_arena.lastState raises an alert, resetting hint timer 9
            // only when no alert was already pending.
            if ((uni - 1) / 50 == world.lastState) {
                if (timer < 0) {
                    screen.cellFlags[9] = 0;
                }
                timer = 0;
            }
        }
    }

    final void updateUnits(boolean spawn) {
        innerIndex = 0;
        loopIndex = 0;
        boolean all = true;
        // Walks the ring of up to 400 projectiles from head; an entry with delays == 0 is finished
        // and only counts as consumed while every earlier entry was also finished.
        while (loopIndex < missileCount) {
            spawnIndex = (missileHead + loopIndex) % 400;
            if (unitTarget[spawnIndex] == 0) {
                if (all) {
                    innerIndex++;
                }
            } else {
                // Type 10 entries age only on spawn ticks and move only during their first 6 ages;
                // every other type ages and moves every call.
                if (unitMorale[spawnIndex] != 10 || spawn) {
                    unitGoalCol[spawnIndex]++;
                }
                if (unitMorale[spawnIndex] != 10 || unitGoalCol[spawnIndex] <= 6 && spawn) {
                    unitCol[spawnIndex] = (byte) (unitCol[spawnIndex] + unitTimer[spawnIndex]);
                    unitRow[spawnIndex] = (byte) (unitRow[spawnIndex] + unitGroup[spawnIndex]);
                    // For kinds whose table value is 2, the last four negated steps are kept as a
                    // trail, shifting older samples down so index 0 is always the newest.
                    if (data[dataIndex[48] + unitMorale[spawnIndex]] == 2) {
                        for (int i = 3; i > 0; i--) {
                            sideUnitLists[0][i][spawnIndex] = sideUnitLists[0][i - 1][spawnIndex];
                            sideUnitLists[1][i][spawnIndex] = sideUnitLists[1][i - 1][spawnIndex];
                        }
                        sideUnitLists[0][0][spawnIndex] = (byte) (-unitTimer[spawnIndex]);
                        sideUnitLists[1][0][spawnIndex] = (byte) (-unitGroup[spawnIndex]);
                    }
                    // Kinds with a nonzero jitter entry drift by 0 or 1 on each axis every tick.
                    if (data[dataIndex[39] + unitMorale[spawnIndex]] != 0) {
                        unitCol[spawnIndex] = (byte) (unitCol[spawnIndex] + (random.nextInt() & 1));
                        unitRow[spawnIndex] = (byte) (unitRow[spawnIndex] + (random.nextInt() & 1));
                    }
                    // Перенос смещения внутри клетки (30x20) в номер клетки.
                    this.unitIndex = (unitCol[spawnIndex] + 3000 + 15) / 30 - 100;
                    this.otherIndex = (unitRow[spawnIndex] + 2000 + 10) / 20 - 100;
                    unitType[spawnIndex] = (byte) (unitType[spawnIndex] + this.unitIndex);
                    unitSide[spawnIndex] = (byte) (unitSide[spawnIndex] + this.otherIndex);
                    unitCol[spawnIndex] = (byte) (unitCol[spawnIndex] - (this.unitIndex * 30));
                    unitRow[spawnIndex] = (byte) (unitRow[spawnIndex] - (this.otherIndex * 20));
                }
                // A projectile that leaves the map is dropped without calling actUnit, so it never
                // hits or spawns an effect.
                if (unitType[spawnIndex] >= 0 && unitSide[spawnIndex] >= 0 && unitType[spawnIndex] < mode
                        && unitSide[spawnIndex] < state) {
                    // On even ages up to 6, a type 10 projectile damages whatever it passes over,
                    // except units of the side in battle_arena.lastState.
                    if (unitMorale[spawnIndex] == 10 && spawn && unitGoalCol[spawnIndex] <= 6 && (unitGoalCol[spawnIndex] & 1) == 0
                            && (occupancy[unitSide[spawnIndex]][unitType[spawnIndex]] < 1
                            || occupancy[unitSide[spawnIndex]][unitType[spawnIndex]] > 100
                            || (occupancy[unitSide[spawnIndex]][unitType[spawnIndex]] - 1) / 50 != world.lastState)) {
                        // Units whose kind bit is set in 0x403f take damage equal to their own
                        // unitData value at +1616; other targets go through the armor formula.
                        if (occupancy[unitSide[spawnIndex]][unitType[spawnIndex]] >= 1
                                && occupancy[unitSide[spawnIndex]][unitType[spawnIndex]] <= 100
                                && (1 << unitData[occupancy[unitSide[spawnIndex]][unitType[spawnIndex]] + 2323] & 0x403f) != 0) {
                            applyHit(occupancy[unitSide[spawnIndex]][unitType[spawnIndex]], unitState[spawnIndex],
                                    unitMorale[spawnIndex],
                                    unitData[occupancy[unitSide[spawnIndex]][unitType[spawnIndex]] + 1616],
                                    unitType[spawnIndex], unitSide[spawnIndex]);
                        } else if ((occupancy[unitSide[spawnIndex]][unitType[spawnIndex]] >= 1
                                && occupancy[unitSide[spawnIndex]][unitType[spawnIndex]] <= 100)
                                || (-occupancy[unitSide[spawnIndex]][unitType[spawnIndex]] >= 1
                                && -occupancy[unitSide[spawnIndex]][unitType[spawnIndex]] <= 100)
                                || (occupancy[unitSide[spawnIndex]][unitType[spawnIndex]] >= 1001
                                && occupancy[unitSide[spawnIndex]][unitType[spawnIndex]] <= 1200)) {
                            byte armorVal;
                            if (occupancy[unitSide[spawnIndex]][unitType[spawnIndex]] > 100) {
                                armorVal = (byte) 0;
                            } else if (occupancy[unitSide[spawnIndex]][unitType[spawnIndex]] > 0) {
                                armorVal = typeStats[2][unitData[occupancy[unitSide[spawnIndex]][unitType[spawnIndex]] + 2323]];
                            } else {
                                armorVal = sideAttackCount[(-occupancy[unitSide[spawnIndex]][unitType[spawnIndex]] - 1) / 50];
                            }
                            applyHit(occupancy[unitSide[spawnIndex]][unitType[spawnIndex]], unitState[spawnIndex],
                                    unitMorale[spawnIndex],
                                    Math.max(Math.min(weaponStats[0][unitMorale[spawnIndex]] * (10 - armorVal) / 10,
                                            weaponStats[0][unitMorale[spawnIndex]] - armorVal), 1),
                                    unitType[spawnIndex], unitSide[spawnIndex]);
                        }
                    }
                    // Expiry hands the entry to actUnit, which always clears delays so the slot
                    // reads as finished.
                    if (unitGoalCol[spawnIndex] > unitGoalRow[spawnIndex]) {
                        if (all) {
                            innerIndex++;
                        }
                        actUnit();
                    } else {
                        all = false;
                    }
                } else {
                    if (all) {
                        innerIndex++;
                    }
                    unitTarget[spawnIndex] = (byte) 0;
                }
            }
            loopIndex++;
        }
        // The head advances only past the leading run of finished entries; once a live entry is
        // seen, later finished ones stay in the ring until everything before them is done.
        missileHead = (missileHead + innerIndex) % 400;
        missileCount -= innerIndex;
    }

	/**
	 * Runs once per game tick: periodic housekeeping keyed on currentTick, then every live unit of
	 * both sides, then runTurn last so it sees this tick's unit updates.
	 */
	final void updateTurn() {
		if (this.world.frameCounter % 30 == 0) {
			this.screen.flashTimer = 0;
		}

		// processTurn runs every 10 ticks and only while previousState is non-negative.
		if (this.world.frameCounter % 10 == 0 && this.world.previousState >= 0) {
			updateAi();
		}

		// The threat map is rebuilt every fourth tick, and only in modes 0 and 1.
		if (this.world.mode < 2 && (this.world.frameCounter & 3) == 0) {
			refreshThreatMap();
		}

		this.currentSide = 0;
		while (this.currentSide < 2) {
			// Side 0 owns units 1..50 and side 1 owns units 51..100; slot 0 is never visited here.
			for (this.currentUnit = this.currentSide*50 + 1; this.currentUnit <= (this.currentSide + 1)*50; ++this.currentUnit) {
				if (this.unitData[this.currentUnit + 1616] != 0) {
					updateAnimation();
					// A zero value skips the unit entirely; only positive values are advanced and
					// acted on, and updateAnimation has already run for any non-zero value.
					if (this.unitData[this.currentUnit + 1616] > 0) {
						// The counter grows by one at most once per period, and units are
						// staggered by id: with a period of 4, unit 6 advances on ticks where
						// currentTick % 4 == 2. It stops at the per-type cap read from data.
						if (this.unitData[this.currentUnit + 1616] < this.data[this.dataIndex[42] + this.unitData[this.currentUnit + 2323]] && this.world.frameCounter % this.sideFlags[this.currentSide][16447 >> this.unitData[this.currentUnit + 2323] & 1] == this.currentUnit%this.sideFlags[this.currentSide][16447 >> this.unitData[this.currentUnit + 2323] & 1]) {
							this.unitData[this.currentUnit + 1616]++;
						}

						// Cleared before the per-unit steps so a direction from the previous unit
						// is not reused.
						this.score = -1;

						if (this.currentSide != this.world.lastState) {
							updateCooldown();
						}

						for (this.slotIndex = 0; this.slotIndex < 3; ++this.slotIndex) {
							if (this.data[this.dataIndex[34] + this.unitData[this.currentUnit + 2323] * 3 + this.slotIndex] >= 0 && (this.unitData[this.slotIndex*101 + 2525 + this.currentUnit] > 0 || (this.unitData[this.currentUnit + 2828] & (1 << this.slotIndex)) != 0)) {
								// Each ability timer wraps modulo its cap, so it cycles 0..cap-1
								// while it is running or its bit in the +2828 flags is set.
								this.unitData[this.slotIndex*101 + 2525 + this.currentUnit] = (byte)((this.unitData[this.slotIndex*101 + 2525 + this.currentUnit] + 1)%this.weaponStats[2][this.data[this.dataIndex[34] + this.unitData[this.currentUnit + 2323] * 3 + this.slotIndex]]);

								// For ability kinds whose bit is in 0x3f3, reaching the trigger
								// step resets the timer with a one-in-two chance.
								if ((1 << this.data[this.dataIndex[34] + this.unitData[this.currentUnit + 2323] * 3 + this.slotIndex] & 0x3f3) != 0 && this.unitData[this.slotIndex*101 + 2525 + this.currentUnit] == this.data[this.dataIndex[46] + this.data[this.dataIndex[34] + this.unitData[this.currentUnit + 2323] * 3 + this.slotIndex]] && (this.random.nextInt()&1) == 0) {
									this.unitData[this.slotIndex*101 + 2525 + this.currentUnit] = 0;
								}

								// Ability kind 10 rerolls bit 7 of the +2929 flags each time its
								// timer returns to zero, keeping the lower seven bits.
								if (this.unitData[this.slotIndex*101 + 2525 + this.currentUnit] == 0 && this.data[this.dataIndex[34] + this.unitData[this.currentUnit + 2323] * 3 + this.slotIndex] == 10) {
									this.unitData[this.currentUnit + 2929] &= 0x7F;
									this.unitData[this.currentUnit + 2929] |= (this.random.nextInt()&1) << 7;
								}
							}
						}

						// Bit 6 of the +2929 flags hands the unit to updateMovement and skips the
						// decision logic below.
						if ((this.unitData[this.currentUnit + 2929]&0x40) != 0) {
							updateMovement();
						} else {
							// targetRange and targetDistance are refreshed only when both +202 and
							// +303 are zero; otherwise the values left by an earlier unit are
							// reused in the test below.
							if ((this.unitData[this.currentUnit + 202] == 0) && (this.unitData[this.currentUnit + 303] == 0)) {
								this.targetRange = this.unitData[this.currentUnit + 1919] != 0?(int)this.typeStats[3][this.unitData[this.currentUnit + 2323]]:0;
								this.targetDistance = rangeScoreOf(0);
							}

							if (this.unitData[this.currentUnit + 2424] != 0 || !decideAction()) {
								// A unit moves while +202 or +303 is set, or when +1010 is below
								// +1111 and the range score beats the threshold; otherwise its
								// move flag and +1111 are cleared.
								if ((this.unitData[this.currentUnit + 202] != 0 || this.unitData[this.currentUnit + 303] != 0 || this.unitData[this.currentUnit + 1010] < this.unitData[this.currentUnit + 1111] && this.targetDistance > this.targetRange)) {
									this.unitData[this.currentUnit + 1414] = 1;

									if ((this.unitData[this.currentUnit + 202] != 0) || this.unitData[this.currentUnit + 303] != 0) {
										stepMovement();
										planSlots();
									} else {
										if (!tryStep()) {
											planSlots();
										}
									}
								} else {
									this.unitData[this.currentUnit + 1414] = 0;
									this.unitData[this.currentUnit + 1111] = 0;

									planSlots();
								}
							}
						}
					}
				}
			}

			++this.currentSide;
		}

		runTurn();
	}

	/**
	 * Levels 20 to 23 block slot bits and set comboTable[2]; level 21 also falls into level 20's
	 * case, so it blocks bits 13 and 14 and sets comboTable[2] to 0.
	 */
	final void setPhase(int phase) {
		this.screen.currentLevel = phase;

		switch(phase) {
		case 21:
			this.bonusMask |= 0x2000L;
			this.bonusMask |= 0x4000L;
			// fall through
		case 20:
			this.screen.comboTable[2] = 0;
			break;
		case 22:
			this.bonusMask |= 0x7800L;
			this.screen.comboTable[2] = 2;
			break;
		case 23:
			this.bonusMask |= 0x117e80L;
			this.screen.comboTable[2] = 4;
			break;
		default:
			break;
		}
	}

	/**
	 * Marks a diamond-like area row by row, from centerY - radius to centerY + radius; rows above
	 * the map are skipped, and the first row past state ends the scan.
	 */
	final void markThreatRange(int centerX, int centerY, int radius) {
		for (this.retreatX = 0; this.retreatX <= radius<<1; ++this.retreatX) {
			if (centerY - radius + this.retreatX >= 0) {
				if (centerY - radius + this.retreatX >= this.state) {
					return;
				}

				// Row width is read from data and capped at the full diameter 2*radius+1, for
				// example 5 when radius is 2; the row is centred on centerX.
				this.retreatY = Math.min(this.data[this.dataIndex[6] + 15 - radius + this.retreatX] - this.data[this.dataIndex[7] + radius], (radius<<1) + 1);
				markRow(centerX - (this.retreatY>>1), centerY - radius + this.retreatX, this.retreatY);
			}
		}
	}

	/**
	 * Rebuilds per-cell linked lists of visible entries: layers holds each cell's head index,
	 * unitIds holds the next index, and -1 ends a list.
	 */
	final void buildSpatialGrid() {
		for (this.loopIndex = 0; this.loopIndex < 10; ++this.loopIndex) {
			this.spawnIndex = 0;

			while (this.spawnIndex < GameScreen.rowCount + 2) {
				this.layers[this.spawnIndex][this.loopIndex] = -1;
				++this.spawnIndex;
			}
		}

		for (this.loopIndex = 0; this.loopIndex < this.missileCount; ++this.loopIndex) {
			// Entries sit in a ring buffer of 400 starting at head, so index 399 is followed by 0.
			this.spawnIndex = (this.missileHead + this.loopIndex)%400;
			if (this.unitTarget[this.spawnIndex] != 0) {
				// The window is one cell wider on each side of the view, ten columns from viewCol -
				// 1; the +1 offsets map viewCol - 1 to column 0.
				if (this.unitType[this.spawnIndex] >= this.viewCol - 1 && this.unitType[this.spawnIndex] <= this.viewCol + 8 && this.unitSide[this.spawnIndex] >= this.viewRow - 1 && this.unitSide[this.spawnIndex] <= this.viewRow + this.viewRows) {
					unitIds[this.spawnIndex] = this.layers[this.unitSide[this.spawnIndex] - this.viewRow + 1][this.unitType[this.spawnIndex] - this.viewCol + 1];
					this.layers[this.unitSide[this.spawnIndex] - this.viewRow + 1][this.unitType[this.spawnIndex] - this.viewCol + 1] = (short)this.spawnIndex;
				}
			}
		}
	}

	/**
	 * Recomputes a side's capacity (effectTable[side][3]) and total demand (effectTable[side][2]),
	 * then marks units in id order as supplied until capacity runs out.
	 */
	final void allocateUnits(int side) {
		// The old capacity is kept only for the side being compared against lastState, so a rise
		// can clear cellFlags[8].
		short previousCost = this.currentSide == this.world.lastState ? this.world.effectTable[side][3] : (short) 0;
		this.world.effectTable[side][3] = 0;
		this.world.effectTable[side][2] = 0;

		int unit;
		for (unit = side * 50 + 1; unit <= (side + 1) * 50; ++unit) {
			// (v + 1) & 255 > 1 excludes both 0 and -1, so only states other than empty and -1
			// count.
			if ((this.unitData[unit + 5454] + 1 & 255) > 1) {
				if ((this.unitData[unit + 5656] == 1 || this.unitData[unit + 5656] == 9) && (this.unitData[unit + 6060] & 1) == 0) {
					this.world.effectTable[side][3] += this.sideDefenseCount[side];
				}

				this.world.effectTable[side][2] += this.data[this.dataIndex[61] + this.unitData[unit + 5656]];
			}
		}

		if (this.currentSide == this.world.lastState && previousCost < this.world.effectTable[side][3]) {
			this.screen.cellFlags[8] = 0;
		}

		int totalCost = 0;

		for (unit = side * 50 + 1; unit <= (side + 1) * 50; ++unit) {
			if ((this.unitData[unit + 5454] + 1 & 255) > 1) {
				// Greedy by id: a later cheaper unit can still fit after an earlier expensive one
				// is refused.
				if (this.data[this.dataIndex[61] + this.unitData[unit + 5656]] + totalCost <= this.world.effectTable[side][3]) {
					this.unitData[unit + 7171] = 1;
					totalCost += this.data[this.dataIndex[61] + this.unitData[unit + 5656]];
				} else {
					this.unitData[unit + 7171] = 0;
				}
			}
		}

	}

	/**
	 * Rebuilds the coarse 8x8 bucket lists, one per group; coordinates are shifted right by 4, so
	 * each bucket covers 16 units of position. Any exception leaves the lists partly built.
	 */
	final void buildBuckets() {
		int s = 0;

		try {
			for (; s < 5; ++s) {
				for (int row = 0; row < 8; ++row) {
					for (int col = 0; col < 8; ++col) {
						this.patterns[s][row][col] = -1;
					}
				}
			}

			for (s = 0; s < 4; ++s) {
				// Groups 0 and 1 read the first position and alive blocks; groups 2 and 3 read the
				// blocks at 5252, 5353 and 5454.
				int xStart = s < 2?0:5252;
				int yStart = s < 2?101:5353;
				int aliveStart = s < 2?1616:5454;

				for (int unit = this.data[this.dataIndex[10] + s]; unit <= this.data[this.dataIndex[11] + s]; ++unit) {
					if ((this.unitData[aliveStart + unit] + 1 & 255) > 1) {
						int px = this.unitData[xStart + unit]>>4;
						int py = this.unitData[yStart + unit]>>4;
						// Bucket links store the id relative to the group's first id, so a group
						// fits in byte slots.
						int slot = unit - this.data[this.dataIndex[10] + s];
						this.patternLists[s][slot] = this.patterns[s][py][px];
						this.patterns[s][py][px] = (byte)slot;
					}
				}
			}
		} catch (Exception ignored) {
		}

	}

	/**
	 * Applies one upgrade by id; several ids call markPending to queue follow-up ids, and ids
	 * outside 0..47 do nothing.
	 */
	final void applyBonus(int id) {
		switch(id) {
		case 0:
			this.typeStats[2][1] += 2;
			this.typeStats[2][3] += 2;
			this.typeStats[2][5] += 2;
			markPending(1);
			break;
		case 1:
			this.sideFlags[0][1] /= 3;
			break;
		case 2:
			this.weaponStats[2][1] -= 2;
			break;
		case 3:
			this.weaponStats[0][1] += 2;
			this.typeStats[4][1] += 2;
			break;
		case 4:
			this.weaponStats[0][16] += 4;
			this.typeStats[4][3] += 4;
			break;
		case 5:
			++this.screen.comboTable[1];
			markPending(6);
			break;
		case 6:
			this.buildOrder[3] = 7;
			// Swaps type 18 for type 7 in both live units and the type list, so units built later
			// also get the new type.
			for(int unit = 1; unit <= 100; ++unit) {
				if(this.unitData[unit + 2323] == 18) {
					this.unitData[unit + 2323] = 7;
				}
			}

			for(int type = this.dataIndex[118]; type < this.dataIndex[119]; ++type) {
				if(this.data[type] == 18) {
					this.data[type] = 7;
				}
			}
			break;
		case 7:
			this.weaponStats[0][11] += 5;
			this.weaponStats[0][13] += 8;
			this.typeStats[4][11] += 5;
			this.typeStats[4][17] += 5;
			this.typeStats[4][9] += 5;
			break;
		case 8:
			int n;
			int pow;
			int unit;

			for(unit = 1; unit <= 50; ++unit) {
				// Re-maps each chosen unit's +1212 value through the tables selected by bit 0 of
				// +404; the 0x403f mask picks which types are affected.
				if((1 << this.unitData[unit + 2323] & 0x403f) == 0) {
					pow = this.unitData[unit + 404] & 1;
					n = this.typeStats[0][this.unitData[unit + 2323]];
					this.unitData[unit + 1212] = this.data[this.data[this.dataIndex[(pow<<1) + 20] + n] + this.dataIndex[pow + 25] + this.unitData[unit + 1212]];
				}
			}

			this.typeStats[0][7] -= 1;
			this.typeStats[0][18] -= 1;
			this.typeStats[0][9] -= 1;
			this.typeStats[0][11] -= 1;
			this.typeStats[0][17] -= 1;
			this.typeStats[0][13] -= 1;
			this.typeStats[0][16] -= 1;
			markPending(9);
			markPending(10);
			markPending(11);
			markPending(12);
			break;
		case 9:
			this.typeStats[2][7] += 2;
			this.typeStats[2][18] += 2;
			this.typeStats[2][9] += 2;
			this.typeStats[2][11] += 2;
			this.typeStats[2][17] += 2;
			this.typeStats[2][13] += 2;
			this.typeStats[2][16] += 2;
			break;
		case 10:
			this.sideFlags[0][0] /= 3;
			break;
		case 11:
			this.weaponStats[2][11] -= 2;
			this.weaponStats[2][13] -= 2;
			break;
		case 12:
			this.buildOrder[5] = 11;
			for(unit = 1; unit <= 100; ++unit) {
				if(this.unitData[unit + 2323] == 17) {
					this.unitData[unit + 2323] = 11;
				}
			}

			this.screen.slotIconIds[5]++;

			for(int type = this.dataIndex[118]; type < this.dataIndex[119]; ++type) {
				if(this.data[type] == 17) {
					this.data[type] = 11;
				}
			}
			break;
		case 13:
			this.screen.comboTable[2]++;
			markPending(14);
			break;
		case 14:
			this.weaponStats[0][21] += 10;
			this.weaponStats[1][21] += 2;
			this.typeStats[3][16] += 2;
			this.typeStats[4][13] += 5;
			break;
		case 15:
			this.sideDefenseCount[0] = 8;
			allocateUnits(0);
			break;
		case 16:
			this.sideAttackCount[0] = 9;
			break;
		case 17:
			this.world.flagBytesCopy[0] += 2;
			this.screen.formationSlots[15]++;
			this.unitTypeMap[15] = (byte)(this.screen.multipliers[0] = 20);
			break;
		case 18:
			this.screen.comboTable[0]++;
			break;
		case 19:
			this.priorityTable[1] = 7;
			break;
		case 20:
			this.priorityTable[2] = 7;
			break;
		case 21:
			this.sideTargetCol[0] = 120;
			break;
		case 22:
			this.sideTargetKind[0] = 30;
			break;
		case 23:
			this.screen.bonus[0] = 25;
			break;
		case 24:
			++this.typeStats[2][0];
			++this.typeStats[2][2];
			++this.typeStats[2][4];
			++this.typeStats[2][14];
			break;
		case 25:
			this.sideFlags[1][1] /= 3;
			break;
		case 26:
			++this.weaponStats[0][0];
			++this.weaponStats[0][2];
			++this.weaponStats[0][3];
			++this.typeStats[4][0];
			++this.typeStats[4][4];
			break;
		case 27:
			for(unit = 51; unit <= 100; ++unit) {
				if((1 << this.unitData[unit + 2323] & 0x403f) != 0) {
					pow = this.unitData[unit + 404] & 1;
					n = this.typeStats[0][this.unitData[unit + 2323]];
					this.unitData[unit + 1212] = this.data[this.data[this.dataIndex[(pow<<1) + 20] + n] + this.dataIndex[pow + 25] + this.unitData[unit + 1212]];
				}
			}

			--this.typeStats[0][0];
			--this.typeStats[0][2];
			--this.typeStats[0][4];
			--this.typeStats[0][14];
			break;
		case 28:
			++this.weaponStats[1][15];
			++this.typeStats[3][2];
			++this.typeStats[1][2];
			break;
		case 29:
			markPending(30);
			break;
		case 30:
			this.weaponStats[0][3] += 2;
			this.weaponStats[1][3] += 2;
			this.typeStats[1][14] += 2;
			this.typeStats[3][14] += 2;
			this.typeStats[1][4] += 2;
			this.typeStats[4][4] += 2;
			break;
		case 31:
			++this.weaponStats[0][4];
			++this.weaponStats[0][5];
			++this.typeStats[4][6];
			++this.typeStats[4][8];
			break;
		case 32:
			for(unit = 51; unit <= 100; ++unit) {
				if((1 << this.unitData[unit + 2323] & 0x403f) == 0) {
					pow = this.unitData[unit + 404] & 1;
					n = this.typeStats[0][this.unitData[unit + 2323]];
					this.unitData[unit + 1212] = this.data[this.data[this.dataIndex[(pow<<1) + 20] + n] + this.dataIndex[pow + 25] + this.unitData[unit + 1212]];
				}
			}

			--this.typeStats[0][6];
			--this.typeStats[0][8];
			--this.typeStats[0][10];
			--this.typeStats[0][15];
			--this.typeStats[0][12];
			markPending(33);
			markPending(34);
			markPending(35);
			break;
		case 33:
			++this.typeStats[2][6];
			++this.typeStats[2][8];
			++this.typeStats[2][10];
			++this.typeStats[2][15];
			++this.typeStats[2][12];
			break;
		case 34:
			this.sideFlags[1][0] /= 3;
			break;
		case 35:
			this.weaponStats[2][12] -= 2;
			this.weaponStats[2][14] -= 2;
			break;
		case 36:
			this.data[this.dataIndex[52] + 10] = 15;
			break;
		case 37:
			markPending(38);
			break;
		case 38:
			this.weaponStats[0][20] += 2;
			this.weaponStats[1][20] += 2;
			this.typeStats[1][12] += 2;
			break;
		case 39:
			this.sideDefenseCount[1] = 8;
			allocateUnits(1);
			break;
		case 40:
			this.sideAttackCount[1] = 9;
			break;
		case 41:
			this.aiLevel = 2;
			break;
		case 42:
			this.aiLevel = 3;
			break;
		case 43:
			this.priorityTable[4] = 7;
			break;
		case 44:
			this.priorityTable[5] = 7;
			break;
		case 45:
			this.sideTargetCol[1] = 120;
			break;
		case 46:
			this.sideTargetKind[1] = 30;
			break;
		case 47:
			this.screen.bonus[1] = 25;
		}

	}

	/**
	 * Builds this tick's marks in layer 1 from scratch, then ORs them into layer 0, so layer 0
	 * keeps everything marked so far.
	 */
	final void refreshThreatMap() {
		int j;
		for(j = 0; j < 4; ++j) {
			for(int i = 0; i < 128; ++i) {
				this.world.spawnTable[1][j][i] = 0;
			}
		}

		int unit;
		for(unit = this.world.lastState * 50 + 1; unit <= (this.world.lastState + 1) * 50; ++unit) {
			if(this.unitData[unit + 1616] != 0) {
				markThreatRange(this.unitData[unit + 0], this.unitData[unit + 101], this.typeStats[1][this.unitData[unit + 2323]]);
			}
		}

		// Unlike the loop above, this range starts at side*50 and so also includes the last unit
		// of the previous block.
		for(unit = (this.world.lastState ^ 1) * 50; unit <= ((this.world.lastState ^ 1) + 1) * 50; ++unit) {
			if(this.unitData[unit + 1616] != 0 && (this.unitData[unit + 2828] & 7) != 0) {
				markThreatRange(this.unitData[unit + 0], this.unitData[unit + 101], 0);
			}
		}

		for(unit = this.world.lastState * 50 + 1; unit <= (this.world.lastState + 1) * 50; ++unit) {
			if(this.unitData[unit + 5454] != 0) {
				markThreatRange(this.unitData[unit + 5252], this.unitData[unit + 5353], unitLevels[this.unitData[unit + 5656]]);
			}
		}

		for(unit = (this.world.lastState ^ 1) * 50; unit <= ((this.world.lastState ^ 1) + 1) * 50; ++unit) {
			if(this.unitData[unit + 5454] != 0 && this.unitData[unit + 5757] != 0) {
				markRect(this.unitData[unit + 6363], this.unitData[unit + 6464], this.world.textTable[18][this.unitData[unit + 5656]], this.world.textTable[19][this.unitData[unit + 5656]]);
			}
		}

		// A pending area stays marked for 13 refreshes in a row and is then disabled by setting
		// strikeStage to -1.
		if(this.strikeStage >= 0) {
			markThreatRange(this.strikeX, this.strikeY, this.strikeRadius);
			++this.strikeStage;
			if(this.strikeStage >= 13) {
				this.strikeStage = -1;
			}
		}

		for(j = 0; j < 4; ++j) {
			for(int i = 0; i < 128; ++i) {
				this.world.spawnTable[0][j][i] |= this.world.spawnTable[1][j][i];
			}
		}

	}

	/**
	 * Pushes a single unit onto the front of its bucket list without a full rebuild; a positive id
	 * uses groups 0 and 1, a negated id uses groups 2 and 3.
	 */
	final void linkBucket(int unit) {
		int side;
		int px;
		int py;
		// negative ids refer to the second unit block
		if(unit > 0) {
			side = (unit - 1) / 50;
			px = this.unitData[unit + 0]>>4;
			py = this.unitData[unit + 101]>>4;
		} else {
			unit *= -1;
			side = (unit - 1) / 50 + 2;
			px = this.unitData[unit + 5252]>>4;
			py = this.unitData[unit + 5353]>>4;
		}

		int slot = unit - this.data[this.dataIndex[10] + side];
		this.patternLists[side][slot] = this.patterns[side][py][px];
		this.patterns[side][py][px] = (byte)slot;
	}

	final short getCachedValue(int slot) {
		return this.textIds[slot];
	}
}
