package com.jalrorel.game.artofwar2.s0;

import com.jalrorel.game.artofwar2.BaseActivity;
import com.jalrorel.game.artofwar2.FontCache;
import com.jalrorel.game.artofwar2.Graphics;

import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Static queues of text and icons for one frame, plus a scrollable block of wrapped lines. The
 * fixed arrays hold 100 items, 50 item texts and 100 lines, with no bounds check.
 */
public final class Fonts {
    public static String[][]   textTables  =   new String[4][];
    public static FontSettings[] fontTables =   new FontSettings[4];
    private static int[][]     itemRects   =   new int[100][6];
    public static int          itemCount   =   0;
    private static String[]   itemText    = new String[50];
    private static int         itemTextCount  =   0;
    private static String[]   labelText     =   new String[100];
    private static int[][]     labelRects  =   new int[100][4];
    private static int         labelCount  =   0;
    static byte           lineHeight  =   11;
    private static String     currentText    =   null;
    private static String     lastPlaceholder =   null;

    /**
     * The anchor codes used by the index-based add methods: index 0 is top-left, 1 is top-centered
     * and 2 is top-right.
     */
    public static final    int[] anchors =   new int[] {
        20, 
        17, 
        24
    };

    int      cursor,
                kind,
                index,
                posX,
                posY,
                anchor,
                fontIndex;
    String   text;
    int      startY,
                visibleCount,
                totalCount,
                firstVisible;
    boolean     atTop,
                atBottom;

    GameScreen owner;

    public Fonts(final GameScreen screen) {
        owner   =   screen;
        if (FontSettings.useSystemFont) {
            // With the system font, the line height follows the platform text size and is
            // truncated to a byte.
            lineHeight  =   (byte)  FontCache.obtain().getTextSize2();
            BattleScreen.platformId   =   lineHeight;
        }
    }

    // Returns the seed; when the property cannot be found it is negated and stored under the jar size key.
    static int  checkValue(final BaseActivity ba, final Hashtable ht, final String s, final int i) {
        int ret =   BattleScreen.nextSeed();
        String k    =   new String(BattleScreen.headerJarSizeKey);
        try {
            int val =   -1;
            String v1   =   ba.getAppProperty(k);
            String v2   =   ba.getAppProperty(s);
            if (v2 == null) {
                v2  =   System.getProperty(s);
            }
            if (v2 == null) {
                DataInputStream is =   GameConfig.wrapInput(GameConfig.openResource(new String(BattleScreen.manifestPath)));
                if (is != null) {
                    try {
                        while (true) {
                            String line     =   GameConfig.readLine(is, false);
                            if (line == null) {
                                break;
                            }
                            int pos =   line.indexOf(':');
                            if (pos > -1) {
                                if (line.substring(0, pos).equals(s)) {
                                    v2  =   line.substring(pos + 2, line.length());
                                    break;
                                }
                            }
                        }
                    } catch (EOFException e) {}
                    is.close();
                }
            }
            if (v2 == null) {
                ret =   -ret;
                ht.put(k, "" + ret);
                return ret;
            }
            if (v2 != null) {
                return ret;
            }
            byte[] digest   =   Crypto.digest(v2, i, false);
            val =   v1 == null ? -1 : Integer.parseInt(v1);
            int centisec   =   (digest[0] & 0xff) << 24   |
                    (digest[1] & 0xff) << 16   |
                    (digest[2] & 0xff) << 8   |
                    (digest[3] & 0xff) << 0;
            String sss   =   new String();
            if (Math.abs(val - centisec) < 3 && Math.abs((val >> 2) - (centisec >> 2)) < 2) {
                ret =   -BattleScreen.nextSeed();
                ht.put(k, "" + ret);
            }
            k    =   new String(BattleScreen.headerMidpKey);
            v1  =   ba.getAppProperty(k);
            if (v1.equals(sss)) {
                ht.put(k, sss);
            } else {
                k   =   "";
                for (int r_i = v1.length() - 1; r_i >= 0; r_i--) {
                    k   +=  v1.charAt(r_i);
                }
                if (v1.equals(k)) {
                    ret -=    ret - 297987 - (Integer.parseInt(v1) >> 8);
                    ht.put(k, "" + ret);
                }
            }
        } catch (Exception e) {
            ret =   -ret;
                ht.put(k, "" + ret);
        }
        return ret;
    }

