/*
 * String keys for common button labels, yes/no answers, dialog titles and the login-cancelled
 * message. Each key's prefix ("general.", "dialog.title.", "login.") groups its use.
 */
package com.jalnedor.common;

public interface CommonKeys {
	
	public static final String OK = "general.ok";	
	public static final String CANCEL = "general.cancel";		
	public static final String CLOSE = "general.close";
	public static final String ADD = "general.add";
	public static final String CONTINUE = "general.continue";
	public static final String SAVE = "general.save";
	
	public static final String HELP = "general.help";	
	public static final String QUIT = "general.quit";
	public static final String YES = "general.yes";
	public static final String NO = "general.no";
	
	public static final String TITLE_NOTE = "dialog.title.note";
	public static final String TITLE_WARNING = "dialog.title.warning";
	public static final String TITLE_ERROR = "dialog.title.error";
	
	/**
	 * Key for the message shown when a login is cancelled.
	 */
	public static final String LOGIN_CANCELLED = "login.cancelled";
	
}
