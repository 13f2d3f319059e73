package com.jalrorel.game.artofwar2.s0;

import java.util.Random;

public final class BattleAi {

	private static final int MAX_PROJECTILES = 50;

	private static final int SEARCH_RANGE = 127;

	// Missiles live in a ring buffer of 400 slots starting at missileStart
	int missileStart;
	int missileCount;
	byte status;
	byte aiEnabled;
	Random random;
	BattleScreen stats;
	int pendingAlert;
	int side;
	int unitIndex;
	int targetRange;
	int reachValue;
	byte viewHeight;
	byte subStatus;
	private byte segmentCount;
	private byte moveCost;
	private byte stepSegment;
	private int scanX;
	private int scanY;
	private int scanKind;
	private int nodeIndex;
	private int objectIndex;
	private int bestDistance;
	private int dist;
	private int candX;
	private int candY;
	private int deltaX;
	private int deltaY;
	private int minX;
	private int maxX;
	private int minY;
	private int maxY;
	private int targetX;
	private int currentMissile;
	private int auxCounter;
	byte viewX;
	private int targetY;
	private int targetId;
	private int attackArc;
	byte viewY;
	byte direction;
	short[] missileQueue = new short[400];
	byte[] scores2;
	byte[] missileCol;
	byte[] missileRow;
	byte[] missileX;
	byte[] missileY;
	byte[] missileShooter;
	byte[] missileTarget;
	byte[] missileOwner;
	byte[] missileDx;
	byte[] missileDy;
	byte[] missileDir;
	byte[] missileAge;
	byte[] missileTime;
	byte[] missilePower;
	byte[] missileType;
	byte[][][] missileTrail;
	byte[] unitFlags;
	byte[] groupFlags;
	byte[] rowMarks;
	byte[] columnMarks;
	byte[] viewMarks;
	int[] moveLimits;
	private byte[] corpseRange;
	private short[] corpseBase;
	private byte[][][] cellHeads;
	private byte[][] cellNext;
	private boolean[] pathOpen;
	private byte[][] pathCells;
	private short[] cache;			// first sprite frame of each effect stage
	GameScreen world;
	private byte[] defenseTable;
	private short[] tableOffsets;
	private short[] objectRanges;
	private short[] rangeOffsets;
	private byte[] unitState;
	private byte[][] effectSlots;
	private byte[][] effectHeads;
	private byte[][] unitTypeStats;
	private byte[][] rangeTable;
	private short[][] tileObjects;
	private byte[][] head;
	private byte[] nextLinks;
	private byte[][] spawnSlots;

