package com.jalrorel.game.artofwar2.s0;
import com.jalrorel.game.artofwar2.Graphics;

public final class BattleScreen {
    private static int minimapMaxHeight;
    short targetId;
    short cursorSprite;
    int cursorOffsetX;
    int cursorOffsetY;
    byte markerX;
    byte markerY;
    byte markerParam;
    byte buildType;
    boolean canPlace;
    short markerSprite;
    byte activeLayer;
    short actionState;
    int counter;
    int tick;
    int delay;
    short stateCode;
    boolean enabled;
    short[] tileSprites;
    byte dragX;
    int progress;
    int offset;
    BattleAi map;
    Fonts battleView;
    byte dragY;
    byte dragCount;
    int originX;
    int originY;
    int minimapWidth;
    int minimapHeight;
    int minimapLeft;
    int minimapTop;
    int minimapScrollX;
    int minimapScrollY;
    int minimapCenterX;
    int minimapCenterY;
    int minimapScale;
    boolean recenterMinimap;
    int count;
    private int redrawStartX;
    private int redrawEndX;
    private int redrawStartY;
    private int redrawEndY;
    private int redrawBand;
    int index;
    int phase;
    boolean visible;
    byte viewMode;
    byte scrollDirection;
    byte cursorX;
    byte cursorY;
    byte[] buffer = new byte[16];
    byte[] rangeRadius = new byte[2];
    GameScreen game;
    private byte[] byteTable;
    private short[] byteTableOffsets;
    private short[] shortTable;
    private short[] shortTableOffsets;
    private Graphics[] layers;
    private byte[] unitData;
    private byte[][] selectionLists;
    private byte[][] effectData;
    private byte[][] effectGrid;
    private byte[][] tileMap;
    private short[][] occupancy;
    private byte[][] decorGrid;
    private byte[] decorNext;
    private byte[][] decorData;

    // Moves the cursor to the selected unit nearest to the centre of the selection
    private void focusNearestSelected()
    {
        // entry 50 of a selection list holds its length
        if (selectionLists[0][50] > 0) {
            int sumY = 0;
            int sumX = 0;

            for (int k = 0; k < selectionLists[0][50]; ++k) {
                sumX += unitData[selectionLists[0][k] + 0];
                sumY += unitData[selectionLists[0][k] + 101];
            }

            // Integer division truncates, so the centre is rounded toward zero. The guard above
            // keeps the list length positive, so this never divides by zero.
            int avgX = sumX / selectionLists[0][50];
            int avgY = sumY / selectionLists[0][50];
            byte nearest = 0;
            // The comparison is strict, so when two units are equally close the one earlier in the
            // list wins.
            int bestDistance = 1000;

            for (int k = 0; k < selectionLists[0][50]; ++k) {
                // Manhattan distance in cells; unitData keeps X at offset 0 and Y at offset 101
                // from a unit id.
                int distance = Math.abs(avgX - unitData[selectionLists[0][k] + 0]) + Math.abs(avgY - unitData[selectionLists[0][k] + 101]);
                if (distance < bestDistance) {
                    nearest = selectionLists[0][k];
                    bestDistance = distance;
                }
            }
            cursorX = unitData[nearest + 0];
            cursorY = unitData[nearest + 101];
            // Runs only after the cursor has been moved, so the viewport centres on the chosen
            // unit.
            centerViewport();
        }
    }

