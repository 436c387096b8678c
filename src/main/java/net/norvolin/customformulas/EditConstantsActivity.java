/*
 * Stores user-named constants in the default shared preferences under the keys NofConstants,
 * ConstantName1..N and ConstantValue1..N, and shows them as a tappable list. onCreate and every
 * save or delete call PopulateList, which rebuilds the rows from those keys. A tap calls
 * EditConstant, whose dialog either writes the constant or calls DeleteConstant. The numbering
 * must stay 1..N without gaps, because every reader, including
 * FormulasActivity.UpdateInputVariables, loops from 1 to NofConstants.
 */
package net.norvolin.customformulas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.norvolin.handysurveying.R;

/**
 * Lists the named constants kept in the default preferences as NofConstants, ConstantName1..N and
 * ConstantValue1..N. Values are stored as strings, which is how ComputeActivity reads them.
 * Tapping a row opens it for editing or deleting.
 */
public class EditConstantsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_constants_cf);

        PopulateList();
    }

    /**
     * One row "name = value" per constant, in stored order.
     */
    void PopulateList() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // 0 when nothing was ever saved, so the loop adds no rows.
        int nConstants = prefs.getInt("NofConstants", 0);

        LinearLayout lLayout = (LinearLayout)findViewById(R.id.VerticalLinearLayout);
        // Without this, each rebuild after a save or delete would append a second copy of every
        // row.
        lLayout.removeAllViews();

        for(int n = 1; n <= nConstants; ++n) {
            // The listener needs a final copy, since n keeps changing after the listener is
            // created.
            final int index = n;
            TextView textview = new TextView(this);
            // A missing key shows as an empty string, for example " = 3.5".
            textview.setText(prefs.getString("ConstantName" + n, "") + " = " + prefs.getString("ConstantValue" + n, ""));
            textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            textview.setPadding(5, 10, 5, 10);
            textview.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EditConstant(index);
                }
            });
            lLayout.addView(textview);
        }
    }

    public void OnAddConstant(View view) {
        // Index 0 tells EditConstant to append rather than edit.
        EditConstant(0);
    }

    /**
     * Index 0 adds a new constant at the end; 1..N edits that constant and offers Delete.
     */
    void EditConstant(final int index) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(16, 16, 16, 16);
        final EditText etName = new EditText(this);
        etName.setHint("Name");
        final EditText etValue = new EditText(this);
        etValue.setHint("Value");
        // Only an existing constant is prefilled; a new one starts with just the hints.
        if(index > 0) {
            etName.setText(prefs.getString("ConstantName" + index, ""));
            etValue.setText(prefs.getString("ConstantValue" + index, ""));
        }
        layout.addView(etName);
        layout.addView(etValue);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(index > 0 ? "Edit constant" : "Add constant").
        setView(layout).
        setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String sName = etName.getText().toString().trim();
                String sValue = etValue.getText().toString().trim();
                // The dialog still closes after this return, and nothing is saved.
                if(sName.length() == 0) {
                    Toast.makeText(getApplicationContext(), "Enter a name", Toast.LENGTH_LONG).show();
                    return;
                }
                // ComputeActivity reads the value with commas taken as decimal points.
                try {
                    // The parse only validates; the trimmed text is stored as typed, so "1,5"
                    // passes as 1.5 but is saved as "1,5".
                    Double.parseDouble(sValue.replaceAll(",", "."));
                } catch(NumberFormatException e) {
                    Toast.makeText(getApplicationContext(), "\"" + sValue + "\" is not a valid number!", Toast.LENGTH_LONG).show();
                    return;
                }
                SharedPreferences.Editor editor = prefs.edit();
                // An edit keeps its number; a new constant takes N+1, so with 3 constants it is
                // written as ConstantName4 and NofConstants becomes 4.
                int n = index;
                if(n == 0) {
                    n = prefs.getInt("NofConstants", 0) + 1;
                    editor.putInt("NofConstants", n);
                }
                editor.putString("ConstantName" + n, sName);
                editor.putString("ConstantValue" + n, sValue);
                // commit writes the keys before PopulateList reads them back.
                editor.commit();
                PopulateList();
            }
        }).
        setNegativeButton("Cancel", null);

        // A new constant has nothing to delete, so Delete is offered only when index is 1..N.
        if(index > 0) {
            builder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    DeleteConstant(index);
                }
            });
        }

        builder.create().show();
    }

    /**
     * Moves the constants after index down by one, so the numbering stays 1..N without gaps.
     */
    void DeleteConstant(int index) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int nConstants = prefs.getInt("NofConstants", 0);

        SharedPreferences.Editor editor = prefs.edit();
        // With N=4 and index 2, slot 2 takes 3 and slot 3 takes 4; then slot 4 is removed and the
        // count becomes 3. Deleting the last one skips the loop and only removes it. The reads see
        // the stored values, not the pending edits.
        for(int n = index; n < nConstants; ++n) {
            editor.putString("ConstantName" + n, prefs.getString("ConstantName" + (n + 1), ""));
            editor.putString("ConstantValue" + n, prefs.getString("ConstantValue" + (n + 1), ""));
        }
        editor.remove("ConstantName" + nConstants);
        editor.remove("ConstantValue" + nConstants);
        editor.putInt("NofConstants", nConstants - 1);
        editor.commit();

        PopulateList();
    }
}
