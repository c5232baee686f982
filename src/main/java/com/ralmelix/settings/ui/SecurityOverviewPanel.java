/*
 * Stacks the active view of each sub-controller in one right-aligned GridBagLayout column, with a
 * 30-pixel vertical strut after each view, and hides each view's title. The title text comes from
 * messages, and getDefaultResult returns 80.
 */
package com.ralmelix.settings.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JComponent;

import com.ralmelix.ui2.BaseView;
import com.ralmelix.ui2.ViewController;
import com.app.swing.LayoutPanel;
import com.app.swing.UiUtils;

public class SecurityOverviewPanel<C extends FeatureRegistry> extends TypedSettingsBase<C>
{
    public static final int ROW_SPACING = 25;

    @Override
    public JComponent getContent()
    {
        final LayoutPanel panel = new LayoutPanel(new GridBagLayout());
        final GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        // LINE_END aligns each view to the trailing edge, the right edge in left-to-right locales.
        constraints.anchor = GridBagConstraints.LINE_END;

        for (ViewController controller : getController().getControllers())
        {
            final BaseView view = controller.getActiveView();
            // Each view's name is cleared before it is added to the panel.
            view.setName(null);

            panel.add(view, constraints);

            hideTitle(view);

            // Two row advances per view: the strut takes the row after the view, and the next view
            // the row after that.
            UiUtils.nextRow(constraints);
            panel.add(Box.createVerticalStrut(30), constraints);
            UiUtils.nextRow(constraints);
        }

        return panel;
    }

    @Override
    public void setVisible(boolean b)
    {
        super.setVisible(b);
    }

    @Override
    public int getDefaultResult()
    {
        return 80;
    }

    @Override
    public String getTitle()
    {
        return messages.getString("SecurityPanel");
    }

}
