package com.jalrorel.game.artofwar2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The wrapper rules that the start rests on. The view is given no surface, so the game itself does
 * not start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi", shadows = TestHost.class)
public class WrapperTest {

  /** A screen as the game's screens are made: key pairs given to BaseScreen, events recorded. */
  static final class RecordingScreen extends BaseScreen {
    final List<String> events = new ArrayList<>();

    RecordingScreen() {
      // The test below expects Back to reach the screen as -7 with this pair set.
      setPairs(new int[][] {{1048560, -7}});
    }

    @Override
    protected void paint(Graphics g) {
    }

    @Override
    protected void onKeyPressed(int keyCode) {
      events.add("press " + keyCode);
    }

    @Override
    protected void onKeyReleased(int keyCode) {
      events.add("release " + keyCode);
    }

    @Override
    protected void onPointerPressed(int x, int y) {
      events.add("down " + x + "," + y);
    }

    @Override
    protected void onPointerReleased(int x, int y) {
      events.add("up " + x + "," + y);
    }
  }

  private static Activity wrapperUp() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test
  public void narrowScreenIsPortraitAndReadsPrefixedThenPlainResources() {
    Activity activity = wrapperUp();
    // A 240-wide screen asks for portrait.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    // Not under s0/, so found by the plain name after the prefixed one fails.
    assertNotNull(AppCtrl.openResource("/app.properties"));
    assertNull(AppCtrl.openResource("/no-such-file"));
  }

  @Test
  @Config(qualifiers = "w320dp-h240dp-mdpi")
  public void screen320WideIsTheLandscapeClass() {
    Activity activity = wrapperUp();
    // 320 wide by 240 high asks for landscape.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
  }

  @Test
  public void recordsSurviveAReopen() throws Exception {
    wrapperUp();
    RecordStore store = RecordStore.open("wrappertest", true);
    // addRecord(data, offset, length) returns the new id, starting at 1; offset 1 and length 3
    // store {1, 2, 3}.
    assertEquals(1, store.addRecord(new byte[] {9, 1, 2, 3}, 1, 3));
    assertEquals(2, store.addRecord(new byte[] {4}, 0, 1));
    // A second handle opened without create shows the records were stored, not just held by the
    // first handle.
    RecordStore again = RecordStore.open("wrappertest", false);
    assertEquals(2, again.getCount());
    assertArrayEquals(new byte[] {1, 2, 3}, again.readRecord(1));
    RecordStore.delete("wrappertest");
    // After delete, opening without create gives an empty store rather than an error.
    assertEquals(0, RecordStore.open("wrappertest", false).getCount());
  }

  @Test
  public void keysAndTouchesReachTheCurrentScreenMapped() {
    Activity activity = wrapperUp();
    RecordingScreen screen = new RecordingScreen();
    // Events reach only the current displayable, so it is set before they are sent.
    DeviceManager.getInstance().setCurrentDisplayable(screen);
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    // 5 arrives as 53 and DPAD_UP as -1. With no up sent, only the press is recorded.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
    long now = SystemClock.uptimeMillis();
    // Sent straight to the view; the coordinates arrive unchanged at mdpi.
    AppCtrl.gameView.dispatchTouchEvent(
        MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 40, 0));
    AppCtrl.gameView.dispatchTouchEvent(
        MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 31, 41, 0));
    assertEquals(List.of("press -7", "release -7", "press 53", "press -1", "down 30,40",
        "up 31,41"), screen.events);
  }
}
