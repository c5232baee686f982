/*
 * Builds a Swing dialog with an optional icon column, a bold wrapped title, subclass-supplied
 * content and an OK/Cancel bar, and manages showing and closing it. init creates the JDialog, lays
 * out the content, then packs, orients and centers it. Subclasses supply the title and may
 * override the content, the button texts and the OK/Cancel handlers. When construction skips init,
 * the dialog is built on first use. close disposes it and clears the field, so the next show
 * builds a fresh one through ensureCreated. An async show attaches a one-shot window listener that
 * reports closure to a callback.
 */
package com.app.swing;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import com.jalnedor.common.Foundation;
import com.jalnedor.resources.ResourceManager;
import com.store.platform.OperatingSystem;
import jni.com.garvivel.os.NativeUtils;

public abstract class BaseDialog {
  private static final ResourceManager resources = Foundation.RESOURCES;

  /**
   * Taken from a fresh JPanel so that titles derive from the look and feel's default panel font;
   * it is read once, when the class loads.
   */
  protected static Font defaultFont = new JPanel().getFont();

  /**
   * Null before init and after close; the methods that touch it either check for null or call
   * ensureCreated first.
   */
  protected JDialog dialog;
  /**
   * Applied to the dialog on each show, so changing it affects only later shows.
   */
  private boolean alwaysOnTop;

  private Window owner;

  private ImageIcon icon;
  private JButton defaultButton;

  protected BaseDialog() {
    this(true);
  }

  protected BaseDialog(boolean initialize) {
    this(initialize, null);
  }

  /**
   * With create false the dialog is not built here but on the first show or addCloseListener,
   * which lets a subclass finish its own setup first.
   */
  protected BaseDialog(boolean create, JFrame owner) {
    this.owner = owner;
    if (create) {
      init();
    }
  }

  /**
   * Order matters: layoutContent adds to the dialog created here, and finish packs before
   * centering because centerOver uses the packed size.
   */
  protected void init() {
    createDialog();
    layoutContent();
    finish();
  }

  /**
   * The keystroke itself is the action-map key, so binding the same key again replaces the earlier
   * action. The focused-window map makes it fire whichever child has focus.
   */
  protected void bindKey(int keyCode, int modifiers, Action action) {
    KeyStroke keyStroke = KeyStroke.getKeyStroke(keyCode, modifiers, false);

    dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(keyStroke, keyStroke);
    dialog.getRootPane().getActionMap().put(keyStroke, action);
  }

  public void show(boolean modal) {
    showInternal(modal, null);
  }

  /**
   * Forces creation so the listener has a dialog to attach to; the listener goes away with the
   * dialog when close discards it.
   */
  public void addCloseListener(WindowListener listener) {
    ensureCreated();
    dialog.addWindowListener(listener);
  }

  public void ensureCreated() {
    if (dialog == null) {
      init();
    }
  }

  public void removeCloseListener(WindowListener listener) {
    if (dialog != null) {
      dialog.removeWindowListener(listener);
    }
  }

  public synchronized boolean isShowing() {
    return dialog != null && dialog.isVisible();
  }

  public void showAsync(CloseCallback<? extends BaseDialog> listener) {
    assert listener != null;
    showInternal(false, listener);
  }

  /**
   * A dialog that is already visible is only focused, so repeated calls neither stack windows nor
   * change modality.
   */
  protected synchronized void showInternal(boolean modal,
                                           CloseCallback<? extends BaseDialog> closeListener) {
    if (dialog != null && dialog.isVisible()) {
      dialog.requestFocus();
      return;
    }

    ensureCreated();
    // With a callback the dialog is forced non-modal, so setVisible returns at once and the
    // callback runs later from windowClosed.
    if (closeListener != null) {
      dialog.setModal(false);
      dialog.addWindowListener(new CloseListener(closeListener));
    } else {
      dialog.setModal(modal);
    }
    dialog.setAlwaysOnTop(alwaysOnTop);
    dialog.setVisible(true);
  }

  /**
   * Clearing the field makes the next show rebuild the dialog, its content and its key bindings
   * from scratch.
   */
  public void close() {
    if (dialog != null) {
      dialog.setVisible(false);
      dialog.dispose();
      dialog = null;
    }
  }

  protected void createDialog() {
    dialog = new JDialog(owner);
    if (UiUtils.isScreenshotMode()) {
      dialog.setUndecorated(true);
    }
    dialog.setResizable(false);
    // Disposing on the window's close button makes windowClosed fire, which the async close
    // listener depends on.
    dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
  }

  public ImageIcon getIcon() {
    return icon;
  }

  public void setIcon(ImageIcon icon) {
    this.icon = icon;
  }

  protected abstract String getTitle();

  protected JComponent createContent() {
    return new JPanel();
  }

  protected void onOk() {
    close();
  }

  protected void onCancel() {
    close();
  }

  protected String getOkText() {
    return resources.getString("general.ok");
  }

  protected String getCancelText() {
    return resources.getString("general.cancel");
  }

