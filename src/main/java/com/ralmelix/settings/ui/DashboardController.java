/*
 * Builds a per-user dashboard from several settings controllers that create takes from the
 * component manager. Each child gets a listener that reports back through onReceived. refresh
 * marks every child as awaited, and allResponsesReceived applies the selected user's filter
 * settings once all have answered, or when a child reports on its own while nothing is awaited.
 * applyProfile then passes those settings to an embedded protection controller and to the filter
 * controller, and updates each DashboardPanel's license, time, domain-list, download and
 * application-blocking indicators. The dashboard itself saves, cancels and exchanges nothing, and
 * isModified is always false.
 */
package com.ralmelix.settings.ui;

import app.annotation.NonNull;
import app.annotation.Nullable;
import com.ralmelix.browser.protection.ui.ProtectionController;
import com.ralmelix.browser.protection.ui.ProtectionWindow;
import com.ralmelix.exception.FormattedException;
import com.ralmelix.livemark.home.admin.net.BlockAppsSettings;
import com.ralmelix.livemark.home.admin.net.BlockDownSettings;
import com.ralmelix.livemark.home.admin.net.FilterSettings;
import com.ralmelix.livemark.home.admin.net.ScheduleSettings;
import com.ralmelix.ui2.AbstractExchange;
import com.ralmelix.ui2.EditableController;
import com.ralmelix.ui2.Exchangeable;
import com.ralmelix.ui2.SaveCallback;
import com.ralmelix.ui2.UserSelector;
import com.ralmelix.ui2.ViewController;
import com.b.component.ComponentManager;
import com.garvivel.console.ConsoleConfigSource;
import com.ralmelix.console.FeatureLoader;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;

public class DashboardController extends UserSelector<FilterSettings, DashboardPanel> {

    /**
     * Property name under which the filter mode of the selected user is published
     */
    public static final String FILTER_MODE_KEY = "filterMode";

    private ConsoleConfigSource configSource;

    private ProtectionController<ProtectionWindow> protectionController;

    private FilterModeSettings filterController;

    private LicensePanel passwordController;

    private TimeFeatureBase timeController;

    private SecurityTabs reportController;

    private DomainListFeature overviewController;

    private AdminNetPanel statusController;

    private ApplicationBlockController applicationController;

    private ReportPanel2 profileController;

    /**
     * Each of the seven listeners ignores the payload and only tells onReceived which child
     * answered.
     */
    protected final Exchangeable filterListener = new AbstractExchange() {
        @Override
        public void exchange(final Object data, final SaveCallback source) {
            onReceived(filterController);
        }
    };

    protected final Exchangeable passwordListener = new AbstractExchange() {
        @Override
        public void exchange(final Object data, final SaveCallback source) {
            onReceived(passwordController);
        }
    };

    protected final Exchangeable timeListener = new AbstractExchange() {
        @Override
        public void exchange(final Object data, final SaveCallback source) {
            onReceived(timeController);
        }
    };

    protected final Exchangeable overviewListener = new AbstractExchange() {
        @Override
        public void exchange(final Object data, final SaveCallback source) {
            onReceived(overviewController);
        }
    };

    protected final Exchangeable statusListener = new AbstractExchange() {
        @Override
        public void exchange(final Object data, final SaveCallback source) {
            onReceived(statusController);
        }
    };

    protected final Exchangeable applicationListener = new AbstractExchange() {
        @Override
        public void exchange(final Object data, final SaveCallback source) {
            onReceived(applicationController);
        }
    };

    protected final Exchangeable profileListener = new AbstractExchange() {
        @Override
        public void exchange(final Object data, final SaveCallback source) {
            onReceived(profileController);
        }
    };

    /**
     * The protection and filter controllers receive the settings first; each indicator then reads
     * its child's profile for the selected user key, and updateExtras runs last.
     */
    @Override
    public void applyProfile(final FilterSettings settings) {
        super.applyProfile(settings);
        updateProtection(settings);
        updateFilterMode();
        updateLicense();
        updateTimeLimits();
        updateDomainLists();
        updateDownloadBlocking();
        updateApplicationBlocking();
        updateExtras();
    }

    /**
     * There is no save, cancel or result code, since the dashboard only displays what its children
     * hold.
     */
    @Override
    protected EditableController<DashboardPanel>.SaveAction createSaveAction() {
        return null;
    }

    @Override
    protected EditableController<DashboardPanel>.CancelAction createCancelAction() {
        return null;
    }

    @Override
    protected Integer getResultCode() {
        return null;
    }

