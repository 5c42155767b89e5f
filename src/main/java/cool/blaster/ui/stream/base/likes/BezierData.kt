/*
 * Evaluates a cubic Bézier curve at t into a caller-owned point, which avoids allocating a point
 * per frame.
 */
package cool.blaster.ui.stream.base.likes

import android.graphics.PointF

fun nextBezierPoint(t: Float, currentPoint: PointF, startPoint: PointF, endPoint: PointF, control1: PointF, control2: PointF) {
    val recipTime = 1 - t
    val recipT2 = recipTime * recipTime
    val recipT3 = recipT2 * recipTime
    val t2 = t * t
    val t3 = t2 * t
    // The point is zeroed first because every term is added with +=; t = 0 yields the start point
    // and t = 1 the end point.
    currentPoint.x = 0.0f
    currentPoint.y = 0.0f
    currentPoint.x += recipT3 * startPoint.x
    currentPoint.y += recipT3 * startPoint.y
    currentPoint.x += recipT2 * 3 * t * control1.x
    currentPoint.y += recipT2 * 3 * t * control1.y
    currentPoint.x += 3 * recipTime * t2 * control2.x
    currentPoint.y += 3 * recipTime * t2 * control2.y
    currentPoint.x += t3 * endPoint.x
    currentPoint.y += t3 * endPoint.y
}
