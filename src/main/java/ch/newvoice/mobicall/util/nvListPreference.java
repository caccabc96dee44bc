package ch.newvoice.mobicall.util;

import android.content.Context;
import android.preference.ListPreference;
import android.view.View;

/**
 * A list preference that also answers a long press on its row, through the listener it is given.
 */
public class nvListPreference extends ListPreference implements View.OnLongClickListener {

    private View.OnLongClickListener mLongClickListener;

    public nvListPreference(Context context) {
        super(context);
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        mLongClickListener = listener;
    }

    @Override
    public boolean onLongClick(View v) {
        return mLongClickListener != null && mLongClickListener.onLongClick(v);
    }
}
