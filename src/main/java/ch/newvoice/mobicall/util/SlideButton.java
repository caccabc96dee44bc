/*
 * Intercepts the end of a touch. On release or cancel the progress goes back to 0, and the
 * listener is told only when the finger was lifted beyond nine tenths of the maximum.
 */
package ch.newvoice.mobicall.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A slider that acts once it is slid (nearly) to its end and let go; let go earlier, it springs back.
 */
public class SlideButton extends AppCompatSeekBar {

    private SlideButtonListener mListener;

    public SlideButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSlideButtonListener(SlideButtonListener listener) {
        mListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Integer math: with max 100, 100 * 9 / 10 = 90, so progress 91 or more counts and 90
            // does not. A cancel never counts.
            boolean slid = event.getAction() == MotionEvent.ACTION_UP && getProgress() > getMax() * 9 / 10;
            setProgress(0);
            if (slid && mListener != null) {
                mListener.handleSlide();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
