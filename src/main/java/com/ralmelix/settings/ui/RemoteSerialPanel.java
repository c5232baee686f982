/*
 * Lets the user enter a license serial and email and send them to the server. `exchange` stores
 * the received `ClientInfo` in `license`, and `resultListener` sends it back serialized, using
 * request code `getResultCode()` (2) on selection index 4. If the server answers OK, every view
 * opens its license dialog; otherwise `showResult` alerts the first view and the controller
 * refreshes. `isModified` compares the active view against `license`, so `exchange` must have run
 * first. `SerialKeyFormatter` limits text fields to the dashed serial shape.
 */
package com.ralmelix.settings.ui;

import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.livemark.home.admin.net.ProtocolConstants;
import com.ralmelix.livemark.home.admin.net.ResponseStatus;
import com.ralmelix.livemark.service.ClientInfo;
import com.ralmelix.settings.Capabilities;
import com.ralmelix.ui2.EditableController;
import com.ralmelix.ui2.MessageSession.MessageExchange;
import com.ralmelix.ui2.MessageSession.NotificationExchange;
import com.ralmelix.ui2.SaveCallback;
import com.app.swing.LabelInfo;

import java.io.Serializable;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.DefaultFormatter;

/**
 * Generic panel to allow the user to enter a remote serial. Sends the
 * {@link ClientInfo} to the server with the code from {@link #getResultCode()}.
 */
public abstract class RemoteSerialPanel extends EditableController<SerialFeature> implements Capabilities.Licensed {
    protected ClientInfo license;
    public static final LabelInfo explanationKey = new LabelInfo(messages.getString("NGRemoteSerial.0"), ".explanation");
    /**
     * After the default handling, each received payload is passed on to the registered listeners.
     */
    private MessageExchange licenseListener = addExchange(new NotificationExchange(new SppMessage(getSelectionIndex(), 0),
            "CPGarvivelLicenseDidChange") {
        public void onData(Object data, SaveCallback callback) {
            super.onData(data, callback);
            notifyListeners(data);
        }
    });

    @Override
    protected int getSelectionIndex() {
        return 4;
    }

    @Override
    protected Integer getResultCode() {
        return 2;
    }

    @Override
    public void exchange(Object data, SaveCallback callback) {
        // Kept so that `resultListener` can serialize it back to the server and `isModified` can
        // compare the views against it.
        license = (ClientInfo) data;
        super.exchange(data, callback);
    }

    protected MessageExchange resultListener = addExchange(new MessageExchange() {
        @Override
        public SppMessage getRequest() {
            return new SppMessage(getSelectionIndex(), getResultCode(), 0, serialize(license));
        }

        @Override
        protected void onStatus(Object data) {
            super.onStatus(data);

            int status = ((Integer) data).intValue();
            // Any status other than `STATUS_OK` is handed to `showResult` unchanged; the refresh
            // after it reloads the license through `licenseListener`.
            if (status == ResponseStatus.STATUS_OK) {
                saveAll();
            } else {
                showResult(license, status);
                RemoteSerialPanel.this.refresh();
            }
        }

        public void onData(Object data, SaveCallback callback) {
            super.onData(data, callback);

            notifyListeners(data);
        }

        ;
    });

    @Override
    public void refresh() {
        super.refresh();
        licenseListener.refresh();
    }

    /**
     * Hook to show the result of sending the serial. By default shows a
     * message on the first view we find.
     */
    protected void showResult(ClientInfo license, int result) {
        // Only the first view is alerted, and nothing happens when no view is registered.
        if (!views.isEmpty()) {
            SerialFeature view = views.iterator().next();
            // Only the two action codes produce an alert; any other status shows nothing.
            if (result == ProtocolConstants.ACTION_ACTIVATE) {
                view.alert(messages.getString("NGRemoteSerial.23"), messages.getString("NGRemoteSerial.24"));
            } else if (result == ProtocolConstants.ACTION_DEACTIVATE) {
                view.alert(messages.getString("NGRemoteSerial.25"), messages.getString("NGRemoteSerial.26"));
            }
        }
    }

    public void saveAll() {
        for (SerialFeature view : views) {
            view.showLicenseDialog();
        }
    }

    public ClientInfo getLicense() {
        return license;
    }

    @Override
    public boolean isModified() {
        SerialFeature view = getActiveView();
        // A serial that fails validation is never counted as a change, so with the same email and
        // serial as `license` this returns false. Changing either one while the serial stays valid
        // returns true.
        return view.isSerialValid() && (!view.getEmail().equals(license.getClient()) ||
                !view.getSerial().equals(license.getSerial()));
    }

    /**
     * Accepts only a valid serial, five groups of four lowercase letters or
     * digits separated by dashes.
     */
    public static class SerialKeyFormatter extends DefaultFormatter implements
            Serializable {
        /**
         * The class allows the digits 1 to 9 and lowercase letters except i, l and o, so a block
         * such as "ab0c" is rejected because of the zero. A full serial is five blocks plus four
         * dashes, 24 characters.
         */
        private static final String blockRegex = "[1-9a-hj-km-np-z]{4}";
        private static final String serialRegex = "^" + blockRegex + "\\-" + blockRegex + "\\-" + blockRegex
                + "\\-" + blockRegex
                + "\\-" + blockRegex + "$";
        private static final Pattern serialPattern = Pattern.compile(serialRegex);

        @Override
        public Object stringToValue(String text) throws ParseException {
            Matcher matcher = serialPattern.matcher(text);
            // `matches` must cover the whole text, and on success the text itself is the value;
            // otherwise a `ParseException` is thrown at offset 0.
            if (matcher.matches()) {
                return text;
            }

            throw new ParseException(text, 0);
        }
    }
}
