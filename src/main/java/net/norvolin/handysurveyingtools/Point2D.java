package net.norvolin.handysurveyingtools;

/**
 * The point type of the projection library (java.awt.geom.Point2D.Double) under the name
 * CoordinateSystem uses.
 */
public class Point2D extends java.awt.geom.Point2D.Double
{
	Point2D() { super(); }
	Point2D(double dx, double dy) { super(dx, dy); }
}
