/*
 * Builds a dialog layout that fills the screen less a margin: a vertical root holding a scrolling
 * content column above a horizontal row of command buttons. Each added command becomes a button
 * tagged with its menu item, and every button shares one DialogRunnable as its click listener.
 * onShow starts that same runnable on a new top-priority thread and waits in 10 ms steps until
 * dialogReady is set false. onHide cancels the dialog, waits until it stops showing and quits the
 * stored looper. Both lock root, so a show and a hide cannot overlap.
 */
package com.jalrorel.game.artofwar2;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public abstract class ButtonDialog extends Displayable
{
    protected volatile Dialog dialog = null;
    protected ScrollView scrollView = new ScrollView(AppCtrl.context);
    protected LinearLayout root = new LinearLayout(AppCtrl.context);
    protected LinearLayout buttonPanel = new LinearLayout(AppCtrl.context);
    protected LinearLayout scrollContent = new LinearLayout(AppCtrl.context);
    
    protected ContentHost refresher = null;
    
    protected DialogRunnable clickListener = null;
    /**
     * Volatile so that the busy-wait in onShow sees a write made on the dialog thread.
     */
    volatile boolean dialogReady = true;
    /**
     * When not null, onHide quits this looper so that the dialog thread's message loop returns.
     */
    Looper looper = null;

    public ButtonDialog()
    {
        super();
        this.scrollContent.setOrientation(android.widget.LinearLayout.VERTICAL);
        this.scrollView.addView(this.scrollContent);
        this.buttonPanel.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        
        DisplayMetrics m = new DisplayMetrics();
        AppCtrl.context.getWindowManager().getDefaultDisplay().getMetrics(m);
        // A seventh of the screen width is used as the margin on both axes: a 720 px wide screen
        // gives 102, so the root is at least 618 px wide.
        int margin = (m.widthPixels / 7);
        
        this.root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        this.root.setOrientation(android.widget.LinearLayout.VERTICAL);
        this.root.setMinimumWidth(m.widthPixels - margin);
        this.root.setMinimumHeight(m.heightPixels - margin);
        
        // Weight 1.0 gives the scroll area all leftover height, keeping the button row at its
        // wrapped height at the bottom.
        this.root.addView(this.scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        this.root.addView(this.buttonPanel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        this.clickListener = new DialogRunnable(this, this);
    }
    
    @Override
    public void addCommand(MenuItem mi)
    {
        // Locking buttonPanel keeps the child count stable between clamping the index and
        // inserting the button.
        synchronized(this.buttonPanel)
        {
            super.addCommand(mi);
            Button b = new Button(AppCtrl.context);
            b.setTag(mi);
            b.setText(mi.longLabel != null ? mi.longLabel : mi.label);
            b.setOnClickListener(this.clickListener);
            // addView rejects out-of-range indexes, so the position is clamped: -1 becomes 0, and
            // 5 with two buttons present becomes 2, which appends.
            int index = mi.position;
            if(index < 0)
                index = 0;
            else if(index > this.buttonPanel.getChildCount())
                index = this.buttonPanel.getChildCount();
            this.buttonPanel.addView(b, index, new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        }
    }

    @Override
    public final void setTitle(String title)
    {
        super.setTitle(title);
        // The title is already stored by super, so a failure updating a live dialog is only
        // printed, not thrown.
        try
        {
            if(this.dialog != null)
                this.dialog.setTitle(title);
        }
        catch(Exception ex)
        { 
        	ex.printStackTrace(); 
        }
    }

    // Shows the dialog on its own looper thread and waits until it is up
    @Override
    protected final void onShow()
    {
        synchronized(this.root)
        {
            // A new thread and dialog are started only when none is showing, so repeated onShow
            // calls do not stack dialogs.
            if(this.dialog == null || !this.dialog.isShowing())
            {
                // Set before the thread starts so the wait loop below cannot see a stale false and
                // return early.
                this.dialogReady = true;
                Thread t = new Thread(this.clickListener);
                t.setPriority(Thread.MAX_PRIORITY);
                t.start();
                while(this.dialogReady)
                    SystemClock.sleep(10);
            }
        }
    }

    @Override
    protected final void onHide()
    {
        synchronized( this.root )
        {
            if(this.dialog != null)
            {
                this.dialog.cancel();
                while(this.dialog.isShowing())
                    SystemClock.sleep(20);
            }

            // Ending the looper lets the dialog thread leave its message loop.
            if( this.looper != null )
                this.looper.quit();
        }
    }
}
