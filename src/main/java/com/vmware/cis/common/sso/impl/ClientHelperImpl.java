/*
 * Obtains SAML tokens from a security token service (STS) at a fixed URL, using a certificate set
 * that is fixed when the object is built. That set is either passed in directly, or fetched from
 * an SSO administration server. In the second case the signing certificates come from the server's
 * issuer list, and the SSL chain and thumbprint are captured by a wrapping thumbprint verifier
 * during an anonymous admin connection. Each acquire method builds a ConnectionConfig, a
 * SecurityTokenServiceConfig (plus a HolderOfKeyConfig for key-bound requests), a new STS client
 * and a TokenSpec, then makes one request and logs whether a token came back. Overloads that take
 * char[] passwords or no audience restrictions forward to the full forms. An executor service set
 * after construction is passed into the STS configuration of every later request.
 */
package com.vmware.cis.common.sso.impl;

import com.vmware.cis.common.sso.AdminClientUtil;
import com.vmware.cis.common.sso.ClientHelper;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig.ConnectionConfig;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig.HolderOfKeyConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.TokenSpec.Builder;
import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.impl.SslUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the ClientHelper interface
 *
 */
public class ClientHelperImpl implements ClientHelper {
   /**
    * Shared by all instances. Every log call is wrapped in a level check, so the String.format
    * arguments are only built when that level is enabled.
    */
   private static Log _log = LogFactory.getLog(ClientHelperImpl.class);

   /**
    * Holds the STS SSL chain, the signing certificates and the SSL thumbprint, all set once in the
    * constructor. The getters turn a null array into an empty one, so callers can hand the result
    * straight to the STS configs.
    */
   static class StsCertificates {
      X509Certificate[] _sslCertificates;
      X509Certificate[] _signingCertificates;
      String _sslThumbprint;

      /**
       * Returns an empty array when no SSL chain was stored, for example when the admin
       * constructor is used with an http STS URL.
       */
      X509Certificate[] getSslCertificates() {
         return (_sslCertificates != null) ? _sslCertificates : new X509Certificate[0];
      }
      X509Certificate[] getSigningCertificates() {
         return (_signingCertificates != null) ? _signingCertificates : new X509Certificate[0];
      }
      /**
       * May be null when neither an explicit thumbprint nor an SSL chain was supplied.
       */
      String getSslThumbprint() {
         return _sslThumbprint;
      }

      StsCertificates(X509Certificate[] sslCertificates,
                             X509Certificate[] signingCertificates,
                             String thumbprint)
                          throws NoSuchAlgorithmException, CertificateEncodingException {
         // Without an explicit thumbprint, it is computed from the first SSL certificate, if any.
         this._sslCertificates = sslCertificates;
         this._signingCertificates = signingCertificates;
         // An explicit thumbprint wins even when certificates are also given. A non-null SSL array
         // with a null thumbprint must have at least one element, because element 0 is read to
         // compute the thumbprint.
         this._sslThumbprint = (thumbprint != null) ?
            thumbprint :
            (this._sslCertificates != null) ? SslUtil.computeCertificateThumbprint(this._sslCertificates[0]) : null;
      }
   }

   /**
    * A ThumbprintVerifier that captures the SSO Server certificates given to the verifier
    * via the ThumbprintVerifier.onSuccess(..) method.
    */
   static class CapturingVerifier implements ThumbprintVerifier {
      /**
       * Separate logger so this verifier's debug output can be enabled independently of the outer
       * class.
       */
      private static Log _log = LogFactory.getLog(CapturingVerifier.class);

      /**
       * Set only when the wrapped verifier answers MATCH. If it stays null, StsCertificates falls
       * back to computing a thumbprint from the captured chain.
       */
      String _sslThumbprint = null;
      /**
       * Copy of the chain passed to onSuccess. It stays null if onSuccess is never called during
       * the admin connection.
       */
      X509Certificate[] _certificateChain;

