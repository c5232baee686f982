package com.ralmelix.ui2;

import com.app.swing.LocaleSettings;

import java.applet.Applet;
import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.Window;

import javax.swing.JPanel;

/**
 * A JPanel whose top-level ancestor skips Swing's shared owner frame.
 */
public class ViewPanel extends JPanel {

	public static final String VIEW_SUFFIX = ".view";
	public static final String TABLE_SUFFIX = ".table";
	public static final String EVEN_ROW_SUFFIX = ".evenRow";
	public static final String ODD_ROW_SUFFIX = ".oddRow";

	/**
     * Set the layout manager, apply the orientation and append the view suffix to the name
     */
    public void initialize(LayoutManager layout) {
		setLayout(layout);
		LocaleSettings.applyOrientation(this);
		// Each call appends the suffix again, so calling twice gives ".view.view".
		setName(getName() + VIEW_SUFFIX);
	}

    @Override
	public Container getTopLevelAncestor() {
		return findTopLevelWindow(this);
	}

    /**
     * @return the outermost window or applet of the container, or null
     */
    public static Container findTopLevelWindow(Container container) {
		// Walks up the parents until the parent is null or the shared owner frame. The child
		// reached there is returned only if it is a Window or an Applet. An ownerless dialog is
		// returned itself rather than the hidden frame.
		for (Container child = container, parent = null; (child != null); child = parent) {
			parent = child.getParent();
			if (!isRootContainer(parent))
				continue;
			if ((child instanceof Window) || (child instanceof Applet))
				return child;
		}
		return null;
	}

	/**
	 * @return true for no container or Swing's shared owner frame
	 */
	public static boolean isRootContainer(Container container) {
		// The class is matched by name because Swing's shared owner frame class is not public.
		return ((container == null) || (container.getClass().getName().contains("SharedOwnerFrame")));
	}

	public Window getWindow() {
		// Null when the panel is unattached. An Applet ancestor is not a Window, so the cast fails
		// for it.
		return (Window) getTopLevelAncestor();
	}

}
