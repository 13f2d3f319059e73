package com.jalrorel.game.artofwar2;

/**
 * Callback receiving a panel event.
 */
public interface Callback {
	/**
	 * Called with the panel that received the event.
	 *
	 * @param panelBase the source panel
	 */
	void onEvent(PanelBase panelBase);
}
