/*
 * Runs per-unit battle logic over a flat byte state table. It finds targets through spatial
 * buckets, applies damage to units, to a second indexed block and to map structures, launches
 * shots into a 400-entry ring buffer, and manages pooled ground decals and short-lived cell
 * effects. findTarget walks the bucket tiles bounded by setTileBounds, and beginScan combines the
 * two so that units near an attacked one lock onto the attacker through updateUnitTile. hitTarget
 * sends damage to the right handler, and damageUnit spawns effects and a decal on a kill. Working
 * results such as attackUnit, attackX/attackY and bestDistance pass between methods through
 * fields, so each scan must be set up before it runs and read straight after.
 */
package com.jalrorel.game.artofwar2.battle2;

import java.util.Random;

public final class BattleAI {
    private byte[][] classAttrs;
    byte[][][] cellInfo;
    byte[] lifeTimer;
    byte[] stateFlags;
    int[] cooldowns;
    private byte[] dataBlob;
    private short[] dataOffsets;
    private short[] rangeIndex;
    private short[] rangeBounds;
    /**
     * Flat table where each attribute is a column of 101 entries, addressed as unit index plus a
     * column base (0 x cell, 101 y cell, 202 and 303 pixel offsets, 1616 the value damage
     * reduces). Entries reached through a negated index use bases from 5252 upward.
     */
    private byte[] cellState;
    /**
     * Per-cell head of the chain of decal slots, with mapLayerB holding each slot's next link and
     * 0 ending a chain; tickSlot reads a negative head as an empty cell.
     */
    private byte[][] cellHeads;
    /**
     * Seven rows per decal slot: cell column, cell row, pixel offsets, a timer that is negative
     * when the slot is free, kind, and frame variant; placeUnit never hands out slot 0.
     */
    private byte[][] mapLayerC;
    private byte[] mapLayerB;
    private boolean[] enabled;
    int elapsedTicks;
    int startTicks;
    byte mapCols;
    byte flags;
    Random random;
    BattleScreen battle;
    int actionDelay;
    int side;
    int unitIndex;
    int currentLimit;
    int moveCount;
    byte viewSpan;
    byte flagB;
    private byte segmentCount;
    private byte totalDamage;
    private byte segmentIndex;
    private int scanRow;
    private int scanCol;
    private int opponentSide;
    private int scanCell;
    private int scanIndex;
    private int bestDistance;
    private int distance;
    private int tileX;
    private int tileY;
    private int deltaX;
    private int deltaY;
    private int minTileX;
    private int maxTileX;
    private int minTileY;
    private int maxTileY;
    private int attackX;
    private int currentShot;
    private int auxCounter;
    byte viewLeft;
    private int attackY;
    private int attackUnit;
    private int attackMode;
    byte viewTop;
    byte[] ammoCount;
    byte[] facingTable;
    byte[] shotCellX;
    byte[] shotCellY;
    byte[] shotOffsetX;
    byte[] shotOffsetY;
    byte[] shotShooter;
    byte[] shotTarget;
    byte[] targetGroup;
    byte[] shotStepX;
    byte[] shotStepY;
    byte[] shotDirection;
    byte[] shotAge;
    byte[] lifeLimit;
    byte[] shotSpecial;
    byte[] shotWeapon;
    short[] heightMap = new short[400];
    byte cursorCol;
    byte cursorRow;
    private byte[] valueSpread;
    private short[] baseValues;
    private byte[][][] bucketHead;
    private byte[][] bucketLink;
    private byte[][] routePoints;
    private short[] costTable;
    GameLoop game;
    /**
     * Fifty effect slots: row 1 is -1 when a slot is free, rows 2 and 3 hold view-relative cells,
     * and row 6 links to the next slot whose head sits in buildingOwners for that cell.
     */
    private byte[][] effectTimers;
    private byte[][] buildingOwners;
    private byte[][] bridgeTable;
    private short[][] cellIndex;

