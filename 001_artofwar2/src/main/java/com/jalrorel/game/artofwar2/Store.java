/*
 * Wraps an EditText in a form panel whose input type, length limit and layout follow flags2: the
 * low 16 bits pick a field kind and higher bits add modifiers. The constructor checks the length,
 * sets the title and text and attaches a PhoneFieldListener, so each edit calls refresh.
 * applyInputType then builds the InputType bits and a LengthFilter and hands the resulting view to
 * setContent; setFlags reruns it. The phone kind puts the field and a contact button in one
 * horizontal row.
 */
package com.jalrorel.game.artofwar2;

import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Hashtable;
import java.util.Vector;

public final class Store extends PanelBase
{
	protected EditText numberField = new EditText(AppCtrl.activity);
	protected Button browseButton = null;

	protected int maxLength = 0;
	protected int flags2 = 0;
	protected PhoneFieldListener listener = new PhoneFieldListener( this );
	
	public Store(String label, String text, int maxLength, int flags)
	{
		super();
		// maxLength must be at least 1 and the initial text must fit: text "abc" with maxLength 2
		// throws.
		if(maxLength < 1 || (text != null && text.length() > maxLength))
			throw new IllegalArgumentException();
		this.setTitle(label);
		// The text is set before the listener is attached, so the initial value does not trigger
		// refresh.
		this.numberField.setText(text);
		
		this.numberField.addTextChangedListener(listener);
		this.maxLength = maxLength;
		this.flags2 = flags;
		this.applyInputType();
	}

	private void applyInputType()
	{
		View view = numberField;
		// The edit text and the button may still sit in the layout built by an earlier call.
		if(this.browseButton != null && this.browseButton.getParent() instanceof ViewGroup)
		{
			((ViewGroup) this.browseButton.getParent()).removeAllViews();
		}
		// Starts at TYPE_NULL (0); each kind then ORs in its class and variation bits.
		int mode = InputType.TYPE_NULL;
		Vector<InputFilter> filters = new Vector<InputFilter>();
        filters.addElement(new InputFilter.LengthFilter(maxLength));
        
		// Example: flags 0x10003 selects kind 3 here and the password bit below.
		switch(flags2 & 0xFFFF)
		{
		case 0: // TextField.ANY
		    mode |= InputType.TYPE_CLASS_TEXT;
			break;
		case 1: // TextField.EMAILADDR
            mode |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			break;
		case 2: // TextField.NUMERIC
            mode |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
            break;
        case 3: // TextField.PHONENUMBER, with a button to pick a contact
            {
                mode |= InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_URI;
                LinearLayout layout = new LinearLayout(AppCtrl.activity);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.addView(numberField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                // The button is created once and reused, so repeated setFlags calls attach its
                // listener only once.
                if(this.browseButton == null)
                {
                	this.browseButton = new Button(AppCtrl.activity);
                	this.browseButton.setText(" . . . ");
                	this.browseButton.setOnClickListener(this.listener);
                }
                layout.addView(this.browseButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                view = layout;
            }
            break;
        case 4: // TextField.URL
            mode |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
            break;
        case 5: // TextField.DECIMAL
            mode |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
            break;
        default:
            mode |= InputType.TYPE_CLASS_TEXT;
            break;
        }
		
		// The password variation is ORed onto whichever class the kind chose.
		if((flags2 & 0x10000) != 0) // TextField.PASSWORD
		{
		    mode |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
		}

		if((flags2 & 0x20000) != 0) // TextField.UNEDITABLE
		{
            this.numberField.setEnabled(false);
		}
		else
		{
		    // Re-enabling here means that clearing the uneditable bit through setFlags restores
		    // editing.
		    this.numberField.setEnabled(true);
		}
        
        if((flags2 & 0x100000) != 0) // TextField.INITIAL_CAPS_WORD
        {
            mode |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        }

        if((flags2 & 0x200000) != 0) // TextField.INITIAL_CAPS_SENTENCE
        {
            mode |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }
		
		{
            // setFilters needs an array and replaces existing filters, so repeated calls do not
            // pile up length limits.
            InputFilter[] filterArray = new InputFilter[ filters.size() ];
            for(int i = 0; i < filterArray.length; i++)
            {
                filterArray[ i ] = (InputFilter) filters.elementAt(i);
            }
            this.numberField.setFilters( filterArray );
		}
        
		this.numberField.setInputType( mode );

		// Receives either the bare field or, for the phone kind, the row holding it and the
		// button.
		this.setContent( view );
	}

	public final String getTextValue()
	{
		return this.numberField.getText().toString();
	}
	
	public final void setFlags(int f)
	{
		this.flags2 = f;
		this.applyInputType();
	}

	public final int getCount()
	{
		// Returns the whole stored flags value, not a count.
		return this.flags2;
	}

	/**
	 * The anti-tamper table of a choice and command. Its values are not in this tree, so the
	 * table is empty.
	 */
	static Object lookup(Key key, Button2 command)
	{
		return new Hashtable();
	}

}