    private void drawTiles()
    {
        if (scrollDirection != 4) {
            layers[1].drawImage(game.layerImages[0], byteTable[byteTableOffsets[12] + scrollDirection * 2] * 30 * 1, byteTable[byteTableOffsets[12] + scrollDirection * 2 + 1] * 20 * 1, 0);
            layers[0].drawImage(game.layerImages[1], 0, 0, 0);
        }

        // The redrawn band is two cells wide when the screen width is not a multiple of 20, and
        // one cell otherwise.
        redrawBand = GameScreen.screenWidth % 20 != 0 ? 2 : 1;
        // Only the band uncovered by the scroll is repainted. The rest of the frame comes from the
        // shifted layer image above. For any other direction the whole visible area plus a
        // one-cell margin is covered.
        redrawStartX = scrollDirection == 1 ? map.viewX + 8 - redrawBand : map.viewX - 1;
        redrawEndX = scrollDirection == 0 ? map.viewX + 1 : map.viewX + 8 + 1;
        redrawStartY = scrollDirection == 3 ? map.viewY + map.viewHeight - redrawBand : map.viewY - 1;
        redrawEndY = scrollDirection == 2 ? map.viewY + 1 : map.viewY + map.viewHeight + 1;

        for (int row = redrawStartY; row < redrawEndY; ++row) {
            if ((row >= 0) && (row < map.mapHeight)) {
                for (int col = redrawStartX; col < redrawEndX; ++col) {
                    if ((col >= 0) && (col < map.mapWidth)) {
                        drawSprite(tileSprites[tileMap[row][col] & 0xFF], (col - map.viewX) * 30, (row - map.viewY) * 20);
                    }
                }
            }
        }

        // Decor covers one more cell on every side than the tiles. A decor item anchored just
        // outside the band may still be drawn into it by its pixel offset.
        for (int row = redrawStartY - 1; row < redrawEndY + 1; ++row) {
            if ((row >= 0) && (row < map.mapHeight)) {
                for (int col = redrawStartX - 1; col < redrawEndX + 1; ++col) {
                    if ((col >= 0) && (col < map.mapWidth)) {
                        // Decor items in a cell form a linked list through decorNext, and a
                        // negative index ends it.
                        for (byte decor = decorGrid[row][col]; decor >= 0; decor = decorNext[decor]) {
                            // The -90/-60 shift is applied to every cell-based drawSprite call in
                            // this class.
                            drawSprite(map.getCachedValue(decorData[5][decor]) + decorData[6][decor], (col - map.viewX) * 30 + decorData[2][decor] - 90,
                                    (row - map.viewY) * 20 + decorData[3][decor] - 60);
                        }
                    }
                }
            }
        }

        // Cell layer 0 is drawn over the whole view with four extra cells up and left and two
        // down. Content anchored there can reach into the view.
        for (int row = map.viewY - 4; row < map.viewY + map.viewHeight + 2; ++row) {
            if ((row >= 0) && (row < map.mapHeight)) {
                for (int col = map.viewX - 4; col < map.viewX + 8 + 1; ++col) {
                    if ((col >= 0) && (col < map.mapWidth)) {
                        drawCellLayer(col, row, 0);
                    }
                }
            }
        }

        // Resets the direction after the band is painted, so a later call does not reuse this
        // frame's scroll.
        scrollDirection = -1;
    }

