package com.app.swing;

import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.jalnedor.common.Foundation;
import com.jalnedor.resources.ResourceManager;
import com.store.platform.OperatingSystem;

import jni.com.garvivel.os.NativeUtils;

/**
 * Very simple messages to the user.
 */
public class MessageDialog extends BaseDialog {

    /**
     * Selects the dialog's icon and, except on macOS, its window title.
     */
    public static enum MessageType {
        INFORMATION, WARNING, ERROR;
    }

    private static final ResourceManager messages = Foundation.RESOURCES;

    /**
     * The heading.
     */
    private String heading;
    /**
     * The message itself.
     */
    private String message;
    private String primaryText;
    private String secondaryText;
    private String tertiaryText;
    private MessageType type = MessageType.INFORMATION;
    /**
     * The button the user has pressed.
     */
    private byte result;
    /**
     * The button which becomes the default button and gets the focus. See the RESULT_* constants.
     */
    private byte defaultResult;

    /**
     * The user has pressed the secondary button.
     */
    public static final byte RESULT_SECONDARY = 0;
    /**
     * The user has pressed the primary button.
     */
    public static final byte RESULT_PRIMARY = 1;
    /**
     * The user has pressed the tertiary button.
     */
    public static final byte RESULT_TERTIARY = 2;
    private static final String ERROR_ICON_KEY = "error";
    private static final String WARNING_ICON_KEY = "warning";
    private static final String INFORMATION_ICON_KEY = "information";

    /**
     * A convenience method to create ask-a-question warnings. The dialog is not visible.
     *
     * @param heading The heading of the dialog.
     * @param message The body to be displayed in the dialog
     * @param primaryText The action button to respond to the warning with.
     * @param secondaryText The cancellation button to exit the dialog. This can be
     * <code>null</code> indicating that the dialog will not have a cancellation button.
     * @param owner The dialog owner.
     * @return The ready-to-use dialog.
     */
    public static MessageDialog createConfirmation(String heading, String message, String primaryText,
            String secondaryText, JFrame owner) {
        // A null secondaryText gives a single-button dialog; pressing Escape is then not bound to
        // any action here.
        MessageDialog dialog = new MessageDialog(heading, message, MessageType.WARNING);
        dialog.setOwner(owner);
        dialog.setPrimaryText(primaryText);
        dialog.setSecondaryText(secondaryText);
        dialog.setDefaultResult(RESULT_PRIMARY);
        return dialog;
    }

    /**
     * Let the user confirm (or cancel) an action with OK and No buttons.
     *
     * @param heading The heading of the dialog
     * @param message The message to the user.
     * @param owner The dialog owner.
     */
    public static boolean confirm(String heading, String message, JFrame owner) {
        return confirm(heading, message, messages.getString("general.ok"), messages.getString("general.no"),
                owner);
    }

    /**
     * Show a warning message and return whether the user confirmed it.
     *
     * @param heading The dialog window heading.
     * @param message The dialog message body.
     * @param primaryText The accepting action button text.
     * @param secondaryText The cancelling button text.
     * @param owner The dialog owner.
     * @return The user response.
     */
    public static boolean confirm(String heading, String message, String primaryText, String secondaryText,
            JFrame owner) {
        // True only when the primary button was pressed. Cancel, Escape and closing the window all
        // give false.
        return createConfirmation(heading, message, primaryText, secondaryText, owner).showModal() == RESULT_PRIMARY;
    }

    public static MessageDialog createError(String heading, String message, String primaryText, JFrame owner) {
        MessageDialog dialog = new MessageDialog(heading, message, MessageType.ERROR);
        dialog.setOwner(owner);
        // A null primaryText is replaced with the localized general.ok text.
        if (primaryText == null) {
            primaryText = messages.getString("general.ok");
        }
        dialog.setPrimaryText(primaryText);
        dialog.setDefaultResult(RESULT_PRIMARY);
        return dialog;
    }

