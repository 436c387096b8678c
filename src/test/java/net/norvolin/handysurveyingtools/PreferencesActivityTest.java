/*
 * Drives the preferences screen under Robolectric as a user would, then checks what lands in the
 * default shared preferences and how other screens react to it. Parallel arrays pair each spinner
 * and checkbox id with its preference key, and each checkbox with its default, so one loop can set
 * or check every control. A main-looper idle after each step lets queued selection and click
 * callbacks run before anything is asserted.
 */
package net.norvolin.handysurveyingtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    /**
     * SPINNERS and SPINNER_KEYS are matched by index: the spinner at index i saves its selected
     * position as an int under key i.
     */
    private static final int[] SPINNERS = {R.id.spinnerEastNorthDecPlaces, R.id.spinnerHeightDecPlaces,
            R.id.spinnerAzimuthDecPlaces, R.id.spinnerBearingFormat};
    private static final String[] SPINNER_KEYS = {"EastNorthDecPlaces", "ElevationDecPlaces", "BearingDecPlaces", "BearingFormat"};
    /**
     * BOXES, BOX_KEYS and BOX_DEFAULTS must keep the same length and order. One click on a freshly
     * opened screen flips each box from its default, and that flipped value is what the tests
     * expect to find stored.
     */
    private static final int[] BOXES = {R.id.checkBoxNorthingsBeforeEastings, R.id.checkBoxShowElevations,
            R.id.checkBoxShowDescriptions, R.id.checkBoxUpdateDerivedPoints, R.id.checkBoxAutoCompute,
            R.id.checkBoxUseHapticFeedback, R.id.checkBoxDarkMode};
    private static final String[] BOX_KEYS = {"NorthingsBeforeEastings", "ShowElevationsOnPointList",
            "ShowDescriptionsOnPointList", "UpdateDerivedPoints", "AutoCompute", "UseHapticFeedback", "DarkMode"};
    private static final boolean[] BOX_DEFAULTS = {false, false, false, true, false, true, false};

    /**
     * Turning on the dark mode box changes AppCompat's default night mode. That static setting
     * outlives the test, so it is put back to day mode after each one.
     */
    @After
    public void dayMode() { AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO); }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a new PreferencesActivity and sets it up fully, then runs queued main-looper work so
     * its controls show the stored values.
     */
    private static PreferencesActivity open() {
        PreferencesActivity p = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        idle();
        return p;
    }

    /** Sets the spinners to the given positions and clicks the given checkboxes, as the user does. */
    private static void choose(int[] positions, int... boxes) {
        // Only the first positions.length spinners are set, so a shorter array leaves the rest as
        // they were. The idle before the clicks delivers the spinner selection callbacks.
        PreferencesActivity p = open();
        for (int i = 0; i < positions.length; i++) ((Spinner) p.findViewById(SPINNERS[i])).setSelection(positions[i]);
        idle();
        for (int box : boxes) {
            // Each click is followed by an idle so that box's listener has run before the next box
            // is clicked.
            p.findViewById(box).performClick();
            idle();
        }
    }

    @Test
    public void everyControlStoresItsKeyAndShowsItWhenReopened() {
        // One position per spinner, each checked below against the int saved under its key. Using
        // -1 as the read fallback makes a missing key fail the check.
        int[] positions = {5, 2, 4, 0};
        choose(positions, BOXES);
        for (int i = 0; i < SPINNERS.length; i++) assertEquals(SPINNER_KEYS[i], positions[i], prefs().getInt(SPINNER_KEYS[i], -1));
        // Every box was clicked once, so each stored value must be the inverse of its default; for
        // example, UpdateDerivedPoints goes from true to false.
        for (int i = 0; i < BOXES.length; i++) assertEquals(BOX_KEYS[i], !BOX_DEFAULTS[i], prefs().getBoolean(BOX_KEYS[i], BOX_DEFAULTS[i]));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // A second, newly built screen must load the stored values back into its controls.
        PreferencesActivity again = open();
        for (int i = 0; i < SPINNERS.length; i++) assertEquals(positions[i], ((Spinner) again.findViewById(SPINNERS[i])).getSelectedItemPosition());
        for (int i = 0; i < BOXES.length; i++) assertEquals(BOX_KEYS[i], !BOX_DEFAULTS[i], ((CheckBox) again.findViewById(BOXES[i])).isChecked());
    }

    /**
     * Collects view ids depth-first, each parent before its children, so an id's index in the list
     * reflects its order in the layout.
     */
    private static List<Integer> ids(View v, List<Integer> out) {
        out.add(v.getId());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) ids(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    @Test
    public void screensFollowTheChosenPreferences() {
        // Sets East/North decimal places to position 2 and height to position 1. It also turns on
        // northing-first order, elevations, descriptions and dark mode.
        choose(new int[]{2, 1}, R.id.checkBoxNorthingsBeforeEastings, R.id.checkBoxShowElevations, R.id.checkBoxShowDescriptions, R.id.checkBoxDarkMode);
        // Night mode is reset by hand here, so the night configuration checked below can only come
        // from ToolsActivity applying the stored dark mode preference when it starts.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        idle();
        assertEquals(Configuration.UI_MODE_NIGHT_YES, tools.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // A point stored in the current job, so the point list has exactly one row to format.
        SurveyPoint p = new SurveyPoint();
        p.setJobID(tools.mJobID);
        p.setPointNumber(1);
        p.setEasting(100);
        p.setNorthing(200);
        p.setElevation(10);
        p.setDescription("peg");
        p.setSource("ENT");
        tools.db.addPoint(p);

        PointListActivity list = Robolectric.buildActivity(PointListActivity.class).setup().get();
        // With these choices the row shows northing before easting, each with two decimals, then
        // elevation with one decimal, then the description.
        assertEquals("1: 200.00, 100.00, 10.0, peg", ((TextView) list.m_ListControls.get(0)).getText().toString());

        InverseActivity inverse = Robolectric.buildActivity(InverseActivity.class).setup().get();
        // With northing-first order on, the inverse screen's first northing field comes before its
        // first easting field in the view tree.
        List<Integer> order = ids(inverse.findViewById(android.R.id.content), new ArrayList<Integer>());
        assertTrue(order.indexOf(R.id.editTextNorthing1) < order.indexOf(R.id.editTextEasting1));
    }
}
