/*
 * Exercises AdminHelperImpl against a fresh SsoTestServer on port 17445 for each test, signed in
 * as administrator with the holder-of-key token and holder key. The first test takes a solution
 * user and a local group through creation, membership, removal and deletion, then checks that
 * dispose makes the helper unusable. The second checks which names, certificates and principals
 * the server refuses. The third checks that a plain user and an anonymous helper can read but not
 * change principals.
 */
package com.vmware.cis.common.sso.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vmware.cis.common.sso.AdminHelper;
import com.vmware.cis.common.sso.CertificateGenerator;
import com.vmware.cis.common.sso.SsoTestServer;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.exception.DuplicateSolutionCertificateException;
import com.vmware.vim.sso.admin.exception.InvalidPrincipalException;
import com.vmware.vim.sso.admin.exception.NoPermissionException;
import com.vmware.vim.sso.admin.exception.NotAuthenticatedException;
import com.vmware.vim.sso.client.SamlToken;

import java.security.cert.X509Certificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AdminHelperImplTest {
   private SsoTestServer _sso;
   private AdminHelper _admin;
   private X509Certificate _solutionCert;

   @Before
   public void start() throws Exception {
      _sso = new SsoTestServer("https", 17445);
      _admin = new AdminHelperImpl(_sso.adminToken(), _sso.holder.getPrivateKey(), _sso.adminUri(),
         null, null, _sso.verifier());
      // A separate one-day certificate for the solution user; registering it a second time is what
      // the duplicate check provokes.
      _solutionCert = CertificateGenerator.generateCertificate("CN=solution", 1).getCertificate();
   }

   @After
   public void stop() {
      _sso.server.stop();
   }

   @Test
   public void administratorManagesSolutionUsersAndGroups() throws Exception {
      assertTrue(_admin.fetchTrustedCertificates().contains(_sso.ssl.getCertificate()));
      assertEquals(SsoTestServer.DOMAIN, _admin.getSystemDomainName());

      final PrincipalId solution = _admin.createSolutionUser("solution", "A solution", _solutionCert);
      // Principals are created in the system domain, so the returned id is the given name at
      // DOMAIN.
      assertEquals(new PrincipalId("solution", SsoTestServer.DOMAIN), solution);
      assertEquals(new PrincipalId("group", SsoTestServer.DOMAIN),
         _admin.createLocalGroup("group", "A group"));
      _admin.addUserToLocalGroup(solution, "group");
      _admin.removeUserFromLocalGroup(solution, "group");
      // Removing a membership that no longer exists throws InvalidPrincipalException rather than
      // doing nothing.
      assertThrows(InvalidPrincipalException.class,
         () -> _admin.removeUserFromLocalGroup(solution, "group"));
      _admin.deleteLocalGroup("group");
      _admin.deleteSolutionUser("solution");
      // A second delete of the same name fails the same way as the removal above.
      assertThrows(InvalidPrincipalException.class, () -> _admin.deleteSolutionUser("solution"));
      assertThrows(InvalidPrincipalException.class,
         () -> _admin.addUserToLocalGroup(solution, "group"));

      _admin.dispose();
      // After dispose even a read-only call throws IllegalStateException, so dispose must come
      // last.
      assertThrows(IllegalStateException.class, () -> _admin.getSystemDomainName());
   }

   @Test
   public void namesAndCertificatesMustBeFreeAndPrincipalsKnown() throws Exception {
      _admin.createSolutionUser("solution", "A solution", _solutionCert);
      _admin.createLocalGroup("group", "A group");
      assertThrows(DuplicateSolutionCertificateException.class,
         () -> _admin.createSolutionUser("other", "Same certificate", _solutionCert));
      X509Certificate otherCert = CertificateGenerator.generateCertificate("CN=o", 1).getCertificate();
      assertThrows(InvalidPrincipalException.class,
         () -> _admin.createSolutionUser("group", "Taken name", otherCert));
      assertThrows(InvalidPrincipalException.class,
         () -> _admin.createSolutionUser("", "Empty name", otherCert));
      assertThrows(InvalidPrincipalException.class,
         () -> _admin.createLocalGroup(SsoTestServer.USER, "Taken name"));
      assertThrows(InvalidPrincipalException.class, () -> _admin.addUserToLocalGroup(
         new PrincipalId("nobody", SsoTestServer.DOMAIN), "group"));
      assertThrows(InvalidPrincipalException.class, () -> _admin.addUserToLocalGroup(
         new PrincipalId(SsoTestServer.USER, SsoTestServer.DOMAIN), "no-group"));
      assertThrows(InvalidPrincipalException.class, () -> _admin.deleteLocalGroup("no-group"));
   }

   @Test
   public void principalManagementNeedsAnAuthenticatedAdministrator() throws Exception {
      SamlToken userToken = _sso.clientHelper().acquireBearerToken(SsoTestServer.USER,
         SsoTestServer.USER_PASSWORD, 600);
      final AdminHelper user = new AdminHelperImpl(userToken, null, _sso.adminUri(), null, null,
         _sso.verifier());
      // A plain user's bearer token is enough for reads such as the domain name. Changes give
      // NoPermissionException, unlike the NotAuthenticatedException an anonymous helper gets.
      assertEquals(SsoTestServer.DOMAIN, user.getSystemDomainName());
      assertThrows(NoPermissionException.class, () -> user.createLocalGroup("group", "A group"));

      // The four-argument constructor takes no token, yet fetching certificates still works.
      final AdminHelper anonymous = new AdminHelperImpl(_sso.adminUri(), null, null,
         _sso.verifier());
      assertTrue(anonymous.fetchTrustedCertificates().contains(_sso.signing.getCertificate()));
      assertThrows(NotAuthenticatedException.class,
         () -> anonymous.createLocalGroup("group", "A group"));
   }
}
