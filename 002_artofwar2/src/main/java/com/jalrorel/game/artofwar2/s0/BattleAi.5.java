package com.jalrorel.game.artofwar2.s0;

public final class BattleAi {
    BattleScreen stats;
    GameScreen world;
    private byte[] costTable;
    private short[] tableOffsets;
    private short[] costTable2;
    private short[] costOffsets;
    private byte[] unitState;
    private short[][] sideStats;
    private byte[][] slotBuckets;
    private byte[][] defenseTable;
    private byte[][] costCaps;
    private short[][] occupancy;
    byte mapWidth;  // map width in columns
    byte mapHeight;  // map height in rows
    int bestScore;  // range score of the current target when it is within range
    byte cooldownA;  // defeat rule for the opposing side: 0 no units left, 1 key objects lost, above 50 listed objects lost
    byte cooldownB;  // defeat rule for the own side, same codes
    private boolean[] blocked;
    long bitmask;
    byte viewX;
    byte viewY;
    private int branchStartIndex;  // side searched by walkPath
    int attackRange;  // effective attack range being used for the current decision
    int side;  // side currently being processed
    int unitIndex;  // index of the unit under evaluation (1..100)
    private int chosenSide;
    private int freedCount;
    byte cursorX;  // battle outcome: 0 running, 1 opposing side defeated, 2 own side defeated
    int slot;  // secondary slot index (1..2)
    private int deltaX2;
    private int deltaY2;
    private int splitStep;
    private int offsetDelta;
    private int loopIndex;
    byte cellRow;
    byte direction2;  // current heading on the map (8-dir code)
    short[] workShorts = new short[400];
    byte[] moveCodes;
    byte[] damage2;
    byte[] pathCosts;
    byte[][][] costTables;
    byte[] routeOrder;
    byte[][][] origins;
    byte[] workBytes;
    byte[] tempBytes;
    byte[] bufferBytes;
    byte[] durations;
    byte[] delayCounter;

