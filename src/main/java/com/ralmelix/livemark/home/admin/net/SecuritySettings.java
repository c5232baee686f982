/*
 * Extends ProductInfo with a security mode, password, question and answer strings, and the update
 * mode, last update-check date and update-check status. Enum values are stored as Integer codes
 * and converted back with fromValue or fromCode on every read and write. A field that was never
 * set reads as its default: DYNAMIC mode, AUTO updates, UP_TO_DATE status and a check date of 0.
 */
package com.ralmelix.livemark.home.admin.net;

import com.ralmelix.livemark.home.admin.net.FilterSettings.FilterMode;
import com.ralmelix.livemark.service.ProductInfo;
import com.store.entity.DynamicType.Field;
import com.store.entity.DynamicType.FieldSet;
import com.app.client.product.update.UpdateMode;
import com.app.client.product.update.UpdateStatus;

public class SecuritySettings extends ProductInfo {

	private static final String securityKey = "security";
	public static final FilterMode defaultSecurityMode = FilterMode.DYNAMIC;
	
	/**
	 * The mode is stored as FilterMode's integer value, and its default comes from
	 * defaultSecurityMode.
	 */
	public static final Field<Integer> securityModeField = new Field<Integer>(securityKey, Integer.class, new Field.DefaultValues(defaultSecurityMode.getValue()));
	public static final Field<String> passwordField = new Field<String>("password", String.class);
	public static final Field<String> questionField = new Field<String>("question", String.class);
	public static final Field<String> answerField = new Field<String>("answer", String.class);

	private static final String updateModeKey = "updateMode", updateCheckDateKey = "updateCheckDate", updateCheckStatusKey = "updateCheckStatus", proxyStateKey = "proxyState";

	public static final UpdateMode defaultUpdateMode = UpdateMode.AUTO;
	public static final UpdateStatus defaultUpdateStatus = UpdateStatus.UP_TO_DATE;
	
	public static final Field<Integer> updateModeField = new Field<Integer>(updateModeKey, Integer.class, new Field.DefaultValues(defaultUpdateMode.getCode())),
										updateCheckStatusField = new Field<Integer>(updateCheckStatusKey, Integer.class, new Field.DefaultValues(defaultUpdateStatus.getCode()));
	/**
	 * The cast boxes the default as a Long, which matches the field's Long type.
	 */
	public static final Field<Long> updateCheckDateField = new Field<Long>(updateCheckDateKey, Long.class, new Field.DefaultValues((long)0));

	public static void getFields(FieldSet fields) {
		fields.add(securityModeField);
		fields.add(passwordField);
		fields.add(questionField);
		fields.add(answerField);
		fields.add(updateModeField);
		fields.add(updateCheckDateField);
		fields.add(updateCheckStatusField);
	}

	// Accessors.
	public FilterMode getSecurityMode() {
		// The stored Integer is decoded with FilterMode.fromValue on every read.
		return FilterMode.fromValue(getValue(securityModeField));
	}

	public FilterMode withKey(FilterMode mode) {
		// Writes the mode's integer value, then decodes the Integer that setValue returns back
		// into a FilterMode.
		return FilterMode.fromValue(setValue(securityModeField, mode.getValue()));
	}

	public void setPassword(String password) {
		setValue(passwordField, password);
	}
	
	public String getPassword() {
		return getValue(passwordField);
	}
	
	public void setQuestion(String question) {
		setValue(questionField, question);
	}
	
	public String getQuestion() {
		return getValue(questionField);
	}
	
	public void setAnswer(String answer) {
		setValue(answerField, answer);
	}
	
	public String getAnswer() {
		return getValue(answerField);
	}

	public UpdateMode getProxyState() {
		// Reads the update mode field and decodes it with UpdateMode.fromCode.
		return UpdateMode.fromCode(getValue(updateModeField));
	}

	public UpdateMode setProxyState(UpdateMode updateMode) {
		// The Integer returned by setValue is decoded with UpdateMode.fromCode before it is
		// returned.
		Integer code = setValue(updateModeField, updateMode.getCode());
		return UpdateMode.fromCode(code);
	}
	
	public long getUpdateCheckDate() {
		// Unboxes the stored Long; a check date that was never set reads as 0.
		return getValue(updateCheckDateField);
	}
	
	public UpdateStatus getUpdateCheckStatus() {
		Integer status = getValue(updateCheckStatusField);
		// Decodes the stored status code with UpdateStatus.fromCode.
		return UpdateStatus.fromCode(status);
	}
	
	public void setUpdateCheck(long date, UpdateStatus status) {
		// The date and the status are written by two separate setValue calls, date first, with no
		// lock around the pair.
		setValue(updateCheckDateField, date);
		setValue(updateCheckStatusField, status.getCode());
	}
}
