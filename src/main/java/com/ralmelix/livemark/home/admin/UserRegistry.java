/*
 * Cached data manager for UserAccount entities, stored in the userInfo table of the encrypted H2
 * database. start builds a UserDirectory over the UserProvider component, then runs the base start
 * and loads all entities. When keys or the current user are requested, a pending directory refresh
 * copies the directory's accounts into the cache. findAll attaches provider pictures to its
 * results, and field iteration for UserAccount leaves out the local flag. stop drops the
 * directory, after which currentUser returns null.
 */
package com.ralmelix.livemark.home.admin;

import com.ralmelix.util.MiscUtils;
import com.ralmelix.livemark.home.admin.net.UserAccount;
import com.store.entity.DynamicType;
import com.store.entity.Entity;
import com.framework.entity.persistence.PersistenceMapper;
import com.b.store.h2.DataStore;
import com.b.store.h2.EncryptedH2Database;
import com.app.entity.persistence.mapping.FieldMapping;
import com.garvivel.core.CoreResources;
import com.jalnedor.resources.ResourceManager;

import app.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class UserRegistry extends CachingDataManager<UserAccount> {

	protected static final ResourceManager log = CoreResources.resources;

	/**
	 * The default account built here is a single shared instance. createNew hands out copies of
	 * it, and UserDirectory puts it into the map on every refresh.
	 */
	public static final Entity.Key DEFAULT_LOGIN_KEY = UserScopedService.keyFor("general.default");
	public static final UserAccount DEFAULT_ACCOUNT = new UserAccount(
			DEFAULT_LOGIN_KEY, //
			log.getString("general.default"), //
			"");

	private UserDirectory directory;
	private DataStore schema;

	@Override
	public synchronized void start() {
		// The directory is created before super.start and findAllEntities run, so later getKeys
		// and currentUser calls have a directory to refresh.
		UserProvider loginSource = findComponent(UserProvider.class);
		this.directory = new UserDirectory(loginSource);

		super.start();
		findAllEntities();
	}

	@Override
	public boolean stop() {
		// Clearing the directory makes currentUser return null after stop.
		this.directory = null;
		return super.stop();
	}

	@Override
	protected Entity.Key defaultKey() {
		return DEFAULT_LOGIN_KEY;
	}

	@Override
	protected DataStore getSchema() {
		// Looked up on first use and cached.
		if (schema == null) {
			EncryptedH2Database storage = findComponent(EncryptedH2Database.class);
			schema = storage;
		}
		return schema;
	}

	@Override
	protected Class<? extends Entity> entityClass() {
		return UserAccount.class;
	}

	@Override
	public void addLoaders(DynamicType dtype, Set<FieldMapping> store) {
		PersistenceMapper mapper = getEntityStore();
		// The limits are 255 for login, display name and domain, 6 for locale and 60 for time
		// zone.
		DataStore.Table table = getSchema().getOrCreateTable("userInfo");

		Collections
				.addAll(store, //
						mapper.mapFieldWithLimit(UserAccount.loginField, table,
								255), //
						mapper.mapFieldWithLimit(UserAccount.displayNameField,
								table, 255), //
						mapper.mapFieldWithLimit(UserAccount.domainField,
								table, 255), //
						mapper.mapFieldWithLimit(UserAccount.localeField, table,
								6), //
						mapper.mapFieldWithLimit(UserAccount.timeZoneField,
								table, 60) //
				);
	}

	@Override
	public UserAccount createNew() {
		// Returns a copy, so the shared DEFAULT_ACCOUNT instance itself is not handed out.
		return DEFAULT_ACCOUNT.copy();
	}

	// =============================================================
	// DATA
	// =============================================================

	@Override
	protected synchronized Set<Entity.Key> getKeys() {
		// When the directory needs a refresh, its accounts are put into the cache before the keys
		// are returned.
		refreshDirectory();

		return this.cache.keySet();
	}

	private void refreshDirectory() {
		if (this.directory.needsRefresh()) {
			this.directory.refresh();
			// update the cache
			for (UserAccount ua : this.directory.getUsers().values()) {
				cacheEntry(ua);
			}
		}
	}

	@Override
	public synchronized Collection<UserAccount> findAll(UserAccount query,
			DataStore.ValueSource source) {
		Collection<UserAccount> laos = super.findAll(query, source);
		// When nothing matches, the picture is attached to the query object itself, which the
		// caller still holds.
		if (laos.isEmpty())
			attachPicture(query);
		else {
			for (UserAccount lao : laos)
				attachPicture(lao);
		}

		return laos;
	}

	/**
	 * @return the user account associated with the active login, or null if
	 *         it is unknown or no such account was recorded.
	 */
	@Nullable
	public synchronized UserAccount currentUser() {
		// Blocks until the service is running. If the wait is interrupted, the interrupt is kept
		// and null is returned.
		awaitRunning();
		if (this.directory == null)
			return null;
		refreshDirectory();
		UserAccount userAccount = this.directory.currentUser();
		// The directory's account is swapped for the cached or newly created entity with the same
		// key.
		return userAccount != null ? getOrCreate(userAccount.getKey()) : null;
	}

	private void awaitRunning() {
		synchronized (this) {
			if (!getState().isStarted())
				try {
					// wait releases this object's monitor, which currentUser already holds, so
					// other synchronized methods can run while this one waits.
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
		}
	}

	public UserAccount findByLogin(String select) {
		String normalized = UserDirectory.normalizeLogin(select);
		UserAccount match = null;
		// Compares each stored login with the normalised argument. A null or empty argument
		// normalises to null and so matches nothing.
		for (UserAccount u : getAllEntries().values())
			if (u.getLogin().equals(normalized)) {
				match = u;
				break;
			}
		return match;
	}

	// ===========================================================
	// Misc
	// ===========================================================

	private void attachPicture(UserAccount account) {
		// Only a non-null picture replaces the account's raw data, so an existing picture is kept
		// when the provider returns none.
		byte[] pictureRaw = directory.loadPicture(account);
		if (pictureRaw != null) {
			account.setRawData(pictureRaw);
		}
	}

	@Override
	protected Iterator<DynamicType.Field> fieldIterator(DynamicType store) {
		// The local flag is dropped from the field list for UserAccount. UserDirectory.refresh
		// sets that flag from the UserProvider.
		if (DynamicType.forClass(UserAccount.class) == store) {
			DynamicType.Field[] fields = store.getAllFields();
			List<DynamicType.Field> l = new ArrayList<DynamicType.Field>(Arrays.asList(fields));
			// remove the isLocal field
			l.remove(UserAccount.localFlagField);
			return MiscUtils
					.arrayIterator(l
							.toArray(new DynamicType.Field[l.size()]));
		} else {
			return super.fieldIterator(store);
		}
	}
}