    private void findPath() {
        // Traces the two side walkers (routeOrder[1] and routeOrder[2]) around obstacles starting at the
        // origin cell, turning in opposite directions, and records the visited cells in costTables.
        try {
            // splitStep is +1 for the first walker and -1 for the second, so they trace the
            // obstacle in opposite turning directions.
            splitStep = 1;  // turning direction; flips sign for the second walker

            for(deltaX2 = 1; deltaX2 < 3; splitStep *= -1) {
                offsetDelta = routeOrder[deltaX2];     // which secondary walker
                pathCosts[offsetDelta] = 0;      // reset walker path length
                blocked[deltaX2 - 1] = false;

                // Initial heading from the origin toward the next cell of the anchor path
                direction2 = (byte) costTable[tableOffsets[2] + costTables[routeOrder[0]][0][origins[0][2][loopIndex] + 1] - origins[0][0][loopIndex] + (costTables[routeOrder[0]][1][origins[0][2][loopIndex] + 1] - origins[0][1][loopIndex]) * 3 + 4];

                // Seed the walker's rolling position with the origin cell
                moveCodes[2 * offsetDelta] = origins[0][0][loopIndex];
                moveCodes[2 * offsetDelta + 1] = origins[0][1][loopIndex];

                // Each walker gets at most 50 steps; setting chosenSide to 130 ends the loop
                // early, since any value above 127 counts as stopped.
                for(chosenSide = 0; chosenSide < 50; ++chosenSide) {

                    // Turn by 45 degrees at a time until a free neighbouring cell is found
                    for(deltaY2 = 0; deltaY2 < 8; ++deltaY2) {

                        // Cell one step along the current heading
                        byte nx = (byte) (moveCodes[2 * offsetDelta] + costTable[tableOffsets[1] + direction2]),
                                ny = (byte) (moveCodes[2 * offsetDelta + 1] + costTable[tableOffsets[1] + 8 + direction2]);

                        byte mapCell;
                        // Anything outside the map is treat like the wall code 2.
                        if (nx >= mapWidth || ny >= mapHeight || nx < 0 || ny < 0) {
                            mapCell = 2;  // treat out-of-bounds as hard wall
                        } else if (occupancy[ny][nx] == 0) {
                            mapCell = 0;  // free
                        } else {
                            mapCell = tileCost(nx, ny);
                        }
                        freedCount = mapCell;

                        if (mapCell == 2) {
                            chosenSide = 130;  // hard wall: stop this walker
                            break;
                        }
                        if (freedCount == 0) {
                            if ((direction2 & 1) > 0) {
                                // On a diagonal heading, checks the cell beside the step as well,
                                // so a walker cannot slip diagonally past a path it should join.
                                int neighbor = world.palette[moveCodes[2 * offsetDelta + 1] + costTable[tableOffsets[1] + 8 + (direction2 + splitStep & 7)]][moveCodes[2 * offsetDelta] + costTable[tableOffsets[1] + (direction2 + splitStep & 7)]];
                                // the walker touches the path of an earlier index: link to it and stop
                                if (neighbor < -loopIndex && neighbor >= -10) {
                                    damage2[offsetDelta] = (byte) (-(neighbor + 1));
                                    blocked[deltaX2 - 1] = true;
                                    chosenSide = 130;
                                    break;
                                }
                                // the walker is next to the origin cell again
                                if (moveCodes[2 * offsetDelta] + costTable[tableOffsets[1] + (direction2 + splitStep & 7)] == origins[0][0][loopIndex] && moveCodes[2 * offsetDelta + 1] + costTable[tableOffsets[1] + 8 + (direction2 + splitStep & 7)] == origins[0][1][loopIndex]) {
                                    chosenSide = 130;
                                    break;
                                }
                            }
                            moveCodes[2 * offsetDelta] += costTable[tableOffsets[1] + direction2];
                            moveCodes[2 * offsetDelta + 1] += costTable[tableOffsets[1] + 8 + direction2];
                            break;
                        }
                        // tile blocked — step direction by 45° and try again
                        direction2 = (byte) (direction2 + splitStep & 7);
                    }

                    // Walker could not move at all
                    if (deltaY2 >= 8) {
                        // A walker boxed in on all 8 sides ends the search.
                        blocked[2] = false;
                        break;
                    }

                    // Walker is back on the origin cell
                    if (moveCodes[2 * offsetDelta] == origins[0][0][loopIndex] && moveCodes[2 * offsetDelta + 1] == origins[0][1][loopIndex])
                        break;

                    if (chosenSide > 127) break;  // walker was stopped above

                    int neighbor = world.palette[moveCodes[2 * offsetDelta + 1]][moveCodes[2 * offsetDelta]];
                    if (neighbor < -loopIndex && neighbor >= -10) {
                        damage2[offsetDelta] = (byte) (-(neighbor + 1));
                        blocked[deltaX2 - 1] = true;
                        break;
                    }

                    // Record the cell on this walker's path
                    costTables[offsetDelta][0][chosenSide] = moveCodes[2 * offsetDelta];
                    costTables[offsetDelta][1][chosenSide] = moveCodes[2 * offsetDelta + 1];
                    ++pathCosts[offsetDelta];

                    // Turn back by 90° for the next step
                    direction2 = (byte) (direction2 - 2 * splitStep & 7);
                }
                ++deltaX2;
            }
        } catch (Exception e) {}
    }

