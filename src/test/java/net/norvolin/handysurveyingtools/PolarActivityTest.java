/*
 * Checks the polar screen's conversions in both directions between angle-with-radius and X, Y. It
 * covers the default bearing mode and the math-angle mode, which is still set when the screen is
 * opened again.
 */
package net.norvolin.handysurveyingtools;

import static org.junit.Assert.assertEquals;
import static net.norvolin.handysurveyingtools.ToolScreens.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PolarActivityTest {
    @Test
    public void bearingAndRadiusToXYAndBack() {
        PolarActivity a = Robolectric.buildActivity(PolarActivity.class).setup().get();
        set(a, R.id.editTextAngleSec, "30");
        set(a, R.id.editTextRadius, "10");
        // As a bearing from the Y axis, 30° with radius 10 gives X = 10 sin 30° = 5 and Y = 10 cos
        // 30° = 8.660.
        a.onbuttonConvertForwards(null);
        assertEquals("5.000", get(a, R.id.editTextX));
        assertEquals("8.660", get(a, R.id.editTextY));
        // 51° 39' 59.976" is shown rounded to 51° 40' 00.0".
        set(a, R.id.editTextX, "43");
        set(a, R.id.editTextY, "34");
        // √(43² + 34²) = √3005 = 54.818, and atan(43/34) = 51.6667°.
        a.onbuttonConvertBackwards(null);
        assertEquals("54.818", get(a, R.id.editTextRadius));
        assertEquals("51.40000", get(a, R.id.editTextAngleSec));
    }

    @Test
    public void mathAngleInDmsIsKeptAndUsed() {
        format(0);
        PolarActivity a = Robolectric.buildActivity(PolarActivity.class).setup().get();
        a.findViewById(R.id.checkBoxMathAngle).performClick();
        set(a, R.id.editTextAngleDeg, "30");
        set(a, R.id.editTextAngleMin, "0");
        set(a, R.id.editTextAngleSec, "0");
        set(a, R.id.editTextRadius, "10");
        // Measured from the X axis, 30° gives X = 8.660 and Y = 5.000, the bearing results
        // swapped.
        a.onbuttonConvertForwards(null);
        assertEquals("8.660 5.000", get(a, R.id.editTextX) + " " + get(a, R.id.editTextY));
        a = Robolectric.buildActivity(PolarActivity.class).setup().get();
        set(a, R.id.editTextX, "0");
        set(a, R.id.editTextY, "-2");
        // The new screen is still in math-angle mode, so (0, −2) gives radius 2 and angle −90°.
        a.onbuttonConvertBackwards(null);
        assertEquals("2.000", get(a, R.id.editTextRadius));
        assertEquals("-90 0 0.0", get(a, R.id.editTextAngleDeg) + " " + get(a, R.id.editTextAngleMin) + " " + get(a, R.id.editTextAngleSec));
    }

    @Test
    public void emptyRadiusIsReported() {
        PolarActivity a = Robolectric.buildActivity(PolarActivity.class).setup().get();
        set(a, R.id.editTextAngleSec, "30");
        // Only the angle is filled, so the forward conversion reports the empty radius with a
        // toast.
        a.onbuttonConvertForwards(null);
        assertEquals("Could not read number", ShadowToast.getTextOfLatestToast());
    }
}
