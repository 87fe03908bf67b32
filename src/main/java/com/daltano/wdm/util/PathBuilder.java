/*
 * Collects animation path segments in the order they are added. getPoints returns the live list,
 * and PathEvaluator draws each segment from the previous segment's end point.
 */
package com.daltano.wdm.util;

import java.util.ArrayList;
import java.util.Collection;

public class PathBuilder {

    private ArrayList<PathSegment> points = new ArrayList<>();

    public PathBuilder() {
    }

    public Collection<PathSegment> getPoints() {
        return points;
    }

    public void addPoint(float endX, float endY) {
        points.add(PathSegment.createPoint(endX, endY));
    }

    public void addCurve(float control1X, float control1Y, float control2X, float control2Y, float endX, float endY) {
        points.add(PathSegment.createCubic(control1X, control1Y, control2X, control2Y, endX, endY));
    }

}