    private void removeUnit(int u) {
        // This marks a unit as dead and releases its map/squad references.
        this.unitState[u + 1616] = 0;
        // The cell is cleared only if it still points at this unit; the value kept at offset 4949
        // is put back in its place.
        if (this.occupancy[this.unitState[u + 101]][this.unitState[u + 0]] == u) {
            this.occupancy[this.unitState[u + 101]][this.unitState[u + 0]] = (short)this.unitState[u + 4949];
        }
        // Bit 16 of the flags marks a second occupied cell one step along the unit's heading; it
        // is reset only while that cell still holds the 127 marker.
        if ((this.unitState[u + 2828] & 16) != 0 && this.occupancy[this.unitState[u + 101] + this.costTable[this.tableOffsets[1] + 8 + this.unitState[u + 404]]][this.unitState[u + 0] + this.costTable[this.tableOffsets[1] + this.unitState[u + 404]]] == 127) {
            this.occupancy[this.unitState[u + 101] + this.costTable[this.tableOffsets[1] + 8 + this.unitState[u + 404]]][this.unitState[u + 0] + this.costTable[this.tableOffsets[1] + this.unitState[u + 404]]] = (short)this.unitState[u + 5050];
        }
        // Index 0 of sideStats is the living unit count of the side that owned u.
        --this.sideStats[(u - 1) / 50][0];
        boolean squadGone = false;
        // Units 1..50 belong to side 0 and 51..100 to side 1, so (u - 1) / 50 is the owning side;
        // squad buckets are only updated for units of world.lastState.
        if (u <= this.world.lastState * 50 || u > (this.world.lastState + 1) * 50) {
        } else {
            for (int i = 0; i <= 4; ++i) {
                if ((this.unitState[u + 2929] & 1 << i) == 0) continue;
                for (int j = 0; j < this.slotBuckets[i][50]; ++j) {
                    if (this.slotBuckets[i][j] != u) continue;
                    // Shifts the later entries down one place so the bucket stays packed; element
                    // 50 of each bucket holds its live count.
                    while (j < this.slotBuckets[i][50] - 1) {
                        this.slotBuckets[i][j] = this.slotBuckets[i][j + 1];
                        ++j;
                    }
                    --this.slotBuckets[i][50];
                    if (i > 0) {
                        this.stats.cellFlags[i - 1] = 0;
                        if (this.stats.lastDirtyLayer == i && this.slotBuckets[i][50] <= 0) {
                            this.stats.lastDirtyLayer = 0;
                        }
                    }
                    break;
                }
                // Only leaving bucket 0 counts as the squad changing, which triggers the stats
                // refresh at the end.
                if (i != 0) continue;
                squadGone = true;
            }
            this.stats.cellFlags[4] = 0;
        }
        // The tallies are always kept in world.lastState's row: index 7 counts own losses and
        // index 5 counts enemy kills, and index 9 changes by the matching cost table.
        if ((u - 1) / 50 == this.world.lastState) {
            ++this.sideStats[this.world.lastState][7];
            short[] arrs = this.sideStats[this.world.lastState];
            arrs[9] = (short)(arrs[9] - this.costTable[this.tableOffsets[44] + this.unitState[u + 2323]]);
        } else {
            ++this.sideStats[this.world.lastState][5];
            short[] arrs = this.sideStats[this.world.lastState];
            arrs[9] = (short)(arrs[9] + this.costTable[this.tableOffsets[43] + this.unitState[u + 2323]]);
        }
        // The opposing side is (u - 1) / 50 ^ 1; it gains the unit's table value scaled by its
        // durations percentage, so 40 at 50 gives 20.
        short[] arrs = this.sideStats[(u - 1) / 50 ^ 1];
        arrs[4] = (short)(arrs[4] + this.costTable2[this.costOffsets[5] + this.unitState[u + 2323]] * this.durations[(u - 1) / 50 ^ 1] / 100);
        // The outcome is set only once; after a side is defeated, later deaths do not change it.
        if (this.cursorX == 0) {
            // With defeat rule 0 a side loses only when both its unit count and its object count
            // have reached zero.
            if ((u - 1) / 50 != this.world.lastState && this.cooldownA == 0 && this.sideStats[(u - 1) / 50][0] <= 0 && this.sideStats[(u - 1) / 50][1] <= 0) {
                this.cursorX = 1;
            }
            if ((u - 1) / 50 == this.world.lastState && this.cooldownB == 0 && this.sideStats[(u - 1) / 50][0] <= 0 && this.sideStats[(u - 1) / 50][1] <= 0) {
                this.cursorX = 2;
            }
        }
        if (squadGone) {
            this.stats.refreshUnitStats();
        }
    }