      /**
       * May be null. Then verify answers MISMATCH for every thumbprint, and onSuccess only records
       * the chain.
       */
      ThumbprintVerifier _wrappedVerifier;

      /** Wraps the given ThumbprintVerifier.
       * @param verifier the ThumbprintVerifier to wrap
       */
      public CapturingVerifier(ThumbprintVerifier verifier) {
         this._wrappedVerifier = verifier;
      }

      /* (non-Javadoc)
       * @see com.vmware.vim.vmomi.client.http.ThumbprintVerifier#verify(java.lang.String)
       */
      @Override
      public Result verify(String thumbprint) {
         // Reports the thumbprint before the decision and logs the result afterwards, so a debug
         // log shows each verification pair.
         if (_log.isDebugEnabled())
            _log.debug(String.format("verify: Entering (%s)", thumbprint));

         Result result;

         // The decision is left entirely to the wrapped verifier. Without one the answer is always
         // MISMATCH, so no thumbprint gets recorded.
         if (_wrappedVerifier != null)
            result = _wrappedVerifier.verify(thumbprint);
         else
            result = ThumbprintVerifier.Result.MISMATCH;

         // Only a MATCH is remembered. A later MATCH in the same connection overwrites the earlier
         // value.
         if (result == ThumbprintVerifier.Result.MATCH)
            this._sslThumbprint = thumbprint;

         if (_log.isDebugEnabled())
            _log.debug(String.format("verify: Leaving (%s, %s)", thumbprint, result));

         return result;
      }

      /* (non-Javadoc)
       * @see com.vmware.vim.vmomi.client.http.ThumbprintVerifier#onSuccess(java.security.cert.X509Certificate[], java.lang.String, com.vmware.vim.vmomi.client.http.ThumbprintVerifier.Result, boolean, boolean)
       */
      @Override
      public void onSuccess(X509Certificate[] chain, String thumbprint,
            Result verifyResult,
            boolean trustedChain, boolean verifiedAssertions) throws SSLException {
         if (_log.isDebugEnabled())
            _log.debug(String.format("onSuccess: Received SSO SSL certificate chain with %d entries",
                       chain.length));

         // The chain is copied into a new array, so later changes to the caller's array do not
         // alter the captured one. The certificate objects themselves are shared.
         this._certificateChain = new X509Certificate[chain.length];
         System.arraycopy(chain, 0, this._certificateChain, 0, chain.length);

         // Forwarding happens after the capture, so the chain is stored even if the wrapped
         // verifier then throws SSLException.
         if (_wrappedVerifier != null)
            _wrappedVerifier.onSuccess(chain, thumbprint, verifyResult, trustedChain,
                  verifiedAssertions);
      }
   }

   /**
    * Endpoint for every token request. Its protocol also decides, in the admin constructor,
    * whether the captured SSL data is kept.
    */
   private final URL _stsUrl;

   /**
    * Assigned once by each constructor and read by every acquire method to build the connection
    * and signing configuration.
    */
   private final StsCertificates _stsCertificates;

   /**
    * Null until setExecutorService is called. It is passed unchanged into each
    * SecurityTokenServiceConfig.
    */
   private ExecutorService _executorService = null;

