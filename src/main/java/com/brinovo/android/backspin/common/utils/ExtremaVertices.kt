/*
 * Holds the result of calculateExtremaVertices: two corners with a height as Vector3D, two flat
 * corners as OpenGlPoint.
 */
package com.brinovo.android.backspin.common.utils

import com.brinovo.android.backspin.common.model.position.OpenGlPoint
import com.brinovo.android.backspin.common.model.position.Vector3D

class ExtremaVertices(
        val topBackLeft: Vector3D,
        val bottomFrontRight: Vector3D,
        val backRight: OpenGlPoint,
        val frontLeft: OpenGlPoint
)
