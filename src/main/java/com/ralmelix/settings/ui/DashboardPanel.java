/*
 * Builds the dashboard page of the settings console: one grid that shows the protection status,
 * the browsing filter mode with its explanation, four feature status rows each with a configure
 * button, and, when the controller supplies one, a license strip along the bottom. buildLayout
 * puts getContent in the center and the license panel at the page end. getContent stacks the
 * title, the user row, the configure block and a stretching spacer in a GridBagLayout whose single
 * constraints object is advanced row by row and column by column, so the order of the add calls
 * decides where each cell lands. The protection status cells come from a StatusEmbeddableView that
 * is registered with the protection controller and writes into that same grid. Later changes
 * arrive through propertyChanged and the public setters, which swap the LabelInfo shown by labels
 * that already exist.
 */
package com.ralmelix.settings.ui;

import com.ralmelix.browser.protection.ui.ProtectionController;
import com.ralmelix.browser.protection.ui.ProtectionWindow;
import com.ralmelix.ui2.UserPicturePanel;
import com.ralmelix.ui2.ViewController;
import com.ralmelix.ui2.ViewPanel;
import com.ralmelix.util.MiscUtils;
import com.ralmelix.livemark.home.admin.net.FilterSettings;
import com.app.annotation.ResourceKey;
import com.app.swing.HtmlUtil;
import com.app.swing.IconLoader;
import com.app.swing.LabelInfo;
import com.app.swing.LayoutPanel;
import com.app.swing.LinkLabel;
import com.app.swing.MessageLabel;
import com.app.swing.NamedLabel;
import com.app.swing.UiUtils;

