// Stand-in for the SSO client library: a client of the SSO admin server.
package com.vmware.vim.sso.admin.client;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.GroupDetails;
import com.vmware.vim.sso.admin.SolutionDetails;
import com.vmware.vim.sso.admin.exception.DuplicateSolutionCertificateException;
import com.vmware.vim.sso.admin.exception.InvalidPrincipalException;
import com.vmware.vim.sso.admin.exception.NoPermissionException;
import com.vmware.vim.sso.admin.exception.NotAuthenticatedException;

import java.security.cert.X509Certificate;
import java.util.Collection;

public interface AdminClient {
   ServerConfigurator getServerConfigurator();

   PrincipalManagement getPrincipalManagement();

   DomainManagement getDomainManagement();

   /**
    * Releases the client; its later calls fail.
    */
   void dispose();

   interface ServerConfigurator {
      /**
       * The server's SSL and signing certificates; anonymous callers may read them.
       */
      Collection<X509Certificate> getTrustedCertificates();

      /**
       * The token service's signing certificates; anonymous callers may read them.
       */
      Collection<X509Certificate> getIssuersCertificates();
   }

   interface PrincipalManagement {
      PrincipalId createLocalSolutionUser(String userName, SolutionDetails details)
         throws InvalidPrincipalException, NotAuthenticatedException, NoPermissionException,
         DuplicateSolutionCertificateException;

      void deleteLocalPrincipal(String principalName)
         throws InvalidPrincipalException, NotAuthenticatedException, NoPermissionException;

      PrincipalId createLocalGroup(String groupName, GroupDetails details)
         throws InvalidPrincipalException, NotAuthenticatedException, NoPermissionException;

      void addUserToLocalGroup(PrincipalId userId, String groupName)
         throws InvalidPrincipalException, NotAuthenticatedException, NoPermissionException;

      void removeFromLocalGroup(PrincipalId userId, String groupName)
         throws InvalidPrincipalException, NotAuthenticatedException, NoPermissionException;
   }

   interface DomainManagement {
      String getSystemDomainName() throws NotAuthenticatedException, NoPermissionException;
   }
}
