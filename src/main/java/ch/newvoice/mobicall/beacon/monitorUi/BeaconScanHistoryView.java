/*
 * Plots recent beacon RSSI measurements as a strip of thin bars over three guide lines. Each bar's
 * horizontal position comes from its age within a 60 s window, and its height from its RSSI within
 * a fixed range. Orange bars carry battery data and green bars do not. The view redraws itself
 * continuously, so bars drift as time passes without new data.
 */
package ch.newvoice.mobicall.beacon.monitorUi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import at.newvoice.mobicall.beacon.RssiMeasurement;

import java.util.ArrayList;
import java.util.List;

public class BeaconScanHistoryView extends View {

    /**
     * Age that maps to the full width; newest bars sit at the left. E.g. 30 s old at 600 px width
     * gives x = 300, and anything older than 60 s falls past the right edge.
     */
    private static final float HISTORY_TIME_FRAME_MS = 60_000;
    /**
     * With this range, RSSI -69.5 gives percent (25.5 / 51) = 0.5, a half-height bar; values above
     * MAX_RSSI give percent over 1.
     */
    private static final float MIN_RSSI = -95;
    private static final float MAX_RSSI = -44;
    private final Paint linePaint = new Paint();
    private final Paint rssiFramePaint = new Paint();
    private final Paint batteryFramePaint = new Paint();
    private final List<RssiMeasurement> measurements = new ArrayList<>();

    public BeaconScanHistoryView(Context context) {
        super(context);
        init();
    }

    public BeaconScanHistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BeaconScanHistoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        int gray = 0xFF666666;
        linePaint.setColor(gray);
        int green = 0xFF33DD44;
        rssiFramePaint.setColor(green);
        rssiFramePaint.setAntiAlias(true);
        int orange = 0xFFFFAA33;
        batteryFramePaint.setColor(orange);
        batteryFramePaint.setAntiAlias(true);
    }

    /**
     * Replaces the whole list with a copy of the given items; postInvalidate lets this be called
     * off the UI thread.
     */
    public void updateRssiFrames(ArrayList<RssiMeasurement> rssiFrames) {
        this.measurements.clear();
        this.measurements.addAll(rssiFrames);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackgroundLines(canvas);
        drawScanFrames(canvas);
        // Requesting another frame from every draw keeps the bars moving even when no new data
        // arrives.
        postInvalidate();
    }

    private void drawScanFrames(Canvas canvas) {
        long currentTime = System.currentTimeMillis();
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        float stripeWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics);
        float minHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics);

        for (RssiMeasurement measurement : measurements) {
            float dist = currentTime - measurement.timeStamp;
            float x = ((dist / HISTORY_TIME_FRAME_MS) * getWidth());
            float percent = (measurement.rssi - MIN_RSSI) / (MAX_RSSI - MIN_RSSI);
            // Bars never drop below 2 dp, so very weak or below-range readings stay visible.
            float height = Math.max(minHeightPx, percent * getHeight());
            RectF rect = new RectF(x, getHeight() - height, x + stripeWidthPx, getHeight());
            canvas.drawRect(rect, measurement.hasBatteryData ? batteryFramePaint : rssiFramePaint);
        }
    }

    private void drawBackgroundLines(Canvas canvas) {
        // Top, middle and bottom lines; the half-pixel offsets keep the outer lines inside the
        // view's bounds.
        canvas.drawLine(0, 0.5f, (float) getWidth(), 0.5f, linePaint);
        float h = (float) getHeight() / 2.0f;
        canvas.drawLine(0, h, (float) getWidth(), h, linePaint);
        canvas.drawLine(0, (float) getHeight() - 0.5f, (float) getWidth(), (float) getHeight() - 0.5f, linePaint);
    }
}
