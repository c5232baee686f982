/*
 * Runs an admin server that listens on two consecutive ports read from component attributes.
 * Connections on the base port go to a ProfileFilterHandler and connections on the next port go to
 * the HelperServer component. create must run before start, because start reads its port and host
 * through the ComponentManager stored by create. Stopping closes both handlers before the base
 * server stops, and stop() turns a timeout into a false result.
 */
package com.b.home;

import app.annotation.NonNull;
import com.ralmelix.exception.FormattedException;
import com.ralmelix.livemark.home.admin.net.ProfileFilterHandler;
import com.b.component.Component2;
import com.b.component.ComponentManager;
import com.app.home.helper.HelperServer;
import com.net.socket.selector.AbstractServer;
import com.b.n.d.b.handler.ConnectionHandler;

import java.util.concurrent.TimeoutException;

public class AdminService extends AbstractServer implements Component2 {

    private ComponentManager componentManager;
    private ProfileFilterHandler adminHandler;
    private HelperServer adminServer;
    /**
     * Stays 0 until start reads the attribute, so getHandler called before start matches ports 0
     * and 1.
     */
    private int adminPort;

    public AdminService() throws ServerException {
    }

    /**
     * Requires HelperServer to be registered for adminServer to be non-null; stopServer tolerates it
     * being null.
     */
    @Override
    public void create( @NonNull ComponentManager componentManager ) {
        this.componentManager = componentManager;
        // The handler is built and registered here, so it exists before any port listens in start.
        this.adminHandler = new ProfileFilterHandler( componentManager);
        this.adminHandler.register();
        this.adminServer = componentManager.getComponent( HelperServer.class );
    }

    @Override
    public void destroy() {
    }

    @Override
    public void stopServer() throws TimeoutException {
        // Both null checks let stopServer run even if create never ran or no HelperServer was
        // registered.
        if( adminServer != null )
            adminServer.closeAll();
        if( adminHandler != null )
            adminHandler.closeAll();
        // The base server stops only after both handlers have closed their connections.
        super.stopServer();
    }

    @Override
    public ConnectionHandler getHandler( int port ) {
        // With an admin port of 8080, port 8080 gets adminHandler, 8081 gets adminServer, and any
        // other port gets null.
        if( port == adminPort )
            return adminHandler;
        else if( port == adminPort + 1 )
            return adminServer;
        else
            return null;
    }

    @Override
    public void start() {
        // Unboxing throws NullPointerException if the attribute is missing, and the cast fails if
        // it is not an Integer.
        adminPort = (Integer) componentManager.getAttribute( "garvivel.admin.port" );
        String host = (String) componentManager.getAttribute( "garvivel.admin.host" );

        try {
            // Both listeners are registered before super.start, so the selector knows both ports
            // when it begins.
            listen( host, adminPort );
            listen( host, adminPort+1 );
        } catch( ServerException e ) {
            throw new FormattedException( "error while registering services", e );
        }
        super.start();
    }

    /**
     * A timeout during stopServer is logged and reported as false instead of propagating.
     */
    @Override
    public boolean stop() {
        try {
            stopServer();
            return true;
        } catch( TimeoutException e ) {
            logger.error( "Error when destroying home server", e );
            return false;
        }
    }

    public HelperServer getAdminServer() {
        return adminServer;
    }
}
