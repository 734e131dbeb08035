/*
 * Round-trips a PKCS12 key store through KeyStoreHelper's file store and both load forms. One form
 * names the type and the other finds it by trying types. A wrong password or a missing file must
 * surface as KeyStoreHelperException from either form. Files live in a TemporaryFolder that JUnit
 * deletes after each test.
 */
package com.vmware.cis.common.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.vmware.cis.common.sso.CertificateGenerator.CertificateAndPrivateKey;
import com.vmware.cis.common.sso.KeyStoreHelper.KeyStoreHelperException;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyStoreHelperTest {
   private static final char[] PASSWORD = "changeit".toCharArray();

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   @Test
   public void storedKeyStoreLoadsByTypeAndByTryingTypes() throws Exception {
      CertificateAndPrivateKey generated = CertificateGenerator.generateCertificate("CN=store", 1);
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      keyStore.load(null, null);
      keyStore.setKeyEntry("service", generated.getPrivateKey(), PASSWORD,
         new Certificate[] { generated.getCertificate() });
      String file = new File(folder.getRoot(), "service.p12").getPath();
      KeyStoreHelper.storeKeyStore(file, PASSWORD, keyStore);

      // The lowercase type name pkcs12 still loads. Both loaded stores must return the same
      // certificate and key under the alias service.
      for (KeyStore loaded : new KeyStore[] { KeyStoreHelper.loadKeyStore(file, PASSWORD, "pkcs12"),
         KeyStoreHelper.loadKeyStore(file, PASSWORD) }) {
         assertEquals(generated.getCertificate(), loaded.getCertificate("service"));
         assertEquals(generated.getPrivateKey(), loaded.getKey("service", PASSWORD));
      }

      char[] wrong = "wrong".toCharArray();
      try {
         KeyStoreHelper.loadKeyStore(file, wrong, "PKCS12");
         fail("wrong password by type");
      } catch (KeyStoreHelperException expected) {
      }
      try {
         // When no type opens the file with this password, the call still fails with
         // KeyStoreHelperException rather than returning a store.
         KeyStoreHelper.loadKeyStore(file, wrong);
         fail("wrong password, trying types");
      } catch (KeyStoreHelperException expected) {
      }
   }

   @Test(expected = KeyStoreHelperException.class)
   public void missingFileFails() throws Exception {
      KeyStoreHelper.loadKeyStore(new File(folder.getRoot(), "none.jks").getPath(), PASSWORD);
   }
}
