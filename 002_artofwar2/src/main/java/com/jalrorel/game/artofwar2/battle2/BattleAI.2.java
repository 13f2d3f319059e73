/*
 * Runs per-tick battle AI for one side, with lane timers keyed to game.gameTime, target searches,
 * a firing cadence, and route building. Units live in the flat byte array cellState, with one
 * field per block of 101 entries indexed by unit number: 1..50 for one side and 51..100 for the
 * other. Methods that read the unitIndex field act on that unit, so the caller must set it first.
 * The route methods share counterA, counterB, stackDepth and the enabled flags with initSearch and
 * searchStep, then write savedTiles back into game.tileMap. updateSiegeTargets sets isStunned,
 * which updateGuards reads.
 */
package com.jalrorel.game.artofwar2.battle2;
import java.util.Random;

public final class BattleAI {

  int spanX;
  int spanY;
  /**
   * Bits claimed by spawnSpecialUnits; a bit is handed out only while clear here, set in
   * availableMask and clear in bitsHigh.
   */
  long usedMask;
  long availableMask;
  long bitsHigh;
  byte mapCols;
  /**
   * Set while spawnSpecialUnits has found no free bit for a unit; while it is true that method's
   * scan does not run.
   */
  boolean active;
  Random random;
  BattleScreen battle;
  byte highDifficulty;
  int side;
  int unitIndex;
  int currentLimit;
  int moveCount;
  byte viewSpan;
  byte[][][] pathCells;
  byte currentBlock;
  /**
   * Zeroed by recheckPath; appendPath adds each path length to it when trackPathCost is set.
   */
  private byte damageTaken;
  private int searchSide;
  private int targetSide;
  private int detourFirst;
  private int counterA;
  private int chosenBuffer;
  /**
   * Index of the last waypoint written into pendingEvents, where row 0 holds x and row 1 holds y.
   */
  private int stackDepth;
  private int procStep;
  private int counterB;
  private int pathResult;
  private int meetIndex;
  byte viewLeft;
  private int detourSecond;
  private int detourCode;
  private int weaponSlot;
  byte viewTop;
  byte cursorCol;
  byte searchDepth;
  short[] heightMap = new short[400];
  byte[] nodeSteps;
  byte[] pathLengths;
  byte[][][] pathNodes;
  byte[] bufferSlot;
  byte[][][] cellInfo;
  byte[] savedTiles;
  byte[] facingTable;
  byte[] buildingMap;
  byte[][][] heightMap2;
  byte[] cooldown;
  byte[] lifeTimer;
  byte[] indexTable;
  byte[] ammoCount;
  byte[][] objectiveA;
  byte[][] objectiveB;
  byte[][] guardZones;
  boolean[] aliveFlags;
  /**
   * Per lane, true when updateSiegeTargets found a unit of the scanned side inside one of that
   * lane's guard zones; updateGuards then skips the lane.
   */
  boolean[] isStunned;
  byte[][] commandTable;
  byte[] commandTimes;
  int[] commandStamps;
  /**
   * Per lane, the gameTime at which updateLaneSpawns next processes that lane.
   */
  int[] laneTime;
  byte[] laneActive;
  byte[][] rallyPoints;
  private boolean[] enabled;
  private byte[][] pendingEvents;
  private boolean trackPathCost;
  GameSettings game;
  private byte[] dataBlob;
  private short[] dataOffsets;
  private short[] rangeBounds;
  private short[] rangeIndex;
  private byte[] cellState;
  /**
   * countPerLane[team][0] counts units placed by addUnit for that team, capped at 50.
   */
  private short[][] countPerLane;
  private byte[][] classAttrs;
  private byte[][] bridgeTable;
  /**
   * Per cell [y][x]: 0 when empty, a unit slot after addUnit, or a marker written by
   * updateSiegeTargets.
   */
  private short[][] cellIndex;

