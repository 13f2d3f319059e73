/*
 * Draws the battle HUD and the fog-aware minimap, and turns soft keys, menu selections and dialog
 * answers into state changes, online account and shop calls, SMS sends and deletions of saved
 * maps. activateSelected reads the row in cameraRow from menuItems and either handles it by
 * menuState or jumps to menuTargets[cameraRow]. Some selections store a value in pendingValue and
 * open a dialog whose number (4 for a download, 6 for a deletion) matches a case of
 * handleDialogResult, which later reads and clears that value. drawComponent and placeText share
 * the countdowns, touchAreas and table lookups and pass coordinates in half-pixel units that
 * setScaledClip and blendRect double. readBits unpacks bit fields through the bitBuffer and
 * bitCount fields, which persist between calls.
 */
package com.jalrorel.game.artofwar2.battle3;

import com.jalrorel.game.artofwar2.Image;
import java.io.DataInputStream;
import java.util.Vector;

// Screen: menu and interface drawing
public final class BattleScreen {
    static final byte MENU_ENTRY;
    static final byte MENU_ACCOUNT;
    static final byte MENU_ITEMS;
    static final byte SCREEN_BACK;
    static final byte MENU_MAPS;
    static final byte MENU_DELETE;
    static final byte MENU_ONLINE;
    static final byte MENU_UNLOCK;
    static final byte MENU_SHOP;
    /**
     * Labels of the current menu; activateSelected compares some of them by reference against
     * TextLayout.textTables entries, so they must be those same String objects.
     */
    public static String[] menuItems;
    /**
     * Next state for each row of menuItems; a confirmed row that no menuState branch handles goes
     * to menuTargets[cameraRow] when that value is above -1.
     */
    public static int[] menuTargets;
    public static int menuState;
    public static boolean confirmEnabled;
    public static boolean cancelEnabled;
    /**
     * Text whose presence in a shop or unlock row marks the item as already owned.
     */
    private static String checkedSuffix;
    /**
     * Text whose presence in a shop row lets a confirm download the entry directly, without a
     * balance check.
     */
    private static String closeMarker;
    /**
     * Text whose presence in a map row marks a custom map; it is stripped to get the name that
     * indexOfName looks up.
     */
    private static String mapNameMarker;
    private static String textSeparator;
    /**
     * Number, text and type used when handleDialogResult sends an SMS in dialog case 3; smsNumber
     * is reset to null after a send or a cancel.
     */
    public static String smsNumber;
    public static String smsText;
    public static int smsType;
    byte slot;
    boolean groupActive;
    int entryMenu;
    boolean firstLoad;
    int scrollOffset;
    int itemCount;
    /**
     * Index of the highlighted row in menuItems; case 6 of handleDialogResult decrements it after
     * a deletion, clamped at 0.
     */
    int cameraRow;
    int listTop;
    int listHeight;
    int lineHeight;
    /**
     * Menu that soft-key code -3 returns to after saving.
     */
    int returnMenu;
    int timer;
    int screenWidth;
    /**
     * Tick from which drawComponent case 4 waits 10 ticks before drawing the grid.
     */
    int animStartTick;
    /**
     * Half width and half height of the minimap window in cells, stored by drawComponent case 3 in
     * mode 0 and used before any later mode draws the map.
     */
    int originX;
    int originY;
    GameMap visibleArea;
    /**
     * Index of the highlighted group: in placeText the id with id - 1 == indentLevel gets the
     * highlighted drawing; clearGroup resets it to 0.
     */
    int indentLevel;
    /**
     * Logical top-left corner of the minimap clip together with gridCenterY; both are doubled when
     * passed to setScaledClip and to drawImage.
     */
    int eventSaved;
    int gridCenterY;
    int selectedUnit;
    int queryCount;
    int progress;
    /**
     * Working state of readBits: bitBuffer holds bytes read from bitStream, and bitCount counts
     * how many of its low bits are still unread, carried over to the next call.
     */
    private int bitIndex;
    private int bitValue;
    private int bitCount;
    private int bitMask;
    private long bitBuffer;
    private DataInputStream bitStream;
    int worldCount;
    /**
     * Chosen map or page: a plain index for built-in maps, or indexOfName + 6 for custom maps.
     */
    int pageTarget;
    int levelIndex;
    int difficulty;
    int priorityCount;
    int currentMode;
    int pageIndex;
    boolean modeLocked;
    byte animCounter;
    byte viewMode;
    /**
     * Per-slot frames: a value of 0 or more is passed as the last argument to placeUnit; a
     * negative value means nothing is drawn for that slot.
     */
    byte[] countdowns = new byte[16];
    byte[] slotFlags = new byte[6];
    /**
     * Availability of each built-in map; the map menu lists only the true entries, so a row number
     * counts only those.
     */
    private boolean[] tickerTable;
    /**
     * Custom map entries as String arrays whose element 1 is the map name.
     */
    private Vector customMaps;
    private String selectedMapName;
    /**
     * Shop rows split by splitRows; filterOptions[2][row] is the price text that activateSelected
     * parses.
     */
    private String[][] filterOptions;
    private boolean dialogConfirmEnabled;
    private boolean dialogCancelEnabled;
    /**
     * Selects the branch of handleDialogResult; GameMap.smsOnly overrides it with case 2.
     */
    private int dialogAction;
    /**
     * Value carried from a selection to its confirming dialog: an Integer row for case 4 or a
     * String map name for case 6; both cases set it back to null.
     */
    private Object pendingValue;
    private String countSeparator;
    /**
     * Selects what runAction does after a connection: 0 opens the shop, 1 handles the account, 2
     * handles a purchase.
     */
    private int onlineAction;
    Game root;
    /**
     * tableData[tableOffsets[n] + i] reads entry i of sub-table n; the screen uses sub-tables 57,
     * 66 and 83.
     */
    private byte[] tableData;
    private short[] tableOffsets;
    private Image[] sprites;
    private byte[] objectData;
    /**
     * Per-group member ids with the member count kept at index 50; clearGroup walks the first
     * count entries.
     */
    private byte[][] groupMembers;
    /**
     * Object id per map cell indexed [row][column]: 1 to 100 for objects drawn on any cell they
     * cover, negatives for objects drawn only at their anchor cell.
     */
    private short[][] cellObjects;
    /**
     * Touch rectangles indexed [coordinate][area]; placeText stores x, y, width and height, while
     * drawComponent case 15 makes area 9 reach from the origin to the frame's size plus x and y
     * plus 5.
     */
    int[][] touchAreas;

