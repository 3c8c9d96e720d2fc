/*
 * TLS socket factory for ldaps connections, named to the JNDI LDAP provider by LdapHelper, which
 * obtains it through the static getDefault. getDefault hands out one lazily built shared instance,
 * unless the java.net.ssl.keyStore system property names an existing file; in that case it opens
 * the file and constructs a new instance with the stream. The shared instance wraps a TLSv1.2
 * context whose trust decisions come from Truster. Every createSocket overload and cipher-suite
 * query delegates to that wrapped factory.
 */
package com.lanmeren.ac.ldap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapsSocketFactory extends SSLSocketFactory {
    private static Logger log = LoggerFactory.getLogger(LdapsSocketFactory.class);

    /**
     * Wrapped factory set by the init methods; on failure they only log the error.
     */
    private SSLSocketFactory sslFactory = null;

    /**
     * Shared instance, created once because getDefaultFactory is only reached from the
     * synchronized getDefault.
     */
    private static LdapsSocketFactory defaultFactory = null;

    public LdapsSocketFactory() {
        init();
    }

    public LdapsSocketFactory(InputStream in, String keyStore, String password) {
    }

    /**
     * There are no key managers, so no client certificate is offered; a null SecureRandom lets the
     * context use its default source.
     */
    private void init() {
        SSLContext ctx = null;
        TrustManager[] trustManagers = null;

        try {
            trustManagers = getDefaultTrustManager();

            ctx = SSLContext.getInstance("TLSv1.2");
            ctx.init(null, trustManagers, null);
            sslFactory = ctx.getSocketFactory();
        } catch (Exception e) {
            log.error("SocketFactory init fail.", e);
        }
    }

    /**
     * Works like init(), but when a key store is given its keys become key managers, so a client
     * certificate can be presented.
     */
    private void init(KeyStore ks, char[] password) {
        SSLContext ctx = null;
        KeyManager[] keyManagers = null;
        TrustManager[] trustManagers = null;

        try {
            if (ks != null) {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(ks, password);

                keyManagers = kmf.getKeyManagers();
            }
            trustManagers = getDefaultTrustManager();

            ctx = SSLContext.getInstance("TLSv1.2");
            ctx.init(keyManagers, trustManagers, null);
            sslFactory = ctx.getSocketFactory();
        } catch (Exception e) {
            log.error("SocketFactory init fail.", e);
        }
    }


    private TrustManager[] getDefaultTrustManager() {
        TrustManager[] trustManager = new Truster[] { new Truster() };
        return trustManager;
    }

    private static SocketFactory getDefaultFactory() {
        if (defaultFactory == null) {
            defaultFactory = new LdapsSocketFactory();
        }

        return defaultFactory;
    }

    /**
     * A missing property becomes the empty path, which never exists as a file, so the shared
     * instance is returned.
     */
    public synchronized static SocketFactory getDefault() {
        String keyStore = System.getProperty("java.net.ssl.keyStore");
        String password = System.getProperty("java.net.ssl.KeyStorePassword");

        if (keyStore == null) {
            keyStore = "";
        }
        File f = new File(keyStore);

        if (!f.exists() || f.isDirectory()) {
            return LdapsSocketFactory.getDefaultFactory();
        } else {
            // The stream is closed once the constructor returns; any failure is logged and null is
            // returned.
            try (final InputStream in = new FileInputStream(f)) {
                return new LdapsSocketFactory(in, keyStore, password);
            } catch (Exception e) {
                log.error("Create SocketFactory fail.", e);
                return null;
            }
        }
    }

    /**
     * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
     * socket also closes the underlying one.
     */
    public Socket createSocket(Socket socket, String host, int port,
                               boolean autoClose) throws IOException {
        return sslFactory.createSocket(socket, host, port, autoClose);
    }

    public String[] getDefaultCipherSuites() {
        return sslFactory.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return sslFactory.getSupportedCipherSuites();
    }

    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return sslFactory.createSocket(host, port);
    }


    public Socket createSocket(InetAddress host, int port) throws IOException {
        return sslFactory.createSocket(host, port);
    }

    public Socket createSocket(String host, int port, InetAddress clientHost,
                               int clientPort) throws IOException, UnknownHostException {

        return sslFactory.createSocket(host, port, clientHost, clientPort);
    }

    public Socket createSocket(InetAddress host, int port,
                               InetAddress clientHost, int clientPort) throws IOException {
        return sslFactory.createSocket(host, port, clientHost, clientPort);
    }
}
