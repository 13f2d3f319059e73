/*
 * Runs one battle screen. updateFrame is the per-tick entry: it counts down stored config values,
 * advances animations, cooldowns and the wave timer, then dispatches on gameHost.state to sequence
 * stepping (0), input and command handling (1) or cursor updating (2). loadLevel reads a map
 * through successive readUInt calls, filling cellLevels with randomized terrain values and
 * cellGrid with marker codes and object anchors. Cursor movement keeps the cached dataGrid columns
 * and dataTimers entries aligned with mapState.scrollColumn. Many fields pair into small state
 * machines (currentAnim/effectTimer, pendingTarget/lastAction, curRow/curCol/curDir) in which -1
 * means idle.
 */
package com.jalrorel.game.artofwar2.battle3;

public final class BattleScreen {

	/**
	 * Phase codes compared with phase: on ITEM_BUTTON updateTimers calls exitWithUrl, and
	 * updateFrame stops counting stored values down while on ITEM_BUTTON, or on ITEM_TEXT during
	 * dialog modes 2 or 14, in state 0.
	 */
	static final byte ITEM_TEXT;
	static final byte ITEM_BUTTON;
	
	private byte[] dataBytes;
	private short[] dataOffsets;
	private short[] dataCosts;
	private short[] costOffsets;
    boolean dragging;
    private byte[] cellData;
    private byte[][] dataRows;
    GameLoop gameHost;
    int phase;
    byte animTimer2;
    byte ammo;
    byte mpRegen;
    short activeEffect;
    int nodeCount;
    byte activeSlot;
    /**
     * Per-entry rows for 50 entries; row 2 holds a column inside the 0..10 dataGrid window that
     * scrolling shifts, and rows 1 and 6 are set to -1 once the entry leaves that window.
     */
    private byte[][] dataTimers;
    int edgeCount;
    public static String playerName;
    byte curRow;
    int cellIndex;
    short lastAction;
    int activeTile;
    /**
     * Count-up timers where -1 means inactive; each runs from 0 until it reaches its limit
     * dataBytes[dataOffsets[126] + i]. Entries 0..9 advance only in updateTimers (state 1),
     * entries 10..15 advance in updateFrame in every state.
     */
    byte[] cooldowns = new byte[16];
    /**
     * Column cache of 11 columns (0..10) by visibleRows + 2 rows; scrolling shifts it one column
     * and writes -1 into the column that opens up.
     */
    private byte[][] dataGrid;
    int turnCount;
    int drawOriginY;
    private byte[][] cellLevels;
    short[] slotCosts;
    short[] slotLevels;
    private short[][] cellGrid;
    BattleAi mapState;
    byte[] unitLevels = new byte[6];
    int borderWidth;
    byte attackCharge;
    short attackCooldown;
    int counter2;
    int assists;
    int capturedCount;
    byte animTimer;
    short cursorColumn;
    short lastKey;
    short scrollX;
    short scrollY;
    byte selectedUnit;
    int bonusLevel;
    int bonusScale;
    short pendingTarget;
    int actionSlot;
    int actionTarget;
    int actionIndex;
    short currentAnim;
    int gridSize;
    byte curDir;
    int pixelOffsetX;
    int cameraRow;
    int cameraCol;
    byte curCol;
    byte actionTimer;
    int currentTile;
    int bossStage;
    byte effectTimer;
    int defaultMode2;
    private boolean hasPendingInput;
    byte lastHitType;
    byte curX;
    byte curY;
    int baseSprite;
    private int pendingEffect;
    private byte effectParam;
    private boolean[] clearedCells;
    boolean cancelRequested;
    boolean canRetreat;
    byte flashTimer;
    byte attackBonus;
    byte animState;
    byte lastKeyFrame;
    boolean withinRange;
    boolean inBattle;
    int savedScrollX;
    int savedActionIndex;
    byte nextRow;
    int lastDirection;
    int levelCursor;
    boolean commandReady;
    /**
     * Radius per side, indexed by gameHost.phase; checkRange compares squared distances against
     * its square.
     */
    byte[] viewRanges = new byte[2];
    private int dialogMode;
    private boolean rangeCheckPending;

