/*
 * Builds the console's main-window menus. Each feature pairs a controller, either fixed or named
 * by the ConsoleConfigSource, with a freshly created view, and the dashboard and time quota
 * controllers are kept for callers. Stopping logs the connection service out when the base stop
 * succeeds.
 */
package com.ralmelix.console;

import app.annotation.Nullable;
import com.ralmelix.settings.ui.AdvancedFeature;
import com.ralmelix.settings.ui.AppKillerFeature;
import com.ralmelix.settings.ui.BlockDownFeature;
import com.ralmelix.settings.ui.CustomListFeature;
import com.ralmelix.settings.ui.DashboardController;
import com.ralmelix.settings.ui.DashboardPanel;
import com.ralmelix.settings.ui.DomainListFeature;
import com.ralmelix.settings.ui.FilterPage;
import com.ralmelix.settings.ui.ReportPanel;
import com.ralmelix.settings.ui.SecurityTabs;
import com.ralmelix.settings.ui.TimeFeatureBase;
import com.ralmelix.settings.ui.TimeQuotaFeature;
import com.ralmelix.ui.MenuController;
import com.ralmelix.ui.MenuController.MenuPosition;
import com.ralmelix.ui2.BaseView;
import com.ralmelix.ui2.ViewController;
import com.garvivel.console.ConsoleConfigSource;

public class FeatureLoader extends MenuController {
	private DashboardController homeFeature;
	private TimeFeatureBase timeFeature;

	@Override
	protected void buildMenus() {
		ConsoleConfigSource configSource = getManager().getComponent(ConsoleConfigSource.class);
		ViewController filterMenu = createFeature(configSource.getFilterModeClass(), FilterPage.class);
		ViewController securityMenu = createFeature(SecurityTabs.class, AdvancedFeature.class);
		// Kept in a field, like homeFeature, for its getter; it is null when the config source
		// supplies no quota class.
		timeFeature = createFeature(configSource.getQuotaClass(), TimeQuotaFeature.class);
		ViewController domainMenu = createFeature(DomainListFeature.class, CustomListFeature.class);
		ViewController downMenu = createFeature(configSource.getAdminNetClass(), BlockDownFeature.class);
		ViewController appKillerMenu = createFeature(configSource.getApplicationBlockClass(), AppKillerFeature.class);
		ViewController reportMenu = createFeature(configSource.getReportClass(), ReportPanel.class);
		homeFeature = createFeature(DashboardController.class, DashboardPanel.class);

		// Menu order comes from these calls, not from creation order: downMenu is added after
		// appKillerMenu.
		addMenu(homeFeature, MenuPosition.HOME);
		addMenu(filterMenu, MenuPosition.FEATURE);
		addMenu(timeFeature, MenuPosition.FEATURE);
		addMenu(domainMenu, MenuPosition.FEATURE);
		addMenu(appKillerMenu, MenuPosition.FEATURE);
		addMenu(downMenu, MenuPosition.FEATURE);
		addMenu(reportMenu, MenuPosition.FEATURE);
		addMenu(securityMenu, MenuPosition.FEATURE);
	}

	private <C extends ViewController<V>, V extends BaseView<C>> C createFeature(
			@Nullable Class<? extends C> controller,
			Class<? extends V> view) {
		// A null controller class yields null, so that feature's entry is passed to addMenu as
		// null.
		if (controller != null) {
			// getOrInstantiate reuses a controller already in the component manager, in which case
			// the new view is added to that existing controller.
			C ctrl = getManager().getOrInstantiate(controller).getComponent();
			try {
				// The view class needs an accessible no-argument constructor. If creating or
				// adding the view fails, the error goes to handleException and the controller is
				// still returned without that view.
				V v = view.newInstance();
				ctrl.addView(v);
			} catch (final Exception e) {
				handleException(e);
			}
			return ctrl;
		}
		return null;
	}

	@Override
	public boolean stop() {
		final boolean stopped = super.stop();
		// Logout happens only when the base class reports that the stop took place.
		if (stopped) {
			getConnectionService().logout();
		}
		return stopped;

	}

	public DashboardController getHomeFeature() {
		return homeFeature;
	}

	public TimeFeatureBase getTimeFeature() {
		return timeFeature;
	}

	@Override
	protected void onHelp() {
		MenuFactory.openHelp();
	}
}
