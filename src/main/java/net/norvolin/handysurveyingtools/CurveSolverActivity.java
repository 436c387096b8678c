/*
 * Solves a circular curve from two of six values entered on screen: R, the angle A in degrees, L =
 * 2R·sin(A/2), Lc = R·π·A/180, T = R·tan(A/2) and M = R·(1 − cos(A/2)). onSolve reads the six
 * input fields and runs the Compute* formulas in three fixed passes to fill in unknowns. It then
 * writes every known value to the matching output field, using precision and bearing settings from
 * the default shared preferences. onClear blanks all twelve fields, and each onCopy* handler
 * copies one output field through CopyToClipboard. The ShowDiagram preference, read in onCreate
 * and written in onShowDiagram, decides whether the diagram image is shown.
 */
package net.norvolin.handysurveyingtools;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.text.DecimalFormat;

public class CurveSolverActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_curve_solver);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The preference defaults to true, so the diagram is shown until the user unchecks the
        // box.
        boolean showDiagram = prefs.getBoolean("ShowDiagram", true);
        CheckBox cb = (CheckBox) findViewById(R.id.checkBoxShowDiagram);
        cb.setChecked(showDiagram);

        ImageView iv = (ImageView) findViewById(R.id.imageViewDiagram);
        iv.setVisibility(showDiagram ? View.VISIBLE : View.GONE);

    }

    /**
     * Click handler for the diagram checkbox: it applies the new checked state to the image and
     * saves it so that onCreate restores it next time.
     */
    public void onShowDiagram(View v)
    {
        CheckBox cb = (CheckBox) findViewById(R.id.checkBoxShowDiagram);

        ImageView iv = (ImageView) findViewById(R.id.imageViewDiagram);
        iv.setVisibility(cb.isChecked() ? View.VISIBLE : View.GONE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ShowDiagram", cb.isChecked());
        // commit writes synchronously on this thread and returns whether it succeeded; that result
        // is ignored.
        editor.commit();
    }

    /**
     * A is in degrees and is halved before conversion to radians. Example: R=100, A=90 gives
     * 200·sin 45° ≈ 141.421.
     */
    public double ComputeLfromRA(double R, double A)
    {
        return R * 2.0 * Math.sin(A / 2.0 * Math.PI / 180.0);
    }

    public double ComputeRfromLA(double L, double A)
    {
        // With A = 0 the sine is 0, so the result is infinite, or NaN when L is also 0.
        return L / (2.0 * Math.sin(A / 2.0 * Math.PI / 180.0));
    }

    /**
     * When L exceeds 2R the asin argument is above 1 and the result is NaN. Example: L=141.421,
     * R=100 gives 2·asin(0.70711) = 90.
     */
    public double ComputeAfromLR(double L, double R)
    {
        return 2.0 * Math.asin(L / (2.0 * R)) * 180.0 / Math.PI;
    }

    /**
     * Example: R=100, A=90 gives 100·tan 45° = 100.
     */
    public double ComputeTfromRA(double R, double A)
    {
        return R * Math.tan(A / 2.0 * Math.PI / 180.0);
    }

    public double ComputeRfromTA(double T, double A)
    {
        // With A = 0 the tangent is 0, so the radius comes out infinite.
        return T / Math.tan(A / 2.0 * Math.PI / 180.0);
    }

    /**
     * For positive R, atan2(T, R) equals atan(T/R). With R = 0 and T positive it still gives 90°,
     * so A = 180.
     */
    public double ComputeAfromTR(double T, double R)
    {
        return 2.0 * Math.atan2(T, R) * 180.0 / Math.PI;
    }

    /**
     * Example: R=100, A=90 gives 100·(1 − cos 45°) ≈ 29.289.
     */
    public double ComputeMfromRA(double R, double A)
    {
        return R * (1.0 - Math.cos(A / 2.0 * Math.PI / 180.0));
    }

    public double ComputeRfromMA(double M, double A)
    {
        return M / (1.0 - Math.cos(A / 2.0 * Math.PI / 180.0));
    }

    /**
     * acos needs 1 − M/R within −1..1, so M above 2R gives NaN. Example: M=29.289, R=100 gives
     * 2·acos(0.70711) = 90.
     */
    public double ComputeAfromMR(double M, double R)
    {
        return Math.acos(1.0 - M / R) * 2.0 * 180.0 / Math.PI;
    }


    public void onSolve(View view)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // All lengths share one format built from EastNorthDecPlaces (default 3). bearingFormat
        // controls both how A is read and how it is written back.
        DecimalFormat dfNORTH_SOUTH = Utils.makeDecFormat(1, prefs.getInt("EastNorthDecPlaces", 3));
        int bearingDecPlaces = prefs.getInt("BearingDecPlaces", 1);
        int bearingFormat = prefs.getInt("BearingFormat", 1);

        try
        {
            EditText editTextInputR = (EditText) findViewById(R.id.editTextInputR);
            EditText editTextInputA = (EditText) findViewById(R.id.editTextInputA);
            EditText editTextInputL = (EditText) findViewById(R.id.editTextInputL);
            EditText editTextInputLc = (EditText) findViewById(R.id.editTextInputLc);
            EditText editTextInputT = (EditText) findViewById(R.id.editTextInputT);
            EditText editTextInputM = (EditText) findViewById(R.id.editTextInputM);

            EditText editTextOutputR = (EditText) findViewById(R.id.editTextOutputR);
            EditText editTextOutputA = (EditText) findViewById(R.id.editTextOutputA);
            EditText editTextOutputL = (EditText) findViewById(R.id.editTextOutputL);
            EditText editTextOutputLc = (EditText) findViewById(R.id.editTextOutputLc);
            EditText editTextOutputT = (EditText) findViewById(R.id.editTextOutputT);
            EditText editTextOutputM = (EditText) findViewById(R.id.editTextOutputM);

            String inputRstr = editTextInputR.getText().toString();
            String inputAstr = editTextInputA.getText().toString();
            String inputLstr = editTextInputL.getText().toString();
            String inputLcstr = editTextInputLc.getText().toString();
            String inputTstr = editTextInputT.getText().toString();
            String inputMstr = editTextInputM.getText().toString();

            // Outputs are cleared before parsing, so after a bad number the toast appears and
            // every output stays blank rather than showing an earlier solve.
            editTextOutputR.setText("");
            editTextOutputA.setText("");
            editTextOutputL.setText("");
            editTextOutputLc.setText("");
            editTextOutputT.setText("");
            editTextOutputM.setText("");

            // Each flag starts as "field not empty" and later means "value known". A field holding
            // only spaces counts as filled and goes to the parser.
            boolean validInputR = !inputRstr.isEmpty();
            boolean validInputA = !inputAstr.isEmpty();
            boolean validInputL = !inputLstr.isEmpty();
            boolean validInputLc = !inputLcstr.isEmpty();
            boolean validInputT = !inputTstr.isEmpty();
            boolean validInputM = !inputMstr.isEmpty();

            double R = 0.0;
            double A = 0.0;
            double L = 0.0;
            double Lc = 0.0;
            double T = 0.0;
            double M = 0.0;

            if(validInputR)
            {
                R = Utils.MyParseDoubleLocale(inputRstr);
            }
            if(validInputA)
            {
                // The angle is read with the bearing reader under the chosen format, not with
                // plain number parsing.
                A = Utils.readBearing(this, bearingFormat, inputAstr);
            }
            if(validInputL) L = Utils.MyParseDoubleLocale(inputLstr);
            if(validInputLc) Lc = Utils.MyParseDoubleLocale(inputLcstr);
            if(validInputT) T = Utils.MyParseDoubleLocale(inputTstr);
            if(validInputM) M = Utils.MyParseDoubleLocale(inputMstr);

            // Several passes so values derived in one pass can be used to derive others
            for(int n=0; n<3; n++)
            {
                // A rule fires only when its target is still unknown, so entered values are never
                // recomputed, and extra inconsistent inputs are echoed as typed. Each rule needs R
                // or A among its known values, so a pair taken only from L, Lc, T and M derives
                // nothing. Example: with only M and A given, R is found late in pass one by the
                // R-from-M rule. L, Lc and T follow in pass two, because their rules come earlier
                // in the loop.
                if ((!validInputL) && (validInputR) && (validInputA))
                {
                    L = ComputeLfromRA(R, A);
                    validInputL = true;
                }
                if ((!validInputA) && (validInputL) && (validInputR))
                {
                    A = ComputeAfromLR(L, R);
                    validInputA = true;
                }
                if ((!validInputR) && (validInputL) && (validInputA))
                {
                    R = ComputeRfromLA(L, A);
                    validInputR = true;
                }
                if ((!validInputLc) && (validInputR) && (validInputA))
                {
                    Lc = ComputeLcfromRA(R, A);
                    validInputLc = true;
                }
                if ((!validInputR) && (validInputLc) && (validInputA))
                {
                    R = ComputeRfromLcA(Lc, A);
                    validInputR = true;
                }
                if ((!validInputA) && (validInputLc) && (validInputR))
                {
                    A = ComputeAfromLcR(Lc, R);
                    validInputA = true;
                }
                if ((!validInputT) && (validInputR) && (validInputA))
                {
                    T = ComputeTfromRA(R, A);
                    validInputT = true;
                }
                if ((!validInputR) && (validInputT) && (validInputA))
                {
                    R = ComputeRfromTA(T, A);
                    validInputR = true;
                }
                if ((!validInputA) && (validInputT) && (validInputR))
                {
                    A = ComputeAfromTR(T, R);
                    validInputA = true;
                }
                if ((!validInputM) && (validInputR) && (validInputA))
                {
                    M = ComputeMfromRA(R, A);
                    validInputM = true;
                }
                if ((!validInputR) && (validInputM) && (validInputA))
                {
                    R = ComputeRfromMA(M, A);
                    validInputR = true;
                }
                if ((!validInputA) && (validInputM) && (validInputR))
                {
                    A = ComputeAfromMR(M, R);
                    validInputA = true;
                }
            }

            // Only known values are written; unknown ones stay blank from the clearing above.
            if(validInputR)
            {
                editTextOutputR.setText(dfNORTH_SOUTH.format(R));
            }
            if(validInputA)
            {
                ThreeStrings sss = Utils.bearingToStrings(this, bearingFormat, bearingDecPlaces, A);
                // Format 0 shows all three parts of the returned ThreeStrings separated by spaces;
                // any other format shows only the third part.
                if(bearingFormat == 0)
                    editTextOutputA.setText(sss.a + " " + sss.b + " " + sss.c);
                else
                    editTextOutputA.setText(sss.c);
            }
            if(validInputL)
            {
                editTextOutputL.setText(dfNORTH_SOUTH.format(L));
            }
            if(validInputLc)
            {
                editTextOutputLc.setText(dfNORTH_SOUTH.format(Lc));
            }
            if(validInputT)
            {
                editTextOutputT.setText(dfNORTH_SOUTH.format(T));
            }
            if(validInputM)
            {
                editTextOutputM.setText(dfNORTH_SOUTH.format(M));
            }

        } catch (NumberFormatException e)
        {
            Toast.makeText(this, "Invalid number entered", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Blanks all twelve fields, inputs and outputs alike, so the next solve starts with nothing
     * known.
     */
    public void onClear(View view)
    {
        EditText editTextInputR = (EditText) findViewById(R.id.editTextInputR);
        EditText editTextInputA = (EditText) findViewById(R.id.editTextInputA);
        EditText editTextInputL = (EditText) findViewById(R.id.editTextInputL);
        EditText editTextInputLc = (EditText) findViewById(R.id.editTextInputLc);
        EditText editTextInputT = (EditText) findViewById(R.id.editTextInputT);
        EditText editTextInputM = (EditText) findViewById(R.id.editTextInputM);

        EditText editTextOutputR = (EditText) findViewById(R.id.editTextOutputR);
        EditText editTextOutputA = (EditText) findViewById(R.id.editTextOutputA);
        EditText editTextOutputL = (EditText) findViewById(R.id.editTextOutputL);
        EditText editTextOutputLc = (EditText) findViewById(R.id.editTextOutputLc);
        EditText editTextOutputT = (EditText) findViewById(R.id.editTextOutputT);
        EditText editTextOutputM = (EditText) findViewById(R.id.editTextOutputM);

        editTextInputR.setText("");
        editTextInputA.setText("");
        editTextInputL.setText("");
        editTextInputLc.setText("");
        editTextInputT.setText("");
        editTextInputM.setText("");

        editTextOutputR.setText("");
        editTextOutputA.setText("");
        editTextOutputL.setText("");
        editTextOutputLc.setText("");
        editTextOutputT.setText("");
        editTextOutputM.setText("");
    }


    /**
     * Shared by the onCopy* handlers. The toast repeats the copied text so the user can see what
     * was taken.
     */
    public void CopyToClipboard(View v, String clipboardString)
    {
        ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        clipboard.setText(clipboardString);
        Toast.makeText(v.getContext(), "\"" + clipboardString + "\" copied to clipboard", Toast.LENGTH_LONG).show();
    }

    /**
     * Copies whatever the output field holds, which is an empty string if onSolve has not produced
     * that value.
     */
    public void onCopyR(View v)
    {
        EditText editTextOutputR = (EditText) findViewById(R.id.editTextOutputR);
        CopyToClipboard(v, editTextOutputR.getText().toString());
    }

    public void onCopyA(View v)
    {
        EditText editTextOutputA = (EditText) findViewById(R.id.editTextOutputA);
        CopyToClipboard(v, editTextOutputA.getText().toString());
    }

    public void onCopyL(View v)
    {
        EditText editTextOutputL = (EditText) findViewById(R.id.editTextOutputL);
        CopyToClipboard(v, editTextOutputL.getText().toString());
    }

    public void onCopyLc(View v)
    {
        EditText editTextOutputLc = (EditText) findViewById(R.id.editTextOutputLc);
        CopyToClipboard(v, editTextOutputLc.getText().toString());
    }

    public void onCopyT(View v)
    {
        EditText editTextOutputT = (EditText) findViewById(R.id.editTextOutputT);
        CopyToClipboard(v, editTextOutputT.getText().toString());
    }

    public void onCopyM(View v)
    {
        EditText editTextOutputM = (EditText) findViewById(R.id.editTextOutputM);
        CopyToClipboard(v, editTextOutputM.getText().toString());
    }


    public double ComputeAfromLcR(double Lc, double R)
    {
        // Arc length is R times the angle in radians, so the angle in degrees is Lc·180/(R·π).
        // Example: Lc=157.080, R=100 gives 90.
        return Lc * 180.0 / (R * Math.PI);
    }

    public double ComputeLcfromRA(double R, double A)
    {
        // Example: R=100, A=90 gives 100·π/2 ≈ 157.080.
        return (R * Math.PI * A / 180.0);
    }

    public double ComputeRfromLcA(double Lc, double A)
    {
        // With A = 0 this divides by zero and gives an infinite radius, or NaN when Lc is also 0.
        return Lc * 180.0 / (A * Math.PI);
    }
}
