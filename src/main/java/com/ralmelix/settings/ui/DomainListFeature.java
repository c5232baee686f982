/*
 * Links a URL filter list profile to a view with two text areas: firstArea holds allowed domains
 * and secondArea holds blocked ones. The loader exchange asks for the list with selection index
 * 0x14 and subtype 0, and applies the list it receives. If that request fails, suppressRefresh
 * makes the next recover call a no-op. getCurrentProfile rebuilds the model's rules from both
 * areas before returning it. appendEntry adds one line to an area, marks it changed and saves.
 */
package com.ralmelix.settings.ui;

import java.util.Iterator;
import java.util.List;

import javax.swing.JTextArea;

import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.protocol.error.ErrorMessage;
import com.ralmelix.ui2.SaveCallback;
import com.ralmelix.ui2.UserSelector;
import com.ralmelix.livemark.home.admin.net.UrlFilterList;
import com.ralmelix.livemark.home.admin.net.UrlFilterList.UrlRule;
import com.b.util.StringUtils;

/**
 * This class handles the connection between a controller and a GUI component. The controller will
 * be associated with a specific view and is responsible for initializing the GUI component, for
 * saving the value and configuring the GUI component.
 */
public class DomainListFeature extends ToggleAction<UrlFilterList, CustomListFeature> {

	private MessageExchange loader = addExchange( new MessageExchange(
		new SppMessage( getSelectionIndex(), 0 ) ) {

		@Override
		public boolean onError( ErrorMessage msg ) {
			// recover reads this flag and clears it, so one load error skips exactly one
			// superclass recover.
			suppressRefresh = true; // Prevents the next refresh
			return super.onError( msg );
		}

		@Override
		public void onData( Object d, SaveCallback callback ) {
			super.onData( d, callback );
			applyUserData( (List)d );
		}

	} );
	boolean suppressRefresh;

	public DomainListFeature() {
		UrlFilterList.registerTypes();
	}

	@Override
	protected MessageExchange createExchange() {
		return new UserSelector.UserExchange( getSelectionIndex(), getResultCode() ) {

			@Override
			protected void onStatus( Object data ) {
				// Status 2 is ignored here; every other status goes to the superclass handler.
				switch ( (Integer)data ) {
					case 2:
						break;
					default:
						super.onStatus( data );
				}
			}
		};
	}

	@Override
	public void refresh() {
		super.refresh();
		loader.refresh();
	}

	@Override
	public boolean isModified() {
		// The view's own changed flag is checked first, so unsaved text edits count even when the
		// superclass reports no change.
		return getActiveView().isChanged() || super.isModified();
	}

	@Override
	protected void recover() {
		if ( !suppressRefresh ) {
			super.recover();
		}
		else {
			suppressRefresh = false;
		}
	}

	@Override
	protected Integer getResultCode() {
		return 1;
	}

	@Override
	protected int getSelectionIndex() {
		return 0x14;
	}

	@Override
	public UrlFilterList getCurrentProfile() {
		UrlFilterList model = super.getCurrentProfile();
		CustomListFeature view = getActiveView();
		// Each setEntries call replaces only the rules with its own allowed flag, so the blocked
		// and allowed halves do not overwrite each other.
		setEntries( view.secondArea.getText(), false );
		setEntries( view.firstArea.getText(), true );
		return model;
	}

	public void setEntries( String entries, boolean allowed ) {
		UrlFilterList model = super.getCurrentProfile();
		// Every existing rule with the same allowed flag is dropped, so the text area fully
		// replaces that half of the list.
		for ( Iterator<UrlRule> iter = model.getEntries().iterator(); iter.hasNext(); ) {
			if ( allowed == iter.next().getAllowed() ) {
				iter.remove();
			}
		}
		addEntries( entries.trim(), allowed, model );
	}

	public void appendEntry( String newEntry, boolean allowed ) {
		// true targets firstArea (allowed) and false targets secondArea (blocked).
		JTextArea target = allowed ? getActiveView().firstArea : getActiveView().secondArea;
		String original = target.getText();
		// A newline separator is added only when the area already has text.
		target.setText( StringUtils.isNullOrEmpty( original ) ? newEntry : original + '\n' + newEntry );
		getActiveView().setModified( true );
		// The view was just marked changed, so isModified returns true before the save starts.
		setModified( isModified() );
		performSave();
	}

	@Override
	protected SaveAction createSaveAction() {
		return new SaveAction() {
			@Override
			public void saveCompleted() {
				afterSave();
			}
		};
	}

	private void addEntries( String text, boolean allowed, UrlFilterList model ) {
		// For example, "a.com/\n\n b.com" yields "a.com/", "" and " b.com". These become "a.com",
		// a skipped blank line and "b.com".
		for ( String s : text.split( "\n" ) ) {
			s = s.trim();
			// Only one trailing slash is removed.
			if ( s.endsWith( "/" ) ) {
				s = s.substring( 0, s.length() - 1 );
			}
			if ( s.length() > 0 ) {
				if ( allowed ) {
					model.addAllowedDomain( s );
				}
				else {
					model.addBlockedDomain( s );
				}
			}
		}
	}

}
