/*
 * Activity that hands the screen to a GameLoop and forwards lifecycle events to it. The first
 * onStart registers the activity with GameConfig, runs SlideshowBootstrap, makes a new GameLoop
 * the current displayable of DeviceManager and starts it; later starts only clear its pause.
 * onPauseEvent requests a pause, and exit shuts the loop down.
 */
package com.jalrorel.game.artofwar2.battle3;

import com.jalrorel.game.artofwar2.BaseActivity;
import com.jalrorel.game.artofwar2.DeviceManager;

public class GameScreen extends BaseActivity{
    private boolean finished;
    GameLoop game;
    DeviceManager director;

    public GameScreen() {
        finished = false;
        game = null;
        director = null;
    }

    @Override
    public final void onStart() {
        // A failure before game is assigned leaves it null, so the next onStart repeats the whole
        // setup.
        if(game != null) {
            game.clearPause();
        } else {
            GameConfig.setPlatform(this);
            SlideshowBootstrap.bootstrap();

            try {
                director = DeviceManager.getInstance();
                GameLoop gl = game = new GameLoop(this);
                director.setCurrentDisplayable(gl);
                game.start();
            } catch (Exception e) {}
        }
    }

    @Override
    public final void exit(boolean codeExit) {
        // finished makes repeat calls do nothing, so the loop is told to exit only once.
        if(!finished) {
            finished = true;
            if(game != null) {
                game.exitWithUrl((String) null);
                GameConfig.sleep(codeExit ? 5L : 10L);
            }
        }
    }

    @Override
    public final void onPauseEvent() {
        if(game != null) {
            game.requestPause();
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean flag1;
        try {
            // Non-null objects go to GameLoop.registerSession and its result is returned; if that
            // throws, Object identity decides.
            flag1 = (obj == null ? false : GameLoop.registerSession(obj));
        } catch (Exception e) {
            flag1 = super.equals(obj);
        }

        return flag1;
    }

}