    private void loadLevel() {
    	// Stream layout read in this exact order: width and height (one byte each), tileset byte,
    	// run-length terrain, object list, then one 32-bit mask per 32 columns of each row; any
    	// extra or missing readUInt call shifts every later field.
    	mapState.mapWidth = (byte)readUInt(1);
        mapState.mapHeight = (byte)readUInt(1);
        
        for(int i = 0; i < mapState.mapHeight; i++) {
        	for(int j = 0; j < mapState.mapWidth; j++) {
        		// Only the new width by height rectangle is reset, each cell to marker 124 with
        		// level 0.
        		cellGrid[i][j] = 124;
        		cellLevels[i][j] = 0;
        	}
        }
        int tileset = readUInt(1);
        // Both tables come from the tileset; slotLevels is used as ascending range boundaries
        // (indices 0..5 for variants, 13..15 for special ranges).
        slotCosts = gameHost.animFrames[tileset];
        slotLevels = gameHost.animTiming[tileset];
        
        // Run-length pairs (repeat count, value) fill cells row-major; xx wraps to the next row at
        // mapWidth, so the total of the counts must not exceed width times height.
        int count = readUInt(2);
        int yy = 0;
        int xx = 0;
        for(int i = 0; i < count; i++) {
        	int c = readUInt(1);
        	int spt = readUInt(1);
        	for( int z = 0; z < c; z++ ) {
        		cellLevels[yy][xx] = (byte)spt;
        		// pick a random variant within the tile's range
        		for( int j = 0; j < 5; j++ ) {
        			// Five ranges bounded by slotLevels[0..5]. Example: boundaries 10 and 14 with
        			// stored value 11 give 10 + (r % 4), a value in 10..13; & 0xffff keeps the
        			// random value non-negative before the modulus. A value in none of the ranges
        			// is kept.
        			if( cellLevels[yy][xx] >= slotLevels[j] 
        			    && cellLevels[yy][xx] < slotLevels[j + 1] ) {
        				cellLevels[yy][xx] = 
        					(byte)
        					(( ( mapState.random.nextInt() & 0xffff ) % (slotLevels[j + 1] - slotLevels[j]) ) + slotLevels[j]);
        				break;
        			}
        		}
        		// Values at or above slotLevels[13] get marker 126 instead of the default 124.
        		if( cellLevels[yy][xx] >= slotLevels[13] ) {
        			cellGrid[yy][xx] = 126;
        		}
        		xx++;
        		if( xx >= mapState.mapWidth ) {
        			xx -= mapState.mapWidth;
        			yy++;
        		}
        	}
        }
        count = readUInt(2);
        for( int i = 0; i < count; i++ ) {
        	// Each object entry is three bytes: type, x, y; the type is offset by slotLevels[14]
        	// before lookup.
        	int t = readUInt(1);
        	int x = readUInt(1);
        	int y = readUInt(1);
        	t += slotLevels[14];
        	if( x >= 0 && y >= 0 && x < mapState.mapWidth && y < mapState.mapHeight ) {
	        	// Footprint is textTable[18] columns by textTable[19] rows for the object's
	        	// slotCosts entry; only the anchor is range-checked, so the footprint must fit the
	        	// map. Types in [slotLevels[13], slotLevels[15]) mark 126, others 125.
	        	for( int ix = x; ix < x + gameHost.textTable[18][slotCosts[t]]; ix++ ) {
	        		for( int iy = y; iy < y + gameHost.textTable[19][slotCosts[t]]; iy++ ) {
	        			cellGrid[iy][ix] = (short)((t >= slotLevels[13] && t < slotLevels[15]) ? 126 : 125);
	        		}
	        	}
	        	// The anchor overwrites its footprint marker with type + 128, so values from 128
	        	// up identify object anchors while 124..126 are plain markers.
	        	cellGrid[y][x] = (short)(t + 128 + 0);
        	}
        }
        // one 32-bit mask per row chunk clears object cells whose bit is not set
        for( int i = 0; i < mapState.mapHeight; i++ ) {
        	// Chunks per row are (width - 1) / 32 + 1, e.g. 2 for width 40. Column k tests bit (j
        	// + 1) * 32 - 1 - k, so a chunk's first column is its top bit: k = 0 tests bit 31, k =
        	// 33 tests bit 30.
        	for( int j = 0; j < (mapState.mapWidth - 1) / 32 + 1; j++ ) {
        		int m = readUInt(4);
        		for( int k = j * 32; k < (j + 1) * 32 && k < mapState.mapWidth; k++ ) {
        			// Only codes 101..1000 (markers and anchors) are cleared; 0..100 and the build
        			// codes from 1001 written by handleSelect are outside that range.
        			if( (m & (1 << (j + 1) * 32 - 1 - k)) == 0 && cellGrid[i][k] > 100 && cellGrid[i][k] < 1001 ) {
        				cellGrid[i][k] = 0;
        			}
        		}
        	}
        }
	}

    private void placeUnit(int unitType, int x, int y, int rand, int cooldownIdx) {
        try {
            // Folds rand into the inclusive variant range spriteTable[5]..spriteTable[6] of the
            // type; with range 5..8 it becomes rand % 4 + 5. rand is expected to be non-negative.
            rand %= gameHost.spriteTable[6][unitType] - gameHost.spriteTable[5][unitType] + 1;
            rand += gameHost.spriteTable[5][unitType];
            // Type 59 exposes its position and projectile damage through pendingEffect and
            // effectParam while the draw runs; they are set back to -1000 once drawing completes.
            if( unitType == 59) {
            	pendingEffect = x;
            	effectParam = mapState.projDamage[cooldownIdx];
            }
            // A zero flag in textTable[9] draws one sprite, otherwise the variant is a composite
            // expanded by placeGroup; textTable[7] and [8] offset it from x, y.
            if( gameHost.textTable[9][rand] == 0 ) {
            	drawSprite(gameHost.spriteTable[7][rand], 
            			gameHost.textTable[7][rand] + x, 
            			gameHost.textTable[8][rand] + y);
            }
            else {
                placeGroup(gameHost.spriteTable[7][rand], 
                		gameHost.textTable[7][rand] + x, 
                		gameHost.textTable[8][rand] + y);
            }
            pendingEffect = -1000;
        } catch (Exception e) {
        }
    }

