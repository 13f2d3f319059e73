package com.jalrorel.game.artofwar2.s0;

import com.jalrorel.game.artofwar2.Graphics;
import com.jalrorel.game.artofwar2.RecordStore;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Battle input and state holder; the instance fields mirror shared tables owned by GameScreen, so
 * writes through them are seen by the game screen as well.
 */
public final class BattleScreen {
    private static int levelBase;
    private static byte idCounter = 100;

    /**
     * Action ids come from one running counter starting at 100, so their values depend on
     * declaration order; inserting or moving a line renumbers every later id.
     */
    static final byte ACTION_MOVE = idCounter++;
    static final byte ACTION_ATTACK = idCounter++;
    static final byte ACTION_WAIT = idCounter++;
    static final byte ACTION_ITEM = idCounter++;
    static final byte ACTION_MAGIC = idCounter++;
    static final byte ACTION_SKILL = idCounter++;

    static {
        // one id between ACTION_SKILL and ACTION_NONE is left unused
        idCounter++;
    }

    /**
     * Because of the skipped id, ACTION_NONE is not ACTION_SKILL + 1, so code that walks ids by
     * increment must allow for the gap.
     */
    static final byte ACTION_NONE = idCounter++;
    static final byte ACTION_END = idCounter++;
    static final byte ACTION_CANCEL = idCounter++;
    static final byte ACTION_SPELL = idCounter++;
    static final byte ACTION_OK = idCounter++;
    static final byte ACTION_GUARD = idCounter++;
    public static String[] menuItems = null;
    public static int[] itemActions = null;
    public static String menuText = null;
    public static int currentScreen = 0;
    public static boolean canConfirm = false;
    public static boolean canCancel = false;
    static byte quoteCode = 34;
    private static String checkedMark = "{";
    private static String closeBrace = "}";
    private static String ownedTag = "\u00ae";
    private static String ampersand = "&";
    public static long startTime = 0L;
    public static long elapsedTime = 0L;
    public static boolean debugFlag = false;
    private static final byte[] extraBytesA = {0, 0};
    private static final byte[] extraBytesB = new byte[15];
    static byte platformId = Fonts.playerSlots;
    static final byte quoteByte = quoteCode;
    public static String deviceModel = null;
    public static String deviceVersion = null;
    public static String deviceVendor = null;
    public static int deviceFlags = 0;

    static {
        byte[] heapSizeKey = {85, 28, 72, 57, 66, 97, 93, 16, 86, 91, 89, 111, 6, 20, 117, 36};
    }