  /**
   * Each lane gets a 10-tick window in every 200 ticks: lane 0 when gameTime % 200 is 70..79, lane
   * 1 at 80..89, lane 2 at 90..99.
   */
  private void updateSiegeTargets() {
    for (int lane = 0; lane < 3; lane++) {
      if (aliveFlags[lane] && laneActive[lane] > 0 && game.gameTime % 200 / 10 == lane + 7) {
        isStunned[lane] = false;
        // Scans units 1..50 when activeSide is 1, else 51..100, and stops at the first one found
        // inside a zone.
        for (
             int unit = ((game.activeSide == 1) ? 1 : 51); unit <= ((game.activeSide == 1) ? 50 : 100) && !isStunned[lane]; unit++) {
          // A unit whose 1616 field is not positive is skipped.
          if (cellState[1616 + unit] <= 0) {
            continue;
          }
          // guardZones[lane][8] holds the zone count; each zone is minX, minY, maxX, maxY, and
          // both bounds are inclusive.
          for (int zone = 0; zone < guardZones[lane][8]; zone++) {
            if (cellState[0 + unit] >= guardZones[lane][zone * 4] && cellState[101 + unit] >= guardZones[lane][zone * 4 + 1] && cellState[0 + unit] <= guardZones[lane][zone * 4 + 2] && cellState[101 + unit] <= guardZones[lane][zone * 4 + 3]) {
              isStunned[lane] = true;
              break;
            }
          }

        }

        // With no unit inside a zone, one marker goes into the first empty cell of the objectiveB
        // areas; the placed flag ends all three loops after that write.
        if (!isStunned[lane]) {
          boolean placed = false;
          // objectiveB[lane][40] is the area count; each area is x, y, width, height, so x runs
          // over [x, x+width).
          for (int area = 0; area < objectiveB[lane][40] && !placed; area++) {
            for (int x = objectiveB[lane][area * 4]; x < objectiveB[lane][area * 4] + objectiveB[lane][area * 4 + 2] && !placed; x++) {
              for (int y = objectiveB[lane][area * 4 + 1]; y < objectiveB[lane][area * 4 + 1] + objectiveB[lane][area * 4 + 3] && !placed; y++) {
                if (cellIndex[y][x] == 0) {
                  cellIndex[y][x] = (short) ((game.activeSide == 1) ? 1101 : 1001);
                  // Only a cell strictly inside the view window (16 columns by viewSpan rows) sets
                  // actionPoints.
                  if (x > viewLeft && y > viewTop && x < viewLeft + 16 && y < viewTop + viewSpan) {
                    battle.actionPoints = 4;
                  }
                  placed = true;
                }
              }

            }

          }

        }
      }
    }

  }

  /**
   * Each lane fires when gameTime % 100 is in its own 10-tick window (lane 0 at 40..49), only if
   * objectiveA lists entries and updateSiegeTargets left the lane unblocked.
   */
  private void updateGuards() {
    for (int lane = 0; lane < 3; lane++) {
      if (objectiveA[lane][40] > 0 && laneActive[lane] > 0 && game.gameTime % 100 / 10 == lane + 4 && !isStunned[lane]) {
        placeObstacle(lane);
      }
    }

  }

  /**
   * Runs only while gameTime % 420 is 120..129, and scans the opposite block of units from
   * updateSiegeTargets.
   */
  private void spawnSpecialUnits() {
    if (game.gameTime % 420 / 10 == 0xc ) {
      int unit = ((game.activeSide == 1) ? 51 : 1);
      for (; unit <= ((game.activeSide == 1) ? 100 : 50) && !active; unit++) {
        // (v + 1) & 0xff > 1 excludes only v = 0 and v = -1. The roll passes when a value 0..9 is
        // below (difficulty + 1) * 4: 40% at difficulty 0, 80% at 1, and always from 2 up.
        if ((cellState[unit + 5454] + 1 & 0xff) > 1 && (cellState[unit + 5656] == 4 || cellState[unit + 5656] == 0xc) && cellState[unit + 6868] < 0 && (random.nextInt() & 0xffff) % 10 < (battle.difficulty + 1) * 4) {
          // Set before the bit search and cleared only on success, so a failed search ends this
          // scan.
          active = true;
          // Bits 24..47 serve activeSide 1 and bits 0..23 the other side.
          for (int bit = (game.activeSide == 1) ? 24 : 0; bit < ((game.activeSide == 1) ? 48 : 24); bit++) {
            if ((usedMask & (long) 1 << bit) == 0 && (availableMask & (long) 1 << bit) != 0 && (bitsHigh & (long) 1 << bit) == 0) {
              cellState[6868 + unit] = (byte) bit;
              cellState[6767 + unit] = 100;
              usedMask |= (long) 1 << bit;
              // The unit keeps the chosen bit in its 6868 field, which also stops it being picked
              // again, since that field must be negative to qualify.
              active = false;
              break;

            }
          }

        }
      }

    }
  }

