/*
 * Runs one battle screen's per-frame work. It loads a map's byte table from a record store,
 * followed by the /dmt resource, into the host's text buffer. It applies detail levels, scrolls
 * the cached tile grid and draws projectiles. It also answers mode-coded callbacks that lay out
 * and draw popup and menu areas. Most lookups go through dataBytes, a flat table whose sections
 * start at dataOffsets[n], with phase or baseSprite picking the row. The isBusy and dragging flags
 * make the next mode-2 callback lay out once and clear them, so a mode-1 call must capture the
 * anchor before that.
 */
package com.jalrorel.game.artofwar2.battle3;

import com.jalrorel.game.artofwar2.Graphics;
import com.jalrorel.game.artofwar2.RecordStore;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BattleScreen {

    static final byte ENEMY_SIDE;
    static final byte ITEM_TEXT;
    static final byte ITEM_BUTTON;
    /**
     * Pixel height of one menu row; handleMenuEvent multiplies it by optionCount to test whether
     * every row fits, and divides the free height by it to get visibleRows.
     */
    static byte cellSize;
    public static String[] menuItems;
    public static String currentText;
    /**
     * When nonzero, the rows at cursorIndex and at cursorIndex + highlightIndex are drawn
     * highlightIndex pixels higher, and fleeChance eases toward the caret instead of jumping to
     * it.
     */
    int highlightIndex;
    int cursorPixelY;
    int cameraRow;
    int cursorIndex;
    /**
     * Rows in the open menu, recounted by the mode-2 branch of handleMenuEvent; moveCursor and
     * moveSelection clamp against it.
     */
    int optionCount;
    /**
     * First menu row drawn; moveSelection keeps it within 0..optionCount - visibleRows.
     */
    int firstVisible;
    int visibleRows;
    int alCount;
    TextLayout renderer;
    BattleAi mapState;
    /**
     * Half the pixel width of the cursor row's text, capped at 139, written while handleMenuEvent
     * lays out rows.
     */
    int fleeChance;
    int baseSprite;
    /**
     * Top y of the first menu row, set when handleMenuEvent lays out a menu.
     */
    int actionTarget;
    private RecordStore recordStore;
    private DataInputStream dataInput;
    int counter;
    int actionIndex;
    GameLoop gameHost;
    /**
     * Read as sections: section n, row r is dataBytes[dataOffsets[n] + r].
     */
    private byte[] dataBytes;
    private Graphics[] sprites;
    private short[] dataOffsets;
    /**
     * Rows 0 to 3 hold x, y and two textTable values; mode-15 callbacks write column 8 for action
     * 0 and column 2 otherwise.
     */
    int[][] boundsTable;
    byte screenMode;
    short scrollX;
    short scrollY;
    short viewWidth;
    short viewHeight;
    int pointerX;
    int pointerY;
    byte keyState;
    byte lastKey;
    byte repeatCount;
    byte activeSlot;
    short pendingTarget;
    boolean cursorLocked;
    int phase;
    /**
     * While set, the next mode-2 handleMenuEvent call recounts and places the rows once, then
     * clears it.
     */
    boolean isBusy;
    /**
     * Same role for handleTouch: the next mode-2 call lays out text from the captured anchor and
     * clears it; moveCursor sets it again when the cursor moves.
     */
    boolean dragging;
    int dragStartX;
    int dragStartY;
    int dragDeltaX;
    int dragDeltaY;
    int difficulty;
    int frameCount;
    int elapsedTime;
    int gameSpeed;
    int bossStage;
    boolean flagPaused;
    int targetX;
    int targetY;
    int targetIndex;
    int turnCount;
    byte animState;
    byte menuDepth;
    /**
     * Entries 12 and 13 hold the frame passed to placeUnit by modes 4 and 3; a negative value
     * skips the draw.
     */
    byte[] cooldowns = new byte[16];
    /**
     * Per-option counts for target 135, kept by adjustScroll between zero and the section-130
     * limit for the current bossStage.
     */
    byte[] ammoCounts = new byte[5];
    /**
     * Row 0 holds x and row 1 holds y for up to seven trail points built by drawProjectiles.
     */
    private short[][] pathPoints;
    private String itemTextA;
    private String itemTextB;
    private int hintIndexA;
    private int hintIndexB;
    private int hintIndexC;
    private int caretX;
    private String itemText;
    private byte[] cellData;
    /**
     * Entry i is active while row 1 is not -1; rows 2 and 3 hold its column and row in dataGrid,
     * and scrollMap sets rows 1 and 6 to -1 once the entry leaves the grid.
     */
    private byte[][] dataTimers;
    /**
     * Cached cells, rowCount + 2 rows by 11 columns; scrollMap fills each newly exposed edge with
     * -1.
     */
    private byte[][] dataGrid;

    /**
     * Copies map mapIndex into gameHost.textBuffer and returns true only if the record's
     * length-prefixed table was read in full; an empty store or an unreadable record gives false.
     */
    private boolean loadMap2(int mapIndex) {
        boolean ok = false;
        byte[] guideData;
        try {
            recordStore = RecordStore.open("aow2m" + mapIndex, true);
            // An empty store yields false before anything is copied.
            if (recordStore.getCount() <= 0) {
                recordStore = null;
                return false;
            }
            guideData = recordStore.readRecord(1);
        } catch (Exception exx) {
            return ok;
        }
        // the record holds a length-prefixed byte table; the /dmt resource is appended after it
        int count = 0;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(guideData);
            dataInput = new DataInputStream(bais);
            // The leading short is the byte count. With h = 3, bytes go to indices 0..2 and count
            // ends at 2. The first appended byte then lands at index 3, because count is
            // incremented before each store.
            short h = dataInput.readShort();
            count = 0;
            for (int i = 0; i < h; i++) {
                gameHost.textBuffer[i] = dataInput.readByte();
                count = i;
            }
            // Reached only when all h bytes were read; a short record leaves ok false but keeps
            // the copied bytes and still appends the resource.
            ok = true;
        } catch (Exception e) {
            ok = false;
        }
        try {
            if (dataInput != null) {
                dataInput.close();
            }
            InputStream is = GameConfig.openStream("/dmt");
            if (is != null) {
                try {
                    int d;
                    while ((d = is.read()) != -1) {
                        count++;
                        // read returns 0..255, so values 128..255 are stored as negative bytes.
                        gameHost.textBuffer[count] = (byte) (d & 0xFF);
                    }
                } catch (IOException ioex) {
                    // a read error keeps the bytes read so far
                } finally {
                    // Closes the resource even after a read error.
                    is.close();
                }
            }
        } catch (Exception exx) {
            // A failure while opening or closing the resource returns the table result at once.
            return ok;
        }
        // The store handle is dropped once the bytes sit in textBuffer.
        recordStore = null;
        return ok;
    }

    /**
     * Applies a step of delta to whatever pendingTarget selects; cursorLocked, or target 137 under
     * the system font, scrolls the text renderer instead.
     */
    private void adjustScroll(int delta) {
        if ((BitmapFont.useSystemFont && pendingTarget == 137) || cursorLocked) {
            // The top line stays between 0 and totalLines - visibleCount, so the last page stays
            // full.
            renderer.firstVisible = BattleAi.clamp(renderer.firstVisible + delta, 0, renderer.totalLines - renderer.visibleCount);
            return;
        }
        switch (pendingTarget) {
            case 135:
                // Section 130 at row bossStage gives the upper limit; with limit 3, count 2 and
                // delta +2, the clamp yields 3.
                ammoCounts[cursorIndex] = (byte) BattleAi.clamp(ammoCounts[cursorIndex] + delta, 0, dataBytes[dataOffsets[130] + bossStage]);
                break;
        }
    }

    private void applyLevel(int oldLevel, int newLevel) {
        gameHost.prodY = (byte) newLevel;
        gameHost.animating = (newLevel >= 2);
        gameHost.flagD = (newLevel >= 2);
        gameHost.flagE = (newLevel >= 1);
        gameHost.flagF = (newLevel >= 1);
        gameHost.flagG = (newLevel >= 1);
        gameHost.flagH = (newLevel >= 1);
        gameHost.flagI = (newLevel >= 1);
        gameHost.mode = (byte) ((newLevel >= 1) ? 0 : 1);
        if (difficulty == 1) {
            int i;

            // Going up to level 2 doubles the ticks left for each of the 400 slots with time
            // remaining and halves its speed, so paths keep their length. For example, life 10 and
            // age 6 leave 4 ticks; life becomes 14 and 8 ticks remain.
            if ((oldLevel <= 1) && (newLevel >= 2)) {
                for (i = 0; i < 400; i++) {
                    int h = mapState.lifeTicks[i] - mapState.ageTicks[i];
                    if (h > 0) {
                        mapState.lifeTicks[i] += h;
                        mapState.projVelX[i] /= 2;
                        mapState.projVelY[i] /= 2;
                    }
                }
            }
            // Going back from 2 removes half the ticks left and doubles speed: life 14 and age 6
            // leave 8, so life becomes 10 with 4 left.
            if ((oldLevel == 2) && (newLevel <= 1)) {
                for (i = 0; i < 400; i++) {
                    int h2 = mapState.lifeTicks[i] - mapState.ageTicks[i];
                    if (h2 > 0) {
                        mapState.lifeTicks[i] -= h2 / 2;
                        mapState.projVelX[i] *= 2;
                        mapState.projVelY[i] *= 2;
                    }
                }
            }
        }
        if (newLevel == 0) {
            mapState.areaHeight = (byte) (GameLoop.rowCount - BattleAi.bonus);
        }
        mapState.areaHeight = GameLoop.rowCount;
        // Caps baseY so a view of rowCount rows ends inside the map; with height 30 and rowCount
        // 10, baseY stays at most 20.
        if (difficulty == 1) {
            mapState.baseY = (byte) Math.min(mapState.baseY, mapState.height - GameLoop.rowCount);
        }
        alCount = -100;
    }

    /**
     * Handles one callback for a popup area. Mode picks the job: 0 queues the icon text, 1
     * captures the anchor, 2 lays out and draws the body, 3 and 4 draw markers unless the renderer
     * is at bottom or top, 5 draws the boss sprite and 15 records bounds. Action picks the
     * variant, and slot, sx and sy give the sprite and position.
     */
    private void handleTouch(int mode, int action, int slot, int sx, int sy) {
        // i becomes the icon text index chosen from phase or baseSprite, or stays -1 when no case
        // applies.
        int i = -1;
        if ((phase < 0) && flagPaused) {
            i = cellData[-scrollX + 5656] + 63;
        } else if ((phase == 17) || (baseSprite < 12)) {
            i = dataBytes[dataOffsets[82] + phase] + 0;
        } else if ((baseSprite < 101) && ((baseSprite < 22) || (baseSprite >= 61))) {
            if (baseSprite < 85) {
                // baseSprite 12..21 and 61..84 read section 82 at baseSprite + 7; for example, 15
                // reads row 22.
                i = dataBytes[dataOffsets[82] + baseSprite - 12 + 19];
            } else if (baseSprite < 94) {
                // baseSprite 85..93 maps to 63..71, and 93 gets 7 more; for example, 90 gives 68
                // and 93 gives 78.
                i = baseSprite + 63 - 85 + ((baseSprite - 85 != 8) ? 0 : 7);
            } else if (baseSprite < 101) {
                // baseSprite 94..100 maps to 49..55, so 95 gives 50; baseSprite 22..60 keeps -1.
                i = baseSprite + 49 - 94;
            } else {
                i = -1;
            }
        }
        boolean hasIcon = i >= 0;
        // In the item-text phase the icon test is whether itemTextB exists, not whether i is set.
        if (phase == ITEM_TEXT) {
            hasIcon = itemTextB != null;
        }
        switch (mode) {
            case 0:
                if (hasIcon) {
                    switch (action) {
                        case 0:
                            if (phase != ITEM_TEXT) {
                                TextLayout.queueSprite(sx, sy, 1, i);
                            } else {
                                TextLayout.queueString(sx, sy, 1, itemTextB, -1);
                            }
                            break;
                        case 1:
                            drawSprite(slot, sx, sy);
                            break;
                    }
                }
                break;
            case 1:
                // The anchor comes from action 1 when there is an icon and from action 0 when
                // there is none, and only while a layout is pending.
                if (((hasIcon && (action == 1)) || (!hasIcon && (action == 0))) && dragging) {
                    dragStartX = sx;
                    dragStartY = sy;
                }
                break;
            case 2:
                if (dragging) {
                    int dx = sx - dragStartX;
                    int dy = sy - dragStartY;
                    dragDeltaX = dx;
                    dragDeltaY = dy;
                    if (phase == ITEM_TEXT) {
                        if (itemTextA != null) {
                            renderer.layoutText(dragStartX, dragStartY, dx, dy, itemTextA, 3);
                        } else {
                            TextLayout.clearLines();
                        }
                    } else {
                        // Width and height are the distance from the anchor to this call's
                        // position. Style 3 is used for baseSprite 12..60 outside phases 30 and 31
                        // and for 126, 0 in phase 17, and 1 otherwise.
                        renderer.layoutTextRow(dragStartX, dragStartY, dx, dy, ((phase == 17) || (phase == 15)) ? 2 : 1, baseSprite, (phase == 17) ? 0 : (((baseSprite >= 12) && (baseSprite < 61) && (phase != 30) && (phase != 31)) || (baseSprite == 126)) ? 3 : 1);
                    }
                    // Cleared so layout runs once, while the drawing below repeats on every call.
                    dragging = false;
                }

                renderer.drawLines(sprites[activeSlot]);
                break;
            case 3:
                if (!renderer.atBottom) {
                    switch (action) {
                        case 0:
                            drawIcon(slot, sx, sy);
                            break;
                        default:
                            // Action 0 draws the icon; other actions draw the cooldowns[13] frame
                            // only when it is not negative.
                            if (cooldowns[13 & 0xFF] >= 0) {
                                placeUnit(slot, sx, sy, cooldowns[13 & 0xFF], -1);
                            }
                            break;
                    }
                }
                break;
            case 4:
                if (!renderer.atTop) {
                    switch (action) {
                        case 0:
                            drawIcon(slot, sx, sy);
                            break;
                        default:
                            if (cooldowns[12 & 0xFF] >= 0) {
                                placeUnit(slot, sx, sy, cooldowns[12 & 0xFF], -1);
                            }
                            break;
                    }
                }
                break;
            case 5:
                if ((phase == 30) || (phase == 31)) {
                    // The system font shifts the sprite 14 pixels down.
                    drawSprite(bossStage + slot, sx, BitmapFont.useSystemFont ? sy + 14 : sy);
                }
                break;
            case 15:
                // Records the position and the two textTable values for slot.
                i = (action == 0) ? 8 : 2;
                boundsTable[0][i] = sx;
                boundsTable[1][i] = sy;
                boundsTable[2][i] = gameHost.textTable[3][slot];
                boundsTable[3][i] = gameHost.textTable[4][slot];
                break;
        }
    }

    /**
     * Moves the cursor by delta; targets 139 and 140 ignore it, and every target other than 137
     * clamps to 0..optionCount - 1.
     */
    private void moveCursor(int delta) {
        if (pendingTarget == 137) {
            // For target 137, and only when the cellData value is negative, delta is walked one
            // step at a time in its sign's direction. Each step moves to the index findFreeSlot
            // returns when that is not negative, and marks the layout for redrawing.
            if (cellData[-scrollX + 6868] < 0 && delta != 0) {
                for (int step = 0; step < Math.abs(delta); step++) {
                    if (findFreeSlot(cursorIndex, delta / Math.abs(delta)) >= 0) {
                        cursorIndex = findFreeSlot(cursorIndex, delta / Math.abs(delta));
                        dragging = true;
                    }
                }
            }
        } else if (pendingTarget != 140 && pendingTarget != 139) {
            cursorIndex = BattleAi.clamp(cursorIndex + delta, 0, optionCount - 1);
        }
    }

    /**
     * Draws each projectile in one cell by following nextProjectile from cellProjectiles[cellY +
     * 1][cellX + 1] until an index is negative; cells are 30 by 20 pixels.
     */
    private void drawProjectiles(int cellX, int cellY) {
        for (short proj = mapState.cellProjectiles[cellY + 1][cellX + 1]; proj >= 0; proj = mapState.nextProjectile[proj]) {
            // For example, cellX 4 and projX 3 give 120 + 3 + 15 - 90 = 48.
            int x = cellX * 30 + mapState.projX[proj] + 15 - 90;
            // lift the projectile along its arc by the fraction of its flight still left
            int y = cellY * 20 + mapState.projY[proj] - mapState.projArc[proj] * (mapState.lifeTicks[proj] + 1 - mapState.ageTicks[proj]) / (mapState.lifeTicks[proj] + 1) + 10 - 60 - 10;
            // Section 48 gives each kind's draw style and section 49 its sprite set. Styles 0 and
            // 1 pick one of 32 frames per set, style 2 draws a trail and style 3 passes the
            // projectile to placeUnit.
            switch (dataBytes[dataOffsets[48] + mapState.projKind[proj]]) {
                case 0:
                    drawSprite(dataBytes[dataOffsets[49] + mapState.projKind[proj]] * 32 + 1277 + mapState.projFrame[proj], x, y);
                    break;
                case 1:
                    drawSprite(dataBytes[dataOffsets[49] + mapState.projKind[proj]] * 32 + 1341 + mapState.projFrame[proj], x, y);
                    break;
                case 2: {
                    if (((1 << mapState.projKind[proj]) & 0) != 0) {
                        y -= dataBytes[dataOffsets[50] + 15 - mapState.lifeTicks[proj] + mapState.ageTicks[proj] * 2] - dataBytes[dataOffsets[50] + 15 - mapState.lifeTicks[proj]];
                    }
                    if (mapState.projPath[1][0][proj] >= 0) {
                        drawSprite(dataBytes[dataOffsets[49] + mapState.projKind[proj]] * 16 + 1405 + mapState.projFrame[proj], x, y);
                    }
                    if (dataBytes[dataOffsets[49] + mapState.projKind[proj]] == 0) {
                    }
                    int step;
                    // Trail points are taken every stepSize sevenths along a segment: 4 when
                    // animating, 2 otherwise.
                    int stepSize = step = 4 / (gameHost.animating ? 1 : 2);
                    int segY = y;
                    int segX = x;
                    int pointCount = 0;
                    // sample the path segments into at most seven trail points
                    for (int seg = 0; seg < 4 && (mapState.projPath[0][seg][proj] != 0 || mapState.projPath[1][seg][proj] != 0); seg++) {
                        // step carries its overshoot into the next segment. With step size 4, the
                        // first segment gets a point at 4/7; step then becomes 1, so the next
                        // segment gets points at 1/7 and 5/7.
                        for (; step < 7 && pointCount < 7; step += stepSize, pointCount++) {
                            pathPoints[0][pointCount] = (short) (mapState.projPath[0][seg][proj] * step / 7 + segX);
                            pathPoints[1][pointCount] = (short) (mapState.projPath[1][seg][proj] * step / 7 + segY);
                        }
                        step -= 7;
                        segX += mapState.projPath[0][seg][proj];
                        segY += mapState.projPath[1][seg][proj];
                    }
                    int point;
                    // When the first segment's y step is not negative, the head is drawn first and
                    // the trail walked forward over it. Otherwise the trail is walked backward and
                    // the head drawn last, so which covers the other flips with vertical
                    // direction.
                    if (mapState.projPath[1][0][proj] >= 0) {
                        point = 0;
                    } else {
                        point = pointCount - 1;
                    }
                    for (; (mapState.projPath[1][0][proj] >= 0 && point < pointCount) || (mapState.projPath[1][0][proj] < 0 && point >= 0); point += mapState.projPath[1][0][proj] >= 0 ? 1 : -1) {
                        drawSprite(dataBytes[dataOffsets[49] + mapState.projKind[proj]] * 7 + 1440 + point, pathPoints[0][point], pathPoints[1][point]);
                    }
                    if (mapState.projPath[1][0][proj] < 0) {
                        drawSprite(dataBytes[dataOffsets[49] + mapState.projKind[proj]] * 16 + 1405 + mapState.projFrame[proj], x, y);
                    }
                    break;
                }
                case 3:
                    // Style 3 hands placeUnit the map position and age - 1.
                    placeUnit(59, mapState.projX[proj] + cellX * 30, mapState.projY[proj] + cellY * 20, mapState.ageTicks[proj] - 1, proj);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Lays out and draws a list menu for the current phase, using the same mode and action codes
     * as handleTouch; only the mode-2 call made while isBusy is set recounts options and places
     * rows.
     */
    private void handleMenuEvent(int mode, int action, int slot, int x, int y) {
        int i;
        switch (mode) {
            case 0:
                // Section 82 at phase gives the title text index; a negative entry means no title.
                if (dataBytes[dataOffsets[82] + phase] >= 0) {
                    if (action == 0) {
                        if (phase == ENEMY_SIDE) {
                            if (currentText != null) {
                                TextLayout.queueString(x, y, 1, currentText, -1);
                            }
                        } else if (phase == 1) {
                            TextLayout.queueItem(x, y, 1, 51);
                        } else {
                            TextLayout.queueSprite(x, y, 1, dataBytes[dataOffsets[82] + phase] + 0);
                        }
                    } else if (action == 1) {
                        drawSprite(slot, x, y);
                    }
                }
                break;
            case 1:
                if (isBusy) {
                    if (phase == ENEMY_SIDE) {
                        if (currentText != null) {
                            dragStartY = y;
                        }
                    }
                    if ((((dataBytes[dataOffsets[82] + phase] >= 0) && (action == 1)) || ((dataBytes[dataOffsets[82] + phase] < 0) && (action == 0))) && isBusy) {
                        dragStartY = y;
                    }
                }
                break;
            case 2: {
                if (isBusy) {
                    dragDeltaY = y - dragStartY;
                    if ((gameHost.prodMax == gameHost.prodMin) && (phase == 11)) {
                        optionCount = 1;
                    } else if (phase == ENEMY_SIDE) {
                        optionCount = menuItems.length;
                    } else {
                        // A phase's options span from its section-81 start to the next phase's
                        // start; starts 10 and 14 give four options.
                        optionCount = dataBytes[dataOffsets[81] + phase + 1] - dataBytes[dataOffsets[81] + phase];
                        // On the main menu one table entry is dropped, and each available optional
                        // entry adds a row at a recorded index; with all three present,
                        // hintIndexA, B and C become 2, 3 and 4.
                        if (phase == 0) {
                            --optionCount;
                            int extraOffset = 0;
                            if (GameConfig.marketUrl != null) {
                                optionCount++;
                                hintIndexA = 2 + extraOffset++;
                            }
                            if (GameConfig.smsTariff != null) {
                                hintIndexB = 2 + extraOffset;
                                optionCount++;
                                extraOffset++;
                            }
                            if (Achievements.isAvailable()) {
                                optionCount++;
                                extraOffset += 2;
                                hintIndexC = extraOffset;
                            }
                        }
                    }
                    // With cellSize 20 and four options the full height is 75. If 60 pixels are
                    // free, rows start 2 below the anchor and 60 / 20 = 3 are shown; if 95 are
                    // free, all four are centred at anchor + 10 + 2.
                    actionTarget = cellSize * optionCount - 5;
                    if (actionTarget > dragDeltaY) {
                        actionTarget = dragStartY + 2;
                        visibleRows = (dragDeltaY / cellSize);
                    } else {
                        actionTarget = dragStartY + (dragDeltaY - actionTarget) / 2 + 2;
                        visibleRows = optionCount;
                    }
                    // Keeps the cursor and first row valid after the count changes.
                    if (cursorIndex >= optionCount) {
                        cursorIndex = 0;
                    }
                    if (firstVisible > cursorIndex) {
                        firstVisible = cursorIndex;
                    }
                    if (firstVisible + visibleRows > optionCount) {
                        firstVisible = Math.max(0, optionCount - visibleRows);
                    }
                    isBusy = false;
                }
                // the optional main-menu entries shift the indices of the table-driven items
                int k = 0;
                if (phase == 0) {
                    if ((GameConfig.marketUrl != null) && (firstVisible > hintIndexA)) {
                        k--;
                    }
                    if ((GameConfig.smsTariff != null) && (firstVisible > hintIndexB)) {
                        k--;
                    }
                    if (Achievements.isAvailable() && (firstVisible > hintIndexC)) {
                        k--;
                    }
                }
                int s = 0;
                for (int menuIdx = 0; menuIdx < visibleRows; menuIdx++) {
                    int yPos = actionTarget + s * cellSize - 0 - (((highlightIndex != 0) && ((cursorIndex == (firstVisible + s)) || ((cursorIndex + highlightIndex) == (firstVisible + s)))) ? highlightIndex : 0);
                    if ((phase == 0) && (GameConfig.marketUrl != null) && ((firstVisible + menuIdx) == hintIndexA)) {
                        TextLayout.queueSprite(120, yPos, 1, 4);
                        if ((firstVisible + s) == cursorIndex) {
                            caretX = TextLayout.fonts[0].getTextWidth(TextLayout.textTable[0][4]);
                        }
                    } else if ((phase == 0) && (GameConfig.smsTariff != null) && ((firstVisible + menuIdx) == hintIndexB)) {
                        TextLayout.queueItem(120, yPos, 1, 0);
                        if ((firstVisible + s) == cursorIndex) {
                            caretX = TextLayout.fonts[0].getTextWidth(TextLayout.textTable[3][0]);
                        }
                    } else if ((phase == 0) && Achievements.isAvailable() && ((firstVisible + menuIdx) == hintIndexC)) {
                        TextLayout.queueItem(120, yPos, 1, 35);
                        if ((firstVisible + s) == cursorIndex) {
                            caretX = TextLayout.fonts[0].getTextWidth(TextLayout.textTable[3][35]);
                        }
                    } else {
                        if ((phase == 0) && ((firstVisible + menuIdx) == (optionCount - 1))) {
                            k++;
                        }
                        itemText = null;
                        int ch = -1;
                        if (phase == ENEMY_SIDE) {
                            itemText = menuItems[firstVisible + k];
                        } else {
                            // Section 80 holds text indices; the row reads entry firstVisible + k
                            // from the phase's start, where k accounts for optional rows already
                            // passed.
                            ch = dataBytes[dataOffsets[80] + dataBytes[dataOffsets[81] + phase] + k + firstVisible];
                            ch += 0;
                            if (phase == 11) {
                                // Phase 11's first row adds 1 when Settings.enabled is set, and
                                // later rows add prodY, selecting a variant text.
                                ch += (k == 0) ? (Settings.enabled ? ((byte) 1) : ((byte) 0)) : gameHost.prodY;
                            }
                        }
                        if (itemText != null) {
                            TextLayout.queueString(120, yPos, 1, itemText, -1);
                            if ((firstVisible + s) == cursorIndex) {
                                caretX = TextLayout.fonts[0].getTextWidth(itemText);
                            }
                            itemText = null;
                        } else if (ch > -1) {
                            TextLayout.queueSprite(120, yPos, 1, ch);
                            if ((firstVisible + s) == cursorIndex) {
                                caretX = TextLayout.fonts[0].getTextWidth(TextLayout.textTable[0][ch]);
                            }
                        }
                        k++;
                    }
                    if ((firstVisible + s) == cursorIndex) {
                        // The cursor row's half width becomes fleeChance, or is averaged with the
                        // old value while highlightIndex is nonzero; width 100 with an old value
                        // of 30 gives 40.
                        caretX = caretX >> 1;
                        if (highlightIndex != 0) {
                            fleeChance = (caretX + fleeChance) / 2;
                        } else {
                            fleeChance = caretX;
                        }
                        if (fleeChance > 139) {
                            fleeChance = 139;
                        }
                    }
                    s++;
                }
                break;
            }
            case 3:
                // Draws nothing once the last rows are visible and the cursor is on the last
                // option.
                if ((firstVisible + visibleRows >= optionCount) && (cursorIndex >= (optionCount - 1))) {
                    break;
                }
                if (action == 0) {
                    drawIcon(slot, x, y);
                } else {
                    if (cooldowns[13 & 0xFF] >= 0) {
                        placeUnit(slot, x, y, cooldowns[13 & 0xFF], -1);
                    }
                }
                break;
            case 4:
                // Draws only when the list is scrolled or the cursor is past the first row.
                if ((firstVisible > 0) || (cursorIndex > 0)) {
                    if (action == 0) {
                        drawIcon(slot, x, y);
                    } else {
                        if (cooldowns[12 & 0xFF] >= 0) {
                            placeUnit(slot, x, y, cooldowns[12 & 0xFF], -1);
                        }
                    }
                }
                break;
            case 15:
                i = (action == 0) ? 8 : 2;
                boundsTable[0][i] = x;
                boundsTable[1][i] = y;
                boundsTable[2][i] = gameHost.textTable[3][slot];
                boundsTable[3][i] = gameHost.textTable[4][slot];
                break;
        }
    }

    /**
     * Scrolls by delta. When the phase's bit in section 89 is clear, it pages the option list and
     * puts the cursor on the first visible row; when set, it scrolls the renderer text.
     */
    private void moveSelection(int delta) {
        // The bit sits in byte phase >> 3 at position phase & 7, so phase 11 reads bit 3 of byte
        // 1.
        if ((dataBytes[dataOffsets[89] + (phase >> 3)] & 1 << (phase & 7)) == 0) {
            firstVisible = BattleAi.clamp(firstVisible + delta, 0, optionCount - visibleRows);
            cursorIndex = firstVisible;
        } else {
            renderer.firstVisible = BattleAi.clamp(renderer.firstVisible + delta, 0, renderer.totalLines - renderer.visibleCount);
        }
    }

    /**
     * For each nonzero direction, moves the map view one cell if the bound allows. It shifts
     * dataGrid so cached cells follow the view, blanks the exposed edge with -1 and moves active
     * timer entries by the same step.
     */
    private void scrollMap(int dirX, int dirY) {
        int i, j;
        if (dirX < 0) {
            if (mapState.baseX > 0) {
                mapState.baseX--;
                for (i = 10; i > 0; i--) {
                    for (j = 0; j < (GameLoop.rowCount + 2); j++) {
                        dataGrid[j][i] = dataGrid[j][i - 1];
                    }
                }
                for (j = 0; j < (GameLoop.rowCount + 2); j++) {
                    dataGrid[j][0] = -1;
                }
                for (i = 0; i < 50; i++) {
                    if (dataTimers[1][i] != -1) {
                        dataTimers[2][i] = (byte) (dataTimers[2][i] + 1);
                        // An entry pushed past column 10 is retired.
                        if (dataTimers[2][i] >= 11) {
                            dataTimers[6][i] = -1;
                            dataTimers[1][i] = -1;
                        }
                    }
                }
                if (gameHost.animating) {
                    // With animating on, the touch offset gets 15 or 10 pixels, half the 30 by 20
                    // cell that drawProjectiles uses, in the move direction.
                    gameHost.touchX = -15;
                }
                // animState takes direction code 0 to 3 on a move from -1; a second move in the
                // same call, such as a diagonal, or any other prior value gives 4.
                animState = (byte) ((animState == -1) ? 0 : 4);
            }
        }
        if (dirX > 0) {
            // baseX + 8 must stay below mapWidth.
            if ((mapState.baseX + 8) < mapState.mapWidth) {
                mapState.baseX++;
                for (i = 0; i < 10; i++) {
                    for (j = 0; j < (GameLoop.rowCount + 2); j++) {
                        dataGrid[j][i] = dataGrid[j][i + 1];
                    }
                }
                for (j = 0; j < (GameLoop.rowCount + 2); j++) {
                    dataGrid[j][10] = -1;
                }
                for (i = 0; i < 50; i++) {
                    if (dataTimers[1][i] != -1) {
                        dataTimers[2][i] = (byte) (dataTimers[2][i] - 1);
                        // Entries pushed left of column 0 are retired.
                        if (dataTimers[2][i] < 0) {
                            dataTimers[6][i] = -1;
                            dataTimers[1][i] = -1;
                        }
                    }
                }
                if (gameHost.animating) {
                    gameHost.touchX = 15;
                }
                animState = (byte) ((animState == -1) ? 1 : 4);
            }
        }
        if (dirY < 0) {
            if (mapState.baseY > 0) {
                mapState.baseY--;
                for (j = 0; j < 11; j++) {
                    for (i = GameLoop.rowCount + 2 - 1; i > 0; i--) {
                        dataGrid[i][j] = dataGrid[i - 1][j];
                    }
                }
                for (j = 0; j < 11; j++) {
                    dataGrid[0][j] = -1;
                }
                for (i = 0; i < 50; i++) {
                    if (dataTimers[1][i] != -1) {
                        dataTimers[3][i] = (byte) (dataTimers[3][i] + 1);
                        // Rows follow the same rule, with rowCount + 2 as the limit.
                        if (dataTimers[3][i] >= (GameLoop.rowCount + 2)) {
                            dataTimers[6][i] = -1;
                            dataTimers[1][i] = -1;
                        }
                    }
                }
                if (gameHost.animating) {
                    gameHost.touchY = -10;
                }
                animState = (byte) ((animState == -1) ? 2 : 4);
            }
        }
        if (dirY > 0) {
            // baseY + areaHeight must stay below the map height.
            if ((mapState.baseY + mapState.areaHeight) < mapState.height) {
                mapState.baseY++;
                for (j = 0; j < 11; j++) {
                    for (i = 0; i < (GameLoop.rowCount + 2) - 1; i++) {
                        dataGrid[i][j] = dataGrid[i + 1][j];
                    }
                }
                for (j = 0; j < 11; j++) {
                    dataGrid[(GameLoop.rowCount + 2) - 1][j] = -1;
                }
                for (i = 0; i < 50; i++) {
                    if (dataTimers[1][i] != -1) {
                        dataTimers[3][i] = (byte) (dataTimers[3][i] - 1);
                        if (dataTimers[3][i] < 0) {
                            dataTimers[6][i] = -1;
                            dataTimers[1][i] = -1;
                        }
                    }
                }
                if (gameHost.animating) {
                    gameHost.touchY = 10;
                }
                animState = (byte) ((animState == -1) ? 3 : 4);
            }
        }
    }
}
