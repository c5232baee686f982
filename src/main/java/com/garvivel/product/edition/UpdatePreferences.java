package com.garvivel.product.edition;

import com.ralmelix.livemark.home.admin.ConfigurationManager;
import com.ralmelix.livemark.home.admin.CustomListsManager;
import com.ralmelix.livemark.home.admin.DownloadBlockerManager;
import com.ralmelix.livemark.home.admin.FilteringService;
import com.ralmelix.livemark.home.admin.KillerComponent;
import com.ralmelix.livemark.home.admin.QuotaTracker;
import com.ralmelix.livemark.home.admin.ReportingService;
import com.ralmelix.livemark.home.admin.TimeRestrictionManager;
import com.ralmelix.livemark.home.admin.UserScopedService;
import com.ralmelix.livemark.home.admin.net.BlockAppsSettings;
import com.ralmelix.livemark.home.admin.net.BlockDownSettings;
import com.ralmelix.livemark.home.admin.net.FilterSettings;
import com.ralmelix.livemark.home.admin.net.ProfileEntity;
import com.ralmelix.livemark.home.admin.net.ProfileFilterHandler;
import com.ralmelix.livemark.home.admin.net.ScheduleSettings;
import com.ralmelix.livemark.home.admin.net.SecuritySettings;
import com.ralmelix.livemark.home.admin.net.UrlFilterList;
import com.ralmelix.livemark.home.admin.net.UserAccount;
import com.ralmelix.notification.NotificationCenter;
import com.ralmelix.common.util.net.NetworkUtils;
import com.app.client.product.update.SoftwareUpdater;
import com.app.client.product.update.UpdateStatus;
import com.b.proxy.ProxyService;
import com.garvivel.home.HomeUtils;
import com.garvivel.product.ProductBase;
import com.platform.service.Refreshable;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The service's edition: license and status ({@link EditionService}) over the stored
 * {@link SecuritySettings} row, with the error reports and visit log of the running service.
 */
public class UpdatePreferences extends EditionService<SecuritySettings> {

	/**
	 * Logs a failure of the service.
	 */
	public void report(String message, Throwable e) {
		log.error(message, e);
	}

	/**
	 * Logs a failure while serving a connection.
	 */
	public void reportError(String message, Throwable e) {
		report(message, e);
	}

	/**
	 * @return the stored settings row (update mode and status among them)
	 */
	public SecuritySettings getSecuritySettings() {
		return getCurrentLicense();
	}

	/**
	 * On the first start, the installer's password, secret question and answer (admdp and ans as
	 * the installer hashed them) and security mode become the stored settings.
	 */
	@Override
	protected void initializeLicense() {
		super.initializeLicense();
		if (isSetupPending()) {
			final SecuritySettings settings = getSecuritySettings();
			settings.setPassword(HomeUtils.getInstallerValue(HomeUtils.admdpKey));
			settings.setQuestion(HomeUtils.getInstallerValue(HomeUtils.askKey));
			settings.setAnswer(HomeUtils.getInstallerValue(HomeUtils.ansKey));
			final String security = HomeUtils.getInstallerValue(HomeUtils.securityKey);
			if (security != null) {
				settings.withKey(FilterSettings.FilterMode.fromValue(Integer.parseInt(security)));
			}
			getManager4().saveEntity(settings);
		}
	}

	/**
	 * Logs a visited URL and whether it was blocked.
	 */
	public void logVisit(URL url, boolean blocked) {
		log.debug("Visit {} {}", url, blocked ? "blocked" : "allowed");
		final ReportingService reports = findComponent(ReportingService.class);
		if (reports != null) {
			reports.logVisit(url, blocked);
		}
	}

	/* ******************************************************************
	 * ADMIN PROTOCOL: the console's requests (ProfileFilterHandler)
	 * ******************************************************************/

	public static final String PROFILES_LOADED_EVENT = "com.garvivel.HomeAdmin.FilteringManagerDidLoadProfiles";

	private ConfigurationManager configurations;

	/**
	 * @return [current user's data, data of every user by key], as the console's user selectors read it
	 */
	private List<Object> loadProfiles(Class<? extends UserScopedService<?>> type) {
		final UserScopedService<?> manager = requireStarted(type);
		return ProfileFilterHandler.packArgs(manager.getAllEntries(), manager.getCurrentData());
	}

	/**
	 * Stores the data of the users sent by the console.
	 */
	private <T extends ProfileEntity> boolean saveProfiles(Class<? extends UserScopedService<T>> type, Map<?, T> profiles) {
		final UserScopedService<T> manager = requireStarted(type);
		if (!profiles.isEmpty()) {
			manager.putAll((Map) profiles);
			manager.sumCounts();
		}
		return true;
	}

	/** Filter settings of the users (21/0). */
	public List<Object> getProfileNames() {
		return loadProfiles(FilteringService.class);
	}

	/** Saves the filter settings of the users (21/1) and tells the observers. */
	public boolean testMap(Map profiles) {
		final boolean saved = saveProfiles(FilteringService.class, (Map<?, FilterSettings>) profiles);
		NotificationCenter.getInstance().postNotification(PROFILES_LOADED_EVENT, this, profiles);
		return saved;
	}

	/** Allowed hours of the users (24/1). */
	public List<Object> getFilterNames() {
		return loadProfiles(TimeRestrictionManager.class);
	}

