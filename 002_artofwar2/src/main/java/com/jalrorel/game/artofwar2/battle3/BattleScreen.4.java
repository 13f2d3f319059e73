/*
 * Restores a saved battle from a record store into the host, the AI state and this screen's grids,
 * then rebuilds the occupancy and derived data that are not stored. It also closes dialogs, acts
 * on command results and tile events, and draws one map cell with its unit, item or structure plus
 * health bars and selection corners. Most state lives in two shared arrays. cellGrid holds one
 * code per cell. cellData is a flat byte array of 101-byte blocks, each indexed by unit id 1..100.
 * Tile event -2 calls startLevel before readPlayerSave, so the tables that readPlayerSave fills
 * must already exist.
 */
package com.jalrorel.game.artofwar2.battle3;
import com.jalrorel.game.artofwar2.RecordStore;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class BattleScreen {

    static final byte ITEM_TEXT;
    static final byte ITEM_BUTTON;
    static final byte ENEMY_SIDE;
    static final byte MODE_LIST;
    static final byte SCREEN_BACK;
    static final byte MODE_EXIT;

    public static String[] menuItems;
    public static int[] menuValues;

    public static String currentText;

    public static int loadedLevel;

    public static boolean autoFire;
    public static boolean autoAim;

    static byte globalMode;

    public static boolean pendingMessage;
    public static int lastCode;

    byte animTimer;
    short scrollX;
    short highlightX;
    short highlightY;
    short selectionSprite;
    int frameCount;
    int tickCount;
    byte inputMode;
    byte inputDelay;
    byte keyRepeat;
    boolean canPlace;
    short targetCell;
    byte drawPass;
    short pendingTarget;
    short lastAction;
    byte actionTimer;
    boolean ready;
    short currentAnim;
    int turnCount;
    int drawOriginY;
    int coins;
    int frameOffset;
    int phase;
    boolean menuOpen;
    boolean atStart;
    boolean changed;
    int menuScroll;
    int menuCursor;
    int optionValue;
    short[] slotCosts;
    short[] slotLevels;
    int baseScore;
    int savedStage;
    int actionSlot;
    int menuX;
    int menuY;
    int menuWidth;
    int menuHeight;
    int menuRows;
    int menuCols;
    int actionTarget;
    int actionIndex;
    int rowOffset;
    int scrollOffset;
    byte ammo;
    int drawMode;
    BattleAi mapState;
    int cursorAnchorX;
    int cursorAnchorY;
    int scrollSpeed;
    int tileSize;
    byte curRow;
    int cameraCol;
    int cameraRow;
    /**
     * readPlayerSave resets this to 0 just before the packed unpackBits sequence begins.
     */
    private int bitCount;
    private RecordStore recordStore;
    private DataInputStream dataInput;
    int edgeCount;
    int levelIndex;
    int gridSize;
    int deaths;
    int assists;
    int counter2;
    int bossStage;
    int gameType;
    int activeTile;
    int cursorCol;
    int cursorRow;
    boolean restarting;
    byte stepIndex;
    byte menuState;
    byte difficulty;
    byte gameSpeed;
    byte hintStep;
    byte hintTimer;
    byte[] unitLevels = new byte[6];
    byte[] auxBytes = new byte[2];
    /**
     * Indexed by levelIndex; handleCommand2 sets an entry to true when command code 1 arrives.
     */
    private boolean[] clearedCells;
    private boolean hasPendingInput;
    private String itemTextA;
    private String itemTextB;
    private int lastIndex;
    private boolean blockedA;
    private boolean blockedB;
    private int defaultMode2;
    private byte dialogFocus;
    GameLoop gameHost;
    /**
     * Segmented table: dataBytes[dataOffsets[n] + i] reads entry i of segment n, for example
     * segment 59 (unsigned) as a unit kind's maximum value and segment 83 as a tile event code.
     */
    private byte[] dataBytes;
    private short[] dataOffsets;
    /**
     * Blocks of 101 bytes whose slot 0 is unused. Block k, slot id sits at k*101 + id, so 5454 is
     * block 54, 5656 is block 56 (unit kind), 6363 and 6464 are the anchor column and row, and
     * 6868 is block 68.
     */
    private byte[] cellData;
    private byte[][] dataRows;
    /**
     * Cell codes: -1..-100 is a unit id, 1..100 an entry from block 16, 121 and up a first saved
     * list, 127 an extra marked cell, 1001..1200 an item, and other values of 128 or more a
     * structure slot.
     */
    private short[][] cellGrid;
    int baseSprite;

    // Restores a saved battle from the first record of the save store.
    private void readPlayerSave() {
        try {
            // The store name depends on gameType: 0 selects suffix "1" and any other value selects
            // "4".
            this.recordStore = RecordStore.open("aow21" + (this.gameType == 0 ? "1" : "4"), true);
            // On an empty store nothing is read, but the rebuild steps after this block still run
            // on whatever the arrays already hold.
            if (this.recordStore.getCount() > 0) {
                byte[] rec = this.recordStore.readRecord(1);
                // A read failure here, such as a record that is too short, silently stops the
                // read. Fields read before it keep their new values and later fields keep their
                // old ones.
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(rec);
                    this.dataInput = new DataInputStream(bais);
                    // Each value is read with a fixed width in a fixed order, so the writer must
                    // emit exactly this sequence.
                    this.gameHost.stage = this.dataInput.readByte();
                    this.gameHost.frameCounter = this.dataInput.readInt();
                    this.gameHost.phase = this.dataInput.readByte();
                    this.mapState.queueHead = this.dataInput.readInt();
                    this.mapState.activeCount = this.dataInput.readInt();
                    this.mapState.comboCount = this.dataInput.readByte();
                    this.mapState.aiLevel = this.dataInput.readByte();
                    this.cursorCol = this.dataInput.readByte();
                    this.cursorRow = this.dataInput.readByte();
                    this.mapState.playerFaction = this.dataInput.readByte();
                    this.mapState.enemyFaction = this.dataInput.readByte();
                    this.mapState.playerGold = this.dataInput.readInt();
                    this.mapState.enemyGold = this.dataInput.readInt();
                    this.mapState.pendingEvents = this.dataInput.readByte();
                    this.mapState.baseX = this.dataInput.readByte();
                    this.mapState.baseY = this.dataInput.readByte();
                    this.mapState.doneMask = this.dataInput.readLong();
                    this.mapState.turnPhase = this.dataInput.readByte();
                    this.mapState.attackCooldown = this.dataInput.readByte();
                    this.mapState.spawnTimer = this.dataInput.readByte();
                    this.mapState.waveIndex = this.dataInput.readByte();
                    this.difficulty = this.dataInput.readByte();
                    this.gameSpeed = this.dataInput.readByte();
                    this.tileSize = this.dataInput.readByte();
                    this.ammo = this.dataInput.readByte();

                    // Host modes below 2 read 4×128 ints into tileBits[0], and mode 2 reads them
                    // into tileMap. Higher modes read no fog data, so the next int is already the
                    // cell count.
                    if (this.gameHost.mode < 2) {
                        for (int i = 0; i < 4; ++i) {
                            for (int j = 0; j < 128; ++j) {
                                this.gameHost.tileBits[0][i][j] = this.dataInput.readInt();
                            }
                        }
                    } else if (this.gameHost.mode < 3) {
                        for (int i = 0; i < 4; ++i) {
                            for (int j = 0; j < 128; ++j) {
                                this.gameHost.tileMap[i][j] = this.dataInput.readInt();
                            }
                        }
                    }

                    // Each entry is 3 bytes (column, row, value) and is stored as 121 + value. A
                    // value of 3 gives code 124.
                    int cellCount = this.dataInput.readInt();
                    for (int i = 0; i < cellCount; ++i) {
                        byte col = this.dataInput.readByte();
                        byte row = this.dataInput.readByte();
                        this.cellGrid[row][col] = (short) (121 + this.dataInput.readByte());
                    }

                    cellCount = this.dataInput.readInt();
                    for (int i = 0; i < cellCount; ++i) {
                        byte col = this.dataInput.readByte();
                        byte row = this.dataInput.readByte();
                        // The value is masked to 0..255, so a stored byte of 200 gives code 1201.
                        this.cellGrid[row][col] = (short) (1001 + (this.dataInput.readByte() & 255));
                    }

                    // The bit cursor is cleared right before the unpack sequence, which must match
                    // the writer's order and widths call for call.
                    this.bitCount = 0;
                    this.unpackBits(null, null, this.gameHost.shortTable[0], null, 18, 0, 10, 65536);
                    this.unpackBits(null, null, this.gameHost.shortTable[1], null, 18, 0, 10, 65536);

                    // Rows 1 to 4 only; row 0 is not read here, and its slot 50 is cleared after
                    // the read.
                    for (int i = 1; i <= 4; ++i) {
                        this.unpackBits(null, this.dataRows[i], null, null, 7, 0, 51, 0);
                    }

                    // Fills 72 blocks of cellData starting at i*101 + 1. Segment 8 supplies each
                    // block's width and segment 9 an unsigned extra argument. A width of 0 or less
                    // zeroes slots 1..100 of the block instead, so block 54 spans
                    // cellData[5455..5554].
                    for (int i = 0; i < 72; ++i) {
                        if (this.dataBytes[this.dataOffsets[8] + i] > 0) {
                            this.unpackBits(null, this.cellData, null, null, this.dataBytes[this.dataOffsets[8] + i], i * 101 + 1, 100, this.dataBytes[this.dataOffsets[9] + i] & 255);
                        } else {
                            for (int j = 1; j < 101; ++j) {
                                this.cellData[i * 101 + j] = 0;
                            }
                        }
                    }

                    // Per-squad arrays come first, then per-unit and per-side arrays. The 1-width
                    // entries are boolean arrays passed in the first argument and the 24-width
                    // ones go in the fourth.
                    this.unpackBits(null, this.mapState.squadKinds, null, null, 5, 0, 60, 1);
                    this.unpackBits(null, this.mapState.squadSizes, null, null, 6, 0, 60, 1);
                    this.unpackBits(null, this.mapState.squadTargets, null, null, 7, 0, 60, 1);
                    this.unpackBits(null, this.mapState.unitX, null, null, 7, 0, 400, 0);
                    this.unpackBits(null, this.mapState.unitY, null, null, 7, 0, 400, 0);
                    this.unpackBits(null, this.mapState.unitOffsetX, null, null, 5, 0, 400, 16);
                    this.unpackBits(null, this.mapState.unitOffsetY, null, null, 5, 0, 400, 16);
                    this.unpackBits(null, this.mapState.unitMoveX, null, null, 8, 0, 400, 128);
                    this.unpackBits(null, this.mapState.unitMoveY, null, null, 8, 0, 400, 128);
                    this.unpackBits(null, this.mapState.unitFacing, null, null, 8, 0, 400, 128);
                    this.unpackBits(null, this.mapState.unitHealth, null, null, 8, 0, 400, 128);
                    this.unpackBits(null, this.mapState.unitMorale, null, null, 8, 0, 400, 128);
                    this.unpackBits(null, this.mapState.unitKind, null, null, 5, 0, 400, 0);
                    this.unpackBits(null, this.mapState.unitState, null, null, 5, 0, 400, 1);
                    this.unpackBits(null, this.mapState.unitTimer, null, null, 5, 0, 400, 1);
                    this.unpackBits(null, this.mapState.unitOrder, null, null, 5, 0, 400, 1);
                    this.unpackBits(null, this.mapState.unitGroup, null, null, 5, 0, 400, 1);
                    this.unpackBits(this.mapState.sideActive, null, null, null, 1, 0, 3, 0);
                    this.unpackBits(null, this.mapState.sideGroups, null, null, 5, 0, 3, 0);
                    this.unpackBits(null, this.mapState.sideRanks, null, null, 5, 0, 3, 0);
                    this.unpackBits(this.mapState.sideAllied, null, null, null, 1, 0, 3, 0);
                    this.unpackBits(this.mapState.sideDefeated, null, null, null, 1, 0, 3, 0);
                    this.unpackBits(null, this.mapState.sideFlags[0], null, null, 5, 0, 3, 1);
                    this.unpackBits(null, this.mapState.sideFlags[1], null, null, 5, 0, 3, 1);
                    this.unpackBits(null, this.mapState.sideBonus, null, null, 5, 0, 3, 1);
                    this.unpackBits(null, null, null, this.mapState.sideScore, 24, 0, 3, 1);
                    this.unpackBits(null, null, null, this.mapState.sideKills, 24, 0, 3, 1);
                    this.unpackBits(null, null, null, this.mapState.sideLosses, 24, 0, 3, 1);
                    // The stage comes after all packed data and is applied at once through
                    // setStage.
                    this.savedStage = this.dataInput.readByte();
                    this.mapState.setStage(this.savedStage);
                    this.mapState.lastWave = this.dataInput.readByte();
                } catch (Exception ignored) {
                }

                // Closes the stream whenever the field is set, including after a partial read.
                if (this.dataInput != null) {
                    this.dataInput.close();
                }
            }

            this.dataRows[0][50] = 0;

            // For every done bit, apply the effect unless a matching building still stands on that side.
            for (int i = 0; i < 48; ++i) {
                // Bits 0..47 of doneMask. i / 24 picks the id range, so bits 0..23 scan units
                // 1..50 and bits 24..47 scan 51..100. For example, i = 30 scans j = 51..100.
                if ((this.mapState.doneMask & 1L << i) != 0L) {
                    boolean found = false;
                    for (int j = i / 24 * 50 + 1; j <= (i / 24 + 1) * 50; ++j) {
                        // (x + 1 & 255) > 1 holds when the byte is neither 0 nor -1. The unit must
                        // also be of kind 4 or 12, with its block-68 value equal to the bit index.
                        if ((this.cellData[j + 5454] + 1 & 255) > 1
                                && (this.cellData[j + 5656] == 4 || this.cellData[j + 5656] == 12)
                                && this.cellData[j + 6868] == i) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        this.mapState.applyEffect(i);
                    }
                }
            }

            // Totals are recomputed for both side 0 and side 1 after the effects above are
            // applied.
            this.mapState.tallyCosts(0);
            this.mapState.tallyCosts(1);

            // Sets block 51, slots 1..100 (cellData[5152..5251]), to -1.
            for (int i = 1; i < 101; ++i) {
                this.cellData[i + 5151] = -1;
            }

            // Stamps -id over each present unit's footprint, with width textTable[18][kind] and
            // height textTable[19][kind] starting at the anchor. A 2×2 unit 3 anchored at column
            // 5, row 7 fills columns 5..6 and rows 7..8 with -3. A later id overwrites an earlier
            // overlapping one.
            for (int i = 1; i <= 100; ++i) {
                if (this.cellData[i + 5454] != 0) {
                    for (int j = 0; j < this.gameHost.textTable[18][this.cellData[i + 5656]]; ++j) {
                        for (int k = 0; k < this.gameHost.textTable[19][this.cellData[i + 5656]]; ++k) {
                            this.cellGrid[this.cellData[i + 6464] + k][this.cellData[i + 6363] + j] = (short) (-i);
                        }
                    }
                }
            }

            // For each entry with a nonzero block-16 value, its cell (column from block 0, row
            // from block 1) gets the positive id i only if still empty, so unit stamps take
            // priority. When block 28 has bit 16 set, the cell offset by segment 1 (column at +0,
            // row at +8, indexed by block 4) gets 127 if empty.
            for (int i = 1; i <= 100; ++i) {
                if (this.cellData[i + 1616] != 0) {
                    if (this.cellGrid[this.cellData[i + 101]][this.cellData[i + 0]] == 0) {
                        this.cellGrid[this.cellData[i + 101]][this.cellData[i + 0]] = (short) i;
                    }

                    if ((this.cellData[i + 2828] & 16) != 0 && this.cellGrid[this.cellData[i + 101] + this.dataBytes[this.dataOffsets[1] + 8 + this.cellData[i + 404]]][this.cellData[i + 0] + this.dataBytes[this.dataOffsets[1] + this.cellData[i + 404]]] == 0) {
                        this.cellGrid[this.cellData[i + 101] + this.dataBytes[this.dataOffsets[1] + 8 + this.cellData[i + 404]]][this.cellData[i + 0] + this.dataBytes[this.dataOffsets[1] + this.cellData[i + 404]]] = 127;
                    }
                }
            }

            // Buckets are rebuilt only after the grid holds every unit and marker.
            this.mapState.rebuildBuckets();
            this.loadCounters();
            // A loaded assists value above the restored frame counter is lowered to it and counted
            // in counter2. For example, 500 against 300 stores 300 and adds 1.
            if (this.assists > this.gameHost.frameCounter) {
                ++this.counter2;
                this.assists = this.gameHost.frameCounter;
                this.saveCounters();
            }

            // The visibility refresh runs only for host modes below 2, the modes that read
            // tileBits.
            if (this.gameHost.mode < 2) {
                this.mapState.refreshVisibility();
            }

            if (this.gameType == 0) {
                this.activeTile = this.gridSize;
            } else {
                this.activeTile = this.deaths;
            }

            // Segment 108 holds running start positions per group, so the cell count is start[g+1]
            // - start[g]. Starts of 4 and 9 give 5. The count is kept in slot 50, and the entries
            // are copied from unitSlots via segment 107, beginning at start[g].
            for (int i = 0; i < 3; ++i) {
                if (this.mapState.sideGroups[i] > 0) {
                    this.mapState.spawnCells[i][50] = (byte) (this.dataBytes[this.dataOffsets[108] + this.mapState.sideGroups[i] + 1] - this.dataBytes[this.dataOffsets[108] + this.mapState.sideGroups[i]]);

                    for (byte j = 0; j < this.mapState.spawnCells[i][50]; ++j) {
                        this.mapState.spawnCells[i][j] = this.mapState.unitSlots[this.dataBytes[this.dataOffsets[107] + this.dataBytes[this.dataOffsets[108] + this.mapState.sideGroups[i]] + j]];
                    }
                }
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Closes the current dialog only when host state is 0 and phase is ITEM_TEXT. It restores host
     * state from dialogFocus and, if lastIndex is set, moves to that state.
     */
    private void resetTurn() {
        if (this.gameHost.state == 0 && this.phase == ITEM_TEXT) {
            // The sound check reads defaultMode2 before it is reset to -1, so this order matters.
            if (this.defaultMode2 == 1 && Settings.soundEnabled) {
                this.gameHost.startSound();
            }

            this.itemTextA = null;
            this.itemTextB = null;
            this.blockedA = false;
            this.blockedB = false;
            this.defaultMode2 = -1;
            this.menuState = 4;
            this.gameHost.state = this.dialogFocus;
            if (this.lastIndex > -1) {
                // pendingMessage is passed on here before it is cleared below, so the flag affects
                // this one transition only.
                this.changeState(this.lastIndex, pendingMessage);
            }

            pendingMessage = false;
        }

    }

    /**
     * Acts only when smsEnabled is set. Code 1 marks the level cleared and advances bossStage,
     * code 3 submits credits when achievements are enabled, and any other code does nothing.
     */
    private void handleCommand2() {
        if (GameConfig.smsEnabled) {
            switch (lastCode) {
                case 1:
                    this.clearedCells[this.levelIndex] = true;

                    // Moves bossStage forward past each threshold below levelIndex, stopping at 2,
                    // and flags pending input on each step. With thresholds 3 and 6 and level 5,
                    // the stage goes from 0 to 1 and then stops.
                    while (this.dataBytes[this.dataOffsets[132] + this.bossStage] < this.levelIndex && this.bossStage < 2) {
                        ++this.bossStage;
                        this.hasPendingInput = true;
                    }

                    this.saveSettings();
                    break;
                case 3:
                    if (Achievements.enabled) {
                        Achievements.getInstance().submit(GameConfig.credits);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The first dialog is always shown. If a pending achievement is found, a second dialog
     * follows; otherwise the turn is reset at once. A thrown Achievements exception shows its
     * message in an error dialog instead.
     */
    private void showNotice() {
        this.showDialog(null, TextLayout.textTable[1][44], SCREEN_BACK, false, false, 1, true, true);

        try {
            if (Achievements.checkPending()) {
                this.showDialog(null, TextLayout.textTable[3][50], SCREEN_BACK, false, true, 0, false, true);
            } else {
                this.resetTurn();
            }
        } catch (Achievements error) {
            this.showDialog(TextLayout.textTable[3][18], error.getMessage(), SCREEN_BACK, false, true, 0, false, true);
        }

    }

    // Reads a big-endian unsigned value of byteCount bytes from the packed data.
    private int readUInt(int byteCount) {
        // drawMode serves as the read cursor into packedData and advances by byteCount. The two
        // bytes 0x01 0x02 give 258. With 4 bytes, a first byte of 128 or more gives a negative
        // int.
        int i = 0;
        for (int j = 0; j < byteCount; ++j) {
            i += (this.gameHost.packedData[this.drawMode + j] & 255) << (byteCount - 1 - j) * 8;
        }
        this.drawMode += byteCount;
        return i;
    }

    /**
     * Returns "." if GameConfig gives a positive value for any key in BattleAi.configKeys, using
     * the absolute value of a fresh seed as the default, and "" otherwise. It returns at the first
     * such key unless str is ".", in which case it keeps looping but ends with the same ".". An
     * exception returns the value found so far.
     */
    public final static String getPathSeparator(String str) {
        String enc = "";
        try {
            int rnd = nextSeed();
            for (int i = 0; i < BattleAi.configKeys.length; i++) {
                if (GameConfig.getInt(BattleAi.configKeys[i], Math.abs(rnd)) > 0) {
                    enc = ".";
                    if (!".".equals(str)) {
                        return enc;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return enc;
    }

    private void handleTileEvent(byte sideIndex) {
        // Sound is enabled only when it is on in settings and PSNDSTP is true, which it is not by
        // default.
        if (Settings.soundEnabled && GameConfig.getBoolean("PSNDSTP", false)) {
            this.gameHost.enableSound();
        }

        // Event codes come from segment 83, indexed by side. Only -7 and -2 do anything beyond the
        // sound check.
        switch (this.dataBytes[this.dataOffsets[83] + sideIndex]) {
            case -7:
                this.curRow = -1;
                this.changed = true;
                // Either branch clears eventCount and pendingAction afterwards. With the outro on,
                // only animation 271 is started and the host state is left unchanged.
                if (this.gameHost.showOutro) {
                    this.currentAnim = (short) (247 + 24);
                    this.actionTimer = 0;
                } else {
                    this.gameHost.state = 1;
                    this.menuState = 4;
                    this.atStart = false;
                    // A saved action of 0 or more is restored into pendingTarget with its scroll
                    // and slot, then set to -1 so it is restored only once.
                    if (this.lastAction >= 0) {
                        this.pendingTarget = this.lastAction;
                        this.lastAction = -1;
                        this.scrollX = (short) this.actionTarget;
                        this.actionSlot = this.actionIndex;
                    }
                }

                this.gameHost.eventCount = -1;
                this.gameHost.pendingAction = -1;
                break;
            case -2:
                if (this.gameType == 0) {
                    // For gameType 0, a cameraRow beyond cameraCol switches to state 9 instead of
                    // starting a level.
                    if (this.cameraRow > this.cameraCol) {
                        this.levelIndex = this.cameraRow;
                        this.baseSprite = 0;
                        this.changeState(9, true);
                        return;
                    }

                    this.levelIndex = this.cameraCol;
                    // restarting is cleared before startLevel. If startLevel returns false, the
                    // save is not loaded and the state is left unchanged.
                    this.restarting = false;
                    if (!this.startLevel()) {
                        return;
                    }
                } else {
                    if (this.edgeCount < 0) {
                        this.baseSprite = 0;
                        this.changeState(9, true);
                        return;
                    }

                    this.levelIndex = this.edgeCount;
                    this.restarting = false;
                    if (!this.startLevel()) {
                        return;
                    }
                }

                // The level tables from startLevel are loaded first, then the saved battle is read
                // over them. The case then falls through into an empty default.
                this.readPlayerSave();
                this.gameHost.state = 1;
                this.atStart = false;
                this.menuState = 4;
            default:
        }
    }

    /**
     * The else-if order matters: item codes are also 128 or more, so items must be tested before
     * structures. Units, items and structures below slotLevels[14] get no kind; other structure
     * codes take their kind from slotCosts.
     */
    private void drawTileAt(int col, int row, int mode) {
        boolean hasUnit = -this.cellGrid[row][col] >= 1 && -this.cellGrid[row][col] <= 100;
        boolean hasItem = this.cellGrid[row][col] >= 1001 && this.cellGrid[row][col] <= 1200;
        boolean structure = this.cellGrid[row][col] >= 128;
        int mobCount = -1;
        if (hasUnit) {
            mobCount = this.cellData[-this.cellGrid[row][col] + 5656];
        } else if (hasItem) {
            // Item kind is 15 or 16. Code 1030 gives 29/50 = 0, so 15, and code 1060 gives 59/50 =
            // 1, so 16.
            mobCount = (this.cellGrid[row][col] - 1001) % 100 / 50 + 15;
        } else if (structure && this.cellGrid[row][col] - 128 >= this.slotLevels[14]) {
            mobCount = this.slotCosts[this.cellGrid[row][col] - 128];
        }

        // Only mode 1 hides cells. The fog bit sits in word col >> 5 at bit col & 31, so column 37
        // reads word 1, bit 5. Host modes above 2 never hide a cell.
        boolean hidden = mode == 1 && (this.gameHost.mode < 2 && (this.gameHost.tileBits[0][col >> 5][row] >> (col & 31) & 1) == 0
                || this.gameHost.mode == 2 && (this.gameHost.tileMap[col >> 5][row] >> (col & 31) & 1) == 0);

        // Drawn when inside the view rows from the left edge onward, or when the kind's footprint
        // can reach into the view from the left or from above.
        boolean ds = col >= this.mapState.baseX - 1 && row >= this.mapState.baseY - 1 && row < this.mapState.baseY + this.mapState.viewRows + 1;
        ds = ds || mobCount >= 0 && col >= this.mapState.baseX - this.gameHost.textTable[18][mobCount] && row > this.mapState.baseY - this.gameHost.textTable[19][mobCount];
        if (ds) {
            // Hidden cells with no kind, and hidden items, are skipped. For other objects, dy
            // starts at -mode when row > 0, so mode 1 also tests the row above the footprint.
            if (hidden) {
                if (mobCount < 0 || hasItem) {
                    return;
                }

                // Stays hidden only while every cell of the footprint is unexplored.
                for (int dx = 0; dx < this.gameHost.textTable[18][mobCount] && hidden; ++dx) {
                    for (int dy = row > 0 ? -mode : 0; dy < this.gameHost.textTable[19][mobCount] && hidden; ++dy) {
                        hidden = this.gameHost.mode < 2 && (this.gameHost.tileBits[0][col + dx >> 5][row + dy] >> (col + dx & 31) & 1) == 0
                                || this.gameHost.mode == 2 && (this.gameHost.tileMap[col + dx >> 5][row + dy] >> (col + dx & 31) & 1) == 0;
                    }
                }

                if (hidden) {
                    return;
                }
            }

            if (hasUnit) {
                // A unit is visible when its tileBits[1] bit is set in modes below 2, its tileMap
                // bit is set in mode 2, or always in higher modes.
                if (this.gameHost.mode < 2 && (this.gameHost.tileBits[1][col >> 5][row] >> (col & 31) & 1) != 0
                        || this.gameHost.mode == 2 && (this.gameHost.tileMap[col >> 5][row] >> (col & 31) & 1) != 0 || this.gameHost.mode > 2) {
                    // Block-60 bit 2 records that the unit has been drawn. That lets a multi-cell
                    // unit seen first from a non-anchor cell draw once, in pass 0 at its anchor
                    // position, before drawPass is restored to mode.
                    if ((this.cellData[-this.cellGrid[row][col] + 6060] & 2) == 0 && (this.cellData[-this.cellGrid[row][col] + 6363] != col || this.cellData[-this.cellGrid[row][col] + 6464] != row || mode != 0)) {
                        this.drawPass = 0;
                        this.drawLayer(mobCount, (this.cellData[-this.cellGrid[row][col] + 6363] - this.mapState.baseX) * 30 - this.cursorAnchorX, (this.cellData[-this.cellGrid[row][col] + 6464] - this.mapState.baseY) * 20 - this.cursorAnchorY, 0, -this.cellGrid[row][col]);
                        this.drawPass = (byte) mode;
                    }

                    this.cellData[-this.cellGrid[row][col] + 6060] |= 2;
                }

                // Overlays are drawn only from the anchor cell, and only after a draw has been
                // recorded in bit 2.
                if (this.cellData[-this.cellGrid[row][col] + 6363] == col && this.cellData[-this.cellGrid[row][col] + 6464] == row && (this.cellData[-this.cellGrid[row][col] + 6060] & 2) != 0) {
                    this.drawUnitAt(col, row, mode, mobCount);
                }
            } else if (hasItem) {
                // Codes 1001..1100 use auxBytes[0] and codes 1101..1200 use auxBytes[1]. The frame
                // adds (code - 1001) % 100 / 20 to that base, so 1045 adds 2.
                byte base = this.auxBytes[this.cellGrid[row][col] / 1101];
                this.drawLayer((this.cellGrid[row][col] - 1001) % 100 / 20 + base, (col - this.mapState.baseX) * 30, (row - this.mapState.baseY) * 20, mode, 0);
            } else if (structure) {
                // Structures below slotLevels[14] are placed as groups in mode 1 only; the rest
                // are drawn as layers in every mode.
                if (this.cellGrid[row][col] - 128 < this.slotLevels[14]) {
                    if (mode == 1) {
                        this.placeGroup(this.slotCosts[this.cellGrid[row][col] - 128], (col - this.mapState.baseX) * 30, (row - this.mapState.baseY) * 20);
                    }
                } else {
                    this.drawLayer(this.slotCosts[this.cellGrid[row][col] - 128], (col - this.mapState.baseX) * 30, (row - this.mapState.baseY) * 20, mode, 0);
                }
            }
        }

    }

    /**
     * Draws the unit body. Then, in mode 1, for a unit whose block-54 value is neither 0 nor -1,
     * it adds a value bar, an optional second bar, an idle marker and selection corners.
     */
    private void drawUnitAt(int u, int row, int mode, int mobCount) {
        this.drawLayer(mobCount, (u - this.mapState.baseX) * 30, (row - this.mapState.baseY) * 20, mode, -this.cellGrid[row][u]);
        if (mode == 1 && (this.cellData[-this.cellGrid[row][u] + 5454] + 1 & 255) > 1) {
            int i = 0;
            // Bar length grows in steps of 10 from 30 with the kind's unsigned segment-59 maximum.
            // A maximum of 170 gives (70 / 35) × 10 + 30 = 50. ss2 is the width of one bar piece.
            int ss = ((this.dataBytes[this.dataOffsets[59] + mobCount] & 255) - 100) / 35 * 10 + 30;
            int ss2 = this.gameHost.textTable[3][1399] & 255;
            // The bar shows for the selected unit whose side, (id - 1) / 50, matches the host
            // phase, or for any unit with block-60 bit 1 set.
            if (this.scrollX == this.cellGrid[row][u] && (-this.cellGrid[row][u] - 1) / 50 == this.gameHost.phase || (this.cellData[-this.cellGrid[row][u] + 6060] & 1) != 0) {
                this.placeGroup(((this.dataBytes[this.dataOffsets[59] + mobCount] & 255) - 100) / 35 + 1863, (u - this.mapState.baseX) * 30 + this.gameHost.textTable[18][mobCount] * 15 - 90, (row - this.mapState.baseY) * 20 - 60);
                // Bit 1 selects frame 1401. Otherwise the frame drops as the value rises: a
                // current 170 of 170 gives 1399 - 169×3/170 = 1397, and 50 of 170 gives 1399.
                this.frameOffset = (this.cellData[-this.cellGrid[row][u] + 6060] & 1) == 0 ? 1399 - ((this.cellData[-this.cellGrid[row][u] + 5454] & 255) - 1) * 3 / (this.dataBytes[this.dataOffsets[59] + mobCount] & 255) : 1401;
                // The fill ss3 is drawn as ss3 / ss2 full pieces followed by one remainder piece.
                // coins holds the piece width before each drawSprite call.
                int ss3 = (this.cellData[-this.cellGrid[row][u] + 5454] & 255) * ss / (this.dataBytes[this.dataOffsets[59] + mobCount] & 255);
                this.coins = ss2;

                while (i < ss3 / ss2) {
                    this.drawSprite(this.frameOffset, this.turnCount + this.coins * i, this.drawOriginY);
                    ++i;
                }

                this.coins = ss3 % ss2;
                this.drawSprite(this.frameOffset, i * ss2 + this.turnCount, this.drawOriginY);
            }

            // The second bar is for the current side's units with a block-68 value of 0 or more,
            // whose kind has a segment-94 entry or is 4 or 12. It is drawn 5 lower in frame 1400.
            if (this.cellData[-this.cellGrid[row][u] + 6868] >= 0 && (-this.cellGrid[row][u] - 1) / 50 == this.gameHost.phase && (this.dataBytes[this.dataOffsets[94] + mobCount] > 0 || mobCount == 4 || mobCount == 12)) {
                byte skill = mobCount != 4 && mobCount != 12 ? this.mapState.skillTable[this.dataBytes[this.dataOffsets[this.dataBytes[this.dataOffsets[94] + mobCount] * 2 + 95] + this.dataBytes[this.dataOffsets[this.dataBytes[this.dataOffsets[94] + mobCount] * 2 + 96] + this.unitLevels[this.dataBytes[this.dataOffsets[94] + mobCount]]] + this.cellData[-this.cellGrid[row][u] + 6868]]] : (byte) 0;
                this.placeGroup(((this.dataBytes[this.dataOffsets[59] + mobCount] & 255) - 100) / 35 + 1863, (u - this.mapState.baseX) * 30 + this.gameHost.textTable[18][mobCount] * 15 - 90, (row - this.mapState.baseY) * 20 - 60 + 5);
                // The divisor for kinds 4 and 12 is their block-67 value. Other kinds use the
                // skill entry picked by segment 94, the unit level and the block-68 value, scaled
                // by skillScale / 10.
                int ss3 = ss * this.cellData[-this.cellGrid[row][u] + 6565] / (mobCount != 4 && mobCount != 12 ? this.dataBytes[skill + this.dataOffsets[42]] * this.mapState.skillScale[this.dataBytes[this.dataOffsets[94] + mobCount]] / 10 : (int) this.cellData[-this.cellGrid[row][u] + 6767]);
                this.coins = ss2;

                int pid;
                for (pid = 0; pid < ss3 / ss2; ++pid) {
                    this.drawSprite(1400, this.turnCount + this.coins * pid, this.drawOriginY);
                }

                this.coins = ss3 % ss2;
                this.drawSprite(1400, pid * ss2 + this.turnCount, this.drawOriginY);
            }

            // A zero block-71 value places sprite 269 at the footprint centre. A 2-wide kind adds
            // (2 - 1) × 15 = 15 to the left edge. Adding the id to the frame counter puts units
            // out of step.
            if (this.cellData[-this.cellGrid[row][u] + 7171] == 0) {
                int left = (this.cellData[-this.cellGrid[row][u] + 6363] - this.mapState.baseX) * 30;
                int centerX = (this.gameHost.textTable[18][mobCount] - 1) * 15 + left;
                int top = (this.cellData[-this.cellGrid[row][u] + 6464] - this.mapState.baseY) * 20;
                int centerY = (this.gameHost.textTable[19][mobCount] - 1) * 10 + top;
                int frameCounter = this.gameHost.frameCounter;
                this.placeUnit(269, centerX, centerY, -this.cellGrid[row][u] + frameCounter, -1);
            }

            // The selected unit gets four corner sprites, ids +0..+3 for top-left, top-right,
            // bottom-left and bottom-right. They are animated with animTimer when it is 0 or more
            // and placed statically otherwise.
            if (this.scrollX == this.cellGrid[row][u] && this.selectionSprite >= 0) {
                if (this.animTimer >= 0) {
                    this.placeUnit(this.selectionSprite, (this.cellData[-this.cellGrid[row][u] + 6363] - this.mapState.baseX) * 30, (this.cellData[-this.cellGrid[row][u] + 6464] - this.mapState.baseY) * 20, this.animTimer, -1);
                    this.placeUnit(this.selectionSprite + 1, (this.cellData[-this.cellGrid[row][u] + 6363] + this.gameHost.textTable[18][mobCount] - 1 - this.mapState.baseX) * 30, (this.cellData[-this.cellGrid[row][u] + 6464] - this.mapState.baseY) * 20, this.animTimer, -1);
                    this.placeUnit(this.selectionSprite + 2, (this.cellData[-this.cellGrid[row][u] + 6363] - this.mapState.baseX) * 30, (this.cellData[-this.cellGrid[row][u] + 6464] + this.gameHost.textTable[19][mobCount] - 1 - this.mapState.baseY) * 20, this.animTimer, -1);
                    this.placeUnit(this.selectionSprite + 3, (this.cellData[-this.cellGrid[row][u] + 6363] + this.gameHost.textTable[18][mobCount] - 1 - this.mapState.baseX) * 30, (this.cellData[-this.cellGrid[row][u] + 6464] + this.gameHost.textTable[19][mobCount] - 1 - this.mapState.baseY) * 20, this.animTimer, -1);
                } else {
                    this.placeGroup(this.selectionSprite, (this.cellData[-this.cellGrid[row][u] + 6363] - this.mapState.baseX) * 30, (this.cellData[-this.cellGrid[row][u] + 6464] - this.mapState.baseY) * 20);
                    this.placeGroup(this.selectionSprite + 1, (this.cellData[-this.cellGrid[row][u] + 6363] + this.gameHost.textTable[18][mobCount] - 1 - this.mapState.baseX) * 30, (this.cellData[-this.cellGrid[row][u] + 6464] - this.mapState.baseY) * 20);
                    this.placeGroup(this.selectionSprite + 2, (this.cellData[-this.cellGrid[row][u] + 6363] - this.mapState.baseX) * 30, (this.cellData[-this.cellGrid[row][u] + 6464] + this.gameHost.textTable[19][mobCount] - 1 - this.mapState.baseY) * 20);
                    this.placeGroup(this.selectionSprite + 3, (this.cellData[-this.cellGrid[row][u] + 6363] + this.gameHost.textTable[18][mobCount] - 1 - this.mapState.baseX) * 30, (this.cellData[-this.cellGrid[row][u] + 6464] + this.gameHost.textTable[19][mobCount] - 1 - this.mapState.baseY) * 20);
                }
            }
        }

    }
}