	private void spawnUnitAt(byte col, byte row, byte offsetX, byte offsetY, byte stage) {
		// Slot 0 is never handed out, because a zero in nextLinks marks the end of a chain;
		// oldestSlot 0 therefore means no candidate was found.
		int oldestSlot = 0;
		// Only entries whose stage is above 6 and which lie outside the visible window can be
		// reclaimed when the pool is full.
		byte oldestStage = 6;
		int slot = 1;
		while (slot < 90) {
			if (spawnSlots[4][slot] >= 0) {
				if (spawnSlots[5][slot] > oldestStage && (spawnSlots[0][slot] < viewX || spawnSlots[0][slot] > viewX + 8
						|| spawnSlots[1][slot] < viewY || spawnSlots[1][slot] > viewY + viewHeight)) {
					oldestStage = spawnSlots[5][slot];
					oldestSlot = slot;
				}
				// Pool full: free the most advanced off-screen entry and retry from its slot
				if (slot == 89 && oldestSlot != 0) {
					spawnSlots[4][oldestSlot] = -1;
					// The freed entry must be unlinked from its cell's list: if it is not the
					// head, walk the chain to its predecessor and splice it out.
					if (head[spawnSlots[1][oldestSlot]][spawnSlots[0][oldestSlot]] != oldestSlot) {
						for (byte scan = head[spawnSlots[1][oldestSlot]][spawnSlots[0][oldestSlot]]; nextLinks[scan] != 0; scan = nextLinks[scan]) {
							if (nextLinks[scan] == oldestSlot) {
								nextLinks[scan] = nextLinks[oldestSlot];
								break;
							}
						}
					} else {
						head[spawnSlots[1][oldestSlot]][spawnSlots[0][oldestSlot]] = nextLinks[oldestSlot];
					}
					nextLinks[oldestSlot] = 0;
					// Resets slot to one below the freed entry so the following increment lands on
					// it and the new entry is written there.
					slot = (byte) (oldestSlot - 1);
				}
				slot++;
				// Narrowing to byte keeps slot aligned with the byte-typed linked-list indexes in
				// head and nextLinks.
				slot = (byte) slot;
				continue;
			}
			spawnSlots[0][slot] = col;
			spawnSlots[1][slot] = row;
			spawnSlots[2][slot] = offsetX;
			spawnSlots[3][slot] = offsetY;
			spawnSlots[4][slot] = (byte) ((random.nextInt() & 0xffff) % 30);
			spawnSlots[5][slot] = stage;
			// A random start frame within the stage's frame range cache[stage]..cache[stage+1] is
			// only drawn for stage 6 and above; earlier stages always start at frame 0.
			spawnSlots[6][slot] = (byte) (stage < 6 ? 0 : (random.nextInt() & 0xffff) % (cache[stage + 1] - cache[stage]));
			nextLinks[slot] = head[row][col];
			head[row][col] = (byte) slot;
			// Newly spawned entries are drawn at once when inside the view plus a one-cell margin;
			// the -90/-60 shift places the sprite relative to its 30x20-pixel cell.
			if (col >= viewX - 1 && row >= viewY - 1 && col <= viewX + 8 && row <= viewY + viewHeight) {
				stats.layerIndex = 0;
				stats.placeGroup(spawnSlots[6][slot] + cache[stage], (col - world.scrollX) * 30 + offsetX - 90,
						(row - world.scrollY) * 20 + offsetY - 60);
			}
			break;
		}
	}

	private void addProjectile(byte col, byte row, byte offsetX, byte offsetY, int kind) {
		// Effects outside the view window plus a margin (3 columns left, 2 rows up) are dropped,
		// and so are new effects once all 50 slots are busy.
		if (col >= viewX - 3 && row >= viewY - 2 && col < viewX + 8 && row < viewY + viewHeight) {
			for (int slot = 0; slot < MAX_PROJECTILES; slot++) {
				if (effectSlots[1][slot] == -1) {
					effectSlots[1][slot] = 0;
					effectSlots[0][slot] = (byte) kind;
					// Cell coordinates are stored relative to the view, shifted by the margin so
					// they stay non-negative as indexes into effectHeads.
					effectSlots[2][slot] = (byte) (col - viewX + 3);
					effectSlots[3][slot] = (byte) (row - viewY + 2);
					// Jitters the offset by -1, 0 or +1 pixel; for example an offsetX of 10
					// becomes 9, 10 or 11.
					effectSlots[4][slot] = (byte) (offsetX - 1 + (random.nextInt() & 0xffff) % 3);
					effectSlots[5][slot] = (byte) (offsetY - 1 + (random.nextInt() & 0xffff) % 3);
					// Pushes the slot onto the head of that cell's effect list.
					effectSlots[6][slot] = effectHeads[effectSlots[3][slot]][effectSlots[2][slot]];
					effectHeads[effectSlots[3][slot]][effectSlots[2][slot]] = (byte) slot;
					return;
				}
			}
		}
	}

	private void setSearchArea(byte col, byte row, int radius) {
		// The 127 sentinel means no candidate yet; findTarget treats any smaller result as a hit.
		bestDistance = SEARCH_RANGE;
		// Converts cell coordinates to 16-cell buckets clamped to 0..7; for example col 40 with
		// radius 10 spans buckets 1..3.
		minX = clamp(col - radius >> 4, 0, 7);
		maxX = clamp(col + radius >> 4, 0, 7);
		minY = clamp(row - radius >> 4, 0, 7);
		maxY = clamp(row + radius >> 4, 0, 7);
	}

	private void rallyNearby(byte col, byte row, int radius, int scanKind) {
		setSearchArea(col, row, radius);
		this.scanKind = scanKind;
		findTarget(col, row, 1, radius, 0);
	}

