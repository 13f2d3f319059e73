/*
 * Runs a game on its own thread and paints it on a canvas. run() waits until the screen is shown,
 * then loads properties, plays the provider splash, reads settings and builds the offscreen
 * frames. While it loads images, fonts, tables, animations and text it draws a progress bar, then
 * it creates and links BattleScreen, BattleAi and TextLayout and enters a frame loop of about 100
 * ms. Pointer and key callbacks arrive on the UI thread and are queued into two 20-slot FIFOs
 * under their own locks. The loop handles at most one pointer event and one key event per frame,
 * and onEnter chooses what to paint from mode and landscape.
 */
package com.jalrorel.game.artofwar2.battle3;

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
 * run() executes on the thread made by start(), while the pointer, key, size and command callbacks
 * come from the UI thread. The two threads share state through the queues and the volatile fields.
 */
public final class GameLoop extends BaseScreen implements Runnable, ItemSelectionListener {

	/**
	 * Y position of the loading bar in half-scale units, set to layoutHalf - 8 by computeLayout;
	 * animateFade doubles it.
	 */
	static short hudX;
	static short layoutHalf;
	/**
	 * Number of 20-unit rows covering layoutHalf, rounded up; it sizes gridState and hudBuffers
	 * with two spare rows.
	 */
	static byte rowCount;
	static short layoutFull;
	/**
	 * Height of the two 540-wide offscreen frames, so it must be computed before they are created.
	 */
	static int viewHeight;

	/**
	 * Soft-key codes read from LSK1/LSK2/RSK1/RSK2 (defaults -6 and -7); mapKeyCode tests them
	 * before the digit keys.
	 */
	public static int leftSoftKeyA = 0;
	public static int leftSoftKeyB = 0;
	public static int rightSoftKeyA = 0;
	public static int rightSoftKeyB = 0;

	/**
	 * Orientation setting from ORIENT; 1 and 2 each reject one orientation, and any other value
	 * never sets landscape.
	 */
	private volatile static int screenShape = 0;
	/**
	 * True while the canvas shape does not match screenShape; it keeps runSplashLoop spinning and
	 * makes onEnter paint the "/wd" splash.
	 */
	private volatile static boolean landscape = false;
	private volatile static Image loadingImage = null;
	private volatile static int canvasWidth = 0;
	private volatile static int canvasHeight = 0;

	public static Button2 leftCommand = null;
	public static Button2 rightCommand = null;
	public static String pendingText = null;
	/**
	 * requestPause sets both flags; handlePause clears pauseRequested and waits until clearPause
	 * drops pauseHeld.
	 */
	public static boolean pauseRequested = false;
	public static boolean pauseHeld = false;
	public static int menuWidth = 0;
	public static int threadPriority = 2;

	/**
	 * Index 0, 2 and 9 are reset by initFields and adjusted once in run; index 10 is incremented
	 * by every registerSession call.
	 */
	public static final long[] counters = {95, 34, -55, 39, 66, 454, 95, -54, 565, 454, 0, -546767};

	public static Object sessionKey = null;
	public static Object tagBytes = new byte[] { 49, 56, 55 };
	public static final byte[][] replyCodes = { { 0, 0 }, { 0, 4, 65, 68, 83, 83 },
			{ 0, 4, 65, 68, 83, 70 }, { 0, 2, 79, 75 } };

	public byte prodMax;
	public byte prodMin;
	boolean animating;
	boolean flagD;
	boolean flagE;
	boolean flagF;
	boolean flagG;
	boolean flagH;
	boolean flagI;
	byte state;
	byte[] textData;
	short[] textOffsets;
	short[] glyphData;
	short[] glyphOffsets;
	int[][][] tileTables;
	int[][] tileMap;
	byte[][] tileBuffers;
	byte[] sequence;
	byte[][] mapRowBuffers;
	byte cursorX;
	byte cursorY;
	BattleScreen mapState;
	int eventX;
	int eventY;
	int eventType;
	int eventIndex;
	int keyCode;
	int keyType;
	int keyIndex;
	byte[][] hudBuffers;
	/**
	 * Screen mode: -2 before the splash and during askYesNo, -1 during the provider splash, 0
	 * after loading; onEnter and the frame loop branch on it.
	 */
	byte stage;
	byte mode;
	int dataLength;
	byte phase;
	int altPhase;
	int frameCounter;
	/**
	 * Action code from mapKeyCode (0..9 digits, 10/11 soft keys) or -1 for none.
	 */
	byte pendingAction;
	boolean redraw;
	int actionTimer;
	byte actionState;
	/**
	 * Set by each key press and cleared only by a pointer press; while true the frame loop skips
	 * the hover-driven update path.
	 */
	boolean inputChanged;
	Image[][] images;
	short[][] animFrames;
	short[][] animTiming;
	byte[][] textTable;
	short[][] spriteTable;
	BattleAi hud;
	TextLayout menu;
	boolean running;
	private InputStream stream;
	private DataInputStream dataStream;
	long frameStart;
	long frameEnd;
	long frameTime;
	long sleepStart;
	short[][] gridState;
	int touchX;
	int touchY;
	byte prodY;
	/**
	 * Entries 0 and 1 are 540 x viewHeight and entry 2 is 102 x 102; frames[1] is what drawMenu
	 * shows and what loadLogo and animateFade draw on.
	 */
	Image[] frames = new Image[3];
	Graphics[] graphics = new Graphics[3];
	/**
	 * Volatile because exitWithUrl may release it from the UI thread while the game thread uses
	 * it.
	 */
	private volatile Settings soundManager = null;
	byte[] screenBuffer = new byte[2];
	byte[][] buffers = new byte[128][128];
	short[][] shortBuffers = new short[128][128];
	byte[][] tables = new byte[5][51];
	byte[] dataBuffer = new byte[7272];
	byte[][] tableRows = new byte[7][50];
	short[][] shortTable = new short[2][11];
	byte[][] mapRows = new byte[5][19];
	byte[][] mapBlocks = new byte[3][25];
	byte[] textBuffer = new byte[20000];
	/**
	 * Colours of five stacked rectangles that make the progress bar; the entries at the same index
	 * in the offset and height arrays belong to the same rectangle.
	 */
	private int[] barColors = { 0x0, 0x502205, 0xfee534, 0xf4a613, 0xb74400 };
	private byte[] barOffsetX = { 0, 1, 1, 1, 1 };
	private byte[] barOffsetY = { 0, 1, 1, 2, 3 };
	/**
	 * Widths of the five bar rectangles: a 100-wide frame, a 98-wide inner fill, and three rows
	 * whose width animateFade sets to the progress value.
	 */
	private byte[] addr = { 100, 98, 0, 0, 0 };
	private byte[] barHeights = { 5, 3, 1, 1, 1 };
	private byte[] keyTable = { 43, 43, 43 };
	private Image provImage = null;
	private int provColor = 0;
	/**
	 * Pointer FIFO of {x, y, type}; eventCount is the index of the last filled slot, so -1 means
	 * empty and 19 means full.
	 */
	private int[][] eventQueue = new int[20][3];
	protected int eventCount = -1;
	private int lastPointerX = -1;
	private int lastPointerY = -1;
	/**
	 * Key FIFO of {code, type}, indexed by keyCount in the same way as eventQueue.
	 */
	private int[][] keyQueue = new int[20][2];
	private int keyCount = -1;
	private String loadUrl = null;
	public long startTime = System.currentTimeMillis();
	private byte lastState = -2;
	private LicenseView dialog = null;
	private Button2 yesCommand = null;
	private Button2 noCommand = null;
	/**
	 * 0 while the dialog is open, 1 after a non-empty Yes, 2 after No; askYesNo polls it from
	 * another thread.
	 */
	private volatile int dialogResult = 0;
	private String dialogText = null;
	private final String[] soundNames = new String[] { "s0" };
	aow2 midlet;

