/*
 * Lets the user pick a phone contact and copies its number into the owning dialog's number field.
 * doInBackground runs the picker through the blocking AppCtrl.launchForResult and reads the
 * "number" column of the first row at the returned URI. onPostExecute sets the text only when a
 * number was found.
 */
package com.jalrorel.game.artofwar2;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.Contacts;

final class ContactPickTask
    extends AsyncTask {

  final PhoneFieldListener owner;

  ContactPickTask(PhoneFieldListener listener) {
    super();
    owner = listener;
  }

  @Override
  protected final Object doInBackground(Object[] params) {

    String number = null;

    try {

      Intent i =
          AppCtrl
              .launchForResult(new Intent(Intent.ACTION_PICK,
                  Contacts.Phones.CONTENT_URI));

      // launchForResult gives null for a cancelled pick, which leaves number null.
      if (i != null) {
        Cursor cursor =
            AppCtrl.activity
                .getContentResolver()
                .query(i.getData(), null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
          int idx = cursor.getColumnIndex("number");
          number = cursor.getString(idx);
        } else
          number = null;
        cursor.close();
      } else {
        number = null;
      }
    } catch (Exception e) {

      e.printStackTrace();
    }

    return number;
  }

  @Override
  protected final void onPostExecute(Object result) {

    if (result != null) {
      try {
        owner.dialog.numberField.setText((String) result);
      } catch (Exception e) {
      }

    }
  }

}
