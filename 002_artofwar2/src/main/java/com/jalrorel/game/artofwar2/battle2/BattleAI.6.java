/*
 * Runs one battle tick for both sides over a column-wise state array, in which each attribute is a
 * block of 101 entries. Ids 1 to 100 are units, and side s owns s*50+1 to s*50+50; a negative id
 * selects an entry in the blocks from 5252 upward, and those entries have a width and a height.
 * runTurn2 drives the tick: it walks each side's entries for delays, production queues and
 * upgrades, then runs the timer, unit and grid updates and increments game.currentTick. Most
 * methods read unitIndex, side and abilityIndex from fields, so callers set these first. Per-type
 * data comes from mapCols and rangeBounds, each sliced by an offset table, and a type is in a
 * class when its bit is set in masks such as 0x403f or 0x1c000.
 */
package com.jalrorel.game.artofwar2.battle2;

public final class BattleAI {
	/**
	 * Bit per research item id, set in runTurn2 when that item finishes.
	 */
	long usedMask;
	/**
	 * Gets bits from markPending, but only those not already set in bitsHigh.
	 */
	long availableMask;
	long bitsHigh;
	int focusIndex;
	byte viewLeft;
	BattleScreen battle;
	/**
	 * Counts up by one per tick from zero and parks at -1 once it reaches 200; a negative value
	 * stays there.
	 */
	int actionDelay;
	int side;
	int unitIndex;
	int abilityIndex;
	int currentLimit;
	int moveCount;
	/**
	 * [0] holds the column and [1] the row of each unit's path nodes, indexed by unit and then by
	 * the step counter in block 1010.
	 */
	byte[][][] pathNodes;
	byte cursorCol;
	private int freeTileX;
	private int freeTileY;
	private int opponentSide;
	private int attackX;
	private int counterA;
	byte cursorRow;
	private int attackY;
	private int attackUnit;
	byte phase;
	byte mode;
	byte subMode;
	byte stepFlag;
	byte[] ammoCount;
	byte[] rechargeTimes;
	byte[][][] heightMap;
	byte[] alive;
	byte[][][] layerMap;
	byte[] facingTable;
	byte[] defenseMap;
	byte[] unitFlags;
	byte[] slotTypes;
	byte[] slotLevels;
	byte[] techLevels;
	byte[] techFlags;
	/**
	 * Production queue slots 0 to 59: targetGroup owns the slot, cooldown names the item and
	 * lifeTimer counts how many remain; chooseTarget reads the three together.
	 */
	byte[] cooldown;
	byte[] lifeTimer;
	byte[] targetGroup;
	byte[] queueState;
	byte[] buildTimeScale;
	byte[] levelA;
	byte[] sideScale;
	byte[] lastUsed;
	/**
	 * Spatial lists over 16x16 position cells: bucketHead[t][row][col] is the first local index
	 * and bucketLink[t] holds the next links, ended by -1; t is 0 or 1 for each side's units and 2
	 * or 3 for each side's negative-id entries.
	 */
	private byte[][][] bucketHead;
	private byte[][] bucketLink;
	private short[][] spriteSizes;
	GameState game;
	private byte[] mapCols;
	private short[] mapColsIndex;
	private short[] rangeBounds;
	private short[] rangeIndex;
	// Unit attributes stored column-wise: each attribute occupies a block of 101 entries, indexed by unit
	private byte[] cellState;
	/**
	 * Per side, entry 0 is checked against 50 (or a chapter cap) before an item starts, and entry
	 * 4 is a pool that the AI spends and runTurn2 refills.
	 */
	private short[][] countPerLane;
	private byte[][] classAttrs;
	/**
	 * Grid indexed [row][col]; tryMove treats 0 and 121 to 123 as free, writes 0x7f when it claims
	 * a cell and reads other values as unit ids.
	 */
	private short[][] cellIndex;

