/*
 * Builds the controller and view pairs for the security tabs in a fixed order. Two of them depend
 * on components: the licence pair only when the console configuration is caching, and the
 * configuration pair only when the product allows auto-start. stop asks the active view's tab
 * listener before stopping.
 */
package com.ralmelix.settings.ui;

import java.util.ArrayList;
import java.util.List;

import com.garvivel.console.ConsoleConfigSource;
import com.garvivel.product.ProductBase;

public class SecurityTabs extends ViewContainer<AdvancedFeature>
{
    @Override
    protected List<ViewBinding> getViewBindings()
    {
        ConsoleConfigSource consoleConfig = getManager().getComponent(ConsoleConfigSource.class);

        final List<ViewBinding> bindings = new ArrayList<ViewBinding>();
        // The protection pair is always added first, and the overview and update mode pairs always
        // follow the optional licence pair.
        bindings.add(new ViewBinding(ProtectionController.class, ProtectionSettingsPanel.class));

        if (consoleConfig.isCaching())
        {
            bindings.add(new ViewBinding(LicensePanel.class, SerialFeature.class));
        }
        bindings.add(new ViewBinding(FeatureRegistry.class, SecurityOverviewPanel.class));
        bindings.add(new ViewBinding(UpdateModeSettings.class, UpdateModePage.class));

        if (getManager().getComponent(ProductBase.class).isAutoStartEnabled())
        {
            bindings.add(new ViewBinding(ConfigurationPanel2.class, ConfigurationPanel.class));
        }

        return bindings;
    }

    @Override
    public synchronized void start()
    {
        super.start();
    }

    @Override
    public boolean stop()
    {
        // When the tab listener refuses, stop returns false without calling super.stop, so the
        // container keeps running.
        return getActiveView().tabListener.canSwitch() ? super.stop() : false;
    }

}