    private void updateCooldown() {
        // Updates the unit's counter at offset 5151 depending on whether its cell is set in the bitmap of the current mode.
        if (this.unitState[this.unitIndex + 5151] < 0) {
            // Visibility rows are bit-packed 32 columns per int: x >> 5 picks the word and x & 31
            // picks the bit, so x = 37 reads bit 5 of word 1.
            if (this.world.mode < 2 && (this.world.visibility[1][this.unitState[this.unitIndex + 0] >> 5][this.unitState[this.unitIndex + 101]] >> (this.unitState[this.unitIndex + 0] & 31) & 1) != 0) {
                this.unitState[this.unitIndex + 5151] = 0;
            }
            if (this.world.mode == 2 && (this.world.tileIndex[this.unitState[this.unitIndex + 0] >> 5][this.unitState[this.unitIndex + 101]] >> (this.unitState[this.unitIndex + 0] & 31) & 1) != 0) {
                this.unitState[this.unitIndex + 5151] = 0;
            }
            if (this.world.mode > 2) {
                this.unitState[this.unitIndex + 5151] = 0;
            }
        } else if (this.unitState[this.unitIndex + 5151] <= this.world.spriteTable[6][285] - this.world.spriteTable[5][285]) {
            byte[] arrby = this.unitState;
            int n = this.unitIndex + 5151;
            arrby[n] = (byte)(arrby[n] + 1);
        } else {
            if (this.world.mode < 2 && (this.world.visibility[1][this.unitState[this.unitIndex + 0] >> 5][this.unitState[this.unitIndex + 101]] >> (this.unitState[this.unitIndex + 0] & 31) & 1) == 0) {
                byte[] arrby = this.unitState;
                int n = this.unitIndex + 5151;
                arrby[n] = (byte)(arrby[n] + 1);
            }
            if (this.world.mode == 2 && (this.world.tileIndex[this.unitState[this.unitIndex + 0] >> 5][this.unitState[this.unitIndex + 101]] >> (this.unitState[this.unitIndex + 0] & 31) & 1) == 0) {
                byte[] arrby = this.unitState;
                int n = this.unitIndex + 5151;
                arrby[n] = (byte)(arrby[n] + 1);
            }
        }
    }