	/**
	 * Moves the current unit one node along its path, or refuses. The next cell must be free, or
	 * hold an opposing unit whose type is in 0x403f and whose 2828 bit 8 is clear, while the
	 * mover's type is in 0x3f80; otherwise abortMove runs and true is returned. The step completes
	 * only once body facing (404) equals desired facing (707), so a turning unit returns false and
	 * retries on a later tick.
	 */
	private boolean tryMove() {
		short tile = cellIndex[pathNodes[1][unitIndex][cellState[unitIndex + 1010]]][pathNodes[0][unitIndex][cellState[unitIndex + 1010]]];
		if (tile != 0 && (tile < 121 || tile > 123)) {
			if (tile <= (side ^ 1) * 50 || tile > ((side ^ 1) + 1) * 50 || (1 << cellState[tile + 2323] & 0x403f) == 0
					|| (1 << cellState[unitIndex + 2323] & 0x3f80) == 0 || (cellState[tile + 2828] & 8) != 0) {
				abortMove();
				return true;
			}
			// Flags the occupant so a second mover cannot share it, and copies its 4949 value into
			// the mover's 5050.
			cellState[tile + 2828] |= 8;
			cellState[unitIndex + 5050] = cellState[tile + 4949];
		}
		// When already facing, a new desired facing comes from a 3x3 table keyed by the step
		// delta: +1 column and 0 rows read entry (1+1)*3 + 0+1 = 7.
		if (cellState[unitIndex + 404] == cellState[unitIndex + 707]) {
			cellState[unitIndex + 707] = mapCols[mapColsIndex[3] + (pathNodes[0][unitIndex][cellState[unitIndex + 1010]] - cellState[unitIndex + 0] + 1) * 3
					+ pathNodes[1][unitIndex][cellState[unitIndex + 1010]] - cellState[unitIndex + 101] + 1];
		}
		if (cellState[unitIndex + 404] != cellState[unitIndex + 707]) {
			updateDirection(0);
		}
		// Turning may have finished this tick; only then is the cell claimed, the step counter
		// advanced and flag 0x10 set.
		if (cellState[unitIndex + 404] == cellState[unitIndex + 707]) {
			if (tile == 0 || (tile >= 121 && tile <= 123)) {
				cellState[unitIndex + 5050] = (byte)tile;
				cellIndex[pathNodes[1][unitIndex][cellState[unitIndex + 1010]]][pathNodes[0][unitIndex][cellState[unitIndex + 1010]]] = 0x7f;
			}
			cellState[unitIndex + 1010]++;
			cellState[unitIndex + 2828] |= 0x10;
			checkAdvance();
		}
		return false;
	}

