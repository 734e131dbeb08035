// Stand-in for the SSO server (admin server and token service): a plain in-process server that the SSO client library stand-ins reach by a URL's host and port.
package standin;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.exception.DuplicateSolutionCertificateException;
import com.vmware.vim.sso.admin.exception.InvalidPrincipalException;
import com.vmware.vim.sso.admin.exception.NoPermissionException;
import com.vmware.vim.sso.admin.exception.NotAuthenticatedException;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;

import java.net.ConnectException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Base64;

/**
 * Holds person users with their passwords, local groups with their members and solution users
 * with their certificates, and issues tokens signed with the token service's signing key.
 */
public class SsoServerStandIn {
   private static final String SIG_ALG = "SHA256withRSA";
   private static final Charset UTF8 = Charset.forName("UTF-8");
   private static final SecureRandom RANDOM = new SecureRandom();
   private static final Map<String, SsoServerStandIn> SERVERS =
      new ConcurrentHashMap<String, SsoServerStandIn>();

   /**
    * What a client sends to show that it holds a private key: a fresh challenge signed with it,
    * and the certificate that the key is claimed to match, if any.
    */
   public static class Proof {
      final X509Certificate _certificate;
      final byte[] _challenge = new byte[32];
      final byte[] _signature;

      public Proof(X509Certificate certificate, Key privateKey) {
         _certificate = certificate;
         RANDOM.nextBytes(_challenge);
         try {
            _signature = sign(_challenge, (PrivateKey) privateKey);
         } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
         }
      }

