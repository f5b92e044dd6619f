/*
 * Encrypts and decrypts byte arrays with AES, using the bytes of a string directly as the key;
 * decrypt must receive the same string that encrypt used. Both methods follow the same steps:
 * handle a null key, build the key spec, initialize the cipher, then run a single doFinal over the
 * whole input.
 */
package com.lge.octopus.tentacles.lte.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
    /**
     * Cipher.getInstance("AES") leaves mode and padding to the provider default, and the key bytes
     * come from the platform default charset, so both sides must share those defaults. A key whose
     * byte length is not 16, 24 or 32 makes init throw InvalidKeyException.
     */
    public static byte[] encrypt(byte[] inBytes, String key)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, NoSuchPaddingException {
        if(key == null)
            key = "";

        byte[] keyBytes = key.getBytes();
        byte[] outBytes = null;

        if (keyBytes != null) {
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);

            try {
                // An IllegalBlockSizeException is printed and caught here, so the caller gets null
                // instead of an exception.
                outBytes = cipher.doFinal(inBytes);
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            }
        }

        return outBytes;
    }

    public static byte[] decrypt(byte[] inBytes, String key)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, NoSuchPaddingException {
        if(key == null)
            key = "";

        byte[] keyBytes = key.getBytes();
        byte[] outBytes = null;

        if (keyBytes != null) {
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);

            try {
                // A BadPaddingException, such as one caused by a wrong key, is not caught and
                // reaches the caller.
                outBytes = cipher.doFinal(inBytes);
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            }
        }

        return outBytes;
    }
}
