package com.ralmelix.settings.ui;

import java.util.List;

import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.ui2.SaveCallback;
import com.ralmelix.livemark.home.admin.net.ScheduleSettings;

/**
 * This class handles the connection between a controller and a GUI component. The controller will
 * be associated with a specific view and is responsible for initializing the GUI component, for
 * saving the value and configuring the GUI component.
 */
public class TimeFeatureBase< V extends TimeFeature > extends ToggleAction< ScheduleSettings, V > {

	private MessageExchange refreshLoader = addExchange( new MessageExchange(
		new SppMessage( getSelectionIndex(), 1 ) ) {

		@Override
		public void onData( Object d, SaveCallback callback ) {
			super.onData( d, callback );
			applyUserData( (List)d );
		}
	} );

	@Override
	protected MessageExchange createExchange() {
		return new MessageExchange() {

			@Override
			public SppMessage getRequest() {
				// The request carries the settings of every user, serialized, with subtype 2.
				return new SppMessage( getSelectionIndex(), getResultCode(), 0,
					serialize( getProfilesByKey() ) );
			}

			@Override
			protected void onStatus( Object data ) {
				super.onStatus( data );
				Integer status = (Integer)data;
				// Status 2 goes only to the inherited handling. Every other status is also passed
				// to handleResult.
				if ( status != 2 ) {
					handleResult( status );
				}
			}
		};
	}

	@Override
	public void refresh() {
		super.refresh();
		// Also requests the list through refreshLoader, message type 24 with subtype 1.
		refreshLoader.refresh();
	}

	@Override
	protected int getSelectionIndex() {
		return 24;
	}

	@Override
	protected Integer getResultCode() {
		return 2;
	}

	public TimeFeatureBase() {
		// Runs after the field initializers, so refreshLoader already exists when register is
		// called.
		ScheduleSettings.register();
	}

	@Override
	protected SaveAction createSaveAction() {
		return new ReloadTask();
	}

	protected class ReloadTask extends SaveAction {

		protected ReloadTask() {}

		@Override
		public void saveCompleted() {
			afterSave();
		}
	}
}
