package com.jalrorel.game.artofwar2;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The licence client's check of the service's answer (Messages.deliver): a licensed code counts
 * only with data signed for the public key that names this request's nonce and package.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceReplyTest {
  private static final String PACKAGE = "com.jalrorel.game.artofwar2";
  private String told;

  private String answer(String publicKey, int code, String data, String signature) {
    LoaderConfig policy = new LoaderConfig(null, null, new Hashtable(), new byte[0], new byte[0],
        new byte[0]);
    // This request's nonce is 7 and its package is PACKAGE, so only data beginning "0|7|" +
    // PACKAGE matches.
    new Messages(policy, new LifecycleListener() {
      public void onStart() {
        told = "allow";
      }

      public void onPauseEvent() {
        told = "refuse";
      }

      public void onStop() {
        told = "error";
      }
    }, 7, PACKAGE).deliver(publicKey, code, data, signature);
    return told;
  }

  private static String sign(KeyPair pair, String data) throws Exception {
    // The allow case passes only if the client verifies under this same scheme.
    Signature signer = Signature.getInstance("SHA1withRSA");
    signer.initSign(pair.getPrivate());
    signer.update(data.getBytes("UTF-8"));
    return Base64.encodeToString(signer.sign(), Base64.DEFAULT);
  }

  @Test
  public void wrongAnswersAreRefused() throws Exception {
    // The test's own key pair: the program holds none (its client is given a blank key).
    KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);
    String mine = "0|7|" + PACKAGE + "|1";
    String otherNonce = "0|8|" + PACKAGE + "|1";
    // The right key and signature, but for nonce 8.
    assertEquals("refuse", answer(key, 0, otherNonce, sign(pair, otherNonce)));
    // Signed correctly, but naming another package.
    assertEquals("refuse", answer(key, 0, "0|7|other.app|1", sign(pair, "0|7|other.app|1")));
    // The data is right, but the signature is over different data.
    assertEquals("refuse", answer(key, 0, mine, sign(pair, otherNonce)));
    // A blank public key refuses even a correct answer.
    assertEquals("refuse", answer("", 0, mine, sign(pair, mine)));
    // Code 1 with no signature.
    assertEquals("refuse", answer(key, 1, mine, null));
    assertEquals("refuse", answer(key, Messages.NO_ANSWER, null, null));
    // Only the right answer under the test's own key, in the test's own call, passes.
    assertEquals("allow", answer(key, 0, mine, sign(pair, mine)));
  }
}
