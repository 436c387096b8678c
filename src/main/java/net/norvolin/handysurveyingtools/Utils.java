package net.norvolin.handysurveyingtools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import net.norvolin.customformulas.SimpleCalculatorCallback;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

public class Utils {
	
	public static Coord directVincenty(double lat, double lon, double distanceMetres, double bearingDegrees) {
		  // returns the lat and long of projected point given initial point, initial bearing,
		  // and distance, with angles in degrees (Vincenty direct formula)
		  double f = 1/298.257223563; // WGS-84 ellipsiod
		  double L = distanceMetres;
		  double a = 6378137;
		  double b = 6356752.3142;
		  double alpha1 = bearingDegrees*Math.PI/180.0;
		  double sinAlpha1 = Math.sin(alpha1), cosAlpha1 = Math.cos(alpha1);

		  double tanU1 = (1-f) * Math.tan(lat*Math.PI/180.0);
		  double cosU1 = 1 / Math.sqrt((1 + tanU1*tanU1)), sinU1 = tanU1*cosU1;
		  double sigma1 = Math.atan2(tanU1, cosAlpha1);
		  double sinAlpha = cosU1 * sinAlpha1;
		  double cosSqAlpha = 1 - sinAlpha*sinAlpha;
		  double uSq = cosSqAlpha * (a*a - b*b) / (b*b);
		  double A = 1 + uSq/16384*(4096+uSq*(-768+uSq*(320-175*uSq)));
		  double B = uSq/1024 * (256+uSq*(-128+uSq*(74-47*uSq)));

		  double sigma = L / (b*A), sigmaP = 2.0*Math.PI;
		  double cos2SigmaM = 0.0, sinSigma = 0.0, cosSigma = 0.0;
		  // Iterates until sigma changes by less than 1e-12 radians. Starting sigmaP at 2*PI
		  // forces at least one pass, even for a distance of 0.
		  while (Math.abs(sigma-sigmaP) > 1e-12) {
		    cos2SigmaM = Math.cos(2*sigma1 + sigma);
		    sinSigma = Math.sin(sigma);
		    cosSigma = Math.cos(sigma);
		    double deltaSigma = B*sinSigma*(cos2SigmaM+B/4*(cosSigma*(-1+2*cos2SigmaM*cos2SigmaM)- B/6*cos2SigmaM*(-3+4*sinSigma*sinSigma)*(-3+4*cos2SigmaM*cos2SigmaM)));
		    sigmaP = sigma;
		    sigma = L / (b*A) + deltaSigma;
		  }

		  double tmp = sinU1*sinSigma - cosU1*cosSigma*cosAlpha1;
		  double lat2 = Math.atan2(sinU1*cosSigma + cosU1*sinSigma*cosAlpha1, (1-f)*Math.sqrt(sinAlpha*sinAlpha + tmp*tmp));
		  double lambda = Math.atan2(sinSigma*sinAlpha1, cosU1*cosSigma - sinU1*sinSigma*cosAlpha1);
		  double C = f/16*cosSqAlpha*(4+f*(4-3*cosSqAlpha));
		  double L2 = lambda - (1-C) * f * sinAlpha * (sigma + C*sinSigma*(cos2SigmaM+C*cosSigma*(-1+2*cos2SigmaM*cos2SigmaM)));

		  Coord c = new Coord();
		  // Longitude is the start longitude plus the offset and is not wrapped into -180..180. x
		  // holds longitude and y holds latitude.
		  c.x = lon + L2*180.0/Math.PI;
		  c.y = lat2 * 180.0 / Math.PI;
		  return c;
	}
	/**
	 * Projects a coordinate point using a given bearing and distance.
	 * @param lat Latitude of point to be projected
	 * @param lon Longitude of point to be projected
	 * @param dist Distance in metres
	 * @param bearing Bearing in degrees
	 * @return Coordinates of the projected point.
	 */
	public static Coord ProjectCoordUsingBearingAndDist(final double lat, final double lon, final double dist, final double bearing) {	
		return directVincenty(lat,lon,dist,bearing);
	}

	/**
	 * Calculates a new position after traversing from a given position with a given distance and bearing.
	 * @param original The original position.
	 * @param dist	The distance of the traverse, measured on a horizontal plane. If the distance was slope distance and the vertical angle is known, this new distance can be calculated as dist*sin(theta), where theta is the vertical angle in degrees.
	 * @param bearing The bearing (horizontal angle) in degrees measured clockwise from north.
	 * @return The new position.
	 */
	public static Coord CalculateTraverse2D(Coord original, double dist, double bearing) {
		Coord Result = new Coord();
		   // Converts a bearing clockwise from north into an angle counterclockwise from east.
		   // Bearing 90 gives theta 0, which moves the whole distance east.
		   double theta = (90.0-bearing)*Math.PI/180.0;
		   double dE = dist * Math.cos(theta);
		   double dN = dist * Math.sin(theta);
		   Result.x = original.x + dE;
		   Result.y = original.y + dN;
		   return Result;
	}

