/*
 * Projects a scaled, anchored, rotated image rectangle around a marker position and returns four
 * of its corners. Each corner offset is the anchor fraction times the scaled image size. It is
 * rotated by the negative rotation in radians with y negated, then shifted by the marker position.
 * Only the two diagonal corners also get a height from the viewing angle.
 */
package com.brinovo.android.backspin.common.utils

import com.brinovo.android.backspin.common.model.position.OpenGlPoint
import com.brinovo.android.backspin.common.model.position.ScreenPoint
import com.brinovo.android.backspin.common.model.position.Vector3D

fun calculateExtremaVertices(anchoredMarkerPosition: OpenGlPoint, scale: Vector3D, imageSize: ScreenPoint,
        anchor: ScreenPoint, rotation: Float, viewingAngle: Float): ExtremaVertices {

    // Copy of the marker position, used as the translation added to every rotated corner.
    val o = OpenGlPoint(anchoredMarkerPosition.x, anchoredMarkerPosition.y)
    val realHeight = scale.y * imageSize.y
    val realWidth = scale.x * imageSize.x
    // topBackLeftZ scales with anchor.y and bottomFrontRightZ with 1 - anchor.y, both times
    // sin(viewingAngle) in radians, so at angle 0 both heights are 0.
    val topBackLeftZ = anchor.y * realHeight * Math.sin(viewingAngle.toDouble()).toFloat()
    val bottomFrontRightZ = -((1.0 - anchor.y) * realHeight) * Math.sin(viewingAngle.toDouble()).toFloat()
    // With anchor (0.5, 1) and a real size of 100 x 50: left -50, right 50, backward -50, forward
    // 0.
    val relativePointLeft = realWidth * -anchor.x
    val relativePointRight = realWidth * (1.0 - anchor.x)
    val relativePointBackward = realHeight * -anchor.y
    val relativePointForward = realHeight * (1.0 - anchor.y)
    val negativeRotation = (-rotation).toDouble()

    // rotate each corner around the anchor and move it to the marker position
    val topBackLeft = OpenGlPoint(relativePointLeft, relativePointBackward)
    // At rotation 0, cos is 1 and sin is 0, so the example's topBackLeft becomes (-50, 50) plus
    // the marker position.
    val topBackLeftX = Math.cos(negativeRotation).toFloat() * topBackLeft.x - Math.sin(negativeRotation).toFloat() * topBackLeft.y
    val topBackLeftY = -(Math.sin(negativeRotation).toFloat() * topBackLeft.x + Math.cos(negativeRotation).toFloat() * topBackLeft.y)
    topBackLeft.x = topBackLeftX + o.x
    topBackLeft.y = topBackLeftY + o.y

    val bottomFrontRight = OpenGlPoint(relativePointRight, relativePointForward)
    val bottomFrontRightX = Math.cos(negativeRotation).toFloat() * bottomFrontRight.x - Math.sin(negativeRotation).toFloat() * bottomFrontRight.y
    val bottomFrontRightY = -(Math.sin(negativeRotation).toFloat() * bottomFrontRight.x + Math.cos(negativeRotation).toFloat() * bottomFrontRight.y)
    bottomFrontRight.x = bottomFrontRightX + o.x
    bottomFrontRight.y = bottomFrontRightY + o.y

    // calculate frontLeft 2d position
    val frontLeft = OpenGlPoint(relativePointLeft, relativePointForward)
    val frontLeftX = Math.cos(negativeRotation).toFloat() * frontLeft.x - Math.sin(negativeRotation).toFloat() * frontLeft.y
    val frontLeftY = -(Math.sin(negativeRotation).toFloat() * frontLeft.x + Math.cos(negativeRotation).toFloat() * frontLeft.y)
    frontLeft.x = frontLeftX + o.x
    frontLeft.y = frontLeftY + o.y

    // calculate backRight 2d position
    val backRight = OpenGlPoint(relativePointRight, relativePointBackward)
    val backRightX = Math.cos(negativeRotation).toFloat() * backRight.x - Math.sin(negativeRotation).toFloat() * backRight.y
    val backRightY = -(Math.sin(negativeRotation).toFloat() * backRight.x + Math.cos(negativeRotation).toFloat() * backRight.y)
    backRight.x = backRightX + o.x
    backRight.y = backRightY + o.y

    // backRight and frontLeft are returned as the flat rotated points, without a height.
    return ExtremaVertices(
            Vector3D(topBackLeft.x, topBackLeft.y, topBackLeftZ),
            Vector3D(bottomFrontRight.x, bottomFrontRight.y, bottomFrontRightZ),
            backRight,
            frontLeft
    )
}
