package com.jalrorel.game.artofwar2.s0;

public final class BattleAi {
    int startTicks;
    long stateBits;
    long savedBits;
    long lastTick;
    int stepCounter;
    byte animPhase;
    BattleView actor;
    int tickInterval;
    int slotIndex;
    int sideIndex;
    int currentTick;
    byte[][][] slotTable;
    byte tileCode;
    private int spawnX;
    private int spawnY;
    private int targetX;
    private int loopIndex;
    byte viewX;
    private int targetY;
    private int forcedState;
    byte viewY;
    byte cellRow;
    byte cellCol;
    byte direction;
    byte direction2;
    byte flagR;
    short[] cellCost = new short[400];
    byte[] moveCodes;
    byte[] pathCosts;
    byte[][][] costTables;
    byte[] routeOrder;
    byte[][][] origins;
    byte[] scores2;
    byte[] cellX;
    byte[] owners;
    byte[] delays;
    byte[] counters2;
    byte[] arrowDamage;
    byte[] arrowSpeed;
    byte[] aiMode;
    byte[] attackTable;
    byte[] maxHealth;
    byte[] costFactors;
    byte[] counters;
    private byte[][][] cellHeads2;
    private byte[][] bucketNext;
    private short[][] baseCosts;
    Game level;
    private byte[] costTable;
    private short[] tableOffsets;
    private short[] costTable2;
    private short[] costOffsets;
    private byte[] unitState;
    private short[][] sideStats;
    private byte[][] defenseTable;
    private short[][] occupancy;

    // Direction code (0-7) toward the target held in the given slot; 0 when it is more than 15 cells away.
    private int targetDirection(int slot) {
        int target = this.unitState[slot * 101 + 1919 + sideIndex];
        // The target's x is chosen by kind: above 100 uses the stored rally point, positive is a
        // unit id, and non-positive is a building id negated; for ranged slots of kind 3 the x is
        // clamped into the building's footprint so the unit aims at its nearest edge.
        int dx = (target > 100 ? (int) this.unitState[sideIndex + 1717]
                : target > 0 ? (int) this.unitState[target + 0]
                : slot != 0 && this.costTable[tableOffsets[48] + this.costTable[tableOffsets[34] + this.unitState[sideIndex + 2323] * 3 + slot - 1]] == 3
                ? clamp((int) this.unitState[sideIndex + 0], (int) this.unitState[-target + 6363],
                this.unitState[-target + 6363] + level.textTable[18][this.unitState[-target + 5656]] - 1) : (int) this.unitState[-target + 5252]) - this.unitState[sideIndex + 0];
        int endY;
        if (target > 100) {
            endY = this.unitState[sideIndex + 1818];
        } else if (target > 0) {
            endY = this.unitState[target + 101];
        } else if (slot != 0 && this.costTable[tableOffsets[48] + this.costTable[tableOffsets[34] + this.unitState[sideIndex + 2323] * 3 + slot - 1]] == 3) {
            endY = clamp((int) this.unitState[sideIndex + 101], (int) this.unitState[-target + 6464],
                    level.textTable[19][this.unitState[-target + 5656]] + this.unitState[-target + 6464] - 1);
        } else {
            endY = this.unitState[-target + 5353];
        }
        int dy = endY - this.unitState[sideIndex + 101];
        int result;
        // The 31x31 direction table is centred on the unit, so offsets are shifted by +15; for
        // example dx=-3, dy=2 reads index 17*31+12. Anything outside +-15 falls back to direction
        // 0.
        if (Math.abs(dx) <= 15 && Math.abs(dy) <= 15) {
            result = this.costTable[(dy + 15) * 31 + tableOffsets[4] + dx + 15] & 7;
        } else {
            result = 0;
        }
        return result;
    }