	/**
	 * Calculates a new position after traversing from a given position with a given distance, bearing, vertical/zenith angle and instrument/target heights
	 * @param original The original position.
	 * @param dist	The slope distance.
	 * @param bearing The bearing (horizontal angle) in degrees measured clockwise from north.
	 * @param zenithAngle The zenith angle in degrees, 0.0 if the distance was already on a horizontal plane.
	 * @param instHeight	The instrument height.
	 * @param targHeight	The target height.
	 * @return The new position.
	 */
	public static CoordXYZ CalculateTraverse3D(CoordXYZ original, double dist, double bearing, double zenithAngle, double instHeight, double targHeight) {
		CoordXYZ Result = new CoordXYZ();
		   double HorDist = dist;
		   // A zenith of exactly 0 is taken to mean the distance is already horizontal and the
		   // height change is ignored. A level shot at a zenith of 90 gives a height change of
		   // about 0.
		   if (zenithAngle != 0.0) {
			   HorDist = dist * Math.sin(zenithAngle*Math.PI/180.0);
		   }
		   double theta = (90.0-bearing)*Math.PI/180.0;
		   Result.x = original.x + HorDist*Math.cos(theta); //easting
		   Result.y = original.y + HorDist*Math.sin(theta); //northing
		   double VertDist = 0.0;
		   if (zenithAngle != 0.0) VertDist = HorDist / Math.tan(zenithAngle*Math.PI/180.0);
		   // Adding the instrument height and subtracting the target height refers the height
		   // change to the ground marks rather than to the instrument and target.
		   Result.z = original.z + VertDist + instHeight - targHeight;
		   return Result;
	}
	
	/**
	 * Calculates the grid inverse between two locations.
	 * @param From One of the two locations.
	 * @param To The other of the two locations.
	 * @return Coord where X is the horizontal distance, and Y is the bearing.
	 */
	public static Coord CalculateInverse2D(Coord From, Coord To) {
		Coord Result = new Coord();
		double dE = To.x-From.x;
		double dN = To.y-From.y;
		Result.x = Math.sqrt(dE*dE + dN*dN);
		// 90 minus atan2 in degrees lies in (-90, 270], so a single wrap in normalizeBearing is
		// enough. Two identical points give a distance of 0 and a bearing of 90.
		Result.y = normalizeBearing(90.0 - Math.atan2(dN,dE)*180.0/Math.PI);
		return Result;
	}
	
	/**
	 * Calculates the 3D inverse between two locations.
	 * @param From One of the two locations.
	 * @param To The other of the two locations.
	 * @return TwoCoord where Coord A (x,y) is the horizontal distance and bearing, and Coord B (x,y) is the slope distance and zenith angle in degrees.
	 */
	public static TwoCoord CalculateInverse3D(CoordXYZ From, CoordXYZ To) {
		TwoCoord Result = new TwoCoord();
		Result.A = new Coord();
		Result.B = new Coord();
		double dE = To.x - From.x;
		double dN = To.y - From.y;
		double dZ = To.z - From.z;
		Result.A.x = Math.sqrt(dE*dE + dN*dN); //horizontal distance
		Result.A.y = normalizeBearing(90.0 - Math.atan2(dN,dE)*180.0/Math.PI); //bearing
		// Zenith angle is measured from straight up: 0 is vertical and 90 degrees is level. dE=3,
		// dN=0, dZ=4 gives a horizontal distance of 3, a bearing of 90, a zenith of 36.87 degrees
		// and a slope distance of 4/cos(36.87) = 5.
		double ZenithAngle = Math.atan2(Result.A.x, dZ);
		// When the heights are equal, cos of the zenith angle is 0, so dividing would fail. The
		// horizontal distance is used directly instead.
		if (To.z == From.z) Result.B.x = Result.A.x; //slope distance
		else Result.B.x = dZ / Math.sin(Math.PI/2 - ZenithAngle); //slope distance
		Result.B.y = ZenithAngle*180.0/Math.PI; //zenith angle (in degrees)
		return Result;
	}

	/**
	 * Resection by two bearings. The two bearings do not need to be from the same position.
	 * @param A The first position.
	 * @param bearingFromA The bearing from the first position to the point being calculated.
	 * @param B The second position.
	 * @param bearingFromB The bearing from the second position to the point being calculated.
	 * @return The intersection point.
	 */
	public static Coord CalculateIntersectionByBearings(Coord A, double bearingFromA, Coord B, double bearingFromB) {
		Coord Result = new Coord();

		double nA = A.y;
		double eA = A.x;
		double tA = bearingFromA*Math.PI/180.0;
		double nB = B.y;
		double eB = B.x;
		double tB = bearingFromB*Math.PI/180.0;

		// Each line satisfies E - e = (N - n)*tan(t), and the two are solved for N. Equal tangents
		// (parallel bearings) make the denominator zero. Bearings of 90 or 270 give very large
		// tangents.
		Result.y = ((nB - nA)*Math.tan(tB) - (eB - eA)) /
		   (Math.tan(tB) - Math.tan(tA)) + nA;

		Result.x = eA + (Result.y - nA)*Math.tan(tA);
		return Result;
	}

	public static double distance(Coord Coord1, Coord Coord2) {
		   double dE = Coord1.x-Coord2.x;
		   double dN = Coord1.y-Coord2.y;
		   return Math.sqrt(dE*dE + dN*dN);
	}

