package com.jalrorel.game.artofwar2.s0;
import com.jalrorel.game.artofwar2.GameGraphics;
import com.jalrorel.game.artofwar2.GameRecordStore;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public final class BattleScreen {

    static final byte ACTION_ATTACK;
    static final byte ACTION_ITEM;
    static final byte ACTION_WAIT;
    static byte quoteCode;
    private static final byte[] extraBytesA;
    private static final byte[] extraBytesB;
    byte placingType;
    byte layerIndex;
    short openPanel;
    byte messageArg;
    boolean detailsMode;
    short messageId;
    int counter;
    short queuedOrders;
    boolean mergeRequested;
    boolean rightSoftKey;
    int pageId;
    boolean listChanged;
    boolean tallLayout;
    byte selectedArmy;
    int listTop;
    int listIndex;
    int listSize;
    int selectionCount;
    int listY;
    int listFirst;
    int listVisibleRows;
    int ratingValue;
    int halfRowShift;
    int playerId;
    byte storedArmy;
    byte storedSlot;
    boolean inputBlocked;
    int lastScroll;
    byte scrollTarget;
    BattleMap map;
    byte selectedSlot;
    byte playerSide;
    int frameX;
    int frameY;
    int minimapWidth;
    int minimapHeight;
    int minimapX;
    int minimapY;
    int minimapOriginX;
    int minimapOriginY;
    int minimapCursorX;
    int minimapCursorY;
    int minimapScale;
    int savedCampaign;
    boolean mergeArmed;
    byte placementX;
    byte placementY;
    int scrollX;
    int scrollY;
    int targetScrollX;
    int targetScrollY;
    int scrollPosition;
    boolean groupRequested;
    boolean advanceRequested;
    int savedMission;
    private GameRecordStore saveStore;
    private DataInputStream saveInput;
    int savedRank;
    int tutorialStep;
    int preferenceA;
    int preferenceB;
    int stepIndex;
    int progressCount;
    int frameCounter;
    int tickCounter;
    boolean savedFlag;
    byte hintId;
    byte hintMode;
    byte overlayState;
    byte cursorColumn;
    byte cursorRow;
    private boolean[] unlockFlags;
    private Vector scoreEntries;
    private boolean attackConfirmed;
    private boolean cursorMoved;
    private boolean touchHandled;
    private boolean skipCursorUpdate;
    private int itemRepeat;
    Game game;
    private byte[] byteTable;
    private short[] dataOffsets;
    private GameGraphics[] layers;
    private byte[] tileData;
    private byte[][] unitLists;
    int[][] bounds;
    byte highlightRow;
    byte touchZone;
    boolean restoreSelection;

    /**
     * Soft key areas are tested first; when one of them takes the touch, the map cursor is not
     * moved and the screen-specific handling below is skipped.
     */
    final void handlePointer(int x, int y) {
        touchHandled = false;
        if (!inputBlocked) {
            // left soft key area
            if (x < bounds[0][10] + bounds[2][10] && y >= bounds[1][10]) {
                if (game.screenType == 1 && openPanel < 0) {
                    rightSoftKey = false;
                    if (placingType >= 0) {
                        setMode((byte) 5);
                    } else {
                        setMode((byte) 11);
                    }
                } else {
                    setMode((byte) 10);
                }
                touchHandled = true;
            // right soft key area
            } else if (x >= bounds[0][11] && y >= bounds[1][11]) {
                if (game.screenType == 1) {
                    rightSoftKey = true;
                }
                setMode((byte) 11);
                // On the map with no panel open, no queued orders, nothing being placed, no
                // selected army and an empty first unit list, the right soft key does not consume
                // the touch, so the cursor still moves to the touched tile.
                if (game.screenType == 1 && openPanel < 0 && queuedOrders == 0 && placingType < 0 && selectedArmy < 0
                        && unitLists[0][50] <= 0) {
                    touchHandled = false;
                } else {
                    touchHandled = true;
                }
            }
        }
        if (!touchHandled && !skipCursorUpdate && game.screenType == 1 && openPanel == -1) {
            y = BattleMap.clamp(y, 0, Game.screenHeight - 1);
            if (map.viewX + 8 == map.mapWidth) {}
            // Tiles are 30 pixels wide; for example x = 95 with viewX 4 gives column 3 + 4 = 7,
            // clamped to the map width.
            cursorColumn = (byte) BattleMap.clamp((x + 0) / 30 + map.viewX, 0, map.mapWidth - 1);
            // Tiles are 20 pixels high. When the view reaches the bottom edge of the map, the
            // leftover part of a row that does not fill the screen height is added to y, so rows
            // line up with the bottom of the screen. For example, a 208 pixel full screen leaves
            // 208 % 20 = 8, so 12 is added.
            cursorRow = (byte) BattleMap.clamp(((map.viewY + map.viewHeight == map.mapHeight
                    ? (20 - (game.fullScreen ? Game.screenHeight : Game.screenHeight - 15 - 15) % 20) % 20 : 0) + y - 0)
                    / 20 + map.viewY, 0, map.mapHeight - 1);
        }
        // The skip flag only holds for one touch.
        skipCursorUpdate = false;
        if (!inputBlocked) {
            if (!touchHandled) {
                switch (game.screenType) {
                    case 0:
                        // buttons whose bit is set in the mask 340 are not touchable
                        for (byte button = 0; button < 12; button++) {
                            // Bit n of 340 marks button n; 340 sets bits 2, 4, 6 and 8, so only
                            // the remaining buttons react here.
                            if ((340 >> button & 1) == 0 && x >= bounds[0][button]
                                    && x < bounds[0][button] + bounds[2][button] && y >= bounds[1][button]
                                    && y < bounds[1][button] + bounds[3][button]) {
                                setMode(button);
                                break;
                            }
                        }
                        // On page 8 the touched zone picks one of the first three visible rows,
                        // zone 1, 3 or 7 giving listFirst, listFirst + 1 or listFirst + 2.
                        if (pageId == 8) {
                            switch (touchZone) {
                                case 1:
                                    listIndex = this.listFirst;
                                    setMode((byte) 5);
                                    highlightRow = 0;
                                    break;
                                case 3:
                                    listIndex = this.listFirst + 1;
                                    setMode((byte) 5);
                                    highlightRow = 0;
                                    break;
                                case 7:
                                    listIndex = this.listFirst + 2;
                                    setMode((byte) 5);
                                    highlightRow = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // Bit pageId of the table at offset 89 marks pages without a touchable
                        // list; pages 12, 9, 62, 16 and 18 are also excluded.
                        if ((byteTable[dataOffsets[89] + (pageId >> 3)] & 1 << (pageId & 7)) == 0 && pageId != 12
                                && pageId != 9 && pageId != 62 && pageId != 16 && pageId != 18) {
                            if (y >= listY - 4 && y < listY - 4 + Math.min(listVisibleRows, listSize) * quoteCode
                                    && x >= 70 && x < 170) {
                                int first = this.listFirst;
                                // The hit band starts 4 pixels above listY, so y is shifted down
                                // before dividing by the row height quoteCode.
                                y += 4;
                                listIndex = (y - listY) / quoteCode + first;
                                setMode((byte) 5);
                                highlightRow = 0;
                            }
                            break;
                        }
                        // Touching inside the central 150 by 150 box confirms or cancels,
                        // depending on the page's bit in the table at offset 90.
                        if (game.pendingAction == -1 && pageId != 62 && x >= 45 && y >= (Game.screenHeight - 150) / 2
                                && x < 195 && y < (Game.screenHeight + 150) / 2) {
                            setMode((byteTable[dataOffsets[90] + (pageId >> 3)] & 1 << (pageId & 7)) != 0
                                    ? (byte) 10 : (byte) 11);
                        }
                        break;
                    case 1:
                        if (openPanel == -1) {
                            int slot = 0;
                            while (slot < 4) {
                                // The four entries at offset 66 name the buttons to test; only a
                                // hit on the fourth acts, and a hit on any of them stops the
                                // search.
                                if (x < bounds[0][byteTable[dataOffsets[66] + slot]]
                                        || x >= bounds[0][byteTable[dataOffsets[66] + slot]]
                                                + bounds[2][byteTable[dataOffsets[66] + slot]]
                                        || y < bounds[1][byteTable[dataOffsets[66] + slot]]
                                        || y >= bounds[1][byteTable[dataOffsets[66] + slot]]
                                                + bounds[3][byteTable[dataOffsets[66] + slot]]) {
                                    slot++;
                                    continue;
                                }
                                if (slot >= 3) {
                                    setMode((byte) 10);
                                }
                                break;
                            }
                            if (slot >= 4) {
                                int button;
                                // Only buttons 2, 4, 6 and 8 are checked; the loop ends at 10 when
                                // none is hit.
                                for (button = 2; button <= 8 && (x < bounds[0][button]
                                        || x >= bounds[0][button] + bounds[2][button] || y < bounds[1][button]
                                        || y >= bounds[1][button] + bounds[3][button]); button += 2) {}
                                if (button <= 8) {
                                    if (button == 8 && unitLists[0][50] > 0) {
                                        groupRequested = true;
                                    } else if (button == 2 && selectionCount > 0) {
                                        // first press arms, second press issues the order
                                        if (!mergeArmed) {
                                            mergeArmed = true;
                                        } else {
                                            advanceRequested = true;
                                            mergeArmed = false;
                                        }
                                    } else if (button == 4 && selectionCount > 1 && mergeArmed) {
                                        mergeRequested = true;
                                        mergeArmed = false;
                                    } else {
                                        // Any press that does nothing falls through as if it were
                                        // a map tap.
                                        button = 9;
                                    }
                                }
                                if (button > 8) {
                                    if (placingType >= 0) {
                                        // A tap inside the footprint of the unit being placed
                                        // confirms placement at its corner; a tap elsewhere moves
                                        // the footprint so that it is centred on the tap, never
                                        // past the left or top edge.
                                        if (cursorColumn >= placementX
                                                && cursorColumn < placementX + game.unitSizes[18][placingType]
                                                && cursorRow >= placementY
                                                && cursorRow < placementY + game.unitSizes[19][placingType]) {
                                            cursorColumn = placementX;
                                            cursorRow = placementY;
                                            setMode((byte) 5);
                                        } else {
                                            cursorColumn = (byte) Math.max(
                                                    cursorColumn - game.unitSizes[18][placingType] / 2, 0);
                                            cursorRow = (byte) Math.max(
                                                    cursorRow - game.unitSizes[19][placingType] / 2, 0);
                                        }
                                        cursorMoved = true;
                                        break;
                                    }
                                    if (game.pendingAction == -1 && touchZone == -1) {
                                        setMode((byte) 5);
                                    }
                                }
                            }
                            break;
                        }
                        for (byte button = 0; button < 12; button++) {
                            if ((340 >> button & 1) == 0 && x >= bounds[0][button]
                                    && x < bounds[0][button] + bounds[2][button] && y >= bounds[1][button]
                                    && y < bounds[1][button] + bounds[3][button]) {
                                setMode(button);
                                break;
                            }
                        }
                        break;
                    case 2:
                        for (byte button = 0; button < 12; button++) {
                            if (x >= bounds[0][button] && x < bounds[0][button] + bounds[2][button]
                                    && y >= bounds[1][button] && y < bounds[1][button] + bounds[3][button]) {
                                setMode(button);
                                break;
                            }
                        }
                        if (x >= minimapX && x <= minimapX + minimapWidth && y >= minimapY
                                && y <= minimapY + minimapHeight) {
                            // Converts the touch to map tiles; minimapScale must not be 0.
                            minimapCursorX = minimapOriginX + (x - minimapX) / minimapScale;
                            int originY = this.minimapOriginY;
                            minimapCursorY = (y - minimapY) / minimapScale + originY;
                            setMode((byte) 5);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (game.screenType == 1 && openPanel == -1) {
            if (placingType >= 0) {
                cursorColumn = (byte) Math.max(cursorColumn - game.unitSizes[18][placingType] / 2, 0);
                cursorRow = (byte) Math.max(cursorRow - game.unitSizes[19][placingType] / 2, 0);
            } else if (selectedArmy >= 0 || restoreSelection) {
                setMode((byte) 5);
            }
        }
    }

    final void drawMinimap() {
        if (overlayState != -1) {
            layerIndex = 0;
            flushOverlay();
        }
        layerIndex = 1;
        layers[layerIndex].drawImage(game.images[0], 0, 0, 0);
        clipLayer(layers[layerIndex], frameX + 15 + minimapX, frameY + 10 + minimapY, minimapWidth, minimapHeight);
        // The 200 pixel offset is subtracted from the cursor position before drawing frame 2062.
        drawFrame(2062, minimapX + (minimapCursorX - minimapOriginX) * minimapScale - 200,
                minimapY + (minimapCursorY - minimapOriginY) * minimapScale - 200);
        // Restores the full 270 pixel wide clip after the minimap.
        clipLayer(layers[layerIndex], 0, 0, 270, Game.canvasHeight);
    }

    /**
     * ACTION_ITEM is drawn as page 3 and restored at the end; while it repeats, the bottom panel
     * 144 is not drawn.
     */
    final void drawInfoScreen() {
        if (pageId == ACTION_ITEM) {
            itemRepeat++;
            pageId = 3;
        } else {
            itemRepeat = 0;
        }
        if (overlayState != -1) {
            layerIndex = 0;
            if (!tallLayout && (pageId != ACTION_ATTACK || !attackConfirmed) && pageId != ACTION_WAIT) {
                redrawScreen(false);
            } else {
                layers[layerIndex].setClip(0, 0, 270, Game.canvasHeight);
                layers[layerIndex].setColor(778);
                layers[layerIndex].fillRect(0, 0, 270, Game.canvasHeight);
                drawFrame(2134, 0, 0);
            }
            overlayState = -1;
        }
        layerIndex = 1;
        layers[layerIndex].drawImage(game.images[0], 0, 0, 0);
        if (hintId >= 0) {
            if (hintMode == 0) {
                drawMessage(294, 0, 0, hintId, -1);
            } else if (tutorialStep == 0) {
                drawFrame(2221, 0, 0);
            }
        }
        if (messageId >= 0) {
            drawMessage(messageId, 120, Game.screenHeight / 2, messageArg, -1);
        } else {
            int offset;
            if (tallLayout) {
                // Panels move down by 5 or 15 pixels on 208 or 180 pixel tall layouts.
                if (Game.screenHeight == 208) {
                    offset = 5;
                } else if (Game.screenHeight == 180) {
                    offset = 15;
                } else {
                    offset = 0;
                }
            } else {
                offset = 0;
            }
            if (pageId != 12 && pageId != 9) {
                if (pageId != 62 && pageId != 16) {
                    if (pageId == 18) {
                        drawPanel(140, 120, Game.screenHeight / 2, 1, 0);
                    } else if (pageId == 8) {
                        drawPanel(143, 120, Game.screenHeight / 2, 1, 0);
                    } else if ((byteTable[dataOffsets[89] + (pageId >> 3)] & 1 << (pageId & 7)) == 0) {
                        detailsMode = false;
                        drawPanel(139, 120, Game.screenHeight / 2 + offset, 1, 0);
                        // Picks the rating frame in steps of 10 from 40, never below frame 1902,
                        // drawn beside the selected row.
                        drawFrame(Math.max((ratingValue - 40) / 10, 0) + 1902, 30,
                                listY + (listIndex - listFirst) * quoteCode + quoteCode / 2 * halfRowShift + 3 - 0 - 60);
                    } else {
                        detailsMode = true;
                        drawPanel(139, 120, Game.screenHeight / 2 + offset, 1, 0);
                    }
                } else {
                    drawPanel(142, 120, Game.screenHeight / 2
                            + (Game.screenHeight == 208 && tallLayout ? 5
                                    : Game.screenHeight == 180 && tallLayout ? 15 : 0), 1, 0);
                }
            } else {
                drawPanel(141, 120, Game.screenHeight / 2 + offset, 1, 0);
            }
        }
        if (itemRepeat > 0) {
            pageId = ACTION_ITEM;
        } else {
            drawPanel(144, 0, Game.screenHeight, 1, 0);
        }
    }

    /**
     * Reads record 1 of the "aow212" store field by field in a fixed order; any field added,
     * dropped or reordered here shifts every later read. If the record is short or unreadable, the
     * catch leaves loaded at 0 and the defaults below replace the player id, campaign, mission,
     * rank, unlock flags, score entries and progress count.
     */
    final void loadSave() {
        try {
            saveStore = GameRecordStore.open("aow212", true);
            int loaded;
            if (saveStore.getRecordCount() > 0) {
                byte[] data = saveStore.getRecord(1);
                loaded = 0;
                try {
                    ByteArrayInputStream stream = new ByteArrayInputStream(data);
                    saveInput = new DataInputStream(stream);
                    playerId = saveInput.readInt();
                    savedCampaign = saveInput.readByte();
                    savedMission = saveInput.readByte();
                    for (int flag = 0; flag < unlockFlags.length; flag++) {
                        unlockFlags[flag] = saveInput.readBoolean();
                    }
                    scoreEntries.removeAllElements();
                    // The count is read as an unsigned byte, so 0..255 entries can be stored; each
                    // entry is two UTF strings.
                    int entryCount = saveInput.readByte() & 0xff;
                    if (entryCount > 0) {
                        scoreEntries.removeAllElements();
                        for (int entry = 0; entry < entryCount; entry++) {
                            String[] pair = {saveInput.readUTF(), saveInput.readUTF()};
                            scoreEntries.addElement(pair);
                        }
                    }
                    for (int index = 0; index < extraBytesA.length; index++) {
                        extraBytesA[index] = saveInput.readByte();
                    }
                    for (int index = 0; index < extraBytesB.length; index++) {
                        extraBytesB[index] = saveInput.readByte();
                    }
                    savedRank = saveInput.readByte();
                    savedFlag = saveInput.readBoolean();
                    game.option = saveInput.readByte();
                    preferenceA = saveInput.readByte();
                    preferenceB = saveInput.readByte();
                    // Also unsigned, giving 0..255.
                    progressCount = saveInput.readByte() & 0xff;
                    game.playerStats[game.playerIndex][10] = saveInput.readShort();
                    game.playerStats[game.playerIndex][9] = saveInput.readShort();
                    // Set only after every field has been read, so a partial read still counts as
                    // a failed load.
                    loaded = 1;
                } catch (Exception e1) {}
                if (saveInput != null) {
                    saveInput.close();
                }
            } else {
                loaded = 0;
            }
            // The store reference is dropped whether or not a record was found.
            saveStore = null;
            if (loaded == 0) {
                // new nine-digit player id
                playerId = 100000000 + (map.random.nextInt() & 0x7fffffff) % 900000000;
                savedCampaign = -1;
                savedMission = -1;
                savedRank = -1;
                for (int flag = 0; flag < unlockFlags.length; flag++) {
                    unlockFlags[flag] = false;
                }
                scoreEntries.removeAllElements();
                progressCount = 0;
            }
            // Runs after both the load path and the default path, so the option in game.option is
            // applied either way.
            selectOption(-1, game.option);
            refreshProfile();
        } catch (Exception e1) {}
    }

    final void applyRequests() {
        if (restoreSelection) {
            selectedArmy = storedArmy;
            selectedSlot = storedSlot;
            restoreSelection = false;
        }
        if (groupRequested) {
            selectNextUnit();
            groupRequested = false;
        }
        if (advanceRequested) {
            // Marks with bit 0x20 each unit that has neither 0x20 nor 0x40 set and whose table
            // target lies forward for its side: higher for side 0, lower for side 1.
            for (int unit = 0; unit < unitLists[0][50]; unit++) {
                if ((tileData[unitLists[0][unit] + 2929] & 0x60) == 0
                        && byteTable[dataOffsets[52] + tileData[unitLists[0][unit] + 2323]] >= 0
                        && (playerSide == 0 && byteTable[dataOffsets[52] + tileData[unitLists[0][unit] + 2323]]
                                > tileData[unitLists[0][unit] + 2323]
                        || playerSide == 1 && byteTable[dataOffsets[52] + tileData[unitLists[0][unit] + 2323]]
                                < tileData[unitLists[0][unit] + 2323])) {
                    tileData[unitLists[0][unit] + 2929] |= 0x20;
                }
            }
            advanceRequested = false;
        }
    }

    final void applyScroll() {
        if (game.screenType == 1 && openPanel == -1) {
            // step the map view towards the target one tile at a time
            while (targetScrollX != scrollX || targetScrollY != scrollY) {
                // The map is scrolled before the position is stepped, so each call sees the
                // remaining distance.
                scrollMap(targetScrollX - scrollX, targetScrollY - scrollY);
                if (targetScrollX != scrollX) {
                    scrollX += targetScrollX > scrollX ? 1 : -1;
                }
                if (targetScrollY != scrollY) {
                    scrollY += targetScrollY > scrollY ? 1 : -1;
                }
            }
            return;
        }
        if (game.screenType == 1 && openPanel >= 0) {
            if (scrollTarget == 0) {
                scrollPanel(scrollPosition - lastScroll);
            } else {
                scrollDetails(scrollPosition - lastScroll);
            }
            // Remembering the position makes the next call apply only the new delta.
            lastScroll = scrollPosition;
        } else if (game.screenType == 0) {
            if (scrollTarget == 0) {
                scrollList(scrollPosition - lastScroll);
            } else if (pageId == 62) {
                // Adding listSize * 10 keeps the sum non-negative for scroll deltas down to -10
                // lists, so the index wraps around; listSize must not be 0.
                listIndex = (listIndex + listSize * 10 + scrollPosition - lastScroll) % listSize;
                listChanged = true;
            }
            lastScroll = scrollPosition;
        }
    }
}
