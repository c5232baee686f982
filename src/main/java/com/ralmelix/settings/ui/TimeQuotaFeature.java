/*
 * Adds a per-row time quota column beside the schedule table that the superclass builds, plus a
 * checkbox that switches quotas on. getContent wraps the superclass content and attaches a
 * SyncedQuotaTable. Its model, QuotaTableModel, holds one Integer per schedule row and reaches its
 * list through the schedule model's toModelRow, so both tables show rows in the same order.
 * hideTitle loads a profile's connect-time list into that model, the spinner editor changes one
 * value at a time, and the renderer clamps each value to the minutes the schedule row has enabled.
 * Quota on/off state reaches the checkbox and table through setQuotaEnabled, called from
 * setSelectedQuietly and from the quotaSelected property.
 */
package com.ralmelix.settings.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.text.ParseException;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import com.ralmelix.livemark.home.admin.net.ConnectionStats;
import com.ralmelix.livemark.home.admin.net.ProfileEntity;
import com.ralmelix.livemark.home.admin.net.ScheduleSettings;
import app.annotation.NonNull;
import com.app.annotation.ResourceKey;
import com.jalnedor.resources.ResourceManager;
import com.app.swing.LayoutPanel;
import com.app.swing.LocaleSettings;
import com.app.swing.RowHeightTable;
import com.app.swing.ScrollPane;
import com.app.swing.UiUtils;
import com.b.util.StringUtils;

public class TimeQuotaFeature<F extends QuotaFeature> extends TimeFeature<F> {
    private QuotaTableModel tableModel;
    private QuotaTable quotaTable;
    private JCheckBox enableCheckBox;

    @Override
    protected void hideTitle(@NonNull ProfileEntity profile) {
        ConnectionStats connectTime = ((ScheduleSettings) profile).getConnectTime();
        // setData stores the list returned by getConnectTimeList, so later cell edits go into that
        // list; tableModel is created in getContent, which must have run first.
        this.tableModel.setData(connectTime);
        super.hideTitle(profile);
    }

    @Override
    public void setSelectedQuietly(boolean sel) {
        // The quota state comes from the controller's current profile, not from sel, so the
        // checkbox and table follow the profile's stored use flag.
        setQuotaEnabled(((QuotaFeature) this.getController()).getCurrentProfile().getConnectTime().isUse());
        super.setSelectedQuietly(sel);
    }

    private void setQuotaEnabled(boolean enabled) {
        this.enableCheckBox.setSelected(enabled);
        // QuotaTable.setEnabled also passes the flag to its renderer, so rendered values grey out
        // together with the table.
        this.quotaTable.setEnabled(enabled);
    }

    @Override
    protected LayoutPanel createCheckBoxRow(JComponent cp, @ResourceKey String layout) {
        LayoutPanel row = super.createCheckBoxRow(cp, layout);
        // The checkbox is wired to the controller's enable action, so a user toggle goes through
        // QuotaFeature rather than straight to setQuotaEnabled.
        this.enableCheckBox = super.createCheckBox(row, "console.time.quota.enable", ((QuotaFeature) this.getController()).getEnableAction());
        // An alignment of 1.0 puts the checkbox against the right edge in layouts that honour
        // alignmentX.
        this.enableCheckBox.setAlignmentX(1.0F);
        return row;
    }

    /**
     * super.getContent must run first, because it creates this.table, which the synced quota
     * table reads its header renderer and row height from.
     */
    @Override
    public JComponent getContent() {
        JComponent cp = super.getContent();
        this.tableModel = new QuotaTableModel();
        this.quotaTable = new SyncedQuotaTable(this.table, this.tableModel);
        ScrollPane quotas = new ScrollPane(this.quotaTable);
        quotas.setPreferredSize(new Dimension(75, 100));
        quotas.setBorder(UiUtils.createEmptyBorder(0, 5, 0, 0));
        cp.add(quotas, "After");
        return cp;
    }

    @Override
    public void propertyChanged(String name, Object value) {
        if ("quotaSelected".equals(name)) {
            // The value must be a Boolean here; any other property name is passed on to the
            // superclass.
            this.setQuotaEnabled(((Boolean) value).booleanValue());
        } else {
            super.propertyChanged(name, value);
        }

    }

    public JCheckBox getEnableCheckBox() {
        return this.enableCheckBox;
    }

    public QuotaTable getQuotaTable() {
        return this.quotaTable;
    }

    static ResourceManager getMessages() {
        return messages;
    }

    static ResourceManager getResourceManager() {
        return messages;
    }

    public class QuotaTable extends JTable {

        private final QuotaCellRenderer renderer = new QuotaCellRenderer();
        private final QuotaCellEditor editorRef = new QuotaCellEditor();

