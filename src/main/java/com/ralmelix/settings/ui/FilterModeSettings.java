/*
 * Controls filter profile pages (selection 21, result code 1), mapping FilterSettings to each
 * page's category checkboxes, secure checkbox and a mode combo box. refresh() fills category
 * labels into the views once, refreshes the profile list and asks once for the filter-enabled
 * flag. That flag's status rebuilds the mode model, which offers the white-list mode only when
 * filtering is enabled. applyProfile copies a profile's mode, secure flag and categories into
 * every view, and createSettings writes the active view's values back into the current profile.
 * Combo entries are "label - description" strings, so the selected mode is recovered by matching
 * that string against each mode code.
 */
package com.ralmelix.settings.ui;

import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.livemark.home.admin.net.FilterSettings;
import com.ralmelix.ui2.EditableController;
import com.ralmelix.ui2.SaveCallback;
import com.app.service.category.Category;
import com.app.service.category.CategorySet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;

@SuppressWarnings("unchecked")
public class FilterModeSettings extends ToggleAction<FilterSettings, FilterPage> {
    /**
     * Null until the enabled exchange answers; requestFilterEnabled uses the null to send that
     * query only while the value is unknown.
     */
    Boolean filterEnabled;

    /**
     * Built during construction; as an inner class instance the model reads this controller's
     * messages and filterEnabled.
     */
    private final FilterModeModel modeModel = createModeModel();

    private MessageExchange enabledExchange = addExchange(new MessageExchange(new SppMessage(3, 10)) {
        @Override
        protected void onStatus(Object status) {
            super.onStatus(status);
            Integer i = (Integer) status;
            // Any nonzero status counts as enabled, e.g. 0 gives false, and reloadModes then
            // leaves out the white-list entry.
            filterEnabled = i.intValue() != 0;
            reloadModes();
        }

    });

    private List<String> modeLabels;

    /**
     * Only Map statuses reach listeners; data is the users' profile list.
     */
    private MessageExchange profilesExchange = addExchange(new NotificationExchange(new SppMessage(getSelectionIndex(), 0), "CPGarvivelProfilesDidLoad") {
        @Override
        protected void onStatus(Object status) {
            super.onStatus(status);
            if (status instanceof Map) {
                notifyListeners(status);
            }
        }

        @Override
        public void onData(Object o, SaveCallback b) {
            super.onData(o, b);
            // The data list is handed to applyUserData after the base handling.
            applyUserData((List<Object>) o);
        }
    });


    @Override
    protected int getSelectionIndex() {
        return 21;
    }

    @Override
    protected Integer getResultCode() {
        return 1;
    }

    public FilterModeSettings() {
        FilterSettings.registerClass();
    }

    /**
     * Built once and cached, in Category.values() order.
     */
    private List<String> getModeLabels() {
        if (modeLabels == null) {
            modeLabels = new ArrayList<>();
            for (Category category : Category.values()) {
                modeLabels.add(category.getLabel());
            }
        }
        return modeLabels;
    }

    @Override
    public void refresh() {
        super.refresh();
        // Because modeLabels is cached by getModeLabels, categories are pushed into views only on
        // the first refresh that finds views present.
        if (hasViews() && modeLabels == null) {
            propagateLabels(getModeLabels());
        }
        profilesExchange.refresh();
        requestFilterEnabled();
    }

    protected void requestFilterEnabled() {
        if (filterEnabled == null) {
            enabledExchange.refresh();
        }
    }

    private void propagateLabels(List<String> modeLabels) {
        for (FilterPage view : views) {
            view.addCategories(modeLabels);
        }
    }

    public FilterModeModel getModeModel() {
        return modeModel;
    }

    @Override
    protected EditableController<FilterPage>.SaveAction createSaveAction() {
        return new FilterRefreshCallback();
    }

    @Override
    public void addView(FilterPage view) {
        super.addView(view);
        // New views start with their listener off; reloadModes and selectMode switch it on only
        // while they change the model.
        view.setListenerActive(false);
    }

