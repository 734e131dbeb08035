/*
 * Tests CertificateGenerator's Builder and static forms by inspecting the generated
 * X509Certificate. It checks the self-signature, subject and issuer, validity window, subject
 * alternative names and subject key identifier extension. It also checks that the returned private
 * key pairs with the certificate's public key. Without explicit settings the certificate lasts one
 * day and carries neither optional extension.
 */
package com.vmware.cis.common.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.vmware.cis.common.sso.CertificateGenerator.Builder;
import com.vmware.cis.common.sso.CertificateGenerator.CertificateAndPrivateKey;

import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;

public class CertificateGeneratorTest {
   private static final String OWNER = "CN=host.example,OU=Test,O=Example,C=US";
   /**
    * 86,400,000 milliseconds; lifetimes are passed as whole days.
    */
   private static final long DAY_MS = 24L * 60 * 60 * 1000;

   @Test
   public void builderMakesSelfSignedCertificateWithNamesInCallOrder() throws Exception {
      // whole seconds, as a certificate stores them
      Date start = new Date((System.currentTimeMillis() / 1000 - 10 * 24 * 3600) * 1000);
      // A malformed owner is refused already in this constructor, as the last test shows.
      Builder builder = new Builder(OWNER);
      // The start lies ten days (864,000 seconds) in the past. With 30 days the certificate ends
      // 30 * DAY_MS = 2,592,000,000 ms after it.
      builder.setLifetimeInterval(start, 30);
      builder.addDnsName("b.example");
      builder.addIpAddress("192.0.2.7");
      builder.addDnsName("a.example");
      builder.addSubjectKeyIdentifier();
      CertificateAndPrivateKey generated = builder.generateCertificate();
      X509Certificate cert = generated.getCertificate();

      // Verifying with the certificate's own public key shows it is self-signed, which matches the
      // issuer being equal to the subject below.
      cert.verify(cert.getPublicKey());
      assertEquals(new X500Principal(OWNER), cert.getSubjectX500Principal());
      assertEquals(new X500Principal(OWNER), cert.getIssuerX500Principal());
      assertEquals(start, cert.getNotBefore());
      assertEquals(new Date(start.getTime() + 30 * DAY_MS), cert.getNotAfter());
      // Each entry pairs a type with a value: 2 for a DNS name and 7 for an IP address, as in
      // java.security.cert. The entries keep the order of the add calls, so b.example comes before
      // a.example.
      List<List<?>> names = new ArrayList<List<?>>(cert.getSubjectAlternativeNames());
      assertEquals(Arrays.asList(Arrays.asList(2, "b.example"), Arrays.asList(7, "192.0.2.7"),
         Arrays.asList(2, "a.example")), names);
      assertNotNull(cert.getExtensionValue("2.5.29.14"));

      // Signing with the private key and verifying against the certificate shows that both belong
      // to one key pair under SIG_ALG.
      Signature signer = Signature.getInstance(CertificateGenerator.SIG_ALG);
      signer.initSign(generated.getPrivateKey());
      signer.update(new byte[] { 1, 2, 3 });
      byte[] signature = signer.sign();
      signer.initVerify(cert);
      signer.update(new byte[] { 1, 2, 3 });
      assertEquals(true, signer.verify(signature));
   }

   @Test
   public void defaultsAndStaticForms() throws Exception {
      X509Certificate plain = new Builder(OWNER).generateCertificate().getCertificate();
      // Without setLifetimeInterval the certificate is valid for exactly one day, and without the
      // add calls neither extension is present.
      assertEquals(DAY_MS, plain.getNotAfter().getTime() - plain.getNotBefore().getTime());
      assertNull(plain.getSubjectAlternativeNames());
      assertNull(plain.getExtensionValue("2.5.29.14"));

      X509Certificate year = CertificateGenerator.generateCertificate(OWNER, 365).getCertificate();
      assertEquals(365 * DAY_MS, year.getNotAfter().getTime() - year.getNotBefore().getTime());

      // One trillion milliseconds is a whole number of seconds, so it passes the certificate's
      // second precision unchanged.
      Date start = new Date(1000L * 1000 * 1000 * 1000);
      X509Certificate dated = CertificateGenerator.generateCertificate(OWNER, start, 2).getCertificate();
      assertEquals(start, dated.getNotBefore());
      assertEquals(new Date(start.getTime() + 2 * DAY_MS), dated.getNotAfter());
   }

   @Test(expected = IllegalArgumentException.class)
   public void malformedOwnerIsRejected() throws Exception {
      new Builder("not a distinguished name");
   }
}
