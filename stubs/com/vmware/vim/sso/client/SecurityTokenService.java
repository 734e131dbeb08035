// Stand-in for the SSO client library: a token service client that calls the SSO server stand-in in process.
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.SecurityTokenServiceConfig.ConnectionConfig;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig.HolderOfKeyConfig;
import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;
import com.vmware.vim.vmomi.core.impl.SslUtil;

import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import standin.SsoServerStandIn;

public class SecurityTokenService {
   /**
    * One request to the server, with the proof of the holder-of-key key when there is one.
    */
   private interface Request {
      SamlToken send(SsoServerStandIn server, SsoServerStandIn.Proof proof)
         throws InvalidTokenException, TokenRequestRejectedException;
   }

   private final SecurityTokenServiceConfig _config;

   SecurityTokenService(SecurityTokenServiceConfig config) {
      _config = config;
   }

   public SamlToken acquireToken(final String userName, final String password,
      final TokenSpec spec)
      throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException
   {
      return call(new Request() {
         @Override
         public SamlToken send(SsoServerStandIn server, SsoServerStandIn.Proof proof)
            throws TokenRequestRejectedException
         {
            return server.issueByPassword(userName, password, spec, proof);
         }
      });
   }

   public SamlToken acquireTokenByCertificate(final TokenSpec spec)
      throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException
   {
      return call(new Request() {
         @Override
         public SamlToken send(SsoServerStandIn server, SsoServerStandIn.Proof proof)
            throws InvalidTokenException, TokenRequestRejectedException
         {
            return server.issueByCertificate(spec, proof);
         }
      });
   }

   public SamlToken acquireTokenByToken(final SamlToken token, final TokenSpec spec)
      throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException
   {
      return call(new Request() {
         @Override
         public SamlToken send(SsoServerStandIn server, SsoServerStandIn.Proof proof)
            throws InvalidTokenException, TokenRequestRejectedException
         {
            return server.issueByToken(token, spec, proof);
         }
      });
   }

   /**
    * Runs the request on the configured executor, or on the caller's thread when there is none.
    */
   private SamlToken call(final Request request)
      throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException
   {
      if (_config._executorService == null) {
         return send(request);
      }
      try {
         return _config._executorService.submit(new Callable<SamlToken>() {
            @Override
            public SamlToken call() throws Exception {
               return send(request);
            }
         }).get();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new IllegalStateException(e);
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         if (cause instanceof InvalidTokenException) {
            throw (InvalidTokenException) cause;
         }
         if (cause instanceof TokenRequestRejectedException) {
            throw (TokenRequestRejectedException) cause;
         }
         if (cause instanceof CertificateValidationException) {
            throw (CertificateValidationException) cause;
         }
         throw new IllegalStateException(cause);
      }
   }

   /**
    * Checks the server's SSL certificate over https, signs the request with the holder-of-key
    * key, and checks the returned token's signature against the signing certificates.
    */
   private SamlToken send(Request request)
      throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException
   {
      ConnectionConfig connection = _config._connection;
      SsoServerStandIn server;
      try {
         server = SsoServerStandIn.at(connection._url);
      } catch (ConnectException e) {
         throw new UncheckedIOException(e);
      }
      if ("https".equalsIgnoreCase(connection._url.getProtocol())) {
         checkServerCertificate(server.getSslCertificate());
      }
      HolderOfKeyConfig holderOfKey = _config._holderOfKey;
      SamlToken token = request.send(server, (holderOfKey != null) ?
         new SsoServerStandIn.Proof(holderOfKey._certificate, holderOfKey._privateKey) : null);
      if (_config._signingCertificates != null) {
         for (X509Certificate signingCertificate : _config._signingCertificates) {
            if (SsoServerStandIn.isSignedBy(token, signingCertificate)) {
               return token;
            }
         }
      }
      throw new InvalidTokenException("The token's signature does not check against the signing certificates");
   }

   private void checkServerCertificate(X509Certificate certificate)
      throws CertificateValidationException
   {
      ConnectionConfig connection = _config._connection;
      try {
         if ((connection._trustedCertificates != null
               && Arrays.asList(connection._trustedCertificates).contains(certificate))
            || SslUtil.computeCertificateThumbprint(certificate).equalsIgnoreCase(connection._thumbprint)) {
            return;
         }
      } catch (GeneralSecurityException e) {
         throw new CertificateValidationException(e.toString());
      }
      throw new CertificateValidationException("The token service's SSL certificate is not trusted");
   }
}
