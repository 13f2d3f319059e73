package com.jalrorel.game.artofwar2.s0;

// Battle screen: map setup, per-frame state updates, player action handling
// and cursor scrolling.
public final class BattleScreen {
	static final byte unitAreaTable;
	static final byte waveTimers;
	public static String playerName;
	byte actionCode;
	short cursorX;
	short cursorY;
	short cursorSprite;
	short animId;
	int frameCount;
	byte heroFace;
	byte heroStep;
	byte selectedUnit;
	boolean canAttack;
	short effectId;
	byte layerIndex;
	short mode;
	short pendingTarget;
	byte alignment;
	short keyDelay;
	int baseX;
	int baseY;
	short cellHeight;
	boolean needsRedraw;
	boolean active;
	int currentState;
	boolean modal;
	boolean needsRedraw2;
	short[] slotIds;
	short[] slotCosts;
	byte actionIndex;
	int currentPlayer;
	int currentLevel;
	int cursor;
	int unitCount;
	int actionPoints;
	int actionTarget;
	int actionSource;
	int actionTime;
	int actionCharge;
	int lastCursor;
	int bestScore;
	byte bonusCount;
	byte nextLevel;
	BattleAi map;
	byte lastDirtyLayer;
	int facing;
	byte blinkTimer;
	int levelStep;
	byte currentLevel2;
	byte lockIndex;
	byte lastStep;
	int cellCount;
	int seed;
	boolean armed;
	int altIndex;
	int chosenIndex;
	int tick;
	int attemptCount;
	int bonusIndex;
	boolean retryRequested;
	int bonusRank;
	int difficulty;
	int parTime;
	int baseScore;
	boolean blinkOn;
	boolean paused;
	byte effectFrame;
	byte effectStep;
	byte animState;
	byte cursorCol;
	byte cursorTileY;
	byte animOffsetX;
	byte animFrame3;
	byte[] lastTick = new byte[16];
	byte[] pendingFlag = new byte[6];
	byte[] waveFlags = new byte[2];
	private int clipTop;
	private byte ambientLight;
	private boolean[] achievements;
	private boolean hintPending;
	private int defaultMode;
	private boolean firstRun;
	GameScreen game;
	private byte[] byteTable;
	private short[] dataOffsets;
	private short[] costTable;
	private short[] coordOffsets;
	private byte[] tileData;
	private byte[][] unitLists;
	private byte[][] effectData;
	private byte[][] effectGrid;
	private byte[][] mapLayer;
	private short[][] cellFlags3;
	int animFrame;
	byte hitFlash;

	private void loadMap() {
		this.map.width = (byte)this.readBits(1);
		this.map.height = (byte)this.readBits(1);

		// Every cell within the map's width and height is reset before the runs are read. Cells
		// outside those bounds keep whatever the previous map left there.
		for(int row = 0; row < this.map.height; ++row) {
			for(int col = 0; col < this.map.width; ++col) {
				this.cellFlags3[row][col] = 124;
				this.mapLayer[row][col] = 0;
			}
		}

		int tileset = this.readBits(1);
		this.slotIds = this.game.unitSprites[tileset];
		this.slotCosts = this.game.unitStats[tileset];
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
					// slotCosts holds ascending group boundaries, and group g covers tiles
					// slotCosts[g] up to but not including slotCosts[g+1]. The masked random value
					// is never negative, so the variant falls inside the same half-open range.
					if(this.mapLayer[fillRow][fillCol] >= this.slotCosts[group] && this.mapLayer[fillRow][fillCol] < this.slotCosts[group + 1]) {
						this.mapLayer[fillRow][fillCol] = (byte)((this.map.random.nextInt() & 0xffff) % (this.slotCosts[group + 1] - this.slotCosts[group]) + this.slotCosts[group]);
						break;
					}
				}

				// Tiles at or above slotCosts[13] mark their cell with 126 instead of the default
				// 124.
				if(this.mapLayer[fillRow][fillCol] >= this.slotCosts[13]) {
					this.cellFlags3[fillRow][fillCol] = 126;
				}

