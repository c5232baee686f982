/*
 * Builds a settings panel that lists the entries of the controller's ApplicationTableModel in a
 * two-column table, with a button row below it. getContent creates the table and the buttons, so
 * it has to run before setSelectedQuietly or the getters are used. init has to run before any row
 * is painted, because the item renderer reads the locator that init stores. The item renderer
 * builds one AppInfo per entry path (name, availability and a 16x16 icon) the first time that path
 * is painted and caches it in appInfos; the remove action clears those cache entries. Mouse events
 * on the schedule column are forwarded to the status renderer's label, and a click there opens
 * showTimeDialog for the selected entry.
 */
package com.ralmelix.settings.ui;

import app.annotation.NonNull;

import com.ralmelix.ui2.BaseView;
import com.ralmelix.ui2.EditorPanel.ActionPanel;
import com.ralmelix.ui2.EditorPanel.TextInputDialog;
import com.ralmelix.ui2.MessageSession;
import com.ralmelix.ui2.UserPicturePanel;
import com.ralmelix.ui2.UserSelector;
import com.ralmelix.settings.ui.ApplicationBlockController.ApplicationTableModel;
import com.ralmelix.settings.ui.TimeFeature.HeaderRenderer;
import com.ralmelix.livemark.home.admin.net.BlockAppsSettings.BlockAppEntry;
import com.ralmelix.livemark.home.admin.net.ScheduleSettings;
import com.ralmelix.livemark.home.admin.net.UserAccount;
import com.b.component.ComponentHandle;
import com.platform.home.console.apps.AppLocator;
import com.app.swing.HtmlLabel;
import com.app.swing.IconLoader;
import com.app.swing.LabelInfo;
import com.app.swing.LayoutPanel;
import com.app.swing.LocaleSettings;
import com.app.swing.MessageDialog;
import com.app.swing.MessageLabel;
import com.app.swing.ScrollPane;
import com.app.swing.UiUtils;
import com.b.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Feature panel listing the applications to kill, each with its own time
 * schedule.
 */
public class AppKillerFeature extends AbstractCheckBoxPanel<ApplicationBlockController> {

    /**
     * Returned by getDefaultResult and also used as the maximum width, in pixels, of table column
     * 1.
     */
    public static final int PREFERRED_WIDTH = 80;

    private KillerTable table;
    private JButton killButton;
    private JButton removeButton;
    private JScrollPane scrollPane;
    /**
     * Null until init runs, so rendering any row before then fails.
     */
    private AppLocator settings;

    /**
     * Keyed by BlockAppEntry path and filled lazily by the item renderer. In this class an entry
     * leaves the map only through the remove button, so its name, icon and availability are
     * computed once per path and then reused on every repaint.
     */
    private Map<String, AppInfo> appInfos = new HashMap<String, AppInfo>();

    /**
     * {@inheritDoc}
     */
    @Override
    protected void init(@NonNull ApplicationBlockController controller) {
        super.init(controller);
        // The item renderer calls isAvailable and getIcon on this locator, so init must run
        // before any row is rendered.
        this.settings = controller.getManager().getComponent(AppLocator.class);
    }

    @Override
    public String getTitle() {
        return messages.getString("NGKillerFeature.title");
    }

    @Override
    public String getTitleText() {
        return messages.getString("NGKillerFeature.description");
    }

    /**
     * @return <code>PREFERRED_WIDTH</code>
     */
    @Override
    public int getDefaultResult() {
        return PREFERRED_WIDTH;
    }

    @Override
    public ImageIcon getIcon() {
        return IconLoader.getCachedIcon("iconapplication_default");
    }

    /**
     * The model belongs to the controller. Row numbers taken from the table are used here as model
     * indices without conversion, which holds only while the table has no row sorter.
     */
    private ApplicationTableModel getTableModel() {
        return getController().getTableModel();
    }