    static byte[] headerVendorKey = {77, 73, 68, 108, 101, 116, 45, 86, 101, 110, 100, 111, 114};
    static byte[] headerBuildKey = {77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 86, 101, 114, 115, 105, 111, 110};
    static byte[] headerSdkKey = {44, 68, 19, 119, 114, 19, 115, 75, 108, 59, 21, 13, 66, 83, 41, 44};
    static byte[] headerPlatformKey = {109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 112, 108, 97, 116, 102, 111, 114, 109};
    static byte[] headerVersionKey = {77, 73, 68, 108, 101, 116, 45, 86, 101, 114, 115, 105, 111, 110};
    static byte[] headerCldcKey = {77, 73, 68, 108, 101, 116, 45, 67, 76, 68, 67};
    static byte[] headerJarSizeKey = {77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 83, 105, 122, 101};
    static byte[] headerJarUrlKey = {77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 85, 82, 76};
    static byte[] headerMidpKey = {77, 73, 68, 108, 101, 116, 45, 77, 73, 68, 80};
    static final byte[] probeKey = {15, 18, 81, 9, 14, 21, 34, 30, 97, 17};
    static byte[] manifestPath = {47, 77, 69, 84, 65, 45, 73, 78, 70, 47, 77, 65, 78, 73, 70, 69, 83, 84, 46, 77, 70};
    static byte[] fileScheme = {102, 105, 108, 101, 58, 47, 47};
    static byte[] httpScheme = {104, 116, 116, 112, 58, 47, 47};
    static byte[] httpsScheme = {104, 116, 116, 112, 115, 58, 47, 47};
    static byte[] tagBytes = {65, 67, 68, 70, 78};
    public static final Random random = new Random(System.currentTimeMillis());
    public static String playerName = "XYZ";
    public static int[] checkValues = {5490, 3434, 110, 4903};
    public static Hashtable levelTimes = null;
    /**
     * Static initializers run in textual order, so hashSeed is fixed once here and hashSeeds holds
     * two copies of that same value.
     */
    private static final int hashSeed = nextSeed();
    private static final int[] hashSeeds = {hashSeed, hashSeed};
    byte actionCode;
    short cursorX;
    short cursorY;
    short cursorSprite;
    short animId;
    int frameCount;
    int scrollOffset;
    byte heroFace;
    byte attackPower;
    byte heroStep;
    byte selectedUnit;
    boolean canAttack;
    short effectId;
    byte layerIndex;
    short mode;
    short pendingTarget;
    byte alignment;
    boolean actionActive;
    short keyDelay;
    int baseX;
    int baseY;
    int flashFrame;
    int cellWidth;
    short cellHeight;
    boolean needsRedraw;
    boolean active;
    int currentState;
    boolean modal;
    boolean busy;
    int optionCount;
    int optionOffset;
    boolean needsRedraw2;
    int cursorX2;
    int cursorY2;
    int deltaX;
    int deltaY;
    short[] slotIds;
    short[] slotCosts;
    byte actionIndex;
    int currentPlayer;
    int currentLevel;
    int cursor;
    int unitCount;
    int actionPoints;
    int baseY2;
    int scrollOffset2;
    int columnCount;
    int cursorCenter;
    int pendingAction;
    int actionDelay;
    int armyLimit;
    int actionType;
    int actionSource;
    int actionTime;
    int actionCharge;
    int animFrame2;
    int bestScore;
    byte extraFlag;
    byte lockIndex;
    int gridX;
    int gridY;
    int brushWidth;
    int brushHeight;
    String nameText;
    byte hoverTile;
    byte frameIndex;
    int bonusA;
    int bonusB;
    int bonusC;
    int bonusD;
    int bonusE;
    int bonusF;
    boolean dragging;
    int lastTick;
    byte dragAxis;
    BattleAi map;
    Fonts battleView;
    byte cursorRow;
    byte armorId;
    int lastDirtyLayer;
    byte flashTimer;
    boolean canMove;
    byte canRetreat;
    int cameraX;
    int cameraY;
    int hitWidth;
    int hitHeight;
    int energy;
    int hitY;
    int originCol;
    int originRow;
    int centerCol;
    int bonusCount;
    int cellSize;
    boolean cancelled;
    byte currentLevel2;
    byte levelStep;
    byte lastStep;
    byte statusC;
    int cellCount;
    int heightPx;
    boolean armed;
    byte homeX;
    byte columnLock;
    int flickStartX;
    int flickStartY;
    int flickVelocityX;
    int flickVelocityY;
    int clock;
    boolean pendingReset;
    boolean paintDone;
    int altIndex;
    private Vector menuItemsList;
    private int bitPos;
    private int bitValue;
    private int bitCount;
    private int bitMask;
    private long bitBuffer;
    private RecordStore recordStore;
    private DataOutputStream outStream;
    private DataInputStream inStream;
    int lastLevel;
    private Vector eventList;
    private int eventHead;
    private int eventTail;
    private int eventCount;
    private int eventCapacity;
    private int eventSeq;
    private byte eventKind;
    int chosenIndex;
    int firstChoice;
    int rankIndex;
    int tick;
    int attemptCount;
    int bonusIndex;
    boolean hasBonusSeen;
    boolean hasDefeatSeen;
    int bonusRank;
    int difficulty;
    int hoverIndex;
    int baseScore;
    boolean blinkOn;
    boolean paused;
    byte effectFrame;