    /**
     * A convenience method to show (modally) an error message.
     *
     * @param heading The heading of the dialog.
     * @param message The body to be displayed in the dialog
     * @param primaryText The text for the default button. This may be <code>null</code> indicating that
     * a default will be used.
     * @param owner The dialog owner
     */
    public static void showError(String heading, String message, String primaryText, JFrame owner) {
        createError(heading, message, primaryText, owner).showModal();
    }

    public static MessageDialog createWarning(String heading, String message, String primaryText, Window owner) {
        MessageDialog dialog = new MessageDialog(heading, message, MessageType.WARNING);
        dialog.setOwner(owner);
        if (primaryText == null) {
            primaryText = messages.getString("general.ok");
        }
        dialog.setPrimaryText(primaryText);
        dialog.setDefaultResult(RESULT_PRIMARY);
        return dialog;
    }

    /**
     * A convenience method to show a modal warning message.
     *
     * @param heading The heading of the dialog.
     * @param message The body to be displayed in the dialog
     * @param primaryText The text for the default button. This may be <code>null</code> indicating that
     * a default will be used.
     * @param owner The dialog owner
     */
    public static void showWarning(String heading, String message, String primaryText, Window owner) {
        createWarning(heading, message, primaryText, owner).showModal();
    }

    /**
     * A convenience method to show a non-modal warning dialog.
     *
     * @param heading The heading of the dialog.
     * @param message The body to be displayed in the dialog
     * @param primaryText The text for the default button. This may be <code>null</code> indicating that
     * a default will be used.
     * @param owner The dialog owner
     */
    public static void showNonModalWarning(String heading, String message, String primaryText, JFrame owner) {
        MessageDialog dialog = createWarning(heading, message, primaryText, owner);
        // showDialog always calls show(false); its argument only sets always-on-top. This and
        // showModalWarning differ in that flag alone.
        dialog.showDialog(false);
    }

    /**
     * A convenience method to show a warning message which stays on top.
     *
     * @param heading The heading of the dialog.
     * @param message The body to be displayed in the dialog
     * @param primaryText The text for the default button. This may be <code>null</code> indicating that
     * a default will be used.
     * @param owner The dialog owner
     */
    public static void showModalWarning(String heading, String message, String primaryText, JFrame owner) {
        MessageDialog dialog = createWarning(heading, message, primaryText, owner);
        dialog.showDialog(true);
    }

    public static MessageDialog createInformation(String heading, String message, String primaryText, JFrame owner) {
        MessageDialog dialog = new MessageDialog(heading, message, MessageType.INFORMATION);
        dialog.setOwner(owner);
        if (primaryText == null) {
            primaryText = messages.getString("general.ok");
        }
        dialog.setPrimaryText(primaryText);
        dialog.setDefaultResult(RESULT_PRIMARY);
        return dialog;
    }

    /**
     * A convenience method to show a modal information message.
     *
     * @param heading The heading of the dialog.
     * @param message The body to be displayed in the dialog
     * @param primaryText The text for the default button. This may be <code>null</code> indicating that
     * a default will be used.
     * @param owner The dialog owner
     */
    public static void showInformation(String heading, String message, String primaryText, JFrame owner) {
        createInformation(heading, message, primaryText, owner).showModal();
    }

    /**
     * A convenience method to show a non-modal information message.
     *
     * @param heading The heading of the dialog.
     * @param message The body to be displayed in the dialog
     * @param primaryText The text for the default button. This may be <code>null</code> indicating that
     * a default will be used.
     * @param owner The dialog owner
     */
    public static void showNonModalInformation(String heading, String message, String primaryText, JFrame owner) {
        createInformation(heading, message, primaryText, owner).showDialog(false);
    }

    public MessageDialog() {
        this(null);
    }

    /**
     * Sets the default button
     */
    public MessageDialog(boolean alwaysOnTop) {
        this(null, alwaysOnTop);
    }

