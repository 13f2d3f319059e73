/*
 * Downloads a slide list over HTTP, caches each slide's image in numbered record stores, and shows
 * the slides one at a time as an image that slides onto and off the screen. configure builds the
 * request URL and calls start4, which starts a loader thread (initialize, then refreshSlides) and
 * a display thread (runDisplayLoop). The loader appends entries to slides and moves state from 0
 * to 1; the display thread sleeps on monitor until pendingCount is positive, advances cursor and
 * loads that slide. paint, called each frame, steps the phase machine in canDisplay and draws
 * currentImage at rect plus the offset, and linkAt hit-tests the same rectangle.
 */
package com.jalrorel.game.artofwar2.battle3;

import com.jalrorel.game.artofwar2.Graphics;
import com.jalrorel.game.artofwar2.Image;
import com.jalrorel.game.artofwar2.RecordStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import org.kxml2.io.KXmlParser;

public final class SlideshowLoader implements Runnable {
    /**
     * 0 when the screen is wider than tall, otherwise 1; computeLayout also handles 2 to 5 for
     * horizontal slides, but configure only ever sets 0 or 1.
     */
    private static int orientation = 1;
    private static volatile Image currentImage = null;
    private static volatile String currentLink = null;
    private static volatile boolean showing = false;
    // 0: waiting, 1: shown, 2: sliding in, 3: sliding out
    private static int phase = 0;
    /**
     * Image placement as {x, y, width, height}; animateStep moves rect[axis], and paint and linkAt
     * add offsetX and offsetY.
     */
    private static final int[] rect = new int[]{0, 0, 0, 0};
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static long lastChangeTime = 0L;
    /**
     * Per-frame move, 3 plus accumulator / 10; accumulator grows by 5 each frame, so successive
     * frames move 3, 3, 4, 4, 5 pixels and the slide accelerates.
     */
    private static long step = 0L;
    private static long accumulator = 0L;
    /**
     * Position on axis where the current movement stops; endPosition is the off-screen start,
     * reused as the target when sliding out.
     */
    private static int target = 0;
    private static int endPosition = 0;
    /**
     * Index into rect of the coordinate being animated: 0 for x, 1 for y.
     */
    private static int axis = 0;
    private static boolean forward = false;
    private static String slideUrl = null;
    /**
     * Record store name prefix: the index lives in the store named by the prefix alone, images in
     * the prefix followed by a slot number 0 to 14.
     */
    private static String cachePrefix = null;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    /**
     * Width and height attributes of the slideshow element; -1 until parsed.
     */
    private static final int[] size = new int[]{-1, -1};
    // -1: stopped, 0: loading, 1: showing slides, 2: no slides
    private static int state = -1;
    private static volatile boolean running = false;
    /**
     * Slide advances requested but not yet handled by the display thread.
     */
    private static volatile int pendingCount = 0;
    private static final Object monitor = new Object();
    private static int cursor = -1;
    /**
     * Each element is a String[4] {game_id, link, src, timestamp}; once its image is cached,
     * entry[2] holds the slot number instead of src.
     */
    private static final Vector slides = new Vector();
    private static boolean loaded = false;
    private static boolean listLoaded = false;
    private static final Object loadLock = new Object();
    private static final Object showLock = new Object();
    /**
     * While set, stepWait will not start a slide-in and stepDwell starts a slide-out at once;
     * acknowledgeRestart clears it.
     */
    private static boolean restartRequested = true;
    private static boolean needsRefresh = false;
    private static final byte[] emptyBytes = new byte[]{};
    /**
     * Chooses which loop run executes: the list loader or the display loop.
     */
    private boolean loaderThread = false;

    private SlideshowLoader(boolean loaderThread) {
        this.loaderThread = loaderThread;
    }