    /**
     * Claims the first free decal slot from 1 to 89, links it at the head of its cell's chain and
     * draws it at once if the cell lies within the view plus a one-cell margin. While scanning, it
     * remembers the off-screen slot with the highest kind above 6. If slot 89 is reached with no
     * free slot, that remembered slot is unlinked and freed, and the scan resumes at it. With
     * nothing to evict, the decal is dropped.
     */
    private void placeUnit(byte col, byte row, byte offX, byte offY, byte kind) {
        int lowest = 0;
        byte highestPrio = 6;

        for (byte slot = 1; slot < 90; slot += 1) {
            if (this.mapLayerC[4][slot] < 0) {
                this.mapLayerC[0][slot] = col;
                this.mapLayerC[1][slot] = row;
                this.mapLayerC[2][slot] = offX;
                this.mapLayerC[3][slot] = offY;
                // Masking with 0xffff makes the random value non-negative before the modulo, so
                // the timer lands in 0..29.
                this.mapLayerC[4][slot] = (byte)((this.random.nextInt() & '\uffff') % 30);
                this.mapLayerC[5][slot] = kind;
                // Kinds below 6 always use variant 0. Others pick a frame between two costTable
                // entries: if costTable[kind] were 10 and costTable[kind+1] were 14, the variant
                // would be 0..3.
                this.mapLayerC[6][slot] = kind < 6 ? 0 : (byte)((this.random.nextInt() & '\uffff') % (this.costTable[kind + 1] - this.costTable[kind]));
                this.mapLayerB[slot] = this.cellHeads[row][col];
                this.cellHeads[row][col] = slot;
                if (col >= this.viewLeft - 1 && row >= this.viewTop - 1 && col <= this.viewLeft + 16 && row <= this.viewTop + this.viewSpan) {
                    this.battle.activeLayer = 0;
                    BattleScreen screen = this.battle;
                    short baseFrame = this.costTable[kind];
                    // Cells are 30 by 20 pixels on screen. For example, col 5, originX 2 and offX
                    // 4 give 3*30+4-90 = 4.
                    int drawX = (col - this.game.originX) * 30 + offX - 90;
                    int drawY = (row - this.game.originY) * 20 + offY - 60;
                    screen.drawSpriteGroup(baseFrame + this.mapLayerC[6][slot], drawX, drawY);
                }

                return;
            }

            // remember the highest-priority slot lying outside the visible area
            if (this.mapLayerC[5][slot] > highestPrio && (
               this.mapLayerC[0][slot] < this.viewLeft || this.mapLayerC[0][slot] > this.viewLeft + 16 || this.mapLayerC[1][slot] < this.viewTop || this.mapLayerC[1][slot] > this.viewTop + this.viewSpan)
            ) {
                highestPrio = this.mapLayerC[5][slot];
                lowest = slot;
            }

            // no free slot: evict the remembered one and retry from it
            if (slot == 89 && lowest != 0) {
                this.mapLayerC[4][lowest] = -1;
                // When the evicted slot is not the chain head, its predecessor is found by walking
                // the links and then spliced past it.
                if (this.cellHeads[this.mapLayerC[1][lowest]][this.mapLayerC[0][lowest]] != lowest) {
                    for (byte link = this.cellHeads[this.mapLayerC[1][lowest]][this.mapLayerC[0][lowest]]; this.mapLayerB[link] != 0; link = this.mapLayerB[link]) {
                        if (this.mapLayerB[link] == lowest) {
                            this.mapLayerB[link] = this.mapLayerB[lowest];
                            break;
                        }
                    }
                } else {
                    this.cellHeads[this.mapLayerC[1][lowest]][this.mapLayerC[0][lowest]] = this.mapLayerB[lowest];
                }

                this.mapLayerB[lowest] = 0;
                // After the loop's increment, the scan lands back on the freed slot, whose timer
                // is now -1, so that slot is the one claimed.
                slot = (byte)(lowest - 1);
            }
        }
    }

    /**
     * Only cells within the view, widened by 3 columns to the left and 2 rows up, get an effect.
     * The cell is stored relative to that widened origin, and this indexes buildingOwners. When
     * all 50 slots are busy, the effect is silently dropped.
     */
    private void addProjectile(byte cellX, byte cellY, byte offsetX, byte offsetY, int startPhase) {
        if (cellX >= this.viewLeft - 3 && cellY >= this.viewTop - 2 && cellX < this.viewLeft + 16 && cellY < this.viewTop + this.viewSpan) {
            for (byte slot = 0; slot < 50; slot += 1) {
                if (this.effectTimers[1][slot] == -1) {
                    this.effectTimers[1][slot] = 0;
                    this.effectTimers[0][slot] = (byte)startPhase;
                    this.effectTimers[2][slot] = (byte)(cellX - this.viewLeft + 3);
                    this.effectTimers[3][slot] = (byte)(cellY - this.viewTop + 2);
                    // random % 3 is 0..2, so each offset jitters by -1..+1 pixels.
                    this.effectTimers[4][slot] = (byte)(offsetX - 1 + (this.random.nextInt() & '\uffff') % 3);
                    this.effectTimers[5][slot] = (byte)(offsetY - 1 + (this.random.nextInt() & '\uffff') % 3);
                    this.effectTimers[6][slot] = this.buildingOwners[this.effectTimers[3][slot]][this.effectTimers[2][slot]];
                    this.buildingOwners[this.effectTimers[3][slot]][this.effectTimers[2][slot]] = slot;
                    return;
                }
            }

            return;
        }

    }

