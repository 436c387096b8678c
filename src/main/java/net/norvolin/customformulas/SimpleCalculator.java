/*
 * Runs a small keypad calculator inside an AlertDialog and hands the display text back through a
 * SimpleCalculatorCallback. ShowCalculatorTool builds one instance, inflates the keypad and wires
 * each button to doAction with a one-character key code, copying getResult into the EditText after
 * each press. doAction keeps two levels of precedence: *, / and ^ fold into this_term at once
 * through enterNum, while + and - wait in addsub and are applied to prev_term by the next additive
 * key or by equals. The memory value outlives the dialog in the default SharedPreferences under
 * "Memory".
 */
package net.norvolin.customformulas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import net.norvolin.handysurveying.R;

public class SimpleCalculator implements SimpleCalculatorCallback
{
    /**
     * Text shown on the keypad. Every number entered into the calculation is parsed from here, and
     * it is what getResult and the OK button return.
     */
    private String display = "";
    /**
     * Memory register held as text. ShowCalculatorTool replaces it with the stored preference.
     */
    private String memory = "0";
    /**
     * When true, the next digit or dot starts a fresh number instead of appending. It starts true,
     * so the first digit replaces the starting text.
     */
    private boolean clearIt = true;
    /**
     * Pending multiplicative operator ('*', '/' or '^') or 0; the next enterNum applies it to
     * this_term.
     */
    private char muldiv = 0;
    /**
     * Pending additive operator ('+' or '-') or 0; the next additive key or doEquals applies it to
     * prev_term.
     */
    private char addsub = 0;
    /**
     * Running value of the current additive term, built up by *, / and ^.
     */
    private double this_term = 0.0;
    /**
     * Running sum of the additive terms finished so far.
     */
    private double prev_term = 0.0;
    /**
     * Previous key, used to ignore a second press of the same operator and to let a different
     * operator replace it.
     */
    private char lastChar = 0;
    /**
     * The + or - pending before the last + or - key, so a different operator key straight after
     * can undo that sum.
     */
    private char prevAddsub = 0;
    /**
     * When true, the sin, cos, tan and pi keys act as asin, acos, atan and e. The button listeners
     * set it back to false after one of those keys.
     */
    private boolean inverse = false;
    /**
     * Inflated keypad view. It must be set before RenameKeys runs.
     */
    View textEntryView = null;
    /**
     * Receives the display when OK is pressed. While it is null, nothing is handed back.
     */
    private SimpleCalculatorCallback mCallBack = null;
    /**
     * Context used to save memory. While it is null, the MS key changes only the field.
     */
    Context parentCon = null;

    /**
     * Lets a SimpleCalculator serve as a callback itself. The value replaces display only, leaving
     * the EditText, clearIt and the pending operators as they are.
     */
    public void onValueComputed(String value)
    {
        display = value;
    }

    /**
     * Relabels the four keys to match inverse. textEntryView must already be inflated, or the
     * findViewById call throws a NullPointerException.
     */
    public void RenameKeys()
    {
        // rename buttons based on inverse mode
        Button sinbutton = (Button)textEntryView.findViewById(R.id.buttonSin);
        sinbutton.setText(inverse ? "asin" : "sin");

        Button cosbutton = (Button)textEntryView.findViewById(R.id.buttonCos);
        cosbutton.setText(inverse ? "acos" : "cos");

        Button tanbutton = (Button)textEntryView.findViewById(R.id.buttonTan);
        tanbutton.setText(inverse ? "atan" : "tan");

        Button pibutton = (Button)textEntryView.findViewById(R.id.buttonPi);
        pibutton.setText(inverse ? "e" : "pi");
    }

    public String getResult()
    {
        return display;
    }

    /**
     * Parses display as a double. Commas become dots first and that change is written back, so
     * "3,5" reads as 3.5 and the display then shows "3.5". Text that still fails to parse, such as
     * a lone minus sign, yields 0.0.
     */
    private double getValue()
    {
        double this_num = 0.0;
        try
        {
            // treat "," as a decimal separator
            display = display.replaceAll(",", ".");
            this_num = Double.parseDouble(display);
        }
        catch (NumberFormatException e)
        {

        }
        return this_num;
    }

