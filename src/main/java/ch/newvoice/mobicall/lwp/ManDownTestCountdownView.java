/*
 * Draws a filled pie that sweeps clockwise from the top as a countdown advances. startCountdown
 * runs a linear view animator whose update callbacks copy the animated fraction into progress and
 * request a redraw, and cancelCountdown stops it and empties the pie. The drawing rectangle is
 * computed lazily in onDraw and dropped on every size change, so it follows the padded bounds.
 */
package ch.newvoice.mobicall.lwp;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.LinearInterpolator;

class ManDownTestCountdownView extends View implements ValueAnimator.AnimatorUpdateListener {
    private final Paint piePaint = new Paint();
    /**
     * Read by onDraw as the swept fraction of the circle; it is written by the animator callback
     * and by cancelCountdown.
     */
    float                progress = 0; // moving from 0.0 to 1.0 over duration
    private RectF pieRenderRect;

    public ManDownTestCountdownView(Context context) {
        super(context);
        init();
    }

    public ManDownTestCountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ManDownTestCountdownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        piePaint.setColor(0xff55bb55);
        piePaint.setAntiAlias(true);
        piePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * A zero or negative duration is ignored, leaving any current progress as it is.
     */
    public void startCountdown(long duration) {
        if (duration <= 0) {
            return;
        }

        // No view property is set on this animator, so only its update callbacks are used,
        // delivering fractions from 0 to 1 at a constant rate.
        ViewPropertyAnimator animator = animate();
        animator.setDuration(duration).setInterpolator(new LinearInterpolator())
                .setUpdateListener(this).start();
    }

    public void cancelCountdown() {
        ViewPropertyAnimator animator = animate();
        animator.cancel();
        // Resetting progress after the cancel empties the pie on the next draw.
        progress = 0;
        postInvalidate();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        progress = animation.getAnimatedFraction();
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // invalidate pie render rect
        pieRenderRect = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pieRenderRect == null) {
            computeArcRenderRect();
        }

        // Start angle -90 is twelve o'clock and the sweep grows clockwise; with useCenter true the
        // arc is closed to the centre as a wedge, e.g. progress 0.25 draws a quarter pie.
        canvas.drawArc(pieRenderRect, -90, progress * 360, true, piePaint);
        super.onDraw(canvas);
    }

    private void computeArcRenderRect() {
        float gapSizePx = TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getContext().getResources()
                        .getDisplayMetrics());
        pieRenderRect =
                new RectF(getPaddingLeft(), getPaddingTop(), getWidth()
                        - getPaddingRight(), getHeight() - getPaddingBottom());
        // Inset by 3dp on every side, e.g. 6px per side at density 2, so the pie sits inside the
        // padded area with a small gap.
        pieRenderRect.inset(gapSizePx, gapSizePx);
    }
}
