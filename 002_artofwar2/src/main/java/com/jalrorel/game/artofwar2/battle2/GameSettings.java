/*
 * Runs the game canvas and its dedicated thread. start() launches run(), which waits until this
 * screen is displayed, loads properties, shows the logo images, reads key and orientation
 * settings, builds off-screen buffers and loads resources while drawing a progress bar, then
 * creates and links BattleScreen, BattleAI and TextRenderer and loops frames until running is
 * cleared. Input callbacks do not act directly: pointer events go into pendingActions and key
 * events into pendingMoves under each array's lock, and the game thread drains one of each per
 * frame. onPaint picks what to draw from stateValue and busyFlag, and an orientation mismatch sets
 * busyFlag, which holds the game thread inside pumpSplash. On exit the thread stops sound, opens
 * any store or pending link and quits the app.
 */
package com.jalrorel.game.artofwar2.battle2;

import com.jalrorel.game.artofwar2.ItemSelectionListener;
import com.jalrorel.game.artofwar2.DeviceManager;
import com.jalrorel.game.artofwar2.Graphics;
import com.jalrorel.game.artofwar2.Image;
import com.jalrorel.game.artofwar2.LicenseView;
import com.jalrorel.game.artofwar2.Button2;
import com.jalrorel.game.artofwar2.BaseActivity;
import com.jalrorel.game.artofwar2.Screen;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.NoSuchElementException;

public final class GameSettings extends KeyMapScreen implements Runnable,ItemSelectionListener
{
    /**
     * Y of the progress bar, set by computeLayout to screenHeight - 8.
     */
    static short            footerY;
    static short            screenHeight;
    /**
     * Number of 20-pixel rows needed to cover the screen, rounded up; a 320-pixel screen gives
     * (319 / 20) + 1 = 16.
     */
    static byte             rowCount;
    static short            contentHeight;
    /**
     * The larger of screenHeight and contentHeight + 20; because computeLayout sets contentHeight
     * equal to screenHeight, this is screenHeight + 20.
     */
    static int              canvasHeight;
    /**
     * Raw key codes read from LSK1 and LSK2; keyToCode turns either one into code 10, and RSK1 and
     * RSK2 into code 11.
     */
    public static int       softLeftKey = 0;
    public static int       softLeftKey2 = 0;
    public static int       softRightKey = 0;
    public static int       softRightKey2 = 0;
    /**
     * Read from ORIENT: 1 makes a landscape screen (width greater than height) count as wrong, 2
     * makes a portrait screen count as wrong, and any other value never does.
     */
    private static volatile int     orientation = 0;
    /**
     * Set by updateOrientation when the screen shape does not match orientation; while set,
     * onPaint draws drawSplash and the game thread waits in pumpSplash.
     */
    private static volatile boolean busyFlag = false;
    private static volatile Image   splashImage = null;
    /**
     * Last size reported to onSizeChanged; written on the UI thread and read on the game thread,
     * so these fields are volatile.
     */
    private static volatile int     screenW2 = 0;
    private static volatile int     screenH2 = 0;
    /**
     * Buttons that commandAction translates into presses of the left and right soft keys.
     */
    public static Button2           okButton = null;
    public static Button2           cancelButton = null;
    /**
     * Link picked up by applyAction from SlideshowPlayer; while it is non-null, later presses go
     * straight to battleScreen.
     */
    public static String            currentLink = null;
    /**
     * Set by requestPause and consumed by handlePause on the game thread.
     */
    public static boolean           stopRequested = false;
    public static boolean           pauseRequested = false;
    public static int               fontPad = 0;
    /**
     * Multiplied by 125 in start(), so the default 2 becomes 250 after one call.
     */
    public static int               speedFactor = 2;
    /**
     * Index 10 is incremented and stored by recordStamp; indices 0, 2 and 9 are reset by
     * resetState and updated once in run.
     */
    public static final long[] statsArray      = new long[] {
        95, 34, -55, 39, 66, 454L, 95, -54, 565, 454L, 0, -546767
    };
    

    /**
     * First value taken from the table passed to the first recordStamp call; used as the key for
     * every later stamp.
     */
    public static Object    keyObject = null;
    public static Object    keyBytesObj = new byte[]{'1','8','7'};

    
    public static final byte[][] pageTable = new byte[][] {
        { 0, 0 },
        { 0, 4, 'A', 'D', 'S', 'S' },
        { 0, 4, 'A', 'D', 'S', 'F' },
        { 0, 2, 'O', 'K' }
    };

    /**
     * Bounds read from PRODMAX and PRODMIN that readSettings clamps prodValue into.
     */
    public byte         prodMax; 
    public byte         prodMin;
    /**
     * When true, drawAux shifts the frame by dirtyX/dirtyY and the frame loop runs state 1 as two
     * 50 ms half-steps.
     */
    boolean             hudVisible;
    boolean             soundOn; 
    boolean             vibrateOn;
    boolean             hudOption;
    boolean             effectsOption;
    boolean             hintsOption;
    boolean             autoOption;
    /**
     * run allocates frameIndex only while this is below 2; resetState sets it to 0.
     */
    byte                loadStage;
    /**
     * Byte pool filled by loadTextData; entry i starts at textOffsets[i] and runs to textOffsets[i
     * + 1].
     */
    byte[]              animBytes;
    short[]             textOffsets;
    short[]             textLengths;
    /**
     * Running start index of each group within textLengths, built as prefix sums of the group
     * counts.
     */
    short[]             textGroupStart;
    int[][][]           frameIndex;
    int[][]             frameLevels; 
    byte[][]            unitTable;
    byte[]              wordBuffer;
    byte[][]            itemTable;
    byte                viewLeft; 
    byte                viewTop; 
    BattleScreen        battleScreen;
    int                 actionX;
    int                 actionY;
    int                 actionKind;
    int                 loopIndex;
    int                 moveX;
    int                 moveKind;
    int                 loopIndex2;
    byte[][]            cellBytes;
    byte                phaseIndex;
    /**
     * -2 before the logos and while promptText waits, -1 during the logo sequence, 0 once the
     * start image is drawn; the frame loop also handles 1 and 2.
     */
    byte                stateValue;
    int                 textLength;
    byte                pendingBits;
    /**
     * resetState sets it to pendingBits ^ 1, so with pendingBits 0 it starts at 1.
     */
    int                 pendingBitsFlipped;
    int                 tickCounter;
    /**
     * Current key as a keyToCode result, 0 to 11, or -1 for none.
     */
    byte                pendingKey;
    boolean             keyHandled;
    /**
     * Reset to 0 on each new key or press; forwardPointer and queueKey clear a non-keypad key only
     * when it is above 0.
     */
    int                 holdTicks;
    /**
     * Moved by a press or keypad key in state 1: to 6 from 0, otherwise to 7.
     */
    byte                statePhase;
    /**
     * Set by handleKeyCode and cleared by applyAction; while true the frame loop skips
     * BattleScreen's flag, scroll and phase bookkeeping.
     */
    boolean             skipInput;
    Image[][]           imageGrid;
    short[][]           pathTable;
    short[][]           pathArea;
    byte[][]            wordTable;
    short[][]           wordIndex;
    