    /**
     * Tries slots 0 to 14 in order, opening each store (creating it if absent), writes data into
     * the first one that holds no record and returns its number; if all 15 are taken it throws.
     */
    private static int saveToSlot(byte[] data) throws Exception {
        RecordStore store;
        for (int slot = 0; slot < 15; ++slot) {
            try {
                store = RecordStore.open(cachePrefix + "" + slot, true);
                if (store.getCount() == 0) {
                    store.addRecord(data, 0, data.length);
                    return slot;
                }
            } catch (Throwable t) {
                throw t;
            }
        }
        throw (new Exception());
    }

    /**
     * Returns the current link only while slides are shown, a non-blank link is present, the phase
     * is not waiting, and the point lies inside rect shifted by the offset, edges included;
     * otherwise null.
     */
    public static String linkAt(int x, int y) {
        String link = null;

        try {
            if (getState() == 1 && showing && currentLink != null && currentLink.trim().length() > 0 && phase != 0 && x >= rect[0] + offsetX && x <= rect[0] + offsetX + rect[2] && y >= rect[1] + offsetY && y <= rect[1] + offsetY + rect[3]) {
                link = currentLink;
            }
        } catch (Exception e) {
            ;
        }

        return link;
    }

    /**
     * Acts only from the stopped state. The loader thread starts once per configure (guarded by
     * loaded), while a display thread starts on every call; setting running under showLock blocks
     * until any earlier display loop, which holds showLock throughout, has returned.
     */
    public static final void start4() {
        if (state == -1) {
            reset();
            state = 0;
            if (!loaded) {
                loaded = true;
                new Thread(new SlideshowLoader(true)).start();
                Thread.yield();
            }

            synchronized (showLock) {
                running = true;
            }

            (new Thread(new SlideshowLoader(false))).start();
            Thread.yield();
        }
    }

