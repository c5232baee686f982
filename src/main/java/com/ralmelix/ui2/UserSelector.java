package com.ralmelix.ui2;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

import app.annotation.NonNull;

import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.livemark.home.admin.net.ProfileEntity;
import com.ralmelix.livemark.home.admin.net.UserAccount;
import com.ralmelix.ui.ServerSelection;
import com.b.component.ComponentManager;
import com.store.entity.Entity;

/**
 * Controller editing the data associated with a single user.
 * Handles the switch from one user to another one.
 * Use {@link #getSelectAction()} to get the action intercepting user switches from
 * the user combobox
 * <p>
 * Generics: {@code <V>} : user data editor panel
 *
 * @param <T> data associated with a single user in this model
 */
public abstract class UserSelector<T extends ProfileEntity, V extends UserPicturePanel> extends EditableController<V> {

	/**
	 * Profile data keyed by user key lists. Lookups use list equality, so a key from userKey with
	 * the same name and hash finds a stored entry.
	 */
	protected final Map<List<Object>, T> profilesByKey = new HashMap<>();
	/**
	 * Event posted when the associated data has changed
	 */
	public static final String EDITED_DATA = "editedData";
	private static final String SELECTED_USER_KEY = "com.garvivel.console.selected-user";
	private static final String USERS_COMBO_KEY = "com.garvivel.console.users-combo";
	private static final String USERS_KEY = "com.garvivel.console.users";
	private MessageSession.MessageExchange exchange;
	protected T currentProfile;
	private ServerSelection serverSelection;

	/**
	 * Model associated with the user combo. Provides the users of the selection, plus the current selection
	 */
	public static class UserComboModel extends AbstractListModel implements ComboBoxModel {

		/**
		 * Selected element, can be one not part of {@link #users}
		 */
		private UserAccount selectedUser;
		private final ServerSelection users;

		public UserComboModel(@NonNull ServerSelection users) {
			this.users = users;
		}

		@Override
		public void setSelectedItem(Object anItem) {
			selectedUser = (UserAccount) anItem;
		}

		@Override
		public Object getSelectedItem() {
			return selectedUser;
		}

		@Override
		public int getSize() {
			return users.getItems().size();
		}

		@Override
		public Object getElementAt(int index) {
			return users.getItems().get(index);
		}

		public void refresh() {
			fireContentsChanged(this, 0, getSize());
		}
	}

	/**
	 * @return the user key of the currently selected user displayed in the user combo
	 */
	public List<Object> getSelectedUserKey() {
		return (List<Object>) getManager().getAttribute(SELECTED_USER_KEY);
	}

	/**
	 * Saves the key of the currently selected user
	 *
	 * @param entityKey key of the selected user
	 */
	public void setSelectedUserKey(List<Object> entityKey) {
		getManager().setAttribute(SELECTED_USER_KEY, entityKey);
	}

	/**
	 * @return the model that provides user combo rendering
	 */
	public UserComboModel getComboModel() {
		final ComponentManager cm = getManager();
		// Created once per manager and then reused. It keeps the selection current at that time,
		// so create() must come first.
		UserComboModel mdl = (UserComboModel) cm.getAttribute(USERS_COMBO_KEY);
		if (mdl == null) {
			mdl = new UserComboModel(serverSelection);
			cm.setAttribute(USERS_COMBO_KEY, mdl);
		}
		return mdl;
	}

	/**
	 * @return the flag deciding whether the user is rendered in black or in gray
	 */
	public static boolean updatePicture(UserAccount user) {
		return user.isLocal();
	}

	protected UserSelector() {
		// Runs in the constructor, so overrides of createExchange, getResultCode or
		// getSelectionIndex run before subclass fields are initialized. A null exchange registers
		// nothing.
		exchange = createExchange();
		if (exchange != null) {
			addExchange(exchange);
		}
	}

	/**
	 * @return all user accounts of the user selection
	 */
	public Collection<UserAccount> getUserProfiles() {
		return serverSelection.getItems();
	}

	/**
	 * Gets or creates the user selection shared through the component manager
	 */
	@Override
	public void create(ComponentManager cm) {
		super.create(cm);
		// Reuses the selection shared through the manager, so every controller on it sees the same
		// users.
		serverSelection = (ServerSelection) cm.getAttribute(USERS_KEY);
		if (serverSelection == null) {
			serverSelection = new ServerSelection();
			cm.setAttribute(USERS_KEY, serverSelection);
		}
	}

	@Override
	public void destroy() {
		serverSelection = null;
		super.destroy();
	}

