/*
 * Builds the security tab as a parent controller whose children are declared by getViewBindings,
 * each binding pairing a controller class with a view class. The password change is bound first
 * and the secret question second, and create calls initChildren once the base setup has run.
 */
package com.ralmelix.settings.ui;

import java.util.ArrayList;
import java.util.List;

import com.b.component.ComponentManager;

/**
 * Security overview tab: the password change and the secret question, shown stacked in one
 * SecurityOverviewPanel.
 */
public class FeatureRegistry extends ChildContainer<SecurityOverviewPanel>
{
    @Override
    public void create(ComponentManager componentManager)
    {
        super.create(componentManager);
        // Runs after super.create, so the children are made only once the parent's own setup is
        // finished.
        initChildren();
    }

    @Override
    protected List<ViewBinding> getViewBindings()
    {
        final List<ViewBinding> bindings = new ArrayList<ViewBinding>();
        bindings.add(new ViewBinding(PasswordFeature.class, PasswordChangePanel.class));
        bindings.add(new ViewBinding(CredentialSettings.class, SecretQuestionFeature.class));
        return bindings;
    }
}