  /**
   * A due lane is rescheduled before its units are handled. Each idle unit of the scanned block on
   * that lane gets a slot from allocateSlot, a cooldown and a lifeTimer, and may be sent to the
   * next rally point.
   */
  private void updateLaneSpawns() {
    for (int laneIndex = 0; laneIndex < 3; laneIndex++) {
      if (laneTime[laneIndex] <= game.gameTime) {
        // The interval shrinks with difficulty: 1500 ticks at 0, 1125 at 1, 750 at 2.
        laneTime[laneIndex] = game.gameTime + (4 - battle.difficulty) * 1500 / 4;
        for (int category = 0; category < 2; category++) {
          // A negative commandTable entry disables that category for the lane.
          if (commandTable[category][laneIndex] < 0) {
            continue;
          }
          int unitIndex = game.activeSide == 1 ? 51 : 1;
          for (; unitIndex <= (game.activeSide == 1 ? 100 : 50); unitIndex++) {
            // Only units that are on this lane, have a 94-table value of 4 or more and hold no
            // slot yet (6767 negative) qualify; the 5454 test again excludes 0 and -1.
            if ((cellState[5454 + unitIndex] + 1 & 0xff) <= 1 || cellState[6666 + unitIndex] != laneIndex || dataBlob[dataOffsets[94] + cellState[5656 + unitIndex]] <= 3 || cellState[6767 + unitIndex] >= 0) {
              continue;
            }
            // A 94-table value of 4 maps to category 0 and 5 to category 1; any other value never
            // matches.
            int unAllieg = dataBlob[dataOffsets[94] + cellState[5656 + unitIndex]] - 4;
            if (category != unAllieg) {
              continue;
            }
            // size / 3 selects the cooldown range row and size % 3 the lifeTimer column, so size 4
            // uses row 1 and column 1.
            byte size = commandTable[category][laneIndex];
            cellState[6767 + unitIndex] = allocateSlot(1);
            if (cellState[6767 + unitIndex] >= 0) {
              // Entries size/3 and size/3+1 of table 111 or 113 give start and end indices; a
              // random offset below their difference picks a value from table 110 or 112.
              cooldown[cellState[6767 + unitIndex]] = dataBlob[dataOffsets[unAllieg * 2 + 110] +
                                                               dataBlob[dataOffsets[unAllieg * 2 + 111] + size / 3] +
                                                               (random.nextInt() & 0xffff) % (dataBlob[dataOffsets[unAllieg * 2 + 111] + size / 3 + 1] - dataBlob[dataOffsets[unAllieg * 2 + 111] + size / 3])];
              // At difficulty 0 the table value is used as is (×10/10); above 0 it is scaled by
              // highDifficulty tenths, so 20 with highDifficulty 15 gives 30.
              lifeTimer[cellState[6767 + unitIndex]] = (byte) (dataBlob[dataOffsets[unAllieg + 114] + size % 3] * (battle.difficulty > 0 ? highDifficulty : 10) / 10);
              indexTable[cellState[6767 + unitIndex]] = (byte) unitIndex;
            }
            // Applied even if allocateSlot failed. A unit whose 6161/6262 pair sits exactly at its
            // 6363/6464 pair plus the unitParams 18 (minus 1) and 19 offsets is sent on to the
            // next rally point.
            if (rallyPoints[laneIndex][8] > 0 && cellState[6161 + unitIndex] == (cellState[6363 + unitIndex] + game.unitParams[18][cellState[5656 + unitIndex]] - 1) && cellState[6262 + unitIndex] == (cellState[6464 + unitIndex] + game.unitParams[19][cellState[5656 + unitIndex]])) {
              cellState[6161 + unitIndex] = rallyPoints[laneIndex][rallyPoints[laneIndex][9] * 2];
              cellState[6262 + unitIndex] = rallyPoints[laneIndex][rallyPoints[laneIndex][9] * 2 + 1];
              // rallyPoints[lane][9] is a round-robin cursor over the pairs stored from index 0,
              // wrapping at the count in index 8.
              rallyPoints[laneIndex][9] = (byte) ((rallyPoints[laneIndex][9] + 1) % rallyPoints[laneIndex][8]);

            }
          }

        }

      }
    }
  }

