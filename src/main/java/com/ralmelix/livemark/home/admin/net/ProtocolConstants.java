package com.ralmelix.livemark.home.admin.net;

import com.ralmelix.livemark.service.ClientInfo;

/**
 * Licence activation results that the console explains to the user: the serial has expired, or
 * it is not valid.
 */
public interface ProtocolConstants {
	int ACTION_ACTIVATE = ClientInfo.LicenseStatus.EXPIRED.getCode();
	int ACTION_DEACTIVATE = ClientInfo.LicenseStatus.INVALID.getCode();
}
