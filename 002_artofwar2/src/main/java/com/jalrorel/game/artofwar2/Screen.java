package com.jalrorel.game.artofwar2;

/**
 * Abstract base class for all game screens with lifecycle management
 */
public abstract class Screen {
    /**
     * Display title for the screen.
     */
    protected String title = null;
    /**
     * Listener set via {@link #setListener(ItemSelectionListener)}.
     */
    protected ItemSelectionListener listener = null;
    /**
     * Current screen width in pixels.
     */
    protected int width = 0;
    /**
     * Current screen height in pixels.
     */
    protected int height = 0;
    /**
     * Whether the screen is currently active and visible.
     */
    protected boolean visible = false;
    private static Object cachedValue = null;
    public static Object sharedValue = null;

    /** Sets the screen title. */
    public void setTitle(String newTitle)
    {
        title = newTitle;
    }

    /** Adds a button entry to this screen (base requires non-null). */
    public void addButton(Button2 button) {
        if (button == null) {
            throw new NullPointerException();
        }
    }

    /** Sets the listener of this screen. */
    public void setListener(ItemSelectionListener listener)
    {
        this.listener = listener;
    }

    /** Handles an exception during screen operation. */
    public void onError(Exception error) {
        error.printStackTrace();
    }

    /** Sets the visibility flag and triggers activation/deactivation. */
    protected final void setVisible(boolean newVisible)
    {
        if (newVisible != visible)
        {
            visible = newVisible;
            if (visible)
            {
                onActivate();
            }
            else
            {
                onDeactivate();
            }
        }
    }

    /** Updates the screen dimensions. */
    protected void setSize(int w, int h)
    {
        width = w;
        height = h;
    }

    /**
     * Returns the cached value if the key is the shared value; otherwise caches the key
     * and returns the shared value, or the key itself when no shared value is set.
     */
    public static Object cacheValue(Object fastKey) {
        if (fastKey == sharedValue) {
            return Screen.cachedValue;
        }
        Screen.cachedValue = fastKey;
        return (Screen.sharedValue == null) ?
            Screen.cachedValue :
            Screen.sharedValue;
    }

    /** Passes the value to {@link #cacheValue(Object)} and returns the cached value. */
    public final Object getCachedValue(Object fastKey) {
        cacheValue(fastKey);
        return Screen.cachedValue;
    }

    /** Called when the screen becomes visible. Subclasses override for activation logic. */
    protected void onActivate() {
    }

    /** Called when the screen is hidden. Subclasses override for cleanup. */
    protected void onDeactivate() {
    }
}
