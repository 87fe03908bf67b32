/*
 * Animator evaluator that finds the position at fraction t between two path segments. It starts at
 * p0's end point, follows the shape given by p1's type, and returns the result as a new point
 * segment.
 */
package com.daltano.wdm.util;

import android.animation.TypeEvaluator;

public class PathEvaluator implements TypeEvaluator<PathSegment> {

    @Override
    public PathSegment evaluate(float t, PathSegment p0, PathSegment p1) {
        float x, y;
        float mt;
        if (p1.type == PathSegment.PATH_CUBIC) {
            // Cubic Bezier between p0's end point and p1's end point
            mt = 1 - t;
            // Cubic Bernstein weights. At t = 0.5 they are 1/8, 3/8, 3/8 and 1/8, so a start of 0,
            // controls of 0 and 100 and an end of 100 give x = 50.
            x = p0.endX * mt * mt * mt
                    + 3 * p1.control1X * mt * mt * t
                    + 3 * p1.control2X * mt * t * t
                    + p1.endX * t * t * t;
            y = p0.endY * mt * mt * mt
                    + 3 * p1.control1Y * mt * mt * t
                    + 3 * p1.control2Y * mt * t * t
                    + p1.endY * t * t * t;
        } else if (p1.type == 1) {
            // Linear segment
            x = p0.endX + (p1.endX - p0.endX) * t;
            y = p0.endY + (p1.endY - p0.endY) * t;
        } else {
            // Point segments, and any other type, jump straight to p1's end for every t.
            x = p1.endX;
            y = p1.endY;
        }
        return PathSegment.createPoint(x, y);
    }

}
