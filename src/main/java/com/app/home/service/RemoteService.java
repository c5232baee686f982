/*
 * Base for background jobs that periodically post an encrypted query to a server endpoint and
 * return the reply text. create resolves the key password (the product id unless resolvePassword
 * is overridden) and builds the HttpDatabase client. start starts the client and a timer that
 * calls sendRequest after getInitialDelay and then every getPeriod; stop cancels both. Each
 * request encrypts the subclass's buildQuery output with AES under a PBKDF2 key and frames it with
 * a marker byte and the salt. It moves zero bytes into a separate offset list and posts the
 * product, zeros and data columns to getEndpoint.
 */
package com.app.home.service;

import com.ralmelix.exception.FormattedException;
import com.b.component.BaseComponent;
import com.b.component.ComponentManager;
import com.platform.home.data.db.HttpDatabase;
import com.b.store.h2.DataStore;
import com.b.util.StringUtils;
import com.b.util.SecureUtils;
import com.garvivel.core.CoreResources;
import com.garvivel.product.ProductBase;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;

/**
 * Performs a background remote service operation.
 */
public abstract class RemoteService extends BaseComponent {

    protected static final Logger log = CoreResources.logger;

    /**
     * Non-null only while a schedule is active; startTimer and stopTimer use that to avoid double
     * scheduling and double cancelling.
     */
    private Timer timer;
    private HttpDatabase client;
    /**
     * Assigned only inside populateTables when the client builds its tables; sendRequest reads its
     * columns after getOrCreateTable.
     */
    private HttpDatabase.HttpTable requestTable;
    private String password;

    protected String getServiceName() {
        return "services";
    }

    protected abstract String getEndpoint();

    protected abstract String buildQuery();

    protected abstract long getInitialDelay();

    protected abstract long getPeriod();

    @Override
    public void create(ComponentManager manager) {
        super.create(manager);

        // Resolved here, before any timer run, because encodeRequest derives every request key
        // from it.
        this.password = resolvePassword(manager);

        client = createClient();
        client.create(manager);
    }

    protected String resolvePassword(ComponentManager manager) {
        return manager.getComponent(ProductBase.class).getProductId();
    }

    @Override
    public void destroy() {
        // Nulling the client makes a timer run that still fires after destroy log an error instead
        // of using a destroyed client.
        client.destroy();
        client = null;

        super.destroy();
    }

    @Override
    public synchronized void start() {
        super.start();

        client.start();
        startTimer();
    }

    @Override
    public synchronized boolean stop() {
        stopTimer();
        client.stop();

        return super.stop();
    }

