// Stand-in for the SSO client library: makes admin clients for one server configuration.
package com.vmware.vim.sso.admin.client;

public interface AdminClientFactory {
   AdminClient createAdminClient(ClientConfiguration configuration);
}
