/*
 * Exercises the stakeout screen. Each test stores a job with points through ToolScreens, fills the
 * station and target fields, runs Compute, and reads back the distance and bearing fields or the
 * toast shown. The shared helpers also set the bearing format preference and read the clipboard.
 */
package net.norvolin.handysurveyingtools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static net.norvolin.handysurveyingtools.ToolScreens.*;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StakeoutActivityTest {
    // Robolectric's Spinner.setSelection calls onItemSelected even with no items (a device does
    // not), so each test gives the job a point.
    static void fill(StakeoutActivity a, String e1, String n1, String e2, String n2) {
        set(a, R.id.editTextEasting1, e1);
        set(a, R.id.editTextNorthing1, n1);
        set(a, R.id.editTextEasting2, e2);
        set(a, R.id.editTextNorthing2, n2);
    }

    @Test
    public void distanceAndBearingInDecimalDegrees() {
        // Bearing format 2 shows the bearing in decimal degrees.
        format(2);
        job(new double[]{1, 0, 0, 0});
        StakeoutActivity a = Robolectric.buildActivity(StakeoutActivity.class).setup().get();
        // From (1000, 2000) to (1030, 2040) the offsets are 30 east and 40 north. The distance is
        // therefore 50, and the bearing atan(30/40) is about 36.87 degrees, shown to one decimal
        // as 36.9.
        fill(a, "1000", "2000", "1030", "2040");
        a.Compute(null);
        assertEquals("50.000", get(a, R.id.editTextDistance));
        assertEquals("36.9", get(a, R.id.editTextBearingSec));
        // Copying writes the bearing first, then the distance, separated by a comma and a space.
        a.CopyDistBearing(a.findViewById(R.id.editTextDistance));
        assertEquals("36.9, 50.000", clip());
    }

    @Test
    public void angleRightFromTheChosenBackSightPoint() {
        job(new double[]{1, 0, 0, 0}, new double[]{2, 0, -10, 0});
        StakeoutActivity a = Robolectric.buildActivity(StakeoutActivity.class).setup().get();
        // Ticking the back sight box shows the back sight row and relabels the angle field as
        // Angle Right.
        a.findViewById(R.id.checkBoxUseBackSightPoint).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tableRow4b).getVisibility());
        assertEquals("Angle Right", get(a, R.id.textView7));
        ((Spinner) a.findViewById(R.id.spinnerBackSightPoint)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Opens the paste popup for the first coordinate fields and picks its first item. The
        // expected distance of 10 to (10, 0) puts the station at point 1, (0, 0).
        a.PasteCoords1(a.findViewById(R.id.editTextEasting1));
        pick(0);
        set(a, R.id.editTextEasting2, "10");
        set(a, R.id.editTextNorthing2, "0");
        a.Compute(null);
        // Back sight due south (180), target due east (90): the angle right is 270.
        assertEquals("10.000", get(a, R.id.editTextDistance));
        assertEquals("270.00000", get(a, R.id.editTextBearingSec));
    }

    @Test
    public void emptyFieldIsReported() {
        job(new double[]{1, 0, 0, 0});
        StakeoutActivity a = Robolectric.buildActivity(StakeoutActivity.class).setup().get();
        // The station northing is left empty, so Compute stops with a toast instead of producing
        // results.
        fill(a, "1000", "", "1030", "2040");
        a.Compute(null);
        assertEquals("Could not read number", ShadowToast.getTextOfLatestToast());
    }
}
