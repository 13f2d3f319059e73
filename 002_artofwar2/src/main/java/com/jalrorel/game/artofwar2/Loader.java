package com.jalrorel.game.artofwar2;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The view that shows the current GameScreen and passes keys and touches to it. The game area is
 * width x height, centred in the view at offsetX, offsetY; ready is set once the surface exists.
 */
public abstract class Loader extends SurfaceView implements SurfaceHolder.Callback {
  /**
   * Code of the back key, which has no code of its own on the original platform: each screen's
   * key pairs (BaseScreen.setPairs) say what it means.
   */
  static final int BACK_KEY = 1048560;
  protected SurfaceHolder surface;
  /**
   * volatile so that a thread other than the one setting it sees each change at once.
   */
  public volatile boolean ready = false;
  public int width = 0;
  public int height = 0;
  protected int offsetX = 0;
  protected int offsetY = 0;

  public Loader(Context context) {
    super(context);
    surface = getHolder();
    surface.addCallback(this);
    // The view must hold focus to receive key events.
    setFocusable(true);
    setFocusableInTouchMode(true);
    requestFocus();
  }

  /** Paints the screen onto the surface. */
  public abstract void paintFrame(GameScreen screen);

  /**
   * A negative or too large size takes the whole view.
   */
  public final void setSize(int w, int h) {
    // Example: in a 480x800 view, setSize(240, 320) gives offsets 120 and 240, and setSize(-1, -1)
    // fills the view with offsets 0.
    width = (w < 0 || w > getWidth()) ? getWidth() : w;
    height = (h < 0 || h > getHeight()) ? getHeight() : h;
    offsetX = (getWidth() - width) / 2;
    offsetY = (getHeight() - height) / 2;
  }

  /** Shows the screen: paints it now. */
  public final void setScreen(GameScreen screen) {
    paintFrame(screen);
  }

  public final void release() {
    ready = false;
    surface.removeCallback(this);
  }

  public void surfaceCreated(SurfaceHolder holder) {
    ready = false;
    // ready stays false while the screen is sized and painted, and turns true only afterwards.
    surfaceChanged(holder, 0, getWidth(), getHeight());
    ready = true;
  }

  /**
   * The current screen takes the new size and is painted again.
   */
  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    // The game area always takes the whole view; no smaller size is kept across surface changes.
    setSize(-1, -1);
    GameScreen screen = AppCtrl.getCurrentForm();
    if (screen != null) {
      screen.width = width;
      screen.height = height;
      screen.setSize(width, height);
      paintFrame(screen);
    }
  }

  public void surfaceDestroyed(SurfaceHolder holder) {
    ready = false;
  }

  /**
   * The original platform's key code: digits, '*' and '#' as characters, -1..-4 the directions,
   * -5 fire, -6 the left soft key, BACK_KEY the back key; 0 for a key it does not have.
   */
  static int keyCode(int androidKey) {
    if (androidKey >= KeyEvent.KEYCODE_0 && androidKey <= KeyEvent.KEYCODE_9) {
      // Relies on KEYCODE_0..KEYCODE_9 being consecutive. For example, KEYCODE_5 gives '5', which
      // is 53.
      return '0' + androidKey - KeyEvent.KEYCODE_0;
    }
    switch (androidKey) {
      case KeyEvent.KEYCODE_STAR:
        return '*';
      case KeyEvent.KEYCODE_POUND:
        return '#';
      case KeyEvent.KEYCODE_DPAD_UP:
        return -1;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        return -2;
      case KeyEvent.KEYCODE_DPAD_LEFT:
        return -3;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        return -4;
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
        return -5;
      case KeyEvent.KEYCODE_MENU:
        return -6;
      case KeyEvent.KEYCODE_BACK:
        return BACK_KEY;
      default:
        return 0;
    }
  }

  /**
   * Sends the key to the current screen, mapped through its key pairs. Keys the screen cannot
   * receive go to the platform.
   */
  private boolean sendKey(int androidKey, boolean pressed) {
    GameScreen screen = AppCtrl.getCurrentForm();
    int code = keyCode(androidKey);
    if (screen == null || code == 0) {
      return false;
    }
    // A lookup of 0 means no pair, so the key keeps its own code.
    int mapped = screen.lookupSize(code);
    if (mapped != 0) {
      code = mapped;
    }
    if (pressed) {
      screen.onKeyPressed(code);
    } else {
      screen.onKeyReleased(code);
    }
    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Repeats are consumed and never sent, so holding a key presses it only once.
    return event.getRepeatCount() > 0 || sendKey(keyCode, true) || super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    return sendKey(keyCode, false) || super.onKeyUp(keyCode, event);
  }

  /**
   * Touches reach the current screen in game-area coordinates.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    GameScreen screen = AppCtrl.getCurrentForm();
    if (screen == null) {
      return false;
    }
    // Shifted by the centring offset. Touches outside the game area give negative or too large
    // coordinates.
    int x = (int) event.getX() - offsetX;
    int y = (int) event.getY() - offsetY;
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        screen.onPointerPressed(x, y);
        break;
      case MotionEvent.ACTION_MOVE:
        screen.onPointerDragged(x, y);
        break;
      case MotionEvent.ACTION_UP:
        screen.onPointerReleased(x, y);
        break;
      // Other actions, such as cancel or a second finger, are consumed without reaching the
      // screen.
      default:
        break;
    }
    return true;
  }
}
