/*
 * Builds the main window: a column of toggle buttons, one per menu feature, a card area that shows
 * the chosen feature's view, a panel with the logo and the help and close links, and a progress
 * bar under the buttons. MenuPanel reads the controller's menu list, creates each button and adds
 * each feature view to the card area under its controller name. In doing so it fills the button
 * map that selectFeature and FeatureAction later read. Clicks and arrow keys go to
 * MenuController.showFeature, which decides whether to switch and then calls selectFeature to
 * update the buttons and cards. When the window is deactivated, it also calls checkBeforeStop on
 * the current editable feature.
 */
package com.ralmelix.ui;

import app.annotation.NonNull;
import app.annotation.Nullable;
import com.ralmelix.util.MiscUtils;
import com.ralmelix.ui2.BaseView;
import com.ralmelix.ui2.EditableController;
import com.ralmelix.ui2.ViewController;
import com.app.client.console.ui.UiSupport;
import com.b.component.Component2;
import com.app.swing.IconLoader;
import com.app.swing.LayoutPanel;
import com.app.swing.LinkLabel;
import com.app.swing.LocaleSettings;
import com.app.swing.UiUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * Main application window.
 */
public class MainWindow<C extends MenuController> extends BaseView<C> {

    //
    // Constants
    //

    public static final String WINDOW_SUFFIX = ".window";
    public static final String MENU_SUFFIX = ".menu";

    public static final String HEADER_NAME = "header";
    public static final String BANNER_LINK = "banner.link";

    /** Mnemonic associated with this view. */
    public static final int MNEMONIC_KEY = KeyEvent.VK_O;

    //
    // Instance attributes
    //

    /** Panel showing the active feature. */
    private CardPanel cardPanel;

    /** Mapping between features and buttons that select them. */
    private Map<ViewController, FeatureButton> featureButtons;

    /** Currently selected button. */
    private FeatureButton currentButton;

    /** Progress bar shown while waiting. */
    private JProgressBar progressBar;

    /** Minimum size of the window. */
    public static final Dimension MIN_SIZE = new Dimension( 800, 600);
    public static final Dimension PREFERRED_SIZE = new Dimension( 815, 600);
    /**
     * Loaded in init and drawn stretched over the whole component on every paint.
     */
    private Image backgroundImage;
    private BannerPanel bannerPanel;

    //
    // NComponent overrides
    //

    @Override
    public void init( @NonNull C controller)
    {
      super.init( controller);
      setName( WINDOW_SUFFIX);
      backgroundImage = IconLoader.getCachedIcon( "background_default").getImage();
    }
    
    @Override
    protected void paintComponent(@NonNull Graphics graphics)
    {
       super.paintComponent( graphics);

       // Only width and height of the bounds are used, so the image is drawn from the local origin
       // and stretched to fill, for example 800 by 600.
       Rectangle rect = this.getBounds();
       graphics.drawImage(this.backgroundImage, 0, 0, rect.width, rect.height, null);
    }

    @Override
    public int getDefaultResult()
    {
      // FeatureAction stores each feature view's getDefaultResult as its button mnemonic; for this
      // view that value is VK_O.
      return MNEMONIC_KEY;
    }

    @Override
    protected Window createWindow( @NonNull BaseView view)
    {
      Window window = super.createWindow( view);

      window.addWindowListener( new WindowAdapter()
      {
        @Override
        public void windowDeactivated(WindowEvent event)
        {
          // Opening a modal dialog also deactivates this window, and such deactivations are
          // ignored.
          if (!BaseView.isModalOpen()) {
            MenuController<?> menuController = (MenuController<?>) getController();
            ViewController activeFeature = menuController.getCurrentMenu().getFeature();

            if (activeFeature instanceof EditableController) {
          	  EditableController editableController = (EditableController)activeFeature;
          	  // Only features that have a save action are asked to checkBeforeStop; other features
          	  // are left alone.
          	  if (editableController.getSaveAction() != null) {
              editableController.checkBeforeStop();
          	  }
            }
          }
        }
      });
      UiUtils.centerOver( window, null);

      return window;
    }

    @Override
    @Nullable
    protected DialogWrapper createDialog( @NonNull BaseView view, JFrame parent)
    {
      // Dialogs of this view use MainWindowHelper, which has no button panel and is sized from
      // this view's minimum size.
      return new MainWindowHelper( this, getMinimumSize(), view, parent);
    }

