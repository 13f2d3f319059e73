/*
 * Draws the battle map view: terrain and overlay sprites, units, fog and shadow shading, the
 * placement or selection cursor, and a scrollable minimap. Tile columns and rows become pixels at
 * 30 by 20 per tile, relative to mapState.baseX and baseY, and everything is emitted through
 * placeGroup, placeUnit, drawTileAt and drawRectScaled, with rectangles shifted by cursorAnchorX +
 * 15 and cursorAnchorY + 10. Visibility comes from per-column bit words in gameHost.fogMasks
 * (modes below 2) or gameHost.tileMap (mode 2), and mode 3 and above draws units regardless of
 * fog. animState is shared: drawTerrain and drawMiniMap read it to limit drawing to one edge
 * strip, then reset it to -1. Unit positions sit in cellData with x at the unit index and y at
 * index + 101.
 */
package com.jalrorel.game.artofwar2.battle3;
import com.jalrorel.game.artofwar2.Graphics;

public final class BattleScreen {
    /**
     * Upper limit on the minimap box height; a map shorter than this in pixels gets a box exactly
     * its own height.
     */
    private static int miniMapMaxHeight;
    short scrollX;
    short cursorColumn;
    int pixelOffsetX;
    int frameCount;
    byte flagA;
    byte flagB;
    byte effectTimer;
    byte selectedUnit;
    boolean canPlace;
    short lastKey;
    byte activeSlot;
    short pendingTarget;
    int drawOriginY;
    int coins;
    int frameOffset;
    short attackCooldown;
    boolean dirty;
    short[] slotCosts;
    byte attackCharge;
    int actionSlot;
    int counter;
    BattleAi mapState;
    TextLayout renderer;
    byte cooldown;
    byte ammoType;
    int cursorAnchorX;
    int cursorAnchorY;
    int boxWidth;
    int boxHeight;
    int offsetX;
    int offsetY;
    int firstCol;
    int firstRow;
    int cursorPixelX;
    int cursorPixelY;
    int tileSize;
    boolean focusPending;
    int cameraCol;
    int cameraRow;
    private int minCol;
    private int maxCol;
    private int minRow;
    private int maxRow;
    private int pendingIndex;
    int gridSize;
    int activeTile;
    byte animState;
    byte curX;
    byte curY;
    byte[] cooldowns = new byte[16];
    /**
     * Indexed by gameHost.phase; drawBoard multiplies the ring outline points by this value and
     * divides by 20, so 20 draws the table unscaled.
     */
    byte[] extraBytes = new byte[2];
    GameLoop gameHost;
    private byte[] dataBytes;
    private short[] dataOffsets;
    private short[] dataCosts;
    private short[] costOffsets;
    private Graphics[] sprites;
    private byte[] cellData;
    private byte[][] dataRows;
    private byte[][] dataTimers;
    private byte[][] dataGrid;
    private byte[][] cellLevels;
    private short[][] cellGrid;
    private byte[][] cellOverlayHead;
    private byte[] dataVector;
    private byte[][] dataSlots;
    /**
     * Moves the cursor to the listed unit nearest the group's centre, where dataRows[0][50] holds
     * the count and dataRows[0][0..count-1] the unit indices. It averages x and y with integer
     * division, then keeps the unit with the smallest Manhattan distance to that average; on a tie
     * the earlier unit stays. Example: units at (2,3) and (6,5) give centre (4,4), both distances
     * are 3, so the first is chosen. The count check also keeps the division from seeing zero.
     */
    private void focusNearestUnit() {
        if (dataRows[0][50] > 0) {
            int sumX = 0;
            int sumY = 0;
            for (int k = 0; k < dataRows[0][50]; k++) {
                sumX += cellData[dataRows[0][k] + 0];
                sumY += cellData[dataRows[0][k] + 101];
            }
            int avgX = sumX / (dataRows[0][50]);
            int avgY = sumY / (dataRows[0][50]);
            byte nearest = 0;
            int bestDist = 1000;
            for (int k = 0; k < (dataRows[0][50]); k++) {
                int dist = Math.abs(avgX - cellData[dataRows[0][k] + 0]) + Math.abs(avgY - cellData[dataRows[0][k] + 101]);
                if (dist < bestDist) {
                    nearest = dataRows[0][k];
                    bestDist = dist;
                }
            }
            curX = cellData[nearest + 0];
            curY = cellData[nearest + 101];
            centerOnCursor();
        }
    }