    private void advanceAnimation() {
        // Host animState counts down from 1..6 to 0 one step per tick; 0 and 7 are left as they
        // are.
        if( gameHost.animState > 0 && gameHost.animState < 7 ) {
            gameHost.animState--;
        }
        if( currentAnim >= 0 ) {
            effectTimer += 1;
            // An animation lasts spriteTable[6] - spriteTable[5] + 1 ticks: with range 5..9,
            // effectTimer ends it when it reaches 5.
            if( effectTimer > 
            gameHost.spriteTable[6][currentAnim] - gameHost.spriteTable[5][currentAnim] ) {
                // Ending animation 271 in state 0 enters state 1 and restores the action saved by
                // handleIdle: lastAction goes back to pendingTarget and the saved scroll and slot
                // values are copied back.
                if( gameHost.state == 0 && currentAnim == 271) {
                    gameHost.state = 1;
                    animState = 4;
                    if( lastAction >= 0 ) {
	                    if( gameHost.flagE) {
	                    	currentAnim = 270;
	                    	effectTimer = 0;
	                    }
	                        pendingTarget = lastAction;
	                        lastAction = -1;
	                        scrollX = (short)actionTarget;
	                        actionIndex = actionSlot;
	                        if( pendingTarget == 137 ) {
	                        	dragging = true;
	                        }
                    }
                    gameHost.selectedIndex = -1;
                    gameHost.pendingAction = -1;
                }
                currentAnim = -1;
            }
        }
        // Every 300 frames of state 1 the frame count is stored in assists, which saveCounters
        // persists in other paths.
        if (gameHost.state == 1 && gameHost.frameCounter % 300 == 0) {
            assists = gameHost.frameCounter;
        }
    }

    private void finishWave() {
        if( mapState.byteA == 1 ) {
            // Score row [phase][9] gains ten points per [6] and loses five per [8] before being
            // clamped to 0..bonusScale * 100, or to 0..100000 when bonusLevel is 0.
            gameHost.shortTable[ gameHost.phase][9] +=
                gameHost.shortTable[ gameHost.phase][6] * 10
                - gameHost.shortTable[ gameHost.phase][8] * 5;
            int bonusPoints = BattleAi.clamp(
            		gameHost.shortTable[ gameHost.phase][9], 0, bonusLevel > 0 ? bonusScale * 100 : 100000);
            // Time bonus shrinks by one point per 20 frames and then by 10% per counter2 with
            // integer division: bonusLevel 2 at frame 4000 gives 1000 - 200 = 800, and counter2 =
            // 2 gives 720 then 648.
            int additionalPoints = Math.max(bonusLevel * 500 - gameHost.frameCounter / 20, 0);
                gameHost.handleTouch(-( 10 + currentTile ), currentTile, true);
            if( counter2 > 0 ) {
            	for(int i = 0; i < counter2; i++)
	                additionalPoints = (additionalPoints * 9) / 10;
            }
            if( bonusLevel > 0 ) {
                // Example: bonusPoints 300, bonusScale 3, time bonus 648 gives 300 * 324 / 300 +
                // 648 = 972; with borderWidth 0 the divisor 2 stores 486.
                int total = (bonusPoints * (additionalPoints / 2) / (bonusScale * 100) + additionalPoints);
                gameHost.shortTable[ gameHost.phase][9] = 
                	(short)(total / (2 - borderWidth));
            }
            else {
                gameHost.shortTable[ gameHost.phase][9] = 
                	(short)(bonusPoints / (2 - borderWidth));
            }
            // nodeCount 0 accumulates the wave score into row [10]; otherwise only tiles past 6
            // trigger a save.
            if( nodeCount == 0 ) {
                gameHost.shortTable[ gameHost.phase][10] +=
                    gameHost.shortTable[ gameHost.phase][9];
            }
            else if(currentTile > 6) {
                saveSettings();
            }
                assists = 0;
                counter2 = 0;
            saveCounters();
        }
        // Marks the tile cleared and raises bossStage, at most to 2, while its threshold in the
        // dataOffsets[132] table is below currentTile + 1; each raise sets hasPendingInput.
        if( mapState.byteA == 1 
                && nodeCount == 0 ) {
            clearedCells[ currentTile] = true;
            while( dataBytes[
                     dataOffsets[132 ]
                     + bossStage ] < ( currentTile + 1 )
                   && bossStage < 2) {
                bossStage += 1;
                hasPendingInput = true;
            }
            // Tiles advance up to 6; finishing tile 6 resets currentTile, levelCursor and
            // defaultMode2 to -1.
            if( currentTile < 6 ) {
            	currentTile += 1;
                defaultMode2 = currentTile;
            }
            else {
                currentTile = -1;
                levelCursor = -1;
                defaultMode2 = -1;
            }
            saveSettings();
        }
        gameHost.state = 0;
        animState = 4;
        phase = -1;
        // A queued ammo row starts the row sequence stepped by scrollMap (curCol 0, curDir 1,
        // baseSprite from the row start), after which ammo returns to -1; otherwise the state is
        // chosen from byteA.
        if( ammo >= 0 && mapState.byteA == 1 ) {
            changeState(18, true);
            curCol = 0;
            curDir = 1;
            curRow = ammo;
            baseSprite = dataBytes[
                           dataOffsets[139]
                           + ammo ];
            ammo = -1;
        }
        else {
            changeState(mapState.byteA + 25 - 1, true);
        }
        if( gameHost.flagE) {
        	currentAnim = 270;
        	effectTimer = 0;
        }
        dragging = true;
    }

