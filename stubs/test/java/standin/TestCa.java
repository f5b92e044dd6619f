// Stand-in for the ThinQ cloud's certificate authority: a self-signed CA made at start that issues
// the TLS certificates of the stand-in servers and signs the app's MQTT client CSR.
package standin;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public final class TestCa {
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());
    private final KeyPair keys;
    private final X509Certificate cert;

    public TestCa() throws Exception {
        keys = newKeyPair();
        X500Name name = new X500Name("CN=Stand-in ThinQ CA");
        X509v3CertificateBuilder b = builder(name, name, keys.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        cert = sign(b);
    }

    public static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        return g.generateKeyPair();
    }

    public java.security.PrivateKey privateKey() {
        return keys.getPrivate();
    }

    public X509Certificate certificate() {
        return cert;
    }

    /** A leaf certificate: a TLS server's for an IP address, or a client's. */
    public X509Certificate issue(PublicKey key, String name, boolean server) throws Exception {
        X509v3CertificateBuilder b = builder(new X500Name("CN=Stand-in ThinQ CA"), new X500Name("CN=" + name), key)
                .addExtension(Extension.extendedKeyUsage, false,
                        new ExtendedKeyUsage(server ? KeyPurposeId.id_kp_serverAuth : KeyPurposeId.id_kp_clientAuth));
        if (server) {
            b.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName(GeneralName.iPAddress, name)));
        }
        return sign(b);
    }

    /** Signs a CSR given as base64 DER, with or without padding; returns the client certificate as PEM. */
    public String signCsr(String base64Der, String clientName) throws Exception {
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(pad(base64Der)));
        X509Certificate c = issue(new JcaPKCS10CertificationRequest(csr).getPublicKey(), clientName, false);
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'})
                .encodeToString(c.getEncoded()) + "\n-----END CERTIFICATE-----\n";
    }

    private static String pad(String s) {
        String t = s.trim();
        while (t.length() % 4 != 0) {
            t += "=";
        }
        return t;
    }

    private static X509v3CertificateBuilder builder(X500Name issuer, X500Name subject, PublicKey key) {
        long now = System.currentTimeMillis();
        return new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(SERIAL.incrementAndGet()),
                new Date(now - 3600_000L), new Date(now + 365L * 86400_000L), subject, key);
    }

    private X509Certificate sign(X509v3CertificateBuilder b) throws Exception {
        return new JcaX509CertificateConverter()
                .getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }
}
