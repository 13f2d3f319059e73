/*
 * Holds the state of one battle screen and draws its layout elements. The draw callbacks take an
 * element id, a part id, a sprite, and an x and y position. For most elements they queue sprites
 * or strings through TextLayout, or call placeGroup, placeUnit or drawSprite. For element 15 they
 * instead record a hit box in boundsTable, sized from gameHost.frameMetrics. Table data is read
 * from dataBytes at start positions held in dataOffsets. resetFields returns the fields to their
 * defaults, and startLevel loads a level and seeds the per-level values. downloadEntry fetches a
 * record through Achievements, stores it and reports the outcome through showDialog.
 */
package com.jalrorel.game.artofwar2.battle3;

import com.jalrorel.game.artofwar2.Graphics;
import java.util.Random;
import java.util.Vector;

public final class BattleScreen
{
    /**
     * resetFields rounds (GameLoop.halfWidth - 1) down to a multiple of 40 and stores it here; a
     * halfWidth of 121 gives 120, and a halfWidth of 120 gives 80.
     */
    private static int lastId;
    static final byte PHASE_RESTRICTED;
    static final byte PHASE_AUTO;
    static final byte USER_MODE;
    static final byte DIALOG_TRANSFER;
    public static boolean autoFire;
    public static boolean autoAim;
    private static String activeTag;
    public static long elapsedTime;
    public static long elapsedTime2;
    /**
     * Shared by every instance; nextSeed draws from it.
     */
    public static final Random random;
    public static int[] errorCodes;
    /**
     * Two values that isTampered compares against each other; nextCounter advances only the second
     * one.
     */
    private static final int[] counters;
    byte animTimer;
    short scrollX;
    short scrollY;
    short cursorColumn;
    short activeEffect;
    int pixelOffsetX;
    int frameCount;
    byte flagA;
    byte flagB;
    byte effectTimer;
    byte selectedUnit;
    boolean canPlace;
    short lastKey;
    byte activeSlot;
    short pendingTarget;
    short lastAction;
    byte actionTimer;
    boolean resetPending;
    short currentAnim;
    int drawOriginY;
    int coins;
    int frameOffset;
    int auxCounter;
    short attackCooldown;
    boolean dirty;
    int phase;
    boolean isBusy;
    boolean atStart;
    int cameraX;
    int cameraY;
    boolean dragging;
    int dragStartX;
    int dragStartY;
    int dragDeltaX;
    int dragDeltaY;
    byte attackCharge;
    int currentSide;
    int attackBonus;
    int cursorIndex;
    int optionCount;
    int capturedCount;
    int damageMax;
    int firstVisible;
    int visibleRows;
    int fleeChance;
    int difficulty;
    int maxTurns;
    int goldCost;
    int activeRow;
    int actionTarget;
    int actionIndex;
    int actionKind;
    int actionSlot;
    int counter;
    byte ammo;
    byte mpRegen;
    int alCount2;
    int drawMode;
    int halfWidth;
    int halfHeight;
    String message;
    byte hitCount;
    byte mapColumn3;
    int goldAmount;
    int damageDone;
    int damageTaken;
    int bonusHp;
    int bonusMp;
    int bonusAtk;
    boolean dragging2;
    BattleAi mapState;
    TextLayout textLayout;
    byte cooldown;
    byte ammoType;
    int activeCell;
    byte flashTimer;
    boolean isDirty;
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
    boolean focusPending;
    byte curRow;
    byte curCol;
    byte curDir;
    byte curLayer;
    int cameraCol;
    boolean canRetreat;
    int cameraRow;
    private int bitIndex;
    private int bitValue;
    private int bitCount;
    private int bitMask;
    private long bitBuffer;
    int edgeCount;
    int currentTile;
    int gridSize;
    int deaths;
    int assists;
    int counter2;
    int bossStage;
    boolean bossTriggered;
    int nodeCount;
    int activeTile;
    int bonusLevel;
    int bonusScale;
    boolean changed;
    boolean cancelled;
    byte tileIndex;
    byte layerIndex;
    byte alCount;
    byte curX;
    byte curY;
    byte borderMode;
    byte borderWidth;
    /**
     * Indices 12 to 15 hold the animation frame passed to placeUnit for the scroll and button
     * overlays, and a negative entry hides that overlay; startLevel sets every entry to -1.
     */
    byte[] cooldowns = new byte[16];
    byte[] unitLevels = new byte[6];
    byte[] buffTimers = new byte[7];
    byte[] frameTable = new byte[16];
    byte[] auxBytes = new byte[2];
    byte[] extraBytes = new byte[2];
    /**
     * One entry per list item. A value of 1 shows a ">" marker instead of the third label, any
     * other nonzero value hides that label, and 2 or more also draws an extra group.
     */
    byte[] itemCounts = new byte[100];
    /**
     * Row part-1 holds the label text for parts 1 to 3 of each list item, indexed the same way as
     * itemCounts.
     */
    String[][] slotLabels;
    boolean inputA;
    boolean inputB;
    boolean inputC;
    boolean inputD;
    /**
     * Collects {id, name} string pairs for every record that downloadEntry stores without error.
     */
    private Vector messageQueue;
    private String pageTitle;
    /**
     * Row 0 holds numeric ids parsed by downloadEntry, row 1 holds the name queued with the id,
     * and row 3 is set to "1" once a fetch has been attempted.
     */
    private String[][] downloadTable;
    private boolean hasPendingInput;
    private boolean blockedA;
    private boolean blockedB;
    private boolean allowed;
    public int chosenIndex;
    private int actionIndex2;
    public int menuColumns;
    GameLoop gameHost;
    private byte[] dataBytes;
    /**
     * Each entry is the start index of one table inside dataBytes; the code reads tables 66, 90,
     * 91, 124, 125, 129, 139 and 141.
     */
    private short[] dataOffsets;
    /**
     * Indexed by activeSlot when drawing the text lines in drawOverlay.
     */
    private Graphics[] sprites;
    private byte[] cellData;
    private byte[][] dataRows;
    int baseSprite;
    /**
     * Rows 0 to 3 hold x, y, width and height, and the column is a hit-box slot; the draw
     * callbacks fill slots 1 to 8, 10 and 11 for their element 15.
     */
    int[][] boundsTable;
    byte lastHitType2;