    private boolean tryStep() {
        short cell = occupancy[slotTable[1][sideIndex][unitState[sideIndex + 1010]]][slotTable[0][sideIndex][unitState[sideIndex + 1010]]];
        // A blocking occupant only lets this unit pass if it is a stationary-type unit of the
        // other side (ids in the other side's 50-slot range, type bit in mask 16447) not already
        // flagged with bit 8, and this unit's type is in mask 16256; any other case re-plans and
        // reports true.
        if (cell != 0 && (cell < 121 || cell > 123)) {
            if (cell <= (slotIndex ^ 1) * 50 || cell > ((slotIndex ^ 1) + 1) * 50 || (1 << unitState[cell + 2323] & 16447) == 0 || (1 << unitState[sideIndex + 2323] & 16256) == 0 || (unitState[cell + 2828] & 8) != 0) {
                planRetreat();
                return true;
            }

            // Bit 8 marks the occupant as being passed over so a second unit cannot claim the same
            // cell in the same step, and this unit records the cell event the occupant was
            // standing on.
            unitState[cell + 2828] |= 8;
            unitState[sideIndex + 5050] = unitState[cell + 4949];
        }

        // Only pick a new heading when the unit already faces its current goal; the 3x3 lookup
        // takes the next waypoint minus the current cell, each offset in -1..1, shifted by +1 into
        // a row-major index.
        if (unitState[sideIndex + 404] == unitState[sideIndex + 707]) {
            unitState[sideIndex + 707] = costTable[tableOffsets[3] + (slotTable[0][sideIndex][unitState[sideIndex + 1010]] - unitState[sideIndex + 0] + 1) * 3 + slotTable[1][sideIndex][unitState[sideIndex + 1010]] - unitState[sideIndex + 101] + 1];
        }

        if (unitState[sideIndex + 404] != unitState[sideIndex + 707]) {
            updateFacing(0);
        }

        // The step starts only once facing has finished turning; otherwise the unit spends this
        // tick rotating and retries next tick.
        if (unitState[sideIndex + 404] == unitState[sideIndex + 707]) {
            // Empty cells and the 121-123 event markers are reserved with 127 so no other unit
            // routes through while this one is in transit, and the marker is kept in slot 5050 to
            // restore later.
            if (cell == 0 || cell >= 121 && cell <= 123) {
                unitState[sideIndex + 5050] = (byte) cell;
                occupancy[slotTable[1][sideIndex][unitState[sideIndex + 1010]]][slotTable[0][sideIndex][unitState[sideIndex + 1010]]] = 127;
            }

            unitState[sideIndex + 1010]++;
            unitState[sideIndex + 2828] |= 16;
            stepMovement();
        }

        return false;
    }

    private void planSlots() {
        currentTick = 0;
        while (currentTick < 3) {
            // Slots with a target but a zero phase counter have just started an attack and need
            // their position refreshed first; slot 0 only turns when the body is idle (state 1414
            // is 0).
            if (unitState[currentTick * 101 + 2020 + sideIndex] != 0 && unitState[currentTick * 101 + 2525 + sideIndex] == 0) {
                updateUnitPos(currentTick + 1);
            }

            if (unitState[currentTick * 101 + 2020 + sideIndex] != 0) {
                if ((currentTick > 0 || unitState[sideIndex + 1414] == 0) && unitState[currentTick * 101 + 404 + sideIndex] != unitState[currentTick * 101 + 707 + sideIndex]) {
                    updateFacing(currentTick);
                }

                if ((unitState[sideIndex + 2828] & 1 << currentTick) != 0) {
                    byte code = costTable[tableOffsets[34] + unitState[sideIndex + 2323] * 3 + currentTick];
                    // A shot fires when the phase counter reaches the weapon's release frame, or
                    // for repeating weapons on every frame that leaves remainder 1 below the
                    // limit; code 14 also releases on frame 2.
                    if (costTable[tableOffsets[46] + code] == 0 && unitState[currentTick * 101 + 2525 + sideIndex] == costTable[tableOffsets[45] + code] || costTable[tableOffsets[46] + code] != 0 && unitState[currentTick * 101 + 2525 + sideIndex] % costTable[tableOffsets[45] + code] == 1 && unitState[currentTick * 101 + 2525 + sideIndex] < costTable[tableOffsets[46] + code] || code == 14 && unitState[currentTick * 101 + 2525 + sideIndex] == 2) {
                        spawnProjectile(unitState[sideIndex + 0], unitState[sideIndex + 101], unitState[sideIndex + 202], unitState[sideIndex + 303], unitState[currentTick * 101 + 2020 + sideIndex], sideIndex, code, unitState[currentTick * 101 + 3232 + sideIndex], 0, -1);
                    }
                }
            }

            // Idle turret slots (no target, not firing) snap back to the body's heading unless the
            // unit type is in mask 114688, whose turrets keep their own facing.
            if (currentTick > 0 && (114688 >> unitState[sideIndex + 2323] & 1) == 0 && unitState[currentTick * 101 + 2020 + sideIndex] == 0 && (unitState[sideIndex + 2828] & 1 << currentTick) == 0) {
                unitState[currentTick * 101 + 707 + sideIndex] = unitState[sideIndex + 404];
                if (unitState[currentTick * 101 + 707 + sideIndex] != unitState[currentTick * 101 + 404 + sideIndex]) {
                    updateFacing(currentTick);
                }
            }

            currentTick++;
        }

        // The idle animation only advances while the sub-cell offsets are both zero; any movement
        // offset resets it to -1 so it restarts from the first frame.
        if (unitState[sideIndex + 202] == 0 && unitState[sideIndex + 303] == 0) {
            unitState[sideIndex + 2424] = (byte) ((unitState[sideIndex + 2424] + 1) % defenseTable[0][unitState[sideIndex + 2323]]);
        } else {
            unitState[sideIndex + 2424] = -1;
        }

        // A value of -1 in stepCounter means a cell event was already taken this tick, so the
        // event pass is skipped.
        if (stepCounter != -1) {
            unitState[sideIndex + 4949] = 0;
            handleCellEvent(unitState[sideIndex + 0], unitState[sideIndex + 101]);
        }
    }

