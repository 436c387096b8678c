/*
 * Screen that combines two bearings A and B into a result C. Each button handler reads the inputs
 * through getInputBearings or getFirstInputBearing, which parse the field text with
 * Utils.stringsToBearing. It computes in degrees and hands the value to setOutputBearing, which
 * formats it into the C fields with Utils.bearingToStrings. The "BearingFormat" preference
 * (default 1) is read again at each step. It decides which fields onCreate shows, how input is
 * parsed and output formatted, and how the paste and copy handlers split or join text.
 */
package net.norvolin.handysurveyingtools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class BearingCalculatorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bearing_calculator);

        // Format 0 uses separate degree, minute and second fields. Any other value uses a single
        // field, and the help text tells 1 (DD.MMSS) apart from other values (decimal degrees).
        final int srcBearingMode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("BearingFormat", 1);
        if (srcBearingMode != 0) {
            final EditText editTextBearingDegA = (EditText) findViewById(R.id.editTextBearingDegA);
            final EditText editTextBearingMinA = (EditText) findViewById(R.id.editTextBearingMinA);
            final EditText editTextBearingSecA = (EditText) findViewById(R.id.editTextBearingSecA);
            final EditText editTextBearingDegB = (EditText) findViewById(R.id.editTextBearingDegB);
            final EditText editTextBearingMinB = (EditText) findViewById(R.id.editTextBearingMinB);
            final EditText editTextBearingSecB = (EditText) findViewById(R.id.editTextBearingSecB);
            final EditText editTextBearingDegC = (EditText) findViewById(R.id.editTextBearingDegC);
            final EditText editTextBearingMinC = (EditText) findViewById(R.id.editTextBearingMinC);
            final EditText editTextBearingSecC = (EditText) findViewById(R.id.editTextBearingSecC);

            // Only the degree and minute fields are hidden. The seconds field of each bearing
            // stays visible and holds the whole value, which is why paste and copy use the Sec
            // fields in these formats.
            editTextBearingDegA.setVisibility(View.GONE);
            editTextBearingMinA.setVisibility(View.GONE);
            editTextBearingDegB.setVisibility(View.GONE);
            editTextBearingMinB.setVisibility(View.GONE);
            editTextBearingDegC.setVisibility(View.GONE);
            editTextBearingMinC.setVisibility(View.GONE);
        }

        TextView tvHelp = (TextView) findViewById(R.id.textViewHelp);
        if (srcBearingMode == 0) {
            tvHelp.setText("Enter two bearings A and B in D/M/S format, then select the operation used to compute bearing C.");
        } else if (srcBearingMode == 1) {
            tvHelp.setText("Enter two bearings A and B in DD.MMSS format, then select the operation used to compute bearing C.");
        } else {
            tvHelp.setText("Enter two bearings A and B in decimal degrees, then select the operation used to compute bearing C.");
        }
    }

    /**
     * Returns A in x and B in y. A field that fails to parse is reported by a toast and left at
     * 0.0, and the calling operation still runs: A = 90 with B unreadable makes onAdd show 90.
     */
    Coord getInputBearings()
    {
        final EditText editTextBearingDegA = (EditText) findViewById(R.id.editTextBearingDegA);
        final EditText editTextBearingMinA = (EditText) findViewById(R.id.editTextBearingMinA);
        final EditText editTextBearingSecA = (EditText) findViewById(R.id.editTextBearingSecA);
        final EditText editTextBearingDegB = (EditText) findViewById(R.id.editTextBearingDegB);
        final EditText editTextBearingMinB = (EditText) findViewById(R.id.editTextBearingMinB);
        final EditText editTextBearingSecB = (EditText) findViewById(R.id.editTextBearingSecB);

        final int srcBearingMode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("BearingFormat", 1);

        Coord retVal = new Coord(0.0, 0.0);

        // Each bearing has its own try block, so an unreadable A still lets B be read.
        try {
            retVal.x = Utils.stringsToBearing(this, srcBearingMode, editTextBearingDegA.getText().toString(), editTextBearingMinA.getText().toString(), editTextBearingSecA.getText().toString(), true);
        } catch (NumberFormatException ex) {
            Toast.makeText(this, "Could not read Bearing A", Toast.LENGTH_LONG).show();
        }

        try {
            retVal.y = Utils.stringsToBearing(this, srcBearingMode, editTextBearingDegB.getText().toString(), editTextBearingMinB.getText().toString(), editTextBearingSecB.getText().toString(), true);
        } catch (NumberFormatException ex) {
            Toast.makeText(this, "Could not read Bearing B", Toast.LENGTH_LONG).show();
        }

        return retVal;
    }

    /**
     * Same parsing as getInputBearings for A alone. The Coord is only a holder here; its y stays
     * 0.0 and is not returned.
     */
    double getFirstInputBearing()
    {
        final EditText editTextBearingDegA = (EditText) findViewById(R.id.editTextBearingDegA);
        final EditText editTextBearingMinA = (EditText) findViewById(R.id.editTextBearingMinA);
        final EditText editTextBearingSecA = (EditText) findViewById(R.id.editTextBearingSecA);

        final int srcBearingMode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("BearingFormat", 1);

        Coord retVal = new Coord(0.0,0.0);

        try {
            retVal.x = Utils.stringsToBearing(this, srcBearingMode, editTextBearingDegA.getText().toString(), editTextBearingMinA.getText().toString(), editTextBearingSecA.getText().toString(), true);
        } catch (NumberFormatException ex) {
            Toast.makeText(this, "Could not read Bearing A", Toast.LENGTH_LONG).show();
        }

        return retVal.x;
    }

    /**
     * Brings the value back by at most one turn: 370 becomes 10 and -370 becomes -10. Values from
     * -360 to 360 inclusive are formatted as given, so the -340 from 10 minus 350 stays negative.
     */
    public void setOutputBearing(double dCoordDirection)
    {
        if (dCoordDirection > 360.0)
            dCoordDirection -= 360.0;
        else if (dCoordDirection < -360.0)
            dCoordDirection += 360.0;

        final EditText editTextBearingDegC = (EditText) findViewById(R.id.editTextBearingDegC);
        final EditText editTextBearingMinC = (EditText) findViewById(R.id.editTextBearingMinC);
        final EditText editTextBearingSecC = (EditText) findViewById(R.id.editTextBearingSecC);

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Decimal places and format are read on every call, so a changed preference applies to the
        // next result.
        final int dstBearingDecPlaces = settings.getInt("BearingDecPlaces", 1);
        final int dstBearingMode = settings.getInt("BearingFormat", 1);

        // The three returned strings go in order to the degree, minute and second fields of C.
        ThreeStrings bearingStrings = Utils.bearingToStrings(this, dstBearingMode, dstBearingDecPlaces, dCoordDirection);
        editTextBearingDegC.setText(bearingStrings.a);
        editTextBearingMinC.setText(bearingStrings.b);
        editTextBearingSecC.setText(bearingStrings.c);
    }

    public void onAdd(View v)
    {
        Coord bearings = getInputBearings();
        setOutputBearing(bearings.x + bearings.y);
    }

    public void onSubtract(View v)
    {
        Coord bearings = getInputBearings();
        // A minus B, with no wrapping into 0 to 360 beyond what setOutputBearing does.
        setOutputBearing(bearings.x - bearings.y);
    }

    public void onAverage(View v)
    {
        Coord bearings = getInputBearings();
        // Plain arithmetic mean: 10 and 350 give 180, not 0.
        setOutputBearing((bearings.x + bearings.y) / 2);
    }

    /**
     * Uses only A: 200 gives 380, reduced to 20, while 90 gives 270. The B fields are emptied
     * afterwards, so the form shows no B value that played no part in C.
     */
    public void onBackBearing(View v)
    {
        double dBearingA = getFirstInputBearing();
        double dBearingC = dBearingA + 180.0;
        if (dBearingC >= 360.0)
            dBearingC -= 360.0;
        setOutputBearing(dBearingC);
        final EditText editTextBearingDegB = (EditText) findViewById(R.id.editTextBearingDegB);
        final EditText editTextBearingMinB = (EditText) findViewById(R.id.editTextBearingMinB);
        final EditText editTextBearingSecB = (EditText) findViewById(R.id.editTextBearingSecB);
        editTextBearingDegB.setText("");
        editTextBearingMinB.setText("");
        editTextBearingSecB.setText("");
    }

    public void onPasteA(View v)
    {
        final EditText editTextBearingDegA = (EditText) findViewById(R.id.editTextBearingDegA);
        final EditText editTextBearingMinA = (EditText) findViewById(R.id.editTextBearingMinA);
        final EditText editTextBearingSecA = (EditText) findViewById(R.id.editTextBearingSecA);

        // Uses the text-only android.text.ClipboardManager API. A missing service or clipboard
        // text that is null is reported by the toast in the else branch.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null && clipboard.getText() != null) {
            String clipboardText = clipboard.getText().toString();
            String[] paste;
            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("BearingFormat", 1) == 0) {
                // Splits on single spaces, the form onCopy writes. "12 30 15" fills all three
                // fields, while "12 30" leaves the seconds field as it was. A double space gives
                // an empty token, so "12  30" puts an empty minutes value and 30 in seconds.
                paste = clipboardText.split(" "); // space separated
                if (paste.length >= 1) {
                    editTextBearingDegA.setText(paste[0].trim());
                    if (paste.length >= 2) {
                        editTextBearingMinA.setText(paste[1].trim());
                        if (paste.length >= 3) {
                            editTextBearingSecA.setText(paste[2].trim());
                        }
                    }
                }
            } else {
                // Other formats take the whole clipboard text, untrimmed, into the single visible
                // field.
                editTextBearingSecA.setText(clipboardText);
            }
        } else {
            Toast.makeText(this, "Could not access clipboard", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same steps as onPasteA, writing the B fields instead.
     */
    public void onPasteB(View v)
    {
        final EditText editTextBearingDegB = (EditText) findViewById(R.id.editTextBearingDegB);
        final EditText editTextBearingMinB = (EditText) findViewById(R.id.editTextBearingMinB);
        final EditText editTextBearingSecB = (EditText) findViewById(R.id.editTextBearingSecB);

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null && clipboard.getText() != null) {
            String clipboardText = clipboard.getText().toString();
            String[] paste;
            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("BearingFormat", 1) == 0) {
                paste = clipboardText.split(" "); // space separated
                if (paste.length >= 1) {
                    editTextBearingDegB.setText(paste[0].trim());
                    if (paste.length >= 2) {
                        editTextBearingMinB.setText(paste[1].trim());
                        if (paste.length >= 3) {
                            editTextBearingSecB.setText(paste[2].trim());
                        }
                    }
                }
            } else {
                editTextBearingSecB.setText(clipboardText);
            }
        } else {
            Toast.makeText(this, "Could not access clipboard", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The success toast quotes the copied text and uses the clicked view's context, while the
     * failure toast uses the activity.
     */
    public void CopyToClipboard(View v, String text)
    {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard != null) {
            clipboard.setText(text);
            Toast toast = Toast.makeText(v.getContext(), "\"" + text + "\" copied to clipboard", Toast.LENGTH_LONG);
            toast.show();
        } else {
            Toast.makeText(this, "Could not access clipboard", Toast.LENGTH_LONG).show();
        }
    }

    public void onCopy(View v)
    {
        final EditText editTextBearingDegC = (EditText) findViewById(R.id.editTextBearingDegC);
        final EditText editTextBearingMinC = (EditText) findViewById(R.id.editTextBearingMinC);
        final EditText editTextBearingSecC = (EditText) findViewById(R.id.editTextBearingSecC);

        // Joins the three C fields with single spaces, so the text can be pasted back through
        // onPasteA or onPasteB in the same format.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("BearingFormat", 1) == 0) {
            CopyToClipboard(v, editTextBearingDegC.getText().toString() + " " + editTextBearingMinC.getText().toString() + " " + editTextBearingSecC.getText().toString());
        } else {
            CopyToClipboard(v, editTextBearingSecC.getText().toString());
        }
    }
}