	@Override
	protected void afterPersist() {
		super.afterPersist();
		setSelectedUserKey(currentProfile != null ? currentProfile.getKey() : getSelectedUserKeyFromUsers());
	}

	/**
	 * @return user selection model associated with this profile's ui
	 */
	public ServerSelection getServerSelection() {
		return serverSelection;
	}


	/**
	 * @return the data associated with the currently selected user in the user combo
	 */
	public T getSelectedProfile() {
		return profilesByKey.get(getSelectedUserKey());
	}

	/**
	 * @return the user record associated with the passed data record
	 */
	public UserAccount getProfileForUser(T data) {
		final Entity.Key key = data.getKey();
		return serverSelection.findByKeys(key);
	}

	/**
	 * Finds the data associated with the passed user key in the console data set
	 *
	 * @param userKey key to search for
	 * @return data matching the key or null
	 */
	public T findProfile(@NonNull List<Object> userKey) {
		final ProfileEntity data = getProfilesByKey().get(userKey);
		// Only checked with assertions enabled, and it compares only the first key element (the
		// name). Otherwise null is returned, and switchUser handles that.
		assert data != null && data.getKey().get(0).equals(userKey.get(0)) : "Should have found data associated with the proper user key" + " "
			+ userKey + " but data has key " + data.getKey();
		return (T) data;
	}

	/**
	 * @param name the user name
	 * @return a key for this user name
	 */
	public static ArrayList<Object> userKey(String name) {
		// The hash is an empty string, so this key never equals one built with a non-empty hash.
		return userKey(name, "");
	}

    /**
     * @param name the user name
     * @param hash the user login hash
     * @return a key for this user
     */
    public static ArrayList<Object> userKey(String name, String hash) {
        // Two-element key: userKey(n, h) gives [n, h].
        final ArrayList<Object> key = new ArrayList<Object>();
        key.add(name);
        key.add(hash);
        return key;
    }

	/**
	 * The action to use to switch users
	 */
	private Action selectAction = new AbstractAction() {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Acts on a plain click, and on a keyboard or modifier-click choice of a user other
			// than the selected one. Programmatic selection shows the selected user, so it
			// switches nothing.
			if (isUserChoice(e)) {
				final JComboBox cb = (JComboBox) e.getSource();
				// This is -1 when nothing is selected, which the assertion in keyForIndex rejects.
				final int index = cb.getSelectedIndex();
				// key of the newly selected user
				final List<Object> key = keyForIndex(index);

				switchUser(key);
			}
		}

		private boolean isUserChoice(ActionEvent e) {
			final int modifiers = e.getModifiers();
			final int index = ((JComboBox) e.getSource()).getSelectedIndex();
			return modifiers == InputEvent.BUTTON1_MASK || index >= 0 && !keyForIndex(index).equals(getSelectedUserKey());
		}