    /**
     * Converts a position and range into inclusive tile bounds on an 8x8 grid of 16-cell tiles,
     * and resets bestDistance to the 127 sentinel that findTarget's result is checked against. The
     * shift applies after the subtraction: x 20 with range 10 gives tiles (10>>4)=0 to (30>>4)=1,
     * and negative starts clamp to 0.
     */
    private void setTileBounds(byte xPos, byte yPos, int range) {
        this.bestDistance = 127;
        this.minTileX = this.clamp(xPos - range >> 4, 0, 7);
        this.maxTileX = this.clamp(xPos + range >> 4, 0, 7);
        this.minTileY = this.clamp(yPos - range >> 4, 0, 7);
        this.maxTileY = this.clamp(yPos + range >> 4, 0, 7);
    }

    /**
     * Runs findTarget in mode 1, which chooses no target and instead hands the current attackUnit
     * to idle units in range. Callers pass the attacked unit's own side, so its neighbours
     * respond.
     */
    private void beginScan(byte col, byte row, int radius, int opponent) {
        this.setTileBounds(col, row, radius);
        this.opponentSide = opponent;
        this.findTarget(col, row, 1, radius, 0);
    }

    /**
     * Acts only while the value at +1616 is positive, reducing it by the damage amount. On
     * reaching zero or less, it marks the unit with -1, sets +1414 and clears +1313, then removes
     * the unit from its bucket. Classes whose bit is clear in the mask also get two effects and a
     * kind-6 decal.
     */
    private void damageUnit(byte target, int amount, int unitType) {
        if (this.cellState[target + 1616] > 0) {
            this.cellState[target + 1616] -= amount;
            if (this.cellState[target + 1616] <= 0) {
                this.cellState[target + 1616] = -1;
                this.cellState[target + 1414] = (byte)((16447 & 1 << this.cellState[target + 2323]) != 0 ? this.baseValues[unitType] + (this.random.nextInt() & '\uffff') % this.valueSpread[unitType] + 10 - 231 : 2);
                this.cellState[target + 1313] = 0;
                if ((16447 & 1 << this.cellState[target + 2323]) == 0) {
                    // Effect phases are 11..14 for the first effect and 27..31 for the second.
                    this.addProjectile(this.cellState[target + 0], this.cellState[target + 101], this.cellState[target + 202], this.cellState[target + 303], (this.random.nextInt() & '\uffff') % 4 + 11);
                    this.addProjectile(this.cellState[target + 0], this.cellState[target + 101], this.cellState[target + 202], this.cellState[target + 303], (this.random.nextInt() & '\uffff') % 5 + 27);
                    this.placeUnit(this.cellState[target + 0], this.cellState[target + 101], this.cellState[target + 202], this.cellState[target + 303], (byte)6);
                }

                this.removeFromBucket(target);
            }

            // Indices 1..50 form side 0 and 51..100 side 1. A hit on the active side's unit resets
            // actionDelay, and also clears the screen cooldown if the delay was negative.
            if ((target - 1) / 50 == this.game.activeSide) {
                if (this.actionDelay < 0) {
                    this.battle.cooldowns[9] = 0;
                }

                this.actionDelay = 0;
            }

        }
    }

