/*
 * Swing view that shows the current user's protection mode as an icon, a status line, an
 * explanation and a toggle button. The controller's protectionState events arrive in
 * propertyChanged and are rendered by applyProtectionMode, which picks texts and icons per mode. A
 * license message on the mode overrides the icon and tooltip. createWindow wraps the view in a
 * ProgressDialog inside a fixed-size frame with a menu bar, and busy-state changes then show as
 * its progress bar. The nested DurationDialog collects the suspension length in minutes for the
 * controller's toggleProtection.
 */
package com.ralmelix.browser.protection.ui;

import com.ralmelix.console.MenuFactory;
import com.ralmelix.settings.ui.DashboardPanel;
import com.ralmelix.browser.protection.ui.ProtectionController.ProtectionMode;
import com.ralmelix.ui2.BaseView;
import com.ralmelix.ui2.UserPicturePanel;
import com.app.annotation.ResourceKey;
import com.app.swing.BaseDialog;
import com.app.swing.HtmlUtil;
import com.app.swing.IconLoader;
import com.app.swing.IntegerField;
import com.app.swing.LabelInfo;
import com.app.swing.LayoutPanel;
import com.app.swing.MessageLabel;
import com.app.swing.NamedLabel;
import com.app.swing.UiUtils;

import app.annotation.NonNull;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ProtectionWindow<F extends ProtectionController> extends UserPicturePanel<F> {

	// CLASS

	public static final String CONTROLLER_TITLE_NAME = "controllerTitle";
	public static final String CONTROLLER_STATUS_NAME = "controllerStatus";

	/**
	 * Builds a label from the localized title, centered as HTML, paired with the given second key.
	 */
	private static LabelInfo createLabel(@ResourceKey String titleKey, String prefixKey) {
		return new LabelInfo(HtmlUtil.alignedHtml(messages.getString(titleKey), HtmlUtil.TextAlign.center), prefixKey);
	}

	/**
	 * PROTECTED_LABEL and UNPROTECTED_LABEL share the same title text and differ only in their
	 * second key.
	 */
	public static final LabelInfo PROTECTED_LABEL = createLabel("BrowserWindow.9", "controllerStatus.protected");
	public static final LabelInfo UNPROTECTED_LABEL = createLabel("BrowserWindow.9", "controllerStatus.unprotected");
	public static final LabelInfo UNPROTECTED_TEMP_LABEL = createLabel("BrowserWindow.12",
			"controllerStatus.unprotected");

	/**
	 * explanation shown while protected
	 */
	public static final LabelInfo PROTECTED_EXPLANATION = createLabel("BrowserWindow.10", ".explanation");

	/**
	 * Used as the explanation of ProtectionMode.PROTECTED_PARENT.
	 */
	public static final LabelInfo PARENT_WARNING = createLabel("BROWSING_IS_PARENT", ".warning");

	public static final LabelInfo UNPROTECTED_EXPLANATION = createLabel("BrowserWindow.13", ".explanation");

	public static final LabelInfo UNPROTECTED_TEMP_EXPLANATION = createLabel("BROWSING_IS_UNSECURE_TEMPORARILY",
			".explanation");

	// ATTRIBUTES

	protected JLabel iconLabel;

	protected MessageLabel statusLabel;

	protected MessageLabel explanationLabel;

	protected JButton toggleButton;

	/**
	 * @see #getDurationDialog()
	 */
	protected DurationDialog durationDialog;

	/**
	 * Minimum and preferred sizes are the same object, so the view always asks for 350 by 195.
	 */
	public static final Dimension MINIMUM_SIZE = new Dimension(350, 195);
	public static final Dimension PREFERRED_SIZE = MINIMUM_SIZE;

	/**
	 * Dialog wrapping this view, showing progress while busy.
	 * 
	 * @see #createWindow(BaseView)
	 * @see #changeState(String)
	 */
	protected ProgressDialog progressDialog;

	// PUBLIC METHODS

	@Override
	public String getTitle() {
		return messages.getString("BrowserWindow.1");
	}

	@Override
	public int getDefaultResult() {
		return 67;
	}

	@Override
	public Dimension getMinimumSize() {
		return MINIMUM_SIZE;
	}

	@Override
	public Dimension getPreferredSize() {
		return PREFERRED_SIZE;
	}

	@Override
	protected void init(F c) {
		super.init(c);
		setName(null);
	}

	@Override
	protected Window createWindow(@NonNull BaseView panel) {
		// The frame shows a ProgressDialog built on the same controller instead of the given
		// panel; super.createWindow must return a JFrame for the cast. The frame is sized to the
		// dialog, disposed on close, not resizable and centered.
		progressDialog = new ProgressDialog();
		progressDialog.init(getController());
		JFrame frame = (JFrame) super.createWindow(progressDialog);
		frame.setBackground(new Color(0xEDEDED));
		frame.setSize(progressDialog.getPreferredSize());
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setJMenuBar(MenuFactory.createMenuBar());
		MenuFactory.setWindowIcon(frame);
		frame.setResizable(false);
		UiUtils.centerOver(frame, null);
		return frame;
	}

	@Override
	protected JComponent createContentPanel() {
		return null;
	}

	@Override
	public JComponent getContent() {
		JPanel mainPanel = new LayoutPanel();
		mainPanel.add(createIconPanel(), BorderLayout.LINE_START);
		mainPanel.add(createStatusPanel(), BorderLayout.CENTER);

		return mainPanel;
	}

	@Override
	protected JPanel getFooter() {
		return null;
	}

	/**
	 * Creates panel which displays an icon on the left side of window.
	 * 
	 * @return panel with icon as JLabel
	 * @see #iconLabel
	 */
	protected JComponent createIconPanel() {
		JPanel panel = new LayoutPanel();
		iconLabel = new JLabel();
		iconLabel.setBorder(UiUtils.createEmptyBorder(10, 10, 10, 10));
		panel.add(iconLabel);
		return panel;
	}

	/**
	 * Creates the panel with title, protection status, explanation (
	 * {@link #explanationLabel}) and toggle button for protection status.
	 * 
	 * @return created panel
	 */
	protected JComponent createStatusPanel() {
		JPanel statusPanel = new JPanel();
		statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.PAGE_AXIS));

		// Glue above and below keeps the labels and button vertically centered.
		statusPanel.add(Box.createVerticalGlue());

		NamedLabel title = new NamedLabel(messages.getString("BrowserWindow.7") + " :",
				CONTROLLER_TITLE_NAME);
		title.setAlignmentX(CENTER_ALIGNMENT);
		statusPanel.add(title);

		// Shows the protected texts until the first protectionState event arrives.
		statusLabel = new MessageLabel(getProtectedLabel());

		statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
		statusLabel.setAlignmentX(CENTER_ALIGNMENT);
		statusPanel.add(statusLabel);

		explanationLabel = new MessageLabel(PROTECTED_EXPLANATION);

		explanationLabel.setHorizontalAlignment(SwingConstants.CENTER);
		explanationLabel.setAlignmentY(CENTER_ALIGNMENT);
		explanationLabel.setAlignmentX(CENTER_ALIGNMENT);
		statusPanel.add(explanationLabel);

		// Sharing the controller's toggleAction keeps the button's enabled state and tooltip in
		// step with updateProtection.
		toggleButton = new JButton(getController().getToggleAction());
		toggleButton.setAlignmentX(CENTER_ALIGNMENT);
		statusPanel.add(toggleButton);

		// bottom
		statusPanel.add(Box.createVerticalGlue());

		return statusPanel;
	}

	/**
	 * Sets display of protection status in window: icon, status description,
	 * label on button.
	 * 
	 * @see #updateModeIcon(ProtectionMode, ImageIcon)
	 */
	public void applyProtectionMode(ProtectionMode mode) {
		switch (mode) {
		case PROTECTED_PARENT:
		case PROTECTED:
			// Both protected modes show the same status and icon; only the explanation differs,
			// taken from the mode's own label.
			statusLabel.update(DashboardPanel.ENABLED_STATUS);
			explanationLabel.update(mode.getLabel());
			updateModeIcon(mode, IconLoader.getCachedIcon("controlerprotect_default"));

			if (toggleButton != null) {
				toggleButton.setText(messages.getString("console.status.unprotect"));
			}
			break;
		case UNPROTECTED_TEMPORARILY:
			statusLabel.update(getUnprotectedTempLabel());
			// The stored duration is in seconds and is shown in whole minutes: 900 becomes 15, and
			// 90 becomes 1.
			explanationLabel.update(UNPROTECTED_TEMP_EXPLANATION, mode.getDuration() / 60);
			updateModeIcon(mode, IconLoader.getCachedIcon("controlerunprotecttemp_default"));

			if (toggleButton != null) {
				toggleButton.setText(messages.getString("console.status.protect"));
			}
			break;
		case UNPROTECTED:
			statusLabel.update(DashboardPanel.DISABLED_STATUS);
			explanationLabel.update(UNPROTECTED_EXPLANATION);
			updateModeIcon(mode, IconLoader.getCachedIcon("controlerunprotect_default"));

			if (toggleButton != null) {
				toggleButton.setText(messages.getString("console.status.protect"));
			}
			break;
		// A constant without its own case hides the toggle button instead of relabelling it.
		default:
			statusLabel.update(getUnprotectedTempLabel());
			explanationLabel.update(UNPROTECTED_EXPLANATION);
			updateModeIcon(mode, IconLoader.getCachedIcon("controlerwarning_default"));

			if (toggleButton != null) {
				toggleButton.setVisible(false);
			}
			break;
		}
	}

	private void updateModeIcon(ProtectionMode mode, ImageIcon icon) {
		// A license message key on the mode replaces the icon with the warning icon and the
		// tooltip with the message text. Otherwise the tooltip repeats the status label, so
		// statusLabel must already be updated.
		String messageKey = mode.getMessageKey();
		String message;
		if (messageKey != null) {
			message = messages.getString(messageKey);
			icon = IconLoader.getCachedIcon("controlerwarning_default");
		} else {
			message = statusLabel.getText();
		}
		setIconAndTooltip(icon, message);
	}

	protected void setIconAndTooltip(ImageIcon icon, String tooltip) {
		iconLabel.setIcon(icon);
		iconLabel.setToolTipText(tooltip);
	}

	protected LabelInfo getProtectedLabel() {
		return PROTECTED_LABEL;
	}

	protected LabelInfo getUnprotectedLabel() {
		return UNPROTECTED_LABEL;
	}

	protected LabelInfo getUnprotectedTempLabel() {
		return UNPROTECTED_TEMP_LABEL;
	}

	/**
	 * @return the toggleButton
	 */
	public JButton getToggleButton() {
		return toggleButton;
	}

	/**
	 * @return the statusLabel
	 */
	public JLabel getStatusLabel() {
		return statusLabel;
	}

	/**
	 * @return the explanationLabel
	 */
	public JLabel getExplanationLabel() {
		return explanationLabel;
	}

	/**
	 * @return dialog for duration of "temporary unprotection".
	 * @see ProtectionController#toggleProtection()
	 */
	public DurationDialog getDurationDialog() {
		// Created once and reused for every toggle.
		if (durationDialog == null) {
			durationDialog = new DurationDialog();
		}
		return durationDialog;
	}

	@Override
	public void propertyChanged(String property, Object value) {
		// The value is the new ProtectionMode fired by ProtectionController.updateProtection.
		if (ProtectionController.PROTECTION_STATE_KEY.equals(property)) {
			applyProtectionMode((ProtectionMode) value);
		} else {
			super.propertyChanged(property, value);
		}
	}

	@Override
	public void showNewDialog() {
	}

	@Override
	public void changeState(String call) {
		// Once createWindow has run, busy state shows as the dialog's progress bar instead of the
		// superclass handling.
		if (progressDialog != null) {
			progressDialog.showProgress();
		} else {
			super.changeState(call);
		}
	}

	@Override
	public void resetState() {
		// Hides that progress bar again once createWindow has run.
		if (progressDialog != null) {
			progressDialog.hideProgress();
		} else {
			super.resetState();
		}
	}

	// INNER CLASSES

	public class DurationDialog extends BaseDialog {

		// ATTRIBUTES

		private IntegerField minutesField;

		/**
		 * Read by toggleProtection: the minutes entered on OK, or 0 on cancel.
		 */
		private int minutes;

		@Override
		protected String getTitle() {
			return ProtectionWindow.messages.getString("BrowserController.8");
		}

		@Override
		protected String getOkText() {
			return ProtectionWindow.messages.getString("BrowserController.9");
		}

		@Override
		protected String getCancelText() {
			return ProtectionWindow.messages.getString("general.cancel");
		}

		@Override
		protected void createDialog() {
			super.createDialog();

			dialog.setTitle(ProtectionWindow.messages.getString("BrowserController.10"));
		}

		@Override
		protected JComponent createContent() {
			JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
			panel.add(new JLabel(ProtectionWindow.messages.getString("BrowserController.11"), SwingConstants.LEADING));
			// Proposes 10 minutes in a two-column field.
			minutesField = new IntegerField("10", 2);
			panel.add(minutesField);

			panel.add(new JLabel(ProtectionWindow.messages.getString("BrowserController.12"), SwingConstants.TRAILING));
			return panel;
		}

		@Override
		protected void layoutContent() {
			super.layoutContent();
			// Focus and selection let the user type over the proposed value.
			minutesField.requestFocus();
			minutesField.selectAll();
		}

		@Override
		protected void onOk() {
			try {
				// Non-numeric text becomes -1, so it fails the range check.
				minutes = Integer.parseInt(minutesField.getText());
			} catch (NumberFormatException e) {
				minutes = -1;
			}

			// Accepts 1 to 180 minutes; anything else, such as 0 or 200, shows a warning and keeps
			// the dialog open.
			if (minutes > 0 && minutes <= 3 * 60) {
				close();
			} else {
				ProtectionWindow.this.showWarning(ProtectionWindow.messages.getString("BrowserController.13"),
						ProtectionWindow.messages.getString("BrowserController.14"));
			}
		}

		@Override
		protected void onCancel() {
			// Zero tells toggleProtection not to save anything.
			minutes = 0;
			close();
		}

		/**
		 * @return minutes entered in dialog box
		 */
		public int getMinutes() {
			return minutes;
		}
	}
}
