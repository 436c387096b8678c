/*
 * Exercises the calculator dialog that the tools main screen and the custom formulas menu open, by
 * clicking its keys and reading its display. Every action is followed by idling the main looper,
 * so posted work such as a new dialog or toast has run before it is checked. The fields activity
 * and calc hold the host activity and the latest calculator dialog; they are set by
 * openFromMainScreen or by a test itself, and each new opening replaces them. Memory and the
 * haptic setting live in the default SharedPreferences, which the tests read and write directly.
 */
package net.norvolin.customformulas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.norvolin.handysurveying.R;
import net.norvolin.handysurveyingtools.ToolsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SimpleCalculatorTest {
    private Activity activity;
    private AlertDialog calc;

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Depth-first search for a Button whose label equals text exactly; it returns the first match
     * or null, so a wrong label makes the caller's performClick throw NullPointerException.
     */
    private static View find(View root, String text) {
        if (root instanceof Button && text.equals(((Button) root).getText().toString())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    /** Opens the calculator the way the main screen's Calculator button does. */
    private void openFromMainScreen() {
        activity = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        // Clicking the button found by its label reaches the same handler a user's tap would.
        find(activity.getWindow().getDecorView(), "Calculator").performClick();
        idle();
        calc = ShadowAlertDialog.getLatestAlertDialog();
    }

    private String display() { return ((EditText) calc.findViewById(R.id.editDisplay)).getText().toString(); }

    /**
     * Clicks each key in turn, idling after every one, and returns the display text after the
     * last.
     */
    private String press(int... keys) {
        for (int key : keys) {
            calc.findViewById(key).performClick();
            idle();
        }
        return display();
    }

    private String label(int key) { return ((TextView) calc.findViewById(key)).getText().toString(); }

    /**
     * Long-pressing the display opens a list dialog; item 0 copies and item 1 pastes, as the
     * copy-and-paste test uses them.
     */
    private void longPressDisplay(int item) {
        calc.findViewById(R.id.editDisplay).performLongClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private static boolean touchGivesHaptic(View key) {
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Only the VIRTUAL_KEY constant counts as haptic feedback here.
        return shadowOf(key).lastHapticFeedbackPerformed() == HapticFeedbackConstants.VIRTUAL_KEY;
    }

    @Test
    public void mainScreenKeypadRespectsPrecedenceAndGivesHapticFeedback() {
        openFromMainScreen();
        // 2 + 3 × 4 gives 14, so × binds tighter than +; applying the keys left to right would
        // give 20.
        assertEquals("14.0", press(R.id.buttonTwo, R.id.buttonPlus, R.id.buttonThree, R.id.buttonTimes,
                R.id.buttonFour, R.id.buttonEquals));
        // 9 - 8 / 4 ^ 2: the / and ^ chain is (8 / 4) ^ 2 = 4, taken before the subtraction.
        assertEquals("5.0", press(R.id.buttonClear, R.id.buttonNine, R.id.buttonMinus, R.id.buttonEight,
                R.id.buttonDivide, R.id.buttonFour, R.id.buttonPwrOf, R.id.buttonTwo, R.id.buttonEquals));
        // After Clear, digits and the dot build the display text as typed, with no ".0" added.
        assertEquals("1.5", press(R.id.buttonClear, R.id.buttonOne, R.id.buttonDot, R.id.buttonFive));
        assertTrue(touchGivesHaptic(calc.findViewById(R.id.buttonSeven)));
        assertTrue(touchGivesHaptic(calc.findViewById(R.id.buttonSqrt)));
        // The calculator is opened again after UseHapticFeedback is switched off, and its keys
        // must then give no feedback.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("UseHapticFeedback", false).commit();
        openFromMainScreen();
        assertFalse(touchGivesHaptic(calc.findViewById(R.id.buttonSeven)));
    }

    @Test
    public void anOperatorKeyStraightAfterAnotherReplacesIt() {
        openFromMainScreen();
        // 3 × + 2 gives 5: the + replaced the × instead of being applied to it.
        assertEquals("5.0", press(R.id.buttonThree, R.id.buttonTimes, R.id.buttonPlus, R.id.buttonTwo, R.id.buttonEquals));
        // 2 + 3 - * 4 = is 2 + 3 * 4
        assertEquals("14.0", press(R.id.buttonClear, R.id.buttonTwo, R.id.buttonPlus, R.id.buttonThree,
                R.id.buttonMinus, R.id.buttonTimes, R.id.buttonFour, R.id.buttonEquals));
    }

    @Test
    public void signRootSquareAndPercentKeys() {
        openFromMainScreen();
        // Each key works on the display: sqrt 9 = 3, the sign flip gives −3, squaring gives 9, and
        // percent gives 9 / 100 = 0.09.
        assertEquals("3.0", press(R.id.buttonNine, R.id.buttonSqrt));
        assertEquals("-3.0", press(R.id.buttonPlusMinus));
        assertEquals("9.0", press(R.id.buttonSquared));
        assertEquals("0.09", press(R.id.buttonPercent));
    }

    @Test
    public void trigKeysWorkInDegreesAndInverseLastsOneKey() {
        openFromMainScreen();
        // A function key leaves its result open for appending, so each sum starts with Clear.
        assertEquals(0.5, Double.parseDouble(press(R.id.buttonThree, R.id.buttonZero, R.id.buttonSin)), 1e-12);
        assertEquals(0.5, Double.parseDouble(press(R.id.buttonClear, R.id.buttonSix, R.id.buttonZero,
                R.id.buttonCos)), 1e-12);
        assertEquals(1.0, Double.parseDouble(press(R.id.buttonClear, R.id.buttonFour, R.id.buttonFive,
                R.id.buttonTan)), 1e-12);
        // Inv changes the labels of the trig keys to their inverses and the pi key to e, until one
        // of those keys is pressed.
        press(R.id.buttonInv);
        assertEquals("asin acos atan e", label(R.id.buttonSin) + " " + label(R.id.buttonCos) + " "
                + label(R.id.buttonTan) + " " + label(R.id.buttonPi));
        // The display still holds 1.0 from tan 45, so atan gives 45 degrees back and the labels
        // return to normal.
        assertEquals(45.0, Double.parseDouble(press(R.id.buttonTan)), 1e-9);
        assertEquals("sin cos", label(R.id.buttonSin) + " " + label(R.id.buttonCos));
        // arccos 0.5 = 60° and arcsin 0.5 = 30°, so inverse results are also in degrees.
        assertEquals(60.0, Double.parseDouble(press(R.id.buttonClear, R.id.buttonDot, R.id.buttonFive,
                R.id.buttonInv, R.id.buttonCos)), 1e-9);
        assertEquals(30.0, Double.parseDouble(press(R.id.buttonClear, R.id.buttonDot, R.id.buttonFive,
                R.id.buttonInv, R.id.buttonSin)), 1e-9);
        // Pi replaces the 30 on the display instead of appending to it, and Inv followed by Pi
        // gives e.
        assertEquals(Double.toString(Math.PI), press(R.id.buttonPi));
        assertEquals(Double.toString(Math.E), press(R.id.buttonInv, R.id.buttonPi));
    }

    @Test
    public void memoryIsKeptInPreferencesAcrossCalculators() {
        openFromMainScreen();
        // MS writes the display text "42" under the Memory key.
        press(R.id.buttonFour, R.id.buttonTwo, R.id.buttonMS);
        assertEquals("42", PreferenceManager.getDefaultSharedPreferences(activity).getString("Memory", ""));
        // The positive button closes the calculator; a new one opens with an empty display, but MR
        // brings back the stored text "42".
        calc.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        openFromMainScreen();
        assertEquals("", display());
        assertEquals("42", press(R.id.buttonMR));
    }

    @Test
    public void dmsKeyEditsTheDisplayAsDegreesMinutesSeconds() {
        openFromMainScreen();
        // 12.5 degrees splits into 12 degrees and 0.5 × 60 = 30 minutes in the DMS dialog.
        press(R.id.buttonOne, R.id.buttonTwo, R.id.buttonDot, R.id.buttonFive, R.id.buttonDMS);
        AlertDialog dms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("12", ((EditText) dms.findViewById(R.id.editTextDeg)).getText().toString());
        assertEquals("30", ((EditText) dms.findViewById(R.id.editTextMinInt)).getText().toString());
        // seconds that are no number are refused, not read as 0
        ((EditText) dms.findViewById(R.id.editTextSec)).setText("3..6");
        dms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The refused value leaves the display at 12.5, as the next press shows while it opens the
        // dialog again.
        assertEquals("Could not convert number", ShadowToast.getTextOfLatestToast());
        assertEquals("12.5", press(R.id.buttonDMS));
        dms = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dms.findViewById(R.id.editTextSec)).setText("36");
        dms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // 12 + 30/60 + 36/3600 = 12.51, written back with six decimals; doubled, it gives 25.02.
        assertEquals("12.510000", display());
        assertEquals("25.02", press(R.id.buttonTimes, R.id.buttonTwo, R.id.buttonEquals));
    }

    @Test
    public void longPressCopiesAndPastesTheDisplay() {
        openFromMainScreen();
        press(R.id.buttonSeven);
        longPressDisplay(0);
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying puts the display text on the clipboard and confirms it with a toast.
        assertEquals("7", cm.getText().toString());
        assertEquals("7 copied to the clipboard", ShadowToast.getTextOfLatestToast());
        cm.setText("123");
        longPressDisplay(1);
        // Pasting replaces the display, and the pasted text computes like typed digits: 123 + 1 =
        // 124.0.
        assertEquals("123", display());
        assertEquals("124.0", press(R.id.buttonPlus, R.id.buttonOne, R.id.buttonEquals));
    }

    @Test
    public void customFormulasMenuOpensCalculatorWithoutHaptics() {
        activity = Robolectric.buildActivity(CustomFormulasActivity.class).setup().get();
        // The custom formulas menu item opens the same calculator dialog.
        shadowOf(activity).clickMenuItem(R.id.action_calc);
        idle();
        calc = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("6.0", press(R.id.buttonTwo, R.id.buttonTimes, R.id.buttonThree, R.id.buttonEquals));
        // With default preferences, this calculator gives no haptic feedback, unlike the one
        // opened from the tools main screen.
        assertFalse(touchGivesHaptic(calc.findViewById(R.id.buttonSeven)));
        calc.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button dismisses the dialog.
        assertFalse(calc.isShowing());
    }
}
