package com.ralmelix.settings.ui;

import javax.swing.text.DefaultFormatter;

import com.ralmelix.ui2.EditorPanel;

/**
 * the question field; refreshes the buttons of its feature when its validity changes
 */
class QuestionField extends EditorPanel.ValidatingField {

	final SecretQuestionFeature owner;

	QuestionField(SecretQuestionFeature question, DefaultFormatter formatter, int maxColumns) {
		// ValidatingField is an inner class of EditorPanel, so it needs an enclosing feature
		// instance, given here.
		question.super(formatter, maxColumns);
		this.owner = question;
	}

	@Override
	public void updateBorder(boolean b) {
		// Every validity change updates the feature's buttons.
		super.updateBorder(b);
		this.owner.refreshModified();
	}
}