	/**
	 * Makes the current unit's decision for this tick. Flag 0x20 in block 2929 marks the unit as
	 * done: its state is reset and true is returned, both at entry and after the player-side
	 * checks that may set the flag. Otherwise it returns false, in some cases after choosing an
	 * attack target.
	 */
	private boolean handleTurn() {
		boolean result;
		if ((cellState[2929 + unitIndex] & 0x20) != 0) {
			resetUnitState(game.playerSide != side);
			result = true;
		} else {
			if (cellState[1919 + unitIndex] != 0) {
				activateSlot(0);
			} else if (cellState[0 + unitIndex] == cellState[1717 + unitIndex] && cellState[101 + unitIndex] == cellState[1818 + unitIndex]) {
				cellState[1515 + unitIndex] = 0;
				if (cellState[4545 + unitIndex] > 0 && (1 << cellState[2323 + unitIndex] & 0x1c000) == 0) {
					setPatrol();
				}
			}
			planMoves();
			// Player side only: within range (moveCount up to classAttrs row 1, or row 3 for
			// 0x1c000 types) of a unit target 1 to 100, a type with a successor in the table at
			// mapColsIndex[52] tries placeUnit at its destination, and a nonzero result finishes
			// the unit.
			if (side == game.playerSide) {
				if (moveCount <= classAttrs[(1 << cellState[2323 + unitIndex] & 0x1c000) == 0 ? 1 : 3][cellState[2323 + unitIndex]]
						&& cellState[unitIndex + 1919] != 0 && cellState[unitIndex + 1919] <= 100) {
					if (mapCols[mapColsIndex[52] + cellState[2323 + unitIndex]] >= 0 && rangeBounds[rangeIndex[4] + cellState[2323 + unitIndex]] > 1) {
						opponentSide = side ^ 1;
						if (cellState[unitIndex + 1919] < 0 || placeUnit(cellState[unitIndex + 1717], cellState[unitIndex + 1818], rangeBounds[rangeIndex[4] + cellState[2323 + unitIndex]], 5, 0) != 0) {
							cellState[2929 + unitIndex] |= 0x20;
						}
					}
				} else if ((1 << cellState[2323 + unitIndex] & 0x1c000) != 0) {
					cellState[2929 + unitIndex] |= 0x20;
				}
			}
			if ((cellState[2929 + unitIndex] & 0x20) != 0) {
				resetUnitState(game.playerSide != side);
				result = true;
			} else {
				// The path is used up (step counter at the length in 1111) short of the
				// destination, with moveCount over currentLimit; row is passed before column.
				if (cellState[unitIndex + 1010] >= cellState[1111 + unitIndex] && (cellState[unitIndex + 0] != cellState[unitIndex + 1717] || cellState[unitIndex + 101] != cellState[unitIndex + 1818]) && moveCount > currentLimit) {
					selectAttackTarget(cellState[unitIndex + 101], cellState[unitIndex + 0], cellState[unitIndex + 1818], cellState[unitIndex + 1717]);
				}
				result = false;
			}
		}
		return result;
	}

	/**
	 * Returns the 3-bit direction toward the target of slot index, read from block 1919 +
	 * index*101. A target over 100 means the unit's own destination, 1 to 100 is a unit id, and
	 * zero or negative is negated into the 5252 blocks. For slot kinds marked 3 in the table at
	 * mapColsIndex[48], the unit's own coordinate is clamped into the entry's span, from 6363 (or
	 * 6464) to start plus width (or height) minus 1, so the direction aims at the nearest edge. An
	 * offset beyond 15 on either axis gives 0.
	 */
	private int computeDiff(int index) {
		int unitState = cellState[index * 101 + 1919 + unitIndex];
		boolean towardsBuilding = index != 0 && mapCols[mapColsIndex[48] + mapCols[mapColsIndex[34] + cellState[unitIndex + 2323] * 3 + index - 1]] == 3;
		int diff;
		if (unitState > 100) {
			diff = cellState[unitIndex + 1717];
		} else if (unitState > 0) {
			diff = cellState[unitState + 0];
		} else if (towardsBuilding) {
			diff = clamp(cellState[unitIndex + 0], cellState[-unitState + 6363],
					cellState[-unitState + 6363] + game.unitSize[18][cellState[-unitState + 5656]] - 1);
		} else {
			diff = cellState[-unitState + 5252];
		}
		diff -= cellState[unitIndex + 0];
		int i;
		if (unitState > 100) {
			i = cellState[unitIndex + 1818];
		} else if (unitState > 0) {
			i = cellState[unitState + 101];
		} else if (towardsBuilding) {
			i = clamp(cellState[unitIndex + 101], cellState[-unitState + 6464],
					game.unitSize[19][cellState[-unitState + 5656]] + cellState[-unitState + 6464] - 1);
		} else {
			i = cellState[-unitState + 5353];
		}
		i = i - cellState[unitIndex + 101];
		int directionIndex;
		// The 31x31 table is centred on the unit: dx 0 and dy -3 read 12*31 + 15 = 387 past the
		// table start.
		if (Math.abs(diff) <= 15 && Math.abs(i) <= 15) {
			directionIndex = mapCols[(i + 15) * 31 + mapColsIndex[4] + diff + 15] & 7;
		} else {
			directionIndex = 0;
		}
		return directionIndex;
	}

