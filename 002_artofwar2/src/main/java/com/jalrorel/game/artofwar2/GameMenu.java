package com.jalrorel.game.artofwar2;

/**
 * Menu screen that ignores added buttons and listeners.
 */
public final class GameMenu extends MenuScreen {
    /**
     * No-op.
     */
	@Override
    public final void addButton(Button2 button)
    {
    }

    /**
     * No-op.
     */
	@Override
    public final void setListener(ItemSelectionListener listener)
    {
    }

    static {
        new Button2("", 4, 0);
    }
}
