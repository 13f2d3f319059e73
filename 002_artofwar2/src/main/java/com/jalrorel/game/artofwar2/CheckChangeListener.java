package com.jalrorel.game.artofwar2;

import android.widget.CompoundButton;

/**
 * Checkbox state change listener forwarding to owner widget update.
 */
final class CheckChangeListener implements android.widget.CompoundButton.OnCheckedChangeListener {
    CheckChangeListener(Key key)
    {
        owner = key;
    }

    /** Updates the owner when checkbox state changes. */
    public final void onCheckedChanged(
            CompoundButton button,
            boolean isChecked) {
        owner.refresh();
    }

    final Key owner;
}
