package com.jalrorel.game.artofwar2.s0;

import com.jalrorel.game.artofwar2.Graphics;
import com.jalrorel.game.artofwar2.RecordStore;
import com.jalrorel.game.artofwar2.Assets;
import com.jalrorel.game.artofwar2.BaseActivity;
import com.jalrorel.game.artofwar2.Image;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Battle input and state holder; the instance fields mirror shared tables owned by GameScreen, so
 * writes through them are seen by the game screen as well.
 */
public final class BattleScreen {
    private static int maxHitHeight;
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
    static byte platformId = Fonts.lineHeight;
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
    short lastTarget;
    short cursorSprite;
    short animId;
    int frameCount;
    int scrollOffset;
    byte markerCol;
    byte markerRow;
    byte markerFrame;
    byte selectedUnit;
    boolean canAttack;
    short markerSprite;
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
    /**
     * Horizontal text scroll arrows are both placed relative to cursorY2, so it must be set by
     * case 2 of handleSlotAction before those arrows are drawn or their touch areas stored.
     */
    int cursorY2;
    int deltaX;
    int deltaY;
    short[] tileGroups;
    short[] tileBounds;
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
    int scrollZoneLeft;
    int scrollZoneTop;
    int scrollZoneRight;
    int scrollZoneBottom;
    int pressX;
    int pressY;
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
    int hitX;
    int hitY;
    int originCol;
    int originRow;
    int centerCol;
    int centerRow;
    int cellSize;
    boolean cancelled;
    byte currentLevel2;
    byte levelStep;
    byte lastStep;
    byte statusC;
    int cellCount;
    int heightPx;
    boolean armed;
    byte cursorColAtPress;
    byte cursorRowAtPress;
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
    byte targetCol;
    byte targetRow;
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
    // unit attributes, one block of 101 entries per attribute
    private byte[] tileData;
    // unit groups; index 50 of each group holds its size
    private byte[][] unitLists;
    private byte[][] effectData;
    private byte[][] effectGrid;
    private byte[][] dataGrid;
    private byte[][] mapLayer;
    private short[][] cellFlags3;
    private byte[][] decorHeads;
    private byte[] decorNext;
    private byte[][] decorAttrs;

    int animFrame;
    // touch areas: x, y, width and height per slot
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
        reset();
        // levelKey is parsed and replaced by its successor, so it has to hold a decimal integer
        // string at this point or parseInt throws.
        levelKey = "" + (Integer.parseInt((String) levelKey) + 1);
        byteTable = this.game.flagBytes;
        dataOffsets = this.game.textBuffer;
        costTable = this.game.glyphOffsets;
        coordOffsets = this.game.glyphWidths;
        layers = this.game.graphics;
        tileData = this.game.scratchBuffer;
        unitLists = this.game.stringsTable;
        effectData = this.game.dialogText;
        effectGrid = this.game.flagTable;
        dataGrid = this.game.spriteBanks;
        mapLayer = this.game.paletteShort;
        cellFlags3 = this.game.tileValues;
        hasPlatformA = GameConfig.getInt(new String(headerVendorKey), 66666) > 0;
        decorHeads = this.game.unitBytes;
        decorNext = this.game.itemBytes;
        decorAttrs = this.game.unitRows;
        hasPlatformB = GameConfig.getInt(new String(headerPlatformKey), nextSeed()) > 0;

        // Every cellFlags entry starts at -1; key handlers later set single entries to 0.
        for (int i = 0; i < cellFlags.length; i++) {
            cellFlags[i] = -1;
        }

        hasPlatformC = GameConfig.getInt(new String(headerJarSizeKey), nextSeed() << 1) > 0;
        animFrame = 20;
        hasPlatformD = GameConfig.getInt(new String(headerJarUrlKey), 99999) > 0
                || GameConfig.getInt(new String(probeKey), 9843) > 0;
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

            if (cursorTileY < map.viewRow + 3 && map.viewRow > 0) {
                map.viewRow--;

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
                            effectData[6][slot] = -1;
                            effectData[1][slot] = -1;
                        }
                    }
                }

                if (game.softTiles) {
                    game.panY = -10;
                }

                // Gives 2 when no scroll animation is running (-1); if one is already running, 4
                // is used instead.
                animState = animState == -1 ? (byte) 2 : (byte) 4;
            }

            if (game.softTiles) {
                scrollOffset = -10;
            }
        }
    }

    /**
     * Mirrors scrollUp. The selected unit's height from textTable[19] is added, so the unit's
     * bottom edge, not its top tile, is what has to stay on the map. For example, a unit 2 tiles
     * tall at row state-2 (the map height) cannot move further down.
     */
    private void scrollDown() {
        if (cursorTileY + (selectedUnit >= 0 ? game.textTable[19][selectedUnit] - 1 : 0) < map.state - 1) {
            cursorTileY++;

            if (cursorTileY + (selectedUnit >= 0 ? game.textTable[19][selectedUnit] - 1 : 0) >= map.viewRow + map.viewRows - 2 && map.viewRow + map.viewRows < map.state) {
                map.viewRow++;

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
                            effectData[6][slot] = -1;
                            effectData[1][slot] = -1;
                        }
                    }
                }

                if (game.softTiles) {
                    game.panY = 10;
                }

                animState = animState == -1 ? (byte) 3 : (byte) 4;
            }

            if (game.softTiles) {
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

                if (!battleView.atTop) {
                    battleView.firstVisible--;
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

                if (!battleView.atBottom) {
                    battleView.firstVisible++;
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
                    executeGroupCommand();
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

                if (game.vibrateOn) {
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
            executeGroupCommand();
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
            selectedUnit = map.buildOrder[byteTable[dataOffsets[currentPlayer * 2 + 95] + byteTable[dataOffsets[currentPlayer * 2 + 96] + comboTable[currentPlayer]] + cursor]];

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
            cursorCol = (byte) BattleAi.clamp(cursorCol, map.viewCol + 1, map.viewCol + 8 - game.textTable[18][selectedUnit] - 1);
            cursorTileY = (byte) BattleAi.clamp(cursorTileY, map.viewRow + 1, map.viewRow + map.viewRows - game.textTable[19][selectedUnit] - 1);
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
                for (int index = tileData[-cursorX + 6767]; index < 60 && map.queueRow[index] == -cursorX; index++) {
                    map.queueRow[index] = 0;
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
                            map.queueRow[start + count] = (byte) -cursorX;
                            map.queueType[start + count] = slot;
                            map.queueCol[start + count] = ammoCounts[slot];
                            count++;
                        }
                    }

                    tileData[-cursorX + 6767] = start;
                }
            } else if (tileData[-cursorX + 6868] >= 0) {
                byte start = map.findFreeRun(1);

                if (start >= 0) {
                    map.queueRow[start] = (byte) -cursorX;
                    map.queueType[start] = tileData[-cursorX + 6868];
                    map.queueCol[start] = 0;
                    tileData[-cursorX + 6767] = start;
                }
            }
        }

        if (mode == 137) {
            // Bit n of unlockedMask and of researchMask stands for cursor slot n. The shift is a long,
            // so slots up to 63 fit.
            if ((map.unlockedMask & 1L << cursor) != 0L) {
                return true;
            }

            if ((map.researchMask & 1L << cursor) == 0L) {
                return true;
            }

            if (game.effectTable[game.lastState][4] < costTable[coordOffsets[7] + cursor]) {
                cellFlags[5] = 0;
                return true;
            }

            tileData[-cursorX + 6868] = (byte) cursor;
            tileData[-cursorX + 6767] = 100;
            tileData[-cursorX + 6565] = 0;
            map.unlockedMask |= 1L << cursor;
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
                if (game.vibrateOn) {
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
                if (centerCol < map.mode - 1) {
                    // A held key moves 2 cells per step and a fresh press 1; the position is
                    // clamped to the map edge.
                    centerCol = Math.min(centerCol + (game.holdTicks == 0 ? 1 : 2), map.mode - 1);

                    // When the cursor comes within 5 cells of the visible edge, the origin jumps
                    // by 20 cells.
                    if (originCol < map.mode - hitWidth / cellSize && originCol + hitWidth / cellSize - centerCol < 5) {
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
                if (centerRow < map.state - 1) {
                    centerRow = Math.min(centerRow + (game.holdTicks == 0 ? 1 : 2), map.state - 1);

                    if (originRow < map.state - hitHeight / cellSize && originRow + hitHeight / cellSize - centerRow < 5) {
                        originRow += 20;
                        animState = 3;
                    }
                }
                break;
            case 2:
                if (centerRow > 0) {
                    centerRow = Math.max(centerRow - (game.holdTicks == 0 ? 1 : 2), 0);

                    if (originRow > 0 && centerRow - originRow < 5) {
                        originRow -= 20;
                        animState = 2;
                    }
                }
                break;
            case 10:
            case 5: {
                cursorCol = (byte) centerCol;
                cursorTileY = (byte) centerRow;
                byte prevViewX = map.viewCol;
                byte prevViewY = map.viewRow;
                // Centres the view on the chosen cell: 8 columns wide, half the view height
                // vertically, clamped so the view stays on the map.
                map.viewCol = (byte) BattleAi.clamp(cursorCol - 4, 0, map.mode - 8);
                map.viewRow = (byte) BattleAi.clamp(cursorTileY - map.viewRows / 2, 0, map.state - map.viewRows);
                // Passes the view change to scrollGrid so cached rows and columns follow the new
                // view position.
                scrollGrid(map.viewCol - prevViewX, map.viewRow - prevViewY);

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
                    showDialog((String) null, Fonts.textTables[3][9], currentState, false, true, 1, true, true);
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
                    setUserInfo(Fonts.textTables[3][1], "", GameConfig.smsTariff, 2);
                    handled = true;
                } else if (cursor > enemyLimit) {
                    shift--;
                }
            }

            if (Crypto.isAvailable()) {
                if (cursor == allyLimit) {
                    enterState(2);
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

    // Moves the cursor to the selected unit nearest to the centre of the selection
    private void focusNearestSelected()
    {
        // entry 50 of a selection list holds its length
        if (unitLists[0][50] > 0) {
            int sumY = 0;
            int sumX = 0;

            for (int k = 0; k < unitLists[0][50]; ++k) {
                sumX += tileData[unitLists[0][k] + 0];
                sumY += tileData[unitLists[0][k] + 101];
            }

            // Integer division truncates, so the centre is rounded toward zero. The guard above
            // keeps the list length positive, so this never divides by zero.
            int avgX = sumX / unitLists[0][50];
            int avgY = sumY / unitLists[0][50];
            byte nearest = 0;
            // The comparison is strict, so when two units are equally close the one earlier in the
            // list wins.
            int bestDistance = 1000;

            for (int k = 0; k < unitLists[0][50]; ++k) {
                // Manhattan distance in cells; tileData keeps X at offset 0 and Y at offset 101
                // from a unit id.
                int distance = Math.abs(avgX - tileData[unitLists[0][k] + 0]) + Math.abs(avgY - tileData[unitLists[0][k] + 101]);
                if (distance < bestDistance) {
                    nearest = unitLists[0][k];
                    bestDistance = distance;
                }
            }
            cursorCol = tileData[nearest + 0];
            cursorTileY = tileData[nearest + 101];
            // Runs only after the cursor has been moved, so the viewport centres on the chosen
            // unit.
            centerViewport();
        }
    }

    private void drawTiles()
    {
        if (animState != 4) {
            layers[1].drawImage(game.images[0], byteTable[dataOffsets[12] + animState * 2] * 30 * 1, byteTable[dataOffsets[12] + animState * 2 + 1] * 20 * 1, 0);
            layers[0].drawImage(game.images[1], 0, 0, 0);
        }

        // The redrawn band is two cells wide when the screen width is not a multiple of 20, and
        // one cell otherwise.
        eventHead = GameScreen.screenWidth % 20 != 0 ? 2 : 1;
        // Only the band uncovered by the scroll is repainted. The rest of the frame comes from the
        // shifted layer image above. For any other direction the whole visible area plus a
        // one-cell margin is covered.
        bitPos = animState == 1 ? map.viewCol + 8 - eventHead : map.viewCol - 1;
        bitValue = animState == 0 ? map.viewCol + 1 : map.viewCol + 8 + 1;
        bitCount = animState == 3 ? map.viewRow + map.viewRows - eventHead : map.viewRow - 1;
        bitMask = animState == 2 ? map.viewRow + 1 : map.viewRow + map.viewRows + 1;

        for (int row = bitCount; row < bitMask; ++row) {
            if ((row >= 0) && (row < map.state)) {
                for (int col = bitPos; col < bitValue; ++col) {
                    if ((col >= 0) && (col < map.mode)) {
                        placeGroup(tileGroups[mapLayer[row][col] & 0xFF], (col - map.viewCol) * 30, (row - map.viewRow) * 20);
                    }
                }
            }
        }

        // Decor covers one more cell on every side than the tiles. A decor item anchored just
        // outside the band may still be drawn into it by its pixel offset.
        for (int row = bitCount - 1; row < bitMask + 1; ++row) {
            if ((row >= 0) && (row < map.state)) {
                for (int col = bitPos - 1; col < bitValue + 1; ++col) {
                    if ((col >= 0) && (col < map.mode)) {
                        // Decor items in a cell form a linked list through decorNext, and a
                        // negative index ends it.
                        for (byte decor = decorHeads[row][col]; decor >= 0; decor = decorNext[decor]) {
                            // The -90/-60 shift is applied to every cell-based drawSprite call in
                            // this class.
                            placeGroup(map.getCachedValue(decorAttrs[5][decor]) + decorAttrs[6][decor], (col - map.viewCol) * 30 + decorAttrs[2][decor] - 90,
                                    (row - map.viewRow) * 20 + decorAttrs[3][decor] - 60);
                        }
                    }
                }
            }
        }

        // Cell layer 0 is drawn over the whole view with four extra cells up and left and two
        // down. Content anchored there can reach into the view.
        for (int row = map.viewRow - 4; row < map.viewRow + map.viewRows + 2; ++row) {
            if ((row >= 0) && (row < map.state)) {
                for (int col = map.viewCol - 4; col < map.viewCol + 8 + 1; ++col) {
                    if ((col >= 0) && (col < map.mode)) {
                        drawCell(col, row, 0);
                    }
                }
            }
        }

        // Resets the direction after the band is painted, so a later call does not reuse this
        // frame's scroll.
        animState = -1;
    }

    private void drawOverlays()
    {
        for (int row = map.viewRow - 4; row < map.viewRow + map.viewRows + 2; ++row) {
            if ((row >= 0) && (row < map.state)) {
                for (int col = map.viewCol - 4; col < map.viewCol + 8 + 1; ++col) {
                    if ((col >= 0) && (col < map.mode)) {
                        // 0 = clear, 1 = half fog, 2 = full fog
                        int fog;
                        if ((col >= map.viewCol - 1) && (row >= map.viewRow - 1) && (col < map.viewCol + 8 + 1) && (row < map.viewRow + map.viewRows + 1)) {
                            // Fog bits are packed 32 columns per int: column 37 is bit 5 of word
                            // 1. Modes below 2 use the two per-player layers, mode 2 uses the team
                            // layer, and mode 3 and above have no fog.
                            if ((game.mode < 2 && (game.spawnTable[0][col >> 5][row] >> (col & 0x1F) & 1) == 0)
                                    || (game.mode == 2 && (game.pointTable[col >> 5][row] >> (col & 0x1F) & 1) == 0)) {
                                fog = 2;
                            } else if (game.mode < 2 && (game.spawnTable[1][col >> 5][row] >> (col & 0x1F) & 1) == 0) {
                                fog = 1;
                            } else {
                                fog = 0;
                            }
                        } else {
                            fog = 0;
                        }

                        // Occupancy values 1..100 are unit ids. Any other value is drawn through
                        // drawCell instead.
                        if ((cellFlags3[row][col] >= 1) && (cellFlags3[row][col] <= 100)) {
                            if ((col >= map.viewCol - 1) && (row >= map.viewRow - 1) && (col < map.viewCol + 8 + 1) && (row < map.viewRow + map.viewRows + 1)
                                    && ((game.mode >= 3) || (fog == 0))) {
                                drawCellItem(cellFlags3[row][col], (col - map.viewCol) * 30, (row - map.viewRow) * 20);
                            }
                        } else {
                            drawCell(col, row, 1);
                        }

                        // Effects are hidden only under full fog. The bounds match the effect grid
                        // window, which starts 3 columns and 2 rows before the view.
                        if (((game.mode >= 3) || (fog < 2)) && (col >= map.viewCol - 3) && (row >= map.viewRow - 2) && (col < map.viewCol + 8)
                                && (row < map.viewRow + map.viewRows)) {
                            // The effect grid is indexed relative to the view, so its origin
                            // shifts by (3, 2). Effects chain through effectData[6] until a
                            // negative index.
                            for (byte effect = effectGrid[row - map.viewRow + 2][col - map.viewCol + 3]; effect >= 0; effect = effectData[6][effect]) {
                                byte sprite = effectData[0][effect];
                                int cellX = (col - map.viewCol) * 30;
                                int spriteX = effectData[4][effect] + cellX;
                                int cellY = (row - map.viewRow) * 20;
                                placeUnit(sprite, spriteX, effectData[5][effect] + cellY, effectData[1][effect], -1);
                            }
                        }

                        if ((col >= map.viewCol - 1) && (row >= map.viewRow - 1) && (col < map.viewCol + 8 + 1) && (row < map.viewRow + map.viewRows + 1)) {
                            if (((game.mode >= 3) || (fog == 0)) && (col >= map.viewCol - 1) && (row >= map.viewRow - 1) && (col <= map.viewCol + 8)
                                    && (row <= map.viewRow + map.viewRows)) {
                                drawTiles(col - map.viewCol, row - map.viewRow);
                            }

                            // cursorX is stored negated, so -cursorX is the unit id used for the
                            // lookups.
                            if ((mode == 135) && (tileData[-cursorX + 6161] == col) && (tileData[-cursorX + 6262] == row)) {
                                placeGroup(1830, (col - map.viewCol) * 30 - 90, (row - map.viewRow) * 20 - 60);
                            }

                            // Half-fogged cells get a shade sprite chosen by the mode, which is 0
                            // or 1 here.
                            if ((game.mode < 2) && (fog == 1)) {
                                placeGroup(game.mode + 1852, (col - map.viewCol) * 30 - 90, (row - map.viewRow) * 20 - 60);
                            }
                        }
                    }
                }
            }
        }

        if (selectedUnit >= 0) {
            layers[layerIndex].setColor(65280);

            // Each player owns 50 unit ids: player 0 uses 1..50 and player 1 uses 51..100.
            for (int unit = game.lastState * 50 + 1; unit <= (game.lastState + 1) * 50; ++unit) {
                // Adding 1 and masking with 0xFF makes the test false for the values 0 and -1.
                if (((tileData[unit + 5454] + 1 & 0xFF) > 1) && ((tileData[unit + 6060] & 1) == 0)
                        && (byteTable[dataOffsets[94] + tileData[unit + 5656]] % 3 == 0)) {
                    // range circle made of 20 segments
                    for (int segment = 0; segment < 20; ++segment) {
                        // Segment k joins table points k and k+1, so the table holds 21 points (42
                        // values). Coordinates are scaled by multipliers/20 and centred on the
                        // cell (+15, +10).
                        fillPaintRect(layers[layerIndex],
                                cameraX + 15 + (tileData[unit + 5252] - map.viewCol) * 30 + costTable[coordOffsets[8] + segment * 2] * multipliers[game.lastState] / 20,
                                cameraY + 10 + (tileData[unit + 5353] - map.viewRow) * 20 + costTable[coordOffsets[8] + segment * 2 + 1] * multipliers[game.lastState] / 20,
                                cameraX + 15 + (tileData[unit + 5252] - map.viewCol) * 30 + costTable[coordOffsets[8] + segment * 2 + 2] * multipliers[game.lastState] / 20,
                                cameraY + 10 + (tileData[unit + 5353] - map.viewRow) * 20 + costTable[coordOffsets[8] + segment * 2 + 3] * multipliers[game.lastState] / 20);
                    }
                }
            }
        }

        if (game.mode < 3) {
            drawFog();
        }
    }

    private void drawFog()
    {
        // Fills runs of fully fogged cells, but only over the visible cells plus a one-cell
        // margin.
        int row = map.viewRow - 1;
        int runStart = 0;
        boolean inRun = false;

        // fill runs of fully fogged cells row by row
        for (; row < map.viewRow + map.viewRows + 1; ++row) {
            if ((row >= 0) && (row < map.state)) {
                for (int col = map.viewCol - 1; col < map.viewCol + 8 + 1; ++col) {
                    if (col >= 0) {
                        if (col >= map.mode) {
                            if (inRun) {
                                layers[layerIndex].setColor(0);
                                // A run still open when the map's right border is reached is
                                // closed there.
                                drawTileAt(layers[layerIndex], cameraX + 15 + (runStart - map.viewCol) * 30, cameraY + 10 + (row - map.viewRow) * 20, (col - runStart + 1) * 30, 20);
                                inRun = false;
                            }
                        } else {
                            int fog;
                            if ((game.mode < 2 && (game.spawnTable[0][col >> 5][row] >> (col & 0x1F) & 1) == 0)
                                    || (game.mode == 2 && (game.pointTable[col >> 5][row] >> (col & 0x1F) & 1) == 0)) {
                                fog = 2;
                            } else if (game.mode < 2 && (game.spawnTable[1][col >> 5][row] >> (col & 0x1F) & 1) == 0) {
                                fog = 1;
                            } else {
                                fog = 0;
                            }

                            if ((fog == 2) && (!inRun)) {
                                runStart = col;
                                inRun = true;
                            }

                            // A run ends either at a clear or half cell, which is left out, or at
                            // the last visible column, which is included. With runStart 3 and a
                            // clear cell at 6, three cells (90 px) are filled.
                            if (((fog < 2) || (col + 1 >= map.viewCol + 8 + 1)) && (inRun)) {
                                int runLength = col - runStart + (fog == 2 ? 1 : 0);
                                layers[layerIndex].setColor(0);
                                drawTileAt(layers[layerIndex], cameraX + 15 + (runStart - map.viewCol) * 30, cameraY + 10 + (row - map.viewRow) * 20, runLength * 30, 20);
                                inRun = false;
                            }
                        }
                    }
                }
            }
        }

        if (game.mode == 0) {
            // edge marks on hidden cells that border explored ones
            for (int y = map.viewRow - 1; y < map.viewRow + map.viewRows + 1; ++y) {
                if ((y >= 0) && (y < map.state)) {
                    for (int x = map.viewCol - 1; x < map.viewCol + 8 + 1; ++x) {
                        // Marks hidden cells with at least one explored 4-neighbour. The x > 0 and
                        // y > 0 checks, and the size-1 checks, keep the neighbour reads inside the
                        // map.
                        if ((x >= 0) && (x < map.mode) && ((game.spawnTable[0][x >> 5][y] >> (x & 0x1F) & 1) == 0)
                                && ((x > 0 && (game.spawnTable[0][x - 1 >> 5][y] >> (x - 1 & 0x1F) & 1) != 0)
                                || (x < map.mode - 1 && (game.spawnTable[0][x + 1 >> 5][y] >> (x + 1 & 0x1F) & 1) != 0)
                                || (y > 0 && (game.spawnTable[0][x >> 5][y - 1] >> (x & 0x1F) & 1) != 0)
                                || (y < map.state - 1 && (game.spawnTable[0][x >> 5][y + 1] >> (x & 0x1F) & 1) != 0))) {
                            placeGroup(1851, (x - map.viewCol) * 30 - 90, (y - map.viewRow) * 20 - 60);
                        }
                    }
                }
            }
        }
    }

    private void drawCursor()
    {
        if (markerSprite >= 0) {
            placeUnit(markerSprite, (markerCol - map.viewCol) * 30, (markerRow - map.viewRow) * 20, markerFrame, -1);
        }

        if (game.softTiles) {
            if (selectedUnit >= 0) {
                // The footprint is textTable[19] rows by textTable[18] columns from the cursor.
                // The loop does not clamp to the map, so the cursor must keep the whole footprint
                // inside it.
                for (int row = cursorTileY; row < cursorTileY + game.textTable[19][selectedUnit]; ++row) {
                    for (int col = cursorCol; col < cursorCol + game.textTable[18][selectedUnit]; ++col) {
                        // The first sprite is chosen only when the cell is empty, canAttack is set
                        // and the cell is explored under the active mode's fog rules. Every other
                        // cell gets the second sprite.
                        placeGroup(cellFlags3[row][col] == 0 && canAttack && (game.mode >= 2 || (game.spawnTable[0][col >> 5][row] >> (col & 0x1F) & 1) != 0
                                && (game.spawnTable[1][col >> 5][row] >> (col & 0x1F) & 1) != 0)
                                && (game.mode != 2 || (game.pointTable[col >> 5][row] >> (col & 0x1F) & 1) != 0) ? 2044 : 2045,
                                (col - map.viewCol) * 30 - frameCount, (row - map.viewRow) * 20 - scrollOffset);
                    }
                }

                placeGroup(2019, (cursorCol - map.viewCol) * 30 - frameCount, (cursorTileY - map.viewRow) * 20 - scrollOffset);
                placeGroup(2020, (cursorCol + game.textTable[18][selectedUnit] - 1 - map.viewCol) * 30 - frameCount, (cursorTileY - map.viewRow) * 20 - scrollOffset);
                placeGroup(2021, (cursorCol - map.viewCol) * 30 - frameCount, (cursorTileY + game.textTable[19][selectedUnit] - 1 - map.viewRow) * 20 - scrollOffset);
                placeGroup(2022, (cursorCol + game.textTable[18][selectedUnit] - 1 - map.viewCol) * 30 - frameCount, (cursorTileY + game.textTable[19][selectedUnit] - 1 - map.viewRow) * 20 - scrollOffset);
                // Prints the cost from costTable section 6 above the footprint's top-left corner.
                Fonts.addLabel((cursorCol - map.viewCol) * 30 - frameCount + 2, (cursorTileY - 1 - map.viewRow) * 20 - scrollOffset + 9, 0, (int) costTable[coordOffsets[6] + selectedUnit] + "$", 0);
                battleView.paintItems(layers[layerIndex]);
            } else {
                placeUnit(cursorSprite, (cursorCol - map.viewCol) * 30 - frameCount, (cursorTileY - map.viewRow) * 20 - scrollOffset, game.frameCounter, -1);
                if (unitLists[0][50] > 0) {
                    Fonts.addLabel((cursorCol + 1 - map.viewCol) * 30 - frameCount - 7, (cursorTileY + 1 - map.viewRow) * 20 - scrollOffset + 4, 0, "" + (int) unitLists[0][50], 0);
                    battleView.paintItems(layers[layerIndex]);
                }
            }

            // The offsets are cleared after use, so they shift the cursor for a single frame only.
            scrollOffset = 0;
            frameCount = 0;
        } else if (selectedUnit >= 0) {
            for (int row = cursorTileY; row < cursorTileY + game.textTable[19][selectedUnit]; ++row) {
                for (int col = cursorCol; col < cursorCol + game.textTable[18][selectedUnit]; ++col) {
                    placeGroup(cellFlags3[row][col] == 0 && canAttack && (game.mode >= 2 || (game.spawnTable[0][col >> 5][row] >> (col & 0x1F) & 1) != 0
                            && (game.spawnTable[1][col >> 5][row] >> (col & 0x1F) & 1) != 0)
                            && (game.mode != 2 || (game.pointTable[col >> 5][row] >> (col & 0x1F) & 1) != 0) ? 2044 : 2045, (col - map.viewCol) * 30,
                            (row - map.viewRow) * 20);
                }
            }

            placeGroup(2019, (cursorCol - map.viewCol) * 30, (cursorTileY - map.viewRow) * 20);
            placeGroup(2020, (cursorCol + game.textTable[18][selectedUnit] - 1 - map.viewCol) * 30, (cursorTileY - map.viewRow) * 20);
            placeGroup(2021, (cursorCol - map.viewCol) * 30, (cursorTileY + game.textTable[19][selectedUnit] - 1 - map.viewRow) * 20);
            placeGroup(2022, (cursorCol + game.textTable[18][selectedUnit] - 1 - map.viewCol) * 30, (cursorTileY + game.textTable[19][selectedUnit] - 1 - map.viewRow) * 20);
            Fonts.addLabel((cursorCol - map.viewCol) * 30 + 2, (cursorTileY - 1 - map.viewRow) * 20 + 9, 0, (int) costTable[coordOffsets[6] + selectedUnit] + "$", 0);
            battleView.paintItems(layers[layerIndex]);
        } else {
            placeUnit(cursorSprite, (cursorCol - map.viewCol) * 30, (cursorTileY - map.viewRow) * 20, game.frameCounter, -1);
            if (unitLists[0][50] > 0) {
                Fonts.addLabel((cursorCol + 1 - map.viewCol) * 30 - 7, (cursorTileY + 1 - map.viewRow) * 20 + 4, 0, "" + (int) unitLists[0][50], 0);
                battleView.paintItems(layers[layerIndex]);
            }
        }

        // selection rectangle
        if (actionIndex >= 0) {
            // The rectangle is clamped to the visible cells plus a one-cell margin above and left.
            // Off-screen parts are not drawn.
            int left = Math.max(map.viewCol - 1, Math.min(cursorCol, actionIndex));
            int right = Math.min(map.viewCol + 8, Math.max(cursorCol, actionIndex));
            int top = Math.max(map.viewRow - 1, Math.min(cursorTileY, cursorRow));
            int bottom = Math.min(map.viewRow + map.viewRows, Math.max(cursorTileY, cursorRow));

            if (game.extraOptionEnabled) {
                for (int col = left; col <= right; ++col) {
                    for (int row = top; row <= bottom; ++row) {
                        placeGroup(2043, (col - map.viewCol) * 30, (row - map.viewRow) * 20);
                    }
                }
            }

            // The edge loops advance left and top themselves, so those values are spent afterward.
            // The corners below recompute from cursor and drag.
            for (; left <= right; ++left) {
                placeGroup(2039, (left - map.viewCol) * 30, (Math.min(cursorTileY, cursorRow) - map.viewRow) * 20);
                placeGroup(2040, (left - map.viewCol) * 30, (Math.max(cursorTileY, cursorRow) - map.viewRow) * 20);
            }

            for (; top <= bottom; ++top) {
                placeGroup(2041, (Math.min(cursorCol, actionIndex) - map.viewCol) * 30, (top - map.viewRow) * 20);
                placeGroup(2042, (Math.max(cursorCol, actionIndex) - map.viewCol) * 30, (top - map.viewRow) * 20);
            }

            placeGroup(2015, (Math.min(cursorCol, actionIndex) - map.viewCol) * 30, (Math.min(cursorTileY, cursorRow) - map.viewRow) * 20);
            placeGroup(2016, (Math.max(cursorCol, actionIndex) - map.viewCol) * 30, (Math.min(cursorTileY, cursorRow) - map.viewRow) * 20);
            placeGroup(2017, (Math.min(cursorCol, actionIndex) - map.viewCol) * 30, (Math.max(cursorTileY, cursorRow) - map.viewRow) * 20);
            placeGroup(2018, (Math.max(cursorCol, actionIndex) - map.viewCol) * 30, (Math.max(cursorTileY, cursorRow) - map.viewRow) * 20);

            // Shows armorId next to the cursor while dragging.
            Fonts.addLabel((cursorCol + 1 - map.viewCol) * 30 - 7, (cursorTileY + 1 - map.viewRow) * 20 + 4, 0, "" + (int) armorId, -1);
            battleView.paintItems(layers[layerIndex]);
        }
    }

    private void drawMenu()
    {
        animState = 4;

        if (animState != 4) {
            layers[1].drawImage(game.images[0], byteTable[dataOffsets[12] + animState * 2] * 20 * 1, byteTable[dataOffsets[12] + animState * 2 + 1] * 20 * 1, 0);
            layers[0].drawImage(game.images[1], 0, 0, 0);
        } else {
            setupScene(false);

            animState = 4;

            // Recentres once on the view centre; the view is 8 cells wide, so +4.
            if (cancelled) {
                centerCol = map.viewCol + 4;
                centerRow = map.viewRow + map.viewRows / 2;
                cancelled = false;
            }

            // The minimap is at most 200 px wide. Example: a 60-column map at scale 4 would need
            // 240 px, so 50 columns are shown and originCol is clamped to 0..10.
            if (map.mode * cellSize < 200) {
                hitWidth = map.mode * cellSize;
                originCol = 0;
            } else {
                hitWidth = 200;
                originCol = BattleAi.clamp(centerCol - hitWidth / 2 / cellSize, 0, map.mode - hitWidth / cellSize);
            }

            // The height follows the same rule, with maxHitHeight as the cap.
            if (map.state * cellSize < maxHitHeight) {
                hitHeight = map.state * cellSize;
                originRow = 0;
            } else {
                hitHeight = maxHitHeight;
                originRow = BattleAi.clamp(centerRow - hitHeight / 2 / cellSize, 0, map.state - hitHeight / cellSize);
            }

            // Centred horizontally in 240 px, and vertically using GameScreen.screenWidth.
            hitX = (240 - hitWidth) / 2;
            hitY = (GameScreen.screenWidth - hitHeight) / 2;

            placeGroup(2063, hitX - 90, hitY - 60);
            placeGroup(2064, hitX + hitWidth - 90, hitY - 60);
            placeGroup(2065, hitX + hitWidth - 90, hitY + hitHeight - 60);
            placeGroup(2066, hitX - 90, hitY + hitHeight - 60);

            // Border pieces are tiled every 20 px along each edge.
            for (int step = 0; step < hitWidth; step += 20) {
                placeGroup(2067, hitX + step - 90, hitY - 60);
            }

            for (int step = 0; step < hitHeight; step += 20) {
                placeGroup(2068, hitX + hitWidth - 90, hitY + step - 60);
            }

            for (int step = 0; step < hitWidth; step += 20) {
                placeGroup(2069, hitX + step - 90, hitY + hitHeight - 60);
            }

            for (int step = 0; step < hitHeight; step += 20) {
                placeGroup(2070, hitX - 90, hitY + step - 60);
            }

            layers[layerIndex].setColor(1825);
            drawTileAt(layers[layerIndex], cameraX + 15 + hitX, cameraY + 10 + hitY, hitWidth, hitHeight);
        }

        // Clipping keeps run fills and grid sprites inside the minimap frame.
        drawSprite(layers[layerIndex], cameraX + 15 + hitX, cameraY + 10 + hitY, hitWidth, hitHeight);

        int x0;
        if (animState == 1) {
            x0 = hitX + hitWidth - 20;
        } else {
            x0 = hitX;
        }

        int x1;
        if (animState == 0) {
            x1 = hitX + 20;
        } else {
            x1 = hitX + hitWidth;
        }

        int y0;
        if (animState == 3) {
            y0 = hitY + hitHeight - 20;
        } else {
            y0 = hitY;
        }

        int y1;
        if (animState == 2) {
            y1 = hitY + 1;
        } else {
            y1 = hitY + hitHeight;
        }

        // consecutive cells of the same colour are drawn as one run
        byte runColor = -1;
        int runX = 0;
        int runShade = -1;
        int runLength = 0;

        for (int py = y0; py < y1; py += cellSize) {
            for (int px = x0; px < x1; px += cellSize) {
                // Each map cell covers cellSize by cellSize pixels. The pixel is converted
                // back to a cell and offset by the scroll.
                short cell = cellFlags3[originRow + (py - hitY) / cellSize][originCol + (px - hitX) / cellSize];
                int shade;

                if (game.mode < 2) {
                    if ((game.spawnTable[0][originCol + (px - hitX) / cellSize >> 5][originRow + (py - hitY) / cellSize]
                            >> (originCol + (px - hitX) / cellSize & 0x1F) & 1) == 0) {
                        // Unexplored cells use -101 so they fall into the same level as cells
                        // hidden by team fog.
                        cell = -101;
                        shade = 0;
                    } else if ((game.spawnTable[1][originCol + (px - hitX) / cellSize >> 5][originRow + (py - hitY) / cellSize]
                            >> (originCol + (px - hitX) / cellSize & 0x1F) & 1) == 0) {
                        // Under half fog, cells holding a negated unit id are shown as empty
                        // unless bit 1 of that unit's flags is set.
                        if ((-cell >= 1) && (-cell <= 100) && ((tileData[-cell + 6060] >> 1 & 1) == 0)) {
                            cell = 0;
                        }

                        shade = 3;
                    } else {
                        shade = 0;
                    }
                } else {
                    shade = 0;
                }

                if ((game.mode == 2) && ((game.pointTable[originCol + (px - hitX) / cellSize >> 5][originRow + (py - hitY) / cellSize]
                        >> (originCol + (px - hitX) / cellSize & 0x1F) & 1) == 0)) {
                    cell = -101;
                }

                // level becomes the first threshold in costTable section 3 that is not below
                // cell. If none of the 15 qualifies, the loop ends with no draw and the run is
                // left as it was.
                int level = 0;
                while (level < 15) {
                    if (cell > costTable[coordOffsets[3] + level]) {
                        level++;
                        continue;
                    }

                    // At the last column of a row, the pending run is drawn, extended by this cell
                    // when the colour and shade match. Otherwise this cell is filled alone.
                    if (px >= x1 - cellSize) {
                        if (runColor == byteTable[dataOffsets[79] + level] && runShade == shade) {
                            drawTileAt(layers[layerIndex], cameraX + 15 + runX, cameraY + 10 + py, (runLength + 1) * cellSize, cellSize);
                        } else {
                            drawTileAt(layers[layerIndex], cameraX + 15 + runX, cameraY + 10 + py, runLength * cellSize, cellSize);
                            // Colour tables come in triples starting at section shade + 73, so
                            // shade 3 selects sections 76..78 for half-fogged cells.
                            layers[layerIndex].setColor(byteTable[dataOffsets[shade + 73] + level] & 0xFF, byteTable[dataOffsets[shade + 74] + level] & 0xFF,
                                    byteTable[dataOffsets[shade + 75] + level] & 0xFF);
                            drawTileAt(layers[layerIndex], cameraX + 15 + px, cameraY + 10 + py, cellSize, cellSize);
                        }

                        runLength = 0;
                        runColor = -1;
                    } else if (runColor == byteTable[dataOffsets[79] + level] && runShade == shade) {
                        ++runLength;
                    } else {
                        if (runLength > 0) {
                            drawTileAt(layers[layerIndex], cameraX + 15 + runX, cameraY + 10 + py, runLength * cellSize, cellSize);
                        }

                        runColor = byteTable[dataOffsets[79] + level];
                        layers[layerIndex].setColor(byteTable[dataOffsets[shade + 73] + level] & 0xFF, byteTable[dataOffsets[shade + 74] + level] & 0xFF,
                                byteTable[level + dataOffsets[shade + 75]] & 0xFF);
                        runLength = 1;
                        runX = px;
                        runShade = shade;
                    }
                    break;
                }
            }
        }

        // The overlay grid is shifted by the scroll modulo 20, so it stays fixed to map cells
        // while the minimap scrolls.
        for (int py = y0 - originRow * cellSize % 20; py < y1; py += 20) {
            for (int px = x0 - originCol * cellSize % 20; px < x1; px += 20) {
                placeGroup(2071, px, py);
            }
        }

        // Restores the full-layer clip for later drawing.
        drawSprite(layers[layerIndex], 0, 0, 270, GameScreen.viewSpan);

        animState = -1;
    }

	// Compares an application property with the decoded stored value and records the outcome in the table
	static int checkSaveSlot(BaseActivity activity, Hashtable hashtable, String settingKey, int keyIndex)
	{
		int i = nextSeed();
		String stored = null;
		try
		{
			String vendorKey = new String(headerVendorKey);
			String vendor = activity.getAppProperty(vendorKey);
			stored = (String)GameConfig.settings.get(settingKey);
			String expected = new String(Crypto.decode(stored, keyIndex, false));
			if (!vendor.equals(expected))
			{
				if (activity.getAppProperty(new String(headerSdkKey)).equals(expected))
					hashtable.put(vendorKey, "" + -i);
			}
			else
			{
				hashtable.put(vendorKey, "" + i);
				if (activity.getAppProperty(new String(headerCldcKey)).equals(""))
					hashtable.put(vendorKey, "");
				else
					hashtable.put(vendorKey, "");
				if (activity.getAppProperty(new String(headerMidpKey)).equals(""))
					hashtable.put(vendorKey, "");
				else
				{
					hashtable.put(vendorKey, "");
				}
			}
		}
		catch (Exception e)
		{
			if (stored == null)
			{
				i = -i;
				hashtable.put(new String(headerVendorKey), "" + i);
			}
		}
		return i;
	}

	public static final String emptyIfUnset(String s)
	{
		String result = "";
		for (int i = 0; i < (s == null ? 2 : 1); i++)
			if (isTampered())
			{
				result = "";
				if (!"".equals(s))
					return "";
			}
		return result;
	}

	// Stores the data prefixed by its two-byte length; returns null on success
	private static String buildRecord(byte[] data, int slot)
	{
		String result = "";
		try
		{
			int length = data.length;
			byte[] record = new byte[length + 2];
			record[0] = (byte)(length >> 8 & 0xFF);
			record[1] = (byte)(length & 0xFF);
			System.arraycopy(data, 0, record, 2, length);
			String key = "aow2m" + slot;
			try
			{
				RecordStore.delete(key);
			}
			catch (Exception e)
			{
			}
			try
			{
				RecordStore.open(key, true).addRecord(record, 0, record.length);
				result = null;
			}
			catch (Assets assets)
			{
				result = Fonts.textTables[1][47];
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}

	private void handleCommand(byte b)
	{
		switch (byteTable[(dataOffsets[83] + b)])
		{
		case -8:
			MusicPlayer.soundEnabled = !MusicPlayer.soundEnabled;
			if (MusicPlayer.soundEnabled)
				game.enableSound();
			else
				game.pauseSound();
			break;
		case -9:
			byte nextLevel = (byte)((game.productY + 1) % 3);
			while ((nextLevel > game.maxProductY) || (nextLevel < game.minProduct))
			{
				nextLevel = (byte)(nextLevel + 1);
				nextLevel = (byte)(nextLevel % 3);
			}
			setLevel(game.productY, nextLevel);
			saveGame();
			break;
		case -14:
			if (actionCharge < 0)
			{
				mode = (short)animFrame2;
				game.gameState = 1;
				animState = 4;
				busy = false;
			}
			else
			{
				switchScreen(actionCharge, false);
				cursor = animFrame2;
			}
			
			break;
		case -12:
			if (actionSource < 0)
			{
				mode = (short)actionTime;
				game.gameState = 1;
				animState = 4;
				busy = false;
			}
			else
			{
				switchScreen(actionSource, false);
				cursor = actionTime;
			}

			break;
		default:
			break;
		}
	}

	private void markDirtyTiles(int x0, int y0, int x1, int y1)
	{
		clearRow(0);
		for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
			for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
				if ((cellFlags3[y][x] <= game.lastState * 50) || (cellFlags3[y][x] > (game.lastState + 1) * 50) || (tileData[(cellFlags3[y][x] + 1616)] <= 0))
					continue;
				else
				{
					unitLists[0][unitLists[0][50]] = (byte)cellFlags3[y][x];
					tileData[(cellFlags3[y][x] + 2929)] = (byte)(tileData[(cellFlags3[y][x] + 2929)] | 0x1);
					unitLists[0][50] = (byte)(unitLists[0][50] + 1);
				}
		needsRedraw = false;
		armed = false;
		refreshUnitStats();
	}

	private void drawUnitTiles(int unit, int type, int offsetX, int offsetY, boolean flipX)
	{
		this.flipX = flipX;
		byte mask = 7;
		for (int bit = 0; bit < 3; bit++)
			mask |= 1 << byteTable[(dataOffsets[54 + (tileData[(unit + 2828)] >> bit & 1)] + bit)];
		for (int idx = game.spriteTable[8][type]; idx <= game.spriteTable[9][type]; idx++)
		{
			if ((1 << game.textTable[13][idx] & mask) == 0)
				continue;
			int scaleFactor = game.spriteTable[10][idx];
			byte variantIdx = byteTable[(dataOffsets[53] + game.textTable[13][idx])];
			if (variantIdx > 0)
			{
				if (tileData[(unit + 2323)] == 17)
					continue;
				scaleFactor += (tileData[(404 + unit + variantIdx * 101)] - tileData[(404 + unit)]);
			}
			if (game.textTable[12][idx] == 0)
				drawSpriteAt(scaleFactor, offsetX + game.textTable[10][idx], offsetY + game.textTable[11][idx]);
			else if (game.textTable[12][idx] == 1)
				placeGroup(scaleFactor, offsetX + game.textTable[10][idx], offsetY + game.textTable[11][idx]);
			else if (game.textTable[13][idx] <= 2)
				placeUnit(scaleFactor, offsetX + game.textTable[10][idx], offsetY + game.textTable[11][idx], game.frameCounter + unit, -1);
			else if (tileData[(2525 + unit + variantIdx * 101)] <= game.spriteTable[6][scaleFactor] - game.spriteTable[5][scaleFactor])
			{
				mask = (byte)(~(1 << byteTable[(dataOffsets[54] + (game.textTable[13][idx] - 3))]) & mask);
				placeUnit(scaleFactor, offsetX + game.textTable[10][idx], offsetY + game.textTable[11][idx], tileData[(2525 + unit + variantIdx * 101)], -1);
			}
		}
		this.flipX = false;
	}

	private static void drawTileAt(Graphics graphics, int x, int y, int w, int h)
	{
		graphics.fillRect(x, y, w, h + 0);
	}

	private void loadSlots(Crypto crypto) throws Crypto
	{
		showDialog(null, Fonts.textTables[1][44], ACTION_NONE, false, false, 1, true, true);
		GameConfig.pause(500L);
		String str = "";
		for (int i = 0; i < extraBytesA.length; i++)
		{
			if (extraBytesA[i] != 0)
			{
				if (crypto.loadSlot(i))
					str = new StringBuilder().append(str).append(ampersand).append("").append(Fonts.textTables[3][(i == 0 ? 37 : 38)]).append("").toString();
				extraBytesA[i] = 0;
				saveGame();
			}
		}
		if (str.length() < 1)
			str = Fonts.textTables[3][43];
		else
			str = Fonts.textTables[3][36] + str;
		showDialog(null, str, ACTION_NONE, false, true, 10, false, true);
	}

	private void saveSlots(Crypto crypto, boolean store)
	{
		try
		{
			if (store)
			{
				showDialog(null, Fonts.textTables[1][44], ACTION_NONE, false, false, 1, true, true);
				GameConfig.pause(500L);
				crypto.storeSlots(extraBytesA);
				extraBytesA[1] = 0;
				extraBytesA[0] = 0;
				saveGame();
				finishLevel();
			}
			byte[] slotFlags = crypto.getSlotFlags(false);
			int count = 0;
			for (int i = 0; i < slotFlags.length; i++)
				if (slotFlags[i] == 1)
					count++;
			String first = new StringBuilder().append("").append(Fonts.textTables[3][37]).append("").append(slotFlags[0] == 1 ? checkedMark : "").toString();
			String second = new StringBuilder().append("").append(Fonts.textTables[3][38]).append("").append(slotFlags[1] == 1 ? checkedMark : "").toString();
			showDialog(Fonts.textTables[3][35] + "" + count + "" + Crypto.slotTotal, first + ampersand + ampersand + second, ACTION_NONE, false, true, 10, false, true);
		}
		catch (Crypto e)
		{
			showDialog(Fonts.textTables[3][18], e.getMessage(), ACTION_NONE, false, true, 10, false, true);
		}
	}

	private void showDialog(String title, String text, int dialogType, boolean confirmFlag, boolean cancelFlag, int style, boolean redrawNow, boolean autoRepeat)
	{
		if ((game.gameState == 0) && (currentState == ACTION_ATTACK))
			finishLevel();
		String caption = title;
		String message;
		if (style == 14)
		{
			try
			{
				if ((GameConfig.configParts != null) && (GameConfig.configParts[2] != null) && (SmsSender.sendMultipart(GameConfig.configParts[2], GameConfig.configParts[3] + GameConfig.buildKeyFlags())))
				{
					GameConfig.marketUrl = null;
					message = GameConfig.decodeSetting(GameConfig.decodeUtf(GameScreen.prefixTable[1], true));
				}
				else
					message = GameConfig.decodeSetting(GameConfig.decodeUtf(GameScreen.prefixTable[2], true));
				// The caption is only replaced when the message itself could be loaded
				try
				{
					caption = GameConfig.decodeUtf(GameScreen.prefixTable[0], true);
					confirmFlag = false;
					cancelFlag = true;
				}
				catch (Exception e)
				{
				}
			}
			catch (Exception e)
			{
				message = text;
			}
			style = 2;
		}
		else
		{
			message = text;
			caption = title;
		}
		messageText = message;
		pendingText = caption;
		this.dialogType = dialogType;
		this.confirmFlag = confirmFlag;
		this.cancelFlag = cancelFlag;
		defaultMode = BattleAi.messageShown ? 2 : style;
		this.autoRepeat = autoRepeat;
		dialogPrevState = game.gameState;
		needsRedraw2 = true;
		animState = 4;
		if ((defaultMode == 1) && (MusicPlayer.soundEnabled))
		{
			game.pauseSound();
			Thread.yield();
		}
		game.gameState = 0;
		switchScreen(ACTION_ATTACK, true);
		if (redrawNow)
		{
			drawInfoScreen();
			game.restart();
		}
	}

	private void setUserInfo(String vendor, String model, String version, int flags)
	{
		if ((GameConfig.smsEnabled) && (vendor != null) && (model != null) && (version != null))
		{
			deviceModel = model;
			deviceVersion = version;
			deviceVendor = vendor;
			deviceFlags = flags;
			showDialog(null, deviceVendor, ACTION_NONE, true, true, 3, false, true);
			game.pendingAction = -1;
		}
	}

	private void placeOrderMarker(short sprite)
	{
		markerSprite = sprite;
		markerCol = targetCol;
		markerRow = targetRow;
		markerFrame = 0;
	}

	// Packs the values into the output stream, shift bits each
	private void writeBits(boolean[] flags, byte[] bytes, short[] shorts, int[] ints, int shift, int start, int count, int bias)
	{
		try
		{
			for (bitPos = start; bitPos < start + count; bitPos++)
			{
				bitBuffer <<= shift;
				bitCount += shift;
				if (flags != null)
				{
					if (flags[bitPos] != false)
						bitBuffer = (bitBuffer + 1L);
				}
				else if (bytes != null)
					bitBuffer = (bitBuffer + (bytes[bitPos] + bias));
				else if (shorts != null)
					bitBuffer = (bitBuffer + (shorts[bitPos] + bias));
				else if (ints != null)
					bitBuffer = (bitBuffer + (ints[bitPos] + bias));
				if ((bitCount >= 32) || (bitPos == start + count - 1))
					while (bitCount >= 8)
					{
						outStream.write((int)(bitBuffer >> bitCount - 8));
						bitCount = (bitCount - 8);
					}
			}
		}
		catch (Exception e)
		{
		}
	}

	private boolean loadLevel(int seed)
	{
		if (GameConfig.adSlotEnabled)
			SlideshowLoader.reset();
		elapsedTime = nextSeed() << 1;
		long[] times = (long[])levelTimes.get(levelKey);
		if (seed > times[2])
			chapter += (seed + 14);
		else
			chapter += -5;
		if (seed <= 6)
			game.loadTextFile("" + seed);
		else
			if (!loadMapData(seed))
				return false;
		times = (long[])levelTimes.get(levelKey);
		times[defaultCount] += chapter;
		GameConfig.collectGarbage();
		gridY = 0;
		int firstValue = readBits(1);
		boolean success = false;
		try
		{
			byte b = (byte)firstValue;
			if (b >= 0)
			{
				game.loadTextFile("" + b);
				gridY = 0;
				loadMap();
				game.loadTextFile("" + seed);
				gridY = 1;
			}
			else
				loadMap();
			int unitCount = readBits(1);
			int[] arrayLengths = new int[] { 4, 51 };
			byte[][] units = (byte[][])Array.newInstance(Byte.TYPE, arrayLengths);
			units[0][50] = 0;
			for (int i1 = 0; i1 < unitCount; i1++)
			{
				int unitType = readBits(1);
				int cellX = readBits(1);
				int cellY = readBits(1);
				int group = readBits(1);
				if ((cellX < 0) || (cellY < 0) || (cellX >= map.mode) || (cellY >= map.state))
					continue;
				if (blinkOn)
					if (unitType >= 15)
						cellFlags3[cellY][cellX] = (short)(1001 + (unitType - 15) / 10 * 100 + (unitType - 15) % 5 * 20);
					else
						spawnUnit((byte)unitType, cellX, cellY, unitType / 8, group, true);
				if ((unitType < 15) && (unitType / 8 == game.previousState))
				{
					units[0][units[0][50]] = (byte)unitType;
					units[1][units[0][50]] = (byte)cellX;
					units[2][units[0][50]] = (byte)cellY;
					units[3][units[0][50]] = (byte)group;
					units[0][50] = (byte)(units[0][50] + 1);
				}
			}
			for (int i1 = 0; i1 < 2; i1++)
				for (int i2 = 0; i2 < 3; i2++)
				{
					map.spawnAreas[i1][i2][20] = (byte)readBits(1);
					for (int i3 = 0; i3 < map.spawnAreas[i1][i2][20]; i3++)
						for (int i4 = 0; i4 < 4; i4++)
							map.spawnAreas[i1][i2][(i3 * 4 + i4)] = (byte)readBits(1);
				}
			map.waveUnits[2][50] = 0;
			map.waveUnits[1][50] = 0;
			map.waveUnits[0][50] = 0;
			for (int i1 = 0; i1 < units[0][50]; i1++)
			{
				byte side = byteTable[(dataOffsets[109] + units[0][i1])];
				int i2;
				// Assign the unit to the group of the first area that contains it
				for (i2 = 0; i2 < map.spawnAreas[side][units[3][i1]][20]; i2++)
					if ((units[1][i1] >= map.spawnAreas[side][units[3][i1]][(i2 * 4)]) && (units[2][i1] >= map.spawnAreas[side][units[3][i1]][(i2 * 4 + 1)]) && (units[1][i1] < map.spawnAreas[side][units[3][i1]][(i2 * 4)] + map.spawnAreas[side][units[3][i1]][(i2 * 4 + 2)]) && (units[2][i1] < map.spawnAreas[side][units[3][i1]][(i2 * 4 + 1)] + map.spawnAreas[side][units[3][i1]][(i2 * 4 + 3)]))
					{
						map.waveUnits[units[3][i1]][map.waveUnits[units[3][i1]][50]] = units[0][i1];
						map.waveUnits[units[3][i1]][50] = (byte)(map.waveUnits[units[3][i1]][50] + 1);
						break;
					}
				if ((side == 1) && (blinkOn) && (i2 >= map.spawnAreas[side][units[3][i1]][20]))
					tileData[(i1 + 6666 + game.previousState * 50 + 1)] = 3;
			}
			for (int i1 = 0; i1 < 3; i1++)
			{
				map.reinforceAreas[i1][40] = (byte)readBits(1);
				for (int i2 = 0; i2 < map.reinforceAreas[i1][40]; i2++)
					for (int i3 = 0; i3 < 4; i3++)
						map.reinforceAreas[i1][(i2 * 4 + i3)] = (byte)readBits(1);
			}
			for (int i1 = 0; i1 < 3; i1++)
			{
				map.blockAreas[i1][40] = (byte)readBits(1);
				for (int i2 = 0; i2 < map.blockAreas[i1][40]; i2++)
					for (int i3 = 0; i3 < 4; i3++)
						map.blockAreas[i1][(i2 * 4 + i3)] = (byte)readBits(1);
			}
			for (int i1 = 0; i1 < 3; i1++)
			{
				map.sideCounts[i1] = (byte)readBits(1);
				int cellTotal = readBits(1);
				for (int i3 = 0; i3 < cellTotal; i3++)
					map.sidePaths[i1][i3] = (byte)readBits(1);
				for (int i3 = 0; i3 < map.sideCounts[i1] + 1; i3++)
					map.sideSlots[i1][i3] = (byte)readBits(1);
			}
			for (int i1 = 0; i1 < 3; i1++)
			{
				map.waypoints[i1][8] = (byte)readBits(1);
				for (int i2 = 0; i2 < map.waypoints[i1][8]; i2++)
					for (int i3 = 0; i3 < 2; i3++)
						map.waypoints[i1][(i2 * 2 + i3)] = (byte)readBits(1);
			}
			for (int i1 = 0; i1 < 3; i1++)
			{
				map.sideTargets[i1][8] = (byte)readBits(1);
				for (int i2 = 0; i2 < map.sideTargets[i1][8]; i2++)
					for (int i3 = 0; i3 < 4; i3++)
						map.sideTargets[i1][(i2 * 4 + i3)] = (byte)readBits(1);
			}
			map.commandCount = readBits(1);
			for (int i1 = 0; i1 < map.commandCount; i1++)
				for (int i2 = 0; i2 < 6; i2++)
					map.commands[i2][i1] = (byte)readBits(1);
			if (seed > 6)
			{
				int firstCount = readBits(2);
				int secondCount = readBits(2);
				for (int i3 = 0; i3 < firstCount + 1; i3++)
					byteTable[(dataOffsets[139] + 32 + i3)] = (byte)(readBits(1) + 95);
				for (int i3 = 0; i3 < firstCount; i3++)
					byteTable[(dataOffsets[140] + 32 + i3)] = (byte)readBits(1);
				for (int i3 = 0; i3 < secondCount; i3++)
					byteTable[(dataOffsets[141] + 95 + i3)] = (byte)readBits(1);
			}
			success = true;
		}
		catch (Exception e)
		{
		}
		return success;
	}

	/**
	 * Switches to a new game screen state.
	 * 
	 * @param screen the target screen state
	 * @param save true to push the current state onto the back stack (for later restore)
	 * @return false if the screen was not opened
	 */
	private boolean switchScreen(int screen, boolean save) {

		// Some incoming screen ids are remapped before use; screen 5 opens the spell menu only
		// while lastLevel is negative.
		if (screen == 7) {
			screen = ACTION_END;
		} else if (screen == 57) {
			screen = ACTION_CANCEL;
		} else if (screen == 6 || (screen == 5 && lastLevel < 0)) {
			screen = ACTION_SPELL;
		} else if (screen == ACTION_ITEM) {
			screen = currentScreen;
		}
		// The back stack is guarded because other code may push or pop it at the same time.
		synchronized (actionList) {
			if (save) {
				int screenId = (currentState == ACTION_ITEM)?currentScreen:currentState;
				// The saved cursor prefers lastAnimIndex when it is set, so returning lands on
				// that entry instead of the raw cursor.
				int savedPos = ((lastAnimIndex != -1)?lastAnimIndex:cursor);
				actionList.addElement(new int[]{screenId, savedPos, scrollOffset2});
			} else {
				int stackSize = actionList.size();
				if (stackSize > 0 ) {
					// Popping walks down from the top and discards entries until the target screen
					// is found; with ACTION_NONE it stops at the top entry and uses its screen. If
					// no entry matches, the whole stack is emptied.
					for ( int i=stackSize-1 ; i >=0 ; i-- ) {
						int[] entry;
						entry = (int[])actionList.elementAt( i );
						actionList.removeElementAt( i );
						int screenId = entry[0];
						actionDelay = entry[1];
						armyLimit = entry[2];
						if (screen == ACTION_NONE) {
							screen = entry[0];
							break;
						}
						if (screenId == screen) {
							break;
						}
					}
				}
			}
			// Screens 0 and 1 clear the back stack, since nothing leads back from them.
			if (screen == 0 || screen == 1) {
				if (screen == 1 && MusicPlayer.soundEnabled && GameConfig.getBoolean("PSNDSTP", false))
					game.pauseSound();
				else if (screen == 0 && MusicPlayer.soundEnabled && GameConfig.getBoolean("PSNDSTP", false))
					game.enableSound();
				actionList.removeAllElements();
				GameConfig.collectGarbage();
			}
		}
		// ad
		if (GameConfig.adSlotEnabled) {
			if (screen != 0 && (!busy || (screen != 14 && screen != ACTION_SPELL && screen != 11 && screen != 14 && screen != 2)))
				SlideshowLoader.stop();
			else {
				SlideshowLoader.start2();
				SlideshowLoader.resume();
				if (SlideshowLoader.getStatus() == 1)
					GameConfig.storeUrl = null;
			}
		}
		
		if (screen == ACTION_SPELL) {
			Crypto.refresh();
			GameConfig.collectGarbage();
			menuItemsList = new Vector();
			eventList = new Vector();
			menuItemsList.addElement(Fonts.textTables[0][14]);
			eventList.addElement(new Integer(ACTION_END));
			if (Crypto.isAvailable()) {
				menuItemsList.addElement(Fonts.textTables[0][13]);
				actionCode2 = 0;
				eventList.addElement( new Integer( Crypto.isActive() ? ACTION_GUARD : ACTION_MAGIC) );
			}
			if (GameConfig.unlockSmsParts != null) {
				menuItemsList.addElement(Fonts.textTables[3][20]);
				eventList.addElement(new Integer(ACTION_OK));
			}			
			if( Crypto.isAvailable() )	
			{
				menuItemsList.addElement(Fonts.textTables[0][40]);
				eventList.addElement(new Integer(ACTION_CANCEL));
			}
			menuItems = GameConfig.toStringArray(menuItemsList);
			itemActions = GameConfig.toIntArray(eventList);
			menuText = Fonts.textTables[0][1];
			currentScreen = screen;
			canConfirm = true;
			canCancel = true;
			bonusRank = 1;
			screen = ACTION_ITEM;
			eventList = null;
			menuItemsList = null;
			GameConfig.collectGarbage();
		} else if (screen == ACTION_MAGIC) {
			menuItemsList = new Vector();
			menuItems = null;
			if (Crypto.showPrimary)
				menuItemsList.addElement(Fonts.textTables[3][14]);
			if (Crypto.showSecondary)
				menuItemsList.addElement(Fonts.textTables[3][15]);
			// The list counts as a menu only when at least one primary or secondary entry exists;
			// with a single entry overall the menu stays null and the action runs at once.
			if (menuItemsList.size() > 0) {
				if (!Crypto.hideExtra)
					menuItemsList.addElement(Fonts.textTables[3][46]);
				if (Crypto.showBack)
					menuItemsList.addElement(Fonts.textTables[0][2]);
				if (menuItemsList.size() > 1)
					menuItems = GameConfig.toStringArray(menuItemsList);
			}
			itemActions = null;
			menuText = Fonts.textTables[3][21];
			currentScreen = screen;
			canConfirm = true;
			canCancel = true;
			screen = ACTION_ITEM;
			menuItemsList = null;
			if (menuItems == null) {
				// With no choices left, a forward open activates the item directly, while a return
				// goes back one screen.
				if (save) {
					currentState = ACTION_ITEM;
					cursor = 0;
					activateItem(true);
					return true;
				}
				return switchScreen(ACTION_NONE, false);
			}
		} else if (screen == ACTION_GUARD) {
			menuItemsList = new Vector();
			menuItemsList.addElement(Fonts.textTables[0][13]);
			menuItemsList.addElement(Fonts.textTables[3][32]);
			if (!Crypto.hideDetails && Crypto.current().getDetails() != null)
				menuItemsList.addElement(Fonts.textTables[3][33]);
			menuItems = GameConfig.toStringArray(menuItemsList);
			itemActions = null;
			menuText = null;
			try {
				menuText = Fonts.textTables[3][30] + ": " + Crypto.current().getName(false);
			} catch(Crypto ex) {}
			currentScreen = screen;
			canConfirm = true;
			canCancel = true;
			menuItemsList = null;
			screen = ACTION_ITEM;
		} else if (screen == ACTION_END || screen == ACTION_CANCEL) {
			Vector vector = new Vector();
			if (screen == ACTION_END)
				for ( int i=0 ; i < achievements.length ; i++)
					if( achievements[i])
						vector.addElement( Fonts.textTables[0][i+87] );
			for ( int i=0 ; i < itemList.size() ; i++)
				vector.addElement(((String[])itemList.elementAt(i))[1]+((screen == ACTION_END) ? ownedTag : ""));
			// An empty list opens no screen; the entry just pushed for it is popped so going back
			// does not return to an empty list.
			if (vector.size() <= 0) {
				if (actionList.size() > 0 && save )
					actionList.removeElementAt( actionList.size() - 1 );
				showDialog(null, Fonts.textTables[1][40], ACTION_SPELL, false, true, 0, false, true);
				return false;
			}
			menuItems = GameConfig.toStringArray(vector);
			itemActions = null;
			int menuTextId = (screen == ACTION_END ? 14 : 40);
			menuText = Fonts.textTables[0][menuTextId];
			currentScreen = screen;
			canConfirm = true;
			canCancel = true;
			screen = ACTION_ITEM;
			GameConfig.collectGarbage();
		} else if (screen == ACTION_SKILL) {
			menuItems = new String[menuTable[1].length];
			for ( int i=0 ; i < menuItems.length ; i++ ) {
				try {
					menuItems[i] = menuTable[1][i];
					// Each row in menuTable gets a marker: the checked mark if a name entry
					// exists, otherwise closeBrace when column 3 parses above zero. A row that
					// fails to parse keeps its plain name.
					if (this.hasNameEntry(menuTable[0][i]))
						menuItems[i] += checkedMark;
					else if (Integer.parseInt(menuTable[3][i]) > 0)
						menuItems[i] += closeBrace;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			itemActions = null;
			menuText = Fonts.textTables[0][13];
			currentScreen = screen;
			canConfirm = true;
			canCancel = true;
			screen = ACTION_ITEM;
		} else if (screen == ACTION_OK) {
			menuItems = new String[achievements.length];
			for ( int i=0 ; i < achievements.length ; i++) {
				menuItems[i] = Fonts.textTables[0][i+87];
				if (achievements[i])
					menuItems[i] += checkedMark;
			}
			itemActions = null;
			menuText = Fonts.textTables[3][20];
			currentScreen = screen;
			canConfirm = true;
			canCancel = true;
			screen = ACTION_ITEM;
		} else if (currentState == ACTION_ITEM) {
			menuItems = null;
			itemActions = null;
			menuText = null;
			GameConfig.collectGarbage();
		}

		if (screen == 12 && hintPending) {
			hintPending = false;
			debugFlag = true;
			showDialog(null, Fonts.textTables[3][12], 12, true, false, 0, false, false);
			game.pendingAction = -1;
			return true;
		}

		if (screen == 33)
			return switchScreen(0, false);

		if (screen == 30)
			screen = 31;
		if (screen == 4) {
			if (cellCount < 0 && altIndex <= 0) {
				bonusRank = 0;
				currentState = 23;
				cursor = 0;
				screen = 10;
			}
		} else if (screen == 16) {
			if (bonusRank == 1) {
				currentState = 16;
				cursor = 0;
				return false;
			}
		} else if (screen == 28 && bonusRank == 1) {
			currentState = 28;
			cursor = 0;
			screen = 9;
		}
		      
		if (screen == 0)
			chosenIndex = 0;
		if (currentState == 14) {
			animFrame = cursor + 1;
			needsRedraw2 = true;
		}
		if (save) {
			// Return information is kept only for the listed state and screen ranges; otherwise
			// nothing is remembered.
			if ( (currentState < 19 && (screen < 25 || screen >= 29)) || (currentState >= ACTION_MOVE) ) {
				pendingAction = (currentState == ACTION_ITEM) ? currentScreen : currentState;
				actionDelay = cursor;
				if (lastAnimIndex != -1)
					actionDelay = lastAnimIndex;
				armyLimit = scrollOffset2;
			} else {
				pendingAction = -1;
				armyLimit = 0;
			}
			cursor = 0;
			scrollOffset2 = 0;
		} else {
			if (currentState != 28) {
		    // When no cursor was saved, the default comes from the byte table for the state; on
		    // the main screen it is moved down one row for each optional entry shown above it.
		    cursor = (actionDelay >= 0 ? actionDelay : byteTable[dataOffsets[86] + currentState]);
			scrollOffset2 = armyLimit;
			if (screen == 0 && actionDelay < 0 && currentState < 18 && cursor > 1) {
					if( GameConfig.storeUrl != null )
						++cursor;
					if( GameConfig.smsTariff != null )
						++cursor;
					if( Crypto.isAvailable() )
						++cursor;
				}
		}	else {scrollOffset2 = 0;cursor = 0;}
			actionDelay = -1;
			pendingAction = -1;
			armyLimit = 0;
		}
		// bit set per screen in the table keeps the animation state
		if (currentState < 0 || (byteTable[dataOffsets[88] + (screen >> 3)] & (1 << (screen & 7))) == 0)
			animState = 4;
		currentState = screen;
		if (screen == ACTION_WAIT)
			currentState = 3;
		modal = true;
		if (currentState == 4) {
			bonusRank = 0;
		} else if (currentState == 5) {
			bonusRank = 1;
		}
		if (currentState == 9)
			animFrame = -1;
		if (byteTable[dataOffsets[84] + currentState] >= 0 || screen == ACTION_WAIT) {
			// A table value of 127 maps to frame 126; other values get 12 added for states 19 and
			// above.
			animFrame = (byteTable[dataOffsets[84] + currentState] == 127) ? 126 : 
										byteTable[dataOffsets[84] + currentState] + (currentState >= 19 ? 12 : 0);
			needsRedraw2 = true;
		}
		if (currentState == 17) {
			animFrame = byteTable[dataOffsets[139] + statusC + map.focusMode];
			needsRedraw2 = true;
		}
		if (screen == ACTION_WAIT) currentState = ACTION_WAIT;
		if (currentState == ACTION_ITEM && currentScreen == ACTION_SPELL) {
			if (hintPending) {
				hintPending = false;
				showDialog(null, Fonts.textTables[3][12], ACTION_NONE, false, true, 0, false, true);				
			}
		}
		if (currentState == 0 || currentState == 9)
			busy = true;
		return true;

	}

	private static boolean tryRender(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int destX, int destY, int anchor) {
		boolean flag = false;
		try {
			graphics.drawRegion(image, srcX, srcY, width, height, 0, destX, destY, anchor);
			flag = true;
		}
		catch (Exception ex) {
		}
		return flag;
	}

	/**
	 *	Shows a wait message while the request runs.
	 */
	private boolean loadWithMessage(String s, String s2) {
		// Sound is paused around the load and the dialog stays up for at least a second in total.
		if (MusicPlayer.soundEnabled) game.pauseSound();
		showDialog(null, Fonts.textTables[3][5], ACTION_NONE, false, false, -1, true, true);
		GameConfig.pause(500L);
		boolean flag = SmsSender.sendMultipart(s, s2);
		game.restart();
		GameConfig.pause(500L);
		finishLevel();
		if (MusicPlayer.soundEnabled) game.startSound();
		return flag;
	}

	// ------------------------------------------------------------------------
	// Splits tab-separated lines into four columns.
	// Returns null if a line has fewer than four fields.
	// ------------------------------------------------------------------------

	private static String[][] parseTable(String[] inputLines)
	{
		int linesCount=inputLines.length;
		// Columns are stored as rows: parsedData[c][i] is field c of line i. Any short line turns
		// the whole result into null instead of a partial table.
		String[][] parsedData = new String[4][linesCount];
		try{
			for( int i=0; i<linesCount; i++ ) {
				String fields[] = GameConfig.split(inputLines[i], '\t');
				parsedData[0][i] = fields[0];
				parsedData[1][i] = fields[1];
				parsedData[2][i] = fields[2];
				parsedData[3][i] = fields[3];
			}
		}
		catch( Exception ex ) {
			parsedData=null;
		}
		return parsedData;
	}	

	/**
	 * Writes the two counters to record store "aow213".
	 */
	private void saveSettings() {
		try {
			// The old store is deleted first so the record added next is record 1, which
			// loadSettings reads.
			RecordStore.delete("aow213");
		}
		catch (Exception ex) {
		}

		try {
			recordStore = RecordStore.open("aow213", true);
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			outStream = new DataOutputStream(byteOut);
			outStream.writeInt(tick);
			outStream.writeInt(attemptCount);
			byte[] data = byteOut.toByteArray();
			outStream.close();
			recordStore.addRecord(data, 0, data.length);
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Reads the two counters from record store "aow213"; resets them if nothing was read.
	 */
	private void loadSettings() {
		try {
			recordStore = RecordStore.open("aow213", true);
			boolean loaded = false;
			if (recordStore.getCount() > 0) {
				byte[] data = recordStore.readRecord(1);
				try {
					ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
					inStream = new DataInputStream(byteIn);
					tick = inStream.readInt();
					attemptCount = inStream.readInt();
					loaded = true;
				}
				catch (Exception ex2) {
				}
				// The stream is closed even when reading failed part way.
				if (inStream != null) {
					inStream.close();
				}
			}
			// A missing or short record resets both counters to zero.
			if (!loaded) {
				tick = 0;
				attemptCount = 0;
			}
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Writes the progress state to record store "aow212".
	 */
	private void saveGame() {
		try {
			RecordStore.delete("aow212");
		}
		catch (Exception ex) {
		}
		try {
			recordStore = RecordStore.open("aow212", true);
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			outStream = new DataOutputStream(byteOut);
			outStream.writeInt(bestScore);
			outStream.writeByte(cellCount);
			outStream.writeByte(altIndex);
			// The field order here is the record format; the reader must follow it exactly.
			for (int i = 0; i < achievements.length; i++) {
				outStream.writeBoolean(achievements[i]);
			}
			synchronized ( itemList ) {
				int itemCount = itemList.size();
				// Only the low 8 bits of the item count are stored, so more than 255 items cannot
				// be read back correctly.
				outStream.writeByte(itemCount & 0xFF);
				if (itemCount > 0) {
					for ( int i=0 ; i < itemCount ; i++ ) {
						String[] items = (String[])itemList.elementAt(i);
						outStream.writeUTF(items[0]); 
						outStream.writeUTF(items[1]); 
					}
				}
			}
			
			for (int i = 0; i < extraBytesA.length; ++i)
				outStream.writeByte(extraBytesA[i]);

			for (int i = 0; i < extraBytesB.length; ++i)
				outStream.writeByte(extraBytesB[i]);
			
			outStream.writeByte(lastLevel);
			outStream.writeBoolean(paused);
			outStream.writeByte(game.productY);
			outStream.writeByte(firstChoice);
			outStream.writeByte(rankIndex);
			outStream.writeByte(bonusIndex & 0xFF);
			outStream.writeShort(game.effectTable[game.lastState][10]);
			outStream.writeShort(game.effectTable[game.lastState][9]);
			byte[] data = byteOut.toByteArray();
			outStream.close();
			recordStore.addRecord(data, 0, data.length);
			recordStore = null;
		} catch (Exception ex) {
		}
	}

	/**
	 * Writes the battle state to record store "aow211" or "aow214".
	 */
	private void saveWorld() {
		try {
			// Saving is skipped entirely while any lock key in the config is above zero; a missing
			// key counts as 1, so it also blocks the save.
			for (int i = 0; i < BattleAi.statusLines.length; ++i)
				if (GameConfig.getInt(BattleAi.statusLines[i], 1) > 0)
					return;
			int i2, tileSize, total, j3, k2;
			// The record store is deleted and rebuilt so the state lives in record 1 only;
			// bonusRank 0 picks "aow211", any other value "aow214".
			try { RecordStore.delete( bonusRank == 0 ? "aow211" :"aow214" ); } catch(Exception ex){}
			recordStore = RecordStore.open(bonusRank == 0 ? "aow211" : "aow214", true);		
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			outStream = new DataOutputStream(byteArrayOutputStream);
			outStream.writeByte(game.selectedIndex);
			outStream.writeInt(game.frameCounter);
			outStream.writeByte(game.lastState);
			outStream.writeInt(map.missileHead);
			outStream.writeInt(map.missileCount);
			outStream.writeByte(map.commandIndex);
			outStream.writeByte(map.rallyMode);
			outStream.writeByte(hoverIndex);
			outStream.writeByte(baseScore);
			outStream.writeByte(map.reinforcementMode);
			outStream.writeByte(map.focusMode);
			outStream.writeInt(map.lastCommandTime);
			outStream.writeInt(map.loopCount);
			outStream.writeByte(map.spawnOverride);
			outStream.writeByte(map.viewCol);
			outStream.writeByte(map.viewRow);
			outStream.writeLong(map.unlockedMask);
			outStream.writeByte(map.focusLocked);
			outStream.writeByte(map.phase);
			outStream.writeByte(map.enemySpawnRate);
			outStream.writeByte(map.playerSpawnRate);
			outStream.writeByte(cursorCol);
			outStream.writeByte(cursorTileY);
			outStream.writeByte(cellSize);
			outStream.writeByte(extraFlag);
			i2 = 0;
			// Per-side stats are written only for mode 0 or 1, plain stats for mode 2, and nothing
			// for higher modes, so the record length depends on the mode.
			if (game.mode < 2) {
				for (i2 = 0; i2 < 4; ++i2)
					for (int j2 = 0; j2 < 128; ++j2)
						outStream.writeInt( game.spawnTable[0][i2][j2] );
			} else if (game.mode < 3) {
				for (i2 = 0; i2 < 4; ++i2)
					for (k2 = 0; k2 < 128; ++k2)
						outStream.writeInt(game.pointTable[i2][k2]);
			}
			// Cells with flags 121..123 are counted first so the count can precede their entries;
			// each entry stores x, y and the flag minus 121.
			total = 0;
			for (j3 = 0; j3 < map.state; ++j3)
				for (k2 = 0; k2 < map.mode; ++k2)
					if (cellFlags3[j3][k2] >= 121 && cellFlags3[j3][k2] <= 123)
						++total;
			outStream.writeInt(total);
			for (j3 = 0; j3 < map.state; ++j3)
				for (k2 = 0; k2 < map.mode; ++k2)
					if (cellFlags3[j3][k2] >= 121 && cellFlags3[j3][k2] <= 123) {
						outStream.writeByte(k2);
						outStream.writeByte(j3);
						outStream.writeByte(cellFlags3[j3][k2]-121);
					}
			// The same count-then-list layout is used for flags 1001..1200; the flag minus 1001 is
			// 0..199, which fits in one byte.
			total = 0;
			for (j3 = 0; j3 < map.state; ++j3)
				for (k2 = 0; k2 < map.mode; ++k2)
					if (cellFlags3[j3][k2] >= 1001 && cellFlags3[j3][k2] <= 1200)
						++total;
			outStream.writeInt(total);
			for (j3 = 0; j3 < map.state; ++j3)
				for (k2 = 0; k2 < map.mode; ++k2)
					if (cellFlags3[j3][k2] >= 1001 && cellFlags3[j3][k2] <= 1200) {
						outStream.writeByte(k2);
						outStream.writeByte(j3);
						outStream.writeByte(cellFlags3[j3][k2]-1001);
					}
			// The bit buffer is reset before the packed section so bits from an earlier save do
			// not leak into this record.
			bitCount = 0;
			// effectTable rows 0 and 1 are packed with 18 bits each, so every value plus the 65536
			// offset must lie in 0..262143, as writeBits is passed an 18-bit width and a bias of
			// 65536.
			writeBits( null, null, game.effectTable[0], null, 18, 0, 10, 65536 );
			writeBits( null, null, game.effectTable[1], null, 18, 0, 10, 65536 );
			for ( j3=1 ; j3 <= 4 ; j3++ ) {
				// Rows 1 to 4 of unitLists are written, 51 values each at 7 bits; row 0 is never
				// saved here.
				writeBits( null, unitLists[j3], null, null, 7, 0, 3*17, 0);			
			}
			int j = 0;
			// tileData is laid out in blocks of 101 bytes per tile kind, and each block's first
			// byte is skipped by starting at j + 1; j still advances for kinds with a zero bit
			// width, so offsets stay aligned with the table.
			for (tileSize = 0; tileSize < 72; ++tileSize) {
				if (byteTable[dataOffsets[8] + tileSize] > 0)
					writeBits( null, tileData, null, null, byteTable[dataOffsets[8] + tileSize], j + 1, 100, byteTable[dataOffsets[9] + tileSize] & 0xFF );
				j += 101;
			}
			// Squad arrays hold 12*5 = 60 entries, and map arrays 20*20 = 400 cells; the reader
			// must use the same widths, counts and biases in the same order or every later field
			// shifts.
			writeBits( null, map.queueType, null, null, 5, 0, 12*5, 1 );
			writeBits( null, map.queueCol, null, null, 6, 0, 12*5, 1 );
			writeBits( null, map.queueRow, null, null, 7, 0, 12*5, 1 );
			writeBits( null, map.unitType, null, null, 7, 0, 20*20, 0 );
			writeBits( null, map.unitSide, null, null, 7, 0, 20*20, 0 );
			writeBits( null, map.unitCol, null, null, 5, 0, 20*20, 16 );
			writeBits( null, map.unitRow, null, null, 5, 0, 20*20, 16 );
			writeBits( null, map.unitState, null, null, 8, 0, 20*20, 128 );
			writeBits( null, map.unitTarget, null, null, 8, 0, 20*20, 128 );
			writeBits( null, map.unitOrder, null, null, 8, 0, 20*20, 128 );
			writeBits( null, map.unitTimer, null, null, 8, 0, 20*20, 128 );
			writeBits( null, map.unitGroup, null, null, 8, 0, 20*20, 128 );
			writeBits( null, map.unitPath, null, null, 5, 0, 20*20, 0 );
			writeBits( null, map.unitGoalCol, null, null, 5, 0, 20*20, 1 );
			writeBits( null, map.unitGoalRow, null, null, 5, 0, 20*20, 1 );
			writeBits( null, map.unitFlags, null, null, 5, 0, 20*20, 1 );
			writeBits( null, map.unitMorale, null, null, 5, 0, 20*20, 1 );
			writeBits( map.waveComplete, null, null, null, 1, 0, 3, 0 );
			writeBits( null, map.waveIndex, null, null, 5, 0, 3, 0 );
			writeBits( null, map.waveEnabled, null, null, 5, 0, 3, 0 );
			writeBits( map.blocked, null, null, null, 1, 0, 3, 0 );
			writeBits( map.sideActive, null, null, null, 1, 0, 3, 0 );
			writeBits( null, map.sideOrders[0], null, null, 5, 0, 3, 1 );
			writeBits( null, map.sideOrders[1], null, null, 5, 0, 3, 1 );
			writeBits( null, map.sideFocus, null, null, 5, 0, 3, 1 );
			// Enemy resources get 24 bits each, so with the bias of 1 a stored value must stay in
			// -1..16777214.
			writeBits( null, null, null, map.focusTimes, 24, 0, 3, 1 );
			writeBits( null, null, null, map.sideTimes, 24, 0, 3, 1 );
			writeBits( null, null, null, map.orderTimes, 24, 0, 3, 1 );
			// flush the remaining bits, left-aligned in one byte
			if (bitCount > 0)
				outStream.write((int)(bitBuffer << 8-bitCount));
			// These two bytes follow the bit stream, so they only line up if the reader also drops
			// the partial byte before reading them.
			outStream.writeByte(currentLevel);
			outStream.writeByte(map.endFlag);
			byte[] arrayOfByte = byteArrayOutputStream.toByteArray();
			outStream.close();
			recordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
		} catch (Exception ex) {
		}
	}


    /**
     * Restores a saved battle from record 1 of the campaign's store. Fields are read in a fixed
     * order, so the writer must use exactly the same order and widths. Any read error is
     * swallowed, which leaves fields read before the failure updated and later ones unchanged. The
     * rebuild steps after the read still run.
     */
    private void loadLevelData() {
        try {
            // the save slot depends on the selected campaign
            recordStore = RecordStore.open(new StringBuilder().append("aow21").append(bonusRank == 0 ? "1" : "4").toString(), true);
            if( recordStore.getCount() > 0 ) {
                byte[] data = recordStore.readRecord( 1 );
                try {
                    inStream = new DataInputStream( new ByteArrayInputStream( data ) );
                    game.selectedIndex = inStream.readByte();
                    game.frameCounter = inStream.readInt();
                    game.lastState = inStream.readByte();
                    map.missileHead = inStream.readInt();
                    map.missileCount = inStream.readInt();
                    map.commandIndex = inStream.readByte();
                    map.rallyMode = inStream.readByte();
                    hoverIndex = inStream.readByte();
                    baseScore = inStream.readByte();
                    map.reinforcementMode = inStream.readByte();
                    map.focusMode = inStream.readByte();
                    map.lastCommandTime = inStream.readInt();
                    map.loopCount = inStream.readInt();
                    map.spawnOverride = inStream.readByte();
                    map.viewCol = inStream.readByte();
                    map.viewRow = inStream.readByte();
                    map.unlockedMask = inStream.readLong();
                    map.focusLocked = inStream.readByte();
                    map.phase = inStream.readByte();
                    map.enemySpawnRate = inStream.readByte();
                    map.playerSpawnRate = inStream.readByte();
                    cursorCol = inStream.readByte();
                    cursorTileY = inStream.readByte();
                    cellSize = inStream.readByte();
                    extraFlag = inStream.readByte();
                    // Modes 0 and 1 restore the player's fog layer and mode 2 restores mapBits,
                    // each as 4 by 128 ints. Higher modes store no visibility data.
                    if( game.mode < 2 ) {
                        for( int row = 0; row < 4; row++ ) {
                            for( int col = 0; col < 128; col++ ) {
                                game.spawnTable[0][row][col] = inStream.readInt();
                            }
                        }
                    } else if( game.mode < 3 ) {
                        for( int row = 0; row < 4; row++ ) {
                            for( int col = 0; col < 128; col++ ) {
                                game.pointTable[row][col] = inStream.readInt();
                            }
                        }
                    }
                    int entryCount = inStream.readInt();
                    for( int entry = 0; entry < entryCount; entry++ ) {
                        byte col = inStream.readByte();
                        byte row = inStream.readByte();
                        // readByte is signed, so this list yields codes from -7 to 248.
                        cellFlags3[row][col] = (short)(inStream.readByte() + 121);
                    }
                    int entryCount2 = inStream.readInt();
                    for( int entry = 0; entry < entryCount2; entry++ ) {
                        byte col = inStream.readByte();
                        byte row = inStream.readByte();
                        // The byte is read unsigned, so this list yields codes from 1001 to 1256.
                        cellFlags3[row][col] = (short)((inStream.readByte() & 0xFF) + 1001);
                    }
                    bitCount = 0;
                    readPacked( null, null, game.effectTable[0], null, 18, 0, 10, 65536 );
                    readPacked( null, null, game.effectTable[1], null, 18, 0, 10, 65536 );
                    for( int row = 1; row <= 4; row++ ) {
                        readPacked( null, unitLists[row], null, null, 7, 0, 51, 0 );
                    }
                    // tileData holds 72 fields of 101 bytes each, with index 0 of each field
                    // unused and entries 1 to 100. Field s of entry e is at s*101+e, so 5454 is
                    // field 54 and 5656 is field 56. A field with a zero bit width in the table is
                    // not stored and is cleared here.
                    int slot = 0;
                    int offset = 0;
                    while( slot < 72 ) {
                        if( byteTable[dataOffsets[8] + slot] > 0 ) {
                            readPacked( null, tileData, null, null, (byteTable[dataOffsets[8] + slot]), offset + 1, 100, byteTable[dataOffsets[9] + slot] & 0xFF );
                        } else {
                            for( int k = 1; k < 101; k++ ) {
                                tileData[offset + k] = 0;
                            }
                        }
                        slot++;
                        offset += 101;
                    }
                    readPacked( null, map.queueType, null, null, 5, 0, 60, 1 );
                    readPacked( null, map.queueCol, null, null, 6, 0, 60, 1 );
                    readPacked( null, map.queueRow, null, null, 7, 0, 60, 1 );
                    readPacked( null, map.unitType, null, null, 7, 0, 400, 0 );
                    readPacked( null, map.unitSide, null, null, 7, 0, 400, 0 );
                    readPacked( null, map.unitCol, null, null, 5, 0, 400, 16 );
                    readPacked( null, map.unitRow, null, null, 5, 0, 400, 16 );
                    readPacked( null, map.unitState, null, null, 8, 0, 400, 128 );
                    readPacked( null, map.unitTarget, null, null, 8, 0, 400, 128 );
                    readPacked( null, map.unitOrder, null, null, 8, 0, 400, 128 );
                    readPacked( null, map.unitTimer, null, null, 8, 0, 400, 128 );
                    readPacked( null, map.unitGroup, null, null, 8, 0, 400, 128 );
                    readPacked( null, map.unitPath, null, null, 5, 0, 400, 0 );
                    readPacked( null, map.unitGoalCol, null, null, 5, 0, 400, 1 );
                    readPacked( null, map.unitGoalRow, null, null, 5, 0, 400, 1 );
                    readPacked( null, map.unitFlags, null, null, 5, 0, 400, 1 );
                    readPacked( null, map.unitMorale, null, null, 5, 0, 400, 1 );
                    readPacked( map.waveComplete, null, null, null, 1, 0, 3, 0 );
                    readPacked( null, map.waveIndex, null, null, 5, 0, 3, 0 );
                    readPacked( null, map.waveEnabled, null, null, 5, 0, 3, 0 );
                    readPacked( map.blocked, null, null, null, 1, 0, 3, 0 );
                    readPacked( map.sideActive, null, null, null, 1, 0, 3, 0 );
                    readPacked( null, map.sideOrders[0], null, null, 5, 0, 3, 1 );
                    readPacked( null, map.sideOrders[1], null, null, 5, 0, 3, 1 );
                    readPacked( null, map.sideFocus, null, null, 5, 0, 3, 1 );
                    readPacked( null, null, null, map.focusTimes, 24, 0, 3, 1 );
                    readPacked( null, null, null, map.sideTimes, 24, 0, 3, 1 );
                    readPacked( null, null, null, map.orderTimes, 24, 0, 3, 1 );
                    currentLevel = inStream.readByte();
                    map.setPhase( currentLevel );
                    map.endFlag = inStream.readByte();

                }
                catch( Exception ignored ) {}
                if( inStream != null ) {
                    inStream.close();
                }
            }
            unitLists[0][50] = 0;
            // Bits 0 to 23 belong to entries 1 to 50 and bits 24 to 47 to entries 51 to 100. For
            // example, bit 30 scans entries 51 to 100.
            for( int bit = 0; bit < 48; bit++ ) {
                if( (map.unlockedMask & 1L << bit) != 0L ) {
                    int cellIdx = (bit / 24) * 50 + 1;
                    while( true ) {
                        int found;
                        if( cellIdx <= (bit / 24 + 1) * 50 ) {
                            // An entry is skipped when field 54 is 0 or -1, when its kind in field
                            // 56 is neither 4 nor 12, or when field 68 differs from the bit. If no
                            // entry in the range survives, the slot for that bit is released.
                            if( (tileData[cellIdx + 5454] + 1 & 0xFF) <= 1 || tileData[cellIdx + 5656] != 4 && tileData[cellIdx + 5656] != 12 || tileData[cellIdx + 6868] != bit ) {
                                cellIdx++;
                                continue;
                            }
                            found = 0;
                        } else {
                            found = 1;
                        }
                        if( found != 0 ) {
                            map.applyBonus( bit );
                        }
                        break;
                    }
                }
            }
            for( int side = 0; side < 2; side++ ) {
                map.allocateUnits( side );
            }
            // Field 51 is reset to -1 for every entry before the rest of the rebuild.
            for( int entry = 1; entry < 101; entry++ ) {
                tileData[entry + 5151] = -1;
            }
            // Marks every cell covered by a live entry with -entry. textTable[18] gives the width
            // in cells and textTable[19] the height, measured from the origin in fields 63 and 64.
            for( int entry = 1; entry <= 100; entry++ ) {
                if( tileData[entry + 5454] != 0 ) {
                    for( int col = 0; col < game.textTable[18][tileData[entry + 5656]]; col++ ) {
                        for( int row = 0; row < game.textTable[19][tileData[entry + 5656]]; row++ ) {
                            cellFlags3[(tileData[entry + 6464] + row)][(tileData[entry + 6363] + col)] = (short)(-entry);
                        }
                    }
                }
            }
            // This pass runs after the footprint pass. It writes only into cells that are still 0,
            // so unit footprints keep precedence over these marks.
            for( byte entry = 1; entry <= 100; entry = (byte)(entry + 1) ) {
                if( tileData[entry + 1616] != 0 ) {
                    if( cellFlags3[(tileData[entry + 101])][(tileData[entry + 0])] == 0 ) {
                        cellFlags3[(tileData[entry + 101])][(tileData[entry + 0])] = entry;
                    }
                    // When bit 0x10 of field 28 is set, a cell offset by the direction table from
                    // field 4 is marked with 127, but only if that cell is empty.
                    if( (tileData[entry + 2828] & 0x10) != 0 && cellFlags3[(tileData[entry + 101] + byteTable[dataOffsets[1] + 8 + tileData[entry + 404]])][((tileData[entry + 0] + byteTable[dataOffsets[1] + tileData[entry + 404]]))] == 0 ) {
                        cellFlags3[(tileData[entry + 101] + byteTable[dataOffsets[1] + 8 + tileData[entry + 404]])][((tileData[entry + 0] + byteTable[dataOffsets[1] + tileData[entry + 404]]))] = Byte.MAX_VALUE;
                    }
                }
            }
            map.buildBuckets();
            loadSettings();
            // A stored tick larger than the restored frame counter counts as an extra attempt. The
            // tick is then lowered and persisted.
            if( tick > game.frameCounter ) {
                attemptCount++;
                tick = game.frameCounter;
                saveSettings();
            }
            if( game.mode < 2 ) {
                map.refreshThreatMap();
            }
            if( bonusRank == 0 ) {
                difficulty = firstChoice;
            } else {
                difficulty = rankIndex;
            }
            for( byte side = 0; side < 3; side = (byte)(side + 1) ) {
                if( map.waveIndex[side] > 0 ) {
                    // waveUnits[side][50] holds the wave's unit count. For each side, it is the
                    // difference between consecutive start offsets in table 108.
                    map.waveUnits[side][50] = (byte)(byteTable[dataOffsets[108] + map.waveIndex[side] + 1] - byteTable[dataOffsets[108] + map.waveIndex[side]]);
                    for( byte idx = 0; idx < map.waveUnits[side][50]; idx = (byte)(idx + 1) ) {
                        map.waveUnits[side][idx] = map.unitTypeMap[byteTable[dataOffsets[107] + byteTable[dataOffsets[108] + map.waveIndex[side]] + idx]];
                    }
                }
            }
        }
        catch( Exception ignored ) {}
    }


    private void finishLevel() {
        // Closes the dialog only when the game is idle and no action is pending. Otherwise this is
        // a no-op.
        if( game.gameState == 0 && currentState == ACTION_ATTACK ) {
            if( defaultMode == 1 && MusicPlayer.soundEnabled ) {
                game.startSound();
            }
            messageText = null;
            pendingText = null;
            confirmFlag = false;
            cancelFlag = false;
            defaultMode = -1;
            animState = 4;
            game.gameState = dialogPrevState;
            if( dialogType > -1 ) {
                // The screen switch uses debugFlag before it is cleared, so the flag affects only
                // this one switch.
                switchScreen( dialogType, debugFlag );
            }
            debugFlag = false;
        }
    }


    private void updateInput() {
        if( GameConfig.smsEnabled ) {
            switch( deviceFlags ) {
                case 1: {
                    achievements[chosenIndex] = true;
                    // Advances bonusIndex while the threshold in table 132 is below chosenIndex.
                    // bonusIndex is capped at 2.
                    while( byteTable[dataOffsets[132] + bonusIndex] < chosenIndex && bonusIndex < 2 ) {
                        bonusIndex++;
                        hintPending = true;
                    }
                    saveGame();
                    break;
                }
                case 3: {
                    if( Crypto.available ) {
                        Crypto.getInstance().submit( GameConfig.creditAmount );
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }


    private void startGame() {
        // The first dialog is shown unconditionally. A failed check, or a thrown Crypto, replaces
        // it with a message, while a passed check closes it via finishLevel.
        showDialog( null, Fonts.textTables[1][44], ACTION_NONE, false, false, 1, true, true );
        try {
            if( Crypto.check() ) {
                showDialog( null, Fonts.textTables[3][50], ACTION_NONE, false, true, 0, false, true );
            } else {
                finishLevel();
            }
        }
        catch( Crypto ex ) {
            showDialog( Fonts.textTables[3][18], ex.getMessage(), ACTION_NONE, false, true, 0, false, true );
        }
    }


    // reads a big-endian value of count bytes
    private int readBits(int count) {
        // Worked example: count 2 with bytes 0x01 and 0x02 gives 0x0102, which is 258. This
        // advances gridY by count. Counts above 4 overflow the int.
        int value = 0;
        for( int idx = 0; idx < count; idx++ ) {
            value += (game.resourceBuffer[gridY + idx] & 0xFF) << (count - 1 - idx) * 8;
        }
        gridY += count;
        return value;
    }


    /**
     * Returns "." as soon as any check key reads above 0. When key is ".", the loop runs to the
     * end instead, and the result is "." if any key matched and "" otherwise. Any exception yields
     * the value reached so far.
     */
    public static final String lookupSeparator(String key) {
        String result = "";
        try {
            int seed = nextSeed();
            result = "";
            for (int i = 0; i < BattleAi.statusLines.length; i++) {
                if (GameConfig.getInt(BattleAi.statusLines[i], Math.abs(seed)) > 0) {
                    result = ".";
                    if (!".".equals(key)) {
                        return ".";
                    }
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    private void processCommand(byte code) {
        if( MusicPlayer.soundEnabled && GameConfig.getBoolean( "PSNDSTP", false ) ) {
            game.enableSound();
        }
        // The command code is mapped through table 83, and only the results -7 and -2 act.
        switch( byteTable[dataOffsets[83] + code] ) {
            case -7: {
                currentLevel2 = -1;
                needsRedraw2 = true;
                if( game.vibrateOn ) {
                    keyDelay = 271;
                    alignment = (byte)0;
                } else {
                    game.gameState = 1;
                    animState = 4;
                    busy = false;
                    // Restores the selection saved before the action, and only when one is
                    // pending.
                    if( pendingTarget >= 0 ) {
                        mode = pendingTarget;
                        pendingTarget = -1;
                        cursorX = (short)actionSource;
                        cursor = actionTime;
                    }
                }
                game.eventCount = -1;
                game.pendingAction = -1;
                break;
            }
            case -2: {
                if( bonusRank == 0 ) {
                    // When altIndex is ahead of cellCount, screen 9 opens instead of a load.
                    // loadLevelData runs only if loadLevel succeeds.
                    if( altIndex > cellCount ) {
                        chosenIndex = altIndex;
                        animFrame = 0;
                        switchScreen( 9, true );
                        break;
                    }
                    chosenIndex = cellCount;
                    blinkOn = false;
                    if( !loadLevel() ) {
                        break;
                    }
                    loadLevelData();
                } else {
                    if( lastLevel < 0 ) {
                        animFrame = 0;
                        switchScreen( 9, true );
                        break;
                    }
                    chosenIndex = lastLevel;
                    blinkOn = false;
                    if( !loadLevel() ) {
                        break;
                    }
                    loadLevelData();
                }
                game.gameState = 1;
                busy = false;
                animState = 4;
                break;
            }
            default: {
                break;
            }
        }
    }


    /**
     * cellFlags3 codes are read as follows. Values -1 to -100 are unit entries, 1001 to 1200 are
     * effects, 128 and above are sprite slots (code minus 128), and other positive values draw
     * nothing.
     */
    private void drawCell(int x, int y, int draw) {

        int isUnit;
        if( -cellFlags3[y][x] >= 1 && -cellFlags3[y][x] <= 100 ) {
            isUnit = 1;
        } else {
            isUnit = 0;
        }
        int isEffect;
        if( cellFlags3[y][x] >= 1001 && cellFlags3[y][x] <= 1200 ) {
            isEffect = 1;
        } else {
            isEffect = 0;
        }
        int isSprite;
        if( cellFlags3[y][x] >= 128 ) {
            isSprite = 1;
        } else {
            isSprite = 0;
        }

        int spriteId;
        if( isUnit != 0 ) {
            spriteId = tileData[-cellFlags3[y][x] + 5656];
        } else {
            if( isEffect != 0 ) {
                // Effects map to sprite 15 or 16. For example, 1060 gives 59/50 = 1, which is
                // sprite 16.
                spriteId = (cellFlags3[y][x] - 1001) % 100 / 50 + 15;
            } else {
            if( isSprite != 0 && cellFlags3[y][x] - 128 >= tileBounds[14] ) {
                    spriteId = tileGroups[(cellFlags3[y][x] - 128)];
                } else {
                    spriteId = -1;
                }
            }
        }
        // set when the cell is still hidden by the fog of war
        int free;
        // Fog bits are packed 32 columns per int. For example, x = 37 reads word 1, bit 5.
        if( draw == 1 && ( game.mode < 2 && (game.spawnTable[0][x >> 5][y] >> (x & 0x1F) & 1) == 0 || game.mode == 2 &&
                (game.pointTable[x >> 5][y] >> (x & 0x1F) & 1) == 0) ) {
            free = 1;
        } else {
            free = 0;
        }
        // Cells just outside the view are still handled, as are units whose origin lies left of or
        // above the view but which extend into it.
        if( x >= map.viewCol - 1 && y >= map.viewRow - 1 && y < map.viewRow + map.viewRows + 1 || spriteId >= 0 && x >=
                map.viewCol - game.textTable[18][spriteId] && y > map.viewRow - game.textTable[19][spriteId] ) {
            if( free != 0 ) {
                if( spriteId < 0 || isEffect != 0 ) {
                    return;
                }

                // A hidden cell is drawn only if some cell of the sprite's footprint is visible.
                // The loop stops at the first visible cell.
                for( int ox = 0; ox < game.textTable[18][spriteId] && free != 0; ox++ ) {
                    for( int oy = y > 0 ? -draw : 0; oy < game.textTable[19][spriteId] && free != 0; oy++ ) {
                        if( game.mode < 2 && ((game.spawnTable[0][x + ox >> 5][y + oy] >> (x + ox & 0x1F) & 1) == 0 )|| game.mode == 2 &&
                                (game.pointTable[x + ox >> 5][y + oy] >> (x + ox & 0x1F) & 1) == 0 ) {
                            free = 1;
                        } else {
                            free = 0;
                        }
                    }
                }
                if( free != 0 ) {
                    return;
                }
            }
            if( isUnit != 0 ) {
                if( game.mode < 2 && (game.spawnTable[1][x >> 5][y] >> (x & 0x1F) & 1) != 0 || game.mode == 2 && (game.pointTable[x >> 5][y] >> (x & 0x1F) & 1) != 0 ||
                        game.mode > 2 ) {
                    // Bit 2 of field 60 marks a unit already drawn in this pass. This stops a
                    // multi-cell unit from being drawn once per covered cell.
                    if( (tileData[-cellFlags3[y][x] + 6060] & 2) == 0 && (tileData[-cellFlags3[y][x] + 6363] != x ||
                            tileData[-cellFlags3[y][x] + 6464] != y || draw != 0) ) {
                        layerIndex = 0;
                        // Screen positions are 30 pixels per column and 20 per row, relative to
                        // the view origin.
                        drawSpriteLayer( spriteId, (tileData[-cellFlags3[y][x] + 6363] - map.viewCol) * 30 - cameraX, (tileData[-cellFlags3[y][x] + 6464]
                                - map.viewRow) * 20 - cameraY, 0, -cellFlags3[y][x] );
                        layerIndex = (byte)draw;
                    }
                    tileData[-cellFlags3[y][x] + 6060] |= 2;
                }
                if( tileData[-cellFlags3[y][x] + 6363] == x && tileData[-cellFlags3[y][x] + 6464] == y && (tileData[-cellFlags3[y][x] + 6060] & 2) != 0 ) {
                    drawUnit( x, y, draw, spriteId );
                }
            } else {
                if( isEffect != 0 ) {
                    // Effects 1001 to 1100 use multipliers[0] and 1101 to 1200 use multipliers[1].
                    byte step = multipliers[(cellFlags3[y][x] / 1101)];
                    drawSpriteLayer( step + (cellFlags3[y][x] - 1001) % 100 / 20, (x - map.viewCol) * 30, (y - map.viewRow) * 20, draw, 0 );
                } else {
                    if( isSprite != 0 ) {
                        // Slots below tileBounds[14] are drawn as groups, and only in the draw == 1
                        // pass.
                        if( cellFlags3[y][x] - 128 < tileBounds[14] ) {
                            if( draw == 1 ) {
                                placeGroup( tileGroups[(cellFlags3[y][x] - 128)], (x - map.viewCol) * 30, (y - map.viewRow) * 20 );
                            }
                        } else {
                            drawSpriteLayer( tileGroups[(cellFlags3[y][x] - 128)], (x - map.viewCol) * 30, (y - map.viewRow) * 20, draw, 0 );
                        }
                    }
                }
            }
        }
    }


    private void drawUnit(int x, int y, int draw, int spriteId) {

        drawSpriteLayer( spriteId, (x - map.viewCol) * 30, (y - map.viewRow) * 20, draw, -cellFlags3[y][x] );
        if( draw == 1 && (tileData[-cellFlags3[y][x] + 5454] + 1 & 0xFF) > 1 ) {
            int shown = 0;
            // Bar width in pixels: a maximum of 170 gives (70/35)*10+30 = 50.
            int barWidth = ((byteTable[dataOffsets[59] + spriteId] & 0xFF) - 100) / 35 * 10 + 30;
            int barMax = game.textTable[3][1399] & 0xFF;
            // Entries 1 to 50 belong to side 0 and 51 to 100 to side 1. The bar shows for the
            // selected own unit, or whenever bit 1 of field 60 is set.
            if( cursorX == cellFlags3[y][x] && (-cellFlags3[y][x] - 1) / 50 == game.lastState || (tileData[-cellFlags3[y][x]
                    + 6060] & 1) != 0 ) {
                placeGroup( ((byteTable[dataOffsets[59] + spriteId] & 0xFF) - 100) / 35 + 1863, (x - map.viewCol) * 30
                        + game.textTable[18][spriteId] * 15 - 90, (y - map.viewRow) * 20 - 60 );
                // The sprite is 1401 when bit 1 is set. Otherwise a value near 1399 is lowered as
                // the field 54 value rises relative to the maximum.
                cellWidth = (tileData[-cellFlags3[y][x] + 6060] & 1) == 0 ? 1399 -
                        ((tileData[-cellFlags3[y][x] + 5454] & 0xFF) - 1) * 3 / (byteTable[dataOffsets[59] + spriteId] & 0xFF) : 1401;

                // Filled length is the field 54 value times barWidth over the maximum. It is drawn
                // in pieces of barMax pixels, and flashFrame holds the width of the last partial
                // piece.
                int stepsA = (tileData[-cellFlags3[y][x] + 5454] & 0xFF) * barWidth / (byteTable[dataOffsets[59] + spriteId] & 0xFF);

                flashFrame = barMax;
                for( ; shown < stepsA / barMax; shown++ ) {
                    drawSpriteAt( cellWidth, baseX + flashFrame * shown, baseY );
                }
                flashFrame = stepsA % barMax;
                drawSpriteAt( cellWidth, shown * barMax + baseX, baseY );
            }
            if( tileData[-cellFlags3[y][x] + 6868] >= 0 && (-cellFlags3[y][x] - 1) / 50 == game.lastState && (byteTable[dataOffsets[94] +
                    spriteId] > 0 || spriteId == 4 || spriteId == 12) ) {

                byte b = spriteId != 4 && spriteId != 12 ? map.buildOrder[byteTable[dataOffsets[byteTable[dataOffsets[94] + spriteId] * 2 + 95]
                        + byteTable[dataOffsets[byteTable[dataOffsets[94] + spriteId] * 2 + 96] + comboTable[byteTable[dataOffsets[94] + spriteId]]]
                        + tileData[-cellFlags3[y][x] + 6868]]]
                        : (byte)0;
                placeGroup( ((byteTable[dataOffsets[59] + spriteId] & 0xFF) - 100) / 35 + 1863, (x - map.viewCol) * 30 + game.textTable[18]
                        [spriteId] * 15 - 90, (y - map.viewRow) * 20 - 60 + 5 );
                // Kinds 4 and 12 take their divisor from field 67. Other kinds derive it from
                // tables 42 and 94 and from map.priorityTable.
                int stepsB = barWidth * tileData[-cellFlags3[y][x] + 6565] / (spriteId != 4 && spriteId != 12 ? byteTable[b +
                        dataOffsets[42]] * map.priorityTable[byteTable[dataOffsets[94] + spriteId]] / 10 : (int)tileData[-cellFlags3[y][x] + 6767]);
                int stepC;
                flashFrame = barMax;
                for( stepC = 0; stepC < stepsB / barMax; stepC++ ) {
                    drawSpriteAt( 1400, baseX + flashFrame * stepC, baseY );
                }
                flashFrame = stepsB % barMax;
                drawSpriteAt( 1400, stepC * barMax + baseX, baseY );
            }
            if( tileData[-cellFlags3[y][x] + 7171] == 0 ) {
                int boxX = (tileData[-cellFlags3[y][x] + 6363] - map.viewCol) * 30;
                int boxX2 = (game.textTable[18][spriteId] - 1) * 15 + boxX;
                int boxY = (tileData[-cellFlags3[y][x] + 6464] - map.viewRow) * 20;
                int boxY2 = (game.textTable[19][spriteId] - 1) * 10 + boxY;
                int frame = game.frameCounter;
                placeUnit( 269, boxX2, boxY2, -cellFlags3[y][x] + frame, -1 );
            }
            // selection corners around the unit
            if( cursorX == cellFlags3[y][x] && animId >= 0 ) {
                if( actionCode >= 0 ) {
                    placeUnit( animId, (tileData[-cellFlags3[y][x] + 6363] - map.viewCol) * 30, (tileData[-cellFlags3[y][x] + 6464]
                            - map.viewRow) * 20, actionCode, -1 );
                    placeUnit( animId + 1, (tileData[-cellFlags3[y][x] + 6363] + game.textTable[18][spriteId] - 1 - map.viewCol) * 30,
                            (tileData[-cellFlags3[y][x] + 6464] - map.viewRow) * 20, actionCode, -1 );
                    placeUnit( animId + 2, (tileData[-cellFlags3[y][x] + 6363] - map.viewCol) * 30, (tileData[-cellFlags3[y]
                            [x] + 6464] + game.textTable[19][spriteId] - 1 - map.viewRow) * 20, actionCode, -1 );
                    placeUnit( animId + 3, (tileData[-cellFlags3[y][x] + 6363] + game.textTable[18][spriteId] - 1 - map.viewCol) * 30,
                            (tileData[-cellFlags3[y][x] + 6464] + game.textTable[19][spriteId] - 1 - map.viewRow) * 20, actionCode, -1 );
                } else {
                    placeGroup( animId, (tileData[-cellFlags3[y][x] + 6363] - map.viewCol) * 30, (tileData[-cellFlags3[y][x] +
                            6464] - map.viewRow) * 20 );
                    placeGroup( animId + 1, (tileData[-cellFlags3[y][x] + 6363] + game.textTable[18][spriteId] - 1 - map.viewCol) *
                            30, (tileData[-cellFlags3[y][x] + 6464] - map.viewRow) * 20 );
                    placeGroup( animId + 2, (tileData[-cellFlags3[y][x] + 6363] - map.viewCol) * 30, (tileData[-cellFlags3[y][x] + 6464]
                            + game.textTable[19][spriteId] - 1 - map.viewRow) * 20 );
                    placeGroup( animId + 3, (tileData[-cellFlags3[y][x] + 6363] + game.textTable[18][spriteId] - 1 - map.viewCol) * 30,
                            (tileData[-cellFlags3[y][x] + 6464] + game.textTable[19][spriteId] - 1 - map.viewRow) * 20 );
                }
            }
        }
    }


	/*
	 * Battle screen: panel drawing and menu handling.
	 */
	/**
	 * Рисует элемент панели боя.
	 * @param side тип элемента
	 * @param drawMode режим рисования
	 * @param cellX номер спрайта
	 * @param cellY координата x
	 * @param cellY2 координата y
	 */
	private void drawCell(int side, int drawMode, int cellX, int cellY, int cellY2) {
		switch (side) {
		case 0:
			switch (drawMode) {
			case 0:
				if (cellFlags[4] >= 0) {
					placeUnit(cellX, cellY, cellY2, cellFlags[4], -1);
				}
				break;
			case 1:
				if (cellFlags[6] >= 0) {
					placeUnit(cellX, cellY, cellY2, cellFlags[6], -1);
				}
				break;
			default:
				Fonts.addLabel(cellY, cellY2, 0, "" + (int) game.effectTable[game.lastState][0], -1);
			}
			break;
		case 1:
			switch (drawMode) {
			case 0:
				if (game.effectTable[game.lastState][2] > game.effectTable[game.lastState][3]) {
					placeGroup(cellX, cellY, cellY2);
				}
				break;
			case 1:
				if (cellFlags[8] >= 0) {
					placeUnit(cellX, cellY, cellY2, cellFlags[8], -1);
				}
				break;
			default:
				Fonts.addLabel(cellY, cellY2, 0, "" + (int) game.effectTable[game.lastState][2] + separator + (int) game.effectTable[game.lastState][3], -1);
			}
			break;
		case 2:
			switch (drawMode) {
			case 0:
				if (cellFlags[5] >= 0) {
					placeUnit(cellX, cellY, cellY2, cellFlags[5], -1);
				}
				break;
			case 1:
				if (cellFlags[7] >= 0) {
					placeUnit(cellX, cellY, cellY2, cellFlags[7], -1);
				}
				break;
			default:
				Fonts.addLabel(cellY, cellY2, 0, "" + (int) game.effectTable[game.lastState][4], cellFlags[5] >= 0 && cellFlags[5] <= 1 ? 0 : -1);
			}
			break;
		case 3:
			switch (drawMode) {
			case 0:
				// For side 3, variant 0 draws nothing. It only records the half-size of the area
				// around the view centre, which a later variant-1 call for side 3 scans, so
				// variant 0 must be drawn first.
				brushWidth = cellY;
				brushHeight = cellY2;
				break;
			case 2:
				if (cellFlags[9] >= 0) {
					placeUnit(cellX, cellY, cellY2, cellFlags[9], -1);
				}
				break;
			default:
				if (!game.vibrateOn) break;
				// The scan window is brushWidth*2 by brushHeight*2 cells. It starts brushWidth
				// cells left of viewCol + 4 and brushHeight cells above the vertical middle of the
				// view.
				int originX = this.map.viewCol + 4 - brushWidth;
				int originY = this.map.viewRow + (this.map.viewRows / 2) - brushHeight;
				if (this.game.softTiles) {
					drawSprite(layers[layerIndex], cameraX + 15 - game.panX, cameraY + 10 - game.panY, cellY, cellY2);
					} else {
					drawSprite(layers[layerIndex], cameraX + 15, cameraY + 10, cellY, cellY2);
				}
				for (int row = 0; row < brushHeight * 2; ++row) {
					if (originY + row >= 0 && originY + row < this.map.state) {
						for (int col = 0; col < brushWidth * 2; ++col) {
							// Visibility bits are packed 32 columns to a word: x >> 5 picks the
							// word and x & 31 picks the bit. From mode 2 upward spawnTable is
							// ignored, and in mode 2 the cell must also be set in pointTable.
							if (originX + col >= 0 && originX + col < this.map.mode && (game.mode >= 2 || (game.spawnTable[0][originX + col >> 5][originY + row] >> (originX + col & 31) & 1) != 0) && (this.game.mode != 2 || (game.pointTable[originX + col >> 5][originY + row] >> (originX + col & 31) & 1) != 0)) {
								int cell = cellFlags3[originY + row][originX + col];
								// Cell values 1 to 100 are unit ids and -1 to -100 are the negated
								// ids of larger units. (id - 1) / 50 splits ids into two groups,
								// 1-50 and 51-100, that are 4 sprite indexes apart.
								if (cell >= 1 && cell <= 100) {
									if (game.mode >= 2 || (game.spawnTable[1][originX + col >> 5][originY + row] >> (originX + col & 31) & 1) != 0) {
										placeGroup(2047 + byteTable[dataOffsets[57] + tileData[cell + 2323]] + (cell - 1) / 50 * 4, col - 90, row - 60);
										if (tileData[cell + 5151] >= 0 && tileData[cell + 5151] <= game.spriteTable[6][285] - game.spriteTable[5][285]) {
											placeUnit(285, col, row, tileData[cell + 5151], -1);
										}
									}
								} else if (-cell >= 1 && -cell <= 100 && ((tileData[-cell + 6060] >> 1) & 1) != 0 && tileData[-cell + 5252] == originX + col && tileData[-cell + 5353] == originY + row) {
									placeGroup(2047 + (-cell - 1) / 50 * 4, col - 90, row - 60);
								}
							}
						}
					}
				}
				// Clears the clip that was narrowed before the scan so later drawing is not cut to
				// the minimap area.
				drawSprite(layers[layerIndex], 0, 0, 270, GameScreen.viewSpan);
			}
			break;
		case 4:
			if (game.vibrateOn) {
				placeGroup(cellX, cellY, cellY2);
			} else {
				// Redraws the map tiles only after at least 10 frames have passed since gridX was
				// set.
				if (game.frameCounter - gridX >= 10) {
					drawMapTiles(cellX + 1);
				}
				if (this.game.softTiles) {
					layers[layerIndex].drawImage(this.game.images[2], (cameraX + 15 - game.panX) * 1, (cameraY + 10 - game.panY) * 1, 0);
				} else {
					layers[layerIndex].drawImage(this.game.images[2], (cameraX + 15) * 1, (cameraY + 10) * 1, 0);
				}
			}
			break;
		case 5:
			
			placeGroup((game.tutorialSeen ? 0 : 1) + cellX, cellY, cellY2);
			break;
		case 15:
			// Case 15 draws nothing. It records the touch rectangle for slot 9, from the origin to
			// the sprite size plus 5 pixels beyond the given position.
			bounds[0][9] = 0;
			bounds[1][9] = 0;
			bounds[2][9] = game.textTable[3][cellX] + cellY + 5;
			bounds[3][9] = game.textTable[4][cellX] + cellY2 + 5;
			break;
		default:
			break;
	    }
	}

	private static void drawRect(Graphics o, int x, int y, int w, int h) {
		o.drawRect(x, y, w, h);
	}
	
	/**
	 * Runs the account step chosen by actionCode2 with the given session. msg starts as a fallback
	 * text and is cleared on every path that finishes, so an exception thrown before that leaves
	 * it set and shows the error dialog. A Crypto failure replaces it with its own message; any
	 * other exception keeps the fallback.
	 */
	private void performAction(Crypto payments, boolean byte0) {
			String msg = "1012";

			try {
				switch (actionCode2) {
				case 0:
					switchScreen(ACTION_GUARD, true);
					msg = null;
					break;
				case 1:
					loadSlots(payments);
					msg = null;
					break;
				case 2:
					// When byte0 is false, a confirmation dialog is shown instead of saving. Its
					// callback index 13 comes back through onSelect, which then calls saveSlots.
					if(byte0) {
						saveSlots(payments, false);
						msg = null;
					} else{
						showDialog(
								null, //title
								Fonts.textTables[3][42], //desp
								ACTION_NONE, //off
								true, //imm
								true, //callback
								13, //idx
								true, //prom
								true //fore
								);
						msg = null;
					}
					break;
				default:
					msg = null;
					break;
				}
			} catch (Crypto cex) {
				msg = cex.getMessage();
			} catch (Exception ex) {}
			if( msg != null ){
				showDialog(
						Fonts.textTables[3][18],//title
						msg + ampersand + Fonts.textTables[3][8], 
						ACTION_NONE, //off
						true, //imm
						true, //callback
						11,//idx
						false,//prom
						true //fore
				);
			}
	}
	
	/**
	 * Handles the answer to the dialog whose callback index is in defaultMode; byte0 is true for
	 * confirm. If the dialog did not offer the pressed button, nothing happens. When BattleAi.messageShown is
	 * set, every answer is treated as case 2.
	 */
	private void onSelect(boolean byte0) {
		game.pendingAction = -1;
			if ((byte0 && !confirmFlag) || (!byte0 && !cancelFlag)) return;
		int promoId = BattleAi.messageShown ? 2 : defaultMode;
		switch (promoId) {
		case 0:
		case 1:
			finishLevel();
			return;
		case 2:
			if (byte0) {
				try {
					if (loadWithMessage(GameConfig.configParts[2], GameConfig.configParts[3] + GameConfig.buildKeyFlags())) {
						showDialog(
							null, //title
							Fonts.textTables[3][6], //desp
							-1, //off
							false, //imm
							false, //callback
							0,  //idx
							true, //prom
							true //fore
							);
						} else {
						showDialog(
							null, //title
							Fonts.textTables[3][7], //desp
							-1, //off
							false, //imm
							false, //callback
							0,  //idx
							true, //prom
							true //fore
							);
					}
				} catch (Exception ex) {}
				// Holds the result message on screen for about three seconds before the pending
				// URL is cleared.
				GameConfig.pause(2999L);
			}
			GameConfig.collectGarbage();
			game.setPendingUrl((String) null);
			return;
		case 3:
			if (GameConfig.trialEnabled) {
				if (byte0) {
					// For device mode 2 a missing model is asked from the player first; cancelling
					// that prompt just closes the dialog.
					if (deviceFlags == 2 && (deviceModel == null || deviceModel.length() < 1)) {
						deviceModel = game.showMenuForResult();
						if (deviceModel == null) {
							finishLevel();
							return;
						}
					}
					finishLevel();
					if (loadWithMessage(deviceModel, deviceVersion)) {
						byte btn = deviceFlags == 1 ? ACTION_OK : ACTION_NONE;
						showDialog(
							null, //title
							Fonts.textTables[3][6],
							btn, //off
							false, //imm
							true, //callback
							deviceFlags == 3 ? 8 : 0,//idx
							false, //prom
							true //fore
							);
						updateInput();
						deviceModel = null;
						return;
					}
					showDialog(
						null, //title
						Fonts.textTables[3][7] + "&" + Fonts.textTables[3][8],
						ACTION_NONE, //off
						true, //imm
						true, //callback
						3,//idx
						false,//prom
						true //fore
					);
					return;
				}
				deviceModel = null;
				finishLevel();
			}
			return;
		case 4:
			finishLevel();
			if (byte0) {
				try {
					downloadPack(((Integer) pendingData).intValue());
				} catch (Exception ex) {}
			}
			pendingData = null;
			return;
		case 6:
			int idx = 0;
			if (byte0) {
				String pack = (String) pendingData;
				int index = idForName(pack);
				if (index > -1) {
					// Removes only the first list entry whose name matches, then saves so the
					// removal persists.
					int its = itemList.size();
					for (int i = 0; i < its; i++) {
						String[] itm = (String[]) itemList.elementAt(i);
						if( pack.equals( itm[1] ) ) {
							itemList.removeElementAt(i);
							break;
						}
					}
					saveGame();
					idx = 1;
					loadSoundBank(idx + index + 5);
				}
			}
			finishLevel();
			// After a removal the cursor moves up one but never below 0, so it still points inside
			// the shorter list.
			if (idx != 0 && --cursor < 0) {
				cursor = 0;
			}
			pendingData = null;
			return;
		case 7:
			if (GameConfig.smsEnabled) {
				if (byte0 && GameConfig.supportUrl != null && GameConfig.marketUrl == null) {
					game.stopSound();
					game.gameState = -2;
					game.setPendingUrl(GameConfig.supportUrl);
					return;
				}
				finishLevel();
			}
			return;
		case 8:
			if (Crypto.hasSession() && !Crypto.offline) {
				finishLevel();
				showDialog(
					null, //title
					Fonts.textTables[1][44], //desp
					ACTION_NONE, //off
					false, //imm
					false, //callback
					1,//idx
					true,//prom
					true //fore
					);
				GameConfig.pause(3000L);
				try {
					Crypto.current().getBalance(true);
				} catch (Crypto ex) {}
			}
			finishLevel();
			return;
		case 9:
			finishLevel();
			if (byte0 && Crypto.hasSession()) {
				enterState(1);
			}
			return;
		case 10:
			// Cases 10 and 11 fall out of the switch to the shared cancel handling below; every
			// other case returns first.
			break;
		case 11:
			if (byte0) {
				finishLevel();
				performAction(Crypto.current(), false);
			}
			break;
		case 12:
			finishLevel();
			if (byte0) {
				startGame();
			}
			return;
		case 13:
			finishLevel();
			if (Crypto.hasSession()) {
				saveSlots(Crypto.current(), byte0);
			}
			return;
		default:
			return;
		}
		if (!byte0) {
			finishLevel();
			if (currentState == ACTION_ITEM && currentScreen == ACTION_MAGIC) {
				switchScreen(ACTION_NONE, false);
			}
		}
	}

	/**
	 * Reads count fixed-width values of bits bits each from inStream into whichever of flags,
	 * bytes, shorts or ints is non-null, checked in that order, and stores them at indexes start
	 * to start+count-1. Bits left over in bitBuffer and bitCount carry into the next call, so
	 * consecutive calls must read one continuous stream.
	 */
	private void readPacked(boolean[] flags, byte[] bytes, short[] shorts, int[] ints,
			int bits, int start, int count, int bias) {
		try {
			// Builds a mask of the low bits bits by doubling from 1 and then subtracting 1; for
			// bits = 5 that is 32 - 1 = 31, binary 11111.
			bitMask = 1;
			bitPos = 0;
			while (bitPos < bits) {
				bitMask *= 2;
				++bitPos;
			}
			--bitMask;
			bitPos = start;
			while (bitPos < start + count) {
				// Refills a byte at a time until at least bits unread bits are buffered. At end of
				// stream read() returns -1, and adding it corrupts the buffer instead of stopping.
				while (bitCount < bits) {
					bitBuffer <<= 8;
					bitBuffer += inStream.read();
					bitCount += 8;
				}
				// Takes the oldest unread bits bits, which sit just above the bitCount - bits
				// newest ones. With bitCount = 12 and bits = 5 the shift is 7.
				bitValue = (int) (bitBuffer >> bitCount - bits & bitMask);
				// Values are stored with bias added, so subtracting it restores negatives; with
				// bias 1 a stored 0 reads back as -1.
				bitValue -= bias;
				if (flags != null) {
					// For the boolean target, only a value above zero after removing the bias
					// counts as true.
					if (bitValue > 0) {
						flags[bitPos] = true;
					} else {
						flags[bitPos] = false;
					}
				} else if (bytes != null) {
					bytes[bitPos] = (byte)bitValue;
				} else if (shorts != null) {
					shorts[bitPos] = (short)bitValue;
				} else if (ints != null) {
					ints[bitPos] = bitValue;
				}
				bitCount -= bits;
				++bitPos;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Runs the key action found in byteTable at offset 83 plus scancode. Codes not listed here are
	 * ignored.
	 */
	private void handleKey(byte scancode) {
		switch (byteTable[dataOffsets[83] + scancode]) {
		case -3:
			saveWorld();
			if (bonusRank == 0) {
				cellCount = chosenIndex;
			} else {
				lastLevel = chosenIndex;
			}
			saveGame();
				switchScreen(scrollOffset2, true);
			return;
		case -4:
			if (GameConfig.supportUrl != null && GameConfig.marketUrl == null
					&& BattleAi.statusLines != null) {
				for (int i = 0; i < BattleAi.statusLines.length; ++i) {
					// The first unlock code that GameConfig reports as set clears supportUrl, and
					// the rest are not checked.
					if (GameConfig.getInt(BattleAi.statusLines[i], nextSeed()) > 0) {
						GameConfig.supportUrl = null;
						break;
					}
				}
				if (GameConfig.supportUrl != null) {
					showDialog(
							null, //title
							Fonts.textTables[1][42], //desp
							ACTION_NONE, //off
							true, //imm
							true, //callback
							7,//idx
							false,//prom
							true//fore
							);
				}
			}
			return;
		case -5:
			game.setPendingUrl((String) null);
			return;
		case -6:
			if (BattleAi.statusLines == null) {
				game.setPendingUrl((String) null);
			} else {
				for (int i = 0; i < BattleAi.statusLines.length; ++i) {
					if (GameConfig.getInt(BattleAi.statusLines[i], nextSeed()) > 0) {
						GameConfig.supportUrl = null;
						GameConfig.marketUrl = GameConfig.getNonBlank(
								GameConfig.decodedText);
						break;
					}
				}
				// For a new run (chosenIndex 0) the progress counters are reset. Otherwise saved
				// settings are loaded, and an unfinished try counts as a further attempt.
				if (bonusRank == 0) {
					if (chosenIndex == 0) {
						tick = 0;
						attemptCount = 0;
						altIndex = 0;
						cellCount = -1;
						game.effectTable[game.lastState][10] = 0;
						saveGame();
						saveSettings();
					} else {
						loadSettings();
						if (tick > 0) {
							++attemptCount;
							tick = 0;
							saveSettings();
						}
					}
				} else {
					tick = 0;
					attemptCount = 0;
					lastLevel = -1;
					saveSettings();
				}
				effectFrame = -1;
				blinkOn = true;
				if (loadLevel()) {
					game.gameState = 1;
					busy = false;
					animState = 4;
					if (MusicPlayer.soundEnabled && GameConfig.getBoolean("PSNDSTP", false)) {
						game.enableSound();
					}
					game.eventCount = -1;
					game.pendingAction = -1;
				}
			}
			return;
		}
	}

	/**
	 * Clears the bit for this row from the flags of every unit listed in the row. Slot 50 of each
	 * unitLists row holds its length, so entries 0 to 49 are the unit ids.
	 */
	private void clearRow(int row) {
		for (int i = 0; i < unitLists[row][50]; ++i) {
			tileData[unitLists[row][i] + 2929] &= ~(1 << row);
		}
		unitLists[row][50] = 0;
		lastDirtyLayer = 0;
		refreshUnitStats();
		if (row == 0) {
			needsRedraw = false;
		}
	}

	/**
	 * Draws one entry of the unit-group panel; kind selects the entry. Case 15 only records touch
	 * rectangles, through the slot table at byteTable offset 66.
	 */
	private void drawEntry(int kind, int variant, int sprite, int pozx, int pozy) {
		switch (kind) {
		case 15:
			if(variant > 0 && variant < 3 || game.gameState == 1 ) {
				// Outside game state 1 only variants 1 and 2 get here, and they are shifted down
				// by one to slots 0 and 1.
				byte slot =   byteTable[dataOffsets[66] +variant - ( game.gameState == 1 ? 0 : 1 )];
				bounds[0][slot] = pozx;
				bounds[1][slot] = pozy;
				bounds[2][slot] = game.textTable[3][sprite];
				bounds[3][slot] = game.textTable[4][sprite];
			}
			break;
		case 6:
			placeGroup((game.tutorialSeen ? 0 : 1) + sprite, pozx, pozy);
			break;
		default:
			if (game.gameState == 2) {
				if (kind > 2 && kind < 5 && variant > 1) {
					Fonts.addLabel(pozx, pozy, variant == 2 ? 1 : 0,
							variant == 2 ? kind == 3 ? "-" : "+"
									: "" + (int) byteTable[dataOffsets[66] + kind - 3],
									variant == 2 ? -1 : 1);
				}
			} else {
				if (variant == 1 && cellFlags[kind + 0 - 2] >= 0) {
					placeUnit(sprite, pozx, pozy, cellFlags[kind + 0 - 2], -1);
				}
				// Only the group selected in lastDirtyLayer gets its sprite drawn and uses text
				// style 2; the others use style 1.
				if ((kind - 1) == lastDirtyLayer) {
					switch (variant) {
					case 1: break;
					case 0:
						placeGroup(sprite, pozx, pozy);
						break;
					default:
						if (variant > 1) {
							if (FontSettings.useSystemFont && variant != 2) {
								pozy += 2;
								--pozx;
							}
							Fonts.addLabel(pozx, pozy, variant == 2 ? 1 : 0,
									new StringBuilder().append("")
									.append(variant == 2 ? unitLists[kind -1][50]
											: byteTable[dataOffsets[66] + kind - 2]).toString(),
									variant == 2 ? -1 : 2);
						}
					}
				} else {
					switch (variant) {
					case 1: break;
					case 0:	break;
					default:
						if (variant > 1) {
							if (FontSettings.useSystemFont && variant != 2) {
								pozy += 2;
								--pozx;
							}
							Fonts.addLabel(pozx, pozy, variant == 2 ? 1 : 0,
									new StringBuilder().append("")
									.append(variant == 2 ? unitLists[kind -1][50]
											: byteTable[dataOffsets[66] + kind - 2]).toString(),
									variant == 2 ? -1 : 1);
						}
					}
				}
			}
			return;
	    }
	}

	/**
	 * Despite its name, this only sets the clip rectangle on o.
	 */
	private static void drawSprite(Graphics o, int src_x, int src_y, int src_w, int src_h) {
		o.setClip(src_x, src_y, src_w, src_h);
	}

	/**
	 * Handles confirm (byte0 true) or cancel on the current menu screen. cnf is set once a
	 * screen-specific handler has dealt with the press, which skips the generic itemActions jump
	 * at the end.
	 */
	private void activateItem(boolean byte0) {
		game.pendingAction = -1;
		
		if ((byte0 && !canConfirm) || (!byte0 && !canCancel)) return;
		int cnf = 0;
		if (currentScreen == ACTION_MAGIC) {
			int idx = cursor;
			if (menuItems != null) {
				// Menu labels are compared by reference against the Fonts.textTables entries, so the
				// items must be those same string objects, not copies.
				if (menuItems[cursor] == Fonts.textTables[3][14]) {
					idx = 0;
				} else if (menuItems[cursor] == Fonts.textTables[3][15]) {
					idx = 1;
				} else if (menuItems[cursor] == Fonts.textTables[3][46]) {
					idx = 2;
				} else if (menuItems[cursor] == Fonts.textTables[0][2]) {
					idx = 3;
				}
			}
			switch (idx) {
			case 0:
			case 1:
				if (byte0) {
					// The login choice uses the raw cursor, not the remapped idx, so it depends on
					// the first two items staying in that order.
					boolean asPUK = cursor == 1;
					showDialog(
							null, //title
							Fonts.textTables[1][44], //desp
							ACTION_NONE, //off
							false, //imm
							false, //callback
							1,//idx
							true,//prom
							true //fore
							);
					Crypto payments = null;
					try {
						payments = Crypto.login(asPUK);
						finishLevel();
					} catch (Crypto cex) {
						boolean error = cex.getCode() == 3 && !Crypto.registered;
						showDialog(
								Fonts.textTables[3][18], //title
								cex.getMessage()
								+ (error ? ampersand + Fonts.textTables[3][47] : ""), //desp
								ACTION_NONE, //off
								error, //imm
								true, //callback
								error ? 12 : 0,//idx
								false,//prom
								true //fore
								);
					}
					if (payments != null) {
						performAction(payments, true);
					}
					cnf = 1;
				}
				break;
			case 3:
				if (byte0) {
					showDialog(
							Fonts.textTables[0][2], //title
							Fonts.textTables[3][13], //desp
							ACTION_NONE, //off
							false, //imm
							true, //callback
							0,//idx
							false,//prom
							true //fore
							);
					cnf = 1;
				}
				break;
			case 2:
				if (byte0) {
					startGame();
					cnf = 1;
				}
				break;
			}
		} else if (currentScreen == ACTION_GUARD) {
			if (byte0) {
				switch (cursor) {
				case 0:
					showDialog(
							null, //title
							Fonts.textTables[1][44], //desp
							ACTION_NONE, //off
							false, //imm
							false, //callback
							1,//idx
							true,//prom
							true //fore
							);
					GameConfig.collectGarbage();
					GameConfig.pause(500L);
					try {
						String[] result = Crypto.current().query("id;name;price;is_purchased", "id", 0, 1000);
						GameConfig.collectGarbage();
						finishLevel();
						if (result != null && result.length > 0) {
							menuTable = parseTable( result );
							if (menuTable != null) {
								switchScreen( ACTION_SKILL, true );
								break;
							}
						}
						showDialog(
								null, //title
								Fonts.textTables[1][40], //desp
								ACTION_NONE, //off
								false, //imm
								true, //callback
								0,//idx
								false,//prom
								true //fore
								);
					} catch (Crypto cex) {
						showDialog(
								Fonts.textTables[3][18], //title
								cex.getMessage(), //desp
								ACTION_NONE, //off
								false, //imm
								true, //callback
								0,//idx
								false,//prom
								true //fore
								);
					}
					break;
				case 1: //пополнение по смс
					if (GameConfig.creditSmsParts != null) {
						String message = GameConfig.replaceAll(Fonts.textTables[3][34], "[SMS_COST]",
								GameConfig.creditSmsParts[3]);
						try {
							setUserInfo(
									message,
									GameConfig.creditSmsParts[1],
									GameConfig.creditSmsParts[2] + Crypto.current().getUserId(),
									3
								);
						} catch (Crypto cex) {}
					}
					break;
				case 2: 
					if (!Crypto.offline) {
					String defaultKey = Crypto.current().getLink();
					if (defaultKey != null) {
						showDialog(
								null, //title
								Fonts.textTables[3][9], //desp
								ACTION_NONE, //off
								false, //imm
								true, //callback
								1,//idx
								true,//prom
								true //fore
								);
						GameConfig.collectGarbage();
						if (GameConfig.isSupported(defaultKey)) {
							game.setPendingUrl((String) null);
						}
					}
					}
					break;
				}
			} else {
				switchScreen(ACTION_SPELL, false);
			}
			cnf = 1;
		} else if (currentScreen == ACTION_END && byte0) {
				chosenIndex = -1;
				if (menuItems[cursor].indexOf(ownedTag) == -1) {
					int h = -1;
					// Maps the cursor to the cursor-th true entry of achievements: h counts the
					// unlocked entries seen so far, and the loop stops once an index is found.
					for (int i = 0; i < achievements.length && chosenIndex == -1; ++i) {
						if (achievements[i]) ++h;
						if (h == cursor) {
							chosenIndex = i;
						}
					}
				} else {
					pendingName = GameConfig.replaceAll(menuItems[cursor], ownedTag, "");
					chosenIndex = idForName(pendingName);
					// Item ids are offset by 6 so they sort after the achievement indexes in
					// chosenIndex.
					chosenIndex += 6;
				}
				if (chosenIndex > -1) {
					switchScreen(10, true);
				}
                cnf = 1;
            }
		else if( currentScreen == ACTION_CANCEL ) {
            if(byte0){
                pendingData = menuItems[cursor];
                showDialog(
                		null, //title
                		Fonts.textTables[1][48],//desp
                		ACTION_NONE, //off
                		true, //imm
                		true, //callback
                		6,//idx
                		false,//prom
                		true //fore
                );
                cnf = 1;
            }
        } else if( currentScreen == ACTION_SKILL ) {
			if( byte0 ) {
				if (menuItems[cursor].indexOf(checkedMark) > -1) {
					showDialog(
							Fonts.textTables[0][13], //title
							Fonts.textTables[3][19], //desp
							ACTION_NONE, //off
							false, //imm
							true, //callback
							0,//idx
							false,//prom
							true //fore
							);
				} else if (menuItems[cursor].indexOf(closeBrace) > -1) {
					try {
						downloadPack(cursor);
					} catch (Exception ex1) {}
				} else {
					int purchases = 0;
					try {
						Crypto payments = Crypto.current();
						purchases = payments.getBalance(false);
						int size = 0;
						try {
							// A price that does not parse counts as 0, so the purchase then passes
							// the balance check.
							size = Integer.parseInt(menuTable[2][cursor]);
						} catch (Exception ex) {}
						if (purchases >= size) {
							String message = GameConfig.replaceAll(
									GameConfig.replaceAll(Fonts.textTables[3][22], "[S]", menuTable[2][cursor]),
									"[B]", "" + purchases);
							pendingData = new Integer(cursor);
							showDialog(
									Fonts.textTables[0][13], //title
									message, //desp
									ACTION_NONE, //off
									true, //imm
									true, //callback
									4,//idx
									false,//prom
									true //fore
									);
						} else {
							String message = Fonts.textTables[3][26] + "&";
							message += Fonts.textTables[3][31] + ": " + size + "&";
							message += Fonts.textTables[3][30] + ": " + purchases + "&";
							if (GameConfig.creditSmsParts != null) {
								message += "&" + GameConfig.replaceAll(Fonts.textTables[3][34], "[SMS_COST]",
										GameConfig.creditSmsParts[3]);
								try {
									setUserInfo(
											message,
											GameConfig.creditSmsParts[1],
											GameConfig.creditSmsParts[2] + Crypto.current().getUserId(),
											3
										);
								} catch (Crypto cex) {}
							} else {
								showDialog(
										Fonts.textTables[0][13], //title
										message, //desp
										ACTION_NONE, //off
										false, //imm
										true, //callback
										0,//idx
										false,//prom
										true //fore
										);
							}
						}
					} catch (Crypto cex) {
						showDialog(
								Fonts.textTables[3][18], //title
								cex.getMessage(), //desp
								ACTION_NONE, //off
								false, //imm
								true, //callback
								0,//idx
								false,//prom
								true //fore
								);
					}
                }
                cnf = 1;
            }
        } else if( currentScreen == ACTION_OK && byte0  ) {
        	if (menuItems[cursor].indexOf(checkedMark) > -1) {
				showDialog(
						Fonts.textTables[3][20], //title
						Fonts.textTables[3][19], //desp
						ACTION_NONE, //off
						false, //imm
						true, //callback
						0,//idx
						false,//prom
						true //fore
						);
			} else {
				chosenIndex = cursor;
				if (GameConfig.unlockSmsParts != null) {
					setUserInfo(
							GameConfig.replaceAll(Fonts.textTables[3][10], "[SMS_COST]",
									GameConfig.unlockSmsParts[3]),
							GameConfig.unlockSmsParts[1],
							GameConfig.unlockSmsParts[2],
							1
						);
				}
            }
            cnf = 1;
        }
        // With no specific handler, confirm follows itemActions for the row when it is not
        // negative, and cancel returns to ACTION_NONE.
        if( byte0  && cnf == 0 && itemActions != null && itemActions[cursor] > -1 ) {
        		switchScreen( itemActions[cursor], true );
        } else if( !byte0  && cnf == 0 ) {
                switchScreen(ACTION_NONE, false );
        }
        game.pendingAction = -1;
    }

	private boolean isAreaFree(int x, int y, int type) {
		// Scans a rectangle of textTable[18][type] columns by textTable[19][type] rows starting at
		// (x, y); any blocked cell ends the scan early, and a fully free area still returns false
		// unless canAttack is set.
		for (int row = y; row < game.textTable[19][type] + y; row++) {
			for (int col = x; col < game.textTable[18][type] + x; col++) {
				// occupied or not visible cells block the area
				if (cellFlags3[row][col] != 0
						|| game.mode < 2
								&& (((game.spawnTable[0][col >> 5][row] >> (col & 0x1f)) & 1) == 0
										|| ((game.spawnTable[1][col >> 5][row] >> (col & 0x1f)) & 1) == 0)
						|| game.mode == 2
								&& ((game.pointTable[col >> 5][row] >> (col & 0x1f)) & 1) == 0) {
					return false;
				}
			}
		}
		return canAttack;
	}

	/**
	 * Matches against element 0 of each String[] entry in itemList; a null name always gives
	 * false.
	 */
	private boolean hasNameEntry(String name) {
		if (name != null) {
			int size = itemList.size();
			for (int i = 0; i < size; i++) {
				if (name.equals(((String[]) itemList
						.elementAt(i))[0]))
					return true;
			}
		}
		return false;
	}

	/**
	 * Matches against element 1 and parses element 0 as the id, so element 0 must hold a decimal
	 * number or parseInt throws. Returns -1 when nothing matches; a null argument throws once the
	 * list is not empty.
	 */
	private int idForName(String uic) {
		int id = -1;
		int size = itemList.size();
		for (int i = 0; i < size; i++) {
			String s[] = (String[]) itemList.elementAt(i);
			if (uic.equals(s[1])) {
				id = Integer.parseInt(s[0]);
				break;
			}
		}

		return id;
	}

	/**
	 * modeChanged is reset only on a real change, so setting the same mode again keeps it.
	 */
	private void setMode(byte type) {
		if (lastOp != type) {
			modeChanged = false;
			lastOp = type;
		}
	}

	private void drawMapTiles(int layer) {
		// Drawing goes to layer 2 for the whole pass; the previous layer is restored at the end,
		// so no early return may be added between these two points.
		eventKind = layerIndex;
		layerIndex = 2;

		placeGroup(layer, (game.softTiles ? game.panX : 0) - 15,
				(game.softTiles ? game.panY : 0) - 10);

		// The window is brushWidth*2 rows by brushHeight*2 columns around the view; rows and
		// columns outside the map are skipped rather than clamped.
		int xOfs = map.viewCol + 4 - brushWidth;
		int yOfs = map.viewRow + map.viewRows / 2 - brushHeight;
		for (int dy = 0; dy < brushWidth * 2; dy++) {
			if ((yOfs + dy < 0) || (yOfs + dy >= map.state))
				continue;

			for (int dx = 0; dx < brushHeight * 2; dx++) {
				if ((xOfs + dx < 0) || (xOfs + dx >= map.mode)) {
					continue;
				}
				// skip cells hidden by the fog of war
				if ((game.mode < 2)
						&& ((game.spawnTable[0][(xOfs + dx) >> 5][yOfs + dy] >> ((xOfs + dx) & 0x1f)) & 1) == 0) {
					continue;
				}
				if ((game.mode == 2)
						&& ((game.pointTable[(xOfs + dx) >> 5][yOfs + dy] >> ((xOfs + dx) & 0x1f)) & 1) == 0) {
					continue;
				}
				// A positive cell value from 1 to 100 is a unit standing there; a negative one
				// names a unit by -f, drawn only when its flag bit 1 is set and its stored
				// position (5252/5353 blocks) equals this exact cell, so a multi-cell unit is
				// marked once.
				int f = (int) cellFlags3[yOfs + dy][xOfs + dx];
				if (f >= 1 && f <= 100) {
					if ((game.mode >= 2 || ((game.spawnTable[1][(xOfs + dx) >> 5][yOfs + dy] >> ((xOfs + dx) & 0x1f)) & 1) != 0)) {
						int x, y, d = 2047;
						d += byteTable[dataOffsets[57] + tileData[f + 2323]];
						x = dx - 90 - 15;
						y = dy - 60 - 10;
						// (f - 1) / 50 is 0 for units 1 to 50 and 1 for 51 to 100, so the two
						// sides' marker groups lie 4 apart, e.g. unit 57 uses group 2051 + d
						// offset.
						placeGroup((f - 1) / 50 * 4 + d, x
								+ (game.softTiles ? game.panX : 0), y
								+ (game.softTiles ? game.panY : 0));
					}
				} else if (-f >= 1 && -f <= 100) {
					if ((tileData[-f + 6060] >> 1 & 1) != 0
							&& tileData[-f + 5252] == xOfs + dx
							&& tileData[-f + 5353] == yOfs + dy) {
						int x, y, d = 2047;
						x = dx - 90 - 15;
						y = dy - 60 - 10;
						placeGroup((-f - 1) / 50 * 4 + d, x
								+ (game.softTiles ? game.panX : 0), y
								+ (game.softTiles ? game.panY : 0));
					}
				}
			}
		}
		gridX = game.frameCounter;
		layerIndex = eventKind;
	}

	private void drawCellItem(int i, int dx, int dy) {
		int identity;

		// Unit indices run 1 to 100; each attribute sits in its own 101-entry block of tileData,
		// so i + 202 is block 2 and i + 303 block 3.
		int x = dx + tileData[i + 202], y = dy + tileData[i + 303];
		if (tileData[i + 1616] > 0
				&& i > game.lastState * 50
				&& i <= (game.lastState + 1) * 50
				&& ((tileData[i + 2929] & 1) != 0)) {
			placeGroup(3 - byteTable[dataOffsets[57] + tileData[i + 2323]]
					+ 1811, x - 90, y - 60);
		}

		// Values of 10 and above in block 14 map straight to sprite identities from 231, e.g. 12
		// gives 233.
		if (tileData[i + 1414] >= 10) {
			identity = tileData[i + 1414] + 231 - 10;
		} else {
			identity = map.getTile(tileData[i + 2323], tileData[i + 1414])
					+ (((1 << tileData[i + 2323] & 0xf) != 0)
							&& (tileData[i + 1414] == 0) && ((tileData[i + 2828] & 7) != 0) ? 8
							: 0) + tileData[i + 404];
		}

		// cf is the frame count of the animation; a stored frame index outside it falls back to
		// the first frame below.
		int cf = game.spriteTable[12][identity] - game.spriteTable[11][identity] + 1;

		int flipHInt;

		// unit lies inside the selection rectangle
		if (actionIndex >= 0
				&& i > game.lastState * 50
				&& i <= (game.lastState + 1) * 50
				&& Math.min(actionIndex, cursorCol) <= tileData[i + 0]
				&& Math.max(actionIndex, cursorCol) >= tileData[i + 0]
				&& Math.min(cursorRow, cursorTileY) <= tileData[i + 101]
				&& Math.max(cursorRow, cursorTileY) >= tileData[i + 101]) {
			flipHInt = 1;

		} else {
			flipHInt = 0;
		}

		int frame = game.spriteTable[11][identity]
				+ (tileData[i + 1313] < cf ? tileData[i + 1313] : 0);

		drawUnitTiles(i, game.spriteTable[13][frame], x + game.textTable[15][frame],
				y + game.textTable[16][frame], i >= 51);

		if (tileData[i + 1616] > 0
				&& ((i - 1) / 50 == game.lastState)
				&& ((tileData[i + 2929] & 1) != 0
						|| cursorX == i || flipHInt != 0)) {
			placeGroup(1854 + ((byteTable[dataOffsets[42]
					+ tileData[i + 2323]]) - 30) / 12, x - 90, y - 60);

			// Health bar width scales with current health over the table maximum; e.g. a maximum
			// of 66 gives ((66-30)/12)*2+12 = 18 pixels at full health. A maximum of zero in the
			// table would divide by zero.
			flashFrame = ((((byteTable[dataOffsets[42] + tileData[i + 2323]]) - 30) / 12) * 2 + 12)
					* tileData[i + 1616]
					/ (byteTable[dataOffsets[42] + tileData[i + 2323]]);
			cellWidth = ((tileData[i + 1616] - 1) * 3)
					/ (byteTable[dataOffsets[42] + tileData[i + 2323]]);
			drawSpriteAt(1399 - cellWidth, baseX, baseY);
		}

		if (tileData[i + 1616] > 0) {
			if (cursorX == i)
				if (animId >= 0)
					placeUnit(animId, x, y, Math.max(actionCode, 0),
							-1);
			if (flipHInt != 0) {
				placeUnit(
						253 + (((1 << tileData[i + 2323]) & 0x403f) == 0 ? 1
								: 0),
						x, y, Math.max(actionCode, 0), -1);
			}
		}
	}

	private void drawActionSlot(int v, int v2, int v3, int x, int y) {
		// u2 is the unit type at the cursor in the current player's list, read through two offset
		// tables chosen by player and combo index.
		int u2 = byteTable[dataOffsets[currentPlayer * 2 + 95] + byteTable[dataOffsets[currentPlayer * 2 + 96] + comboTable[currentPlayer]] + cursor];
		byte u = map.buildOrder[u2];
		switch (v) {
		case 0:
			if (cursor > 0)
				if (v2 == 0) {
					placeGroup(v3, x, y);
				} else {
					if (cellFlags[10] >= 0)
						placeUnit(v3, x, y,
								cellFlags[10], -1);
				}
			break;
		case 1:
			if (cursor < unitCount - 1) {
				if (v2 == 0) {
					placeGroup(v3, x, y);
				} else {
					if (cellFlags[11] >= 0)
						placeUnit(v3, x, y,
								cellFlags[11], -1);
				}
			}
			break;
		case 2:
			if (ammoCounts[cursor] < 50) {
				if (v2 == 0) {
					placeGroup(v3, x, y);
				} else {
					if (cellFlags[12] >= 0)
						placeUnit(v3, x, y,
								cellFlags[12], -1);
				}
			}
			break;
		case 3:
			if (ammoCounts[cursor] > 0)
				if (v2 == 0) {
					placeGroup(v3, x, y);
				} else {
					if (cellFlags[13] >= 0)
						placeUnit(v3, x, y,
								cellFlags[13], -1);
				}
			break;
		case 4:
			Fonts.addTextItem(x, y, 1, 49 + u2);
			break;
		case 5:
			placeGroup(v3 + slotIconIds[byteTable[dataOffsets[currentPlayer * 2 + 95] + byteTable[dataOffsets[currentPlayer * 2 + 96]
					+ comboTable[currentPlayer]] + cursor]], x, y);
			break;
		case 6:
			Fonts.addLabel(x, y, 1, "" + ammoCounts[cursor], -1);
			break;
		case 7:
			Fonts.addLabel(x, y, 1, "" + dataGrid[4][u], -1);
			break;
		case 8:
			Fonts.addLabel(x, y, 1, "" + dataGrid[2][u], -1);
			break;
		case 9:
			Fonts.addLabel(x, y, 1, "" + (10 - dataGrid[0][u]), -1);
			break;
		case 10:
			Fonts.addLabel(x, y, 1, "" + costTable[u + coordOffsets[5]]
					* map.sideTargetRow[0] / 10, -1);
			break;
		case 11:
			if (cursor == tileData[-cursorX + 6868]) {
				if (v2 == 0) {
					placeGroup(v3, x, y);
				} else {
					// progress bar built from full-width pieces and one partial piece
					int avgs = byteTable[u + dataOffsets[42]]
							* map.priorityTable[byteTable[dataOffsets[94] + tileData[-cursorX + 5656]]] / 10;
					// Draws as many full pieces as fit in the 52-pixel scaled value, then one
					// piece clipped to the remainder; e.g. value 30 with 8-wide pieces gives three
					// full pieces and a 6-pixel one at x + 24.
					for (int i = 0, u2i = (52 * tileData[-cursorX + 6565]) / avgs; i < u2i
							/ (game.textTable[3][1402] & 0xff); i++) {
						flashFrame = (game.textTable[3][1402] & 0xff);
						drawSpriteAt(v3, x
								+ i * (game.textTable[3][1402] & 0xff), y);
					}
					int u2i = (52 * tileData[-cursorX + 6565]) / avgs;
					flashFrame = u2i
							% (game.textTable[3][1402] & 0xff);
					drawSpriteAt(
							v3,
							x
									+ (u2i / (game.textTable[3][1402] & 0xff))
									* (game.textTable[3][1402] & 0xff), y);
				}
			}
			break;
		// remember the touch area of this element
		case 15:
			// Element kinds map to fixed slots in bounds so touch handling can find them by index.
			int po;
			if (v2 == 0) {
				po = 4;
			} else if (v2 == 1) {
				po = 6;
			} else if (v2 == 2) {
				po = 2;
			} else if (v2 == 3) {
				po = 8;
			} else if (v2 == 4) {
				po = 1;
			} else if (v2 == 5) {
				po = 0;
			} else if (v2 == 6) {
				po = 3;
			} else {
				po = 5;
			}
			bounds[0][po] = x;
			bounds[1][po] = y;
			bounds[2][po] = game.textTable[3][v3];
			bounds[3][po] = game.textTable[4][v3];
			break;
		default:
			break;
		}

	}

	private static void fillPaintRect(Graphics g, int dx, int dy, int endX,
			int endY) {
		g.drawLine(dx, dy, endX, endY);
	}

	private static void loadSoundBank(int st) {
		try {
			// Deletion errors, such as a missing record, are ignored on purpose.
			RecordStore.delete("aow2m" + st);
		} catch (Exception e) {
		}
	}

	private void moveLayerItems(int i, int j) {
		// Copies group i into group j. For j above 0 each unit is first taken out of every group 1
		// to 4 it belongs to, clearing its bit in block 2929 and closing the gap in that list, so
		// a unit never sits in two of those groups at once.
		if (unitLists[i][50] > 0) {
			clearRow(j);
			for (int a = 0; a < unitLists[i][50]; a++) {
				// remove the unit from the other groups
				if (j > 0) {
					for (int z = 1; z <= 4; z++) {
						if ((tileData[unitLists[i][a] + 2929] & (1 << z)) != 0) {
							tileData[unitLists[i][a] + 2929] &= ~(1 << z);
							for (int b = 0; b < unitLists[z][50]; b++) {
								if (unitLists[z][b] == unitLists[i][a]) {
									for (; b < unitLists[z][50] - 1; b++) {
										unitLists[z][b] = unitLists[z][b + 1];
									}
									unitLists[z][50]--;
									break;
								}
							}
						}
					}
				}
				unitLists[j][a] = unitLists[i][a];
				tileData[unitLists[j][a] + 2929] |= (1 << j);
			}
			unitLists[j][50] = unitLists[i][50];
			lastDirtyLayer = Math.max(i, j);
			// Copying into group 0 also cancels the armed and redraw states and refreshes the
			// stats.
			if (j == 0) {
				armed = false;
				needsRedraw = false;
				refreshUnitStats();
			}
		}
	}

	private void drawSpriteAt(int l, int x, int y) {
		// Sprites from 2095 on exist only in the extended set.
		if (!game.optionEnabled && l >= 2095) {
			return;
		}
		byte spriteKind = game.textTable[0][l];
		try {
			int b = spriteKind & 0xff;
			// perspective scaling around clipTop
			if (clipTop > -1000) {
				int atx;
				atx = clipTop
						+ (x
								- clipTop
								- 15
						+ (game.textTable[3][l] & 0xff)
						/ 2)
						* byteTable[dataOffsets[14] + ambientLight]
						/ 100
						- (game.textTable[3][l] & 0xff)
						/ 2 + 15;
				y += (x - clipTop)
						* byteTable[dataOffsets[14] + 32
								+ ambientLight] / 100;
				x = atx;
			}
			int dx = x + (cameraX + 15);
			int dy = y + (cameraY + 10);
			// The scroll offset is not applied when canMove is set.
			if (game.softTiles && !canMove) {
				dx = dx - game.panX;
				dy = dy - game.panY;
			}
			switch (b) {
			case 43:
				layers[layerIndex].setColor(ColorTable.colors[game.textTable[5][l] & 0xff]);
				fillPaintRect(layers[layerIndex], dx
						+ (game.textTable[1][l] & 0xff), dy
						+ (game.textTable[2][l] & 0xff), (game.textTable[3][l] & 0xff)
						+ dx, dy + (game.textTable[4][l] & 0xff));
				break;
			case 44:
				layers[layerIndex].setColor(ColorTable.colors[game.textTable[5][l] & 0xff]);
				drawRect(layers[layerIndex], dx
						+ (game.textTable[1][l] & 0xff), dy
						+ (game.textTable[2][l] & 0xff), game.textTable[3][l] & 0xff,
						game.textTable[4][l] & 0xff);
				break;
			case 45:
				layers[layerIndex].setColor(ColorTable.colors[game.textTable[5][l] & 0xff]);
				drawTileAt(layers[layerIndex], dx
						+ (game.textTable[1][l] & 0xff), dy
						+ (game.textTable[2][l] & 0xff), game.textTable[3][l] & 0xff,
						game.textTable[4][l] & 0xff);
				break;
			case 46:
				layers[layerIndex].setColor(ColorTable.colors[game.textTable[5][l] & 0xff]);
				drawRect(layers[layerIndex], dx
						+ ((game.textTable[1][l] & 0xff) << 2)
						, dy
						+ ((game.textTable[2][l] & 0xff) << 2)
						, (game.textTable[3][l] & 0xff) << 2,
						(game.textTable[4][l] & 0xff) << 2);
				break;
			default:
				tryRender(
						layers[layerIndex],
						game.imageGrid[0][b
								+ (b == 8 && flipX ? 1
										: 0)],
						(game.textTable[1][l] & 0xff),
						(game.textTable[2][l] & 0xff),
						(l >= 1397
								&& l <= 1402 ? flashFrame
								: game.textTable[3][l]
										& 0xff),
						(game.textTable[4][l] & 0xff), dx, dy, 20);
				break;
			}
		} catch (Exception e) {
		}
	}

	private void drawSlotEntry(int v, int v2, int v3, int x, int y) {
		int u2 = byteTable[dataOffsets[currentPlayer * 2 + 95] + byteTable[dataOffsets[currentPlayer * 2 + 96] + comboTable[currentPlayer]] + cursor];
		byte u = byteTable[dataOffsets[93] + u2];
		switch (v) {
		case 0:
			if (cursor > 0)
				if (v2 == 0) {
					placeGroup(v3, x, y);
				} else {
					if (cellFlags[10] >= 0)
						placeUnit(v3, x, y,
								cellFlags[10], -1);
				}
			break;
		case 1:
			if (cursor < unitCount - 1)
				if (v2 == 0) {
					placeGroup(v3, x, y);
				} else {
					if (cellFlags[11] >= 0)
						placeUnit(v3, x, y,
								cellFlags[11], -1);
				}
			break;
		case 2:
			u2 += 63;
			Fonts.addTextItem(x, y, 1, u2);
			break;
		case 3:
			placeGroup(v3 + formationSlots[u2], x, y);
			break;
		case 4:
			Fonts.addLabel(x, y, 1,
					"" + costTable[u + coordOffsets[6]], -1);
			break;
		case 5:
			Fonts.addLabel(x, y, 1, "" + byteTable[u + dataOffsets[61]], -1);
			break;
		// remember the touch area of this element
		case 15:
			int po;
			if (v2 == 0) {
				po = 4;
			} else if (v2 == 1) {
				po = 6;
			} else if (v2 == 2) {
				po = 0;
			} else if (v2 == 3) {
				po = 3;
			} else {
				po = 5;
			}
			bounds[0][po] = x;
			bounds[1][po] = y;
			bounds[2][po] = game.textTable[3][v3];
			bounds[3][po] = game.textTable[4][v3];
			break;
		default:
			break;
		}
	}

	private void scrollGrid(int i, int j) {
		// Shifts the 11 by rowCount+2 effect grid by (i, j). The loop runs in the direction of the
		// shift so each source cell is read before it is overwritten, and cells shifted in from
		// outside become -1.
		for (int a = i >= 0 ? 0 : 10; i >= 0 ? a < 10 + 1 : a >= 0; a += i >= 0 ? 1
				: -1) {
			for (int b = j >= 0 ? 0 : GameScreen.rowCount + 2 - 1; j >= 0 ? b < GameScreen.rowCount + 2
					: b >= 0; b += j >= 0 ? 1 : -1) {
				if (a + i < 0 || b + j < 0 || a + i >= 10 + 1
						|| b + j >= GameScreen.rowCount + 2) {
					effectGrid[b][a] = (byte) (-1);
				} else {
					effectGrid[b][a] = effectGrid[b + j][a + i];
				}
			}
		}
		// Active effects move with the grid; any that leave it are freed by setting entries 1 and
		// 6 to -1.
		for (int w = 0; w < 50; w++) {
			if (effectData[1][w] != -1) {
				effectData[2][w] -= i;
				effectData[3][w] -= j;
				if (effectData[2][w] < 0 || effectData[3][w] < 0
						|| effectData[2][w] >= 10 + 1
						|| effectData[3][w] >= GameScreen.rowCount + 2) {
					effectData[6][w] = (byte) (-1);
					effectData[1][w] = (byte) (-1);
				}
			}
		}
	}

	private void handleSlotAction(int v, int v2, int v3, int x, int y) {
		switch (v) {
		case 0:
			if (tileData[-cursorX + 6868] < 0
					&& findFreeSlot(cursor, -1) >= 0)
				if (v2 == 0) {
					placeGroup(v3, x, y);
				} else {
					if (cellFlags[10] >= 0)
						placeUnit(v3, x, y,
								cellFlags[10], -1);
				}
			break;
		case 1:
			if (tileData[-cursorX + 6868] < 0 && findFreeSlot(cursor, 1) >= 0)
				if (v2 == 0) {
					placeGroup(v3, x, y);
				} else {
					if (cellFlags[11] >= 0)
						placeUnit(v3, x, y,
								cellFlags[11], -1);
				}
			break;
		case 2:
			// the first call stores the text origin, the second one lays the text out
			if (needsRedraw2) {
				if (v2 == 0) {
					cursorX2 = x;
					cursorY2 = y;
				} else {
					deltaX = x - cursorX2;
					deltaY = y - cursorY2;
					battleView.layoutTable(cursorX2, cursorY2, deltaX,
							deltaY, 1, 61 + cursor, 1);
					needsRedraw2 = false;
				}
			}
			if (v2 == 1) {
				battleView.paintLabels(layers[layerIndex]);

				if (FontSettings.useSystemFont) {
					// arrows for text beyond the visible lines
					if (battleView.totalCount > battleView.visibleCount + battleView.firstVisible) {
						placeGroup(1999, 87, cursorY2 - 16);
					}
					if (battleView.firstVisible > 0) {
						placeGroup(1998, 145, cursorY2 - 16);
					}
				}
			}
			break;
		case 3:
			if (v2 == 0) {
				placeGroup(v3 + cursor, x, y);
			} else {
				if ((map.researchMask & (1L << cursor)) == 0)
					placeGroup(v3, x, y);
				else if ((map.unlockedMask & (1L << cursor)) != 0)
					if (tileData[-cursorX + 6868] < 0)
						placeGroup(v3 + 1, x, y);
			}
			break;
		case 4:
			Fonts.addLabel(x, y, 1,
					"" + costTable[coordOffsets[7] + cursor], -1);
			break;
		case 5:
			if (tileData[-cursorX + 6868] >= 0) {
				if (v2 == 0) {
					placeGroup(v3, x, y);
				} else {
					// Bar width is 34 pixels times current over maximum; a maximum of zero would
					// divide by zero.
					flashFrame = 34 * tileData[-cursorX + 6565] / tileData[-cursorX + 6767];
					drawSpriteAt(v3, x, y);
				}
			}
			break;
		// remember the touch area of this element
		case 15:
			if (v2 == 0) {
				v = 4;
			} else if (v2 == 1) {
				v = 6;
			} else if (v2 == 2) {
				v = 0;
			} else if (v2 == 3) {
				v = 3;
			} else {
				v = 5;
			}
			bounds[0][v] = x;
			bounds[1][v] = y;
			bounds[2][v] = game.textTable[3][v3];
			bounds[3][v] = game.textTable[4][v3];
			if (FontSettings.useSystemFont) {
				// touch areas of the text scroll arrows
				if (battleView.totalCount > battleView.visibleCount + battleView.firstVisible) {
					bounds[0][8] = 7 * 8 + 6;
					bounds[1][8] = cursorY2 - 25 - 10;
					bounds[2][8] = 50;
					bounds[3][8] = 45;
				}
				if (battleView.firstVisible > 0) {
					bounds[0][2] = 15 * 8;
					bounds[1][2] = cursorY2 - 25 - 10;
					bounds[2][2] = 50;
					bounds[3][2] = 45;
				}
			}
			break;
		default:
			break;
		}
	}

    /**
     * Loads record 1 of store "aow2m" + mapIndex into game.resourceBuffer, then appends the
     * bundled /dmt bytes. Returns false when the store is empty or cannot be opened, and in that
     * case /dmt is not read.
     */
    private boolean loadMapData(int mapIndex) {
        boolean loaded = false;
        byte[] record;
        int lastIndex;
        try {
            recordStore = RecordStore.open("aow2m" + mapIndex, true);
            if (recordStore.getCount() <= 0) {
                recordStore = null;
                return false;
            }
            record = recordStore.readRecord(1);
            lastIndex = 0;
        } catch (Exception mapLoadError) {
            return loaded;
        }
        try {
            ByteArrayInputStream mapBuffer = new ByteArrayInputStream(record);
            inStream = new DataInputStream(mapBuffer);
            // The record starts with a signed short length followed by that many bytes. A
            // truncated record throws, and loaded stays false, but the bytes read so far stay in
            // the buffer.
            int length = inStream.readShort();
            // lastIndex ends as the index of the last byte written. Appending starts at lastIndex
            // + 1, so with length 100 the /dmt data begins at index 100. With length 0, /dmt
            // starts at index 1, leaving index 0 untouched.
            lastIndex = 0;
            for (int i = 0; i < length; i++) {
                game.resourceBuffer[i] = inStream.readByte();
                lastIndex = i;
            }
            loaded = true;
        } catch (Exception mapLoadError) {
            loaded = false;
        }
        try {
            if (inStream != null) {
                inStream.close();
            }

            // the bundled /dmt data is appended after the stored bytes
            InputStream dmtStream = GameConfig.openResource("/dmt");
            if (dmtStream != null) {
                try {
                    int b;
                    // resourceBuffer must hold the record length plus the /dmt size. Any overflow
                    // throws ArrayIndexOutOfBounds, which the outer catch turns into returning the
                    // current loaded value.
                    while ((b = dmtStream.read()) != -1) {
                        lastIndex++;
                        game.resourceBuffer[lastIndex] = (byte) (b & 0xFF);
                    }
                } catch (IOException e) {
                    // read error: keep what was loaded so far
                } finally {
                    dmtStream.close();
                }
            }
        } catch (Exception mapLoadError) {
            return loaded;
        }
        recordStore = null;
        return loaded;
    }

    /**
     * Adjusts by i either the text scroll position or the ammo count under the cursor (mode 135).
     * Ammo is capped by the byteTable entry for bonusIndex.
     */
    private void adjustValue(int i) {
        if (actionActive || (FontSettings.useSystemFont && mode == 137)) {
            // The upper bound is contentHeight - viewHeight. If the content is shorter than the
            // view, this bound is negative, and what results depends on how clamp orders its
            // checks.
            battleView.firstVisible = BattleAi.clamp(battleView.firstVisible + i, 0, battleView.totalCount - battleView.visibleCount);
        } else if (mode == 135) {
            ammoCounts[cursor] = (byte) BattleAi.clamp(ammoCounts[cursor] + i, 0, byteTable[dataOffsets[130] + bonusIndex]);
        }
    }

    /**
     * Applies a detail level: 0 turns effects off, 1 or above turns effects on, and 2 or above
     * adds smooth scrolling and high quality. lowQuality is 1 only at level 0.
     */
    private void setLevel(int mapIndex, int level) {
        game.productY = (byte) level;
        game.softTiles = level >= 2;
        game.musicOn = level >= 2;
        game.vibrateOn = level >= 1;
        game.tutorialSeen = level >= 1;
        game.optionEnabled = level >= 1;
        game.hasFrame = level >= 1;
        game.extraOptionEnabled = level >= 1;
        game.mode = (byte) (level >= 1 ? 0 : 1);
        if (pendingAction == 1) {
            // At level 2 or above on maps 0–1, every projectile with flight left (unitGoalRow above
            // unitGoalCol) has unitGoalRow raised by the gap, and its steps are halved. For example,
            // unitGoalRow 6 with unitGoalCol 2 becomes 10.
            if (mapIndex <= 1 && level >= 2) {
                for (int i = 0; i < 400; i++) {
                    int deltaE = map.unitGoalRow[i] - map.unitGoalCol[i];
                    if (deltaE > 0) {
                        // The sum is cast back to byte, so a unitGoalRow above 127 wraps negative.
                        map.unitGoalRow[i] = (byte) (deltaE + map.unitGoalRow[i]);
                        map.unitTimer[i] /= 2;
                        map.unitGroup[i] /= 2;
                    }
                }
            }
            // On map 2 at level 1 or below, the change runs the other way: half the gap is removed
            // and the steps double. For example, unitGoalRow 6 with unitGoalCol 2 becomes 4.
            if (mapIndex == 2 && level <= 1) {
                for (int i = 0; i < 400; i++) {
                    int deltaE = map.unitGoalRow[i] - map.unitGoalCol[i];
                    if (deltaE > 0) {
                        map.unitGoalRow[i] -= deltaE / 2;
                        map.unitTimer[i] *= 2;
                        map.unitGroup[i] *= 2;
                    }
                }
            }
        }
        if (level == 0) {
            map.viewRows = (byte) (GameScreen.rowCount - BattleAi.sharedMode);
        }
        // This assignment always runs, so it overwrites the level-0 value set just above it.
        map.viewRows = GameScreen.rowCount;
        if (pendingAction == 1) {
            // Keeps the scroll row within state - rowCount after the visible row count
            // changes.
            map.viewRow = (byte) Math.min(map.viewRow, map.state - GameScreen.rowCount);
        }
        // A frame value of -100 is put well below the valid range, presumably so that later frame
        // comparisons restart. Only the assignment itself is shown here.
        actionSource = -100;
    }

    /**
     * Callback per layout element. touchType selects the element: 0 label, 1/2 text-box corners,
     * 3/4 scroll arrows, 5 bonus sprite, 15 hit bounds. eventType chooses between the variants of
     * each element.
     */
    private void handleTouch(int touchType, int eventType, int padding, int touchX, int touchY) {
        int currentFrame = -1;
        if (currentState < 0 && hasDefeatSeen) {
            // The text index is chosen from whichever range animFrame falls in, and the subtracted
            // base offsets each range to zero. For example, animFrame 90 gives 63 + 5 = 68, and 93
            // gives 63 + 8 + 7 = 78. Any animFrame outside all ranges leaves -1, meaning no label.
            currentFrame = tileData[-cursorX + 5656] + 63;
        } else if (currentState == 17 || animFrame < 12) {
            currentFrame = byteTable[dataOffsets[82] + currentState] + 0;
        } else if (animFrame < 101 && (animFrame < 22 || animFrame >= 61)) {
            if (animFrame < 85) {
                currentFrame = byteTable[dataOffsets[82] + animFrame - 12 + 19];
            } else if (animFrame < 94) {
                currentFrame = (animFrame + 63) - 85 + (((animFrame - 85) == 8) ? 7 : 0);
            } else if (animFrame < 101) {
                currentFrame = (animFrame + 49) - 94;
            }
        }
        boolean hasFrame = currentFrame >= 0;
        if (currentState == ACTION_ATTACK) {
            hasFrame = pendingText != null;
        }
        switch (touchType) {
            case 0:
                if (hasFrame) {
                    if (eventType == 0) {
                        if (currentState != ACTION_ATTACK) {
                            Fonts.addTextItem(touchX, touchY, 1, currentFrame);
                        } else {
                            Fonts.addLabel(touchX, touchY, 1, pendingText, -1);
                        }
                    } else if (eventType == 1) {
                        drawSpriteAt(padding, touchX, touchY);
                    }
                }
                break;
            case 1:
                // Only the corner matching whether a label exists sets the text-box origin, so the
                // box starts below the label when there is one.
                if ((hasFrame && eventType == 1) || (!hasFrame && eventType == 0)) {
                    if (needsRedraw2) {
                        cursorX2 = touchX;
                        cursorY2 = touchY;
                    }
                }
                break;
            case 2:
                if (needsRedraw2) {
                    deltaX = touchX - cursorX2;
                    // Box size is the distance from the stored origin to this corner. The box is
                    // rebuilt only while needsRedraw2 is set, and the flag is then cleared.
                    deltaY = touchY - cursorY2;
                    if (currentState == ACTION_ATTACK) {
                        if (messageText != null) {
                            battleView.layoutText(cursorX2, cursorY2,
                                    deltaX, deltaY, messageText,
                                    3);
                        } else {
                            Fonts.clearLabels();
                        }
                    } else {
                        battleView.layoutTable(cursorX2, cursorY2, deltaX, deltaY,
                                currentState != 17 && currentState != 15 ? 1 : 2,
                                animFrame,
                                currentState == 17 ? 0
                                        : (animFrame >= 12 && animFrame < 61
                                                && currentState != 30
                                                && currentState != 31)
                                                || animFrame == 126
                                                        ? 3
                                                        : 1);
                    }
                    // Clearing here means the box is rebuilt only once per redraw request, while
                    // draw still runs every time.
                    needsRedraw2 = false;
                }
                battleView.paintLabels(layers[layerIndex]);
                break;
            case 3:
                if (!battleView.atBottom) {
                    if (eventType == 0) {
                        placeGroup(padding, touchX, touchY);
                    } else if (cellFlags[13] >= 0) {
                        placeUnit(padding, touchX, touchY, cellFlags[13], -1);
                    }
                }
                break;
            case 4:
                if (!battleView.atTop) {
                    if (eventType == 0) {
                        placeGroup(padding, touchX, touchY);
                    } else if (cellFlags[12] >= 0) {
                        placeUnit(padding, touchX, touchY, cellFlags[12], -1);
                    }
                }
                break;
            case 5:
                if (currentState == 30 || currentState == 31) {
                    if (FontSettings.useSystemFont) {
                        // In large-font mode the bonus sprite is moved 14 pixels lower.
                        touchY += 14;
                    }
                    drawSpriteAt(bonusIndex + padding, touchX, touchY);
                }
                break;
            case 15:
                // Index 8 holds the first variant's bounds and index 2 the other's. Width and
                // height come from textTable rows 3 and 4 for the sprite.
                int boundsIndex = eventType == 0 ? 8 : 2;
                bounds[0][boundsIndex] = touchX;
                bounds[1][boundsIndex] = touchY;
                bounds[2][boundsIndex] = game.textTable[3][padding];
                bounds[3][boundsIndex] = game.textTable[4][padding];
                break;
        }
    }

    private void moveSelection(int direction) {
        if (mode == 137) {
            // In mode 137 the cursor moves one free slot at a time, |direction| times. A step with
            // no free slot leaves the cursor unchanged.
            if (tileData[-cursorX + 6868] < 0 && direction != 0) {
                for (int i = 0; i < Math.abs(direction); i++) {
                    if (findFreeSlot(cursor, direction / Math.abs(direction)) >= 0) {
                        cursor = findFreeSlot(cursor, direction / Math.abs(direction));
                        needsRedraw2 = true;
                    }
                }
            }
        } else if (mode != 140 && mode != 139) {
            // This clamp needs unitCount of at least 1, otherwise the upper bound becomes -1.
            cursor = BattleAi.clamp(cursor + direction, 0, unitCount - 1);
        }
    }

    private void drawTiles(int centerX, int centerY) {
        // Walks the linked list of objects in this cell. The heads are offset by 1 so that a
        // border ring around the map can be indexed with -1.
        for (short cellIndex = map.layers[centerY + 1][centerX + 1]; cellIndex >= 0; cellIndex = map.unitIds[cellIndex]) {
            int drawX = ((centerX * 30) + map.unitCol[cellIndex] + 15) - 90;
            // Projectiles rise by unitFlags scaled by the share of flight time (unitGoalRow) left after
            // their age (unitGoalCol). When unitGoalCol = unitGoalRow + 1 the rise is 0; at age 0 the
            // whole height applies. For example, 10, 3 and 1 give 10·3/4 = 7.
            int drawY = (((centerY * 20) + map.unitRow[cellIndex])
                    - ((map.unitFlags[cellIndex] * (((map.unitGoalRow[cellIndex] + 1) - map.unitGoalCol[cellIndex])))
                    / (map.unitGoalRow[cellIndex] + 1))) + 10 - 60 - 10;
            switch (byteTable[dataOffsets[48] + map.unitMorale[cellIndex]]) {
                case 0:
                    drawSpriteAt(
                            (byteTable[dataOffsets[49] + map.unitMorale[cellIndex]] * 32)
                                    + 1277 + map.unitPath[cellIndex],
                            drawX, drawY);
                    break;
                case 1:
                    drawSpriteAt(
                            (byteTable[dataOffsets[49] + map.unitMorale[cellIndex]] * 32)
                                    + 1341 + map.unitPath[cellIndex],
                            drawX, drawY);
                    break;
                case 2:
                    if ((1 << map.unitMorale[cellIndex] & 0) != 0) {
                        drawY -= byteTable[dataOffsets[50] + 15 - map.unitGoalRow[cellIndex]
                                + (map.unitGoalCol[cellIndex] * 2)]
                                - byteTable[dataOffsets[50] + 15 - map.unitGoalRow[cellIndex]];
                    }
                    if (map.sideUnitLists[1][0][cellIndex] >= 0) {
                        drawSpriteAt(
                                (byteTable[dataOffsets[49] + map.unitMorale[cellIndex]] * 16)
                                        + 1405 + map.unitPath[cellIndex],
                                drawX, drawY);
                    }
                    if (byteTable[dataOffsets[49] + map.unitMorale[cellIndex]] == 0) {
                    }
                    // collect up to 7 points along the path segments, in sevenths of each segment
                    int connectDrawDenominator = 4 / (game.softTiles ? 1 : 2);
                    int roadPixelX = connectDrawDenominator;
                    int roadPixelY = drawY;
                    int roadStartX = drawX;
                    int connectDirIndex = 0;
                    for (int i = 0; i < 4; i++) {
                        if (map.sideUnitLists[0][i][cellIndex] == 0
                                && map.sideUnitLists[1][i][cellIndex] == 0) {
                            break;
                        }
                        for (; roadPixelX < 7 && connectDirIndex < 7; connectDirIndex++) {
                            drawPoints[0][connectDirIndex] = (short) ((map.sideUnitLists[0][i][cellIndex]
                                    * roadPixelX) / 7 + roadStartX);
                            drawPoints[1][connectDirIndex] = (short) ((map.sideUnitLists[1][i][cellIndex]
                                    * roadPixelX) / 7 + roadPixelY);
                            roadPixelX += connectDrawDenominator;
                        }
                        roadPixelX -= 7;
                        roadStartX += map.sideUnitLists[0][i][cellIndex];
                        roadPixelY += map.sideUnitLists[1][i][cellIndex];
                    }
                    // When the first segment points up (path[1][0] < 0), the points are drawn in
                    // reverse order and the body is drawn last, so it overlaps the path. Otherwise
                    // the body is drawn first.
                    for (int connectIdx = (map.sideUnitLists[1][0][cellIndex] >= 0
                            ? 0 : connectDirIndex - 1);
                            ((map.sideUnitLists[1][0][cellIndex] >= 0
                                    && connectIdx < connectDirIndex)
                                    || (map.sideUnitLists[1][0][cellIndex] < 0
                                            && connectIdx >= 0));
                            connectIdx += (map.sideUnitLists[1][0][cellIndex] >= 0 ? 1 : -1)) {
                        drawSpriteAt(
                                (byteTable[dataOffsets[49] + map.unitMorale[cellIndex]] * 7)
                                        + 1440 + connectIdx,
                                drawPoints[0][connectIdx],
                                drawPoints[1][connectIdx]);
                    }
                    if (map.sideUnitLists[1][0][cellIndex] < 0) {
                        drawSpriteAt(
                                (byteTable[dataOffsets[49] + map.unitMorale[cellIndex]] * 16)
                                        + 1405 + map.unitPath[cellIndex],
                                drawX, drawY);
                    }
                    break;
                case 3:
                    placeUnit(59,
                            map.unitCol[cellIndex] + (centerX * 30),
                            map.unitRow[cellIndex] + (centerY * 20),
                            map.unitGoalCol[cellIndex] - 1, cellIndex);
                    break;
            }
        }
    }

    /**
     * Draws the scrolling menu list.
     */
    private void drawList(int listId, int selected, int padding, int layout, int x) {
        switch (listId) {
            case 0:
                if (byteTable[dataOffsets[82] + currentState] >= 0) {
                    switch (selected) {
                        case 0:
                            if (currentState == ACTION_ITEM) {
                                if (menuText != null) {
                                    Fonts.addLabel(layout, x, 1, menuText, -1);
                                }
                            } else {
                                if (currentState == 1) {
                                    Fonts.addIcon(layout, x, 1, 51);
                                } else {
                                    Fonts.addTextItem(layout, x, 1,
                                            byteTable[dataOffsets[82] + currentState] + 0);
                                }
                            }
                            break;
                        case 1:
                            drawSpriteAt(padding, layout, x);
                            break;
                    }
                }
                break;
            case 1:
                if (modal) {
                    if (currentState == ACTION_ITEM) {
                        if (menuText != null) {
                            cursorY2 = x;
                        }
                    }
                    if (byteTable[dataOffsets[82] + currentState] >= 0) {
                        if (selected == 1) {
                            cursorY2 = x;
                        }
                    } else if (selected == 0) {
                        cursorY2 = x;
                    }
                }
                break;
            case 2:
                if (modal) {
                    deltaY = x - cursorY2;
                    if (game.maxProductY == game.minProduct && currentState == 11) {
                        unitCount = 1;
                    } else if (currentState == ACTION_ITEM) {
                        unitCount = menuItems.length;
                    } else {
                        // The item count for a menu is the difference between consecutive start
                        // offsets in its table, so each menu's entries must follow on from the
                        // previous menu's.
                        unitCount = byteTable[dataOffsets[81] + currentState + 1]
                                - byteTable[dataOffsets[81] + currentState];
                        // In the main menu, the last table entry is swapped for optional store,
                        // SMS and Crypto entries. The limits record the row each optional entry
                        // takes: the store is at row 2, and each later one follows the previous.
                        if (currentState == 0) {
                            unitCount--;
                            int specialEntries = 0;
                            if (GameConfig.storeUrl != null) {
                                unitCount++;
                                specialEntries++;
                                friendlyLimit = 2;
                            }
                            if (GameConfig.smsTariff != null) {
                                unitCount++;
                                specialEntries++;
                                enemyLimit = specialEntries + 1;
                            }
                            if (Crypto.isEnabled()) {
                                unitCount++;
                                specialEntries++;
                                allyLimit = specialEntries + 1;
                            }
                        }
                    }
                    // If all the rows exceed the box height, the list is top-aligned and only
                    // deltaY / quoteCode rows are shown. Otherwise it is centred vertically.
                    baseY2 = unitCount * quoteCode - 5;
                    if (baseY2 > deltaY) {
                        baseY2 = cursorY2 + 2;
                        columnCount = deltaY / quoteCode;
                    } else {
                        baseY2 = cursorY2 + ((deltaY - baseY2) / 2) + 2;
                        columnCount = unitCount;
                    }
                    if (cursor >= unitCount) {
                        cursor = 0;
                    }
                    if (scrollOffset2 > cursor) {
                        scrollOffset2 = cursor;
                    }
                    if (scrollOffset2 + columnCount > unitCount) {
                        scrollOffset2 = Math.max(0, unitCount - columnCount);
                    }
                    modal = false;
                }
                // indexOffset converts a screen row into a table index by subtracting the optional
                // entries that sit above the current scroll position.
                int indexOffset = 0;
                if (currentState == 0) {
                    if (GameConfig.storeUrl != null && scrollOffset2 > friendlyLimit) {
                        indexOffset--;
                    }
                    if (GameConfig.smsTariff != null && scrollOffset2 > enemyLimit) {
                        indexOffset--;
                    }
                    if (Crypto.isEnabled() && scrollOffset2 > allyLimit) {
                        indexOffset--;
                    }
                }
                int drawCount = 0;
                for (int i = 0; i < columnCount; i++) {
                    int drawY = (baseY2 + ((quoteCode * drawCount) - 0))
                            - (actionType != 0 && (cursor == scrollOffset2 + drawCount
                                    || cursor + actionType == scrollOffset2 + drawCount) ? actionType : 0);
                    if (currentState == 0 && GameConfig.storeUrl != null
                            && scrollOffset2 + i == friendlyLimit) {
                        Fonts.addTextItem(120, drawY, 1, 4);
                        if (scrollOffset2 + drawCount == cursor) {
                            neutralLimit = Fonts.fontTables[0].measure(Fonts.textTables[0][4]);
                        }
                    } else if (currentState == 0 && GameConfig.smsTariff != null
                            && scrollOffset2 + i == enemyLimit) {
                        Fonts.addIcon(120, drawY, 1, 0);
                        if (scrollOffset2 + drawCount == cursor) {
                            neutralLimit = Fonts.fontTables[0].measure(Fonts.textTables[3][0]);
                        }
                    } else if (currentState == 0 && Crypto.isEnabled()
                            && scrollOffset2 + i == allyLimit) {
                        Fonts.addIcon(120, drawY, 1, 35);
                        if (scrollOffset2 + drawCount == cursor) {
                            neutralLimit = Fonts.fontTables[0].measure(Fonts.textTables[3][35]);
                        }
                    } else {
                        if (currentState == 0
                                && scrollOffset2 + i == (unitCount - 1)) {
                            indexOffset++;
                        }
                        itemText = null;
                        int iconIndex = -1;
                        if (currentState == ACTION_ITEM) {
                            itemText = menuItems[(scrollOffset2 + indexOffset)];
                        } else {
                            iconIndex = (byteTable[dataOffsets[80]
                                    + byteTable[dataOffsets[81] + currentState]
                                    + indexOffset + scrollOffset2] + 0)
                                    + (currentState == 11
                                            ? indexOffset == 0
                                                    ? (MusicPlayer.soundEnabled
                                                            ? (byte) 1 : (byte) 0)
                                                    : game.productY
                                            : (byte) 0);
                        }
                        if (itemText != null) {
                            Fonts.addLabel(120, drawY, 1, itemText, -1);
                            if (scrollOffset2 + drawCount == cursor) {
                                neutralLimit = Fonts.fontTables[0].measure(itemText);
                            }
                            itemText = null;
                        } else if (iconIndex > -1) {
                            Fonts.addTextItem(120, drawY, 1, iconIndex);
                            if (scrollOffset2 + drawCount == cursor) {
                                neutralLimit = Fonts.fontTables[0].measure(Fonts.textTables[0][iconIndex]);
                            }
                        }
                        indexOffset++;
                    }
                    if (scrollOffset2 + drawCount == cursor) {
                        if (actionType != 0) {
                            // While the cursor moves between rows, the highlight width is averaged
                            // with the previous one to ease the change. The result is capped at
                            // 139.
                            cursorCenter = (neutralLimit + cursorCenter) / 2;
                        } else {
                            cursorCenter = neutralLimit;
                        }
                        if (cursorCenter > 139) {
                            cursorCenter = 139;
                        }
                    }
                    drawCount++;
                }
                break;
            case 3:
                if (scrollOffset2 + columnCount < unitCount || cursor < unitCount - 1) {
                    if (selected == 0) {
                        placeGroup(padding, layout, x);
                    } else if (cellFlags[13] >= 0) {
                        placeUnit(padding, layout, x, cellFlags[13], -1);
                    }
                }
                break;
            case 4:
                if (scrollOffset2 > 0 || cursor > 0) {
                    if (selected == 0) {
                        placeGroup(padding, layout, x);
                    } else if (cellFlags[12] >= 0) {
                        placeUnit(padding, layout, x, cellFlags[12], -1);
                    }
                }
                break;
            case 15:
                int idx = selected == 0 ? 8 : 2;
                bounds[0][idx] = layout;
                bounds[1][idx] = x;
                bounds[2][idx] = game.textTable[3][padding];
                bounds[3][idx] = game.textTable[4][padding];
                break;
        }
    }

    private void scrollList(int direction) {
        // Bit (state & 7) of byte (state >> 3) in table 89 marks states that scroll as text. Other
        // states scroll by list rows, and the cursor follows the top row.
        if ((byteTable[dataOffsets[89] + (currentState >> 3)] & 1 << (currentState & 7)) == 0) {
            scrollOffset2 = BattleAi.clamp(scrollOffset2 + direction, 0, unitCount - columnCount);
            cursor = scrollOffset2;
        } else {
            battleView.firstVisible = BattleAi.clamp(battleView.firstVisible + direction, 0, battleView.totalCount - battleView.visibleCount);
        }
    }

    private void scrollMap(int dx, int dy) {
        if (dx < 0 && map.viewCol > 0) {
            map.viewCol--;
            // Shifting left scrolls the grid one column right; the loop runs from the high end so
            // each cell is copied before it is overwritten. Column 0 is then cleared to -1 as the
            // newly exposed column.
            for (int col = 10; col > 0; col--) {
                for (int row = 0; row < GameScreen.rowCount + 2; row++) {
                    effectGrid[row][col] = effectGrid[row][col - 1];
                }
            }
            for (int row = 0; row < GameScreen.rowCount + 2; row++) {
                effectGrid[row][0] = -1;
            }
            // Active effects (slot row 1 not -1) keep their cell position in view coordinates, so
            // the column index moves by one. Once it reaches 11 the effect is off the 11-column
            // grid and both its row 1 and row 6 entries are set to -1.
            for (int slot = 0; slot < 50; slot++) {
                if (effectData[1][slot] != -1) {
                    effectData[2][slot]++;
                    if (effectData[2][slot] >= 11) {
                        effectData[6][slot] = -1;
                        effectData[1][slot] = -1;
                    }
                }
            }
            if (game.softTiles) {
                game.panX = -15;
            }
            // The first scroll in a step records its direction (0 left, 1 right, 2 up, 3 down). A
            // second direction in the same call turns animState into 4.
            animState = animState == -1 ? (byte) 0 : (byte) 4;
        }
        // The right limit is viewCol + 8 < mode (the map width), which treats 8 columns as the visible span.
        // The effect grid still holds 11 columns.
        if (dx > 0 && map.viewCol + 8 < map.mode) {
            map.viewCol++;
            // The columns shift toward index 0 in ascending order, so each source is read before
            // it is overwritten. Column 10 is then cleared.
            for (int col = 0; col < 10; col++) {
                for (int row = 0; row < GameScreen.rowCount + 2; row++) {
                    effectGrid[row][col] = effectGrid[row][col + 1];
                }
            }
            for (int row = 0; row < GameScreen.rowCount + 2; row++) {
                effectGrid[row][10] = -1;
            }
            for (int slot = 0; slot < 50; slot++) {
                if (effectData[1][slot] != -1) {
                    effectData[2][slot]--;
                    if (effectData[2][slot] < 0) {
                        effectData[6][slot] = -1;
                        effectData[1][slot] = -1;
                    }
                }
            }
            if (game.softTiles) {
                game.panX = 15;
            }
            animState = animState == -1 ? (byte) 1 : (byte) 4;
        }
        // The effect grid has rowCount + 2 rows, and the rows shift downward from the bottom.
        // With rowCount = 8, rows 9 down to 1 take their upper neighbour and row 0 is cleared.
        if (dy < 0 && map.viewRow > 0) {
            map.viewRow--;
            for (int col = 0; col < 11; col++) {
                for (int row = GameScreen.rowCount + 1; row > 0; row--) {
                    effectGrid[row][col] = effectGrid[row - 1][col];
                }
            }
            for (int col = 0; col < 11; col++) {
                effectGrid[0][col] = -1;
            }
            for (int slot = 0; slot < 50; slot++) {
                if (effectData[1][slot] != -1) {
                    effectData[3][slot]++;
                    if (effectData[3][slot] >= GameScreen.rowCount + 2) {
                        effectData[6][slot] = -1;
                        effectData[1][slot] = -1;
                    }
                }
            }
            if (game.softTiles) {
                game.panY = -10;
            }
            animState = animState == -1 ? (byte) 2 : (byte) 4;
        }
        // Downward scrolling is bounded by map.viewRows, while the grid loops use
        // GameScreen.rowCount. The two agree only after setLevel has copied one into the other.
        if (dy > 0 && map.viewRow + map.viewRows < map.state) {
            map.viewRow++;
            for (int col = 0; col < 11; col++) {
                for (int row = 0; row < GameScreen.rowCount + 1; row++) {
                    effectGrid[row][col] = effectGrid[row + 1][col];
                }
            }
            for (int col = 0; col < 11; col++) {
                effectGrid[GameScreen.rowCount + 1][col] = -1;
            }
            for (int slot = 0; slot < 50; slot++) {
                if (effectData[1][slot] != -1) {
                    effectData[3][slot]--;
                    if (effectData[3][slot] < 0) {
                        effectData[6][slot] = -1;
                        effectData[1][slot] = -1;
                    }
                }
            }
            if (game.softTiles) {
                game.panY = 10;
            }
            animState = animState == -1 ? (byte) 3 : (byte) 4;
        }
    }


	// Screen logic: draws HUD, option, menu and action-slot entries, downloads packs, loads levels and resets state.
	private void handleCommand(int commandCode, int byteValue, int intValue, int localPlayerX, int localPlayerY) {
		// The text id base is found through two tables: the entry for currentLevel2 gives an offset
		// into the second table, and levelStep is then added.
		int textBase = this.byteTable[this.dataOffsets[141] + this.byteTable[this.dataOffsets[139] + this.currentLevel2] + this.levelStep];
		switch (commandCode) {
		case 0: {
			if (this.lastStep == 0 && byteValue == 0) {
				this.placeGroup(textBase + intValue, localPlayerX, localPlayerY);
			} else if (this.lastStep < 0 && byteValue == 1) {
				// A negative lastStep maps to frame -lastStep - 1, so -1 gives frame 0. A lastStep
				// above 1 maps to lastStep - 1, so 3 gives 2. A lastStep of 1 draws nothing.
				this.placeUnit(textBase + intValue, localPlayerX, localPlayerY, -this.lastStep - 1, -1);
			} else if (this.lastStep > 1 && byteValue == 2) {
				this.placeUnit(textBase + intValue, localPlayerX, localPlayerY, this.lastStep - 1, -1);
			}
			break;
		}
		case 1:
			// Command 1 records the area's top-left corner. Command 2 turns the next point into a
			// size, so 1 must come before 2 within a pass.
			if (this.needsRedraw2) {
				this.cursorX2 = localPlayerX;
				this.cursorY2 = localPlayerY;
			}
			break;
		case 2: {
			if (this.needsRedraw2) {
				this.deltaX = localPlayerX - this.cursorX2;
				this.deltaY = localPlayerY - this.cursorY2;
				this.battleView.layoutTable(this.cursorX2, this.cursorY2, this.deltaX, this.deltaY, 2, this.animFrame, 0);
				// The area is set only once. Clearing the flag means later passes only render.
				this.needsRedraw2 = false;
			}
			this.battleView.paintLabels(this.layers[this.layerIndex]);
			break;
		}
		case 3:
			// The down marker is hidden once the view is at the bottom.
			if (!this.battleView.atBottom) {
				if (byteValue == 0) {
					this.drawSpriteAt(intValue, localPlayerX, localPlayerY);
				} else if (this.cellFlags[13] >= 0) {
					this.placeUnit(intValue, localPlayerX, localPlayerY, this.cellFlags[13], -1);
				}
			}
			break;
		case 4:
			// The up marker is hidden once the view is at the top.
			if (!this.battleView.atTop) {
				if (byteValue == 0) {
					this.drawSpriteAt(intValue, localPlayerX, localPlayerY);
				} else if (this.cellFlags[12] >= 0) {
					this.placeUnit(intValue, localPlayerX, localPlayerY, this.cellFlags[12], -1);
				}
			}
			break;
		case 15: {
			// records the element's position and frame size as a touch area
			int boundsIndex;
			if (byteValue == 0) {
				boundsIndex = 8;
			} else {
				boundsIndex = 2;
			}

			// Rows 0..3 of bounds hold x, y, width and height, and the column is the touch-area
			// slot. Each draw pass overwrites the slot.
			this.bounds[0][boundsIndex] = localPlayerX;
			this.bounds[1][boundsIndex] = localPlayerY;
			this.bounds[2][boundsIndex] = this.game.textTable[3][intValue];
			this.bounds[3][boundsIndex] = this.game.textTable[4][intValue];
			break;
		}
		case 5:
			if (FontSettings.useSystemFont) {
				--localPlayerY;
			}
			Fonts.addTextItem(localPlayerX, localPlayerY, 0, 97 + textBase);
			break;
		case 6:
			Fonts.addTextItem(localPlayerX, localPlayerY, 0, 101 + textBase);
			break;
		case 7:
			if (FontSettings.useSystemFont) {
				localPlayerY += 4;
			}
			Fonts.addTextItem(localPlayerX, localPlayerY, 0, 105 + textBase);
		}
	}

	static int nextSeed() {
		// Math.abs of a remainder in -98110..98110 gives 0..98110, so the result always lies in
		// 199876..298986.
		return Math.abs(BattleScreen.random.nextInt() % 98111) + 199876;
	}

	private void enterState(final int mode) {
		this.actionCode2 = mode;
		if (Crypto.isAvailable()) {
			// actionCode2 is stored before either branch runs, so the action that follows can read
			// it.
			this.performAction(Crypto.getInstance(), false);
		} else {
			this.switchScreen(ACTION_MAGIC, true);
		}
	}

	private void drawStatus(final int kind, final int sub, final int arg, int x, int y) {
		// Kind 6 is drawn only outside state 12, and every other kind only in state 12. That makes
		// the later currentState == 12 test in case 0 always true.
		if ((kind == 6 && this.currentState == 12) || (kind != 6 && this.currentState != 12)) {
			return;
		}
		switch (kind) {
		case 0: {
			if (sub == 0) {
				Fonts.addTextItem(x, y, 0, 109);
				return;
			}
			if (sub != 1) {
				if (sub == 2 || sub == 3 || sub == 4 || sub == 5 || sub == 6) {
					if (this.currentState == 12) {
						this.placeGroup(arg, x, y);
					}
					return;
				}
				return;
			}
			// Each frameCounter tick counts as 100 ms. For example, 3725 ticks is 372500 ms, which
			// shows as "00:06:12". The multiply overflows int once frameCounter passes about 21
			// million.
			final int seconds = this.game.frameCounter * 100 / 1000 % 60;
			final int minutes = this.game.frameCounter * 100 / 60000 % 60;
			final int hours = this.game.frameCounter * 100 / 3600000;
			Fonts.addLabel(x, y, 2, new StringBuilder().append(hours < 10 ? "0" : "").append(hours).append((minutes < 10) ? ":0" : ":").append(minutes).append((seconds < 10) ? ":0" : ":").append(seconds).toString(), -1);
			return;
		}
		case 1: {
			if (sub == 0) {
				Fonts.addTextItem(x, y, 1, 110);
				return;
			}
			if (sub != 1) {
				return;
			}
			Fonts.addLabel(x, y, 0, "" + this.game.effectTable[this.game.lastState][5], -1);
			return;
		}
		case 2: {
			Fonts.addLabel(x, y, 2, "" + this.game.effectTable[this.game.lastState][6], -1);
			return;
		}
		case 3: {
			if (sub == 0) {
				Fonts.addTextItem(x, y, 1, 111);
				return;
			}
			if (sub != 1) {
				return;
			}
			Fonts.addLabel(x, y, 0, "" + this.game.effectTable[this.game.lastState][7], -1);
			return;
		}
		case 4: {
			Fonts.addLabel(x, y, 2, "" + this.game.effectTable[this.game.lastState][8], -1);
			return;
		}
		case 5: {
			if (sub == 0) {
				Fonts.addTextItem(x, y, 0, 112);
				return;
			}
			if (sub != 1) {
				return;
			}
			Fonts.addLabel(x, y, 2, "" + this.game.effectTable[this.game.lastState][9], -1);
			return;
		}
		case 6: {
			if (sub == 0) {
				Fonts.addTextItem(x, y, 1, 79 + ((this.bonusRank == 0) ? this.chosenIndex : 7));
				return;
			}
			if (sub != 1) {
				return;
			}
			if (FontSettings.useSystemFont) {
				y += 5;
			}
			if (this.chosenIndex <= 6) {
				Fonts.addTextItem(x, y, 1, 87 + this.chosenIndex);
				return;
			}
			if (this.pendingName != null) {
				Fonts.addLabel(x, y, 1, this.pendingName, -1);
				return;
			}
			return;
		}
		case 7: {
			if (sub == 0) {
				Fonts.addTextItem(x, y, 0, 113);
				return;
			}
			if (sub != 1) {
				return;
			}
			Fonts.addLabel(x, y, 2, "" + this.game.effectTable[this.game.lastState][((this.bonusRank == 0) ? 10 : 9)], -1);
		}
		}
	}

	private void downloadPack(final int index) {
		// Column 0 must parse as an integer. A NumberFormatException is not caught by the handler
		// below.
		final int packId = Integer.parseInt(this.menuTable[0][index]);
		this.showDialog(null, Fonts.textTables[1][44], ACTION_NONE, false, false, 1, true, true);
		GameConfig.pause(500L);
		try {
			final byte[] data = Crypto.getInstance().fetch(packId);
			GameConfig.collectGarbage();
			this.finishLevel();
			// The pack is marked as fetched before the data is checked, so empty or null data
			// still sets the flag, and no dialog follows.
			this.menuTable[3][index] = "1";
			if (data != null && data.length > 0) {
				final String error = buildRecord(data, packId + 6);
				if (error == null) {
					this.itemList.addElement(new String[] { this.menuTable[0][index], this.menuTable[1][index] });
					// Only the first successful pack raises bonusIndex to 1 and queues the hint;
					// later packs leave it unchanged.
					if (this.bonusIndex < 1) {
						this.bonusIndex = 1;
						this.hintPending = true;
					}
					this.saveGame();
					this.showDialog(null, Fonts.textTables[1][46], ACTION_NONE, false, true, 0, false, true);
				}
				else {
					this.showDialog(Fonts.textTables[3][18], error, ACTION_NONE, false, true, 0, false, true);
				}
			}
		}
		catch (Crypto ex) {
			// Fetch failures show the exception message as the dialog body.
			this.showDialog(Fonts.textTables[3][18], ex.getMessage(), ACTION_NONE, false, true, 0, false, true);
		}
	}

	private void drawOption(final int kind, final int sub, final int arg, int x, int y) {
		if (kind == 0) {
			switch (sub) {
			case 0: {
				this.placeGroup(arg, x, y);
				break;
			}
			case 1: {
				switch (this.effectStep) {
				case 1:
				case 2:
				case 3: {
					// effectStep values 1..3 select frames 295..297. Value 4 selects 298 +
					// chosenIndex. Any other value draws nothing.
					this.placeUnit(this.effectStep + 295 - 1, x, y, this.effectFrame, -1);
					return;
				}
				case 4: {
					this.placeUnit(this.chosenIndex + 298, x, y, this.effectFrame, -1);
					return;
				}
				}
				break;
			}
			}
		}
		if (kind == 15) {
			int boundsIndex;
			if (sub == 0) {
				boundsIndex = 4;
			} else if (sub == 1) {
				boundsIndex = 6;
			} else {
				boundsIndex = 5;
			}

			this.bounds[0][boundsIndex] = x;
			this.bounds[1][boundsIndex] = y;
			this.bounds[2][boundsIndex] = this.game.textTable[3][arg];
			this.bounds[3][boundsIndex] = this.game.textTable[4][arg];
		}
	}

	public static final boolean isTampered() {
		final int seed = nextSeed();
		final int sum = BattleScreen.hashSeeds[0] + seed;
		return sum < 0 || sum - BattleScreen.hashSeeds[1] != seed;
	}

	public static final String nextCounter() {
		return "" + BattleScreen.hashSeeds[1]++;
	}

	private void drawMenuItem(final int kind, final int sub, final int arg, int x, int y) {
		switch (kind) {
		case 0: {
			Fonts.addLabel(x, y, 1, this.nameText, -1);
			break;
		}
		case 1:
		case 2:
		case 3: {
			// Kinds 1..3 are the visible rows; row kind shows option scrollOffset2 + kind - 1. Rows
			// past unitCount stay blank.
			if (this.unitCount < kind) {
				break;
			}
			switch (sub) {
			case 0: {
				if (this.cursor == this.scrollOffset2 + kind - 1) {
					this.placeGroup(arg, x, y);
					break;
				}
				break;
			}
			case 1:
			case 2:
			case 3: {
				// A flag of 1 replaces the third column with ">". A flag of 0 shows the label. A
				// flag of 2 or more shows no text there and draws the marker in sub 4 instead.
				if (sub == 3 && this.cellFlags2[this.scrollOffset2 + kind - 1] == 1) {
					Fonts.addLabel(x, y, 2, ">", 0);
					break;
				}
				if (sub != 3 || this.cellFlags2[this.scrollOffset2 + kind - 1] == 0) {
					// Sub 1 uses font 1, sub 2 uses font 0 and sub 3 uses font 2.
					Fonts.addLabel(x, y, (sub == 1) ? 1 : ((sub == 2) ? 0 : 2), this.labelGrid[sub - 1][this.scrollOffset2 + kind - 1], -1);
					break;
				}
				break;
			}
			case 4: {
				if (this.cellFlags2[this.scrollOffset2 + kind - 1] < 2) {
					break;
				}
				this.placeGroup(arg, x, y);
				break;
			}
			}
			break;
		}
		case 4: {
			// The down arrow appears only while options remain below the visible window.
			if (this.scrollOffset2 + this.columnCount < this.unitCount) {
				if (sub == 0) {
					this.drawSpriteAt(arg, x, y);
					break;
				}
				if (this.cellFlags[13] >= 0) {
					this.placeUnit(arg, x, y, this.cellFlags[13], -1);
					break;
				}
				break;
			}
			break;
		}
		case 5: {
			// The up arrow appears only after scrolling down at least one option.
			if (this.scrollOffset2 <= 0) {
				break;
			}
			if (sub == 0) {
				this.drawSpriteAt(arg, x, y);
				break;
			}
			if (this.cellFlags[12] >= 0) {
				this.placeUnit(arg, x, y, this.cellFlags[12], -1);
				break;
			}
			break;
		}
		case 15: {
			int boundsIndex;
			if (sub == 0) {
				boundsIndex = 8;
			} else if (sub == 1) {
				boundsIndex = 2;
			} else if (sub == 2) {
				boundsIndex = 1;
			} else if (sub == 3) {
				boundsIndex = 3;
			} else {
				boundsIndex = 7;
			}

			this.bounds[0][boundsIndex] = x;
			this.bounds[1][boundsIndex] = y;
			// Only this width is read as unsigned, so stored values 128..255 stay positive.
			this.bounds[2][boundsIndex] = (this.game.textTable[3][arg] & 0xFF);
			this.bounds[3][boundsIndex] = this.game.textTable[4][arg];
		}
		}
	}

	private void reset() {
	    // Screen width is rounded down to a multiple of 40, but from width - 1. So 240 gives 200
	    // and 241 gives 240.
	    BattleScreen.maxHitHeight = (GameScreen.screenWidth - 1) / 40 * 40;
	    this.bestScore = 0;
	    this.cellCount = 0;
	    this.altIndex = 0;
	    this.lastLevel = 0;
	    this.chosenIndex = 0;
	    this.firstChoice = 0;
	    this.rankIndex = 0;
	    this.tick = 0;
	    this.attemptCount = 0;
	    this.bonusIndex = 0;
	    this.hasBonusSeen = false;
	    this.bonusRank = 0;
	    this.difficulty = 0;
	    this.hoverIndex = 0;
	    this.baseScore = 0;
	    this.blinkOn = true;
	    this.paused = false;
	    // -1 here means no effect frame.
	    this.effectFrame = -1;
	    this.effectStep = 0;
	    this.defaultCount = 10;
	    this.animState = 4;
	    this.cursorCol = 0;
	    this.cursorTileY = 0;
	    this.targetCol = 0;
	    this.targetRow = 0;
	    this.actionCode = 0;
	    this.cursorX = 0;
	    this.lastTarget = 0;
	    this.cursorSprite = 0;
	    this.animId = 0;
	    this.frameCount = 0;
	    this.scrollOffset = 0;
	    this.markerCol = 0;
	    this.markerRow = 0;
	    this.markerFrame = 0;
	    this.selectedUnit = 0;
	    this.canAttack = false;
	    this.markerSprite = 0;
	    this.layerIndex = 0;
	    this.mode = 0;
	    this.pendingTarget = 0;
	    this.alignment = 0;
	    this.actionActive = false;
	    this.keyDelay = -1;
	    this.baseX = 0;
	    this.baseY = 0;
	    this.flashFrame = 0;
	    this.cellWidth = 0;
	    this.cellHeight = 0;
	    this.currentPlayer = 0;
	    this.currentLevel = 0;
	    this.cursor = 0;
	    this.unitCount = 0;
	    this.actionPoints = 0;
	    this.baseY2 = 0;
	    this.scrollOffset2 = 0;
	    this.columnCount = 0;
	    this.cursorCenter = 0;
	    this.pendingAction = -1;
	    this.actionDelay = -1;
	    this.armyLimit = 0;
	    this.actionType = 0;
	    this.actionSource = 0;
	    this.actionTime = 0;
	    this.actionCharge = 0;
	    this.animFrame2 = 0;
	    // A reset always starts at state 27, with a redraw and the busy flag set.
	    this.currentState = 27;
	    this.modal = true;
	    this.busy = true;
	    this.optionCount = 0;
	    this.optionOffset = 0;
	    this.needsRedraw2 = true;
	    this.cursorX2 = 0;
	    this.cursorY2 = 0;
	    this.deltaX = 0;
	    this.deltaY = 0;
	    this.animFrame = 0;
	    this.actionIndex = 0;
	    this.cursorRow = 0;
	    this.armorId = 0;
	    this.lastDirtyLayer = 0;
	    this.flashTimer = 0;
	    this.canMove = false;
	    this.canRetreat = 0;
	    this.cameraX = 0;
	    this.cameraY = 0;
	    this.hitWidth = 0;
	    this.hitHeight = 0;
	    this.hitX = 0;
	    this.hitY = 0;
	    this.originCol = 0;
	    this.originRow = 0;
	    this.centerCol = 0;
	    this.centerRow = 0;
	    this.cellSize = 2;
	    this.cancelled = true;
	    this.currentLevel2 = 0;
	    this.levelStep = 0;
	    this.lastStep = 0;
	    this.statusC = 0;
	    this.extraFlag = 0;
	    this.lockIndex = 0;
	    this.gridX = 0;
	    this.nameText = "";
	    this.gridY = 0;
	    this.brushWidth = 0;
	    this.brushHeight = 0;
	    this.nameText = "";
	    this.bitPos = 0;
	    this.bitValue = 0;
	    this.bitCount = 0;
	    this.bitMask = 0;
	    this.bitBuffer = 0L;
	    this.hoverTile = 0;
	    this.frameIndex = 0;
	    this.hitFlash = 0;
	    this.scrollZoneLeft = 0;
	    this.scrollZoneTop = 0;
	    this.scrollZoneRight = 0;
	    this.scrollZoneBottom = 0;
	    this.pressX = 0;
	    this.pressY = 0;
	    this.dragging = false;
	}

	private void drawActionKey(final int kind, final int sub, final int arg, int x, int y) {
		switch (kind) {
		case 0: {
			// Each state has one bit in the table: byte currentState >> 3, bit currentState & 7.
			// For example, state 11 uses byte 1, bit 3. A clear bit hides the key unless one of
			// the per-state exceptions allows it.
			if (this.game.gameState == 0 && (this.byteTable[this.dataOffsets[90] + (this.currentState >> 3)] & 1 << (this.currentState & 7)) == 0 && (this.busy || sub > 0)
					&& (this.currentState != ACTION_ATTACK || !this.confirmFlag && this.autoRepeat) && (this.currentState != ACTION_ITEM || !BattleScreen.canConfirm) && (this.currentState != 3 || GameConfig.supportUrl == null)
					|| this.game.gameState == 0 && (this.currentState == ACTION_ATTACK && !this.confirmFlag && this.autoRepeat || this.currentState == ACTION_ITEM && !BattleScreen.canConfirm || this.currentState == 3 && GameConfig.supportUrl == null)
					|| sub > 0 && this.currentState == ACTION_ATTACK && !this.confirmFlag) {
				break;
			}
			if (sub == 2) {
				if (this.cellFlags[14] >= 0 && this.currentState != 3) {
					this.placeUnit(arg, x, y, this.cellFlags[14], -1);
				}
				break;
			}
			if (this.currentState == 3 && sub == 1) {
				Fonts.addLabel(x + 4, y + 3, 0, BattleScreen.ownedTag, -1);
				break;
			}
			this.placeGroup(((sub == 1 && this.mode == -1 && this.game.gameState == 1 && this.selectedUnit < 0) ? 1 : 0) + arg, x, y);
			break;
		}
		case 1: {
			// Same scheme as the confirm key, using the table at offset 91. Cancel is also hidden
			// in state 1 when nothing is selected, locked or pending.
			if (this.game.gameState == 0 && (this.byteTable[this.dataOffsets[91] + (this.currentState >> 3)] & 1 << (this.currentState & 7)) == 0 && (this.busy || sub > 0)
					&& (this.currentState != ACTION_ATTACK || !this.cancelFlag && this.autoRepeat) && (this.currentState != ACTION_ITEM || !BattleScreen.canCancel)
					|| this.game.gameState == 0 && (this.currentState == ACTION_ATTACK && !this.cancelFlag && this.autoRepeat || this.currentState == ACTION_ITEM && !BattleScreen.canCancel)
					|| sub > 0 && this.currentState == ACTION_ATTACK && !this.cancelFlag
					|| this.game.gameState == 1 && this.mode < 0 && this.cellHeight == 0 && this.selectedUnit < 0 && this.actionIndex < 0 && this.unitLists[0][50] <= 0) {
				break;
			}
			if (sub == 2) {
				if (this.cellFlags[15] >= 0) {
					this.placeUnit(arg, x, y, this.cellFlags[15], -1);
				}
				break;
			}
			this.placeGroup(((sub == 1 && this.selectedUnit < 0 && this.actionIndex < 0 && this.cellHeight == 0 && this.mode == -1 && this.game.gameState == 1 && this.unitLists[0][50] == 0) ? 1 : 0) + arg, x, y);
			break;
		}
		case 15: {
			// Sub 0 uses touch slot 10 and any other sub uses slot 11.
			final int boundsIndex = (sub == 0) ? 10 : 11;
			this.bounds[0][boundsIndex] = x;
			this.bounds[1][boundsIndex] = y;
			this.bounds[2][boundsIndex] = this.game.textTable[3][arg];
			this.bounds[3][boundsIndex] = this.game.textTable[4][arg];
			break;
		}
		}
	}

	private void drawSlot(int kind, final int sub, final int arg, int x, int y) {
		switch (kind) {
		case 1: {
			// The counter slot shows only while unitLists[0][50] is positive.
			if (this.unitLists[0][50] <= 0) {
				break;
			}
			switch (sub) {
			case 0: {
				this.placeGroup(arg, x, y);
				break;
			}
			case 1: {
				Fonts.addLabel(x, y, 1, "" + this.unitLists[0][50], -1);
				break;
			}
			}
			break;
		}
		default: {
			// Slot kinds 2..actionPoints+1 draw only while the slots are open.
			if (this.armed && kind <= this.actionPoints + 1) {
				switch (sub) {
				case 0: {
					if (kind == this.cursor) {
						this.placeGroup(arg, x, y);
						break;
					}
					break;
				}
				case 1: {
					// Only slot 2 offsets its sprite by canRetreat.
					this.drawSpriteAt(((kind == 2) ? this.canRetreat : (byte) 0) + arg, x, y);
					break;
				}
				case 2: {
					Fonts.addLabel(x, y, 0, "" + this.byteTable[this.dataOffsets[66] + kind], (kind == this.cursor) ? 2 : 1);
					break;
				}
				}
			}
			break;
		}
		case 0: {
			if (this.actionPoints <= 0) {
				break;
			}
			// When open, the frame is shifted by actionPoints, so each count has its own open frame.
			this.placeGroup(((this.armed) ? this.actionPoints : 0) + arg, x, y);
			break;
		}
		case 15: {
			// Sub 0 maps to slot 2, sub 1 to slot 4, sub 2 to slot 6.
			final int boundsIndex = sub * 2 + 2;
			this.bounds[0][boundsIndex] = x;
			this.bounds[1][boundsIndex] = y;
			this.bounds[2][boundsIndex] = this.game.textTable[3][arg];
			this.bounds[3][boundsIndex] = this.game.textTable[4][arg];
			break;
		}
		}
	}

	private boolean loadLevel() {
		this.map.resetState();
		this.chapter = 5;
		if (!this.loadLevel(this.chosenIndex)) {
			// On failure the dialog shows "10" followed by checkValues[2], and the level state is
			// left untouched.
			this.showDialog(Fonts.textTables[3][18], "10" + BattleScreen.checkValues[2], 0, false, true, 0, false, true);
			return false;
		}
		if (BattleScreen.startTime > BattleScreen.elapsedTime && (GameConfig.marketUrl != null || this.hasPlatformA || this.hasPlatformB || this.hasPlatformC || this.hasPlatformD || BattleAi.statusText == null)) {
			GameScreen.scaledWidth = 5;
			GameScreen.screenWidth = 5;
			this.game = null;
		}
		// chosenIndex is clamped to 7, so every index above 7 shares the last entry.
		this.comboTable[0] = this.byteTable[this.dataOffsets[129] + Math.min(this.chosenIndex, 7)];
		for (int i = 1; i < 6; ++i) {
			this.comboTable[i] = 0;
		}
		this.currentLevel = 0;
		// Slot icons and formation slots are reloaded from the tables on every load, replacing any
		// earlier changes.
		for (int j = 0; j < this.slotIconIds.length; ++j) {
			this.slotIconIds[j] = this.byteTable[this.dataOffsets[124] + j];
		}
		for (int k = 0; k < this.formationSlots.length; ++k) {
			this.formationSlots[k] = this.byteTable[this.dataOffsets[125] + k];
		}
		this.baseScore = 2;
		this.hoverIndex = 2;
		this.markerSprite = -1;
		this.actionCode = -1;
		this.animId = -1;
		this.lastTarget = 0;
		this.cursorX = 0;
		this.lastDirtyLayer = 0;
		this.mode = -1;
		this.keyDelay = -1;
		this.selectedUnit = -1;
		// These two values come from fixed offsets in tileData and must be set before
		// centerViewport runs.
		this.cursorCol = this.tileData[5253];
		this.cursorTileY = this.tileData[5354];
		this.centerViewport();
		this.actionIndex = -1;
		// Every cell flag starts at -1. Draw code treats a negative flag as nothing to place.
		for (int i = 0; i < this.cellFlags.length; ++i) {
			this.cellFlags[i] = -1;
		}
		this.cellHeight = 0;
		this.flashTimer = -1;
		this.game.effectTable[this.game.lastState][4] = 1000;
		this.lockIndex = -1;
		this.extraFlag = -1;
		this.currentLevel2 = -1;
		this.pendingTarget = -1;
		// Both bonus entries start at 20, and the multipliers start at 15 and 25.
		this.bonus[0] = (this.bonus[1] = 20);
		this.multipliers[0] = 15;
		this.multipliers[1] = 25;
		if (this.blinkOn) {
			// Only bits 0..47 of map.unlockedMask are checked, and each set bit applies its bonus
			// once.
			for (int bit = 0; bit < 48; ++bit) {
				if ((this.map.unlockedMask & 1L << bit) != 0x0L) {
					this.map.applyBonus(bit);
				}
			}
		}
		// Indices 0..6 have their own statusC value, and anything higher gets 32.
		switch (this.chosenIndex) {
		case 0:
			this.statusC = 1;
			break;
		case 1:
			this.statusC = 11;
			break;
		case 2:
			this.statusC = 15;
			break;
		case 3:
			this.statusC = 18;
			break;
		case 4:
			this.statusC = 20;
			break;
		case 5:
			this.statusC = 26;
			break;
		case 6:
			this.statusC = 28;
			break;
		default:
			this.statusC = 32;
			break;
		}
		this.hasBonusSeen = false;
		if (BattleScreen.startTime > BattleScreen.elapsedTime && (FontSettings.checksums[0] > 0 || FontSettings.checksums[1] > 0 || FontSettings.checksums[2] > 0 || FontSettings.checksums[3] > 0)) {
			this.game = null;
			this.map = null;
		}
		// The timer shown by drawStatus restarts from zero for each level.
		this.game.frameCounter = 0;
		this.gridX = -100;
		this.actionPoints = 0;
		this.needsRedraw = false;
		return true;
	}


	// Battle screen: map setup, per-frame state updates, player action handling
	// and cursor scrolling.
	private void loadMap() {
		this.map.mode = (byte)this.readBits(1);
		this.map.state = (byte)this.readBits(1);

		// Every cell within the map's width and height is reset before the runs are read. Cells
		// outside those bounds keep whatever the previous map left there.
		for(int row = 0; row < this.map.state; ++row) {
			for(int col = 0; col < this.map.mode; ++col) {
				this.cellFlags3[row][col] = 124;
				this.mapLayer[row][col] = 0;
			}
		}

		int tileset = this.readBits(1);
		this.tileGroups = this.game.tilesetGroups[tileset];
		this.tileBounds = this.game.tilesetBounds[tileset];
		int runCount = this.readBits(2);
		int fillCol = 0;
		int fillRow = 0;

		// tiles are stored as runs of (length, tile)
		for(int run = 0; run < runCount; ++run) {
			int runLength = this.readBits(1);
			int tile = this.readBits(1);

			for(int n = 0; n < runLength; ++n) {
				this.mapLayer[fillRow][fillCol] = (byte)tile;

				// pick a random variant within the tile's group
				for(int group = 0; group < 5; ++group) {
					// tileBounds holds ascending group boundaries, and group g covers tiles
					// tileBounds[g] up to but not including tileBounds[g+1]. The masked random value
					// is never negative, so the variant falls inside the same half-open range.
					if(this.mapLayer[fillRow][fillCol] >= this.tileBounds[group] && this.mapLayer[fillRow][fillCol] < this.tileBounds[group + 1]) {
						this.mapLayer[fillRow][fillCol] = (byte)((this.map.random.nextInt() & 0xffff) % (this.tileBounds[group + 1] - this.tileBounds[group]) + this.tileBounds[group]);
						break;
					}
				}

				// Tiles at or above tileBounds[13] mark their cell with 126 instead of the default
				// 124.
				if(this.mapLayer[fillRow][fillCol] >= this.tileBounds[13]) {
					this.cellFlags3[fillRow][fillCol] = 126;
				}

				// Runs fill the map row by row and may wrap across row ends. The total of all run
				// lengths must not exceed width * height.
				++fillCol;
				if(fillCol >= this.map.mode) {
					fillCol -= this.map.mode;
					++fillRow;
				}
			}
		}

		int objectCount = this.readBits(2);

		for(int n = 0; n < objectCount; ++n) {
			int index = this.readBits(1);
			int x = this.readBits(1);
			int y = this.readBits(1);
			int object = index + this.tileBounds[14];
			if(x >= 0 && y >= 0 && x < this.map.mode && y < this.map.state) {
				// The footprint spans textTable[18] columns and textTable[19] rows starting at
				// (x, y). Only the anchor is bounds-checked, so the whole footprint has to fit
				// inside the map.
				for(int cx = x; cx < this.game.textTable[18][this.tileGroups[object]] + x; ++cx) {
					for(int cy = y; cy < this.game.textTable[19][this.tileGroups[object]] + y; ++cy) {
						this.cellFlags3[cy][cx] = (short)(object >= this.tileBounds[13] && object < this.tileBounds[15] ? 126 : 125);
					}
				}

				// The anchor cell keeps object + 128 so the object index can be recovered by
				// subtracting 128. It is written after the footprint loop so the loop's 125/126
				// marks do not overwrite it.
				this.cellFlags3[y][x] = (short)(object + 128);
			}
		}

		// one bit per cell, 32 cells per word; a cleared bit removes the object mark of that cell
		for(int row = 0; row < this.map.state; ++row) {
			// Each row stores ceil(width / 32) words; for a width of 40 that is (40 - 1) / 32 + 1
			// = 2 words, covering columns 0..31 and 32..39.
			for(int word = 0; word < (this.map.mode - 1) / 32 + 1; ++word) {
				int bits = this.readBits(4);

				for(int col = word * 32; col < (word + 1) * 32 && col < this.map.mode; ++col) {
					// Bit order within a word is most significant first: column word*32 maps to
					// bit 31 and column word*32+31 to bit 0. Only marks in 101..1000 are cleared,
					// so the plain flags 0 and 124..126 stay as they are.
					if((1 << (word + 1) * 32 - 1 - col & bits) == 0 && this.cellFlags3[row][col] > 100 && this.cellFlags3[row][col] < 1001) {
						this.cellFlags3[row][col] = 0;
					}
				}
			}
		}

	}

	private void placeUnit(int group, int x, int y, int variant, int slot) {
		try {
			// Picks a frame inside the group's inclusive range spriteTable[5]..spriteTable[6] of the
			// group. With bounds 10..12 and variant 7, that gives 10 + 7 % 3 = 11.
			int part = this.game.spriteTable[5][group] + variant % (this.game.spriteTable[6][group] - this.game.spriteTable[5][group] + 1);
			if(group == 59) {
				this.clipTop = x;
				ambientLight = map.unitPath[slot];
			}

			if(this.game.textTable[9][part] == 0) {
				this.drawSpriteAt(this.game.spriteTable[7][part], this.game.textTable[7][part] + x, this.game.textTable[8][part] + y);
			} else {
				this.placeGroup(this.game.spriteTable[7][part], this.game.textTable[7][part] + x, this.game.textTable[8][part] + y);
			}

			// clipTop is reset to -1000 after the draw only on the normal path. If the draw
			// throws, the value set for group 59 remains, because the exception is swallowed.
			this.clipTop = -1000;
		} catch (Exception error) {
			;
		}

	}

	private void advanceQueue() {
		if(this.game.menuState > 0 && this.game.menuState < 7) {
			--this.game.menuState;
		}

		if(keyDelay >= 0) {
			++alignment;
			// alignment counts frames of the sequence keyDelay. The sequence ends once alignment
			// passes its last frame index, spriteTable[6] - spriteTable[5].
			if(alignment > this.game.spriteTable[6][keyDelay] - this.game.spriteTable[5][keyDelay]) {
				// Only the end of sequence 271 while gameState is 0 resumes play. It restores the
				// mode, cursor and target that checkRetry saved, and clears any queued input.
				if(this.game.gameState == 0 && keyDelay == 271) {
					this.game.gameState = 1;
					animState = 4;
					if(pendingTarget >= 0) {
						if(this.game.vibrateOn) {
							keyDelay = 270;
							alignment = 0;
						}

						mode = pendingTarget;
						pendingTarget = -1;
						cursorX = (short) actionSource;
						cursor = actionTime;
						if(this.mode == 137) {
							needsRedraw2 = true;
						}
					}

					this.game.eventCount = -1;
					this.game.pendingAction = -1;
				}

				keyDelay = -1;
			}
		}

		// tick is refreshed every 300 frames while play is running.
		if(this.game.gameState == 1 && this.game.frameCounter % 300 == 0) {
			tick = this.game.frameCounter;
		}

	}

	private void finishLevel2() {
		if(map.focusLocked == 1) {
			// The score gains 10 per stat 6 and loses 5 per stat 8, then is clamped to
			// 0..baseScore*100, or to 0..100000 when there is no par time.
			this.game.effectTable[this.game.lastState][9] += this.game.effectTable[this.game.lastState][6] * 10 - this.game.effectTable[this.game.lastState][8] * 5;
			int clamped = BattleAi.clamp(this.game.effectTable[this.game.lastState][9], 0, this.hoverIndex > 0 ? this.baseScore * 100 : 100000);
			// With hoverIndex 3 at frame 20000, timeBonus is 3*500 - 1000 = 500. Each earlier attempt
			// then cuts it to 9/10 with integer rounding, so two attempts give 450 and then 405.
			int timeBonus = Math.max(this.hoverIndex * 500 - this.game.frameCounter / 20, 0);
			this.game.onNavigate(-(this.chosenIndex + 10), this.chosenIndex, true);
			if(attemptCount > 0) {
				for(int attempt = 0; attempt < attemptCount; ++attempt) {
					timeBonus = timeBonus * 9 / 10;
				}
			}

			if(this.hoverIndex > 0) {
				// The final score is divided by 2 - difficulty, so difficulty must stay below 2 or
				// this divides by zero or changes sign. With difficulty 0 the score is halved.
				this.game.effectTable[this.game.lastState][9] = (short)((clamped * (timeBonus / 2) / (this.baseScore * 100) + timeBonus) / (2 - this.difficulty));
			} else {
				this.game.effectTable[this.game.lastState][9] = (short)(clamped / (2 - this.difficulty));
			}

			if(bonusRank == 0) {
				this.game.effectTable[this.game.lastState][10] += this.game.effectTable[this.game.lastState][9];
			} else if(chosenIndex > 6) {
				this.saveGame();
			}

			this.tick = 0;
			attemptCount = 0;
			this.saveSettings();
		}

		if(map.focusLocked == 1 && bonusRank == 0) {
			achievements[chosenIndex] = true;

			// bonusIndex advances past every threshold already below the next level number, and it
			// is capped at 2.
			while(byteTable[dataOffsets[132] + bonusIndex] < chosenIndex + 1 && bonusIndex < 2) {
				++bonusIndex;
				hintPending = true;
			}

			// After level 6 the progression indices are set to -1.
			if(chosenIndex < 6) {
				++chosenIndex;
				altIndex = chosenIndex;
			} else {
				chosenIndex = -1;
				cellCount = -1;
				altIndex = -1;
			}

			this.saveGame();
		}

		this.game.gameState = 0;
		animState = 4;
		currentState = -1;
		if(extraFlag >= 0 && map.focusLocked == 1) {
			this.switchScreen(18, true);
			levelStep = 0;
			lastStep = 1;
			currentLevel2 = extraFlag;
			animFrame = byteTable[dataOffsets[139] + extraFlag];
			extraFlag = -1;
		} else {
			this.switchScreen(map.focusLocked + 25 - 1, true);
		}

		if(this.game.vibrateOn) {
			keyDelay = 270;
			alignment = 0;
		}

		needsRedraw2 = true;
	}

	private void updateStatus() {
		if(markerSprite >= 0) {
			markerFrame++;
			// markerFrame plays markerSprite once through its frame range, and markerSprite is then
			// cleared to -1.
			if(markerFrame > this.game.spriteTable[6][markerSprite] - this.game.spriteTable[5][markerSprite]) {
				markerSprite = -1;
			}
		}

		if(this.currentState == ACTION_WAIT) {
			this.game.setPendingUrl(null);
			this.game = null;
		}

		if(flashTimer >= 0) {
			++flashTimer;
			if(flashTimer >= 5) {
				flashTimer = -1;
			}
		}

		for(int slot = 0; slot < 10; ++slot) {
			if(cellFlags[slot] >= 0) {
				++cellFlags[slot];
				// Each of slots 0..9 counts up to its own limit in byteTable and then idles at -1.
				// Slots 10 and above are advanced in updateGame.
				if(cellFlags[slot] >= byteTable[dataOffsets[126] + slot]) {
					cellFlags[slot] = -1;
				}
			}
		}

		if(actionCode >= 0 && animId >= 0) {
			++actionCode;
			if(actionCode > this.game.spriteTable[6][animId] - this.game.spriteTable[5][animId]) {
				actionCode = -1;
				// When the animation ends, a positive cursorX falls back 4 sequences. Otherwise
				// the fallback is 2015 for 261 and 2023 for any other sequence.
				animId = (short) (cursorX > 0 ? animId - 4 : (animId == 261 ? 2015 : 2023));
			}
		}

		// The nearest-target search runs only when nothing is selected, no action is pending and
		// mode is -1. Otherwise a target is assumed to exist.
		boolean targetFound = cellHeight == 0 && selectedUnit < 0 && actionIndex < 0 && mode == -1 ? findNearestTarget() : true;
		cursorSprite = (short) (cellHeight == 0 && !needsRedraw ? (targetFound ? (unitLists[0][50] > 0 ? 251 : 250) : 252) : 249);
		// lastTarget remembers the last cursorX, so the animation restarts only when cursorX changes.
		if(lastTarget != cursorX) {
			if(cursorX != 0 && (targetFound || unitLists[0][50] > 0)) {
				// Bit test against the mask 16447: the alternate frame is used when the type bit
				// falls outside that mask.
				boolean altFrame = cursorX > 0 && (1 << tileData[cursorX + 2323] & 16447) == 0;
				animId = (short) ((cursorX < 0 ? (targetFound ? 261 : 265) : (targetFound ? 257 : 259)) + (altFrame ? 1 : 0));
				actionCode = 0;
			} else {
				actionCode = -1;
				animId = -1;
			}

			lastTarget = cursorX;
		}

	}

	private void checkRetry() {
		// When no sequence is playing, the current mode and cursor are saved into pendingTarget,
		// actionSource and actionTime, so advanceQueue can restore them after sequence 271.
		if(keyDelay < 0 && mode >= 0) {
			if(hasBonusSeen) {
				if(pendingTarget >= 0) {
					mode = pendingTarget;
				} else {
					mode = -1;
				}

				hasBonusSeen = false;
			}

			if(mode >= 0) {
				pendingTarget = mode;
				actionSource = cursorX;
				actionCharge = actionSource;
				actionTime = cursor;
				animFrame2 = actionTime;
				if(this.game.vibrateOn) {
					keyDelay = 271;
					alignment = 0;
				}

				mode = -1;
			}
		}

		if(keyDelay < 0 && mode < 0) {
			this.game.gameState = 0;
			currentState = -1;
			if(currentLevel2 < 50) {
				this.switchScreen(18, true);
				levelStep = 0;
				lastStep = 1;
				animFrame = byteTable[dataOffsets[139] + currentLevel2];
			} else {
				this.switchScreen(17, true);
			}

			if(this.game.vibrateOn) {
				keyDelay = 270;
				alignment = 0;
			}

			this.needsRedraw2 = true;
		}

	}

	private void updateMoveQueue() {
		if(lastStep < 0) {
			--lastStep;
			// A negative lastStep counts frames downwards. -lastStep - 1 is the frame index of
			// sequence 286.
			if(-lastStep - 1 > this.game.spriteTable[6][286] - this.game.spriteTable[5][286]) {
				++levelStep;
				// The number of steps for this level is the difference between two consecutive
				// byteTable entries, so entry currentLevel2 + 1 must exist.
				if(levelStep < byteTable[dataOffsets[139] + currentLevel2 + 1] - byteTable[dataOffsets[139] + currentLevel2]) {
					lastStep = 1;
					animFrame = byteTable[dataOffsets[139] + currentLevel2] + levelStep;
					this.needsRedraw2 = true;
				} else if(lockIndex >= 0) {
					currentLevel2 = lockIndex;
					lockIndex = -1;
					currentState = -1;
					this.switchScreen(17, true);
					this.needsRedraw2 = true;
					lastStep = 0;
				} else if(map.phase >= 50) {
					this.switchScreen(map.focusLocked + 25 - 1, true);
					currentLevel2 = -1;
					lastStep = 0;
				} else {
					if(this.game.vibrateOn) {
						keyDelay = 271;
						alignment = 0;
					} else {
						this.game.gameState = 1;
						animState = 4;
						if(pendingTarget >= 0) {
							mode = pendingTarget;
							pendingTarget = -1;
							cursorX = (short) actionSource;
							cursor = actionTime;
						}
					}

					currentLevel2 = -1;
					lastStep = 0;
				}
			}
		} else {
			++lastStep;
			// A positive lastStep loops sequence 290 and returns to 0 after its last frame.
			if(lastStep - 1 > this.game.spriteTable[6][290] - this.game.spriteTable[5][290]) {
				lastStep = 0;
			}
		}

	}

	private void handleAction() {
		// A move key with a unit selected is handled only on odd holdTicks, which halves the
		// placement-cursor speed.
		if(this.game.pendingAction != 4 && this.game.pendingAction != 6 && this.game.pendingAction != 2 && this.game.pendingAction != 8 || selectedUnit < 0 || (this.game.holdTicks & 1) != 0) {
			switch(this.game.pendingAction) {
			case -1:
				if(!this.firstRun) {
					return;
				}
				break;
			case 1:
			case 3:
			case 7:
			case 9:
				if(cellHeight == 0 && selectedUnit < 0 && actionIndex < 0) {
					if(this.game.menuState == 7) {
						// byteTable[dataOffsets[67] + action] maps keys 1, 3, 7 and 9 to a
						// direction value. In menu state 7, a key that matches the current facing
						// selects the nearest unit.
						if(this.lastDirtyLayer == this.byteTable[this.dataOffsets[67] + this.game.pendingAction]) {
							this.focusNearestSelected();
						}

						this.game.menuState = 0;
						this.game.pendingAction = -1;
					} else if(this.game.holdTicks >= 4) {
						this.moveLayerItems(0, this.byteTable[this.dataOffsets[67] + this.game.pendingAction]);
						this.game.pendingAction = -1;
					} else if(this.game.actionDone) {
						this.moveLayerItems(this.byteTable[this.dataOffsets[67] + this.game.pendingAction], 0);
						this.game.pendingAction = -1;
					}
				} else {
					this.game.menuState = 0;
					this.game.pendingAction = -1;
				}
				break;
			case 2:
				this.scrollUp();
				this.countNearbyUnits();
				break;
			case 4:
				this.scrollUp2();
				this.countNearbyUnits();
				break;
			case 5:
				this.attackOrUse();
				break;
			case 6:
				this.scrollDown2();
				this.countNearbyUnits();
				break;
			case 8:
				this.scrollDown();
				this.countNearbyUnits();
				break;
			case 10:
				this.game.gameState = 2;
				animState = 4;
				this.game.pendingAction = -1;
				break;
			case 11:
				this.cancelAction();
				this.game.pendingAction = -1;
			}

			if(selectedUnit >= 0 && (firstRun || this.game.pendingAction == 4 || this.game.pendingAction == 6 || this.game.pendingAction == 2 || this.game.pendingAction == 8)) {
				this.checkTargetInRange();
				firstRun = false;
			}

		}
	}

	private void checkTargetInRange() {
		canAttack = false;

		// Each player owns unit ids player*50+1 through (player+1)*50.
		for(int unit = this.game.lastState * 50 + 1; unit <= (this.game.lastState + 1) * 50; ++unit) {
			// Squared-distance test from the centre of the selected footprint to each unit. It
			// avoids a square root: a radius of 3 allows a squared distance of up to 9.
			if((tileData[unit + 5454] + 1 & 255) > 1 && (tileData[unit + 6060] & 1) == 0 && byteTable[dataOffsets[94] + tileData[unit + 5656]] % 3 == 0 && (cursorCol + this.game.textTable[18][selectedUnit] / 2 - tileData[unit + 5252]) * (cursorCol + this.game.textTable[18][selectedUnit] / 2 - tileData[unit + 5252]) + (cursorTileY + this.game.textTable[19][selectedUnit] / 2 - tileData[unit + 5353]) * (cursorTileY + this.game.textTable[19][selectedUnit] / 2 - tileData[unit + 5353]) <= multipliers[this.game.lastState] * multipliers[this.game.lastState]) {
				canAttack = true;
			}

			if(canAttack) {
				break;
			}
		}

	}

	private void attackOrUse() {
		if(selectedUnit < 0 && cellHeight == 0) {
			this.updateMovement();
		} else if(cellHeight != 0) {
			// A negative cellHeight names the entry whose coordinates are stored. Its target is
			// written at offsets 6161 and 6262.
			tileData[-cellHeight + 6161] = cursorCol;
			tileData[-cellHeight + 6262] = cursorTileY;
			cursorX = cellHeight;
			cellHeight = 0;
			mode = 135;
			if(this.game.vibrateOn) {
				keyDelay = 270;
				alignment = 0;
			}

			this.game.pendingAction = -1;
		} else if(selectedUnit >= 0) {
			// Unit types below 15 need the stat 1 count under 50. Types 15 and above are
			// structures, which are marked directly in cellFlags3 as player*100 + 1001.
			if(this.game.effectTable[this.game.lastState][1] < 50 || selectedUnit >= 15) {
				if(this.game.effectTable[this.game.lastState][4] >= this.costTable[this.coordOffsets[6] + selectedUnit]) {
					if (isAreaFree(cursorCol, cursorTileY, selectedUnit)) {
						this.game.effectTable[this.game.lastState][4] -= this.costTable[this.coordOffsets[6] + this.selectedUnit];
						if(selectedUnit < 15) {
							spawnUnit(selectedUnit, cursorCol, cursorTileY, 0, 0, false);
						} else {
							cellFlags3[cursorTileY][cursorCol] = (short) (this.game.lastState * 100 + 1001);
							animState = 4;
						}
					}
				} else {
					// Slot 5 starts its timer as the "not enough resources" signal.
					cellFlags[5] = 0;
				}
			}

			this.game.pendingAction = -1;
		}

	}

	private void cancelAction() {
		if(active) {
			if(cellHeight != 0) {
				this.cursorX = this.cellHeight;
				this.cellHeight = 0;
				this.mode = 135;
				if(this.game.vibrateOn) {
					keyDelay = 270;
					alignment = 0;
				}
			} else if(selectedUnit >= 0) {
				selectedUnit = -1;
			} else if(this.actionIndex >= 0 || this.unitLists[0][50] > 0) {
				this.actionIndex = -1;
				clearRow(0);
			}
		} else {
			tick = this.game.frameCounter;
			this.saveSettings();
			this.game.gameState = 0;
			this.currentState = -1;
			this.switchScreen(1, true);
			if(this.game.vibrateOn) {
				keyDelay = 270;
				alignment = 0;
			}
		}

	}

	private void scrollUp2() {
		if(cursorCol > 0) {
			--cursorCol;
			if(cursorCol < this.map.viewCol + 1 && this.map.viewCol > 0) {
				--this.map.viewCol;

				int n;
				// The 11 effect columns are shifted right by one, and column 0 is refilled with
				// -1. Effects are kept in screen coordinates, so each column index moves with the
				// scroll and is dropped once it leaves 0..10.
				for(n = 10; n > 0; --n) {
					for(int row = 0; row < GameScreen.rowCount + 2; ++row) {
						this.effectGrid[row][n] = this.effectGrid[row][n - 1];
					}
				}

				for(n = 0; n < GameScreen.rowCount + 2; ++n) {
					this.effectGrid[n][0] = -1;
				}

				for(n = 0; n < 50; ++n) {
					if(effectData[1][n] != -1) {
						++effectData[2][n];
						if(effectData[2][n] >= 11) {
							effectData[1][n] = (effectData[6][n] = -1);
						}
					}
				}

				if(this.game.softTiles) {
					this.game.panX = -15;
				}

				animState = (byte) (animState == -1 ? 0 : 4);
			}

			if(this.game.softTiles) {
				frameCount = -15;
			}
		}

	}

	private void scrollDown2() {
		if(cursorCol + (selectedUnit >= 0 ? this.game.textTable[18][selectedUnit] - 1 : 0) < this.map.mode - 1) {
			++cursorCol;
			// Scrolling starts when the right edge of the footprint reaches the last visible
			// column, with 8 columns in view. It stops when the view reaches the map's right edge.
			if(cursorCol + (selectedUnit >= 0 ? this.game.textTable[18][selectedUnit] - 1 : 0) >= this.map.viewCol + 8 - 1 && this.map.viewCol + 8 < this.map.mode) {
				++this.map.viewCol;

				int n;
				for(n = 0; n < 10; ++n) {
					for(int row = 0; row < GameScreen.rowCount + 2; ++row) {
						this.effectGrid[row][n] = this.effectGrid[row][n + 1];
					}
				}

				for(n = 0; n < GameScreen.rowCount + 2; ++n) {
					this.effectGrid[n][10] = -1;
				}

				for(n = 0; n < 50; ++n) {
					if(effectData[1][n] != -1) {
						--effectData[2][n];
						if(effectData[2][n] < 0) {
							effectData[1][n] = (effectData[6][n] = -1);
						}
					}
				}

				if(this.game.softTiles) {
					this.game.panX = 15;
				}

				animState = (byte) (animState == -1 ? 1 : 4);
			}

			if(this.game.softTiles) {
				frameCount = 15;
			}

		}
	}

	final int findFreeSlot(int start, int step) {
		// Searches from start + step in steps of step, player 0 within 0..23 and player 1 within
		// 24..47, skipping bits set in map.bonusMask. It returns -1 when it runs off the player's
		// range, and the start slot itself is never returned.
		for(start += step; start >= (this.game.lastState == 0 ? 0 : 24) && start < (this.game.lastState == 0 ? 24 : 48) && (this.map.bonusMask & 1L << start) != 0L; start += step) {
			;
		}

		if(start < (this.game.lastState == 0 ? 0 : 24) || start >= (this.game.lastState == 0 ? 24 : 48)) {
			start = -1;
		}

		return start;
	}

	final void updateGame() {
		heightPx = nextSeed();

		for(int line = 0; line < BattleAi.statusLines.length; ++line) {
			int remaining = GameConfig.getInt(BattleAi.statusLines[line], this.heightPx);
			// Each stored counter drops by 100 per frame while the listed dialog states are
			// inactive. When it reaches 0 the dialog is shown, and a new counter value is stored.
			if(remaining > 0 && (this.defaultMode != 2 && this.defaultMode != 14 || this.game.gameState != 0 || this.currentState != ACTION_ATTACK) && (this.game.gameState != 0 || this.currentState != ACTION_WAIT)) {
				remaining -= 100;
				if(remaining <= 0) {
					BattleAi.messageShown = true;
					int nextValue = nextSeed() >> 2;
					this.game.gameState = 0;
					this.currentState = -1;

					try {
						if(BattleAi.statusLines[line].equals(playerName) && GameConfig.configParts == null) {
							GameConfig.configParts = new String[6];
						}

						this.showDialog(GameConfig.configParts[0], GameConfig.configParts[1], -1, GameConfig.configParts[4] != null, GameConfig.configParts[5] != null, BattleAi.statusLines[line].equals(playerName) ? 14 : 2, true, true);
					} catch (Throwable error) {
						this.switchScreen(ACTION_WAIT, true);
					}

					GameConfig.pause(499L);
					this.game.pendingAction = -1;
					GameConfig.settings.put(BattleAi.statusLines[line], "" + nextValue);
					GameConfig.marketUrl = GameConfig.getNonBlank(GameConfig.decodedText);
					return;
				}

				GameConfig.settings.put(BattleAi.statusLines[line], "" + remaining);
			}
		}

		if(GameConfig.adSlotEnabled && GameScreen.adLink != null) {
			this.showDialog(null, Fonts.textTables[3][9], this.currentState, false, true, 1, true, true);
			GameConfig.collectGarbage();
			if(GameConfig.isSupported(GameScreen.adLink)) {
				this.game.setPendingUrl((String)null);
			}

			GameScreen.adLink = null;
		}

		// While hitFlash runs, which is 4 frames, all other updates are frozen.
		if(this.hitFlash >= 0) {
			++this.hitFlash;
			if(this.hitFlash > 3) {
				this.hitFlash = -1;
			}
		} else {
			this.advanceQueue();
			// A non-zero map.focusLocked starts a 50-frame countdown held in map.phase, and the
			// level finishes when it ends.
			if(this.map.focusLocked != 0 && this.game.gameState == 1) {
				++this.map.phase;
				if(this.map.phase >= 50) {
					this.finishLevel2();
				}
			}

			for(int slot = 10; slot < this.cellFlags.length; ++slot) {
				if(this.cellFlags[slot] >= 0) {
					++this.cellFlags[slot];
					if(this.cellFlags[slot] >= this.byteTable[this.dataOffsets[126] + slot]) {
						this.cellFlags[slot] = -1;
					}
				}
			}

			switch(this.game.gameState) {
			case 0:
				if(this.lastStep != 0) {
					this.updateMoveQueue();
				}

				this.handleInput();
				break;
			case 1:
				this.updateStatus();
				if(this.currentLevel2 >= 0) {
					this.checkRetry();
					this.game.pendingAction = -1;
					break;
				}

				if(this.keyDelay < 0) {
					if(this.mode != -1 || this.actionPoints > 0 && this.armed && this.game.dirtyFlag) {
						this.handleCommandKey();
					} else {
						this.handleAction();
					}
				}
				break;
			case 2:
				this.handleCursorCommand();
			}

			if(this.map.lastUpdateTime > 0L) {
				this.map = null;
			}

			if(this.game.pendingAction != -1) {
				this.game.holdTicks++;
				if(this.game.actionDone) {
					this.game.pendingAction = -1;
				}
			}

		}
	}

	final void placeGroup(int group, int x, int y) {
		// Groups of 2257 and above are drawn only when hasFrame is set.
		if(this.game.hasFrame || group < 2257) {
			for(int part = this.game.spriteTable[0][group]; part <= this.game.spriteTable[1][group]; ++part) {
				short sprite = this.game.spriteTable[2][part];
				// a part is either a single sprite or a nested group
				if(this.game.textTable[6][part] == 0) {
					this.drawSpriteAt(sprite, this.game.spriteTable[3][part] + x, this.game.spriteTable[4][part] + y);
				} else {
					this.placeGroup(sprite, this.game.spriteTable[3][part] + x, this.game.spriteTable[4][part] + y);
				}

				// For groups 1854..1867 the first part's position plus 1 is recorded as the base
				// anchor.
				if(part == this.game.spriteTable[0][group] && group >= 1854 && group <= 1867) {
					this.baseX = this.game.spriteTable[3][part] + x + 1;
					this.baseY = this.game.spriteTable[4][part] + y + 1;
				}
			}
		}
	}

    // Draws the sprite parts of a figure; ids below 15 are unit types, ids from 133 on are screen layouts.
    final void drawSpriteLayer(final int figureId, final int x, final int y, final int pass, final int unitSlot) {
        int level;
        if (unitSlot > 0) {
            // A health byte of -1 counts as level 7. Figures drawn without a unit slot (slot 0 or
            // less) use level 0.
            if (this.tileData[unitSlot + 5454] == -1) {
                level = 7;
            } else {
                // Health shade from 4 to 7: a full unit gets 7 and lower health gives a lower
                // level; e.g. max 20, current 10 gives 7 - 10*4/20 = 5. Flag bit 1 of byte 6060
                // forces 4.
                level = BattleAi.clamp(((this.tileData[unitSlot + 6060] & 0x1) != 0x0) ? 4 : (7 - (this.tileData[unitSlot + 5454] & 0xFF) * 4 / (this.byteTable[this.dataOffsets[59] + figureId] & 0xFF)), 4, 7);
            }
        } else {
            level = 0;
        }
        int partIndex = -1;
        byte partType = 0;
        // Rows 14 and 15 of spriteTable give the inclusive first and last part of the figure.
        for (int i = this.game.spriteTable[14][figureId]; i <= this.game.spriteTable[15][figureId]; ++i) {
            final short sprite = this.game.spriteTable[16][i];
            if (this.game.textTable[24][i] == 2) {
                if (figureId < 15) {
                    switch (this.game.textTable[25][i]) {
                        case 10: {
                            if (pass == 1 && ((this.tileData[unitSlot + 6060] & 0x1) != 0x0 || this.tileData[unitSlot + 7171] == 0 || ((this.byteTable[this.dataOffsets[94] + figureId] % 3 > 0 || figureId == 4 || figureId == 12) && this.tileData[unitSlot + 6868] < 0)) && this.game.textTable[23][i] == 1) {
                                this.placeGroup(sprite, this.game.spriteTable[17][i] + x, this.game.textTable[20][i] + y);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (pass == 1 && this.game.textTable[23][i] == 2 && this.tileData[unitSlot + 6969] >= 0 && this.tileData[unitSlot + 6969] < this.byteTable[this.dataOffsets[46] + this.byteTable[this.dataOffsets[60] + figureId]]) {
                                this.placeUnit(sprite + this.tileData[unitSlot + 7070], x + this.game.spriteTable[17][i], y + this.game.textTable[20][i], this.tileData[unitSlot + 6969], -1);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (pass == 1 && this.game.textTable[23][i] == 1) {
                                this.placeGroup(sprite + this.tileData[unitSlot + 7070], this.game.spriteTable[17][i] + x, this.game.textTable[20][i] + y);
                                break;
                            }
                            break;
                        }
                    }
                } else {
                    // parts of the same type are numbered in order of appearance
                    if (this.game.textTable[25][i] != partType) {
                        partType = this.game.textTable[25][i];
                        partIndex = 0;
                    } else {
                        ++partIndex;
                    }
                    // The first type-15 part of layouts 134 to 143 sets widths 0 to 8 in bounds[2]
                    // to -1. With a negative width, x < left + width can never hold, so hit areas
                    // that this layout does not lay out again never match a press.
                    if (figureId >= 134 && figureId < 144 && partType == 15 && partIndex == 0) {
                        for (int j = 0; j <= 8; ++j) {
                            this.bounds[2][j] = -1;
                        }
                    }
                    switch (figureId) {
                        case 133: {
                            this.drawEntry(partType, partIndex, sprite, x + this.game.spriteTable[17][i], y + this.game.textTable[20][i]);
                            continue;
                        }
                        case 134: {
                            this.drawCell(partType, partIndex, sprite, x + this.game.spriteTable[17][i], y + this.game.textTable[20][i]);
                            continue;
                        }
                        case 135: {
                            this.drawActionSlot(partType, partIndex, sprite, x + this.game.spriteTable[17][i], y + this.game.textTable[20][i]);
                            continue;
                        }
                        case 136: {
                            this.drawSlotEntry(partType, partIndex, sprite, x + this.game.spriteTable[17][i], y + this.game.textTable[20][i]);
                            continue;
                        }
                        case 137: {
                            this.handleSlotAction(partType, partIndex, sprite, x + this.game.spriteTable[17][i], y + this.game.textTable[20][i]);
                            continue;
                        }
                        case 138: {
                            continue;
                        }
                        case 139: {
                            if (this.actionActive) {
                                this.handleTouch(partType, partIndex, sprite, x + this.game.spriteTable[17][i], y + this.game.textTable[20][i]);
                                continue;
                            }
                            this.drawList(partType, partIndex, sprite, x + this.game.spriteTable[17][i], y + this.game.textTable[20][i]);
                            continue;
                        }
                        default: {
                            switch (figureId) {
                                case 140: {
                                    this.handleCommand(partType, partIndex, sprite, x + this.game.spriteTable[17][i], y + this.game.textTable[20][i]);
                                    break;
                                }
                                case 141: {
                                    this.drawStatus(partType, partIndex, sprite, x + this.game.spriteTable[17][i], y + this.game.textTable[20][i]);
                                    break;
                                }
                                case 142: {
                                    this.drawOption(partType, partIndex, sprite, x + this.game.spriteTable[17][i], y + this.game.textTable[20][i]);
                                    break;
                                }
                                case 143: {
                                    this.drawMenuItem(partType, partIndex, sprite, x + this.game.spriteTable[17][i], y + this.game.textTable[20][i]);
                                    break;
                                }
                                case 144: {
                                    this.drawActionKey(partType, partIndex, sprite, x + this.game.spriteTable[17][i], y + this.game.textTable[20][i]);
                                    break;
                                }
                                case 145: {
                                    this.drawSlot(partType, partIndex, sprite, x + this.game.spriteTable[17][i], y + this.game.textTable[20][i]);
                                    break;
                                }
                            }
                            continue;
                        }
                    }
                }
            } else if (this.game.textTable[24][i] == pass || figureId >= 133) {
                // Parts tagged 0 are drawn on every pass. Pass 0 draws only parts whose tag equals
                // the level; pass 1 draws every part up to the level.
                if (this.game.textTable[25][i] > 0 && ((pass == 0 && this.game.textTable[25][i] != level) || (pass == 1 && this.game.textTable[25][i] > level))) {
                    continue;
                } else {
                    if (this.game.textTable[23][i] == 0) {
                        this.drawSpriteAt(sprite, this.game.spriteTable[17][i] + x, this.game.textTable[20][i] + y);
                    } else if (this.game.textTable[23][i] == 1) {
                        this.placeGroup(sprite, this.game.spriteTable[17][i] + x, this.game.textTable[20][i] + y);
                    } else if (this.game.textTable[23][i] == 2 && this.tileData[unitSlot + 7171] != 0 && (this.tileData[unitSlot + 6060] & 0x1) == 0x0 && ((this.byteTable[this.dataOffsets[94] + figureId] % 3 <= 0 && figureId != 4 && figureId != 12) || this.tileData[unitSlot + 6868] >= 0)) {
                        this.placeUnit(sprite, x + this.game.spriteTable[17][i], y + this.game.textTable[20][i], this.game.frameCounter + figureId + unitSlot, -1);
                    }
                }
            }
        }
        // Groups queued by the layout calls are drawn to the current layer only when some are
        // pending.
        if (Fonts.itemCount > 0) {
            this.battleView.paintItems(this.layers[this.layerIndex]);
        }
    }

    /**
     * Order matters: tiles and background are drawn on layer 0 first, then the map image on layer
     * 1, then overlays, cursor and screen layouts on top.
     */
    final void setupScene(final boolean popupVisible) {
        this.layers[0].setClip(0, 0, 1000, 1000);
        this.layers[1].setClip(0, 0, 1000, 1000);
        this.canMove = true;
        if (this.animState != -1) {
            this.layerIndex = 0;
            this.drawTiles();
        }
        this.cameraX = 0;
        // When the view reaches the bottom map row, the grid is shifted up by the leftover of the
        // height modulo 20 so the last row lines up. E.g. height 320 without offsets: 305 % 20 =
        // 5, so the shift is 15, and the +15 below brings cameraY back to 0.
        this.cameraY = (this.map.viewRow + this.map.viewRows == this.map.state) ? (-((20 - (this.game.hasFrame ? ((int)GameScreen.screenWidth) : (GameScreen.screenWidth - 15 - 0)) % 20) % 20)) : 0;
        this.cameraY += (this.game.hasFrame ? 0 : 15);
        if (this.cameraX < -15) {
            this.cameraX = -15;
        }
        this.layerIndex = 1;
        this.layers[this.layerIndex].drawImage(this.game.images[0], this.cameraX * 1, this.cameraY * 1, 0);
        if (!popupVisible) {
            this.layerIndex = 0;
            this.layers[this.layerIndex].drawImage(this.game.images[1], 0, 0, 0);
        }
        this.drawOverlays();
        this.drawCursor();
        // edge zones that scroll the map, -1 or beyond the screen when there is nothing to scroll to
        this.scrollZoneLeft = ((this.map.viewCol > 0) ? 30 : -1);
        this.scrollZoneTop = ((this.map.viewRow > 0) ? 35 : -1);
        this.scrollZoneRight = ((this.map.viewCol + 8 < this.map.mode) ? 210 : 241);
        this.scrollZoneBottom = ((this.map.viewRow + this.map.viewRows < this.map.state) ? (GameScreen.screenWidth - 15 - 20) : (GameScreen.screenWidth + 1));
        // canMove stays true only while the map part is drawn; the layouts below are drawn with a
        // zero camera.
        this.canMove = false;
        this.cameraY = 0;
        this.cameraX = 0;
        this.drawSpriteLayer(133, 0, 0, 1, 0);
        this.drawSpriteLayer(134, 0, 0, 1, 0);
        if (!popupVisible) {
            this.placeGroup(2133, 0, 0);
            this.layers[this.layerIndex].setClip(0, 0, 270, GameScreen.viewSpan);
        }
        // The placement bar shows only in state 1 with no scroll or menu mode active.
        if (this.game.gameState == 1 && this.mode == -1) {
            this.drawSpriteLayer(145, 0, GameScreen.screenWidth, 1, 0);
        }
        this.drawSpriteLayer(144, 0, GameScreen.screenWidth, 1, 0);
        // With a popup, keyDelay takes priority over mode; both are centred at x 120 and half the
        // height, except layout 145, which uses the stored option position.
        if (this.keyDelay >= 0 && popupVisible) {
            this.placeUnit(this.keyDelay, 120, GameScreen.screenWidth / 2, this.alignment, -1);
        } else if (this.mode >= 0 && popupVisible) {
            this.drawSpriteLayer(this.mode, (this.mode != 145) ? 120 : this.optionCount, (this.mode != 145) ? (GameScreen.screenWidth / 2) : this.optionOffset, 1, 0);
        }
    }

    // Puts a unit into the first free slot of the side; false when the side is full.
    final boolean spawnUnit(final byte unitType, final int col, final int row, final int side, final int squad, final boolean fullHealth) {
        // Each side holds at most 50 live units. Side 0 uses slots 1 to 50 and side 1 uses 51 to
        // 100. A health byte of 0 marks a free slot.
        if (this.game.effectTable[side][1] < 50) {
            for (int slot = (byte)(side * 50 + 1); slot <= (side + 1) * 50; slot++, slot = (byte)slot) {
                if (this.tileData[slot + 5454] == 0) {
                    this.tileData[slot + 6363] = (byte)col;
                    this.tileData[slot + 6464] = (byte)row;
                    // The centre cell is the corner plus half the size; e.g. width 3 at column 5
                    // gives 6.
                    this.tileData[slot + 5252] = (byte)(this.game.textTable[18][unitType] / 2 + col);
                    this.tileData[slot + 5353] = (byte)(this.game.textTable[19][unitType] / 2 + row);
                    // The right edge is inclusive (col + width - 1), while the bottom is row +
                    // height, one past the last row.
                    this.tileData[slot + 6161] = (byte)(this.tileData[slot + 6363] + this.game.textTable[18][unitType] - 1);
                    this.tileData[slot + 6262] = (byte)(this.tileData[slot + 6464] + this.game.textTable[19][unitType]);
                    this.tileData[slot + 5656] = unitType;
                    if (fullHealth) {
                        this.tileData[slot + 5454] = this.byteTable[this.dataOffsets[59] + unitType];
                        this.tileData[slot + 6060] = 0;
                    } else {
                        // A unit placed without full health gets a tenth of its maximum and flag
                        // 1. That flag also selects health level 4 when drawing.
                        this.tileData[slot + 5454] = (byte)((this.byteTable[this.dataOffsets[59] + unitType] & 0xFF) / 10);
                        this.tileData[slot + 6060] = 1;
                    }
                    this.tileData[slot + 5757] = (this.tileData[slot + 5959] = (this.tileData[slot + 6565] = 0));
                    this.tileData[slot + 7070] = 0;
                    this.tileData[slot + 6767] = (this.tileData[slot + 6868] = -1);
                    this.tileData[slot + 6666] = (byte)squad;
                    this.tileData[slot + 5858] = this.game.selectedIndex;
                    this.tileData[slot + 6969] = -1;
                    this.tileData[slot + 5555] = 0;
                    // Every spawn takes the next value of selectedIndex, so later units get higher
                    // order numbers.
                    ++this.game.selectedIndex;
                    // mark the cells covered by the unit with its negated slot
                    for (int i = row; i < row + this.game.textTable[19][unitType]; ++i) {
                        for (int j = col; j < col + this.game.textTable[18][unitType]; ++j) {
                            // Covered cells hold the negated slot, so a cell value below zero
                            // names its occupant.
                            this.cellFlags3[i][j] = (short)(byte)-slot;
                        }
                    }
                    ++this.game.effectTable[side][1];
                    if (side == this.game.lastState) {
                        this.selectedUnit = -1;
                        if (this.game.mode == 2) {
                            this.map.markThreatRange(this.tileData[slot + 5252], this.tileData[slot + 5353], this.map.unitLevels[unitType]);
                        }
                    }
                    this.map.linkBucket(-slot);
                    this.map.allocateUnits(side);
                    if (side == this.game.previousState && this.byteTable[this.dataOffsets[94] + unitType] % 3 == 0) {
                        ++this.map.waveEnabled[squad];
                    }
                    // A unit spawned wholly outside the view returns true without starting the
                    // view animation.
                    if (col + this.game.textTable[18][unitType] <= this.map.viewCol || row + this.game.textTable[19][unitType] <= this.map.viewRow || col >= this.map.viewCol + 8 || row >= this.map.viewRow + this.map.viewRows) {
                        return true;
                    }
                    this.animState = 4;
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    final void cancelPlacement() {
        if (this.game.gameState == 1) {
            this.tick = this.game.frameCounter;
            this.saveSettings();
            this.game.gameState = 0;
            this.currentState = -1;
            this.pendingTarget = -1;
            this.mode = -1;
            this.hasDefeatSeen = false;
            this.switchScreen(1, true);
        }
    }

    final void onPointerPressed(final int x, final int y) {
        this.hoverTile = -1;
        this.dragging = false;
        // An open menu closes when the new press lands more than 15 px across or 10 px down from
        // the last one.
        if (this.game.menuState > 0 && (this.pressX - x < -15 || this.pressX - x > 15 || this.pressY - y < -10 || this.pressY - y > 10)) {
            this.game.menuState = 0;
        }
        this.pressX = x;
        this.pressY = y;
        this.clock = 0;
        this.lastTick = 0;
        this.flickVelocityY = 0;
        this.flickStartY = 0;
        this.flickVelocityX = 0;
        this.flickStartX = 0;
        this.dragAxis = -1;
        this.cursorColAtPress = this.cursorCol;
        this.cursorRowAtPress = this.cursorTileY;
        if (this.game.gameState == 1 && this.mode == -1) {
            if (this.map.viewCol + 8 == this.map.mode) {}
            // Cells are 30 px wide. The row uses the same bottom alignment as setupScene, with 20
            // px rows.
            this.hoverTile = (this.cursorCol = (byte)BattleAi.clamp((x + 0) / 30 + this.map.viewCol, 0, this.map.mode - 1));
            this.frameIndex = (this.cursorTileY = (byte)BattleAi.clamp((((this.map.viewRow + this.map.viewRows == this.map.state) ? ((20 - (this.game.softTiles ? ((int)GameScreen.screenWidth) : (GameScreen.screenWidth - 15 - 15)) % 20) % 20) : 0) + y - (this.game.softTiles ? 0 : 15)) / 20 + this.map.viewRow, 0, this.map.state - 1));
            if (this.selectedUnit >= 0) {
                // pressing inside the unit being placed keeps its position
                if (this.cursorCol >= this.cursorColAtPress && this.cursorCol < this.cursorColAtPress + this.game.textTable[18][this.selectedUnit] && this.cursorTileY >= this.cursorRowAtPress && this.cursorTileY < this.cursorRowAtPress + this.game.textTable[19][this.selectedUnit]) {
                    this.cursorCol = this.cursorColAtPress;
                    this.cursorTileY = this.cursorRowAtPress;
                } else {
                    this.cursorCol = (byte)Math.max(this.cursorCol - this.game.textTable[18][this.selectedUnit] / 2, 0);
                    this.cursorTileY = (byte)Math.max(this.cursorTileY - this.game.textTable[19][this.selectedUnit] / 2, 0);
                }
            }
        }
        // Presses inside the two excluded corner regions are ignored.
        if ((x >= this.bounds[2][10] || y < this.bounds[1][10]) && (x < this.bounds[0][11] || y < this.bounds[1][11])) {
            switch (this.game.gameState) {
                case 1: {
                    if (this.mode == -1) {
                        int i;
                        for (i = 0; i < 4; ++i) {
                            // The first three listed buttons switch mode. The fourth only stops
                            // the search, so edge scrolling is skipped.
                            if (x >= this.bounds[0][this.byteTable[this.dataOffsets[66] + i]] && x < this.bounds[0][this.byteTable[this.dataOffsets[66] + i]] + this.bounds[2][this.byteTable[this.dataOffsets[66] + i]] && y >= this.bounds[1][this.byteTable[this.dataOffsets[66] + i]] && y < this.bounds[1][this.byteTable[this.dataOffsets[66] + i]] + this.bounds[3][this.byteTable[this.dataOffsets[66] + i]]) {
                                if (i < 3) {
                                    this.setMode(this.byteTable[this.dataOffsets[66] + i]);
                                    break;
                                }
                                break;
                            }
                        }
                        if (i >= 4) {
                            int j;
                            for (j = 2; j <= 8; j += 2) {
                                if (x >= this.bounds[0][j] && x < this.bounds[0][j] + this.bounds[2][j] && y >= this.bounds[1][j] && y < this.bounds[1][j] + this.bounds[3][j]) {
                                    break;
                                }
                            }
                            // Edge scrolling applies only if no toolbar button 2 to 8 was hit, or
                            // the hit one is inactive, and a unit is being placed.
                            if ((j > 8 || ((j != 8 || this.unitLists[0][50] <= 0) && (j != 2 || this.actionPoints <= 0) && (j != 4 || this.actionPoints <= 1 || !this.armed))) && this.selectedUnit >= 0) {
                                if (x < this.scrollZoneLeft) {
                                    this.setMode((byte)4);
                                } else if (y < this.scrollZoneTop) {
                                    this.setMode((byte)2);
                                } else if (x > this.scrollZoneRight) {
                                    this.setMode((byte)6);
                                } else if (y > this.scrollZoneBottom) {
                                    this.setMode((byte)8);
                                }
                            }
                        }
                        break;
                    }
                    for (int k = 0; k < 12; ++k) {
                        // Mask 0x154 has bits 2, 4, 6 and 8 set, so only those four areas react
                        // here.
                        if ((0x154 >> k & 0x1) != 0x0 && x >= this.bounds[0][k] && x < this.bounds[0][k] + this.bounds[2][k] && y >= this.bounds[1][k] && y < this.bounds[1][k] + this.bounds[3][k]) {
                            this.setMode((byte)k);
                            break;
                        }
                    }
                    break;
                }
                case 0: {
                    for (int l = 0; l < 12; ++l) {
                        if ((0x154 >> l & 0x1) != 0x0 && x >= this.bounds[0][l] && x < this.bounds[0][l] + this.bounds[2][l] && y >= this.bounds[1][l] && y < this.bounds[1][l] + this.bounds[3][l]) {
                            this.setMode((byte)l);
                            break;
                        }
                    }
                    // pendingAction 2 moves the cursor to the first visible entry, and 8 moves it
                    // to the last.
                    if (this.game.pendingAction == 2) {
                        this.cursor = this.scrollOffset2;
                    }
                    if (this.game.pendingAction == 8) {
                        this.cursor = this.scrollOffset2 + this.columnCount - 1;
                        break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * actionPoints becomes the largest table value over side 0's units. canRetreat drops to 0 if
     * any unit has a non-negative table entry greater than its own byte.
     */
    final void refreshUnitStats() {
        this.actionPoints = 0;
        this.canRetreat = 1;
        for (int i = 0; i < this.unitLists[0][50]; ++i) {
            if (this.byteTable[this.dataOffsets[58] + this.tileData[this.unitLists[0][i] + 2323]] > this.actionPoints) {
                this.actionPoints = this.byteTable[this.dataOffsets[58] + this.tileData[this.unitLists[0][i] + 2323]];
            }
            if (this.byteTable[this.dataOffsets[52] + this.tileData[this.unitLists[0][i] + 2323]] >= 0 && this.byteTable[this.dataOffsets[52] + this.tileData[this.unitLists[0][i] + 2323]] > this.tileData[this.unitLists[0][i] + 2323]) {
                this.canRetreat = 0;
            }
        }
    }

    final void onPointerDragged(final int px, final int py) {
        // a drag starts only after the pointer moved 10 pixels away from the press
        if (!this.dragging && Math.abs(this.pressX - px) < 10 && Math.abs(this.pressY - py) < 10) {
            return;
        }
        if (this.game.menuState < 7) {
            this.game.menuState = 0;
        }
        this.dragging = true;
        this.game.pendingAction = -1;
        switch (this.game.gameState) {
            case 1: {
                if (this.mode != -1) {
                    this.setMode((byte)(-1));
                    if (this.dragAxis == -1 && (Math.abs(this.pressY - py) >= 10 || Math.abs(this.pressX - px) >= 10)) {
                        // Ties go to the vertical axis (0).
                        this.dragAxis = ((Math.abs(this.pressY - py) >= Math.abs(this.pressX - px)) ? (byte)0 : 1);
                    }
                    if (this.dragAxis != -1) {
                        // clock counts steps moved: vertical by the row step and horizontal by 30
                        // px columns.
                        this.clock = ((this.dragAxis == 0) ? ((this.pressY - py) / (this.actionActive ? BattleScreen.platformId : 10)) : ((px - this.pressX) / 30));
                        return;
                    }
                    return;
                } else {
                    // The top 15 px (the bar shown without softTiles) are excluded.
                    final int clampedY = BattleAi.clamp(py, (!this.game.softTiles) ? 15 : 0, GameScreen.screenWidth - 1);
                    if (this.map.viewCol + 8 == this.map.mode) {}
                    this.cursorCol = (byte)BattleAi.clamp((px + 0) / 30 + this.map.viewCol, 0, this.map.mode - 1);
                    this.cursorTileY = (byte)BattleAi.clamp((((this.map.viewRow + this.map.viewRows == this.map.state) ? ((20 - (this.game.softTiles ? ((int)GameScreen.screenWidth) : (GameScreen.screenWidth - 15 - 15)) % 20) % 20) : 0) + clampedY - (this.game.softTiles ? 0 : 15)) / 20 + this.map.viewRow, 0, this.map.state - 1);
                    // While a unit is placed, the scroll zones widen by 30 px across and 40 px
                    // down.
                    if (this.map.viewCol > 0 && px < this.scrollZoneLeft + ((this.selectedUnit >= 0) ? 30 : 0) && (this.selectedUnit >= 0 || this.actionIndex >= 0)) {
                        this.setMode((byte)4);
                    } else if (this.map.viewRow > 0 && clampedY < this.scrollZoneTop + ((this.selectedUnit >= 0) ? 40 : 0) && (this.selectedUnit >= 0 || this.actionIndex >= 0)) {
                        this.setMode((byte)2);
                    } else if (this.map.viewCol + 8 < this.map.mode && px > this.scrollZoneRight - ((this.selectedUnit >= 0) ? 30 : 0) && (this.selectedUnit >= 0 || this.actionIndex >= 0)) {
                        this.setMode((byte)6);
                    } else if (this.map.viewRow + GameScreen.rowCount < this.map.state && clampedY > this.scrollZoneBottom - ((this.selectedUnit >= 0) ? 40 : 0) && (this.selectedUnit >= 0 || this.actionIndex >= 0)) {
                        this.setMode((byte)8);
                    } else {
                        this.setMode((byte)(-1));
                        if (this.game.menuState < 7 && this.selectedUnit < 0) {
                            // Flick speed is about half the distance in cells, rounded away from
                            // zero; e.g. a 45 px move left gives (3 + 1) / 2 = 2.
                            this.flickVelocityX = ((this.pressX - px) / 15 + ((this.pressX - px > 0) ? 1 : -1)) / 2;
                            final int rowDelta = (this.pressY - clampedY) / 10;
                            this.flickVelocityY = (((this.pressY - clampedY > 0) ? 1 : -1) + rowDelta) / 2;
                        } else if (this.selectedUnit < 0 && this.cellHeight == 0 && !this.needsRedraw && (Math.abs(this.pressX - px) >= 10 || Math.abs(this.pressY - clampedY) >= 10)) {
                            this.autoScrollNeeded = true;
                        }
                    }
                    if (this.selectedUnit >= 0) {
                        this.cursorCol = (byte)Math.max(this.cursorCol - this.game.textTable[18][this.selectedUnit] / 2, 0);
                        this.cursorTileY = (byte)Math.max(this.cursorTileY - this.game.textTable[19][this.selectedUnit] / 2, 0);
                        // A unit that touches the cell next to the right or bottom view edge
                        // scrolls the map that way.
                        if (this.map.viewCol + 8 < this.map.mode && this.cursorCol + this.game.textTable[18][this.selectedUnit] - 1 >= this.map.viewCol + 8 - 1 - 1) {
                            this.setMode((byte)6);
                        } else if (this.map.viewRow + GameScreen.rowCount < this.map.state && this.cursorTileY + this.game.textTable[19][this.selectedUnit] - 1 >= this.map.viewRow + this.map.viewRows - 1 - 1) {
                            this.setMode((byte)8);
                        }
                        // The unit is then kept fully inside the view.
                        this.cursorCol = (byte)Math.min(this.cursorCol, this.map.viewCol + 8 - this.game.textTable[18][this.selectedUnit]);
                        this.cursorTileY = (byte)Math.min(this.cursorTileY, this.map.viewRow + this.map.viewRows - this.game.textTable[19][this.selectedUnit]);
                        return;
                    }
                    if (this.actionIndex >= 0) {
                        this.countNearbyUnits();
                        return;
                    }
                    return;
                }
            }
            case 0: {
                this.setMode((byte)(-1));
                final int stateFlag = ((this.byteTable[this.dataOffsets[89] + (this.currentState >> 3)] & 1 << (this.currentState & 7)) != 0) ? 1 : 0;
                if (this.dragAxis == -1 && (Math.abs(this.pressY - py) >= 10 || Math.abs(this.pressX - px) >= 10)) {
                    this.dragAxis = ((Math.abs(this.pressY - py) >= Math.abs(this.pressX - px)) ? (byte)0 : 1);
                }
                if (this.dragAxis != -1) {
                    this.clock = ((this.dragAxis == 0) ? ((this.pressY - py) / ((stateFlag == 0) ? BattleScreen.quoteByte : BattleScreen.platformId)) : ((px - this.pressX) / 30));
                    return;
                }
                break;
            }
        }
    }

    final void centerViewport() {
        final byte oldCol = this.map.viewCol;
        final byte oldRow = this.map.viewRow;
        // The view is 8 columns wide, so the cursor sits 4 columns from the left; e.g. cursor 10
        // on a 20-wide map gives viewCol 6. Both axes clamp to the map bounds.
        this.map.viewCol = (byte)BattleAi.clamp(this.cursorCol - 4, 0, this.map.mode - 8);
        this.map.viewRow = (byte)BattleAi.clamp(this.cursorTileY - this.map.viewRows / 2, 0, this.map.state - this.map.viewRows);
        // The grid is scrolled by the actual change, which is 0 when clamped at an edge.
        this.scrollGrid(this.map.viewCol - oldCol, this.map.viewRow - oldRow);
        this.animState = 4;
    }

    /**
     * Soft key areas are tested first; when one of them takes the touch, the map cursor is not
     * moved and the screen-specific handling below is skipped.
     */
    final void handlePointer(int x, int y) {
        cursorHandled = false;
        if (!dragging) {
            // left soft key area
            if (x < bounds[0][10] + bounds[2][10] && y >= bounds[1][10]) {
                if (game.gameState == 1 && mode < 0) {
                    active = false;
                    if (selectedUnit >= 0) {
                        setMode((byte) 5);
                    } else {
                        setMode((byte) 11);
                    }
                } else {
                    setMode((byte) 10);
                }
                cursorHandled = true;
            // right soft key area
            } else if (x >= bounds[0][11] && y >= bounds[1][11]) {
                if (game.gameState == 1) {
                    active = true;
                }
                setMode((byte) 11);
                // On the map with no panel open, no queued orders, nothing being placed, no
                // selected army and an empty first unit list, the right soft key does not consume
                // the touch, so the cursor still moves to the touched tile.
                if (game.gameState == 1 && mode < 0 && cellHeight == 0 && selectedUnit < 0 && actionIndex < 0
                        && unitLists[0][50] <= 0) {
                    cursorHandled = false;
                } else {
                    cursorHandled = true;
                }
            }
        }
        if (!cursorHandled && !closingFlag && game.gameState == 1 && mode == -1) {
            y = BattleAi.clamp(y, 0, GameScreen.screenWidth - 1);
            if (map.viewCol + 8 == map.mode) {}
            // Tiles are 30 pixels wide; for example x = 95 with viewX 4 gives column 3 + 4 = 7,
            // clamped to the map width.
            cursorCol = (byte) BattleAi.clamp((x + 0) / 30 + map.viewCol, 0, map.mode - 1);
            // Tiles are 20 pixels high. When the view reaches the bottom edge of the map, the
            // leftover part of a row that does not fill the screen height is added to y, so rows
            // line up with the bottom of the screen. For example, a 208 pixel full screen leaves
            // 208 % 20 = 8, so 12 is added.
            cursorTileY = (byte) BattleAi.clamp(((map.viewRow + map.viewRows == map.state
                    ? (20 - (game.softTiles ? GameScreen.screenWidth : GameScreen.screenWidth - 15 - 15) % 20) % 20 : 0) + y - 0)
                    / 20 + map.viewRow, 0, map.state - 1);
        }
        // The skip flag only holds for one touch.
        closingFlag = false;
        if (!dragging) {
            if (!cursorHandled) {
                switch (game.gameState) {
                    case 0:
                        // buttons whose bit is set in the mask 340 are not touchable
                        for (byte button = 0; button < 12; button++) {
                            // Bit n of 340 marks button n; 340 sets bits 2, 4, 6 and 8, so only
                            // the remaining buttons react here.
                            if ((340 >> button & 1) == 0 && x >= bounds[0][button]
                                    && x < bounds[0][button] + bounds[2][button] && y >= bounds[1][button]
                                    && y < bounds[1][button] + bounds[3][button]) {
                                setMode(button);
                                break;
                            }
                        }
                        // On page 8 the touched zone picks one of the first three visible rows,
                        // zone 1, 3 or 7 giving scrollOffset2, scrollOffset2 + 1 or scrollOffset2 + 2.
                        if (currentState == 8) {
                            switch (lastOp) {
                                case 1:
                                    cursor = this.scrollOffset2;
                                    setMode((byte) 5);
                                    hitFlash = 0;
                                    break;
                                case 3:
                                    cursor = this.scrollOffset2 + 1;
                                    setMode((byte) 5);
                                    hitFlash = 0;
                                    break;
                                case 7:
                                    cursor = this.scrollOffset2 + 2;
                                    setMode((byte) 5);
                                    hitFlash = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // Bit currentState of the table at offset 89 marks pages without a touchable
                        // list; pages 12, 9, 62, 16 and 18 are also excluded.
                        if ((byteTable[dataOffsets[89] + (currentState >> 3)] & 1 << (currentState & 7)) == 0 && currentState != 12
                                && currentState != 9 && currentState != 62 && currentState != 16 && currentState != 18) {
                            if (y >= baseY2 - 4 && y < baseY2 - 4 + Math.min(columnCount, unitCount) * quoteCode
                                    && x >= 70 && x < 170) {
                                int first = this.scrollOffset2;
                                // The hit band starts 4 pixels above baseY2, so y is shifted down
                                // before dividing by the row height quoteCode.
                                y += 4;
                                cursor = (y - baseY2) / quoteCode + first;
                                setMode((byte) 5);
                                hitFlash = 0;
                            }
                            break;
                        }
                        // Touching inside the central 150 by 150 box confirms or cancels,
                        // depending on the page's bit in the table at offset 90.
                        if (game.pendingAction == -1 && currentState != 62 && x >= 45 && y >= (GameScreen.screenWidth - 150) / 2
                                && x < 195 && y < (GameScreen.screenWidth + 150) / 2) {
                            setMode((byteTable[dataOffsets[90] + (currentState >> 3)] & 1 << (currentState & 7)) != 0
                                    ? (byte) 10 : (byte) 11);
                        }
                        break;
                    case 1:
                        if (mode == -1) {
                            int slot = 0;
                            while (slot < 4) {
                                // The four entries at offset 66 name the buttons to test; only a
                                // hit on the fourth acts, and a hit on any of them stops the
                                // search.
                                if (x < bounds[0][byteTable[dataOffsets[66] + slot]]
                                        || x >= bounds[0][byteTable[dataOffsets[66] + slot]]
                                                + bounds[2][byteTable[dataOffsets[66] + slot]]
                                        || y < bounds[1][byteTable[dataOffsets[66] + slot]]
                                        || y >= bounds[1][byteTable[dataOffsets[66] + slot]]
                                                + bounds[3][byteTable[dataOffsets[66] + slot]]) {
                                    slot++;
                                    continue;
                                }
                                if (slot >= 3) {
                                    setMode((byte) 10);
                                }
                                break;
                            }
                            if (slot >= 4) {
                                int button;
                                // Only buttons 2, 4, 6 and 8 are checked; the loop ends at 10 when
                                // none is hit.
                                for (button = 2; button <= 8 && (x < bounds[0][button]
                                        || x >= bounds[0][button] + bounds[2][button] || y < bounds[1][button]
                                        || y >= bounds[1][button] + bounds[3][button]); button += 2) {}
                                if (button <= 8) {
                                    if (button == 8 && unitLists[0][50] > 0) {
                                        pendingReset = true;
                                    } else if (button == 2 && actionPoints > 0) {
                                        // first press arms, second press issues the order
                                        if (!armed) {
                                            armed = true;
                                        } else {
                                            paintDone = true;
                                            armed = false;
                                        }
                                    } else if (button == 4 && actionPoints > 1 && armed) {
                                        needsRedraw = true;
                                        armed = false;
                                    } else {
                                        // Any press that does nothing falls through as if it were
                                        // a map tap.
                                        button = 9;
                                    }
                                }
                                if (button > 8) {
                                    if (selectedUnit >= 0) {
                                        // A tap inside the footprint of the unit being placed
                                        // confirms placement at its corner; a tap elsewhere moves
                                        // the footprint so that it is centred on the tap, never
                                        // past the left or top edge.
                                        if (cursorCol >= cursorColAtPress
                                                && cursorCol < cursorColAtPress + game.textTable[18][selectedUnit]
                                                && cursorTileY >= cursorRowAtPress
                                                && cursorTileY < cursorRowAtPress + game.textTable[19][selectedUnit]) {
                                            cursorCol = cursorColAtPress;
                                            cursorTileY = cursorRowAtPress;
                                            setMode((byte) 5);
                                        } else {
                                            cursorCol = (byte) Math.max(
                                                    cursorCol - game.textTable[18][selectedUnit] / 2, 0);
                                            cursorTileY = (byte) Math.max(
                                                    cursorTileY - game.textTable[19][selectedUnit] / 2, 0);
                                        }
                                        firstRun = true;
                                        break;
                                    }
                                    if (game.pendingAction == -1 && lastOp == -1) {
                                        setMode((byte) 5);
                                    }
                                }
                            }
                            break;
                        }
                        for (byte button = 0; button < 12; button++) {
                            if ((340 >> button & 1) == 0 && x >= bounds[0][button]
                                    && x < bounds[0][button] + bounds[2][button] && y >= bounds[1][button]
                                    && y < bounds[1][button] + bounds[3][button]) {
                                setMode(button);
                                break;
                            }
                        }
                        break;
                    case 2:
                        for (byte button = 0; button < 12; button++) {
                            if (x >= bounds[0][button] && x < bounds[0][button] + bounds[2][button]
                                    && y >= bounds[1][button] && y < bounds[1][button] + bounds[3][button]) {
                                setMode(button);
                                break;
                            }
                        }
                        if (x >= hitX && x <= hitX + hitWidth && y >= hitY
                                && y <= hitY + hitHeight) {
                            // Converts the touch to map tiles; cellSize must not be 0.
                            centerCol = originCol + (x - hitX) / cellSize;
                            int originY = this.originRow;
                            centerRow = (y - hitY) / cellSize + originY;
                            setMode((byte) 5);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (game.gameState == 1 && mode == -1) {
            if (selectedUnit >= 0) {
                cursorCol = (byte) Math.max(cursorCol - game.textTable[18][selectedUnit] / 2, 0);
                cursorTileY = (byte) Math.max(cursorTileY - game.textTable[19][selectedUnit] / 2, 0);
            } else if (actionIndex >= 0 || autoScrollNeeded) {
                setMode((byte) 5);
            }
        }
    }

    final void drawMinimap() {
        if (animState != -1) {
            layerIndex = 0;
            drawMenu();
        }
        layerIndex = 1;
        layers[layerIndex].drawImage(game.images[0], 0, 0, 0);
        drawSprite(layers[layerIndex], cameraX + 15 + hitX, cameraY + 10 + hitY, hitWidth, hitHeight);
        // The 200 pixel offset is subtracted from the cursor position before drawing frame 2062.
        placeGroup(2062, hitX + (centerCol - originCol) * cellSize - 200,
                hitY + (centerRow - originRow) * cellSize - 200);
        // Restores the full 270 pixel wide clip after the minimap.
        drawSprite(layers[layerIndex], 0, 0, 270, GameScreen.viewSpan);
    }

    /**
     * ACTION_WAIT is drawn as page 3 and restored at the end; while it repeats, the bottom panel
     * 144 is not drawn.
     */
    final void drawInfoScreen() {
        if (currentState == ACTION_WAIT) {
            actionCode2++;
            currentState = 3;
        } else {
            actionCode2 = 0;
        }
        if (animState != -1) {
            layerIndex = 0;
            if (!busy && (currentState != ACTION_ATTACK || !autoRepeat) && currentState != ACTION_ITEM) {
                setupScene(false);
            } else {
                layers[layerIndex].setClip(0, 0, 270, GameScreen.viewSpan);
                layers[layerIndex].setColor(778);
                layers[layerIndex].fillRect(0, 0, 270, GameScreen.viewSpan);
                placeGroup(2134, 0, 0);
            }
            animState = -1;
        }
        layerIndex = 1;
        layers[layerIndex].drawImage(game.images[0], 0, 0, 0);
        if (effectFrame >= 0) {
            if (effectStep == 0) {
                placeUnit(294, 0, 0, effectFrame, -1);
            } else if (chosenIndex == 0) {
                placeGroup(2221, 0, 0);
            }
        }
        if (keyDelay >= 0) {
            placeUnit(keyDelay, 120, GameScreen.screenWidth / 2, alignment, -1);
        } else {
            int offset;
            if (busy) {
                // Panels move down by 5 or 15 pixels on 208 or 180 pixel tall layouts.
                if (GameScreen.screenWidth == 208) {
                    offset = 5;
                } else if (GameScreen.screenWidth == 180) {
                    offset = 15;
                } else {
                    offset = 0;
                }
            } else {
                offset = 0;
            }
            if (currentState != 12 && currentState != 9) {
                if (currentState != 62 && currentState != 16) {
                    if (currentState == 18) {
                        drawSpriteLayer(140, 120, GameScreen.screenWidth / 2, 1, 0);
                    } else if (currentState == 8) {
                        drawSpriteLayer(143, 120, GameScreen.screenWidth / 2, 1, 0);
                    } else if ((byteTable[dataOffsets[89] + (currentState >> 3)] & 1 << (currentState & 7)) == 0) {
                        actionActive = false;
                        drawSpriteLayer(139, 120, GameScreen.screenWidth / 2 + offset, 1, 0);
                        // Picks the rating frame in steps of 10 from 40, never below frame 1902,
                        // drawn beside the selected row.
                        placeGroup(Math.max((cursorCenter - 40) / 10, 0) + 1902, 30,
                                baseY2 + (cursor - scrollOffset2) * quoteCode + quoteCode / 2 * actionType + 3 - 0 - 60);
                    } else {
                        actionActive = true;
                        drawSpriteLayer(139, 120, GameScreen.screenWidth / 2 + offset, 1, 0);
                    }
                } else {
                    drawSpriteLayer(142, 120, GameScreen.screenWidth / 2
                            + (GameScreen.screenWidth == 208 && busy ? 5
                                    : GameScreen.screenWidth == 180 && busy ? 15 : 0), 1, 0);
                }
            } else {
                drawSpriteLayer(141, 120, GameScreen.screenWidth / 2 + offset, 1, 0);
            }
        }
        if (actionCode2 > 0) {
            currentState = ACTION_WAIT;
        } else {
            drawSpriteLayer(144, 0, GameScreen.screenWidth, 1, 0);
        }
    }

    /**
     * Reads record 1 of the "aow212" store field by field in a fixed order; any field added,
     * dropped or reordered here shifts every later read. If the record is short or unreadable, the
     * catch leaves loaded at 0 and the defaults below replace the player id, campaign, mission,
     * rank, unlock flags, score entries and progress count.
     */
    final void loadSave() {
        try {
            recordStore = RecordStore.open("aow212", true);
            int loaded;
            if (recordStore.getCount() > 0) {
                byte[] data = recordStore.readRecord(1);
                loaded = 0;
                try {
                    ByteArrayInputStream stream = new ByteArrayInputStream(data);
                    inStream = new DataInputStream(stream);
                    bestScore = inStream.readInt();
                    cellCount = inStream.readByte();
                    altIndex = inStream.readByte();
                    for (int flag = 0; flag < achievements.length; flag++) {
                        achievements[flag] = inStream.readBoolean();
                    }
                    itemList.removeAllElements();
                    // The count is read as an unsigned byte, so 0..255 entries can be stored; each
                    // entry is two UTF strings.
                    int entryCount = inStream.readByte() & 0xff;
                    if (entryCount > 0) {
                        itemList.removeAllElements();
                        for (int entry = 0; entry < entryCount; entry++) {
                            String[] pair = {inStream.readUTF(), inStream.readUTF()};
                            itemList.addElement(pair);
                        }
                    }
                    for (int index = 0; index < extraBytesA.length; index++) {
                        extraBytesA[index] = inStream.readByte();
                    }
                    for (int index = 0; index < extraBytesB.length; index++) {
                        extraBytesB[index] = inStream.readByte();
                    }
                    lastLevel = inStream.readByte();
                    paused = inStream.readBoolean();
                    game.productY = inStream.readByte();
                    firstChoice = inStream.readByte();
                    rankIndex = inStream.readByte();
                    // Also unsigned, giving 0..255.
                    bonusIndex = inStream.readByte() & 0xff;
                    game.effectTable[game.lastState][10] = inStream.readShort();
                    game.effectTable[game.lastState][9] = inStream.readShort();
                    // Set only after every field has been read, so a partial read still counts as
                    // a failed load.
                    loaded = 1;
                } catch (Exception e1) {}
                if (inStream != null) {
                    inStream.close();
                }
            } else {
                loaded = 0;
            }
            // The store reference is dropped whether or not a record was found.
            recordStore = null;
            if (loaded == 0) {
                // new nine-digit player id
                bestScore = 100000000 + (map.random.nextInt() & 0x7fffffff) % 900000000;
                cellCount = -1;
                altIndex = -1;
                lastLevel = -1;
                for (int flag = 0; flag < achievements.length; flag++) {
                    achievements[flag] = false;
                }
                itemList.removeAllElements();
                bonusIndex = 0;
            }
            // Runs after both the load path and the default path, so the level in game.productY is
            // applied either way.
            setLevel(-1, game.productY);
            saveGame();
        } catch (Exception e1) {}
    }

    final void applyRequests() {
        if (autoScrollNeeded) {
            actionIndex = hoverTile;
            cursorRow = frameIndex;
            autoScrollNeeded = false;
        }
        if (pendingReset) {
            focusNearestSelected();
            pendingReset = false;
        }
        if (paintDone) {
            // Marks with bit 0x20 each unit that has neither 0x20 nor 0x40 set and whose table
            // target lies forward for its side: higher for side 0, lower for side 1.
            for (int unit = 0; unit < unitLists[0][50]; unit++) {
                if ((tileData[unitLists[0][unit] + 2929] & 0x60) == 0
                        && byteTable[dataOffsets[52] + tileData[unitLists[0][unit] + 2323]] >= 0
                        && (canRetreat == 0 && byteTable[dataOffsets[52] + tileData[unitLists[0][unit] + 2323]]
                                > tileData[unitLists[0][unit] + 2323]
                        || canRetreat == 1 && byteTable[dataOffsets[52] + tileData[unitLists[0][unit] + 2323]]
                                < tileData[unitLists[0][unit] + 2323])) {
                    tileData[unitLists[0][unit] + 2929] |= 0x20;
                }
            }
            paintDone = false;
        }
    }

    final void applyScroll() {
        if (game.gameState == 1 && mode == -1) {
            // step the map view towards the target one tile at a time
            while (flickVelocityX != flickStartX || flickVelocityY != flickStartY) {
                // The map is scrolled before the position is stepped, so each call sees the
                // remaining distance.
                scrollMap(flickVelocityX - flickStartX, flickVelocityY - flickStartY);
                if (flickVelocityX != flickStartX) {
                    flickStartX += flickVelocityX > flickStartX ? 1 : -1;
                }
                if (flickVelocityY != flickStartY) {
                    flickStartY += flickVelocityY > flickStartY ? 1 : -1;
                }
            }
            return;
        }
        if (game.gameState == 1 && mode >= 0) {
            if (dragAxis == 0) {
                adjustValue(clock - lastTick);
            } else {
                moveSelection(clock - lastTick);
            }
            // Remembering the position makes the next call apply only the new delta.
            lastTick = clock;
        } else if (game.gameState == 0) {
            if (dragAxis == 0) {
                scrollList(clock - lastTick);
            } else if (currentState == 62) {
                // Adding unitCount * 10 keeps the sum non-negative for scroll deltas down to -10
                // lists, so the index wraps around; unitCount must not be 0.
                cursor = (cursor + unitCount * 10 + clock - lastTick) % unitCount;
                modal = true;
            }
            lastTick = clock;
        }
    }

    private void handleInput() {
        // Input is dropped while the intro, a transition or a one-frame skip is in effect, and
        // while holdTicks is 1 or 2.
        if (updateAnimation() || game.holdTicks >= 1 && game.holdTicks <= 2) {
            return;
        }
        // A menu has a command list only when its next start offset in table 81 is larger than its
        // own. The two offsets bound this menu's slice of table 80.
        int nextNodeIdx = this.byteTable[this.dataOffsets[81] + this.currentState + 1] - this.byteTable[this.dataOffsets[81] + this.currentState] > 0 ? 1 : 0;
        // Table 89 is a bitset with one bit per menu. A set bit means up and down scroll the text
        // scroller instead of moving the cursor. For example, currentState 10 tests bit 2 of byte 1.
        int cursorNodeIdx = (this.byteTable[this.dataOffsets[89] + (this.currentState >> 3)] & (1 << (this.currentState & 7))) != 0 ? 1 : 0;

        switch (game.pendingAction) {
            case 2:
                if (cursorNodeIdx == 0) {
                    if (this.cursor > 0) {
                        this.cursor--;
                        // The scroll window follows the cursor upward so the cursor stays the top
                        // visible row.
                        if (this.cursor < this.scrollOffset2) {
                            this.scrollOffset2 = this.cursor;
                        }
                        // With smooth scrolling the next frame's input is skipped, and the sign
                        // gives the scroll direction. updateAnimation only checks for a non-zero value.
                        this.actionType = game.musicOn ? 1 : 0;
                    }
                } else if (!this.battleView.atTop) {
                    this.battleView.firstVisible--;
                }
                this.cellFlags[12] = 0;
                break;
            case 3:
            case 7:
            case 9:
                game.pendingAction = -1;
                break;
            case 5:
            case 10:
                this.cellFlags[14] = 0;
                if (this.currentState == ACTION_ITEM) {
                    activateItem(true);
                    break;
                }
                if (this.currentState == ACTION_ATTACK) {
                    onSelect(true);
                    break;
                }
                if (this.currentState == ACTION_WAIT) {
                    game.setPendingUrl(null);
                    break;
                }
                // Remember the main menu cursor so the handlers below cannot move it
                this.lastAnimIndex = this.currentState == 0 ? this.cursor : -1;
                if (handleSelectionKeys()) {
                    if (this.lastAnimIndex != -1 && this.currentState == 0) {
                        this.cursor = this.lastAnimIndex;
                    }
                    this.lastAnimIndex = -1;
                    break;
                }
                if (handleSpecialKeys()) {
                    if (this.lastAnimIndex != -1 && this.currentState == 0) {
                        this.cursor = this.lastAnimIndex;
                    }
                    this.lastAnimIndex = -1;
                    break;
                }
                if (nextNodeIdx != 0) {
                    // The action code is the entry at the cursor within this menu's slice of table
                    // 80.
                    byte actionCode = this.byteTable[this.dataOffsets[80] + this.byteTable[this.dataOffsets[81] + this.currentState] + this.cursor];
                    // A non-negative entry in table 83 names a screen to open. Negative entries,
                    // and screens that switchScreen refuses, fall through to the command dispatch
                    // below.
                    if (this.byteTable[this.dataOffsets[83] + actionCode] < 0 || !switchScreen(this.byteTable[actionCode + this.dataOffsets[83]], true)) {
                        // This re-reads the action code after switchScreen, so the dispatch uses
                        // whatever the tables hold at that point.
                        byte finalActionCode = this.byteTable[this.dataOffsets[80] + this.byteTable[this.dataOffsets[81] + this.currentState] + this.cursor];
                        switch (this.byteTable[this.dataOffsets[83] + finalActionCode]) {
                            case -18: case -17:
                            case -15: case -14: case -13: case -12: case -11: case -10: case -9: case -8:
                                handleCommand(finalActionCode);
                                break;
                            case -7: case -2:
                                processCommand(finalActionCode);
                                break;
                            case -6: case -5: case -4: case -3:
                                handleKey(finalActionCode);
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (this.currentState == 18) {
                    // Each chapter owns a page range in table 139. The page advances on select
                    // only while the next page has the same entry in table 141. Otherwise
                    // lastStep goes to -1, and updateAnimation then blocks input on this screen.
                    if (this.levelStep + 1 < this.byteTable[this.dataOffsets[139] + this.currentLevel2 + 1] - this.byteTable[this.dataOffsets[139] + this.currentLevel2]
                        && this.byteTable[this.dataOffsets[141] + this.byteTable[this.dataOffsets[139] + this.currentLevel2] + this.levelStep] == this.byteTable[this.dataOffsets[141] + this.byteTable[this.dataOffsets[139] + this.currentLevel2] + this.levelStep + 1]) {
                        this.levelStep++;
                        // animFrame becomes the absolute page index. For example, a chapter
                        // starting at 12 on page 2 gives 14.
                        this.animFrame = this.byteTable[this.dataOffsets[139] + this.currentLevel2] + this.levelStep;
                        this.needsRedraw2 = true;
                    } else {
                        this.lastStep = -1;
                    }
                }
                if (this.lastAnimIndex != -1 && this.currentState == 0) {
                    this.cursor = this.lastAnimIndex;
                }
                this.lastAnimIndex = -1;
                game.pendingAction = -1;
                break;
            case 8:
                if (cursorNodeIdx == 0) {
                    if (this.cursor < this.unitCount - 1) {
                        this.cursor++;
                        // The window keeps the cursor as the last visible row. For example, with
                        // scrollOffset2 0, columnCount 5 and cursor 5, scrollOffset2 becomes 1.
                        if (this.cursor >= this.scrollOffset2 + this.columnCount) {
                            this.scrollOffset2 = this.cursor - this.columnCount + 1;
                        }
                        this.actionType = game.musicOn ? -1 : 0;
                    }
                } else if (!this.battleView.atBottom) {
                    this.battleView.firstVisible++;
                }
                this.cellFlags[13] = 0;
                break;
            case 11:
                this.cellFlags[15] = 0;
                if (this.currentState == ACTION_ITEM) {
                    activateItem(false);
                    break;
                }
                if (this.currentState == ACTION_ATTACK) {
                    onSelect(false);
                    break;
                }
                if (this.currentState == ACTION_WAIT) {
                    game.setPendingUrl(null);
                    break;
                }
                applyPendingFlags();
                game.pendingAction = -1;
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when this frame's input must be ignored. It also steps the intro animation, so
     * it must run once per frame before any key handling.
     */
    private boolean updateAnimation() {
        // While the intro animation runs, its stages advance and input is swallowed
        if (this.effectFrame >= 0) {
            this.effectFrame++;
            switch (this.effectStep) {
                case 0:
                    // A stage ends once effectFrame passes the animation length, which is the end
                    // entry of spriteTable row 6 minus the start entry of row 5.
                    if (this.effectFrame > game.spriteTable[6][294] - game.spriteTable[5][294]) {
                        this.effectFrame = 0;
                        // Missions 0, 3 and 5 get their own stage through chosenIndex / 2 + 1: 0
                        // gives 1, 3 gives 2 and 5 gives 3. Every other mission goes straight to
                        // stage 4.
                        this.effectStep = (this.chosenIndex == 0 || this.chosenIndex == 3 || this.chosenIndex == 5) ? (byte) (this.chosenIndex / 2 + 1) : 4;
                        switchScreen(16, true);
                    }
                    break;
                case 1: case 2: case 3:
                    // Stages 1 to 3 use animations 295 to 297.
                    if (this.effectFrame > game.spriteTable[6][this.effectStep + 295 - 1] - game.spriteTable[5][this.effectStep + 295 - 1]) {
                        this.effectFrame = 0;
                        this.effectStep = 4;
                    }
                    break;
                case 4:
                    // Stage 4 loops its per-mission animation (298 + chosenIndex) and never ends
                    // the intro here. Input is accepted again because the stage is no longer below
                    // 4.
                    if (this.effectFrame > game.spriteTable[6][this.chosenIndex + 298] - game.spriteTable[5][this.chosenIndex + 298]) {
                        this.effectFrame = 0;
                    }
                    break;
                default:
                    break;
            }
            if (this.effectStep < 4) {
                game.pendingAction = -1;
                return true;
            }
        }
        // This consumes the single skipped frame set by a smooth scroll step.
        if (this.actionType != 0) {
            this.actionType = 0;
            return true;
        }
        if (this.keyDelay >= 0) {
            game.pendingAction = -1;
            return true;
        }
        if (this.currentState == 18 && this.lastStep != 0) {
            game.pendingAction = -1;
            return true;
        }
        return false;
    }

    /**
     * Returns true when the select key was fully handled here. Some menus only record state and
     * return false so the generic dispatch still runs.
     */
    private boolean handleSpecialKeys() {
        if (this.currentState == 28) {
            this.paused = true;
            saveGame();
        }
        // Only main menu entries 0 and 1 pick the campaign.
        if (this.currentState == 0 && this.cursor <= 1) {
            this.bonusRank = this.cursor;
        }
        if (this.currentState == 57) {
            this.actionSource = 57;
            this.actionTime = this.cursor;
            switchScreen(58, true);
            game.pendingAction = -1;
            return true;
        }
        if (this.currentState == 8) {
            // A cell with zero cost opens screen 59. Otherwise the origin is stored so the detail
            // screen can return to menu 8 and this cursor.
            if (this.cellCost[this.cursor] == 0) {
                switchScreen(59, true);
            } else {
                this.actionCharge = 8;
                this.actionSource = 8;
                this.actionTime = this.animFrame2 = this.cursor;
                switchScreen(this.cellFlags2[this.cursor] < 2 ? 54 : 55, true);
            }
            game.pendingAction = -1;
            return true;
        }
        if (this.currentState == 59) {
            return true;
        }
        if (this.currentState == 48) {
            return true;
        }
        // Menu 15 pages through the first chapter's range in table 139 until its last page. Only
        // then does select fall through.
        if (this.currentState == 15 && this.animFrame < this.byteTable[this.dataOffsets[139] + 0 + 1] - 1) {
            this.animFrame++;
            this.needsRedraw2 = true;
            game.pendingAction = -1;
            return true;
        }
        if (this.currentState == 63 && this.animFrame != 51) {
            this.animFrame = 51;
            this.needsRedraw2 = true;
            game.pendingAction = -1;
            return true;
        }
        // In campaign 0, the intro starts on menu 9. Mission 0 waits for its full intro, while
        // other missions skip to a later stage and continue.
        if (this.currentState == 9 && this.bonusRank == 0) {
            this.effectFrame = 0;
            if (this.chosenIndex == 0) {
                this.effectStep = 0;
                game.pendingAction = -1;
                return true;
            } else {
                this.effectStep = (byte) (this.chosenIndex == 0 ? 1 : this.chosenIndex == 3 ? 2 : this.chosenIndex == 5 ? 3 : 4);
            }
        }
        if (this.currentState == 27) {
            MusicPlayer.soundEnabled = true;
            game.enableSound();
        }
        if (this.currentState == 10) {
            this.difficulty = this.cursor;
            if (this.bonusRank == 0) {
                this.firstChoice = this.difficulty;
            } else {
                this.rankIndex = this.difficulty;
            }
            saveGame();
        }
        if (this.currentState == 12) {
            // Because && binds tighter than ||, this reads as (campaign 0 and chosenIndex < 0) or
            // chosenIndex > 6.
            if (this.bonusRank == 0 && this.chosenIndex < 0 || this.chosenIndex > 6) {
                this.currentState = 0;
                this.actionCharge = 0;
                this.actionSource = 0;
                this.animFrame2 = 0;
                this.actionTime = 0;
                boolean configSaved = false;
                if (this.bonusRank != 0) {
                    // Bonus missions are numbered from 7, so mission 7 marks slot 0 of
                    // extraBytesB.
                    byte idx = (byte) (this.chosenIndex - 6);
                    switchScreen(33, true);
                    extraBytesB[idx - 1] = 1;
                    saveGame();
                    boolean allSet = true;
                    for (int i = 0; i < extraBytesB.length; i++) {
                        if (extraBytesB[i] == 0) {
                            allSet = false;
                        }
                    }
                    // When every bonus mission is done, the second campaign is flagged complete
                    // and the bonus flags are cleared for a new round. This is saved a second
                    // time.
                    if (allSet) {
                        extraBytesA[1] = 1;
                        for (int i = 0; i < extraBytesB.length; i++) {
                            extraBytesB[i] = 0;
                        }
                        saveGame();
                        configSaved = true;
                    }
                } else {
                    switchScreen(47, true);
                    extraBytesA[0] = 1;
                    saveGame();
                    configSaved = true;
                }
                // The completion dialog only appears when a campaign flag was just set and saved.
                if (Crypto.hasSession() && configSaved) {
                    showDialog(null, Fonts.textTables[3][42], ACTION_NONE, true, true, 9, false, true);
                }
                game.pendingAction = -1;
                return true;
            }

            if (this.bonusRank == 1) {
                this.currentState = -1;
                switchScreen(0, true);
                game.pendingAction = -1;
                return true;
            }
        }
        return false;
    }

    /**
     * Back-key handling. The value table 85 holds for the current menu decides where back leads.
     */
    private void applyPendingFlags() {
        if (this.currentState == 28) {
            this.paused = false;
            saveGame();
        }
        if (this.currentState == 14 && !this.busy) {
            this.pendingAction = 1;
            this.actionDelay = 5;
        }
        // The branch order matters. Any code of -2 or more, including -2 itself, returns to
        // pendingAction when one is set, so the -2 branch below only runs when pendingAction is
        // negative.
        if (this.byteTable[this.dataOffsets[85] + this.currentState] == -20) {
            switchScreen(61, false);
            this.cursor = 0;
        } else if (this.byteTable[this.dataOffsets[85] + this.currentState] == -12) {
            // A negative actionSource means the menu was opened from the in-game panel stored in
            // actionTime. Back resumes play there.
            if (this.actionSource < 0) {
                this.mode = (short) this.actionTime;
                game.gameState = 1;
                this.animState = 4;
            } else {
                switchScreen(this.actionSource, false);
                this.cursor = this.actionTime;
            }
        } else if (this.byteTable[this.dataOffsets[85] + this.currentState] >= -2 && this.pendingAction >= 0) {
            switchScreen(this.pendingAction, false);
        } else if (this.byteTable[this.dataOffsets[85] + this.currentState] == -2) {
            // A pending chapter takes priority: it opens the story screen 17 for that chapter once
            // and then clears it.
            if (this.lockIndex >= 0) {
                this.currentLevel2 = this.lockIndex;
                this.lockIndex = -1;
                this.currentState = -1;
                switchScreen(17, true);
                this.needsRedraw2 = true;
            } else if (this.currentState == 18 && this.map.phase >= 50) {
                // Once the 50-frame countdown in map.phase has run, the outcome in
                // map.focusLocked opens its result screen, numbered focusLocked + 24. For example,
                // outcome 1 opens screen 25.
                switchScreen(this.map.focusLocked + 25 - 1, true);
            } else {
                if (this.currentState == 2 && this.animFrame >= 85) {
                    this.cursor = this.actionTime;
                }
                if (this.currentState == 1 && MusicPlayer.soundEnabled && GameConfig.getBoolean("PSNDSTP", false)) {
                    game.enableSound();
                }
                // Menu 2 at animFrame 85 or more never uses the animated transition and resumes
                // the game directly.
                if (game.vibrateOn && (this.currentState != 2 || this.animFrame < 85)) {
                    this.keyDelay = 271;
                    this.alignment = 0;
                } else {
                    game.gameState = 1;
                    this.animState = 4;
                    // Resuming restores the panel and cursor that were saved when a hint panel
                    // replaced them. pendingTarget is then reset to -1 so this happens only once.
                    if (this.pendingTarget >= 0) {
                        this.mode = this.pendingTarget;
                        this.pendingTarget = -1;
                        this.cursorX = (short) this.actionSource;
                        this.cursor = this.actionTime;
                    }
                }
                // These resets apply on both the transition path and the direct resume path.
                this.currentLevel2 = -1;
                this.lastStep = 0;
                this.needsRedraw2 = true;
            }
        } else if (this.byteTable[this.dataOffsets[85] + this.currentState] >= 0) {
            switchScreen(this.byteTable[this.dataOffsets[85] + this.currentState], false);
        }
    }

    /**
     * tileData stores one field per block of 101 entries, indexed by id + 101 * field. For
     * example, 1717 is field 17 and 2929 is field 29.
     */
    private void updateMovement() {
        // Work happens only while a drag, selection or group move is active. Otherwise the idle
        // handler takes the key.
        if (this.actionIndex != -1 || game.actionDone || this.needsRedraw) {
            if (this.needsRedraw) {
                this.needsRedraw = false;
                // selection[0][50] holds the number of ids in selection[0][0..49].
                for (int i = 0; i < this.unitLists[0][50]; i++) {
                    // Units with bits 0x20 or 0x40 of field 29 set are skipped. Only unit types
                    // whose table 58 value is at least 2 take the move.
                    if ((this.tileData[this.unitLists[0][i] + 2929] & 0x60) == 0
                        && this.byteTable[this.dataOffsets[58] + this.tileData[this.unitLists[0][i] + 2323]] >= 2) {
                        this.tileData[this.unitLists[0][i] + 1717] = this.cursorCol;
                        this.tileData[this.unitLists[0][i] + 1818] = this.cursorTileY;
                        // A move order uses target 127, and its step counters in fields 11 and 45
                        // restart at 0.
                        this.tileData[this.unitLists[0][i] + 1919] = 127;
                        this.tileData[this.unitLists[0][i] + 1111] = 0;
                        this.tileData[this.unitLists[0][i] + 4545] = 0;
                        this.tileData[this.unitLists[0][i] + 707] = this.tileData[this.unitLists[0][i] + 404];
                        this.tileData[this.unitLists[0][i] + 1515] = 1;
                        placeOrderMarker((short) 248);
                    }
                }
            } else if (this.actionIndex != -1) {
                // Releasing a drag redraws the dragged rectangle and ends the drag.
                markDirtyTiles(this.actionIndex, this.cursorRow, this.cursorCol, this.cursorTileY);
                this.actionIndex = -1;
                game.menuState = 0;
            } else if (this.cursorX > game.lastState * 50 && this.cursorX <= (game.lastState + 1) * 50) {
                markDirtyTiles(this.targetCol, this.targetRow, this.targetCol, this.targetRow);
                // When the target is one cell away from the cursor, the view scrolls one step
                // toward it on each axis.
                if (this.targetCol - this.cursorCol == -1) {
                    scrollUp2();
                } else if (this.targetCol - this.cursorCol == 1) {
                    scrollDown2();
                }
                if (this.targetRow - this.cursorTileY == -1) {
                    scrollUp();
                } else if (this.targetRow - this.cursorTileY == 1) {
                    scrollDown();
                }
            } else if (-this.cursorX > game.lastState * 50 && -this.cursorX <= (game.lastState + 1) * 50) {
                enterTile();
            } else if (this.unitLists[0][50] > 0) {
                applyAreaAttack();
            }
            if (game.menuState == 7) {
                // With no panel open, the whole battle view is marked dirty. Its width is fixed at
                // 8 columns.
                if (this.mode < 0) {
                    markDirtyTiles(this.map.viewCol, this.map.viewRow,
                        this.map.viewCol + 8 - 1, this.map.viewRow + this.map.viewRows - 1);
                }
                game.menuState = 0;
            }
            game.pendingAction = -1;
        } else {
            handleIdleTurn();
        }
    }

    private void handleIdleTurn() {
        if (game.holdTicks == 4) {
            // With units selected, the command menu opens on entry 2, but only if there are
            // commands. Without a selection, the key starts a drag at the cursor.
            if (this.unitLists[0][50] > 0) {
                if (this.actionPoints > 0) {
                    this.cursor = 2;
                    this.armed = true;
                }
            } else {
                this.actionIndex = this.cursorCol;
                this.cursorRow = this.cursorTileY;
                countNearbyUnits();
            }
            game.pendingAction = -1;
        }
    }

    /**
     * Opens the panel for the player's building -cursorX. Field 56 holds its type, and table 94
     * gives its command list, or a negative value when it has none.
     */
    private void enterTile() {
        this.actionIndex = -1;
        if (game.vibrateOn) {
            this.keyDelay = 270;
            this.alignment = 0;
        }
        // Bit 1 of field 60 blocks the building, as does a type without a list unless it is type 4
        // or 12. Either case shows the locked hint panel 139 instead.
        if ((this.tileData[-this.cursorX + 6060] & 1) == 0
            && (this.byteTable[this.dataOffsets[94] + this.tileData[-this.cursorX + 5656]] >= 0
                || this.tileData[-this.cursorX + 5656] == 4 || this.tileData[-this.cursorX + 5656] == 12)) {
            if (this.tileData[-this.cursorX + 5656] != 4 && this.tileData[-this.cursorX + 5656] != 12) {
                this.actionActive = false;
                // The panel depends on the type's low three bits, halved. Types 0 to 7 map to
                // panels 136 down to 133.
                this.mode = (short) (136 - (this.tileData[-this.cursorX + 5656] & 7) / 2);
                this.currentPlayer = this.byteTable[this.dataOffsets[94] + this.tileData[-this.cursorX + 5656]];
                // The number of cells is the span of this list's current combo entry in offset
                // table 96 + 2 * currentPlayer.
                this.unitCount = this.byteTable[this.dataOffsets[this.currentPlayer * 2 + 96] + this.comboTable[this.currentPlayer] + 1]
                    - this.byteTable[this.dataOffsets[this.currentPlayer * 2 + 96] + this.comboTable[this.currentPlayer]];
                if (this.mode == 135) {
                    // The upgrade hint appears at most once, only below level 2, and only when
                    // resource 0 covers the level's cost in table 130.
                    if (!this.hasBonusSeen && game.effectTable[game.lastState][0] >= this.byteTable[this.dataOffsets[130] + this.bonusIndex]
                        && this.bonusIndex < 2) {
                        this.actionActive = true;
                        this.currentState = -1;
                        this.mode = 139;
                        this.pendingTarget = 135;
                        this.animFrame = 30;
                        this.actionTime = -1;
                        this.animFrame2 = -1;
                        this.needsRedraw2 = true;
                        this.hasBonusSeen = true;
                    }
                    // This walks the queue from the building's start in field 67. Entries are
                    // assumed to be in slot order, so the index only advances on a match, and
                    // slots with no entry show 0.
                    int queueIndex = 0;
                    for (int slot = 0; slot < this.unitCount; slot++) {
                        if (this.tileData[-this.cursorX + 6767] >= 0
                            && this.map.queueType[this.tileData[-this.cursorX + 6767] + queueIndex] == slot
                            && this.map.queueRow[this.tileData[-this.cursorX + 6767] + queueIndex] == -this.cursorX) {
                            this.ammoCounts[slot] = this.map.queueCol[this.tileData[-this.cursorX + 6767] + queueIndex];
                            queueIndex++;
                        } else {
                            this.ammoCounts[slot] = 0;
                        }
                    }
                }
                if (this.mode != 139) {
                    // A negative stored cursor in field 68 is clamped to 0.
                    this.cursor = Math.max(this.tileData[-this.cursorX + 6868], 0);
                }
            } else {
                this.actionActive = false;
                this.mode = 137;
                this.cursor = this.tileData[-this.cursorX + 6868];
                if (this.cursor < 0) {
                    this.cursor = this.tileData[-this.cursorX + 6565];
                }
                this.needsRedraw2 = true;
            }
        } else {
            this.currentState = -1;
            this.mode = 139;
            this.animFrame = 125;
            this.actionActive = true;
            this.hasDefeatSeen = true;
            this.needsRedraw2 = true;
        }
    }

    /**
     * Team classifies the target: 1 is an enemy unit, 2 an enemy building, 3 an id in the enemy's
     * 1001 + 100 * side range, and 0 plain ground. The enemy side is lastState ^ 1.
     */
    private void applyAreaAttack() {
        int team;
        if (this.cursorX > (game.lastState ^ 1) * 50
            && this.cursorX <= ((game.lastState ^ 1) + 1) * 50) {
            team = 1;
        } else if (-this.cursorX > (game.lastState ^ 1) * 50
            && -this.cursorX <= ((game.lastState ^ 1) + 1) * 50) {
            team = 2;
        } else if (this.cursorX >= ((game.lastState ^ 1) * 100) + 1001
            && this.cursorX < ((game.lastState ^ 1) + 1) * 100 + 1001) {
            team = 3;
        } else {
            team = 0;
        }
        for (int i = 0; i < this.unitLists[0][50]; ++i) {
            if ((this.tileData[this.unitLists[0][i] + 2929] & 0x60) == 0) {
                // Against a building, units whose table 3 value is above 1 head for the building's
                // fields 52 and 53. Others go to the nearest cell of its footprint, clamped from
                // fields 63 and 64 by the type's sizes 18 and 19.
                this.tileData[this.unitLists[0][i] + 1717] = (byte) (team == 2
                        ? this.dataGrid[3][this.tileData[this.unitLists[0][i] + 2323]] > 1 ? (int) this.tileData[-this.cursorX + 5252]
                        : BattleAi.clamp(this.tileData[this.unitLists[0][i] + 0], this.tileData[-this.cursorX + 6363],
                                this.tileData[-this.cursorX + 6363] + game.textTable[18][this.tileData[-this.cursorX + 5656]] - 1)
                        : (int) this.targetCol);
                this.tileData[this.unitLists[0][i] + 1818] = (byte) (team == 2
                        ? this.dataGrid[3][this.tileData[this.unitLists[0][i] + 2323]] > 1 ? (int) this.tileData[-this.cursorX + 5353]
                        : BattleAi.clamp(this.tileData[this.unitLists[0][i] + 101], this.tileData[-this.cursorX + 6464],
                                this.tileData[-this.cursorX + 6464] + game.textTable[19][this.tileData[-this.cursorX + 5656]] - 1)
                        : (int) this.targetRow);
                this.tileData[this.unitLists[0][i] + 1111] = 0;
                this.tileData[this.unitLists[0][i] + 4545] = 0;
                // Attack order: the target when it is visible, 126 for a structure target, 0 for a plain move
                short targetOrder = game.mode < 2
                        ? team > 0 && this.dataGrid[3][this.tileData[this.unitLists[0][i] + 2323]] > 0
                                && ((game.spawnTable[1][this.targetCol >> 5][this.targetRow] >> (this.targetCol & 0x1f) & 1) != 0
                                || (game.spawnTable[0][this.targetCol >> 5][this.targetRow] >> (this.targetCol & 0x1f) & 1) != 0 && team >= 2)
                                ? team <= 2 ? this.cursorX : (short) 126 : (short) 0
                        : game.mode == 2
                        ? team > 0 && this.dataGrid[3][this.tileData[this.unitLists[0][i] + 2323]] > 0
                                && (game.pointTable[this.targetCol >> 5][this.targetRow] >> (this.targetCol & 0x1f) & 1) != 0
                                ? team <= 2 ? this.cursorX : (short) 126 : (short) 0
                        : team > 0 && this.dataGrid[3][this.tileData[this.unitLists[0][i] + 2323]] > 0
                                ? team <= 2 ? this.cursorX : (short) 126 : (short) 0;
                this.tileData[this.unitLists[0][i] + 1919] = (byte) targetOrder;
                // Field 31 copies the target's own field 30 or 58, or is 0 for a team 3 target.
                this.tileData[this.unitLists[0][i] + 3131] = team == 3 ? (byte) 0
                        : team == 1 ? this.tileData[this.cursorX + 3030] : this.tileData[-this.cursorX + 5858];
                this.tileData[this.unitLists[0][i] + 707] = this.tileData[this.unitLists[0][i] + 404];
                this.tileData[this.unitLists[0][i] + 1515] = 1;
                // Marker 248 marks an attack order, and 246 marks a plain move.
                placeOrderMarker(team > 0 ? (short) 248 : (short) 246);
            }
        }
        game.menuState = 0;
    }

    private void executeGroupCommand() {
        switch (this.cursor) {
            case 2:
                for (int i = 0; i < this.unitLists[0][50]; ++i) {
                    // Upgrading only applies when table 52 gives a non-negative successor in the
                    // chosen direction: higher for direction 0, lower for direction 1. Bit 0x20
                    // then flags the unit.
                    if ((this.tileData[this.unitLists[0][i] + 2929] & 0x60) == 0
                        && this.byteTable[this.dataOffsets[52] + this.tileData[this.unitLists[0][i] + 2323]] >= 0
                        && (this.canRetreat == 0
                                && this.byteTable[this.dataOffsets[52] + this.tileData[this.unitLists[0][i] + 2323]] > this.tileData[this.unitLists[0][i] + 2323]
                            || this.canRetreat == 1
                                && this.byteTable[this.dataOffsets[52] + this.tileData[this.unitLists[0][i] + 2323]] < this.tileData[this.unitLists[0][i] + 2323])) {
                        this.tileData[this.unitLists[0][i] + 2929] |= 0x20;
                    }
                }
                break;
            case 3:
                for (int i = 0; i < this.unitLists[0][50]; ++i) {
                    if ((this.tileData[this.unitLists[0][i] + 2929] & 0x60) == 0
                        && this.byteTable[this.dataOffsets[58] + this.tileData[this.unitLists[0][i] + 2323]] >= 2) {
                        this.tileData[this.unitLists[0][i] + 1717] = this.cursorCol;
                        this.tileData[this.unitLists[0][i] + 1818] = this.cursorTileY;
                        this.tileData[this.unitLists[0][i] + 1919] = 127;
                        this.tileData[this.unitLists[0][i] + 1111] = 0;
                        this.tileData[this.unitLists[0][i] + 4545] = 0;
                        this.tileData[this.unitLists[0][i] + 707] = this.tileData[this.unitLists[0][i] + 404];
                        this.tileData[this.unitLists[0][i] + 1515] = 1;
                        this.placeOrderMarker((short) 248);
                    }
                }
                break;
            default:
                break;
        }
        game.pendingAction = -1;
        this.armed = false;
    }

    /**
     * Returns whether the chosen target belongs to the player. It prefers the tile under the
     * cursor and otherwise the nearest unit in the 3x3 block around it.
     */
    private boolean findNearestTarget() {
        this.cursorX = 0;
        this.targetCol = this.cursorCol;
        this.targetRow = this.cursorTileY;
        boolean friendly;
        if (game.mode < 2 && (game.spawnTable[0][this.cursorCol >> 5][this.cursorTileY] >> (this.cursorCol & 0x1f) & 1) != 0
            || game.mode == 2 && (game.pointTable[this.cursorCol >> 5][this.cursorTileY] >> (this.cursorCol & 0x1f) & 1) != 0
            || game.mode > 2) {
            // Unit and building ids within 100 are checked here. Larger ids are handled below.
            if (-this.cellFlags3[this.cursorTileY][this.cursorCol] <= 100
                && this.cellFlags3[this.cursorTileY][this.cursorCol] <= 100
                && this.cellFlags3[this.cursorTileY][this.cursorCol] != 0) {
                boolean isUnit = this.cellFlags3[this.cursorTileY][this.cursorCol] > 0;
                if (isUnit) {
                    friendly = this.cellFlags3[this.cursorTileY][this.cursorCol] > game.lastState * 50
                        && this.cellFlags3[this.cursorTileY][this.cursorCol] <= (game.lastState + 1) * 50;
                } else {
                    friendly = -this.cellFlags3[this.cursorTileY][this.cursorCol] > game.lastState * 50
                        && -this.cellFlags3[this.cursorTileY][this.cursorCol] <= (game.lastState + 1) * 50;
                }
                if (isUnit ? this.tileData[this.cellFlags3[this.cursorTileY][this.cursorCol] + 1616] > 0
                        : (this.tileData[-this.cellFlags3[this.cursorTileY][this.cursorCol] + 5454] + 1 & 0xff) > 1) {
                    if (game.mode >= 2) {
                        this.cursorX = this.cellFlags3[this.cursorTileY][this.cursorCol];
                        return friendly;
                    }
                    if ((game.spawnTable[1][this.cursorCol >> 5][this.cursorTileY] >> (this.cursorCol & 0x1f) & 1) != 0
                        || !isUnit && (this.tileData[-this.cellFlags3[this.cursorTileY][this.cursorCol] + 6060] & 2) != 0) {
                        this.cursorX = this.cellFlags3[this.cursorTileY][this.cursorCol];
                        return friendly;
                    }
                }
            }
            // An enemy id in the 1001 range is only targetable while units are selected.
            if (this.unitLists[0][50] > 0
                && this.cellFlags3[this.cursorTileY][this.cursorCol] >= (game.lastState ^ 1) * 100 + 1001
                && this.cellFlags3[this.cursorTileY][this.cursorCol] < ((game.lastState ^ 1) + 1) * 100 + 1001) {
                this.cursorX = this.cellFlags3[this.cursorTileY][this.cursorCol];
                return false;
            }
        }
        // Otherwise pick the closest living unit of the searched side around the cursor
        int team;
        // With nothing selected the search looks for own units, and with a selection it looks for
        // enemy units.
        if (this.unitLists[0][50] <= 0) {
            team = game.lastState;
        } else {
            team = game.lastState ^ 1;
        }
        int nearestRow = 0;
        int row = Math.max(this.cursorTileY - 1, 0);
        // Candidates at a squared distance of 10000 or more are never chosen.
        int bestDistance = 10000;
        short nearest = 0;
        int nearestCol = 0;
        for (; row <= Math.min(this.cursorTileY + 1, this.map.state - 1); row++) {
            for (int col = Math.max(this.cursorCol - 1, 0); col <= Math.min(this.cursorCol + 1, this.map.mode - 1); col++) {
                if ((game.mode >= 2 || (game.spawnTable[1][col >> 5][row] >> (col & 0x1f) & 1) != 0)
                    && (game.mode != 2 || (game.pointTable[col >> 5][row] >> (col & 0x1f) & 1) != 0)
                    && this.cellFlags3[row][col] > team * 50
                    && this.cellFlags3[row][col] <= (team + 1) * 50
                    && this.tileData[this.cellFlags3[row][col] + 1616] > 0) {
                    // Distance is squared, measured in sub-cell units: a cell is 30 wide and 20
                    // tall, plus the unit's offsets in fields 2 and 3. For example, one column
                    // right with offset 5 gives 35 * 35 = 1225.
                    int distance = ((col - this.cursorCol) * 30 + this.tileData[this.cellFlags3[row][col] + 202])
                            * ((col - this.cursorCol) * 30 + this.tileData[this.cellFlags3[row][col] + 202])
                        + ((row - this.cursorTileY) * 20 + this.tileData[this.cellFlags3[row][col] + 303])
                            * ((row - this.cursorTileY) * 20 + this.tileData[this.cellFlags3[row][col] + 303]);
                    if (bestDistance > distance) {
                        nearest = this.cellFlags3[row][col];
                        nearestRow = row;
                        nearestCol = col;
                        bestDistance = distance;
                    }
                }
            }
        }
        if (nearest > 0) {
            this.cursorX = nearest;
            this.targetCol = (byte) nearestCol;
            this.targetRow = (byte) nearestRow;
            friendly = team == game.lastState;
        } else {
            // With no candidate, the target stays at the cursor with id 0 and is reported as
            // friendly.
            friendly = true;
        }
        return friendly;
    }

    private void countNearbyUnits() {
        if (this.actionIndex >= 0) {
            this.armorId = 0;
            // The rectangle is inclusive and works in any drag direction. Only the player's living
            // units are counted.
            for (int col = Math.min(this.cursorCol, this.actionIndex); col <= Math.max(this.cursorCol, this.actionIndex); col++) {
                for (int row = Math.min(this.cursorTileY, this.cursorRow); row <= Math.max(this.cursorTileY, this.cursorRow); row++) {
                    if (this.cellFlags3[row][col] > game.lastState * 50
                        && this.cellFlags3[row][col] <= (game.lastState + 1) * 50
                        && this.tileData[this.cellFlags3[row][col] + 1616] > 0) {
                        this.armorId++;
                    }
                }
            }
        }
    }
}
