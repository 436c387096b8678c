/*
 * Robolectric tests that drive ComputeActivity through its own widgets. Each test opens a demo
 * group from the main screen with open, or builds a throwaway group with openGroup. It then types
 * into m_ListInputControls, presses the first Button and reads m_ListOutputControls. Both openers
 * store the new activity in c, which compute and the tests' button lookups then act on, so one of
 * them must run first. Tests set options, constants, the current group and the current job by
 * writing shared preferences. Dialogs, toasts and popup menus are reached through Robolectric
 * shadows, always the latest one shown.
 */
package net.norvolin.customformulas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import net.norvolin.handysurveying.R;
import net.norvolin.handysurveyingtools.Job;
import net.norvolin.handysurveyingtools.SurveyPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComputeActivityTest {
    Context app;
    SharedPreferences prefs;
    /**
     * The activity under test, set by open and openGroup; tests that change the database after
     * openGroup rebuild it directly.
     */
    ComputeActivity c;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Grants write access to external storage for every test; the CSV save test writes under
        // getExternalFilesDir.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    static void idle() {
        // Runs the tasks queued on the main looper, such as spinner selection callbacks, so their
        // effects are visible before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a group of the demo category from the main screen with Go. */
    ComputeActivity open(int groupPosition) {
        // setup() runs create, start and resume, so the demo data is loaded before the spinner is
        // touched. Position 0 is Point to point distance and position 1 is Project point.
        CustomFormulasActivity main = Robolectric.buildActivity(CustomFormulasActivity.class).setup().get();
        ((Spinner) main.findViewById(R.id.spinnerFormulaGroup)).setSelection(groupPosition);
        // Lets the spinner's selection be handled before OnGo runs.
        idle();
        main.OnGo(null);
        // The activity is built from the Intent that OnGo started, so ComputeActivity gets the
        // same extras it would on a device.
        return c = Robolectric.buildActivity(ComputeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** A group of formulas "out=expr" (outputs at the given precision) with inputs x and y, made current. */
    ComputeActivity openGroup(int precision, String... formulas) {
        MySQLiteHelper db = new MySQLiteHelper(app);
        // The group goes into category 1 with an empty description; its id becomes the current
        // group below.
        long g = db.addFormulaGroup(new FormulaGroup("Rules", 1, ""));
        int order = 0;
        for (String f : formulas) {
            // Splits at the first '=' only, so "eq=x=y" gives output eq with the expression x=y.
            String[] p = f.split("=", 2);
            long id = db.addFormula(new Formula("", g, p[0], p[1], ++order));
            // Only the first formula gets the inputs x and y (orders 1 and 2, precision 2), yet
            // the parser tests show later formulas using them too.
            if (order == 1) {
                db.addVariable(new Variable("x", id, "X", true, 1, 2, false, 0));
                db.addVariable(new Variable("y", id, "Y", true, 2, 2, false, 0));
            }
            // Outputs get order 10 + n, for example 11 and 12 for two formulas, which places them
            // after both inputs. Each description equals the output's name.
            db.addVariable(new Variable(p[0], id, p[0], false, 10 + order, precision, false, 0));
        }
        // Uses commit so the id is stored before ComputeActivity is built without an Intent and
        // has to find its group in the preferences.
        prefs.edit().putLong("CurrentFormulaGroupID", g).commit();
        return c = Robolectric.buildActivity(ComputeActivity.class).setup().get();
    }

    /** Fills the inputs, presses COMPUTE and returns the output fields' texts. */
    List<String> compute(String... inputs) {
        // Values go to the fields by index, so they follow the inputs' layout order. Called with
        // no arguments, it leaves the fields as the test already set them.
        for (int i = 0; i < inputs.length; i++)
            ((EditText) c.m_ListInputControls.get(i)).setText(inputs[i]);
        // Button 0 in layout order is COMPUTE; ImageButtons are counted separately.
        find(c.findViewById(R.id.VerticalLinearLayout), Button.class, 0).performClick();
        List<String> out = new ArrayList<>();
        // A null control yields a null entry instead of an exception.
        for (View v : c.m_ListOutputControls)
            out.add(v == null ? null : ((EditText) v).getText().toString());
        return out;
    }

    /** The n-th view of a type, in layout order. */
    static <T extends View> T find(View root, Class<T> type, int n) {
        // Every match is collected first, so n counts in collect's parent-before-children order.
        // An n past the end throws IndexOutOfBoundsException.
        List<View> all = new ArrayList<>();
        collect(root, type, all);
        return type.cast(all.get(n));
    }

    static void collect(View v, Class<?> type, List<View> all) {
        // The root itself counts when it matches; children are then visited from first to last.
        if (type.isInstance(v))
            all.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), type, all);
    }

    static AlertDialog dialog() {
        // Returns the latest dialog of any kind, so each helper acts on whichever dialog opened
        // last.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void ok() {
        // The idle after the click lets the work the button starts finish before the caller checks
        // results.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void pointToPointDistance() {
        open(0);
        assertEquals("Point to point distance", c.getTitle().toString());
        // sqrt((13-10)^2 + (27-20)^2) = sqrt(58) ≈ 7.6158, shown as 7.62.
        assertEquals(List.of("7.62"), compute("10", "20", "13", "27"));
    }

    @Test
    public void projectPoint() {
        open(1);
        // With bearing 30 and distance 100, easting is 1000 + cos(60°)·100 = 1050. Northing is
        // 2000 + sin(60°)·100 ≈ 2086.60, shown without the trailing zero as 2086.6.
        assertEquals(List.of("1050", "2086.6"), compute("1000", "2000", "30", "100"));
    }

    @Test
    public void emptyInputIsZeroOrRefused() {
        open(0);
        // By default, blank inputs count as 0 and are written back into their fields; the distance
        // from (0,0) to (3,4) is 5.
        assertEquals(List.of("5"), compute("", "", "3", "4"));
        assertEquals("0", ((EditText) c.m_ListInputControls.get(0)).getText().toString());

        // With the option off, the same blanks leave the output empty and raise a toast. open
        // rebuilds the activity so it picks up the setting.
        prefs.edit().putBoolean("TreatEmptyValuesAsZeros", false).commit();
        open(0);
        assertEquals(List.of(""), compute("", "", "3", "4"));
        assertEquals("Values must be entered for all input fields", ShadowToast.getTextOfLatestToast());
    }

    void addConstant(EditConstantsActivity ec, String name, String value) {
        ec.findViewById(R.id.buttonAddConstant).performClick();
        // The add dialog's view holds the name field and then the value field as its first two
        // children.
        ViewGroup fields = (ViewGroup) shadowOf(dialog()).getView();
        ((EditText) fields.getChildAt(0)).setText(name);
        ((EditText) fields.getChildAt(1)).setText(value);
        ok();
    }

    @Test
    public void constantsTakePart() {
        EditConstantsActivity ec = Robolectric.buildActivity(EditConstantsActivity.class).setup().get();
        addConstant(ec, "j", "1");
        // The value is kept as typed, with a comma; the compute below shows it read as 2.5.
        addConstant(ec, "k", "2,5");
        // deleting the first moves the second up
        ((ViewGroup) ec.findViewById(R.id.VerticalLinearLayout)).getChildAt(0).performClick();
        // Clicking a row opens its dialog, whose neutral button deletes the constant.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(1, prefs.getInt("NofConstants", 0));
        assertEquals("k = 2,5", ((TextView) ((ViewGroup) ec.findViewById(R.id.VerticalLinearLayout)).getChildAt(0)).getText().toString());

        // a constant overrides the variable of the same name
        openGroup(2, "z=k*x", "w=y");
        // After the deletion k sits at slot 1. This adds y in slot 2, so the constant y = 7 takes
        // the place of the typed input.
        prefs.edit().putString("ConstantName2", "y").putString("ConstantValue2", "7").putInt("NofConstants", 2).commit();
        // z = k·x = 2.5·4 = 10, and w = y gives 7 rather than the typed 1.
        assertEquals(List.of("10", "7"), compute("4", "1"));
    }

    @Test
    public void saveWritesResultsCsv() throws Exception {
        open(0);
        compute("10", "20", "13", "27");
        // Each compute adds a result row, so the file ends up with a header and two rows.
        compute("0", "0", "3", "4");
        c.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // The proposed name is the group title with spaces turned into underscores, plus .csv.
        assertEquals("Point_to_point_distance.csv", find(dialog().getWindow().getDecorView(), EditText.class, 0).getText().toString());
        ok();
        File file = new File(c.getExternalFilesDir(null), "CustomFormulas/Results/Point_to_point_distance.csv");
        // The header uses the variables' descriptions. Inputs are written as doubles (10.0), while
        // outputs keep their displayed text (7.62, 5).
        assertEquals(List.of("Easting 1,Northing 1,Easting 2,Northing 2,Distance",
                "10.0,20.0,13.0,27.0,7.62", "0.0,0.0,3.0,4.0,5"), Files.readAllLines(file.toPath()));
        assertEquals("Point_to_point_distance.csv written.", ShadowToast.getTextOfLatestToast());
    }

    long jobWithPoint() {
        // Survey jobs use a separate helper with the same simple name, hence the full package
        // name.
        net.norvolin.handysurveyingtools.MySQLiteHelper jdb = new net.norvolin.handysurveyingtools.MySQLiteHelper(app);
        Job job = new Job();
        job.setName("J");
        job.setDescription("");
        job.setCreatedDate("");
        long id = jdb.addJob(job);
        SurveyPoint pt = new SurveyPoint();
        // The job id is narrowed to int here and again in the getAllPointsForJob call.
        pt.setJobID((int) id);
        pt.setPointNumber(7);
        pt.setEasting(500.5);
        pt.setNorthing(600.25);
        jdb.addPoint(pt);
        // Makes the job current so ComputeActivity's point buttons can list its points.
        prefs.edit().putLong("CurrentJobID", id).commit();
        return id;
    }

    @Test
    public void inputTakenFromJobPoint() {
        jobWithPoint();
        open(0);
        // the first input row: field, calculator button, point button
        find(c.findViewById(R.id.VerticalLinearLayout), ImageButton.class, 1).performClick();
        ShadowPopupMenu points = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        // The first popup lists point numbers; picking point 7 opens a second popup with its
        // coordinates.
        assertEquals("7", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getTitle().toString());
        points.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0));
        android.widget.PopupMenu coords = ShadowPopupMenu.getLatestPopupMenu();
        // Item 1 of the coordinate menu puts the point's northing, 600.25, into the field.
        shadowOf(coords).getOnMenuItemClickListener().onMenuItemClick(coords.getMenu().getItem(1));
        assertEquals("600.25", ((EditText) c.m_ListInputControls.get(0)).getText().toString());
    }

    @Test
    public void outputStoredAsJobPoint() {
        long job = jobWithPoint();
        open(1);
        compute("1000", "2000", "30", "100");
        // after 4 input rows of 2 buttons and the calculator of the first output: its store button
        find(c.findViewById(R.id.VerticalLinearLayout), ImageButton.class, 9).performClick();
        View form = dialog().getWindow().getDecorView();
        // The form proposes point number 8, one past the job's point 7, and shows the output's
        // easting as a double.
        assertEquals("8", ((EditText) form.findViewById(R.id.editTextName)).getText().toString());
        assertEquals("1050.0", ((EditText) form.findViewById(R.id.editTextEasting)).getText().toString());
        ok();
        List<SurveyPoint> pts = new net.norvolin.handysurveyingtools.MySQLiteHelper(app).getAllPointsForJob((int) job);
        // The new point follows point 7 and takes Project point's two outputs as its easting and
        // northing.
        assertEquals(2, pts.size());
        assertEquals(8, pts.get(1).getPointNumber());
        assertEquals(1050, pts.get(1).getEasting(), 1e-9);
        assertEquals(2086.6, pts.get(1).getNorthing(), 1e-9);
    }

    @Test
    public void storeTakesAHiddenOutputsValue() {
        jobWithPoint();
        openGroup(2, "e=x", "n=y");
        MySQLiteHelper db = new MySQLiteHelper(app);
        // false selects outputs; index 1 is n, the second output.
        Variable n = db.getAllVariablesForFormulaGroup(prefs.getLong("CurrentFormulaGroupID", 0), false).get(1);
        // With its description cleared, n gets no row of its own, which is why the button index
        // below counts only one output's pair.
        n.setDescription("");
        db.updateVariable(n);
        // Rebuilt so the activity loads the changed variable.
        c = Robolectric.buildActivity(ComputeActivity.class).setup().get();
        compute("10", "20");
        // two input rows of two buttons, then the shown output's calculator and store buttons
        find(c.findViewById(R.id.VerticalLinearLayout), ImageButton.class, 5).performClick();
        // The store form's northing still comes from n's computed value, 20.
        assertEquals("20.0", ((EditText) dialog().getWindow().getDecorView().findViewById(R.id.editTextNorthing)).getText().toString());
    }

    @Test
    public void commaDecimalLocaleKeepsDefaultsAndCsvColumns() {
        java.util.Locale locale = java.util.Locale.getDefault();
        // Switches to a locale whose decimal separator is a comma; finally restores the old one so
        // later tests are unaffected.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            prefs.edit().putBoolean("RemoveThousandsSeparators", true).commit();
            openGroup(2, "z=x/y");
            MySQLiteHelper db = new MySQLiteHelper(app);
            // true selects inputs; index 0 is x, which gets a default of 1.5.
            Variable x = db.getAllVariablesForFormulaGroup(prefs.getLong("CurrentFormulaGroupID", 0), true).get(0);
            x.setHasDefault(true);
            x.setDefaultValue(1.5);
            db.updateVariable(x);
            // Rebuilt to load x's default. Only y is typed next, so x is filled by its default.
            c = Robolectric.buildActivity(ComputeActivity.class).setup().get();
            ((EditText) c.m_ListInputControls.get(1)).setText("4");
            // 1.5 / 4 = 0.375, shown at precision 2 with the locale's comma as 0,38.
            assertEquals(List.of("0,38"), compute());
            // The saved row in RowsPref keeps dots, so its comma-separated columns still split
            // into three: 1.5, 4.0 and 0.38.
            assertEquals("1.5,4.0,0.38", app.getSharedPreferences("RowsPref", Context.MODE_PRIVATE).getString("VariableValues1", ""));
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }

    @Test
    public void calculatorButtonFillsField() {
        open(0);
        ((EditText) c.m_ListInputControls.get(0)).setText("12");
        find(c.findViewById(R.id.VerticalLinearLayout), ImageButton.class, 0).performClick();
        View calc = dialog().getWindow().getDecorView();
        calc.findViewById(R.id.buttonTimes).performClick();
        calc.findViewById(R.id.buttonThree).performClick();
        calc.findViewById(R.id.buttonEquals).performClick();
        ok();
        // 12 × 3 in the calculator gives 36.0, which OK copies into the field.
        assertEquals("36.0", ((EditText) c.m_ListInputControls.get(0)).getText().toString());
    }

    @Test
    public void parserOperatorsPrecedenceAndFunctions() {
        openGroup(4,
                "a=2+3*4^2", "b=-x^2", "c=2^3^2", "d=7-2-1+8/2/2", "f=2*(3+x)/.5e1",
                "g=sqrt(16)+abs(-2)+ln(e)+log(100)+exp(0)",
                "h=sindeg(30)+cosdeg(60)+tandeg(45)+atandeg(1)/45+asindeg(1)/90+acosdeg(0)/90",
                "i=sin(pi/2)+cos(0)+tan(0)+asin(1)*2/pi+acos(1)+atan(0)",
                "j=a+ b *2");
        // With x=3: a = 2+3·16 = 50. b = -(3^2) = -9, so unary minus binds looser than ^. c =
        // 2^(3^2) = 512, so ^ is right-associative. d = (7-2-1)+(8/2/2) = 6. f = 2·6/5 = 2.4. g =
        // 4+2+1+2+1 = 10. h = 0.5+0.5+1+1+1+1 = 5. i = 1+1+0+1+0+0 = 3. j reuses earlier outputs
        // and ignores spaces: 50+(-9)·2 = 32. Precision 4 still prints 2.4, so trailing zeros are
        // dropped.
        assertEquals(List.of("50", "-9", "512", "6", "2.4", "10", "5", "3", "32"), compute("3", "2"));
    }

    @Test
    public void parserComparisons() {
        // Comparisons yield 1 or 0 and bind looser than arithmetic; with x=2 and y=3, s is 3<6,
        // which is 1.
        openGroup(0, "lt=x<y", "le=x<=y", "eq=x=y", "ne=x!=y", "ge=x>=y", "gt=x>y", "s=x+1<y*2");
        assertEquals(List.of("0", "1", "1", "0", "1", "0", "1"), compute("3", "3"));
        assertEquals(List.of("1", "1", "0", "1", "0", "0", "1"), compute("2", "3"));
    }

    @Test
    public void parserErrorsBlankTheirOutputOnly() {
        // Each bad expression blanks only its own output; e = 3+1 is still 4.
        openGroup(2, "a=2+*3", "b=foo(2)", "c=(x+1", "d=x y", "e=x+1");
        assertEquals(List.of("", "", "", "", "4"), compute("3", "0"));
    }

    @Test
    public void outputFormatsByPrecision() {
        MySQLiteHelper db = new MySQLiteHelper(app);
        openGroup(2, "p0=x", "p2=x", "t=x", "dm=x", "dms=x", "ddm=x", "back=t+dm+dms+ddm");
        long g = prefs.getLong("CurrentFormulaGroupID", 0);
        // Applied in output order: 0 and 2 decimals, then -1 hh:mm:ss, -2 mm:ss, -3
        // degrees-minutes-seconds and -4 degrees-decimal-minutes.
        int[] precisions = {0, 2, -1, -2, -3, -4, 2};
        List<Variable> outs = db.getAllVariablesForFormulaGroup(g, false);
        for (int i = 0; i < outs.size(); i++) {
            outs.get(i).setPrecision(precisions[i]);
            db.updateVariable(outs.get(i));
        }
        // Rebuilt to load the new precisions. The time forms are read back as 3725 and the angle
        // forms as 3725.26, so back = 3725+3725+3725.26+3725.26 = 14900.52.
        c = Robolectric.buildActivity(ComputeActivity.class).setup().get();
        // outputs written in the time and angle formats are read back when later formulas use them
        assertEquals(List.of("3725", "3725.26", "01:02:05", "62:05", "3725\u00B0 15' 36.00\"",
                "3725\u00B0 15.600'", "14900.52"), compute("3725.26", "0"));
    }
}
