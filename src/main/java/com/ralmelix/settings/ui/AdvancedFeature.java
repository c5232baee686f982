/*
 * A feature tab typed on a SecurityTabs subclass that supplies a cached icon, a fixed default
 * result and a title and description read from the messages bundle.
 */
package com.ralmelix.settings.ui;

import com.app.swing.IconLoader;

import javax.swing.ImageIcon;

public class AdvancedFeature<C extends SecurityTabs> extends FeatureTabs<C> {

    public static final int DEFAULT_RESULT = 69;

    @Override
    public ImageIcon getIcon() {
        return IconLoader.getCachedIcon("iconadmin_default");
    }

    @Override
    public int getDefaultResult() {
        return DEFAULT_RESULT;
    }

    @Override
    public String getTitle() {
        return messages.getString("NGAdvancedFeature.title");
    }

    @Override
    public String getTitleText() {
        return messages.getString("NGAdvancedFeature.description");
    }
}
