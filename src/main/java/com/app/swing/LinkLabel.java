/*
 * Label that shows fixed text plus a link part rendered as HTML. While the mouse is over it, the
 * link part switches to a hover variant and the cursor becomes a hand. A click becomes a "click"
 * ActionEvent sent to each registered listener. setText replaces only the fixed part and keeps
 * whichever link variant is showing.
 */
package com.app.swing;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;

public class LinkLabel extends JLabel {
  public static final String LINK_SUFFIX = ".link";

  /**
   * A HashSet, so adding the same listener twice has no effect and the notification order is
   * unspecified.
   */
  private final Set<ActionListener> listeners = new HashSet<ActionListener>(1);

  private String text;
  private String normalText;
  private String hoverText;
  /**
   * Remembers which link variant is shown, so setText can rebuild the HTML without resetting the
   * hover state.
   */
  private String currentText;

  public LinkLabel(String text, final String linkText, final String linkHoverText) {
    setName(getName() + LINK_SUFFIX);

    LocaleSettings.applyOrientation(this);

    this.text = text;
    showText(linkText);

    normalText = linkText;
    hoverText = linkHoverText;

    addMouseListener(new MouseAdapter() {
      private Cursor previousCursor;

      @Override
      public void mouseClicked(MouseEvent e) {
        for (ActionListener listener : listeners) {
          listener.actionPerformed(
                  new ActionEvent(LinkLabel.this, 0, "click"));
        }
      }

      @Override
      public void mouseEntered(MouseEvent e) {
        showText(hoverText);
        // The cursor in use on entry is saved, so that on exit it is restored rather than reset to
        // the default.
        previousCursor = getCursor();
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      }

      @Override
      public void mouseExited(MouseEvent e) {
        showText(normalText);
        setCursor(previousCursor);
      }
    });
  }

  private void showText(String newText) {
    currentText = newText;
    super.setText(HtmlUtil.styledHtml(text, newText));
  }

  @Override
  public void setText(String text) {
    this.text = text;
    showText(currentText);
  }


  public void bindAction(final Action action) {
    setName((String) action.getValue(Action.NAME));
    setIcon((Icon) action.getValue(Action.SMALL_ICON));
    // Action extends ActionListener, so the action itself is registered and runs on each click.
    addActionListener((ActionListener) action);
  }

  public void addActionListener(ActionListener listener) {
    listeners.add(listener);
  }

  /**
   * Returns the live set, so callers can add or remove listeners through it.
   */
  public Set<ActionListener> getActionListeners() {
    return listeners;
  }
}
