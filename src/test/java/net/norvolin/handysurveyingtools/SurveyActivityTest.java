/*
 * Tests the survey screen, where points are shot from a station by bearing and distance and stored
 * as derived points of the current job. setUp creates an empty job through ToolScreens and keeps
 * its database helper and id. Each test then starts the activity and drives it through its add,
 * compute, edit, delete and menu handlers. The helpers type into the screen or into the latest
 * alert dialog, and every dialog confirmation is followed by a main-looper idle so its results
 * reach the database before the assertions read them back.
 */
package net.norvolin.handysurveyingtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.norvolin.handysurveyingtools.ToolScreens.prefs;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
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
public class SurveyActivityTest {
    private SurveyActivity a;
    private MySQLiteHelper db;
    private int job;

    @Before
    public void setUp() {
        db = ToolScreens.job();
        // The job id is read back from the preference ToolScreens.job() wrote; -1 would mean none
        // was stored.
        job = (int) prefs().getLong("CurrentJobID", -1);
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private void start() {
        a = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        idle();
    }

    private void type(int id, String s) { ((EditText) a.findViewById(id)).setText(s); }

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    private static void dlgType(int id, String s) { ((EditText) dialog().findViewById(id)).setText(s); }

    private static void ok() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(); }

    private void click(int id) { a.findViewById(id).performClick(); idle(); }

    /**
     * Opens the add-point dialog and fills only the coordinates, so the point number stays
     * whatever the dialog offers. The expression "" + e turns 1000 into "1000.0".
     */
    private void add(double e, double n, double z) {
        a.onAdd(null);
        dlgType(R.id.editTextEasting, "" + e);
        dlgType(R.id.editTextNorthing, "" + n);
        dlgType(R.id.editTextElevation, "" + z);
        ok();
    }

    /** Types a bearing (DD.MMSS) and distance, computes and stores the target offered. */
    private void shoot(String bearing, String dist) {
        type(R.id.editTextBearingSec, bearing);
        type(R.id.editTextDistance, dist);
        a.Compute(null);
        // Compute opens a dialog offering the new point; confirming it stores the point.
        ok();
    }

    private SurveyPoint pt(int number) { return db.getPointByNumber(job, number); }

    /**
     * Compares each coordinate to within 0.001.
     */
    private static void assertAt(SurveyPoint p, double e, double n, double z) {
        assertEquals(e, p.getEasting(), 0.001);
        assertEquals(n, p.getNorthing(), 0.001);
        assertEquals(z, p.getElevation(), 0.001);
    }

    @Test
    public void compute2DStoresTargetAndNextMovesToIt() {
        start();
        add(1000, 1000, 5);
        // Bearing 90 and distance 100 from (1000, 1000) lands at (1100, 1000), keeping the
        // station's elevation of 5.
        shoot("90", "100");
        SurveyPoint p2 = pt(2);
        assertAt(p2, 1100, 1000, 5);
        assertEquals("DER", p2.getSource());
        assertEquals(pt(1).getPointID(), p2.getSourcePointID());

        // Next makes the stored target the new station, clears the observation fields and records
        // the target's id as the current point.
        a.onNext(null);
        idle();
        assertEquals("1100.0", text(R.id.editTextEasting1));
        assertEquals("", text(R.id.editTextDistance));
        assertEquals(p2.getPointID(), prefs().getLong("CurrentPointID", 0));
    }

    @Test
    public void backSightAngleRightStoresTheBearingItUsed() {
        start();
        add(1000, 1000, 0);
        add(1100, 1100, 0);
        click(R.id.checkBoxUseBackSightPoint);
        // Point 2 at (1100, 1100) is the station and point 1 the back sight, so the back bearing
        // is 225. Turning 90 right gives 315, and 100 at 315 moves -70.711 east and +70.711 north,
        // to (1029.289, 1170.711).
        shoot("90", "100");
        assertAt(pt(3), 1029.289, 1170.711, 0);

        // Re-saving the station updates its derived points. Point 3 stays put only if its stored
        // bearing is the whole-circle 315 rather than the 90 that was typed.
        a.onEdit(null); // the station, unchanged
        ok();
        assertAt(pt(3), 1029.289, 1170.711, 0);
    }