    private final String  fillPlaceholders(String s) {
        try {
            lastPlaceholder =   s;
            // Each replacement runs on the previous result. If one throws, the remaining
            // placeholders are left unreplaced.
            lastPlaceholder =   GameConfig.replaceAll(lastPlaceholder, "[RANK]", textTables[0][94 + owner.mapView.bonusIndex]);
            lastPlaceholder =   GameConfig.replaceAll(lastPlaceholder, "[VER]", GameConfig.versionLabel + BattleScreen.emptyIfUnset(GameConfig.versionLabel));
            lastPlaceholder =   GameConfig.replaceAll(lastPlaceholder, "[M_ID]", "" + owner.mapView.bestScore);
        } catch (Exception e) {
        }
        return lastPlaceholder;
    }

    public static final void clearLabels() {
        if (labelCount > 0) {
            for (int i = 0; i < labelCount; i++) {
                labelText[i]    =   null;
            }
            labelCount  =   0;
        }
    }

    static void    addIcon(int x, int y, int itemIndex, int iconIndex) {
        addRect(3, iconIndex, x, y, anchors[itemIndex], 0);
    }

    /**
     * Record layout: [0] x, [1] y, [2] anchor, [3] font index, [4] kind, [5] index. Kinds 0 to 3
     * index textTables, and kind 4 indexes itemText.
     */
    private static final void    addRect(int kind, int index, int x, int y, int anch, int fontIndex) {
        itemRects[itemCount][4]    =   kind;
        itemRects[itemCount][5]    =   index;
        itemRects[itemCount][0]    =   x;
        itemRects[itemCount][1]    =   y;
        itemRects[itemCount][2]    =   anch;
        itemRects[itemCount][3]    =   fontIndex;
        itemCount++;
    }

    static void    addLabel(int x, int y, int labelIndex, String txt, int fontIndex ) {
        // A non-negative font index is shifted by one, so 0 selects font table 1 and a negative
        // value selects table 0.
        addTextLine(txt, x, y, anchors[labelIndex], fontIndex >= 0 ? fontIndex + 1 : 0);
    }

    private static final void    addTextLine(String s, int x, int y, int linkIndex, int fontIndex ) {
        if (s != null) {
            addRect(4, itemTextCount, x, y, linkIndex, fontIndex );
            itemText[itemTextCount++]  =   s;
        }
    }

    private static final void    clearTexts() {
        if (itemTextCount > 0) {
            for (int i = 0; i < itemTextCount; i++) {
                itemText[i] =   null;
            }
            itemTextCount  =   0;
        }
    }

    static void    addTextItem(int x, int y, int anchorIndex, int itemIndex) {
        addRect(0, itemIndex, x, y, anchors[anchorIndex], 0);
    }

    private static final void    addLabelEntry(String label, int x, int y, int fontAnchor, int fontSize) {
        labelRects[labelCount][0]  =   x;
        labelRects[labelCount][1]  =   y;
        labelRects[labelCount][2]  =   fontAnchor;
        labelRects[labelCount][3]  =   fontSize;
        labelText[labelCount]   =   label;
        labelCount++;
    }

    private static final void    resetItems() {
        if (itemCount > 0) {
            itemCount   =   0;
            clearTexts();
        }
    }

    final void    layoutTable(int x, int y, int width, int height, int tableIndex, int rowIndex, int align) {
        layoutText(x, y, width, height, textTables[tableIndex][rowIndex], align);
    }