    @Override
    protected void buildLayout()
    {
      // Must exist before getContent adds it and before MenuPanel adds feature views to its
      // content panel.
      cardPanel = new MainWindow.CardPanel();
      super.buildLayout();
    }
    
    //
    // BaseView methods
    //

    @Override
    public String getTitle()
    {
      return messages.getString( "NGAdminWindow.title");
    }

    @Override
    @NonNull
    public Dimension getMinimumSize()
    {
      return MIN_SIZE;
    }

    @Override
    @NonNull
    public Dimension getPreferredSize()
    {
      return PREFERRED_SIZE;
    }

    @Override
    @NonNull
    public JComponent getContent()
    {
      JPanel panel = new JPanel( new BorderLayout());
      panel.setName( ".main");

      panel.add( cardPanel, BorderLayout.CENTER);
      return panel;
    }

    @Override
    @NonNull
    protected JComponent getBeforeComponent()
    {
      JPanel menu = new JPanel( new BorderLayout());
      menu.setName( getName() + MENU_SUFFIX);
      menu.setBorder( UiUtils.createEmptyBorder( 5, 15, 0, 0));
      menu.add( new MenuPanel(), BorderLayout.CENTER);
      // The progress bar sits below the feature buttons and starts hidden.
      menu.add( createProgressPanel(), BorderLayout.PAGE_END);
      return menu;
    }

    @NonNull
    private JPanel createProgressPanel()
    {
      JPanel before = new LayoutPanel( new BorderLayout());
      progressBar = new JProgressBar();
      progressBar.setStringPainted( true);
      progressBar.setVisible( false);
      // Indeterminate, so the bar only shows activity; the painted string carries the message.
      progressBar.setIndeterminate(true);

      before.add( progressBar, BorderLayout.CENTER);
      return before;
    }

    @Override
    @NonNull
    protected JPanel createContentPanel()
    {
      JPanel after = new LayoutPanel();
      after.setName( HEADER_NAME);

      JLabel label = new JLabel( IconLoader.getCachedIcon( "applogo"));
      after.add( label, BorderLayout.LINE_START);

      JPanel helpBar = new JPanel( new BorderLayout());
      bannerPanel = createBanner();
      bannerPanel.setAlignmentY( 1.0f);
      helpBar.add( bannerPanel, BorderLayout.PAGE_END);

      after.add( helpBar, UiSupport.contentConstraint());

      return after;
    }


    public BannerPanel getBannerPanel()
    {
      return bannerPanel;
    }

    protected BannerPanel createBanner()
    {
      return new BannerPanel();
    }

    @Override
    public void changeState( String message)
    {
      showProgress( message);
    }

    @Override
    public void resetState()
    {
      hideProgress();
    }

    /**
     * Called by MenuController.showFeature once it has decided whether the switch happened. On the
     * first call, or when switchMenu is true, the target button is selected, the previous one
     * cleared and the target card shown. Otherwise the current feature stays, and the target
     * button, which a click may have just selected, is unselected again.
     */
    public void selectFeature( @NonNull ViewController controller, boolean switchMenu)
    {
      FeatureButton button = featureButtons.get( controller);

      boolean switchCard = (currentButton == null);
      // Updating current feature
      if (!switchCard) {
        switchCard = switchMenu;
        if (switchCard) {
          // Deselecting previous feature
          currentButton.setSelected( false);
        }
        else {
          // Current feature is preserved
          button.setSelected( false);
        }
      }

      if (switchCard) {
        currentButton = button;

        button.setSelected( true);

        cardPanel.showFeature( controller);
      }
      // Focus returns to the current button in both cases, so the arrow-key handling stays on it.
      currentButton.requestFocus();
    }
    
    private void openFeature( ViewController featureController)
    {
      ((MenuController<?>) getController()).showFeature( featureController);
    }
    
    public void showProgress( String message)
    {
    	// The given text is shown only in user mode outside screenshot mode; in every other case a
    	// generic waiting text is shown.
    	if ( MiscUtils.isUserMode() && !UiUtils.isScreenshotMode())
    		progressBar.setString(message);
    	else
    		progressBar.setString(messages.getString("general.waiting"));
      progressBar.setVisible( true);
    }
    