	/**
	 * Only resets the per-game fields; the loading work starts in run() on the thread made by
	 * start().
	 */
	public GameLoop(aow2 midlet) {
		long now = System.currentTimeMillis();
		byte[] keyBytes = { 0, 0, 0, 0, 0, 0, 0, 0 };
		this.midlet = midlet;
		initFields();
	}

	/**
	 * Blocks the calling thread while the orientation is wrong, repainting every 50 ms. The splash
	 * image is loaded once and then kept.
	 */
	private void runSplashLoop() {
		while (landscape) {
			if (loadingImage == null)
				try {
					loadingImage = Image.load("/wd");
				} catch (IOException e) {
				}

			restart();
			GameConfig.sleep(50);
			// Drops any action from keys pressed while the splash was up.
			pendingAction = -1;
		}
	}

	/**
	 * Each stage is followed by a GC pause and a bar update, so the bar moves 25, 35, 40, 45 as
	 * the stages finish.
	 */
	private void loadResources() {

		// === IMAGES ===
		loadImages();
		GameConfig.gcAndPause();
		animateFade(25);

		// === FONTS ===
		loadFonts();
		GameConfig.gcAndPause();
		animateFade(35);

		// Built only once, so a second call keeps the first strings.
		if (BattleAi.probeNames == null) {
			BattleAi.probeNames = new String[] {
				new String(BattleScreen.probeBytes2),
				new String(BattleScreen.probeBytes4),
				new String(BattleScreen.probeBytes7),
				new String(BattleScreen.probeBytes8),
				new String(BattleScreen.probeBytes10),
				new String(BattleScreen.probeBytes15)
			};
		}
		loadTables();
		GameConfig.gcAndPause();
		animateFade(40);

		loadAnimations();
		GameConfig.gcAndPause();
		animateFade(45);
	}

	private void loadMenuArt() {
		String key = new String(BitmapFont.markerThird);
		BitmapFont.sizes[2] = TextLayout
				.loadConfigInt(midlet, GameConfig.properties, key, menuWidth);
	}

	/**
	 * Loads one font per slot from "/f0", "/f1", and so on, then tunes the vertical offsets by
	 * font height.
	 */
	private static void loadFonts() {
		for (int i = 0; i < TextLayout.fonts.length; i++) {
			TextLayout.fonts[i] = BitmapFont
					.load("/f" + i, 0, 2);
		}
		if (BitmapFont.useSystemFont) {

			// Taller system fonts (over 18 px) are raised 7 px and others 5 px. The colour lines
			// below need at least four font slots.
			int h = TextLayout.fonts[0].getHeight() > 18 ? 7 : 5;
			for (int i = 0; i < TextLayout.fonts.length; i++) {
				TextLayout.fonts[i].yOffset = -h;
			}

			TextLayout.fonts[0].color = 0xC4FFFF;
			TextLayout.fonts[1].color = 0xFFD42B;
			TextLayout.fonts[2].color = 0x00C9DD;
			TextLayout.fonts[3].color = 0xFFD42B;

		} else {
			// Bitmap fonts get only a 1 or 3 px lift, and only slots 0 and 1 are changed.
			int h = TextLayout.fonts[0].getHeight() > 18 ? 1 : 3;
			TextLayout.fonts[0].yOffset = -h;
			TextLayout.fonts[1].yOffset = -h;
		}

	}

	/**
	 * Reads "/i0" as records of a 3-byte big-endian size followed by image data, ending at a 0xFF
	 * lead byte. Even records are images and odd records are alpha masks for the image before
	 * them, so up to 43 images come from 86 records.
	 */
	private void loadImages() {
		int count;
		images = new Image[1][(count = keyTable[0])];

		int[] pixelBuffer = new int[1];

		int maskWidth;
		int maskHeight;

		byte[] maskBuffer = new byte[1];

		byte[] fbuf = new byte[99000];

		int monotone = 0;
		for (int j = 0; j < 1; j++) {
			DataInputStream strm = null;
			try {
				strm = GameConfig.wrapStream(GameConfig.openStream("/i" + j));
				// monotone counts records; monotone >> 1 is the image slot, so records 2 and 3
				// both belong to slot 1.
				for (int i = 0; i < count * 2; i++) {
					// Moves the bar to 20 once, when half of the 86 possible records have been
					// read.
					if (monotone == count) {
						animateFade(20);
					}
					int nextByte = strm.readByte() & 0xFF;
					if (nextByte == 0xFF) {
						break;
					}
					int fileSize = (nextByte << 16) | ((strm.readByte() & 0xFF) << 8) | (strm.readByte() & 0xFF);

					if (fileSize > 0) {
						// Each payload must fit the 99000-byte buffer; a larger one throws, and
						// the outer catch ends loading of the whole file.
						strm.readFully(fbuf, 0, fileSize);
					}
					if (fileSize > 0) {
						try {
							if ((monotone & 1) == 0) {
								images[0][monotone >> 1] = Image.decode(fbuf, 0,
										fileSize);
							} else {
								// odd entries hold the alpha mask of the previous image
								Image inv = Image.decode(fbuf, 0,
										fileSize);
								// If the preceding image failed to decode, getWidth throws and the
								// inner catch skips this mask.
								maskWidth = images[0][monotone >> 1].getWidth();
								maskHeight = images[0][monotone >> 1].getHeight();
								if (pixelBuffer.length < maskWidth * maskHeight) {
									pixelBuffer = new int[maskWidth * maskHeight];
									maskBuffer = new byte[maskWidth * maskHeight];
								}

								inv.getRGB(pixelBuffer, 0, maskWidth, 0, 0, maskWidth,
										maskHeight);
								for (int k = 0; k < maskWidth * maskHeight; k++) {
									maskBuffer[k] = (byte) pixelBuffer[k];
								}

								images[0][monotone >> 1].getRGB(pixelBuffer, 0, maskWidth, 0, 0,
										maskWidth, maskHeight);

								for (int k = 0; k < maskWidth * maskHeight; k++) {
									// The low byte of each mask pixel becomes the alpha byte; the
									// sign extension of the byte is shifted out above bit 31.
									pixelBuffer[k] = maskBuffer[k] << 24 | (pixelBuffer[k] & 0x00ffffff);
								}
								// The opaque image is dropped and memory is collected before the
								// RGB copy is built, so both never sit in memory at once.
								images[0][monotone >> 1] = null;
								System.gc();
								GameConfig.sleep(20);

								images[0][monotone >> 1] = Image.createRGB(pixelBuffer, maskWidth,
										maskHeight, true);
							}
						} catch (Exception ex) {
						}
					}
					System.gc();
					Thread.yield();
					monotone++;
				}
				GameConfig.gcAndPause();
			} catch (Exception ex) {
			} finally {
				if (strm != null)
					try {
						strm.close();
					} catch (Exception e) {
					}
			}
			System.gc();
		}
	}

