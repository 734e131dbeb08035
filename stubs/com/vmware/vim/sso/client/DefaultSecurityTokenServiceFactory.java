// Stand-in for the SSO client library: makes token service clients.
package com.vmware.vim.sso.client;

public class DefaultSecurityTokenServiceFactory {
   public static SecurityTokenService getSecurityTokenService(SecurityTokenServiceConfig config) {
      return new SecurityTokenService(config);
   }
}