    @Override
    protected int getSelectionIndex() {
        // Any attempt to build a dashboard message from a selection index fails here.
        throw new FormattedException("Dashboard is not exchanging messages per se");
    }

    @Override
    public void create(@NonNull final ComponentManager manager) {
        super.create(manager);

        // The protection controller is registered as an anonymous subclass whose windows show the
        // toggle button only when the selected user key equals the key from
        // getSelectedUserKeyFromUsers.
        protectionController = (ProtectionController) manager.addComponent(new ProtectionController<ProtectionWindow>() {
            @Override
            public void applyProfile(final @NonNull FilterSettings settings) {
                super.applyProfile(settings);
                for (final ProtectionWindow window : views) {
                    window.getToggleButton().setVisible(getSelectedUserKey().equals(getSelectedUserKeyFromUsers()));
                }
            }

            @Override
            public String toString() {
                return "profileStatusController-embedded-in-Dashboard";
            }
        }).getComponent();

        configSource = requireComponent(ConsoleConfigSource.class);

        filterController = requireComponent(FilterModeSettings.class);
        // The license panel is optional. Listener registration, removal and refresh skip it when it
        // is null.
        passwordController = findComponent(LicensePanel.class);
        timeController = requireComponent(TimeFeatureBase.class);
        overviewController = requireComponent(DomainListFeature.class);
        statusController = requireComponent(AdminNetPanel.class);
        applicationController = requireComponent(ApplicationBlockController.class);
        profileController = requireComponent(ReportPanel2.class);
        reportController = requireComponent(SecurityTabs.class);

        // Runs last because registration calls each child resolved above.
        addListeners();
    }