import app.annotation.NonNull;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Date;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class DashboardPanel<C extends DashboardController> extends UserPicturePanel<C> {
	public static final int DEFAULT_RESULT = 66;
	public static final String TITLE_KEY = "dashboard.title";
	public static final String DASHBOARD_FEATURE_SUFFIX = ".dashboardFeature";

	/**
	 * These constants are evaluated when the class initializes, so the static messages bundle must
	 * already be usable at that point; each pairs localized text with TITLE_KEY and a status
	 * suffix.
	 */
	public static final LabelInfo ENABLED_STATUS = dashboardLabel("console.status.enabled", ".protected");
	public static final LabelInfo DISABLED_STATUS = dashboardLabel("console.status.disabled", ".unprotected");
	public static final LabelInfo TEMPORARILY_DISABLED_STATUS = dashboardLabel("CONTROLLER_DISABLED_TEMPORARILY", ".unprotected");

	public static final LabelInfo NO_FILTER_MODE = dashboardLabel("NGProfileFeature.nofilter", "filteringMode.0");
	public static final LabelInfo DYNAMIC_FILTER_MODE = dashboardLabel("NGProfileFeature.dynamic", "filteringMode.1");
	public static final LabelInfo WHITE_LIST_MODE = dashboardLabel("NGProfileFeature.garvivel", "filteringMode.4");

	/**
	 * Feature labels pass DASHBOARD_FEATURE_SUFFIX instead of TITLE_KEY to LabelInfo.create, so
	 * they can be told apart from the title-level labels above.
	 */
	public static final LabelInfo TIME_ENABLED = featureLabel("Time.enabled", ".protected");
	public static final LabelInfo TIME_DISABLED = featureLabel("Time.disabled", ".unprotected");

	public static final LabelInfo CUSTOM_LIST_ENABLED = featureLabel("CustomList.enabled", ".protected");
	public static final LabelInfo CUSTOM_LIST_DISABLED = featureLabel("CustomList.disabled", ".unprotected");

	public static final LabelInfo DOWNLOAD_BLOCKING_ENABLED = featureLabel("DownloadBlocking.enabled", ".protected");
	public static final LabelInfo DOWNLOAD_BLOCKING_DISABLED = featureLabel("DownloadBlocking.disabled", ".unprotected");

	public static final LabelInfo APP_BLOCKING_ENABLED = featureLabel("AppBlocking.enabled", ".protected");
	public static final LabelInfo APP_BLOCKING_DISABLED = featureLabel("AppBlocking.disabled", ".unprotected");
	/**
	 * These labels are created by addControls during getContent; updateFilterMode and the setters
	 * below dereference them, so they may only run after the layout has been built.
	 */
	private MessageLabel filterModeLabel;
	private MessageLabel filterExplanation;
	protected MessageLabel browsersField, timeField;
	private MessageLabel downloadBlockingField;
	private MessageLabel appBlockingField;

	/**
	 * Stays null when the controller has no password controller, and the resize listener in
	 * addStatusView checks for that.
	 */
	protected DashboardPanel<C>.LicensePanel licensePanel;

	private static LabelInfo dashboardLabel(@ResourceKey String key, String statusSuffix) {
		// Looks up the text for key in messages and passes it to LabelInfo.create with TITLE_KEY
		// and the suffix.
		return LabelInfo.create(messages.getString(key), TITLE_KEY, statusSuffix);
	}

	private static LabelInfo featureLabel(@ResourceKey String key, String statusSuffix) {
		return LabelInfo.create(messages.getString(key), DASHBOARD_FEATURE_SUFFIX, statusSuffix);
	}

	public DashboardPanel() {
	}

	@Override
	@SuppressWarnings("unchecked")
	public void init(C controller) {
		super.init(controller);
		setName(null);
	}

	public DashboardPanel<C>.LicensePanel getLicensePanel() {
		return licensePanel;
	}

	@Override
	public ImageIcon getIcon() {
		return IconLoader.getCachedIcon("icondashboard_default");
	}

	@Override
	public int getDefaultResult() {
		return DEFAULT_RESULT;
	}

	@Override
	public String getTitle() {
		return messages.getString("Dashboard.title");
	}

	@Override
	public String getTitleText() {
		return messages.getString("Dashboard.description");
	}

	@Override
	protected void buildLayout() {
		setLayout(new BorderLayout(0, 5));
		add(getContent(), BorderLayout.CENTER);

		// This runs after getContent, so licensePanel is still null while the status view is being
		// registered; the null check in setIconAndTooltip only sees the panel when the icon is set
		// later.
		com.ralmelix.settings.ui.LicensePanel license = ((DashboardController) getController()).getPasswordController();
		if (license != null) {
			licensePanel = new LicensePanel();
			licensePanel.init(license);
			add(licensePanel, BorderLayout.PAGE_END);
		}
	}

	@SuppressWarnings("hiding")
	@Override
	public JComponent getContent() {
		ViewPanel panel = new ViewPanel();
		panel.initialize(new GridBagLayout());
		// One constraints object is shared by every helper below, and each helper mutates it in
		// place, so a value set for one cell carries over to later cells until it is overwritten.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridy = 0;
		constraints.gridx = 0;
		constraints.gridwidth = 4;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.FIRST_LINE_START;
		constraints.weightx = 1.0d;

		// add title
		addTitle(panel, constraints);
		UiUtils.nextRow(constraints);

		// add content
		constraints.gridheight = 1;
		panel.add(createUserRow(), constraints);
		UiUtils.nextRow(constraints);
		constraints.anchor = GridBagConstraints.CENTER;

		addConfigureRow(panel, constraints);
		UiUtils.nextRow(constraints);

		// add spacer
		constraints.weighty = 1.0d;
		panel.add(createSpacerPanel(), constraints);

		return panel;
	}

	private void addConfigureRow(JPanel panel, GridBagConstraints constraints) {
		constraints.anchor = GridBagConstraints.FIRST_LINE_START;
		constraints.fill = GridBagConstraints.BOTH;
		UiUtils.nextRow(constraints);

		// header
		constraints.gridx = 4;
		constraints.gridwidth = 1;
		JLabel header = alignLabel(new JLabel(messages.getString("Dashboard.Configure")));
		header.setHorizontalAlignment(SwingConstants.CENTER);
		header.setName(".field");
		panel.add(header, constraints);
		UiUtils.nextRow(constraints);

		// add protection row
		addStatusView(panel, constraints);
		UiUtils.nextRow(constraints);

		// add rows
		addControls(panel, constraints);
	}

	/**
	 * Any mode other than NONE and WHITE_LIST falls to the default branch and shows
	 * DYNAMIC_FILTER_MODE; mode must not be null, since switching on a null enum throws
	 * NullPointerException. For example, WHITE_LIST shows WHITE_LIST_MODE and then the filter
	 * settings' description for that mode's value.
	 */
	private void updateFilterMode(FilterSettings.FilterMode mode) {
		LabelInfo label;
		switch (mode) {
		case NONE:
			label = NO_FILTER_MODE;
			break;
		case WHITE_LIST:
			label = WHITE_LIST_MODE;
			break;
		default:
			label = DYNAMIC_FILTER_MODE;
			break;
		}
		filterModeLabel.update(label);

		String s = getFilterSettings().getModeDescription(mode.getValue());
		filterExplanation.update(new LabelInfo(s, ".explanation"));
	}

	/**
	 * Only swaps the LabelInfo on the existing label; getContent must have run first.
	 */
	public void setDownloadBlockingEnabled(boolean enabled) {
		downloadBlockingField.update(enabled ? DOWNLOAD_BLOCKING_ENABLED : DOWNLOAD_BLOCKING_DISABLED);
	}

	public void setAppBlockingEnabled(boolean enabled) {
		appBlockingField.update(enabled ? APP_BLOCKING_ENABLED : APP_BLOCKING_DISABLED);
	}

	private static JLabel alignLabel(JLabel label) {
		label.setHorizontalAlignment(SwingConstants.LEADING);
		label.setVerticalAlignment(SwingConstants.CENTER);
		return label;
	}

	/**
	 * Static so that StatusEmbeddableView subclasses, including the one in the protection settings
	 * tab, can build rows the same way: a ':' separator cell, then the status label, then an
	 * optional button.
	 */
	static ControlRow createRow(JPanel panel, GridBagConstraints c, Action action, LabelInfo label) {
		addLabelCell(panel, c);
		return new ControlRow(panel, c, action, label);
	}

	private LinkRow createLinkRow(JPanel panel, GridBagConstraints c, Action action, LabelInfo label) {
		addLabelCell(panel, c);
		return new LinkRow(panel, c, action, label);
	}

	/**
	 * The changes to gridwidth, weightx and ipadx persist on the shared constraints, so every
	 * later cell added with them also gets zero horizontal weight and 10 pixels of internal
	 * horizontal padding until something resets them.
	 */
	private static void addLabelCell(JPanel panel, GridBagConstraints c) {
		UiUtils.nextColumn(c);
		c.gridwidth = 1;
		c.weightx = 0;

		c.ipadx = 10;
		JLabel label = alignLabel(new NamedLabel(":", DASHBOARD_FEATURE_SUFFIX));
		label.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(label, c);
	}

	private void addStatusView(JPanel panel, GridBagConstraints constraints) {
		ProtectionController sub = ((DashboardController) getController()).getProtectionController();
		// The anonymous subclass reuses this class's row builder and also ties the license
		// validity label's width to the status icon label's width.
		sub.addView(new StatusEmbeddableView(constraints, panel, sub) {
			@Override
			protected ControlRow createRow(JPanel panel, GridBagConstraints c, Action action, LabelInfo label) {
				return DashboardPanel.createRow(panel, c, action, label);
			}

			@Override
			protected void setIconAndTooltip(ImageIcon icon, String message) {
				super.setIconAndTooltip(icon, message);
				if (licensePanel != null) {
					// A listener is added on each call, and every resize of the icon label copies
					// its current width into the license panel.
					iconLabel.addComponentListener(new ComponentAdapter() {
						@Override
						public void componentResized(ComponentEvent e) {
							licensePanel.setLabelWidth(iconLabel.getWidth());
						}
					});
				}
			}
		});
	}

	@Override
	public void propertyChanged(String name, Object value) {
		// filterMode values must be FilterSettings.FilterMode instances; every other property is
		// passed to the superclass.
		if (name == "filterMode")
			updateFilterMode((FilterSettings.FilterMode) value);
		else
			super.propertyChanged(name, value);
	}

	private void addControls(JPanel panel, GridBagConstraints constraints) {
		FilterModeSettings filters = getFilterSettings();

		// add dashboard picture
		constraints.gridx = 0;
		// The picture occupies grid column 0 and spans six rows, sitting to the left of the filter
		// and feature rows; the empty border adds 15 pixels of space on its right.
		constraints.gridheight = 6;
		constraints.gridwidth = 1;
		layoutPicture(panel, constraints);
		pictureLabel.setBorder(UiUtils.createEmptyBorder(0, 0, 0, 15));

		// Clears any insets left on the shared constraints by the status view, which ran just
		// before this.
		constraints.insets = new Insets(0, 0, 0, 0);
		UiUtils.nextColumn(constraints);
		constraints.gridheight = 1;

		// "Browsing" setting name
		JLabel filtering = new NamedLabel(filters.getActiveView().getTitle(), TITLE_KEY);
		alignLabel(filtering);
		panel.add(filtering, constraints);

		// "Browsing" setting value
		filterModeLabel = createRow(panel, constraints, new DashboardController.DashboardAction(filters), DYNAMIC_FILTER_MODE).getLabel();
		UiUtils.nextRow(constraints);
		UiUtils.nextColumn(constraints);
		// The explanation spans three columns so that it can run under the separator, status and
		// button cells of the row above.
		constraints.gridwidth = 3;
		filterExplanation = (MessageLabel) alignLabel(new MessageLabel(DYNAMIC_FILTER_MODE));
		panel.add(filterExplanation, constraints);

		// "Advanced" setting name
		constraints.gridwidth = 1;
		UiUtils.nextRow(constraints);
		UiUtils.nextColumn(constraints);
		JLabel tips = new NamedLabel(messages.getString("menu.item.advanced.short"), TITLE_KEY);
		alignLabel(tips);
		panel.add(tips, constraints);

		// "Advanced" setting value
		browsersField = createSettingField(panel, constraints, getDownloadFeature(), TIME_DISABLED);
		timeField = createSettingField(panel, constraints, getBrowserFeature(), CUSTOM_LIST_DISABLED);
		appBlockingField = createSettingField(panel, constraints, getTimeSetting(), APP_BLOCKING_DISABLED);
		downloadBlockingField = createSettingField(panel, constraints, getCustomListFeature(), DOWNLOAD_BLOCKING_DISABLED);
	}

	private MessageLabel createSettingField(JPanel panel, GridBagConstraints constraints, ViewController feature, LabelInfo disabled) {
		constraints.gridwidth = 1;
		UiUtils.nextRow(constraints);
		UiUtils.nextColumn(constraints);
		// The row title comes from the feature's active view, so it follows whatever that view
		// reports as its title.
		NamedLabel label = new NamedLabel(feature.getActiveView().getTitle(), DASHBOARD_FEATURE_SUFFIX);
		alignLabel(label).setIcon(IconLoader.getCachedIcon("bullet_default"));
		label.setIconTextGap(15);
		label.setBorder(UiUtils.createEmptyBorder(0, 15, 0, 0));
		panel.add(label, constraints);

		return createRow(panel, constraints, new DashboardController.DashboardAction(feature), disabled).getLabel();
	}

	/**
	 * These accessors read the sub-controller from the controller on every call instead of caching
	 * it.
	 */
	private ApplicationBlockController getTimeSetting() {
		return ((DashboardController) getController()).getApplicationController();
	}

	private AdminNetPanel getCustomListFeature() {
		return ((DashboardController) getController()).getStatusController();
	}

	private DomainListFeature getBrowserFeature() {
		return ((DashboardController) getController()).getOverviewController();
	}

	private TimeFeatureBase getDownloadFeature() {
		return ((DashboardController) getController()).getTimeController();
	}

	private FilterModeSettings getFilterSettings() {
		return ((DashboardController) getController()).getFilterController();
	}

	private SecurityTabs getSecurityTabs() {
		return ((DashboardController) getController()).getReportController();
	}

	private com.ralmelix.settings.ui.LicensePanel getLicense() {
		return ((DashboardController) getController()).getPasswordController();
	}

	@Override
	public void setVisible(boolean aFlag) {
		super.setVisible(aFlag);
	}

	private JComponent createSpacerPanel() {
		return new JPanel();
	}

	/**
	 * Marker type with no methods, shared by ControlRow and LinkRow.
	 */
	private interface RowItem {
	}

	static class ControlRow implements RowItem {
		private MessageLabel label; // updated by status
		private JButton button; // control for action

		ControlRow(JPanel panel, GridBagConstraints c, Action action, LabelInfo status) {
			c.gridwidth = 1;
			c.gridheight = 1;
			// These values stay on the shared constraints after the row is built.
			c.anchor = GridBagConstraints.LINE_START;

			UiUtils.nextColumn(c);
			label = (MessageLabel) alignLabel(new MessageLabel(status));
			panel.add(label, c);

			// Without an action the row ends after the label, and getButton returns null.
			if (action == null)
				return;

			UiUtils.nextColumn(c);
			// The button is added with a copy, so its CENTER anchor and NONE fill do not leak into
			// the shared constraints used for later cells.
			GridBagConstraints c2 = (GridBagConstraints) c.clone();
			c2.anchor = GridBagConstraints.CENTER;
			c2.fill = GridBagConstraints.NONE;
			button = new ConfigureButton(action);
			panel.add(button, c2);
		}

		public MessageLabel getLabel() {
			return label;
		}

		public JButton getButton() {
			return button;
		}

		private static class ConfigureButton extends JButton {
			private ConfigureButton(Action action) {
				setName(".configure");
				setAction(action);
				if (MiscUtils.getJavaSpecVersion() > 15)
					setBorder(null);
			}

			/** Don't actually change the label of the settings button, show the text as tooltip. */
			@Override
			public void setText(String text) {
				setToolTipText(text);
			}
		}
	}

	private static class LinkRow implements RowItem {
		protected LinkLabel link;

		LinkRow(JPanel panel, GridBagConstraints c, Action action, LabelInfo label) {
			// Moves one column directly, after createLinkRow has already added the separator cell
			// through addLabelCell.
			c.gridx++;
			link = new LinkLabel(label.getName(), HtmlUtil.TextDecoration.underline.toString(), HtmlUtil.TextDecoration.none.toString());
			link.bindAction(action);
			panel.add(link, c);
		}

		public LinkLabel getLink() {
			return link;
		}
	}

	/**
	 * Places the protection status cells into a grid the caller already owns, using the caller's
	 * constraints, instead of building a panel of its own. getContent returns that same
	 * container.
	 */
	public abstract static class StatusEmbeddableView extends ProtectionWindow<ProtectionController> {
		/**
		 * This is the caller's own constraints object, not a copy, so every change made in
		 * getContent stays visible to the caller afterwards.
		 */
		private final GridBagConstraints constraints;
		private final JPanel containerPanel;
		private final ProtectionController protectionController;

		protected StatusEmbeddableView(GridBagConstraints constraints, JPanel containerPanel, ProtectionController protectionController) {
			this.constraints = constraints;
			this.containerPanel = containerPanel;
			this.protectionController = protectionController;
		}

		/**
		 * The cells go into the caller's grid; this view itself stays empty.
		 */
		@Override
		protected void buildLayout() {
			getContent();
		}

		@Override
		public JComponent getContent() {
			// c aliases the caller's constraints. The icon gets insets of top 15 and right 20,
			// spans two rows in column 0, and covers both the status row and the explanation row.
			GridBagConstraints c = constraints;
			c.insets = new Insets(15, 0, 0, 0);
			c.gridx = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.gridheight = 2;
			c.gridwidth = 1;
			c.insets.right += 20;
			c.anchor = GridBagConstraints.FIRST_LINE_START;

			iconLabel = alignLabel(new JLabel());
			iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
			containerPanel.add(iconLabel, c);
			// The view itself lives in the caller's panel (under the icon, which lays out no
			// children), so it gets no window of its own.
			iconLabel.add(this);
			// GridBagLayout stores a copy of the constraints, insets included, when a component is
			// added, so changing c here does not move the icon; the top inset of 15 remains for
			// the title and status row.
			c.insets.right = c.insets.right - 20;

			UiUtils.nextColumn(c);
			c.gridheight = 1;
			NamedLabel label = (NamedLabel) alignLabel(new NamedLabel(messages.getString("BrowserWindow.7"), TITLE_KEY));
			containerPanel.add(label, c);

			// With a null protectionController there is no toggle action, so no button is added and
			// toggleButton stays null.
			ControlRow row = createRow(containerPanel, c, protectionController == null ? null : protectionController.getToggleAction(), ENABLED_STATUS); // updated by status
			statusLabel = row.getLabel();
			toggleButton = row.getButton();

			// The explanation row drops the top inset, starts at column 1 and spans three columns;
			// its weighty of 1 is reset to 0 right after the add, so later cells do not receive
			// vertical weight.
			UiUtils.nextRow(c);
			c.insets = new Insets(0, 0, 0, 0);
			c.gridx = 1;
			c.gridwidth = 3;
			c.weighty = 1;
			explanationLabel = (MessageLabel) alignLabel(new MessageLabel(PROTECTED_EXPLANATION));
			containerPanel.add(explanationLabel, c);
			c.weighty = 0;
			return containerPanel;
		}

		protected abstract ControlRow createRow(JPanel panel, GridBagConstraints c, Action action, LabelInfo label);

		@Override
		protected LabelInfo getProtectedLabel() {
			return ENABLED_STATUS;
		}

		@Override
		protected LabelInfo getUnprotectedTempLabel() {
			return DISABLED_STATUS;
		}

		@Override
		protected LabelInfo getUnprotectedLabel() {
			return TEMPORARILY_DISABLED_STATUS;
		}

		public JFrame getMainFrame() {
			return mainFrame;
		}

		@Override
		protected void setIconAndTooltip(ImageIcon icon, String message) {
			// Both sides are scaled to about two thirds and truncated to whole pixels, so a 30 by
			// 30 icon becomes 20 by 20. icon must not be null.
			Image im = icon.getImage();
			Image scaledIm = im.getScaledInstance((int) (icon.getIconWidth() * 0.666666667f),
					(int) (icon.getIconHeight() * 0.666666667f), Image.SCALE_SMOOTH);
			ImageIcon newIcon = new ImageIcon(scaledIm);
			iconLabel.setIcon(newIcon);
			iconLabel.setToolTipText(message);
		}

		@Override
		public String toString() {
			return "Status embeddable view";
		}
	}

	/**
	 * An inner, non-static class, so that it can reach the enclosing panel's getSecurityTabs and
	 * getLicense.
	 */
	public class LicensePanel extends SerialFeature {
		public static final String LINK_NAME = "dashboard.license.moreInfo.link";
		private LinkLabel moreInfoLink;
		private MessageLabel validityLabel;
		public static final String STYLE_NAME = ".littleView";

		@Override
		protected void init(@NonNull RemoteSerialPanel controller) {
			super.init(controller);
			setName(STYLE_NAME);
		}

		@Override
		public JComponent getContent() {
			LayoutPanel panel = new LayoutPanel();

			// The action first runs the normal dashboard action for the security tabs, then
			// selects the license tab in the active view.
			Action action = new DashboardController.DashboardAction(getSecurityTabs()) {
				@Override
				public void actionPerformed(ActionEvent e) {
					super.actionPerformed(e);
					((AdvancedFeature) getSecurityTabs().getActiveView()).selectTab(getLicense());
				}
			};
			// The mnemonic is taken from the license view's default result.
			action.putValue(Action.MNEMONIC_KEY, ((SerialFeature) getLicense().getActiveView()).getDefaultResult());

			validityLabel = (MessageLabel) alignLabel(new MessageLabel(com.ralmelix.settings.ui.LicensePanel.validStatus));
			validityLabel.setHorizontalAlignment(SwingConstants.CENTER);
			// The text is cleared so this label shows only what update applies besides text.
			// setInfo repeats this on every change.
			validityLabel.setText("");
			// BEFORE_LINE_BEGINS places the validity label on the leading side, the side whose
			// width setLabelWidth adjusts.
			panel.add(validityLabel, BorderLayout.BEFORE_LINE_BEGINS);

			JPanel fieldsPanel = new LayoutPanel();
			productField = (MessageLabel) alignLabel(new MessageLabel(com.ralmelix.settings.ui.LicensePanel.validStatus));
			// Only the status text is wanted here, so the icon that the validStatus info would
			// supply is removed.
			productField.setIcon(null);

			fieldsPanel.add(productField, BorderLayout.PAGE_START);

			JPanel versionPanel = new LayoutPanel();
			versionPanel.setLayout(new BoxLayout(versionPanel, BoxLayout.PAGE_AXIS));

			versionField = (MessageLabel) alignLabel(new MessageLabel(RemoteSerialPanel.explanationKey));
			versionField.setBorder(UiUtils.createEmptyBorder(10, 0, 0, 0));
			versionPanel.add(versionField);

			moreInfoLink = (LinkLabel) alignLabel(new LinkLabel(
					messages.getString("Dashboard.License.details"), HtmlUtil.TextDecoration.underline.toString(), HtmlUtil.TextDecoration.none.toString()));
			moreInfoLink.setName(LINK_NAME);
			moreInfoLink.bindAction(action);
			versionPanel.add(moreInfoLink);

			fieldsPanel.add(versionPanel, BorderLayout.CENTER);
			panel.add(fieldsPanel, BorderLayout.CENTER);

			// The renew button is only created when the license reports that it is renewable;
			// otherwise actionButton is not assigned here.
			if (getLicense().isRenewable()) {
				JPanel actionPanel = new JPanel(new BorderLayout());
				actionButton = new JButton(getLicenseInfo().getRenewAction());
				actionPanel.add(actionButton, BorderLayout.PAGE_END);
				panel.add(actionPanel, BorderLayout.AFTER_LINE_ENDS);
			}

			return panel;
		}

		@Override
		protected JPanel createButtonPanel() {
			return null;
		}

		@SuppressWarnings("hiding")
		private com.ralmelix.settings.ui.LicensePanel getLicenseInfo() {
			return getLicense();

		}

		/**
		 * Keeps the label's current height and fixes both its maximum and preferred widths to w.
		 */
		private void setLabelWidth(int w) {
			Dimension size = new Dimension(w, validityLabel.getHeight());
			validityLabel.setMaximumSize(size);
			validityLabel.setPreferredSize(size);
		}

		@Override
		public void setInfo(@NonNull LabelInfo status, LabelInfo explanation, Date expirationDate) {
			validityLabel.update(status);
			validityLabel.setText("");
			super.setInfo(status, explanation, expirationDate);
			// The icon is cleared after super.setInfo, so the product field ends without an
			// icon whatever super applied.
			productField.setIcon(null);
		}

		public LinkLabel getMoreInfoLink() {
			return moreInfoLink;
		}
	}
}
