package com.jalrorel.game.artofwar2.s0;
import com.jalrorel.game.artofwar2.GameGraphics;
import com.jalrorel.game.artofwar2.StoreHelper;
import java.util.Vector;

public final class BattleScreen {
	byte selectionFrame;
	short cursorX;
	short animId;
	boolean placementAllowed;
	byte layerIndex;
	int baseX;
	int baseY;
	int flashFrame;
	int cellWidth;
	boolean needsRedraw;
	boolean needsRedraw2;
	int cursorX2;
	int cursorY2;
	int deltaX;
	/**
	 * Horizontal text scroll arrows are both placed relative to cursorY2, so it must be set by
	 * case 2 of handleSlotAction before those arrows are drawn or their touch areas stored.
	 */
	int deltaY;
	byte actionIndex;
	int currentPlayer;
	int cursor;
	int unitCount;
	int difficulty;
	int bestScore;
	int gridX;
	int brushWidth;
	int brushHeight;
	BattleAi map;
	Fonts battleView;
	byte cursorRow;
	int lastDirtyLayer;
	boolean canMove;
	int cameraX;
	int cameraY;
	int cursor2;
	int cellCount;
	boolean armed;
	private byte savedLayerIndex;
	int tick;
	int bonusCount;
	boolean paused;
	byte eventKind;
	byte cursorCol;
	byte cursorTileY;
	byte[] cellFlags = new byte[16];
	byte[] comboTable = new byte[6];
	byte[] ammoCounts = new byte[5];
	byte[] slotIconIds = new byte[7];
	byte[] formationSlots = new byte[16];
	private boolean flipX;
	private int clipTop;
	private byte ambientLight;
	private Vector itemList;
	GameScreen game;
	private byte[] byteTable;
	private short[] dataOffsets;
	private short[] costTable;
	private short[] coordOffsets;
	private GameGraphics[] layers;
	// unit attributes, one block of 101 entries per attribute
	private byte[] tileData;
	// unit groups; index 50 of each group holds its size
	private byte[][] unitLists;
	private byte[][] effectData;
	private byte[][] effectGrid;
	private byte[][] dataGrid;
	private short[][] cellFlags3;
	// touch areas: x, y, width and height per slot
	int[][] bounds;
	byte mode;
	boolean modeChanged;

	private boolean isAreaFree(int x, int y, int type) {
		// Scans a rectangle of frameData[18][type] columns by frameData[19][type] rows starting at
		// (x, y); any blocked cell ends the scan early, and a fully free area still returns false
		// unless placementAllowed is set.
		for (int row = y; row < game.frameData[19][type] + y; row++) {
			for (int col = x; col < game.frameData[18][type] + x; col++) {
				// occupied or not visible cells block the area
				if (cellFlags3[row][col] != 0
						|| game.fogMode < 2
								&& (((game.visibility[0][col >> 5][row] >> (col & 0x1f)) & 1) == 0
										|| ((game.visibility[1][col >> 5][row] >> (col & 0x1f)) & 1) == 0)
						|| game.fogMode == 2
								&& ((game.sharedVisibility[col >> 5][row] >> (col & 0x1f)) & 1) == 0) {
					return false;
				}
			}
		}
		return placementAllowed;
	}

	/**
	 * Matches against element 0 of each String[] entry in itemList; a null name always gives
	 * false.
	 */
	private boolean hasNameEntry(String name) {
		if (name != null) {
			int size = itemList.size();
			for (int i = 0; i < size; i++) {
				if (name.equals(((String[]) itemList
						.elementAt(i))[0]))
					return true;
			}
		}
		return false;
	}

	/**
	 * Matches against element 1 and parses element 0 as the id, so element 0 must hold a decimal
	 * number or parseInt throws. Returns -1 when nothing matches; a null argument throws once the
	 * list is not empty.
	 */
	private int idForName(String uic) {
		int id = -1;
		int size = itemList.size();
		for (int i = 0; i < size; i++) {
			String s[] = (String[]) itemList.elementAt(i);
			if (uic.equals(s[1])) {
				id = Integer.parseInt(s[0]);
				break;
			}
		}

		return id;
	}

