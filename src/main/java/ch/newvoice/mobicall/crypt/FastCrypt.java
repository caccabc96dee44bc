package ch.newvoice.mobicall.crypt;

public class FastCrypt {
    private byte[] m_sPassword;
    private int m_PasswordPtr = 0;
    private long m_nRnd1State;

    public FastCrypt(byte[] sPassword) {
        setPassword(sPassword);

	    /*Initialising Random-Quelle*/
        m_nRnd1State = CRC.toUnsignedLong(CRC.initCRC(1, m_sPassword, m_sPassword.length));
    }

    public void reInit() {
        m_nRnd1State = CRC.toUnsignedLong(CRC.initCRC(1, m_sPassword, m_sPassword.length));
    }

    private void setPassword(byte[] sPassword) {
        this.m_sPassword = sPassword;
    }

    /**
     * * Generate the next key state, which is dependent on the INPUT Byte
     *
     * @param c input byte
     */
    private void GenerateNextKey(byte c) {
		/* Generates new Random Value an der Random-Quelle
    	 * Note: There is an
    	 * interplay IN the Input Byte *C and the Password and the Original
    	 * Status of Random 1
    	 */

	    /* calculate which password byte shall be added up/XORED to the clear text
	     * CRC position in the passwd field
	     */
        if ((m_nRnd1State & 0x100) != 0) {
            m_nRnd1State = CRC.toUnsignedLong(CRC.StepCRC(CRC.toSignedLong(m_nRnd1State), (byte) (c + m_sPassword[m_PasswordPtr])));
        } else {
            m_nRnd1State = CRC.toUnsignedLong(CRC.StepCRC(CRC.toSignedLong(m_nRnd1State), (byte) (c ^ m_sPassword[m_PasswordPtr])));
        }
        if (m_PasswordPtr < m_sPassword.length - 1)
            m_PasswordPtr++;
        else
            m_PasswordPtr = 0;
    }

    /**
     * * Encrypt exactely one byte of plain text
     * * This call forwards Random1 by exactely one step
     * * The Random 1 Method is implemented as 32bit CRC Method
     */
    public long EncryptChar(byte c) {
        long res;
        res = (m_nRnd1State ^ c) & 0xff;
        GenerateNextKey(c);
        return res;
    }

    /**
     * * Encrypt exactely a block of cleartext
     *
     * @param buf output buffer
     * @param len length of clear text buffer
     */
    public byte[] EncryptBlock(byte[] buf, int len) {
        for (int i = 0; i < len; i++) {
            buf[i] = (byte) EncryptChar(buf[i]);
        }
        return buf;
    }

    public byte[] EncryptString(String ch) {
        byte bytes[] = ch.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) EncryptChar(bytes[i]);
        }
        return bytes;
    }

    public String DecryptByteArray(byte encBytes[]) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < encBytes.length; i++) {
            sb.append((char) DecryptChar(encBytes[i]));
        }
        return (sb.toString());
    }

    /**
     * * Calculate one decrypted byte.
     *
     * @return the decrypted byte
     */
    public long DecryptChar(byte c) {
        long res;
        res = (m_nRnd1State ^ c) & 0xff;
        GenerateNextKey((byte) res);
        return res;
    }

    /**
     * * Decrypt exactely a block of encrypted text
     *
     * @param buf output buffer
     * @param len length of encrypted buffer
     */
    public byte[] DecryptBlock(byte[] buf, int len) {
        for (int i = 0; i < len; i++) {
            buf[i] = (byte) DecryptChar(buf[i]);
        }
        return buf;
    }

}
