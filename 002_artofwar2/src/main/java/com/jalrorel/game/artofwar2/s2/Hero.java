/*
 * Keeps one controller's cursor, view and menu state for a tile map, and turns the key code that
 * GameLoop leaves in gameHost.state into cursor moves, view scrolls and menu actions. The
 * constructor copies references to the host's data tables and grids, so writes to dataGrid,
 * dataTimers and cellData here are seen by GameLoop and by any other holder of the same arrays.
 * handleMenuInput dispatches on the key and on the open menu id in pendingTarget, and calls
 * startAction, tryPlaceUnit, tryQueueOrder and closeMenu in that order of need. handleMapInput
 * drives the overview-map cursor, while moveCursorUp and moveCursorDown scroll the main view and
 * keep the cached rows in step. Many branches clear gameHost.state to -1 once handled, while cases
 * 2, 4, 6 and 8 of both handlers return with it unchanged.
 */
package com.jalrorel.game.artofwar2.s2;

import com.jalrorel.game.artofwar2.DataChannel;
import com.jalrorel.game.artofwar2.Sprite;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class Hero {
    private static int reservedCounter;
    /**
     * Hands out command ids in the static block: it starts at 100 and each post-increment yields
     * its current value, so CMD_OPEN is 100, and after CMD_QUIT takes 112 it is left at 113.
     */
    private static byte commandCounter;
    /**
     * Command ids assigned one after another from 100; 106 is consumed without being stored, so
     * SCREEN_BACK is 105 and MODE_CANCEL is 107.
     */
    static final byte CMD_OPEN;
    static final byte CMD_CLOSE;
    static final byte ITEM_BUTTON;
    static final byte ENEMY_SIDE;
    static final byte MODE_MENU;
    static final byte SCREEN_BACK;
    static final byte MODE_CANCEL;
    static final byte CMD_CONFIRM;
    static final byte CMD_SKIP;
    static final byte CMD_HELP;
    static final byte CMD_PAUSE;
    static final byte CMD_QUIT;
    public static String[] menuLabels;
    public static int[] menuValues;
    public static String statusText;
    public static int statusCode;
    public static boolean statusShown;
    public static boolean statusLocked;
    static byte defaultDelay;
    private static String braceOpen;
    private static String braceClose;
    private static String registeredMark;
    private static String ampersand;
    public static long lastTickTime;
    public static long pauseTime;
    public static boolean timerPaused;
    private static final byte[] ZERO_PAIR;
    private static final byte[] SCRATCH;
    /**
     * Initialised from MenuView.defaultState when this class is loaded.
     */
    static byte menuState;
    /**
     * Takes defaultDelay's value of 20 once at class initialisation; later writes to defaultDelay
     * do not change it, because a byte is copied by value.
     */
    static final byte BASE_DELAY;
    public static String primaryInfo;
    public static String secondaryInfo;
    public static String extraInfo;
    public static int infoFlags;
    /**
     * Byte sequences turned into setting names with new String(...); the constructor reads the
     * settings named by firstCheckKey, secondCheckKey, thirdCheckKey, fourthCheckKey and
     * FOURTH_CHECK_ALT_KEY.
     */
    static byte[] firstCheckKey;
    static byte[] spareKeyOne;
    static byte[] spareKeyTwo;
    static byte[] secondCheckKey;
    static byte[] spareKeyThree;
    static byte[] spareKeyFour;
    static byte[] thirdCheckKey;
    static byte[] fourthCheckKey;
    static byte[] spareKeyFive;
    static final byte[] FOURTH_CHECK_ALT_KEY;
    static byte[] spareKeySix;
    static byte[] prefixOne;
    static byte[] prefixTwo;
    static byte[] prefixThree;
    /**
     * Converted into tag by the constructor, replacing the "XYZ" set in the static block; tag is
     * static, so every new instance writes it again.
     */
    static byte[] tagBytes;
    /**
     * Seeded from the clock at class load, so each run draws a different sequence, and all
     * instances share the same generator.
     */
    public static final Random RANDOM;
    public static String tag;
    public static int[] checkNumbers;
    public static Hashtable lookupTable;
    /**
     * Computed once by baseValue() at the end of class initialisation, after the fields above are
     * set; BASE_PAIR holds it in both entries.
     */
    private static final int BASE_VALUE;
    private static final int[] BASE_PAIR;
    byte stateFlag;
    /**
     * Its negation is the owner id written into mapState.slotOwners and the offset into the
     * per-owner byte tables of cellData that start at 5454, 6565, 6767 and 6868; startAction
     * copies it to actionOwner and key 1 of handleMenuInput to storedCooldown.
     */
    short attackCooldown;
    short moveCooldown;
    short restCooldown;
    short spellCooldown;
    int frameTimer;
    int frameCount;
    byte facing;
    byte stance;
    byte unitClass;
    /**
     * Unit type being placed, or -1 for none; when set, gameHost.textTable[18] and [19] at this
     * index give the footprint width and height that keep the cursor and the unit inside the view.
     */
    byte selectedUnit;
    boolean placementMode;
    short menuTimer;
    byte menuPage;
    /**
     * Open menu id: -1 for none; 135, 136 and 137 are option lists that startAction turns into
     * actions, with 136 placed by tryPlaceUnit and 135 and 137 committed by tryQueueOrder; 139 is
     * a layer opened over one of them; 145 is the choice list that digit keys and confirmChoice
     * act on.
     */
    short pendingTarget;
    /**
     * Menu id to reopen when layer 139 closes, or -1; closeMenu restores pendingTarget from it.
     */
    short lastAction;
    byte actionTimer;
    boolean actionActive;
    short currentAnim;
    int statTotal;
    int statCurrent;
    int statLimit;
    int statBonus;
    short storedCooldown;
    boolean zoomed;
    boolean active;
    int phase;
    boolean phaseDone;
    boolean overlayShown;
    int overlayX;
    int overlayY;
    boolean menuChanged;
    int scrollX;
    int scrollY;
    int scrollWidth;
    int scrollHeight;
    short[] pathX;
    short[] pathY;
    byte pathLength;
    /**
     * Picks the pair of data tables at dataOffsets[actionTarget*2+95] and [actionTarget*2+96] from
     * which startAction and tryPlaceUnit read the option value.
     */
    int actionTarget;
    int targetCount;
    /**
     * Highlighted option in the open menu; menu 137 also uses it as the bit number in
     * mapState.usedMask and availableMask.
     */
    int actionSlot;
    int optionCount;
    int optionTop;
    int optionLeft;
    int optionWidth;
    int optionHeight;
    int itemHeight;
    int itemWidth;
    int listOffset;
    int listStart;
    int listEnd;
    int actionOwner;
    int actionIndex;
    int actionValue;
    int actionKind;
    int viewX;
    byte hintType;
    byte hintStep;
    int hintX;
    int hintY;
    int hintWidth;
    int hintHeight;
    String hintText;
    byte messageType;
    byte messageStep;
    int messageX;
    int messageY;
    int messageWidth;
    int messageHeight;
    int messageTimer;
    int messageDelay;
    boolean messageShown;
    int messageColor;
    byte messageIcon;
    /**
     * Main view state: baseX and baseY are the top-left visible cell, width and height the map
     * size in cells, areaHeight the visible rows; it also holds the slot tables that tryQueueOrder
     * fills.
     */
    BattleAi mapState;
    MenuView renderer;
    byte turnSide;
    byte turnStep;
    int turnCount;
    byte turnPhase;
    boolean turnEnded;
    byte miniMapMode;
    int miniMapX;
    int miniMapY;
    /**
     * Overview box size; dividing by tileSize gives the number of cells that fit, which
     * handleMapInput compares with firstCol and firstRow.
     */
    int boxWidth;
    int boxHeight;
    int boxLeft;
    int boxTop;
    /**
     * First visible column and row of the overview map; handleMapInput moves them in steps of 20
     * cells.
     */
    int firstCol;
    int firstRow;
    /**
     * Overview cursor position in map cells: a jump copies it straight into curX and curY.
     */
    int cursorPixelX;
    int cursorPixelY;
    /**
     * Overview zoom, set to 1 or 2 by keys 1 and 3 in handleMapInput.
     */
    int tileSize;
    boolean focusPending;
    byte effectType;
    byte effectFrame;
    byte effectX;
    byte effectY;
    int viewY;
    int pickedIndex;
    boolean picking;
    byte pickX;
    byte pickY;
    int dragStartX;
    int dragStartY;
    int dragEndX;
    int dragEndY;
    int dragTimer;
    boolean dragging;
    boolean dragMoved;
    int viewWidth;
    private Vector pendingEvents;
    private int eventX;
    private int eventY;
    private int eventType;
    private int eventValue;
    private long eventTime;
    private DataChannel channel;
    private DataOutputStream output;
    private DataInputStream input;
    int viewHeight;
    private Vector queuedEvents;
    private int queueHead;
    private int queueTail;
    private int queueSize;
    private int queueLimit;
    private int queueTimer;
    private byte queueMode;
    int animFrame;
    int animDelay;
    int animStep;
    int animCount;
    int moveX;
    /**
     * Index into the per-level caps at dataOffsets[130], read for slot counts in menu 135, and
     * dataOffsets[131], read by tryPlaceUnit.
     */
    int levelIndex;
    boolean moving;
    /**
     * Set when key 3 opens layer 139 over menus 135 to 137; it blocks stepping and confirming in
     * handleMenuInput and makes tryPlaceUnit call mapState.damage first.
     */
    boolean flagPaused;
    int moveY;
    int moveTargetX;
    int moveTargetY;
    int moveSpeed;
    boolean selecting;
    boolean confirmed;
    byte cursorMode;
    byte cursorStyle;
    /**
     * Direction code set when the view moves: -1 none, 0 left, 1 right, 2 up, 3 down, and 4 when a
     * second change lands before it is cleared or when the view jumps or zooms.
     */
    byte animState;
    /**
     * Cursor cell on the main map; moveCursorUp and moveCursorDown keep it on the map and move
     * mapState.baseY to follow it.
     */
    byte curX;
    byte curY;
    byte markX;
    byte markY;
    /**
     * Sixteen timers, all -1 after construction; the input handlers reset entries 5, 10, 11, 12
     * and 13 to 0.
     */
    byte[] cooldowns = new byte[16];
    /**
     * Current level for each actionTarget, used to pick the start offset inside the table at
     * dataOffsets[actionTarget*2+96].
     */
    byte[] unitLevels = new byte[6];
    /**
     * Counts chosen per option in menu 135, raised by key 2 up to
     * dataBytes[dataOffsets[130]+levelIndex] and lowered by key 8 down to 0; tryQueueOrder copies
     * the non-zero ones into mapState.
     */
    byte[] slotLevels = new byte[5];
    byte[] upgradeLevels = new byte[7];
    byte[] buttonStates = new byte[16];
    byte[] sidePair = new byte[2];
    byte[] turnPair = new byte[2];
    short[] historyValues = new short[100];
    byte[] historyTypes = new byte[100];
    String[][] textLines;
    private short[][] sideStats;
    private boolean redrawAll;
    private int lastTouchTime;
    private byte touchState;
    boolean firstCheck;
    boolean secondCheck;
    boolean thirdCheck;
    boolean fourthCheck;
    private boolean[] sectionFlags;
    private Vector messageQueue;
    private String titleText;
    private String[][] dialogLines;
    private boolean dialogOpen;
    private String dialogTitle;
    private String dialogBody;
    private int dialogChoice;
    private boolean dialogWaiting;
    private boolean dialogClosed;
    private int dialogResult;
    private boolean soundEnabled;
    private byte soundType;
    private Object soundHandle;
    private int lastIndex;
    private int hintIndexB;
    private int hintIndexC;
    private int extraIndex;
    private String linkText;
    public int bonusPoints;
    private boolean firstRun;
    int lastCommand;
    private Vector pendingCommands;
    private String pathSeparator;
    private boolean loading;
    private boolean loaded;
    private int loadStep;
    private int loadTotal;
    /**
     * Holds a String: "186" at first, raised by one in the constructor to "187".
     */
    private Object buildNumber;
    public int retryCount;
    GameLoop gameHost;
    /**
     * These fields alias the host's arrays instead of copying them, so shifting dataGrid or
     * clearing dataTimers here changes what GameLoop sees.
     */
    private byte[] dataBytes;
    private short[] dataOffsets;
    private short[] dataCosts;
    private short[] costOffsets;
    private Sprite[] sprites;
    private byte[] cellData;
    private byte[][] unitGrid;
    /**
     * Fifty slots read by column: row 1 is -1 for a free slot, row 3 holds the slot's row within
     * dataGrid, and row 6 is cleared together with row 1 when the slot scrolls out.
     */
    private byte[][] dataTimers;
    /**
     * The cursor methods treat it as rowCount+2 rows of 11 columns of visible cells, with -1 for
     * empty, and shift whole rows when baseY changes.
     */
    private byte[][] dataGrid;
    private byte[][] effectGrid;
    private byte[][] terrainGrid;
    private short[][] heightGrid;
    private byte[][] objectGrid;
    private byte[] objectTypes;
    private byte[][] objectStates;
    int attackBonus;
    int[][] sideTable;
    /**
     * -1 means no side is selected or hovered.
     */
    byte selectedSide;
    byte hoverSide;
    boolean showGrid;
    boolean showPath;

    static {
        // Command ids are taken from the counter in declaration order, so reordering these lines
        // renumbers every command.
        commandCounter = 100;
        CMD_OPEN = commandCounter++;
        CMD_CLOSE = commandCounter++;
        ITEM_BUTTON = commandCounter++;
        ENEMY_SIDE = commandCounter++;
        MODE_MENU = commandCounter++;
        SCREEN_BACK = commandCounter++;
        commandCounter++;
        MODE_CANCEL = commandCounter++;
        CMD_CONFIRM = commandCounter++;
        CMD_SKIP = commandCounter++;
        CMD_HELP = commandCounter++;
        CMD_PAUSE = commandCounter++;
        CMD_QUIT = commandCounter++;
        menuLabels = null;
        menuValues = null;
        statusText = null;
        statusCode = 0;
        statusShown = false;
        statusLocked = false;
        defaultDelay = 20;
        braceOpen = "{";
        braceClose = "}";
        registeredMark = "\u00ae";
        ampersand = "&";
        lastTickTime = 0L;
        pauseTime = 0L;
        timerPaused = false;
        ZERO_PAIR = new byte[]{0, 0};
        SCRATCH = new byte[15];
        menuState = MenuView.defaultState;
        BASE_DELAY = defaultDelay;
        primaryInfo = null;
        secondaryInfo = null;
        extraInfo = null;
        infoFlags = 0;
        byte[] spareKeyBytes = {77, 73, 68, 108, 101, 116, 45, 72, 101, 97, 112, 45, 83, 105, 122, 101};
        firstCheckKey = new byte[]{77, 73, 68, 108, 101, 116, 45, 86, 101, 110, 100, 111, 114};
        spareKeyOne = new byte[]{77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 86, 101, 114, 115, 105, 111, 110};
        spareKeyTwo = new byte[]{77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 83, 68, 75};
        secondCheckKey = new byte[]{109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 112, 108, 97, 116, 102, 111, 114,
                109};
        spareKeyThree = new byte[]{77, 73, 68, 108, 101, 116, 45, 86, 101, 114, 115, 105, 111, 110};
        spareKeyFour = new byte[]{77, 73, 68, 108, 101, 116, 45, 67, 76, 68, 67};
        thirdCheckKey = new byte[]{77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 83, 105, 122, 101};
        fourthCheckKey = new byte[]{77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 85, 82, 76};
        spareKeyFive = new byte[]{77, 73, 68, 108, 101, 116, 45, 77, 73, 68, 80};
        FOURTH_CHECK_ALT_KEY = new byte[]{15, 18, 81, 9, 14, 21, 34, 30, 97, 17};
        spareKeySix = new byte[]{47, 77, 69, 84, 65, 45, 73, 78, 70, 47, 77, 65, 78, 73, 70, 69, 83, 84, 46, 77, 70};
        prefixOne = new byte[]{102, 105, 108, 101, 58, 47, 47};
        prefixTwo = new byte[]{104, 116, 116, 112, 58, 47, 47};
        prefixThree = new byte[]{104, 116, 116, 112, 115, 58, 47, 47};
        tagBytes = new byte[]{65, 67, 68, 70, 78};
        RANDOM = new Random(System.currentTimeMillis());
        tag = "XYZ";
        checkNumbers = new int[]{5490, 3434, 110, 4903};
        lookupTable = null;
        BASE_VALUE = baseValue();
        BASE_PAIR = new int[]{BASE_VALUE, BASE_VALUE};
    }

    /**
     * Builds the per-instance tables, copies array references from gameHost and reads four flag
     * settings; resetState runs before any of those references are copied.
     */
    public Hero(GameLoop gameHost) {
        int[] textDims = {3, 100};
        // Array.newInstance with dimensions {3, 100} gives the same shape as new String[3][100];
        // sideStats likewise becomes 2 by 7.
        textLines = (String[][]) Array.newInstance(String.class, textDims);
        int[] statDims = {2, 7};
        sideStats = (short[][]) Array.newInstance(short.class, statDims);
        byte[] keyBytes = {0, 0, 0, 0, 0, 0, 0, 0};
        redrawAll = false;
        lastTouchTime = -1000;
        touchState = 0;
        firstCheck = false;
        secondCheck = false;
        thirdCheck = false;
        fourthCheck = false;
        sectionFlags = new boolean[7];
        messageQueue = new Vector<>(15);
        titleText = null;
        dialogLines = (String[][]) null;
        dialogOpen = false;
        dialogTitle = null;
        dialogBody = null;
        dialogChoice = -1;
        dialogWaiting = false;
        dialogClosed = false;
        dialogResult = -1;
        soundEnabled = true;
        soundType = 0;
        soundHandle = null;
        lastIndex = 0;
        hintIndexB = 0;
        hintIndexC = 0;
        extraIndex = 0;
        linkText = null;
        bonusPoints = 0;
        firstRun = true;
        lastCommand = -1;
        pendingCommands = new Vector<>(4);
        pathSeparator = "/";
        loading = false;
        loaded = false;
        loadStep = 0;
        loadTotal = 0;
        buildNumber = "186";
        retryCount = 3;
        this.gameHost = gameHost;
        tag = new String(tagBytes);
        resetState();
        // buildNumber is typed Object, so it is cast back to String, parsed and incremented: "186"
        // becomes "187".
        buildNumber = "" + (Integer.parseInt((String) buildNumber) + 1);
        dataBytes = this.gameHost.dataBytes;
        dataOffsets = this.gameHost.dataOffsets;
        dataCosts = this.gameHost.dataCosts;
        costOffsets = this.gameHost.costOffsets;
        // Copies the battle mode from BattleAi into GameConfig, at construction time only.
        GameConfig.battleMode = BattleAi.battleMode;
        this.sprites = this.gameHost.graphics;
        this.cellData = this.gameHost.screenBuffer;
        unitGrid = this.gameHost.unitGrid;
        dataTimers = this.gameHost.dataTimers;
        dataGrid = this.gameHost.dataGrid;
        effectGrid = this.gameHost.effectGrid;
        terrainGrid = this.gameHost.terrainGrid;
        heightGrid = this.gameHost.heightGrid;
        // Each check flag is true only when GameConfig.readIntSetting returns a positive number
        // for the setting named by its key bytes; the second argument differs per call.
        firstCheck = GameConfig.readIntSetting(new String(firstCheckKey), 66666) > 0;
        objectGrid = this.gameHost.objectGrid;
        objectTypes = this.gameHost.objectTypes;
        objectStates = this.gameHost.objectStates;
        secondCheck = GameConfig.readIntSetting(new String(secondCheckKey), baseValue()) > 0;

        // -1 marks every timer as unset before any input arrives.
        for (int idx = 0; idx < this.cooldowns.length; idx++) {
            this.cooldowns[idx] = -1;
        }

        thirdCheck = GameConfig.readIntSetting(new String(thirdCheckKey), baseValue() << 1) > 0;
        attackBonus = 20;
        // || short-circuits, so the alternate key is read only when the first lookup gives no
        // positive value.
        fourthCheck = GameConfig.readIntSetting(new String(fourthCheckKey), 99999) > 0
                || GameConfig.readIntSetting(new String(FOURTH_CHECK_ALT_KEY), 9843) > 0;
        int[] tableDims = {4, 12};
        // Four by twelve int table, all zeros.
        sideTable = (int[][]) Array.newInstance(int.class, tableDims);
        selectedSide = -1;
        hoverSide = -1;
        showGrid = true;
        showPath = false;
    }

    // 光标上移；靠近上边缘时视窗上滚一行
    private void moveCursorUp() {
        // Moves the cursor up one row and scrolls once it comes within three rows of the view top.
        // Example: with baseY 5, moving curY from 8 to 7 (7 < 8) scrolls to baseY 4; at row 0
        // nothing moves, and with baseY 0 nothing scrolls.
        if (curY > 0) {
            curY--;

            if (curY < mapState.baseY + 3 && mapState.baseY > 0) {
                mapState.baseY--;

                // Copies each column from the bottom row upward so every row reads its upper
                // neighbour before that neighbour is overwritten; going top-down would smear row 0
                // over the whole column.
                for (int col = 0; col < 11; col++) {
                    for (int row = GameLoop.rowCount + 2 - 1; row > 0; row--) {
                        dataGrid[row][col] = dataGrid[row - 1][col];
                    }
                }

                // The newly exposed top row has no cached content yet, so it is marked -1.
                for (int col = 0; col < 11; col++) {
                    dataGrid[0][col] = -1;
                }

                // 已有条目随视窗下移，移出视窗的清除
                for (int slot = 0; slot < 50; slot++) {
                    if (dataTimers[1][slot] != -1) {
                        // Scrolling up moves each entry one row down; once its row reaches
                        // rowCount+2 it lies past the grid, so rows 1 and 6 are cleared to free
                        // the slot.
                        dataTimers[3][slot]++;
                        if (dataTimers[3][slot] >= GameLoop.rowCount + 2) {
                            byte[] row = dataTimers[1];
                            dataTimers[6][slot] = -1;
                            row[slot] = -1;
                        }
                    }
                }

                // During an animation the host's touch offset becomes -10, matching the frameCount
                // of -10 below.
                if (gameHost.animating) {
                    gameHost.touchY = -10;
                }
                // 2 records an upward scroll; if a direction was already recorded it becomes 4
                // instead.
                animState = animState == -1 ? (byte) 2 : (byte) 4;
            }
            // Runs on every successful step, whether or not the view scrolled.
            if (gameHost.animating) {
                frameCount = -10;
            }
        }
    }

    // 光标下移；靠近下边缘时视窗下滚一行
    private void moveCursorDown() {
        // The footprint height from textTable[19] is added so the bottom edge of a selected unit,
        // not only its top cell, stays on the map. Example: map height 20, footprint 2, curY 17:
        // 17+1 = 18 < 19, so curY becomes 18 and the unit covers rows 18 and 19.
        if (curY + (selectedUnit >= 0 ? gameHost.textTable[19][selectedUnit] - 1 : 0) < mapState.height - 1) {
            curY++;
            // Scrolls when the bottom edge comes within two rows of the view bottom and rows
            // remain below the view.
            if (curY + (selectedUnit >= 0 ? gameHost.textTable[19][selectedUnit] - 1 : 0) >= mapState.baseY + mapState.areaHeight - 2
                    && mapState.baseY + mapState.areaHeight < mapState.height) {
                mapState.baseY++;
                for (int col = 0; col < 11; col++) {
                    // Copies top-down so each row takes its lower neighbour before that neighbour
                    // is overwritten, the mirror of moveCursorUp.
                    for (int row = 0; row < GameLoop.rowCount + 2 - 1; row++) {
                        dataGrid[row][col] = dataGrid[row + 1][col];
                    }
                }
                for (int col = 0; col < 11; col++) {
                    dataGrid[GameLoop.rowCount + 2 - 1][col] = -1;
                }
                for (int slot = 0; slot < 50; slot++) {
                    if (dataTimers[1][slot] != -1) {
                        // Entries move one row up; a negative row means the entry left the top of
                        // the grid, so its slot is freed.
                        dataTimers[3][slot]--;
                        if (dataTimers[3][slot] < 0) {
                            byte[] row = dataTimers[1];
                            dataTimers[6][slot] = -1;
                            row[slot] = -1;
                        }
                    }
                }
                if (gameHost.animating) {
                    gameHost.touchY = 10;
                }
                // 3 records a downward scroll, or 4 when a direction was already recorded.
                animState = animState == -1 ? (byte) 3 : (byte) 4;
            }
            if (gameHost.animating) {
                frameCount = 10;
            }
        }
    }

    /**
     * Acts on the key in gameHost.state for the open menu, and does nothing while
     * gameHost.pendingAction is 1 or 2. break openTarget (keys 1 and 3) runs the layer check and
     * then the digit check, break pickByKey (keys 7 and 9) goes straight to the digit check, and a
     * plain switch break (keys 5 and 10) reaches the place-or-queue step.
     */
    private void handleMenuInput() {
        if (gameHost.pendingAction < 1 || gameHost.pendingAction > 2) {
            pickByKey:
            {
                openTarget:
                {
                    switch (gameHost.state) {
                        case 0:
                            startAction();
                            gameHost.state = -1;
                            return;
                        case 1:
                            // In menu 135 key 1 stores attackCooldown in storedCooldown and closes
                            // the menu; in any other menu it falls through to the checks after
                            // openTarget.
                            if (pendingTarget == 135) {
                                storedCooldown = attackCooldown;
                                gameHost.state = -1;
                                if (gameHost.flagE) {
                                    currentAnim = 271;
                                    actionTimer = 0;
                                }
                                pendingTarget = -1;
                                return;
                            }
                            break openTarget;
                        case 2:
                            // With no menu open key 2 raises actionSlot by one, capped at 3; key 8
                            // is the mirror with a floor of 2.
                            if (pendingTarget == -1) {
                                actionSlot++;
                                if (actionSlot > 3) {
                                    actionSlot = 3;
                                }
                            }
                            // Scrolls the renderer's list up one entry unless it already shows the
                            // top.
                            if (!renderer.atTop) {
                                renderer.firstVisible--;
                            }
                            // In menu 135 the highlighted option's count rises by one, up to the
                            // cap for the current levelIndex.
                            if (pendingTarget == 135 && slotLevels[actionSlot] < dataBytes[dataOffsets[130] + levelIndex]) {
                                slotLevels[actionSlot]++;
                            }
                            cooldowns[12] = 0;
                            return;
                        case 3:
                            break openTarget;
                        case 4:
                            // In menu 137 with no choice stored at offset 6868 for this owner,
                            // findFreeSlot searches backwards for a selectable slot; otherwise the
                            // cursor steps back by one and stops at 0.
                            if (pendingTarget == 137) {
                                if (cellData[-attackCooldown + 6868] < 0 && findFreeSlot(actionSlot, -1) >= 0) {
                                    actionSlot = findFreeSlot(actionSlot, -1);
                                    menuChanged = true;
                                }
                            } else if (!flagPaused && pendingTarget >= 0 && actionSlot > 0) {
                                actionSlot--;
                            }
                            cooldowns[10] = 0;
                            return;
                        case 5:
                            // While flagPaused is set key 5 does nothing; otherwise menu 145 first
                            // applies confirmChoice and then every menu goes on to the
                            // place-or-queue step.
                            if (!flagPaused) {
                                if (pendingTarget == 145) {
                                    confirmChoice();
                                }
                                break;
                            }
                            return;
                        case 6:
                            // Mirror of key 4: searches forward, or steps up to optionCount-1.
                            if (pendingTarget == 137) {
                                if (cellData[-attackCooldown + 6868] < 0 && findFreeSlot(actionSlot, 1) >= 0) {
                                    actionSlot = findFreeSlot(actionSlot, 1);
                                    menuChanged = true;
                                }
                            } else if (!flagPaused && pendingTarget >= 0 && actionSlot < optionCount - 1) {
                                actionSlot++;
                            }
                            cooldowns[11] = 0;
                            return;
                        case 7:
                        case 9:
                            break pickByKey;
                        case 8:
                            if (pendingTarget == -1) {
                                actionSlot--;
                                if (actionSlot < 2) {
                                    actionSlot = 2;
                                }
                            }
                            if (!renderer.atBottom) {
                                renderer.firstVisible++;
                            }
                            // Key 8 lowers the highlighted count in menu 135, never below 0.
                            if (pendingTarget == 135 && slotLevels[actionSlot] > 0) {
                                slotLevels[actionSlot]--;
                            }
                            cooldowns[13] = 0;
                            return;
                        case 10:
                            break;
                        case 11:
                            closeMenu();
                            gameHost.state = -1;
                            return;
                        default:
                            return;
                    }
                    // If either step keeps the menu open, for example when a 137 choice is too
                    // costly, it returns here; otherwise the menu is closed.
                    if (tryPlaceUnit() || tryQueueOrder()) {
                        return;
                    }
                    closeMenu();
                    gameHost.state = -1;
                    return;
                }
                // Key 3 in menus 135 to 137 opens layer 139 over the current menu: the current id
                // goes to lastAction for closeMenu to restore, and flagPaused is set.
                if (gameHost.state == 3 && (pendingTarget == 135 || pendingTarget == 136 || pendingTarget == 137)) {
                    actionActive = true;
                    phase = -1;
                    lastAction = pendingTarget;
                    pendingTarget = 139;
                    attackBonus = 125;
                    // Assigned after pendingTarget became 139, so both fields hold 139.
                    actionKind = actionIndex = pendingTarget;
                    flagPaused = true;
                    menuChanged = true;
                    gameHost.state = -1;
                    return;
                }
            }
            // 按数字键直接选中对应选项
            if (pendingTarget == 145 && dataBytes[dataOffsets[67] + gameHost.state] <= optionCount) {
                actionSlot = dataBytes[dataOffsets[67] + gameHost.state] - 1;
                confirmChoice();
                pendingTarget = -1;
            }
            // Every path that reaches this line consumes the key.
            gameHost.state = -1;
        }
    }

    /**
     * Sets attackBonus from the highlighted option of menus 135 to 137 and, when one applies,
     * records the action and switches state; for any other menu attackBonus stays -1 and only
     * phase is reset.
     */
    private void startAction() {
        attackBonus = -1;
        // Two-step lookup: the table at actionTarget*2+96, indexed by the level in unitLevels,
        // gives a start offset into the table at actionTarget*2+95, and actionSlot picks the entry
        // there. Example: actionTarget 1 reads tables 98 and 97.
        int base = dataBytes[dataOffsets[actionTarget * 2 + 95] + dataBytes[dataOffsets[actionTarget * 2 + 96] + unitLevels[actionTarget]] + actionSlot];
        if (pendingTarget == 135) {
            attackBonus = base + 94;
        } else if (pendingTarget == 136) {
            // Menu 136 caps the looked-up value at 8, so 8 and above all give 93, while a value of
            // 3 gives 88.
            attackBonus = Math.min(base, 8) + 85;
        } else if (pendingTarget == 137) {
            // Menu 137 maps slot n to 101+n, so slot 2 gives 103.
            attackBonus = actionSlot + 101;
        }
        phase = -1;
        // Only a non-negative attackBonus starts the action.
        if (attackBonus >= 0) {
            lastAction = pendingTarget;
            actionIndex = actionSlot;
            actionOwner = attackCooldown;
            phase = -1;
            menuChanged = true;
            actionActive = true;
            changeState(2, true);
            gameHost.viewMode = 0;
        }
    }

    /**
     * Returns true when a menu-136 choice is refused and layer 139 is shown instead, which keeps
     * the menu open; returns false otherwise, including after a successful placement, so the
     * caller goes on to tryQueueOrder.
     */
    private boolean tryPlaceUnit() {
        if (flagPaused) {
            // & 0xff reads the stored byte as 0 to 255 rather than as a signed value.
            mapState.damage((byte) (-attackCooldown), (this.cellData[(-attackCooldown) + 5454]) & 0xff);
            lastAction = -1;
        }

        if (pendingTarget == 136) {
            // The same two-step lookup as startAction, then mapped through mapState.unitTypes to a
            // unit type.
            this.selectedUnit = mapState.unitTypes[dataBytes[dataOffsets[actionTarget * 2 + 95] + dataBytes[dataOffsets[actionTarget * 2 + 96] + unitLevels[actionTarget]] + actionSlot]];
            // Types below 15 are limited: when the count in shortTable[phase][1] has reached the
            // cap for levelIndex the layer shows with attackBonus 30, and at 50 or more with
            // attackBonus 37.
            if (selectedUnit < 15 && gameHost.shortTable[gameHost.phase][1] >= dataBytes[dataOffsets[131] + levelIndex]) {
                selectedUnit = -1;
                actionActive = true;
                phase = -1;
                pendingTarget = 139;
                attackBonus = 30;
                actionIndex = 136;
                actionKind = 136;
                menuChanged = true;
                return true;
            } else if (selectedUnit < 15 && gameHost.shortTable[gameHost.phase][1] >= 50) {
                selectedUnit = -1;
                actionActive = true;
                phase = -1;
                pendingTarget = 139;
                attackBonus = 37;
                menuChanged = true;
                return true;
            } else {
                // Stores the option for this owner at offset 6868, which tryQueueOrder and keys 4
                // and 6 read.
                this.cellData[(-attackCooldown) + 6868] = (byte) actionSlot;
                placementMode = true;
                // Clamps so the whole footprint fits inside the view with a one-cell margin: with
                // baseX 10 and footprint width 2, curX ends between 11 and 15.
                this.curX = (byte) BattleAi.clamp(this.curX, this.mapState.baseX + 1, (this.mapState.baseX + 8) - this.gameHost.textTable[18][this.selectedUnit] - 1);
                this.curY = (byte) BattleAi.clamp(this.curY, this.mapState.baseY + 1, ((this.mapState.baseY + this.mapState.areaHeight) - this.gameHost.textTable[19][this.selectedUnit]) - 1);
            }
        }
        return false;
    }

    /**
     * Commits the open menu's choice into mapState; returns true to keep the menu open when a 137
     * choice is already taken, not offered or too costly, and false otherwise.
     */
    private boolean tryQueueOrder() {
        if (pendingTarget == 135) {
            // Offset 6767 holds the start of this owner's current slot run; the old run is
            // released first, stopping at slot 60 or at the first slot owned by another id.
            if (cellData[-attackCooldown + 6767] >= 0) {
                for (int idx = cellData[-attackCooldown + 6767]; idx < 60 && mapState.slotOwners[idx] == -attackCooldown; idx++) {
                    mapState.slotOwners[idx] = 0;
                }
                cellData[-attackCooldown + 6767] = -1;
            }

            int count = 0;
            for (int i = 0; i < optionCount; i++) {
                if (slotLevels[i] > 0) {
                    count++;
                }
            }

            if (count > 0) {
                // findFreeRun is asked for one consecutive slot per non-zero option, and a
                // negative result queues nothing. Example: slotLevels {0, 2, 0, 1} gives count 2;
                // with the run at 10, slot 10 gets type 1 with count 2 and slot 11 gets type 3
                // with count 1.
                byte slot = mapState.findFreeRun(count);
                if (slot >= 0) {
                    int k = 0;
                    for (int i = 0; i < optionCount; i++, i = (byte) i) {
                        if (this.slotLevels[i] > 0) {
                            this.mapState.slotOwners[slot + k] = (byte) (-attackCooldown);
                            this.mapState.slotTypes[slot + k] = (byte) i;
                            this.mapState.slotCounts[slot + k] = this.slotLevels[i];
                            k++;
                        }
                    }
                    this.cellData[(-attackCooldown) + 6767] = slot;
                }
            } else if (cellData[(-attackCooldown) + 6868] >= 0) {
                byte slot = mapState.findFreeRun(1);
                if (slot >= 0) {
                    mapState.slotOwners[slot] = (byte) (-attackCooldown);
                    mapState.slotTypes[slot] = cellData[(-attackCooldown) + 6868];
                    mapState.slotCounts[slot] = 0;
                    cellData[(-attackCooldown) + 6767] = slot;
                }
            }
        }

        if (pendingTarget == 137) {
            // A set bit in usedMask means the option is already taken, and a clear bit in
            // availableMask means it is not offered; 1L keeps the shift valid up to slot 63.
            if ((mapState.usedMask & (1L << actionSlot)) != 0L || (mapState.availableMask & (1L << actionSlot)) == 0L) {
                return true;
            } else if (this.gameHost.shortTable[this.gameHost.phase][4] < this.dataCosts[this.costOffsets[7] + this.actionSlot]) {
                this.cooldowns[5] = 0;
                return true;
            } else {
                this.cellData[(-attackCooldown) + 6868] = (byte) this.actionSlot;
                // Offset 6767 gets 100 rather than a slot run start, and the cost is paid at once
                // below.
                this.cellData[(-attackCooldown) + 6767] = 100;
                this.cellData[(-attackCooldown) + 6565] = 0;
                mapState.usedMask |= (1L << actionSlot);
                gameHost.shortTable[gameHost.phase][4] -= dataCosts[costOffsets[7] + actionSlot];
            }
        }
        return false;
    }

    /**
     * Closes the top layer: if a layer was stacked over a menu (lastAction set), that menu is
     * reopened; otherwise the menu closes entirely.
     */
    private void closeMenu() {
        // In menu 137 with nothing chosen, the highlighted slot is remembered at offset 6565 for
        // this owner.
        if (pendingTarget == 137 && cellData[(-attackCooldown) + 6868] < 0) {
            cellData[(-attackCooldown) + 6565] = (byte) actionSlot;
        }
        if (lastAction >= 0) {
            // Leaving layer 139 back into menu 135 resets the highlight to the first option,
            // unless the layer was opened with key 3 and flagPaused is still set.
            if (pendingTarget == 139 && lastAction == 135 && !flagPaused) {
                actionSlot = 0;
            }
            pendingTarget = lastAction;
            lastAction = -1;
            menuChanged = true;
            flagPaused = false;
            gameHost.state = -1;
        } else {
            // The choice list 145 closes without resetting the animation or flagPaused.
            if (pendingTarget != 145) {
                if (gameHost.flagE) {
                    currentAnim = 271;
                    actionTimer = 0;
                }
                flagPaused = false;
            }
            pendingTarget = -1;
        }
    }

    /**
     * Moves the overview cursor by key code and scrolls the visible window 20 cells at a time;
     * keys 5 and 10 also jump the main view to the cursor and leave the overview.
     */
    private void handleMapInput() {
        switch (gameHost.state) {
            case 1:
            case 3:
                // Keys 1 and 3 set the zoom: (1+1)/2 = 1 and (3+1)/2 = 2.
                tileSize = (gameHost.state + 1) / 2;
                animState = 4;
                gameHost.state = -1;
                break;
            case 2:
                if (cursorPixelY > 0) {
                    // One cell per press, two when gameHost.pendingAction is non-zero, never below
                    // 0. Example: cursor 22 with firstRow 20 moves to 21, which lies within 5 of
                    // the window top, so firstRow drops to 0.
                    int nextY = Math.max(cursorPixelY - (gameHost.pendingAction == 0 ? 1 : 2), 0);
                    if (this.firstRow > 0 && nextY - this.firstRow < 5) {
                        this.firstRow = this.firstRow - 20;
                        this.animState = 2;
                    }
                    cursorPixelY = nextY;
                }
                break;
            case 4:
                if (cursorPixelX > 0) {
                    int nextX = Math.max(cursorPixelX - (gameHost.pendingAction == 0 ? 1 : 2), 0);
                    if (this.firstCol > 0 && nextX - this.firstCol < 5) {
                        this.firstCol = this.firstCol - 20;
                        this.animState = 0;
                    }
                    this.cursorPixelX = nextX;
                }
                break;
            case 5:
            case 10:
                {
                    // Centres the main view on the cursor, clamped to the map: with map width 40
                    // and cursor column 30 baseX becomes 26, and at row 3 with areaHeight 10 baseY
                    // clamps to 0; shiftGrid then gets the change in origin.
                    this.curX = (byte) this.cursorPixelX;
                    this.curY = (byte) this.cursorPixelY;
                    byte oldX = this.mapState.baseX;
                    byte oldY = this.mapState.baseY;
                    this.mapState.baseX = (byte) BattleAi.clamp(this.curX - 4, 0, this.mapState.width - 8);
                    this.mapState.baseY = (byte) BattleAi.clamp(this.curY - (this.mapState.areaHeight / 2), 0, this.mapState.height - this.mapState.areaHeight);
                    shiftGrid(this.mapState.baseX - oldX, this.mapState.baseY - oldY);
                    refreshView();
                    if (this.selectedUnit >= 0) {
                        findNearbyUnit();
                    }
                }
            // Keys 5 and 10 fall through to here after jumping; key 11 alone leaves the overview
            // without moving the view.
            case 11:
                this.animState = (byte) 4;
                this.gameHost.viewMode = 1;
                this.focusPending = true;
                this.gameHost.state = -1;
                break;
            case 6:
                if (cursorPixelX < mapState.width - 1) {
                    int nextX = Math.min(cursorPixelX + 1 + (gameHost.pendingAction == 0 ? 0 : 1), mapState.width - 1);
                    // boxWidth/tileSize is the number of visible columns; the window advances only
                    // while it has not reached the map's right edge and the cursor is within 5
                    // columns of the window's right side.
                    if (this.firstCol < this.mapState.width - (this.boxWidth / this.tileSize) && (this.firstCol + (this.boxWidth / this.tileSize)) - nextX < 5) {
                        this.firstCol = this.firstCol + 20;
                        this.animState = (byte) 1;
                    }
                    this.cursorPixelX = nextX;
                }
                break;
            case 8:
                if (cursorPixelY < mapState.height - 1) {
                    int nextY = Math.min(cursorPixelY + 1 + (gameHost.pendingAction == 0 ? 0 : 1), mapState.height - 1);
                    if (this.firstRow < this.mapState.height - (this.boxHeight / this.tileSize) && (this.firstRow + (this.boxHeight / this.tileSize)) - nextY < 5) {
                        this.firstRow = this.firstRow + 20;
                        this.animState = (byte) 3;
                    }
                    this.cursorPixelY = nextY;
                }
                break;
            default:
                break;
        }
    }

    // 主菜单中可选的附加项：退出链接、支持链接、成就
    private boolean handleMainMenu() {
        // On the main menu (phase 0) this handles the optional entries at positions lastIndex,
        // hintIndexB and hintIndexC, each present only when its URL is set or achievements are
        // available. If none matched, actionSlot drops by one for each optional entry above it,
        // with +1 on the last row, turning the shown position into a base option index; a true
        // result means an entry was handled and the key is consumed.
        boolean refresh = false;
        if (phase == 0) {
            int shift = 0;
            if (GameConfig.exitUrl != null) {
                if (actionSlot == lastIndex) {
                    drawActionItem(null, MenuView.texts[3][9], phase, false, true, 1, true, true);
                    // drawActionItem shows texts[3][9] and memory is collected before the exit URL
                    // is tried; exitWithUrl is called only when canOpen accepts the URL.
                    GameConfig.gcAndPause();
                    if (GameConfig.canOpen(GameConfig.exitUrl)) {
                        this.gameHost.exitWithUrl((String) null);
                    }
                    refresh = true;
                } else if (actionSlot > lastIndex) {
                    shift = 0 - 1;
                }
            }
            if (GameConfig.supportUrl != null) {
                if (actionSlot == hintIndexB) {
                    handleCommand(MenuView.texts[3][1], "", GameConfig.supportUrl, 2);
                    refresh = true;
                } else if (actionSlot > hintIndexB) {
                    shift--;
                }
            }
            if (Achievements.isAvailable()) {
                if (actionSlot == hintIndexC) {
                    enterState(2);
                    refresh = true;
                } else if (actionSlot > hintIndexC) {
                    shift--;
                }
            }
            // Example: with optional entries at 2 and 3, optionCount 7 and actionSlot 5, shift is
            // -2 and actionSlot becomes 3; on the last row, 6, shift is -1 and it becomes 5.
            if (!refresh) {
                if (actionSlot == optionCount - 1) {
                    shift++;
                }
                actionSlot += shift;
            }
        }
        if (refresh) {
            gameHost.state = -1;
        }
        return refresh;
    }
}
