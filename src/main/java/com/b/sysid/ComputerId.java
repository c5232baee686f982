/*
 * Derives a short machine identifier: the platform's system identifier bytes are hashed and folded
 * down to six bytes, which getId renders as letters and digits. When no system identifier is
 * available, the byte method returns null, and getId then returns null too.
 */
package com.b.sysid;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jni.com.garvivel.os.OSUtils;

import com.ralmelix.exception.FormattedException;
import com.jalnedor.common.Foundation;

public class ComputerId {
  private ComputerId() {
  }

  public static byte[] getSystemIdBytes() {
    byte[] macAddress = OSUtils.getSystemIdentifier();
    if (macAddress != null) {
      macAddress = deriveBytes(macAddress);
    } else {
      Foundation.LOG.warn("Unable to retrieve computer ID.");
    }

    return macAddress;
  }

  public static String getId() {
    return formatId(getSystemIdBytes());
  }

  /**
   * Hashes an array of bytes with SHA-1 and XORs pairs of the resulting 20-byte hash into a 6-byte identifier.
   *
   * @param bytes input
   * @return a 6-byte identifier
   */
  private static byte[] deriveBytes(byte[] bytes) {
    try {
      // The digest is always 20 bytes, so every index read below is in range.
      MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
      byte[] bytes1 = messageDigest.digest(bytes);

      byte[] r = new byte[6];
      r[0] = (byte) (bytes1[9] ^ bytes1[16]);
      r[1] = (byte) (bytes1[17] ^ bytes1[1]);
      r[2] = (byte) (bytes1[14] ^ bytes1[5]);
      r[3] = (byte) (bytes1[19] ^ bytes1[3]);
      r[4] = (byte) (bytes1[18] ^ bytes1[15]);
      r[5] = (byte) (bytes1[6] ^ bytes1[7]);

      return r;
    } catch (NoSuchAlgorithmException e) {
      throw new FormattedException(e);
    }
  }

  /*
   * Each byte becomes a letter (tens) and a digit (units), filling the pattern "abc-123-def-456".
   */
  private static String formatId(byte[] bytes) {
    // Anything other than exactly six bytes, including null, gives null instead of a string.
    if (bytes == null || bytes.length != 6) {
      return null;
    }

    StringBuilder builder = new StringBuilder("abc-123-def-456");
    for (int i = 0; i < 6; i++) {
      // Masking makes the byte 0 to 255. The tens, 0 to 25, map to 'a' to 'z', and the units to
      // '0' to '9'; for example 123 gives 'm' and '3', and 255 gives 'z' and '5'.
      int value = bytes[i] & 0xff;
      int mod = value % 10;
      value = (value - mod) / 10;

      int letter = value + 'a';
      int number = mod + '0';

      // Bytes 0 to 2 go to positions 0 to 2 with their digits at 4 to 6. Bytes 3 to 5 skip ahead
      // to 8 to 10 with their digits at 12 to 14, so every letter and digit of the template is
      // overwritten.
      int start = 5 * (i / 3);
      start += i;
      builder.setCharAt(start, (char) letter);
      builder.setCharAt(start + 4, (char) number);
    }

    return builder.toString();
  }

  private static byte[] condense(byte[] bytes) {
    byte[] r;

    if (bytes.length != 15) {
      return null;
    }

    r = new byte[6];

    r[0] = (byte) (bytes[9] ^ bytes[11]);
    r[1] = (byte) (bytes[5] ^ bytes[8]);
    r[2] = (byte) (bytes[13] ^ bytes[2]);
    r[3] = (byte) (bytes[7] ^ bytes[6]);
    r[4] = (byte) (bytes[10] ^ bytes[14]);
    r[5] = (byte) (bytes[12] ^ bytes[4]);

    return r;
  }
}
