/*
 * Base for per-user data stored by default in an encrypted H2 database and keyed by lowercased
 * login. The set of keys comes from the user registry. The service registers as a listener on
 * start and unregisters on stop, and when the registry reports a changed user, that user's data is
 * deleted. currentUser detects user switches and refreshes the proxy, and putAll refreshes the
 * proxy as well.
 */
package com.ralmelix.livemark.home.admin;

import app.annotation.NonNull;
import app.annotation.Nullable;
import com.ralmelix.livemark.home.admin.net.ProfileEntity;
import com.ralmelix.livemark.home.admin.net.UserAccount;
import com.b.component.ComponentManager;
import com.store.entity.Entity;
import com.store.entity.Entity.Key;
import com.framework.entity.persistence.PersistenceMapper;
import com.app.entity.persistence.mapping.FieldMapping;
import com.b.store.h2.DataStore;
import com.b.store.h2.EncryptedH2Database;
import com.b.proxy.ProxyService;
import com.platform.service.Refreshable;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class UserScopedService<T extends ProfileEntity> extends CachingDataManager<T> {

	protected UserRegistry userManager;
	@Nullable
	private UserAccount lastActiveUser;
	protected DataStore store;

	/**
	 * For example, "Alice" and "ALICE" map to the same key.
	 */
	@NonNull
	public static Key keyFor(@NonNull String login) {
		// Lowercased with the root locale so keys ignore the case of the login.
		return new Key(login.toLowerCase(Locale.ROOT));
	}

	@Override
	public void create(@NonNull ComponentManager componentManager) {
		super.create(componentManager);
		userManager = requireComponent(UserRegistry.class);
	}

	@Override
	public synchronized void start() {
		super.start();
		userManager.addListener((DataListener) this);
	}

	@Override
	public boolean stop() {
		boolean result = super.stop();
		if (result) {
			// The listener is removed only when the base stop succeeds.
			userManager.removeListener(this);
		}
		return result;
	}

	@Override
	protected DataStore getSchema() {
		if (store == null) {
			store = requireComponent(EncryptedH2Database.class);
		}
		return store;
	}

	public void addTableLoaders(Set<FieldMapping> columns, DataStore.Table table) {
		final PersistenceMapper persistenceMapper = getEntityStore();
		Collections.addAll(columns,
				persistenceMapper.mapFieldWithLimitAndFlag(UserAccount.loginField, table, 256, includeDefault())
		);
	}

	@Override
	protected Key defaultKey() {
		return UserRegistry.DEFAULT_LOGIN_KEY;
	}

	protected boolean includeDefault() {
		return true;
	}

	@Override
	protected Set<Key> getKeys() {
		// Keys come from the user registry, not from rows already stored.
		return userManager.getKeys();
	}

	@Nullable
	public UserAccount currentUser() {
		assert userManager != null;

		final UserAccount currentUser = userManager.currentUser();
		if (currentUser != null) {
			// check if we have changed user since last call
			if (currentUser != lastActiveUser) {
				// notify the proxy service that the user changed
				final ProxyService proxy = findComponent(ProxyService.class);
				if (proxy != null) {
					proxy.refresh();
				}
				lastActiveUser = currentUser;
			}
		} else {
			// Returns null in this case; lastActiveUser is only logged.
			log.warn("No active user. Returning data for {}", lastActiveUser);
		}
		return currentUser;
	}

	@Nullable
	public synchronized T getCurrentData() {
		// Synchronized on the service, so calls from different threads resolve the current user
		// one at a time.
		return dataFor(currentUser());
	}

	@Override
	public void putAll(Map<Key, T> map) {
		super.putAll(map);
		// notify the proxy service that we changed user settings
		final Refreshable proxy = getManager().getComponent(ProxyService.class);
		if (proxy != null) {
			proxy.refresh();
		}
	}

	@Override
	public void onEntityChanged(Entity entity, AbstractDataManager manager) {
		if (manager == userManager) {
			// getOrCreate returns an entry even when none was cached, and that entry is then
			// deleted.
			deleteEntity(getOrCreate(entity.getKey()));
		} else {
			handleError("Unhandled delete notification of " + entity + " from " + manager);
		}
	}

	@Nullable
	public T dataFor(UserAccount user) {
		// A null user falls back to the current user, and if there is none, null is returned.
		if (user == null) user = currentUser();
		if (user != null) {
			return getOrCreate(user.getKey());
		} else {
			return null;
		}
	}
}
