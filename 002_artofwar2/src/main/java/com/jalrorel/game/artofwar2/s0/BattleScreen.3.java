package com.jalrorel.game.artofwar2.s0;

import com.jalrorel.game.artofwar2.Assets;
import com.jalrorel.game.artofwar2.BaseActivity;
import com.jalrorel.game.artofwar2.Graphics;
import com.jalrorel.game.artofwar2.RecordStore;
import java.io.DataOutputStream;
import java.lang.reflect.Array;
import java.util.Hashtable;

public final class BattleScreen
{
	static final byte ACTION_NONE;
	static final byte ACTION_ATTACK;
	
	private static String checkedMark;
	private static String ampersand;
	public static long elapsedTime;
	private static final byte[] extraBytesA;
	public static String deviceModel;
	public static String deviceVersion;
	public static String deviceVendor;
	public static int deviceFlags;
	static byte[] headerVendorKey;
	static byte[] headerSdkKey;
	static byte[] headerCldcKey;
	static byte[] headerMidpKey;
	public static Hashtable levelTimes;
	byte heroFace;
	byte attackPower;
	byte heroStep;
	short effectId;
	short mode;
	boolean needsRedraw;
	int currentState;
	boolean busy;
	boolean needsRedraw2;
	int currentLevel;
	int cursor;
	int actionPoints;
	int actionSource;
	int actionTime;
	int actionCharge;
	int animFrame2;
	int gridY;
	BattleAi map;
	int bonusCount;
	int cellCount;
	boolean armed;
	private int bitPos;
	private int bitCount;
	private long bitBuffer;
	private DataOutputStream outStream;
	int tick;
	int attemptCount;
	int bonusIndex;
	int difficulty;
	boolean blinkOn;
	boolean paused;
	byte effectStep;
	byte animState;
	byte animOffsetX;
	byte animFrame3;
	byte[] bonus = new byte[2];
	private boolean flipX;
	private String messageText;
	private String pendingText;
	private int dialogType;
	private boolean confirmFlag;
	private boolean cancelFlag;
	private int defaultMode;
	private boolean autoRepeat;
	private byte dialogPrevState;
	public int chapter;
	private Object levelKey;
	public int cursorSize;
	GameScreen game;
	private byte[] byteTable;
	private short[] dataOffsets;
	private byte[] tileData;
	private byte[][] unitLists;
	private short[][] cellFlags3;

	// Compares an application property with the decoded stored value and records the outcome in the table
	static int checkSaveSlot(BaseActivity activity, Hashtable hashtable, String settingKey, int keyIndex)
	{
		int i = nextSeed();
		String stored = null;
		try
		{
			String vendorKey = new String(headerVendorKey);
			String vendor = activity.getProperty(vendorKey);
			stored = (String)GameConfig.settings.get(settingKey);
			String expected = new String(Crypto.decode(stored, keyIndex, false));
			if (!vendor.equals(expected))
			{
				if (activity.getProperty(new String(headerSdkKey)).equals(expected))
					hashtable.put(vendorKey, "" + -i);
			}
			else
			{
				hashtable.put(vendorKey, "" + i);
				if (activity.getProperty(new String(headerCldcKey)).equals(""))
					hashtable.put(vendorKey, "");
				else
					hashtable.put(vendorKey, "");
				if (activity.getProperty(new String(headerMidpKey)).equals(""))
					hashtable.put(vendorKey, "");
				else
				{
					hashtable.put(vendorKey, "");
				}
			}
		}
		catch (Exception e)
		{
			if (stored == null)
			{
				i = -i;
				hashtable.put(new String(headerVendorKey), "" + i);
			}
		}
		return i;
	}

	public static final String emptyIfUnset(String s)
	{
		String result = "";
		for (int i = 0; i < (s == null ? 2 : 1); i++)
			if (isTampered())
			{
				result = "";
				if (!"".equals(s))
					return "";
			}
		return result;
	}