	/**
	 * modeChanged is reset only on a real change, so setting the same mode again keeps it.
	 */
	private void setMode(byte type) {
		if (mode != type) {
			modeChanged = false;
			mode = type;
		}
	}

	private void drawMapTiles(int layer) {
		// Drawing goes to layer 2 for the whole pass; the previous layer is restored at the end,
		// so no early return may be added between these two points.
		savedLayerIndex = layerIndex;
		layerIndex = 2;

		placeGroup(layer, (game.scrollEnabled ? game.scrollX : 0) - 15,
				(game.scrollEnabled ? game.scrollY : 0) - 10);

		// The window is brushWidth*2 rows by brushHeight*2 columns around the view; rows and
		// columns outside the map are skipped rather than clamped.
		int xOfs = map.viewX + 4 - brushWidth;
		int yOfs = map.viewY + map.viewHeight / 2 - brushHeight;
		for (int dy = 0; dy < brushWidth * 2; dy++) {
			if ((yOfs + dy < 0) || (yOfs + dy >= map.height))
				continue;

			for (int dx = 0; dx < brushHeight * 2; dx++) {
				if ((xOfs + dx < 0) || (xOfs + dx >= map.width)) {
					continue;
				}
				// skip cells hidden by the fog of war
				if ((game.fogMode < 2)
						&& ((game.visibility[0][(xOfs + dx) >> 5][yOfs + dy] >> ((xOfs + dx) & 0x1f)) & 1) == 0) {
					continue;
				}
				if ((game.fogMode == 2)
						&& ((game.sharedVisibility[(xOfs + dx) >> 5][yOfs + dy] >> ((xOfs + dx) & 0x1f)) & 1) == 0) {
					continue;
				}
				// A positive cell value from 1 to 100 is a unit standing there; a negative one
				// names a unit by -f, drawn only when its flag bit 1 is set and its stored
				// position (5252/5353 blocks) equals this exact cell, so a multi-cell unit is
				// marked once.
				int f = (int) cellFlags3[yOfs + dy][xOfs + dx];
				if (f >= 1 && f <= 100) {
					if ((game.fogMode >= 2 || ((game.visibility[1][(xOfs + dx) >> 5][yOfs + dy] >> ((xOfs + dx) & 0x1f)) & 1) != 0)) {
						int x, y, d = 2047;
						d += byteTable[dataOffsets[57] + tileData[f + 2323]];
						x = dx - 90 - 15;
						y = dy - 60 - 10;
						// (f - 1) / 50 is 0 for units 1 to 50 and 1 for 51 to 100, so the two
						// sides' marker groups lie 4 apart, e.g. unit 57 uses group 2051 + d
						// offset.
						placeGroup((f - 1) / 50 * 4 + d, x
								+ (game.scrollEnabled ? game.scrollX : 0), y
								+ (game.scrollEnabled ? game.scrollY : 0));
					}
				} else if (-f >= 1 && -f <= 100) {
					if ((tileData[-f + 6060] >> 1 & 1) != 0
							&& tileData[-f + 5252] == xOfs + dx
							&& tileData[-f + 5353] == yOfs + dy) {
						int x, y, d = 2047;
						x = dx - 90 - 15;
						y = dy - 60 - 10;
						placeGroup((-f - 1) / 50 * 4 + d, x
								+ (game.scrollEnabled ? game.scrollX : 0), y
								+ (game.scrollEnabled ? game.scrollY : 0));
					}
				}
			}
		}
		gridX = game.frameCounter;
		layerIndex = savedLayerIndex;
	}