    private void markPending(int slot) {
        // A slot is marked pending only if it was not already set in lastTick, so repeats across
        // ticks are not queued twice.
        if ((lastTick & 1L << slot) == 0L) {
            savedBits |= 1L << slot;
        }

    }

    private void runTurn() {
        slotIndex = 0;
        while (slotIndex < 2) {
            byte queueSlot = maxHealth[slotIndex];
            // Each side owns 50 unit ids, side 0 is 1..50 and side 1 is 51..100, so id 0 is never
            // used and ids can be compared against these ranges elsewhere.
            sideIndex = slotIndex * 50 + 1;
            int bonus = queueSlot;
            while (sideIndex <= (slotIndex + 1) * 50) {
                if (unitState[sideIndex + 5454] != 0) {
                    // A building state of -1 means destroyed; after two more ticks it is removed
                    // and replaced by its ruin type at the same cell.
                    if (unitState[sideIndex + 5454] == -1) {
                        unitState[sideIndex + 6565]++;
                        if (unitState[sideIndex + 6565] == 2) {
                            killUnit(sideIndex);
                            spawnUnitAt(unitState[sideIndex + 5252], unitState[sideIndex + 5353], (byte) 0, (byte) 0, costTable[tableOffsets[64] + unitState[sideIndex + 5656]]);
                        }
                    } else if (!tickCooldown()) {
                        byte actionId = costTable[tableOffsets[60] + unitState[sideIndex + 5656]];
                        if (actionId >= 0) {
                            updateUnit(actionId);
                        }

                        if (costTable[tableOffsets[94] + unitState[sideIndex + 5656]] % 3 > 0) {
                            fireAtTarget();
                        }

                        // Building types 4 and 12 research upgrades: progress advances once every
                        // 4 ticks, and on completion the upgrade bit is set in stateBits and the
                        // open menu moves to the next entry.
                        if ((unitState[sideIndex + 5656] == 4 || unitState[sideIndex + 5656] == 12) && unitState[sideIndex + 6868] >= 0) {
                            if ((level.tick & 3) == 0) {
                                unitState[sideIndex + 6565]++;
                            }

                            if (unitState[sideIndex + 6565] >= unitState[sideIndex + 6767]) {
                                unitState[sideIndex + 6565] = unitState[sideIndex + 6868];
                                applyBonus(unitState[sideIndex + 6868]);
                                stateBits |= 1L << unitState[sideIndex + 6868];
                                unitState[sideIndex + 6868] = -1;
                                if (-actor.selectedId == sideIndex) {
                                    actor.lastMenuIndex = actor.menuIndex;
                                    actor.menuIndex = actor.nextMenuIndex(actor.menuIndex, 1);
                                    if (actor.menuIndex < 0) {
                                        actor.menuIndex = actor.lastMenuIndex;
                                    }

                                    actor.menuChanged = true;
                                }
                            }
                        }

                        // Every 128 ticks each income building adds to the side's funds, capped at
                        // 30000; each further building of the side pays 70% of the previous one,
                        // so 10, 7, 4, 2 for a base of 10.
                        if (slotIndex != level.freeSide && costTable[tableOffsets[94] + unitState[sideIndex + 5656]] == 0 && (level.tick & 127) == 127) {
                            sideStats[slotIndex][4] = (short) clamp(sideStats[slotIndex][4] + bonus, 0, 30000);
                            bonus = bonus * 7 / 10;
                            if (slotIndex == level.playerSide) {
                                actor.notices[7] = 0;
                            }
                        }
                    }
                }

                sideIndex++;
            }

            ++slotIndex;
        }

        tickEffects();
        advanceSpawnSlots();
        updateUnits(true);
        buildSpatialGrid();
        ++level.tick;
        if (tickInterval >= 0) {
            ++tickInterval;
            if (tickInterval >= 200) {
                tickInterval = -1;
            }
        }

    }

