package com.jalrorel.game.artofwar2.s0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalrorel.game.artofwar2.TestHost;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The shell's rules that the start rests on, with the wrapper up and the game's main object made
 * but not started (its view is given no surface). The files are the tests' own assets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi", shadows = TestHost.class)
public class ShellTest {

  @Before
  public void wrapperUp() {
    Play.wrapperUp();
  }

  @Test
  public void settingsPrefixSelectsTaggedOrLeadingUntaggedKeys() throws IOException {
    // Cleared so that keys from earlier loads cannot answer.
    GameConfig.settings.clear();
    // With a prefix, only keys tagged for it are read. Untagged A is not.
    GameConfig.loadSettings("/tsettings", true, "SO");
    assertEquals("3", GameConfig.getSetting("T1_C"));
    assertNull(GameConfig.getSetting("T2_DXX"));
    assertNull(GameConfig.getSetting("A"));

    // With no prefix, the untagged keys at the head of the file are read.
    GameConfig.loadSettings("/tsettings", true, "");
    assertEquals("1", GameConfig.getSetting("A"));
    // Untagged keys are read only up to the first tagged one.
    assertNull(GameConfig.getSetting("E"));
    // A JADPRP- value is answered from the application's properties.
    assertEquals("Example Games", GameConfig.getSetting("B"));
  }

  @Test
  public void bitmapFontMetricsGiveWidthsAndHeight() {
    // The bitmap font is used, not the system one.
    FontSettings.useSystemFont = false;
    FontSettings font = FontSettings.load("/tf", 0, 1);
    // The height is 8 and the widest glyph is 6.
    assertEquals(8, font.height());
    assertEquals(6, font.maxGlyphWidth);
    // Each glyph advances by its width plus the spacing 1; a space by the first width - 2 + 1.
    assertEquals(5 + 3 + 7, font.measure("a b"));
    // A font whose first page is missing is none.
    assertNull(FontSettings.load("/no-such-font", 0, 1));
  }
}
