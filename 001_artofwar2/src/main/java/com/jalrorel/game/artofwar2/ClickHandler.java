package com.jalrorel.game.artofwar2;

import android.view.View;

/**
 * Forwards a MenuScreen's button clicks to its listener.
 */
final class ClickHandler implements View.OnClickListener
{
    private MenuScreen owner = null;

    /**
     * The first argument is not kept; only owner is used.
     */
    protected ClickHandler( MenuScreen dialog, MenuScreen owner )
    {
        super();
        this.owner = owner;
    }
    
    //OnClickListener
    public final void onClick(View view)
    {
        // Buttons carry their Button2 as the tag; clicks on other views are ignored.
        if(view != null && owner.listener != null && (view.getTag() instanceof Button2))
            owner.listener.commandAction((Button2) view.getTag(), owner);
    }
}