    private void updateTimers() {
        if (lastKey >= 0) {
            // lastKey plays for spriteTable[6] - spriteTable[5] + 1 ticks, like currentAnim in
            // advanceAnimation.
            lastKeyFrame++;
            if (lastKeyFrame > gameHost.spriteTable[6][lastKey] - gameHost.spriteTable[5][lastKey]) {
                lastKey = -1;
            }
        } 
        
        if (phase == ITEM_BUTTON) {
        	gameHost.exitWithUrl((String)null);
        	gameHost=null;
        }
                
        // flashTimer runs 0..4 and then returns to -1.
        if (flashTimer >= 0) {
            flashTimer += 1;
            if( flashTimer >= 5 ) {
                flashTimer = -1;
            }
        }
        for( int i = 0; i < 10; i += 1 ) {
            if( cooldowns[i] >= 0 ) {
                cooldowns[i] += 1;
                if( cooldowns[i] >= 
                	dataBytes[
                           dataOffsets[126]
                           + i] ) {
                    cooldowns[i] = -1;
                }
            }
        }
        // When the effect animation ends: positive scrollX switches to the effect four indices
        // lower, otherwise 261 is followed by 2015 and any other effect by 2023.
        if (animTimer >= 0 && activeEffect >= 0) {
            animTimer += 1;
            if (animTimer > gameHost.spriteTable[6][activeEffect] - gameHost.spriteTable[5][activeEffect]) {
                animTimer = -1;
                activeEffect = (short)(scrollX > 0 ? 
                    ( activeEffect - 4 ) 
                 : ( activeEffect == 261 ?
                     2015 
                     : 2023 ) );
            }
        }
        // captured becomes true when any relocation, selection, charge or pending command exists;
        // findTarget is called only when all of those are clear, because || short-circuits.
        boolean captured = (attackCooldown != 0 || selectedUnit >= 0 || attackCharge >= 0 || pendingTarget != -1
                            || findTarget());
	    // Cursor sprite: 249 during relocation or when retreat is allowed, otherwise 250/251 when
	    // captured (251 if dataRows[0][50] > 0) and 252 when not.
	    cursorColumn = (attackCooldown == 0 && !canRetreat) ? 
	    	((captured)
	    	   ? (short)(dataRows[0][50] > 0 ? 251 :250)
	    	   : (short)(252))
	         : (short)(249);
	    
	    // scrollY remembers the last scrollX seen, so the effect is chosen again only when scrollX
	    // changes.
	    if( scrollY != scrollX ) {
            if( scrollX == 0 
                || !captured && dataRows[0][50] <= 0 ) {
                animTimer = -1;
                activeEffect = -1;
            }
            else {
                // << binds tighter than &, so this tests bit cellData[scrollX + 2323] of 0x403f
                // (bits 0..5 and 14); the flag adds 1 to the effect index when that bit is clear.
                boolean flag = scrollX > 0 && (1 << cellData[scrollX + 2323] & 0x403f) == 0;
                activeEffect = (short)(( scrollX < 0 ? 
                      ( captured ? 261 : 265 ) 
                    : ( captured ? 257 : 259 )
                ) + 0 + ( flag ? 1 : 0 ));
                animTimer = 0;
            }
            scrollY = scrollX;
        }
    }

