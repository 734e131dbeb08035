// Stand-in for the SSO client library: an SSO admin fault.
package com.vmware.vim.sso.admin.exception;

public class DuplicateSolutionCertificateException extends Exception {
   private static final long serialVersionUID = 1L;

   public DuplicateSolutionCertificateException(String message) {
      super(message);
   }
}
