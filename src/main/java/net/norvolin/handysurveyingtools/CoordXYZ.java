package net.norvolin.handysurveyingtools;

/**
 * Mutable 3D point, (0,0,0) by default. Also carries degrees/minutes/seconds as x/y/z.
 */
public class CoordXYZ
{
	public double x, y, z;
	CoordXYZ() { x = 0.0; y = 0.0; z = 0.0; }
	CoordXYZ(double dx, double dy, double dz) { x = dx; y = dy; z = dz; }
}
