/*
 * Configures the H2 store for activity data: AES cipher, user "sa", no password prefix, and a
 * password that PasswordProvider derives from this store's manager.
 */
package com.platform.home.data.db;

import com.ralmelix.util.MiscUtils;
import com.b.store.h2.H2Database;
import com.garvivel.home.HomeUtils;

import app.annotation.NonNull;

import java.io.File;

public class ActivityDatabase extends H2Database {

	@Override
	protected String getPasswordPrefix() {
		return "";
	}

	@Override
	protected String getPassword() {
		return PasswordProvider.getPassword(getManager() );
	}

	@Override
	protected String getCipher() {
		return "AES";
	}

	@Override
	protected String readUser() {
		return "sa";
	}

	@NonNull
	@Override
	protected String getBasePath() {
		String path = super.getBasePath();
		// Only when the superclass supplies no path is the file placed in the HomeUtils data
		// directory, named "activity", or "activity_debug" when MiscUtils.isUserMode() returns
		// true.
		if (path==null) {
			File dataDir= HomeUtils.getLivemarkDataDir();
			File dbFile=new File(dataDir, "activity"+(MiscUtils.isUserMode() ?"_debug" : ""));
			path=dbFile.getAbsolutePath();
		}
		return path;
	}
}
