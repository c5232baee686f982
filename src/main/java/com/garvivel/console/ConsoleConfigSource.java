package com.garvivel.console;

import com.ralmelix.settings.ui.AdminNetPanel;
import com.ralmelix.settings.ui.ApplicationBlockController;
import com.ralmelix.settings.ui.FilterModeSettings;
import com.ralmelix.settings.ui.ReportPanel2;
import com.ralmelix.settings.ui.TimeFeatureBase;
import com.b.component.Component2;
import com.platform.home.console.apps.AppLocator;

public interface ConsoleConfigSource extends Component2 {

    /**
     * Config value
     */
    public Class<? extends TimeFeatureBase> getQuotaClass();

    /**
     * Config value
     */
    public Class<? extends ReportPanel2> getReportClass();

    /**
     * Config value
     */
    public Class<? extends FilterModeSettings> getFilterModeClass();

    /**
     * Config value
     */
    public Class<? extends AppLocator> getPlatformClass();

    /**
     * Config value
     */
    public Class<? extends ApplicationBlockController> getApplicationBlockClass();

    /**
     * Config value
     */
    public Class<? extends AdminNetPanel> getAdminNetClass();

    /**
     * Config value
     */
    public boolean isEnabled();

    /**
     * Cache feature config
     */
    public boolean isCaching();

    public boolean isVisible();

    /**
     * Whether the licence expiry date is shown
     */
    public boolean showsExpiration();
}