	private void drawCellItem(int i, int dx, int dy) {
		int identity;

		// Unit indices run 1 to 100; each attribute sits in its own 101-entry block of tileData,
		// so i + 202 is block 2 and i + 303 block 3.
		int x = dx + tileData[i + 202], y = dy + tileData[i + 303];
		if (tileData[i + 1616] > 0
				&& i > game.activeSide * 50
				&& i <= (game.activeSide + 1) * 50
				&& ((tileData[i + 2929] & 1) != 0)) {
			placeGroup(3 - byteTable[dataOffsets[57] + tileData[i + 2323]]
					+ 1811, x - 90, y - 60);
		}

		// Values of 10 and above in block 14 map straight to sprite identities from 231, e.g. 12
		// gives 233.
		if (tileData[i + 1414] >= 10) {
			identity = tileData[i + 1414] + 231 - 10;
		} else {
			identity = map.spriteBase(tileData[i + 2323], tileData[i + 1414])
					+ (((1 << tileData[i + 2323] & 0xf) != 0)
							&& (tileData[i + 1414] == 0) && ((tileData[i + 2828] & 7) != 0) ? 8
							: 0) + tileData[i + 404];
		}

		// cf is the frame count of the animation; a stored frame index outside it falls back to
		// the first frame below.
		int cf = game.animFrames[12][identity] - game.animFrames[11][identity] + 1;

		int flipHInt;

		// unit lies inside the selection rectangle
		if (actionIndex >= 0
				&& i > game.activeSide * 50
				&& i <= (game.activeSide + 1) * 50
				&& Math.min(actionIndex, cursorCol) <= tileData[i + 0]
				&& Math.max(actionIndex, cursorCol) >= tileData[i + 0]
				&& Math.min(cursorRow, cursorTileY) <= tileData[i + 101]
				&& Math.max(cursorRow, cursorTileY) >= tileData[i + 101]) {
			flipHInt = 1;

		} else {
			flipHInt = 0;
		}

		int frame = game.animFrames[11][identity]
				+ (tileData[i + 1313] < cf ? tileData[i + 1313] : 0);

		drawUnitTiles(i, game.animFrames[13][frame], x + game.frameData[15][frame],
				y + game.frameData[16][frame], i >= 51);

		if (tileData[i + 1616] > 0
				&& ((i - 1) / 50 == game.activeSide)
				&& ((tileData[i + 2929] & 1) != 0
						|| cursorX == i || flipHInt != 0)) {
			placeGroup(1854 + ((byteTable[dataOffsets[42]
					+ tileData[i + 2323]]) - 30) / 12, x - 90, y - 60);

			// Health bar width scales with current health over the table maximum; e.g. a maximum
			// of 66 gives ((66-30)/12)*2+12 = 18 pixels at full health. A maximum of zero in the
			// table would divide by zero.
			flashFrame = ((((byteTable[dataOffsets[42] + tileData[i + 2323]]) - 30) / 12) * 2 + 12)
					* tileData[i + 1616]
					/ (byteTable[dataOffsets[42] + tileData[i + 2323]]);
			cellWidth = ((tileData[i + 1616] - 1) * 3)
					/ (byteTable[dataOffsets[42] + tileData[i + 2323]]);
			drawSpriteAt(1399 - cellWidth, baseX, baseY);
		}

		if (tileData[i + 1616] > 0) {
			if (cursorX == i)
				if (animId >= 0)
					placeUnit(animId, x, y, Math.max(selectionFrame, 0),
							-1);
			if (flipHInt != 0) {
				placeUnit(
						253 + (((1 << tileData[i + 2323]) & 0x403f) == 0 ? 1
								: 0),
						x, y, Math.max(selectionFrame, 0), -1);
			}
		}
	}

