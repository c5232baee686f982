/*
 * Scroll pane that shows a RowHeightTable with an optional list of row names as its row header.
 * The list's model reads the row count and names directly from the table's RowLabelTableModel and
 * refires any table change as a contents change. Subclasses of RowHeaderList render each row and
 * turn clicks into table row selection. The table is given the header so it can push its row
 * height into the list's fixed cell height, which keeps the two aligned.
 */
package com.app.swing;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class ListScrollPane extends ScrollPane {
    public ListScrollPane(RowHeightTable table, RowHeaderList rowList) {

        setViewportView(table);

        // Without a row list only the table is shown, and orientation is not applied here.
        if (rowList != null) {
            table.setRowHeader(rowList);
            setRowHeaderView(rowList);
            LocaleSettings.applyOrientation(this);
        }
    }

    /**
     * Exposes the table model's row count and row names as list entries, read on each call. Any
     * change to the table model is passed on, so the list's size and layout follow the table.
     */
    private static class RowListModel extends AbstractListModel {
        private final RowLabelTableModel model;

        private RowListModel(RowLabelTableModel model) {
            this.model = model;
            model.addTableModelListener(new TableModelListener() {
                @Override
                public void tableChanged(TableModelEvent e) {
                    // The range covers every row; for an empty table it becomes 0..0 rather than
                    // 0..-1.
                    fireContentsChanged(RowListModel.this, 0, Math.max(getSize() - 1, 0));
                }
            });
        }

        @Override
        public int getSize() {
            return model.getRowCount();
        }

        @Override
        public Object getElementAt(int index) {
            return model.getRowName(index);
        }
    }

    public static abstract class RowHeaderList extends JList {
        private final RowHeightTable table;

        protected RowHeaderList(final RowHeightTable table) {
            // The list model wraps the table's own model, so the header follows row additions and
            // removals without holding any data of its own.
            super(new RowListModel(table.getModel()));

            this.table = table;

            setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList list, Object value,
                                                              int index,
                                                              boolean isSelected,
                                                              boolean cellHasFocus) {
                    // Values are row names from the model, cast to String before the subclass
                    // renders them.
                    return renderRow((String) value, index, isSelected);
                }
            });

            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (isEnabled()) {
                        // The click point is resolved with the table's row geometry, which matches
                        // the list's because the table sets the list's cell height to its own row
                        // height.
                        int row = table.rowAtPoint(e.getPoint());
                        selectRow(row);
                    }
                }
            });
        }

        protected RowHeightTable getTable() {
            return table;
        }

        protected abstract Component renderRow(String text, int index, boolean isSelected);

        /**
         * Selects the single row in the table rather than in the list.
         */
        protected void selectRow(int row) {
            getTable().setRowSelectionInterval(row, row);
        }
    }
}
