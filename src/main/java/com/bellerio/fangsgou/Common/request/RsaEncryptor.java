/*
 * Encrypts a string with a fixed RSA public key and returns the result in Base64. encrypt gets the
 * embedded X.509 key from loadPublicKey and runs one PKCS#1 v1.5 encryption over the UTF-8 bytes.
 * Any failure is swallowed and the literal "error" is returned instead.
 */
package com.bellerio.fangsgou.Common.request;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaEncryptor {
  static public String encrypt(String plain) {
    // Returned as-is when any step below throws, so callers get this text rather than an
    // exception.
    String encrypted = "error";
    String publicKeyModulus = "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA36Q3JAcCx/8zkKDvmbUzhHJ/JFuqkUqEGxEWmBbzutRNphGzEKi86eR01KiLop6Hi/GAYgIqI7JNiXLI1ubptR0RK+aAaUeusjmIhzIwB563heYjR/3uWA/kfXGoaOqVenr81/nMgzuZs+FAAKfMKfmKJet+PvP1HhZx3X4Wl1Vn2T0qqVDeCg+1sm7Ok7ETqMSYF5ddFlThFeyMblg8zlHwaVJk5pfymAuq/5ytkIQwWMQm4ULlY6vjqqG2qG2IPD1DcIhl/20px341OUzcAFypkfZ5LjDnZNOv+c8L0ySWdYYZs22C5t3fSFPAljMwLDReL3WKwjj6LgwdJj0GbGCRaX+J/Yb7ZStvzkIHn42rLIHfdA8pSb5j5l677VAZkDHkx9I1AGEYlz1H7ZH2KIFWqyYgkOYLDvbR15JNnnccpDxaNHO2prpKQIn7FCgApgla6Rmsy6Yow0ibVUwajOaHZou5MIJuXxnxhHN4KpsEIe7dzCYt/0HybJWLBZXqz4xvBkRBSZHncCh8nggnwVp3WGNt6zQTq01sDoDRiQ3ZcfYPRYKnQWtc4XW6kA5pAQStpQvsWVe21Emwm+k/4A+h0LohBS8aQjNrbupeAqvV1Oh2I/ySt9Vqbi5DO1qRYKJsUF7HzDPQIZitLsLx+t9W5/CiUZDRRrYj4UfryVsCAwEAAQ==";
    try {
      //载入公钥
      PublicKey pubKey = loadPublicKey("RSA", publicKeyModulus);
      //RSA加密
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.ENCRYPT_MODE, pubKey);
      // A single doFinal with PKCS#1 v1.5 padding accepts at most the key length in bytes minus
      // 11; longer input throws, and the method then returns "error".
      byte[] encryptedBytes = cipher.doFinal(plain.getBytes("UTF-8"));
      // Base64.DEFAULT wraps output lines and adds a trailing line break, so the result contains
      // newline characters.
      encrypted = new String(Base64.encode(encryptedBytes, Base64.DEFAULT));
    } catch (Exception e) {
    }
    return encrypted;
  }

  /**
   * 从字符串中装在公钥
   */
  private static PublicKey loadPublicKey(String algorithm, String base64Key) throws NoSuchAlgorithmException,
      InvalidKeySpecException {
    // Expects Base64 of a DER-encoded SubjectPublicKeyInfo, which is the form X509EncodedKeySpec
    // parses.
    byte[] keyBytes = Base64.decode(base64Key, Base64.DEFAULT);
    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
    KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
    return keyFactory.generatePublic(keySpec);
  }
}
