/*
 * Decides whether the app may keep running: a device-bound encrypted marker file counts as a prior
 * pass, and otherwise one of two checks picked by loadConfig runs. One check POSTs a resource's
 * text and expects a matching checksum back; the other starts an Encoder access check plus a
 * watcher thread. evaluate is the entry point and writes a signed result into the caller's table
 * under the offlineEncCode key. Static fields are shared between the calling thread and the
 * watcher thread that lic2 starts. When a check fails, a modal dialog may be shown through
 * DialogThread and the activity finished.
 */
package com.jalrorel.game.artofwar2.battle2;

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

public final class LicenseChecker implements Runnable {

    /**
     * Candidate codes for loadConfig; the index of a match selects langId through coeffs, so only
     * indexes 0 and 1 map to a value.
     */
    private static final byte[][] langList = {};
    private static final byte[] cipherName = {};
    /**
     * Stays -1 until loadConfig finds a match; evaluate treats -1 as failure, 0 as the POST check
     * and 1 as the Encoder check.
     */
    private static int langId = -1;
    public static Hashtable propsTable = null;
    public static byte[] offlineEncCode = {};
    private static final byte[] fileNameSuffix = {};
    private static final byte[] authCode = {};
    /**
     * Sentinels compared by identity through taskState; lic2 resets it to stopped and sets error
     * if Encoder setup throws, and run polls it.
     */
    private static final Object stopped = new Object();
    static final Object started = new Object();
    static final Object completed = new Object();
    static final Object error = new Object();
    static volatile Object taskState = stopped;
    private static Encoder downloader = null;
    private static boolean taskActive = false;
    /**
     * Inputs to the value run writes; lic2 makes gameState non-negative and flips gameScale
     * between 1 and -1.
     */
    private static int gameState = BattleScreen.randomGuardValue() / 2;
    private static int gameScale = BattleScreen.randomGuardValue() * 2;
    private static final byte[] checkUrlBytes = {};
    private static final byte[] offlineTextBytes = {};
    private static final byte[] offlineTextUtf = {};
    private static final byte[] onlineTextBytes = {};
    private static final byte[] captionBytes = {};
    private static final byte[] captionUtf = {};
    private static final byte[] buttonBytes = {79, 75};
    static volatile boolean dialogShowing = false;
    static volatile AlertDialog activeDialog = null;
    static volatile Handler notifyHandler = null;
    private static volatile Object dialogLock = new Object();
    /**
     * Defaults that loadConfig replaces from GameConfig; they feed the checksum text, lic1b, the
     * key password and scramble.
     */
    private static int prodIdExpected = 1234;
    private static int portIdExpected = 13766;
    private static boolean friendsSupport = false;
    static byte[] requiredPrivateKey = {};
    static byte[] requiredPrivateValue = {};
    static byte[] blockedPrivateValue = {};
    /**
     * Built when the watcher instance is created and used by run as the dialog caption, message
     * and button.
     */
    private String u1 = new String(offlineTextBytes);
    private String u2 = new String(captionBytes);
    private String u3 = new String(buttonBytes);
    private String u4 = new String(onlineTextBytes);

    private LicenseChecker() {
    }

