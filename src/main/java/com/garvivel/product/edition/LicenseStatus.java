package com.garvivel.product.edition;

import com.ralmelix.notification.NotificationCenter;
import com.ralmelix.livemark.home.admin.SingleEntityManager;
import com.ralmelix.livemark.service.ClientInfo;
import com.garvivel.product.ProductBase;
import com.garvivel.core.CoreResources;
import com.store.platform.ZonedClock;
import com.b.util.StringUtils;
import com.b.util.Version;

import java.util.Date;

import org.slf4j.Logger;

/**
 * The license session of an {@link EditionService}: the registered client and serial, kept by the
 * registration store ({@link SingleEntityManager}), and the status derived from them and from
 * their expiration date. A serial whose expiration is unknown is not valid.
 * Posts "CPGarvivelLicenseDidChange", with this session as the sender, when a license is
 * registered or when the status changes.
 */
public class LicenseStatus {

	protected static final Logger log = CoreResources.logger;

	public static final String LICENSE_CHANGED = "CPGarvivelLicenseDidChange";

	private final EditionService service;

	private SingleEntityManager registry;

	/** The registered data, with its status set */
	private ClientInfo info;

	private volatile boolean loading = true;

	public LicenseStatus(EditionService service) {
		this.service = service;
	}

	/**
	 * Loads the registered license. Requires the registration store to be started.
	 */
	public synchronized void init() {
		registry = service.getManager().getComponent(SingleEntityManager.class);
		info = evaluate();
		loading = false;
		log.info("License status: {}", info.getStatus());
	}

	public boolean isLoading() {
		return loading;
	}

	/**
	 * Stores the given client and serial as the registered license, then posts the license
	 * notification.
	 * @return the registered data with its status
	 */
	public ClientInfo registerLicense(String client, String license) {
		synchronized (this) {
			ClientInfo registered = new ClientInfo(client, license);
			if (registry != null) {
				ClientInfo previous = registry.refreshCurrent();
				// The expiration is only known for the serial it was given with
				if (registered.getSerial() != null && registered.getSerial().equals(previous.getSerial()))
					registered.setExpiration(previous.getExpiration());
				registry.saveEntity(registered);
			}
			info = evaluate();
		}
		NotificationCenter.getInstance().postNotification(LICENSE_CHANGED, this);
		return getClientInfo();
	}

	/**
	 * Evaluates the registered license again, posting the license notification if its status
	 * changed (e.g. it expired).
	 */
	public void checkLicense() {
		boolean changed;
		synchronized (this) {
			ClientInfo.LicenseStatus before = info != null ? info.getStatus() : null;
			info = evaluate();
			changed = before != info.getStatus();
		}
		log.debug("License check: {}", info.getStatus());
		if (changed)
			NotificationCenter.getInstance().postNotification(LICENSE_CHANGED, this);
	}

	/**
	 * @return a copy of the registered data, with its status set
	 */
	public synchronized ClientInfo getClientInfo() {
		ClientInfo result = new ClientInfo();
		if (info != null)
			result.copyFrom(info);
		else
			result.setStatus(ClientInfo.LicenseStatus.INVALID);
		return result;
	}

	public ClientInfo.LicenseStatus getStatus() {
		return getClientInfo().getStatus();
	}

	/**
	 * @return the version of the product the license applies to
	 */
	public Version getVersion() {
		ProductBase product = service.getManager().getComponent(ProductBase.class);
		return product != null ? product.getEdition() : null;
	}

	private ClientInfo evaluate() {
		ClientInfo result = new ClientInfo();
		try {
			if (registry != null)
				result.copyFrom(registry.refreshCurrent());
			result.setStatus(statusOf(result, currentTimeMillis()));
		} catch (RuntimeException e) {
			log.error("Could not read the registered license", e);
			result.setStatus(ClientInfo.LicenseStatus.ERROR);
		}
		return result;
	}

	/**
	 * INVALID without a client and serial, or while the serial's expiration is unknown (the
	 * default epoch date); EXPIRED once the expiration has passed; OK before.
	 */
	static ClientInfo.LicenseStatus statusOf(ClientInfo registered, long now) {
		Date expiration = registered.getExpiration();
		if (StringUtils.isNullOrEmpty(registered.getClient()) || StringUtils.isNullOrEmpty(registered.getSerial())
				|| expiration == null || !expiration.after(ClientInfo.DEFAULT_EXPIRATION.produce()))
			return ClientInfo.LicenseStatus.INVALID;
		return expiration.getTime() > now ? ClientInfo.LicenseStatus.OK : ClientInfo.LicenseStatus.EXPIRED;
	}

	private long currentTimeMillis() {
		ZonedClock clock = service.getManager().getComponent(ZonedClock.class);
		return clock != null ? clock.getTimeMillis() : System.currentTimeMillis();
	}
}
