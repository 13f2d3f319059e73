/*
 * Runs the game's canvas and its single worker thread. startThread begins run, which shows
 * provider logos and waits until the screen fits the configured orientation. It then lays out the
 * 270-pixel-wide off-screen buffers and loads images, fonts, tables and level text while drawing a
 * progress bar, then builds and links BattleScreen, BattleAi and Fonts. After that the same thread
 * loops per frame, taking at most one queued pointer event and one queued key event, updating the
 * map and drawing by gameState. Input callbacks on other threads only append to the synchronized
 * queues, while pause, orientation and size reach the loop through static volatile fields.
 */
package com.jalrorel.game.artofwar2.s0;

import com.jalrorel.game.artofwar2.BaseActivity;
import com.jalrorel.game.artofwar2.Button2;
import com.jalrorel.game.artofwar2.ItemSelectionListener;
import com.jalrorel.game.artofwar2.DeviceManager;
import com.jalrorel.game.artofwar2.Graphics;
import com.jalrorel.game.artofwar2.Image;
import com.jalrorel.game.artofwar2.LicenseView;
import com.jalrorel.game.artofwar2.Screen;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.NoSuchElementException;

/**
 * Implements Runnable for the worker started by startThread, and ItemSelectionListener so
 * commandAction receives button presses from the text screen and the two soft commands.
 */
public final class GameScreen extends GameCanvas implements Runnable, ItemSelectionListener {

    /**
     * barY, rowCount, scaledWidth and viewSpan are derived in computeLayout from the canvas
     * height; barY is the top line of the loading bar drawn by setProgress.
     */
    static short barY;
    static short screenWidth;
    static byte rowCount;
    static short scaledWidth;
    static int viewSpan;
    /**
     * Soft key codes read in readConfig, with default -6 for left and -7 for right; mapKeyCode
     * turns them into actions 10 and 11 before it checks any digit code.
     */
    public static int leftKeyPrimary = 0;
    public static int leftKeySecondary = 0;
    public static int rightKeyPrimary = 0;
    public static int rightKeySecondary = 0;
    /**
     * 0 accepts any shape; 1 requires height at least equal to width and 2 requires width at least
     * equal to height, as updateRunFlag checks.
     */
    private static volatile int orientation = 0;
    /**
     * Set by updateRunFlag whenever the current size breaks the orientation rule;
     * waitForOrientation blocks and onFirstPaint draws paintSplash while it stays true.
     */
    private static volatile boolean layoutPending = false;
    private static volatile Image splashImage = null;
    /**
     * Actual canvas size stored by setSize, separate from the layout values that computeLayout
     * derives from getHeight.
     */
    private static volatile int screenWidthPx = 0;
    private static volatile int screenHeightPx = 0;
    public static Button2 leftCommand = null;
    public static Button2 rightCommand = null;
    /**
     * Holds the URL that SlideshowLoader.hitTest returns for a press on the ad; once set,
     * handlePress stops testing presses against the ad.
     */
    public static String adLink = null;
    /**
     * requestPause raises both flags; handlePauseState clears pauseRequested and then spins until
     * cancelPause clears resumeRequested.
     */
    public static boolean pauseRequested = false;
    public static boolean resumeRequested = false;
    public static int unitSize = 0;
    /**
     * startThread multiplies this by 125, so after one call it is 250.
     */
    public static int sleepScale = 2;
    /**
     * resetState sets indices 0, 2 and 9, run advances those three once after layout, and
     * registerOwner adds one to index 10 on each call.
     */
    public static final long[] counters = new long[]{95L, 34L, -55L, 39L, 66L, 454L, 95L, -54L, 565L, 454L, 0L, -546767L};
    /**
     * Set once from the first value that registerOwner enumerates; later calls reuse it as the
     * key.
     */
    public static Object cachedKey = null;
    public static Object markerBytes = new byte[]{49, 56, 55};
    public static final byte[][] prefixTable = new byte[][]{{0, 0}, {0, 4, 65, 68, 83, 83}, {0, 4, 65, 68, 83, 70}, {0, 2, 79, 75}};

    /**
     * Bounds read from PRODMAX and PRODMIN; readConfig clamps productY between them.
     */
    public byte maxProductY;
    public byte minProduct;
    /**
     * When true, paintHud shifts the buffer by panX and panY, and battle frames in run split into
     * two 50 ms halves.
     */
    boolean softTiles;
    boolean musicOn;
    boolean vibrateOn;
    boolean tutorialSeen;
    boolean optionEnabled;
    boolean hasFrame;
    boolean extraOptionEnabled;
    /**
     * run allocates spawnTable only while mode is below 2; resetState sets it to 0.
     */
    byte mode;
    /**
     * Filled by loadLevelData: flagBytes holds the concatenated records, textBuffer[i] is where
     * record i starts and textBuffer[i + 1] where it ends.
     */
    byte[] flagBytes;
    short[] textBuffer;
    /**
     * glyphWidths holds running start indexes into glyphOffsets for the nine groups read from /a.
     */
    short[] glyphOffsets;
    short[] glyphWidths;
    int[][][] spawnTable;
    int[][] pointTable;
    byte[][] unitBytes;
    byte[] itemBytes;
    byte[][] unitRows;
    /**
     * Copied each frame from battleAi.viewCol and viewRow before any input of that frame is
     * handled.
     */
    byte savedFlag;
    byte lastFlag;
    BattleScreen mapView;
    /**
     * Scratch copies of the event being dispatched; eventIndex and keyIndex are the counters of
     * the queue shift loops.
     */
    int eventX;
    int eventY;
    int eventType;
    int eventIndex;
    int keyCode;
    int keyKind;
    int keyIndex;
    byte[][] flagTable;
    byte selectedIndex;
    /**
     * -2 before loading, -1 during the logo sequence, 0 after showLogo; in the frame loop 0 draws
     * the info screen, 1 runs a battle turn and 2 draws the minimap.
     */
    byte gameState;
    int resourceLength;
    byte lastState;
    int previousState;
    int frameCounter;
    /**
     * -1 means no action, otherwise a value 0 to 11 from mapKeyCode or the map's lastOp.
     */
    byte pendingAction;
    boolean actionDone;
    /**
     * Reset to 0 by every new press or action; a release clears a latched action only while this
     * is above 0.
     */
    int holdTicks;
    /**
     * Each battle press or digit action moves this to 6 when it is 0 and to 7 otherwise.
     */
    byte menuState;
    /**
     * True after a key action and false after a pointer press; while false the frame loop lets
     * mapView apply its requests and supply pendingAction.
     */
    boolean dirtyFlag;
    Image[][] imageGrid;
    short[][] tilesetGroups;
    short[][] tilesetBounds;
    byte[][] textTable;
    short[][] spriteTable;
    BattleAi battleAi;
    Fonts hudController;
    boolean running;
    private InputStream resourceStream;
    private DataInputStream dataStream;
    long loopStartMs;
    long frameEndMs;
    long frameDuration;
    long frameStartMs;
    short[][] rowTable;
    int panX;
    int panY;
    byte productY;
    /**
     * Index 1 is the 270 by viewSpan buffer that paintHud shows and setProgress and showLogo draw
     * into; index 0 has the same size and index 2 is 51 by 51.
     */
    Image[] images;
    Graphics[] graphics;
    private volatile MusicPlayer musicPlayer;
    byte[] flagBytesCopy;
    byte[][] paletteShort;
    short[][] tileValues;
    byte[][] stringsTable;
    byte[] scratchBuffer;
    byte[][] dialogText;
    short[][] effectTable;
    byte[][] spriteBanks;
    byte[][] sfxTable;
    byte[] resourceBuffer;
    /**
     * Five loading-bar layers drawn in order by setProgress; layers 0 and 1 keep widths 100 and
     * 98, layers 2 to 4 take the progress value.
     */
    private int[] colorTable;
    private byte[] barOffsetX;
    private byte[] barOffsetY;
    private byte[] barWidths;
    private byte[] barHeights;
    /**
     * Only index 0 is read: the number of image slots loadImages fills from /i0, each built from a
     * colour record and a mask record.
     */
    private byte[] imageCounts;
    private Image logoImage;
    /**
     * Background colour for the splash phases; a negative value makes paintMenuScreen skip the
     * fill and disables the fade in showSplash.
     */
    private int backColor;
    /**
     * Twenty entries of x, y and type; eventCount is the index of the newest entry, -1 when empty.
     */
    private int[][] eventQueue;
    protected int eventCount;
    private int lastPointerX;
    private int lastPointerY;
    /**
     * Twenty entries of key code and kind; keyCount works like eventCount.
     */
    private int[][] keyQueue;
    private int keyCount;
    private String pendingUrl;
    public long startTime;
    /**
     * Starts at -2, so the first frame never counts as a continued battle frame for the 3000 ms
     * check in run.
     */
    private byte previousGameState;
    private LicenseView menuScreen;
    private Button2 buttonYes;
    private Button2 buttonNo;
    /**
     * 0 while showMenuForResult waits, 1 after a confirmed non-empty text, 2 after cancel;
     * volatile because commandAction writes it from another thread.
     */
    private volatile int menuResult;
    private String menuText;
    /**
     * Passed to MusicPlayer when startSound builds a player.
     */
    private final String[] bootPaths;
    aow2 midletRef;