  /**
   * A negative commandTimes entry disables a lane's timer.
   */
  private void updateLaneTimers() {
    for (int i = 0; i < 3; i++) {
      if (commandTimes[i] >= 0 && commandStamps[i] <= game.gameTime) {
        runLaneCommand(i);
        // The next run lands 200 ticks per commandTimes unit later plus 0..199 random ticks, so a
        // value of 3 gives 600..799.
        commandStamps[i] = game.gameTime + commandTimes[i] * 200 + ((random.nextInt() & 0xffff) % 200);
      }
    }

  }

  /**
   * Returns the top five bits (0..31) of a 31×31 table entry for the offset from the unit's
   * 5252/5353 position to its target, or 127 when either offset exceeds 15.
   */
  private int terrainHeightAt() {
    // A positive 5757 value is a unit number read from the 0/101 fields; otherwise its negation
    // indexes the 5252/5353 fields.
    int deltaX = cellState[unitIndex + 5757] > 0 ? cellState[(cellState[unitIndex + 5757]) + 0] : cellState[(-cellState[unitIndex + 5757]) + 5252];
    deltaX -= cellState[unitIndex + 5252];
    int deltaY = cellState[unitIndex + 5757] > 0 ? cellState[(cellState[unitIndex + 5757]) + 101] : cellState[(-cellState[unitIndex + 5757]) + 5353];
    deltaY -= cellState[unitIndex + 5353];

    int army = 127;
    if( (Math.abs(deltaX) > 15) || (Math.abs(deltaY) > 15))
      return army;
    // Index (dy+15)*31 + dx + 15 maps dx, dy in -15..15 onto 0..960, with 480 at zero offset.
    army = ((this.dataBlob[this.dataOffsets[4] + (((deltaY + 15) * 31) + deltaX) + 15]) & 0xff) >> 3;
    return army;
  }

  /**
   * Does the same lookup as terrainHeightAt but returns the low three bits (0..7), and 0 when out
   * of range.
   */
  private int terrainCostAt() {
    int deltaX = cellState[unitIndex + 5757] > 0 ? cellState[(cellState[unitIndex + 5757]) + 0] : cellState[(-cellState[unitIndex + 5757]) + 5252];
    deltaX -= cellState[unitIndex + 5252];
    int deltaY = cellState[unitIndex + 5757] > 0 ? cellState[(cellState[unitIndex + 5757]) + 101] : cellState[(-cellState[unitIndex + 5757]) + 5353];
    deltaY -= cellState[unitIndex + 5353];

    int army = 0;
    if( (Math.abs(deltaX) > 15) || (Math.abs(deltaY) > 15))
      return army;
    army = ((this.dataBlob[this.dataOffsets[4] + (((deltaY + 15) * 31) + deltaX) + 15])) & 7;
    return army;
  }

