/*
 * MediaPlayer that plays an asset slice a set number of times or forever. restart stores the count
 * and seeks to the start; each finished seek waits briefly and starts playback, and each
 * completion seeks back while plays remain. Seek, play and completion thus form a cycle that the
 * stopped flag breaks.
 */
package com.jalrorel.game.artofwar2.battle3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

final class LoopingMediaPlayer extends MediaPlayer implements OnSeekCompleteListener, OnCompletionListener, OnPreparedListener {
	public int loopCount = 1;
	public boolean prepared = false;
	public boolean stopped = false;

    public LoopingMediaPlayer(Settings set, AssetFileDescriptor afd) throws IOException {
        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        setOnSeekCompleteListener(this);
        setOnCompletionListener(this);
        setOnPreparedListener(this);
        prepare();
    }

    public final void restart(int t) {
    	// Ignored until onPrepared has run, after release, or while Settings.soundDisabled is set.
    	if (prepared && !Settings.soundDisabled) {
        	loopCount = t;
        	stopped = false;
        	seekTo(0);
    	}
    }

	@Override
	public final void onCompletion(MediaPlayer mp) {
        // -1 loops forever
        if ((loopCount > 1 || loopCount == -1) && !stopped) {
        	// restart(3) plays three times: the first two completions take the count to 2 and 1,
        	// and the third ends playback.
        	if (loopCount > 1) loopCount--;
            mp.seekTo(0);
        }
	}

	@Override
	public final void onPrepared(MediaPlayer mp) {
		prepared = true;
	}

	@Override
	public final void onSeekComplete(MediaPlayer mp) {
        if (!stopped) {
	        try {
	            Thread.sleep(10);
	        } catch (Exception exception) {}
	        // Starts after any finished seek while not stopped, which is what drives each loop.
	        mp.start();
        }
	}

	@Override
	public final void release() {
		// Cleared first so restart no longer seeks on a released player.
		prepared = false;
		super.release();
	}

}
