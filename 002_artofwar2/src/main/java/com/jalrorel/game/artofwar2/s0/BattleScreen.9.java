package com.jalrorel.game.artofwar2.s0;

import com.jalrorel.game.artofwar2.Graphics;
import java.util.Random;
import java.util.Vector;

// Screen logic: draws HUD, option, menu and action-slot entries, downloads packs, loads levels and resets state.
public final class BattleScreen {

	// --- constants ---
	private static int levelBase;
	static final byte ACTION_ATTACK;
	static final byte ACTION_WAIT;
	static final byte ACTION_ITEM;
	static final byte ACTION_MAGIC;
	static final byte ACTION_NONE;

	// --- fields ---
	public static boolean canConfirm;
	public static boolean canCancel;
	private static String ownedTag;
	public static long startTime;
	public static long elapsedTime;
	public static final Random random;
	public static int[] checkValues;
	private static final int[] hashSeeds;
	byte selectedUnit;
	short cursorY;
	short cursorX;
	short cursorSprite;
	short cursorHeight;
	int baseX;
	int baseY;
	byte cursorTileY;
	byte hoverTile;
	byte frameIndex;
	byte cellCount;
	boolean canMove;
	short pendingTarget;
	byte layerIndex;
	short targetIndex;
	short focusIndex;
	byte alignment;
	boolean modal;
	short keyDelay;
	int actionTime;
	int attackPower;
	int bestScore;
	int heroHp;
	short lockIndex;
	boolean dragging;
	int currentState;
	boolean needsRedraw;
	boolean busy;
	int hitWidth;
	int hitHeight;
	boolean needsRedraw2;
	int cursorX2;
	int cursorY2;
	int deltaX;
	int deltaY;
	byte actionIndex;
	int unitCount;
	int comboCount;
	int pendingAction;
	int optionCount;
	int slotCount;
	int actionPoints;
	int optionOffset;
	int columnCount;
	int scrollOffset2;
	int rankIndex2;
	int altIndex;
	int centerCol;
	int cellSize;
	int animId;
	int bonusCount;
	int refreshFlag;
	int altIndex2;
	int frameCount;
	byte heroFace;
	byte attackIndex;
	int actionSource;
	int bonusRank;
	int lastState2;
	int energy;
	String nameText;
	byte statusFlag;
	byte heroStep;
	int statKills;
	int statLosses;
	int statGold;
	int statTurns;
	int statScore;
	int statStars;
	boolean cancelled;
	BattleAi map;
	Fonts battleView;
	byte flashTimer;
	byte itemIndex;
	int nameIndex;
	byte extraFlag;
	boolean bonusShown;
	byte armorId;
	int cameraX;
	int cameraY;
	int originCol;
	int originRow;
	int gridCol;
	int gridRow;
	int gridOffset;
	int buffCount;
	int buffSlots;
	int aura;
	int hitCount;
	boolean visible;
	byte currentLevel;
	byte levelStep;
	byte lastStep;
	byte statusC;
	int currentPlayer;
	boolean slotsOpen;
	int cursor;
	private int bitPos;
	private int bitValue;
	private int bitCount;
	private int bitMask;
	private long bitBuffer;
	int level;
	int chosenIndex;
	int scrollOffset;
	int cursorCenter;
	int difficulty;
	int hoverIndex;
	int bonusIndex;
	boolean hasBonusSeen;
	int gameMode;
	int heroXp;
	int firstChoice;
	int rankIndex;
	boolean gridX;
	boolean paused;
	byte effectFrame;
	byte cursorCol;
	byte animState;
	byte animOffsetX;
	byte animPhase;
	byte effectStep;
	byte lastOp;
	byte[] cellFlags = new byte[16];
	byte[] comboTable = new byte[6];
	byte[] slotIconIds = new byte[7];
	byte[] formationSlots = new byte[16];
	byte[] multipliers = new byte[2];
	byte[] bonus = new byte[2];
	byte[] cellFlags2Table = new byte[100];
	String[][] labelGrid;
	boolean hasPlatformA;
	boolean hasPlatformB;
	boolean hasPlatformC;
	boolean hasPlatformD;
	private Vector itemList;
	private String pendingName;
	private String[][] menuTable;
	private boolean hintPending;
	private boolean confirmFlag;
	private boolean cancelFlag;
	private boolean autoRepeat;
	public int chapter;
	private int actionCode2;
	public int cursorSize;
	GameScreen game;
	private byte[] byteTable;
	private short[] dataOffsets;
	private Graphics[] layers;
	private byte[] tileData;
	private byte[][] unitLists;
	int animFrame;
	int[][] bounds;
	byte hoverMode;

