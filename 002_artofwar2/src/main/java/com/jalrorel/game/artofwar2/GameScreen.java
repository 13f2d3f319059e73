package com.jalrorel.game.artofwar2;

/**
 * Abstract base for custom game screens sized from the shared game view.
 */
public abstract class GameScreen extends Screen {
	/**
	 * Key/value pairs searched by {@link #lookupSize(int)}.
	 */
	static int[][] sizeTable = {};
	/**
	 * Name of the MIDlet-Name attribute.
	 */
	public static Object MIDLET_NAME_KEY = "MIDlet-Name";

	/**
	 * Creates a new game screen and passes -1, -1 to the shared game view.
	 */
	protected GameScreen()
	{
		AppCtrl.gameView.setSize(-1, -1);
	}

	/**
	 * {@inheritDoc}
	 * <p>Synchronizes screen dimensions from the game view and triggers an update.
	 */
	@Override
	protected final void onActivate()
	{
		if ((width !=
				AppCtrl.gameView.width) ||
				(height !=
				AppCtrl.gameView.height))
		{
			width =
			AppCtrl.gameView.width;
			height =
			AppCtrl.gameView.height;
			setSize(width, height);
		}
		onUpdate();
	}

	/**
	 * {@inheritDoc}
	 * <p>Delegates to {@link #onPause()}.
	 */
	@Override
	protected final void onDeactivate()
	{
		onPause();
	}

    /**
     * Called when the pointer (touch/mouse) is pressed at the given screen coordinates.
     *
     * @param x horizontal pixel coordinate
     * @param y vertical pixel coordinate
     */
    protected void onPointerPressed(int x, int y) {}

	/**
	 * Called when the pointer (touch/mouse) is released at the given screen coordinates.
	 *
	 * @param x horizontal pixel coordinate
	 * @param y vertical pixel coordinate
	 */
	protected void onPointerReleased(int x, int y) {}

	/**
	 * Called when the pointer is dragged to the given screen coordinates.
	 *
	 * @param x horizontal pixel coordinate
	 * @param y vertical pixel coordinate
	 */
	protected void onPointerDragged(int x, int y) {}

	/**
	 * Called when a hardware key is pressed.
	 *
	 * @param keyCode the platform key code
	 */
	protected void onKeyPressed(int keyCode) {}

	/**
	 * Called when a hardware key is released.
	 *
	 * @param keyCode the platform key code
	 */
	protected void onKeyReleased(int keyCode) {}

    /**
     * Called when the screen is activated.
     */
    protected void onUpdate() {}

    /**
     * Called when the screen is deactivated.
     */
    protected void onPause() {}

	/**
	 * Draws the screen content.
	 *
	 * @param g the graphics context to render into
	 */
	protected abstract void paint(Graphics g);

    /**
     * Returns the value stored for the given key in the size table.
     * @param key key to look up
     * @return the stored value, or 0 if the key is absent
     */
    public final int lookupSize(int key)
    {
        int idx = 0; while (idx < sizeTable.length) {
			if (sizeTable[idx][0] == key)
            {
                return sizeTable[idx][1];
            }
			idx += 1;
        }
        return 0;
    }

    /**
     * Registers this game screen with the game view, if there is one.
     */
	public final void register()
	{
		if (AppCtrl.gameView != null)
		{
			AppCtrl.gameView.setScreen(this);
		}
	}

	/** Returns the cached viewport width in pixels. */
	public final int getWidth()
	{
		return width;
	}

	/** Returns the cached viewport height in pixels. */
	public final int getHeight()
	{
		return height;
	}
}