    public MessageDialog(JFrame owner) {
        this(owner, false);
    }

    public MessageDialog(JFrame owner, boolean alwaysOnTop) {
        super(alwaysOnTop, owner);
        // Every dialog starts with an OK primary button as the default. The factory methods
        // replace that text and set the owner afterwards.
        setPrimaryText(messages.getString("general.ok"));
        setDefaultResult(RESULT_PRIMARY);
    }

    /**
     * A convenience construct to leave out the setMessage() call in the code.
     *
     * @param heading The heading of the dialog.
     * @param message The message text to be displayed
     * @param type The type of the message determining the icon and title.
     */
    public MessageDialog(String heading, String message, MessageType type) {
        // Not always on top and no owner. The create* methods set the owner after construction.
        this(false);
        setType(type);
        setHeading(heading);
        setMessage(message);
    }

    /**
     * Show the dialog modally.
     *
     * @return The result code, one of
     * <dl>
     * <dt><code>RESULT_SECONDARY</code></dt>
     * <dd>The cancellation (secondary) button was pressed</dd>
     * <dt><code>RESULT_PRIMARY</code></dt>
     * <dd>The primary (action) button was pressed</dd>
     * <dt><code>RESULT_TERTIARY</code></dt>
     * <dd>The tertiary button was pressed</dd>
     * </dl>
     */
    public int showModal() {
        // Returns result as it stands when show returns.
        show(true);
        return result;
    }

    /**
     * Display dialog
     *
     * @param modal whether the dialog stays on top
     * @return status code
     */
    public int showDialog(boolean modal) {
        setAlwaysOnTop(modal);
        show(false);
        return result;
    }

    protected String defaultTitle() {
        // On macOS the title is the empty string, not null, so finish still sets an empty title.
        if (NativeUtils.getSystemFamily() == OperatingSystem.MacOS) {
            return "";
        }
        String resourceKey;
        // type must not be null here; a switch on a null enum throws NullPointerException.
        switch (getType()) {
            case WARNING:
                resourceKey = "dialog.title.warning";
                break;
            case ERROR:
                resourceKey = "dialog.title.error";
                break;
            default:
                resourceKey = "dialog.title.note";
                break;
        }

        return messages.getString(resourceKey);
    }

    @Override
    protected void finish() {
        // The window title comes from the type; the heading is held separately and returned by
        // getTitle.
        String title = defaultTitle();
        if (title != null)
            dialog.setTitle(title);
        super.finish();
    }

    @Override
    protected JComponent createContent() {
        JLabel label = new WrappedLabel(getMessage());
        label.setFont(defaultFont.deriveFont(Font.PLAIN, 11f));
        return label;
    }