    byte effectStep;
    byte animState;
    byte cursorCol;
    byte cursorTileY;
    byte animOffsetX;
    byte animFrame3;
    byte[] cellFlags = new byte[16];
    byte[] comboTable = new byte[6];
    byte[] ammoCounts = new byte[5];
    byte[] slotIconIds = new byte[7];
    byte[] formationSlots = new byte[16];
    byte[] multipliers = new byte[2];
    byte[] bonus = new byte[2];
    short[] cellCost = new short[100];
    byte[] cellFlags2 = new byte[100];
    String[][] labelGrid = (String[][])
            Array.newInstance(String.class, new int[]{3, 100});
    private short[][] drawPoints =
            (short[][]) Array.newInstance(short.class,
                    new int[]{2, 7});
    private boolean flipX = false;
    private int clipTop = -1000;
    private byte ambientLight = 0;

    boolean hasPlatformA = false;
    boolean hasPlatformB = false;
    boolean hasPlatformC = false;
    boolean hasPlatformD = false;

    private boolean[] achievements = new boolean[7];
    private Vector itemList = new Vector(15);
    private String pendingName = null;
    private String[][] menuTable = null;
    private boolean hintPending = false;
    private String messageText = null;
    private String pendingText = null;
    private int dialogType = -1;
    private boolean confirmFlag = false;
    private boolean cancelFlag = false;
    private int defaultMode = -1;
    private boolean autoRepeat = true;
    private byte dialogPrevState = 0;
    private Object pendingData = null;
    private int friendlyLimit = 0;
    private int enemyLimit = 0;
    private int allyLimit = 0;
    private int neutralLimit = 0;
    private String itemText = null;
    public int chapter = 0;
    private boolean firstRun = true;

    int lastAnimIndex = -1;
    private Vector actionList = new Vector(4);
    private String separator = "/";
    private boolean cursorHandled = false;
    private boolean closingFlag = false;
    private int actionCode2 = 0;
    private int holdFrames = 0;
    private Object levelKey = "186";
    public int defaultCount = 3;
    GameScreen game;
    private byte[] byteTable;
    private short[] dataOffsets;
    private short[] costTable;
    private short[] coordOffsets;
    private Graphics[] layers;
    private byte[] tileData;
    private byte[][] unitLists;
    private byte[][] effectData;
    private byte[][] effectGrid;
    private byte[][] dataGrid;
    private byte[][] mapLayer;
    private short[][] cellFlags3;
    private byte[][] dataLayer;
    private byte[] colorBytes;
    private byte[][] effectAttrs;

    int animFrame;
    int[][] bounds;
    byte hitFlash;
    byte lastOp;
    boolean modeChanged;
    boolean autoScrollNeeded;

    /**
     * Copies references to GameScreen's shared arrays, so the game must have built them before
     * this runs.
     */
    public BattleScreen(GameScreen game) {
        byte[] seedBytes = {56, 117, 23, 98, 41, 111, 60, 86};
        this.game = game;
        playerName = new String(tagBytes);
        initialize();
        // levelKey is parsed and replaced by its successor, so it has to hold a decimal integer
        // string at this point or parseInt throws.
        levelKey = "" + (Integer.parseInt((String) levelKey) + 1);
        byteTable = this.game.byteTable;
        dataOffsets = this.game.dataOffsets;
        costTable = this.game.costTable;
        coordOffsets = this.game.coordOffsets;
        GameConfig.context = BattleAi.context;
        layers = this.game.layers;
        tileData = this.game.tileData;
        unitLists = this.game.unitLists;
        effectData = this.game.effectData;
        effectGrid = this.game.effectGrid;
        dataGrid = this.game.dataGrid;
        mapLayer = this.game.mapLayer;
        cellFlags3 = this.game.cellFlags3;
        hasPlatformA = GameConfig.getIntProperty(new String(headerVendorKey), 66666) > 0;
        dataLayer = this.game.dataLayer;
        colorBytes = this.game.colorBytes;
        effectAttrs = this.game.effectAttrs;
        hasPlatformB = GameConfig.getIntProperty(new String(headerPlatformKey), nextSeed()) > 0;

        // Every cellFlags entry starts at -1; key handlers later set single entries to 0.
        for (int i = 0; i < cellFlags.length; i++) {
            cellFlags[i] = -1;
        }

        hasPlatformC = GameConfig.getIntProperty(new String(headerJarSizeKey), nextSeed() << 1) > 0;
        animFrame = 20;
        hasPlatformD = GameConfig.getIntProperty(new String(headerJarUrlKey), 99999) > 0
                || GameConfig.getIntProperty(new String(probeKey), 9843) > 0;
        bounds = (int[][]) Array.newInstance(int.class, new int[]{4, 12});
        hitFlash = -1;
        lastOp = -1;
        modeChanged = true;
        autoScrollNeeded = false;
    }

