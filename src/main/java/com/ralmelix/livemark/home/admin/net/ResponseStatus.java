package com.ralmelix.livemark.home.admin.net;

import com.ralmelix.livemark.service.ClientInfo;

/**
 * Status of the reply to a licence activation (type 4), the code of the licence status.
 */
public interface ResponseStatus {
	int STATUS_OK = ClientInfo.LicenseStatus.OK.getCode();
}
