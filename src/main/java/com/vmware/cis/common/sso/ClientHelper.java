package com.vmware.cis.common.sso;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;

import java.security.Key;
import java.security.cert.X509Certificate;

/**
 * ClientHelper provides basic functions needed to retrieve various type of tokens
 * from SSO Server for any client like solution or ESXi.
 * <p>
 * Implementations of ClientHelper are thread safe.
 *
 */
public interface ClientHelper {

   /**
    * Acquires HOK token for a username and password.
    *
    * @param username A String containing the user name of a system user
    * @param password A char array containing the password of a system user
    * @param hokCert X509certificate bound to token
    * @param hokKey PrivateKey bound to token
    * @param lifetimeInSeconds token lifetime in seconds
    * @return The acquired SamlToken
    * @exception InvalidTokenException If the token response is invalid
    * @exception TokenRequestRejectedException If the token request is rejected, e.g.
    *            due to incorrect credentials
    * @exception CertificateValidationException If the certificate used for
    *            the secure channel with the SSO server cannot be validated
    */
   SamlToken acquireHolderOfKeyToken(
      String username,
      char[] password,
      X509Certificate hokCert,
      Key hokKey,
      long lifetimeInSeconds)
      throws
         InvalidTokenException,
         TokenRequestRejectedException,
         CertificateValidationException;

   /**
    * Acquires HOK token for a username and password.
    *
    * @param username A String containing the user name of a system user
    * @param password A String containing the password of a system user
    * @param hokCert X509certificate bound to token
    * @param hokKey PrivateKey bound to token
    * @param lifetimeInSeconds token lifetime in seconds
    * @return The acquired SamlToken
    * @exception InvalidTokenException If the token response is invalid
    * @exception TokenRequestRejectedException If the token request is rejected, e.g.
    *            due to incorrect credentials
    * @exception CertificateValidationException If the certificate used for
    *            the secure channel with the SSO server cannot be validated
    */
   SamlToken acquireHolderOfKeyToken(
      String username,
      String password,
      X509Certificate hokCert,
      Key hokKey,
      long lifetimeInSeconds)
      throws
         InvalidTokenException,
         TokenRequestRejectedException,
         CertificateValidationException;

   /**
    * Acquires HOK token for a username and password.
    *
    * @param username A String containing the user name of a system user
    * @param password A char array containing the password of a system user
    * @param hokCert X509certificate bound to token
    * @param hokKey PrivateKey bound to token
    * @param audienceRestrictions A String[] of audiences to restrict the token to
    * @param lifetimeInSeconds token lifetime in seconds
    * @return The acquired SamlToken
    * @exception InvalidTokenException If the token response is invalid
    * @exception TokenRequestRejectedException If the token request is rejected, e.g.
    *            due to incorrect credentials
    * @exception CertificateValidationException If the certificate used for
    *            the secure channel with the SSO server cannot be validated
    */
   SamlToken acquireHolderOfKeyToken(
      String username,
      char[] password,
      X509Certificate hokCert,
      Key hokKey,
      String[] audienceRestrictions,
      long lifetimeInSeconds)
      throws
         InvalidTokenException,
         TokenRequestRejectedException,
         CertificateValidationException;

   /**
    * Acquires HOK token for a username and password.
    *
    * @param username A String containing the user name of a system user
    * @param password A String containing the password of a system user
    * @param hokCert X509certificate bound to token
    * @param hokKey PrivateKey bound to token
    * @param audienceRestrictions A String[] of audiences to restrict the token to
    * @param lifetimeInSeconds token lifetime in seconds
    * @return The acquired SamlToken
    * @exception InvalidTokenException If the token response is invalid
    * @exception TokenRequestRejectedException If the token request is rejected, e.g.
    *            due to incorrect credentials
    * @exception CertificateValidationException If the certificate used for
    *            the secure channel with the SSO server cannot be validated
    */
   SamlToken acquireHolderOfKeyToken(
      String username,
      String password,
      X509Certificate hokCert,
      Key hokKey,
      String[] audienceRestrictions,
      long lifetimeInSeconds)
      throws
         InvalidTokenException,
         TokenRequestRejectedException,
         CertificateValidationException;

   /**
    * Acquires bearer token for a username and password.
    *
    * @param username A String containing the username of a system user
    * @param password A char array containing the password of a system user
    * @param lifetimeInSeconds token lifetime in seconds
    * @return The acquired SamlToken
    * @exception InvalidTokenException If the token response is invalid
    * @exception TokenRequestRejectedException If the token request is rejected, e.g.
    *            due to incorrect credentials
    * @exception CertificateValidationException If the certificate used for
    *            the secure channel with the SSO server cannot be validated
    */
   SamlToken acquireBearerToken(
      String username,
      char[] password,
      long lifetimeInSeconds) throws
         InvalidTokenException,
         TokenRequestRejectedException,
         CertificateValidationException;

   /**
    * Acquires bearer token for a username and password.
    *
    * @param username A String containing the username of a system user
    * @param password A String containing the password of a system user
    * @param lifetimeInSeconds token lifetime in seconds
    * @return The acquired SamlToken
    * @exception InvalidTokenException If the token response is invalid
    * @exception TokenRequestRejectedException If the token request is rejected, e.g.
    *            due to incorrect credentials
    * @exception CertificateValidationException If the certificate used for
    *            the secure channel with the SSO server cannot be validated
    */
   SamlToken acquireBearerToken(
      String username,
      String password,
      long lifetimeInSeconds) throws
         InvalidTokenException,
         TokenRequestRejectedException,
         CertificateValidationException;