    private void handleIdle() {
        if( currentAnim < 0 
            && pendingTarget >= 0 ) {
            // A cancel falls back to the last committed action, or clears the pending one when
            // none exists.
            if( cancelRequested ) {
                if( lastAction >= 0 ) {
                    pendingTarget = lastAction;
                }
                else {
                    pendingTarget = -1;
                }
                cancelRequested = false;
            }
            if( pendingTarget >= 0 ) {
                // Commits the pending action and saves scrollX and actionIndex twice, once for
                // advanceAnimation and scrollMap to restore and once in the saved* fields.
                lastAction = pendingTarget;
                savedScrollX = actionTarget = scrollX;
                savedActionIndex = actionSlot = actionIndex;
	            if( gameHost.flagE) {
	            	currentAnim = 271;
	            	effectTimer = 0;
	            }
                pendingTarget = -1;
            }
        }
        // Reached at once when nothing is pending; with flagE, animation 271 has to finish before
        // this branch runs on a later tick.
        if (currentAnim < 0 && pendingTarget < 0) {
            gameHost.state = 0;
            phase = -1;
            // Rows below 50 run the row sequence from its first column; other values switch to
            // state 17.
            if (curRow < 50) {
                changeState(18, true);
                curCol = 0;
                curDir = 1;
                baseSprite = dataBytes[dataOffsets[139] + curRow];
            } else {
                changeState(17, true);
            }
            if( gameHost.flagE) {
            	currentAnim = 270;
            	effectTimer = 0;
            }
            dragging = true;
        }
    }

    private void scrollMap() {
        // Negative curDir counts further down each tick; once the frame count passes the span of
        // sprite 286 the sequence moves to the next column.
        if (curDir < 0) {
            curDir--;
            if (-curDir - 1 > gameHost.spriteTable[6][286] - gameHost.spriteTable[5][286]) {
                curCol++;
                // A row's length is the difference between consecutive row starts in the
                // dataOffsets[139] table, so row r uses entries r and r + 1.
                if (curCol < dataBytes[dataOffsets[139] + curRow + 1] - dataBytes[dataOffsets[139] + curRow]) {
                    curDir = 1;
                    baseSprite = dataBytes[dataOffsets[139] + curRow] + curCol;
                    dragging = true;
                } else if (nextRow >= 0) {
                    curRow = nextRow;
                    nextRow = -1;
                    phase = -1;
                    changeState(17, true);
                    dragging = true;
                    curDir = 0;
                } else if (mapState.attackCooldown >= 50) {
                    changeState(mapState.byteA + 25 - 1, true);
                    curRow = -1;
                    curDir = 0;
                } else {
                    if (gameHost.flagE) {
                        currentAnim = 271;
                        effectTimer = 0;
                    } else {
                        gameHost.state = 1;
                        animState = 4;
                        if (lastAction >= 0) {
                            pendingTarget = lastAction;
                            lastAction = -1;
                            scrollX = (short) actionTarget;
                            actionIndex = actionSlot;
                        }
                    }
                    curRow = -1;
                    curDir = 0;
                }
            }
        } else {
            // Positive curDir counts up until the span of sprite 290 is passed and then returns to
            // 0.
            curDir++;
            if (curDir - 1 > gameHost.spriteTable[6][290] - gameHost.spriteTable[5][290]) {
                curDir = 0;
            }
        }
    }

    private void handleActionState() {
        int action = gameHost.pendingAction;
        // With a unit selected, the move codes 2, 4, 6 and 8 are handled only on even actionTimer
        // values, halving the cursor repeat rate while placing.
        if (action != 4 && action != 6 && action != 2 && action != 8 || selectedUnit < 0 || (gameHost.actionTimer & 1) != 0) {
            switch (gameHost.pendingAction) {
                case -1:
                    // With no input, the pass continues only when a range check is owed, so
                    // checkRange can run without a key.
                    if (!rangeCheckPending) {
                        return;
                    }
                    break;
                case 1:
                case 3:
                case 7:
                case 9:
                    if (attackCooldown == 0 && selectedUnit < 0 && attackCharge < 0) {
                        // The direction comes from the dataOffsets[67] table; animState 7 repeats
                        // it only when it equals lastDirection. If none of these branches fires,
                        // pendingAction stays set so updateFrame keeps increasing actionTimer
                        // until the 4-tick threshold.
                        if (gameHost.animState == 7) {
                            if (lastDirection == dataBytes[dataOffsets[67] + gameHost.pendingAction]) {
                                repeatDirection();
                            }
                            gameHost.animState = 0;
                            gameHost.pendingAction = -1;
                            break;
                        }
                        if (gameHost.actionTimer >= 4) {
                            applyDirection(0, dataBytes[dataOffsets[67] + gameHost.pendingAction]);
                            gameHost.pendingAction = -1;
                            break;
                        }
                        if (gameHost.redraw) {
                            applyDirection(dataBytes[dataOffsets[67] + gameHost.pendingAction], 0);
                            gameHost.pendingAction = -1;
                        }
                        break;
                    }
                    gameHost.animState = 0;
                    gameHost.pendingAction = -1;
                    break;
                case 2:
                    // Move codes leave pendingAction set; updateFrame increases actionTimer each
                    // tick and clears the code when redraw is set.
                    moveCursorUp();
                    refreshCursor();
                    break;
                case 4:
                    moveCursorLeft();
                    refreshCursor();
                    break;
                case 5:
                    handleSelect();
                    break;
                case 6:
                    moveCursorRight();
                    refreshCursor();
                    break;
                case 8:
                    moveCursorDown();
                    refreshCursor();
                    break;
                case 10:
                    gameHost.state = 2;
                    animState = 4;
                    gameHost.pendingAction = -1;
                    break;
                case 11:
                    handleBack();
                    gameHost.pendingAction = -1;
                    break;
                default:
                    break;
            }
            // Moves with a selected unit re-check the range after the cursor has changed.
            if (selectedUnit >= 0 && (rangeCheckPending || gameHost.pendingAction == 4 || gameHost.pendingAction == 6
                    || gameHost.pendingAction == 2 || gameHost.pendingAction == 8)) {
                checkRange();
                rangeCheckPending = false;
            }
        }
    }