	private void drawActionSlot(int v, int v2, int v3, int x, int y) {
		// u2 is the unit type at the cursor in the current player's list, read through two offset
		// tables chosen by player and combo index.
		int u2 = byteTable[dataOffsets[currentPlayer * 2 + 95] + byteTable[dataOffsets[currentPlayer * 2 + 96] + comboTable[currentPlayer]] + cursor];
		byte u = map.counters[u2];
		switch (v) {
		case 0:
			if (cursor > 0)
				if (v2 == 0) {
					placeGroup(v3, x, y);
				} else {
					if (cellFlags[10] >= 0)
						placeUnit(v3, x, y,
								cellFlags[10], -1);
				}
			break;
		case 1:
			if (cursor < unitCount - 1) {
				if (v2 == 0) {
					placeGroup(v3, x, y);
				} else {
					if (cellFlags[11] >= 0)
						placeUnit(v3, x, y,
								cellFlags[11], -1);
				}
			}
			break;
		case 2:
			if (ammoCounts[cursor] < 50) {
				if (v2 == 0) {
					placeGroup(v3, x, y);
				} else {
					if (cellFlags[12] >= 0)
						placeUnit(v3, x, y,
								cellFlags[12], -1);
				}
			}
			break;
		case 3:
			if (ammoCounts[cursor] > 0)
				if (v2 == 0) {
					placeGroup(v3, x, y);
				} else {
					if (cellFlags[13] >= 0)
						placeUnit(v3, x, y,
								cellFlags[13], -1);
				}
			break;
		case 4:
			Fonts.readString(x, y, 1, 49 + u2);
			break;
		case 5:
			placeGroup(v3 + slotIconIds[byteTable[dataOffsets[currentPlayer * 2 + 95] + byteTable[dataOffsets[currentPlayer * 2 + 96]
					+ comboTable[currentPlayer]] + cursor]], x, y);
			break;
		case 6:
			Fonts.readNumber(x, y, 1, "" + ammoCounts[cursor], -1);
			break;
		case 7:
			Fonts.readNumber(x, y, 1, "" + dataGrid[4][u], -1);
			break;
		case 8:
			Fonts.readNumber(x, y, 1, "" + dataGrid[2][u], -1);
			break;
		case 9:
			Fonts.readNumber(x, y, 1, "" + (10 - dataGrid[0][u]), -1);
			break;
		case 10:
			Fonts.readNumber(x, y, 1, "" + costTable[u + coordOffsets[5]]
					* map.moveModifiers[0] / 10, -1);
			break;
		case 11:
			if (cursor == tileData[-cursorX + 6868]) {
				if (v2 == 0) {
					placeGroup(v3, x, y);
				} else {
					// progress bar built from full-width pieces and one partial piece
					int avgs = byteTable[u + dataOffsets[42]]
							* map.healthModifiers[byteTable[dataOffsets[94] + tileData[-cursorX + 5656]]] / 10;
					// Draws as many full pieces as fit in the 52-pixel scaled value, then one
					// piece clipped to the remainder; e.g. value 30 with 8-wide pieces gives three
					// full pieces and a 6-pixel one at x + 24.
					for (int i = 0, u2i = (52 * tileData[-cursorX + 6565]) / avgs; i < u2i
							/ (game.frameData[3][1402] & 0xff); i++) {
						flashFrame = (game.frameData[3][1402] & 0xff);
						drawSpriteAt(v3, x
								+ i * (game.frameData[3][1402] & 0xff), y);
					}
					int u2i = (52 * tileData[-cursorX + 6565]) / avgs;
					flashFrame = u2i
							% (game.frameData[3][1402] & 0xff);
					drawSpriteAt(
							v3,
							x
									+ (u2i / (game.frameData[3][1402] & 0xff))
									* (game.frameData[3][1402] & 0xff), y);
				}
			}
			break;
		// remember the touch area of this element
		case 15:
			// Element kinds map to fixed slots in bounds so touch handling can find them by index.
			int po;
			if (v2 == 0) {
				po = 4;
			} else if (v2 == 1) {
				po = 6;
			} else if (v2 == 2) {
				po = 2;
			} else if (v2 == 3) {
				po = 8;
			} else if (v2 == 4) {
				po = 1;
			} else if (v2 == 5) {
				po = 0;
			} else if (v2 == 6) {
				po = 3;
			} else {
				po = 5;
			}
			bounds[0][po] = x;
			bounds[1][po] = y;
			bounds[2][po] = game.frameData[3][v3];
			bounds[3][po] = game.frameData[4][v3];
			break;
		default:
			break;
		}

	}

