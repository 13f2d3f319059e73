/*
 * Draws the battle map, units and several menu panels into one of the off-screen Graphics buffers,
 * and keeps the lists of unit groups. Most drawing ends in drawSprite, which reads one column of
 * gameHost.textTable: row 0 gives the shape or image type, rows 1 to 4 the position and size, and
 * row 5 the palette colour. Menu rows are drawn by calling drawSlot, drawMenuItemSmall or
 * drawActionItem once for each element. With command 15 these methods instead store hit rectangles
 * in boundsTable. Shared fields carry state between calls: activeSlot picks the target buffer, and
 * barWidth passes a clipped width into drawSprite. Map visibility is tested on bit-packed rows,
 * where column c of a row is bit c&31 of word c>>5.
 */
package com.jalrorel.game.artofwar2.battle3;
import com.jalrorel.game.artofwar2.Assets;
import com.jalrorel.game.artofwar2.Graphics;
import java.util.Vector;

public final class BattleScreen{
    byte animTimer;
    /**
     * Compared with unit ids in drawUnitAt to mark the chosen unit; its negation is used as a unit
     * index into cellData by the action menu.
     */
    short scrollX;
    short activeEffect;
    boolean placementAllowed;
    int healthBarX;
    int healthBarY;
    /**
     * Clipped width used by drawSprite in place of the table width, but only for sprite ids 1397
     * to 1402; callers set it just before the draw.
     */
    int barWidth;
    int healthFrame;
    boolean canRetreat;
    boolean dragging;
    int dragStartX;
    int dragStartY;
    int dragDeltaX;
    int dragDeltaY;
    /**
     * One corner column of the selection rectangle; curX is the other corner, and cooldown and
     * curY give the rows. A negative value turns the selection test off.
     */
    byte attackCharge;
    int currentSide;
    int cursorIndex;
    int optionCount;
    int panelMode;
    int panelX;
    int lastGridFrame;
    int halfWidth;
    int halfHeight;
    MapState mapState;
    TextPanel renderer;
    byte cooldown;
    int activeRow;
    boolean ignoreCamera;
    int cursorAnchorX;
    int cursorAnchorY;
    int statusCode;
    int panelY;
    boolean reinforceReady;
    int panelWidth;
    int panelHeight;
    private byte savedSlot;
    int stage;
    int option;
    byte curX;
    byte curY;
    /**
     * Counts for each cursor position; the menu shows its increment control only below 50 and its
     * decrement control only above 0.
     */
    byte[] ammoCounts = new byte[5];
    byte[] unitLevels = new byte[6];
    /**
     * Entries 10 to 13 are animation timers passed to placeUnit for the menu arrows; a negative
     * entry hides the animated form.
     */
    byte[] cooldowns = new byte[16];
    byte[] buffTimers = new byte[7];
    byte[] frameTable = new byte[16];
    /**
     * Index into sprites choosing which buffer drawSprite paints into.
     */
    byte activeSlot;
    private boolean drawing;
    /**
     * Pivot x for the skew and scale applied in drawSprite; any value of -1000 or less turns that
     * transform off.
     */
    private int pendingEffect;
    private byte effectParam;
    /**
     * Holds String[] entries. containsName matches on element 0; indexOfName matches on element 1
     * and returns element 0 parsed as an int.
     */
    private Vector messageQueue;
    GameLoop gameHost;
    private byte[] dataBytes;
    private short[] dataOffsets;
    private short[] dataCosts;
    private short[] costOffsets;
    private Graphics[] sprites;
    /**
     * Flat per-unit table: each property sits in its own block at a fixed offset and is indexed by
     * unit id. Ids 1 to 100 fall into blocks of 50, and (id-1)/50 gives the side.
     */
    private byte[] cellData;
    /**
     * Each row holds up to 50 unit ids, with the count stored at index 50.
     */
    private byte[][] dataRows;
    private byte[][] dataTimers;
    /**
     * Indexed [row][column], with 11 columns and GameLoop.rowCount+2 rows; -1 marks a cell with no
     * source after a shift.
     */
    private byte[][] dataGrid;
    private byte[][] dataAux;
    /**
     * Map occupancy indexed [row][column]: 0 is free, positive ids are drawn per cell, and
     * negative ids are drawn only at their anchor cell.
     */
    private short[][] cellGrid;
    /**
     * Rows 0 to 3 hold x, y, width and height for each button slot, filled by the command-15
     * branches of the menu methods.
     */
    int[][] boundsTable;
    byte lastHoverType;
    boolean isDefaultMode;

