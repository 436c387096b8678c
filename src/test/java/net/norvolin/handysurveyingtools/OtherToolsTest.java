/*
 * Tests the grid convergence and point scale factor screens. Each test fills degree-minute-second
 * or coordinate fields, calls Compute and compares the result fields, the CopyAll clipboard text
 * and the help dialog. The settings test shows that the k0 saved by
 * PointScaleFactorSettingsActivity in shared preferences is used by the next Compute on a screen
 * that is already open.
 */
package net.norvolin.handysurveyingtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.norvolin.handysurveyingtools.ToolScreens.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherToolsTest {
    static void dms(GridConvergenceActivity a, String lat, String lon) {
        // Each string must hold three space-separated parts, degrees, minutes and seconds, or the
        // indexing fails.
        String[] t = lat.split(" "), o = lon.split(" ");
        set(a, R.id.editTextLatDeg, t[0]); set(a, R.id.editTextLatMin, t[1]); set(a, R.id.editTextLatSec, t[2]);
        set(a, R.id.editTextLonDeg, o[0]); set(a, R.id.editTextLonMin, o[1]); set(a, R.id.editTextLonSec, o[2]);
    }
    /** Shows the help, checks it and follows "More help..." to a web page. */
    static void help(android.app.Activity a) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Help", shadowOf(d).getTitle().toString());
        // The help dialog's negative button is "More help...", and it must start an ACTION_VIEW
        // intent.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void menuOpensBothTools() {
        OtherToolsActivity a = Robolectric.buildActivity(OtherToolsActivity.class).setup().get();
        a.onGridConvergence(null);
        opened(a, GridConvergenceActivity.class);
        a.onPointScaleFactor(null);
        opened(a, PointScaleFactorActivity.class);
    }

    @Test
    public void gridConvergenceZoneMeridianCopyAndHelp() {
        GridConvergenceActivity a = Robolectric.buildActivity(GridConvergenceActivity.class).setup().get();
        // Longitude 151° 12' falls in zone floor((151.2 + 180) / 6) + 1 = 56, whose central
        // meridian is 6·56 − 183 = 153°.
        dms(a, "-33 30 0", "151 12 0");
        a.Compute(null);
        assertEquals("56", get(a, R.id.editTextZone));
        assertEquals("153.0", get(a, R.id.editTextCentralMeridian));
        assertEquals("-0 59 37.37003", get(a, R.id.editTextConvergenceDeg) + " " + get(a, R.id.editTextConvergenceMin) + " " + get(a, R.id.editTextConvergenceSec));
        a.CopyAll(a.findViewById(R.id.editTextZone));
        assertEquals("Lat=-33° 30' 0\"\nLon=151° 12' 0\"\nZone=56\nCentral meridian=153.0\nGrid convergence=-0° 59' 37.37003\"\n", clip());
        a.ShowHelp(null);
        help(a);
    }

    @Test
    public void gridConvergenceNeedsEveryField() {
        GridConvergenceActivity a = Robolectric.buildActivity(GridConvergenceActivity.class).setup().get();
        set(a, R.id.editTextLatDeg, "-33");
        // Only the latitude degrees are set, so the missing-field message comes first. A
        // fractional minute then fails the whole-number check.
        a.Compute(null);
        assertEquals("You must enter a value in every input field", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        dms(a, "-33 30.5 0", "151 12 0");
        a.Compute(null);
        assertEquals("Degrees and minutes must be whole numbers and seconds a number", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void pointScaleFactorPasteComputeCopyAndHelp() {
        PointScaleFactorActivity a = Robolectric.buildActivity(PointScaleFactorActivity.class).setup().get();
        // Clipboard text in "E, N, H" form fills the three inputs, as the CopyAll text later
        // confirms.
        setClip("600000, 6200000, 100");
        a.PasteCoords(null);
        View v = a.findViewById(R.id.editTextEasting);
        a.Compute(v);
        assertEquals("0.999723", get(a, R.id.editTextPointScaleFactor));
        assertEquals("0.99998429", get(a, R.id.editTextHeightFactor));
        // The combined factor is the product of the grid and height factors, 0.999723 × 0.99998429
        // ≈ 0.99970729, and the next field holds its reciprocal.
        assertEquals("0.99970729", get(a, R.id.editTextCombinedScaleFactor));
        assertEquals("1.00029279", get(a, R.id.editTextInverseCombinedScaleFactor));
        a.CopyAll(v);
        assertEquals("E=600000, N=6200000, H=100, GSF=0.999723, EF=0.99998429, CSF=0.99970729, 1/CSF=1.00029279", clip());
        a.ShowHelp(null);
        help(a);
    }

    @Test
    public void settingsOkCancelAndResetAreUsedByCompute() {
        PointScaleFactorActivity a = Robolectric.buildActivity(PointScaleFactorActivity.class).setup().get();
        a.ShowSettings(null);
        // opened checks the launch. The settings screen is then built on its own so the test can
        // drive it.
        opened(a, PointScaleFactorSettingsActivity.class);
        PointScaleFactorSettingsActivity s = Robolectric.buildActivity(PointScaleFactorSettingsActivity.class).setup().get();
        assertEquals("0.9996", get(s, R.id.editTextk0));
        set(s, R.id.editTextk0, "1");
        // OK saves the value and closes the screen, as isFinishing and the next Compute show.
        s.butOK(null);
        assertTrue(s.isFinishing());
        set(a, R.id.editTextEasting, "500000");
        set(a, R.id.editTextNorthing, "0");
        set(a, R.id.editTextHeight, "0");
        View v = a.findViewById(R.id.editTextEasting);
        // At easting 500000 the grid factor equals k0 itself, so it shows the saved "1".
        a.Compute(v);
        assertEquals("1", get(a, R.id.editTextPointScaleFactor));

        s = Robolectric.buildActivity(PointScaleFactorSettingsActivity.class).setup().get();
        set(s, R.id.editTextk0, "2");
        // Cancel discards the typed "2", and the preference keeps "1".
        s.butCancel(null);
        assertEquals("1", prefs().getString("k0", ""));
        s = Robolectric.buildActivity(PointScaleFactorSettingsActivity.class).setup().get();
        s.butReset(null);
        // Reset asks for confirmation. After OK, both the field and the factor used by the next
        // Compute return to 0.9996.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0.9996", get(s, R.id.editTextk0));
        a.Compute(v);
        assertEquals("0.9996", get(a, R.id.editTextPointScaleFactor));
    }

    @Test
    public void pointScaleFactorNeedsEveryInput() {
        PointScaleFactorActivity a = Robolectric.buildActivity(PointScaleFactorActivity.class).setup().get();
        set(a, R.id.editTextEasting, "600000");
        // Only the easting is set, so Compute reports the missing inputs with a toast.
        a.Compute(a.findViewById(R.id.editTextEasting));
        assertEquals("You must enter an easting, northing and height", ShadowToast.getTextOfLatestToast());
    }
}
