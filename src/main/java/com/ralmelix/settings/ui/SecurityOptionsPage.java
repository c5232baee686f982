package com.ralmelix.settings.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.livemark.home.admin.UserRegistry;
import com.ralmelix.livemark.home.admin.net.FilterSettings;
import com.ralmelix.livemark.home.admin.net.ProfileEntity;
import com.ralmelix.livemark.home.admin.net.UserAccount;
import com.ralmelix.ui2.EditableController;
import com.ralmelix.ui2.SaveCallback;
import com.ralmelix.ui2.UserPicturePanel;
import com.ralmelix.ui2.UserSelector;
import com.store.entity.Entity;

/**
 * The users controller: loads the users' filter profiles (selection index 21, code 0) and fills the
 * user selection shared by every UserSelector of the console with one account per profile key, the
 * current user's account selected.
 */
@SuppressWarnings("unchecked")
public class SecurityOptionsPage extends UserSelector<FilterSettings, UserPicturePanel> {

    private MessageExchange usersLoader = addExchange(new MessageExchange(new SppMessage(getSelectionIndex(), 0)) {
        @Override
        public void onData(Object data, SaveCallback callback) {
            super.onData(data, callback);
            applyUsers(toUsers((List<Object>) data));
        }
    });

    /**
     * @param profiles [current user's profile, profiles by user key]
     * @return [selected account, accounts by user key]
     */
    static List<Object> toUsers(List<Object> profiles) {
        final Map<List<Object>, UserAccount> users = new LinkedHashMap<List<Object>, UserAccount>();
        for (Object key : ((Map<List<Object>, ?>) profiles.get(1)).keySet()) {
            users.put((List<Object>) key, toUser((List<Object>) key));
        }
        final ProfileEntity current = (ProfileEntity) profiles.get(0);
        final List<Object> result = new ArrayList<Object>(2);
        result.add(current != null ? users.get(current.getKey()) : null);
        result.add(users);
        return result;
    }

    private static UserAccount toUser(List<Object> key) {
        return UserRegistry.DEFAULT_LOGIN_KEY.equals(key) ? UserRegistry.DEFAULT_ACCOUNT
            : new UserAccount(new Entity.Key(key), String.valueOf(key.get(0)), "");
    }

    @Override
    public void refresh() {
        super.refresh();
        usersLoader.refresh();
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    protected Integer getResultCode() {
        return null;
    }

    @Override
    protected int getSelectionIndex() {
        return 21;
    }

    @Override
    protected EditableController<UserPicturePanel>.SaveAction createSaveAction() {
        return null;
    }
}
