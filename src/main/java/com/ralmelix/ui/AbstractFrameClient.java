/*
 * Ties a transaction client to one window that is created when first needed. showWindow builds the
 * window on its first call and hooks its open and close events. Opening reports readiness to the
 * listener. Closing shuts the connection, drops the window and reports the client stopped. Closing
 * the connection also destroys the window component, and server timeouts and refresh requests are
 * shown in the UI.
 */
package com.ralmelix.ui;

import com.ralmelix.ui2.ViewController;
import com.garvivel.console.ConsoleResources;
import com.app.client.console.ui.UiSupport;
import com.b.component.ComponentHandle;
import com.b.n.d.b.connection.Connection2;
import com.jalnedor.resources.ResourceManager;
import com.app.swing.MessageDialog;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Abstract client with a single frame.
 */
public abstract class AbstractFrameClient extends AbstractTransactionClient {

    //
    // Instance attributes
    //

    protected static final ResourceManager STRINGS = ConsoleResources.resources;

    /**
     * Null until showWindow first runs, and null again after closeWindow or clearWindow; a later
     * showWindow then builds a fresh window.
     */
    private ComponentHandle<? extends ViewController> windowHandle;

    //
    // Getters / Setters
    //

    public void showWindow()
    {
        // Creation and listener wiring happen once per handle, so repeated calls only start the
        // existing window again.
        if (windowHandle == null) {
            windowHandle = createWindow();
            Window window = windowHandle.getComponent().getActiveView().getOrCreateWindow();
            window.addWindowListener( new WindowAdapter()
            {
                @Override
                public void windowOpened( WindowEvent event)
                {
                    AbstractFrameClient.this.notifyReady();
                }

                @Override
                public void windowClosed( WindowEvent event)
                {
                    AbstractFrameClient.this.onWindowClosed();
                }
            });
        }
        startWindow();
    }

    protected void startWindow()
    {
        try {
          // Requires windowHandle to be set, as showWindow ensures. Start failures are logged, not
          // thrown.
          windowHandle.start();
        }
        catch (Exception exception) {
          logError( "Could not start "+windowHandle, exception);
        }
    }

    abstract protected ComponentHandle<? extends ViewController> createWindow();

    public boolean isWindowOpen()
    {
        return windowHandle != null && windowHandle.isStarted();
    }

    public JFrame getFrame()
    {
        // Returns null while no window exists, and onTimeout then passes null as the dialog owner.
        return windowHandle != null ? (JFrame) windowHandle.getComponent().getActiveView().getWindow() : null;
    }

    //
    // Transaction methods
    //

    @Override
    public void closeConnection()
    {
      super.closeConnection();

      if (windowHandle != null) {
        // Destroys the component but keeps the reference; only closeWindow or clearWindow set it
        // to null.
        windowHandle.destroy();
      }
    }

 
    //
    // Presence
    //

    public void setListener( ConnectionListener listener)
    {
      this.listener = listener;
    }

    protected void onWindowClosed()
    {
      closeWindow();
    }
    
    public boolean closeWindow()
    {
      if (windowHandle != null) {
    	  // The connection closes first, destroying the window component with it, and only then is
    	  // the handle dropped and the listener told the client stopped.
    	  closeConnection();
        windowHandle = null;
        if (listener != null)
          listener.onStopped( this);
      }
      return true;
    }

    public void clearWindow()
    {
      if (windowHandle != null) {
        // Unlike closeWindow, this forgets the window without closing the connection or notifying
        // the listener.
        windowHandle = null;
      }
    }

    //
    // Event handlers
    //

    @Override
    public void onTimeout( Connection2 connection1)
    {
      super.onTimeout( connection1);
      MessageDialog.showError( STRINGS.getString("NGDocument.0"), STRINGS.getString("NGDocument.1"), STRINGS.getString("general.ok"), getFrame());
    }

    @Override
    protected void onRefresh()
    {
      // UiSupport.refresh runs later on the Swing event thread, not on the caller's thread.
      SwingUtilities.invokeLater( new Runnable()
      {
        @Override
        public void run()
        {
          UiSupport.refresh();
        }
      });
    }

    @Override
    protected void setEnabledFlag( boolean flag)
    {
      // Enabling shows the window; disabling ends the whole process with status 0 instead of just
      // closing the window.
      if (flag)
        showWindow();
      else
        System.exit( 0);
    }

    protected void logError( String message, Throwable cause)
    {
      LOG.error( message, cause);
    }

}
