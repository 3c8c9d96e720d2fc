/*
 * TrustManagerFactory provider that hands out one shared X509TrustManager. That manager prints the
 * subject of the first certificate in each chain it checks and then delegates the decision to the
 * platform's default trust manager, which it looks up afresh on every call. Both engineInit
 * overloads ignore their arguments, so no key store passed to this factory affects the result.
 */
package com.lanmeren.dis.datasafety.ssl;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

public class SecureTrustManagerFactory extends TrustManagerFactorySpi {

    /**
     * A chain the default trust store rejects makes the delegate throw CertificateException, which
     * reaches the TLS handshake.
     */
    private static final TrustManager DUMMY_TRUST_MANAGER = new X509TrustManager() {
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // If the platform manager cannot be obtained, an empty issuer list is returned instead
            // of failing.
            try {
                return platformTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                return new X509Certificate[0];
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            System.out.println("SERVER CERTIFICATE: " + chain[0].getSubjectDN());
            platformTrustManager().checkServerTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            System.out.println("CLIENT CERTIFICATE: " + chain[0].getSubjectDN());
            platformTrustManager().checkClientTrusted(chain, authType);
        }
    };

    /**
     * Initializing with a null KeyStore makes the factory use the JVM's default trust store; the
     * first X509TrustManager found is returned, and setup errors are wrapped in
     * CertificateException so callers handle one checked type.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No X509TrustManager available");
    }

    /**
     * Each call returns a new one-element array holding the same shared manager.
     */
    public static TrustManager[] getTurstManagers() {
        return new TrustManager[] { DUMMY_TRUST_MANAGER };
    }

    @Override
    protected TrustManager[] engineGetTrustManagers() {

        return getTurstManagers();
    }

    @Override
    protected void engineInit(KeyStore paramKeyStore) throws KeyStoreException {

    }

    @Override
    protected void engineInit(ManagerFactoryParameters paramManagerFactoryParameters) throws InvalidAlgorithmParameterException {
    }

}
