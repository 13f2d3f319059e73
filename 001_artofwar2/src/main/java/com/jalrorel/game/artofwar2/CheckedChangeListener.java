/*
 * Forwards every checked-state change on a compound button to the owning ChoiceGroup's refresh,
 * ignoring which button changed and its new state.
 */
package com.jalrorel.game.artofwar2;

import android.widget.CompoundButton;

final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener
{
    final ChoiceGroup owner;
    
    CheckedChangeListener(ChoiceGroup owner)
    {
        super();
        this.owner = owner;
    }
    
    //OnCheckedChangeListener
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        this.owner.refresh();
    }
}