    private void unlinkUnit(int unit) {
        int row;
        int col;
        int side;
        // Positive ids are units and negative ids are buildings; buildings use the two extra
        // bucket lists (side + 2) and their own coordinate slots. Cells are 16 sub-units wide, so
        // coordinates are shifted right by 4.
        if (unit > 0) {
            side = (unit - 1) / 50;
            row = unitState[unit + 0] >> 4;
            col = unitState[unit + 101] >> 4;
        } else {
            unit *= -1;
            side = (unit - 1) / 50 + 2;
            row = unitState[unit + 5252] >> 4;
            col = unitState[unit + 5353] >> 4;
        }

        // The bucket key is the id relative to the first id of its list, so each list indexes from
        // 0.
        int key = unit - costTable[tableOffsets[10] + side];
        if (cellHeads2[side][col][row] != key) {
            byte node = cellHeads2[side][col][row];

            while (node != -1) {
                if (bucketNext[side][node] == key) {
                    bucketNext[side][node] = bucketNext[side][key];
                    break;
                }

                node = bucketNext[side][node];
            }
        } else {
            cellHeads2[side][col][row] = bucketNext[side][key];
        }

        // Clearing the next link keeps a removed node from pulling a stale chain into a list when
        // it is linked again.
        bucketNext[side][key] = -1;
    }

    private boolean tickCooldown() {
        // Deferred retargeting is spread across ticks: each unit only processes it when the tick's
        // low four bits match its own id's.
        if (unitState[sideIndex + 5555] != 0 && (level.tick & 15) == (sideIndex & 15)) {
            forcedState = unitState[sideIndex + 5555];
            targetX = forcedState > 0 ? unitState[forcedState + 0] : unitState[-forcedState + 5252];
            targetY = forcedState > 0 ? unitState[forcedState + 101] : unitState[-forcedState + 5353];
            prepareSearch(unitState[sideIndex + 5252], unitState[sideIndex + 5353], 7, slotIndex);
            unitState[sideIndex + 5555] = 0;
        }

        boolean ready;
        // Returns true when the building has finished construction and can act; while building,
        // progress ticks every 15 ticks, and bit 0 of 6060 marks a repair mode that advances every
        // 3 ticks.
        if (unitState[sideIndex + 7171] == 0) {
            unitState[sideIndex + 5757] = 0;
            unitState[sideIndex + 6969] = -1;
            ready = true;
        } else if ((unitState[sideIndex + 6060] & 1) != 0) {
            if (level.tick % 3 == sideIndex % 3) {
                ++unitState[sideIndex + 5454];
                // Progress and limit are compared as unsigned bytes because values above 127 would
                // be negative as Java bytes.
                if ((unitState[sideIndex + 5454] & 255) >= (costTable[tableOffsets[59] + unitState[sideIndex + 5656]] & 255)) {
                    unitState[sideIndex + 6060] = (byte) (unitState[sideIndex + 6060] & 254);
                    allocateUnits(slotIndex);
                }
            }

            ready = true;
        } else {
            if (level.tick % 15 == sideIndex % 15 && (unitState[sideIndex + 5454] & 255) < (costTable[tableOffsets[59] + unitState[sideIndex + 5656]] & 255)) {
                ++unitState[sideIndex + 5454];
            }

            ready = false;
        }

        return ready;
    }

