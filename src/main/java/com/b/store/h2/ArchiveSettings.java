/*
 * H2Database settings for an archive store: AES cipher, DEFLATE compression, user "sa" and an
 * empty password prefix. The password comes from the manager's account attribute. The base path
 * falls back to an "archive" file in the data directory from HomeUtils.
 */
package com.b.store.h2;

import com.ralmelix.livemark.service.ProductInfo;
import com.app.util.Encoder;
import com.b.util.StringUtils;
import com.garvivel.home.HomeUtils;

import java.io.File;

public class ArchiveSettings extends H2Database {

	@Override
	protected String getPasswordPrefix() {
		return "";
	}

	@Override
	protected String getPassword() {
		// The manager must hold the account attribute before the password is read. Its value is
		// converted to UTF-8 bytes and passed to Encoder.encode with argument 2.
		String oldPass = (String) getManager().getAttribute(ProductInfo.ACCOUNT.getName());
		assert (oldPass != null): "Should have set attribute " + ProductInfo.ACCOUNT.getName();
		return decodeValue(oldPass);
	}

	private String decodeValue(String value) {
		return Encoder.encode(StringUtils.toUtf8Bytes(value), 2);
	}

	@Override
	protected String getCipher() {
		return "AES";
	}

	@Override
	protected String getCompression() {
		return "DEFLATE";
	}

	@Override
	protected String readUser() {
		return "sa";
	}

	@Override
	protected String getBasePath() {
		String path = super.getBasePath();
		// Without the file property the store is a file of its own in the data directory.
		return path != null ? path : new File(HomeUtils.getLivemarkDataDir(), "archive").getAbsolutePath();
	}
}
