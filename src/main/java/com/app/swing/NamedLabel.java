/*
 * A JLabel that takes the locale orientation and sets its component name at construction through
 * setIdentifier, which passes the value to the inherited setName.
 */
package com.app.swing;

import javax.swing.JLabel;

public class NamedLabel extends JLabel {

    /**
     * @param text The new label text
     */
    public NamedLabel(String text, String name) {
        super(text);
        LocaleSettings.applyOrientation(this);
        setIdentifier(name);
    }

    public void setIdentifier(String name) {
        super.setName(name);
    }

    @Override
    public void setName(String name) {
        super.setName(name);
    }
}
