package com.ralmelix.settings.ui;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import com.ralmelix.ui2.EditorPanel;
import com.app.client.product.update.UpdateMode;
import com.app.client.product.update.UpdateStatus;
import com.app.swing.LayoutPanel;
import com.app.swing.LocaleSettings;

/**
 * Update tab: one radio per update mode, a button that looks for an update now, and the dialogs
 * of the update check.
 */
public class UpdateModePage<C extends UpdateModeSettings> extends EditorPanel<C> {

    public static final int FEATURE_ID = 85;

    private final Map<UpdateMode, JRadioButton> modeButtons = new EnumMap<UpdateMode, JRadioButton>(UpdateMode.class);

    @Override
    public String getTitle() {
        return messages.getString("NGAdvancedFeature.19");
    }

    @Override
    public int getDefaultResult() {
        return FEATURE_ID;
    }

    @Override
    public JComponent getContent() {
        final JPanel panel = new LayoutPanel(new GridLayout(0, 1));
        final ButtonGroup group = new ButtonGroup();
        final ActionListener changeListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                refreshModified();
            }
        };
        // AUTO, CHECK_ONLY and MANUAL take the texts 20, 21 and 22 in code order.
        for (UpdateMode mode : UpdateMode.values()) {
            final JRadioButton button = new JRadioButton(messages.getString("NGAdvancedFeature." + (20 + mode.getCode())));
            LocaleSettings.applyOrientation(button);
            button.addActionListener(changeListener);
            group.add(button);
            panel.add(button);
            modeButtons.put(mode, button);
        }
        final JPanel buttonRow = new LayoutPanel();
        buttonRow.add(new JButton(getController().updateAction));
        panel.add(buttonRow);
        return panel;
    }

    /**
     * @return the mode of the selected radio, or null when none is selected
     */
    public UpdateMode getUpdateMode() {
        for (Map.Entry<UpdateMode, JRadioButton> entry : modeButtons.entrySet()) {
            if (entry.getValue().isSelected()) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public void propertyChanged(String name, Object value) {
        if (UpdateModeSettings.UPDATE_METHOD_KEY.equals(name)) {
            modeButtons.get((UpdateMode) value).setSelected(true);
            refreshModified();
        } else {
            super.propertyChanged(name, value);
        }
    }

    /**
     * Asks whether the available update is to be installed.
     */
    public boolean confirmUpdate(UpdateStatus status) {
        return confirm(getTitle(), messages.getString("NGAdvancedFeature.25"), messages.getString("general.continue"),
            messages.getString("general.cancel"));
    }

    /**
     * Tells that no update is available.
     */
    public void dismiss() {
        alert(getTitle(), messages.getString("NGAdvancedFeature.24"));
    }

    /**
     * Tells that the update failed.
     */
    public void showMessage() {
        showErrorMessage(getTitle(), messages.getString("NGAdvancedFeature.27"));
    }
}