    @Override
    public JComponent getContent() {
        // Assigns table, scrollPane, killButton and removeButton as side effects.
        // setSelectedQuietly and the button actions dereference these fields.
        JPanel container = new JPanel(new BorderLayout());

        table = new KillerTable(getTableModel());
        scrollPane = new ScrollPane(table);
        // Puts an empty 5-pixel margin outside a lowered bevel.
        scrollPane.setBorder(BorderFactory.createCompoundBorder(UiUtils.createEmptyBorder(5, 5, 5, 5),
                BorderFactory.createBevelBorder(BevelBorder.LOWERED)));

        JPanel innerPanel = new LayoutPanel();
        innerPanel.add(scrollPane, BorderLayout.CENTER);
        innerPanel.add(createButtons(), BorderLayout.PAGE_END);

        container.add(innerPanel, BorderLayout.CENTER);
        return container;
    }

    private boolean isModelEmpty() {
        return getTableModel().isEmpty();
    }

    @Override
    protected String getExplanation() {
        return messages.getString("NGKillerFeature.0");
    }

    private void killSelected() {
        // How entries get added is up to the controller; this panel is passed along so the
        // controller can call back into it.
        getController().addApplications(this);
    }

    private JPanel createButtons() {
        // TRAILING puts the buttons on the right in left-to-right locales and on the left in
        // right-to-left locales.
        JPanel container = new LayoutPanel(new FlowLayout(FlowLayout.TRAILING));

        killButton = new JButton(new AbstractAction(messages.getString("NGKillerFeature.5")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                killSelected();
            }
        });
        container.add(killButton);
        removeButton = new JButton(new AbstractAction(messages.getString("NGKillerFeature.6")) {

            @Override
            public void actionPerformed(ActionEvent e) {

                // Selected view rows, in ascending order. They are read before the confirmation
                // dialog opens, and the same array is used both for the cache cleanup and for
                // removeRows.
                int[] rows = table.getSelectedRows();
                ApplicationBlockController controller = getController();

                // With an empty selection, removal goes ahead without a confirmation dialog. The
                // || stops confirmKill from being called.
                if (rows.length == 0 || confirmKill(rows)) {

                    // Remove in the model the app and the icon

                    ApplicationTableModel model = getTableModel();
                    // Each row is looked up while it still exists, before removeRows runs. After
                    // removeRows the same indices would point at other entries or fall out of
                    // range.
                    for (int row : rows) {
                        BlockAppEntry toRemove = model.getItem(row);
                        // Dropping the cache entry makes the renderer rebuild name, icon and
                        // availability if the same path is added again later.
                        appInfos.remove(toRemove.getPath());
                    }
                    controller.removeRows(rows);
                }
            }
        });
        // Starts disabled. It is enabled later by the table's selection listener and by
        // setSelectedQuietly.
        removeButton.setEnabled(false);
        container.add(removeButton);

