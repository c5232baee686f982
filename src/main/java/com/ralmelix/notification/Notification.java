/*
 * Holds a notification's name, its sender object and an optional user-info map. NotificationCenter
 * matches on the name and sender, then hands the whole object to each observer.
 */
package com.ralmelix.notification;

import java.util.Map;

public class Notification {


	private Map<?,?> userInfo;
	private Object object;
	private String name;

	public Notification(String name, Object object) {
		// With no user info given, userInfo stays null.
		this(name, object, null);
	}

	public Notification(String name, Object object, Map<?,?> userInfo) {
		this.name = name;
		this.object = object;
		this.userInfo = userInfo;
	}

	public String getName() {
		return name;
	}

	public Object getObject() {
		return object;
	}

	public Map<?,?> getUserInfo() {
		return userInfo;
	}

	@Override
	public String toString() {
		return "Notification { " + name + ", " + userInfo + ", " + object + " }";
	}
}