  /**
   * Weapon slot 0 is the main target in field 1919; slots 1..3 hold their own target at 1919 +
   * 101*slot, and bit slot-1 of field 2828 goes with each slot.
   */
  private void planMoves() {
    if (classAttrs[3][cellState[unitIndex + 2323]] <= 0) {
      return;
    }
    for (weaponSlot = 0; weaponSlot < 4; weaponSlot++) {
      // Slot 0 is skipped while 1515 is positive, or while it holds a target in 1..100 and
      // moveCount is within currentLimit. A slot above 0 is skipped if the class has no weapon
      // there (-1), already shares the main target, or has a target of its own while the main one
      // is empty.
      if (weaponSlot == 0 && (cellState[unitIndex + 1515] > 0 || (cellState[unitIndex + 1919] > 0 && cellState[unitIndex + 1919] <= 100 && moveCount <= currentLimit)) || weaponSlot > 0 && (dataBlob[dataOffsets[34] + cellState[unitIndex + 2323] * 3 + weaponSlot - 1] == -1 || (
                  cellState[unitIndex + 1919] != 0 && cellState[unitIndex + 1919] == cellState[101 * weaponSlot + 1919 + unitIndex]) || (cellState[unitIndex + 1919] == 0 && cellState[101 * weaponSlot + 1919 + unitIndex] > 0))) {
        continue;
      }
      // A slot aimed above 100 is cleared once the main target is in 1..100.
      if (weaponSlot > 0 && (cellState[unitIndex + 1919] != 0 && cellState[unitIndex + 1919] <= 100 && (cellState[101 * weaponSlot + 1919 + unitIndex] > 100))) {
        cellState[unitIndex + 2828] &= ~(1 << weaponSlot - 1);
        cellState[101 * weaponSlot + 1919 + unitIndex] = 0;
      }
      // A new search is needed for slot 0, with no main target, when moveCount exceeds the
      // weapon's bridgeTable[1] value, or when 1414 is set and the current target is out of this
      // slot's reach.
      if (weaponSlot <= 0 || cellState[unitIndex + 1919] == 0 || moveCount > this.bridgeTable[1][dataBlob[dataOffsets[34] + (cellState[unitIndex + 2323]) * 3 + weaponSlot - 1]] || (cellState[unitIndex + 1414] != 0 && !isWithinRange(currentTarget(0), weaponSlot))) {
        // searchSide starts at side^1 and steps by 2, so a limit of 2 tries one side value and 4
        // tries two, for example 1 then 3 when side is 0.
        int i1 = cellState[101 * weaponSlot + 1919 + unitIndex] != 0 && cellState[101 * weaponSlot + 1919 + unitIndex] <= 100 ? 2 : 4;
        int weaponID = 0;
        // 0x1c000 covers class values 14..16, which use classAttrs[3] alone instead of the larger
        // of classAttrs[1] and [3].
        if (weaponSlot == 0 && (0x1c000 & 1 << cellState[unitIndex + 2323]) == 0) {
          weaponID = Math.max(classAttrs[1][cellState[unitIndex + 2323]], classAttrs[3][cellState[unitIndex + 2323]]);
        } else {
          if (weaponSlot > 0) {
            weaponID = this.bridgeTable[1][this.dataBlob[this.dataOffsets[34] + (cellState[unitIndex + 2323]) * 3 + weaponSlot - 1]];
          } else {
            weaponID = classAttrs[3][cellState[unitIndex + 2323]];
          }
        }

        setTileBounds(cellState[unitIndex + 0], cellState[unitIndex + 101], weaponID);
        for (searchSide = side ^ 1; searchSide < i1; searchSide += 2) {
          targetSide = searchSide;
          if (findTarget(cellState[unitIndex + 0], cellState[unitIndex + 101], 0, weaponID, classAttrs[3][cellState[unitIndex + 2323]])) {
            updateUnitTile(unitIndex, weaponSlot, true);
            break;
          }
        }
      } else {
        // A slot that adopts the main target loses its 2828 bit only when the target actually
        // changes.
        if (cellState[weaponSlot * 101 + 1919 + unitIndex] != cellState[unitIndex + 1919]) {
          cellState[unitIndex + 2828] &= ~(1 << weaponSlot - 1);
        }
        cellState[weaponSlot * 101 + 1919 + unitIndex] = cellState[unitIndex + 1919];
        cellState[weaponSlot * 101 + 3131 + unitIndex] = cellState[unitIndex + 3131];
      }

    }

  }

