/*
 * Exercises the units converter end to end under Robolectric: UnitsMainActivity is built, a
 * category button is clicked, and the Intent it starts is used to build UnitsConvertActivity.
 * Buttons are found by their visible text through a recursive search of the window's view tree,
 * and a match index picks between the From and To sides when a label appears twice. Units are
 * added, edited and deleted through the alert dialogs of the Units menu, then checked both on
 * screen and through a UnitsSQLiteHelper over the same database. Every click is followed by
 * draining the main looper so that dialogs and toasts exist before they are read.
 */
package net.norvolin.handysurveyingtools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnitsConvertActivityTest {

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The views under root whose text is the given text. */
    static List<View> all(View root, String text) {
        List<View> found = new ArrayList<>();
        // Depth-first walk: a TextView (buttons included) whose text equals the given text is
        // collected, then each child of a ViewGroup is searched in order. Results therefore follow
        // layout order, and an empty list means no match.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) found.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(all(((ViewGroup) root).getChildAt(i), text));
        return found;
    }

    private static void click(Activity a, String text) { click(a, text, 0); }

    private static void click(Activity a, String text, int which) {
        // which picks the nth match in layout order; get throws IndexOutOfBoundsException when
        // there are fewer matches, failing the test.
        all(a.getWindow().getDecorView(), text).get(which).performClick();
        idle();
    }

    private UnitsMainActivity main() {
        return Robolectric.buildActivity(UnitsMainActivity.class).setup().get();
    }

    /**
     * Goes through the main screen rather than building the converter directly, so the converter
     * receives the same Intent a real category click sends.
     */
    private UnitsConvertActivity open(String category) {
        UnitsMainActivity main = main();
        click(main, category);
        Intent intent = shadowOf(main).getNextStartedActivity();
        UnitsConvertActivity a = Robolectric.buildActivity(UnitsConvertActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private static String unit(Activity a, int spinnerId) {
        return ((Spinner) a.findViewById(spinnerId)).getSelectedItem().toString();
    }

    /**
     * Selects every item whose text matches, so with duplicate names the last one wins; when
     * nothing matches, the selection is unchanged.
     */
    private static void choose(Activity a, int spinnerId, String unit) {
        Spinner s = a.findViewById(spinnerId);
        for (int i = 0; i < s.getCount(); i++)
            if (s.getItemAtPosition(i).toString().equals(unit)) s.setSelection(i);
        idle();
    }

    private static String field(Activity a, int id) { return ((EditText) a.findViewById(id)).getText().toString(); }

    private static void set(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    private static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens the Units menu of one side, picks an action and returns the dialog it opens. */
    private static AlertDialog unitAction(Activity a, int side, int action) {
        // side 0 is the From side's Units button and 1 the To side's; in these tests action 0
        // adds, 1 edits and 2 deletes the shown unit.
        click(a, "Units", side);
        shadowOf(dialog()).clickOnItem(action);
        idle();
        return dialog();
    }

    /**
     * Only the name and the scale are filled in; the dialog's other fields keep whatever the
     * dialog put there.
     */
    private static void entry(AlertDialog d, String name, String scale) {
        ((EditText) d.findViewById(R.id.editTextName)).setText(name);
        ((EditText) d.findViewById(R.id.editTextScale)).setText(scale);
        ok(d);
    }

    @Test
    public void firstStartFillsNineCategoriesAndEachButtonOpensItsDefaultPair() {
        String[][] expected = {
                {"Length/distance", "metres", "feet"},
                {"Speed", "kilometres per hour (km/h)", "metres per second (m/s)"},
                {"Area", "square metres", "square feet"},
                {"Volume", "litres", "quarts (US)"},
                {"Weight/mass", "kilogram", "pound"},
                {"Temperature", "degrees Celsius", "degrees Fahrenheit"},
                {"Angle", "degrees", "radians"},
                {"Hexadecimal", "decimal", "hexadecimal"},
                {"Pressure", "kPa", "PSI"}};
        UnitsMainActivity main = main();
        // A first run seeds nine categories; each button then opens a converter titled with its
        // name and showing the two default units listed above.
        assertEquals(9, new UnitsSQLiteHelper(main).getAllCategories().size());
        for (String[] e : expected) {
            click(main, e[0]);
            UnitsConvertActivity a = Robolectric.buildActivity(UnitsConvertActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            assertEquals("Units: " + e[0], a.getTitle().toString());
            assertEquals(e[1], unit(a, R.id.spinnerFrom));
            assertEquals(e[2], unit(a, R.id.spinnerTo));
        }
    }

    @Test
    public void olderDatabaseGainsPressureOnce() {
        // With FirstRun false, the main activity treats the database as an older one: opening it
        // twice adds Pressure only once, as category 8 with six units, beside the single Length
        // category added here.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("FirstRun", false).commit();
        UnitsSQLiteHelper db = new UnitsSQLiteHelper(RuntimeEnvironment.getApplication());
        db.addCategory(new UnitsCategory(0, "Length/distance", 2, 2, 8));
        main();
        main();
        List<UnitsCategory> categories = db.getAllCategories();
        assertEquals(2, categories.size());
        assertEquals("Pressure", categories.get(1).getName());
        assertEquals(6, db.getAllUnitsForCategory(8).size());
    }

    @Test
    public void menuOffersAboutAndMoreApps() {
        UnitsMainActivity main = main();
        click(main, "Menu");
        Menu menu = shadowOf(main).getOptionsMenu();
        assertEquals("About", menu.getItem(0).getTitle().toString());
        assertEquals("More apps", menu.getItem(1).getTitle().toString());
        main.onOptionsItemSelected(menu.getItem(0));
        idle();
        // About opens a dialog with one OK button, and More apps starts an ACTION_VIEW intent.
        assertEquals(1, all(dialog().getWindow().getDecorView(), "OK").size());
        main.onOptionsItemSelected(menu.getItem(1));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
    }

    @Test
    public void convertsForwardAndBackward() {
        UnitsConvertActivity a = open("Length/distance");
        choose(a, R.id.spinnerFrom, "feet");
        choose(a, R.id.spinnerTo, "metres");
        set(a, R.id.editTextFrom, "10");
        click(a, "Convert down");
        // Worked example: 10 feet × 0.3048 = 3.048 metres.
        assertEquals(3.048, Double.parseDouble(field(a, R.id.editTextTo)), 1e-12);

        a = open("Temperature");
        set(a, R.id.editTextFrom, "100");
        click(a, "Convert down");
        // Default Celsius to Fahrenheit: 100 × 9/5 + 32 = 212; Convert up reverses this, starting
        // from the To field.
        assertEquals(212.0, Double.parseDouble(field(a, R.id.editTextTo)), 1e-9);
        set(a, R.id.editTextTo, "212");
        set(a, R.id.editTextFrom, "");
        click(a, "Convert up");
        assertEquals(100.0, Double.parseDouble(field(a, R.id.editTextFrom)), 1e-9);

        a = open("Hexadecimal");
        set(a, R.id.editTextFrom, "255");
        click(a, "Convert down");
        // 255 decimal is ff in hexadecimal; going up, 1f is 16 + 15 = 31.
        assertEquals("ff", field(a, R.id.editTextTo));
        set(a, R.id.editTextTo, "1f");
        click(a, "Convert up");
        assertEquals("31", field(a, R.id.editTextFrom));
    }

    @Test
    public void chosenUnitsAreRememberedPerCategory() {
        UnitsConvertActivity a = open("Length/distance");
        choose(a, R.id.spinnerFrom, "feet");
        choose(a, R.id.spinnerTo, "miles");
        // Reopening Length restores feet and miles, while Area still shows its own defaults.
        a = open("Length/distance");
        assertEquals("feet", unit(a, R.id.spinnerFrom));
        assertEquals("miles", unit(a, R.id.spinnerTo));
        a = open("Area");
        assertEquals("square metres", unit(a, R.id.spinnerFrom));
        assertEquals("square feet", unit(a, R.id.spinnerTo));
    }

    @Test
    public void fractionEntryFillsFieldOrRefusesNonNumber() {
        UnitsConvertActivity a = open("Length/distance");
        click(a, "Fraction");
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.editTextWholePart)).setText("2");
        ((EditText) d.findViewById(R.id.editTextNumerator)).setText("3");
        ((EditText) d.findViewById(R.id.editTextDenominator)).setText("4");
        ok(d);
        // The whole part 2 plus 3/4 gives 2.75; a non-number whole part shows a toast and leaves
        // the field unchanged.
        assertEquals("2.75", field(a, R.id.editTextFrom));

        click(a, "Fraction");
        d = dialog();
        ((EditText) d.findViewById(R.id.editTextWholePart)).setText("x");
        ok(d);
        assertEquals("Invalid number !", ShadowToast.getTextOfLatestToast());
        assertEquals("2.75", field(a, R.id.editTextFrom));
    }

    @Test
    public void addRefusesEmptyAndDuplicateNames() {
        UnitsConvertActivity a = open("Length/distance");
        UnitsSQLiteHelper db = new UnitsSQLiteHelper(a);
        entry(unitAction(a, 0, 0), "cubits", "0.4572");
        // The new unit is read back as unit 16 of category 0.
        Unit added = db.getUnit(0, 16);
        assertEquals("cubits", added.getName());
        choose(a, R.id.spinnerFrom, "cubits");
        choose(a, R.id.spinnerTo, "feet");
        set(a, R.id.editTextFrom, "2");
        click(a, "Convert down");
        // 2 cubits = 0.9144 m, which at 0.3048 m per foot is 3 feet.
        assertEquals(3.0, Double.parseDouble(field(a, R.id.editTextTo)), 1e-9);

        entry(unitAction(a, 0, 0), "", "1");
        assertEquals("No name entered!", ShadowToast.getTextOfLatestToast());
        entry(unitAction(a, 0, 0), "FEET", "1");
        // The duplicate check ignores case: FEET matches the existing feet.
        assertEquals("A unit with that name already exists!", ShadowToast.getTextOfLatestToast());
        // a cleared offset is refused, on Add and on Edit
        AlertDialog d = unitAction(a, 0, 0);
        ((EditText) d.findViewById(R.id.editTextOffset)).setText("");
        entry(d, "rods", "5.0292");
        assertEquals("Invalid offset!", ShadowToast.getTextOfLatestToast());
        d = unitAction(a, 0, 1);
        ((EditText) d.findViewById(R.id.editTextOffset)).setText("");
        entry(d, "cubit", "0.4572");
        assertEquals("Invalid offset!", ShadowToast.getTextOfLatestToast());
        // Neither refused entry changed the table: cubits keeps its name and the count stays 17.
        assertEquals("cubits", db.getUnit(0, 16).getName());
        assertEquals(17, db.getAllUnitsForCategory(0).size());
    }

    @Test
    public void editAndDeleteActOnTheShownUnit() {
        UnitsConvertActivity a = open("Length/distance");
        UnitsSQLiteHelper db = new UnitsSQLiteHelper(a);
        choose(a, R.id.spinnerFrom, "millimetres");
        ok(unitAction(a, 0, 2));
        assertEquals("centimetres", ((Spinner) a.findViewById(R.id.spinnerFrom)).getItemAtPosition(0).toString());
        // Deleting the selected millimetres leaves centimetres first in the list and 15 units.
        assertEquals(15, db.getAllUnitsForCategory(0).size());

        // After the delete, list positions no longer match unit codes.
        choose(a, R.id.spinnerTo, "feet");
        AlertDialog d = unitAction(a, 1, 1);
        assertEquals("feet", ((EditText) d.findViewById(R.id.editTextName)).getText().toString());
        entry(d, "foot", "0.3048");
        // Editing through the To side renames code 8, the unit shown there, not whatever now sits
        // at list position 8; inches (code 4) is untouched.
        assertEquals("foot", db.getUnit(0, 8).getName());
        assertEquals("inches", db.getUnit(0, 4).getName());
    }

    @Test
    public void hexadecimalUnitsCannotBeEdited() {
        UnitsConvertActivity a = open("Hexadecimal");
        click(a, "Units", 0);
        // In Hexadecimal, the Units button shows a toast instead of a menu.
        assertEquals("You can't edit Hexadecimal mode", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void calcButtonsFillTheirField() {
        UnitsConvertActivity a = open("Length/distance");
        set(a, R.id.editTextFrom, "10");
        click(a, "Calc", 0);
        AlertDialog d = dialog();
        // The calculator opens with the field's current text; pressing × 2 = sends 20.0 back to
        // From.
        assertEquals("10", ((EditText) d.findViewById(R.id.editDisplay)).getText().toString());
        d.findViewById(R.id.buttonTimes).performClick();
        d.findViewById(R.id.buttonTwo).performClick();
        d.findViewById(R.id.buttonEquals).performClick();
        ok(d);
        assertEquals("20.0", field(a, R.id.editTextFrom));

        click(a, "Calc", 1);
        d = dialog();
        d.findViewById(R.id.buttonSeven).performClick();
        ok(d);
        // The second Calc button fills only To and leaves From as it was.
        assertEquals("7", field(a, R.id.editTextTo));
        assertEquals("20.0", field(a, R.id.editTextFrom));
    }
}