    public String getModeLabel(int code) {
        return modeModel.getLabel(code);
    }

    public String getModeDescription(int code) {
        return modeModel.getDescription(code);
    }

    protected FilterModeModel createModeModel() {
        return new FilterModeModel();
    }

    @Override
    public void applyProfile(FilterSettings settings) {
        super.applyProfile(settings);
        FilterSettings.FilterMode mode = settings.getFilterMode();
        setMode(mode);
        setVisible(settings.isSecure());
        CategorySet categories = settings.getCategories();
        for (FilterPage view : views) {
            // Checkbox i reflects whether the category with code i is in the profile's set, for
            // codes 0 up to Category.count - 1.
            for (int i = 0; i < Category.count; i++) {
                view.setCategorySelected(i, categories.contains(Category.fromCode(i)));
            }

        }
    }

    void setMode(FilterSettings.FilterMode mode) {
        // NONE disables the secure checkbox; only DYNAMIC and TOPNET enable the category boxes, so
        // a mode like WHITE_LIST keeps categories off but the secure box on.
        boolean disabled = mode == FilterSettings.FilterMode.NONE;
        for (FilterPage view : views) {
            boolean enabled = isDynamicMode(mode);
            view.setCategoriesEnabled(enabled);
            view.secureCheckBox.setEnabled(!disabled);
        }
        modeModel.selectMode(mode);
        // The modified flag is recomputed only once a profile is being edited.
        if (getCurrentProfile() != null) {
            setModified(isModified());
        }
    }

    void setVisible(boolean visible) {
        for (FilterPage view : views) {
            view.setSecureSelected(visible);
        }
    }

    private boolean isDynamicMode(FilterSettings.FilterMode mode) {
        switch (mode) {
            case DYNAMIC:
            case TOPNET:
                return true;
            default:
                return false;
        }
    }

    public FilterSettings createSettings() {
        // The current profile object itself is changed and returned, not a copy.
        FilterSettings settings = getCurrentProfile();
        // Without views the edited settings are returned unchanged.
        if (hasViews()) {
            settings.setSecure(getActiveView().isSecureSelected());
            settings.setFilterMode(modeModel.getSelectedMode());
            settings.setCategories(collectModes(getActiveView().categoryBoxes));
        }
        return settings;
    }

    /**
     * Box position is used as the category code: with boxes 0 and 2 ticked the set holds
     * Category.fromCode(0) and Category.fromCode(2).
     */
    CategorySet collectModes(List<JCheckBox> categoryBoxes) {
        CategorySet categories = new CategorySet();
        for (int i = 0; i < categoryBoxes.size(); i++) {
            JCheckBox checkBox = categoryBoxes.get(i);
            if (checkBox.isSelected()) {
                categories.add(Category.fromCode(i));
            }
        }
        return categories;
    }

    /**
     * Each assignment inside the conditions stops the chain at the first mismatch: logins compared
     * ignoring case, then filter mode, then category sets.
     */
    protected boolean sameProfile(final FilterSettings x, final FilterSettings y) {
        boolean b;
        if (b = getProfileForUser(x).getLogin().equalsIgnoreCase(getProfileForUser(y).getLogin())) {
            if (b = (x.getFilterMode() == y.getFilterMode())) {
                b = x.getCategories().equals(y.getCategories());
            }
        }
        return b;
    }

    /**
     * Both value lists are sorted by login before containsAll, which then checks that every
     * profile of y equals some profile of x; extra profiles in x still give true.
     */
    protected boolean sameProfileMaps(final TreeMap<List<Object>, FilterSettings> x, final TreeMap<List<Object>, FilterSettings> y) {
        List<FilterSettings> filterSettingses = new ArrayList<FilterSettings>(x.values());
        List<FilterSettings> filterSettingsesy = new ArrayList<FilterSettings>(y.values());
        Collections.sort(filterSettingses, new Comparator<FilterSettings>() {
            @Override
            public int compare(FilterSettings o1, FilterSettings o2) {
                return getProfileForUser(o1).getLogin().compareTo(getProfileForUser(o2).getLogin());
            }
        });
        Collections.sort(filterSettingsesy, new Comparator<FilterSettings>() {
            @Override
            public int compare(FilterSettings o1, FilterSettings o2) {
                return getProfileForUser(o1).getLogin().compareTo(getProfileForUser(o2).getLogin());
            }
        });
        return (filterSettingses.containsAll(filterSettingsesy));
    }


