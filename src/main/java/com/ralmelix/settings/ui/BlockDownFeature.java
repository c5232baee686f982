/*
 * Builds a grid of checkboxes, one per extension group in MimeTypes.extensionGroups, and keeps
 * them in step with the block-download settings. getContent creates the checkboxes, stores them by
 * group key in checkBoxes and wraps the grid in a scroll pane held as container. applySettings and
 * setControlsEnabled work on that map and component, so both need getContent to have run first. A
 * user click saves that checkbox's key and state through the controller's saveSetting and then
 * calls refreshModified. The click is ignored while updateDepth is above zero, which
 * setControlsEnabled uses to mute those actions while it changes enabled state.
 */
package com.ralmelix.settings.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jni.com.garvivel.os.NativeUtils;

import com.ralmelix.livemark.home.admin.net.BlockDownSettings;
import com.app.mime.MimeTypes;
import com.store.platform.OperatingSystem;
import com.store.entity.EntityList;
import com.app.swing.IconLoader;
import com.app.swing.LayoutPanel;
import com.app.swing.LocaleSettings;
import com.app.swing.ScrollPane;
import com.app.swing.UiUtils;

/**
 * Checkbox panel for the download-blocking feature, with one checkbox per file-type group in
 * MimeTypes.extensionGroups, keyed by that group's name.
 */
public class BlockDownFeature<C extends AdminNetPanel> extends AbstractCheckBoxPanel<C> {

    /**
     * Returned by getDefaultResult as this feature's result value.
     */
    public static final int FEATURE_ID = 83;

    /**
     * Grid width in cells; getContent derives the row count from it.
     */
    private static final int COLUMNS = 3;

    private static final int ROW_HEIGHT = 33;
    /**
     * Filled by getContent, so it is empty until the component has been built.
     */
    private final Map<String, JCheckBox> checkBoxes = new HashMap();
    private static int PANEL_WIDTH;

    // column width depends on the platform
    static {
        if (NativeUtils.getSystemFamily() == OperatingSystem.MacOS)
            PANEL_WIDTH = 206;
        else
            PANEL_WIDTH = 189;
    }

    /**
     * The scroll pane built by getContent; it is null until then, so setControlsEnabled cannot run
     * before the content exists.
     */
    private JComponent container;

    @Override
    public ImageIcon getIcon() {
        return IconLoader.getCachedIcon("icondownload_default");
    }

    @Override
    public String getTitle() {
        return messages.getString("NGBlockDownFeature.title");
    }

    @Override
    public String getTitleText() {
        return messages.getString("NGBlockDownFeature.description");
    }

    @Override
    public int getDefaultResult() {
        return FEATURE_ID;
    }

    /**
     * getContent must have run first. Every entry's file type must be a key built there, or
     * get returns null and setSelected throws.
     */
    public void applySettings(BlockDownSettings transferSettings) {
        EntityList<BlockDownSettings.BlockDownEntry> entries = transferSettings.getBlockDownEntries();
        // Clearing first means any group with no entry in the settings ends up unchecked rather
        // than keeping an earlier state.
        for (JCheckBox checkBox : checkBoxes.values())
            checkBox.setSelected(false);
        for (BlockDownSettings.BlockDownEntry entry : entries) {
            // If two entries name the same file type, the later one decides the checkbox state.
            checkBoxes.get(entry.getFileType()).setSelected(entry.getBlocked());
        }
    }

    @Override
    public void setSelectedQuietly(boolean selected) {
        // The checkboxes follow the feature's own selection, so they are enabled only while the
        // feature is selected.
        setControlsEnabled(selected);
        super.setSelectedQuietly(selected);
    }

    /**
     * updateDepth is raised for the duration so that checkbox actions fired while toggling are
     * ignored. It is a counter, so nested calls stay balanced. container must already exist.
     */
    void setControlsEnabled(boolean enabled) {
        updateDepth++;
        container.setEnabled(enabled);

        for (JCheckBox checkBox : checkBoxes.values()) {
            checkBox.setEnabled(enabled);
        }

        updateDepth--;
    }

    @Override
    protected String getExplanation() {
        // The two message parts are joined with no separator added here.
        return messages.getString("NGBlockDownFeature.0") + messages.getString("NGBlockDownFeature.1");
    }

    @Override
    protected String getLabelText() {
        return "NGBlockDownFeature.2";
    }

