package com.jalrorel.game.artofwar2;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Bridges a TextInputField's text edits and its contact-picker button back to that field.
 */
final class PhoneFieldListener implements TextWatcher, View.OnClickListener
{
	final TextInputField inputField;
	
	PhoneFieldListener(TextInputField phoneField)
	{
		this.inputField = phoneField;		
	}
	
    public final void afterTextChanged(Editable s)
    {
		// Every edit, including text set from the contact picker, reaches the parent form through
		// refresh.
		this.inputField.refresh();
	}

    public final void  beforeTextChanged(CharSequence s, int start, int count, int after)
    {
	}

    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
	}

	//OnClickListener
    @SuppressWarnings("deprecation")
	public final void onClick(View v)
	{
		// Locks on the EditText so that filling in a picked number does not interleave with other
		// code holding the same lock.
		synchronized(inputField.editText)
		{
			if(v == inputField.browseButton)
			{
				try
				{
					Intent intent = new Intent(Intent.ACTION_PICK, android.provider.Contacts.Phones.CONTENT_URI);
					// Blocks until the picker returns; null means nothing was picked.
					intent = AppCtrl.getActivityResult( intent );
					if(intent != null)
					{
						ContentResolver cr = AppCtrl.context.getContentResolver();
						Cursor cur = cr.query(intent.getData(), null, null, null, null);
						if(cur != null)
						{
							if(cur.moveToFirst())
							{
								inputField.editText.setText( cur.getString(cur.getColumnIndex(android.provider.Contacts.Phones.NUMBER)) );
							}
						}
						cur.close();
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}
}