   /** Construct this object by providing the STS URL, the trust store for SSL and an instance
    * of ThumbprintVerifier.
    *
    * @param adminUrl the SSO Administration Server URL. This is used to retrieve the STS
    * signing certificates and to capture the server's SSL certificates.
    * @param stsUrl the token service URL
    * @param trustStore a KeyStore used to validate the server certificate for HTTPS connections.
    * If null, an empty JKS trust store is used.
    * @param trustStorePassword the password of the trust store, may be null
    * @param thumbprintVerifier the ThumbprintVerifier used to verify server certificate
    * thumbprints; if null, every thumbprint is treated as a mismatch.
    *
    * @throws IOException
    * @throws URISyntaxException
    * @throws KeyStoreException
    * @throws NoSuchAlgorithmException
    * @throws CertificateException
    */
   public ClientHelperImpl(
            URL adminUrl,
            URL stsUrl,
            KeyStore trustStore,
            char[] trustStorePassword,
            ThumbprintVerifier thumbprintVerifier
         ) throws IOException, URISyntaxException,
                  KeyStoreException, NoSuchAlgorithmException, CertificateException
   {
      // Trace output brackets the constructor so a failure in the admin lookup shows up as an
      // Entering with no matching Leaving.
      if (_log.isTraceEnabled())
         _log.trace(String.format("ClientHelperImpl: Entering (adminUrl=%s, stsUrl=%s)", adminUrl, stsUrl));

      this._stsUrl = stsUrl;

      // With no trust store given, an empty JKS store is created. Loading it with a null stream
      // initialises it empty, so the admin client always receives a loaded KeyStore.
      if (trustStore == null) {
         trustStore = KeyStore.getInstance("JKS");
         trustStore.load(null, null);
      }

      // Obtain the Admin server's signing certificates while capturing its SSL certificates
      CapturingVerifier capturingVerifier = new CapturingVerifier(thumbprintVerifier);
      // The URL is converted to a URI through its string form, so a URL that is not valid URI
      // syntax raises URISyntaxException here. The char[] password becomes a String, or stays
      // null. The capturing verifier sees the admin server's thumbprint and chain while this
      // client talks to it.
      AdminClient client = AdminClientUtil.createAdminClientAnonymous(new URI(adminUrl.toString()),
            trustStore,
            (trustStorePassword != null) ? new String(trustStorePassword) : null,
            capturingVerifier);

      // The issuer certificates are copied into a new list before the client is disposed, so the
      // result no longer depends on the client. The client is disposed even if the fetch fails.
      List<X509Certificate> signingCerts;
      try {
         // The issuer certificates returned by the admin server become the STS signing
         // certificates used for every later token request.
         signingCerts = new ArrayList<X509Certificate>(client.getServerConfigurator().getIssuersCertificates());
      } finally {
         client.dispose();
      }

      // The captured SSL certificates and thumbprint are used only for an HTTPS STS URL.
      if ("https".equalsIgnoreCase(_stsUrl.getProtocol()))
         this._stsCertificates = new StsCertificates(capturingVerifier._certificateChain,
               signingCerts.toArray(new X509Certificate[signingCerts.size()]),
               capturingVerifier._sslThumbprint);
      else
         this._stsCertificates = new StsCertificates(null,
               signingCerts.toArray(new X509Certificate[signingCerts.size()]), null);

      if (_log.isTraceEnabled())
         _log.trace("ClientHelperImpl: Leaving");
   }

   /**
    * Affects only requests made after this call, since each acquire method reads the field when it
    * builds its config. Passing null restores the initial value.
    */
   public void setExecutorService(ExecutorService executorService) {
      this._executorService = executorService;
   }

   /** Construct this object by providing the STS URL and the trusted certificates
    * needed for trusting the STS's SSL and signing certificates.
    *
    * @param stsUrl the token service URL
    * @param stsSslCertificates the certificate used by the STS to serve its SSL protected URI
    * @param signingCerts the STS's signing certificate used for signing the tokens it vends
    *
    * @throws IOException
    * @throws URISyntaxException
    * @throws KeyStoreException
    * @throws NoSuchAlgorithmException
    * @throws CertificateException
    */
   public ClientHelperImpl(
            URL stsUrl,
            X509Certificate[] stsSslCertificates,
            X509Certificate[] signingCerts
         ) throws IOException, URISyntaxException,
                  KeyStoreException, NoSuchAlgorithmException, CertificateException
   {
      if (_log.isTraceEnabled())
         _log.trace(String.format("ClientHelperImpl: Entering (stsUrl=%s)", stsUrl));

      // No admin lookup happens on this path; the caller supplies every certificate.
      this._stsUrl = stsUrl;

      // The thumbprint is passed as null, so it is derived from stsSslCertificates[0] when that
      // array is non-null. Unlike the admin constructor, the SSL data is kept whatever the STS
      // URL's protocol.
      this._stsCertificates = new StsCertificates(stsSslCertificates, signingCerts, null);

      if (_log.isTraceEnabled())
         _log.trace("ClientHelperImpl: Leaving");
   }