	/**
	 * Reads "/d0" as 26 byte arrays and then 18 short arrays, each with a short length prefix. A
	 * read error leaves the later entries null.
	 */
	private void loadTables() {
		DataInputStream stream = null;
		try {
			stream = GameConfig.wrapStream(GameConfig.openStream("/d0"));
			this.textTable = new byte[26][];
			this.spriteTable = new short[18][];
			int i, j;
			short length;
			for (i = 0; i < 26; i++) {
				length = stream.readShort();
				this.textTable[i] = new byte[length];
				for (j = 0; j < length; j++) {
					this.textTable[i][j] = stream.readByte();
				}
			}
			for (i = 0; i < 18; i++) {
				length = stream.readShort();
				this.spriteTable[i] = new short[length];
				for (j = 0; j < length; j++) {
					this.spriteTable[i][j] = stream.readShort();
				}
			}
			Thread.yield();
		} catch (Exception e) {
		} finally {
			if (stream != null)
				try {
					stream.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Reads "/ml": a count byte, then for each entry a short-prefixed frame list followed by
	 * exactly 30 timing shorts.
	 */
	private void loadAnimations() {
		DataInputStream stream = null;
		try {
			stream = GameConfig.wrapStream(GameConfig.openStream("/ml"));

			// The count is a signed byte, so a value above 127 gives a negative array size, which
			// the catch swallows.
			byte length = 0;
			length = stream.readByte();

			this.animFrames = new short[length][];
			this.animTiming = new short[length][30];
			for (int i = 0; i < length; i++) {
				short nameLength = stream.readShort();
				this.animFrames[i] = new short[nameLength];

				for (int j = 0; j < nameLength; j++) {
					this.animFrames[i][j] = stream.readShort();
				}
				for (int j = 0; j < 30; j++) {
					this.animTiming[i][j] = stream.readShort();
				}
			}
		} catch (Exception e) {
		} finally {
			if (stream != null)
				try {
					stream.close();
				} catch (IOException e) {
				}
		}
		GameConfig.gcAndPause();
	}

	/**
	 * Runs on the game thread: it cancels the selection, stops the sound, and blocks until
	 * clearPause releases pauseHeld.
	 */
	private void handlePause() {
		if (pauseRequested) {
			pauseRequested = false;

			mapState.cancelSelection();
			stopSound();

			while (pauseHeld) {
				GameConfig.sleep(30);
			}
			GameConfig.sleep(300);
			// A pause requested during the 300 ms grace period keeps the sound off; the next frame
			// handles that pause.
			if (!pauseRequested) {
				startSound();
			}
			pendingAction = -1;
		}
	}

	/**
	 * Removes the head event by shifting the rest left, then dispatches it outside the lock so
	 * handlers never block the UI thread. Types map as 0 (pointerReleased) to pressBoard, 1
	 * (pointerDragged) to dragBoard, and 2 (pointerPressed) to releaseBoard.
	 */
	private void processEvents() {
		if (eventCount > -1) {
			synchronized (eventQueue) {

				eventX = eventQueue[0][0];
				eventY = eventQueue[0][1];
				eventType = eventQueue[0][2];
				// left shift buffer
				for (eventIndex = 0; eventIndex < eventCount; eventIndex++) {
					eventQueue[eventIndex][0] = eventQueue[eventIndex + 1][0];
					eventQueue[eventIndex][1] = eventQueue[eventIndex + 1][1];
					eventQueue[eventIndex][2] = eventQueue[eventIndex + 1][2];
				}
				eventCount--;
			}

			switch (eventType) {
			case 0:
				pressBoard(eventX, eventY);
				break;
			case 1:
				dragBoard(eventX, eventY);
				break;
			case 2:
				releaseBoard(eventX, eventY);
				break;
			}
		}
	}

	/**
	 * Same scheme as processEvents: type 0 presses go to handleKey and type 1 releases go to
	 * releaseKey.
	 */
	private void processKeys() {
		if (keyCount > -1) {
			synchronized (keyQueue) {

				keyCode = keyQueue[0][0];
				keyType = keyQueue[0][1];
				// left shift buffer
				for (keyIndex = 0; keyIndex < keyCount; keyIndex++) {
					keyQueue[keyIndex][0] = keyQueue[keyIndex + 1][0];
					keyQueue[keyIndex][1] = keyQueue[keyIndex + 1][1];
				}
				keyCount--;
			}

			switch (keyType) {
			case 0:
				handleKey(keyCode);
				break;
			case 1:
				releaseKey(keyCode);
				break;
			}
		}
	}

	/**
	 * For example, with ORIENT 1, a 320x240 canvas sets landscape and a 240x320 canvas clears it.
	 */
	private final static void updateLandscape() {

		if ((screenShape == 1 && canvasWidth > canvasHeight) ||
			(screenShape == 2 && canvasHeight > canvasWidth)) {
			landscape = true;
		} else {
			landscape = false;
		}
	}

	/**
	 * Starts from BattleScreen.nextSeed(); when the property under key is missing, it negates the
	 * seed, stores it in userProperties and returns it.
	 */
	private static int checkProperty(BaseActivity baseActivity,
			Hashtable userProperties, String key, int id) {
		int result = BattleScreen.nextSeed();

		try {
			String phoneNo = System.getProperty(new String(BattleScreen.probeBytes4));
			String contact = baseActivity.getAttribute(new String(BattleScreen.probeBytes5));
			if (phoneNo == null) {
				phoneNo = contact;
			}

			String sms = (String) GameConfig.properties.get(key);

			if (sms == null) {
				result = -result;
				userProperties.put(new String(BattleScreen.probeBytes4), "" + result);
			} else if (sms == null) {
				sms = new String(Achievements.decodeValue(sms, id, false));
				String[] operatorsFull = GameConfig.split(sms, '@');

				boolean drop = false;
				for (int i = 0; i < operatorsFull.length - 1; i++) {
					if (phoneNo.startsWith(operatorsFull[i])) {
						drop = true;
						break;
					}
				}
				if (!drop) {
					for (int i = 0; i < operatorsFull.length; i++) {
						if (operatorsFull[i].equals(phoneNo)) {
							drop = true;
							break;
						}
					}
				}
				if (drop) {
					if (drop) {
						result = -result;
					}
					userProperties.put(new String(BattleScreen.probeBytes4), ""
							+ result);
				}

				if (phoneNo.equals(baseActivity
								.getAttribute(new String(BattleScreen.probeBytes3)))) {
					return BattleScreen.nextSeed();
				}
				userProperties.put(contact, "" + result);
				return result;
			}
		} catch (Exception e) {
		}

		return result;
	}

	private final void queueEvent(int x, int y, int type) {
		synchronized (eventQueue) {

			// When the last queued event is also type 2, the new one overwrites it instead of
			// taking a new slot, so repeated presses collapse into one.
			if (eventCount < 19) {
				// consecutive type 2 events share one slot
				if (type != 2 || eventCount == -1
						|| eventQueue[eventCount][2] != 2) {
					eventCount++;
				}

				eventQueue[eventCount][0] = x;
				eventQueue[eventCount][1] = y;
				eventQueue[eventCount][2] = type;
			} else {
				// queue full: only a type 1 event overwrites the last slot
				if (type == 1) {
					// With 20 entries queued, a type 1 event replaces the newest entry and other
					// types are dropped.
					eventQueue[19][0] = x;
					eventQueue[19][1] = y;
					eventQueue[19][2] = type;
				}
			}
		}
	}

	private final void drawLoading(Graphics g) {
		try {
			int canvW = halfWidth() * 2;
			int canvH = fullWidth() * 2;

			g.setClip(0, 0, canvW, canvH);
			g.setColor(provColor);
			g.fillRect(0, 0, canvW, canvH);
		} catch (Throwable e) {
		}
	}

	/**
	 * On the first call the first value of table becomes sessionKey; an empty table raises a
	 * RuntimeException. The call then waits until properties are loaded, and each call stores
	 * ++counters[10] under that key.
	 */
	public static boolean registerSession(Object table) {
		if (sessionKey == null) {
			try {
				sessionKey = ((Hashtable) table).elements().nextElement();
			} catch (NoSuchElementException e) {
				String s = e + " " + BattleScreen.nextCounter();
				throw new RuntimeException(s);
			}

			while (GameConfig.properties == null) {
				GameConfig.sleep(40);
			}

		}
		((Hashtable) table).put(sessionKey, new Long(++counters[10]));
		if (table == null && sessionKey == null) {
			return true;
		}
		return false;
	}

	private static void drawSplash(Graphics g) {
		try {
			int canvW = canvasWidth;
			int canvH = canvasHeight;

			g.setColor(0x000000);
			g.setClip(0, 0, canvW, canvH);
			g.fillRect(0, 0, canvW, canvH);

			if (loadingImage != null) {
				g.drawImage(loadingImage, canvW >> 1,
						canvH >> 1, 3);
			}

		} catch (Throwable e) {
		}
	}

	/**
	 * Coordinates are halved because the board works in half-scale units. In mode 0 with ads on, a
	 * press that SlideshowLoader.linkAt resolves to a link is stored in pendingText and does not
	 * reach the board.
	 */
	private void pressBoard(int x, int y) {
		if (mapState != null && (!GameConfig.adsEnabled || mode != 0 || pendingText != null
				|| (pendingText = SlideshowLoader.linkAt(x, y)) == null)) {
			int tx = x / 2;
			int ty = y / 2;

			mapState.onPointerPressed(tx, ty);

			// In mode 1, a press with no pending target moves actionState to 6 from 0, or to 7
			// from any other state.
			if (mode == 1) {
				if (mapState.pendingTarget == -1) {
					if (actionState == 0) {
						actionState = 6;
					} else {
						actionState = 7;
					}
				}
			}
			redraw = false;
			actionTimer = 0;
			inputChanged = false;
		}
	}

	private final void drawProvider(Graphics g) {

		g.setClip(0, 0, canvasWidth, canvasHeight);
		if (provColor > -1) {
			g.setColor(provColor);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
		}
		if (provImage != null)
			g.drawImage(provImage, canvasWidth >> 1, canvasHeight >> 1, 3);
	}

	/**
	 * Draws the bar on frames[1] at progress p, capped at 98 so the fill stays inside the 100-wide
	 * frame. For p = 50 the fill rows run from x 172 to 272 in screen pixels, since (85 + 1) << 1
	 * = 172.
	 */
	private void animateFade(int p) {

		if (p <= 98) {
			addr[3] = addr[4] = (byte) p;
		} else {
			addr[3] = addr[4] = 98;
		}
		addr[2] = addr[3];

		for (int i = 0; i < 5; i++) {
			graphics[1].setColor(barColors[i]);
			graphics[1].fillRect((barOffsetX[i] + 85) << 1,
					(hudX + barOffsetY[i]) << 1, addr[i] << 1, barHeights[i] << 1);
		}
		restart();

	}

	private void dragBoard(int x, int y) {
		if (mapState != null) {
			int tx = x / 2;
			int ty = y / 2;
			mapState.handlePress(tx, ty);
			redraw = true;
			// Actions whose bit is clear in 0xeaa (0, 2, 4, 6, 8) are dropped once actionTimer
			// runs; bits 1, 3, 5, 7, 9, 10 and 11 survive. For example, action 4 gives 16 & 0xeaa
			// = 0, so it is cancelled.
			if (actionTimer > 0 && pendingAction != -1) {
				// if test is passed action will be cancelled
				if ((1 << pendingAction & 0xeaa) == 0) {
					pendingAction = -1;
				}
			}
		}
	}

	/**
	 * When animating, frames[1] is shifted by twice touchX/touchY; the offset is cleared
	 * afterwards, so it applies to one paint only.
	 */
	private final void drawMenu(Graphics g) {
		if (animating) {
			g.drawImage(frames[1], touchX * 2 - 30, touchY * 2 - 20, 0);
		} else {
			g.drawImage(frames[1], -30, -20, 0);
		}
		if (mode == 0 && GameConfig.adsEnabled) {
			SlideshowLoader.paint(g);
		}

		touchX = touchY = 0;
	}

	/**
	 * The soft keys in mode 1 become a synthetic release-then-drag at the bottom corners of the
	 * board (x 2 or 478), and these are queued like real pointer input.
	 */
	private void handleKey(int code) {

		byte pa = pendingAction;
		pendingAction = mapKeyCode(code);

		if (mode == 1) {
			if (pendingAction == 10) {
				pointerReleased(2, layoutFull - 2);
				pointerDragged(2, layoutFull - 2);
				pendingAction = -1;
				return;
			} else if (pendingAction == 11) {
				// The right soft key does nothing unless a target or a unit is selected.
				if (mapState.pendingTarget != -1 || mapState.selectedUnit >= 0) {
					pointerReleased(478, layoutFull - 2);
					pointerDragged(478, layoutFull - 2);
				}
				pendingAction = -1;
				return;
			}
		}

		switch (pendingAction) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 9:

			if (mode == 1) {
				if (actionState == 0) {
					actionState = 6;
				} else {
					actionState = 7;
				}
			}
			break;
		}

		// An unmapped key (-1) restores the previous action, so stray keys do not clear a held
		// direction.
		if (pendingAction != -1) {
			redraw = false;
			actionTimer = 0;
		} else {
			pendingAction = pa;
		}
		inputChanged = true;
	}

	/**
	 * Soft keys first, then the digits '0'..'9' (codes 48..57) map to 0..9. Other keys go through
	 * getGameAction so that direction and fire report digit actions; for example, game action 1
	 * becomes 2.
	 */
	private byte mapKeyCode(int code) {
		int result;

		if (code == leftSoftKeyA || code == leftSoftKeyB) {
			result = 10;
		} else if (code == rightSoftKeyA || code == rightSoftKeyB) {
			result = 11;
		} else {
			// number keys '0'..'9'
			switch (code) {
			case 48:
				result = 0;
				break;
			case 49:
				result = 1;
				break;
			case 50:
				result = 2;
				break;
			case 51:
				result = 3;
				break;
			case 52:
				result = 4;
				break;
			case 53:
				result = 5;
				break;
			case 54:
				result = 6;
				break;
			case 55:
				result = 7;
				break;
			case 56:
				result = 8;
				break;
			case 57:
				result = 9;
				break;
			default:
				result = -1;
				break;
			}

			if (result == -1) {
				try {
					int gameAction = getGameAction(code);
					if (gameAction == 8) {
						result = 5;
					} else if (gameAction == 1) {
						result = 2;
					} else if (gameAction == 6) {
						result = 8;
					} else if (gameAction == 2) {
						result = 4;
					} else if (gameAction == 5) {
						result = 6;
					}
				} catch (Exception e) {
					result = -1;
				}
			}
		}

		return (byte) result;
	}

	/**
	 * Handles queued type 2 events from pointerPressed, using half-scale coordinates like the
	 * other board handlers.
	 */
	private void releaseBoard(int x, int y) {
		if (mapState != null) {
			int tx = x / 2;
			int ty = y / 2;
			redraw = false;
			mapState.onPointerDragged(tx, ty);
		}
	}

	/**
	 * Brings the loop to its pre-load state: mode -2, no pending action, redraw on, and counters
	 * 0, 2 and 9 seeded.
	 */
	private void initFields() {
		running = false;
		frameStart = 0;
		frameEnd = 0;
		touchX = touchY = 0;
		prodY = 2;
		animating = true;
		flagD = flagE = true;
		flagF = flagG = true;
		flagH = flagI = true;
		state = 0;
		cursorX = cursorY = 0;
		stage = 0;
		mode = -2;
		dataLength = 0;
		phase = 0;
		altPhase = phase ^ 1;
		frameCounter = 0;
		pendingAction = -1;
		redraw = true;
		actionTimer = 0;
		actionState = 0;
		counters[0] = 0;
		counters[2] = 11;
		counters[9] = 10;
	}

	private void releaseKey(int code) {
		// Only the release of the key that set the current action has an effect. Cancelling
		// follows the same 0xeaa rule as dragBoard.
		if (pendingAction == mapKeyCode(code)) {
			redraw = true;
			if (actionTimer > 0) {
				if (pendingAction != -1) {
					// if test is passed action will be cancelled
					if ((1 << pendingAction & 0xeaa) == 0) {
						pendingAction = -1;
					}
				}
			}
		}
	}

	/**
	 * Unlike queueEvent there is no merging: each press and release takes its own slot until all
	 * 20 are used.
	 */
	private final void queueKey(int code, int type) {
		synchronized (keyQueue) {

			if (keyCount < 19) {
				keyCount++;

				keyQueue[keyCount][0] = code;
				keyQueue[keyCount][1] = type;
			} else {
				// queue full: only a type 1 event overwrites the last slot
				if (type == 1) {
					keyQueue[19][0] = code;
					keyQueue[19][1] = type;
				}
			}
		}
	}

	/**
	 * Example: fullWidth() 640 gives layoutHalf 320, rowCount 319 / 20 + 1 = 16, layoutFull 640,
	 * viewHeight 680 and hudX 312.
	 */
	private void computeLayout() {
		layoutHalf = (short) (fullWidth() / 2);
		rowCount = (byte) ((layoutHalf - 1) / 20 + 1);
		gridState = new short[rowCount + 2][10];
		layoutFull = (short) (layoutHalf * 2);
		// For any non-negative layoutHalf this picks layoutFull + 40.
		viewHeight = layoutHalf > layoutFull + 40 ? layoutHalf : layoutFull + 40;
		hudX = (short) (layoutHalf - 8);
		hudBuffers = new byte[rowCount + 2][11];
	}

	private void readSettings() {
		leftSoftKeyA = GameConfig.getInt("LSK1", -6);
		leftSoftKeyB = GameConfig.getInt("LSK2", -6);
		rightSoftKeyA = GameConfig.getInt("RSK1", -7);
		rightSoftKeyB = GameConfig.getInt("RSK2", -7);
		prodY = (byte) ((GameConfig.getInt("PRODY", 2)) & 0xFF);
		prodMax = (byte) ((GameConfig.getInt("PRODMAX", 2)) & 0xFF);
		prodMin = (byte) GameConfig.getInt("PRODMIN", 0);
		// Clamps prodY into [prodMin, prodMax]; PRODY 5 with PRODMAX 2 yields 2.
		if (prodY > prodMax) {
			prodY = prodMax;
		} else if (prodY < prodMin) {
			prodY = prodMin;
		}
		// Recomputed here because runSplashLoop runs next and depends on it.
		screenShape = GameConfig.getInt("ORIENT", 0);
		updateLandscape();
	}

	/**
	 * Shows up to four provider images for 1600 ms each on their own background colours, skipping
	 * any that fail to load. Before each image the background fades from the previous colour.
	 */
	private void loadSplashArt() {
		// A positive config value replaces the canvas width as the base before dividing by 3.
		menuWidth = canvasWidth / 3;

		String key = new String(new byte[] { 87, 87, 51 });
		if (GameConfig.getInt(key, 0) > 0) {
			menuWidth = GameConfig.getInt(key, 0) / 3;
		}
		String s65q = "/prov.png";
		String s65w = "/prov2.png";
		String s65 = "/gg";
		String s66 = "/hc";
		int[] unfade = { GameConfig.getInt("ProvColor", 0xffffff),
				GameConfig.getInt("ProvColor2", 0xffffff), 0x103C, 0 };
		String[] imgCheck = new String[] { s65q, s65w, s65, s66 };
		int imgStage = 0;
		Image provTmp = null;
		mode = -1;
		int prevColor = provColor;

		for (imgStage = 0; imgStage < imgCheck.length; imgStage++) {
			provImage = null;
			provTmp = null;
			try {
				provTmp = Image.load(imgCheck[imgStage]);
			} catch (IOException e) {
			}
			if (provTmp != null) {
				// provColor starts at 0, so the first image also fades, from black. Only a
				// negative colour takes the instant path.
				if (prevColor > -1) {
					// fade the background from the previous colour to the new one
					int r, g, b;
					int xr, xg, xb;
					int c;
					c = unfade[imgStage];

					xr = (c >> 16) & 0xff;
					xg = (c >> 8) & 0xff;
					xb = c & 0xff;

					c = prevColor;
					r = (c >> 16) & 0xff;
					g = (c >> 8) & 0xff;
					b = c & 0xff;

					xr -= r;
					xg -= g;
					xb -= b;

					// Steps truncate toward zero. Fading 0xFFFFFF to 0x00103C gives steps -17, -15
					// and -13, so green ends at 30 rather than 16 after 15 frames.
					xr /= 15;
					xg /= 15;
					xb /= 15;
					for (int i = 0; i < 15; i++) {
						provColor = ((r << 16) | (g << 8) | b);
						restart();
						GameConfig.sleep(16);
						r += xr;
						g += xg;
						b += xb;
					}

				} else {
					provColor = unfade[imgStage];
					restart();
					GameConfig.sleep(280);
				}
				provImage = provTmp;
				// Snaps to the exact target colour, since the truncated steps can fall short.
				provColor = unfade[imgStage];
				restart();
				GameConfig.sleep(1600);
				prevColor = provColor;
			}
		}

		provImage = null;
		provColor = 0;
		restart();
		GameConfig.gcAndPause();

		BitmapFont.sizes[0] = BattleScreen.fromConfig(midlet, GameConfig.properties,
				new String(BitmapFont.markerFirst), menuWidth);
	}

	/**
	 * Draws "/l2" centred on frames[1] (x 270 is the middle of its 540 width) over black; run must
	 * have created frames[1] before this call.
	 */
	private void loadLogo() {
		String key = new String(BitmapFont.markerSecond);

		BitmapFont.sizes[1] = checkProperty(midlet, GameConfig.properties,
				key, menuWidth);
		try {
			provImage = Image.load("/l2");
		} catch (IOException e) {
		}
		graphics[1].setColor(0);
		graphics[1].fillRect(0, 0, 540, viewHeight);

		if (provImage != null) {
			graphics[1].drawImage(provImage, 270, viewHeight / 2, 3);
		}

		GameConfig.getBoolean("KPSPLSH", false);
		provImage = null;
	}

	/**
	 * Fills textData with strings indexed by textOffsets as prefix sums, and glyphData with 9
	 * groups indexed by glyphOffsets. All lengths and values are 2-byte little-endian.
	 */
	private void loadText() {

		GameConfig.gcAndPause();

		textData = new byte[5500];
		textOffsets = new short[142];

		glyphData = new short[1000];
		glyphOffsets = new short[9];

		dataStream = null;
		try {

			dataStream = GameConfig.wrapStream(GameConfig.openStream("/a"));
			if (dataStream != null) {
				textOffsets[0] = 0;

				for (int i = 0; i < 139; i++) {
					int l = (dataStream.read() & 0xff)
							+ ((dataStream.read() & 0xff) << 8);
					// Entry i occupies textData[textOffsets[i] .. textOffsets[i+1]); the total
					// must stay within 5500 bytes.
					textOffsets[i + 1] = (short) (textOffsets[i] + l);

					if (l > 0) {
						dataStream.readFully(textData, textOffsets[i], l);
					}
				}

				// Forces the second byte of string 82 to zero.
				textData[textOffsets[82] + 1] = 0;

				// glyphOffsets stops at index 8, so the ninth group starts where the eighth ends
				// and has no end marker.
				for (int i = 0; i < 9; i++) {
					int l = (dataStream.read() & 0xff)
							+ ((dataStream.read() & 0xff) << 8);
					if (i < 8)
						glyphOffsets[i + 1] = (short) (glyphOffsets[i] + l);
					for (int j = 0; j < l; j++) {
						glyphData[glyphOffsets[i] + j] = (short) ((dataStream
								.read() & 0xff) + ((dataStream.read() & 0xff) << 8));
					}
				}

				dataStream.close();
			}

			dataStream = null;
			dataStream = GameConfig.wrapStream(GameConfig.openStream("/d"));
			if (dataStream != null) {
				// The first 4 bytes of "/d" are skipped before the three fixed-length entries.
				for (int i = 0; i < 4; i++) {
					dataStream.read();
				}

				for (int i = 139; i < 142; i++) {
					int l = 33;
					switch (i) {
					case 140:
						l = 32;
						break;
					case 141:
						l = 95;
						break;
					default:
						l = 33;
					}
					if (i < 141) {
						// Each of these entries reserves 10 bytes beyond its data: offsets[140] =
						// offsets[139] + 43 and offsets[141] = offsets[140] + 42.
						textOffsets[i + 1] = (short) (textOffsets[i] + l + 10);
					}

					if (l > 0) {
						dataStream.readFully(textData, textOffsets[i], l);
					}

				}

				dataStream.close();
			}
			dataStream = null;

		} catch (Throwable e) {
		} finally {
			if (dataStream != null) {
				try {
					dataStream.close();
				} catch (Exception e1) {
				}
				dataStream = null;
			}
		}
		GameConfig.gcAndPause();
	}

	/**
	 * Must run after all three components exist and before mapState.loadState, which may use the
	 * links.
	 */
	private void linkComponents() {
		mapState.hud = hud;
		mapState.menu = menu;
		hud.boardState = mapState;
	}

	/**
	 * Queues a type 2 event only when no earlier position is recorded or the pointer moved more
	 * than 10 px on either axis since the last recorded position.
	 */
	@Override
	protected final void pointerPressed(int x, int y) {

		// queue only when the pointer moved far enough
		if (lastPointerX == -1 || lastPointerY == -1 || Math.abs(x - lastPointerX) > 10
				|| Math.abs(y - lastPointerY) > 10) {
			queueEvent(x, y, 2);
			lastPointerX = x;
			lastPointerY = y;
		}
	}

	/**
	 * Called with check false, it calls itself once with check true.
	 */
	public final void handleTouch(int x, int y, boolean check) {
		if (check) {
			if (x != 0 && y > 0) {
				BattleAi.checkIntegrity();
			}
		} else {
			handleTouch(x, y, true);
		}
	}

	@Override
	public final void commandAction(Button2 command, Screen screen) {
		if (screen == dialog) {
			if (command == yesCommand) {
				// An empty entry leaves dialogResult at 0, so askYesNo keeps waiting.
				dialogText = dialog.showDialogAndWait().trim();
				if (dialogText.length() > 0) {
					dialogResult = 1;
				}
			} else if (command == noCommand) {
				dialogText = null;
				dialogResult = 2;
			}
		} else if (command == leftCommand) {
			// Menu commands from other screens are replayed as soft-key presses.
			keyPressed(leftSoftKeyA);
		} else if (command == rightCommand) {
			keyPressed(rightSoftKeyA);
		}
	}

	@Override
	protected final void pointerReleased(int x, int y) {
		queueEvent(x, y, 0);
		lastPointerX = x;
		lastPointerY = y;
	}

	/**
	 * mode -2 takes priority, then the orientation splash, then the provider screen, then the game
	 * frame.
	 */
	@Override
	protected final void onEnter(Graphics g) {

		if (mode == -2) {
			drawLoading(g);
		} else if (landscape) {
			drawSplash(g);
		} else if (mode == -1) {
			drawProvider(g);
		} else {
			drawMenu(g);
		}
	}

	/**
	 * Stops the main loop and stops the sound.
	 *
	 * @param url
	 *            passed on when the loop ends
	 */
	public final void exitWithUrl(String url) {
		running = false;

		loadUrl = url;

		if (soundManager != null) {
			soundManager.release();
			soundManager = null;
		}
	}

	/**
	 * Clears the recorded position so the next pointerPressed is always queued.
	 */
	@Override
	protected final void pointerDragged(int x, int y) {
		queueEvent(x, y, 1);
		lastPointerY = -1;
		lastPointerX = -1;
	}

	/**
	 * Reads the whole stream into textBuffer and sets dataLength; a file over 20000 bytes stops at
	 * the buffer end through the inner catch.
	 */
	final void loadFile(String path) {
		GameConfig.gcAndPause();
		stream = null;
		try {
			stream = GameConfig.openStream(path);

			if (stream != null) {
				int read = 0;
				try {
					dataLength = 0;
					while ((read = stream.read()) != -1) {
						textBuffer[dataLength] = (byte) read;
						dataLength++;
					}
				} catch (Exception e) {
				}
				stream.close();
			}
			stream = null;
		} catch (IOException e) {
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
				}
				stream = null;
			}
		}
		GameConfig.gcAndPause();
	}