    private void drawOverlay( int element, int part, int sprite, int x, int y )
    {
        // Two-level lookup: the table at dataOffsets[139] indexed by curRow gives a row start, and
        // adding curCol to it indexes the table at dataOffsets[141]. The result is a frame base
        // added to the sprite numbers below, so curRow and curCol must be valid indexes into those
        // tables.
        int base = this.dataBytes[ this.dataOffsets[ 141 ] + this.dataBytes[ this.dataOffsets[ 139 ] + this.curRow ] + this.curCol ];
        switch ( element )
        {
        case 0:
            // curDir picks which part is drawn. Zero draws part 0 as a group, a negative value
            // draws part 1 with frame -curDir-1 (curDir -2 gives frame 1), and a value above 1
            // draws part 2 with frame curDir-1 (curDir 3 gives 2). curDir 1 draws nothing.
            if ( this.curDir == 0 && part == 0 )
            {
                this.placeGroup( base + sprite, x, y );
            }
            else if ( this.curDir < 0 && part == 1 )
            {
                this.placeUnit( sprite + base, x, y, -this.curDir - 1, -1 );
            }
            else if ( this.curDir > 1 && part == 2 )
            {
                this.placeUnit( sprite + base, x, y, this.curDir - 1, -1 );
            }

            return;
        case 1:
            // Element 1 only records the drag start point. Element 2 turns it into a width and
            // height from its own point, so element 1 must be handled first in the same pass.
            if ( this.dragging )
            {
                this.dragStartX = x;
                this.dragStartY = y;
            }

            return;
        case 2:
            if ( this.dragging )
            {
                this.dragDeltaX = x - this.dragStartX;
                this.dragDeltaY = y - this.dragStartY;
                this.textLayout.layoutTextRow( this.dragStartX, this.dragStartY, this.dragDeltaX, this.dragDeltaY, 2, this.baseSprite, 0 );
                // Clearing the flag makes the text row layout run once; resetFields sets dragging
                // to true, so the first pass after a reset lays the text out.
                this.dragging = false;
            }

            // The lines are drawn on every call, whether or not a new layout was made.
            this.textLayout.drawLines( this.sprites[ this.activeSlot ] );
            return;
        case 3:
            // Shown only while the text is not scrolled to the bottom. Part 0 is a still sprite,
            // and the other part is animated with the frame in cooldowns[13] when that frame is
            // not negative.
            if ( !this.textLayout.atBottom )
            {
                if ( part == 0 )
                {
                    this.drawSprite( sprite, x, y );
                }
                else if ( this.cooldowns[ 13 ] >= 0 )
                {
                    this.placeUnit( sprite, x, y, this.cooldowns[ 13 ], -1 );
                }
            }

            return;
        case 4:
            // Mirrors case 3 for the atTop flag, using the frame in cooldowns[12].
            if ( !this.textLayout.atTop )
            {
                if ( part == 0 )
                {
                    this.drawSprite( sprite, x, y );
                }
                else if ( this.cooldowns[ 12 ] >= 0 )
                {
                    this.placeUnit( sprite, x, y, this.cooldowns[ 12 ], -1 );
                }
            }

            return;
        case 5:
            int frame = base + 97;
            // With Device.shiftLabels set, this sprite moves up one pixel, while the one in case 7
            // moves down four.
            if ( Device.shiftLabels )
            {
                TextLayout.queueSprite( x, y - 1, 0, frame );
            }
            else
            {
                TextLayout.queueSprite( x, y, 0, frame );
            }

            return;
        case 6:
            TextLayout.queueSprite( x, y, 0, base + 101 );
            return;
        case 7:
            frame = base + 105;
            if ( Device.shiftLabels )
            {
                TextLayout.queueSprite( x, y + 4, 0, frame );
            }
            else
            {
                TextLayout.queueSprite( x, y, 0, frame );
            }

            return;
        case 15:
            // Part 0 fills hit-box slot 8 and any other part fills slot 2; the width and height
            // come from frameMetrics rows 3 and 4 for this sprite.
            byte slot = ( byte )( part == 0 ? 8 : 2 );
            this.boundsTable[ 0 ][ slot ] = x;
            this.boundsTable[ 1 ][ slot ] = y;
            this.boundsTable[ 2 ][ slot ] = this.gameHost.frameMetrics[ 3 ][ sprite ];
            this.boundsTable[ 3 ][ slot ] = this.gameHost.frameMetrics[ 4 ][ sprite ];
        default:
        }
    }

