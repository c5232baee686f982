package com.ralmelix.core.util;

import java.text.ParseException;

import com.ralmelix.util.MiscUtils;

/**
 * Checks the e-mail address a licence is registered to, with the rule of the e-mail input fields.
 */
public final class SerialValidator {

	private SerialValidator() {
	}

	public static boolean isValid(String email) {
		try {
			new MiscUtils.EmailFormatter().stringToValue(email);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}
}
