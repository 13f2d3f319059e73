package com.jalrorel.game.artofwar2.s0;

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

/**
 * Slideshow loader for downloading and displaying slide images.
 */
public final class SlideshowLoader implements Runnable {
	// --- State ---
	private static int slideshowMode = 1;
	private static volatile Image image = null;
	private static volatile String imageKey = null;
	private static volatile boolean ready = false;
	private static int animState = 0;
	private static final int[] scrollOffsets = new int[] { 0, 0, 0, 0 };
	private boolean background = false;
	private static int offsetX = 0;
	private static int offsetY = 0;
	private static long lastTime = 0L;
	private static long delta = 0L;
	private static long elapsed = 0L;
	private static int target = 0;
	private static int startPosition = 0;
	private static int axis = 0;
	private static boolean forward = false;
	// --- Config ---
	private static String slideshowUrl = null;
	private static String storagePrefix = null;
	private static int viewWidth = 0;
	private static int viewHeight = 0;
	private static final int[] slideshowSize = { -1, -1 };
	private static int status = -1;

	// --- Loader thread ---
	private static volatile boolean running = false;
	private static volatile int pending = 0;
	private static final Object lock = new Object();
	private static int slideIndex = -1;
	private static final Vector slides = new Vector();
	private static boolean loaderStarted = false;
	private static boolean listLoaded = false;
	private static final Object listLock = new Object();
	private static final Object workLock = new Object();
	private static boolean stopRequested = true;
	private static boolean refreshFlag = false;
	private static final byte[] emptyBytes = new byte[0];

	/**
	 * Private constructor — instances are only created via {@link #start2()}.
	 *
	 * @param toTrue {@code true} for background list-loading thread; {@code false} for the worker thread
	 */
	private SlideshowLoader(boolean toTrue)
	{
		background = toTrue;
	}

	/**
	 * Writes byte data to the first empty record slot in the {@code RecordStore}.
	 * Slots are tried sequentially from 0 to 14; returns the slot number used.
	 *
	 * @param imageData raw image bytes to store
	 * @return the slot number where the data was written
	 * @throws Exception if all 15 slots are occupied
	 */
	private static int writeSlot(byte[] imageData) throws Exception {
		for (int slotNumber = 0; slotNumber < 15; slotNumber++) {
			try {
				RecordStore store =
					RecordStore.open(storagePrefix + "" + slotNumber, true);
				if (store.getCount() == 0) {
					store.addRecord(imageData, 0, imageData.length);
					return slotNumber;
				}
			} finally {
				;
			}
		}

		throw new Exception();
	}

	/**
	 * Tests whether the screen coordinate {@code (x, y)} falls within the currently displayed slide.
	 *
	 * @param x horizontal screen coordinate
	 * @param y vertical screen coordinate
	 * @return the image key (link URL) if the point intersects the slide, or {@code null} otherwise
	 */
	public static String hitTest(int x, int y) {
		String link = null;

		try {
			if (getStatus() == 1 && ready && imageKey != null &&
					imageKey.trim().length() > 0 && animState != 0 &&
					x >= scrollOffsets[0] + offsetX &&
					x <= scrollOffsets[0] + offsetX + scrollOffsets[2] &&
					y >= scrollOffsets[1] + offsetY &&
					y <= scrollOffsets[1] + offsetY + scrollOffsets[3]) {
				link = imageKey;
			}
		} catch (Exception ignored) {
			;
		}

		return link;
	}

	/**
	 * Starts the slideshow by creating and launching the background list-loading thread
	 * and the main worker thread. Calls {@link Thread#yield()} after each thread start
	 * to provide a hint that the new thread should be scheduled before the current one continues.
	 */
	public static final void start2() {
		if (status == -1) {
			reset();
			status = 0;
			if (!loaderStarted) {
				loaderStarted = true;
				new Thread(new SlideshowLoader(true)).start();
				Thread.yield();
				;
			}

			synchronized (workLock) {
				running = true;
			}

			new Thread(new SlideshowLoader(false)).start();
			Thread.yield();
			;
		}
	}