    /**
     * Allocates the fixed-size buffers and both input queues and then calls resetState; no
     * resource is read until run.
     */
    public GameScreen(aow2 midlet) {
        System.currentTimeMillis();
        this.images = new Image[3];
        this.graphics = new Graphics[3];
        this.musicPlayer = null;
        this.flagBytesCopy = new byte[2];
        this.paletteShort = new byte[128][128];
        this.tileValues = new short[128][128];
        this.stringsTable = new byte[5][51];
        this.scratchBuffer = new byte[7272];
        this.dialogText = new byte[7][50];
        this.effectTable = new short[2][11];
        this.spriteBanks = new byte[5][19];
        this.sfxTable = new byte[3][25];
        this.resourceBuffer = new byte[20000];
        this.colorTable = new int[]{0, 5251341, 16704820, 16033043, 12010496};
        this.barOffsetX = new byte[]{0, 1, 1, 1, 1};
        this.barOffsetY = new byte[]{0, 1, 1, 2, 3};
        this.barWidths = new byte[]{100, 98, 0, 0, 0};
        this.barHeights = new byte[]{5, 3, 1, 1, 1};
        // unused key bytes (placeholder)
        byte[] keyBytes = {0, 0, 0, 0, 0, 0, 0, 0};
        this.imageCounts = new byte[]{43, 43, 43};
        this.logoImage = null;
        this.backColor = 0;
        this.eventQueue = null;
        this.eventCount = -1;
        this.lastPointerX = -1;
        this.lastPointerY = -1;
        this.keyQueue = null;
        this.keyCount = -1;
        this.pendingUrl = null;
        this.startTime = System.currentTimeMillis();
        this.previousGameState = -2;
        this.menuScreen = null;
        this.buttonYes = null;
        this.buttonNo = null;
        this.menuResult = 0;
        this.menuText = null;
        this.bootPaths = new String[]{"s0"};
        // Both queues get 20 slots, matching the limit of 19 in enqueuePointer and enqueueKey,
        // which lets the newest index reach 19.
        this.eventQueue = new int[20][3];
        this.keyQueue = new int[20][2];
        this.midletRef = midlet;
        this.resetState();
    }

    // waits while the screen orientation does not fit, showing the "/wd" image
    private void waitForOrientation() {
        // Blocks the calling thread until setSize or readConfig clears layoutPending.
        // pendingAction is cleared on every pass so a key held while waiting does not fire
        // afterwards.
        while (GameScreen.layoutPending) {
            // The hint image is loaded once; a failed load leaves it null and paintSplash then
            // draws only the black fill.
            if (GameScreen.splashImage == null) {
                try {
                    GameScreen.splashImage = Image.createImage("/wd");
                }
                catch (IOException ioexception) {}
            }
            this.restart();
            GameConfig.pause(50L);
            this.pendingAction = -1;
        }
    }

    /**
     * Loads in a fixed order with progress 25, 35, 40 and 45 after each stage; loadFonts must run
     * before anything reads Fonts.fontTables.
     */
    private void loadAssets() {
        this.loadImages();
        GameConfig.collectGarbage();
        this.setProgress(25);
        loadFonts();
        GameConfig.collectGarbage();
        this.setProgress(35);
        // The status strings are built only on the first call; later calls keep the existing
        // array.
        if (BattleAi.statusLines == null) {
            BattleAi.statusLines = new String[]{new String(BattleScreen.headerBuildKey), new String(BattleScreen.headerPlatformKey),
                    new String(BattleScreen.headerJarSizeKey), new String(BattleScreen.headerJarUrlKey),
                    new String(BattleScreen.probeKey), new String(BattleScreen.tagBytes)};
        }
        this.loadDataTables();
        GameConfig.collectGarbage();
        this.setProgress(40);
        this.loadMapData();
        GameConfig.collectGarbage();
        this.setProgress(45);
    }

    private void buildMenuPanel() {
        // Stores the result of Fonts.checkValue, computed from the settings and unitSize, in slot
        // 2 of FontSettings.checksums; showSplash and showLogo fill slots 0 and 1.
        FontSettings.checksums[2] = Fonts.checkValue(midletRef, GameConfig.settings, new String(FontSettings.suffixC), unitSize);
    }

    private static void loadFonts() {
        // One table per slot, read from "/f0", "/f1" and so on.
        for (int i = 0; i < Fonts.fontTables.length; ++i) {
            Fonts.fontTables[i] = FontSettings.load("/f" + i, 0, 2);
        }
        if (FontSettings.useSystemFont) {
            // With a system font every table is raised by 7 pixels when table 0 is taller than 18
            // and by 5 otherwise, and tables 0 to 3 get fixed colours, so at least four tables
            // must exist.
            final int n = (Fonts.fontTables[0].height() > 18) ? 7 : 5;
            for (int j = 0; j < Fonts.fontTables.length; ++j) {
                Fonts.fontTables[j].yOffset = -n;
            }
            Fonts.fontTables[0].color = 12845055;
            Fonts.fontTables[1].color = 16766251;
            Fonts.fontTables[2].color = 51677;
            Fonts.fontTables[3].color = 16766251;
        }
        else {
            // Without a system font only tables 0 and 1 move, by 1 pixel for tall fonts and 3 for
            // short ones.
            final int n = (Fonts.fontTables[0].height() > 18) ? 1 : 3;
            Fonts.fontTables[0].yOffset = -n;
            Fonts.fontTables[1].yOffset = -n;
        }
    }

