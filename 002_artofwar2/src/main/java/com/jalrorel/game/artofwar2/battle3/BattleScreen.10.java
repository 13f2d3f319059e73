/*
 * Draws the battle map with its unit overlays and menu panels, and turns pointer presses and drags
 * into cursor cells, scroll modes and button choices. enterLevel redraws a frame: terrain when
 * animState is not -1, then the background frames, board, cursor and menu elements through
 * drawLayer. It also stores the scroll-edge thresholds that onPointerPressed and onPointerDragged
 * later compare against. The drag handler measures from the point the press handler saved in
 * bonusMp/bonusAtk, so a press must come before its drags. placeUnit writes a unit's record into
 * cellData and its footprint into cellGrid, and both it and centerOnCursor set animState to 4 so
 * the next redraw draws terrain again.
 */
package com.jalrorel.game.artofwar2.battle3;
import com.jalrorel.game.artofwar2.Graphics;

public final class BattleScreen {
    static final byte ITEM_BUTTON;
    static final byte ENEMY_SIDE;
    static byte defaultMode;
    static final byte dragStepSlow;

    byte selectedUnit;
    byte activeSlot;
    short pendingTarget;
    short lastAction;
    byte actionTimer;
    boolean compactLayout;
    short currentAnim;
    int turnCount;
    int coins;
    int frameOffset;
    short attackCooldown;
    boolean dirty;
    int phase;
    int cameraX;
    int cameraY;
    byte attackCharge;
    int cursorIndex;
    int capturedCount;
    int firstVisible;
    int visibleRows;

    int maxTurns;
    int counter;
    byte hitCount;
    byte mapColumn;
    /**
     * Left scroll edge in pixels, set by enterLevel: 30 while the map can scroll left, otherwise
     * -1 so that no press x is below it.
     */
    int goldAmount;

    /**
     * damageDone, damageTaken and bonusHp are the top, right and bottom scroll edges, set the same
     * way by enterLevel; a press or drag beyond one of them picks arrow mode 2, 6 or 8.
     */
    int damageDone;
    int damageTaken;
    int bonusHp;

    /**
     * Point of the last press; onPointerDragged measures every drag distance from it.
     */
    int bonusMp;
    int bonusAtk;
    /**
     * Set once a drag has moved 10 px from the press, and cleared by the next press.
     */
    boolean dragging2;
    int lastStep;
    /**
     * Drag axis lock: -1 before a drag is long enough, 0 for vertical and 1 for horizontal.
     */
    byte autoMode;
    /**
     * Holds the visible map window (baseX, baseY, areaHeight) and the map size (mapWidth, height)
     * that every cell mapping below reads.
     */
    BattleAi mapState;
    TextLayout renderer;

    boolean isDirty;
    byte attackDirection;
    int cursorAnchorX;
    int cursorAnchorY;
    int cameraCol;
    boolean canRetreat;
    /**
     * Cursor cell saved at press time; a press inside a held unit's footprint at this cell keeps
     * the unit where it is.
     */
    byte highlightX;
    byte highlightY;
    int animX;
    int animY;
    /**
     * Half-step drag distances computed in map mode when no unit is held.
     */
    int flickDx;
    int flickDy;
    /**
     * Drag length in steps along the locked axis.
     */
    int frameTime;

    int cameraRow;
    int edgeCount;
    int gridSize;
    int assists;

    int counter2;
    boolean flagPaused;

    int nodeCount;
    int activeTile;
    byte animState;

    /**
     * Map cell under the cursor, or the origin of a held unit's footprint.
     */
    byte curX;
    byte curY;
    byte[] cooldowns = new byte[16];
    byte[] unitLevels = new byte[6];

    GameLoop gameHost;
    /**
     * Flat byte table; dataOffsets[n] gives the start of sub-table n, which is read as
     * dataBytes[dataOffsets[n] + index].
     */
    private byte[] dataBytes;
    private short[] dataOffsets;
    /**
     * Two drawing targets; activeSlot chooses which one receives draws, and enterLevel switches
     * between 0 and 1.
     */
    private Graphics[] sprites;
    /**
     * Unit records stored by column: the value for unit slot u in the column based at k lives at
     * cellData[u + k], with bases such as 5454, 6060 and 7171 used below.
     */
    private byte[] cellData;
    private byte[][] dataRows;
    /**
     * Map cells indexed [row][column]; placeUnit fills each cell a unit covers with the unit's
     * negated slot.
     */
    private short[][] cellGrid;
    /**
     * Button rectangles: row 0 holds each button's x, row 1 its y, row 2 its width and row 3 its
     * height, as the hit tests in onPointerPressed read them.
     */
    int[][] boundsTable;
    boolean isTouchMode;