  /**
   * OK becomes the default button, which binds Enter to onOk; Escape is bound to the cancel
   * action.
   */
  protected JComponent createButtonPanel() {
    JButton ok = new JButton();
    ok.setAction(new AbstractAction(getOkText()) {
      @Override
      public void actionPerformed(ActionEvent e) {
        onOk();
      }
    });

    setDefaultButton(ok);

    AbstractAction cancelAction = new AbstractAction(getCancelText()) {
      @Override
      public void actionPerformed(ActionEvent e) {
        onCancel();
      }
    };

    JButton cancel = new JButton(cancelAction);
    bindKey(KeyEvent.VK_ESCAPE, 0, cancelAction);

    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));

    // On macOS Cancel comes before OK, which leaves OK at the trailing edge; elsewhere OK comes
    // first.
    if (NativeUtils.getSystemFamily() == OperatingSystem.MacOS) {
      buttonPanel.add(cancel);
      buttonPanel.add(ok);
    } else {
      buttonPanel.add(ok);
      buttonPanel.add(cancel);
    }

    return buttonPanel;
  }

  protected void layoutContent() {
    JPanel contentPanel = new JPanel(new GridBagLayout());
    contentPanel.setOpaque(false);
    contentPanel.setName("dialog");

    dialog.setContentPane(contentPanel);

    // Icon, first column
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.weightx = 0;
    constraints.weighty = 1;
    constraints.gridwidth = 1;
    // The icon spans two rows, so the title and the content both sit to its right; the PAGE_START
    // anchor keeps it at the top.
    constraints.gridheight = 2;
    constraints.fill = GridBagConstraints.NONE;
    constraints.insets = new Insets(10, 10, 0, 12);
    constraints.anchor = GridBagConstraints.PAGE_START;

    // A null icon still adds an empty label, so the first column of the grid is always present.
    ImageIcon icon = getIcon();
    JLabel iconLabel = new JLabel(icon);
    if (icon != null) {
      //This is to make room for icons so that in the absence of icons,
      // no space is consumed
      iconLabel.setPreferredSize(new Dimension(64, 64));
    }
    contentPanel.add(iconLabel, constraints);

    // Dialog title, second column
    constraints.weightx = 1;
    constraints.weighty = 0;
    // REMAINDER ends the row after each of the title, content and button bar, which stacks them
    // vertically.
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.gridheight = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(10, 0, 0, 10);
    constraints.anchor = GridBagConstraints.FIRST_LINE_START;

    String title = getTitle();
    // A null title leaves out the title label entirely.
    if (title != null) {
      JLabel titleLabel = new WrappedLabel(title);
      titleLabel.setFont(defaultFont.deriveFont(Font.BOLD, 13));
      contentPanel.add(titleLabel, constraints);
    }

    // Main content, second column
    constraints.weightx = 1;
    // Only the content and the icon get vertical weight, so extra height goes to them rather than
    // to the title or the buttons.
    constraints.weighty = 1;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.gridheight = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(8, 0, 0, 10);
    constraints.anchor = GridBagConstraints.FIRST_LINE_END;
    contentPanel.add(createContent(), constraints);

    // Button bar
    constraints.weightx = 1;
    constraints.weighty = 0;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.gridheight = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(20, 10, 6, 10);
    constraints.anchor = GridBagConstraints.FIRST_LINE_END;
    contentPanel.add(createButtonPanel(), constraints);
  }


  protected void finish() {
    // pack sizes the window from the preferred sizes set in layoutContent, including the 64x64
    // icon size.
    dialog.pack();

    //Adjust the orientation of the dialog
    LocaleSettings.applyOrientation(dialog);

    // Center the dialog ourselves
    UiUtils.centerOver(dialog, owner);
  }


  public Window getOwner() {
    return owner;
  }

  public void setOwner(Window owner) {
    this.owner = owner;
  }

  /**
   * Requires the dialog to exist, because the root pane is read first; createButtonPanel calls
   * this during layoutContent.
   */
  public void setDefaultButton(JButton defaultButton) {
    dialog.getRootPane().setDefaultButton(defaultButton);
    this.defaultButton = defaultButton;

    // Only a button that has an Action gets an explicit Enter binding.
    if (this.defaultButton.getAction() != null) {
      // Bind ENTER to the default button's action
      bindKey(KeyEvent.VK_ENTER, 0, defaultButton.getAction());
    }
  }

  public JButton getDefaultButton() {
    return defaultButton;
  }

  public void setAlwaysOnTop(boolean alwaysOnTop) {
    this.alwaysOnTop = alwaysOnTop;
  }

  /**
   * Renders its text as styled HTML held to a fixed pixel width, 250 unless one is given.
   */
  protected static class WrappedLabel extends HtmlLabel {
    public WrappedLabel(String text) {
      // Only this one-argument constructor applies the locale orientation afterwards.
      this(text, DEFAULT_ALIGNMENT);

      LocaleSettings.applyOrientation(this);
    }

    public WrappedLabel(String text, HtmlUtil.TextAlign align) {
      this(text, align, 250);
    }

    public WrappedLabel(String text, HtmlUtil.TextAlign align, int width) {
      // The style is the width first, then the alignment's toString; for example, width 250 gives
      // "width: 250px; " followed by the alignment.
      setStyledText(text, "width: " + width + "px; " + align.toString());
    }
  }

  /**
   * Forwards the dialog's windowClosed event to a CloseCallback, passing the owning BaseDialog.
   */
  private class CloseListener extends WindowAdapter {
    private CloseCallback<BaseDialog> callback;

    private CloseListener(CloseCallback<? extends BaseDialog> listener) {
      this.callback = (CloseCallback<BaseDialog>) listener;
    }

    @Override
    public void windowClosed(WindowEvent e) {
      // Removing itself first means each listener reports one close, even though each async show
      // adds a new one.
      e.getWindow().removeWindowListener(this);
      callback.onClosed(BaseDialog.this);
    }
  }

  public interface CloseCallback<T extends BaseDialog> {
    public void onClosed(T message);
  }
}
