/*
 * Abstract editor view whose controller supplies save and cancel actions. Lazily built buttons
 * bound to those actions form a trailing footer, unless the controller asks for the default
 * footer. The controller's modified state, whether pushed through propertyChanged or pulled by
 * refreshModified, enables or disables both buttons together. When the window loses focus while
 * visible and no modal dialog is open, the save action runs. A nested text-input dialog accepts
 * its answer only when the pattern check passes.
 */
package com.ralmelix.ui2;

import app.annotation.NonNull;
import com.ralmelix.console.MenuFactory;
import com.ralmelix.settings.ui.ValidatingTextField;
import com.platform.home.data.db.HttpDatabase;
import com.app.swing.BaseDialog;
import com.app.swing.FormPanel;
import com.app.swing.LayoutPanel;
import com.app.swing.MessageDialog;
import com.b.util.StringUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.DefaultFormatter;

/**
 * Application editor combining text fields and actions
 */
public abstract class EditorPanel<C extends EditableController> extends BaseView<C> {
	/**
	 * Also used as the name of the probe label that getLabelColor reads its colour from.
	 */
	public static final String FIELD_SUFFIX = ".field";
	private JButton primaryButton;

	protected EditorPanel() {
		super();
	}

	/**
	 * Cached after the first getLabelColor call; later calls return this colour without creating
	 * another label.
	 */
	private static Color labelColor;

	/**
	 * @return the default label foreground
	 */
	public static Color getLabelColor() {
		if (labelColor == null) {
			JLabel label = new JLabel();
			label.setName(EditorPanel.FIELD_SUFFIX);
			labelColor = label.getForeground();
		}
		return labelColor;
	}

	/**
	 * @return the primary button
	 */
	protected JButton createPrimaryButton() {
		// The button is built from the save action, so its text and behaviour come from that
		// action.
		return new JButton(getController().getSaveAction());
	}

	/**
	 * @return the primary button
	 */
	public JButton getPrimaryButton() {
		// Returns null on every call while the controller has no save action. Once created, the
		// button starts disabled until setModified(true).
		if (this.primaryButton == null && getController().getSaveAction() != null) {
			this.primaryButton = createPrimaryButton();
			if (this.primaryButton != null)
				this.primaryButton.setEnabled(false);
		}
		return this.primaryButton;
	}

