/*
 * Builds a two-column editor for saved configurations. The local column has buttons to save the
 * current settings under a name or to reset them. The remote column lists configurations, with
 * load and delete buttons. The list model and the real work come from the controller; the panel
 * keeps button enablement in step with the list selection through refreshRemoteState.
 * Confirmations and success messages appear only while the panel is visible; otherwise they are
 * logged, and a confirmation then counts as declined.
 */
package com.ralmelix.settings.ui;

import com.ralmelix.livemark.home.admin.net.AccountDetails;
import com.ralmelix.ui2.EditorPanel;
import com.garvivel.console.ConsoleResources;
import com.app.swing.LayoutPanel;
import com.app.swing.LocaleSettings;
import com.app.swing.ScrollPane;
import com.b.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.text.ParseException;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.DefaultFormatter;

public class ConfigurationPanel<F extends ConfigurationPanel2>  extends EditorPanel<F> {

	public static final int panelId=83;
	private JList remoteList;
	private JButton remoteLoadButton;
	private JButton remoteDeleteButton;

	/**
	 * @return the remoteList
	 */
	public JList getRemoteList() {
		return remoteList;
	}

	/**
	 * The success messages for save, load and delete all take the configuration name as the format
	 * argument, and nothing is shown while the panel is hidden.
	 */
	public void showSaveSuccess(String name) {
		if (isVisible()) {
			showOkDialog(ConsoleResources.resources.getString("Configuration.save.desc"), messages.getFormattedString("Configuration.save.success",name),saveDialogKey).showModal();
		}
		else logger.warn("Cannot display save success dialog as parent is not visible: "+this);
	}

	private JButton saveLocalButton;

	private JButton resetButton;

	public void showDeleteSuccess(String name) {
		if (isVisible()) {
			showOkDialog(ConsoleResources.resources.getString("Configuration.delete"), messages.getFormattedString("Configuration.delete.success",name),deleteDialogKey).showModal();
		} else logger.warn("Cannot display deletion success dialog as parent is not visible: "+this);
	}

	public void showLoadSuccess(String name) {
		if (isVisible()) {
			showOkDialog(ConsoleResources.resources.getString("console.configuration.load"), messages.getFormattedString("Configuration.load.success",name),loadDialogKey).showModal();
		} else logger.warn("Cannot display load success dialog as parent is not visible: "+this);
	}

	/**
	 * Key passed to confirmAndFire for the load confirmation; deleteConfirmKey plays the same role
	 * for deletion.
	 */
	public static final String loadConfirmKey="loadConfirm";

	/**
	 * Returns false without asking when the panel is not visible, so RemoteLoadAction then skips
	 * updateName.
	 */
	private boolean confirmLoad() {
		if (isVisible()) return confirmAndFire(messages.getString("console.configuration.load"), messages.getString("Configuration.load.warning"),loadConfirmKey);
		else {
			logger.warn("Cannot display load confirm dialog as parent is not visible: "+this);
			return false;
		}
	}

	public static final String deleteConfirmKey="deleteConfirm";

	/**
	 * As in confirmLoad, a hidden panel counts as a refusal.
	 */
	public boolean confirmDelete() {
		if (isVisible()) return confirmAndFire(ConsoleResources.resources.getString("Configuration.delete"), ConsoleResources.resources.getString("Configuration.delete.conform"),deleteConfirmKey);
		else {
			logger.warn("Cannot display load success dialog as parent is not visible: "+this);
			return false;
		}
	}


	@Override
	public int getDefaultResult() {
		return panelId;
	}

	@Override
	public String getTitle() {
		return messages.getString("console.configuration");
	}

	@Override
	protected String getExplanation() {
		return messages.getString("Configuration.explain");
	}

	@Override
	public JComponent getContent() {
		// One row of two equal columns with 20 pixel gaps; the orientation is applied before the
		// columns are added.
		JPanel panel =new LayoutPanel(new GridLayout(1,2,20,20));
		LocaleSettings.applyOrientation(panel);
		panel.add(buildLocalPanel());
		panel.add(buildRemotePanel());
		return panel;
	}

