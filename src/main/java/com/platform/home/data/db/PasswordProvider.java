package com.platform.home.data.db;

import com.app.util.Encoder;
import com.b.component.ComponentManager;
import com.b.util.StringUtils;
import com.ralmelix.livemark.service.ProductInfo;

/**
 * File password of the activity store, derived from the account attribute of the manager like
 * that of EncryptedH2Database.
 */
final class PasswordProvider {

	private PasswordProvider() {
	}

	static String getPassword(ComponentManager manager) {
		String accountId = (String) manager.getAttribute(ProductInfo.ACCOUNT.getName());
		assert accountId != null : "Should have set attribute " + ProductInfo.ACCOUNT.getName();
		return Encoder.encode(StringUtils.toUtf8Bytes(accountId), 2);
	}
}
