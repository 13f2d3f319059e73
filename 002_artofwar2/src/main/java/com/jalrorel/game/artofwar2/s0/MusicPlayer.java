package com.jalrorel.game.artofwar2.s0;

import android.content.res.AssetFileDescriptor;

import com.jalrorel.game.artofwar2.AppCtrl;
import com.jalrorel.game.artofwar2.BaseActivity;
import com.jalrorel.game.artofwar2.Listener;

/**
 * Owns one MusicTrack per resource name and follows the app's pause and resume events. paused and
 * the last requested track are static, so they are shared by every instance.
 */
public final class MusicPlayer implements Listener {
    /**
     * Tried in this order: for "theme", load opens "themeo", then "theme3", then "themem".
     */
    private static String[] suffixes =   new String[] {"o", "3", "m" };
    public static boolean   soundEnabled =   false;
        /**
         * Static, so pausing any one instance stops play() on all of them until resume.
         */
        static boolean        paused      =   false;
        private static int lastIndex = -1;
        private static int  lastVolume =   -1;
        
        public MusicTrack[] players;
        
        /**
         * Registers with AppCtrl before loading, so release() must be called to unregister. A name
         * whose assets all fail to open leaves a null slot.
         */
        private MusicPlayer(BaseActivity activity, String[] resNames) {
            AppCtrl.addListener(this);
            players     =   new MusicTrack[resNames.length];
            for (int i = 0; i < resNames.length; i++) {
                players[i]      =   load(resNames[i]);
            }
        }

        public MusicPlayer(String[] resNames, int id) {
            this(null, resNames);
        }
        
        /**
         * Tries each suffix in order and returns the first asset that opens, or null if none does.
         */
        private MusicTrack load(String name) {
            for (int i = 0; i < suffixes.length; i++) {
                try {
                    AssetFileDescriptor fd  = AppCtrl.openAssetFd(name + suffixes[i]);
                    if (fd != null) {
                        return  new MusicTrack(this, fd);
                    }
                } catch (Exception e) {
                    // An asset that throws is skipped and the next suffix is tried.
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Clears the remembered track, so resume will not restart it.
         */
        private void stopTrack(int id) {
            lastIndex   =   -1;
            lastVolume  =   -1;
            if (players[id] != null) {
                // stopped is set before pausing so that a pending seek completion does not start
                // playback again.
                players[id].stopped =   true;
                if (players[id].isPlaying()) {
                    players[id].pause();
                }
            }
        }

        private void stopAllTracks() {
            for (int i = 0; i < players.length; i++) {
                stopTrack(i);
            }
        }

        public static boolean isSupported() {
            return   false;
        }

        /**
         * Remembers the request even when it cannot play, so resume can retry it. Returns -1
         * when sound is off, the app is paused or the track is missing. A track that is already
         * playing is left alone.
         */
        public final int play(int id, int count) {
            // Stored before the checks, so a request refused while paused is replayed by resume().
            lastIndex   =   id;
            lastVolume  =   count;
            if (!paused && soundEnabled) {
                if (players[id] != null) {
                    if (!players[id].isPlaying()) {
                        try {
                            // If setting the loops fails, the error is only printed and the id is
                            // still returned.
                            players[id].setLoops(count);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    id  =   -1;
                }
            } else {
                id  =   -1;
            }
            return id;
        }

        public final void release() {
            // players is null after this, so play, stopAll and pause must not be called on this
            // instance again.
            AppCtrl.removeListener(this);
            if (players != null) {
                for (int i = 0; i < players.length; i++) {
                    if (players[i] != null) {
                        players[i].release();
                        players[i]  =   null;
                    }
                }
                players =   null;
            }
        }

        public final void stopAll() {
            stopAllTracks();
        }

        @Override
        public final void resume() {
            // Cleared first, as play() refuses while paused is set.
            paused =   false;
            if (lastIndex > -1) {
                // Replays with the saved count, which play() stores again.
                play(lastIndex, lastVolume);
            }
        }

        @Override
        public final void pause() {
            // Unlike stopTrack, this keeps lastIndex, so that resume restarts the same track
            // with the same count.
            paused  =   true;
            // Pauses every track, not only the one last requested.
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    players[i].stopped  =   true;
                    if (players[i].isPlaying()) {
                        players[i].pause();
                    }
                }
            }
        }
}
