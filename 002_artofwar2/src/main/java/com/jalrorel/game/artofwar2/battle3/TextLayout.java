package com.jalrorel.game.artofwar2.battle3;

import com.jalrorel.game.artofwar2.Graphics;
import com.jalrorel.game.artofwar2.FontCache;
import com.jalrorel.game.artofwar2.BaseActivity;

import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Hashtable;
import java.util.Vector;

public final class TextLayout
{
    /** Text string table organized by category. */
    public static String[][] textTable = new String[4][];

    /** Fonts used for drawing text. */
    public static BitmapFont[] fonts = new BitmapFont[4];

    /** Queued draw commands (x, y, anchor, font, kind, index). */
    private static int[][] drawQueue = new int[100][6];
    
    /** Current size of the draw queue. */
    public static int queueSize = 0;
    
    /** Kind of the command being drawn (text table index, or 4 for a queued string). */
    int queueKind;
    
    /** Index of the command's string. */
    int queueIndex;
    
    /** String array for storing dynamically created strings. */
    private static String[] queuedStrings = new String[50];
    
    /** Number of dynamic strings in the queue. */
    private static int queuedStringCount = 0;

    /** Text line array for layout. */
    private static String[] textLines = new String[100];
    
    /** Text line parameters (x, y, anchor, font per line). */
    private static int[][] lineParams = new int[100][4];
    
    /** Number of text lines for current layout. */
    private static int lineCount = 0;
    
    /** Reference to main game loop. */
    GameLoop host;

    /** Starting y coordinate for text layout. */
    int originX;
    
    /** Number of currently visible lines. */
    int visibleCount;
    
    /** Total lines in current layout. */
    int totalLines;
    
    /** Default line height in pixels. */
    static byte lineHeight = 11;
    
    /** Anchor array for text alignment. */
    public static final int[] anchors = {20, 17, 24};
    
    /** Index of first visible line for scrolling. */
    int firstVisible;
    
    /** Line index for iteration. */
    int lineIndex;
    
    /** Flag indicating if scrolled to top. */
    boolean atTop;
    
    /** Flag indicating if scrolled to bottom. */
    boolean atBottom;

    /**
     * Constructor for text layout manager.
     * 
     * @param gameLoop reference to main game loop
     */
    public TextLayout(GameLoop gameLoop)
    {
        this.host = gameLoop;
        
        if (BitmapFont.useSystemFont)
        {
            // When the system font is in use, its text size replaces the default line height of 11
            // and is also copied into BattleScreen.defaultMode.
            lineHeight = (byte)(FontCache.getInstance().getTextSize2());
            BattleScreen.defaultMode = lineHeight;
        }
    }

