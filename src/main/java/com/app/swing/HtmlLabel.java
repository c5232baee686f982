/*
 * A transparent JLabel that shows its text as an HTML paragraph with a CSS text-align style, so
 * even plain setText calls are turned into aligned HTML using the justify default.
 */
package com.app.swing;

import java.awt.ComponentOrientation;

import javax.swing.Icon;
import javax.swing.JLabel;

import com.app.swing.HtmlUtil.TextAlign;

public class HtmlLabel extends JLabel {

    public static final TextAlign DEFAULT_ALIGNMENT = TextAlign.justify;

    /**
     * Holds the alignment last given to setAlignedText; setStyledText leaves it unchanged.
     */
    private TextAlign alignment;

    public HtmlLabel() {
        setOpaque(false);
        LocaleSettings.applyOrientation(this);
    }

    /**
     * Set the text with the default alignment.
     *
     * @param text The label text
     */
    public HtmlLabel(String text) {
        this(text, DEFAULT_ALIGNMENT);
    }

    /**
     * @param text The label text
     * @param alignment The text alignment
     */
    public HtmlLabel(String text, TextAlign alignment) {
        this();
        setAlignedText(text, alignment);
    }

    @Override
    public void setText(String text) {
        setAlignedText(text, DEFAULT_ALIGNMENT);
    }

    public void setAlignedText(String text, TextAlign alignment) {
        this.alignment = alignment;
        super.setText(HtmlUtil.alignedHtml(text, alignment));
    }

    public void setStyledText(String text, String style) {
        // Skips setAlignedText, so the caller's style string goes straight into the paragraph's
        // style attribute.
        super.setText(HtmlUtil.styledHtml(text, style));
    }

    @Override
    public void applyComponentOrientation(ComponentOrientation orientation) {
        super.applyComponentOrientation(orientation);
    }

    @Override
    public int getHeight() {
        // Reports at least the icon height, e.g. a 12 px high label with a 16 px icon gives 16.
        int height = super.getHeight();
        Icon icon = getIcon();
        return icon == null ? height : Math.max(height, icon.getIconHeight());
    }
}
