/*
 * Lets the user pick applications to block for the current profile and lists them in a two-column
 * table. Three exchanges feed it: applicationLoader passes each reply to applyUserData, modeLoader
 * fetches once whether the server offers an application list, and listLoader loads that list.
 * addApplications opens either a list dialog built from the loaded list or a file dialog. Both
 * routes end in addBlockApp on the current profile, followed by a row-inserted event on
 * tableModel, and applyProfile reloads the table.
 */
package com.ralmelix.settings.ui;

import app.annotation.NonNull;
import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.exception.FormattedException;
import com.ralmelix.livemark.home.admin.net.BlockAppsSettings;
import com.ralmelix.livemark.home.admin.net.FileTag;
import com.ralmelix.livemark.home.admin.net.ScheduleSettings;
import com.ralmelix.ui2.EditableController;
import com.ralmelix.ui2.MessageSession;
import com.ralmelix.ui2.SaveCallback;
import com.b.component.ComponentManager;
import com.platform.home.console.apps.AppLocator;
import com.app.swing.UiUtils;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class ApplicationBlockController extends ToggleAction<BlockAppsSettings, AppKillerFeature> {
	/**
	 * Created during field initialization, before the constructor body, so if there is no current
	 * profile yet the table starts empty.
	 */
	private final ApplicationTableModel tableModel = new ApplicationTableModel(this);
	/**
	 * Null until listLoader answers, then a fresh list, which is empty when the server reported
	 * none.
	 */
	private List<FileTag> applications;
	/**
	 * Non-null only while the list dialog is open; setApplications touches it only then.
	 */
	private AppListDialog blockingDialog;
	private final Map<String, String> applicationGroups = new HashMap<String, String>();
	private AppLocator fileHelper;
	/**
	 * Every list reply is passed to applyUserData after the base handling.
	 */
	private final MessageSession.MessageExchange applicationLoader = addExchange(new MessageSession.MessageExchange(
			new SppMessage(getSelectionIndex(), 1)) {
		@Override
		public void onData(final Object data, final SaveCallback callback) {
			super.onData(data, callback);
			applyUserData((List) data);
		}
	});

	@Override
	protected int getSelectionIndex() {
		return 27;
	}

	/**
	 * Copies the reply into a new list. If the list dialog is open, an empty list ends it with
	 * OTHER, which makes showSelectionDialog fall back to the file dialog; otherwise the dialog
	 * gets the entries.
	 */
	private void setApplications(List<?> apps) {
		applications = new ArrayList<>();
		if (apps != null) {
			applications.addAll((Collection<? extends FileTag>) apps);
		}
		if (blockingDialog != null) {
			if (applications.isEmpty()) {
				blockingDialog.setResult(AppListDialog.DialogResult.OTHER);
			} else {
				blockingDialog.setApps(applications);
			}
		}
	}

	@Override
	protected Integer getResultCode() {
		return 2;
	}

	/**
	 * Lookups match the exact display name, so "Skype" maps to "group.chat" but "skype" finds
	 * nothing.
	 */
	public ApplicationBlockController() {
		BlockAppsSettings.register();

		applicationGroups.put("Firefox", "group.browsers");
		applicationGroups.put("Chrome", "group.browsers");
		applicationGroups.put("Opera", "group.browsers");
		applicationGroups.put("Safari", "group.browsers");
		applicationGroups.put("Internet Explorer", "group.browsers");
		applicationGroups.put("Thunderbird", "group.mail");
		applicationGroups.put("Outlook", "group.mail");
		applicationGroups.put("Mail", "group.mail");
		applicationGroups.put("eMule", "group.p2P");
		applicationGroups.put("iChat", "group.chat");
		applicationGroups.put("Skype", "group.chat");
		applicationGroups.put("Live Messenger", "group.chat");
		applicationGroups.put("Solitaire", "group.games");
	}

	@Override
	public void create(final ComponentManager manager) {
		super.create(manager);
		fileHelper = manager.getComponent(AppLocator.class);
	}

	/**
	 * The mode is requested only while dynamicMode is still null, so after modeLoader has
	 * answered, later refreshes skip it.
	 */
	@Override
	public void refresh() {
		super.refresh();
		applicationLoader.refresh();
		if (dynamicMode == null) {
			modeLoader.refresh();
		}
	}

	public ApplicationTableModel getTableModel() {
		return tableModel;
	}

	@Override
	protected EditableController<AppKillerFeature>.SaveAction createSaveAction() {
		return new EditableController<AppKillerFeature>.SaveAction() {
			@Override
			public void saveCompleted() {
				afterSave();
			}
		};
	}

	@Override
	public void applyProfile(final BlockAppsSettings item) {
		super.applyProfile(item);
		tableModel.reload();
	}

	/**
	 * removeItems returns the selection length, so any non-empty selection marks the settings
	 * modified.
	 */
	void removeRows(final int[] selectedRows) {
		int removed = tableModel.removeItems(selectedRows);
		if (removed > 0) {
			setModified(true);
		}
	}

	/**
	 * The group depends on the name alone and ignores path; a name outside the constructor's table
	 * gives null.
	 */
	private String findGroup(final String path, final String name) {
		String group = applicationGroups.get(name);
		if (group == null && getActiveView().isVisible()) {
			// applications without a known group stay ungrouped
		}
		return group;
	}

	/**
	 * fileHelper is set in create, so this must not run before it. A null entry means nothing was
	 * added, so there is no modified flag and no row event. The new row is the last index of the
	 * profile's list, e.g. size 5 gives row 4.
	 */
	public BlockAppsSettings.BlockAppEntry addApplicationFromFile(@NonNull final File file) {
		String path = fileHelper.getPath(file);
		String name = fileHelper.getName(file);
		BlockAppsSettings.BlockAppEntry entry = getCurrentProfile().addBlockApp(path, name, findGroup(path, name));
		if (entry != null) {
			setModified(true);
			int index = getCurrentProfile().getBlockApps().size() - 1;
			tableModel.fireTableRowsInserted(index, index);
		}
		return entry;
	}

	public BlockAppsSettings.BlockAppEntry addApplication(final FileTag item) {
		String path = item.getPath();
		String name = item.getName();
		BlockAppsSettings.BlockAppEntry entry = getCurrentProfile().addBlockApp(path, name, findGroup(path, name));
		if (entry != null) {
			File file = item.getFile();
			if (file != null) {
				// The icon is the file URI, with "?bg=" and the color value appended when the tag
				// has a color; a tag without a file leaves the icon unset.
				String iconPath = file.toURI().toString();
				if (item.getColor() != null) {
					iconPath += "?bg=" + item.getColorValue();
				}
				entry.setIcon(iconPath);
			}
			setModified(true);
			int index = getCurrentProfile().getBlockApps().size() - 1;
			tableModel.fireTableRowsInserted(index, index);
		}
		return entry;
	}

	/**
	 * dynamicMode is a Boolean, so both null (not yet known) and false open the file dialog; only
	 * true opens the list dialog.
	 */
	void addApplications(final AppKillerFeature view) {
		if (dynamicMode != null && dynamicMode) {
			showSelectionDialog(view);
		} else {
			showFileDialog(view);
		}
	}

	private void showSelectionDialog(final AppKillerFeature view) {
		// A loaded but empty list skips the list dialog and goes straight to the file dialog.
		if (applications == null || !applications.isEmpty()) {
			blockingDialog = new AppListDialog((Frame) view.getWindow(), true);
			if (applications == null) {
				// The reply comes back through listLoader and setApplications, which fills this
				// open dialog or ends it with OTHER.
				listLoader.refresh();
			} else {
				blockingDialog.setApps(applications);
			}
			blockingDialog.setVisible(true);
			switch (blockingDialog.getResult()) {
			case OK:
				boolean added = false;
				for (FileTag app : blockingDialog.getSelected()) {
					BlockAppsSettings.BlockAppEntry entry = addApplication(app);
					if (entry != null) {
						added = true;
					}
				}
				// The toggle is switched on only if at least one selected application was actually
				// added.
				if (added) {
					if (!isSelected()) {
						setSelected(true);
					}
					setModified(true);
				}
				break;
			case OTHER:
				showFileDialog(view);
				break;
			default:
				break;
			}
			blockingDialog.dispose();
			// Clearing the field keeps later list replies away from the disposed dialog.
			blockingDialog = null;
		} else {
			showFileDialog(view);
		}
	}

	void showFileDialog(final AppKillerFeature view) {
		String title = messages.getString("NGKillerFeature.7");
		FileDialog fileDialog = new FileDialog((Frame) view.getWindow(), title, FileDialog.LOAD);
		fileDialog.setDirectory(fileHelper.getDefaultFolder());
		fileDialog.setEnabled(true);
		fileHelper.configureDialog(fileDialog);
		UiUtils.centerOver(fileDialog, view.getWindow());
		fileDialog.setVisible(true);

		String filename = fileDialog.getFile();
		// getFile returns null when the dialog was closed without a choice; then nothing is added.
		if (filename != null) {
			File file = new File(fileDialog.getDirectory(), filename);

			BlockAppsSettings.BlockAppEntry entry = addApplicationFromFile(file);
			if (entry != null) {
				if (!isSelected()) {
					setSelected(true);
				}
				setModified(true);
			} else {
				view.showErrorMessage(messages.getString("NGKillerFeature.8"),
						messages.getFormattedString("NGKillerFeature.9a", file.getName()));
			}
		}
		fileDialog.dispose();
	}

	/**
	 * Column 0 holds the entry itself and column 1 its times, typed as ScheduleSettings so
	 * renderers can be chosen by column class.
	 */
	public static class ApplicationTableModel extends AbstractTableModel {
		private final ApplicationBlockController owner;
		private static final String[] COLUMN_NAMES = {
				messages.getString("NGKillerFeature.application"),
				messages.getString("NGKillerFeature.application.time") };

		private List<BlockAppsSettings.BlockAppEntry> items;

		ApplicationTableModel(final ApplicationBlockController owner) {
			this.owner = owner;

			reload();
		}

		public int size() {
			return items.size();
		}

		public BlockAppsSettings.BlockAppEntry getItem(final int i) {
			return items.get(i);
		}

		/**
		 * Sorts the caller's array in place, then removes from the highest index down so that
		 * pending indices do not shift: {4, 1} becomes {1, 4}, and row 4 is removed before row 1.
		 */
		public int removeItems(final int[] selection) {
			Arrays.sort(selection);
			for (int i = selection.length; i-- > 0;) {
				items.remove(selection[i]);
				fireTableRowsDeleted(selection[i], selection[i]);
			}
			return selection.length;
		}

		@Override
		public Class<?> getColumnClass(final int columnIndex) {
			return columnIndex == 0 ? BlockAppsSettings.BlockAppEntry.class : ScheduleSettings.class;
		}

		@Override
		public int getColumnCount() {
			return COLUMN_NAMES.length;
		}

		@Override
		public String getColumnName(final int column) {
			return COLUMN_NAMES[column];
		}

		@Override
		public int getRowCount() {
			return size();
		}

		@Override
		public Object getValueAt(final int rowIndex, final int columnIndex) {
			BlockAppsSettings.BlockAppEntry item = items.get(rowIndex);
			switch (columnIndex) {
			case 0:
				return item;
			case 1:
				return item.getTimes();
			default:
				throw new FormattedException("Unsupported column " + columnIndex
						+ " for application blocking table");
			}
		}

		public void reload() {
			// With no current profile the table shows an empty list; the full-data event makes
			// views re-read every row.
			items = owner.getCurrentProfile() != null
					? owner.getCurrentProfile().getBlockApps()
					: Collections.<BlockAppsSettings.BlockAppEntry>emptyList();
			fireTableDataChanged();
		}

		public boolean isEmpty() {
			return items.isEmpty();
		}
	}

	/**
	 * Null until modeLoader answers; after that, true only when the status was 1.
	 */
	Boolean dynamicMode;
	private final MessageExchange modeLoader = addExchange(new MessageExchange(new SppMessage(3, 11)) {
		@Override
		protected void onStatus(final Object status) {
			super.onStatus(status);
			dynamicMode = ((Integer) status).intValue() == 1;
		}
	});
	/**
	 * A status of 0 sets an empty list, which ends an open list dialog with OTHER.
	 */
	private final MessageExchange listLoader = addExchange(new MessageExchange(new SppMessage(getSelectionIndex(),
			3)) {
		@Override
		protected void onStatus(final Object status) {
			super.onStatus(status);
			if (((Integer) status).intValue() == 0) {
				setApplications(null);
			}
		}

		@Override
		public void onData(final Object data, final SaveCallback callback) {
			super.onData(data, callback);
			setApplications((List<?>) data);
		}
	});
}
