/*
 * Button dialog that shows one TextInputField under the given title; the field's layout goes into
 * the scroll area, and getText returns the field's current text.
 */
package com.jalrorel.game.artofwar2;

public final class LabelView extends ButtonDialog {
	protected TextInputField view = null;

	public LabelView(final String title, String text, final int constraints, final int dpi) {
		setTitle(title);
		view = new TextInputField(null, text, constraints, dpi);
		scrollContent.addView(view.layout);
	}
	
	public final String getText() {
		return view.getText();
	}
}
