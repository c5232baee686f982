/*
 * Changes the console password in two steps: save checks the two entries of the active view and
 * keeps the new password, and afterSave then sends it through the registered exchange. When the
 * reply's status arrives, the controller is marked unmodified and a confirmation alert is shown.
 * The controller counts as modified whenever a view exists and its two entries match. It never
 * asks the user about unsaved changes.
 */
package com.ralmelix.settings.ui;

import com.ralmelix.exception.MessageException;
import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.ui2.EditableController;

/**
 * Changes the console password: the new password, typed twice in the view, is sent with selection
 * index 29 and code 1.
 */
public class PasswordFeature<V extends PasswordChangePanel> extends EditableController<V> {
    public static final int MIN_LENGTH = 4;
    protected char[] password;

    private MessageExchange saveRequest = addExchange(new MessageExchange() {
        @Override
        public SppMessage getRequest() {
            // Built from the password kept by the last successful save, so it only holds the new
            // value once save has run.
            return new SppMessage(getSelectionIndex(), getResultCode().intValue(), 0, serializeChars(password));
        }

        @Override
        protected void onStatus(Object status) {
            super.onStatus(status);
            setModified(false);
            alert(messages.getString("NGAdvancedFeature.6"), messages.getString("NGAdvancedFeature.7"));
        }
    });

    public String getButtonLabel() {
        return messages.getString("NGAdvancedFeature.1");
    }

    @Override
    public boolean isModified() {
        // Length is not checked here, so two matching three-character entries still count as
        // modified; save rejects them later.
        return hasViews() && getActiveView().passwordsMatch();
    }

    @Override
    public void save() {
        V view = getActiveView();
        char[] chars = view.getNewPassword();
        // Length is checked before matching, so a short entry gets the minimum-length message even
        // when the two entries differ.
        if (chars.length < MIN_LENGTH) {
            throw new MessageException("NGAdvancedFeature.8", MIN_LENGTH);
        }
        if (!view.passwordsMatch()) {
            throw new MessageException("Password.change.mismatch");
        }
        // Kept only after both checks pass; a thrown MessageException leaves the earlier value in
        // place.
        password = chars;
    }

    @Override
    protected void afterSave() {
        // Sends the request after save has stored the password that getRequest reads.
        saveRequest.refresh();
    }

    @Override
    protected boolean handleUnsavedChanges() {
        return false;
    }

    @Override
    protected int getSelectionIndex() {
        return 29;
    }

    @Override
    protected Integer getResultCode() {
        return 1;
    }

    @Override
    protected EditableController<V>.SaveAction createSaveAction() {
        return new SaveAction(getButtonLabel()) {
        };
    }
}
