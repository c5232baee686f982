/*
 * Swing panel base class for views bound to a ViewController. init registers the view as a
 * property listener of its controller and fills a border layout with a title and explanation
 * panel, an optional side component, the content and an optional footer. When shown with no
 * parent, the view builds its own window: a DialogWrapper if it is modal, otherwise a FrameWindow.
 * Closing either window stops the controller through the component manager. The static modalStack
 * gets an entry pushed and popped around each dialog and message box, so isModalOpen can report
 * whether one is up. setModal and setResizable only take effect if called after init and before
 * the window is created.
 */
package com.ralmelix.ui2;

import com.ralmelix.console.MenuFactory;
import com.ralmelix.util.MiscUtils;
import com.app.swing.BaseFrame;
import com.app.swing.HtmlLabel;
import com.app.swing.LayoutPanel;
import com.app.swing.LocaleSettings;
import com.app.swing.MessageDialog;
import com.app.swing.UiUtils;
import com.b.component.Component2;
import com.b.component.ComponentHandle;
import com.b.component.ComponentManager;
import com.jalnedor.resources.ResourceManager;
import com.garvivel.console.ConsoleLogin;
import com.garvivel.console.ConsoleResources;

import app.annotation.NonNull;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Stack;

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

import org.slf4j.Logger;

/**
 * propertyChange accepts JavaBeans events only from its own controller and forwards them to
 * propertyChanged, which subclasses override to react to controller properties.
 */
@SuppressWarnings("UnusedDeclaration")
public abstract class BaseView<C extends ViewController> extends ViewPanel implements PropertyChangeListener, PropertyListener {
    protected static final Logger logger = ConsoleResources.logger;
    public static final ResourceManager messages = ConsoleResources.resources;
    protected static final JFrame mainFrame = new JFrame();
    public static final String protectedSuffix = ".protected";
    public static final String unprotectedSuffix = ".unprotected";
    public static final String explanationSuffix = ".explanation";
    public static final String warningSuffix = ".warning";
    public static final String normalStyle = "normal";
    private static final String titleSuffix = ".title";
    protected static final String okSuffix = ".ok";
    protected static final String koSuffix = ".ko";
    /**
     * Set once in init; before init, getController returns null and every helper that goes through
     * the controller fails.
     */
    private C controller;

    /**
     * Row cursor shared by createContentPanel, addTitle, addExplanation and subclass addFields
     * overrides. The default gridy is GridBagConstraints.RELATIVE (-1), so the first addTitle
     * increment puts the title in row 0.
     */
    protected GridBagConstraints constraints;

    /**
     * Stays null while the view is embedded in a parent; it is created lazily by getOrCreateWindow
     * the first time a parentless view is shown or destroyed.
     */
    private Window window;
    /**
     * Read by createWindow and the DialogWrapper constructor to choose a modal dialog or a frame;
     * a change after the window exists has no effect.
     */
    private boolean modal;
    private boolean resizable = true;
    /**
     * Keeps the windowOpened listener to one per view, so showing the dialog again does not start
     * the controller's state once per added listener.
     */
    private boolean startListenerAdded;

    // One entry per dialog currently shown
    private static final Stack<Boolean> modalStack = new Stack<>();

    /**
     * The controller is stored and listened to before buildLayout, so the getContent, getTitle and
     * getFooter overrides that it calls can already reach the controller.
     */
    protected void init(@NonNull C controller) {
        initialize(new BorderLayout());
        this.controller = controller;
        getController().addPropertyChangeListener(this);
        buildLayout();
        // Runs after buildLayout and replaces any value set earlier through setModal or
        // setResizable. Only Java spec versions above 15 start resizable.
        resizable = MiscUtils.getJavaSpecVersion() > 15;
    }

    public static boolean isModalOpen() {
        return !modalStack.isEmpty();
    }

    public ImageIcon getIcon() {
        return null;
    }

    /**
     * Used as the owner of every message box and confirmation; several callers cast the result to
     * JFrame.
     */
    public Window getOwnerWindow() {
        Window result = getWindow();
        // A view in no window (getWindow() returns null) gives its own window, which is itself
        // null until created.
        if (result == null) {
            result = window;
        }
        return result;
    }