	/**
	 * Runs three slots, each with its target in 2020 + a*101, its counter in 2525 + a*101 and its
	 * facings in 404/707 + a*101; the shared abilityIndex field is left at 3.
	 */
	private void updateSlots() {
		for (abilityIndex = 0; abilityIndex < 3; ++abilityIndex) {
			// A slot with a target but a zero counter is started, and activateSlot gets slot
			// number a + 1.
			if (cellState[2020 + abilityIndex * 101 + unitIndex] != 0 && cellState[2525 + abilityIndex * 101 + unitIndex] == 0) {
				activateSlot(abilityIndex + 1);
			}
			if (cellState[2020 + abilityIndex * 101 + unitIndex] != 0) {
				if ((abilityIndex > 0 || cellState[1414 + unitIndex] == 0) && cellState[abilityIndex * 101 + 404 + unitIndex] != cellState[abilityIndex * 101 + 707 + unitIndex]) {
					updateDirection(abilityIndex);
				}
				if ((cellState[2828 + unitIndex] & 1 << abilityIndex) != 0) {
					byte slotType = mapCols[mapColsIndex[34] + cellState[2323 + unitIndex] * 3 + abilityIndex];
					// The fire rule comes from the slot kind. With table 46 at zero, it fires
					// once, when the counter equals table 45; otherwise it fires at counter %
					// table45 == 1 below the table 46 limit, so 4 and 12 fire at 1, 5 and 9; kind
					// 14 also fires at 2.
					if ((mapCols[mapColsIndex[46] + slotType] == 0 && cellState[abilityIndex * 101 + 2525 + unitIndex] == mapCols[mapColsIndex[45] + slotType]) || (mapCols[mapColsIndex[46] + slotType] != 0 && cellState[abilityIndex * 101 + 2525 + unitIndex] % mapCols[mapColsIndex[45] + slotType] == 1 && cellState[abilityIndex * 101 + 2525 + unitIndex] < mapCols[mapColsIndex[46] + slotType]) || (slotType == 14 && cellState[abilityIndex * 101 + 2525 + unitIndex] == 2)) {
						spawnBattleObject(cellState[unitIndex + 0], cellState[unitIndex + 101], cellState[unitIndex + 202],
								cellState[unitIndex + 303], cellState[2020 + 101 * abilityIndex + unitIndex], unitIndex, slotType, cellState[3232 + 101 * abilityIndex + unitIndex], 0, -1);
					}
				}
			}
			// An idle secondary slot of a type outside 0x1c000 turns back to the body facing.
			if (abilityIndex > 0 && (0x1c000 >> cellState[2323 + unitIndex] & 1) == 0 && cellState[abilityIndex * 101 + 2020 + unitIndex] == 0 && (cellState[2828 + unitIndex] & 1 << abilityIndex) == 0) {
				cellState[abilityIndex * 101 + 707 + unitIndex] = cellState[404 + unitIndex];
				if (cellState[abilityIndex * 101 + 707 + unitIndex] != cellState[abilityIndex * 101 + 404 + unitIndex]) {
					updateDirection(abilityIndex);
				}
			}
		}
		// With 202 and 303 both zero, 2424 cycles 0 to classAttrs[0][type] - 1, for example
		// 0,1,2,3,0 for 4; otherwise it holds -1.
		if (cellState[unitIndex + 202] == 0 && cellState[unitIndex + 303] == 0) {
			cellState[2424 + unitIndex] = (byte)((cellState[2424 + unitIndex] + 1) %
					classAttrs[0][cellState[2323 + unitIndex]]);
		} else {
			cellState[2424 + unitIndex] = -1;
		}
		if (focusIndex != -1) {
			cellState[4949 + unitIndex] = 0;
			applyAreaEffect(cellState[unitIndex + 0], cellState[unitIndex + 101]);
		}
	}

