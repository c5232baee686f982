/*
 * Shows a report of allowed and blocked entries as a table of counts per period, with a per-host
 * list for the selected table cell. hideTitle or setReportData hands ReportingData to
 * SummaryModel, which sorts each entry by calendar days before now and by its blocked flag,
 * keeping the URLs for each bucket and the count for each cell. Selecting a cell in CountTable
 * makes DetailsPane group that bucket's URLs by host into "host@count" lines, which EntryRenderer
 * draws. The list's popup menu passes the chosen host to the controller's report action and to a
 * modal dialog that lists the bucket's full entries for that host. getContent must run before any
 * data is set, because it creates the model and panes that the other methods use.
 */
package com.ralmelix.settings.ui;

import com.ralmelix.livemark.home.admin.net.ProfileEntity;
import com.ralmelix.livemark.home.admin.net.ReportingData;
import com.ralmelix.ui2.UserPicturePanel;
import com.app.swing.HtmlUtil;
import com.app.swing.IconLoader;
import com.app.swing.LayoutPanel;
import com.app.swing.ListScrollPane;
import com.app.swing.LocaleSettings;
import com.app.swing.NamedLabel;
import com.app.swing.RowHeightTable;
import com.app.swing.RowLabelTableModel;
import com.app.swing.ScrollPane;
import com.app.swing.UiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableCellRenderer;

import jni.com.garvivel.os.NativeUtils;
import jni.com.garvivel.os.OSUtils;

public class ReportPanel<F extends ReportPanel2> extends UserPicturePanel<F>{

    public static final int FEATURE_ID = 82;
    /**
     * Created in createButtonPanel and enabled by setReportData only when the report has at least
     * one entry.
     */
    private JButton detailsButton;
    /**
     * detailsPane, summaryPanel and summaryModel are only assigned in getContent, so clearData,
     * setReportData, getTable and setVisible(true) all need getContent to have run first.
     */
    private DetailsPane detailsPane;
    private SummaryPanel summaryPanel;
    private SummaryModel summaryModel;


    @Override
    public String getTitleText() {
        return messages.getString("NGReportFeature.description");
    }

    @Override
    public String getTitle() {
        return messages.getString("NGReportFeature.title");
    }

    @Override
    public ImageIcon getIcon() {
        return IconLoader.getCachedIcon("iconactivity_default");
    }

    @Override
    public int getDefaultResult() {
        return 82;
    }

    @Override
    protected String getExplanation() {
        // Joins two localized messages with an HTML line break, so the explanation renders as two
        // lines.
        return messages.getString("NGReportFeature.0") + HtmlUtil.lineBreak()+ messages.getString("NGReportFeature.parent");
    }

