package at.newvoice.mobicall.ui;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.TextView;

import at.newvoice.mobicall.R;
import at.newvoice.mobicall.ui.base.OrientedActivity;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

public class QRCodeReaderActivity extends OrientedActivity implements QRCodeReaderView.OnQRCodeReadListener {
    private static final String QR_CODE_READ_KEY = "QR_CODE_READ_KEY";

    private TextView borderTV;
    private QRCodeReaderView mQRCodeReaderView;
    private Vibrator mVibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_reader);
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        mQRCodeReaderView = findViewById(R.id.qrcodeview);
        borderTV = findViewById(R.id.bordersTV);
        mQRCodeReaderView.setOnQRCodeReadListener(this);

        // Use this function to enable/disable decoding
        mQRCodeReaderView.setQRDecodingEnabled(true);

        // Use this function to change the autofocus interval
        mQRCodeReaderView.setAutofocusInterval(2000L);

        // The back camera set right after this one wins, so the preview uses the back camera.
        mQRCodeReaderView.setFrontCamera();

        // Use this function to set back camera preview
        mQRCodeReaderView.setBackCamera();
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // Vibrates for 150 ms as feedback for a successful read.
        mVibrator.vibrate(150);
        borderTV.setBackgroundResource(R.drawable.qr_scanner_border_green);
        Intent intent = getIntent();
        // The launching intent is reused to carry the decoded text back under QR_CODE_READ_KEY.
        intent.putExtra(QR_CODE_READ_KEY, text);
        setResult(RESULT_OK, intent);
        // Detached so that further decodes before finishing do not deliver a second result.
        mQRCodeReaderView.setOnQRCodeReadListener(null);
        QRCodeReaderActivity.this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started on resume and stopped on pause, so the camera is held only while visible.
        mQRCodeReaderView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Use this function to pause the QR Code Reader in parallel with the Camera (if activity is paused)
        mQRCodeReaderView.stopCamera();
    }
}