	/**
	 * Resection by two distances. The two distances do not need to be from the same position.
	 * @param A The first position.
	 * @param distFromA The distance from the first position to the point being calculated.
	 * @param B The second position.
	 * @param distFromB The distance from the second position to the point being calculated.
	 * @return The two possible solutions.
	 */
	public static TwoCoord CalculateIntersectionByDistances(Coord A, double distFromA, Coord B, double distFromB) {
       double dist = distance(A,B),
    	S = (dist + distFromA + distFromB) / 2,
      dA = S - distFromA,
      dB = S - distFromB;
      // If the three lengths cannot form a triangle, the product under the root goes negative and
      // both results become NaN.
      double inradius = Math.sqrt((S-dist)*dA*dB/S);
      // The interior angles of triangle A-B-P at A and at B, from the half-angle rule
      // tan(A/2) = inradius/(S - side opposite A). For A=(0,0), B=(10,0), distFromA=6 and
      // distFromB=8: S=12, inradius=2, and the angle at A is 2*atan(2/4) = 53.13 degrees.
      double angleA = Math.atan2(inradius, dB)*2;
      double angleB = Math.atan2(inradius, dA)*2;
      Coord Result21 = Utils.CalculateInverse2D(A,B);
      Coord Result12 = Utils.CalculateInverse2D(B,A);
      double tA = Result21.y*Math.PI/180;
      double tB = Result12.y*Math.PI/180;

      TwoCoord tr = new TwoCoord();
      // The two solutions lie on either side of line AB. Turning off the bearing A->B one way
      // pairs with turning off the bearing B->A the other way.
      tr.A = Utils.CalculateIntersectionByBearings(A,(tA-angleA)*180/Math.PI,B,(tB+angleB)*180/Math.PI);
      tr.B = Utils.CalculateIntersectionByBearings(A,(tA+angleA)*180/Math.PI,B,(tB-angleB)*180/Math.PI);
      return tr;
	}

	/**
	 * Resection by bearing and distance.
	 * @param From The position from which the bearing is taken.
	 * @param bearingFrom The bearing from the first position to the point being calculated.
	 * @param P The second position.
	 * @param distFromP The distance from the second position to the point being calculated.
	 * @return There are two solutions. TwoCoord Result.A and Result.B each contain x,y coords.
	 */
	public static TwoCoord CalculateIntersectionByBearingAndDistance(Coord From, double bearingFrom, Coord P, double distFromP)
	{
		double fromE = From.x;
		double fromN = From.y;
		double pE = P.x;
		double pN = P.y;
		double tf = bearingFrom*Math.PI/180.0;
		double dE = pE - fromE;
		double dN = pN - fromN;

		// Along-line component of From->P for a line on bearing tf (clockwise from north), so sin
		// goes with easting and cos with northing. dCloseToSta is the offset of P square to that
		// line.
		double dCloseToTrav = dE*Math.sin(tf) + dN*Math.cos(tf);
		double dCloseToSta = dE*Math.cos(tf) - dN*Math.sin(tf);

		// The candidates lie on the line at dCloseToTrav plus or minus this amount. For
		// From=(0,0), bearing 0, P=(3,4) and distFromP=5, this gives 4 plus or minus 4, so (0,0)
		// and (0,8). A distance shorter than the offset gives NaN.
		double dCloseToPerp = Math.sqrt(distFromP*distFromP - dCloseToSta*dCloseToSta);

		TwoCoord Result = new TwoCoord();
		Result.A = CalculateTraverse2D(From,dCloseToTrav-dCloseToPerp,bearingFrom);
		Result.B = CalculateTraverse2D(From,dCloseToTrav+dCloseToPerp,bearingFrom);
		return Result;
	}
	/**
	 * Calculates intersection of two lines, defined by the specified pairs of points.
	 * @param Line1_PointA A point on the first line.
	 * @param Line1_PointB A different point on the first line.
	 * @param Line2_PointA A point on the second line.
	 * @param Line2_PointB A different point on the second line.
	 * @return The intersection point.
	 */
	public static Coord CalculateIntersectionOfTwoLines(Coord Line1_PointA, Coord Line1_PointB, Coord Line2_PointA, Coord Line2_PointB)
	{
       double e1 = Line1_PointA.x;
       double n1 = Line1_PointA.y;
       double e2 = Line1_PointB.x;
       double n2 = Line1_PointB.y;
       double e3 = Line2_PointA.x;
       double n3 = Line2_PointA.y;
       double e4 = Line2_PointB.x;
       double n4 = Line2_PointB.y;
       double dX1 = e2-e1;
       double dX2 = e4-e3;
       double dY1 = n2-n1;
       double dY2 = n4-n3;
       // Parameter along the first line at which it meets the second line
       double u = ((e3-e1)*dY2 - (n3-n1)*dX2) / (dY2*dX1 - dX2*dY1);
       Coord Result = new Coord();
       Result.x = e1 + dX1*u;
       Result.y = n1 + u*dY1;
       return Result;
	}

	/**
	 * Perpendicular intersection calculation. The result lies on the line through Line1_PointA and Line2_PointA.
	 * @param Line1_PointA The start point of the line.
	 * @param Line2_PointA Another point on the line.
	 * @param Line2_PointB The point being dropped perpendicularly to the line.
	 * @return The calculated point.
	 */
	public static Coord CalculateIntersetionOfPerpendicularLines(Coord Line1_PointA, Coord Line2_PointA, Coord Line2_PointB) {
		double Efrom = Line1_PointA.x;
		double Nfrom = Line1_PointA.y;
		double Eto = Line2_PointA.x;
		double Nto = Line2_PointA.y;
		double Ecurrent = Line2_PointB.x;
		double Ncurrent = Line2_PointB.y;
       double dEline = Eto - Efrom;
       double dNline = Nto - Nfrom;
       double dEcurrent = Ecurrent - Efrom;
       double dNcurrent = Ncurrent - Nfrom;

       double u = (dEcurrent*dEline + dNcurrent*dNline) / (dEline*dEline + dNline*dNline);
       Coord Result = new Coord();
       Result.x = Efrom + u*dEline;
       Result.y = Nfrom + u*dNline;
       return Result;
	}