    @Override
    public JComponent getContent() {
        // The details pane is built first because the table's selection listener and both
        // renderers reach it through the enclosing instance once cells are selected.
        detailsPane = new DetailsPane();
        // isConsoleEnabled decides whether the summary has three columns or two.
        summaryModel = new SummaryModel(getController().isConsoleEnabled());
        
        summaryPanel = new SummaryPanel(summaryModel);
        // Summary table on the left and host list on the right; SummaryPanel's fixed minimum size
        // limits how far the divider can squeeze the table.
        return new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, summaryPanel, detailsPane);
    }

    @Override
    protected JComponent getFooter() {
        return createButtonPanel();
    }

    @Override
    protected JPanel createButtonPanel(){
        JPanel panel = super.createButtonPanel();
        // The button is bound to the controller's clear action despite the field's name, and it
        // stays disabled until a non-empty report arrives.
        detailsButton = new JButton(getController().getClearAction());
        detailsButton.setEnabled(false);
        panel.add(detailsButton);
        return panel;
    }

    @Override
    public void updateActions(boolean b) {

    }

    @Override
    public void setVisible(boolean b) {
        if(b){
            // Each time the panel is shown, the entry lists and host list from an earlier showing
            // are dropped before any new report is loaded.
            clearData();
        }
        super.setVisible(b);
    }

    @Override
    protected JButton createPrimaryButton() {
        JButton button = super.createPrimaryButton();
        button.setText(messages.getString("NGReportFeature.1"));
        return button;
    }

    public void setReportData(ReportingData reportingData){
        // SummaryModel.countEntries appends to its bucket lists, so they must be emptied first or
        // entries from the previous report would be duplicated in the details.
        clearData();
        summaryModel.setReportData(reportingData);
        // An empty entry collection leaves the button disabled; the collection is read directly,
        // so reportingData must not be null.
        detailsButton.setEnabled(!reportingData.getEntries().isEmpty());
    }

    public void clearData() {
        summaryModel.clear();
        detailsPane.clear();
    }

    /**
     * Returns the part between "//" and the next '/', or null if it is empty.
     */
    public String extractHost(String string){
        // Stays null when the input is null or empty.
        String host = null;
        if (string != null && string.length() != 0){
            int hostStart = string.indexOf("//");
            if (hostStart < 0){
                // Without a scheme the host starts at the beginning, so "example.com/x" gives
                // "example.com".
                hostStart = 0;
            }else if (hostStart + 2 < string.length()){
                hostStart += 2;
            }else {
                hostStart = string.length();
            }

            int hostEnd = string.indexOf('/', hostStart);
            // No later '/' means the host runs to the end of the string. A '/' at index 0 is also
            // treated this way, so "/abc" returns "/abc" unchanged.
            if (hostEnd <= 0){
                hostEnd = string.length();
            }

            if (hostEnd == hostStart){
                host = null;
            }else {
                host = string.substring(hostStart, hostEnd);
            }

        }
        return host;
    }

    public JTable getTable() {
        return summaryPanel.getTable();
    }

    public DetailsPane getDetailsPane() {
        return detailsPane;
    }

    @Override
    protected void hideTitle(ProfileEntity profileEntity) {
        super.hideTitle(profileEntity);
        // The profile entity passed here must be a ReportingData, or the cast throws
        // ClassCastException.
        setReportData((ReportingData)profileEntity);
    }

    public class SummaryPanel extends LayoutPanel{

        /**
         * Style identifiers given to NamedLabel: allowed cells use OK_STYLE and blocked cells use
         * KO_STYLE, whether they are headers or count cells.
         */
        public static final String OK_STYLE = "cellOk";
        public static final String KO_STYLE = "cellKo";
        private final CountTable table;
        /**
         * Returned by getMinimumSize so the split pane keeps the table at least 300 by 100 pixels.
         */
        private Dimension minimumSize = new Dimension(300, 100);

        public SummaryPanel(SummaryModel model) {
            table = new CountTable(model);
            Component view = new ListScrollPane(table, new StripedCellRenderer(table));
            add(view, BorderLayout.CENTER);
        }

        @Override
        public Dimension getMinimumSize() {
            return minimumSize;
        }

        public CountTable getTable() {
            return table;
        }

        /**
         * The model is asked to map the view column because, in the two-column layout, view column
         * 1 is BLOCKED rather than ALLOWED.
         */
        protected String getCellStyle(int row, int column){
            String style;
            SummaryModel.CountColumn col = table.getModel().columnAt(column);
            switch (col){
                case ALLOWED: style = OK_STYLE; break;
                case BLOCKED: style = KO_STYLE; break;
                // Only the TOTAL column alternates by row. Row 0 is even, and the header, which
                // Swing renders with row -1, gets ".oddRow" because -1 % 2 is -1.
                default:style = ".oddRow";
                    if(row % 2 == 0){
                        style = ".evenRow";
                    }
                    break;
            }
            return style;
        }

        /**
         * One label is reused for every count cell, so each call must reset the text, style and
         * border it sets.
         */
        private class CountCellRenderer extends NamedLabel implements TableCellRenderer {

            private CountCellRenderer() {
                super("", OK_STYLE);
                setHorizontalAlignment(SwingConstants.CENTER);
            }

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                HtmlUtil.TextAlign align = HtmlUtil.TextAlign.center;
                // A zero count shows as "-". The cast relies on the model's counts being filled
                // with zeros, never null.
                String string = ((Integer) value == 0) ? "-" : String.valueOf(value);
                setText(HtmlUtil.alignedHtml(string, align));

                // A 7-pixel empty right inset is always applied. When a cell is selected, a
                // coloured line is wrapped around it.
                Border border = BorderFactory.createEmptyBorder(0, 0, 0, 7);
                setIdentifier(getCellStyle(row, column));
                // A selected ALLOWED cell gets a 3-pixel green frame and a selected BLOCKED cell a
                // red one; a selected TOTAL cell keeps the plain inset.
                if(isSelected) {
                    SummaryModel.CountColumn col = summaryModel.columnAt(column);
                    switch (col){
                        case ALLOWED :
                            border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.green, 3), border); break;
                        case BLOCKED :
                            border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.red, 3), border); break;
                    }
                }

                setBorder(border);
                return this;
            }
        }

        /**
         * Combines single selection with both row and column selection, so exactly one count cell
         * can be selected, and that cell drives the details pane.
         */
        private class CountTable extends RowHeightTable {

            CountTable(SummaryModel model) {
                super(model);

                LocaleSettings.applyOrientation(this);
                // Zero spacing lets the cell borders and backgrounds touch without grid gaps.
                this.setIntercellSpacing(new Dimension(0, 0));
                // Every model column reports Integer.class, so this renderer draws all count
                // cells.
                setDefaultRenderer(Integer.class, new CountCellRenderer());
                // One header renderer instance is shared by all columns; it restyles its label for
                // each column it draws.
                HeaderRenderer headerRenderer = new HeaderRenderer();
                for (int i = 0; i < getColumnCount(); i++) {
                    getColumnModel().getColumn(i).setHeaderRenderer(headerRenderer);
                }
                // Column view indexes are mapped to CountColumns by columnAt in the renderers
                // and the selection listener, so columns must stay in model order and cannot be
                // dragged.
                tableHeader.setReorderingAllowed(false);
                tableHeader.setResizingAllowed(false);
                setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                setColumnSelectionAllowed(true);
                setRowSelectionAllowed(true);
                final ListSelectionListener selectionListener;

                // Selecting a count cell shows the matching entries in the details pane
                selectionListener = new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent e) {
                        // Intermediate events during a drag are ignored, so the host list is
                        // rebuilt once per final selection.
                        if (!e.getValueIsAdjusting()) {
                            int selectedRow = getSelectedRow();
                            int selectedColumn = getSelectedColumn();
                            // Nothing is selected, for example after the table data was replaced,
                            // so the details are left as they are.
                            if (selectedColumn < 0 || selectedRow < 0)
                                return;
                            SummaryModel.CountColumn column = model.columnAt(selectedColumn);
                            // Selecting a TOTAL cell matches no case, so the details pane keeps
                            // whatever it showed before.
                            switch (column) {
                                case ALLOWED:
                                    // The report action is given a localized label and a numeric
                                    // argument that differs between the allowed and blocked cases.
                                    detailsPane.detailsAction.configure(messages.getString("ReportPanel.14"), 3);
                                    // Table rows follow the Period order because the model's row
                                    // labels and count rows are both indexed by Period ordinal.
                                    SummaryModel.Period period = SummaryModel.Period.values()[selectedRow];
                                    switch (period) {
                                        case TODAY:
                                            // groupEntries fills the visible host list and returns
                                            // the same list object, so the pane keeps a reference
                                            // to the model's bucket list rather than a copy.
                                            detailsPane.entries = detailsPane.groupEntries(model.todayAllowedEntries);
                                            break;
                                        case YESTERDAY:
                                            detailsPane.entries = detailsPane.groupEntries(model.yesterdayAllowedEntries);
                                            break;
                                        case PAST_WEEK:
                                            detailsPane.entries = detailsPane.groupEntries(model.pastWeekAllowedEntries);
                                            break;
                                        case PAST_TWO_WEEKS:
                                            detailsPane.entries = detailsPane.groupEntries(model.pastTwoWeeksAllowedEntries);
                                            break;
                                    }
                                    break;
                                case BLOCKED:
                                    detailsPane.detailsAction.configure(messages.getString("ReportPanel.13"), 2);
                                    period = SummaryModel.Period.values()[selectedRow];
                                    switch (period) {
                                        case TODAY:
                                            detailsPane.entries =  detailsPane.groupEntries(model.todayBlockedEntries);
                                            break;
                                        case YESTERDAY:
                                            detailsPane.entries =  detailsPane.groupEntries(model.yesterdayBlockedEntries);
                                            break;
                                        case PAST_WEEK:
                                            detailsPane.entries =  detailsPane.groupEntries(model.pastWeekBlockedEntries);
                                            break;
                                        case PAST_TWO_WEEKS:
                                            detailsPane.entries =  detailsPane.groupEntries(model.pastTwoWeeksBlockedEntries);
                                            break;
                                    }
                                    break;
                            }
                        }
                    }
                };
                getSelectionModel().addListSelectionListener(selectionListener);
                // With column selection enabled, moving between columns in the same row changes
                // only the column selection model, so those changes are forwarded to the same
                // listener.
                getColumnModel().addColumnModelListener(new TableColumnModelListener() {
                    public void columnAdded(TableColumnModelEvent e) {
                    }

                    public void columnRemoved(TableColumnModelEvent e) {
                    }

                    public void columnMoved(TableColumnModelEvent e) {
                    }

                    public void columnMarginChanged(ChangeEvent e) {
                    }

                    public void columnSelectionChanged(ListSelectionEvent e) {
                        // The listener reads the table's current row and column itself, so the
                        // event source does not matter.
                        selectionListener.valueChanged(e);
                    }
                });
            }

            @Override
            public SummaryModel getModel() {
                // The constructor only accepts a SummaryModel, which makes this cast hold as long
                // as setModel is not called with another type.
                return (SummaryModel) super.getModel();
            }

            public class HeaderRenderer implements TableCellRenderer {

                private NamedLabel label;

                HeaderRenderer() {
                    this.label = new NamedLabel("", ".evenRow");
                    // Bold is derived from the table's font at the time the renderer is built,
                    // inside the table constructor.
                    label.setFont(getFont().deriveFont(Font.BOLD));
                    // Draws a one-pixel line in the grid colour on the bottom and right of each
                    // header cell, inside 5 pixels of padding.
                    label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, getGridColor()), UiUtils.createEmptyBorder(5, 5, 5, 5)));
                    label.setHorizontalAlignment(SwingConstants.CENTER);
                }

                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                    // The header value is the model's HTML column name, styled per column by the
                    // same getCellStyle as the count cells.
                    label.setIdentifier(getCellStyle(row, column));
                    label.setText((String) value);
                    return label;
                }

                public void setHighlighted(boolean isSelected) {
                    // Highlighting is shown by enabling or disabling the shared label, which
                    // affects every header drawn after this call.
                    label.setEnabled(isSelected);
                }
            }
        }
    }

    /**
     * Shows the selected bucket as one line per host and keeps the bucket's raw URLs in entries
     * for the per-host dialog.
     */
    public class DetailsPane extends ScrollPane {

        private final JList detailsList;
        /**
         * This initializer runs before the constructor body, and ListPopupMenu's constructor
         * assigns detailsAction below through DetailsPane.this.
         */
        private final ListPopupMenu popupMenu = new ListPopupMenu();
        private Collection<String> entries;
        /**
         * Has no initializer on purpose: an initializer here would run after popupMenu's and
         * overwrite the action that ListPopupMenu has just set.
         */
        private ReportPanel2.ReportAction detailsAction;
        private DefaultListModel listModel = new DefaultListModel();

        public DetailsPane() {
            popupMenu.addPopupMenuListener(new PopupMenuListener(){
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
                    // Runs just before the menu appears, so both menu actions get the host of the
                    // line that is selected at that moment.
                    String value = (String) detailsList.getSelectedValue();
                    if (value != null) {
                        // Lines have the form "host@count", so cutting at the first '@' leaves the
                        // host.
                        popupMenu.setSubject(value.substring(0, value.indexOf('@')));
                    } else {
                        logger.warn("No value selected in the details list");
                    }
                }

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
                }

                @Override
                public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {

                }
            });
            LocaleSettings.applyOrientation(popupMenu);
            detailsList = new JList(listModel){
                @Override
                public JPopupMenu getComponentPopupMenu() {
                    // Returning null when nothing is selected stops the popup from opening, which
                    // also keeps the listener above from seeing a null value.
                    return (getSelectedValue() == null) ? null : super.getComponentPopupMenu();
                }
            };
            detailsList.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
            detailsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            detailsList.setCellRenderer(new EntryRenderer());
            detailsList.setComponentPopupMenu(popupMenu);
            setViewportView(detailsList);
        }

        /**
         * Fills the list with one "host@count" line per host and returns the given entries.
         */
        public List<String> groupEntries(List<String> entries){
            listModel.clear();
            Map<String, Integer> map = new TreeMap<>();
            String host;
            for (String domain : entries){
                host = extractHost(domain);
                // Entries with no extractable host are left out of the grouped lines but remain in
                // the returned list.
                if(host != null){
                    if (map.containsKey(host)) {
                        map.put(host, map.get(host) + 1);
                    } else {
                        map.put(host, 1);
                    }
                }
            }

            // TreeMap iterates in natural string order, so hosts appear alphabetically, with
            // uppercase before lowercase.
            for (String key : map.keySet()) {
                Integer n = map.get(key);
                listModel.addElement(key+"@"+n);
            }
            return entries;
        }

        public JList getList() {
            return detailsList;
        }

        public JDialog getDialog() {
            return popupMenu.getDialog();
        }

        public ListPopupMenu getPopupMenu() {
            return popupMenu;
        }

        public void clear() {
            listModel.clear();
            // Dropping entries makes a dialog opened later list nothing until a new cell is
            // selected.
            entries = null;
        }

        /**
         * Opens a modal dialog listing the raw entries of the current bucket whose host matches
         * the subject.
         */
        private class DetailsAction extends AbstractAction {
            private JDialog dialog;
            private String host;

            private DetailsAction() {
                super(messages.getString("ReportPanel.9"));
            }

            public void setSubject(String subject) {
                this.host = subject;
                // getDialog is called here, so setting a subject also creates the dialog if it
                // does not exist yet.
                getDialog().setTitle(messages.getString("ReportPanel.10") + " " + subject);
            }

            public JDialog getDialog() {
                // The dialog is created lazily once and then reused; closing it disposes it but
                // keeps this reference.
                if (dialog == null) {
                    dialog = new DetailsDialog();
                }
                return dialog;
            }

            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                JDialog dialog = getDialog();
                // With a null reference component, centerOver is given no component to center on.
                UiUtils.centerOver(dialog, null);
                dialog.setVisible(true);
            }

            /**
             * Modal dialog whose list is rebuilt from the current bucket and host each time its
             * visibility changes.
             */
            private class DetailsDialog extends JDialog {

                private final DefaultListModel model;
                private final JList list;


                DetailsDialog() {
                    // The panel's window must be a Frame for this cast to succeed.
                    super((Frame) ReportPanel.this.getWindow(), "", true);
                    setLayout(new BorderLayout());
                    model = new DefaultListModel();
                    list = new JList(model);
                    LocaleSettings.applyOrientation(list);
                    final JPopupMenu popupMenu = new JPopupMenu();
                    LocaleSettings.applyOrientation(popupMenu);
                    final CopyAction copyAction = new CopyAction();
                    popupMenu.add(new JMenuItem(copyAction));
                    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                    list.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mouseClicked(MouseEvent e) {
                            String val;
                            // On macOS the secondary click is detected with
                            // SwingUtilities.isRightMouseButton; on other systems only BUTTON3
                            // opens the menu.
                            switch (NativeUtils.getSystemFamily()) {
                                case MacOS:
                                    if (SwingUtilities.isRightMouseButton(e)) {
                                        val = (String) list.getSelectedValue();
                                        // The selected entry, which may be null if nothing is
                                        // selected, is handed to the menu action before the menu
                                        // is shown.
                                        copyAction.setCopiedText(val);
                                        popupMenu.show(list, e.getX(), e.getY());
                                    }
                                    break;
                                default:
                                    if (e.getButton() == MouseEvent.BUTTON3) {
                                        val = (String) list.getSelectedValue();
                                        copyAction.setCopiedText(val);
                                        popupMenu.show(list, e.getX(), e.getY());
                                    }
                                    break;
                            }
                        }
                    });
                    add(new ScrollPane(list), BorderLayout.CENTER);
                    JPanel buttonPanel = new JPanel();
                    buttonPanel.setOpaque(false);
                    LocaleSettings.applyOrientation(buttonPanel);
                    buttonPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));
                    JButton closeButton = new JButton(new AbstractAction(messages.getString("ReportPanel.11")) {
                        @Override
                        public void actionPerformed(ActionEvent actionEvent) {
                            // This refers to DetailsAction's dialog field, which at this point
                            // holds this dialog.
                            dialog.dispose();
                        }
                    });
                    buttonPanel.add(closeButton);
                    // Making Close the default button lets Enter close the dialog.
                    getRootPane().setDefaultButton(closeButton);
                    add(buttonPanel, BorderLayout.PAGE_END);
                    pack();
                }

                @Override
                public void setVisible(boolean b) {
                    // The list is emptied on every call, including hiding, so a reopened dialog
                    // never shows entries from an earlier subject.
                    model.clear();
                    if (b && entries != null) {
                        String val;
                        for (String ex : entries) {
                            val = extractHost(ex);
                            // Hosts are compared ignoring case, so "A.com" entries match a subject
                            // of "a.com".
                            if (val != null && val.equalsIgnoreCase(host)) {
                                model.addElement(ex);
                            }
                        }
                    }
                    // The dialog is modal, so showing it blocks here until it is closed.
                    super.setVisible(b);
                }
            }

            /**
             * Despite its name, this action sends the chosen entry to OSUtils.openURL.
             */
            private class CopyAction extends AbstractAction {
                private String copiedText;

                private CopyAction() {
                    super(messages.getString("ReportPanel.8"));
                }

                public void setCopiedText(String text) {
                    this.copiedText = text;
                }

                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    // Nothing happens when the menu was opened with no list selection.
                    if (copiedText != null) {
                        OSUtils.openURL(copiedText);
                    }
                }

            }
        }

        /**
         * Holds two items, the controller's report action and the details dialog action, separated
         * by a line; setSubject gives both the same host.
         */
        public class ListPopupMenu extends JPopupMenu {

            private DetailsAction detailsAction;

            private ListPopupMenu() {
                // The controller's action is stored in the outer pane's field, which the table's
                // selection listener later configures per cell.
                DetailsPane.this.detailsAction = getController().createReportAction();
                add(new JMenuItem(DetailsPane.this.detailsAction));
                add(new JSeparator());
                detailsAction = new DetailsAction();
                add(new JMenuItem(detailsAction));
            }

            public JDialog getDialog() {
                return detailsAction.getDialog();
            }

            public void setSubject(String label) {
                // The host fills the report action's label argument and titles the details dialog.
                DetailsPane.this.detailsAction.setLabelArgument(label);
                detailsAction.setSubject(label);
            }
        }
    }

    /**
     * Draws a "host@count" list line as the host followed by the count and a singular or plural
     * word in parentheses.
     */
    private static class EntryRenderer extends JLabel implements ListCellRenderer {

        private EntryRenderer() {
            setOpaque(true);
            LocaleSettings.applyOrientation(this);
            setLayout(new FlowLayout(FlowLayout.LEADING));
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int i, boolean selected, boolean b1) {
            String s = value.toString();
            String[] pres = s.split("@");
            int n = 0;
            try {
                // A count that does not parse is logged and shown as 0.
                n = Integer.parseInt(pres[1], 10);
            } catch (NumberFormatException e) {
                logger.error("invalid list content", e);
            }

            if (selected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            // For "a.com@2" this shows "a.com (2 " plus the plural word and ")"; a count of 1 or 0
            // uses the singular word.
            setText(pres[0] + " (" + LocaleSettings.format(n) + " "+ (n > 1 ? messages.getString("ReportPanel.16") : messages.getString("ReportPanel.15")) + ")");

            return this;
        }
    }

    /**
     * Four period rows by two or three count columns. Counts are stored for all three
     * CountColumns, and columnAt maps the visible columns onto them.
     */
    public static class SummaryModel extends RowLabelTableModel {

        private final String[] columnHeaders;
        private final String[] rowLabels;
        /**
         * Indexed as [Period ordinal][CountColumn ordinal], whatever the number of visible
         * columns.
         */
        private final Integer[][] counts;
        private ReportingData reportData;
        /**
         * One URL list per period and blocked/allowed pair. countEntries only appends to them, and
         * clear empties them in place, which the details pane also sees, since it holds the same
         * list objects.
         */
        private List<String> todayBlockedEntries = new ArrayList<>();
        private List<String> yesterdayBlockedEntries = new ArrayList<>();
        private List<String> pastWeekBlockedEntries = new ArrayList<>();
        private List<String> pastTwoWeeksBlockedEntries = new ArrayList<>();
        private List<String> todayAllowedEntries = new ArrayList<>();
        private List<String> yesterdayAllowedEntries = new ArrayList<>();
        private List<String> pastWeekAllowedEntries = new ArrayList<>();
        private List<String> pastTwoWeeksAllowedEntries = new ArrayList<>();


        public void clear(){
            todayBlockedEntries.clear();
            yesterdayBlockedEntries.clear();
            pastWeekBlockedEntries.clear();
            pastTwoWeeksBlockedEntries.clear();
            todayAllowedEntries.clear();
            yesterdayAllowedEntries.clear();
            pastWeekAllowedEntries.clear();
            pastTwoWeeksAllowedEntries.clear();
        }

        private SummaryModel(boolean withUnknowns) {
            // Row order must match Period, because the counts and the selection listener both
            // index rows by Period ordinal.
            rowLabels = new String[]{
                    HtmlUtil.alignedHtml(messages.getString("ReportPanel.4"), HtmlUtil.TextAlign.right),
                    HtmlUtil.alignedHtml(messages.getString("ReportPanel.5"), HtmlUtil.TextAlign.right),
                    HtmlUtil.alignedHtml(messages.getString("ReportPanel.6"), HtmlUtil.TextAlign.right),
                    HtmlUtil.alignedHtml(messages.getString("ReportPanel.7"), HtmlUtil.TextAlign.right),
            };

            if (withUnknowns) {
                columnHeaders = new String[]{HtmlUtil.alignedHtml(messages.getString("ReportPanel.Total"), HtmlUtil.TextAlign.center),
                        HtmlUtil.alignedHtml(messages.getString("ReportPanel.2"), HtmlUtil.TextAlign.center),
                        HtmlUtil.alignedHtml(messages.getString("ReportPanel.3"), HtmlUtil.TextAlign.center)};
            } else {
                columnHeaders = new String[]{HtmlUtil.alignedHtml(messages.getString("ReportPanel.Total"), HtmlUtil.TextAlign.center),
                        HtmlUtil.alignedHtml(messages.getString("ReportPanel.3"), HtmlUtil.TextAlign.center)};
            }
            // getRowCount reads the label array, so it must be assigned before the counts array is
            // sized. Counts are kept for every CountColumn; columnAt maps the shown columns to them.
            counts = new Integer[getRowCount()][CountColumn.values().length];
            // Zero until the first report arrives, so the renderer has a count to show.
            for (Integer[] row : counts) {
                Arrays.fill(row, 0);
            }
        }

        @Override
        public boolean isCellEditable(int i, int i1) {
            return false;
        }

        /**
         * The stored report is kept, but only the counts and lists derived from it are read by the
         * table.
         */
        public void setReportData(ReportingData reportData) {
            this.reportData = reportData;
            countEntries(reportData.getEntries());
            // Tells the table that every cell may have changed, so all counts are redrawn.
            fireTableDataChanged();
        }

        // Sorts the entries by period and by blocked/allowed, then stores the counts per cell
        private void countEntries(Collection<ReportingData.ReportEntry> entries) {
            // One reference instant is taken for the whole pass, so every entry is measured
            // against the same day.
            Calendar today = new GregorianCalendar();
            int todayAll = 0;
            int todayBlocked = 0;
            int todayAllowed = 0;
            int yesterdayAll = 0;
            int yesterdayBlocked = 0;
            int yesterdayAllowed = 0;
            int pastWeekAll = 0;
            int pastWeekBlocked = 0;
            int pastWeekAllowed = 0;
            int twoWeeksAll = 0;
            int twoWeeksBlocked = 0;
            int twoWeeksAllowed = 0;
            // A single calendar is reused for every entry's date.
            Calendar calendar = new GregorianCalendar();
            for (ReportingData.ReportEntry entity : entries) {
                calendar.setTime(entity.getDate());
                // The checks are exclusive, so each entry falls into at most one bucket.
                if (isToday(today, calendar)) {
                    if (entity.isBlocked()) {
                        todayBlocked++;
                        todayBlockedEntries.add(entity.getUrl());
                    } else if (!entity.isBlocked()) {
                        todayAllowed++;
                        todayAllowedEntries.add(entity.getUrl());
                    }
                    // The total counts every entry in the period, blocked or not, so it equals
                    // allowed plus blocked.
                    todayAll++;
                } else if (isYesterday(today, calendar)) {
                    if (entity.isBlocked()) {
                        yesterdayBlocked++;
                        yesterdayBlockedEntries.add(entity.getUrl());
                    } else if (!entity.isBlocked()) {
                        yesterdayAllowed++;
                        yesterdayAllowedEntries.add(entity.getUrl());
                    }
                    yesterdayAll++;
                } else if (isInPastWeek(today, calendar)) {
                    if (entity.isBlocked()) {
                        pastWeekBlocked++;
                        pastWeekBlockedEntries.add(entity.getUrl());
                    } else if (!entity.isBlocked()) {
                        pastWeekAllowed++;
                        pastWeekAllowedEntries.add(entity.getUrl());
                    }
                    pastWeekAll++;
                } else if (isInPastTwoWeeks(today, calendar)) {
                    if (entity.isBlocked()) {
                        twoWeeksBlocked++;
                        pastTwoWeeksBlockedEntries.add(entity.getUrl());
                    } else if (!entity.isBlocked()) {
                        twoWeeksAllowed++;
                        pastTwoWeeksAllowedEntries.add(entity.getUrl());
                    }
                    twoWeeksAll++;
                }
            }

            // Entries dated 14 or more days back or later than today match no bucket and are in no
            // count, not even a total. Each cell is overwritten, so counts from an earlier report
            // never add up.
            int total = CountColumn.TOTAL.ordinal();
            int allowed = CountColumn.ALLOWED.ordinal();
            int denied = CountColumn.BLOCKED.ordinal();
            int todayRow = ReportPanel.SummaryModel.Period.TODAY.ordinal();
            this.counts[todayRow][total] = todayAll;
            this.counts[todayRow][allowed] = todayAllowed;
            this.counts[todayRow][denied] = todayBlocked;
            int yesterday = ReportPanel.SummaryModel.Period.YESTERDAY.ordinal();
            this.counts[yesterday][total] = yesterdayAll;
            this.counts[yesterday][allowed] = yesterdayAllowed;
            this.counts[yesterday][denied] = yesterdayBlocked;
            int week = ReportPanel.SummaryModel.Period.PAST_WEEK.ordinal();
            this.counts[week][total] = pastWeekAll;
            this.counts[week][allowed] = pastWeekAllowed;
            this.counts[week][denied] = pastWeekBlocked;
            int twoWeeks = ReportPanel.SummaryModel.Period.PAST_TWO_WEEKS.ordinal();
            this.counts[twoWeeks][total] = twoWeeksAll;
            this.counts[twoWeeks][allowed] = twoWeeksAllowed;
            this.counts[twoWeeks][denied] = twoWeeksBlocked;
        }

        /**
         * Counts whole days back from today, across year ends: two weeks is 7 to 13 days ago, past
         * week is 2 to 6, yesterday is 1, today is 0.
         */
        private boolean isInPastTwoWeeks(Calendar today, Calendar calendar) {
            return daysBefore(today, calendar) >= 7 && daysBefore(today, calendar) <= 13;
        }

        private boolean isInPastWeek(Calendar today, Calendar calendar) {
            return daysBefore(today, calendar) >= 2 && daysBefore(today, calendar) <= 6;
        }

        private boolean isYesterday(Calendar today, Calendar calendar) {
            return daysBefore(today, calendar) == 1;
        }

        private boolean isToday(Calendar today, Calendar calendar) {
            return daysBefore(today, calendar) == 0;
        }

        /**
         * Converts both calendars to local dates in their own zones and counts calendar days from
         * the entry to today; an entry from late on the previous day still gives 1, and a future
         * entry gives a negative number.
         */
        private long daysBefore(Calendar today, Calendar calendar) {
            return ChronoUnit.DAYS.between(((GregorianCalendar) calendar).toZonedDateTime().toLocalDate(),
                    ((GregorianCalendar) today).toZonedDateTime().toLocalDate());
        }


        @Override
        public int getRowCount() {
            return rowLabels.length;
        }

        @Override
        public int getColumnCount() {
            return columnHeaders.length;
        }

        @Override
        public String getColumnName(int i) {
            return columnHeaders[i];
        }

        @Override
        public Class<?> getColumnClass(int i) {
            // Declaring Integer for every column makes the table use CountCellRenderer for all
            // cells.
            return Integer.class;
        }

        @Override
        public Object getValueAt(int i, int i1) {
            // The view column is mapped through columnAt so that, with two columns, view column 1
            // reads the BLOCKED counts.
            return counts[i][columnAt(i1).ordinal()];
        }

        /**
         * Without the allowed column, the second shown column is BLOCKED.
         */
        public CountColumn columnAt(int column) {
            return getColumnCount() == 2 && column == 1 ? CountColumn.BLOCKED : CountColumn.values()[column];
        }

        @Override
        public String getRowName(int i) {
            return rowLabels[i];
        }

        /**
         * Ordinals index the second dimension of counts; view columns follow this order except in
         * the two-column layout.
         */
        public enum CountColumn {
            TOTAL, ALLOWED, BLOCKED
        }

        /**
         * Ordinals index the rows of counts and of the table, in the same order as the row labels.
         */
        public enum Period {
            TODAY, YESTERDAY, PAST_WEEK, PAST_TWO_WEEKS
        }

    }

}