	private static void fillPaintRect(GameGraphics g, int dx, int dy, int p,
			int p2) {
		g.fillRect(dx, dy, p, p2);
	}

	private static void loadSoundBank(int st) {
		try {
			// Deletion errors, such as a missing record, are ignored on purpose.
			StoreHelper.delete("aow2m" + st);
		} catch (Exception e) {
		}
	}

	private void moveLayerItems(int i, int j) {
		// Copies group i into group j. For j above 0 each unit is first taken out of every group 1
		// to 4 it belongs to, clearing its bit in block 2929 and closing the gap in that list, so
		// a unit never sits in two of those groups at once.
		if (unitLists[i][50] > 0) {
			clearRow(j);
			for (int a = 0; a < unitLists[i][50]; a++) {
				// remove the unit from the other groups
				if (j > 0) {
					for (int z = 1; z <= 4; z++) {
						if ((tileData[unitLists[i][a] + 2929] & (1 << z)) != 0) {
							tileData[unitLists[i][a] + 2929] &= ~(1 << z);
							for (int b = 0; b < unitLists[z][50]; b++) {
								if (unitLists[z][b] == unitLists[i][a]) {
									for (; b < unitLists[z][50] - 1; b++) {
										unitLists[z][b] = unitLists[z][b + 1];
									}
									unitLists[z][50]--;
									break;
								}
							}
						}
					}
				}
				unitLists[j][a] = unitLists[i][a];
				tileData[unitLists[j][a] + 2929] |= (1 << j);
			}
			unitLists[j][50] = unitLists[i][50];
			lastDirtyLayer = Math.max(i, j);
			// Copying into group 0 also cancels the armed and redraw states and refreshes the
			// stats.
			if (j == 0) {
				armed = false;
				needsRedraw = false;
				refreshUnitStats();
			}
		}
	}

	private void drawSpriteAt(int l, int x, int y) {
		// Sprites from 2095 on exist only in the extended set.
		if (!game.extendedSprites && l >= 2095) {
			return;
		}
		byte ahb = game.frameData[0][l];
		try {
			int b = ahb & 0xff;
			// perspective scaling around clipTop
			if (clipTop > -1000) {
				int atx;
				atx = clipTop
						+ (x
								- clipTop
								- 15
						+ (int) (game.frameData[3][l] & 0xff)
						/ 2)
						* byteTable[dataOffsets[14] + ambientLight]
						/ 100
						- (int) (game.frameData[3][l] & 0xff)
						/ 2 + 15;
				y += (x - clipTop)
						* byteTable[dataOffsets[14] + 32
								+ ambientLight] / 100;
				x = atx;
			}
			int dx = x + (cameraX + 15);
			int dy = y + (cameraY + 10);
			// The scroll offset is not applied when canMove is set.
			if (game.scrollEnabled && !canMove) {
				dx = dx - game.scrollX;
				dy = dy - game.scrollY;
			}
			switch (b) {
			case 43:
				layers[layerIndex].setColor(ColorTable.colors[game.frameData[5][l] & 0xff]);
				fillPaintRect(layers[layerIndex], dx
						+ (game.frameData[1][l] & 0xff), dy
						+ (game.frameData[2][l] & 0xff), (int) (game.frameData[3][l] & 0xff)
						+ dx, dy + (game.frameData[4][l] & 0xff));
				break;
			case 44:
				layers[layerIndex].setColor(ColorTable.colors[game.frameData[5][l] & 0xff]);
				drawRect(layers[layerIndex], dx
						+ (game.frameData[1][l] & 0xff), dy
						+ (game.frameData[2][l] & 0xff), game.frameData[3][l] & 0xff,
						game.frameData[4][l] & 0xff);
				break;
			case 45:
				layers[layerIndex].setColor(ColorTable.colors[game.frameData[5][l] & 0xff]);
				drawTileAt(layers[layerIndex], dx
						+ (game.frameData[1][l] & 0xff), dy
						+ (game.frameData[2][l] & 0xff), game.frameData[3][l] & 0xff,
						game.frameData[4][l] & 0xff);
				break;
			case 46:
				layers[layerIndex].setColor(ColorTable.colors[game.frameData[5][l] & 0xff]);
				drawRect(layers[layerIndex], dx
						+ ((game.frameData[1][l] & 0xff) << 2)
						, dy
						+ ((game.frameData[2][l] & 0xff) << 2)
						, (game.frameData[3][l] & 0xff) << 2,
						(game.frameData[4][l] & 0xff) << 2);
				break;
			default:
				tryRender(
						layers[layerIndex],
						game.images[0][b
								+ (b == 8 && flipX ? 1
										: 0)],
						(int) (game.frameData[1][l] & 0xff),
						(int) (game.frameData[2][l] & 0xff),
						(int) (l >= 1397
								&& l <= 1402 ? flashFrame
								: game.frameData[3][l]
										& 0xff),
						(int) (game.frameData[4][l] & 0xff), dx, dy, 20);
				break;
			}
		} catch (Exception e) {
		}
	}

