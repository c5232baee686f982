/*
 * Loads block settings for users through a message exchange and pushes the chosen profile and the
 * enabled state to each attached BlockDownFeature view. refresh runs the base refresh before
 * starting the dataLoader exchange, whose reply goes to applyUserData. saveSetting changes one
 * entry of the current profile, selects that profile's key and saves, and the save callback ends
 * in afterSave.
 */
package com.ralmelix.settings.ui;

import java.util.List;

import app.annotation.NonNull;
import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.livemark.home.admin.net.BlockDownSettings;
import com.ralmelix.ui2.SaveCallback;

public class AdminNetPanel extends ToggleAction<BlockDownSettings, BlockDownFeature>
{

    @Override
    protected int getSelectionIndex()
    {
        return 28;
    }

    @Override
    protected Integer getResultCode()
    {
        return 2;
    }

    public AdminNetPanel()
    {
        // The dataLoader field initializer has already run when this body executes, so
        // registration happens after the exchange is built but before refresh starts it.
        BlockDownSettings.register();
    }

    @Override
    public void refresh()
    {
        super.refresh();
        // Data loading starts only after the base refresh has finished.
        dataLoader.refresh();
    }

    /**
     * Registered through addExchange so the base class knows about it; getSelectionIndex is called
     * here during field initialisation, before the constructor body.
     */
    private MessageExchange dataLoader = addExchange(
        new MessageExchange(new SppMessage(getSelectionIndex(), 1))
        {
            @Override
            public void onData(Object data, SaveCallback callback)
            {
                super.onData(data, callback);
                // The reply is handled as a raw List, so any other reply type throws
                // ClassCastException.
                applyUserData((List) data);
            }
        });

    @Override
    protected SaveAction createSaveAction()
    {
        return new SaveAction()
        {
            @Override
            public void saveCompleted()
            {
                afterSave();
            }
        };
    }

    @Override
    public void setSelected(final boolean propagate)
    {
        super.setSelected(propagate);
        for (BlockDownFeature feature : getViews())
        {
            // The flag goes straight to each view as its enabled state, so unselecting the panel
            // disables the controls of every view.
            feature.setControlsEnabled(propagate);
        }
    }

    @Override
    public void applyProfile(@NonNull BlockDownSettings profile)
    {
        super.applyProfile(profile);
        for (BlockDownFeature feature : getViews())
        {
            feature.applySettings(profile);
        }
    }

    void saveSetting(String key, boolean on)
    {
        final BlockDownSettings profile = getCurrentProfile();
        // The entry is changed in place on the current profile object, then that profile's key is
        // selected so the save that follows targets it.
        profile.setEntryBlocked(key, Boolean.valueOf(on));
        setSelectedUserKey(profile.getKey());
        performSave();
    }
}
