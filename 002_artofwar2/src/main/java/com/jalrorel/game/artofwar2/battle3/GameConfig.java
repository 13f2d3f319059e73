/*
 * Keeps the game's configuration as static state: a Hashtable of string properties read from
 * colon-separated resource lines, plus fields derived from it such as IDs, SMS and billing
 * settings and the TextLayout text tables. setPlatform must come first, because property
 * indirection, openStream and the first loadProperties call all use platform. loadAll fills
 * properties and the text tables, and init then reads SMS and billing values from those
 * properties. A property value that starts with the "JADPRP-" prefix is resolved through the
 * platform's application properties on every lookup. The rest are string, stream and text-wrapping
 * helpers used by that loading.
 */
package com.jalrorel.game.artofwar2.battle3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class GameConfig {
	private static final byte[] EMPTY_BYTES = { };
	/**
	 * Set by setPlatform and cleared by clearPlatform; while it is null, openStream returns null
	 * and prefixed property lookups yield null.
	 */
	protected static aow2 platform = null;
	public static String phoneNumber = null;
	public static String version = "1.0.0";
	public static String versionLabel;
	
	public static String marketUrl = null;
	public static String storeLink = null;
	public static boolean billingEnabled = false;
	public static boolean smsEnabled = false;

	public static String supportUrl = null;
	public static String smsTariff = null;
	
	/** Parsed SMS parameters: operator code, destination, text, time (see parseSmsConfig) */
	public static String[] unlockSmsParams = null;
	/**
	 * Same four-slot layout as unlockSmsParams; when it is non-null, init also reads the credits
	 * count.
	 */
	public static String[] addSmsParams = null;
	
	static {
		versionLabel = version;
	}

	public static String gameId = null;
	public static String provId = null;
	public static String langId = null;
	public static String prodId = null;
	public static String portId = null;
	/**
	 * Stays 1 unless init, with addSmsParams parsed, decodes ADDCRD to a number; a failed decode
	 * or parse keeps the previous value.
	 */
	public static int credits = 1;
	public static boolean trialMode = false;
	public static boolean adsEnabled = false;

	/**
	 * A property value starting with this text names an application property; getProperty strips
	 * the prefix and trims the rest before the lookup.
	 */
	private static String jadPrefix = "JADPRP-";

	/**
	 * Keys are mostly Strings, but loadProperties also seeds platform and GameLoop.marker as keys,
	 * and it hands this same table to BattleScreen.cacheTable.
	 */
	public static final Hashtable properties = new Hashtable();
	public static final byte[] sprtKey = { };
	public static final byte[] unlockKey = { };
	private static final byte[] defaultSupportUrl = { };
	private static byte[] phoneProperty = { };
	public static String[] parsedConfig = null;
	public static byte[] keyBytes = { };
	public static String userAgent = null;

	
	/**
	 * Goes through getProperty, so prefixed values are resolved first; returns defaultVal when the
	 * value is missing or is not an integer, e.g. "12" gives 12 and "abc" gives defaultVal. A key
	 * that is the same String object as settingKeys[3] also resets the HUD counter, and errors
	 * there are ignored.
	 */
	public static int getInt(String key, int defaultVal) {
		try {
			if (key == BattleAi.settingKeys[3]) {
				platform.game.hud.counter = 0;
			}
		} catch (Exception e) {
		}
		String value = getProperty(key);
		try {
			if (value != null) {
				defaultVal = Integer.parseInt(value);
			}
		} catch (Exception e) {}
		return defaultVal;
	}
	
	public static final DataInputStream wrapStream(InputStream stream) {
		// With BUFRD on, the whole stream is copied into memory in 1024-byte chunks so later reads
		// come from a byte array; a read error ends the copy and keeps what was read so far.
		if (getBoolean("BUFRD", false)) {
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				int readed = 0;
				do {
					readed = stream.read(buffer);
					if (readed != -1) {
						baos.write(buffer, 0, readed);
					}
				} while (readed != -1);
			} catch (IOException e) {
			}
			stream = new ByteArrayInputStream(baos.toByteArray());
		}
		return new DataInputStream(stream);
	}
	
	/**
	 * In utf8 mode it reads one length-prefixed record with readUTF, which throws EOFException at
	 * the end. Otherwise it collects bytes up to a carriage return, casting each byte straight to
	 * char without UTF-8 decoding.
	 */
	public static final String readLine(DataInputStream stream, boolean utf8) throws IOException {
		String line = null;
		if (utf8) {
			line = stream.readUTF();
		} else {
			StringBuffer buffer = new StringBuffer();
			try {
				for (byte currChar = 0; currChar != (byte) 0xD;) {
					currChar = stream.readByte();
					if (currChar != (byte) 0xD) {
						buffer.append((char) currChar);
					}
				}
				// Skips the one byte that follows the carriage return, taken to be the line feed
				// of a CRLF pair.
				stream.readByte();
			} catch (Exception e) {
			}
			// End of stream and other errors only end the line; null comes back only when no
			// character was collected, so a blank line also stops the read loops in loadProperties
			// and loadAll.
			if (buffer.length() > 0) {
				line = buffer.toString();
			}
		}
		return line;
	}

	public static String getProperty(String key) {
		String result = (String) properties.get(key);
		// Example: the value "JADPRP- Foo " leads to platform.getAppProperty("Foo"); any
		// Throwable, such as a null platform, gives null.
		if (result != null && result.startsWith(jadPrefix)) {
			try {
				result = platform.getAppProperty(result.substring(jadPrefix.length())
						.trim());
			} catch (Throwable t) {
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * A null source gives null, a null substr returns the source unchanged and a null replacement
	 * deletes each match. After every replacement the search restarts from index 0, e.g. ("a-b-c",
	 * "-", "+") gives "a+b+c".
	 */
	public static String replaceAll(String source, String substr, String replacement) {
	    if (source == null) {
	        return null;
	    }
	    if (substr == null) {
	        return source;
	    }
	    if (replacement == null) {
	        replacement = ""; // avoid NPEs
	    }

	    // perform replacements
	    String nw = source;
	    try {
	    	while (true) {
		        int index = nw.indexOf(substr);
		        if (index < 0) {
		            break;
		        }
		        nw = nw.substring(0, index) + replacement + nw.substring(index + substr.length());
	    	}
	    } catch (Exception e) {
		}
	    return nw;
	}
	
	public static final String decodeUtf(byte[] utfBlock, boolean addUtfLen) {
		if (utfBlock == null) {
			return "";
		}
		byte[] rawBytes = utfBlock;
		// readUTF expects a two-byte big-endian length first, so when addUtfLen is false that
		// prefix is built from the block length, e.g. 5 bytes gets 0x00 0x05. When it is true the
		// block must already carry the prefix. A malformed block yields null.
		if (!addUtfLen) {
			char len = (char) utfBlock.length;
			rawBytes = new byte[utfBlock.length + 2];
			rawBytes[0] = (byte) ((len >> 8) & 0xFF);
			rawBytes[1] = (byte) (len & 0xFF);
			// array copy
			System.arraycopy(utfBlock, 0, rawBytes, 2, utfBlock.length);
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(rawBytes);
		DataInputStream dis = new DataInputStream(bais);
		String reuslt = null;
		try {
			reuslt = dis.readUTF();
		} catch (IOException e) {
		}
		return reuslt;
	}

	/**
	 * Breaks text into lines whose font.getTextWidth fits width, with '&' turned into a line
	 * break. l0 is the start of the current line and l1 the end of the last break accepted. A
	 * width of 0 or less returns an empty Vector, and an exception keeps the lines made so far.
	 */
	public static Vector wrapText(int width, String sourceText, BitmapFont font) {
		char[] wrapChars = new char[] {};
		sourceText = sourceText.replace('&', '\n');
		Vector lines = new Vector();
		if (width > 0) {
			try {
				int l0, l1 = -1;
				boolean lf = false;
				do {
					// After a hard break the next line starts at the break character itself
					// instead of skipping a separator, and l1 is set below l0 so the line again
					// counts as having no accepted word.
					if (lf) {
						lf = false;
						l0 = l1;
						l1--;
					} else {
						// Skips the space or newline that ended the previous line.
						l0 = l1 + 1;
					}
					while (true) {
						int n1 = sourceText.indexOf(" ", l1 + 1);
						if (n1 == -1) {
							n1 = sourceText.length();
						}
						int n2 = sourceText.indexOf("\n", l1 + 1);
						if (n2 == -1) {
							n2 = sourceText.length();
						}
						if (n2 < n1) {
							n1 = n2;
						}
						if (font.getTextWidth(sourceText.substring(l0, n1)) > width) {
							// Even the first word does not fit, so it breaks mid-word. Example: at
							// 10 px per char and width 30, nwrap stops at 3 because "abc" is not
							// under 30; the line is "ab" and the next starts at 'c'. wrapChars is
							// empty, so the backward search below never moves the break.
							if (l1 < l0) {
								int nwrap = 0;
								for (; l0 + nwrap < sourceText.length()
										&& font.getTextWidth(sourceText
												.substring(l0, l0 + nwrap)) < width; nwrap++) {
								}
								String sub = sourceText.substring(l0, l0
										+ nwrap - 1);
								for (int j = nwrap - 1; j > 0; j--) {
									for (int k = 0; k < wrapChars.length; k++) {
										if (sub.charAt(j - 1) == wrapChars[k]) {
											nwrap = ++j;
											j = 0;
											k = wrapChars.length;
										}
									}
								}
								l1 = l0 + nwrap - 1;
								lf = true;
							}
							break;
						}
						l1 = n1;
						// A newline or the end of text closes the line even if more would fit.
						if (n1 == n2 || n1 == sourceText.length()) {
							break;
						}
					}
					lines.addElement(sourceText.substring(l0, l1));
				} while (l1 < sourceText.length());
			} catch (Exception e) {
			}
		}
		return lines;
	}

	public static void init() {
		// The SMS settings are read only when this count property is above 0.
		smsEnabled = getInt(new String(new byte[] { }), 0) > 0;
		if (smsEnabled) {
			phoneNumber = getPhoneNumber();
			if (phoneNumber != null && phoneNumber.startsWith("+")) {
				// The leading '+' is removed so prefix matching against operator codes in
				// parseSmsConfig and parseConfig works on bare digits.
				phoneNumber = phoneNumber.substring(1);
			}
			smsTariff = getNonBlank("TAFSMS");
			unlockSmsParams = parseSmsConfig(getProperty("UNLKS"), phoneNumber);
			if (unlockSmsParams != null) {
				// Slot 2 is the message text; its "[USER_AGENT]" placeholder gets the SMSUA
				// property.
				unlockSmsParams[2] = replaceAll(unlockSmsParams[2],
						"[USER_AGENT]", getProperty("SMSUA"));
			}
			addSmsParams = parseSmsConfig(getProperty("ADDMS"), phoneNumber);
			if (addSmsParams != null) {
				addSmsParams[2] = replaceAll(addSmsParams[2], "[USER_AGENT]",
						getProperty("SMSUA"));
				try {
					credits = Integer.parseInt(new String(Achievements.decode(
							getProperty("ADDCRD"),
							GameLoop.threadPriority,
							false)));
				} catch (Exception e) {
				}
				TextLayout.textTable[3][34] = replaceAll(
						TextLayout.textTable[3][34], "", credits + "");
			}
		}
		billingEnabled = getBoolean(new String(new byte[] { }), false);
		if (billingEnabled) {
			supportUrl = buildSupportUrl();

			marketUrl = getNonBlank("");

			// A URL without one of the two accepted prefixes is stored back as an
			// application-property reference and read again, so the final value comes from the
			// application property the raw value names.
			if (marketUrl != null
					&& !marketUrl.startsWith(new String(BattleScreen.probeBytes13))
					&& !marketUrl.startsWith("market:")) {
				putProperty("", jadPrefix + marketUrl);
				marketUrl = getNonBlank("");
			}

			storeLink = marketUrl;

			adsEnabled = getBoolean("SSAD", false);
			if (!BattleScreen.isTampered()
					&& getBoolean("HCOC", false) && addSmsParams != null) {
				String softId = new String(EMPTY_BYTES);
				String pincode = getProperty(softId) == null ? null
						: new String(Achievements.decode(getProperty(softId),
								GameLoop.threadPriority, false));
				// The entry is read, then removed, so the decoded value is passed to
				// Achievements.launch but not kept in properties.
				GameConfig.properties.remove(softId);
				Achievements.launch(GameConfig.platform,
						new String[] {}, new String[] { },
						langId, new String(unlockKey), gameId,
						getBoolean("", false),
						getBoolean("HCOCL", false), 2,
						pincode);
				// While Achievements reports active, no support URL is offered.
				if (Achievements.active) {
					supportUrl = null;
				}
			}
		}
		// parsedConfig stays as it was, null by default, when decoding or parsing fails.
		try {
			parsedConfig = parseConfig(getNonBlank(new String(new byte[] { })));
		} catch (Exception e) {
		}
	}

	public static void sleep(long millis) {
		// Sleeps for at least 3 ms, e.g. 0 becomes 3; an interrupt just ends the sleep early.
		if (millis < 3) {
			millis = 3;
		}
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Call once before loading: the cast below needs GameLoop.marker to still hold a byte array,
	 * and after this call it holds a String.
	 */
	public static void setPlatform(aow2 platform) {
		GameConfig.platform = platform;
		GameLoop.marker = new String(((byte[])(byte[]) GameLoop.marker));
		userAgent = new String(keyBytes);
	}

	public static void putProperty(String key, String value) {
		properties.put(key, value);
	}

	public static void loadProperties(String confPath, boolean isUtf8, String sufffix)
			throws IOException {
		// Both flags come from the same test, so they are always equal: fill mode stores every
		// line until the first global key, and otherwise only global keys that end in the suffix
		// are stored, with the suffix removed.
		boolean fillMode = "".equals(sufffix);
		boolean noSufffixMode = "".equals(sufffix);
		// The first load seeds two entries; platform is used as a Hashtable key, so it must not be
		// null here.
		if (properties.size() == 0) {
			properties.put(platform,new String(BattleScreen.probeBytes15));
			properties.put(GameLoop.marker,GameLoop.counters);
			BattleScreen.cacheTable = properties;
		}
		DataInputStream stream = wrapStream(GameConfig
				.openStream(confPath));
		if(stream!=null){
        try {
			for (String rawLine; (rawLine = readLine(stream, isUtf8)) != null;) {
				int commaPos = rawLine.indexOf(':');
				if (commaPos > -1) {
					String key = rawLine.substring(0, commaPos);
					// The value starts two characters after the colon, skipping the colon and one
					// space, e.g. "NAME: Bob" gives key "NAME" and value "Bob".
					String value = rawLine.substring(commaPos + 2,
							rawLine.length());
					// Global keys have 'T' first and '_' third, e.g. "TX_HELLO".
					boolean isGlobal = key.charAt(0) == 'T' && key.charAt(2) == '_';
					if (!fillMode) {
						if (!isGlobal) {
							continue;
						}
						if (!noSufffixMode) {
							if (!key.endsWith(sufffix)) {
								continue;
							}
							// Example: suffix "_EN" turns "TX_HELLO_EN" into "TX_HELLO".
							key = key.substring(0, key.length() - sufffix.length());
						}
					} else {
						if (isGlobal) {
							// Global keys mark the end of the common section, so fill mode stops
							// reading there.
							break;
						}
					}
					putProperty(key, value);
				}
			}
		} catch (EOFException e) {
        } finally {
			if (stream != null) {
				stream.close();
			}
		}
    }
	}

	/**
	 * Only "true", "TRUE" and "1" count as true; any other present value, such as "yes", gives
	 * false rather than defaultVal.
	 */
	public static boolean getBoolean(String key, boolean defaultVal) {
		String value = getProperty(key);
		if (value != null) {
			return "true".equals(value) || "TRUE".equals(value)
					|| "1".equals(value);
		} else {
			return defaultVal;
		}
	}

	/**
	 * Counts separators to size the array, then takes fields off from the end with lastIndexOf.
	 * Empty fields are kept, e.g. "a||b" on '|' gives ["a", "", "b"], and text without the
	 * separator gives one element.
	 */
	public static String[] split(String original, char separator) {
		int couter = 1;
		for (int i = 0; i < original.length(); i++) {
			if (original.charAt(i) == separator) {
				couter++;
			}
		}
		String[] result = new String[couter--];
		String lookup = original;
		for (; couter > 0;) {
			result[couter--] = lookup.substring(lookup.lastIndexOf(separator) + 1);
			lookup = lookup.substring(0,
					lookup.lastIndexOf(separator));
		}
		result[0] = lookup;
		return result;
	}

	/**
	 * Every element must be a String, or the cast throws ClassCastException.
	 */
	public static String[] toStringArray(Vector vector) {
		String[] result = new String[vector.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) vector.elementAt(i);
		}
		return result;
	}

	/**
	 * Any failure, including a missing property, returns null; decodeUtf gets false, so it adds
	 * the length prefix itself.
	 */
	public static String getDecryptedProperty(String key) {
		String result = null;
		try {
			result = decodeUtf(Achievements.decode(getProperty(key),
					252, false), false);
		} catch (Exception e) {
		}
		return result;
	}

	public static void loadAll() {
		try {
			// Reads UTF records in fill mode, so only the common lines before the first global key
			// are loaded.
			loadProperties("",true,"");
		} catch (IOException e) {
		}
		System.gc();
		sleep(10);
		Vector vector = new Vector(200);
		for (int i = 0; i < TextLayout.textTable.length; i++) {
			// Moves properties "i_0", "i_1", ... into textTable[i] until the first missing index
			// and removes them from properties. Example: "2_0" and "2_1" present, "2_2" absent
			// gives two entries, and any later index after that gap is dropped.
			for (int j = 0;; j++) {
				String id = i + "_" + j;
				Object value = properties.get(id);
				if (value == null) {
					break;
				} else {
					properties.remove(id);
					vector.addElement(value);
				}
			}
			TextLayout.textTable[i] = toStringArray(vector);
			vector.removeAllElements();
			System.gc();
			sleep(10);
		}

		gameId = getProperty("GAME_ID");
		provId = getProperty("PROV_ID");
		langId = getProperty("LANG_ID");
		prodId = getProperty("PROD_ID");
		portId = getProperty("PORT_ID");

		trialMode = getBoolean("", false);
		BitmapFont.useSystemFont = getBoolean("DEFFNT", false);

		gcAndPause();
		// The name setting from the settings file can be overridden by an application or system
		// property; the chosen name, or an empty value, is then stored as a property.
		if (getInt("gmgPlayerX", 0) == 1) {
			// read GMG config if it's there
			boolean use_gmg_name = false;
			String gmg_name = "";
			try {
				DataInputStream dis = new DataInputStream(
						GameConfig.openStream("/GMG/GMG_settings.txt"));
				for (String rawLine; (rawLine = readLine(dis, false)) != null;) {
					int separatorIndex = rawLine.indexOf(':');
					if (separatorIndex > -1) {
						String key = rawLine.substring(0, separatorIndex);
						if (key.equals("")) {
							String value = rawLine.substring(separatorIndex + 2,
									rawLine.length());
							if (value.equals("Off")) {
								use_gmg_name = false;
							} else if (value.equals("")) {
								use_gmg_name = true;
							}
						}
						if (key.equals("")) {
							gmg_name = rawLine.substring(separatorIndex + 2,
									rawLine.length());
						}
					}
				}
				dis.close();
			} catch (Exception e1) {
			}

			// Use GMG name if User turned it on
			String str = platform.getAppProperty("");
			if (str == null) {
				str = System.getProperty("");
			}
			if (str != null) {
				if (str.equals("Off")) {
					use_gmg_name = false;
				} else if (str.equals("")) {
					str = platform.getAppProperty("");
					if (str == null) {
						str = System.getProperty("");
					}
					if (str != null) {
						gmg_name = str;
						use_gmg_name = true;
					}
				}
			}

			// apply changes
			if (use_gmg_name && gmg_name.length() > 0) {
				putProperty("", gmg_name);
			} else {
				putProperty("", "");
			}
		}
	}

	public static int[] toIntArray(Vector vector) {
		int[] result = new int[vector.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((Integer) vector.elementAt(i)).intValue();
		}
		return result;
	}
	
	
	/**
	 * Expects "codes%dests%texts%times", each a '|' list of the same length; anything else gives
	 * null. A single entry applies to any operator and leaves slot 0 null. Example:
	 * "250|310%111|222%A|B%5|6" with opCode "2501234" gives {"250","111","A","5"}.
	 */
	private static String[] parseSmsConfig(String config, String opCode) {
		if (config != null) {
			String[] ops = split(config, '%');
			if (ops != null && ops.length == 4) {
				String[] codes = split(ops[0], '|');
				String[] dests = split(ops[1], '|');
				String[] texts = split(ops[2], '|');
				String[] times = split(ops[3], '|');
				//check if all of the top commands are present in Op section
				if (codes.length == dests.length && codes.length == texts.length && codes.length == times.length) {
					String[] sms = null;
					if (codes.length == 1) {
						if (dests[0].length()>0 && texts[0].length()>0 && times[0].length()>0) {
							sms = new String[] { null, dests[0], texts[0], times[0] };
						}
					} else {
						if (opCode != null && opCode.length() > 0) {
							for (int i = 0; i < codes.length; i++) {				
								if (opCode.startsWith(codes[i])) {
									if (dests[i].length()>0 && texts[i].length()>0 && times[i].length()>0) {
										sms = new String[] { codes[i], dests[i], texts[i], times[i] };
									}
									// Only the first code that prefixes opCode is considered; if
									// its entry has an empty field the result is null, and later
									// codes are not tried.
									break;
								}
							}
						}
					}
					if (sms != null) {
						try {
							String add = platform.getAppProperty("HC-MP-suffix");
							// An HC-MP-suffix application property, if present, is appended to the
							// message text after a space.
							if (add != null && add.length() > 0) sms[2] += " "+add;
						} catch (Throwable t) {}
					}
					return sms;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns null for a missing value and for one made only of whitespace.
	 */
	public static String getNonBlank(String name) {
		String ret = getProperty(name);
		if (ret != null && ret.trim().length()<1) ret = null;
		return ret;
	}

	public static final void updateVersion() {
		// GameLoop.threadPriority is also the decode parameter in init and parseConfig, so whether
		// this runs before or after them changes what they decode.
		GameLoop.threadPriority += 2;
		String ver = platform.getAppProperty(new String(new byte[] { }));
		if (ver != null) {
			version = ver;
		}
		versionLabel = version;
		// Example: version "1.0.0" and provId "42" give "1.0.0 (42)".
		if (provId != null) {
			versionLabel += " (" + provId + ")";
		}
	}
	
	public static void clearPlatform() {
		platform = null;
	}
	
	/**
	 * A null key returns false at once; otherwise it pauses 20 ms, passes the key to
	 * aow2.platformRequest and turns any exception into false.
	 */
	public static boolean verifyKey(String key) {
		if (key == null) {
			return false;
		}
		sleep(20);
		boolean result = false;
		try {
			result = aow2.platformRequest(key);
		} catch (Exception e) {
		}
		return result;
	}
	
	public static InputStream openStream(String name) {
		return platform == null ? null : SlideshowBootstrap.openStream(name);
	}

	public static void gcAndPause() {
		System.gc();
		sleep(50);
	}

	/** Computes a check value from the stored entry and the application property it refers to. */
	static int computeCheckValue() {
		int value = BattleScreen.baseValue();
		String encoded = (String) properties.get(new String(BitmapFont.tableKey));
		// With no stored entry, the base value is negated, stored and returned.
		if (encoded == null) {
			value = -value;
			properties.put(new String(BattleScreen.checkKeyBytes), "" + value);
		} else {
			try {
				String key = new String(BattleScreen.checkKeyBytes);
				String appValue = platform.getAppProperty(key);
				String decoded = new String(Achievements.decode(encoded, GameLoop.checkSeed, false));
				boolean matched = decoded.equals(new String(BattleScreen.expectedBytes));
				if (!matched) {
					if (appValue.startsWith(new String(BattleScreen.probeBytes13))
							&& appValue.startsWith(new String(BattleScreen.probeBytes13))) {
						if (appValue.startsWith(new String(BattleScreen.probeBytes13))) {
							appValue = appValue.substring(BattleScreen.probeBytes13.length);
						}
						if (appValue.startsWith(new String(BattleScreen.prefixBytes))) {
							appValue = appValue.substring(BattleScreen.prefixBytes.length);
						}
						String[] parts = split(appValue, '/');
						String[] allowed = split(decoded, '$');
						for (int i = 0; i < allowed.length; i++) {
							if (parts[0].indexOf(allowed[i]) >= 0) {
								matched = true;
								break;
							}
						}
					}
					// ANDs each character of the trimmed application value with the key, repeated
					// cyclically, and counts zero results; a match then gives -(key length × zero
					// count) - value. Example: key length 4, 3 zeros and value 10 give -22.
					byte[] mask = new byte[appValue.length()];
					int keyPos = 0;
					int pos = 0;
					int zeros = 0;
					while (pos < mask.length) {
						if (keyPos >= key.length()) {
							keyPos = 0;
						}
						mask[pos] = (byte) (key.charAt(keyPos) & appValue.charAt(pos));
						if (mask[pos] == 0) {
							zeros++;
						}
						pos++;
						keyPos++;
					}
					if (matched) {
						value = -(key.length() * zeros) - value;
					}
					properties.put(key, "" + value);
				}
			} catch (Exception e) {
			}
		}
		return value;
	}

	/**
	 * Decodes one UTF record and splits it on '|'. Seven fields or fewer give null. Slots 0 and 1
	 * are copied; slots 4 and 5 come from fields 5 and 6 when SMS is on, otherwise slot 4 comes
	 * from field 7.
	 */
	private static String[] parseConfig(String noParse) {
		String[] result = null;
		byte[] decrypted = Achievements.decode(noParse,
				GameLoop.threadPriority,
				true);
		ByteArrayInputStream bais = new ByteArrayInputStream(decrypted);
		DataInputStream dis = new DataInputStream(bais);
		String confUtf8 = null;
		try {
			confUtf8 = dis.readUTF();
		} catch (Exception e1) {
			return null;
		} finally {
			try {
				dis.close();
				bais.close();
			} catch (Exception e) {
			}
		}
		String[] tmp = split(confUtf8, '|');
		if(tmp.length>7){
		result = new String[6];
		result[0] = tmp[0];
		result[1] = tmp[1];
		if (smsEnabled) {
			result[4] = tmp[5];
			result[5] = tmp[6];
		} else {
			result[4] = tmp[7];
		}

		// With exactly ten fields, fields 3, 4, 8 and 9 are parallel ';' lists of operator,
		// tariff, number prefix and country. The first prefix matching the phone number picks the
		// operator, e.g. prefixes "7;380" and phone "3801234" select index 1.
		if (tmp.length == 10) {
			String opCode = phoneNumber;
			if (opCode != null) {
				if (opCode.startsWith("+")) opCode = opCode.substring(1);
				
				String[] ops_operators = split(tmp[3], ';');
				String[] ops_tariffs   = split(tmp[4], ';');
				String[] ops_num       = split(tmp[8], ';');
				String[] ops_country   = split(tmp[9], ';');
				for (int i = 0; i < ops_num.length; i++) {
					if (opCode.startsWith(ops_num[i])) {
						result[1] += ops_operators[i] + " (" + ops_country[i] + ").";
						if (smsEnabled) {
							result[1] += " " + tmp[2];
						}
						result[2] = ops_operators[i];
						result[3] = ops_tariffs[i];
						return result;
					}
				}
				// No operator matched, or, below, no phone number is known: a ten-field config
				// then gives null.
				return null;
			}
			result = null;
		} else if (smsEnabled) {
				result[1] += " " + tmp[2];
				result[2] = tmp[3];
				result[3] = tmp[4];
		}
        }
		return result;
	}

	/**
	 * Builds one digit per setting key: '1' when getInt is above 0. Missing keys default to i+3
	 * and so count as '1'; e.g. three keys with only the second set to "0" give "101".
	 */
	public static String getBitString() {
		String result = "";
		for (int i = 0; i < BattleAi.settingKeys.length; i++) {
			result = result + (getInt(BattleAi.settingKeys[i], i + 3) > 0 ? 1 : 0);
		}
		return result;
	}

	
	/**
	 * Returns null unless the flag is on and all three IDs are set. The checksum covers the
	 * password, IDs, current time and version, so each call yields a different URL; the parameters
	 * are URL-encoded and appended to the base URL.
	 */
	private static String buildSupportUrl() {
		if (!getBoolean("", false)) {
			return null;
		}
		if (gameId == null || provId == null || langId == null) {
			return null;
		}
		String result = null;
		try {
			String commonUrl = getNonBlank("SPRTURL");
			if (commonUrl == null) commonUrl = new String(defaultSupportUrl);
			String sprtPassword = new String(sprtKey);
			long timestamp = System.currentTimeMillis();
			long crc = Checksum.compute(sprtPassword + gameId + langId + provId + timestamp + version);
			String urlParams = "" + gameId + "&lng=" + langId + "" + provId + "&port=" + crc + "" + timestamp + "" + version;
			result = commonUrl + UrlEncoder.encode(urlParams);
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * Reads a system property; any Throwable gives null.
	 */
	private static String getPhoneNumber() {
		String result = null;
		try {
			result = System.getProperty(new String(phoneProperty));
		} catch (Throwable t) {
		}
		
		return result;
	}
}
