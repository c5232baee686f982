/*
 * Shows and edits licence details. On save, the entered e-mail and serial are checked and copied
 * into the licence. Replies from the licence service are turned into a status label, an
 * explanation and an optional expiry date on each SerialFeature view. Status and explanation come
 * from the static LabelInfo constants (or explanationKey for a valid licence) and are kept in
 * currentStatus and currentExplanation. showExpiration, read from the console configuration in
 * create, decides whether expiry dates are shown and whether renewal is offered. Two actions open
 * the browser: one to activate with the computer status and e-mail, one to renew by serial.
 */
package com.ralmelix.settings.ui;

import com.ralmelix.exception.FormattedException;
import com.ralmelix.exception.MessageException;
import com.ralmelix.core.util.SerialValidator;
import com.ralmelix.livemark.service.ClientInfo;
import com.ralmelix.ui2.SaveCallback;
import com.app.annotation.ResourceKey;
import com.b.component.ComponentManager;
import com.garvivel.console.ConsoleConfigSource;
import com.garvivel.product.ProductBase;
import com.app.swing.IconLoader;
import com.app.swing.LabelInfo;
import com.b.util.StringUtils;

import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

import jni.com.garvivel.os.OSUtils;

public class LicensePanel extends RemoteSerialPanel
{
    /**
     * Read once from messages when the class is initialised.
     */
    private static final String LICENSE_URL = messages.getString("license.url"); //$NON-NLS-1$

