/*
 * Checks certificate chains first against the platform's default trust store and then against one
 * built from a given KeyStore, accepting a chain that either trusts. The constructor picks the
 * first X509TrustManager from each of two TrustManagerFactory instances. The check methods use the
 * default manager first and fall back to the local one, and getAcceptedIssuers joins both lists of
 * issuers.
 */
package com.galreza.neos.network;

import android.util.Log;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The fallback order matters: the local manager is asked only after the default one throws
 * CertificateException.
 */
public class TWTrustManager implements X509TrustManager {
    private static final String TAG = "TWTrustManager";
    private X509TrustManager defaultTrustManager;
    private X509TrustManager localTrustManager;

    /**
     * Passing null to init below selects the platform's default trust store, while keyStore feeds
     * the second factory. If either factory step throws, the error is only logged and the field
     * not yet set stays null.
     */
    public TWTrustManager(KeyStore keyStore) {
        try {
            //init the defaultTrustManager with null to use default cacerts
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            // Only the first X509TrustManager found is kept; any later ones are ignored.
            for(int i = 0; i < trustManagers.length; i++) {
                if(trustManagers[i] instanceof X509TrustManager) {
                    defaultTrustManager = (X509TrustManager) trustManagers[i];
                    break;
                }
            }

            //init trustmanager with provided keystore
            TrustManagerFactory localTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            localTrustManagerFactory.init(keyStore);
            TrustManager[] localTrustManagers = localTrustManagerFactory.getTrustManagers();

            for(int i = 0; i < localTrustManagers.length; i++) {
                if(localTrustManagers[i] instanceof X509TrustManager) {
                    localTrustManager = (X509TrustManager)localTrustManagers[i];
                    break;
                }
            }
        }catch(NoSuchAlgorithmException ex) {
            Log.e(TAG, "Error: " + ex);
        }catch(KeyStoreException ex) {
            Log.e(TAG, "Error: " + ex);
        }
    }
    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        try {
            defaultTrustManager.checkClientTrusted(x509Certificates, authType);
        }catch(CertificateException cex) {
            Log.i(TAG, "wasn't default");
            try {
                localTrustManager.checkClientTrusted(x509Certificates, authType);
            }catch(CertificateException lex) {
                Log.i(TAG, "wasn't local");
                throw new CertificateException("Client: None of the TrustManagers trust this certificate chain");
            }
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        try {
            defaultTrustManager.checkServerTrusted(x509Certificates, authType);
        }catch(CertificateException cex) {
            Log.i(TAG, "wasn't default");
            try {
                localTrustManager.checkServerTrusted(x509Certificates, authType);
            }catch(CertificateException lex) {
                Log.i(TAG, "wasn't local");
                throw new CertificateException("Server: None of the TrustManagers trust this certificate chain");
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        ArrayList<X509Certificate> issuers = new ArrayList<X509Certificate>();
        X509Certificate[] defaultIssuers = defaultTrustManager.getAcceptedIssuers();
        for(int i= 0; i < defaultIssuers.length; i++) {
            issuers.add(defaultIssuers[i]);
        }
        X509Certificate[] localIssuers = localTrustManager.getAcceptedIssuers();
        for(int i= 0; i < localIssuers.length; i++) {
            issuers.add(localIssuers[i]);
        }
        return issuers.toArray(new X509Certificate[0]);
    }
}
