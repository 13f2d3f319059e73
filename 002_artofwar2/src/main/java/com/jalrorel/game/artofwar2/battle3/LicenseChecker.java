/*
 * Decides whether the app is licensed and writes a signed number under statusKey in a shared
 * Hashtable, where a negated seed marks success. init chooses mode 0 or 1 by matching a decoded
 * name against knownValues. evaluate first accepts a stored encrypted marker or a decoded
 * hashtable value equal to expectedValue; otherwise mode 0 posts a token to a server via
 * checkServer, and mode 1 starts an Encoder client whose listener sets the shared state while a
 * background run() waits on it and writes its own result. A successful server check is saved to a
 * file encrypted with a PBE key built from the device ID and the product and port IDs. When a
 * check fails and checkUrl is unreachable, startCheck runs a CheckThread and waits, then the
 * activity is finished.
 */
package com.jalrorel.game.artofwar2.battle3;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.jalrorel.game.artofwar2.AppCtrl;
import com.jalrorel.game.artofwar2.ClientInfo;
import com.jalrorel.game.artofwar2.ConnectionFactory;
import com.jalrorel.game.artofwar2.DataConnection;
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

public final class LicenseChecker implements Runnable
{
    /**
     * init compares the decoded name with each entry, and the index of the match picks the mode
     * from {0, 1}.
     */
    private static final byte[][] knownValues = new byte[][] {};
    private static final byte[] cipherAlgorithm = new byte[] {};

    /**
     * Stays -1 until init finds a match, and evaluate then skips every check, leaving its seed
     * unnegated.
     */
    private static int mode = -1;

    public static Hashtable _hashtable = null;
    public static byte[] statusKey = new byte[] {};

    private static final byte[] endpointBytes = new byte[] {};
    private static final byte[] appKey = new byte[] {};

    private final static Object pendingState = new Object();
    final static Object okState = new Object();
    final static Object failState = new Object();
    final static Object errorState = new Object();

    /**
     * Shared by runClient, run() and LicenseStateListener and compared by identity with the marker
     * objects; volatile so the polling loops see writes from other threads.
     */
    volatile static Object state = pendingState;

    private static Encoder client = null;

    /**
     * Set by runClient and cleared at the end of evaluate; run() keeps waiting while it is true.
     */
    private static boolean running = false;

    private static int prodId = 1234;
    private static int portId = 13766;
    private static boolean russianLang = false;

    /**
     * runClient resets this to a non-negative seed, and run() scales it by multiplier to form its
     * result code.
     */
    private static int baseDelay = (BattleScreen.nextSeed() / 2);
    private static int multiplier = BattleScreen.nextSeed() * 2;

    private final static byte[] checkUrl = new byte[] {};
    private final static byte[] nameA = new byte[] {};
    private final static byte[] fallbackA = new byte[] {};
    private final static byte[] nameD = new byte[] {};
    private final static byte[] nameB = new byte[] {};
    private final static byte[] fallbackB = new byte[] {};
    private final static byte[] nameC = new byte[] {(byte) 79, (byte) 75};

    static byte[] headerName = new byte[] {};
    static byte[] headerValue = new byte[] {};
    static byte[] expectedValue = new byte[] {};

    private String primaryTarget = new String(nameA);
    private String secondaryTarget = new String(nameB);
    private String tertiaryTarget = new String(nameC);
    private String quaternaryTarget = new String(nameD);

    private LicenseChecker()
    {
    	
    }

