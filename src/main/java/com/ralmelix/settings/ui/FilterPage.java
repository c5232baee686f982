package com.ralmelix.settings.ui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.app.swing.LayoutPanel;
import com.app.swing.LocaleSettings;
import com.app.swing.UiUtils;

/**
 * View of the web filter: the filter mode combo on the controller's mode model, the "secure"
 * checkbox and one checkbox per category, in category code order.
 */
public class FilterPage<C extends FilterModeSettings> extends AbstractCheckBoxPanel<C> {

    public static final int FEATURE_ID = 70;

    JCheckBox secureCheckBox;

    /**
     * Position i holds the checkbox of the category with code i.
     */
    final List<JCheckBox> categoryBoxes = new ArrayList<JCheckBox>();

    private JPanel categoryPanel;

    /**
     * True while the controller updates the fields, so their events are not taken as the user's
     * edits.
     */
    private boolean listenerActive;

    private final ActionListener editListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (!listenerActive && updateDepth == 0) {
                final FilterModeSettings controller = getController();
                controller.createSettings();
                controller.setMode(controller.getModeModel().getSelectedMode());
                refreshModified();
            }
        }
    };

    @Override
    public String getTitle() {
        return messages.getString("console.filtering");
    }

    @Override
    public String getTitleText() {
        return messages.getString("NGProfileFeature.description");
    }

    @Override
    public int getDefaultResult() {
        return FEATURE_ID;
    }

    @Override
    protected String getLabelText() {
        return null;
    }

    @Override
    public JComponent getContent() {
        final JPanel panel = new LayoutPanel(new BorderLayout());
        final JPanel top = new LayoutPanel(new GridLayout(0, 1));

        // the combo takes the rest of the row: its entries (mode and description) are long
        final JPanel modeRow = new LayoutPanel(new BorderLayout(5, 0));
        final JLabel modeLabel = new JLabel(messages.getString("NGProfileFeature.0"));
        final JComboBox modeCombo = new JComboBox(getController().getModeModel());
        modeLabel.setLabelFor(modeCombo);
        modeCombo.addActionListener(editListener);
        modeRow.add(modeLabel, BorderLayout.LINE_START);
        modeRow.add(modeCombo, BorderLayout.CENTER);
        top.add(modeRow);

        secureCheckBox = new JCheckBox(messages.getString("console.filtering.secure"));
        LocaleSettings.applyOrientation(secureCheckBox);
        secureCheckBox.addActionListener(editListener);
        top.add(secureCheckBox);
        panel.add(top, BorderLayout.PAGE_START);

        categoryPanel = new LayoutPanel(new GridLayout(0, 2));
        categoryPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(messages.getString("NGProfileFeature.3")), UiUtils.createEmptyBorder(5, 5, 5, 5)));
        panel.add(categoryPanel, BorderLayout.CENTER);
        LocaleSettings.applyOrientation(panel);
        return panel;
    }

    /**
     * Adds one checkbox per label; the i-th label is the category with code i.
     */
    public void addCategories(List<String> labels) {
        for (String label : labels) {
            final JCheckBox box = new JCheckBox(label);
            LocaleSettings.applyOrientation(box);
            box.addActionListener(editListener);
            categoryBoxes.add(box);
            categoryPanel.add(box);
        }
        categoryPanel.revalidate();
    }

    public void setCategorySelected(int code, boolean selected) {
        if (code < categoryBoxes.size()) {
            categoryBoxes.get(code).setSelected(selected);
        }
    }

    public void setCategoriesEnabled(boolean enabled) {
        for (JCheckBox box : categoryBoxes) {
            box.setEnabled(enabled);
        }
    }

    public void setSecureSelected(boolean selected) {
        secureCheckBox.setSelected(selected);
    }

    public boolean isSecureSelected() {
        return secureCheckBox.isSelected();
    }

    public void setListenerActive(boolean active) {
        listenerActive = active;
    }
}
