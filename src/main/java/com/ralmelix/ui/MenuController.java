/*
 * Keeps the ordered list of menu features and the current one, and decides feature switches for
 * the main window. Subclasses fill the list in buildMenus, which create runs after the superclass
 * setup, and start shows the window and opens the dashboard feature. showFeature stops the current
 * feature before starting another, then tells MainWindow.selectFeature whether the switch
 * happened. stop stops the controller itself only after every feature has agreed to stop.
 */
package com.ralmelix.ui;

import app.annotation.Nullable;
import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.settings.ui.DashboardController;
import com.ralmelix.ui2.ViewController;
import com.b.component.Component2;
import com.b.component.ComponentManager;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

public abstract class MenuController<V extends MainWindow> extends ViewController<V> { 

    /**
     * Position group of each feature button within the menu.
     * Defines the spacing between two successive buttons.
     */
    public enum MenuPosition {

        HOME,
        FEATURE,
        BOTTOM
    }

    public static class MenuFeature {
        private ViewController feature;
        private MenuPosition position;

        public MenuFeature(ViewController feature, MenuPosition position) {
            this.feature = feature;
            this.position = position;
        }

        public ViewController getFeature() {
            return feature;
        }

        public MenuPosition getPosition() {
            return position;
        }
    }

    //
    // Instance attributes
    //

    /** Currently selected menu entry. */
    private MenuFeature currentMenu;

    /** Ordered collection of all features. */
    private final List<MenuFeature> menus = new ArrayList<MenuFeature>();

    public MenuFeature getCurrentMenu()
    {
	    return currentMenu;
    }


    protected void addMenu(@Nullable ViewController controller, MenuPosition position)
    {
	    // A null controller adds no entry, and so no button.
	    if (controller != null) {
	        MenuFeature menu = new MenuFeature(controller, position);
	        menus.add(menu);
	    }
    }

    protected List<MenuFeature> getMenus()
    {
	    return menus;
    }

    @Override
    public void onReply( AbstractTransactionClient client, final SppMessage request) 
    {
    	// Replies that reach this controller are only logged.
    	log.warn( "Should not have received directly " + request);
    }

    protected abstract void buildMenus();

    @Override
    public void create(ComponentManager manager)
    {
	    super.create(manager);
	    buildMenus();
    }

    public void showFeature( ViewController controller)
    {
	    final boolean isFirst = currentMenu == null;	    
	    // Can switch feature when called for the 1st time, or if the current feature stops
	    boolean switchMenu = isFirst;
	    if (!isFirst) {
	        // Nothing to do if target feature is the current one
	        if (currentMenu.getFeature() == controller) 
        		return;
	        
		    // Switch only if the current feature could be stopped
		    switchMenu = currentMenu.getFeature().getState().stop().getState() == Component2.ComponentState.STOPPED;
	    }

	    // When the current feature refuses to stop, nothing is started, and selectFeature gets
	    // false so the clicked button is unselected again.
	    if ( switchMenu) 	{
	        // Search by identity; a controller that is not in the menu leaves currentMenu
	        // unchanged, so after the first call the old entry is started again.
	        for ( MenuFeature menu : getMenus()) {
	            if (menu.getFeature() == controller) {
	                currentMenu = menu;
	                break;
	            }
	        }
	        assert currentMenu != null : "Should have found MenuFeature for " + controller;
	        try 
	        {
	            // Start failures are only logged, and the window still selects the feature.
	            currentMenu.getFeature().getState().start();
	        }
	        catch (Exception exception)
	        {
	            log.error("Could not start " + currentMenu, exception);
	        }
	    }
	    ((MainWindow) getActiveView()).selectFeature(controller, switchMenu);
    }

    protected void onHelp()
    {
    }

    /**
     * Shows the main window's progress bar while the activity runs.
     */
    public boolean isAllowed( String activity)
    {
        if (hasViews())
            getActiveView().showProgress( activity);
        // Always returns true, whether or not a view exists.
        return true;
    }

    /**
     * Hides the main window's progress bar.
     */
    public boolean isRestricted()
    {
        if (hasViews())
            getActiveView().hideProgress();
        return true;
    }

    @Override
    public void start()
    {
        super.start();
        // The window is made visible before pack. Then the dashboard opens as the first feature,
        // taking the first-call path in showFeature.
        Window window = ((MainWindow) getActiveView()).getWindow();
        window.setVisible(true);
        window.pack();

        showFeature((DashboardController) getManager().getComponent( DashboardController.class));
    }

    @Override
    public boolean stop()
    {		
        boolean stopped = true;
        // Stops features in menu order and halts at the first refusal; features already stopped
        // stay stopped.
        for (MenuFeature menu : menus)
	    {
            if (!menu.getFeature().stop()) 
            {
    	        stopped = false;
    	        break;
            }
        }

        if (stopped) 
        {
            // The controller itself stops only when every feature did.
            stopped = super.stop();
        }
	    return stopped;
    }
}
