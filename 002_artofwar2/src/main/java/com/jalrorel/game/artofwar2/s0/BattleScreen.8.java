package com.jalrorel.game.artofwar2.s0;

import com.jalrorel.game.artofwar2.GraphicsLayer;
import com.jalrorel.game.artofwar2.RecordStorage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BattleScreen {

    static final byte ACTION_ATTACK;
    static final byte ACTION_ITEM;
    public static String[] menuItems;
    public static String menuText;
    static byte rowHeight;

    short cursorX;
    byte layerIndex;
    short mode;
    boolean scrollMode;
    int currentState;
    boolean modal;
    boolean needsRedraw2;
    int cursorX2;
    int cursorY2;
    int deltaX;
    int deltaY;
    int cursor;
    int unitCount;
    int baseY2;
    int scrollOffset2;
    int columnCount;
    int cursorCenter;
    int pendingAction;
    int actionType;
    int animFrame;
    BattleAi map;
    Fonts battleView;
    int tick;
    private RecordStorage recordStore;
    private DataInputStream inStream;
    int gridX;
    int bonusIndex;
    boolean hasDefeatSeen;
    int viewOffset;
    boolean active;
    byte effectStep;
    byte animState;
    byte[] cellFlags = new byte[16];
    byte[] ammoCounts = new byte[5];
    private short[][] drawPoints;
    private String messageText;
    private String pendingText;
    private int friendlyLimit;
    private int enemyLimit;
    private int allyLimit;
    private int neutralLimit;
    private String itemText;
    GameScreen game;
    private byte[] byteTable;
    private short[] dataOffsets;
    private GraphicsLayer[] layers;
    private byte[] tileData;
    private byte[][] effectData;
    private byte[][] effectGrid;
    int itemType;

    // per slot: [0] x, [1] y, [2] width, [3] height
    int[][] bounds;

    /**
     * Loads record 1 of store "aow2m" + mapIndex into game.resourceBuffer, then appends the
     * bundled /dmt bytes. Returns false when the store is empty or cannot be opened, and in that
     * case /dmt is not read.
     */
    private boolean loadMapData(int mapIndex) {
        boolean loaded = false;
        byte[] record;
        int lastIndex;
        try {
            recordStore = RecordStorage.open("aow2m" + mapIndex, true);
            if (recordStore.getCount() <= 0) {
                recordStore = null;
                return false;
            }
            record = recordStore.readRecord(1);
            lastIndex = 0;
        } catch (Exception mapLoadError) {
            return loaded;
        }
        try {
            ByteArrayInputStream mapBuffer = new ByteArrayInputStream(record);
            inStream = new DataInputStream(mapBuffer);
            // The record starts with a signed short length followed by that many bytes. A
            // truncated record throws, and loaded stays false, but the bytes read so far stay in
            // the buffer.
            int length = inStream.readShort();
            // lastIndex ends as the index of the last byte written. Appending starts at lastIndex
            // + 1, so with length 100 the /dmt data begins at index 100. With length 0, /dmt
            // starts at index 1, leaving index 0 untouched.
            lastIndex = 0;
            for (int i = 0; i < length; i++) {
                game.resourceBuffer[i] = inStream.readByte();
                lastIndex = i;
            }
            loaded = true;
        } catch (Exception mapLoadError) {
            loaded = false;
        }
        try {
            if (inStream != null) {
                inStream.close();
            }

            // the bundled /dmt data is appended after the stored bytes
            InputStream dmtStream = GameConfig.openResource("/dmt");
            if (dmtStream != null) {
                try {
                    int b;
                    // resourceBuffer must hold the record length plus the /dmt size. Any overflow
                    // throws ArrayIndexOutOfBounds, which the outer catch turns into returning the
                    // current loaded value.
                    while ((b = dmtStream.read()) != -1) {
                        lastIndex++;
                        game.resourceBuffer[lastIndex] = (byte) (b & 0xFF);
                    }
                } catch (IOException e) {
                    // read error: keep what was loaded so far
                } finally {
                    dmtStream.close();
                }
            }
        } catch (Exception mapLoadError) {
            return loaded;
        }
        recordStore = null;
        return loaded;
    }

    /**
     * Adjusts by i either the text scroll position or the ammo count under the cursor (mode 135).
     * Ammo is capped by the byteTable entry for bonusIndex.
     */
    private void adjustValue(int i) {
        if (scrollMode || (FontSettings.largeFont && mode == 137)) {
            // The upper bound is contentHeight - viewHeight. If the content is shorter than the
            // view, this bound is negative, and what results depends on how clamp orders its
            // checks.
            battleView.scrollPos = BattleAi.clamp(battleView.scrollPos + i, 0, battleView.contentHeight - battleView.viewHeight);
        } else if (mode == 135) {
            ammoCounts[cursor] = (byte) BattleAi.clamp(ammoCounts[cursor] + i, 0, byteTable[dataOffsets[130] + bonusIndex]);
        }
    }

    /**
     * Applies a detail level: 0 turns effects off, 1 or above turns effects on, and 2 or above
     * adds smooth scrolling and high quality. lowQuality is 1 only at level 0.
     */
    private void setLevel(int mapIndex, int level) {
        game.detailLevel = (byte) level;
        game.smoothScroll = level >= 2;
        game.highQuality = level >= 2;
        game.showEffects = level >= 1;
        game.showShadows = level >= 1;
        game.showParticles = level >= 1;
        game.showWeather = level >= 1;
        game.showDecals = level >= 1;
        game.lowQuality = (byte) (level >= 1 ? 0 : 1);
        if (pendingAction == 1) {
            // At level 2 or above on maps 0–1, every cell with room left (capacity above fill) has
            // capacity raised by the gap, and its timers are halved. For example, capacity 6 with
            // fill 2 becomes 10.
            if (mapIndex <= 1 && level >= 2) {
                for (int i = 0; i < 400; i++) {
                    int deltaE = map.capacity[i] - map.fill[i];
                    if (deltaE > 0) {
                        byte[] capacityArray = map.capacity;
                        // The sum is cast back to byte, so a capacity above 127 wraps negative.
                        capacityArray[i] = (byte) (deltaE + capacityArray[i]);
                        map.growTimer[i] /= 2;
                        map.growDelay[i] /= 2;
                    }
                }
            }
            // On map 2 at level 1 or below, the change runs the other way: half the gap is removed
            // and the timers double. For example, capacity 6 with fill 2 becomes 4.
            if (mapIndex == 2 && level <= 1) {
                for (int i = 0; i < 400; i++) {
                    int deltaE = map.capacity[i] - map.fill[i];
                    if (deltaE > 0) {
                        map.capacity[i] -= deltaE / 2;
                        map.growTimer[i] *= 2;
                        map.growDelay[i] *= 2;
                    }
                }
            }
        }
        if (level == 0) {
            map.visibleRows = (byte) (GameScreen.visibleRows - BattleAi.sectorBand);
        }
        // This assignment always runs, so it overwrites the level-0 value set just above it.
        map.visibleRows = GameScreen.visibleRows;
        if (pendingAction == 1) {
            // Keeps the scroll row within height - visibleRows after the visible row count
            // changes.
            map.scrollRow = (byte) Math.min(map.scrollRow, map.height - GameScreen.visibleRows);
        }
        // A frame value of -100 is put well below the valid range, presumably so that later frame
        // comparisons restart. Only the assignment itself is shown here.
        animFrame = -100;
    }

    /**
     * Callback per layout element. touchType selects the element: 0 label, 1/2 text-box corners,
     * 3/4 scroll arrows, 5 bonus sprite, 15 hit bounds. eventType chooses between the variants of
     * each element.
     */
    private void handleTouch(int touchType, int eventType, int padding, int touchX, int touchY) {
        int currentFrame = -1;
        if (currentState < 0 && hasDefeatSeen) {
            // The text index is chosen from whichever range itemType falls in, and the subtracted
            // base offsets each range to zero. For example, itemType 90 gives 63 + 5 = 68, and 93
            // gives 63 + 8 + 7 = 78. Any itemType outside all ranges leaves -1, meaning no label.
            currentFrame = tileData[-cursorX + 5656] + 63;
        } else if (currentState == 17 || itemType < 12) {
            currentFrame = byteTable[dataOffsets[82] + currentState] + 0;
        } else if (itemType < 101 && (itemType < 22 || itemType >= 61)) {
            if (itemType < 85) {
                currentFrame = byteTable[dataOffsets[82] + itemType - 12 + 19];
            } else if (itemType < 94) {
                currentFrame = (itemType + 63) - 85 + (((itemType - 85) == 8) ? 7 : 0);
            } else if (itemType < 101) {
                currentFrame = (itemType + 49) - 94;
            }
        }
        boolean hasFrame = currentFrame >= 0;
        if (currentState == ACTION_ATTACK) {
            hasFrame = pendingText != null;
        }
        switch (touchType) {
            case 0:
                if (hasFrame) {
                    if (eventType == 0) {
                        if (currentState != ACTION_ATTACK) {
                            Fonts.drawText(touchX, touchY, 1, currentFrame);
                        } else {
                            Fonts.drawString(touchX, touchY, 1, pendingText, -1);
                        }
                    } else if (eventType == 1) {
                        drawSpriteAt(padding, touchX, touchY);
                    }
                }
                break;
            case 1:
                // Only the corner matching whether a label exists sets the text-box origin, so the
                // box starts below the label when there is one.
                if ((hasFrame && eventType == 1) || (!hasFrame && eventType == 0)) {
                    if (needsRedraw2) {
                        cursorX2 = touchX;
                        cursorY2 = touchY;
                    }
                }
                break;
            case 2:
                if (needsRedraw2) {
                    deltaX = touchX - cursorX2;
                    // Box size is the distance from the stored origin to this corner. The box is
                    // rebuilt only while needsRedraw2 is set, and the flag is then cleared.
                    deltaY = touchY - cursorY2;
                    if (currentState == ACTION_ATTACK) {
                        if (messageText != null) {
                            battleView.showText(cursorX2, cursorY2,
                                    deltaX, deltaY, messageText,
                                    3);
                        } else {
                            Fonts.reset();
                        }
                    } else {
                        battleView.showItem(cursorX2, cursorY2, deltaX, deltaY,
                                currentState != 17 && currentState != 15 ? 1 : 2,
                                itemType,
                                currentState == 17 ? 0
                                        : (itemType >= 12 && itemType < 61
                                                && currentState != 30
                                                && currentState != 31)
                                                || itemType == 126
                                                        ? 3
                                                        : 1);
                    }
                    // Clearing here means the box is rebuilt only once per redraw request, while
                    // draw still runs every time.
                    needsRedraw2 = false;
                }
                battleView.draw(layers[layerIndex]);
                break;
            case 3:
                if (!battleView.atEnd) {
                    if (eventType == 0) {
                        placeGroup(padding, touchX, touchY);
                    } else if (cellFlags[13] >= 0) {
                        placeUnit(padding, touchX, touchY, cellFlags[13], -1);
                    }
                }
                break;
            case 4:
                if (!battleView.atStart) {
                    if (eventType == 0) {
                        placeGroup(padding, touchX, touchY);
                    } else if (cellFlags[12] >= 0) {
                        placeUnit(padding, touchX, touchY, cellFlags[12], -1);
                    }
                }
                break;
            case 5:
                if (currentState == 30 || currentState == 31) {
                    if (FontSettings.largeFont) {
                        // In large-font mode the bonus sprite is moved 14 pixels lower.
                        touchY += 14;
                    }
                    drawSpriteAt(bonusIndex + padding, touchX, touchY);
                }
                break;
            case 15:
                // Index 8 holds the first variant's bounds and index 2 the other's. Width and
                // height come from spriteInfo rows 3 and 4 for the sprite.
                int boundsIndex = eventType == 0 ? 8 : 2;
                bounds[0][boundsIndex] = touchX;
                bounds[1][boundsIndex] = touchY;
                bounds[2][boundsIndex] = game.spriteInfo[3][padding];
                bounds[3][boundsIndex] = game.spriteInfo[4][padding];
                break;
        }
    }

    private void moveSelection(int direction) {
        if (mode == 137) {
            // In mode 137 the cursor moves one free slot at a time, |direction| times. A step with
            // no free slot leaves the cursor unchanged.
            if (tileData[-cursorX + 6868] < 0 && direction != 0) {
                for (int i = 0; i < Math.abs(direction); i++) {
                    if (findFreeSlot(cursor, direction / Math.abs(direction)) >= 0) {
                        cursor = findFreeSlot(cursor, direction / Math.abs(direction));
                        needsRedraw2 = true;
                    }
                }
            }
        } else if (mode != 140 && mode != 139) {
            // This clamp needs unitCount of at least 1, otherwise the upper bound becomes -1.
            cursor = BattleAi.clamp(cursor + direction, 0, unitCount - 1);
        }
    }

    private void drawTiles(int centerX, int centerY) {
        // Walks the linked list of objects in this cell. The heads are offset by 1 so that a
        // border ring around the map can be indexed with -1.
        for (short cellIndex = map.cellHeads[centerY + 1][centerX + 1]; cellIndex >= 0; cellIndex = map.next[cellIndex]) {
            int drawX = ((centerX * 30) + map.offsetX[cellIndex] + 15) - 90;
            // Objects rise by lift scaled by the free share of their capacity. When full (fill =
            // capacity + 1) the rise is 0; when empty the whole lift applies. For example, lift
            // 10, capacity 3, fill 1 gives 10·3/4 = 7.
            int drawY = (((centerY * 20) + map.offsetY[cellIndex])
                    - ((map.lift[cellIndex] * (((map.capacity[cellIndex] + 1) - map.fill[cellIndex])))
                    / (map.capacity[cellIndex] + 1))) + 10 - 60 - 10;
            switch (byteTable[dataOffsets[48] + map.kind[cellIndex]]) {
                case 0:
                    drawSpriteAt(
                            (byteTable[dataOffsets[49] + map.kind[cellIndex]] * 32)
                                    + 1277 + map.frame[cellIndex],
                            drawX, drawY);
                    break;
                case 1:
                    drawSpriteAt(
                            (byteTable[dataOffsets[49] + map.kind[cellIndex]] * 32)
                                    + 1341 + map.frame[cellIndex],
                            drawX, drawY);
                    break;
                case 2:
                    if ((1 << map.kind[cellIndex] & 0) != 0) {
                        drawY -= byteTable[dataOffsets[50] + 15 - map.capacity[cellIndex]
                                + (map.fill[cellIndex] * 2)]
                                - byteTable[dataOffsets[50] + 15 - map.capacity[cellIndex]];
                    }
                    if (map.path[1][0][cellIndex] >= 0) {
                        drawSpriteAt(
                                (byteTable[dataOffsets[49] + map.kind[cellIndex]] * 16)
                                        + 1405 + map.frame[cellIndex],
                                drawX, drawY);
                    }
                    if (byteTable[dataOffsets[49] + map.kind[cellIndex]] == 0) {
                    }
                    // collect up to 7 points along the path segments, in sevenths of each segment
                    int connectDrawDenominator = 4 / (game.smoothScroll ? 1 : 2);
                    int roadPixelX = connectDrawDenominator;
                    int roadPixelY = drawY;
                    int roadStartX = drawX;
                    int connectDirIndex = 0;
                    for (int i = 0; i < 4; i++) {
                        if (map.path[0][i][cellIndex] == 0
                                && map.path[1][i][cellIndex] == 0) {
                            break;
                        }
                        for (; roadPixelX < 7 && connectDirIndex < 7; connectDirIndex++) {
                            drawPoints[0][connectDirIndex] = (short) ((map.path[0][i][cellIndex]
                                    * roadPixelX) / 7 + roadStartX);
                            drawPoints[1][connectDirIndex] = (short) ((map.path[1][i][cellIndex]
                                    * roadPixelX) / 7 + roadPixelY);
                            roadPixelX += connectDrawDenominator;
                        }
                        roadPixelX -= 7;
                        roadStartX += map.path[0][i][cellIndex];
                        roadPixelY += map.path[1][i][cellIndex];
                    }
                    // When the first segment points up (path[1][0] < 0), the points are drawn in
                    // reverse order and the body is drawn last, so it overlaps the path. Otherwise
                    // the body is drawn first.
                    for (int connectIdx = (map.path[1][0][cellIndex] >= 0
                            ? 0 : connectDirIndex - 1);
                            ((map.path[1][0][cellIndex] >= 0
                                    && connectIdx < connectDirIndex)
                                    || (map.path[1][0][cellIndex] < 0
                                            && connectIdx >= 0));
                            connectIdx += (map.path[1][0][cellIndex] >= 0 ? 1 : -1)) {
                        drawSpriteAt(
                                (byteTable[dataOffsets[49] + map.kind[cellIndex]] * 7)
                                        + 1440 + connectIdx,
                                drawPoints[0][connectIdx],
                                drawPoints[1][connectIdx]);
                    }
                    if (map.path[1][0][cellIndex] < 0) {
                        drawSpriteAt(
                                (byteTable[dataOffsets[49] + map.kind[cellIndex]] * 16)
                                        + 1405 + map.frame[cellIndex],
                                drawX, drawY);
                    }
                    break;
                case 3:
                    placeUnit(59,
                            map.offsetX[cellIndex] + (centerX * 30),
                            map.offsetY[cellIndex] + (centerY * 20),
                            map.fill[cellIndex] - 1, cellIndex);
                    break;
            }
        }
    }

    /**
     * Draws the scrolling menu list.
     */
    private void drawList(int listId, int selected, int padding, int layout, int x) {
        switch (listId) {
            case 0:
                if (byteTable[dataOffsets[82] + currentState] >= 0) {
                    switch (selected) {
                        case 0:
                            if (currentState == ACTION_ITEM) {
                                if (menuText != null) {
                                    Fonts.drawString(layout, x, 1, menuText, -1);
                                }
                            } else {
                                if (currentState == 1) {
                                    Fonts.drawMenuText(layout, x, 1, 51);
                                } else {
                                    Fonts.drawText(layout, x, 1,
                                            byteTable[dataOffsets[82] + currentState] + 0);
                                }
                            }
                            break;
                        case 1:
                            drawSpriteAt(padding, layout, x);
                            break;
                    }
                }
                break;
            case 1:
                if (modal) {
                    if (currentState == ACTION_ITEM) {
                        if (menuText != null) {
                            cursorY2 = x;
                        }
                    }
                    if (byteTable[dataOffsets[82] + currentState] >= 0) {
                        if (selected == 1) {
                            cursorY2 = x;
                        }
                    } else if (selected == 0) {
                        cursorY2 = x;
                    }
                }
                break;
            case 2:
                if (modal) {
                    deltaY = x - cursorY2;
                    if (game.currentLevel == game.lastLevel && currentState == 11) {
                        unitCount = 1;
                    } else if (currentState == ACTION_ITEM) {
                        unitCount = menuItems.length;
                    } else {
                        // The item count for a menu is the difference between consecutive start
                        // offsets in its table, so each menu's entries must follow on from the
                        // previous menu's.
                        unitCount = byteTable[dataOffsets[81] + currentState + 1]
                                - byteTable[dataOffsets[81] + currentState];
                        // In the main menu, the last table entry is swapped for optional store,
                        // SMS and Crypto entries. The limits record the row each optional entry
                        // takes: the store is at row 2, and each later one follows the previous.
                        if (currentState == 0) {
                            unitCount--;
                            int specialEntries = 0;
                            if (GameConfig.storeUrl != null) {
                                unitCount++;
                                specialEntries++;
                                friendlyLimit = 2;
                            }
                            if (GameConfig.smsTariff != null) {
                                unitCount++;
                                specialEntries++;
                                enemyLimit = specialEntries + 1;
                            }
                            if (Crypto.isEnabled()) {
                                unitCount++;
                                specialEntries++;
                                allyLimit = specialEntries + 1;
                            }
                        }
                    }
                    // If all the rows exceed the box height, the list is top-aligned and only
                    // deltaY / rowHeight rows are shown. Otherwise it is centred vertically.
                    baseY2 = unitCount * rowHeight - 5;
                    if (baseY2 > deltaY) {
                        baseY2 = cursorY2 + 2;
                        columnCount = deltaY / rowHeight;
                    } else {
                        baseY2 = cursorY2 + ((deltaY - baseY2) / 2) + 2;
                        columnCount = unitCount;
                    }
                    if (cursor >= unitCount) {
                        cursor = 0;
                    }
                    if (scrollOffset2 > cursor) {
                        scrollOffset2 = cursor;
                    }
                    if (scrollOffset2 + columnCount > unitCount) {
                        scrollOffset2 = Math.max(0, unitCount - columnCount);
                    }
                    modal = false;
                }
                // indexOffset converts a screen row into a table index by subtracting the optional
                // entries that sit above the current scroll position.
                int indexOffset = 0;
                if (currentState == 0) {
                    if (GameConfig.storeUrl != null && scrollOffset2 > friendlyLimit) {
                        indexOffset--;
                    }
                    if (GameConfig.smsTariff != null && scrollOffset2 > enemyLimit) {
                        indexOffset--;
                    }
                    if (Crypto.isEnabled() && scrollOffset2 > allyLimit) {
                        indexOffset--;
                    }
                }
                int drawCount = 0;
                for (int i = 0; i < columnCount; i++) {
                    int drawY = (baseY2 + ((rowHeight * drawCount) - 0))
                            - (actionType != 0 && (cursor == scrollOffset2 + drawCount
                                    || cursor + actionType == scrollOffset2 + drawCount) ? actionType : 0);
                    if (currentState == 0 && GameConfig.storeUrl != null
                            && scrollOffset2 + i == friendlyLimit) {
                        Fonts.drawText(120, drawY, 1, 4);
                        if (scrollOffset2 + drawCount == cursor) {
                            neutralLimit = Fonts.fonts[0].stringWidth(Fonts.strings[0][4]);
                        }
                    } else if (currentState == 0 && GameConfig.smsTariff != null
                            && scrollOffset2 + i == enemyLimit) {
                        Fonts.drawMenuText(120, drawY, 1, 0);
                        if (scrollOffset2 + drawCount == cursor) {
                            neutralLimit = Fonts.fonts[0].stringWidth(Fonts.strings[3][0]);
                        }
                    } else if (currentState == 0 && Crypto.isEnabled()
                            && scrollOffset2 + i == allyLimit) {
                        Fonts.drawMenuText(120, drawY, 1, 35);
                        if (scrollOffset2 + drawCount == cursor) {
                            neutralLimit = Fonts.fonts[0].stringWidth(Fonts.strings[3][35]);
                        }
                    } else {
                        if (currentState == 0
                                && scrollOffset2 + i == (unitCount - 1)) {
                            indexOffset++;
                        }
                        itemText = null;
                        int iconIndex = -1;
                        if (currentState == ACTION_ITEM) {
                            itemText = menuItems[(scrollOffset2 + indexOffset)];
                        } else {
                            iconIndex = (byteTable[dataOffsets[80]
                                    + byteTable[dataOffsets[81] + currentState]
                                    + indexOffset + scrollOffset2] + 0)
                                    + (currentState == 11
                                            ? indexOffset == 0
                                                    ? (Options.firstToggle
                                                            ? (byte) 1 : (byte) 0)
                                                    : game.detailLevel
                                            : (byte) 0);
                        }
                        if (itemText != null) {
                            Fonts.drawString(120, drawY, 1, itemText, -1);
                            if (scrollOffset2 + drawCount == cursor) {
                                neutralLimit = Fonts.fonts[0].stringWidth(itemText);
                            }
                            itemText = null;
                        } else if (iconIndex > -1) {
                            Fonts.drawText(120, drawY, 1, iconIndex);
                            if (scrollOffset2 + drawCount == cursor) {
                                neutralLimit = Fonts.fonts[0].stringWidth(Fonts.strings[0][iconIndex]);
                            }
                        }
                        indexOffset++;
                    }
                    if (scrollOffset2 + drawCount == cursor) {
                        if (actionType != 0) {
                            // While the cursor moves between rows, the highlight width is averaged
                            // with the previous one to ease the change. The result is capped at
                            // 139.
                            cursorCenter = (neutralLimit + cursorCenter) / 2;
                        } else {
                            cursorCenter = neutralLimit;
                        }
                        if (cursorCenter > 139) {
                            cursorCenter = 139;
                        }
                    }
                    drawCount++;
                }
                break;
            case 3:
                if (scrollOffset2 + columnCount < unitCount || cursor < unitCount - 1) {
                    if (selected == 0) {
                        placeGroup(padding, layout, x);
                    } else if (cellFlags[13] >= 0) {
                        placeUnit(padding, layout, x, cellFlags[13], -1);
                    }
                }
                break;
            case 4:
                if (scrollOffset2 > 0 || cursor > 0) {
                    if (selected == 0) {
                        placeGroup(padding, layout, x);
                    } else if (cellFlags[12] >= 0) {
                        placeUnit(padding, layout, x, cellFlags[12], -1);
                    }
                }
                break;
            case 15:
                int idx = selected == 0 ? 8 : 2;
                bounds[0][idx] = layout;
                bounds[1][idx] = x;
                bounds[2][idx] = game.spriteInfo[3][padding];
                bounds[3][idx] = game.spriteInfo[4][padding];
                break;
        }
    }

    private void scrollList(int direction) {
        // Bit (state & 7) of byte (state >> 3) in table 89 marks states that scroll as text. Other
        // states scroll by list rows, and the cursor follows the top row.
        if ((byteTable[dataOffsets[89] + (currentState >> 3)] & 1 << (currentState & 7)) == 0) {
            scrollOffset2 = BattleAi.clamp(scrollOffset2 + direction, 0, unitCount - columnCount);
            cursor = scrollOffset2;
        } else {
            battleView.scrollPos = BattleAi.clamp(battleView.scrollPos + direction, 0, battleView.contentHeight - battleView.viewHeight);
        }
    }

    private void scrollMap(int dx, int dy) {
        if (dx < 0 && map.scrollCol > 0) {
            map.scrollCol--;
            // Shifting left scrolls the grid one column right; the loop runs from the high end so
            // each cell is copied before it is overwritten. Column 0 is then cleared to -1 as the
            // newly exposed column.
            for (int col = 10; col > 0; col--) {
                for (int row = 0; row < GameScreen.visibleRows + 2; row++) {
                    effectGrid[row][col] = effectGrid[row][col - 1];
                }
            }
            for (int row = 0; row < GameScreen.visibleRows + 2; row++) {
                effectGrid[row][0] = -1;
            }
            // Active effects (slot row 1 not -1) keep their cell position in view coordinates, so
            // the column index moves by one. Once it reaches 11 the effect is off the 11-column
            // grid and both its row 1 and row 6 entries are set to -1.
            for (int slot = 0; slot < 50; slot++) {
                if (effectData[1][slot] != -1) {
                    effectData[2][slot]++;
                    if (effectData[2][slot] >= 11) {
                        effectData[6][slot] = -1;
                        effectData[1][slot] = -1;
                    }
                }
            }
            if (game.smoothScroll) {
                game.scrollAnimX = -15;
            }
            // The first scroll in a step records its direction (0 left, 1 right, 2 up, 3 down). A
            // second direction in the same call turns animState into 4.
            animState = animState == -1 ? (byte) 0 : (byte) 4;
        }
        // The right limit is scrollCol + 8 < width, which treats 8 columns as the visible span.
        // The effect grid still holds 11 columns.
        if (dx > 0 && map.scrollCol + 8 < map.width) {
            map.scrollCol++;
            // The columns shift toward index 0 in ascending order, so each source is read before
            // it is overwritten. Column 10 is then cleared.
            for (int col = 0; col < 10; col++) {
                for (int row = 0; row < GameScreen.visibleRows + 2; row++) {
                    effectGrid[row][col] = effectGrid[row][col + 1];
                }
            }
            for (int row = 0; row < GameScreen.visibleRows + 2; row++) {
                effectGrid[row][10] = -1;
            }
            for (int slot = 0; slot < 50; slot++) {
                if (effectData[1][slot] != -1) {
                    effectData[2][slot]--;
                    if (effectData[2][slot] < 0) {
                        effectData[6][slot] = -1;
                        effectData[1][slot] = -1;
                    }
                }
            }
            if (game.smoothScroll) {
                game.scrollAnimX = 15;
            }
            animState = animState == -1 ? (byte) 1 : (byte) 4;
        }
        // The effect grid has visibleRows + 2 rows, and the rows shift downward from the bottom.
        // With visibleRows = 8, rows 9 down to 1 take their upper neighbour and row 0 is cleared.
        if (dy < 0 && map.scrollRow > 0) {
            map.scrollRow--;
            for (int col = 0; col < 11; col++) {
                for (int row = GameScreen.visibleRows + 1; row > 0; row--) {
                    effectGrid[row][col] = effectGrid[row - 1][col];
                }
            }
            for (int col = 0; col < 11; col++) {
                effectGrid[0][col] = -1;
            }
            for (int slot = 0; slot < 50; slot++) {
                if (effectData[1][slot] != -1) {
                    effectData[3][slot]++;
                    if (effectData[3][slot] >= GameScreen.visibleRows + 2) {
                        effectData[6][slot] = -1;
                        effectData[1][slot] = -1;
                    }
                }
            }
            if (game.smoothScroll) {
                game.scrollAnimY = -10;
            }
            animState = animState == -1 ? (byte) 2 : (byte) 4;
        }
        // Downward scrolling is bounded by map.visibleRows, while the grid loops use
        // GameScreen.visibleRows. The two agree only after setLevel has copied one into the other.
        if (dy > 0 && map.scrollRow + map.visibleRows < map.height) {
            map.scrollRow++;
            for (int col = 0; col < 11; col++) {
                for (int row = 0; row < GameScreen.visibleRows + 1; row++) {
                    effectGrid[row][col] = effectGrid[row + 1][col];
                }
            }
            for (int col = 0; col < 11; col++) {
                effectGrid[GameScreen.visibleRows + 1][col] = -1;
            }
            for (int slot = 0; slot < 50; slot++) {
                if (effectData[1][slot] != -1) {
                    effectData[3][slot]--;
                    if (effectData[3][slot] < 0) {
                        effectData[6][slot] = -1;
                        effectData[1][slot] = -1;
                    }
                }
            }
            if (game.smoothScroll) {
                game.scrollAnimY = 10;
            }
            animState = animState == -1 ? (byte) 3 : (byte) 4;
        }
    }

}