	/**
	 * Gets a value of Degrees from a user-entered string (which can be in several formats).
	 * @param sDegrees A user-entered string which can be decimal degrees, or \xb0 apostrophe and double quote characters, or with spaces, for example 45 32 16.55  (space is used instead of the \xB0 ( DMS symbol), and the apostrophes.
	 * @return A Degree value.
	 */
	public static double getDegrees(Activity act, String sDegrees)
	{
		double d=0.0,m=0.0,s=0.0;
		// Degree, minute and second marks become spaces so that every input splits on single
		// spaces. Each pair of spaces collapses only once, so runs of three or more still leave
		// empty parts.
		String sModDegrees = sDegrees.replaceAll("\u00B0"," ")
									 .replaceAll("'"," ")
									 .replaceAll("\""," ")
									 .replaceAll("  "," ");
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		char cDecSep = otherSymbols.getDecimalSeparator();
		int len = sModDegrees.length();
		for (int i=0;i<len;i++) {
		 	char ch = sModDegrees.charAt(i);
		 		// Both the locale decimal separator and '.' are accepted. On any other character
		 		// the user is told and 0.0 is returned, which callers cannot tell apart from a
		 		// real zero.
		 		if (ch=='-' || ch=='+' || ch==cDecSep || ch=='.' || ch==' ' || (ch>='0' && ch<='9')) {
		 			continue;
		 		}
		 		else {
		 			Toast.makeText(act, "Invalid characters in latitude or longitude", Toast.LENGTH_LONG).show();
		 			return 0.0;
		 		}
		}

		String[] arr = sModDegrees.split(" ");
		double retval = 0.0;
		try {
		if (arr.length <= 1) { //Has only 1 component - decimal degrees
			d = MyParseDoubleLocale(arr[0]);
            retval = d;
		}
		else {
			if (arr.length == 2) { //degrees, minutes
				m = MyParseDoubleLocale(arr[0]);
				// With two parts the first is whole degrees and the second minutes, so "45 30"
				// gives 45.5. Sign is also taken from a leading '-' because "-0" parses as -0.0,
				// which is not below zero. "-0 30" gives -0.5.
				double msign = (m<0.0 || arr[0].trim().startsWith("-")?-1.0:1.0);
				m = Math.abs(m);
				s = MyParseDoubleLocale(arr[1]);
				return (m + s/60.0)*msign;
			}
			else { //Assume degrees, minutes, seconds
				d = MyParseDoubleLocale(arr[0]);
				double dsign = (d<0.0 || arr[0].trim().startsWith("-")?-1.0:1.0);
				d = Math.abs(d);
				m = MyParseDoubleLocale(arr[1]);
				s = MyParseDoubleLocale(arr[2]);
				retval = dsign*(d + m/60.0 + s/3600.0);
			}
		}
		} catch (Exception e) {
			Toast.makeText(act, "Degree values must be numeric", Toast.LENGTH_LONG).show();
			return 0;
		}
		return retval;
	}

	public static double MyParseDouble(Activity act, String text, boolean bDegreeUnits) {
	     DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
	     char cDecSep = otherSymbols.getDecimalSeparator();
	     if (cDecSep!='.') {
	    	 text = text.replace(cDecSep, '.');
	     }
	     if (bDegreeUnits) return getDegrees(act,text);
	     else return Double.parseDouble(text);
	}
	public static double MyParseDoubleLocale(String text) {
		   DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		   char cDecSep = otherSymbols.getDecimalSeparator();
		   if (cDecSep!='.') {
			   text = text.replace(cDecSep, '.');
		   }
	       return Double.parseDouble(text);
	}
	public static String generateHashString(int n, char ch)
	{
	    String str = "";
	    for (int i = 0; i < n; i++)
	    {
	        str = str + ch;
	    }
	    // For '#' the last character becomes '0' so at least one integer digit is printed: n=3
	    // gives "##0". makeDecFormat(3,2) therefore builds "##0.00".
	    if (ch=='#' && n>0) return str.substring(0, n-1)+"0";
	    else return str;
	}
	
	public static DecimalFormat makeDecFormat(int nIntDigits, int nDecDigits) {
		String s = generateHashString(nIntDigits,'#');
		if (nDecDigits==0) return new DecimalFormat(s);
		else return new DecimalFormat(s+"."+generateHashString(nDecDigits,'0'));
	}
	/**
	 * Converts decimal degrees into degrees, arcminutes, arcseconds. Returns formatted String.
	 * @param dd Angle In decimal degrees
	 * @return formatted String.
	 */
	public static String formatDMS(double dd) {
		String sNeg = "";
		if (dd < 0) sNeg = "-";
		double dms = Math.abs(dd);
		DecimalFormat df2 = new DecimalFormat("##.00");
		int deg = (int)dms;
		int min = (int)((dms-deg)*60);
		double sec = ((dms-deg-(double)min/60)*3600);
		return sNeg + Integer.toString(deg) + "\u00B0 " + Integer.toString(min) + "' "+df2.format(sec)+"\"";
	}

	/**
	 * Converts decimal degrees into degrees, and decimal arcminutes. Returns formatted String.
	 * @param dd Angle In decimal degrees
	 * @return formatted String.
	 */
	public static String formatDM(double dd) {
		String sNeg = "";
		if (dd < 0) sNeg = "-";
		double dms = Math.abs(dd);
		DecimalFormat df2 = new DecimalFormat("##.0000");
		int deg = (int)dms;
		double dmin = ( ((dms-deg)*60) );
		// The result ends with a space after the minute mark. 12.5 gives "12° 30.0000' ".
		return sNeg+Integer.toString(deg)+"\u00B0 "+df2.format(dmin)+"' ";
	}
	
	/**
	 * Converts decimal degrees into a string representation depending on the units passed in.
	 * @param decDeg Angle In decimal degrees
	 * @param unit Which unit to return the string in - decimal degrees = 0, DMS = 1, DM = 2
	 * @param nDecPlaces The number of decimal places in the case of decimal degrees.
	 * @return formatted String.
	 */
	public static String formatDegrees(double decDeg, int unit, int nDecPlaces) {
		// Decimal degrees always print at least one integer digit: 6 places gives the pattern
		// "##0.000000".
		if (unit==0) return makeDecFormat(3,nDecPlaces).format(decDeg);
		else if (unit==1) return formatDMS(decDeg);
		else return formatDM(decDeg);
	}

