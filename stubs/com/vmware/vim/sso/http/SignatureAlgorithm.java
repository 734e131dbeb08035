// Stand-in for the SSO client library: the algorithms a request can be signed with.
package com.vmware.vim.sso.http;

public enum SignatureAlgorithm {
   RSA_SHA256("SHA256withRSA", "SHA-256");

   final String _signatureName;
   final String _digestName;

   SignatureAlgorithm(String signatureName, String digestName) {
      _signatureName = signatureName;
      _digestName = digestName;
   }
}
