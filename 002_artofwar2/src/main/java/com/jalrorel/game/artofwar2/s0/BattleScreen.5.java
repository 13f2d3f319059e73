package com.jalrorel.game.artofwar2.s0;

import com.jalrorel.game.artofwar2.RecordStore;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class BattleScreen {

    static final byte ACTION_NONE;
    static final byte DIALOG_STYLE;

    public static boolean debugFlag = false;

    public static int deviceFlags = 0;


    byte actionCode;
    short cursorX;
    short animId;
    byte layerIndex;
    short mode;
    short pendingTarget;
    byte alignment;
    short targetState;
    int  baseX;
    int  baseY;
    int  flashFrame;
    int  cellWidth;
    int  currentState;
    boolean busy;
    boolean needsRedraw2;
    short[] slotIds;
    short[] slotCosts;
    int  currentPlayer;
    int  cellCount;
    int  cursor;
    int  unitCount;
    int  actionPoints;
    int  baseY2;
    int  scrollOffset2;
    int  actionDelay;
    int  actionSource;
    int  actionTime;
    int  bestScore;
    byte extraFlag;
    int  bitCount;
    BattleMap map;
    int  cameraX;
    int  cameraY;
    int  gridY;
    int  cellSize;
    byte selectedItem;
    int  currentLevel;
    int  altIndex;
    private int packedBits;
    private RecordStore recordStore;
    private DataInputStream inStream;

    int lastLevel;
    int chosenIndex;
    int firstChoice;
    int rankIndex;
    int tick;
    int attemptCount;
    int bonusIndex;
    int bonusRank;
    int selectedChoice;
    int hoverIndex;
    int baseScore;
    boolean blinkOn;

    byte effectStep;
    byte animState;
    byte cursorCol;
    byte cursorTileY;
    byte[] comboTable = new byte[ 6];
    byte[] multipliers = new byte[ 2];

    private boolean[] achievements;
    private boolean hintPending;

    private String messageText;
    private String pendingText;
    private int dialogType;
    private boolean confirmFlag;
    private boolean cancelFlag;
    private int     defaultMode;
    private byte    dialogPrevState;

    GameScreen game;

    private byte[] byteTable;
    private short[] dataOffsets;
    private byte[] tileData;
    private byte[][] unitLists;
    private short[][] cellFlags3;

    int animFrame;


    /**
     * Restores a saved battle from record 1 of the campaign's store. Fields are read in a fixed
     * order, so the writer must use exactly the same order and widths. Any read error is
     * swallowed, which leaves fields read before the failure updated and later ones unchanged. The
     * rebuild steps after the read still run.
     */
    private void loadLevelData() {
        try {
            // the save slot depends on the selected campaign
            recordStore = RecordStore.open(new StringBuilder().append("aow21").append(bonusRank == 0 ? "1" : "4").toString(), true);
            if( recordStore.getCount() > 0 ) {
                byte[] data = recordStore.readRecord( 1 );
                try {
                    inStream = new DataInputStream( new ByteArrayInputStream( data ) );
                    game.selectedIndex = inStream.readByte();
                    game.frameCounter = inStream.readInt();
                    game.lastState = inStream.readByte();
                    map.head = inStream.readInt();
                    map.count = inStream.readInt();
                    map.eventType = inStream.readByte();
                    map.cooldownA = inStream.readByte();
                    hoverIndex = inStream.readByte();
                    baseScore = inStream.readByte();
                    map.cooldownB = inStream.readByte();
                    map.cooldownC = inStream.readByte();
                    map.countB = inStream.readInt();
                    map.countC = inStream.readInt();
                    map.stanceMode = inStream.readByte();
                    map.viewX = inStream.readByte();
                    map.viewY = inStream.readByte();
                    map.bitmask = inStream.readLong();
                    map.cursorX = inStream.readByte();
                    map.cursorY = inStream.readByte();
                    map.cursorMaxX = inStream.readByte();
                    map.cursorMaxY = inStream.readByte();
                    cursorCol = inStream.readByte();
                    cursorTileY = inStream.readByte();
                    cellSize = inStream.readByte();
                    extraFlag = inStream.readByte();
                    // Modes 0 and 1 restore the player's fog layer and mode 2 restores mapBits,
                    // each as 4 by 128 ints. Higher modes store no visibility data.
                    if( game.mode < 2 ) {
                        for( int row = 0; row < 4; row++ ) {
                            for( int col = 0; col < 128; col++ ) {
                                game.fogBits[0][row][col] = inStream.readInt();
                            }
                        }
                    } else if( game.mode < 3 ) {
                        for( int row = 0; row < 4; row++ ) {
                            for( int col = 0; col < 128; col++ ) {
                                game.mapBits[row][col] = inStream.readInt();
                            }
                        }
                    }
                    int entryCount = inStream.readInt();
                    for( int entry = 0; entry < entryCount; entry++ ) {
                        byte col = inStream.readByte();
                        byte row = inStream.readByte();
                        // readByte is signed, so this list yields codes from -7 to 248.
                        cellFlags3[row][col] = (short)(inStream.readByte() + 121);
                    }
                    int entryCount2 = inStream.readInt();
                    for( int entry = 0; entry < entryCount2; entry++ ) {
                        byte col = inStream.readByte();
                        byte row = inStream.readByte();
                        // The byte is read unsigned, so this list yields codes from 1001 to 1256.
                        cellFlags3[row][col] = (short)((inStream.readByte() & 0xFF) + 1001);
                    }
                    packedBits = 0;
                    readPacked( null, null, game.effectTable[0], null, 18, 0, 10, 65536 );
                    readPacked( null, null, game.effectTable[1], null, 18, 0, 10, 65536 );
                    for( int row = 1; row <= 4; row++ ) {
                        readPacked( null, unitLists[row], null, null, 7, 0, 51, 0 );
                    }
                    // tileData holds 72 fields of 101 bytes each, with index 0 of each field
                    // unused and entries 1 to 100. Field s of entry e is at s*101+e, so 5454 is
                    // field 54 and 5656 is field 56. A field with a zero bit width in the table is
                    // not stored and is cleared here.
                    int slot = 0;
                    int offset = 0;
                    while( slot < 72 ) {
                        if( byteTable[dataOffsets[8] + slot] > 0 ) {
                            readPacked( null, tileData, null, null, (byteTable[dataOffsets[8] + slot]), offset + 1, 100, byteTable[dataOffsets[9] + slot] & 0xFF );
                        } else {
                            for( int k = 1; k < 101; k++ ) {
                                tileData[offset + k] = 0;
                            }
                        }
                        slot++;
                        offset += 101;
                    }
                    readPacked( null, map.squadKinds, null, null, 5, 0, 60, 1 );
                    readPacked( null, map.squadLevels, null, null, 6, 0, 60, 1 );
                    readPacked( null, map.squadOwners, null, null, 7, 0, 60, 1 );
                    readPacked( null, map.cellOwners, null, null, 7, 0, 400, 0 );
                    readPacked( null, map.cellTypes, null, null, 7, 0, 400, 0 );
                    readPacked( null, map.cellOffsetsX, null, null, 5, 0, 400, 16 );
                    readPacked( null, map.cellOffsetsY, null, null, 5, 0, 400, 16 );
                    readPacked( null, map.cellHeights, null, null, 8, 0, 400, 128 );
                    readPacked( null, map.cellSlopes, null, null, 8, 0, 400, 128 );
                    readPacked( null, map.cellMoisture, null, null, 8, 0, 400, 128 );
                    readPacked( null, map.cellFertility, null, null, 8, 0, 400, 128 );
                    readPacked( null, map.cellDanger, null, null, 8, 0, 400, 128 );
                    readPacked( null, map.cellFlags, null, null, 5, 0, 400, 0 );
                    readPacked( null, map.cellCounters, null, null, 5, 0, 400, 1 );
                    readPacked( null, map.cellStocks, null, null, 5, 0, 400, 1 );
                    readPacked( null, map.cellLevels, null, null, 5, 0, 400, 1 );
                    readPacked( null, map.cellAges, null, null, 5, 0, 400, 1 );
                    readPacked( map.sideActive, null, null, null, 1, 0, 3, 0 );
                    readPacked( null, map.lifeStage, null, null, 5, 0, 3, 0 );
                    readPacked( null, map.sideColors, null, null, 5, 0, 3, 0 );
                    readPacked( map.sideHuman, null, null, null, 1, 0, 3, 0 );
                    readPacked( map.sideDefeated, null, null, null, 1, 0, 3, 0 );
                    readPacked( null, map.sideResources[0], null, null, 5, 0, 3, 1 );
                    readPacked( null, map.sideResources[1], null, null, 5, 0, 3, 1 );
                    readPacked( null, map.sideBonuses, null, null, 5, 0, 3, 1 );
                    readPacked( null, null, null, map.sideGold, 24, 0, 3, 1 );
                    readPacked( null, null, null, map.sideFood, 24, 0, 3, 1 );
                    readPacked( null, null, null, map.sideScore, 24, 0, 3, 1 );
                    cellCount = inStream.readByte();
                    map.applyMode( cellCount );
                    map.avoidFlag = inStream.readByte();

                }
                catch( Exception ignored ) {}
                if( inStream != null ) {
                    inStream.close();
                }
            }
            unitLists[0][50] = 0;
            // Bits 0 to 23 belong to entries 1 to 50 and bits 24 to 47 to entries 51 to 100. For
            // example, bit 30 scans entries 51 to 100.
            for( int bit = 0; bit < 48; bit++ ) {
                if( (map.bitmask & 1L << bit) != 0L ) {
                    int cellIdx = (bit / 24) * 50 + 1;
                    while( true ) {
                        int found;
                        if( cellIdx <= (bit / 24 + 1) * 50 ) {
                            // An entry is skipped when field 54 is 0 or -1, when its kind in field
                            // 56 is neither 4 nor 12, or when field 68 differs from the bit. If no
                            // entry in the range survives, the slot for that bit is released.
                            if( (tileData[cellIdx + 5454] + 1 & 0xFF) <= 1 || tileData[cellIdx + 5656] != 4 && tileData[cellIdx + 5656] != 12 || tileData[cellIdx + 6868] != bit ) {
                                cellIdx++;
                                continue;
                            }
                            found = 0;
                        } else {
                            found = 1;
                        }
                        if( found != 0 ) {
                            map.releaseSlot( bit );
                        }
                        break;
                    }
                }
            }
            for( int side = 0; side < 2; side++ ) {
                map.updateSide( side );
            }
            // Field 51 is reset to -1 for every entry before the rest of the rebuild.
            for( int entry = 1; entry < 101; entry++ ) {
                tileData[entry + 5151] = -1;
            }
            // Marks every cell covered by a live entry with -entry. unitStats[18] gives the width
            // in cells and unitStats[19] the height, measured from the origin in fields 63 and 64.
            for( int entry = 1; entry <= 100; entry++ ) {
                if( tileData[entry + 5454] != 0 ) {
                    for( int col = 0; col < game.unitStats[18][tileData[entry + 5656]]; col++ ) {
                        for( int row = 0; row < game.unitStats[19][tileData[entry + 5656]]; row++ ) {
                            cellFlags3[(tileData[entry + 6464] + row)][(tileData[entry + 6363] + col)] = (short)(-entry);
                        }
                    }
                }
            }
            // This pass runs after the footprint pass. It writes only into cells that are still 0,
            // so unit footprints keep precedence over these marks.
            for( byte entry = 1; entry <= 100; entry = (byte)(entry + 1) ) {
                if( tileData[entry + 1616] != 0 ) {
                    if( cellFlags3[(tileData[entry + 101])][(tileData[entry + 0])] == 0 ) {
                        cellFlags3[(tileData[entry + 101])][(tileData[entry + 0])] = entry;
                    }
                    // When bit 0x10 of field 28 is set, a cell offset by the direction table from
                    // field 4 is marked with 127, but only if that cell is empty.
                    if( (tileData[entry + 2828] & 0x10) != 0 && cellFlags3[(tileData[entry + 101] + byteTable[dataOffsets[1] + 8 + tileData[entry + 404]])][((tileData[entry + 0] + byteTable[dataOffsets[1] + tileData[entry + 404]]))] == 0 ) {
                        cellFlags3[(tileData[entry + 101] + byteTable[dataOffsets[1] + 8 + tileData[entry + 404]])][((tileData[entry + 0] + byteTable[dataOffsets[1] + tileData[entry + 404]]))] = Byte.MAX_VALUE;
                    }
                }
            }
            map.buildBuckets();
            loadSettings();
            // A stored tick larger than the restored frame counter counts as an extra attempt. The
            // tick is then lowered and persisted.
            if( tick > game.frameCounter ) {
                attemptCount++;
                tick = game.frameCounter;
                saveSettings();
            }
            if( game.mode < 2 ) {
                map.refreshThreatMap();
            }
            if( bonusRank == 0 ) {
                selectedChoice = firstChoice;
            } else {
                selectedChoice = rankIndex;
            }
            for( byte side = 0; side < 3; side = (byte)(side + 1) ) {
                if( map.lifeStage[side] > 0 ) {
                    // pathLengths[side][50] holds the path length. For each side, it is the
                    // difference between consecutive start offsets in table 108.
                    map.pathLengths[side][50] = (byte)(byteTable[dataOffsets[108] + map.lifeStage[side] + 1] - byteTable[dataOffsets[108] + map.lifeStage[side]]);
                    for( byte idx = 0; idx < map.pathLengths[side][50]; idx = (byte)(idx + 1) ) {
                        map.pathLengths[side][idx] = map.dataBlockB[byteTable[dataOffsets[107] + byteTable[dataOffsets[108] + map.lifeStage[side]] + idx]];
                    }
                }
            }
        }
        catch( Exception ignored ) {}
    }


    private void finishLevel() {
        // Closes the dialog only when the game is idle and no action is pending. Otherwise this is
        // a no-op.
        if( game.gameState == 0 && currentState == ACTION_NONE ) {
            if( defaultMode == 1 && Keys.soundSupported ) {
                game.startSound();
            }
            messageText = null;
            pendingText = null;
            confirmFlag = false;
            cancelFlag = false;
            defaultMode = -1;
            animState = 4;
            game.gameState = dialogPrevState;
            if( dialogType > -1 ) {
                // The screen switch uses debugFlag before it is cleared, so the flag affects only
                // this one switch.
                switchScreen( dialogType, debugFlag );
            }
            debugFlag = false;
        }
    }


    private void updateInput() {
        if( GameConfig.ready ) {
            switch( deviceFlags ) {
                case 1: {
                    achievements[chosenIndex] = true;
                    // Advances bonusIndex while the threshold in table 132 is below chosenIndex.
                    // bonusIndex is capped at 2.
                    while( byteTable[dataOffsets[132] + bonusIndex] < chosenIndex && bonusIndex < 2 ) {
                        bonusIndex++;
                        hintPending = true;
                    }
                    saveGame();
                    break;
                }
                case 3: {
                    if( Crypto.available ) {
                        Crypto.getInstance().submit( GameConfig.lastResult );
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }


    private void startGame() {
        // The first dialog is shown unconditionally. A failed check, or a thrown Crypto, replaces
        // it with a message, while a passed check closes it via finishLevel.
        showDialog( null, Texts.strings[1][44], DIALOG_STYLE, false, false, 1, true, true );
        try {
            if( Crypto.check() ) {
                showDialog( null, Texts.strings[3][50], DIALOG_STYLE, false, true, 0, false, true );
            } else {
                finishLevel();
            }
        }
        catch( Crypto ex ) {
            showDialog( Texts.strings[3][18], ex.getMessage(), DIALOG_STYLE, false, true, 0, false, true );
        }
    }


    // reads a big-endian value of count bytes
    private int readBits(int count) {
        // Worked example: count 2 with bytes 0x01 and 0x02 gives 0x0102, which is 258. This
        // advances bitCount by count. Counts above 4 overflow the int.
        int value = 0;
        for( int idx = 0; idx < count; idx++ ) {
            value += (game.comboTable[bitCount + idx] & 0xFF) << (count - 1 - idx) * 8;
        }
        bitCount += count;
        return value;
    }


    /**
     * Returns "." as soon as any check key reads above 0. When key is ".", the loop runs to the
     * end instead, and the result is "." if any key matched and "" otherwise. Any exception yields
     * the value reached so far.
     */
    public static final String lookupSeparator(String key) {
        String result = "";
        try {
            int seed = computeSeed();
            result = "";
            for (int i = 0; i < BattleMap.checkKeys.length; i++) {
                if (GameConfig.getInt(BattleMap.checkKeys[i], Math.abs(seed)) > 0) {
                    result = ".";
                    if (!".".equals(key)) {
                        return ".";
                    }
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    private void processCommand(byte code) {
        if( Keys.soundSupported && GameConfig.getBoolean( "PSNDSTP", false ) ) {
            game.enableSound();
        }
        // The command code is mapped through table 83, and only the results -7 and -2 act.
        switch( byteTable[dataOffsets[83] + code] ) {
            case -7: {
                selectedItem = -1;
                needsRedraw2 = true;
                if( game.soundOn ) {
                    targetState = 271;
                    alignment = (byte)0;
                } else {
                    game.gameState = 1;
                    animState = 4;
                    busy = false;
                    // Restores the selection saved before the action, and only when one is
                    // pending.
                    if( pendingTarget >= 0 ) {
                        mode = pendingTarget;
                        pendingTarget = -1;
                        cursorX = (short)actionSource;
                        cursor = actionTime;
                    }
                }
                game.eventCount = -1;
                game.pendingAction = -1;
                break;
            }
            case -2: {
                if( bonusRank == 0 ) {
                    // When altIndex is ahead of currentLevel, screen 9 opens instead of a load.
                    // loadLevelData runs only if loadLevel succeeds.
                    if( altIndex > currentLevel ) {
                        chosenIndex = altIndex;
                        animFrame = 0;
                        switchScreen( 9, true );
                        break;
                    }
                    chosenIndex = currentLevel;
                    blinkOn = false;
                    if( !loadLevel() ) {
                        break;
                    }
                    loadLevelData();
                } else {
                    if( lastLevel < 0 ) {
                        animFrame = 0;
                        switchScreen( 9, true );
                        break;
                    }
                    chosenIndex = lastLevel;
                    blinkOn = false;
                    if( !loadLevel() ) {
                        break;
                    }
                    loadLevelData();
                }
                game.gameState = 1;
                busy = false;
                animState = 4;
                break;
            }
            default: {
                break;
            }
        }
    }


    /**
     * cellFlags3 codes are read as follows. Values -1 to -100 are unit entries, 1001 to 1200 are
     * effects, 128 and above are sprite slots (code minus 128), and other positive values draw
     * nothing.
     */
    private void drawCell(int x, int y, int draw) {

        int isUnit;
        if( -cellFlags3[y][x] >= 1 && -cellFlags3[y][x] <= 100 ) {
            isUnit = 1;
        } else {
            isUnit = 0;
        }
        int isEffect;
        if( cellFlags3[y][x] >= 1001 && cellFlags3[y][x] <= 1200 ) {
            isEffect = 1;
        } else {
            isEffect = 0;
        }
        int isSprite;
        if( cellFlags3[y][x] >= 128 ) {
            isSprite = 1;
        } else {
            isSprite = 0;
        }

        int spriteId;
        if( isUnit != 0 ) {
            spriteId = tileData[-cellFlags3[y][x] + 5656];
        } else {
            if( isEffect != 0 ) {
                // Effects map to sprite 15 or 16. For example, 1060 gives 59/50 = 1, which is
                // sprite 16.
                spriteId = (cellFlags3[y][x] - 1001) % 100 / 50 + 15;
            } else {
            if( isSprite != 0 && cellFlags3[y][x] - 128 >= slotCosts[14] ) {
                    spriteId = slotIds[(cellFlags3[y][x] - 128)];
                } else {
                    spriteId = -1;
                }
            }
        }
        // set when the cell is still hidden by the fog of war
        int free;
        // Fog bits are packed 32 columns per int. For example, x = 37 reads word 1, bit 5.
        if( draw == 1 && ( game.mode < 2 && (game.fogBits[0][x >> 5][y] >> (x & 0x1F) & 1) == 0 || game.mode == 2 &&
                (game.mapBits[x >> 5][y] >> (x & 0x1F) & 1) == 0) ) {
            free = 1;
        } else {
            free = 0;
        }
        // Cells just outside the view are still handled, as are units whose origin lies left of or
        // above the view but which extend into it.
        if( x >= map.viewX - 1 && y >= map.viewY - 1 && y < map.viewY + map.viewHeight + 1 || spriteId >= 0 && x >=
                map.viewX - game.unitStats[18][spriteId] && y > map.viewY - game.unitStats[19][spriteId] ) {
            if( free != 0 ) {
                if( spriteId < 0 || isEffect != 0 ) {
                    return;
                }

                // A hidden cell is drawn only if some cell of the sprite's footprint is visible.
                // The loop stops at the first visible cell.
                for( int ox = 0; ox < game.unitStats[18][spriteId] && free != 0; ox++ ) {
                    for( int oy = y > 0 ? -draw : 0; oy < game.unitStats[19][spriteId] && free != 0; oy++ ) {
                        if( game.mode < 2 && ((game.fogBits[0][x + ox >> 5][y + oy] >> (x + ox & 0x1F) & 1) == 0 )|| game.mode == 2 &&
                                (game.mapBits[x + ox >> 5][y + oy] >> (x + ox & 0x1F) & 1) == 0 ) {
                            free = 1;
                        } else {
                            free = 0;
                        }
                    }
                }
                if( free != 0 ) {
                    return;
                }
            }
            if( isUnit != 0 ) {
                if( game.mode < 2 && (game.fogBits[1][x >> 5][y] >> (x & 0x1F) & 1) != 0 || game.mode == 2 && (game.mapBits[x >> 5][y] >> (x & 0x1F) & 1) != 0 ||
                        game.mode > 2 ) {
                    // Bit 2 of field 60 marks a unit already drawn in this pass. This stops a
                    // multi-cell unit from being drawn once per covered cell.
                    if( (tileData[-cellFlags3[y][x] + 6060] & 2) == 0 && (tileData[-cellFlags3[y][x] + 6363] != x ||
                            tileData[-cellFlags3[y][x] + 6464] != y || draw != 0) ) {
                        layerIndex = 0;
                        // Screen positions are 30 pixels per column and 20 per row, relative to
                        // the view origin.
                        drawObject( spriteId, (tileData[-cellFlags3[y][x] + 6363] - map.viewX) * 30 - cameraX, (tileData[-cellFlags3[y][x] + 6464]
                                - map.viewY) * 20 - cameraY, 0, -cellFlags3[y][x] );
                        layerIndex = (byte)draw;
                    }
                    tileData[-cellFlags3[y][x] + 6060] |= 2;
                }
                if( tileData[-cellFlags3[y][x] + 6363] == x && tileData[-cellFlags3[y][x] + 6464] == y && (tileData[-cellFlags3[y][x] + 6060] & 2) != 0 ) {
                    drawUnit( x, y, draw, spriteId );
                }
            } else {
                if( isEffect != 0 ) {
                    // Effects 1001 to 1100 use multipliers[0] and 1101 to 1200 use multipliers[1].
                    byte step = multipliers[(cellFlags3[y][x] / 1101)];
                    drawObject( step + (cellFlags3[y][x] - 1001) % 100 / 20, (x - map.viewX) * 30, (y - map.viewY) * 20, draw, 0 );
                } else {
                    if( isSprite != 0 ) {
                        // Slots below slotCosts[14] are drawn as groups, and only in the draw == 1
                        // pass.
                        if( cellFlags3[y][x] - 128 < slotCosts[14] ) {
                            if( draw == 1 ) {
                                placeGroup( slotIds[(cellFlags3[y][x] - 128)], (x - map.viewX) * 30, (y - map.viewY) * 20 );
                            }
                        } else {
                            drawObject( slotIds[(cellFlags3[y][x] - 128)], (x - map.viewX) * 30, (y - map.viewY) * 20, draw, 0 );
                        }
                    }
                }
            }
        }
    }


    private void drawUnit(int x, int y, int draw, int spriteId) {

        drawObject( spriteId, (x - map.viewX) * 30, (y - map.viewY) * 20, draw, -cellFlags3[y][x] );
        if( draw == 1 && (tileData[-cellFlags3[y][x] + 5454] + 1 & 0xFF) > 1 ) {
            int shown = 0;
            // Bar width in pixels: a maximum of 170 gives (70/35)*10+30 = 50.
            int barWidth = ((byteTable[dataOffsets[59] + spriteId] & 0xFF) - 100) / 35 * 10 + 30;
            int barMax = game.unitStats[3][1399] & 0xFF;
            // Entries 1 to 50 belong to side 0 and 51 to 100 to side 1. The bar shows for the
            // selected own unit, or whenever bit 1 of field 60 is set.
            if( cursorX == cellFlags3[y][x] && (-cellFlags3[y][x] - 1) / 50 == game.lastState || (tileData[-cellFlags3[y][x]
                    + 6060] & 1) != 0 ) {
                placeGroup( ((byteTable[dataOffsets[59] + spriteId] & 0xFF) - 100) / 35 + 1863, (x - map.viewX) * 30
                        + game.unitStats[18][spriteId] * 15 - 90, (y - map.viewY) * 20 - 60 );
                // The sprite is 1401 when bit 1 is set. Otherwise a value near 1399 is lowered as
                // the field 54 value rises relative to the maximum.
                cellWidth = (tileData[-cellFlags3[y][x] + 6060] & 1) == 0 ? 1399 -
                        ((tileData[-cellFlags3[y][x] + 5454] & 0xFF) - 1) * 3 / (byteTable[dataOffsets[59] + spriteId] & 0xFF) : 1401;

                // Filled length is the field 54 value times barWidth over the maximum. It is drawn
                // in pieces of barMax pixels, and flashFrame holds the width of the last partial
                // piece.
                int stepsA = (tileData[-cellFlags3[y][x] + 5454] & 0xFF) * barWidth / (byteTable[dataOffsets[59] + spriteId] & 0xFF);

                flashFrame = barMax;
                for( ; shown < stepsA / barMax; shown++ ) {
                    drawSpriteAt( cellWidth, baseX + flashFrame * shown, baseY );
                }
                flashFrame = stepsA % barMax;
                drawSpriteAt( cellWidth, shown * barMax + baseX, baseY );
            }
            if( tileData[-cellFlags3[y][x] + 6868] >= 0 && (-cellFlags3[y][x] - 1) / 50 == game.lastState && (byteTable[dataOffsets[94] +
                    spriteId] > 0 || spriteId == 4 || spriteId == 12) ) {

                byte b = spriteId != 4 && spriteId != 12 ? map.counters[byteTable[dataOffsets[byteTable[dataOffsets[94] + spriteId] * 2 + 95]
                        + byteTable[dataOffsets[byteTable[dataOffsets[94] + spriteId] * 2 + 96] + comboTable[byteTable[dataOffsets[94] + spriteId]]]
                        + tileData[-cellFlags3[y][x] + 6868]]]
                        : (byte)0;
                placeGroup( ((byteTable[dataOffsets[59] + spriteId] & 0xFF) - 100) / 35 + 1863, (x - map.viewX) * 30 + game.unitStats[18]
                        [spriteId] * 15 - 90, (y - map.viewY) * 20 - 60 + 5 );
                // Kinds 4 and 12 take their divisor from field 67. Other kinds derive it from
                // tables 42 and 94 and from map.costs.
                int stepsB = barWidth * tileData[-cellFlags3[y][x] + 6565] / (spriteId != 4 && spriteId != 12 ? byteTable[b +
                        dataOffsets[42]] * map.costs[byteTable[dataOffsets[94] + spriteId]] / 10 : (int)tileData[-cellFlags3[y][x] + 6767]);
                int stepC;
                flashFrame = barMax;
                for( stepC = 0; stepC < stepsB / barMax; stepC++ ) {
                    drawSpriteAt( 1400, baseX + flashFrame * stepC, baseY );
                }
                flashFrame = stepsB % barMax;
                drawSpriteAt( 1400, stepC * barMax + baseX, baseY );
            }
            if( tileData[-cellFlags3[y][x] + 7171] == 0 ) {
                int boxX = (tileData[-cellFlags3[y][x] + 6363] - map.viewX) * 30;
                int boxX2 = (game.unitStats[18][spriteId] - 1) * 15 + boxX;
                int boxY = (tileData[-cellFlags3[y][x] + 6464] - map.viewY) * 20;
                int boxY2 = (game.unitStats[19][spriteId] - 1) * 10 + boxY;
                int frame = game.frameCounter;
                placeUnit( 269, boxX2, boxY2, -cellFlags3[y][x] + frame, -1 );
            }
            // selection corners around the unit
            if( cursorX == cellFlags3[y][x] && animId >= 0 ) {
                if( actionCode >= 0 ) {
                    placeUnit( animId, (tileData[-cellFlags3[y][x] + 6363] - map.viewX) * 30, (tileData[-cellFlags3[y][x] + 6464]
                            - map.viewY) * 20, actionCode, -1 );
                    placeUnit( animId + 1, (tileData[-cellFlags3[y][x] + 6363] + game.unitStats[18][spriteId] - 1 - map.viewX) * 30,
                            (tileData[-cellFlags3[y][x] + 6464] - map.viewY) * 20, actionCode, -1 );
                    placeUnit( animId + 2, (tileData[-cellFlags3[y][x] + 6363] - map.viewX) * 30, (tileData[-cellFlags3[y]
                            [x] + 6464] + game.unitStats[19][spriteId] - 1 - map.viewY) * 20, actionCode, -1 );
                    placeUnit( animId + 3, (tileData[-cellFlags3[y][x] + 6363] + game.unitStats[18][spriteId] - 1 - map.viewX) * 30,
                            (tileData[-cellFlags3[y][x] + 6464] + game.unitStats[19][spriteId] - 1 - map.viewY) * 20, actionCode, -1 );
                } else {
                    placeGroup( animId, (tileData[-cellFlags3[y][x] + 6363] - map.viewX) * 30, (tileData[-cellFlags3[y][x] +
                            6464] - map.viewY) * 20 );
                    placeGroup( animId + 1, (tileData[-cellFlags3[y][x] + 6363] + game.unitStats[18][spriteId] - 1 - map.viewX) *
                            30, (tileData[-cellFlags3[y][x] + 6464] - map.viewY) * 20 );
                    placeGroup( animId + 2, (tileData[-cellFlags3[y][x] + 6363] - map.viewX) * 30, (tileData[-cellFlags3[y][x] + 6464]
                            + game.unitStats[19][spriteId] - 1 - map.viewY) * 20 );
                    placeGroup( animId + 3, (tileData[-cellFlags3[y][x] + 6363] + game.unitStats[18][spriteId] - 1 - map.viewX) * 30,
                            (tileData[-cellFlags3[y][x] + 6464] + game.unitStats[19][spriteId] - 1 - map.viewY) * 20 );
                }
            }
        }
    }
}
