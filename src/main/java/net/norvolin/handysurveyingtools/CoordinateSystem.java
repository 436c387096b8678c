/*
 * Converts a UTM easting and northing to longitude and latitude. ConvertUTMtoLL writes a
 * transverse Mercator PROJ.4 string for the zone. CreateProjection turns that string into a
 * Projection, rewriting +rf as +es, and the point is inverse-projected and then refined by
 * forward-projection passes. A datum shift follows only when the two seven-value towgs84 lists
 * differ. It uses the Molodensky formula when rotations and scale are all zero, and otherwise
 * GeoToCart, two BursaWolfTransform calls and CartToGeo. Any exception during conversion leaves
 * the returned Coord at (0, 0).
 */
package net.norvolin.handysurveyingtools;

import android.content.Context;

import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;

import java.awt.geom.Point2D;

public class CoordinateSystem
{
    /**
     * Shared angle factors for every helper below; rotations given in arc-seconds also divide
     * deg2rad by 3600.
     */
    static double pi = 3.141592653589793;
    static double deg2rad = pi / 180.0;
    static double rad2deg = 180.0 / pi;

    /**
     * Returns null for an empty string, one without a leading '+', or one starting with
     * +proj=latlon, and callers treat null as no projection step. Tokens are split on single
     * spaces, and an empty token from a double space is passed on unchanged.
     */
    public static Projection CreateProjection(String projection)
    {
        if (projection.length() == 0) return null;
        if (!projection.startsWith("+")) return null;
        if (projection.startsWith("+proj=latlon")) return null;
        String[] params = projection.split(" ");
        int numParams = params.length;
        if (numParams == 0) return null;

        String[] nparams = new String[numParams];
        for (int i=0; i<numParams; i++) {
            String param = params[i];
            double rf = 0;
            // Replace inverse flattening with eccentricity squared
            if (param.startsWith("+rf=")) {
                // At this point rf holds the flattening f, and es = 2f - f²: for 298.257223563, f
                // ≈ 0.0033528107 and es ≈ 0.0066943800. A non-numeric value throws
                // NumberFormatException to the caller.
                rf = 1.0 / Double.parseDouble(param.substring(4));
                double es = rf * 2.0 - (rf * rf);
                param = "+es=" + Double.toString(es);
            }

            nparams[i] = param;
        }

        return ProjectionFactory.fromPROJ4Specification(nparams);
    }

    /**
     * Reads the semi-major axis from an "a,rf" pair: "6378137.0,298.257224" gives 6378137.0. An
     * empty string or one with no comma gives 0.
     */
    public static double GetA(String s)
    {
        if (s.length() == 0) return 0;
        String[] strList = s.split(",");
        if (strList.length >= 2)
            return Double.parseDouble(strList[0]);
        else
            return 0;
    }

    /**
     * Reads the second value of the same pair, the inverse flattening, and returns 0 for the same
     * inputs GetA rejects.
     */
    public static double GetRF(String s)
    {
        if (s.length() == 0) return 0;
        String[] strList = s.split(",");
        if (strList.length >= 2)
            return Double.parseDouble(strList[1]);
        else
            return 0;
    }

    /**
     * Parses a comma list into doubles in order, and an empty or non-numeric token throws
     * NumberFormatException. The order matches BursaWolfTransform's conv: three translations,
     * three rotations in arc-seconds, then scale in parts per million.
     */
    public static double[] GetToWGS84(String s)
    {
        String[] numList = s.split(",");
        int len = numList.length;
        double[] doubles = new double[len];
        for (int i=0; i<len; i++) {
            doubles[i] = Double.parseDouble(numList[i]);
        }
        return doubles;
    }

    /**
     * Same parsing as GetToWGS84, used for an affine coefficient list.
     */
    public static double[] GetAffine(String s)
    {
        String[] numList = s.split(",");
        int len = numList.length;
        double[] doubles = new double[len];
        for (int i=0; i<len; i++) {
            doubles[i] = Double.parseDouble(numList[i]);
        }
        return doubles;
    }

    /**
     * Compares 1 / getFromMetres() scaled by ten and truncated to an int. A factor of 1 gives 10
     * and "m", 0.3048 gives 3 and "ft", and 1609.3 gives 16093 and "mi". Truncation means 0.3 also
     * gives "ft", and unmatched values give an empty string.
     */
    static String GetUnitsString(String currentProjectionValue, Projection proj)
    {
        if (currentProjectionValue == "LATLON" || proj == null)
            return ""; // Units in degrees wouldn't make sense

        int iValue = (int)((1.0 / proj.getFromMetres()) * 10.0);
              if (iValue ==	10     ) return "m";
        else  if (iValue ==	(int)(0.3048 * 10.0)) return "ft";
        else  if (iValue ==	(int)(1000.0 * 10.0)) return "km";
        else  if (iValue ==	(int)(1609.3 * 10.0)) return "mi";
        else 								       return "";
    }