    // Checks that every cell of the footprint is empty and visible on the map.
    private boolean isAreaFree(int x, int y, int id) {
            // The footprint height comes from textTable row 19 and its width from row 18. For
            // example, a 2-by-1 footprint at x=5, y=3 tests cellGrid[3][5] and cellGrid[3][6].
            for(int row=y; row<gameHost.textTable[19][id]+y; row++) {
                    for(int col=x; col<gameHost.textTable[18][id]+x; col++) {
                            // A cell fails if it is occupied or not visible. In mode 0 or 1, both
                            // layer bits must be set; in mode 2 the tileMap bit must be set; above
                            // mode 2 only occupancy is tested.
                            if(cellGrid[row][col] != 0 || gameHost.mode < 2 && ((gameHost.layerBits[0][col>>5][row]>>(col&0x1f)&1) == 0
                                    || (gameHost.layerBits[1][col>>5][row]>>(col&0x1f)&1) == 0)
                                    || gameHost.mode == 2 && (gameHost.tileMap[col>>5][row]>>(col&0x1f)&1) == 0) {
                                    return false;
                            }
                    }
            }
            // Even a fully free footprint reports false unless placementAllowed is set.
            return placementAllowed;
    }

    private boolean containsName(String name) {
            // A null name matches nothing, so the loop is skipped.
            if (name == null) return false;
            int count = messageQueue.size();
            for(int i=0; i <count; i++) {
                    if(name.equals(((String[])messageQueue.elementAt(i))[0])) return true;
            }
            return false;
    }

    private int indexOfName(String name) {
            int count = messageQueue.size();
            int result = -1;
            // Returns the parsed id of the first match only, or -1 when nothing matches. The name
            // must not be null, because equals is called on it.
            for(int i=0; i <count; i++) {
                    String[] entry = (String[])messageQueue.elementAt(i);
                    if(name.equals(entry[1])) {
                            result = Integer.parseInt(entry[0]);
                            break;
                    }
            }
            return result;
    }

    private void setMode(byte type) {
            // Clears isDefaultMode only when the type changes, so repeated calls with the same
            // type keep the current flag.
            if(lastHoverType != type) {
                    isDefaultMode = false;
                    lastHoverType = type;
            }
    }

    private void drawGrid(int a) {
            int l;
            // The previous buffer is saved so that the grid can be drawn into buffer 2 and the
            // caller's target restored at the end.
            savedSlot = activeSlot;
            activeSlot = 2;
            // While gameHost.animating is set, every position in this method is shifted by the
            // touch offset.
            placeGroup(a, (gameHost.animating?gameHost.touchX:0)-15, (gameHost.animating?gameHost.touchY:0)-10);
            // Despite the names, startY is the first map column and maxX is the first map row of a
            // window of halfWidth*2 rows by halfHeight*2 columns around the map base point.
            int startY = mapState.baseX+4-halfWidth;
            int maxX = mapState.baseY+mapState.areaHeight/2-halfHeight;
            for(int j=0; j<halfWidth*2; j++) {
                    if(maxX+j >= 0 && maxX+j <mapState.height) {
                            for(int mad=0; mad<halfHeight*2; mad++) {
                                    // The column must lie inside mapWidth and the cell must be
                                    // visible: the layer-0 bit is checked in modes below 2 and the
                                    // tileMap bit in mode 2.
                                    if(startY+mad >= 0 && startY+mad < mapState.mapWidth
                                            && (gameHost.mode >= 2 || (gameHost.layerBits[0][startY+mad>>5][maxX+j]>>(startY+mad&0x1f)&1) != 0)
                                            && (gameHost.mode != 2 || (gameHost.tileMap[startY+mad>>5][maxX+j]>>(startY+mad&0x1f)&1) != 0)) {
                                            short id = this.cellGrid[maxX+j][startY+mad];
                                            // Positive ids add the layer-1 check and pick a group
                                            // from the per-unit table, plus 4 for each block of
                                            // 50. For example, id 51 gives (51-1)/50 = 1, so 4 is
                                            // added.
                                            if(id >= 1 && id <= 100) {
                                                    if(gameHost.mode >= 2 || (gameHost.layerBits[1][startY+mad>>5][maxX+j]>>(startY+mad&0x1f)&1) != 0) {
                                                            l = dataBytes[dataOffsets[57]+cellData[id+2323]]+2047;
                                                            // Window indices map to local coordinates: column
                                                            // offset mad becomes x = mad-105 and row offset j
                                                            // becomes y = j-70.
                                                            placeGroup(l+((id-1)/50)*4, mad-90-15+(gameHost.animating?gameHost.touchX:0), j-60-10+(gameHost.animating?gameHost.touchY:0));
                                                    }
                                            } else if(-id >= 1 && -id <= 100 && (cellData[-id+6060]>>1&1) != 0 && cellData[-id+5252] == startY+mad && cellData[-id+5353] == maxX+j) placeGroup(2047+((-id-1)/50)*4, mad-90-15+(gameHost.animating?gameHost.touchX:0), j-60-10+(gameHost.animating?gameHost.touchY:0));
                                    }
                            }
                    }
            }
            // Stores the frame on which the grid was last drawn.
            lastGridFrame = gameHost.frameCounter;
            activeSlot = savedSlot;
    }