    /**
     * Moves the cursor one tile up. When it comes within 3 rows of the top of a view that can
     * still scroll, the view moves up one row and the cached effect rows move down with it.
     */
    private void scrollUp() {
        if (cursorTileY > 0) {
            cursorTileY--;

            if (cursorTileY < map.viewY + 3 && map.viewY > 0) {
                map.viewY--;

                int col;
                // Rows are copied from the bottom upward so that each source row is read before it
                // is overwritten; row 0 is then cleared to -1.
                for (col = 0; col < 11; col++)
                    for (int row = GameScreen.rowCount + 2 - 1; row > 0; row--)
                        effectGrid[row][col] = effectGrid[row - 1][col];

                for (col = 0; col < 11; col++)
                    effectGrid[0][col] = -1;

                // Effect slots keep a view-relative row in effectData[3], so it has to follow the
                // scroll. A slot pushed past the last cached row, rowCount + 2, is freed by
                // setting its id and effectData[6] to -1.
                for (int slot = 0; slot < 50; slot++) {
                    if (effectData[1][slot] != -1) {
                        effectData[3][slot]++;

                        if (effectData[3][slot] >= GameScreen.rowCount + 2) {
                            byte[] ids = effectData[1];
                            effectData[6][slot] = -1;
                            ids[slot] = -1;
                        }
                    }
                }

                if (game.offsetsActive) {
                    game.panY = -10;
                }

                // Gives 2 when no scroll animation is running (-1); if one is already running, 4
                // is used instead.
                animState = animState == -1 ? (byte) 2 : (byte) 4;
            }

            if (game.offsetsActive) {
                scrollOffset = -10;
            }
        }
    }

    /**
     * Mirrors scrollUp. The selected unit's height from textTable[19] is added, so the unit's
     * bottom edge, not its top tile, is what has to stay on the map. For example, a unit 2 tiles
     * tall at row mapHeight-2 cannot move further down.
     */
    private void scrollDown() {
        if (cursorTileY + (selectedUnit >= 0 ? game.textTable[19][selectedUnit] - 1 : 0) < map.mapHeight - 1) {
            cursorTileY++;

            if (cursorTileY + (selectedUnit >= 0 ? game.textTable[19][selectedUnit] - 1 : 0) >= map.viewY + map.viewHeight - 2 && map.viewY + map.viewHeight < map.mapHeight) {
                map.viewY++;

                int col;
                for (col = 0; col < 11; col++)
                    for (int row = 0; row < GameScreen.rowCount + 2 - 1; row++)
                        effectGrid[row][col] = effectGrid[row + 1][col];

                for (col = 0; col < 11; col++)
                    effectGrid[GameScreen.rowCount + 2 - 1][col] = -1;

                for (int slot = 0; slot < 50; slot++) {
                    if (effectData[1][slot] != -1) {
                        effectData[3][slot]--;

                        // After the view moves down, a slot whose row drops below 0 has left the
                        // cache and is freed.
                        if (effectData[3][slot] < 0) {
                            byte[] ids = effectData[1];
                            effectData[6][slot] = -1;
                            ids[slot] = -1;
                        }
                    }
                }

                if (game.offsetsActive) {
                    game.panY = 10;
                }

                animState = animState == -1 ? (byte) 3 : (byte) 4;
            }

            if (game.offsetsActive) {
                scrollOffset = 10;
            }
        }
    }

