package com.app.swing;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * A text field for an integer attribute. The initial text is normalized.
 */
public class IntegerField extends JTextField {

    public IntegerField() {
        this("", 0);
    }

    public IntegerField(String text) {
        this(text, 0);
    }

    public IntegerField(String text, int columns) {
        // The initial text is normalized first and then still passes through DigitDocument.
        super(LocaleSettings.normalize(text), columns);
        super.applyComponentOrientation(LocaleSettings.getOrientation());
        setHorizontalAlignment(TRAILING);
    }


    @Override
    protected Document createDefaultModel() {
        return new DigitDocument();
    }

    public int getIntValue() {
        try {
            // Empty or unparsable text gives 0. Nine digits always fit in an int, since
            // 999,999,999 is less than 2,147,483,647.
            return Integer.parseInt(super.getText().trim());
        } catch (Exception e) {
            // ACCEPT
        }
        return 0;
    }

    public void setIntValue(int number) {
        // The formatted text goes through DigitDocument, so only its digit characters are kept.
        super.setText(String.valueOf(LocaleSettings.format(number)));
    }


    /**
     * Accepts only digits, and no further input once 9 characters are present.
     */
    private static class DigitDocument extends PlainDocument {

        @Override
        public void insertString(int offset, String s, AttributeSet attributeSet) throws BadLocationException {
            if (s == null) {
                return;
            }

            StringBuilder sb = new StringBuilder();
            for (char ch : s.toCharArray()) {
                // Character.isDigit also accepts non-ASCII Unicode digits, and Integer.parseInt
                // accepts them too.
                if (Character.isDigit(ch)) {
                    sb.append(ch);
                }
            }
            // An insert is accepted only if the document then holds at most 9 characters.
            if (super.getLength() + sb.length() <= 9) {
                super.insertString(offset, sb.toString(), attributeSet);
            }
        }
    }
}