    /**
     * Each status uses the translated short text twice, the "dashboard.title" style, a style class
     * and an icon; only the valid status uses ".protected", and the other three share
     * ".unprotected" and one icon.
     */
    public static final LabelInfo validStatus = createStatus(
        "License.status.valid", ".protected", IconLoader.getCachedIcon("iconlicencevalid_default")); //$NON-NLS-1$ //$NON-NLS-2$
    public static final LabelInfo expiredStatus = createStatus(
        "License.status.expired", ".unprotected", IconLoader.getCachedIcon("iconlicenceexpired_default")); //$NON-NLS-1$ //$NON-NLS-2$
    public static final LabelInfo invalidStatus = createStatus(
        "License.status.invalid", ".unprotected", IconLoader.getCachedIcon("iconlicenceexpired_default")); //$NON-NLS-1$ //$NON-NLS-2$
    public static final LabelInfo unregisteredStatus = createStatus(
        "License.status.unregistered", ".unprotected", IconLoader.getCachedIcon("iconlicenceexpired_default")); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Explanations carry only translated text and the ".explanation" style class.
     */
    public static final LabelInfo expiredExplanation = new LabelInfo(
        messages.getString("NGRemoteSerial.1"), ".explanation"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final LabelInfo invalidExplanation = new LabelInfo(
        messages.getString("NGRemoteSerial.3"), ".explanation"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final LabelInfo unregisteredExplanation = new LabelInfo(
        messages.getString("NGRemoteSerial.2"), ".explanation"); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Stays at unregistered with no explanation until the first reply reaches applyLicense.
     */
    protected LabelInfo currentStatus = unregisteredStatus;
    protected LabelInfo currentExplanation;

    static LabelInfo createStatus(final @ResourceKey String shortDescriptionKey,
                                  String styleClass,
                                  Icon icon)
    {
        String shortDescription = messages.getString(shortDescriptionKey);
        return LabelInfo.create(shortDescription, "dashboard.title", styleClass, icon, shortDescription); //$NON-NLS-1$
    }

    @Override
    public void create(ComponentManager manager)
    {
        // showExpiration is assigned only here, so a later change to the console configuration has
        // no effect on it.
        showExpiration = manager.getComponent(ConsoleConfigSource.class).showsExpiration();
        super.create(manager);
    }

    @Override
    public void save()
    {
        // The e-mail is stored in the licence before it is validated, so a rejected e-mail stays
        // set there after the exception.
        license.setClient(getActiveView().getEmail());

        final String email = license.getClient();
        if (email == null || !SerialValidator.isValid(email))
        {
            throw new MessageException("NGRemoteSerial.14"); //$NON-NLS-1$
        }

        String serial = getActiveView().getSerial();
        // Only null is rejected; an empty serial is still stored.
        if (serial != null)
        {
            license.setSerial(serial);
        }
        else
        {
            throw new MessageException("Invalid serial"); //$NON-NLS-1$
        }
    }

    @Override
    protected SaveAction createSaveAction()
    {
        return new SaveAction(messages.getString("console.license.activate")) //$NON-NLS-1$
        {
            @Override
            public void saveCompleted()
            {
                afterSave();
            }
        };
    }

    @Override
    protected void afterSave()
    {
        // After a save, the licence with the entered e-mail and serial is sent to the service.
        resultListener.refresh();
    }

    /**
     * Checks the e-mail with the same SerialValidator as save, but reports a failure through
     * reportError instead of throwing. When the check passes it opens LICENSE_URL with the view's
     * status text as cid and the e-mail as clientid, for example "?cid=C1&clientid=E1" for status
     * C1 and e-mail E1.
     */
    private Action activateAction = new AbstractAction(messages.getString("NGRemoteSerial.12")) //$NON-NLS-1$
    {
        @Override
        public void actionPerformed(ActionEvent event)
        {
            final String client = getActiveView().getEmail();
            if (client == null || !SerialValidator.isValid(client))
            {
                reportError(messages.getString("NGRemoteSerial.13"), messages.getString("NGRemoteSerial.14")); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else
            {
                String computer = getActiveView().getStatus();
                StringBuilder url = new StringBuilder(LICENSE_URL).append("?cid=").append(computer) //$NON-NLS-1$
                    .append("&clientid=").append(client); //$NON-NLS-1$
                OSUtils.openURL(url.toString());
            }
        }
    };

    public Action getActivateAction()
    {
        return activateAction;
    }

    @Override
    public void exchange(Object data, SaveCallback callback)
    {
        super.exchange(data, callback);

        // The reply must be a ClientInfo, otherwise the cast throws.
        ClientInfo info = (ClientInfo) data;
        applyLicense(info);
    }

    public void applyLicense(ClientInfo info)
    {
        // Each view gets the same e-mail, serial and computer status; the status is worked out
        // again for each view and gives the same result each pass.
        for (SerialFeature feature : getViews())
        {
            feature.setEmail(info.getClient());
            feature.setSerial(info.getSerial());
            feature.setStatus(info.getComputer());

            final ClientInfo.LicenseStatus licenseStatus = info.getStatus();
            switch (licenseStatus)
            {
                case OK:
                    currentStatus = validStatus;
                    // A valid licence takes its explanation from explanationKey instead of one of
                    // the constants above.
                    currentExplanation = explanationKey;
                    break;

                case EXPIRED:
                    currentStatus = expiredStatus;
                    currentExplanation = expiredExplanation;
                    break;

                case INVALID:
                {
                    // INVALID is split by serial: a null or empty serial shows the unregistered
                    // status and explanation, any other serial the invalid pair.
                    final boolean unregistered = StringUtils.isNullOrEmpty(info.getSerial());
                    currentStatus = unregistered ? unregisteredStatus : invalidStatus;
                    currentExplanation = unregistered ? unregisteredExplanation : invalidExplanation;
                    break;
                }

                case ERROR:
                    // ERROR leaves the loop by throwing, so views after the current one are not
                    // updated; the default branch keeps the previous status and explanation and
                    // applies them to this view.
                    throw new FormattedException("Unsupported license status=" + licenseStatus); //$NON-NLS-1$

                default:
                    break;
            }

            // The expiry date is passed only when showExpiration is set, otherwise null.
            feature.setInfo(currentStatus, currentExplanation, showExpiration ? info.getExpiration() : null);
        }
    }

    public LabelInfo getCurrentStatus()
    {
        return currentStatus;
    }

    public LabelInfo getCurrentExplanation()
    {
        return currentExplanation;
    }

    private boolean showExpiration;

    public Date getExpiryDate()
    {
        // Reads the expiry from the licence held by the panel, not from the last ClientInfo reply.
        return showExpiration ? getLicense().getExpiration() : null;
    }


    /**
     * Appends the current licence serial as the lic_id query parameter to a fixed order page
     * address and opens it in the browser.
     */
    private Action renewAction = new AbstractAction(messages.getString("License.Renew")) //$NON-NLS-1$
    {
        @Override
        public void actionPerformed(ActionEvent event)
        {
            String id = getLicense().getSerial();
            StringBuilder url = new StringBuilder("http://vendor.example/commande.php?lic_id=").append(id);
            OSUtils.openURL(url.toString());
        }
    };

    public Action getRenewAction()
    {
        return renewAction;
    }

    /**
     * A licence whose expiry date is shown can be renewed.
     */
    public boolean isRenewable()
    {
        return showExpiration;
    }

    public boolean isTrialAllowed()
    {
        // Asks the product component on each call, so the answer follows its current state.
        return getManager().getComponent(ProductBase.class).isTrialAllowed();
    }

}
