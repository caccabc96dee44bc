package com.brinovo.android.backspin.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class DoubleUtil {

    private DoubleUtil() {
    }

    /**
     * Rounds half up to the given number of decimal places.
     */
    public static double round(final double value, final int places) {
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }
}
