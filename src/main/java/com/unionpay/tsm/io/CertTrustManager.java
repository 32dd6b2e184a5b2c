/*
 * Wraps the platform's default X509 trust manager and adds a second check on server chains. After
 * standard validation passes, the issuer and subject names of the first certificate must also be
 * accepted by UPTsmMessageFactory. Client checks and the accepted-issuers list go straight to the
 * delegate.
 */
package com.unionpay.tsm.io;

import com.unionpay.tsm.utils.UPTsmMessageFactory;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class CertTrustManager implements X509TrustManager {

    private X509TrustManager delegate = null;

    public CertTrustManager() throws KeyStoreException,
            NoSuchAlgorithmException {
        TrustManagerFactory factory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory fall back to the platform's default trust store.
        factory.init((KeyStore) null);
        final TrustManager[] trustManagers = factory.getTrustManagers();
        if (trustManagers.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }
        // Only the first manager is kept, and the cast throws ClassCastException if it is not an
        // X509TrustManager.
        this.delegate = (X509TrustManager) trustManagers[0];
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain,
            String authType) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain,
            String authType) throws CertificateException {
        // Standard chain validation runs first, so the name checks below only see chains the
        // delegate accepted.
        delegate.checkServerTrusted(chain, authType);
        // Every exception thrown in this block becomes a bare CertificateException with no message
        // or cause. That includes indexing chain[0], the two checks, and the CertificateExceptions
        // thrown inside it.
        try {
            if (!UPTsmMessageFactory.checkIssue(chain[0]
                    .getIssuerX500Principal().getName())) {
                throw new CertificateException();
            }
            if (!UPTsmMessageFactory.checkSubject(chain[0]
                    .getSubjectX500Principal().getName())) {
                throw new CertificateException();
            }
        } catch (Exception e) {
            throw new CertificateException();
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