    /**
     * Draws one HUD element: id picks the element and mode picks which part is drawn (icon,
     * countdown frame, or number text). Countdown frames come from fixed slots of countdowns and
     * numbers from the current player's row of root.playerStats. Id 3 draws the minimap inside a
     * clipped window that is reset to 540 by screenHeight afterwards, so later drawing is not cut.
     * Id 15 only records a touch rectangle and draws nothing. Ids without a case draw nothing.
     */
    private void drawComponent(int id, int mode, int frame, int x, int y) {
        switch (id) {
            case 0:
                if (mode == 0) {
                    if (countdowns[4] >= 0) {
                        placeUnit(frame, x, y, countdowns[4], -1);
                    }
                    break;
                }
                if (mode == 1) {
                    if (countdowns[6] >= 0) {
                        placeUnit(frame, x, y, countdowns[6], -1);
                    }
                    break;
                }
                // Any mode other than 0 and 1 writes stat 0 as plain text.
                TextLayout.queueString(x, y, 0, "" + (int) root.playerStats[root.currentPlayer][0], -1);
                break;
            case 1:
                if (mode == 0) {
                    // The icon is drawn only while stat 2 is greater than stat 3.
                    if (root.playerStats[root.currentPlayer][2] > root.playerStats[root.currentPlayer][3]) {
                        placeGroup(frame, x, y);
                    }
                    break;
                }
                if (mode == 1) {
                    if (countdowns[8] >= 0) {
                        placeUnit(frame, x, y, countdowns[8], -1);
                    }
                    break;
                }
                // Shows stat 2 and stat 3 joined by countSeparator.
                TextLayout.queueString(x, y, 0, (int) root.playerStats[root.currentPlayer][2] + countSeparator
                        + (int) root.playerStats[root.currentPlayer][3], -1);
                break;
            case 2:
                if (mode == 0) {
                    if (countdowns[5] >= 0) {
                        placeUnit(frame, x, y, countdowns[5], -1);
                    }
                    break;
                }
                if (mode == 1) {
                    if (countdowns[7] >= 0) {
                        placeUnit(frame, x, y, countdowns[7], -1);
                    }
                    break;
                }
                TextLayout.queueString(x, y, 0, "" + (int) root.playerStats[root.currentPlayer][4],
                        countdowns[5] >= 0 && countdowns[5] <= 1 ? 0 : -1);
                break;
            case 3:
                if (mode == 0) {
                    // Remember the half size of the minimap window
                    originX = x;
                    originY = y;
                    break;
                }
                if (mode == 2) {
                    if (countdowns[9] >= 0) {
                        placeUnit(frame, x, y, countdowns[9], -1);
                    }
                    break;
                }
                // The window is centred on the view: left subtracts the half width from baseX + 4,
                // and top subtracts the half height from the middle row of the view.
                if (root.mapOpen) {
                    int left = visibleArea.baseX + 4 - originX;
                    int top = visibleArea.baseY + visibleArea.viewHeight / 2 - originY;
                    // While scrolling by touch, the clip origin moves against the touch offset so
                    // the minimap follows the finger.
                    if (root.scrollActive) {
                        setScaledClip(sprites[slot], eventSaved + 15 - root.touchX, gridCenterY + 10 - root.touchY, x, y);
                    } else {
                        setScaledClip(sprites[slot], eventSaved + 15, gridCenterY + 10, x, y);
                    }
                    // Cells outside the map are skipped, so a window near an edge draws only its
                    // in-map part. The fog and tile maps hold 32 columns per int: column 37 reads
                    // word 37 >> 5 = 1, bit 37 & 31 = 5.
                    for (int row = 0; row < originY * 2; row++) {
                        if (top + row >= 0 && top + row < visibleArea.mapHeight) {
                            for (int column = 0; column < originX * 2; column++) {
                                // Only explored (and, in mode 2, visible) cells are drawn
                                if (left + column >= 0 && left + column < visibleArea.mapWidth
                                        && (root.visibilityLevel >= 2 || (root.fogBits[0][left + column >> 5][top + row] >> (left + column & 0x1f) & 1) != 0)
                                        && (root.visibilityLevel != 2 || (root.tileMap[left + column >> 5][top + row] >> (left + column & 0x1f) & 1) != 0)) {
                                    int cell = cellObjects[top + row][left + column];
                                    // Objects 1 to 100 need their bit in the second fog layer too.
                                    // Their frame is a tableData entry chosen by the object plus
                                    // 2047, plus 4 for ids 51 to 100: id 73 gives (73 - 1) / 50 *
                                    // 4 = 4.
                                    if (cell >= 1 && cell <= 100) {
                                        if (root.visibilityLevel >= 2 || (root.fogBits[1][left + column >> 5][top + row] >> (left + column & 0x1f) & 1) != 0) {
                                            placeGroup(tableData[tableOffsets[57] + objectData[cell + 2323]] + 2047 + (cell - 1) / 50 * 4, column - 90,
                                                    row - 60);
                                            // The countdown frame is drawn only while it lies
                                            // within the span of frames that root.activeTile gives
                                            // for unit 285.
                                            if (objectData[cell + 5151] >= 0
                                                    && objectData[cell + 5151] <= root.activeTile[6][285] - root.activeTile[5][285]) {
                                                placeUnit(285, column, row, objectData[cell + 5151], -1);
                                            }
                                        }
                                    } else if (-cell >= 1 && -cell <= 100 && (objectData[-cell + 6060] >> 1 & 1) != 0
                                            && objectData[-cell + 5252] == left + column && objectData[-cell + 5353] == top + row) {
                                        placeGroup((-cell - 1) / 50 * 4 + 2047, column - 90, row - 60);
                                    }
                                }
                            }
                        }
                    }
                    setScaledClip(sprites[slot], 0, 0, 540, Game.screenHeight);
                }
                break;
            case 4:
                // With the map open only the icon is drawn; otherwise the grid and the map image
                // are drawn, and drawImage takes pixel coordinates, so the logical origin is
                // doubled by hand.
                if (root.mapOpen) {
                    placeGroup(frame, x, y);
                    break;
                }
                if (root.tick - animStartTick >= 10) {
                    drawGrid(frame + 1);
                }
                if (root.scrollActive) {
                    sprites[slot].drawImage(root.images[2], (eventSaved + 15 - root.touchX) * 2, (gridCenterY + 10 - root.touchY) * 2, 0);
                    break;
                }
                sprites[slot].drawImage(root.images[2], (eventSaved + 15) * 2, (gridCenterY + 10) * 2, 0);
                break;
            case 5:
                // blinkPhase alternates between frame (true) and frame + 1 (false), making the
                // element blink.
                placeGroup((root.blinkPhase ? 0 : 1) + frame, x, y);
                break;
            case 15:
                touchAreas[0][9] = 0;
                touchAreas[1][9] = 0;
                touchAreas[2][9] = root.spriteSizes[3][frame] + x + 5;
                touchAreas[3][9] = root.spriteSizes[4][frame] + y + 5;
                break;
            default:
                break;
        }
    }

