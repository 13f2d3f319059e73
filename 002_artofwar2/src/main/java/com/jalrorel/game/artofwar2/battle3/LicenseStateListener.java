/*
 * Maps the Encoder client's lifecycle callbacks onto LicenseChecker.state: start marks success,
 * pause marks failure and stop marks error, ending runClient's wait.
 */
package com.jalrorel.game.artofwar2.battle3;

import com.jalrorel.game.artofwar2.LifecycleListener;

final class LicenseStateListener implements LifecycleListener
{
    @Override
    public final void onPauseEvent()
    {
        LicenseChecker.state = LicenseChecker.failState;
    }

    @Override
    public final void onStart()
    {
        LicenseChecker.state = LicenseChecker.okState;
    }

    @Override
    public final void onStop()
    {
        LicenseChecker.state = LicenseChecker.errorState;
    }
}