    private void killUnit(int u) {
        // Marks the map object in slot u as destroyed, clears its footprint and checks whether a side is defeated.
        this.unitState[u + 5454] = 0;
        // Object kinds 4 and 12 hold a bit in bitmask at the index stored at 6868; a negative
        // index means no bit is held.
        if ((this.unitState[u + 5656] == 4 || this.unitState[u + 5656] == 12) && this.unitState[u + 6868] >= 0) {
            this.bitmask &= ~(1L << this.unitState[u + 6868]);
        }
        // Clears every cell of the object's rectangle, which starts at (6363, 6464) and has width
        // textTable[18] and height textTable[19] for its kind.
        for (int j = this.unitState[u + 6464]; j < this.unitState[u + 6464] + this.world.textTable[19][this.unitState[u + 5656]]; ++j) {
            for (int k = this.unitState[u + 6363]; k < this.unitState[u + 6363] + this.world.textTable[18][this.unitState[u + 5656]]; ++k) {
                this.occupancy[j][k] = 0;
            }
        }
        --this.sideStats[(u - 1) / 50][1];
        // Called after the object count is lowered so the side's units are reallocated with the
        // new count.
        this.allocateUnits((byte) ((u - 1) / 50));
        this.stats.animState = 4;
        // Objects whose cost entry is divisible by 3 are key objects; losing one on
        // world.previousState's side lowers the counter at its 6666 index.
        if ((u - 1) / 50 == this.world.previousState && this.costTable[this.tableOffsets[94] + this.unitState[u + 5656]] % 3 == 0) {
            --this.delayCounter[this.unitState[u + 6666]];
        }
        if ((u - 1) / 50 == this.world.lastState) {
            ++this.sideStats[this.world.lastState][8];
        } else {
            ++this.sideStats[this.world.lastState][6];
        }
        if (this.cursorX == 0) {
            if ((u - 1) / 50 != this.world.lastState) {
                if (this.cooldownA == 0 && this.sideStats[(u - 1) / 50][0] <= 0 && this.sideStats[(u - 1) / 50][1] <= 0) {
                    this.cursorX = 1;
                }
                // Rule 1: the side is defeated unless any object in its 50-slot range is still
                // alive and key; (state + 1) & 255 > 1 means state is neither 0 nor -1.
                if (this.cooldownA == 1) {
                    this.cursorX = 1;
                    for (int k = (u - 1) / 50 * 50 + 1; k <= ((u - 1) / 50 + 1) * 50; ++k) {
                        if ((this.unitState[k + 5454] + 1 & 255) > 1 && this.costTable[this.tableOffsets[94] + this.unitState[k + 5656]] % 3 == 0) {
                            this.cursorX = 0;
                            break;
                        }
                    }
                }
                // Rules above 50 check only the first (rule - 50) slots of the side, so rule 53
                // checks slots 1 to 3.
                if (this.cooldownA > 50) {
                    this.cursorX = 1;
                    for (int k = (u - 1) / 50 * 50 + 1; k <= (u - 1) / 50 * 50 + this.cooldownA - 50; ++k) {
                        if ((this.unitState[k + 5454] + 1 & 255) > 1) {
                            this.cursorX = 0;
                            break;
                        }
                    }
                }
            }
            if ((u - 1) / 50 == this.world.lastState) {
                if (this.cooldownB == 0 && this.sideStats[(u - 1) / 50][0] <= 0 && this.sideStats[(u - 1) / 50][1] <= 0) {
                    this.cursorX = 2;
                }
                if (this.cooldownB == 1) {
                    this.cursorX = 2;
                    for (int k = (u - 1) / 50 * 50 + 1; k <= ((u - 1) / 50 + 1) * 50; ++k) {
                        if ((this.unitState[k + 5454] + 1 & 255) > 1 && this.costTable[this.tableOffsets[94] + this.unitState[k + 5656]] % 3 == 0) {
                            this.cursorX = 0;
                            break;
                        }
                    }
                }
                // For the own side the check runs the other way: any dead listed object ends the
                // battle as lost at once.
                if (this.cooldownB > 50) {
                    for (int k = (u - 1) / 50 * 50 + 1; k <= (u - 1) / 50 * 50 + this.cooldownB - 50; ++k) {
                        if ((this.unitState[k + 5454] + 1 & 255) <= 1) {
                            this.cursorX = 2;
                            return;
                        }
                    }
                }
            }
        }
    }

    private void updateMovement() {
        // Turns the unit toward its target heading and keeps the secondary slots aligned with it.
        if (this.unitState[this.unitIndex + 1414] == 0) {
            if (this.unitState[this.unitIndex + 404] != this.unitState[this.unitIndex + 707]) {
                this.updateFacing(0);
            } else {
                byte[] arrby = this.unitState;
                int n = this.unitIndex + 1414;
                this.unitState[this.unitIndex + 1313] = 0;
                arrby[n] = 3;
                // The masks are bit sets of unit types: 16447 is types 0 to 5 and 14, and 114688
                // is types 14 to 16. Types in neither set face heading 0.
                if (((1 << this.unitState[this.unitIndex + 2323]) & 16447) == 0) {
                    this.unitState[this.unitIndex + 707] = 0;
                    this.unitState[this.unitIndex + 404] = 0;
                } else if (((1 << this.unitState[this.unitIndex + 2323]) & 114688) != 0) {
                    this.unitState[this.unitIndex + 707] = this.unitState[this.unitIndex + 505];
                    this.unitState[this.unitIndex + 404] = this.unitState[this.unitIndex + 505];
                }
            }
        }
        for (this.slot = 1; this.slot < 3; ++this.slot) {
            // Slots with a negative table entry have no turret, and slots already aligned with the
            // body heading are skipped.
            if (this.costTable[this.tableOffsets[32] + this.unitState[this.unitIndex + 2323] * 3 + this.slot] < 0 || this.unitState[this.unitIndex + 404] == this.unitState[this.slot * 101 + 404 + this.unitIndex]) continue;
            this.unitState[this.slot * 101 + 707 + this.unitIndex] = this.unitState[this.unitIndex + 404];
            this.updateFacing(this.slot);
        }
    }

