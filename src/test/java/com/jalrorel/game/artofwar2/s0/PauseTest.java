package com.jalrorel.game.artofwar2.s0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.jalrorel.game.artofwar2.TestHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/**
 * In a battle, onPause/onStop park the game loop and let its music go; onStart/onResume bring new
 * music and the pause menu, whose Resume goes on with the battle where it was.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi", shadows = TestHost.class)
public class PauseTest {

  @Test
  public void pauseParksTheBattleAndResumeGoesOn() {
    List<MediaPlayer> players = new ArrayList<>();
    // Every source reports a length of 2000 ms, so the game's players can be prepared and started.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    // Every player the game makes is kept, to check the first is released and a second made.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    Play.toBattle();
    Play.toBackground();
    // The loop has taken the pause and waits in it.
    assertTrue(TestHost.waitFor(() -> !GameScreen.pauseRequested && GameScreen.resumeRequested,
        3000));
    // Going to the background released the battle's first player.
    assertEquals(State.END, shadowOf(players.get(0)).getState());
    int time = Play.game().frameCounter;
    int col = Play.screen().cursorCol;
    // A second of host time with the frame counter unchanged shows the loop is parked.
    TestHost.run(1000);
    assertEquals(time, Play.game().frameCounter);

    Play.toForeground();
    // Coming back makes a second player and starts it.
    assertTrue(TestHost.waitFor(() -> players.size() == 2 && players.get(1).isPlaying(), 3000));
    // State 1 is the pause menu.
    assertEquals(1, Play.screen().currentState);
    // Item 0 is Resume.
    Play.choose(0);
    assertTrue(TestHost.waitFor(() -> Play.game().gameState == 1
        && Play.game().frameCounter > time, 3000));
    // Fewer than 20 frames have passed since the pause, so the battle went on from where it
    // stopped.
    assertTrue(Play.game().frameCounter < time + 20);
    // The view's cursor column is kept across the pause.
    assertEquals(col, Play.screen().cursorCol);
  }
}
