package com.b.store.h2;

import com.ralmelix.livemark.service.ProductInfo;
import com.app.util.Encoder;
import com.b.util.StringUtils;
import com.garvivel.home.HomeUtils;

import java.io.File;

/**
 * H2 database encrypted with AES and compressed with DEFLATE,
 * its file password derived from the account attribute of the manager.
 */
public class EncryptedH2Database extends H2Database {

    @Override
    protected String getPasswordPrefix() {
        // The empty prefix makes readPassword return the file password followed by a single space.
        return "";
    }

    @Override
    protected String getPassword() {
        // The account attribute must be set on the manager before a connection is opened.
        String accountId = (String) getManager().getAttribute(ProductInfo.ACCOUNT.getName());
        assert accountId != null : "Should have set attribute " + ProductInfo.ACCOUNT.getName();
        return decodePassword(accountId);
    }

    private String decodePassword(String accountId) {
        return Encoder.encode(StringUtils.toUtf8Bytes(accountId), 2);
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
        return path != null ? path : new File(HomeUtils.getLivemarkDataDir(), "settings").getAbsolutePath();
    }
}
