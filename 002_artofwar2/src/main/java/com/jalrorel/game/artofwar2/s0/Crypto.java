package com.jalrorel.game.artofwar2.s0;

import com.jalrorel.game.artofwar2.ConnectionFactory;
import com.jalrorel.game.artofwar2.DataConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the game's online account, shop and cloud-save service, which is outside this
 * program and not rebuilt here. The service is there and login signs in a stand-in user at once (no
 * password or PUK is asked or kept). Billing answers unpaid: the balance is 0, no pack is purchased
 * and submit adds nothing; only a test's own call adds a pack id to paid. The catalogue and the
 * packs come from the service's server, which is not rebuilt either: query and fetch read them over
 * HTTP from server (the file "catalogue", a line of id, name and price, tab-separated, per pack; the
 * file "pack" + id, the pack's map), which a test points at stubs/LocalServer. With no server they
 * fail with the service's error. The session keeps the two cloud-save slots. download fetches a URL
 * for real; the decoders of hidden values decode nothing, as their scheme is not in this tree.
 */
final class Crypto extends RuntimeException {
    static boolean available = true;
    static boolean failed = false;
    static boolean hideDetails = false;
    static boolean hideExtra = false;
    static boolean offline = false;
    static boolean registered = false;
    static boolean showBack = false;
    static boolean showPrimary = false;
    static boolean showSecondary = false;
    static int slotTotal = 2;
    /** The address of the service's server, ending in "/"; null when there is none. */
    static String server = null;
    /** The ids of the packs paid for. */
    static final Vector paid = new Vector();
    private static Crypto session = null;
    /**
     * Sized from slotTotal when each session is made; a later change to slotTotal leaves an
     * existing session's slots as they are.
     */
    private final byte[] slots = new byte[slotTotal];
    private final Hashtable prices = new Hashtable();

    private Crypto(String message) {
        super(message);
    }

    int getCode() {
        return 0;
    }

    /** Fetches url + query over HTTP; null unless the answer is 200. */
    static byte[] download(String url, String query, String[] headers) throws IOException {
        DataConnection connection = (DataConnection) ConnectionFactory.openConnection(url + query, 1);
        try {
            // Headers are name and value pairs; null sends none, and an odd last name is dropped,
            // e.g. {"A", "1", "B"} sends only A: 1.
            for (int i = 0; headers != null && i + 1 < headers.length; i += 2) {
                connection.connectWith(headers[i], headers[i + 1]);
            }
            // A non-200 answer gives null, not an exception; the finally block still closes the
            // connection.
            if (connection.readCode() != 200) {
                return null;
            }
            DataInputStream in = connection.openStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            // The whole answer is kept in memory, read 1024 bytes at a time until the stream ends.
            for (int n = in.read(chunk); n != -1; n = in.read(chunk)) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            connection.close();
        }
    }

    /** The server's file of that name; the service's error when there is no server or no file. */
    private static byte[] load(String name) {
        byte[] data = null;
        try {
            if (server != null) {
                // server ends in "/", so a name such as "pack3" is appended directly.
                data = download(server + name, "", null);
            }
        } catch (IOException e) {
        }
        // No server, a failed connection and a non-200 answer all end in this same error.
        if (data == null) {
            throw new Crypto("Service unavailable");
        }
        return data;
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
        // The flag is static and nothing here sets it back to false.
        failed = true;
    }

    static boolean isAvailable() {
        return true;
    }

    static boolean isEnabled() {
        return true;
    }

    static boolean isActive() {
        return session != null;
    }

    static boolean hasSession() {
        return session != null;
    }

    static void refresh() {
    }

    /** Nothing is left to register: the stand-in user is signed in without it. */
    static boolean check() {
        return false;
    }

    static Crypto login(boolean withPuk) {
        // Each login replaces the session, and with it the slot flags of the previous one.
        session = new Crypto("Signed in");
        return session;
    }

    static Crypto current() {
        if (session == null) {
            // Crypto is a RuntimeException, so callers need not declare it.
            throw new Crypto("Not signed in");
        }
        return session;
    }

    static Crypto getInstance() {
        // Signs in on first use, without asking for a PUK.
        return session != null ? session : login(false);
    }

    int getBalance(boolean refresh) {
        return 0;
    }

    String getDetails() {
        return server;
    }

    String getLink() {
        return server;
    }

    String getName(boolean full) {
        return "Player";
    }

    String getUserId() {
        return "1";
    }

    /** The catalogue's rows, each with is_purchased added: 1 for a paid pack, else 0. */
    String[] query(String columns, String order, int first, int count) {
        // Trimming first keeps a trailing newline from adding an empty row. Each row needs at
        // least three tab-separated fields, or fields[2] throws.
        String[] rows = GameConfig.split(new String(load("catalogue")).trim(), '\n');
        for (int i = 0; i < rows.length; i++) {
            String[] fields = GameConfig.split(rows[i], '\t');
            // fetch reads prices from here. Before any query every price is null, so only paid
            // packs can be fetched.
            prices.put(fields[0], fields[2]);
            // E.g. the unpaid row "3\tMap\t0" becomes "3\tMap\t0\t0".
            rows[i] += paid.contains(fields[0]) ? "\t1" : "\t0";
        }
        return rows;
    }

    /** A pack of the catalogue, when it is free or paid. */
    byte[] fetch(int packId) {
        String id = "" + packId;
        // The price is compared as text, so only exactly "0" counts as free; "0.00" counts as
        // priced.
        if (!"0".equals(prices.get(id)) && !paid.contains(id)) {
            throw new Crypto("Not paid");
        }
        return load("pack" + id);
    }

    void submit(Object result) {
    }

    boolean loadSlot(int slot) {
        // A slot outside 0 to slotTotal - 1 throws ArrayIndexOutOfBoundsException.
        slots[slot] = 1;
        return true;
    }

    void storeSlots(byte[] flags) {
        for (int i = 0; i < slots.length; i++) {
            // Flags are only ever set, never cleared: {1, 0} stored over {0, 1} gives {1, 1}.
            // flags must be at least as long as slots.
            if (flags[i] != 0) {
                slots[i] = 1;
            }
        }
    }

    byte[] getSlotFlags(boolean refresh) {
        // A copy, so callers cannot change the session's flags through it.
        return (byte[]) slots.clone();
    }
}
