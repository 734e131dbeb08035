package com.vmware.cis.common.sso;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Certificate generation class. Uses the {@link Builder} class to configure all certificate
 * attributes and then generates certificate and key pair.
 *
 * This class is thread safe.
 */
public class CertificateGenerator {

   /**
    * Key algorithm
    */
   public static final String KEY_ALG = "RSA";

   /**
    * Key bits
    */
   public static final int KEY_BITS = 2048;

   /**
    * Signature algorithm
    */
   public static final String SIG_ALG = "SHA256WithRSA";

   /**
    * Random generator used for certificate serial numbers
    */
   private static final Random RANDOM = new Random();

   /**
    * SerialNumber must be positive for the certificate to be valid - mask out the sign bit
    */
   private static final long signMask = 0x7fffffffffffffffL;

   /**
    * Exception that's thrown on unrecoverable certificate generation/signing exceptions
    */
   public static class CertificateGenerationException extends Exception {
      private static final long serialVersionUID = 1L;

      /**
       * Constructor
       *
       * @param cause
       */
      public CertificateGenerationException(Throwable cause) {
         super(cause);
      }
   }

   /**
    * Class for returning the generated certificate and private key.
    */
   public static class CertificateAndPrivateKey {
      /**
       * Certificate
       */
      private final X509Certificate _certificate;

      /**
       * Private key
       */
      private final PrivateKey _privateKey;

      /**
       * Returns the certificate
       *
       * @return X509Certificate
       */
      public X509Certificate getCertificate() {
         return _certificate;
      }

      /**
       * Returns the private key
       *
       * @return PrivateKey
       */
      public PrivateKey getPrivateKey() {
         return _privateKey;
      }

      /**
       * Constructor
       *
       * @param cert
       * @param key
       */
      public CertificateAndPrivateKey(
         X509Certificate cert, PrivateKey key)
      {
         _certificate = cert;
         _privateKey = key;
      }
   }

   /**
    * This class is a builder that allows certificate creation in multiple steps.
    *
    * After new Builder() is created, the builder already has key pair generated, an empty list of
    * SANs and a SubjectKeyIdentifier that's not set to be extended. It also has serial number set
    * to some gibberish and the life time interval is set to 1 day starting at the current date.
    *
    * Even at this state, the builder can be used to generate the certificate. It's self-signed.
    *
    */
   public static class Builder {
      /**
       * The key pair
       */
      private final KeyPair _keyPair;

      /**
       * Subject Alternative Names to be added to the certificate, if this list is not empty, the
       * subject alternative names extension will be set in the certificate
       */
      private ArrayList<GeneralName> _subjectAltNames;

      /**
       * Whether to add SubjectKeyIdentifier extension
       */
      private boolean _addSubjectKeyIdentifier;

      /**
       * Owner distinguished name for the certificate
       */
      private X500Principal _x500Principal;

      /**
       * Serial number
       */
      private BigInteger _sn;

      /**
       * Not before date
       */
      private Date _notBefore;

      /**
       * Not after date
       */
      private Date _notAfter;

      /**
       * Constructor - generates the keypair
       *
       * @param ownerDn
       *           Owner distinguished name, i.e. "cn=localhost,ou=MyOU,o=Example,c=US"
       */
      public Builder(String ownerDn)
         throws CertificateGenerationException
      {
         // Only checked exceptions are wrapped. Runtime exceptions, such as an
         // IllegalArgumentException from a malformed ownerDn, pass through unchanged.
         try {
            // generate private key
            KeyPairGenerator kpGen = KeyPairGenerator.getInstance(KEY_ALG);
            // Must come before generateKeyPair, because it fixes the RSA modulus at KEY_BITS
            // (2048) bits.
            kpGen.initialize(KEY_BITS);
            _keyPair = kpGen.generateKeyPair();
            // initialize extensions
            _subjectAltNames = new ArrayList<GeneralName>();
            // With no SANs and no key identifier, a fresh builder yields a bare self-signed
            // certificate.
            _addSubjectKeyIdentifier = false;
            // start generating x509 certificate details
            _x500Principal = new X500Principal(ownerDn);
            // serial number must be positive
            synchronized (RANDOM) {
               // The shared Random is used under its lock. Masking the sign bit turns a negative
               // draw into a non-negative serial, e.g. -1 becomes 9223372036854775807.
               _sn = BigInteger.valueOf(RANDOM.nextLong() & signMask);
            }
            // default validity: one day starting now
            setLifetimeIntervalImpl(new Date(), 1);
         } catch (RuntimeException e) {
            throw e;
         } catch (Exception e) {
            throw new CertificateGenerationException(e);
         }
      }

