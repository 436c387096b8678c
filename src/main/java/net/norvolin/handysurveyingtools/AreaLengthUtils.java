/*
 * Plane geometry on arrays of CoordXYZ using only x and y: polygon area by the shoelace sum and
 * polyline length by summed segment distances. Only the first numpoints entries are read.
 */
package net.norvolin.handysurveyingtools;

public class AreaLengthUtils {

    /**
     * Exact comparison of x and y, with z ignored.
     */
    private static boolean pointsEqual(CoordXYZ p1, CoordXYZ p2) {
        if (p1.x == p2.x && p1.y == p2.y)
            return true;
        return false;
    }

    private static double pointsDistance(CoordXYZ p1, CoordXYZ p2) {
        double x1 = p1.x;
        double y1 = p1.y;
        double x2 = p2.x;
        double y2 = p2.y;
        double dist = Math.sqrt((x2-x1)*(x2-x1) + (y2-y1)*(y2-y1));
        return dist;
    }

    /**
     * Takes rings with or without a repeated closing point; numpoints must be at least 1, since
     * coords[0] is always read.
     */
    public static double polygon_area(CoordXYZ[] coords, int numpoints) {
        double area = 0.0;
        CoordXYZ pi = coords[0];
        int last_point_index = 0 + numpoints - 1;
        CoordXYZ pj;
        int start_at;
        int pi_index;
        // A closed ring starts with the first point as the previous vertex and skips index 0, so
        // the duplicate is not counted twice.
        if (pointsEqual(pi, coords[last_point_index])) {
            pj = coords[0];
            start_at = 1;
            pi_index = 1;
        } else {
            pj = coords[last_point_index];
            start_at = 0;
            pi_index = 0;
        }
        double pj_x = pj.x;
        double pj_y = pj.y;
        // Shoelace formula
        for (int i = start_at; i < numpoints; i++) {
            double pi_x = coords[pi_index].x;
            double pi_y = coords[pi_index].y;
            area += pj_y * pi_x - pj_x * pi_y;
            pi_index++;
            pj_x = pi_x;
            pj_y = pi_y;
        }
        area = area / 2.0;
        // Winding order sets the sign: the square (0,0),(1,0),(1,1),(0,1) sums to -2, halves to -1
        // and returns 1.
        if (area < 0.0) area = area * -1.0;
        return area;
    }

    /**
     * With 0 or 1 points the loop never runs and the length is 0.
     */
    public static double polyline_length(CoordXYZ[] coords, int numpoints) {
        double length = 0.0;
        for (int i=numpoints-1; i>0; i--) {
            length += pointsDistance(coords[i], coords[i-1]);
        }
        return length;
    }
}
