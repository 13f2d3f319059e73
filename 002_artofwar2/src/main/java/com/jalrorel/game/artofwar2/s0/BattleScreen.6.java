package com.jalrorel.game.artofwar2.s0;

import com.jalrorel.game.artofwar2.Graphics;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * Battle screen: panel drawing and menu handling.
 */
public final class BattleScreen {
	
	static final byte ACTION_ITEM;
	static final byte ACTION_MAGIC;
	static final byte ACTION_SKILL;
	static final byte ACTION_NONE;
	static final byte ACTION_CANCEL;
	static final byte ACTION_OK;
	static final byte ACTION_BACK;
	static final byte ACTION_UNLOCK;
	static final byte ACTION_END;

	public static String[] menuItems;
	public static int[] itemActions;
	public static int currentScreen;
	public static boolean canConfirm;
	public static boolean canCancel;

	private static String checkedMark;
	private static String closeBrace;
	private static String ownedTag;
	private static String ampersand;

	public static String deviceModel;
	public static String deviceVersion;
	public static int deviceFlags;
	
	byte layerIndex;
	boolean needsRedraw;
	int currentState;
	boolean busy;
	int bestScore;
	int currentPlayer;
	int cursor;
	int currentLevel;
	int actionPoints;
	int baseY2;
	int scrollOffset2;
	int pendingAction;
	int animFrame2;
	int gridX;
	int brushWidth;
	int brushHeight;
	BattleAi map;
	int lastDirtyLayer;
	int cameraX;
	int cameraY;
	int bonusCount;
	int cellCount;
	int altIndex;
	private int bitPos;
	private int bitValue;
	private int bitCount;
	private int bitMask;
	private long bitBuffer;
	private DataInputStream inStream;
	int lastLevel;
	int chosenIndex;
	int tick;
	int attemptCount;
	int bonusIndex;
	int bonusRank;
	int difficulty;
	boolean blinkOn;
	boolean paused;
	byte effectFrame;
	byte effectStep;
	byte animState;
	byte[] cellFlags = new byte[16];
	byte[] comboTable = new byte[6];
	private boolean[] achievements;
	private Vector itemList;
	private String pendingName;
	private String[][] menuTable;
	private boolean confirmFlag;
	private boolean cancelFlag;
	private int defaultMode;
	private Object pendingData;
	private String separator;
	private int actionCode2;
	GameScreen game;
	
	private byte[] byteTable;
	private short[] dataOffsets;
	private Graphics[] layers;
	private byte[] tileData;
	private byte[][] unitLists;
	private short[][] cellFlags3;
	int[][] bounds;