    // true when an active unit of the current side is within view range of the selected placement
    private void checkRange() {
        withinRange = false;
        // Scans the current side's 50 slots, e.g. 51..100 for phase 1, and stops at the first
        // match.
        for (int i = gameHost.phase * 50 + 1; i <= (gameHost.phase + 1) * 50 && !withinRange; i++) {
            // (b + 1) & 0xff > 1 excludes a stored byte of -1 or 0; the low bit of cellData[i +
            // 6060] must also be clear and the table entry a multiple of 3.
            if ((cellData[i + 5454] + 1 & 0xff) > 1 && (cellData[i + 6060] & 1) == 0
                    && dataBytes[dataOffsets[94] + cellData[i + 5656]] % 3 == 0) {
                // Distance is measured from the footprint centre: curX 4, width 3 gives 5; curY 4,
                // height 2 gives 5; a unit at (8, 7) is 9 + 4 = 13 away squared, within range 4
                // (16).
                withinRange = (curX + gameHost.textTable[18][selectedUnit] / 2 - cellData[i + 5252])
                        * (curX + gameHost.textTable[18][selectedUnit] / 2 - cellData[i + 5252])
                        + (curY + gameHost.textTable[19][selectedUnit] / 2 - cellData[i + 5353])
                        * (curY + gameHost.textTable[19][selectedUnit] / 2 - cellData[i + 5353])
                        <= viewRanges[gameHost.phase] * viewRanges[gameHost.phase];
            }
        }
    }

    private void handleSelect() {
        if (selectedUnit < 0 && attackCooldown == 0) {
            openActionMenu();
        } else if (attackCooldown != 0) {
            cellData[-attackCooldown + 6161] = curX;
            cellData[-attackCooldown + 6262] = curY;
            scrollX = attackCooldown;
            attackCooldown = 0;
            pendingTarget = 135;
            if (gameHost.flagE) {
                currentAnim = 270;
                effectTimer = 0;
            }
            gameHost.pendingAction = -1;
        } else if (selectedUnit >= 0) {
            // Types below 15 are capped by the count in shortTable [phase][1]; funds in [4] are
            // checked and canBuildAt is consulted before the cost is deducted.
            if (gameHost.shortTable[gameHost.phase][1] < 50 || selectedUnit >= 15) {
                if (gameHost.shortTable[gameHost.phase][4] >= dataCosts[costOffsets[6] + selectedUnit]) {
                    if (canBuildAt(curX, curY, selectedUnit)) {
                        gameHost.shortTable[gameHost.phase][4] -= dataCosts[costOffsets[6] + selectedUnit];
                        if (selectedUnit < 15) {
                            spawnUnit(selectedUnit, curX, curY, 0, 0, false);
                        } else {
                            // Other types write a build code (1001 for phase 0, 1101 for phase 1),
                            // above the 1000 ceiling used by loadLevel's mask clearing.
                            cellGrid[curY][curX] = (short) (gameHost.phase * 100 + 1001);
                            animState = 4;
                        }
                    }
                } else {
                    // Starting cooldowns[5] marks the failed purchase for its timed duration.
                    cooldowns[5] = 0;
                }
            }
            gameHost.pendingAction = -1;
        }
    }

    private void handleBack() {
        // In battle each back press undoes one layer: the relocation, then the selection, then a
        // charge or open panel.
        if (inBattle) {
            if (attackCooldown != 0) {
                scrollX = attackCooldown;
                attackCooldown = 0;
                pendingTarget = 135;
                if (gameHost.flagE) {
                    currentAnim = 270;
                    effectTimer = 0;
                }
            } else if (selectedUnit >= 0) {
                selectedUnit = -1;
            } else if (attackCharge >= 0 || dataRows[0][50] > 0) {
                attackCharge = -1;
                openMenu(0);
            }
        } else {
            // Outside battle the frame count is stored and saved before leaving through state 1.
            assists = gameHost.frameCounter;
            saveCounters();
            gameHost.state = 0;
            phase = -1;
            changeState(1, true);
            if (gameHost.flagE) {
                currentAnim = 270;
                effectTimer = 0;
            }
        }
    }

