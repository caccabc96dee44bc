package com.brinovo.android.backspin.common.model.position;

/**
 * A point relative to the map center, as the OpenGL map view draws it.
 */
public class OpenGlPoint extends Point {

    public OpenGlPoint(final double x, final double y) {
        super(x, y);
    }
}
