package com.b.store.h2;

import com.ralmelix.livemark.service.ProductInfo;
import com.app.util.ByteCodec;
import com.b.util.StringUtils;

/**
 * H2 settings for the archive: no prefix, AES cipher, DEFLATE compression and user sa.
 */
public class ArchiveSettings extends H2Database {

	@Override
	protected String getPrefix() {
		return "";
	}

	@Override
	protected String getPassword() {
		// The password is derived from the account attribute, which must already be set on the
		// manager.
		String oldPass = (String) getManager().get(ProductInfo.ACCOUNT.getKey());
		assert (oldPass != null): "Should have set attribute " + ProductInfo.ACCOUNT.getKey();
		return decodeValue(oldPass);
	}

	private String decodeValue(String value) {
		return ByteCodec.encode(StringUtils.toUtf8Bytes(value), 2);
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
}