    // reads image pairs from "/i0"; every second image supplies the alpha channel of the previous one
    private void loadImages() {
        // With 43 slots the loop reads up to 86 records: even records are colour images, odd ones
        // masks for the image just stored at loaded >> 1.
        final byte count = this.imageCounts[0];
        this.imageGrid = new Image[1][count];
        // Shared pixel buffers: an image may have at most 17415 pixels and a record at most 33000
        // bytes.
        final int[] rgb = new int[17415];
        final byte[] maskBytes = new byte[17415];
        final byte[] b = new byte[33000];
        int loaded = 0;
        // Runs once, so only "/i0" is read.
        for (int progress = 0; progress < 1; ++progress) {
            DataInputStream stream = null;
            try {
                stream = GameConfig.wrapInput(GameConfig.openResource("/i" + progress));
                for (int i = 0; i < count * 2; ++i) {
                    // Reports 20 percent once half the records, the first count of them, are done.
                    if (loaded == count) {
                        this.setProgress(20);
                    }
                    // A leading 255 ends the list; otherwise the first byte is the high byte of a
                    // three-byte big-endian length, for example 0x00 0x12 0x34 gives 4660.
                    final int firstByte = stream.readByte() & 0xFF;
                    if (firstByte == 255) {
                        break;
                    }
                    final int length = firstByte << 16 | (stream.readByte() & 0xFF) << 8 | stream.readByte() & 0xFF;
                    // A zero length still advances loaded, which keeps the colour and mask pairing
                    // on the same parity but leaves that slot unchanged.
                    if (length > 0) {
                        stream.readFully(b, 0, length);
                    }
                    if (length > 0) {
                        try {
                            if ((loaded & 1) == 0) {
                                this.imageGrid[0][loaded >> 1] = Image.createImage(b, 0, length);
                            }
                            else {
                                final Image maskImage = Image.createImage(b, 0, length);
                                final int clipRight = this.imageGrid[0][loaded >> 1].getWidth();
                                final int clipBottom = this.imageGrid[0][loaded >> 1].getHeight();
                                maskImage.getRGB(rgb, 0, clipRight, 0, 0, clipRight, clipBottom);
                                // Keeps only the lowest 8 bits of each mask pixel; mask pixel
                                // 0xFF808080 becomes 0x80.
                                for (int j = 0; j < clipRight * clipBottom; ++j) {
                                    maskBytes[j] = (byte) rgb[j];
                                }
                                this.imageGrid[0][loaded >> 1].getRGB(rgb, 0, clipRight, 0, 0, clipRight, clipBottom);
                                for (int k = 0; k < clipRight * clipBottom; ++k) {
                                    // The mask byte becomes the alpha channel; the shift by 24
                                    // drops the sign extension, so 0x80 gives alpha 0x80 over the
                                    // colour's RGB.
                                    rgb[k] = maskBytes[k] << 24 | rgb[k] & 0xFFFFFF;
                                }
                                // The old image is released and garbage collected before the RGB
                                // image is created, so both are never held at once.
                                this.imageGrid[0][loaded >> 1] = null;
                                System.gc();
                                GameConfig.pause(20L);
                                this.imageGrid[0][loaded >> 1] = Image.createRGBImage(rgb, clipRight, clipBottom, true);
                            }
                        }
                        catch (Exception ex) {}
                    }
                    System.gc();
                    Thread.yield();
                    ++loaded;
                }
                GameConfig.collectGarbage();
            }
            catch (Exception ex2) {}
            finally {
                if (stream != null) {
                    try {
                        stream.close();
                    }
                    catch (Exception ex3) {}
                }
            }
            System.gc();
        }
    }

