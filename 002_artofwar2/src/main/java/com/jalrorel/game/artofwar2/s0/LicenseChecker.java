/*
 * Decides at startup whether the game may run, keeping an encrypted, device-bound marker file and,
 * depending on mode, either posting a resource text to a server or starting an Encoder check
 * watched by a background thread. init must run first to pick mode from a decoded table entry;
 * computeScore then consults hasStoredLicense and deniedValue, dispatches on mode, and writes a
 * signed result under countKey into the table. Shared static state links the pieces:
 * LicenseListener callbacks set state, which run and startService poll; running tells the watcher
 * the caller has returned; sending blocks runRequest. When a check fails and the checkUrl probe
 * fails, runRequest starts a Host thread, waits for it, and the activity is finished.
 */
package com.jalrorel.game.artofwar2.s0;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.jalrorel.game.artofwar2.AppCtrl;
import com.jalrorel.game.artofwar2.ClientInfo;
import com.jalrorel.game.artofwar2.DataConnection;
import com.jalrorel.game.artofwar2.ConnectionFactory;
import com.jalrorel.game.artofwar2.Encoder;
import com.jalrorel.game.artofwar2.LoaderConfig;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Instances exist only as the Runnable watcher started by startService; the private constructor
 * turns the byte tables into the strings run needs.
 */
public final class LicenseChecker implements Runnable {

    private static final byte[][] knownHashes = {};
    private static final byte[] cipherAlgorithm = {};
    // selects the check run by computeScore, set by init
    private static int mode = -1;
    public static Hashtable settings = null;
    public static byte[] countKey = {};
    private static final byte[] serverPath = {};
    private static final byte[] appToken = {};
    private static final Object stateIdle = new Object();
    static final Object stateOk = new Object();
    static final Object stateDenied = new Object();
    static final Object stateFailed = new Object();
    /**
     * Starts idle and is reset to stateIdle by each startService; LicenseListener sets ok, denied
     * or failed, and a Throwable during Encoder setup sets failed. It is volatile because the
     * watcher and the calling thread both poll it.
     */
    static volatile Object state = stateIdle;
    private static Encoder client = null;
    /**
     * True from startService until computeScore returns; run acts only once it is false and a
     * result has arrived.
     */
    private static boolean running = false;
    /**
     * Seeded in the static block; startService replaces baseDelay and flips multiplier, and run
     * derives the countKey value from both.
     */
    private static int baseDelay;
    private static int multiplier;
    private static final byte[] checkUrl = {};
    private static final byte[] defaultTagBytes = {};
    private static final byte[] localizedTagBytes = {};
    private static final byte[] altTagBytes = {};
    private static final byte[] defaultIdBytes = {};
    private static final byte[] localizedIdBytes = {};
    private static final byte[] markerBytes = {79, 75};
    /**
     * runRequest sets this and returns only once it reads false again.
     */
    static volatile boolean sending = false;
    /**
     * dismissDialog cancels this dialog, messages dialogHandler, and waits for the field to become
     * null.
     */
    static volatile AlertDialog progressDialog = null;
    static volatile Handler dialogHandler = null;
    private static volatile Object sendLock = new Object();
    /**
     * Defaults used until init parses PROD_ID and PORT_ID; they feed the reply hash, the marker
     * file name, the key password and the salt.
     */
    private static int prodId = 1234;
    private static int portId = 13766;
    private static boolean russianLocale = false;
    static byte[] okValue = {};
    static byte[] checkKey = {};
    static byte[] deniedValue = {};
    private String defaultTag;
    private String serverUrl;
    private String marker;
    private String altTag;

    static {
        baseDelay = BattleScreen.nextSeed() / 2;
        multiplier = BattleScreen.nextSeed() * 2;
    }