    /**
     * Looks up a value from the activity properties, the system properties or a
     * bundled "key: value" file and records the result in the table.
     * 
     * @param activity the activity for property access
     * @param defaultTable table receiving the result
     * @param propertyName property name to look up
     * @param defaultValue value passed to the decoder
     * @return the resulting value
     */
    static int loadConfigInt(BaseActivity activity, Hashtable defaultTable, String propertyName, int defaultValue)
    {
        int value = BattleScreen.nextSeed();
        String keyStr = new String(BattleScreen.keyPrimary);
        try
        {
            String storedValue = activity.getAppProperty(keyStr);
            String propValue = activity.getAppProperty(propertyName);
            if (propValue == null)
            {
                propValue = System.getProperty(propertyName);
            }
            if (propValue == null)
            {
                DataInputStream dataInputStream = GameConfig.wrapStream(GameConfig.openStream(new String(BattleScreen.propertiesPath)));
                if (dataInputStream != null)
                {
                    try
                    {
                        do
                        {
                            String line = GameConfig.readLine(dataInputStream, false);
                            if (line == null)
                            {
                                break;
                            }
                            // Lines use the form "key: value". The value starts two characters
                            // after the colon, skipping the colon and one space. For example,
                            // "name: 5" yields "5".
                            int separator = line.indexOf(':');
                            // The key must match exactly, and the first matching line wins.
                            if (separator > -1 && line.substring(0, separator).equals(propertyName))
                            {
                                propValue = line.substring(separator + 2, line.length());
                                break;
                            }
                        } while (true);
                    }
                    catch (EOFException eofexception) { }
                    // The stream is closed whether the loop ended on a null line or on end of
                    // file.
                    dataInputStream.close();
                }
            }
            // When the property is found nowhere, the negated seed is stored under the primary key
            // and returned.
            if (propValue == null)
            {
                value = -value;
                defaultTable.put(keyStr, "" + value);
                return value;
            }
            if (propValue != null)
            {
                return value;
            }
            byte decoded[] = Achievements.decode(propValue, defaultValue, false);
            // A missing stored value is treated as -1.
            int existingValue = storedValue == null ? -1 : Integer.parseInt(storedValue);
            // The first four decoded bytes are assembled big-endian into one int, with decoded[0]
            // as the most significant byte.
            int decodedValue = (decoded[0] & 0xff) << 24;
            decodedValue |= (decoded[1] & 0xff) << 16;
            decodedValue |= (decoded[2] & 0xff) << 8;
            decodedValue |= (decoded[3] & 0xff) << 0;
            String empty = new String();
            // When the stored and decoded values are within 3 of each other, and their quarters
            // are within 2, a fresh negated seed replaces the result.
            if (
                Math.abs(existingValue - decodedValue) < 3
                && Math.abs((existingValue >> 2) - (decodedValue >> 2)) < 2)
            {
                value = BattleScreen.nextSeed();
                value = -value;
                defaultTable.put(keyStr, "" + value);
            }
            keyStr = new String(BattleScreen.keyFallback);
            propValue = activity.getAppProperty(keyStr);
            // An empty fallback property is stored as empty, and the current value is returned
            // unchanged.
            if (propValue.equals(empty))
            {
                defaultTable.put(keyStr, empty);
                return value;
            }
            // from here on the key is the reversed value
            keyStr = "";
            // The string is built reversed character by character. For example, "123" becomes
            // "321".
            for (int i = propValue.length() - 1; i >= 0; i--)
            {
                keyStr = keyStr + propValue.charAt(i);
            }

            // This branch runs only when the value reads the same backwards, and then the key
            // equals the value.
            if (propValue.equals(keyStr))
            {
                value -= value - 297987 - (Integer.parseInt(propValue) >> 8);
                defaultTable.put(keyStr, "" + value);
            }
            return value;
        }
        catch (Exception exception)
        {
            // Any failure, including a parse error, stores and returns the negated seed under
            // whichever key was current.
            value = -value;
            defaultTable.put(keyStr, "" + value);
        }
        return value;
    }
    
    /** Expanded text of the current layout. */
    private static String currentText = null;
    
    /** Temporary buffer for expanded text with placeholders replaced. */
    private static String expandedText = null;

    /**
     * Replaces placeholder variables in text with actual values.
     * 
     * @param inputText text with placeholders
     * @return text with the placeholders replaced
     */
    private final String expandPlaceholders(String inputText)
    {
        try
        {
            // The input is assigned before any replacement. If a lookup throws, the text is
            // returned with only the earlier placeholders replaced.
            expandedText = inputText;
            // The rank text is read from table 0 at an offset of 94 from the menu's rank index.
            expandedText = GameConfig.replaceAll(expandedText, "[RANK]", textTable[0][host.menu.rankIndex + 94]);
            expandedText = GameConfig.replaceAll(expandedText, "[VER]", GameConfig.versionLabel + BattleScreen.filterText(GameConfig.versionLabel));
            expandedText = GameConfig.replaceAll(expandedText, "[M_ID]", "" + host.menu.mId);
        }
        catch (Exception e)
        {
        }
        return expandedText;
    }

    /**
     * Clears all text lines for reuse.
     */
    public static final void clearLines()
    {
        // Entries are set to null so the replaced strings are not kept alive between layouts.
        if (lineCount <= 0)
            return;
        for (int i = 0; i < lineCount; i++)
        {
            textLines[i] = null;
        }

        lineCount = 0;
    }

    /**
     * Queues an entry of text table 3 for drawing.
     * 
     * @param x x position
     * @param y y position
     * @param anchorIdx anchor index
     * @param itemIndex index into text table 3
     */
    static void queueItem(int x, int y, int anchorIdx, int itemIndex)
    {
        addDrawCommand(3, itemIndex, x, y, anchors[anchorIdx], 0);
    }

    /**
     * Adds a draw command to the queue.
     * 
     * @param type command type
     * @param index command index
     * @param x x position
     * @param y y position
     * @param anchor anchor value
     * @param font font index
     */
    private static final void addDrawCommand(int type, int index, int x, int y, int anchor, int font)
    {
        // The arrays are fixed, so at most 100 commands and 50 queued strings fit between two
        // resets of the queue.
        drawQueue[queueSize][4] = type;
        drawQueue[queueSize][5] = index;
        drawQueue[queueSize][0] = x;
        drawQueue[queueSize][1] = y;
        drawQueue[queueSize][2] = anchor;
        drawQueue[queueSize][3] = font;
        queueSize++;
    }

