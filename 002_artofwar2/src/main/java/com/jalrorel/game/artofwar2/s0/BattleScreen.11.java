package com.jalrorel.game.artofwar2.s0;
import com.jalrorel.game.artofwar2.Graphics;

public final class BattleScreen {
    static byte platformId;
    static final byte rowStep;
    byte selectedUnit;
    byte layerIndex;
    short mode;
    short pendingTarget;
    byte alignment;
    boolean altMode;
    short keyDelay;
    int baseX;
    int flashFrame;
    int cellWidth;
    short cellHeight;
    boolean needsRedraw;
    int currentState;
    int optionCount;
    int optionOffset;
    byte actionIndex;
    int cursor;
    int actionPoints;
    int scrollOffset2;
    int columnCount;
    int bestScore;
    byte hoverTile;
    byte frameIndex;
    int bonusA;
    int bonusB;
    int bonusC;
    int bonusD;
    int bonusE;
    int bonusF;
    boolean dragging;
    int lastTick;
    byte dragAxis;
    BattleAi map;
    Fonts battleView;
    boolean canMove;
    byte canRetreat;
    int cameraX;
    int cameraY;
    int cellCount;
    boolean armed;
    byte homeX;
    byte columnLock;
    int flickStartX;
    int flickStartY;
    int flickVelocityX;
    int flickVelocityY;
    int clock;
    int tick;
    int attemptCount;
    int bonusIndex;
    boolean hasDefeatSeen;
    int difficulty;
    boolean paused;
    boolean autoScrollNeeded;
    byte effectStep;
    byte animState;
    byte cursorCol;
    byte cursorTileY;
    byte[] cellFlags = new byte[16];
    byte[] comboTable = new byte[6];
    GameScreen game;
    private byte[] byteTable;
    private short[] dataOffsets;
    private Graphics[] layers;
    private byte[] tileData;
    private byte[][] unitLists;
    private short[][] cellFlags3;
    int[][] bounds;

