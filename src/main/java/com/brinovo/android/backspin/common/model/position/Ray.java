package com.brinovo.android.backspin.common.model.position;

/**
 * A ray from the camera through a point.
 */
public class Ray {

    private final Vector3D mOrigin;
    private final Vector3D mThrough;

    public Ray(final Vector3D origin, final Vector3D through) {
        mOrigin = origin;
        mThrough = through;
    }
}
