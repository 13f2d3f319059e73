/*
 * Loads "key: value" game settings from bundled resources into one shared static Hashtable and
 * derives static configuration from them. loadAll reads the settings resource, moves numbered
 * row_col entries into the Fonts text tables and copies identifier settings into static fields.
 * initialize must run after loadAll, because it reads those fields and tables to set up SMS, trial
 * and encoded config data. A stored value that begins with the property prefix is resolved through
 * the platform's application properties, so setPlatform must come before lookups. Helpers split
 * and replace strings, wrap text to a pixel width and read lines from data streams.
 */
package com.jalrorel.game.artofwar2.s0;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class GameConfig {
    private static final byte[] emptyBytes = new byte[0];
    /**
     * Set by setPlatform and used for application-property lookups; while it is null, openResource
     * returns null.
     */
    protected static aow2 platform = null;
    public static String phoneNumber = null;
    public static String version = "1.0.0";
    public static String versionLabel = version;
    public static String storeUrl = null;
    public static String marketUrl = null;
    public static boolean trialEnabled = false;
    public static boolean smsEnabled = false;
    public static String supportUrl = null;
    public static String smsTariff = null;
    public static String[] unlockSmsParts = null;
    public static String[] creditSmsParts = null;
    public static String gameId = null;
    public static String providerId = null;
    public static String languageId = null;
    public static String productId = null;
    public static String portId = null;
    public static int creditAmount = 1;
    public static boolean skipLoad = false;
    public static boolean adSlotEnabled = false;
    /**
     * Marks a setting value as an indirection: getSetting strips this prefix and looks up the rest
     * as an application property.
     */
    private static String propertyPrefix = "JADPRP-";

    /**
     * Shared store for all settings. Keys are mostly Strings, but loadSettings also seeds it with
     * a platform key and a marker entry on first use.
     */
    public static final Hashtable settings = new Hashtable();
    public static final byte[] salt = new byte[0];
    public static final byte[] emptyPayload = new byte[0];
    private static final byte[] defaultUrl = new byte[0];
    private static byte[] systemPropertyKey = new byte[0];
    public static String[] configParts;
    public static byte[] textBytes = new byte[0];
    public static String decodedText = null;

    /**
     * Sleeps for at least 3 ms; an interrupt ends the sleep early and is swallowed.
     */
    public static void pause(long ms) {
        if (ms < 3L) {
            ms = 3L;
        }

        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static void setPlatform(aow2 platform) {
        GameConfig.platform = platform;
        // Converts the shared marker from bytes to a String in place. The cast needs the field to
        // still hold a byte array, so this must happen once, before loadSettings uses the marker
        // as a key.
        GameScreen.markerBytes = new String((byte[]) GameScreen.markerBytes);
        decodedText = new String(textBytes);
    }

    public static void clearPlatform() {
        platform = null;
    }

    /**
     * Parses the resolved setting as a decimal int; an absent key or an unparsable value gives
     * defaultValue, e.g. "12" gives 12 and "12a" gives the default.
     */
    public static int getInt(String key, int defaultValue) {
        try {
            // identity comparison: only the exact shared key instance triggers the reset
            if (key == BattleAi.statusLines[3]) {
                // Subtracting the timer from itself zeroes it; any failure on the way, such as no
                // platform yet, is ignored.
                platform.loader.mapView.flashTimer -= platform.loader.mapView.flashTimer;
            }
        } catch (Exception e) {
        }

        String s = getSetting(key);
        if (s != null) {
            try {
                defaultValue = Integer.parseInt(s);
            } catch (Exception e) {
            }
        }

        return defaultValue;
    }

    /**
     * Once a value exists, only "true", "TRUE" and "1" count as true; any other present value,
     * such as "yes", gives false rather than the default.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        String s = getSetting(key);
        if (s != null) {
            defaultValue = "true".equals(s) || "TRUE".equals(s) || "1".equals(s);
        }

        return defaultValue;
    }

    /**
     * Returns the raw value, unless it starts with the prefix: then the trimmed remainder is
     * looked up as an application property, and a failing lookup gives null. E.g. "JADPRP- X"
     * resolves property "X".
     */
    public static String getSetting(String key) {
        String s = (String) settings.get(key);
        if (s != null && s.startsWith(propertyPrefix)) {
            try {
                s = platform.getAppProperty(s.substring(propertyPrefix.length()).trim());
            } catch (Throwable e) {
                s = null;
            }
        }

        return s;
    }

    public static void putSetting(String key, String value) {
        settings.put(key, value);
    }

    /**
     * Reads the system property named by the stored key bytes; any error gives null.
     */
    private static String readSystemProperty() {
        String property = null;

        try {
            property = System.getProperty(new String(systemPropertyKey));
        } catch (Throwable e) {
        }

        return property;
    }

    /**
     * Parses four '%'-separated sections, each a '|'-separated list of equal length, into {prefix,
     * tariff, amount, currency}. With one entry the prefix slot is null and no phone is needed;
     * with several, the first prefix the phone starts with is chosen. E.g. "44|49%A|B%1|2%X|Y"
     * with phone "4912" gives {"49","B","2","Y"}.
     */
    private static String[] parseSmsParts(String raw, String phone) {
        if (raw != null) {
            String[] entries = split(raw, '%');
            if (entries != null && entries.length == 4) {
                String[] prefixes = split(entries[0], '|');
                String[] tariffs = split(entries[1], '|');
                String[] amounts = split(entries[2], '|');
                String[] currencies = split(entries[3], '|');
                int count = prefixes.length;
                // A length mismatch in any list rejects the whole value.
                if (tariffs.length != count || amounts.length != count || currencies.length != count) {
                    return null;
                }

                String[] result = null;
                if (prefixes.length == 1) {
                    if (tariffs[0].length() > 0 && amounts[0].length() > 0 && currencies[0].length() > 0) {
                        result = new String[]{null, tariffs[0], amounts[0], currencies[0]};
                    }
                } else if (phone != null && phone.length() > 0) {
                    for (int i = 0; i < prefixes.length; ++i) {
                        if (phone.startsWith(prefixes[i])) {
                            if (tariffs[i].length() > 0 && amounts[i].length() > 0 && currencies[i].length() > 0) {
                                result = new String[]{prefixes[i], tariffs[i], amounts[i], currencies[i]};
                            }
                            // Stops at the first matching prefix even when its fields are blank,
                            // so later prefixes are not tried.
                            break;
                        }
                    }
                }

                if (result != null) {
                    try {
                        // A platform-supplied suffix, when present, is appended to the amount
                        // after a space.
                        String suffix = platform.getAppProperty("HC-MP-suffix");
                        if (suffix != null && suffix.length() > 0) {
                            result[2] = result[2] + " " + suffix;
                        }
                    } catch (Throwable e) {
                    }
                }

                return result;
            }
        }

        return null;
    }

    /**
     * Counts delimiters first, then peels parts off the end with lastIndexOf, keeping empty
     * pieces. E.g. "a||b" split on '|' gives {"a","","b"}; text without the delimiter gives one
     * element. text must not be null.
     */
    public static String[] split(String text, char delimiter) {
        int count = 1;

        int i;
        for (i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == delimiter) {
                ++count;
            }
        }

        String[] parts = new String[count];
        String remaining = text;

        while (--count > 0) {
            parts[count] = remaining.substring(remaining.lastIndexOf(delimiter) + 1);
            remaining = remaining.substring(0, remaining.lastIndexOf(delimiter));
        }

        parts[0] = remaining;
        return parts;
    }

    /**
     * Returns aow2.platformRequest for the name after a 20 ms pause; a null name or a thrown
     * exception gives false.
     */
    public static boolean isSupported(String name) {
        if (name == null) {
            return false;
        } else {
            pause(20);
            boolean available = false;

            try {
                available = aow2.platformRequest(name);
            } catch (Exception e) {
            }

            return available;
        }
    }

    public static InputStream openResource(String path) {
        return platform == null ? null : ResourceLoader.open(path);
    }

    /**
     * Rebuilds the string one match at a time, searching again from the start after each
     * replacement; a null replacement deletes matches. E.g. ("aXbX", "X", "-") gives "a-b-".
     */
    public static String replaceAll(String text, String search, String replacement) {
        if (text == null) {
            return null;
        } else if (search == null) {
            return text;
        } else {
            if (replacement == null) {
                replacement = "";
            }

            String result = text;

            try {
                while (true) {
                    int idx = result.indexOf(search);
                    if (idx < 0) {
                        return result;
                    }

                    result = result.substring(0, idx) + replacement + result.substring(idx + search.length());
                }
            } catch (Exception e) {
                return result;
            }
        }
    }

    /**
     * Requests a garbage collection and then pauses 50 ms.
     */
    public static void collectGarbage() {
        System.gc();
        pause(50);
    }

    /**
     * Reads "key: value" lines into settings; the value starts two characters after the colon,
     * skipping the colon and one space. With an empty prefix, lines are stored until the first
     * tagged key ('T' at index 0, '_' at index 2) ends the read. With any other prefix, only
     * tagged keys ending in it are stored, minus the prefix: e.g. prefix "_EN" stores "T1_NAME_EN:
     * Hi" as "T1_NAME" -> "Hi".
     */
    public static void loadSettings(String path, boolean isBinary, String prefix) throws IOException {
        boolean match = "".equals(prefix);
        boolean compare = "".equals(prefix);
        DataInputStream input;
        String line;
        int sep;
        // On the first load this seeds the table with the platform and marker entries and shares
        // the table with BattleScreen.levelTimes.
        if (settings.size() == 0) {
            settings.put(platform, new String(BattleScreen.tagBytes));
            settings.put(GameScreen.markerBytes, GameScreen.counters);
            BattleScreen.levelTimes = GameConfig.settings;
        }

        input = wrapInput(openResource(path));
        if (input != null) {
            try {
                // A null line and an EOFException both end the loop; the finally block closes the
                // stream in either case.
                while ((line = readLine(input, isBinary)) != null) {
                    sep = line.indexOf(58);
                    if (sep > -1) {
                        String key = line.substring(0, sep);
                        String value = line.substring(sep + 2, line.length());
                        boolean taggedKey = key.charAt(0) == 'T' && key.charAt(2) == '_';
                        if (match) {
                            // untagged keys are read until the first tagged one
                            if (taggedKey) {
                                return;
                            }
                            settings.put(key, value);
                        } else if (taggedKey) {
                            if (compare) {
                                settings.put(key, value);
                            } else if (key.endsWith(prefix)) {
                                key = key.substring(0, key.length() - prefix.length());
                                settings.put(key, value);
                            }
                        }
                    }
                }
            } catch (EOFException e) {
            } finally {
                if (input != null) {
                    input.close();
                }
            }
        }
    }

    /**
     * Takes a seed from BattleScreen. If there is no encoded entry, it stores the negated seed.
     * Otherwise it decrypts the entry, and if that text differs from the fixed scheme, it strips
     * the scheme prefixes from an application property. It then checks the first '/'-separated
     * part against the '$'-separated names and counts masked zero bytes. On a match the score
     * becomes -seed minus key length times zeros, e.g. seed 7, key length 5, 2 zeros gives -17.
     */
    static int computeScore() {
        int score = BattleScreen.nextSeed();
        String encoded = (String) settings.get(new String(FontSettings.suffixD));
        if (encoded == null) {
            score = -score;
            settings.put(new String(BattleScreen.headerJarUrlKey), "" + score);
        } else {
            try {
                String keyStr = new String(BattleScreen.headerJarUrlKey);
                String value = platform.getAppProperty(keyStr);
                String expected = new String(Crypto.decrypt(encoded, GameScreen.unitSize, false));
                boolean matches = expected.equals(new String(BattleScreen.fileScheme));
                if (!matches) {
                    // Host matching is tried only for values starting with the first scheme; for
                    // any other value, matches stays false but the masking below still runs.
                    if (value.startsWith(new String(BattleScreen.httpScheme)) && value.startsWith(new String(BattleScreen.httpScheme))) {
                        if (value.startsWith(new String(BattleScreen.httpScheme))) {
                            value = value.substring(BattleScreen.httpScheme.length);
                        }

                        if (value.startsWith(new String(BattleScreen.httpsScheme))) {
                            value = value.substring(BattleScreen.httpsScheme.length);
                        }

                        String host = value;
                        String[] tokens = split(host, '/');
                        String[] domains = split(expected, '$');

                        for (int i = 0; i < domains.length; ++i) {
                            if (tokens[0].indexOf(domains[i]) >= 0) {
                                matches = true;
                                break;
                            }
                        }
                    }

                    // AND each character with the key, cycling through the key
                    byte[] masked = new byte[value.length()];
                    int keyIndex = 0;
                    int zeros = 0;

                    // keyIndex wraps to 0 at the key's end, so a 3-character key masks positions
                    // 0, 1, 2, 0, 1 and so on.
                    for (int i = 0; i < masked.length; ++i, ++keyIndex) {
                        if (keyIndex >= keyStr.length()) {
                            keyIndex = 0;
                        }

                        masked[i] = (byte) (keyStr.charAt(keyIndex) & value.charAt(i));
                        if (masked[i] == 0) {
                            ++zeros;
                        }
                    }

                    if (matches) {
                        score = -score - keyStr.length() * zeros;
                    }

                    settings.put(keyStr, "" + score);
                }
            } catch (Exception e) {
            }
        }

        return score;
    }

    /**
     * Breaks text into lines whose measured width fits maxWidth, with '&' treated as a forced line
     * break. Words are added until the next one would overflow. A single word wider than the limit
     * is cut, and the next line resumes at the cut. A non-positive width gives an empty vector,
     * and an exception returns the lines gathered so far.
     */
    public static Vector wrapText(int maxWidth, String text, FontSettings font) {
        char[] breakChars = new char[0];
        String wrapped = text.replace('&', '\n');
        Vector lines = new Vector();
        if (maxWidth > 0) {
            try {
                int cursor = -1;
                boolean resume = false;

                do {
                    int start;
                    if (!resume) {
                        start = cursor + 1;
                    } else {
                        // continue from the point where an overlong word was cut
                        resume = false;
                        start = cursor;
                        --cursor;
                    }

                    while (true) {
                        // The next candidate break is the nearer of the next space and the next
                        // newline, or the end of the text.
                        int spaceIdx = wrapped.indexOf(" ", cursor + 1);
                        if (spaceIdx == -1) {
                            spaceIdx = wrapped.length();
                        }

                        int newlineIdx = wrapped.indexOf("\n", cursor + 1);
                        if (newlineIdx == -1) {
                            newlineIdx = wrapped.length();
                        }

                        int best = spaceIdx;
                        if (newlineIdx < spaceIdx) {
                            best = newlineIdx;
                        }

                        // On overflow, the line ends at the previous break; if no break has been
                        // taken on this line yet, the word itself is cut.
                        if (font.measure(wrapped.substring(start, best)) > maxWidth) {
                            if (cursor < start) {
                                int len;
                                // Grows len until the prefix reaches maxWidth; the cut keeps len -
                                // 1 characters, so the piece stays under the limit.
                                for (len = 0; start + len < wrapped.length() && font.measure(wrapped.substring(start, start + len)) < maxWidth; ++len) {
                                }

                                String substr = wrapped.substring(start, start + len - 1);

                                for (int pos = len - 1; pos > 0; --pos) {
                                    for (int i = 0; i < breakChars.length; ++i) {
                                        if (substr.charAt(pos - 1) == breakChars[i]) {
                                            ++pos;
                                            len = pos;
                                            pos = 0;
                                            break;
                                        }
                                    }
                                }

                                cursor = start + len - 1;
                                resume = true;
                            }
                            break;
                        }

                        // A newline ends the line at once; it is not included in either line,
                        // because the next line starts at cursor + 1.
                        if (best == newlineIdx) {
                            cursor = best;
                            break;
                        }

                        if (best == wrapped.length()) {
                            cursor = best;
                            break;
                        }

                        cursor = best;
                    }

                    String token = wrapped.substring(start, cursor);
                    lines.addElement(token);
                } while (cursor < wrapped.length());
            } catch (Exception e) {
            }
        }

        return lines;
    }


    /**
     * A value that is empty after trimming counts as absent, e.g. "  " gives null; non-blank
     * values are returned untrimmed.
     */
    public static String getNonBlank(String key) {
        String s = getSetting(key);
        return s != null && s.trim().length() < 1 ? null : s;
    }

    /**
     * Adds 2 to GameScreen.sleepScale, which parseConfig and initialize pass to Crypto.decrypt, so
     * calling this changes what those later calls receive. It then builds versionLabel, appending
     * the provider id in parentheses when known, e.g. "1.0.0 (P1)".
     */
    public static final void updateVersion() {
        GameScreen.sleepScale += 2;
        String p = platform.getAppProperty(new String(new byte[]{}));
        if (p != null) {
            version = p;
        }

        versionLabel = version;
        if (providerId != null) {
            versionLabel = versionLabel + " (" + providerId + ")";
        }

    }

    /**
     * Builds one '1' or '0' per status-line key, with index + 3 as each default, so absent keys
     * give '1'. E.g. three keys with only the second set to "0" give "101". Reading index 3 also
     * triggers the timer reset in getInt.
     */
    public static String buildKeyFlags() {
        String flags = "";
        for (int i = 0; i < BattleAi.statusLines.length; ++i) {
            flags = flags + (getInt(BattleAi.statusLines[i], i + 3) > 0 ? 1 : 0);
        }
        return flags;
    }

    /**
     * Loads the binary settings resource, builds the text tables from it, copies identifier
     * settings into static fields and optionally applies player-name settings.
     */
    public static void loadAll() {
        try {
            loadSettings("/sn8p", true, "");
        } catch (IOException e) {
        }

        System.gc();
        pause(10L);
        Vector buffer = new Vector(200);
        int row = 0;

        // collect the "row_col" entries into the message table, one row at a time
        while (row < Fonts.textTables.length) {
            int col = 0;

            while (true) {
                // Each row stops at its first missing column, e.g. keys 0_0 and 0_1 without 0_2
                // make row 0 a two-element array. A row whose first entry is missing becomes
                // empty.
                String key = "" + row + "_" + col;
                Object value = settings.get(key);
                if (value == null) {
                    Fonts.textTables[row] = toStringArray(buffer);
                    buffer.removeAllElements();
                    System.gc();
                    pause(10L);
                    ++row;
                    break;
                }

                // Each copied entry is removed from settings.
                settings.remove(key);
                buffer.addElement(value);
                ++col;
            }
        }

        gameId = GameConfig.getSetting("GAME_ID");
        providerId = getSetting("PROV_ID");
        languageId = getSetting("LANG_ID");
        productId = getSetting("PROD_ID");
        portId = getSetting("PORT_ID");
        skipLoad = getBoolean("", false);
        FontSettings.useSystemFont = getBoolean("DEFFNT", false);
        collectGarbage();
        // The player-name block runs only when gmgPlayerX is exactly 1; the resource file is read
        // first, then an application property, or failing that a system property, can override its
        // result.
        if (getInt("gmgPlayerX", 0) == 1) {
            boolean active = false;
            String playerName = "";

            String value;
            int sep;
            try {
                DataInputStream input = new DataInputStream(openResource("/GMG/GMG_settings.txt"));

                try {
                    while ((value = readLine(input, false)) != null) {
                        sep = value.indexOf(':');
                        if (sep > -1) {
                            String key = value.substring(0, sep);
                            if (key.equals("")) {
                                String keyValue = value.substring(sep + 2, value.length());
                                if (keyValue.equals("Off")) {
                                    active = false;
                                } else if (keyValue.equals("")) {
                                    active = true;
                                }
                            }

                            if (key.equals("")) {
                                playerName = value.substring(sep + 2, value.length());
                            }
                        }
                    }
                } catch (EOFException e) {
                }

                input.close();
            } catch (Exception e) {
            }

            value = platform.getAppProperty("");
            if (value == null) {
                value = System.getProperty("");
            }

            if (value != null) {
                if (value.equals("Off")) {
                    active = false;
                } else if (value.equals("")) {
                    String name = platform.getAppProperty("");
                    if (name == null) {
                        name = System.getProperty("");
                    }

                    if (name != null) {
                        active = true;
                        playerName = name;
                    }
                }
            }

            if (active && playerName.length() > 0) {
                putSetting("", playerName);
            } else {
                putSetting("", "");
            }
        }
    }

    /**
     * Decrypts the value, reads one modified-UTF string from it and splits on '|'; fewer than
     * eight fields give null. Slots 0 and 1 come from fields 0 and 1, and slot 4 (plus slot 5 with
     * SMS on) from later fields. With exactly ten fields and a known phone, the first prefix in
     * field 8 that the phone starts with selects the number, text and label from fields 3, 4 and
     * 9. No match, or no phone, gives null.
     */
    private static String[] parseConfig(String encoded) {
        String[] decoded = null;
        byte[] raw = Crypto.decrypt(encoded, GameScreen.sleepScale, true);
        ByteArrayInputStream byteArray = new ByteArrayInputStream(raw);
        DataInputStream dataIn = new DataInputStream(byteArray);

        String text;
        try {
            text = dataIn.readUTF();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                dataIn.close();
                byteArray.close();
            } catch (Exception e) {
            }

        }

        String[] fields = split(text, '|');
        if (fields.length > 7) {
            decoded = new String[6];
            decoded[0] = fields[0];
            decoded[1] = fields[1];
            if (smsEnabled) {
                decoded[4] = fields[5];
                decoded[5] = fields[6];
            } else {
                decoded[4] = fields[7];
            }

            if (fields.length == 10) {
                String phone = phoneNumber;
                if (phone != null) {
                    // A leading '+' is dropped, so "+4412" is matched as "4412" against a prefix
                    // such as "44".
                    if (phone.startsWith("+")) {
                        phone = phone.substring(1);
                    }

                    String[] numbers = split(fields[3], ';');
                    String[] texts = split(fields[4], ';');
                    String[] prefixes = split(fields[8], ';');
                    String[] labels = split(fields[9], ';');

                    for (int i = 0; i < prefixes.length; ++i) {
                        if (phone.startsWith(prefixes[i])) {
                            decoded[1] = decoded[1] + numbers[i] + " (" + labels[i] + ").";
                            if (smsEnabled) {
                                decoded[1] = decoded[1] + " " + fields[2];
                            }

                            decoded[2] = numbers[i];
                            decoded[3] = texts[i];
                            return decoded;
                        }
                    }

                    return null;
                }
                decoded = null;
            } else if (smsEnabled) {
                decoded[1] = decoded[1] + " " + fields[2];
                decoded[2] = fields[3];
                decoded[3] = fields[4];
            }
        }

        return decoded;
    }


    /**
     * Must run after loadAll, since it reads the identifier fields and Fonts.textTables. It sets
     * up SMS purchase data when enabled, then trial links and an optional license request, and
     * finally the decoded config parts. An exception in parseConfig leaves configParts unchanged.
     */
    public static void initialize() {
        smsEnabled = getInt(new String(new byte[]{}), 0) > 0;

        if (smsEnabled) {
            phoneNumber = readSystemProperty();
            if (phoneNumber != null && phoneNumber.startsWith("+")) {
                phoneNumber = phoneNumber.substring(1);
            }

            smsTariff = getNonBlank("TAFSMS");
            unlockSmsParts = parseSmsParts(getSetting("UNLKS"), phoneNumber);
            if (unlockSmsParts != null) {
                // Fills the user-agent placeholder in the amount field; a missing SMSUA setting
                // just removes the placeholder.
                unlockSmsParts[2] = replaceAll(unlockSmsParts[2], "[USER_AGENT]", getSetting("SMSUA"));
            }

            creditSmsParts = parseSmsParts(getSetting("ADDMS"), phoneNumber);
            if (creditSmsParts != null) {
                creditSmsParts[2] = replaceAll(creditSmsParts[2], "[USER_AGENT]", getSetting("SMSUA"));

                String text;
                try {
                    // creditAmount keeps its earlier value, 1 at start, if the setting is missing,
                    // fails to decrypt or is not a number.
                    text = new String(Crypto.decrypt(getSetting("ADDCRD"), GameScreen.sleepScale, false));
                    creditAmount = Integer.parseInt(text);
                } catch (Exception e) {
                }

                text = Fonts.textTables[3][34];
                text = replaceAll(text, "", "" + creditAmount);
                Fonts.textTables[3][34] = text;
            }
        }

        // The assignment inside the condition stores the trial flag and tests it in one step.
        if (trialEnabled = getBoolean(new String(new byte[]{}), false)) {
            supportUrl = buildSupportUrl();
            storeUrl = getNonBlank("");
            // A store value starting with neither BattleScreen.httpScheme nor "market:" is
            // re-stored with the property prefix and read back, so it resolves as an application
            // property name.
            if (storeUrl != null && !storeUrl.startsWith(new String(BattleScreen.httpScheme)) && !storeUrl.startsWith("market:")) {
                putSetting("", propertyPrefix + storeUrl);
                storeUrl = getNonBlank("");
            }

            marketUrl = storeUrl;
            adSlotEnabled = getBoolean("SSAD", false);
            // The license request runs only when BattleScreen reports no tampering, HCOC is set
            // and credit SMS parts were parsed; if the request fails, supportUrl is cleared.
            if (!BattleScreen.isTampered() && getBoolean("HCOC", false) && creditSmsParts != null) {
                String offerKey = new String(emptyBytes);
                String offerValue = getSetting(offerKey) == null ? null : new String(Crypto.decrypt(getSetting(offerKey), GameScreen.sleepScale, false));
                // The offer entry is removed from settings once it has been read.
                settings.remove(offerKey);
                Crypto.sendLicenseRequest(platform, new String[]{}, new String[]{}, languageId, new String(emptyPayload), gameId, getBoolean("", false), getBoolean("HCOCL", false), 2, offerValue);
                if (Crypto.failed) {
                    supportUrl = null;
                }
            }
        }

        try {
            configParts = parseConfig(getNonBlank(new String(new byte[]{})));
        } catch (Exception e) {
        }

    }

    /**
     * Returns null unless the flag is set and the game, provider and language ids are all known.
     * Otherwise it hashes the salt, the ids, the current time and the version. It then appends an
     * encoded query holding the ids, that checksum, the same time and the version to SPRTURL, or
     * to the built-in default. Because the time is included, each call yields a different URL.
     */
    private static String buildSupportUrl() {
        if (!getBoolean("", false)) {
            return null;
        } else if (gameId != null && providerId != null && languageId != null) {
            try {
                String baseUrl;
                if ((baseUrl = getNonBlank("SPRTURL")) == null) {
                    baseUrl = new String(defaultUrl);
                }

                String saltText = new String(salt);
                long key = System.currentTimeMillis();
                long checksum = Hasher.hash(saltText + gameId + languageId + providerId + key + version);
                return baseUrl + Encoder.encode("" + gameId + "&lng=" + languageId + "" + providerId + "&port=" + checksum + "" + key + "" + version);
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Copies elements in order; any element that is not a String throws ClassCastException.
     */
    public static String[] toStringArray(Vector vector) {
        String[] array = new String[vector.size()];

        for (int i = 0; i < array.length; ++i) {
            array[i] = (String) vector.elementAt(i);
        }

        return array;
    }

    /**
     * Unboxes each Integer element in order; any other element type throws ClassCastException.
     */
    public static int[] toIntArray(Vector vector) {
        int[] array = new int[vector.size()];

        for (int i = 0; i < array.length; ++i) {
            array[i] = ((Integer) vector.elementAt(i)).intValue();
        }

        return array;
    }

    /**
     * Binary mode reads one modified-UTF string, and end of stream throws EOFException. Text mode
     * casts each byte to a char up to a carriage return (13), then consumes one more byte. An
     * empty line, or end of stream with nothing read, returns null, which callers treat as the
     * end.
     */
    public static final String readLine(DataInputStream input, boolean isBinary) throws IOException {
        String line;
        if (isBinary) {
            line = input.readUTF();
        } else {
            StringBuffer buffer = new StringBuffer();

            try {
                for (byte b = input.readByte(); b != 13; b = input.readByte()) {
                    buffer.append((char) b);
                }

                input.readByte();
            } catch (Exception e) {
            }

            line = buffer.length() > 0 ? buffer.toString() : null;
        }

        return line;
    }

    /**
     * Decrypts the setting with the fixed parameter 252 and reads the bytes as modified UTF-8
     * text; any failure gives null.
     */
    public static String decodeSetting(String key) {
        String s = null;

        try {
            byte[] decrypted = Crypto.decrypt(getSetting(key), 252, false);
            s = decodeUtf(decrypted, false);
        } catch (Exception e) {
        }

        return s;
    }

    /**
     * Unless asInputStream is set, prefixes the data with a two-byte big-endian length so readUTF
     * reads it whole; e.g. 300 bytes get the prefix 0x01 0x2C. Null data returns "", and a read
     * failure returns null.
     */
    public static final String decodeUtf(byte[] data, boolean asInputStream) {
        String result = "";
        if (data == null) {
            return result;
        } else {
            if (!asInputStream) {
                int len = data.length;
                byte[] buffer = new byte[len + 2];
                buffer[0] = (byte) (len >> 8 & 255);
                buffer[1] = (byte) (len & 255);
                System.arraycopy(data, 0, buffer, 2, data.length);
                data = buffer;
            }

            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            result = null;

            try {
                result = input.readUTF();
            } catch (IOException e) {
            }

            return result;
        }
    }

    /**
     * With BUFRD set, copies the whole stream into memory in 1 KB chunks and returns a stream over
     * the copy; a read error keeps what was read so far. Otherwise it wraps the stream directly.
     */
    public static final DataInputStream wrapInput(InputStream stream) {
        if (getBoolean("BUFRD", false)) {
            byte[] chunk = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            try {
                int n;
                while ((n = stream.read(chunk)) != -1) {
                    out.write(chunk, 0, n);
                }
            } catch (IOException e) {
            }

            return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
        } else {
            return new DataInputStream(stream);
        }
    }


}
