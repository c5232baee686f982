/*
 * Manages the update mode and update checks for selection 23. refresh() asks for the current mode
 * (code 3), and applyMode stores it and fires an "updateMethod" property change. save() copies the
 * view's mode, then afterSave sends it as a request with result code 4 and the mode code. The
 * returned status must be a known mode code, otherwise an error goes to handleException.
 * updateAction asks whether an update exists (code 2); handleUpdateResult asks the view to confirm
 * any status other than UP_TO_DATE before requesting the update (code 1), and dismisses the view
 * otherwise.
 */
package com.ralmelix.settings.ui;

import com.ralmelix.exception.MessageException;
import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.protocol.error.ErrorMessage;
import com.ralmelix.ui2.EditableController;
import com.app.client.product.update.UpdateMode;
import com.app.client.product.update.UpdateStatus;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

@SuppressWarnings("unchecked")
public class UpdateModeSettings extends EditableController<UpdateModePage> {
    public static final String UPDATE_METHOD_KEY = "updateMethod";

    /**
     * Defaults to AUTO until the mode status arrives.
     */
    protected UpdateMode updateMode = UpdateMode.AUTO;

    private MessageExchange updateModeRequest = addExchange(new MessageExchange(new SppMessage(getSelectionIndex(), 3)) {
        @Override
        protected void onStatus(Object status) {
            super.onStatus(status);
            applyMode(status);
        }
    });

    private MessageExchange setModeRequest = addExchange(new MessageExchange() {
        @Override
        public SppMessage getRequest() {
            return new SppMessage(getSelectionIndex(), getResultCode().intValue(), updateMode.getCode(), null);
        }

        @Override
        protected void onStatus(Object status) {
            super.onStatus(status);
            Integer code = (Integer) status;
            try {
                // the returned code must map to a known update mode
                try {
                    UpdateMode.fromCode(code);
                } catch (IllegalArgumentException e) {
                    throw new MessageException("Could not set update mode", e);
                }
            } catch (Exception e) {
                handleException(e);
            }
        }
    });

    private MessageExchange checkUpdateRequest = addExchange(new MessageExchange(new SppMessage(getSelectionIndex(), 2)) {
        @Override
        protected void onStatus(Object status) {
            super.onStatus(status);
            handleUpdateResult(UpdateStatus.fromCode(((Integer) status).intValue()));
        }
    });

    private MessageExchange applyUpdateRequest = addExchange(new MessageExchange(new SppMessage(getSelectionIndex(), 1)) {
        @Override
        protected void onStatus(Object status) {
            super.onStatus(status);
            handleUpdateResult(UpdateStatus.fromCode(((Integer) status).intValue()));
        }

        @Override
        public boolean onError(ErrorMessage message) {
            super.onError(message);
            // Any error of the apply request also shows the view's message.
            getActiveView().showMessage();
            return true;
        }
    });

    Action updateAction = new AbstractAction(messages.getString("NGAdvancedFeature.23")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            checkUpdateRequest.refresh();
        }
    };

    @Override
    protected int getSelectionIndex() {
        return 23;
    }

    @Override
    protected Integer getResultCode() {
        return 4;
    }

    private void applyMode(Object mode) {
        updateMode = UpdateMode.fromCode((Integer) mode);
        // Null is passed as the old value.
        firePropertyChange(UPDATE_METHOD_KEY, null, updateMode);
    }

    @Override
    public boolean isModified() {
        // After save() copies the view's mode into updateMode, this gives false until the view's
        // selection changes again.
        return updateMode != null && !updateMode.equals(getActiveView().getUpdateMode());
    }

    @Override
    public void save() {
        super.save();
        updateMode = getActiveView().getUpdateMode();
    }

    @Override
    public void refresh() {
        super.refresh();
        updateModeRequest.refresh();
    }

    @Override
    protected EditableController<UpdateModePage>.SaveAction createSaveAction() {
        return new SaveAction() {
            @Override
            public void saveCompleted() {
                afterSave();
            }
        };
    }

    @Override
    protected void afterSave() {
        setModeRequest.refresh();
    }

    public void handleUpdateResult(UpdateStatus result) {
        // Any status other than UP_TO_DATE needs the user's confirmation before the apply request
        // is sent.
        if (result != UpdateStatus.UP_TO_DATE) {
            if (getActiveView().confirmUpdate(result)) {
                applyUpdateRequest.refresh();
            }
        } else {
            getActiveView().dismiss();
        }
    }

}