    private void drawOverlays()
    {
        for (int row = map.viewY - 4; row < map.viewY + map.viewHeight + 2; ++row) {
            if ((row >= 0) && (row < map.mapHeight)) {
                for (int col = map.viewX - 4; col < map.viewX + 8 + 1; ++col) {
                    if ((col >= 0) && (col < map.mapWidth)) {
                        // 0 = clear, 1 = half fog, 2 = full fog
                        int fog;
                        if ((col >= map.viewX - 1) && (row >= map.viewY - 1) && (col < map.viewX + 8 + 1) && (row < map.viewY + map.viewHeight + 1)) {
                            // Fog bits are packed 32 columns per int: column 37 is bit 5 of word
                            // 1. Modes below 2 use the two per-player layers, mode 2 uses the team
                            // layer, and mode 3 and above have no fog.
                            if ((game.mode < 2 && (game.fogBits[0][col >> 5][row] >> (col & 0x1F) & 1) == 0)
                                    || (game.mode == 2 && (game.teamFogBits[col >> 5][row] >> (col & 0x1F) & 1) == 0)) {
                                fog = 2;
                            } else if (game.mode < 2 && (game.fogBits[1][col >> 5][row] >> (col & 0x1F) & 1) == 0) {
                                fog = 1;
                            } else {
                                fog = 0;
                            }
                        } else {
                            fog = 0;
                        }

                        // Occupancy values 1..100 are unit ids. Any other value is drawn through
                        // drawCellLayer instead.
                        if ((occupancy[row][col] >= 1) && (occupancy[row][col] <= 100)) {
                            if ((col >= map.viewX - 1) && (row >= map.viewY - 1) && (col < map.viewX + 8 + 1) && (row < map.viewY + map.viewHeight + 1)
                                    && ((game.mode >= 3) || (fog == 0))) {
                                drawUnit(occupancy[row][col], (col - map.viewX) * 30, (row - map.viewY) * 20);
                            }
                        } else {
                            drawCellLayer(col, row, 1);
                        }

                        // Effects are hidden only under full fog. The bounds match the effect grid
                        // window, which starts 3 columns and 2 rows before the view.
                        if (((game.mode >= 3) || (fog < 2)) && (col >= map.viewX - 3) && (row >= map.viewY - 2) && (col < map.viewX + 8)
                                && (row < map.viewY + map.viewHeight)) {
                            // The effect grid is indexed relative to the view, so its origin
                            // shifts by (3, 2). Effects chain through effectData[6] until a
                            // negative index.
                            for (byte effect = effectGrid[row - map.viewY + 2][col - map.viewX + 3]; effect >= 0; effect = effectData[6][effect]) {
                                byte sprite = effectData[0][effect];
                                int cellX = (col - map.viewX) * 30;
                                int spriteX = effectData[4][effect] + cellX;
                                int cellY = (row - map.viewY) * 20;
                                drawEffect(sprite, spriteX, effectData[5][effect] + cellY, effectData[1][effect], -1);
                            }
                        }

                        if ((col >= map.viewX - 1) && (row >= map.viewY - 1) && (col < map.viewX + 8 + 1) && (row < map.viewY + map.viewHeight + 1)) {
                            if (((game.mode >= 3) || (fog == 0)) && (col >= map.viewX - 1) && (row >= map.viewY - 1) && (col <= map.viewX + 8)
                                    && (row <= map.viewY + map.viewHeight)) {
                                drawCellOverlay(col - map.viewX, row - map.viewY);
                            }

                            // targetId is stored negated, so -targetId is the unit id used for the
                            // lookups.
                            if ((actionState == 135) && (unitData[-targetId + 6161] == col) && (unitData[-targetId + 6262] == row)) {
                                drawSprite(1830, (col - map.viewX) * 30 - 90, (row - map.viewY) * 20 - 60);
                            }

                            // Half-fogged cells get a shade sprite chosen by the mode, which is 0
                            // or 1 here.
                            if ((game.mode < 2) && (fog == 1)) {
                                drawSprite(game.mode + 1852, (col - map.viewX) * 30 - 90, (row - map.viewY) * 20 - 60);
                            }
                        }
                    }
                }
            }
        }

        if (buildType >= 0) {
            layers[activeLayer].setColor(65280);

            // Each player owns 50 unit ids: player 0 uses 1..50 and player 1 uses 51..100.
            for (int unit = game.playerIndex * 50 + 1; unit <= (game.playerIndex + 1) * 50; ++unit) {
                // Adding 1 and masking with 0xFF makes the test false for the values 0 and -1.
                if (((unitData[unit + 5454] + 1 & 0xFF) > 1) && ((unitData[unit + 6060] & 1) == 0)
                        && (byteTable[byteTableOffsets[94] + unitData[unit + 5656]] % 3 == 0)) {
                    // range circle made of 20 segments
                    for (int segment = 0; segment < 20; ++segment) {
                        // Segment k joins table points k and k+1, so the table holds 21 points (42
                        // values). Coordinates are scaled by rangeRadius/20 and centred on the
                        // cell (+15, +10).
                        drawLine(layers[activeLayer],
                                originX + 15 + (unitData[unit + 5252] - map.viewX) * 30 + shortTable[shortTableOffsets[8] + segment * 2] * rangeRadius[game.playerIndex] / 20,
                                originY + 10 + (unitData[unit + 5353] - map.viewY) * 20 + shortTable[shortTableOffsets[8] + segment * 2 + 1] * rangeRadius[game.playerIndex] / 20,
                                originX + 15 + (unitData[unit + 5252] - map.viewX) * 30 + shortTable[shortTableOffsets[8] + segment * 2 + 2] * rangeRadius[game.playerIndex] / 20,
                                originY + 10 + (unitData[unit + 5353] - map.viewY) * 20 + shortTable[shortTableOffsets[8] + segment * 2 + 3] * rangeRadius[game.playerIndex] / 20);
                    }
                }
            }
        }

        if (game.mode < 3) {
            drawFog();
        }
    }

