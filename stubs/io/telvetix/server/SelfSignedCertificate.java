/*
 * Part of the stand-in for the Telvetix server (see TelvetixServer): a self-signed certificate
 * for 127.0.0.1 / localhost, made in code at start (RSA key pair, X.509 v3 encoded here in DER),
 * so no keystore file is committed. One per JVM: a test host may load this class again in another
 * class loader, so the key store is kept in a temporary file named by a system property. trustInThisJvm() writes a temporary trust store
 * (the JDK's cacerts plus this certificate) and points javax.net.ssl.trustStore at it, so that
 * default SSL contexts made afterwards, such as the app's Direct Line calls, trust the server.
 */
package io.telvetix.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class SelfSignedCertificate {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final Charset ASCII = Charset.forName("US-ASCII");
    private static final String KEY_STORE_PROPERTY = "telvetix.serverKeyStore";
    private static SelfSignedCertificate shared;

    private final KeyPair keyPair;
    private final X509Certificate certificate;
    private boolean trusted;

    static synchronized SelfSignedCertificate get() throws GeneralSecurityException, IOException {
        if (shared == null) {
            String saved = System.getProperty(KEY_STORE_PROPERTY);
            shared = saved != null ? new SelfSignedCertificate(new File(saved)) : new SelfSignedCertificate();
        }
        return shared;
    }

    /** The certificate that this JVM already made and trusts. */
    private SelfSignedCertificate(File saved) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(saved);
        try {
            keyStore.load(in, PASSWORD);
        } finally {
            in.close();
        }
        certificate = (X509Certificate) keyStore.getCertificate("server");
        keyPair = new KeyPair(certificate.getPublicKey(), (PrivateKey) keyStore.getKey("server", PASSWORD));
        trusted = true;
    }

    private SelfSignedCertificate() throws GeneralSecurityException, IOException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();

        byte[] signatureAlgorithm = seq(oid(1, 2, 840, 113549, 1, 1, 11), new byte[] {0x05, 0x00});
        byte[] name = seq(set(seq(oid(2, 5, 4, 3), tlv(0x0c, "localhost".getBytes(ASCII)))));
        // new Date() rather than System.currentTimeMillis(): Robolectric may fake the latter, and
        // TLS checks the validity against the real clock.
        long now = new Date().getTime();
        byte[] validity = seq(utcTime(now - DAY_MS), utcTime(now + 3650 * DAY_MS));
        byte[] altNames = seq(tlv(0x87, new byte[] {127, 0, 0, 1}), tlv(0x82, "localhost".getBytes(ASCII)));
        byte[] extensions = tlv(0xa3, seq(seq(oid(2, 5, 29, 17), tlv(0x04, altNames))));
        byte[] serial = new byte[8];
        new SecureRandom().nextBytes(serial);
        serial[0] = (byte) ((serial[0] & 0x3f) | 0x40);
        byte[] tbs = seq(tlv(0xa0, tlv(0x02, new byte[] {2})), tlv(0x02, serial), signatureAlgorithm,
                name, validity, name, keyPair.getPublic().getEncoded(), extensions);

        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        byte[] der = seq(tbs, signatureAlgorithm, tlv(0x03, bits));
        certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        File file = File.createTempFile("telvetix-server", ".p12");
        file.deleteOnExit();
        OutputStream out = new FileOutputStream(file);
        try {
            keyStore().store(out, PASSWORD);
        } finally {
            out.close();
        }
        System.setProperty(KEY_STORE_PROPERTY, file.getAbsolutePath());
    }

    private KeyStore keyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", keyPair.getPrivate(), PASSWORD, new Certificate[] {certificate});
        return keyStore;
    }

    SSLContext serverContext() throws GeneralSecurityException, IOException {
        KeyStore keyStore = keyStore();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        // The default provider: under Robolectric that is Conscrypt, and SunJSSE must then stay unused
        // (its EC group table fails to load with Conscrypt first in the provider list).
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    synchronized void trustInThisJvm() throws GeneralSecurityException, IOException {
        if (trusted) {
            return;
        }
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts".replace('/', File.separatorChar));
        if (cacerts.isFile()) {
            InputStream in = new FileInputStream(cacerts);
            try {
                trustStore.load(in, PASSWORD);
            } finally {
                in.close();
            }
        } else {
            trustStore.load(null, null);
        }
        trustStore.setCertificateEntry("telvetix-server-stand-in", certificate);
        File file = File.createTempFile("telvetix-trust", ".ks");
        file.deleteOnExit();
        OutputStream out = new FileOutputStream(file);
        try {
            trustStore.store(out, PASSWORD);
        } finally {
            out.close();
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
        trusted = true;
    }

    // ---- DER encoding

    private static byte[] tlv(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.length;
        if (length < 0x80) {
            out.write(length);
        } else if (length < 0x100) {
            out.write(0x81);
            out.write(length);
        } else if (length < 0x10000) {
            out.write(0x82);
            out.write(length >> 8);
            out.write(length);
        } else {
            out.write(0x83);
            out.write(length >> 16);
            out.write(length >> 8);
            out.write(length);
        }
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    private static byte[] seq(byte[]... parts) {
        return tlv(0x30, concat(parts));
    }

    private static byte[] set(byte[]... parts) {
        return tlv(0x31, concat(parts));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i++) {
            out.write(parts[i], 0, parts[i].length);
        }
        return out.toByteArray();
    }

    private static byte[] oid(int... arcs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(40 * arcs[0] + arcs[1]);
        for (int i = 2; i < arcs.length; i++) {
            int arc = arcs[i];
            int shift = 28;
            while (shift > 0 && (arc >> shift) == 0) {
                shift -= 7;
            }
            for (; shift > 0; shift -= 7) {
                out.write(0x80 | ((arc >> shift) & 0x7f));
            }
            out.write(arc & 0x7f);
        }
        return tlv(0x06, out.toByteArray());
    }

    private static byte[] utcTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return tlv(0x17, format.format(new Date(millis)).getBytes(ASCII));
    }
}