    @Test
    public void quadrantBearingStoresWholeCircleBearing() {
        start();
        add(1000, 1000, 0);
        click(R.id.checkBoxQuadrantBearings);
        ((Spinner) a.findViewById(R.id.spinnerQuadrant)).setSelection(1); // SE
        idle();
        // In the south-east quadrant, 30 becomes the whole-circle bearing 180 - 30 = 150. A
        // distance of 100 at 150 moves +50 east and -86.603 north.
        shoot("30", "100");
        assertAt(pt(2), 1050, 913.397, 0);
        assertEquals(150, pt(2).getBearing(), 1e-9);
    }

    @Test
    public void compute3DSlopeAndZenithThenStationEditKeepsTarget() {
        start();
        add(1000, 1000, 50);
        click(R.id.checkBox3D);
        type(R.id.editTextInstrumentHeight, "1.5");
        type(R.id.editTextTargetHeight, "2");
        type(R.id.editTextBearingSecZ, "80");
        // A slope distance of 100 at zenith angle 80 gives 98.481 horizontal and 17.365 vertical.
        // The elevation is 50 + 1.5 + 17.365 - 2 = 66.865.
        shoot("0", "100");
        assertAt(pt(2), 1000, 1098.481, 66.865);

        a.onEdit(null);
        // Moving the station 10 east moves its derived point 2 by the same amount, leaving its
        // northing and elevation unchanged.
        dlgType(R.id.editTextEasting, "1010");
        ok();
        assertAt(pt(2), 1010, 1098.481, 66.865);
        assertEquals("Point 1 and any derived points updated.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void compute3DHorizontalAndVerticalDistance() {
        start();
        add(1000, 1000, 10);
        click(R.id.checkBox3D);
        click(R.id.checkBoxHDVD);
        type(R.id.editTextInstrumentHeight, "0");
        type(R.id.editTextTargetHeight, "0");
        // In horizontal and vertical distance mode the 30 is horizontal and the 40 is the rise, so
        // point 2 lands at (1030, 1000) with elevation 10 + 40 = 50.
        type(R.id.editTextVerticalDistance, "40");
        shoot("90", "30");
        assertAt(pt(2), 1030, 1000, 50);

        // Re-saving the station must apply the stored distances the same way, leaving point 2
        // where it is.
        a.onEdit(null);
        ok();
        assertAt(pt(2), 1030, 1000, 50);
    }

    @Test
    public void addPointRejectsADuplicateNumber() {
        start();
        add(1000, 2000, 3);
        assertEquals("Survey: 1 points", a.getTitle().toString());
        assertEquals("1000.0", text(R.id.editTextEasting1));
        assertEquals("ENT", pt(1).getSource());

        a.onAdd(null);
        // The name field holds the point number. Reusing 1 brings up an error dialog and nothing
        // is stored.
        dlgType(R.id.editTextName, "1");
        dlgType(R.id.editTextEasting, "5");
        dlgType(R.id.editTextNorthing, "5");
        ok();
        assertEquals("Point number 1 already exists!", shadowOf(dialog()).getTitle().toString());
        assertEquals(1, db.getAllPointsForJob(job).size());
    }

    @Test
    public void deletingAStationMakesItsShotsEnteredPointsThatCanBeEdited() {
        start();
        add(1000, 1000, 0);
        shoot("90", "100");
        // The station is still the current point, because Next was not pressed after the shot.
        a.onDelete(null); // the station
        ok();
        SurveyPoint p2 = pt(2);
        assertNull(pt(1));
        // The shot survives as an entered point whose source is -1.
        assertEquals("ENT", p2.getSource());
        assertEquals(-1, p2.getSourcePointID());

        a.onEdit(null); // point 2, the one left
        dlgType(R.id.editTextDescription, "kerb");
        ok();
        assertEquals("Point 2 and any derived points updated.", ShadowToast.getTextOfLatestToast());
        assertEquals("kerb", pt(2).getDescription());
        // Editing only the description leaves the position unchanged.
        assertAt(pt(2), 1100, 1000, 0);
    }

    @Test
    public void plotOpensTheMap() {
        start();
        add(1, 2, 0);
        // Menu item id 1 opens the map screen.
        a.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(MapActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void areaAndPerimeter() {
        start();
        add(0, 0, 0);
        add(100, 0, 0);
        add(100, 100, 0);
        add(0, 100, 0);
        a.onOptionsItemSelected(new RoboMenuItem(2));
        // The four corners of a 100 by 100 square give an area of 10000. The expected perimeter of
        // 300 is the sum of the three legs between consecutive points, with no leg from the last
        // point back to the first.
        assertEquals("Area = 10000.000\nPerimeter = 300.000", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void misclosureLastToFirst() {
        start();
        add(1000, 2000, 0);
        add(1100, 2000, 0);
        // Point 3 minus point 1 is +0.3 east and -0.4 north, so the misclosure distance is
        // sqrt(0.09 + 0.16) = 0.5.
        add(1000.3, 1999.6, 0);
        a.onOptionsItemSelected(new RoboMenuItem(3));
        assertEquals("Misclosure from 3 to 1", shadowOf(dialog()).getTitle().toString());
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith(
                "\nDistance = 0.500\nMisclosure in Easting = 0.300\nMisclosure in Northing = -0.400"));
    }

    @Test
    public void bowditchClosesA3DTraverseAndStationEditsKeepTheResult() {
        start();
        add(1000, 1000, 100);
        click(R.id.checkBox3D);
        type(R.id.editTextInstrumentHeight, "0");
        type(R.id.editTextTargetHeight, "0");
        // Each leg is a slope distance at zenith 80, which is 98.481 horizontal per 100. The 100.3
        // leg runs 98.776 west, leaving the loop open by 0.295 in easting.
        String[][] legs = {{"90", "100"}, {"180", "100"}, {"270", "100.3"}, {"0", "100"}};
        for (String[] leg : legs) {
            type(R.id.editTextBearingSecZ, "80");
            shoot(leg[0], leg[1]);
            // Next after each shot makes the new point the station for the following leg.
            a.onNext(null);
            idle();
        }
        // Before adjustment the last point's easting is 1000 + 98.481 - 98.776 = 999.705.
        assertEquals(999.705, pt(5).getEasting(), 0.001);

        // Menu item 4 asks for confirmation, then distributes the misclosure so the last point
        // closes on the first.
        a.onOptionsItemSelected(new RoboMenuItem(4));
        ok();
        assertEquals("Misclosure adjustment complete", ShadowToast.getTextOfLatestToast());
        assertEquals(1000, pt(5).getEasting(), 0.001);
        assertEquals(1000, pt(5).getNorthing(), 0.001);
        SurveyPoint p3 = pt(3);

        ((Spinner) a.findViewById(R.id.spinnerPoint)).setSelection(0);
        idle();
        // Re-saving point 1 unchanged must not recompute its derived points from their stored
        // shots, which would undo the adjustment.
        a.onEdit(null); // point 1, unchanged
        ok();
        assertEquals(p3.getEasting(), pt(3).getEasting(), 0.001);
        assertEquals(p3.getNorthing(), pt(3).getNorthing(), 0.001);
    }

    @Test
    public void deleteAllPoints() {
        start();
        add(1, 2, 0);
        add(3, 4, 0);
        // Menu item 5 asks for confirmation before deleting the job's points. Afterwards the title
        // drops the point count and the station fields are cleared.
        a.onOptionsItemSelected(new RoboMenuItem(5));
        ok();
        assertEquals(0, db.getAllPointsForJob(job).size());
        assertEquals("Survey", a.getTitle().toString());
        assertEquals("", text(R.id.editTextEasting1));
    }

    @Test
    public void autoComputeWhenAnOutputFieldGetsFocus() {
        // commit writes the preference synchronously, so the activity sees it when it starts.
        prefs().edit().putBoolean("AutoCompute", true).commit();
        start();
        add(1000, 1000, 0);
        type(R.id.editTextBearingSec, "180");
        type(R.id.editTextDistance, "10");
        // Focusing the target northing triggers a compute without pressing Compute: 10 at bearing
        // 180 from northing 1000 gives 990.
        a.findViewById(R.id.editTextNorthing2).requestFocus();
        assertEquals("990.000", ((EditText) dialog().findViewById(R.id.editTextNorthing)).getText().toString());
        ok();
        assertAt(pt(2), 1000, 990, 0);
    }
}
