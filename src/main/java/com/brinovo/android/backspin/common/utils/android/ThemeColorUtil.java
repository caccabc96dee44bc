package com.brinovo.android.backspin.common.utils.android;

import android.content.Context;
import android.util.TypedValue;

import com.brinovo.android.backspin.api.R;

/**
 * Reads colours from the context's theme.
 */
public class ThemeColorUtil {

    /**
     * The theme's colorPrimary, or 0 when the theme sets none.
     */
    public static int fetchPrimaryColor(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }
}
