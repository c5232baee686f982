/*
 * Builds DES and AES ciphers in ECB mode with PKCS5 padding, keyed by the SHA-1 digest of the
 * UTF-8 product id followed by the password; encrypt chooses between the encrypt and decrypt
 * modes.
 */
package com.ralmelix.archive;

import com.ralmelix.cipher.CipherProvider;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher provider whose keys are the SHA-1 digest of the product id followed by the archive's
 * password.
 */
public class ReflectiveCipherProvider extends CipherProvider {

    private final byte[] productId;

    public ReflectiveCipherProvider(String productId) {
        // A null product id gives an empty prefix, so the key is the digest of the password alone.
        this.productId = productId != null ? productId.getBytes(StandardCharsets.UTF_8) : new byte[0];
    }

    private byte[] deriveKey(byte[] password) throws GeneralSecurityException {
        // A new digest on each call keeps concurrent calls apart; digest(password) appends the
        // password and finishes, giving 20 bytes.
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(productId);
        return digest.digest(password);
    }

    @Override
    protected Cipher createDesCipher(byte[] password, boolean encrypt) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(deriveKey(password))));
        return cipher;
    }

    @Override
    protected Cipher createAesCipher(byte[] password, boolean encrypt) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(Arrays.copyOf(deriveKey(password), 16), "AES"));
        return cipher;
    }
}
