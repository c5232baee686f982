/*
 * Static helpers that build HTML markup as plain strings for Swing text, plus enums whose toString
 * yields a CSS declaration for use in a style attribute.
 */
package com.app.swing;

import javax.swing.text.html.HTML;

import app.annotation.NonNull;

import com.b.util.StringUtils;

public class HtmlUtil {

    private HtmlUtil() {
        // No object construction
    }

    public static String alignedHtml(String text, @NonNull TextAlign align) {
        // Relies on TextAlign.toString giving the whole declaration, so center yields <html><p
        // style='text-align:center'>text</p></html>.
        return styledHtml(text, align.toString());
    }

    public static String styledHtml(String text, String style) {
        return tagElement(HTML.Tag.HTML, tagElement(HTML.Tag.P, "style='" + style + "'", text));
    }

    public static String simpleElement(String name, String content) {
        return element(name, "", content);
    }

    public static String tagElement(HTML.Tag tag, String content) {
        return element(tag.toString(), "", content);
    }

    public static String emptyTag(HTML.Tag tag) {
        return "<" + tag.toString() + "/>";
    }

    public static String element(String name, String attributes, String content) {
        // A null or empty attribute string adds no space, e.g. element("b", "", "x") gives
        // <b>x</b>.
        return "<" + name + (StringUtils.isNullOrEmpty(attributes) ? "" : " " + attributes) + ">" + content
                + "</" + name + ">";
    }

    public static String tagElement(HTML.Tag tag, String attributes, String content) {
        return element(tag.toString(), attributes, content);
    }

    public static String lineBreak() {
        // Writes an open tag with no closing part, unlike emptyTag, which writes the self-closing
        // form.
        return "<" + HTML.Tag.BR + ">";
    }

    public static enum TextAlign {

        left,
        right,
        center,
        justify;

        public String cssName() {
            // Uses the inherited Enum.toString, which returns the constant name, because this
            // enum's own toString calls cssName and would otherwise recurse.
            return super.toString();
        }

        @Override
        public String toString() {
            return "text-align:" + cssName();
        }
    }

    public static enum TextDecoration {

        none,
        underline,
        overline,
        line_through,
        blink,
        inherit;

        public String cssName() {
            // Identifiers cannot hold hyphens, so line_through is turned into the CSS name
            // line-through.
            return super.toString().replace("_", "-");
        }

        @Override
        public String toString() {
            return "text-decoration:" + cssName();
        }
    }
}
