/*
 * Contract deciding whether a certificate passes validation against a CA certificate.
 */
package at.newvoice.mobicall.net;

import java.security.cert.X509Certificate;

public interface ICertificateValidator {
	public boolean validateCertificate(X509Certificate certToValidate, X509Certificate cacert);
}