   /**
    * Returns the stored SSL chain, or an empty array. After the admin constructor with an http STS
    * URL it is always empty, even if a chain was captured.
    */
   public X509Certificate[] getCertificateChain() {
      return this._stsCertificates.getSslCertificates();
   }

   /**
    * The (String) null cast selects the String overload rather than the DelegationSpec one. As a
    * result, even plain requests carry a DelegationSpec(true, null).
    */
   private static TokenSpec createTokenSpec(long tokenLifetimeSecs,
                                            String[] audienceRestrictions) {
      return createTokenSpec(tokenLifetimeSecs, audienceRestrictions, (String) null);
   }

   /**
    * Wraps delegateTo in a DelegationSpec whose first argument is true. A null delegateTo is
    * passed through unchanged.
    */
   private static TokenSpec createTokenSpec(long tokenLifetimeSecs,
         String[] audienceRestrictions, String delegateTo) {
      return createTokenSpec(tokenLifetimeSecs, audienceRestrictions,
            new TokenSpec.DelegationSpec(true, delegateTo));
   }

   /**
    * The lifetime goes to the Builder constructor and the delegation spec is always set. A null
    * audience array leaves the restriction unset, while an empty array sets an empty restriction
    * set.
    */
   private static TokenSpec createTokenSpec(long tokenLifetimeSecs,
         String[] audienceRestrictions, TokenSpec.DelegationSpec delegationSpec) {
      Builder builder = new TokenSpec.Builder(tokenLifetimeSecs);
      builder.delegationSpec(delegationSpec);

      if (audienceRestrictions != null) {
         // Duplicates collapse and order is lost: for example {"a","b","a"} becomes the set {a,
         // b}.
         final Set<String> restrictions = new HashSet<String>();
         restrictions.addAll(Arrays.asList(audienceRestrictions));
         builder.audienceRestriction(restrictions);
      }

      return builder.createTokenSpec();
   }

   /* (non-Javadoc)
    * @see com.vmware.cis.common.sso.ClientHelper#acquireHolderOfKeyToken(java.lang.String, char[], java.security.cert.X509Certificate, java.security.Key, java.lang.String[], long)
    */
   @Override
   public SamlToken acquireHolderOfKeyToken(String userName, char[] password, X509Certificate certificate,
         Key privateKey, String[] audienceRestrictions, long tokenLifetimeSecs) throws InvalidTokenException,
         TokenRequestRejectedException, CertificateValidationException {
      // The char[] is turned into a String for the String overload. A null array throws
      // NullPointerException here, before any request is made.
      return acquireHolderOfKeyToken(userName, new String(password), certificate, privateKey,
            audienceRestrictions, tokenLifetimeSecs);
   }

   /* (non-Javadoc)
    * @see com.vmware.cis.common.sso.ClientHelper#acquireHolderOfKeyToken(java.lang.String, java.lang.String, java.security.cert.X509Certificate, java.security.Key, java.lang.String[], long)
    */
   @Override
   public SamlToken acquireHolderOfKeyToken(String userName, String password, X509Certificate certificate,
         Key privateKey, String[] audienceRestrictions, long tokenLifetimeSecs)
         throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException {
      if (_log.isDebugEnabled())
         _log.debug(String.format("acquireHolderOfKeyToken: Entering (%s)", userName));

      // Uses the stored SSL chain and thumbprint. For an http STS built through the admin
      // constructor these are an empty array and null.
      final ConnectionConfig connConfig =
         new ConnectionConfig(_stsUrl, _stsCertificates.getSslCertificates(), _stsCertificates.getSslThumbprint());

      // Binds the request to the caller's private key and certificate. The third argument is null
      // here and in every other HolderOfKeyConfig in this class.
      final HolderOfKeyConfig hokConfig = new HolderOfKeyConfig(privateKey, certificate, null);
      final SecurityTokenServiceConfig stsConfig =
         new SecurityTokenServiceConfig(connConfig, _stsCertificates.getSigningCertificates(), _executorService, hokConfig);
      // A new STS client is built for each call, so nothing is cached between requests and the
      // executor in effect at call time is used.
      final SecurityTokenService stsClient =
         DefaultSecurityTokenServiceFactory.getSecurityTokenService(stsConfig);

      final TokenSpec tokenSpec = createTokenSpec(tokenLifetimeSecs, audienceRestrictions);
      // The token stays null if acquireToken throws. The finally block then logs succeeded=false,
      // and the exception propagates unchanged.
      SamlToken token = null;
      try {
         token = stsClient.acquireToken(userName, password, tokenSpec);
         return token;

      } finally {
         if (_log.isDebugEnabled())
            _log.debug(String.format("acquireHolderOfKeyToken: Leaving (%s, succeeded=%b)", userName, (token != null)));
      }
   }

