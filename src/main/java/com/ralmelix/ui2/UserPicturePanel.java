package com.ralmelix.ui2;

import com.app.swing.HtmlLabel;
import com.app.swing.LayoutPanel;
import com.app.swing.LocaleSettings;
import com.app.swing.NamedLabel;
import com.app.swing.UiUtils;
import com.ralmelix.livemark.home.admin.UserRegistry;
import com.ralmelix.livemark.home.admin.net.ProfileEntity;
import com.ralmelix.livemark.home.admin.net.UserAccount;
import com.store.entity.Entity;
import com.store.platform.OperatingSystem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import app.annotation.NonNull;

import jni.com.garvivel.os.NativeUtils;

/**
 * Panel showing the user selector and the user picture.
 * <p>
 * Generics: {@code <C>} : panel controller
 */
public abstract class UserPicturePanel<C extends UserSelector> extends EditorPanel<C> {

	/**
	 * Component name of the user picture label
	 */
	public static final String PICTURE_SUFFIX = ".userPicture";
	/**
	 * The component for username selection
	 */
	private UserComboBox userCombo;
	/**
	 * The component in which to show the user picture
	 */
	protected JLabel pictureLabel;
	/**
	 * Icon shown in pictureLabel, its image is replaced by the user picture
	 */
	protected ImageIcon pictureIcon;
	/**
	 * Nesting depth of the user data updates
	 */
	protected int updateDepth;
	private static final String AVATAR_DEFAULT = "avatar_default";
	/**
	 * Loaded once at class load; its size is the target size for every user picture.
	 */
	public static final Image DEFAULT_AVATAR_IMAGE = messages.getImage(AVATAR_DEFAULT).getImage();

	/**
	 * Attribute key of the cache of scaled account pictures, keyed by login name
	 */
	private static final String ICONS_KEY = "com.garvivel.user-console.icons";

	/**
	 * @return the user name choice control
	 */
	public UserComboBox getUserCombo() {
		return userCombo;
	}


	/**
	 * Creates the user name row
	 */
	protected JPanel createUserRow() {
		final JPanel rp = new LayoutPanel(new FlowLayout(FlowLayout.LEADING));
		final JLabel nl = new NamedLabel(messages.getString("general.user"), ".field");
		rp.add(nl);
		nl.setDisplayedMnemonic(KeyEvent.VK_U);

		final UserSelector actions = getController();
		// The combo shares the controller's model, so panels on the same manager share one
		// selection.
		userCombo = new UserComboBox(actions.getComboModel());
		nl.setLabelFor(userCombo);
		userCombo.setEditable(false);
		rp.add(userCombo);
		return rp;
	}

	/**
	 * Adds the picture next to the explanation and the user row below it
	 */
	@Override
	protected JLabel addExplanation(JPanel panel, GridBagConstraints gbc) {
		final JLabel explanation = super.addExplanation(panel, gbc);
		final JPanel row = createUserRow();

		if (row != null) {
			// The picture goes in the next column, spanning four rows. Then the user row goes at
			// column 0, one row high, on the next row.
			gbc.gridx++;
			gbc.gridheight = 4;
			layoutPicture(panel, gbc);

			gbc.gridx = 0;
			gbc.gridheight = 1;
			gbc.gridy++;
			panel.add(row, gbc);
		}
		return explanation;
	}

	protected void layoutPicture(JPanel panel, GridBagConstraints gbc) {
		pictureIcon = createDefaultIcon();
		// Starts with the default avatar; updatePicture later swaps the image inside this same
		// icon.
		pictureLabel = createPictureLabel(pictureIcon, "");

		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.FIRST_LINE_END;
		panel.add(pictureLabel, gbc);
		// Fill is reset to BOTH because later components added with the same constraints rely on
		// it.
		gbc.fill = GridBagConstraints.BOTH;
	}

	public JLabel createPictureLabel(ImageIcon icon, String text) {
		final JLabel lab = new JLabel(text, icon, JLabel.CENTER);
		lab.setName(PICTURE_SUFFIX);
		lab.setVerticalAlignment(JLabel.TOP);
		lab.setVerticalTextPosition(JLabel.BOTTOM);
		lab.setHorizontalTextPosition(JLabel.CENTER);
		return lab;
	}

	protected ImageIcon createDefaultIcon() {
		return new ImageIcon(DEFAULT_AVATAR_IMAGE, "");
	}


	public JLabel getPictureLabel() {
		return pictureLabel;
	}

	/**
	 * Puts the explanatory label above the inherited footer
	 *
	 * @return the bottom component on the layout
	 */
	@Override
	protected JComponent getFooter() {
		final JPanel footer = new LayoutPanel();
		final JLabel expl = createExplainLabel();
		if (expl != null) footer.add(expl, BorderLayout.CENTER);
		// The inherited footer goes below the explanation; either one may be missing.
		final JComponent bomm = super.getFooter();
		if (bomm != null) footer.add(bomm, BorderLayout.PAGE_END);
		return footer;
	}

	/**
	 * creates a label to add at the bottom of the panel
	 *
	 * @return a label explaining what this panel is for
	 */
	protected JLabel createExplainLabel() {
		final String key;
		// Any family other than MacOS gets the Windows text.
		if (NativeUtils.getSystemFamily() == OperatingSystem.MacOS) key = "general.account.create.explains.macos";
		else key = "general.account.create.explains.windows";
		final String label = messages.getString(key) + messages.getString("general.account.create.advice");
		final HtmlLabel lbl = new HtmlLabel(label);
		lbl.setBorder(UiUtils.createEmptyBorder(5, 5, 5, 5));
		final Font font = getFont();
		// Two points smaller, e.g. a 13 point font gives 11.
		lbl.setFont(font.deriveFont(font.getSize() - 2.0f));
		lbl.setForeground(Color.gray);
		return lbl;
	}


