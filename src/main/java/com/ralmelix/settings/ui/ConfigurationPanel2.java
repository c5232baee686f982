package com.ralmelix.settings.ui;

import com.ralmelix.exception.FormattedException;
import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.protocol.error.ErrorMessage;
import com.ralmelix.livemark.home.admin.net.AccountDetails;
import com.ralmelix.ui2.EditableController;
import com.ralmelix.ui2.MessageSession;
import com.ralmelix.ui2.MessageSession.MessageExchange;
import com.ralmelix.ui2.SaveCallback;
import com.garvivel.console.ConsoleResources;
import com.store.entity.Entity.Key;
import app.annotation.NonNull;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.AbstractListModel;

/**
 * Controller that lets the user save, load and delete configuration profiles
 * kept on the server.
 */
public class ConfigurationPanel2 extends EditableController<ConfigurationPanel> {
    private MessageExchange loadListener = addExchange(new MessageSession.MessageExchange(new SppMessage(getSelectionIndex(), 0)) {
        public void onData(Object data, SaveCallback callback) {
            super.onData(data, callback);
            notifyListeners(data);
        }

        ;

        @Override
        public boolean onError(ErrorMessage message) {
            // A failed load skips the next recover() refresh exactly once.
            suppressRefresh = true;
            return super.onError(message);
        }
    });
    private MessageExchange updateNameListener = addExchange(new MessageExchange() {
        public SppMessage getRequest() {
            // Message code 1; save uses getResultCode() (2) and delete uses 3.
            return new SppMessage(getSelectionIndex(), 1, 0, serialize(selected));
        }

        @Override
        protected void onStatus(Object status) {
            super.onStatus(status);

            // On success SecurityOptionsPage is rerun and every view is told the load
            // succeeded. selected must be non-null.
            int result = ((Integer) status).intValue();
            if (result != 1) {
                getActiveView().showDialog();
                return;
            }
            getManager().getComponent(SecurityOptionsPage.class).refresh();

            for (ConfigurationPanel view : getViews()) {
                view.showLoadSuccess(selected.getName());
            }
        }
    });
    private MessageExchange saveListener = addExchange(new MessageExchange() {
        @Override
        public SppMessage getRequest() {
            return new SppMessage(getSelectionIndex(), getResultCode(), 0, serialize(selected));
        }

        @Override
        public void onData(Object data, SaveCallback callback) {
            super.onData(data, callback);
            // The reply map replaces the whole list, including the default entry that
            // setConfigurations takes out.
            setConfigurations((Map) data);
        }

        @Override
        protected void onStatus(Object status) {
            super.onStatus(status);

            int result = ((Integer) status).intValue();
            // Here 1 means success. Any other value reports failure only on the main view.
            if (result == 1) {
                for (ConfigurationPanel view : getViews()) {
                    view.showSaveSuccess(selected.getName());
                }
            } else {
                getActiveView().showDialog();
            }
        }
    });
    private MessageExchange deleteListener = addExchange(new MessageExchange() {
        public SppMessage getRequest() {
            return new SppMessage(getSelectionIndex(), 3, 0, serialize(selected));
        }

        @Override
        public void onData(Object data, SaveCallback callback) {
            super.onData(data, callback);
            setConfigurations((Map) data);
        }

        @Override
        protected void onStatus(Object status) {
            super.onStatus(status);

            int result = ((Integer) status).intValue();
            if (result == 1) {
                for (ConfigurationPanel view : getViews()) {
                    view.showDeleteSuccess(selected.getName());
                }
            } else {
                getActiveView().showDialog();
            }
        }
    });
    /** List of personalized configurations saved on the server */
    protected final List<com.ralmelix.livemark.home.admin.net.AccountDetails> configs = new ArrayList<com.ralmelix.livemark.home.admin.net.AccountDetails>();
    private final ConfigListModel listModel = new ConfigListModel();
    /**
     * The configuration named "default".
     */
    private com.ralmelix.livemark.home.admin.net.AccountDetails defaultConfig;

    /** Currently selected personalized configuration. May be null. */
    com.ralmelix.livemark.home.admin.net.AccountDetails selected;

    /** Do not refresh next time after an error. */
    boolean suppressRefresh;

    /**
     * Reported by {@link #isModified()}.
     */
    protected boolean hasConfig;

    @Override
    public boolean isModified() {
        return hasConfig;
    }

    @Override
    protected int getSelectionIndex() {
        return 5;
    }

    public ConfigurationPanel2() {
        AccountDetails.registerClass();
    }

    /**
     * Reads the configuration map from the second element of the received
     * list before passing the data on.
     */
    @Override
    public void exchange(Object data, SaveCallback callback) {
        // The data must be a List whose second element is the configuration map. The cast is
        // unchecked.
        List list = (List) data;
        Map<List<Object>, com.ralmelix.livemark.home.admin.net.AccountDetails> configList = (Map<List<Object>, com.ralmelix.livemark.home.admin.net.AccountDetails>) list.get(1);

        setConfigurations(configList);
        super.exchange(data, callback);
    }