    protected void startTimer() {
        if (timer == null) {
            // A daemon thread, so a pending timer does not keep the JVM alive; the thread name
            // carries the endpoint.
            timer = new Timer("RemoteService:" + getEndpoint(), true);
            // Timer.schedule with a period runs with fixed delay, so a slow request pushes later
            // runs back instead of causing catch-up bursts.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendRequest();
                }
            }, getInitialDelay(), getPeriod());
        }
    }

    protected void stopTimer() {
        if (timer != null) {
            timer.cancel();
            // A cancelled Timer cannot be scheduled again, so the field is cleared and the next
            // startTimer creates a fresh one.
            timer = null;
        }
    }

    protected HttpDatabase createClient() {
        HttpDatabase client = new HttpDatabase() {
            @Override
            public String getServerUrl() {
                // Resolved on each call, so a changed server URL in ProductBase applies to later
                // requests.
                return getManager()
                        .getComponent(ProductBase.class)
                        .getServerUrl()
                        .toASCIIString();
            }

            @Override
            protected DataStore.TableRegistry populateTables(DataStore.Table tableBase,
                                                         DataStore<HttpDatabase.Criteria>.TableRegistry structure) {
                DataStore.TableRegistry tables = new DataStore.TableRegistry();

                requestTable = new HttpTable(getServiceName());
                // The request has three columns: product carries the password, zeros the offset
                // list from encodeZeros, and data the encrypted bytes.
                requestTable.addColumn("product", String.class, null, 4, false);
                requestTable.addColumn("zeros", String.class, null, -1, false);
                requestTable.addColumn("data", byte[].class, null, -1, false);
                tables.put(requestTable.getName(), requestTable);

                return tables;
            }
        };

        client.setResultFactory(new HttpDatabase.ResponseFactory() {
            @Override
            public HttpDatabase.Response createResponse() {
                return new Response();
            }
        });

        return client;
    }

    protected String sendRequest() {
        String result = null;
        Request request = encodeRequest();
        try {
            if (client != null) {
                HttpDatabase.HttpTable table = (HttpDatabase.HttpTable) client.getOrCreateTable(getServiceName());
                HttpDatabase.UpdateStatement statement = client.createStatement(table,
                        client.getValueSource(),
                        getEndpoint(),
                        true);
                statement.addParameter(requestTable.findColumn("product"), password);

                // encodeZeros rewrites request.data in place, so it must run before data is added;
                // when the payload has no zero byte, the zeros column is left out.
                byte[] zeros = encodeZeros(request.data, request.length);
                if (zeros != null) {
                    statement.addBinaryParameter(requestTable.findColumn("zeros"),
                            zeros,
                            0,
                            zeros.length);
                }
                statement.addBinaryParameter(requestTable.findColumn("data"),
                        request.data,
                        0,
                        request.length);

                Response response = (Response) statement.execute();
                // result stays null when the client is gone or the request fails; otherwise
                // Response turns a null body into an empty string.
                result = response.getValue();
                // The response is reset only after its value has been copied out.
                response.reset();
            } else {
                log.error("Still running while destroyed");
            }
        } catch (DataStore.DatabaseException e) {
            log.error("Remote service error", e);
        }
        return result;
    }

    private Request encodeRequest() {
        String query = buildQuery();
        // the query carries license keys and passwords, so only the endpoint is logged
        log.debug("preparing query string for {}", getEndpoint());

        // The same 16 random bytes serve as PBKDF2 salt and as the CBC IV, matching the 16-byte
        // AES block, and are written in clear into the output header.
        byte[] salt = SecureUtils.randomBytes(16);
        char[] password = this.password.toCharArray();
        byte[] target;
        int length;
        try {
            // 1024 iterations of PBKDF2 with HMAC-SHA1 yield a 128-bit key, so the cipher is
            // AES-128.
            PBEKeySpec spec = new PBEKeySpec(password, salt, 1024, 128);
            SecretKeyFactory secret = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] key = secret.generateSecret(spec).getEncoded();
            SecretKeySpec encryptedKey = new SecretKeySpec(key, "AES");
            byte[] iv = salt;
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, encryptedKey, ivSpec);
            byte[] plain = StringUtils.toUtf8Bytes(query);
            // Layout is byte 0 holding the value 1, bytes 1 to 16 the salt, and ciphertext from
            // byte 17; PKCS5 padding rounds up to the next 16-byte block, so a 40-byte query gives
            // 48 ciphertext bytes and a request length of 65.
            target = new byte[cipher.getOutputSize(plain.length) + 17];
            length = cipher.doFinal(plain, 0, plain.length, target, 17);
            target[0] = 1;
            System.arraycopy(salt, 0, target, 1, salt.length);
        } catch (GeneralSecurityException e) {
            // Crypto failures become an unchecked FormattedException, which sendRequest does not
            // catch, since it handles only DatabaseException.
            throw new FormattedException("request encoding", e);
        }

        // The length counts only the bytes doFinal wrote plus the 17-byte header, since
        // getOutputSize may reserve more room than is used.
        return new Request(target, length + 17);
    }

    /**
     * Replaces every zero byte with 127 and returns the space separated
     * hex offsets of the replaced bytes, or null if there were none.
     */
    private byte[] encodeZeros(byte[] buffer, int length) {
        ByteArrayOutputStream zeros = null;
        char zero = 0;
        final char nul = 127;
        // Only the first length bytes are scanned, so spare bytes at the end of a larger buffer
        // are left as they are.
        for (int i = 0; i < length; ++i) {
            if (buffer[i] == zero) {
                if (zeros != null) {
                    zeros.write(' ');
                } else {
                    zeros = new ByteArrayOutputStream();
                }

                // Offsets are written in hex with no padding, so zeros at offsets 1, 3 and 26
                // yield "1 3 1a", and those three bytes become 127.
                char[] chars = Integer.toHexString(i).toCharArray();
                for (char c : chars) {
                    zeros.write(c);
                }

                buffer[i] = nul;
            }

        }

        return zeros != null ? zeros.toByteArray() : null;
    }

    /**
     * Pairs the buffer with its valid length; data can be longer than length, and only the first
     * length bytes are sent.
     */
    private static class Request {

        public final int length;
        public final byte[] data;

        private Request(byte[] data, int length) {
            this.data = data;
            this.length = length;
        }
    }

    private static class Response extends HttpDatabase.Response {

        private String value;

        @Override
        protected void setTokens(String s) {
            // HttpDatabase passes the reply text through this callback; a null reply is stored as
            // an empty string, so a completed request reports an empty string rather than null.
            value = s != null ? s : "";
        }

        public String getValue() {
            return value;
        }
    }
}
