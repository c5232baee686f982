package com.ralmelix.settings.ui;

import com.app.swing.FormPanel;

import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.DefaultFormatter;

/**
 * Page asking for a secret text, such as the answer to the secret question.
 */
public class PasswordInputPage<C extends PinSettings> extends TextInputPage<C>
{
    private JTextField inputField;

    @Override
    public JComponent getContent()
    {
        final FormPanel formPanel = (FormPanel) super.getContent();
        // The question, read from the service, heads the field of its answer.
        formPanel.addLabel(getController().getPin());
        inputField = formPanel.addInputComponent(secret ? new JPasswordField(25) : new JTextField(25));
        return formPanel;
    }

    public String getInputText()
    {
        return new String(getChars() == null ? new char[0] : getChars());
    }

    @Override
    public char[] getChars()
    {
        final char[] chars = inputField instanceof JPasswordField ? ((JPasswordField) inputField).getPassword() : inputField.getText().toCharArray();
        // An empty entry is reported as null, like a cancelled one.
        return chars.length == 0 ? null : chars;
    }

    @Override
    public void setChars(char[] chars)
    {
        inputField.setText(chars == null ? "" : new String(chars));
    }

    /**
     * Accepts printable text of at least minLength characters.
     */
    public static class AlphanumericFormatter extends DefaultFormatter
    {
        private final int minLength;

        public AlphanumericFormatter(int minLength)
        {
            this.minLength = minLength;
            setCommitsOnValidEdit(true);
        }

        @Override
        public Object stringToValue(String text) throws ParseException
        {
            if (text == null || text.trim().length() < minLength)
                throw new ParseException("At least " + minLength + " characters", 0);
            for (int i = 0; i < text.length(); i++) {
                if (Character.isISOControl(text.charAt(i)))
                    throw new ParseException("Invalid character", i);
            }
            return super.stringToValue(text);
        }
    }
}