    /**
     * Folds the number on display into this_term using the pending muldiv. For example, with 2
     * entered, '^' pending and then 3, this_term becomes 8. An empty display leaves this_term and
     * muldiv unchanged, but clearIt is still set.
     */
    private void enterNum()
    {
        if (display.length() > 0)
        {
            double this_num = getValue();
            if (muldiv == '*')
            {
                this_term = this_term * this_num;
            }
            else if (muldiv == '/')
            {
                // This is double division, so dividing by 0 gives Infinity or NaN rather than
                // throwing, and that text later appears on the display.
                this_term = this_term / this_num;
            }
            else if (muldiv == '^')
            {
                this_term = Math.pow(this_term, this_num);
            }
            else
            {
                this_term = this_num;
            }
            // Cleared so that a second enterNum on the same display cannot apply the operator
            // twice.
            muldiv = 0;
        }
        // Set even when the display was empty, so the next digit always starts a new number.
        clearIt = true;
    }

    /**
     * Finishes the expression: the last number goes through enterNum, addsub folds it into
     * prev_term, and the result becomes display. For 2 + 3 * 4 =, enterNum makes this_term 12, '+'
     * adds prev_term 2, and display becomes "14.0".
     */
    public void doEquals()
    {
        enterNum();

        if (addsub == '+')
        {
            this_term = prev_term + this_term;
        }
        else if (addsub == '-')
        {
            this_term = prev_term - this_term;
        }
        display = Double.toString(this_term);
        // Leaving addsub as '+' with prev_term at 0 lets a following operator chain from the
        // result: pressing + next gives prev_term 0 + 14.
        prev_term = 0.0;
        addsub = '+';
        muldiv = 0;
    }