      /**
       * Configures certificate generation to set the lifetime of the certificate, starting today
       * and lasting validDays number of days.
       *
       * @param validDays
       *           number of days, e.g. 365 for a year long certificate. The number must be
       *           non-negative.
       */
      public void setLifetimeInterval(int validDays) {
         setLifetimeIntervalImpl(new Date(), validDays);
      }

      /**
       * Configures certificate generation to set the lifetime of the certificate, starting on
       * startDate and lasting validDays number of days. Note that this method takes time before
       * today's date, so that it can be used for setting certificate validity and renewing tests in
       * the future.
       *
       * @param startDate
       *           Start date
       * @param validDays
       *           number of days, e.g. 365 for a year long certificate. The number must be
       *           non-negative.
       */
      public void setLifetimeInterval(Date startDate, int validDays) {
         setLifetimeIntervalImpl(startDate, validDays);
      }

      /**
       * Configures certificate generation to set the lifetime of the certificate, starting on
       * startDate and lasting validDays number of days.
       *
       * @param startDate
       *           Start date
       * @param validDays
       *           number of days, e.g. 365 for a year long certificate. The number must be
       *           non-negative.
       */
      private void setLifetimeIntervalImpl(Date startDate, int validDays)
      {
         // 24L forces long arithmetic, so large day counts do not overflow int. For example, 365
         // days is 31,536,000 s, or 31,536,000,000 ms.
         long validSeconds = validDays * 24L * 60 * 60;
         Date endDate = new Date();
         endDate.setTime(startDate.getTime() + (validSeconds * 1000));
         // The start date is copied, so later changes to the caller's Date cannot shift the
         // validity window.
         _notBefore = new Date(startDate.getTime());
         _notAfter = endDate;
      }

      /**
       * Adds a DNS alternative name to the certificate. Note that if at least one alternative name
       * is added to the certificate, the certificate's Subject Alternative Names extension is set.
       * In that case Java's SSL client code expects one of the DNS names or IP addresses listed in
       * the certificate be used when negotiating SSL connection.
       *
       * @param dnsName
       *           Alternative name to be added to the certificate, often the DNS name of the server
       *           that will be using this certificate
       */
      public void addDnsName(String dnsName) {
         // Duplicates are not filtered out; each call adds one more SAN entry, in call order.
         _subjectAltNames.add(new GeneralName(GeneralName.dNSName, dnsName));
      }

      /**
       * Adds an IP address to the certificate. Note that if at least one IP address or DNS name is
       * added to the certificate, the certificate's Subject Alternative Names extension is set. In
       * that case Java's SSL client code expects one of the DNS names or IP addresses listed in the
       * certificate be used when negotiating SSL connection.
       *
       * @param ipAddress
       *           IP address to be included in the certificate, must be an IP address, not a host
       *           name, i.e. it must be "203.0.113.84", not "localhost"
       */
      public void addIpAddress(String ipAddress) {
         try {
            // A literal address is parsed without a lookup and gives 4 bytes for IPv4 or 16 for
            // IPv6. A host name would be resolved, and its current address stored.
            InetAddress inetAddr = InetAddress.getByName(ipAddress);
            _subjectAltNames.add(new GeneralName(GeneralName.iPAddress,
                                                 new DEROctetString(inetAddr.getAddress())));
         } catch (UnknownHostException e) {
            // Turns the checked UnknownHostException into an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
         }
      }

