package com.jalrorel.game.artofwar2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: it creates AppCtrl and forwards the activity's lifecycle and results to it.
 * Keys and touches reach the game through the view that AppCtrl creates.
 */
public final class MainActivity extends Activity {
  private AppCtrl ctrl = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ctrl = new AppCtrl(this);
    ctrl.onCreate();
  }

  @Override
  protected void onStart() {
    super.onStart();
    ctrl.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
    ctrl.onResume();
  }

  @Override
  protected void onPause() {
    // Forwarded before super, so AppCtrl is told before the activity itself pauses.
    ctrl.onPause();
    super.onPause();
  }

  @Override
  protected void onStop() {
    // Forwarded before super, so AppCtrl is told before the activity itself stops.
    ctrl.onStop();
    super.onStop();
  }

  /** AppCtrl ends the process here. */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    ctrl.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    ctrl.onActivityResult(requestCode, resultCode, data);
  }
}