    private boolean moveUnit(int slot) {
        // Checks whether the target of the given slot is still valid and in range; clears it otherwise.
        int nearDist = 0;
        if (slot > 0) {
            nearDist = this.threatAt(slot);
        }
        int action = this.unitState[slot * 101 + 1919 + this.unitIndex];
        // A positive action is a unit index whose fields start at 0, 101, 1616 and 3030; a
        // negative one is an object index whose fields start at 5252, 5353, 5454 and 5858.
        int offsetX = action > 0 ? 0 : 5252;
        int offsetY = action > 0 ? 101 : 5353;
        int offsetL = action > 0 ? 1616 : 5454;
        int offsetH = action > 0 ? 3030 : 5858;
        int value = Math.abs(action);
        // Reads the field value at the unit's cell; the top bits, after >> 3, are compared with
        // the type's range.
        boolean enemyFree = this.sampleFieldAt(this.unitState[this.unitIndex + 0], this.unitState[this.unitIndex + 101]) >> 3 <= this.defenseTable[1][this.unitState[this.unitIndex + 2323]];
        int dAtkPos = rangeScoreOf(slot);
        boolean isWithinRange = dAtkPos <= this.defenseTable[1][this.unitState[this.unitIndex + 2323]];
        // Only the main slot tracks a unit target's position as the move goal; object targets keep
        // their set goal.
        if (slot == 0 && isWithinRange) {
            if (value <= 100 && offsetX == 0) {
                this.unitState[this.unitIndex + 1717] = (byte)this.unitState[offsetX + value];
                this.unitState[this.unitIndex + 1818] = (byte)this.unitState[offsetY + value];
            }
            this.attackRange = this.defenseTable[3][this.unitState[this.unitIndex + 2323]];
        }
        if (slot == 0 && isWithinRange) {
            this.bestScore = dAtkPos;
        }
        // When action is 127, a secondary slot whose target lies beyond its cap drops the target,
        // and so does the main order.
        if (this.unitState[this.unitIndex + 1919] != 127 || slot <= 0 || dAtkPos <= this.costCaps[1][this.costTable[this.tableOffsets[34] + this.unitState[this.unitIndex + 2323] * 3 + (slot - 1)]]) {
            // Value 126 means a target cell that must hold an occupancy code in 1001..1200. A unit
            // target is dropped when it is dead or its 3131 tag no longer matches.
            if (value == 126 && (slot > 0 && dAtkPos > this.costCaps[1][this.costTable[this.tableOffsets[34] + this.unitState[this.unitIndex + 2323] * 3 + (slot - 1)]] || this.occupancy[this.unitState[this.unitIndex + 1818]][this.unitState[this.unitIndex + 1717]] < 1001 || this.occupancy[this.unitState[this.unitIndex + 1818]][this.unitState[this.unitIndex + 1717]] > 1200) || value <= 100 && (((this.unitState[offsetL + value] + 1 & 255) <= 1 || this.unitState[slot * 101 + 3131 + this.unitIndex] != this.unitState[value + offsetH]) && (isWithinRange || this.unitState[this.unitIndex + 1515] <= 0) || enemyFree && !isWithinRange || (slot > 0 || (114688 & 1 << this.unitState[this.unitIndex + 2323]) != 0) && (dAtkPos > (slot > 0 ? (int)this.costCaps[1][this.costTable[this.tableOffsets[34] + this.unitState[this.unitIndex + 2323] * 3 + (slot - 1)]] : (int)this.defenseTable[3][this.unitState[this.unitIndex + 2323]]) || dAtkPos <= (65536 >> this.unitState[this.unitIndex + 2323] & 1)) || slot > 0 && this.unitState[this.unitIndex + 1414] == 1 && !this.isWithinRange(nearDist, slot))) {
                if (slot > 0) {
                    this.unitState[this.unitIndex + 2828] = (byte)(this.unitState[this.unitIndex + 2828] & (~(1 << slot - 1)));
                } else {
                    this.unitState[this.unitIndex + 1515] = 0;
                    this.unitState[this.unitIndex + 1111] = 0;
                    this.unitState[this.unitIndex + 1717] = (byte)this.unitState[this.unitIndex + 0];
                    this.unitState[this.unitIndex + 1818] = (byte)this.unitState[this.unitIndex + 101];
                    this.bestScore = 0;
                    this.attackRange = 0;
                }
                this.unitState[slot * 101 + 1919 + this.unitIndex] = 0;
                return false;
            }
            // A secondary slot first turns toward the threat heading and sets its aligned bit in
            // 2828 only after it arrives; once aligned it follows the heading directly.
            if (slot != 0) {
                if ((this.unitState[this.unitIndex + 2828] & 1 << slot - 1) == 0) {
                    this.unitState[(slot - 1) * 101 + 707 + this.unitIndex] = (byte)nearDist;
                    if (this.unitState[(slot - 1) * 101 + 404 + this.unitIndex] == this.unitState[(slot - 1) * 101 + 707 + this.unitIndex]) {
                        this.unitState[this.unitIndex + 2828] = (byte)(this.unitState[this.unitIndex + 2828] | (1 << slot - 1));
                    }
                } else {
                    this.unitState[(slot - 1) * 101 + 404 + this.unitIndex]=  this.unitState[(slot - 1) * 101 + 707 + this.unitIndex ]= (byte)nearDist;
                    // Types from 0 to 5 that are not turning also turn the body with the slot.
                    if ((1 << this.unitState[this.unitIndex + 2323] & 16447) != 0 && this.unitState[this.unitIndex + 1414] == 0 && this.unitState[this.unitIndex + 2323] < 14) {
                        this.unitState[this.unitIndex + 707]=  this.unitState[this.unitIndex + 404] = (byte)nearDist;
                    }
                }
            }
            return true;
        }
        this.unitState[this.unitIndex + 2828] = (byte)(this.unitState[this.unitIndex + 2828] & (~(1 << slot - 1)));
        this.unitState[this.unitIndex + 1515] = 0;
        this.unitState[this.unitIndex + 1919] = 0;
        this.unitState[slot * 101 + 1919 + this.unitIndex] = 0;
        return false;
    }

