// Stand-in for the SSO client library: SSL certificate thumbprints.
package com.vmware.vim.vmomi.core.impl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class SslUtil {
   /**
    * SHA-1 of the certificate's DER encoding as colon-separated upper-case hex pairs.
    */
   public static String computeCertificateThumbprint(X509Certificate certificate)
      throws NoSuchAlgorithmException, CertificateEncodingException
   {
      StringBuilder thumbprint = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())) {
         thumbprint.append(thumbprint.length() > 0 ? ":" : "").append(String.format("%02X", b));
      }
      return thumbprint.toString();
   }
}