	@Override
	protected Window createWindow(@NonNull BaseView view) {
		Window window = super.createWindow(view);
		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowDeactivated(WindowEvent e) {
				// Skipped while a modal dialog is open, so showing one over this window does not
				// trigger an automatic save.
				if (isVisible() && !BaseView.isModalOpen()) {
					EditableController.SaveAction saveAction = getController().getSaveAction();
					if (saveAction != null)
						saveAction.actionPerformed(new ActionEvent(this, 0, "autoSaveWhenDeactivated"));
				}
			}
		});
		return window;
	}

	protected JButton createSecondaryButton() {
		return new JButton(getSecondaryAction());
	}


	public class ActionPanel extends DialogWrapper {
		protected ActionPanel(Dimension size, BaseView main, JFrame parent) {
			super(size, main, parent);
		}

		@Override
		protected void onOk() {
			super.onOk();
		}
		@Override
		protected JButton createExtraButton(Action action) {
			// A null action falls back to the base implementation.
			return action != null ? new JButton(action) : super.createExtraButton(action);
		}
	};

	public class ValidatingField extends ValidatingTextField {
		public ValidatingField(DefaultFormatter defaultFormatter, int columns) {
			super(defaultFormatter, columns);
		}
		@Override
		protected void processKeyEvent(KeyEvent e) {
			super.processKeyEvent(e);
			// Invalid input leaves the buttons as they are. Only a valid edit re-syncs them with
			// the controller's modified flag.
			if (isEditValid())
				EditorPanel.this.setModified(EditorPanel.this.getController().isModified());
		}
	}

	@Override
	protected BaseView<C>.DialogWrapper createDialog(@NonNull BaseView main, JFrame parent) {
		// The dialog takes this panel's minimum size.
		return new ActionPanel(getMinimumSize(), main, parent);
	}

	private EditableController.CancelAction getSecondaryAction() {
		return getController().getCancelAction();
	}

	/**
	 * @return the secondary button
	 */
	public JButton getSecondaryButton() {
		// Unlike the primary button, this one is not disabled when created.
		if (this.secondaryButton == null && getSecondaryAction() != null)
			this.secondaryButton = createSecondaryButton();
		return this.secondaryButton;
	}

	/**
	 * @return the footer component
	 */
	@Override
	protected JComponent getFooter() {
		return getController().usesDefaultFooter() ? super.getFooter() : createButtonPanel();
	}

	protected JPanel createButtonPanel() {
		// The secondary button is added before the primary one, so with trailing alignment the
		// primary button sits at the far end.
		JPanel bp = new LayoutPanel(new FlowLayout(FlowLayout.TRAILING));
		JButton a = getSecondaryButton();
		if (a != null)
			bp.add(a);
		a = getPrimaryButton();
		if (a != null)
			bp.add(a);
		return bp;
	}

	private JButton secondaryButton;

	/**
	 * Set the modified state of the panel
	 *
	 * @param modi <code>true<code> if the panel is modified,
	 *          <code>false<code> otherwise.
	 */
	public void setModified(boolean modi) {
		// A button that has not been created, or has no action, is skipped.
		if (this.primaryButton != null)
			this.primaryButton.setEnabled(modi);
		if (this.secondaryButton != null)
			this.secondaryButton.setEnabled(modi);
	}

	/**
	 * Pop up warning about unsaved changes
	 * 
	 * @return the user's answer to the confirmation
	 */
	public boolean confirmUnsavedChanges() {
		return MessageDialog.confirm("Confirmation", messages.getFormattedString("NGConsole.WarnUnsaved", getTitleText()), (JFrame) getWindow());
	}

	/**
	 * Show the save settings dialog
	 */
	public void showNewDialog() {
		MenuFactory.showSaveSettingsDialog((JFrame) getWindow());
	}

	/**
	 * Show the default settings error dialog
	 */
	public void showDialog() {
		MenuFactory.showDefaultSettingsError((JFrame) getWindow());
	}

	@Override
	public void propertyChanged(String action, Object state) {
		if ("modified".equals(action))
			setModified((Boolean) state);
		else
			super.propertyChanged(action, state);
	}

	/**
	 * Align the buttons with the controller's modified state
	 */
	public void refreshModified() {
		setModified(getController().isModified());
	}

	/**
	 * A text field dialog
	 */
	public class TextInputDialog extends BaseDialog {
		private String title, defaultText, label, errorTitle, errorMessage;
		/**
		 * The text field
		 */
		public JTextField textField;

		/**
		 * Create a new {@link BaseDialog}
		 * 
		 * @param titl
		 *          dialog title
		 * @param defaul
		 *          default answer
		 * @param label
		 *          prompt for the user
		 */
		public TextInputDialog(String titl, String defaul, String label, String errorTitl, String errorMessag) {
			// The fields are assigned before init, so overridden hooks such as createContent and
			// getTitle can read them.
			super(false);
			this.title = titl;
			this.defaultText = defaul;
			this.label = label;
			this.errorTitle = errorTitl;
			this.errorMessage = errorMessag;
			super.init();
		}

		@Override
		protected String getTitle() {
			// The base dialog is titled with the default text, and finish then sets the shown
			// title to title.
			return this.defaultText;
		}

		/**
		 * @param text
		 */
		public void setText(String text) {
			this.textField.setText(text);
		}

		@Override
		protected void finish() {
			this.dialog.setTitle(this.title);
			super.finish();
		}

		@Override
		protected JComponent createContent() {
			FormPanel fp = new FormPanel();
			// Besides updating the border, each validity change enables the dialog's default
			// button only while the edit is valid. If there is no default button, nothing more
			// happens.
			this.textField = fp.addField(this.label, new ValidatingTextField(createFormatter(), fp.getColumns()) {
				@Override
				public void updateBorder(boolean valid) {
					super.updateBorder(valid);
					JButton a = getRootPane().getDefaultButton();
					if (a != null)
						a.setEnabled(isEditValid());
				}
			});
			return fp;
		}
		/**
		 * @return the formatter to use for the text field
		 */
		public DefaultFormatter createFormatter() {
			return new DefaultFormatter();
		}
		@Override
		protected void onOk() {
			// The pattern only needs to match somewhere in the text, because find is used. On a
			// miss, an alert is shown and super.onOk is skipped, so the dialog stays open.
			if (!HttpDatabase.VALID_PARAMETER_PATTERN.matcher(this.textField.getText()).find())
				EditorPanel.this.alert(this.errorTitle, this.errorMessage);
			else
				super.onOk();
		}

		@Override
		protected void onCancel() {
			// After a cancel the field reads as empty text, which getText returns unchanged.
			setText(null);
			super.onCancel();
		}

		@Override
		protected void layoutContent() {
			super.layoutContent();
			// Focus is requested after layout, so typing goes straight into the field.
			this.textField.requestFocus();
		}

        /**
		 * @return the result string
		 */
        public String getText() {
        	String text = this.textField.getText();
			// Only non-empty text is trimmed. For example, "  abc " becomes "abc", "   " becomes
			// "", and an empty or null value is returned as is.
			return StringUtils.isNullOrEmpty(text) ? text : text.trim();
		}
	}

}
