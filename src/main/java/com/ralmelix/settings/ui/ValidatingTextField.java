/*
 * Formatted text field that outlines itself in red while its current edit isn't valid, checking
 * again after every focus and key event. Both borders are fixed when the field is built.
 */
package com.ralmelix.settings.ui;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JFormattedTextField;
import javax.swing.border.Border;
import javax.swing.text.DefaultFormatter;

import app.annotation.NonNull;

public class ValidatingTextField extends JFormattedTextField
{
    private Border normalBorder;
    private Border errorBorder;

    public ValidatingTextField(@NonNull DefaultFormatter formatter, int columns)
    {
        super(formatter);
        // Insert mode instead of overwrite, so typed characters are inserted and don't replace
        // existing ones.
        formatter.setOverwriteMode(false);
        setColumns(columns);
        // Both borders are taken once, right after the super constructor; the error border wraps
        // the original border in a red line, so the red outline sits outside it.
        this.normalBorder = getBorder();
        this.errorBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.RED), getBorder());
    }

    @Override
    protected void processFocusEvent(FocusEvent event)
    {
        super.processFocusEvent(event);
        // Validity is checked after the event has been processed, so the border reflects the edit
        // the event produced.
        updateBorder(isEditValid());
    }

    @Override
    protected void processKeyEvent(KeyEvent event)
    {
        super.processKeyEvent(event);
        updateBorder(isEditValid());
    }

    public void updateBorder(final boolean valid)
    {
        setBorder(valid ? normalBorder : errorBorder);
    }
}
