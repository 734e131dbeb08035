// Stand-in for the SSO client library: makes admin clients that reach the SSO server stand-in.
package com.vmware.vim.sso.admin.client.vmomi;

import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.AdminClientFactory;
import com.vmware.vim.sso.admin.client.ClientConfiguration;

public class VmomiClientFactory {
   public static AdminClientFactory createAdminClientFactory(final VmomiClientConfiguration config) {
      return new AdminClientFactory() {
         @Override
         public AdminClient createAdminClient(ClientConfiguration configuration) {
            return new VmomiAdminClient(config, configuration.getAuthenticationData());
         }
      };
   }
}
