/*
 * Holds a path segment's end point and, for cubic segments, its two control points; type tells
 * PathEvaluator how to read the fields.
 */
package com.daltano.wdm.util;

public class PathSegment {

    static final int PATH_POINT = 0;
    static final int PATH_CUBIC = 2;
    float control1X;
    float control1Y;
    float control2X;
    float control2Y;
    public float endX;
    public float endY;
    int type;

    /**
     * Sets type to PATH_CUBIC; only createCubic calls it.
     */
    private PathSegment(float control1X, float control1Y, float control2X, float control2Y, float endX, float endY) {
        this.control1X = control1X;
        this.control1Y = control1Y;
        this.control2X = control2X;
        this.control2Y = control2Y;
        this.endX = endX;
        this.endY = endY;
        type = PATH_CUBIC;
    }

    /**
     * Used for point segments, whose control fields stay 0.
     */
    private PathSegment(int type, float endX, float endY) {
        this.type = type;
        this.endX = endX;
        this.endY = endY;
    }

    public static PathSegment createPoint(float endX, float endY) {
        return new PathSegment(PATH_POINT, endX, endY);
    }

    public static PathSegment createCubic(float control1X, float control1Y, float control2X, float control2Y, float endX, float endY) {
        return new PathSegment(control1X, control1Y, control2X, control2Y, endX, endY);
    }
}
