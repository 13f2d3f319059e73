package com.jalrorel.game.artofwar2;

import android.app.Dialog;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Base menu UI shown in a dialog with a scrollable content area and a button bar.
 */
public abstract class MenuScreen extends Screen {
    /**
     * Array of three empty strings.
     */
    public static final String[] EMPTY_STRINGS = new String[]{"", "", ""};
    /**
     * Modal dialog instance, null when dismissed
     */
    protected volatile Dialog dialog = null;
    /**
     * Scrollable container for the content layout
     */
    protected ScrollView scrollView = new ScrollView(AppCtrl.activity);
    /**
     * Root content layout for the dialog
     */
    protected LinearLayout dialogContent = new LinearLayout(AppCtrl.activity);
    /**
     * Horizontal button bar below the scroll view
     */
    protected LinearLayout buttonBar = new LinearLayout(AppCtrl.activity);
    /**
     * Vertical layout inside the scroll view
     */
    protected LinearLayout contentLayout = new LinearLayout(AppCtrl.activity);
    /**
     * Click listener attached to the buttons of the button bar.
     */
    protected ClickHandler clickHandler;
    /**
     * Optional callback.
     */
    protected Callback listener2 = null;
    /**
     * Set while the dialog is being created and shown on the UI thread.
     */
    volatile boolean waitingForShow = true;

    /**
     * Initializes the menu layout structure: the scroll view with its
     * content layout above the button bar.
     */
    public MenuScreen() {
        clickHandler = null;

        contentLayout.setOrientation(
                LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);
        buttonBar.setOrientation(
            LinearLayout.HORIZONTAL);

        DisplayMetrics metrics = new DisplayMetrics();
        AppCtrl.activity.getWindowManager()
            .getDefaultDisplay().getMetrics(metrics);
        int margin = metrics.widthPixels / 7;

        dialogContent.setLayoutParams(
            new LinearLayout.LayoutParams(-1, -1));
        dialogContent.setOrientation(
            LinearLayout.VERTICAL);
        dialogContent.setMinimumWidth(
            metrics.widthPixels - margin);
        dialogContent.setMinimumHeight(
            metrics.heightPixels - margin);
        dialogContent.addView(scrollView,
            new LinearLayout.LayoutParams(
                -1, -2, 1.0F));
        dialogContent.addView(buttonBar,
            new LinearLayout.LayoutParams(-1, -2));
        clickHandler = new ClickHandler(this, this);
    }

    /** Shows the dialog on the UI thread and waits until visible. */
    private final void showDialogAndWait() {
        waitingForShow = true;
        AppCtrl.activity.runOnUiThread(
            new ShowDialogTask(this));
        while (waitingForShow) {
            SystemClock.sleep(20L);
        }
    }

    /** Dismisses the dialog on the UI thread and waits until removed. */
    private final void dismissDialogAndWait() {
        AppCtrl.activity.runOnUiThread(
            new DismissDialogTask(this));
        while (dialog != null) {
            SystemClock.sleep(20L);
        }
    }

    /** {@inheritDoc}
        <p>Shows the dialog if not currently visible. */
    @Override
    protected final void onActivate() {
        synchronized (dialogContent) {
            if (dialog == null
                || !dialog.isShowing()) {
                showDialogAndWait();
            }
        }
    }

    /** {@inheritDoc}
        <p>Also adds a matching widget to the button bar, clamping the insert position. */
    @Override
    public void addButton(Button2 button) {
        synchronized (buttonBar) {
            super.addButton(button);
            Button btn = new Button(
                AppCtrl.activity);
            btn.setTag(button);
            btn.setText(
                (button.longLabel != null) ? button.longLabel :
                button.label);
            btn.setOnClickListener(
                clickHandler);
            int pos = button.priority;
            if (pos < 0) {
                pos = 0;
            } else if (pos >
                    buttonBar.getChildCount()) {
                pos = buttonBar.getChildCount();
            }
            buttonBar.addView(btn, pos,
                new LinearLayout.LayoutParams(
                    -2, -2, 1.0F));
        }
    }

    /** {@inheritDoc}
        <p>Also updates the live dialog title bar if visible. */
    @Override
    public final void setTitle(String title) {
        super.setTitle(title);
        try {
            if (dialog != null) {
                dialog.setTitle(title);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** {@inheritDoc}
        <p>Dismisses the dialog if visible. */
    @Override
    protected final void onDeactivate() {
        synchronized (dialogContent) {
            if (dialog != null) {
                dismissDialogAndWait();
            }
        }
    }

}
