/*
 * Keeps a DialogHost's OK button enabled only while its input field holds some non-whitespace
 * text, checking again on every change. The before and after callbacks do nothing.
 */
package com.jalrorel.game.artofwar2;

import android.text.Editable;
import android.text.TextWatcher;

final class InputWatcher implements TextWatcher {
    final DialogHost dialog;

    InputWatcher(final DialogHost dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void afterTextChanged(final Editable s) {
    }

    @Override
    public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // Because of the trim, input of only spaces leaves OK disabled.
        dialog.okButton.setEnabled(dialog.input.getText().toString().trim().length() > 0);
    }
}