    private void drawUnitAt(int id, int tx, int ty) {
            // The screen position is the tile coordinate plus per-unit pixel offsets taken from
            // two cellData blocks.
            int posX = tx + this.cellData[id + 202];
            int posY = ty + this.cellData[id + 303];
            // This marker is drawn only for a unit that has a positive value in that block,
            // belongs to the current phase's block of 50 ids, and has the low flag bit set.
            if(cellData[id+1616] > 0 && id > gameHost.phase*50 && id <= (gameHost.phase+1)*50 && (cellData[id+2929]&1) != 0) {
                    placeGroup(3-dataBytes[dataOffsets[57]+cellData[id+2323]]+1811, posX-90, posY-60);
            }
            int t;
            // Values of 10 or more map straight to entry 231+(v-10), so 12 gives 233. Smaller
            // values come from mapState.getTile, plus 8 in one flagged case, plus a per-unit
            // offset.
            if(cellData[id+1414] >= 10) {
                    t = cellData[id+1414]+231-10;
            } else {
                    t = mapState.getTile((int)cellData[id+2323], (int)cellData[id+1414])
                            +((1<<cellData[id+2323]&0xf) != 0 && cellData[id+1414] == 0 && (cellData[id+2828]&7) != 0?8:0)
                            +cellData[id+404];
            }
            // l is the number of frames in the entry, from its first index (row 11) to its last
            // index (row 12).
            int l = gameHost.spriteTable[12][t]-gameHost.spriteTable[11][t]+1;
            int inSelection = 0;
            // A unit of the current phase is selected when its column lies between attackCharge
            // and curX and its row lies between cooldown and curY. For example, attackCharge=2 and
            // curX=5 cover columns 2 through 5.
            if(attackCharge >= 0 && id > this.gameHost.phase*50 && id <= (this.gameHost.phase+1)*50 && Math.min(attackCharge,curX) <= cellData[id+0] && Math.max(attackCharge,curX) >= cellData[id+0]&&
            Math.min(cooldown,curY) <= cellData[id+101] && Math.max(cooldown,curY) >= cellData[id+101])  {
                    inSelection = 1;
            }
            // A stored frame past the end of the entry falls back to frame 0, so the index always
            // stays inside the entry.
            int frame = gameHost.spriteTable[11][t]+(cellData[id+1313]<l?cellData[id+1313]:(byte)0);
            applyTileEffects(id, (int)this.gameHost.spriteTable[13][frame], posX + (int)this.gameHost.textTable[15][frame], posY + (int)this.gameHost.textTable[16][frame], id >= 51);
            if(cellData[id+1616] > 0 && (id-1)/50 == gameHost.phase && ((cellData[id+2929]&1) != 0 || scrollX == id || inSelection != 0)) {
            		placeGroup((dataBytes[dataOffsets[42]+cellData[id+2323]]-30)/12+1854, posX-90, posY-60);
            		// With a maximum M the bar spans ((M-30)/12)*2+12 pixels, scaled by the
            		// current value. For M=54 and a current value of 27, the span is 16 and
            		// barWidth is 16*27/54 = 8.
            		barWidth = ((dataBytes[dataOffsets[42]+cellData[id+2323]]-30)/12*2+12)*cellData[id+1616] / dataBytes[dataOffsets[42]+cellData[id+2323]];
            		// This picks one of three sprites: a current value of 27 against M=54 gives
            		// 26*3/54 = 1, so sprite 1398 is drawn.
            		healthFrame = (cellData[id+1616]-1)*3/dataBytes[dataOffsets[42]+cellData[id+2323]];
            		drawSprite(1399-healthFrame, healthBarX, healthBarY);
            }
            if(cellData[id+1616] > 0) {
                    if(scrollX == id && activeEffect >= 0) {
                            placeUnit(activeEffect, posX, posY, Math.max(animTimer, 0), -1);
                    }
                    if(inSelection != 0) {
                            placeUnit(((1<<cellData[id+2323]&0x403f)==0?1:0)+253, posX, posY, Math.max(this.animTimer, 0), -1);
                    }
            }
    }

