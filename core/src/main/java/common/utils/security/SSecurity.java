/*
 * Turns text into Base64 by adding key bytes to its bytes over several passes, reverses that
 * transform, and hashes text to an MD5 hex string; main prints a round trip and a digest.
 */
package common.utils.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.bind.DatatypeConverter;

public class SSecurity {

  public static String encrypt(String text, String key) {
    return encrypt(text, key, 5);
  }

  public static String encrypt(String text, String key, int loop) {
    byte[] byteText = text.getBytes();
    byte[] byteKey = key.getBytes();
    // Each pass adds the key byte at i mod key length and byte overflow wraps, so subtracting the
    // same bytes for the same pass count restores the text: byte 100 with key byte 30 over 5
    // passes becomes 250, stored as -6, and returns to 100. An empty key makes i % 0 throw for
    // non-empty text.
    for (int l = 0; l < loop; l++) {
      for (int i = 0; i < byteText.length; i++) {
        int j = i % byteKey.length;
        byteText[i] += byteKey[j];
      }
    }
    return DatatypeConverter.printBase64Binary(byteText);
  }

  public static String decrypt(String text, String key) {
    return decrypt(text, key, 5);
  }

  public static String decrypt(String text, String key, int loop) {
    byte[] byteText = DatatypeConverter.parseBase64Binary(text);
    byte[] byteKey = key.getBytes();
    for (int l = 0; l < loop; l++) {
      for (int i = 0; i < byteText.length; i++) {
        int j = i % byteKey.length;
        byteText[i] -= byteKey[j];
      }
    }
    return new String(byteText);
  }

  public static String MD5(String md5) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] array = md.digest(md5.getBytes());
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < array.length; ++i) {
        // OR-ing 0x100 forces three hex digits so the last two keep a leading zero: 0x0A becomes
        // 10a, then 0a.
        sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
    }
    // Returns null only when the MD5 algorithm is unavailable.
    return null;
  }

  public static void main(String[] args) {
    String key = "This is a strong key!";

    String enc = encrypt("Hello world!", key);
    System.out.println(enc);
    System.out.println(decrypt(enc, key));
    System.out.println(MD5("YOUR_SECRET_HERE"));
  }

}
