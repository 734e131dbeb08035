// Stand-in for the SSO client library: a token service fault.
package com.vmware.vim.sso.client.exception;

public class CertificateValidationException extends Exception {
   private static final long serialVersionUID = 1L;

   public CertificateValidationException(String message) {
      super(message);
   }
}
