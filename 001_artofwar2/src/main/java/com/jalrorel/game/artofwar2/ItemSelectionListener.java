/*
 * Callback contract taking a Button2 item and a Screen.
 */
package com.jalrorel.game.artofwar2;

public interface ItemSelectionListener
{
	void commandAction( Button2 item, Screen displayable );
}