    private void fireAtTarget() {
        if (unitState[sideIndex + 6868] >= 0) {
            byte kind = costTable[tableOffsets[94] + unitState[sideIndex + 5656]];
            byte code = costTable[tableOffsets[kind * 2 + 95] + costTable[tableOffsets[kind * 2 + 96] + actor.upgradeLevels[kind]] + unitState[sideIndex + 6868]];
            // Production time scales with the building's rate factor over 10 and shrinks with side
            // and difficulty, with the factor (4 - (side + difficulty)/2)/4; for example a base 40
            // with factor 10, side 1 and difficulty 1 gives 40*3/4 = 30.
            int cost = costTable[tableOffsets[42] + counters[code]] * attackTable[costTable[tableOffsets[94] + unitState[sideIndex + 5656]]] / 10 * (4 - (slotIndex + actor.difficulty) / 2) / 4;
            if ((level.tick & 1) == 0) {
                ++unitState[sideIndex + 6565];
                // When the side is at its unit cap, progress is held one tick short of completion
                // so nothing spawns until room frees up.
                if (sideStats[slotIndex][0] >= (slotIndex == level.playerSide ? costTable[tableOffsets[130] + actor.levelIndex] : 50) && unitState[sideIndex + 6565] >= cost) {
                    unitState[sideIndex + 6565] = (byte) (cost - 1);
                }
            }

            if (unitState[sideIndex + 6565] >= cost) {
                findFreeCell(127, unitState[sideIndex + 6363] + level.textTable[18][unitState[sideIndex + 5656]] / 2,
                        unitState[sideIndex + 6464] + level.textTable[19][unitState[sideIndex + 5656]] - 1);
                int hit = findTarget(counters[code], spawnX, spawnY, slotIndex, unitState[sideIndex + 6666]);
                // A rally point that lies outside the building footprint is handed to the new unit
                // as its move target.
                if (hit > 0 && (unitState[sideIndex + 6161] < unitState[sideIndex + 6363] || unitState[sideIndex + 6262] < unitState[sideIndex + 6464] || unitState[sideIndex + 6161] >= unitState[sideIndex + 6363] + level.textTable[18][unitState[sideIndex + 5656]] || unitState[sideIndex + 6262] >= unitState[sideIndex + 6464] + level.textTable[19][unitState[sideIndex + 5656]])) {
                    unitState[hit + 1717] = unitState[sideIndex + 6161];
                    unitState[hit + 1818] = unitState[sideIndex + 6262];
                }

                pickNextSlot();
                if (slotIndex == level.playerSide) {
                    actor.notices[6] = 0;
                }
            }
        } else if (unitState[sideIndex + 6767] >= 0) {
            pickNextSlot();
        }

    }