    /**
     * Returns -1 when the server's reply matches the expected hash and the marker file has been
     * written, otherwise 1; url is the decoded table value passed by computeScore and may be null.
     */
    private static int checkLicense(String url) {
        int check = 1;
        String title = "";
        String id = "";
        String mrk = "";
        try {
            // Localized arrays are read as readUTF records with a two-byte length prefix, default
            // arrays as raw bytes.
            if (russianLocale) {
                DataInputStream temp = new DataInputStream(new ByteArrayInputStream(localizedTagBytes));
                title = temp.readUTF();
            } else {
                title = new String(defaultTagBytes);
            }
            if (russianLocale) {
                DataInputStream temp = new DataInputStream(new ByteArrayInputStream(localizedIdBytes));
                id = temp.readUTF();
            } else {
                id = new String(defaultIdBytes);
            }
            mrk = new String(markerBytes);
        } catch (IOException ex) {
            mrk = "";
        }

        DataConnection conn = null;
        DataOutputStream out = null;
        DataInputStream in = null;

        try {
            in = new DataInputStream(AppCtrl.openResource(new String(serverPath)));
            // Reads one byte at a time until read returns -1, which stays -1 after the mask and
            // byte cast; a 0xFF data byte also ends the loop. Text longer than 50 bytes overruns
            // the buffer, the exception is swallowed below, and check stays 1.
            byte[] tmp = new byte[50];
            int n = 0;
            while (true) {
                tmp[n] = (byte) (in.read() & 0xFF);
                if (tmp[n] == -1) {
                    break;
                }
                n += 1;
            }
            String raw = new String(tmp, 0, n);
            in.close();

            conn = (DataConnection) ConnectionFactory.openConnection(url);
            conn.connect("POST");
            conn.connectWith(new String(okValue), new String(checkKey));

            out = conn.openDataOutput();
            // The request body is two zero bytes followed by the resource text in writeUTF form.
            out.writeByte(0);
            out.writeByte(0);
            out.writeUTF(raw);
            out.flush();
            out.close();
            if (conn.readCode() == 200) {
                in = conn.openStream();
                // The reply's first long must equal Hasher.hash of the concatenated string; with
                // prodId 1234, portId 13766 and text abc it hashes 1234abc13766.
                if (Hasher.hash(LicenseChecker.prodId + raw + LicenseChecker.portId) == in.readLong()) {
                    storeLicense();
                    check = -1;
                }
            }
        } catch (Exception e) {
        } finally {
            // Each close is guarded on its own because conn, out or in may still be null when an
            // earlier step threw.
            try {
                conn.close();
            } catch (Exception _e) {
            }
            try {
                out.close();
            } catch (Exception _e) {
            }
            try {
                in.close();
            } catch (Exception _e) {
            }
        }

        // On failure, only when the probe also fails, runRequest runs and the activity is finished
        // afterwards even if runRequest throws.
        if (check != -1) {
            if (!isOnline()) {
                try {
                    runRequest(id, title, mrk);
                } catch (Exception e) {
                } finally {
                    SystemClock.sleep(10);
                    try {
                        AppCtrl.instance.finishActivity();
                    } catch (Exception _e) {
                    }
                }
            }
        }

        return check;
    }

    /**
     * With defaults and idx 61105: 61105>>1 is 30552, 61105>>2 is 15276, and 30552+1234+15276
     * gives 47062, so the name is the device id, 13766 and 47062 joined.
     */
    private static String convertDeviceKey(int idx) {
        return new String(getDeviceId2() + portId + Math.abs((idx >> 1) + prodId + (idx >> 2)));
    }

    /**
     * True only when the response code for checkUrl is 200; any exception, such as a bad URL or no
     * network, gives false.
     */
    private static final boolean isOnline() {
        boolean online = false;

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(new String(checkUrl)).openConnection();
            if (conn.getResponseCode() == 200) {
                online = true;
            }
        } catch (Exception ex) {
            online = false;
        }

