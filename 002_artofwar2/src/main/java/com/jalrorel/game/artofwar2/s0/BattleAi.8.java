package com.jalrorel.game.artofwar2.s0;

import java.util.Random;

/**
 * Per-tick battle logic for two sides of up to 50 units each; unit fields live in the flat
 * unitState array at fixed strides of 101, so field + unit indexes one unit's value.
 */
public final class BattleAi {

	int head;
	int count;
	byte[] dataBlockB;
	byte[] damageTable;
	long blockedSlotMask;
	int activeDir;
	byte randomTileKinds;
	Random random;
	GameSettings stats;
	byte pendingRounds;
	byte pendingX;
	byte pendingY;
	byte pendingRange;
	int currentSide;
	int currentUnit;
	int abilityIndex;
	int rangeThreshold;
	int rangeScore;
	byte viewHeight;
	byte mapHeight;
	private int loopIndex;
	private int chosenSide;
	byte viewX;
	private int rowIndex;
	private int scanLength;
	byte viewY;
	byte bestX;
	byte bestY;
	byte bestTX;
	byte bestTY;
	short[] cellCost = new short[400];
	byte[][] scores;
	byte[] rowFlags;
	byte[] pathCosts;
	byte[][][] tileLayers;
	byte[] lifeStage;
	byte[] cellX;
	byte[] cellY;
	byte[] delays;
	byte[] attackCosts;
	byte[] armorTable;
	byte[] costs;
	byte[] attackTable;
	byte[] maxHealth;
	byte[] routeOrder;
	byte[] durations;
	byte[] counters;
	byte[] costTable2;
	private byte[][][] cellHeads2;
	private byte[][] bucketNext;
	private short[] cache;
	public long lastUpdateTick;
	GameMap map;
	short[][] cellHeads;
	private byte[] costTable;
	private short[] tableOffsets;
	private byte[] unitState;
	private byte[][] defenseTable;
	private byte[][] costCaps;

