/*
 * Draws a circular countdown: a thin track ring and a thicker arc that shrinks as time passes,
 * both open at the bottom, with the whole seconds left centred inside. startCountdown runs a
 * linear animation whose updates store the elapsed fraction and the rounded-up seconds, then
 * request a redraw. onDraw reads both, using a rectangle cached from size and padding that
 * onSizeChanged clears.
 */
package at.newvoice.mobicall.ui.countdown;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

class CountdownProgressView extends View implements ValueAnimator.AnimatorUpdateListener {

    static final float TRACK_STROKE_WIDTH_DP = 2f;
    static final float ARC_STROKE_WIDTH_DP = 10f;
    static final float TEXT_SIZE_DP = 60f;

    /**
     * Degrees left open at the bottom of the ring; both arcs sweep 360 minus this, 310 degrees.
     */
    static final int SWEEP_GAP_DEGREES = 50;

    private final Paint arcPaint = new Paint();
    private final Paint trackPaint = new Paint();
    private final Paint textPaint = new Paint();
    private final Rect tmpTextBounds = new Rect();

    private RectF arcRenderRect;

    /**
     * Elapsed fraction from 0 to 1; at 0 the whole 310 degree arc is drawn, so the ring looks full
     * before any countdown starts.
     */
    float progress = 0;

    private int countDownLengthS;
    private String restSecondsString = "";

    public CountdownProgressView(Context context) {
        super(context);
        init(context);
    }

    public CountdownProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CountdownProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init (final Context context) {
        final Resources res = context.getResources();

        trackPaint.setColor(0xFF666666);
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TRACK_STROKE_WIDTH_DP, res.getDisplayMetrics()));
        trackPaint.setStrokeCap(Paint.Cap.ROUND);

        arcPaint.setColor(0xFFFF0000);
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ARC_STROKE_WIDTH_DP, res.getDisplayMetrics()));
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_DP, res.getDisplayMetrics()));
        textPaint.setAntiAlias(true);
        textPaint.setColor(0xFFFF0000);
    }

    public void startCountdown(final int durationS) {
        if (durationS <= 0) {
            return;
        }

        this.countDownLengthS = durationS;

        // The view property animator changes no property here and acts only as a timer feeding
        // onAnimationUpdate; 10 s becomes 10000 ms, computed as a long.
        animate()
                .setDuration(durationS * 1000L)
                .setInterpolator(new LinearInterpolator())
                .setUpdateListener(this)
                .start();
    }

    @Override
    public void onAnimationUpdate(final ValueAnimator animation) {
        progress = animation.getAnimatedFraction();
        // Rounds up so the label drops only after a full second: with 10 s and fraction 0.25, 10 *
        // 0.75 = 7.5 shows "8"; fraction 1 shows "0".
        restSecondsString = Integer.toString((int) Math.ceil(countDownLengthS * (1.0 - animation.getAnimatedFraction())));
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // size changed, so force recompute
        this.arcRenderRect = null;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Rebuilt on the first draw after a size change, when getWidth and getHeight hold the new
        // size.
        if (arcRenderRect == null) {
            computeArcRenderRect();
        }

        drawTrack(canvas);
        drawArc(canvas);
        drawText(canvas);

        super.onDraw(canvas);
    }

    private void drawArc(final Canvas canvas) {
        // Angles run clockwise from three o'clock, so the start is 90 - 25 = 65 degrees. A
        // negative sweep goes counter-clockwise: progress 0 gives -310, ending at 115 and leaving
        // the 50 degree gap at the bottom; 0.5 gives -155; 1 gives 0, drawing nothing.
        canvas.drawArc(arcRenderRect, 90 - SWEEP_GAP_DEGREES / 2, (360 - SWEEP_GAP_DEGREES) * (progress - 1), false, arcPaint);
    }

    private void drawTrack(final Canvas canvas) {
        canvas.drawArc(arcRenderRect, 90 - SWEEP_GAP_DEGREES / 2, -360 + SWEEP_GAP_DEGREES, false, trackPaint);
    }

    private void computeArcRenderRect() {
        arcRenderRect = new RectF(getPaddingLeft(), getPaddingTop(),
                                  getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // Strokes are centred on the path, so insetting by half the 10 dp arc stroke keeps the
        // thick arc from being clipped at the view edges.
        arcRenderRect.inset(arcPaint.getStrokeWidth() / 2, arcPaint.getStrokeWidth() / 2);
    }

    private void drawText(final Canvas canvas) {
        textPaint.getTextBounds(restSecondsString, 0, restSecondsString.length(), tmpTextBounds);

        // Text bounds are measured from the baseline origin, so subtracting their exact centre
        // centres the glyphs both ways instead of placing the baseline at the middle.
        canvas.drawText(restSecondsString, arcRenderRect.centerX() - tmpTextBounds.exactCenterX(),
                                            arcRenderRect.centerY() - tmpTextBounds.exactCenterY(), textPaint);
    }
}
