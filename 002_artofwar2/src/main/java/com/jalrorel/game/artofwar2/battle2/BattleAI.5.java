/*
 * Keeps the battle state for the computer player and changes it: it hands out routes to idle group
 * members, traces around an obstacle from a point on a source path, removes units and buildings,
 * turns a unit's body and weapon slots, checks a slot's target and measures distance through a
 * lookup table. Per-unit data sits in the flat unitData array as consecutive blocks of 101
 * entries, one block per field, indexed by unit or building number. Numbers 1 to 50 belong to team
 * 0 and 51 to 100 to team 1, found as (number-1)/50. The facing, target and visibility methods
 * work on the unit in currentUnit, and validateTarget reports back through targetRange and
 * targetDistance. Unit and building removal also settle battleResult against enemyGoal and
 * playerGoal.
 */
package com.jalrorel.game.artofwar2.battle2;

import java.util.Random;

// Battle state and computer-player logic: route assignment, obstacle tracing,
// removal of units and buildings, facing updates, target validation and range measurement.
public final class BattleAI
{
    /**
     * Bit set of slot numbers; removeBuilding clears the bit stored at offset 6868 when a building
     * of kind 4 or 12 with a non-negative slot is removed.
     */
    long slotMask;
    byte mapWidth;
    /**
     * Win rule checked on removals: 0 means the enemy team has no units and no buildings left, 1
     * means it has no building whose blob-94 value is a multiple of 3, and above 50 means its
     * first enemyGoal-50 buildings are all gone.
     */
    byte enemyGoal;
    /**
     * Loss rule, read like enemyGoal, except that above 50 the battle is lost as soon as any of
     * the first playerGoal-50 buildings is gone.
     */
    byte playerGoal;
    Random random;
    BattleHud hud;
    /**
     * 0 while undecided, 1 when a removal meets enemyGoal, 2 when it meets playerGoal; removals
     * test the goals only while it is still 0.
     */
    byte battleResult;
    /**
     * Unit that updateVisibility, alignFacing, validateTarget and distanceToTarget read and write.
     */
    int currentUnit;
    int weaponSlot;
    /**
     * Set by validateTarget for slot 0 from unitStats[3] of the unit's kind when the target is in
     * range, and reset to 0 when the target is dropped.
     */
    int targetRange;
    int targetDistance;
    byte mapHeight;
    private int traceTarget;
    private int traceStep;
    private int traceCell;
    private int tracePass;
    private int traceTurns;
    private int traceSign;
    private int traceSlot;
    byte auxFlag;
    byte auxValue;
    byte traceDirection;
    short[] shortBuffer = new short[400];
    /**
     * Current trace position per trace slot: x at index 2*slot, y at 2*slot+1.
     */
    byte[] tracePositions;
    /**
     * Per trace slot, the value -(marker+1) of the terrain marker that stopped the trace.
     */
    byte[] traceMarks;
    byte[] traceLengths;
    /**
     * Points recorded per trace slot: [slot][0][step] holds x and [slot][1][step] holds y.
     */
    byte[][][] tracedPaths;
    /**
     * Index 0 names the slot of the path being routed around; indices 1 and 2 name the slots
     * filled by the two tracing passes.
     */
    byte[] traceSlots;
    byte[][][] sourcePaths;
    byte[] markers;
    byte[] scratch;
    /**
     * Percentage per team applied to the value a team gains when it removes an opposing unit.
     */
    byte[] rewardPercent;
    int[] groupTimers;
    /**
     * Route data per group: routeStarts[group][r] up to routeStarts[group][r+1] spans route r
     * inside routePoints[group], stored as x,y byte pairs.
     */
    byte[][] routePoints;
    byte[][] routeStarts;
    byte[] routeCounts;
    byte[] buildingCounts;
    private boolean[] traceHits;
    GameLoop game;
    private byte[] dataBlob;
    private short[] blobOffsets;
    private short[] valueTable;
    private short[] valueOffsets;
    private byte[] unitData;
    private short[][] teamStats;
    /**
     * Selection groups: groups[g][0..49] hold member unit numbers in order and groups[g][50] holds
     * how many are in use.
     */
    private byte[][] groups;
    private byte[][] unitStats;
    private byte[][] weaponStats;
    /**
     * Indexed [y][x]; 0 marks a free cell, removed units restore saved values, and 127 marks the
     * extra cell held by units with bit 0x10 at offset 2828.
     */
    private short[][] cellOwners;

