/*
 * Tests the launcher screen, which manages jobs and opens every other tool. Each test builds
 * ToolsActivity under Robolectric, finds buttons by their visible text, and answers the latest
 * alert dialog. It then reads toasts, the shared preferences and the files written to the app's
 * external files folder. The current job is held both in the CurrentJobID preference and in the
 * activity's mJobID and job spinner, and the tests cross-check these. Points are added straight
 * through the activity's database helper, so screens and exports see them without any dialog.
 */
package net.norvolin.handysurveyingtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import net.norvolin.customformulas.CustomFormulasActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToolsActivityTest {
    @Test
    public void launcherShowsDefaultJob() {
        // Built without start(), so no storage permission is granted, yet the default job is still
        // created and selected.
        ToolsActivity activity = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        Spinner spinner = activity.findViewById(R.id.spinnerJob);
        assertEquals("Survey 1", spinner.getSelectedItem().toString());
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static ToolsActivity start() {
        // Granting storage permission first lets file actions run at once instead of asking for
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ToolsActivity a = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        idle();
        return a;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The -99 fallback tells an unset preference apart from a stored id.
     */
    private static int currentJob() { return (int) prefs().getLong("CurrentJobID", -99); }

    /**
     * Searches depth-first for the first TextView whose text equals the label; buttons match
     * because they are TextViews. It returns null when nothing matches, and click then throws.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static void click(Activity a, String text) {
        find(a.findViewById(android.R.id.content), text).performClick();
        idle();
    }

    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    private static String title() { return shadowOf(dialog()).getTitle().toString(); }

    private static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    private static void type(int id, String text) { ((EditText) dialog().findViewById(id)).setText(text); }

    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /**
     * Every point gets elevation 10, bearing 90 and distance 5, which the export expectations
     * below rely on.
     */
    private static void point(ToolsActivity a, int num, double e, double n, String desc, String source, int sourceId) {
        SurveyPoint p = new SurveyPoint();
        p.setJobID(a.mJobID);
        p.setPointNumber(num);
        p.setEasting(e);
        p.setNorthing(n);
        p.setElevation(10);
        p.setDescription(desc);
        p.setSource(source);
        p.setSourcePointID(sourceId);
        p.setBearing(90);
        p.setDistance(5);
        a.db.addPoint(p);
    }

    private static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath())); }

    private static String job(Activity a) { return ((Spinner) a.findViewById(R.id.spinnerJob)).getSelectedItem().toString(); }

    @Test
    public void firstStartCreatesSurvey1AndWelcomesOnce() {
        ToolsActivity a = start();
        // A first start on an empty database creates Survey 1, makes it current and shows the
        // welcome dialog.
        assertEquals("Welcome to Handy Surveying!", title());
        List<Job> jobs = a.db.getAllJobs();
        assertEquals(1, jobs.size());
        assertEquals("Survey 1", jobs.get(0).getName());
        assertEquals(jobs.get(0).getJobID(), currentJob());

        // Preferences and the database persist within a test, so a second start finds the job. It
        // neither shows the welcome again nor adds a second job.
        ToolsActivity again = start();
        assertFalse(title().startsWith("Welcome"));
        assertEquals(1, again.db.getAllJobs().size());
        assertEquals("Survey 1", job(again));
    }

    @Test
    public void addJobRefusesEmptyAndExistingNamesThenSelectsNewJob() {
        ToolsActivity a = start();
        click(a, "Add job");
        // Pressing OK with an empty name shows an error dialog instead of adding the job.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("You must give the job a name", title());
        click(a, "Add job");
        type(R.id.editTextName, "Survey 1");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Job \"Survey 1\" already exists!", title());
        assertEquals(1, a.db.getAllJobs().size());

        click(a, "Add job");
        type(R.id.editTextName, "Road");
        type(R.id.editTextDescription, "Kerbs");
        press(AlertDialog.BUTTON_POSITIVE);
        List<Job> jobs = a.db.getAllJobs();
        assertEquals(2, jobs.size());
        // The new job is second in the list and becomes both the selected and the current job.
        assertEquals("Kerbs", jobs.get(1).getDescription());
        assertEquals("Road", job(a));
        assertEquals(jobs.get(1).getJobID(), currentJob());
    }

    @Test
    public void pickingJobInSpinnerStoresCurrentJobID() {
        ToolsActivity a = start();
        int first = currentJob();
        click(a, "Add job");
        type(R.id.editTextName, "Road");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(first != currentJob());
        ((Spinner) a.findViewById(R.id.spinnerJob)).setSelection(0);
        idle();
        // Selecting a spinner row updates both the stored CurrentJobID and the activity's mJobID.
        assertEquals(first, currentJob());
        assertEquals(first, a.mJobID);
    }

    @Test
    public void editJobRenamesCurrentJob() {
        ToolsActivity a = start();
        click(a, "Edit job");
        // The edit dialog opens filled with the current job's name.
        assertEquals("Survey 1", ((EditText) dialog().findViewById(R.id.editTextName)).getText().toString());
        type(R.id.editTextName, "Site A");
        type(R.id.editTextDescription, "North boundary");
        press(AlertDialog.BUTTON_POSITIVE);
        Job j = a.db.getJob(currentJob());
        assertEquals("Site A", j.getName());
        assertEquals("North boundary", j.getDescription());
        assertEquals("Site A", job(a));
    }

    @Test
    public void deleteJobSelectsRemainingJobAndRecreatesSurvey1WhenLast() {
        ToolsActivity a = start();
        int survey1 = currentJob();
        click(a, "Add job");
        type(R.id.editTextName, "Road");
        press(AlertDialog.BUTTON_POSITIVE);
        // Adds a point to Road, the current job, so the deletion below removes a job that holds
        // data.
        point(a, 1, 100, 200, "peg", "ENT", -1);
        click(a, "Delete job");
        assertEquals("Delete Job \"Road\" ?", title());
        // After confirming, the only job left, Survey 1, is selected again with its original id.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, a.db.getAllJobs().size());
        assertEquals("Survey 1", job(a));
        assertEquals(survey1, currentJob());

        click(a, "Delete job");
        // Deleting the last job recreates a job named Survey 1 and makes it current. Its id is
        // read afresh rather than compared with the deleted one.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Default job \"Survey 1\" re-created.", toast());
        List<Job> jobs = a.db.getAllJobs();
        assertEquals(1, jobs.size());
        assertEquals("Survey 1", jobs.get(0).getName());
        assertEquals(jobs.get(0).getJobID(), currentJob());
        assertEquals("Survey 1", job(a));
    }

    @Test
    public void exportWritesCsvAndTxtOnceFileAccessIsGrantedAndAsksBeforeOverwriting() throws Exception {
        ToolsActivity a = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        click(a, "Export");
        // The first export is refused with a toast and a permission request; the request is then
        // answered as granted.
        assertEquals("You have not granted the app permission to write files.", toast());
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Job j = a.db.getJob(a.mJobID);
        j.setDescription("Boundary");
        a.db.updatejob(j);
        point(a, 1, 100, 200, "peg, \"old\"", "ENT", -1);
        // Point 2 is derived from point 1, and its CSV row names the source by point number 1, not
        // by database id.
        point(a, 2, 105, 200, "fence", "DER", a.db.getPointByNumber(a.mJobID, 1).getPointID());
        click(a, "Export");
        // The export dialog proposes the job name with a .csv extension.
        assertEquals("Survey 1.csv", ((EditText) dialog().findViewById(R.id.editTextName)).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        File dir = a.getExternalFilesDir(null);
        // Each row holds the number, coordinates, quoted description, source number (-1 for none),
        // bearing and distance. The comma and quotes inside point 1's description do not appear in
        // its field, so each row keeps eight values.
        assertEquals("Point,Easting,Northing,Elevation,Description,SourcePoint,BearingFromSource,DistanceFromSource\n"
                + "1,100.0,200.0,10.0,\"peg  old\",-1,90.0,5.0\n"
                + "2,105.0,200.0,10.0,\"fence\",1,90.0,5.0\n", read(new File(dir, "Survey 1.csv")));
        // The .txt file beside the CSV carries the job name, created date and description.
        assertEquals("Job:Survey 1\nDate:" + j.getCreatedDate() + "\nDescription:\nBoundary\n", read(new File(dir, "Survey 1.txt")));

        point(a, 3, 110, 200, "", "ENT", -1);
        click(a, "Export");
        press(AlertDialog.BUTTON_POSITIVE);
        // Exporting to the same name again asks before overwriting.
        assertEquals("File already exists. Overwrite ?", title());
        press(AlertDialog.BUTTON_POSITIVE);
        // A header plus three point rows shows the old file was replaced rather than appended to,
        // since appending would give seven lines.
        assertEquals(4, read(new File(dir, "Survey 1.csv")).split("\n").length);
    }

    @Test
    public void importReadsCsvAndTxtIntoNewJobAndRefusesLoadedName() throws Exception {
        ToolsActivity a = start();
        click(a, "Import");
        // With no files in the folder, import only shows a toast.
        assertTrue(toast().startsWith("There are no files in "));

        File dir = a.getExternalFilesDir(null);
        try (FileWriter w = new FileWriter(new File(dir, "Lot 7.csv"))) {
            w.write("Point,Easting,Northing,Elevation,Description,SourcePoint,BearingFromSource,DistanceFromSource\n"
                    + "4,100.0,200.0,10.0,\"peg\",-1,0.0,0.0\n5,105.0,200.0,11.0,\"fence\",4,90.0,5.0\n");
        }
        try (FileWriter w = new FileWriter(new File(dir, "Lot 7.txt"))) {
            w.write("Job:Lot 7\nDate:1 May 2020 10:00:00\nDescription:\nCorner lot\n");
        }
        click(a, "Import");
        // Only the .csv file is listed; the .txt with the same base name supplies the job details.
        assertEquals("[Lot 7.csv]", java.util.Arrays.toString(shadowOf(dialog()).getItems()));
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertEquals("2 points imported.", toast());
        assertEquals("Lot 7", job(a));
        Job j = a.db.getJob(currentJob());
        // The created date and description come from the .txt file.
        assertEquals("1 May 2020 10:00:00", j.getCreatedDate());
        assertEquals("Corner lot", j.getDescription());
        SurveyPoint p4 = a.db.getPointByNumber(j.getJobID(), 4);
        SurveyPoint p5 = a.db.getPointByNumber(j.getJobID(), 5);
        assertEquals("peg", p4.getDescription());
        // A SourcePoint of -1 makes point 4 an entered point. Point 5's SourcePoint of 4 makes it
        // derived and is mapped to the id point 4 received in the new job.
        assertEquals("ENT", p4.getSource());
        assertEquals(105.0, p5.getEasting(), 0);
        assertEquals("DER", p5.getSource());
        assertEquals(p4.getPointID(), p5.getSourcePointID());

        click(a, "Import");
        shadowOf(dialog()).clickOnItem(0);
        idle();
        // A second import under the same name is refused, leaving two jobs.
        assertEquals("Sorry, but a job with that name is already loaded", toast());
        assertEquals(2, a.db.getAllJobs().size());
    }

    @Test
    public void emailWritesFilesAndSharesCsvThroughFileProvider() throws Exception {
        // FileProvider keeps the roots of the first test's files folder; each test has its own.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        ToolsActivity a = start();
        point(a, 1, 100, 200, "peg", "ENT", -1);
        // Menu item 0 writes Emailed.csv and Emailed.txt, then starts a chooser wrapped around a
        // send intent.
        a.onOptionsItemSelected(new RoboMenuItem(0));
        File dir = a.getExternalFilesDir(null);
        assertTrue(read(new File(dir, "Emailed.csv")).contains("1,100.0,200.0,10.0,\"peg\",-1"));
        assertTrue(read(new File(dir, "Emailed.txt")).startsWith("Job:Survey 1\n"));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a content URI served through FileProvider, not a file path.
        assertEquals("content", uri.getScheme());
        assertEquals("net.norvolin.handysurveying.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/Emailed.csv"));
    }

    /**
     * Opens the KML export dialog (menu item 1) and fills the origin's easting, northing and zone.
     * A hemisphere of 0 leaves both radio buttons unchecked, and a null file keeps the offered
     * name. Origin spinner index 1 selects point 2. Returns the latest toast after OK.
     */
    private static String kmlDialog(ToolsActivity a, String e, String n, String zone, int hemisphere, int units, String file) {
        a.onOptionsItemSelected(new RoboMenuItem(1));
        idle();
        type(R.id.editTextEasting, e);
        type(R.id.editTextNorthing, n);
        type(R.id.editTextZone, zone);
        if (hemisphere != 0) ((RadioButton) dialog().findViewById(hemisphere)).setChecked(true);
        if (file != null) type(R.id.editTextFilename, file);
        ((Spinner) dialog().findViewById(R.id.spinnerSurveyUnits)).setSelection(units);
        ((Spinner) dialog().findViewById(R.id.spinnerOriginPoint)).setSelection(1);
        idle();
        press(AlertDialog.BUTTON_POSITIVE);
        return toast();
    }

    /**
     * Short form using northing 5000000, zone 33 and unit index 1.
     */
    private static String kmlDialog(ToolsActivity a, String e, int hemisphere, String file) {
        return kmlDialog(a, e, "5000000", "33", hemisphere, 1, file);
    }

    /** Checks the longitude and latitude written for point 2, the origin. */
    private static void assertOrigin(ToolsActivity a, String file, double lon, double lat) throws Exception {
        String kml = read(new File(a.getExternalFilesDir(null), file));
        // Takes the first coordinates after point 2's name and compares longitude and latitude to
        // within 1e-7 degrees.
        String origin = kml.split("<name>2</name>")[1].split("<coordinates>")[1].split("</coordinates>")[0];
        assertEquals(lon, Double.parseDouble(origin.split(",")[0]), 1e-7);
        assertEquals(lat, Double.parseDouble(origin.split(",")[1]), 1e-7);
    }

    @Test
    public void exportToKmlShiftsPointsFromOriginInChosenUnits() throws Exception {
        ToolsActivity a = start();
        point(a, 1, 1000, 2000, "a<b", "ENT", -1);
        point(a, 2, 2000, 2000, "origin", "ENT", -1);
        assertEquals("Data written to Survey 1.kml", kmlDialog(a, "500000", R.id.radio_northern, null));
        String kml = read(new File(a.getExternalFilesDir(null), "Survey 1.kml"));
        // Point 1 is 1000 units west of the origin, and unit index 1 converts that to 304.8, that
        // is 0.3048 per unit.
        Coord shifted = CoordinateSystem.ConvertUTMtoLL(a, 33, false, 500000 - 304.8, 5000000);
        // The description is XML-escaped, so a<b is written as a&lt;b.
        assertTrue(kml, kml.contains("<name>1</name><description>a&lt;b</description><Point><coordinates>"
                + shifted.x + "," + shifted.y + ",10.0</coordinates>"));
        // Easting 500000 lies on the zone's central meridian, which for UTM zone 33 is 6 × 33 −
        // 183 = 15 degrees east.
        assertOrigin(a, "Survey 1.kml", 15.0, 45.1534772);
    }

    @Test
    public void exportToKmlPlacesPointsOffTheCentralMeridianInBothHemispheres() throws Exception {
        ToolsActivity a = start();
        point(a, 1, 1200, 3400, "", "ENT", -1);
        point(a, 2, 1250, 3400, "", "ENT", -1);
        point(a, 3, 1200, 3650, "", "ENT", -1);
        assertEquals("Data written to north.kml",
                kmlDialog(a, "448251.795", "5411932.678", "31", R.id.radio_northern, 0, "north.kml"));
        assertOrigin(a, "north.kml", 2.2945, 48.8582);
        java.util.Locale locale = java.util.Locale.getDefault();
        // A locale that uses a decimal comma checks that reading and writing the numbers does not
        // depend on the default locale; the finally block restores the locale for later tests.
        java.util.Locale.setDefault(java.util.Locale.GERMANY); // decimal comma
        try {
            assertEquals("Data written to south.kml",
                    kmlDialog(a, "334786", "6252080", "56", R.id.radio_southern, 0, "south.kml"));
        } finally {
            java.util.Locale.setDefault(locale);
        }
        // In the southern hemisphere the latitude comes out negative.
        assertOrigin(a, "south.kml", 151.21402286, -33.85866392);
    }

    @Test
    public void exportToKmlRejectsBadNumberMissingHemisphereAndEmptyFilename() {
        ToolsActivity a = start();
        point(a, 1, 1000, 2000, "", "ENT", -1);
        point(a, 2, 2000, 2000, "", "ENT", -1);
        // "5oo" contains letters, so it is rejected as a number.
        assertEquals("Invalid number entered", kmlDialog(a, "5oo", R.id.radio_northern, null));
        assertEquals("You must choose a hemisphere", kmlDialog(a, "500000", 0, null));
        assertEquals("You must enter a filename", kmlDialog(a, "500000", R.id.radio_northern, ""));
        // None of the rejected attempts left a file in the folder.
        assertEquals(0, a.getExternalFilesDir(null).list().length);
    }

    @Test
    public void helpOpensBrowserAndAboutShowsVersionAndDataFolder() {
        ToolsActivity a = start();
        // Menu item 2 starts a view intent for the help page; item 3 shows the about dialog with
        // the version and data folder.
        a.onOptionsItemSelected(new RoboMenuItem(2));
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://www.vendor.example/HandySurveyingHelp/index.html", help.getDataString());
        a.onOptionsItemSelected(new RoboMenuItem(3));
        String about = shadowOf(dialog()).getMessage().toString();
        assertTrue(about, about.startsWith("Version 1.0\n"));
        assertTrue(about, about.contains("Data folder:\nAndroid\\data\\net.norvolin.handysurveying"));
    }

    @Test
    public void menuButtonOpensOverflowMenu() {
        ToolsActivity a = start();
        click(a, "Menu");
        // The toolbar is found through ToolsActivity's static getActionBar, called on the window's
        // decor view.
        Toolbar bar = (Toolbar) ToolsActivity.getActionBar(a.getWindow().getDecorView());
        assertTrue(bar.isOverflowMenuShowing());
    }

    @Test
    public void plotCalculatorAndToolButtonsOpenTheirScreens() {
        ToolsActivity a = start();
        click(a, "Plot");
        // With no points, Plot shows a toast and starts no activity.
        assertEquals("No points to plot", toast());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        point(a, 1, 100, 200, "", "ENT", -1);
        click(a, "Plot");
        assertEquals(MapActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        click(a, "Calculator");
        // Calculator opens as a dialog on this screen rather than as a separate activity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.buttonSin));

        Object[][] screens = {{"Points", PointListActivity.class}, {"Survey", SurveyActivity.class},
                {"Traverse", TraverseActivity.class}, {"Stakeout", StakeoutActivity.class},
                {"Inverse", InverseActivity.class}, {"Intersections", IntersectionToolsActivity.class},
                {"Curve solver", CurveSolverActivity.class}, {"Polar", PolarActivity.class},
                {"Bearing calculator", BearingCalculatorActivity.class}, {"Conversions", UnitsMainActivity.class},
                {"Custom formulas", CustomFormulasActivity.class}, {"Other tools", OtherToolsActivity.class},
                {"Preferences", PreferencesActivity.class}};
        // Each button label is clicked in turn. getNextStartedActivity consumes one started intent
        // per click, so each check sees only the screen its own button opened.
        for (Object[] s : screens) {
            click(a, (String) s[0]);
            assertEquals(((Class<?>) s[1]).getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