	private Component buildLocalPanel() {
		JPanel panel=new LayoutPanel();
		// Stacks the buttons vertically between 10 pixel struts, and an X alignment of .5 centers
		// each button.
		panel.setLayout(new BoxLayout(panel,BoxLayout.PAGE_AXIS));
		panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(getLabelColor()),' '+messages.getString("Configuration.local")+' '));

		AbstractAction saveAction = new AbstractAction(messages.getString("console.configuration.save")) {

			{
				putValue(Action.SHORT_DESCRIPTION, messages.getString("Configuration.save.tip"));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				AccountDetails account = getController().getSelected();
				// Pre-fills the dialog with the selected account's name. A missing selection, or
				// the name default, gives an empty field instead, since the formatter rejects
				// default.
				String name=account != null && !account.getName().equals("default") ? account.getName() : "";
				SaveDialog dialog = openSaveDialog(name);
				dialog.show(true);
				String newName = dialog.getText();
				// A null or empty name saves nothing.
				if (!StringUtils.isNullOrEmpty(newName)) getController().saveConfiguration(newName);

			}
		};
		saveLocalButton = new JButton(saveAction);
		saveLocalButton.setAlignmentX(.5f);
		panel.add(Box.createVerticalStrut(10));
		panel.add(saveLocalButton);
		panel.add(Box.createVerticalStrut(10));
		// Reset reuses the load path: it sets the controller selection to -1 instead of reading
		// the list, then asks for load confirmation and calls updateName.
		RemoteLoadAction resetAction = new RemoteLoadAction(messages.getString("Configuration.reset"), messages.getString("Configuration.reset.tip")) {
			@Override
			protected void beforeAction() {
				getController().selectIndex(-1);
			}
		};
		resetButton = new JButton(resetAction );
		resetButton.setAlignmentX(.5f);
		panel.add(resetButton);
		return panel;
	}

	public JButton getSaveLocalButton() {
		return saveLocalButton;
	}

	public JButton getResetButton() {
		return resetButton;
	}

	public class SaveDialog extends TextInputDialog {

		/**
		 * Built once by createFormatter and returned on every later call.
		 */
		private DefaultFormatter formatter;

		public SaveDialog() {
			super(messages.getString("console.configuration.save"),messages.getString("Configuration.save.enterName"),messages.getString("Configuration.name"),messages.getString("Configuration.name.invalid"),messages.getString("Configuration.name.allowed.chars"));
		}

		@Override
		public JComponent createContent() {
			return super.createContent();
		}

		@Override
		public DefaultFormatter createFormatter() {
			if (formatter==null) {
				formatter = new DefaultFormatter() {
					// Accepts 1 to 255 characters drawn from letters (including the listed
					// accented ones), digits, spaces and _ @ , . + -. The lookahead rejects the
					// whole name default in any letter case. For example, Home 2 passes, while
					// DEFAULT and a/b fail.
					public final Pattern namePattern = Pattern.compile("^(?!default$)([A-Za-zàâäéèêëîïöôùûüç_ @,\\.\\+\\-0-9]){1,255}$",Pattern.CASE_INSENSITIVE);
 					@Override
					public Object stringToValue(String s) throws ParseException {
						// Input is trimmed first, so " home " is accepted and returned as home; a
						// failure throws ParseException at offset 0.
						s=s.trim();
						if (namePattern.matcher(s).find()) return s;
						throw new ParseException(s,0);
					}
				};
			}
			return formatter;
		}
	}

	private SaveDialog saveDialog;


	/**
	 * Overwrites whatever text the shared dialog kept from its previous use.
	 */
	protected SaveDialog openSaveDialog(String string) {
		SaveDialog dialog = getSaveDialog();
		dialog.setText(string);
		return dialog;
	}

	/**
	 * Created lazily and shared; openSaveDialog sets its text on every call.
	 */
	public SaveDialog getSaveDialog() {
		if (saveDialog==null)
			saveDialog=new SaveDialog();
		return saveDialog;
	}

	private JPanel buildRemotePanel() {
		JPanel panel=new LayoutPanel();
		panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(getLabelColor()),' '+messages.getString("Configuration.remote")+' '));

		// Load and delete start disabled; only refreshRemoteState enables them, once the list has
		// a selection.
		RemoteLoadAction loadAction = new RemoteLoadAction();
		remoteLoadButton =new JButton(loadAction);
		remoteLoadButton.setEnabled(false);
		panel.add(remoteLoadButton, BorderLayout.PAGE_START);

		remoteList = new JList(getController().getListModel());
		// Single selection keeps one index for the controller, and every selection change re-runs
		// refreshRemoteState.
		remoteList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		remoteList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				refreshRemoteState();
			}
		});
		panel.add(new ScrollPane(remoteList), BorderLayout.CENTER);
		AbstractAction deleteAction = new AbstractAction(messages.getString("Configuration.delete")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				getController().deleteIfConfirmed();
			}
		};
		remoteDeleteButton = new JButton(deleteAction);
		remoteDeleteButton.setEnabled(false);
		panel.add(remoteDeleteButton, BorderLayout.PAGE_END);
		return panel;
	}

	public JButton getRemoteLoadButton() {
		return remoteLoadButton;
	}

	public JButton getRemoteDeleteButton() {
		return remoteDeleteButton;
	}

	/**
	 * Pulls the selection back into range when the list has shrunk under it: with 3 items and
	 * index 3 still selected, index becomes 2 and is reselected. The controller is then told the
	 * index. Load is enabled for any index of 0 or more, and delete also needs the controller to
	 * report a selection.
	 */
	protected void refreshRemoteState() {
		int index = remoteList.getSelectedIndex();
		int size = remoteList.getModel().getSize();
		if (index >= size) {
			index=size-1;
			remoteList.setSelectedIndex(index);
		}
		getController().selectIndex(index);
		remoteLoadButton.setEnabled(index >= 0);
		remoteDeleteButton.setEnabled(index >= 0 && getController().hasSelection());
	}

	/**
	 * Keys handed to showOkDialog for the load, save and delete success messages.
	 */
	public static final String loadDialogKey="loadDialog";
	public static final String saveDialogKey="saveDialog";
	public static final String deleteDialogKey="deleteDialog";

	/**
	 * Loads the selected remote configuration after confirmation; subclasses override only
	 * beforeAction, as the reset button does.
	 */
	class RemoteLoadAction extends AbstractAction {
		private RemoteLoadAction() {
			this(messages.getString("console.configuration.load"));
		}
		private RemoteLoadAction(String name) {
			super(name);
		}
		RemoteLoadAction(String name, String description) {
			this(name);
			putValue(Action.SHORT_DESCRIPTION, description);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// beforeAction runs before the confirmation, so the controller's selection matches the
			// list when updateName is called.
			beforeAction();
			if (confirmLoad()) {
				getController().updateName();
			}
		}

		/**
		 * The default step syncs the controller with the list's current, range-checked selection.
		 */
		protected void beforeAction() {
			refreshRemoteState();
		}
	}
}