    public void hideProgress()
    {
      progressBar.setString( "");
      progressBar.setVisible( false);
    }
    
    public Map<ViewController, FeatureButton> getFeatureButtons(){
    	return featureButtons;
    }
    
    //
    // Types
    //

    private static class CardPanel extends LayoutPanel
    {
      JPanel contentPanel;
      private CardLayout cardLayout;

      private CardPanel()
      {
        // One card per feature, named by controller name; showFeature switches by that name, so
        // each feature needs its own name to be reachable.
        cardLayout = new CardLayout();
        contentPanel = new LayoutPanel( cardLayout);
        this.add( contentPanel, BorderLayout.CENTER);
      }
      
      public void showFeature( @NonNull ViewController controller)
      {
        String name = controller.getControllerName();
        cardLayout.show( contentPanel, name);
      }
    }

    //
    // Menu panel
    //

    private class MenuPanel extends JPanel
    {
      private MenuPanel()
      {
        setLayout( new BoxLayout( this, BoxLayout.PAGE_AXIS));
        
        // Creates the button map that selectFeature and FeatureAction read; the map exists only
        // once this panel has been constructed.
        MainWindow.this.featureButtons = new HashMap<ViewController, FeatureButton>();

        // Position group of the previous button, used to size the gap before the next one.
        MenuController.MenuPosition previous = null;
        final List<MenuController.MenuFeature> menus = ((MenuController<?>) MainWindow.this.getController()).getMenus();
        
        for ( int i = 0; i < menus.size(); i++)
        {
          MenuController.MenuFeature menuItem = (MenuController.MenuFeature) menus.get( i);
          ViewController controller = menuItem.getFeature();
          FeatureButton button = createButton( controller);
          
          // Each button gets its own listener, but every listener moves from the controller's
          // current menu, not from the button that has focus.
          button.addKeyListener(new KeyAdapter() {
        	  @Override
        	  public void keyPressed(@NonNull KeyEvent ev)
        	  {
        		  // Index of the current menu in the shared list. The moves below clamp at both
        		  // ends, so with four menus UP at index 0 reopens index 0, which showFeature
        		  // ignores because it is already the current feature.
        		  int currentMenu = menus.indexOf(((MenuController<?>) MainWindow.this.getController()).getCurrentMenu());
        		  switch (ev.getKeyCode())
        		  {
        		  // Select previous
        		  case KeyEvent.VK_LEFT :
        		  case KeyEvent.VK_UP :
        		  case KeyEvent.VK_PAGE_UP :
        			  if ( currentMenu > 0 )
        				  currentMenu--;
        			  openFeature(((MenuController.MenuFeature)menus.get( currentMenu )).getFeature());
        			  break;
        		
        		  // Select next
        		  case KeyEvent.VK_RIGHT :
        		  case KeyEvent.VK_DOWN :
        		  case KeyEvent.VK_PAGE_DOWN :
        			  if ( currentMenu + 1 < menus.size())
        				  currentMenu++;
        			  openFeature(((MenuController.MenuFeature)menus.get( currentMenu )).getFeature());        		  
        			  break;
        			  
        		  case KeyEvent.VK_HOME :
        			  // HOME and END jump to the first and last menu whatever the current one is.
        			  openFeature(((MenuController.MenuFeature)menus.get(0)).getFeature());
        			  break;
        		  case KeyEvent.VK_END :
        			  openFeature(((MenuController.MenuFeature)menus.get(menus.size() - 1)).getFeature()); 
        			  break;  
        		  default :
        			  
        		  }
        		  
        	  }
          });
           
          featureButtons.put( controller, button);

          // There is no gap before the first button; for positions HOME, FEATURE, FEATURE the gaps
          // are 20 then 10.
          if (previous != null) {
            // Smaller gap between buttons of the same position group
            add( Box.createVerticalStrut( menuItem.getPosition() == previous ? 10 : 20));
          }

          add( button);
          previous = menuItem.getPosition();
        }
      }

