package com.vmware.cis.common.sso;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.exception.DuplicateSolutionCertificateException;
import com.vmware.vim.sso.admin.exception.InvalidPrincipalException;
import com.vmware.vim.sso.admin.exception.NoPermissionException;
import com.vmware.vim.sso.admin.exception.NotAuthenticatedException;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * AdminHelper provides basic SSO admin functions needed by registering a solution to SSO.
 * <p>
 * Implementations of AdminHelper are not thread safe.
 *
 */
@Deprecated
public interface AdminHelper {

   /**
    * Fetches all certificates in trusted store.
    *
    * @return A List containing X509Certificate
    */
   List<X509Certificate> fetchTrustedCertificates();

   /**
    * Creates a solution user.
    *
    * @param solutionUserName A String containing the user name of solution user
    * @param solutionUserDescription A String describing the solution user
    * @param solutionUserCert A X509Certificate of a solution user
    * @return PrincipalId of the created solution user
    * @exception InvalidPrincipalException If solutionUserName is invalid
    * @exception NotAuthenticatedException If not authenticated to the system
    * @exception NoPermissionException If authenticated caller does not have permission to do this
    * @exception DuplicateSolutionCertificateException If duplicated certificate was encountered
    */
   PrincipalId createSolutionUser(String solutionUserName, String solutionUserDescription,
      X509Certificate solutionUserCert) throws InvalidPrincipalException,
      NotAuthenticatedException, NoPermissionException, DuplicateSolutionCertificateException;

   /**
    * Deletes a solution user.
    *
    * @param solutionUserName A String containing the user name of solution user
    * @exception InvalidPrincipalException If solutionUserName is invalid
    * @exception NotAuthenticatedException If not authenticated to the system
    * @exception NoPermissionException If authenticated caller does not have permission to do this
    */
   void deleteSolutionUser(String solutionUserName)
      throws InvalidPrincipalException, NotAuthenticatedException, NoPermissionException;

   /**
    * Creates a group.
    *
    * @param groupName A String of name for the new group
    * @param description A String describing the new group
    * @return A PrincipalId object containing user name and domain of the created group
    * @exception InvalidPrincipalException If groupName is invalid
    * @exception NotAuthenticatedException If not authenticated to the system
    * @exception NoPermissionException If authenticated caller does not have permission to do this
    */
   PrincipalId createLocalGroup(String groupName, String description)
      throws InvalidPrincipalException, NotAuthenticatedException, NoPermissionException;

   /**
    * Deletes a group.
    *
    * @param groupName A String of name for the target group to delete
    * @exception InvalidPrincipalException If groupName is invalid
    * @exception NotAuthenticatedException If not authenticated to the system
    * @exception NoPermissionException If authenticated caller does not have permission to do this
    */
   void deleteLocalGroup(String groupName)
      throws InvalidPrincipalException, NotAuthenticatedException, NoPermissionException;

   /**
    * Adds a user to a group.
    *
    * @param userId A PrincipalId object containing the user name and domain
    * @param groupName A String of name for the target group
    * @exception InvalidPrincipalException If userId or groupName is invalid
    * @exception NotAuthenticatedException If not authenticated to the system
    * @exception NoPermissionException If authenticated caller does not have permission to do this
    */
   void addUserToLocalGroup(PrincipalId userId, String groupName)
      throws InvalidPrincipalException, NotAuthenticatedException, NoPermissionException;

   /**
    * Removes a user from a group.
    *
    * @param userId A PrincipalId object containing the user name and domain
    * @param groupName A String of name for the target group
    * @exception InvalidPrincipalException If userId or groupName is invalid
    * @exception NotAuthenticatedException If not authenticated to the system
    * @exception NoPermissionException If authenticated caller does not have permission to do this
    */
   void removeUserFromLocalGroup(PrincipalId userId, String groupName)
      throws InvalidPrincipalException, NotAuthenticatedException, NoPermissionException;

   /**
    * Returns the name of SSO System Domain.
    *
    * @return A String containing the name of SSO System Domain
    * @exception NotAuthenticatedException If not authenticated to the system
    * @exception NoPermissionException If authenticated caller does not have permission to do this
    */
   String getSystemDomainName() throws NotAuthenticatedException, NoPermissionException;

   /**
    * Disposes the acquired resource.
    * <p>
    * Caller of this method must guarantee that the subsequent calls to
    * any of the methods in this interface will not be made.
    */
   void dispose();
}
