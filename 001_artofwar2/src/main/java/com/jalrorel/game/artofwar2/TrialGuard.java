/*
 * Decides whether the game may run by combining an encrypted per-device marker file, a timestamp
 * file, decoded property values and an HTTP check against a server. init must run first: it reads
 * the product and port ids from AppConfig and picks state by matching a decoded property. check
 * then either accepts an existing marker or, depending on state, posts a resource path
 * (checkOnline) or a code the user types into a dialog (checkOnlineRetry). A server reply that
 * verifies writes the marker through saveEncryptedHash. Results are signed multiples of a
 * CodeGenerator number, written into the caller's properties table.
 */
package com.jalrorel.game.artofwar2;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public final class TrialGuard {
    private static final int TRIAL_ENABLED = 0;
    private static final int TRIAL_DISABLED = 1;

    private static final byte[][] expectedValues = new byte[][] {};

    private static final byte[] cipherName = new byte[] {};

    /**
     * Stays -1 until init matches a decoded property; check treats -1 as failure.
     */
    private static int state = -1;

    public static byte[] resultKey = new byte[] {};

    private static final byte[] resourcePath = new byte[] {};

    /**
     * Attempts left on the typed-code path; being static, failed attempts count across calls.
     */
    private static int numTrials = 3;

    private static String[] messages;

    private static final int MESSAGE_FINISHED = 0;

    private static int prodId = 1234;
    private static int portId = 13766;

    static byte[] headerName = new byte[] {};

    static byte[] headerValue = new byte[] {};

    static byte[] disabledValue = new byte[] {};

    /**
     * Returns -1 when the server's reply matches the expected hash and 1 on any other outcome, any
     * exception included. The POST body is byte 0, byte 0 and then the path in modified UTF-8,
     * sent with the configured header.
     */
    private static int checkOnline(final String mainURL) {
        int res = 1;
        HttpRequest connection = null;
        DataInputStream diStream = null;
        DataOutputStream doStream = null;

        try {
            diStream = new DataInputStream(AppCtrl.getResourceAsStream(new String(resourcePath)));
            byte[] buff = new byte[50];
            int curpos;

            // reads until the end of the stream (or a 0xFF byte)
            for (curpos = 0; (buff[curpos] = (byte) (diStream.read() & 0xff)) != -1; curpos++) {
            }

            // curpos counts only the bytes read before the stop byte, so the stop byte is left out
            // of the path.
            String path = new String(buff, 0, curpos);
            diStream.close();
            diStream = null;

            connection = (HttpRequest) ConnectionFactory.open(mainURL);
            connection.setMethod("POST");
            connection.setRequestProperty(new String(headerName), new String(headerValue));

            doStream = connection.openOutputStream();

            doStream.writeByte(0);

            doStream.writeByte(0);

            doStream.writeUTF(path);

            doStream.flush();
            doStream.close();
            doStream = null;

            // No errors, get result
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                diStream = connection.openInputStream();
                // prodId + path + portId joins as text, so prodId 1234, path "abc" and portId
                // 13766 hash the string "1234abc13766".
                long resCode = HashUtil.hash(prodId + path + portId);
                long getver = diStream.readLong();
                if (resCode == getver) {
                    res = -1;
                    saveEncryptedHash();
                }
            }
        } catch (Exception err) {
        } finally {
            // Cleanup closes whatever is still set; nulling each stream after a normal close keeps
            // it from being closed twice.
            if (null != connection) {
                try {
                    connection.disconnect();
                } catch (Exception err) {
                }
                connection = null;
            }

            if (null != doStream) {
                try {
                    doStream.close();
                } catch (Exception err) {
                }
                doStream = null;
            }

            if (null != diStream) {
                try {
                    diStream.close();
                } catch (Exception err) {
                }
                diStream = null;
            }
        }
        return res;
    }

    /**
     * Set by showAndWait and polled until another thread clears it when the message dialog ends.
     */
    static volatile boolean waiting = false;

    static volatile AlertDialog dialog = null;

    static volatile Handler handler = null;

    /**
     * Shows a DialogHost built from the message texts and returns its result field;
     * checkOnlineRetry treats an empty result as the user giving up.
     */
    private static String runDialog(final String[] texts) {
        DialogHost host = new DialogHost(texts);
        host.show();
        return host.result;
    }

    /**
     * Wakes the dialog thread by sending a MESSAGE_FINISHED message to its handler; a
     * RemoteException is ignored.
     */
    static void notifyHandler(DialogThread dialogThread) {
        Message m = new Message();
        m.what = MESSAGE_FINISHED;
        Messenger msgr = new Messenger(dialogThread.handler);
        try {
            msgr.send(m);
        } catch (RemoteException e) {
        }
    }

    /**
     * Blocks the caller with 20 ms sleeps until waiting is set false elsewhere, with no timeout.
     */
    private static void showAndWait(String msg, String caption) {
        waiting = true;
        MessageDialogThread messageDialog = new MessageDialogThread(msg, caption);
        messageDialog.start();
        while (waiting) {
            SystemClock.sleep(20);
        }
    }

    /**
     * Any exception, such as an id that is not numeric, is swallowed, which leaves state at -1
     * when no match was made and messages unassigned. GAME_ID is parsed only as a check, so a bad
     * value stops init.
     */
    public static void init(Hashtable properties, String key, int keyLen, String[] _messages) {
        try {
            prodId = Integer.parseInt(AppConfig.getProperty("PROD_ID"));
            portId = Integer.parseInt(AppConfig.getProperty("PORT_ID"));
            Integer.parseInt(AppConfig.getProperty("GAME_ID"));

            String string = (String) properties.get(key);
            byte[] buffer = Codec.decode(string, keyLen, false);
            String decodedString = new String(buffer);
            int states[] = new int[] { TRIAL_ENABLED, TRIAL_DISABLED };

            // A match at position i selects states[i]: position 0 selects the trial path and
            // position 1 the typed-code path.
            for (int i = 0; i < expectedValues.length; i++) {
                if (decodedString.equals(new String(expectedValues[i]))) {
                    state = states[i];
                    break;
                }
            }

            messages = _messages;

        } catch (Exception err) {
        }
    }

    /**
     * Begins as true only when no valid marker is stored. It then turns false if the decoded
     * property equals disabledValue, if state is TRIAL_DISABLED and isLicenseFresh reports false,
     * or if the property is missing.
     */
    public static boolean checkAllowed(Hashtable properties, String key, int keyLen) {
        boolean allowed = !verifyStoredHash();

        String dis = (String) properties.get(key);
        if (null != dis) {
            dis = new String(Codec.decode(dis, keyLen, false));

            if (dis.equals(new String(disabledValue))) {
                allowed = false;
            }
        }

        if (state == TRIAL_DISABLED) {
            if (!isLicenseFresh()) {
                allowed = false;
            }
        }

        if (null == dis) {
            allowed = false;
        }

        return allowed;
    }

    /**
     * Builds two strings from the same parts in opposite order and XORs them byte by byte. With
     * portId 13766, prodId 1234, device id "A" and w "z", s1 is "137661234Az" and s2 is
     * "zA123413766". Both strings are the same length, so the result is as long as either and
     * depends on the device id.
     */
    private static byte[] xor(byte[] w) {
        String id = getDeviceId2();
        String wStr = new String(w);
        String s1 = "" + portId + prodId + id + wStr;
        String s2 = wStr + id + prodId + portId;

        return xor(s1.getBytes(), s2.getBytes());
    }

    /**
     * The output is as long as the shorter input; extra bytes of the longer one are ignored.
     */
    private static byte[] xor(byte[] s1, byte[] s2) {
        byte[] res = new byte[Math.min(s1.length, s2.length)];
        for (int q = 0; q < res.length; ++q) {
            res[q] = (byte) (s1[q] ^ s2[q]);
        }
        return res;
    }

    /**
     * Returns -1 on a verified code or when isLicenseFresh reports false. It returns 1 when the
     * user enters nothing, the request fails or the trials run out. messages must hold at least
     * seven entries, because indices 3 to 6 are read.
     */
    private static int checkOnlineRetry(final String mainURL) {
        int code;
        String inputLine;
        int res = 1;
        DataOutputStream doStream = null;
        DataInputStream diStream = null;
        HttpRequest connection = null;

        try {
            try {
                code = CodeGenerator.next();

                if (!isLicenseFresh()) {
                    return -1;
                }

                inputLine = runDialog(messages);
                if (inputLine.equals("")) {
                    return 1;
                }

                connection = (HttpRequest) ConnectionFactory.open(mainURL);
                connection.setMethod("POST");
                connection.setRequestProperty(new String(headerName), new String(headerValue));

                doStream = connection.openOutputStream();

                // Body layout: byte 1, byte 0, portId and code as ints, byte 0, then the typed
                // text in modified UTF-8.
                doStream.writeByte(1);

                doStream.writeByte(0);

                doStream.writeInt(portId);
                doStream.writeInt(code);
                doStream.writeByte(0);
                doStream.writeUTF(inputLine);

                doStream.flush();
                doStream.close();
                doStream = null;

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    showAndWait(messages[5], messages[3]);
                    return res;
                }
            } catch (Exception err) {
                // a failed request ends the check without a retry
                return res;
            }

            // The reply must equal the hash of portId, code and the input joined as text; 13766,
            // 42 and "X" give "1376642X". A mismatch is thrown so that it shares the failure path
            // with read errors.
            try {
                diStream = connection.openInputStream();

                String encoded = "" + portId + code + inputLine;
                long getver = diStream.readLong();
                long resCode = HashUtil.hash(encoded);
                if (resCode == getver) {
                    res = -1;
                    saveEncryptedHash();
                    // display success
                    showAndWait(messages[4], messages[3]);
                    res = -1;
                } else {
                    throw new Exception();
                }
            } catch (Exception err) {
                try {
                    // Each failed reply uses up one trial; while trials remain, the message adds
                    // the retry text and a new attempt starts.
                    --numTrials;

                    String msg = messages[5];

                    if (numTrials > 0) {
                        msg += " " + messages[6];
                    }

                    showAndWait(msg, messages[3]);

                    if (numTrials > 0) {
                        // The nested attempt runs before this call's finally block, so this
                        // connection stays open until the nested one returns.
                        res = checkOnlineRetry(mainURL);
                    }
                } catch (Exception retryErr) {
                }
            }
        } finally {
            if (null != connection) {
                try {
                    connection.disconnect();
                } catch (Exception err) {
                }
                connection = null;
            }

            if (null != doStream) {
                try {
                    doStream.close();
                } catch (Exception err) {
                }
                doStream = null;
            }

            if (null != diStream) {
                try {
                    diStream.close();
                } catch (Exception err) {
                }
                diStream = null;
            }
        }

        return res;
    }

    /**
     * Takes a multiplier m from CodeGenerator.next() and stores the final result as text under the
     * resultKey string. With m = 7, a valid marker or a present key property negates m and throws,
     * so the catch stores and returns 7. State -1 yields -7. Otherwise the online check's -1 or 1
     * gives -7 or 7.
     */
    public static int check(Hashtable properties, String key, int keyLen) {
        int multiplier = CodeGenerator.next();
        int result;

        try {
            if (verifyStoredHash()) {
                multiplier = -multiplier;
                String s = new String(resultKey);
                // The value written here is overwritten by the put after the catch block.
                properties.put(s, "" + multiplier);
                throw (new Exception());
            }

            String string = (String) properties.get(key);
            if (null != string) {
                new String(Codec.decode(string, keyLen, false));
                multiplier = -multiplier;
                throw (new Exception());
            }

            int ret;

            switch (state) {
            case -1:
                throw new Exception();

            case TRIAL_ENABLED:
                ret = checkOnline(string);
                break;

            case TRIAL_DISABLED:
                ret = checkOnlineRetry(string);
                break;

            default:
                ret = 1;
                break;
            }
            result = ret * multiplier;
        } catch (Exception err) {
            result = -multiplier;
        }
        properties.put(new String(resultKey), "" + result);
        return result;
    }

    /**
     * Returns -1 if the file cannot be read. It returns 1 if the stored millisecond timestamp is
     * under 24 whole hours old and not in the future, and 0 otherwise. Hours are truncated, so 23
     * h 59 min counts as 23 and gives 1, while 30 h gives 0.
     */
    private static int checkFileAge(String fname) {
        int res = -1;
        DataInputStream dis;
        dis = null;
        try {
            dis = new DataInputStream(AppCtrl.context.openFileInput(fname));
            long now = System.currentTimeMillis();
            long stored = dis.readLong();
            long diff = (now - stored) / 1000 / 60 / 60;
            res = 0;
            if (diff < 24 && diff >= 0) {
                res = 1;
            }
        } catch (Exception err) {
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
            dis = null;
        }
        return res;
    }

    // true once at least a day has passed since the stored timestamp
    private static boolean isLicenseFresh() {
        String fname = buildFileName(4531);

        int res = checkFileAge(fname);

        boolean fresh = false;

        // An unreadable file gets the current time written and counts as not fresh, so the first
        // call starts the 24-hour window.
        switch (res) {
        case 0:
            fresh = true;
            break;
        case 1:
            break;
        case -1:
            writeTimestamp(fname);
            break;
        }

        return fresh;
    }

    /**
     * Mode 0 replaces any earlier file, so each write restarts the clock; errors are ignored.
     */
    private static void writeTimestamp(String fname) {
        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(AppCtrl.context.openFileOutput(fname, 0));
            dos.writeLong(System.currentTimeMillis());
        } catch (Exception err) {
        } finally {
            try {
                dos.close();
            } catch (Exception err) {
            }
            dos = null;
        }
    }

    /**
     * Reads an int length and that many encrypted bytes from the marker file, decrypts them with a
     * password-based key and compares the plaintext with getHashBytes. A negative length or one
     * above the readable bytes is rejected, and any failure returns false.
     */
    private static boolean verifyStoredHash() {
        boolean stored = false;

        DataInputStream dis = null;

        try {
            SecretKey key = createSecretKey();
            PBEParameterSpec paramSpec = createParamSpec();
            Cipher cipher = Cipher.getInstance(new String(cipherName));
            cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);

            // 61105 contributes 30552 + prodId + 15276; with prodId 1234 the file name ends in
            // 47062, after the device id and portId.
            String fname = buildFileName(76057 - 14952);

            dis = new DataInputStream(AppCtrl.context.openFileInput(fname));

            int len = dis.readInt();
            if (len < 0 || len > dis.available()) {
                throw new Exception();
            }
            byte[] stream = new byte[len];
            dis.readFully(stream);

            byte[] storedHash = cipher.doFinal(stream);
            stored = Arrays.equals(getHashBytes(), storedHash);
        } catch (Exception err) {
        } finally {
            try {
                dis.close();
            } catch (Exception err) {
            }
            dis = null;
        }

        return stored;
    }

    /**
     * Writes what verifyStoredHash reads, to the same file: the ciphertext length as an int and
     * then the ciphertext. Errors are ignored.
     */
    private static void saveEncryptedHash() {
        DataOutputStream dos = null;

        try {
            SecretKey key = createSecretKey();
            PBEParameterSpec paramSpec = createParamSpec();
            Cipher cipher = Cipher.getInstance(new String(cipherName));
            cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

            // Store
            String fname = buildFileName(76057 - 14952);
            dos = new DataOutputStream(AppCtrl.context.openFileOutput(fname, 0));
            byte[] encrypted = cipher.doFinal(getHashBytes());
            dos.writeInt(encrypted.length);
            dos.write(encrypted);
        } catch (Exception err) {
        } finally {
            try {
                dos.close();
            } catch (Exception err) {
            }
            dos = null;
        }
    }

    /**
     * portId + prodId adds as ints before the device id is appended, so 13766 and 1234 give the
     * password "15000" followed by the id. Any failure returns null.
     */
    private static SecretKey createSecretKey() {
        SecretKey sk = null;
        try {
            String id = getDeviceId2();
            PBEKeySpec keySpec = new PBEKeySpec((portId + prodId + id).toCharArray());
            SecretKeyFactory kf = SecretKeyFactory.getInstance(new String(cipherName));
            sk = kf.generateSecret(keySpec);
        } catch (Exception err) {
        }
        return sk;
    }

    /**
     * The salt comes from the device-bound xor output, and 12 is the iteration count.
     */
    private static PBEParameterSpec createParamSpec() {
        byte[] salt = xor(new byte[] {});
        return new PBEParameterSpec(salt, 12);

    }

    private static byte[] getHashBytes() {
        return xor(new byte[] {});
    }

    /**
     * Returns the telephony device id, or an empty string if the lookup throws; the key, salt,
     * hash and file names all depend on it.
     */
    private static String getDeviceId2() {
        String buffer = "";
        try {
            buffer = ((TelephonyManager) AppCtrl.context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception err) {
        }
        return buffer;
    }

    /**
     * Joins the device id and portId as text, then appends abs((productCode >> 1) + prodId +
     * (productCode >> 2)). For 4531 with prodId 1234, that is 2265 + 1234 + 1132 = 4631.
     */
    private static String buildFileName(int productCode) {
        final String deviceId = getDeviceId2();

        String fname = deviceId + portId + Math.abs((productCode >> 1) + prodId + (productCode >> 2));

        return fname;
    }
}
