package com.garvivel.product;

import com.ralmelix.exception.MessageException;
import com.b.component.BaseComponent;
import com.garvivel.core.CoreResources;
import com.b.util.Version;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.slf4j.Logger;

/**
 * Marker base class that aggregates all the functions that vary between products.
 * Most of the time one only need to override a few function (within product specific 
 * sources) in order to provide customization. 
 * @see #isAutoStartEnabled()  
 */
public abstract class ProductBase extends BaseComponent {

	protected static final Logger log = CoreResources.logger;

	public abstract Version getEdition();

	/**
	 * The internal ID of the product/edition.
	 * @return the internal product ID
	 */
	public abstract String getProductId();
	
	/**
	 * Parse a URL but throw an explicit exception if it does not contain a valid URL.
	 * @param url the url to parse
	 * @param name a small descriptive word with capital first letter 
	 * @return the parsed URL
	 * @throws MessageException if the url is not correct 
	 */
	protected static URL parseUrl(String url, String name) {
		try {
			return new URL(url);
		} catch (MalformedURLException mue) {
			throw new MessageException("Could not setup a valid "+name+" URL as "+url);
		}
	}
	
	/* ******************************************************************
	 * DEFAULTS
	 * ******************************************************************/
	
	public boolean isDebugBuild() {
		return false;
	}
	
	/** 
	 * By default, updates are enabled.
	 */
	public boolean isUpdateEnabled() {
		return true;			
	}
	
	public boolean isCrashReportingEnabled() {
		return true;
	}
	
	/** @return true if anonymous telemetry is enabled by default */
	public boolean isTelemetryEnabled() {
		return true;		
	}
	
	/** @return true if contact form is enabled */
	public boolean isFeedbackEnabled() {
		return true;		
	}
	
	public boolean supportsAccountResolution() {
		return false;
	}
	
	/**
	 * Return true if the product should be able to report its status
	 * @return true if enabled, false otherwise
	 */
	public boolean isStatusReportEnabled() {
		return true;
	}
		
	/**
	 * Return true if the product requests to be run at login time.
	 * @return true to start at login, false otherwise
	 */
	public boolean isAutoStartEnabled() {
		return true;
	}
	
	public boolean isTrialAllowed() {
		return false;
	}
	
	/** @return true if the admin features (time quotas) are enabled */
	public boolean isAdminEnabled() {
		return true;
	}
	
	/** @return true if the connection quota filter is enabled */
	public boolean isQuotaEnabled() {
		return true;
	}
	
	/* ******************************************************************
	 * SERVER URLS 
	 * ******************************************************************/

	public URI getServerUrl() {	
		return URI.create(getUrlSetting("garvivel.server.url", "http://apps.example/"));
	}
	
	/** @return an absolute URI to where updates are downloaded from. */
	public URI getUpdateUrl() {
		return URI.create(getUrlSetting("garvivel.update.url", "http://apps.example/update/"));
	}
	
	/** @return the URL set under the key (livemark.cfg or -D), else the given default */
	private String getUrlSetting(String key, String defaultUrl) {
		Object url = getManager() != null ? getManager().getAttribute(key) : null;
		return url != null ? url.toString() : defaultUrl;
	}
	
}
