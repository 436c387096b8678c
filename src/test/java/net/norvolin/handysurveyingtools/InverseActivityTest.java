/*
 * Checks the inverse screen. From two points it fills the horizontal distance and bearing, and in
 * 3D mode also the zenith angle, slope and vertical distance. CopyDistBearing puts the bearing,
 * then the distance, on the clipboard.
 */
package net.norvolin.handysurveyingtools;

import static org.junit.Assert.assertEquals;
import static net.norvolin.handysurveyingtools.ToolScreens.*;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InverseActivityTest {
    @Test
    public void inverse2DShowsDistanceAndBearingAndCopiesThem() {
        InverseActivity a = Robolectric.buildActivity(InverseActivity.class).setup().get();
        set(a, R.id.editTextEasting1, "1000");
        set(a, R.id.editTextNorthing1, "2000");
        set(a, R.id.editTextEasting2, "1030");
        set(a, R.id.editTextNorthing2, "2040");
        // dE = 30 and dN = 40 give distance 50 and bearing 36.8699°. That is 36° 52' 11.6", so the
        // default format's degrees.minutes-seconds field reads 36.52116.
        a.Compute(null);
        assertEquals("50.000", get(a, R.id.editTextDistance));
        assertEquals("36.52116", get(a, R.id.editTextBearingSec));
        a.CopyDistBearing(a.findViewById(R.id.editTextDistance));
        assertEquals("36.52116, 50.000", clip());
    }

    @Test
    public void inverse3DInDmsAddsZenithSlopeAndHeight() {
        format(0);
        InverseActivity a = Robolectric.buildActivity(InverseActivity.class).setup().get();
        a.findViewById(R.id.checkBox3D).performClick();
        set(a, R.id.editTextEasting1, "0");
        set(a, R.id.editTextNorthing1, "0");
        set(a, R.id.editTextHeight1, "100");
        set(a, R.id.editTextEasting2, "3");
        set(a, R.id.editTextNorthing2, "0");
        set(a, R.id.editTextHeight2, "104");
        // dE = 3 and dH = 4 give horizontal 3, slope 5 and a zenith angle of atan(3/4) = 36° 52'
        // 11.6". The bearing is due east, 90°, as the clipboard text shows.
        a.Compute(null);
        assertEquals("3.000", get(a, R.id.editTextDistance));
        assertEquals("36 52 11.6", get(a, R.id.editTextBearingDegZ) + " " + get(a, R.id.editTextBearingMinZ) + " " + get(a, R.id.editTextBearingSecZ));
        assertEquals("5.000", get(a, R.id.editTextSlopeDistance));
        assertEquals("4.000", get(a, R.id.editTextVerticalDistance));
        a.CopyDistBearing(a.findViewById(R.id.editTextDistance));
        assertEquals("90° 0' 0.0\", 3.000", clip());
        // The 3D mode is kept for the next visit.
        a = Robolectric.buildActivity(InverseActivity.class).setup().get();
        assertEquals(true, ((CheckBox) a.findViewById(R.id.checkBox3D)).isChecked());
    }

    @Test
    public void pastesAPointOfTheCurrentJob() {
        job(new double[]{1, 10, 20, 5}, new double[]{2, 1030.5, 2040.25, 7.5});
        InverseActivity a = Robolectric.buildActivity(InverseActivity.class).setup().get();
        // pick(1) selects the job's second point, and its height is pasted along with easting and
        // northing.
        a.PasteCoords2(a.findViewById(R.id.editTextEasting2));
        pick(1);
        assertEquals("1030.5 2040.25 7.5", get(a, R.id.editTextEasting2) + " " + get(a, R.id.editTextNorthing2) + " " + get(a, R.id.editTextHeight2));
    }

    @Test
    public void emptyFieldIsReported() {
        InverseActivity a = Robolectric.buildActivity(InverseActivity.class).setup().get();
        set(a, R.id.editTextEasting1, "1000");
        // Only one field is filled, so Compute stops with a toast and leaves the distance field
        // blank.
        a.Compute(null);
        assertEquals("Could not read number", ShadowToast.getTextOfLatestToast());
        assertEquals("", get(a, R.id.editTextDistance));
    }
}
