/*
 * Mutable pair of doubles x and y, zero unless given.
 */
package net.norvolin.handysurveyingtools;

public class Coord
{
	public double x, y;
	Coord() { x = 0.0; y = 0.0; }
	Coord(double dx, double dy) { x = dx; y = dy; }
}