    TextRenderer        textRenderer;
    BattleAI            battleAI;
    boolean             running;
    private InputStream byteStream; 
    private DataInputStream dataStream;
    long                lastFrameTime;
    long                frameEnd;
    long                frameDelta;
    long                transitionStart;
    short[][]           tileGrid;
    int                 dirtyX;
    int                 dirtyY;
    byte                prodValue;
    /**
     * Buffers 0 and 1 are 510 x canvasHeight and buffer 2 is 51 x 51; buffer 1 holds the start
     * image and progress bar and is the one drawAux paints.
     */
    Image[]             imageBuffers;
    Graphics[]          graphicsBuffers;
    /**
     * Created lazily by ensureSound and dropped to null by stopSound and setPendingLink; volatile
     * because the UI thread stops it through requestPause.
     */
    private volatile    SoundPlayer soundPlayer;
    byte[]              keyBuffer;
    
    byte[][]            anims;
    short[][]           anims2;
    byte[][]            tiles;
    
    byte[]              bigBuffer;
    
    byte[][]            sevenRowBuffer;
    short[][]           twoRowBuffer;
    byte[][]            fiveRowBuffer;
    byte[][]            threeRowBuffer;
    byte[]              textBuffer;
    
    /**
     * Five layered rectangles make up the progress bar: entry j is drawn at x 205 + barSteps[j], y
     * footerY + barOffsets[j], with width barLevels[j] and height barAlphas[j].
     */
    private int[]       barColors;
    private byte[]      barSteps;
    private byte[]      barOffsets;
    /**
     * Entries 0 and 1 keep their widths of 100 and 98, while updateProgress rewrites entries 2 to
     * 4 with the current progress.
     */
    private byte[]      barLevels;
    private byte[]      barAlphas;
    private byte[]      plusBytes;
    private Image       logoImage;
    /** Solid background color; a negative value means no fill. */
    private int         backColor;
    /**
     * FIFO of up to 20 {x, y, kind} pointer events; actionCount is the index of the newest entry,
     * or -1 when empty.
     */
    private int[][]     pendingActions;
    protected int       actionCount;
    /**
     * Last queued pointer point, used to thin drag events; set to -1 after a release so the next
     * drag is always queued.
     */
    private int         lastX;
    private int         lastY;
    /**
     * FIFO of up to 20 {keyCode, state} key events; moveCount is the index of the newest entry, or
     * -1 when empty.
     */
    private int[][]     pendingMoves;
    private int         moveCount;
    /**
     * Opened at exit by run when GameConfig.storeLink is null.
     */
    private String      pendingLink;
    public long         startTime;
    /**
     * stateValue of the previous frame; starts at -2 so the 3-second check in the frame loop
     * cannot fire on the first frame.
     */
    private byte        prevState;
    private LicenseView dialog;
    private Button2     okBtn;
    private Button2     cancelBtn;
    /* Contains:
     *  0 - If user hasn't yet dismissed the dialog.
     *  1 - If user has dismissed the dialog using ok button with non-empty text.
     *  2 - If user has dismissed the dialog using cancel button.
     */
    private volatile int    dialogResult;
    /**
     * Trimmed text from the dialog, or null after cancel; promptText returns it.
     */
    private String      dialogText;
    private final String[] soundNames;

    
    aow2 app;

    /**
     * Only allocates fixed-size buffers and resets state; all loading happens later on the thread
     * started by start().
     */
    public GameSettings(aow2 app)
    {
        super();
        System.currentTimeMillis();
        this.imageBuffers = new Image[3];
        this.graphicsBuffers = new Graphics[3];
        this.soundPlayer = null;
        this.keyBuffer = new byte[2];
        this.anims = new byte[128][128];
        this.anims2 = new short[128][128];
        this.tiles = new byte[5][51];
        this.bigBuffer = new byte[7272];
        this.sevenRowBuffer = new byte[7][50];
        this.twoRowBuffer = new short[2][11];
        this.fiveRowBuffer = new byte[5][19];
        this.threeRowBuffer = new byte[3][25];
        this.textBuffer = new byte[20000];

        this.barColors = new int[] {
            0,
            0x50220D,
            0xFEe334 == 0 ? 0 : 0xFEE634,
            0xF4A613,
            0xB74400
        };
        this.barSteps = new byte[] { 0, 1, 1, 1, 1 };
        this.barOffsets = new byte[] { 0, 1, 1, 2, 3 };
        this.barLevels = new byte[] { 100, 100 - 2, 0, 0, 0 };
        this.barAlphas = new byte[] { 5, 3, 1, 1, 1 };
        final byte[] bytes = new byte[] {
            'P', 'L', 'A', 'C', 'E', 'H', 'L', 'D'
        };
        this.plusBytes = new byte[] { '+','+','+' };
        this.logoImage = null;
        this.backColor = 0;
        this.pendingActions = null;
        actionCount = -1;
        lastX = -1;
        lastY = -1;
        pendingMoves = null;
        moveCount = -1;
        this.pendingLink = null;
        startTime = System.currentTimeMillis();
        prevState = -2;
        dialog = null;
        okBtn = null;
        cancelBtn = null;
        dialogResult = 0;
        dialogText = null;
        this.soundNames = new String[] { "s0" };

        // Twenty slots, matching the index-19 limit that queueAction and queueMove enforce.
        pendingActions = new int[20][3];
        pendingMoves = new int[20][2];
        
        this.app = app;

        // Sets stateValue to -2, so onPaint draws only the background until run moves on.
        resetState();
    }

    /**
     * Loops while busyFlag is set, showing the splash image. Busy flag is set
     * when the screen does not match the orientation from the settings.
     */
    private void pumpSplash() {
        // busyFlag changes only when onSizeChanged calls updateOrientation on the UI thread; the
        // field is volatile, so this loop sees that change.
        while (busyFlag) {
            if (splashImage == null) {
                try {
                    // Loaded once; if loading fails, the image stays null and the load is retried
                    // on the next pass.
                    splashImage = Image.createImage("/wd");
                } catch (IOException ioexception1) {
                }
            }
            applyPendingFlags();
            GameConfig.pause(50L);
            // Discards any key pressed while the screen shape is wrong.
            pendingKey = -1;
        }
    }

    /**
     * The order matters: fonts follow the images, and propertyKeys is built before the word and
     * path tables load; progress goes 25, 35, 40, 45.
     */
    private void loadStage1() {
        loadAnimations();
        GameConfig.gcAndPause();
        updateProgress(25);
        loadFonts();
        GameConfig.gcAndPause();
        updateProgress(35);
        
        // Built once and shared through the static field, so later loads reuse it.
        if (BattleAI.propertyKeys == null) {
            BattleAI.propertyKeys = new String[] {
                new String(BattleScreen.firstListKeyBytes),
                new String(BattleScreen.systemKeyBytes),
                new String(BattleScreen.secondListKeyBytes),
                new String(BattleScreen.thirdListKeyBytes),
                new String(BattleScreen.fourthListKeyBytes),
                new String(BattleScreen.markerKeyBytes)
            };
        }
        
        loadWordTables();
        GameConfig.gcAndPause();
        updateProgress(40);
        loadPathTables();
        GameConfig.gcAndPause();
        updateProgress(45);
    }

    private void loadLogo() {
        BitmapFont.checkResults[2] = TextRenderer.resolveSetting(app, GameConfig.properties,
                new String(BitmapFont.placeholderBytes3), fontPad);
    }

