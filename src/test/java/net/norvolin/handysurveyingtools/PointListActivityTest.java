/*
 * Tests the points list screen on a fresh current job from ToolScreens.job(). Points are added
 * through the options-menu dialog or made on the survey screen. The tests check the row texts, the
 * title count and the database after edits and deletes. Options items 1, 2 and 3 add a point,
 * delete the ticked points and delete all points, each confirmed by the dialog's OK.
 */
package net.norvolin.handysurveyingtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static net.norvolin.handysurveyingtools.ToolScreens.prefs;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PointListActivityTest {
    private PointListActivity a;
    private MySQLiteHelper db;
    private int job;

    @Before
    public void setUp() {
        db = ToolScreens.job();
        // The current job id is stored as a long preference; -1 is only the fallback used when the
        // key is absent.
        job = (int) prefs().getLong("CurrentJobID", -1);
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    private static void dlgType(int id, String s) { ((EditText) dialog().findViewById(id)).setText(s); }

    /**
     * Clicks OK, then idles so the dialog's posted work finishes before the next read.
     */
    private static void ok() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(); }

    private void start() { a = Robolectric.buildActivity(PointListActivity.class).setup().get(); }

    private void menu(int id) { a.onOptionsItemSelected(new RoboMenuItem(id)); }

    private void add(String e, String n, String z, String desc) {
        menu(1);
        dlgType(R.id.editTextEasting, e);
        dlgType(R.id.editTextNorthing, n);
        dlgType(R.id.editTextElevation, z);
        dlgType(R.id.editTextDescription, desc);
        ok();
    }

    /**
     * m_ListControls holds one TextView row per point, in list order.
     */
    private String row(int i) { return ((TextView) a.m_ListControls.get(i)).getText().toString(); }

    private SurveyPoint pt(int number) { return db.getPointByNumber(job, number); }

    /** Point 1 at (1000, 1000) on the survey screen, and point 2 shot from it: bearing 90, 100. */
    private void surveyStationAndShot() {
        SurveyActivity s = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        idle();
        s.onAdd(null);
        dlgType(R.id.editTextEasting, "1000");
        dlgType(R.id.editTextNorthing, "1000");
        ok();
        ((EditText) s.findViewById(R.id.editTextBearingSec)).setText("90");
        ((EditText) s.findViewById(R.id.editTextDistance)).setText("100");
        // Bearing 90 and distance 100 from station (1000, 1000) give (1100, 1000). The second ok()
        // stores it as point 2, with point 1 as its source.
        s.Compute(null);
        ok();
    }

    @Test
    public void rowsWithElevationsAndDescriptions() {
        prefs().edit().putBoolean("ShowElevationsOnPointList", true).putBoolean("ShowDescriptionsOnPointList", true).commit();
        start();
        add("1000", "2000", "12.5", "peg");
        // An empty description leaves no trailing separator on the row.
        add("1010", "2000.25", "0", "");
        assertEquals("Points List: 2 points", a.getTitle().toString());
        assertEquals("1: 1000.000, 2000.000, 12.500, peg", row(0));
        assertEquals("2: 1010.000, 2000.250, 0.000", row(1));
    }

    @Test
    public void editRecomputesDerivedPoints() {
        surveyStationAndShot();
        start();
        // Moving the station to E 1010 moves its shot with it: 1010 + 100 = 1110.
        a.m_ListControls.get(0).performClick(); // the station
        dlgType(R.id.editTextEasting, "1010");
        ok();
        assertEquals("Point 1 and any derived points updated.", ShadowToast.getTextOfLatestToast());
        assertEquals("2: 1110.000, 1000.000", row(1));

        a.m_ListControls.get(1).performClick(); // the shot
        // The shot's edit dialog shows its observation, and halving the distance gives 1010 + 50 =
        // 1060.
        assertEquals("100.000", ((EditText) dialog().findViewById(R.id.editTextDistance)).getText().toString());
        dlgType(R.id.editTextDistance, "50");
        ok();
        assertEquals(1060, pt(2).getEasting(), 1e-9);
        assertEquals("2: 1060.000, 1000.000", row(1));
    }

    @Test
    public void longClickDeletesOnePoint() {
        surveyStationAndShot();
        start();
        // Deleting the station keeps its shot but marks it as entered, "ENT", with source point id
        // -1.
        a.m_ListControls.get(0).performLongClick();
        assertEquals("Delete Point 1 ?", shadowOf(dialog()).getTitle().toString());
        ok();
        assertNull(pt(1));
        assertEquals("ENT", pt(2).getSource());
        assertEquals(-1, pt(2).getSourcePointID());
        assertEquals(1, a.m_ListControls.size());
    }

    @Test
    public void deleteTickedPoints() {
        start();
        add("1", "1", "0", "");
        add("2", "2", "0", "");
        add("3", "3", "0", "");
        // Ticking rows 1 and 3 leaves only point 2 after menu item 2 and its OK.
        a.m_ListCheckboxes.get(0).performClick();
        a.m_ListCheckboxes.get(2).performClick();
        menu(2);
        ok();
        assertEquals(1, db.getAllPointsForJob(job).size());
        assertEquals("2: 2.000, 2.000", row(0));
    }

    @Test
    public void deleteAllPoints() {
        start();
        add("1", "1", "0", "");
        add("2", "2", "0", "");
        // With no points left, the title drops the count.
        menu(3);
        ok();
        assertEquals(0, db.getAllPointsForJob(job).size());
        assertEquals(0, a.m_ListControls.size());
        assertEquals("Points List", a.getTitle().toString());
    }
}
