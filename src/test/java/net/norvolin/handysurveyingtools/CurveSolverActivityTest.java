/*
 * Checks the curve solver: pairs of the inputs R, A, L, Lc, T and M give all six outputs, each
 * output can be copied, Clear empties everything, and the diagram checkbox is stored as a
 * preference. Field access, the clipboard and preferences go through the ToolScreens helpers.
 */
package net.norvolin.handysurveyingtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static net.norvolin.handysurveyingtools.ToolScreens.*;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CurveSolverActivityTest {
    /**
     * Output fields, in the order outputs() joins them.
     */
    static final int[] OUT = {R.id.editTextOutputR, R.id.editTextOutputA, R.id.editTextOutputL,
            R.id.editTextOutputLc, R.id.editTextOutputT, R.id.editTextOutputM};

    static String outputs(CurveSolverActivity a) {
        StringBuilder sb = new StringBuilder();
        for (int id : OUT) sb.append(get(a, id)).append(' ');
        // trim drops the trailing space, and it leaves an empty string when every output is empty.
        return sb.toString().trim();
    }

    @Test
    public void radiusAndAngleGiveTheRestAndEachCopies() {
        CurveSolverActivity a = Robolectric.buildActivity(CurveSolverActivity.class).setup().get();
        set(a, R.id.editTextInputR, "100");
        set(a, R.id.editTextInputA, "60");
        a.onSolve(null);
        // For R 100 and A 60, the values match 2·100·sin 30° = 100, 100·π/3 ≈ 104.720, 100·tan 30°
        // ≈ 57.735 and 100·(1 − cos 30°) ≈ 13.397.
        assertEquals("100.000 60.00000 100.000 104.720 57.735 13.397", outputs(a));
        View v = a.findViewById(R.id.editTextOutputR);
        // Each copy handler puts its own output on the clipboard, whatever view is passed in.
        a.onCopyR(v); assertEquals("100.000", clip());
        a.onCopyA(v); assertEquals("60.00000", clip());
        a.onCopyL(v); assertEquals("100.000", clip());
        a.onCopyLc(v); assertEquals("104.720", clip());
        a.onCopyT(v); assertEquals("57.735", clip());
        a.onCopyM(v); assertEquals("13.397", clip());
        a.onClear(null);
        // After Clear, both inputs and every output are empty, so the joined string is empty.
        assertEquals("", get(a, R.id.editTextInputR) + get(a, R.id.editTextInputA) + outputs(a));
    }

    @Test
    public void otherPairsSolveInDms() {
        format(0);
        CurveSolverActivity a = Robolectric.buildActivity(CurveSolverActivity.class).setup().get();
        set(a, R.id.editTextInputL, "100");
        set(a, R.id.editTextInputA, "60 0 0");
        a.onSolve(null);
        // With format(0), the angle is entered and shown as degrees, minutes and seconds, "60 0
        // 0.0".
        assertEquals("100.000 60 0 0.0 100.000 104.720 57.735 13.397", outputs(a));
        // Each pair that follows describes the same curve, so every solve gives the same six
        // outputs.
        a.onClear(null);
        set(a, R.id.editTextInputR, "100");
        set(a, R.id.editTextInputT, "57.73503");
        a.onSolve(null);
        assertEquals("100.000 60 0 0.0 100.000 104.720 57.735 13.397", outputs(a));
        a.onClear(null);
        set(a, R.id.editTextInputR, "100");
        set(a, R.id.editTextInputM, "13.39746");
        a.onSolve(null);
        assertEquals("100.000 60 0 0.0 100.000 104.720 57.735 13.397", outputs(a));
        a.onClear(null);
        set(a, R.id.editTextInputLc, "104.71976");
        set(a, R.id.editTextInputA, "60 0 0");
        a.onSolve(null);
        assertEquals("100.000 60 0 0.0 100.000 104.720 57.735 13.397", outputs(a));
    }

    @Test
    public void diagramIsHiddenAndStaysHidden() {
        CurveSolverActivity a = Robolectric.buildActivity(CurveSolverActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageViewDiagram).getVisibility());
        a.findViewById(R.id.checkBoxShowDiagram).performClick();
        // Unchecking the box hides the diagram at once and stores ShowDiagram as false; a new
        // activity reads that value and starts with the diagram hidden.
        assertEquals(View.GONE, a.findViewById(R.id.imageViewDiagram).getVisibility());
        assertFalse(prefs().getBoolean("ShowDiagram", true));
        a = Robolectric.buildActivity(CurveSolverActivity.class).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.imageViewDiagram).getVisibility());
    }

    @Test
    public void unreadableNumberIsReported() {
        CurveSolverActivity a = Robolectric.buildActivity(CurveSolverActivity.class).setup().get();
        set(a, R.id.editTextInputR, "-");
        set(a, R.id.editTextInputA, "60");
        a.onSolve(null);
        // A lone minus sign cannot be read as a number, and solving reports it with a toast.
        assertEquals("Invalid number entered", ShadowToast.getTextOfLatestToast());
    }
}
