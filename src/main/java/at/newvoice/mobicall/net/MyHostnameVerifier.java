/*
 * Accepts a host only when the platform's default hostname check passes and the last certificate
 * in the peer chain has an issuer name other than the literal CA_WE_DO_NOT_WANT_TO_TRUST. If
 * reading the peer chain throws SSLPeerUnverifiedException, the result stays false.
 */
package at.newvoice.mobicall.net;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.cert.X509Certificate;

public class MyHostnameVerifier implements HostnameVerifier
{
	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	public boolean verify(String hostname, SSLSession session) 
	{
		session.getPeerHost();
		boolean isValidPeer = false;

		// The platform check runs first, so a hostname mismatch rejects the host before the chain
		// is read.
		if (!PLATFORM_VERIFIER.verify(hostname, session))
		{
			return false;
		}
		
		try {
			// Get the root certificate which was specified
			// while the certificate creation
			X509Certificate[] peerCertificateChain = session.getPeerCertificateChain();
			// The last entry of the chain is treated as the root certificate.
			X509Certificate rootCertificate = peerCertificateChain[peerCertificateChain.length - 1];
      
			if (!"CA_WE_DO_NOT_WANT_TO_TRUST".equals(rootCertificate.getIssuerDN().getName()))
			{
				isValidPeer = true;
			}
		} catch (SSLPeerUnverifiedException e) {
			// Do nothing
 		}
		
		return isValidPeer;
	}

}