    /**
     * Returns -1 only if the server answers 200 with a long equal to Checksum.compute of
     * prodIdExpected, the sent text and portIdExpected, and then writes the marker file; any other
     * outcome returns 1. With ids 1234 and 13766 and text "abc" the hashed string is
     * "1234abc13766".
     */
    private static int lic1(String param) {
        int result = 1;
        String captionText = "";
        String messageText = "";
        String buttonText;
        try {
            // friendsSupport selects length-prefixed readUTF decoding instead of default-charset
            // bytes.
            if (friendsSupport) {
                messageText = new DataInputStream(new ByteArrayInputStream(offlineTextUtf)).readUTF();
            } else {
                messageText = new String(offlineTextBytes);
            }
            if (friendsSupport) {
                captionText = new DataInputStream(new ByteArrayInputStream(captionUtf)).readUTF();
            } else {
                captionText = new String(captionBytes);
            }
            buttonText = new String(buttonBytes);
        } catch (IOException e) {
            // The label stays non-null, so start still waits for the dialog.
            buttonText = "";
        }
        DataConnection connection1 = null;
        DataOutputStream outputStream = null;
        DataInputStream inputStream = null;
        try {
            // The resource text, at most 50 bytes, becomes the request payload.
            inputStream = new DataInputStream(AppCtrl.openResource(new String(fileNameSuffix)));
            byte[] buf = new byte[50];
            int length;
            // reads up to the end of the stream (a 0xFF byte also ends it)
            for (length = 0; (buf[length] = (byte) (inputStream.read() & 0xFF)) != -1; length++) {
            }
            String aSend = new String(buf, 0, length);
            inputStream.close();
            connection1 = (DataConnection) ConnectionFactory.openConnection(param);
            connection1.connect("POST");
            connection1.connectWith(new String(requiredPrivateKey), new String(requiredPrivateValue));
            outputStream = connection1.openDataOutputStream();
            // Two zero bytes precede the UTF string in the request body.
            outputStream.writeByte(0);
            outputStream.writeByte(0);
            outputStream.writeUTF(aSend);
            outputStream.flush();
            outputStream.close();
            int respCode = connection1.readCode();
            if (respCode == 200) {
                inputStream = connection1.openDataInputStream();
                String hash = prodIdExpected + aSend + portIdExpected;
                if (Checksum.compute(hash) == inputStream.readLong()) {
                    saveStored();
                    result = -1;
                }
            }
        } catch (Exception e) {
        } finally {
            // Each stream is closed in its own try, so one that is still null after an early
            // failure does not stop the others being closed.
            try {
                connection1.close();
            } catch (Exception ignored) {
            }
            try {
                outputStream.close();
            } catch (Exception ignored) {
            }
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }
        }
        // The dialog appears and the activity ends only when the check failed and the connectivity
        // probe also fails; a failure while online just returns 1.
        if (result != -1 && !checkConnectivity()) {
            try {
                start(captionText, messageText, buttonText);
            } catch (Exception e) {
            } finally {
                SystemClock.sleep(10);
                try {
                    AppCtrl.instance.finishActivity();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Builds a device-bound name from the device id, portIdExpected and |(i>>1) + prodIdExpected +
     * (i>>2)|; with i = 100 and prodIdExpected 1234 the last part is 50 + 1234 + 25 = 1309.
     */
    private static String lic1b(int i) {
        return getDeviceId3() + portIdExpected + Math.abs((i >> 1) + prodIdExpected + (i >> 2));
    }

    /**
     * Cancels any dialog still open, starts DialogThread while holding dialogLock, then blocks,
     * polling every 20 ms. A null label leaves dialogShowing false, so the call returns at once.
     */
    private static void start(String caption, String message, String buttonLabel) {
        if (activeDialog != null) cancelDialog();
        if (buttonLabel != null) {
            dialogShowing = true;
        } else {
            dialogShowing = false;
        }
        synchronized (dialogLock) {
            new DialogThread(caption, message, buttonLabel).start();
        }
        // wait until the dialog has been dismissed
        while (dialogShowing) {
            SystemClock.sleep(20);
        }
    }

    /**
     * A non-numeric id throws, silently skipping everything after it and leaving langId as it was.
     * The GAME_ID value is parsed but not kept, so it only matters when it throws.
     */
    public static void loadConfig(Hashtable propsTb, String s, int i1) {
        try {
            prodIdExpected = Integer.parseInt(GameConfig.getDecodedProperty("PROD_ID"));
            portIdExpected = Integer.parseInt(GameConfig.getDecodedProperty("PORT_ID"));
            Integer.parseInt(GameConfig.getDecodedProperty("GAME_ID"));
            friendsSupport = new String(new byte[]{114, 117}).equals(GameConfig.getDecodedProperty("LANG_ID"));
            String s2 = (String) propsTb.get(s);
            // The decoded entry is compared with each langList item; a match at index li sets
            // langId to coeffs[li].
            String langCode = new String(BillingException.decode(s2, i1, false));
            int[] coeffs = {0, 1};
            for (int li = 0; li < langList.length; li++) {
                if (langCode.equals(new String(langList[li]))) {
                    langId = coeffs[li];
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Joins the same four parts in two opposite orders and XORs them position by position, so the
     * output depends only on the input, the device id and the two ids. It is therefore the same on
     * every call on one device, which the salt and payload need.
     */
    private static byte[] scramble(byte[] bytes) {
        String deviceId = getDeviceId3();
        String key1 = new String(bytes);
        byte[] k1 = ("" + portIdExpected + prodIdExpected + deviceId + key1).getBytes();
        byte[] k2 = (key1 + deviceId + prodIdExpected + portIdExpected).getBytes();
        byte[] key = xorBytes(k1, k2);
        return key;
    }

    /**
     * The result is as long as the shorter array; extra bytes of the longer one are dropped.
     */
    private static byte[] xorBytes(byte[] k1b, byte[] k2b) {
        int len = Math.min(k1b.length, k2b.length);
        byte[] result = new byte[len];
        for (int li = 0; li < len; li++) {
            result[li] = (byte) (k1b[li] ^ k2b[li]);
        }
        return result;
    }

    /**
     * True only when no marker file exists and the entry under s does not decode to
     * blockedPrivateValue; a missing entry does not block.
     */
    public static boolean isAllowed(Hashtable ht, String s, int i) {
        boolean result = !isStored();
        String s2 = (String) ht.get(s);
        if (s2 != null && new String(BillingException.decode(s2, i, false)).equals(new String(blockedPrivateValue))) {
            result = false;
        }
        return result;
    }

    /**
     * Starts from a random value. A stored marker or a blocked entry negates it and jumps to the
     * catch. Otherwise the selected check returns a multiplier: lic1 gives -1 on success and 1
     * otherwise, and lic2 gives -1. Example: a random value of 7 with the marker present stores
     * and returns -7. Every exit writes the result into ht.
     */
    public static int evaluate(Hashtable ht, String s, int i) {
        int result = BattleScreen.randomGuardValue();
        try {
            if (isStored()) {
                result = -result;
                ht.put(new String(offlineEncCode), "" + result);
                throw new Exception();
            }
            String s2 = (String) ht.get(s);
            if (s2 != null) {
                s2 = new String(BillingException.decode(s2, i, false));
                if (s2.equals(new String(blockedPrivateValue))) {
                    result = -result;
                    throw new Exception();
                }
            }
            int mul;
            switch (langId) {
                case -1:
                    throw new Exception();
                case 0:
                    mul = lic1(s2);
                    break;
                case 1:
                    propsTable = ht;
                    mul = lic2();
                    break;
                default:
                    mul = 1;
                    break;
            }
            result = mul * result;
        } catch (Exception e) {
        }
        ht.put(new String(offlineEncCode), "" + result);
        // Clearing taskActive lets the watcher thread leave its wait loop once taskState has also
        // left stopped.
        taskActive = false;
        return result;
    }

    /**
     * Posts an empty what=0 message to the handler through a Messenger; a RemoteException is
     * ignored.
     */
    static void sendMessage(Handler h) {
        Message m = new Message();
        m.what = 0;
        Messenger msgr = new Messenger(h);
        try {
            msgr.send(m);
        } catch (RemoteException ex) {
        }
    }

    /**
     * Sets shared state before starting the watcher so it keeps waiting. It then builds the
     * Encoder and starts checkAccess, and waits at most 10 × 40 ms = 400 ms for taskState to leave
     * stopped.
     */
    private static int lic2() {
        taskActive = true;
        gameState = Math.abs(BattleScreen.randomGuardValue());
        gameScale = gameScale > 0 ? -1 : 1;
        taskState = stopped;
        new Thread(new LicenseChecker()).start();
        try {
            downloader = new Encoder(AppCtrl.activity, new LoaderConfig(AppCtrl.activity, new ClientInfo(authCode, AppCtrl.activity.getPackageName(), lic1b(98013)), propsTable, requiredPrivateValue, requiredPrivateKey, offlineEncCode), "");
            downloader.checkAccess(new ScreenStateListener());
        } catch (Throwable e) {
            taskState = error;
        }
        int counter = 0;
        while (taskState == stopped && counter++ < 10) {
            SystemClock.sleep(40);
        }
        int result = -1;
        try {
            // the divisor is always zero, so result stays -1
            counter = gameState / (gameScale + gameScale * -1);
            result = 1;
        } catch (Exception e) {
        }
        // counter is at most 11 here, so the method returns result.
        return counter != 9095 ? result : counter;
    }

    /**
     * True only when the configured URL answers 200; any exception gives false.
     */
    private static final boolean checkConnectivity() {
        boolean result = false;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(new String(checkUrlBytes)).openConnection();
            result = conn.getResponseCode() == 200;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Waits until the dialog is hidden, notifies notifyHandler, then waits for another thread to
     * clear activeDialog.
     */
    private static void cancelDialog() {
        activeDialog.cancel();
        while (activeDialog.isShowing()) {
            SystemClock.sleep(20);
        }
        sendMessage(notifyHandler);
        while (activeDialog != null) {
            SystemClock.sleep(20);
        }
    }

    /**
     * The file holds an int length followed by that many bytes of ciphertext. The result is true
     * only if decrypting it with the device-derived key and salt gives exactly getPayload(); a
     * missing file or any cipher error gives false.
     */
    private static boolean isStored() {
        boolean result = false;
        DataInputStream dis = null;
        try {
            SecretKey sk = deriveKey();
            PBEParameterSpec ps = makeParams();
            Cipher c = Cipher.getInstance(new String(cipherName));
            c.init(Cipher.DECRYPT_MODE, sk, ps);
            String s = lic1b(61105);
            dis = new DataInputStream(AppCtrl.activity.openFileInput(s));
            byte[] ba = new byte[dis.readInt()];
            dis.readFully(ba);
            ba = c.doFinal(ba);
            result = Arrays.equals(getPayload(), ba);
        } catch (Exception e) {
        } finally {
            try {
                dis.close();
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Writes the file in the format isStored reads: an int length, then the encrypted payload.
     */
    private static void saveStored() {
        DataOutputStream dos = null;
        try {
            SecretKey sk = deriveKey();
            PBEParameterSpec ps = makeParams();
            Cipher c = Cipher.getInstance(new String(cipherName));
            c.init(Cipher.ENCRYPT_MODE, sk, ps);
            String s = lic1b(61105);
            dos = new DataOutputStream(AppCtrl.activity.openFileOutput(s, 0));
            byte[] ba = c.doFinal(getPayload());
            dos.writeInt(ba.length);
            dos.write(ba);
        } catch (Exception e) {
        } finally {
            try {
                dos.close();
            } catch (Exception e) {
            }
        }
    }

    private static SecretKey deriveKey() {
        SecretKey sk = null;
        try {
            String deviceId = getDeviceId3();
            // The two int ids are added before the device id is appended: 13766 + 1234 gives
            // "15000", followed by the device id.
            PBEKeySpec kspec = new PBEKeySpec((portIdExpected + prodIdExpected + deviceId).toCharArray());
            SecretKeyFactory eskf = SecretKeyFactory.getInstance(new String(cipherName));
            sk = eskf.generateSecret(kspec);
        } catch (Exception e) {
        }
        return sk;
    }

    /**
     * Derives the salt from scramble of an empty array and uses 12 iterations.
     */
    private static PBEParameterSpec makeParams() {
        byte[] salt = {};
        salt = scramble(salt);
        PBEParameterSpec ps = new PBEParameterSpec(salt, 12);
        return ps;
    }

    private static byte[] getPayload() {
        byte[] payload = {};
        payload = scramble(payload);
        return payload;
    }

    /**
     * Returns "" if the service lookup throws.
     */
    private static String getDeviceId3() {
        String result = "";
        try {
            TelephonyManager tm = (TelephonyManager) AppCtrl.activity.getSystemService(Context.TELEPHONY_SERVICE);
            result = tm.getDeviceId();
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public final void run() {
        long startTime = System.currentTimeMillis();
        while (taskActive || taskState == stopped) {
            if (Math.abs(System.currentTimeMillis() - startTime) >= 10 * 60 * 1000) {
                break;
            }
            SystemClock.sleep(100);
        }
        downloader.onDestroy();
        downloader = null;
        // Marked only when propsTable maps requiredPrivateValue to requiredPrivateKey and
        // taskState is started.
        boolean doMark = propsTable.get(new String(requiredPrivateValue)) != null && ((String) propsTable.get(new String(requiredPrivateValue))).equals(new String(requiredPrivateKey)) && taskState == started;
        // The marked value is gameState*(gameScale-2), otherwise gameState*(gameScale+2). With
        // gameState 5 and gameScale -1 this gives -15 when marked and 5 when not.
        int y2 = doMark ? gameState * (gameScale + -2) : gameState * (gameScale + 2);
        // The previous value returned by put is never the table itself, so the decision rests on
        // the second test: the unmarked value differs from the marked one unless gameState is 0.
        if (propsTable.put(new String(offlineEncCode), "" + y2) != propsTable && !propsTable.get(new String(offlineEncCode)).equals(((gameState * (gameScale - 2))) + "")) {
            boolean online = checkConnectivity();
            // The dialog appears only when offline or after an Encoder error; the message is u4
            // when online and u1 otherwise.
            if (!online || taskState == error) {
                try {
                    start(u2, online ? u4 : u1, u3);
                } catch (Exception e) {
                } finally {
                    SystemClock.sleep(10);
                    try {
                        AppCtrl.instance.finishActivity();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
