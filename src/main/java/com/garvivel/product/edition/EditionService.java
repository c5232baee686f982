package com.garvivel.product.edition;

import app.annotation.NonNull;
import com.ralmelix.exception.FormattedException;
import com.ralmelix.notification.NotificationCenter;
import com.ralmelix.util.MiscUtils;
import com.ralmelix.livemark.dictionary.Dictionary;
import com.ralmelix.livemark.dictionary.DictionaryLibrary;
import com.ralmelix.livemark.home.admin.GenericService;
import com.ralmelix.livemark.service.ClientInfo;
import com.ralmelix.livemark.service.ProductInfo;
import com.ralmelix.livemark.service.ProductInfo.ServiceStatus;
import com.garvivel.product.ProductBase;
import com.b.component.ComponentManager;
import com.b.component.ManagedComponent;
import com.garvivel.core.CoreResources;
import com.garvivel.home.HomeUtils;
import com.platform.home.data.db.HttpDatabase;
import com.store.entity.Entity;
import com.b.store.h2.DataStore;
import com.b.util.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

import jni.com.garvivel.engine.XolFile;
import jni.com.garvivel.os.OSUtils;

import org.slf4j.Logger;

/** 
 * This class is intended to manage the actual license/trial status of the product at runtime. 
 * This status is also exposed through the service to observers.
 */
public class EditionService<D extends ProductInfo> extends ManagedComponent {

	protected static final Logger log = CoreResources.logger;

	public final static int STATE_STOPPED  = 1;
	public final static int STATE_STARTING = 2;
	public final static int STATE_RUNNING  = 3;
	public final static int STATE_FAILED   = 4;
	
	public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ssZ");
	
	/** The settings dictionary */
	private Dictionary settings;

	/** The session management handler */
	public LicenseStatus session;

	/** The currently stored entity we work with */
	private D current;

	/** 
	 * True in the case when no data was yet initialized and we need to installer properties.
	 * This is only provided as a transient property (only alive for the session).
	 */
	private boolean setupPending;
	
	/** The generic service storing the license entities */
	private GenericService<D> manager2;
	
	/** The corresponding web client name */
	private String account; 
		
	@Override
	public void create(ComponentManager manager) {
		super.create(manager);
		this.session = new LicenseStatus(this);
	}
	
	@Override
	public void start() {
		super.start();
		settings = findComponent(DictionaryLibrary.class);
		manager2 = getManager4();
		session.init();
		initializeLicense();
	}
	
	/**
	 * Initialize the registration data, particularly setup the initial/first dates.
	 */
	protected void initializeLicense() {
		final Date date = getExpiryDate();
		if (date == null || date.getTime() <= 0) { 
			// Initial registration
			setupPending = true;				
			activateFromProperties();
			stampCurrentDate();
			storeCurrentLocale();
		}
		else {
			account = loadAccount();
		}		
	}
	
	private void activateFromProperties() {
		final String client	 = HomeUtils.getInstallerValue("client");
		final String license = HomeUtils.getInstallerValue("license");
		if (MiscUtils.isUserMode() && (client == null || license == null))
			throw new FormattedException("You should set license installer value");
		activate(client, license);
	}
		
	/** 
	 * Resolve the corresponding account from the resolved license.
	 * Will default to <param>client</param> for case client is already an account.
	 * Will default any null value to the provided client.
	 */
	private String resolveAccount(String client, String license) {
		try {
			if (getManager().getComponent(ProductBase.class).supportsAccountResolution()) {
				this.account = !StringUtils.isNullOrEmpty(license) 
							? fetchWebAccount(getManager(),license)
							: null;
			}
		} catch (Exception e) {
			/* Ignore, let's hope the client is already an account name */
			log.error("Problem while resolving account from the license. Assuming client "+client,e);
		}
		if (account == null)
			account = client;
		getCurrentLicense().setAccount(account);
		getManager4().saveEntity(current);
		return account;
	}
	