   /* (non-Javadoc)
    * @see com.vmware.cis.common.sso.ClientHelper#acquireBearerToken(java.lang.String, char[], java.lang.String[], long)
    */
   @Override
   public SamlToken acquireBearerToken(String userName, char[] password, String[] audienceRestrictions,
         long tokenLifetimeSecs) throws InvalidTokenException, TokenRequestRejectedException,
         CertificateValidationException {
      // Same conversion as the char[] holder-of-key overload: a null password array throws
      // NullPointerException before any request.
      return acquireBearerToken(userName, new String(password), audienceRestrictions, tokenLifetimeSecs);
   }

   @Override
   public SamlToken acquireBearerToken(String userName, String password, String[] audienceRestrictions,
         long tokenLifetimeSecs) throws InvalidTokenException, TokenRequestRejectedException,
         CertificateValidationException {
      if (_log.isDebugEnabled())
         _log.debug(String.format("acquireBearerToken: Entering (%s)", userName));

      final ConnectionConfig connConfig =
         new ConnectionConfig(_stsUrl, _stsCertificates.getSslCertificates(), _stsCertificates.getSslThumbprint());

      // Unlike the holder-of-key path, no HolderOfKeyConfig is given, so the request carries only
      // the user name and password for authentication.
      final SecurityTokenServiceConfig stsConfig =
         new SecurityTokenServiceConfig(connConfig, _stsCertificates.getSigningCertificates(), _executorService);

      final SecurityTokenService stsClient =
         DefaultSecurityTokenServiceFactory.getSecurityTokenService(stsConfig);

      final TokenSpec tokenSpec = createTokenSpec(tokenLifetimeSecs, audienceRestrictions);
      SamlToken token = null;
      try {
         // A failed request leaves token null, which the finally block reports as succeeded=false
         // before the exception propagates.
         token = stsClient.acquireToken(userName, password, tokenSpec);
         return token;
      } finally {
         if (_log.isDebugEnabled())
            _log.debug(String.format("acquireBearerToken: Leaving (%s, succeeded=%b)", userName, (token != null)));
      }
   }

