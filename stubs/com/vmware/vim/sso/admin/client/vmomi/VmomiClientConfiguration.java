// Stand-in for the SSO client library: where the admin server is and how its SSL certificate is checked.
package com.vmware.vim.sso.admin.client.vmomi;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.net.URI;
import java.security.KeyStore;

public class VmomiClientConfiguration {
   public enum Version {
      Version2
   }

   /**
    * A server certificate is accepted when the trust store holds it or the verifier matches its
    * thumbprint.
    */
   public static class SslConfiguration {
      final ThumbprintVerifier _thumbprintVerifier;
      final KeyStore _trustStore;

      /**
       * The trust store is already loaded, so its password is not needed here.
       */
      public SslConfiguration(ThumbprintVerifier thumbprintVerifier, KeyStore trustStore,
         String trustStorePassword)
      {
         _thumbprintVerifier = thumbprintVerifier;
         _trustStore = trustStore;
      }
   }

   public static class Builder {
      private final URI _serverUri;
      private SslConfiguration _sslConfiguration;

      public Builder(URI serverUri, Version version) {
         _serverUri = serverUri;
      }

      public void setSslConfiguration(SslConfiguration sslConfiguration) {
         _sslConfiguration = sslConfiguration;
      }

      public VmomiClientConfiguration createConfig() {
         return new VmomiClientConfiguration(_serverUri, _sslConfiguration);
      }
   }

   final URI _serverUri;
   final SslConfiguration _sslConfiguration;

   private VmomiClientConfiguration(URI serverUri, SslConfiguration sslConfiguration) {
      _serverUri = serverUri;
      _sslConfiguration = sslConfiguration;
   }
}
