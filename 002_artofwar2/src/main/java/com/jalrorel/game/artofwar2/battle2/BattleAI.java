/*
 * Runs the scripted behaviour of computer-controlled battle sides. The constructor sizes per-unit
 * arrays for 400 slots and per-side arrays for up to three sides. It then takes references to the
 * shared tables and map layers held by GameSettings, so writes made here change game state
 * directly. updateScript runs group respawns, siege targets, guards and special spawns first, then
 * every due command of the column-organised script, then lane spawns and timers. The command
 * handlers share scriptPos, scriptTime, counter, loopCount and spawnBatch. Some handlers move
 * scriptPos themselves before the main loop's own increment.
 */
package com.jalrorel.game.artofwar2.battle2;

import java.util.Random;

public final class BattleAI {
    static byte activeMode;
    public static String errorText = null;
    public static String[] errorLines = null;
    public static boolean errorShown = false;
    int frameCount;
    int frameLimit;
    byte[] typeMap;
    byte[] typeFlags;
    long unlockFlags;
    long lastTick;
    long nextTick;
    int turnCount;
    byte state;
    boolean specialsBlocked;
    byte phase;
    int scriptLength;
    byte cameraMode;
    byte goalType;
    byte pageType;
    int scriptPos;
    int scriptTime;
    int loopCount;
    byte spawnBatch;
    byte endTriggered;
    Random random;
    BattleScreen battle;
    byte cameraLocked;
    byte aggression;
    byte otherSpawnRate;
    byte sideSpawnRate;
    int targetUnit;
    byte zoneProgress;
    byte zoneX;
    byte zoneY;
    byte zoneType;
    int searchX;
    int searchY;
    int searchRadius;
    int bestScore;
    int bestIndex;
    byte viewRows;
    byte[][][] routeCache;
    byte[][] groupUnits;
    byte level;
    private int scanStart;
    private byte moveDir;
    private byte moveStep;
    private byte moveTries;
    private byte moveResult;
    private int freeX;
    private int freeY;
    private int pathStartX;
    private int pathStartY;
    private int pathEndX;
    private int pathEndY;
    private int pathLength;
    private int pathCost;
    private int nodeX;
    private int nodeY;
    private int nodeCost;
    private int openCount;
    private int closedCount;
    private int scanX;
    private int scanY;
    private int scanLimit;
    private int areaLeft;
    private int areaTop;
    private int areaRight;
    private byte zoneSide;
    private int counter;
    private int subCounter;
    private int unitIndex;
    private int unitType;
    private int unitSide;
    private int unitX;
    private int unitY;
    private int targetX;
    private int targetY;
    private int distance;
    private int minDistance;
    private int stepCount;
    byte viewCol;
    private int areaBottom;
    private int spotX;
    private int spotY;
    private int spotCount;
    private int attempts;
    private int waveCount;
    private int waveTimer;
    byte viewRow;
    byte teamCount;
    byte activeSide;
    byte orderType;
    byte orderParam;
    byte orderFlags;
    /**
     * One target entry per unit slot, matching the 400-slot size of the per-unit arrays built in
     * the constructor.
     */
    short[] unitTarget = new short[400];
    byte[][] sideOrders;
    byte[] slotTypes;
    byte[] sideLevels;
    byte[] sideBonus;
    byte[][][] sideQueues;
    byte[] queueLengths;
    byte[][][] buildLists;
    byte[] buildCounts;
    byte[] sideScores;
    byte[] unitOwner;
    byte[] unitKind;
    byte[] unitTask;
    byte[] unitGoalX;
    byte[] unitGoalY;
    byte[] unitPath;
    byte[] unitStep;
    byte[] unitDelay;
    byte[] unitFacing;
    byte[] unitGroup;
    byte[] unitFlags;
    byte[] unitCooldown;
    byte[] unitWait;
    byte[] unitRetreat;
    byte[][][] sideUnitData;
    byte[] buildingType;
    byte[] buildingX;
    byte[] buildingY;
    byte[] baseX;
    byte[] baseY;
    byte[] slotSides;
    byte[] rallyX;
    byte[] rallyY;
    byte[] rallyState;
    byte[] typeCounts;
    boolean[] groupFilled;
    byte[][][] spawnAreas;
    byte[][] obstacleAreas;
    byte[][] lockAreas;
    byte[] groupIds;
    byte[][] sideTargets;
    boolean[] triggered;
    boolean[] alarmed;
    byte[][] script;
    byte[][] targetModes;
    byte[] stance;
    int[] stanceTime;
    int[] attackTime;
    int[] targetModeTime;
    byte[][] sideMemory;
    byte[][] sideStrategy;
    byte[] strategyStep;
    byte[] groupEnabled;
    byte[][] waypoints;
    private byte[] thresholds;
    private byte[] levelSteps;
    private byte[] shapeMasks;
    private byte[] typeRanges;
    private byte[] sideOrder;
    private short[] baseFrames;
    private byte[][][] patterns;
    private byte[][] patternUnits;
    private boolean[] sideReady;
    private byte[][] sideLists;
    private boolean firstRun;
    private short[][] frameSets;
    private short[] textIds;
    public long timestamp;
    GameSettings game;
    short[][] costMap;
    private byte[] tableData;
    private short[] tableOffsets;
    private short[] valueTable;
    private short[] limitTable;
    private byte[] unitData;
    private short[][] sideStats;
    private byte[][] baseLayer;
    private byte[][] objectLayer;
    private byte[][] effectLayer;
    private byte[][] shadeLayer;
    private byte[][] markerLayer;
    private short[][] tileGrid;
    private byte[][] frameTable;
    private byte[] frameCounts;
    private byte[][] frameData;
    private byte[] typeToClass;
    private byte[] typeToGroup;