    private void loadDataTables() {
        DataInputStream stream = null;
        try {
            stream = GameConfig.wrapInput(GameConfig.openResource("/d0"));

            // /d0 holds 26 byte tables then 18 short tables, each preceded by a short count.
            this.textTable = new byte[26][];
            this.spriteTable = new short[18][];

            for (int i = 0; i < 26; ++i) {
                final short count = stream.readShort();
                // A negative count throws here and the catch below leaves this and every later
                // table null.
                this.textTable[i] = new byte[count];
                for (int j = 0; j < count; ++j) {
                    this.textTable[i][j] = stream.readByte();
                }
            }

            for (int k = 0; k < 18; ++k) {
                final short count = stream.readShort();
                this.spriteTable[k] = new short[count];
                for (int l = 0; l < count; ++l) {
                    this.spriteTable[k][l] = stream.readShort();
                }
            }

            Thread.yield();
        }
        catch (Exception ex2) {}
        finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            }
            catch (IOException ex3) {}
        }
    }

    private void loadMapData() {
        DataInputStream stream = null;
        try {
            stream = GameConfig.wrapInput(GameConfig.openResource("/ml"));

            // The tileset count is a signed byte, so it can be at most 127. Every tileset has a
            // variable tile list followed by exactly 30 bound shorts.
            final byte tilesetCount = stream.readByte();
            // A negative count throws on allocation, leaving both fields as they were; a short
            // read leaves the remaining tilesets partly filled.
            this.tilesetGroups = new short[tilesetCount][];
            this.tilesetBounds = new short[tilesetCount][30];

            for (int i = 0; i < tilesetCount; ++i) {
                final short tileCount = stream.readShort();
                this.tilesetGroups[i] = new short[tileCount];
                for (int j = 0; j < tileCount; ++j) {
                    this.tilesetGroups[i][j] = stream.readShort();
                }
                for (int k = 0; k < 30; ++k) {
                    this.tilesetBounds[i][k] = stream.readShort();
                }
            }
        }
        catch (Exception ex2) {}
        finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            }
            catch (IOException ex3) {}
        }
        GameConfig.collectGarbage();
    }

    /**
     * Runs at the top of each frame; requestPause has already stopped sound, and this call also
     * cancels any unit placement before waiting.
     */
    private void handlePauseState() {
        if (GameScreen.pauseRequested) {
            GameScreen.pauseRequested = false;
            this.mapView.cancelPlacement();
            this.stopSound();
            // Blocks the game thread until cancelPause, reached through onUpdate, clears
            // resumeRequested.
            while (GameScreen.resumeRequested) {
                GameConfig.pause(30L);
            }
            GameConfig.pause(300L);
            // Sound restarts only if no new pause request arrived during the 300 ms settle time.
            if (!GameScreen.pauseRequested) {
                this.startSound();
            }
            this.pendingAction = -1;
        }
    }

    /**
     * Takes only the oldest pointer event per frame and shifts the rest down; with eventCount 2,
     * entries 1 and 2 move to 0 and 1 and eventCount becomes 1.
     */
    private void dispatchPointerEvents() {
        if (this.eventCount > -1) {
            synchronized (this.eventQueue) {
                this.eventX = this.eventQueue[0][0];
                this.eventY = this.eventQueue[0][1];
                this.eventType = this.eventQueue[0][2];
                this.eventIndex = 0;
                while (this.eventIndex < this.eventCount) {
                    this.eventQueue[this.eventIndex][0] = this.eventQueue[this.eventIndex + 1][0];
                    this.eventQueue[this.eventIndex][1] = this.eventQueue[this.eventIndex + 1][1];
                    this.eventQueue[this.eventIndex][2] = this.eventQueue[this.eventIndex + 1][2];
                    this.eventIndex++;
                }
                --this.eventCount;
            }
            // Type 0 comes from onPointerPressed, 1 from onPointerReleased and 2 from onPointerDragged.
            switch (this.eventType) {
                case 0: {
                    this.handlePress(this.eventX, this.eventY);
                    break;
                }
                case 1: {
                    this.handleRelease(this.eventX, this.eventY);
                    break;
                }
                case 2: {
                    this.handleDrag(this.eventX, this.eventY);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Same queue discipline as dispatchPointerEvents; kind 0 comes from handleSelect and kind 1
     * from handleBack.
     */
    private void dispatchKeyEvents() {
        if (this.keyCount > -1) {
            synchronized (this.keyQueue) {
                this.keyCode = this.keyQueue[0][0];
                this.keyKind = this.keyQueue[0][1];
                this.keyIndex = 0;
                while (this.keyIndex < this.keyCount) {
                    this.keyQueue[this.keyIndex][0] = this.keyQueue[this.keyIndex + 1][0];
                    this.keyQueue[this.keyIndex][1] = this.keyQueue[this.keyIndex + 1][1];
                    this.keyIndex++;
                }
                --this.keyCount;
            }
            switch (this.keyKind) {
                case 0: {
                    this.handleAction(this.keyCode);
                    break;
                }
                case 1: {
                    this.onActionDone(this.keyCode);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private static final void updateRunFlag() {
        // For example orientation 1 with a 480 by 320 screen sets layoutPending, and 320 by 480
        // clears it.
        if ((GameScreen.orientation == 1 && GameScreen.screenWidthPx > GameScreen.screenHeightPx) || (GameScreen.orientation == 2 && GameScreen.screenHeightPx > GameScreen.screenWidthPx)) {
            GameScreen.layoutPending = true;
        }
        else {
            GameScreen.layoutPending = false;
        }
    }

    /**
     * Starts from BattleScreen.nextSeed and returns it; any exception keeps the current value.
     */
    private static int verifyLicense(BaseActivity activity, Hashtable hashTable, String key, int seed) {
        int ni = BattleScreen.nextSeed();
        try {
            String platform = System.getProperty(new String(BattleScreen.headerPlatformKey));
            String appPlatform = activity.getAppProperty(new String(BattleScreen.headerVersionKey));
            if (platform == null) {
                platform = appPlatform;
            }
            String stored = (String) GameConfig.settings.get(key);
            // Without a stored entry for key, the seed is negated and written to hashTable under
            // the platform header name.
            if (stored == null) {
                ni = -ni;
                hashTable.put(new String(BattleScreen.headerPlatformKey), "" + ni);
            }
            else if (stored == null) {
                final String[] split = GameConfig.split(new String(Crypto.decode(stored, seed, false)), '@');

                boolean b = false;
                for (int i = 0; i < split.length - 1; ++i) {
                    if (platform.startsWith(split[i])) {
                        b = true;
                        break;
                    }
                }
                if (!b) {
                    for (int i = 0; i < split.length; ++i) {
                        if (split[i].equals(platform)) {
                            b = true;
                            break;
                        }
                    }
                }

                if (b) {
                    ni = -ni;
                    hashTable.put(new String(BattleScreen.headerPlatformKey), "" + ni);
                }
                if (platform.equals(activity.getAppProperty(new String(BattleScreen.headerSdkKey)))) {
                    return BattleScreen.nextSeed();
                }
                hashTable.put(appPlatform, "" + ni);
                return ni;
            }
        }
        catch (Exception ex) {
        }
        return ni;
    }

    /**
     * Called from input threads; the lock keeps the queue consistent with dispatchPointerEvents on
     * the game thread.
     */
    private final void enqueuePointer(final int x, final int y, final int type) {
        synchronized (this.eventQueue) {
            if (this.eventCount < 19) {
                // A drag directly after a drag overwrites the newest entry instead of adding one,
                // so a long drag uses one slot.
                if (type != 2 || this.eventCount == -1 || this.eventQueue[this.eventCount][2] != 2) {
                    ++this.eventCount;
                }
                this.eventQueue[this.eventCount][0] = x;
                this.eventQueue[this.eventCount][1] = y;
                this.eventQueue[this.eventCount][2] = type;
            }
            else if (type == 1) {
                this.eventQueue[19][0] = x;
                this.eventQueue[19][1] = y;
                this.eventQueue[19][2] = type;
            }
        }
    }

    // fill with background color
    private final void paintScene(final Graphics graphics) {
        try {
            // Fills twice the reported canvas size so the whole drawing area is covered.
            final int width = this.getWidth() * 2;
            final int height = this.getHeight() * 2;
            graphics.setClip(0, 0, width, height);
            graphics.setColor(this.backColor);
            graphics.fillRect(0, 0, width, height);
        }
        catch (Throwable t) {}
    }

    // store a counter in the hashtable under the key of its first element
    public static boolean registerOwner(final Object o) {
        // The first call waits until GameConfig.settings exists; an empty hashtable raises a
        // RuntimeException carrying the next counter value.
        if (GameScreen.cachedKey == null) {
            try {
                // elements() enumerates values, so the key used is the first value found.
                GameScreen.cachedKey = ((Hashtable) o).elements().nextElement();
            }
            catch (NoSuchElementException ex) {
                final String message = ex + " " + BattleScreen.nextCounter();
                throw new RuntimeException(message);
            }
            while (GameConfig.settings == null) {
                GameConfig.pause(40L);
            }
        }
        ((Hashtable) o).put(GameScreen.cachedKey, new Long(GameScreen.counters[10] += 1L));
        // A null o throws before this point, so the method returns false whenever it returns
        // normally.
        return o == null && GameScreen.cachedKey == null;
    }

    // paint background and the orientation hint image
    private static void paintSplash(final Graphics graphics) {
        try {
            // Copies the volatile size once so the fill and the centred image use the same values.
            final int screenWidthPx = GameScreen.screenWidthPx;
            final int screenHeightPx = GameScreen.screenHeightPx;
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidthPx, screenHeightPx);
            graphics.fillRect(0, 0, screenWidthPx, screenHeightPx);
            if (GameScreen.splashImage != null) {
                graphics.drawImage(GameScreen.splashImage, screenWidthPx >> 1, screenHeightPx >> 1, 3);
            }
        }
        catch (Throwable t) {}
    }

    private void handlePress(int x, int y) {
        // With the ad slot on in state 0, a press that hits an ad stores its URL in adLink and is
        // not passed to the map. Once adLink is set, later presses reach the map again.
        if (this.mapView != null && (!GameConfig.adSlotEnabled || this.gameState != 0 || GameScreen.adLink != null || (GameScreen.adLink = SlideshowLoader.hitTest(x, y)) == null)) {
            this.mapView.onPointerPressed(x, y);
            // A press in battle while the map is in mode -1 advances menuState like a digit action
            // does.
            if (this.gameState == 1 && this.mapView.mode == -1) {
                if (this.menuState == 0) {
                    this.menuState = 6;
                }
                else {
                    this.menuState = 7;
                }
            }
            this.actionDone = false;
            this.holdTicks = 0;
            this.dirtyFlag = false;
        }
    }

    private final void paintMenuScreen(final Graphics graphics) {
        graphics.setClip(0, 0, GameScreen.screenWidthPx, GameScreen.screenHeightPx);
        // A negative backColor keeps whatever was drawn before and only draws the logo.
        if (this.backColor > -1) {
            graphics.setColor(this.backColor);
            graphics.fillRect(0, 0, GameScreen.screenWidthPx, GameScreen.screenHeightPx);
        }
        if (this.logoImage != null) {
            graphics.drawImage(this.logoImage, GameScreen.screenWidthPx >> 1, GameScreen.screenHeightPx >> 1, 3);
        }
    }

    private void setProgress(final int progress) {
        // Caps at 98 so layers 2 to 4 stay inside layer 1; setProgress(100) draws width 98.
        final int capped = (progress <= 98) ? progress : 98;
        final byte width = (byte) capped;
        this.barWidths[4] = width;
        this.barWidths[3] = width;
        this.barWidths[2] = width;
        for (int i = 0; i < 5; ++i) {
            this.graphics[1].setColor(this.colorTable[i]);
            // Each bar is drawn at x 85 plus its x offset, on the line barY from
            // computeLayout, into the off-screen buffer graphics[1]. That buffer must exist first.
            this.graphics[1].fillRect(this.barOffsetX[i] + 85, GameScreen.barY + this.barOffsetY[i], this.barWidths[i], this.barHeights[i] + 0);
        }
        this.restart();
    }

    private void handleRelease(int x, int y) {
        if (this.mapView != null) {
            this.mapView.handlePointer(x, y);
            this.actionDone = true;
            // Actions 1, 3, 5, 7, 9, 10 and 11 are bits of 0xEAA and stay latched after release;
            // action 2 gives 1 << 2 = 4, 4 & 0xEAA = 0, so it is cleared.
            if (this.holdTicks > 0 && this.pendingAction != -1 && (1 << this.pendingAction & 0xEAA) == 0) {
                this.pendingAction = -1;
            }
        }
    }

    private final void paintHud(final Graphics graphics) {
        if (this.softTiles) {
            // Draws the buffer 15 pixels left and 10 up, plus the pan offset only when softTiles
            // is on.
            graphics.drawImage(this.images[1], this.panX * 1 - 15, this.panY * 1 - 10, 0);
        }
        else {
            graphics.drawImage(this.images[1], -15, -10, 0);
        }
        if (this.gameState == 0 && GameConfig.adSlotEnabled) {
            SlideshowLoader.draw(graphics);
        }
        // The pan is consumed by one paint and must be set again for the next frame.
        this.panY = 0;
        this.panX = 0;
    }

    private void handleAction(int key) {
        // Kept so that a key with no mapping leaves the previous action in place.
        final byte pendingAction = this.pendingAction;
        this.pendingAction = this.mapKeyCode(key);
        if (this.gameState == 1) {
            // In battle the left soft key is turned into a tap at x 2 near the bottom; the tap is
            // queued and handled in a later frame.
            if (this.pendingAction == 10) {
                this.onPointerPressed(2, GameScreen.scaledWidth - 2);
                this.onPointerReleased(2, GameScreen.scaledWidth - 2);
                this.pendingAction = -1;
                return;
            }
            if (this.pendingAction == 11) {
                // The right soft key taps x 238 only while the map is in a mode or a unit is
                // selected; otherwise it does nothing.
                if (this.mapView.mode != -1 || this.mapView.selectedUnit >= 0) {
                    this.onPointerPressed(238, GameScreen.scaledWidth - 2);
                    this.onPointerReleased(238, GameScreen.scaledWidth - 2);
                }
                this.pendingAction = -1;
                return;
            }
        }
        if ((this.pendingAction == 5 || this.pendingAction == 1 || this.pendingAction == 3 || this.pendingAction == 7 || this.pendingAction == 9) && this.gameState == 1) {
            if (this.menuState == 0) {
                this.menuState = 6;
            }
            else {
                this.menuState = 7;
            }
        }
        if (this.pendingAction != -1) {
            this.actionDone = false;
            this.holdTicks = 0;
        }
        else {
            this.pendingAction = pendingAction;
        }
        // Marks the frame as key-driven so the loop does not overwrite pendingAction from
        // mapView.lastOp.
        this.dirtyFlag = true;
    }

    private void handleDrag(int x, int y) {
        if (this.mapView != null) {
            // A drag cancels any completed state so the map sees an ongoing gesture.
            this.actionDone = false;
            this.mapView.onPointerDragged(x, y);
        }
    }

    private void onActionDone(int key) {
        // Only the release of the key that set pendingAction counts; releasing another key has no
        // effect.
        if (this.pendingAction == this.mapKeyCode(key)) {
            this.actionDone = true;
            if (this.holdTicks > 0 && this.pendingAction != -1 && (1 << this.pendingAction & 0xEAA) == 0) {
                this.pendingAction = -1;
            }
        }
    }

    private final void enqueueKey(final int keyCode, final int kind) {
        synchronized (this.keyQueue) {
            // Kind 1 overwrites slot 19 when full, so a key release is kept even when presses fill
            // the queue.
            if (this.keyCount < 19) {
                ++this.keyCount;
                this.keyQueue[this.keyCount][0] = keyCode;
                this.keyQueue[this.keyCount][1] = kind;
            }
            else if (kind == 1) {
                this.keyQueue[19][0] = keyCode;
                this.keyQueue[19][1] = kind;
            }
        }
    }

    // soft keys map to 10 and 11, digits to 0..9, game actions to the matching digit
    private byte mapKeyCode(int key) {
        int action;
        // Soft keys are checked first, so a configured soft key code equal to a digit code maps to
        // 10 or 11.
        if (key == GameScreen.leftKeyPrimary || key == GameScreen.leftKeySecondary) {
            action = 10;
        } else if (key == GameScreen.rightKeyPrimary || key == GameScreen.rightKeySecondary) {
            action = 11;
        } else {
            switch (key) {
                case 48: action = 0; break;
                case 49: action = 1; break;
                case 50: action = 2; break;
                case 51: action = 3; break;
                case 52: action = 4; break;
                case 53: action = 5; break;
                case 54: action = 6; break;
                case 55: action = 7; break;
                case 56: action = 8; break;
                case 57: action = 9; break;
                default: action = -1; break;
            }
            if (action == -1) {
                try {
                    // Used only for codes that are not digits; game actions 8, 1, 6, 2 and 5
                    // become 5, 2, 8, 4 and 6, and any other result or exception leaves -1.
                    int gameAction = getGameAction(key);
                    if (gameAction == 8) {
                        action = 5;
                    } else if (gameAction == 1) {
                        action = 2;
                    } else if (gameAction == 6) {
                        action = 8;
                    } else if (gameAction == 2) {
                        action = 4;
                    } else if (gameAction == 5) {
                        action = 6;
                    }
                } catch (Exception ex3) {
                    action = -1;
                }
            }
        }
        return (byte) action;
    }

    private void resetState() {
        this.running = false;
        this.loopStartMs = 0L;
        this.frameEndMs = 0L;
        this.panX = 0;
        this.panY = 0;
        this.productY = 2;
        this.softTiles = true;
        this.musicOn = true;
        this.vibrateOn = true;
        this.tutorialSeen = true;
        this.optionEnabled = true;
        this.hasFrame = true;
        this.extraOptionEnabled = true;
        this.mode = 0;
        this.savedFlag = 0;
        this.lastFlag = 0;
        this.selectedIndex = 0;
        // -2 makes onFirstPaint only fill the background until the splash starts.
        this.gameState = -2;
        this.resourceLength = 0;
        this.lastState = 0;
        // 0 ^ 1 gives 1, so previousState starts different from lastState.
        this.previousState = this.lastState ^ 1;
        this.frameCounter = 0;
        this.pendingAction = -1;
        this.actionDone = true;
        this.holdTicks = 0;
        this.menuState = 0;
        // run then advances these once: counters[0] goes to 1, counters[2] to 11 - 10 = 1 and
        // counters[9] to 10 + 1 = 11.
        counters[0] = 0L;
        counters[2] = 11L;
        counters[9] = 10L;
    }

    private void computeLayout() {
        GameScreen.screenWidth = (short) (this.getHeight() / 1);
        // One row is 20 pixels, rounded up. A view height of 320 gives 16 rows, viewSpan =
        // max(320, 340) = 340 and barY 312.
        GameScreen.rowCount = (byte) ((GameScreen.screenWidth - 1) / 20 + 1);
        GameScreen.scaledWidth = (short) (GameScreen.screenWidth * 1);
        GameScreen.viewSpan = (GameScreen.screenWidth > GameScreen.scaledWidth + 20) ? GameScreen.screenWidth : (GameScreen.scaledWidth + 20);
        // Both tables get two more rows than the screen holds, 18 for a 320-pixel height.
        rowTable = new short[rowCount + 2][10];
        GameScreen.barY = (short) (GameScreen.screenWidth - 8);
        flagTable = new byte[rowCount + 2][11];
    }

    private void readConfig() {
        // Must run before waitForOrientation because it sets the orientation rule that
        // layoutPending depends on.
        leftKeyPrimary = GameConfig.getInt("LSK1", -6);
        leftKeySecondary = GameConfig.getInt("LSK2", -6);
        rightKeyPrimary = GameConfig.getInt("RSK1", -7);
        rightKeySecondary = GameConfig.getInt("RSK2", -7);
        // Values are cut to 8 bits and stored as bytes, so a setting of 200 becomes -56 before
        // clamping.
        this.productY = (byte) (GameConfig.getInt("PRODY", 2) & 0xFF);
        this.maxProductY = (byte) (GameConfig.getInt("PRODMAX", 2) & 0xFF);
        this.minProduct = (byte) GameConfig.getInt("PRODMIN", 0);
        // With PRODY 5 and PRODMAX 2 productY becomes 2; with PRODY 0 and PRODMIN 1 it becomes 1.
        if (this.productY > this.maxProductY) {
            this.productY = this.maxProductY;
        }
        else if (this.productY < this.minProduct) {
            this.productY = this.minProduct;
        }
        GameScreen.orientation = GameConfig.getInt("ORIENT", 0);
        updateRunFlag();
    }

    // shows the provider logos, fading the background color between them
    private void showSplash() {
        // unitSize is a third of the screen width unless the setting named by s2 is positive, in
        // which case a third of that value is used.
        unitSize = screenWidthPx / 3;
        String s2 = new String(new byte[]{87, 87, 51});
        if (GameConfig.getInt(s2, 0) > 0) {
            unitSize = GameConfig.getInt(s2, 0) / 3;
        }
        String[] logoNames = {"/prov.png", "/prov2.png", "/gg", "/hc"};
        int[] logoColors = {GameConfig.getInt("ProvColor", 16777215), GameConfig.getInt("ProvColor2", 16777215), 4156, 0};
        // -1 makes onFirstPaint use paintMenuScreen for the logos.
        this.gameState = -1;
        int lastColor = this.backColor;
        for (int i = 0; i < logoNames.length; ++i) {
            Image logo = null;
            this.logoImage = null;
            try {
                logo = Image.createImage(logoNames[i]);
            }
            catch (IOException a4) {}
            // Missing logo files are skipped without changing colour or waiting.
            if (logo != null) {
                if (lastColor > -1) {
                    final int targetColor = logoColors[i];
                    int red = (lastColor >> 16) & 0xFF;
                    int green = (lastColor >> 8) & 0xFF;
                    int blue = lastColor & 0xFF;
                    // Each channel moves in 15 steps of 16 ms; steps are truncated, so black to
                    // white uses 17 per step and stops at 238 before the exact target is set
                    // below.
                    final int redStep = (((targetColor >> 16) & 0xFF) - red) / 15;
                    final int greenStep = (((targetColor >> 8) & 0xFF) - green) / 15;
                    final int blueStep = ((targetColor & 0xFF) - blue) / 15;
                    for (int j = 0; j < 15; ++j) {
                        this.backColor = (red << 16 | green << 8 | blue);
                        this.restart();
                        GameConfig.pause(16L);
                        red += redStep;
                        green += greenStep;
                        blue += blueStep;
                    }
                }
                else {
                    this.backColor = logoColors[i];
                    this.restart();
                    GameConfig.pause(280L);
                }
                this.logoImage = logo;
                this.backColor = logoColors[i];
                this.restart();
                // Each logo stays for 1600 ms, and its colour becomes the start of the next fade.
                GameConfig.pause(1600L);
                lastColor = this.backColor;
            }
        }
        this.logoImage = null;
        this.backColor = 0;
        this.restart();
        GameConfig.collectGarbage();

        // Writes slot 0 of FontSettings.checksums after the logos, using unitSize computed above.
        FontSettings.checksums[0] = BattleScreen.checkSaveSlot(midletRef, GameConfig.settings, new String(FontSettings.suffixA), unitSize);
    }

    private void showLogo() {
        // Writes slot 1 of FontSettings.checksums through verifyLicense.
        FontSettings.checksums[1] = verifyLicense(midletRef, GameConfig.settings, new String(FontSettings.suffixB), unitSize);
        try {
            logoImage = Image.createImage("/l2");
        }
        catch (IOException ioexception) { }
        // Needs graphics[1], which run creates just before calling this; the logo is centred in
        // the 270-pixel buffer.
        graphics[1].setColor(0);
        graphics[1].fillRect(0, 0, 270, viewSpan);
        if (logoImage != null) {
            graphics[1].drawImage(logoImage, 135, viewSpan / 2, 3);
        }
        GameConfig.getBoolean("KPSPLSH", false);
        logoImage = null;
    }

    private void loadLevelData() {
        GameConfig.collectGarbage();
        // flagBytes takes all record bytes, at most 5500; textBuffer has 142 offsets for 141
        // records plus one end.
        flagBytes = new byte[5500];
        textBuffer = new short[142];
        glyphOffsets = new short[1000];
        glyphWidths = new short[9];

        dataStream = null;
        try {
            // Load /a file
            dataStream = GameConfig.wrapInput(GameConfig.openResource("/a"));
            if (dataStream != null) {
                // Read 139 text entries
                textBuffer[0] = 0;
                for (int i = 0; i < 139; i++) {
                    final int low = dataStream.read() & 0xFF;
                    final int high = dataStream.read() & 0xFF;
                    // Lengths are little-endian: bytes 0x05 0x01 give 261. Lengths 5 and 3 give
                    // textBuffer 0, 5, 8.
                    final int length = (high << 8) + low;
                    textBuffer[i + 1] = (short) (textBuffer[i] + length);
                    if (length > 0) {
                        dataStream.readFully(flagBytes, (int) textBuffer[i], length);
                    }
                }
                // Clears the second byte of record 82 after all records are in place.
                flagBytes[textBuffer[82] + 1] = 0;
                // Read 9 glyph entries
                for (int j = 0; j < 9; j++) {
                    // Each group starts with a little-endian count of little-endian shorts; counts
                    // 4 and 6 give glyphWidths 0, 4, 10, with the shorts stored from those
                    // indexes.
                    final int k = (dataStream.read() & 0xFF) + ((dataStream.read() & 0xFF) << 8);
                    // Only eight further starts fit in glyphWidths, so the end of the ninth group
                    // is not stored.
                    if (j < 8) {
                        glyphWidths[j + 1] = (short) (glyphWidths[j] + k);
                    }
                    for (int l = 0; l < k; l++) {
                        final int low = dataStream.read() & 0xFF;
                        final int high = dataStream.read() & 0xFF;
                        glyphOffsets[glyphWidths[j] + l] = (short) ((high << 8) + low);
                    }
                }
                dataStream.close();
            }
            dataStream = null;
            // Load /d file
            dataStream = GameConfig.wrapInput(GameConfig.openResource("/d"));
            if (dataStream != null) {
                // Skip first 4 bytes
                for (int i = 0; i < 4; i++) {
                    dataStream.read();
                }
                // Read 3 string entries
                for (int entry = 139; entry < 142; entry++) {
                    int length = 33;
                    switch (entry) {
                        case 140: {
                            length = 32;
                            break;
                        }
                        case 141: {
                            length = 95;
                            break;
                        }
                        default:
                            break;
                    }
                    if (entry < 141) {
                        // Each start is 10 bytes past the previous end, so if record 139 starts at
                        // T, 140 starts at T + 43 and 141 at T + 85; record 141's end is not
                        // stored.
                        textBuffer[entry + 1] = (short) (textBuffer[entry] + length + 10);
                    }
                    if (length > 0) {
                        dataStream.readFully(flagBytes, (int) textBuffer[entry], length);
                    }
                }
                dataStream.close();
            }
            dataStream = null;
        }
        catch (Throwable t) {}
        if (dataStream != null) {
            try {
                dataStream.close();
            }
            catch (Exception ex) {}
            dataStream = null;
        }
        GameConfig.collectGarbage();
    }

    /**
     * Must run after BattleScreen, BattleAi and Fonts are all built, since each link refers to one
     * of them.
     */
    private void linkControllers() {
        this.mapView.map = this.battleAi;
        this.mapView.battleView = this.hudController;
        this.battleAi.screen = this.mapView;
    }

    @Override
    protected final void onPointerDragged(final int x, final int y) {
        // Drags are thinned to moves of more than 10 pixels on either axis from the last queued
        // point: from 100,100 a move to 105,108 is dropped, one to 112,100 is queued.
        if (this.lastPointerX == -1 || this.lastPointerY == -1 || Math.abs(x - this.lastPointerX) > 10 || Math.abs(y - this.lastPointerY) > 10) {
            this.enqueuePointer(x, y, 2);
            this.lastPointerX = x;
            this.lastPointerY = y;
        }
    }

    public final void onNavigate(final int n, final int n2, final boolean onForeground) {
        if (onForeground) {
            if (n != 0 && n2 > 0) {
                BattleAi.checkIntegrity();
            }
        } else {
            // The background branch calls again with onForeground true, so both paths end in the
            // same check.
            onNavigate(n, n2, true);
        }
    }

    @Override
    public final void commandAction(final Button2 button2, final Screen screen) {
        if (screen == this.menuScreen) {
            if (button2 == this.buttonYes) {
                // An empty text after trimming leaves menuResult at 0, so showMenuForResult keeps
                // waiting.
                this.menuText = this.menuScreen.showDialogAndWait().trim();
                if (this.menuText.length() > 0) {
                    this.menuResult = 1;
                }
            }
            else if (button2 == this.buttonNo) {
                this.menuText = null;
                this.menuResult = 2;
            }
        }
        else if (button2 == GameScreen.leftCommand) {
            // Soft commands go straight to handleAction on the calling thread instead of through
            // the key queue.
            this.handleAction(GameScreen.leftKeyPrimary);
        }
        else if (button2 == GameScreen.rightCommand) {
            this.handleAction(GameScreen.rightKeyPrimary);
        }
    }

    @Override
    protected final void onPointerPressed(final int x, final int y) {
        this.enqueuePointer(x, y, 0);
        // Stored so the next drag is measured from this press.
        this.lastPointerX = x;
        this.lastPointerY = y;
    }

    @Override
    protected final void onFirstPaint(final Graphics graphics) {
        // gameState -2 wins over the orientation hint, which wins over the logo screen and the
        // game view.
        if (this.gameState == -2) {
            paintScene(graphics);
        }
        else if (GameScreen.layoutPending) {
            paintSplash(graphics);
        }
        else if (this.gameState == -1) {
            paintMenuScreen(graphics);
        }
        else {
            paintHud(graphics);
        }
    }

    public final void setPendingUrl(final String pendingUrl) {
        // Clearing running ends the frame loop after the current frame; run then passes the URL to
        // GameConfig.isSupported unless GameConfig.marketUrl is set.
        this.running = false;
        this.pendingUrl = pendingUrl;
        if (this.musicPlayer != null) {
            this.musicPlayer.release();
            this.musicPlayer = null;
        }
    }

    @Override
    protected final void onPointerReleased(final int x, final int y) {
        this.enqueuePointer(x, y, 1);
        // Clears the last point so the first drag of the next gesture is always queued.
        this.lastPointerX = -1;
        this.lastPointerY = -1;
    }

    final void loadTextFile(String path) {
        GameConfig.collectGarbage();
        this.resourceStream = null;
        try {
            this.resourceStream = GameConfig.openResource(path);
            if (this.resourceStream != null) {
                try {
                    this.resourceLength = 0;

                    // Reads byte by byte until end of stream; past 20000 bytes the array index
                    // fails, the catch stops reading and resourceLength stays 20000.
                    while (true) {
                        int value = this.resourceStream.read();
                        if (value == -1) {
                            break;
                        }
                        this.resourceBuffer[this.resourceLength] = (byte) value;
                        ++this.resourceLength;
                    }
                }
                catch (Exception ex) {
                }
                this.resourceStream.close();
            }
            this.resourceStream = null;
        }
        catch (IOException ex2) {}
        if (this.resourceStream != null) {
            try {
                this.resourceStream.close();
            }
            catch (Exception ex4) {
            }
            this.resourceStream = null;
        }
        GameConfig.collectGarbage();
    }

    @Override
    public final void onUpdate() {
        // Clearing resumeRequested lets handlePauseState leave its wait.
        cancelPause();
    }

    @Override
    protected final void handleSelect(final int keyCode) {
        enqueueKey(keyCode, 0);
    }

    @Override
    protected final void setSize(final int width, final int height) {
        // The fields are static and volatile so the game thread sees new sizes without a lock.
        GameScreen.screenWidthPx = width;
        GameScreen.screenHeightPx = height;
        updateRunFlag();
    }

    @Override
    public final void onPause() {
        requestPause();
    }

    @Override
    protected final void handleBack(final int keyCode) {
        enqueueKey(keyCode, 1);
    }

    public final void startThread() {
        final Thread thread = new Thread(this);
        // 10 is the highest Java thread priority.
        thread.setPriority(10);
        GameScreen.sleepScale *= 125;
        thread.start();
    }

    public final void requestPause() {
        // Ignored while a pause is pending or being handled, so repeated pause calls stop sound
        // once.
        if (!GameScreen.pauseRequested && !GameScreen.resumeRequested) {
            // resumeRequested is set before pauseRequested so that handlePauseState never sees the
            // pause without the wait flag.
            GameScreen.resumeRequested = true;
            this.stopSound();
            this.pendingAction = -1;
            GameScreen.pauseRequested = true;
        }
    }

    public final void cancelPause() {
        this.pendingAction = -1;
        GameScreen.resumeRequested = false;
    }

    final void enableSound() {
        MusicPlayer.soundEnabled = true;
        // run sets soundEnabled false before its own startSound, so play starts only after this
        // method has been called.
        this.startSound();
    }

    final void pauseSound() {
        if (this.musicPlayer != null) {
            this.musicPlayer.stopAll();
        }
    }

    final void startSound() {
        try {
            if (this.musicPlayer == null) {
                // The player is built lazily; stopSound drops it, and the next call here builds a
                // new one.
                this.musicPlayer = new MusicPlayer(this.bootPaths, GameConfig.getInt("SMTYPE", 0));
                Thread.yield();
                GameConfig.getSetting("SMPRIOR");
                GameConfig.pause(20L);
                GameConfig.getInt("SMLEVEL", -1);
            }
            if (MusicPlayer.soundEnabled && !MusicPlayer.isSupported()) {
                this.musicPlayer.play(0, -1);
            }
        }
        catch (Exception a3) {
        }
    }

    final void stopSound() {
        if (this.musicPlayer != null) {
            try {
                // The null assignment is skipped if release throws, keeping the old reference.
                this.musicPlayer.release();
                this.musicPlayer = null;
                GameConfig.collectGarbage();
            }
            catch (Exception ex) {
            }
        }
    }

    // shows a text input screen and blocks until it is confirmed or cancelled
    public final String showMenuForResult() {
        // Must not be called on the thread that delivers commandAction, since only that callback
        // changes menuResult and this loop would never end.
        this.menuResult = 0;
        // Title and button labels come from Fonts.textTables[3], which must be loaded first.
        this.menuScreen = new LicenseView(Fonts.textTables[3][4], "", 12, 3);
        this.buttonYes = new Button2(Fonts.textTables[3][2], 4, 1);
        this.buttonNo = new Button2(Fonts.textTables[3][3], 3, 2);
        this.menuScreen.addButton(this.buttonYes);
        this.menuScreen.addButton(this.buttonNo);
        this.menuScreen.setListener(this);
        byte savedState = this.gameState;
        // State -2 makes onFirstPaint only fill the background while the text screen is shown.
        this.gameState = -2;
        this.midletRef.service.setCurrentDisplayable(this.menuScreen);
        while (this.menuResult == 0) {
            GameConfig.pause(30L);
        }
        this.midletRef.service.setCurrentDisplayable(this);
        this.buttonYes = null;
        this.buttonNo = null;
        this.menuScreen = null;
        GameConfig.collectGarbage();
        // The previous state comes back only after the text screen is gone, so the game view
        // resumes as before.
        this.gameState = savedState;
        return this.menuText;
    }

    @Override
    public final void run() {
        Thread.yield();
        // Keeps calling restart until this canvas is the current displayable, so later drawing
        // reaches the screen.
        do {
            restart();
            GameConfig.pause(15L);
        }
        while (DeviceManager.getCurrentDisplayable() != this);
        try {
            // Settings must load before anything below reads GameConfig; a failure stops the
            // thread with a RuntimeException.
            GameConfig.loadSettings("/sn8p", true, "SO");
        }
        catch (IOException ioexception) {
            throw new RuntimeException("stm init er!");
        }
        // When the device manager's data differs from the loaded settings, the negated next seed
        // is stored under the tag key.
        if (!DeviceManager.getInstance().equals(GameConfig.settings)) {
            GameConfig.putSetting(new String(BattleScreen.tagBytes), "" + -BattleScreen.nextSeed());
        }
        // Reads the real size before showSplash, which derives unitSize from screenWidthPx.
        setSize(getWidth(), getHeight());
        showSplash();
        GameConfig.collectGarbage();
        readConfig();
        // Layout is computed only after the orientation fits, so getHeight gives the final height.
        waitForOrientation();
        computeLayout();
        counters[0] += 1L;
        counters[2] -= counters[9];
        counters[9] += counters[0];
        this.pendingAction = -1;
        try {
            // The buffer must exist before showLogo and setProgress, which both draw into
            // graphics[1].
            images[1] = Image.createImage(270, GameScreen.viewSpan);
            graphics[1] = images[1].getGraphics();
            showLogo();
            this.gameState = 0;
            GameConfig.collectGarbage();
            setProgress(5);
            images[0] = Image.createImage(270, GameScreen.viewSpan);
            graphics[0] = images[0].getGraphics();
            images[2] = Image.createImage(51, 51);
            graphics[2] = images[2].getGraphics();
            GameConfig.loadAll();
            setProgress(12);
            buildMenuPanel();
            setProgress(15);
            GameConfig.collectGarbage();
            loadAssets();
            setProgress(50);
            unitBytes = new byte[128][128];
            itemBytes = new byte[90];
            unitRows = new byte[7][90];
            if (this.mode < 2) {
                spawnTable = new int[2][4][128];
            }
            GameConfig.updateVersion();
            setProgress(55);
            GameConfig.initialize();
            if (GameConfig.adSlotEnabled) {
                SlideshowLoader.configure(GameConfig.getSetting("SSADURL"), "aow2sad", screenWidthPx, screenHeightPx, Integer.parseInt(GameConfig.portId), Integer.parseInt(GameConfig.productId), 0, 0);
                GameConfig.collectGarbage();
                GameConfig.pause(50L);
            }
            setProgress(60);
            loadLevelData();
            setProgress(65);
            // The map, AI and HUD objects take this screen, and linkControllers wires them only
            // after all three exist.
            mapView = new BattleScreen(this);
            setProgress(70);
            battleAi = new BattleAi(this);
            setProgress(75);
            hudController = new Fonts(this);
            setProgress(80);
            MusicPlayer.soundEnabled = false;
            this.startSound();
            setProgress(85);
            this.linkControllers();
            setProgress(90);
            // The save is loaded after linking, so the map can reach the AI and HUD.
            mapView.loadSave();
            setProgress(100);
            GameConfig.collectGarbage();
            this.running = true;
            this.logoImage = null;
            GameConfig.collectGarbage();
            GameConfig.pause(100L);
            // Input that arrived during loading is dropped, and the loop starts with no action.
            this.eventCount = -1;
            this.pendingAction = -1;
            this.loopStartMs = System.currentTimeMillis();
            // Each pass handles orientation, pause, one pointer event and one key event, updates
            // the map, draws by gameState and sleeps to fill the frame budget.
            while (running) {
                waitForOrientation();
                // The AI's random seed follows the start time of each frame.
                battleAi.random.setSeed(this.loopStartMs >> 1);
                handlePauseState();
                savedFlag = battleAi.viewCol;
                lastFlag = battleAi.viewRow;
                dispatchPointerEvents();
                dispatchKeyEvents();
                // Without a key action this frame, the map applies its requests and scroll and its
                // last operation becomes the pending action.
                if (!this.dirtyFlag) {
                    this.mapView.applyRequests();
                    this.mapView.applyScroll();
                    this.pendingAction = this.mapView.lastOp;
                    this.mapView.modeChanged = true;
                }
                this.mapView.updateGame();
                // After the update the pending action is written back as lastOp only while the map
                // still reports modeChanged.
                if (!this.dirtyFlag && this.pendingAction != this.mapView.lastOp && this.mapView.modeChanged) {
                    this.mapView.lastOp = this.pendingAction;
                }
                switch (this.gameState) {
                    case 0: {
                        this.mapView.drawInfoScreen();
                        break;
                    }
                    case 1: {
                        // Exceptions during a battle turn are swallowed so the loop keeps running.
                        try {
                            this.battleAi.updateTurn();
                            this.mapView.setupScene(true);
                        } catch (Exception ex) {
                        }
                        break;
                    }
                    case 2: {
                        this.mapView.drawMinimap();
                        break;
                    }
                    default:
                        break;
                }
                this.restart();
                this.frameEndMs = System.currentTimeMillis();
                this.frameDuration = this.frameEndMs - this.loopStartMs;
                // A battle frame with softTiles is two 50 ms halves with an extra unit update
                // between them; otherwise the budget is 100 ms, so a 30 ms frame sleeps 70 ms.
                if (this.softTiles && this.gameState == 1) {
                    GameConfig.pause(50L - this.frameDuration);
                    this.frameStartMs = System.currentTimeMillis();
                    this.battleAi.updateUnits(false);
                    this.battleAi.buildSpatialGrid();
                    this.mapView.setupScene(true);
                    this.restart();
                    GameConfig.pause(50L - (System.currentTimeMillis() - this.frameStartMs));
                }
                else {
                    GameConfig.pause(100L - this.frameDuration);
                }
                // A battle frame that takes more than 3 seconds after another battle frame cancels
                // any placement in progress.
                if (this.gameState == 1 && this.previousGameState == 1 && System.currentTimeMillis() - this.loopStartMs > 3000L) {
                    this.mapView.cancelPlacement();
                }
                this.loopStartMs = System.currentTimeMillis();
                this.previousGameState = this.gameState;
            }
        }
        catch (Exception ex2) {}
        if (this.musicPlayer != null) {
            this.musicPlayer.release();
            this.musicPlayer = null;
        }
        // A market URL from GameConfig takes precedence over the URL set by setPendingUrl.
        if (GameConfig.marketUrl != null) {
            GameConfig.isSupported(GameConfig.marketUrl);
        }
        else if (this.pendingUrl != null) {
            GameConfig.isSupported(this.pendingUrl);
        }
        // When GameConfig.skipLoad is set, exit waits 3 seconds before clearing the platform.
        if (GameConfig.skipLoad) {
            GameConfig.pause(3000L);
        }
        GameConfig.clearPlatform();
        // Shutdown order: platform data cleared, midlet paused, then destroyed.
        this.midletRef.onPause(false);
        aow2.notifyDestroyed();
    }
}
