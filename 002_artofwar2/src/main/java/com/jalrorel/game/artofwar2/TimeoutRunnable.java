package com.jalrorel.game.artofwar2;

/**
 * Fires after the delay: reports the timeout, then releases the target.
 */
final class TimeoutRunnable
    implements Runnable
{


    final TimeoutWatcher owner;

    TimeoutRunnable(TimeoutWatcher time, Encoder enc)
    {
        owner = time;
    }

    @Override
    public final void run()
    {
        owner.owner.handleTimeout(owner.target);
        owner.owner.release(owner.target);
    }
}