        public QuotaTable(QuotaTableModel tableModel) {
            super(tableModel);
            this.setOpaque(false);
            this.setName(".table");
            // The model reports Integer for its only column, so these defaults cover every cell.
            this.setDefaultRenderer(Integer.class, this.renderer);
            this.setDefaultEditor(Integer.class, this.editorRef);
            // With this Swing client property, the table stops editing and takes the spinner's
            // value when focus moves elsewhere.
            this.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
            this.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // A press on a disabled table asks the controller to switch quotas on instead
                    // of being ignored.
                    if (!QuotaTable.this.isEnabled()) {
                        ((QuotaFeature) TimeQuotaFeature.this.getController()).setQuota(true);
                    }

                }
            });
        }

        @Override
        public void changeSelection(int row, int column, boolean toggle, boolean extend) {
            super.changeSelection(row, column, toggle, extend);
            // Starting an edit on every selection change means one click opens the spinner on that
            // row.
            this.editCellAt(row, column);
        }

        @Override
        public void setEnabled(boolean b) {
            super.setEnabled(b);
            this.renderer.setRendererEnabled(b);
        }

        public class QuotaCellEditor extends AbstractCellEditor implements TableCellEditor {
            private JSpinner spinner;
            /**
             * Shared by every editor: a value of -1 shows as the localized none label, and typing
             * that label parses back to ConnectionStats.NO_QUOTA; any other text is parsed as an
             * Integer.
             */
            private final DefaultFormatterFactory formatterFactory = new DefaultFormatterFactory(new NumberFormatter() {
                final String noneLabel = TimeQuotaFeature.messages.getString("TimeQuota.None");

                @Override
                public String valueToString(Object value)
                        throws ParseException {
                    return ((Integer) value).intValue() == -1 ? this.noneLabel : super.valueToString(value);
                }

                @Override
                public Object stringToValue(String text) throws ParseException {
                    return this.noneLabel.equals(text) ? ConnectionStats.NO_QUOTA : super.stringToValue(text);
                }

                @Override
                public Class<?> getValueClass() {
                    return Integer.class;
                }
            });
            private ChangeListener changeListener;

            @Override
            public Object getCellEditorValue() {
                Object obj = null;
                if (this.spinner != null) {
                    // commitEdit parses the typed text into the spinner model; when it fails, the
                    // error is logged and reported, and the model's last valid value is returned
                    // instead.
                    try {
                        this.spinner.commitEdit();
                    } catch (Exception e) {
                        TimeQuotaFeature.logger.error("Invalid quota value", e);
                        ((QuotaFeature) TimeQuotaFeature.this.getController()).reportError(TimeQuotaFeature.getMessages().getString("TimeQuota.Invalid"), TimeQuotaFeature.getResourceManager().getString("TimeQuota.Invalid.duration"));
                    }

                    obj = this.spinner.getValue();
                    // Clearing spinner ends this edit: a second call returns null, and the change
                    // listener and spinner model stop acting on this spinner.
                    this.spinner = null;
                }

                return obj;
            }

            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                // A new spinner, model and listener are built for each edit, each bound to the row
                // being edited.
                this.spinner = new QuotaSpinner(row);
                // The value is set before the change listener is added, so loading it does not
                // change the row's state in the schedule model.
                this.spinner.setValue(value);
                JFormattedTextField textField = ((JSpinner.DefaultEditor) this.spinner.getEditor()).getTextField();
                LocaleSettings.applyOrientation(this.spinner);
                this.changeListener = new SpinnerChangeListener(row);
                this.spinner.addChangeListener(this.changeListener);
                textField.setFormatterFactory(this.formatterFactory);
                textField.setForeground(Color.BLACK);
                // The hint names the row using the schedule table's model.
                this.spinner.setToolTipText(TimeQuotaFeature.messages.getFormattedString("TimeQuota.edit.hint", TimeQuotaFeature.this.table.getModel().getRowName(row)));
                LocaleSettings.applyOrientation(this.spinner);
                return this.spinner;
            }

            /**
             * A value of 0 disables the row in the schedule model. A non-zero value re-enables it only
             * when the row's max quota is 0.
             */
            private class SpinnerChangeListener implements ChangeListener {
                private int row;

                private SpinnerChangeListener(int row) {
                    this.row = row;
                }

                @Override
                public void stateChanged(ChangeEvent e) {
                    // Events arriving after getCellEditorValue has cleared the spinner are
                    // ignored.
                    if (QuotaCellEditor.this.spinner != null) {
                        if (((Integer) QuotaCellEditor.this.spinner.getValue()).intValue() == 0) {
                            TimeQuotaFeature.this.model.setRowState(this.row, false);
                        } else if (TimeQuotaFeature.this.model.getEnabledMinutes(this.row) == 0) {
                            TimeQuotaFeature.this.model.setRowState(this.row, true);
                        }
                    }
                }
            }

            private class QuotaSpinnerModel extends SpinnerNumberModel {
                private final int row;

                QuotaSpinnerModel(int row) {
                    // The value starts at NO_QUOTA, which is also the minimum, with an upper bound
                    // of 1440 and a step of 1 until getNextValue narrows the maximum.
                    super(ConnectionStats.NO_QUOTA.intValue(), ConnectionStats.NO_QUOTA.intValue(), 1440, 1);
                    this.row = row;
                }

                @Override
                public Object getNextValue() {
                    // Only upward steps are adjusted here; stepping down uses the stock model and
                    // can reach the NO_QUOTA minimum.
                    int max = TimeQuotaFeature.this.model.getEnabledMinutes(this.row);
                    if (max > 0) {
                        if (QuotaCellEditor.this.spinner != null) {
                            // setMaximum fires a change event, so the listener is detached around
                            // it to keep that event from reaching SpinnerChangeListener and
                            // toggling the row.
                            QuotaCellEditor.this.spinner.removeChangeListener(QuotaCellEditor.this.changeListener);
                        }

                        // With 90 enabled minutes the spinner cannot step above 90; a row with no
                        // enabled minutes keeps whatever maximum the model already had.
                        this.setMaximum(max);
                        if (QuotaCellEditor.this.spinner != null) {
                            QuotaCellEditor.this.spinner.addChangeListener(QuotaCellEditor.this.changeListener);
                        }
                    }

                    // Stepping up from NO_QUOTA first moves the value to 0 without the listener,
                    // so the 0 does not disable the row and the returned next value is 1.
                    if (ConnectionStats.NO_QUOTA.equals(this.getValue())) {
                        if (QuotaCellEditor.this.spinner != null) {
                            QuotaCellEditor.this.spinner.removeChangeListener(QuotaCellEditor.this.changeListener);
                        }

                        this.setValue(0);
                        if (QuotaCellEditor.this.spinner != null) {
                            QuotaCellEditor.this.spinner.addChangeListener(QuotaCellEditor.this.changeListener);
                        }
                    }

                    // SpinnerNumberModel returns null once the next step would pass the maximum,
                    // which stops the spinner there.
                    return (Integer) super.getNextValue();
                }
            }

            private class QuotaSpinner extends JSpinner {
                QuotaSpinner(int row) {
                    super(new QuotaSpinnerModel(row));
                }

                @Override
                public int getHeight() {
                    // Reporting the table's row height makes the spinner size itself to the cell.
                    return QuotaTable.this.getRowHeight();
                }
            }
        }

        public class QuotaFormatter extends DefaultFormatter implements Serializable {
            /**
             * Hours are one or two digits, optionally followed by spaces and the localized hours
             * word; minutes below allow up to four digits.
             */
            private final String hoursPattern = "[0-9]{1,2}(( )*" + TimeQuotaFeature.messages.getString("TimeQuota.Hours") + ")?";
            private final String minutesPattern = "[0-9]{1,4}(( )*" + TimeQuotaFeature.messages.getString("TimeQuota.Minutes") + ")?";
            /**
             * Flag 2 is Pattern.CASE_INSENSITIVE. Every part is optional, so a blank string also
             * matches.
             */
            public final Pattern pattern = Pattern.compile("^(" + this.hoursPattern + ")?( )*(" + this.minutesPattern + ")?$", 2);

            @Override
            public Object stringToValue(String text) throws ParseException {
                if (this.pattern.matcher(text.trim()).find()) {
                    // The text is returned unchanged: the match only accepts or rejects it, and
                    // nothing is converted to minutes.
                    return text;
                } else {
                    throw new ParseException(text, 0);
                }
            }
        }

        private class QuotaCellRenderer implements TableCellRenderer {
            /**
             * One text field is reused for every cell, so each call sets all of its properties
             * again.
             */
            private final JTextField label = new JTextField();

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                this.label.setHorizontalAlignment(JTextField.TRAILING);
                int maxQuota = TimeQuotaFeature.this.table.getModel().getEnabledMinutes(row);
                int timeout = ((Integer) value).intValue();
                // A stored value above the row's enabled minutes is clamped and written back to
                // the model, which fires a cell update; with 150 stored and 120 enabled, 120 is
                // kept and shown as 2 h.
                if (timeout > maxQuota) {
                    timeout = maxQuota;
                    QuotaTable.this.getModel().setValueAt(timeout, row, column);
                }

                String text = this.formatQuota(timeout, row);
                // A negative value formats to an empty string, so the row's maximum is shown in
                // light grey instead.
                if (StringUtils.isNullOrEmpty(text)) {
                    text = this.formatQuota(maxQuota, row);
                    this.label.setForeground(Color.LIGHT_GRAY);
                } else {
                    this.label.setForeground(Color.BLACK);
                }

                this.label.setText(text);
                this.label.setEnabled(QuotaTable.this.isEnabled());
                // Not editable, so edits go only through the spinner editor.
                this.label.setEditable(false);
                LocaleSettings.applyOrientation(this.label);
                return this.label;
            }

            /**
             * Converts minutes to text: 45 gives 45 mn, 120 gives 2 h and 125 gives 2 h 05 mn,
             * while a negative value gives an empty string.
             */
            private String formatQuota(Integer quota, int row) {
                String text;
                if (quota.intValue() >= 0) {
                    int hours;
                    if (quota.intValue() >= 60) {
                        hours = quota.intValue() / 60;
                        int minutes = quota.intValue() % 60;
                        if (minutes > 0) {
                            text = String.format("%d h %02d mn", Integer.valueOf(hours), Integer.valueOf(minutes));
                        } else {
                            text = String.format("%d h", Integer.valueOf(hours));
                        }
                    } else {
                        text = String.format("%d mn", quota);
                    }

                    String label = TimeQuotaFeature.this.model.getRowName(row);
                    // This sets the tooltip of the whole table, so the last cell rendered decides
                    // it; a quota of 0 picks the unset hint.
                    QuotaTable.this.setToolTipText(quota.intValue() == 0 ? TimeQuotaFeature.messages.getFormattedString("TimeQuota.render.unset.hint", label) : TimeQuotaFeature.messages.getFormattedString("TimeQuota.render.set.hint", quota, label));
                } else {
                    text = "";
                }

                return text;
            }

            public void setRendererEnabled(boolean rendererEnabled) {
                this.label.setEnabled(rendererEnabled);
            }
        }
    }

    /**
     * Single editable Integer column. View rows are translated through model.toModelRow, so list
     * order may differ from display order.
     */
    private class QuotaTableModel extends AbstractTableModel {
        /**
         * Starts as a copy of the default connect times until setData replaces it.
         */
        private List<Integer> rows;

        private QuotaTableModel() {
            this.rows = ConnectionStats.DEFAULT_CONNECT_TIMES.copy();
        }

        @Override
        public int getRowCount() {
            return this.rows.size();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return Integer.class;
        }

        @Override
        public Object getValueAt(int row, int column) {
            // View row 2 reads whichever list index the schedule model maps it to.
            return this.rows.get(this.mapRow(row));
        }

        private int mapRow(int row) {
            return TimeQuotaFeature.this.model.toModelRow(row);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        @Override
        public void setValueAt(Object aValue, int row, int column) {
            int mapped = this.mapRow(row);
            this.rows.set(mapped, (Integer) aValue);
            // The event carries the view row, the same index the table passed in.
            this.fireTableCellUpdated(row, column);
        }

        public void setData(ConnectionStats con) {
            this.rows = con.getConnectTimeList();
        }

        @Override
        public String getColumnName(int column) {
            return TimeQuotaFeature.messages.getString("TimeQuota");
        }
    }

    /**
     * Quota table kept in step with the schedule table: it shares the header renderer and row
     * height, and is refreshed when the schedule model changes.
     */
    private class SyncedQuotaTable extends QuotaTable {
        private RowHeightTable quotaTableRef;

        SyncedQuotaTable(TimeFeature<F>.TimeSlotTable table, QuotaTableModel tableModel) {
            super(tableModel);
            // Kept so that getRowHeight can follow the schedule table.
            this.quotaTableRef = table;
            // Both tables use the same header renderer so their headers look alike.
            this.getColumnModel().getColumn(0).setHeaderRenderer(table.getColumnModel().getColumn(0).getHeaderRenderer());
            // Every change in the schedule model repaints the matching quota cells, since
            // rendering depends on each row's enabled minutes.
            TimeQuotaFeature.this.model.addTableModelListener(new TableModelListener() {
                @Override
                public void tableChanged(TableModelEvent e) {
                    int first = e.getFirstRow();
                    int last = e.getLastRow();
                    // Integer.MAX_VALUE is Swing's "through the last row" marker: every row is
                    // refreshed rather than looping to MAX_VALUE.
                    if (last == Integer.MAX_VALUE) {
                        last = TimeQuotaFeature.this.tableModel.getRowCount() - 1;
                    }

                    // An event for rows 2 to 4 refreshes quota cells 2, 3 and 4 in column 0.
                    for (int i = first; i <= last; ++i) {
                        TimeQuotaFeature.this.tableModel.fireTableCellUpdated(i, 0);
                    }

                }
            });
        }

        @Override
        public int getRowHeight() {
            // Row heights come from the schedule table, so the rows of both tables line up.
            return this.quotaTableRef.getRowHeight();
        }
    }
}
