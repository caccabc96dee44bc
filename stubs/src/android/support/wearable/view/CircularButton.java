/* Stand-in for the wearable support library's CircularButton (not served): a round image button. */
package android.support.wearable.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class CircularButton extends ImageButton {
    public CircularButton(Context context) {
        this(context, null);
    }

    public CircularButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // When no android:background attribute is given, the stub always draws a fixed green oval.
        // The library's CircularButton draws its own circle in a color it can take from its
        // attributes.
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "background") == null) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(0xFF2E7D32);
            setBackground(circle);
        }
    }
}