	/**
	 * Runs once per game tick: periodic housekeeping keyed on currentTick, then every live unit of
	 * both sides, then runTurn last so it sees this tick's unit updates.
	 */
	final void updateTurn() {
		if (this.map.currentTick % 30 == 0) {
			this.stats.flashTimer = 0;
		}

		// processTurn runs every 10 ticks and only while previousState is non-negative.
		if (this.map.currentTick % 10 == 0 && this.map.previousState >= 0) {
			processTurn();
		}

		// The threat map is rebuilt every fourth tick, and only in modes 0 and 1.
		if (this.map.mode < 2 && (this.map.currentTick & 3) == 0) {
			refreshThreatMap();
		}

		this.currentSide = 0;
		while (this.currentSide < 2) {
			// Side 0 owns units 1..50 and side 1 owns units 51..100; slot 0 is never visited here.
			for (this.currentUnit = this.currentSide*50 + 1; this.currentUnit <= (this.currentSide + 1)*50; ++this.currentUnit) {
				if (this.unitState[this.currentUnit + 1616] != 0) {
					updateAnimation();
					// A zero value skips the unit entirely; only positive values are advanced and
					// acted on, and updateAnimation has already run for any non-zero value.
					if (this.unitState[this.currentUnit + 1616] > 0) {
						// The counter grows by one at most once per period, and units are
						// staggered by id: with a period of 4, unit 6 advances on ticks where
						// currentTick % 4 == 2. It stops at the per-type cap read from costTable.
						if (this.unitState[this.currentUnit + 1616] < this.costTable[this.tableOffsets[42] + this.unitState[this.currentUnit + 2323]] && this.map.currentTick % this.scores[this.currentSide][16447 >> this.unitState[this.currentUnit + 2323] & 1] == this.currentUnit%this.scores[this.currentSide][16447 >> this.unitState[this.currentUnit + 2323] & 1]) {
							this.unitState[this.currentUnit + 1616]++;
						}

						// Cleared before the per-unit steps so a direction from the previous unit
						// is not reused.
						this.activeDir = -1;

						if (this.currentSide != this.map.lastState) {
							updateCooldown();
						}

						for (this.abilityIndex = 0; this.abilityIndex < 3; ++this.abilityIndex) {
							if (this.costTable[this.tableOffsets[34] + this.unitState[this.currentUnit + 2323] * 3 + this.abilityIndex] >= 0 && (this.unitState[this.abilityIndex*101 + 2525 + this.currentUnit] > 0 || (this.unitState[this.currentUnit + 2828] & (1 << this.abilityIndex)) != 0)) {
								// Each ability timer wraps modulo its cap, so it cycles 0..cap-1
								// while it is running or its bit in the +2828 flags is set.
								this.unitState[this.abilityIndex*101 + 2525 + this.currentUnit] = (byte)((this.unitState[this.abilityIndex*101 + 2525 + this.currentUnit] + 1)%this.costCaps[2][this.costTable[this.tableOffsets[34] + this.unitState[this.currentUnit + 2323] * 3 + this.abilityIndex]]);

								// For ability kinds whose bit is in 0x3f3, reaching the trigger
								// step resets the timer with a one-in-two chance.
								if ((1 << this.costTable[this.tableOffsets[34] + this.unitState[this.currentUnit + 2323] * 3 + this.abilityIndex] & 0x3f3) != 0 && this.unitState[this.abilityIndex*101 + 2525 + this.currentUnit] == this.costTable[this.tableOffsets[46] + this.costTable[this.tableOffsets[34] + this.unitState[this.currentUnit + 2323] * 3 + this.abilityIndex]] && (this.random.nextInt()&1) == 0) {
									this.unitState[this.abilityIndex*101 + 2525 + this.currentUnit] = 0;
								}

								// Ability kind 10 rerolls bit 7 of the +2929 flags each time its
								// timer returns to zero, keeping the lower seven bits.
								if (this.unitState[this.abilityIndex*101 + 2525 + this.currentUnit] == 0 && this.costTable[this.tableOffsets[34] + this.unitState[this.currentUnit + 2323] * 3 + this.abilityIndex] == 10) {
									this.unitState[this.currentUnit + 2929] &= 0x7F;
									this.unitState[this.currentUnit + 2929] |= (this.random.nextInt()&1) << 7;
								}
							}
						}

						// Bit 6 of the +2929 flags hands the unit to updateMovement and skips the
						// decision logic below.
						if ((this.unitState[this.currentUnit + 2929]&0x40) != 0) {
							updateMovement();
						} else {
							// rangeThreshold and rangeScore are refreshed only when both +202 and
							// +303 are zero; otherwise the values left by an earlier unit are
							// reused in the test below.
							if ((this.unitState[this.currentUnit + 202] == 0) && (this.unitState[this.currentUnit + 303] == 0)) {
								this.rangeThreshold = this.unitState[this.currentUnit + 1919] != 0?(int)this.defenseTable[3][this.unitState[this.currentUnit + 2323]]:0;
								this.rangeScore = rangeScoreOf(0);
							}

							if (this.unitState[this.currentUnit + 2424] != 0 || !decideAction()) {
								// A unit moves while +202 or +303 is set, or when +1010 is below
								// +1111 and the range score beats the threshold; otherwise its
								// move flag and +1111 are cleared.
								if ((this.unitState[this.currentUnit + 202] != 0 || this.unitState[this.currentUnit + 303] != 0 || this.unitState[this.currentUnit + 1010] < this.unitState[this.currentUnit + 1111] && this.rangeScore > this.rangeThreshold)) {
									this.unitState[this.currentUnit + 1414] = 1;

									if ((this.unitState[this.currentUnit + 202] != 0) || this.unitState[this.currentUnit + 303] != 0) {
										stepMovement();
										planSlots();
									} else {
										if (!tryStep()) {
											planSlots();
										}
									}
								} else {
									this.unitState[this.currentUnit + 1414] = 0;
									this.unitState[this.currentUnit + 1111] = 0;

									planSlots();
								}
							}
						}
					}
				}
			}

			++this.currentSide;
		}

		runTurn();
	}

	/**
	 * Levels 20 to 23 block slot bits and set comboTable[2]; level 21 also falls into level 20's
	 * case, so it blocks bits 13 and 14 and sets comboTable[2] to 0.
	 */
	final void setPhase(int phase) {
		this.stats.currentLevel = phase;

		switch(phase) {
		case 21:
			this.blockedSlotMask |= 0x2000L;
			this.blockedSlotMask |= 0x4000L;
			// fall through
		case 20:
			this.stats.comboTable[2] = 0;
			break;
		case 22:
			this.blockedSlotMask |= 0x7800L;
			this.stats.comboTable[2] = 2;
			break;
		case 23:
			this.blockedSlotMask |= 0x117e80L;
			this.stats.comboTable[2] = 4;
			break;
		default:
			break;
		}
	}

