/*
 * Checks the bearing calculator's add, subtract, average and back-bearing actions on bearings A
 * and B with result C, along with clipboard paste and copy and the error toast. Values are written
 * into fields and read back through the ToolScreens helpers, and format(0) is set before the
 * activity is built in the tests that use it.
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
public class BearingCalculatorActivityTest {
    /**
     * Joins C's degree, minute and second fields with single spaces.
     */
    static String c(BearingCalculatorActivity a) {
        return get(a, R.id.editTextBearingDegC) + " " + get(a, R.id.editTextBearingMinC) + " " + get(a, R.id.editTextBearingSecC);
    }

    @Test
    public void addSubtractAverageAndBackBearingInDdMmss() {
        BearingCalculatorActivity a = Robolectric.buildActivity(BearingCalculatorActivity.class).setup().get();
        // DD.MMSS: 10.3 is 10° 30', 20.1505 is 20° 15' 05"
        set(a, R.id.editTextBearingSecA, "10.3");
        set(a, R.id.editTextBearingSecB, "20.1505");
        a.onAdd(null);
        // 10° 30′ + 20° 15′ 05″ = 30° 45′ 05″.
        assertEquals("30.45050", get(a, R.id.editTextBearingSecC));
        a.onSubtract(null);
        // 10° 30′ − 20° 15′ 05″ = −9° 45′ 05″.
        assertEquals("-9.45050", get(a, R.id.editTextBearingSecC));
        a.onAverage(null);
        // Half of 30° 45′ 05″ is 15° 22′ 32.5″, with the 32.5 seconds written as 325.
        assertEquals("15.22325", get(a, R.id.editTextBearingSecC));
        a.onBackBearing(null);
        // The back bearing of A is 10° 30′ + 180° = 190° 30′, and B is emptied.
        assertEquals("190.30000", get(a, R.id.editTextBearingSecC));
        assertEquals("", get(a, R.id.editTextBearingSecB));
    }

    @Test
    public void pastesAAndBAndCopiesCInDms() {
        format(0);
        BearingCalculatorActivity a = Robolectric.buildActivity(BearingCalculatorActivity.class).setup().get();
        setClip("120 20 0");
        a.onPasteA(null);
        setClip("45 10 0");
        a.onPasteB(null);
        a.onSubtract(null);
        // 120° 20′ − 45° 10′ = 75° 10′, with the seconds shown as 0.0.
        assertEquals("75 10 0.0", c(a));
        a.onCopy(a.findViewById(R.id.editTextBearingSecC));
        assertEquals("75 10 0.0", clip());
    }

    @Test
    public void unreadableBearingIsReported() {
        format(0);
        BearingCalculatorActivity a = Robolectric.buildActivity(BearingCalculatorActivity.class).setup().get();
        set(a, R.id.editTextBearingDegA, "12");
        a.onBackBearing(null);
        // With only A's degrees filled, the back bearing is refused with a toast.
        assertEquals("Could not read Bearing A", ShadowToast.getTextOfLatestToast());
    }
}
