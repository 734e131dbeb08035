/*
 * Drives ClientHelperImpl against SsoTestServer instances. It covers how the client learns the
 * server's certificates, either fetched from the admin URL through a verifier or given directly.
 * It also covers how requests run on a supplied executor and each kind of token the client
 * requests. The last test covers what the STS refuses: a wrong password, an unknown user or
 * certificate, a mismatched key, a foreign token and an expired one. The main server uses port
 * 17446 and is stopped after each test. Extra servers on 17447 and 17448 are stopped in finally
 * blocks, so a failed assertion does not leave a port bound.
 */
package com.vmware.cis.common.sso.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vmware.cis.common.sso.CertificateGenerator;
import com.vmware.cis.common.sso.CertificateGenerator.CertificateAndPrivateKey;
import com.vmware.cis.common.sso.SsoTestServer;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;

import java.io.UncheckedIOException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ClientHelperImplTest {
   private static final String ADMIN_ID = SsoTestServer.ADMIN + "@" + SsoTestServer.DOMAIN;

   private SsoTestServer _sso;
   private ClientHelperImpl _client;

   @Before
   public void start() throws Exception {
      _sso = new SsoTestServer("https", 17446);
      _client = _sso.clientHelper();
   }

   @After
   public void stop() {
      _sso.server.stop();
   }

   @Test
   public void adminUrlSetUpCapturesTheChainOverHttpsOnly() throws Exception {
      SsoTestServer.Verifier verifier = _sso.verifier();
      // The five-argument form contacts the admin URL during construction to read the SSL chain,
      // handing it to the verifier before any token request.
      ClientHelperImpl helper = new ClientHelperImpl(_sso.adminUrl, _sso.stsUrl, null, null, verifier);
      X509Certificate[] chain = { _sso.ssl.getCertificate() };
      assertArrayEquals(chain, helper.getCertificateChain());
      assertArrayEquals(chain, verifier._chain);
      assertEquals(ADMIN_ID, helper.acquireBearerToken(SsoTestServer.ADMIN,
         SsoTestServer.ADMIN_PASSWORD, 600).getSubjectNameId().toString());
      // Because the chain is fetched in the constructor, a rejecting verifier makes construction
      // itself fail with UncheckedIOException.
      assertThrows(UncheckedIOException.class, () -> new ClientHelperImpl(_sso.adminUrl,
         _sso.stsUrl, null, null, new SsoTestServer.Verifier(null)));

      SsoTestServer http = new SsoTestServer("http", 17447);
      try {
         // Over plain http there is no chain to fetch, so a null verifier is accepted and the
         // chain is empty. Tokens are still issued.
         ClientHelperImpl plain = new ClientHelperImpl(http.adminUrl, http.stsUrl, null, null, null);
         assertEquals(0, plain.getCertificateChain().length);
         assertEquals(ADMIN_ID, plain.acquireBearerToken(SsoTestServer.ADMIN,
            SsoTestServer.ADMIN_PASSWORD, 600).getSubjectNameId().toString());
      } finally {
         http.server.stop();
      }
   }

   @Test
   public void givenCertificatesMustBeTheServers() throws Exception {
      X509Certificate[] other = { CertificateGenerator.generateCertificate("CN=x", 1).getCertificate() };
      X509Certificate[] ssl = { _sso.ssl.getCertificate() };
      X509Certificate[] signing = { _sso.signing.getCertificate() };
      // A wrong SSL certificate fails the connection with CertificateValidationException. A wrong
      // signing certificate lets the request through, but the returned token then fails with
      // InvalidTokenException.
      assertThrows(CertificateValidationException.class, () -> new ClientHelperImpl(_sso.stsUrl,
         other, signing).acquireBearerToken(SsoTestServer.USER, SsoTestServer.USER_PASSWORD, 600));
      assertThrows(InvalidTokenException.class, () -> new ClientHelperImpl(_sso.stsUrl,
         ssl, other).acquireBearerToken(SsoTestServer.USER, SsoTestServer.USER_PASSWORD, 600));
   }

   @Test
   public void requestsRunOnTheExecutor() throws Exception {
      final AtomicInteger threads = new AtomicInteger();
      // The factory counts the threads it creates, which shows that requests run on this executor
      // and not on the caller's thread.
      ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
         @Override
         public Thread newThread(Runnable r) {
            threads.incrementAndGet();
            return new Thread(r);
         }
      });
      _client.setExecutorService(executor);
      try {
         _client.acquireBearerToken(SsoTestServer.USER, SsoTestServer.USER_PASSWORD, 600);
         // One thread exists after the first request; the single-thread executor reuses it from
         // then on.
         assertEquals(1, threads.get());
         // A rejection raised on the executor's thread still reaches the caller as
         // TokenRequestRejectedException.
         assertThrows(TokenRequestRejectedException.class,
            () -> _client.acquireBearerToken(SsoTestServer.USER, "wrong", 600));
      } finally {
         executor.shutdown();
      }
   }

   @Test
   public void acquiresHolderOfKeyBearerCertificateDelegatedAndActAsTokens() throws Exception {
      CertificateAndPrivateKey holder = _sso.holder;
      // This is the char[] password overload with audiences. svc-a, given twice, appears once in
      // the token, and the audiences keep their first-seen order.
      SamlToken hok = _client.acquireHolderOfKeyToken(SsoTestServer.ADMIN,
         SsoTestServer.ADMIN_PASSWORD.toCharArray(), holder.getCertificate(), holder.getPrivateKey(),
         new String[] { "svc-a", "svc-b", "svc-a" }, 600);
      assertEquals(ADMIN_ID, hok.getSubjectNameId().toString());
      assertTrue(hok.toXml().contains("cm:holder-of-key"));
      assertTrue(hok.toXml().contains("<saml2:Audience>svc-a</saml2:Audience>"
         + "<saml2:Audience>svc-b</saml2:Audience></saml2:AudienceRestriction>"));
      // When no audiences are passed, the token carries no Audience element.
      assertFalse(_client.acquireHolderOfKeyToken(SsoTestServer.ADMIN, SsoTestServer.ADMIN_PASSWORD,
         holder.getCertificate(), holder.getPrivateKey(), 600).toXml().contains("Audience"));

      SamlToken bearer = _client.acquireBearerToken(SsoTestServer.USER,
         SsoTestServer.USER_PASSWORD.toCharArray(), new String[] { "svc-a" }, 600);
      assertTrue(bearer.toXml().contains("cm:bearer"));

      CertificateAndPrivateKey solution = CertificateGenerator.generateCertificate("CN=sol", 1);
      // acquireTokenByCertificate needs a registered solution user, so the administrator's token
      // creates one first.
      new AdminHelperImpl(hok, holder.getPrivateKey(), _sso.adminUri(), null, null, _sso.verifier())
         .createSolutionUser("solution", "A solution", solution.getCertificate());
      SamlToken byCertificate = _client.acquireTokenByCertificate(solution.getCertificate(),
         solution.getPrivateKey(), 600);
      assertEquals("solution@" + SsoTestServer.DOMAIN, byCertificate.getSubjectNameId().toString());

      // The delegated token keeps the original subject and names the delegate.
      SamlToken delegated = _client.acquireDelegatedToken(hok, "delegate-svc",
         holder.getCertificate(), holder.getPrivateKey(), null, 600);
      assertEquals(ADMIN_ID, delegated.getSubjectNameId().toString());
      assertTrue(delegated.toXml().contains("<saml2:Delegate>delegate-svc</saml2:Delegate>"));

      // The act-as token keeps the bearer token's user as subject and names the solution user,
      // whose certificate and key made the request, as the actor.
      SamlToken actAs = _client.acquireActAsToken(bearer, solution.getCertificate(),
         solution.getPrivateKey(), null, 600);
      assertEquals(SsoTestServer.USER + "@" + SsoTestServer.DOMAIN,
         actAs.getSubjectNameId().toString());
      assertTrue(actAs.toXml().contains("<saml2:ActAs>solution@" + SsoTestServer.DOMAIN));
   }

   @Test
   public void rejectsUnknownCredentialsAndForeignOrExpiredTokens() throws Exception {
      final CertificateAndPrivateKey holder = _sso.holder;
      assertThrows(TokenRequestRejectedException.class, () -> _client.acquireHolderOfKeyToken(
         SsoTestServer.ADMIN, "wrong", holder.getCertificate(), holder.getPrivateKey(), 600));
      assertThrows(TokenRequestRejectedException.class, () -> _client.acquireBearerToken(
         "nobody", SsoTestServer.USER_PASSWORD, 600));
      // The holder certificate belongs to no solution user, so a token by that certificate is
      // refused.
      assertThrows(TokenRequestRejectedException.class, () -> _client.acquireTokenByCertificate(
         holder.getCertificate(), holder.getPrivateKey(), 600));
      // The holder certificate paired with a different private key is refused.
      assertThrows(TokenRequestRejectedException.class, () -> _client.acquireHolderOfKeyToken(
         SsoTestServer.ADMIN, SsoTestServer.ADMIN_PASSWORD, holder.getCertificate(),
         _sso.ssl.getPrivateKey(), 600));

      // A second server has its own signing key, so its token is rejected as input by this STS.
      SsoTestServer other = new SsoTestServer("https", 17448);
      try {
         final SamlToken foreign = other.adminToken();
         assertThrows(InvalidTokenException.class, () -> _client.acquireDelegatedToken(foreign,
            "delegate-svc", holder.getCertificate(), holder.getPrivateKey(), null, 600));
      } finally {
         other.server.stop();
      }
      // A lifetime of 0 gives a token that this STS then refuses to delegate.
      final SamlToken expired = _client.acquireBearerToken(SsoTestServer.USER,
         SsoTestServer.USER_PASSWORD, 0);
      assertThrows(InvalidTokenException.class, () -> _client.acquireDelegatedToken(expired,
         "delegate-svc", holder.getCertificate(), holder.getPrivateKey(), null, 600));
   }
}