    // Hands out the group's predefined routes to its idle members, a batch of units per route.
    private void assignGroupRoutes(int group) {
        // First pass counts living members of the group on the computer's team (units 51 to 100
        // for team 1, else 1 to 50).
        int unit = game.computerTeam == 1 ? 51 : 1;
        int count = 0;
        for (; unit <= (game.computerTeam == 1 ? 100 : 50); unit++) {
            if (unitData[unit + 1616] > 0 && unitData[unit + 4848] == group) {
                count++;
            }
        }
        if (count != 0) {
            groupTimers[group] = game.tick;
            // Splits the members into roughly count/12 batches, plus 0 or 1 at random; for example
            // 30 members with a random bit of 1 give 30/(2+1)+1 = 11, while 5 members give
            // 5/max(0,1)+1 = 6.
            int batchSize = count / Math.max(count / 12 + (random.nextInt() & 1), 1) + 1;
            int inBatch = 0;
            int member = game.computerTeam == 1 ? 51 : 1;
            int route = 0;
            for (; member <= (game.computerTeam == 1 ? 100 : 50); member++) {
                // Only members with no route points left at offset 4545 and neither bit 1 nor bit
                // 2 set at offset 2929 take a new route.
                if (unitData[member + 1616] > 0 && unitData[member + 4848] == group && unitData[member + 4545] == 0 && (unitData[member + 2929] & 6) == 0) {
                    if (routeCounts[group] <= 0) {
                        return;
                    }
                    if (inBatch == 0) {
                        // Each batch starts with a fresh random route; masking with 0xffff keeps
                        // the value non-negative before the modulo.
                        route = (random.nextInt() & 0xffff) % routeCounts[group];
                    }
                    unitData[member + 4646] = -1;
                    // Length counts bytes, so it is twice the number of points; each byte goes
                    // into its own 101-entry block starting at 3535, which puts point k's x at
                    // 3535+2k*101 and its y one block later.
                    int length = routeStarts[group][route + 1] - routeStarts[group][route];
                    for (int step = 0; step < length; step++) {
                        unitData[step * 101 + 3535 + member] = routePoints[group][routeStarts[group][route] + step];
                    }
                    unitData[member + 4545] = (byte) (length / 2);
                    // With more than two points, travel time is estimated from the unit's position
                    // to the third point from the end, pricing min(dx,dy) diagonal cells from
                    // table 24 and |dx-dy| straight cells from table 23 for the unit's kind, then
                    // scaling by 7/4; with dx=6, dy=2, straight cost 3 and diagonal cost 4 this
                    // gives (2*4+4*3)*7/4 = 35.
                    if (unitData[member + 4545] > 2) {
                        int dx = Math.abs(unitData[(unitData[member + 4545] - 3) * 2 * 101 + 3535 + member] - unitData[member + 0]);
                        int dy = Math.abs(unitData[(unitData[member + 4545] - 3) * 2 * 101 + 3636 + member] - unitData[member + 101]);
                        int straightCost = Math.abs(dx - dy) * dataBlob[blobOffsets[23] + unitStats[0][unitData[member + 2323]]];
                        int travelTime = (Math.min(dx, dy) * dataBlob[blobOffsets[24] + unitStats[0][unitData[member + 2323]]] + straightCost) * 7 / 4;
                        // The group timer keeps the latest expected arrival across all members.
                        if (groupTimers[group] < game.tick + travelTime) {
                            groupTimers[group] = travelTime + game.tick;
                        }
                    }
                    inBatch++;
                    // Wrapping to 0 after batchSize members makes the next member draw a new
                    // route.
                    inBatch %= batchSize;
                }
            }
        }
    }