	/**
	 * Bit must be 0 to 63.
	 */
	private void markPending(int bit) {
		if ((bitsHigh & (1L << bit)) == 0) {
			availableMask |= 1L << bit;
		}
	}

	/**
	 * Runs one simulation tick. A zero 5454 skips an entry; -1 bumps 6565 and, at 2, replaces the
	 * entry through removeUnit and placeUnit. The global updates run after the loop and the tick
	 * increments last, so every modulo test in the loop sees the same tick.
	 */
	private void runTurn2() {
		for (side = 0; side < 2; ++side) {
			final byte levelAtSide = levelA[side];
			int levelCounter = levelAtSide;
			for (unitIndex = side * 50 + 1; unitIndex <= (side + 1) * 50; ++unitIndex) {
				if (cellState[5454 + unitIndex] != 0) {
					if (cellState[unitIndex + 5454] == -1) {
						cellState[6565 + unitIndex]++;
						if (cellState[unitIndex + 6565] == 2) {
							removeUnit(unitIndex);
							placeUnit(cellState[5252 + unitIndex], cellState[unitIndex + 5353], (byte) 0, (byte) 0,
									mapCols[mapColsIndex[64] + cellState[unitIndex + 5656]]);
						}
					} else if (!checkDelay()) {
						byte tickKind = mapCols[mapColsIndex[60] + cellState[5656 + unitIndex]];
						if (tickKind >= 0) {
							tickUnit(tickKind);
						}
						if (mapCols[mapColsIndex[94] + cellState[5656 + unitIndex]] % 3 > 0) {
							tryAttack();
						}
						// Kinds 4 and 12 research the item in 6868: 6565 grows every fourth tick
						// until it reaches 6767, then the upgrade applies, and if the screen has
						// this entry selected the cursor moves to a free cell, or stays where it
						// is when none is found.
						if ((cellState[5656 + unitIndex] == 4 || cellState[5656 + unitIndex] == 12) && cellState[6868 + unitIndex] >= 0) {
							if ((game.currentTick & 3) == 0) {
								cellState[6565 + unitIndex]++;
							}
							if (cellState[unitIndex + 6565] >= cellState[unitIndex + 6767]) {
								cellState[6565 + unitIndex] = cellState[unitIndex + 6868];
								applyTechUpgrade(cellState[unitIndex + 6868]);
								usedMask |= 1L << cellState[unitIndex + 6868];
								cellState[6868 + unitIndex] = -1;
								if (-battle.baseOffset == unitIndex) {
									battle.curLevel = battle.cursorIndex;
									battle.cursorIndex = battle.findFreeCell(battle.cursorIndex, 1);
									if (battle.cursorIndex < 0) {
										battle.cursorIndex = battle.curLevel;
									}
									battle.dragging = true;
								}
							}
						}
						// AI side, group 0 kinds, once per 128 ticks: income joins pool 4, bounded
						// to 0..30000, and shrinks to 70% for the next entry this tick, so levelA
						// 10 gives 10, 7, 4, 2, 1, 0.
						if (side != game.playerSide && mapCols[mapColsIndex[94] + cellState[5656 + unitIndex]] == 0 && (game.currentTick & 0x7f) == 127) {
							countPerLane[side][4] = (short)clamp(countPerLane[side][4] + levelCounter, 0, 30000);
							levelCounter = levelCounter * 7 / 10;
							if (side == game.focusSide) {
								battle.cooldowns[7] = 0;
							}
						}
					}
				}
			}
		}
		updateEffectTimers();
		updateSlotTimers();
		updateUnits(true);
		rebuildCellGrid();
		++game.currentTick;
		if (actionDelay >= 0) {
			++actionDelay;
			if (actionDelay >= 200) {
				actionDelay = -1;
			}
		}
	}

