/*
 * Base for form controls: each field owns a vertical container holding an optional label at index
 * 0 followed by a single content view. setLabel inserts or removes the label, setContentView
 * replaces the slot after it, and setGravityFlags turns alignment bits into Android gravity on
 * every text child. refresh reports a change to the parent dialog's ContentHost, when both exist.
 */
package com.jalrorel.game.artofwar2;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

// Fields are the controls that can be added to a form and arranged vertically
public abstract class FormField
{
	protected LinearLayout container = new LinearLayout(AppCtrl.context);
	protected TextView label = new TextView(AppCtrl.context);

	protected int flags = 0;
	
	protected int gravity = 0;
	
	protected ButtonDialog parent = null;
	
	protected FormField()
	{
		super( );
		new Vector<View>();
		// The tag lets code holding only the container view get back to this field.
		this.container.setTag( this );
		this.container.setOrientation(android.widget.LinearLayout.VERTICAL);
		this.container.setGravity(android.view.Gravity.TOP);
		this.container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		this.label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// flags is 0 at this point, so gravity starts as 0.
		this.setGravityFlags(this.flags);
	}
	
	protected final void setContentView(View child)
	{
		// The content slot is index 1 when the label is first, otherwise 0.
		int contentPosition = (this.container.getChildAt(0) == label ? 1 : 0);
		// When exactly one view follows the label slot it is the current content: kept if it is
		// the same view, otherwise removed. Example: label plus old content gives 2 children, so
		// index 1 is removed and the new view is added at 1.
		if(this.container.getChildCount() == contentPosition + 1)
		{
			if(this.container.getChildAt(contentPosition) == child)
				return;
			else
				this.container.removeViewAt(contentPosition);
		}
		this.container.addView(child, contentPosition);
	}

	/**
	 * Sets the label for this FormField. 
	 * @param str
	 */
	public final void setLabel(String str)
	{
	    // Labels are refused when the parent is a NullBackground.
	    if(this.parent != null && this.parent instanceof NullBackground)
	        throw new IllegalStateException();
	    
		this.label.setText(str);
		
        // A null label removes the label view from index 0; a non-null one inserts it there if
        // absent.
        if(str == null && this.container.getChildAt(0) == this.label)
      	  this.container.removeViewAt(0);
        else if(str != null && this.container.getChildAt(0) != this.label)
      	  this.container.addView(this.label, 0);
	}

	/**
	 * Notifies the parent's content host that this field changed.
	 */  
	public final void refresh()
	{
		if(this.parent != null && this.parent.refresher != null)
		    this.parent.refresher.fieldChanged( this );
	}
 	
	// Maps alignment flags (1, 2, 3 horizontal; 0x10, 0x20, 0x30 vertical) to Android gravity
	public final void setGravityFlags( int f )
	{
		this.flags = f; 
		
		this.gravity = 0;
		// The first matching bit wins on each axis: 0x21 gives LEFT from bit 1 and BOTTOM from bit
		// 0x20.
		if ( (f & 1) != 0 )
			this.gravity |= android.view.Gravity.LEFT;
		else if ( (f & 2) != 0 )
			this.gravity |= android.view.Gravity.RIGHT;
		else if ( (f & 3) != 0 )
			this.gravity |= android.view.Gravity.CENTER_HORIZONTAL;
		
		if ( (f & 0x10) != 0 )
			this.gravity |= android.view.Gravity.TOP;
		else if ( (f & 0x20) != 0 )
			this.gravity |= android.view.Gravity.BOTTOM;
		else if ( (f & 0x30) != 0 )
			this.gravity |= android.view.Gravity.CENTER_VERTICAL;
		
		// Applies to every TextView child, both the label and content such as an EditText.
		int contentEndId = this.container.getChildCount();
		for(int i = 0; i < contentEndId; i++)
		{
			View view = this.container.getChildAt(i); 
			if(view != null && view instanceof TextView)
				((TextView) view).setGravity(this.gravity);
		}
	}
}
