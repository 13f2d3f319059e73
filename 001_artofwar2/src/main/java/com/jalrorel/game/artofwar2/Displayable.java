/*
 * Base for screens that DisplayManager makes current. It holds a title and an item selection
 * listener, and onShow and onHide are empty hooks run as the screen gains or loses that role.
 */
package com.jalrorel.game.artofwar2;

public abstract class Displayable {
	protected String title = null;
	
	protected ItemSelectionListener listener = null;

	/**
	 * @param cmd
	 * @throws NullPointerException if cmd is null
	 */
	public void addCommand(MenuItem cmd) {
		if (cmd == null)
			throw new NullPointerException();
	}
	
	public void setListener(final ItemSelectionListener l) {
		listener = l;
	}

	public Displayable() {
	}

	public void setTitle(final String newTitle) {
		title = newTitle;
	}

	protected void onShow() {
	}

	protected void onHide() {
	}
}
