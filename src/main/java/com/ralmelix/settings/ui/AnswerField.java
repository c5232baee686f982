package com.ralmelix.settings.ui;

import javax.swing.text.DefaultFormatter;

import com.ralmelix.ui2.EditorPanel;

/**
 * the answer field; refreshes the buttons of its feature when its validity changes
 */
class AnswerField extends EditorPanel.ValidatingField {

	final SecretQuestionFeature owner;

	AnswerField(SecretQuestionFeature question, DefaultFormatter formatter, int maxColumns) {
		// ValidatingField is an inner class, so the feature is its enclosing instance.
		question.super(formatter, maxColumns);
		this.owner = question;
	}

	@Override
	public void updateBorder(boolean b) {
		// Each validity change refreshes the feature's buttons.
		super.updateBorder(b);
		this.owner.refreshModified();
	}
}
