/*
 * Holds a PIN for selection 29. pinExchange loads the stored value, keeping the first list entry
 * in pin, and getPin waits up to five seconds when pin is null. save() rejects input shorter than
 * MIN_LENGTH and keeps the rest as validatedPin. isModified is true when any view's text matches
 * neither pin nor validatedPin. No save or cancel action is created and the result code is null.
 */
package com.ralmelix.settings.ui;

import com.ralmelix.exception.MessageException;
import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.ui2.EditableController;
import com.ralmelix.ui2.SaveCallback;

import java.util.List;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("unchecked")
public class PinSettings<V extends PasswordInputPage> extends PinSettingsBase<V> {
    public static final int MAX_LENGTH = 10;
    public static final int MIN_LENGTH = 4;
    protected String pin;
    protected String validatedPin;
    protected MessageExchange pinExchange = addExchange(new MessageExchange(new SppMessage(getSelectionIndex(), 4, 0, null)) {
        @Override
        public void onData(Object data, SaveCallback stateUpdater) {
            super.onData(data, stateUpdater);
            List<String> passwords = (List<String>) data;
            pin = passwords.get(0);
        }
    });


    @Override
    protected int getSelectionIndex() {
        return 29;
    }

    @Override
    public boolean isModified() {
        for (PasswordInputPage view : views) {
            if (!view.getInputText().equals(pin) && !view.getInputText().equals(validatedPin)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Integer getResultCode() {
        return null;
    }

    @Override
    public void save() {
        char[] chars = ((PasswordInputPage) getActiveView()).getChars();
        // Length is checked on the raw characters: three are rejected, four or more are accepted.
        if (chars.length < MIN_LENGTH) {
            throw new MessageException("NGAdvancedFeature.17");
        }
        validatedPin = new String(chars);
    }

    @Override
    protected EditableController<V>.SaveAction createSaveAction() {
        return null;
    }

    @Override
    protected EditableController<V>.CancelAction createCancelAction() {
        return null;
    }

    public String getPin() {
        if (pin == null) {
            // blocks until the pin has been received
            pinExchange.waitForResponse(5L, TimeUnit.SECONDS);
        }
        return pin;
    }
}
