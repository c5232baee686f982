/*
 * A transparent JPanel that applies the locale orientation when built; the no-argument form uses a
 * double-buffered BorderLayout.
 */
package com.app.swing;

import java.awt.BorderLayout;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public class LayoutPanel extends JPanel {

	public LayoutPanel(LayoutManager layout, boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
		LocaleSettings.applyOrientation(this);
		setOpaque(false);
	}

	public LayoutPanel(LayoutManager layout) {
		this(layout, true);
	}

	public LayoutPanel() {
		this(new BorderLayout());
	}
}
