// Stand-in for the SSO client library: a token service fault.
package com.vmware.vim.sso.client.exception;

public class TokenRequestRejectedException extends Exception {
   private static final long serialVersionUID = 1L;

   public TokenRequestRejectedException(String message) {
      super(message);
   }
}
