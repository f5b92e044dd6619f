package com.misalor.streaming.util;

import com.misalor.streaming.RkLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens the photo files the robot uploads. A file is the 16-byte IV followed by the photo
 * encrypted with AES/CBC/PKCS5Padding; the AES-256 key is the SHA-256 of the device's file key
 * (AppPrefs thinqFileKey) joined with its device id, both UTF-8.
 */
public class HybridDecryptor {

    private static final String TAG = "HybridDecryptor";
    private static final int IV_LENGTH = 16;

    private HybridDecryptor() {
    }

    /**
     * Reads the whole stream and returns the plain photo bytes, or null when the stream is short,
     * cannot be read or does not decrypt under this key.
     */
    public static byte[] decryptPayload(String fileKey, String deviceId, InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            byte[] payload = out.toByteArray();
            if (payload.length <= IV_LENGTH) {
                return null;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update((fileKey == null ? "" : fileKey).getBytes(StandardCharsets.UTF_8));
            digest.update((deviceId == null ? "" : deviceId).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(digest.digest(), "AES"),
                    new IvParameterSpec(Arrays.copyOf(payload, IV_LENGTH)));
            return cipher.doFinal(payload, IV_LENGTH, payload.length - IV_LENGTH);
        } catch (GeneralSecurityException | java.io.IOException e) {
            RkLog.error(TAG, e.getMessage());
            return null;
        }
    }
}