    /**
     * Target encoding decides the handler. Above 100 means the map structure at xPos,yPos in
     * cellIndex; 1..100 means a unit handled by damageUnit; 0 or below means the second block,
     * reached with the negated index through applyDamage.
     */
    private void hitTarget(int target, int agressor, int unitType, int damage, int xPos, int yPos) {
        if (target > 100) {
            // Structure values 1001..1200 hold progress as (value-1001)%100. Damage is scaled by
            // the divisor of each band whose rangeBounds pair contains the value.
            if (this.cellIndex[yPos][xPos] >= 1001 && this.cellIndex[yPos][xPos] <= 1200) {
                for (int band = 0; band < 2; band += 1) {
                    if (this.cellIndex[yPos][xPos] >= this.rangeBounds[this.rangeIndex[2] + band * 2] && this.cellIndex[yPos][xPos] <= this.rangeBounds[this.rangeIndex[2] + band * 2 + 1]) {
                        // A wrap of progress past the hundred means destruction. For example, 1090
                        // plus 15 gives (1105-1001)%100 = 4, which is below 89, so the cell is
                        // cleared and a decal placed.
                        if ((this.cellIndex[yPos][xPos] + damage / this.game.divisors[band] - 1001) % 100 < (this.cellIndex[yPos][xPos] - 1001) % 100) {
                            this.cellIndex[yPos][xPos] = 0;
                            this.placeUnit((byte)xPos, (byte)yPos, (byte)0, (byte)0, (byte)6);
                            if (xPos >= this.viewLeft && yPos >= this.viewTop && xPos < this.viewLeft + 16 && yPos < this.viewTop + this.viewSpan) {
                                this.battle.actionPoints = 4;
                            }
                        } else {
                            this.cellIndex[yPos][xPos] += damage / this.game.divisors[band];
                            // Redraws only when scaled damage is at least 20 or progress crosses a
                            // multiple of 20. For example, 1015 to 1025 drops (value-1001)%20 from
                            // 14 to 4, so the structure frame advances by progress/20.
                            if (damage / this.game.divisors[band] >= 20 || (this.cellIndex[yPos][xPos] - damage / this.game.divisors[band] - 1001) % 20 > (this.cellIndex[yPos][xPos] - 1001) % 20) {
                                this.battle.activeLayer = 0;
                                this.battle.drawUnitLayer(this.battle.rangeBuf[this.cellIndex[yPos][xPos] / 1101] + (this.cellIndex[yPos][xPos] - 1001) % 100 / 20, (xPos - this.game.originX) * 30, (yPos - this.game.originY) * 20, 0, 0);
                            }
                        }
                    }
                }
            }
        } else if (target > 0) {
            this.damageUnit((byte)target, damage, this.dataBlob[this.dataOffsets[48] + unitType]);
            // Retaliation happens only for weapon types other than 22, hits between different
            // sides, and surviving targets whose +1515 and +1919 are both zero. The target then
            // locks onto the aggressor's cell, and the enemiesCheck flag alerts its neighbours
            // too.
            if (unitType != 22 && (target - 1) / 50 != (agressor - 1) / 50 && this.cellState[target + 1616] > 0 && this.cellState[target + 1515] == 0 && this.cellState[target + 1919] == 0) {
                this.attackUnit = agressor;
                // A negative aggressor reads its cell from the second block's columns at 5252 and
                // 5353.
                this.attackX = this.attackUnit > 0 ? this.cellState[this.attackUnit + 0] : this.cellState[-this.attackUnit + 5252];
                this.attackY = this.attackUnit > 0 ? this.cellState[this.attackUnit + 101] : this.cellState[-this.attackUnit + 5353];
                this.updateUnitTile(target, 0, true);
            }
        } else {
            this.applyDamage((byte)(-target), damage);
            // A second-block target records its first aggressor from another side and keeps it
            // until that entry is cleared.
            if (unitType != 22 && (-target - 1) / 50 != (agressor - 1) / 50 && this.cellState[-target + 5555] == 0) {
                this.cellState[-target + 5555] = (byte)agressor;
            }
        }

    }

