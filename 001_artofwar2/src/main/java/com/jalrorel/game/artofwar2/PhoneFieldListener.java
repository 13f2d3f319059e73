package com.jalrorel.game.artofwar2;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Bridges a Store's text edits and its contact-picker button back to that field.
 */
final class PhoneFieldListener implements TextWatcher, View.OnClickListener
{
	final Store dialog;
	
	PhoneFieldListener(Store phoneField)
	{
		this.dialog = phoneField;		
	}
	
    public final void afterTextChanged(Editable s)
    {
		// Every edit, including text set from the contact picker, reaches the parent form through
		// refresh.
		this.dialog.refresh();
	}

    public final void  beforeTextChanged(CharSequence s, int start, int count, int after)
    {
	}

    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
	}

	//OnClickListener
	public final void onClick(View v)
	{
		// The picker is waited for off the UI thread, which delivers its result; ContactPickTask
		// writes the picked number into the field.
		if(v == dialog.browseButton)
		{
			new ContactPickTask(this).execute();
		}
	}
}
