/*
 * Switches the battle screen between menu states and saves or loads several kinds of progress to
 * record stores. changeState maps an incoming state code to a screen phase and pushes or pops a
 * history stack of state, cursor and scroll entries. For list screens it also fills menuItems,
 * menuValues and currentText, then shows them under the shared ENEMY_SIDE phase. The save methods
 * delete a named store, serialize fields into a byte array in a fixed order and add it as one
 * record; loadCounters reads back the two ints saveCounters writes. Persistence errors are
 * swallowed.
 */
package com.jalrorel.game.artofwar2.battle3;

import com.jalrorel.game.artofwar2.Graphics;
import com.jalrorel.game.artofwar2.Image;
import com.jalrorel.game.artofwar2.RecordStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class BattleScreen {

	static final byte cmdMove;
	static final byte ITEM_BUTTON;
	static final byte ENEMY_SIDE;

	static final byte MODE_MENU;
	static final byte MODE_LIST;
	static final byte SCREEN_BACK;
	static final byte MODE_SLOT;
	static final byte MODE_SELECT;
	static final byte MODE_CANCEL;

	static final byte MODE_CONFIRM;
	static final byte MODE_EXIT;
	/**
	 * List contents built by changeState; menuValues stays null except on the MODE_CANCEL screen,
	 * where menuValues[i] is the state chosen by menuItems[i].
	 */
	static public String      menuItems[];
	static public int         menuValues[];
	static public String      currentText;
	/**
	 * Real list state while phase is ENEMY_SIDE, so going back or re-entering rebuilds the right
	 * list.
	 */
	static public int			loadedLevel;
	static public boolean	    autoFire;
	static public boolean	    autoAim;

	private static String checkedSuffix;
	private static String closeMarker;
	private static String activeTag;

	public static boolean	pendingMessage;

    private static final byte[] dirtyFlags;
    private static final byte[] levelFlags;

	int	                phase;
	boolean             isBusy;
	boolean				atStart;
	boolean           	dragging;
	int	                currentSide;
	int					attackBonus;
	int	                cursorIndex;
	int                 capturedCount;
	int                 firstVisible;
	int                 fleeChance;
	int                 difficulty;
	/**
	 * Saved cursor to restore when going back; -1 means none, and changeState then falls back to
	 * the default cursor in data section 86.
	 */
	int                 maxTurns;
	int	                goldCost;
	int	                actionSlot;
	int	                counter;
	byte				ammo;
	BattleAi			mapState;
	int				    cursorPixelY;
	int				    tileSize;
	byte				curLayer;
	int					cameraCol;
	int					cameraRow;
	
	private Vector 		    entryList;
	private int				bitCount;
	private long         	bitBuffer;
	private RecordStore 	recordStore;
	private DataOutputStream bitStream;
	private DataInputStream dataInput;

	int                 edgeCount;
	private Vector      menuOptionValues;
	int					currentTile;
	int					gridSize;
	int					deaths;
	int					assists;
	int					counter2;
	int                 bossStage;
	int					nodeCount;
	int	                bonusLevel;
	int	                bonusScale;
	boolean				cancelled;
	byte				animState;
	byte		        curX;
	byte		        curY;
	byte			    borderWidth;
	byte[]				unitLevels = new byte[6];
	/**
	 * One flag per entry; index i is shown with text entry 87 + i, and saveSettings stores one
	 * boolean per flag.
	 */
	private boolean[]	clearedCells;
	/**
	 * Elements are String arrays; [1] is shown in lists and [0] and [1] are both saved by
	 * saveSettings.
	 */
	private Vector		messageQueue;
	/**
	 * Four columns per row as produced by splitRows; column 1 holds labels, 0 names and 3 an
	 * integer text.
	 */
	private String[][]  downloadTable;
	private boolean     hasPendingInput;
	/**
	 * When not -1, saved in place of cursorIndex as the position to return to.
	 */
	int                 cachedAction;
	/**
	 * Stack of int[]{state, cursor, firstVisible}, pushed on forward moves and popped on back
	 * moves; guarded by its own monitor.
	 */
	private Vector      historyList;
	private int	        actionIndex2;

	GameLoop     gameHost;
	/**
	 * Flat byte table; dataOffsets[n] is the start of section n, and changeState reads sections
	 * 84, 86, 88 and 139.
	 */
	private byte        dataBytes[];
	private short       dataOffsets[];
	private byte[]		cellData;
	private byte[][]    dataRows;
	/**
	 * Tile values per row and column; saveGame stores the cells whose values fall in 121..123 and
	 * 1001..1200.
	 */
	private short[][]   cellGrid;
	int	                baseSprite;
	

	/**
	 * Moves to a new state. fromCursor true is a forward move that remembers the current place;
	 * false is a back move that restores it. Returns false when the chosen list is empty, or when
	 * state 16 is kept because nodeCount is 1; otherwise true.
	 */
	private boolean changeState(int state, boolean fromCursor) {
		// Aliases are resolved first, so everything below sees the final code; && binds tighter,
		// so 5 maps to MODE_CANCEL only when edgeCount is negative.
		if (state == 7) {
			state = MODE_SLOT;
		} else if (state == 57) {
			state = MODE_SELECT;
		} else if (state == 6 || state == 5 && edgeCount < 0) {
			state = MODE_CANCEL;
		} else if (state == ENEMY_SIDE) {
			state = loadedLevel;
		}
		
		synchronized (historyList) {
			// сохраняем или извлекаем предыдущую позицию меню и состояние
			if (fromCursor) {
				// Pushes the underlying list state rather than ENEMY_SIDE, so popping rebuilds the
				// same list.
				int prevState = (phase == ENEMY_SIDE) ? loadedLevel : phase;
				int prevCursor  = cachedAction != -1 ? cachedAction : cursorIndex;
				historyList.addElement(new int[] {prevState, prevCursor, firstVisible});
			} else {
				// Pops from the top until the entry for the target state is removed; each popped
				// entry overwrites maxTurns and goldCost, so the last one wins. Example: stack
				// [A,B,C] going back to A pops C, B and A and restores A's cursor. SCREEN_BACK
				// takes the top entry's state. If nothing matches, the stack ends empty.
				int historyLen = historyList.size();
				if (historyLen > 0) {
					for (int i = historyLen - 1; i >= 0; i--) {
						int[] historyItem = (int[]) historyList.elementAt(i);
						historyList.removeElementAt(i);
						int historyState = historyItem[0];
						maxTurns = historyItem[1];
						goldCost = historyItem[2];
						if (state == SCREEN_BACK) {
							state = historyItem[0];
							break;
						}
						if (historyState == state) {
							break;
						}
					}
				}
			}

			// States 0 and 1 drop all history; sound is paused or re-enabled only when sound is on
			// and the config flag is set.
			if (state == 0 || state == 1) {
				if (state == 1 && Settings.soundOn && GameConfig.getBoolean("PSNDSTP", false)) {
					gameHost.pauseSound();
				} else if (state == 0 && Settings.soundOn && GameConfig.getBoolean("PSNDSTP", false)) {
					gameHost.enableSound();
				}
				historyList.removeAllElements();
				GameConfig.gcAndPause();
			}
		}

		if (GameConfig.adsEnabled) {
			// Any state other than 0 requests a restart unless atStart is set and the state is one
			// of the listed screens; only state 0 or those screens take the start path.
			if (state != 0 && (!atStart || state != 14 && state != MODE_CANCEL && state != 11 && state != 14 && state != 2)) {
				SlideshowLoader.requestRestart();
			} else {
				SlideshowLoader.start4();
				SlideshowLoader.acknowledgeRestart();
				if (SlideshowLoader.getState() == 1) {
					GameConfig.marketUrl = null;
				} 
			}
		}

		// Builds the top list. entryList and menuOptionValues grow in step, so each label lines up
		// with the state it opens: the slot entry is always present, and the other three depend on
		// unlock status and SMS parameters.
		if (state == MODE_CANCEL) {
			Achievements.reset();
			GameConfig.gcAndPause();
			entryList = new Vector();
			menuOptionValues = new Vector();
			entryList.addElement(TextLayout.textTable[0][14]);
			menuOptionValues.addElement(new Integer(MODE_SLOT));
			if (Achievements.hasUnlocked()) {
				entryList.addElement(TextLayout.textTable[0][13]);
				actionIndex2 = 0;
				menuOptionValues.addElement(new Integer(Achievements.isEnabled() ? MODE_EXIT : MODE_MENU));
			}
			
			if (GameConfig.unlockSmsParams != null) {
				entryList.addElement(TextLayout.textTable[3][20]);
				menuOptionValues.addElement(new Integer(MODE_CONFIRM));
			}
			
			if (Achievements.hasUnlocked()) {
				entryList.addElement(TextLayout.textTable[0][40]);
				menuOptionValues.addElement(new Integer(MODE_SELECT));
			}

			menuItems = GameConfig.toStringArray(entryList);
			menuValues = GameConfig.toIntArray(menuOptionValues);
			currentText = TextLayout.textTable[0][1];
			loadedLevel = state;
			autoFire = autoAim = true;
			nodeCount = 1;
			// Every list screen ends by switching to ENEMY_SIDE, with loadedLevel naming which
			// list it is.
			state = ENEMY_SIDE;
			menuOptionValues = null;
			entryList = null;
			GameConfig.gcAndPause();
		} else if (state == MODE_MENU) {
			entryList = new Vector();
			menuItems = null;
			if (Achievements.showBonus) {
				entryList.addElement(TextLayout.textTable[3][14]);
			}
			if (Achievements.showNew) {
				entryList.addElement(TextLayout.textTable[3][15]);
			}
			if (entryList.size() > 0) {
				if (!Achievements.showDone) {
					entryList.addElement(TextLayout.textTable[3][46]);
				}
				if (Achievements.showHint) {
					entryList.addElement(TextLayout.textTable[0][2]);
				}
				if (entryList.size() > 1) {
					menuItems = GameConfig.toStringArray(entryList);
				}
			}
			menuValues = null;
			currentText = TextLayout.textTable[3][21];
			loadedLevel = state;
			autoFire = autoAim = true;
			state = ENEMY_SIDE;
			entryList = null; 
			if (menuItems != null) {
				// NOP
			} else if (!fromCursor) {
				return changeState(SCREEN_BACK, false);
			} else {
				phase = state;
				cursorIndex = 0;
				activateSelected(true);
				return true;
			}
		} else if (state == MODE_EXIT) {
			entryList = new Vector();

			entryList.addElement(TextLayout.textTable[0][13]);
			entryList.addElement(TextLayout.textTable[3][32]);
			if (!Achievements.locked && Achievements.current().target() != null) {
				entryList.addElement(TextLayout.textTable[3][33]);
			}
			menuItems = GameConfig.toStringArray(entryList);

			menuValues = null;
			currentText = null;
			try {
				currentText = TextLayout.textTable[3][30] + ": " + Achievements.current().describe(false);
			} catch (Achievements e) {
			}
			loadedLevel = state;
			autoFire = autoAim = true;
			entryList = null;
			state = ENEMY_SIDE;
		} else if (state == MODE_SLOT || state == MODE_SELECT) {
			Vector topUpCodes = new Vector();
			if (state == MODE_SLOT) {
				for (int i = 0; i < clearedCells.length; ++i) {
					if (clearedCells[i]) {
						topUpCodes.addElement(TextLayout.textTable[0][87 + i]);
					}
				}
			}
			for (int i = 0; i < messageQueue.size(); ++i) {
				topUpCodes.addElement(((String[]) messageQueue.elementAt(i))[1] + (state == MODE_SLOT ? activeTag : ""));
			}

			// The forward move pushed an entry above, so it is removed before showing the
			// empty-list dialog, which returns to MODE_CANCEL.
			if (topUpCodes.size() <= 0) {
				// список пуст
				if (historyList.size() > 0 && fromCursor) {
					// удаляем последнюю запись истории
					historyList.removeElementAt(historyList.size() - 1);
				}
				showDialog(null, TextLayout.textTable[1][40], MODE_CANCEL, false, true, 0, false, true);
				return false;
			} else {
				menuItems = GameConfig.toStringArray(topUpCodes);
			}

			menuValues = null;

			int titleIndex = state == MODE_SLOT ? 14 : 40;
			currentText = TextLayout.textTable[0][titleIndex];
			loadedLevel = state;
			autoFire = autoAim = true;
			state = ENEMY_SIDE;
			GameConfig.gcAndPause();
		} else if (state == MODE_LIST) {
			// Each label gets checkedSuffix if its column-0 name is already present, or else
			// closeMarker if column 3 parses above zero. A parse failure leaves that label plain.
			menuItems = new String[downloadTable[1].length];
			for (int idx = 0; idx < menuItems.length; ++idx) {
				try {
					menuItems[idx] = downloadTable[1][idx];
					if (containsName(downloadTable[0][idx])) {
						menuItems[idx] += checkedSuffix;
					} else if (Integer.parseInt(downloadTable[3][idx]) > 0) {
						menuItems[idx] += closeMarker;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			menuValues = null;
			currentText = TextLayout.textTable[0][13];
			loadedLevel = state;
			autoFire = autoAim = true;
			state = ENEMY_SIDE;
		} else if (state == MODE_CONFIRM) {
			// One entry per clearedCells flag, with checkedSuffix on the set ones.
			menuItems = new String[clearedCells.length];
			for (int idx = 0; idx < clearedCells.length; ++idx) {
				menuItems[idx] = TextLayout.textTable[0][87 + idx];
				if (clearedCells[idx]) {
					menuItems[idx] += checkedSuffix;
				}
			}
			menuValues = null;
			currentText = TextLayout.textTable[3][20];
			loadedLevel = state;
			autoFire = autoAim = true;
			state = ENEMY_SIDE;
		} else {
			// Leaving a list screen clears the shared list data; other transitions leave it
			// untouched.
			if (phase == ENEMY_SIDE) {
				menuItems = null;
				menuValues = null;
				currentText = null;
				GameConfig.gcAndPause();
			}
		}


		// Shows the pending dialog instead and returns before phase changes.
		if (state == 12 && hasPendingInput) {
			hasPendingInput = false;
			pendingMessage = true;
			showDialog(null, TextLayout.textTable[3][12], 12, true, false, 0, false, false);
			gameHost.pendingAction = -1;
			return true;
		}
		if (state == 33) {
			return changeState(0, false);
		}
		if (state == 30) {
			state = 31;
		}
		// When cameraCol is negative and cameraRow is at most 0, state 4 becomes 10. Phase is set
		// to 23 before the save below, so 23 is remembered as the previous state.
		if (state == 4) {
			if (cameraCol >= 0 || cameraRow > 0) {
				// NOP
			} else {
				nodeCount = 0;
				phase = 23;
				cursorIndex = 0;
				state = 10;
			}
		} else if (state == 16) {
			// With nodeCount 1 the screen stays on 16 and reports false.
			if (nodeCount == 1) {
				phase = 16;
				cursorIndex = 0;
				return false;
			}
		} else if (state == 28 && nodeCount == 1) {
			phase = 28;
			cursorIndex = 0;
			state = 9;
		}
		if (state == 0) {
			currentTile = 0;
		}
		if (phase == 14 || phase == 14)
		{
			baseSprite = cursorIndex + 1;
			dragging = true;
		}
		if (fromCursor) {
			// The previous state, cursor and scroll are remembered only when leaving a phase below
			// 19 for a state outside 25..28, or when leaving a phase at or above cmdMove.
			// Otherwise difficulty becomes -1.
			if (phase < 19 && (state < 25 || state >= 29) || phase >= cmdMove) {
				// храним предыдущее состояние
				difficulty = (phase == ENEMY_SIDE) ? loadedLevel : phase;
				maxTurns = cursorIndex;
				if (cachedAction != -1) {
					maxTurns = cachedAction;
				}
				goldCost = firstVisible;
			} else {
				difficulty = -1;
				goldCost = 0;
			}
			cursorIndex = 0;
			firstVisible = 0;
		} else {
			if (phase == 28) {
				firstVisible = 0;
				cursorIndex = 0;
			} else {
				// The default cursor is read from section 86 at the outgoing phase. For state 0 a
				// default above 1 moves down one row for each optional entry present. Example:
				// default 2 with marketUrl and unlock set gives 4.
				cursorIndex = maxTurns >= 0 ? maxTurns : dataBytes[dataOffsets[86] + phase];
				firstVisible = goldCost;
				if (state == 0 && maxTurns < 0 && phase < 18 && cursorIndex > 1) {
					if (GameConfig.marketUrl != null) {
						++cursorIndex;
					}
					if (GameConfig.smsTariff != null) {
						++cursorIndex;
					}
					if (Achievements.hasUnlocked()) {
						++cursorIndex;
					}
				}
			}

			maxTurns = -1;
			difficulty = -1;
			goldCost = 0;
		}
		// Section 88 is a bitmask with one bit per state: byte state >> 3, bit state & 7. Example:
		// state 11 tests bit 3 of byte 1. A clear bit or a negative phase sets animState 4.
		if (phase < 0 || (dataBytes[dataOffsets[88] + (state >> 3)] & (1 << (state & 7))) == 0) {
			animState = 4;
		}
		
		phase = state;
		// ITEM_BUTTON borrows phase 3 for the table lookups below and is restored afterwards.
		if (state == ITEM_BUTTON) {
			phase = 3;
		}
		isBusy = true;
		if (phase == 4) {
			nodeCount = 0;
		} else if (phase == 5) {
			nodeCount = 1;
		}
		if (phase == 9) {
			baseSprite = -1;
		}
		if (dataBytes[dataOffsets[84] + phase] >= 0 || state == ITEM_BUTTON) {
			// A stored 127 maps to 126, and phases from 19 up add 12. Example: value 5 at phase 20
			// gives 17.
			baseSprite = dataBytes[dataOffsets[84] + phase] == 127 ? 126 : dataBytes[dataOffsets[84] + phase] + (phase >= 19 ? 12 : 0);
			dragging = true;
		}
		if (phase == 17) {
			// Sprite comes from section 139, offset by curLayer plus mapState.flagC.
			baseSprite = dataBytes[dataOffsets[139] + curLayer + mapState.flagC];
			dragging = true;
		}
		
		if (state == ITEM_BUTTON) {
			phase = ITEM_BUTTON;
		}
		// Pending input on the top list shows its dialog, which goes back one step.
		if (phase == ENEMY_SIDE && loadedLevel == MODE_CANCEL && hasPendingInput) {
			hasPendingInput = false;
			showDialog(null, TextLayout.textTable[3][12], SCREEN_BACK, false, true, 0, false, true);
		}
		if (phase == 0 || phase == 9) {
			atStart = true;
		}
		
		return true;
	}

	
	// all coordinates and sizes are doubled before drawing
	private static boolean drawSprite(Graphics g, Image src, int sx, int sy, int sw, int sh, int tx, int ty, int anchor) {
		// A shift by one doubles each value, e.g. sx 10 becomes 20; any exception from drawRegion
		// makes the result false.
		int doubled = 1;
		sx <<= doubled;
		sy <<= doubled;
		sw <<= doubled;
		sh <<= doubled;
		tx <<= doubled;
		ty <<= doubled;
		boolean success = false;
		try {
			g.drawRegion(src, sx, sy, sw, sh, 0, tx, ty, anchor);
			success = true;
		} catch (Exception ex) {
		}
		return success;
	}
	
    /**
     * Pauses sound, shows the wait dialog and waits 500 ms on each side of Util.load. It then
     * restores timers, resets the turn, restarts sound and returns Util.load's result.
     */
    private boolean loadRecord(String key, String label) {
        if (Settings.soundOn) {
            gameHost.pauseSound();
        }
        showDialog(null, TextLayout.textTable[3][5], SCREEN_BACK, false, false, -1, true, true);
        GameConfig.sleep(500L);
        boolean success = Util.load(key, label);
        gameHost.restoreTimers();
        GameConfig.sleep(500L);
        resetTurn();
        if (Settings.soundOn) {
            gameHost.startSound();
        }
        return success;
    }
	
	// splits tab-separated lines into four columns; null if a line is malformed
	private static String[][] splitRows(String[] source) {
		int size = source.length;
		String[][] result = new String[4][size];
		for (int idx = 0; idx < size; ++idx) {
			try {
				// A line with fewer than four tab fields throws on parts[3] and the whole table
				// becomes null, e.g. "a\tb\tc"; extra fields are ignored.
				String[] parts = GameConfig.split(source[idx], '\t');
				result[0][idx] = parts[0];
				result[1][idx] = parts[1];
				result[2][idx] = parts[2];
				result[3][idx] = parts[3];
			} catch (Exception e) {
				result = null;
				break;
			}
		}
		return result;
	}
	
    /**
     * Deletes the store first so it holds a single record: assists then counter2, four bytes each.
     */
    private void saveCounters() {
        try {
            RecordStore.delete("aow213");
        } catch (Exception ex) {
        }

        try {
            recordStore = RecordStore.open("aow213", true);
            ByteArrayOutputStream outArray = new ByteArrayOutputStream();
            bitStream = new DataOutputStream(outArray);
            bitStream.writeInt(assists);
            bitStream.writeInt(counter2);
            // DataOutputStream writes straight into outArray, so the bytes are complete before
            // close.
            byte[] payload = outArray.toByteArray();
            bitStream.close();
            recordStore.addRecord(payload, 0, payload.length);
        } catch (Exception ex) {
        }
    }

	/**
	 * Reads record 1 in the order saveCounters wrote it; a missing or short record resets both
	 * counters to 0.
	 */
	private void loadCounters() {
        try {
            recordStore = RecordStore.open("aow213", true);
            boolean success = false;
            if (recordStore.getCount() > 0) {
                byte[] data = recordStore.readRecord(1);
                try {
                	ByteArrayInputStream inArray = new ByteArrayInputStream(data);
                    dataInput = new DataInputStream(inArray);
                    assists = dataInput.readInt();
                    counter2 = dataInput.readInt();
                    success = true;
                } catch (Exception ex) {
                }

                if (dataInput != null) {
                    dataInput.close();
                }
            }

            if (!success) {
                assists = 0;
                counter2 = 0;
            }

        } catch (Exception ex) {
        }
    }

	/**
	 * The write order defines the record layout. Camera values are kept as single bytes, and the
	 * queue is written as a count byte followed by UTF pairs.
	 */
	private void saveSettings() {
        try {
            RecordStore.delete("aow212");
        } catch (Exception ex) {
        }

        try {
            recordStore = RecordStore.open("aow212", true);
            ByteArrayOutputStream outArray = new ByteArrayOutputStream();
            bitStream = new DataOutputStream(outArray);
            bitStream.writeInt(counter);
            bitStream.writeByte(cameraCol);
            bitStream.writeByte(cameraRow);
            for (int idx = 0; idx < clearedCells.length; ++idx) {
                bitStream.writeBoolean(clearedCells[idx]);
            }


            int queueSize;
            // Holding the queue's monitor keeps the written count equal to the pairs that follow.
            synchronized (messageQueue) {
                queueSize = messageQueue.size();
                bitStream.writeByte(queueSize & 0xFF);
                if (queueSize > 0) {
                    for (int idx = 0; idx < queueSize; ++idx) {
                        String[] entry = (String[]) messageQueue.elementAt(idx);
                        bitStream.writeUTF(entry[0]);
                        bitStream.writeUTF(entry[1]);
                    }
                }
            }
            
            for (int idx = 0; idx < dirtyFlags.length; ++idx) {
                bitStream.writeByte(dirtyFlags[idx]);
            }

            for (int idx = 0; idx < levelFlags.length; ++idx) {
                bitStream.writeByte(levelFlags[idx]);
            }
            
            bitStream.writeByte(edgeCount);
            bitStream.writeBoolean(cancelled);
            bitStream.writeByte(gameHost.prodY);
            bitStream.writeByte(gridSize);
            bitStream.writeByte(deaths);
            bitStream.writeByte(bossStage & 0xFF);
            // Two shorts from gameHost's table row for its current phase, column 10 then column 9.
            bitStream.writeShort(gameHost.shortTable[gameHost.phase][10]);
            bitStream.writeShort(gameHost.shortTable[gameHost.phase][9]);
            byte[] payload = outArray.toByteArray();
            bitStream.close();
            recordStore.addRecord(payload, 0, payload.length);
            recordStore = null;
        } catch (Exception ex) {

        }

    }

	/**
	 * Skips saving when any keyNames setting is above zero; the default is 1, so an absent key
	 * also blocks it. nodeCount 0 writes to aow211 and any other value to aow214.
	 */
	private void saveGame() {
        try {
            for (int idx = 0; idx < BattleAi.keyNames.length; ++idx) {
                if (GameConfig.getInt(BattleAi.keyNames[idx],1) > 0) {
                    return;
                }
            }

            try {
                RecordStore.delete(nodeCount == 0 ? "aow211" : "aow214");
            } catch (Exception ex) {
            }

            recordStore = RecordStore.open(nodeCount == 0 ? "aow211" : "aow214", true);

            ByteArrayOutputStream outArray = new ByteArrayOutputStream();
            bitStream = new DataOutputStream(outArray);

            bitStream.writeByte(gameHost.stage);
            bitStream.writeInt(gameHost.frameCounter);
            bitStream.writeByte(gameHost.phase);
            bitStream.writeInt(mapState.queueHead);
            bitStream.writeInt(mapState.activeCount);
            bitStream.writeByte(mapState.comboCount);
            bitStream.writeByte(mapState.flagA);
            bitStream.writeByte(bonusLevel);
            bitStream.writeByte(bonusScale);
            bitStream.writeByte(mapState.flagB);
            bitStream.writeByte(mapState.flagC);
            bitStream.writeInt(mapState.countB);
            bitStream.writeInt(mapState.countC);
            bitStream.writeByte(mapState.pendingEvents);
            bitStream.writeByte(mapState.baseX);
            bitStream.writeByte(mapState.baseY);
            bitStream.writeLong(mapState.doneMask);
            bitStream.writeByte(mapState.byteA);
            bitStream.writeByte(mapState.attackCooldown);
            bitStream.writeByte(mapState.byteC);
            bitStream.writeByte(mapState.byteD);
            bitStream.writeByte(curX);
            bitStream.writeByte(curY);
            bitStream.writeByte(tileSize);
            bitStream.writeByte(ammo);

            int flaggedInt;
            // 4 × 128 ints come from counterTable[0] in modes below 2 or from tileMap in mode 2;
            // other modes write none.
            if (gameHost.mode < 2) {
                for (int arrayIdx = 0; arrayIdx < 4; ++arrayIdx) {
                    for (flaggedInt = 0; flaggedInt < 128; ++flaggedInt) {
                        bitStream.writeInt(gameHost.counterTable[0][arrayIdx][flaggedInt]);
                    }
                }
            } else if (gameHost.mode < 3) {
                for (int arrayIdx = 0; arrayIdx < 4; ++arrayIdx) {
                    for (flaggedInt = 0; flaggedInt < 128; ++flaggedInt) {
                        bitStream.writeInt(gameHost.tileMap[arrayIdx][flaggedInt]);
                    }
                }
            }

            // Each cell range is written as a count and then col, row, value-minus-base triples,
            // so the map is scanned twice. Example: 122 at column 5, row 3 writes 5, 3, 1.
            flaggedInt = 0;

            int rowIdx;
            int colIdx;
            for (rowIdx = 0; rowIdx < mapState.height; ++rowIdx) {
                for (colIdx = 0; colIdx < mapState.mapWidth; ++colIdx) {
                    if (cellGrid[rowIdx][colIdx] >= 121 && cellGrid[rowIdx][colIdx] <= 123) {
                        ++flaggedInt;
                    }
                }
            }

            bitStream.writeInt(flaggedInt);

            for (rowIdx = 0; rowIdx < mapState.height; ++rowIdx) {
                for (colIdx = 0; colIdx < mapState.mapWidth; ++colIdx) {
                    if (cellGrid[rowIdx][colIdx] >= 121 && cellGrid[rowIdx][colIdx] <= 123) {
                        bitStream.writeByte(colIdx);
                        bitStream.writeByte(rowIdx);
                        bitStream.writeByte(cellGrid[rowIdx][colIdx] - 121);
                    }
                }
            }

            flaggedInt = 0;

            for (rowIdx = 0; rowIdx < mapState.height; ++rowIdx) {
                for (colIdx = 0; colIdx < mapState.mapWidth; ++colIdx) {
                    // This range is rebased by 1001, so 1001..1200 becomes 0..199.
                    if (cellGrid[rowIdx][colIdx] >= 1001 && cellGrid[rowIdx][colIdx] <= 1200) {
                        ++flaggedInt;
                    }
                }
            }

            bitStream.writeInt(flaggedInt);

            for (rowIdx = 0; rowIdx < mapState.height; ++rowIdx) {
                for (colIdx = 0; colIdx < mapState.mapWidth; ++colIdx) {
                    if (cellGrid[rowIdx][colIdx] >= 1001 && cellGrid[rowIdx][colIdx] <= 1200) {
                        bitStream.writeByte(colIdx);
                        bitStream.writeByte(rowIdx);
                        bitStream.writeByte(cellGrid[rowIdx][colIdx] - 1001);
                    }
                }
            }

            // the following arrays are written bit-packed
            bitCount = 0;
            writeBits(null, null, gameHost.shortTable[0], null, 18, 0, 10, 65536);
            writeBits(null, null, gameHost.shortTable[1], null, 18, 0, 10, 65536);
            for (rowIdx = 1; rowIdx <= 4; ++rowIdx) {
                writeBits(null, dataRows[rowIdx], null, null, 7, 0, 51, 0);
            }

            // 72 sections, each starting at colIdx + 1 in cellData, with colIdx stepping by 101;
            // row 2 starts at 203. Rows whose section-8 byte is not positive are skipped, and the
            // section-9 byte is passed unsigned.
            for (rowIdx = 0, colIdx = 0; rowIdx < 72; ++rowIdx, colIdx += 101) {
                if (dataBytes[dataOffsets[8] + rowIdx] > 0) {
                    writeBits(null, cellData, null, null, dataBytes[dataOffsets[8] + rowIdx], colIdx + 1, 100, dataBytes[dataOffsets[9] + rowIdx] & 255);
                }
            }

            writeBits(null, mapState.shotTargets, null, null, 5, 0, 60, 1);
            writeBits(null, mapState.cellBufferA, null, null, 6, 0, 60, 1);
            writeBits(null, mapState.cellBufferB, null, null, 7, 0, 60, 1);
            writeBits(null, mapState.posX, null, null, 7, 0, 400, 0);
            writeBits(null, mapState.attackTable2, null, null, 7, 0, 400, 0);
            writeBits(null, mapState.defenseTable, null, null, 5, 0, 400, 0x10);
            writeBits(null, mapState.healthTable, null, null, 5, 0, 400, 0x10);
            writeBits(null, mapState.facing, null, null, 8, 0, 400, 0x80);
            writeBits(null, mapState.alive, null, null, 8, 0, 400, 0x80);
            writeBits(null, mapState.projSource, null, null, 8, 0, 400, 0x80);
            writeBits(null, mapState.projVelX, null, null, 8, 0, 400, 0x80);
            writeBits(null, mapState.projVelY, null, null, 8, 0, 400, 0x80);
            writeBits(null, mapState.projDamage, null, null, 5, 0, 400, 0);
            writeBits(null, mapState.ageTicks, null, null, 5, 0, 400, 1);
            writeBits(null, mapState.lifeTicks, null, null, 5, 0, 400, 1);
            writeBits(null, mapState.projKind, null, null, 5, 0, 400, 1);
            writeBits(null, mapState.kind, null, null, 5, 0, 400, 1);
            writeBits(mapState.spawnActive, null, null, null, 1, 0, 3, 0);
            writeBits(null, mapState.cooldownLeft, null, null, 5, 0, 3, 0);
            writeBits(null, mapState.reserve, null, null, 5, 0, 3, 0);
            writeBits(mapState.alerted, null, null, null, 1, 0, 3, 0);
            writeBits(mapState.sideDone, null, null, null, 1, 0, 3, 0);
            writeBits(null, mapState.laneTimers[0], null, null, 5, 0, 3, 1);
            writeBits(null, mapState.laneTimers[1], null, null, 5, 0, 3, 1);
            writeBits(null, mapState.slotKind, null, null, 5, 0, 3, 1);
            writeBits(null, null, null, mapState.nextWaveTime, 24, 0, 3, 1);
            writeBits(null, null, null, mapState.groupScores, 24, 0, 3, 1);
            writeBits(null, null, null, mapState.nextSpawnTime, 24, 0, 3, 1);
            // flush the remaining bits of the last byte
            if (bitCount > 0) {
                // Shifting by 8 - bitCount moves the pending bits to the top of the byte, e.g. 3
                // bits shift left by 5; write keeps the low eight bits.
                bitStream.write((int) (bitBuffer << 8 - bitCount));
            }

            // Two plain bytes follow the packed data.
            bitStream.writeByte(attackBonus);
            bitStream.writeByte(mapState.eventFlag);
            byte[] payload = outArray.toByteArray();
            bitStream.close();
            recordStore.addRecord(payload, 0, payload.length);
        } catch (Exception ex) {

        }

    }


}