      @NonNull
      private FeatureButton createButton( @NonNull ViewController controller)
      {
        FeatureButton button = new FeatureButton( controller);

        // Add container to card panel
        BaseView container = controller.getActiveView();
        // The feature view becomes a card under its controller name, the same name
        // CardPanel.showFeature later looks up.
        cardPanel.contentPanel.add( container, controller.getControllerName());

        return button;
      }
    }

    //
    // Action handler
    //

    class FeatureAction extends AbstractAction
    {

        FeatureAction( ViewController controller)
        {
          BaseView view = controller.getActiveView();
          putValue( Action.NAME, view.getTitle());
          putValue( Action.SMALL_ICON, UiUtils.orientIcon( view.getIcon()));
          putValue( Action.SHORT_DESCRIPTION, view.getTitleText());
          // Inside this Action subtype, MNEMONIC_KEY resolves to the inherited Action.MNEMONIC_KEY
          // rather than MainWindow's int constant, so the button mnemonic becomes the view's
          // getDefaultResult.
          putValue( MNEMONIC_KEY, view.getDefaultResult());
        }

        @Override
        public void actionPerformed( @NonNull ActionEvent event)
        {
          ViewController controller = null;
          FeatureButton button = (FeatureButton) event.getSource();

          // Finds the controller by looking up the clicked button by identity among the map
          // values.
          for ( Map.Entry<ViewController, FeatureButton> entry : featureButtons.entrySet())
          {
            if (entry.getValue() == button) {
               controller = entry.getKey(); break;
            }
          }
          assert controller != null : "Should have found featureController matching " + button;
          ((AbstractButton) event.getSource()).setSelected(true);
          // The button was just marked selected; showFeature then keeps that selection or reverts
          // it through selectFeature when the switch is refused.
          openFeature(controller);
        }
    }

    //
    // Feature button
    //

    public class FeatureButton extends  JToggleButton
    {
        /**
         * A fixed 190 by 42 size, set as both preferred and maximum so BoxLayout does not stretch
         * the buttons to the column width.
         */
        final Dimension BUTTON_SIZE = new Dimension( 190, 42);

        public FeatureButton( @NonNull ViewController controller)
        {
          super( MainWindow.this.new FeatureAction( controller));
          LocaleSettings.applyOrientation( this);
          setHorizontalAlignment( SwingConstants.LEADING);
          setBorder( UiUtils.createEmptyBorder( 8, 0, 8, 10));
          setPreferredSize( BUTTON_SIZE);
          setMaximumSize( BUTTON_SIZE);
        }
    }

    public class BannerPanel extends LayoutPanel
    {

      public static final String BAR_SUFFIX = ".bar";
      
      protected JComponent helpLink;
      protected JComponent closeLink;


      public BannerPanel()
      {
        // Links flow to the trailing edge with 1 pixel between them.
        super( new FlowLayout( FlowLayout.TRAILING, 1, 0));
        setName( MainWindow.this.getName() + BAR_SUFFIX);

        helpLink = createHelpButton( new AbstractAction( BANNER_LINK, UiUtils.orientIcon( IconLoader.getCachedIcon( "iconhelp_default")))
        {
          @Override
          public void actionPerformed(ActionEvent event)
          {
            ((MenuController<?>) getController()).onHelp();
          }
        });
        this.add( helpLink);
        
        JLabel separator = new JLabel( IconLoader.getCachedIcon( "verticalbar_default"));
        this.add( separator);
        
        closeLink = createCloseButton( new AbstractAction( BANNER_LINK, IconLoader.getCachedIcon( "iconclose_default"))
        {
          @Override
          public void actionPerformed(ActionEvent event)
          {
             // Asks the component manager to stop this window's controller, which in
             // MenuController stops every feature first.
             getManager().stopComponent((Component2)getController());
          }
        });
   
        this.add( closeLink);

      }
    
      protected JComponent createCloseButton(  Action action)
      {
        return createLink( action, messages.getString( "general.close"));
      }
     
      @NonNull
      protected JComponent createHelpButton( Action action)
      {
        return createLink( action, messages.getString("general.help"));
      }

      private JComponent createLink( Action action, String text)
      {
        LinkLabel link = new LinkLabel( text, "text-decoration:none", "text-decoration:underline");
        LocaleSettings.applyOrientation( link);
        link.bindAction( action);
        return link;
      }
      
	  public JComponent getCloseButton() {
		return closeLink;
	  }      
    }
}