    /**
     * Handles the command-menu key held in game.pendingAction. Hold ticks 1 and 2 are ignored, so
     * a fresh press acts once before auto-repeat starts.
     */
    private void handleCommandKey() {
        if (game.holdTicks >= 1 && game.holdTicks <= 2) {
            return;
        }

        switch (game.pendingAction) {
            case 2:
                if (mode == -1) {
                    if (++cursor > 3) {
                        cursor = 3;
                    }
                }

                if (!battleView.laneAtMin) {
                    battleView.laneA--;
                }

                // In mode 135 each slot's count is capped by the table value at dataOffsets[130] +
                // bonusIndex and floored at 0 in case 8.
                if (mode == 135 && ammoCounts[cursor] < byteTable[dataOffsets[130] + bonusIndex]) {
                    ammoCounts[cursor]++;
                }

                cellFlags[12] = 0;
                return;
            case 8:
                if (mode == -1) {
                    if (--cursor < 2) {
                        cursor = 2;
                    }
                }

                if (!battleView.laneAtMax) {
                    battleView.laneA++;
                }

                if (mode == 135 && ammoCounts[cursor] > 0) {
                    ammoCounts[cursor]--;
                }

                cellFlags[13] = 0;
                return;
            case 6:
                if (mode == 137) {
                    // In mode 137, the cursor skips only to free slots, and only while this unit
                    // has no choice stored at offset 6868.
                    if (tileData[-cursorX + 6868] < 0 && findFreeSlot(cursor, 1) >= 0) {
                        cursor = findFreeSlot(cursor, 1);
                        needsRedraw2 = true;
                    }
                } else if (!hasDefeatSeen && mode >= 0 && cursor < unitCount - 1) {
                    cursor++;
                }
                cellFlags[11] = 0;
                return;
            case 4:
                if (mode == 137) {
                    if (tileData[-cursorX + 6868] < 0 && findFreeSlot(cursor, -1) >= 0) {
                        cursor = findFreeSlot(cursor, -1);
                        needsRedraw2 = true;
                    }
                } else if (!hasDefeatSeen && mode >= 0 && cursor > 0) {
                    cursor--;
                }
                cellFlags[10] = 0;
                return;
            case 0:
                confirmCommand();
                game.pendingAction = -1;
                return;
            // Case 5 falls through into case 10 on purpose, so confirming from mode 145 first
            // selects the option and then takes the shared skill, item or reset path.
            case 5:
                if (hasDefeatSeen) {
                    return;
                }

                if (mode == 145) {
                    selectOption();
                }
                // falls through
            case 10:
                if (handleSkillKey() || handleItemKey()) {
                    return;
                }

                resetCommand();
                game.pendingAction = -1;
                return;
            // Mode 139 is a transient state. The previous mode is kept in pendingTarget so that
            // resetCommand can return to it.
            case 3:
                if (mode == 135 || mode == 136 || mode == 137) {
                    actionActive = true;
                    currentState = -1;
                    pendingTarget = mode;
                    mode = 139;
                    animFrame = 125;
                    animFrame2 = actionTime = mode;
                    hasDefeatSeen = true;
                    needsRedraw2 = true;
                    game.pendingAction = -1;
                    return;
                }

                break;
            case 7:
            case 9:
                break;
            case 11:
                resetCommand();
                game.pendingAction = -1;
                return;
            case 1:
                if (mode != 135) {
                    break;
                }

                cellHeight = cursorX;
                game.pendingAction = -1;

                if (game.soundOn) {
                    keyDelay = 271;
                    alignment = 0;
                }
                mode = -1;
                return;
            default:
                return;
        }

        // Number keys pick a menu entry directly; a table value of n maps to cursor index n-1 and
        // is ignored when it exceeds unitCount.
        if (mode == 145 && byteTable[dataOffsets[67] + game.pendingAction] <= unitCount) {
            cursor = byteTable[dataOffsets[67] + game.pendingAction] - 1;
            selectOption();
            mode = -1;
        }

        game.pendingAction = -1;
    }

