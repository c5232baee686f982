package com.ralmelix.browser.protection.ui;

import com.ralmelix.ui2.BaseView;
import com.app.swing.HtmlLabel;
import com.app.swing.HtmlUtil;
import com.app.swing.IconLoader;
import com.app.swing.LayoutPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class AboutPanel extends BaseView<ProtectionStatusPresenter>
{
	public AboutPanel()
    {
        setModal(true);
    }

	/**
	 * Preferred and minimum size both return DIALOG_SIZE, so the dialog is packed to 450×190.
	 */
	@Override
	public Dimension getPreferredSize()
	{
		return getMinimumSize();
	}

	@Override
	public Dimension getMinimumSize()
	{
		return DIALOG_SIZE;
	}

	@Override
	public String getTitle()
	{
		return messages.getString("BrowserWindow.14");
	}

	@Override
	public String getTitleText()
	{
		return messages.getString("BrowserWindow.14");
	}

	@Override
	protected void init(ProtectionStatusPresenter presenterView)
	{
		super.init(presenterView);
		setName(null);
	}

        @Override
	protected JComponent createContentPanel()
	{
		JPanel aboutDialog = new LayoutPanel();

        // When the cached icon could not be loaded, no label is added and the panel stays empty.
        if ( aboutIcon != null)
        {
            aboutDialog.add(new JLabel(aboutIcon, SwingConstants.TRAILING), BorderLayout.LINE_END);
        }

		return aboutDialog;
	}

	@Override
	public JComponent getContent()
	{
		// The icon and the version text are laid out by createContentPanel and getFooter.
		return new LayoutPanel();
	}

	@Override
	public JComponent getFooter()
	{
		String version = messages.getString("BrowserWindow.2") + getController().getStatus() + HtmlUtil.lineBreak() + messages.getString("product.copyright");
		JComponent versionLabel = new HtmlLabel(version, HtmlUtil.TextAlign.center);
		return versionLabel;
	}

	private ImageIcon aboutIcon = IconLoader.getCachedIcon("about");

	private static final Dimension DIALOG_SIZE = new Dimension(450, 190);
}
