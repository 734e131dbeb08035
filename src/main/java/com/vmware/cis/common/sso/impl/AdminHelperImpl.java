/*
 * Wraps one SSO admin client, built from a server URI, SSL trust settings and an optional SAML
 * token, into a small set of administration calls. These calls fetch trusted certificates, create
 * and delete solution users and local groups, change group membership and read the system domain
 * name. The constructor builds the single AdminClient kept in _client, and every later method
 * delegates to its principal, domain or server-configurator management objects. The principal and
 * domain methods log entry and exit at debug level, writing the exit message in a finally block so
 * it appears whether the remote call returns or throws.
 */
package com.vmware.cis.common.sso.impl;

import com.vmware.cis.common.sso.AdminHelper;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.GroupDetails;
import com.vmware.vim.sso.admin.SolutionDetails;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.AdminClientFactory;
import com.vmware.vim.sso.admin.client.ClientConfiguration;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientConfiguration;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientFactory;
import com.vmware.vim.sso.admin.exception.DuplicateSolutionCertificateException;
import com.vmware.vim.sso.admin.exception.InvalidPrincipalException;
import com.vmware.vim.sso.admin.exception.NoPermissionException;
import com.vmware.vim.sso.admin.exception.NotAuthenticatedException;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.net.URI;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class for an admin client API.
 */
@Deprecated
public class AdminHelperImpl implements AdminHelper {

   /**
    * One logger shared by all instances; each debug message is built only after isDebugEnabled, so
    * the string concatenation costs nothing when debug logging is off.
    */
   static final Log _log = LogFactory.getLog(AdminHelperImpl.class);

   /**
    * Set once by the main constructor and used by every other method; it is neither final nor
    * private, so code in the same package can reach it.
    */
   AdminClient _client;

   /**
    * Initialize the admin client
    */
   public AdminHelperImpl(SamlToken samlToken, PrivateKey hokKey, URI serverUri,
         KeyStore trustStore, String trustStorePassword,
         ThumbprintVerifier thumbprintVerifier) {

      // The configuration targets the given server URI with protocol Version2; SSL settings are
      // attached before createConfig, which fixes them into the config.
      VmomiClientConfiguration.Builder builder =
            new VmomiClientConfiguration.Builder(serverUri,
                  VmomiClientConfiguration.Version.Version2);
      // Server certificates are checked through the thumbprint verifier together with the trust
      // store, opened with the given password.
      VmomiClientConfiguration.SslConfiguration sslConf =
            new VmomiClientConfiguration.SslConfiguration(thumbprintVerifier,
                  trustStore, trustStorePassword);
      builder.setSslConfiguration(sslConf);

      VmomiClientConfiguration config = builder.createConfig();
      AdminClientFactory clientFactory =
            VmomiClientFactory.createAdminClientFactory(config);

      // Authentication is chosen from the inputs: no token gives anonymous access and hokKey is
      // ignored; a token plus key gives AuthenticationData(token, key); a token alone gives
      // AuthenticationData(token).
      ClientConfiguration.AuthenticationData authnData = null;
      if (samlToken != null) {
         authnData = (hokKey != null) ? new ClientConfiguration.AuthenticationData(samlToken,
               hokKey) : new ClientConfiguration.AuthenticationData(samlToken);
      }

      // A null authnData selects the no-argument ClientConfiguration, which is how the anonymous
      // constructor gets an unauthenticated client.
      ClientConfiguration clientConf =
            (authnData != null) ? new ClientConfiguration(authnData)
                  : new ClientConfiguration();

      _client = clientFactory.createAdminClient(clientConf);
   }

   /**
    * Initialize the admin client with an anonymous (not authenticated)
    * connection
    */
   public AdminHelperImpl(URI serverUri, KeyStore trustStore,
         String trustStorePassword, ThumbprintVerifier thumbprintVerifier) {

      // Passing null for both token and key drives the main constructor down its anonymous path.
      this(null, null, serverUri, trustStore, trustStorePassword,
            thumbprintVerifier);
   }

   public List<X509Certificate> fetchTrustedCertificates() {
      // Copies the configurator's result into a new ArrayList, so the caller gets its own list it
      // can change.
      return new ArrayList<X509Certificate>(_client.getServerConfigurator()
            .getTrustedCertificates());
   }

