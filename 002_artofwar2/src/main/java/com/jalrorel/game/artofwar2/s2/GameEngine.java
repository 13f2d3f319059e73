/*
 * Runs the state of a turn-based battle game. It maps key actions from a byte table to menu, level
 * and sound changes. It selects units inside a rectangle, applies per-tile effects and shows modal
 * dialogs. It also saves length-prefixed records, packs values into a bit stream and reads a
 * level's binary layout into the map state. Most state is shared through dataBytes, where
 * dataOffsets[n] is the start of section n, and through cellData, which is indexed by fixed
 * strides plus a tile or unit offset. Dialogs keep their texts and options in fields and then
 * switch to the ITEM_TEXT state.
 */
package com.jalrorel.game.artofwar2.s2;

import com.jalrorel.game.artofwar2.Assets;
import com.jalrorel.game.artofwar2.BaseActivity;
import com.jalrorel.game.artofwar2.Graphics;
import com.jalrorel.game.artofwar2.RecordStore;
import java.io.DataOutputStream;
import java.util.Hashtable;

public final class GameEngine {
    // Constants
    static final byte ITEM_TEXT;
    static final byte SCREEN_BACK;

    // Static fields
    private static String checkedSuffix;
    private static String ampersandText;
    public static long elapsedTime2;
    /**
     * Pending achievement flags, one per achievement index; readSaveSlot walks every entry, while
     * showSaveResult clears only entries 0 and 1.
     */
    private static final byte[] dirtyFlags;
    public static String headerName;
    public static String footerName;
    public static String footerTitle;
    public static int lastCode;
    static byte[] keyPrimary;
    static byte[] keyAlt;
    static byte[] keyLegacy;
    static byte[] keyFallback;
    /**
     * Maps buildNumber to a long[]; loadLevel reads element 2 and adds to element menuColumns.
     */
    public static Hashtable cacheTable;

    // Instance fields
    byte animTimer;
    short scrollX;
    byte flagA;
    byte flagB;
    byte effectTimer;
    short lastKey;
    short pendingTarget;
    boolean dirty;
    int phase;
    boolean atStart;
    boolean dragging;
    int attackBonus;
    int unitIndex;
    int optionCount;
    int capturedCount;
    int actionTarget;
    int actionIndex;
    int actionKind;
    int actionSlot;
    int counter;
    int loadStage;
    BattleAi mapState;
    int cursorPixelY;
    int cursorX;
    boolean canRetreat;
    /**
     * Working state of writeBits: bitCount is the number of bits in bitBuffer that have not yet
     * been written to bitStream.
     */
    private int bitIndex;
    private int bitCount;
    private long bitBuffer;
    private DataOutputStream bitStream;
    int edgeCount;
    int gridSize;
    int counter2;
    int activeTile;
    boolean changed;
    byte animState;
    byte borderMode;
    byte borderWidth;
    byte[] extraBytes = new byte[2];
    private boolean drawing;
    private String itemTextA;
    private String itemTextB;
    private int lastIndex;
    private boolean blockedA;
    private boolean blockedB;
    private int defaultMode2;
    private boolean allowed;
    private byte dialogFocus;
    public int chosenIndex;
    private Object buildNumber;
    public int menuColumns;
    GameLoop gameHost;
    private byte[] dataBytes;
    private short[] dataOffsets;
    private byte[] cellData;
    private byte[][] dataRows;
    private short[][] cellGrid;

    /**
     * Compares the property named by keyPrimary with an encoding of the configured value for key,
     * and records the result in table under that same name. On a match it stores the seed as text;
     * if the keyAlt property matches instead, it stores the negated seed. If an exception occurs
     * before propValue is read, it stores the negated seed and returns that negated value;
     * otherwise it returns the seed from nextSeed.
     */
    static int checkKeyEntry(BaseActivity baseActivity, Hashtable table, String key, int value) {
        int seed = nextSeed();
        String propValue = null;
        try {
            String encKey = new String(keyPrimary);
            String hashedKey = baseActivity.getProperty(encKey);
            propValue = (String) GameConfig.properties.get(key);
            String encValue = new String(Achievements.encode(propValue, value, false));
            if (hashedKey.equals(encValue)) {
                table.put(encKey, "" + seed);
                if (baseActivity.getProperty(new String(keyLegacy)).equals("")) {
                    table.put(encKey, "");
                } else {
                    table.put(encKey, "");
                }
                if (baseActivity.getProperty(new String(keyFallback)).equals("")) {
                    table.put(encKey, "");
                } else {
                    table.put(encKey, "");
                }
            } else if (baseActivity.getProperty(new String(keyAlt)).equals(encValue)) {
                table.put(encKey, "" + (-seed));
            }
        } catch (Exception ex) {
            if (propValue == null) {
                seed = -seed;
                table.put(new String(keyPrimary), "" + seed);
            }
        }
        return seed;
    }

