package com.app.swing;

import javax.swing.Icon;

/**
 * Holds a name, description, optional icon and tooltip. toString returns the name, so renderers
 * that use toString show the name.
 */
public class LabelInfo {

    public static final Icon NO_ICON = null;

    private String name;

    private String tooltip;

    private String description;

    private Icon icon;

    /**
     * Creates a new instance of <code>LabelInfo</code>.
     *
     * @param name The name of the entry.
     * @param description The short description.
     * @param icon The icon, may be <code>null</code>
     */
    public LabelInfo(String name, String description, Icon icon, String tooltip) {
        this.name = name;
        this.description = description;
        this.icon = icon;
        // The tooltip is trimmed; a null tooltip stays null.
        this.tooltip = tooltip == null ? null : tooltip.trim();
    }

    public LabelInfo(String description, Icon icon, String tooltip) {
        // The name is empty, so toString returns "".
        this("", description, icon, tooltip);
    }

    public LabelInfo(String name, String description) {
        this(name, description, NO_ICON, null);
    }

    public static LabelInfo create(String name, String descriptionBundleKey, String descriptionSuffix) {
        // The tooltip here is "", not null as in the two-argument constructor.
        return create(name, descriptionBundleKey, descriptionSuffix, NO_ICON, "");
    }

    /**
     * A convenience construct joining the description from two parts.
     *
     * @param name The name of the entry
     * @param descriptionBundleKey The bundle key
     * @param descriptionSuffix any suffix to the key
     * @return The ready-to-use <code>LabelInfo</code> instance.
     */
    public static LabelInfo create(String name, String descriptionBundleKey, String descriptionSuffix, Icon icon,
            String tooltip) {
        // The description is the two strings joined, with no bundle lookup. For example, "menu." +
        // "open" gives "menu.open".
        return new LabelInfo(name, descriptionBundleKey + descriptionSuffix, icon, tooltip);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Icon getIcon() {
        return icon;
    }

    public String getTooltip() {
        return tooltip;
    }

    @Override
    public String toString() {
        return name;
    }
}