    private void pickNextSlot() {
        byte startIdx = (byte) unitState[sideIndex + 6767];
        int idx = startIdx;
        if (unitState[sideIndex + 6868] >= 0) {
            // Queue entries owned by this building lie contiguously from index 6767, and the list
            // ends at 60 or at the first entry owned by someone else.
            for (idx = unitState[sideIndex + 6767]; (byte) idx < 60 && aiMode[(byte) idx] == sideIndex; ++idx) {
                if (arrowDamage[(byte) idx] == unitState[sideIndex + 6868]) {
                    startIdx = (byte) idx;
                    break;
                }
            }

            if ((byte) idx < 60 && aiMode[(byte) idx] == sideIndex) {
                startIdx = (byte) (startIdx + 1);
                if (startIdx >= 60 || aiMode[startIdx] != sideIndex) {
                    startIdx = (byte) unitState[sideIndex + 6767];
                }
            }
        }

        // Entries with no remaining count are skipped by scanning the building's entries
        // cyclically; returning to the start means the queue is empty and is cleared.
        if (arrowSpeed[startIdx] == 0) {
            idx = startIdx + 1;

            while (idx != startIdx) {
                if ((byte) idx < 60 && aiMode[(byte) idx] == sideIndex) {
                    if (arrowSpeed[(byte) idx] > 0) {
                        break;
                    }

                    ++idx;
                } else {
                    idx = (byte) unitState[sideIndex + 6767];
                    if (arrowSpeed[(byte) idx] > 0) {
                        break;
                    }
                }
            }

            if (idx == startIdx) {
                startIdx = -1;
            } else {
                startIdx = (byte) idx;
            }
        }

        if (startIdx == -1) {
            for (loopIndex = unitState[sideIndex + 6767]; loopIndex < 60 && aiMode[(byte) loopIndex] == sideIndex; ++loopIndex) {
                aiMode[(byte) loopIndex] = 0;
            }

            unitState[sideIndex + 6868] = -1;
            unitState[sideIndex + 6767] = -1;
        } else {
            unitState[sideIndex + 6868] = arrowDamage[startIdx];
            byte kind = costTable[tableOffsets[94] + unitState[sideIndex + 5656]];
            byte code = costTable[tableOffsets[kind * 2 + 95] + costTable[tableOffsets[kind * 2 + 96] + actor.upgradeLevels[kind]] + unitState[sideIndex + 6868]];
            int need = costTable2[costOffsets[5] + counters[code]] * costFactors[slotIndex] / 10;
            // Production only starts below 50 units and, except for the free side, when the funds
            // cover the cost; otherwise the slot stays empty and is retried later.
            if (sideStats[slotIndex][0] < 50 && (slotIndex == level.freeSide || sideStats[slotIndex][4] >= need)) {
                if (slotIndex != level.freeSide) {
                    sideStats[slotIndex][4] = (short) (sideStats[slotIndex][4] - need);
                }

                arrowSpeed[startIdx]--;
                if (actor.screenState == 135 && -actor.selectedId == sideIndex) {
                    actor.queueCounts[arrowDamage[startIdx]] = (byte) Math.max(actor.queueCounts[arrowDamage[startIdx]] - 1, 0);
                }
            } else {
                unitState[sideIndex + 6868] = -1;
            }

            unitState[sideIndex + 6565] = 0;
        }

    }

    private void updateAnimation() {
        int frame;
        if (unitState[sideIndex + 1414] >= 10) {
            frame = unitState[sideIndex + 1414] + 231 - 10;
        } else {
            frame = baseCosts[unitState[sideIndex + 2323]][unitState[sideIndex + 1414]] + ((1 << unitState[sideIndex + 2323] & 15) != 0 && unitState[sideIndex + 1414] == 0 && (unitState[sideIndex + 2828] & 7) != 0 ? 8 : 0);
        }

        // An animation ends once its frame counter spans the clip length; dead units are removed
        // and state 3 finishes a transformation into its next unit type.
        if (unitState[sideIndex + 1313] >= level.spriteTable[12][frame] - level.spriteTable[11][frame]) {
            unitState[sideIndex + 1313] = 0;
            if (unitState[sideIndex + 1616] <= 0) {
                removeUnit(sideIndex);
            } else if (unitState[sideIndex + 1414] == 3) {
                unitState[sideIndex + 2323] = costTable[tableOffsets[52] + unitState[sideIndex + 2323]];
                unitState[sideIndex + 2929] = (byte) (unitState[sideIndex + 2929] & 159);
                unitState[sideIndex + 1414] = 0;
                if ((16447 >> unitState[sideIndex + 2323] & 1) != 0 && (114688 >> unitState[sideIndex + 2323] & 1) != 0) {
                    unitState[sideIndex + 505] = unitState[sideIndex + 808] = unitState[sideIndex + 404];
                    unitState[sideIndex + 707] = 0;
                    unitState[sideIndex + 404] = 0;
                }

                if (slotIndex == level.playerSide && (unitState[sideIndex + 2929] & 1) != 0) {
                    actor.refreshUnitStats();
                }
            }
        } else {
            ++unitState[sideIndex + 1313];
        }

    }

