package com.ralmelix.browser.protection.ui;

import com.ralmelix.console.MenuFactory;
import com.ralmelix.ui2.BaseView;
import com.app.swing.IconLoader;
import com.app.swing.LayoutPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Dialog showing the controller's view with a status header and a button
 * panel (advanced and close buttons) holding a progress bar.<br/>
 * 
 * The value of this bar is not numeric : it is only displayed as "running"
 * using {@link JProgressBar#setIndeterminate(boolean)}.
 * 
 * @see #showProgress()
 * @see #hideProgress()
 */
public class ProgressDialog extends BaseView<ProtectionController> {

	public static final String STATUS_HEADER_NAME = "statusHeader";
	public static final String DIALOG_NAME = "dialog";

	public static final String TITLE_KEY = "controlertitle_default";

	private JProgressBar progressBar;

	private JLabel progressLabel;

	@Override
	public void init(ProtectionController c) {
		super.init(c);
		// The controller's view must already exist, because the dialog takes its name and title
		// from that view.
		setName(getEmbeddedPanel().getName());
	}

	@Override
	public String getTitle() {
		return getEmbeddedPanel().getTitle();
	}

	/**
	 * @returns a component with icon for {@link #TITLE_KEY}
	 */
	@Override
	protected JComponent createContentPanel() {
		JPanel content = new LayoutPanel(new FlowLayout(FlowLayout.LEADING));
		content.setName(STATUS_HEADER_NAME);
		content.add(new JLabel(IconLoader.getCachedIcon(TITLE_KEY)));
		return content;
	}

	@Override
	public JComponent getContent() {
		JPanel layout = new JPanel(new BorderLayout());
		layout.setName(DIALOG_NAME);
		
		layout.add(getEmbeddedPanel(), BorderLayout.CENTER);
		layout.add(createButtonPanel(), BorderLayout.PAGE_END);
		
		return layout;
	}

	/**
	 * Re-read on every call, so it always follows the controller's current view.
	 */
	private BaseView getEmbeddedPanel() {
		return getController().getActiveView();
	}

	/**
	 * @return panel with hidden progress label and bar, advanced and close
	 *         buttons
	 */
	protected JComponent createButtonPanel() {
		JPanel buttonsPanel = new LayoutPanel(new FlowLayout(FlowLayout.TRAILING));
		// The 0..1 range has no effect because the bar is indeterminate.
		progressBar = new JProgressBar(0, 1);
		progressLabel = new JLabel();
		progressBar.setIndeterminate(true);

		// Stays hidden until showProgress is called.
		progressBar.setVisible(false);
		progressLabel.setVisible(false);
		buttonsPanel.add(progressLabel);
		buttonsPanel.add(progressBar);

		buttonsPanel.add(new JButton(MenuFactory.createAdvancedAction()));
		buttonsPanel.add(new JButton(new AbstractAction(messages.getString("general.close")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Close hides the parent controller's window.
				getController().getConnection().closeWindow();
			}
		}));

		return buttonsPanel;
	}

	/**
	 * Display progress bar to the user.
	 */
	public void showProgress() {
		// Calls made before createButtonPanel has built the bar and label are ignored.
		if (progressBar != null && progressLabel != null) {
			progressBar.setVisible(true);
			progressLabel.setVisible(true);
		}
	}

	/**
	 * Hide progress bar from the user.
	 */
	public void hideProgress() {
		if (progressBar != null && progressLabel != null) {
			progressBar.setVisible(false);
			progressLabel.setVisible(false);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Forwarded so the embedded view updates its own status display.
		getEmbeddedPanel().propertyChange(evt);
	}
}