    private static void loadFonts() {
        for (int l = 0; l < TextRenderer.fonts.length; l++) {
            // Each font comes from resource "/f" followed by its index.
            TextRenderer.fonts[l] = BitmapFont.load("/f" + l, 0, 2);
        }
        // Native fonts are shifted up by 7 pixels when font 0 is taller than 18 pixels and by 5
        // otherwise, and are recoloured; this branch indexes fonts 0 to 3, so it needs at least
        // four fonts.
        if (BitmapFont.useNativeFont) {
            int offset;
            if (TextRenderer.fonts[0].getHeight() > 18) {
                offset = 7;
            } else {
                offset = 5;
            }
            for (int l = 0; l < TextRenderer.fonts.length; l++) {
                TextRenderer.fonts[l].yOffset = -offset;
            }
            TextRenderer.fonts[0].color = 0xC3FFFF;
            TextRenderer.fonts[1].color = 0xFFD42B;
            TextRenderer.fonts[2].color = 0x00C9DD;
            TextRenderer.fonts[3].color = 0xFFD42B;
        } else {
            int offset;
            // Bitmap fonts shift only fonts 0 and 1: by 1 pixel when font 0 is taller than 18
            // pixels, otherwise by 3.
            if (TextRenderer.fonts[0].getHeight() > 18) {
                offset = 1;
            } else {
                offset = 3;
            }
            TextRenderer.fonts[0].yOffset = -offset;
            TextRenderer.fonts[1].yOffset = -offset;
        }
    }

