package com.vmware.cis.common.sso;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * Static helpers only. Every failure reaches the caller as KeyStoreHelperException.
 */
public class KeyStoreHelper {

   // Default keystore types to load
   private final static String[] KEYSTORE_TYPES = new String[] { "JKS", "PKCS12" };

   // Our exception
   public static class KeyStoreHelperException extends Exception {
      private static final long serialVersionUID = 1L;

      private KeyStoreHelperException(Throwable cause) {
         super(cause);
      }

      private KeyStoreHelperException(String message, Throwable cause) {
         super(message, cause);
      }

      private KeyStoreHelperException(String message) {
         super(message);
      }

      private KeyStoreHelperException() {
      }
   }

   /**
    * Loads the key store from a file
    *
    * @param fileName
    *           file name
    * @param password
    *           password
    * @param type
    *           type of keystore to load, i.e. jks or pkcs12. Case insensitive.
    * @return KeyStore object, not null
    * @throws KeyStoreHelperException
    */
   public static KeyStore loadKeyStore(String fileName, char[] password, String type)
      throws KeyStoreHelperException
   {
      FileInputStream in = null;
      try {
         // create keystore object
         KeyStore keyStore = KeyStore.getInstance(type);
         in = new FileInputStream(fileName);
         // load keystore from file
         try {
            // A wrong password or an unreadable format fails here. The stream is closed whether
            // the load succeeds or fails.
            keyStore.load(in, password);
         } finally {
            if (in != null) {
               in.close();
            }
         }
         return keyStore;
      } catch (FileNotFoundException e) {
         throw new KeyStoreHelperException(e);
      } catch (KeyStoreException e) {
         throw new KeyStoreHelperException(e);
      } catch (CertificateException e) {
         throw new KeyStoreHelperException(e);
      } catch (NoSuchAlgorithmException e) {
         throw new KeyStoreHelperException(e);
      } catch (IOException e) {
         throw new KeyStoreHelperException(e);
      }
   }

   /**
    * Loads the key store from a file. This will try various types of key store and return the first
    * one that could be opened.
    *
    * @param fileName
    *           file name
    * @param password
    *           password
    * @return KeyStore object, not null
    * @throws KeyStoreHelperException
    */
   public static KeyStore loadKeyStore(String fileName, char[] password)
      throws KeyStoreHelperException
   {
      KeyStoreHelperException firstException = null;
      // try to load each of the keystore types
      for (String type : KEYSTORE_TYPES) {
         try {
            // Types are tried in KEYSTORE_TYPES order, JKS then PKCS12, and the first that loads
            // is returned.
            return loadKeyStore(fileName, password, type);
         } catch (KeyStoreHelperException e) {
            // do not error out yet...
            if (null == firstException) {
               // Only the first failure is kept. When every type fails, callers see the JKS error,
               // not the PKCS12 one.
               firstException = e;
            }
         }
      }
      // throw the first exception encountered
      throw firstException;
   }

   /**
    * Stores the key store to a file
    *
    * @param fileName
    *           file name
    * @param password
    *           password
    * @param keyStore
    *           store to write
    * @throws KeyStoreHelperException
    */
   public static void storeKeyStore(String fileName, char[] password, KeyStore keyStore)
      throws KeyStoreHelperException
   {
      FileOutputStream out = null;

      try {
         // open output file
         out = new FileOutputStream(fileName);
         // store
         try {
            // Opening the output stream has already truncated any existing file. A failing store
            // therefore leaves it incomplete.
            keyStore.store(out, password);
         } finally {
            if (out != null) {
               out.close();
            }
         }
      } catch (Exception e) {
         // Runtime exceptions are wrapped too, not just checked ones.
         throw new KeyStoreHelperException(e);
      }
   }
}