        return online;
    }

    /**
     * Dismisses any open dialog first, then starts a Host with the three values and sleeps in 20
     * ms steps while sending is true; a null mrk leaves sending false, so the wait is skipped.
     */
    private static void runRequest(String url, String title, String mrk) {
        if (progressDialog != null) {
            dismissDialog();
        }
        if (mrk != null) {
            sending = true;
        } else {
            sending = false;
        }
        synchronized (sendLock) {
            Host t = new Host(url, title, mrk);
            t.start();
        }
        while (sending) {
            SystemClock.sleep(20);
        }
    }

    /**
     * Returns only after the dialog stops showing, the what=0 message is sent, and progressDialog
     * reads null.
     */
    private static void dismissDialog() {
        progressDialog.cancel();
        while (progressDialog.isShowing()) {
            SystemClock.sleep(20);
        }
        sendMessage(dialogHandler);
        while (progressDialog != null) {
            SystemClock.sleep(20);
        }
    }

    /**
     * portId + prodId is an int sum before the device id is appended, so 13766 and 1234 give the
     * password 15000 followed by the device id. Any failure returns null, which makes cipher.init
     * throw in the callers.
     */
    private static SecretKey createSecretKey() {
        SecretKey secretKey = null;
        try {
            String deviceID = getDeviceId2();
            PBEKeySpec pbeKeySpec = new PBEKeySpec((LicenseChecker.portId + LicenseChecker.prodId + deviceID).toCharArray());
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(cipherAlgorithm));
            secretKey = secretKeyFactory.generateSecret(pbeKeySpec);
        } catch (Exception ex) {
            return null;
        }
        return secretKey;
    }

    /**
     * The salt is deriveKey of an empty name, the iteration count 12; storeLicense and
     * hasStoredLicense must share both for decryption to match.
     */
    private static PBEParameterSpec createParamSpec() {
        byte[] data = deriveKey(new byte[]{});
        return new PBEParameterSpec(data, 12);
    }

    /**
     * Returns an empty string when the service lookup or call throws.
     */
    private static String getDeviceId2() {
        String deviceID = "";
        try {
            TelephonyManager tm = (TelephonyManager) AppCtrl.activity.getSystemService(Context.TELEPHONY_SERVICE);
            deviceID = tm.getDeviceId();
        } catch (Exception ex) {
            deviceID = "";
        }

        return deviceID;
    }

    @Override
    public final void run() {
        // Start time for the ten-minute limit; the loop polls every 100 ms.
        long time = System.currentTimeMillis();
        while (true) {
            // finish once the check has reported a result, or after ten minutes
            if (!running && state != stateIdle || Math.abs(System.currentTimeMillis() - time) >= 600000) {
                client.destroy();
                client = null;
                int add = 0;
                // The countKey value is baseDelay*(multiplier-2) only when settings maps checkKey
                // to okValue and state is stateOk, otherwise baseDelay*(multiplier+2); with
                // baseDelay 5 and multiplier 1 that is -5 versus 15.
                if (settings.get(new String(checkKey)) != null) {
                    if (((String) settings.get(new String(checkKey))).equals(new String(okValue)) && state == stateOk) {
                        add = baseDelay * (multiplier - 2);
                    } else {
                        add = baseDelay * (multiplier + 2);
                    }
                } else {
                    add = baseDelay * (multiplier + 2);
                }

                // The value is stored first; the rest runs only when it differs from the success
                // figure. With baseDelay 0 both figures are 0, so it is skipped.
                if (settings.put(new String(countKey), "" + add) != settings && !settings.get(new String(countKey)).equals("" + baseDelay * (multiplier - 2))) {
                    boolean online = isOnline();
                    if (!online || state == stateFailed) {
                        try {
                            // A reachable probe selects altTag as the title, otherwise defaultTag;
                            // the activity is finished either way.
                            runRequest(serverUrl, online ? altTag : defaultTag, marker);
                        } catch (Exception e) {
                        } finally {
                            SystemClock.sleep(10);
                            try {
                                AppCtrl.instance.finishActivity();
                            } catch (Exception _e) {
                            }
                        }
                    }

                }
                return;
            }
            SystemClock.sleep(100);
        }
    }

    private LicenseChecker() {
        defaultTag = new String(defaultTagBytes);
        serverUrl = new String(defaultIdBytes);
        marker = new String(markerBytes);
        altTag = new String(altTagBytes);
    }

    /**
     * Any exception, such as a missing or non-numeric setting, ends init silently; fields set
     * before it keep their new values, and mode changes only on a match.
     */
    public static void init(Hashtable table, String key, int delta) {
        try {
            prodId = Integer.parseInt(GameConfig.getSetting("PROD_ID"));
            portId = Integer.parseInt(GameConfig.getSetting("PORT_ID"));
            // The value is parsed only so that a non-numeric GAME_ID aborts init here.
            Integer.parseInt(GameConfig.getSetting("GAME_ID"));

            byte[] loc = { (byte) 114, (byte) 117 };
            russianLocale = new String(loc).equals(GameConfig.getSetting("LANG_ID"));

            String read = (String) table.get(key);
            String decoded = new String(HdataCodec.decode(read, delta, false));
            // Index 0 in knownHashes selects mode 0 (server post) and index 1 selects mode 1
            // (Encoder check).
            int[] resultTable = new int[]{0, 1};
            for (int i = 0; i < knownHashes.length; ++i) {
                if (decoded.equals(new String(knownHashes[i]))) {
                    mode = resultTable[i];
                    return;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * key is the four parts in one order and value the same parts reversed, so both have equal
     * length and the XOR keeps every byte; with an empty name and device id D they are 137661234D
     * and D123413766.
     */
    private static byte[] deriveKey(byte[] dName) {
        String deviceKey = getDeviceId2();
        String desc = new String(dName);

        String key = "" + portId + prodId + deviceKey + desc;
        String value = desc + deviceKey + prodId + portId;
        return xorBytes(key.getBytes(), value.getBytes());
    }

    /**
     * The result is as long as the shorter input; extra bytes of the longer one are dropped.
     */
    private static byte[] xorBytes(byte[] b1, byte[] b2) {
        int len = Math.min(b1.length, b2.length);
        byte[] result = new byte[len];
        for (int i = 0; i < len; ++i) {
            result[i] = (byte) (b1[i] ^ b2[i]);
        }
        return result;
    }

    /**
     * A stored marker file or a table value decoding to deniedValue gives false; a missing key
     * alone leaves true.
     */
    public static boolean isAllowed(Hashtable table, String key, int delta) {
        boolean state = true;
        if (hasStoredLicense()) {
            state = false;
        }
        String read = (String) table.get(key);
        if (read != null && new String(HdataCodec.decode(read, delta, false)).equals(new String(deniedValue))) {
            state = false;
        }

        return state;
    }

    /**
     * The result is a seed from nextSeed, negated when a marker file exists or the value is
     * denied, otherwise multiplied by the mode's result; mode -1 throws, leaving the seed as is. A
     * seed of 7 with a successful checkLicense gives -7. The value is always stored under countKey
     * and running is cleared.
     */
    public static int computeScore(Hashtable table, String key, int delta) {
        int result;
        int subst = BattleScreen.nextSeed();
        try {
            // The negated seed is stored here and again after the catch.
            if (hasStoredLicense()) {
                subst = -subst;
                table.put(new String(countKey), "" + subst);
                throw new Exception();
            }
            String read = (String) table.get(key);
            if (read != null) {
                read = new String(HdataCodec.decode(read, delta, false));
                if (read.equals(new String(deniedValue))) {
                    subst = -subst;
                    throw new Exception();
                }
            }
            switch (mode) {
                case -1:
                    throw new Exception();
                case 0:
                    result = checkLicense(read);
                    break;
                case 1:
                    settings = table;
                    result = startService();
                    break;
                default:
                    result = 1;
                    break;
            }

            subst = result * subst;
        } catch (Exception ex) {
        }
        table.put(new String(countKey), "" + subst);
        running = false;
        return subst;
    }

    private static byte[] deriveSalt() {
        return deriveKey(new byte[]{});
    }

    /**
     * The file holds an int length then ciphertext; true only when it decrypts to deriveSalt. A
     * missing file, a different device id, a bad length or any cipher error gives false.
     */
    private static boolean hasStoredLicense() {
        boolean result = false;

        DataInputStream dis = null;
        try {
            SecretKey sk = createSecretKey();
            PBEParameterSpec parameterSpec = createParamSpec();
            Cipher cipher = Cipher.getInstance(new String(cipherAlgorithm));
            cipher.init(Cipher.DECRYPT_MODE, sk, parameterSpec);
            String deviceKey = convertDeviceKey(61105);
            dis = new DataInputStream(AppCtrl.activity.openFileInput(deviceKey));
            int rawLength = dis.readInt();
            byte[] rawData = new byte[rawLength];
            dis.readFully(rawData);
            byte[] decoded = cipher.doFinal(rawData);
            result = Arrays.equals(deriveSalt(), decoded);
        } catch (Exception e) {
            result = false;
        } finally {
            try {
                dis.close();
            } catch (Exception _e) {
            }
        }

        return result;
    }

    /**
     * Writes the layout hasStoredLicense reads, using mode 0 (private); any failure is silent and
     * leaves no usable marker.
     */
    private static void storeLicense() {
        DataOutputStream dos = null;
        try {
            SecretKey sk = createSecretKey();
            PBEParameterSpec parameterSpec = createParamSpec();
            Cipher cipher = Cipher.getInstance(new String(cipherAlgorithm));
            cipher.init(Cipher.ENCRYPT_MODE, sk, parameterSpec);
            String deviceKey = convertDeviceKey(61105);
            dos = new DataOutputStream(AppCtrl.activity.openFileOutput(deviceKey, 0));
            byte[] encoded = cipher.doFinal(deriveSalt());
            dos.writeInt(encoded.length);
            dos.write(encoded);
        } catch (Exception e) {
        } finally {
            try {
                dos.close();
            } catch (Exception _e) {
            }
        }
    }

    /**
     * Posts an empty what=0 message through a Messenger; a RemoteException is ignored.
     */
    static void sendMessage(Handler handler) {
        Message msg = new Message();
        msg.what = 0;
        Messenger msgr = new Messenger(handler);
        try {
            msgr.send(msg);
        } catch (RemoteException e) {
        }
    }

    /**
     * Marks running, sets baseDelay to the absolute value of a new seed, flips multiplier between
     * -1 and 1, resets state, and starts the watcher before the Encoder check so run sees every
     * result.
     */
    private static int startService() {
        running = true;
        baseDelay = Math.abs(BattleScreen.nextSeed());
        multiplier = multiplier > 0 ? -1 : 1;

        state = stateIdle;
        new Thread(new LicenseChecker()).start();

        try {
            client = new Encoder(AppCtrl.activity, new LoaderConfig(AppCtrl.activity,
                            new ClientInfo(appToken, AppCtrl.activity.getPackageName(), convertDeviceKey(98013)),
                            settings, checkKey, okValue, countKey), "");
            client.check(new LicenseListener());
        } catch (Throwable t) {
            state = stateFailed;
        }
        // At most ten 40 ms sleeps, about 400 ms; if state is still idle, ticks ends at 11.
        int ticks = 0;
        while ((state == stateIdle && ticks++ < 10)) {
            SystemClock.sleep(40);
        }
        int r2 = -1;
        try {
            // the divisor is always zero, so r2 keeps -1
            ticks = baseDelay / (multiplier + multiplier * -1);
            r2 = 1;
        } catch (Exception ex) {
        }
        // The throw leaves ticks at its value from the wait loop, at most 11, so r2 is returned.
        return ticks != 9095 ? r2 : ticks;
    }
}
