// Stand-in for the SSO client library: computes a signed SSO-over-REST authorization value.
package com.vmware.vim.sso.http;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

public class AuthCalculator {
   private static final Charset UTF8 = Charset.forName("UTF-8");
   private static final SecureRandom RANDOM = new SecureRandom();

   private final SignatureAlgorithm _algorithm;
   private final int _maxPartLength;

   AuthCalculator(SignatureAlgorithm algorithm, int maxPartLength) {
      _algorithm = algorithm;
      _maxPartLength = maxPartLength;
   }

   /**
    * Signs the request's method, URI, host, port, payload digest, a timestamp and a nonce with
    * the key, and returns the authorization value holding the token, the timestamp, the nonce
    * and the signature, cut into parts of at most maxPartLength characters, in order.
    */
   public String[] computeToken(Request request, PrivateKey key, String tokenXml)
      throws GeneralSecurityException, IOException
   {
      byte[] nonce = new byte[16];
      RANDOM.nextBytes(nonce);
      String nonceText = Base64.encodeBase64String(nonce);
      String timestamp = String.valueOf(System.currentTimeMillis());
      byte[] payloadDigest = MessageDigest.getInstance(_algorithm._digestName)
         .digest(IOUtils.toByteArray(request.payload()));
      String signed = request.method() + "\n" + request.requestURI() + "\n"
         + request.hostName() + "\n" + request.port() + "\n"
         + Base64.encodeBase64String(payloadDigest) + "\n" + timestamp + "\n" + nonceText;

      Signature signature = Signature.getInstance(_algorithm._signatureName);
      signature.initSign(key);
      signature.update(signed.getBytes(UTF8));
      String value = "token=\"" + Base64.encodeBase64String(tokenXml.getBytes(UTF8))
         + "\", ts=\"" + timestamp + "\", nonce=\"" + nonceText + "\", signature_alg=\""
         + _algorithm + "\", signature=\"" + Base64.encodeBase64String(signature.sign()) + "\"";

      List<String> parts = new ArrayList<String>();
      for (int start = 0; start < value.length(); start += _maxPartLength) {
         parts.add(value.substring(start, Math.min(value.length(), start + _maxPartLength)));
      }
      return parts.toArray(new String[parts.size()]);
   }
}
