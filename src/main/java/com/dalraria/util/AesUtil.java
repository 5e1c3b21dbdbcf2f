/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding; encrypt returns Base64
 * text and decrypt expects Base64 text. Both directions rebuild the same 128-bit key on every call
 * through getRaw, which stretches the fixed password and salt with PBKDF2, and both use the same
 * fixed IV, so decrypt can undo the output of encrypt. When a caught crypto exception occurs, each
 * public method logs it and returns its input unchanged, so the return value alone does not show
 * whether the call succeeded.
 */
package com.dalraria.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
    private static final String AESSalt = "wnlpQakln";
    /**
     * The IV comes from getBytes() on this string, and CBC needs exactly 16 bytes, so the string
     * must stay 16 single-byte characters long.
     */
    private static final String initializationVector = "8119745113154120";
    private static final String keyPassword = "dwTdjdYajh";
    /**
     * keySize is in bits, so 128 gives a 16-byte key for AES-128; changing the iteration count or
     * the key size changes the derived key, and text encrypted earlier can then no longer be
     * decrypted.
     */
    private static final int pswdIterations = 10;
    private static final int keySize = 128;
    private static final String secretKeyInstance = "PBKDF2WithHmacSHA1";
    private static final String cypherInstance = "AES/CBC/PKCS5Padding";

    /**
     * Encrypts the plain text string using AES algorithm.
     * @param data To be encrypted string.
     * @return Returns the encrypted string if successful, otherwise returns the original string.
     */
    public static String encrypt(String data) {
        // If getRaw failed it returns an empty array, and SecretKeySpec rejects an empty key with
        // IllegalArgumentException; that is thrown outside the try, so it reaches the caller.
        SecretKeySpec skeySpec = new SecretKeySpec(getRaw(), "AES");
        try {
            Cipher cipher = Cipher.getInstance(cypherInstance);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(initializationVector.getBytes()));

            // getBytes() uses the platform default charset while decrypt decodes as UTF-8;
            // Base64.DEFAULT wraps lines and adds a trailing newline, which Base64.decode in
            // decrypt accepts.
            return Base64.encodeToString(cipher.doFinal(data.getBytes()), Base64.DEFAULT);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException |
                InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            LogUtil.e("Failed to encrypt data: " + e.getMessage());
        }
        // Reached only after a caught exception, so the plain text goes back as is.
        return data;
    }

    /**
     * Decrypts the encrypted string with AES algorithm.
     * @param data The encrypted string.
     * @return Returns the decrypted string if successful, otherwise returns the original string.
     */
    public static String decrypt(String data) {
        SecretKeySpec skeySpec = new SecretKeySpec(getRaw(), "AES");
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which is why that
            // exception is caught below; text that is not valid Base64 comes back unchanged.
            byte[] encryptedData = Base64.decode(data, Base64.DEFAULT);
            final Cipher cipher = Cipher.getInstance(cypherInstance);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(initializationVector.getBytes()));

            // A wrong key or damaged ciphertext usually fails here with BadPaddingException, and a
            // length that is not a multiple of 16 fails with IllegalBlockSizeException.
            final byte[] decryptedData = cipher.doFinal(encryptedData);
            return new String(decryptedData, StandardCharsets.UTF_8);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException |
                IllegalBlockSizeException | BadPaddingException | IllegalArgumentException e) {
            LogUtil.e("Failed to decrypt data " + e.getMessage());
        }
        return data;
    }

    /**
     * Generates the AES key from the key password and the salt.
     * @return Returns the generated AES key.
     */
    private static byte[] getRaw() {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKeyInstance);
            // The same password, salt, iteration count and length always yield the same key bytes,
            // which is what lets decrypt reverse encrypt across calls.
            KeySpec spec = new PBEKeySpec(keyPassword.toCharArray(), AESSalt.getBytes(), pswdIterations, keySize);
            SecretKey secretKey = factory.generateSecret(spec);
            return secretKey.getEncoded();
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            LogUtil.e("Failed to create AES key " + e.getMessage());
        }
        // An empty array marks failure; encrypt and decrypt then fail when they build the key
        // spec.
        return new byte[0];
    }
}