	/** Saves the allowed hours and the daily quota of the users (24/2). */
	public boolean matchesFilter(Map profiles) {
		final boolean saved = saveProfiles(TimeRestrictionManager.class, (Map<?, ScheduleSettings>) profiles);
		final QuotaTracker quotas = requireStarted(QuotaTracker.class);
		for (ScheduleSettings schedule : ((Map<?, ScheduleSettings>) profiles).values()) {
			quotas.getOrCreate(schedule.getKey()).copyFrom(schedule.getConnectTime());
		}
		quotas.sumCounts();
		return saved;
	}

	/** Blocked applications of the users (27/1). */
	public List<Object> getProfiles() {
		return loadProfiles(KillerComponent.class);
	}

	/** Saves the blocked applications of the users (27/2). */
	public void setProfiles(Map profiles) {
		saveProfiles(KillerComponent.class, (Map<?, BlockAppsSettings>) profiles);
	}

	/** Blocked downloads of the users (28/1). */
	public List<Object> getFilter() {
		return loadProfiles(DownloadBlockerManager.class);
	}

	/** Saves the blocked downloads of the users (28/2). */
	public void setFilter(Map profiles) {
		saveProfiles(DownloadBlockerManager.class, (Map<?, BlockDownSettings>) profiles);
	}

	/** Custom lists of the users (20/0). */
	public List<Object> getCustomLists() {
		return loadProfiles(CustomListsManager.class);
	}

	/** Saves the custom lists of the users (20/1). */
	public boolean setEnabled(Map profiles) {
		return saveProfiles(CustomListsManager.class, (Map<?, UrlFilterList>) profiles);
	}

	/** Blocks the domain for the current user (20/3). */
	public void addKey(String domain) {
		final CustomListsManager lists = requireStarted(CustomListsManager.class);
		final UrlFilterList list = lists.getCurrentData();
		list.addBlockedDomain(domain);
		lists.saveEntity(list);
	}

	/** Removes the rules of the domain from the current user's list (20/2). */
	public void removeKey(String domain) {
		final CustomListsManager lists = requireStarted(CustomListsManager.class);
		final UrlFilterList list = lists.getCurrentData();
		final String pattern = UrlFilterList.toUrlPattern(domain);
		for (UrlFilterList.UrlRule rule : new ArrayList<UrlFilterList.UrlRule>(list.getEntries())) {
			if (rule.getUri().equals(pattern)) {
				list.getEntries().remove(rule);
			}
		}
		list.getFieldStates().markDirty(UrlFilterList.entriesProperty);
		lists.saveEntity(list);
	}

	/** Visit reports of the users (25/1). */
	public List<Object> getProfileSettings() {
		return loadProfiles(ReportingService.class);
	}

	/** Clears the report of the user (25/2). */
	public void submitAccount(UserAccount account) {
		requireStarted(ReportingService.class).clear(account);
	}

	/** Whether the white list mode may be offered (gestalt 10). */
	public boolean isAvailable() {
		return isEngineAvailable();
	}

	/** The address the admin port listens on (19/0). */
	public String getInterface() {
		return getManager().getAttribute("garvivel.admin.host") + ":" + getManager().getAttribute("garvivel.admin.port");
	}

	/**
	 * Connect test of the diagnostic (26/1): the proxy cache is refreshed, then an HTTP connection
	 * is opened to the product's server (garvivel.server.url); failing to connect throws.
	 */
	public void refresh() throws IOException {
		final Refreshable proxy = findComponent(ProxyService.class);
		if (proxy != null) {
			proxy.refresh();
		}
		final URLConnection connection = NetworkUtils.openConnection(
				getManager().getComponent(ProductBase.class).getServerUrl().toURL(), 5000, 5000);
		try {
			connection.connect();
		} finally {
			NetworkUtils.close(connection);
		}
	}

	/** Installs the available update (23/1). */
	public void performUpdate() throws IOException {
		requireStarted(SoftwareUpdater.class).installIfAvailable();
	}

	/** Checks for an update (23/2). */
	public UpdateStatus checkForUpdates() throws IOException {
		return requireStarted(SoftwareUpdater.class).checkForUpdate();
	}

	/** Sets the admin password (29/1), stored hashed as the installer stores it. */
	public boolean hasProfile(String password) {
		final SecuritySettings settings = getSecuritySettings();
		settings.setPassword(HomeUtils.hashValue(password));
		getManager4().saveEntity(settings);
		return true;
	}

	/** Sets the secret question and its answer (29/2), the answer hashed. */
	public boolean matchesRule(String question, String answer) {
		final SecuritySettings settings = getSecuritySettings();
		settings.setQuestion(question);
		settings.setAnswer(HomeUtils.hashValue(answer));
		getManager4().saveEntity(settings);
		return true;
	}

	/** Checks the admin password (29/3). */
	public boolean isEnabledFor(String password) {
		return HomeUtils.hashValue(password).equals(getSecuritySettings().getPassword());
	}

	/** The secret question (29/4). */
	public String getDefaultName() {
		return getSecuritySettings().getQuestion();
	}

	/** Checks the answer to the secret question (29/5). */
	public boolean removeProfile(String answer) {
		return HomeUtils.hashValue(answer).equals(getSecuritySettings().getAnswer());
	}

	/** Named configurations of the account (5/x). */
	public ConfigurationManager getProfileManager() {
		if (configurations == null) {
			configurations = new ConfigurationManager(getManager());
		}
		return configurations;
	}

	public String getCurrentAccount() {
		return loadAccount();
	}
}
