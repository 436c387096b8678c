/*
 * Checks that each preference of PrefsActivity is stored and that the main and compute pages obey
 * it. Preferences go through the app's default SharedPreferences, either by clicking checkboxes or
 * directly with commit(), and a new activity is built after each change so its setup reads the new
 * values. Preferences set earlier in a test stay in force for its later steps. The compute()
 * helper opens the compute page for the current group, fills its inputs in order and computes,
 * while output() and count() read the result and the buttons back. The default locale is saved per
 * test instance and restored after each test.
 */
package net.norvolin.customformulas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import net.norvolin.handysurveying.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {
    /**
     * Parallel to KEYS: the checkbox at index i must store the key at the same index, so both
     * arrays have to grow together.
     */
    static final int[] BOXES = {R.id.checkBoxSortCategories, R.id.checkBoxSortFormulaGroups, R.id.checkBoxAllowScientific,
            R.id.checkBoxForceDot, R.id.checkBoxRemoveThousandsSeparators, R.id.checkBoxShowCalcForAllVars,
            R.id.checkBoxShowDatabaseForInputVars, R.id.checkBoxShowDatabaseForOutputVars, R.id.checkBoxRememberPreviousValues,
            R.id.checkBoxTreatEmptyValuesAsZeros, R.id.checkBoxShowDescriptionOnMainPage,
            R.id.checkBoxShowDescriptionOnComputePage, R.id.checkBoxShowFormulasOnMainPage};
    static final String[] KEYS = {"SortCategories", "SortFormulaGroups", "AllowScientificNotation", "ForceDot",
            "RemoveThousandsSeparators", "ShowCalcForAllVars", "ShowDatabaseForInputVars", "ShowDatabaseForOutputVars",
            "RememberPreviousValues", "TreatEmptyValuesAsZeros", "ShowDescriptionOnMainPage",
            "ShowDescriptionOnComputePage", "ShowFormulasOnMainPage"};

    /**
     * Default preferences of the test application, the same store the activities read and write.
     */
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        // numberFormatPrefs changes the JVM-wide default locale, which would otherwise leak into
        // later tests.
        Locale.setDefault(locale);
    }

    @Test
    public void eachCheckboxIsStoredAndShownAgain() {
        CustomFormulasActivity main = Robolectric.buildActivity(CustomFormulasActivity.class).setup().get();
        // The prefs screen is opened through the main menu, and its start intent is taken from the
        // main activity.
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_prefs));
        PrefsActivity p = Robolectric.buildActivity(PrefsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        boolean[] before = new boolean[BOXES.length];
        for (int i = 0; i < BOXES.length; i++) {
            CheckBox box = p.findViewById(BOXES[i]);
            before[i] = box.isChecked();
            box.performClick();
            // The old state is passed as the default to getBoolean, so a key that was never
            // written fails the check instead of passing by chance.
            assertEquals(KEYS[i], !before[i], prefs.getBoolean(KEYS[i], before[i]));
        }
        // A new activity, built without an intent, must show every flipped box from the stored
        // values.
        p = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        for (int i = 0; i < BOXES.length; i++)
            assertEquals(KEYS[i], !before[i], ((CheckBox) p.findViewById(BOXES[i])).isChecked());
    }

    List<String> mainRows(CustomFormulasActivity main) {
        List<String> list = new ArrayList<>();
        LinearLayout l = main.findViewById(R.id.VerticalLinearLayout);
        // Steps by two and reads only the even children, each a LinearLayout whose first child is
        // the row's TextView.
        for (int i = 0; i < l.getChildCount(); i += 2)
            list.add(((TextView) ((LinearLayout) l.getChildAt(i)).getChildAt(0)).getText().toString());
        return list;
    }

    @Test
    public void mainPageFollowsSortAndShowPrefs() {
        MySQLiteHelper db = new MySQLiteHelper(RuntimeEnvironment.getApplication());
        // This first activity is not checked; the page is rebuilt after the database writes below
        // so that they show up.
        CustomFormulasActivity main = Robolectric.buildActivity(CustomFormulasActivity.class).setup().get();
        db.addCategory(new Category("Areas"));
        db.addFormulaGroup(new FormulaGroup("Curve", 1, ""));
        // Group 1 is read, given a description and written back; with no sorting it is the group
        // at position 0, so its description becomes the first row.
        FormulaGroup g = db.getFormulaGroup(1);
        g.setDescription("Between two points");
        db.updateFormulaGroup(g);

        main = Robolectric.buildActivity(CustomFormulasActivity.class).setup().get();
        Spinner cats = main.findViewById(R.id.spinnerCategory);
        Spinner groups = main.findViewById(R.id.spinnerFormulaGroup);
        assertEquals("General", cats.getItemAtPosition(0).toString());
        // Unsorted, General is the first category and Curve, added last, sits at position 2.
        assertEquals("Curve", groups.getItemAtPosition(2).toString());
        groups.setSelection(0);
        assertEquals("Between two points", mainRows(main).get(0));

        prefs.edit().putBoolean("SortCategories", true).putBoolean("SortFormulaGroups", true)
                .putBoolean("ShowDescriptionOnMainPage", false).commit();
        main = Robolectric.buildActivity(CustomFormulasActivity.class).setup().get();
        cats = main.findViewById(R.id.spinnerCategory);
        groups = main.findViewById(R.id.spinnerFormulaGroup);
        // Sorted by name, Areas comes before General and Curve moves to the front of the groups.
        assertEquals("Areas", cats.getItemAtPosition(0).toString());
        assertEquals("Curve", groups.getItemAtPosition(0).toString());
        groups.setSelection(1);
        // With the description hidden, the only row left for the group at position 1 is its
        // formula.
        assertEquals(List.of("distance = sqrt((easting2-easting1)^2 + (northing2-northing1)^2)"), mainRows(main));

        prefs.edit().putBoolean("ShowFormulasOnMainPage", false).commit();
        main = Robolectric.buildActivity(CustomFormulasActivity.class).setup().get();
        // Formulas are now hidden as well, and the description is still off from the earlier
        // commit, so the page has no rows at all.
        assertEquals(0, ((LinearLayout) main.findViewById(R.id.VerticalLinearLayout)).getChildCount());
    }

    ComputeActivity compute(String... inputs) {
        // The main activity is set up first without being kept, then ComputeActivity is built with
        // no intent and shows the current group.
        Robolectric.buildActivity(CustomFormulasActivity.class).setup();
        ComputeActivity c = Robolectric.buildActivity(ComputeActivity.class).setup().get();
        for (int i = 0; i < inputs.length; i++)
            ((EditText) c.m_ListInputControls.get(i)).setText(inputs[i]);
        // With no inputs nothing is computed, so compute() returns the page as first shown.
        if (inputs.length > 0)
            c.OnCompute(null);
        return c;
    }

    static String output(ComputeActivity c) {
        return ((EditText) c.m_ListOutputControls.get(0)).getText().toString();
    }

    static int count(View v, Class<?> type) {
        // The root itself counts when it matches, and ViewGroups are searched all the way down.
        int n = type.isInstance(v) ? 1 : 0;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                n += count(((android.view.ViewGroup) v).getChildAt(i), type);
        return n;
    }

    @Test
    public void computePageFollowsDisplayPrefs() {
        ComputeActivity c = compute();
        View page = c.findViewById(R.id.VerticalLinearLayout);
        // 4 inputs with calculator and point buttons, the output with calculator and store buttons
        assertEquals(10, count(page, ImageButton.class));
        // Masking with TYPE_MASK_CLASS compares only the class bits and ignores flags such as
        // decimal or signed.
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) c.m_ListInputControls.get(0)).getInputType() & InputType.TYPE_MASK_CLASS);

        MySQLiteHelper db = new MySQLiteHelper(c);
        FormulaGroup g = db.getFormulaGroup(1);
        g.setDescription("Between two points");
        db.updateFormulaGroup(g);
        prefs.edit().putBoolean("ShowCalcForAllVars", false).putBoolean("ShowDatabaseForInputVars", false)
                .putBoolean("ShowDescriptionOnComputePage", true).putBoolean("AllowScientificNotation", true).commit();
        // 1e1 and 2E1 are read as 10 and 20, so the result matches the plain inputs used later;
        // both letter cases are accepted.
        c = compute("1e1", "2E1", "13", "27");
        page = c.findViewById(R.id.VerticalLinearLayout);
        // With calculator buttons off for all variables and database buttons off for inputs, one
        // button is left on the page.
        assertEquals(1, count(page, ImageButton.class));
        assertEquals("Between two points", ((TextView) ((LinearLayout) page).getChildAt(0)).getText().toString());
        // Allowing scientific notation switches the input to the text class, because a
        // number-class field takes no letter e.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) c.m_ListInputControls.get(0)).getInputType() & InputType.TYPE_MASK_CLASS);
        // The expected value fits sqrt((13 − 10)² + (27 − 20)²) = sqrt 58 ≈ 7.616, rounded to
        // 7.62.
        assertEquals("7.62", output(c));

        prefs.edit().putBoolean("ShowDatabaseForOutputVars", false).commit();
        // Turning off the output's database button as well leaves no ImageButton.
        assertEquals(0, count(compute().findViewById(R.id.VerticalLinearLayout), ImageButton.class));
    }

    @Test
    public void numberFormatPrefs() {
        Locale.setDefault(Locale.GERMANY);
        // Under the German locale the decimal separator is a comma unless ForceDot is set.
        assertEquals("7,62", output(compute("10", "20", "13", "27")));
        prefs.edit().putBoolean("ForceDot", true).commit();
        assertEquals("7.62", output(compute("10", "20", "13", "27")));

        Locale.setDefault(Locale.US);
        assertEquals("600", output(compute("0", "0", "600", "8,00")));
        prefs.edit().putBoolean("RemoveThousandsSeparators", true).commit();
        // With thousands separators removed, "8,00" is read as 800, and sqrt(600² + 800²) = 1000.
        assertEquals("1000", output(compute("0", "0", "600", "8,00")));
    }

    @Test
    public void rememberPreviousValues() {
        compute("10", "20", "13", "27");
        // Without the preference, a new compute page starts empty even after a computation.
        assertEquals("", ((EditText) compute().m_ListInputControls.get(0)).getText().toString());
        prefs.edit().putBoolean("RememberPreviousValues", true).commit();
        compute("10", "20", "13", "27");
        // The remembered value comes back as "27.0", not in the "27" form it was typed in.
        assertEquals("27.0", ((EditText) compute().m_ListInputControls.get(3)).getText().toString());
    }
}