	/**
	 * Advances the animation state and renders the current slide image to the given
	 * {@link Graphics} context. Uses the offset-based position computed by the slideshow
	 * animation system.
	 *
	 * @param g the graphics context to draw into
	 */
	public static final void draw(Graphics g) {
		if (stepAndCheck()) {
			try {
				g.drawImage(image, scrollOffsets[0] +
					offsetX, scrollOffsets[1] +
					offsetY, 20);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Configures the slideshow parameters and starts it.
	 *
	 * @param url slide list URL
	 * @param prefix record store name prefix
	 * @param width view width in pixels
	 * @param height view height in pixels
	 * @param port value of the {@code port} query parameter
	 * @param prod value of the {@code prod} query parameter
	 * @param x x offset in pixels
	 * @param y y offset in pixels
	 */
	public static final void configure(String url, String prefix, int width, int height, int port, int prod, int x, int y) {
		viewWidth = width;
		viewHeight = height;
		slideshowMode = viewWidth > viewHeight ? 0 : 1;

		slideshowUrl = url == null ? new String(emptyBytes) : url;
		slideshowUrl = slideshowUrl
				+ (slideshowUrl.indexOf("?") == -1 ? "?" : "&") + "width="
				+ viewWidth;

		slideshowUrl = slideshowUrl + "&port=" + port;
		slideshowUrl = slideshowUrl + "&prod=" + prod;
		storagePrefix = prefix;
		offsetX = x;
		offsetY = y;
		synchronized (slides) {
			slides.removeAllElements();
			loaderStarted = false;
			listLoaded = false;
		}

		start2();
	}

	/**
	 * Writes the entire slide list to the {@code RecordStore} named by the storage prefix.
	 * Serializes each slide's attributes (without the link) into a buffer, deletes the
	 * existing list store, then adds the data as a new record.
	 *
	 * @param slideList the vector of slide attribute arrays to persist
	 * @throws Exception if the store write or any stream operation fails
	 */
	private static void saveSlots(Vector slideList) throws Exception {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			int slideCount = slideList.size();
			dos.writeInt(slideCount);

			for (int i = 0; i < slideCount; i++) {
				String[] slideAttrs =
						(String[]) slideList.elementAt(i);

				for (int j = 0; j < slideAttrs.length; j++) {
					dos.writeUTF(j == 1 ? "" : slideAttrs[j]);
				}
			}

			baos.flush();
			byte[] slideData = baos.toByteArray();
			baos.close();
			deleteSlot(-1);
			RecordStore store = RecordStore.open(storagePrefix, true);
			store.addRecord(slideData, 0, slideData.length);
		} finally {
			;
		}
	}

	/**
	 * Loads the slide at the given queue position into the currently displayed
	 * {@link Image}. Reads the record stored for the slide and constructs the
	 * {@link Image} object from the raw bytes.
	 *
	 * @param index position in the slide vector to load
	 * @return {@code true} if the slide was successfully loaded; {@code false} otherwise
	 */
	private static boolean loadSlot(int index) {
		try {
			if (slides.size() > index) {
				String[] slideAttrs = (String[]) slides
						.elementAt(index);
				byte[] slideData =
						readSlot(Integer.parseInt(slideAttrs[2]));
				image = Image.createImage(slideData, 0, slideData.length);
				imageKey = slideAttrs[1];
				return image != null && imageKey != null;
			}
		} catch (Exception ignored) {
			;
		}

		return false;
	}

	/**
	 * Advances the scroll animation by one frame. If the target position has been reached:
	 * <ul>
	 *   <li>If {@code loop} is {@code false}: switches state to 0 (waiting), then calls
	 *       {@link #requestReload()} to advance to the next slide.</li>
	 *   <li>If {@code loop} is {@code true}: sets state to 1 (shown).</li>
	 * </ul>
	 *
	 * @param loop {@code true} while scrolling in; {@code false} while scrolling out
	 * @return {@code false} once the slide has scrolled out; {@code true} otherwise
	 */
	private static final boolean animate(boolean loop) {
		delta = 3L + elapsed / 10L;
		elapsed += 5L;
		scrollOffsets[axis] = (int) ((long) scrollOffsets[axis] + (forward ? delta
				: -delta));
		if (forward && scrollOffsets[axis] >= target
				|| !forward && scrollOffsets[axis] <= target) {
			lastTime = System.currentTimeMillis();
			scrollOffsets[axis] = target;
			if (!loop) {
				animState = 0;
				requestReload();
				return false;
			}

			animState = 1;
		}

		return true;
	}

	/**
	 * Returns the current slideshow status.
	 *
	 * @return the current status code (-1 unloaded, 0 loading, 1 showing, 2 no slides)
	 */
	public static final synchronized int getStatus() {
		return status;
	}

	/**
	 * Refreshes the slide list by comparing server-provided game IDs with cached records.
	 * Three categories of slides are preserved:
	 * <ul>
	 *   <li>Already cached slides with matching game ID and timestamp are retained
	 *       (their image data is still valid)</li>
	 *   <li>Newly downloaded images are stored in the {@code RecordStore} via
	 *       {@code writeSlot}</li>
	 *   <li>Slots not referenced by any current slide are purged from the
	 *       {@code RecordStore}</li>
	 * </ul>
	 *
	 * @param forceReload if {@code true}, discard all existing cached slides and
	 *   re-download from the server
	 */
	private static void refreshList(boolean forceReload) {
		try {
			Vector slides2 = parseSlides();
			if (slides2 != null) {
				Vector cachedSlides = readCache();
				if (forceReload || cachedSlides == null) {
					synchronized (slides) {
						deleteAllSlots();
						slides.removeAllElements();
						cachedSlides = null;
					}
				}

				Vector uncached = new Vector();

				int i;
				for (i = 0; i < slides2.size(); i++) {
					String[] slideAttrs =
							(String[]) slides2.elementAt(i);
					int cachedIndex = 0;
					boolean foundInCache = false;

					while (cachedSlides != null
							&& cachedIndex < cachedSlides.size()) {
						try {
							String[] cachedAttrs = (String[]) cachedSlides
									.elementAt(cachedIndex);
							if (cachedAttrs[0].equals(slideAttrs[0])
									&& cachedAttrs[3]
											.equals(slideAttrs[3])
									&& Integer.parseInt(cachedAttrs[2]) >= 0) {
								slideAttrs[2] = cachedAttrs[2];
								foundInCache = true;
								break;
							}
						} catch (Exception ignored) {
							;
						}

						cachedIndex++;
					}

					if (foundInCache) {
						synchronized (slides) {
							slides.addElement(slideAttrs);
							saveSlots(slides);
							if (getStatus() == 0) {
								setStatus(1);
								requestReload();
								refreshFlag = true;
							}
						}
					} else {
						uncached.addElement(slideAttrs);
					}
				}

				for (i = 0; i < 15; i++) {
					int slidePos = 0;
					boolean needCleanup = true;

					while (slidePos < slides.size()) {
						if (i == Integer
								.parseInt(((String[]) slides
										.elementAt(slidePos))[2])) {
							needCleanup = false;
							break;
						}

						slidePos++;
					}

					if (needCleanup) {
						synchronized (slides) {
							deleteSlot(i);
						}
					}

					Thread.yield();
					;
				}

				for (i = 0; i < uncached.size() && slides.size() < 15; i++) {
					String[] slideAttrs =
							(String[]) uncached.elementAt(i);
					byte[] imageData = null;

					for (int attempt2 = 0; attempt2 < 2; attempt2++) {
						try {
							imageData =
								Crypto.download(slideAttrs[2],
									"", null);
							if (imageData != null) {
								break;
							}
						} catch (Exception ex) {
							Thread.yield();
						}
					}

					if (imageData != null) {
						slideAttrs[2] = "" + writeSlot(imageData);
						synchronized (slides) {
							slides.addElement(slideAttrs);
							saveSlots(slides);
							if (getStatus() == 0) {
								setStatus(1);
								requestReload();
								refreshFlag = true;
							}
						}

						Thread.yield();
					}
				}

			}
		} catch (Exception ex) {
			synchronized (slides) {
				deleteAllSlots();
				slides.removeAllElements();
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Reads the first record of a slot's {@code RecordStore}.
	 *
	 * @param recordNumber the slot number, or a negative number for the list store
	 * @return the raw bytes of the stored record
	 * @throws Exception if the store cannot be opened or read
	 */
	private static byte[] readSlot(int recordNumber) throws Exception {
		try {
			RecordStore store =
				RecordStore.open(
					storagePrefix + (recordNumber >= 0 ? "" + recordNumber : ""),
					false);
			return store.readRecord(1);
		} finally {
			;
		}
	}

	/**
	 * Resets all slideshow state variables to their initial values.
	 * Sets status to unloaded (-1), clears {@code running}, {@code pending},
	 * {@code ready}, and nulls {@code image}/{@code imageKey}. Called before
	 * starting or restarting the slideshow.
	 */
	public static final void reset() {
		setStatus(-1);
		running = false;
		pending = 0;
		slideIndex = -1;
		ready = false;
		image = null;
		imageKey = null;
		animState = 0;
		lastTime = 0L;
		stopRequested = true;
		refreshFlag = false;
		wakeLoader();
	}

	/**
	 * Deletes the specified slot's {@code RecordStore}.
	 * Silently ignores any exception (e.g. store does not exist).
	 *
	 * @param recordNumber the slot number, or a negative number for the list store
	 */
	private static void deleteSlot(int recordNumber) {
		try {
			RecordStore.
				delete(storagePrefix + (recordNumber >= 0 ?
					"" + recordNumber : ""));
		} catch (Exception ignored) {
			;
		}
	}

	/**
	 * Stops the slideshow by setting the {@code stopRequested} flag, which keeps new
	 * slides from scrolling in and makes a shown slide scroll out.
	 */
	public static final void stop() {
		stopRequested = true;
	}

	/**
	 * Sets the slideshow status under synchronization.
	 * Only updates if not already at status -1 (unloaded).
	 *
	 * @param newStatus the new status code
	 */
	private static synchronized void setStatus(int newStatus) {
		if (status != -1) {
			status = newStatus;
		}
	}

	/**
	 * Resumes a stopped slideshow by clearing the {@code stopRequested} flag and
	 * setting {@code refreshFlag} so the next slide starts without delay.
	 */
	public static final void resume() {
		if(stopRequested) {
			refreshFlag = true;
			stopRequested = false;
		}
	}

	/**
	 * Signals the slideshow loader to fetch the next slide from the background thread.
	 * Resets the {@code ready} flag, records the current time for cooldown enforcement,
	 * increments the {@code pending} counter, and wakes the loader thread.
	 */
	private static void requestReload() {
		ready = false;
		lastTime = System.currentTimeMillis();
		++pending;
		wakeLoader();
	}

	/**
	 * Advances the slideshow animation state machine by one frame.
	 * The state machine handles four phases:
	 * <ul>
	 *   <li>State 0 (IDLE): checks that the current slide is loaded, the slideshow is not
	 *       stopped and enough time has elapsed since last reload. If so, sets up placement
	 *       and transitions to state 2.</li>
	 *   <li>State 1 (SHOWN): after 10 seconds (if there is more than one slide) or when
	 *       stopped, sets up the scroll-out and transitions to state 3.</li>
	 *   <li>State 2 (SCROLL IN): animates the slide into view via {@code animate(true)}.
	 *       Transitions implicitly when animation reaches the target position.</li>
	 *   <li>State 3 (SCROLL OUT): animates the slide out via {@code animate(false)}.</li>
	 * </ul>
	 * Only runs while status is 1; synchronizes on {@code scrollOffsets}.
	 *
	 * @return {@code true} if the slide is visible and should be drawn (i.e. {@code ready}
	 *   is {@code true} and the animation is in a drawable state)
	 */
	private static boolean stepAndCheck() {
		boolean shouldDraw = false;
		if (status == 1) {
			synchronized (scrollOffsets) {
				try {
					switch (animState) {
					case 0:
						shouldDraw = tryStart();
						break;
					case 1:
						shouldDraw = waitForCycle();
						break;
					case 2:
						shouldDraw = animate(true);
						break;
					case 3:
						shouldDraw = animate(false);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					shouldDraw = false;
				}
			}
		}

		return shouldDraw && ready;
	}

	/**
	 * Checks whether conditions are met to begin a new slide animation.
	 * Requires: at least 3 seconds since last reload (unless {@code refreshFlag} is set),
	 * {@code ready} flag set (image is loaded), and {@code stopRequested} being
	 * {@code false}. When all conditions are met, triggers placement setup,
	 * resets elapsed time, and transitions to animation state 2.
	 *
	 * @return {@code true} if the animation was successfully started
	 */
	private static final boolean tryStart() {
		if ((Math.abs(System.currentTimeMillis() - lastTime) < 3000L && !refreshFlag)
				|| !ready || stopRequested) {
			return false;
		} else {
			refreshFlag = false;
			setupPlacement();
			elapsed = 0L;
			animState = 2;
			return true;
		}
	}

	/**
	 * Waits for the slide display cycle to complete.
	 * If 10 seconds have elapsed since last reload and there is more than one slide,
	 * or a stop is requested, sets the scroll-out direction from the slideshow mode
	 * and transitions to animation state 3 (scroll out). The scroll-out target is set
	 * to {@code startPosition} so the slide slides back off-screen.
	 *
	 * @return always {@code true}
	 */
	private static final boolean waitForCycle() {
		if ((Math.abs(System.currentTimeMillis() - lastTime) < 10000L
				|| slides.size() <= 1) && !stopRequested) {
			return true;
		} else {
			target = startPosition;
			elapsed = 0L;
			boolean scrollForward;
			if (slideshowMode != 0) {
				if (slideshowMode == 1) {
					scrollForward = true;
				} else if (slideshowMode == 2 || slideshowMode == 3) {
					scrollForward = true;
				} else {
					scrollForward = false;
				}
			} else {
				scrollForward = false;
			}

			forward = scrollForward;
			animState = 3;
			return true;
		}
	}

	/**
	 * Computes the initial and target scroll offsets based on the current slideshow mode.
	 * Sets the axis (x or y), starting position, target position, and direction
	 * (forward/backward) for slide animation. Modes 0 and 1 slide vertically,
	 * modes 2 to 5 horizontally.
	 */
	private static final void setupPlacement() {
		scrollOffsets[2] = image.getWidth();
		scrollOffsets[3] = image.getHeight();
		if (slideshowMode != 0 && slideshowMode != 1) {
			axis = 0;
			switch (slideshowMode) {
			case 2:
				scrollOffsets[0] = -(scrollOffsets[2] + 1);
				scrollOffsets[1] = 0;
				startPosition = viewWidth + 1;
				forward = true;
				break;
			case 3:
				scrollOffsets[0] = -(scrollOffsets[2] + 1);
				scrollOffsets[1] = viewHeight - scrollOffsets[3];
				startPosition = viewWidth + 1;
				forward = true;
				break;
			case 4:
				scrollOffsets[0] = viewWidth + 1;
				scrollOffsets[1] = 0;
				startPosition = -(scrollOffsets[2] + 1);
				forward = false;
				break;
			case 5:
				scrollOffsets[0] = viewWidth + 1;
				scrollOffsets[1] = viewHeight - scrollOffsets[3];
				startPosition = -(scrollOffsets[2] + 1);
				forward = false;
			}

			target = viewWidth - scrollOffsets[2] >> 1;
		} else {
			axis = 1;
			scrollOffsets[0] = viewWidth - scrollOffsets[2] >> 1;
			if (slideshowMode == 0) {
				scrollOffsets[1] = -(scrollOffsets[3] + 1);
				target = 0;
				forward = true;
			} else {
				scrollOffsets[1] = viewHeight + 1;
				target = viewHeight - scrollOffsets[3];
				forward = false;
			}

			startPosition = scrollOffsets[1];
		}

	}

	/**
	 * Wakes the loader thread by notifying the {@code lock} object.
	 * Also calls {@link Thread#yield()} to give the loader thread immediate
	 * scheduling priority over the caller.
	 */
	private static void wakeLoader() {
		synchronized (lock) {
			lock.notify();
		}

		Thread.yield();
		;
	}

	/**
	 * Fetches and parses the server-provided slide list via KXML2
	 * and returns the list as a Vector of String[] attribute arrays.
	 * Each slide array contains: [0]=gameId, [1]=link, [2]=src, [3]=timestamp.
	 *
	 * @return a {@code Vector} of {@code String[]} slide attribute arrays,
	 *   or {@code null} on failure or when the list is empty
	 */
	private static Vector parseSlides() {
		try {
			byte[] xml = Crypto.
					download(
			slideshowUrl,
			"", null);
			if (xml == null) return null;

			KXmlParser parser = new KXmlParser();
			parser.setInput(new InputStreamReader(new ByteArrayInputStream(xml)));
			Vector slides = new Vector();
			String[] currentSlide = null;

			for (int event = parser.next();
					event != KXmlParser.END_DOCUMENT;
					event = parser.next()) {
				if (event == KXmlParser.START_TAG) {
					if ("slideshow".equals(parser.getName())) {
						try {
							slideshowSize[0] =
									Integer.parseInt(parser
											.getAttributeValue(null, "width"));
							slideshowSize[1] =
									Integer.parseInt(parser
											.getAttributeValue(null, "height"));
						} catch (Exception ignored) {
						}
					} else if ("slide".equals(parser.getName())) {
						currentSlide = new String[4];
						currentSlide[0] =
								parser.getAttributeValue(null, "game_id");
						currentSlide[1] =
								parser.getAttributeValue(null, "link");
						currentSlide[2] =
								parser.getAttributeValue(null, "src");
						currentSlide[3] =
								parser.getAttributeValue(null, "timestamp");
					}
				} else if (event == KXmlParser.END_TAG
						&& "slide".equals(parser.getName())
						&& currentSlide != null) {
					slides.addElement(currentSlide);
					currentSlide = null;
				}
			}

			return slides.size() > 0 ? slides : null;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Reads the cached slide list from the list {@code RecordStore} (slot -1).
	 * Deserializes the stored data using {@code DataInputStream} and recreates
	 * each slide's 4-element {@code String[]} attribute array.
	 *
	 * @return a {@code Vector} of cached slides, or {@code null} if no cache exists
	 *   or reading fails
	 */
	private static Vector readCache() {
		try {
			byte[] listData = readSlot(-1);
			DataInputStream dis =
					new DataInputStream(new ByteArrayInputStream(listData));
			int slideCount = dis.readInt();
			if (slideCount > 0) {
				Vector slideList = new Vector(slideCount);

				for (int i = 0; i < slideCount; i++) {
					String[] slideAttrs = new String[4];

					for (int j = 0; j < slideAttrs.length; j++) {
						slideAttrs[j] = dis.readUTF();
					}

					slideList.addElement(slideAttrs);
				}

				dis.close();
				return slideList;
			}
		} catch (Exception ignored) {
			;
		}

		return null;
	}

	/**
	 * Deletes all slide records from the {@code RecordStore} (slots -1 through 14).
	 */
	private static final void deleteAllSlots() {
		for (int i = -1; i < 15; ++i) {
			deleteSlot(i);
		}

	}

	/**
	 * Initial list load: refreshes the list and sets status to 1 (showing) if slides
	 * were found, or 2 (no slides) if none were available.
	 * Marks {@code listLoaded} afterwards.
	 */
	private static void initLoad() {
		refreshList(false);
		setStatus(slides.size() > 0 ? 1 : 2);
		listLoaded = true;
	}

	/**
	 * Main loader loop for the background worker thread.
	 * <ol>
	 *   <li>First, if the list is loaded but empty, sets status to 2; otherwise sets
	 *       status 1 when slides exist and requests the first reload if none is pending</li>
	 *   <li>If no requests are pending: waits on {@code lock} until notified</li>
	 *   <li>If pending requests exist: cycles through the vector (wrapping around),
	 *       loads the next slot, marks ready when image is loaded</li>
	 * </ol>
	 * Exits when status is no longer 0/1 or running is set to {@code false}.
	 */
	private static void loaderLoop() {
		synchronized (slides) {
			if (listLoaded && slides.size() < 1) {
				setStatus(2);
			} else {
				if (getStatus() == 0 && slides.size() > 0) {
					setStatus(1);
				}

				if (getStatus() == 1 && pending == 0) {
					requestReload();
					refreshFlag = true;
				}
			}
		}

		while ((status == 0 || status == 1) && running) {
			synchronized (lock) {
				if (pending <= 0) {
					try {
						lock.wait();
						if (!running) {
							return;
						}
					} catch (InterruptedException ignored) {
						;
					}
				}
			}

			synchronized (slides) {
				if (pending > 0) {
					ready = false;

					while (pending > 0) {
						++slideIndex;
						if (slideIndex >= slides.size()) {
							slideIndex = 0;
						}

						--pending;
					}

					if (loadSlot(slideIndex)) {
						if (pending <= 0) {
							ready = true;
						}
					} else {
						pending++;
					}
				}
			}

			Thread.yield();
			;
		}

	}

	/**
	 * Thread entry point. Branches based on which role this instance was created for:
	 * <ul>
	 *   <li>Background thread ({@code background=true}): performs {@code initLoad()}
	 *       under {@code listLock} to download and cache the initial slide list</li>
	 *   <li>Worker thread ({@code background=false}): enters the main
	 *       {@code loaderLoop()} under {@code workLock} to handle image loading</li>
	 * </ul>
	 */
	public final void run() {
		if (background) {
			synchronized (listLock) {
				initLoad();
			}
		} else {
			synchronized (workLock) {
				loaderLoop();
			}
		}

	}
}
