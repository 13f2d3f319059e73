/*
 * Holds the game's global configuration as static state: a Hashtable of string properties read
 * from a resource, plus values derived from it such as game, provider and language ids, SMS
 * request data and a service URL. setPlatform has to run before initStorage, because
 * loadProperties stores the platform object as a Hashtable key, and a null key throws. initStorage
 * loads the properties, moves numbered text entries into TextRenderer.labels and reads the ids
 * that loadConfig later uses to build URLs and SMS data. Every lookup goes through
 * getDecodedProperty, which resolves prefixed values through the platform's application
 * properties.
 */
package com.jalrorel.game.artofwar2.battle2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class GameConfig {

	private static final byte[] emptyBytes = {};
	
	public static final byte[] serviceSalt = {};
	
	private static final byte[] defaultServiceUrl = {};
	
	private static byte[] phoneNumberKey = {};
	
	public static String[] addCreditSmsInfo = null;

	public static String appVersion = "";

	public static String[] configValues = null;
	
	/**
	 * A value starting with this prefix refers to another setting: getDecodedProperty replaces it
	 * with the application property named by the rest of the text.
	 */
	private static String STORED_PREFIX = "JADPRP-";

	/**
	 * refreshVersion rewrites this as appVersion, followed by the provider id in parentheses when
	 * one is known.
	 */
	public static String fullVersion = appVersion;

	public static String languageId = null;

	/**
	 * Stays null until setPlatform runs; while it is null, openResource returns null and prefixed
	 * property lookups resolve to null.
	 */
	protected static aow2 platform = null;

	public static String payload = null;

	public static byte[] payloadBytes = {};
	
	public static String serviceUrl = null;
	
	public final static byte[] sessionTag = {};
	
	public static String[] unlockSmsInfo = null;

	public static String gameId = null;

	public static String providerId = null;

	public static String portId = null;

	public static String productId = null;

	/**
	 * Keys are mostly strings, but the first loadProperties call also stores the platform object
	 * and GameLoop.pinBytes as keys, and the same table is shared as BattleScreen.unitStats.
	 */
	public final static Hashtable properties = new Hashtable();

	public static String phoneNumber = null;
	
	/**
	 * Set by loadConfig; it turns on SMS parsing and decides which fields parseConfig keeps.
	 */
	public static boolean extendedFormat = false;

	public static boolean featureFlag = false;

	/**
	 * Stays 1 unless loadConfig decodes and parses an ADDCRD value.
	 */
	public static int creditAmount = 1;

	public static boolean initialized = false;

	public static boolean sendSmsAd = false;

	public static String smsNumberTo = null;

	public static String storeLink = null;

	public static String storeUrl = null;

	public static void clearPlatform() {
		platform = null;
	}

	public static final DataInputStream openDataStream(InputStream inputStream)
	{
		return new DataInputStream( inputStream );
	}
	
	/**
	 * With read true, one length-prefixed modified UTF-8 string is read. Otherwise bytes are read
	 * up to a carriage return (13), and each byte is cast to a char, so only single-byte
	 * characters come through. Any exception, including end of stream, ends the line. Null is
	 * returned whenever nothing was collected, so an empty line also returns null and stops the
	 * loops that call this method.
	 */
	public static final String readLine(DataInputStream stream, boolean read)
	throws IOException
	{
		String result;
		if (read) {
			result = stream.readUTF();
			return result;
		} else {
			StringBuffer log = new StringBuffer();
			
			try {
				while (true) {
					byte b = stream.readByte();
					if (b == 13)
						break;
					log.append((char)b);
				}
				// Skips the byte after the carriage return, the line feed of a CRLF pair.
				stream.readByte();
			} catch (Exception e) {
			}
			if (log.length() > 0)
				return log.toString();
			else
				return null;
		}
	}

	/**
	 * For example, a stored value "JADPRP- Foo" becomes getAppProperty("Foo"). Any Throwable
	 * during that lookup, including a null platform, yields null, and values without the prefix
	 * are returned unchanged.
	 */
	public static String getDecodedProperty(String key) {
		String result = (String) properties.get(key);
		if (result != null && result.startsWith(STORED_PREFIX)) {
			try {
				result = platform.getAppProperty(result.substring(STORED_PREFIX.length()).trim());
			} catch (Throwable e) {
				result = null;
			}
		}
		return result;
	}

	/**
	 * A null s gives null, a null from returns s unchanged and a null to counts as empty. Each
	 * pass searches again from the start of the partly rebuilt string, and an exception returns
	 * the replacements made up to that point.
	 */
	public static String replaceAllOccurrences(String s, String from, String to) {
		String result;
		if (s == null) {
			result = null;
		} else if (from == null) {
			result = s;
		} else {
			if (to == null) 
				to = "";
			result = s;
			
			try {
				int index;
				for (index = result.indexOf(from); index >= 0; index = result.indexOf(from))
					result = result.substring(0, index) + to + result.substring(index + from.length()); 
			} catch (Exception e) {
			}
		}
		
		return result;
	}

	/**
	 * When preserveRaw is false, a two-byte big-endian length is put in front so that readUTF
	 * takes the whole array. For example, 300 bytes get the header 0x01, 0x2C. A null array gives
	 * an empty string and malformed data gives null.
	 */
	public static final String decodeUtf(byte[] bytes, boolean preserveRaw)
	{
		String result;
		if (bytes == null) {
			result = "";
		} else {
			byte[] data;
			if (preserveRaw) {
				data = bytes;
			} else {
				// prepend the two-byte length header expected by readUTF
				int length = bytes.length;
				byte step1 = (byte)(length >> 8);
				byte step2 = (byte)(length & 255);
				data = new byte[length + 2];
				data[0] = (byte)(step1 & 255);
				data[1] = (byte)(step2);
				System.arraycopy(bytes, 0, data, 2, length);
			}
			result = null;
			try {
				ByteArrayInputStream raw = new ByteArrayInputStream(data);
				DataInputStream utf = new DataInputStream(raw);
				result = utf.readUTF();
			} catch (IOException e) {
			}
		}
		return result;
	}

	/**
	 * The delimiters are counted to size the array, and the fields are then peeled off from the
	 * end with lastIndexOf. For example, "a|b||c" gives ["a","b","","c"]. Empty fields are kept,
	 * text without the delimiter gives a one-element array, and null text throws.
	 */
	public static String[] split(String text, char delim) {
		int count = 1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == delim) {
				count++;
			}
		}
		String[] result = new String[count];
		String remainder = text;
		while (--count > 0) {
			result[count] = remainder.substring(remainder.lastIndexOf(delim) + 1);
			remainder = remainder.substring(0, remainder.lastIndexOf(delim));
		}
		result[0] = remainder;
		return result;
	}

	/**
	 * Returns null unless the flag property is true and the game, provider and language ids are
	 * all set. Salt, ids, timestamp and version are joined and passed to Checksum.compute. The
	 * query string is then rebuilt from the ids, that checksum, the same timestamp and the
	 * version, URL-encoded and appended to SPRTURL or to the built-in default. Any exception
	 * leaves null.
	 */
	private static String buildServiceUrl() {
		String result;
		if (!getBooleanProperty("", false)) {
			result = null;
		} else if (gameId == null || providerId == null || languageId == null) {
			result = null;
		} else {
			result = null;
			try {
				String url = getNonBlankProperty("SPRTURL");
				if (url == null) {
					url = new String(defaultServiceUrl);
				}
				byte[] b3 = serviceSalt;
				String s = new String(b3);
				long timestamp = System.currentTimeMillis();
				StringBuffer param = new StringBuffer();
				param.append(s);
				param.append(gameId);
				param.append(languageId);
				param.append(providerId);
				param.append(timestamp);
				param.append(appVersion);
				long dummy = Checksum.compute(param.toString());
				param = new StringBuffer()
				.append(gameId)
				.append("&lng=")
				.append(languageId)
				.append("")
				.append(providerId)
				.append("&port=")
				.append(dummy);
				param.append("")
				.append(timestamp)
				.append("")
				.append(appVersion);
				
				String encodedParam = UrlCodec.encode(param.toString());
				
				result = url + encodedParam;
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Starts from BattleScreen.counterBase(). With no salt property, the negated base is stored
	 * under the counter key and returned. Otherwise the salt is decoded and compared with the
	 * reference value, and a match returns the base without storing anything. Any exception, such
	 * as a null application property, returns the counter as it was at that point.
	 */
	static int computeCounter() {
		int counter = BattleScreen.counterBase();
		String encodedSalt = (String)GameConfig.properties.get(new String(BitmapFont.counterSaltKey));
		if (encodedSalt == null) {
			counter = -counter;
			GameConfig.properties.put(new String(BattleScreen.counterKey), "" + counter);
		} else {
			try {
				String key = new String(BattleScreen.counterKey);
				String location = GameConfig.platform.getAppProperty(key);
				String salt = new String(BillingException.decode(encodedSalt, GameLoop.counterDecodeKey, false));
				boolean matched = salt.equals(new String(BattleScreen.referenceValue));
				if (!matched) {
					// Only a location starting with the scheme prefix is checked: the scheme and
					// host prefixes are stripped, and the first '/' segment is tested for any of
					// the '$'-separated patterns taken from the salt.
					if (location.startsWith(new String(BattleScreen.schemePrefix)) && location.startsWith(new String(BattleScreen.schemePrefix))) {
						if (location.startsWith(new String(BattleScreen.schemePrefix))) {
							location = location.substring(BattleScreen.schemePrefix.length);
						}
						if (location.startsWith(new String(BattleScreen.hostPrefix))) {
							location = location.substring(BattleScreen.hostPrefix.length);
						}
						String[] pStringArray = split(location, '/');
						String[] patterns = GameConfig.split(salt, '$');
						for (int i = 0; i < patterns.length; ++i) {
							if (pStringArray[0].indexOf(patterns[i]) >= 0) {
								matched = true;
								break;
							}
						}
					}
					// AND the key cyclically against the location and count the zero bytes
					byte[] b4 = new byte[location.length()];
					int keyIndex = 0;
					int index = 0;
					int zeroCount = 0;
					while (index < b4.length) {
						if (keyIndex >= key.length()) {
							keyIndex = 0;
						}
						b4[index] = (byte)(key.charAt(keyIndex) & location.charAt(index));
						if (b4[index] == 0) {
							zeroCount++;
						}
						index++;
						keyIndex++;
					}

					// For example, a key of length 4, a zeroCount of 2 and a base of 5 give
					// -(4*2)-5 = -13. Without a match, the base is stored unchanged.
					if (matched) {
						counter = -(key.length() * zeroCount) - counter;
					}
					GameConfig.properties.put(key, "" + counter);
				}
			} catch (Exception e) {
			}
		}
		return counter;
	}
	
	/**
	 * Each element must be a String, or the cast throws ClassCastException.
	 */
	public static String[] toStringArray(Vector vec)
	{
		int size = vec.size();
		String[] result = new String[size];
		for (int i = 0; i < size; i++)
			result[i] = (String)vec.elementAt(i);
		return result;
	}
	
	/**
	 * Each element must be an Integer; a null element throws NullPointerException.
	 */
	public static int[] toIntArray(Vector vec)
	{
		int size = vec.size();
		int[] result = new int[size];
		for (int i = 0; i < size; i++)
			result[i] = ((Integer)vec.elementAt(i)).intValue();
		return result;
	}
	
	/**
	 * Builds one character per BattleAI.errorLines entry, '1' when that int property is above 0.
	 * The default is i + 3, so a missing property counts as '1'. For example, with two entries
	 * where the first is missing and the second is "0", the result is "10".
	 */
	public static String buildFlagString() {
		String result = "";
		for (int i = 0; i < BattleAI.errorLines.length; i++) {
			result = result + (getIntProperty(BattleAI.errorLines[i], i + 3) > 0 ? "1" : "0");
		}
		return result;
	}
	
	/**
	 * Greedy word wrap: '&' becomes a line break, and a line keeps growing word by word until the
	 * text from its start to the next space or newline is wider than size. Then it ends at the
	 * previous word end. A size of 0 or less gives an empty Vector, and an exception stops the
	 * wrapping but keeps the lines already made.
	 */
	public static Vector wrapText(int size, String linebreak, BitmapFont textRenderer) {
		char[] hyphenation = {};
		String input = linebreak.replace('&', '\n');
		Vector lines = new Vector();

		if (size > 0) {
			try {
				int pos = -1;
				boolean self = false;
				do {
					int lineEnd;
					int wordEnd;
					int spaceIndex;
					int lineBreakIndex;
					// After a normal break, the separator at pos is skipped. After a forced cut,
					// the next line starts at the cut character itself, and pos is moved back so
					// the next search starts there.
					if (!self) {
						lineEnd = pos + 1;
					} else {
						self = false;
						lineEnd = pos;
						pos--;
					}
					while (true) {
						spaceIndex = input.indexOf(" ", pos + 1);
						wordEnd = spaceIndex != -1 ? spaceIndex : input.length();
						lineBreakIndex = input.indexOf("\n", pos + 1);
						if (lineBreakIndex == -1) lineBreakIndex = input.length();
						if (lineBreakIndex < wordEnd)  
							wordEnd = lineBreakIndex;
						if (textRenderer.stringWidth(input.substring(lineEnd, wordEnd)) > size) {
							// Here pos is still before lineEnd, so not even the first word fits on
							// this line.
							if (pos < lineEnd) {
								// a single word is wider than the line: cut it where it still fits
								int i = 0;
								while (lineEnd + i < input.length() && textRenderer.stringWidth(input.substring(lineEnd, lineEnd + i)) < size) i++;

								String tmpLine = input.substring(lineEnd, lineEnd + i - 1);
								for (int k = i - 1; k > 0; k--) {
									for (int j = 0; j < hyphenation.length; j++) {
										if (tmpLine.charAt(k - 1) == hyphenation[j]) {
											k++;
											i = k;
											k = 0;
											break;
										}
									}
								}

								// Marks the end of the cut piece; self makes the next line begin
								// exactly there.
								pos = i - 1 + lineEnd;
								self = true;
							}
							break;
						}
						// A newline ends the line even when the text still fits, and the end of
						// the input ends the last line.
						if (wordEnd == lineBreakIndex) {
							pos = wordEnd;
							break;
						} else if (wordEnd == input.length()) {
							pos = wordEnd;
							break;
						}
						pos = wordEnd;
					}
					lines.addElement(input.substring(lineEnd, pos));
				} while (pos < input.length());
			} catch (Exception e) {
			}
		}

		return lines;
	}
	
	public static int getIntProperty(String propertyName, int defValue) {
		try {
			if (propertyName == BattleAI.errorLines[3]) {
				// querying this flag clears the timer
				platform.animPhase.modeConfirm.hitTimer -= platform.animPhase.modeConfirm.hitTimer;
			}
		} catch (Exception ex) {
		}
		// A missing or non-numeric value gives defValue, and parse errors are swallowed.
		String value = getDecodedProperty(propertyName);
		int result = defValue;
		if (value != null) {
			try {
				result = Integer.parseInt(value);
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	public static boolean getBooleanProperty(String propertyName, boolean defValue) {
		String value = getDecodedProperty(propertyName);
		boolean result = defValue;
		if (value != null) {
			// Only "true", "TRUE" and "1" count as true, so a present value such as "True" gives
			// false. defValue is used only when the property is missing.
			result = "true".equals(value) || "TRUE".equals(value) || "1".equals(value);
		}
		return result;
	}
	
	public static boolean isValid(String value) {
		boolean alowed;
		if (value == null) {
			alowed = false;
		} else {
			// Waits 20 ms before calling aow2.validate. A null value or an exception from validate
			// gives false.
			pause(20);
			alowed = false;
			try {
				alowed = aow2.validate(value);
			} catch (Exception e) {
			}
		}
		return alowed;
	}
	
	public static String getNonBlankProperty(String propertyName) {
		String result = getDecodedProperty(propertyName);
		// A value made only of whitespace is treated as missing.
		if (result != null && result.trim().length() < 1) result = null;
		return result;
	}
	
	public static final void refreshVersion() {
		// Adds 2 to GameLoop.frameScale on each call. loadConfig and parseConfig pass frameScale
		// to BillingException.decode, so the number of calls before them changes what they decode.
		GameLoop.frameScale += 2;
		String key = platform.getAppProperty(new String(new byte[]{}));
		if (key != null) {
			appVersion = key;
		}
		fullVersion = appVersion;
		if (providerId != null) {
			fullVersion = fullVersion + " (" + providerId + ")";
		}
	}
	
	/**
	 * <p>Sleeps current thread for specified amount of time.</p>
	 * 
	 * @param milliseconds waiting time in milliseconds.
	 */
	
	public static void pause(long milliseconds) {
		// Waits at least 3 ms; an interrupt ends the wait early without any error.
		if (milliseconds < 3) milliseconds = 3;
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * <p>Sets the application object for this session.</p>
	 * 
	 * @param midlet application object.
	 */
	
	public static void setPlatform(aow2 midlet) {
		GameConfig.platform = midlet;
		// Expects GameLoop.pinBytes to still hold a byte[]. After this call it holds a String, so
		// a second call would fail the cast.
		GameLoop.pinBytes = new String((byte[])GameLoop.pinBytes);
		payload = new String(payloadBytes);
	}
	
	/**
	 * <p>Sets key/value pair into properties hash table. This method allows to provide external settings to the game.</p>
	 *  
	 * @param key key.
	 * @param value value.
	 */
	
	public static void putProperty(String key, String value) {
		properties.put(key, value);
	}
	
	/**
	 * Depends on initStorage having set the ids. It fills the SMS data, the credit amount, the
	 * service and store URLs and configValues, and it may start billing.
	 */
	public static void loadConfig() {
		boolean optimized;
		if (getIntProperty(new String(new byte[]{}), 0) > 0) {
			optimized = true;
		} else {
			optimized = false;
		}
		extendedFormat = optimized;
		if (extendedFormat) {
			phoneNumber = getPhoneNumber();
			// A leading '+' is dropped so that phone numbers compare with the plain country and
			// operator codes used by parseSmsInfo.
			if (phoneNumber != null && phoneNumber.startsWith("+")) {
				phoneNumber = phoneNumber.substring(1);
			}
			smsNumberTo = getNonBlankProperty("TAFSMS");
			unlockSmsInfo = parseSmsInfo(getDecodedProperty("UNLKS"), phoneNumber);
			if (unlockSmsInfo != null) {
				// Fills the [USER_AGENT] placeholder with SMSUA; when SMSUA is missing, the
				// placeholder is simply removed.
				unlockSmsInfo[2] = replaceAllOccurrences(unlockSmsInfo[2], "[USER_AGENT]", getDecodedProperty("SMSUA"));
			}
			addCreditSmsInfo = parseSmsInfo(getDecodedProperty("ADDMS"), phoneNumber);
			if (addCreditSmsInfo != null) {
				addCreditSmsInfo[2] = replaceAllOccurrences(addCreditSmsInfo[2], "[USER_AGENT]", getDecodedProperty("SMSUA"));
				try {
					// Decoded with the current frameScale; any failure keeps the previous
					// creditAmount.
					creditAmount = Integer.parseInt(new String(BillingException.decode(getDecodedProperty("ADDCRD"), GameLoop.frameScale, false)));
				} catch (Exception e) {
				}
				TextRenderer.labels[3][34] = replaceAllOccurrences(TextRenderer.labels[3][34], "", "" + creditAmount);
			}
		}
		initialized = getBooleanProperty(new String(new byte[]{}), false);
		if (initialized) {
			serviceUrl = buildServiceUrl();
			storeUrl = getNonBlankProperty("");
			// A store URL starting with neither the scheme prefix nor "market:" is saved again as
			// a prefixed reference and re-read, so it resolves through the application properties.
			if (storeUrl != null && !storeUrl.startsWith(new String(BattleScreen.schemePrefix)) && !storeUrl.startsWith("market:")) {
				putProperty("", STORED_PREFIX + storeUrl);
				storeUrl = getNonBlankProperty("");
			}
			storeLink = storeUrl;
			sendSmsAd = getBooleanProperty("SSAD", false);
			// The encoded counter is read and removed before the launch, so a later call does not
			// see it. An active billing session clears serviceUrl.
			if (!BattleScreen.isDemoMode() && getBooleanProperty("HCOC", false) && addCreditSmsInfo != null) {
				String encodedCounter = new String(emptyBytes);
				String counterValue = (getDecodedProperty(encodedCounter) == null) ? null : new String(BillingException.decode(getDecodedProperty(encodedCounter), GameLoop.frameScale, false));
				properties.remove(encodedCounter);
				BillingException.launch(platform, new String[]{}, new String[]{}, languageId, new String(sessionTag), gameId, getBooleanProperty("", false), getBooleanProperty("HCOCL", false), 2, counterValue);
				if (BillingException.active) {
					serviceUrl = null;
				}
			}
		}
		try {
			// A parse failure leaves configValues as it was.
			configValues = parseConfig(getNonBlankProperty(new String(new byte[]{})));
		} catch (Exception e) {
		}
	}
	
	/**
	 * Loads properties from specified binary data file.
	 * 
	 * @param filename file name.
	 * @param utfEncoding whether lines are stored in modified UTF-8 format.
	 * @param filter key suffix to select; empty string loads the keys before the first filtered section.
	 * @throws IOException if failed to load data.
	 */
	
	public static void loadProperties(String filename, boolean utfEncoding, String filter) throws IOException {
		// Lines have the form "key: value", and the value starts two characters after the colon.
		// With an empty filter, loading stops at the first sectioned key, one with 'T' first and
		// '_' third. Otherwise only sectioned keys ending in filter are kept, with that suffix
		// removed.
		boolean useFilter = !"".equals(filter);
		boolean emptySuffix = "".equals(filter);
		// Only the first load seeds the table and shares it as BattleScreen.unitStats.
		if (properties.size() == 0) {
			properties.put(platform, new String(BattleScreen.platformTag));
			properties.put(GameLoop.pinBytes, GameLoop.statCounters);
			BattleScreen.unitStats = properties;
		}
		DataInputStream rd = openDataStream(openResource(filename));
		if (rd != null) {
			try {
				while (true) {
					String line = readLine(rd, utfEncoding);
					if (line == null) break;
					
					int index = line.indexOf(':');
					if (index > -1) {
						String key = line.substring(0, index);
						String value = line.substring(index + 2, line.length());
						boolean filtered;
						// A key needs at least three characters; a shorter one throws an exception
						// that is not EOFException and leaves the method, but the finally block
						// still closes the stream.
						if(key.charAt(0) == 'T' && key.charAt(2) == '_') filtered = true; else filtered = false;
						if(!useFilter) {
							if(filtered) break;
						} else {
							if(!filtered) continue;
							if(!emptySuffix) {
								if(!key.endsWith(filter)) continue;
								key = key.substring(0, key.length() - filter.length());
							}
						}
						properties.put(key, value);
					}
				}
			} catch (EOFException ex) {
			} finally {
				rd.close();
			}
		}
	}
	
	/**
	 * Initializes text storage, loads language and configuration strings.
	 */
	public static void initStorage() {
		// A failed load is ignored, and the rest runs on whatever properties exist.
		try {
			GameConfig.loadProperties("", true, "");
		} catch (IOException e) {
		}
		
		System.gc();
		pause(10);
		
		Vector pV = new Vector(200);
		// For each label group i, it moves "i_0", "i_1" and so on into TextRenderer.labels[i]
		// until the first gap. For example, with keys 2_0, 2_1 and 2_3, group 2 gets two labels
		// and 2_3 stays in properties.
		for (int i = 0; i < TextRenderer.labels.length; i++) {
			for (int j = 0;; j++) {
				String key = "" + i + "_" + j;
				Object t = properties.get(key);
				if (t == null) break;
				properties.remove(key);
				pV.addElement(t);
			}
			TextRenderer.labels[i] = toStringArray(pV);
			pV.removeAllElements();
			System.gc();
			pause(10);
		}
		gameId = getDecodedProperty("GAME_ID");
		providerId = getDecodedProperty("PROV_ID");
		languageId = getDecodedProperty("LANG_ID");
		productId = getDecodedProperty("PROD_ID");
		portId = getDecodedProperty("PORT_ID");
		featureFlag = getBooleanProperty("", false);
		BitmapFont.useNativeFont = getBooleanProperty("DEFFNT", false);
		
		System.gc();
		GameConfig.pause(50);
		
		// A settings resource is read first, then an application or system property can switch the
		// check off with "Off" or supply the version. The result stores the version, or an empty
		// value when checking is off or no version was found.
		if(getIntProperty("gmgPlayerX", 0) == 1) {
			boolean checkVersion = false;
			String ver = "";
			try {
				DataInputStream rd = new DataInputStream(openResource("/GMG/GMG_settings.txt"));
				try {
					while (true) {
						String line = readLine(rd, false);
						if (line == null) break;
						
						int index = line.indexOf(':');
						if (index > -1) {
							String key = line.substring(0, index);
							if(key.equals("")) {
								String value = line.substring(index + 2, line.length());
								if(value.equals("Off")) checkVersion = false; else 
								if(value.equals("")) checkVersion = true;
							}
							if(key.equals("")) {
								ver = line.substring(index + 2, line.length());
							}
						}
					}
				} catch (EOFException ex) {
				}
				rd.close();
			} catch (Exception e) {
			}
			
			String cfg = platform.getAppProperty("");
			if (cfg == null) cfg = System.getProperty("");
			
			if (cfg != null) {
				if (cfg.equals("Off")) checkVersion = false;
				else if (cfg.equals("")) {
					String value = platform.getAppProperty("");
					if (value == null) value = System.getProperty("");
					if (value != null) {
						ver = value;
						checkVersion = true;
					}
				}
			}
			
			if (checkVersion && (ver.length() > 0)) {
				putProperty("", ver);
			} else {
				putProperty("", "");
			}
		}
	}
	
	/**
	 * Expects four '%'-separated fields, each a '|' list of the same length: codes, numbers, texts
	 * and error texts. For example, "A|B%111|222%t1|t2%e1|e2" with from "B99" gives
	 * ["B","222","t2","e2"]. A single entry needs no code and stores null in that slot.
	 */
	private static String[] parseSmsInfo(String message, String from) {
		String[] request = null;
		if (message != null) {
			String[] linebreak = GameConfig.split(message, '%');
			if ((linebreak != null) && (linebreak.length == 4)) {
				String[] codes = GameConfig.split(linebreak[0], '|');
				String[] numbers = GameConfig.split(linebreak[1], '|');
				String[] texts = GameConfig.split(linebreak[2], '|');
				String[] error = GameConfig.split(linebreak[3], '|');
				if ((codes.length == numbers.length) && (codes.length == texts.length) && (codes.length == error.length)) {
					if (codes.length == 1) {
						if ((numbers[0].length() > 0) && (texts[0].length() > 0) && (error[0].length() > 0))
							request = new String[] { null, numbers[0], texts[0], error[0] };
					} else if ((from != null) && (from.length() > 0)) {
						for (int i = 0; i < codes.length; i++) {
							// The first code that is a prefix of the phone number decides. If that
							// entry has an empty field, the result is null even if a later code
							// would also match.
							if (from.startsWith(codes[i])) {
								if ((numbers[i].length() > 0) && (texts[i].length() > 0) && (error[i].length() > 0))
									request = new String[] { codes[i], numbers[i], texts[i], error[i] };
								break;
							}
						}
					}
					if (request != null) {
						try {
							// An HC-MP-suffix application property, when present, is added to the
							// message text after a space.
							String versionName = platform.getAppProperty("HC-MP-suffix");
							if ((versionName != null) && (versionName.length() > 0))
								request[2] = request[2] + " " + versionName;
						} catch (Throwable e) {
						}
					}
				}
			}
		}
		return request;
	}
	
	private static final String getPhoneNumber() {
		String phoneNumber = null;
		try {
			// Any Throwable, such as a security exception, gives null.
			phoneNumber = System.getProperty(new String(phoneNumberKey));
		} catch (Throwable t) {
		}
		return phoneNumber;
	}
	
	/**
	 * Decodes with frameScale and reads a single UTF string that needs more than seven '|' fields.
	 * The result has six slots: [0] and [1] are copied, [4] is field 5 (extended) or field 7, [5]
	 * is field 6 (extended), and [2] and [3] hold the address and cost.
	 */
	private final static String[] parseConfig(String data) {
		String[] config = null;
		byte[] bytes = BillingException.decode(data, GameLoop.frameScale, true);
		
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		DataInputStream dis = new DataInputStream(bais);
		try {
			data = dis.readUTF();
		} catch (Exception ex) {
			return null;
		} finally {
			try {
				dis.close();
				bais.close();
			} catch (Exception ignore) {}
		}
		
		String[] temp = GameConfig.split(data, '|');
		if (temp.length > 7) {
			config = new String[6];
			config[0] = temp[0];
			config[1] = temp[1];
			if(extendedFormat) {
				config[4] = temp[5];
				config[5] = temp[6];
			} else {
				config[4] = temp[7];
			}
			// With ten fields, fields 3, 4, 8 and 9 are parallel ';' lists. For example, with
			// prefixes "44;45" and the phone number "+4512", entry 1 is chosen. A missing phone
			// number or no matching prefix gives null, and the lists must be at least as long as
			// the prefix list.
			if (temp.length == 10) {
				// number list of other providers, selected by phone number prefix
				String number = phoneNumber;
				if (number != null) {
					if (number.startsWith("+")) {
						number = number.substring(1);
					}
					String[] addr = GameConfig.split(temp[3], ';');
					String[] cost = GameConfig.split(temp[4], ';');
					String[] prefix = GameConfig.split(temp[8], ';');
					String[] carrier = GameConfig.split(temp[9], ';');
					for (int j = 0; j < prefix.length; j++) {
						if (number.startsWith(prefix[j])) {
							config[1] += addr[j] + " (" + carrier[j] + ").";
							
							if(extendedFormat) {
								config[1] += " " + temp[2];
							}
							
							config[2] = addr[j];
							config[3] = cost[j];
							return config;
						}
					}
					return null;
				}
				config = null;
			} else if(extendedFormat) {
				config[1] += " " + temp[2];
				config[2] = temp[3];
				config[3] = temp[4];
			}
		}
		return config;
	}
	
	public static void gcAndPause() {
		System.gc();
		pause(50);
	}
	
	public static InputStream openResource(String location) {
		// Returns null until setPlatform has run; after that, assets are opened through
		// ConfigLoader.
		return (platform == null) ? null : ConfigLoader.openAsset(location);
	}
	
	public static String decodeSecret(String value) {
		String s = null;
		try {
			// The property is decoded and then read as length-prefixed UTF text; any failure along
			// the way gives null.
			s = decodeUtf(BillingException.decode(getDecodedProperty(value), 252, false), false);
		} catch (Exception e) {
		}
		return s;
	}
}