    // Follows the obstacle's outline in both turning directions, recording each traced path.
    private void traceObstacle() {
        // Any exception ends the trace with whatever has been recorded so far.
        try {
            // Pass 1 turns with sign +1 and pass 2 with -1 (flipped at the end of each pass), so
            // the obstacle is followed around both sides.
            traceSign = 1;
            tracePass = 1;
            while (tracePass < 3) {
                this.traceSlot = traceSlots[tracePass];
                this.traceLengths[this.traceSlot] = 0;
                traceHits[tracePass - 1] = false;
                // Starting direction comes from table 2 through a 3x3 index dx+3*dy+4 of the step
                // from the source point to the next point of the base path; a step of dx=1, dy=0
                // reads entry 5.
                traceDirection = dataBlob[blobOffsets[2] + tracedPaths[traceSlots[0]][0][sourcePaths[0][2][traceTarget] + 1] - sourcePaths[0][0][traceTarget]
                        + (tracedPaths[traceSlots[0]][1][sourcePaths[0][2][traceTarget] + 1] - sourcePaths[0][1][traceTarget]) * 3 + 4];
                tracePositions[this.traceSlot * 2] = sourcePaths[0][0][traceTarget];
                tracePositions[this.traceSlot * 2 + 1] = sourcePaths[0][1][traceTarget];
                traceStep = 0;
                // At most 50 points are recorded per pass; setting traceStep to 130 stops the pass
                // by pushing it past the 127 check.
                steps: while (traceStep < 50) {
                    traceTurns = 0;
                    while (true) {
                        probe: {
                            // Up to 8 directions are tried, a full turn, before the position
                            // counts as enclosed.
                            if (traceTurns < 8) {
                                // Table 1 holds the x step for each of the 8 directions and, 8
                                // entries later, the y step.
                                byte nextX = (byte) (tracePositions[this.traceSlot * 2] + dataBlob[blobOffsets[1] + traceDirection]);
                                byte nextY = (byte) (tracePositions[this.traceSlot * 2 + 1] + dataBlob[blobOffsets[1] + 8 + traceDirection]);
                                byte cell;
                                // Leaving the map yields 2, which stops the pass; an occupied cell
                                // is passed to isReachable, and any nonzero answer other than 2
                                // counts as blocked.
                                if (nextX < mapWidth && nextY < this.mapHeight && nextX >= 0 && nextY >= 0) {
                                    if (cellOwners[nextY][nextX] == 0) {
                                        cell = 0;
                                    } else {
                                        cell = isReachable((int) nextX, (int) nextY);
                                    }
                                } else {
                                    cell = 2;
                                }
                                traceCell = cell;
                                if (cell == 2) {
                                    traceStep = 130;
                                } else {
                                    if (traceCell != 0) {
                                        // Blocked: rotate one direction step by traceSign and
                                        // probe again.
                                        traceDirection = (byte) (traceDirection + traceSign & 7);
                                        traceTurns++;
                                        continue;
                                    }
                                    // On a diagonal step the side cell in the next direction is
                                    // checked first, so the trace does not slip past a marker or
                                    // the start point through a corner.
                                    if ((traceDirection & 1) > 0) {
                                        int marker = game.terrain[tracePositions[this.traceSlot * 2 + 1] + dataBlob[blobOffsets[1] + 8 + (traceDirection + traceSign & 7)]][tracePositions[this.traceSlot * 2]
                                                + dataBlob[blobOffsets[1] + (traceDirection + traceSign & 7)]];
                                        // Terrain markers from -10 up to -traceTarget-1 end the
                                        // pass; for marker -5 and traceTarget 2 the stored mark is
                                        // 4.
                                        if (marker < -traceTarget && marker >= -10) {
                                            byte[] marks = this.traceMarks;
                                            int slot = this.traceSlot;
                                            marker++;
                                            marks[slot] = (byte) -marker;
                                            traceHits[tracePass - 1] = true;
                                            traceStep = 130;
                                            break probe;
                                        }
                                        if (tracePositions[this.traceSlot * 2] + dataBlob[blobOffsets[1] + (traceDirection + traceSign & 7)] == sourcePaths[0][0][traceTarget]
                                                && tracePositions[this.traceSlot * 2 + 1] + dataBlob[blobOffsets[1] + 8 + (traceDirection + traceSign & 7)] == sourcePaths[0][1][traceTarget]) {
                                            traceStep = 130;
                                            break probe;
                                        }
                                    }
                                    tracePositions[this.traceSlot * 2] += dataBlob[blobOffsets[1] + traceDirection];
                                    tracePositions[this.traceSlot * 2 + 1] += dataBlob[blobOffsets[1] + 8 + traceDirection];
                                }
                            }
                        }
                        // After a move, and unless the pass was stopped or all turns failed, the
                        // new cell is checked for a marker and, if none, recorded as the next
                        // point.
                        if (traceTurns < 8 && (tracePositions[this.traceSlot * 2] != sourcePaths[0][0][traceTarget] || tracePositions[this.traceSlot * 2 + 1] != sourcePaths[0][1][traceTarget])) {
                            if (traceStep <= 127) {
                                int marker = game.terrain[tracePositions[this.traceSlot * 2 + 1]][tracePositions[this.traceSlot * 2]];
                                if (marker < -traceTarget && marker >= -10) {
                                    byte[] marks = this.traceMarks;
                                    int slot = this.traceSlot;
                                    marker++;
                                    marks[slot] = (byte) -marker;
                                    traceHits[tracePass - 1] = true;
                                    break;
                                }
                                tracedPaths[this.traceSlot][0][traceStep] = tracePositions[this.traceSlot * 2];
                                tracedPaths[this.traceSlot][1][traceStep] = tracePositions[this.traceSlot * 2 + 1];
                                this.traceLengths[this.traceSlot]++;
                                // Turning back two directions against traceSign makes the next
                                // probe start toward the obstacle side, so the walk keeps hugging
                                // its edge.
                                traceDirection = (byte) (traceDirection - traceSign * 2 & 7);
                                traceStep++;
                                continue steps;
                            }
                            break;
                        }
                        // All 8 directions blocked means there is no way out; traceHits[2] is
                        // cleared.
                        if (traceTurns >= 8) {
                            traceHits[2] = false;
                        }
                        break;
                    }
                    break;
                }
                traceSign *= -1;
                tracePass++;
            }
        } catch (Exception e) {}
    }

