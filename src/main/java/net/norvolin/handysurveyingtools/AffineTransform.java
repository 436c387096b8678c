/*
 * Pass-through: createTransformedShape returns the shape it is given unchanged.
 */
package net.norvolin.handysurveyingtools;

public class AffineTransform
{
	public Shape createTransformedShape(Shape s) { return s; }
}