    /**
     * Each call advances the animation by one step inside canDisplay, so slide speed depends on
     * how often paint is called.
     */
    public static final void paint(Graphics graphics) {
        if (canDisplay()) {
            try {
                graphics.drawImage(currentImage, rect[0] + offsetX, rect[1] + offsetY, 20);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * A url without "?" gets "?width=240&port=1&prod=7" appended for width 240, port 1 and product
     * 7; one already containing "?" gets "&width=240..." instead. Clearing slides and both load
     * flags makes start4 launch a fresh loader thread.
     */
    public static final void configure(String url, String prefix, int width, int height, int port, int product, int x, int y) {
        screenWidth = width;
        screenHeight = height;
        orientation = screenWidth > screenHeight ? 0 : 1;
        url = url == null ? new String(emptyBytes) : url;
        slideUrl = url + (url.indexOf("?") == -1 ? "?" : "&") + "width=" + screenWidth;
        slideUrl += "&port=" + port;
        slideUrl += "&prod=" + product;
        cachePrefix = prefix;
        offsetX = x;
        offsetY = y;
        synchronized (slides) {
            slides.removeAllElements();
            loaded = false;
            listLoaded = false;
        }

        start4();
    }

    /**
     * Writes an int count followed by each entry's four strings in UTF form, with "" in place of
     * the link, then deletes the old index store and adds one new record, so the index always
     * holds a single record that readSlot reads back as record 1.
     */
    private static void saveIndex(Vector entries) throws Exception {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int count = entries.size();
            out.writeInt(count);
            for (int i = 0; i < count; ++i) {
                String[] entry = (String[]) entries.elementAt(i);

                for (int j = 0; j < entry.length; ++j) {
                    // the link is not stored
                    out.writeUTF(j == 1 ? "" : entry[j]);
                }
            }

            bytes.flush();
            byte[] data = bytes.toByteArray();
            bytes.close();
            deleteSlot(-1);
            RecordStore store = RecordStore.open(cachePrefix, true);
            store.addRecord(data, 0, data.length);
        } catch (Throwable t) {
            throw t;
        }
    }

    /**
     * Reads the image from the slot number in entry[2] and sets currentImage and currentLink;
     * returns false for an index past the list end or any failure, which runDisplayLoop answers by
     * queueing another advance.
     */
    private static boolean loadSlide(int index) {
        boolean loadedSlide = false;

        try {
            if (slides.size() <= index) {
                return false;
            }

            String[] entry = (String[]) slides.elementAt(index);
            byte[] data = readSlot(Integer.parseInt(entry[2]));
            currentImage = Image.createImage(data, 0, data.length);
            currentLink = entry[1];
            loadedSlide = currentImage != null && currentLink != null;
        } catch (Exception e) {
            ;
        }

        return loadedSlide;
    }

    /**
     * Moves rect along axis by step and returns true while the target is not yet reached; once
     * reached or passed it snaps to target and records the time. Sliding in then enters phase 1
     * (dwell); sliding out enters phase 0, queues the next slide and returns false so nothing is
     * drawn that frame.
     */
    private static final boolean animateStep(boolean slidingIn) {
        step = 3L + accumulator / 10L;
        accumulator += 5L;
        int[] position = rect;
        position[axis] = (int) ((long) position[axis] + (forward ? step : -step));
        // Keeps moving while going forward and still below target, or going backward and still
        // above it.
        if (!forward || rect[axis] < target) {
            if (forward || rect[axis] > target) {
                return true;
            }
        }

        lastChangeTime = System.currentTimeMillis();
        rect[axis] = target;
        if (!slidingIn) {
            phase = 0;
            requestNext();
            return false;
        } else {
            phase = 1;
            return true;
        }
    }

    public static final synchronized int getState() {
        return state;
    }

    /**
     * Fetches the list, reuses cached images for entries whose game_id and timestamp match an
     * indexed entry with a non-negative slot, frees slots no slide uses, then downloads the rest
     * into free slots. Each added slide rewrites the index, and the first one moves state 0 to 1
     * and queues a display. If the list can't be fetched nothing changes; any exception wipes
     * every slot and the list.
     */
    private static void refreshSlides(boolean reset) {
        try {
            Vector fetched = parseSlides();
            if (fetched != null) {
                Vector stored = readIndex();
                int slot;
                String[] entry;
                boolean matched;
                // With reset requested or no stored index, the cache is wiped so every fetched
                // entry is downloaded.
                if (reset || stored == null) {
                    synchronized (slides) {
                        deleteAllSlots();
                        slides.removeAllElements();
                        stored = null;
                    }
                }

                Vector toDownload = new Vector();

                nextSlide:
                for (int i = 0; i < fetched.size(); ++i) {
                    entry = (String[]) fetched.elementAt(i);
                    matched = false;
                    int j = 0;

                    while (true) {
                        // The inner loop ends only here or on a match; an entry that runs through
                        // the whole stored index without matching is queued for download.
                        if (stored == null || j >= stored.size()) {
                            if (!matched) {
                                toDownload.addElement(entry);
                            }
                            continue nextSlide;
                        }

                        try {
                            String[] cached = (String[]) stored.elementAt(j);
                            // A match copies the cached slot number into entry[2], replacing the
                            // src URL.
                            if (cached[0].equals(entry[0]) && cached[3].equals(entry[3]) && Integer.parseInt(cached[2]) >= 0) {
                                matched = true;
                                entry[2] = cached[2];
                                break;
                            }
                        } catch (Exception e) {
                            ;
                        }

                        ++j;
                    }

                    if (matched) {
                        synchronized (slides) {
                            slides.addElement(entry);
                            saveIndex(slides);
                            if (getState() == 0) {
                                setState(1);
                                requestNext();
                                needsRefresh = true;
                            }
                        }
                    }
                }

                // drop cached images no slide refers to any more
                for (slot = 0; slot < 15; ++slot) {
                    boolean unused = true;
                    int j = 0;

                    while (true) {
                        if (j >= slides.size()) {
                            if (unused) {
                                synchronized (slides) {
                                    deleteSlot(slot);
                                }
                            }
                            break;
                        }

                        if (slot == Integer.parseInt(((String[]) slides.elementAt(j))[2])) {
                            unused = false;
                            break;
                        }

                        ++j;
                    }

                    Thread.yield();
                }

                // Stops once the list reaches 15 slides, one per available slot.
                for (slot = 0; slot < toDownload.size() && slides.size() < 15; ++slot) {
                    entry = (String[]) toDownload.elementAt(slot);
                    byte[] data = null;

                    // Two attempts per image; if both give null or fail, the entry is skipped.
                    for (int attempt = 0; attempt < 2; ++attempt) {
                        try {
                            data = HttpLoader.load(entry[2], "", null);
                            if (data != null) {
                                break;
                            }
                        } catch (Exception e) {
                            Thread.yield();
                        }
                    }

                    if (data != null) {
                        // Replaces the src URL with the slot the image was stored in.
                        entry[2] = "" + saveToSlot(data);
                        synchronized (slides) {
                            slides.addElement(entry);
                            saveIndex(slides);
                            if (getState() == 0) {
                                setState(1);
                                requestNext();
                                needsRefresh = true;
                            }
                        }

                        Thread.yield();
                    }
                }
            }

        } catch (Exception e) {
            synchronized (slides) {
                deleteAllSlots();
                slides.removeAllElements();
                e.printStackTrace();
            }
        }
    }

    /**
     * Slot -1 names the index store (prefix alone), other values the prefix plus the number; it
     * always reads record 1, the single record each store is given.
     */
    private static byte[] readSlot(int slot) throws Exception {
        try {
            return RecordStore.open(cachePrefix + (slot >= 0 ? "" + slot : ""), false).readRecord(1);
        } catch (Throwable t) {
            throw t;
        }
    }

    /**
     * Passing -1 through setState stops any running state; notifyWorker then wakes a waiting
     * display loop so it sees running false and returns.
     */
    public static final void reset() {
        setState(-1);
        running = false;
        pendingCount = 0;
        cursor = -1;
        showing = false;
        currentImage = null;
        currentLink = null;
        phase = 0;
        lastChangeTime = 0L;
        restartRequested = true;
        needsRefresh = false;
        notifyWorker();
    }

    /**
     * Uses the same naming as readSlot; errors such as a missing store are ignored.
     */
    private static void deleteSlot(int slot) {
        try {
            RecordStore.delete(cachePrefix + (slot >= 0 ? "" + slot : ""));
        } catch (Exception e) {
            ;
        }

    }

    public static final void requestRestart() {
        restartRequested = true;
    }

    /**
     * Once state is -1 it stays there, since only start4 assigns state directly, so the worker
     * threads cannot revive a stopped slideshow.
     */
    private static synchronized void setState(int newState) {
        if (state != -1) {
            state = newState;
        }

    }

    /**
     * Turning a pending restart into needsRefresh lets stepWait start the next slide-in without
     * its 3 second wait.
     */
    public static final void acknowledgeRestart() {
        if (restartRequested) {
            needsRefresh = true;
            restartRequested = false;
        }

    }

    /**
     * Hides the current slide, restarts the timer and queues one advance for the display thread.
     */
    private static void requestNext() {
        showing = false;
        lastChangeTime = System.currentTimeMillis();
        ++pendingCount;
        notifyWorker();
    }

    /**
     * Runs one step of the phase machine under the rect lock: 0 waits, 1 holds the slide, 2 slides
     * in, 3 slides out. Drawing also needs showing, which the display thread sets once the queued
     * slide has loaded.
     */
    private static boolean canDisplay() {
        boolean visible;
        if (state == 1) {
            synchronized (rect) {
                try {
                    switch (phase) {
                        case 0:
                            visible = stepWait();
                            break;
                        case 1:
                            visible = stepDwell();
                            break;
                        case 2:
                            visible = animateStep(true);
                            break;
                        case 3:
                            visible = animateStep(false);
                            break;
                        default:
                            visible = false;
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    visible = false;
                }
            }
        } else {
            visible = false;
        }

        return visible && showing;
    }

    /**
     * Starts sliding in once a slide is showing and no restart is pending, after 3 seconds since
     * the last change or at once when needsRefresh is set; computeLayout first places the image
     * off-screen.
     */
    private static final boolean stepWait() {
        if ((Math.abs(System.currentTimeMillis() - lastChangeTime) >= 3000L || needsRefresh) && showing && !restartRequested) {
            needsRefresh = false;
            computeLayout();
            accumulator = 0L;
            phase = 2;
            return true;
        } else {
            return false;
        }
    }

    /**
     * After 10 seconds with more than one slide, or at once on a restart request, heads back to
     * the off-screen start and begins sliding out; for orientation 0 and 4 the slide leaves the
     * way it came, for 1, 2 and 3 forward is set. Always returns true so the slide stays drawn
     * while dwelling.
     */
    private static final boolean stepDwell() {
        if (Math.abs(System.currentTimeMillis() - lastChangeTime) >= 10000L && slides.size() > 1 || restartRequested) {
            boolean slideForward = false;
            target = endPosition;
            accumulator = 0L;
            if (orientation != 0) {
                if (orientation == 1) {
                    slideForward = true;
                } else if (orientation == 2 || orientation == 3) {
                    slideForward = true;
                }
            }

            forward = slideForward;
            phase = 3;
        }

        return true;
    }

    /**
     * Example for orientation 1, a 240x320 screen and a 200x50 image: x is (240 - 200) >> 1 = 20,
     * y starts at 321 and moves up to target 270, and endPosition is 321. Horizontal orientations
     * start beyond the left or right edge at the top or bottom and stop at the horizontal center.
     */
    private static final void computeLayout() {
        rect[2] = currentImage.getWidth();
        rect[3] = currentImage.getHeight();
        if (orientation == 0 || orientation == 1) {
            axis = 1;
            rect[0] = screenWidth - rect[2] >> 1;
            if (orientation == 0) {
                rect[1] = -(rect[3] + 1);
                target = 0;
                forward = true;
            } else {
                rect[1] = screenHeight + 1;
                target = screenHeight - rect[3];
                forward = false;
            }

            endPosition = rect[1];
        } else {
            axis = 0;
            switch (orientation) {
                case 2:
                    rect[0] = -(rect[2] + 1);
                    rect[1] = 0;
                    endPosition = screenWidth + 1;
                    forward = true;
                    break;
                case 3:
                    rect[0] = -(rect[2] + 1);
                    rect[1] = screenHeight - rect[3];
                    endPosition = screenWidth + 1;
                    forward = true;
                    break;
                case 4:
                    rect[0] = screenWidth + 1;
                    rect[1] = 0;
                    endPosition = -(rect[2] + 1);
                    forward = false;
                    break;
                case 5:
                    rect[0] = screenWidth + 1;
                    rect[1] = screenHeight - rect[3];
                    endPosition = -(rect[2] + 1);
                    forward = false;
            }

            target = screenWidth - rect[2] >> 1;
        }

    }

    /**
     * Wakes one thread waiting on monitor, the display loop.
     */
    private static void notifyWorker() {
        synchronized (monitor) {
            monitor.notify();
        }

        Thread.yield();
    }

    /**
     * Event 1, 2 and 3 are the pull parser's end of document, start tag and end tag. Each slide
     * element's game_id, link, src and timestamp attributes become one String[4], added at its end
     * tag; the slideshow element's width and height go into size. Returns null on fetch failure,
     * parse error or an empty list.
     */
    private static Vector parseSlides() {
        try {
            byte[] data = HttpLoader.load(slideUrl, "", null);
            if (data == null) {
                return null;
            }

            KXmlParser parser = new KXmlParser();
            parser.setInput(new InputStreamReader(new ByteArrayInputStream(data)));
            Vector result = new Vector();
            String[] entry = null;

            while (true) {
                int event;
                do {
                    if ((event = parser.next()) == 1) {
                        if (result.size() > 0) {
                            return result;
                        } else {
                            return null;
                        }
                    }

                    if (event == 2) {
                        break;
                    }

                    if (event == 3 && "slide".equals(parser.getName()) && entry != null) {
                        result.addElement(entry);
                        entry = null;
                    }
                } while (true);

                if ("slideshow".equals(parser.getName())) {
                    try {
                        size[0] = Integer.parseInt(parser.getAttributeValue(null, "width"));
                        size[1] = Integer.parseInt(parser.getAttributeValue(null, "height"));
                    } catch (Exception e) {
                        ;
                    }
                } else if ("slide".equals(parser.getName())) {
                    entry = new String[]{parser.getAttributeValue(null, "game_id"), parser.getAttributeValue(null, "link"), parser.getAttributeValue(null, "src"), parser.getAttributeValue(null, "timestamp")};
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reverses saveIndex's layout; returns null when the index is missing, unreadable or holds
     * zero entries.
     */
    private static Vector readIndex() {
        try {
            byte[] data = readSlot(-1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            int count = in.readInt();
            if (count > 0) {
                Vector entries = new Vector(count);

                for (int i = 0; i < count; ++i) {
                    String[] entry = new String[4];

                    for (int j = 0; j < entry.length; ++j) {
                        entry[j] = in.readUTF();
                    }

                    entries.addElement(entry);
                }

                in.close();
                return entries;
            }
        } catch (Exception e) {
            ;
        }

        return null;
    }

    /**
     * Starting at -1 also removes the index store, then slots 0 to 14.
     */
    private static final void deleteAllSlots() {
        for (int slot = -1; slot < 15; ++slot) {
            deleteSlot(slot);
        }

    }

    /**
     * After refreshSlides, state becomes 1 if any slide exists and 2 otherwise; listLoaded lets
     * the display loop tell a finished empty list from one still loading.
     */
    private static void initialize() {
        refreshSlides(false);
        setState(slides.size() > 0 ? 1 : 2);
        listLoaded = true;
    }

    /**
     * First aligns state with the list and queues the first slide if none is pending, then loops
     * while loading or showing: waits for queued advances, turns them into cursor moves that wrap
     * at the list end, and loads the slide at cursor.
     */
    private static void runDisplayLoop() {
        synchronized (slides) {
            if (listLoaded && slides.size() < 1) {
                setState(2);
            } else {
                if (getState() == 0 && slides.size() > 0) {
                    setState(1);
                }

                if (getState() == 1 && pendingCount == 0) {
                    requestNext();
                    needsRefresh = true;
                }
            }
        }

        while ((state == 0 || state == 1) && running) {
            synchronized (monitor) {
                if (pendingCount <= 0) {
                    try {
                        monitor.wait();
                        if (!running) {
                            return;
                        }
                    } catch (InterruptedException e) {
                        ;
                    }
                }
            }

            synchronized (slides) {
                if (pendingCount > 0) {
                    showing = false;

                    // Example: with 3 slides, cursor 2 and pendingCount 2, cursor goes to 0 and
                    // then 1, and pendingCount ends at 0.
                    while (pendingCount > 0) {
                        ++cursor;
                        if (cursor >= slides.size()) {
                            cursor = 0;
                        }

                        --pendingCount;
                    }

                    if (loadSlide(cursor)) {
                        if (pendingCount <= 0) {
                            showing = true;
                        }
                    } else {
                        // A failed load queues another advance, so the next pass tries the
                        // following slide.
                        ++pendingCount;
                    }
                }
            }

            Thread.yield();
        }

    }

    /**
     * loadLock serializes loader threads, and showLock lets only one display loop run at a time.
     */
    @Override
    public final void run() {
        if (loaderThread) {
            synchronized (loadLock) {
                initialize();
            }
        } else {
            synchronized (showLock) {
                runDisplayLoop();
            }
        }

    }
}