    /**
     * Listeners are active only while the model is rebuilt, then turned off for every view.
     */
    final void reloadModes() {
        setFieldsEnabled(true);
        modeModel.populate();
        setFieldsEnabled(false);
    }

    private void setFieldsEnabled(boolean b) {
        for (FilterPage filterPage : getViews()) {
            filterPage.setListenerActive(b);
        }
    }

    /**
     * Combo model whose items are label, SEPARATOR and description joined; both arrays are indexed
     * by FilterMode value.
     */
    public class FilterModeModel extends DefaultComboBoxModel {
        public static final String SEPARATOR = " - ";
        protected String[] descriptions;
        protected String[] labels;

        public FilterModeModel() {
            descriptions = buildDescriptions();
            labels = buildLabels();
        }

        protected String[] buildDescriptions() {
            // Array position is the mode value read by getDescription and by getSelectedMode's
            // search, so entries must stay in this order.
            return new String[]{
                    messages.getString("NGProfileFeature.nofilter.description"),
                    messages.getString("NGProfileFeature.dynamic.description"),
                    "", // the intermediate mode has no description
                    messages.getString("NGProfileFeature.strict.description"),
                    messages.getString("NGProfileFeature.garvivel.description")
            };
        }

        protected String[] buildLabels() {
            // Five labels; labels.length bounds the search in getSelectedMode, so positions must
            // match mode values.
            return new String[]{
                    messages.getString("NGProfileFeature.nofilter"),
                    messages.getString("NGProfileFeature.dynamic"),
                    messages.getString("NGProfileFeature.intermediate"),
                    messages.getString("NGProfileFeature.strict"),
                    messages.getString("NGProfileFeature.garvivel")
            };
        }

        public void populate() {
            // The selected mode is kept: removing the elements clears it and the first one added
            // would take its place.
            Object selected = getSelectedItem();
            removeAllElements();
            // NONE and DYNAMIC are always listed; WHITE_LIST follows only when filterEnabled is
            // true.
            addElement(formatLabel(FilterSettings.FilterMode.NONE.getValue()));
            addElement(formatLabel(FilterSettings.FilterMode.DYNAMIC.getValue()));
            if (filterEnabled) {
                addElement(formatLabel(FilterSettings.FilterMode.WHITE_LIST.getValue()));
            }
            if (selected != null) {
                setSelectedItem(selected);
            }
        }

        private String formatLabel(int code) {
            return getLabel(code) + SEPARATOR + getDescription(code);
        }

        public void selectMode(FilterSettings.FilterMode mode) {
            setFieldsEnabled(true);
            setSelectedItem(formatLabel(mode.getValue()));
            setFieldsEnabled(false);
        }

        public String getLabel(int code) {
            return labels[code];
        }

        public String getDescription(int code) {
            return descriptions[code];
        }

        public FilterSettings.FilterMode getSelectedMode() {
            Object selectedItem = getSelectedItem();
            int i = 0;
            // Each code is formatted and compared with the selection; e.g. a selection equal to
            // formatLabel(3) stops at i = 3 and returns fromValue(3). With no match i ends at 5, a
            // warning is logged, and 5 is still passed to fromValue.
            while (i < labels.length && !formatLabel(i).equals(selectedItem)) {
                i++;
            }
            if (i == labels.length) {
                log.warn("Could not find mode for label {}", selectedItem);
            }
            return FilterSettings.FilterMode.fromValue(i);
        }
    }

    protected class FilterRefreshCallback extends SaveAction {

        protected FilterRefreshCallback() {
        }

        @Override
        public void saveCompleted() {
            // Completion only triggers afterSave, with no further step here.
            afterSave();
        }
    }
}
