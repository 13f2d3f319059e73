/*
 * Wraps a MediaPlayer that prepares an asset synchronously in its constructor and loops by
 * seeking. replay resets the loop count and seeks to 0; onSeekComplete starts playback after a 10
 * ms pause; onCompletion seeks back while loops remain. A loopCount of -1 repeats until stopped is
 * set.
 */
package com.jalrorel.game.artofwar2;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

final class LoopingMediaPlayer extends MediaPlayer implements MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener
{
    public int loopCount = 1;
    public boolean prepared = false;
    public boolean stopped = false;

    public LoopingMediaPlayer(GameState s, AssetFileDescriptor fd) throws IOException
    {
        super();
        setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        setOnSeekCompleteListener(this);
        setOnCompletionListener(this);
        setOnPreparedListener(this);
        prepare();
    }

    public final void replay(int loopCount)
    {
        // Does nothing until prepared, or while the game is muted.
        if(prepared && !GameState.muted)
        {
            this.loopCount = loopCount;
            this.stopped = false;
            seekTo(0);
        }
    }

    public final void onCompletion(MediaPlayer mp)
    {
        // -1 loops forever, otherwise the remaining count is decremented
        if((this.loopCount > 1 || this.loopCount == -1) && !this.stopped)
        {
            // Example: replay(3) plays, then completions take the count 3 to 2 and 2 to 1 with a
            // seek each, and the third completion ends it: three plays.
            if(loopCount > 1)
                this.loopCount--;
            mp.seekTo(0);
        }
    }

    public final void onPrepared(MediaPlayer mp)
    {
        this.prepared = true;
    }

    public final void onSeekComplete(MediaPlayer mp)
    {
        if(!this.stopped)
        {
            try
            {
                Thread.sleep(10);
            }
            catch(Exception ex) { }
            mp.start();
        }
    }

    public final void release()
    {
        // Cleared so that replay after release does nothing.
        this.prepared = false;
        super.release();
    }
}