	/**
	 * Overridden to bind the select action to the combo
	 * or unbind it when becoming invisible
	 *
	 * @param visible
	 */
	@Override
	public void setVisible(final boolean visible) {
		// Actions change before visibility, so a hidden panel keeps no listener on the combo.
		updateActions(visible);
		super.setVisible(visible);
	}

	protected void updateActions(boolean visible) {
		if (userCombo != null) {
			// setAction replaces the combo's previous action; removing it on hide drops the
			// listener.
			if (visible) userCombo.setAction(getController().getSelectAction());
			else
				// remove any reference to the action when becoming invisible
				userCombo.removeActionListener(getController().getSelectAction());
			// At most one action listener is allowed, except in screenshot mode.
			assert UiUtils.isScreenshotMode() || userCombo.getActionListeners().length < 2;
		} else {
			logger.warn("No user selector in {}", this);
		}
	}

	/**
	 * Gets the icon cache
	 */
	private Map<String, Image> getIconCache() {
		// The cache lives in the manager and is keyed by login, so a changed picture for the same
		// login is not reread.
		Map<String, Image> icons = (Map<String, Image>) getManager().getAttribute(ICONS_KEY);
		if (icons == null) {
			icons = new HashMap<String, Image>();
			getManager().setAttribute(ICONS_KEY, icons);
		}
		return icons;
	}

	/**
	 * Updates the shown picture and name for the passed user.
	 *
	 * @param user user data
	 */
	protected void updatePicture(UserAccount user) {
		if (pictureIcon != null) {
			final Map<String, Image> icons = getIconCache();
			// check if the icon had already been scaled for this user
			final String loginName = user.getLogin();
			Image picture = icons.get(loginName);
			if (picture == null) {
				final byte[] iconData = user.getRawData();
				if (iconData != null) {
					try {
						picture = ImageIO.read(new ByteArrayInputStream(iconData));
						// Scaled to the default avatar's size. A stream ImageIO cannot decode
						// gives null, so scaling throws, the exception is caught, and the default
						// is used.
						picture = picture.getScaledInstance(DEFAULT_AVATAR_IMAGE.getWidth(null), DEFAULT_AVATAR_IMAGE.getHeight(null), Image.SCALE_SMOOTH);
					} catch (Exception e) {
						logger.error("picture decoding failed", e);
					}
				}
				// Missing or undecodable pictures cache the default, so they are not decoded again
				// for that login.
				if (picture == null) picture = DEFAULT_AVATAR_IMAGE;
				icons.put(loginName, picture);
			}
			// The same icon object gets the new image; setting it again makes the label refresh.
			pictureIcon.setImage(picture);
			final String name = user.getDisplayName();
			pictureIcon.setDescription(name);
			pictureLabel.setIcon(pictureIcon);
			pictureLabel.setText(name);
			pictureLabel.setToolTipText(name);
		} else {
			logger.warn("No user picture icon for " + user);
		}
	}

	@Override
	public void propertyChanged(String name, Object data) {
		if (UserSelector.EDITED_DATA.equals(name)) {
			hideTitle((ProfileEntity) data);
		} else {
			super.propertyChanged(name, data);
		}
	}


	protected void hideTitle(@NonNull ProfileEntity data) {
		// Raised for the whole update, including combo events fired by setSelectedItem below.
		updateDepth++;
		final UserComboBox box = getUserCombo();
		UserAccount user;
		if (box != null) {
			user = getController().getProfileForUser(data);
			// Programmatic selection fires an action event for the selected user, to whom the
			// select action does not switch again.
			box.setSelectedItem(user);
			final Entity.Key key = data.getKey();
			if (UserRegistry.DEFAULT_LOGIN_KEY.equals(key)) {
				box.setToolTipText(messages.getString("general.default.userToolTip"));
			} else {
				box.setToolTipText(messages.getString("general.userToolTip"));
			}
		} else {
			// Without a combo, the default user's picture and name are shown.
			user = UserRegistry.DEFAULT_ACCOUNT;
		}
		updatePicture(user);
		updateDepth--;
	}

	public static class UserComboBox extends JComboBox {

		public static final String POPUP_VISIBLE = "popupVisible";

		public UserComboBox(ComboBoxModel mdl) {
			super(mdl);
			LocaleSettings.applyOrientation(this);
			setRenderer(new UserCellRenderer());
		}

		/**
		 * @return the currently selected profile at the time of the call
		 */
		public UserAccount getSelectedProfile() {
			return (UserAccount) getModel().getSelectedItem();
		}

		/**
		 * Renders a user's display name
		 *
		 */
		private class UserCellRenderer extends DefaultListCellRenderer {

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				final UserAccount user = (UserAccount) value;

				final Component ui = super.getListCellRendererComponent(list, user.getDisplayName(), index, isSelected, cellHasFocus);
				final boolean loaded = UserSelector.updatePicture(user);
				// Disabled accounts are drawn gray, enabled ones black.
				setForeground(loaded ? Color.BLACK : Color.GRAY);
				// Fires each time the last row is rendered, which can repeat on every repaint, not
				// just when the popup opens.
				if (index == list.getModel().getSize() - 1) {
					// notify once the last item has been rendered
					UserComboBox.this.firePropertyChange(POPUP_VISIBLE, false, true);
				}
				return ui;
			}
		}
	}
}
