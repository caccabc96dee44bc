/*
 * Builds a list row in code, without a layout file: a horizontal, vertically centred row that
 * fills its parent's width, with equal padding on all sides. It holds one white 18sp TextView
 * whose id is R.id.title, so an adapter can find it.
 */
package at.newvoice.mobicall.mobiwear.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.newvoice.mobicall.R;

/**
 * One row of the launch list: the entry's KEY in the TextView R.id.title, which LaunchAdapter fills.
 */
public class LaunchItemView extends LinearLayout {

    public LaunchItemView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // applyDimension turns 12dp into pixels for the screen's density, for example 24 px at
        // density 2.0.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        setPadding(pad, pad, pad, pad);
        setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(context);
        title.setId(R.id.title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        addView(title);
    }
}
