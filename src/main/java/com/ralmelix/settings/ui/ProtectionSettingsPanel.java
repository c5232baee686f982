/*
 * Provides the protection tab of the settings editor: the embedded protection status view above
 * two radio buttons that turn protection on or off. createContentPanel takes the first registered
 * protection controller and registers a status view that writes into the base panel. getContent
 * builds the radio buttons, which start disabled and are enabled when updateProtectionStatus first
 * runs, either from setVisible(true) or from a ProtectionStatus property change. Choosing a radio
 * button passes the selection to the controller through applyProtectionStatus, and the two confirm
 * methods pick localized dialog texts and hand them to confirmAndFire together with a key.
 */
package com.ralmelix.settings.ui;

import com.ralmelix.browser.protection.ui.ProtectionController;
import com.ralmelix.browser.protection.ui.ProtectionWindow;
import com.ralmelix.ui2.EditorPanel;
import com.garvivel.console.ConsoleResources;
import com.app.swing.LocaleSettings;
import com.app.swing.HtmlUtil;
import com.app.swing.LabelInfo;
import com.app.swing.LayoutPanel;
import com.app.swing.UiUtils;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ProtectionSettingsPanel<F extends com.ralmelix.settings.ui.ProtectionController> extends EditorPanel<F> {
	private JRadioButton enabledRadio, disabledRadio;
	private ProtectionWindow<ProtectionController> statusView;
	private ProtectionController protectionController;
	public ProtectionSettingsPanel() {
	}

	@Override
	public int getDefaultResult() {
		return 67;
	}

	@Override
	public String getTitle() {
		return messages.getString("console.protection");
	}

	@Override
	protected JComponent createContentPanel() {
		// super creates the base panel
		JPanel panel = (JPanel) super.createContentPanel();

		// add status view
		// Several status controllers may exist (status window, dashboard); the first one drives this view.
		protectionController = getManager().getHandles(ProtectionController.class).iterator().next().getComponent();
		// Passing null leaves the status row without a toggle button; the view is then registered
		// with the controller below.
		statusView = new DashboardPanel.StatusEmbeddableView(constraints, panel, null) {
			@Override
			protected DashboardPanel.ControlRow createRow(JPanel panel, GridBagConstraints c, Action action, LabelInfo label) {
				return DashboardPanel.createRow(panel, c, action, label);
			}
		};
		protectionController.addView(statusView);
		return panel;
	}

	@Override
	public JComponent getContent() {
		String eid = messages.getString("console.protection.enabled");
		String did = messages.getString("console.protection.disabled");
		String td = messages.getString("console.protection.enabled.description");
		String tdd = messages.getString("console.protection.disabled.description");

		JPanel optionPanel = new LayoutPanel(new FlowLayout(FlowLayout.LEADING));
		optionPanel.setBorder(UiUtils.createEmptyBorder(10, 10, 10, 10));

		ButtonGroup protection = new ButtonGroup();
		enabledRadio = new JRadioButton(
				HtmlUtil.alignedHtml(eid + "<br>" + "<font color=\"#505050\">" + td + "</font>", HtmlUtil.TextAlign.left));
		LocaleSettings.applyOrientation(enabledRadio);

		// Both radio buttons share this action, which reads only enabledRadio, so clicking the
		// disabled button deselects the enabled one in the group and sends false.
		AbstractAction applyProtection = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				getController().applyProtectionStatus(enabledRadio.isSelected());
			}
		};
		enabledRadio.addActionListener(applyProtection);
		enabledRadio.setOpaque(false);
		// Both radio buttons stay disabled until updateProtectionStatus has set one of them from
		// the controller's state.
		enabledRadio.setEnabled(false);
		enabledRadio.setActionCommand("setProtectionStatus");
		protection.add(enabledRadio);

		disabledRadio = new JRadioButton(
				HtmlUtil.alignedHtml(did + "<br>" + "<font color=\"#505050\">" + tdd + "</font>", HtmlUtil.TextAlign.left));
		LocaleSettings.applyOrientation(disabledRadio);
		disabledRadio.addActionListener(applyProtection);
		disabledRadio.setOpaque(false);
		disabledRadio.setEnabled(false);
		disabledRadio.setActionCommand("unsetProtectionStatus");
		protection.add(disabledRadio);

		optionPanel.add(enabledRadio);
		optionPanel.add(disabledRadio);

		return optionPanel;
	}

	@Override
	public void setVisible(boolean aFlag) {
		super.setVisible(aFlag);
		if (aFlag) {
			// Reloads the state each time the tab is shown, so the radio buttons match the
			// controller.
			updateProtectionStatus(getController().isProtectionEnabled());
		}
	}

	@Override
	public void propertyChanged(String name, Object value) {
		if ("ProtectionStatus".equals(name))
			updateProtectionStatus((Boolean) value);
		super.propertyChanged(name, value);
	}

	/**
	 * Needs getContent and createContentPanel to have run, since it dereferences both radio
	 * buttons, statusView and protectionController.
	 */
	private void updateProtectionStatus(Boolean enabled) {
		enabledRadio.setEnabled(true);
		disabledRadio.setEnabled(true);

		if (enabled) {
			// setSelected does not fire action events, so updating the display does not call
			// applyProtectionStatus again.
			enabledRadio.setSelected(true);
		} else {
			disabledRadio.setSelected(true);
		}

		// The status view follows the controller's protection mode, which is read separately from
		// the boolean passed in. The tab may be shown before that controller knows its mode (the
		// tab set is built before any data has arrived); the status view then waits for it.
		if (protectionController.getProtectionMode() != null)
			statusView.applyProtectionMode(protectionController.getProtectionMode());
		// Save and Cancel follow the controller: an applied change leaves nothing to save.
		refreshModified();
	}

	public JRadioButton getDisabledRadio() {
		return disabledRadio;
	}

	public JRadioButton getEnabledRadio() {
		return enabledRadio;
	}

	public static final String CONFIRM_UNPROTECT_KEY = "confirmDialogUnprotect";
	public static final String CONFIRM_BROWSERS_KEY  = "confirmDialogBrowsers";

	public boolean confirmUnprotect() {
		String title = ConsoleResources.resources.getString("NGAdvancedFeature.38");
		String body = ConsoleResources.resources.getString("NGAdvancedFeature.39");
		return confirmAndFire(title, body, CONFIRM_UNPROTECT_KEY);
	}

	/**
	 * installed selects which title is used; the body text is the same in both cases.
	 */
	public boolean confirmBrowsers(boolean installed) {
		String title = ConsoleResources.resources
				.getString(installed ? "NGAdvancedFeature.34" : "NGAdvancedFeature.35");
		String body = ConsoleResources.resources.getString("NGAdvancedFeature.37");
		return confirmAndFire(title, body, CONFIRM_BROWSERS_KEY);
	}
}