	/** 
	 * Get the web account name corresponding to the corresponding license.
	 * This is blocking network operation.
	 * @param scope the component manager the connection is created in
	 * @param license the license to resolve the account from
	 * @return the account name, or null if none matched
	 * @throws DataStore.DatabaseException
	 */
	public static String fetchWebAccount(ComponentManager scope, @NonNull final String license) throws DataStore.DatabaseException {
		assert !StringUtils.isNullOrEmpty(license) : "Should have provided a license to resolve the account from";
		final HttpDatabase connection = new HttpDatabase() {
			@Override
			public String getServerUrl() {
				return getManager().getComponent(ProductBase.class).getServerUrl().toASCIIString();
			}

			@Override
			protected DataStore.TableRegistry populateTables(DataStore.Table dataTable, DataStore.TableRegistry tableRegistry) {
				final DataStore.TableRegistry result = new TableRegistry();
				LinkedHashSet columns = new LinkedHashSet<>();
				HttpTable login = new HttpTable("", columns);
				login.addColumn("licence", String.class, "", 24, true);		
				result.put(login.getName(),login);
				return result;
			}
		};


		connection.create(scope);
		try {
			connection.start();
			final HttpDatabase.HttpTable loginTable = 
				(HttpDatabase.HttpTable) connection.getOrCreateTable("");
			// query the server script for the account matching the license
			final HttpDatabase.UpdateStatement stmt = connection.createStatement(loginTable,
					HttpDatabase.NO_FILTER, "getWebAccount.php", false);

			DataStore.Table.ColumnMap parms = new DataStore.Table.ColumnMap(1);
			parms.put(loginTable.findColumn("licence"), license);
			stmt.addParameters(parms);
			HttpDatabase.Response rows = stmt.execute();
			String account = rows.hasNext()
			? rows.nextToken(1)
					: null;


			return account;
		}
		finally  {
			connection.destroy();
		}
	}

	
	/** Mark current date as the moment of install */
	private void stampCurrentDate() {
		current.setInstallDate(new Date());
		getManager4().saveEntity(current);
	}

	/** Store current supported locale */
	private void storeCurrentLocale() {
		final Locale cl = OSUtils.getCurrentLocale();
		current.setInstallLocale(cl);
		getManager4().saveEntity(current);
	}	

	
	/* ******************************************************************
	 * DATA ACCESS
	 * ******************************************************************/

	/**
	 * @return true if no license data was initialized before this session
	 */
	protected Boolean isSetupPending() {
		return setupPending;
	}
	
	protected Dictionary getLicenseStore() {
		return settings;
	}
	
	public D getCurrentLicense() {
		GenericService<D> service = getManager4();
		if (current == null) {
			current = service.createNew();
			Entity stored = service.findMatching(current);
			if (stored != null) { 
				current = (D)stored;
			}
		}
		return current;
	}
	
	public void setStatus2(final boolean running) {
		log.debug("setStatus({})",running);
		if (running == isRunning()) return;
		final D info = getCurrentLicense();		
		info.setRunning(running);
		getManager4().saveEntity(info);
		notifyStatusChanged(running);
	}
	
	/**
	 * Posts the status change notification.
	 * @param running
	 */
	protected void notifyStatusChanged(boolean running) {
		final Map<String,Boolean> info = Collections.singletonMap("status",running);
		NotificationCenter.getInstance().postNotification("CPGarvivelStatusDidChange", this, info);		
	}

	public boolean isRunning() {
		return !this.session.isLoading()
			&& getCurrentLicense().getServiceStatus() == ServiceStatus.RUNNING;
	}

	/**
	 * Return the stored install date or null if it wasn't yet setup. 
	 */
	public Date getExpiryDate() {
		return getCurrentLicense().getInstallDate();
	}
	
	
	public boolean isEngineAvailable() {
		return XolFile.isAvailable();
	}
	
	
	/* ******************************************************************
	 * GENERIC SERVICE
	 * ******************************************************************/
	
	/**
	 * Return the generic service managing instances of product entities.
	 * @return a currently running generic manager
	 */
	public GenericService<D> getManager4() {
		if (manager2 == null) {
			this.manager2 = requireComponent(GenericService.class);
		}
		return manager2;
	}	
	
	/* ******************************************************************
	 * LICENSE CLIENT API
	 * ******************************************************************/

	public LicenseStatus getSession() {
		return session;
	}
	
	@NonNull
	public String loadAccount() {
		account = getCurrentLicense().getAccount();
		return account;
	}
	
	public ClientInfo activate(final String clientName, final String licenseName) {
		final LicenseStatus ls = getSession(); 
		final ClientInfo info = ls.registerLicense(clientName, licenseName);
		// Resolve account if possible
		if (info.getStatus() == ClientInfo.LicenseStatus.OK) {
			resolveAccount(clientName, licenseName);		
		}
		return info;
	}
}