	@Override
	public final void resume() {
		clearPause();
	}

	@Override
	protected final void onKeyPressed(int code) {
		queueKey(code, 0);
	}

	/**
	 * Only stores the size; landscape is volatile, so runSplashLoop on the game thread sees the
	 * change.
	 */
	@Override
	protected final void sizeChanged(int w, int h) {

		canvasWidth = w;
		canvasHeight = h;

		updateLandscape();
	}

	@Override
	public final void pause() {
		requestPause();
	}

	@Override
	protected final void onKeyReleased(int code) {
		queueKey(code, 1);
	}

	public final void start() {
		Thread t = new Thread(this);
		t.setPriority(Thread.MAX_PRIORITY);
		threadPriority *= 125;
		t.start();
	}

	/**
	 * Ignored while a pause is already requested or held, so repeated calls do not stack.
	 */
	public final void requestPause() {
		if (!pauseRequested && !pauseHeld) {
			pauseHeld = true;
			stopSound();
			pendingAction = -1;
			pauseRequested = true;
		}

	}

	public final void clearPause() {
		pendingAction = -1;
		pauseHeld = false;
	}

	final void enableSound() {
		Settings.enabled = true;
		startSound();
	}

	final void pauseSound() {
		if (soundManager != null) {
			soundManager.pause();
		}
	}