    // Draws the sprite parts of a figure; ids below 15 are unit types, ids from 133 on are screen layouts.
    final void drawSpriteLayer(final int figureId, final int x, final int y, final int pass, final int unitSlot) {
        int level;
        if (unitSlot > 0) {
            // A health byte of -1 counts as level 7. Figures drawn without a unit slot (slot 0 or
            // less) use level 0.
            if (this.tileData[unitSlot + 5454] == -1) {
                level = 7;
            } else {
                // Health shade from 4 to 7: a full unit gets 7 and lower health gives a lower
                // level; e.g. max 20, current 10 gives 7 - 10*4/20 = 5. Flag bit 1 of byte 6060
                // forces 4.
                level = BattleAi.clamp(((this.tileData[unitSlot + 6060] & 0x1) != 0x0) ? 4 : (7 - (this.tileData[unitSlot + 5454] & 0xFF) * 4 / (this.byteTable[this.dataOffsets[59] + figureId] & 0xFF)), 4, 7);
            }
        } else {
            level = 0;
        }
        int partIndex = -1;
        byte partType = 0;
        // Rows 14 and 15 of spriteTable give the inclusive first and last part of the figure.
        for (int i = this.game.spriteTable[14][figureId]; i <= this.game.spriteTable[15][figureId]; ++i) {
            final short sprite = this.game.spriteTable[16][i];
            if (this.game.textTable[24][i] == 2) {
                if (figureId < 15) {
                    switch (this.game.textTable[25][i]) {
                        case 10: {
                            if (pass == 1 && ((this.tileData[unitSlot + 6060] & 0x1) != 0x0 || this.tileData[unitSlot + 7171] == 0 || ((this.byteTable[this.dataOffsets[94] + figureId] % 3 > 0 || figureId == 4 || figureId == 12) && this.tileData[unitSlot + 6868] < 0)) && this.game.textTable[23][i] == 1) {
                                this.placeGroup(sprite, this.game.spriteTable[17][i] + x, this.game.textTable[20][i] + y);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (pass == 1 && this.game.textTable[23][i] == 2 && this.tileData[unitSlot + 6969] >= 0 && this.tileData[unitSlot + 6969] < this.byteTable[this.dataOffsets[46] + this.byteTable[this.dataOffsets[60] + figureId]]) {
                                this.placeUnit(sprite + this.tileData[unitSlot + 7070], x + this.game.spriteTable[17][i], y + this.game.textTable[20][i], this.tileData[unitSlot + 6969], -1);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (pass == 1 && this.game.textTable[23][i] == 1) {
                                this.placeGroup(sprite + this.tileData[unitSlot + 7070], this.game.spriteTable[17][i] + x, this.game.textTable[20][i] + y);
                                break;
                            }
                            break;
                        }
                    }
                } else {
                    // parts of the same type are numbered in order of appearance
                    if (this.game.textTable[25][i] != partType) {
                        partType = this.game.textTable[25][i];
                        partIndex = 0;
                    } else {
                        ++partIndex;
                    }
                    // The first type-15 part of layouts 134 to 143 sets widths 0 to 8 in bounds[2]
                    // to -1. With a negative width, x < left + width can never hold, so hit areas
                    // that this layout does not lay out again never match a press.
                    if (figureId >= 134 && figureId < 144 && partType == 15 && partIndex == 0) {
                        for (int j = 0; j <= 8; ++j) {
                            this.bounds[2][j] = -1;
                        }
                    }
                    switch (figureId) {
                        case 133: {
                            this.layoutFrameElement(partType, partIndex, sprite, x + this.game.spriteTable[17][i], y + this.game.textTable[20][i]);
                            continue;
                        }
                        case 134: {
                            this.layoutHeaderElement(partType, partIndex, sprite, x + this.game.spriteTable[17][i], y + this.game.textTable[20][i]);
                            continue;
                        }
                        case 135: {
                            this.layoutMenuElement(partType, partIndex, sprite, x + this.game.spriteTable[17][i], y + this.game.textTable[20][i]);
                            continue;
                        }
                        case 136: {
                            this.layoutInfoElement(partType, partIndex, sprite, x + this.game.spriteTable[17][i], y + this.game.textTable[20][i]);
                            continue;
                        }
                        case 137: {
                            this.layoutStatsElement(partType, partIndex, sprite, x + this.game.spriteTable[17][i], y + this.game.textTable[20][i]);
                            continue;
                        }
                        case 138: {
                            continue;
                        }
                        case 139: {
                            if (this.altMode) {
                                this.layoutAltOptionsElement(partType, partIndex, sprite, x + this.game.spriteTable[17][i], y + this.game.textTable[20][i]);
                                continue;
                            }
                            this.layoutOptionsElement(partType, partIndex, sprite, x + this.game.spriteTable[17][i], y + this.game.textTable[20][i]);
                            continue;
                        }
                        default: {
                            switch (figureId) {
                                case 140: {
                                    this.layoutListElement(partType, partIndex, sprite, x + this.game.spriteTable[17][i], y + this.game.textTable[20][i]);
                                    break;
                                }
                                case 141: {
                                    this.layoutConfirmElement(partType, partIndex, sprite, x + this.game.spriteTable[17][i], y + this.game.textTable[20][i]);
                                    break;
                                }
                                case 142: {
                                    this.layoutResultElement(partType, partIndex, sprite, x + this.game.spriteTable[17][i], y + this.game.textTable[20][i]);
                                    break;
                                }
                                case 143: {
                                    this.layoutSummaryElement(partType, partIndex, sprite, x + this.game.spriteTable[17][i], y + this.game.textTable[20][i]);
                                    break;
                                }
                                case 144: {
                                    this.layoutToolbarElement(partType, partIndex, sprite, x + this.game.spriteTable[17][i], y + this.game.textTable[20][i]);
                                    break;
                                }
                                case 145: {
                                    this.layoutPlacementBarElement(partType, partIndex, sprite, x + this.game.spriteTable[17][i], y + this.game.textTable[20][i]);
                                    break;
                                }
                            }
                            continue;
                        }
                    }
                }
            } else if (this.game.textTable[24][i] == pass || figureId >= 133) {
                // Parts tagged 0 are drawn on every pass. Pass 0 draws only parts whose tag equals
                // the level; pass 1 draws every part up to the level.
                if (this.game.textTable[25][i] > 0 && ((pass == 0 && this.game.textTable[25][i] != level) || (pass == 1 && this.game.textTable[25][i] > level))) {
                    continue;
                } else {
                    if (this.game.textTable[23][i] == 0) {
                        this.drawSpriteAt(sprite, this.game.spriteTable[17][i] + x, this.game.textTable[20][i] + y);
                    } else if (this.game.textTable[23][i] == 1) {
                        this.placeGroup(sprite, this.game.spriteTable[17][i] + x, this.game.textTable[20][i] + y);
                    } else if (this.game.textTable[23][i] == 2 && this.tileData[unitSlot + 7171] != 0 && (this.tileData[unitSlot + 6060] & 0x1) == 0x0 && ((this.byteTable[this.dataOffsets[94] + figureId] % 3 <= 0 && figureId != 4 && figureId != 12) || this.tileData[unitSlot + 6868] >= 0)) {
                        this.placeUnit(sprite, x + this.game.spriteTable[17][i], y + this.game.textTable[20][i], this.game.frameCounter + figureId + unitSlot, -1);
                    }
                }
            }
        }
        // Groups queued by the layout calls are drawn to the current layer only when some are
        // pending.
        if (Fonts.pendingCount > 0) {
            this.battleView.draw(this.layers[this.layerIndex]);
        }
    }

    /**
     * Order matters: tiles and background are drawn on layer 0 first, then the map image on layer
     * 1, then overlays, cursor and screen layouts on top.
     */
    final void setupScene(final boolean popupVisible) {
        this.layers[0].setRegion(0, 0, 1000, 1000);
        this.layers[1].setRegion(0, 0, 1000, 1000);
        this.canMove = true;
        if (this.animState != -1) {
            this.layerIndex = 0;
            this.drawTiles();
        }
        this.cameraX = 0;
        // When the view reaches the bottom map row, the grid is shifted up by the leftover of the
        // height modulo 20 so the last row lines up. E.g. height 320 without offsets: 305 % 20 =
        // 5, so the shift is 15, and the +15 below brings cameraY back to 0.
        this.cameraY = (this.map.viewRow + this.map.viewHeight == this.map.mapHeight) ? (-((20 - (this.game.offsetsActive ? ((int)GameScreen.screenWidth) : (GameScreen.screenWidth - 15 - 0)) % 20) % 20)) : 0;
        this.cameraY += (this.game.offsetsActive ? 0 : 15);
        if (this.cameraX < -15) {
            this.cameraX = -15;
        }
        this.layerIndex = 1;
        this.layers[this.layerIndex].drawImage(this.game.images[0], this.cameraX * 1, this.cameraY * 1, 0);
        if (!popupVisible) {
            this.layerIndex = 0;
            this.layers[this.layerIndex].drawImage(this.game.images[1], 0, 0, 0);
        }
        this.drawOverlays();
        this.drawCursor();
        // edge zones that scroll the map, -1 or beyond the screen when there is nothing to scroll to
        this.bonusA = ((this.map.viewCol > 0) ? 30 : -1);
        this.bonusB = ((this.map.viewRow > 0) ? 35 : -1);
        this.bonusC = ((this.map.viewCol + 8 < this.map.mapWidth) ? 210 : 241);
        this.bonusD = ((this.map.viewRow + this.map.viewHeight < this.map.mapHeight) ? (GameScreen.screenWidth - 15 - 20) : (GameScreen.screenWidth + 1));
        // canMove stays true only while the map part is drawn; the layouts below are drawn with a
        // zero camera.
        this.canMove = false;
        this.cameraY = 0;
        this.cameraX = 0;
        this.drawSpriteLayer(133, 0, 0, 1, 0);
        this.drawSpriteLayer(134, 0, 0, 1, 0);
        if (!popupVisible) {
            this.placeGroup(2133, 0, 0);
            this.layers[this.layerIndex].setRegion(0, 0, 270, GameScreen.viewSpan);
        }
        // The placement bar shows only in state 1 with no scroll or menu mode active.
        if (this.game.gameState == 1 && this.mode == -1) {
            this.drawSpriteLayer(145, 0, GameScreen.screenWidth, 1, 0);
        }
        this.drawSpriteLayer(144, 0, GameScreen.screenWidth, 1, 0);
        // With a popup, keyDelay takes priority over mode; both are centred at x 120 and half the
        // height, except layout 145, which uses the stored option position.
        if (this.keyDelay >= 0 && popupVisible) {
            this.placeUnit(this.keyDelay, 120, GameScreen.screenWidth / 2, this.alignment, -1);
        } else if (this.mode >= 0 && popupVisible) {
            this.drawSpriteLayer(this.mode, (this.mode != 145) ? 120 : this.optionCount, (this.mode != 145) ? (GameScreen.screenWidth / 2) : this.optionOffset, 1, 0);
        }
    }

    // Puts a unit into the first free slot of the side; false when the side is full.
    final boolean spawnUnit(final byte unitType, final int col, final int row, final int side, final int squad, final boolean fullHealth) {
        // Each side holds at most 50 live units. Side 0 uses slots 1 to 50 and side 1 uses 51 to
        // 100. A health byte of 0 marks a free slot.
        if (this.game.effectTable[side][1] < 50) {
            for (int slot = (byte)(side * 50 + 1); slot <= (side + 1) * 50; slot++, slot = (byte)slot) {
                if (this.tileData[slot + 5454] == 0) {
                    this.tileData[slot + 6363] = (byte)col;
                    this.tileData[slot + 6464] = (byte)row;
                    // The centre cell is the corner plus half the size; e.g. width 3 at column 5
                    // gives 6.
                    this.tileData[slot + 5252] = (byte)(this.game.textTable[18][unitType] / 2 + col);
                    this.tileData[slot + 5353] = (byte)(this.game.textTable[19][unitType] / 2 + row);
                    // The right edge is inclusive (col + width - 1), while the bottom is row +
                    // height, one past the last row.
                    this.tileData[slot + 6161] = (byte)(this.tileData[slot + 6363] + this.game.textTable[18][unitType] - 1);
                    this.tileData[slot + 6262] = (byte)(this.tileData[slot + 6464] + this.game.textTable[19][unitType]);
                    this.tileData[slot + 5656] = unitType;
                    if (fullHealth) {
                        this.tileData[slot + 5454] = this.byteTable[this.dataOffsets[59] + unitType];
                        this.tileData[slot + 6060] = 0;
                    } else {
                        // A unit placed without full health gets a tenth of its maximum and flag
                        // 1. That flag also selects health level 4 when drawing.
                        this.tileData[slot + 5454] = (byte)((this.byteTable[this.dataOffsets[59] + unitType] & 0xFF) / 10);
                        this.tileData[slot + 6060] = 1;
                    }
                    this.tileData[slot + 5757] = (this.tileData[slot + 5959] = (this.tileData[slot + 6565] = 0));
                    this.tileData[slot + 7070] = 0;
                    this.tileData[slot + 6767] = (this.tileData[slot + 6868] = -1);
                    this.tileData[slot + 6666] = (byte)squad;
                    this.tileData[slot + 5858] = this.game.selectedIndex;
                    this.tileData[slot + 6969] = -1;
                    this.tileData[slot + 5555] = 0;
                    // Every spawn takes the next value of selectedIndex, so later units get higher
                    // order numbers.
                    ++this.game.selectedIndex;
                    // mark the cells covered by the unit with its negated slot
                    for (int i = row; i < row + this.game.textTable[19][unitType]; ++i) {
                        for (int j = col; j < col + this.game.textTable[18][unitType]; ++j) {
                            // Covered cells hold the negated slot, so a cell value below zero
                            // names its occupant.
                            this.cellFlags3[i][j] = (short)(byte)-slot;
                        }
                    }
                    ++this.game.effectTable[side][1];
                    if (side == this.game.lastState) {
                        this.selectedUnit = -1;
                        if (this.game.mode == 2) {
                            this.map.markArea(this.tileData[slot + 5252], this.tileData[slot + 5353], this.map.damageTable[unitType]);
                        }
                    }
                    this.map.registerUnit(-slot);
                    this.map.refreshSide(side);
                    if (side == this.game.previousState && this.byteTable[this.dataOffsets[94] + unitType] % 3 == 0) {
                        ++this.map.delayCounter[squad];
                    }
                    // A unit spawned wholly outside the view returns true without starting the
                    // view animation.
                    if (col + this.game.textTable[18][unitType] <= this.map.viewCol || row + this.game.textTable[19][unitType] <= this.map.viewRow || col >= this.map.viewCol + 8 || row >= this.map.viewRow + this.map.viewHeight) {
                        return true;
                    }
                    this.animState = 4;
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    final void cancelPlacement() {
        if (this.game.gameState == 1) {
            this.tick = this.game.frameCounter;
            this.saveSettings();
            this.game.gameState = 0;
            this.currentState = -1;
            this.pendingTarget = -1;
            this.mode = -1;
            this.hasDefeatSeen = false;
            this.switchScreen(1, true);
        }
    }

    final void onPointerPressed(final int bonusE, final int bonusF) {
        this.hoverTile = -1;
        this.dragging = false;
        // An open menu closes when the new press lands more than 15 px across or 10 px down from
        // the last one.
        if (this.game.menuState > 0 && (this.bonusE - bonusE < -15 || this.bonusE - bonusE > 15 || this.bonusF - bonusF < -10 || this.bonusF - bonusF > 10)) {
            this.game.menuState = 0;
        }
        this.bonusE = bonusE;
        this.bonusF = bonusF;
        this.clock = 0;
        this.lastTick = 0;
        this.flickVelocityY = 0;
        this.flickStartY = 0;
        this.flickVelocityX = 0;
        this.flickStartX = 0;
        this.dragAxis = -1;
        this.homeX = this.cursorCol;
        this.columnLock = this.cursorTileY;
        if (this.game.gameState == 1 && this.mode == -1) {
            if (this.map.viewCol + 8 == this.map.mapWidth) {}
            // Cells are 30 px wide. The row uses the same bottom alignment as setupScene, with 20
            // px rows.
            this.hoverTile = (this.cursorCol = (byte)BattleAi.clamp((bonusE + 0) / 30 + this.map.viewCol, 0, this.map.mapWidth - 1));
            this.frameIndex = (this.cursorTileY = (byte)BattleAi.clamp((((this.map.viewRow + this.map.viewHeight == this.map.mapHeight) ? ((20 - (this.game.gridOffsetsActive ? ((int)GameScreen.screenWidth) : (GameScreen.screenWidth - 15 - 15)) % 20) % 20) : 0) + bonusF - (this.game.gridOffsetsActive ? 0 : 15)) / 20 + this.map.viewRow, 0, this.map.mapHeight - 1));
            if (this.selectedUnit >= 0) {
                // pressing inside the unit being placed keeps its position
                if (this.cursorCol >= this.homeX && this.cursorCol < this.homeX + this.game.textTable[18][this.selectedUnit] && this.cursorTileY >= this.columnLock && this.cursorTileY < this.columnLock + this.game.textTable[19][this.selectedUnit]) {
                    this.cursorCol = this.homeX;
                    this.cursorTileY = this.columnLock;
                } else {
                    this.cursorCol = (byte)Math.max(this.cursorCol - this.game.textTable[18][this.selectedUnit] / 2, 0);
                    this.cursorTileY = (byte)Math.max(this.cursorTileY - this.game.textTable[19][this.selectedUnit] / 2, 0);
                }
            }
        }
        // Presses inside the two excluded corner regions are ignored.
        if ((bonusE >= this.bounds[2][10] || bonusF < this.bounds[1][10]) && (bonusE < this.bounds[0][11] || bonusF < this.bounds[1][11])) {
            switch (this.game.gameState) {
                case 1: {
                    if (this.mode == -1) {
                        int i;
                        for (i = 0; i < 4; ++i) {
                            // The first three listed buttons switch mode. The fourth only stops
                            // the search, so edge scrolling is skipped.
                            if (bonusE >= this.bounds[0][this.byteTable[this.dataOffsets[66] + i]] && bonusE < this.bounds[0][this.byteTable[this.dataOffsets[66] + i]] + this.bounds[2][this.byteTable[this.dataOffsets[66] + i]] && bonusF >= this.bounds[1][this.byteTable[this.dataOffsets[66] + i]] && bonusF < this.bounds[1][this.byteTable[this.dataOffsets[66] + i]] + this.bounds[3][this.byteTable[this.dataOffsets[66] + i]]) {
                                if (i < 3) {
                                    this.setMode(this.byteTable[this.dataOffsets[66] + i]);
                                    break;
                                }
                                break;
                            }
                        }
                        if (i >= 4) {
                            int j;
                            for (j = 2; j <= 8; j += 2) {
                                if (bonusE >= this.bounds[0][j] && bonusE < this.bounds[0][j] + this.bounds[2][j] && bonusF >= this.bounds[1][j] && bonusF < this.bounds[1][j] + this.bounds[3][j]) {
                                    break;
                                }
                            }
                            // Edge scrolling applies only if no toolbar button 2 to 8 was hit, or
                            // the hit one is inactive, and a unit is being placed.
                            if ((j > 8 || ((j != 8 || this.unitLists[0][50] <= 0) && (j != 2 || this.actionPoints <= 0) && (j != 4 || this.actionPoints <= 1 || !this.armed))) && this.selectedUnit >= 0) {
                                if (bonusE < this.bonusA) {
                                    this.setMode((byte)4);
                                } else if (bonusF < this.bonusB) {
                                    this.setMode((byte)2);
                                } else if (bonusE > this.bonusC) {
                                    this.setMode((byte)6);
                                } else if (bonusF > this.bonusD) {
                                    this.setMode((byte)8);
                                }
                            }
                        }
                        break;
                    }
                    for (int k = 0; k < 12; ++k) {
                        // Mask 0x154 has bits 2, 4, 6 and 8 set, so only those four areas react
                        // here.
                        if ((0x154 >> k & 0x1) != 0x0 && bonusE >= this.bounds[0][k] && bonusE < this.bounds[0][k] + this.bounds[2][k] && bonusF >= this.bounds[1][k] && bonusF < this.bounds[1][k] + this.bounds[3][k]) {
                            this.setMode((byte)k);
                            break;
                        }
                    }
                    break;
                }
                case 0: {
                    for (int l = 0; l < 12; ++l) {
                        if ((0x154 >> l & 0x1) != 0x0 && bonusE >= this.bounds[0][l] && bonusE < this.bounds[0][l] + this.bounds[2][l] && bonusF >= this.bounds[1][l] && bonusF < this.bounds[1][l] + this.bounds[3][l]) {
                            this.setMode((byte)l);
                            break;
                        }
                    }
                    // pendingAction 2 moves the cursor to the first visible entry, and 8 moves it
                    // to the last.
                    if (this.game.pendingAction == 2) {
                        this.cursor = this.scrollOffset2;
                    }
                    if (this.game.pendingAction == 8) {
                        this.cursor = this.scrollOffset2 + this.columnCount - 1;
                        break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * actionPoints becomes the largest table value over side 0's units. canRetreat drops to 0 if
     * any unit has a non-negative table entry greater than its own byte.
     */
    final void refreshUnitStats() {
        this.actionPoints = 0;
        this.canRetreat = 1;
        for (int i = 0; i < this.unitLists[0][50]; ++i) {
            if (this.byteTable[this.dataOffsets[58] + this.tileData[this.unitLists[0][i] + 2323]] > this.actionPoints) {
                this.actionPoints = this.byteTable[this.dataOffsets[58] + this.tileData[this.unitLists[0][i] + 2323]];
            }
            if (this.byteTable[this.dataOffsets[52] + this.tileData[this.unitLists[0][i] + 2323]] >= 0 && this.byteTable[this.dataOffsets[52] + this.tileData[this.unitLists[0][i] + 2323]] > this.tileData[this.unitLists[0][i] + 2323]) {
                this.canRetreat = 0;
            }
        }
    }

    final void onPointerDragged(final int px, final int py) {
        // a drag starts only after the pointer moved 10 pixels away from the press
        if (!this.dragging && Math.abs(this.bonusE - px) < 10 && Math.abs(this.bonusF - py) < 10) {
            return;
        }
        if (this.game.menuState < 7) {
            this.game.menuState = 0;
        }
        this.dragging = true;
        this.game.pendingAction = -1;
        switch (this.game.gameState) {
            case 1: {
                if (this.mode != -1) {
                    this.setMode((byte)(-1));
                    if (this.dragAxis == -1 && (Math.abs(this.bonusF - py) >= 10 || Math.abs(this.bonusE - px) >= 10)) {
                        // Ties go to the vertical axis (0).
                        this.dragAxis = ((Math.abs(this.bonusF - py) >= Math.abs(this.bonusE - px)) ? (byte)0 : 1);
                    }
                    if (this.dragAxis != -1) {
                        // clock counts steps moved: vertical by the row step and horizontal by 30
                        // px columns.
                        this.clock = ((this.dragAxis == 0) ? ((this.bonusF - py) / (this.altMode ? BattleScreen.platformId : 10)) : ((px - this.bonusE) / 30));
                        return;
                    }
                    return;
                } else {
                    // The top 15 px are excluded when layoutVariant is 0.
                    final int clampedY = BattleAi.clamp(py, (this.game.layoutVariant == 0) ? 15 : 0, GameScreen.screenWidth - 1);
                    if (this.map.viewCol + 8 == this.map.mapWidth) {}
                    this.cursorCol = (byte)BattleAi.clamp((px + 0) / 30 + this.map.viewCol, 0, this.map.mapWidth - 1);
                    this.cursorTileY = (byte)BattleAi.clamp((((this.map.viewRow + this.map.viewHeight == this.map.mapHeight) ? ((20 - (this.game.gridOffsetsActive ? ((int)GameScreen.screenWidth) : (GameScreen.screenWidth - 15 - 15)) % 20) % 20) : 0) + clampedY - (this.game.gridOffsetsActive ? 0 : 15)) / 20 + this.map.viewRow, 0, this.map.mapHeight - 1);
                    // While a unit is placed, the scroll zones widen by 30 px across and 40 px
                    // down.
                    if (this.map.viewCol > 0 && px < this.bonusA + ((this.selectedUnit >= 0) ? 30 : 0) && (this.selectedUnit >= 0 || this.actionIndex >= 0)) {
                        this.setMode((byte)4);
                    } else if (this.map.viewRow > 0 && clampedY < this.bonusB + ((this.selectedUnit >= 0) ? 40 : 0) && (this.selectedUnit >= 0 || this.actionIndex >= 0)) {
                        this.setMode((byte)2);
                    } else if (this.map.viewCol + 8 < this.map.mapWidth && px > this.bonusC - ((this.selectedUnit >= 0) ? 30 : 0) && (this.selectedUnit >= 0 || this.actionIndex >= 0)) {
                        this.setMode((byte)6);
                    } else if (this.map.viewRow + GameScreen.rowCount < this.map.mapHeight && clampedY > this.bonusD - ((this.selectedUnit >= 0) ? 40 : 0) && (this.selectedUnit >= 0 || this.actionIndex >= 0)) {
                        this.setMode((byte)8);
                    } else {
                        this.setMode((byte)(-1));
                        if (this.game.menuState < 7 && this.selectedUnit < 0) {
                            // Flick speed is about half the distance in cells, rounded away from
                            // zero; e.g. a 45 px move left gives (3 + 1) / 2 = 2.
                            this.flickVelocityX = ((this.bonusE - px) / 15 + ((this.bonusE - px > 0) ? 1 : -1)) / 2;
                            final int rowDelta = (this.bonusF - clampedY) / 10;
                            this.flickVelocityY = (((this.bonusF - clampedY > 0) ? 1 : -1) + rowDelta) / 2;
                        } else if (this.selectedUnit < 0 && this.cellHeight == 0 && !this.needsRedraw && (Math.abs(this.bonusE - px) >= 10 || Math.abs(this.bonusF - clampedY) >= 10)) {
                            this.autoScrollNeeded = true;
                        }
                    }
                    if (this.selectedUnit >= 0) {
                        this.cursorCol = (byte)Math.max(this.cursorCol - this.game.textTable[18][this.selectedUnit] / 2, 0);
                        this.cursorTileY = (byte)Math.max(this.cursorTileY - this.game.textTable[19][this.selectedUnit] / 2, 0);
                        // A unit that touches the cell next to the right or bottom view edge
                        // scrolls the map that way.
                        if (this.map.viewCol + 8 < this.map.mapWidth && this.cursorCol + this.game.textTable[18][this.selectedUnit] - 1 >= this.map.viewCol + 8 - 1 - 1) {
                            this.setMode((byte)6);
                        } else if (this.map.viewRow + GameScreen.rowCount < this.map.mapHeight && this.cursorTileY + this.game.textTable[19][this.selectedUnit] - 1 >= this.map.viewRow + this.map.viewHeight - 1 - 1) {
                            this.setMode((byte)8);
                        }
                        // The unit is then kept fully inside the view.
                        this.cursorCol = (byte)Math.min(this.cursorCol, this.map.viewCol + 8 - this.game.textTable[18][this.selectedUnit]);
                        this.cursorTileY = (byte)Math.min(this.cursorTileY, this.map.viewRow + this.map.viewHeight - this.game.textTable[19][this.selectedUnit]);
                        return;
                    }
                    if (this.actionIndex >= 0) {
                        this.countNearbyUnits();
                        return;
                    }
                    return;
                }
            }
            case 0: {
                this.setMode((byte)(-1));
                final int stateFlag = ((this.byteTable[this.dataOffsets[89] + (this.currentState >> 3)] & 1 << (this.currentState & 7)) != 0) ? 1 : 0;
                if (this.dragAxis == -1 && (Math.abs(this.bonusF - py) >= 10 || Math.abs(this.bonusE - px) >= 10)) {
                    this.dragAxis = ((Math.abs(this.bonusF - py) >= Math.abs(this.bonusE - px)) ? (byte)0 : 1);
                }
                if (this.dragAxis != -1) {
                    this.clock = ((this.dragAxis == 0) ? ((this.bonusF - py) / ((stateFlag == 0) ? BattleScreen.rowStep : BattleScreen.platformId)) : ((px - this.bonusE) / 30));
                    return;
                }
                break;
            }
        }
    }

    final void centerViewport() {
        final byte oldCol = this.map.viewCol;
        final byte oldRow = this.map.viewRow;
        // The view is 8 columns wide, so the cursor sits 4 columns from the left; e.g. cursor 10
        // on a 20-wide map gives viewCol 6. Both axes clamp to the map bounds.
        this.map.viewCol = (byte)BattleAi.clamp(this.cursorCol - 4, 0, this.map.mapWidth - 8);
        this.map.viewRow = (byte)BattleAi.clamp(this.cursorTileY - this.map.viewHeight / 2, 0, this.map.mapHeight - this.map.viewHeight);
        // The grid is scrolled by the actual change, which is 0 when clamped at an edge.
        this.scrollGrid(this.map.viewCol - oldCol, this.map.viewRow - oldRow);
        this.animState = 4;
    }
}