    /**
     * A view inside a parent only toggles its own visibility, because its window stays null; a
     * parentless view gets a window created on its first call, even when the call hides it.
     */
    @Override
    public void setVisible(boolean value) {
        super.setVisible(value);
        if (getParent() == null) {
            getOrCreateWindow();
        }
        if (window != null) {
            if (window instanceof JDialog) {
                JDialog dialog = ((JDialog) window);
                // A modal dialog's setVisible(true) blocks until the dialog closes. So start on
                // the controller's state runs from windowOpened, while the dialog is up, not after
                // the call returns.
                if (dialog.isModal() && !startListenerAdded) {
                    startListenerAdded = true;
                    dialog.addWindowListener(new WindowAdapter() {
                        @Override
                        public void windowOpened(WindowEvent e) {
                            getController().getState().start();
                        }
                    });
                }
                // A DialogWrapper pushes and pops its own entry; for other dialog windows each
                // show pushes an entry and each hide pops one.
                if (!(dialog instanceof BaseView.DialogWrapper)) {
                    // Each hide of such a dialog pops the entry its show pushed, so a hide must
                    // follow a show; java.util.Stack.pop on an empty stack throws
                    // EmptyStackException.
                    if (value) {
                        modalStack.push(true);
                    } else {
                        modalStack.pop();
                    }
                }
            }
            window.setVisible(value);
        }
    }

    /**
     * Built once and then reused; later changes to modal or resizable do not rebuild it.
     */
    public Window getOrCreateWindow() {
        if (window == null) {
            window = createWindow(this);
        }
        return window;
    }

    /**
     * A modal view gets a dialog owned by the owner window, and any other view gets a frame whose
     * minimum size is the content's minimum size; the icon is set on both kinds.
     */
    protected Window createWindow(@NonNull BaseView content) {
        Window window;
        if (isModal()) {
            // getOwnerWindow() is cast to JFrame, so the owner must be a JFrame or null.
            window = createDialog(content, (JFrame) getOwnerWindow());
        } else {
            window = new FrameWindow(content.getMinimumSize(), content);
        }

        MenuFactory.setWindowIcon(window);

        return window;
    }

    @SuppressWarnings({"WeakerAccess", "UnusedDeclaration"})
    public boolean isModal() {
        return modal;
    }

    /**
     * The dialog takes this view's minimum size rather than the content's; subclasses can override
     * this to return a DialogWrapper subclass with other buttons.
     */
    protected DialogWrapper createDialog(@NonNull BaseView content, JFrame window) {
        return new DialogWrapper(getMinimumSize(), content, window);
    }

    /**
     * Only the center region is required; the title panel, side component and footer are each
     * skipped when their factory returns null.
     */
    protected void buildLayout() {
        setLayout(new BorderLayout());

        JComponent titlePanel = createContentPanel();
        if (titlePanel != null)
            add(titlePanel, BorderLayout.PAGE_START);

        JComponent beforeComponent = getBeforeComponent();
        if (beforeComponent != null)
            add(beforeComponent, BorderLayout.LINE_START);
        add(getContent(), BorderLayout.CENTER);

        JComponent footer = getFooter();
        if (footer != null)
            add(footer, BorderLayout.PAGE_END);
    }

    /**
     * A single column (gridx 0) with both weights 1.0 and fill BOTH, so each row stretches to the
     * panel's width and shares spare height.
     */
    protected JComponent createContentPanel() {
        JPanel contentPanel = new JPanel(new GridBagLayout());

        constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.anchor = GridBagConstraints.FIRST_LINE_START;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.BOTH;

        addFields(contentPanel, constraints);
        addExplanation(contentPanel, constraints);

        return contentPanel;
    }

    /**
     * Hook for subclasses to add field rows; an override that skips addTitle also loses the title
     * label.
     */
    protected void addFields(JPanel contentPanel, GridBagConstraints constraints) {
        addTitle(contentPanel, constraints);
    }

