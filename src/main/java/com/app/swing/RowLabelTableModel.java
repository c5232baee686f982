package com.app.swing;

import javax.swing.table.AbstractTableModel;

/**
 * A table model which provides a name for each row.
 */
public abstract class RowLabelTableModel extends AbstractTableModel {

    /**
     * Subclasses give a name for each row index from 0 to getRowCount() - 1.
     */
    public abstract String getRowName(int rowIndex);
}
