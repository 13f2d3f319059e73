package com.jalrorel.game.artofwar2.s0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import com.jalrorel.game.artofwar2.AppCtrl;
import com.jalrorel.game.artofwar2.Graphics;
import com.jalrorel.game.artofwar2.Image;
import com.jalrorel.game.artofwar2.MainActivity;
import com.jalrorel.game.artofwar2.RecordStore;
import com.jalrorel.game.artofwar2.TestHost;
import com.jalrorel.game.artofwar2.stubs.LocalServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The ad slideshow against the local server, driven as the game drives it: GameScreen.run
 * configures it, BattleScreen.switchScreen resumes it in the main menu, GameScreen.paintHud draws
 * it, a tap's hitTest gives the link and BattleScreen opens it with GameConfig.isSupported. The
 * settings that switch it on are out of reach (README), so the test makes these calls itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi", shadows = TestHost.class)
public class SlideshowTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private LocalServer server;

  @Before
  public void wrapperAndServerUp() throws Exception {
    Robolectric.buildActivity(MainActivity.class).setup();
    server = new LocalServer(folder.getRoot());
    Bitmap red = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
    red.eraseColor(0xFFFF0000);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    red.compress(Bitmap.CompressFormat.PNG, 100, png);
    Files.write(new File(folder.getRoot(), "ad.png").toPath(), png.toByteArray());
  }

  @After
  public void serverDown() {
    SlideshowLoader.reset();
    server.stop();
  }

  private void serve(String list) throws Exception {
    Files.writeString(new File(folder.getRoot(), "list.xml").toPath(), "<slideshow width='240' "
        + "height='40'><slide game_id='1' link='http://127.0.0.1/offer' src='"
        + server.url("ad.png") + "' timestamp='1'>" + list);
    GameConfig.putSetting("SSADURL", server.url("list.xml"));
    SlideshowLoader.configure(GameConfig.getSetting("SSADURL"), "aow2sad", 240, 320, 1, 1, 0, 0);
    SlideshowLoader.resume();
  }

  @Test
  public void slideIsFetchedCachedDrawnAndItsTapOpensTheLink() throws Exception {
    serve("</slide></slideshow>");
    assertTrue(TestHost.waitFor(() -> SlideshowLoader.getStatus() == 1, 5000));
    assertEquals(1, RecordStore.open("aow2sad0", false).getCount());
    Image screen = Image.createImage(240, 320);
    Graphics g = screen.getGraphics();
    // In portrait the slide rises from below to the bottom edge: 120x40 at (60, 280).
    assertTrue(TestHost.waitFor(() -> {
      SlideshowLoader.draw(g);
      return SlideshowLoader.hitTest(60, 280) != null;
    }, 5000));
    int[] pixel = new int[1];
    screen.getRGB(pixel, 0, 1, 100, 300, 1, 1);
    assertEquals(0xFFFF0000, pixel[0]);
    assertNull(SlideshowLoader.hitTest(100, 270));
    GameConfig.isSupported(SlideshowLoader.hitTest(100, 300));
    Intent opened = shadowOf(AppCtrl.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("http://127.0.0.1/offer", opened.getDataString());
  }

  /** A list that breaks off is dropped whole, though a slide stood complete before the break. */
  @Test
  public void brokenListIsRejectedWhole() throws Exception {
    serve("</slide><slide game_id='2'");
    assertTrue(TestHost.waitFor(() -> SlideshowLoader.getStatus() == 2, 5000));
    assertEquals(0, RecordStore.open("aow2sad0", false).getCount());
  }

  /** A list longer than the cache's fifteen slots keeps fifteen slides, not none. */
  @Test
  public void longListKeepsFifteenSlides() throws Exception {
    StringBuilder more = new StringBuilder("</slide>");
    for (int id = 2; id <= 16; id++) {
      more.append("<slide game_id='" + id + "' src='" + server.url("ad.png") + "' timestamp='1'/>");
    }
    serve(more + "</slideshow>");
    assertTrue(TestHost.waitFor(() -> records("aow2sad14") == 1, 10000));
    assertFalse(TestHost.waitFor(() -> SlideshowLoader.getStatus() == 2, 1000));
    assertEquals(1, records("aow2sad0"));
  }

  private static int records(String store) {
    try {
      return RecordStore.open(store, false).getCount();
    } catch (Exception e) {
      return -1;
    }
  }
}
