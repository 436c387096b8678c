/*
 * Holds two points, A and B, both created by the constructor so neither starts out null.
 */
package net.norvolin.handysurveyingtools;

public class TwoCoord {
    public Coord A;
    public Coord B;

    TwoCoord()
    {
        A = new Coord();
        B = new Coord();
    }
}
