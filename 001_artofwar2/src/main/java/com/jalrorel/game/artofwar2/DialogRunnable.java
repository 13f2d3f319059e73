package com.jalrorel.game.artofwar2;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

/**
 * Builds and runs a ButtonDialog's window on a dedicated looper thread, and forwards button
 * clicks.
 */
final class DialogRunnable implements View.OnClickListener, Runnable
{
    private ButtonDialog owner = null;

    /**
     * The first argument is not kept; only owner is used.
     */
    protected DialogRunnable( ButtonDialog dialog, ButtonDialog owner )
    {
        super();
        this.owner = owner;
    }
    
    //OnClickListener
    public final void onClick(View view)
    {
        // Buttons carry their MenuItem as the tag; clicks on other views are ignored.
        if(view != null && owner.listener != null && (view.getTag() instanceof MenuItem))
            owner.listener.onSelected((MenuItem) view.getTag(), owner);
    }
    
    //Runnable
    public final void run()
    {
        Looper.prepare();
        
        owner.looper = Looper.myLooper();
        if(owner.looper != null)
        {
            owner.dialog = new Dialog(AppCtrl.context);
            owner.dialog.setTitle(owner.title);
            owner.dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            owner.dialog.setCancelable(false);
            owner.dialog.setContentView(owner.root);
            owner.dialog.show();
            ((ButtonDialog) owner).dialogReady = false;
            Looper.loop();
            owner.looper = null;
        }

        // Reached after onHide quits the looper.
        owner.dialog = null;
    }
}
