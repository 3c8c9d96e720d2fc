/*
 * X509 trust manager that delegates client and server chain checks to the JVM's default trust
 * manager, built once in the constructor. If building it fails, the failure is only logged; the
 * checks then throw CertificateException and getAcceptedIssuers returns null.
 */
package com.lanmeren.ac.ldap;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Truster implements X509TrustManager {
    private Logger log = LoggerFactory.getLogger(Truster.class);

    private X509TrustManager trustManager = null;
    private KeyStore ks = null;


    public Truster() {
        try {
            ks = KeyStore.getInstance("JKS");
        } catch (KeyStoreException e) {
            log.error("Trsuter Manager create fail.", e);
        }
        try {
            // verify against the JVM default trust store
            trustManager = initTrustManager(null);
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            log.error("Trsuter Manager create fail.", e);
        }
    }

    /**
     * A null key store makes the factory load the JVM default trust store; the first manager
     * returned is assumed to be an X509TrustManager.
     */
    private X509TrustManager initTrustManager(KeyStore ks) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(ks);

        TrustManager[] trusts = tmf.getTrustManagers();

        return (X509TrustManager) trusts[0];
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (trustManager == null) { //not load cacerts and client certs
            throw new CertificateException("Trust manager is not available.");
        }
        trustManager.checkClientTrusted(chain, authType);
    }

    /**
     * Takes the last certificate of the chain and returns it only if it is self-signed, judged by
     * subject equal to issuer; an empty chain throws an index exception.
     */
    private X509Certificate getCACert(X509Certificate[] chain) {
        X509Certificate ca = chain[chain.length-1];
        if (ca.getSubjectDN().equals(ca.getIssuerDN())) {
            return ca;
        }
        return null;
    }

    /**
     * True only if the certificate equals one of the accepted issuers; false when no trust manager
     * is loaded.
     */
    private boolean isAccepted(X509Certificate caCert) {
        X509Certificate[] certs = getAcceptedIssuers();
        if (certs == null) { //not load cacerts
            return false;
        }

        for (int i = 0; i < certs.length; i++) {
            if (caCert.equals(certs[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs before throwing, so a failed ldaps handshake leaves a trace when no trust manager was
     * loaded.
     */
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (trustManager == null) { //not load cacerts
            log.error("Server certificate chain verification failed.");
            throw new CertificateException("Trust manager is not available.");
        }
        trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        if (trustManager == null) {
            return null;
        }
        return trustManager.getAcceptedIssuers();
    }
}