    /**
     * Takes a unit off the field: frees its cells, updates team counts and selection groups,
     * credits the opposing team and may decide the battle.
     */
    private void removeUnit(int unit) {
        unitData[unit + 1616] = 0;
        // The cell is restored from the value saved at offset 4949 only if this unit still owns
        // it.
        if (cellOwners[unitData[unit + 101]][unitData[unit + 0]] == unit) {
            cellOwners[unitData[unit + 101]][unitData[unit + 0]] = (short) unitData[unit + 4949];
        }
        // Units with bit 0x10 at offset 2828 also hold the neighbouring cell in their facing
        // direction, marked 127; that cell gets back the value saved at offset 5050.
        if ((unitData[unit + 2828] & 0x10) != 0
                && cellOwners[unitData[unit + 101] + dataBlob[blobOffsets[1] + 8 + unitData[unit + 404]]][unitData[unit + 0] + dataBlob[blobOffsets[1] + unitData[unit + 404]]] == 127) {
            cellOwners[unitData[unit + 101] + dataBlob[blobOffsets[1] + 8 + unitData[unit + 404]]][unitData[unit + 0] + dataBlob[blobOffsets[1] + unitData[unit + 404]]] = (short) unitData[unit + 5050];
        }
        teamStats[(unit - 1) / 50][0]--;
        int selectionChanged;
        // Only the player's own units can be in selection groups; team 0 covers units 1 to 50.
        if (unit > game.playerTeam * 50 && unit <= (game.playerTeam + 1) * 50) {
            selectionChanged = 0;
            // drop the unit from every selection group it belongs to
            for (int group = 0; group <= 4; group++) {
                // Bit g at offset 2929 flags membership in group g; the unit is found in the list
                // and later members are shifted down one place.
                if ((unitData[unit + 2929] & 1 << group) != 0) {
                    int pos = 0;
                    while (pos < groups[group][50]) {
                        if (groups[group][pos] != unit) {
                            pos++;
                            continue;
                        }
                        for (; pos < groups[group][50] - 1; pos++) {
                            groups[group][pos] = groups[group][pos + 1];
                        }
                        groups[group][50]--;
                        // Groups 1 to 4 have HUD cache entries at g-1, which are reset; the HUD's
                        // selected group is cleared once it becomes empty.
                        if (group > 0) {
                            hud.groupCache[group - 1] = 0;
                            if (hud.selectedGroup == group && groups[group][50] <= 0) {
                                hud.selectedGroup = 0;
                            }
                        }
                        break;
                    }
                    // Membership in group 0 makes the HUD refresh at the end, even if the unit was
                    // not found in the list.
                    if (group == 0) {
                        selectionChanged = 1;
                    }
                }
            }
            hud.groupCache[4] = 0;
        } else {
            selectionChanged = 0;
        }
        if ((unit - 1) / 50 == game.playerTeam) {
            teamStats[game.playerTeam][7]++;
            teamStats[game.playerTeam][9] -= dataBlob[blobOffsets[44] + unitData[unit + 2323]];
        } else {
            teamStats[game.playerTeam][5]++;
            teamStats[game.playerTeam][9] += dataBlob[blobOffsets[43] + unitData[unit + 2323]];
        }
        // The opposing team gains the kind's value scaled by its rewardPercent; a value of 200 at
        // 75 percent adds 150.
        teamStats[(unit - 1) / 50 ^ 1][4] += valueTable[valueOffsets[5] + unitData[unit + 2323]] * rewardPercent[(unit - 1) / 50 ^ 1] / 100;
        if (battleResult == 0) {
            // With goal 0, a side with no units and no buildings left decides the battle: 1 if it
            // is the enemy, 2 if it is the player.
            if ((unit - 1) / 50 != game.playerTeam && enemyGoal == 0 && teamStats[(unit - 1) / 50][0] <= 0 && teamStats[(unit - 1) / 50][1] <= 0) {
                battleResult = 1;
            }
            if ((unit - 1) / 50 == game.playerTeam && playerGoal == 0 && teamStats[(unit - 1) / 50][0] <= 0 && teamStats[(unit - 1) / 50][1] <= 0) {
                battleResult = 2;
            }
        }
        if (selectionChanged != 0) {
            hud.refresh();
        }
    }

