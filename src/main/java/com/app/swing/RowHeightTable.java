/*
 * Table whose rows stretch so that together they fill the parent's height; it copies that row
 * height to its row-header list.
 */
package com.app.swing;

import javax.swing.JList;
import javax.swing.JTable;

public class RowHeightTable extends JTable {
  protected JList rowHeader;

  public RowHeightTable(RowLabelTableModel model) {
    super(model);
  }

  @Override
  public RowLabelTableModel getModel() {
    return (RowLabelTableModel) super.getModel();
  }

  public void setRowHeader(JList rowHeader) {
    this.rowHeader = rowHeader;
  }

  @Override
  public int getRowHeight() {
    int h = getParent().getHeight();
    if (h > 0) {
      int rows = getRowCount();
      // For example, a 300 px parent with 7 rows gives 42 px rows; more rows than pixels still
      // gives 1 px.
      rowHeight = rows > 0 ? Math.max(1, h / rows) : super.getRowHeight();

    } else {
      rowHeight = super.getRowHeight();
    }

    // Keeps the header list's cells aligned with the table rows on every query.
    rowHeader.setFixedCellHeight(rowHeight);
    return rowHeight;
  }
}
