/*
 * Report settings page for a selected user, built on UserSelector with two message exchanges.
 * reportLoader loads user data into applyUserData. The exchange from createExchange sends the
 * selected user's key, then reloads that data and warns when the reply status is not 1.
 * ReportAction instances add a target to the domain list view in one of two ways chosen by mode,
 * labelled from a template. The clear action only calls afterSave.
 */
package com.ralmelix.settings.ui;

import com.ralmelix.exception.FormattedException;
import com.ralmelix.exception.MessageException;
import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.livemark.home.admin.net.ReportingData;
import com.ralmelix.ui.AbstractTransactionClient.ReplyHandler;
import com.ralmelix.ui2.SaveCallback;
import com.ralmelix.ui2.UserSelector;
import com.garvivel.console.ConsoleConfigSource;
import com.garvivel.console.ConsoleResources;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class ReportPanel2 extends UserSelector<ReportingData, ReportPanel> implements ReplyHandler
{

    @Override
    protected int getSelectionIndex()
    {
        return 25;
    }

    @Override
    protected MessageExchange createExchange()
    {
        return new MessageExchange()
        {
            @Override
            public SppMessage getRequest()
            {
                // The request carries the selection index, the result code, 0 and the serialised
                // key of the selected user.
                return new SppMessage(getSelectionIndex(), getResultCode(), 0,
                    serialize((Object) getSelectedUserKey()));
            }

            @Override
            public void refresh()
            {
                super.refresh();
                // The loading state is set only after the request has been started by super.refresh.
                beginBusy(toString());
            }

            @Override
            protected void onStatus(Object data)
            {
                super.onStatus(data);
                // reportLoader is reloaded after every status reply, whether it reports success or
                // not.
                reportLoader.refresh();

                // Only Integer 1 counts as success; null, any other number or a non-Integer value
                // shows the alert, and the equals call is null-safe.
                if (!Integer.valueOf(1).equals(data))
                {
                    alert(
                        ConsoleResources.resources.getString("NGReportFeature.3"), //$NON-NLS-1$
                        ConsoleResources.resources.getString("NGReportFeature.4") //$NON-NLS-1$
                    );
                }
            }
        };
    }

    @Override
    protected Integer getResultCode()
    {
        return 2;
    }

    public ReportPanel2()
    {
        ReportingData.initialize();
        // clearAction is already set by its field initializer when this body runs.
        clearAction.putValue(AbstractAction.SHORT_DESCRIPTION,
            messages.getString("NGReportFeature.clear.description")); //$NON-NLS-1$
    }

    @Override
    protected SaveAction createSaveAction()
    {
        return customSave;
    }

    @Override
    public boolean checkBeforeStop()
    {
        // Stopping the page is always allowed.
        return true;
    }

    @Override
    public void refresh()
    {
        super.refresh();
        // User data is reloaded only after the base refresh finishes.
        reportLoader.refresh();
    }

    /**
     * Built during field initialisation, before the constructor body, and registered with the base
     * class through addExchange.
     */
    MessageExchange reportLoader = addExchange(
        new MessageExchange(new SppMessage(getSelectionIndex(), 1))
        {
            @Override
            public void onData(Object data, SaveCallback callback)
            {
                super.onData(data, callback);
                applyUserData((List) data);
            }

        });

    private Action clearAction = new AbstractAction(messages.getString("NGReportFeature.2")) //$NON-NLS-1$
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            afterSave();
        }
    };

    public Action getClearAction()
    {
        return clearAction;
    }

    public ReportAction createReportAction()
    {
        return new ReportAction();
    }

    class ReportAction extends AbstractAction
    {
        private String target;

        ReportAction()
        {
            super(messages.getString("ReportPanel.12")); //$NON-NLS-1$
        }

        private String labelTemplate;
        private int mode;

        /**
         * Must be called before setLabelArgument, which builds the label from this template.
         */
        public void configure(final String label, final int mode)
        {
            this.labelTemplate = label;
            this.mode = mode;
        }

        public void setLabelArgument(String target)
        {
            this.target = target;
            StringBuilder label = new StringBuilder(labelTemplate);

            // Only the first "%s" is replaced: template "Block %s" with target "ads" gives "Block
            // ads"; a template without "%s" is used unchanged.
            int p = label.indexOf("%s"); //$NON-NLS-1$
            if (p >= 0)
            {
                label.replace(p, p + 2, target);
            }

            putValue(NAME, label.toString());
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            try
            {
                DomainListFeature blacklistView = getManager().getComponent(DomainListFeature.class);
                // The domain list view is selected before anything is appended, even when mode
                // matches neither case.
                blacklistView.setSelected(true);

                // Mode 3 appends the target with false, mode 2 with true, and any other mode only
                // selects the view; target stays null unless setLabelArgument ran first.
                if (mode == 3)
                {
                    blacklistView.appendEntry(target, false);
                }
                else if (mode == 2)
                {
                    blacklistView.appendEntry(target, true);
                }
            }
            catch (MessageException mex)
            {
                // MessageException and FormattedException are handled in different ways; other
                // exceptions pass up to the caller.
                showException(mex);
            }
            catch (FormattedException fx)
            {
                handleException(fx);
            }
        }
    }

    public boolean isConsoleEnabled()
    {
        return getManager().getComponent(ConsoleConfigSource.class).isEnabled();
    }

}
