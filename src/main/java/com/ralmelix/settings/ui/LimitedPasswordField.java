/*
 * A password field that wraps its normal border in a red line while fewer than maxLength
 * characters are typed, and rechecks after each key event it processes.
 */
package com.ralmelix.settings.ui;

import java.awt.Color;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JPasswordField;
import javax.swing.border.Border;

public class LimitedPasswordField extends JPasswordField {
	private Border normalBorder;
	private Border errorBorder;

	public LimitedPasswordField(int columns, final int maxLength) {
		super(columns);
		this.maxLength = maxLength;
		normalBorder = getBorder();
		// The border is not checked here, so the red border first appears on a key event or an
		// explicit updateBorder call.
		errorBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.RED), normalBorder);
	}

	@Override
	protected void processKeyEvent(final KeyEvent e) {
		super.processKeyEvent(e);
		updateBorder();
	}

	private final int maxLength;

	public boolean isFull() {
		return getPassword().length >= maxLength;
	}

	/**
	 * Shows the red error border until the password has the required length.
	 */
	public void updateBorder() {
		setBorder(isFull() ? normalBorder : errorBorder);
	}

}
