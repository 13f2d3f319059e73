/*
 * Button dialog that ignores added commands and listeners; its static block creates one MenuItem
 * when the class loads.
 */
package com.jalrorel.game.artofwar2;

public final class NullBackground extends ButtonDialog {
	@Override
	public final void addCommand(MenuItem cmd) { }
	@Override
	public final void setListener(final ItemSelectionListener l) { }
	static {
		new MenuItem("", 4, 0);
	}
}