    public BattleAI(GameSettings game) {
        sideOrders = new byte[2][2];
        slotTypes = new byte[6];
        sideLevels = new byte[3];
        sideBonus = new byte[3];
        sideQueues = new byte[3][2][96];
        queueLengths = new byte[3];
        buildLists = new byte[2][3][10];
        buildCounts = new byte[10];
        sideScores = new byte[2];
        unitOwner = new byte[400];
        unitKind = new byte[400];
        unitTask = new byte[400];
        unitGoalX = new byte[400];
        unitGoalY = new byte[400];
        unitPath = new byte[400];
        unitStep = new byte[400];
        unitDelay = new byte[400];
        unitFacing = new byte[400];
        unitGroup = new byte[400];
        unitFlags = new byte[400];
        unitCooldown = new byte[400];
        unitWait = new byte[400];
        unitRetreat = new byte[400];
        sideUnitData = new byte[2][4][400];
        buildingType = new byte[60];
        buildingX = new byte[60];
        buildingY = new byte[60];
        baseX = new byte[2];
        baseY = new byte[2];
        slotSides = new byte[6];
        rallyX = new byte[2];
        rallyY = new byte[2];
        rallyState = new byte[2];
        typeCounts = new byte[14];
        groupFilled = new boolean[3];
        spawnAreas = new byte[2][3][21];
        obstacleAreas = new byte[3][41];
        lockAreas = new byte[3][41];
        groupIds = new byte[3];
        sideTargets = new byte[3][9];
        triggered = new boolean[3];
        alarmed = new boolean[3];
        script = new byte[6][100];
        targetModes = new byte[2][3];
        stance = new byte[3];
        stanceTime = new int[3];
        attackTime = new int[3];
        targetModeTime = new int[3];
        sideMemory = new byte[3][100];
        sideStrategy = new byte[3][11];
        strategyStep = new byte[3];
        groupEnabled = new byte[3];
        waypoints = new byte[3][10];
        thresholds = new byte[]{16, 10, 10, 3, 2};
        // Ascending sequence of sixteen values.
        levelSteps = new byte[]{11, 15, 18, 21, 25, 27, 32, 35, 37, 39, 42, 45, 48, 51, 55, 59};
        shapeMasks = new byte[]{14, 10, 12, 14, 10, 12, 3, 9, 3, 3, 9, 3, 14, 10, 12, 14, 10, 12, 13, 9, 11, 13, 9, 11, 14, 10,
                12, 3, 9, 3, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0,
                2, 2, 2, 0, 0, 0, 0, 0, 0, 14, 10, 12, 14, 10, 12};
        typeRanges = new byte[]{6, 6, 7, 6, 7, 8, 8, 8, 6, 6, 6, 6, 7, 8, 8};
        sideOrder = new byte[]{1, 4, 0};
        baseFrames = new short[]{231, 249, 249, 259, 247};
        patterns = new byte[5][8][8];
        patternUnits = new byte[5][50];
        sideReady = new boolean[3];
        sideLists = new byte[2][50];
        firstRun = true;
        frameSets = new short[][]{{142, 134, 231}, {142, 134, 231}, {166, 158, 231}, {166, 158, 231}, {206, 198, 231, 214},
                {190, 182, 231}, {75, 67, 75}, {8, 0, 8}, {91, 83, 91}, {24, 16, 24}, {107, 99, 107, 115}, {40, 32, 40},
                {126, 118, 126}, {56, 48, 56, 64}, {230, 230, 230, 222}, {117, 117, 117, 116}, {66, 66, 66, 65},
                {40, 32, 40}, {8, 0, 8}};
        textIds = new short[]{1741, 1747, 1753, 1759, 1764, 1769, 1773, 1784, 1793, 1802, 1811};
        timestamp = 0L;
        this.game = game;
        // Runs before the shared tables below are assigned, so at this point costMap through
        // tileGrid and the frame tables are still null in this object.
        initFields();
        // These assignments share the GameSettings arrays rather than copying them, so changes to
        // tileGrid, sideStats or unitData here are seen by the rest of the game.
        costMap = this.game.costMap;
        tableData = this.game.tableData;
        tableOffsets = this.game.tableOffsets;
        valueTable = this.game.valueTable;
        limitTable = this.game.limitTable;
        unitData = this.game.unitData;
        sideStats = this.game.sideStats;
        baseLayer = this.game.baseLayer;
        objectLayer = this.game.objectLayer;
        effectLayer = this.game.effectLayer;
        shadeLayer = this.game.shadeLayer;
        markerLayer = this.game.markerLayer;
        tileGrid = this.game.tileGrid;
        // If any of the four scratch flags is set, the PropertyStore cache is dropped, and
        // activeValue and loadedValue both take the freshly read non-blank property.
        if (this.game.scriptPaused.scratchA || this.game.scriptPaused.scratchB || this.game.scriptPaused.scratchC
                || this.game.scriptPaused.scratchD) {
            PropertyStore.cache = null;
            PropertyStore.activeValue = PropertyStore.loadedValue = PropertyStore.getNonBlankProperty(PropertyStore.payload);
        }
        frameTable = this.game.frameTable;
        frameCounts = this.game.frameCounts;
        frameData = this.game.frameData;
        // Has 25 entries, so the index must stay below 25; index 22 maps to -1.
        typeToClass = new byte[]{0, 0, 3, 3, 0, 1, 1, 2, 2, 3, 9, 4, 4, 5, 6, 7, 7, 7, 8, 8, 7, 8, -1, 1, 1};
        typeToGroup = new byte[]{2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 2, 2, -1, -1, -1, -1, -1, 3, 3, 3, 3, 3, 3, 3, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    }

    // Script rows: [0] command, [1] x, [2] y, [3] parameter, [4] delay in tenths, [5] target side.
    private void updateScript() {
        // These per-tick updates run before any script command, so a command fired this tick first
        // takes effect on the next call.
        respawnGroups();
        updateSiegeTargets();
        if (game.sideFlag == 1) {
            // Guards are updated only when game.sideFlag is 1.
            updateGuards();
        }
        // specialsBlocked suppresses only the special spawns; script commands still run.
        if (!specialsBlocked) {
            spawnSpecialUnits();
        }
        // The delay byte is read unsigned and counts in units of 10 ticks after the previous
        // command fired. For example, with delay 5 and scriptTime 1000, the command fires once
        // currentTick reaches 1050. Commands with delay 0 all fire in the same call.
        while (scriptPos < scriptLength && game.currentTick >= scriptTime + (script[4][scriptPos] & 0xff) * 10) {
            switch (script[0][scriptPos]) {
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                    execControlCommand();
                    break;
                case 25:
                case 26:
                case 27:
                    execSpawnCommand();
                    break;
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 34:
                case 35:
                    execStateCommand();
                    break;
                case 33:
                case 36:
                case 37:
                case 38:
                case 39:
                    execEventCommand();
                    break;
                default:
                    break;
            }
            // scriptTime is reset after each command, so each delay is relative to the command
            // before it rather than to the start of the battle.
            scriptPos++;
            scriptTime = game.currentTick;
        }
        updateLaneSpawns();
        updateLaneTimers();
    }

    private void execControlCommand() {
        switch (script[0][scriptPos]) {
            case 20:
                // The parameter packs row and value. Below 30 (after integer division), both
                // target-mode rows for the side get the raw value. Otherwise row = param/30 - 1
                // and value = param % 30. For example, 37 sets row 0 to 7, and 65 sets row 1 to 5.
                if (script[3][scriptPos] / 30 == 0) {
                    targetModes[0][script[5][scriptPos]] = targetModes[1][script[5][scriptPos]] = script[3][scriptPos];
                } else {
                    targetModes[script[3][scriptPos] / 30 - 1][script[5][scriptPos]] = (byte) (script[3][scriptPos] % 30);
                }
                // Records the tick of the change, per side.
                targetModeTime[script[5][scriptPos]] = game.currentTick;
                break;
            case 21:
                stance[script[5][scriptPos]] = script[3][scriptPos];
                stanceTime[script[5][scriptPos]] = game.currentTick;
                break;
            case 23:
                // Loop back to the previous command 22 until the repeat count is reached (-1 repeats forever)
                if (loopCount >= script[3][scriptPos] && script[3][scriptPos] != -1) {
                    // Once the count is reached, the loop state and any pending spawn batch are
                    // cleared, and the script continues past this command.
                    loopCount = 0;
                    spawnBatch = 0;
                    break;
                }
                // Walks back to the nearest earlier command 22, or to index 0. The main loop then
                // increments scriptPos, so execution resumes at the command just after the 22.
                while (script[0][scriptPos] != 22 && scriptPos > 0) {
                    scriptPos--;
                }
                loopCount++;
                break;
            case 24:
                cameraMode = script[3][scriptPos];
                battle.focusX = script[1][scriptPos];
                battle.focusY = script[2][scriptPos];
                // Mode 2 also locks the camera; no command in this method clears cameraLocked.
                if (cameraMode == 2) {
                    cameraLocked = 1;
                }
                break;
            default:
                break;
        }
    }

    private void execSpawnCommand() {
        switch (script[0][scriptPos]) {
            case 25:
                goalType = script[3][scriptPos];
                // Both sides get entry 4 from the unsigned x and y bytes times 10. For example, x
                // = 12 gives 120.
                sideStats[0][4] = (short) ((script[1][scriptPos] & 0xff) * 10);
                sideStats[1][4] = (short) ((script[2][scriptPos] & 0xff) * 10);
                break;
            case 26:
                // The parameter selects a waypoint slot. Its x and y are stored as a pair at
                // indices 2*param and 2*param+1 of the side's row, which holds 10 bytes.
                waypoints[script[5][scriptPos]][script[3][scriptPos] * 2] = script[1][scriptPos];
                waypoints[script[5][scriptPos]][script[3][scriptPos] * 2 + 1] = script[2][scriptPos];
                break;
            case 27:
                {
                    int side;
                    // Target sides below 3 spawn for side 1; any other value spawns for side 0.
                    if (script[5][scriptPos] < 3) {
                        side = 1;
                    } else {
                        side = 0;
                    }
                    // The parameter decodes into type slot (param % 3), tier (param % 30 / 3) and
                    // group mode (param / 30). For example, 47 gives slot 2, tier 5, mode 1.
                    int typeSlot = script[3][scriptPos] % 3;
                    int tier = script[3][scriptPos] % 30 / 3;
                    int groupMode = script[3][scriptPos] / 30;
                    // A batched spawn is dropped entirely if adding the batch size would take
                    // sideStats[slotIndex][0] past 50.
                    if (spawnBatch != 0 && sideStats[game.slotIndex][0] + spawnBatch > 50) {
                        break;
                    }
                    // The group mode picks which of the two tables run. Mode 0 runs counters 0 and
                    // 1, mode 1 only 0, mode 2 only 1, and mode 3 none.
                    counter = groupMode / 2;
                    while (counter < 2 - (groupMode & 1)) {
                        // Each side/counter pair uses two adjacent table offsets: the entry list
                        // at tableIndex and its tier bounds at tableIndex + 1.
                        int tableIndex = side * 4 + 116 + counter * 2;
                        subCounter = 0;
                        // The base count from the table is scaled by the spawn rate divided by 10
                        // when difficulty is above 0. For example, base 4 at rate 15 gives 6. At
                        // difficulty 0 the factor is 10/10. Without a batch, spawning for the
                        // slotIndex side also stops at the chapter's unit cap.
                        while (subCounter < tableData[tableOffsets[counter + 114] + typeSlot]
                                * (battle.difficulty > 0 ? side == game.sideFlag ? sideSpawnRate : otherSpawnRate : (byte) 10) / 10
                                && (spawnBatch != 0 || side != game.slotIndex
                                        || sideStats[side][0] < tableData[tableOffsets[130] + battle.chapter])) {
                            // findFreeTile leaves its result in freeX and freeY, which addUnit
                            // reads on the next lines.
                            findFreeTile(127, script[1][scriptPos], script[2][scriptPos]);
                            // Picks a random entry between this tier's start bound and the next
                            // tier's bound, exclusive. Masking with 0xffff keeps the modulo
                            // non-negative. For example, bounds 3 and 7 give offsets 0 to 3.
                            int entry = tableOffsets[tableIndex] + tableData[tableOffsets[tableIndex + 1] + tier]
                                    + (random.nextInt() & 0xffff) % (tableData[tableOffsets[tableIndex + 1] + tier + 1]
                                            - tableData[tableOffsets[tableIndex + 1] + tier]);
                            // Type 13 falls back to the previous entry while it is still locked
                            if (tableData[entry] == 13 && (unlockFlags >> 13 & 1L) == 0L) {
                                entry--;
                            }
                            addUnit(tableData[entry], freeX, freeY, side, script[5][scriptPos]);
                            subCounter++;
                        }
                        counter++;
                    }
                    // After a batch, scriptPos is advanced here as well as by the main loop, so
                    // the command following this one is skipped.
                    if (spawnBatch > 0) {
                        spawnBatch = 0;
                        scriptPos++;
                    }
                    break;
                }
            default:
                break;
        }
    }

    private void execStateCommand() {
        switch (script[0][scriptPos]) {
            case 28:
                // The page index is the parameter offset by the battle's current cursor frame.
                battle.pageIndex = (byte) (script[3][scriptPos] + battle.cursorFrame);
                break;
            case 29:
                pageType = script[3][scriptPos];
                // A negative pageIndex is replaced by 50; otherwise queuedAction2 receives 50 and
                // pageIndex is left as it is.
                if (battle.pageIndex < 0) {
                    battle.pageIndex = 50;
                    break;
                }
                battle.queuedAction2 = 50;
                break;
            case 30:
                // Parameter 0 clears both target-mode rows of the side to -1; otherwise only row
                // param-1 is cleared.
                if (script[3][scriptPos] == 0) {
                    targetModes[0][script[5][scriptPos]] = targetModes[1][script[5][scriptPos]] = -1;
                    break;
                }
                targetModes[script[3][scriptPos] - 1][script[5][scriptPos]] = -1;
                break;
            case 31:
                stance[script[5][scriptPos]] = -1;
                break;
            case 32:
                groupIds[script[5][scriptPos]] = script[3][scriptPos];
                // The member count is the difference between this group's offset and the next one.
                // It is stored in slot 50, so each groupUnits row needs at least 51 bytes.
                groupUnits[script[5][scriptPos]][50] = (byte) (tableData[tableOffsets[108] + groupIds[script[5][scriptPos]] + 1]
                        - tableData[tableOffsets[108] + groupIds[script[5][scriptPos]]]);
                counter = 0;
                while (counter < groupUnits[script[5][scriptPos]][50]) {
                    // Each table entry is translated through typeMap before being stored as a
                    // member type.
                    groupUnits[script[5][scriptPos]][counter] = typeMap[tableData[tableOffsets[107]
                            + tableData[tableOffsets[108] + groupIds[script[5][scriptPos]]] + counter]];
                    counter++;
                }
                break;
            case 34:
                battle.nextLevel = (byte) (script[3][scriptPos] + battle.cursorFrame);
                break;
            case 35:
                {
                    // Unit records are stored with a stride of 101 entries per field
                    int first = script[5][scriptPos] < 3 && game.sideFlag == 1 ? 51 : 1;
                    int last = script[5][scriptPos] < 3 && game.sideFlag == 1 ? 100 : 50;
                    for (counter = first; counter <= last; counter++) {
                        // For each unit whose field at offset 4848 matches the target side: three
                        // fields are zeroed, one is copied from another, and the script x and y go
                        // into the fields at 1717 and 1818.
                        if (unitData[counter + 4848] == script[5][scriptPos]) {
                            unitData[counter + 1919] = 0;
                            unitData[counter + 1515] = 0;
                            unitData[counter + 1111] = 0;
                            unitData[counter + 707] = unitData[counter + 404];
                            unitData[counter + 1717] = script[1][scriptPos];
                            unitData[counter + 1818] = script[2][scriptPos];
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    private void execEventCommand() {
        switch (script[0][scriptPos]) {
            case 33:
                // The unsigned parameter selects the action by range. 0 or 1 sets the side's
                // trigger, 2 to 9 sets otherSpawnRate, 10 to 19 sets sideSpawnRate to param+1 (12
                // gives 13), 20 to 28 calls setStage, 29 flags the end, and 30 or more places
                // obstacles.
                if ((script[3][scriptPos] & 0xff) <= 1) {
                    triggered[script[5][scriptPos]] = true;
                    if (script[3][scriptPos] == 1) {
                        byte side = script[5][scriptPos];
                        // lockAreas keeps its area count in slot 40 and each area as four bytes
                        // (x, y, width, height), so at most ten areas fit. Only empty tiles are
                        // filled, with a tile value that depends on sideFlag.
                        for (int area = 0; area < lockAreas[side][40]; area++) {
                            for (int x = lockAreas[side][area * 4]; x < lockAreas[side][area * 4] + lockAreas[side][area * 4 + 2]; x++) {
                                for (int y = lockAreas[side][area * 4 + 1]; y < lockAreas[side][area * 4 + 1] + lockAreas[side][area * 4 + 3]; y++) {
                                    if (tileGrid[y][x] == 0) {
                                        tileGrid[y][x] = game.sideFlag == 1 ? (short) 1101 : (short) 1001;
                                        // The view event is raised only for tiles strictly inside
                                        // the visible window of 16 columns by viewRows rows; the
                                        // edge column and row are excluded.
                                        if (x > viewCol && y > viewRow && x < viewCol + 16 && y < viewRow + viewRows) {
                                            battle.viewEvent = 4;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                if ((script[3][scriptPos] & 0xff) < 10) {
                    otherSpawnRate = script[3][scriptPos];
                    break;
                }
                if ((script[3][scriptPos] & 0xff) < 20) {
                    sideSpawnRate = (byte) (script[3][scriptPos] + 1);
                    break;
                }
                if ((script[3][scriptPos] & 0xff) < 29) {
                    setStage(script[3][scriptPos] & 0xff);
                    break;
                }
                if ((script[3][scriptPos] & 0xff) < 30) {
                    endTriggered = 1;
                    break;
                }
                // placeObstacle runs once per unit of the parameter, so at least 30 times. For
                // example, 32 places 32. It is skipped when the side has no obstacle areas.
                if ((script[3][scriptPos] & 0xff) >= 30 && obstacleAreas[script[5][scriptPos]][40] > 0) {
                    counter = 0;
                    while (counter < (script[3][scriptPos] & 0xff)) {
                        placeObstacle(script[5][scriptPos]);
                        counter++;
                    }
                }
                break;
            case 36:
                // Selection, hover and target are cleared before the view moves, so no stale index
                // survives the recentering.
                battle.selectedIndex = -1;
                battle.hoverIndex = -1;
                battle.targetIndex = -1;
                battle.viewX = script[1][scriptPos];
                battle.viewY = script[2][scriptPos];
                battle.centerView();
                break;
            case 37:
                zoneProgress = 0;
                zoneType = script[3][scriptPos];
                zoneX = script[1][scriptPos];
                zoneY = script[2][scriptPos];
                // markZone is called once per side, with zoneSide set before each call.
                zoneSide = 0;
                markZone(zoneX, zoneY, zoneType);
                zoneSide = 1;
                markZone(zoneX, zoneY, zoneType);
                break;
            case 38:
                // The batch size is held until the next command 27 consumes it, or until a
                // finished loop (command 23) clears it.
                spawnBatch = script[3][scriptPos];
                break;
            case 39:
                // Unlike command 28, the page is changed only while script paging is enabled.
                if (battle.scriptPaging) {
                    battle.pageIndex = (byte) (script[3][scriptPos] + battle.cursorFrame);
                }
                break;
            default:
                break;
        }
    }

    // Periodically replaces one missing unit of each side's active group
    private void respawnGroups() {
        for (int side = 0; side < 3; side++) {
            // The period is 200 ticks until the group has been complete once. After that it is 800
            // at difficulty 0 and 300 otherwise. tick % period / 10 must equal side + 1, so side 1
            // acts throughout ticks 20 to 29 of each period. For example, tick 4025 with period
            // 200 gives 25 / 10 = 2, which matches side 1.
            if (groupIds[side] >= 0 && groupEnabled[side] > 0
                    && game.currentTick % (groupFilled[side] ? battle.difficulty == 0 ? 800 : 300 : 200) / 10 == side + 1) {
                int found = 0;
                // One bit per slot in the 50-slot range, so each living unit is matched to at most
                // one group member. Two members of the same type then need two separate units.
                long usedMask = 0L;
                while (found < groupUnits[side][50]) {
                    int unit;
                    if (game.sideFlag == 1) {
                        unit = 51;
                    } else {
                        unit = 1;
                    }
                    byte type = groupUnits[side][found];
                    for (; unit <= (game.sideFlag == 1 ? 100 : 50); unit++) {
                        // Adding 1 and masking with 0xff exceeds 1 unless the field is 0 or -1, so
                        // units with either value are not counted.
                        if ((unitData[unit + 5454] + 1 & 0xff) > 1 && unitData[unit + 5656] == type && unitData[unit + 6666] == side
                                && (1L << unit - (game.sideFlag == 1 ? 51 : 1) & usedMask) == 0L) {
                            usedMask |= 1L << unit - (game.sideFlag == 1 ? 51 : 1);
                            break;
                        }
                    }
                    // A matched member moves on to the next; the first unmatched member falls
                    // through to a respawn attempt.
                    if (unit <= (game.sideFlag == 1 ? 100 : 50)) {
                        found++;
                        continue;
                    }
                    byte typeClass = tableData[tableOffsets[109] + type];
                    for (int attempt = 0; attempt < 20; attempt++) {
                        // Chooses one of the side's spawn areas for this type class (count in slot
                        // 20, four bytes per area), then a random tile within it.
                        int area = (random.nextInt() & 0xffff) % spawnAreas[typeClass][side][20];
                        int x = spawnAreas[typeClass][side][area * 4] + (random.nextInt() & 0xffff) % spawnAreas[typeClass][side][area * 4 + 2];
                        byte areaTop = spawnAreas[typeClass][side][area * 4 + 1];
                        int y = (random.nextInt() & 0xffff) % spawnAreas[typeClass][side][area * 4 + 3] + areaTop;
                        boolean free = true;
                        // The footprint check covers one extra tile on the left and top and
                        // extends right and down by the type's values in waveTimers rows 18 and
                        // 19; any non-empty tile rejects the spot.
                        for (int tx = x - 1; tx <= game.waveTimers[18][type] + x && free; tx++) {
                            for (int ty = y - 1; ty <= game.waveTimers[19][type] + y && free; ty++) {
                                if (tileGrid[ty][tx] != 0) {
                                    free = false;
                                }
                            }
                        }
                        if (free) {
                            // At most 20 spots are tried; the first free one spawns the unit.
                            battle.spawnUnit(type, x, y, game.sideFlag, side, false);
                            break;
                        }
                    }
                    // Stops after the first missing member whether or not a spawn succeeded, so
                    // each call replaces at most one unit per side.
                    break;
                }
                // The group counts as filled only after a pass finds every member, which switches
                // it to the longer period; nothing here resets it.
                if (!groupFilled[side]) {
                    groupFilled[side] = found >= groupUnits[side][50];
                }
            }
        }
    }
}