    @Override
    public JComponent getContent() {

        int totalTypeGroups = MimeTypes.extensionGroups.size();
        // This is 1 when the group count leaves a partial last row, else 0; with 7 groups and 3
        // columns, 7 % 3 = 1, so numberOfRows = 7 / 3 + 1 = 3.
        int columnsPerRow = totalTypeGroups % COLUMNS == 0 ? 0 : 1;
        int numberOfRows = (totalTypeGroups / COLUMNS) + columnsPerRow;
        JCheckBox[] sortedCheckBoxes;
        int row = 0;

        double[] columnSizes = new double[COLUMNS];
        double[] rowSizes = new double[numberOfRows];
        for (int i = 0; i < COLUMNS; i++) {
            columnSizes[i] = PANEL_WIDTH;
        }
        for (int j = 0; j < numberOfRows; j++) {
            rowSizes[j] = ROW_HEIGHT;
        }
        FlowLayout layoutManager = new FlowLayout(FlowLayout.LEADING);
        layoutManager.setHgap(0);
        layoutManager.setVgap(0);
        JPanel panel = new LayoutPanel(layoutManager);
        panel.setBorder(BorderFactory.createCompoundBorder(UiUtils.createEmptyBorder(0, 10, 0, 0), BorderFactory.createEtchedBorder()));
        Insets insets = panel.getInsets();
        // The preferred size allows 210 by 30 per cell, matching each cell panel below, plus the
        // border insets; 3 rows give a height of 90 plus the top and bottom insets.
        panel.setPreferredSize(new Dimension(COLUMNS * 210 + insets.left + insets.right, numberOfRows * 30 + insets.top + insets.bottom));

        sortedCheckBoxes = new JCheckBox[totalTypeGroups];
        Set fileTypes = MimeTypes.extensionGroups.keySet();

        // Clearing lets getContent be called again without leaving checkboxes from an earlier
        // build in the map.
        checkBoxes.clear();
        for (Object str : fileTypes) {
            // Each key serves both as the message key for the checkbox label and as the setting
            // key saved on click.
            String key = (String) str;
            JCheckBox checkbox = new JCheckBox(new AbstractAction(messages.getString(key)) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Skip while setControlsEnabled or another caller has updateDepth raised.
                    // The saved key is found by matching the event source against the map.
                    if (updateDepth == 0) {
                        AdminNetPanel panel = getController();
                        for (Map.Entry<String, JCheckBox> entry : checkBoxes.entrySet()) {
                            JCheckBox cb = entry.getValue();

                            if (cb == e.getSource()) {
                                panel.saveSetting(entry.getKey(), cb.isSelected());
                                refreshModified();
                                break;
                            }
                        }
                    }
                }
            });
            LocaleSettings.applyOrientation(checkbox);
            // Every checkbox starts disabled; setControlsEnabled turns them on when the feature is
            // selected.
            checkbox.setEnabled(false);
            // row here is only an index into sortedCheckBoxes, advancing in the key set's
            // iteration order.
            sortedCheckBoxes[row] = checkbox;
            StringBuilder sb = new StringBuilder(messages.getString("NGBlockDownFeature.3") + " ");
            // Extensions are stored colon-separated; a group value a:b gives a tooltip of the
            // prefix message, a space, then "a, b" once the substring cuts the trailing comma and
            // space.
            String[] extensions = MimeTypes.extensionGroups.get(key).split(":");
            for (String extension : extensions) {
                sb.append(extension).append(", ");
            }
            sortedCheckBoxes[row].setToolTipText(sb.substring(0, sb.length() - 2));
            checkBoxes.put(key, sortedCheckBoxes[row++]);
        }

        // Cells are added in the order the checkboxes were created, and FlowLayout wraps them into
        // rows as width allows. The index check stops adding once every checkbox is placed, so the
        // last row may be short.
        row = 0;
        for (int r = 0; r < numberOfRows; r++) {
            for (int c = 0; c < COLUMNS; c++) {

                if (c < totalTypeGroups && row < totalTypeGroups) {

                    LayoutPanel checkBoxPanel = new LayoutPanel(new FlowLayout(FlowLayout.LEADING));
                    checkBoxPanel.setBackground(new Color(0xFBFBFB));
                    checkBoxPanel.setBorder(UiUtils.createEmptyBorder(0, 0, 0, 0));
                    // The label of 15 spaces acts as a left indent before each checkbox.
                    checkBoxPanel.add(new JLabel(repeat(" ", 15)));
                    checkBoxPanel.add(sortedCheckBoxes[row++]);
                    checkBoxPanel.setPreferredSize(new Dimension(210, 30));
                    panel.add(checkBoxPanel);
                }
            }
        }

        ScrollPane scrollPane = new ScrollPane(panel);
        scrollPane.setBorder(UiUtils.createEmptyBorder(10, 0, 10, 10));
        scrollPane.setBackground(new Color(0xFBFBFB));
        // Stored so that setControlsEnabled can enable or disable the whole scroll pane.
        container = scrollPane;
        return container;
    }

    /**
     * Concatenates aString repetitions times; zero or a negative count gives an empty string.
     */
    private String repeat(String aString, int repetitions) {
        StringBuilder spaces = new StringBuilder("");
        for (int i = repetitions; i > 0; i--) {
            spaces.append(aString);
        }
        return spaces.toString();
    }

    /**
     * Returns the map itself, so callers see the checkboxes of the latest getContent build.
     */
    public Map<String, JCheckBox> getCheckBoxes() {
        return checkBoxes;
    }
}