	/**
	 * Unlinks id i from its spatial list. The list is chosen by kind and side, and the cell by the
	 * current position shifted right by 4 (x 37 is column 2), so this must run before the position
	 * changes. The local index subtracts the list base from the table at mapColsIndex[10]. A
	 * matching head is popped, otherwise the walk splices the predecessor's link; the node's own
	 * link is then reset to -1.
	 */
	private void removeFromBucket(int i) {
		int t = 0;
		int x = 0;
		int y = 0;
		if (i > 0) {
			t = ((i - 1) / 50);
			x = ((cellState[i + 0]) >> 4);
			y = ((cellState[i + 101]) >> 4);
		} else {
			i *= -1;
			t = (((i - 1) / 50) + 2);
			x = ((cellState[i + 5252]) >> 4);
			y = ((cellState[i + 5353]) >> 4);
		}
		int j = i - mapCols[mapColsIndex[10] + t];
		if (bucketHead[t][y][x] != j) {
			byte k = bucketHead[t][y][x];
			while (k != -1) {
				if (bucketLink[t][k] == j) {
					bucketLink[t][k] = bucketLink[t][j];
					break;
				}
				k = bucketLink[t][k];
			}
		} else {
			bucketHead[t][y][x] = bucketLink[t][j];
		}
		bucketLink[t][j] = -1;
	}

	/**
	 * Returns true when the entry does nothing else this tick. A pending target in 5555 is
	 * resolved once every 16 ticks, staggered by id, into attackX/attackY before pathfind runs.
	 * Zero in 7171 idles the entry. With bit 0 of 6060 set, 5454 rises every third tick up to the
	 * table 59 limit, compared unsigned, and then the bit clears and tallyGroupCost runs;
	 * otherwise 5454 regains one every 15 ticks up to that limit.
	 */
	private boolean checkDelay() {
		boolean result;
		if (cellState[unitIndex + 5555] != 0 && ((game.currentTick & 15) == (unitIndex & 15))) {
			attackUnit = cellState[unitIndex + 5555];
			attackX = attackUnit > 0 ? (int)cellState[attackUnit + 0] : (int)cellState[-attackUnit + 5252];
			attackY = attackUnit > 0 ? (int)cellState[attackUnit + 101] : (int)cellState[-attackUnit + 5353];
			pathfind(cellState[5252 + unitIndex], cellState[unitIndex + 5353], 7, side);
			cellState[unitIndex + 5555] = 0;
		}
		if (cellState[unitIndex + 7171] == 0) {
			cellState[5757 + unitIndex] = 0;
			cellState[6969 + unitIndex] = -1;
			result = true;
		} else if ((cellState[unitIndex + 6060] & 1) != 0) {
			if ((game.currentTick % 3) == (unitIndex % 3)) {
				cellState[unitIndex + 5454]++;
				if ((cellState[unitIndex + 5454] & 0xff) >= (mapCols[mapColsIndex[59] + cellState[5656 + unitIndex]] & 0xff)) {
					cellState[6060 + unitIndex] &= 0xfe;
					tallyGroupCost((byte) side);
				}
			}
			result = true;
		} else {
			if ((game.currentTick % 15) == (unitIndex % 15)
					&& (cellState[unitIndex + 5454] & 0xff) < (mapCols[mapColsIndex[59] + cellState[5656 + unitIndex]] & 0xff)) {
				cellState[unitIndex + 5454]++;
			}
			result = false;
		}
		return result;
	}