	private void damageUnit(byte unit, int amount, int weaponClass) {
		// A unit takes damage only while its health is positive; on reaching zero it is set to -1
		// so that later hits and searches skip it.
		if (unitState[unit + 1616] > 0) {
			unitState[unit + 1616] -= amount;
			if (unitState[unit + 1616] <= 0) {
				unitState[unit + 1616] = -1;
				// For unit types in mask 0x403f the corpse value is picked at random from the
				// range for this weapon class; other types get 2 and also leave effects and
				// debris.
				unitState[unit + 1414] = (byte) ((1 << unitState[unit + 2323] & 0x403f) != 0
						? corpseBase[weaponClass] + (random.nextInt() & 0xffff) % corpseRange[weaponClass] + 10 - 231 : 2);
				unitState[unit + 1313] = 0;
				if ((1 << unitState[unit + 2323] & 0x403f) == 0) {
					addProjectile(unitState[unit + 0], unitState[unit + 101], unitState[unit + 202], unitState[unit + 303],
							(random.nextInt() & 0xffff) % 4 + 11);
					addProjectile(unitState[unit + 0], unitState[unit + 101], unitState[unit + 202], unitState[unit + 303],
							(random.nextInt() & 0xffff) % 5 + 27);
					spawnUnitAt(unitState[unit + 0], unitState[unit + 101], unitState[unit + 202], unitState[unit + 303], (byte) 6);
				}
				onUnitKilled(unit);
			}
			// Hits on the player's side (50 units per side, ids from 1) reset the alert counter,
			// and the alert indicator is re-armed only when no alert was pending.
			if ((unit - 1) / 50 == world.playerSide) {
				if (pendingAlert < 0) {
					stats.alerts[9] = 0;
				}
				pendingAlert = 0;
			}
		}
	}

	private void applyHit(int target, int attacker, int weaponType, int amount, int col, int row) {
		// Target ids above 100 stand for map objects, positive ids for units, and negative ids for
		// buildings.
		if (target > 100) {
			if (tileObjects[row][col] >= 1001 && tileObjects[row][col] <= 1200) {
				for (int kind = 0; kind < 2; kind++) {
					if (tileObjects[row][col] >= objectRanges[rangeOffsets[2] + kind * 2]
							&& tileObjects[row][col] <= objectRanges[rangeOffsets[2] + kind * 2 + 1]) {
						// Object values 1001..1200 carry damage in their last two digits; if
						// adding the hit wraps past 100, the object is destroyed.
						if ((tileObjects[row][col] + amount / world.hitDivisors[kind] - 1001) % 100 < (tileObjects[row][col] - 1001) % 100) {
							tileObjects[row][col] = 0;
							spawnUnitAt((byte) col, (byte) row, (byte) 0, (byte) 0, (byte) 6);
							if (col >= viewX && row >= viewY && col < viewX + 8 && row < viewY + viewHeight) {
								stats.shake = 4;
							}
						} else {
							tileObjects[row][col] += amount / world.hitDivisors[kind];
							// The sprite is redrawn only when damage crosses a 20-point stage,
							// since every 20 points selects the next frame.
							if (amount / world.hitDivisors[kind] >= 20
									|| (tileObjects[row][col] - amount / world.hitDivisors[kind] - 1001) % 20 > (tileObjects[row][col] - 1001) % 20) {
								stats.layerIndex = 0;
								stats.placeSprite(stats.objectSprites[tileObjects[row][col] / 1101] + (tileObjects[row][col] - 1001) % 100 / 20,
										(col - world.scrollX) * 30, (row - world.scrollY) * 20, 0, 0);
							}
						}
					}
				}
			}
		} else if (target > 0) {
			damageUnit((byte) target, amount, defenseTable[tableOffsets[48] + weaponType]);
			// A unit that survives a hit from an enemy, and is neither blocked nor already busy,
			// turns to fight its attacker.
			if (weaponType != 22 && (target - 1) / 50 != (attacker - 1) / 50 && unitState[target + 1616] > 0
					&& unitState[target + 1515] == 0 && unitState[target + 1919] == 0) {
				this.targetId = attacker;
				targetX = this.targetId > 0 ? unitState[this.targetId + 0] : unitState[-this.targetId + 5252];
				targetY = this.targetId > 0 ? unitState[this.targetId + 101] : unitState[-this.targetId + 5353];
				placeUnit(target, 0, true);
			}
		} else {
			damageBuilding((byte) -target, (byte) amount);
			if (weaponType != 22 && (-target - 1) / 50 != (attacker - 1) / 50 && unitState[-target + 5555] == 0) {
				unitState[-target + 5555] = (byte) attacker;
			}
		}
	}

