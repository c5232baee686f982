package com.ralmelix.cipher;

import com.ralmelix.archive.ArchiveConstants.CipherAlgorithm;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Cipher Factory
 * 
 *
 */
public abstract class CipherProvider {

    public Cipher createCipher(CipherAlgorithm algorithm, byte[] password, boolean encrypt) throws GeneralSecurityException {

        switch (algorithm) {
            case DES:
                return createDesCipher(password, encrypt);

            case AES:
                return createAesCipher(password, encrypt);

            default:
                throw new IllegalArgumentException("Unsupported algorithm: " + algorithm);
        }

    }

    /**
     * Factory for Des Cipher. The implementation should initialize the Cipher appropriately and return
     * it
     * 
     * @param password the password
     * @param encrypt true if encrypt mode, otherwise decrypt mode
     * @return the Cipher
     * @throws GeneralSecurityException
     */
    protected abstract Cipher createDesCipher(byte[] password, boolean encrypt) throws GeneralSecurityException;

    /**
     * Factory for AES Cipher. The implementation should initialize the Cipher appropriately and
     * return it
     * 
     * @param password the password
     * @param encrypt true if encrypt mode, otherwise decrypt mode
     * @return the Cipher
     * @throws GeneralSecurityException
     */
    protected abstract Cipher createAesCipher(byte[] password, boolean encrypt) throws GeneralSecurityException;

    public int getKeySize(CipherAlgorithm algorithm) {
        switch (algorithm) {
            case DES:
                return 20;

            case AES:
                return 16;

            default:
                return 0;
        }
    }


}
