/*
 * Settings controller for a PIN. It counts as modified once the view reports a complete password,
 * and save rejects PINs shorter than MIN_PIN_LENGTH.
 */
package com.ralmelix.settings.ui;

import com.ralmelix.exception.MessageException;

import java.awt.Dialog;

public class PinPanel<V extends PasswordVerifyPanel> extends PinSettingsBase<V> {
	public static final int MIN_PIN_LENGTH=4;

	@Override
	public boolean isModified() {
		return getActiveView().isPasswordComplete();
	}

	@Override
	protected int getSelectionIndex() {return 29;}

	@Override
	public void save() {
		super.save();
		// For example, a 3-character PIN throws MessageException with the message key and 4 as its
		// argument.
		validatePin(getActiveView().getEnteredPassword());
	}

	public static void validatePin(char[] chars) {
		if (chars.length<MIN_PIN_LENGTH) throw new MessageException("NGAdvancedFeature.8",MIN_PIN_LENGTH);
	}


	protected Dialog createDialog() {
		return null;
	}

	@Override
	protected Integer getResultCode() {
		return null;
	}


	@Override
	protected SaveAction createSaveAction() {
		return null;
	}
}