    /**
     * Redraws the map layers into the current frame: base terrain, chained overlay sprites, then
     * drawTileAt for a wider margin. When animState is 0 to 3 only one edge strip of the view is
     * redrawn, and the first step blits frames[0] shifted by a table step of 60 by 40 pixels per
     * unit.
     */
    private void drawTerrain() {
        if (animState != 4) {
            sprites[1].drawImage(gameHost.frames[0], dataBytes[dataOffsets[12] + animState * 2] * 30 * 2, dataBytes[dataOffsets[12] + animState * 2 + 1] * 20 * 2, 0);
            sprites[0].drawImage(gameHost.frames[1], 0, 0, 0);
        }
        // Two columns or rows are refreshed when halfWidth is not a multiple of 20, one otherwise.
        pendingIndex = GameLoop.halfWidth % 20 != 0 ? 2 : 1;
        // animState 1 keeps only the rightmost columns, 0 the leftmost two (baseX - 1 and baseX),
        // 3 the bottom rows and 2 the top two; any other value covers the whole view plus one tile
        // on each side. Example: baseX 10, animState 1, pendingIndex 2 gives columns 16 to 18.
        minCol = animState == 1 ? mapState.baseX + 8 - pendingIndex : mapState.baseX - 1;
        maxCol = animState == 0 ? mapState.baseX + 1 : mapState.baseX + 8 + 1;
        minRow = animState == 3 ? mapState.baseY + mapState.areaHeight - pendingIndex : mapState.baseY - 1;
        maxRow = animState == 2 ? mapState.baseY + 1 : mapState.baseY + mapState.areaHeight + 1;

        for (int row = minRow; row < maxRow; ++row) {
            if (row >= 0 && row < mapState.height) {
                for (int col = minCol; col < maxCol; ++col) {
                    if (col >= 0 && col < mapState.mapWidth) {
                        // Base layer: the cell's level byte is read unsigned (& 0xff) so values
                        // above 127 still index slotCosts.
                        placeGroup(slotCosts[cellLevels[row][col] & 0xff], (col - mapState.baseX) * 30, (row - mapState.baseY) * 20);
                    }
                }
            }
        }

        // One extra tile on every side, so sprites anchored on a neighbouring tile but reaching
        // into the strip are still drawn. Each cell's overlays form a linked list starting at
        // cellOverlayHead and following dataVector until a negative index.
        for (int row = minRow - 1; row < maxRow + 1; ++row) {
            if (row >= 0 && row < mapState.height) {
                for (int col = minCol - 1; col < maxCol + 1; ++col) {
                    if (col >= 0 && col < mapState.mapWidth) {
                        for (byte entry = cellOverlayHead[row][col]; entry >= 0; entry = dataVector[entry]) {
                            placeGroup(mapState.getLookupTable(dataSlots[5][entry]) + dataSlots[6][entry], (col - mapState.baseX) * 30 + dataSlots[2][entry] - 90, (row - mapState.baseY) * 20 + dataSlots[3][entry] - 60);
                        }
                    }
                }
            }
        }

        // This pass ignores animState and always spans four columns left and four rows above the
        // view, down to two rows below it.
        for (int row = mapState.baseY - 4; row < mapState.baseY + mapState.areaHeight + 2; ++row) {
            if (row >= 0 && row < mapState.height) {
                for (int col = mapState.baseX - 4; col < mapState.baseX + 8 + 1; ++col) {
                    if (col >= 0 && col < mapState.mapWidth) {
                        drawTileAt(col, row, 0);
                    }
                }
            }
        }


        // Next call draws the full view unless animState is set again.
        animState = -1;
    }