	/**
	 * The manager is created once and reused until stopSound releases it; run calls this with
	 * Settings.enabled false, so the manager is built without starting playback.
	 */
	final void startSound() {
		try {
			if (soundManager == null) {
				soundManager = new Settings(soundNames, GameConfig.getInt(
						"SMTYPE", 0));
				Thread.yield();

				GameConfig.getProperty("SMPRIOR");
				GameConfig.sleep(20);
				GameConfig.getInt("SMLEVEL", -1);
			}
			if (Settings.enabled && !Settings.isEnabled()) {
				soundManager.play(0, -1);
			}
		} catch (Exception e) {
		}
	}

	final void stopSound() {
		if (soundManager != null) {
			try {
				soundManager.release();
				soundManager = null;
				GameConfig.gcAndPause();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Blocks its caller, polling every 30 ms, until commandAction records Yes with text or No. It
	 * returns the trimmed text or null and restores the previous mode.
	 */
	public final String askYesNo() {
		dialogResult = 0;

		dialog = new LicenseView(TextLayout.texts[3][4], "", 12, 3);
		yesCommand = new Button2(TextLayout.texts[3][2], 4, 1);
		noCommand = new Button2(TextLayout.texts[3][3], 3, 2);

		dialog.addButton(yesCommand);
		dialog.addButton(noCommand);
		dialog.setListener(this);

		byte pmode = mode;
		// mode -2 keeps onEnter on the plain fill while the dialog screen is shown.
		mode = -2;
		midlet.director.setCurrentDisplayable(dialog);

		while (dialogResult == 0) {
			GameConfig.sleep(30);
		}

		midlet.director.setCurrentDisplayable(this);
		dialog = null;
		noCommand = null;
		yesCommand = null;
		GameConfig.gcAndPause();
		mode = pmode;

		return dialogText;
	}

	/**
	 * The steps are ordered by dependency: properties before the splash and settings, orientation
	 * before layout, layout before the frames, and frames[1] before any bar drawing. Leaving the
	 * loop, including through an exception, releases the sound and exits.
	 */
	@Override
	public final void run() {

		Thread.yield();
		// Repaints until this screen is current, so loading does not start off-screen.
		do {
			restart();
			GameConfig.sleep(15);
		} while (DeviceManager.getCurrentDisplayable() != this);

		try {
			GameConfig.loadProperties("/sn8p", true, "SO");
		} catch (IOException e) {
			throw new RuntimeException("stm init er!");
		}

		if (!DeviceManager.getInstance().equals(GameConfig.properties)) {
			GameConfig.putProperty(new String(BattleScreen.probeBytes15), ""
					+ (-BattleScreen.nextSeed()));
		}

		// Seeds canvasWidth and canvasHeight before the first splash uses them.
		sizeChanged(halfWidth(), fullWidth());

		loadSplashArt();
		GameConfig.gcAndPause();

		readSettings();
		runSplashLoop();

		computeLayout();
		counters[0]++;
		counters[2] -= counters[9];
		counters[9] += counters[0];
		pendingAction = -1;
		try {
			frames[1] = Image.create(540, viewHeight);
			graphics[1] = frames[1].getGraphics();
			loadLogo();
			mode = 0;

			GameConfig.gcAndPause();
			animateFade(5);

			frames[0] = Image.create(540, viewHeight);
			graphics[0] = frames[0].getGraphics();

			frames[2] = Image.create(51 << 1, 51 << 1);
			graphics[2] = frames[2].getGraphics();

			GameConfig.flush();
			animateFade(12);

			loadMenuArt();
			animateFade(15);

			GameConfig.gcAndPause();
			loadResources();
			animateFade(50);

			tileBuffers = new byte[128][128];
			sequence = new byte[90];
			mapRowBuffers = new byte[7][90];
			if (state < 2) {
				tileTables = new int[2][4][128];
			}

			GameConfig.updateVersion();
			animateFade(55);

			GameConfig.init();

			if (GameConfig.adsEnabled) {
				String baseURL = GameConfig.getProperty("SSADURL");
				String SLIDESHOW_NAME = "aow2sad";
				SlideshowLoader.configure(baseURL, SLIDESHOW_NAME, canvasWidth, canvasHeight, Integer.parseInt(GameConfig.portId), Integer.parseInt(GameConfig.prodId), 0, 0);
				GameConfig.gcAndPause();
				GameConfig.sleep(50);
			}

			animateFade(60);
			loadText();

			animateFade(65);

			mapState = new BattleScreen(this);

			animateFade(70);

			hud = new BattleAi(this);

			animateFade(75);

			menu = new TextLayout(this);

			animateFade(80);

			Settings.enabled = false;
			startSound();

			animateFade(85);

			linkComponents();

			animateFade(90);

			mapState.loadState();
			animateFade(100);
			GameConfig.gcAndPause();
			running = true;
			provImage = null;
			GameConfig.gcAndPause();
			GameConfig.sleep(100);
			// Discards any pointer input queued during loading.
			eventCount = -1;
			pendingAction = -1;
			frameStart = System.currentTimeMillis();
			// MAIN APPLICATION CYCLE (START)
			while (running) {

				// Pauses the game here whenever the device is rotated to the wrong orientation.
				runSplashLoop();

				hud.seed = frameStart >> 1;

				handlePause();

				cursorX = hud.baseX;
				cursorY = hud.baseY;

				// process input fifo
				processEvents();

				// At most one pointer event and one key event are handled per frame; the rest wait
				// in the queues.
				processKeys();

				// While the last input was not a key, the board's hover type drives pendingAction;
				// a key press switches this off until the next pointer press.
				if (!inputChanged) {
					mapState.applyFlags();

					mapState.updateMovement();

					pendingAction = mapState.lastHoverType;
					mapState.isDefaultMode = true;
				}
				mapState.updateFrame();

				if (!inputChanged) {
					if (pendingAction != mapState.lastHoverType
							&& mapState.isDefaultMode) {
						mapState.lastHoverType = pendingAction;
					}
				}

				switch (mode) {
				case 0:
					mapState.drawMenu();
					break;
				case 1:
					try {
						hud.updateUnits();
						mapState.enterLevel(true);
					} catch (Exception ex) {
					}
					break;
				case 2:
					mapState.drawCursor2();
					break;
				}

				restart();

				frameEnd = System.currentTimeMillis();
				frameTime = frameEnd - frameStart;

				// Animating play in mode 1 splits the 100 ms frame into two 50 ms halves with an
				// extra update and paint; other modes sleep out the rest of 100 ms, so a 30 ms
				// frame sleeps 70.
				if (animating && mode == 1) {
					GameConfig.sleep(50 - frameTime);

					sleepStart = System.currentTimeMillis();

					hud.updatePositions(false);

					hud.rebuildCellIndex();
					mapState.enterLevel(true);

					restart();
					GameConfig.sleep(50
							- (System.currentTimeMillis() - sleepStart));
				} else {
					GameConfig.sleep(100 - frameTime);
				}

				// frameStart is reset each pass, so this fires only when a single pass in mode 1
				// took over 3 s, such as one that waited in handlePause.
				if (mode == 1 && lastState == 1) {
					if ((System.currentTimeMillis() - frameStart) > 3000) {
						mapState.cancelSelection();
					}
				}

				frameStart = System.currentTimeMillis();
				lastState = mode;
			}
			// MAIN APPLICATION CYCLE (END)

		} catch (Exception ex) {
		}

		if (soundManager != null) {
			soundManager.release();
			soundManager = null;
		}

		// GameConfig.storeLink takes precedence over the URL given to exitWithUrl.
		if (GameConfig.storeLink != null) {
			GameConfig.verifyKey(GameConfig.storeLink);

		} else {
			if (loadUrl != null) {
				GameConfig.verifyKey(loadUrl);
			}
		}

		if (GameConfig.trialMode) {
			GameConfig.sleep(3000);
		}

		// Platform cleanup happens before the midlet is told to exit and the shutdown runs.
		GameConfig.clearPlatform();

		midlet.exit(false);

		aow2.shutdown();
	}
}
