package net.norvolin.customformulas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.norvolin.handysurveying.R;

import org.mbertoli.jfep.ParseError;
import org.mbertoli.jfep.Parser;

/**
 * Edits the formulas of the group saved as CurrentFormulaGroupID. A formula is entered as
 * "output = expression" and gets one output variable named after its output. Every other name the
 * group's expressions use is an input variable, unless it is an output of the group or a named
 * constant. Tapping a formula edits or deletes it; tapping a variable edits its description,
 * precision and order.
 */
public class FormulasActivity extends Activity {

    long currentFormulaGroupID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_formulas_cf);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        currentFormulaGroupID = prefs.getLong("CurrentFormulaGroupID", 0);

        MySQLiteHelper db = new MySQLiteHelper(this);
        FormulaGroup formulaGroup = db.getFormulaGroup(currentFormulaGroupID);
        // finish() does not stop onCreate, hence the return.
        if(formulaGroup == null) {
            Toast.makeText(getApplicationContext(), "Invalid formula group", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setTitle(formulaGroup.getName());

        PopulateList();
    }

    /**
     * Rows: the formulas in run order, then the input and the output variables as the compute page
     * orders them.
     */
    void PopulateList() {
        MySQLiteHelper db = new MySQLiteHelper(this);
        LinearLayout lLayout = (LinearLayout)findViewById(R.id.VerticalLinearLayout);
        lLayout.removeAllViews();

        AddRow(lLayout, "Formulas", true);
        for(final Formula formula : db.getAllFormulasForFormulaGroup(currentFormulaGroupID)) {
            AddRow(lLayout, formula.getOutputName() + " = " + formula.getExpression(), false).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    OnFormulaClicked(formula);
                }
            });
        }

        for(int k = 0; k < 2; ++k) {
            boolean bInput = (k == 0);
            AddRow(lLayout, bInput ? "Input variables" : "Output variables", true);
            for(final Variable variable : db.getAllVariablesForFormulaGroup(currentFormulaGroupID, bInput)) {
                AddRow(lLayout, variable.getName() + ": " + variable.getDescription() +
                        "\nPrecision " + variable.getPrecision() + ", order " + variable.getOrder(), false).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        EditVariable(variable);
                    }
                });
            }
        }
    }

    TextView AddRow(LinearLayout lLayout, String text, boolean bHeading) {
        TextView textview = new TextView(this);
        textview.setText(text);
        textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, bHeading ? 16 : 20);
        if(bHeading)
            textview.setTypeface(null, Typeface.BOLD);
        textview.setPadding(5, 10, 5, 10);
        lLayout.addView(textview);
        return textview;
    }

    public void OnAddFormula(View view) {
        EditFormula(null);
    }

    void OnFormulaClicked(final Formula formula) {
        final CharSequence[] options = {"Edit", "Delete"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose action");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if(item == 0)
                    EditFormula(formula);
                else {
                    AlertDialog.Builder dbuilder = new AlertDialog.Builder(FormulasActivity.this);
                    dbuilder.setIcon(android.R.drawable.ic_dialog_alert);
                    dbuilder.setTitle("Delete");
                    dbuilder.setMessage("Are you sure you want to delete \"" + formula.getOutputName() + " = " + formula.getExpression() + "\" ?");
                    dbuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            DeleteFormula(formula);
                        }
                    });
                    dbuilder.setNegativeButton("No", null);
                    dbuilder.show();
                }
            }
        });
        builder.create().show();
    }

    /**
     * formula null adds a new one.
     */
    void EditFormula(final Formula formula) {
        final EditText et = new EditText(this);
        et.setHint("output = expression");
        if(formula != null)
            et.setText(formula.getOutputName() + " = " + formula.getExpression());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(formula == null ? "Add formula" : "Edit formula").
        setView(et).
        setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SaveFormula(formula, et.getText().toString());
            }
        }).
        setNegativeButton("Cancel", null).create().show();
    }

    /**
     * Checks "output = expression" (split at the first '='), then adds it (formula null) last in
     * run order or updates formula, renaming its output variable with it. Returns false, after a
     * toast, when the text is rejected.
     */
    boolean SaveFormula(Formula formula, String sText) {
        int nEquals = sText.indexOf('=');
        if(nEquals < 0) {
            Toast.makeText(getApplicationContext(), "Enter the formula as output = expression", Toast.LENGTH_LONG).show();
            return false;
        }
        String sOutput = sText.substring(0, nEquals).trim();
        String sExpression = sText.substring(nEquals + 1).trim();

        // The output must be something the parser reads as one variable name.
        boolean bValidName = false;
        try {
            bValidName = new Parser(sOutput).getParsedVariables().contains(sOutput);
        } catch(ParseError e) {
        }
        if(!bValidName) {
            Toast.makeText(getApplicationContext(), "\"" + sOutput + "\" is not a valid output name", Toast.LENGTH_LONG).show();
            return false;
        }
        try {
            ParseExpression(sExpression);
        } catch(ParseError e) {
            Toast.makeText(getApplicationContext(), "Invalid expression: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }

        MySQLiteHelper db = new MySQLiteHelper(this);
        if(formula == null) {
            int nOrder = 0;
            for(Formula f : db.getAllFormulasForFormulaGroup(currentFormulaGroupID))
                nOrder = Math.max(nOrder, f.getOrder());
            long nFormulaID = db.addFormula(new Formula("", currentFormulaGroupID, sOutput, sExpression, nOrder + 1));
            // The output starts with a description, since the compute page hides outputs without one.
            db.addVariable(new Variable(sOutput, nFormulaID, sOutput, false, NextVariableOrder(db), 2, false, 0.0));
        } else {
            formula.setOutputName(sOutput);
            formula.setExpression(sExpression);
            db.updateFormula(formula);

            List<Variable> outputs = db.getAllVariablesForFormula(formula.getFormulaID(), false);
            if(outputs.size() == 0)
                db.addVariable(new Variable(sOutput, formula.getFormulaID(), sOutput, false, NextVariableOrder(db), 2, false, 0.0));
            else {
                Variable output = outputs.get(0);
                // A description still equal to the old name was the one given at creation.
                if(output.getDescription().equals(output.getName()))
                    output.setDescription(sOutput);
                output.setName(sOutput);
                db.updateVariable(output);
            }
        }

        UpdateInputVariables(db);
        PopulateList();
        return true;
    }

    void DeleteFormula(Formula formula) {
        MySQLiteHelper db = new MySQLiteHelper(this);

        // deleteFormula also deletes the formula's inputs, which other formulas may share, so they
        // move to another formula first. UpdateInputVariables drops those no longer used.
        for(Formula other : db.getAllFormulasForFormulaGroup(currentFormulaGroupID)) {
            if(other.getFormulaID() != formula.getFormulaID()) {
                for(Variable variable : db.getAllVariablesForFormula(formula.getFormulaID(), true)) {
                    variable.setFormulaID(other.getFormulaID());
                    db.updateVariable(variable);
                }
                break;
            }
        }
        db.deleteFormula(formula.getFormulaID());

        UpdateInputVariables(db);
        PopulateList();
    }

    /**
     * Parses as ComputeActivity does, after turning != <= >= into the parser's single characters.
     */
    static Parser ParseExpression(String sExpression) throws ParseError {
        return new Parser(sExpression.replace("!=", "!").replace("<=", "#").replace(">=", "$"));
    }

    int NextVariableOrder(MySQLiteHelper db) {
        int nOrder = 0;
        for(Variable variable : db.getAllVariablesForFormulaGroupInOut(currentFormulaGroupID))
            nOrder = Math.max(nOrder, variable.getOrder());
        return nOrder + 1;
    }

    /**
     * Makes the group's inputs the names its expressions use that are neither outputs of the group
     * nor named constants. A missing one is added to the first formula using it, described by its
     * name and last in order; an input no longer used is deleted.
     */
    void UpdateInputVariables(MySQLiteHelper db) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Set<String> notInputs = new HashSet<String>();
        int nConstants = prefs.getInt("NofConstants", 0);
        for(int i = 1; i <= nConstants; ++i)
            notInputs.add(prefs.getString("ConstantName" + i, ""));

        List<Formula> formulas = db.getAllFormulasForFormulaGroup(currentFormulaGroupID);
        for(Formula formula : formulas)
            notInputs.add(formula.getOutputName());

        // name -> ID of the first formula using it
        Map<String, Long> inputs = new LinkedHashMap<String, Long>();
        for(Formula formula : formulas) {
            try {
                for(String name : ParseExpression(formula.getExpression()).getParsedVariables()) {
                    if(!notInputs.contains(name) && !inputs.containsKey(name))
                        inputs.put(name, formula.getFormulaID());
                }
            } catch(ParseError e) {
            }
        }

        Set<String> existing = new HashSet<String>();
        for(Variable variable : db.getAllVariablesForFormulaGroup(currentFormulaGroupID, true)) {
            if(inputs.containsKey(variable.getName()))
                existing.add(variable.getName());
            else
                db.deleteVariable(variable.getVariableID());
        }

        int nOrder = NextVariableOrder(db);
        for(Map.Entry<String, Long> entry : inputs.entrySet()) {
            if(!existing.contains(entry.getKey()))
                db.addVariable(new Variable(entry.getKey(), entry.getValue(), entry.getKey(), true, nOrder++, 2, false, 0.0));
        }
    }

    /**
     * Description, precision (decimals, or -1 time, -2 degrees:minutes, -3 DMS, -4 DM) and order.
     */
    void EditVariable(final Variable variable) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(16, 16, 16, 16);

        TextView tv = new TextView(this);
        tv.setText(variable.getIsInput() ? "Description" : "Description (an output without one is hidden)");
        layout.addView(tv);
        final EditText etDescription = new EditText(this);
        etDescription.setText(variable.getDescription());
        layout.addView(etDescription);

        tv = new TextView(this);
        tv.setText("Precision: decimals, -1 time, -2 degrees:minutes, -3 DMS, -4 DM");
        layout.addView(tv);
        final EditText etPrecision = new EditText(this);
        etPrecision.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        etPrecision.setText(Integer.toString(variable.getPrecision()));
        layout.addView(etPrecision);

        tv = new TextView(this);
        tv.setText("Order");
        layout.addView(tv);
        final EditText etOrder = new EditText(this);
        etOrder.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        etOrder.setText(Integer.toString(variable.getOrder()));
        layout.addView(etOrder);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(variable.getName()).
        setView(layout).
        setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                int nPrecision;
                int nOrder;
                try {
                    nPrecision = Integer.parseInt(etPrecision.getText().toString().trim());
                    nOrder = Integer.parseInt(etOrder.getText().toString().trim());
                } catch(NumberFormatException e) {
                    Toast.makeText(getApplicationContext(), "Invalid number", Toast.LENGTH_LONG).show();
                    return;
                }
                if(nPrecision < -4) {
                    Toast.makeText(getApplicationContext(), "Invalid precision", Toast.LENGTH_LONG).show();
                    return;
                }
                variable.setDescription(etDescription.getText().toString());
                variable.setPrecision(nPrecision);
                variable.setOrder(nOrder);
                new MySQLiteHelper(FormulasActivity.this).updateVariable(variable);
                PopulateList();
            }
        }).
        setNegativeButton("Cancel", null).create().show();
    }
}
