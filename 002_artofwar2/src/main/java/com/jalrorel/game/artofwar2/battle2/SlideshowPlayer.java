/*
 * Plays a downloaded slideshow of images that slide onto and off the screen. configure builds the
 * manifest request URL and calls start, which launches a loader thread and a player thread. The
 * loader parses an XML slide list, stores images in up to 15 numbered record stores and caches the
 * list. The player advances currentIndex whenever woken and decodes the next image. paint, called
 * per frame, drives a phase machine (0 idle, 2 sliding in, 1 shown, 3 sliding out) that moves
 * slideBounds along one axis; finishing a slide-out asks the player for the next slide. loadStatus
 * is -1 stopped, 0 loading, 1 playing, 2 nothing to show. The threads and paint share state
 * guarded by slides, wakeLock and slideBounds.
 */
package com.jalrorel.game.artofwar2.battle2;

import com.jalrorel.game.artofwar2.Graphics;
import com.jalrorel.game.artofwar2.Image;
import com.jalrorel.game.artofwar2.RecordStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class SlideshowPlayer implements Runnable
{
   /**
    * configure sets 0 for landscape and 1 otherwise; layoutSlide and waitAtEdge also handle 2 to
    * 5, which move horizontally.
    */
   private static int layoutMode = 1;
   private static volatile Image currentImage = null;
   private static volatile String currentLink = null;
   private static volatile boolean slideVisible = false;
   private static int phase = 0;
   /**
    * Holds x, y, width and height of the drawn slide; axisIndex picks which of x or y is animated.
    */
   private static final int[] slideBounds = new int[] { 0, 0, 0, 0 };
   private static int offsetX = 0;
   private static int offsetY = 0;
   /**
    * Motion state: lastSwitchTime times the idle and shown waits, and targetPos/startPos are the
    * end of the current move and where a slide-out returns to.
    */
   private static long lastSwitchTime = 0L;
   private static long step = 0L;
   private static long motionTicks = 0L;
   private static int targetPos = 0;
   private static int startPos = 0;
   private static int axisIndex = 0;
   private static boolean forward = false;

   private static String requestUrl = null;
   private static String cachePrefix = null;

   private static int screenWidth = 0;
   private static int screenHeight = 0;
   /**
    * Filled from the slideshow element's width and height attributes; -1 until a manifest supplies
    * them.
    */
   private static final int[] slideSize = new int[] { -1, -1 };

   private static int loadStatus = -1;

   private static volatile boolean running = false;
   /**
    * Counts slide advances requested but not yet handled by the player thread.
    */
   private static volatile int pending = 0;

   private static final Object wakeLock = new Object();
   private static int currentIndex = -1;
   private static final Vector slides = new Vector();
   private static boolean threadStarted = false;
   private static boolean listLoaded = false;
   private static final Object prepareLock = new Object();
   private static final Object playLock = new Object();
   /**
    * While true, a slide stays idle and a shown slide is sent out at once; consumeRestart clears
    * it.
    */
   private static boolean restartRequested = true;
   private static boolean forceNext = false;

   private static final byte[] emptyBytes = new byte[0];

   private boolean isLoader = false;

   private SlideshowPlayer(boolean loader)
   {
      this.isLoader = loader;
   }

   /**
    * Opens prefix0 to prefix14 in order and writes data into the first empty store. Its index
    * becomes the slide's record number, and when all 15 hold a record an Exception is thrown.
    */
   private static int storeToFreeSlot(byte[] data) throws Exception
   {
      for (int i = 0; i < 15; i++)
      {
         try
         {
            RecordStore rs = RecordStore.open(cachePrefix + "" + i, true);
            if (rs.getCount() == 0)
            {
               rs.addRecord(data, 0, data.length);
               return i;
            }
         }
         catch (Throwable e) { throw e;
         }
      }
      throw new Exception();
   }

   /**
    * Returns the current link only while playing, visible, not idle and the link is non-blank.
    * Edges are inclusive: bounds (10, 20, 100, 50) with zero offsets hit for x 10..110 and y
    * 20..70.
    */
   public static String getLinkAt(int px, int py)
   {
      String result = null;
      try
      {
         if ((getStatus() == 1) && (slideVisible) && (currentLink != null) && (currentLink.trim().length() > 0) && (phase != 0)) {
            int left = slideBounds[0] + offsetX;
            int top = slideBounds[1] + offsetY;
            if ((px >= left) && (px <= left + slideBounds[2]) && (py >= top) && (py <= top + slideBounds[3])) {
               result = currentLink;
            }
         }
      }
      catch (Exception e) { }
      return result;
   }

   /**
    * Does nothing unless stopped. Status is set to 0 directly because setStatus ignores changes
    * while it is -1. A loader thread is launched only once per configure, a player thread on every
    * start.
    */
   public static final void start()
   {
      if (loadStatus != -1) {
         return;
      }
      reset();
      loadStatus = 0;
      if (!threadStarted) {
         threadStarted = true;
         new Thread(new SlideshowPlayer(true)).start();
         Thread.yield();
      }
      // The running player thread holds playLock for its whole loop, so this waits until a
      // previous player, woken by reset, has exited.
      synchronized (playLock) {
         running = true;
      }
      new Thread(new SlideshowPlayer(false)).start();
      Thread.yield();
   }

   /**
    * isReady also advances the animation, so slide speed follows the paint rate.
    */
   public static final void paint(Graphics g)
   {
      if (isReady()) {
         try
         {
            g.drawImage(currentImage, slideBounds[0] + offsetX, slideBounds[1] + offsetY, 20);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * The URL gains width, port and prod parameters; for example "m.xml" with w 240, port 1, prod 2
    * becomes "m.xml?width=240&port=1&prod=2". The later start call restarts playback only if reset
    * has already put the status at -1.
    */
   public static final void configure(String manifestUrl, String cachePfx, int w, int h, int port, int prod, int offsX, int offsY)
   {
      screenWidth = w;
      screenHeight = h;
      layoutMode = screenWidth > screenHeight ? 0 : 1;
      requestUrl = manifestUrl == null ? new String(emptyBytes) : manifestUrl;
      requestUrl = requestUrl + (requestUrl.indexOf("?") == -1 ? "?" : "&") + "width=" + screenWidth;
      requestUrl = requestUrl + "&port=" + port;
      requestUrl = requestUrl + "&prod=" + prod;
      cachePrefix = cachePfx;
      offsetX = offsX;
      offsetY = offsY;
      synchronized (slides) {
         slides.removeAllElements();
         threadStarted = false;
         listLoaded = false;
      }
      start();
   }

   /**
    * Writes the slide count, then four UTF strings per slide with the link blanked, in the layout
    * readSlideList expects. The old list record, the bare prefix store, is deleted first.
    */
   private static void saveSlideList(Vector list) throws Exception
   {
      try
      {
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(bos);
         int sz = list.size();
         dos.writeInt(sz);
         for (int j = 0; j < sz; j++) {
            String[] item = (String[])list.elementAt(j);
            for (int k = 0; k < item.length; k++)
            {
               // the link is not cached
               dos.writeUTF(k == 1 ? "" : item[k]);
            }
         }
         bos.flush();
         byte[] data = bos.toByteArray();
         bos.close();
         deleteRecord(-1);
         RecordStore.open(cachePrefix, true).addRecord(data, 0, data.length);
      }
      catch (Throwable e) { throw e;
      }
    }

   /**
    * slide[2] holds the record number of the image; false when the index is past the list,
    * decoding fails or the link is null.
    */
   private static boolean loadSlide(int i)
   {
      boolean result = false;
      try
      {
         if (slides.size() <= i) {
            result = false;
         } else {
            String[] slide = (String[])slides.elementAt(i);
            byte[] data = readRecord(Integer.parseInt(slide[2]));
            currentImage = Image.fromBytes(data, 0, data.length);
            currentLink = slide[1];
            result = (currentImage != null) && (currentLink != null);
         }
      } catch (Exception e) {
      }
      return result;
   }

    /**
     * The step grows by one every two frames: ticks 0 give 3 pixels, ticks 10 give 4. Returns true
     * while the slide should be drawn. On reaching the target, a slide-in enters phase 1, while a
     * slide-out goes idle, requests the next slide and returns false.
     */
    private static final boolean advanceMotion(boolean slidingIn)
    {
       // accelerate a little on every frame
       step = (3L + motionTicks / 10L);
       motionTicks += 5L;

       slideBounds[axisIndex] = ((int)(slideBounds[axisIndex] + (forward ? step : -step)));
       if ((!forward || slideBounds[axisIndex] < targetPos) && (forward || slideBounds[axisIndex] > targetPos))
       {
          return true;
       }
       slideBounds[axisIndex] = targetPos;
       lastSwitchTime = System.currentTimeMillis();
       if (!slidingIn) {
          phase = 0;
          requestSlideChange();
          return false;
       }
       phase = 1;
       return true;
    }

    public static final synchronized int getStatus() {
       return loadStatus;
    }

   /**
    * A null manifest leaves the current slides untouched. Cached entries with the same game_id and
    * timestamp and a valid record number keep their stored image; force or a missing cache wipes
    * all records first. Each slide is added and the list saved at once, and the first one moves
    * loading to playing so playback begins before downloads finish. Unreferenced stores are then
    * freed and the rest are downloaded, twice at most each, until 15 slides exist. Any exception
    * wipes the whole cache.
    */
   private static void refreshSlides(boolean force)
   {
      try {
         Vector fresh = parseManifest();
         if (fresh == null) return;
         Vector cached = readSlideList();
         if (force || cached == null) {
            synchronized (slides) {
               clearRecords();
               slides.removeAllElements();
               cached = null;
            }
         }
         Vector needDownload = new Vector();
         for (int i = 0; i < fresh.size(); i++) {
            String[] slide = (String[])fresh.elementAt(i);
            boolean reused = false;
            if (cached != null) {
               for (int j = 0; j < cached.size(); j++) {
                  try {
                     String[] c = (String[])cached.elementAt(j);
                     if ((c[0].equals(slide[0])) && (c[3].equals(slide[3])) && (Integer.parseInt(c[2]) >= 0)) {
                        slide[2] = c[2];
                        reused = true;
                        break;
                     }
                  } catch (Exception e) {
                  }
               }
            }
            if (reused) {
               synchronized (slides) {
                  slides.addElement(slide);
                  saveSlideList(slides);
                  if (getStatus() == 0) {
                     setStatus(1);
                     requestSlideChange();
                     forceNext = true;
                  }
               }
            } else {
               needDownload.addElement(slide);
            }
         }
         // drop cached images no slide refers to anymore
         for (int i = 0; i < 15; i++) {
            boolean unused = true;
            for (int j = 0; j < slides.size(); j++) {
               String[] s = (String[])slides.elementAt(j);
               // Every entry in slides already has its src replaced by a numeric record number, so
               // parseInt is expected to succeed here.
               if (i == Integer.parseInt(s[2])) {
                  unused = false;
                  break;
               }
            }
            if (unused) {
               synchronized (slides) {
                  deleteRecord(i);
               }
            }
            Thread.yield();
         }
         for (int i = 0; i < needDownload.size() && slides.size() < 15; i++) {
            String[] slide = (String[])needDownload.elementAt(i);
            byte[] data = null;
            for (int j = 0; j < 2; j++) {
               try {
                  data = BillingException.download(slide[2], "", null);
                  if (data != null) break;
               } catch (Exception e) {
                  Thread.yield();
               }
            }
            if (data != null) {
               // From here on slide[2] holds the record number instead of the image source URL.
               slide[2] = ("" + storeToFreeSlot(data));
               synchronized (slides) {
                  slides.addElement(slide);
                  saveSlideList(slides);
                  if (getStatus() == 0) {
                     setStatus(1);
                     requestSlideChange();
                     forceNext = true;
                  }
               }
               Thread.yield();
            }
         }
      } catch (Exception e) {
         synchronized (slides) {
            clearRecords();
            slides.removeAllElements();
            e.printStackTrace();
         }
      }
    }

   /**
    * Id -1 reads the list store named by the bare prefix; others read prefix plus id. Each store's
    * first record is read.
    */
   private static byte[] readRecord(int id) throws Exception
   {
      try
      {
         RecordStore rs = RecordStore.open(cachePrefix + (id >= 0 ? "" + id : ""), false);
         return rs.readRecord(1);
      }
      catch (Throwable e) {
         throw e;
      }
    }

    /**
     * Waking the player after clearing running makes a waiting playLoop return.
     */
    public static final void reset()
    {
       setStatus(-1);
       running = false;
       pending = 0;
       currentIndex = -1;
       slideVisible = false;
       currentImage = null;
       currentLink = null;
       phase = 0;
       lastSwitchTime = 0L;
       restartRequested = true;
       forceNext = false;
       notifyWorker();
    }

   private static void deleteRecord(int id) {
      try {
         RecordStore.delete(cachePrefix + (id >= 0 ? "" + id : ""));
      } catch (Exception e) {
      }
   }

   public static final void requestRestart() {
      restartRequested = true;
   }

   /**
    * Once -1, only start can move the status on, so loader and player updates after a reset are
    * dropped.
    */
   private static synchronized void setStatus(int s)
   {
      if (loadStatus != -1) {
         loadStatus = s;
      }
   }

   public static final void consumeRestart()
   {
      if (restartRequested) {
         forceNext = true;
         restartRequested = false;
      }
   }

   /**
    * Hides the slide until the player has loaded the next one.
    */
   private static void requestSlideChange()
   {
      slideVisible = false;
      lastSwitchTime = System.currentTimeMillis();
      pending += 1;
      notifyWorker();
   }

   /**
    * Nothing is drawn unless slideVisible, so a slide disappears while the player decodes the next
    * image.
    */
   private static boolean isReady()
   {
      boolean result = false;
      if (loadStatus == 1) {
         synchronized (slideBounds) {
            try {
               switch (phase) {
               case 0:
                  result = checkIdle();
                  break;
               case 1:
                  result = waitAtEdge();
                  break;
               case 2:
                  result = advanceMotion(true);
                  break;
               case 3:
                  result = advanceMotion(false);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
      return (result) && (slideVisible);
   }

   /**
    * Starts a slide-in once 3 s have passed since the last switch, or at once with forceNext, but
    * only if an image is loaded and no restart is pending.
    */
   private static final boolean checkIdle()
   {
      boolean ready = false;
      if (((Math.abs(System.currentTimeMillis() - lastSwitchTime) >= 3000L) || (forceNext)) && (slideVisible) && (!restartRequested)) {
         forceNext = false;
         layoutSlide();
         motionTicks = 0L;
         phase = 2;
         ready = true;
      }
      return ready;
   }

   /**
    * A shown slide leaves after 10 s when there is more than one slide, or at once on restart. It
    * returns along its entry path for vertical modes and exits the far side for horizontal ones.
    * It always returns true so the slide keeps drawing.
    */
   private static final boolean waitAtEdge()
   {
      if (((Math.abs(System.currentTimeMillis() - lastSwitchTime) >= 10000L) && (slides.size() > 1)) || (restartRequested))
      {
         targetPos = startPos;
         motionTicks = 0L;
         forward = (layoutMode == 0) ? false : (
            layoutMode == 1) ? true : (
            layoutMode == 2) || (layoutMode == 3) ? true : false;
         phase = 3;
         return true;
      }
      return true;
   }

   /**
    * Example for mode 1 on a 240x320 screen with a 200x40 image: x is (240 - 200) >> 1 = 20, y
    * starts at 321 below the screen and moves up to 280. The subtraction binds before the shift.
    */
   private static final void layoutSlide()
   {
      slideBounds[2] = currentImage.getWidth();
      slideBounds[3] = currentImage.getHeight();
      if ((layoutMode == 0) || (layoutMode == 1)) {
         axisIndex = 1;
         slideBounds[0] = (screenWidth - slideBounds[2] >> 1);
         if (layoutMode == 0) {
            slideBounds[1] = (-(slideBounds[3] + 1));
            targetPos = 0;
            forward = true;
         } else {
            slideBounds[1] = (screenHeight + 1);
            targetPos = (screenHeight - slideBounds[3]);
            forward = false;
         }
         startPos = slideBounds[1];
      } else {
         axisIndex = 0;
         switch (layoutMode) {
         case 2:
            slideBounds[0] = (-(slideBounds[2] + 1));
            slideBounds[1] = 0;
            startPos = (screenWidth + 1);
            forward = true;
            break;
         case 3:
            slideBounds[0] = (-(slideBounds[2] + 1));
            slideBounds[1] = (screenHeight - slideBounds[3]);
            startPos = (screenWidth + 1);
            forward = true;
            break;
         case 4:
            slideBounds[0] = (screenWidth + 1);
            slideBounds[1] = 0;
            startPos = (-(slideBounds[2] + 1));
            forward = false;
            break;
         case 5:
            slideBounds[0] = (screenWidth + 1);
            slideBounds[1] = (screenHeight - slideBounds[3]);
            startPos = (-(slideBounds[2] + 1));
            forward = false;
         }

         targetPos = (screenWidth - slideBounds[2] >> 1);
      }
   }

   /**
    * notify wakes a single waiter; only the player thread waits on wakeLock.
    */
   private static void notifyWorker()
   {
      synchronized (wakeLock) {
         wakeLock.notify();
      }
      Thread.yield();
   }

   /**
    * Each slide is stored as game_id, link, src and timestamp, and added only at its end tag.
    * Returns null when the download fails, parsing fails or no slide is found.
    */
   private static Vector parseManifest()
   {
      try {
         byte[] response = BillingException.download(requestUrl, "", null);
         if (response == null) return null;
         org.kxml2.io.KXmlParser parser = new org.kxml2.io.KXmlParser();
         parser.setInput(new java.io.InputStreamReader(new java.io.ByteArrayInputStream(response)));
         Vector list = new Vector();
         String[] current = null;
         int event = 0;
         // 1 = end of document, 2 = start tag, 3 = end tag
         while ((event = parser.next()) != 1) {
            if (event == 2) {
               if ("slideshow".equals(parser.getName())) {
                  try {
                     slideSize[0] = Integer.parseInt(parser.getAttributeValue(null, "width"));
                     slideSize[1] = Integer.parseInt(parser.getAttributeValue(null, "height"));
                  } catch (Exception e) {
                  }
               }
               else if ("slide".equals(parser.getName())) {
                  current = new String[] { parser.getAttributeValue(null, "game_id"), parser.getAttributeValue(null, "link"), parser.getAttributeValue(null, "src"), parser.getAttributeValue(null, "timestamp") };
               }
            }
            else if ((event == 3) && ("slide".equals(parser.getName())) && (current != null)) {
               list.addElement(current);
               current = null;
            }
         }
         if (list.size() > 0) return list;
         return null;
      } catch (Exception e) {
      }
      return null;
   }

   /**
    * Returns null when no list record exists, its count is 0 or reading fails.
    */
   private static Vector readSlideList()
   {
      try {
         byte[] data = readRecord(-1);
         java.io.DataInputStream dis = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
         int count = dis.readInt();
         if (count > 0) {
            Vector slides = new Vector(count);
            for (int i = 0; i < count; i++) {
               String[] s = new String[4];
               for (int j = 0; j < s.length; j++) s[j] = dis.readUTF();
               slides.addElement(s);
            }
            dis.close();
            return slides;
         }
      }
      catch (Exception e) {
      }
      return null;
   }

   /**
    * Ids -1 to 14 cover the list store and all 15 image stores.
    */
   private static final void clearRecords()
   {
      for (int i = -1; i < 15; i++) deleteRecord(i);
   }

   private static void initialLoad()
   {
      refreshSlides(false);
      setStatus(slides.size() > 0 ? 1 : 2);
      listLoaded = true;
   }

   /**
    * First the player ends with status 2 if the loader finished with no slides, or else shows the
    * first slide at once. In the loop several pending requests collapse into one load: with
    * currentIndex 1, pending 3 and 4 slides, the index steps 2, 3, then wraps to 0. A failed load
    * re-adds a request so the next slide is tried. A load is shown only if no newer request
    * arrived meanwhile.
    */
   private static void playLoop()
   {
      synchronized (slides) {
         if ((listLoaded) && (slides.size() < 1)) {
            setStatus(2);
         } else {
            if ((getStatus() == 0) && (slides.size() > 0)) {
               setStatus(1);
            }
            if ((getStatus() == 1) && (pending == 0)) {
               requestSlideChange();
               forceNext = true;
            }
         }
      }
      while (((loadStatus == 0) || (loadStatus == 1)) && (running)) {
         synchronized (wakeLock) {
            if (pending <= 0) {
               try {
                  wakeLock.wait();
                  if (!running) return;
               } catch (InterruptedException e) {
               }
            }
         }
         synchronized (slides) {
            if (pending > 0) {
               slideVisible = false;
               while (pending > 0) {
                  currentIndex += 1;
                  if (currentIndex >= slides.size()) currentIndex = 0;
                  pending -= 1;
               }
               if (loadSlide(currentIndex)) {
                  if (pending <= 0) slideVisible = true;
               } else {
                  pending += 1;
               }
            }
         }
         Thread.yield();
      }
   }

   @Override
   public final void run() {
      // The loader holds prepareLock only for the initial load, while the player holds playLock
      // for its whole loop, which start relies on.
      if (isLoader) {
         synchronized (prepareLock) {
            initialLoad();
         }
      } else {
         synchronized (playLock) {
            playLoop();
         }
      }
   }
}