    @Override
    public void start() {
        super.start();
        // The embedded protection controller starts after the dashboard and stops before it.
        protectionController.start();
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public boolean stop() {
        protectionController.stop();
        return super.stop();
    }

    /**
     * Each add must return true; with assertions enabled, registering a listener that is already
     * present fails.
     */
    private void addListeners() {
        boolean added = filterController.addListener(filterListener);
        assert added : "Should not be already added";

        if (passwordController != null) {
            added = passwordController.addListener(passwordListener);
            assert added : "Should not be already added";
        }

        added = timeController.addListener(timeListener);
        assert added : "Should not be already added";

        added = overviewController.addListener(overviewListener);
        assert added : "Should not be already added";

        added = statusController.addListener(statusListener);
        assert added : "Should not be already added";

        added = applicationController.addListener(applicationListener);
        assert added : "Should not be already added";

        added = profileController.addListener(profileListener);
        assert added : "Should not be already added";
    }

    /**
     * Mirrors addListeners for destroy; with assertions enabled, removing a listener that was
     * never registered fails.
     */
    private void removeListeners() {
        boolean removed = filterController.removeListener(filterListener);
        assert removed : "Should have been removed";

        if (passwordController != null) {
            removed = passwordController.removeListener(passwordListener);
            assert removed : "Should have been removed";
        }

        removed = timeController.removeListener(timeListener);
        assert removed : "Should have been removed";

        removed = overviewController.removeListener(overviewListener);
        assert removed : "Should have been removed";

        removed = statusController.removeListener(statusListener);
        assert removed : "Should have been removed";

        removed = applicationController.removeListener(applicationListener);
        assert removed : "Should have been removed";

        removed = profileController.removeListener(profileListener);
        assert removed : "Should have been removed";
    }

    /**
     * Every child is awaited, then the base refresh runs them. Each child must implement
     * SaveCallback, or the cast throws.
     */
    @Override
    public void refresh() {
        waitFor((SaveCallback) filterController);
        // Skipped when absent, since addListeners registered no listener that could report it.
        if (passwordController != null) {
            waitFor((SaveCallback) passwordController);
        }
        waitFor((SaveCallback) timeController);
        waitFor((SaveCallback) overviewController);
        waitFor((SaveCallback) statusController);
        waitFor((SaveCallback) applicationController);
        waitFor((SaveCallback) profileController);
        super.refresh();
    }

    @Override
    public void exchange(final Object data, final SaveCallback source) {
        super.exchange(data, source);
        // Any exchange delivered to the dashboard itself reapplies the indicators after the base
        // handling.
        allResponsesReceived();
    }

    @Override
    public void destroy() {
        removeListeners();
        super.destroy();
    }

    /**
     * A child reporting outside a load of the dashboard (a save, a notification) refreshes the
     * indicators too.
     */
    @Override
    protected void onReceived(final Object source) {
        // Read before super.onReceived, which may take the source off waitingFor. For example,
        // during a refresh the last child is awaited and completion is left to the base class; a
        // child saving on its own is not awaited, so with an empty wait set the indicators update
        // here.
        final boolean awaited = waitingFor.contains(source);
        super.onReceived(source);
        if (!awaited && waitingFor.isEmpty()) {
            allResponsesReceived();
        }
    }

    /**
     * Once every child has reported, the indicators follow the filter settings of the selected
     * user.
     */
    @Override
    protected boolean allResponsesReceived() {
        final FilterSettings settings = filterController.getSelectedProfile();
        // Nothing is applied without a selected profile; the base result is returned either way.
        if (settings != null) {
            applyProfile(settings);
        }
        return super.allResponsesReceived();
    }


    private void updateProtection(final FilterSettings settings) {
        protectionController.applyProfile(settings);
    }


    private void updateFilterMode() {
        // Needs a filter profile for the selected user key; FILTER_MODE_KEY is fired with that
        // profile's mode and null as the old value.
        final FilterSettings settings = filterController.getProfilesByKey().get(getSelectedUserKey());
        filterController.applyProfile(settings);
        firePropertyChange(FILTER_MODE_KEY, null, settings.getFilterMode());
    }

    protected void updateLicense() {
        for (final DashboardPanel panel : views) {
            final DashboardPanel.LicensePanel licenseView = panel.getLicensePanel();
            // Panels without a license view are skipped; status, explanation and expiry all come
            // from passwordController.
            if (licenseView != null) {
                licenseView.setInfo(passwordController.getCurrentStatus(),
                        passwordController.getCurrentExplanation(), passwordController.getExpiryDate());
            }
        }
    }

    protected void updateTimeLimits() {
        // Needs a ScheduleSettings profile for the selected key. For example, a disabled schedule
        // with connect time enabled gives 1 and TIME_ENABLED; only both disabled gives 0 and
        // TIME_DISABLED.
        ScheduleSettings schedule = (ScheduleSettings) timeController.getProfilesByKey().get(getSelectedUserKey());

        // time limits count as set when the schedule or the connect time is enabled
        final int pauseConnect = !schedule.isEnabled()
                && !schedule.getConnectTime().isEnabled() ? 0 : 1;

        for (final DashboardPanel panel : views) {
            panel.browsersField.update(pauseConnect != 0
                    ? DashboardPanel.TIME_ENABLED : DashboardPanel.TIME_DISABLED);
        }
    }

    protected void updateDomainLists() {
        for (final DashboardPanel panel : views) {
            // Depends on whether the domain-list controller is selected, not on the selected
            // user's profile.
            panel.timeField.update(overviewController.isSelected()
                    ? DashboardPanel.CUSTOM_LIST_ENABLED : DashboardPanel.CUSTOM_LIST_DISABLED);
        }
    }

    protected void updateDownloadBlocking() {
        // Needs a download-blocking profile for the selected user key; the application-blocking
        // update below has the same need.
        final BlockDownSettings downloadSettings = statusController.getProfilesByKey().get(getSelectedUserKey());

        for (final DashboardPanel panel : views) {
            panel.setDownloadBlockingEnabled(downloadSettings.isEnabled());
        }
    }

    protected void updateApplicationBlocking() {
        final BlockAppsSettings appSettings = applicationController.getProfilesByKey().get(getSelectedUserKey());
        for (final DashboardPanel panel : views) {
            panel.setAppBlockingEnabled(appSettings.isEnabled());
        }
    }

    /**
     * Empty hook, called last from applyProfile.
     */
    protected void updateExtras() {

    }

    public ProtectionController<ProtectionWindow> getProtectionController() {
        return protectionController;
    }

    public FilterModeSettings getFilterController() {
        return filterController;
    }

    @Nullable
    public LicensePanel getPasswordController() {
        return passwordController;
    }

    public TimeFeatureBase getTimeController() {
        return timeController;
    }

    public SecurityTabs getReportController() {
        return reportController;
    }

    public DomainListFeature getOverviewController() {
        return overviewController;
    }

    public AdminNetPanel getStatusController() {
        return statusController;
    }

    public ApplicationBlockController getApplicationController() {
        return applicationController;
    }

    public ReportPanel2 getProfileController() {
        return profileController;
    }

	/**
	 * Shows the controller given at construction in the main window's feature loader.
	 */
	public static class DashboardAction extends AbstractAction {

		private ViewController controller;

		public DashboardAction(ViewController controller) {
			this.controller = controller;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The feature loader is looked up through the controller's manager each time the
			// action fires.
			controller.getManager().getComponent(FeatureLoader.class).showFeature(this.controller);
		}
	}

}