    private void moveCursorLeft() {
        if (curX > 0) {
            curX--;
            // Scrolls when the cursor comes within one column of the left edge; the cache shifts
            // right and row 2 timers move one column with it, dropping those that reach 11.
            if (curX < mapState.scrollColumn + 1 && mapState.scrollColumn > 0) {
                mapState.scrollColumn--;
                // shift the cached columns right by one
                for (int col = 10; col > 0; col--) {
                    for (int row = 0; row < GameLoop.visibleRows + 2; row++) {
                        dataGrid[row][col] = dataGrid[row][col - 1];
                    }
                }
                for (int row = 0; row < GameLoop.visibleRows + 2; row++) {
                    dataGrid[row][0] = -1;
                }
                for (int i = 0; i < 50; i++) {
                    if (dataTimers[1][i] != -1) {
                        dataTimers[2][i]++;
                        if (dataTimers[2][i] >= 11) {
                            dataTimers[6][i] = -1;
                            dataTimers[1][i] = -1;
                        }
                    }
                }
                if (gameHost.smoothScroll) {
                    gameHost.scrollOffset = -15;
                }
                // animState -1 becomes 0 (1 for a right scroll), any other value becomes 4.
                animState = animState == -1 ? (byte) 0 : (byte) 4;
            }
            if (gameHost.smoothScroll) {
                pixelOffsetX = -15;
            }
        }
    }

    private void moveCursorRight() {
        // The selected unit's width keeps the footprint's right edge on the map; with no selection
        // only the cursor cell counts.
        if (curX + (selectedUnit >= 0 ? gameHost.textTable[18][selectedUnit] - 1 : 0) < mapState.mapWidth - 1) {
            curX++;
            // Scrolls once the footprint reaches column scrollColumn + 7, e.g. width 3 at curX 5
            // with scrollColumn 0 gives 7, as long as another column exists past scrollColumn + 8.
            if (curX + (selectedUnit >= 0 ? gameHost.textTable[18][selectedUnit] - 1 : 0) >= mapState.scrollColumn + 8 - 1
                    && mapState.scrollColumn + 8 < mapState.mapWidth) {
                mapState.scrollColumn++;
                // shift the cached columns left by one
                for (int col = 0; col < 10; col++) {
                    for (int row = 0; row < GameLoop.visibleRows + 2; row++) {
                        dataGrid[row][col] = dataGrid[row][col + 1];
                    }
                }
                for (int row = 0; row < GameLoop.visibleRows + 2; row++) {
                    dataGrid[row][10] = -1;
                }
                // Row 2 timers move one column left; those passing below 0 are dropped.
                for (int i = 0; i < 50; i++) {
                    if (dataTimers[1][i] != -1) {
                        dataTimers[2][i]--;
                        if (dataTimers[2][i] < 0) {
                            dataTimers[6][i] = -1;
                            dataTimers[1][i] = -1;
                        }
                    }
                }
                if (gameHost.smoothScroll) {
                    gameHost.scrollOffset = 15;
                }
                animState = animState == -1 ? (byte) 1 : (byte) 4;
            }
            if (gameHost.smoothScroll) {
                pixelOffsetX = 15;
            }
        }
    }

    final int findFreeSlot( int mode, int dir ) {
        // Searches from mode + dir in steps of dir within the side's range (0..23 for phase 0,
        // 24..47 otherwise); mode itself is skipped. Phase 1, mode 30, dir -1 checks 29 down to
        // 24.
        for( int i = mode + dir;
                i >= ( gameHost.phase == 0 ? 0 : 24 ) 
                && i < ( gameHost.phase == 0 ? 24 : 48 );
                i += dir ) {
            // 1L keeps the shift in long, since bits up to 47 do not fit an int.
            if( ( mapState.unitSelects & ( 1L << i ) ) == 0L ) {
                return i;
            }
        }
        return -1;
    }