    /**
     * @throws OutOfMemoryError
     */
    private void loadAnimations() {
        final int frameCount = plusBytes[0];
        imageGrid = new Image[1][frameCount];
        int[] pixels = new int[1];

        byte[] alphaArray = new byte[1];
        byte[] inputBuffer = new byte[200000];
        int colorIndex = 0;
        for (int imageIndex = 0; imageIndex < 1; imageIndex++) {
            DataInputStream inputStream = null;
            try {
                inputStream = GameConfig.openDataStream(GameConfig.openResource("/i" + imageIndex));
                int challangeIndex = 0;
                do {
                    if (challangeIndex >= frameCount * 2) {
                        break;
                    }
                    // Reports 20% once, when half of the possible records have been read.
                    if (colorIndex == frameCount) {
                        updateProgress(20);
                    }
                    int dataLength = inputStream.readByte() & 0xFF;
                    if (dataLength == 0xFF) {
                        break;
                    }
                    // The length is 24-bit big-endian: bytes 0x00, 0x01, 0x2C give 300. Because a
                    // lead byte of 0xFF ends the loop, lengths with a top byte of 255 can never be
                    // read.
                    dataLength = (dataLength << 16) | ((inputStream.readByte() & 0xFF) << 8) | (inputStream.readByte() & 0xFF);
                    if (dataLength > 0) {
                        inputStream.readFully(inputBuffer, 0, dataLength);
                    }
                    if (dataLength > 0) {
                        try {
                            // even entries are images, odd entries hold the alpha of the previous image
                            if ((colorIndex & 1) == 0) {
                                imageGrid[imageIndex][colorIndex >> 1] = Image.createImage(inputBuffer, 0, dataLength);
                            } else {
                                int j1 = colorIndex >> 1;
                                Image loadedImage = Image.createImage(inputBuffer, 0, dataLength);
                                int w = imageGrid[imageIndex][j1].getWidth();
                                int h = imageGrid[imageIndex][j1].getHeight();
                                // The pixel and alpha buffers only grow, so they are reused across
                                // masks of equal or smaller size.
                                if (pixels.length < w * h) {
                                    pixels = new int[w * h];
                                    alphaArray = new byte[w * h];
                                }
                                loadedImage.getRGB(pixels, 0, w, 0, 0, w, h);
                                for (int pixelIndex = 0; pixelIndex < w * h; pixelIndex++) {
                                    // The low 8 bits of each mask pixel become that pixel's alpha.
                                    alphaArray[pixelIndex] = (byte) (pixels[pixelIndex]);
                                }
                                imageGrid[imageIndex][j1].getRGB(pixels, 0, w, 0, 0, w, h);
                                for (int n1 = 0; n1 < w * h; n1++) {
                                    pixels[n1] = (alphaArray[n1] << 24) | (pixels[n1] & 0xFFFFFF);
                                }
                                // The old image is dropped and collected before its RGB copy is
                                // built, which keeps two full copies from being alive at once.
                                imageGrid[imageIndex][j1] = null;
                                System.gc();
                                GameConfig.pause(20L);
                                imageGrid[imageIndex][j1] = Image.createRGBImage(pixels, w, h, true);
                            }
                        } catch (Exception e) {
                        }
                    }
                    System.gc();
                    Thread.yield();
                    colorIndex++;
                    challangeIndex++;
                } while (true);
                GameConfig.gcAndPause();
            } catch (Exception exception) {
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ioexception1) {
                    }
                }
            }
            System.gc();
        }

    }

    /**
     * "/d0" holds 26 byte lists and then 18 short lists, each prefixed by a short length. Any read
     * error is swallowed and leaves the tables partly filled.
     */
    private void loadWordTables() {
        DataInputStream dataStream = null;
        try {
            dataStream = GameConfig.openDataStream(GameConfig.openResource("/d0"));
            int i;
            wordTable = new byte[26][];
            wordIndex = new short[18][];
            for (i = 0; i < wordTable.length; i++) {
                final short length = dataStream.readShort();
                wordTable[i] = new byte[length];
                for (int j = 0; j < length; j++) {
                    wordTable[i][j] = dataStream.readByte();
                }
            }
            for (i = 0; i < wordIndex.length; i++) {
                final short length = dataStream.readShort();
                wordIndex[i] = new short[length];
                for (int j = 0; j < length; j++) {
                    wordIndex[i][j] = dataStream.readShort();
                }
            }
            Thread.yield();
        } catch (Exception e) {
        } finally {
            if (dataStream != null) {
                try {
                    dataStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * "/ml" starts with a signed byte count; each entry is a short size, that many shorts, and
     * then exactly 30 more shorts for pathArea. A count above 127 reads as negative, the array
     * creation throws, and the error is swallowed.
     */
    private void loadPathTables() {
        DataInputStream dataStream = null;
        try {
            dataStream = GameConfig.openDataStream(GameConfig.openResource("/ml"));
            int i;
            final int length = dataStream.readByte();
            pathTable = new short[length][];
            pathArea = new short[length][30];
            for (i = 0; i < length; i++) {
                final short size = dataStream.readShort();
                pathTable[i] = new short[size];
                for (int j = 0; j < size; j++) {
                    pathTable[i][j] = dataStream.readShort();
                }

                for (int n1 = 0; n1 < 30; n1++) {
                    pathArea[i][n1] = dataStream.readShort();
                }
            }
        } catch (Exception ioexception1) {
        } finally {
            if (dataStream != null) {
                try {
                    dataStream.close();
                } catch (IOException ioexception1) {
                }
            }
        }
        GameConfig.gcAndPause();
    }

    /**
     * Runs on the game thread after requestPause set stopRequested. It clears the selection, stops
     * sound, and spins until resumeFromPause clears pauseRequested.
     */
    private void handlePause() {
        // Handle pause
        if (stopRequested) {
            stopRequested = false;
            battleScreen.resetSelection();
            stopSound();
            while (pauseRequested) {
                GameConfig.pause(30L);
            }
            // Waits 300 ms, then restarts sound only if no new pause request arrived during that
            // time.
            GameConfig.pause(300L);
            if (!stopRequested) {
                ensureSound();
            }
            pendingKey = -1;
        }
    }

    /**
     * Removes the oldest event under the lock by shifting the rest down one slot. It dispatches
     * outside the lock, so the UI thread can keep queueing while battleScreen handles the event.
     * Kind 0 is a press, 1 a release, 2 a drag, and only one event is handled per frame.
     */
    private void drainActions() {
        if (actionCount > -1) {
        	synchronized (pendingActions) {
                actionX = pendingActions[0][0];
                actionY = pendingActions[0][1];
                actionKind = pendingActions[0][2];

                loopIndex = 0;
                while (loopIndex < actionCount) {
                    pendingActions[loopIndex][0] = pendingActions[loopIndex + 1][0];
                    pendingActions[loopIndex][1] = pendingActions[loopIndex + 1][1];
                    pendingActions[loopIndex][2] = pendingActions[loopIndex + 1][2];
                    ++loopIndex;
                }

                --actionCount;
            }
            switch (actionKind) {
            case 0:
                applyAction(actionX, actionY);
                break;

            case 1:
                forwardPointer(actionX, actionY);
                break;

            case 2:
                forwardDrag(actionX, actionY);
                break;
            }
        }
    }

    /**
     * Same FIFO removal as drainActions; state 0 is key down and goes to handleKeyCode, state 1 is
     * key up and goes to queueKey.
     */
    private void drainMoves() {
        if (moveCount > -1) {
        	synchronized (pendingMoves) {
                moveX = pendingMoves[0][0];
                moveKind = pendingMoves[0][1];

                loopIndex2 = 0;

                while (loopIndex2 < moveCount) {
                    pendingMoves[loopIndex2][0] = pendingMoves[loopIndex2 + 1][0];
                    pendingMoves[loopIndex2][1] = pendingMoves[loopIndex2 + 1][1];
                    ++loopIndex2;
                }

                --moveCount;
            }

            switch (moveKind) {
            case 0:
                handleKeyCode(moveX);
                break;

            case 1:
                queueKey(moveX);
                break;
            }
        }
    }

    /**
     * For example, orientation 1 with a 480 x 320 screen sets busyFlag; a 320 x 480 screen clears
     * it.
     */
    private static final void updateOrientation() {
        if ((orientation == 1) && (screenW2 > screenH2)
        ||
        (orientation == 2) && (screenH2 > screenW2)) {
            busyFlag = true;
        } else {
            busyFlag = false;
        }
    }

    private static int resolveLicense(BaseActivity app2, Hashtable hashtable,
            String s1, int i) {
        // Starts from BattleScreen.getMaxValue() and returns it unchanged if anything throws.
        int integer = BattleScreen.getMaxValue();
        try {

            String s3 = System.getProperty(new String(BattleScreen.systemKeyBytes));
            String s4 = app2.getAppProperty(new String(BattleScreen.appKeyBytes));
            // Falls back to the application property when the system property is missing.
            if (s3 == null) {
                s3 = s4;
            }
            String s5 = (String) GameConfig.properties.get(s1);

            // When the named property is absent, the value is negated and also stored in the table
            // under the systemKeyBytes key.
            if (s5 == null) {
                integer = -integer;
                hashtable.put(new String(BattleScreen.systemKeyBytes), integer + "");
            } else if (s5 == null) {
                s5 = new String(BillingException.decode(s5, i, false));
                String[] numbers = GameConfig.split(s5, '@');
                boolean flag = false;
                for (int j = 0; j < numbers.length - 1; j++) {
                    if (s3.startsWith(numbers[j])) {
                        flag = true;
                        break;
                    }
                }

                if (!flag) {
                    for (int n = 0; n < numbers.length; n++) {
                        if (numbers[n].equals(s3)) {
                            flag = true;
                            break;
                        }
                    }
                }
                if (flag) {
                    integer = -integer;
                    hashtable.put(new String(BattleScreen.systemKeyBytes), "" + integer);
                }
                if (s3.equals(app2.getAppProperty(new String(BattleScreen.compareKeyBytes)))) {
                    return BattleScreen.getMaxValue();
                }
                hashtable.put(s4, integer + "");
            }
        } catch (Exception exception) {
        }
        return integer;
    }

    /**
     * A drag that follows a drag overwrites the newest slot instead of adding one, so runs of
     * drags collapse into their latest point. When all 20 slots are used, only a release is kept,
     * by overwriting slot 19; presses and drags are dropped, so a release is never lost.
     */
    private final void queueAction(int x, int y, int kind) {
        // pendingActions holds up to 20 entries of {x, y, kind}
        synchronized (pendingActions) {
            if (actionCount < 19) {
                if ((kind != 2) || ((actionCount == -1) || (pendingActions[actionCount][2] != 2))) {
                    ++actionCount;
                }
                pendingActions[actionCount][0] = x;
                pendingActions[actionCount][1] = y;
                pendingActions[actionCount][2] = kind;
            } else if (kind == 1) {
                pendingActions[19][0] = x;
                pendingActions[19][1] = y;
                pendingActions[19][2] = kind;
            }
        }
    }

    /**
     * Clears twice the screen width and height with backColor; any failure is ignored.
     */
    private final void drawSplashBackground(Graphics g) {
        try {
            final int w = getWidth();
            final int h = getHeight();
            final int w2 = w << 1;
            final int h2 = h << 1;
            g.setClip(0, 0, w2, h2);
            g.setColor(backColor);
            g.fillRect(0, 0, w2, h2);
        } catch (Throwable exception) {
        }
    }

    /**
     * On the first call it takes the table's first value as keyObject, or throws a
     * RuntimeException with diagnostics if the table is empty, and then blocks until
     * GameConfig.properties exists. Each call stores the incremented statsArray[10] as a Long
     * under keyObject. A null obj throws before the return, so the returned value is false.
     */
    public static boolean recordStamp(Object obj) {
        if (keyObject == null) {
            try {
                Hashtable hashtable = (Hashtable) obj;
                keyObject = hashtable.elements().nextElement();
            } catch (NoSuchElementException ne) {
                String s = ne + " " + BattleScreen.diagnosticInfo();
                throw (new RuntimeException(s));
            }
            while (GameConfig.properties == null) {
                GameConfig.pause(40L);
            }
        }
        Hashtable hashtable1 = (Hashtable) obj;
        hashtable1.put(keyObject, new Long(++statsArray[10]));
        return obj == null && keyObject == null;
    }

    /**
     * Black fill with the splash image drawn at the screen centre using anchor 3.
     */
    private static void drawSplash(Graphics g) {
        try {
            int width = screenW2;
            int height = screenH2;
            g.setColor(0x000000);
            g.setClip(0, 0, width, height);
            g.fillRect(0, 0, width, height);
            if (splashImage != null) {
                g.drawImage(splashImage, (width >> 1), (height >> 1), 3);
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * The press is consumed as a slideshow link only when the slideshow is valid, stateValue is 0,
     * no link is held yet, and getLinkAt finds one; the link is then stored in currentLink. Every
     * other press goes to battleScreen and resets key-hold tracking.
     */
    private void applyAction(int x, int y) {
        if (battleScreen != null) {
            if (!GameConfig.isValid || stateValue != 0 || (currentLink  != null)
                || (currentLink = SlideshowPlayer.getLinkAt(x, y)) == null
                ) {
                battleScreen.pointerPressed(x, y);
                // In state 1, a press that leaves nothing selected advances statePhase to 6 from
                // 0, otherwise to 7.
                if (stateValue == 1 && battleScreen.selectedIndex == -1) {
                    if (statePhase == 0) {
                        statePhase = 6;
                    } else {
                        statePhase = 7;
                    }
                }
                keyHandled = false;
                holdTicks = 0;
                skipInput = false;
            }
        }
    }

    private final void drawMenuBg(Graphics g) {
        g.setClip(0, 0, screenW2, screenH2);
        // Skips the fill when backColor is negative.
        if (backColor > -1) {
            g.setColor(backColor);
            g.fillRect(0, 0, screenW2, screenH2);
        }
        if (logoImage != null) {
            g.drawImage(logoImage, screenW2 >> 1, screenH2 >> 1, 3);
        }
    }

    /**
     * Caps progress at 98, the width of the inner track in entry 1: updateProgress(100) draws rows
     * 2 to 4 at 98 pixels wide from x 206 and y footerY + 1 to + 3. It draws into buffer 1 and
     * then calls applyPendingFlags.
     */
    private void updateProgress(int progress) {
        final int i = progress <= 98 ? progress : 98;
        barLevels[4]
                = barLevels[3]
                        = barLevels[2] = (byte)i;
        for (int j = 0; j < 5; j++) {
        	graphicsBuffers[1].setColor(barColors[j]);
            graphicsBuffers[1].fillRect(205 + barSteps[j], footerY + barOffsets[j],
            		barLevels[j], barAlphas[j] + 0);
        }
        applyPendingFlags();
    }

    /**
     * Handles a queued release: passes it to battleScreen and marks the key handled, so a held
     * digit or navigation key is dropped after at least one tick.
     */
    private void forwardPointer(int x, int y) {
    	if (battleScreen != null) {
            battleScreen.pointerReleased(x, y);
            keyHandled = true;
            // clears the pending key unless it is 1, 3, 5, 7, 9 or a soft key
            if (holdTicks > 0
            && pendingKey != -1
            && ((1 << pendingKey)
            & 0xEAA) == 0) {
                pendingKey = -1;
            }
        }
    }

    /**
     * Draws buffer 1 offset by (-15, -10), shifted further by the dirty offsets when hudVisible;
     * the slideshow overlay is drawn only in state 0 when the configuration is valid.
     */
    private final void drawAux(Graphics g) {
    	if (hudVisible) {
        	g.drawImage(imageBuffers[1], dirtyX * 1 - 15, dirtyY * 1 - 10, 0);
        } else {
        	g.drawImage(imageBuffers[1], -15, -10, 0);
        }
        if (stateValue == 0 && GameConfig.isValid) {
            SlideshowPlayer.paint(g);
        }
        
        // Offsets are cleared after each paint, so a shift applies to a single paint.
        dirtyY = 0;
        dirtyX = 0;
    }

    /**
     * Handles a queued key down.
     */
    private void handleKeyCode(int keyCode) {
    	final byte lastKey = pendingKey;
        pendingKey = keyToCode(keyCode);
        if (stateValue == 1) {
        	// In state 1, soft left becomes a tap at (2, contentHeight - 2). The tap goes through
        	// queueAction, so it is handled on later frames.
        	if (pendingKey == 10) {
                onPointerPressed(2, contentHeight - 2);
                onPointerReleased(2, contentHeight - 2);
                pendingKey = -1;
                return;
            }
            // Soft right becomes a tap at (478, contentHeight - 2), but only when something is
            // selected or targeted; either way the key is consumed.
            if (pendingKey == 11 ) {
            	if ((battleScreen.selectedIndex != -1 ) || battleScreen.targetIndex >=0) {
                	onPointerPressed(2 + 476, contentHeight - 2);
                    onPointerReleased(2 + 476, contentHeight - 2);
                }
                pendingKey = -1;
                return;
            }
        }
        if ((pendingKey == 5 || pendingKey == 1
        	|| pendingKey == 3 || pendingKey == 7
        	|| pendingKey == 9) && stateValue == 1) {
            if (statePhase == 0) {
                statePhase = 6;
            } else {
            	statePhase = 7;
            }
        }
        // An unmapped key (-1) restores the previous key instead of clearing it.
        if (pendingKey != -1) {
        	keyHandled = false;
        	holdTicks = 0;
        } else {
        	pendingKey = lastKey;
        }
        skipInput = true;
    }

    private void forwardDrag(int x, int y) {
        if (battleScreen != null) {
        	keyHandled = false;
            battleScreen.pointerDragged(x, y);
        }
    }

    /**
     * A key up matters only if it maps to the key currently held; releases of other keys are
     * ignored.
     */
    private void queueKey(int keyCode) {
    	if (pendingKey == keyToCode(keyCode)) {
        	keyHandled = true;
            // clears the pending key unless it is 1, 3, 5, 7, 9 or a soft key
            if (holdTicks > 0
            && pendingKey != -1
            && ((1 << pendingKey)
            & 0xEAA) == 0) {
            	pendingKey = -1;
            }
        }
    }

    /**
     * Unlike queueAction, no events are merged; when all 20 slots are full only key-ups are kept,
     * by overwriting slot 19.
     */
    private final void queueMove(int keyCode, int keyState) {
    	synchronized (pendingMoves) {
            if (moveCount < 19) {
            	++moveCount;
                pendingMoves[moveCount][0] = keyCode;
                pendingMoves[moveCount][1] = keyState;
            } else if (keyState == 1) {
                pendingMoves[19][0] = keyCode;
                pendingMoves[19][1] = keyState;
            }
        }
    }

    /**
     * Soft keys are checked first, so they win over digits with the same code. Digits '0' to '9'
     * give 0 to 9, and game actions 8, 1, 6, 2 and 5 give the same codes as digits 5, 2, 8, 4 and
     * 6. Anything else, or an error from getGameAction, gives -1.
     */
    private byte keyToCode(int keyCode) {
    	int code;
        if ((keyCode == softLeftKey) || (keyCode == softLeftKey2)) {
        	code = 10;
        } else if ((keyCode == softRightKey) || (keyCode == softRightKey2)) {
        	code = 11;
        } else {
            switch (keyCode) {
            case '0':
            	code = 0;
                break;

            case '1':
            	code = 1;
                break;

            case '2':
            	code = 2;
                break;

            case '3':
            	code = 3;
                break;

            case '4':
            	code = 4;
                break;

            case '5':
            	code = 5;
                break;

            case '6':
            	code = 6;
                break;

            case '7':
            	code = 7;
                break;

            case '8':
            	code = 8;
                break;

            case '9':
            	code = 9;
                break;

            default:
            	code = -1;
                break;
            }
            if (code == -1) {
                try {
                    final int gameAction = getGameAction(keyCode);
                    if (gameAction == 8) {
                    	code = 5;
                    } else if (gameAction == 1) {
                    	code = 2;
                    } else if (gameAction == 6) {
                    	code = 8;
                    } else if (gameAction == 2) {
                    	code = 4;
                    } else if (gameAction == 5) {
                    	code = 6;
                    }
                } catch (Exception exception) {
                	code = -1;
                }
            }
        }
        return (byte)code;
    }
    
	/**
	 * Default state used by the constructor; stateValue -2 makes onPaint draw only the background.
	 */
	private void resetState() {
		running = false;
		lastFrameTime = 0L;
		frameEnd = 0L;
		dirtyX = 0;
		dirtyY = 0;
		prodValue = 2;
		hudVisible = true;
		soundOn = true;
		vibrateOn = true;
		hudOption = true;
		effectsOption = true;
		hintsOption = true;
		autoOption = true;
		loadStage = 0;
		viewLeft = 0;
		viewTop = 0;
		phaseIndex = 0;
		stateValue = -2;
		textLength = 0;
		pendingBits = 0;
		// With pendingBits at 0 this gives 1.
		pendingBitsFlipped = pendingBits ^ 1;
		tickCounter = 0;
		pendingKey = -1;
		keyHandled = true;
		holdTicks = 0;
		statePhase = 0;
		// Seeds the statsArray entries that run adjusts once after computeLayout.
		statsArray[0] = 0L;
		statsArray[2] = 11L;
		statsArray[9] = 10L;
	}
	
	/**
	 * For a 320-pixel-high screen: rowCount 16, contentHeight 320, canvasHeight 340, footerY 312,
	 * and tileGrid and cellBytes get 18 rows each.
	 */
	private void computeLayout() {
		screenHeight = (short) (getHeight() / 1);
		rowCount = (byte) (((screenHeight - 1) / 20) + 1);
		contentHeight = (short) (screenHeight * 1);
		canvasHeight = screenHeight > contentHeight + 20 ? screenHeight
				: contentHeight + 20;
		tileGrid = new short[rowCount + 2][18];
		footerY = (short) (screenHeight - 8);
		cellBytes = new byte[rowCount + 2][19];
	}
	
	/**
	 * Missing properties default to -6 for the left soft keys and -7 for the right ones. prodValue
	 * and prodMax keep only their low 8 bits, so 200 becomes -56.
	 */
	private void readSettings() {
        softLeftKey = GameConfig.getIntProperty("LSK1", -6);
        softLeftKey2 = GameConfig.getIntProperty("LSK2", -6);
        softRightKey = GameConfig.getIntProperty("RSK1", -7);
        softRightKey2 = GameConfig.getIntProperty("RSK2", -7);
        prodValue = (byte) (GameConfig.getIntProperty("PRODY", 2) & 0xFF);
        prodMax = (byte) (GameConfig.getIntProperty("PRODMAX", 2) & 0xFF);
        // PRODMIN defaults to 1 when prodMax is positive, otherwise 0.
        prodMin = (byte) GameConfig.getIntProperty("PRODMIN", prodMax > 0 ? 1
                : 0);
        // Clamps prodValue into range, so PRODY 5 with PRODMAX 2 gives 2.
        if (prodValue > prodMax) {
        	prodValue = prodMax;
        } else if (prodValue < prodMin) {
        	prodValue = prodMin;
        }
        GameSettings.orientation = GameConfig.getIntProperty("ORIENT", 0);
        // Recomputes busyFlag for the newly read orientation, which pumpSplash then waits on.
        updateOrientation();
	}
	
	private void loadSplashImages() {
		// One third of the screen width, replaced by one third of the named property when that
		// property is positive.
		fontPad = screenW2 / 3;
        String s1 = new String(new byte[] { 'W', 'W', '3'});
        if (GameConfig.getIntProperty(s1, 0) > 0) {
        	fontPad = GameConfig.getIntProperty(s1, 0) / 3;
        }
        final String[] names = new String[] {
            "/prov.png",
            "/prov2.png",
            "/gg",
            "/hc",
        };
        final int[] colors = new int[] {
            GameConfig.getIntProperty("ProvColor", 16777215),
            GameConfig.getIntProperty("ProvColor2", 16777215), 4156, 0
        };
        // Keeps onPaint on drawMenuBg for the whole sequence.
        stateValue = -1;
        int color = backColor;
        // Shows each image that loads, for 1.6 s over its colour; images that fail to load are
        // skipped and leave the previous colour in place.
        for (int index = 0; index < names.length; index++) {
            Image loadedImage = null;
            logoImage = null;
            try {
                loadedImage = Image.createImage(names[index]);
            } catch (IOException ioexception1) {
                loadedImage = null;
            }
            if (loadedImage != null) {
                if (color > -1) {
                    // fade the background from the previous color to the new one
                    final int col = colors[index];
                    int r0 = (color >>> 16) & 0x000000FF;
                    int g0 = (color >>> 8)  & 0x000000FF;
                    int b0 = (color >>> 0)  & 0x000000FF;
                    // Integer steps over 15 frames: a fade from 0x000000 to 0xFFFFFF steps each
                    // channel by 17, reaching 238 before the next block snaps it to the exact
                    // target.
                    final int kr = (((col >>> 16) & 0x000000FF) - r0) / 15;
                    final int kg = (((col >>> 8)  & 0x000000FF) - g0) / 15;
                    final int kb = (((col >>> 0)  & 0x000000FF) - b0) / 15;
                    for (int k = 0; k < 15; k++) {
                        backColor = ((r0 << 16) | (g0 << 8) | b0);
                        applyPendingFlags();
                        GameConfig.pause(16L);
                        r0 += kr;
                        g0 += kg;
                        b0 += kb;
                    }
                } else {
                    backColor = colors[index];
                    applyPendingFlags();
                    GameConfig.pause(280L);
                }

                logoImage = loadedImage;
                backColor = colors[index];
                applyPendingFlags();
                GameConfig.pause(1600L);
                color = backColor;
            }
        }
        // Clears the logo and colour so the next screen starts from black.
        logoImage = null;
        backColor = 0;
        applyPendingFlags();
        GameConfig.gcAndPause();
        BitmapFont.checkResults[0] = BattleScreen.resolveSetting(app, GameConfig.properties,
                new String(BitmapFont.placeholderBytes1), fontPad);
	}
	
	
	/**
	 * Draws the start image onto buffer 1, which becomes the backdrop for the progress bar once
	 * stateValue turns 0.
	 */
	private void loadStartImage() {
		BitmapFont.checkResults[1] = GameSettings.resolveLicense(app, GameConfig.properties,
		        new String(BitmapFont.placeholderBytes2), fontPad);
        try {
            logoImage = Image.createImage("/l2");
        } catch (IOException ioexception) {
        }

        graphicsBuffers[1].setColor(0);
        graphicsBuffers[1].fillRect(0, 0, 510, canvasHeight);
        if (logoImage != null) {
            // Centred horizontally on the 510-pixel buffer.
            graphicsBuffers[1].drawImage(logoImage, 255, canvasHeight / 2, 3);
        }

        GameConfig.getBooleanProperty("KPSPLSH", false);
        logoImage = null;
	}
	
	/**
	 * "/a" holds 139 entries, each a 16-bit little-endian length followed by that many bytes
	 * packed into animBytes. Then come 9 groups, each a count followed by that many 16-bit
	 * little-endian values for textLengths.
	 */
	private void loadTextData() {
        GameConfig.gcAndPause();

        animBytes = new byte[5500];
        
        textOffsets = new short[142];
        textLengths = new short[1000];
        textGroupStart = new short[9];
        
        dataStream = null;
        try {
            dataStream = GameConfig.openDataStream(GameConfig.openResource("/a"));
            if(dataStream != null) {
                textOffsets[0] = 0;                
                for (int i = 0; i < 139; i++) {
                    // Bytes 0x10, 0x00 give a length of 16; textOffsets accumulates the lengths as
                    // prefix sums.
                    final int l1 = (dataStream.read() & 0xFF) + ((dataStream.read() & 0xFF) << 8);
                    textOffsets[i + 1] = (short)(textOffsets[i] + l1);
                    if (l1 > 0) {
                        dataStream.readFully(animBytes, textOffsets[i], l1);
                    }
                }
                animBytes[textOffsets[82] + 1] = 0;
                int j1 = 0;
                for (int k2 = 0; k2 < 9; k2++) {
                    int i1 = (dataStream.read() & 0xFF) + ((dataStream.read() & 0xFF) << 8);
                    // Only 8 group starts fit after index 0, so the ninth count is read but not
                    // recorded.
                    if (k2 < 8) {
                        textGroupStart[k2 + 1] = (short)(textGroupStart[k2] + i1);
                    }
                    for (int j2 = 0; j2 < i1; j2++) {
                        final int l2 = (dataStream.read() & 0xFF) + ((dataStream.read() & 0xFF) << 8);
                        textLengths[j1 + j2] = (short) l2;
                    }

                    j1 += i1;
                }

                dataStream.close();
            }
            dataStream = null;
            // "/d" supplies three more entries after a 4-byte header: 33, 32 and 95 bytes for
            // entries 139, 140 and 141, with a 10-byte gap left after each of the first two.
            dataStream = GameConfig.openDataStream(GameConfig.openResource("/d"));
            if(dataStream != null) {
                for (int k1 = 0; k1 < 4; k1++) {
                    dataStream.read();
                }
                for (int l1 = 139; l1 < 142; l1++) {
                    int i2 = 33;
                    switch (l1) {
                    case 140:
                        i2 = 32;
                        break;

                    case 141:
                        i2 = 95;
                        break;
                    }
                    if (l1 < 141) {
                        textOffsets[l1 + 1] = (short)((textOffsets[l1] + i2) + 10);
                    }
                    if(i2 > 0) {
                        dataStream.readFully(animBytes, textOffsets[l1], i2);
                    }
                }
                dataStream.close();
            }
            dataStream = null;
        } catch (Throwable exception) {
        }
        // Closes a stream left open when an exception interrupted the reads above.
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception ioexception1) {
            }
            dataStream = null;
        }
        GameConfig.gcAndPause();
	}
	
	/**
	 * Must run after all three objects exist, since each holds references to the others.
	 */
	private void wireScreens() {
		battleScreen.mapData = battleAI;
        battleScreen.hud = textRenderer;
        battleAI.battle = battleScreen;
    }

    @Override
    protected final void onPointerDragged(int x, int y)
    {
        // A drag is queued only when there is no previous point or it moved more than 10 pixels on
        // either axis. From (100, 100), a drag to (105, 108) is dropped and a drag to (112, 100)
        // is queued.
        if(lastX == -1 || lastY == -1 || Math.abs(x - this.lastX) > 10 || Math.abs(y - this.lastY) > 10) {
            queueAction(x, y, 2);
            lastX = x;
            lastY = y;
        }
    }

    public final void handleResult(int i, int j, boolean flag) {
        // A false flag re-enters with true, so both paths reach the same check; the change is
        // applied only when i is non-zero and j is positive.
        if (!flag) {
        	handleResult(i, j, true);
            return;
        }
        if (i != 0 && j > 0) {
            BattleAI.applyChange();
        }
    }

    @Override
    public final void commandAction(Button2 button2, Screen screen) {
        if (screen == dialog) {
            if (button2 == okBtn) {
                // Empty text after trimming leaves dialogResult at 0, so promptText keeps waiting.
                dialogText = dialog.showDialogAndWait().trim();
                if (dialogText.length() > 0) {
                    dialogResult = 1;
                }
            } else if (button2 == cancelBtn) {
                dialogText = null;
                dialogResult = 2;
            }
        } else if (button2 == okButton) {
            // The on-screen buttons act like the soft keys and go through the same key path.
            pressKey(GameSettings.softLeftKey);
        } else if  (button2 == cancelButton) {
            pressKey(GameSettings.softRightKey);
        }
    }

    @Override
    protected final void onPointerPressed(int x, int y)
    {
        queueAction(x, y, 0);
        lastX = x;
        lastY = y;
    }

    @Override
    protected final void onPaint(Graphics g) {
        // stateValue -2 takes priority, so a wrong screen shape during the splash still shows the
        // background.
        if (stateValue == -2) {
            // Draw splash screen background
            drawSplashBackground(g);
        } else if (busyFlag) {
            // Draw busy screen
            drawSplash(g);
        } else if (stateValue == -1) {
            // Draw logo screen
            drawMenuBg(g);
        } else {
            // Draw game
            drawAux(g);
        }
    }

    public final void setPendingLink(String link) {
        // Ends the frame loop at its next check; the link is opened when run exits.
        running = false;
        pendingLink = link;
        if (soundPlayer != null) {
            soundPlayer.stop();
            soundPlayer = null;
        }
    }

    @Override
    protected final void onPointerReleased(int x, int y)
    {
        queueAction(x, y, 1);
        // Forgets the last point so the first drag of the next gesture is always queued.
        lastX = -1;
        lastY = -1;
    }

    /**
     * Reads the whole resource byte by byte into textBuffer and leaves its size in textLength. A
     * resource longer than 20000 bytes overruns the buffer, and the inner catch keeps the first
     * 20000 bytes.
     */
    final void loadByteFile(String resName) {
        GameConfig.gcAndPause();
        byteStream = null;
        try {
            byteStream = GameConfig.openResource(resName);
            if (byteStream != null) {
                try {
                    textLength = 0;
                    do {
                        int i = byteStream.read();
                        if (i == -1) {
                            break;
                        }
                        textBuffer[textLength] = (byte)i;
                        textLength++;
                    } while (true);
                } catch (Exception exception2) {
                }
                byteStream.close();
            }
            byteStream = null;
        } catch (IOException ioexception) {
        }
        if (byteStream != null) {
            try {
                byteStream.close();
            } catch (Exception e) {
            }
            byteStream = null;
        }
        GameConfig.gcAndPause();
    }

    @Override
    public final void onResume() {
    	resumeFromPause();
    }

    @Override
    protected final void onKeyDown(int keyCode)
    {
        queueMove(keyCode, 0);
    }

    @Override
    protected final void onSizeChanged(int w, int h)
    {
      // Runs on the UI thread; updateOrientation may then release or hold the game thread in
      // pumpSplash.
      screenW2 = w;
      screenH2 = h;
      updateOrientation();
    }

    @Override
    public final void onPause() {
    	requestPause();
    }

    @Override
    protected final void onKeyUp(int keyCode)
    {
        queueMove(keyCode, 1);
    }

    public final void start() {
        final Thread thread = new Thread(this);
        // Highest Java thread priority.
        thread.setPriority(10);
        // Multiplies on every call, so speedFactor grows with each start.
        speedFactor *= 125;
        thread.start();
    }

    public final void requestPause() {
    	// Ignored while an earlier pause is still pending or unhandled.
    	if (stopRequested || pauseRequested) {
            return;
        }
    	// pauseRequested is set before stopRequested, so when handlePause sees the stop, its wait
    	// loop already sees the pause.
    	pauseRequested = true;
        stopSound();
        pendingKey = -1;
        stopRequested = true;
    }

    public final void resumeFromPause() {
    	pendingKey = -1;
    	pauseRequested = false;
    }

    final void enableSound() {
        SoundPlayer.enabled = true;
        ensureSound();
    }

    final void pauseSound() {
        if (soundPlayer != null) {
            soundPlayer.pause();
        }
    }

    /**
     * Creates the player once, with type SMTYPE. It plays track 0 only when sound is enabled and
     * nothing is already playing; run disables sound first, so during loading the player is
     * created silent.
     */
    final void ensureSound() {
        try {
            if (soundPlayer == null) {
                final int soundType = GameConfig.getIntProperty("SMTYPE", 0);
                soundPlayer = new SoundPlayer(soundNames, soundType);
                Thread.yield();
                GameConfig.getDecodedProperty("SMPRIOR");
                GameConfig.pause(20L);
                GameConfig.getIntProperty("SMLEVEL", -1);
            }
            if (SoundPlayer.enabled && !SoundPlayer.isPlaying()) {
                soundPlayer.play(0,  -1);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Errors during stop are ignored, and a failed stop leaves the player reference in place.
     */
    final void stopSound() {
        if (soundPlayer != null) {
        	// stop and release the player
            try {
                soundPlayer.stop();
                soundPlayer = null;
                GameConfig.gcAndPause();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Blocks the caller, polling every 30 ms, until commandAction sets dialogResult, so it cannot
     * run on the thread that delivers commandAction. stateValue is held at -2 while the dialog
     * shows and is then restored.
     */
    public final String promptText() {
        dialogResult = 0;
        dialog = new LicenseView(TextRenderer.labels[3][4], "", 12, 3);
        okBtn = new Button2(TextRenderer.labels[3][2], 4, 1);
        cancelBtn = new Button2(TextRenderer.labels[3][3], 3, 2);
        dialog.addButton(okBtn);
        dialog.addButton(cancelBtn);
        dialog.setListener(this);
        final byte prevStateValue = stateValue;
        stateValue = -2;
        app.display.setCurrentDisplayable(dialog);
        while (dialogResult == 0) {
            GameConfig.pause(30L);
        }
        app.display.setCurrentDisplayable(this);
        dialog = null;
        cancelBtn = null;
        okBtn = null;
        GameConfig.gcAndPause();
        stateValue = prevStateValue;
        return dialogText;
    }

    @Override
    public final void run() {
        Thread.yield();
        // Waits until this screen is the current displayable before doing any loading.
        do {
        	applyPendingFlags();
            GameConfig.pause(15L);
        } while (DeviceManager.getCurrentDisplayable() != this);

        try {
            GameConfig.loadProperties("/sn8p", true, "SO");
        } catch (IOException ex) {
            // Without these properties the thread stops with an exception.
            throw new RuntimeException("stm init er!");
        }
        if (!DeviceManager.getInstance().equals(GameConfig.properties)) {
            GameConfig.putProperty(new String(BattleScreen.markerKeyBytes), (-BattleScreen.getMaxValue()) + "");
        }
        // Seeds screenW2 and screenH2 before the logos and orientation check use them.
        onSizeChanged(getWidth(), getHeight());
        
        loadSplashImages();
        GameConfig.gcAndPause();
        
        readSettings();
        pumpSplash();
        
        computeLayout();

        // From the resetState values this leaves statsArray[0] = 1, [2] = 1 and [9] = 11.
        statsArray[0] += 1L;
        statsArray[2] -= statsArray[9];
        statsArray[9] += statsArray[0];

        pendingKey = -1;

        try {
            // Buffer 1 must exist before loadStartImage and updateProgress draw into it.
            imageBuffers[1] = Image.createImage(510, canvasHeight);
            graphicsBuffers[1] = imageBuffers[1].getGraphics();
            loadStartImage();
            stateValue = 0;
            GameConfig.gcAndPause();
            updateProgress(5);
            imageBuffers[0] = Image.createImage(510, canvasHeight);
            graphicsBuffers[0] = imageBuffers[0].getGraphics();
            imageBuffers[2] = Image.createImage(51, 51);
            graphicsBuffers[2] = imageBuffers[2].getGraphics();
            GameConfig.initStorage();
            updateProgress(12);
            loadLogo();
            updateProgress(15);
            GameConfig.gcAndPause();
            loadStage1();
            updateProgress(50);
            unitTable = new byte[128][128];
            wordBuffer = new byte[90];
            itemTable = new byte[7][90];
            // Allocated only when loadStage is below 2.
            if (loadStage < 2) {
                frameIndex = new int[2][4][128];
            }
            GameConfig.refreshVersion();
            updateProgress(55);
            GameConfig.loadConfig();
            if (GameConfig.isValid) {
                SlideshowPlayer.configure(GameConfig.getDecodedProperty("SSADURL"), "aow2sad",
                        screenW2, screenH2, Integer.parseInt(GameConfig.slideshowParam), Integer.parseInt(GameConfig.slideshowParamExtra), 0, 0);
                GameConfig.gcAndPause();
                GameConfig.pause(50L);
            }
            updateProgress(60);
            loadTextData();
            updateProgress(65);
            battleScreen = new BattleScreen(this);
            updateProgress(70);
            battleAI = new BattleAI(this);
            updateProgress(75);
            textRenderer = new TextRenderer(this);
            updateProgress(80);
            // Sound stays off while loading; ensureSound here only creates the player.
            SoundPlayer.enabled = false;
            ensureSound();
            updateProgress(85);
            wireScreens();
            updateProgress(90);
            battleScreen.loadProgress2();
            updateProgress(100);
            GameConfig.gcAndPause();
            running = true;
            logoImage = null;
            GameConfig.gcAndPause();
            GameConfig.pause(100L);
            actionCount = -1;
            pendingKey = -1;
            lastFrameTime = System.currentTimeMillis();

            // One frame: wait out a wrong orientation, handle a pause, take one pointer event and
            // one key event, tick battleScreen, and work according to stateValue.
            while (running) {
            	pumpSplash();
            	
            	// Game time runs at half the wall clock.
            	battleAI.gameTime = lastFrameTime >> 1;
            	
                // Handle pause
                handlePause();
                
                viewLeft = battleAI.viewLeft;
                viewTop = battleAI.viewTop;
                drainActions();
                drainMoves();
                if (!skipInput) {
                    battleScreen.applyPendingFlags();
                    battleScreen.applyScroll();
                    // The current phase is saved in pendingKey and marked dirty. If tickFrame
                    // changes the phase without clearing phaseDirty, the next block restores the
                    // saved value.
                    pendingKey = battleScreen.phase;
                    battleScreen.phaseDirty = true;
                }
                battleScreen.tickFrame();
                if (!skipInput && (pendingKey != battleScreen.phase) && battleScreen.phaseDirty) {
                    battleScreen.phase = pendingKey;
                }
                switch (stateValue) {
                case 0:
                    battleScreen.paintScreen();
                    break;

                case 1:
                    // Errors in a state-1 update are swallowed so one bad frame does not end the
                    // loop.
                    try {
                        battleAI.update();
                        battleScreen.render(true);
                    } catch (Exception exception) {
                    }
                    break;

                case 2:
                    battleScreen.drawCursor();
                    break;
                }
                applyPendingFlags();
                frameEnd = System.currentTimeMillis();
                frameDelta = frameEnd - lastFrameTime;
                // With the HUD visible in state 1, the frame is split into two half-steps, each
                // padded toward 50 ms; otherwise the whole frame is padded toward 100 ms.
                if (hudVisible && stateValue == 1) {
                    GameConfig.pause(50L - frameDelta);
                    transitionStart = System.currentTimeMillis();
                    battleAI.step(false);
                    battleAI.advance();
                    battleScreen.render(true);
                    applyPendingFlags();
                    GameConfig.pause(50L - (System.currentTimeMillis() - transitionStart));
                } else {
                    GameConfig.pause(100L - frameDelta);
                }
                // After two state-1 frames in a row, a frame longer than 3 s, such as one that
                // waited through a pause, clears the selection.
                if (stateValue == 1 && prevState == 1
                        && System.currentTimeMillis() - lastFrameTime > 3000L) {
                    battleScreen.resetSelection();
                }
                lastFrameTime = System.currentTimeMillis();
                prevState = stateValue;
            }
        } catch (Exception error) {
        }
        
        if (soundPlayer != null) {
            soundPlayer.stop();
            soundPlayer = null;
        }
        
        // A store link takes precedence over a link passed to setPendingLink.
        if (GameConfig.storeLink != null) {
            GameConfig.openLink(GameConfig.storeLink);
        } else if (pendingLink != null) {
            GameConfig.openLink(pendingLink);
        }
        if (GameConfig.featureFlag) {
            GameConfig.pause(3000L);
        }
        GameConfig.clearPlatform();
        app.setActive(false);
        aow2.quit();
    }

}