	/**
	 * Marks a diamond-like area row by row, from centerY - radius to centerY + radius; rows above
	 * the map are skipped, and the first row past mapHeight ends the scan.
	 */
	final void markThreatRange(int centerX, int centerY, int radius) {
		for (this.rowIndex = 0; this.rowIndex <= radius<<1; ++this.rowIndex) {
			if (centerY - radius + this.rowIndex >= 0) {
				if (centerY - radius + this.rowIndex >= this.mapHeight) {
					return;
				}

				// Row width is read from costTable and capped at the full diameter 2*radius+1, for
				// example 5 when radius is 2; the row is centred on centerX.
				this.scanLength = Math.min(this.costTable[this.tableOffsets[6] + 15 - radius + this.rowIndex] - this.costTable[this.tableOffsets[7] + radius], (radius<<1) + 1);
				markVisibleTiles(centerX - (this.scanLength>>1), centerY - radius + this.rowIndex, this.scanLength);
			}
		}
	}

	/**
	 * Rebuilds per-cell linked lists of visible entries: cellHeads holds each cell's head index,
	 * cellCost holds the next index, and -1 ends a list.
	 */
	final void buildSpatialGrid() {
		for (this.loopIndex = 0; this.loopIndex < 10; ++this.loopIndex) {
			this.chosenSide = 0;

			while (this.chosenSide < GameMap.rowCount + 2) {
				this.cellHeads[this.chosenSide][this.loopIndex] = -1;
				++this.chosenSide;
			}
		}

		for (this.loopIndex = 0; this.loopIndex < this.count; ++this.loopIndex) {
			// Entries sit in a ring buffer of 400 starting at head, so index 399 is followed by 0.
			this.chosenSide = (this.head + this.loopIndex)%400;
			if (this.delays[this.chosenSide] != 0) {
				// The window is one cell wider on each side of the view, ten columns from viewX -
				// 1; the +1 offsets map viewX - 1 to column 0.
				if (this.cellX[this.chosenSide] >= this.viewX - 1 && this.cellX[this.chosenSide] <= this.viewX + 8 && this.cellY[this.chosenSide] >= this.viewY - 1 && this.cellY[this.chosenSide] <= this.viewY + this.viewHeight) {
					cellCost[this.chosenSide] = this.cellHeads[this.cellY[this.chosenSide] - this.viewY + 1][this.cellX[this.chosenSide] - this.viewX + 1];
					this.cellHeads[this.cellY[this.chosenSide] - this.viewY + 1][this.cellX[this.chosenSide] - this.viewX + 1] = (short)this.chosenSide;
				}
			}
		}
	}

	/**
	 * Recomputes a side's capacity (effectTable[side][3]) and total demand (effectTable[side][2]),
	 * then marks units in id order as supplied until capacity runs out.
	 */
	final void allocateUnits(int side) {
		// The old capacity is kept only for the side being compared against lastState, so a rise
		// can clear cellFlags[8].
		short previousCost = this.currentSide == this.map.lastState ? this.map.effectTable[side][3] : (short) 0;
		this.map.effectTable[side][3] = 0;
		this.map.effectTable[side][2] = 0;

		int unit;
		for (unit = side * 50 + 1; unit <= (side + 1) * 50; ++unit) {
			// (v + 1) & 255 > 1 excludes both 0 and -1, so only states other than empty and -1
			// count.
			if ((this.unitState[unit + 5454] + 1 & 255) > 1) {
				if ((this.unitState[unit + 5656] == 1 || this.unitState[unit + 5656] == 9) && (this.unitState[unit + 6060] & 1) == 0) {
					this.map.effectTable[side][3] += this.costs[side];
				}

				this.map.effectTable[side][2] += this.costTable[this.tableOffsets[61] + this.unitState[unit + 5656]];
			}
		}

		if (this.currentSide == this.map.lastState && previousCost < this.map.effectTable[side][3]) {
			this.stats.cellFlags[8] = 0;
		}

		int totalCost = 0;

		for (unit = side * 50 + 1; unit <= (side + 1) * 50; ++unit) {
			if ((this.unitState[unit + 5454] + 1 & 255) > 1) {
				// Greedy by id: a later cheaper unit can still fit after an earlier expensive one
				// is refused.
				if (this.costTable[this.tableOffsets[61] + this.unitState[unit + 5656]] + totalCost <= this.map.effectTable[side][3]) {
					this.unitState[unit + 7171] = 1;
					totalCost += this.costTable[this.tableOffsets[61] + this.unitState[unit + 5656]];
				} else {
					this.unitState[unit + 7171] = 0;
				}
			}
		}

	}

