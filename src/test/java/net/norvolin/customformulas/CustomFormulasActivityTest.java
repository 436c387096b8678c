/*
 * Robolectric tests of the formula-group screen, run over the demo data: category General with the
 * groups Point to point distance and Project point. Each test triggers actions through the
 * category and group menus, dialogs and option items. It then checks the spinners, the listed
 * rows, the database, or files under CustomFormulas in the external files folder. Menu entries are
 * chosen by position in list dialogs, so the item numbers here must follow the menus' order. act
 * is replaced when a test needs the screen started from a particular Intent.
 */
package net.norvolin.customformulas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import net.norvolin.handysurveying.R;
import net.norvolin.handysurveyingtools.ToolsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomFormulasActivityTest {
    CustomFormulasActivity act;
    MySQLiteHelper db;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        act = Robolectric.buildActivity(CustomFormulasActivity.class).setup().get();
        // Opens the activity's database so tests can check stored rows directly.
        db = new MySQLiteHelper(act);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks an entry of the latest list dialog. */
    static void pick(int item) {
        // clickOnItem runs the item's listener the way a tap on that list entry would.
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    /** Types into the latest dialog's field (when text is given) and presses its positive button. */
    static void answer(int fieldId, String text) {
        AlertDialog d = dialog();
        // A null text only confirms; the delete and export dialogs are answered this way, with
        // fieldId 0.
        if (text != null)
            ((EditText) d.findViewById(fieldId)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    void groupAction(int item) {
        // The spinner is passed as the view the list dialog opens from. In these tests item 0
        // adds, 1 renames, 2 edits the description, 3 opens the formula editor and 4 clones. Item
        // 5 imports one file, 6 imports several, 7 exports, 8 emails, 9 clears defaults and 10
        // deletes.
        act.OnEditFormulaGroups(act.findViewById(R.id.spinnerFormulaGroup));
        pick(item);
    }

    void categoryAction(int item) {
        // Items used here: 0 add, 1 rename, 2 export, 3 delete.
        act.OnEditCategories(act.findViewById(R.id.spinnerCategory));
        pick(item);
    }

    List<String> rows() {
        List<String> list = new ArrayList<>();
        LinearLayout l = act.findViewById(R.id.VerticalLinearLayout);
        for (int i = 0; i < l.getChildCount(); i++)
            if (l.getChildAt(i) instanceof LinearLayout && ((LinearLayout) l.getChildAt(i)).getChildCount() > 0) {
                String text = ((TextView) ((LinearLayout) l.getChildAt(i)).getChildAt(0)).getText().toString();
                if (!text.isEmpty())
                    list.add(text);
            }
        return list;
    }

    String selected(int spinnerId) {
        // getSelectedItem is null on an empty spinner, so tests check getCount there instead.
        return ((Spinner) act.findViewById(spinnerId)).getSelectedItem().toString();
    }

    void selectGroup(int position) {
        ((Spinner) act.findViewById(R.id.spinnerFormulaGroup)).setSelection(position);
        idle();
    }

    File cfDir() {
        return new File(act.getExternalFilesDir(null), "CustomFormulas");
    }

    @Test
    public void openedFromMainScreenShowsDemoFormulas() {
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        tools.onCustomFormulas(null);
        // The Intent that ToolsActivity started is replayed to build this screen, so it opens the
        // same way it does from the main screen.
        Intent started = shadowOf(tools).getNextStartedActivity();
        act = Robolectric.buildActivity(CustomFormulasActivity.class, started).setup().get();

        assertEquals("General", selected(R.id.spinnerCategory));
        assertEquals("Point to point distance", selected(R.id.spinnerFormulaGroup));
        // Rows show each formula as name = expression.
        assertEquals(List.of("distance = sqrt((easting2-easting1)^2 + (northing2-northing1)^2)"), rows());
        selectGroup(1);
        assertEquals(List.of("easting2 = easting1+cosdeg(90-bearing)*distance",
                "northing2 = northing1+sindeg(90-bearing)*distance"), rows());
    }

    @Test
    public void goOpensCompute() {
        act.OnGo(null);
        assertEquals(ComputeActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void categoryAddRenameDelete() {
        categoryAction(0);
        answer(R.id.editTextName, "Levels");
        // The new category becomes the selected one.
        assertEquals("Levels", selected(R.id.spinnerCategory));
        assertEquals(2, db.getAllCategories(false).size());

        categoryAction(1);
        answer(R.id.editTextName, "Levelling");
        // Rename applies to the selected category, which is index 1 in the stored list.
        assertEquals("Levelling", db.getAllCategories(false).get(1).getName());

        // "General" with its two groups goes, together with their formulas
        ((Spinner) act.findViewById(R.id.spinnerCategory)).setSelection(0);
        idle();
        // Item 3 asks for confirmation, which the positive button gives.
        categoryAction(3);
        answer(0, null);
        assertEquals(1, db.getAllCategories(false).size());
        assertEquals("Levelling", selected(R.id.spinnerCategory));
        // Category 1 is General; neither its groups nor group 1's formulas remain, so the deletion
        // cascades.
        assertEquals(0, db.getAllFormulaGroupsForCategory(1, false).size());
        assertEquals(0, db.getAllFormulasForFormulaGroup(1).size());
    }

    @Test
    public void emptyCategoryAndNoCategoryRefuseActions() {
        categoryAction(0);
        answer(R.id.editTextName, "Levels");
        // The new empty category is selected and has no group, so item 8 is refused with a toast.
        groupAction(8);
        assertEquals("Invalid formula group", ShadowToast.getTextOfLatestToast());

        // Deletes Levels; General is selected again and its rows return.
        categoryAction(3);
        answer(0, null);
        assertFalse(rows().isEmpty());
        // deleting the last category empties the screen
        categoryAction(3);
        answer(0, null);
        assertEquals(0, rows().size());
        assertEquals(0, ((Spinner) act.findViewById(R.id.spinnerFormulaGroup)).getCount());
        categoryAction(1);
        assertEquals("No category selected", ShadowToast.getTextOfLatestToast());
        // Clears the toasts so the next assertion can only pass on a new one.
        ShadowToast.reset();
        categoryAction(3);
        assertEquals("No category selected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void categoryExportWritesEachGroup() {
        categoryAction(2);
        // one file name dialog per group; the last shown is the second group's
        answer(R.id.editTextName, null);
        assertTrue(new File(cfDir(), "Project_point.cf").exists());
        assertEquals("Project_point.cf written.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void groupAddOpensFormulaEditor() {
        groupAction(0);
        answer(R.id.editTextName, "Area");
        // The new group is selected at once, and FormulasActivity opens on it, titled with its
        // name.
        assertEquals("Area", selected(R.id.spinnerFormulaGroup));
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(FormulasActivity.class.getName(), next.getComponent().getClassName());
        FormulasActivity fa = Robolectric.buildActivity(FormulasActivity.class, next).setup().get();
        assertEquals("Area", fa.getTitle().toString());
    }

    @Test
    public void groupRenameAndDescription() {
        groupAction(1);
        answer(R.id.editTextName, "P2P");
        assertEquals("P2P", selected(R.id.spinnerFormulaGroup));

        groupAction(2);
        answer(R.id.editTextDescription, "Distance between two points");
        // The description is shown as the first row, and the rename is saved on group 1.
        assertEquals("Distance between two points", rows().get(0));
        assertEquals("P2P", db.getFormulaGroup(1).getName());
    }

    @Test
    public void groupEditFormulasOpensEditor() {
        groupAction(3);
        assertEquals(FormulasActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void groupCloneCopiesFormulasAndVariables() {
        selectGroup(1);
        groupAction(4);
        // The proposed clone name is the source name plus " cloned".
        assertEquals("Project point cloned", ((EditText) dialog().findViewById(R.id.editTextName)).getText().toString());
        answer(R.id.editTextName, null);
        assertEquals("Project point cloned", selected(R.id.spinnerFormulaGroup));
        assertEquals(2, rows().size());
        // The clone holds copies of all four inputs and both outputs of Project point.
        assertEquals(4, db.getAllVariablesForFormulaGroup(act.currentFormulaGroupID, true).size());
        assertEquals(2, db.getAllVariablesForFormulaGroup(act.currentFormulaGroupID, false).size());
    }

    @Test
    public void groupExportThenImport() throws Exception {
        selectGroup(1);
        groupAction(7);
        answer(R.id.editTextName, "pp");
        File file = new File(cfDir(), "pp.cf");
        String text = new String(Files.readAllBytes(file.toPath()));
        // Export writes a GROUP line with the name, then tab-indented FORMULA lines carrying the
        // formula's number and its expression without spaces.
        assertTrue(text, text.startsWith("GROUP;Project point;\n\tFORMULA;;1;easting2=easting1+cosdeg(90-bearing)*distance\n"));

        groupAction(5);
        // pp.cf is the only file in the folder, so it is entry 0 of the list.
        pick(0);
        assertEquals("pp.cf imported.", ShadowToast.getTextOfLatestToast());
        assertEquals("Project point", selected(R.id.spinnerFormulaGroup));
        // Import adds a third group under the same name rather than replacing the source.
        assertEquals(3, db.getAllFormulaGroupsForCategory(1, false).size());
        assertEquals(2, rows().size());
        assertEquals(4, db.getAllVariablesForFormulaGroup(act.currentFormulaGroupID, true).size());
    }

    @Test
    public void malformedCfFileIsRefusedWhole() throws Exception {
        cfDir().mkdirs();
        // x stands where exported files put the formula's number. The whole file is refused, so
        // the category keeps its two groups.
        Files.write(new File(cfDir(), "bad.cf").toPath(), "GROUP;Bad;\n\tFORMULA;;x;y=2\n".getBytes());
        groupAction(5);
        pick(0);
        assertEquals("Could not import bad.cf", ShadowToast.getTextOfLatestToast());
        assertEquals(2, db.getAllFormulaGroupsForCategory(1, false).size());
    }

    @Test
    public void groupImportMultiple() throws Exception {
        cfDir().mkdirs();
        Files.write(new File(cfDir(), "a.cf").toPath(), "GROUP;A;d;e\n\tFORMULA;;1;y=2*x\n\t\tINPUT;x;X;1;2\n\t\tOUTPUT;y;Y;2;2\n".getBytes());
        Files.write(new File(cfDir(), "b.cf").toPath(), "GROUP;B;\n\tFORMULA;;1;z=x\n\t\tINPUT;x;X;1;2\n\t\tOUTPUT;z;Z;2;2\n".getBytes());
        groupAction(6);
        Intent next = shadowOf(act).getNextStartedActivity();
        FileListActivity fl = Robolectric.buildActivity(FileListActivity.class, next).setup().get();
        LinearLayout l = fl.findViewById(R.id.VerticalLinearLayout);
        assertEquals(2, l.getChildCount());
        // Tapping both rows selects both files for the import button.
        l.getChildAt(0).performClick();
        l.getChildAt(1).performClick();
        fl.findViewById(R.id.buttonImport).performClick();
        // Importing finishes the file list screen.
        assertTrue(fl.isFinishing());

        // onResume reloads the groups, with the last imported file, B, selected.
        act.onResume();
        assertEquals("B", selected(R.id.spinnerFormulaGroup));
        assertEquals(4, db.getAllFormulaGroupsForCategory(1, false).size());
        // Groups 3 and 4 are A and B; everything after A's name, including its semicolon, is kept
        // as the description d;e.
        assertEquals("d;e", db.getAllFormulaGroupsForCategory(1, false).get(2).getDescription());
    }

    @Test
    public void groupEmailSendsFileThroughProvider() throws Exception {
        // FileProvider keeps the roots of the first test's files folder; each test has its own.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        groupAction(8);
        // The email action starts a chooser whose EXTRA_INTENT is the ACTION_SEND with the file
        // attached.
        Intent chooser = shadowOf(act).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Formula group: Point to point distance", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a content URI from FileProvider, not a file path.
        assertEquals("content", uri.getScheme());
        assertTrue(new File(cfDir(), "emailed.cf").exists());
    }

    @Test
    public void groupClearDefaultValues() {
        Variable v = db.getAllVariablesForFormulaGroup(1, true).get(0);
        v.setHasDefault(true);
        v.setDefaultValue(5);
        db.updateVariable(v);
        groupAction(9);
        // Item 9 removes the default of 5 that x of group 1 was given above.
        assertFalse(db.getVariable(v.getVariableID()).getHasDefault());
    }

    @Test
    public void groupDelete() {
        groupAction(10);
        answer(0, null);
        // After the first group is deleted, the remaining one is selected, and group 1's formulas
        // are gone too.
        assertEquals("Project point", selected(R.id.spinnerFormulaGroup));
        assertEquals(1, db.getAllFormulaGroupsForCategory(1, false).size());
        assertEquals(0, db.getAllFormulasForFormulaGroup(1).size());
    }

    @Test
    public void menuOpensScreensAndCalculator() {
        // Each item starts its screen; the Intent is checked by class name only.
        int[] ids = {R.id.action_prefs, R.id.action_expression_help, R.id.action_edit_constants};
        Class<?>[] screens = {PrefsActivity.class, ExpressionHelpActivity.class, EditConstantsActivity.class};
        for (int i = 0; i < ids.length; i++) {
            act.onOptionsItemSelected(new RoboMenuItem(ids[i]));
            Intent next = shadowOf(act).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        ExpressionHelpActivity help = Robolectric.buildActivity(ExpressionHelpActivity.class).setup().get();
        assertTrue(((TextView) help.findViewById(R.id.textViewHelp)).getText().toString().startsWith("A formula is entered as"));
        // The calculator opens as a dialog, not as a screen.
        act.onOptionsItemSelected(new RoboMenuItem(R.id.action_calc));
        assertNotNull(dialog().findViewById(R.id.editDisplay));
    }

    @Test
    public void menuExportAll() {
        act.onOptionsItemSelected(new RoboMenuItem(R.id.action_export_all));
        // A confirmation comes first, then file name dialogs. Only the latest one is answered
        // here, and its file is Project_point.cf.
        answer(0, null);
        answer(R.id.editTextName, null);
        assertTrue(new File(cfDir(), "Project_point.cf").exists());
    }

    @Test
    public void menuDeleteAll() {
        act.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_all));
        answer(0, null);
        // With everything deleted, Go refuses with a toast.
        assertEquals(0, db.getAllCategories(false).size());
        assertEquals(0, rows().size());
        act.OnGo(null);
        assertEquals("No formula group selected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void about() {
        act.About(null);
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Version 1.0"));
    }

    @Test
    public void cfFileOpenedFromAnotherAppIsImported() throws Exception {
        // The source file sits in the cache folder, outside CustomFormulas, as a file handed over
        // by another app would.
        File src = new File(RuntimeEnvironment.getApplication().getCacheDir(), "net.norvolin.x/shared.cf");
        src.getParentFile().mkdirs();
        Files.write(src.toPath(), "GROUP;Slope;\n\tFORMULA;;1;s=h/d\n\t\tINPUT;h;H;1;2\n\t\tINPUT;d;D;2;2\n\t\tOUTPUT;s;S;3;4\n".getBytes());
        // The manifest must route ACTION_VIEW for application/octet-stream data to this activity;
        // resolveActivity checks that.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(src), "application/octet-stream");
        assertEquals(CustomFormulasActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(view, 0).activityInfo.name);
        act = Robolectric.buildActivity(CustomFormulasActivity.class, view).setup().get();
        // Opening with the VIEW Intent asks for confirmation. After OK the file is copied into
        // CustomFormulas as associated.cf and imported, and its group is selected.
        answer(0, null);
        assertTrue(new File(cfDir(), "associated.cf").exists());
        assertEquals("Slope", selected(R.id.spinnerFormulaGroup));
        assertEquals(List.of("s = h/d"), rows());
    }
}