    /**
     * Draws the element with the given index at the given offset: its sprites, the overlays of a unit
     * and, for indices from 133 on, the menu panels.
     *
     * @param layerIndex The index of the element to draw.
     * @param offsetX Horizontal offset for rendering.
     * @param offsetY Vertical offset for rendering.
     * @param drawPass The current drawing pass (0 or 1).
     * @param unitIndex Slot of the unit being drawn, or 0 for none.
     */
    final void drawLayer(int layerIndex, int offsetX, int offsetY, int drawPass, int unitIndex) {
        // scaledCost is the unit's damage stage: 0 without a unit, 7 when column 5454 holds -1,
        // and otherwise a value from 4 to 7; pass 0 draws only the stage entries equal to it and
        // pass 1 those up to it.
        int scaledCost = 0;
        byte spriteType = 0;

        if (unitIndex > 0) {
            if (this.cellData[unitIndex + 5454] == -1) {
                scaledCost = 7;
            } else {
                // Damage stage 4..7 from the unit's remaining strength
                int scaledUnitCost = ((this.cellData[unitIndex + 6060] & 1) != 0) 
                                          ? 4 
                                          : 7 - (this.cellData[unitIndex + 5454] & 255) * 4 / (dataBytes[dataOffsets[59] + layerIndex] & 255);
                // The clamp keeps the stage in 4..7: with a table-59 value of 100, a current value
                // of 100 gives 3, which is raised to 4; 50 gives 5, and 0 gives 7.
                scaledCost = BattleAi.clamp(scaledUnitCost, 4, 7);
            }
        }
        
        short spriteID;
        // The entries of an element run from spriteTable[14][layerIndex] through
        // spriteTable[15][layerIndex] inclusive. For each entry, spriteTable[16] gives the sprite
        // id, spriteTable[17] and textTable[20] the x and y offsets, textTable[23] the draw kind,
        // and textTable[24] and textTable[25] the pass and the group.
        int drawMode = gameHost.spriteTable[14][layerIndex];

        // For menu elements, maxWorldY holds the current group id and worldY the entry's index
        // within that group. Both restart when textTable[25] changes, so a group must be listed as
        // consecutive entries to be numbered 0, 1, 2 and so on.
        int worldY = -1;
        byte maxWorldY = 0;

        while (drawMode <= gameHost.spriteTable[15][layerIndex]) {
            spriteID = gameHost.spriteTable[16][drawMode];
            // Entries with pass value 2 are special. For elements below 15 they are unit overlays
            // chosen by group. For elements from 15 on they go to the menu handlers, and elements
            // 15 to 132 reach only the default case there and draw nothing.
            if (gameHost.textTable[24][drawMode] == 2 ) {
                if (layerIndex < 15) {
                    switch(gameHost.textTable[25][drawMode]) 
                    {
                    case 1:
                        // Draws the frame held in column 6969 from the sprite offset by column
                        // 7070. This happens only while that frame is at least 0 and below the
                        // count that table 46 gives through this element's table-60 entry.
                        if (drawPass == 1 
                                && gameHost.textTable[23][drawMode] == 2 
                                && this.cellData[unitIndex + 6969] >= 0 
                                && this.cellData[unitIndex + 6969] < dataBytes[dataOffsets[46] + dataBytes[dataOffsets[60] + layerIndex]]) 
                            drawIndexedSprite((int)(spriteID + this.cellData[unitIndex + 7070]), 
                                    offsetX + gameHost.spriteTable[17][drawMode], 
                                    offsetY + gameHost.textTable[20][drawMode], 
                                    this.cellData[unitIndex + 6969], -1);
                        break;
                    case 2:
                        if (drawPass == 1 && gameHost.textTable[23][drawMode] == 1) 
                            placeGroup((int)(spriteID + this.cellData[unitIndex + 7070]), 
                                    offsetX + gameHost.spriteTable[17][drawMode], 
                                    offsetY + gameHost.textTable[20][drawMode]);
                        break;
                    case 10:
                        // This test is the exact negation of the animated-sprite test in the
                        // ordinary-entry branch below, so for a given unit at most one of the two
                        // passes. A negative table-94 byte leaves a Java remainder of 0 or below
                        // and so falls on the <= 0 side.
                        if (drawPass == 1 
                                && ((this.cellData[unitIndex + 6060] & 1) != 0 
                                        || this.cellData[unitIndex + 7171] == 0 
                                            || (dataBytes[dataOffsets[94] + layerIndex] % 3 > 0 
                                                    || layerIndex == 4 || layerIndex == 12)
                                                        && this.cellData[unitIndex + 6868] < 0
                                        )) 
                            if (gameHost.textTable[23][drawMode] == 1) 
                                placeGroup((int)spriteID, gameHost.spriteTable[17][drawMode] + offsetX, gameHost.textTable[20][drawMode] + offsetY);
                        break;
                    default:
                        break;
                    }
                } else {
                    if (gameHost.textTable[25][drawMode] != maxWorldY) {
                        maxWorldY = gameHost.textTable[25][drawMode];
                        worldY = 0;
                    } else {
                        ++worldY;
                    }
                    // For elements 134 to 143, the first entry of group 15 sets the width of
                    // buttons 0 to 8 to -1, so those rectangles match no press until something
                    // writes them again.
                    if (layerIndex >= 134 && layerIndex < 144 && maxWorldY == 15 && worldY == 0) {
                        for (spriteType = 0; spriteType <= 8; ++spriteType) {
                            this.boundsTable[2][spriteType] = -1;
                        }
                    }
                    // Each menu element has its own handler, which receives the group id, the
                    // index within the group, the sprite id and the placed position. Element 138
                    // draws nothing, and 139 goes to handleTouch or handleMenuEvent depending on
                    // compactLayout.
                    switch(layerIndex) 
                    {
                    case 133:
                        drawSlot(maxWorldY, worldY, (int)spriteID, offsetX + gameHost.spriteTable[17][drawMode], offsetY + gameHost.textTable[20][drawMode]);
                        break;
                        
                    case 134:
                        drawMenuItem(maxWorldY, worldY, (int)spriteID, offsetX + gameHost.spriteTable[17][drawMode], offsetY + gameHost.textTable[20][drawMode]);
                        break;
                        
                    case 135:
                        drawMenuItem2(maxWorldY, worldY, (int)spriteID, offsetX + gameHost.spriteTable[17][drawMode], offsetY + gameHost.textTable[20][drawMode]);
                        break;
                        
                    case 136:
                        drawMenuItemSmall(maxWorldY, worldY, (int)spriteID, offsetX + gameHost.spriteTable[17][drawMode], offsetY + gameHost.textTable[20][drawMode]);
                        break;
                        
                    case 137:
                        drawActionItem(maxWorldY, worldY, (int)spriteID, offsetX + gameHost.spriteTable[17][drawMode], offsetY + gameHost.textTable[20][drawMode]);
                        break;
                        
                    case 138:
                        break;
                        
                    case 139:
                        if (this.compactLayout) {
                            this.handleTouch(maxWorldY, worldY, (int)spriteID, offsetX + gameHost.spriteTable[17][drawMode], offsetY + gameHost.textTable[20][drawMode]);
                        } else {
                            this.handleMenuEvent(maxWorldY, worldY, (int)spriteID, offsetX + gameHost.spriteTable[17][drawMode], offsetY + gameHost.textTable[20][drawMode]);
                        }
                        break;
                        
                    case 140:
                        drawOverlay(maxWorldY, worldY, (int)spriteID, offsetX + gameHost.spriteTable[17][drawMode], offsetY + gameHost.textTable[20][drawMode]);
                        break;
                        
                    case 141:
                        drawStatus(maxWorldY, worldY, (int)spriteID, offsetX + gameHost.spriteTable[17][drawMode], offsetY + gameHost.textTable[20][drawMode]);
                        break;
                        
                    case 142:
                        this.handleCommand(maxWorldY, worldY, (int)spriteID, offsetX + gameHost.spriteTable[17][drawMode], offsetY + gameHost.textTable[20][drawMode]);
                        break;
                    case 143:
                        this.drawEntry(maxWorldY, worldY, (int)spriteID, offsetX + gameHost.spriteTable[17][drawMode], offsetY + gameHost.textTable[20][drawMode]);
                        break;
                    case 144:
                        this.drawButtons(maxWorldY, worldY, (int)spriteID, offsetX + gameHost.spriteTable[17][drawMode], offsetY + gameHost.textTable[20][drawMode]);
                        break;
                    case 145:
                        this.drawPageEntries(maxWorldY, worldY, (int)spriteID, offsetX + gameHost.spriteTable[17][drawMode], offsetY + gameHost.textTable[20][drawMode]);
                        break;
                    default:
                        break;
                    }
                }
            } else if (gameHost.textTable[24][drawMode] == drawPass || layerIndex >= 133) {
                // Entries with a positive group are damage stages filtered against scaledCost. For
                // example, with scaledCost 5, pass 0 keeps only group 5 while pass 1 keeps groups
                // 1 to 5; group 0 or below always draws.
                if (gameHost.textTable[25][drawMode] > 0) {
                    if (drawPass == 0 && gameHost.textTable[25][drawMode] != scaledCost) {
                        // The increment has to come before continue because the shared one at the
                        // loop end is skipped; without it the loop would test the same entry
                        // forever.
                        ++drawMode;
                        continue;
                    }
                    if (drawPass == 1 && gameHost.textTable[25][drawMode] > scaledCost) {
                        ++drawMode;
                        continue;
                    }
                }

                // Draw kind 0 is a single sprite and kind 1 a sprite group. Kind 2 is an animated
                // frame indexed by frameCounter plus element and slot, so units of the same type
                // with different slots animate out of step.
                if (gameHost.textTable[23][drawMode] == 0) {
                    drawSprite((int)spriteID, gameHost.spriteTable[17][drawMode] + offsetX, gameHost.textTable[20][drawMode] + offsetY);
                } else if (gameHost.textTable[23][drawMode] == 1) {
                    placeGroup((int)spriteID, gameHost.spriteTable[17][drawMode] + offsetX, gameHost.textTable[20][drawMode] + offsetY);
                } else if (gameHost.textTable[23][drawMode] == 2 && this.cellData[unitIndex + 7171] != 0 && (this.cellData[unitIndex + 6060] & 1) == 0 &&
                        (dataBytes[dataOffsets[94] + layerIndex] % 3 <= 0 && layerIndex != 4 && layerIndex != 12 || this.cellData[unitIndex + 6868] >= 0)) {
                    drawIndexedSprite((int)spriteID, offsetX + gameHost.spriteTable[17][drawMode], offsetY + gameHost.textTable[20][drawMode], gameHost.frameCounter + layerIndex + unitIndex, -1);
                } 
            }
            ++drawMode;
        }

        // Text queued during the draws above is flushed to the target chosen by activeSlot.
        if (TextLayout.queueSize > 0) {
            this.renderer.drawQueue(this.sprites[this.activeSlot]);
        }
    }

