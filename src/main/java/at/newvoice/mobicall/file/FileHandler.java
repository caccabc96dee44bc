/*
 * Persists Serializable objects to files encrypted with DES and reads them back. saveData seals
 * the object in a SealedObject on a background thread and writes it with Java serialization;
 * loadData reads it, decrypts it with a key rebuilt from the same static bytes and returns null on
 * any failure. generateCryptoKey replaces those bytes with ones derived from the device id, so it
 * has to run before any save or load whose files must stay readable, since files written under one
 * key do not decrypt under another.
 */
package at.newvoice.mobicall.file;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class FileHandler {

    private static final String DEBUG_TAG = "MCALL";
    private static final String CRYPTO_EXTENSION = "#mobicall!";
    private static final String CRYPTO_ALGORITHM = "DES";

    /**
     * Shared key bytes for every save and load; this default holds until generateCryptoKey
     * replaces it.
     */
    private static byte[] DES_CRYPTO_KEY = CRYPTO_EXTENSION.getBytes();

    public static void generateCryptoKey(Context context) {
        String tempString = "unknown";
        try {
            // getDeviceId throws SecurityException without the phone-state permission; the string
            // then keeps its fallback value.
            tempString = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {

        }
        // A null or empty id leaves the current key unchanged.
        if (tempString != null && !tempString.equalsIgnoreCase("")){
            DES_CRYPTO_KEY = (tempString + CRYPTO_EXTENSION).getBytes();
        }
    }

    /**
     * Returns at once and the write finishes later on its own thread, so a loadData right after
     * may still see the old file or none.
     */
    public static void saveData(String path, Object object) {
        Thread t = new Thread(){
            public void run()
            {
                this.setName("Save Data");

                try {
                    // DESKeySpec takes the first 8 bytes of the array and throws if there are
                    // fewer.
                    DESKeySpec dks = new DESKeySpec(DES_CRYPTO_KEY);
                    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(CRYPTO_ALGORITHM);
                    SecretKey key = keyFactory.generateSecret(dks);

                    Cipher cipher = Cipher.getInstance(CRYPTO_ALGORITHM);
                    cipher.init(Cipher.ENCRYPT_MODE, key);

                    // A non-Serializable object throws ClassCastException here, before any file is
                    // opened, and the outer catch only prints it.
                    SealedObject sealedObject = new SealedObject((Serializable) object, cipher);

                    FileOutputStream fout = null;
                    ObjectOutputStream oos = null;
                    try {
                        fout = new FileOutputStream(path);
                        oos = new ObjectOutputStream(fout);
                        oos.writeObject(sealedObject);
                    } catch (java.io.IOException e) {
                        Log.d(DEBUG_TAG, e.getMessage());
                    } finally {
                        if (oos != null) {
                            oos.close();
                        }
                        if (fout != null) {
                            fout.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        t.start();
    }

    /**
     * Returns null when the file is missing or unreadable, or fails to decrypt. The result has the
     * type the caller assigns it to.
     */
    @SuppressWarnings("unchecked")
    public static <T> T loadData(String path) {
        return (T) loadDataImpl(path);
    }

    private static Object loadDataImpl(String path) {
        Object result = null;
        FileInputStream fin   = null;
        ObjectInputStream ois = null;
        try {
            fin = new FileInputStream(path);
            ois = new ObjectInputStream(fin);
            Object tempObject = ois.readObject();

            try {
                DESKeySpec dks = new DESKeySpec(DES_CRYPTO_KEY);
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(CRYPTO_ALGORITHM);
                SecretKey key = keyFactory.generateSecret(dks);

                Cipher cipher = Cipher.getInstance(CRYPTO_ALGORITHM);
                cipher.init(Cipher.DECRYPT_MODE, key);

                // Anything other than a SealedObject throws ClassCastException and lands in the
                // generic catch, which deletes the file.
                SealedObject sealedObject = (SealedObject) tempObject;
                result = sealedObject.getObject(cipher);
            } catch (BadPaddingException e){
                e.printStackTrace();
            } catch (Exception e) {
                // unreadable content: drop the file
                e.printStackTrace();
                // Any other decrypt failure deletes the file, so the next load reports it as
                // missing.
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (FileNotFoundException e) {
            Log.d(DEBUG_TAG, e.getMessage());
            return null;
        } catch (java.io.IOException e) {
            Log.d(DEBUG_TAG, "IOException");
            e.printStackTrace();
            return null;
        } catch (ClassNotFoundException e) {
            Log.d(DEBUG_TAG, "ClassNotFoundException");
            return null;
        } finally {
            if (ois != null) {
                try { ois.close(); } catch (java.io.IOException e) {}
            }
            if (fin != null) {
                try{ fin.close(); } catch (java.io.IOException e) {}
            }
        }
        return result;
    }

}