    /**
     * The row advances even without a title, so later rows keep the same indices either way. The
     * label name begins with "title.", the prefix hideTitle searches for.
     */
    final protected void addTitle(JPanel contentPanel, GridBagConstraints constraints) {
        constraints.gridy += 1;
        String title = getTitle();
        if (title != null) {
            JLabel titleLabel = new JLabel(title, JLabel.LEADING);
            LocaleSettings.applyOrientation(titleLabel);
            titleLabel.setName("title." + titleLabel.getName() + titleSuffix);
            contentPanel.add(titleLabel, constraints);
        }
    }

    /**
     * Returns the label, or null when getExplanation gives no text, so subclasses can adjust it
     * after adding.
     */
    protected JLabel addExplanation(JPanel contentPanel, GridBagConstraints constraints) {
        UiUtils.nextRow(constraints);
        JLabel explanationLabel;
        String explanationText = getExplanation();
        if (explanationText != null) {
            explanationLabel = new HtmlLabel(explanationText);
            explanationLabel.setName(explanationSuffix);
            contentPanel.add(explanationLabel, constraints);
        } else {
            explanationLabel = null;
        }
        return explanationLabel;
    }

    protected String getExplanation() {
        return null;
    }

    public abstract JComponent getContent();

    protected JComponent getBeforeComponent() { return null; };

    protected JComponent getFooter() {
        return null;
    }

    public int getDefaultResult() { return 0; }

    public C getController() {
        return controller;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if (event.getSource() == getController()) {
            propertyChanged(event.getPropertyName(), event.getNewValue());
        } else if (logger.isWarnEnabled()) {
            logger.warn("Unhandled property change " + event.getPropertyName() + " from " + event.getSource());
        }
    }

    /**
     * Default for properties that a subclass does not handle: the value is only logged, never
     * applied.
     */
    @Override
    public void propertyChanged(String propertyName, Object value) {
        if (logger.isWarnEnabled()) {
            logger.warn("Unhandled property change: \"" + propertyName + "\" from " + getController() + " ignored by " + this);
        }
    }

    public void showError(String errorMessage) {
        MenuFactory.showSettingsError(errorMessage, (JFrame) getOwnerWindow());
    }

    /**
     * The entry is pushed before and popped after the blocking error box, so isModalOpen is true
     * while the box is up.
     */
    public void showErrorMessage(String title, String message) {
        modalStack.push(true);
        MessageDialog.showError(title, message, messages.getString("general.ok"), (JFrame) getOwnerWindow());
        modalStack.pop();
    }

    public void showWarning(String title, String message) {
        modalStack.push(true);
        MessageDialog.showWarning(title, message, messages.getString("general.ok"), getOwnerWindow());
        modalStack.pop();
    }

    /**
     * With null or empty extra, this delegates to showWarning; both paths show a warning box with
     * an entry on modalStack.
     */
    public void showMessage(String errorTitle, String errorMessage, Object[] extra) {
        if (extra == null || extra.length <= 0) {
            showWarning(errorTitle, errorMessage);
        } else {
            modalStack.push(true);
            MessageDialog.showWarning(errorTitle, errorMessage, messages.getString("general.ok"), getOwnerWindow());
            modalStack.pop();
        }
    }

    /**
     * Returns false without asking when the view is hidden, so a hidden view always counts as a
     * cancel.
     */
    public boolean confirm(String confirmTitle, String confirmMessage, String ok, String cancel) {
        return isVisible() && MessageDialog.confirm(confirmTitle, confirmMessage, ok, cancel, (JFrame) getOwnerWindow());
    }

    public boolean askContinue(String title, String message) {
        return confirm(title, message, messages.getString("general.continue"), messages.getString("general.cancel"));
    }

    /**
     * A hidden view drops the alert without showing it.
     */
    public void alert(String title, String message) {
        if (isVisible()) {
            MessageDialog.showInformation(title, message, messages.getString("general.ok"), (JFrame) getOwnerWindow());
        }
    }

    protected ComponentManager getManager() {
        return getController().getManager();
    }

