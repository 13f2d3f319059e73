/*
 * Maps each LifecycleListener callback onto LicenseChecker.state: onStart to ok, onPauseEvent to
 * denied, onStop to failed, for startService and run to poll.
 */
package com.jalrorel.game.artofwar2.s0;

import com.jalrorel.game.artofwar2.LifecycleListener;

final class LicenseListener implements LifecycleListener {

    LicenseListener() {
    }

    @Override
    public final void onStart() {
        LicenseChecker.state = LicenseChecker.stateOk;
    }

    @Override
    public final void onPauseEvent() {
        LicenseChecker.state = LicenseChecker.stateDenied;
    }

    @Override
    public final void onStop() {
        LicenseChecker.state = LicenseChecker.stateFailed;
    }
}
