// Stand-in for the SSO client library: how an admin client authenticates.
package com.vmware.vim.sso.admin.client;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

public class ClientConfiguration {
   /**
    * A token, and the private key of its confirmation certificate for a holder-of-key token.
    */
   public static class AuthenticationData {
      private final SamlToken _token;
      private final PrivateKey _privateKey;

      public AuthenticationData(SamlToken token) {
         this(token, null);
      }

      public AuthenticationData(SamlToken token, PrivateKey privateKey) {
         _token = token;
         _privateKey = privateKey;
      }

      public SamlToken getToken() {
         return _token;
      }

      public PrivateKey getPrivateKey() {
         return _privateKey;
      }
   }

   private final AuthenticationData _authenticationData;

   /**
    * An anonymous client.
    */
   public ClientConfiguration() {
      this(null);
   }

   public ClientConfiguration(AuthenticationData authenticationData) {
      _authenticationData = authenticationData;
   }

   public AuthenticationData getAuthenticationData() {
      return _authenticationData;
   }
}