	/**
	 * Allows the user to enter an angle either as decimal degrees or in another unit.
	 * @param finalact The Activity showing the dialog.
	 * @param v The View whose Context is used for messages.
	 * @param etDecDeg EditText where the entered or edited value is displayed.
	 * @param bLatitude True if editing latitude, false if not.
	 * @param bBearing True if editing a bearing, which changes the dialog title and label.
	 * @param cbHandler A callback, so that the Activity passed in can be notified when field has been updated. May be null.
	 */
	public static void editDMS(final Activity finalact, View v, final EditText etDecDeg, final boolean bLatitude, final boolean bBearing, final SimpleCalculatorCallback cbHandler) {
		final Context con = v.getContext();
		double dec = 0.0;
		try {
		dec = MyParseDouble(finalact, etDecDeg.getText().toString(),true);
		}
		catch (Exception e) {}
	      LayoutInflater li = LayoutInflater.from(finalact);
	      final View myView = li.inflate(R.layout.enter_dms_cf, null);
	      AlertDialog.Builder ad = new AlertDialog.Builder(finalact);
          RadioButton rDMS = (RadioButton) myView.findViewById(R.id.radioButtonDMS);
          RadioButton rDM = (RadioButton) myView.findViewById(R.id.radioButtonDM);
          rDMS.setChecked(true);
          final TextView eTVMinDec = (TextView) myView.findViewById(R.id.textViewMinDec);
          final EditText eMinDec = (EditText) myView.findViewById(R.id.editTextMinDec);
          final EditText eDeg = (EditText) myView.findViewById(R.id.editTextDeg);
          final TextView eTVMinInt = (TextView) myView.findViewById(R.id.textViewMinInt);
          final EditText eMinInt = (EditText) myView.findViewById(R.id.editTextMinInt);
          final TextView eTVSec = (TextView) myView.findViewById(R.id.textViewSec);
          final EditText eSec = (EditText) myView.findViewById(R.id.editTextSec);
          final TextView eTVDeg = (TextView) myView.findViewById(R.id.textViewDeg);
          if (bBearing) eTVDeg.setText("Degrees");
          else eTVDeg.setText("Degrees ("+ (bLatitude?"-ve for south":"-ve for west") +")");
          eTVMinDec.setVisibility(View.GONE);
          eMinDec.setVisibility(View.GONE);
          boolean bNeg=false;
		  if (dec<0) bNeg=true;
		  double dabsml = Math.abs(dec);
		  int nDeg = (int)dabsml;
		  // Splits the stored value into whole degrees, whole minutes and seconds. 12.5 gives 12,
		  // 30 and 0.
		  double dminsec = ((dabsml - nDeg)*60);
		  int nMin = (int)dminsec;
		  double dSec = ((dminsec - nMin)*60);
		  if (bNeg) nDeg *= -1;
		  // Degrees between 0 and -1 would show as "0" and lose the sign, so "-0" is written out.
		  if (nDeg==0 && bNeg) eDeg.setText("-"+Integer.toString(nDeg));
          else eDeg.setText(Integer.toString(nDeg));
          eMinInt.setText(Integer.toString(nMin));
		   SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(finalact);
		     int nDecPlaces = sharedPref.getInt("LatLonDecPlaces", 6);
		     // Minutes keep at least 4 decimals and seconds at least 2. The default of 6 places
		     // gives 4 and 2.
		     final DecimalFormat dfMin = makeDecFormat(1,max(nDecPlaces-2,4));
		     final DecimalFormat dfSec = makeDecFormat(1,max(nDecPlaces-4,2));
		     
		     eSec.setText(dfSec.format(dSec));
		     eMinDec.setText(dfMin.format(dminsec));
          
          rDMS.setOnClickListener(new View.OnClickListener() {
        	  @Override
        	  public void onClick(View v) {

        		  double dval = 0.0;
        		  try {
        		  dval = MyParseDoubleLocale(eMinDec.getText().toString().replaceAll(",","."));
        		  }
        		  catch (Exception ex) {}
				  eTVMinDec.setVisibility(View.GONE);
				  eMinDec.setVisibility(View.GONE);
				  eTVMinInt.setVisibility(View.VISIBLE);
				  eMinInt.setVisibility(View.VISIBLE);
				  eTVSec.setVisibility(View.VISIBLE);
				  eSec.setVisibility(View.VISIBLE);

				  // The fraction of the decimal minutes becomes seconds.
				  int nMins = (int)dval;
				  eMinInt.setText(Integer.toString(nMins));
				  eSec.setText(dfSec.format((dval-nMins)*60));
			  }
          });
          rDM.setOnClickListener(new View.OnClickListener() {

        	  @Override
        	  public void onClick(View v) {
        		  int nMins = 0;
        		  try {
        		  nMins = Integer.parseInt(eMinInt.getText().toString());
        		  }
        		  catch (NumberFormatException ex) {}
        		  double dSecs = 0.0;
        		  try {
        		  dSecs = MyParseDoubleLocale(eSec.getText().toString().replaceAll(",","."));
        		  }
        		  catch (Exception ex) {}

				  eTVMinDec.setVisibility(View.VISIBLE);
				  eMinDec.setVisibility(View.VISIBLE);
				  eTVMinInt.setVisibility(View.GONE);
				  eMinInt.setVisibility(View.GONE);
				  eTVSec.setVisibility(View.GONE);
				  eSec.setVisibility(View.GONE);
				  eMinDec.setText(dfMin.format(nMins+dSecs/60));
			  }
          });
          ad.setTitle(bLatitude ? "Enter latitude" : (bBearing ? "Bearing" : "Enter longitude")).setView(myView)
          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		  @Override
    		  public void onClick(DialogInterface d, int id) {
    			  boolean bNeg=false;
    			  double df = 0.0;
    			  int nDegrees;
    			  try {
    				  String sDeg = eDeg.getText().toString();
    				  sDeg = sDeg.trim();
    				   // The sign is read from the text as well, because parseInt("-0") is 0 and
    				   // the minus would otherwise be lost.
    				   if (sDeg.startsWith("-")) bNeg = true;
    				   nDegrees = Integer.parseInt(sDeg);
    				  if (nDegrees < 0) bNeg = true;
    			      nDegrees = Math.abs(nDegrees);
    			  }
    			  catch (Exception ex) {
    					  Toast.makeText(con, "Could not convert number", Toast.LENGTH_LONG).show();
        		          return;
    			  }

    			  if (eSec.getVisibility()==View.VISIBLE) {
    				  try {
    					   int nMinutes = Integer.parseInt(eMinInt.getText().toString());
    					   // Seconds and minutes are plain numbers; one that does not parse is refused.
    					   double dSeconds = MyParseDoubleLocale(eSec.getText().toString());
    					   df = (double)nDegrees + nMinutes/60.0 + dSeconds/3600.0;
    				  } catch (Exception ex2) {
    						  Toast.makeText(con, "Could not convert number", Toast.LENGTH_LONG).show();
    		        		return;
    				  }
    			  }
    			  else {
    				  try {
    					   double dMinutes = MyParseDoubleLocale(eMinDec.getText().toString());
    					   df = (double)nDegrees + dMinutes/60.0;
    				  } catch (Exception ex3) {
    						  Toast.makeText(con, "Could not convert number", Toast.LENGTH_LONG).show();
    		        		return;
    				  }
    			  }
       			  if (bNeg) df *= -1.0;
    			  try {
    			  SharedPreferences sharedPref2 = PreferenceManager.getDefaultSharedPreferences(finalact);
    		      int nDecPlaces2 = sharedPref2.getInt("LatLonDecPlaces", 6);
    		      int nBearingFormat2 = sharedPref2.getInt("LatLonFormat", 0);
     			  // The result is written back in the user's LatLonFormat, and the callback
     			  // receives the same string shown in the field.
     			  String sVal = formatDegrees(df,nBearingFormat2,nDecPlaces2);
   				  etDecDeg.setText(sVal);
   				  if (cbHandler!=null) cbHandler.onValueComputed(sVal);
    			  }
    			  catch (Exception ex) {
    				  Toast.makeText(con, "Could not convert number", Toast.LENGTH_LONG).show();
		        		return;
    			  }

    		  }
          })
        		  .setNegativeButton("Cancel",null)
        		  .create().show();

	}
	
	public static double DMStoDecDeg(int nDegree, int nMinute, double dSeconds) {
		// The sign comes from the degrees only, so degree 0 cannot carry a minus. Callers check
		// for a leading "-" in the text to cover that case.
		double dsign = nDegree<0? -1.0 : 1.0;
		double dabs = Math.abs(nDegree);
		return dsign * (dabs + nMinute/60.0 + dSeconds/3600.0);
	}
	
	public static CoordXYZ DecDegToDMS(double dD) {
		double dsign = dD<0? -1.0 : 1.0;
		
		    double dabs = Math.abs(dD);

		    double deg = (int)dabs, minutes, seconds;
		    
		    minutes = ((int)((dabs - deg) * 60));
		    // minutes is a double here, so minutes / 60 is not integer division. 12.5 gives 12, 30
		    // and 0.
		    seconds = ((dabs - deg - minutes / 60) * 3600);
		      
		    CoordXYZ dmx = new CoordXYZ(); // x = deg, y = min, z = sec
		    dmx.x = deg*dsign;
		    dmx.y = minutes;
		    dmx.z = seconds;
		    return dmx;
	}
	
	public static ThreeStrings bearingToStrings(Activity act, int nBearingFormat, int nLatLonDecPlaces, double dBearing) {
		ThreeStrings tr = new ThreeStrings();
	    DecimalFormat dcBearing = makeDecFormat(1,nLatLonDecPlaces);
	    // D/M/S and DD.MMSS split the bearing rounded to the seconds shown (plus a quarter of the
	    // last digit against binary error), so 45 10 0 is not shown as 45 9 60.0.
	    double dUnits = 3600.0 * Math.pow(10, nLatLonDecPlaces);
	    double dShown = Math.signum(dBearing) * (Math.round(Math.abs(dBearing) * dUnits) + 0.25) / dUnits;
	    // Format 0 fills a, b and c. Formats 1 and 2 fill only c.
	    if (nBearingFormat==0) { //DMS
	    	CoordXYZ dmx = DecDegToDMS(dShown);
	    	tr.a = Integer.toString((int)dmx.x);
	    	tr.b = Integer.toString((int)dmx.y);
	    	tr.c = dcBearing.format(dmx.z);
	    	if (Math.abs((int)dmx.x)==0 && dBearing<0.0) tr.a = "-"+tr.a; //Having -0 can cause a problem 
	    }
	    else if (nBearingFormat==1) { //DM
	    	CoordXYZ dmx = DecDegToDMS(dShown);
	    	
	    	String sFormat = "00.";
	    	for (int n=0;n<nLatLonDecPlaces;n++) sFormat += "0";
	    	
	    	DecimalFormat dm = new DecimalFormat(sFormat);

	    	String ss = dm.format(dmx.z); //which incorporates seconds and decimal seconds
	    	
	    	// DM is packed into one string as degrees, a point, two-digit minutes, then seconds
	    	// with their own separator removed. 12.5 with 2 places gives "12.300000".
	    	ss = ss.replace(""+dcBearing.getDecimalFormatSymbols().getDecimalSeparator(), "");
	    	
	    	tr.c = Integer.toString((int)dmx.x)+ "." + String.format("%02d",(int)dmx.y) + ss;
	    	if (Math.abs((int)dmx.x)==0 && dBearing<0.0) tr.c = "-"+tr.c; //Having -0 can cause a problem 
	    }
	    else if (nBearingFormat==2) { //Decimal degrees
	    	tr.c = dcBearing.format(dBearing);
	    }
	    return tr;
	}
	
	public static double stringsToBearing(Activity act, int nBearingFormat, String s1, String s2, String s3, boolean bThrow) {
		int nDegree = 0, nMinute = 0; double dSeconds = 0.0;
		if (nBearingFormat==0) { //DMS
			try {
		    	nDegree = Integer.parseInt(s1);
		    	nMinute = Integer.parseInt(s2);
		    	dSeconds = MyParseDoubleLocale(s3);
		    	double d = DMStoDecDeg(nDegree,nMinute,dSeconds);
		    	// A lone "0" has no sign to keep. Only "-0..." text with a zero degree value is
		    	// negated here.
		    	if (Math.abs(nDegree)==0 && s1.length()>1 && s1.substring(0, 1).compareTo("-")==0) return -d;
		    	else return d;
			}
			catch (NumberFormatException e) {
				// With bThrow the caller handles the failure. Otherwise the user is shown a
				// message and 0.0 is returned.
				if (bThrow) throw e;
				else Toast.makeText(act, "Could not read number", Toast.LENGTH_LONG).show();
				return 0.0;
			}
	    }
	    else if (nBearingFormat==1) { //DM
    		// Reverses the packed DM form. After the point, the first two digits are minutes and
    		// the rest is seconds, with a point put back after the first two second digits.
    		// "12.3015" gives 12 deg 30 min 15 sec, and "12.3" gives 12 deg 30 min.
    		String [] arrs = s3.split("\\.");
	    	try {
	    		if (arrs.length>0 && arrs[0].length()>0) {
	    			nDegree = Integer.parseInt(arrs[0]);
	    			if (arrs.length>1) {
		    		String sMin = arrs[1] + "000"; // digits left out are trailing zeros
		    		nMinute = Integer.parseInt(sMin.length()<2 ? sMin : sMin.substring(0,2));
		    		String sSec = (sMin.length()<=2 ? "00" : sMin.substring(2));
		    		if (sSec.length()>2) {
		    			dSeconds = MyParseDoubleLocale(sSec.length()>=2?sSec.substring(0,2)+"."+sSec.substring(2):sSec);
		    		}
		    		else dSeconds = MyParseDoubleLocale(sSec);
		    		}
	    		}
			}
			catch (NumberFormatException e) {
				if (bThrow) throw e;
				else Toast.makeText(act, "Invalid bearing format", Toast.LENGTH_LONG).show();
			}
	    	// Whatever was read before any error is still used
	    	double d = DMStoDecDeg(nDegree,nMinute,dSeconds);
	    	if (Math.abs(nDegree)==0 && s3.length()>1 && s3.substring(0, 1).compareTo("-")==0) return -d;
	    	else return d;
	    }
	    else if (nBearingFormat==2) {
	    	try {
	    		return MyParseDoubleLocale(s3);
	    	}
	    	catch (NumberFormatException e) {
				if (bThrow) throw e;
	    		else Toast.makeText(act, "Could not read number", Toast.LENGTH_LONG).show();
	    		return 0.0;
	    	}
	    }
	    return 0.0;
	}
	
	public static double readBearing(Activity act, int nBearingFormat, String s) {
		  String s1 = "", s2 = "", s3 = "";
		  if (nBearingFormat==0) { //DMS
			  String [] arr = s.split(" ");
			  // DMS needs at least three space-separated parts. Otherwise the empty strings fail
			  // to parse and 0.0 is returned after a message.
			  if (arr.length >= 3) {
				  s1 = arr[0]; s2 = arr[1]; s3 = arr[2];
	    		}
	      }
	      else s3 = s; //DM or decimal degrees, read from a single string
	      
	      return stringsToBearing(act,nBearingFormat,s1,s2,s3,false);
	}
	
	public static boolean pointAlreadyExists(MySQLiteHelper fdb, int nJobID, int newPtNumber)
	{
	 List<SurveyPoint> pts = fdb.getAllPointsForJob(nJobID);
	 boolean bFound = false;
	 // Scans every point of the job, so the cost grows with the job size.
	 for (int i=0,n=pts.size();i<n;i++)
	 {
		 if (pts.get(i).getPointNumber()==newPtNumber) {
			 bFound = true;
			 break;
		 }
	 }
	 return bFound;
	}
	
	public static List<SurveyPoint> UpdateAllDerivedPoints(SurveyPoint spParent, boolean bChangeToEntered, List<SurveyPoint> ptlist)
	{
		int nParentPointID = spParent.getPointID();
		
		List<SurveyPoint> newlist = ptlist;
		for (int i=0,n=newlist.size();i<n;i++)
		{
			SurveyPoint sp = newlist.get(i);
			if (sp.getPointID()==nParentPointID) continue;
			
			// Only points whose source is "DER" and whose source ID is this parent are touched.
			// Any other source or parent leaves the point as it is.
			if ( (sp.getSource().compareTo("DER")==0) && (sp.getSourcePointID() == nParentPointID) ) {
				// Converted points become "ENT" with no source. Their own derived points are not
				// visited and keep pointing at them.
				if (bChangeToEntered) {
					sp.setSource("ENT");
					sp.setSourcePointID(-1);
					sp.setBearing(0.0);
					sp.setDistance(0.0);
					newlist.set(i, sp);
				}
				else {
					// Recompute this point from its parent, then update its own derived points
					CoordXYZ xyz2 = Utils.CalculateTraverse3D(new CoordXYZ(spParent.getEasting(),spParent.getNorthing(),spParent.getElevation()),sp.getDistance(),sp.getBearing(),sp.getZenithAngle(),sp.getInstrumentHeight(),sp.getTargetHeight());
					sp.setEasting(xyz2.x);
					sp.setNorthing(xyz2.y);
					sp.setElevation(xyz2.z);
					newlist.set(i, sp);
					// The recomputed child then becomes the parent of its own derived points. This
					// recursion ends only if the source IDs form no cycle. The list passed in is
					// the one changed and returned.
					newlist = UpdateAllDerivedPoints(sp, bChangeToEntered, newlist);
				}
				
			}
		}
		return newlist;
	}
	
	public static int max(int n1, int n2) {
		// On a tie n2 is returned.
		if (n1 > n2) return n1;
		else return n2;
	}

	public static void RetrieveCoords(Activity activity, View v, MySQLiteHelper fdb, final int nJobID, final EditText ePageEasting, final EditText ePageNorthing) {
	PopupMenu popupMenu = new PopupMenu(activity, v);   

	final List<SurveyPoint> points = fdb.getAllPointsForJob(nJobID);

	for (int i=0,n=points.size();i<n;i++) {
	  // The menu item ID is the list index, which the click handler uses to find the point again.
	  popupMenu.getMenu().add(0, i, 0, Integer.toString(points.get(i).getPointNumber()));
	}
	popupMenu.show();
	popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item1) {
	          int nidx = item1.getItemId(); //point index
              ePageEasting.setText(Double.toString(points.get(nidx).getEasting()));
              ePageNorthing.setText(Double.toString(points.get(nidx).getNorthing()));
			
			return true;
		}});
	popupMenu.show();
}
	
	public static void StoreCoords(final Activity finalAct, final MySQLiteHelper fdb, final int nJobID, final EditText ePageEasting, final EditText ePageNorthing) {
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(finalAct.getApplicationContext());
		boolean bNorthingsFirst = sharedPref.getBoolean("NorthingsBeforeEastings",false);

		final LayoutInflater li = LayoutInflater.from(finalAct);
		final View myView2;
		if (bNorthingsFirst) myView2 = li.inflate(R.layout.enter_point_ne, null);
		else myView2 = li.inflate(R.layout.enter_point_en, null);
			final EditText ptName = (EditText)myView2.findViewById(R.id.editTextName);
			final EditText ptE = (EditText)myView2.findViewById(R.id.editTextEasting);
			final EditText ptN = (EditText)myView2.findViewById(R.id.editTextNorthing);
			final EditText ptZ = (EditText)myView2.findViewById(R.id.editTextElevation);
			final EditText ptDc = (EditText)myView2.findViewById(R.id.editTextDescription);
		
			ptE.setText(ePageEasting.getText().toString());
			ptN.setText(ePageNorthing.getText().toString());
			ptZ.setText("0");

		ptName.setText( Integer.toString(fdb.getNextDefaultPointNumberForJob(nJobID)));

		new AlertDialog.Builder(finalAct)
		.setTitle("Enter point name and coordinates")
		.setView(myView2)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {

		  @Override
		  public void onClick(DialogInterface d, int id) {
			try {
			  int nPtNum = Integer.parseInt(ptName.getText().toString());
			  // The duplicate check runs before the coordinates are parsed. On a clash nothing is
			  // stored.
			  if (pointAlreadyExists(fdb,nJobID,nPtNum)) {
				  new AlertDialog.Builder(finalAct)
				  .setTitle("Point number " + Integer.toString(nPtNum) + " already exists!")
				  .setPositiveButton("OK",null)
				  .show();
				  return;
			  }
			  // If any of the three fields fails to parse, no point is added and the user is told.
			  double dE = MyParseDoubleLocale(ptE.getText().toString());
			  double dN = MyParseDoubleLocale(ptN.getText().toString());
			  double dZ = MyParseDoubleLocale(ptZ.getText().toString());

		      SurveyPoint sp = new SurveyPoint();
		      sp.setJobID(nJobID);
			  sp.setPointNumber(nPtNum);
			  sp.setSource("ENT");
			  sp.setEasting(dE);
			  sp.setNorthing(dN);
			  sp.setElevation(dZ);
			  sp.setDescription(ptDc.getText().toString());
			  sp.setSourcePointID(-1);
			  sp.setBearing(0.0);
			  sp.setDistance(0.0);

		      fdb.addPoint(sp);
			}
			catch (NumberFormatException e2) {
				Toast.makeText(finalAct, "Invalid number", Toast.LENGTH_LONG).show();
			}
		  }
		})
		.setNegativeButton("Cancel", null)
        .create().show();
}
	
	
	public static double normalizeBearing(double dBrn)
	{
	    // Only one 360 is added or removed, so input must lie in [-360, 720) to come back within
	    // [0, 360).
	    if (dBrn >= 360.0) dBrn -= 360.0;
	    else if (dBrn < 0.0) dBrn += 360.0;
	    return dBrn;
	}

}
