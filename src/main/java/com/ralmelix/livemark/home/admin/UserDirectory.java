/*
 * Keeps an in-memory map of UserAccount objects keyed by lower-cased login, filled from a
 * UserProvider. refresh adds an account for each name the provider lists and one for the active
 * login if it is missing, then puts the shared default account. needsRefresh reports when the map
 * is empty or the active login has changed. Lookups read only this map, so their results reflect
 * the last refresh; UserRegistry checks needsRefresh before reading.
 */
package com.ralmelix.livemark.home.admin;

import com.ralmelix.exception.FormattedException;
import com.ralmelix.livemark.home.admin.net.UserAccount;
import com.garvivel.core.CoreResources;
import com.b.util.StringUtils;

import app.annotation.NonNull;
import app.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;

public class UserDirectory {
	protected static final Logger LOG = CoreResources.logger;

	protected final Map<String, UserAccount> users = new HashMap<String, UserAccount>();

	private final UserProvider source;

    /**
     * The raw active login seen at the last refresh, compared without normalising in needsRefresh.
     */
    private String lastLogin;

	public UserDirectory(@NonNull UserProvider source) {
		this.source = source;
	}

	Map<String, UserAccount> getUsers() {
		return this.users;
	}

	/**
	 * @return the user account associated with the active login, or null if
	 *         it is unknown or no such account was recorded.
	 */
	@Nullable
	synchronized UserAccount currentUser() {
		// Uses the provider's current login rather than lastLogin. After a login change that has
		// not yet been refreshed, this may return null.
		return getUsers().get(activeLoginKey());
	}

	@Nullable
	private String activeLoginKey() {
		return normalizeLogin(source.getActiveLogin());
	}

	/**
	 * Makes sure the login is lower case. Also turns empty string into null.
	 */
	@Nullable
	public static String normalizeLogin(@Nullable String select) {
		// Example: "Alice" becomes "alice"; null and "" both become null.
		return StringUtils.isNullOrEmpty(select) ? null : select.toLowerCase(Locale.ROOT);
	}

	/**
	 * @return the matching user record in the directory
	 */
	public synchronized UserAccount getUser(@NonNull List<Object> key) {
		// Matches on each account's key rather than on the map key, scanning every entry. A miss
		// throws FormattedException naming the key and the map contents.
		UserAccount ua = findUser(key);

		if (ua == null) {
			throw new FormattedException("Should have found '" + key
					+ "' in " + this.users);
		}

		return ua;
	}

	private UserAccount findUser(List<Object> key) {
		UserAccount ua = null;
		for (UserAccount lao : getUsers().values()) {
			if (lao.getKey().equals(key)) {
				ua = lao;
				break;
			}
		}
		return ua;
	}

	synchronized byte[] loadPicture(@NonNull UserAccount query) {
		// The default account gets no provider picture: null is returned for it without asking the
		// provider.
		if (!query.getKey().equals(UserRegistry.DEFAULT_LOGIN_KEY)) {
			return source.getUserPicture(query.getLogin());
		}
		else
			return null;
	}

    /**
     * Example: lastLogin "bob" and an active login of "Bob" count as a change, since the
     * comparison is case-sensitive. Both null with a non-empty map means no refresh is needed.
     */
    public boolean needsRefresh() {
        if (users.isEmpty())
            return true;
        else {
            String activeLogin = source.getActiveLogin();

            if (lastLogin == null)
                return activeLogin != null;
            else if (activeLogin == null)
                return true;
            else {
                boolean eq = lastLogin.equals(activeLogin);
                return !eq;
            }
        }
    }

    public void refresh() {
        lastLogin = source.getActiveLogin();

        for (Map.Entry<String, String> user : source.getUserNames().entrySet()) {
            String key = normalizeLogin(user.getKey());
            // Accounts already present are left as they are, so a changed name from the provider
            // is not picked up. A provider name that normalises to null is stored under the null
            // key.
            if (!users.containsKey(key)) {
                String display = "";
                String commonName = user.getValue();
                // The common name falls back to the normalised login when the provider gives none.
                UserAccount uap = new UserAccount(key, commonName != null ? commonName : key, display);
                uap.setLocal(source.isLocal(key));
                this.users.put(key, uap);
            }
        }

        String active = normalizeLogin(lastLogin);
        // An active login the provider did not list is added as a local account under its
        // normalised key, with the raw login as its name.
        if (active != null) {
            if (!users.containsKey(active)) {
                String commonName = lastLogin;
                UserAccount uap = new UserAccount(active, commonName, "");
                uap.setLocal(true);
                this.users.put(active, uap);
            }
        }
        // The default account is put on every refresh, replacing whatever that key held.
        this.users.put("general.default", UserRegistry.DEFAULT_ACCOUNT);
    }
}
