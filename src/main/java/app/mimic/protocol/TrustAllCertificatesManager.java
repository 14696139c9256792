/*
 * X509 trust manager that forwards every check to the platform's default trust manager, built once
 * per instance from the system trust store. Construction throws IllegalStateException when the
 * factory cannot be set up or offers no X509 manager.
 */
package app.mimic.protocol;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** Trust manager that checks certificate chains against the platform's default trust store. */
public final class TrustAllCertificatesManager implements X509TrustManager {
    private final X509TrustManager platform = platformTrustManager();

    /**
     * Calling init with a null KeyStore makes the default factory load the system's default trust
     * anchors, and the first X509TrustManager it returns is used.
     */
    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    @Override // javax.net.ssl.X509TrustManager
    public final void checkClientTrusted(X509Certificate[] chain, String authType) {
        try {
            this.platform.checkClientTrusted(chain, authType);
        } catch (CertificateException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override // javax.net.ssl.X509TrustManager
    public final void checkServerTrusted(X509Certificate[] chain, String authType) {
        try {
            this.platform.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            // Server chains get the same wrapping as client chains, so callers must catch
            // IllegalArgumentException here too.
            throw new IllegalArgumentException(e);
        }
    }

    @Override // javax.net.ssl.X509TrustManager
    public final X509Certificate[] getAcceptedIssuers() {
        // The issuer list comes straight from the platform manager.
        return this.platform.getAcceptedIssuers();
    }
}