    private void drawFog()
    {
        // Fills runs of fully fogged cells, but only over the visible cells plus a one-cell
        // margin.
        int row = map.viewY - 1;
        int runStart = 0;
        boolean inRun = false;

        // fill runs of fully fogged cells row by row
        for (; row < map.viewY + map.viewHeight + 1; ++row) {
            if ((row >= 0) && (row < map.mapHeight)) {
                for (int col = map.viewX - 1; col < map.viewX + 8 + 1; ++col) {
                    if (col >= 0) {
                        if (col >= map.mapWidth) {
                            if (inRun) {
                                layers[activeLayer].setColor(0);
                                // A run still open when the map's right border is reached is
                                // closed there.
                                fillRect(layers[activeLayer], originX + 15 + (runStart - map.viewX) * 30, originY + 10 + (row - map.viewY) * 20, (col - runStart + 1) * 30, 20);
                                inRun = false;
                            }
                        } else {
                            int fog;
                            if ((game.mode < 2 && (game.fogBits[0][col >> 5][row] >> (col & 0x1F) & 1) == 0)
                                    || (game.mode == 2 && (game.teamFogBits[col >> 5][row] >> (col & 0x1F) & 1) == 0)) {
                                fog = 2;
                            } else if (game.mode < 2 && (game.fogBits[1][col >> 5][row] >> (col & 0x1F) & 1) == 0) {
                                fog = 1;
                            } else {
                                fog = 0;
                            }

                            if ((fog == 2) && (!inRun)) {
                                runStart = col;
                                inRun = true;
                            }

                            // A run ends either at a clear or half cell, which is left out, or at
                            // the last visible column, which is included. With runStart 3 and a
                            // clear cell at 6, three cells (90 px) are filled.
                            if (((fog < 2) || (col + 1 >= map.viewX + 8 + 1)) && (inRun)) {
                                int runLength = col - runStart + (fog == 2 ? 1 : 0);
                                layers[activeLayer].setColor(0);
                                fillRect(layers[activeLayer], originX + 15 + (runStart - map.viewX) * 30, originY + 10 + (row - map.viewY) * 20, runLength * 30, 20);
                                inRun = false;
                            }
                        }
                    }
                }
            }
        }

        if (game.mode == 0) {
            // edge marks on hidden cells that border explored ones
            for (int y = map.viewY - 1; y < map.viewY + map.viewHeight + 1; ++y) {
                if ((y >= 0) && (y < map.mapHeight)) {
                    for (int x = map.viewX - 1; x < map.viewX + 8 + 1; ++x) {
                        // Marks hidden cells with at least one explored 4-neighbour. The x > 0 and
                        // y > 0 checks, and the size-1 checks, keep the neighbour reads inside the
                        // map.
                        if ((x >= 0) && (x < map.mapWidth) && ((game.fogBits[0][x >> 5][y] >> (x & 0x1F) & 1) == 0)
                                && ((x > 0 && (game.fogBits[0][x - 1 >> 5][y] >> (x - 1 & 0x1F) & 1) != 0)
                                || (x < map.mapWidth - 1 && (game.fogBits[0][x + 1 >> 5][y] >> (x + 1 & 0x1F) & 1) != 0)
                                || (y > 0 && (game.fogBits[0][x >> 5][y - 1] >> (x & 0x1F) & 1) != 0)
                                || (y < map.mapHeight - 1 && (game.fogBits[0][x >> 5][y + 1] >> (x & 0x1F) & 1) != 0))) {
                            drawSprite(1851, (x - map.viewX) * 30 - 90, (y - map.viewY) * 20 - 60);
                        }
                    }
                }
            }
        }
    }