  /**
   * Buckets sum*1000/diff, or sum*10000 when diff is 0, against length = 16 >> mode thresholds
   * starting at rangeIndex[mode].
   */
  private byte scaleToBucket(int unitsDiff, int unitsSum, byte mode) {
    int denom = unitsDiff != 0 ? (unitsSum * 1000) / unitsDiff : unitsSum * 10000;
    int right = 0;
    int length = 16 >> mode;
    // diff ≥ 0 yields 0..length; a negative diff counts on from length up to 2*length.
    if (unitsDiff >= 0) {
      while (right < length && denom > rangeBounds[rangeIndex[0 + mode] + right]) {
        right++;
      }

    } else {
      right = length;
      while (right < (length << 1) && denom > rangeBounds[rangeIndex[0 + mode] + right - length]) {
        right++;
      }

    }
    // The mask wraps 2*length to 0: with mode 1, length is 8 and a result of 16 becomes 0.
    return (byte) (right & (length << 1) - 1);
  }

  /**
   * Takes y before x. Entry 0 of pendingEvents is the start; each pass that finds no meeting adds
   * the midpoint of the shorter live frontier, and the meeting point or the destination ends the
   * list. An exception ends the work early and returns the depth reached so far.
   */
  private byte buildWaypoints(int fromY, int fromX, int toY, int toX) {
    try {
      pendingEvents[0][0] = (byte) fromX;
      pendingEvents[1][0] = (byte) fromY;
      stackDepth = 1;
      initSearch(fromX, fromY, toX, toY);
      counterA = 0;
      while (counterA < searchDepth) {
        searchStep();
        // Both directions stopped means a meeting was found; a negative meetIndex takes the point
        // from cellInfo, otherwise its low bit picks the buffer and its upper bits the node.
        if (!enabled[0] && !enabled[1]) {
          locateMeeting();
          pendingEvents[0][stackDepth] = meetIndex < 0 ? cellInfo[0][0][counterA] : pathNodes[bufferSlot[(meetIndex & 1) + 1]][0][meetIndex >> 1];
          pendingEvents[1][stackDepth] = meetIndex < 0 ? cellInfo[0][1][counterA] : pathNodes[bufferSlot[(meetIndex & 1) + 1]][1][meetIndex >> 1];
          counterB = 0;
          // Each recorded cell with a non-negative x entry gets its savedTiles value written back
          // into game.tileMap before returning.
          while (counterB < searchDepth) {
            if (cellInfo[1][0][counterB] >= 0) {
              game.tileMap[cellInfo[1][1][counterB]][cellInfo[1][0][counterB]] = savedTiles[counterB];
            }
            counterB++;
          }
          return (byte) stackDepth;
        }
        // Buffer 1 is chosen when direction 0 is live and shorter, or when direction 1 is stopped.
        chosenBuffer = enabled[0] && pathLengths[bufferSlot[1]] < pathLengths[bufferSlot[2]] || !enabled[1] ? 1 : 2;
        pendingEvents[0][stackDepth] = pathNodes[bufferSlot[chosenBuffer]][0][pathLengths[bufferSlot[chosenBuffer]] / 2];
        pendingEvents[1][stackDepth] = pathNodes[bufferSlot[chosenBuffer]][1][pathLengths[bufferSlot[chosenBuffer]] / 2];
        // The search resumes after the step stored for the chosen buffer, skipping the part
        // already covered by the midpoint.
        counterA = nodeSteps[bufferSlot[chosenBuffer]];
        stackDepth++;
        counterA++;
      }
      pathResult = 0;
      pendingEvents[0][stackDepth] = (byte) toX;
      pendingEvents[1][stackDepth] = (byte) toY;
      counterB = 0;
      while (counterB < searchDepth) {
        if (cellInfo[1][0][counterB] >= 0) {
          game.tileMap[cellInfo[1][1][counterB]][cellInfo[1][0][counterB]] = savedTiles[counterB];
        }
        counterB++;
      }
    } catch (Exception e) {}
    return (byte) stackDepth;
  }