    /**
     * Redraws the battle screen: map layers, board, cursor, side panels and the open menu or animation.
     *
     * @param flag When false, the second frame layer and element 2133 are drawn as well.
     */
    final void enterLevel(boolean flag) {
        // Both targets get a wide clip first so the frame is not cut by a clip left from an
        // earlier call; when flag is false, target 0 is clipped to 540 wide again later.
        this.sprites[0].setClip(0, 0, 1000, 1000);
        this.sprites[1].setClip(0, 0, 1000, 1000);
        // isDirty stays true while the map part is drawn and is cleared before the menu panels.
        this.isDirty = true;
        // Terrain is redrawn into target 0 only while animState is not -1.
        if (this.animState != -1) {
            this.activeSlot = 0;
            drawTerrain();
        }
        this.cursorAnchorX = 0;
        // When the window reaches the bottom of the map, the background is shifted so that the
        // last row ends at the screen edge. For example, with flagH false, halfWidth 200 and
        // cursorAnchorX 0: (200 - 15) % 20 = 5, (20 - 5) % 20 = 15, and the anchor is -15 + 15 =
        // 0.
        this.cursorAnchorY = -(this.mapState.baseY + this.mapState.areaHeight == this.mapState.height 
                ? (20 - (gameHost.flagH ? (int) GameLoop.halfWidth : GameLoop.halfWidth - 15 - this.cursorAnchorX) % 20) % 20 
                : 0) + (gameHost.flagH ? 0 : 15);
        this.cursorAnchorX = this.cursorAnchorX < -15 ? -15 : this.cursorAnchorX;
        this.activeSlot = 1;
        // Frame 0 goes to target 1 at twice the anchor offsets; frame 1 covers target 0 only when
        // flag is false.
        this.sprites[this.activeSlot].drawImage(gameHost.frames[0], this.cursorAnchorX * 2, this.cursorAnchorY * 2, 0);
        if (!flag) {
            this.activeSlot = 0;
            this.sprites[this.activeSlot].drawImage(gameHost.frames[1], 0, 0, 0);
        }
        // The board and cursor are drawn after the background so that they sit on top of it.
        drawBoard();
        drawCursor();
        // Screen edges that scroll the map; -1 or past the screen when it cannot scroll further
        this.goldAmount = this.mapState.baseX > 0 ? 30 : -1;
        this.damageDone = this.mapState.baseY > 0 ? 35 : -1;
        // Eight columns are shown, so the right edge is 210 while columns remain beyond baseX + 8
        // and 241 otherwise. The bottom edge is 35 px above halfWidth while rows remain below the
        // window, and halfWidth + 1 otherwise.
        this.damageTaken = this.mapState.baseX + 8 < this.mapState.mapWidth ? 210 : 241;
        this.bonusHp = this.mapState.baseY + this.mapState.areaHeight < this.mapState.height 
                ? GameLoop.halfWidth - 15 - 20
                : GameLoop.halfWidth + 1;
        this.isDirty = false;
        this.cursorAnchorY = 0;
        this.cursorAnchorX = 0;
        // Panels 133 and 134 are drawn at the origin in pass 1 after the anchors are reset.
        drawLayer(133, 0, 0, 1, 0);
        drawLayer(134, 0, 0, 1, 0);
        if (!flag) {
            placeGroup(2133, 0, 0);
            this.sprites[this.activeSlot].setClip(0, 0, 540, GameLoop.viewHeight);
        }
        // The map page element 145 is drawn only in state 1 with no pending target; element 144 is
        // drawn every time, halfWidth pixels down.
        if (gameHost.state == 1 
                && this.pendingTarget == -1) {
            drawLayer(145, 0, GameLoop.halfWidth, 1, 0);
        }
        drawLayer(144, 0, GameLoop.halfWidth, 1, 0);
        // With flag true, a running animation takes priority over a pending element and is drawn
        // at (120, halfWidth/2) with frame actionTimer. A pending element 145 is drawn at
        // cameraX/cameraY, and any other pending element at (120, halfWidth/2).
        if (this.currentAnim >= 0 && flag) {
            drawIndexedSprite(this.currentAnim, 
                    120, 
                    GameLoop.halfWidth / 2, 
                    this.actionTimer, -1);
        } else if (this.pendingTarget >= 0 && flag) {
            this.drawLayer(
                    this.pendingTarget, 
                    this.pendingTarget != 145 ? 120 : this.cameraX, 
                    this.pendingTarget != 145 ? GameLoop.halfWidth / 2 : this.cameraY, 
                    1, 0);
        }
    }

