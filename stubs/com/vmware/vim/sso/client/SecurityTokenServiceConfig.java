// Stand-in for the SSO client library: where the token service is and which certificates it is trusted by.
package com.vmware.vim.sso.client;

import java.net.URL;
import java.security.Key;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;

public class SecurityTokenServiceConfig {
   /**
    * The service's URL; over https its SSL certificate must be one of the certificates or have
    * the thumbprint.
    */
   public static class ConnectionConfig {
      final URL _url;
      final X509Certificate[] _trustedCertificates;
      final String _thumbprint;

      public ConnectionConfig(URL url, X509Certificate[] trustedCertificates, String thumbprint) {
         _url = url;
         _trustedCertificates = trustedCertificates;
         _thumbprint = thumbprint;
      }
   }

   /**
    * The key that signs the requests and the certificate that the issued tokens are confirmed by.
    */
   public static class HolderOfKeyConfig {
      final Key _privateKey;
      final X509Certificate _certificate;

      /**
       * The security provider is not used here: the platform's signature providers serve.
       */
      public HolderOfKeyConfig(Key privateKey, X509Certificate certificate,
         Provider securityProvider)
      {
         _privateKey = privateKey;
         _certificate = certificate;
      }
   }

   final ConnectionConfig _connection;
   final X509Certificate[] _signingCertificates;
   final ExecutorService _executorService;
   final HolderOfKeyConfig _holderOfKey;

   /**
    * @param signingCertificates
    *           the certificates that the returned tokens' signatures must check against
    * @param executorService
    *           runs the requests when not null
    */
   public SecurityTokenServiceConfig(ConnectionConfig connection,
      X509Certificate[] signingCertificates, ExecutorService executorService)
   {
      this(connection, signingCertificates, executorService, null);
   }

   public SecurityTokenServiceConfig(ConnectionConfig connection,
      X509Certificate[] signingCertificates, ExecutorService executorService,
      HolderOfKeyConfig holderOfKey)
   {
      _connection = connection;
      _signingCertificates = signingCertificates;
      _executorService = executorService;
      _holderOfKey = holderOfKey;
   }
}