    private void drawSlot(int command, int textId, int button, int mode, int cursorId) {
        // Two-level lookup: the side's level entry (offset side*2+96) plus cursorIndex indexes the
        // side's item list (offset side*2+95). Later cases use the resulting item and its
        // spawnData id.
        int item = dataBytes[dataOffsets[this.currentSide*2+95]+ dataBytes[dataOffsets[this.currentSide*2+96] + unitLevels[currentSide]]+ cursorIndex];
        byte id = mapState.spawnData[item];
        switch (command) {
            default:
                break;
            case 0:
                // The two arrow controls appear only when the cursor can move that way. textId 0
                // draws the static form; any other textId draws the animated form with its timer.
                if(cursorIndex > 0) {
                        if(textId == 0) {
							this.placeGroup(button, mode, cursorId);
                        } else if(cooldowns[10] >= 0) {
							this.placeUnit(button, mode, cursorId, this.cooldowns[10], -1);
                        }
                }
                break;
            case 1:
                if(cursorIndex < this.optionCount-1) {
                        if(textId == 0) {
							this.placeGroup(button, mode, cursorId);
                        } else if(cooldowns[11] >= 0) {
							this.placeUnit(button, mode, cursorId, this.cooldowns[11], -1);
                        }
                }
                break;
            case 2:
                // The increment and decrement controls are shown only inside the 0 to 50 count
                // range.
                if(this.ammoCounts[cursorIndex] < 50) {
                        if(textId == 0) {
							this.placeGroup(button, mode, cursorId);
                        } else if(cooldowns[12] >= 0) {
							this.placeUnit(button, mode, cursorId, this.cooldowns[12], -1);
                        }
                }
                break;
            case 3:
                if(this.ammoCounts[cursorIndex] > 0) {
                        if(textId == 0) {
							this.placeGroup(button, mode, cursorId);
                        } else if(cooldowns[13] >= 0) {
							this.placeUnit(button, mode, cursorId, this.cooldowns[13], -1);
                        }
                }
                break;
            case 4:
            	item += 49;
            	TextPanel.queueSprite(mode, cursorId, 1, item);
                break;
            case 5:
                    this.placeGroup(this.buffTimers[dataBytes[dataOffsets[this.currentSide*2+95]+ dataBytes[dataOffsets[this.currentSide*2+96] + unitLevels[currentSide]]+ cursorIndex]]+button, mode, cursorId);
                break;
            case 6:
                TextPanel.queueString(mode, cursorId, 1, ""+(int)this.ammoCounts[cursorIndex], -1);
                break;
            case 7:
                TextPanel.queueString(mode, cursorId, 1, ""+(int)this.dataAux[4][id], -1);
                break;
            case 8:
                TextPanel.queueString(mode, cursorId, 1, ""+(int)this.dataAux[2][id], -1);
                break;
            case 9:
                TextPanel.queueString(mode, cursorId, 1, ""+(10-this.dataAux[0][id]), -1);
                break;
            case 10:
                // The cost is scaled by tenths using integer division, so a cost of 25 at scale 12
                // shows 300/10 = 30.
                TextPanel.queueString(mode, cursorId, 1, ""+this.dataCosts[id+this.costOffsets[5]]*this.mapState.costScale[0]/10, -1);
                break;
            case 11:
                // The fill bar is shown only when the cursor equals the stored position for the
                // selected unit.
                if(cursorIndex == cellData[-scrollX+6868]) {
                    if(textId == 0) {
                        this.placeGroup(button, mode, cursorId);
                    } else {
                        int l = 0;
                        // capacity must be non-zero, because the filled width divides by it.
                        int capacity = dataBytes[id+dataOffsets[42]]*this.mapState.playerCost[dataBytes[dataOffsets[94]+cellData[-scrollX+5656]]]/10;
                        // filled is the fill scaled to 52 pixels, drawn as segments whose width w
                        // is the table width of sprite 1402. For example, filled=30 and w=8 draw
                        // three full segments at offsets 0, 8 and 16, then one of width 6 at
                        // offset 24.
                        int filled = cellData[-scrollX+6565]*52/capacity;
                        // Full segments first, then the remainder as a partial one.
                        for(; l < filled/((int)this.gameHost.textTable[3][1402]&255); l++) {
                            barWidth = ((int)this.gameHost.textTable[3][1402]&255);
                            drawSprite(button, barWidth*l+mode, cursorId);
                        }

                        this.barWidth = filled%((int)this.gameHost.textTable[3][1402]&255);
                        // drawSprite uses barWidth only for ids 1397 to 1402, so the clipping
                        // takes effect only when button is in that range.
                        drawSprite(button, l*((int)this.gameHost.textTable[3][1402]&255)+mode, cursorId);
                    }
                }
                break;
            case 15:
                // Maps the element index to a boundsTable slot. Commands 12 to 14, and any value
                // above 15, match no case and do nothing.
                int cmdId;
            	if(textId == 0) {
            		cmdId = 4;
            	} else if(textId == 1) {
            		cmdId = 6;
            	} else if(textId == 2) {
            		cmdId = 2;
            	} else if(textId == 3) {
            		cmdId = 8;
            	} else if(textId == 4) {
            		cmdId = 1;
            	} else if(textId == 5) {
            		cmdId = 0;
            	} else if(textId == 6) {
            		cmdId = 3;
            	} else {
            		cmdId = 5;
            	}

            	this.boundsTable[0][cmdId] = mode;
            	this.boundsTable[1][cmdId] = cursorId;
            	// Width and height come from table rows 3 and 4 of the button sprite, so the hit
            	// area matches the drawn image size.
            	this.boundsTable[2][cmdId] = this.gameHost.textTable[3][button];
            	this.boundsTable[3][cmdId] = this.gameHost.textTable[4][button];
            	break;
        }
    }