    static int nextSeed()
    {
        // random.nextInt() % 98111 falls in -98110..98110, so after Math.abs the result is always
        // in 199876..297986.
        return 199876 + Math.abs( random.nextInt() % 98111 );
    }

    private void enterState( int index )
    {
        // Stored before branching, so the action run next can read the chosen index.
        this.actionIndex2 = index;
        if ( Achievements.isAvailable() )
        {
            this.runAction( Achievements.getInstance(), false );
        }
        else
        {
            this.changeState( USER_MODE, true );
        }

    }

    private void drawStatus( int element, int part, int sprite, int x, int y )
    {
        // Together with the inner test, this passes only when exactly one of "element is 6" and
        // "phase is 12" holds. Element 6 is drawn only outside phase 12, and every other element
        // only in phase 12.
        if ( element != 6 || this.phase != 12 )
        {
            if ( element == 6 || this.phase == 12 )
            {
                short[] row;
                switch ( element )
                {
                case 0:
                    switch ( part )
                    {
                    case 0:
                        TextLayout.queueSprite( x, y, 0, 109 );
                        return;
                    case 1:
                        // Each frameCounter tick is counted as 100 ms. For frameCounter 36615 that
                        // is 3661500 ms, giving hours 1, minutes 1 and seconds 1, so "01:01:01" is
                        // shown.
                        int seconds = this.gameHost.frameCounter * 100 / 1000 % 60;
                        int minutes = this.gameHost.frameCounter * 100 / 60000 % 60;
                        int hours = this.gameHost.frameCounter * 100 / 3600000;
                        // Each field under 10 gets a leading zero. Hours are not wrapped, so they
                        // can run past two digits.
                        TextLayout.queueString( x, y, 2, ( hours < 10 ? "0" : "" ) + hours + ( minutes < 10 ? ":0" : ":" ) + minutes + ( seconds < 10 ? ":0" : ":" ) + seconds, -1 );
                        return;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        if ( this.phase == 12 )
                        {
                            this.placeGroup( sprite, x, y );
                        }
                    default:
                        return;
                    }
                case 1:
                    switch ( part )
                    {
                    case 0:
                        TextLayout.queueSprite( x, y, 1, 110 );
                        return;
                    case 1:
                        // Columns 5 to 10 of the shortTable row for gameHost.phase are shown as
                        // numbers by cases 1 to 7.
                        TextLayout.queueString( x, y, 0, "" + this.gameHost.shortTable[ this.gameHost.phase ][ 5 ], -1 );
                        return;
                    default:
                        return;
                    }
                case 2:
                    row = this.gameHost.shortTable[ this.gameHost.phase ];
                    TextLayout.queueString( x, y, 2, "" + row[ 6 ], -1 );
                    return;
                case 3:
                    switch ( part )
                    {
                    case 0:
                        TextLayout.queueSprite( x, y, 1, 111 );
                        return;
                    case 1:
                        TextLayout.queueString( x, y, 0, "" + this.gameHost.shortTable[ this.gameHost.phase ][ 7 ], -1 );
                        return;
                    default:
                        return;
                    }
                case 4:
                    row = this.gameHost.shortTable[ this.gameHost.phase ];
                    TextLayout.queueString( x, y, 2, "" + row[ 8 ], -1 );
                    return;
                case 5:
                    switch ( part )
                    {
                    case 0:
                        TextLayout.queueSprite( x, y, 0, 112 );
                        return;
                    case 1:
                        TextLayout.queueString( x, y, 2, "" + this.gameHost.shortTable[ this.gameHost.phase ][ 9 ], -1 );
                        return;
                    default:
                        return;
                    }
                case 6:
                    switch ( part )
                    {
                    case 0:
                        int frame;
                        // With no nodes, the frame follows currentTile (tile 2 gives 81);
                        // otherwise the fixed frame 86 is used.
                        if ( this.nodeCount == 0 )
                        {
                            frame = this.currentTile + 79;
                        }
                        else
                        {
                            frame = 86;
                        }

                        TextLayout.queueSprite( x, y, 1, frame );
                        return;
                    case 1:
                        if ( Device.shiftLabels )
                        {
                            y += 5;
                        }

                        // Tiles 0 to 6 have their own label sprite (currentTile + 87). Higher
                        // tiles fall back to pageTitle text, and nothing is drawn when pageTitle
                        // is null.
                        if ( this.currentTile <= 6 )
                        {
                            TextLayout.queueSprite( x, y, 1, this.currentTile + 87 );
                        }
                        else if ( this.pageTitle != null )
                        {
                            TextLayout.queueString( x, y, 1, this.pageTitle, -1 );
                            return;
                        }
                    default:
                        return;
                    }
                case 7:
                    switch ( part )
                    {
                    case 0:
                        TextLayout.queueSprite( x, y, 0, 113 );
                        return;
                    case 1:
                        row = this.gameHost.shortTable[ this.gameHost.phase ];
                        byte column;
                        // Shows column 10 with no nodes and column 9 otherwise, so with nodes it
                        // repeats the value shown by element 5.
                        if ( this.nodeCount == 0 )
                        {
                            column = 10;
                        }
                        else
                        {
                            column = 9;
                        }

                        TextLayout.queueString( x, y, 2, "" + row[ column ], -1 );
                        return;
                    default:
                    }
                default:
                }
            }
        }
    }

