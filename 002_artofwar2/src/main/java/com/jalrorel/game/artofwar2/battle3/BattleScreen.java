/*
 * Drives the battle screen's menu input and its cursor-based unit orders. handleAction takes the
 * host's pending input code. It first lets updateAnimation absorb it, then moves the cursor or
 * scrolls text, or routes a selection or back press. A selection goes to handleSpecialAction and
 * then to the packed command tables; a back press goes to useSelectedAction. updateUnits applies
 * the current order to the selected units by writing their cellData blocks, and falls back to
 * checkSpawnPoint when nothing is pending. findTarget fills scrollX, borderMode and borderWidth
 * from the cursor cell. Most paths set gameHost.pendingAction to -1 so the same input is not
 * handled twice.
 */
package com.jalrorel.game.artofwar2.battle3;

public final class BattleScreen {

	// screen ids that get special handling in the menu code
	static final byte ITEM_TEXT;
	static final byte ITEM_BUTTON;
	static final byte ENEMY_SIDE;
	static final byte SCREEN_BACK;
	/**
	 * Completion flags set to 1 by handleSpecialAction. Index 0 is set on the nodeCount 0 branch;
	 * index 1 is set once every levelFlags entry is set.
	 */
	private static final byte[] dirtyFlags;
	/**
	 * One entry per level, set to 1 when that level ends. All entries go back to zero once every
	 * one is set.
	 */
	private static final byte[] levelFlags;
	byte animTimer;
	short scrollX;
	byte flagB;
	byte effectTimer;
	byte selectedUnit;
	boolean canPlace;
	short lastKey;
	byte activeSlot;
	short pendingTarget;
	short lastAction;
	byte actionTimer;
	boolean pathBlocked;
	short currentAnim;
	int turnCount;
	boolean dirty;
	int phase;
	boolean atStart;
	boolean dragging;
	byte attackCharge;
	int currentSide;
	int attackBonus;
	int cursorIndex;
	int optionCount;
	int capturedCount;
	int firstVisible;
	int visibleRows;
	int difficulty;
	int maxTurns;
	int highlightIndex;
	int actionTarget;
	int actionIndex;
	int actionKind;
	int actionSlot;
	int counter;
	byte mpRegen;
	BattleAi mapState;
	TextLayout renderer;
	byte cooldown;
	byte ammoType;
	byte attackDirection;
	byte curRow;
	byte curCol;
	byte curDir;
	int cameraCol;
	boolean canRetreat;
	int currentTile;
	int gridSize;
	int deaths;
	int bossStage;
	boolean bossTriggered;
	boolean flagPaused;
	int nodeCount;
	int activeTile;
	boolean cancelled;
	byte animTimer2;
	byte animPhase;
	byte animState;
	byte curX;
	byte curY;
	byte borderMode;
	byte borderWidth;
	/**
	 * Entries 12 to 15 are cleared by the up, down, select and back inputs in handleAction.
	 */
	byte[] cooldowns = new byte[16];
	byte[] unitLevels = new byte[6];
	byte[] ammoCounts = new byte[5];
	/**
	 * An id of 0 marks an empty slot; selecting one on screen 8 opens screen 59.
	 */
	short[] itemIds = new short[100];
	/**
	 * A count below 2 opens screen 54 for the slot, otherwise screen 55.
	 */
	byte[] itemCounts = new byte[100];
	int cachedAction;
	GameLoop gameHost;
	// packed tables; dataOffsets holds the start of each table inside dataBytes
	private byte[] dataBytes;
	private short[] dataOffsets;
	/**
	 * Per-object attributes stored as blocks 101 bytes apart, read at object id plus block base.
	 * For example, unit 7's entry at base 1616, read by findTarget as alive when positive, is
	 * cellData[1623].
	 */
	private byte[] cellData;
	/**
	 * Row 0 lists the selected object ids. Element 50 holds how many leading entries are in use,
	 * so loops stop at dataRows[0][50].
	 */
	private byte[][] dataRows;
	private byte[][] dataAux;
	/**
	 * Signed occupant id per cell, or 0 for an empty cell. Positive ids up to 100 are units and
	 * the matching negatives are other objects, each side taking a block of 50. Ids from 1001 form
	 * a further range with 100 per side.
	 */
	private short[][] cellGrid;
	int baseSprite;
	private void handleAction() {
		// A running intro animation or a pending highlight, animation or screen-18 move swallows
		// the input before any menu handling.
		if (updateAnimation()) return;
		if (gameHost.actionTimer >= 1 && gameHost.actionTimer <= 2) return;
		// Table 81 holds each screen's start inside the command list of table 80, so the next
		// screen's start minus this one gives the command count.
		boolean hasCommands = dataBytes[dataOffsets[81] + phase + 1] - dataBytes[dataOffsets[81] + phase] > 0;
		// Table 89 is a bitset with one bit per screen. Screen 18, for example, reads bit 2 of
		// byte 2.
		boolean textMode = (dataBytes[dataOffsets[89] + (phase >> 3)] & 1 << (phase & 7)) != 0;

		switch (gameHost.pendingAction) {
		case 2:
			// Screens flagged as text scroll the text layout instead of moving the cursor.
			if (textMode == true) {
				if (renderer.atTop != true) {
					renderer.firstVisible--;
				}
			} else if (cursorIndex > 0) {
				cursorIndex--;
				// Keeps the cursor inside the visible window when it moves above the first visible
				// row.
				if (cursorIndex < firstVisible) {
					firstVisible = cursorIndex;
				}

				highlightIndex = gameHost.flagD ? 1 : 0;
			}

			cooldowns[12] = 0;
			return;
		case 3:
		case 7:
		case 9:
			// These codes are only discarded here.
			gameHost.pendingAction = -1;
			return;
		case 5:
		case 10:
			cooldowns[14] = 0;
			if (phase == ENEMY_SIDE) {
				activateSelected(true);
			} else if (phase == ITEM_TEXT) {
				handleCommand(true);
			} else if (phase == ITEM_BUTTON) {
				gameHost.exitWithUrl((String)null);
			} else {
				// Screen 0's cursor is saved here and restored on each exit below, since the
				// handlers may move it.
				cachedAction = phase == 0 ? cursorIndex : -1;
				if (updateMenuSelection()) {
					if (cachedAction != -1 && phase == 0) cursorIndex = cachedAction;
					cachedAction = -1;
					return;
				}

				if (handleSpecialAction()) {
					if (cachedAction != -1 && phase == 0) cursorIndex = cachedAction;
					cachedAction = -1;
					return;
				}

				if (hasCommands) {
					// The command is found from this screen's start in the command list plus the
					// cursor position.
					byte command = dataBytes[dataOffsets[80] + dataBytes[dataOffsets[81] + phase] + cursorIndex];
					// Table 83 gives each command's target state. A non-negative target is tried
					// through changeState; a negative code, or a change that fails, is dispatched
					// by code to the handlers below.
					if (dataBytes[dataOffsets[83] + command] < 0 || !changeState(dataBytes[command + dataOffsets[83]], true)) {
						command = dataBytes[dataOffsets[80] + dataBytes[dataOffsets[81] + phase] + cursorIndex];
						switch (dataBytes[dataOffsets[83] + command]) {
						case -18:
						case -17:
						case -15:
						case -14:
						case -13:
						case -12:
						case -11:
						case -10:
						case -9:
						case -8:
							handleKey(command);
							break;
						case -7:
						case -2:
							handleTileEvent(command);
							break;
						case -6:
						case -5:
						case -4:
						case -3:
							handleSoftKey(command);
							break;
						default:
							break;
						}
					}
				}

				if (phase == 18) {
					// On screen 18 the cursor steps to the next column only while table 141 holds
					// the same value there. Row widths come from consecutive table 139 starts;
					// otherwise curDir is set to -1.
					if (curCol + 1 < dataBytes[dataOffsets[139] + curRow + 1] - dataBytes[dataOffsets[139] + curRow] && dataBytes[dataOffsets[141] + dataBytes[dataOffsets[139] + curRow] + curCol] == dataBytes[dataOffsets[141] + dataBytes[dataOffsets[139] + curRow] + curCol + 1]) {
						curCol = (byte)(curCol + 1);
						baseSprite = dataBytes[dataOffsets[139] + curRow] + curCol;
						dragging = true;
					} else {
						curDir = -1;
					}
				}

				if (cachedAction != -1 && phase == 0) cursorIndex = cachedAction;
				cachedAction = -1;
				gameHost.pendingAction = -1;
				return;
			}

			return;
		case 4:
		case 6:
		default:
			return;
		case 8:
			if (textMode == true) {
				if (renderer.atBottom != true) {
					renderer.firstVisible++;
				}
			} else if (cursorIndex < optionCount - 1) {
				cursorIndex++;
				// Scrolls the window down. For example, with 4 visible rows from row 0, moving to
				// index 4 makes row 1 the first visible one.
				if (cursorIndex >= firstVisible + visibleRows) {
					firstVisible = cursorIndex - visibleRows + 1;
				}

				highlightIndex = gameHost.flagD ? -1 : 0;
			}

			cooldowns[13] = 0;
			return;
		case 11:
			cooldowns[15] = 0;
			if (phase == ENEMY_SIDE) {
				activateSelected(false);
			} else if (phase == ITEM_TEXT) {
				handleCommand(false);
			} else if (phase == ITEM_BUTTON) {
				gameHost.exitWithUrl((String)null);
			} else {
				// Back presses on ordinary screens go through the per-screen back table.
				useSelectedAction();
				gameHost.pendingAction = -1;
			}

		}
	}
	private boolean updateAnimation() {
		boolean consumed = false;
		// A negative animTimer2 means no intro animation is running. Each stage lasts the
		// spriteTable[6] minus spriteTable[5] frame span of its entry.
		if (animTimer2 >= 0) {
			++animTimer2;
			switch (animPhase) {
			case 0:
				if (animTimer2 > gameHost.spriteTable[6][294] - gameHost.spriteTable[5][294]) {
					animTimer2 = 0;
					if (currentTile != 0 && currentTile != 3 && currentTile != 5) {
						animPhase = 4;
					} else {
						// Tiles 0, 3 and 5 map to stages 1, 2 and 3 (0/2+1, 3/2+1, 5/2+1); any
						// other tile goes straight to stage 4.
						animPhase = (byte)(currentTile / 2 + 1);
					}
					changeState(16, true);
				}
				break;
			case 1:
			case 2:
			case 3:
				if (animTimer2 > gameHost.spriteTable[6][animPhase + 295 - 1] - gameHost.spriteTable[5][animPhase + 295 - 1]) {
					animTimer2 = 0;
					animPhase = 4;
				}
				break;
			case 4:
				// Stage 4 loops: its timer resets and the stage does not change, so input is no
				// longer blocked.
				if (animTimer2 > gameHost.spriteTable[6][currentTile + 298] - gameHost.spriteTable[5][currentTile + 298]) {
					animTimer2 = 0;
				}
			}
			// Stages 0 to 3 block all input.
			if (animPhase < 4) {
				gameHost.pendingAction = -1;
				return true;
			}
		}
		// A pending highlight is cleared and eats one input.
		if (highlightIndex != 0) {
			consumed = true;
			highlightIndex = 0;
		} else if (currentAnim >= 0) {
			consumed = true;
			gameHost.pendingAction = -1;
		} else if (phase == 18 && curDir != 0) {
			consumed = true;
			gameHost.pendingAction = -1;
		}

		return consumed;
	}
	/**
	 * Returns true when the selection on the current screen has been fully handled, so
	 * handleAction skips the command table. Screens 48 and 59 report handled without doing
	 * anything.
	 */
	private boolean handleSpecialAction() {
		boolean handled = false;
		if (phase == 28) {
			cancelled = true;
			saveSettings();
		}

		if (phase == 0 && cursorIndex <= 1) {
			// The first two options of screen 0 are remembered in nodeCount, which screens 9, 10
			// and 12 read later.
			nodeCount = cursorIndex;
		}

		if (phase == 57) {
			// Stores the return screen and cursor; the -12 back code in useSelectedAction restores
			// them.
			actionTarget = 57;
			actionIndex = cursorIndex;
			changeState(58, true);
			gameHost.pendingAction = -1;
			handled = true;
		} else if (phase == 8) {
			if (itemIds[cursorIndex] == 0) {
				changeState(59, true);
			} else {
				actionKind = 8;
				actionTarget = 8;
				actionSlot = cursorIndex;
				actionIndex = cursorIndex;
				changeState(itemCounts[cursorIndex] < 2 ? 54 : 55, true);
			}

			gameHost.pendingAction = -1;
			handled = true;
		} else if (phase != 59) {
			if (phase == 48) {
				handled = true;
			} else if (phase == 15 && baseSprite < dataBytes[dataOffsets[139] + 0 + 1] - 1) {
				baseSprite++;
				dragging = true;
				gameHost.pendingAction = -1;
				handled = true;
			} else if (phase == 63 && baseSprite != 51) {
				baseSprite = 51;
				dragging = true;
				gameHost.pendingAction = -1;
				handled = true;
			} else {
				if (phase == 9 && nodeCount == 0) {
					animTimer2 = 0;
					if (currentTile == 0) {
						animPhase = 0;
						gameHost.pendingAction = -1;
						return true;
					}

					if (currentTile == 0) {
						animPhase = 1;
					} else if (currentTile == 3) {
						animPhase = 2;
					} else if (currentTile == 5) {
						animPhase = 3;
					} else {
						animPhase = 4;
					}
				}

				if (phase == 27) {
					Settings.soundEnabled = true;
					gameHost.enableSound();
				}

				if (phase == 10) {
					activeTile = cursorIndex;
					// The option chosen on screen 10 goes to gridSize or deaths depending on the
					// earlier screen-0 choice.
					if (nodeCount == 0) {
						gridSize = activeTile;
					} else {
						deaths = activeTile;
					}

					saveSettings();
				}

				if (phase == 12) {
					if (nodeCount == 0 && currentTile < 0 || currentTile > 6) {
						phase = 0;
						actionKind = 0;
						actionTarget = 0;
						actionSlot = 0;
						actionIndex = 0;
						boolean unlocked = false;
						if (nodeCount != 0) {
							// Tiles above 6 name levels from 1 upward: tile 7 marks levelFlags[0].
							byte level = (byte)(currentTile - 6);
							changeState(33, true);
							levelFlags[level - 1] = 1;
							saveSettings();
							boolean allLevels = true;

							for(int i = 0; i < levelFlags.length; ++i) {
								if (levelFlags[i] == 0) {
									allLevels = false;
								}
							}

							if (allLevels == true) {
								// Once every level is marked, flag 1 is set and the level marks
								// restart from zero.
								dirtyFlags[1] = 1;

								for(int i = 0; i < levelFlags.length; ++i) {
									levelFlags[i] = 0;
								}

								saveSettings();
								unlocked = true;
							}
						} else {
							changeState(47, true);
							dirtyFlags[0] = 1;
							saveSettings();
							unlocked = true;
						}

						// The dialog appears only when Achievements.checkAll passes and one of the
						// completion flags was set above.
						if (Achievements.checkAll() && unlocked == true) {
							showDialog(null, TextLayout.textTable[3][42], SCREEN_BACK, true, true, 9, false, true);
						}

						gameHost.pendingAction = -1;
						return true;
					}

					if (nodeCount == 1) {
						phase = -1;
						changeState(0, true);
						gameHost.pendingAction = -1;
						return true;
					}
				}
			}
		} else {
			handled = true;
		}

		return handled;
	}
	private void useSelectedAction() {
		if (phase == 28) {
			cancelled = false;
			saveSettings();
		}
		if (phase == 14 && !atStart) {
			difficulty = 1;
			maxTurns = 5;
		}

		// Table 85 gives each screen's back code: -20 opens screen 61, -12 returns to a saved
		// screen, -2 leaves the menu, and other non-negative values name the screen to open.
		if (dataBytes[dataOffsets[85] + phase] == -20) {
			changeState(61, false);
			cursorIndex = 0;
		} else if (dataBytes[dataOffsets[85] + phase] == -12) {
			// A negative saved screen means the menu was entered from the map, so the saved index
			// becomes pendingTarget and the host returns to state 1.
			if (actionTarget < 0) {
				pendingTarget = (short)actionIndex;
				gameHost.state = 1;
				animState = 4;
			} else {
				changeState(actionTarget, false);
				cursorIndex = actionIndex;
			}
		} else if (dataBytes[dataOffsets[85] + phase] >= -2 && difficulty >= 0) {
			changeState(difficulty, false);
		} else {
			if (dataBytes[dataOffsets[85] + phase] == -2) {
				// A pending row in mpRegen is used once: it is cleared and screen 17 reopens on
				// that row.
				if (mpRegen >= 0) {
					curRow = mpRegen;
					mpRegen = -1;
					phase = -1;
					changeState(17, true);
					dragging = true;
					return;
				}

				// From mission 50 onward, screen 18 exits to the chapter's screen (chapter + 24).
				if (phase == 18 && mapState.missionNumber >= 50) {
					changeState(mapState.chapter + 25 - 1, true);
					return;
				}

				if (phase == 2 && baseSprite >= 85) {
					cursorIndex = actionIndex;
				}

				if (phase == 1 && Settings.soundEnabled && GameConfig.getBoolean("PSNDSTP", false)) {
					gameHost.enableSound();
				}

				// With flagE the exit first plays animation 271. Otherwise the host resumes at
				// once, and a target saved in lastAction (for example 135 from moveToTarget) is
				// restored with its screen and cursor.
				if (gameHost.flagE && (phase != 2 || baseSprite < 85)) {
					currentAnim = 271;
					actionTimer = 0;
				} else {
					gameHost.state = 1;
					animState = 4;
					if (lastAction >= 0) {
						pendingTarget = lastAction;
						lastAction = -1;
						scrollX = (short)actionTarget;
						cursorIndex = actionIndex;
					}
				}

				curRow = -1;
				curDir = 0;
				dragging = true;
			} else if (dataBytes[dataOffsets[85] + phase] >= 0) {
				changeState(dataBytes[dataOffsets[85] + phase], false);
			}

		}
	}
	/**
	 * Runs only when an area order is pending, the host requests a redraw, or dirty is set. The
	 * branches are checked in order: reset order, area order, own unit, own object, then an order
	 * for the selection.
	 */
	private void updateUnits() {
		if (attackCharge != -1 || gameHost.redraw || dirty) {
			if (dirty) {
				dirty = false;

				for(int i = 0; i < dataRows[0][50]; ++i) {
					// Units with bit 32 or 64 in their 2929 flags are skipped; the rest whose
					// table 58 entry is at least 2 are sent to the cursor cell.
					if ((cellData[dataRows[0][i] + 2929] & 96) == 0 && dataBytes[dataOffsets[58] + cellData[dataRows[0][i] + 2323]] >= 2) {
						cellData[dataRows[0][i] + 1717] = curX;
						cellData[dataRows[0][i] + 1818] = curY;
						cellData[dataRows[0][i] + 1919] = 127;
						cellData[dataRows[0][i] + 1111] = 0;
						cellData[dataRows[0][i] + 4545] = 0;
						cellData[dataRows[0][i] + 707] = cellData[dataRows[0][i] + 404];
						cellData[dataRows[0][i] + 1515] = 1;
						saveState((short)248);
					}
				}
			} else if (attackCharge != -1) {
				// The area order spans the anchor cell and the cursor, and is used only once.
				markCells(attackCharge, cooldown, curX, curY);
				attackCharge = -1;
				gameHost.actionState = 0;
			} else if (scrollX > gameHost.phase * 50 && scrollX <= (gameHost.phase + 1) * 50) {
				markCells(borderMode, borderWidth, borderMode, borderWidth);
				// When the chosen unit lies one cell from the cursor on either axis, the view
				// scrolls one step that way.
				if (borderMode - curX == -1) {
					scrollUp();
				} else if (borderMode - curX == 1) {
					scrollDown();
				}

				if (borderWidth - curY == -1) {
					scrollUp2();
				} else if (borderWidth - curY == 1) {
					scrollDown2();
				}
			} else if (-scrollX > gameHost.phase * 50 && -scrollX <= (gameHost.phase + 1) * 50) {
				moveToTarget();
			} else if (dataRows[0][50] > 0) {
				attackNearby();
			}

			if (gameHost.actionState == 7) {
				if (pendingTarget < 0) {
					// Marks the visible window, 8 columns wide and viewHeight rows high, when no
					// target is pending.
					markCells(mapState.viewX, mapState.viewY, mapState.viewX + 8 - 1, mapState.viewY + mapState.viewHeight - 1);
				}

				gameHost.actionState = 0;
			}

			gameHost.pendingAction = -1;
		} else {
			checkSpawnPoint();
		}
	}
	private void checkSpawnPoint() {
		// Input state 4 either offers screen option 2 for captured units or starts an area order
		// anchored at the cursor.
		if (gameHost.actionTimer == 4) {
			if (dataRows[0][50] > 0) {
				if (capturedCount > 0) {
					cursorIndex = 2;
					canRetreat = true;
				}
			} else {
				attackCharge = curX;
				cooldown = curY;
				countNearbyUnits();
			}

			gameHost.pendingAction = -1;
		}
	}
	private void moveToTarget() {
		attackCharge = -1;
		if (gameHost.flagE) {
			currentAnim = 270;
			actionTimer = 0;
		}
		// -scrollX is an own object's id. Bit 1 of its flags, or a negative table 94 entry for
		// types other than 4 and 12, shows the blocked message (screen 139, sprite 125).
		if ((cellData[-scrollX + 6060] & 1) != 0 || dataBytes[dataOffsets[94] + cellData[-scrollX + 5656]] < 0 && cellData[-scrollX + 5656] != 4 && cellData[-scrollX + 5656] != 12) {
			phase = -1;
			pendingTarget = 139;
			baseSprite = 125;
			pathBlocked = true;
			flagPaused = true;
			dragging = true;
		} else {
			if (cellData[-scrollX + 5656] != 4 && cellData[-scrollX + 5656] != 12) {
				pathBlocked = false;
				// The screen is derived from the type: type 1 gives 136 - 0 = 136, and types 2 and
				// 3 give 136 - 1 = 135.
				pendingTarget = (short)(136 - (cellData[-scrollX + 5656] & 7) / 2);
				currentSide = dataBytes[dataOffsets[94] + cellData[-scrollX + 5656]];
				// Option count is the width of this side's level row in table 96 + 2 * side.
				optionCount = dataBytes[dataOffsets[currentSide * 2 + 96] + unitLevels[currentSide] + 1] - dataBytes[dataOffsets[currentSide * 2 + 96] + unitLevels[currentSide]];
				if (pendingTarget == 135) {
					// The boss prompt fires only once, when the host's first score for this side
					// reaches the table 130 threshold of the current stage and fewer than 2 stages
					// have passed.
					if (!bossTriggered && gameHost.shortTable[gameHost.phase][0] >= dataBytes[dataOffsets[130] + bossStage] && bossStage < 2) {
						pathBlocked = true;
						phase = -1;
						pendingTarget = 139;
						lastAction = 135;
						baseSprite = 30;
						actionIndex = -1;
						actionSlot = -1;
						dragging = true;
						bossTriggered = true;
					}

					int shotIndex = 0;

					// Queue entries are matched in order, and a slot takes the next entry only if
					// that entry names this slot and this object. Entries for slots 0 and 2 fill
					// those slots and leave slot 1 at 0.
					for(int slot = 0; slot < optionCount; ++slot) {
						if (cellData[-scrollX + 6767] >= 0 && mapState.shotTargets[cellData[-scrollX + 6767] + shotIndex] == slot && mapState.cellBufferB[cellData[-scrollX + 6767] + shotIndex] == -scrollX) {
							ammoCounts[slot] = mapState.cellBufferA[cellData[-scrollX + 6767] + shotIndex];
							++shotIndex;
						} else {
							ammoCounts[slot] = 0;
						}
					}
				}

				if (pendingTarget != 139) {
					// A stored -1 cursor becomes 0.
					cursorIndex = Math.max(cellData[-scrollX + 6868], 0);
				}
			} else {
				pathBlocked = false;
				pendingTarget = 137;
				cursorIndex = cellData[-scrollX + 6868];
				if (cursorIndex < 0) {
					// A negative stored cursor falls back to the 6565 block.
					cursorIndex = cellData[-scrollX + 6565];
				}

				dragging = true;
			}

		}
	}
	private void attackNearby() {
		// kind of target under the cursor, by the id range of scrollX; 0 when none
		int targetKind;
		// phase ^ 1 is the other side. With phase 0, enemy units are 51..100 (kind 1), enemy
		// objects -51..-100 (kind 2), and ids 1101..1200 (kind 3).
		if (scrollX > (gameHost.phase ^ 1) * 50 && scrollX <= ((gameHost.phase ^ 1) + 1) * 50) {
			targetKind = 1;
		} else if (-scrollX > (gameHost.phase ^ 1) * 50 && -scrollX <= ((gameHost.phase ^ 1) + 1) * 50) {
			targetKind = 2;
		} else if (scrollX >= (gameHost.phase ^ 1) * 100 + 1001 && scrollX < ((gameHost.phase ^ 1) + 1) * 100 + 1001) {
			targetKind = 3;
		} else {
			targetKind = 0;
		}

		for(int i = 0; i < dataRows[0][50]; ++i) {
			if ((cellData[dataRows[0][i] + 2929] & 96) == 0) {
				// For kind 2, units whose dataAux[3] entry exceeds 1 head to the object's stored
				// cell. Other units clamp their own position into the object's footprint, sized by
				// textTable rows 18 and 19. Every other kind goes to the target cell.
				cellData[dataRows[0][i] + 1717] = (byte)(targetKind == 2 ? (dataAux[3][cellData[dataRows[0][i] + 2323]] > 1 ? cellData[-scrollX + 5252] : BattleAi.clamp(cellData[dataRows[0][i] + 0], cellData[-scrollX + 6363], cellData[-scrollX + 6363] + gameHost.textTable[18][cellData[-scrollX + 5656]] - 1)) : (int)borderMode);
				cellData[dataRows[0][i] + 1818] = (byte)(targetKind == 2 ? (dataAux[3][cellData[dataRows[0][i] + 2323]] > 1 ? cellData[-scrollX + 5353] : BattleAi.clamp(cellData[dataRows[0][i] + 101], cellData[-scrollX + 6464], cellData[-scrollX + 6464] + gameHost.textTable[19][cellData[-scrollX + 5656]] - 1)) : (int)borderWidth);
				cellData[dataRows[0][i] + 1111] = 0;
				cellData[dataRows[0][i] + 4545] = 0;
				short targetMark;
				if (gameHost.mode < 2) {
					// The mark is scrollX for kinds 1 and 2, 126 for kind 3, or 0. It is set only
					// for units with a positive dataAux[3] entry and a visible target cell;
					// bitmaps index col >> 5 and bit col & 31, so col 37 reads word 1, bit 5.
					targetMark = (short)(targetKind > 0 && dataAux[3][cellData[dataRows[0][i] + 2323]] > 0 && ((gameHost.terrainBits[1][borderMode >> 5][borderWidth] >> (borderMode & 31) & 1) != 0 || (gameHost.terrainBits[0][borderMode >> 5][borderWidth] >> (borderMode & 31) & 1) != 0 && targetKind >= 2) ? (targetKind <= 2 ? scrollX : 126) : 0);
				} else if (gameHost.mode == 2) {
					targetMark = (short)(targetKind > 0 && dataAux[3][cellData[dataRows[0][i] + 2323]] > 0 && (gameHost.tileMap[borderMode >> 5][borderWidth] >> (borderMode & 31) & 1) != 0 ? (targetKind <= 2 ? scrollX : 126) : 0);
				} else {
					targetMark = (short)(targetKind > 0 && dataAux[3][cellData[dataRows[0][i] + 2323]] > 0 ? (targetKind <= 2 ? scrollX : 126) : 0);
				}

				cellData[dataRows[0][i] + 1919] = (byte)targetMark;
				cellData[dataRows[0][i] + 3131] = targetKind == 3 ? 0 : (targetKind == 1 ? cellData[scrollX + 3030] : cellData[-scrollX + 5858]);
				cellData[dataRows[0][i] + 707] = cellData[dataRows[0][i] + 404];
				cellData[dataRows[0][i] + 1515] = 1;
				// State 248 is saved when a target kind was found, 246 otherwise.
				saveState(targetKind > 0 ? (short)248 : (short)246);
			}
		}

		gameHost.actionState = 0;
	}
	private void applyCursorMarks() {
		// Option 2 flags with bit 32 the selected units whose table 52 entry lies above or below
		// their own type, depending on attackDirection. Option 3 repeats the move-to-cursor order.
		switch (cursorIndex) {
		case 2:
			for(int i = 0; i < dataRows[0][50]; ++i) {
				if ((cellData[dataRows[0][i] + 2929] & 96) == 0 && dataBytes[dataOffsets[52] + cellData[dataRows[0][i] + 2323]] >= 0) {
					if (attackDirection == 0 && dataBytes[dataOffsets[52] + cellData[dataRows[0][i] + 2323]] > cellData[dataRows[0][i] + 2323] || attackDirection == 1 && dataBytes[dataOffsets[52] + cellData[dataRows[0][i] + 2323]] < cellData[dataRows[0][i] + 2323]) {
						cellData[dataRows[0][i] + 2929] = (byte)(cellData[dataRows[0][i] + 2929] | 32);
					}
				}
			}
			break;
		case 3:
			for(int i = 0; i < dataRows[0][50]; ++i) {
				if ((cellData[dataRows[0][i] + 2929] & 96) == 0 && dataBytes[dataOffsets[58] + cellData[dataRows[0][i] + 2323]] >= 2) {
					cellData[dataRows[0][i] + 1717] = curX;
					cellData[dataRows[0][i] + 1818] = curY;
					cellData[dataRows[0][i] + 1919] = 127;
					cellData[dataRows[0][i] + 1111] = 0;
					cellData[dataRows[0][i] + 4545] = 0;
					cellData[dataRows[0][i] + 707] = cellData[dataRows[0][i] + 404];
					cellData[dataRows[0][i] + 1515] = 1;
					saveState((short)248);
				}
			}
		}

		gameHost.pendingAction = -1;
		canRetreat = false;
	}
	// picks the object under the cursor, or else the nearest live unit of one side around it
	private boolean findTarget() {
		boolean ownSide;
		scrollX = 0;
		borderMode = curX;
		borderWidth = curY;
		// The cursor cell must be visible: terrainBits[0] in modes below 2, tileMap in mode 2, and
		// no check above mode 2.
		if (gameHost.mode < 2 && (gameHost.terrainBits[0][curX >> 5][curY] >> (curX & 31) & 1) != 0 || gameHost.mode == 2 && (gameHost.tileMap[curX >> 5][curY] >> (curX & 31) & 1) != 0 || gameHost.mode > 2) {
			if (-cellGrid[curY][curX] <= 100 && cellGrid[curY][curX] <= 100 && cellGrid[curY][curX] != 0) {
				boolean isUnit = cellGrid[curY][curX] > 0;

				if (isUnit) {
					// A side owns ids phase*50+1 to (phase+1)*50; phase 1 owns 51..100.
					if (cellGrid[curY][curX] > gameHost.phase * 50 && cellGrid[curY][curX] <= (gameHost.phase + 1) * 50) {
						ownSide = true;
					} else {
						ownSide = false;
					}
				} else if (-cellGrid[curY][curX] > gameHost.phase * 50 && -cellGrid[curY][curX] <= (gameHost.phase + 1) * 50) {
					ownSide = true;
				} else {
					ownSide = false;
				}

				boolean alive;
				if (isUnit) {
					alive = cellData[cellGrid[curY][curX] + 1616] > 0;
				} else {
					// Adding 1 and masking excludes both 0 and -1 (255), so only values of 1 and
					// up count as alive.
					alive = (cellData[-cellGrid[curY][curX] + 5454] + 1 & 255) > 1;
				}

				if (alive) {
					if (gameHost.mode >= 2) {
						scrollX = cellGrid[curY][curX];
						return ownSide;
					}

					// In modes below 2 the hit also needs the terrainBits[1] bit, or bit 2 in the
					// object's flags.
					if ((gameHost.terrainBits[1][curX >> 5][curY] >> (curX & 31) & 1) != 0 || !isUnit && (cellData[-cellGrid[curY][curX] + 6060] & 2) != 0) {
						scrollX = cellGrid[curY][curX];
						return ownSide;
					}
				}
			}

			// Ids of the other side's 1001 range are taken only while units are selected.
			if (dataRows[0][50] > 0 && cellGrid[curY][curX] >= (gameHost.phase ^ 1) * 100 + 1001 && cellGrid[curY][curX] < ((gameHost.phase ^ 1) + 1) * 100 + 1001) {
				scrollX = cellGrid[curY][curX];
				return false;
			}
		}

		int side;
		// With no selection the search looks for own units; with a selection it looks for enemy
		// units.
		if (dataRows[0][50] <= 0) {
			side = gameHost.phase;
		} else {
			side = gameHost.phase ^ 1;
		}

		int nearestRow = 0;
		int row = Math.max(curY - 1, 0);
		short nearest = 0;
		int nearestCol = 0;

		for(int bestDistance = 10000; row <= Math.min(curY + 1, mapState.height - 1); ++row) {
			for(int col = Math.max(curX - 1, 0); col <= Math.min(curX + 1, mapState.mapWidth - 1); ++col) {
				if ((gameHost.mode >= 2 || (gameHost.terrainBits[1][col >> 5][row] >> (col & 31) & 1) != 0) && (gameHost.mode != 2 || (gameHost.tileMap[col >> 5][row] >> (col & 31) & 1) != 0) && cellGrid[row][col] > side * 50 && cellGrid[row][col] <= (side + 1) * 50 && cellData[cellGrid[row][col] + 1616] > 0) {
					// Squared pixel distance, with 30 per column, 20 per row, plus the unit's
					// offsets. A unit one column right with zero offsets scores 900.
					int distance = ((col - curX) * 30 + cellData[cellGrid[row][col] + 202]) * ((col - curX) * 30 + cellData[cellGrid[row][col] + 202]) + ((row - curY) * 20 + cellData[cellGrid[row][col] + 303]) * ((row - curY) * 20 + cellData[cellGrid[row][col] + 303]);
					if (bestDistance > distance) {
						nearest = cellGrid[row][col];
						nearestRow = row;
						nearestCol = col;
						bestDistance = distance;
					}
				}
			}
		}

		if (nearest > 0) {
			scrollX = nearest;
			borderMode = (byte)nearestCol;
			borderWidth = (byte)nearestRow;
			ownSide = side == gameHost.phase;
		} else {
			// With nothing found the result reports own side and scrollX stays 0.
			ownSide = true;
		}

		return ownSide;
	}
	private void countNearbyUnits() {
		// Counts live own units in the rectangle between the anchor and the cursor. Anchor (2,3)
		// with cursor (4,3) scans columns 2 to 4 of row 3.
		if (attackCharge >= 0) {
			ammoType = 0;

			for(int col = Math.min(curX, attackCharge); col <= Math.max(curX, attackCharge); ++col) {
				for(int row = Math.min(curY, cooldown); row <= Math.max(curY, cooldown); ++row) {
					if (cellGrid[row][col] > gameHost.phase * 50 && cellGrid[row][col] <= (gameHost.phase + 1) * 50 && cellData[cellGrid[row][col] + 1616] > 0) {
						++ammoType;
					}
				}
			}
		}

	}
}
