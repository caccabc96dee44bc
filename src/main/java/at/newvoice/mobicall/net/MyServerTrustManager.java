/*
 * Takes the first trust manager from the default factory, initialised with the given KeyStore, and
 * forwards client checks, accepted issuers and any null or multi-certificate server chain to it. A
 * single-certificate chain must pass a date check first. It is then looked up in the device's
 * AndroidCAStore, where a match needs identical signature bytes and an equal issuer DN. A match is
 * accepted without the default check; with no match the default manager decides.
 */
package at.newvoice.mobicall.net;

import ch.newvoice.mobicall.log.L;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts a single server certificate if it is currently valid and
 * installed or trusted by the default trust manager, and delegates longer chains and
 * client checks to the default trust manager.
 */
public class MyServerTrustManager implements X509TrustManager, ICertificateValidator {

    private final X509TrustManager standardTrustManager;

    /**
     * The first manager is cast to X509TrustManager. An empty result from the factory throws
     * NoSuchAlgorithmException.
     */
    public MyServerTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        TrustManager trustManagers[] = trustManagerFactory.getTrustManagers();
        if (trustManagers.length == 0) {

            L.e("TLS Error: No trust manager found!");

            throw new NoSuchAlgorithmException("No trust manager found!");
        }
        this.standardTrustManager = (X509TrustManager) trustManagers[0];

    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        standardTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain != null && chain.length == 1) {
            try {
                // checkValidity compares against the current time. Expired and not-yet-valid
                // certificates get their own messages, and any other exception becomes a generic
                // CertificateException.
                chain[0].checkValidity();
            } catch (CertificateExpiredException e) {
                L.e("TLS Error - Certificate Expired!");
                throw new CertificateException("Certificate Expired!");
            } catch (CertificateNotYetValidException e) {
                L.e("TLS Error - Certificate not yet valid!");
                throw new CertificateException("Certificate not yet valid!");
            } catch (Exception e) {

                L.e("TLS Error - Certificate not valid or trusted");

                throw new CertificateException("Certificate not valid or trusted.");
            }
            // A certificate matched in the device store skips the default manager; with no match,
            // the default manager's exception is passed on.
            if (!findInstalledCertificate(this, chain[0])) {
                standardTrustManager.checkServerTrusted(chain, authType);
            }
        } else {
            standardTrustManager.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return standardTrustManager.getAcceptedIssuers();
    }

    /**
     * load(null, null) initialises the Android CA store before its aliases are listed. Each stored
     * certificate is compared through the given validator, here this object. Load or read errors
     * are printed and give false, which sends the chain to the default check.
     */
    private boolean findInstalledCertificate(ICertificateValidator oldCertificateValidator, X509Certificate _newCert) {
        try {
            KeyStore systemTrustedCAStore = KeyStore.getInstance("AndroidCAStore");
            if (systemTrustedCAStore != null) {
                systemTrustedCAStore.load(null, null);
                Enumeration<String> aliases = systemTrustedCAStore.aliases();
                X509Certificate _installedCert;
                while (aliases.hasMoreElements()) {
                    _installedCert = (X509Certificate) systemTrustedCAStore.getCertificate(aliases.nextElement());
                    if (oldCertificateValidator.validateCertificate(_installedCert, _newCert)) return true;
                }
            }
        } catch (IOException | KeyStoreException | CertificateException | NoSuchAlgorithmException ex1) {
            ex1.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean validateCertificate(X509Certificate x509Certificate, X509Certificate _newCert) {
        // Both the raw signature bytes and the issuer DN must be equal for a match.
        boolean result = Arrays.equals(x509Certificate.getSignature(), _newCert.getSignature());
        boolean sameIssuer = x509Certificate.getIssuerDN().equals(_newCert.getIssuerDN());

        return result && sameIssuer;
    }
}