   /**
    * Acquires bearer token for a username and password.
    *
    * @param username A String containing the username of a system user
    * @param password A char array containing the password of a system user
    * @param audienceRestrictions A String[] of audiences to restrict the token to
    * @param lifetimeInSeconds token lifetime in seconds
    * @return The acquired SamlToken
    * @exception InvalidTokenException If the token response is invalid
    * @exception TokenRequestRejectedException If the token request is rejected, e.g.
    *            due to incorrect credentials
    * @exception CertificateValidationException If the certificate used for
    *            the secure channel with the SSO server cannot be validated
    */
   SamlToken acquireBearerToken(
      String username,
      char[] password,
      String[] audienceRestrictions,
      long lifetimeInSeconds) throws
         InvalidTokenException,
         TokenRequestRejectedException,
         CertificateValidationException;

   /**
    * Acquires bearer token for a username and password.
    *
    * @param username A String containing the username of a system user
    * @param password A String containing the password of a system user
    * @param audienceRestrictions A String[] of audiences to restrict the token to
    * @param lifetimeInSeconds token lifetime in seconds
    * @return The acquired SamlToken
    * @exception InvalidTokenException If the token response is invalid
    * @exception TokenRequestRejectedException If the token request is rejected, e.g.
    *            due to incorrect credentials
    * @exception CertificateValidationException If the certificate used for
    *            the secure channel with the SSO server cannot be validated
    */
   SamlToken acquireBearerToken(
      String username,
      String password,
      String[] audienceRestrictions,
      long lifetimeInSeconds) throws
         InvalidTokenException,
         TokenRequestRejectedException,
         CertificateValidationException;

   /**
    * Acquires token by certificate.
    * <p>
    * Underlying client keystore must be set with a trusted certificate
    * before calling this method.
    *
    * @param hokCert X509certificate bound to token
    * @param hokKey PrivateKey bound to token
    * @param lifetimeInSeconds token lifetime in seconds
    * @return The acquired SamlToken
    * @exception InvalidTokenException If the token response is invalid
    * @exception TokenRequestRejectedException If the token request is rejected, e.g.
    *            due to incorrect credentials
    * @exception CertificateValidationException If the certificate used for
    *            the secure channel with the SSO server cannot be validated
    */
   SamlToken acquireTokenByCertificate(
      X509Certificate hokCert,
      Key hokKey,
      long lifetimeInSeconds) throws
         InvalidTokenException,
         TokenRequestRejectedException,
         CertificateValidationException;

   /**
    * Acquires token by certificate.
    * <p>
    * Underlying client keystore must be set with a trusted certificate
    * before calling this method.
    *
    * @param hokCert X509certificate bound to token
    * @param hokKey PrivateKey bound to token
    * @param audienceRestrictions A String[] of audiences to restrict the token to
    * @param lifetimeInSeconds token lifetime in seconds
    * @return The acquired SamlToken
    * @exception InvalidTokenException If the token response is invalid
    * @exception TokenRequestRejectedException If the token request is rejected, e.g.
    *            due to incorrect credentials
    * @exception CertificateValidationException If the certificate used for
    *            the secure channel with the SSO server cannot be validated
    */
   SamlToken acquireTokenByCertificate(
      X509Certificate hokCert,
      Key hokKey,
      String[] audienceRestrictions,
      long lifetimeInSeconds) throws
         InvalidTokenException,
         TokenRequestRejectedException,
         CertificateValidationException;

   /**
    * Acquire a delegatable token from an existing token. The delegatable
    * token expression looks like:
    * <pre>
    * &lt;saml:Assertion&gt;
    *   ...
    *   &lt;sec:HolderOfKey&gt;certificate&lt;/sec:HolderOfKey&gt;
    *   ...
    *   &lt;sec:SolutionType&gt;RunAs&lt;/sec:SolutionType&gt;
    *   &lt;sec:Delegatable&gt;true&lt;/sec:Delegatable&gt;
    *   &lt;sec:DelegatedFrom&gt;partner-token&lt;/sec:DelegatedFrom&gt;
    *   ...
    * &lt;/saml:Assertion&gt;
    * </pre>
    *
    * @param existingToken
    * @param delegateTo The principal the new token is delegated to
    * @param hokCert
    * @param hokKey
    * @param audienceRestrictions
    * @param lifeTimeInSeconds
    * @return The acquired SamlToken
    * @throws InvalidTokenException
    * @throws TokenRequestRejectedException
    * @throws CertificateValidationException
    */
   SamlToken acquireDelegatedToken(SamlToken existingToken, String delegateTo,
      X509Certificate hokCert, Key hokKey, String[] audienceRestrictions, long lifeTimeInSeconds) throws
         InvalidTokenException,
         TokenRequestRejectedException,
         CertificateValidationException;

   /**
    * Acquire an act-as token from an existing token. The returned act-as token
    * expression looks like:
    *
    * <pre>
    * &lt;saml:Assertion&gt;
    *   ...
    *   See "acquireHolderOfKeyToken"
    *   ...
    *   &lt;sec:ActAs saml:NameQualifier=[implicit-domain] saml:Format=[principal-format]&gt;
    *      [user-id]
    *   &lt;/sec:ActAs&gt;
    *   ...
    * &lt;/saml:Assertion&gt;
    * </pre>
    *
    * @param existingToken it has to be a token that can be delegated
    * @param hokCert
    * @param hokKey
    * @param audienceRestrictions
    * @param lifeTimeInSeconds
    * @return The acquired SamlToken
    * @throws InvalidTokenException
    * @throws TokenRequestRejectedException
    * @throws CertificateValidationException
    */
   SamlToken acquireActAsToken(SamlToken existingToken,
      X509Certificate hokCert, Key hokKey, String[] audienceRestrictions, long lifeTimeInSeconds) throws
         InvalidTokenException,
         TokenRequestRejectedException,
         CertificateValidationException;
}