    /**
     * True only for arrays of equal length with exactly equal elements; no tolerance is applied.
     */
    public static boolean WGS84ParamsEqual(double[] p1, double[] p2)
    {
        int len1 = p1.length;
        int len2 = p2.length;
        if (len1 != len2) return false;
        for (int i=0; i<len1; i++)
            if (p1[i] != p2[i]) return false;
        return true;
    }

    // 3x3 by 3x1 matrix multiplication
    // result is 3x1 matrix, packed into CoordXYZ
    static CoordXYZ Mult3x3by3x1(double[][] matrix, double[] vector)
    {
        CoordXYZ result = new CoordXYZ();
        result.x = matrix[0][0] * vector[0] + matrix[0][1] * vector[1] + matrix[0][2] * vector[2];
        result.y = matrix[1][0] * vector[0] + matrix[1][1] * vector[1] + matrix[1][2] * vector[2];
        result.z = matrix[2][0] * vector[0] + matrix[2][1] * vector[1] + matrix[2][2] * vector[2];
        return result;
    }

    /**
     * Seven-parameter similarity transform on geocentric X, Y, Z: a small-angle rotation matrix
     * scaled by 1 + ppm·10⁻⁶, then a translation. With sign false every parameter is negated,
     * which roughly undoes the sign-true transform because rotations are tiny.
     */
    static CoordXYZ BursaWolfTransform(double x, double y, double z, double[] conv, boolean sign)
    {
        final double s = sign ? 1.0 : -1.0;
        final double trx = s * conv[0];
        final double try_ = s * conv[1];
        final double trz = s * conv[2];
        // Arc-seconds to radians: 1" becomes about 4.848e-6.
        final double rx  = s * conv[3] * deg2rad / 3600.0;
        final double ry  = s * conv[4] * deg2rad / 3600.0;
        final double rz  = s * conv[5] * deg2rad / 3600.0;
        final double s2  = s * conv[6];

        double[][] matrix = new double[3][3];

        matrix[0][0] =  1.0; matrix[0][1] =    rz; matrix[0][2] =   -ry;
        matrix[1][0] =   -rz; matrix[1][1] =   1.0; matrix[1][2] =    rx;
        matrix[2][0] =    ry; matrix[2][1] =   -rx; matrix[2][2] =   1.0;

        // Scale is in parts per million: 1.5 gives 1.0000015, applied to the whole matrix
        // including the rotation terms.
        double sc = 1.0 + (s2 * 1.0e-6);

        for (int i=0; i<3; i++)
            for (int j=0; j<3; j++)
                matrix[i][j] *= sc;

        double[] vector = {x, y, z};
        CoordXYZ result = Mult3x3by3x1(matrix, vector);
        result.x += trx;
        result.y += try_;
        result.z += trz;

        return result;
    }

    // Lon, Lat are in degrees
    static CoordXYZ MolodenskyTransform(double Lon, double Lat, double Alt, double dx, double dy, double dz, double a, double rf, double da, double df)
    {
        // Here rf is the flattening f, not its inverse, since the caller passes 1/rf, and e2 = 2f
        // - f². M and N are the meridian and prime-vertical radii of curvature at the latitude.
        double sinP = Math.sin(deg2rad * Lat);
        double cosP = Math.cos(deg2rad * Lat);
        double sinL = Math.sin(deg2rad * Lon);
        double cosL = Math.cos(deg2rad * Lon);
        double sin2P = sinP * sinP;
        double e2 = rf * 2.0 - (rf * rf);
        double _e2 = 1.0 - e2;
        double Wp2 = (1.0 - (e2 * sin2P));
        double Wp = Math.sqrt(Wp2);
        double M = (_e2 * a) / (Wp * Wp2);
        double N = a / Wp;
        double _rf = 1.0 - rf;

        // Angular shifts come out in radians and are turned into degrees with rad2deg. The
        // longitude term divides by cos(latitude), so near ±90° it becomes very large. Height is
        // in the units of a and the shifts.
        CoordXYZ v = new CoordXYZ();

        // Lon
        v.x = Lon + ((-dx * sinL + dy * cosL) / ((N + Alt) * cosP)) * rad2deg;

        // Lat
        v.y = Lat +
            (cosP * dz - sinP * cosL * dx - sinP * sinL * dy
                   + (e2 * sinP * cosP) / Wp * da
                   + sinP * cosP * (N * 2.0 + ((e2 / _e2) * M) * sin2P) * _rf * df
             ) / (M + Alt) * rad2deg;

        // Alt
        v.z = Alt + ((cosL * cosP) * dx + cosP * sinL * dy + sinP * dz +
             (-Wp * da + (a * _rf / Wp) * sin2P * df));

        return v;
    }

