/*
 * Turns pointer presses into mode changes and cursor moves, draws the menu and grid-cursor screens
 * into two sprite slots, restores saved progress from a record store, and applies deferred flags
 * and movement once per frame. handlePress hit-tests the press against boundsTable and branches on
 * gameHost.state (0, 1 or 2); it either calls setMode with a byte code or sets flags such as
 * isEnabled, isVisible, canRetreat and dirty, which applyFlags later consumes. loadState reads
 * fields in one fixed order, so that order is the record layout; if parsing fails it falls back to
 * fresh defaults. updateMovement measures elapsed steps as frameTime minus lastStep and stores
 * frameTime back into lastStep.
 */
package com.jalrorel.game.artofwar2.battle3;

import com.jalrorel.game.artofwar2.Painter;
import com.jalrorel.game.artofwar2.SaveStore;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public final class BattleScreen {

    static final byte ITEM_TEXT;
    static final byte ITEM_BUTTON;
    static final byte ENEMY_SIDE;
    static byte cellSize;

    /**
     * Filled byte by byte from the save record, so the array length fixes how many bytes loadState
     * reads here.
     */
    private static final byte[] dirtyFlags;
    private static final byte[] levelFlags;

    /**
     * Negative means no unit is selected; otherwise it indexes textTable rows 18 and 19, which
     * give the unit's footprint span along x and y.
     */
    byte selectedUnit;
    byte activeSlot;
    /**
     * -1 means nothing is pending; handlePress and updateMovement take separate branches for
     * values of 0 or more.
     */
    short pendingTarget;
    byte actionTimer;
    boolean useAltIcon;
    short currentAnim;
    int drawOriginY;
    short attackCooldown;
    boolean dirty;
    boolean cancelRequested;
    int phase;
    boolean isBusy;
    boolean atStart;
    byte attackCharge;
    int attackBonus;
    int cursorIndex;
    int optionCount;
    int capturedCount;
    int damageMax;
    int firstVisible;
    int visibleRows;
    int fleeChance;
    int highlightIndex;
    int counter;
    byte hitCount;
    byte mapColumn;
    boolean dragging2;
    /**
     * frameTime at the previous updateMovement call; the difference between the two is the number
     * of steps to apply.
     */
    int lastStep;
    byte autoMode;
    BattleAi mapState;
    byte cooldown;
    byte attackDirection;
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
    int cameraCol;
    boolean canRetreat;
    byte highlightX;
    byte highlightY;
    int animX;
    int animY;
    int flickDx;
    int flickDy;
    int frameTime;
    boolean isEnabled;
    boolean isVisible;
    int cameraRow;
    private SaveStore recordStore;
    private DataInputStream dataInput;
    int edgeCount;
    int currentTile;
    int gridSize;
    int deaths;
    int bossStage;
    int activeTile;
    boolean cancelled;
    byte animTimer2;
    byte animPhase;
    byte animState;
    byte curX;
    byte curY;
    byte borderWidth;
    /**
     * Its length fixes how many booleans loadState reads; on a failed load every entry is reset to
     * false.
     */
    private boolean[] clearedCells;
    /**
     * Holds String[2] pairs, two UTF strings read per entry by loadState.
     */
    private Vector messageQueue;
    private boolean allowed;
    private boolean actionPending;
    private boolean isRetryable;
    private boolean isRunning;
    private int attemptCount;
    GameLoop gameHost;
    /**
     * Read together with dataOffsets as bit sets: for a phase p, the bit is byte offset + (p >>
     * 3), bit (p & 7).
     */
    private byte[] dataBytes;
    private short[] dataOffsets;
    private Painter[] sprites;
    private byte[] cellData;
    private byte[][] dataRows;
    int baseSprite;
    /**
     * Row 0 is x, row 1 is y, row 2 is width and row 3 is height; the column is the on-screen
     * element index.
     */
    int[][] boundsTable;
    byte lastHitType;
    byte lastHoverType;
    boolean isTouchMode;

    /**
     * Sets isRetryable when the press lands on corner element 10 or 11; that flag then blocks both
     * map cursor placement and the per-state dispatch below.
     */
    final void handlePress(int px, int py) {
        this.isRetryable = false;
        if (this.dragging2) ;
        else if (px < boundsTable[0][10] + boundsTable[2][10] && py >= boundsTable[1][10]) {
            if (this.gameHost.state == 1 && this.pendingTarget < 0) {
                this.cancelRequested = false;
                if (this.selectedUnit >= 0) setMode((byte) 5);
                else setMode((byte) 11);
            } else setMode((byte) 10);
            this.isRetryable = true;
        } else if (px >= boundsTable[0][11] && py >= boundsTable[1][11]) {
            if (this.gameHost.state == 1) this.cancelRequested = true;
            setMode((byte) 11);
            // isRetryable stays false only in state 1 with no target, no cooldown, no selected
            // unit, a negative attackCharge and dataRows[0][50] at zero; in that case the press
            // also moves the map cursor.
            if (this.gameHost.state != 1 || this.pendingTarget >= 0 || this.attackCooldown != 0 || this.selectedUnit >= 0 || this.attackCharge >= 0 || this.dataRows[0][50] > 0)
                this.isRetryable = true;
            else this.isRetryable = false;
        }
        // Map cells are 30 pixels wide and 20 high and are offset by the scroll origin, then
        // clamped to the map; for example px 95 with baseX 4 gives column 95/30+4 = 7.
        if (!this.isRetryable && !this.isRunning && this.gameHost.state == 1 && this.pendingTarget == -1) {
            py = BattleAi.clamp(py, 0, GameLoop.halfWidth - 1);
            if (this.mapState.baseX + 8 == this.mapState.mapWidth) ;
            this.curX = (byte) BattleAi.clamp(px / 30 + this.mapState.baseX, 0, this.mapState.mapWidth - 1);
            int s = 0;
            // At the bottom scroll edge, s shifts py so that rows line up with the bottom; for
            // example halfWidth 208 when not animating gives (20 - 178 % 20) % 20 = 2, and when
            // animating gives (20 - 8) % 20 = 12.
            if (this.mapState.baseY + this.mapState.areaHeight == this.mapState.height)
                s = (20 - (this.gameHost.animating ? (int) GameLoop.halfWidth : GameLoop.halfWidth - 15 - 15) % 20) % 20;
            this.curY = (byte) BattleAi.clamp((s + py) / 20 + this.mapState.baseY, 0, this.mapState.height - 1);
        }
        // Cleared on every press, so isRunning can suppress cursor placement for one press at
        // most.
        this.isRunning = false;
        if (this.dragging2) {
            if (this.gameHost.state == 1 && this.pendingTarget == -1) {
                if (this.selectedUnit >= 0) {
                    // Centres the selected unit's footprint on the pressed cell, clamped at 0; for
                    // example curX 5 with a width of 3 becomes 5 - 1 = 4.
                    this.curX = (byte) Math.max(this.curX - gameHost.textTable[18][this.selectedUnit] / 2, 0);
                    this.curY = (byte) Math.max(this.curY - gameHost.textTable[19][this.selectedUnit] / 2, 0);
                } else if (this.attackCharge >= 0 || this.isTouchMode) setMode((byte) 5);
            }
        } else if (!this.isRetryable) switch (this.gameHost.state) {
            case 0:
                int j = 0;
                // Picks the first unmasked element that contains the press, in index order.
                while (j < 12) {
                    // 340 masks out the entries 2, 4, 6 and 8
                    if ((340 >> j & 1) != 0 ? false : px >= boundsTable[0][j] && px < boundsTable[0][j] + boundsTable[2][j] && py >= boundsTable[1][j] && py < boundsTable[1][j] + boundsTable[3][j]) {
                        setMode((byte) j);
                        break;
                    }
                    j = (byte) (j + 1);
                }
                // In phase 8, hover types 1, 3 and 7 pick the first, second and third visible row
                // and confirm it with mode 5.
                if (phase == 8) {
                    switch (lastHoverType) {
                        case 1:
                            this.cursorIndex = this.firstVisible;
                            setMode((byte) 5);
                            this.lastHitType = 0;
                            break;
                        case 3:
                            this.cursorIndex = this.firstVisible + 1;
                            setMode((byte) 5);
                            this.lastHitType = 0;
                            break;
                        case 7:
                            this.cursorIndex = this.firstVisible + 2;
                            setMode((byte) 5);
                            this.lastHitType = 0;
                            break;
                    }
                } else {
                    // Bit test at offset 89 for the current phase; for example phase 13 checks
                    // byte 1, bit 5. A clear bit, outside the excluded phases, means a scrolling
                    // list is on screen.
                    if ((this.dataBytes[this.dataOffsets[89] + (this.phase >> 3)] & 1 << (this.phase & 7)) == 0 && this.phase != 12 && this.phase != 9 && this.phase != 62 && this.phase != 16 && this.phase != 18) {
                        // The list area begins 4 pixels above damageMax, is min(visibleRows,
                        // optionCount) rows of cellSize tall, and spans x 70 to 169.
                        if (py >= this.damageMax - 4 && py < this.damageMax - 4 + Math.min(this.visibleRows, this.optionCount) * cellSize && px >= 70 && px < 170) {
                            int i = this.firstVisible;
                            py += 4;
                            // Example: with damageMax 100 and cellSize 20, py 125 becomes 129 and
                            // selects row (129 - 100) / 20 = 1 past firstVisible.
                            this.cursorIndex = (py - this.damageMax) / cellSize + i;
                            setMode((byte) 5);
                            this.lastHitType = 0;
                        }
                        // Ends case 0 whether or not a list row was hit.
                        break;
                    }
                    // Otherwise only a press inside the centred box, x 45 to 194 and 150 pixels
                    // tall, counts, and only while pendingAction is -1 and the phase is not 62.
                    if (this.gameHost.pendingAction != -1 || this.phase == 62 || px < 45 || py < (GameLoop.halfWidth - 150) / 2 || px >= 195 || py >= (GameLoop.halfWidth + 150) / 2)
                        break;
                    // Chooses mode 10 when the phase's bit at offset 90 is set, and mode 11 when
                    // it is not.
                    setMode((this.dataBytes[this.dataOffsets[90] + (this.phase >> 3)] & 1 << (this.phase & 7)) != 0 ? (byte) 10 : 11);
                }
                break;
            case 1:
                if (this.pendingTarget == -1) {
                    j = 0;
                    while (j < 4) {
                        // The four element indices come from dataBytes at offset 66; a hit on any
                        // of them stops the loop with j below 4, but only the fourth calls
                        // setMode.
                        if (px < boundsTable[0][this.dataBytes[this.dataOffsets[66] + j]] || px >= boundsTable[0][this.dataBytes[this.dataOffsets[66] + j]] + boundsTable[2][this.dataBytes[this.dataOffsets[66] + j]])
                            ;
                        else if (py >= boundsTable[1][this.dataBytes[this.dataOffsets[66] + j]] && py < boundsTable[1][this.dataBytes[this.dataOffsets[66] + j]] + boundsTable[3][this.dataBytes[this.dataOffsets[66] + j]]) {
                            if (j >= 3) setMode((byte) 10);
                            break;
                        }
                        j++;
                    }
                    if (j >= 4) {
                        // Tests elements 2, 4, 6 and 8; j holds the element that was hit, or 10
                        // when none was.
                        for (j = 2; j <= 8; j += 2)
                            if (!(px < boundsTable[0][j] || px >= boundsTable[0][j] + boundsTable[2][j] || py < boundsTable[1][j] || py >= boundsTable[1][j] + boundsTable[3][j])) {
                                break;
                            }
                        // Element 8 with units present requests focusNearestUnit through
                        // isEnabled. Element 2 with captures arms canRetreat on the first press
                        // and sets isVisible on the second. Element 4 with more than one capture
                        // while armed sets dirty. Any other hit, element 6 included, sets j to 9
                        // so the press is treated as a map tap.
                        if (j <= 8) if (j == 8 && this.dataRows[0][50] > 0) this.isEnabled = true;
                        else if (j == 2 && this.capturedCount > 0)
                            if (!this.canRetreat) this.canRetreat = true;
                            else {
                                this.isVisible = true;
                                this.canRetreat = false;
                            }
                        else if (j == 4 && this.capturedCount > 1 && this.canRetreat) {
                            this.dirty = true;
                            this.canRetreat = false;
                        } else j = 9;
                        if (j > 8) if (this.selectedUnit >= 0) {
                            // A tap inside the highlighted footprint snaps the cursor to its
                            // origin and confirms; any other tap re-centres the footprint on the
                            // cursor.
                            if (this.curX >= this.highlightX && this.curX < this.highlightX + gameHost.textTable[18][this.selectedUnit] && this.curY >= this.highlightY && this.curY < this.highlightY + gameHost.textTable[19][this.selectedUnit]) {
                                this.curX = this.highlightX;
                                this.curY = this.highlightY;
                                setMode((byte) 5);
                            } else {
                                this.curX = (byte) Math.max(this.curX - gameHost.textTable[18][this.selectedUnit] / 2, 0);
                                this.curY = (byte) Math.max(this.curY - gameHost.textTable[19][this.selectedUnit] / 2, 0);
                            }
                            // Set for both outcomes of a map tap made while a unit is selected.
                            this.actionPending = true;
                        } else if (this.gameHost.pendingAction == -1 && this.lastHoverType == -1) setMode((byte) 5);
                    }
                } else {
                    // While a target is pending, only the unmasked elements are tested.
                    for (j = 0; j < 12; j = (byte) (j + 1))
                        if ((340 >> j & 1) != 0 ? false : px >= boundsTable[0][j] && px < boundsTable[0][j] + boundsTable[2][j] && py >= boundsTable[1][j] && py < boundsTable[1][j] + boundsTable[3][j]) {
                            setMode((byte) j);
                            break;
                        }
                }
                break;
            case 2:
                // In state 2 every one of the 12 elements is tested, with no mask.
                for (j = 0; j < 12; j = (byte) (j + 1))
                    if (px >= boundsTable[0][j] && px < boundsTable[0][j] + boundsTable[2][j] && py >= boundsTable[1][j] && py < boundsTable[1][j] + boundsTable[3][j]) {
                        setMode((byte) j);
                        break;
                    }
                // The grid box edges are inclusive; for example offsetX 10, tileSize 16 and px 58
                // give column firstCol + 3.
                if (px >= offsetX && px <= offsetX + boxWidth && py >= offsetY && py <= offsetY + boxHeight) {
                    this.cursorPixelX = firstCol + (px - offsetX) / tileSize;
                    int i = this.firstRow;
                    this.cursorPixelY = (py - offsetY) / tileSize + i;
                    setMode((byte) 5);
                }
                break;
        }
    }

    /**
     * Slot 0 is redrawn only while animState is not -1; slot 1 is then rebuilt from frames[0] with
     * the box, a marker at the cursor cell converted to pixels, and the frame border.
     */
    final void drawCursor2() {
        if (this.animState != -1) {
            this.activeSlot = 0;
            drawMiniMap();
        }
        this.activeSlot = 1;
        this.sprites[this.activeSlot].drawImage(this.gameHost.frames[0], 0, 0, 0);
        drawDoubledRect(this.sprites[this.activeSlot], cursorAnchorX + 15 + offsetX, cursorAnchorY + 10 + offsetY, boxWidth, boxHeight);
        placeGroup(2062, offsetX + (cursorPixelX - firstCol) * tileSize - 200, offsetY + (cursorPixelY - firstRow) * tileSize - 200);
        drawDoubledRect(sprites[activeSlot], 0, 0, 540, GameLoop.viewHeight);
    }

    final void drawMenu() {
        // ITEM_BUTTON is swapped for phase 3 while drawing and restored at the end; attemptCount
        // counts consecutive frames in that phase and is reset to 0 in any other phase.
        if (this.phase == ITEM_BUTTON) {
            this.attemptCount++;
            this.phase = 3;
        } else this.attemptCount = 0;
        // The slot 0 background is built once; setting animState to -1 afterwards makes later
        // frames skip this step.
        if (this.animState != -1) {
            this.activeSlot = 0;
            // enterLevel is used except at the start, in ITEM_TEXT with allowed set, or in
            // ENEMY_SIDE, where a flat fill plus a group is drawn instead.
            if (!this.atStart && (this.phase != ITEM_TEXT || !this.allowed) && this.phase != ENEMY_SIDE)
                enterLevel(false);
            else {
                sprites[activeSlot].setClip(0, 0, 540, GameLoop.viewHeight);
                sprites[activeSlot].setColor(778);
                sprites[activeSlot].fillRect(0, 0, 540, GameLoop.viewHeight);
                placeGroup(2134, 0, 0);
            }
            this.animState = -1;
        }
        this.activeSlot = 1;
        this.sprites[this.activeSlot].drawImage(this.gameHost.frames[0], 0, 0, 0);
        if (this.animTimer2 >= 0) {
            if (this.animPhase == 0) placeUnit(294, 0, 0, this.animTimer2, -1);
            else if (this.currentTile == 0) placeGroup(2221, 0, 0);
        }
        int startY;
        // A running animation (currentAnim of 0 or more) replaces all of the menu layers.
        if (this.currentAnim >= 0) placeUnit(this.currentAnim, 120, GameLoop.halfWidth / 2, this.actionTimer, -1);
        else {
            // At the start, layers move down 5 pixels at height 208 and 15 pixels at height 180.
            startY = this.atStart ? GameLoop.halfWidth == 208 ? 5 : GameLoop.halfWidth == 180 ? 15 : 0 : 0;
            if (this.phase == 12 || this.phase == 9)
                drawLayer(141, 120, GameLoop.halfWidth / 2 + startY, 1, 0);
            else {
                if (!(this.phase == 62 || this.phase == 16))
                    if (this.phase == 18) {
                        drawLayer(140, 120, GameLoop.halfWidth / 2, 1, 0);
                    } else if (this.phase == 8) drawLayer(143, 120, GameLoop.halfWidth / 2, 1, 0);
                    else if ((this.dataBytes[this.dataOffsets[89] + (this.phase >> 3)] & 1 << (this.phase & 7)) == 0)
                    {
                        this.useAltIcon = false;
                        drawLayer(139, 120, GameLoop.halfWidth / 2 + startY, 1, 0);
                        // The group index rises by one for each 10 points of fleeChance above 40,
                        // with a floor of 0; for example fleeChance 65 gives 1902 + 2 + 1 = 1905.
                        placeGroup(Math.max((fleeChance - 40) / 10, 0) + 1902, 30, damageMax + (cursorIndex - this.firstVisible) * cellSize + cellSize / 2 * highlightIndex + 3 - 60);
                    } else {
                        this.useAltIcon = true;
                        drawLayer(139, 120, GameLoop.halfWidth / 2 + startY, 1, 0);
                    }
                else
                    drawLayer(142, 120, GameLoop.halfWidth / 2 + (GameLoop.halfWidth == 208 && this.atStart ? 5 : GameLoop.halfWidth == 180 && this.atStart ? 15 : 0), 1, 0);
            }
        }
        // Layer 144 is skipped on frames where phase is being restored to ITEM_BUTTON.
        if (this.attemptCount > 0) this.phase = ITEM_BUTTON;
        else drawLayer(144, 0, GameLoop.halfWidth, 1, 0);
    }

    /**
     * Reads record 1 when the store has one; values read before a failure stay assigned, and the
     * fallback below resets only the counter, camera, edgeCount, clearedCells, the queue and
     * bossStage.
     */
    final void loadState() {
        try {
            boolean bl = false;
            this.recordStore = SaveStore.open("aow212", true);
            if (this.recordStore.getCount() > 0) {
                byte[] record = this.recordStore.readRecord(1);
                try {
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                    this.dataInput = new DataInputStream(byteArrayInputStream);
                    bl = true;
                    this.counter = this.dataInput.readInt();
                    this.cameraCol = this.dataInput.readByte();
                    this.cameraRow = this.dataInput.readByte();
                    for (int j = 0; j < this.clearedCells.length; ++j) {
                        this.clearedCells[j] = this.dataInput.readBoolean();
                    }
                    this.messageQueue.removeAllElements();
                    // The entry count is read as an unsigned byte, 0 to 255.
                    int k = this.dataInput.readByte() & 0xFF;
                    if (k > 0) {
                        this.messageQueue.removeAllElements();
                        for (int j = 0; j < k; ++j) {
                            String[] data = new String[]{this.dataInput.readUTF(), this.dataInput.readUTF()};
                            this.messageQueue.addElement(data);
                        }
                    }
                    for (int j = 0; j < dirtyFlags.length; ++j) {
                        dirtyFlags[j] = this.dataInput.readByte();
                    }
                    for (int j = 0; j < levelFlags.length; ++j) {
                        levelFlags[j] = this.dataInput.readByte();
                    }
                    this.edgeCount = this.dataInput.readByte();
                    this.cancelled = this.dataInput.readBoolean();
                    this.gameHost.prodY = this.dataInput.readByte();
                    this.gridSize = this.dataInput.readByte();
                    this.deaths = this.dataInput.readByte();
                    this.bossStage = this.dataInput.readByte() & 0xFF;
                    // Two shorts go into the shortTable row for the current gameHost.phase, column
                    // 10 first and then column 9.
                    this.gameHost.shortTable[this.gameHost.phase][10] = this.dataInput.readShort();
                    this.gameHost.shortTable[this.gameHost.phase][9] = this.dataInput.readShort();
                } catch (Exception exception) {
                    // Any read error, including a record that is too short, selects the defaults
                    // below.
                    bl = false;
                }
                if (this.dataInput != null) {
                    this.dataInput.close();
                }
            }
            this.recordStore = null;
            if (!bl) {
                // Clearing the sign bit keeps the value non-negative, so the result always has
                // nine digits, from 100000000 to 999999999.
                this.counter = 100000000 + (this.mapState.random.nextInt() & Integer.MAX_VALUE) % 900000000;
                this.cameraCol = -1;
                this.cameraRow = -1;
                this.edgeCount = -1;
                for (int j = 0; j < this.clearedCells.length; ++j) {
                    this.clearedCells[j] = false;
                }
                this.messageQueue.removeAllElements();
                this.bossStage = 0;
            }
            // Runs after both a successful load and a fallback; errors anywhere, including when
            // opening the store, are caught by the outer catch.
            applyLevel(-1, this.gameHost.prodY);
            saveSettings();
        } catch (Exception exception) {
        }
    }

    /**
     * Consumes the flags that handlePress sets, each one cleared once it has been acted on.
     */
    final void applyFlags() {
        if (this.isTouchMode) {
            this.attackCharge = this.hitCount;
            this.cooldown = this.mapColumn;
            this.isTouchMode = false;
        }
        if (this.isEnabled) {
            focusNearestUnit();
            this.isEnabled = false;
        }
        if (this.isVisible) {
            for (int j = 0; j < this.dataRows[0][50]; ++j) {
                // Skips a unit when its 0x60 bits are set or the lookup at offset 52 is negative.
                // It marks the unit only when direction 0 has the lookup above the value at +2323,
                // or direction 1 has it below; any other direction marks nothing.
                if (((this.cellData[this.dataRows[0][j] + 2929] & 0x60) != 0 || this.dataBytes[this.dataOffsets[52] + this.cellData[this.dataRows[0][j] + 2323]] < 0 || (this.attackDirection != 0 || this.dataBytes[this.dataOffsets[52] + this.cellData[this.dataRows[0][j] + 2323]] <= this.cellData[this.dataRows[0][j] + 2323]) && (this.attackDirection != 1 || this.dataBytes[this.dataOffsets[52] + this.cellData[this.dataRows[0][j] + 2323]] >= this.cellData[this.dataRows[0][j] + 2323]))) {
                    continue;
                }
                byte[] arrby = this.cellData;
                int n = this.dataRows[0][j] + 2929;
                arrby[n] = (byte) (arrby[n] | 0x20);
            }
            this.isVisible = false;
        }
    }

    final void updateMovement() {
        if (this.gameHost.state == 1 && this.pendingTarget == -1) {
            // Moves each axis one unit per pass and calls scrollMap with the remaining delta
            // first; for example going from (0,0) to (2,-1) calls scrollMap(2,-1) and then
            // scrollMap(1,0).
            while (this.flickDx != this.animX || this.flickDy != this.animY) {
                scrollMap(this.flickDx - this.animX, this.flickDy - this.animY);
                if (this.flickDx != this.animX) {
                    this.animX += this.flickDx > this.animX ? 1 : -1;
                }
                if (this.flickDy == this.animY) continue;
                this.animY += this.flickDy > this.animY ? 1 : -1;
            }
        } else if (this.gameHost.state == 1 && this.pendingTarget >= 0) {
            // autoMode chooses between adjustScroll and moveCursor, and both receive the elapsed
            // step count.
            if (autoMode == 0) {
                adjustScroll(this.frameTime - this.lastStep);
            } else {
                moveCursor(this.frameTime - this.lastStep);
            }
            this.lastStep = this.frameTime;
        } else if (this.gameHost.state == 0) {
            if (this.autoMode == 0) {
                moveSelection(this.frameTime - this.lastStep);
            } else if (this.phase == 62) {
                // Adding optionCount*10 keeps the sum non-negative for elapsed values down to
                // -10*optionCount; for example cursor 3, 4 options and 2 steps give 45 % 4 = 1.
                // optionCount must not be zero.
                this.cursorIndex = (this.cursorIndex + this.optionCount * 10 + (this.frameTime - this.lastStep)) % this.optionCount;
                this.isBusy = true;
            }
            // Updated in state 0 even when no branch consumed the elapsed steps, so those steps
            // are dropped.
            this.lastStep = this.frameTime;
        }
    }
}
