package com.jalrorel.game.artofwar2.s0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrorel.game.artofwar2.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The game's text entry (GameScreen.showMenuForResult): a phone-number field in a dialog whose
 * button picks a contact. Only the "tell a friend" SMS asks for it, which the settings cannot
 * switch on (README), so the test asks from a thread of its own, as BattleScreen asks from the
 * game's thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi", shadows = TestHost.class)
public class TextEntryTest {

  /** The first view under root that is of the type and, with a text given, shows that text. */
  private static <T extends View> T find(View root, Class<T> type, String text) {
    // The text check casts to TextView, so pass a text only for TextView types. Adding "" turns
    // the CharSequence into a String.
    if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText() + ""))) {
      return type.cast(root);
    }
    // Depth first: the first match in tree order wins.
    for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
      T found = find(((ViewGroup) root).getChildAt(i), type, text);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  @Test
  public void enteredTextComesFromAPickedContact() {
    Play.toMainMenu();
    String[] entered = new String[1];
    // showMenuForResult blocks until a button ends the entry, so it must not run on the test's
    // thread.
    Thread asker = new Thread(() -> entered[0] = Play.game().showMenuForResult());
    asker.start();
    assertTrue(TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null
        && ShadowDialog.getLatestDialog().isShowing(), 5000));
    View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    EditText field = find(root, EditText.class, null);
    // The contacts' part: one phone entry, which the picker returns.
    Uri phone = Uri.parse("content://contacts/phones/1");
    // The resolver answers this URI with a one-row cursor whose "number" column is column 0.
    shadowOf(Play.activity.getContentResolver()).setCursor(phone, new BaseCursor() {
      @Override
      public boolean moveToFirst() {
        return true;
      }

      @Override
      public int getColumnIndex(String column) {
        // Every column but "number" is reported as missing.
        return "number".equals(column) ? 0 : -1;
      }

      @Override
      public String getString(int column) {
        return "5551234";
      }

      @Override
      public void close() {
      }
    });
    // The " . . . " button starts the contact picker for a result.
    find(root, TextView.class, " . . . ").performClick();
    ShadowActivity host = shadowOf(Play.activity);
    assertTrue(TestHost.waitFor(() -> host.peekNextStartedActivityForResult() != null, 5000));
    Intent pick = host.peekNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    // The picked row's URI comes back as the result data and is resolved through the cursor above.
    host.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(phone));
    assertTrue(TestHost.waitFor(() -> "5551234".equals(field.getText() + ""), 5000));
    // This button ends the entry. showMenuForResult then returns the field's text and the asker
    // thread ends.
    find(root, TextView.class, Fonts.textTables[3][2]).performClick();
    assertTrue(TestHost.waitFor(() -> !asker.isAlive(), 5000));
    assertEquals("5551234", entered[0]);
  }
}