    /**
     * Entry 5151 below 0 waits until the unit's cell is visible: fogMode below 2 reads
     * fogLayers[1], mode 2 reads visibility, and higher modes need no check.
     */
    private void updateVisibility() {
        if (unitData[currentUnit + 5151] < 0) {
            // Visibility bits pack 32 columns per int, so x=37 reads word 1, bit 5, in row y.
            if (game.fogMode < 2 && (game.fogLayers[1][unitData[currentUnit + 0] >> 5][unitData[currentUnit + 101]] >> (unitData[currentUnit + 0] & 0x1f) & 1) != 0) {
                unitData[currentUnit + 5151] = 0;
            }
            if (game.fogMode == 2 && (game.visibility[unitData[currentUnit + 0] >> 5][unitData[currentUnit + 101]] >> (unitData[currentUnit + 0] & 0x1f) & 1) != 0) {
                unitData[currentUnit + 5151] = 0;
            }
            if (game.fogMode > 2) {
                unitData[currentUnit + 5151] = 0;
            }
        } else if (unitData[currentUnit + 5151] <= game.tables[6][286] - game.tables[5][286]) {
            unitData[currentUnit + 5151]++;
        } else {
            if (game.fogMode < 2 && (game.fogLayers[1][unitData[currentUnit + 0] >> 5][unitData[currentUnit + 101]] >> (unitData[currentUnit + 0] & 0x1f) & 1) == 0) {
                unitData[currentUnit + 5151]++;
            }
            if (game.fogMode == 2 && (game.visibility[unitData[currentUnit + 0] >> 5][unitData[currentUnit + 101]] >> (unitData[currentUnit + 0] & 0x1f) & 1) == 0) {
                unitData[currentUnit + 5151]++;
            }
        }
    }

