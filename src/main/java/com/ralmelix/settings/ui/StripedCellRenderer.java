/*
 * Renders row-header cells as centered labels striped by row parity. Each cell has a grid-colored
 * line along its bottom and right edges and 5 pixels of horizontal padding.
 */
package com.ralmelix.settings.ui;

import com.app.swing.ListScrollPane;
import com.app.swing.NamedLabel;
import com.app.swing.RowHeightTable;
import com.app.swing.UiUtils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;

class StripedCellRenderer extends ListScrollPane.RowHeaderList {
	
	StripedCellRenderer(RowHeightTable rowHeader) {
		super(rowHeader);
	}

	@Override
	protected Component renderRow(String renderName, int row, boolean isSelected) {
		// Row 0 gets the .evenRow style suffix, and row 1 gets .oddRow.
		NamedLabel renderer = new NamedLabel(renderName,row%2==0?".evenRow":".oddRow");
		renderer.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, getTable().getGridColor()),
				UiUtils.createEmptyBorder(0,5,0,5)));
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		renderer.setEnabled(isEnabled());
		// An enabled, selected row replaces the grid line and padding with a plain white border.
		if (renderer.isEnabled() && isSelected)
			renderer.setBorder(BorderFactory.createLineBorder(Color.WHITE));
		return renderer;
	}
}
