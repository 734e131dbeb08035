package com.vmware.cis.common.sso;

import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.AdminClientFactory;
import com.vmware.vim.sso.admin.client.ClientConfiguration;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientConfiguration;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.net.URI;
import java.security.KeyStore;
import java.security.PrivateKey;

/**
 * Static factory for SSO admin clients. It holds no state, so every call builds a fresh
 * configuration and client.
 */
public class AdminClientUtil {
   /**
    * Create an admin client with authentication data and thumbprint verifier
    *
    * @param authData
    *           token used for authentication, may be null
    * @param hokKey
    *           holder-of-key private key bound to the token, may be null
    * @param serverUri
    *           SSO server address, e.g. "https://sso.example:446/sso-adminserver/sdk"
    * @param trustKeyStore
    *           key store
    * @param trustKeyStorePassword
    *           key store password
    * @param thumbprintVerifier
    *           thumbprint verifier
    * @return AdminClient
    */
   public static AdminClient createAdminClient(
      SamlToken authData,
      PrivateKey hokKey,
      URI serverUri,
      KeyStore trustKeyStore,
      String trustKeyStorePassword,
      ThumbprintVerifier thumbprintVerifier
      )
   {

      // Build config
      VmomiClientConfiguration.Builder clientConfigBuilder =
         new VmomiClientConfiguration.Builder(
            serverUri,
            VmomiClientConfiguration.Version.Version2);
      // Must be set before createConfig. Server certificates are then checked against both the
      // thumbprint verifier and the given trust store.
      clientConfigBuilder.setSslConfiguration(
         new VmomiClientConfiguration.SslConfiguration(
            thumbprintVerifier, trustKeyStore, trustKeyStorePassword));
      VmomiClientConfiguration config = clientConfigBuilder.createConfig();

      // Create Admin client factory
      AdminClientFactory clientFactory = VmomiClientFactory.createAdminClientFactory(config);

      // Set token
      ClientConfiguration.AuthenticationData authClientConfig = null;
      // A null token means no authentication data, and hokKey is then ignored. A token with no key
      // gives authentication data without a holder-of-key key.
      if (authData != null) {
         authClientConfig = hokKey != null ?
            new ClientConfiguration.AuthenticationData(authData, hokKey)
            : new ClientConfiguration.AuthenticationData(authData);
      }

      // With no authentication data, the default configuration is used and the client is
      // unauthenticated.
      ClientConfiguration clientConfig = authClientConfig != null ? new ClientConfiguration(
         authClientConfig)
         : new ClientConfiguration();

      // Create client
      return clientFactory.createAdminClient(clientConfig);
   }

   /**
    * Create an admin client with anonymous authentication
    *
    * @param serverUri
    *           SSO server address, e.g. "https://sso.example:446/sso-adminserver/sdk"
    * @param trustKeyStore
    *           key store
    * @param trustKeyStorePassword
    *           key store password
    * @param tpVerifier
    *           thumbprint verifier
    * @return AdminClient
    */
   public static AdminClient createAdminClientAnonymous(
      URI serverUri,
      KeyStore trustKeyStore,
      String trustKeyStorePassword,
      ThumbprintVerifier tpVerifier)
   {
      // Passing a null token and a null key takes the anonymous branch of createAdminClient.
      return createAdminClient(
         null, null, serverUri, trustKeyStore, trustKeyStorePassword, tpVerifier);
   }
}