    private void downloadEntry( int entry )
    {
        // The id is parsed before the try block, so a non-numeric entry throws
        // NumberFormatException, which is not caught here.
        int id = Integer.parseInt( this.downloadTable[ 0 ][ entry ] );
        // Shows the transfer dialog before the blocking fetch, and the half-second pause gives it
        // time to appear.
        this.showDialog( null, TextLayout.textTable[ 1 ][ 44 ], DIALOG_TRANSFER, false, false, 1, true, true );
        GameConfig.sleep( 500L );

        try
        {
            // Achievements is caught below, so it is a Throwable subclass; a failed fetch ends in
            // an error dialog carrying its message.
            byte[] data = Achievements.getInstance().fetch( id );
            GameConfig.gcAndPause();
            this.resetTurn();
            // The entry is marked as soon as the fetch returns, even when no data came back.
            this.downloadTable[ 3 ][ entry ] = "1";
            // Null or empty data shows no further dialog.
            if ( data != null && data.length > 0 )
            {
                // The record is written under id + 6, and a null result means success; any other
                // result is the error text that is shown.
                String error = writeRecord( data, id + 6 );
                if ( error == null )
                {
                    this.messageQueue.addElement( new String[]
                    { this.downloadTable[ 0 ][ entry ], this.downloadTable[ 1 ][ entry ] } );
                    // Raises bossStage to at least 1 and flags pending input only on that first
                    // rise.
                    if ( this.bossStage < 1 )
                    {
                        this.bossStage = 1;
                        this.hasPendingInput = true;
                    }

                    // Settings are saved after the queue update, so the new pair is included.
                    this.saveSettings();
                    this.showDialog( null, TextLayout.textTable[ 1 ][ 46 ], DIALOG_TRANSFER, false, true, 0, false, true );
                }
                else
                {
                    this.showDialog( TextLayout.textTable[ 3 ][ 18 ], error, DIALOG_TRANSFER, false, true, 0, false, true );
                }
            }
        }
        catch ( Achievements e )
        {
            this.showDialog( TextLayout.textTable[ 3 ][ 18 ], e.getMessage(), DIALOG_TRANSFER, false, true, 0, false, true );
            return;
        }

    }

    private void handleCommand( int element, int part, int sprite, int x, int y )
    {
        if ( element == 0 )
        {
            switch ( part )
            {
            case 0:
                this.placeGroup( sprite, x, y );
                break;
            case 1:
                // layerIndex 1 to 3 uses frames 295 to 297 (layer 2 gives 296), and layerIndex 4
                // uses currentTile + 298. tileIndex is passed as the frame, and other layers draw
                // nothing.
                switch ( this.layerIndex )
                {
                case 1:
                case 2:
                case 3:
                    this.placeUnit( this.layerIndex + 295 - 1, x, y, this.tileIndex, -1 );
                    return;
                case 4:
                    this.placeUnit( this.currentTile + 298, x, y, this.tileIndex, -1 );
                    return;
                default:
                }
            default:
            }
        }

        if ( element == 15 )
        {
            byte slot;
            // Part 0 fills hit-box slot 4, part 1 fills slot 6, and any other part fills slot 5.
            if ( part == 0 )
            {
                slot = 4;
            }
            else if ( part == 1 )
            {
                slot = 6;
            }
            else
            {
                slot = 5;
            }

            this.boundsTable[ 0 ][ slot ] = x;
            this.boundsTable[ 1 ][ slot ] = y;
            this.boundsTable[ 2 ][ slot ] = this.gameHost.frameMetrics[ 3 ][ sprite ];
            this.boundsTable[ 3 ][ slot ] = this.gameHost.frameMetrics[ 4 ][ sprite ];
        }

    }