	private void drawSlotEntry(int v, int v2, int v3, int x, int y) {
		int u2 = byteTable[dataOffsets[currentPlayer * 2 + 95] + byteTable[dataOffsets[currentPlayer * 2 + 96] + comboTable[currentPlayer]] + cursor];
		byte u = byteTable[dataOffsets[93] + u2];
		switch (v) {
		case 0:
			if (cursor > 0)
				if (v2 == 0) {
					placeGroup(v3, x, y);
				} else {
					if (cellFlags[10] >= 0)
						placeUnit(v3, x, y,
								cellFlags[10], -1);
				}
			break;
		case 1:
			if (cursor < unitCount - 1)
				if (v2 == 0) {
					placeGroup(v3, x, y);
				} else {
					if (cellFlags[11] >= 0)
						placeUnit(v3, x, y,
								cellFlags[11], -1);
				}
			break;
		case 2:
			u2 += 63;
			Fonts.readString(x, y, 1, u2);
			break;
		case 3:
			placeGroup(v3 + formationSlots[u2], x, y);
			break;
		case 4:
			Fonts.readNumber(x, y, 1,
					"" + costTable[u + coordOffsets[6]], -1);
			break;
		case 5:
			Fonts.readNumber(x, y, 1, "" + byteTable[u + dataOffsets[61]], -1);
			break;
		// remember the touch area of this element
		case 15:
			int po;
			if (v2 == 0) {
				po = 4;
			} else if (v2 == 1) {
				po = 6;
			} else if (v2 == 2) {
				po = 0;
			} else if (v2 == 3) {
				po = 3;
			} else {
				po = 5;
			}
			bounds[0][po] = x;
			bounds[1][po] = y;
			bounds[2][po] = game.frameData[3][v3];
			bounds[3][po] = game.frameData[4][v3];
			break;
		default:
			break;
		}
	}

	private void scrollGrid(int i, int j) {
		// Shifts the 11 by rowCount+2 effect grid by (i, j). The loop runs in the direction of the
		// shift so each source cell is read before it is overwritten, and cells shifted in from
		// outside become -1.
		for (int a = i >= 0 ? 0 : 10; i >= 0 ? a < 10 + 1 : a >= 0; a += i >= 0 ? 1
				: -1) {
			for (int b = j >= 0 ? 0 : GameScreen.rowCount + 2 - 1; j >= 0 ? b < GameScreen.rowCount + 2
					: b >= 0; b += j >= 0 ? 1 : -1) {
				if (a + i < 0 || b + j < 0 || a + i >= 10 + 1
						|| b + j >= GameScreen.rowCount + 2) {
					effectGrid[b][a] = (byte) (-1);
				} else {
					effectGrid[b][a] = effectGrid[b + j][a + i];
				}
			}
		}
		// Active effects move with the grid; any that leave it are freed by setting entries 1 and
		// 6 to -1.
		for (int w = 0; w < 50; w++) {
			if (effectData[1][w] != -1) {
				effectData[2][w] -= i;
				effectData[3][w] -= j;
				if (effectData[2][w] < 0 || effectData[3][w] < 0
						|| effectData[2][w] >= 10 + 1
						|| effectData[3][w] >= GameScreen.rowCount + 2) {
					effectData[6][w] = (byte) (-1);
					effectData[1][w] = (byte) (-1);
				}
			}
		}
	}

