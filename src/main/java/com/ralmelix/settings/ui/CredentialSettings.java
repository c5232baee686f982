/*
 * Edits a security question and answer for selection 29. save() checks the active view's question
 * (at least 10 characters) and answer (at least 4) and copies them into primaryText and
 * secondaryText. afterSave then refreshes the save exchange, whose request joins both texts under
 * result code 2. A status reply clears the modified flag and shows an alert. A separate data
 * exchange loads stored text, keeping only its first entry, and getPrimaryText waits up to five
 * seconds for it when nothing is loaded yet.
 */
package com.ralmelix.settings.ui;

import com.ralmelix.exception.MessageException;
import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.ui2.EditableController;
import com.ralmelix.ui2.SaveCallback;

import java.util.List;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("unchecked")
public class CredentialSettings<T extends SecretQuestionFeature> extends EditableController<T> {
    protected String primaryText;
    protected String secondaryText;

    private MessageExchange saveRequest = addExchange(new MessageExchange() {
        @Override
        public SppMessage getRequest() {
            // question and answer are sent together, separated by a newline
            return new SppMessage(getSelectionIndex(), getResultCode().intValue(), 0, serialize(primaryText + '\n' + secondaryText));
        }

        @Override
        protected void onStatus(Object status) {
            super.onStatus(status);
            // The reply confirms the values were stored, so the editor stops counting as modified
            // before the confirmation alert is shown.
            setModified(false);
            alert(messages.getString("NGAdvancedFeature.18"), messages.getString("NGAdvancedFeature.14"));
        }
    });

    protected MessageExchange dataRequest = addExchange(new MessageExchange(new SppMessage(getSelectionIndex(), 4, 0, null)) {
        @Override
        public void onData(Object data, SaveCallback stateUpdater) {
            super.onData(data, stateUpdater);
            List<String> texts = (List<String>) data;
            // Only the first list entry is read, so secondaryText keeps whatever save() last set.
            primaryText = texts.get(0);
        }
    });

    @Override
    protected int getSelectionIndex() {
        return 29;
    }

    @Override
    public synchronized void start() {
        super.start();
    }

    @Override
    public boolean isModified() {
        T view = (T) getActiveView();
        // The result depends only on whether both fields meet the lengths save() enforces, not on
        // whether they differ from stored values; a 9-character question gives false for any
        // answer.
        return view.getQuestion().length() >= 10 && view.getAnswer().length() >= 4;
    }

    @Override
    protected Integer getResultCode() {
        return 2;
    }

    @Override
    public void save() {
        T view = (T) getActiveView();
        String question = view.getQuestion();
        if (question.length() < 10) {
            throw new MessageException("NGAdvancedFeature.15");
        }
        String answer = view.getAnswer();
        if (answer.length() < 4) {
            throw new MessageException("NGAdvancedFeature.17");
        }
        primaryText = question;
        secondaryText = answer;
    }

    @Override
    protected EditableController<T>.SaveAction createSaveAction() {
        return new SaveAction() {
            @Override
            public void saveCompleted() {
                performSave();
            }
        };
    }

    @Override
    protected void afterSave() {
        saveRequest.refresh();
    }

    @Override
    protected boolean handleUnsavedChanges() {
        return false;
    }

    public String getPrimaryText() {
        // Null means nothing has been loaded or saved yet; only onData and save() assign it, so it
        // can still be null when no data arrives within five seconds.
        if (primaryText == null) {
            dataRequest.waitForResponse(5L, TimeUnit.SECONDS);
        }
        return primaryText;
    }

}