    /**
     * Fills a rectangle given in logical units, doubling each value into pixels: (3, 4, 10, 5)
     * fills (6, 8, 20, 10).
     */
    private static void blendRect(Image target, int x, int y, int w, int h) {
        target.fillRect(x << 1, y << 1, w << 1, h << 1);
    }

    /**
     * Runs the step chosen by onlineAction with a connected account and reports any failure in an
     * error dialog. The error starts as the code "1012" and is cleared on every path of the
     * switch, so it stays only when an exception other than Achievements escapes before that. An
     * Achievements failure shows its own message. The error dialog uses case 11, whose confirm
     * closes it and calls runAction again with confirmed false.
     */
    private void runAction(Achievements account, boolean confirmed) {
        String error = "1012";
        try {
            switch (onlineAction) {
                case 0:
                    changeState(MENU_SHOP, true);
                    error = null;
                    break;
                case 1:
                    processAccount(account);
                    error = null;
                    break;
                case 2:
                    if (confirmed) {
                        processPurchase(account, false);
                        error = null;
                        break;
                    }
                    // An unconfirmed purchase first asks the user; case 13 of handleDialogResult
                    // then calls processPurchase with the answer.
                    showDialog(null, TextLayout.textTables[3][42], SCREEN_BACK, true, true, 13, true, true);
                    error = null;
                    break;
                default:
                    error = null;
                    break;
            }
        } catch (Achievements e) {
            error = e.getMessage();
        } catch (Exception e) {}
        if (error != null) {
            showDialog(TextLayout.textTables[3][18], error + textSeparator + TextLayout.textTables[3][8], SCREEN_BACK, true, true, 11, false, true);
        }
    }