    /**
     * Chooses the animation for the current mode; animFrame stays -1 for any other mode, and then
     * no action starts.
     */
    private void confirmCommand() {
        animFrame = -1;

        int value = byteTable[dataOffsets[currentPlayer * 2 + 95] + byteTable[dataOffsets[currentPlayer * 2 + 96] + comboTable[currentPlayer]] + cursor];

        switch (mode) {
            case 135:
                animFrame = value + 94;
                break;
            case 136:
                // The value is capped at 8, so animFrames from 85 to 93 are reserved for mode 136.
                animFrame = Math.min(value, 8) + 85;
                break;
            case 137:
                animFrame = cursor + 101;
                break;
        }

        currentState = -1;

        if (animFrame >= 0) {
            pendingTarget = mode;
            actionTime = cursor;
            actionSource = cursorX;
            currentState = -1;
            needsRedraw2 = true;
            actionActive = true;
            switchScreen(2, true);
            game.gameState = 0;
        }
    }

    /**
     * Returns true only when the action is refused and replaced by the mode 139 message animation;
     * false lets the caller go on.
     */
    private boolean handleSkillKey() {
        if (hasDefeatSeen) {
            map.damageUnit((byte) -cursorX, tileData[-cursorX + 5454] & 255);
            pendingTarget = -1;
        }

        if (mode == 136) {
            selectedUnit = map.dataBlockB[byteTable[dataOffsets[currentPlayer * 2 + 95] + byteTable[dataOffsets[currentPlayer * 2 + 96] + comboTable[currentPlayer]] + cursor]];

            // Two limits are checked in order. The table limit at dataOffsets[131] shows animFrame
            // 30, while a fixed limit of 50 shows animFrame 37. The table check has to come first
            // for its message to win.
            if (selectedUnit < 15 && game.effectTable[game.lastState][1] >= byteTable[dataOffsets[131] + bonusIndex]) {
                selectedUnit = -1;
                actionActive = true;
                currentState = -1;
                mode = 139;
                animFrame = 30;
                actionTime = 136;
                animFrame2 = 136;
                needsRedraw2 = true;
                return true;
            }

            if (selectedUnit < 15 && game.effectTable[game.lastState][1] >= 50) {
                selectedUnit = -1;
                actionActive = true;
                currentState = -1;
                mode = 139;
                animFrame = 37;
                needsRedraw2 = true;
                return true;
            }

            tileData[-cursorX + 6868] = (byte) cursor;
            canAttack = true;
            // The cursor is clamped so that the whole footprint of the chosen unit, its width from
            // textTable[18] and height from textTable[19], stays inside the visible view with a
            // one-tile margin.
            cursorCol = (byte) BattleAi.clamp(cursorCol, map.viewX + 1, map.viewX + 8 - game.textTable[18][selectedUnit] - 1);
            cursorTileY = (byte) BattleAi.clamp(cursorTileY, map.viewY + 1, map.viewY + map.viewHeight - game.textTable[19][selectedUnit] - 1);
        }

        return false;
    }