    /**
     * Takes a building off the field: frees its slot and footprint, updates counts, and checks the
     * goals that involve buildings.
     */
    private void removeBuilding(int building) {
        unitData[building + 5454] = 0;
        if ((unitData[building + 5656] == 4 || unitData[building + 5656] == 12) && unitData[building + 6868] >= 0) {
            slotMask &= ~(1L << unitData[building + 6868]);
        }
        // The footprint starts at column 6363 and row 6464 and spans structureTable[18] columns by
        // structureTable[19] rows for the building's kind; every cell is set free.
        for (int row = unitData[building + 6464]; row < unitData[building + 6464] + game.structureTable[19][unitData[building + 5656]]; row++) {
            for (int col = unitData[building + 6363]; col < unitData[building + 6363] + game.structureTable[18][unitData[building + 5656]]; col++) {
                cellOwners[row][col] = 0;
            }
        }
        teamStats[(building - 1) / 50][1]--;
        tallyGroupCost((building - 1) / 50);
        hud.redrawMode = 4;
        // Computer buildings whose blob-94 value is a multiple of 3 are also taken off
        // buildingCounts at the index stored at offset 6666.
        if ((building - 1) / 50 == game.computerTeam && dataBlob[blobOffsets[94] + unitData[building + 5656]] % 3 == 0) {
            buildingCounts[unitData[building + 6666]]--;
        }
        if ((building - 1) / 50 == game.playerTeam) {
            teamStats[game.playerTeam][8]++;
        } else {
            teamStats[game.playerTeam][6]++;
        }
        if (battleResult == 0) {
            if ((building - 1) / 50 != game.playerTeam) {
                if (enemyGoal == 0 && teamStats[(building - 1) / 50][0] <= 0 && teamStats[(building - 1) / 50][1] <= 0) {
                    battleResult = 1;
                }
                if (enemyGoal == 1) {
                    battleResult = 1;
                    for (int other = (building - 1) / 50 * 50 + 1; other <= ((building - 1) / 50 + 1) * 50; other++) {
                        // (v + 1 & 0xff) > 1 holds for any byte other than 0 and -1, so a single
                        // such building of the counted kinds keeps the battle open.
                        if ((unitData[other + 5454] + 1 & 0xff) > 1 && dataBlob[blobOffsets[94] + unitData[other + 5656]] % 3 == 0) {
                            battleResult = 0;
                            break;
                        }
                    }
                }
                if (enemyGoal > 50) {
                    battleResult = 1;
                    // enemyGoal 53 checks the team's first 3 building numbers; any one still
                    // standing keeps battleResult at 0.
                    for (int other = (building - 1) / 50 * 50 + 1; other <= (building - 1) / 50 * 50 + enemyGoal - 50; other++) {
                        if ((unitData[other + 5454] + 1 & 0xff) > 1) {
                            battleResult = 0;
                            break;
                        }
                    }
                }
            }
            if ((building - 1) / 50 == game.playerTeam) {
                if (playerGoal == 0 && teamStats[(building - 1) / 50][0] <= 0 && teamStats[(building - 1) / 50][1] <= 0) {
                    battleResult = 2;
                }
                if (playerGoal == 1) {
                    battleResult = 2;
                    for (int other = (building - 1) / 50 * 50 + 1; other <= ((building - 1) / 50 + 1) * 50; other++) {
                        if ((unitData[other + 5454] + 1 & 0xff) > 1 && dataBlob[blobOffsets[94] + unitData[other + 5656]] % 3 == 0) {
                            battleResult = 0;
                            break;
                        }
                    }
                }
                if (playerGoal > 50) {
                    // Here the loss is set as soon as one listed building reads 0 or -1, and the
                    // method returns either way.
                    for (int other = (building - 1) / 50 * 50 + 1; other <= (building - 1) / 50 * 50 + playerGoal - 50; other++) {
                        if ((unitData[other + 5454] + 1 & 0xff) <= 1) {
                            battleResult = 2;
                            return;
                        }
                    }
                    return;
                }
            }
        }
    }

    // Turns the body toward its target facing, then lets the weapon slots follow the body.
    private void alignFacing() {
        // In mode 0 at offset 1414 the body turns step by step toward offset 707; once it gets
        // there, the mode becomes 3 and the facing is reset for kinds outside the mask 16447, or
        // copied from offset 505 for kinds in the mask 114688.
        if (this.unitData[currentUnit + 1414] == 0) {
            if (this.unitData[currentUnit + 404] != this.unitData[currentUnit + 707]) {
                updateDirection(0);
            } else {
                this.unitData[currentUnit + 1414] = 3;
                this.unitData[currentUnit + 1313] = 0;
                if ((16447 >> this.unitData[currentUnit + 2323] & 1) == 0) {
                    byte[] units = this.unitData;
                    int index = currentUnit + 404;
                    this.unitData[currentUnit + 707] = 0;
                    units[index] = 0;
                } else if ((114688 >> this.unitData[currentUnit + 2323] & 1) != 0) {
                    this.unitData[currentUnit + 404] = this.unitData[currentUnit + 707] = this.unitData[currentUnit + 505];
                }
            }
        }
        // Weapon slots 1 and 2 exist when the kind's table-32 entry is non-negative; each one
        // follows the body's facing through updateDirection.
        weaponSlot = 1;
        while (weaponSlot < 3) {
            if (dataBlob[blobOffsets[32] + this.unitData[currentUnit + 2323] * 3 + weaponSlot] >= 0 && this.unitData[currentUnit + 404] != this.unitData[weaponSlot * 101 + 404 + currentUnit]) {
                this.unitData[weaponSlot * 101 + 707 + currentUnit] = this.unitData[currentUnit + 404];
                updateDirection(weaponSlot);
            }
            weaponSlot++;
        }
    }

