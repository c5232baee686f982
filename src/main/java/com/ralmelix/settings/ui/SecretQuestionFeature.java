/*
 * Edits a secret question and its answer: getContent builds an editable combo for the question,
 * offering an empty choice and three predefined ones, and a short answer field, both wrapped in
 * field classes whose border updates call refreshModified. Each time the panel is shown, the
 * question is reloaded from the controller's primary text and the answer is cleared. The primary
 * button runs the controller's save action.
 */
package com.ralmelix.settings.ui;

import javax.swing.JButton;
import javax.swing.JComponent;

import com.ralmelix.ui2.EditorPanel;
import com.app.swing.FormPanel;

/**
 * edits a secret question and its answer.
 *
 * @param <SC> the controlling component
 */
public class SecretQuestionFeature<SC extends CredentialSettings> extends EditorPanel<SC> {
  private EditorPanel<SC>.ValidatingField questionField;
  private EditorPanel<SC>.ValidatingField answerField;


  @Override
  public String getTitle() {
    return messages.getString("NGAdvancedFeature.18");
  }


  @Override
  public void setVisible(boolean b) {
    // Needs getContent to have run first, since the fields are created there; clearing the answer
    // keeps an earlier entry from showing again when the panel reopens.
    if (b) {
      questionField.setText(getController().getPrimaryText());
      answerField.setText("");
    }
    super.setVisible(b);
  }


  public String getAnswer() {
    return answerField.getText();
  }


  @Override protected String getExplanation() {
    // The 10 and 4 match the formatter arguments given to the question and answer fields below.
    return messages.getFormattedString("SecretQuestion.explain", 10, 4);
  }


  @Override
  public JComponent getContent() {
    FormPanel form = new FormPanel();
    questionField = form.addEditableComboBox
        (messages.getString("NGAdvancedFeature.12"),
         new QuestionField
         (this, new PasswordInputPage.AlphanumericFormatter(10), 25),
         "",
         messages.getString("NGAdvancedFeature.13.predefined.1"),
         messages.getString("NGAdvancedFeature.13.predefined.2"),
         messages.getString("NGAdvancedFeature.13.predefined.3"));
    // The question starts from the controller's current text rather than from the empty first
    // choice.
    questionField.setText(getController().getPrimaryText());
    answerField =
        form.addField
        (messages.getString("NGAdvancedFeature.13"),
         new AnswerField
         (this, new PasswordInputPage.AlphanumericFormatter(4),
          4));
    return form;
  }


  public EditorPanel<SC>.ValidatingField getQuestionField() { return questionField; }
  public EditorPanel<SC>.ValidatingField getAnswerField() { return answerField; }
  public String getQuestion() { return getQuestionField().getText(); }


  @Override protected JComponent getFooter() {
    return createButtonPanel();
  }


  @Override protected JButton createPrimaryButton() {
    return new JButton(getController().getSaveAction());
  }
}