  /**
   * Copies one path into pathCells for the current unit starting at offset, keeping offset +
   * length within 50, and returns the length copied.
   */
  private byte appendPath(int fromY, int fromX, int toY, int toX, int offset) {
    try {
      initSearch(fromX, fromY, toX, toY);
      counterA = 0;
      while (counterA < searchDepth) {
        searchStep();
        if (!enabled[0] && !enabled[1]) {
          locateMeeting();
          // On a meeting, buffer 0's length comes from cellInfo or from meetIndex; for the latter
          // the met direction is re-enabled for one expandSearch(false) call and then stopped
          // again.
          if (meetIndex < 0) {
            pathLengths[bufferSlot[0]] = (byte) (cellInfo[0][2][counterA] + 1);
          } else {
            pathLengths[bufferSlot[(meetIndex & 1) + 1]] = (byte) ((meetIndex >> 1) + 1);
            enabled[meetIndex & 1] = true;
            expandSearch(false);
            enabled[meetIndex & 1] = false;
          }
          break;
        }
        expandSearch(true);
        // The search stops once the path would reach 50 entries.
        if (pathLengths[bufferSlot[0]] + offset >= 50) {
          break;
        }
        counterA++;
      }
      counterB = 0;
      while (counterB < searchDepth) {
        if (cellInfo[1][0][counterB] >= 0) {
          game.tileMap[cellInfo[1][1][counterB]][cellInfo[1][0][counterB]] = savedTiles[counterB];
        }
        counterB++;
      }
      // The cost is added before clamping, so it counts the full length found.
      if (trackPathCost && pathLengths[bufferSlot[0]] > 0) {
        damageTaken += pathLengths[bufferSlot[0]];
      }
      // Example: offset 45 with a length of 8 is cut to 5.
      if (pathLengths[bufferSlot[0]] + offset >= 50) {
        pathLengths[bufferSlot[0]] = (byte) (50 - offset);
      }
      counterA = 0;
      while (counterA < pathLengths[bufferSlot[0]]) {
        pathCells[0][unitIndex][counterA + offset] = pathNodes[bufferSlot[0]][0][counterA];
        pathCells[1][unitIndex][counterA + offset] = pathNodes[bufferSlot[0]][1][counterA];
        counterA++;
      }
      // Resets the unit's 1010 and 1313 fields after the new path is stored.
      cellState[unitIndex + 1010] = 0;
      cellState[unitIndex + 1313] = 0;
    } catch (Exception e) {}
    return pathLengths[bufferSlot[0]];
  }

  /**
   * Team 0 uses slots 1..50 and team 1 uses 51..100; the first slot whose 1616 field is 0 is
   * filled. Returns -1 when the team already has 50, the cell is occupied, or no slot is free.
   */
  private int addUnit(byte unitType, int x, int y, int team, int mode) {
    if (countPerLane[team][0] < 50 && cellIndex[y][x] == 0) {
      for (byte slot = (byte) (team * 50 + 1); slot <= (team + 1) * 50; slot++) {
        if (cellState[slot + 1616] == 0) {
          cellState[slot + 1717] = (byte) x;
          cellState[slot + 0] = (byte) x;
          cellState[slot + 1818] = (byte) y;
          cellState[slot + 101] = (byte) y;
          cellState[slot + 202] = 0;
          cellState[slot + 303] = 0;
          cellState[slot + 2323] = unitType;
          // A nonzero 1616 value marks the slot as used; it comes from the type's entry in table
          // 42.
          cellState[slot + 1616] = dataBlob[dataOffsets[42] + unitType];
          // One random value 0..7 seeds all six fields 404..909.
          byte phase = (byte) (random.nextInt() & 7);
          cellState[slot + 909] = phase;
          cellState[slot + 808] = phase;
          cellState[slot + 707] = phase;
          cellState[slot + 606] = phase;
          cellState[slot + 505] = phase;
          cellState[slot + 404] = phase;
          cellState[slot + 1111] = 0;
          cellState[slot + 1212] = 0;
          cellState[slot + 1313] = 0;
          cellState[slot + 1414] = 0;
          cellState[slot + 4545] = 0;
          cellState[slot + 2222] = 0;
          cellState[slot + 2121] = 0;
          cellState[slot + 2020] = 0;
          cellState[slot + 1919] = 0;
          cellState[slot + 5050] = 0;
          cellState[slot + 4949] = 0;
          cellState[slot + 3030] = game.nextUnitId;
          game.nextUnitId++;
          cellState[slot + 2424] = 0;
          cellState[slot + 4848] = (byte) mode;
          cellState[slot + 2727] = 0;
          cellState[slot + 2626] = 0;
          cellState[slot + 2525] = 0;
          // 5151 starts at -1 while the other state fields start at 0.
          cellState[slot + 5151] = -1;
          cellState[slot + 2828] = 0;
          cellState[slot + 2929] = 0;
          // Occupying the cell keeps the cellIndex check above from placing two units on it.
          cellIndex[y][x] = (short) slot;
          countPerLane[team][0]++;
          initUnit(slot);
          return slot;
        }
      }
      return -1;
    }
    return -1;
  }