    /**
     * B is latitude and L longitude in degrees and H is height. Unlike MolodenskyTransform, rf
     * here is the inverse flattening. Latitude 0, longitude 0 and height 0 give X = a, Y = 0, Z =
     * 0.
     */
    static CoordXYZ GeoToCart(double B, double L, double H, double a, double rf)
    {
        double f = 1.0 / rf;
        double e2 = f * 2.0 - (f * f);
        double N, W, h = H + 0.0;
        B *= deg2rad;
        L *= deg2rad;
        double sinB = Math.sin(B);
        double sinL = Math.sin(L);
        double cosB = Math.cos(B);
        double cosL = Math.cos(L);
        W = 1.0 - (e2 * sinB * sinB);
        W = Math.sqrt(W);
        N = a / W;

        CoordXYZ v = new CoordXYZ();
        v.x = (N + h) * cosB * cosL;
        v.y = (N + h) * cosB * sinL;
        v.z = (N * (1.0 - e2) + h) * sinB;
        return v;
    }

    /**
     * Inverse of GeoToCart, with rf again the inverse flattening. Longitude comes from atan2(Y,
     * X), latitude from a single non-iterative step through the auxiliary angle Ang, and height
     * from the latitude found. The result holds longitude in x and latitude in y, in degrees, and
     * height in z.
     */
    static CoordXYZ CartToGeo(double X, double Y, double Z, double a, double rf)
    {
        double f = 1.0 / rf;
        double e2 = f * 2.0 - (f * f);
        double _rf = 1.0 - f;
        double P, R, Ang;
        P = Math.sqrt((X * X) + (Y * Y)); /* P */
        R = Math.sqrt(P * P + Z * Z);      /* R */
        Ang = Math.atan(Z / P * (e2 * a / R + _rf));
        double sinA = Math.sin(Ang);
        double cosA = Math.cos(Ang);

        CoordXYZ v = new CoordXYZ();
        v.x = rad2deg * Math.atan2(Y, X);
        v.y = Math.atan2(Z * _rf + (e2 * a) * sinA * sinA * sinA, _rf * (P - (e2 * a) * cosA * cosA * cosA));
        v.z =  P * Math.cos(v.y) + Math.sin(v.y) * Z - Math.sqrt(1.0 - e2 * Math.sin(v.y) * Math.sin(v.y)) * a;
        // Converted only now because the height line above needs v.y in radians.
        v.y = rad2deg * v.y;
        return v;
    }

