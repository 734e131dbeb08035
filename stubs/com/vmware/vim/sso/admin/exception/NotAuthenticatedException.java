// Stand-in for the SSO client library: an SSO admin fault.
package com.vmware.vim.sso.admin.exception;

public class NotAuthenticatedException extends Exception {
   private static final long serialVersionUID = 1L;

   public NotAuthenticatedException(String message) {
      super(message);
   }
}
