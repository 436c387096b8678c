/*
 * Drives TraverseActivity under Robolectric by typing into its fields and calling its public
 * handlers directly, then reading back the computed point B. compute fills point A, the bearing
 * and the distance before calling Compute. assertB compares B's three fields as text, so expected
 * values carry the activity's three-decimal formatting. The 3D, HD/VD and from-same-point modes
 * are switched by clicking checkboxes, whose state is checked in the shared preferences. Points
 * stored through CopyCoords are read back from the job database that setUp obtains.
 */
package net.norvolin.handysurveyingtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static net.norvolin.handysurveyingtools.ToolScreens.prefs;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TraverseActivityTest {
    private TraverseActivity a;
    private MySQLiteHelper db;
    private int job;

    @Before
    public void setUp() {
        db = ToolScreens.job();
        // The job id comes from the same preferences the activity reads, so points stored by
        // CopyCoords can be looked up by number under that job; -1 is the fallback when no job is
        // set.
        job = (int) prefs().getLong("CurrentJobID", -1);
        a = Robolectric.buildActivity(TraverseActivity.class).setup().get();
    }

    /**
     * Runs tasks queued on the main looper so that dialogs, toasts and click effects finish before
     * the next assertion.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private void type(int id, String s) { ((EditText) a.findViewById(id)).setText(s); }

    private String text(int id) { return ((EditText) a.findViewById(id)).getText().toString(); }

    private void click(int id) { a.findViewById(id).performClick(); idle(); }

    /** Point A, bearing (DD.MMSS) and distance, then Compute. */
    private void compute(String e, String n, String bearing, String dist) {
        type(R.id.editTextEasting1, e);
        type(R.id.editTextNorthing1, n);
        type(R.id.editTextBearingSec, bearing);
        type(R.id.editTextDistance, dist);
        a.Compute(null);
    }

    private void assertB(String e, String n, String z) {
        assertEquals(e, text(R.id.editTextEasting2));
        assertEquals(n, text(R.id.editTextNorthing2));
        assertEquals(z, text(R.id.editTextHeight2));
    }

    @Test
    public void compute2DStoreBAndPasteItAsA() {
        compute("1000", "1000", "45", "100");
        // Worked example: bearing 45 and distance 100 add 100 × sin 45° ≈ 70.711 to both
        // coordinates, and the height stays empty in 2D mode.
        assertB("1070.711", "1070.711", "");

        a.CopyCoords(null);
        // Confirming the dialog stores B as point 1 of the current job, with elevation 0 and no
        // source point (-1).
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        SurveyPoint p = db.getPointByNumber(job, 1);
        assertEquals(1070.711, p.getEasting(), 1e-9);
        assertEquals(0, p.getElevation(), 0);
        assertEquals(-1, p.getSourcePointID());

        a.PasteCoords(a.findViewById(R.id.editTextEasting1));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup lists stored point numbers; choosing "1" fills A with that point, and its
        // stored elevation shows as "0.0".
        assertEquals("1", popup.getMenu().getItem(0).getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        assertEquals("1070.711", text(R.id.editTextEasting1));
        assertEquals("1070.711", text(R.id.editTextNorthing1));
        assertEquals("0.0", text(R.id.editTextHeight1));
    }

    @Test
    public void compute3DSlopeDistanceAndZenith() {
        click(R.id.checkBox3D);
        assertTrue(prefs().getBoolean("Traverse3D", false));
        type(R.id.editTextHeight1, "50");
        type(R.id.editTextInstrumentHeight, "1.5");
        type(R.id.editTextTargetHeight, "2");
        type(R.id.editTextBearingSecZ, "80");
        compute("1000", "1000", "0", "100");
        // Zenith 80 and slope distance 100 give horizontal 98.481 (100 × sin 80°) and vertical
        // 17.365 (100 × cos 80°), so the height is 50 + 1.5 + 17.365 − 2 = 66.865.
        assertB("1000.000", "1098.481", "66.865");

        // back in 2D, B takes A's height rather than keeping the 3D one
        click(R.id.checkBox3D);
        a.Compute(null);
        assertB("1000.000", "1100.000", "50");
    }

    @Test
    public void compute3DHorizontalAndVerticalDistance() {
        click(R.id.checkBox3D);
        click(R.id.checkBoxHDVD);
        type(R.id.editTextHeight1, "10");
        type(R.id.editTextInstrumentHeight, "0");
        type(R.id.editTextTargetHeight, "0");
        type(R.id.editTextVerticalDistance, "40");
        compute("1000", "1000", "90", "30");
        // With HD/VD on, 30 is the horizontal distance and 40 the rise, so B's height is 10 + 0 +
        // 40 − 0 = 50.
        assertB("1030.000", "1000.000", "50.000");

        type(R.id.editTextVerticalDistance, "");
        a.Compute(null);
        // An empty vertical distance is refused with a toast instead of giving a result.
        assertEquals("Could not read number", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextMovesAToBOrKeepsAWhenTraversingFromTheSamePoint() {
        compute("1000", "1000", "90", "10");
        // Next copies B's formatted coordinates into A and clears B and the distance, ready for
        // the next leg.
        a.onNext(null);
        assertEquals("1010.000", text(R.id.editTextEasting1));
        assertEquals("1000.000", text(R.id.editTextNorthing1));
        assertB("", "", "");
        assertEquals("", text(R.id.editTextDistance));

        click(R.id.checkBoxTraverseFromSamePoint);
        assertTrue(prefs().getBoolean("TraverseFromSamePoint", false));
        compute("1000", "1000", "90", "10");
        a.onNext(null);
        // With traverse-from-same-point on, A keeps its text as typed ("1000", not "1000.000").
        assertEquals("1000", text(R.id.editTextEasting1));
        assertB("", "", "");
    }
}