    /**
     * Applies one key code to the state; the caller then reads getResult. Digits and '.' edit
     * display, 'c' clears, '=' evaluates, and operators go through enterNum. S and R save and
     * recall memory. P, Q, U, % and I, O, T (sin, cos, tan) act only on the display text, and '#'
     * puts pi or e into it. Any other code changes only lastChar.
     */
    public void doAction(char key)
    {
        if (((key >= '0') && (key <= '9')) || (key == '.'))
        {
            // start a new number after an operator
            if (clearIt)
            {
                // After 5 +, clearIt is true, so pressing 3 shows "3" rather than "53".
                display = "";
                clearIt = false;
            }
            // append this character
            display += key;
        }
        else if (key == 'c')
        {
            // Clears the pending calculation and the display. Memory, inverse and prevAddsub are
            // kept.
            muldiv = 0;
            addsub = 0;
            this_term = 0.0;
            prev_term = 0.0;
            display = "";
            lastChar = 0;
        }
        else if (key == '=')
        {
            doEquals();
        }
        else if ("+-*/^".indexOf(key) >= 0 && "+-*/^".indexOf(lastChar) >= 0 && lastChar != key)
        {
            // An operator key straight after another replaces it. The number shown was already
            // taken by the first key, so it is not folded in again.
            if (lastChar == '+' || lastChar == '-')
            {
                // Undoes the sum the first key made, using prevAddsub to tell whether this_term
                // was added or subtracted. For 2 + 5 - followed by +, prev_term goes from 7 back
                // to 2.
                prev_term = (prevAddsub == '+') ? prev_term - this_term
                        : (prevAddsub == '-') ? prev_term + this_term : 0.0;
                // For 5 + followed by *, prevAddsub is 0, so prev_term becomes 0 and addsub 0, and
                // muldiv '*' then applies to this_term 5.
                addsub = prevAddsub;
            }
            // Any pending multiplicative operator is dropped, so the new key alone decides what
            // happens next.
            muldiv = 0;
            if (key == '+' || key == '-')
            {
                // Redoes the sum with the new additive operator. Continuing 2 + 5 - +, prev_term
                // becomes 2 + 5 = 7 and addsub becomes '+'.
                prevAddsub = addsub;
                prev_term = (addsub == '+') ? prev_term + this_term
                        : (addsub == '-') ? prev_term - this_term : this_term;
                addsub = key;
            }
            else
                muldiv = key;
        }
        else if ((key == '+') && (lastChar != key))
        {
            // A repeated + fails the lastChar test and falls through every branch, so pressing +
            // twice adds the number only once.
            enterNum();

            // prevAddsub records the operator that was pending before this one, so an operator
            // swap right after can undo the fold below.
            prevAddsub = addsub;
            if (addsub == '+')
            {
                prev_term += this_term;
            }
            else if (addsub == '-')
            {
                prev_term -= this_term;
            }
            else
            {
                // With no pending additive operator, the term starts the sum: after 2 +, prev_term
                // is 2.
                prev_term = this_term;
            }
            addsub = '+';
        }
        else if ((key == '-') && (lastChar != key))
        {
            // add the number we just entered to the term
            enterNum();

            // Same folding as the + key; only the stored operator differs, so 9 - 4 = gives "5.0".
            prevAddsub = addsub;
            if (addsub == '+')
            {
                prev_term += this_term;
            }
            else if (addsub == '-')
            {
                prev_term -= this_term;
            }
            else
            {
                prev_term = this_term;
            }
            addsub = '-';
        }
        else if ((key == '*') && (lastChar != key))
        {
            // add the number we just entered to the term
            enterNum();
            // The operator waits in muldiv until the next enterNum; this_term already holds the
            // number just entered.
            muldiv = '*';
        }
        else if ((key == '/') && (lastChar != key))
        {
            // add the number we just entered to the term
            enterNum();
            muldiv = '/';
        }
        else if ((key == '^') && (lastChar != key))
        {
            // add the number we just entered to the term
            enterNum();
            // ^ shares the multiplicative level and applies left to right: 2 + 3 ^ 2 = gives 11.0,
            // and 2 ^ 3 ^ 2 = gives 64.0.
            muldiv = '^';
        }
        else if (key == 'S')
        {
            // Stores the display text as it stands, which can be empty or a number still being
            // typed.
            memory = display;

            // save memory to preferences
            if (parentCon != null)
            {
                // Committed at once, so the next dialog finds the value when it reads "Memory".
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(parentCon);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("Memory", memory);
                editor.commit();
            }
        }
        else if (key == 'R')
        {
            // Recall only replaces the text; the number joins the calculation when the next
            // operator or = calls enterNum.
            display = memory;
        }
        else if (key == 'P')
        {
            // Toggles a leading minus on the text itself: "5" becomes "-5" and back again. An
            // empty display is left alone.
            if (display.length() > 0)
            {
                if (display.charAt(0) == '-')
                {
                    display = display.substring(1, display.length());
                }
                else
                {
                    display = "-" + display;
                }
            }
        }
        else if (key == 'Q')
        {
            if (display.length() > 0)
            {
                // Math.sqrt of a negative value gives NaN, which is then shown as text.
                double dVal = Math.sqrt(getValue());
                display = Double.toString(dVal);
            }
        }
        else if (key == 'U')
        {
            if (display.length() > 0)
            {
                double dVal = getValue();
                display = Double.toString(dVal * dVal);
            }
        }
        else if (key == '%')
        {
            if (display.length() > 0)
            {
                // Only divides the shown value by 100: 50 then % shows 0.5, and any pending
                // operator later uses that value.
                double dVal = getValue() / 100.0;
                display = Double.toString(dVal);
            }
        }
        else if (key == 'I')
        {
            if (display.length() > 0)
            {
                double dVal = getValue();
                // Trig keys work in degrees. sin converts degrees to radians first, and asin
                // converts its radian result back, so sin 30 shows about 0.5 and asin 0.5 about
                // 30.
                if (inverse)
                {
                    dVal = Math.asin(dVal) * 180.0 / Math.PI;
                }
                else
                {
                    dVal = Math.sin(dVal * Math.PI / 180.0);
                }
                display = Double.toString(dVal);
            }
        }
        else if (key == 'O')
        {
            if (display.length() > 0)
            {
                double dVal = getValue();
                // Same degree handling as sin; acos of a value outside -1 to 1 gives NaN.
                if (inverse)
                {
                    dVal = Math.acos(dVal) * 180.0 / Math.PI;
                }
                else
                {
                    dVal = Math.cos(dVal * Math.PI / 180.0);
                }
                display = Double.toString(dVal);
            }
        }
        else if (key == 'T')
        {
            if (display.length() > 0)
            {
                double dVal = getValue();
                if (inverse)
                {
                    dVal = Math.atan(dVal) * 180.0 / Math.PI;
                }
                else
                {
                    // 90 * PI / 180 is not exactly a right angle in double, so tan 90 shows a very
                    // large finite number, not Infinity.
                    dVal = Math.tan(dVal * Math.PI / 180.0);
                }
                display = Double.toString(dVal);
            }
        }
        else if (key == '#')
        {
            // Replaces whatever was shown with the constant as text; the inverse flag picks e over
            // pi.
            if (inverse)
            {
                display = Double.toString(Math.E);
            }
            else
            {
                display = Double.toString(Math.PI);
            }
        }
        // Recorded for every key, digits included, so only an operator pressed straight after
        // another operator counts as a repeat or a swap.
        lastChar = key;
    }