	private void handleSlotAction(int v, int v2, int v3, int x, int y) {
		switch (v) {
		case 0:
			if (tileData[-cursorX + 6868] < 0
					&& findFreeSlot(cursor, -1) >= 0)
				if (v2 == 0) {
					placeGroup(v3, x, y);
				} else {
					if (cellFlags[10] >= 0)
						placeUnit(v3, x, y,
								cellFlags[10], -1);
				}
			break;
		case 1:
			if (tileData[-cursorX + 6868] < 0 && findFreeSlot(cursor, 1) >= 0)
				if (v2 == 0) {
					placeGroup(v3, x, y);
				} else {
					if (cellFlags[11] >= 0)
						placeUnit(v3, x, y,
								cellFlags[11], -1);
				}
			break;
		case 2:
			// the first call stores the text origin, the second one lays the text out
			if (needsRedraw2) {
				if (v2 == 0) {
					cursorX2 = x;
					cursorY2 = y;
				} else {
					deltaX = x - cursorX2;
					deltaY = y - cursorY2;
					battleView.layout(cursorX2, cursorY2, deltaX,
							deltaY, 1, 61 + cursor, 1);
					needsRedraw2 = false;
				}
			}
			if (v2 == 1) {
				battleView.paint(layers[layerIndex]);

				if (FontSettings.scrollHints) {
					// arrows for text beyond the visible lines
					if (battleView.lineCount > battleView.visibleLines + battleView.scrollOffset) {
						placeGroup(1999, 87, cursorY2 - 16);
					}
					if (battleView.scrollOffset > 0) {
						placeGroup(1998, 145, cursorY2 - 16);
					}
				}
			}
			break;
		case 3:
			if (v2 == 0) {
				placeGroup(v3 + cursor, x, y);
			} else {
				if ((map.availableMask & (1L << cursor)) == 0)
					placeGroup(v3, x, y);
				else if ((map.readyMask & (1L << cursor)) != 0)
					if (tileData[-cursorX + 6868] < 0)
						placeGroup(v3 + 1, x, y);
			}
			break;
		case 4:
			Fonts.readNumber(x, y, 1,
					"" + costTable[coordOffsets[7] + cursor], -1);
			break;
		case 5:
			if (tileData[-cursorX + 6868] >= 0) {
				if (v2 == 0) {
					placeGroup(v3, x, y);
				} else {
					// Bar width is 34 pixels times current over maximum; a maximum of zero would
					// divide by zero.
					flashFrame = 34 * tileData[-cursorX + 6565] / tileData[-cursorX + 6767];
					drawSpriteAt(v3, x, y);
				}
			}
			break;
		// remember the touch area of this element
		case 15:
			if (v2 == 0) {
				v = 4;
			} else if (v2 == 1) {
				v = 6;
			} else if (v2 == 2) {
				v = 0;
			} else if (v2 == 3) {
				v = 3;
			} else {
				v = 5;
			}
			bounds[0][v] = x;
			bounds[1][v] = y;
			bounds[2][v] = game.frameData[3][v3];
			bounds[3][v] = game.frameData[4][v3];
			if (FontSettings.scrollHints) {
				// touch areas of the text scroll arrows
				if (battleView.lineCount > battleView.visibleLines + battleView.scrollOffset) {
					bounds[0][8] = 7 * 8 + 6;
					bounds[1][8] = cursorY2 - 25 - 10;
					bounds[2][8] = 50;
					bounds[3][8] = 45;
				}
				if (battleView.scrollOffset > 0) {
					bounds[0][2] = 15 * 8;
					bounds[1][2] = cursorY2 - 25 - 10;
					bounds[2][2] = 50;
					bounds[3][2] = 45;
				}
			}
			break;
		default:
			break;
		}
	}
}