    public ConsoleLogin getConnectionService() {
        return getController().getConnectionService();
    }

    public abstract String getTitle();
    public String getTitleText() {
        return getTitle();
    }

    /**
     * Called by ViewController.beginBusy for each view when the busy state changes; resetState is
     * its endBusy counterpart.
     */
    public void changeState(String activity) {
        getConnectionService().isAllowed(activity);
    }

    public void resetState() {
        getConnectionService().isRestricted();
    }

    @Override
    public void setEnabled(boolean value) {
        super.setEnabled(value);
    }

    /**
     * A dialog shows the title in its own title bar, so the in-panel title label is hidden to
     * avoid showing it twice.
     */
    protected void hideTitle(@NonNull BaseView content) {
        Component title = UiUtils.findComponentByName(content, "title.");
        if (title != null) {
            title.setVisible(false);
        }
    }

    /**
     * A modal view becomes non-resizable. init overwrites resizable after buildLayout, so a call
     * made before init is lost. For example, setModal(true) after init leaves resizable false, and
     * the dialog cannot be resized.
     */
    public void setModal(boolean value) {
        modal = value;
        setResizable(!value);
    }

    @SuppressWarnings("WeakerAccess")
    protected void setResizable(boolean value) {
        resizable = value;
    }

    /**
     * The dialog is created but not shown; it is passed as the new value of the given property
     * event so listeners can get it, and the caller decides when to show it.
     */
    protected MessageDialog showOkDialog(String title, String message, String event) {
        MessageDialog dialog = MessageDialog.createInformation(title, message, messages.getString("general.ok"), (JFrame) getOwnerWindow());
        firePropertyChange(event, null, dialog);
        return dialog;
    }

    /**
     * Listeners receive the dialog before showModal blocks. A result of 1 counts as confirmed, and
     * a hidden view returns false without creating a dialog.
     */
    @SuppressWarnings("SameParameterValue")
    protected boolean confirmAndFire(String title, String message, String event) {
        boolean confirmed = false;
        if (isVisible()) {
            MessageDialog dialog = MessageDialog.createConfirmation(title, message, messages.getString("general.continue"), messages.getString("general.cancel"), (JFrame) getOwnerWindow());
            firePropertyChange(event, null, dialog);
            confirmed = dialog.showModal() == 1;
        }
        return confirmed;
    }

    /**
     * Inner class: it reads the enclosing view's modal and resizable flags and stops the enclosing
     * view's controller on close.
     */
    public class DialogWrapper extends JDialog {
        private final Dimension minimumSize;
        private JButton okButton;

        public DialogWrapper(Dimension minimumSize, BaseView content, JFrame window) {
            // Modality, and resizability below, are read from the view when the dialog is built.
            // setModal or setResizable calls after getOrCreateWindow has created the window do
            // not change it.
            super(window, content.getTitle(), BaseView.this.modal);
            getContentPane().setName("dialog");
            if (UiUtils.isScreenshotMode()) {
                setUndecorated(true);
            }

            this.minimumSize = minimumSize;
            super.setMinimumSize(minimumSize);

            hideTitle(content);

            // The content's preferred size becomes the whole dialog's size; pack is used only when
            // none is given.
            Dimension preferredSize = content.getPreferredSize();


            getContentPane().add(content, BorderLayout.CENTER);
            // Removes the border from the enclosing view, which createWindow passes in as the
            // content.
            BaseView.this.setBorder(null);

            // A null button panel leaves the dialog with no buttons and no Enter or Escape
            // bindings, since both are set up inside createButtonPanel.
            JComponent buttonPanel = createButtonPanel();
            if (buttonPanel != null) {
                getContentPane().add(buttonPanel, BorderLayout.PAGE_END);
            }

            if (preferredSize != null) {
                setSize(preferredSize);
            } else {
                pack();
            }
            setResizable(BaseView.this.resizable);

            UiUtils.centerOver(this, window);
        }

        protected String getOkLabel() {
            return messages.getString("general.ok");
        }