    private int rangeScoreOf(int slot) {
        // Returns the range score from the unit to the slot's target, or 127 when it is more than 15 cells away.
        int action = this.unitState[slot * 101 + 1919 + this.unitIndex];
        // Object targets whose kind code is 3 are measured to the nearest cell of their rectangle,
        // found by clamping the unit's position into it.
        int destX = slot != 0 && action <= 100 ? (action > 0 ? this.unitState[action + 0] : (this.costTable[this.tableOffsets[48] + this.costTable[this.tableOffsets[34] + this.unitState[this.unitIndex + 2323] * 3 + slot - 1]] != 3 ? this.unitState[-action + 5252] : BattleAi.clamp(this.unitState[this.unitIndex + 0], this.unitState[-action + 6363], this.unitState[-action + 6363] + this.world.textTable[18][this.unitState[-action + 5656]] - 1))) : this.unitState[this.unitIndex + 1717];
        destX -= this.unitState[this.unitIndex + 0];
        int destY = slot != 0 && action <= 100 ? (action > 0 ? this.unitState[action + 101] : (this.costTable[this.tableOffsets[48] + this.costTable[this.tableOffsets[34] + this.unitState[this.unitIndex + 2323] * 3 + slot - 1]] != 3 ? this.unitState[-action + 5353] : BattleAi.clamp(this.unitState[this.unitIndex + 101], this.unitState[-action + 6464], this.unitState[-action + 6464] + this.world.textTable[19][this.unitState[-action + 5656]] - 1))) : this.unitState[this.unitIndex + 1818];
        destY -= this.unitState[this.unitIndex + 101];
        // The lookup grid is 31 by 31 centred on the unit, so offsets beyond ±15 return the
        // out-of-range value 127.
        if (destX > 15 || destY > 15 || destX < -15 || destY < -15) {
            return 127;
        }
        // The high five bits of the unsigned byte hold the score; for example 0xA8 gives 21.
        return (this.costTable[this.tableOffsets[4] + (destY + 15) * 31 + destX + 15] & 255) >> 3;
    }