    static void ShowCalculatorTool(Activity con, String startDisplay,
                                   SimpleCalculatorCallback callback)
    {
        // Opens the calculator without haptic feedback.
        ShowCalculatorTool(con, startDisplay, callback, false);
    }

    /**
     * As above; with bUseHapticFeedback every key gives haptic feedback when touched.
     */
    public static void ShowCalculatorTool(Activity con, String startDisplay,
                                   SimpleCalculatorCallback callback, boolean bUseHapticFeedback)
    {

        // A new calculator is made for each dialog, so nothing carries over between dialogs except
        // the saved memory.
        final SimpleCalculator calc = new SimpleCalculator();

        calc.parentCon = con;
        calc.mCallBack = callback;

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(con);
        // Loads the value an earlier dialog's MS key saved; "0" when there is none.
        calc.memory = prefs.getString("Memory", "0");

        // create custom view for alert dialog
        LayoutInflater factory_text = LayoutInflater.from(con);
        calc.textEntryView = factory_text.inflate(R.layout.calculator_layout_cf, null);

        final EditText eDisplay = (EditText) calc.textEntryView
                .findViewById(R.id.editDisplay);
        // The starting text is shown here and also becomes display below, so OK with no key
        // pressed returns it unchanged. clearIt is still true, so the first digit replaces it.
        eDisplay.setText(startDisplay);

        // reset display to this
        calc.display = startDisplay;

        // In dark mode, only the display text colour is changed, to black.
        boolean darkMode = prefs.getBoolean("DarkMode", false);
        if (darkMode)
        {
            eDisplay.setTextColor(Color.BLACK);
        }

        eDisplay.setOnLongClickListener(new View.OnLongClickListener()
        {

            @Override
            public boolean onLongClick(View v)
            {
                // Long-pressing the display offers Copy at index 0 and Paste at index 1 in a list
                // dialog.
                CharSequence[] op = new CharSequence[2];
                op[0] = "Copy";
                op[1] = "Paste";
                new AlertDialog.Builder(con)
                        .setItems(op, new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                if (which == 0)
                                {
                                    ClipboardManager cm = (ClipboardManager) con
                                            .getSystemService(Context.CLIPBOARD_SERVICE);
                                    String text = eDisplay.getText()
                                            .toString();
                                    // Copies the EditText text, which matches display because
                                    // every key listener writes display back after each press.
                                    cm.setText(text);
                                    Toast.makeText(con, text + " copied to the clipboard",
                                            Toast.LENGTH_SHORT).show();
                                }
                                else if (which == 1)
                                {
                                    ClipboardManager clipboard = (ClipboardManager) con
                                            .getSystemService(Context.CLIPBOARD_SERVICE);
                                    CharSequence clip = clipboard.getText();
                                    String text = clip != null ? clip.toString() : "";
                                    // Paste replaces display only when the clipboard holds text;
                                    // an empty or missing clip just redraws the current display.
                                    // getValue parses the pasted text later, so text that is not a
                                    // number counts as 0.0.
                                    if (text.length() > 0)
                                    {
                                        calc.display = text;
                                    }
                                    eDisplay.setText(calc.display);
                                }
                            }
                        }).show();
                // Returning true consumes the long press, so the EditText's own long-click action
                // does not also run.
                return true;
            }
        });

        Button buttonInv = (Button) calc.textEntryView
                .findViewById(R.id.buttonInv);
        buttonInv.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Inv toggles the mode and relabels the keys; it does not touch the display.
                calc.inverse = !calc.inverse;
                calc.RenameKeys();
            }
        });
        Button buttonSin = (Button) calc.textEntryView
                .findViewById(R.id.buttonSin);
        buttonSin.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                calc.doAction('I');
                eDisplay.setText(calc.getResult());
                // After one trig or constant key the mode drops back to normal and the labels
                // follow, so inverse applies to one key at a time.
                calc.inverse = false;
                calc.RenameKeys();
            }
        });

        Button buttonCos = (Button) calc.textEntryView
                .findViewById(R.id.buttonCos);
        buttonCos.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                calc.doAction('O');
                eDisplay.setText(calc.getResult());
                calc.inverse = false;
                calc.RenameKeys();
            }
        });
        Button buttonTan = (Button) calc.textEntryView
                .findViewById(R.id.buttonTan);
        buttonTan.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                calc.doAction('T');
                eDisplay.setText(calc.getResult());
                calc.inverse = false;
                calc.RenameKeys();
            }
        });
        Button buttonPi = (Button) calc.textEntryView
                .findViewById(R.id.buttonPi);
        buttonPi.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                calc.doAction('#');
                eDisplay.setText(calc.getResult());
                calc.inverse = false;
                calc.RenameKeys();
            }
        });
        ImageButton buttonDMS = (ImageButton) calc.textEntryView
                .findViewById(R.id.buttonDMS);
        buttonDMS.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String oldValue = eDisplay.getText().toString();
                // An empty field is set to "0" before the DMS editor opens; this changes only the
                // EditText, not display.
                if (oldValue.length() == 0)
                {
                    eDisplay.setText("0");
                }
                // calc goes in as the last argument; as a SimpleCalculatorCallback, its
                // onValueComputed replaces display only.
                net.norvolin.handysurveyingtools.Utils.editDMS(con, v, eDisplay, false, true, calc);
            }
        });

        Button buttonMS = (Button) calc.textEntryView
                .findViewById(R.id.buttonMS);
        buttonMS.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // MS saves the display; writing it back leaves the field unchanged.
                calc.doAction('S');
                eDisplay.setText(calc.getResult());
            }
        });
        Button buttonMR = (Button) calc.textEntryView
                .findViewById(R.id.buttonMR);
        buttonMR.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                calc.doAction('R');
                eDisplay.setText(calc.getResult());
            }
        });
        Button buttonPlusMinus = (Button) calc.textEntryView
                .findViewById(R.id.buttonPlusMinus);
        buttonPlusMinus.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                calc.doAction('P');
                eDisplay.setText(calc.getResult());
            }
        });
        ImageButton buttonSqrt = (ImageButton) calc.textEntryView
                .findViewById(R.id.buttonSqrt);
        buttonSqrt.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                calc.doAction('Q');
                eDisplay.setText(calc.getResult());
            }
        });

        Button buttonSeven = (Button) calc.textEntryView
                .findViewById(R.id.buttonSeven);
        buttonSeven.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Every key listener takes the same two steps: pass one code to doAction, then
                // copy getResult into the EditText, the only place the display is drawn.
                calc.doAction('7');
                eDisplay.setText(calc.getResult());
            }
        });
        Button buttonEight = (Button) calc.textEntryView
                .findViewById(R.id.buttonEight);
        buttonEight.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                calc.doAction('8');
                eDisplay.setText(calc.getResult());
            }
        });

        Button buttonNine = (Button) calc.textEntryView
                .findViewById(R.id.buttonNine);
        buttonNine.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                calc.doAction('9');
                eDisplay.setText(calc.getResult());
            }
        });
        ImageButton buttonPwrOf = (ImageButton) calc.textEntryView
                .findViewById(R.id.buttonPwrOf);
        buttonPwrOf.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The power key sends '^', which sits on the same level as * and /.
                calc.doAction('^');
                eDisplay.setText(calc.getResult());
            }
        });

        Button buttonFour = (Button) calc.textEntryView
                .findViewById(R.id.buttonFour);
        buttonFour.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                calc.doAction('4');
                eDisplay.setText(calc.getResult());
            }
        });
        Button buttonFive = (Button) calc.textEntryView
                .findViewById(R.id.buttonFive);
        buttonFive.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                calc.doAction('5');
                eDisplay.setText(calc.getResult());
            }
        });
        Button buttonSix = (Button) calc.textEntryView
                .findViewById(R.id.buttonSix);
        buttonSix.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                calc.doAction('6');
                eDisplay.setText(calc.getResult());
            }
        });
        ImageButton buttonSquared = (ImageButton) calc.textEntryView
                .findViewById(R.id.buttonSquared);
        buttonSquared.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // 'U' replaces the shown value with its square.
                calc.doAction('U');
                eDisplay.setText(calc.getResult());
            }
        });

        Button buttonOne = (Button) calc.textEntryView
                .findViewById(R.id.buttonOne);
        buttonOne.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                calc.doAction('1');
                eDisplay.setText(calc.getResult());
            }
        });
        Button buttonTwo = (Button) calc.textEntryView
                .findViewById(R.id.buttonTwo);
        buttonTwo.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                calc.doAction('2');
                eDisplay.setText(calc.getResult());
            }
        });
        Button buttonThree = (Button) calc.textEntryView
                .findViewById(R.id.buttonThree);
        buttonThree.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                calc.doAction('3');
                eDisplay.setText(calc.getResult());
            }
        });
        ImageButton buttonPercent = (ImageButton) calc.textEntryView
                .findViewById(R.id.buttonPercent);
        buttonPercent.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // '%' divides the shown value by 100.
                calc.doAction('%');
                eDisplay.setText(calc.getResult());
            }
        });

        Button buttonZero = (Button) calc.textEntryView
                .findViewById(R.id.buttonZero);
        buttonZero.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                calc.doAction('0');
                eDisplay.setText(calc.getResult());
            }
        });
        Button buttonDot = (Button) calc.textEntryView
                .findViewById(R.id.buttonDot);
        buttonDot.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                calc.doAction('.');
                eDisplay.setText(calc.getResult());
            }
        });
        Button buttonDivide = (Button) calc.textEntryView
                .findViewById(R.id.buttonDivide);
        buttonDivide.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                calc.doAction('/');
                eDisplay.setText(calc.getResult());
            }
        });
        Button buttonTimes = (Button) calc.textEntryView
                .findViewById(R.id.buttonTimes);
        buttonTimes.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                calc.doAction('*');
                eDisplay.setText(calc.getResult());
            }
        });
        Button buttonMinus = (Button) calc.textEntryView
                .findViewById(R.id.buttonMinus);
        buttonMinus.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                calc.doAction('-');
                eDisplay.setText(calc.getResult());
            }
        });
        Button buttonPlus = (Button) calc.textEntryView
                .findViewById(R.id.buttonPlus);
        buttonPlus.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                calc.doAction('+');
                eDisplay.setText(calc.getResult());
            }
        });
        Button buttonEquals = (Button) calc.textEntryView
                .findViewById(R.id.buttonEquals);
        buttonEquals.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // '=' folds every pending operator, and the result text replaces the field.
                calc.doAction('=');
                eDisplay.setText(calc.getResult());
            }
        });
        Button buttonClear = (Button) calc.textEntryView
                .findViewById(R.id.buttonClear);
        buttonClear.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // 'c' leaves display empty, so the field is cleared as well.
                calc.doAction('c');
                eDisplay.setText(calc.getResult());
            }
        });

        if (bUseHapticFeedback)
        {
            // Haptics use touch listeners, which sit alongside the click listeners set above
            // rather than replacing them.
            AddHapticFeedback(calc.textEntryView);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(con,
                AlertDialog.THEME_HOLO_LIGHT);
        builder.setView(calc.textEntryView);
        // OK hands back display as it stands, with no pending operator evaluated, so after 2 + 3
        // it returns "3". Text typed straight into the EditText is not read.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // pass the result back to the caller
                if (calc.mCallBack != null)
                {
                    calc.mCallBack.onValueComputed(calc.display);
                }
            }
        });

        // No negative button is set, so closing the dialog any other way calls nothing.
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Walks the view tree depth first and gives each Button and ImageButton a touch listener.
     * ImageButton does not extend Button, hence the two checks.
     */
    private static void AddHapticFeedback(View view)
    {
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                AddHapticFeedback(((ViewGroup) view).getChildAt(i));
            }
        }
        else if (view instanceof Button || view instanceof ImageButton)
        {
            view.setOnTouchListener(new View.OnTouchListener()
            {
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Feedback fires once per press, on the down event.
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    // Returning false leaves the event unconsumed, so the normal press and click
                    // handling still happens.
                    return false;
                }
            });
        }
    }
}