        return container;
    }

    @Override
    protected String getLabelText() {
        return "NGKillerFeature.4";
    }

    @Override
    public void setSelectedQuietly(boolean selected) {
        super.setSelectedQuietly(selected);
        scrollPane.setEnabled(selected);
        // Enabled only when the feature is checked, the model has at least one row and a row is
        // selected. For example, checking the feature with nothing selected leaves the button
        // disabled.
        removeButton.setEnabled(selected && !isModelEmpty() && table.getSelectedRow() >= 0);
    }

    boolean confirmKill(int[] rows) {
        // Uses "\r\n" if the line.separator property is not set.
        String lineSep = System.getProperty("line.separator", "\r\n");

        StringBuilder builder = new StringBuilder(lineSep);
        for (int row : rows) {

            String f = getTableModel().getItem(row).getDisplayName();
            // Keeps only the part after the last File.separator. With "/" as separator,
            // "/usr/bin/tool" is listed as "tool". With no separator, lastIndexOf gives -1, so the
            // start is 0 and the whole name is kept.
            builder.append("\t- ").append(f.substring(f.lastIndexOf(File.separator) + 1)).append(lineSep);
        }

        // One selected row picks message key 12, and any other count picks key 13.
        boolean singular = rows.length == 1;

        String msg = messages.getString("NGKillerFeature.11") + " ";
        msg += singular ? messages.getString("NGKillerFeature.12") : messages.getString("NGKillerFeature.13");
        // The final text is key 11, a space, key 12 or 13, a space, key 14, and then the bullet
        // list built above, which starts on a new line.
        msg = msg + " " + messages.getString("NGKillerFeature.14");

        // getOwnerWindow() must return a JFrame or null here, or the cast throws.
        return MessageDialog.confirm(messages.getString("NGKillerFeature.10"), msg + builder, (JFrame) getOwnerWindow());

    }

    public KillerTable getTable() {
        return table;
    }

    public JButton getKillButton() {
        return killButton;
    }

    /**
     * This table presents the list of filtered applications with their
     * restricted scheduling status
     * 
     */
    public class KillerTable extends JTable {

        /**
         * Each renderer below is a single instance shared by every cell of its kind. Every render
         * call therefore has to set all the colours, icons and text it uses, or the values from
         * the previous cell show through.
         */
        private HeaderRenderer headerRenderer = new HeaderRenderer();
        private KillerItemRenderer itemRenderer = new KillerItemRenderer();
        private KillerStatusRenderer statusRenderer = new KillerStatusRenderer();
        /**
         * getRowHeight is overridden to return this constant, so later setRowHeight calls do not
         * change what that method reports.
         */
        private static final int ROW_HEIGHT = 32;

        KillerTable(ApplicationTableModel model) {
            super(model);
            LocaleSettings.applyOrientation(this);
            setName("notTheDefaultStyle");
            TableColumnModel columns = getColumnModel();
            for (int i = 0; i < model.getColumnCount(); i++) {
                TableColumn column = columns.getColumn(i);
                // Column 1 is treated as the schedule column here and in forwardMouseEvent; both
                // places must change together if the columns are reordered.
                if (i == 1) {
                    column.setMaxWidth(PREFERRED_WIDTH);
                }
                // One header renderer is shared by all columns, so setEnabled can grey every
                // header with a single call.
                column.setHeaderRenderer(headerRenderer);
            }
            getSelectionModel().addListSelectionListener(new ListSelectionListener() {

                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // Skips the intermediate events that fire while a drag selection is still
                    // changing.
                    if (!e.getValueIsAdjusting()) {
                        // Tracks only whether some row is selected, without checking the feature's
                        // checked state.
                        removeButton.setEnabled(getSelectedRow() >= 0);
                    }
                }
            });
            // Renderers are chosen by the model's column class: BlockAppEntry cells get the item
            // renderer and ScheduleSettings cells get the status renderer.
            setDefaultRenderer(BlockAppEntry.class, itemRenderer);
            setDefaultRenderer(ScheduleSettings.class, statusRenderer);
            // Several separate row ranges can be selected, so removal and confirmKill can handle
            // many rows at once.
            setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

            setRowHeight(ROW_HEIGHT);

            setRowSelectionAllowed(true);
            // Renderer components are only painted into the table and are never added to it, so
            // they receive no mouse events unless the table forwards them.
            addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    forwardMouseEvent(e);
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    forwardMouseEvent(e);
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    forwardMouseEvent(e);
                }
            });
        }

        // Events on the status column go to the status renderer's label so that its own listener reacts.
        private void forwardMouseEvent(MouseEvent e) {
            // Pressed, released and clicked events are all forwarded. The label's own listener
            // reacts only to mouseClicked.
            if (columnAtPoint(e.getPoint()) == 1) {
                MessageLabel renderer = statusRenderer.label;
                // convertMouseEvent rewrites the point into the label's coordinate space and sets
                // the label as the event source.
                renderer.dispatchEvent(SwingUtilities.convertMouseEvent(this, e, renderer));
                // Repaints the table so any state the label changed shows up in the cells.
                repaint();
            }
        }

        /**
         * Selects the given row.
         * 
         * @param row
         *            the selected row.
         */
        public void selectRow(int row) {
            // Replaces any existing selection with this single row. The resulting selection event
            // enables removeButton.
            getSelectionModel().setSelectionInterval(row, row);
        }

        public BlockAppEntry getSelectedItem() {
            // Column 0 is expected to hold the BlockAppEntry. With no selection, getSelectedRow
            // returns -1 and this call fails, so callers check the selection first, as the status
            // label listener does.
            return (BlockAppEntry) getValueAt(getSelectedRow(), 0);
        }

        @Override
        public int getRowHeight() {
            return ROW_HEIGHT;
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            // The shared renderer components are not children of the table, so the enabled state
            // has to be pushed to them by hand.
            headerRenderer.setLabelEnabled(enabled);
            itemRenderer.setRenderEnabled(enabled);
            statusRenderer.setRenderEnabled(enabled);
        }

        // Renders the schedule status cell; a click on it opens the time dialog for the selected entry
        private class KillerStatusRenderer implements TableCellRenderer {

            /**
             * Shown when the row's schedule is in use. It carries the same tooltip as koLabel and
             * differs only in suffix and icon.
             */
            private final LabelInfo okLabel = new LabelInfo("",
                    ".ok",
                    IconLoader.getCachedIcon("icontimeapp_enabled_and_selected"),
                    messages.getString("NGKillerFeature.time.tip"));

            private final LabelInfo koLabel = new LabelInfo("",
                    ".ko",
                    IconLoader.getCachedIcon("icontimeapp_enabled"),
                    messages.getString("NGKillerFeature.time.tip"));

            /**
             * One label is reused for every status cell. It is also the target of the mouse events
             * that forwardMouseEvent relays.
             */
            private MessageLabel label;

            private KillerStatusRenderer() {
                label = new MessageLabel(koLabel);

                label.setOpaque(true);
                LocaleSettings.applyOrientation(label);

                label.addMouseListener(new MouseAdapter() {

                    @Override
                    public void mouseClicked(MouseEvent e) {

                        // Opens the dialog for the table's current selection, not for the row
                        // under the pointer. Does nothing when no row is selected.
                        if (table.getSelectedRow() < 0) {
                            return;
                        }
                        BlockAppEntry selectedItem = table.getSelectedItem();
                        showTimeDialog(selectedItem);
                    }
                });
            }

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                ScheduleSettings schedule = (ScheduleSettings) value;

                boolean enabled = table.isEnabled();
                // A row counts as scheduled if the schedule itself or its connect-time part is in
                // use. koLabel is shown only when both are off.
                boolean valid = schedule.isUse() || schedule.getConnectTime().isUse();

                label.update(valid ? okLabel : koLabel);
                // Shows the selection highlight only while the table is enabled, so a disabled
                // table paints every row with the plain background.
                label.setBackground(enabled && isSelected ? table.getSelectionBackground() : table.getBackground());
                label.setHorizontalAlignment(SwingConstants.CENTER);
                return label;
            }

            public void setRenderEnabled(boolean enabled) {
                label.setEnabled(enabled);
            }
        }

        private class KillerItemRenderer implements TableCellRenderer {

            private static final String FONT_NAME = "sansserif";
            private final JPanel panel;
            private final Font boldFont;
            private final Font italicFont;
            private final JLabel iconLabel;
            private final JLabel textLabel;

            private KillerItemRenderer() {
                this.panel = new JPanel();
                this.boldFont = new Font(FONT_NAME, Font.BOLD, 14);
                this.italicFont = new Font(FONT_NAME, Font.ITALIC, 12);

                this.iconLabel = new HtmlLabel();
                iconLabel.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 2));
                iconLabel.setIconTextGap(15);
                iconLabel.setFont(boldFont);

                textLabel = new JLabel();
                textLabel.setFont(italicFont);

                panel.setName("applicationKillerList");
                panel.setLayout(new BorderLayout());
                LocaleSettings.applyOrientation(panel);

                panel.add(iconLabel, BorderLayout.LINE_START);
                panel.add(textLabel, BorderLayout.CENTER);
            }

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {

                // The cast relies on setDefaultRenderer, which registers this renderer only for
                // BlockAppEntry cells.
                BlockAppEntry entry = (BlockAppEntry) value;

                String path = entry.getPath();
                AppInfo appInfo = appInfos.get(path);
                if (appInfo == null) {

                    appInfo = new AppInfo();
                    appInfo.okLabel = entry.getDisplayName();
                    // Availability is decided once, on first render. Only available entries try
                    // the custom icon and the locator icon.
                    appInfo.killable = settings.isAvailable(path);

                    if (appInfo.killable) {

                        String iconSpec = entry.getIcon();
                        if (!StringUtils.isNullOrEmpty(iconSpec)) {
                            try {
                                URI uri = new URI(iconSpec);
                                // The icon spec is parsed as a URI, and only its path part is read
                                // as a file. For example, "file:/icons/a.png?bg=255" reads
                                // /icons/a.png with query "bg=255".
                                BufferedImage image = ImageIO.read(new File(uri.getPath()));

                                Color bg = null;
                                String query = uri.getQuery();
                                // The whole query must be "bg=" followed by a decimal integer,
                                // because substring(3) keeps everything after that prefix.
                                // "bg=255" gives new Color(255), which is pure blue. Any extra
                                // parameter makes the parse fail, which logs a warning and leaves
                                // bg null.
                                if (query != null && query.startsWith("bg=")) {
                                    try {
                                        int value2 = Integer.parseInt(query.substring(3));
                                        bg = new Color(value2);
                                    } catch (NumberFormatException parseError) {
                                        logger.warn("Invalid color format", parseError);
                                    }
                                }

                                if (bg != null) {
                                    // TYPE_INT_RGB has no alpha channel. clearRect first fills the
                                    // 16x16 image with bg, so transparent pixels of the source
                                    // show bg rather than black.
                                    BufferedImage icon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
                                    Graphics2D g2d = icon.createGraphics();
                                    g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                            RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                            RenderingHints.VALUE_ANTIALIAS_ON);
                                    g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
                                            RenderingHints.VALUE_RENDER_QUALITY);
                                    g2d.setBackground(bg);
                                    g2d.clearRect(0, 0, 16, 16);
                                    g2d.drawImage(image, 0, 0, 16, 16, null);
                                    g2d.dispose();

                                    appInfo.cell = new ImageIcon(icon);

                                } else {

                                    // Without a background colour, the source is scaled to 16x16
                                    // and keeps its own transparency.
                                    appInfo.cell = new ImageIcon(image.getScaledInstance(16, 16, Image.SCALE_SMOOTH));
                                }

                            } catch (URISyntaxException redError) {
                                logger.warn("failed to decode icon spec", redError);
                            } catch (Exception loadError) {
                                logger.warn("failed to load icon from spec", loadError);
                            }
                        }

                        if (appInfo.cell == null) {
                            // Fallback used when the spec is empty or the image could not be
                            // loaded.
                            appInfo.cell = settings.getIcon(path);
                        }
                    }

                    if (appInfo.cell == null) {
                        // Last resort, and the only icon source for entries the locator reports as
                        // unavailable.
                        appInfo.cell = IconLoader.getCachedIcon("killer");
                    }

                    // The result is cached even when a fallback icon was used, so a failed load is
                    // not retried while the path stays in the table.
                    appInfos.put(path, appInfo);
                }

                // An unavailable entry is drawn in gray without a selection highlight, even when
                // the table itself is enabled.
                boolean enabled = table.isEnabled() && appInfo.killable;
                panel.setBackground(enabled && isSelected ? table.getSelectionBackground() : table.getBackground());

                Color foreground = !enabled ? Color.GRAY : isSelected ? table.getSelectionForeground()
                        : table.getForeground();
                iconLabel.setForeground(foreground);
                textLabel.setForeground(foreground);
                iconLabel.setIcon(appInfo.cell);
                iconLabel.setText(appInfo.okLabel);

                return panel;
            }

            public void setRenderEnabled(boolean enabled) {
                panel.setEnabled(enabled);
            }
        }
    }

    /**
     * Per-path render data: cell is the 16x16 icon, okLabel is the display name shown next to it,
     * and killable is the locator's availability answer.
     */
    static class AppInfo {

        Icon cell;
        String okLabel;
        boolean killable;
    }

    /**
     * Builds a one-off selector and a modal view for the entry's ScheduleSettings and registers
     * them with the manager. The handle is destroyed when the dialog closes.
     */
    public void showTimeDialog(BlockAppEntry entry) {

        final ScheduleSettings schedule = entry.getTimes();

        // Holds a single entry that maps the controller's selected user key to this entry's
        // schedule. refresh hands it to exchange.
        final Map<List<Object>, ScheduleSettings> settingsMap = new HashMap<List<Object>, ScheduleSettings>();

        settingsMap.put(getController().getSelectedUserKey(), schedule);

        final UserSelector<ScheduleSettings, UserPicturePanel> timeController = new UserSelector<ScheduleSettings, UserPicturePanel>() {

            @Override
            public void refresh() {
                exchange(settingsMap, null);
            }

            @Override
            protected MessageSession.MessageExchange createExchange() {
                return null;
            }

            @Override
            protected SaveAction createSaveAction() {
                return null;
            }

            @Override
            protected Integer getResultCode() {
                return null;
            }

            @Override
            protected int getSelectionIndex() {
                // Returns 0 to match the one-entry settingsMap.
                return 0;
            }

            @Override
            public UserAccount getProfileForUser(ScheduleSettings account) {
                // Ignores its argument and looks up the account for the controller's selected user
                // key.
                return getServerSelection().findByKeys(getSelectedUserKey());
            }

            @Override
            public void performSave() {
                save();
            }

            @Override
            public String toString() {
                return "Application killer's time controller";
            }
        };

        // Each call registers a new component. Only closeDialog destroys it, so each dialog owns
        // its own handle.
        final ComponentHandle handle = getManager().addComponent(timeController);

        UserPicturePanel timeView = new UserPicturePanel() {

            @Override
            public JComponent getContent() {
                return new LayoutPanel();
            }

            @Override
            public String getTitle() {
                return null;
            }

            @Override
            public String getExplanation() {
                return messages.getFormattedString("NGKillerFeature.time.explanation",
                        entry.getDisplayName(),
                        timeController.getProfileForUser(schedule).getDisplayName());
            }

            @Override
            protected JLabel createExplainLabel() {
                return new JLabel(messages.getString("NGKillerFeature.time.hint"));
            }

            @Override
            protected Window createWindow(@NonNull BaseView component) {
                // The cast requires the owner window to be a JFrame or null, just as in
                // confirmKill.
                return new ActionPanel(component.getMinimumSize(), component, (JFrame) AppKillerFeature.this.getOwnerWindow()) {

                    @Override
                    protected void onOk() {
                        // OK only closes the dialog. Going through closeDialog ensures the
                        // component handle is destroyed on this path too.
                        closeDialog();
                    }

                    @Override
                    public void closeDialog() {
                        super.closeDialog();
                        handle.destroy();
                    }

                    @Override
                    protected JButton createExtraButton(Action action) {
                        return null;
                    }

                    @Override
                    public String toString() {
                        return "Application killer's time framed view";
                    }
                };
            }

            @Override
            public String toString() {
                return "Application killer's time view";
            }
        };

        // Fixed size of 600x400 pixels for the dialog content.
        timeView.setPreferredSize(new Dimension(600, 400));

        // The view must be attached to the controller before start shows it.
        timeController.addView(timeView);
        timeView.setName(null);
        // Set before start, so the dialog opens modal.
        timeView.setModal(true);

        // Start the view
        handle.start();
    }

    /**
     * Builds the dialog from the group name, shows it, and returns it to the caller.
     */
    TextInputDialog createGroupErrorDialog(String groupName) {

        TextInputDialog dialog = new TextInputDialog(messages.getFormattedString("group.unknown", groupName),
                messages.getFormattedString("group.which", groupName),
                messages.getString("group.label"),
                "Groupe name error",
                "The group name is incorrect");
        dialog.show(true);

        return dialog;
    }
    
}
