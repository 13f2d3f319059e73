/*
 * The first resume loads the config, sets up the game, makes a new GameScreen current through
 * DisplayManager and starts it; later resumes only resume that game. pause and stop forward to
 * pauseGame and exitGame, and only once the game exists.
 */
package com.jalrorel.game.artofwar2;

public class aow2 extends BaseActivity {

    GameScreen game = null;
    
    DisplayManager vibrator = null;

    @Override
    public final void resume() {
        if (null != game) {
            game.resumeGame();
        } else {
        	AppConfig.init(this);
        	GameSetup.init();
        	vibrator = DisplayManager.getInstance();
        	game = new GameScreen(this);
        	vibrator.setDisplayable(game);
        	game.startGame();
        }
    }
    
    @Override
    public final void pause() {
    	if (null != game) {
    		game.pauseGame();
    	}
    }
    
    @Override
    public final void stop() {
        if (null != game) {
            game.exitGame((String) null);
        }
    }
}