    /**
     * Draws units, moving sprites, tile effects, markers and shadow overlays tile by tile over the
     * same extended range as drawTerrain, then outlines the current side's qualifying units and,
     * below mode 3, blacks out unexplored tiles.
     */
    private void drawBoard() {
        for (int row = mapState.baseY - 4; row < mapState.baseY + mapState.areaHeight + 2; row++) {
            if (row >= 0 && row < mapState.height) {
                for (int col = mapState.baseX - 4; col < mapState.baseX + 8 + 1; col++) {
                    if (col >= 0 && col < mapState.mapWidth) {
                        int tileState;
                        // Compute tile state (0: clear, 1: shadow, 2: fog)
                        if (col >= mapState.baseX - 1 && row >= mapState.baseY - 1 && col < mapState.baseX + 8 + 1 && row < mapState.baseY + mapState.areaHeight + 1) {
                            // Each mask word covers 32 columns: word col >> 5, bit col & 31, and a
                            // clear bit means hidden. Example: column 37 reads bit 5 of word 1.
                            if ((gameHost.mode < 2 && (gameHost.fogMasks[0][col >> 5][row] >> (col & 31) & 1) == 0) ||
                                    (gameHost.mode == 2 && (gameHost.tileMap[col >> 5][row] >> (col & 31) & 1) == 0)) {
                                tileState = 2; // Fog
                            } else if (gameHost.mode < 2 && (gameHost.fogMasks[1][col >> 5][row] >> (col & 31) & 1) == 0) {
                                tileState = 1; // Shadow
                            } else {
                                tileState = 0; // Clear
                            }
                        } else {
                            tileState = 0; // Outside main area
                        }

                        // Draw unit or terrain tile
                        if (cellGrid[row][col] >= 1 && cellGrid[row][col] <= 100) {
                            if (col >= mapState.baseX - 1 && row >= mapState.baseY - 1 && col < mapState.baseX + 8 + 1 && row < mapState.baseY + mapState.areaHeight + 1) {
                                if (gameHost.mode >= 3 || tileState == 0) {
                                    drawUnitAt(cellGrid[row][col], (col - mapState.baseX) * 30, (row - mapState.baseY) * 20);
                                }
                            }
                        } else {
                            drawTileAt(col, row, 1);
                        }

                        // Draw overlays
                        if ((gameHost.mode >= 3 || tileState < 2) && col >= mapState.baseX - 3 && row >= mapState.baseY - 2 && col < mapState.baseX + 8 && row < mapState.baseY + mapState.areaHeight) {
                            for (byte entry = dataGrid[row - mapState.baseY + 2][col - mapState.baseX + 3]; entry >= 0; entry = dataTimers[6][entry]) {
                                byte spriteId = dataTimers[0][entry];
                                int baseX0 = (col - mapState.baseX) * 30;
                                int spriteX = dataTimers[4][entry] + baseX0;
                                int baseY0 = (row - mapState.baseY) * 20;
                                placeUnit(spriteId, spriteX, dataTimers[5][entry] + baseY0, dataTimers[1][entry], -1);
                            }
                        }

                        // Draw tiles and effects
                        if (col >= mapState.baseX - 1 && row >= mapState.baseY - 1 && col < mapState.baseX + 8 + 1 && row < mapState.baseY + mapState.areaHeight + 1) {
                            if ((gameHost.mode >= 3 || tileState == 0) && col >= mapState.baseX - 1 && row >= mapState.baseY - 1 && col <= mapState.baseX + 8 && row <= mapState.baseY + mapState.areaHeight) {
                                drawTiles(col - mapState.baseX, row - mapState.baseY);
                            }
                            // The marker tile's column and row are read from cellData at offsets
                            // that move with scrollX.
                            if (pendingTarget == 135 && cellData[(-scrollX + 6161)] == col && cellData[(-scrollX + 6262)] == row) {
                                placeGroup(1830, (col - mapState.baseX) * 30 - 90, (row - mapState.baseY) * 20 - 60);
                            }
                            // Shadowed tiles get an overlay group chosen by mode, 1852 for mode 0
                            // and 1853 for mode 1.
                            if (gameHost.mode < 2 && tileState == 1) {
                                placeGroup(gameHost.mode + 1852, (col - mapState.baseX) * 30 - 90, (row - mapState.baseY) * 20 - 60);
                            }
                        }
                    }
                }
            }
        }

        // Draw ring outlines around the current side's units
        if (selectedUnit >= 0) {
            sprites[activeSlot].setColor(0xFF00);
            for (int idx = gameHost.phase * 50 + 1; idx <= (gameHost.phase + 1) * 50; idx++) {
                if ((cellData[idx + 5454] + 1 & 0xFF) > 1 && (cellData[idx + 6060] & 1) == 0 && dataBytes[dataOffsets[94] + cellData[idx + 5656]] % 3 == 0) {
                    for (int i = 0; i < 20; i++) {
                        drawThickLine(
                                sprites[activeSlot],
                                cursorAnchorX + 15 + (cellData[idx + 5252] - mapState.baseX) * 30 + dataCosts[(costOffsets[8] + i * 2)] * extraBytes[(gameHost.phase)] / 20,
                                cursorAnchorY + 10 + (cellData[idx + 5353] - mapState.baseY) * 20 + (dataCosts[(costOffsets[8] + i * 2 + 1)] * extraBytes[(gameHost.phase)]) / 20,
                                cursorAnchorX + 15 + (cellData[idx + 5252] - mapState.baseX) * 30 + (dataCosts[(costOffsets[8] + i * 2 + 2)] * extraBytes[(gameHost.phase)]) / 20,
                                cursorAnchorY + 10 + (cellData[idx + 5353] - mapState.baseY) * 20 + (dataCosts[(costOffsets[8] + i * 2 + 3)] * extraBytes[(gameHost.phase)]) / 20
                        );
                    }
                }
            }
        }

        // Darken unexplored tiles
        if (gameHost.mode < 3) {
            drawUnexplored();
        }
    }