    private boolean decideAction() {
        // Decides whether the current unit attacks this turn; otherwise plans a move toward its target.
        if ((this.unitState[this.unitIndex + 2929] & 32) != 0) {
            this.resetUnitState(this.world.previousState != this.side);
            return true;
        }
        if (this.unitState[this.unitIndex + 1919] != 0) {
            this.moveUnit(0);
        } else if (this.unitState[this.unitIndex + 0] == this.unitState[this.unitIndex + 1717] && this.unitState[this.unitIndex + 101] == this.unitState[this.unitIndex + 1818]) {
            this.unitState[this.unitIndex + 1515] = 0;
            if (this.unitState[this.unitIndex + 4545] > 0 && ((1 << this.unitState[this.unitIndex + 2323]) & 114688) == 0) {
                this.stepAlongPath();
            }
        }
        this.planMovement();
        if (this.side == this.world.previousState) {
            // Types 14 to 16 compare against range row 3 and all other types against row 1; only
            // real unit targets at 1..100 may fire.
            if (this.bestScore <= this.defenseTable[((1 << this.unitState[this.unitIndex + 2323]) & 114688) == 0 ? 1 : 3][this.unitState[this.unitIndex + 2323]] && this.unitState[this.unitIndex + 1919] != 0 && this.unitState[this.unitIndex + 1919] <= 100) {
                if (this.costTable[this.tableOffsets[52] + this.unitState[this.unitIndex + 2323]] >= 0 && this.costTable2[this.costOffsets[4] + this.unitState[this.unitIndex + 2323]] > 1) {
                    this.branchStartIndex = this.side ^ 1;
                    // A negative target fires at once; otherwise walkPath must find a path from
                    // the goal cell on the other side's map.
                    if (this.unitState[this.unitIndex + 1919] < 0 || this.walkPath(this.unitState[this.unitIndex + 1717], this.unitState[this.unitIndex + 1818], this.costTable2[this.costOffsets[4] + this.unitState[this.unitIndex + 2323]], 5, 0) != 0) {
                        this.unitState[this.unitIndex + 2929] = (byte)(this.unitState[this.unitIndex + 2929] | 32);
                    }
                }
            } else if (((1 << this.unitState[this.unitIndex + 2323]) & 114688) != 0) {
                this.unitState[this.unitIndex + 2929] = (byte)(this.unitState[this.unitIndex + 2929] | 32);
            }
        }
        if ((this.unitState[this.unitIndex + 2929] & 32) != 0) {
            this.resetUnitState(this.world.previousState != this.side);
            return true;
        }
        // Moves only when the timer at 1010 has reached its limit, the unit is off its goal cell,
        // and the target lies beyond the attack range.
        if (this.unitState[this.unitIndex + 1010] >= this.unitState[this.unitIndex + 1111] && (this.unitState[this.unitIndex + 0] != this.unitState[this.unitIndex + 1717] || this.unitState[this.unitIndex + 101] != this.unitState[this.unitIndex + 1818]) && this.bestScore > this.attackRange) {
            this.pickBestTarget(this.unitState[this.unitIndex + 101], this.unitState[this.unitIndex + 0], this.unitState[this.unitIndex + 1818], this.unitState[this.unitIndex + 1717]);
        }
        return false;
    }
}
