package com.jalrorel.game.artofwar2.s0;

import com.jalrorel.game.artofwar2.Graphics;
import com.jalrorel.game.artofwar2.Image;
import com.jalrorel.game.artofwar2.RecordStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class BattleScreen {
	static final byte ACTION_MOVE;
	static final byte ACTION_WAIT;
	static final byte ACTION_ITEM;
	static final byte ACTION_MAGIC;
	static final byte ACTION_SKILL;
	static final byte ACTION_NONE;
	static final byte ACTION_END;
	static final byte ACTION_CANCEL;
	static final byte ACTION_SPELL;
	static final byte ACTION_OK;
	static final byte ACTION_GUARD;
	public static String[] menuItems;
	public static int[] itemActions;
	public static String menuText;
	public static int currentScreen;
	public static boolean canConfirm;
	public static boolean canCancel;
	private static String checkedMark;
	private static String closeBrace;
	private static String ownedTag;
	public static boolean debugFlag;
	private static final byte[] extraBytesA;
	private static final byte[] extraBytesB;
		int currentState;
		boolean modal;
		boolean busy;
		boolean needsRedraw2;
		int currentPlayer;
		int currentLevel;
		int cursor;
		int hoverIndex;
		int scrollOffset2;
		int pendingAction;
		int actionDelay;
		int armyLimit;
		int pageHeight;
		int bestScore;
		byte extraFlag;
		BattleAi map;
		int bonusCount;
		int cellSize;
		byte statusC;
		int cellCount;
		int altIndex;
		private Vector menuItemsList;
		private int bitCount;
		private long bitBuffer;
	private RecordStore recordStore;
	private DataOutputStream outStream;
	private DataInputStream inStream;
		int lastLevel;
		private Vector eventList;
		int chosenIndex;
		int firstChoice;
		int rankIndex;
		int tick;
		int attemptCount;
		int bonusIndex;
		int bonusRank;
		int stageIndex;
		int baseScore;
		boolean paused;
		byte effectStep;
		byte animState;
		byte cursorCol;
		byte cursorTileY;
		byte[] comboTable = new byte[6];
		private boolean[] achievements;
		private Vector itemList;
		private String[][] menuTable;
		private boolean hintPending;
		int lastAnimIndex;
		private Vector actionList;
		private int actionCode2;
		GameScreen game;
		private byte[] byteTable;
		private short[] dataOffsets;
		private byte[] tileData;
		private byte[][] unitLists;
		private short[][] cellFlags3;
		int animFrame;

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
				if (screen == 1 && Keys.enabled && GameConfig.getBoolean("PSNDSTP", false))
					game.pauseSound();
				else if (screen == 0 && Keys.enabled && GameConfig.getBoolean("PSNDSTP", false))
					game.enableSound();
				actionList.removeAllElements();
				GameConfig.collectGarbage();
			}
		}
		// ad
		if (GameConfig.adSlotEnabled) {
			if (screen != 0 && (!busy || (screen != 14 && screen != ACTION_SPELL && screen != 11 && screen != 14 && screen != 2)))
				Slideshow.stop();
			else {
				Slideshow.start2();
				Slideshow.resume();
				if (Slideshow.getStatus() == 1)
					GameConfig.storeUrl = null;
			}
		}
		
		if (screen == ACTION_SPELL) {
			Crypto.refresh();
			GameConfig.collectGarbage();
			menuItemsList = new Vector();
			eventList = new Vector();
			menuItemsList.addElement(Fonts.texts[0][14]);
			eventList.addElement(new Integer(ACTION_END));
			if (Crypto.isAvailable()) {
				menuItemsList.addElement(Fonts.texts[0][13]);
				actionCode2 = 0;
				eventList.addElement( new Integer( Crypto.isActive() ? ACTION_GUARD : ACTION_MAGIC) );
			}
			if (GameConfig.unlockSmsParts != null) {
				menuItemsList.addElement(Fonts.texts[3][20]);
				eventList.addElement(new Integer(ACTION_OK));
			}			
			if( Crypto.isAvailable() )	
			{
				menuItemsList.addElement(Fonts.texts[0][40]);
				eventList.addElement(new Integer(ACTION_CANCEL));
			}
			menuItems = GameConfig.toStringArray(menuItemsList);
			itemActions = GameConfig.toIntArray(eventList);
			menuText = Fonts.texts[0][1];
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
				menuItemsList.addElement(Fonts.texts[3][14]);
			if (Crypto.showSecondary)
				menuItemsList.addElement(Fonts.texts[3][15]);
			// The list counts as a menu only when at least one primary or secondary entry exists;
			// with a single entry overall the menu stays null and the action runs at once.
			if (menuItemsList.size() > 0) {
				if (!Crypto.hideExtra)
					menuItemsList.addElement(Fonts.texts[3][46]);
				if (Crypto.showBack)
					menuItemsList.addElement(Fonts.texts[0][2]);
				if (menuItemsList.size() > 1)
					menuItems = GameConfig.toStringArray(menuItemsList);
			}
			itemActions = null;
			menuText = Fonts.texts[3][21];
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
			menuItemsList.addElement(Fonts.texts[0][13]);
			menuItemsList.addElement(Fonts.texts[3][32]);
			if (!Crypto.hideDetails && Crypto.current().getDetails() != null)
				menuItemsList.addElement(Fonts.texts[3][33]);
			menuItems = GameConfig.toStringArray(menuItemsList);
			itemActions = null;
			menuText = null;
			try {
				menuText = Fonts.texts[3][30] + ": " + Crypto.current().getName(false);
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
						vector.addElement( Fonts.texts[0][i+87] );
			for ( int i=0 ; i < itemList.size() ; i++)
				vector.addElement(((String[])itemList.elementAt(i))[1]+((screen == ACTION_END) ? ownedTag : ""));
			// An empty list opens no screen; the entry just pushed for it is popped so going back
			// does not return to an empty list.
			if (vector.size() <= 0) {
				if (actionList.size() > 0 && save )
					actionList.removeElementAt( actionList.size() - 1 );
				showDialog(null, Fonts.texts[1][40], ACTION_SPELL, false, true, 0, false, true);
				return false;
			}
			menuItems = GameConfig.toStringArray(vector);
			itemActions = null;
			int menuTextId = (screen == ACTION_END ? 14 : 40);
			menuText = Fonts.texts[0][menuTextId];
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
			menuText = Fonts.texts[0][13];
			currentScreen = screen;
			canConfirm = true;
			canCancel = true;
			screen = ACTION_ITEM;
		} else if (screen == ACTION_OK) {
			menuItems = new String[achievements.length];
			for ( int i=0 ; i < achievements.length ; i++) {
				menuItems[i] = Fonts.texts[0][i+87];
				if (achievements[i])
					menuItems[i] += checkedMark;
			}
			itemActions = null;
			menuText = Fonts.texts[3][20];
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
			showDialog(null, Fonts.texts[3][12], 12, true, false, 0, false, false);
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
			animFrame = byteTable[dataOffsets[139] + statusC + map.cooldownC];
			needsRedraw2 = true;
		}
		if (screen == ACTION_WAIT) currentState = ACTION_WAIT;
		if (currentState == ACTION_ITEM && currentScreen == ACTION_SPELL) {
			if (hintPending) {
				hintPending = false;
				showDialog(null, Fonts.texts[3][12], ACTION_NONE, false, true, 0, false, true);				
			}
		}
		if (currentState == 0 || currentState == 9)
			busy = true;
		return true;

	}

	private static boolean tryRender(Graphics graphics, Image image, int i, int j, int k, int l, int i1, int j1, int k1) {
		boolean flag = false;
		try {
			graphics.drawRegion(image, i, j, k, l, 0, i1, j1, k1);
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
		if (Keys.enabled) game.pauseSound();
		showDialog(null, Fonts.texts[3][5], ACTION_NONE, false, false, -1, true, true);
		GameConfig.pause(500L);
		boolean flag = Hero.load(s, s2);
		game.refresh();
		GameConfig.pause(500L);
		finishLevel();
		if (Keys.enabled) game.startSound();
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
			for (int i = 0; i < BattleAi.lockKeys.length; ++i)
				if (GameConfig.getInt(BattleAi.lockKeys[i], 1) > 0)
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
			outStream.writeInt(map.head);
			outStream.writeInt(map.count);
			outStream.writeByte(map.countA);
			outStream.writeByte(map.cooldownA);
			outStream.writeByte(stageIndex);
			outStream.writeByte(baseScore);
			outStream.writeByte(map.cooldownB);
			outStream.writeByte(map.cooldownC);
			outStream.writeInt(map.countB);
			outStream.writeInt(map.countC);
			outStream.writeByte(map.stanceMode);
			outStream.writeByte(map.viewX);
			outStream.writeByte(map.viewY);
			outStream.writeLong(map.bitmask);
			outStream.writeByte(map.cursorX);
			outStream.writeByte(map.cursorY);
			outStream.writeByte(map.cursorMaxX);
			outStream.writeByte(map.cursorMaxY);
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
						outStream.writeInt( game.statsBySide[0][i2][j2] );
			} else if (game.mode < 3) {
				for (i2 = 0; i2 < 4; ++i2)
					for (k2 = 0; k2 < 128; ++k2)
						outStream.writeInt(game.stats[i2][k2]);
			}
			// Cells with flags 121..123 are counted first so the count can precede their entries;
			// each entry stores x, y and the flag minus 121.
			total = 0;
			for (j3 = 0; j3 < map.height; ++j3)
				for (k2 = 0; k2 < map.width; ++k2)
					if (cellFlags3[j3][k2] >= 121 && cellFlags3[j3][k2] <= 123)
						++total;
			outStream.writeInt(total);
			for (j3 = 0; j3 < map.height; ++j3)
				for (k2 = 0; k2 < map.width; ++k2)
					if (cellFlags3[j3][k2] >= 121 && cellFlags3[j3][k2] <= 123) {
						outStream.writeByte(k2);
						outStream.writeByte(j3);
						outStream.writeByte(cellFlags3[j3][k2]-121);
					}
			// The same count-then-list layout is used for flags 1001..1200; the flag minus 1001 is
			// 0..199, which fits in one byte.
			total = 0;
			for (j3 = 0; j3 < map.height; ++j3)
				for (k2 = 0; k2 < map.width; ++k2)
					if (cellFlags3[j3][k2] >= 1001 && cellFlags3[j3][k2] <= 1200)
						++total;
			outStream.writeInt(total);
			for (j3 = 0; j3 < map.height; ++j3)
				for (k2 = 0; k2 < map.width; ++k2)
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
			writeBits( null, map.squadKind, null, null, 5, 0, 12*5, 1 );
			writeBits( null, map.squadLevel, null, null, 6, 0, 12*5, 1 );
			writeBits( null, map.squadSize, null, null, 7, 0, 12*5, 1 );
			writeBits( null, map.terrain, null, null, 7, 0, 20*20, 0 );
			writeBits( null, map.terrainVariant, null, null, 7, 0, 20*20, 0 );
			writeBits( null, map.cellOffsetX, null, null, 5, 0, 20*20, 16 );
			writeBits( null, map.cellOffsetY, null, null, 5, 0, 20*20, 16 );
			writeBits( null, map.threatMap, null, null, 8, 0, 20*20, 128 );
			writeBits( null, map.supportMap, null, null, 8, 0, 20*20, 128 );
			writeBits( null, map.moveCostMap, null, null, 8, 0, 20*20, 128 );
			writeBits( null, map.visionMap, null, null, 8, 0, 20*20, 128 );
			writeBits( null, map.dangerMap, null, null, 8, 0, 20*20, 128 );
			writeBits( null, map.cellOwner, null, null, 5, 0, 20*20, 0 );
			writeBits( null, map.linkUp, null, null, 5, 0, 20*20, 1 );
			writeBits( null, map.linkRight, null, null, 5, 0, 20*20, 1 );
			writeBits( null, map.linkDown, null, null, 5, 0, 20*20, 1 );
			writeBits( null, map.linkLeft, null, null, 5, 0, 20*20, 1 );
			writeBits( map.enemyAlive, null, null, null, 1, 0, 3, 0 );
			writeBits( null, map.enemyTarget, null, null, 5, 0, 3, 0 );
			writeBits( null, map.enemyOrder, null, null, 5, 0, 3, 0 );
			writeBits( map.enemyVisible, null, null, null, 1, 0, 3, 0 );
			writeBits( map.enemyRetreating, null, null, null, 1, 0, 3, 0 );
			writeBits( null, map.enemyPosition[0], null, null, 5, 0, 3, 1 );
			writeBits( null, map.enemyPosition[1], null, null, 5, 0, 3, 1 );
			writeBits( null, map.enemyState, null, null, 5, 0, 3, 1 );
			// Enemy resources get 24 bits each, so with the bias of 1 a stored value must stay in
			// -1..16777214.
			writeBits( null, null, null, map.enemyGold, 24, 0, 3, 1 );
			writeBits( null, null, null, map.enemyFood, 24, 0, 3, 1 );
			writeBits( null, null, null, map.enemyWood, 24, 0, 3, 1 );
			// flush the remaining bits, left-aligned in one byte
			if (bitCount > 0)
				outStream.write((int)(bitBuffer << 8-bitCount));
			// These two bytes follow the bit stream, so they only line up if the reader also drops
			// the partial byte before reading them.
			outStream.writeByte(currentLevel);
			outStream.writeByte(map.avoidFlag);
			byte[] arrayOfByte = byteArrayOutputStream.toByteArray();
			outStream.close();
			recordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
		} catch (Exception ex) {
		}
	}

}