    /**
     * Always returns false in mode 135. In mode 137 it returns true when the slot is taken,
     * unavailable or unaffordable, and the choice is then left unrecorded.
     */
    private boolean handleItemKey() {
        if (mode == 135) {
            if (tileData[-cursorX + 6767] >= 0) {
                // This unit's old entries form a contiguous run starting at the index stored at
                // offset 6767. The run ends at the first entry owned by another unit, or at index
                // 60.
                for (int index = tileData[-cursorX + 6767]; index < 60 && map.aiMode[index] == -cursorX; index++) {
                    map.aiMode[index] = 0;
                }

                tileData[-cursorX + 6767] = -1;
            }

            int count = 0;

            for (int slot = 0; slot < unitCount; slot++) {
                if (ammoCounts[slot] > 0) {
                    count++;
                }
            }

            // Each slot with a nonzero count gets one run entry holding the slot index and its
            // count. If findFreeRun finds no room (a negative result), nothing is recorded and
            // offset 6767 stays -1.
            if (count > 0) {
                byte start = map.findFreeRun(count);

                if (start >= 0) {
                    count = 0;

                    for (byte slot = 0; slot < unitCount; slot++) {
                        if (ammoCounts[slot] > 0) {
                            map.aiMode[start + count] = (byte) -cursorX;
                            map.arrowDamage[start + count] = slot;
                            map.arrowSpeed[start + count] = ammoCounts[slot];
                            count++;
                        }
                    }

                    tileData[-cursorX + 6767] = start;
                }
            } else if (tileData[-cursorX + 6868] >= 0) {
                byte start = map.findFreeRun(1);

                if (start >= 0) {
                    map.aiMode[start] = (byte) -cursorX;
                    map.arrowDamage[start] = tileData[-cursorX + 6868];
                    map.arrowSpeed[start] = 0;
                    tileData[-cursorX + 6767] = start;
                }
            }
        }

        if (mode == 137) {
            // Bit n of bitmask and of freeSlotMask stands for cursor slot n. The shift is a long,
            // so slots up to 63 fit.
            if ((map.bitmask & 1L << cursor) != 0L) {
                return true;
            }

            if ((map.freeSlotMask & 1L << cursor) == 0L) {
                return true;
            }

            if (game.effectTable[game.lastState][4] < costTable[coordOffsets[7] + cursor]) {
                cellFlags[5] = 0;
                return true;
            }

            tileData[-cursorX + 6868] = (byte) cursor;
            tileData[-cursorX + 6767] = 100;
            tileData[-cursorX + 6565] = 0;
            map.bitmask |= 1L << cursor;
            // The cost is taken only after every check has passed, so a refused choice never
            // spends resources.
            game.effectTable[game.lastState][4] -= costTable[coordOffsets[7] + cursor];
        }
        return false;
    }

    /**
     * Goes back to the mode saved in pendingTarget if there is one; otherwise the menu closes to
     * mode -1.
     */
    private void resetCommand() {
        if (mode == 137 && tileData[-cursorX + 6868] < 0) {
            tileData[-cursorX + 6565] = (byte) cursor;
        }

        if (pendingTarget >= 0) {
            if (mode == 139 && pendingTarget == 135 && !hasDefeatSeen) {
                cursor = 0;
            }

            mode = pendingTarget;
            pendingTarget = -1;
            needsRedraw2 = true;
            hasDefeatSeen = false;
            game.pendingAction = -1;
        } else {
            if (mode != 145) {
                if (game.soundOn) {
                    keyDelay = 271;
                    alignment = 0;
                }

                hasDefeatSeen = false;
            }

            mode = -1;
        }
    }