		@Override
		protected Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	};

	/**
	 * The action to perform when the user changes
	 */
	public Action getSelectAction() {
		return selectAction;
	}

	/**
	 * switchUser Switches to a new user record once the current one may be left,
	 * then selects the data found for the new user
	 */
	public boolean switchUser(List<Object> newUserKey) {
		// When leaving the current profile is refused, nothing changes and false is returned.
		final boolean ok = checkBeforeStop();
		if (ok) {
			// The modified state is computed against the still selected profile before the key
			// changes. Storing false resets every profile's field states.
			final boolean modified = isModified();
			setModified(modified);

			// apply new selection
			setSelectedUserKey(newUserKey);
			final T data = findProfile(newUserKey);
			if (data != null) {
				selectProfile(data);
			} else {
				handleError("Should have found profile data for user \"" + newUserKey + "\"");
			}
		}
		return ok;
	}

	public List<Object> keyForIndex(int index) {
		assert index >= 0 : "Should get the key of a selected user";
		// The index is into the selection's items, which the combo model reads in the same order.
		final List<Object> key = serverSelection.getItems().get(index).getKey();
		return key;
	}

	/**
	 * Applies the user data carried by the message
	 */
	protected void handleUsers(SppMessage msg) throws IOException {
		// The body is a list whose element 1 is the profile map; element 0 is not used here.
		applyUserData((List<Object>) deserialize(msg.getBody()));
	}

	public void applyUserData(List<Object> data) {
		notifyListeners((Map) data.get(1));
	}


	protected List<Object> getSelectedUserKeyFromUsers() {
		// Null before create and after destroy.
		if (serverSelection == null) return null;
		UserAccount user = serverSelection.getSelected();
		return user != null ? user.getKey() : null;
	}

	public T getCurrentProfile() {
		return currentProfile;
	}

	@Override
	public void save() {
		super.save();
		currentProfile = getCurrentProfile();
		if (currentProfile != null) {
			ProfileEntity data = getSelectedProfile();
			data.copyFrom(currentProfile);
		}
	}

	/**
	 * @return current user update operation
	 */
	protected MessageSession.MessageExchange createExchange() {
		final Integer request = getResultCode();
		// Without a result code no exchange is made, and afterSave then has nothing to run.
		return request == null ? null : new UserExchange(getSelectionIndex(), request);
	}

	@Override
	public void afterSave() {
		if (exchange != null) exchange.refresh();
	}


	@Override
	@SuppressWarnings("unchecked")
	public void exchange(Object d, SaveCallback callback) {
		// a new data set replaces the current one
		if (d != profilesByKey) {
			profilesByKey.clear();
		}
		loadProfiles((Map<List<Object>, T>) d);
		// Passes the internal map onward, not the map that was received.
		super.exchange(profilesByKey, callback);
	}

	protected void loadProfiles(Map<List<Object>, T> usersData) {
		profilesByKey.putAll(usersData);

		final T profile = getSelectedProfile();
		if (profile != null) selectProfile(profile);
		else
			log.error("Could not find data for selected user");
	}

	public void applyUsers(List<Object> data) {
		// Element 0 is the selected account or null; element 1 maps keys to accounts.
		final UserAccount selItem = (UserAccount) data.get(0);
		final Collection<UserAccount> users = ((Map<List<Object>, UserAccount>) data.get(1)).values();
		setUsers(users, selItem);
	}

	/**
	 * Updates the available users list and selects a new user
	 *
	 * @param users    users available for selection
	 * @param selected selected user or null if should select first
	 */
	public void setUsers(Collection<UserAccount> users, UserAccount selected) {
		// A null selection picks the first user; an empty collection makes next() throw
		// NoSuchElementException.
		if (selected == null) selected = users.iterator().next();
		serverSelection.setItems(users, selected);
		setSelectedUserKey(getSelectedUserKeyFromUsers());

		// update user selection model
		final UserComboModel mdl = getComboModel();
		// Sets the combo selection only when it has none, so an existing choice is kept.
		if (mdl.getSelectedItem() == null) mdl.setSelectedItem(serverSelection.getSelected());
		mdl.refresh();
	}

	/**
	 * Selects the user of the passed data in the user combo and applies the data
	 *
	 * @param data data of the user to select
	 */
	protected void selectProfile(@NonNull T data) {
		final UserAccount selectedUser = getProfileForUser(data);
		getComboModel().setSelectedItem(selectedUser);

		applyProfile(data);
	}

	public void applyProfile(T profile) {
		// Edits go to a copy, so the stored profile stays unchanged until save copies it back.
		currentProfile = (T) profile.copy();
		firePropertyChange(EDITED_DATA, null, currentProfile);
	}

	public Map<List<Object>, T> getProfilesByKey() {
		return profilesByKey;
	}

	@Override
	public boolean isModified() {
		final T profile = getSelectedProfile();
		if (profile != null) {
			currentProfile = getCurrentProfile();
			final Entity.Key key = profile.getKey();
			final Entity.Key currentKey = currentProfile.getKey();
			// A key mismatch, as during a switch, counts as unmodified.
			return key.equals(currentKey) && !profile.equals(currentProfile);
		} else {
			return false;
		}
	}

	@Override
	public void setModified(boolean modified) {
		super.setModified(modified);
		if (!modified) {
			// put all profile states to 'unmodified'
			for (T profile : profilesByKey.values()) {
				// The current field states become the new unmodified baseline.
				profile.applyStates(profile.getFieldStates().getStateMap());
			}
		}
	}


	public class UserExchange extends MessageSession.MessageExchange {

		private int userId;

		private int mode;

		public UserExchange(int id, int mode) {
			super();
			this.userId = id;
			this.mode = mode;
		}


		@Override
		public SppMessage getRequest() {
			// The request carries the whole profile map, serialized.
			return new SppMessage(userId, mode, 0, serialize(getProfilesByKey()));
		}

		@Override
		protected void onStatus(Object arg) {
			super.onStatus(arg);
			final Integer result = (Integer) arg;
			switch (result) {
				// Status 0 recovers; every other code goes to handleResult.
				case 0:
					recover();
					break;

				default:
					handleResult(result.intValue());
					break;
			}
		}
	}
}