    /**
     * Covers hidden tiles (state 2) in black, merging consecutive hidden tiles in a row into one
     * rectangle so each run costs a single fill. A run opens at its first hidden tile and is drawn
     * when a visible tile, the last view column or the map's right edge ends it. Example: columns
     * 3 to 5 hidden and 6 visible give a rectangle at column 3, three tiles wide.
     */
    private void drawUnexplored() {
        int row = mapState.baseY - 1;
        int startCol = 0;
        int inRun = 0;
        for (; row < mapState.baseY + mapState.areaHeight + 1; ++row) {
            if (row >= 0 && row < mapState.height) {
                for (int col = mapState.baseX - 1; col < mapState.baseX + 8 + 1; ++col) {
                    if (col >= 0) {
                        // Past the right edge of the map an open run is drawn at once; later
                        // columns are skipped because inRun is back to 0.
                        if (col >= mapState.mapWidth) {
                            if (inRun == 0) {
                                continue;
                            }
                            sprites[activeSlot].setColor(0);
                            drawRectScaled(
                                    sprites[activeSlot],
                                    cursorAnchorX + 15 + (startCol - mapState.baseX) * 30,
                                    cursorAnchorY + 10 + (row - mapState.baseY) * 20,
                                    (col - startCol + 1) * 30,
                                    20
                            );
                            inRun = 0;
                            continue;
                        } else {
                            int state;
                            if ((gameHost.mode < 2 && ((gameHost.fogMasks[0][col >> 5][row] >> (col & 31)) & 1) == 0)
                                    || (gameHost.mode == 2 && ((gameHost.tileMap[col >> 5][row] >> (col & 31)) & 1) == 0)) {
                                state = 2;
                            } else if (gameHost.mode < 2 && ((gameHost.fogMasks[1][col >> 5][row] >> (col & 31)) & 1) == 0) {
                                state = 1;
                            } else {
                                state = 0;
                            }
                            if (state == 2 && inRun == 0) {
                                startCol = col;
                                inRun = 1;
                            }
                            // Reads as (hidden and not the last view column) or no open run;
                            // otherwise the run ends here.
                            if (state >= 2 && col + 1 < mapState.baseX + 8 + 1 || inRun == 0) {
                                continue;
                            }
                            // At the last column a hidden tile is included in the run, while a
                            // visible tile that closes a run is not.
                            int runLength = col - startCol + (state == 2 ? 1 : 0);
                            sprites[activeSlot].setColor(0);
                            drawRectScaled(
                                    sprites[activeSlot],
                                    cursorAnchorX + 15 + (startCol - mapState.baseX) * 30,
                                    cursorAnchorY + 10 + (row - mapState.baseY) * 20,
                                    runLength * 30,
                                    20
                            );
                            inRun = 0;
                        }
                    }
                }
            }
        }
        // Mode 0 only: each hidden tile with at least one orthogonal neighbour visible in the
        // first mask gets group 1851, and the neighbour bounds checks keep lookups inside the map.
        if (gameHost.mode == 0) {
            for (int r = mapState.baseY - 1; r < mapState.baseY + mapState.areaHeight + 1; r++) {
                if (r >= 0 && r < mapState.height) {
                    for (int c = mapState.baseX - 1; c < mapState.baseX + 8 + 1; c++) {
                        if (c >= 0 && c < mapState.mapWidth && ((gameHost.fogMasks[0][c >> 5][r] >> (c & 31)) & 1) == 0) {
                            if (c > 0 && ((gameHost.fogMasks[0][(c - 1) >> 5][r] >> ((c - 1) & 31)) & 1) != 0
                                    || c < mapState.mapWidth - 1 && ((gameHost.fogMasks[0][(c + 1) >> 5][r] >> ((c + 1) & 31)) & 1) != 0
                                    || r > 0 && ((gameHost.fogMasks[0][c >> 5][r - 1] >> (c & 31)) & 1) != 0
                                    || r < mapState.height - 1 && ((gameHost.fogMasks[0][c >> 5][r + 1] >> (c & 31)) & 1) != 0) {
                                placeGroup(1851, (c - mapState.baseX) * 30 - 90, (r - mapState.baseY) * 20 - 60);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the transient effect sprite, then either the placement footprint of selectedUnit or
     * the selection cursor, then the drag rectangle. While gameHost.animating, positions are
     * shifted by pixelOffsetX and frameCount, which are zeroed afterwards so each shift lasts one
     * frame.
     */
    private void drawCursor() {
        if (lastKey >= 0) {
            placeUnit(lastKey, (flagA - mapState.baseX) * 30, (flagB - mapState.baseY) * 20, effectTimer, -1);
        }
        if (gameHost.animating) {
            if (selectedUnit >= 0) {
                // Footprint size in tiles: textTable[18] gives width, textTable[19] height. A tile
                // shows 2044 only if empty, canPlace is set and it is visible in both masks (below
                // mode 2) or in tileMap (mode 2); otherwise 2045.
                for (int tileRow = curY; tileRow < curY + (gameHost.textTable[19][selectedUnit]); tileRow++) {
                    for (int tileCol = curX; tileCol < curX + (gameHost.textTable[18][selectedUnit]); tileCol++) {
                        placeGroup(
                                (cellGrid[tileRow][tileCol] == 0 && canPlace && (gameHost.mode >= 2 || ((gameHost.fogMasks[0][tileCol >> 5][tileRow] >> (tileCol & 31)) & 1) != 0 && ((gameHost.fogMasks[1][tileCol >> 5][tileRow] >> (tileCol & 31)) & 1) != 0) && (gameHost.mode != 2 || ((gameHost.tileMap[tileCol >> 5][tileRow] >> (tileCol & 31)) & 1) != 0)) ? 2044 : 2045,
                                (tileCol - mapState.baseX) * 30 - pixelOffsetX,
                                (tileRow - mapState.baseY) * 20 - frameCount
                        );
                    }
                }
                placeGroup(2019, (curX - mapState.baseX) * 30 - pixelOffsetX, (curY - mapState.baseY) * 20 - frameCount);
                placeGroup(2020, (curX + (gameHost.textTable[18][selectedUnit]) - 1 - mapState.baseX) * 30 - pixelOffsetX, (curY - mapState.baseY) * 20 - frameCount);
                placeGroup(2021, (curX - mapState.baseX) * 30 - pixelOffsetX, (curY + (gameHost.textTable[19][selectedUnit]) - 1 - mapState.baseY) * 20 - frameCount);
                placeGroup(2022, (curX + (gameHost.textTable[18][selectedUnit]) - 1 - mapState.baseX) * 30 - pixelOffsetX, (curY + (gameHost.textTable[19][selectedUnit]) - 1 - mapState.baseY) * 20 - frameCount);
                // Unit cost label, placed one row above the footprint's top-left corner.
                TextLayout.queueString((curX - mapState.baseX) * 30 - pixelOffsetX + 2, (curY - 1 - mapState.baseY) * 20 - frameCount + 9, 0, ((int) (dataCosts[(costOffsets[6] + selectedUnit)]) + "$"), 0);
                renderer.drawQueue(sprites[activeSlot]);
            } else {
                placeUnit(cursorColumn, (curX - mapState.baseX) * 30 - pixelOffsetX, (curY - mapState.baseY) * 20 - frameCount, gameHost.frameCounter, -1);
                if (dataRows[0][50] > 0) {
                    // Count of selected units, drawn near the cursor's lower-right corner.
                    TextLayout.queueString((curX + 1 - mapState.baseX) * 30 - pixelOffsetX - 7, (curY + 1 - mapState.baseY) * 20 - frameCount + 4, 0, (dataRows[0][50] + ""), 0);
                    renderer.drawQueue(sprites[activeSlot]);
                }
            }
            frameCount = 0;
            pixelOffsetX = 0;
        } else {
            if (selectedUnit >= 0) {
                for (int tileRow = curY; tileRow < curY + (gameHost.textTable[19][selectedUnit]); tileRow++) {
                    for (int tileCol = curX; tileCol < curX + (gameHost.textTable[18][selectedUnit]); tileCol++) {
                        placeGroup(
                                (cellGrid[tileRow][tileCol] == 0 && canPlace && (gameHost.mode >= 2 || ((gameHost.fogMasks[0][tileCol >> 5][tileRow] >> (tileCol & 31)) & 1) != 0 && ((gameHost.fogMasks[1][tileCol >> 5][tileRow] >> (tileCol & 31)) & 1) != 0) && (gameHost.mode != 2 || ((gameHost.tileMap[tileCol >> 5][tileRow] >> (tileCol & 31)) & 1) != 0)) ? 2044 : 2045,
                                (tileCol - mapState.baseX) * 30,
                                (tileRow - mapState.baseY) * 20
                        );
                    }
                }
                placeGroup(2019, (curX - mapState.baseX) * 30, (curY - mapState.baseY) * 20);
                placeGroup(2020, (curX + (gameHost.textTable[18][selectedUnit]) - 1 - mapState.baseX) * 30, (curY - mapState.baseY) * 20);
                placeGroup(2021, (curX - mapState.baseX) * 30, (curY + (gameHost.textTable[19][selectedUnit]) - 1 - mapState.baseY) * 20);
                placeGroup(2022, (curX + (gameHost.textTable[18][selectedUnit]) - 1 - mapState.baseX) * 30, (curY + (gameHost.textTable[19][selectedUnit]) - 1 - mapState.baseY) * 20);
                TextLayout.queueString((curX - mapState.baseX) * 30 + 2, (curY - 1 - mapState.baseY) * 20 + 9, 0, ((int) (dataCosts[(costOffsets[6] + selectedUnit)]) + "$"), 0);
                renderer.drawQueue(sprites[activeSlot]);
            } else {
                placeUnit(cursorColumn, (curX - mapState.baseX) * 30, (curY - mapState.baseY) * 20, gameHost.frameCounter, -1);
                if (dataRows[0][50] > 0) {
                    TextLayout.queueString((curX + 1 - mapState.baseX) * 30 - 7, (curY + 1 - mapState.baseY) * 20 + 4, 0, (dataRows[0][50] + ""), 0);
                    renderer.drawQueue(sprites[activeSlot]);
                }
            }
        }
        // attackCharge and cooldown hold the column and row of the rectangle's second corner,
        // opposite the cursor. The loop bounds are clamped to the view plus one tile, while the
        // corner sprites use the raw corners. Example: curX 5, attackCharge 9, baseX 4 give
        // columns 5 to 9.
        if (attackCharge >= 0) {
            int leftCol = Math.max(mapState.baseX - 1, Math.min(curX, attackCharge));
            int rightCol = Math.min(mapState.baseX + 8, Math.max(curX, attackCharge));
            int topRow = Math.max(mapState.baseY - 1, Math.min(curY, cooldown));
            int bottomRow = Math.min(mapState.baseY + mapState.areaHeight, Math.max(curY, cooldown));
            if (gameHost.flagI) {
                // With flagI set, every tile in the clamped rectangle is filled with 2043.
                for (int r = leftCol; r <= rightCol; r++) {
                    for (int c = topRow; c <= bottomRow; c++) {
                        placeGroup(2043, (r - mapState.baseX) * 30, (c - mapState.baseY) * 20);
                    }
                }
            }
            for (; leftCol <= rightCol; leftCol++) {
                placeGroup(2039, (leftCol - mapState.baseX) * 30, (Math.min(curY, cooldown) - mapState.baseY) * 20);
                placeGroup(2040, (leftCol - mapState.baseX) * 30, (Math.max(curY, cooldown) - mapState.baseY) * 20);
            }
            for (; topRow <= bottomRow; topRow++) {
                placeGroup(2041, (Math.min(curX, attackCharge) - mapState.baseX) * 30, (topRow - mapState.baseY) * 20);
                placeGroup(2042, (Math.max(curX, attackCharge) - mapState.baseX) * 30, (topRow - mapState.baseY) * 20);
            }
            placeGroup(2015, (Math.min(curX, attackCharge) - mapState.baseX) * 30, (Math.min(curY, cooldown) - mapState.baseY) * 20);
            placeGroup(2016, (Math.max(curX, attackCharge) - mapState.baseX) * 30, (Math.min(curY, cooldown) - mapState.baseY) * 20);
            placeGroup(2017, (Math.min(curX, attackCharge) - mapState.baseX) * 30, (Math.max(curY, cooldown) - mapState.baseY) * 20);
            placeGroup(2018, (Math.max(curX, attackCharge) - mapState.baseX) * 30, (Math.max(curY, cooldown) - mapState.baseY) * 20);
            TextLayout.queueString((curX + 1 - mapState.baseX) * 30 - 7, (curY + 1 - mapState.baseY) * 20 + 4, 0, (ammoType + ""), -1);
            renderer.drawQueue(sprites[activeSlot]);
        }
    }

    /**
     * Draws the minimap: a frame centred on screen, map cells coloured by fog state and value
     * thresholds in horizontal runs, and a 20-pixel grid overlay. focusPending first centres the
     * window on the middle of the current view.
     */
    private void drawMiniMap() {
        animState = 4;
        if (animState != 4) {
            sprites[1].drawImage(gameHost.frames[0], dataBytes[dataOffsets[12] + animState * 2] * 20 * 2, dataBytes[dataOffsets[12] + animState * 2 + 1] * 20 * 2, 0);
            sprites[0].drawImage(gameHost.frames[1], 0, 0, 0);
        } else {
            enterLevel(false);
            animState = 4;
            if (focusPending) {
                cursorPixelX = mapState.baseX + 4;
                cursorPixelY = mapState.baseY + mapState.areaHeight / 2;
                focusPending = false;
            }
            // A map narrower than 200 pixels is shown whole; otherwise 200 pixels are shown,
            // starting at column cursorPixelX - 100 / tileSize, bounded by 0 and mapWidth - 200 /
            // tileSize. Example: tileSize 4 and mapWidth 80 give 320 pixels, so 50 columns show
            // and firstCol lies between 0 and 30.
            if (mapState.mapWidth * tileSize < 200) {
                boxWidth = mapState.mapWidth * tileSize;
                firstCol = 0;
            } else {
                boxWidth = 200;
                firstCol = BattleAi.clamp(cursorPixelX - (boxWidth / 2 / tileSize), 0, mapState.mapWidth - (boxWidth / tileSize));
            }
            if (mapState.height * tileSize < miniMapMaxHeight) {
                boxHeight = mapState.height * tileSize;
                firstRow = 0;
            } else {
                boxHeight = miniMapMaxHeight;
                firstRow = BattleAi.clamp(cursorPixelY - (boxHeight / 2 / tileSize), 0, mapState.height - (boxHeight / tileSize));
            }
            // Centres the box in a 240-wide area and halfWidth high.
            offsetX = (240 - boxWidth) / 2;
            offsetY = (GameLoop.halfWidth - boxHeight) / 2;
            placeGroup(2063, offsetX - 90, offsetY - 60);
            placeGroup(2064, offsetX + boxWidth - 90, offsetY - 60);
            placeGroup(2065, offsetX + boxWidth - 90, offsetY + boxHeight - 60);
            placeGroup(2066, offsetX - 90, offsetY + boxHeight - 60);
            for (int i = 0; i < boxWidth; i += 20) {
                placeGroup(2067, offsetX + i - 90, offsetY - 60);
            }
            for (int i = 0; i < boxHeight; i += 20) {
                placeGroup(2068, offsetX + boxWidth - 90, offsetY + i - 60);
            }
            for (int i = 0; i < boxWidth; i += 20) {
                placeGroup(2069, offsetX + i - 90, offsetY + boxHeight - 60);
            }
            for (int i = 0; i < boxHeight; i += 20) {
                placeGroup(2070, offsetX - 90, offsetY + i - 60);
            }
            sprites[activeSlot].setColor(1825);
            drawRectScaled(
                    sprites[activeSlot],
                    cursorAnchorX + 15 + offsetX,
                    cursorAnchorY + 10 + offsetY,
                    boxWidth,
                    boxHeight
            );
        }

        drawDoubledRect(
                sprites[activeSlot],
                cursorAnchorX + 15 + offsetX,
                cursorAnchorY + 10 + offsetY,
                boxWidth,
                boxHeight
        );
        // Same strip scheme as drawTerrain, here in pixels: animState 0 to 3 limit drawing to a
        // 20-pixel edge, any other value covers the whole box.
        int left = animState == 1 ? offsetX + boxWidth - 20 : offsetX;
        int right = animState == 0 ? offsetX + 20 : offsetX + boxWidth;
        int top = animState == 3 ? offsetY + boxHeight - 20 : offsetY;
        int bottom = animState == 2 ? offsetY + 1 : offsetY + boxHeight;
        byte lastGroup = -1;
        int runStartX = 0;
        int runType = -1;
        int runLength = 0;

        for (int py = top; py < bottom; py += tileSize) {
            for (int px = left; px < right; px += tileSize) {
                short cell = cellGrid[firstRow + (py - offsetY) / tileSize][firstCol + (px - offsetX) / tileSize];
                int kind;
                if (gameHost.mode < 2) {
                    // Hidden in the first mask gives cell -101 and kind 0; shadowed in the second
                    // gives kind 3, and a negative unit id from 1 to 100 whose cellData bit 1 at
                    // +6060 is clear is hidden by setting cell to 0.
                    if (((gameHost.fogMasks[0][(firstCol + (px - offsetX) / tileSize) >> 5][firstRow + (py - offsetY) / tileSize] >> ((firstCol + (px - offsetX) / tileSize) & 31)) & 1) == 0) {
                        cell = -101;
                        kind = 0;
                    } else if (((gameHost.fogMasks[1][(firstCol + (px - offsetX) / tileSize) >> 5][firstRow + (py - offsetY) / tileSize] >> ((firstCol + (px - offsetX) / tileSize) & 31)) & 1) == 0) {
                        if (-cell >= 1 && -cell <= 100 && ((cellData[((-cell) + 6060)] >> 1) & 1) == 0) {
                            cell = 0;
                        }
                        kind = 3;
                    } else {
                        kind = 0;
                    }
                } else {
                    kind = 0;
                }
                if (gameHost.mode == 2 && ((gameHost.tileMap[(firstCol + (px - offsetX) / tileSize) >> 5][firstRow + (py - offsetY) / tileSize] >> ((firstCol + (px - offsetX) / tileSize) & 31)) & 1) == 0) {
                    cell = -101;
                }

                // Picks the first of 15 thresholds that is at least cell; with no match the cell
                // is not drawn. Colours come from three byte tables per kind, dataOffsets[73..75]
                // for kind 0 and [76..78] for kind 3, read unsigned.
                int variant = 0;
                while (variant < 15) {
                    if (cell <= dataCosts[costOffsets[3] + variant]) {
                        // On the row's last cell the open run is drawn: one wider if this cell
                        // continues it, otherwise the run is flushed in the old colour before this
                        // cell is drawn alone in its own colour.
                        if (px >= right - tileSize) {
                            if (lastGroup == dataBytes[dataOffsets[79] + variant] && runType == kind) {
                                drawRectScaled(
                                        sprites[activeSlot],
                                        cursorAnchorX + 15 + runStartX,
                                        cursorAnchorY + 10 + py,
                                        (runLength + 1) * tileSize,
                                        tileSize
                                );
                            } else {
                                drawRectScaled(
                                        sprites[activeSlot],
                                        cursorAnchorX + 15 + runStartX,
                                        cursorAnchorY + 10 + py,
                                        runLength * tileSize,
                                        tileSize
                                );
                                sprites[activeSlot].setColor(
                                        dataBytes[dataOffsets[kind + 73] + variant] & 255,
                                        dataBytes[dataOffsets[kind + 74] + variant] & 255,
                                        dataBytes[dataOffsets[kind + 75] + variant] & 255
                                );
                                drawRectScaled(
                                        sprites[activeSlot],
                                        cursorAnchorX + 15 + px,
                                        cursorAnchorY + 10 + py,
                                        tileSize,
                                        tileSize
                                );
                            }
                            runLength = 0;
                            lastGroup = -1;
                        } else if (lastGroup == dataBytes[dataOffsets[79] + variant] && runType == kind) {
                            ++runLength;
                        } else {
                            // The previous run is flushed before setColor, because drawRectScaled
                            // uses whichever colour is set at that moment.
                            if (runLength > 0) {
                                drawRectScaled(
                                        sprites[activeSlot],
                                        cursorAnchorX + 15 + runStartX,
                                        cursorAnchorY + 10 + py,
                                        runLength * tileSize,
                                        tileSize
                                );
                            }
                            lastGroup = dataBytes[dataOffsets[79] + variant];
                            sprites[activeSlot].setColor(
                                    dataBytes[dataOffsets[kind + 73] + variant] & 255,
                                    dataBytes[dataOffsets[kind + 74] + variant] & 255,
                                    dataBytes[variant + dataOffsets[kind + 75]] & 255
                            );
                            runLength = 1;
                            runStartX = px;
                            runType = kind;
                        }
                        break;
                    }
                    ++variant;
                }
            }
        }

        // The grid is shifted left and up by the scrolled pixels mod 20 so it moves with the map.
        // Example: firstCol 3 and tileSize 4 start it 12 pixels left of the box.
        for (int py = top - (firstRow * tileSize) % 20; py < bottom; py += 20) {
            for (int px = left - (firstCol * tileSize) % 20; px < right; px += 20) {
                placeGroup(2071, px, py);
            }
        }

        drawDoubledRect(sprites[activeSlot], 0, 0, 540, GameLoop.viewHeight);
        // Clears the strip selection so the next call is unrestricted.
        animState = -1;
    }

}
