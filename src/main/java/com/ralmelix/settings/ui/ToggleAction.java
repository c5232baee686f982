/*
 * Base class for user selectors whose current profile has an on/off use flag driven by a checkbox
 * view. toggleAction reads the active view's checked state and passes it to setSelected.
 * setSelected writes the flag, marks the selector modified only when the value actually changes,
 * and fires a "selected" property change on every call.
 */
package com.ralmelix.settings.ui;

import com.ralmelix.ui2.UserSelector;
import com.ralmelix.livemark.home.admin.net.ToggleableEntity;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public abstract class ToggleAction<T extends ToggleableEntity, V extends AbstractCheckBoxPanel> extends UserSelector<T, V> {

    public static final String SELECTED_PROPERTY = "selected";

    protected Action toggleAction = new AbstractAction() {

        @Override
        public void actionPerformed(ActionEvent event) {
            setSelected(getActiveView().isChecked());
        }
    };

    public void setSelected(boolean selected) {

        boolean wasSelected = getCurrentProfile().isUse();
        getCurrentProfile().setUse(selected);

        // Re-selecting the current value leaves the modified flag untouched, so repeated clicks
        // that end in the same state do not mark the settings dirty.
        if (wasSelected != selected) {
            setModified(true);
        }
        firePropertyChange(SELECTED_PROPERTY, wasSelected, selected);
    }

    public boolean isSelected() {
        return getCurrentProfile().isUse();
    }

    public Action getToggleAction() {
        return toggleAction;
    }
}