    /**
     * Acts on the answer to the open dialog. A confirm is accepted only while dialogConfirmEnabled
     * is set and a cancel only while dialogCancelEnabled is set; other answers are ignored. Most
     * cases close the dialog and return. Cases 10 and 11 fall to the tail at the end, where a
     * cancel closes the dialog and returns from the account menu when it was entered from
     * MENU_ENTRY.
     */
    private void handleDialogResult(boolean confirmed) {
        root.touchAction = -1;
        if ((!confirmed || dialogConfirmEnabled) && (confirmed || dialogCancelEnabled)) {
            switch (!GameMap.smsOnly ? dialogAction : 2) {
                case 0:
                case 1:
                    closeDialog();
                    return;
                case 2:
                    if (confirmed) {
                        try {
                            // Shows whether the send worked, waits about three seconds so the
                            // result can be read, then leaves through exitWithUrl whether or not
                            // the user confirmed.
                            if (sendSms(GameConfig.gameSmsParams[2], GameConfig.gameSmsParams[3] + GameConfig.smsSuffix())) {
                                showDialog(null, TextLayout.textTables[3][6], -1, false, false, 0, true, true);
                            } else {
                                showDialog(null, TextLayout.textTables[3][7], -1, false, false, 0, true, true);
                            }
                        } catch (Exception e) {}
                        GameConfig.sleep(2999L);
                    }
                    GameConfig.gcAndPause();
                    root.exitWithUrl((String) null);
                    return;
                case 3:
                    if (GameConfig.smsEnabled) {
                        if (confirmed) {
                            // For smsType 2 with no number yet, the phone number is asked for; if
                            // that returns null the dialog closes without sending.
                            if (smsType == 2 && (smsNumber == null || smsNumber.length() < 1)) {
                                smsNumber = root.readPhoneNumber();
                                if (smsNumber == null) {
                                    closeDialog();
                                    return;
                                }
                            }
                            closeDialog();
                            if (sendSms(smsNumber, smsText)) {
                                // After a send, smsType 1 leads on to MENU_UNLOCK and smsType 3
                                // opens a follow-up dialog with case 8. A failed send reopens the
                                // dialog as case 3, so confirming tries again.
                                byte target = smsType == 1 ? MENU_UNLOCK : SCREEN_BACK;
                                showDialog(null, TextLayout.textTables[3][6], target, false, true, smsType == 3 ? 8 : 0, false, true);
                                onSmsSent();
                                smsNumber = null;
                                return;
                            }
                            showDialog(null, TextLayout.textTables[3][7] + "&" + TextLayout.textTables[3][8], SCREEN_BACK, true, true, 3, false, true);
                            return;
                        }
                        smsNumber = null;
                        closeDialog();
                    }
                    return;
                case 4:
                    closeDialog();
                    if (confirmed) {
                        try {
                            // pendingValue is the Integer row stored when a purchase was offered
                            // in the shop.
                            downloadEntry(((Integer) pendingValue).intValue());
                        } catch (Exception e) {}
                    }
                    pendingValue = null;
                    return;
                case 6:
                    {
                        boolean removed = false;
                        if (confirmed) {
                            String name = (String) pendingValue;
                            // indexOfName returns -1 for an unknown name, and then nothing is
                            // removed. The first customMaps entry with that name is removed and
                            // the record at index + 6 is deleted, the same offset activateSelected
                            // adds for custom maps.
                            int index = indexOfName(name);
                            if (index > -1) {
                                int size = customMaps.size();
                                for (int i = 0; i < size; i++) {
                                    if (name.equals(((String[]) customMaps.elementAt(i))[1])) {
                                        customMaps.removeElementAt(i);
                                        break;
                                    }
                                }
                                saveSettings();
                                removed = true;
                                index += 6;
                                deleteRecord(index);
                            }
                        }
                        closeDialog();
                        // The list is one row shorter, so the selection moves up one, but never
                        // below 0.
                        if (removed && --cameraRow < 0) {
                            cameraRow = 0;
                        }
                        pendingValue = null;
                        return;
                    }
                case 7:
                    if (GameConfig.updateAvailable) {
                        // Leaves through the update handler only when one is set and no trial
                        // message is pending; otherwise the dialog just closes.
                        if (confirmed && GameConfig.handlerClosed != null && GameConfig.trialMessage == null) {
                            root.prepareExit();
                            root.currentState = -2;
                            root.exitWithUrl(GameConfig.handlerClosed);
                            return;
                        }
                        closeDialog();
                    }
                    return;
                case 8:
                    // Shows a wait message, pauses three seconds and asks for a fresh balance; an
                    // Achievements failure there is dropped.
                    if (Achievements.isConnected() && !Achievements.restricted) {
                        closeDialog();
                        showDialog(null, TextLayout.textTables[1][44], SCREEN_BACK, false, false, 1, true, true);
                        GameConfig.sleep(3000L);
                        try {
                            Achievements.getInstance().getBalance(true);
                        } catch (Achievements e) {}
                    }
                    closeDialog();
                    return;
                case 9:
                    closeDialog();
                    if (confirmed && Achievements.isConnected()) {
                        startOnline(1);
                    }
                    return;
                case 10:
                    break;
                case 11:
                    if (confirmed) {
                        closeDialog();
                        runAction(Achievements.getInstance(), false);
                    }
                    break;
                case 12:
                    closeDialog();
                    if (confirmed) {
                        showNotice();
                    }
                    return;
                case 13:
                    closeDialog();
                    if (Achievements.isConnected()) {
                        processPurchase(Achievements.getInstance(), confirmed);
                    }
                    return;
                default:
                    return;
            }
            if (!confirmed) {
                closeDialog();
                if (entryMenu == MENU_ENTRY && menuState == MENU_ACCOUNT) {
                    changeState(SCREEN_BACK, false);
                }
            }
        }
    }