    /**
     * Queues a dynamic string for drawing.
     * 
     * @param x x position
     * @param y y position
     * @param anchorIdx anchor index
     * @param text string to draw
     * @param font font index
     */
    static void queueString(int x, int y, int anchorIdx, String text, int font)
    {
        // Any negative font value selects fonts[0]. Other values shift up by one, so font 0 draws
        // with fonts[1].
        int fontIndex = font < 0 ? 0 : font + 1;
        addStringCommand(text, x, y, anchors[anchorIdx], fontIndex);
    }

    /**
     * Adds a string draw command to the queue.
     * 
     * @param text string to add
     * @param x x position
     * @param y y position
     * @param anchor anchor value
     * @param font font index
     */
    private static final void addStringCommand(String text, int x, int y, int anchor, int font)
    {
        // A null string queues nothing, so no command or string slot is used.
        if (text == null) return;
        // The command stores queuedStringCount before it is incremented, so the command index
        // matches the slot the string goes into.
        addDrawCommand(4, queuedStringCount, x, y, anchor, font);
        queuedStrings[queuedStringCount++] = text;
    }

    /**
     * Clears the queued strings.
     */
    private static final void clearQueue()
    {
        if (queuedStringCount <= 0) return;
        for (int i = 0; i < queuedStringCount; i++)
        {
            queuedStrings[i] = null;
        }

        queuedStringCount = 0;
    }

    /**
     * Queues an entry of text table 0 for drawing.
     * 
     * @param x x position
     * @param y y position
     * @param anchorIdx anchor index
     * @param spriteIdx index into text table 0
     */
    static void queueSprite(int x, int y, int anchorIdx, int spriteIdx)
    {
        addDrawCommand(0, spriteIdx, x, y, anchors[anchorIdx], 0);
    }

    /**
     * Adds a text line to the current layout.
     * 
     * @param text line text
     * @param x x position
     * @param y y position
     * @param anchor anchor value
     * @param font font index
     */
    private static final void addLine(String text, int x, int y, int anchor, int font)
    {
        lineParams[lineCount][0] = x;
        lineParams[lineCount][1] = y;
        lineParams[lineCount][2] = anchor;
        lineParams[lineCount][3] = font;
        textLines[lineCount] = text;
        lineCount++;
    }

    /**
     * Resets the draw queue.
     */
    private static final void resetQueue()
    {
        if (queueSize <= 0) return;
        // The string slots are cleared only when commands were queued.
        queueSize = 0;
        clearQueue();
    }

    /**
     * Lays out a row of text from the table.
     * 
     * @param x x position
     * @param y y position
     * @param width text width
     * @param height text height
     * @param tableIdx table index
     * @param rowIdx row index
     * @param font alignment index
     */
    final void layoutTextRow(int x, int y, int width, int height, int tableIdx, int rowIdx, int font)
    {
        layoutText(x, y, width, height, textTable[tableIdx][rowIdx], font);
    }

    /**
     * Lays out text with word wrapping.
     * 
     * @param x x position
     * @param y y position
     * @param width text width
     * @param height text height
     * @param text text to layout
     * @param fontIdx alignment index (below 3 selects an anchor, 3 centres the text vertically)
     */
    final void layoutText(int x, int y, int width, int height, String text, int fontIdx)
    {
        int xPos;
        Vector vector;
        int count;
        clearLines();
        // This is a reference comparison, so only that exact table string instance gets the
        // suffix. An equal string built elsewhere does not.
        if (text == textTable[1][0])
        {
            text = text + BattleScreen.getPathSeparator("" + x);
        }
        currentText = expandPlaceholders(text);
        if (currentText == null)
        {
            return;
        }
        // Wrapping is measured with fonts[0] against twice the given width, regardless of the
        // alignment index.
        vector = GameConfig.wrapText(width * 2, currentText, fonts[0]);
        if (vector == null || vector.size() < 1)
        {
            return;
        }
        // Indexes 0 to 2 pick left, centre or right anchors. Any other index, including 3, centres
        // horizontally.
        int initialAnchor = fontIdx < 3 ? anchors[fontIdx] : 17;
        xPos = x;
        if (initialAnchor == 17)
        {
            // The anchor refers to the point it names, so centred text is placed at the middle of
            // the box and right-aligned text at its right edge.
            xPos = x + (width >> 1);
        } else
        if (initialAnchor == 24)
        {
            xPos = x + width;
        }
        count = vector.size();
        int idx = 0;
        do
        {
            if (idx >= count)
            {
                break;
            }
            // The y coordinate is stored as 0 because drawLines computes each line's y from
            // originX, firstVisible and lineHeight.
            addLine((String)vector.elementAt(idx), xPos, 0, initialAnchor, 0);
            idx++;
        } while (true);
        totalLines = count;
        // Vertical centring applies only for alignment index 3 and only when the lines fit. For
        // example, with a height of 55, 3 lines and a line height of 11, the offset is (55 - 33) /
        // 2 = 11.
        originX = fontIdx == 3 && totalLines * lineHeight < height ? (height - totalLines * lineHeight) / 2 : 0;
        originX += y;
        // The visible line count is rounded down. For example, a height of 50 with a line height
        // of 11 shows 4 lines.
        visibleCount = height / lineHeight;
        firstVisible = 0;
    }