    private void stepMovement() {
        int dirIndex = unitState[sideIndex + 404] & 1;
        byte group = defenseTable[0][unitState[sideIndex + 2323]];
        unitState[sideIndex + 1212] = (byte) ((unitState[sideIndex + 1212] + 1) % costTable[tableOffsets[dirIndex + 23] + group]);
        unitState[sideIndex + 202] = costTable[tableOffsets[dirIndex + 17] + costTable[tableOffsets[(dirIndex << 1) + 20] + group] + (costTable[tableOffsets[dirIndex + 23] + group] + unitState[sideIndex + 1212] * costTable[tableOffsets[1] + unitState[sideIndex + 404]]) % costTable[tableOffsets[dirIndex + 23] + group]];
        unitState[sideIndex + 303] = costTable[tableOffsets[(dirIndex << 1) + 19] + costTable[tableOffsets[(dirIndex << 1) + 20] + group] + (costTable[tableOffsets[dirIndex + 23] + group] + unitState[sideIndex + 1212] * costTable[tableOffsets[1] + 8 + unitState[sideIndex + 404]]) % costTable[tableOffsets[dirIndex + 23] + group]];
        int moved;
        // Halfway through the step cycle the unit moves on to the next cell.
        if (unitState[sideIndex + 1212] == (costTable[tableOffsets[dirIndex + 23] + group] + 1) / 2) {
            if ((costTable[tableOffsets[dirIndex + 23] + group] & 1) == 0) {
                if (costTable[tableOffsets[1] + 0 + unitState[sideIndex + 404]] < 0) {
                    unitState[sideIndex + 202] += 30;
                }

                if (costTable[tableOffsets[1] + 8 + unitState[sideIndex + 404]] < 0) {
                    unitState[sideIndex + 303] += 20;
                }
            }

            // Moving within one 16-wide cell skips the bucket relink, since the bucket index is
            // unchanged.
            if (unitState[sideIndex + 0] >> 4 == unitState[sideIndex + 0] + costTable[tableOffsets[1] + unitState[sideIndex + 404]] >> 4 && unitState[sideIndex + 101] >> 4 == unitState[sideIndex + 101] + costTable[tableOffsets[1] + 8 + unitState[sideIndex + 404]] >> 4) {
                moved = 0;
            } else {
                moved = 1;
            }

            occupancy[unitState[sideIndex + 101]][unitState[sideIndex + 0]] = (short) ((unitState[sideIndex + 2828] & 8) == 0 ? unitState[sideIndex + 4949] : (byte) 127);
            unitState[sideIndex + 4949] = unitState[sideIndex + 5050];
            if (moved != 0) {
                unlinkUnit(sideIndex);
            }

            unitState[sideIndex + 0] += costTable[tableOffsets[1] + unitState[sideIndex + 404]];
            unitState[sideIndex + 101] += costTable[tableOffsets[1] + 8 + unitState[sideIndex + 404]];
            if (moved != 0) {
                linkBucket(sideIndex);
            }

            int cellIdx = occupancy[unitState[sideIndex + 101]][unitState[sideIndex + 0]];
            // Stepping onto an enemy stationary unit flagged as passed over destroys it by dealing
            // its full remaining health.
            if (cellIdx > (slotIndex ^ 1) * 50 && cellIdx <= ((slotIndex ^ 1) + 1) * 50 && (1 << unitState[cellIdx + 2323] & 16447) != 0 && (unitState[cellIdx + 2828] & 8) != 0) {
                byte kind = (byte) cellIdx;
                damageUnit(kind, (int) unitState[cellIdx + 1616], 4);
            }

            occupancy[unitState[sideIndex + 101]][unitState[sideIndex + 0]] = (short) ((byte) sideIndex);
            unitState[sideIndex + 2828] = (byte) (unitState[sideIndex + 2828] & 231);
            if (level.mode == 2 && slotIndex == level.playerSide) {
                markThreatRange(unitState[sideIndex + 0], unitState[sideIndex + 101], defenseTable[1][unitState[sideIndex + 2323]]);
            }
        }

        // Only side 0 triggers cell events, at the start of a step cycle, and marker 123 is
        // ignored for stationary unit types.
        if (slotIndex == 0 && unitState[sideIndex + 1212] == 0 && unitState[sideIndex + 4949] >= 121 && unitState[sideIndex + 4949] <= 123 && (unitState[sideIndex + 4949] != 123 || (1 << unitState[sideIndex + 2323] & 16447) == 0)) {
            stepCounter = unitState[sideIndex + 4949] - 121;
        }

    }
}