    // Checks whether the target of the given slot (0 = unit itself, 1..2 = weapons) is still valid and in reach.
    private boolean validateTarget(int slot) {
        // Only weapon slots need the direction computed toward the target.
        int direction = 0;
        if (slot > 0) {
            direction = computeDirection(slot);
        }
        // A positive target is a unit and reads its fields from the unit blocks; any other value
        // reads the building blocks at 5252, 5353, 5454 and 5858.
        byte target = this.unitData[slot * 101 + 1919 + currentUnit];
        int xOffset;
        if (target > 0) {
            xOffset = 0;
        } else {
            xOffset = 5252;
        }
        int yOffset = target > 0 ? 101 : 5353;
        int aliveOffset = target > 0 ? 1616 : 5454;
        int ownerOffset = target > 0 ? 3030 : 5858;
        int targetIndex = Math.abs(target);
        // Compares the value of the unit's own tile, shifted right by 3, with the kind's range
        // from unitStats[1].
        int selfInRange = tileValueAt(this.unitData[currentUnit + 0], this.unitData[currentUnit + 101]) >> 3 <= unitStats[1][this.unitData[currentUnit + 2323]] ? 1 : 0;
        int distance = distanceToTarget(slot);
        int targetInRange;
        if (distance <= unitStats[1][this.unitData[currentUnit + 2323]]) {
            targetInRange = 1;
        } else {
            targetInRange = 0;
        }
        // For the body with an in-range unit target, the target point at 1717/1818 follows that
        // unit and the reach is taken from unitStats[3].
        if (slot == 0 && targetInRange != 0) {
            if (targetIndex <= 100 && xOffset == 0) {
                this.unitData[currentUnit + 1717] = this.unitData[xOffset + targetIndex];
                this.unitData[currentUnit + 1818] = this.unitData[yOffset + targetIndex];
            }
            targetRange = unitStats[3][this.unitData[currentUnit + 2323]];
        }
        if (slot == 0 && targetInRange != 0) {
            targetDistance = distance;
        }
        boolean valid;
        // A weapon beyond its range while the body's target is 127 clears the weapon's ready bit,
        // offset 1515, and both the body's and the slot's targets.
        if (this.unitData[currentUnit + 1919] == 127 && slot > 0 && distance > weaponStats[1][dataBlob[blobOffsets[34] + this.unitData[currentUnit + 2323] * 3 + (slot - 1)]]) {
            this.unitData[currentUnit + 2828] &= ~(1 << slot - 1);
            this.unitData[currentUnit + 1515] = 0;
            byte[] units = this.unitData;
            int index = slot * 101 + 1919 + currentUnit;
            this.unitData[currentUnit + 1919] = 0;
            units[index] = 0;
            valid = false;
        } else if (targetIndex == 126 && (slot > 0 && distance > weaponStats[1][dataBlob[blobOffsets[34] + this.unitData[currentUnit + 2323] * 3 + (slot - 1)]]
                || cellOwners[this.unitData[currentUnit + 1818]][this.unitData[currentUnit + 1717]] < 1001
                || cellOwners[this.unitData[currentUnit + 1818]][this.unitData[currentUnit + 1717]] > 1200) || targetIndex <= 100 && (((this.unitData[aliveOffset + targetIndex] + 1 & 0xff)
                <= 1 || this.unitData[slot * 101 + 3131 + currentUnit] != this.unitData[targetIndex + ownerOffset]) && (targetInRange != 0 || this.unitData[currentUnit + 1515] <= 0)
                || selfInRange != 0 && targetInRange == 0 || (slot > 0 || (0x1c000 & 1 << this.unitData[currentUnit + 2323]) != 0) && (distance
                > (slot > 0 ? weaponStats[1][dataBlob[blobOffsets[34] + this.unitData[currentUnit + 2323] * 3 + (slot - 1)]] : unitStats[3][this.unitData[currentUnit + 2323]])
                || distance <= (65536 >> this.unitData[currentUnit + 2323] & 1)) || slot > 0 && this.unitData[currentUnit + 1414] == 1 && !isWithinRange(direction, slot))) {
            // Reached when: target 126 is out of weapon reach or its cell owner lies outside 1001
            // to 1200; or, for any index up to 100, the target is gone or its owner no longer
            // matches, the own tile is in range but the target is not, the distance is beyond
            // reach or too short (0, or also 1 for kind 16), or a weapon cannot reach in body mode
            // 1.
            if (slot > 0) {
                this.unitData[currentUnit + 2828] &= ~(1 << slot - 1);
            } else {
                this.unitData[currentUnit + 1515] = 0;
                this.unitData[currentUnit + 1111] = 0;
                this.unitData[currentUnit + 1717] = this.unitData[currentUnit + 0];
                this.unitData[currentUnit + 1818] = this.unitData[currentUnit + 101];
                targetDistance = 0;
                targetRange = 0;
            }
            this.unitData[slot * 101 + 1919 + currentUnit] = 0;
            valid = false;
        } else {
            // For a valid weapon target, while the ready bit is clear the direction is stored as
            // the facing goal and the bit is set once the facing matches; after that the facing
            // tracks the direction directly.
            if (slot != 0) {
                if ((this.unitData[currentUnit + 2828] & 1 << slot - 1) == 0) {
                    this.unitData[(slot - 1) * 101 + 707 + currentUnit] = (byte) direction;
                    if (this.unitData[(slot - 1) * 101 + 404 + currentUnit] == this.unitData[(slot - 1) * 101 + 707 + currentUnit]) {
                        this.unitData[currentUnit + 2828] |= 1 << slot - 1;
                    }
                } else {
                    this.unitData[(slot - 1) * 101 + 404 + currentUnit] = this.unitData[(slot - 1) * 101 + 707 + currentUnit] = (byte) direction;
                    // Kinds in mask 0x403f below 14 also turn the body along with the weapon while
                    // in mode 0.
                    if ((1 << this.unitData[currentUnit + 2323] & 0x403f) != 0 && this.unitData[currentUnit + 1414] == 0 && this.unitData[currentUnit + 2323] < 14) {
                        this.unitData[currentUnit + 707] = this.unitData[currentUnit + 404] = (byte) direction;
                    }
                }
            }
            valid = true;
        }
        return valid;
    }