    // Draws a line at double scale; horizontal and vertical lines get a second pass to look thicker.
    private static void drawThickLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        x1 <<= 1;
        x2 <<= 1;
        y1 <<= 1;
        y2 <<= 1;
        // Only lines that are neither horizontal nor vertical are drawn once; a line where x or y
        // is constant takes one of the two branches below.
        if(x1 != x2 && y1 != y2) {
            graphics.drawLine(x1, y1, x2, y2);
        } else if(Math.abs(x1 - x2) > Math.abs(y1 - y2)) {
            // For the horizontal case, (1,2)-(4,2) becomes (2,4)-(8,4). This draws (2,5)-(9,5) and
            // then (2,4)-(9,4), so the line is two pixels thick and one pixel longer.
            graphics.drawLine(x1, y1 + 1, x2 + 1, y2 + 1);
            ++x2;
            graphics.drawLine(x1, y1, x2, y2);
        } else {
            graphics.drawLine(x1 + 1, y1, x2 + 1, y2 + 1);
            ++y2;
            graphics.drawLine(x1, y1, x2, y2);
        }

    }

    private static void loadAsset(int index) {
        // Any exception from loading is discarded, so the caller gets no sign that the load
        // failed.
        try {
            Assets.load("aow2m" + index);
        } catch(Exception e) {}
    }

    private void moveUnits(int a,int b) {
                // An empty source row leaves row b unchanged; otherwise row b is cleared and then
                // replaced.
                if(dataRows[a][50] > 0) {
                        clearSlot(b);
                        for(int j=0; j<dataRows[a][50]; j++) {
                                if(b > 0) {
                                        // For a target row above 0, each unit is first removed
                                        // from every other row 1 to 4 it is flagged in. The flag
                                        // bit is cleared, and the entries after it in that row
                                        // shift left by one. The count is then reduced.
                                        for(int m1=1; m1<5; m1++) if((cellData[dataRows[a][j]+2929]&1<<m1) != 0) {
                                                cellData[dataRows[a][j]+2929] &= ~(1<<m1);
                                                for(int m2=0; m2<dataRows[m1][50]; m2++) if(dataRows[m1][m2] == dataRows[a][j]) {
                                                        while(m2<dataRows[m1][50]-1) {
                                                                dataRows[m1][m2] = dataRows[m1][m2+1];
                                                                m2++;
                                                        }
                                                        dataRows[m1][50]--;
                                                        break;
                                                }
                                        }
                                }
                                dataRows[b][j] = dataRows[a][j];
                                // Bit b of the unit's flag records its membership, which the
                                // removal loop above relies on.
                                cellData[dataRows[b][j]+2929] |= 1<<b;
                        }
                        dataRows[b][50] = dataRows[a][50];
                        this.activeRow = Math.max(a, b);
                        // Row 0 skips the removal step, so its units keep any other memberships;
                        // moving into it also clears both flags and recomputes the cost limit.
                        if(b == 0) {
                                reinforceReady = false;
                                canRetreat = false;
                                computeMaxCost();
                        }
                }
        }
    
    private void drawSprite(int id, int x, int y) {
            int type;
            // Ids from 2095 up are drawn only when extra sprites are enabled.
            if(gameHost.extraSpritesEnabled || id < 2095 ) {
                    type = gameHost.textTable[0][id]&255;
                    // Any exception, such as an index outside a table, skips the draw silently.
                    try {
                    	if(pendingEffect > -1000) {
	           				// With a pivot set, y shifts by the distance from the pivot times a
	           				// percentage from the table, and x is scaled about the pivot using the
	           				// sprite centre. For example, a pivot of 100, x=130 and 10 percent add
	           				// 3 to y.
	           				y += (x-pendingEffect)*dataBytes[dataOffsets[14]+32+effectParam]/100;
	   	            		x = pendingEffect+(x-pendingEffect-15+((int) gameHost.textTable[3][id]&255)/2)*dataBytes[dataOffsets[14]+effectParam]/100-((int) gameHost.textTable[3][id]&255)/2+15;
	           			}
                    	int xpos = x+(this.cursorAnchorX+15), ypos = y+(this.cursorAnchorY+10);
                    	// Camera offset is subtracted only while animating, unless ignoreCamera is
                    	// set.
                    	if(gameHost.animating && !ignoreCamera) {
                    		xpos -= gameHost.touchX;
                    		ypos -= gameHost.touchY;
                    	}
                        switch(type) {
                                case 43:
                                	// Types 43 to 46 are plain shapes coloured from palette row 5:
                                	// a thick line, a filled rectangle, an outline, and a filled
                                	// rectangle with every value multiplied by 4.
                                	sprites[this.activeSlot].setColor( ColorPalette.palette[gameHost.textTable[5][id]&255]);
                                	drawThickLine(sprites[this.activeSlot], ((int) gameHost.textTable[1][id]&255)+xpos, ((int) gameHost.textTable[2][id]&255)+ypos, ((int) gameHost.textTable[3][id]&255)+xpos, ((int) gameHost.textTable[4][id]&255)+ypos);
                                    break;
                                case 44:
                                	sprites[this.activeSlot].setColor( ColorPalette.palette[gameHost.textTable[5][id]&255]);
                                	fillRectScaled(sprites[this.activeSlot], ((int) gameHost.textTable[1][id]&255)+xpos, ((int) gameHost.textTable[2][id]&255)+ypos, (int) gameHost.textTable[3][id]&255, (int) gameHost.textTable[4][id]&255);
                                    break;
                                case 45:
                                	sprites[this.activeSlot].setColor( ColorPalette.palette[gameHost.textTable[5][id]&255]);
                                	drawRectScaled(sprites[this.activeSlot], ((int) gameHost.textTable[1][id]&255)+xpos, ((int) gameHost.textTable[2][id]&255)+ypos, (int) gameHost.textTable[3][id]&255, (int) gameHost.textTable[4][id]&255);
                                    break;
                                case 46:
                                	sprites[this.activeSlot].setColor( ColorPalette.palette[gameHost.textTable[5][id]&255]);
                                	fillRectScaled(sprites[this.activeSlot], (((int) gameHost.textTable[1][id]&255)<<2)+xpos, (((int) gameHost.textTable[2][id]&255)<<2)+ypos, ((int) gameHost.textTable[3][id]&255)<<2, ((int) gameHost.textTable[4][id]&255)<<2);
                                    break;
                                default:
                                    // Any other type copies a region of an image. Type 8 uses the
                                    // next image while drawing is set, and ids 1397 to 1402 take
                                    // barWidth as their width.
                                    drawImageRegion(sprites[this.activeSlot], gameHost.images[0][type+(type == 8 && this.drawing?1:0)],gameHost.textTable[1][id]&255, gameHost.textTable[2][id]&255,id >= 1397 && id <= 1402?barWidth:(int)gameHost.textTable[3][id]&255,(int)gameHost.textTable[4][id]&255,xpos , ypos, 20);
                                    break;
                            }
                    } catch(Exception e) {
                    }
            }

    }

    private void drawMenuItemSmall(int count, int type, int f, int x, int y) {
    	// Uses the same two-level item lookup as drawSlot; var8 is a second lookup that indexes
    	// the cost and value tables.
    	int id = dataBytes[dataOffsets[this.currentSide*2+95]+ dataBytes[dataOffsets[this.currentSide*2+96] + unitLevels[currentSide]]+ cursorIndex];
    	byte var8 = dataBytes[dataOffsets[93]+id];
    	switch(count) {
    	    case 0:
                if(this.cursorIndex > 0) {
                        if(type == 0) {
                                this.placeGroup(f, x, y);
                        } else if(cooldowns[10] >= 0) {
                                this.placeUnit(f, x, y, this.cooldowns[10], -1);
                        }
                }
    	    	break;
    	    case 1:
                if(this.cursorIndex < this.optionCount-1) {
                        if(type == 0) {
                                this.placeGroup(f, x, y);
                        } else if(cooldowns[11] >= 0) {
                                this.placeUnit(f, x, y, this.cooldowns[11], -1);
                        }
                }
                break;
    	    case 2:
    	    	id += 63;
    	    	TextPanel.queueSprite(x, y, 1, id);
    	    	break;   
    	    case 3:
           		this.placeGroup(frameTable[id]+f, x, y);
           		break;
    	    case 4:
    	    	TextPanel.queueString(x, y, 1, ""+(int)this.dataCosts[var8+this.costOffsets[6]], -1);
    	    	break;
    	    case 5:
    	    	TextPanel.queueString(x, y, 1, ""+(int)dataBytes[var8+dataOffsets[61]], -1);
    	    	break;
    	    case 15:
    	    	// The starting value 4 is always overwritten by the chain below; five slots are
    	    	// used here, against eight in drawSlot.
    	    	int cmdId = 4;
            	if(type == 0) {
            		cmdId = 4;
            	} else if(type == 1) {
            		cmdId = 6;
            	} else if(type == 2) {
            		cmdId = 0;
            	} else if(type == 3) {
            		cmdId = 3;
            	} else {
            		cmdId = 5;
            	}
            	this.boundsTable[0][cmdId] = x;
            	this.boundsTable[1][cmdId] = y;
            	this.boundsTable[2][cmdId] = this.gameHost.textTable[3][f];
            	this.boundsTable[3][cmdId] = this.gameHost.textTable[4][f];
    	    	break;
    	    default:
    	    	break;
    	}
    }
    
    private void shiftGrid(int deltaX, int deltaY) {
            // The loop runs in the direction of the shift, so each source cell is read before it
            // is overwritten. With deltaX=1, column 0 gets old column 1 and column 10 gets -1.
            for(int i=deltaX >= 0?0:11-1; deltaX >= 0 && i < 11 || deltaX < 0 && i >= 0; i += deltaX >= 0?1:-1) {
                    for(int j=deltaY >= 0?0:GameLoop.rowCount+2-1; deltaY >= 0 && j < GameLoop.rowCount+2 || deltaY < 0 && j >= 0; j += deltaY >= 0?1:-1) {
                            if(i+deltaX < 0 || j+deltaY < 0 || i+deltaX >= 11 || j+deltaY >= GameLoop.rowCount+2) {
                                    dataGrid[j][i] = -1;
                            } else {
                                    dataGrid[j][i] = dataGrid[j+deltaY][i+deltaX];
                            }
                    }
            }
            // Each of the 50 tracked entries moves opposite to the shift. An entry that leaves the
            // 11-by-(rowCount+2) area is dropped by setting rows 1 and 6 to -1.
            for(int i=0; i<50; i++) {
                    if(dataTimers[1][i] != -1) {
                            dataTimers[2][i] -= deltaX;
                            dataTimers[3][i] -= deltaY;
                            if(dataTimers[2][i] < 0 || dataTimers[3][i] < 0 || dataTimers[2][i] >= 11 || dataTimers[3][i] >= GameLoop.rowCount+2) dataTimers[6][i] = dataTimers[1][i] = -1;
                    }
            }
    }

    private void drawActionItem(int count, int type, int f, int x, int y) {
                    switch(count) {
                            case 0:
                                    // The arrows appear only when the selected unit's stored
                                    // position is negative and findFreeSlot finds a slot in that
                                    // direction (-1 or +1).
                                    if(cellData[-scrollX+6868] < 0 && findFreeSlot(cursorIndex, -1) >= 0) {
                                            if(type == 0) {
                                                    placeGroup(f, x, y);
                                            } else if(cooldowns[10] >= 0) {
                                                    placeUnit(f, x, y, cooldowns[10], -1);
                                            }
                                    }
                                    break;
                            case 1:
                                    if(cellData[-scrollX+6868] < 0 && findFreeSlot(cursorIndex, 1) >= 0) {
                                            if(type == 0) {
                                                    placeGroup(f, x, y);
                                            } else if(cooldowns[11] >= 0) {
                                                    placeUnit(f, x, y, cooldowns[11], -1);
                                            }
                                    }
                                    break;
                            case 2:
                                    // This is a two-pass element: the first pass records the text
                                    // origin, and the second computes the size and lays out the
                                    // text once, because dragging is then cleared.
                                    if(this.dragging) {
                                            if(type == 0) {
                                                    dragStartX = x;
                                                    dragStartY = y;
                                            } else {
                                                    dragDeltaX = x-dragStartX;
                                                    dragDeltaY = y-dragStartY;
                                                    renderer.layoutTextRow(dragStartX, dragStartY, dragDeltaX, dragDeltaY, 1, cursorIndex+61, 1 );
                                                    this.dragging = false;
                                            }
                                    }
                    				// Every second-pass call draws the laid-out lines. With the
                    				// system font, the indicators show when lines remain below or
                    				// above the visible range.
                    				if(type == 1) {
                    					renderer.drawLines(sprites[this.activeSlot]);
                    					if(BitmapFont.useSystemFont) {
                    						if(this.renderer.totalLines > this.renderer.visibleCount +this.renderer.firstVisible) placeGroup(1999, 87, this.dragStartY -16);
                    						if(this.renderer.firstVisible > 0) placeGroup(1998, 145, this.dragStartY -16);
                    					}
                    				}
                                    break;
                            case 3:
                                    if(type == 0) {
                                            placeGroup(cursorIndex+f, x, y);
                                    } else if((mapState.freeSlotMask&1L<<cursorIndex) != 0L) {
                                            if((mapState.doneMask&1L<<cursorIndex) != 0L && cellData[-scrollX+6868] < 0 ) {
                                                    placeGroup(f+1, x, y);
                                            }
                                    } else {
                                            placeGroup(f, x, y);
                                    }
                                    break;
                            case 4:
                                    TextPanel.queueString(x, y, 1, ""+(int)dataCosts[costOffsets[7]+cursorIndex], -1);
                                    break;
                            case 5:
                                    if(cellData[-scrollX+6868] >= 0) {
                                            if(type == 0) {
                                                    this.placeGroup(f, x, y);
                                            } else {
                                                    // The fill width scales the current value to 34
                                                    // pixels against the maximum; for example, 5 of 10
                                                    // gives 17.
                                                    this.barWidth = this.cellData[-this.scrollX+6565]*34/this.cellData[-this.scrollX+6767];
                                                    this.drawSprite(f, x, y);
                                            }
                                    }
                                    break;
                            case 15:
                            	int slot;
                            	if(type == 0) {
                            		slot = 4;
                            	} else if(type == 1) {
                            		slot = 6;
                            	} else if(type == 2) {
                            		slot = 0;
                            	} else if(type == 3) {
                            		slot = 3;
                            	} else {
                            		slot = 5;
                            	}
                            	
                            	this.boundsTable[0][slot] = x;
                            	this.boundsTable[1][slot] = y;
                            	this.boundsTable[2][slot] = this.gameHost.textTable[3][f];
                            	this.boundsTable[3][slot] = this.gameHost.textTable[4][f];
                            	// Fixed scroll hit areas in slots 8 and 2 cover the indicators
                            	// drawn in case 2. Each starts 25 pixels left of and 19 pixels
                            	// above its image.
                            	if(BitmapFont.useSystemFont) {
	                            	if(this.renderer.totalLines > this.renderer.visibleCount +this.renderer.firstVisible) {
	                            		boundsTable[0][8] = 62;
	                            		boundsTable[1][8] = dragStartY-35;
	                            		boundsTable[2][8] = 50;
	                            		boundsTable[3][8] = 45;
	                            	}
	                            	if(this.renderer.firstVisible > 0) {
	                            		boundsTable[0][2] = 120;
	                            		boundsTable[1][2] = dragStartY-35;
	                            		boundsTable[2][2] = 50;
	                            		boundsTable[3][2] = 45;
	                            	}
                            	}
                            	break;
                            default:
                            	break;
                    }
            }

}
