package com.jalrorel.game.artofwar2;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * One licence request: it checks the service's answer and tells the listener the outcome.
 */
final class Messages {
  /** The answer when the service could not be asked or did not answer in time. */
  static final int NO_ANSWER = 257;
  final LoaderConfig policy;
  final LifecycleListener callback;
  /**
   * Random for each request. The signed data must echo it back.
   */
  final int nonce;
  final String packageName;

  Messages(LoaderConfig policy, LifecycleListener callback, int nonce, String packageName) {
    this.policy = policy;
    this.callback = callback;
    this.nonce = nonce;
    this.packageName = packageName;
  }

  /**
   * Codes 0 (licensed) and 2 (licensed, old key) count only with signed data that the public key
   * verifies and that names this request's nonce and package; 1 is not licensed; any other code
   * is to be retried. The listener is then told whether the policy allows access.
   */
  void deliver(String publicKey, int code, String signedData, String signature) {
    LicenseResult result;
    if (code == 0 || code == 2) {
      // A failed check counts as not licensed, never as retry.
      result = verified(publicKey, signedData, signature) ? LicenseResult.LICENSED
          : LicenseResult.NOT_LICENSED;
    } else if (code == 1) {
      result = LicenseResult.NOT_LICENSED;
    } else {
      result = LicenseResult.RETRY;
    }
    // Stored before the callback is chosen, so allowAccess reflects this answer.
    policy.processServerResponse(result);
    if (policy.allowAccess()) {
      callback.onStart();
    } else {
      callback.onPauseEvent();
    }
  }

  /**
   * The signed data reads code|nonce|package|...
   */
  private boolean verified(String publicKey, String signedData, String signature) {
    try {
      PublicKey key = KeyFactory.getInstance("RSA")
          .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
      Signature check = Signature.getInstance("SHA1withRSA");
      check.initVerify(key);
      // The signature covers the exact UTF-8 bytes of signedData.
      check.update(signedData.getBytes("UTF-8"));
      if (!check.verify(Base64.decode(signature, Base64.DEFAULT))) {
        return false;
      }
      // Example: 0|12345|pkg|... splits so that fields[1] must equal the nonce and fields[2] the
      // package.
      String[] fields = signedData.split("\\|");
      return fields.length > 2 && fields[1].equals(String.valueOf(nonce))
          && fields[2].equals(packageName);
    } catch (Exception e) {
      // Any failure, including null data or signature or an unreadable key, counts as unverified.
      return false;
    }
  }
}