    // Unpacks fixed-width bit fields from the stream into whichever array is given
    private void readBits(boolean[] flags, byte[] bytes, short[] shorts, int[] ints, int bits, int start, int count, int bias) {
        try {
            bitMask = 1;
            bitIndex = 0;
            while (bitIndex < bits) {
                bitMask *= 2;
                bitIndex++;
            }
            bitMask--;
            bitIndex = start;
            while (bitIndex < start + count) {
                while (bitCount < bits) {
                    bitBuffer <<= 8;
                    bitBuffer += (long) bitStream.read();
                    bitCount += 8;
                }
                // Older bytes stay in the upper part of bitBuffer; shifting by bitCount - bits and
                // masking keeps only the next unread field.
                bitValue = (int) (bitBuffer >> bitCount - bits & bitMask);
                bitValue -= bias;
                if (flags != null) {
                    if (bitValue > 0) {
                        flags[bitIndex] = true;
                    } else {
                        flags[bitIndex] = false;
                    }
                } else if (bytes != null) {
                    bytes[bitIndex] = (byte) bitValue;
                } else if (shorts != null) {
                    shorts[bitIndex] = (short) bitValue;
                } else if (ints != null) {
                    ints[bitIndex] = bitValue;
                }
                bitCount -= bits;
                bitIndex++;
            }
        } catch (Exception e) {}
    }