				// Runs fill the map row by row and may wrap across row ends. The total of all run
				// lengths must not exceed width * height.
				++fillCol;
				if(fillCol >= this.map.width) {
					fillCol -= this.map.width;
					++fillRow;
				}
			}
		}

		int objectCount = this.readBits(2);

		for(int n = 0; n < objectCount; ++n) {
			int index = this.readBits(1);
			int x = this.readBits(1);
			int y = this.readBits(1);
			int object = index + this.slotCosts[14];
			if(x >= 0 && y >= 0 && x < this.map.width && y < this.map.height) {
				// The footprint spans spriteTable[18] columns and spriteTable[19] rows starting at
				// (x, y). Only the anchor is bounds-checked, so the whole footprint has to fit
				// inside the map.
				for(int cx = x; cx < this.game.spriteTable[18][this.slotIds[object]] + x; ++cx) {
					for(int cy = y; cy < this.game.spriteTable[19][this.slotIds[object]] + y; ++cy) {
						this.cellFlags3[cy][cx] = (short)(object >= this.slotCosts[13] && object < this.slotCosts[15] ? 126 : 125);
					}
				}

				// The anchor cell keeps object + 128 so the object index can be recovered by
				// subtracting 128. It is written after the footprint loop so the loop's 125/126
				// marks do not overwrite it.
				this.cellFlags3[y][x] = (short)(object + 128);
			}
		}

		// one bit per cell, 32 cells per word; a cleared bit removes the object mark of that cell
		for(int row = 0; row < this.map.height; ++row) {
			// Each row stores ceil(width / 32) words; for a width of 40 that is (40 - 1) / 32 + 1
			// = 2 words, covering columns 0..31 and 32..39.
			for(int word = 0; word < (this.map.width - 1) / 32 + 1; ++word) {
				int bits = this.readBits(4);

				for(int col = word * 32; col < (word + 1) * 32 && col < this.map.width; ++col) {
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
			// Picks a frame inside the group's inclusive range frameTable[5]..frameTable[6] of the
			// group. With bounds 10..12 and variant 7, that gives 10 + 7 % 3 = 11.
			int part = this.game.frameTable[5][group] + variant % (this.game.frameTable[6][group] - this.game.frameTable[5][group] + 1);
			if(group == 59) {
				this.clipTop = x;
				ambientLight = map.damage[slot];
			}

			if(this.game.spriteTable[9][part] == 0) {
				this.drawSprite(this.game.frameTable[7][part], this.game.spriteTable[7][part] + x, this.game.spriteTable[8][part] + y);
			} else {
				this.placeGroup(this.game.frameTable[7][part], this.game.spriteTable[7][part] + x, this.game.spriteTable[8][part] + y);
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
			// passes its last frame index, frameTable[6] - frameTable[5].
			if(alignment > this.game.frameTable[6][keyDelay] - this.game.frameTable[5][keyDelay]) {
				// Only the end of sequence 271 while gameState is 0 resumes play. It restores the
				// mode, cursor and target that checkRetry saved, and clears any queued input.
				if(this.game.gameState == 0 && keyDelay == 271) {
					this.game.gameState = 1;
					animState = 4;
					if(pendingTarget >= 0) {
						if(this.game.soundOn) {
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
		if(map.cursorX == 1) {
			// The score gains 10 per stat 6 and loses 5 per stat 8, then is clamped to
			// 0..baseScore*100, or to 0..100000 when there is no par time.
			this.game.playerStats[this.game.currentPlayer][9] += this.game.playerStats[this.game.currentPlayer][6] * 10 - this.game.playerStats[this.game.currentPlayer][8] * 5;
			int clamped = BattleAi.clamp(this.game.playerStats[this.game.currentPlayer][9], 0, this.parTime > 0 ? this.baseScore * 100 : 100000);
			// With parTime 3 at frame 20000, timeBonus is 3*500 - 1000 = 500. Each earlier attempt
			// then cuts it to 9/10 with integer rounding, so two attempts give 450 and then 405.
			int timeBonus = Math.max(this.parTime * 500 - this.game.frameCounter / 20, 0);
			this.game.onNavigate(-(this.chosenIndex + 10), this.chosenIndex, true);
			if(attemptCount > 0) {
				for(int attempt = 0; attempt < attemptCount; ++attempt) {
					timeBonus = timeBonus * 9 / 10;
				}
			}

			if(this.parTime > 0) {
				// The final score is divided by 2 - difficulty, so difficulty must stay below 2 or
				// this divides by zero or changes sign. With difficulty 0 the score is halved.
				this.game.playerStats[this.game.currentPlayer][9] = (short)((clamped * (timeBonus / 2) / (this.baseScore * 100) + timeBonus) / (2 - this.difficulty));
			} else {
				this.game.playerStats[this.game.currentPlayer][9] = (short)(clamped / (2 - this.difficulty));
			}

			if(bonusRank == 0) {
				this.game.playerStats[this.game.currentPlayer][10] += this.game.playerStats[this.game.currentPlayer][9];
			} else if(chosenIndex > 6) {
				this.saveGame();
			}

			this.tick = 0;
			attemptCount = 0;
			this.saveSettings();
		}

		if(map.cursorX == 1 && bonusRank == 0) {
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
		if(bonusCount >= 0 && map.cursorX == 1) {
			this.switchScreen(18, true);
			lockIndex = 0;
			lastStep = 1;
			currentLevel2 = bonusCount;
			animFrame = byteTable[dataOffsets[139] + bonusCount];
			bonusCount = -1;
		} else {
			this.switchScreen(map.cursorX + 25 - 1, true);
		}

		if(this.game.soundOn) {
			keyDelay = 270;
			alignment = 0;
		}

		needsRedraw2 = true;
	}

	private void updateStatus() {
		if(effectId >= 0) {
			heroStep++;
			// heroStep plays effectId once through its frame range, and effectId is then cleared
			// to -1.
			if(heroStep > this.game.frameTable[6][effectId] - this.game.frameTable[5][effectId]) {
				effectId = -1;
			}
		}

		if(this.currentState == waveTimers) {
			this.game.setPendingUrl((String)null);
			this.game = null;
		}

		if(blinkTimer >= 0) {
			++blinkTimer;
			if(blinkTimer >= 5) {
				blinkTimer = -1;
			}
		}

		for(int slot = 0; slot < 10; ++slot) {
			if(lastTick[slot] >= 0) {
				++lastTick[slot];
				// Each of slots 0..9 counts up to its own limit in byteTable and then idles at -1.
				// Slots 10 and above are advanced in updateGame.
				if(lastTick[slot] >= byteTable[dataOffsets[126] + slot]) {
					lastTick[slot] = -1;
				}
			}
		}

		if(actionCode >= 0 && animId >= 0) {
			++actionCode;
			if(actionCode > this.game.frameTable[6][animId] - this.game.frameTable[5][animId]) {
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
		// cursorY remembers the last cursorX, so the animation restarts only when cursorX changes.
		if(cursorY != cursorX) {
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

			cursorY = cursorX;
		}

	}

	private void checkRetry() {
		// When no sequence is playing, the current mode and cursor are saved into pendingTarget,
		// actionSource and actionTime, so advanceQueue can restore them after sequence 271.
		if(keyDelay < 0 && mode >= 0) {
			if(retryRequested) {
				if(pendingTarget >= 0) {
					mode = pendingTarget;
				} else {
					mode = -1;
				}

				retryRequested = false;
			}

			if(mode >= 0) {
				pendingTarget = mode;
				actionSource = cursorX;
				actionCharge = actionSource;
				actionTime = cursor;
				lastCursor = actionTime;
				if(this.game.soundOn) {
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
				lockIndex = 0;
				lastStep = 1;
				animFrame = byteTable[dataOffsets[139] + currentLevel2];
			} else {
				this.switchScreen(17, true);
			}

			if(this.game.soundOn) {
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
			if(-lastStep - 1 > this.game.frameTable[6][286] - this.game.frameTable[5][286]) {
				++lockIndex;
				// The number of steps for this level is the difference between two consecutive
				// byteTable entries, so entry currentLevel2 + 1 must exist.
				if(lockIndex < byteTable[dataOffsets[139] + currentLevel2 + 1] - byteTable[dataOffsets[139] + currentLevel2]) {
					lastStep = 1;
					animFrame = byteTable[dataOffsets[139] + currentLevel2] + lockIndex;
					this.needsRedraw2 = true;
				} else if(nextLevel >= 0) {
					currentLevel2 = nextLevel;
					nextLevel = -1;
					currentState = -1;
					this.switchScreen(17, true);
					this.needsRedraw2 = true;
					lastStep = 0;
				} else if(map.cursorY >= 50) {
					this.switchScreen(map.cursorX + 25 - 1, true);
					currentLevel2 = -1;
					lastStep = 0;
				} else {
					if(this.game.soundOn) {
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
			if(lastStep - 1 > this.game.frameTable[6][290] - this.game.frameTable[5][290]) {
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
						if(this.facing == this.byteTable[this.dataOffsets[67] + this.game.pendingAction]) {
							this.selectNearestUnit();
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
		for(int unit = this.game.currentPlayer * 50 + 1; unit <= (this.game.currentPlayer + 1) * 50; ++unit) {
			// Squared-distance test from the centre of the selected footprint to each unit. It
			// avoids a square root: a radius of 3 allows a squared distance of up to 9.
			if((tileData[unit + 5454] + 1 & 255) > 1 && (tileData[unit + 6060] & 1) == 0 && byteTable[dataOffsets[94] + tileData[unit + 5656]] % 3 == 0 && (cursorCol + this.game.spriteTable[18][selectedUnit] / 2 - tileData[unit + 5252]) * (cursorCol + this.game.spriteTable[18][selectedUnit] / 2 - tileData[unit + 5252]) + (cursorTileY + this.game.spriteTable[19][selectedUnit] / 2 - tileData[unit + 5353]) * (cursorTileY + this.game.spriteTable[19][selectedUnit] / 2 - tileData[unit + 5353]) <= waveFlags[this.game.currentPlayer] * waveFlags[this.game.currentPlayer]) {
				canAttack = true;
			}

			if(canAttack) {
				break;
			}
		}

	}

	private void attackOrUse() {
		if(selectedUnit < 0 && cellHeight == 0) {
			this.selectAtCursor();
		} else if(cellHeight != 0) {
			// A negative cellHeight names the entry whose coordinates are stored. Its target is
			// written at offsets 6161 and 6262.
			tileData[-cellHeight + 6161] = cursorCol;
			tileData[-cellHeight + 6262] = cursorTileY;
			cursorX = cellHeight;
			cellHeight = 0;
			mode = 135;
			if(this.game.soundOn) {
				keyDelay = 270;
				alignment = 0;
			}

			this.game.pendingAction = -1;
		} else if(selectedUnit >= 0) {
			// Unit types below 15 need the stat 1 count under 50. Types 15 and above are
			// structures, which are marked directly in cellFlags3 as player*100 + 1001.
			if(this.game.playerStats[this.game.currentPlayer][1] < 50 || selectedUnit >= 15) {
				if(this.game.playerStats[this.game.currentPlayer][4] >= this.costTable[this.coordOffsets[6] + selectedUnit]) {
					if (canPlaceFootprint(cursorCol, cursorTileY, selectedUnit)) {
						this.game.playerStats[this.game.currentPlayer][4] -= this.costTable[this.coordOffsets[6] + this.selectedUnit];
						if(selectedUnit < 15) {
							spawnUnit(selectedUnit, cursorCol, cursorTileY, 0, 0, false);
						} else {
							cellFlags3[cursorTileY][cursorCol] = (short) (this.game.currentPlayer * 100 + 1001);
							animState = 4;
						}
					}
				} else {
					// Slot 5 starts its timer as the "not enough resources" signal.
					lastTick[5] = 0;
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
				if(this.game.soundOn) {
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
			if(this.game.soundOn) {
				keyDelay = 270;
				alignment = 0;
			}
		}

	}

	private void scrollUp2() {
		if(cursorCol > 0) {
			--cursorCol;
			if(cursorCol < this.map.scrollX + 1 && this.map.scrollX > 0) {
				--this.map.scrollX;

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
							effectData[1][n] = (byte) (effectData[6][n] = -1);
						}
					}
				}

				if(this.game.offsetsActive) {
					this.game.panX = -15;
				}

				animState = (byte) (animState == -1 ? 0 : 4);
			}

			if(this.game.offsetsActive) {
				frameCount = -15;
			}
		}

	}

	private void scrollDown2() {
		if(cursorCol + (selectedUnit >= 0 ? this.game.spriteTable[18][selectedUnit] - 1 : 0) < this.map.width - 1) {
			++cursorCol;
			// Scrolling starts when the right edge of the footprint reaches the last visible
			// column, with 8 columns in view. It stops when the view reaches the map's right edge.
			if(cursorCol + (selectedUnit >= 0 ? this.game.spriteTable[18][selectedUnit] - 1 : 0) >= this.map.scrollX + 8 - 1 && this.map.scrollX + 8 < this.map.width) {
				++this.map.scrollX;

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
							effectData[1][n] = (byte) (effectData[6][n] = -1);
						}
					}
				}

				if(this.game.offsetsActive) {
					this.game.panX = 15;
				}

				animState = (byte) (animState == -1 ? 1 : 4);
			}

			if(this.game.offsetsActive) {
				frameCount = 15;
			}

		}
	}

	final int findFreeSlot(int start, int step) {
		// Searches from start + step in steps of step, player 0 within 0..23 and player 1 within
		// 24..47, skipping bits set in usedSlots. It returns -1 when it runs off the player's
		// range, and the start slot itself is never returned.
		for(start += step; start >= (this.game.currentPlayer == 0 ? 0 : 24) && start < (this.game.currentPlayer == 0 ? 24 : 48) && (this.map.usedSlots & 1L << start) != 0L; start += step) {
			;
		}

		if(start < (this.game.currentPlayer == 0 ? 0 : 24) || start >= (this.game.currentPlayer == 0 ? 24 : 48)) {
			start = -1;
		}

		return start;
	}

	final void updateGame() {
		seed = nextSeed();

		for(int line = 0; line < BattleAi.debugLines.length; ++line) {
			int remaining = GameConfig.getInt(BattleAi.debugLines[line], this.seed);
			// Each stored counter drops by 100 per frame while the listed dialog states are
			// inactive. When it reaches 0 the dialog is shown, and a new counter value is stored.
			if(remaining > 0 && (this.defaultMode != 2 && this.defaultMode != 14 || this.game.gameState != 0 || this.currentState != unitAreaTable) && (this.game.gameState != 0 || this.currentState != waveTimers)) {
				remaining -= 100;
				if(remaining <= 0) {
					BattleAi.debugEnabled = true;
					int nextValue = nextSeed() >> 2;
					this.game.gameState = 0;
					this.currentState = -1;

					try {
						if(BattleAi.debugLines[line].equals(playerName) && GameConfig.messageLines == null) {
							GameConfig.messageLines = new String[6];
						}

						this.showDialog(GameConfig.messageLines[0], GameConfig.messageLines[1], -1, GameConfig.messageLines[4] != null, GameConfig.messageLines[5] != null, BattleAi.debugLines[line].equals(playerName) ? 14 : 2, true, true);
					} catch (Throwable error) {
						this.switchScreen(waveTimers, true);
					}

					GameConfig.pause(499L);
					this.game.pendingAction = -1;
					GameConfig.settings.put(BattleAi.debugLines[line], "" + nextValue);
					GameConfig.marketUrl = GameConfig.unpack(GameConfig.decodedText);
					return;
				}

				GameConfig.settings.put(BattleAi.debugLines[line], "" + remaining);
			}
		}

		if(GameConfig.adSlotEnabled && GameScreen.mapName != null) {
			this.showDialog(null, Fonts.texts[3][9], this.currentState, false, true, 1, true, true);
			GameConfig.collectGarbage();
			if(GameConfig.isSupported(GameScreen.mapName)) {
				this.game.setPendingUrl((String)null);
			}

			GameScreen.mapName = null;
		}

		// While hitFlash runs, which is 4 frames, all other updates are frozen.
		if(this.hitFlash >= 0) {
			++this.hitFlash;
			if(this.hitFlash > 3) {
				this.hitFlash = -1;
			}
		} else {
			this.advanceQueue();
			// A non-zero map.cursorX starts a 50-frame countdown held in map.cursorY, and the
			// level finishes when it ends.
			if(this.map.cursorX != 0 && this.game.gameState == 1) {
				++this.map.cursorY;
				if(this.map.cursorY >= 50) {
					this.finishLevel2();
				}
			}

			for(int slot = 10; slot < this.lastTick.length; ++slot) {
				if(this.lastTick[slot] >= 0) {
					++this.lastTick[slot];
					if(this.lastTick[slot] >= this.byteTable[this.dataOffsets[126] + slot]) {
						this.lastTick[slot] = -1;
					}
				}
			}

			switch(this.game.gameState) {
			case 0:
				if(this.lastStep != 0) {
					this.updateMoveQueue();
				}

				this.updateMovement();
				break;
			case 1:
				this.updateStatus();
				if(this.currentLevel2 >= 0) {
					this.checkRetry();
					this.game.pendingAction = -1;
					break;
				}

				if(this.keyDelay < 0) {
					if(this.mode != -1 || this.actionPoints > 0 && this.armed && this.game.autoAttack) {
						this.handleCursorCommand();
					} else {
						this.handleAction();
					}
				}
				break;
			case 2:
				this.handleInput();
			}

			if(this.map.finishedAt > 0L) {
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
			for(int part = this.game.frameTable[0][group]; part <= this.game.frameTable[1][group]; ++part) {
				short sprite = this.game.frameTable[2][part];
				// a part is either a single sprite or a nested group
				if(this.game.spriteTable[6][part] == 0) {
					this.drawSprite(sprite, this.game.frameTable[3][part] + x, this.game.frameTable[4][part] + y);
				} else {
					this.placeGroup(sprite, this.game.frameTable[3][part] + x, this.game.frameTable[4][part] + y);
				}

				// For groups 1854..1867 the first part's position plus 1 is recorded as the base
				// anchor.
				if(part == this.game.frameTable[0][group] && group >= 1854 && group <= 1867) {
					this.baseX = this.game.frameTable[3][part] + x + 1;
					this.baseY = this.game.frameTable[4][part] + y + 1;
				}
			}
		}
	}


}