      /**
       * Add SubjectKeyIdentifier extension
       */
      public void addSubjectKeyIdentifier() {
         // Only sets a flag. The identifier is derived from the public key when
         // generateCertificate runs.
         _addSubjectKeyIdentifier = true;
      }

      /**
       * Generate a self signed certificate for the builder's key pair and return the certificate
       * object.
       */
      public CertificateAndPrivateKey generateCertificate()
         throws CertificateGenerationException
      {
         // generate and sign X509 certificate
         try {
            // construct X509 certificate
            X509v3CertificateBuilder certBldr = new JcaX509v3CertificateBuilder(_x500Principal,
                                                                                _sn,
                                                                                _notBefore,
                                                                                _notAfter,
                                                                                _x500Principal,
                                                                                _keyPair.getPublic());

            // sign certificate
            ContentSigner signer = new JcaContentSignerBuilder(SIG_ALG).build(_keyPair.getPrivate());

            // add SubjectAlternativeName extension if any alt names were added
            if (_subjectAltNames.size() > 0) {
               // add SubjectAlternative names
               // The SAN sequence keeps the order in which names were added.
               GeneralNames sanGeneralNames = GeneralNames.getInstance(
                  new DERSequence(_subjectAltNames.toArray(new GeneralName[0])));
               // The SAN extension is marked non-critical.
               certBldr.addExtension(
                  Extension.subjectAlternativeName,
                  false,
                  sanGeneralNames);
            }

            // add SubjectKeyIdentifier if requested
            if (_addSubjectKeyIdentifier) {
               JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
               certBldr.addExtension(Extension.subjectKeyIdentifier,
                                     false,
                                     extUtils.createSubjectKeyIdentifier(_keyPair.getPublic()));
            }

            // convert BC's X509CertificateHolder to X509Certificate
            X509CertificateHolder holder = certBldr.build(signer);
            // Issuer and subject are the same principal, and the signer uses the builder's own
            // private key, so the result is self-signed.
            JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter();
            X509Certificate sslCert = certConverter.getCertificate(holder);
            // The builder's key pair and serial are reused, so repeated calls return certificates
            // that share both.
            return new CertificateAndPrivateKey(sslCert, _keyPair.getPrivate());
         } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged; only checked ones become
            // CertificateGenerationException.
            throw e;
         } catch (Exception e) {
            throw new CertificateGenerationException(e);
         }
      }
   }

   /**
    * Generates a certificate from a given <tt>ownerDn</tt> that is valid for <tt>validDays</tt>
    * from now.
    *
    * @param ownerDn
    *           Owner distinguished name, i.e. "cn=localhost,ou=MyOU,o=Example,c=US"
    * @param validDays
    *           number of days, e.g. 365 for a year long certificate. The number must be
    *           non-negative.
    * @return generated certificate
    * @throws CertificateGenerationException
    */
   public static CertificateAndPrivateKey generateCertificate(
      String ownerDn, int validDays
      )
      throws CertificateGenerationException
   {
      return generateCertificate(ownerDn, new Date(), validDays);
   }

   /**
    * Generates a certificate from a given <tt>ownerDn</tt> that is valid for <tt>validDays</tt>
    * from <tt>startDate</tt>.
    *
    * @param ownerDn
    *           Owner distinguished name, i.e. "cn=localhost,ou=MyOU,o=Example,c=US"
    * @param startDate
    *           Start date for the certificate, may be in the past or in the future
    * @param validDays
    *           number of days, e.g. 365 for a year long certificate. The number must be
    *           non-negative.
    * @return generated certificate
    * @throws CertificateGenerationException
    */
   public static CertificateAndPrivateKey generateCertificate(
      String ownerDn, Date startDate, int validDays
      )
      throws CertificateGenerationException
   {
      // A new Builder per call gives each certificate its own key pair and serial number.
      Builder b = new Builder(ownerDn);
      // Replaces the builder's default one-day lifetime starting now.
      b.setLifetimeInterval(startDate, validDays);
      return b.generateCertificate();
   }
}