    @Override
    protected JComponent createButtonPanel() {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));

        JButton primaryButton = new JButton();
        // Each button stores its result code before closing, so showModal and getResult can report
        // which button was pressed.
        primaryButton.setAction(new AbstractAction(primaryText) {

            @Override
            public void actionPerformed(ActionEvent e) {
                result = RESULT_PRIMARY;
                close();
            }
        });
        // Assign default button and focus
        if (defaultResult == RESULT_PRIMARY) {
            setDefaultButton(primaryButton);
            primaryButton.requestFocus();
        }
        JButton secondaryButton = null;
        if (secondaryText != null) {
            secondaryButton = new JButton();
            secondaryButton.setAction(new AbstractAction(secondaryText) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    result = RESULT_SECONDARY;
                    close();
                }
            });
            // Escape runs the secondary action, so it counts as a cancel and sets
            // RESULT_SECONDARY.
            bindKey(KeyEvent.VK_ESCAPE, 0, secondaryButton.getAction());
            if (defaultResult == RESULT_SECONDARY) {
                setDefaultButton(secondaryButton);
                secondaryButton.requestFocus();
            }
        }

        JButton tertiaryButton = null;
        if (tertiaryText != null) {
            tertiaryButton = new JButton();
            tertiaryButton.setAction(new AbstractAction(tertiaryText) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    result = RESULT_TERTIARY;
                    close();
                }
            });
            if (defaultResult == RESULT_TERTIARY) {
                setDefaultButton(tertiaryButton);
                tertiaryButton.requestFocus();
            }
        }

        // The tertiary button goes first, at the leading end before the glue, apart from the other
        // pair.
        if (tertiaryButton != null) {
            buttonPanel.add(tertiaryButton);
        }
        // The button order follows the platform convention
        JButton leadingButton;
        JButton trailingButton;
        // On macOS the cancel button comes before the primary one, so the primary sits at the
        // trailing end. Elsewhere the primary comes first.
        if (NativeUtils.getSystemFamily() == OperatingSystem.MacOS) {
            leadingButton = secondaryButton;
            trailingButton = primaryButton;
        } else {
            leadingButton = primaryButton;
            trailingButton = secondaryButton;
        }
        // The glue pushes the primary and secondary buttons to the trailing end.
        buttonPanel.add(Box.createHorizontalGlue());
        if (leadingButton != null)
            buttonPanel.add(leadingButton);
        if (trailingButton != null) {
            if (leadingButton != null) {
                // A 12-pixel gap is added only when both buttons exist.
                buttonPanel.add(Box.createHorizontalStrut(12));
            }
            buttonPanel.add(trailingButton);

        }
        return buttonPanel;
    }

    /**
     * @return The message to be displayed in the body of the dialog.
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message The message to be displayed in the body of the dialog.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return The heading of the dialog
     */
    @Override
    public String getTitle() {
        return heading;
    }

    /**
     * @param heading The dialog heading.
     */
    public void setHeading(String heading) {
        this.heading = heading;
    }

    /**
     * @return The type determining the title and icon
     */
    public MessageType getType() {
        return type;
    }

    /**
     * @param type The new message type.
     */
    public void setType(MessageType type) {
        this.type = type;
    }

    /**
     * @param defaultResult The button to become the default one. See the RESULT_* constants.
     */
    public void setDefaultResult(byte defaultResult) {
        this.defaultResult = defaultResult;
    }

    /**
     * Default the icon based on the message type.
     */
    @Override
    public ImageIcon getIcon() {
        // A type icon is chosen only while super.getIcon() is null, so an icon set explicitly wins
        // over the type's icon.
        if (super.getIcon() == null) {
            String key = null;
            switch (type) {
                case WARNING:
                    key = WARNING_ICON_KEY;
                    break;
                case ERROR:
                    key = ERROR_ICON_KEY;
                    break;
                case INFORMATION:
                default:
                    key = INFORMATION_ICON_KEY;
                    break;
            }
            setIcon(messages.getImage(key));
        }
        return super.getIcon();
    }

    /**
     * @return One of the constants RESULT_SECONDARY, RESULT_PRIMARY or RESULT_TERTIARY.
     */
    public byte getResult() {
        return result;
    }

    /**
     * @return The text for the cancellation button or <code>null</code> when no cancellation is
     * possible.
     */
    public String getSecondaryText() {
        return secondaryText;
    }

    /**
     * Set the cancellation button text.
     *
     * @param secondaryText The text for the button
     */
    public void setSecondaryText(String secondaryText) {
        this.secondaryText = secondaryText;
    }

    /**
     * @return The text for the button by which OK is verbalized as such
     */
    public String getPrimaryText() {
        return primaryText;
    }

    /**
     * Set the acceptance button text.
     *
     * @param defaultText The text for the button
     */
    public void setPrimaryText(String defaultText) {
        this.primaryText = defaultText;
    }

    /**
     * @return The text for a third button
     */
    public String getTertiaryText() {
        return tertiaryText;
    }

    /**
     * @param tertiaryText The alternative button text
     */
    public void setTertiaryText(String tertiaryText) {
        this.tertiaryText = tertiaryText;
    }
}
