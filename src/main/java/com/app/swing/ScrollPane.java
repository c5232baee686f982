/*
 * A JScrollPane that passes its enabled state on to its view, its row header view and both scroll
 * bars.
 */
package com.app.swing;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class ScrollPane extends JScrollPane {

    public ScrollPane() {
        // NOOP
    }

    public ScrollPane(JComponent childView) {
        super(childView);
        // Orientation is applied to the child view only, not to the pane itself.
        LocaleSettings.applyOrientation(childView);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        Component view = getViewport().getView();
        view.setEnabled(enabled);
        JViewport rowHeader = getRowHeader();
        // A row header exists only once one has been set, hence the null check.
        if (rowHeader != null) {
            rowHeader.getView().setEnabled(enabled);
        }
        getHorizontalScrollBar().setEnabled(enabled);
        getVerticalScrollBar().setEnabled(enabled);
    }
}
