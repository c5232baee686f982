package com.ralmelix.livemark.home.admin;

import com.b.component.ManagedComponent;

import java.util.Map;

/**
 * The users of the computer, as the platform knows them (LoginSource): their logins and names,
 * whether they are local, their pictures and the login of the user at the console.
 */
public abstract class UserProvider extends ManagedComponent {

	/**
	 * @return the common name of each user by login
	 */
	public abstract Map<String, String> getUserNames();

	public abstract boolean isLocal(String login);

	/**
	 * @return the PNG picture of the user, or null
	 */
	public abstract byte[] getUserPicture(String login);

	/**
	 * @return the login of the user at the console; by default the user running the service
	 */
	public String getActiveLogin() {
		return System.getProperty("user.name");
	}
}
