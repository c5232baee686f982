/*
 * Text input page asking for one password, with its prompt set during init. getChars and setChars
 * expose the field's content to the base page as char arrays: an empty field reads as null and
 * null writes as empty text.
 */
package com.ralmelix.settings.ui;

import javax.swing.JComponent;

import app.annotation.NonNull;
import com.app.swing.FormPanel;

public class PasswordVerifyPanel<SC extends PinPanel> extends TextInputPage<SC>
{
    private LimitedPasswordField passwordField;

    @Override
    protected void init(@NonNull SC manager)
    {
        super.init(manager);
        prompt = messages.getString("NGSecurityWindow.0"); //$NON-NLS-1$
    }

    @Override
    public String getTitle()
    {
        return messages.getString("NGSecurityWindow.title"); //$NON-NLS-1$
    }

    @Override
    public JComponent getContent()
    {
        // Expects the base content to be a FormPanel; the password field is added to it below
        // whatever the base already placed there.
        final FormPanel formPanel = (FormPanel) super.getContent();

        passwordField = formPanel.addField(
            messages.getString("NGAdvancedFeature.6"), //$NON-NLS-1$
            new LimitedPasswordField(25, 4)
            {
                @Override
                public void updateBorder()
                {
                    super.updateBorder();
                    // Each border refresh also refreshes the modified state of the page.
                    refreshModified();
                }
            });

        return formPanel;
    }

    @Override
    public void setVisible(boolean b)
    {
        if (b)
        {
            // Cleared and focused on each show, so an earlier entry never carries over.
            passwordField.setText(""); //$NON-NLS-1$
            passwordField.requestFocus();
        }

        super.setVisible(b);
    }

    boolean isPasswordComplete()
    {
        return passwordField.isFull();
    }

    public char[] getEnteredPassword()
    {
        final char[] password = passwordField.getPassword();
        return password.length == 0 ? null : password;
    }

    @Override
    public char[] getChars()
    {
        return getEnteredPassword();
    }

    @Override
    public void setChars(char[] chars)
    {
        // Null is written as an empty array, which clears the field.
        passwordField.setText(new String(chars == null ? new char[0] : chars));
    }
}
