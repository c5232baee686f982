/*
 * Fills byte arrays from a newly obtained SHA1PRNG SecureRandom and computes SHA-1 digests,
 * turning the checked NoSuchAlgorithmException into an unchecked FormattedException.
 */
package com.b.util;

import app.annotation.NonNull;
import com.ralmelix.exception.FormattedException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class SecureUtils {
	
	private SecureUtils() {}

	public static byte[] randomBytes(int randomLen) {
		byte[] randomBytes = new byte[randomLen];
		fillRandomBytes(randomBytes);
		return randomBytes;
	}
	
	public static void fillRandomBytes(byte[] out) {
		SecureRandom rnGen = null;
		try {
			// A new generator is obtained on every call and seeds itself on first use, so calls
			// share no generator state.
			rnGen = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			throw new FormattedException("error while generating random", e);
		}
		rnGen.nextBytes(out);
	}
	
	public static byte[] sha1(@NonNull byte[] data) {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA1");
			return sha1.digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new FormattedException("WTF exception ?", e);
		}
	}
	
}
