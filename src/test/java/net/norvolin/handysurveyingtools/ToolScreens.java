/*
 * Static helpers shared by the tool screen tests, all working on the Robolectric application. They
 * set and read text fields, read and set the plain-text clipboard, write preferences, and seed the
 * database. job() returns the database helper so a test can read back what a screen stored. It
 * also leaves the new job as the current one in preferences, where the screen under test picks it
 * up.
 */
package net.norvolin.handysurveyingtools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** Small helpers the tool screen tests share: fill and read fields, clipboard, prefs, a job with points. */
class ToolScreens {
    static void set(Activity a, int id, String s) { ((EditText) a.findViewById(id)).setText(s); }
    static String get(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    static String clip() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }
    static void setClip(String s) {
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", s));
    }
    static SharedPreferences prefs() { return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()); }
    /**
     * Stores the bearing format index that the screens read under BearingFormat.
     */
    static void format(int f) { prefs().edit().putInt("BearingFormat", f).commit(); }
    /** Creates a job as ToolsActivity does, makes it current and stores points {number, E, N, H}. */
    static MySQLiteHelper job(double[]... pts) {
        Context c = RuntimeEnvironment.getApplication();
        MySQLiteHelper db = new MySQLiteHelper(c);
        Job j = new Job();
        j.setName("Survey 1");
        j.setDescription("");
        long id = db.addJob(j);
        // The id is stored as a long; readers cast it back to int.
        prefs().edit().putLong("CurrentJobID", id).commit();
        for (double[] p : pts) {
            SurveyPoint sp = new SurveyPoint();
            sp.setJobID((int) id);
            // Each array is {number, easting, northing, elevation}. The number is truncated to
            // int, and every point is stored as an entered point with no source (-1).
            sp.setPointNumber((int) p[0]);
            sp.setSource("ENT");
            sp.setEasting(p[1]);
            sp.setNorthing(p[2]);
            sp.setElevation(p[3]);
            sp.setSourcePointID(-1);
            db.addPoint(sp);
        }
        return db;
    }
    static void opened(Activity from, Class<?> c) {
        assertEquals(c.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }
    /** Picks item i of the latest popup menu, as a tap would. */
    static void pick(int i) {
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener directly with item i, without the menu being shown.
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().getItem(i));
    }
}