    private void handleCursorCommand() {
        switch (game.pendingAction) {
            case 3:
            case 1:
                // Maps key 1 to cellSize 1 and key 3 to cellSize 2 (integer (k+1)/2).
                cellSize = (game.pendingAction + 1) / 2;
                animState = 4;
                game.pendingAction = -1;
                break;
            case 6:
                if (centerCol < map.mapWidth - 1) {
                    // A held key moves 2 cells per step and a fresh press 1; the position is
                    // clamped to the map edge.
                    centerCol = Math.min(centerCol + (game.holdTicks == 0 ? 1 : 2), map.mapWidth - 1);

                    // When the cursor comes within 5 cells of the visible edge, the origin jumps
                    // by 20 cells.
                    if (originCol < map.mapWidth - hitWidth / cellSize && originCol + hitWidth / cellSize - centerCol < 5) {
                        originCol += 20;
                        animState = 1;
                    }
                }
                break;
            case 4:
                if (centerCol > 0) {
                    centerCol = Math.max(centerCol - (game.holdTicks == 0 ? 1 : 2), 0);

                    if (originCol > 0 && centerCol - originCol < 5) {
                        originCol -= 20;
                        animState = 0;
                    }
                }
                break;
            case 8:
                if (bonusCount < map.mapHeight - 1) {
                    bonusCount = Math.min(bonusCount + (game.holdTicks == 0 ? 1 : 2), map.mapHeight - 1);

                    if (originRow < map.mapHeight - hitHeight / cellSize && originRow + hitHeight / cellSize - bonusCount < 5) {
                        originRow += 20;
                        animState = 3;
                    }
                }
                break;
            case 2:
                if (bonusCount > 0) {
                    bonusCount = Math.max(bonusCount - (game.holdTicks == 0 ? 1 : 2), 0);

                    if (originRow > 0 && bonusCount - originRow < 5) {
                        originRow -= 20;
                        animState = 2;
                    }
                }
                break;
            case 10:
            case 5: {
                cursorCol = (byte) centerCol;
                cursorTileY = (byte) bonusCount;
                byte prevViewX = map.viewX;
                byte prevViewY = map.viewY;
                // Centres the view on the chosen cell: 8 columns wide, half the view height
                // vertically, clamped so the view stays on the map.
                map.viewX = (byte) BattleAi.clamp(cursorCol - 4, 0, map.mapWidth - 8);
                map.viewY = (byte) BattleAi.clamp(cursorTileY - map.viewHeight / 2, 0, map.mapHeight - map.viewHeight);
                // Passes the view change to scrollGrid so cached rows and columns follow the new
                // view position.
                scrollGrid(map.viewX - prevViewX, map.viewY - prevViewY);
                refreshView();

                if (selectedUnit >= 0) {
                    checkTargetInRange();
                }
            }
                // falls through
            case 11:
                animState = 4;
                game.gameState = 1;
                cancelled = true;
                game.pendingAction = -1;
                break;
            default:
                break;
        }
    }

    /**
     * The extra menu entries are optional and each takes a cursor index. When the cursor is past
     * an entry that is present, shift counts one step back, so the remaining index lines up with
     * the base entries.
     */
    private boolean handleSelectionKeys() {
        boolean handled = false;

        if (currentState == 0) {
            int shift = 0;

            if (GameConfig.storeUrl != null) {
                if (cursor == friendlyLimit) {
                    showDialog((String) null, Fonts.labels[3][9], currentState, false, true, 1, true, true);
                    GameConfig.collectGarbage();

                    if (GameConfig.isSupported(GameConfig.storeUrl)) {
                        game.setPendingUrl((String) null);
                    }

                    handled = true;
                } else if (cursor > friendlyLimit) {
                    shift--;
                }
            }

            if (GameConfig.smsTariff != null) {
                if (cursor == enemyLimit) {
                    setUserInfo(Fonts.labels[3][1], "", GameConfig.smsTariff, 2);
                    handled = true;
                } else if (cursor > enemyLimit) {
                    shift--;
                }
            }

            if (Crypto.isAvailable()) {
                if (cursor == allyLimit) {
                    setMode(2);
                    handled = true;
                } else if (cursor > allyLimit) {
                    shift--;
                }
            }

            if (!handled) {
                // On the last entry, the shift is offset by one more step.
                cursor += cursor == unitCount - 1 ? shift + 1 : shift;
            }
        }

        if (handled) {
            game.pendingAction = -1;
        }

        return handled;
    }

}