   /* (non-Javadoc)
    * @see com.vmware.cis.common.sso.ClientHelper#acquireTokenByCertificate(java.security.cert.X509Certificate, java.security.Key, java.lang.String[], long)
    */
   @Override
   public SamlToken acquireTokenByCertificate(X509Certificate certificate, Key privateKey,
         String[] audienceRestrictions, long tokenLifetimeSecs) throws InvalidTokenException,
         TokenRequestRejectedException, CertificateValidationException {
      // The certificate's subject is logged on entry and exit. This reads the certificate only
      // when debug logging is enabled.
      if (_log.isDebugEnabled())
         _log.debug(String.format("acquireTokenByCertificate: Entering (%s)", certificate.getSubjectDN()));

      final ConnectionConfig connConfig =
         new ConnectionConfig(_stsUrl, _stsCertificates.getSslCertificates(), _stsCertificates.getSslThumbprint());

      final HolderOfKeyConfig hokConfig = new HolderOfKeyConfig(privateKey, certificate, null);
      final SecurityTokenServiceConfig stsConfig =
         new SecurityTokenServiceConfig(connConfig, _stsCertificates.getSigningCertificates(), _executorService, hokConfig);
      final SecurityTokenService stsClient =
         DefaultSecurityTokenServiceFactory.getSecurityTokenService(stsConfig);

      final TokenSpec tokenSpec = createTokenSpec(tokenLifetimeSecs, audienceRestrictions);
      SamlToken token = null;
      try {
         // No user name or password is sent. The caller is identified only by the key and
         // certificate given in the holder-of-key config.
         token = stsClient.acquireTokenByCertificate(tokenSpec);
         return token;
      } finally {
         if (_log.isDebugEnabled())
            _log.debug(String.format("acquireTokenByCertificate: Leaving (%s, succeeded=%b)", certificate.getSubjectDN(), (token != null)));
      }
   }

   /* (non-Javadoc)
    * @see com.vmware.cis.common.sso.ClientHelper#acquireHolderOfKeyToken(java.lang.String, char[], java.security.cert.X509Certificate, java.security.Key, long)
    */
   @Override
   public SamlToken acquireHolderOfKeyToken(String userName, char[] password, X509Certificate certificate,
         Key privateKey, long tokenLifetimeSecs) throws InvalidTokenException,
         TokenRequestRejectedException, CertificateValidationException {
      // A null audience array means the resulting TokenSpec has no audience restriction.
      return this.acquireHolderOfKeyToken(userName, password, certificate, privateKey, null, tokenLifetimeSecs);
   }

   /* (non-Javadoc)
    * @see com.vmware.cis.common.sso.ClientHelper#acquireHolderOfKeyToken(java.lang.String, java.lang.String, java.security.cert.X509Certificate, java.security.Key, long)
    */
   @Override
   public SamlToken acquireHolderOfKeyToken(String userName, String password, X509Certificate certificate,
         Key privateKey, long tokenLifetimeSecs) throws InvalidTokenException,
         TokenRequestRejectedException, CertificateValidationException {
      // Forwards with no audience restriction to the six-argument String overload.
      return this.acquireHolderOfKeyToken(userName, password, certificate, privateKey, null, tokenLifetimeSecs);
   }

   /* (non-Javadoc)
    * @see com.vmware.cis.common.sso.ClientHelper#acquireBearerToken(java.lang.String, char[], long)
    */
   @Override
   public SamlToken acquireBearerToken(String userName, char[] password, long tokenLifetimeSecs)
         throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException {
      // Forwards with no audience restriction; the char[] overload then converts the password.
      return this.acquireBearerToken(userName, password, null, tokenLifetimeSecs);
   }

   /* (non-Javadoc)
    * @see com.vmware.cis.common.sso.ClientHelper#acquireBearerToken(java.lang.String, java.lang.String, long)
    */
   @Override
   public SamlToken acquireBearerToken(String userName, String password, long tokenLifetimeSecs)
         throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException {
      // Forwards with no audience restriction to the full bearer request.
      return this.acquireBearerToken(userName, password, null, tokenLifetimeSecs);
   }

   /* (non-Javadoc)
    * @see com.vmware.cis.common.sso.ClientHelper#acquireTokenByCertificate(java.security.cert.X509Certificate, java.security.Key, long)
    */
   @Override
   public SamlToken acquireTokenByCertificate(X509Certificate certificate, Key privateKey, long tokenLifetimeSecs)
         throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException {
      // Forwards with no audience restriction to the full certificate request.
      return this.acquireTokenByCertificate(certificate, privateKey, null, tokenLifetimeSecs);
   }