	/**
	 * Produces the item in 6868, with progress in 6565. Build time is table 42 of the resolved
	 * type times buildTimeScale[group]/10, then times (4 - (side + difficulty)/2)/4: base 20,
	 * scale 10, side 1 and difficulty 1 give 20*3/4 = 15.
	 */
	private void tryAttack() {
		if (cellState[unitIndex + 6868] >= 0) {
			byte group = mapCols[mapColsIndex[94] + cellState[5656 + unitIndex]];
			byte unitType = mapCols[mapCols[battle.unitLevels[group] + mapColsIndex[group * 2 + 96]]
					+ mapColsIndex[group * 2 + 95] + cellState[6868 + unitIndex]];
			int buildTime = mapCols[mapColsIndex[42] + lastUsed[unitType]] * buildTimeScale[mapCols[mapColsIndex[94] + cellState[5656 + unitIndex]]] / 10;
			buildTime = buildTime * (4 - (side + battle.difficulty) / 2) / 4;
			// Progress rises on even ticks but is held one short while lane count 0 is at its cap,
			// which is a chapter value for the focus side and 50 otherwise.
			if ((game.currentTick & 1) == 0) {
				++cellState[6565 + unitIndex];
				if (countPerLane[side][0] >= (side == game.focusSide ? mapCols[mapColsIndex[130] + battle.chapter] : (byte)50)
						&& cellState[unitIndex + 6565] >= buildTime) {
					cellState[6565 + unitIndex] = (byte)(buildTime - 1);
				}
			}
			// The unit spawns by the middle of the entry's bottom row and goes to the rally point
			// in 6161/6262 only when that point lies outside the rectangle.
			if (cellState[6565 + unitIndex] >= buildTime) {
				findFreeTile(127, cellState[6363 + unitIndex] + game.unitSize[18][cellState[5656 + unitIndex]] / 2,
					cellState[6464 + unitIndex] + game.unitSize[19][cellState[5656 + unitIndex]] - 1);
				final int newUnit = addUnit(lastUsed[unitType], freeTileX, freeTileY, side, cellState[6666 + unitIndex]);
				if (newUnit > 0 && (cellState[6161 + unitIndex] < cellState[6363 + unitIndex] || cellState[6262 + unitIndex] <
						cellState[6464 + unitIndex] || cellState[6161 + unitIndex] >= cellState[6363 + unitIndex] + game.unitSize[18][cellState[5656 + unitIndex]] ||
						cellState[6262 + unitIndex] >= cellState[6464 + unitIndex] + game.unitSize[19][cellState[5656 + unitIndex]])) {
					cellState[1717 + newUnit] = cellState[6161 + unitIndex];
					cellState[1818 + newUnit] = cellState[6262 + unitIndex];
				}
				chooseTarget();
				if (side == game.focusSide) {
					battle.cooldowns[6] = 0;
				}
			}
		} else if (cellState[6767 + unitIndex] >= 0) {
			chooseTarget();
		}
	}