  /**
   * When min exceeds max the result is min, so clamp(5, 10, 3) gives 10; otherwise clamp(7, 0, 5)
   * gives 5.
   */
  static int clamp(int value, int min, int max) {
    return min > max ? min : value < min ? min : value < max ? value : max;
  }

  private void updateAttack(byte unitType) {
    // Targeting runs once per bridgeTable[2] period, offset by unitIndex. 5757 is read again after
    // trackTarget, so a target it drops can be replaced in the same tick.
    if ((game.gameTime + unitIndex) % bridgeTable[2][unitType] == 0) {
      if (cellState[unitIndex + 5757] != 0) {
        trackTarget(unitType);
      }
      if (cellState[unitIndex + 5757] == 0) {
        findNewTarget(unitType);
      }
    }
    // 6969 counts through the period while the unit has a target, then resets to 0, or to -1 with
    // no target, which leaves it idle.
    if (cellState[unitIndex + 6969] >= 0 || cellState[unitIndex + 5757] != 0) {
      cellState[unitIndex + 6969]++;
      if (cellState[unitIndex + 6969] >= bridgeTable[2][unitType]) {
        cellState[unitIndex + 6969] = (byte) (cellState[unitIndex + 5757] != 0 ? 0 : -1);
      }
    }
    // Shots fire while the counter is below the table-46 count and on every table-45 step,
    // starting at 0 for type 9 and at 1 for others. With a count of 6 and a step of 2, other types
    // fire at counts 1, 3 and 5.
    if (cellState[unitIndex + 5757] != 0 && cellState[unitIndex + 6969] < dataBlob[dataOffsets[46] + unitType] && cellState[unitIndex + 6969] % dataBlob[dataOffsets[45] + unitType] == (unitType == 9 ? 0 : 1)) {
      fireProjectile(cellState[unitIndex + 5252], cellState[unitIndex + 5353], dataBlob[dataOffsets[62] + cellState[unitIndex + 5656] * 2], dataBlob[dataOffsets[62] + cellState[unitIndex + 5656] * 2 + 1],
          cellState[unitIndex + 5757], -unitIndex, unitType, cellState[unitIndex + 5959], cellState[unitIndex + 5656] == 7 || cellState[unitIndex + 5656] == 14 ? 15 : 0, -1);
    }
  }

  /**
   * Needs a non-empty path (1111 at least 1), since its last entry is read as the end point.
   */
  private void recheckPath(byte detourFirst, byte detourSecond) {
    // The path length (1111) minus the progress (1010).
    int remaining = cellState[unitIndex + 1111] - cellState[unitIndex + 1010];
    byte endX = pathCells[0][unitIndex][cellState[unitIndex + 1111] - 1];
    byte endY = pathCells[1][unitIndex][cellState[unitIndex + 1111] - 1];
    // Zeroed so that the comparison below sees only what builds up during this computeRoute call;
    // with 8 steps remaining, more than 18 triggers the detour.
    damageTaken = 0;
    cellState[unitIndex + 1111] = computeRoute(cellState[unitIndex + 101], cellState[unitIndex + 0], endY, endX);
    // a route much longer than the remaining one makes the unit pick a new destination
    if (damageTaken > remaining + 10) {
      detourCode = 126;
      this.detourFirst = detourFirst;
      this.detourSecond = detourSecond;
      updateUnitTile(unitIndex, 0, false);
    }
  }
}