    final void updateFrame() {
        cellIndex = nextSeed();
        for (int i = 0; i < BattleAi.saveNames.length; i++) {
            // Each stored count defaults to cellIndex and drops by 100 per frame, unless an item
            // phase is showing.
            int remaining = GameConfig.getInt(BattleAi.saveNames[i], cellIndex);
            if (remaining > 0 && !((dialogMode == 2 || dialogMode == 14) && gameHost.state == 0 && phase == ITEM_TEXT) 
                && !(gameHost.state == 0 && phase == ITEM_BUTTON)) {
                remaining -= 100;
                // At zero: show the configured dialog (mode 14 for playerName, else 2), fall back
                // to ITEM_BUTTON if that throws, store a new value from nextSeed() >> 2, refresh
                // the properties checksum and end the frame early.
                if (remaining <= 0) {
                    BattleAi.debugEnabled = true;
                    int resetValue = nextSeed() >> 2;
                    gameHost.state = 0;
                    phase = -1;
                    try {
                        if (BattleAi.saveNames[i].equals(playerName) && GameConfig.parsedConfig == null) {
                            GameConfig.parsedConfig = new String[6];
                        }
                        showDialog(GameConfig.parsedConfig[0], GameConfig.parsedConfig[1], -1, 
                                   GameConfig.parsedConfig[4] != null, GameConfig.parsedConfig[5] != null,
                                   BattleAi.saveNames[i].equals(playerName) ? 14 : 2, true, true);
                    } catch (Throwable t) {
                        changeState(ITEM_BUTTON, true);
                    }
                    GameConfig.sleep(499L);
                    gameHost.pendingAction = -1;
                    GameConfig.properties.put(BattleAi.saveNames[i], "" + resetValue);
                    GameConfig.propertiesChecksum = GameConfig.checksum(GameConfig.propertiesData);
                    return;

                }
                GameConfig.properties.put(BattleAi.saveNames[i], "" + remaining);
            }
        }

        if (GameConfig.adsEnabled && GameLoop.pendingText != null) {
            showDialog(null, Assets.textTable[3][9], phase, false, true, 1, true, true);
            GameConfig.gcAndPause();
            if (GameConfig.verifyKey(GameLoop.pendingText)) {
                gameHost.exitWithUrl((String)null);
            }
            GameLoop.pendingText = null;
        }
        // While lastHitType is 0..3 every other update is frozen; starting from 0 it blocks four
        // ticks before returning to -1.
        if (lastHitType >= 0) {
            lastHitType++;
            if (lastHitType > 3) {
                lastHitType = -1;
            }
        } else {
            advanceAnimation();
            if( mapState.byteA != 0 
                    && gameHost.state == 1 ) {
                // In state 1 the wave timer ticks once per frame and finishWave runs on reaching
                // 50.
                mapState.attackCooldown += 1;
                if( mapState.attackCooldown 
                    >= 50 ) {
                    finishWave();
                }
            }
            for( int i = 10; i < cooldowns.length; i += 1 ) {
                if( cooldowns[i] >= 0 ) {
                    cooldowns[i] += 1;
                    if( cooldowns[i] >= 
                    	dataBytes[
                               dataOffsets[126 ]
                               + i] ) {
                        cooldowns[i] = -1;
                    }
                }
            }
            switch (gameHost.state) {
                case 0:
                    if (curDir != 0) {
                        scrollMap();
                    } 
                    handleAction();
                    break;
                case 1:
                    updateTimers();
                    if( curRow >= 0 ) {
                        handleIdle();
                        gameHost.pendingAction = -1;
                    } 
                    else {
                        // Input waits for animations; a pending command or a ready captured
                        // command with changed input goes to handleCommand instead of direct
                        // handling.
                        if( currentAnim < 0 ) {
                            if (pendingTarget == -1 
                                && (capturedCount <= 0 || !commandReady || !gameHost.inputChanged)) {
                                handleActionState();
                            } 
                            else {
                                handleCommand();
                            }
                        }
                    }
                    break;
                case 2:
                    updateCursor();
                    break;
                default:
                    break;
            }
            if( mapState.lastUpdateTime > 0L ) {
                mapState = null;
            }
            // actionTimer measures how long the current action code has been held, which the hold
            // thresholds in handleActionState read.
            if (gameHost.pendingAction != -1) {
                gameHost.actionTimer++;
                if (gameHost.redraw) {
                    gameHost.pendingAction = -1;
                }
            }
        }
    }

    final void placeGroup(int index, int x, int y) {
    	// Indices from 2257 up are drawn only when flagF is set.
    	if (!gameHost.flagF && index >= 2257) {
    		return;
    	}
        // Children are spriteTable[0][index]..spriteTable[1][index] inclusive; offsets add up
        // through each recursion level, and textTable[6] tells leaf sprites from nested groups.
        for (int i = gameHost.spriteTable[0][index]; i <= gameHost.spriteTable[1][index]; i++) {
            short type = gameHost.spriteTable[2][i];
            if( gameHost.textTable[6][i] == 0 ) {
                drawSprite(type,
                		gameHost.spriteTable[3][i] + x, 
                		gameHost.spriteTable[4][i] + y);
            }
            else {
            	placeGroup(type,
                		gameHost.spriteTable[3][i] + x, 
                		gameHost.spriteTable[4][i] + y);                    	
            }
            // For groups 1854..1867 the first child's position plus one is recorded in turnCount
            // and drawOriginY.
            if (i == gameHost.spriteTable[0][index]
                && index >= 1854 && index <= 1867) {
            	turnCount = gameHost.spriteTable[3][i] + x + 1;
        		drawOriginY = gameHost.spriteTable[4][i] + y + 1;
        	}
        }
    }
}