      boolean isMadeWith(X509Certificate certificate) {
         return verify(_challenge, _signature, certificate);
      }
   }

   /**
    * A token that a server issued: its assertion and the server's signature over it.
    */
   private static class Token implements SamlToken {
      final PrincipalId _subject;
      final long _expires;
      final boolean _delegable;
      final List<String> _delegates;
      final List<PrincipalId> _actAs;
      final X509Certificate _confirmation;
      final String _assertion;
      final byte[] _signature;

      Token(PrincipalId subject, TokenSpec spec, X509Certificate confirmation,
         List<String> delegates, List<PrincipalId> actAs, PrivateKey signingKey)
         throws GeneralSecurityException
      {
         long issued = System.currentTimeMillis();
         _subject = subject;
         _expires = issued + spec.getTokenLifetime() * 1000;
         _delegable = spec.getDelegationSpec().isDelegable();
         _delegates = delegates;
         _actAs = actAs;
         _confirmation = confirmation;

         // The assertion is built by plain string concatenation and signed as raw UTF-8 bytes with
         // SHA256withRSA, and toXml appends only a bare ds:SignatureValue. A SAML 2.0 assertion
         // from a real token service instead carries an enveloped ds:Signature with SignedInfo,
         // canonicalization and digest references, so a standard XML Signature check would not
         // accept this token. Here only isSignedBy can check it.
         StringBuilder xml = new StringBuilder("<saml2:Assertion"
            + " xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\""
            + " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" Version=\"2.0\" IssueInstant=\""
            + Instant.ofEpochMilli(issued) + "\"><saml2:Issuer>" + subject.getDomain()
            + "</saml2:Issuer><saml2:Subject><saml2:NameID>" + subject + "</saml2:NameID>");
         if (confirmation != null) {
            xml.append("<saml2:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:"
               + "holder-of-key\"><ds:X509Certificate>"
               + Base64.encodeBase64String(confirmation.getEncoded())
               + "</ds:X509Certificate></saml2:SubjectConfirmation>");
         } else {
            xml.append("<saml2:SubjectConfirmation"
               + " Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"/>");
         }
         xml.append("</saml2:Subject><saml2:Conditions NotBefore=\""
            + Instant.ofEpochMilli(issued) + "\" NotOnOrAfter=\""
            + Instant.ofEpochMilli(_expires) + "\" Delegable=\"" + _delegable + "\">");
         Set<String> audiences = spec.getAudienceRestriction();
         if (audiences != null && !audiences.isEmpty()) {
            xml.append("<saml2:AudienceRestriction>");
            for (String audience : new TreeSet<String>(audiences)) {
               xml.append("<saml2:Audience>" + audience + "</saml2:Audience>");
            }
            xml.append("</saml2:AudienceRestriction>");
         }
         xml.append("</saml2:Conditions><saml2:Advice>");
         for (String delegate : delegates) {
            xml.append("<saml2:Delegate>" + delegate + "</saml2:Delegate>");
         }
         for (PrincipalId actor : actAs) {
            xml.append("<saml2:ActAs>" + actor + "</saml2:ActAs>");
         }
         _assertion = xml.append("</saml2:Advice>").toString();

         _signature = sign(_assertion.getBytes(UTF8), signingKey);
      }

      @Override
      public String toXml() {
         return _assertion + "<ds:SignatureValue>" + Base64.encodeBase64String(_signature)
            + "</ds:SignatureValue></saml2:Assertion>";
      }

      @Override
      public PrincipalId getSubjectNameId() {
         return _subject;
      }
   }

   private final String _systemDomain;
   private final X509Certificate _sslCertificate;
   private final X509Certificate _signingCertificate;
   private final PrivateKey _signingKey;
   private final Map<String, String> _passwords = new HashMap<String, String>();
   private final Set<String> _administrators = new HashSet<String>();
   private final Map<String, Set<String>> _groups = new HashMap<String, Set<String>>();
   private final Map<String, X509Certificate> _solutionUsers =
      new HashMap<String, X509Certificate>();
   private String _address;

   public SsoServerStandIn(String systemDomain, X509Certificate sslCertificate,
      X509Certificate signingCertificate, PrivateKey signingKey)
   {
      _systemDomain = systemDomain;
      _sslCertificate = sslCertificate;
      _signingCertificate = signingCertificate;
      _signingKey = signingKey;
   }

   public synchronized void addPersonUser(String name, String password, boolean administrator) {
      _passwords.put(name, password);
      if (administrator) {
         _administrators.add(name);
      }
   }

   /**
    * Makes the server reachable by URLs with this host and port.
    */
   public void start(String host, int port) {
      _address = host.toLowerCase() + ":" + port;
      SERVERS.put(_address, this);
   }

   public void stop() {
      SERVERS.remove(_address, this);
   }

   /**
    * The server started at the URL's host and port, the protocol's default port when the URL
    * gives none.
    */
   public static SsoServerStandIn at(URL url) throws ConnectException {
      int port = (url.getPort() != -1) ? url.getPort() : url.getDefaultPort();
      SsoServerStandIn server = SERVERS.get(url.getHost().toLowerCase() + ":" + port);
      if (server == null) {
         throw new ConnectException("Connection refused: " + url);
      }
      return server;
   }

   public X509Certificate getSslCertificate() {
      return _sslCertificate;
   }

   public Collection<X509Certificate> getTrustedCertificates() {
      return Arrays.asList(_sslCertificate, _signingCertificate);
   }

   public Collection<X509Certificate> getIssuersCertificates() {
      return Collections.singletonList(_signingCertificate);
   }

   public String getSystemDomainName() {
      return _systemDomain;
   }

   /**
    * The subject of a token that this server issued and that has not expired; a holder-of-key
    * token also needs the proof of its confirmation certificate's key.
    */
   public synchronized PrincipalId authenticate(SamlToken token, Proof proof)
      throws NotAuthenticatedException
   {
      Token own = ownToken(token);
      if (own == null) {
         throw new NotAuthenticatedException("The token is not this server's or has expired");
      }
      if (own._confirmation != null && (proof == null || !proof.isMadeWith(own._confirmation))) {
         throw new NotAuthenticatedException("The holder-of-key token's key is not proven");
      }
      return own._subject;
   }

   public synchronized void requireAdministrator(PrincipalId subject) throws NoPermissionException {
      if (!_systemDomain.equalsIgnoreCase(subject.getDomain())
         || !_administrators.contains(subject.getName())) {
         throw new NoPermissionException(subject + " is not an administrator");
      }
   }

   public synchronized PrincipalId createSolutionUser(String name, X509Certificate certificate)
      throws InvalidPrincipalException, DuplicateSolutionCertificateException
   {
      checkNewName(name);
      if (_solutionUsers.containsValue(certificate)) {
         throw new DuplicateSolutionCertificateException("Another solution user has the certificate");
      }
      _solutionUsers.put(name, certificate);
      return new PrincipalId(name, _systemDomain);
   }

   public synchronized PrincipalId createGroup(String name) throws InvalidPrincipalException {
      checkNewName(name);
      _groups.put(name, new HashSet<String>());
      return new PrincipalId(name, _systemDomain);
   }

   /**
    * Removes the solution user, group or person user of that name.
    */
   public synchronized void deletePrincipal(String name) throws InvalidPrincipalException {
      if (_solutionUsers.remove(name) == null && _groups.remove(name) == null
         && _passwords.remove(name) == null) {
         throw new InvalidPrincipalException("No such principal: " + name);
      }
      _administrators.remove(name);
      for (Set<String> members : _groups.values()) {
         members.remove(name);
      }
   }

   public synchronized void addToGroup(PrincipalId user, String group)
      throws InvalidPrincipalException
   {
      members(group).add(userName(user));
   }

   public synchronized void removeFromGroup(PrincipalId user, String group)
      throws InvalidPrincipalException
   {
      if (!members(group).remove(userName(user))) {
         throw new InvalidPrincipalException(user + " is not a member of " + group);
      }
   }

   /**
    * A token for a person user who gives the right password.
    */
   public synchronized SamlToken issueByPassword(String userName, String password,
      TokenSpec spec, Proof proof) throws TokenRequestRejectedException
   {
      checkRequest(proof);
      if (password == null || !password.equals(_passwords.get(userName))) {
         throw new TokenRequestRejectedException("Wrong user name or password");
      }
      return issue(new PrincipalId(userName, _systemDomain), spec, proof,
         Collections.<String>emptyList(), Collections.<PrincipalId>emptyList());
   }

   /**
    * A token for the solution user whose certificate signed the request, or, with an act-as
    * token, for that token's subject, acted for by the solution user.
    */
   public synchronized SamlToken issueByCertificate(TokenSpec spec, Proof proof)
      throws InvalidTokenException, TokenRequestRejectedException
   {
      checkRequest(proof);
      String solutionUser = null;
      for (Map.Entry<String, X509Certificate> entry : _solutionUsers.entrySet()) {
         if (proof != null && entry.getValue().equals(proof._certificate)) {
            solutionUser = entry.getKey();
         }
      }
      if (solutionUser == null) {
         throw new TokenRequestRejectedException("The certificate is not a solution user's");
      }
      PrincipalId subject = new PrincipalId(solutionUser, _systemDomain);
      List<PrincipalId> actAs = new ArrayList<PrincipalId>();
      SamlToken actAsToken = spec.getDelegationSpec().getActAsToken();
      if (actAsToken != null) {
         Token own = ownToken(actAsToken);
         if (own == null || !own._delegable) {
            throw new InvalidTokenException(
               "The act-as token is not this server's, has expired or is not delegable");
         }
         actAs.addAll(own._actAs);
         actAs.add(subject);
         subject = own._subject;
      }
      return issue(subject, spec, proof, Collections.<String>emptyList(), actAs);
   }

   /**
    * A token for the subject of the given token, delegated to the spec's delegate.
    */
   public synchronized SamlToken issueByToken(SamlToken token, TokenSpec spec, Proof proof)
      throws InvalidTokenException, TokenRequestRejectedException
   {
      checkRequest(proof);
      Token own = ownToken(token);
      if (own == null) {
         throw new InvalidTokenException("The token is not this server's or has expired");
      }
      return issue(own._subject, spec, proof, own._delegates, own._actAs);
   }

   /**
    * Whether the token is one that a server issued and its signature checks against the
    * certificate.
    */
   public static boolean isSignedBy(SamlToken token, X509Certificate certificate) {
      return token instanceof Token
         && verify(((Token) token)._assertion.getBytes(UTF8), ((Token) token)._signature,
            certificate);
   }

   private static byte[] sign(byte[] data, PrivateKey key) throws GeneralSecurityException {
      Signature signer = Signature.getInstance(SIG_ALG);
      signer.initSign(key);
      signer.update(data);
      return signer.sign();
   }

   private static boolean verify(byte[] data, byte[] signature, X509Certificate certificate) {
      try {
         Signature verifier = Signature.getInstance(SIG_ALG);
         verifier.initVerify(certificate);
         verifier.update(data);
         return verifier.verify(signature);
      } catch (GeneralSecurityException e) {
         return false;
      }
   }

   private Token ownToken(SamlToken token) {
      return (isSignedBy(token, _signingCertificate)
         && System.currentTimeMillis() < ((Token) token)._expires) ? (Token) token : null;
   }

   /**
    * A holder-of-key request must be signed with the key of its certificate.
    */
   private static void checkRequest(Proof proof) throws TokenRequestRejectedException {
      if (proof != null && !proof.isMadeWith(proof._certificate)) {
         throw new TokenRequestRejectedException(
            "The request's signature does not check against its certificate");
      }
   }

   private SamlToken issue(PrincipalId subject, TokenSpec spec, Proof proof,
      List<String> delegates, List<PrincipalId> actAs)
   {
      List<String> allDelegates = new ArrayList<String>(delegates);
      if (spec.getDelegationSpec().getDelegateTo() != null) {
         allDelegates.add(spec.getDelegationSpec().getDelegateTo());
      }
      try {
         return new Token(subject, spec, (proof != null) ? proof._certificate : null,
            allDelegates, actAs, _signingKey);
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
   }

   private void checkNewName(String name) throws InvalidPrincipalException {
      if (name == null || name.isEmpty() || _passwords.containsKey(name)
         || _groups.containsKey(name) || _solutionUsers.containsKey(name)) {
         throw new InvalidPrincipalException("Empty or taken principal name: " + name);
      }
   }

   private Set<String> members(String group) throws InvalidPrincipalException {
      Set<String> members = _groups.get(group);
      if (members == null) {
         throw new InvalidPrincipalException("No such group: " + group);
      }
      return members;
   }

   private String userName(PrincipalId user) throws InvalidPrincipalException {
      if (!_systemDomain.equalsIgnoreCase(user.getDomain())
         || !(_passwords.containsKey(user.getName()) || _solutionUsers.containsKey(user.getName()))) {
         throw new InvalidPrincipalException("No such user: " + user);
      }
      return user.getName();
   }
}
