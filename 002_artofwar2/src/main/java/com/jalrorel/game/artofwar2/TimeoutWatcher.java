package com.jalrorel.game.artofwar2;

/**
 * Sends an event for target to the owner's handler thread. If no event arrives within 10 seconds,
 * the target times out instead.
 */
final class TimeoutWatcher extends ResultCallback
{

    final Encoder owner;

    final Messages target;

    private Runnable timeoutTask;

    public TimeoutWatcher(Encoder encoder, Messages _target)
    {
        super();
        owner = encoder;
        target = _target;
        // Scheduled at construction, so the timeout starts counting immediately.
        timeoutTask = new TimeoutRunnable(this, encoder);
        schedule();
    }

    private void schedule()
    {
        owner.slotGrid.postDelayed(timeoutTask, 10000L);
    }

    final void cancel()
    {
        owner.slotGrid.removeCallbacks(timeoutTask);
    }

    @Override
    public final void onEvent(int i, String s, String s1)
    {
        // Runs on the handler thread, so delivery and timeout are handled in order on one thread.
        owner.slotGrid.post(new PostRunnable(this, i, s, s1));
    }
}
