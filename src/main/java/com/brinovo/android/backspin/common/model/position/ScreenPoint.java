package com.brinovo.android.backspin.common.model.position;

/**
 * A point in screen coordinates (pixels).
 */
public class ScreenPoint extends Point {

    public ScreenPoint(final double x, final double y) {
        super(x, y);
    }
}