	/**
	 * Rebuilds the coarse 8x8 bucket lists, one per group; coordinates are shifted right by 4, so
	 * each bucket covers 16 units of position. Any exception leaves the lists partly built.
	 */
	final void buildBuckets() {
		int s = 0;

		try {
			for (; s < 5; ++s) {
				for (int row = 0; row < 8; ++row) {
					for (int col = 0; col < 8; ++col) {
						this.cellHeads2[s][row][col] = -1;
					}
				}
			}

			for (s = 0; s < 4; ++s) {
				// Groups 0 and 1 read the first position and alive blocks; groups 2 and 3 read the
				// blocks at 5252, 5353 and 5454.
				int xStart = s < 2?0:5252;
				int yStart = s < 2?101:5353;
				int aliveStart = s < 2?1616:5454;

				for (int unit = this.costTable[this.tableOffsets[10] + s]; unit <= this.costTable[this.tableOffsets[11] + s]; ++unit) {
					if ((this.unitState[aliveStart + unit] + 1 & 255) > 1) {
						int px = this.unitState[xStart + unit]>>4;
						int py = this.unitState[yStart + unit]>>4;
						// Bucket links store the id relative to the group's first id, so a group
						// fits in byte slots.
						int slot = unit - this.costTable[this.tableOffsets[10] + s];
						this.bucketNext[s][slot] = this.cellHeads2[s][py][px];
						this.cellHeads2[s][py][px] = (byte)slot;
					}
				}
			}
		} catch (Exception ignored) {
		}

	}