	// Stores the data prefixed by its two-byte length; returns null on success
	private static String buildRecord(byte[] data, int slot)
	{
		String result = "";
		try
		{
			int length = data.length;
			byte[] record = new byte[length + 2];
			record[0] = (byte)(length >> 8 & 0xFF);
			record[1] = (byte)(length & 0xFF);
			System.arraycopy(data, 0, record, 2, length);
			String key = "" + slot;
			try
			{
				RecordStore.delete(key);
			}
			catch (Exception e)
			{
			}
			try
			{
				RecordStore.open(key, true).addRecord(record, 0, record.length);
				result = null;
			}
			catch (Assets assets)
			{
				result = Fonts.texts[1][47];
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}

	private void handleCommand(byte b)
	{
		switch (byteTable[(dataOffsets[83] + b)])
		{
		case -8:
			Keys.soundEnabled = !Keys.soundEnabled;
			if (Keys.soundEnabled)
				game.enableSound();
			else
				game.pauseSound();
			break;
		case -9:
			byte b2 = (byte)((game.productY + 1) % 3);
			while ((b2 > game.maxProductY) || (b2 < game.minProduct))
			{
				b2 = (byte)(b2 + 1);
				b2 = (byte)(b2 % 3);
			}
			setLevel(game.productY, b2);
			saveGame();
			break;
		case -14:
			if (actionCharge < 0)
			{
				mode = (short)animFrame2;
				game.gameState = 1;
				animState = 4;
				busy = false;
			}
			else
			{
				switchScreen(actionCharge, false);
				cursor = animFrame2;
			}
			
			break;
		case -12:
			if (actionSource < 0)
			{
				mode = (short)actionTime;
				game.gameState = 1;
				animState = 4;
				busy = false;
			}
			else
			{
				switchScreen(actionSource, false);
				cursor = actionTime;
			}

			break;
		default:
			break;
		}
	}

	private void markDirtyTiles(int x0, int y0, int x1, int y1)
	{
		clearRow(0);
		for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
			for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
				if ((cellFlags3[y][x] <= game.activePlayer * 50) || (cellFlags3[y][x] > (game.activePlayer + 1) * 50) || (tileData[(cellFlags3[y][x] + 1616)] <= 0))
					continue;
				else
				{
					unitLists[0][unitLists[0][50]] = (byte)cellFlags3[y][x];
					tileData[(cellFlags3[y][x] + 2929)] = (byte)(tileData[(cellFlags3[y][x] + 2929)] | 0x1);
					unitLists[0][50] = (byte)(unitLists[0][50] + 1);
				}
		needsRedraw = false;
		armed = false;
		refreshUnitStats();
	}

	private void drawUnitTiles(int unit, int type, int offsetX, int offsetY, boolean flipX)
	{
		this.flipX = flipX;
		byte mask = 7;
		for (int bit = 0; bit < 3; bit++)
			mask |= 1 << byteTable[(dataOffsets[54 + (tileData[(unit + 2828)] >> bit & 1)] + bit)];
		for (int idx = game.frameTable[8][type]; idx <= game.frameTable[9][type]; idx++)
		{
			if ((1 << game.partTable[13][idx] & mask) == 0)
				continue;
			int scaleFactor = game.frameTable[10][idx];
			byte variantIdx = byteTable[(dataOffsets[53] + game.partTable[13][idx])];
			if (variantIdx > 0)
			{
				if (tileData[(unit + 2323)] == 17)
					continue;
				scaleFactor += (tileData[(404 + unit + variantIdx * 101)] - tileData[(404 + unit)]);
			}
			if (game.partTable[12][idx] == 0)
				drawSpriteAt(scaleFactor, offsetX + game.partTable[10][idx], offsetY + game.partTable[11][idx]);
			else if (game.partTable[12][idx] == 1)
				placeGroup(scaleFactor, offsetX + game.partTable[10][idx], offsetY + game.partTable[11][idx]);
			else if (game.partTable[13][idx] <= 2)
				placeUnit(scaleFactor, offsetX + game.partTable[10][idx], offsetY + game.partTable[11][idx], game.unitBase + unit, -1);
			else if (tileData[(2525 + unit + variantIdx * 101)] <= game.frameTable[6][scaleFactor] - game.frameTable[5][scaleFactor])
			{
				mask = (byte)(~(1 << byteTable[(dataOffsets[54] + (game.partTable[13][idx] - 3))]) & mask);
				placeUnit(scaleFactor, offsetX + game.partTable[10][idx], offsetY + game.partTable[11][idx], tileData[(2525 + unit + variantIdx * 101)], -1);
			}
		}
		this.flipX = false;
	}

	private static void drawTileAt(Graphics graphics, int x, int y, int w, int h)
	{
		graphics.drawTile(x, y, w, h + 0);
	}

	private void loadSlots(Crypto crypto) throws Crypto
	{
		showDialog(null, Fonts.texts[1][44], ACTION_ATTACK, false, false, 1, true, true);
		GameConfig.pause(500L);
		String str = "";
		for (int i = 0; i < extraBytesA.length; i++)
		{
			if (extraBytesA[i] != 0)
			{
				if (crypto.loadSlot(i))
					str = new StringBuilder().append(str).append(ampersand).append("").append(Fonts.texts[3][(i == 0 ? 37 : 38)]).append("").toString();
				extraBytesA[i] = 0;
				saveGame();
			}
		}
		if (str.length() < 1)
			str = Fonts.texts[3][43];
		else
			str = Fonts.texts[3][36] + str;
		showDialog(null, str, ACTION_ATTACK, false, true, 10, false, true);
	}

	private void saveSlots(Crypto crypto, boolean store)
	{
		try
		{
			if (store)
			{
				showDialog(null, Fonts.texts[1][44], ACTION_ATTACK, false, false, 1, true, true);
				GameConfig.pause(500L);
				crypto.storeSlots(extraBytesA);
				extraBytesA[1] = 0;
				extraBytesA[0] = 0;
				saveGame();
				flushState();
			}
			byte[] slotFlags = crypto.getSlotFlags(false);
			int count = 0;
			for (int i = 0; i < slotFlags.length; i++)
				if (slotFlags[i] == 1)
					count++;
			String first = new StringBuilder().append("").append(Fonts.texts[3][37]).append("").append(slotFlags[0] == 1 ? checkedMark : "").toString();
			String second = new StringBuilder().append("").append(Fonts.texts[3][38]).append("").append(slotFlags[1] == 1 ? checkedMark : "").toString();
			showDialog(Fonts.texts[3][35] + "" + count + "" + Crypto.slotTotal, first + ampersand + ampersand + second, ACTION_ATTACK, false, true, 10, false, true);
		}
		catch (Crypto e)
		{
			showDialog(Fonts.texts[3][18], e.getMessage(), ACTION_ATTACK, false, true, 10, false, true);
		}
	}

	private void showDialog(String title, String text, int dialogType, boolean confirmFlag, boolean cancelFlag, int style, boolean redrawNow, boolean autoRepeat)
	{
		if ((game.gameState == 0) && (currentState == ACTION_NONE))
			flushState();
		String caption = title;
		String message;
		if (style == 14)
		{
			try
			{
				if ((GameConfig.registration != null) && (GameConfig.registration[2] != null) && (Validator.check(GameConfig.registration[2], GameConfig.registration[3] + GameConfig.getDeviceKey())))
				{
					GameConfig.cachedText = null;
					message = GameConfig.decodeText(GameConfig.readText(GameScreen.messageKeys[1], true));
				}
				else
					message = GameConfig.decodeText(GameConfig.readText(GameScreen.messageKeys[2], true));
				// The caption is only replaced when the message itself could be loaded
				try
				{
					caption = GameConfig.readText(GameScreen.messageKeys[0], true);
					confirmFlag = false;
					cancelFlag = true;
				}
				catch (Exception e)
				{
				}
			}
			catch (Exception e)
			{
				message = text;
			}
			style = 2;
		}
		else
		{
			message = text;
			caption = title;
		}
		messageText = message;
		pendingText = caption;
		this.dialogType = dialogType;
		this.confirmFlag = confirmFlag;
		this.cancelFlag = cancelFlag;
		defaultMode = BattleAi.simpleDialogs ? 2 : style;
		this.autoRepeat = autoRepeat;
		dialogPrevState = game.gameState;
		needsRedraw2 = true;
		animState = 4;
		if ((defaultMode == 1) && (Keys.soundEnabled))
		{
			game.pauseSound();
			Thread.yield();
		}
		game.gameState = 0;
		switchScreen(ACTION_NONE, true);
		if (redrawNow)
		{
			render();
			game.refresh();
		}
	}

	private void setUserInfo(String vendor, String model, String version, int flags)
	{
		if ((GameConfig.smsEnabled) && (vendor != null) && (model != null) && (version != null))
		{
			deviceModel = model;
			deviceVersion = version;
			deviceVendor = vendor;
			deviceFlags = flags;
			showDialog(null, deviceVendor, ACTION_ATTACK, true, true, 3, false, true);
			game.pendingAction = -1;
		}
	}

	private void setSavedCursor(short savedCursor)
	{
		effectId = savedCursor;
		heroFace = animOffsetX;
		attackPower = animFrame3;
		heroStep = 0;
	}

	// Packs the values into the output stream, shift bits each
	private void writeBits(boolean[] flags, byte[] bytes, short[] shorts, int[] ints, int shift, int start, int count, int bias)
	{
		try
		{
			for (bitPos = start; bitPos < start + count; bitPos++)
			{
				bitBuffer <<= shift;
				bitCount += shift;
				if (flags != null)
				{
					if (flags[bitPos] != false)
						bitBuffer = (bitBuffer + 1L);
				}
				else if (bytes != null)
					bitBuffer = (bitBuffer + (bytes[bitPos] + bias));
				else if (shorts != null)
					bitBuffer = (bitBuffer + (shorts[bitPos] + bias));
				else if (ints != null)
					bitBuffer = (bitBuffer + (ints[bitPos] + bias));
				if ((bitCount >= 32) || (bitPos == start + count - 1))
					while (bitCount >= 8)
					{
						outStream.write((int)(bitBuffer >> bitCount - 8));
						bitCount = (bitCount - 8);
					}
			}
		}
		catch (Exception e)
		{
		}
	}

	private boolean loadLevel(int seed)
	{
		if (GameConfig.adSlotEnabled)
			SlideshowLoader.reset();
		elapsedTime = nextSeed() << 1;
		long[] times = (long[])levelTimes.get(levelKey);
		if (seed > times[2])
			chapter += (seed + 14);
		else
			chapter += -5;
		if (seed <= 6)
			game.loadResource("" + seed);
		else
			if (!loadMapData(seed))
				return false;
		times = (long[])levelTimes.get(levelKey);
		times[cursorSize] += chapter;
		GameConfig.collectGarbage();
		gridY = 0;
		int firstValue = readBits(1);
		boolean success = false;
		try
		{
			byte b = (byte)firstValue;
			if (b >= 0)
			{
				game.loadResource("" + b);
				gridY = 0;
				loadMap();
				game.loadResource("" + seed);
				gridY = 1;
			}
			else
				loadMap();
			int unitCount = readBits(1);
			int[] arrayLengths = new int[] { 4, 51 };
			byte[][] units = (byte[][])Array.newInstance(Byte.TYPE, arrayLengths);
			units[0][50] = 0;
			for (int i1 = 0; i1 < unitCount; i1++)
			{
				int unitType = readBits(1);
				int cellX = readBits(1);
				int cellY = readBits(1);
				int group = readBits(1);
				if ((cellX < 0) || (cellY < 0) || (cellX >= map.width) || (cellY >= map.mapHeight))
					continue;
				if (blinkOn)
					if (unitType >= 15)
						cellFlags3[cellY][cellX] = (short)(1001 + (unitType - 15) / 10 * 100 + (unitType - 15) % 5 * 20);
					else
						spawnUnit((byte)unitType, cellX, cellY, unitType / 8, group, true);
				if ((unitType < 15) && (unitType / 8 == game.previousState))
				{
					units[0][units[0][50]] = (byte)unitType;
					units[1][units[0][50]] = (byte)cellX;
					units[2][units[0][50]] = (byte)cellY;
					units[3][units[0][50]] = (byte)group;
					units[0][50] = (byte)(units[0][50] + 1);
				}
			}
			for (int i1 = 0; i1 < 2; i1++)
				for (int i2 = 0; i2 < 3; i2++)
				{
					map.spawnAreas[i1][i2][20] = (byte)readBits(1);
					for (int i3 = 0; i3 < map.spawnAreas[i1][i2][20]; i3++)
						for (int i4 = 0; i4 < 4; i4++)
							map.spawnAreas[i1][i2][(i3 * 4 + i4)] = (byte)readBits(1);
				}
			byte[] group0 = map.pathLengths[0];
			byte[] group1 = map.pathLengths[1];
			byte[] group2 = map.pathLengths[2];
			group2[50] = 0;
			group1[50] = 0;
			group0[50] = 0;
			for (int i1 = 0; i1 < units[0][50]; i1++)
			{
				byte side = byteTable[(dataOffsets[109] + units[0][i1])];
				int i2;
				// Assign the unit to the group of the first area that contains it
				for (i2 = 0; i2 < map.spawnAreas[side][units[3][i1]][20]; i2++)
					if ((units[1][i1] >= map.spawnAreas[side][units[3][i1]][(i2 * 4)]) && (units[2][i1] >= map.spawnAreas[side][units[3][i1]][(i2 * 4 + 1)]) && (units[1][i1] < map.spawnAreas[side][units[3][i1]][(i2 * 4)] + map.spawnAreas[side][units[3][i1]][(i2 * 4 + 2)]) && (units[2][i1] < map.spawnAreas[side][units[3][i1]][(i2 * 4 + 1)] + map.spawnAreas[side][units[3][i1]][(i2 * 4 + 3)]))
					{
						map.pathLengths[units[3][i1]][map.pathLengths[units[3][i1]][50]] = units[0][i1];
						map.pathLengths[units[3][i1]][50] = (byte)(map.pathLengths[units[3][i1]][50] + 1);
						break;
					}
				if ((side == 1) && (blinkOn) && (i2 >= map.spawnAreas[side][units[3][i1]][20]))
					tileData[(i1 + 6666 + game.previousState * 50 + 1)] = 3;
			}
			for (int i1 = 0; i1 < 3; i1++)
			{
				map.areaRects[i1][40] = (byte)readBits(1);
				for (int i2 = 0; i2 < map.areaRects[i1][40]; i2++)
					for (int i3 = 0; i3 < 4; i3++)
						map.areaRects[i1][(i2 * 4 + i3)] = (byte)readBits(1);
			}
			for (int i1 = 0; i1 < 3; i1++)
			{
				map.extraAreaRects[i1][40] = (byte)readBits(1);
				for (int i2 = 0; i2 < map.extraAreaRects[i1][40]; i2++)
					for (int i3 = 0; i3 < 4; i3++)
						map.extraAreaRects[i1][(i2 * 4 + i3)] = (byte)readBits(1);
			}
			for (int i1 = 0; i1 < 3; i1++)
			{
				map.zoneCounts[i1] = (byte)readBits(1);
				int cellTotal = readBits(1);
				for (int i3 = 0; i3 < cellTotal; i3++)
					map.rangeCells[i1][i3] = (byte)readBits(1);
				for (int i3 = 0; i3 < map.zoneCounts[i1] + 1; i3++)
					map.rangeBounds[i1][i3] = (byte)readBits(1);
			}
			for (int i1 = 0; i1 < 3; i1++)
			{
				map.queueSlots[i1][8] = (byte)readBits(1);
				for (int i2 = 0; i2 < map.queueSlots[i1][8]; i2++)
					for (int i3 = 0; i3 < 2; i3++)
						map.queueSlots[i1][(i2 * 2 + i3)] = (byte)readBits(1);
			}
			for (int i1 = 0; i1 < 3; i1++)
			{
				map.markerRects[i1][8] = (byte)readBits(1);
				for (int i2 = 0; i2 < map.markerRects[i1][8]; i2++)
					for (int i3 = 0; i3 < 4; i3++)
						map.markerRects[i1][(i2 * 4 + i3)] = (byte)readBits(1);
			}
			map.scoreValue = readBits(1);
			for (int i1 = 0; i1 < map.scoreValue; i1++)
				for (int i2 = 0; i2 < 6; i2++)
					map.eventTable[i2][i1] = (byte)readBits(1);
			if (seed > 6)
			{
				int firstCount = readBits(2);
				int secondCount = readBits(2);
				for (int i3 = 0; i3 < firstCount + 1; i3++)
					byteTable[(dataOffsets[139] + 32 + i3)] = (byte)(readBits(1) + 95);
				for (int i3 = 0; i3 < firstCount; i3++)
					byteTable[(dataOffsets[140] + 32 + i3)] = (byte)readBits(1);
				for (int i3 = 0; i3 < secondCount; i3++)
					byteTable[(dataOffsets[141] + 95 + i3)] = (byte)readBits(1);
			}
			success = true;
		}
		catch (Exception e)
		{
		}
		return success;
	}
}