	/**
	 * Picks the next queue slot. This entry's slots form a run from 6767; from the slot holding
	 * the current item it steps one further, wrapping to the run start. An exhausted slot makes it
	 * scan the run circularly for a positive lifeTimer; if none has one, the run's ownership
	 * clears and 6767 and 6868 become -1.
	 */
	private void chooseTarget() {
		int slot = cellState[unitIndex + 6767];
		if (cellState[unitIndex + 6868] >= 0) {
			int l;
			for (l = cellState[unitIndex + 6767]; l < 60 && targetGroup[l] == unitIndex;
					 ++l, l = (int)(byte)l) {
				if (cooldown[l] == cellState[unitIndex + 6868]) {
					slot = l;
					break;
				}
			}
			if (l < 60 && targetGroup[l] == unitIndex) {
				++slot;
				slot = (int)(byte)slot;
				if (slot >= 60 || targetGroup[slot] != unitIndex) {
					slot = cellState[unitIndex + 6767];
				}
			}
		}
		if (lifeTimer[slot] == 0) {
			int l = slot + 1;
			while (l != slot) {
				if (l < 60 && targetGroup[l] == unitIndex) {
					if (lifeTimer[l] <= 0) {
						l++;
						continue;
					}
				} else {
					// wrap around to the first slot of this unit's queue
					l = cellState[unitIndex + 6767];
					if (lifeTimer[l] <= 0) {
						continue;
					}
				}
				break;
			}
			if (l == slot) {
				slot = -1;
			} else {
				slot = (int)(byte)l;
			}
		}
		if (slot == -1) {
			counterA = cellState[unitIndex + 6767];
			while (counterA < 60 && targetGroup[counterA] == unitIndex) {
				targetGroup[counterA] = 0;
				++counterA;
			}
			cellState[unitIndex + 6868] = -1;
			cellState[unitIndex + 6767] = -1;
		} else {
			cellState[unitIndex + 6868] = cooldown[slot];
			byte group = mapCols[mapColsIndex[94] + cellState[5656 + unitIndex]];
			byte unitType = mapCols[mapCols[battle.unitLevels[group] + mapColsIndex[group * 2 + 96]]
					+ mapColsIndex[group * 2 + 95] + cellState[6868 + unitIndex]];
			// An item starts only below 50 in lane count 0 and, for the AI, when pool 4 covers the
			// cost times sideScale/10; the slot count then drops, along with the displayed count
			// under action 135, never below 0.
			int cost = rangeBounds[lastUsed[unitType] + rangeIndex[5]] * sideScale[side] / 10;
			int unitCount = countPerLane[side][0];
			if (unitCount >= 50 || (side != game.playerSide && countPerLane[side][4] < cost)) {
				cellState[unitIndex + 6868] = -1;
			} else {
				if (side != game.playerSide) {
					countPerLane[side][4] -= cost;
				}
				--lifeTimer[slot];
				if (battle.pendingAction == 135 && -battle.baseOffset == unitIndex) {
					battle.unitCounts[cooldown[slot]] = (byte)Math.max(battle.unitCounts[cooldown[slot]] - 1, 0);
				}
			}
			cellState[6565 + unitIndex] = 0;
		}
	}

	/**
	 * Advances the animation timer in 1313. The index is 1414 + 221 for states 10 and up (12 gives
	 * 233); otherwise it is the type's spriteSizes entry, plus 8 in state 0 for types in mask 15
	 * that have any of 2828's low three bits set. At length frameTimes[12] minus frameTimes[11],
	 * the timer wraps to 0.
	 */
	private void advanceFrame() {
		int l;
		if (cellState[1414 + unitIndex] >= 10) {
			l = cellState[1414 + unitIndex] + 231 - 10;
		} else {
			l = spriteSizes[cellState[2323 + unitIndex]][cellState[1414 + unitIndex]]
				+ ((1 << cellState[2323 + unitIndex] & 15) != 0
				&& cellState[1414 + unitIndex] == 0 && (cellState[2828 + unitIndex] & 7) != 0
				? 8 : 0);
		}
		if (cellState[1313 + unitIndex] >= game.frameTimes[12][l] - game.frameTimes[11][l]) {
			cellState[1313 + unitIndex] = 0;
			// A 1616 of zero or below releases the unit; state 3 instead changes the type through
			// the table at mapColsIndex[52] and clears 2929 bits 0x20 and 0x40.
			if (cellState[1616 + unitIndex] <= 0) {
				releaseUnit(unitIndex);
			} else if (cellState[1414 + unitIndex] == 3) {
				cellState[2323 + unitIndex] = mapCols[mapColsIndex[52] + cellState[2323 + unitIndex]];
				cellState[2929 + unitIndex] &= 0x9f;
				cellState[1414 + unitIndex] = 0;
				// Only type 14 is in both masks; its body facing moves to slot 1 and the body
				// facings reset to 0.
				if ((0x403f >> cellState[2323 + unitIndex] & 1) != 0 && (0x1c000
						>> cellState[2323 + unitIndex] & 1) != 0) {
					cellState[unitIndex + 505] = cellState[unitIndex + 808] = cellState[404 + unitIndex];
					cellState[707 + unitIndex] = 0;
					cellState[404 + unitIndex] = 0;
				}
				if (side == game.focusSide && (cellState[2929 + unitIndex] & 1) != 0) {
					battle.updateSideFlags();
				}
			}
		} else {
			++cellState[1313 + unitIndex];
		}
	}
}
