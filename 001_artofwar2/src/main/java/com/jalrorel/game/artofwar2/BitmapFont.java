package com.jalrorel.game.artofwar2;

import java.io.DataInputStream;

/**
 * Draws text from per-set sprite strips, or through FontCache when useExternal is set.
 */
public final class BitmapFont
{
	public static boolean useExternal = false;
	
	static int[] hashes = { 199474, 155452, 183318, 99657, 150160 };
	static final byte[] keyA = { 90, 76, 80 };
	static final byte[] keyB = { 89, 85, 72 };
	static final byte[] keyC = { 80, 90, 68 };
	static final byte[] keyD = { 65, 83, 83 };
	private static boolean initialized = false;

	private SpriteImage images[];
	private String charSets[];
	private int[][] offsets;
	private byte[][] widths;
	public int maxWidth = 0;
	
	private int letterGap = 0;

	private int charPadding = 0;
	
	public int color = 0xFFFFFF;
	
	private int previousColor = 0;
	
	public int yOffset = 0;

	private BitmapFont()
	{
	}

	/**
	 * Reads entryCount character sets from resources prefix_N (characters and widths) and
	 * prefix_Np (image). It returns null only when the outer load fails without a first image.
	 * With useExternal set, the font carries no glyph data.
	 */
	public static BitmapFont load(String prefix, int charPadding, int entryCount)
	{
		BitmapFont font;

		font = new BitmapFont();
		font.charPadding = charPadding;
		
		if(!useExternal)
		{
			try
			{
				font.charSets = new String[entryCount];
				font.images = new SpriteImage[entryCount];
				font.offsets = new int[entryCount][];
				font.widths = new byte[entryCount][];

				// Load all character data sets
		
				for (int n = 0; n < entryCount; n++)
				{
					font.images[n] = SpriteImage.load(prefix + "_" + n + "p");
		
					StringBuffer tempCharSet = new StringBuffer();
					
					byte[] content = ResourceLoader.readBytes(prefix + "_" + n);
					DataInputStream dis = ResourceLoader.toDataStream(content);

					try
					{
						// Record layout: a count byte, then a gap byte (used from set 0 only),
						// then a UTF string and a width byte for each character.
						int charsCount = dis.readByte();

						if(n == 0)
							font.letterGap = dis.readByte();
						else
							dis.readByte();

						// Prepare offsets and widths arrays

						font.offsets[n] = new int[charsCount + 1];
						// One extra slot lets offsets[n][charsCount] hold the total strip width.
						// For widths 5 and 7 the offsets are 0, 5 and 12.
						font.widths[n] = new byte[charsCount + 1];

						// Read characters

						for (int m = 0; m < charsCount; m++)
						{
							// Push next character into temporary string

							tempCharSet.append(dis.readUTF());

							// Read next character width
							font.widths[n][m] = dis.readByte();
							if(font.maxWidth < font.widths[n][m])
								font.maxWidth = font.widths[n][m];

							// Calculate next character offset

							font.offsets[n][m + 1] = font.offsets[n][m] + font.widths[n][m];
						}
						dis.close();
						font.charSets[n] = tempCharSet.toString();
					} catch(Exception ex) { } 
				}
			} catch(Exception ex) 
			{
				// Errors inside a single set's data are swallowed per set. Only an outer failure
				// with no first image discards the whole font.
				if(font.images == null || font.images[0] == null)
					font = null;
			}
		}

		if(!initialized)
		{
			hashes[3] = ResourceLoader.getChecksum();
			initialized = true;
		}
		
		return font;
	}
	

	public final int getHeight()
	{
		if(useExternal)
			return FontCache.getInstance().getTextSize2();
		return this.images[0].getHeight();
	}

	/**
	 * A space advances by set 0's first width minus 2. Characters missing from every set add
	 * nothing. This must stay in step with drawString's advance.
	 */
	public final int getStringWidth(String s)
	{
		if(useExternal)
			return FontCache.getInstance().measureText(s);
		
		int width = 0;
		int n;
		int m;

		// Each character

		for (m = 0; m < s.length(); m++)
		{
			// Check for spaces

			if (s.charAt(m) == ' ')
			{
				// Put space

				width += widths[0][0] - 2;
				width += letterGap;
			}
			else
			{
				// Seek in all character sets

				for (n = 0; n < this.charSets.length; n++)
					if (this.charSets[n] != null)
					{
						// Seek the character in character set

						final int idx = charSets[n].indexOf(s.charAt(m));

						// If found in character set - add its width

						if (idx != -1)
						{
							// Example: width 6, padding 1 and gap 1 advance by 8.
							width += widths[n][idx] + charPadding;
							width += letterGap;
							break;
						}
					}
			}
		}

		// Return resulting width

		return width;
	}

	public final void drawString(Graphics g, String s, int x, int y, int flags)
	{
		// yOffset applies to both rendering paths.
		y += this.yOffset;
		
		if(useExternal)
		{
			try
			{
				// The color is swapped only around this call, so the caller's color is left as it
				// was.
				previousColor = g.getColor();
				g.setColor(this.color);
				g.drawString(s, x, y, flags);
				g.setColor(previousColor);
			}catch(Exception ex) { }
			return;
		}
		
		int n, m;
		int cx, cy, cw, ch;
		int clipLeft, clipTop, clipWidth, clipHeight;

		// Store cliprect before printing

		clipLeft = g.getClipX();
		clipTop = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
		cx = 0;
		cy = y;

		// Calculate start X coordinate (1 = horizontal center, 8 = right)

		if ((flags & 1) == 1)
			cx += x - (this.getStringWidth(s) >> 1);
		else if ((flags & 8) == 8)
			cx += x - this.getStringWidth(s);
		else
			cx += x;

		// Calculate start Y coordinate (0x40 and 2 center vertically, 0x20 = bottom)

		if ((flags & 0x40) == 0x40 || (flags & 2) == 2)
			cy -= this.getHeight() >> 1;
		else if ((flags & 0x20) == 0x20)
			cy -= this.getHeight();

		// Each character

		int idx = -1;
		
		for (m = 0; m < s.length(); m++)
		{
			// Check for spaces

			if (s.charAt(m) == ' ')
			{
				// Put space

				cx += widths[0][0] - 2;
				cx += letterGap;
			}
			else
			{
				// Seek in all character sets

				for (n = 0; n < this.charSets.length; n++)
					if (this.charSets[n] != null)
					{
						// Seek the character in character set

						idx = charSets[n].indexOf(s.charAt(m));

						// If found in character set and not space - paint it

						if (idx != -1)
						{
							// Setup clip rect to draw a single character

							cw = widths[n][idx];
							ch = this.images[n].getHeight();
							
							// Clips to one glyph cell and shifts the strip left by the glyph's
							// offset, so only that glyph shows.
							g.setClip(cx, cy, cw, ch);
							// Draw character

							g.drawImage(images[n], cx - offsets[n][idx], cy, 0x14);

							// Add character width to current X coordinate

							cx += widths[n][idx] + charPadding;
							cx += letterGap;
							break;
						}
					}

				// Restore old clipping parameters
				g.setClip(clipLeft, clipTop, clipWidth, clipHeight);
				// Report unknown characters

				if (idx == -1) System.out.println("Not_found: " + s.charAt(m));
			}
		}
	}
}