    private void drawCursor()
    {
        if (markerSprite >= 0) {
            drawEffect(markerSprite, (markerX - map.viewX) * 30, (markerY - map.viewY) * 20, markerParam, -1);
        }

        if (game.offsetsActive) {
            if (buildType >= 0) {
                // The footprint is unitStats[19] rows by unitStats[18] columns from the cursor.
                // The loop does not clamp to the map, so the cursor must keep the whole footprint
                // inside it.
                for (int row = cursorY; row < cursorY + game.unitStats[19][buildType]; ++row) {
                    for (int col = cursorX; col < cursorX + game.unitStats[18][buildType]; ++col) {
                        // The first sprite is chosen only when the cell is empty, canPlace is set
                        // and the cell is explored under the active mode's fog rules. Every other
                        // cell gets the second sprite.
                        drawSprite(occupancy[row][col] == 0 && canPlace && (game.mode >= 2 || (game.fogBits[0][col >> 5][row] >> (col & 0x1F) & 1) != 0
                                && (game.fogBits[1][col >> 5][row] >> (col & 0x1F) & 1) != 0)
                                && (game.mode != 2 || (game.teamFogBits[col >> 5][row] >> (col & 0x1F) & 1) != 0) ? 2044 : 2045,
                                (col - map.viewX) * 30 - cursorOffsetX, (row - map.viewY) * 20 - cursorOffsetY);
                    }
                }

                drawSprite(2019, (cursorX - map.viewX) * 30 - cursorOffsetX, (cursorY - map.viewY) * 20 - cursorOffsetY);
                drawSprite(2020, (cursorX + game.unitStats[18][buildType] - 1 - map.viewX) * 30 - cursorOffsetX, (cursorY - map.viewY) * 20 - cursorOffsetY);
                drawSprite(2021, (cursorX - map.viewX) * 30 - cursorOffsetX, (cursorY + game.unitStats[19][buildType] - 1 - map.viewY) * 20 - cursorOffsetY);
                drawSprite(2022, (cursorX + game.unitStats[18][buildType] - 1 - map.viewX) * 30 - cursorOffsetX, (cursorY + game.unitStats[19][buildType] - 1 - map.viewY) * 20 - cursorOffsetY);
                // Prints the cost from shortTable section 6 above the footprint's top-left corner.
                Fonts.drawText((cursorX - map.viewX) * 30 - cursorOffsetX + 2, (cursorY - 1 - map.viewY) * 20 - cursorOffsetY + 9, 0, (int) shortTable[shortTableOffsets[6] + buildType] + "$", 0);
                battleView.draw(layers[activeLayer]);
            } else {
                drawEffect(cursorSprite, (cursorX - map.viewX) * 30 - cursorOffsetX, (cursorY - map.viewY) * 20 - cursorOffsetY, game.cursorFrame, -1);
                if (selectionLists[0][50] > 0) {
                    Fonts.drawText((cursorX + 1 - map.viewX) * 30 - cursorOffsetX - 7, (cursorY + 1 - map.viewY) * 20 - cursorOffsetY + 4, 0, "" + (int) selectionLists[0][50], 0);
                    battleView.draw(layers[activeLayer]);
                }
            }

            // The offsets are cleared after use, so they shift the cursor for a single frame only.
            cursorOffsetY = 0;
            cursorOffsetX = 0;
        } else if (buildType >= 0) {
            for (int row = cursorY; row < cursorY + game.unitStats[19][buildType]; ++row) {
                for (int col = cursorX; col < cursorX + game.unitStats[18][buildType]; ++col) {
                    drawSprite(occupancy[row][col] == 0 && canPlace && (game.mode >= 2 || (game.fogBits[0][col >> 5][row] >> (col & 0x1F) & 1) != 0
                            && (game.fogBits[1][col >> 5][row] >> (col & 0x1F) & 1) != 0)
                            && (game.mode != 2 || (game.teamFogBits[col >> 5][row] >> (col & 0x1F) & 1) != 0) ? 2044 : 2045, (col - map.viewX) * 30,
                            (row - map.viewY) * 20);
                }
            }

            drawSprite(2019, (cursorX - map.viewX) * 30, (cursorY - map.viewY) * 20);
            drawSprite(2020, (cursorX + game.unitStats[18][buildType] - 1 - map.viewX) * 30, (cursorY - map.viewY) * 20);
            drawSprite(2021, (cursorX - map.viewX) * 30, (cursorY + game.unitStats[19][buildType] - 1 - map.viewY) * 20);
            drawSprite(2022, (cursorX + game.unitStats[18][buildType] - 1 - map.viewX) * 30, (cursorY + game.unitStats[19][buildType] - 1 - map.viewY) * 20);
            Fonts.drawText((cursorX - map.viewX) * 30 + 2, (cursorY - 1 - map.viewY) * 20 + 9, 0, (int) shortTable[shortTableOffsets[6] + buildType] + "$", 0);
            battleView.draw(layers[activeLayer]);
        } else {
            drawEffect(cursorSprite, (cursorX - map.viewX) * 30, (cursorY - map.viewY) * 20, game.cursorFrame, -1);
            if (selectionLists[0][50] > 0) {
                Fonts.drawText((cursorX + 1 - map.viewX) * 30 - 7, (cursorY + 1 - map.viewY) * 20 + 4, 0, "" + (int) selectionLists[0][50], 0);
                battleView.draw(layers[activeLayer]);
            }
        }

        // selection rectangle
        if (dragX >= 0) {
            // The rectangle is clamped to the visible cells plus a one-cell margin above and left.
            // Off-screen parts are not drawn.
            int left = Math.max(map.viewX - 1, Math.min(cursorX, dragX));
            int right = Math.min(map.viewX + 8, Math.max(cursorX, dragX));
            int top = Math.max(map.viewY - 1, Math.min(cursorY, dragY));
            int bottom = Math.min(map.viewY + map.viewHeight, Math.max(cursorY, dragY));

            if (game.redrawNeeded) {
                for (int col = left; col <= right; ++col) {
                    for (int row = top; row <= bottom; ++row) {
                        drawSprite(2043, (col - map.viewX) * 30, (row - map.viewY) * 20);
                    }
                }
            }

            // The edge loops advance left and top themselves, so those values are spent afterward.
            // The corners below recompute from cursor and drag.
            for (; left <= right; ++left) {
                drawSprite(2039, (left - map.viewX) * 30, (Math.min(cursorY, dragY) - map.viewY) * 20);
                drawSprite(2040, (left - map.viewX) * 30, (Math.max(cursorY, dragY) - map.viewY) * 20);
            }

            for (; top <= bottom; ++top) {
                drawSprite(2041, (Math.min(cursorX, dragX) - map.viewX) * 30, (top - map.viewY) * 20);
                drawSprite(2042, (Math.max(cursorX, dragX) - map.viewX) * 30, (top - map.viewY) * 20);
            }

            drawSprite(2015, (Math.min(cursorX, dragX) - map.viewX) * 30, (Math.min(cursorY, dragY) - map.viewY) * 20);
            drawSprite(2016, (Math.max(cursorX, dragX) - map.viewX) * 30, (Math.min(cursorY, dragY) - map.viewY) * 20);
            drawSprite(2017, (Math.min(cursorX, dragX) - map.viewX) * 30, (Math.max(cursorY, dragY) - map.viewY) * 20);
            drawSprite(2018, (Math.max(cursorX, dragX) - map.viewX) * 30, (Math.max(cursorY, dragY) - map.viewY) * 20);

            // Shows dragCount next to the cursor while dragging.
            Fonts.drawText((cursorX + 1 - map.viewX) * 30 - 7, (cursorY + 1 - map.viewY) * 20 + 4, 0, "" + (int) dragCount, -1);
            battleView.draw(layers[activeLayer]);
        }
    }