   public PrincipalId createSolutionUser(String solutionName,
         String solutionDescription, X509Certificate x509Certificate)
         throws InvalidPrincipalException, NotAuthenticatedException,
         NoPermissionException, DuplicateSolutionCertificateException {

      // Starts as null so that, if createLocalSolutionUser throws, the leaving message in finally
      // logs null instead of a principal.
      PrincipalId ret = null;
      if (_log.isDebugEnabled()) {
         _log.debug("createSolutionUser: Entering (" + solutionName + ")");
      }
      try {
         // The certificate and description are wrapped in SolutionDetails; the name is passed
         // separately to createLocalSolutionUser.
         SolutionDetails solutionDetails =
               new SolutionDetails(x509Certificate, solutionDescription);
         ret =
               _client.getPrincipalManagement().createLocalSolutionUser(
                     solutionName, solutionDetails);
         return ret;
      } finally {
         if (_log.isDebugEnabled()) {
            _log.debug("createSolutionUser: Leaving (" + solutionName + ", "
                  + ret + ")");
         }
      }
   }

   public void deleteSolutionUser(String solutionName)
         throws InvalidPrincipalException, NotAuthenticatedException,
         NoPermissionException {

      if (_log.isDebugEnabled()) {
         _log.debug("deleteSolutionUser: Entering (" + solutionName + ")");
      }
      try {
         // Solution users are removed through the generic deleteLocalPrincipal, the same call
         // deleteLocalGroup uses for groups.
         _client.getPrincipalManagement().deleteLocalPrincipal(solutionName);
      } finally {
         if (_log.isDebugEnabled()) {
            _log.debug("deleteSolutionUser: Leaving (" + solutionName + ")");
         }
      }
   }

   public PrincipalId createLocalGroup(String groupName, String description)
         throws InvalidPrincipalException, NotAuthenticatedException,
         NoPermissionException {

      if (_log.isDebugEnabled()) {
         _log.debug("createLocalGroup: Entering (" + groupName + ")");
      }
      // Null until the group is created, so a failed call logs null as the result on exit.
      PrincipalId ret = null;
      try {
         ret =
               _client.getPrincipalManagement().createLocalGroup(groupName,
                     new GroupDetails(description));
         return ret;
      } finally {
         if (_log.isDebugEnabled()) {
            _log.debug("createLocalGroup: Leaving (" + groupName + ", " + ret
                  + ")");
         }
      }
   }

   public void deleteLocalGroup(String groupName)
         throws InvalidPrincipalException, NotAuthenticatedException,
         NoPermissionException {

      if (_log.isDebugEnabled()) {
         _log.debug("deleteLocalGroup: Entering (" + groupName + ")");
      }
      try {
         // Groups share deleteLocalPrincipal with solution users; only the name identifies what is
         // deleted.
         _client.getPrincipalManagement().deleteLocalPrincipal(groupName);
      } finally {
         if (_log.isDebugEnabled()) {
            _log.debug("deleteLocalGroup: Leaving (" + groupName + ")");
         }
      }
   }

   public void addUserToLocalGroup(PrincipalId userId, String groupName)
         throws InvalidPrincipalException, NotAuthenticatedException,
         NoPermissionException {

      if (_log.isDebugEnabled()) {
         _log.debug("addUserToLocalGroup: Entering (" + userId + ", "
               + groupName + ")");
      }
      try {
         // The user is identified by PrincipalId and the group only by name, matching the
         // principal management call.
         _client.getPrincipalManagement().addUserToLocalGroup(userId, groupName);
      } finally {
         if (_log.isDebugEnabled()) {
            _log.debug("addUserToLocalGroup: Leaving (" + userId + ", "
                  + groupName + ")");
         }
      }
   }

   public void removeUserFromLocalGroup(PrincipalId userId, String groupName)
         throws InvalidPrincipalException, NotAuthenticatedException,
         NoPermissionException {

      if (_log.isDebugEnabled()) {
         _log.debug("removeUserFromLocalGroup: Entering (" + userId + ", "
               + groupName + ")");
      }
      try {
         // Delegates to removeFromLocalGroup; exceptions pass to the caller after the exit log
         // line.
         _client.getPrincipalManagement().removeFromLocalGroup(userId,
               groupName);
      } finally {
         if (_log.isDebugEnabled()) {
            _log.debug("removeUserFromLocalGroup: Leaving (" + userId + ", "
                  + groupName + ")");
         }
      }
   }

   public String getSystemDomainName() throws NotAuthenticatedException,
         NoPermissionException {

      String ret = null;
      if (_log.isDebugEnabled()) {
         _log.debug("getSystemDomainName: Entering");
      }
      try {
         // Reads the name from domain management rather than principal management; ret stays null
         // in the log if this throws.
         ret = _client.getDomainManagement().getSystemDomainName();
         return ret;
      } finally {
         if (_log.isDebugEnabled()) {
            _log.debug("getSystemDomainName: Leaving (" + ret + ")");
         }
      }
   }

   public void dispose() {
      // Releases the one client that every other method uses, so it belongs after the last of
      // those calls.
      _client.dispose();
   }

   public AdminClient getAdminClient() {
      // Returns the same client instance the helper holds, so disposing either one affects both.
      return _client;
   }
}