	private void handleCommand(int commandCode, int byteValue, int intValue, int localPlayerX, int localPlayerY) {
		// The text id base is found through two tables: the entry for currentLevel gives an offset
		// into the second table, and levelStep is then added.
		int textBase = this.byteTable[this.dataOffsets[141] + this.byteTable[this.dataOffsets[139] + this.currentLevel] + this.levelStep];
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
				this.battleView.setArea(this.cursorX2, this.cursorY2, this.deltaX, this.deltaY, 2, this.animFrame, 0);
				// The area is set only once. Clearing the flag means later passes only render.
				this.needsRedraw2 = false;
			}
			this.battleView.render(this.layers[this.layerIndex]);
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
			this.bounds[2][boundsIndex] = this.game.frameSizes[3][intValue];
			this.bounds[3][boundsIndex] = this.game.frameSizes[4][intValue];
			break;
		}
		case 5:
			if (FontSettings.shiftText) {
				--localPlayerY;
			}
			Fonts.drawTextId(localPlayerX, localPlayerY, 0, 97 + textBase);
			break;
		case 6:
			Fonts.drawTextId(localPlayerX, localPlayerY, 0, 101 + textBase);
			break;
		case 7:
			if (FontSettings.shiftText) {
				localPlayerY += 4;
			}
			Fonts.drawTextId(localPlayerX, localPlayerY, 0, 105 + textBase);
		}
	}

	static int nextSeed() {
		// Math.abs of a remainder in -98110..98110 gives 0..98110, so the result always lies in
		// 199876..298986.
		return Math.abs(BattleScreen.random.nextInt() % 98111) + 199876;
	}

	private void setMode(final int mode) {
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
				Fonts.drawTextId(x, y, 0, 109);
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
			Fonts.drawText(x, y, 2, new StringBuilder().append(hours < 10 ? "0" : "").append(hours).append((minutes < 10) ? ":0" : ":").append(minutes).append((seconds < 10) ? ":0" : ":").append(seconds).toString(), -1);
			return;
		}
		case 1: {
			if (sub == 0) {
				Fonts.drawTextId(x, y, 1, 110);
				return;
			}
			if (sub != 1) {
				return;
			}
			Fonts.drawText(x, y, 0, "" + this.game.effectTable[this.game.lastState][5], -1);
			return;
		}
		case 2: {
			Fonts.drawText(x, y, 2, "" + this.game.effectTable[this.game.lastState][6], -1);
			return;
		}
		case 3: {
			if (sub == 0) {
				Fonts.drawTextId(x, y, 1, 111);
				return;
			}
			if (sub != 1) {
				return;
			}
			Fonts.drawText(x, y, 0, "" + this.game.effectTable[this.game.lastState][7], -1);
			return;
		}
		case 4: {
			Fonts.drawText(x, y, 2, "" + this.game.effectTable[this.game.lastState][8], -1);
			return;
		}
		case 5: {
			if (sub == 0) {
				Fonts.drawTextId(x, y, 0, 112);
				return;
			}
			if (sub != 1) {
				return;
			}
			Fonts.drawText(x, y, 2, "" + this.game.effectTable[this.game.lastState][9], -1);
			return;
		}
		case 6: {
			if (sub == 0) {
				Fonts.drawTextId(x, y, 1, 79 + ((this.gameMode == 0) ? this.chosenIndex : 7));
				return;
			}
			if (sub != 1) {
				return;
			}
			if (FontSettings.shiftText) {
				y += 5;
			}
			if (this.chosenIndex <= 6) {
				Fonts.drawTextId(x, y, 1, 87 + this.chosenIndex);
				return;
			}
			if (this.pendingName != null) {
				Fonts.drawText(x, y, 1, this.pendingName, -1);
				return;
			}
			return;
		}
		case 7: {
			if (sub == 0) {
				Fonts.drawTextId(x, y, 0, 113);
				return;
			}
			if (sub != 1) {
				return;
			}
			Fonts.drawText(x, y, 2, "" + this.game.effectTable[this.game.lastState][((this.gameMode == 0) ? 10 : 9)], -1);
		}
		}
	}

	private void downloadPack(final int index) {
		// Column 0 must parse as an integer. A NumberFormatException is not caught by the handler
		// below.
		final int packId = Integer.parseInt(this.menuTable[0][index]);
		this.showDialog(null, Fonts.texts[1][44], ACTION_NONE, false, false, 1, true, true);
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
					this.showDialog(null, Fonts.texts[1][46], ACTION_NONE, false, true, 0, false, true);
				}
				else {
					this.showDialog(Fonts.texts[3][18], error, ACTION_NONE, false, true, 0, false, true);
				}
			}
		}
		catch (Crypto ex) {
			// Fetch failures show the exception message as the dialog body.
			this.showDialog(Fonts.texts[3][18], ex.getMessage(), ACTION_NONE, false, true, 0, false, true);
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
				switch (this.cursorCol) {
				case 1:
				case 2:
				case 3: {
					// cursorCol values 1..3 select frames 295..297. Value 4 selects 298 +
					// chosenIndex. Any other value draws nothing.
					this.placeUnit(this.cursorCol + 295 - 1, x, y, this.effectFrame, -1);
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
			this.bounds[2][boundsIndex] = this.game.frameSizes[3][arg];
			this.bounds[3][boundsIndex] = this.game.frameSizes[4][arg];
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
			Fonts.drawText(x, y, 1, this.nameText, -1);
			break;
		}
		case 1:
		case 2:
		case 3: {
			// Kinds 1..3 are the visible rows; row kind shows option optionOffset + kind - 1. Rows
			// past optionCount stay blank.
			if (this.optionCount < kind) {
				break;
			}
			switch (sub) {
			case 0: {
				if (this.pendingAction == this.optionOffset + kind - 1) {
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
				if (sub == 3 && this.cellFlags2Table[this.optionOffset + kind - 1] == 1) {
					Fonts.drawText(x, y, 2, ">", 0);
					break;
				}
				if (sub != 3 || this.cellFlags2Table[this.optionOffset + kind - 1] == 0) {
					// Sub 1 uses font 1, sub 2 uses font 0 and sub 3 uses font 2.
					Fonts.drawText(x, y, (sub == 1) ? 1 : ((sub == 2) ? 0 : 2), this.labelGrid[sub - 1][this.optionOffset + kind - 1], -1);
					break;
				}
				break;
			}
			case 4: {
				if (this.cellFlags2Table[this.optionOffset + kind - 1] < 2) {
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
			if (this.optionOffset + this.columnCount < this.optionCount) {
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
			if (this.optionOffset <= 0) {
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
			this.bounds[2][boundsIndex] = (this.game.frameSizes[3][arg] & 0xFF);
			this.bounds[3][boundsIndex] = this.game.frameSizes[4][arg];
		}
		}
	}

	private void reset() {
	    // Screen width is rounded down to a multiple of 40, but from width - 1. So 240 gives 200
	    // and 241 gives 240.
	    BattleScreen.levelBase = (GameScreen.screenWidth - 1) / 40 * 40;
	    this.frameCount = 0;
	    this.currentPlayer = 0;
	    this.cursor = 0;
	    this.level = 0;
	    this.chosenIndex = 0;
	    this.scrollOffset = 0;
	    this.cursorCenter = 0;
	    this.difficulty = 0;
	    this.hoverIndex = 0;
	    this.bonusIndex = 0;
	    this.hasBonusSeen = false;
	    this.gameMode = 0;
	    this.heroXp = 0;
	    this.firstChoice = 0;
	    this.rankIndex = 0;
	    this.gridX = true;
	    this.paused = false;
	    // -1 here means no effect frame.
	    this.effectFrame = -1;
	    this.cursorCol = 0;
	    this.cursorSize = 10;
	    this.animState = 4;
	    this.animOffsetX = 0;
	    this.animPhase = 0;
	    this.effectStep = 0;
	    this.lastOp = 0;
	    this.selectedUnit = 0;
	    this.cursorY = 0;
	    this.cursorX = 0;
	    this.cursorSprite = 0;
	    this.cursorHeight = 0;
	    this.baseX = 0;
	    this.baseY = 0;
	    this.cursorTileY = 0;
	    this.hoverTile = 0;
	    this.frameIndex = 0;
	    this.cellCount = 0;
	    this.canMove = false;
	    this.pendingTarget = 0;
	    this.layerIndex = 0;
	    this.targetIndex = 0;
	    this.focusIndex = 0;
	    this.alignment = 0;
	    this.modal = false;
	    this.keyDelay = -1;
	    this.actionTime = 0;
	    this.attackPower = 0;
	    this.bestScore = 0;
	    this.heroHp = 0;
	    this.lockIndex = 0;
	    this.unitCount = 0;
	    this.comboCount = 0;
	    this.pendingAction = 0;
	    this.optionCount = 0;
	    this.slotCount = 0;
	    this.actionPoints = 0;
	    this.optionOffset = 0;
	    this.columnCount = 0;
	    this.scrollOffset2 = 0;
	    this.rankIndex2 = -1;
	    this.altIndex = -1;
	    this.centerCol = 0;
	    this.cellSize = 0;
	    this.animId = 0;
	    this.bonusCount = 0;
	    this.refreshFlag = 0;
	    this.altIndex2 = 0;
	    // A reset always starts at state 27, with a redraw and the busy flag set.
	    this.currentState = 27;
	    this.needsRedraw = true;
	    this.busy = true;
	    this.hitWidth = 0;
	    this.hitHeight = 0;
	    this.needsRedraw2 = true;
	    this.cursorX2 = 0;
	    this.cursorY2 = 0;
	    this.deltaX = 0;
	    this.deltaY = 0;
	    this.animFrame = 0;
	    this.actionIndex = 0;
	    this.flashTimer = 0;
	    this.itemIndex = 0;
	    this.nameIndex = 0;
	    this.extraFlag = 0;
	    this.bonusShown = false;
	    this.armorId = 0;
	    this.cameraX = 0;
	    this.cameraY = 0;
	    this.originCol = 0;
	    this.originRow = 0;
	    this.gridCol = 0;
	    this.gridRow = 0;
	    this.gridOffset = 0;
	    this.buffCount = 0;
	    this.buffSlots = 0;
	    this.aura = 0;
	    this.hitCount = 2;
	    this.visible = true;
	    this.currentLevel = 0;
	    this.levelStep = 0;
	    this.lastStep = 0;
	    this.statusC = 0;
	    this.heroFace = 0;
	    this.attackIndex = 0;
	    this.actionSource = 0;
	    this.nameText = "";
	    this.bonusRank = 0;
	    this.lastState2 = 0;
	    this.energy = 0;
	    this.nameText = "";
	    this.bitPos = 0;
	    this.bitValue = 0;
	    this.bitCount = 0;
	    this.bitMask = 0;
	    this.bitBuffer = 0L;
	    this.statusFlag = 0;
	    this.heroStep = 0;
	    this.hoverMode = 0;
	    this.statKills = 0;
	    this.statLosses = 0;
	    this.statGold = 0;
	    this.statTurns = 0;
	    this.statScore = 0;
	    this.statStars = 0;
	    this.cancelled = false;
	}

	private void drawActionKey(final int kind, final int sub, final int arg, int x, int y) {
		switch (kind) {
		case 0: {
			// Each state has one bit in the table: byte currentState >> 3, bit currentState & 7.
			// For example, state 11 uses byte 1, bit 3. A clear bit hides the key unless one of
			// the per-state exceptions allows it.
			if (this.game.gameState == 0 && (this.byteTable[this.dataOffsets[90] + (this.currentState >> 3)] & 1 << (this.currentState & 7)) == 0 && (this.busy || sub > 0)
					&& (this.currentState != ACTION_ATTACK || !this.confirmFlag && this.autoRepeat) && (this.currentState != ACTION_ITEM || !BattleScreen.canConfirm) && (this.currentState != 3 || GameConfig.optionalTarget == null)
					|| this.game.gameState == 0 && (this.currentState == ACTION_ATTACK && !this.confirmFlag && this.autoRepeat || this.currentState == ACTION_ITEM && !BattleScreen.canConfirm || this.currentState == 3 && GameConfig.optionalTarget == null)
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
				Fonts.drawText(x + 4, y + 3, 0, BattleScreen.ownedTag, -1);
				break;
			}
			this.placeGroup(((sub == 1 && this.targetIndex == -1 && this.game.gameState == 1 && this.cellCount < 0) ? 1 : 0) + arg, x, y);
			break;
		}
		case 1: {
			// Same scheme as the confirm key, using the table at offset 91. Cancel is also hidden
			// in state 1 when nothing is selected, locked or pending.
			if (this.game.gameState == 0 && (this.byteTable[this.dataOffsets[91] + (this.currentState >> 3)] & 1 << (this.currentState & 7)) == 0 && (this.busy || sub > 0)
					&& (this.currentState != ACTION_ATTACK || !this.cancelFlag && this.autoRepeat) && (this.currentState != ACTION_ITEM || !BattleScreen.canCancel)
					|| this.game.gameState == 0 && (this.currentState == ACTION_ATTACK && !this.cancelFlag && this.autoRepeat || this.currentState == ACTION_ITEM && !BattleScreen.canCancel)
					|| sub > 0 && this.currentState == ACTION_ATTACK && !this.cancelFlag
					|| this.game.gameState == 1 && this.targetIndex < 0 && this.lockIndex == 0 && this.cellCount < 0 && this.actionIndex < 0 && this.unitLists[0][50] <= 0) {
				break;
			}
			if (sub == 2) {
				if (this.cellFlags[15] >= 0) {
					this.placeUnit(arg, x, y, this.cellFlags[15], -1);
				}
				break;
			}
			this.placeGroup(((sub == 1 && this.cellCount < 0 && this.actionIndex < 0 && this.lockIndex == 0 && this.targetIndex == -1 && this.game.gameState == 1 && this.unitLists[0][50] == 0) ? 1 : 0) + arg, x, y);
			break;
		}
		case 15: {
			// Sub 0 uses touch slot 10 and any other sub uses slot 11.
			final int boundsIndex = (sub == 0) ? 10 : 11;
			this.bounds[0][boundsIndex] = x;
			this.bounds[1][boundsIndex] = y;
			this.bounds[2][boundsIndex] = this.game.frameSizes[3][arg];
			this.bounds[3][boundsIndex] = this.game.frameSizes[4][arg];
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
				Fonts.drawText(x, y, 1, "" + this.unitLists[0][50], -1);
				break;
			}
			}
			break;
		}
		default: {
			// Slot kinds 2..slotCount+1 draw only while the slots are open.
			if (this.slotsOpen && kind <= this.slotCount + 1) {
				switch (sub) {
				case 0: {
					if (kind == this.pendingAction) {
						this.placeGroup(arg, x, y);
						break;
					}
					break;
				}
				case 1: {
					// Only slot 2 offsets its sprite by armorId.
					this.drawSpriteAt(((kind == 2) ? this.armorId : (byte) 0) + arg, x, y);
					break;
				}
				case 2: {
					Fonts.drawText(x, y, 0, "" + this.byteTable[this.dataOffsets[66] + kind], (kind == this.pendingAction) ? 2 : 1);
					break;
				}
				}
			}
			break;
		}
		case 0: {
			if (this.slotCount <= 0) {
				break;
			}
			// When open, the frame is shifted by slotCount, so each count has its own open frame.
			this.placeGroup(((this.slotsOpen) ? this.slotCount : 0) + arg, x, y);
			break;
		}
		case 15: {
			// Sub 0 maps to slot 2, sub 1 to slot 4, sub 2 to slot 6.
			final int boundsIndex = sub * 2 + 2;
			this.bounds[0][boundsIndex] = x;
			this.bounds[1][boundsIndex] = y;
			this.bounds[2][boundsIndex] = this.game.frameSizes[3][arg];
			this.bounds[3][boundsIndex] = this.game.frameSizes[4][arg];
			break;
		}
		}
	}

	private boolean loadLevel() {
		this.map.resetState();
		this.chapter = 5;
		if (!this.prepareLevel(this.chosenIndex)) {
			// On failure the dialog shows "10" followed by checkValues[2], and the level state is
			// left untouched.
			this.showDialog(Fonts.texts[3][18], "10" + BattleScreen.checkValues[2], 0, false, true, 0, false, true);
			return false;
		}
		if (BattleScreen.startTime > BattleScreen.elapsedTime && (GameConfig.marker != null || this.hasPlatformA || this.hasPlatformB || this.hasPlatformC || this.hasPlatformD || BattleAi.current == null)) {
			GameScreen.scaledWidth = 5;
			GameScreen.screenWidth = 5;
			this.game = null;
		}
		// chosenIndex is clamped to 7, so every index above 7 shares the last entry.
		this.comboTable[0] = this.byteTable[this.dataOffsets[129] + Math.min(this.chosenIndex, 7)];
		for (int i = 1; i < 6; ++i) {
			this.comboTable[i] = 0;
		}
		this.comboCount = 0;
		// Slot icons and formation slots are reloaded from the tables on every load, replacing any
		// earlier changes.
		for (int j = 0; j < this.slotIconIds.length; ++j) {
			this.slotIconIds[j] = this.byteTable[this.dataOffsets[124] + j];
		}
		for (int k = 0; k < this.formationSlots.length; ++k) {
			this.formationSlots[k] = this.byteTable[this.dataOffsets[125] + k];
		}
		this.rankIndex = 2;
		this.firstChoice = 2;
		this.pendingTarget = -1;
		this.selectedUnit = -1;
		this.cursorHeight = -1;
		this.cursorX = 0;
		this.cursorY = 0;
		this.nameIndex = 0;
		this.targetIndex = -1;
		this.keyDelay = -1;
		this.cellCount = -1;
		// These two values come from fixed offsets in tileData and must be set before
		// centerViewport runs.
		this.animOffsetX = this.tileData[5253];
		this.animPhase = this.tileData[5354];
		this.centerViewport();
		this.actionIndex = -1;
		// Every cell flag starts at -1. Draw code treats a negative flag as nothing to place.
		for (int i = 0; i < this.cellFlags.length; ++i) {
			this.cellFlags[i] = -1;
		}
		this.lockIndex = 0;
		this.extraFlag = -1;
		this.game.effectTable[this.game.lastState][4] = 1000;
		this.attackIndex = -1;
		this.heroFace = -1;
		this.currentLevel = -1;
		this.focusIndex = -1;
		// Both bonus entries start at 20, and the multipliers start at 15 and 25.
		this.bonus[0] = (this.bonus[1] = 20);
		this.multipliers[0] = 15;
		this.multipliers[1] = 25;
		if (this.gridX) {
			// Only bits 0..47 of the map bitmask are checked, and each set bit applies its bonus
			// once.
			for (int bit = 0; bit < 48; ++bit) {
				if ((this.map.bitmask & 1L << bit) != 0x0L) {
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
		if (BattleScreen.startTime > BattleScreen.elapsedTime && (FontSettings.counters[0] > 0 || FontSettings.counters[1] > 0 || FontSettings.counters[2] > 0 || FontSettings.counters[3] > 0)) {
			this.game = null;
			this.map = null;
		}
		// The timer shown by drawStatus restarts from zero for each level.
		this.game.frameCounter = 0;
		this.actionSource = -100;
		this.slotCount = 0;
		this.dragging = false;
		return true;
	}

}
