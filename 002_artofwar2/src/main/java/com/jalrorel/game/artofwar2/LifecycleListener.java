/*
 * Declares three parameterless lifecycle callbacks for implementers, none returning a value.
 */
package com.jalrorel.game.artofwar2;

public interface LifecycleListener {

    void onStart();

    void onPauseEvent();

    void onStop();
}
