/*
 * Controller for editable views that saves changes and guards stopping with a check for unsaved
 * changes. performSave runs save, afterSave and afterPersist, and routes failures to the message
 * display or the general exception handler. On stop, an auto-save controller saves on its own;
 * otherwise the active view asks whether to save. A server change response ends the busy state,
 * and its result code either opens a view dialog or marks the data saved. Save and Cancel actions
 * are built at construction for views to bind to buttons.
 */
package com.ralmelix.ui2;

import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.exception.MessageException;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

public abstract class EditableController<V extends EditorPanel> extends ViewController<V> {
    /**
     * Both actions are built by field initializers, which run before subclass fields are set, so a
     * createSaveAction or createCancelAction override must not depend on subclass fields.
     */
    private final EditableController<V>.SaveAction saveAction = createSaveAction();
    private final  EditableController<V>.CancelAction cancelAction = createCancelAction();
    public static final String savedProperty = "saved";
    public static final String modifiedProperty = "modified";
    /**
     * No setter is shown; subclasses change the behavior by overriding isAutoSave.
     */
    private boolean autoSave = true;
    protected final EditableController<V>.SaveAction customSave = null;

    abstract public boolean isModified();

    public SaveAction getSaveAction() {
        return saveAction;
    }

    protected CancelAction getCancelAction() {
        return cancelAction;
    }

    @Override
    public synchronized boolean stop() {
        boolean canQuit = checkBeforeStop();
        if (canQuit) {
            canQuit = super.stop();
        }
        return canQuit;
    }

    /**
     * Only modified data with auto-save off reaches the view's confirmUnsavedChanges prompt; if
     * the user accepts, the data is saved before stopping.
     */
    public boolean checkBeforeStop() {
        boolean canQuit = !handleUnsavedChanges();
        if (!canQuit) {
            if (((V) getActiveView()).confirmUnsavedChanges()) {
                performSave();
            }
            setModified(false);
        }
        return true;
    }

    /**
     * Modified with auto-save saves at once and returns false. Modified without auto-save returns
     * true. Unmodified returns false.
     */
    protected boolean handleUnsavedChanges() {
        boolean unsaved = isModified();
        if (unsaved && isAutoSave()) {
            performSave();
            unsaved = false;
        }
        return unsaved;
    }

    public boolean usesDefaultFooter() {
        return false;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    protected void handleChangeResponse(SppMessage message) throws IOException {
        endBusy();
        handleResult(message.getExtra());
    }

    /**
     * Code 0 opens the active view's dialog, code 1 records a successful save, and any other code
     * is reported through handleError.
     */
    public void handleResult(int resultCode) {
        switch (resultCode) {
            case 0:
                ((V) getActiveView()).showDialog();
                break;
            case 1:
                setModified(false);
                markSaved();
                break;
            default:
                handleError("Unsupported result code " + resultCode + " in change response");
                break;
        }
    }

    /**
     * Old false and new true differ, so PropertyChangeSupport always delivers the event; without
     * auto-save, the active view then opens a new dialog.
     */
    protected void markSaved() {
        firePropertyChange(savedProperty, false, true);
        if (!isAutoSave()) {
            ((V) getActiveView()).showNewDialog();
        }
    }

    public void save() throws MessageException {
    }

    protected abstract Integer getResultCode();

    protected abstract int getSelectionIndex();

    protected void setViewsEnabled(boolean isEnabled) {
        for (V view : views) {
            view.setEnabled(isEnabled);
        }
    }

    /**
     * afterSave and afterPersist run only if save returns normally. A MessageException is shown to
     * the user and followed by recover; any other exception goes to handleException.
     */
    public void performSave() {
        try {
            save();
            afterSave();
            afterPersist();
        } catch (MessageException e) {
            showException(e);
            recover();
        } catch (Exception e) {
            handleException(e);
        }
    }

    protected void afterSave() {
        // No logic but there might be some in inheriting implementations
    }

    protected void afterPersist() {
        // No logic but there might be some in inheriting implementations
    }

    protected abstract SaveAction createSaveAction();

    protected CancelAction createCancelAction() {
        return new CancelAction() {
            @Override
            protected void execute() {
                refresh();
            }
        };
    }

    @Override
    public void exchange(Object value, SaveCallback client) {
        super.exchange(value, client);
        setModified(false);
        setViewsEnabled(true);
    }

    /**
     * Only true fires an event; old null and new true always differ, so the event is delivered
     * every time.
     */
    public void setModified(boolean value) {
        if (value) {
            firePropertyChange(modifiedProperty, null, true);
        }
    }

    /**
     * Exceptions from execute go to handleException instead of escaping from the Swing action
     * callback.
     */
    public abstract class CancelAction extends AbstractAction {
        protected CancelAction() {
            super(messages.getString("general.cancel"));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            try {
                execute();
            } catch (Exception e) {
                handleException(e);
            }
        }

        protected abstract void execute();
    }

    public abstract class SaveAction extends AbstractAction {
        protected SaveAction() {
            this(messages.getString("general.save"));
        }

        protected SaveAction(String title) {
            super(title);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            performSave();
        }

        /**
         * Runs afterSave only, not afterPersist.
         */
        public void saveCompleted() {
            afterSave();
        }
    }
}