    /**
     * Runs the isTampered check once, or twice when text is null, and returns early from inside
     * the loop when the check reports true and text is not empty.
     */
    public static final String filterText(String text) {
        String s = "";
        int loopLimit = (text == null) ? 2 : 1;
        for (int i = 0; i < loopLimit; i++) {
            if (isTampered()) {
                s = "";
                if (!"".equals(text)) {
                    return "";
                }
            }
        }
        return s;
    }

    /**
     * Stores data as the only record of the store named by the slot number. Returns null on
     * success, the localized error string when an Assets error is raised while opening or adding,
     * and "" when anything else fails, such as a null data array.
     */
    private static String writeRecord(byte[] data, int slot) {
        String error = "";
        try {
            int len = data.length;
            // Record layout: two-byte length followed by the data
            byte[] buf = new byte[len + 2];
            // Big-endian length prefix: for 300 bytes, buf[0] is 1 and buf[1] is 44, because 1 ×
            // 256 + 44 = 300.
            buf[0] = (byte) ((len >> 8) & 0xff);
            buf[1] = (byte) (len & 0xff);
            System.arraycopy(data, 0, buf, 2, len);
            String key = "" + slot;
            try {
                // Deleting first replaces any earlier record; a failed delete, for example when no
                // store exists yet, is ignored.
                RecordStore.delete(key);
            } catch (Exception ex) {
            }
            try {
                RecordStore.open(key, true).addRecord(buf, 0, buf.length);
                error = null;
            } catch (Assets bfe) {
                error = SlotGrid.strings[1][47];
            }
        } catch (Exception ex) {
        }
        return error;
    }

    /**
     * Looks up the action for a key in table section 83. Actions -14 and -12 jump to a stored
     * target state. When that target is negative, they instead queue the slot in pendingTarget and
     * open menu state 1.
     */
    private void handleKey(byte key) {
        byte action = dataBytes[dataOffsets[83] + key];
        switch (action) {
            case -14:
                if (actionKind < 0) {
                    pendingTarget = (short) actionSlot;
                    gameHost.menuState = 1;
                    animState = 4;
                    atStart = false;
                    return;
                }
                changeState(actionKind, false);
                unitIndex = actionSlot;
                return;

            case -12:
                if (actionTarget < 0) {
                    pendingTarget = (short) actionIndex;
                    gameHost.menuState = 1;
                    animState = 4;
                    atStart = false;
                    return;
                }
                changeState(actionTarget, false);
                unitIndex = actionIndex;
                return;

            case -9:
                // Cycles the level through 0, 1 and 2, skipping values outside minLevel..maxLevel.
                // Example: level 2 with range 0..1 gives (2 + 1) % 3 = 0, which is accepted at
                // once.
                byte nextLevel = (byte) ((gameHost.level + 1) % 3);
                while (true) {
                    if (!(nextLevel > gameHost.maxLevel || nextLevel < gameHost.minLevel)) {
                        applyLevel(gameHost.level, nextLevel);
                        saveSettings();
                        return;
                    }
                    nextLevel = (byte) (nextLevel + 1);
                    nextLevel = (byte) (nextLevel % 3);
                }

            case -8:
                // Toggles sound and starts or stops the music to match the new setting.
                Settings.soundEnabled = !Settings.soundEnabled;
                if (Settings.soundEnabled) {
                    gameHost.startMusic();
                } else {
                    gameHost.stopMusic();
                }
                return;

            default:
                return;
        }
    }

