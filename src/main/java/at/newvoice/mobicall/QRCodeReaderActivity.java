/*
 * Scans a QR code with the camera and returns its text to the screen that started this one. The
 * preview runs between onResume and onPause. The first decoded code vibrates the device for 150 ms
 * and turns the border green. Its text is put under "QR_CODE_READ_KEY" into the starting intent,
 * which is returned with RESULT_OK before the screen closes.
 */
package at.newvoice.mobicall;

import android.app.Service;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.TextView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

public class QRCodeReaderActivity extends OrientedActivity implements
        QRCodeReaderView.OnQRCodeReadListener {

    private TextView borderTV;
    private QRCodeReaderView mQRCodeReaderView;
    private Vibrator mVibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_reader);
        mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        mQRCodeReaderView = (QRCodeReaderView) findViewById(R.id.qrcodeview);
        borderTV = (TextView) findViewById(R.id.bordersTV);
        mQRCodeReaderView.setOnQRCodeReadListener(this);
        // Use this function to enable/disable decoding
        mQRCodeReaderView.setQRDecodingEnabled(true);

        // Use this function to change the autofocus interval
        mQRCodeReaderView.setAutofocusInterval(2000L);
        // Use this function to set front camera preview
        mQRCodeReaderView.setFrontCamera();
        // Use this function to set back camera preview
        mQRCodeReaderView.setBackCamera();
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        mVibrator.vibrate(150);
        borderTV.setBackgroundResource(R.drawable.qr_scanner_border_green);
        Intent intent = getIntent();
        intent.putExtra("QR_CODE_READ_KEY", text);
        setResult(RESULT_OK, intent);
        // Removing the listener stops codes decoded before the screen closes from setting the
        // result again.
        mQRCodeReaderView.setOnQRCodeReadListener(null);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened on every resume and released on every pause, so it is not held
        // while another screen is in front.
        mQRCodeReaderView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mQRCodeReaderView.stopCamera();
    }

}
