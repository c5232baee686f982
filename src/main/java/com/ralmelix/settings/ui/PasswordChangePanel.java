/*
 * Dialog page for changing a password, with two limited password fields where the second must hold
 * the same characters as the first. Each border update of either field calls onPasswordChanged,
 * which refreshes the modified state. The second field reports itself full only while
 * passwordsMatch holds. Showing the page clears both fields and focuses the first, cancelling the
 * frame clears the first, and the primary button runs the controller's save action.
 */
package com.ralmelix.settings.ui;

import java.awt.Dimension;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;

import app.annotation.NonNull;
import com.ralmelix.ui2.BaseView;
import com.ralmelix.ui2.EditorPanel;
import com.app.swing.FormPanel;

public class PasswordChangePanel<SC extends PasswordFeature> extends EditorPanel<SC>
{
    protected LimitedPasswordField currentPasswordField;
    private LimitedPasswordField newPasswordField;

    @Override
    public Dimension getPreferredSize()
    {
        // Preferred size is pinned to the minimum size, so layouts don't stretch the page.
        return getMinimumSize();
    }

    protected void onPasswordChanged()
    {
        refreshModified();
    }

    public char[] getCurrentPassword()
    {
        char[] password = currentPasswordField.getPassword();
        // An empty field gives null instead of an empty array.
        return password.length == 0 ? null : password;
    }

    @Override
    protected DialogWrapper createDialog(@NonNull BaseView view, JFrame parent)
    {
        return new PasswordChangeFrame(view.getMinimumSize(), view, parent);
    }

    public LimitedPasswordField getCurrentPasswordField()
    {
        return currentPasswordField;
    }

    public LimitedPasswordField getNewPasswordField()
    {
        return newPasswordField;
    }

    @Override
    public String getTitle()
    {
        return messages.getString("NGAdvancedFeature.3"); //$NON-NLS-1$
    }

    @Override
    protected String getExplanation()
    {
        return messages.getFormattedString("Password.change.explain", 4); //$NON-NLS-1$
    }

    @Override
    public JComponent getContent()
    {
        final FormPanel formPanel = new FormPanel();

        // Both fields exist only after getContent has run; setVisible(true), passwordsMatch and
        // the getters all depend on that.
        currentPasswordField = formPanel.addField(
            messages.getString("NGAdvancedFeature.4"), //$NON-NLS-1$
            new LimitedPasswordField(25, 4)
            {
                @Override
                public void updateBorder()
                {
                    super.updateBorder();
                    // Hooking updateBorder makes each border refresh also refresh the modified
                    // state of the page.
                    onPasswordChanged();
                }
            });

        newPasswordField = formPanel.addField(
            messages.getString("NGAdvancedFeature.5"), //$NON-NLS-1$
            new LimitedPasswordField(25, 4)
            {
                @Override
                public void updateBorder()
                {
                    super.updateBorder();
                    onPasswordChanged();
                }

                @Override
                public boolean isFull()
                {
                    // The second field counts as complete only when both match: a full first field
                    // holding "abcd" with "abcd" here gives true, with "abce" gives false.
                    return passwordsMatch();
                }
            });

        return formPanel;
    }

    @Override
    protected JButton createPrimaryButton()
    {
        final JButton button = new JButton(getController().getButtonLabel());
        button.addActionListener(getController().getSaveAction());
        return button;
    }

    @Override
    protected JComponent getFooter()
    {
        return createButtonPanel();
    }

    @Override
    public void setVisible(boolean b)
    {
        if (b)
        {
            currentPasswordField.setText(""); //$NON-NLS-1$
            currentPasswordField.requestFocus();
            // The first field was just cleared, so copying its text empties the second field too.
            newPasswordField.setText(currentPasswordField.getText());
        }

        super.setVisible(b);
    }

    public char[] getNewPassword()
    {
        return newPasswordField.getPassword();
    }

    public boolean passwordsMatch()
    {
        // The first field must be full before contents are compared, so two empty fields never
        // match.
        return currentPasswordField.isFull()
            && Arrays.equals(currentPasswordField.getPassword(), newPasswordField.getPassword());
    }

    public class PasswordChangeFrame extends ActionPanel
    {
        public PasswordChangeFrame(Dimension dimension, BaseView view, JFrame parent)
        {
            super(dimension, view, parent);
            // The wrapped view's name is cleared when placed in this frame.
            view.setName(null);
        }

        @Override
        protected void onCancel()
        {
            // Cancel clears only the first field before the base cancel; the second keeps its text
            // until the page is shown again.
            currentPasswordField.setText(null);
            super.onCancel();
        }
    }
}