    // Distance from the current unit to the slot's target (a building counts from its nearest cell); 127 when out of the table.
    private int distanceToTarget(int slot) {
        int target = this.unitData[slot * 101 + 1919 + currentUnit];
        // For a weapon aimed at a unit this is the unit's x; a building gives its anchor at 5252,
        // or for weapon class 3 the unit's x passed through clamp with the footprint's left and
        // right columns; the body uses its target point at 1717.
        int dx = (slot != 0 && target <= 100
                ? target > 0 ? (int) this.unitData[target + 0]
                : this.dataBlob[blobOffsets[48] + this.dataBlob[blobOffsets[34] + this.unitData[currentUnit + 2323] * 3 + slot - 1]] != 3 ? (int) this.unitData[-target + 5252]
                : clamp((int) this.unitData[currentUnit + 0], (int) this.unitData[-target + 6363],
                this.unitData[-target + 6363] + game.structureTable[18][this.unitData[-target + 5656]] - 1) : (int) this.unitData[currentUnit + 1717]) - this.unitData[currentUnit + 0];
        // y is picked the same way, using row 6464 and structureTable[19] for the footprint.
        int targetY;
        if (slot != 0 && target <= 100) {
            if (target > 0) {
                byte[] units = this.unitData;
                target += 101;
                targetY = units[target];
            } else if (this.dataBlob[blobOffsets[48] + this.dataBlob[blobOffsets[34] + this.unitData[currentUnit + 2323] * 3 + slot - 1]] != 3) {
                targetY = this.unitData[-target + 5353];
            } else {
                byte unitY = this.unitData[currentUnit + 101];
                byte top = this.unitData[-target + 6464];
                byte topEdge = this.unitData[-target + 6464];
                targetY = clamp((int) unitY, (int) top, game.structureTable[19][this.unitData[-target + 5656]] + topEdge - 1);
            }
        } else {
            targetY = this.unitData[currentUnit + 1818];
        }
        int dy = targetY - this.unitData[currentUnit + 101];
        int distance;
        // Table 4 is a 31x31 grid centred on offset (15,15), whose top 5 bits give the distance;
        // dx=3, dy=-2 reads entry 13*31+18 = 421.
        if (dx <= 15 && dy <= 15 && dx >= -15 && dy >= -15) {
            byte[] table = this.dataBlob;
            short base = blobOffsets[4];
            dy += 15;
            distance = (table[dy * 31 + base + dx + 15] & 0xff) >> 3;
        } else {
            distance = 127;
        }
        return distance;
    }
}
