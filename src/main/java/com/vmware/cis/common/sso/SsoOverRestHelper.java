package com.vmware.cis.common.sso;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.http.AuthCalculator;
import com.vmware.vim.sso.http.AuthCalculatorFactory;
import com.vmware.vim.sso.http.SignatureAlgorithm;

import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;

public class SsoOverRestHelper {

   public static class SsoOverRestHelperException extends Exception {
      private static final long serialVersionUID = 1L;

      private SsoOverRestHelperException(Throwable cause) {
         super(cause);
      }

      private SsoOverRestHelperException(String message, Throwable cause) {
         super(message, cause);
      }

      private SsoOverRestHelperException(String message) {
         super(message);
      }

      private SsoOverRestHelperException() {
      }
   }

   public static final String TOKEN_NUM_PARTS_HEADER = "TokenParts";
   /**
    * Caps the number of token parts. A token needing more parts than this fails instead of
    * producing over 1000 headers.
    */
   public static final int TOKEN_NUM_PARTS_HEADER_MAXIMUM = 1000;
   public static final String TOKEN_EACH_PART_HEADER = "TokenPart";

   /**
    * SSO over REST uses tokens signed by the requestor to prove ownership of the claimed SSO
    * identity.
    *
    * Use this to calculate the authorization headers. You can pick a header chunk size N (i.e.
    * limiting the length of the one header) and one or more headers will be generated with a
    * signature based on your request, request signing key and N. Make sure each new request is
    * signed and timestamped, otherwise this signature is vulnerable to reuse exploits.
    *
    * @param req
    *           SSO over HTTP request object that's signed
    * @param reqSigningKey
    *           Private side of the public key the REST server expects to verify the request signing
    *           using
    * @param token
    *           token to be included in the request headers
    * @param headerChunkSize
    *           maximum length of a single header, must be positive
    * @return multiple headers in a map to be included with your request: one header per token part
    *         plus a header holding the number of parts
    * @throws SsoOverRestHelperException
    */
   public static Map<String, String> calcAuthHeader(
      SsoOverRestRequest req, PrivateKey reqSigningKey, SamlToken token, int headerChunkSize)
         throws SsoOverRestHelperException
   {
      // Checked before the try block, so this IllegalArgumentException reaches the caller
      // unwrapped.
      if (headerChunkSize <= 0) {
         throw new IllegalArgumentException("Invalid header chunk size!");
      }
      // Each part gets a numbered header name so the order of the parts is kept.
      Map<String, String> headerMap = new HashMap<String, String>();

      AuthCalculator calc;
      try {
         // SHA256 by default.
         calc = AuthCalculatorFactory.instance(
            SignatureAlgorithm.RSA_SHA256, headerChunkSize);

         // The token travels in its XML form. headerChunkSize bounds the length of each returned
         // part.
         String[] authHeaders = calc.computeToken(req, reqSigningKey, token.toXml());
         if (authHeaders.length > TOKEN_NUM_PARTS_HEADER_MAXIMUM) {
            throw new SsoOverRestHelperException(String.format(
               "Number of headers %d exceeded maximum of %s", authHeaders.length,
               TOKEN_NUM_PARTS_HEADER_MAXIMUM));
         } else {
            for (int i = 0; i < authHeaders.length; i++) {
               // Parts are numbered from zero. For example, three parts give TokenPart0,
               // TokenPart1 and TokenPart2, plus TokenParts=3.
               headerMap.put(TOKEN_EACH_PART_HEADER + i, authHeaders[i]);
            }
            headerMap.put(TOKEN_NUM_PARTS_HEADER, String.valueOf(authHeaders.length));
         }
         return headerMap;
      } catch (SsoOverRestHelperException e) {
         // Rethrown as is, so the part-count error is not wrapped a second time by the catch-all
         // below.
         throw e;
      } catch (Exception e) {
         throw new SsoOverRestHelperException(e);
      }
   }
}
