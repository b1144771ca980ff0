/*
 * Plain holder of two mutable PointF fields, both null until a caller assigns them.
 */
package com.torbedor.iReader.read.Core.Class;

import android.graphics.PointF;

/**
 * Two points, e.g. the top-left and bottom-right corners of a selection.
 */
public class TwoPointF {

    public PointF mPoint1;

    public PointF mPoint2;
}
