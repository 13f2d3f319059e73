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

/** The music asset plays through MediaPlayer while the sound option is on, and stops when off. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi", shadows = TestHost.class)
public class SoundTest {

  @Test
  public void musicFollowsTheSoundOption() {
    List<MediaPlayer> players = new ArrayList<>();
    // The host decodes no media: each source is a two-second sound.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    // Records every player made, so the test can check that only one exists.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    Play.toMainMenu();
    assertTrue(TestHost.waitFor(() -> players.size() == 1 && players.get(0).isPlaying(), 3000));
    Play.choose(1);
    Play.choose(0);
    // The sound is paused, not released, and turning it on again resumes that same player.
    assertEquals(State.PAUSED, shadowOf(players.get(0)).getState());
    Play.choose(0);
    assertTrue(TestHost.waitFor(() -> players.get(0).isPlaying(), 3000));
  }
}