    /**
     * Maps a soft key through tableData sub-table 83 to a code from -6 to -3: -6 starts the chosen
     * level, -5 exits, -4 may offer an update, and -3 saves and returns to returnMenu.
     */
    private void handleSoftKey(byte key) {
        switch (tableData[tableOffsets[83] + key]) {
            case -6:
                if (GameMap.pageButtons == null) {
                    root.exitWithUrl((String) null);
                    break;
                }
                for (int i = 0; i < GameMap.pageButtons.length; i++) {
                    // The first page button whose step value is above 0 clears handlerClosed and
                    // sets the trial message; later buttons are not checked.
                    if (GameConfig.getIntStep(GameMap.pageButtons[i], nextSeed()) > 0) {
                        GameConfig.handlerClosed = null;
                        GameConfig.trialMessage = GameConfig.activeTrial(GameConfig.mailBody);
                        break;
                    }
                }
                if (currentMode == 0) {
                    // In mode 0, page 0 resets all progress counters and player stat 10 and saves
                    // them. Any other page reloads the counters and, if difficulty is above 0,
                    // moves one unit from difficulty into priorityCount. Other modes reset the
                    // counters and set worldCount to -1.
                    if (pageTarget == 0) {
                        difficulty = 0;
                        priorityCount = 0;
                        progress = 0;
                        queryCount = -1;
                        root.playerStats[root.currentPlayer][10] = 0;
                        saveSettings();
                        saveCounters();
                    } else {
                        loadCounters();
                        if (difficulty > 0) {
                            priorityCount++;
                            difficulty = 0;
                            saveCounters();
                        }
                    }
                } else {
                    difficulty = 0;
                    priorityCount = 0;
                    worldCount = -1;
                    saveCounters();
                }
                animCounter = -1;
                modeLocked = true;
                // Only a level that starts moves to state 1 and clears any pending touch or
                // action, so a failed start leaves the screen as it was.
                if (startLevel()) {
                    root.currentState = 1;
                    firstLoad = false;
                    viewMode = 4;
                    if (Settings.psnEnabled && GameConfig.getBoolean("PSNDSTP", false)) {
                        root.enableSound();
                    }
                    root.pendingAction = -1;
                    root.touchAction = -1;
                }
                break;
            case -5:
                root.exitWithUrl((String) null);
                break;
            case -4:
                // The update offer appears only when no page button passes; it opens dialog case
                // 7, which handles the answer.
                if (GameConfig.handlerClosed != null && GameConfig.trialMessage == null && GameMap.pageButtons != null) {
                    int i = 0;
                    while (true) {
                        if (i >= GameMap.pageButtons.length) {
                            showDialog(null, TextLayout.textTables[1][42], SCREEN_BACK, true, true, 7, false, true);
                            break;
                        }
                        if (GameConfig.getIntStep(GameMap.pageButtons[i], nextSeed()) > 0) {
                            GameConfig.handlerClosed = null;
                            break;
                        }
                        i++;
                    }
                }
                break;
            case -3:
                {
                    saveGame();
                    if (currentMode == 0) {
                        // The chosen page is stored in the counter for the current mode before the
                        // settings are saved.
                        queryCount = pageTarget;
                    } else {
                        worldCount = pageTarget;
                    }
                    saveSettings();
                    changeState(returnMenu, true);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Empties a group: clears bit group from each member's group mask (group 2 clears bit value
     * 4), sets the count at index 50 to 0 and refreshes the selection. Only group 0 also clears
     * groupActive.
     */
    private void clearGroup(int group) {
        for (int i = 0; i < groupMembers[group][50]; i++) {
            objectData[groupMembers[group][i] + 2929] &= ~(1 << group);
        }
        groupMembers[group][50] = 0;
        indentLevel = 0;
        refreshSelection();
        if (group == 0) {
            groupActive = false;
        }
    }

    /**
     * Draws one element of the group panel or records its touch area. Outside state 2, the row
     * whose id - 1 equals indentLevel shows its icon and marks its number with a last argument of
     * 2 instead of 1. In state 2, ids 3 and 4 show "-" and "+" in mode 2 and a table value in
     * higher modes.
     */
    private void placeText(int id, int mode, int frame, int x, int y) {
        switch (id) {
            case 6:
                placeGroup((root.blinkPhase ? 0 : 1) + frame, x, y);
                break;
            case 15:
                if (mode > 0 && mode < 3 || root.currentState == 1) {
                    // Outside state 1 modes 1 and 2 use table entries 0 and 1; in state 1 the mode
                    // indexes the table directly.
                    byte area = tableData[tableOffsets[66] + mode - (root.currentState == 1 ? 0 : 1)];
                    touchAreas[0][area] = x;
                    touchAreas[1][area] = y;
                    touchAreas[2][area] = root.spriteSizes[3][frame];
                    touchAreas[3][area] = root.spriteSizes[4][frame];
                }
                break;
            default:
                if (root.currentState == 2) {
                    if (id > 2 && id < 5 && mode > 1) {
                        TextLayout.queueString(x, y, mode == 2 ? 1 : 0, mode == 2 ? id == 3 ? "-" : "+" : "" + (int) tableData[tableOffsets[66] + id - 3],
                                mode == 2 ? -1 : 1);
                    }
                    break;
                }
                // The countdown slot is id - 2, so id 3 reads countdowns[1].
                if (mode == 1 && countdowns[id - 2] >= 0) {
                    placeUnit(frame, x, y, countdowns[id - 2], -1);
                }
                if (id - 1 == indentLevel) {
                    if (mode == 0) {
                        placeGroup(frame, x, y);
                        break;
                    }
                    if (mode > 1) {
                        // Mode 2 shows the member count from groupMembers[id - 1][50]; other modes
                        // show a table value, moved 2 down and 1 left when the system font is
                        // used.
                        if (BitmapFont.useSystemFont && mode != 2) {
                            y += 2;
                            x--;
                        }
                        TextLayout.queueString(x, y, mode == 2 ? 1 : 0,
                                "" + (mode == 2 ? (int) groupMembers[id - 1][50] : (int) tableData[tableOffsets[66] + id - 2]),
                                mode == 2 ? -1 : 2);
                    }
                    break;
                }
                if (mode > 1) {
                    if (BitmapFont.useSystemFont && mode != 2) {
                        y += 2;
                        x--;
                    }
                    TextLayout.queueString(x, y, mode == 2 ? 1 : 0,
                            "" + (mode == 2 ? (int) groupMembers[id - 1][50] : (int) tableData[tableOffsets[66] + id - 2]),
                            mode == 2 ? -1 : 1);
                }
                break;
        }
    }

    /**
     * Sets the clip from logical units, doubling each value into pixels, the same scale blendRect
     * uses.
     */
    private static void setScaledClip(Image target, int x, int y, int w, int h) {
        target.setClip(x << 1, y << 1, w << 1, h << 1);
    }

    /**
     * Handles a confirm or cancel on the current menu by menuState; a confirm is accepted only
     * while confirmEnabled is set and a cancel only while cancelEnabled is set. handled stops the
     * jump to menuTargets, and keepMenu stops the cancel from going to SCREEN_BACK. Account rows
     * connect and then run runAction; shop, item and unlock rows query balances or offer an SMS;
     * map rows set pageTarget; delete rows store the name for dialog case 6.
     */
    private void activateSelected(boolean confirmed) {
        root.touchAction = -1;
        if ((!confirmed || confirmEnabled) && (confirmed || cancelEnabled)) {
            boolean handled = false;
            boolean keepMenu = false;
            if (menuState == MENU_ACCOUNT) {
                // Map the chosen entry to its action by the text it shows
                int item = cameraRow;
                // If a row matches none of these texts, its own index is used as the action.
                if (menuItems != null) {
                    if (menuItems[cameraRow] == TextLayout.textTables[3][14]) {
                        item = 0;
                    } else if (menuItems[cameraRow] == TextLayout.textTables[3][15]) {
                        item = 1;
                    } else if (menuItems[cameraRow] == TextLayout.textTables[3][46]) {
                        item = 2;
                    } else if (menuItems[cameraRow] == TextLayout.textTables[0][2]) {
                        item = 3;
                    }
                }
                switch (item) {
                    case 0:
                    case 1:
                        if (confirmed) {
                            boolean register = cameraRow == 1;
                            showDialog(null, TextLayout.textTables[1][44], SCREEN_BACK, false, false, 1, true, true);
                            Achievements account = null;
                            try {
                                account = Achievements.connect(register);
                                closeDialog();
                            } catch (Achievements e) {
                                // Error code 3 before registration adds a registration prompt and
                                // uses dialog case 12, whose confirm calls showNotice.
                                boolean offerRegistration = e.getCode() == 3 && !Achievements.registered;
                                showDialog(TextLayout.textTables[3][18],
                                        e.getMessage() + (offerRegistration ? textSeparator + TextLayout.textTables[3][47] : ""), SCREEN_BACK,
                                        offerRegistration, true, offerRegistration ? 12 : 0, false, true);
                            }
                            if (account != null) {
                                runAction(account, true);
                            }
                            handled = true;
                        }
                        break;
                    case 2:
                        if (confirmed) {
                            showNotice();
                            handled = true;
                        }
                        break;
                    case 3:
                        if (confirmed) {
                            showDialog(TextLayout.textTables[0][2], TextLayout.textTables[3][13], SCREEN_BACK, false, true, 0, false, true);
                            handled = true;
                        }
                        break;
                    default:
                        break;
                }
            } else if (menuState == MENU_SHOP) {
                if (confirmed) {
                    switch (cameraRow) {
                        case 0:
                            showDialog(null, TextLayout.textTables[1][44], SCREEN_BACK, false, false, 1, true, true);
                            GameConfig.gcAndPause();
                            GameConfig.sleep(500L);
                            try {
                                // Asks for up to 1000 shop rows; an empty result or a failed split
                                // shows a message instead of the item menu.
                                String[] rows = Achievements.getInstance().query("id;name;price;is_purchased", "id", 0, 1000);
                                GameConfig.gcAndPause();
                                closeDialog();
                                if (rows != null && rows.length > 0 && (filterOptions = splitRows(rows)) != null) {
                                    changeState(MENU_ITEMS, true);
                                    break;
                                }
                                showDialog(null, TextLayout.textTables[1][40], SCREEN_BACK, false, true, 0, false, true);
                                break;
                            } catch (Achievements e) {
                                showDialog(TextLayout.textTables[3][18], e.getMessage(), SCREEN_BACK, false, true, 0, false, true);
                                break;
                            }
                        case 1:
                            if (GameConfig.addSmsParams != null) {
                                String message = GameConfig.replaceAll(TextLayout.textTables[3][34], "[SMS_COST]", GameConfig.addSmsParams[3]);
                                try {
                                    reportError(message, GameConfig.addSmsParams[1], GameConfig.addSmsParams[2] + Achievements.getInstance().getUserId(), 3);
                                } catch (Achievements e) {}
                            }
                            break;
                        case 2:
                            if (!Achievements.restricted) {
                                String url = Achievements.getInstance().getTopUpUrl();
                                if (url != null) {
                                    showDialog(null, TextLayout.textTables[3][9], SCREEN_BACK, false, true, 1, true, true);
                                    GameConfig.gcAndPause();
                                    if (GameConfig.verifyKey(url)) {
                                        root.exitWithUrl((String) null);
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // A cancel in the shop goes to MENU_ONLINE; keepMenu stops the tail below from
                    // also going back.
                    changeState(MENU_ONLINE, false);
                }
                keepMenu = true;
                handled = true;
            } else if (menuState == MENU_MAPS) {
                if (confirmed) {
                    pageTarget = -1;
                    // Rows without the custom marker are built-in maps. With tickerTable {true,
                    // false, true}, row 1 reaches available 1 only at i = 2, so pageTarget becomes
                    // 2.
                    if (menuItems[cameraRow].indexOf(mapNameMarker) == -1) {
                        // Find the map whose position among the available ones is the selected row
                        int available = -1;
                        for (int i = 0; i < tickerTable.length && pageTarget == -1; i++) {
                            if (tickerTable[i]) {
                                available++;
                            }
                            if (available == cameraRow) {
                                pageTarget = i;
                            }
                        }
                    } else {
                        selectedMapName = GameConfig.replaceAll(menuItems[cameraRow], mapNameMarker, "");
                        pageTarget = indexOfName(selectedMapName) + 6;
                    }
                    if (pageTarget > -1) {
                        changeState(10, true);
                    }
                    handled = true;
                }
            } else if (menuState == MENU_DELETE) {
                if (confirmed) {
                    pendingValue = menuItems[cameraRow];
                    showDialog(null, TextLayout.textTables[1][48], SCREEN_BACK, true, true, 6, false, true);
                    handled = true;
                }
            } else if (menuState == MENU_ITEMS) {
                if (confirmed) {
                    // Owned items only show a message; marked items download at once; others
                    // compare the balance with the parsed price.
                    if (menuItems[cameraRow].indexOf(checkedSuffix) > -1) {
                        showDialog(TextLayout.textTables[0][13], TextLayout.textTables[3][19], SCREEN_BACK, false, true, 0, false, true);
                    } else if (menuItems[cameraRow].indexOf(closeMarker) > -1) {
                        try {
                            downloadEntry(cameraRow);
                        } catch (Exception e) {}
                    } else {
                        String smsOffer = null;
                        try {
                            int balance = Achievements.getInstance().getBalance(false);
                            int price = 0;
                            try {
                                // A price that does not parse stays 0, so any balance of 0 or more
                                // is accepted.
                                price = Integer.parseInt(filterOptions[2][cameraRow]);
                            } catch (Exception e) {}
                            // With enough balance the row is stored in pendingValue for dialog
                            // case 4. With a price of 50 and a balance of 30, a message with both
                            // values joined by "&" is shown, or an SMS top-up is offered when
                            // addSmsParams exist.
                            if (balance >= price) {
                                String message = GameConfig.replaceAll(GameConfig.replaceAll(TextLayout.textTables[3][22], "[S]", filterOptions[2][cameraRow]),
                                        "[B]", "" + balance);
                                pendingValue = new Integer(cameraRow);
                                showDialog(TextLayout.textTables[0][13], message, SCREEN_BACK, true, true, 4, false, true);
                            } else {
                                String message = TextLayout.textTables[3][26] + "&";
                                message = message + TextLayout.textTables[3][31] + ": " + price + "&";
                                message = message + TextLayout.textTables[3][30] + ": " + balance + "&";
                                if (GameConfig.addSmsParams == null) {
                                    showDialog(TextLayout.textTables[0][13], message, SCREEN_BACK, false, true, 0, false, true);
                                } else {
                                    smsOffer = message + "&" + GameConfig.replaceAll(TextLayout.textTables[3][34], "[SMS_COST]", GameConfig.addSmsParams[3]);
                                }
                            }
                        } catch (Achievements e) {
                            showDialog(TextLayout.textTables[3][18], e.getMessage(), SCREEN_BACK, false, true, 0, false, true);
                        }
                        // The SMS offer is made only after the balance dialog code has finished,
                        // and only when a price shortfall set it.
                        if (smsOffer != null) {
                            try {
                                reportError(smsOffer, GameConfig.addSmsParams[1], GameConfig.addSmsParams[2] + Achievements.getInstance().getUserId(), 3);
                            } catch (Achievements e) {}
                        }
                    }
                    handled = true;
                }
            } else if (menuState == MENU_UNLOCK && confirmed) {
                if (menuItems[cameraRow].indexOf(checkedSuffix) > -1) {
                    showDialog(TextLayout.textTables[3][20], TextLayout.textTables[3][19], SCREEN_BACK, false, true, 0, false, true);
                } else {
                    // pageTarget keeps the locked row so it is known after the SMS offer.
                    pageTarget = cameraRow;
                    if (GameConfig.unlockSmsParams != null) {
                        reportError(GameConfig.replaceAll(TextLayout.textTables[3][10], "[SMS_COST]", GameConfig.unlockSmsParams[3]),
                                GameConfig.unlockSmsParams[1], GameConfig.unlockSmsParams[2], 1);
                    }
                }
                handled = true;
            }
            // A confirm that no branch handled follows the row's target; a cancel returns to
            // SCREEN_BACK unless keepMenu was set.
            if (confirmed && !handled && menuTargets != null && menuTargets[cameraRow] > -1) {
                changeState(menuTargets[cameraRow], true);
            } else if (!confirmed && !keepMenu) {
                changeState(SCREEN_BACK, false);
            }
            root.touchAction = -1;
        }
    }
}
