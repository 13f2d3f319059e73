package com.jalrorel.game.artofwar2;

/**
 * Delivers a result on the handler thread, but only if the target is still pending. This stops a
 * late result from following a timeout.
 */
final class PostRunnable
    implements Runnable
{


    final TimeoutWatcher owner;
    final int code;
    final String first;
    final String second;

    PostRunnable(TimeoutWatcher time, int i, String s, String s1)
    {
        owner = time;
        code = i;
        first = s;
        second = s1;
        
    }
    

    @Override
    public final void run()
    {
        if(owner.owner.pendingTargets.contains(owner.target))
        {
            // Cancelling before delivery keeps the timeout from firing for a target that has
            // already been served.
            owner.cancel();
            owner.target.deliver(owner.owner.encoderKey, code, first, second);
            owner.owner.release(owner.target);
        }
    }
}
