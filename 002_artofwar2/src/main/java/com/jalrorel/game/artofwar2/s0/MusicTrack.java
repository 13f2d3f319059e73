package com.jalrorel.game.artofwar2.s0;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * A MediaPlayer that repeats itself. Playback starts from onSeekComplete, so setLoops (a seek to
 * 0) is how a track starts. loops set to -1 repeats forever.
 */
final class MusicTrack extends MediaPlayer implements MediaPlayer.OnSeekCompleteListener,MediaPlayer.OnCompletionListener,MediaPlayer.OnPreparedListener {
        public int loops    =   1;
        public boolean prepared = false;
        public boolean stopped  =   false;
    
        /**
         * prepare() runs synchronously, so onPrepared has normally set prepared by the time the
         * constructor returns.
         */
        public MusicTrack(MusicPlayer player, AssetFileDescriptor fd) throws IOException {
            setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            setOnSeekCompleteListener(this);
            setOnCompletionListener(this);
            setOnPreparedListener(this);
            prepare();
        }

        public final void setLoops(int count) {
            // Ignored before preparation or while the app is paused, so play requests made then
            // are dropped.
            if (prepared && !MusicPlayer.paused) {
                loops   =   count;
                stopped =   false;
                seekTo(0);
            }
        }

        @Override
        public final void onSeekComplete(MediaPlayer mp) {
            // Seeks that finish after a stop must not restart playback.
            if (!stopped) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {}
                mp.start();
            }
        }

        @Override
        public final void onCompletion(MediaPlayer mp) {
            // With loops at 3, the track plays three times in total, since each completion
            // decrements the count before seeking back.
            if ((loops > 1 || loops == -1) && !stopped) {
                if (loops > 1) {
                    loops--;
                }
                mp.seekTo(0);
            }
        }

        @Override
        public final void onPrepared(MediaPlayer mp) {
            prepared    =   true;
        }

        @Override
        public final void release() {
            // Clearing prepared first makes later setLoops calls no-ops instead of calls on a
            // released player.
            prepared    =   false;
            super.release();
        }
    }