    /**
     * The server has returned a new config map that we must show to the user.
     *
     * @param configList configurations keyed by their key, including the default one
     */
    public synchronized void setConfigurations(@NonNull Map<List<Object>, com.ralmelix.livemark.home.admin.net.AccountDetails> configList) {
        // Computed before the default is removed. An empty map never gets past findDefault, which
        // throws before any field changes.
        boolean anySaved = configList.size() > 1;

        defaultConfig = findDefault(configList);
        // This removes the default from the caller's map. The default is kept in defaultConfig,
        // never in configs.
        com.ralmelix.livemark.home.admin.net.AccountDetails def = configList.remove(defaultConfig.getKey());
        assert def != null : "Should have removed " + defaultConfig + " from "
                + configList;

        Comparator<com.ralmelix.livemark.home.admin.net.AccountDetails> configComparator = new Comparator<com.ralmelix.livemark.home.admin.net.AccountDetails>() {
            @Override
            public int compare(com.ralmelix.livemark.home.admin.net.AccountDetails one, com.ralmelix.livemark.home.admin.net.AccountDetails two) {
                return one.getName().compareTo(two.getName());
            }
        };

        // The set is ordered only by name, so two configurations with the same name collapse to
        // the one added first.
        SortedSet<com.ralmelix.livemark.home.admin.net.AccountDetails> ranked = new TreeSet<com.ralmelix.livemark.home.admin.net.AccountDetails>(configComparator);
        ranked.addAll(configList.values());

        configs.clear();
        if (anySaved)
            configs.addAll(ranked);

        // The list model is notified only after configs has been fully replaced. With an empty
        // list it fires the range 0 to -1.
        listModel.fireChanged();

        // disable the load and delete button if we have no configurations
        if (!anySaved) {
            for (ConfigurationPanel view : views) {
                view.getRemoteLoadButton().setEnabled(false);
                view.getRemoteDeleteButton().setEnabled(false);
            }
        }

        for (ConfigurationPanel view : views) {
            view.refreshRemoteState();
        }
    }

    @Override
    protected Integer getResultCode() {
        return 2;
    }

    @Override
    public void refresh() {
        super.refresh();
        loadListener.refresh();
    }

    @Override
    protected void recover() {
        // The flag is cleared here, so only one refresh is skipped per error.
        if (!suppressRefresh)
            super.recover();
        else
            suppressRefresh = false;
    }

    @Override
    protected SaveAction createSaveAction() {
        return null;
    }

    @Override
    protected CancelAction createCancelAction() {
        return null;
    }

    /**
     * Saves the current settings on the server under the given name.
     *
     * @param name The name for this configuration
     */
    public void saveConfiguration(String name) {
        // Needs setConfigurations to have run, because the key uses the default configuration's
        // account. selected is replaced even if the user then declines the overwrite.
        selected = new com.ralmelix.livemark.home.admin.net.AccountDetails(new Key(getDefaultName(), name));

        // warn the user if this is an overwrite
        if (configs.contains(selected)) {
            if (!askConfirm(ConsoleResources.resources.getString("console.configuration.save"),
                    ConsoleResources.resources.getString("Configuration.save.overwrite"))) {
                return;
            }
        }
        saveListener.refresh();
    }

    /**
     * Simply returns the account name from the default configuration.
     *
     * @return the account of the default configuration
     */
    private String getDefaultName() {
        return defaultConfig.getAccount();
    }

    /**
     * Asks the server to load the selected configuration.
     */
    public void updateName() {
        updateNameListener.refresh();
    }

    public ConfigListModel getListModel() {
        return listModel;
    }

    public void deleteIfConfirmed() {
        if (getActiveView().confirmDelete()) {
            deleteListener.refresh();
        }
    }

    public com.ralmelix.livemark.home.admin.net.AccountDetails getSelected() {
        return selected;
    }

    public void selectIndex(int index) {
        // Any out-of-range index, such as -1 for no selection, falls back to the default
        // configuration.
        if (index >= 0 && index < configs.size())
            selected = configs.get(index);
        else
            selected = defaultConfig;
    }

    /**
     * Find default configuration based on its constant name.
     *
     * @param configList Collection of configurations sent from the server
     * @return The configuration named "default"
     * @throws FormattedException If no default configuration is found
     */
    @NonNull
    private com.ralmelix.livemark.home.admin.net.AccountDetails findDefault(
            Map<List<Object>, com.ralmelix.livemark.home.admin.net.AccountDetails> configList) {
        for (com.ralmelix.livemark.home.admin.net.AccountDetails ac : configList.values()) {
            if (isDefault(ac))
                return ac;
        }

        throw new FormattedException("Could not find a default configuration");
    }

    boolean hasSelection() {
        return selected != null;
    }

    private boolean isDefault(com.ralmelix.livemark.home.admin.net.AccountDetails activity) {
        // The name is compared ignoring case, so "Default" also matches.
        return "default".equalsIgnoreCase(activity.getName());
    }

    public class ConfigListModel extends AbstractListModel {
        @Override
        public int getSize() {
            return configs.size();
        }

        @Override
        public Object getElementAt(int index) {
            return configs.get(index).getName();
        }

        public void fireChanged() {
            fireContentsChanged(this, 0, getSize() - 1);
        }

        public boolean removeConfig(com.ralmelix.livemark.home.admin.net.AccountDetails aDetail) {
            return configs.remove(aDetail);
        }
    }
}