	/**
	 * Рисует элемент панели боя.
	 * @param side тип элемента
	 * @param byte1 режим рисования
	 * @param cellX номер спрайта
	 * @param cellY координата x
	 * @param cellY2 координата y
	 */
	private void drawCell(int side, int byte1, int cellX, int cellY, int cellY2) {
		switch (side) {
		case 0:
			switch (byte1) {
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
				Fonts.drawText(cellY, cellY2, 0, "" + (int) game.effectTable[game.lastState][0], -1);
			}
			break;
		case 1:
			switch (byte1) {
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
				Fonts.drawText(cellY, cellY2, 0, "" + (int) game.effectTable[game.lastState][2] + separator + (int) game.effectTable[game.lastState][3], -1);
			}
			break;
		case 2:
			switch (byte1) {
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
				Fonts.drawText(cellY, cellY2, 0, "" + (int) game.effectTable[game.lastState][4], cellFlags[5] >= 0 && cellFlags[5] <= 1 ? 0 : -1);
			}
			break;
		case 3:
			switch (byte1) {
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
				// cells left of viewX + 4 and brushHeight cells above the vertical middle of the
				// view.
				int originX = this.map.viewX + 4 - brushWidth;
				int originY = this.map.viewY + (this.map.viewHeight / 2) - brushHeight;
				if (this.game.offsetsActive) {
					drawSprite(layers[layerIndex], cameraX + 15 - game.panX, cameraY + 10 - game.panY, cellY, cellY2);
					} else {
					drawSprite(layers[layerIndex], cameraX + 15, cameraY + 10, cellY, cellY2);
				}
				for (int row = 0; row < brushHeight * 2; ++row) {
					if (originY + row >= 0 && originY + row < this.map.mapHeight) {
						for (int col = 0; col < brushWidth * 2; ++col) {
							// Visibility bits are packed 32 columns to a word: x >> 5 picks the
							// word and x & 31 picks the bit. From mode 2 upward fogBits is
							// ignored, and in mode 2 the cell must also be set in sightBits.
							if (originX + col >= 0 && originX + col < this.map.mapWidth && (game.mode >= 2 || (game.fogBits[0][originX + col >> 5][originY + row] >> (originX + col & 31) & 1) != 0) && (this.game.mode != 2 || (game.sightBits[originX + col >> 5][originY + row] >> (originX + col & 31) & 1) != 0)) {
								int cell = cellFlags3[originY + row][originX + col];
								// Cell values 1 to 100 are unit ids and -1 to -100 are the negated
								// ids of larger units. (id - 1) / 50 splits ids into two groups,
								// 1-50 and 51-100, that are 4 sprite indexes apart.
								if (cell >= 1 && cell <= 100) {
									if (game.mode >= 2 || (game.fogBits[1][originX + col >> 5][originY + row] >> (originX + col & 31) & 1) != 0) {
										placeGroup(2047 + byteTable[dataOffsets[57] + tileData[cell + 2323]] + (cell - 1) / 50 * 4, col - 90, row - 60);
										if (tileData[cell + 5151] >= 0 && tileData[cell + 5151] <= game.animFrames[6][285] - game.animFrames[5][285]) {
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
				if (this.game.offsetsActive) {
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
			bounds[2][9] = game.spriteInfo[3][cellX] + cellY + 5;
			bounds[3][9] = game.spriteInfo[4][cellX] + cellY2 + 5;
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
					switchScreen(ACTION_END, true);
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
								Fonts.texts[3][42], //desp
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
						Fonts.texts[3][18],//title
						msg + ampersand + Fonts.texts[3][8], 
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
	 * confirm. If the dialog did not offer the pressed button, nothing happens. When linkOnly is
	 * set, every answer is treated as case 2.
	 */
	private void onSelect(boolean byte0) {
		game.pendingAction = -1;
			if ((byte0 && !confirmFlag) || (!byte0 && !cancelFlag)) return;
		int promoId = BattleAi.linkOnly ? 2 : defaultMode;
		switch (promoId) {
		case 0:
		case 1:
			finishLevel();
			return;
		case 2:
			if (byte0) {
				try {
					if (loadWithMessage(GameConfig.configParts[2], GameConfig.configParts[3] + GameConfig.buildFlags())) {
						showDialog(
							null, //title
							Fonts.texts[3][6], //desp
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
							Fonts.texts[3][7], //desp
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
						byte btn = deviceFlags == 1 ? ACTION_UNLOCK : ACTION_NONE;
						showDialog(
							null, //title
							Fonts.texts[3][6],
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
						Fonts.texts[3][7] + "&" + Fonts.texts[3][8],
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
					Fonts.texts[1][44], //desp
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
				setMode(1);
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
					&& BattleAi.unlockCodes != null) {
				for (int i = 0; i < BattleAi.unlockCodes.length; ++i) {
					// The first unlock code that GameConfig reports as set clears supportUrl, and
					// the rest are not checked.
					if (GameConfig.getInt(BattleAi.unlockCodes[i], nextSeed()) > 0) {
						GameConfig.supportUrl = null;
						break;
					}
				}
				if (GameConfig.supportUrl != null) {
					showDialog(
							null, //title
							Fonts.texts[1][42], //desp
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
			if (BattleAi.unlockCodes == null) {
				game.setPendingUrl((String) null);
			} else {
				for (int i = 0; i < BattleAi.unlockCodes.length; ++i) {
					if (GameConfig.getInt(BattleAi.unlockCodes[i], nextSeed()) > 0) {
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
					if (Keys.soundEnabled && GameConfig.getBoolean("PSNDSTP", false)) {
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
	private void drawEntry(int kind, int byte1, int sprite, int pozx, int pozy) {
		switch (kind) {
		case 15:
			if(byte1 > 0 && byte1 < 3 || game.gameState == 1 ) {
				// Outside game state 1 only variants 1 and 2 get here, and they are shifted down
				// by one to slots 0 and 1.
				byte slot =   byteTable[dataOffsets[66] +byte1 - ( game.gameState == 1 ? 0 : 1 )];
				bounds[0][slot] = pozx;
				bounds[1][slot] = pozy;
				bounds[2][slot] = game.spriteInfo[3][sprite];
				bounds[3][slot] = game.spriteInfo[4][sprite];
			}
			break;
		case 6:
			placeGroup((game.tutorialSeen ? 0 : 1) + sprite, pozx, pozy);
			break;
		default:
			if (game.gameState == 2) {
				if (kind > 2 && kind < 5 && byte1 > 1) {
					Fonts.drawText(pozx, pozy, byte1 == 2 ? 1 : 0,
							byte1 == 2 ? kind == 3 ? "-" : "+"
									: "" + (int) byteTable[dataOffsets[66] + kind - 3],
									byte1 == 2 ? -1 : 1);
				}
			} else {
				if (byte1 == 1 && cellFlags[kind + 0 - 2] >= 0) {
					placeUnit(sprite, pozx, pozy, cellFlags[kind + 0 - 2], -1);
				}
				// Only the group selected in lastDirtyLayer gets its sprite drawn and uses text
				// style 2; the others use style 1.
				if ((kind - 1) == lastDirtyLayer) {
					switch (byte1) {
					case 1: break;
					case 0:
						placeGroup(sprite, pozx, pozy);
						break;
					default:
						if (byte1 > 1) {
							if (FontSettings.shiftDigits && byte1 != 2) {
								pozy += 2;
								--pozx;
							}
							Fonts.drawText(pozx, pozy, byte1 == 2 ? 1 : 0,
									new StringBuilder().append("")
									.append(byte1 == 2 ? unitLists[kind -1][50]
											: byteTable[dataOffsets[66] + kind - 2]).toString(),
									byte1 == 2 ? -1 : 2);
						}
					}
				} else {
					switch (byte1) {
					case 1: break;
					case 0:	break;
					default:
						if (byte1 > 1) {
							if (FontSettings.shiftDigits && byte1 != 2) {
								pozy += 2;
								--pozx;
							}
							Fonts.drawText(pozx, pozy, byte1 == 2 ? 1 : 0,
									new StringBuilder().append("")
									.append(byte1 == 2 ? unitLists[kind -1][50]
											: byteTable[dataOffsets[66] + kind - 2]).toString(),
									byte1 == 2 ? -1 : 1);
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
				// Menu labels are compared by reference against the Fonts.texts entries, so the
				// items must be those same string objects, not copies.
				if (menuItems[cursor] == Fonts.texts[3][14]) {
					idx = 0;
				} else if (menuItems[cursor] == Fonts.texts[3][15]) {
					idx = 1;
				} else if (menuItems[cursor] == Fonts.texts[3][46]) {
					idx = 2;
				} else if (menuItems[cursor] == Fonts.texts[0][2]) {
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
							Fonts.texts[1][44], //desp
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
								Fonts.texts[3][18], //title
								cex.getMessage()
								+ (error ? ampersand + Fonts.texts[3][47] : ""), //desp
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
							Fonts.texts[0][2], //title
							Fonts.texts[3][13], //desp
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
		} else if (currentScreen == ACTION_END) {
			if (byte0) {
				switch (cursor) {
				case 0:
					showDialog(
							null, //title
							Fonts.texts[1][44], //desp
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
								Fonts.texts[1][40], //desp
								ACTION_NONE, //off
								false, //imm
								true, //callback
								0,//idx
								false,//prom
								true //fore
								);
					} catch (Crypto cex) {
						showDialog(
								Fonts.texts[3][18], //title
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
						String message = GameConfig.replaceAll(Fonts.texts[3][34], "[SMS_COST]",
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
								Fonts.texts[3][9], //desp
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
				switchScreen(ACTION_BACK, false);
			}
			cnf = 1;
		} else if (currentScreen == ACTION_CANCEL && byte0) {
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
		else if( currentScreen == ACTION_OK ) {
            if(byte0){
                pendingData = menuItems[cursor];
                showDialog(
                		null, //title
                		Fonts.texts[1][48],//desp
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
							Fonts.texts[0][13], //title
							Fonts.texts[3][19], //desp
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
									GameConfig.replaceAll(Fonts.texts[3][22], "[S]", menuTable[2][cursor]),
									"[B]", "" + purchases);
							pendingData = new Integer(cursor);
							showDialog(
									Fonts.texts[0][13], //title
									message, //desp
									ACTION_NONE, //off
									true, //imm
									true, //callback
									4,//idx
									false,//prom
									true //fore
									);
						} else {
							String message = Fonts.texts[3][26] + "&";
							message += Fonts.texts[3][31] + ": " + size + "&";
							message += Fonts.texts[3][30] + ": " + purchases + "&";
							if (GameConfig.creditSmsParts != null) {
								message += "&" + GameConfig.replaceAll(Fonts.texts[3][34], "[SMS_COST]",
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
										Fonts.texts[0][13], //title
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
								Fonts.texts[3][18], //title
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
        } else if( currentScreen == ACTION_UNLOCK && byte0  ) {
        	if (menuItems[cursor].indexOf(checkedMark) > -1) {
				showDialog(
						Fonts.texts[3][20], //title
						Fonts.texts[3][19], //desp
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
							GameConfig.replaceAll(Fonts.texts[3][10], "[SMS_COST]",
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
}
