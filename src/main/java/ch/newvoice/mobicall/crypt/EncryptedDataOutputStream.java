/*
 * Wraps an output stream so that strings passed to sendBytes can be encrypted with a FastCrypt
 * keystream. The constructor applies the initial flag, and enabling builds the engine from the
 * stored password. Only sendBytes checks the flag, since the inherited write methods are not
 * overridden and pass bytes through unchanged.
 */
package ch.newvoice.mobicall.crypt;

import ch.newvoice.mobicall.log.L;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/* ++++++
        Class specifically extended from DataOutputStream to include Usage of FastCrypt
        for encrypting outgoing commands...
	---------------------------------------------------
*/
public class EncryptedDataOutputStream extends DataOutputStream {
	private boolean m_bEncEnabled = false;
	private FastCrypt crypt = null;
	private byte[] pass;

	public EncryptedDataOutputStream(OutputStream outs, boolean bEncFlag, byte[] pass) {
		super(outs);
        this.pass = pass;
		setEncryption(bEncFlag);
	}

	/* Set Encryption Flag */
	public void setEncryption(boolean bEncFlag) {
		// Repeating the current flag returns early, so the key state is not restarted mid-stream.
		if (bEncFlag == m_bEncEnabled) return;
		m_bEncEnabled = bEncFlag;
		if (m_bEncEnabled) initEncrypter();
	}

	/* Initialise Encryption */
	public void initEncrypter() {
		if (crypt == null) {
			crypt = new FastCrypt(pass);
			L.d("CRYPT", "Output Data Encryption engine initialised");
		} else {
			crypt.reInit();
		}
	}

	public final void sendBytes(String data) throws IOException {
		if (m_bEncEnabled) {
			byte[] bytes = crypt.EncryptString(data);
			super.write(bytes);
		} else {
			super.writeBytes(data);
		}
	}
}
