/*
 * Part of the stand-in for the Telvetix server (see TelvetixServer): a self-signed certificate
 * for 127.0.0.1 / localhost, made at start by the JDK's keytool into a temporary key store, so no
 * keystore file is committed. One per JVM: a test host may load this class again in another class
 * loader, so the key store's file is named by a system property. trustInThisJvm() writes a
 * temporary trust store (the JDK's cacerts plus this certificate) and points
 * javax.net.ssl.trustStore at it, so that default SSL contexts made afterwards, such as the app's
 * Direct Line calls, trust the server.
 */
package io.telvetix.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class SelfSignedCertificate {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String KEY_STORE_PROPERTY = "telvetix.serverKeyStore";
    private static SelfSignedCertificate shared;

    private final KeyStore keyStore;
    private boolean trusted;

    static synchronized SelfSignedCertificate get() throws GeneralSecurityException, IOException {
        if (shared == null) {
            String saved = System.getProperty(KEY_STORE_PROPERTY);
            // A key store saved by another class loader is already trusted in this JVM.
            shared = new SelfSignedCertificate(saved != null ? new File(saved) : generate(), saved != null);
        }
        return shared;
    }

    private SelfSignedCertificate(File saved, boolean trusted) throws GeneralSecurityException, IOException {
        keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(saved);
        try {
            keyStore.load(in, PASSWORD);
        } finally {
            in.close();
        }
        this.trusted = trusted;
    }

    /** Runs keytool from the JDK that runs this JVM; the new key store's file. */
    private static File generate() throws IOException {
        File file = File.createTempFile("telvetix-server", ".p12");
        file.delete();   // keytool makes the store only where no file is
        file.deleteOnExit();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        String password = new String(PASSWORD);
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost",
                "-validity", "3650", "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            output.write(buffer, 0, n);
        }
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        System.setProperty(KEY_STORE_PROPERTY, file.getAbsolutePath());
        return file;
    }

    SSLContext serverContext() throws GeneralSecurityException {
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
        trustStore.setCertificateEntry("telvetix-server-stand-in", keyStore.getCertificate("server"));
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
}
