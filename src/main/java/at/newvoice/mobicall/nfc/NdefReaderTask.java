package at.newvoice.mobicall.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;

import ch.newvoice.mobicall.interfaces.TagReadCallback;
import ch.newvoice.mobicall.log.L;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Class to process a NFC tag (that has been discovered previously).
 * Processing is implemented for NFC tags with NDEF records of type Text for now.
 * The text content of the first text record is returned and handed over to the callback.
 * This is implemented asynchronous since accessing an external tag may block a lot.
 */
public class NdefReaderTask extends AsyncTask<Tag, Void, String> {
    /**
     * Log tag for this class's L.e calls.
     */
    private static final String TAG = "NdefReaderTask";

    private TagReadCallback mCallback;

    // This method is executed in the background.
    @Override
    protected String doInBackground(Tag... params) {
        // Only the first tag passed to execute() is read; any further tags are ignored.
        Tag tag = params[0];

        Ndef ndef = Ndef.get(tag);
        if (ndef == null) {
            // NDEF is not supported by this Tag. Ignore it!
            return null;
        }

        NdefMessage ndefMessage = ndef.getCachedNdefMessage();
        if (ndefMessage == null) {
            return null;
        }

        NdefRecord[] records = ndefMessage.getRecords();
        // Returns on the first text record that decodes. If decoding throws, the error is logged
        // and the loop moves on to the next text record.
        for (NdefRecord ndefRecord : records) {
            if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN
                    && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {

                try {
                    return readText(ndefRecord);
                } catch (UnsupportedEncodingException e) {
                    L.e(TAG, "Unsupported Encoding", e);
                }
            }
        }

        // Null is handed to the callback when there is no text record or none could be decoded.
        return null;
    }

    /**
     * The text starts after the status byte and the language code. Example: status byte 0x02 means
     * UTF-8 with a 2-byte code, so the text runs from index 3 to the end.
     */
    private String readText(NdefRecord record) throws UnsupportedEncodingException {
        /*
         * Layout of the status byte of a text record:
         *
         * bit_7 defines encoding
         * bit_6 reserved for future use, must be 0
         * bit_5..0 length of IANA language code
         */

        byte[] payload = record.getPayload();

        // Get the Text Encoding
        String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";

        // Get the Language Code
        int languageCodeLength = payload[0] & 0x3F;

        // Get the Text
        return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
    }

    /**
     * Runs on the UI thread once doInBackground has finished, so the callback may touch views.
     */
    @Override
    protected void onPostExecute(String result) {
        if (mCallback != null) {
            mCallback.onTagRead(result);
        }
    }

    /**
     * Returns this so it can be chained before execute(). The callback is only read on completion.
     */
    public NdefReaderTask setCallback(TagReadCallback mCallback) {
        this.mCallback = mCallback;
        return this;
    }
}
