package com.garvivel.product.edition;

import static org.junit.Assert.assertEquals;

import com.ralmelix.livemark.service.ClientInfo;

import java.util.Date;

import org.junit.Test;

/**
 * The licence status derived from the registered client, serial and expiration: nothing but a
 * registered serial with a known expiration to come is OK.
 */
public class LicenseStatusTest {

    private static final long NOW = 1800000000000L;

    private static ClientInfo.LicenseStatus statusOf(String client, String serial, Date expiration) {
        ClientInfo info = new ClientInfo(client, serial);
        if (expiration != null)
            info.setExpiration(expiration);
        return LicenseStatus.statusOf(info, NOW);
    }

    @Test
    public void theExpirationDecidesBetweenOkAndExpired() {
        assertEquals(ClientInfo.LicenseStatus.OK, statusOf("client", "serial", new Date(NOW + 1000)));
        assertEquals(ClientInfo.LicenseStatus.EXPIRED, statusOf("client", "serial", new Date(NOW)));
        assertEquals(ClientInfo.LicenseStatus.INVALID, statusOf("client", "serial", null));
    }
}