        /**
         * OK is the default button and is bound to Enter. Cancel is bound to Escape, but it
         * appears as a button only if createExtraButton returns one for the cancel action.
         */
        protected JComponent createButtonPanel() {
            okButton = new JButton();
            okButton.setAction(new AbstractAction(getOkLabel()) {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    onOk();
                }
            });
            registerDefaultButton(okButton);

            AbstractAction cancelAction = new AbstractAction(getCancelLabel()) {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    onCancel();
                }
            };
            bindKey(KeyEvent.VK_ESCAPE, 0, cancelAction);

            JButton extraButton = createExtraButton(cancelAction);

            JPanel buttonPanel = new LayoutPanel(new FlowLayout(FlowLayout.TRAILING));
            buttonPanel.add(okButton);
            if (extraButton != null) {
                buttonPanel.add(extraButton);
            }
            return buttonPanel;
        }

        protected JButton createExtraButton(Action cancelAction) {
            return null;
        }

        public JButton getOkButton() {
            return okButton;
        }

        protected void onOk() {
            closeDialog();
        }

        /**
         * The Enter binding uses the root pane's focused-window input map, so Enter runs the
         * action from any component in the dialog that does not consume the key itself.
         */
        public void registerDefaultButton(JButton button) {
            getRootPane().setDefaultButton(button);
            if (button.getAction() != null) {
                bindKey(KeyEvent.VK_ENTER, 0, button.getAction());
            }
        }

        /**
         * The KeyStroke itself is the action map key, so binding the same key again replaces the
         * earlier action; released=false fires on key press.
         */
        protected void bindKey(int keycode, int modifier, Action action) {
            KeyStroke key = KeyStroke.getKeyStroke(keycode, modifier, false);

            getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, key);
            getRootPane().getActionMap().put(key, action);
        }

        /**
         * Only a hidden-to-visible transition pushes an entry, so repeated show calls count once.
         * Hiding goes through closeDialog, which pops it. For a modal dialog,
         * super.setVisible(true) blocks until the dialog closes.
         */
        @Override
        public void setVisible(boolean value) {
            if (value) {
                if (!isVisible()) {
                    modalStack.push(true);
                    super.setVisible(true);
                }
            } else {
                if (isVisible()) {
                    closeDialog();
                }
            }
        }

        /**
         * OK, Cancel, Escape and hiding through setVisible(false) all end here: the dialog is
         * hidden, the controller is stopped, and the entry pushed on show is popped.
         */
        public void closeDialog() {
            super.setVisible(false);
            ComponentHandle handle = getManager().stopComponent((Component2) controller);
            assert handle == null || isModal() || handle.getState() == Component2.ComponentState.STOPPED : "Failed to stop " + controller;
            Boolean topDialog = modalStack.pop();
            assert topDialog : "Should have a dialog pushed before";
        }

        @Override
        public Dimension getMinimumSize() {
            return minimumSize == null ? super.getMinimumSize() : minimumSize;
        }

        protected void onCancel() {
            closeDialog();
        }

        protected String getCancelLabel() {
            return messages.getString("general.cancel");
        }
    }

    /**
     * Closing the frame stops the controller; the frame is centered with no owner, over the
     * screen.
     */
    public class FrameWindow extends BaseFrame {
        private final Dimension minimumSize;

        public FrameWindow(Dimension minimumSize, JComponent content) {
            super(BaseView.this.getTitle());
            this.minimumSize = minimumSize;
            getContentPane().add(content);

            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    stopController();
                }
            });

            setMinimumSize(minimumSize);
            setResizable(BaseView.this.resizable);
            Dimension bestSize = content.getPreferredSize();
            if (bestSize != null) {
                setPreferredSize(bestSize);
            } else {
                pack();
            }
            UiUtils.centerOver(this, null);
        }

        protected void stopController() {
            ComponentHandle handle = getManager().stopComponent((Component2) controller);
            assert handle.getState() == Component2.ComponentState.STOPPED : "Failed to stop " + controller;
        }

        @Override
        public Dimension getMinimumSize() {
            return minimumSize == null ? super.getMinimumSize() : minimumSize;
        }
    }
}