	/**
	 * Applies one upgrade by id; several ids call markPending to queue follow-up ids, and ids
	 * outside 0..47 do nothing.
	 */
	final void applyBonus(int id) {
		switch(id) {
		case 0:
			this.defenseTable[2][1] += 2;
			this.defenseTable[2][3] += 2;
			this.defenseTable[2][5] += 2;
			markPending(1);
			break;
		case 1:
			this.scores[0][1] /= 3;
			break;
		case 2:
			this.costCaps[2][1] -= 2;
			break;
		case 3:
			this.costCaps[0][1] += 2;
			this.defenseTable[4][1] += 2;
			break;
		case 4:
			this.costCaps[0][16] += 4;
			this.defenseTable[4][3] += 4;
			break;
		case 5:
			++this.stats.comboTable[1];
			markPending(6);
			break;
		case 6:
			this.counters[3] = 7;
			// Swaps type 18 for type 7 in both live units and the type list, so units built later
			// also get the new type.
			for(int unit = 1; unit <= 100; ++unit) {
				if(this.unitState[unit + 2323] == 18) {
					this.unitState[unit + 2323] = 7;
				}
			}

			for(int type = this.tableOffsets[118]; type < this.tableOffsets[119]; ++type) {
				if(this.costTable[type] == 18) {
					this.costTable[type] = 7;
				}
			}
			break;
		case 7:
			this.costCaps[0][11] += 5;
			this.costCaps[0][13] += 8;
			this.defenseTable[4][11] += 5;
			this.defenseTable[4][17] += 5;
			this.defenseTable[4][9] += 5;
			break;
		case 8:
			int n;
			int pow;
			int unit;

			for(unit = 1; unit <= 50; ++unit) {
				// Re-maps each chosen unit's +1212 value through the tables selected by bit 0 of
				// +404; the 0x403f mask picks which types are affected.
				if((1 << this.unitState[unit + 2323] & 0x403f) == 0) {
					pow = this.unitState[unit + 404] & 1;
					n = this.defenseTable[0][this.unitState[unit + 2323]];
					this.unitState[unit + 1212] = this.costTable[this.costTable[this.tableOffsets[(pow<<1) + 20] + n] + this.tableOffsets[pow + 25] + this.unitState[unit + 1212]];
				}
			}

			this.defenseTable[0][7] -= 1;
			this.defenseTable[0][18] -= 1;
			this.defenseTable[0][9] -= 1;
			this.defenseTable[0][11] -= 1;
			this.defenseTable[0][17] -= 1;
			this.defenseTable[0][13] -= 1;
			this.defenseTable[0][16] -= 1;
			markPending(9);
			markPending(10);
			markPending(11);
			markPending(12);
			break;
		case 9:
			this.defenseTable[2][7] += 2;
			this.defenseTable[2][18] += 2;
			this.defenseTable[2][9] += 2;
			this.defenseTable[2][11] += 2;
			this.defenseTable[2][17] += 2;
			this.defenseTable[2][13] += 2;
			this.defenseTable[2][16] += 2;
			break;
		case 10:
			this.scores[0][0] /= 3;
			break;
		case 11:
			this.costCaps[2][11] -= 2;
			this.costCaps[2][13] -= 2;
			break;
		case 12:
			this.counters[5] = 11;
			for(unit = 1; unit <= 100; ++unit) {
				if(this.unitState[unit + 2323] == 17) {
					this.unitState[unit + 2323] = 11;
				}
			}

			this.stats.slotIconIds[5]++;

			for(int type = this.tableOffsets[118]; type < this.tableOffsets[119]; ++type) {
				if(this.costTable[type] == 17) {
					this.costTable[type] = 11;
				}
			}
			break;
		case 13:
			this.stats.comboTable[2]++;
			markPending(14);
			break;
		case 14:
			this.costCaps[0][21] += 10;
			this.costCaps[1][21] += 2;
			this.defenseTable[3][16] += 2;
			this.defenseTable[4][13] += 5;
			break;
		case 15:
			this.costs[0] = 8;
			allocateUnits(0);
			break;
		case 16:
			this.armorTable[0] = 9;
			break;
		case 17:
			this.map.upgradeCounts[0] += 2;
			this.stats.formationSlots[15]++;
			this.dataBlockB[15] = (byte)(this.stats.multipliers[0] = 20);
			break;
		case 18:
			this.stats.comboTable[0]++;
			break;
		case 19:
			this.attackTable[1] = 7;
			break;
		case 20:
			this.attackTable[2] = 7;
			break;
		case 21:
			this.maxHealth[0] = 120;
			break;
		case 22:
			this.durations[0] = 30;
			break;
		case 23:
			this.stats.bonus[0] = 25;
			break;
		case 24:
			++this.defenseTable[2][0];
			++this.defenseTable[2][2];
			++this.defenseTable[2][4];
			++this.defenseTable[2][14];
			break;
		case 25:
			this.scores[1][1] /= 3;
			break;
		case 26:
			++this.costCaps[0][0];
			++this.costCaps[0][2];
			++this.costCaps[0][3];
			++this.defenseTable[4][0];
			++this.defenseTable[4][4];
			break;
		case 27:
			for(unit = 51; unit <= 100; ++unit) {
				if((1 << this.unitState[unit + 2323] & 0x403f) != 0) {
					pow = this.unitState[unit + 404] & 1;
					n = this.defenseTable[0][this.unitState[unit + 2323]];
					this.unitState[unit + 1212] = this.costTable[this.costTable[this.tableOffsets[(pow<<1) + 20] + n] + this.tableOffsets[pow + 25] + this.unitState[unit + 1212]];
				}
			}

			--this.defenseTable[0][0];
			--this.defenseTable[0][2];
			--this.defenseTable[0][4];
			--this.defenseTable[0][14];
			break;
		case 28:
			++this.costCaps[1][15];
			++this.defenseTable[3][2];
			++this.defenseTable[1][2];
			break;
		case 29:
			markPending(30);
			break;
		case 30:
			this.costCaps[0][3] += 2;
			this.costCaps[1][3] += 2;
			this.defenseTable[1][14] += 2;
			this.defenseTable[3][14] += 2;
			this.defenseTable[1][4] += 2;
			this.defenseTable[4][4] += 2;
			break;
		case 31:
			++this.costCaps[0][4];
			++this.costCaps[0][5];
			++this.defenseTable[4][6];
			++this.defenseTable[4][8];
			break;
		case 32:
			for(unit = 51; unit <= 100; ++unit) {
				if((1 << this.unitState[unit + 2323] & 0x403f) == 0) {
					pow = this.unitState[unit + 404] & 1;
					n = this.defenseTable[0][this.unitState[unit + 2323]];
					this.unitState[unit + 1212] = this.costTable[this.costTable[this.tableOffsets[(pow<<1) + 20] + n] + this.tableOffsets[pow + 25] + this.unitState[unit + 1212]];
				}
			}

			--this.defenseTable[0][6];
			--this.defenseTable[0][8];
			--this.defenseTable[0][10];
			--this.defenseTable[0][15];
			--this.defenseTable[0][12];
			markPending(33);
			markPending(34);
			markPending(35);
			break;
		case 33:
			++this.defenseTable[2][6];
			++this.defenseTable[2][8];
			++this.defenseTable[2][10];
			++this.defenseTable[2][15];
			++this.defenseTable[2][12];
			break;
		case 34:
			this.scores[1][0] /= 3;
			break;
		case 35:
			this.costCaps[2][12] -= 2;
			this.costCaps[2][14] -= 2;
			break;
		case 36:
			this.costTable[this.tableOffsets[52] + 10] = 15;
			break;
		case 37:
			markPending(38);
			break;
		case 38:
			this.costCaps[0][20] += 2;
			this.costCaps[1][20] += 2;
			this.defenseTable[1][12] += 2;
			break;
		case 39:
			this.costs[1] = 8;
			allocateUnits(1);
			break;
		case 40:
			this.armorTable[1] = 9;
			break;
		case 41:
			this.randomTileKinds = 2;
			break;
		case 42:
			this.randomTileKinds = 3;
			break;
		case 43:
			this.attackTable[4] = 7;
			break;
		case 44:
			this.attackTable[5] = 7;
			break;
		case 45:
			this.maxHealth[1] = 120;
			break;
		case 46:
			this.durations[1] = 30;
			break;
		case 47:
			this.stats.bonus[1] = 25;
		}

	}