   /* (non-Javadoc)
    * @see com.vmware.cis.common.sso.ClientHelper#acquireDelegatedToken(com.vmware.vim.sso.client.SamlToken, java.lang.String, java.security.cert.X509Certificate, java.security.Key, java.lang.String[], long)
    */
   @Override
   public SamlToken acquireDelegatedToken(SamlToken token, String delegateTo, X509Certificate certificate, Key privateKey, String[] audienceRestrictions,
         long tokenLifetimeSecs) throws InvalidTokenException, TokenRequestRejectedException,
         CertificateValidationException {
      // Only the delegate name is logged; the incoming token is not.
      if (_log.isDebugEnabled())
         _log.debug(String.format("acquireDelegatedToken: Entering (delegate=%s)", delegateTo));

      final ConnectionConfig connConfig =
         new ConnectionConfig(_stsUrl, _stsCertificates.getSslCertificates(), _stsCertificates.getSslThumbprint());

      final HolderOfKeyConfig hokConfig = new HolderOfKeyConfig(privateKey, certificate, null);
      final SecurityTokenServiceConfig stsConfig =
         new SecurityTokenServiceConfig(connConfig, _stsCertificates.getSigningCertificates(), _executorService, hokConfig);
      final SecurityTokenService stsClient =
         DefaultSecurityTokenServiceFactory.getSecurityTokenService(stsConfig);

      // delegateTo is placed in a DelegationSpec(true, delegateTo) on the TokenSpec that goes with
      // the exchange.
      final TokenSpec tokenSpec = createTokenSpec(tokenLifetimeSecs, audienceRestrictions, delegateTo);
      SamlToken delegatedToken = null;
      try {
         // Exchanges the given token for a new one through acquireTokenByToken, with the
         // holder-of-key config supplying the key and certificate.
         delegatedToken = stsClient.acquireTokenByToken(token, tokenSpec);
         return delegatedToken;
      } finally {
         if (_log.isDebugEnabled())
            _log.debug(String.format("acquireDelegatedToken: Leaving (succeeded=%b)", (delegatedToken != null)));
      }
   }

   /* (non-Javadoc)
    * @see com.vmware.cis.common.sso.ClientHelper#acquireActAsToken(com.vmware.vim.sso.client.SamlToken, java.security.cert.X509Certificate, java.security.Key, java.lang.String[], long)
    */
   @Override
   public SamlToken acquireActAsToken(SamlToken actAsToken, X509Certificate certificate, Key privateKey,
         String[] audienceRestrictions, long tokenLifetimeSecs) throws InvalidTokenException,
         TokenRequestRejectedException, CertificateValidationException {
      // A null actAsToken is tolerated in the log, which prints "null" instead of a subject.
      if (_log.isDebugEnabled())
         _log.debug(String.format("acquireActAsToken: Entering (actas=%s)",
               ((actAsToken == null) ? "null" : actAsToken.getSubjectNameId())));

      final ConnectionConfig connConfig =
         new ConnectionConfig(_stsUrl, _stsCertificates.getSslCertificates(), _stsCertificates.getSslThumbprint());

      final HolderOfKeyConfig hokConfig = new HolderOfKeyConfig(privateKey, certificate, null);
      final SecurityTokenServiceConfig stsConfig =
         new SecurityTokenServiceConfig(connConfig, _stsCertificates.getSigningCertificates(), _executorService, hokConfig);
      final SecurityTokenService stsClient =
         DefaultSecurityTokenServiceFactory.getSecurityTokenService(stsConfig);

      // The act-as token travels inside the DelegationSpec, while the request itself goes through
      // the certificate path. A null actAsToken is passed on unchanged.
      final TokenSpec tokenSpec = createTokenSpec(tokenLifetimeSecs,
            audienceRestrictions, new TokenSpec.DelegationSpec(actAsToken, true));
      SamlToken newToken = null;
      try {
         // Same certificate-based call as acquireTokenByCertificate; only the TokenSpec's
         // delegation spec differs.
         newToken = stsClient.acquireTokenByCertificate(tokenSpec);
         return newToken;
      } finally {
         if (_log.isDebugEnabled())
            _log.debug(String.format("acquireActAsToken: Leaving (succeeded=%b)", (newToken != null)));
      }
   }
}