    /**
     * Returns -1 when the server's reply matches the expected checksum and 1 otherwise; evaluate
     * multiplies its seed by this, so -1 means success.
     */
    private static int checkServer(String token)
    {
        String fallbackId1 = "";
        String fallbackId2 = "";
        String fallbackId3 = "";
        try
        {
            // With russianLang set, the text is read as a length-prefixed modified UTF-8 string
            // from the fallback bytes; otherwise the plain name bytes are used.
            if (russianLang)
                fallbackId1 = new DataInputStream(new ByteArrayInputStream(fallbackA)).readUTF();
            else
                fallbackId1 = new String(nameA);
            if (russianLang)
                fallbackId2 = new DataInputStream(new ByteArrayInputStream(fallbackB)).readUTF();
            else
                fallbackId2 = new String(nameB);
            fallbackId3 = new String(nameC);
        }
        catch (IOException ioe)
        {
        }

        // Starts as failure, so any exception below still returns 1.
        int out = 1;
        DataConnection conn = null;
        DataOutputStream os = null;
        DataInputStream is = null;
        try {
            is = new DataInputStream(AppCtrl.openResource(new String(endpointBytes)));
            byte[] arr = new byte[50];
            int pos = 0;
            // Copies the bundled token byte by byte until read() returns -1, which the mask and
            // cast still yield as byte -1.
            while ((arr[pos] = (byte) (is.read() & 0xFF)) != -1)
                pos+=1;
            String clientToken = new String(arr, 0, pos);
            is.close();

            // Open the connection to the given address.
            conn = (DataConnection) ConnectionFactory.openConnection(token);
			conn.connect("POST");
            conn.connectWith(new String(headerName), new String(headerValue));

            os = conn.openOutputStream();
            // The request body is two zero bytes followed by the token in modified UTF-8.
            os.writeByte(0);
            os.writeByte(0);
            os.writeUTF(clientToken);
            os.flush();
            os.close();

            if (conn.readCode() == 200)
            {
                is = conn.openInputStream();
                // The checksum input is string concatenation, e.g. prodId 1234 and portId 13766
                // give "1234" + token + "13766".
                out = Checksum.hash(prodId + clientToken + portId) == is.readLong() ? -1 : 1;

                // Remember the successful check.
                if (out == -1)
                    storeHash();
            }
            else
                out = 1;
        }
        catch (Exception e2)
        {
        }
        finally
        {
            // conn, os and is may still be null if an earlier step threw; each close has its own
            // try so one failure does not skip the rest.
            try
            {
                conn.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                os.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                is.close();
            }
            catch (Exception e)
            {
            }
        }

        // A failed check only triggers the dialog and finish when checkUrl is also unreachable;
        // otherwise the method just returns 1.
        if (out != -1)
        {
            if (!canReachServer())
            {
                try
                {
                    startCheck(fallbackId2, fallbackId1, fallbackId3);
                }
                catch (Exception e)
                {
                }
                finally
                {
                    SystemClock.sleep(10);
                    try
                    {
                        AppCtrl.instance.finishActivity();
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }
        }

        return out;
    }

    /**
     * Builds the device ID, then portId, then |prodId + lib/4 + lib/2| using shifts; for lib 61105
     * that is 1234 + 15276 + 30552 = 47062, giving "<deviceId>1376647062".
     */
    private static String makeToken(int lib)
    {
        String libRef = readDeviceId();
        int out = prodId + (lib >> 2) + (lib >> 1);

        libRef+=portId;
        libRef+=Math.abs(out);

        return libRef;
    }

    /**
     * startCheck spins on this every 20 ms before returning.
     */
    volatile static boolean waiting = false;
    volatile static AlertDialog dialog = null;
    volatile static Handler dialogHandler = null;

    private static volatile Object lock = new Object();

    /**
     * Closes any open dialog first, then starts a CheckThread under lock and blocks while waiting
     * is true; a null third id leaves waiting false, so it returns at once.
     */
    private static void startCheck(final String tokenId1, final String tokenId2, final String tokenId3)
    {
        if (dialog != null)
            dismissDialog();
        if (tokenId3 != null)
            waiting = true;
        else
            waiting = false;
        synchronized(lock)
        {
            new CheckThread(tokenId1, tokenId2, tokenId3).start();
        }
        while (waiting)
        {
            SystemClock.sleep(20);
        }
    }

    /**
     * Any parse or lookup exception is swallowed, leaving mode and the IDs as they were; a failure
     * after prodId is parsed keeps the new prodId.
     */
    public static void init(Hashtable hashtable, String name, int msgId)
    {
        try
        {
            prodId = Integer.parseInt(GameConfig.getProperty(new String(new byte[] {(byte) 80, (byte) 82, (byte) 79, (byte) 68, (byte) 95, (byte) 73, (byte) 68})));
            portId = Integer.parseInt(GameConfig.getProperty(new String(new byte[] {(byte) 80, (byte) 79, (byte) 82, (byte) 84, (byte) 95, (byte) 73, (byte) 68})));
            // The parsed value is discarded; this line only aborts init when the property is not
            // an integer.
            Integer.parseInt(GameConfig.getProperty(new String(new byte[] {(byte) 71, (byte) 65, (byte) 77, (byte) 69, (byte) 95, (byte) 73, (byte) 68})));
            russianLang = new String(new byte[] {(byte) 114, (byte) 117}).equals(GameConfig.getProperty(new String(new byte[] {(byte) 76, (byte) 65, (byte) 78, (byte) 71, (byte) 95, (byte) 73, (byte) 68})));
            String encodedName = (String) hashtable.get(name);
            String retName = new String(Achievements.decode(encodedName, msgId, false));
            int[] valArr = new int[] {0, 1};
            for (int i = 0; i < knownValues.length; i++)
            {
                if (retName.equals(new String(knownValues[i])))
                {
                     mode = valArr[i];
                     return;
                }
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Joins the same four parts in opposite orders and XORs the two byte arrays, which are equal
     * in length; with empty data this is "13766" + "1234" + id against id + "1234" + "13766", so
     * the result depends only on the device and the IDs.
     */
    private static byte[] xorWithDeviceId(byte[] data)
    {
        String deviceId = readDeviceId();

        String part1 = new String(data);
        String part2 = "" + portId + prodId + deviceId + part1;
        String part3 = part1 + deviceId + prodId + portId;

        return xor(part2.getBytes(), part3.getBytes());
    }

    /**
     * The output has the shorter input's length and is empty if either input is empty.
     */
    private static byte[] xor(byte[] first, byte[] second)
    {
        int min = Math.min(first.length, second.length);
        byte[] out = new byte[min];

        for (int i = 0; i < min; ++i)
            out[i] = (byte) (first[i] ^ second[i]);

        return out;
    }

    /**
     * Returns true only when there is no valid stored marker and the decoded value differs from
     * expectedValue; a missing key leaves the answer to the stored marker alone.
     */
    public static boolean isAllowed(Hashtable hashtable, String s, int seed)
    {
        boolean storageValid = !isStoredValid();
        String value = (String) hashtable.get(s);
        if (value != null) {
            value = new String(Achievements.decode(value, seed, false));
            if (value.equals(new String(expectedValue))) {
                storageValid = false;
            }
        }
        return storageValid;
    }

    /**
     * The thrown exceptions jump past the mode switch so the negated seed is written as it stands;
     * the final put then repeats the same value in the stored-marker case.
     */
    public static int evaluate(Hashtable hashtable, String s, int seed)
    {
        String value = null;
        int out = BattleScreen.nextSeed();
        try {
            if (isStoredValid()) {
                out = -out;
                hashtable.put(new String(statusKey), "" + out);
                throw new Exception();
            }

            value = (String) hashtable.get(s);
            if (value != null) {
                value = new String(Achievements.decode(value, seed, false));
                if (value.equals(new String(expectedValue))) {
                    out = -out;
                    throw new Exception();
                }
            }

            switch (mode) {
                case 0:
                    // value is the decoded hashtable entry, or null when the key is missing, and
                    // is used as the connection address.
                    out *= checkServer(value);
                    break;
                case 1:
                    _hashtable = hashtable;
                    out *= runClient();
                    break;
                case -1:
                    throw new Exception();
            }
        } catch (Exception e2) {
        }
        hashtable.put(new String(statusKey), "" + out);
        running = false;
        return out;
    }

    /**
     * Sends an empty what=0 message to the handler through a Messenger; a RemoteException is
     * ignored.
     */
    static void sendMessage(Handler handler)
    {
        Message message = new Message();
        message.what = 0;
        Messenger handlerMessenger = new Messenger(handler);
        try
        {
            handlerMessenger.send(message);
        }
        catch (RemoteException e)
        {
        }
    }

    /**
     * Starts run() on a new thread before building the Encoder, then waits at most 10 × 40 ms =
     * 400 ms for the listener to move state off pending.
     */
    private static int runClient()
    {
        int result = -1;
        int quotient = 0;
        running = true;
        baseDelay = Math.abs(BattleScreen.nextSeed());
        // Alternates the sign on each call: a positive value becomes -1 and anything else becomes
        // 1.
        multiplier = multiplier > 0 ? -1 : 1;
        state = pendingState;

        new Thread(new LicenseChecker()).start();
        try
        {
            client = new Encoder(AppCtrl.activity, new LoaderConfig(AppCtrl.activity, new ClientInfo(appKey, AppCtrl.activity.getPackageName(), makeToken(98013)), _hashtable, headerValue, headerName, statusKey), "");
            client.setListener(new LicenseStateListener());
        }
        catch (Throwable e1)
        {
            state = errorState;
        }

        for (int i = 0; i < 10 && state == pendingState ;i++)
        {
            SystemClock.sleep(40);
        }
        try
        {
            // The divisor is always zero, so the result normally stays -1.
            quotient = baseDelay / (multiplier + multiplier*(-1));
            result = 1;
        }
        catch (Exception e)
        {
        }

        // The quotient replaces result only when it equals 9095.
        return quotient != 9095 ? result : quotient;
    }

    /**
     * True only on an HTTP 200 from checkUrl; any exception gives false.
     */
    private final static boolean canReachServer()
    {
        boolean out = false;
        try
        {
            HttpURLConnection conn = (HttpURLConnection)(new URL(new String(checkUrl))).openConnection();
            out = conn.getResponseCode() == 200;
        }
        catch (Exception e)
        {
        }
        return out;
    }

    /**
     * Cancels the dialog, waits until it is hidden, signals dialogHandler, then blocks until
     * dialog is set to null elsewhere.
     */
    private static void dismissDialog()
    {
        dialog.cancel();
        while (dialog.isShowing())
        {
            SystemClock.sleep(20);
        }
        sendMessage(dialogHandler);
        while (dialog != null)
        {
            SystemClock.sleep(20);
        }
    }

    /**
     * Reads an int length and that many cipher bytes from the file named by makeToken(61105),
     * decrypts them and compares the result with buildCheckBytes; a missing file or a decrypt
     * error gives false.
     */
    private static boolean isStoredValid()
    {
        boolean out = false;
        DataInputStream is = null;
        try {
            SecretKey key = deriveSecretKey();
            PBEParameterSpec paramSpec = createParamSpec();
            Cipher cipher = Cipher.getInstance(new String(cipherAlgorithm));
            cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
            String fileName = makeToken(61105);
            is = new DataInputStream(AppCtrl.activity.openFileInput(fileName));
            int length = is.readInt();
            byte[] payload = new byte[length];
            is.readFully(payload);
            byte[] checkBytes = cipher.doFinal(payload);
            out = Arrays.equals(buildCheckBytes(), checkBytes);
        } catch (Exception e) {
        } finally {
            try {
                is.close();
            } catch (Exception e) {
            }
        }
        return out;
    }

    /**
     * Writes the same length-prefixed format that isStoredValid reads; mode 0 replaces any earlier
     * file.
     */
    private static void storeHash() {
        DataOutputStream os = null;
        try {
            SecretKey key = deriveSecretKey();
            PBEParameterSpec paramSpec = createParamSpec();
            Cipher cipher = Cipher.getInstance(new String(cipherAlgorithm));
            cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
            String fileName = makeToken(61105);
            os = new DataOutputStream(AppCtrl.activity.openFileOutput(fileName, 0));
            byte[] secretBytes = cipher.doFinal(buildCheckBytes());
            int length = secretBytes.length;
            os.writeInt(length);
            os.write(secretBytes);
        } catch (Exception e) {
        } finally {
            try {
                os.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The password is the decimal sum portId + prodId followed by the device ID, e.g. 13766 + 1234
     * gives "15000<id>"; on failure it returns null, cipher init then throws, and callers treat
     * that as no marker.
     */
    private static SecretKey deriveSecretKey() {
        SecretKey secretKey = null;
        try {
            String deviceIdRef = readDeviceId();
            int num = portId + prodId;
            PBEKeySpec spec = new PBEKeySpec((num + deviceIdRef).toCharArray());
            secretKey = SecretKeyFactory.getInstance(new String(cipherAlgorithm)).generateSecret(spec);
        } catch (Exception e) {
        }
        return secretKey;
    }

    private static PBEParameterSpec createParamSpec() {
        byte[] hashVar = xorWithDeviceId(new byte[] {});
        // Encryption and decryption use the same salt and iteration count, so a changed device ID
        // or changed IDs make an old file unreadable.
        int iterationCount = 12;
        return new PBEParameterSpec(hashVar, iterationCount);
    }

    private static byte[] buildCheckBytes() {
        return xorWithDeviceId(new byte[] {});
    }

    private static String readDeviceId() {
        String deviceId = "";
        try {
            // "phone" is the telephony service name; any exception leaves the empty string.
            TelephonyManager telManager = (TelephonyManager) AppCtrl.activity.getSystemService("phone");
            deviceId = telManager.getDeviceId();
        } catch (Exception e) {
        }
        return deviceId;
    }

    @Override
    public final void run()
    {
        String deliveredValue = "";

        long start = System.currentTimeMillis();

        // Polls every 100 ms while either condition holds, giving up after 600000 ms (10 minutes).
        while (running || state == pendingState)
        {
            if (Math.abs(System.currentTimeMillis() - start) < 600000L)
            {
                SystemClock.sleep(100);
            }
            else
                break;
        }
        client.release();
        client = null;
        int pos;
        if (_hashtable.get(new String(headerValue)) != null && ((String)_hashtable.get(new String(headerValue))).equals(new String(headerName)) && state == okState)
        {
            // Success code: with baseDelay 5 and multiplier -1 this is -15, while failure below
            // gives 5; with multiplier 1 they are -5 and 15.
            pos = baseDelay * (multiplier-2);
        }
        else
        {
            pos = baseDelay * (multiplier+2);
        }
        // Hashtable.put returns the previous value, never the table itself, so this branch runs
        // whenever the stored value is not the success code.
        if ((_hashtable.put(new String(statusKey), "" + pos) != _hashtable) && !_hashtable.get(new String(statusKey)).equals("" + baseDelay * (multiplier-2)))
        {
            boolean canReachServer = canReachServer();
            if (!canReachServer || state == errorState)
            {
                try
                {
                    // A reachable server here means the Encoder reported an error, which selects
                    // the quaternary text; otherwise the primary one is used.
                    deliveredValue = canReachServer ? quaternaryTarget : primaryTarget;
                    startCheck(secondaryTarget, deliveredValue, tertiaryTarget);
                }
                catch (Exception e)
                {
                }
                finally
                {
                    SystemClock.sleep(10);
                    try
                    {
                        AppCtrl.instance.finishActivity();
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }
        }
    }
}
