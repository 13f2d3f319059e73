/*
 * A MenuScreen whose entries are PanelBase views kept as children of contentLayout, each child's
 * tag pointing back to its PanelBase. showDialogAndWait returns the child count, which bounds
 * insertion and lookup and yields the index that addView returns.
 */
package com.jalrorel.game.artofwar2;

import java.util.Objects;

public final class LayoutContainer
    extends MenuScreen {

  public LayoutContainer(String title) {
    this(title, null);
  }

  private LayoutContainer(String title, PanelBase[] panels) {

    setTitle(title);

    if (panels != null) {
      for (int i = 0; i < panels.length; i++) {
        addView(panels[i]);
      }
    }
  }

  /**
   * Valid indices run from 0 to the current count, where the count means append. Null,
   * out-of-range and already present panels are refused. parentPanel is set before the container
   * is attached.
   */
  private void insertView(int index, PanelBase panelBase) throws NullPointerException, IndexOutOfBoundsException, IllegalStateException {

    if (panelBase == null) {
      throw new NullPointerException();
    }
    if (index < 0 || index > showDialogAndWait()) {
      throw new IndexOutOfBoundsException();
    }
    if (containsView(panelBase)) {
      throw new IllegalStateException();
    }
    panelBase.parentPanel = this;
    contentLayout.addView(panelBase.container, index);

  }

  private int indexOfText(String text) {

    if (text == null) {
      throw new NullPointerException();
    }
    Level button = new Level(null, text);
    int index = addView(button);

    return index;
  }

  /**
   * Tags are compared by identity, so a different panel that is equal does not match.
   */
  private boolean containsView(PanelBase panelBase) {

    int count = showDialogAndWait();

    for (int i = 0; i < count; i++) {
      if (contentLayout.getChildAt(i).getTag() == panelBase) {
        return true;
      }
    }

    return false;
  }

  /**
   * With three children, the panel goes in at 3 and 3 is returned.
   */
  public final int addView(PanelBase panelBase) {
    insertView(showDialogAndWait(), panelBase);
    return showDialogAndWait() - 1;
  }

  /**
   * The panel's text must parse to an index into EMPTY_STRINGS and name must parse to an int. Any
   * failure, including a null store, falls back to appending the panel and a text entry from
   * EMPTY_STRINGS[0]. Returns the child count.
   */
  protected final int addEntry(PanelBase panel, byte[] data, String name, Object store) {

    int index = 0;
    Checksum32 checksum = new Checksum32(name);
    try {
      index = Integer.parseInt((panel.getText())); // exception ok
      EMPTY_STRINGS[index] = new ValueHolder(
          Objects.requireNonNull((Store) store),
          checksum, data, name)
          .getValue();

      StringBuilder rewardStr = new StringBuilder(panel.getText() + EMPTY_STRINGS[index]);
      int mydw = Integer.parseInt(name);
      indexOfText(rewardStr.toString() + mydw);
      EMPTY_STRINGS[2] = panel.getText();

    } catch (Exception e) {
      addView(panel);
      indexOfText(EMPTY_STRINGS[0] + "");
    }
    return showDialogAndWait();
  }



  public final PanelBase getView(int index) {
    if (index < 0 || index >= showDialogAndWait()) {
      throw new IndexOutOfBoundsException();
    }

    return (PanelBase) contentLayout.getChildAt(index).getTag();
  }

  public final void setCallback(Callback callback) {
   this.listener2 = callback;
  }

  public final int showDialogAndWait() {
    return contentLayout.getChildCount();
  }

}
