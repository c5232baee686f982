/*
 * Serves admin-connection requests for a preferences service, answering queries and edits of
 * profiles, filters, keys, maps and update settings. handleMessage switches on the message type
 * and hands each type to a private handler, which in turn switches on the subtype. Each handler
 * decodes the body through decodeBody, calls the shared service, then answers with sendReply,
 * sendReplyRaw or sendRaw. Unknown subtypes go to handleUnknownMessage, and unknown types, control
 * subtypes and gestalt keys go to the base class. Between registerListeners and
 * unregisterListeners, a notification observer pushes profile-load events to connected clients.
 */
package com.ralmelix.livemark.home.admin.net;

import com.ralmelix.admin.net.AdminConnection;
import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.serial.Unmarshaller;
import com.ralmelix.notification.Notification;
import com.ralmelix.notification.NotificationCenter;
import com.ralmelix.livemark.home.admin.UserRegistry;
import com.b.component.ComponentManager;
import com.store.entity.DynamicObject;
import com.store.entity.Entity;
import com.garvivel.home.HomeUtils;
import com.garvivel.product.edition.EditionNotifier;
import com.garvivel.product.edition.UpdatePreferences;
import com.app.client.product.update.UpdateMode;
import com.b.util.Version;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileFilterHandler extends EditionNotifier<UpdatePreferences>
{
	/**
	 * Kept beside the base class's copy so that handleSubmitProfiles can look up the UserRegistry
	 * component.
	 */
	protected final ComponentManager connector;

	/**
	 * Forwards the notification's user info to onProfilesLoaded; it is added in registerListeners
	 * and removed in unregisterListeners.
	 */
	private final NotificationCenter.Observer profilesListener = new NotificationCenter.Observer()
	{
		@Override
		public void onNotification( Notification notification )
		{
			onProfilesLoaded( notification.getUserInfo() );
		}
	};

	public ProfileFilterHandler( ComponentManager connector )
	{
		super( connector );
		this.connector = connector;
	}

	/**
	 * Builds a two-element list with the profile at index 0 and the entries at index 1.
	 * handleGetAllMap passes a null profile, so clients receive [null, entries].
	 */
	public static List<Object> packArgs( Map<Entity.Key, ?> entries, DynamicObject profile )
	{
		List<Object> result = new ArrayList<Object>( 2 );
		result.add( profile );
		result.add( entries );
		return result;
	}

	@Override
	protected void sendSafely( AdminConnection connection, SppMessage message )
	{
		// Checking the level first means describeMessage and the string concatenation run only
		// when trace output will actually be written.
		if( LOG.isTraceEnabled() )
		{
			LOG.trace( "Send " + MessageDescriber.describeMessage( message ) );
		}
		super.sendSafely( connection, message );
	}

	@Override
	protected void handleMessage( AdminConnection connection, SppMessage message ) throws IOException
	{
		if( LOG.isTraceEnabled() )
		{
			LOG.trace( MessageDescriber.describeMessage( message ) );
		}
		// Each type number selects one handler, and a type with no case here falls through to the
		// base class's handling.
		switch( message.getMessageType() )
		{
			case 20:
				handleSessionControl( connection, message );
				break;
			case 23:
				handleUpdateCommand( connection, message );
				break;
			case 19:
				handleInterfaceQuery( connection, message );
				break;
			case 5:
				handleMapQuery( connection, message );
				break;
			case 21:
				handleNameQuery( connection, message );
				break;
			case 22:
				handleGetStatus( connection, message );
				break;
			case 29:
				handleStringQuery( connection, message );
				break;
			case 25:
				handleSubmitProfiles( connection, message );
				break;
			case 27:
				handleSetProfiles( connection, message );
				break;
			case 24:
				handleFilterQuery( connection, message );
				break;
			case 26:
				handleRefresh( connection, message );
				break;
			case 28:
				handleSetFilter( connection, message );
				break;
			default:
				super.handleMessage( connection, message );
		}
	}

	// Every reply carries the current version instead of the given payload.
	@Override
	protected void sendReply( AdminConnection connection, SppMessage request, byte[] extra )
	{
		Version version = service.getCurrentLicense().getVersion();
		super.sendReply( connection, request, version != null ? version.toBytes() : null );
	}

	@Override
	protected void handleControl( AdminConnection connection, SppMessage message )
	{
		// Only subtype 30 is handled here, by setting the console-checked flag; all other control
		// subtypes are left to the base class.
		switch( message.getSubtype() )
		{
			case 30:
				HomeUtils.setConsoleChecked( true );
				break;
			default:
				super.handleControl( connection, message );
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected <T> T decodeBody( SppMessage message ) throws IOException
	{
		// A message without a body decodes to null rather than throwing. Because the cast to T is
		// unchecked, a body of the wrong type only fails at the caller's assignment, as a
		// ClassCastException.
		byte[] bytes = message.getBody();
		Object result = null;
		if( bytes != null )
		{
			result = new Unmarshaller( bytes ).readObject();
		}
		return (T) result;
	}

	private void handleSetProfiles( AdminConnection connection, SppMessage message ) throws IOException
	{
		switch( message.getSubtype() )
		{
			case 1:
				// Subtype 1 sends the profiles as a raw message of type 27, subtype 1, with 0 in
				// the status position. Subtype 2 replaces the profiles with the decoded map.
				List profiles = ( (UpdatePreferences) service ).getProfiles();
				byte[] profilesBytes = serialize( profiles );
				sendRaw( connection, message.getTransactionId(), 27, 1, 0, profilesBytes );
				break;
			case 2:
				Map newProfiles = (Map) decodeBody( message );
				( (UpdatePreferences) service ).setProfiles( newProfiles );
				sendReply( connection, message, boolToInt( true ) );
				break;
			case 3:
				Collection<?> apps = HomeUtils.getInstalledApplications();
				// A null or empty application collection gets a false reply with no payload;
				// otherwise the serialized collection goes with a true status.
				if( apps == null || apps.isEmpty() )
				{
					sendReply( connection, message, boolToInt( false ) );
				}
				else
				{
					byte[] appBytes = serialize( apps );
					sendReplyRaw( connection, message, boolToInt( true ), appBytes );
				}
				break;
			default:
				handleUnknownMessage( message );
		}
	}

	private void handleSetFilter( AdminConnection connection, SppMessage message ) throws IOException
	{
		switch( message.getSubtype() )
		{
			case 1:
				List<Object> filter = ( (UpdatePreferences) service ).getFilter();
				byte[] filterBytes = serialize( filter );
				// Unlike the profiles read, this raw reply carries boolToInt(true) in the status
				// position along with the serialized filter.
				sendRaw( connection, message.getTransactionId(), 28, 1, boolToInt( true ), filterBytes );
				break;
			case 2:
				Map<String, Object> newFilter = (Map<String, Object>) decodeBody( message );
				( (UpdatePreferences) service ).setFilter( newFilter );
				sendReply( connection, message, boolToInt( true ) );
				break;
			default:
				handleUnknownMessage( message );
		}
	}

	private void handleFilterQuery( AdminConnection connection, SppMessage message ) throws IOException
	{
		switch( message.getSubtype() )
		{
			case 1:
				List<Object> filterNames = ( (UpdatePreferences) service ).getFilterNames();
				sendRaw( connection, message.getTransactionId(), 24, 1, boolToInt( true ), serialize( filterNames ) );
				break;
			case 2:
				Map<String, Object> url = (Map<String, Object>) decodeBody( message );
				// matchesFilter runs in every case, but when the message's extra equals the TOPNET
				// filter mode value the reply is 2 whatever the match result.
				boolean matchFilter = ( (UpdatePreferences) service ).matchesFilter( url );
				sendReply( connection, message, message.getExtra() == FilterSettings.FilterMode.TOPNET.getValue() ? 2 : boolToInt( matchFilter ) );
				break;
			default:
				handleUnknownMessage( message );
		}
	}

	private void handleRefresh( AdminConnection connection, SppMessage message ) throws IOException
	{
		switch( message.getSubtype() )
		{
			case 1:
				// The refresh completes before the acknowledgement is sent, and the
				// acknowledgement is a type-26 raw message with no body.
				service.refresh();
				sendRaw( connection, message.getTransactionId(), 26, 1, boolToInt( true ), (byte[]) null );
				break;
			default:
				handleUnknownMessage( message );
		}
	}

	private void handleSubmitProfiles( AdminConnection connection, SppMessage message ) throws IOException
	{
		switch( message.getSubtype() )
		{
			case 1:
				List<Object> profiles = ( (UpdatePreferences) service ).getProfileSettings();
				byte[] bytes = serialize( profiles );
				sendRaw( connection, message.getTransactionId(), 25, 1, boolToInt( true ), bytes );
				break;
			case 2:
				// The decoded list must be acceptable to the Entity.Key constructor. The registry
				// then returns an existing account for that key or creates one, and that account
				// is what gets submitted.
				List<Object> args = (List<Object>) decodeBody( message );
				Entity.Key key = new Entity.Key( args );
				UserRegistry registry = connector.getComponent( UserRegistry.class );
				UserAccount account = registry.getOrCreate( key );
				service.submitAccount( account );
				sendReply( connection, message, boolToInt( true ) );
				break;
			default:
				handleUnknownMessage( message );
		}
	}

	@Override
	protected int mapGestalt( int key )
	{
		// Keys 10 and 11 are answered here by passing a boolean through boolToInt; for example,
		// key 10 reflects service.isAvailable(). Any other key is resolved by the base class.
		final int result;
		switch( key )
		{
			case 10:
				result = boolToInt( service.isAvailable() );
				break;
			case 11:
				result = boolToInt( HomeUtils.isApplicationListingSupported() );
				break;
			default:
				result = super.mapGestalt( key );
		}
		return result;
	}

	private void handleNameQuery( AdminConnection connection, SppMessage message ) throws IOException
	{
		switch( message.getSubtype() )
		{
			case 0:
				handleGetNames( connection, message );
				break;
			case 1:
				handleTestMap( connection, message );
				break;
			default:
				handleUnknownMessage( message );
		}
	}

	private void handleGetNames( AdminConnection connection, SppMessage message ) throws IOException
	{
		// The reply is the full list of profile names, sent with a true status.
		String type = (String) decodeBody( message );
		List<Object> profiles = ( (UpdatePreferences) service ).getProfileNames();
		sendReplyRaw( connection, message, boolToInt( true ), serialize( profiles ) );
	}

	private void handleTestMap( AdminConnection connection, SppMessage message ) throws IOException
	{
		Map<String, String> map = (Map<String, String>) decodeBody( message );
		sendReply( connection, message, boolToInt( ( (UpdatePreferences) service ).testMap( map ) ) );
	}

	/**
	 * Subtypes 0 and 1 send a reply. Subtypes 2 and 3 change the service's keys and send nothing
	 * back.
	 */
	private void handleSessionControl( AdminConnection connection, SppMessage message ) throws IOException
	{
		switch( message.getSubtype() )
		{
			case 0:
				handleGetState( connection, message );
				break;
			case 1:
				handleCheckEnabled( connection, message );
				break;
			case 2:
				handleRemoveKey( message );
				break;
			case 3:
				handleAddKey( message );
				break;
			default:
				handleUnknownMessage( message );
		}
	}

	private void handleInterfaceQuery( AdminConnection connection, SppMessage message )
	{
		switch( message.getSubtype() )
		{
			case 0:
				handleGetInterface( connection, message );
				break;
			default:
				handleUnknownMessage( message );
		}
	}

	private void handleGetInterface( AdminConnection connection, SppMessage message )
	{
		// The reply is a raw type-19, subtype-0 message with 0 in the status position.
		sendRaw( connection, message.getTransactionId(), 19, 0, 0, serialize( ( (UpdatePreferences) service ).getInterface() ) );
	}

	private void handleRemoveKey( SppMessage message ) throws IOException
	{
		// The body must decode to a String. No reply is sent, so the client gets no confirmation
		// of the removal.
		String key = (String) decodeBody( message );
		service.removeKey( key );
	}

	private void handleAddKey( SppMessage message ) throws IOException
	{
		String key = (String) decodeBody( message );
		service.addKey( key );
	}

	private void handleGetState( AdminConnection connection, SppMessage message )
	{
		// Answers with the custom lists as a raw type-20, subtype-0 message.
		byte[] bytes = serialize( ( (UpdatePreferences) service ).getCustomLists() );
		sendRaw( connection, message.getTransactionId(), 20, 0, 0, bytes );
	}

	private void handleCheckEnabled( AdminConnection connection, SppMessage message ) throws IOException
	{
		// A message without a body is ignored and gets no reply. Otherwise the extra value is
		// checked the same way as in handleFilterQuery, so the TOPNET mode replies 2.
		if( message.getBody() != null )
		{
			Map<String, String> request = (Map<String, String>) decodeBody( message );
			boolean enabled = ( (UpdatePreferences) service ).setEnabled( request );
			sendReply( connection, message, message.getExtra() == FilterSettings.FilterMode.TOPNET.getValue() ? 2 : boolToInt( enabled ) );
		}
	}

	protected void handleUpdateCommand( AdminConnection connection, SppMessage message )
	{
		switch( message.getSubtype() )
		{
			// A successful update sends no reply from here; only an IOException produces a
			// response, through handleFailure.
			case 1:
				try
				{
					service.performUpdate();
				}
				catch( IOException e )
				{
					handleFailure( connection, message, e, "Update Failed" );
				}
				break;
			case 2:
				try
				{
					sendReply( connection, message, service.checkForUpdates().getCode() );
				}
				catch( IOException e )
				{
					handleFailure( connection, message, e, "Check update failed" );
				}
				break;
			case 3:
				sendReply( connection, message, service.getSecuritySettings().getProxyState().getCode() );
				break;
			case 4:
				// The requested mode comes from the message's extra. The reply echoes that mode's
				// code if saveEntity reports more than zero rows saved, and sends 3 otherwise.
				UpdateMode state = UpdateMode.fromCode( message.getExtra() );
				SecuritySettings settings = service.getSecuritySettings();
				settings.setProxyState( state );
				sendReply( connection, message, service.getManager4().saveEntity( settings ) > 0 ? state.getCode() : 3 );
				break;
			default:
				handleUnknownMessage( message );
		}
	}

	protected void handleGetStatus( AdminConnection connection, SppMessage message )
	{
		switch( message.getSubtype() )
		{
			// Only subtype 2 is recognized. Every other subtype is both reported through
			// handleUnknownMessage and answered with 0, so the client always gets a reply.
			case 2:
				sendReply( connection, message, boolToInt( service.isRunning() ) );
				break;
			default:
				handleUnknownMessage( message );
				sendReply( connection, message, 0 );
		}
	}

	protected void handleStringQuery( AdminConnection connection, SppMessage message ) throws IOException
	{
		boolean status = false;
		// The body is decoded before the switch, so every subtype, including unknown ones,
		// requires a body that decodes to a String.
		String value = (String) decodeBody( message );
		List<Object> result = null;
		switch( message.getSubtype() )
		{
			case 1:
				status = service.hasProfile( value );
				break;
			case 2:
				// name and URL are separated by a newline
				int pos = value.indexOf( '\n' );
				String name = value.substring( 0, pos );
				String url = value.substring( pos + 1 );
				status = service.matchesRule( name, url );
				break;
			case 3:
				status = service.isEnabledFor( value );
				break;
			case 4:
				String defaultName = service.getDefaultName();
				// The list always holds one element, even when that element is null, and the
				// status shows whether a default name exists.
				result = Arrays.asList( (Object) defaultName );
				status = defaultName != null;
				break;
			case 5:
				status = service.removeProfile( value );
				break;
			default:
				handleUnknownMessage( message );
		}
		// Only subtype 4 fills result, so every other subtype sends the serialization of a null
		// result next to its status.
		sendReplyRaw( connection, message, boolToInt( status ), serialize( result ) );
	}

	protected void handleMapQuery( AdminConnection connection, SppMessage message ) throws IOException
	{
		switch( message.getSubtype() )
		{
			case 0:
				handleGetAllMap( connection, message );
				break;
			case 1:
				handleHasEntry( connection, message );
				break;
			case 2:
				handleGetCount( connection, message );
				break;
			case 3:
				handleGetMapEntry( connection, message );
				break;
			default:
				handleUnknownMessage( message );
		}
	}

	protected void handleGetAllMap( AdminConnection connection, SppMessage message )
	{
		// All of the profile manager's entries are sent, wrapped by packArgs with no profile.
		Map entries = service.getProfileManager().getEntries();
		sendReplyRaw( connection, message, boolToInt( true ), serialize( packArgs( entries, null ) ) );
	}

	protected void handleGetMapEntry( AdminConnection connection, SppMessage message ) throws IOException
	{
		AccountDetails details = readRequest( message );
		// The status is true when a map was found, and the same map, or null, is serialized as the
		// payload.
		Map entry = service.getProfileManager().findEntries( details );
		sendReplyRaw( connection, message, boolToInt( entry != null ), serialize( entry ) );
	}

	protected void handleHasEntry( AdminConnection connection, SppMessage message ) throws IOException
	{
		AccountDetails details = readRequest( message );
		sendReply( connection, message, boolToInt( service.getProfileManager().getEntry( details ) != null ) );
	}

	protected void handleGetCount( AdminConnection connection, SppMessage message ) throws IOException
	{
		AccountDetails details = readRequest( message );
		// The status is true only when the count is above zero and the cache also holds the
		// request's key. The whole cache map is sent either way; for example, a count of 3 with
		// the key missing from the cache still replies false.
		boolean hasEntries = service.getProfileManager().countEntries( details ) > 0;
		Map entries = service.getProfileManager().cache.getAllEntries();
		boolean status = hasEntries && entries.containsKey( details.getKey() );
		sendReplyRaw( connection, message, boolToInt( status ), serialize( entries ) );
	}

	private AccountDetails readRequest( SppMessage data ) throws IOException
	{
		// The body must decode to an AccountDetails. It is bound to the service's current account
		// before the profile manager lookups run.
		AccountDetails details = (AccountDetails) decodeBody( data );
		details.setAccount( service.getCurrentAccount() );
		return details;
	}

	@Override
	protected void registerListeners( UpdatePreferences service )
	{
		// The base listeners are registered first and removed last, so this observer is active
		// only while the base registration is in place.
		super.registerListeners( service );
		NotificationCenter.getInstance().addObserver( profilesListener, "com.garvivel.HomeAdmin.FilteringManagerDidLoadProfiles", service );
	}

	@Override
	protected void unregisterListeners( UpdatePreferences service )
	{
		NotificationCenter.getInstance().removeObserver( profilesListener );
		super.unregisterListeners( service );
	}

	protected void onProfilesLoaded( Map<?, ?> args )
	{
		// Nothing is sent when no client is connected. Otherwise the notification's user info goes
		// out as type 21, under the "status" key.
		if( hasConnections() )
		{
			Map<String, Object> userInfo = new HashMap<String, Object>();
			userInfo.put( "status", args );
			sendNotification( 21, userInfo );
		}
	}
}
