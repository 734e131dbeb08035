/*
 * Encrypts a character secret with the RSA public key of a certificate and returns Base64 text,
 * and turns such text back into a char array with a private key. Both directions pass through one
 * private step that runs a single doFinal, so the whole UTF-8 encoded input must fit in one RSA
 * block. Every checked crypto or charset failure is rethrown wrapped in CipherHelperException.
 * Bouncy Castle, added by addDefaultProvider, supplies RSA only if no provider listed before it
 * does, since Cipher.getInstance takes the first match.
 */
package com.vmware.cis.common.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Helper for simple data encryption - the data does not fill more than a single
 * cipher block.
 */
public class CipherHelper {
    /**
     * Single checked type for callers; the private constructor means only this class creates it,
     * always around the underlying cause.
     */
    public static class CipherHelperException extends Exception {
        private static final long serialVersionUID = 1L;

        private CipherHelperException(final Exception cause) {
            super(cause);
        }
    }

    private static final String RSA_KEY_ALGORITHM = "RSA";
    /*
     * Using a canonical CHARSET is important to deal with different default
     * locales on different machines
     */
    private static final String CHARSET = "UTF-8";
    /*
     * Encoders and decoders keep state while they work, so each call makes its own
     */
    private static final Charset sCHARSET = Charset.forName(CHARSET);

    /**
     * Security.addProvider appends the provider and returns -1 without change when one of the same
     * name is already installed, so repeat calls add no duplicate.
     */
    public static void addDefaultProvider() {
        Security.addProvider(new BouncyCastleProvider());
    }

    public static String encryptToBase64(
        final Certificate cert,
        final char[] plaintext) throws CipherHelperException {
        try {
            final Cipher cipher = Cipher.getInstance(RSA_KEY_ALGORITHM);
            // Initialising with a Certificate makes the cipher use the public key it carries.
            cipher.init(Cipher.ENCRYPT_MODE, cert);
            // CharBuffer.wrap lets the chars be encoded without building a String; a lone
            // surrogate in the input surfaces as CharacterCodingException.
            final byte[] encrypted =
                applyCipher(cipher, sCHARSET.newEncoder().encode(CharBuffer.wrap(plaintext)));
            return Base64.encodeBase64String(encrypted);
        } catch (final NoSuchAlgorithmException e) {
            throw new CipherHelperException(e);
        } catch (final NoSuchPaddingException e) {
            throw new CipherHelperException(e);
        } catch (final InvalidKeyException e) {
            throw new CipherHelperException(e);
        } catch (final CharacterCodingException e) {
            throw new CipherHelperException(e);
        } catch (final IllegalBlockSizeException e) {
            throw new CipherHelperException(e);
        } catch (final BadPaddingException e) {
            throw new CipherHelperException(e);
        } catch (final ShortBufferException e) {
            throw new CipherHelperException(e);
        }
    }

    public static char[] decryptFromBase64(
        final Key privateKey,
        final String encrypted) throws CipherHelperException {
        try {
            final Cipher cipher = Cipher.getInstance(RSA_KEY_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            final byte[] bytes = Base64.decodeBase64(encrypted);
            final byte[] decrypted = applyCipher(cipher, ByteBuffer.wrap(bytes));
            // A fresh decoder reports malformed UTF-8 in the decrypted bytes as
            // CharacterCodingException instead of substituting characters.
            final CharBuffer charBuffer =
                sCHARSET.newDecoder().decode(ByteBuffer.wrap(decrypted));
            // The array is sized to the decoded chars only, since the CharBuffer's backing array
            // can be longer.
            final char[] chars = new char[charBuffer.remaining()];
            charBuffer.get(chars);
            return chars;
        } catch (final InvalidKeyException e) {
            throw new CipherHelperException(e);
        } catch (final NoSuchAlgorithmException e) {
            throw new CipherHelperException(e);
        } catch (final NoSuchPaddingException e) {
            throw new CipherHelperException(e);
        } catch (final CharacterCodingException e) {
            throw new CipherHelperException(e);
        } catch (final IllegalBlockSizeException e) {
            throw new CipherHelperException(e);
        } catch (final BadPaddingException e) {
            throw new CipherHelperException(e);
        } catch (final ShortBufferException e) {
            throw new CipherHelperException(e);
        }
    }

    /**
     * Runs the cipher once over everything remaining in inBuffer and returns exactly the bytes
     * produced.
     */
    private static byte[] applyCipher(
        final Cipher cipher,
        final ByteBuffer inBuffer) throws ShortBufferException,
        IllegalBlockSizeException, BadPaddingException {
        // getOutputSize gives an upper bound for this input, which can exceed what doFinal writes,
        // for example when decryption strips padding.
        final ByteBuffer outBuffer =
            ByteBuffer.allocate(cipher.getOutputSize(inBuffer.remaining()));
        cipher.doFinal(inBuffer, outBuffer);
        // flip sets the limit to the bytes written and the position to zero, so if room for 256
        // bytes was allocated but 5 were written, outBytes gets length 5.
        outBuffer.flip();
        final byte[] outBytes = new byte[outBuffer.remaining()];
        outBuffer.get(outBytes);
        return outBytes;
    }

}
