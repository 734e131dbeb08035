// Stand-in for the SSO client library: what a new local group is created with.
package com.vmware.vim.sso.admin;

public class GroupDetails {
   private final String _description;

   public GroupDetails(String description) {
      _description = description;
   }
}
