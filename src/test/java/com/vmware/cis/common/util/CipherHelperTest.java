/*
 * Checks that CipherHelper's Base64 encryption with a certificate decrypts back to the same chars
 * with its private key and not with another pair's key, that input beyond one RSA block is
 * refused, and that four threads can encrypt and decrypt with one key pair at once.
 */
package com.vmware.cis.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.vmware.cis.common.sso.CertificateGenerator;
import com.vmware.cis.common.sso.CertificateGenerator.CertificateAndPrivateKey;
import com.vmware.cis.common.util.CipherHelper.CipherHelperException;

import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class CipherHelperTest {

   @Test
   public void textEncryptedWithCertificateDecryptsWithItsKeyOnly() throws Exception {
      CipherHelper.addDefaultProvider();
      assertNotNull(Security.getProvider("BC"));

      CertificateAndPrivateKey owner = CertificateGenerator.generateCertificate("CN=owner", 1);
      char[] secret = "s3cr\u00e9t p\u00e4ss".toCharArray();
      String encrypted = CipherHelper.encryptToBase64(owner.getCertificate(), secret);
      assertArrayEquals(secret, CipherHelper.decryptFromBase64(owner.getPrivateKey(), encrypted));

      CertificateAndPrivateKey other = CertificateGenerator.generateCertificate("CN=other", 1);
      try {
         CipherHelper.decryptFromBase64(other.getPrivateKey(), encrypted);
         fail("decrypted with another key");
      } catch (CipherHelperException expected) {
      }

      // 300 chars are meant to exceed one RSA block, while the 200 chars of the threaded test must
      // still fit in one.
      char[] tooLong = new char[300];
      Arrays.fill(tooLong, 'x');
      try {
         CipherHelper.encryptToBase64(owner.getCertificate(), tooLong);
         fail("encrypted more than one RSA block");
      } catch (CipherHelperException expected) {
      }
   }

   @Test
   public void threadsEncryptAndDecryptAtTheSameTime() throws Exception {
      CertificateAndPrivateKey owner = CertificateGenerator.generateCertificate("CN=owner", 1);
      ExecutorService threads = Executors.newFixedThreadPool(4);
      try {
         List<Future<Void>> results = new ArrayList<Future<Void>>();
         for (int t = 0; t < 4; t++) {
            char[] secret = new char[200];
            // Each task fills its secret with its own letter, 'a' to 'd', so data crossing between
            // threads would show up as wrong chars.
            Arrays.fill(secret, (char) ('a' + t));
            results.add(threads.submit(() -> {
               for (int i = 0; i < 10000; i++) {
                  String encrypted = CipherHelper.encryptToBase64(owner.getCertificate(), secret);
                  // Decrypts on every hundredth pass, which is 100 times out of 10000 per task.
                  if (i % 100 == 0) {
                     assertArrayEquals(secret, CipherHelper.decryptFromBase64(owner.getPrivateKey(), encrypted));
                  }
               }
               return null;
            }));
         }
         for (Future<Void> result : results) {
            // get() rethrows a task's failed assertion wrapped in ExecutionException, and that
            // fails the test.
            result.get();
         }
      } finally {
         threads.shutdown();
      }
   }
}