	/**
	 * Builds this tick's marks in layer 1 from scratch, then ORs them into layer 0, so layer 0
	 * keeps everything marked so far.
	 */
	final void refreshThreatMap() {
		int j;
		for(j = 0; j < 4; ++j) {
			for(int i = 0; i < 128; ++i) {
				this.map.threatMap[1][j][i] = 0;
			}
		}

		int unit;
		for(unit = this.map.lastState * 50 + 1; unit <= (this.map.lastState + 1) * 50; ++unit) {
			if(this.unitState[unit + 1616] != 0) {
				markThreatRange(this.unitState[unit + 0], this.unitState[unit + 101], this.defenseTable[1][this.unitState[unit + 2323]]);
			}
		}

		// Unlike the loop above, this range starts at side*50 and so also includes the last unit
		// of the previous block.
		for(unit = (this.map.lastState ^ 1) * 50; unit <= ((this.map.lastState ^ 1) + 1) * 50; ++unit) {
			if(this.unitState[unit + 1616] != 0 && (this.unitState[unit + 2828] & 7) != 0) {
				markThreatRange(this.unitState[unit + 0], this.unitState[unit + 101], 0);
			}
		}

		for(unit = this.map.lastState * 50 + 1; unit <= (this.map.lastState + 1) * 50; ++unit) {
			if(this.unitState[unit + 5454] != 0) {
				markThreatRange(this.unitState[unit + 5252], this.unitState[unit + 5353], damageTable[this.unitState[unit + 5656]]);
			}
		}

		for(unit = (this.map.lastState ^ 1) * 50; unit <= ((this.map.lastState ^ 1) + 1) * 50; ++unit) {
			if(this.unitState[unit + 5454] != 0 && this.unitState[unit + 5757] != 0) {
				markArea(this.unitState[unit + 6363], this.unitState[unit + 6464], this.map.textTable[18][this.unitState[unit + 5656]], this.map.textTable[19][this.unitState[unit + 5656]]);
			}
		}

		// A pending area stays marked for 13 refreshes in a row and is then disabled by setting
		// pendingRounds to -1.
		if(this.pendingRounds >= 0) {
			markThreatRange(this.pendingX, this.pendingY, this.pendingRange);
			++this.pendingRounds;
			if(this.pendingRounds >= 13) {
				this.pendingRounds = -1;
			}
		}

		for(j = 0; j < 4; ++j) {
			for(int i = 0; i < 128; ++i) {
				this.map.threatMap[0][j][i] |= this.map.threatMap[1][j][i];
			}
		}

	}

	/**
	 * Pushes a single unit onto the front of its bucket list without a full rebuild; a positive id
	 * uses groups 0 and 1, a negated id uses groups 2 and 3.
	 */
	final void linkBucket(int unit) {
		int side;
		int px;
		int py;
		// negative ids refer to the second unit block
		if(unit > 0) {
			side = (unit - 1) / 50;
			px = this.unitState[unit + 0]>>4;
			py = this.unitState[unit + 101]>>4;
		} else {
			unit *= -1;
			side = (unit - 1) / 50 + 2;
			px = this.unitState[unit + 5252]>>4;
			py = this.unitState[unit + 5353]>>4;
		}

		int slot = unit - this.costTable[this.tableOffsets[10] + side];
		this.bucketNext[side][slot] = this.cellHeads2[side][py][px];
		this.cellHeads2[side][py][px] = (byte)slot;
	}

	final short getCachedValue(int slot) {
		return this.cache[slot];
	}



}