	private void launchMissile(int fromCol, int fromRow, int fromX, int fromY, int target, int shooter, int weaponType,
			byte owner, int power, int slotHint) {
		// The missile is fired only if the target still belongs to the expected owner, so a slot
		// reused by another side is not hit.
		if (target > 100 || owner == (target > 0 ? unitState[target + 3030] : unitState[-target + 5858])) {
			int slot;
			if (slotHint < 0) {
				// Without a hint the missile goes at the ring tail; once 400 entries are in use
				// the oldest is overwritten and the start moves forward.
				slot = (missileStart + missileCount) % 400;
			} else {
				slot = slotHint;
			}
			int dx = (target > 0 ? target > 100 ? unitState[shooter + 1717] : unitState[target + 0] : unitState[-target + 5252]) - fromCol;
			int dy = (target > 0 ? target > 100 ? unitState[shooter + 1818] : unitState[target + 101] : unitState[-target + 5353]) - fromRow;
			// Types in mask 0x10000 never shoot at point-blank: adjacent offsets are doubled and a
			// zero offset becomes two columns.
			if ((0x10000 & 1 << unitState[shooter + 2323]) != 0) {
				if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
					dx *= 2;
					dy *= 2;
				}
				if (dx == 0 && dy == 0) {
					dx = 2;
				}
			}
			if (world.slowMissiles) {
				// Flight time comes from a 21-wide distance table indexed by |dy| and |dx|,
				// divided by weapon speed; slow mode doubles it.
				missileTime[slot] = (byte) (defenseTable[tableOffsets[5] + Math.abs(dy) * 21 + Math.abs(dx)] * 2
						/ defenseTable[tableOffsets[38] + weaponType]);
			} else {
				missileTime[slot] = (byte) (defenseTable[tableOffsets[5] + Math.abs(dy) * 21 + Math.abs(dx)]
						/ defenseTable[tableOffsets[38] + weaponType]);
			}
			int pixelDx = dx * 30 + (target > 0 ? target > 100 ? 0 : unitState[target + 202]
					: defenseTable[tableOffsets[63] + unitState[-target + 5656] * 4]
					+ (fromCol * 7 + fromRow * 5 + shooter * 10) % defenseTable[tableOffsets[63] + unitState[-target + 5656] * 4 + 2])
					- fromX;
			int pixelDy = dy * 20 + (target > 0 ? target > 100 ? 0 : unitState[target + 303]
					: defenseTable[tableOffsets[63] + unitState[-target + 5656] * 4 + 1]
					+ (fromCol * 10 + fromRow * 7 + shooter * 5) % defenseTable[tableOffsets[63] + unitState[-target + 5656] * 4 + 3])
					- fromY;
			missileDir[slot] = directionFor(pixelDx, pixelDy, defenseTable[tableOffsets[51] + defenseTable[tableOffsets[48] + weaponType]]);
			// The +1 keeps the division from failing when the flight time is zero.
			missileDx[slot] = (byte) (pixelDx / (missileTime[slot] + 1));
			missileDy[slot] = (byte) (pixelDy / (missileTime[slot] + 1));
			if (weaponType == 10) {
				if (world.slowMissiles) {
					missileTime[slot] /= 2;
				}
				// For weapon type 10 the step uses an even divisor clamped to 2..6 and the speed
				// is limited to ±15 by ±10 pixels; its duration then follows the animation length.
				missileDx[slot] = (byte) clamp(pixelDx / clamp(missileTime[slot] + 1 & 0xfe, 2, 6), -15, 15);
				missileDy[slot] = (byte) clamp(pixelDy / clamp(missileTime[slot] + 1 & 0xfe, 2, 6), -10, 10);
				missileTime[slot] = (byte) (world.animFrames[6][59] - world.animFrames[5][59] + 1);
			}
			missileTarget[slot] = (byte) target;
			missileOwner[slot] = owner;
			missileShooter[slot] = (byte) shooter;
			// Random spread
			if (defenseTable[tableOffsets[39] + weaponType] != 0) {
				// Spread subtracts s minus a random value in 0..2s-1, giving a shift in -s+1..s.
				missileDx[slot] -= defenseTable[tableOffsets[39] + weaponType]
						- (random.nextInt() & 0xffff) % (defenseTable[tableOffsets[39] + weaponType] * 2);
				missileDy[slot] -= defenseTable[tableOffsets[39] + weaponType]
						- (random.nextInt() & 0xffff) % (defenseTable[tableOffsets[39] + weaponType] * 2);
			}
			missileCol[slot] = (byte) fromCol;
			missileRow[slot] = (byte) fromRow;
			missileX[slot] = (byte) fromX;
			missileY[slot] = (byte) fromY;
			missileType[slot] = (byte) weaponType;
			missilePower[slot] = (byte) power;
			missileAge[slot] = 0;
			if (slotHint < 0) {
				if (defenseTable[tableOffsets[48] + weaponType] == 2) {
					for (int point = 0; point < 4; point++) {
						byte[] trailX = missileTrail[0][point];
						missileTrail[1][point][slot] = 0;
						trailX[slot] = 0;
					}
				}
				missileCount++;
				if (missileCount > 400) {
					missileCount = 400;
					missileStart = (missileStart + 1) % 400;
				}
			}
		}
	}

	private void placeUnit(int unit, int order, boolean notify) {
		// Types with no attack reach do not take targets; when hit they only rally nearby allies.
		if (unitTypeStats[3][unitState[unit + 2323]] <= 0) {
			if (order == 0 && notify) {
				rallyNearby(unitState[unit + 0], unitState[unit + 101], unitTypeStats[1][unitState[unit + 2323]], (unit - 1) / 50);
			}
		} else {
			// Changing a numbered order's target clears that order's completion bit.
			if (order > 0 && unitState[order * 101 + 1919 + unit] != targetId) {
				unitState[unit + 2828] &= ~(1 << order - 1);
			}
			unitState[order * 101 + 1919 + unit] = (byte) targetId;
			if (targetId <= 100) {
				unitState[order * 101 + 3131 + unit] = targetId > 0 ? unitState[targetId + 3030] : unitState[-targetId + 5858];
			}
			if (order == 0) {
				unitState[unit + 1717] = (byte) targetX;
				unitState[unit + 1818] = (byte) targetY;
				unitState[unit + 1111] = 0;
				unitState[unit + 707] = unitState[unit + 404];
				if (unit == unitIndex) {
					targetRange = unitState[unitIndex + 1919] != 0 ? unitTypeStats[3][unitState[unitIndex + 2323]] : 0;
					reachValue = unitRange(0);
				}
				if (notify) {
					rallyNearby(unitState[unit + 0], unitState[unit + 101], unitTypeStats[1][unitState[unit + 2323]], (unit - 1) / 50);
				}
			}
		}
	}

	private boolean findTarget(byte col, byte row, int mode, int range, int pick) {
		int xOffset = scanKind < 2 ? 0 : 5252;
		int yOffset = scanKind < 2 ? 101 : 5353;
		int hpOffset = scanKind < 2 ? 1616 : 5454;
		byte bestScore = -1;
		if (mode != 1) {
			targetId = 0;
		}
		for (scanX = minX; scanX <= maxX; scanX++) {
			for (scanY = minY; scanY <= maxY; scanY++) {
				// Each bucket holds a linked list of object nodes; a negative index ends the list.
				for (nodeIndex = cellHeads[scanKind][scanY][scanX]; nodeIndex >= 0; nodeIndex = cellNext[scanKind][nodeIndex]) {
					objectIndex = nodeIndex + defenseTable[tableOffsets[10] + scanKind];
					candX = scanKind >= 2
							? clamp(col, unitState[objectIndex + 6363],
									unitState[objectIndex + 6363] + world.buildingSize[18][unitState[objectIndex + 5656]] - 1)
							: unitState[objectIndex + xOffset];
					candY = scanKind >= 2
							? clamp(row, unitState[objectIndex + 6464],
									unitState[objectIndex + 6464] + world.buildingSize[19][unitState[objectIndex + 5656]] - 1)
							: unitState[objectIndex + yOffset];
					// Candidates must have been seen (unless fog mode is 2 or higher), and in fog
					// mode 2 they must also be visible now.
					if ((world.fogMode >= 2 || (world.seenMask[1][candX >> 5][candY] >> (candX & 0x1f) & 1) != 0)
							&& (world.fogMode != 2 || (world.visibleMask[candX >> 5][candY] >> (candX & 0x1f) & 1) != 0)) {
						deltaX = candX - col;
						deltaY = candY - row;
						// Offsets outside ±15 are folded to index 0 of the 31x31 table; the high
						// five bits hold the distance and the low three the direction.
						this.dist = (defenseTable[tableOffsets[4] + (deltaY >= -15 && deltaY <= 15 ? deltaY + 15 : 0) * 31
								+ (deltaX >= -15 && deltaX <= 15 ? deltaX + 15 : 0)] & 0xff) >> 3;
						if (mode <= 0) {
							if ((unitState[objectIndex + hpOffset] + 1 & 0xff) > 1 && this.dist <= range
									&& (mode < 0 || attackArc == 0 || unitState[unitIndex + 1414] == 0
											|| isWithinRange(defenseTable[tableOffsets[4] + (deltaY + 15) * 31 + 15 + deltaX] & 7, attackArc))) {
								// Rotates distances so 0 sorts last: with range 5, dist 1 becomes
								// 5, and 0 becomes 4.
								this.dist = (this.dist + range - 1) % (range + 1);
								byte score;
								if (scanKind < 2) {
									score = defenseTable[tableOffsets[42] + unitState[objectIndex + 2323]];
								} else if (defenseTable[tableOffsets[60] + unitState[objectIndex + 5656]] >= 0) {
									score = 1;
								} else {
									score = 0;
								}
								if (score > bestScore || this.dist < bestDistance && score == bestScore) {
									bestDistance = this.dist;
									targetX = scanKind >= 2 && pick > 1 ? unitState[objectIndex + xOffset] : candX;
									targetY = scanKind >= 2 && pick > 1 ? unitState[objectIndex + yOffset] : candY;
									// For building scans (scanKind 2 or 3) the stored id is
									// negated, matching the negative-id convention for buildings.
									targetId = objectIndex * (1 - (scanKind & 0xfe));
									bestScore = score;
								}
							}
						} else if (mode == 1) {
							if (this.dist <= range && unitState[objectIndex + 1515] <= 0 && unitState[objectIndex + 1919] == 0
									&& (unitState[objectIndex + 2929] & 0x60) == 0) {
								placeUnit(objectIndex, 0, false);
							}
						} else if (this.dist <= range) {
							// In sum mode targetId accumulates health, and the search stops as
							// soon as it reaches the mode threshold.
							targetId += unitState[objectIndex + 1616];
							if (targetId >= mode) {
								return true;
							}
						}
					}
				}
			}
		}
		return mode <= 1 && bestDistance < SEARCH_RANGE;
	}

	private byte stepUnit(int fromX, int fromY, int toX, int toY) {
		this.moveCost = 0;
		// Types in mask 0x1c000 do not path-find; they stop and mark themselves blocked.
		if ((0x1c000 & 1 << unitState[unitIndex + 2323]) == 0) {
			segmentCount = findPath(fromX, fromY, toX, toY);
			stepSegment = 0;
			while (stepSegment < segmentCount) {
				byte moved = this.moveCost;
				this.moveCost = (byte) (walkSegment(pathCells[1][stepSegment], pathCells[0][stepSegment],
						pathCells[1][stepSegment + 1], pathCells[0][stepSegment + 1], this.moveCost) + moved);
				if (!pathOpen[0] && !pathOpen[1]) {
					break;
				}
				stepSegment++;
			}
		} else {
			if (unitState[unitIndex + 1919] == 127) {
				return 0;
			}
			unitState[unitIndex + 1919] = 0;
			unitState[unitIndex + 1515] = 5;
		}

		// Count blocked turns; after five, give up the current waypoint
		if (this.moveCost == 0 && unitState[unitIndex + 1919] == 0) {
			// Negative counts grow downward and positive ones upward, so either direction reaches
			// ±5 after five idle turns.
			unitState[unitIndex + 1515] += unitState[unitIndex + 1515] > 0 ? 1 : -1;
			if (unitState[unitIndex + 1515] >= 5 || unitState[unitIndex + 1515] <= -5) {
				// While a computer-controlled group is still waiting on its current waypoint, the
				// counter is held back instead of being reset.
				if (aiEnabled != 0 && side == world.previousState
						&& unitState[unitIndex + 4646] == unitState[unitIndex + 4545] - 3
						&& moveLimits[unitState[unitIndex + 4848]] > world.frameCounter) {
					unitState[unitIndex + 1515] -= unitState[unitIndex + 1515] > 0 ? 1 : -1;
				} else {
					unitState[unitIndex + 1515] = 0;
					// Reaching the stored waypoint moves on to the next one; after the last, the
					// route is cleared.
					if (unitState[unitIndex + 4545] > 0 && unitState[unitIndex + 4646] >= 0
							&& unitState[unitIndex + 1717] == unitState[unitState[unitIndex + 4646] * 101 * 2 + 3535 + unitIndex]
							&& unitState[unitIndex + 1818] == unitState[unitState[unitIndex + 4646] * 101 * 2 + 3636 + unitIndex]) {
						unitState[unitIndex + 4646]++;
						if (unitState[unitIndex + 4646] >= unitState[unitIndex + 4545]) {
							unitState[unitIndex + 4545] = 0;
						}
					}
					unitState[unitIndex + 1717] = unitState[unitIndex + 0];
					unitState[unitIndex + 1818] = unitState[unitIndex + 101];
				}
			}
		}
		return this.moveCost;
	}

	private void updateAttackTarget(byte rangeIndex) {
		byte target = unitState[unitIndex + 5757];
		int hpOffset = target > 0 ? 1616 : 5454;
		int ownerOffset = target > 0 ? 3030 : 5858;
		int absTarget = Math.abs(target);
		if ((unitState[hpOffset + absTarget] + 1 & 0xff) > 1 && unitState[unitIndex + 5959] == unitState[absTarget + ownerOffset]
				&& targetDistance() <= rangeTable[1][rangeIndex]) {
			unitState[unitIndex + 7070] = (byte) targetDirection();
		} else {
			unitState[unitIndex + 5757] = 0;
		}
	}

	private void updateTrap(byte dx, byte dy) {
		if (head[dy][dx] < 0) {
			spawnUnitAt(dx, dy, missileX[currentMissile], missileY[currentMissile], (byte) 8);
		} else if (spawnSlots[5][head[dy][dx]] >= 7) {
			// Each hit takes 15 from the timer; on underflow the stage drops and 30 is added back,
			// until stage 7 is reached.
			spawnSlots[4][head[dy][dx]] -= 15;
			if (spawnSlots[4][head[dy][dx]] < 0) {
				if (spawnSlots[5][head[dy][dx]] > 7) {
					spawnSlots[5][head[dy][dx]]--;
					spawnSlots[4][head[dy][dx]] += 30;
					if (dx >= viewX - 1 && dy >= viewY - 1 && dx <= viewX + 8 && dy <= viewY + viewHeight) {
						stats.layerIndex = 0;
						stats.placeGroup(cache[spawnSlots[5][head[dy][dx]]] + spawnSlots[6][head[dy][dx]],
								(dx - world.scrollX) * 30 + missileX[currentMissile] - 90,
								(dy - world.scrollY) * 20 + missileY[currentMissile] - 60);
					}
				} else {
					spawnSlots[4][head[dy][dx]] = 0;
				}
			}
		}
	}

	private void setDirection(int dx, int dy) {
		direction = 0;
		if (dx > 0) {
			direction += 4;
		} else {
			dx *= -1;
		}
		if (dy > 0) {
			direction += 2;
		} else {
			dy *= -1;
		}
		// The direction bits are 4 for positive dx, 2 for positive dy and 1 when the motion is
		// mostly horizontal; scores2 keeps the major-minus-minor and the minor offset, as for a
		// line-stepping routine.
		if (dx > dy) {
			direction++;
			scores2[0] = (byte) (dx - dy);
			scores2[1] = (byte) dy;
		} else {
			scores2[0] = (byte) (dy - dx);
			scores2[1] = (byte) dx;
		}
	}
}
