package com.ralmelix.settings.ui;

import java.awt.Component;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.ralmelix.ui2.BaseView;
import com.ralmelix.ui2.ViewController;
import com.b.component.Component2.ComponentState;
import com.app.swing.LocaleSettings;

/**
 * Shows the views of the controller as tabs and starts the feature of the selected tab.
 */
public abstract class FeatureTabs<C extends ViewContainer<?>> extends TypedSettingsBase<C> {

	protected JTabbedPane tabs;
	FeatureTabs.TabChangeListener tabListener;

	/**
	 * The view's component must already be a tab, which only happens after createComponent has
	 * run.
	 */
	public void selectTab( ViewController feature ) {
		tabs.setSelectedComponent( feature.getActiveView() );
	}

	public JTabbedPane getTabs() {
		return tabs;
	}

	/**
	 * This method creates a GUI component that will be used to display the underlying view. This
	 * should not be a view itself.
	 * 
	 * @return A GUI component to be displayed in an application console.
	 */
	@Override
	public JComponent getContent() {
		tabs = new JTabbedPane();
		LocaleSettings.applyOrientation( tabs );
		int count = 0;
		for ( ViewController feature : getController().getControllers() ) {
			BaseView view = feature.getActiveView();
			view.setName( feature.getControllerName() );
			tabs.addTab( view.getTitle(), view );
			// The mnemonic index is the tab just added, so count must go up once per addTab. The
			// view's getDefaultResult value is used as the mnemonic key code.
			tabs.setMnemonicAt( count++, view.getDefaultResult() );
		}
		tabs.addChangeListener( tabListener = new TabChangeListener() );
		return tabs;
	}

	@Override
	public void setVisible( boolean visible ) {
		boolean wasVisible = isVisible();
		super.setVisible( visible );
		if ( !wasVisible && visible ) {
			// Forgets the last started feature so that the selected tab's feature is started again
			// each time the tabs become visible, even if the same tab is still selected.
			tabListener.currentFeature = null;
			tabListener.activate();
		}
	}

	protected void startFeature( ViewController feature ) {
		feature.getState().start();
	}

	class TabChangeListener implements ChangeListener {

		private ViewController currentFeature;

		@Override
		public void stateChanged( ChangeEvent e ) {
			activate();
		}

		public boolean activate() {
			boolean selectionAllowed = true;
			Component selectedComponent = tabs.getSelectedComponent();
			if ( selectedComponent instanceof BaseView ) {
				ViewController newFeature = ( (BaseView)selectedComponent ).getController();
				if ( newFeature != currentFeature ) {
					// A different feature is only started once the current one stops. Otherwise
					// nothing starts and false is returned.
					if ( selectionAllowed = canSwitch() ) {
						try {
							startFeature( newFeature );
							// Set only after start succeeds. If start throws, the error is logged
							// and the next activation tries the same feature again.
							currentFeature = newFeature;
						}
						catch ( Exception e ) {
							getController().handleExceptionDetail( "Could not start " + newFeature, e );
						}
					}
				}
			}
			return selectionAllowed;
		}

		public boolean canSwitch() {
			return currentFeature == null || currentFeature.getState().stop() //
				.getState() == ComponentState.STOPPED;
		}
	}

}