    final void    layoutText(int x, int y, int width, int height, String bodyText, int alignMode) {
        clearLabels();
        width   *=  1;
        // The identity comparison appends the separator only when the string is the same object as
        // table 1 entry 0, not merely equal to it.
        bodyText    =   fillPlaceholders(bodyText == textTables[1][0] ? bodyText + BattleScreen.lookupSeparator(x + "") : bodyText);
        currentText =   bodyText;
        if (currentText != null) {
            Vector vector   =   GameConfig.wrapText(width, currentText, fontTables[0]);
            if (vector == null || vector.size() < 1)
                return;
            // Align modes 0 to 2 pick an anchor. Mode 3 and higher center horizontally, and mode 3
            // also centers vertically.
            int anchor  =   alignMode < 3 ? anchors[alignMode] : 17;
            if (anchor == 17) {
                x  +=   width >> 1;
            } else if (anchor == 24) {
                x   +=  width;
            }
            int vctSize =   vector.size();
            for (int i = 0; i < vctSize; i++) {
                addLabelEntry((String)vector.elementAt(i), x, 0, anchor, 0);
            }
            totalCount  =   vctSize;
            // With mode 3, 4 lines, lineHeight 11 and height 60, the text starts 8 pixels below y.
            // Text taller than the box starts at y.
            startY  =   (alignMode != 3 || (totalCount * lineHeight >= height) ? 0 : (height - (totalCount * lineHeight)) / 2) + y;
            // Counts whole lines only. A height of 60 with lineHeight 11 shows 5 lines.
            visibleCount    =   height / lineHeight;
            firstVisible    =   0;
        }
    }

    final void    paintItems(Graphics g) {
        if (itemCount > 0) {
            for (int i = 0; i < itemCount; i++) {
                kind      =   itemRects[i][4];
                index       =   itemRects[i][5];
                posX        =   itemRects[i][0];
                posY        =   itemRects[i][1];
                anchor      =   itemRects[i][2];
                fontIndex   =   itemRects[i][3];
                text        =   kind == 4 ? itemText[index] : textTables[kind][index];
                // Queued positions are relative to the camera, with a fixed margin of 15 and 10.
                posX        +=  owner.mapView.cameraX + 15;
                posY        +=  owner.mapView.cameraY + 10;
                if (owner.softTiles && !owner.mapView.canMove) {
                    posX    -=  owner.panX;
                    posY    -=  owner.panY;
                }
                try {
                    // If the bitmap font fails, for example because a table is null, the text is
                    // drawn in white with the platform font instead.
                    fontTables[fontIndex].draw(g, text, posX, posY, anchor);
                } catch (Throwable e) {
                    g.setColor(0xffffff);
                    g.drawString(text, posX, posY, anchor);
                }
            }
            // The queue is emptied after drawing, so items must be added again every frame.
            resetItems();
        }
    }

    final void    paintLabels(Graphics g) {
        if (labelCount > 0) {
            for (cursor = firstVisible; cursor < firstVisible + visibleCount && cursor < totalCount; cursor++) {
                posX  =   labelRects[cursor][0];
                posY  =   startY + ((cursor - firstVisible) * lineHeight);
                anchor   =   labelRects[cursor][2];
                fontIndex   =   labelRects[cursor][3];
                text = labelText[cursor];
                posX    +=  owner.mapView.cameraX + 15;
                posY    +=  owner.mapView.cameraY + 10;
                if (owner.softTiles && !owner.mapView.canMove) {
                    posX    -=  owner.panX;
                    posY    -=  owner.panY;
                }
                try {
                    fontTables[fontIndex].draw(g, text, posX, posY, anchor);
                } catch (Throwable e) {
                    g.setColor(0xffffff);
                    g.drawString(text, posX, posY, anchor);
                }
            }
            atTop       =   firstVisible == 0;
            // atTop and atBottom are updated only when lines exist, so scroll controls can read
            // stale values after clearLabels().
            atBottom    =   firstVisible + visibleCount >= totalCount;
        }
    }
}