    /**
     * Draws all queued items and strings.
     * 
     * @param graphics graphics context for rendering
     */
    final void drawQueue(Graphics graphics)
    {
        if (queueSize > 0)
        {
            int i;
            for (i = 0; i < queueSize; i++)
            {
                queueKind = drawQueue[i][4];
                queueIndex = drawQueue[i][5];
                drawX = drawQueue[i][0];
                drawY = drawQueue[i][1];
                drawAnchor = drawQueue[i][2];
                drawFont = drawQueue[i][3];
                // Kind 4 reads from queuedStrings. Any other kind selects the text table row with
                // that number.
                drawText = queueKind != 4 ? textTable[queueKind][queueIndex] : queuedStrings[queueIndex];
                // The menu offset plus a fixed margin of 15 and 10 is added here and also in
                // drawLines, so queued items and laid-out lines share one origin.
                drawX += host.menu.offsetX + 15;
                drawY += host.menu.offsetY + 10;
                // The touch offset is subtracted only while animating and not pinned, so pinned
                // menus stay put during a drag.
                if (host.animating && !host.menu.pinned)
                {
                    drawX -= host.touchX;
                    drawY -= host.touchY;
                }

                    try
                    {
                        fonts[drawFont].drawString(graphics, drawText, drawX, drawY, drawAnchor);
                    }
                    catch (Throwable throwable)
                    {
                        graphics.setColor(0xffffff);
                        graphics.drawString(drawText, drawX, drawY, drawAnchor);
                    }

            }

            // The queue is single-use. Commands and strings are dropped after every draw, so
            // callers must re-queue each frame.
            resetQueue();
        }
    }

    /** Draw parameters of the current item. */
    int drawFont;
    int drawX;
    int drawY;
    int drawAnchor;
    String drawText;
    
    
    /**
     * Draws text lines with scrolling support.
     * 
     * @param graphics graphics context for rendering
     */
    final void drawLines(Graphics graphics)
    {
        if (lineCount > 0)
        {
            for (lineIndex = firstVisible; lineIndex < firstVisible + visibleCount && lineIndex < totalLines; lineIndex++)
            {
                drawX = lineParams[lineIndex][0];
                // Y comes from the scroll position rather than from lineParams, so changing
                // firstVisible shifts every line by whole line heights.
                drawY = originX + (lineIndex - firstVisible) * lineHeight;
                drawAnchor = lineParams[lineIndex][2];
                drawFont = lineParams[lineIndex][3];
                drawText = textLines[lineIndex];
                drawX += host.menu.offsetX + 15;
                drawY += host.menu.offsetY + 10;
                if (host.animating && !host.menu.pinned)
                {
                    drawX -= host.touchX;
                    drawY -= host.touchY;
                }
                    try
                    {
                        fonts[drawFont].drawString(graphics, drawText, drawX, drawY, drawAnchor);
                    }
                    catch (Throwable throwable)
                    {
                        graphics.setColor(0xffffff);
                        graphics.drawString(drawText, drawX, drawY, drawAnchor);
                    }

            }

            // These flags are refreshed only when lines exist. With no lines, they keep their
            // previous values.
            atTop = firstVisible == 0;
            // The bottom flag is true once the last line falls inside the visible window.
            atBottom = firstVisible + visibleCount >= totalLines;
        }
    }
}