    /**
     * Selects the selected player's units inside the rectangle with corners (x1,y1) and (x2,y2),
     * both inclusive and in any order. Each match is appended to the list in dataRows[0], whose
     * count is kept at index 50, and bit 0 of its byte at offset 0xb71 in cellData is set.
     * computeMaxCost runs only after the list is complete.
     */
    private void markCells(int x1, int y1, int x2, int y2) {
        clearSlot(0);
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                // Unit ids of player p lie in (p*50, (p+1)*50], so player 1 owns 51 to 100; the
                // unit's byte at offset 0x650 must also be positive.
                if (cellGrid[y][x] > gameHost.selectedPlayer * 0x32 && cellGrid[y][x] <= (gameHost.selectedPlayer + 1) * 0x32
                        && cellData[cellGrid[y][x] + 0x650] > 0) {
                    dataRows[0][dataRows[0][50]] = (byte) cellGrid[y][x];
                    cellData[cellGrid[y][x] + 0xb71] |= 1;
                    dataRows[0][50]++;
                }
            }
        }
        canRetreat = false;
        dirty = false;
        computeMaxCost();
    }

    /**
     * Applies the effect entries of searchStart to one tile. drawing carries applyToTile only
     * while the loop runs. effectParams[12] picks the action: 0 draws a sprite, 1 places a unit,
     * and any other value places a timed unit.
     */
    private void applyTileEffects(int tileOffset, int searchStart, int baseX, int baseY, boolean applyToTile) {
        drawing = applyToTile;
        // Bits 0 to 2 are always enabled. Each of the three low bits of the tile's byte at offset
        // 0xb0c then picks table section 54 or 55, and the entry found there adds one more enabled
        // bit.
        byte effectMask = 7;
        for (int i = 0; i < 3; i++) {
            int dir = (cellData[tileOffset + 0xb0c] >> i) & 1;
            effectMask |= 1 << dataBytes[dataOffsets[54 + dir] + i];
        }
        // Entries run from effectTable[8] to effectTable[9] of searchStart, both inclusive; an
        // entry is skipped unless its type bit, from effectParams[13], is in effectMask.
        for (int idx = gameHost.effectTable[8][searchStart]; idx <= gameHost.effectTable[9][searchStart]; idx++) {
            if ((effectMask & (1 << gameHost.effectParams[13][idx])) != 0) {
                int effectValue = gameHost.effectTable[10][idx];
                int effectId = dataBytes[dataOffsets[53] + gameHost.effectParams[13][idx]];
                if (effectId > 0) {
                    // A tile marked 0x11 at offset 2323 skips every entry that has a positive
                    // effect id.
                    if (cellData[tileOffset + 2323] == 0x11) {
                        continue;
                    }
                    // Shifts the value by the difference between the effect's cell, found at
                    // stride 0x65 per effect id, and the tile's own base cell.
                    effectValue += cellData[effectId * 0x65 + 0x194 + tileOffset] - cellData[tileOffset + 0x194];
                }
                if (gameHost.effectParams[12][idx] == 0) {
                    drawSprite(effectValue, gameHost.effectParams[10][idx] + baseX, gameHost.effectParams[11][idx] + baseY);
                } else if (gameHost.effectParams[12][idx] == 1) {
                    placeUnit(effectValue, gameHost.effectParams[10][idx] + baseX, gameHost.effectParams[11][idx] + baseY);
                } else if (gameHost.effectParams[13][idx] <= 2) {
                    placeTimedUnit(effectValue, baseX + gameHost.effectParams[10][idx], baseY + gameHost.effectParams[11][idx], gameHost.effectBase + tileOffset, -1);
                } else if (cellData[effectId * 0x65 + 0x9dd + tileOffset] <= gameHost.effectTable[6][effectValue] - gameHost.effectTable[5][effectValue]) {
                    // Clearing this bit disables later entries of the mapped type within the same
                    // loop, so entry order matters.
                    effectMask = (byte) (effectMask & ~(1 << dataBytes[dataOffsets[54] + gameHost.effectParams[13][idx] - 3]));
                    placeTimedUnit(effectValue, baseX + gameHost.effectParams[10][idx], baseY + gameHost.effectParams[11][idx], cellData[effectId * 0x65 + 0x9dd + tileOffset], -1);
                }
            }
        }
        drawing = false;
    }

    /**
     * Doubles every coordinate: (3,4,10,5) draws at (6,8) with size 20 by 10.
     */
    private static void drawRectScaled(Graphics graphics, int x, int y, int w, int h) {
        graphics.drawRect(x << 1, y << 1, w << 1, h << 1);
    }

    /**
     * Shows a waiting dialog, pauses 500 ms, then activates each pending achievement. Each
     * activated one adds its label: index 0 uses string 37 and every other index uses string 38.
     * Every pending flag is cleared and saved right after its own attempt, so if a later activate
     * throws, the flags already cleared stay cleared. The final dialog shows string 43 when
     * nothing was added.
     */
    private void readSaveSlot(Achievements achievements) throws Achievements {
        showDialog(null, SlotGrid.strings[1][44], SCREEN_BACK, false, false, 1, true, true);
        GameConfig.sleep(500L);
        String str = "";
        for (int i = 0; i < dirtyFlags.length; i++) {
            if (dirtyFlags[i] != 0) {
                if (achievements.activate(i)) {
                    str = str + ampersandText + "" + SlotGrid.strings[3][i == 0 ? 37 : 38] + "";
                }
                dirtyFlags[i] = 0;
                saveSettings();
            }
        }
        showDialog(null, str.length() < 1 ? SlotGrid.strings[3][43] : (SlotGrid.strings[3][36] + str), SCREEN_BACK, false, true, 10, false, true);
    }

    /**
     * When saving, submits all pending flags, then clears flags 0 and 1, saves and resets the
     * turn. It then counts the states equal to 1 and shows that count with Achievements.total,
     * plus the labels of entries 0 and 1, each followed by checkedSuffix when set. A thrown
     * Achievements error is shown by its message under string 18.
     */
    private void showSaveResult(Achievements achievements, boolean saving) {
        try {
            if (saving) {
                showDialog(null, SlotGrid.strings[1][44], SCREEN_BACK, false, false, 1, true, true);
                GameConfig.sleep(500L);
                achievements.submit(dirtyFlags);
                dirtyFlags[1] = 0;
                dirtyFlags[0] = 0;
                saveSettings();
                resetTurn();
            }
            byte[] saveData = achievements.getStates(false);
            int unlockedCount = 0;
            for (int i = 0; i < saveData.length; i++) {
                if (saveData[i] == 1) {
                    unlockedCount++;
                }
            }
            String label1 = "" + SlotGrid.strings[3][37] + "" + (saveData[0] == 1 ? checkedSuffix : "");
            String label2 = "" + SlotGrid.strings[3][38] + "" + (saveData[1] == 1 ? checkedSuffix : "");
            showDialog(SlotGrid.strings[3][35] + "" + unlockedCount + "" + Achievements.total, label1 + ampersandText + ampersandText + label2, SCREEN_BACK, false, true, 10, false, true);
        } catch (Achievements ex) {
            showDialog(SlotGrid.strings[3][18], ex.getMessage(), SCREEN_BACK, false, true, 10, false, true);
        }
    }

    /**
     * Stores the dialog texts and options in fields for the ITEM_TEXT screen. It remembers the
     * current menuState in dialogFocus, then sets menuState to 0 and changes state. Note that
     * itemTextA receives text2 and itemTextB receives text1.
     */
    private void showDialog(String text1, String text2, int backScreen, boolean allowBack, boolean allowRetry, int hintType, boolean reset, boolean passive) {
        String finalText2;
        String finalText1;
        // A dialog opened while another is showing at menu state 0 resets the turn first.
        if (gameHost.menuState == 0 && phase == ITEM_TEXT) {
            resetTurn();
        }
        if (hintType == 14) {
            // A text that cannot be loaded keeps the caller's text
            try {
                // Hint type 14 replaces both texts with loaded ones, and the result of Util.verify
                // chooses which body is loaded.
                if (GameConfig.parsedConfig != null &&
                    GameConfig.parsedConfig[2] != null &&
                    Util.verify(GameConfig.parsedConfig[2], GameConfig.parsedConfig[3] + GameConfig.getDeviceId())) {
                    GameConfig.storeLink = null;
                    finalText2 = GameConfig.formatText(GameConfig.loadText(GameLoop.headerTable[1], true));
                } else {
                    finalText2 = GameConfig.formatText(GameConfig.loadText(GameLoop.headerTable[2], true));
                }
                text2 = finalText2;
                finalText1 = GameConfig.loadText(GameLoop.headerTable[0], true);
                text1 = finalText1;
                allowBack = false;
                allowRetry = true;
            } catch (Exception ex) {
            }
            // The type becomes 2 even when loading failed, so the caller's texts are then shown in
            // mode 2.
            hintType = 2;
        }
        itemTextA = text2;
        itemTextB = text1;
        lastIndex = backScreen;
        blockedA = allowBack;
        blockedB = allowRetry;
        // compactDialogs forces mode 2 whatever type was requested.
        defaultMode2 = BattleAi.compactDialogs ? 2 : hintType;
        allowed = passive;
        dialogFocus = gameHost.menuState;
        dragging = true;
        animState = 4;
        // Mode 1 stops the music while sound is enabled.
        if (defaultMode2 == 1 && Settings.soundEnabled) {
            gameHost.stopMusic();
            Thread.yield();
        }
        gameHost.menuState = 0;
        changeState(ITEM_TEXT, true);
        // Drawing and refreshing at once shows the dialog before the caller continues.
        if (reset) {
            drawMenu();
            gameHost.refresh();
        }
    }

    private void reportError(String title, String message, String code, int retryFlag) {
        // Does nothing unless smsEnabled is set and all three strings are non-null.
        if (!GameConfig.smsEnabled || title == null || message == null || code == null) {
            return;
        }
        headerName = message;
        footerName = code;
        footerTitle = title;
        lastCode = retryFlag;

        // The title becomes the body of a mode 3 dialog, and selectedItem is reset to -1.
        showDialog(null, footerTitle, SCREEN_BACK, true, true, 3, false, true);
        gameHost.selectedItem = -1;
    }

    private void saveState(short param) {
        lastKey = param;
        // Copies the current border mode and width, and restarts effectTimer at 0.
        flagA = borderMode;
        flagB = borderWidth;
        effectTimer = 0;
    }

    /**
     * Appends count values, starting at index start, to bitStream, with bitWidth bits each, taken
     * from the first non-null array. Any exception ends the call silently.
     */
    private void writeBits(boolean[] bitArray, byte[] byteArray, short[] shortArray, int[] intArray, int bitWidth, int start, int count, int offset) {
        try {
            for (bitIndex = start; bitIndex < start + count; bitIndex++) {
                bitBuffer <<= bitWidth;
                bitCount += bitWidth;
                if (bitArray != null) {
                    if (bitArray[bitIndex]) {
                        // A true entry adds 1; numeric entries add value plus offset, so -3 with
                        // offset 4 is stored as 1.
                        bitBuffer++;
                    }
                } else if (byteArray != null) {
                    bitBuffer += byteArray[bitIndex] + offset;
                } else if (shortArray != null) {
                    bitBuffer += shortArray[bitIndex] + offset;
                } else if (intArray != null) {
                    bitBuffer += intArray[bitIndex] + offset;
                }
                // Whole bytes are flushed once 32 or more bits are pending, or at the last value;
                // fewer than 8 bits stay in bitBuffer for the next call. Example: widths of 3 for
                // 5, 2 and 7 give 9 bits, so 0b10101011 (171) is written and 1 bit remains.
                if (bitCount >= 32 || bitIndex == start + count - 1) {
                    while (bitCount >= 8) {
                        bitStream.write((int) (bitBuffer >> (bitCount - 8)));
                        bitCount -= 8;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Loads a level and reads its layout with readUInt, in a fixed order that must match the
     * stored data exactly. It returns false when loadMap2 fails, or when any read throws, which
     * can leave the map partly filled.
     */
    private boolean loadLevel(int levelIndex) {
        if (GameConfig.adsEnabled) {
            Sound.update();
        }

        elapsedTime2 = nextSeed() << 1;
        if (levelIndex > ((long[]) cacheTable.get(buildNumber))[2]) {
            chosenIndex += levelIndex + 14;
        } else {
            chosenIndex -= 5;
        }

        // Levels 0 to 6 are bundled resources; higher ones go through loadMap2.
        if (levelIndex <= 6) {
            gameHost.loadResource("" + levelIndex);
        } else if (!loadMap2(levelIndex)) {
            return false;
        }

        ((long[]) cacheTable.get(buildNumber))[menuColumns] += chosenIndex;
        GameConfig.gcAndPause();
        loadStage = 0;

        int storedIndex = readUInt(1);
        boolean loaded = false;
        try {
            // A stored 255 becomes -1 as a byte, meaning no base level. A non-negative index loads
            // that base's state first (loadStage 0), then reloads this level (loadStage 1).
            byte baseIndex = (byte) storedIndex;
            if (baseIndex >= 0) {
                gameHost.loadResource("" + (int) baseIndex);
                loadStage = 0;
                loadState();
                gameHost.loadResource("" + levelIndex);
                loadStage = 1;
            } else {
                loadState();
            }

            int groupCount = readUInt(1);

            // Holds the player team's units: type, column, row and zone, with the count at
            // [0][50], for at most 50 units.
            byte[][] groupData = new byte[4][51];
            groupData[0][50] = 0;

            for (int g = 0; g < groupCount; g++) {
                int teamSide = readUInt(1);
                int groupId = readUInt(1);
                int posX = readUInt(1);
                int posY = readUInt(1);

                // The second value must be below the map width and the third below the height,
                // because cellGrid is indexed [third][second].
                if (groupId < 0 || posX < 0 || groupId >= mapState.width || posX >= mapState.height) {
                    // Invalid position is ignored.
                } else {
                    if (changed) {
                        if (teamSide >= 15) {
                            // Types from 15 up become fixed cell ids: type 27 gives 12, so 1001 +
                            // 1 × 100 + 2 × 20 = 1141.
                            cellGrid[posX][groupId] = (short) (1001 + (teamSide - 15) / 10 * 100 + (teamSide - 15) % 5 * 20);
                        } else {
                            spawnUnit((byte) teamSide, groupId, posX, teamSide / 8, posY, true);
                        }
                    }

                    // Type / 8 is the unit's team, so types 0 to 7 are team 0 and 8 to 14 are team
                    // 1.
                    if (teamSide < 15 && teamSide / 8 == gameHost.playerTeam) {
                        groupData[0][groupData[0][50]] = (byte) teamSide;
                        groupData[1][groupData[0][50]] = (byte) groupId;
                        groupData[2][groupData[0][50]] = (byte) posX;
                        groupData[3][groupData[0][50]] = (byte) posY;
                        groupData[0][50]++;
                    }
                }
            }

            // For each of 2 factions and 3 zones, a count at index 20 is followed by 4 bytes per
            // rectangle: x, y, width and height.
            for (int phase = 0; phase < 2; phase++) {
                for (int x = 0; x < 3; x++) {
                        mapState.areaRects[phase][x][20] = (byte) readUInt(1);
                        for (int k = 0; k < mapState.areaRects[phase][x][20]; k++) {
                            for (int e = 0; e < 4; e++) {
                                mapState.areaRects[phase][x][k * 4 + e] = (byte) readUInt(1);
                            }
                    }
                }
            }

            int maxOnScreen = 50;
            byte[] screenGroups = mapState.zoneUnits[0];
            byte[] screenEnemies = mapState.zoneUnits[1];
            // Zeroes the counts at index 50 of zones 0 to 2 before any unit is added.
            mapState.zoneUnits[2][maxOnScreen] = 0;
            screenEnemies[maxOnScreen] = 0;
            screenGroups[maxOnScreen] = 0;

            for (int i = 0; i < groupData[0][50]; i++) {
                int areaIndex = groupData[0][i];
                // Table section 109 gives the unit type's faction, which picks the rectangles to
                // test.
                int faction = dataBytes[dataOffsets[109] + areaIndex];

                int localAreaIndex = 0;
                for (int areaIdx = 0; areaIdx < mapState.areaRects[faction][groupData[3][i]][20]; areaIdx++) {
                    if (groupData[1][i] >= mapState.areaRects[faction][groupData[3][i]][areaIdx * 4] &&
                        groupData[2][i] >= mapState.areaRects[faction][groupData[3][i]][areaIdx * 4 + 1] &&
                        groupData[1][i] < mapState.areaRects[faction][groupData[3][i]][areaIdx * 4] + mapState.areaRects[faction][groupData[3][i]][areaIdx * 4 + 2] &&
                        groupData[2][i] < mapState.areaRects[faction][groupData[3][i]][areaIdx * 4 + 1] + mapState.areaRects[faction][groupData[3][i]][areaIdx * 4 + 3]) {
                        mapState.zoneUnits[groupData[3][i]][mapState.zoneUnits[groupData[3][i]][50]] = groupData[0][i];
                        byte[] screenMap = mapState.zoneUnits[groupData[3][i]];
                        screenMap[50]++;
                        localAreaIndex = areaIdx;
                        break;
                    }
                    // localAreaIndex ends equal to the rectangle count when no rectangle holds the
                    // unit.
                    localAreaIndex = areaIdx + 1;
                }

                // A faction-1 unit outside every rectangle of its zone gets state 3, but only when
                // changed is set.
                if (faction == 1 && changed && localAreaIndex >= mapState.areaRects[faction][groupData[3][i]][20]) {
                    cellData[i + 0x1a0a + gameHost.playerTeam * 0x32 + 1] = 3;
                }
            }

            for (int faction = 0; faction < 3; faction++) {
                // Goal rectangles and guard rectangles each keep their count at index 40, followed
                // by 4 bytes per rectangle.
                mapState.goalRects[faction][40] = (byte) readUInt(1);
                for (int i = 0; i < mapState.goalRects[faction][40]; i++) {
                    for (int offset = 0; offset < 4; offset++) {
                        mapState.goalRects[faction][i * 4 + offset] = (byte) readUInt(1);
                    }
                }
            }

            for (int faction = 0; faction < 3; faction++) {
                mapState.guardRects[faction][40] = (byte) readUInt(1);
                for (int i = 0; i < mapState.guardRects[faction][40]; i++) {
                    for (int offset = 0; offset < 4; offset++) {
                        mapState.guardRects[faction][i * 4 + offset] = (byte) readUInt(1);
                    }
                }
            }

            for (int teamSide = 0; teamSide < 3; teamSide++) {
                mapState.routeLength[teamSide] = (byte) readUInt(1);
                int pathCount = readUInt(1);
                for (int i = 0; i < pathCount; i++) {
                    mapState.routePoints[teamSide][i] = (byte) readUInt(1);
                }
                // A route stores routeLength + 1 order entries, one more than its length.
                for (int i = 0; i < mapState.routeLength[teamSide] + 1; i++) {
                    mapState.routeOrder[teamSide][i] = (byte) readUInt(1);
                }
            }

            for (int teamSide = 0; teamSide < 3; teamSide++) {
                // Point lists keep their count at index 8 and store 2 bytes per point; rectLists
                // use 4 bytes per rectangle.
                mapState.pointLists[teamSide][8] = (byte) readUInt(1);
                for (int i = 0; i < mapState.pointLists[teamSide][8]; i++) {
                    for (int j = 0; j < 2; j++) {
                        mapState.pointLists[teamSide][i * 2 + j] = (byte) readUInt(1);
                    }
                }
            }

            for (int teamSide = 0; teamSide < 3; teamSide++) {
                mapState.rectLists[teamSide][8] = (byte) readUInt(1);
                for (int i = 0; i < mapState.rectLists[teamSide][8]; i++) {
                    for (int j = 0; j < 4; j++) {
                        mapState.rectLists[teamSide][i * 4 + j] = (byte) readUInt(1);
                    }
                }
            }

            mapState.markerCount = readUInt(1);
            for (int i = 0; i < mapState.markerCount; i++) {
                // Markers are stored as columns: the 6 bytes of marker i go to markers[0..5][i].
                for (int j = 0; j < 6; j++) {
                    mapState.markers[j][i] = (byte) readUInt(1);
                }
            }

            // Levels above 6 also carry text table sections 139, 140 and 141. Entries of section
            // 139 get 0x5f added, and it has rowCount + 1 of them.
            if (levelIndex > 6) {
                int rowCount = readUInt(2);
                int colCount = readUInt(2);

                for (int i = 0; i < rowCount + 1; i++) {
                    dataBytes[dataOffsets[139] + 32 + i] = (byte) ((readUInt(1) + 0x5f) | 0);
                }
                for (int i = 0; i < rowCount; i++) {
                    dataBytes[dataOffsets[140] + 32 + i] = (byte) readUInt(1);
                }
                for (int i = 0; i < colCount; i++) {
                    dataBytes[dataOffsets[141] + 0x5f + i] = (byte) readUInt(1);
                }
            }

            // Set only after every read succeeded, so any exception above returns false.
            loaded = true;
        } catch (Exception ex) {
        }

        return loaded;
    }
}
