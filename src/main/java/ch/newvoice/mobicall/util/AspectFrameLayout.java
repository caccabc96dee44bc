/*
 * Holds its children to a width/height ratio. setAspectRatio stores a positive ratio and asks for
 * a new layout. onMeasure then shrinks whichever side is too long and hands exact sizes to
 * FrameLayout's own measuring.
 */
package ch.newvoice.mobicall.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame that keeps the width/height ratio it is given (e.g. a video's), as large as its space allows.
 */
public class AspectFrameLayout extends FrameLayout {

    private double mAspectRatio = -1;

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double aspectRatio) {
        // A zero, negative or unchanged ratio is ignored, so the initial -1 (no ratio) lasts until
        // a real ratio arrives.
        if (aspectRatio > 0 && aspectRatio != mAspectRatio) {
            mAspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (mAspectRatio > 0 && width > 0 && height > 0) {
            // Example with ratio 16/9 (about 1.78) and 1000x1000 offered: 1000 is not above 1778,
            // so the width stays 1000 and the height becomes (int) 562.5 = 562.
            if (width > height * mAspectRatio) {
                width = (int) (height * mAspectRatio);
            } else {
                height = (int) (width / mAspectRatio);
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
