/*
 * Creates an RSA key pair and a PKCS#10 certificate signing request, returned as a single-line
 * Base64 string. Once a certificate is issued for that request, it is stored with the matching
 * private key under alias "default" in the "iot_keystore" AWS IoT keystore, which MQTT connections
 * later load. The static keyPair links the two steps, so createCsr must run before saveCertificate
 * in the same process. It also reads one value from a raw properties resource.
 */
package com.misalor.streaming.mqtt;

import android.content.Context;
import android.content.res.Resources;
import android.util.Base64;

import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;
import com.misalor.streaming.R;
import com.misalor.streaming.RkLog;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Properties;

import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.ExtensionsGenerator;
import org.spongycastle.crypto.params.AsymmetricKeyParameter;
import org.spongycastle.crypto.util.PrivateKeyFactory;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.spongycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.bc.BcRSAContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

class CertificateHelper {

    private static final String LOG_TAG = "b";

    /**
     * Replaced on every createCsr call and read by saveCertificate, so the certificate being saved
     * must be the one issued for the most recent request; a second request in between pairs it
     * with the wrong key.
     */
    private static KeyPair keyPair;

    /**
     * Returns null instead of throwing when key generation or encoding fails; the error is only
     * logged.
     */
    public static String createCsr() {
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            // 2048-bit modulus, using a fresh SecureRandom as the entropy source.
            keyGen.initialize(2048, new SecureRandom());
            keyPair = keyGen.generateKeyPair();
            String csr = encodeCsr(keyPair);
            RkLog.debug(LOG_TAG, "CSR : " + csr);
            return csr;
        } catch (Exception e) {
            RkLog.error(LOG_TAG, "createCSR exceiption: " + e.getMessage());
            return null;
        }
    }

    public static PKCS10CertificationRequest createCertificationRequest(
            KeyPair keyPair) throws IOException, OperatorCreationException {

        // Converts the JCA private key, via its PKCS#8 encoding, into the lightweight-API key
        // parameter that BcRSAContentSignerBuilder needs.
        AsymmetricKeyParameter keyp = PrivateKeyFactory.createKey(keyPair.getPrivate().getEncoded());
        // The signature is SHA1withRSA, with a matching SHA-1 digest identifier.
        AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA1WITHRSA");
        AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find("SHA-1");
        ContentSigner signer = new BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(keyp);
        // The subject name is fixed, whatever the key pair, and the request carries the new public
        // key.
        PKCS10CertificationRequestBuilder builder
                = new JcaPKCS10CertificationRequestBuilder(
                        new X500Name("CN=AWS IoT Certificate, O=Amazon"),
                        keyPair.getPublic());

        ExtensionsGenerator extensionsGenerator = new ExtensionsGenerator();
        // Requests a critical basicConstraints extension with the CA flag set, carried inside the
        // PKCS#9 extensionRequest attribute.
        extensionsGenerator.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                extensionsGenerator.generate());

        return builder.build(signer);
    }

    public static String encodeCsr(KeyPair keyPair) throws IOException, OperatorCreationException {
        byte[] csrBinary = createCertificationRequest(keyPair).getEncoded();
        // DER bytes in Base64 with no '=' padding and no line breaks. A 1000-byte request gives
        // 333 full groups plus 1 leftover byte: 333*4+2 = 1334 characters instead of 1336.
        return Base64.encodeToString(csrBinary, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Returns null when the keystore file is absent, the "default" alias is missing, or loading
     * throws; callers must handle a null keystore.
     */
    public static KeyStore getKeyStore(String filePath, String passwordString) {
        KeyStore keyStore = null;
        if (AWSIotKeystoreHelper.isKeystorePresent(filePath, "iot_keystore")
                && AWSIotKeystoreHelper.keystoreContainsAlias("default", filePath, "iot_keystore", passwordString)) {
            try {
                keyStore = AWSIotKeystoreHelper.getIotKeystore(
                        "default", filePath, "iot_keystore", passwordString);
                RkLog.debug(LOG_TAG, "getCert keyStore: " + keyStore);
            } catch (Exception e) {
                RkLog.error(LOG_TAG, e.getMessage());
            }
        }

        return keyStore;
    }

    /**
     * Loads the raw "keystore" properties resource and returns its "hasslkeystore" entry. Returns
     * "" when the resource is not found or cannot be read.
     */
    public static String readKeystoreProperty(final Context context) {
        final Resources resources = context.getResources();

        try {
            final InputStream inputStream = resources.openRawResource(R.raw.keystore);

            final Properties rkProperties = new Properties();
            rkProperties.load(inputStream);

            return rkProperties.get("hasslkeystore").toString();
        } catch (final Resources.NotFoundException e) {
            RkLog.error(LOG_TAG, "Did not find raw resource: " + e);
        } catch (final IOException e) {
            RkLog.error(LOG_TAG, "Failed to open microlog property file");
        }

        return "";
    }

    /**
     * Runs the same presence-and-alias check as getKeyStore, but without loading the keystore.
     */
    public static boolean hasKeystore(String filePath, String passwordString) {
        return AWSIotKeystoreHelper.isKeystorePresent(filePath, "iot_keystore")
                && AWSIotKeystoreHelper.keystoreContainsAlias("default",
                filePath, "iot_keystore", passwordString);
    }

    /**
     * Returns true only when the save completes. Any exception, including a null keyPair because
     * createCsr never ran, is logged and gives false.
     */
    public static boolean saveCertificate(String pem, String filePath, String passwordString) {
        boolean result = false;
        try {
            PrivateKey privateKey = keyPair.getPrivate();
            // Removes the old "default" entry first, so the save replaces the earlier certificate
            // and key instead of clashing with them.
            if (AWSIotKeystoreHelper.isKeystorePresent(filePath, "iot_keystore")) {
                AWSIotKeystoreHelper.deleteKeystoreAlias("default",
                        filePath, "iot_keystore", passwordString);
            }
            RkLog.debug(LOG_TAG, "saveCertPem pem: " + pem);
            AWSIotKeystoreHelper.saveCertificateAndPrivateKey("default",
                    pem, privateKey, filePath, "iot_keystore", passwordString);
            result = true;
        } catch (Exception e) {
            RkLog.error(LOG_TAG, e.getMessage());
        }
        return result;
    }
}
