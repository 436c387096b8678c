/*
 * Drives the formula editor end to end under Robolectric: a group is created or taken as current
 * on the main activity, FormulasActivity is opened, formulas are added, edited or deleted through
 * its dialogs, and the rebuilt list is read back as text. Each dialog step follows one pattern:
 * find the latest AlertDialog, fill its view, press the positive button, then run the main looper
 * so the work it posted has happened before anything is asserted. The field fa holds the editor
 * under test and must be set before any helper that reads its views is called.
 */
package net.norvolin.customformulas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.norvolin.handysurveying.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FormulasActivityTest {
    FormulasActivity fa;

    /**
     * Returns the most recently shown dialog, so when a list dialog leads to an input dialog, the
     * input dialog is the one returned.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Without idling, changes posted to the main looper by the click would not yet show in
        // rows() or in the latest toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The add dialog's own view is the EditText itself, so its text is set directly before the
     * dialog is confirmed.
     */
    void addFormula(String text) {
        fa.findViewById(R.id.buttonAddFormula).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        ok();
    }

    List<String> rows() {
        List<String> list = new ArrayList<>();
        LinearLayout l = fa.findViewById(R.id.VerticalLinearLayout);
        // Every child of the list is read as a TextView; any other kind of child would throw
        // ClassCastException here.
        for (int i = 0; i < l.getChildCount(); i++)
            list.add(((TextView) l.getChildAt(i)).getText().toString());
        return list;
    }

    @Test
    public void newGroupFormulaMakesVariablesAndComputes() {
        CustomFormulasActivity main = Robolectric.buildActivity(CustomFormulasActivity.class).setup().get();
        // Item 0 of the group dialog is taken as creating a group; confirming its name makes the
        // main activity start FormulasActivity, and that intent is reused below.
        main.OnEditFormulaGroups(main.findViewById(R.id.spinnerFormulaGroup));
        shadowOf(dialog()).clickOnItem(0);
        ((EditText) dialog().findViewById(R.id.editTextName)).setText("Rectangle");
        ok();
        fa = Robolectric.buildActivity(FormulasActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        addFormula("area = w*h");
        // The output variable gets order 1 and the inputs follow in the order they appear in the
        // formula, w then h.
        assertEquals(List.of("Formulas", "area = w*h", "Input variables", "w: w\nPrecision 2, order 2",
                "h: h\nPrecision 2, order 3", "Output variables", "area: area\nPrecision 2, order 1"), rows());

        main.OnGo(null);
        ComputeActivity c = Robolectric.buildActivity(ComputeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) c.m_ListInputControls.get(0)).setText("3");
        ((EditText) c.m_ListInputControls.get(1)).setText("4.5");
        // 3 × 4.5 gives 13.5, shown without a trailing zero even though the precision is 2.
        c.OnCompute(null);
        assertEquals("13.5", ((EditText) c.m_ListOutputControls.get(0)).getText().toString());
    }

    @Test
    public void editAndDeleteKeepInputsInStep() {
        // the demo "Point to point distance" is current
        Robolectric.buildActivity(CustomFormulasActivity.class).setup();
        // Built without an intent, the editor works on the current group.
        fa = Robolectric.buildActivity(FormulasActivity.class).setup().get();
        addFormula("bad");
        // Text without "output =" is refused with a toast and nothing is added; a trailing
        // operator is refused as an invalid expression.
        assertEquals("Enter the formula as output = expression", ShadowToast.getTextOfLatestToast());
        addFormula("half = distance/2 +");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid expression"));
        addFormula("half = distance/2 + offset");
        // The new input offset is appended with order 6.
        assertTrue(rows().contains("offset: offset\nPrecision 2, order 6"));

        // editing the formula drops the input it no longer uses
        rowClick("half = distance/2 + offset");
        // On a formula row, menu item 0 edits and item 1 deletes.
        shadowOf(dialog()).clickOnItem(0);
        ((EditText) shadowOf(dialog()).getView()).setText("radius = distance/2");
        ok();
        assertTrue(rows().contains("radius = distance/2"));
        // offset, which no other formula uses, is removed from the inputs, and radius becomes an
        // output with order 5.
        assertFalse(rows().contains("offset: offset\nPrecision 2, order 6"));
        assertTrue(rows().contains("radius: radius\nPrecision 2, order 5"));

        // deleting the first formula keeps the inputs still in use elsewhere
        rowClick("distance = sqrt((easting2-easting1)^2 + (northing2-northing1)^2)");
        shadowOf(dialog()).clickOnItem(1);
        // Deleting the formula that produced distance turns distance into an input, because radius
        // still reads it; the four coordinate inputs that only it used disappear, as the full list
        // below shows.
        ok();
        assertEquals(List.of("Formulas", "radius = distance/2", "Input variables", "distance: distance\nPrecision 2, order 6",
                "Output variables", "radius: radius\nPrecision 2, order 5"), rows());
    }

    void rowClick(String text) {
        LinearLayout l = fa.findViewById(R.id.VerticalLinearLayout);
        // Every matching row is clicked, not only the first; idling afterwards lets the menu
        // dialog appear before dialog() reads it.
        for (int i = 0; i < l.getChildCount(); i++)
            if (((TextView) l.getChildAt(i)).getText().toString().equals(text))
                l.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
