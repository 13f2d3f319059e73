package com.jalrorel.game.artofwar2.s0;

import com.jalrorel.game.artofwar2.ConnectionFactory;
import com.jalrorel.game.artofwar2.DataConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Stand-in for the game's online account and shop service (sign-in, balance, purchases, saved
 * slots, map packs, offers), which is outside this program and not rebuilt here: it is never
 * available and holds no session, and each call that needs it throws Crypto, the service's error.
 * download fetches a URL for real; the decoders of hidden values decode nothing, as their scheme is
 * not in this tree.
 */
final class Crypto extends RuntimeException {
    static boolean available = false;
    static boolean failed = false;
    static boolean hideDetails = false;
    static boolean hideExtra = false;
    static boolean offline = true;
    static boolean registered = false;
    static boolean showBack = false;
    static boolean showPrimary = false;
    static boolean showSecondary = false;
    static int slotTotal = 0;
    private final int code;

    private Crypto() {
        super("Service unavailable");
        code = 0;
    }

    int getCode() {
        return code;
    }

    /** Fetches url + query over HTTP; null unless the answer is 200. */
    static byte[] download(String url, String query, String[] headers) throws IOException {
        DataConnection connection = (DataConnection) ConnectionFactory.openConnection(url + query, 1);
        try {
            for (int i = 0; headers != null && i + 1 < headers.length; i += 2) {
                connection.connectWith(headers[i], headers[i + 1]);
            }
            if (connection.readCode() != 200) {
                return null;
            }
            DataInputStream in = connection.openStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n = in.read(chunk); n != -1; n = in.read(chunk)) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            connection.close();
        }
    }

    static byte[] decode(String data, int key, boolean prefixed) {
        return null;
    }

    static byte[] decrypt(String data, int key, boolean prefixed) {
        return null;
    }

    static byte[] digest(String data, int key, boolean prefixed) {
        return null;
    }

    /** The offer request cannot reach the service: it fails. */
    static void sendLicenseRequest(aow2 platform, String[] keys, String[] values, String language,
            String payload, String game, boolean confirm, boolean silent, int kind, String offer) {
        failed = true;
    }

    static boolean isAvailable() {
        return false;
    }

    static boolean isEnabled() {
        return false;
    }

    static boolean isActive() {
        return false;
    }

    static boolean hasSession() {
        return false;
    }

    static void refresh() {
    }

    static boolean check() {
        throw new Crypto();
    }

    static Crypto login(boolean withPuk) {
        throw new Crypto();
    }

    static Crypto current() {
        throw new Crypto();
    }

    static Crypto getInstance() {
        throw new Crypto();
    }

    int getBalance(boolean refresh) {
        throw new Crypto();
    }

    String getDetails() {
        throw new Crypto();
    }

    String getLink() {
        throw new Crypto();
    }

    String getName(boolean full) {
        throw new Crypto();
    }

    String getUserId() {
        throw new Crypto();
    }

    String[] query(String columns, String order, int first, int count) {
        throw new Crypto();
    }

    byte[] fetch(int packId) {
        throw new Crypto();
    }

    void submit(Object result) {
        throw new Crypto();
    }

    boolean loadSlot(int slot) {
        throw new Crypto();
    }

    void storeSlots(byte[] slots) {
        throw new Crypto();
    }

    byte[] getSlotFlags(boolean refresh) {
        throw new Crypto();
    }
}
