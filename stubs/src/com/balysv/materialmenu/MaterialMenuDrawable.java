/*
 * Stand-in for the material-menu library (com.balysv.materialmenu), which no registry serves here.
 * Only the members the app calls: a drawable that draws three strokes as a burger, an arrow or an X,
 * with a burger/arrow transformation offset and a short animation between states.
 */
package com.balysv.materialmenu;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class MaterialMenuDrawable extends Drawable {

    /**
     * The library also offers a CHECK state, which this stub lacks; AnimationState likewise has
     * only BURGER_ARROW.
     */
    public enum IconState { BURGER, ARROW, X }

    public enum AnimationState { BURGER_ARROW }

    /** Three strokes per state, each x1,y1,x2,y2 in a unit square. */
    private static float[] lines(IconState state) {
        switch (state) {
            case ARROW:
                return new float[]{0.2f, 0.5f, 0.5f, 0.2f, 0.2f, 0.5f, 0.8f, 0.5f, 0.2f, 0.5f, 0.5f, 0.8f};
            case X:
                return new float[]{0.25f, 0.25f, 0.75f, 0.75f, 0.5f, 0.5f, 0.5f, 0.5f, 0.25f, 0.75f, 0.75f, 0.25f};
            default:
                return new float[]{0.2f, 0.3f, 0.8f, 0.3f, 0.2f, 0.5f, 0.8f, 0.5f, 0.2f, 0.7f, 0.8f, 0.7f};
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private IconState from = IconState.BURGER;
    private IconState to = IconState.BURGER;
    private float ratio;
    private ValueAnimator animator;

    public MaterialMenuDrawable(int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    private IconState currentState() {
        return ratio >= 0.5f ? to : from;
    }

    public void setIconState(IconState state) {
        if (animator != null) {
            animator.cancel();
        }
        from = state;
        to = state;
        ratio = 0;
        invalidateSelf();
    }

    public void animateIconState(IconState state) {
        IconState current = currentState();
        if (animator != null) {
            animator.cancel();
        }
        from = current;
        to = state;
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(300);
        animator.addUpdateListener(a -> {
            ratio = (float) a.getAnimatedValue();
            invalidateSelf();
        });
        animator.start();
    }

    /** BURGER_ARROW: 0 is the burger, 1 the arrow, 2 the burger again. */
    public void setTransformationOffset(AnimationState animationState, float value) {
        if (animator != null) {
            animator.cancel();
        }
        // The animationState argument is ignored; every offset is taken as burger to arrow.
        from = IconState.BURGER;
        to = IconState.ARROW;
        ratio = value <= 1 ? Math.max(0, value) : Math.max(0, 2 - value);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float size = Math.min(b.width(), b.height());
        float left = b.left + (b.width() - size) / 2;
        float top = b.top + (b.height() - size) / 2;
        // Stroke width scales with the icon size here, whereas the library takes it from the
        // Stroke choice passed to its constructor along with a Context.
        paint.setStrokeWidth(Math.max(1, size / 12));
        float[] a = lines(from);
        float[] z = lines(to);
        float[] p = new float[a.length];
        for (int i = 0; i < a.length; i++) {
            p[i] = (a[i] + (z[i] - a[i]) * ratio) * size + (i % 2 == 0 ? left : top);
        }
        canvas.drawLines(p, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
