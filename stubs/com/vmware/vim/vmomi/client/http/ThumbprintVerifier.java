// Stand-in for the SSO client library: the caller's check of a server's SSL certificate thumbprint.
package com.vmware.vim.vmomi.client.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

public interface ThumbprintVerifier {
   enum Result {
      MATCH, MISMATCH
   }

   /**
    * Tells whether the server whose SSL certificate has this thumbprint is accepted.
    */
   Result verify(String thumbprint);

   /**
    * Called after an accepted handshake with the server's chain.
    */
   void onSuccess(X509Certificate[] chain, String thumbprint, Result verifyResult,
      boolean trustedChain, boolean verifiedAssertions) throws SSLException;
}
