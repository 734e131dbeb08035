// Stand-in for the SSO client library: what a new solution user is created with.
package com.vmware.vim.sso.admin;

import java.security.cert.X509Certificate;

public class SolutionDetails {
   private final X509Certificate _certificate;
   private final String _description;

   public SolutionDetails(X509Certificate certificate, String description) {
      _certificate = certificate;
      _description = description;
   }

   public X509Certificate getCertificate() {
      return _certificate;
   }
}
