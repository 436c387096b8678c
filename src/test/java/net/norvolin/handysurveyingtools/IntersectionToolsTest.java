/*
 * Drives the five intersection screens under Robolectric. Each test fills the point and
 * observation fields, calls the button handler directly and reads the result fields back as text.
 * store() completes the dialog that CopyCoords opens, so tests that set up a job with job() can
 * then check the database. Each array passed to job() reads as number, easting, northing, height.
 */
package net.norvolin.handysurveyingtools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static net.norvolin.handysurveyingtools.ToolScreens.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntersectionToolsTest {
    /** Fills the point fields 1..n with {E, N} pairs. */
    static void points(Activity a, double... en) {
        // Four ids per axis cap the helper at four points, and the integer division drops an odd
        // trailing value.
        int[] e = {R.id.editTextEasting1, R.id.editTextEasting2, R.id.editTextEasting3, R.id.editTextEasting4};
        int[] n = {R.id.editTextNorthing1, R.id.editTextNorthing2, R.id.editTextNorthing3, R.id.editTextNorthing4};
        for (int i = 0; i < en.length / 2; i++) {
            set(a, e[i], Double.toString(en[2 * i]));
            set(a, n[i], Double.toString(en[2 * i + 1]));
        }
    }
    /**
     * Returns the fields' text as "E, N", so asserts see the screen's own rounding, such as
     * "50.000, 50.000".
     */
    static String pt(Activity a, int e, int n) { return get(a, e) + ", " + get(a, n); }

    /** Presses OK in the store dialog, with the point number given (null keeps the default). */
    static void store(String number) {
        // Uses the latest dialog, so it must be called right after the CopyCoords call that shows
        // it.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (number != null) ((EditText) d.findViewById(R.id.editTextName)).setText(number);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets work posted by the OK click run before the test reads the database or the next
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuOpensEachTool() {
        IntersectionToolsActivity a = Robolectric.buildActivity(IntersectionToolsActivity.class).setup().get();
        a.onIntersectionByBearings(null);
        opened(a, IntersectionByBearingsActivity.class);
        a.onIntersectionByDistances(null);
        opened(a, IntersectionByDistancesActivity.class);
        a.onIntersectionByBearinAndDistance(null);
        opened(a, IntersectionByBearingAndDistanceActivity.class);
        a.onIntersectionOfTwoLines(null);
        opened(a, IntersectionOfTwoLinesActivity.class);
        a.onIntersectionOfPerpendicularLines(null);
        opened(a, IntersectionOfPerpendicularLinesActivity.class);
    }

    @Test
    public void byBearingsAndStoredAsANewPoint() {
        // The job holds only point 7, so the stored point gets the default number 8.
        MySQLiteHelper db = job(new double[]{7, 1, 1, 0});
        IntersectionByBearingsActivity a = Robolectric.buildActivity(IntersectionByBearingsActivity.class).setup().get();
        points(a, 0, 0, 100, 0);
        set(a, R.id.editTextBearingSec1, "45");
        set(a, R.id.editTextBearingSec2, "315");
        // Bearing 45 from (0,0) runs along N = E, and bearing 315 from (100,0) runs along N = 100
        // − E; they meet at (50, 50).
        a.Compute(null);
        assertEquals("50.000, 50.000", pt(a, R.id.editTextEasting3, R.id.editTextNorthing3));
        a.CopyCoords(null);
        store(null);
        SurveyPoint p = db.getPointByNumber(a.mJobID, 8);
        assertEquals("50.0, 50.0", p.getEasting() + ", " + p.getNorthing());
    }

    @Test
    public void byBearingsInDecimalDegrees() {
        format(2);
        IntersectionByBearingsActivity a = Robolectric.buildActivity(IntersectionByBearingsActivity.class).setup().get();
        points(a, 0, 0, 100, 0);
        set(a, R.id.editTextBearingSec1, "26.56505");
        set(a, R.id.editTextBearingSec2, "333.43495");
        // 26.56505 is atan(50/100), the bearing from (0,0) to (50,100), and 333.43495 is 360 minus
        // it, the bearing from (100,0).
        a.Compute(null);
        assertEquals("50.000, 100.000", pt(a, R.id.editTextEasting3, R.id.editTextNorthing3));
    }

    @Test
    public void storingAnExistingNumberIsRefused() {
        MySQLiteHelper db = job(new double[]{1, 5, 5, 0});
        IntersectionOfTwoLinesActivity a = Robolectric.buildActivity(IntersectionOfTwoLinesActivity.class).setup().get();
        // The diagonals (0,0)-(10,10) and (0,10)-(10,0) cross at (5, 5). The job already holds
        // point 1, so storing under "1" is refused and nothing is added.
        points(a, 0, 0, 10, 10, 0, 10, 10, 0);
        a.Compute(null);
        assertEquals("5.000, 5.000", pt(a, R.id.editTextEasting5, R.id.editTextNorthing5));
        a.CopyCoords(null);
        store("1");
        assertEquals("Point number 1 already exists!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(1, db.getAllPointsForJob(a.mJobID).size());
    }

    @Test
    public void byDistancesGivesBothSolutionsAndPastesPoints() {
        job(new double[]{1, 0, 0, 0}, new double[]{2, 10, 0, 0});
        IntersectionByDistancesActivity a = Robolectric.buildActivity(IntersectionByDistancesActivity.class).setup().get();
        a.PasteCoords1(a.findViewById(R.id.editTextEasting1));
        // pick(0) and pick(1) choose points 1 and 2. Pasted text keeps the Double.toString form
        // "10.0" rather than three decimals.
        pick(0);
        a.PasteCoords2(a.findViewById(R.id.editTextEasting2));
        pick(1);
        assertEquals("10.0, 0.0", pt(a, R.id.editTextEasting2, R.id.editTextNorthing2));
        set(a, R.id.editTextDistance1, "6");
        set(a, R.id.editTextDistance2, "8");
        // E = (6² − 8² + 10²) / (2·10) = 3.6 and N = ±√(36 − 12.96) = ±4.8. CopyCoords2 then
        // stores the −4.8 solution as point 3.
        a.Compute(null);
        assertEquals("3.600, 4.800", pt(a, R.id.editTextEasting3, R.id.editTextNorthing3));
        assertEquals("3.600, -4.800", pt(a, R.id.editTextEasting4, R.id.editTextNorthing4));
        a.CopyCoords2(null);
        store(null);
        assertEquals(-4.8, new MySQLiteHelper(a).getPointByNumber(a.mJobID, 3).getNorthing(), 1e-9);
    }

    @Test
    public void byBearingAndDistanceInDmsGivesBothSolutions() {
        format(0);
        IntersectionByBearingAndDistanceActivity a = Robolectric.buildActivity(IntersectionByBearingAndDistanceActivity.class).setup().get();
        points(a, 0, 0, 3, 4);
        set(a, R.id.editTextBearingDeg, "0");
        set(a, R.id.editTextBearingMin, "0");
        set(a, R.id.editTextBearingSec, "0");
        set(a, R.id.editTextDistance, "5");
        // The bearing runs from point 1 and the distance from point 2. The line E = 0 meets the
        // circle of radius 5 about (3, 4) where (N − 4)² = 16, at N = 0 and N = 8.
        a.Compute(null);
        assertEquals("0.000, 0.000", pt(a, R.id.editTextEasting3, R.id.editTextNorthing3));
        assertEquals("0.000, 8.000", pt(a, R.id.editTextEasting4, R.id.editTextNorthing4));
    }

    @Test
    public void perpendicularFromPoint3OntoLine1To2() {
        IntersectionOfPerpendicularLinesActivity a = Robolectric.buildActivity(IntersectionOfPerpendicularLinesActivity.class).setup().get();
        points(a, 0, 0, 100, 0, 30, 40);
        a.Compute(null);
        assertEquals("30.000, 0.000", pt(a, R.id.editTextEasting4, R.id.editTextNorthing4));
        points(a, 10, 10, 40, 50, 50, 0);
        // The line has direction (30, 40) and length² 2500. (50,0) − (10,10) = (40, −10) gives t =
        // 800 / 2500 = 0.32, so the foot is (10 + 9.6, 10 + 12.8).
        a.Compute(null);
        assertEquals("19.600, 22.800", pt(a, R.id.editTextEasting4, R.id.editTextNorthing4));
    }

    @Test
    public void emptyFieldIsReported() {
        IntersectionOfPerpendicularLinesActivity a = Robolectric.buildActivity(IntersectionOfPerpendicularLinesActivity.class).setup().get();
        points(a, 0, 0, 100, 0);
        // Point 3 is left empty, so Compute reports it with a toast.
        a.Compute(null);
        assertEquals("Could not read number", ShadowToast.getTextOfLatestToast());
    }
}