    /**
     * nUTMZone is 1-based, and dx and dy are easting and northing in metres. The result holds
     * longitude in x and latitude in y in degrees, or (0, 0) after any failure.
     */
    public static Coord ConvertUTMtoLL(Context context, int nUTMZone, boolean bUTMSouth, double dx, double dy)
    {
        Coord llValue = new Coord();

        // Zone centre: zone 33 gives 32·6 − 180 + 3 = 15°, and zone 1 gives −177°.
        double centralMeridian = ((nUTMZone - 1) * 6.0) - 180.0 + 3.0;

        // Southern northings carry a 10,000,000 m offset, which the +y_0 term removes on
        // inversion.
        double falseNorthing = (bUTMSouth) ? 10000000.0 : 0.0;

        // Locale.ROOT keeps '.' as the decimal separator, so the numbers are written the same on
        // any device locale.
        String projection = String.format(java.util.Locale.ROOT, "+proj=tmerc +lat_0=0 +lon_0=%f +k=0.999600 +x_0=%f +y_0=%f  +a=6378137 +rf=298.257223563", centralMeridian, 500000.0, falseNorthing);

        try
        {
            Projection src_proj = CreateProjection(projection);
            Projection wgs84_proj = CreateProjection("LATLON");

            // Both towgs84 lists and both ellipsoids are given inline; the shift block below runs
            // only when the two lists differ.
            double[] srcParams = GetToWGS84("0.0,0.0,0.0,0.0,0.0,0.0,0.0");
            double[] wgs84Params = GetToWGS84("0.0,0.0,0.0,0.0,0.0,0.0,0.0");
            double[] srcAffineParams = GetAffine("1,0,0,0,1,0");
            double[] wgs84AffineParams = GetAffine("1,0,0,0,1,0");
            String srcUnits = GetUnitsString(projection, src_proj);
            String wgs84Units = GetUnitsString("LATLON", wgs84_proj);

            Point2D.Double pointLL = new Point2D.Double(dx, dy);

            if (src_proj != null){
                pointLL = src_proj.inverseTransform(pointLL, new Point2D.Double());
                // javaproj 1.0's inverse tmerc puts points off the central meridian in the wrong
                // place, but its forward transform is right: move the point by the forward
                // transform's miss, in degrees on the sphere; ten steps bring it under a millimetre.
                double metresPerDegree = 6378137.0 * 0.9996 * Math.PI / 180.0;
                // Each pass turns the forward-projection miss in metres into degrees. That is
                // about 111,275 m per degree of latitude, and that figure times cos(latitude) per
                // degree of longitude. At 60° latitude a 1 m easting miss moves longitude by about
                // 1/55,637 degree.
                for (int i = 0; i < 10; i++) {
                    Point2D.Double forward = src_proj.transform(pointLL, new Point2D.Double());
                    pointLL.x += (dx - forward.x) / (metresPerDegree * Math.cos(Math.toRadians(pointLL.y)));
                    pointLL.y += (dy - forward.y) / metresPerDegree;
                }
            }

            // Semi-major axis and inverse flattening for each ellipsoid. rf1b and rf2b are the
            // flattenings MolodenskyTransform expects, while GeoToCart and CartToGeo take rf1 and
            // rf2 directly.
            double a1 = GetA("6378137.0,298.257224");
            double rf1 = GetRF("6378137.0,298.257224");
            double rf1b = 1.0 / rf1;

            double a2 = GetA("6378137.0,298.257224");
            double rf2 = GetRF("6378137.0,298.257224");
            double rf2b = 1.0 / rf2;

            if (!WGS84ParamsEqual(srcParams, wgs84Params))
            {
                int nSrcParams = srcParams.length;
                int nDstParams = wgs84Params.length;

                // Both lists need at least seven values, since indices 0 to 6 are read below.
                if (nSrcParams >= 7 && nDstParams >= 7)
                {
                    double srcX = pointLL.x;
                    double srcY = pointLL.y;

                    // With no rotation or scale on either side, the three translation differences
                    // feed the Molodensky formula. Otherwise the point goes to geocentric
                    // coordinates, through the source transform forward and the target transform
                    // inverted, and back.
                    if (srcParams[3] == 0.0 && srcParams[4] == 0.0 && srcParams[5] == 0.0 && srcParams[6] == 0.0
                                && wgs84Params[3] == 0.0 && wgs84Params[4] == 0.0 && wgs84Params[5] == 0.0 && wgs84Params[6] == 0.0)
                    {
                        CoordXYZ v = MolodenskyTransform(srcX, srcY, 0.0,
                                            (srcParams[0] - wgs84Params[0]), // dx
                                            (srcParams[1] - wgs84Params[1]), // dy
                                            (srcParams[2] - wgs84Params[2]), // dz
                                            a2, rf2b,
                                            (a2 - a1), (rf2b - rf1b)
                                    );

                        pointLL.x = v.x;
                        pointLL.y = v.y;
                    }
                    else
                    {
                        // GeoToCart takes latitude first, hence srcY before srcX. Height is taken
                        // as zero, and the height CartToGeo returns is dropped.
                        CoordXYZ v = GeoToCart(srcY, srcX, 0.0, a1, rf1);
                    	v = BursaWolfTransform(v.x, v.y, v.z, srcParams, true);
                    	v = BursaWolfTransform(v.x, v.y, v.z, wgs84Params, false);
                    	v = CartToGeo(v.x, v.y, v.z, a2, rf2);

                    	pointLL.x = v.x;
                    	pointLL.y = v.y;
                    }
                }
            }

            // Forward projection into the target system when it has one; a null projection leaves
            // longitude and latitude as they are.
            if (wgs84_proj != null) {
                pointLL = wgs84_proj.transform(pointLL, new Point2D.Double());
            }

            llValue.x = pointLL.x;
            llValue.y = pointLL.y;
        } catch(Exception e)
        {
            // Conversion failed; the default coordinate is returned
        }

        return llValue;
    }
}
