/*
 * Checks the AdminClient factories against a live SsoTestServer. It covers a holder-of-key token
 * with its key, a bearer token without a key, and an anonymous client that can read server
 * certificates but is refused domain queries. It also checks that a holder-of-key token fails with
 * a missing or wrong key. A server whose thumbprint the verifier rejects is reached only when a
 * trust store holds its certificate. Each test starts a fresh server on port 17444 and stops it
 * afterwards, so the port is free for the next test.
 */
package com.vmware.cis.common.sso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.exception.NotAuthenticatedException;
import com.vmware.vim.sso.client.SamlToken;

import java.io.UncheckedIOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.SSLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AdminClientUtilTest {
   private SsoTestServer _sso;

   @Before
   public void start() throws Exception {
      _sso = new SsoTestServer("https", 17444);
   }

   @After
   public void stop() {
      _sso.server.stop();
   }

   @Test
   public void clientsAuthenticateByHolderOfKeyOrBearerTokenOrNotAtAll() throws Exception {
      SsoTestServer.Verifier verifier = _sso.verifier();
      AdminClient hok = AdminClientUtil.createAdminClient(_sso.adminToken(),
         _sso.holder.getPrivateKey(), _sso.adminUri(), null, null, verifier);
      assertEquals(SsoTestServer.DOMAIN, hok.getDomainManagement().getSystemDomainName());
      // The verifier saw exactly the server's single SSL certificate, so the factory hands the
      // presented chain to onSuccess once the thumbprint matches.
      assertArrayEquals(new X509Certificate[] { _sso.ssl.getCertificate() }, verifier._chain);

      SamlToken bearer = _sso.clientHelper().acquireBearerToken(SsoTestServer.USER,
         SsoTestServer.USER_PASSWORD, 600);
      // A bearer token needs no private key, so null is passed in its place.
      AdminClient bearerClient = AdminClientUtil.createAdminClient(bearer, null, _sso.adminUri(),
         null, null, verifier);
      assertEquals(SsoTestServer.DOMAIN, bearerClient.getDomainManagement().getSystemDomainName());

      final AdminClient anonymous = AdminClientUtil.createAdminClientAnonymous(_sso.adminUri(),
         null, null, verifier);
      // Even without a token the configurator answers: the trusted certificates are the SSL
      // certificate and then the signing certificate, and only the signing certificate is listed
      // as issuer.
      assertEquals(Arrays.asList(_sso.ssl.getCertificate(), _sso.signing.getCertificate()),
         new ArrayList<X509Certificate>(anonymous.getServerConfigurator().getTrustedCertificates()));
      assertEquals(Collections.singletonList(_sso.signing.getCertificate()),
         new ArrayList<X509Certificate>(anonymous.getServerConfigurator().getIssuersCertificates()));
      assertThrows(NotAuthenticatedException.class,
         () -> anonymous.getDomainManagement().getSystemDomainName());
   }

   @Test
   public void holderOfKeyTokenNeedsItsOwnKey() throws Exception {
      SamlToken token = _sso.adminToken();
      // Creating the client does not check the key. The failure appears only on the first call,
      // which is why the assertion wraps the call and not the factory.
      AdminClient withoutKey = AdminClientUtil.createAdminClient(token, null, _sso.adminUri(),
         null, null, _sso.verifier());
      assertThrows(NotAuthenticatedException.class,
         () -> withoutKey.getDomainManagement().getSystemDomainName());
      // The SSL private key does not match the holder certificate inside the token, so it is
      // refused just like no key at all.
      AdminClient otherKey = AdminClientUtil.createAdminClient(token, _sso.ssl.getPrivateKey(),
         _sso.adminUri(), null, null, _sso.verifier());
      assertThrows(NotAuthenticatedException.class,
         () -> otherKey.getDomainManagement().getSystemDomainName());
   }

   @Test
   public void untrustedServerFailsUnlessTheTrustStoreHoldsItsCertificate() throws Exception {
      // A null accepted certificate makes verify return MISMATCH for every thumbprint.
      SsoTestServer.Verifier mismatch = new SsoTestServer.Verifier(null);
      AdminClient untrusted = AdminClientUtil.createAdminClientAnonymous(_sso.adminUri(), null,
         null, mismatch);
      UncheckedIOException failure = assertThrows(UncheckedIOException.class,
         () -> untrusted.getServerConfigurator().getTrustedCertificates());
      // The SSL failure arrives wrapped in UncheckedIOException. onSuccess was never called, so
      // _chain stays null.
      assertTrue(failure.getCause() instanceof SSLException);
      assertNull(mismatch._chain);

      // An empty in-memory JKS store holding only the server's SSL certificate; load(null, null)
      // initialises it without a file.
      KeyStore trustStore = KeyStore.getInstance("JKS");
      trustStore.load(null, null);
      trustStore.setCertificateEntry("sso", _sso.ssl.getCertificate());
      // With the certificate in the trust store the connection succeeds despite the thumbprint
      // mismatch, and onSuccess reports the chain as trusted.
      AdminClientUtil.createAdminClientAnonymous(_sso.adminUri(), trustStore, "", mismatch)
         .getServerConfigurator().getIssuersCertificates();
      assertArrayEquals(new X509Certificate[] { _sso.ssl.getCertificate() }, mismatch._chain);
      assertTrue(mismatch._trusted);
   }
}