    private void spawnBattleObject(int xPos, int yPos, int offsetX, int offsetY, int prevAttack, int attackIndex, int agressorType, byte targetGroup, int specialAttack, int iteration) {
        if (prevAttack > 100 || targetGroup == (prevAttack > 0 ? this.cellState[prevAttack + '\u0bd6'] : this.cellState[-prevAttack + 5858])) {
            // shots live in a ring buffer of 400 entries; a negative iteration appends a new one
            int index;
            if (iteration < 0) {
                index = (this.elapsedTicks + this.startTicks) % 400;
            } else {
                index = iteration;
            }

            // Cell distance to the target. Structure targets use the shooter's stored destination
            // at 1717/1818, since they have no row in cellState.
            int dx = (prevAttack > 0 ? (prevAttack > 100 ? this.cellState[attackIndex + 1717] : this.cellState[prevAttack + 0]) : this.cellState[-prevAttack + 5252]) - xPos;
            int dy = (prevAttack > 0 ? (prevAttack > 100 ? this.cellState[attackIndex + 1818] : this.cellState[prevAttack + 101]) : this.cellState[-prevAttack + 5353]) - yPos;
            if ((65536 & 1 << this.cellState[attackIndex + 2323]) != 0) {
                // For classes matched by the mask, an adjacent target's distance is doubled, and a
                // zero distance becomes 2, so the flight has a direction.
                if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
                    dx *= 2;
                    dy *= 2;
                }

                if (dx == 0 && dy == 0) {
                    dx = 2;
                }
            }

            if (this.game.halfDamage) {
                // Flight ticks come from a 21-wide distance table divided by the weapon's speed
                // entry, and the halfDamage flag doubles the numerator.
                this.lifeLimit[index] = (byte)(this.dataBlob[this.dataOffsets[5] + Math.abs(dy) * 21 + Math.abs(dx)] * 2 / this.dataBlob[this.dataOffsets[38] + agressorType]);
            } else {
                this.lifeLimit[index] = (byte)(this.dataBlob[this.dataOffsets[5] + Math.abs(dy) * 21 + Math.abs(dx)] / this.dataBlob[this.dataOffsets[38] + agressorType]);
            }

            // Converts to a pixel delta at 30 and 20 pixels per cell plus the target's pixel
            // offset. Second-block targets get an offset spread by position and shooter, so shots
            // from different shooters land at different points within the same target.
            dx = dx * 30 + (prevAttack > 0 ? (prevAttack > 100 ? 0 : this.cellState[prevAttack + 202]) : this.dataBlob[this.dataOffsets[63] + this.cellState[-prevAttack + 5656] * 4] + (xPos * 7 + yPos * 5 + attackIndex * 10) % this.dataBlob[this.dataOffsets[63] + this.cellState[-prevAttack + 5656] * 4 + 2]) - offsetX;
            dy = dy * 20 + (prevAttack > 0 ? (prevAttack > 100 ? 0 : this.cellState[prevAttack + 303]) : this.dataBlob[this.dataOffsets[63] + this.cellState[-prevAttack + 5656] * 4 + 1] + (xPos * 10 + yPos * 7 + attackIndex * 5) % this.dataBlob[this.dataOffsets[63] + this.cellState[-prevAttack + 5656] * 4 + 3]) - offsetY;
            this.shotDirection[index] = this.scaleToBucket(dx, dy, this.dataBlob[this.dataOffsets[51] + this.dataBlob[this.dataOffsets[48] + agressorType]]);
            // Per-tick step is the delta spread over lifeLimit+1 ticks: dx 90 with lifeLimit 2
            // gives 30 pixels a tick.
            this.shotStepX[index] = (byte)(dx / (this.lifeLimit[index] + 1));
            this.shotStepY[index] = (byte)(dy / (this.lifeLimit[index] + 1));
            if (agressorType == 10) {
                if (this.game.halfDamage) {
                    this.lifeLimit[index] /= 2;
                }

                // Weapon 10 divides by an even tick count clamped to 2..6, caps steps at ±15 and
                // ±10, and then takes a fixed lifetime from weightTable.
                this.shotStepX[index] = (byte)this.clamp(dx / this.clamp(this.lifeLimit[index] + 1 & 254, 2, 6), -15, 15);
                this.shotStepY[index] = (byte)this.clamp(dy / this.clamp(this.lifeLimit[index] + 1 & 254, 2, 6), -10, 10);
                this.lifeLimit[index] = (byte)(this.game.weightTable[6][59] - this.game.weightTable[5][59] + 1);
            }

            this.shotTarget[index] = (byte)prevAttack;
            this.targetGroup[index] = targetGroup;
            this.shotShooter[index] = (byte)attackIndex;
            if (this.dataBlob[this.dataOffsets[39] + agressorType] != 0) {
                // With spread s, random % (2s) is 0..2s-1, so each step shifts by -s..s-1. With s
                // 2, a step moves by -2..+1.
                this.shotStepX[index] -= this.dataBlob[this.dataOffsets[39] + agressorType] - (this.random.nextInt() & '\uffff') % (this.dataBlob[this.dataOffsets[39] + agressorType] * 2);
                this.shotStepY[index] -= this.dataBlob[this.dataOffsets[39] + agressorType] - (this.random.nextInt() & '\uffff') % (this.dataBlob[this.dataOffsets[39] + agressorType] * 2);
            }

            this.shotCellX[index] = (byte)xPos;
            this.shotCellY[index] = (byte)yPos;
            this.shotOffsetX[index] = (byte)offsetX;
            this.shotOffsetY[index] = (byte)offsetY;
            this.shotWeapon[index] = (byte)agressorType;
            this.shotSpecial[index] = (byte)specialAttack;
            this.shotAge[index] = 0;
            if (iteration < 0) {
                // Weapons whose class entry is 2 clear both cellInfo rows for all four layers of
                // this ring slot before use.
                if (this.dataBlob[this.dataOffsets[48] + agressorType] == 2) {
                    for (int layer = 0; layer < 4; layer += 1) {
                        byte[] trail = this.cellInfo[0][layer];
                        this.cellInfo[1][layer][index] = 0;
                        trail[index] = 0;
                    }
                }

                // startTicks counts up to 400; after that, elapsedTicks advances so the oldest
                // entry is overwritten next.
                this.startTicks += 1;
                if (this.startTicks > 400) {
                    this.startTicks = 400;
                    this.elapsedTicks = (this.elapsedTicks + 1) % 400;
                }
            }

        }
    }

    /**
     * Classes with a non-positive classAttrs[3] hold no target and only alert neighbours. Others
     * store attackUnit in the slot for this iteration (column 1919 plus iteration*101). A changed
     * target clears bit iteration-1 of +2828, and only iteration 0 sets the destination and
     * refreshes the active unit's limit and move count. The enemiesCheck flag is false when called
     * from findTarget, which ends the chain of alerts.
     */
    private void updateUnitTile(int lockUnit, int iteration, boolean enemiesCheck) {
        if (this.classAttrs[3][this.cellState[lockUnit + 2323]] <= 0) {
            if (iteration == 0 && enemiesCheck) {
                this.beginScan(this.cellState[lockUnit + 0], this.cellState[lockUnit + 101], this.classAttrs[1][this.cellState[lockUnit + 2323]], (lockUnit - 1) / 50);
            }

        } else {
            if (iteration > 0 && this.cellState[iteration * 101 + 1919 + lockUnit] != this.attackUnit) {
                this.cellState[lockUnit + 2828] &= ~(1 << iteration - 1);
            }

            this.cellState[iteration * 101 + 1919 + lockUnit] = (byte)this.attackUnit;
            if (this.attackUnit <= 100) {
                this.cellState[iteration * 101 + 3131 + lockUnit] = this.attackUnit > 0 ? this.cellState[this.attackUnit + '\u0bd6'] : this.cellState[-this.attackUnit + 5858];
            }

            if (iteration == 0) {
                this.cellState[lockUnit + 1717] = (byte)this.attackX;
                this.cellState[lockUnit + 1818] = (byte)this.attackY;
                this.cellState[lockUnit + 1111] = 0;
                this.cellState[lockUnit + 707] = this.cellState[lockUnit + 404];
                if (lockUnit == this.unitIndex) {
                    this.currentLimit = this.cellState[this.unitIndex + 1919] != 0 ? this.classAttrs[3][this.cellState[this.unitIndex + 2323]] : 0;
                    this.moveCount = this.countMoves(0);
                }

                if (enemiesCheck) {
                    this.beginScan(this.cellState[lockUnit + 0], this.cellState[lockUnit + 101], this.classAttrs[1][this.cellState[lockUnit + 2323]], (lockUnit - 1) / 50);
                }
            }

        }
    }

    /**
     * lockNest chooses the mode. At 0 or below, it picks the best target into attackUnit, attackX
     * and attackY. At 1, it alerts idle units in range. Above 1, it sums the +1616 values of units
     * in range and returns true once the sum reaches lockNest. Bucket chains end at a negative
     * link.
     */
    private boolean findTarget(byte xPos, byte yPos, int lockNest, int range, int agressorType) {
        int xBase = this.opponentSide < 2 ? 0 : 5252;
        int yBase = this.opponentSide < 2 ? 101 : 5353;
        int healthBase = this.opponentSide < 2 ? 1616 : 5454;
        byte bestScore = -1;
        if (lockNest != 1) {
            this.attackUnit = 0;
        }

        for (this.scanRow = this.minTileX; this.scanRow <= this.maxTileX; this.scanRow += 1) {
            for (this.scanCol = this.minTileY; this.scanCol <= this.maxTileY; this.scanCol += 1) {
                this.scanCell = this.bucketHead[this.opponentSide][this.scanCol][this.scanRow];

                while (this.scanCell >= 0) {
                    this.scanIndex = this.scanCell + this.dataBlob[this.dataOffsets[10] + this.opponentSide];
                    // Second-block entries occupy a rectangle sized by statTable rows 18 and 19,
                    // so the nearest cell is found by clamping the scanner's position into it.
                    this.tileX = this.opponentSide >= 2 ? this.clamp(xPos, this.cellState[this.scanIndex + 6363], this.cellState[this.scanIndex + 6363] + this.game.statTable[18][this.cellState[this.scanIndex + 5656]] - 1) : this.cellState[this.scanIndex + xBase];
                    this.tileY = this.opponentSide >= 2 ? this.clamp(yPos, this.cellState[this.scanIndex + 6464], this.cellState[this.scanIndex + 6464] + this.game.statTable[19][this.cellState[this.scanIndex + 5656]] - 1) : this.cellState[this.scanIndex + yBase];
                    // Reveal bits are packed 32 per int (word x>>5, bit x&31). visionMode below 2
                    // tests revealBits[1], 2 tests revealMask, and above 2 skips both tests.
                    if ((this.game.visionMode >= 2 || (this.game.revealBits[1][this.tileX >> 5][this.tileY]
                              >> (this.tileX & 31) & 1) != 0) && (this.game.visionMode != 2 || (this.game.revealMask[this.tileX >> 5][this.tileY]
                              >> (this.tileX & 31) & 1) != 0)) {
                        this.deltaX = this.tileX - xPos;
                        this.deltaY = this.tileY - yPos;
                        // The 31x31 table is indexed by delta+15, and deltas beyond ±15 use index
                        // 0. Its top five bits give distance, and its low three bits, used below,
                        // feed isWithinRange.
                        this.distance = (this.dataBlob[this.dataOffsets[4] + (this.deltaY >= -15 && this.deltaY <= 15 ? this.deltaY + 15 : 0) * 31 + (this.deltaX >= -15 && this.deltaX <= 15 ? this.deltaX + 15 : 0)] & 255) >> 3;
                        byte position;
                        if (lockNest <= 0) {
                            // (v+1)&255 > 1 rejects both 0 and the -1 kill marker.
                            if ((this.cellState[this.scanIndex + healthBase] + 1 & 255) > 1
                               && this.distance <= range
                               && (lockNest < 0 || this.attackMode == 0 || this.cellState[this.unitIndex + 1414] == 0 || this.isWithinRange(this.dataBlob[this.dataOffsets[4] + (this.deltaY + 15) * 31 + 15 + this.deltaX] & 7, this.attackMode))) {
                                // Remaps distance so that 0 ranks last: with range 5, distances
                                // 1..5 become 0..4 and 0 becomes 4.
                                this.distance = (this.distance + range - 1) % (range + 1);
                                if (this.opponentSide < 2) {
                                    position = this.dataBlob[this.dataOffsets[42] + this.cellState[this.scanIndex + 2323]];
                                } else if (this.dataBlob[this.dataOffsets[60] + this.cellState[this.scanIndex + 5656]] >= 0) {
                                    position = 1;
                                } else {
                                    position = 0;
                                }

                                if (position > bestScore || this.distance < this.bestDistance && position == bestScore) {
                                    this.bestDistance = this.distance;
                                    this.attackX = this.opponentSide >= 2 && (agressorType > 1) ? this.cellState[this.scanIndex + xBase] :  this.tileX;
                                    this.attackY = this.opponentSide >= 2 && (agressorType > 1) ? this.cellState[this.scanIndex + yBase] :  this.tileY;
                                    // (side & 254) is 0 for sides 0 and 1 and 2 for sides 2 and 3,
                                    // so the index stays positive for units and becomes negative
                                    // for the second block.
                                    this.attackUnit = this.scanIndex * (1 - (this.opponentSide & 254));
                                    bestScore = position;
                                }
                            }
                        } else if (lockNest == 1) {
                            if (this.distance <= range && this.cellState[this.scanIndex + 1515] <= 0 && this.cellState[this.scanIndex + 1919] == 0 && (this.cellState[this.scanIndex + 2929] & 96) == 0) {
                                this.updateUnitTile(this.scanIndex, 0, false);
                            }
                        } else if (this.distance <= range) {
                            this.attackUnit += this.cellState[this.scanIndex + 1616];
                            if (this.attackUnit >= lockNest) {
                                return true;
                            }
                        }
                    }

                    this.scanCell = this.bucketLink[this.opponentSide][this.scanCell];
                }
            }
        }

        // Mode 1 never updates bestDistance, so it returns false, as does mode above 1 when the
        // threshold is not reached.
        return lockNest <= 1 && this.bestDistance < 127;
    }

    /**
     * For classes matched by the mask, no route is planned: 127 at +1919 returns 0, and otherwise
     * the target is cleared and +1515 is set to 5. Other units plan route segments and sum
     * executeRoute results, stopping once both enabled flags are false. A zero result without a
     * target moves the +1515 stall counter one step further from zero.
     */
    private byte computeDamage(int xPos, int yPos, int targetX, int targetY) {
        this.totalDamage = 0;
        if ((114688 & 1 << this.cellState[this.unitIndex + 2323]) != 0) {
            if (this.cellState[this.unitIndex + 1919] == 127) {
                return 0;
            }

            this.cellState[this.unitIndex + 1919] = 0;
            this.cellState[this.unitIndex + 1515] = 5;
        } else {
            this.segmentCount = this.planRoute(xPos, yPos, targetX, targetY);

            for (this.segmentIndex = 0; this.segmentIndex < this.segmentCount; this.segmentIndex += 1) {
                this.totalDamage += this.executeRoute((int)this.routePoints[1][this.segmentIndex], (int)this.routePoints[0][this.segmentIndex], (int)this.routePoints[1][this.segmentIndex + 1], (int)this.routePoints[0][this.segmentIndex + 1], (int)this.totalDamage);
                if (!this.enabled[0] && !this.enabled[1]) {
                    break;
                }
            }
        }

        if (this.totalDamage == 0 && this.cellState[this.unitIndex + 1919] == 0) {
            this.cellState[this.unitIndex + 1515] += this.cellState[this.unitIndex + 1515] > 0 ? 1 : -1;
            // At ±5, the counter either backs off one step (when the listed conditions hold) or
            // resets. When it resets and the unit's destination equals its current waypoint, the
            // waypoint list at 3535/3636 advances, and the destination becomes the unit's own
            // cell.
            if (this.cellState[this.unitIndex + 1515] >= 5 || this.cellState[this.unitIndex + 1515] <= -5) {
                if (this.flags != 0 && this.side == this.game.currentSide && this.cellState[this.unitIndex + 4646] == this.cellState[this.unitIndex + 4545] - 3 && this.cooldowns[this.cellState[this.unitIndex + 4848]] > this.game.limit) {
                    this.cellState[this.unitIndex + 1515] -= this.cellState[this.unitIndex + 1515] > 0 ? 1 : -1;
                } else {
                    this.cellState[this.unitIndex + 1515] = 0;
                    if (this.cellState[this.unitIndex + 4545] > 0 && this.cellState[this.unitIndex + 4646] >= 0 && this.cellState[this.unitIndex + 1717] == this.cellState[this.cellState[this.unitIndex + 4646] * 101 * 2 + 3535 + this.unitIndex] && this.cellState[this.unitIndex + 1818] == this.cellState[this.cellState[this.unitIndex + 4646] * 101 * 2 + 3636 + this.unitIndex]) {
                        this.cellState[this.unitIndex + 4646] += 1;
                        if (this.cellState[this.unitIndex + 4646] >= this.cellState[this.unitIndex + 4545]) {
                            this.cellState[this.unitIndex + 4545] = 0;
                        }
                    }

                    this.cellState[this.unitIndex + 1717] = this.cellState[this.unitIndex + 0];
                    this.cellState[this.unitIndex + 1818] = this.cellState[this.unitIndex + 101];
                }
            }
        }

        return this.totalDamage;
    }

    /**
     * Keeps the lock at +5757 (positive for a unit, negative for the second block) only while the
     * target is alive, still in the locked group and the terrain height is within the bridgeTable
     * limit. The terrain cost is then stored at +7070; otherwise the lock is cleared.
     */
    private void updateTargetLock(byte iteration) {
        byte lockTarget = this.cellState[this.unitIndex + 5757];
        int healthBase = lockTarget > 0 ? 1616 : 5454;
        int groupBase = lockTarget > 0 ? 3030 : 5858;
        int targetIndex = Math.abs(lockTarget);
        if ((this.cellState[healthBase + targetIndex] + 1 & 255) > 1
           && this.cellState[this.unitIndex + 5959] == this.cellState[targetIndex + groupBase]
           && this.terrainHeightAt() <= this.bridgeTable[1][iteration]) {
            this.cellState[this.unitIndex + 7070] = (byte)this.terrainCostAt();
        } else {
            this.cellState[this.unitIndex + 5757] = 0;
        }

    }

    /**
     * For the current shot's cell: an empty cell gets a kind-8 decal. Otherwise a head decal of
     * kind 7 or more loses 15 from its timer. On underflow, a kind above 7 steps down one kind,
     * regains 30 and is redrawn; kind 7 stops at 0. For example, timer 10 becomes -5, so kind 9
     * becomes 8 with timer 25.
     */
    private void tickSlot(byte xPos, byte yPos) {
        if (this.cellHeads[yPos][xPos] < 0) {
            this.placeUnit(xPos, yPos, this.shotOffsetX[this.currentShot], this.shotOffsetY[this.currentShot], (byte)8);
        } else if (this.mapLayerC[5][this.cellHeads[yPos][xPos]] >= 7) {
            this.mapLayerC[4][this.cellHeads[yPos][xPos]] -= 15;
            if (this.mapLayerC[4][this.cellHeads[yPos][xPos]] < 0) {
                if (this.mapLayerC[5][this.cellHeads[yPos][xPos]] > 7) {
                    this.mapLayerC[5][this.cellHeads[yPos][xPos]] -= 1;
                    this.mapLayerC[4][this.cellHeads[yPos][xPos]] += 30;
                    if (xPos >= this.viewLeft - 1 && yPos >= this.viewTop - 1 && xPos <= this.viewLeft + 16 && yPos <= this.viewTop + this.viewSpan) {
                        this.battle.activeLayer = 0;
                        BattleScreen screen = this.battle;
                        int frame = this.costTable[this.mapLayerC[5][this.cellHeads[yPos][xPos]]] + this.mapLayerC[6][this.cellHeads[yPos][xPos]];
                        int drawX = (xPos - this.game.originX) * 30 + this.shotOffsetX[this.currentShot] - 90;
                        int drawY = (yPos - this.game.originY) * 20 + this.shotOffsetY[this.currentShot] - 60;
                        screen.drawSpriteGroup(frame, drawX, drawY);
                    }
                } else {
                    this.mapLayerC[4][this.cellHeads[yPos][xPos]] = 0;
                }
            }
        }

    }

    /**
     * Encodes the octant in cursorRow: +4 for dx>0, +2 for dy>0, and +1 when |dx| exceeds |dy|;
     * zero counts as non-positive. facingTable gets the difference and the smaller magnitude. For
     * example, dx 5 and dy -2 give cursorRow 5 and facingTable 3, 2.
     */
    private void computeMoveDirection(int dx, int dy) {
        this.cursorRow = 0;
        if (dx > 0) {
            this.cursorRow += 4;
        } else {
            dx *= -1;
        }

        if (dy > 0) {
            this.cursorRow += 2;
        } else {
            dy *= -1;
        }

        if (dx > dy) {
            this.cursorRow += 1;
            this.facingTable[0] = (byte)(dx - dy);
            this.facingTable[1] = (byte)dy;
        } else {
            this.facingTable[0] = (byte)(dy - dx);
            this.facingTable[1] = (byte)dx;
        }

    }

}
