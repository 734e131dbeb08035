// Stand-in for the SSO client library: an admin client that calls the SSO server stand-in in process.
package com.vmware.vim.sso.admin.client.vmomi;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.GroupDetails;
import com.vmware.vim.sso.admin.SolutionDetails;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.ClientConfiguration.AuthenticationData;
import com.vmware.vim.sso.admin.exception.DuplicateSolutionCertificateException;
import com.vmware.vim.sso.admin.exception.InvalidPrincipalException;
import com.vmware.vim.sso.admin.exception.NoPermissionException;
import com.vmware.vim.sso.admin.exception.NotAuthenticatedException;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier.Result;
import com.vmware.vim.vmomi.core.impl.SslUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import standin.SsoServerStandIn;

class VmomiAdminClient implements AdminClient, AdminClient.ServerConfigurator,
   AdminClient.PrincipalManagement, AdminClient.DomainManagement
{
   private final VmomiClientConfiguration _config;
   private final AuthenticationData _authenticationData;
   private boolean _handshakeDone;
   private boolean _disposed;

   VmomiAdminClient(VmomiClientConfiguration config, AuthenticationData authenticationData) {
      _config = config;
      _authenticationData = authenticationData;
   }

   @Override
   public ServerConfigurator getServerConfigurator() {
      return this;
   }

   @Override
   public PrincipalManagement getPrincipalManagement() {
      return this;
   }

   @Override
   public DomainManagement getDomainManagement() {
      return this;
   }

   @Override
   public void dispose() {
      _disposed = true;
   }

   @Override
   public Collection<X509Certificate> getTrustedCertificates() {
      return connect().getTrustedCertificates();
   }

   @Override
   public Collection<X509Certificate> getIssuersCertificates() {
      return connect().getIssuersCertificates();
   }

   @Override
   public PrincipalId createLocalSolutionUser(String userName, SolutionDetails details)
      throws InvalidPrincipalException, NotAuthenticatedException, NoPermissionException,
      DuplicateSolutionCertificateException
   {
      // Only the certificate is passed on and the description in SolutionDetails is dropped,
      // whereas the library's admin client sends it with the solution user it creates.
      return administrator().createSolutionUser(userName, details.getCertificate());
   }

   @Override
   public void deleteLocalPrincipal(String principalName)
      throws InvalidPrincipalException, NotAuthenticatedException, NoPermissionException
   {
      administrator().deletePrincipal(principalName);
   }

   @Override
   public PrincipalId createLocalGroup(String groupName, GroupDetails details)
      throws InvalidPrincipalException, NotAuthenticatedException, NoPermissionException
   {
      // GroupDetails is ignored here, so the group's description never reaches the server, whereas
      // the library's admin client creates the group with those details.
      return administrator().createGroup(groupName);
   }

   @Override
   public void addUserToLocalGroup(PrincipalId userId, String groupName)
      throws InvalidPrincipalException, NotAuthenticatedException, NoPermissionException
   {
      administrator().addToGroup(userId, groupName);
   }

   @Override
   public void removeFromLocalGroup(PrincipalId userId, String groupName)
      throws InvalidPrincipalException, NotAuthenticatedException, NoPermissionException
   {
      administrator().removeFromGroup(userId, groupName);
   }

   @Override
   public String getSystemDomainName() throws NotAuthenticatedException {
      SsoServerStandIn server = connect();
      authenticate(server);
      return server.getSystemDomainName();
   }

   private SsoServerStandIn administrator() throws NotAuthenticatedException, NoPermissionException {
      SsoServerStandIn server = connect();
      server.requireAdministrator(authenticate(server));
      return server;
   }

   /**
    * Sends the token, and for a holder-of-key token a proof made with its private key.
    */
   private PrincipalId authenticate(SsoServerStandIn server) throws NotAuthenticatedException {
      if (_authenticationData == null) {
         throw new NotAuthenticatedException("The client has no authentication data");
      }
      PrivateKey key = _authenticationData.getPrivateKey();
      return server.authenticate(_authenticationData.getToken(),
         (key != null) ? new SsoServerStandIn.Proof(null, key) : null);
   }

   /**
    * Reaches the server of the configured URI; over https the first call makes the handshake.
    */
   private SsoServerStandIn connect() {
      if (_disposed) {
         throw new IllegalStateException("The admin client is disposed");
      }
      try {
         SsoServerStandIn server = SsoServerStandIn.at(_config._serverUri.toURL());
         if (!_handshakeDone && "https".equalsIgnoreCase(_config._serverUri.getScheme())) {
            handshake(server.getSslCertificate());
         }
         _handshakeDone = true;
         return server;
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   /**
    * Accepts the server's certificate when the trust store holds it or the verifier matches its
    * thumbprint, and then tells the verifier.
    */
   private void handshake(X509Certificate certificate) throws SSLException {
      VmomiClientConfiguration.SslConfiguration ssl = _config._sslConfiguration;
      ThumbprintVerifier verifier = ssl._thumbprintVerifier;
      try {
         boolean trusted = ssl._trustStore != null
            && ssl._trustStore.getCertificateAlias(certificate) != null;
         String thumbprint = SslUtil.computeCertificateThumbprint(certificate);
         Result result = (verifier != null) ? verifier.verify(thumbprint) : Result.MISMATCH;
         if (result != Result.MATCH && !trusted) {
            throw new SSLPeerUnverifiedException("Server certificate is not trusted: " + thumbprint);
         }
         if (verifier != null) {
            verifier.onSuccess(new X509Certificate[] { certificate }, thumbprint, result, trusted,
               false);
         }
      } catch (GeneralSecurityException e) {
         throw new SSLException(e);
      }
   }
}