    /**
     * Places a unit on the map at a specified position and assigns relevant properties.
     * 
     * @param unitType The type of the unit being placed.
     * @param startX The starting X-coordinate for placement.
     * @param startY The starting Y-coordinate for placement.
     * @param playerIndex The index of the player placing the unit.
     * @param heroId The ID of the hero associated with the unit.
     * @param settings True to place the unit at full strength; false to place it with a tenth of it and its flag bit set.
     * @return {@code true} if the unit is successfully placed, otherwise {@code false}.
     */
    final boolean placeUnit(byte unitType, int startX, int startY, int playerIndex, int heroId, boolean settings) {
        // Each player owns 50 unit slots, from playerIndex*50+1 through (playerIndex+1)*50, so
        // player 1 has 51 to 100. shortTable[p][1] counts the units placed and blocks placement
        // once it reaches 50.
        if (gameHost.shortTable[playerIndex][1] < 50) {
            // The first slot whose column 5454 value is 0 is taken; if none is free, the method
            // returns false without changing anything.
            for (int unitId = (byte) (playerIndex * 50 + 1); unitId <= (playerIndex + 1) * 50; unitId++, unitId = (byte) unitId) {
                if (this.cellData[unitId + 5454] == 0) {
                    // Columns 6363/6464 hold the top-left cell, 5252/5353 the centre, 6161 the
                    // last column and 6262 the row just past the bottom. For example, a 2x3 unit
                    // at (3,4) gets centre (4,5), last column 4 and bottom 7.
                    this.cellData[unitId + 6363] = (byte)startX;
                    this.cellData[unitId + 6464] = (byte)startY;
                    this.cellData[unitId + 5252] = (byte)(gameHost.textTable[18][unitType]/2 + startX);
                    this.cellData[unitId + 5353] = (byte)(gameHost.textTable[19][unitType]/2 + startY);
                    this.cellData[unitId + 6161] = (byte)(this.cellData[unitId + 6363] + gameHost.textTable[18][unitType] - 1);
                    this.cellData[unitId + 6262] = (byte)(this.cellData[unitId + 6464] + gameHost.textTable[19][unitType]);
                    this.cellData[unitId + 5656] = unitType;
                    // Full placement copies the table-59 value and clears the flag. Otherwise the
                    // unit gets a tenth of the value, read unsigned, so 200 gives 20, and flag bit
                    // 1, which drawLayer draws as stage 4.
                    if (settings) {
                        this.cellData[unitId + 5454] = dataBytes[dataOffsets[59] + unitType];
                        this.cellData[unitId + 6060] = 0;
                    } else {
                        this.cellData[unitId + 5454] = (byte)((dataBytes[dataOffsets[59] + unitType] & 255) / 10);
                        this.cellData[unitId + 6060] = 1;
                    }
                    this.cellData[unitId + 6565] = this.cellData[unitId + 5959] = 
                        this.cellData[unitId + 5757] = this.cellData[unitId + 7070] = 0;
                    this.cellData[unitId + 6868] = this.cellData[unitId + 6767] = -1;
                    this.cellData[unitId + 6666] = (byte)heroId;
                    // Column 5858 takes the host's stage counter, and the counter is then
                    // incremented, so each placement gets the next value.
                    this.cellData[unitId + 5858] = gameHost.stage;
                    this.cellData[unitId + 6969] = -1;
                    this.cellData[unitId + 5555] = 0;

                    ++gameHost.stage;
                    // Every cell of the footprint gets the negated slot through a byte cast, so
                    // slot 51 is stored as -51.
                    for (int rowY = startY; rowY < gameHost.textTable[19][unitType] + startY; ++rowY) {
                        for (int colX = startX; colX < gameHost.textTable[18][unitType] + startX; ++colX) {
                            this.cellGrid[rowY][colX] = (short)(byte)(-unitId);
                        }
                    }
                    ++gameHost.shortTable[playerIndex][1];
                    // A placement for the active phase clears the selection, and in host mode 2 it
                    // also runs a map sweep from the unit's centre.
                    if (playerIndex == gameHost.phase) {
                        this.selectedUnit = -1;
                        if (gameHost.mode == 2) {
                            this.mapState.sweepLine(this.cellData[unitId + 5252], this.cellData[unitId + 5353], this.mapState.tempBufferB[unitType]);
                        }
                    }
                    // Bucket links and cost tallies are updated for every placement, whichever
                    // player places it.
                    this.mapState.linkBucket(-unitId);
                    this.mapState.tallyCosts(playerIndex);
                    if (playerIndex == gameHost.altPhase && dataBytes[dataOffsets[94] + unitType] % 3 == 0) {
                        ++this.mapState.reserve[heroId];
                    }
                    // Redraw when the unit lies in the visible part of the map
                    if (gameHost.textTable[18][unitType] + startX > this.mapState.baseX 
                            && gameHost.textTable[19][unitType] + startY > this.mapState.baseY 
                            && startX < this.mapState.baseX + 8 
                            && startY < this.mapState.baseY + this.mapState.areaHeight) {
                        this.animState = 4;
                    }
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Cancels the current map selection and updates the game state accordingly.
     */
    final void cancelSelection() {
        // Acts only in state 1. It keeps the current frame in assists and saves counters before
        // switching to state 0, then clears phase, lastAction and the pending target and refreshes
        // the view.
        if (gameHost.state == 1) {
            this.assists = gameHost.frameCounter;
            this.saveCounters();
            gameHost.state = 0;
            this.phase = -1;
            this.lastAction = -1;
            this.pendingTarget = -1;
            this.flagPaused = false;
            updateView(1, true);
        }
    }

    /**
     * Handles the pointer pressed event.
     *
     * @param x The x-coordinate of the pointer press event.
     * @param y The y-coordinate of the pointer press event.
     */
    final void onPointerPressed(int x, int y) {
        // hitCount stays -1 unless the press is mapped to a map cell below.
        this.hitCount = -1;
        this.dragging2 = false;
        // A press more than 15 px away horizontally or 10 px vertically from the previous press
        // resets the host's actionState; a press close to the last one keeps it.
        if (gameHost.actionState > 0) {
            if (this.bonusMp - x < -15 
                    || this.bonusMp - x > 15
                    || this.bonusAtk - y < -10 
                    || this.bonusAtk - y > 10) {
                gameHost.actionState = 0;
            }
        }
        // The new press point becomes the reference for the drag handler, and all drag state is
        // reset.
        this.bonusMp = x;
        this.bonusAtk = y;
        this.frameTime = 0;
        this.lastStep = 0;
        this.flickDy = 0;
        this.animY = 0;
        this.flickDx = 0;
        this.animX = 0;
        this.autoMode = -1;
        this.highlightX = this.curX;
        this.highlightY = this.curY;
        if (gameHost.state == 1 && this.pendingTarget == -1) {
            if (this.mapState.baseX + 8 == this.mapState.mapWidth) {
            }
            // Map the press to a map cell
            this.hitCount = this.curX = (byte)BattleAi.clamp((x + 0)/30 + this.mapState.baseX, 0, this.mapState.mapWidth - 1);
            this.mapColumn = this.curY = (byte)BattleAi.clamp(((this.mapState.baseY + this.mapState.areaHeight == this.mapState.height ? 
                    (20 - (gameHost.fullScreenMap ? (int) GameLoop.halfWidth : GameLoop.halfWidth - 15 - 15) % 20) % 20 : 0) + y
                    - (gameHost.fullScreenMap ? 0 : 15)) / 20 + this.mapState.baseY, 0, this.mapState.height - 1);
            // While a unit is held, a press inside its footprint keeps its origin. Anywhere else
            // the pressed cell becomes the footprint's centre, so a 2x2 unit pressed at (5,5) gets
            // origin (4,4), floored at 0.
            if (this.selectedUnit >= 0) {
                if (this.curX >= this.highlightX && this.curX < this.highlightX + gameHost.textTable[18][this.selectedUnit]
                        && this.curY >= this.highlightY && this.curY < this.highlightY + gameHost.textTable[19][this.selectedUnit]) {
                    this.curX = this.highlightX;
                    this.curY = this.highlightY;
                } else {
                    this.curX = (byte)Math.max(this.curX - gameHost.textTable[18][this.selectedUnit]/2, 0);
                    this.curY = (byte)Math.max(this.curY - gameHost.textTable[19][this.selectedUnit]/2, 0);
                }
            }
        }
        // Button handling is skipped for presses at or below the top of button 10 whose x is under
        // boundsTable[2][10], and for presses at or below the top of button 11 whose x is from its
        // left edge on.
        if ((x >= this.boundsTable[2][10] || y < this.boundsTable[1][10]) && (x < this.boundsTable[0][11] || y < this.boundsTable[1][11])) {
            switch (gameHost.state) {
            case 0:
                // Only the arrow buttons 2, 4, 6 and 8 react here
                for (byte button = 0; button < 12; button++) {
                    if ((340 >> button & 1) != 0 && x >= this.boundsTable[0][button] && x < this.boundsTable[0][button] + this.boundsTable[2][button]
                            && y >= this.boundsTable[1][button] && y < this.boundsTable[1][button] + this.boundsTable[3][button]) {
                        setMode(button);
                        break;
                    }
                }
                // A pending action of 2 moves cursorIndex to the first visible row and 8 to the
                // last one; with firstVisible 4 and visibleRows 5 that is row 8.
                if (gameHost.pendingAction == 2) {
                    this.cursorIndex = this.firstVisible;
                }
                if (gameHost.pendingAction == 8) {
                    this.cursorIndex = this.firstVisible + this.visibleRows - 1;
                }
                break;
            case 1:
                // In map mode the four buttons listed in table 66 are tested first. A hit on one
                // of the first three sets its mode, and a hit on the fourth consumes the press
                // without a mode.
                if (this.pendingTarget == -1) {
                    int button = 0;
                    while (button < 4) {
                        int slot = this.dataBytes[this.dataOffsets[66] + button];
                        if (x < this.boundsTable[0][slot] || x >= this.boundsTable[0][slot] + this.boundsTable[2][slot]
                                || y < this.boundsTable[1][slot]
                                || y >= this.boundsTable[1][slot] + this.boundsTable[3][slot]) {
                            button++;
                            continue;
                        }
                        if (button < 3) {
                            setMode(this.dataBytes[this.dataOffsets[66] + button]);
                        }
                        break;
                    }
                    if (button >= 4) {
                        int edge;
                        // Arrows 2, 4, 6 and 8 are tested in turn, and edge stops at the first hit
                        // or at 10 when none is hit. In the test that follows, arrow 6 always
                        // counts as unusable; 8 is usable only while dataRows[0][50] is positive,
                        // 2 while capturedCount is positive, and 4 while capturedCount exceeds 1
                        // and canRetreat is set.
                        for (edge = 2; edge <= 8 && (x < this.boundsTable[0][edge] || x >= this.boundsTable[0][edge] + this.boundsTable[2][edge]
                                || y < this.boundsTable[1][edge] || y >= this.boundsTable[1][edge] + this.boundsTable[3][edge]); edge += 2) {}
                        // Scroll by the screen edges while a unit is held and no usable arrow was hit
                        if ((edge <= 8 && (edge != 8 || this.dataRows[0][50] <= 0) && (edge != 2 || this.capturedCount <= 0)
                                && (edge != 4 || this.capturedCount <= 1 || !this.canRetreat) ? 9 : edge) > 8 && this.selectedUnit >= 0) {
                            // The edges are checked left, top, right, bottom, so a corner press
                            // such as x 10, y 20 with both left and top active picks mode 4.
                            if (x < this.goldAmount) {
                                setMode((byte) 4);
                                break;
                            }
                            if (y < this.damageDone) {
                                setMode((byte) 2);
                                break;
                            }
                            if (x > this.damageTaken) {
                                setMode((byte) 6);
                                break;
                            }
                            if (y > this.bonusHp) {
                                setMode((byte) 8);
                            }
                        }
                    }
                    break;
                }
                // With a pending target, only the arrow buttons react, as in state 0.
                for (byte button = 0; button < 12; button++) {
                    if ((340 >> button & 1) != 0 && x >= this.boundsTable[0][button] && x < this.boundsTable[0][button] + this.boundsTable[2][button]
                            && y >= this.boundsTable[1][button] && y < this.boundsTable[1][button] + this.boundsTable[3][button]) {
                        setMode(button);
                        break;
                    }
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Recomputes, from the units of the first list, the highest value of table 58 and whether
     * any of them is still below its value in table 52.
     */
    final void updateSelectionStats() {
        // Starting from 0 and 1, it loops over the first dataRows[0][50] units of row 0 and keeps
        // the highest table-58 value in capturedCount. attackDirection drops to 0 when any unit's
        // column-2323 value is below its non-negative table-52 value; the same column value serves
        // as the table index and as the value compared. An empty list leaves 0 and 1.
        this.capturedCount = 0;
        this.attackDirection = 1;
        for (int index = 0; index < this.dataRows[0][50]; index++) {
            if (this.dataBytes[this.dataOffsets[58] + this.cellData[this.dataRows[0][index] + 2323]] > this.capturedCount) {
                this.capturedCount = this.dataBytes[this.dataOffsets[58] + this.cellData[this.dataRows[0][index] + 2323]];
            }
            if (this.dataBytes[this.dataOffsets[52] + this.cellData[this.dataRows[0][index] + 2323]] >= 0
                    && this.dataBytes[this.dataOffsets[52] + this.cellData[this.dataRows[0][index] + 2323]] > this.cellData[this.dataRows[0][index] + 2323]) {
                this.attackDirection = 0;
            }
        }
    }

    /**
     * Handles the pointer drag event.
     *
     * @param x The x-coordinate of the pointer drag event.
     * @param y The y-coordinate of the pointer drag event.
     */
    final void onPointerDragged(int x, int y) {
        // A drag counts only after moving 10 px from the press on either axis. Once dragging2 is
        // set, every later move counts, even back near the press point; each counted move cancels
        // the pending action.
        if (this.dragging2 || Math.abs(this.bonusMp - x) >= 10 || Math.abs(this.bonusAtk - y) >= 10) {
            if (gameHost.actionState < 7) {
                gameHost.actionState = 0;
            }
            this.dragging2 = true;
            gameHost.pendingAction = -1;
            switch (gameHost.state) 
            {
            case 0:
            {
                setMode((byte) -1);
                // Reads bit (phase & 7) of byte phase >> 3 in table 89, so phase 11 reads bit 3 of
                // byte 1. A clear bit divides vertical drags by dragStepSlow and a set bit by
                // defaultMode.
                int unitType = (this.dataBytes[this.dataOffsets[89] + (this.phase >> 3)] & 1 << (this.phase & 7)) != 0 ? 1 : 0;
                // Lock the drag to one axis once it has moved far enough
                if (this.autoMode == -1 && (Math.abs(this.bonusAtk - y) >= 10 || Math.abs(this.bonusMp - x) >= 10)) {
                    // The axis with the larger movement wins, and a tie locks to vertical.
                    this.autoMode = Math.abs(this.bonusAtk - y) >= Math.abs(this.bonusMp - x) ? (byte) 0 : (byte) 1;
                }
                if (this.autoMode != -1) {
                    // Upward and rightward drags give positive steps: moving up 40 px with divisor
                    // 10 gives 4, and moving right 65 px gives 65/30 = 2.
                    this.frameTime = this.autoMode == 0 
                            ? (this.bonusAtk - y)/(unitType == 0 ? dragStepSlow : defaultMode) 
                            : (x - this.bonusMp)/30;
                }
                break;
            }
            case 1:
                if (this.pendingTarget == -1) {
                    // y is kept inside the map area: from 15 when zeroCheck is 0 (otherwise from
                    // 0) up to halfWidth - 1.
                    int clampedY = BattleAi.clamp(y, gameHost.zeroCheck == 0 ? 15 : 0, GameLoop.halfWidth - 1);
                    if (this.mapState.baseX + 8 == this.mapState.mapWidth) {
                    }
                    this.curX = (byte)BattleAi.clamp((x + 0)/30 + this.mapState.baseX, 0, this.mapState.mapWidth - 1);
                    this.curY = (byte)BattleAi.clamp(((this.mapState.baseY + this.mapState.areaHeight == this.mapState.height 
                                ? (20 - (gameHost.fullScreenMap ? (int) GameLoop.halfWidth : GameLoop.halfWidth - 15 - 15) % 20) % 20 : 0) 
                                + clampedY - (gameHost.fullScreenMap ? 0 : 15)) / 20 + this.mapState.baseY, 0, this.mapState.height - 1);
                    // Edge scrolling needs a held unit or a non-negative attackCharge. While a
                    // unit is held, the zones widen by 30 px horizontally and 40 px vertically, so
                    // the left zone becomes x < 60 instead of x < 30. The bottom test compares
                    // with rowCount rather than areaHeight.
                    if (this.mapState.baseX > 0 
                            && x < this.goldAmount + (this.selectedUnit >= 0 ? 30 : 0) && (this.selectedUnit >= 0 || this.attackCharge >= 0)) {
                        setMode((byte) 4);
                    } else if (this.mapState.baseY > 0 
                            && clampedY < this.damageDone + (this.selectedUnit >= 0 ? 40 : 0) && (this.selectedUnit >= 0 || this.attackCharge >= 0)) {
                        setMode((byte) 2);
                    } else if (this.mapState.baseX + 8 < this.mapState.mapWidth 
                            && x > this.damageTaken - (this.selectedUnit >= 0 ? 30 : 0) && (this.selectedUnit >= 0 || this.attackCharge >= 0)) {
                        setMode((byte) 6);
                    } else if (this.mapState.baseY + GameLoop.rowCount < this.mapState.height 
                            && clampedY > this.bonusHp - (this.selectedUnit >= 0 ? 40 : 0) && (this.selectedUnit >= 0 || this.attackCharge >= 0)) {
                        setMode((byte) 8);
                    } else {
                        setMode((byte) -1);
                        if (gameHost.actionState < 7 && this.selectedUnit < 0) {
                            // Flick distances are half the step count, rounded away from zero. A
                            // drag 45 px left gives (3 + 1)/2 = 2, one 45 px right gives (-3 -
                            // 1)/2 = -2, and one 30 px up with 10 px steps gives (1 + 3)/2 = 2.
                            this.flickDx = ((this.bonusMp - x)/15 + (this.bonusMp - x > 0 ? 1 : -1))/2;
                            int stepY = (this.bonusAtk - clampedY)/10;
                            this.flickDy = ((this.bonusAtk - clampedY > 0 ? 1 : -1) + stepY)/2;
                        } else if (this.selectedUnit < 0 
                                && this.attackCooldown == 0 
                                && !this.dirty 
                                && (Math.abs(this.bonusMp - x) >= 10 || Math.abs(this.bonusAtk - clampedY) >= 10)) {
                            // Reached only when actionState is 7 or above. Touch mode starts when
                            // no unit is held, there is no attack cooldown, the screen is not
                            // dirty and the drag has passed 10 px.
                            this.isTouchMode = true;
                        }
                    }
                    // For a held unit the cursor becomes the origin of a footprint centred on the
                    // pointer. Reaching the last two columns or rows of the view starts scrolling
                    // 6 or 8, overriding any mode set above, and the origin is then clamped inside
                    // the view. With baseX 0 and a 3-wide unit, curX 4 or more triggers mode 6 and
                    // curX is capped at 5.
                    if (this.selectedUnit >= 0) {
                        this.curX = (byte)Math.max(this.curX - this.gameHost.textTable[18][this.selectedUnit]/2, 0);
                        this.curY = (byte)Math.max(this.curY - this.gameHost.textTable[19][this.selectedUnit]/2, 0);
                        if (this.mapState.baseX + 8 < this.mapState.mapWidth 
                                && this.curX + this.gameHost.textTable[18][this.selectedUnit] - 1 >= this.mapState.baseX + 8 - 1 - 1) {
                            setMode((byte) 6);
                        } else if (this.mapState.baseY + GameLoop.rowCount < this.mapState.height 
                                && this.curY + this.gameHost.textTable[19][this.selectedUnit] - 1 >= this.mapState.baseY + this.mapState.areaHeight - 1 - 1) {
                            setMode((byte) 8);
                        }
                        this.curX = (byte)Math.min(this.curX, this.mapState.baseX + 8 - this.gameHost.textTable[18][this.selectedUnit]);
                        this.curY = (byte)Math.min(this.curY, this.mapState.baseY + this.mapState.areaHeight - this.gameHost.textTable[19][this.selectedUnit]);
                        break;
                    }
                    // With no unit held but an attack charging, the units near the new cursor are
                    // counted again.
                    if (this.attackCharge >= 0) {
                        countNearbyUnits();
                    }
                    break;
                }
                // With a pending target, drags act as in state 0, except that vertical steps are
                // 10 px unless compactLayout is set.
                setMode((byte) -1);
                if (this.autoMode == -1 
                        && (Math.abs(this.bonusAtk - y) >= 10 || 
                                Math.abs(this.bonusMp - x) >= 10)) {
                    this.autoMode = Math.abs(this.bonusAtk - y) >= Math.abs(this.bonusMp - x) ? (byte) 0 : (byte) 1;
                }
                if (this.autoMode != -1) {
                    this.frameTime = this.autoMode == 0 
                            ? (this.bonusAtk - y)/(!this.compactLayout ? (byte)10 : defaultMode) 
                            : (x - this.bonusMp)/30;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Moves the visible part of the map so that the cursor is centered.
     */
    final void centerOnCursor() {
        byte oldCellX = this.mapState.baseX;
        byte oldCellY = this.mapState.baseY;
        // The view is 8 columns wide, so baseX becomes curX - 4 clamped to keep the view inside
        // the map. With mapWidth 20 and curX 18 that gives 14, clamped to 12; baseY is centred the
        // same way using half of areaHeight.
        this.mapState.baseX = (byte)BattleAi.clamp(this.curX - 4, 0, this.mapState.mapWidth - 8);
        this.mapState.baseY = (byte)BattleAi.clamp(this.curY - this.mapState.areaHeight/2, 0, this.mapState.height - this.mapState.areaHeight);
        // shiftGrid receives the change of window in both axes, and animState 4 makes the next
        // enterLevel draw terrain again.
        shiftGrid(this.mapState.baseX - oldCellX, this.mapState.baseY - oldCellY);
        this.animState = 4;
    }
    
}