    private void drawMenu()
    {
        scrollDirection = 4;

        if (scrollDirection != 4) {
            layers[1].drawImage(game.layerImages[0], byteTable[byteTableOffsets[12] + scrollDirection * 2] * 20 * 1, byteTable[byteTableOffsets[12] + scrollDirection * 2 + 1] * 20 * 1, 0);
            layers[0].drawImage(game.layerImages[1], 0, 0, 0);
        } else {
            setupScene(false);

            scrollDirection = 4;

            // Recentres once on the view centre; the view is 8 cells wide, so +4.
            if (recenterMinimap) {
                minimapCenterX = map.viewX + 4;
                minimapCenterY = map.viewY + map.viewHeight / 2;
                recenterMinimap = false;
            }

            // The minimap is at most 200 px wide. Example: a 60-column map at scale 4 would need
            // 240 px, so 50 columns are shown and minimapScrollX is clamped to 0..10.
            if (map.mapWidth * minimapScale < 200) {
                minimapWidth = map.mapWidth * minimapScale;
                minimapScrollX = 0;
            } else {
                minimapWidth = 200;
                minimapScrollX = BattleAi.clamp(minimapCenterX - minimapWidth / 2 / minimapScale, 0, map.mapWidth - minimapWidth / minimapScale);
            }

            // The height follows the same rule, with minimapMaxHeight as the cap.
            if (map.mapHeight * minimapScale < minimapMaxHeight) {
                minimapHeight = map.mapHeight * minimapScale;
                minimapScrollY = 0;
            } else {
                minimapHeight = minimapMaxHeight;
                minimapScrollY = BattleAi.clamp(minimapCenterY - minimapHeight / 2 / minimapScale, 0, map.mapHeight - minimapHeight / minimapScale);
            }

            // Centred horizontally in 240 px, and vertically using GameScreen.screenWidth.
            minimapLeft = (240 - minimapWidth) / 2;
            minimapTop = (GameScreen.screenWidth - minimapHeight) / 2;

            drawSprite(2063, minimapLeft - 90, minimapTop - 60);
            drawSprite(2064, minimapLeft + minimapWidth - 90, minimapTop - 60);
            drawSprite(2065, minimapLeft + minimapWidth - 90, minimapTop + minimapHeight - 60);
            drawSprite(2066, minimapLeft - 90, minimapTop + minimapHeight - 60);

            // Border pieces are tiled every 20 px along each edge.
            for (int step = 0; step < minimapWidth; step += 20) {
                drawSprite(2067, minimapLeft + step - 90, minimapTop - 60);
            }

            for (int step = 0; step < minimapHeight; step += 20) {
                drawSprite(2068, minimapLeft + minimapWidth - 90, minimapTop + step - 60);
            }

            for (int step = 0; step < minimapWidth; step += 20) {
                drawSprite(2069, minimapLeft + step - 90, minimapTop + minimapHeight - 60);
            }

            for (int step = 0; step < minimapHeight; step += 20) {
                drawSprite(2070, minimapLeft - 90, minimapTop + step - 60);
            }

            layers[activeLayer].setColor(1825);
            fillRect(layers[activeLayer], originX + 15 + minimapLeft, originY + 10 + minimapTop, minimapWidth, minimapHeight);
        }

        // Clipping keeps run fills and grid sprites inside the minimap frame.
        setClip(layers[activeLayer], originX + 15 + minimapLeft, originY + 10 + minimapTop, minimapWidth, minimapHeight);

        int x0;
        if (scrollDirection == 1) {
            x0 = minimapLeft + minimapWidth - 20;
        } else {
            x0 = minimapLeft;
        }

        int x1;
        if (scrollDirection == 0) {
            x1 = minimapLeft + 20;
        } else {
            x1 = minimapLeft + minimapWidth;
        }

        int y0;
        if (scrollDirection == 3) {
            y0 = minimapTop + minimapHeight - 20;
        } else {
            y0 = minimapTop;
        }

        int y1;
        if (scrollDirection == 2) {
            y1 = minimapTop + 1;
        } else {
            y1 = minimapTop + minimapHeight;
        }

        // consecutive cells of the same colour are drawn as one run
        byte runColor = -1;
        int runX = 0;
        int runShade = -1;
        int runLength = 0;

        for (int py = y0; py < y1; py += minimapScale) {
            for (int px = x0; px < x1; px += minimapScale) {
                // Each map cell covers minimapScale by minimapScale pixels. The pixel is converted
                // back to a cell and offset by the scroll.
                short cell = occupancy[minimapScrollY + (py - minimapTop) / minimapScale][minimapScrollX + (px - minimapLeft) / minimapScale];
                int shade;

                if (game.mode < 2) {
                    if ((game.fogBits[0][minimapScrollX + (px - minimapLeft) / minimapScale >> 5][minimapScrollY + (py - minimapTop) / minimapScale]
                            >> (minimapScrollX + (px - minimapLeft) / minimapScale & 0x1F) & 1) == 0) {
                        // Unexplored cells use -101 so they fall into the same level as cells
                        // hidden by team fog.
                        cell = -101;
                        shade = 0;
                    } else if ((game.fogBits[1][minimapScrollX + (px - minimapLeft) / minimapScale >> 5][minimapScrollY + (py - minimapTop) / minimapScale]
                            >> (minimapScrollX + (px - minimapLeft) / minimapScale & 0x1F) & 1) == 0) {
                        // Under half fog, cells holding a negated unit id are shown as empty
                        // unless bit 1 of that unit's flags is set.
                        if ((-cell >= 1) && (-cell <= 100) && ((unitData[-cell + 6060] >> 1 & 1) == 0)) {
                            cell = 0;
                        }

                        shade = 3;
                    } else {
                        shade = 0;
                    }
                } else {
                    shade = 0;
                }

                if ((game.mode == 2) && ((game.teamFogBits[minimapScrollX + (px - minimapLeft) / minimapScale >> 5][minimapScrollY + (py - minimapTop) / minimapScale]
                        >> (minimapScrollX + (px - minimapLeft) / minimapScale & 0x1F) & 1) == 0)) {
                    cell = -101;
                }

                // level becomes the first threshold in shortTable section 3 that is not below
                // cell. If none of the 15 qualifies, the loop ends with no draw and the run is
                // left as it was.
                int level = 0;
                while (level < 15) {
                    if (cell > shortTable[shortTableOffsets[3] + level]) {
                        level++;
                        continue;
                    }

                    // At the last column of a row, the pending run is drawn, extended by this cell
                    // when the colour and shade match. Otherwise this cell is filled alone.
                    if (px >= x1 - minimapScale) {
                        if (runColor == byteTable[byteTableOffsets[79] + level] && runShade == shade) {
                            fillRect(layers[activeLayer], originX + 15 + runX, originY + 10 + py, (runLength + 1) * minimapScale, minimapScale);
                        } else {
                            fillRect(layers[activeLayer], originX + 15 + runX, originY + 10 + py, runLength * minimapScale, minimapScale);
                            // Colour tables come in triples starting at section shade + 73, so
                            // shade 3 selects sections 76..78 for half-fogged cells.
                            layers[activeLayer].setColor(byteTable[byteTableOffsets[shade + 73] + level] & 0xFF, byteTable[byteTableOffsets[shade + 74] + level] & 0xFF,
                                    byteTable[byteTableOffsets[shade + 75] + level] & 0xFF);
                            fillRect(layers[activeLayer], originX + 15 + px, originY + 10 + py, minimapScale, minimapScale);
                        }

                        runLength = 0;
                        runColor = -1;
                    } else if (runColor == byteTable[byteTableOffsets[79] + level] && runShade == shade) {
                        ++runLength;
                    } else {
                        if (runLength > 0) {
                            fillRect(layers[activeLayer], originX + 15 + runX, originY + 10 + py, runLength * minimapScale, minimapScale);
                        }

                        runColor = byteTable[byteTableOffsets[79] + level];
                        layers[activeLayer].setColor(byteTable[byteTableOffsets[shade + 73] + level] & 0xFF, byteTable[byteTableOffsets[shade + 74] + level] & 0xFF,
                                byteTable[level + byteTableOffsets[shade + 75]] & 0xFF);
                        runLength = 1;
                        runX = px;
                        runShade = shade;
                    }
                    break;
                }
            }
        }

        // The overlay grid is shifted by the scroll modulo 20, so it stays fixed to map cells
        // while the minimap scrolls.
        for (int py = y0 - minimapScrollY * minimapScale % 20; py < y1; py += 20) {
            for (int px = x0 - minimapScrollX * minimapScale % 20; px < x1; px += 20) {
                drawSprite(2071, px, py);
            }
        }

        // Restores the full-layer clip for later drawing.
        setClip(layers[activeLayer], 0, 0, 270, GameScreen.viewSpan);

        scrollDirection = -1;
    }

}
