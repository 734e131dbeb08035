/*
 * Shared fixture for the SSO tests. The constructor generates the SSL, signing and holder
 * certificates, starts SsoServerStandIn with an administrator and a plain user, and builds the
 * admin and STS URLs from the given protocol and port. Because construction starts the server,
 * each caller must call server.stop(), and instances alive at the same time need different ports.
 * verifier, clientHelper and adminToken build fresh objects from these fields on every call.
 */
package com.vmware.cis.common.sso;

import com.vmware.cis.common.sso.CertificateGenerator.CertificateAndPrivateKey;
import com.vmware.cis.common.sso.impl.ClientHelperImpl;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.impl.SslUtil;

import java.net.URI;
import java.net.URL;
import java.security.cert.X509Certificate;

import standin.SsoServerStandIn;

/**
 * The SSO server stand-in from stubs/, started on localhost with certificates from
 * CertificateGenerator, an administrator and a plain user.
 */
public class SsoTestServer {
   public static final String DOMAIN = "sso.example";
   public static final String ADMIN = "administrator";
   public static final String ADMIN_PASSWORD = "Admin!23";
   public static final String USER = "user";
   public static final String USER_PASSWORD = "User!23";

   /**
    * Matches one thumbprint only, or none, and keeps the chain it is told of.
    */
   public static class Verifier implements ThumbprintVerifier {
      /**
       * Thumbprint of the one accepted certificate, or null to accept none.
       */
      private final String _accepted;
      /**
       * Public so tests can read what onSuccess saw; both stay null and false until a connection
       * succeeds.
       */
      public X509Certificate[] _chain;
      public boolean _trusted;

      public Verifier(X509Certificate accepted) throws Exception {
         _accepted = (accepted != null) ? SslUtil.computeCertificateThumbprint(accepted) : null;
      }

      @Override
      public Result verify(String thumbprint) {
         // equals is called on the presented thumbprint, so a null _accepted does not throw; it
         // simply never matches.
         return thumbprint.equals(_accepted) ? Result.MATCH : Result.MISMATCH;
      }

      @Override
      public void onSuccess(X509Certificate[] chain, String thumbprint, Result verifyResult,
         boolean trustedChain, boolean verifiedAssertions)
      {
         _chain = chain;
         _trusted = trustedChain;
      }
   }

   public final CertificateAndPrivateKey ssl;
   public final CertificateAndPrivateKey signing;
   public final CertificateAndPrivateKey holder;
   public final SsoServerStandIn server;
   public final URL adminUrl;
   public final URL stsUrl;

   public SsoTestServer(String protocol, int port) throws Exception {
      // All three last one day. holder is the key pair that adminToken binds the administrator's
      // token to.
      ssl = CertificateGenerator.generateCertificate("CN=localhost", 1);
      signing = CertificateGenerator.generateCertificate("CN=signing", 1);
      holder = CertificateGenerator.generateCertificate("CN=holder", 1);
      server = new SsoServerStandIn(DOMAIN, ssl.getCertificate(), signing.getCertificate(),
         signing.getPrivateKey());
      server.addPersonUser(ADMIN, ADMIN_PASSWORD, true);
      // false makes user a plain account that can get tokens but not manage principals, which the
      // admin tests rely on.
      server.addPersonUser(USER, USER_PASSWORD, false);
      server.start("localhost", port);
      // Only the URLs carry the protocol; the client tests reach a server built this way over http
      // as well as https.
      adminUrl = new URL(protocol + "://localhost:" + port + "/sso-adminserver/sdk");
      stsUrl = new URL(protocol + "://localhost:" + port + "/sts/STSService");
   }

   public URI adminUri() throws Exception {
      return adminUrl.toURI();
   }

   public Verifier verifier() throws Exception {
      return new Verifier(ssl.getCertificate());
   }

   /**
    * A token client given this server's SSL and signing certificates.
    */
   public ClientHelperImpl clientHelper() throws Exception {
      // This form takes the server's certificates directly instead of fetching the chain from the
      // admin URL, so it needs no verifier.
      return new ClientHelperImpl(stsUrl, new X509Certificate[] { ssl.getCertificate() },
         new X509Certificate[] { signing.getCertificate() });
   }

   /**
    * The administrator's holder-of-key token, confirmed by the holder certificate.
    */
   public SamlToken adminToken() throws Exception {
      // Each call requests a new token with lifetime 600 from a new client.
      return clientHelper().acquireHolderOfKeyToken(ADMIN, ADMIN_PASSWORD, holder.getCertificate(),
         holder.getPrivateKey(), 600);
   }
}