    // True when the two stored counters no longer match
    public static final boolean isTampered()
    {
        // sum - counters[1] equals seed exactly when counters[0] equals counters[1] and the
        // addition did not go negative. With both at 7 and seed 200000, sum is 200007, and 200007
        // - 7 = 200000, so the result is false.
        int seed = nextSeed();
        int sum = counters[ 0 ] + seed;
        return sum < 0 || sum - counters[ 1 ] != seed;
    }

    public static final String nextCounter()
    {
        // Returns the value before the increment, so the first call returns the starting value and
        // each later call returns one more.
        return "" + counters[ 1 ]++;
    }

    private void drawEntry( int element, int part, int sprite, int x, int y )
    {
        switch ( element )
        {
        case 0:
            TextLayout.queueString( x, y, 1, this.message, -1 );
            break;
        case 1:
        case 2:
        case 3:
            // Rows 1 to 3 show list item firstVisible + element - 1, and only when at least that
            // many options exist. With firstVisible 4, element 2 shows item 5.
            if ( this.optionCount >= element )
            {
                switch ( part )
                {
                case 0:
                    if ( this.cursorIndex == this.firstVisible + element - 1 )
                    {
                        this.placeGroup( sprite, x, y );
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    // A count of 1 swaps the third label for a ">" marker, and any other nonzero
                    // count leaves the third label out.
                    if ( part == 3 && this.itemCounts[ this.firstVisible + element - 1 ] == 1 )
                    {
                        TextLayout.queueString( x, y, 2, ">", 0 );
                        break;
                    }

                    if ( part == 3 && this.itemCounts[ this.firstVisible + element - 1 ] != 0 )
                    {
                        break;
                    }

                    // Parts 1, 2 and 3 use text styles 1, 0 and 2, and read label rows 0, 1 and 2.
                    TextLayout.queueString( x, y, part == 1 ? 1 : part == 2 ? 0 : 2, this.slotLabels[ part - 1 ][ this.firstVisible + element - 1 ], -1 );
                    break;
                case 4:
                    if ( this.itemCounts[ this.firstVisible + element - 1 ] >= 2 )
                    {
                        this.placeGroup( sprite, x, y );
                    }
                    break;
                default:
                }
            }
            break;
        case 4:
            // Drawn while rows remain below the visible window. With 10 options, firstVisible 4
            // and 3 visible rows, 7 < 10, so it is shown.
            if ( this.firstVisible + this.visibleRows < this.optionCount )
            {
                if ( part == 0 )
                {
                    this.drawSprite( sprite, x, y );
                }
                else if ( this.cooldowns[ 13 ] >= 0 )
                {
                    this.placeUnit( sprite, x, y, this.cooldowns[ 13 ], -1 );
                }
            }
            break;
        case 5:
            // Drawn while rows remain above, which is whenever the window has scrolled past the
            // first item.
            if ( this.firstVisible > 0 )
            {
                if ( part == 0 )
                {
                    this.drawSprite( sprite, x, y );
                }
                else if ( this.cooldowns[ 12 ] >= 0 )
                {
                    this.placeUnit( sprite, x, y, this.cooldowns[ 12 ], -1 );
                }
            }
            break;
        case 15:
            byte slot;
            // Parts 0 to 3 fill hit-box slots 8, 2, 1 and 3, and any other part fills slot 7.
            if ( part == 0 )
            {
                slot = 8;
            }
            else if ( part == 1 )
            {
                slot = 2;
            }
            else if ( part == 2 )
            {
                slot = 1;
            }
            else if ( part == 3 )
            {
                slot = 3;
            }
            else
            {
                slot = 7;
            }

            this.boundsTable[ 0 ][ slot ] = x;
            this.boundsTable[ 1 ][ slot ] = y;
            // Only this width is masked to its low 8 bits before it is stored.
            this.boundsTable[ 2 ][ slot ] = this.gameHost.frameMetrics[ 3 ][ sprite ] & 255;
            this.boundsTable[ 3 ][ slot ] = this.gameHost.frameMetrics[ 4 ][ sprite ];
            break;
        default:
        }
    }

    private void resetFields()
    {
        lastId = ( GameLoop.halfWidth - 1 ) / 40 * 40;
        this.counter = 0;
        this.cameraCol = 0;
        this.cameraRow = 0;
        this.edgeCount = 0;
        this.currentTile = 0;
        this.gridSize = 0;
        this.deaths = 0;
        this.assists = 0;
        this.counter2 = 0;
        this.bossStage = 0;
        this.bossTriggered = false;
        this.nodeCount = 0;
        this.activeTile = 0;
        this.bonusLevel = 0;
        this.bonusScale = 0;
        this.changed = true;
        this.cancelled = false;
        // The -1 values set here and below are sentinels that the draw code checks, such as
        // tileIndex and currentAnim.
        this.tileIndex = -1;
        this.layerIndex = 0;
        this.menuColumns = 10;
        this.alCount = 4;
        this.curX = 0;
        this.curY = 0;
        this.borderMode = 0;
        this.borderWidth = 0;
        this.animTimer = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        this.cursorColumn = 0;
        this.activeEffect = 0;
        this.pixelOffsetX = 0;
        this.frameCount = 0;
        this.flagA = 0;
        this.flagB = 0;
        this.effectTimer = 0;
        this.selectedUnit = 0;
        this.canPlace = false;
        this.lastKey = 0;
        this.activeSlot = 0;
        this.pendingTarget = 0;
        this.lastAction = 0;
        this.actionTimer = 0;
        this.resetPending = false;
        this.currentAnim = -1;
        this.drawOriginY = 0;
        this.coins = 0;
        this.frameOffset = 0;
        this.auxCounter = 0;
        this.attackCooldown = 0;
        this.currentSide = 0;
        this.attackBonus = 0;
        this.cursorIndex = 0;
        this.optionCount = 0;
        this.capturedCount = 0;
        this.damageMax = 0;
        this.firstVisible = 0;
        this.visibleRows = 0;
        this.fleeChance = 0;
        this.difficulty = -1;
        this.maxTurns = -1;
        this.goldCost = 0;
        this.activeRow = 0;
        this.actionTarget = 0;
        this.actionIndex = 0;
        this.actionKind = 0;
        this.actionSlot = 0;
        // Resetting leaves phase at 27 with the busy and at-start flags set.
        this.phase = 27;
        this.isBusy = true;
        this.atStart = true;
        this.cameraX = 0;
        this.cameraY = 0;
        // Set to true so that the next element 2 pass in drawOverlay lays the text out once.
        this.dragging = true;
        this.dragStartX = 0;
        this.dragStartY = 0;
        this.dragDeltaX = 0;
        this.dragDeltaY = 0;
        this.baseSprite = 0;
        this.attackCharge = 0;
        this.cooldown = 0;
        this.ammoType = 0;
        this.activeCell = 0;
        this.flashTimer = 0;
        this.isDirty = false;
        this.attackDirection = 0;
        this.cursorAnchorX = 0;
        this.cursorAnchorY = 0;
        this.boxWidth = 0;
        this.boxHeight = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.firstCol = 0;
        this.firstRow = 0;
        this.cursorPixelX = 0;
        this.cursorPixelY = 0;
        this.tileSize = 2;
        this.focusPending = true;
        this.curRow = 0;
        this.curCol = 0;
        this.curDir = 0;
        this.curLayer = 0;
        this.ammo = 0;
        this.mpRegen = 0;
        this.alCount2 = 0;
        this.message = "";
        this.drawMode = 0;
        this.halfWidth = 0;
        this.halfHeight = 0;
        // message is cleared twice; the result is still the empty string.
        this.message = "";
        this.bitIndex = 0;
        this.bitValue = 0;
        this.bitCount = 0;
        this.bitMask = 0;
        this.bitBuffer = 0L;
        this.hitCount = 0;
        this.mapColumn3 = 0;
        this.lastHitType2 = 0;
        this.goldAmount = 0;
        this.damageDone = 0;
        this.damageTaken = 0;
        this.bonusHp = 0;
        this.bonusMp = 0;
        this.bonusAtk = 0;
        this.dragging2 = false;
    }

    private void drawButtons( int type, int icon, int sprite, int x, int y )
    {
        switch ( type )
        {
        case 0:
            // Nothing is drawn when any of the three clauses holds. The first clause reads bit
            // (phase & 7) of byte (phase >> 3) in the table at dataOffsets[90], so phase 11 tests
            // bit 3 of byte 1, and it draws nothing in state 0 when that bit is clear. Each clause
            // also takes into account the restricted and auto phases, the blockedA, allowed and
            // autoFire flags, and phase 3 with no support URL.
            if ( this.gameHost.state == 0 && ( this.dataBytes[ this.dataOffsets[ 90 ] + ( this.phase >> 3 ) ] & 1 << ( this.phase & 7 ) ) == 0 && ( this.atStart || icon > 0 )
                    && ( this.phase != PHASE_RESTRICTED || !this.blockedA && this.allowed ) && ( this.phase != PHASE_AUTO || !autoFire ) && ( this.phase != 3 || GameConfig.supportUrl == null )
                    || this.gameHost.state == 0 && ( this.phase == PHASE_RESTRICTED && !this.blockedA && this.allowed || this.phase == PHASE_AUTO && !autoFire || this.phase == 3 && GameConfig.supportUrl == null )
                    || icon > 0 && this.phase == PHASE_RESTRICTED && !this.blockedA )
            {
                break;
            }

            // Icon 2 is the animated part, drawn with the frame in cooldowns[14]; phase 3 never
            // draws it.
            if ( icon == 2 )
            {
                if ( this.cooldowns[ 14 ] >= 0 && this.phase != 3 )
                {
                    this.placeUnit( sprite, x, y, this.cooldowns[ 14 ], -1 );
                }
                break;
            }

            // In phase 3, icon 1 is replaced by the activeTag text, offset 4 pixels right and 3
            // pixels down.
            if ( this.phase == 3 && icon == 1 )
            {
                TextLayout.queueString( x + 4, y + 3, 0, activeTag, -1 );
                break;
            }

            // Icon 1 uses the next frame (sprite + 1) in state 1 when no target is pending and no
            // unit is selected.
            this.placeGroup( ( icon == 1 && this.pendingTarget == -1 && this.gameHost.state == 1 && this.selectedUnit < 0 ? 1 : 0 ) + sprite, x, y );
            break;
        case 1:
            // Same scheme as case 0, but it reads the table at dataOffsets[91] and checks blockedB
            // and autoAim. A fourth clause hides the button in state 1 when nothing is pending,
            // selected, cooling down or charging, and dataRows[0][50] is not positive.
            if ( this.gameHost.state == 0 && ( this.dataBytes[ this.dataOffsets[ 91 ] + ( this.phase >> 3 ) ] & 1 << ( this.phase & 7 ) ) == 0 && ( this.atStart || icon > 0 )
                    && ( this.phase != PHASE_RESTRICTED || !this.blockedB && this.allowed ) && ( this.phase != PHASE_AUTO || !autoAim )
                    || this.gameHost.state == 0 && ( this.phase == PHASE_RESTRICTED && !this.blockedB && this.allowed || this.phase == PHASE_AUTO && !autoAim )
                    || icon > 0 && this.phase == PHASE_RESTRICTED && !this.blockedB
                    || this.gameHost.state == 1 && this.pendingTarget < 0 && this.attackCooldown == 0 && this.selectedUnit < 0 && this.attackCharge < 0 && this.dataRows[ 0 ][ 50 ] <= 0 )
            {
                break;
            }

            if ( icon == 2 )
            {
                // Icon 2 animates with the frame in cooldowns[15].
                if ( this.cooldowns[ 15 ] >= 0 )
                {
                    this.placeUnit( sprite, x, y, this.cooldowns[ 15 ], -1 );
                }
                break;
            }

            // The alternate frame needs every idle condition of the fourth clause, with
            // dataRows[0][50] exactly zero.
            this.placeGroup( ( icon == 1 && this.selectedUnit < 0 && this.attackCharge < 0 && this.attackCooldown == 0 && this.pendingTarget == -1 && this.gameHost.state == 1
                    && this.dataRows[ 0 ][ 50 ] == 0 ? 1 : 0 ) + sprite, x, y );
            break;
        case 15:
            byte slot;
            if ( icon == 0 )
            {
                // Icon 0 fills hit-box slot 10 and any other icon fills slot 11.
                slot = 10;
            }
            else
            {
                slot = 11;
            }

            this.boundsTable[ 0 ][ slot ] = x;
            this.boundsTable[ 1 ][ slot ] = y;
            this.boundsTable[ 2 ][ slot ] = this.gameHost.frameMetrics[ 3 ][ sprite ];
            this.boundsTable[ 3 ][ slot ] = this.gameHost.frameMetrics[ 4 ][ sprite ];
            break;
        default:
        }
    }

    private void drawPageEntries( int element, int part, int sprite, int x, int y )
    {
        switch ( element )
        {
        case 0:
            if ( this.capturedCount > 0 )
            {
                // Once units are captured, the frame is offset by capturedCount when canRetreat is
                // set; otherwise the base sprite is used.
                this.placeGroup( ( this.canRetreat ? this.capturedCount : 0 ) + sprite, x, y );
            }
            break;
        case 1:
            // Both the group and the number appear only while dataRows[0][50] is positive.
            if ( this.dataRows[ 0 ][ 50 ] > 0 )
            {
                switch ( part )
                {
                case 0:
                    this.placeGroup( sprite, x, y );
                    break;
                case 1:
                    TextLayout.queueString( x, y, 1, "" + this.dataRows[ 0 ][ 50 ], -1 );
                    break;
                default:
                }
            }
            break;
        case 15:
            // Part 0 fills slot 2, part 1 slot 4 and part 2 slot 6.
            int slot = part * 2 + 2;
            this.boundsTable[ 0 ][ slot ] = x;
            this.boundsTable[ 1 ][ slot ] = y;
            this.boundsTable[ 2 ][ slot ] = this.gameHost.frameMetrics[ 3 ][ sprite ];
            this.boundsTable[ 3 ][ slot ] = this.gameHost.frameMetrics[ 4 ][ sprite ];
            break;
        default:
            // Elements other than 0, 1 and 15 are listed only when canRetreat is set and the
            // element is at most capturedCount + 1. With capturedCount 2, elements 2 and 3 are
            // drawn.
            if ( this.canRetreat && element <= this.capturedCount + 1 )
            {
                switch ( part )
                {
                case 0:
                    if ( element == this.cursorIndex )
                    {
                        this.placeGroup( sprite, x, y );
                    }
                    break;
                case 1:
                    // Only element 2 adds attackDirection to its frame.
                    this.drawSprite( ( element == 2 ? this.attackDirection : ( byte )0 ) + sprite, x, y );
                    break;
                case 2:
                    // The value comes from the table at dataOffsets[66], indexed by element, and
                    // the row under the cursor uses text style 2.
                    TextLayout.queueString( x, y, 0, "" + this.dataBytes[ this.dataOffsets[ 66 ] + element ], element == this.cursorIndex ? 2 : 1 );
                    break;
                default:
                }
            }
            break;
        }
    }

    private boolean startLevel()
    {
        // mapState is reset before loading, so the effects replayed below start from a clean
        // state.
        this.mapState.reset();
        this.chosenIndex = 5;
        boolean started;
        if ( !this.loadLevel( this.currentTile ) )
        {
            // A failed load shows an error dialog whose text is "10" followed by errorCodes[2],
            // and returns false without touching the level state.
            this.showDialog( TextLayout.textTable[ 3 ][ 18 ], "10" + errorCodes[ 2 ], 0, false, true, 0, false, true );
            started = false;
        }
        else
        {
            if ( elapsedTime > elapsedTime2 && ( GameConfig.storeLink != null || this.inputA || this.inputB || this.inputC || this.inputD || BattleAi.current == null ) )
            {
                GameLoop.fullWidth = 5;
                GameLoop.halfWidth = 5;
                this.gameHost = null;
            }

            // Tiles above 7 share entry 7, so tile 9 reads the same level as tile 7.
            this.unitLevels[ 0 ] = this.dataBytes[ this.dataOffsets[ 129 ] + Math.min( this.currentTile, 7 ) ];

            for ( int i = 1; i < 6; ++i )
            {
                this.unitLevels[ i ] = 0;
            }

            this.attackBonus = 0;

            // The buff timers and the frame table are copied from tables 124 and 125; the copy
            // length is the array length, 7 and 16 entries.
            for ( int i = 0; i < this.buffTimers.length; ++i )
            {
                this.buffTimers[ i ] = this.dataBytes[ this.dataOffsets[ 124 ] + i ];
            }

            for ( int i = 0; i < this.frameTable.length; ++i )
            {
                this.frameTable[ i ] = this.dataBytes[ this.dataOffsets[ 125 ] + i ];
            }

            this.bonusScale = 2;
            this.bonusLevel = 2;
            this.lastKey = -1;
            this.animTimer = -1;
            this.activeEffect = -1;
            this.scrollY = 0;
            this.scrollX = 0;
            this.activeCell = 0;
            this.pendingTarget = -1;
            this.currentAnim = -1;
            this.selectedUnit = -1;
            // The start cell is read from cellData before centerOnCursor runs, because centering
            // uses curX and curY.
            this.curX = this.cellData[ 5253 ];
            this.curY = this.cellData[ 5354 ];
            this.centerOnCursor();
            this.attackCharge = -1;

            // Every overlay animation frame starts at -1, so the arrows and buttons that check
            // cooldowns stay hidden until a frame is set.
            for ( int i = 0; i < this.cooldowns.length; ++i )
            {
                this.cooldowns[ i ] = -1;
            }

            this.attackCooldown = 0;
            this.flashTimer = -1;
            // Sets column 4 of the current shortTable row to 1000 for the new level.
            this.gameHost.shortTable[ this.gameHost.phase ][ 4 ] = 1000;
            this.mpRegen = -1;
            this.ammo = -1;
            this.curRow = -1;
            this.lastAction = -1;
            this.extraBytes[ 0 ] = this.extraBytes[ 1 ] = 20;
            this.auxBytes[ 0 ] = 15;
            this.auxBytes[ 1 ] = 25;
            // When changed is set, every one of the 48 bits set in doneMask is replayed through
            // applyEffect, from the lowest bit up.
            if ( this.changed )
            {
                for ( int i = 0; i < 48; ++i )
                {
                    if ( ( this.mapState.doneMask & 1L << i ) != 0L )
                    {
                        this.mapState.applyEffect( i );
                    }
                }
            }

            // Tiles 0 to 6 map to layers 1, 11, 15, 18, 20, 26 and 28; any other tile uses layer
            // 32.
            switch ( this.currentTile )
            {
            case 0:
                this.curLayer = 1;
                break;
            case 1:
                this.curLayer = 11;
                break;
            case 2:
                this.curLayer = 15;
                break;
            case 3:
                this.curLayer = 18;
                break;
            case 4:
                this.curLayer = 20;
                break;
            case 5:
                this.curLayer = 26;
                break;
            case 6:
                this.curLayer = 28;
                break;
            default:
                this.curLayer = 32;
            }

            this.bossTriggered = false;
            if ( elapsedTime > elapsedTime2 && ( Device.integrityFlags[ 0 ] > 0 || Device.integrityFlags[ 1 ] > 0 || Device.integrityFlags[ 2 ] > 0 || Device.integrityFlags[ 3 ] > 0 ) )
            {
                this.gameHost = null;
                this.mapState = null;
            }

            // Resetting the counter restarts the status timer drawn by drawStatus at 00:00:00.
            this.gameHost.frameCounter = 0;
            this.alCount2 = -100;
            this.capturedCount = 0;
            this.dirty = false;
            started = true;
        }

        return started;
    }
}
