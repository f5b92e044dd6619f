// Stand-in for the AWS IoT SDK's AWSIotKeystoreHelper (the SDK is not served): keeps the device's
// private key and certificate under an alias in a password-protected keystore file.
package com.amazonaws.mobileconnectors.iot;

import com.amazonaws.AmazonClientException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

public final class AWSIotKeystoreHelper {

    /** Password of the key in the in-memory keystore that getIotKeystore hands to the manager. */
    public static final String AWS_IOT_INTERNAL_KEYSTORE_PASSWORD = "awsiotkeystorepassword";

    private AWSIotKeystoreHelper() {
    }

    public static boolean isKeystorePresent(String keystorePath, String keystoreName) {
        return new File(keystorePath, keystoreName).isFile();
    }

    public static boolean keystoreContainsAlias(String alias, String keystorePath,
                                                String keystoreName, String keystorePassword) {
        try {
            return load(keystorePath, keystoreName, keystorePassword).containsAlias(alias);
        } catch (Exception e) {
            return false;
        }
    }

    /** Copies the alias's key and certificate chain into a new in-memory keystore. */
    public static KeyStore getIotKeystore(String alias, String keystorePath, String keystoreName,
                                          String keystorePassword) {
        try {
            KeyStore stored = load(keystorePath, keystoreName, keystorePassword);
            Key key = stored.getKey(alias, keystorePassword.toCharArray());
            Certificate[] chain = stored.getCertificateChain(alias);
            if (key == null || chain == null) {
                throw new AmazonClientException("No key and certificate under alias " + alias);
            }
            KeyStore memory = KeyStore.getInstance(KeyStore.getDefaultType());
            memory.load(null, null);
            memory.setKeyEntry(alias, key, AWS_IOT_INTERNAL_KEYSTORE_PASSWORD.toCharArray(), chain);
            return memory;
        } catch (AmazonClientException e) {
            throw e;
        } catch (Exception e) {
            throw new AmazonClientException("Error retrieving certificate and key.", e);
        }
    }

    public static void deleteKeystoreAlias(String alias, String keystorePath, String keystoreName,
                                           String keystorePassword) {
        try {
            KeyStore keyStore = load(keystorePath, keystoreName, keystorePassword);
            keyStore.deleteEntry(alias);
            store(keyStore, keystorePath, keystoreName, keystorePassword);
        } catch (Exception e) {
            throw new AmazonClientException("Error deleting alias " + alias, e);
        }
    }

    /** Adds the key with the certificate(s) of the PEM text, creating the keystore file if needed. */
    public static void saveCertificateAndPrivateKey(String alias, String certPem, PrivateKey privateKey,
                                                    String keystorePath, String keystoreName,
                                                    String keystorePassword) {
        try {
            InputStream in = new ByteArrayInputStream(certPem.getBytes(StandardCharsets.US_ASCII));
            Certificate[] chain = CertificateFactory.getInstance("X.509")
                    .generateCertificates(in).toArray(new Certificate[0]);
            if (chain.length == 0) {
                throw new AmazonClientException("No certificate in PEM");
            }
            KeyStore keyStore;
            if (isKeystorePresent(keystorePath, keystoreName)) {
                keyStore = load(keystorePath, keystoreName, keystorePassword);
            } else {
                keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);
            }
            keyStore.setKeyEntry(alias, privateKey, keystorePassword.toCharArray(), chain);
            store(keyStore, keystorePath, keystoreName, keystorePassword);
        } catch (AmazonClientException e) {
            throw e;
        } catch (Exception e) {
            throw new AmazonClientException("Error saving certificate and key.", e);
        }
    }

    private static KeyStore load(String path, String name, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(new File(path, name))) {
            keyStore.load(in, password.toCharArray());
        }
        return keyStore;
    }

    private static void store(KeyStore keyStore, String path, String name, String password)
            throws Exception {
        File file = new File(path, name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, password.toCharArray());
        }
    }
}
