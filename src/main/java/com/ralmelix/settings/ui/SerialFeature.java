/*
 * Builds a license form with two status labels (product and version) and two formatted input
 * fields for e-mail and serial, each checked by its own formatter. getContent creates these
 * components, so the getters, setters and isSerialValid must not run before it. setInfo refreshes
 * both labels and adds a default-locale date to the version text, or an empty string when no date
 * is given. createButtonPanel extends the inherited panel with a button bound to the controller's
 * activate action, which starts hidden and disabled.
 */
package com.ralmelix.settings.ui;

import java.text.DateFormat;
import com.ralmelix.util.MiscUtils;
import com.ralmelix.ui2.EditorPanel;
import com.app.swing.FormPanel;
import com.app.swing.IconLoader;
import com.app.swing.LabelInfo;
import com.app.swing.MessageLabel;
import com.app.swing.UiUtils;

import java.awt.GridBagConstraints;
import java.util.Date;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Feature panel with the license controls: product and version status, and the
 * e-mail and serial number fields.
 */
public class SerialFeature extends EditorPanel<RemoteSerialPanel> {

    /**
     * Returned by getDefaultResult.
     */
    public static final int PREFERRED_HEIGHT = 73;

    protected MessageLabel productField;
    protected MessageLabel versionField;

    private JLabel statusLabel;
    private JFormattedTextField emailField;
    private JFormattedTextField serialField;

    public static final String DIALOG_NAME = "licenseSetDialog";

    protected JButton actionButton;

    @Override
    public String getTitle() {
        return messages.getString("NGSerialFeature.title");
    }

    @Override
    public String getTitleText() {
        return messages.getString("NGSerialFeature.description");
    }

    @Override
    public ImageIcon getIcon() {
        return IconLoader.getCachedIcon("key");
    }

    @Override
    public LicensePanel getController() {
        // Requires the controller to actually be a LicensePanel; any other RemoteSerialPanel makes
        // this cast throw ClassCastException.
        return (LicensePanel) super.getController();
    }

    @Override
    protected JComponent getFooter() {
        return createButtonPanel();
    }

    @Override
    public int getDefaultResult() {
        return PREFERRED_HEIGHT;
    }

    private JLabel createStatusLabel() {
        return new JLabel();
    }

    @Override
    public JComponent getContent() {

        FormPanel form = new FormPanel(11, 22, 10);
        GridBagConstraints constraints = form.getConstraints();

        // The two status labels span both grid columns. gridwidth is set back to 1 before the
        // label/field pairs are added.
        constraints.gridwidth = 2;
        productField = new MessageLabel(LicensePanel.validStatus);
        productField.setIconTextGap(20);
        productField = (MessageLabel) form.addInputComponent(productField);

        versionField = (MessageLabel) form.addInputComponent(new MessageLabel(RemoteSerialPanel.explanationKey));

        UiUtils.nextRow(constraints);
        // Adds a fixed 15-pixel vertical gap between the status labels and the input fields.
        form.add(Box.createVerticalStrut(15), constraints);
        constraints.gridwidth = 1;
        emailField = form.addField(messages.getString("console.license.email"),
                new ValidatingField(new MiscUtils.EmailFormatter(),
                        form.getColumns()));

        // getStatus and setStatus read and write this label's text.
        statusLabel = createStatusLabel();

        serialField = form.addField(messages.getString("console.license.serial"),
                new ValidatingField(new RemoteSerialPanel.SerialKeyFormatter(),
                        form.getColumns()));

        return form;
    }

    /**
     * Performs an actual validation on the serial number currently entered in the dialog.
     * 
     * @return <code>true</code> if the serial and email field are valid.
     */
    boolean isSerialValid() {
        // isEditValid reflects whether each field's formatter accepts the current text. Both must
        // pass, so a well-formed serial with a malformed e-mail still returns false.
        return serialField.isEditValid() && emailField.isEditValid();
    }

    @Override
    protected JPanel createButtonPanel() {

        JPanel panel = super.createButtonPanel();

        // Hidden, disabled button bound to the controller's activate action
        JButton button = new JButton(getController().getActivateAction());
        // Starts disabled and invisible. Any later use depends on code that changes its state or
        // fires the action directly.
        button.setEnabled(false);
        button.setVisible(false);

        panel.add(button);

        return panel;
    }

    public String getEmail() {
        // Trimmed, so leading and trailing spaces are never returned.
        return emailField.getText().trim();
    }

    public String getSerial() {
        return serialField.getText().trim();
    }

    public String getStatus() {
        return statusLabel.getText().trim();
    }

    public void setInfo(LabelInfo product, LabelInfo version, Date date) {

        // A null date gives an empty string. Otherwise the date is formatted in the default
        // locale's medium style and inserted into the NGRemoteSerial.0.up message.
        String dateVal = date != null ? messages.getFormattedString("NGRemoteSerial.0.up",
                DateFormat.getDateInstance().format(date)) : "";

        productField.update(product);
        versionField.update(version, dateVal);
    }

    public void setEmail(String email) {
        emailField.setText(email);
        emailField.invalidate();
    }

    public void setSerial(String serial) {
        // Trims before setting, and throws NullPointerException on a null serial.
        serialField.setText(serial.trim());
    }

    public void setStatus(String status) {
        statusLabel.setText(status);
    }

    public JFormattedTextField getEmailField() {
        return emailField;
    }

    public JFormattedTextField getSerialField() {
        return serialField;
    }

    protected void showLicenseDialog() {
        // Does nothing while this panel is hidden. Otherwise it shows a modal OK dialog named
        // DIALOG_NAME.
        if (isVisible()) {
            showOkDialog(messages.getString("NGRemoteSerial.21"),
                    messages.getString("NGRemoteSerial.22"),
                    DIALOG_NAME).showModal();
        }
    }

}
