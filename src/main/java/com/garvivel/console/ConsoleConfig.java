/*
 * Supplies a fixed component configuration: each getter returns the class to use for one console
 * feature, and the four flags all return true. The base types in the signatures allow subclasses,
 * but every getter except the locator returns the base class itself. Only the app locator depends
 * on the running system, which is queried on every call rather than cached.
 */
package com.garvivel.console;

import com.ralmelix.settings.ui.AdminNetPanel;
import com.ralmelix.settings.ui.ApplicationBlockController;
import com.ralmelix.settings.ui.FilterModeSettings;
import com.ralmelix.settings.ui.QuotaFeature;
import com.ralmelix.settings.ui.ReportPanel2;
import com.ralmelix.settings.ui.TimeFeatureBase;
import com.b.component.BaseComponent;
import com.platform.home.console.apps.AppLocator;
import com.platform.home.console.apps.macos.MacAppLocator;
import com.platform.home.console.apps.windows.WindowsAppLocator;
import com.store.platform.OperatingSystem;

import jni.com.garvivel.os.NativeUtils;

public class ConsoleConfig extends BaseComponent implements
        ConsoleConfigSource {

    @Override
    public Class<? extends TimeFeatureBase> getQuotaClass() {
        return QuotaFeature.class;
    }

    @Override
    public Class<? extends ReportPanel2> getReportClass() {
        return ReportPanel2.class;
    }

    @Override
    public Class<? extends FilterModeSettings> getFilterModeClass() {
        return FilterModeSettings.class;
    }

    @Override
    public Class<? extends AppLocator> getPlatformClass() {
        // Any system family other than macOS, including Linux, falls through to the Windows
        // locator.
        return NativeUtils.getSystemFamily() == OperatingSystem.MacOS ? MacAppLocator.class
                : WindowsAppLocator.class;
    }

    @Override
    public Class<? extends ApplicationBlockController> getApplicationBlockClass() {
        return ApplicationBlockController.class;
    }

    @Override
    public Class<? extends AdminNetPanel> getAdminNetClass() {
        return AdminNetPanel.class;
    }

    /**
     * Like isCaching, isVisible and showsExpiration, this is a constant, so no flag here can be
     * switched off without changing code.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isCaching() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public boolean showsExpiration() {
        return true;
    }

}
