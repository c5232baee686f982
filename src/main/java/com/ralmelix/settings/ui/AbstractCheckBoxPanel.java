/*
 * Adds an optional checkbox row below the picture panel's content and keeps that checkbox in step
 * with the controller's toggle action, the loaded profile and "selected" property changes.
 * createContentPanel asks the subclass for a label key. When one is given, it builds a flow-layout
 * row whose checkbox is driven by the controller's toggle action. Updates made by code go through
 * setSelectedQuietly, which raises updateDepth so listeners can skip them and then refreshes the
 * modified state.
 */
package com.ralmelix.settings.ui;

import java.awt.FlowLayout;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

import app.annotation.NonNull;
import com.ralmelix.livemark.home.admin.net.ProfileEntity;
import com.ralmelix.livemark.home.admin.net.ToggleableEntity;
import com.ralmelix.ui2.UserPicturePanel;
import com.app.annotation.ResourceKey;
import com.app.swing.LayoutPanel;
import com.app.swing.LocaleSettings;
import com.app.swing.UiUtils;

public abstract class AbstractCheckBoxPanel<F extends ToggleAction> extends UserPicturePanel<F>
{
    protected JCheckBox checkBox;

    @Override
    protected JComponent createContentPanel()
    {
        final JComponent contentPanel = super.createContentPanel();

        final String labelText = getLabelText();
        // A null label key means the subclass wants no checkbox, so checkBox stays null; hideTitle
        // and propertyChanged test for null for that reason.
        if (labelText != null)
        {
            UiUtils.nextRow(constraints);
            // The whole checkbox row spans two grid columns of the content panel.
            constraints.gridwidth = 2;
            contentPanel.add(createCheckBoxRow(contentPanel, labelText), constraints);
        }

        return contentPanel;
    }

    protected LayoutPanel createCheckBoxRow(JComponent contentPanel, final @ResourceKey String labelKey)
    {
        LayoutPanel checkRow = new LayoutPanel(new FlowLayout(FlowLayout.LEADING));
        constraints.gridwidth = 4;
        // Binding the checkbox to the controller's toggle action makes a click fire that action;
        // createCheckBox writes the translated label into the action itself.
        checkBox = createCheckBox(checkRow, labelKey, getController().getToggleAction());
        return checkRow;
    }

    protected JCheckBox createCheckBox(JComponent contentPanel, final @ResourceKey String labelKey, Action action)
    {
        // The label is stored as the action's NAME, which JCheckBox(action) shows as its text, so
        // any other component built from the same action shows the same text.
        action.putValue(Action.NAME, messages.getString(labelKey));

        final JCheckBox box = new JCheckBox(action);
        LocaleSettings.applyOrientation(box);

        contentPanel.add(box);
        return box;
    }

    /**
     * Raises updateDepth around the programmatic update so listeners can tell it apart from a
     * user click. A counter rather than a flag allows nested calls.
     */
    void setSelectedQuietly(final boolean v)
    {
        ++updateDepth;
        checkBox.setSelected(v);
        refreshModified();
        --updateDepth;
    }

    public boolean isChecked()
    {
        return checkBox.isSelected();
    }

    public JToggleButton getCheckBox()
    {
        return checkBox;
    }

    @Override
    protected void hideTitle(@NonNull ProfileEntity profile)
    {
        super.hideTitle(profile);

        if (checkBox != null)
        {
            // The profile must be a ToggleableEntity here, otherwise the cast throws
            // ClassCastException; its use flag becomes the checkbox state without counting as a
            // user click.
            setSelectedQuietly(((ToggleableEntity) profile).isUse());
        }
    }

    @Override
    public void propertyChanged(String property, Object value)
    {
        if ("selected".equals(property))
        {
            if (checkBox != null)
            {
                // The value for "selected" must be a non-null Boolean, since it is cast and
                // unboxed.
                setSelectedQuietly((Boolean) value);
            }
        }
        else
        {
            super.propertyChanged(property, value);
        }
    }

    /**
     * Returning null leaves the checkbox row out entirely.
     */
    @ResourceKey
    protected abstract String getLabelText();

}
