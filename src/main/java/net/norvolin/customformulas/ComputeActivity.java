/*
 * Builds a screen of input and output fields for one formula group read from the database. When
 * COMPUTE is pressed, it evaluates every formula of the group with the org.mbertoli.jfep Parser
 * and logs the pass as a comma-separated row in the "RowsPref" shared preferences, which the save
 * action writes to a CSV file. onCreate fills parallel lists of fields and variable IDs. OnCompute
 * reads those lists, loads input, output and constant values into the shared values map, binds
 * them to each formula's parse tree and calls evaluate. evaluate formats the result into the
 * outputs that belong to the formula just parsed, so a later formula in the group can read outputs
 * an earlier one has just written. Point-database buttons copy a stored coordinate into an input,
 * or prefill a new point from three consecutive outputs.
 */
package net.norvolin.customformulas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.norvolin.handysurveying.R;
import net.norvolin.handysurveyingtools.SurveyPoint;

import org.mbertoli.jfep.ExpressionNode;
import org.mbertoli.jfep.ParseError;
import org.mbertoli.jfep.Parser;

public class ComputeActivity extends Activity {

    /**
     * Parse tree of the formula being computed. OnCompute builds it and binds variables on it, and
     * evaluate reads its value. It is null after a ParseError, so evaluate then has no result to
     * show.
     */
    private ExpressionNode root;
    /**
     * Array of the variable names the parser found in the latest formula; set to null together
     * with root when parsing fails.
     */
    private Object[] variables;
    private Parser parser;
    /**
     * Variable name to Double value, filled by OnCompute for each formula from inputs, then
     * outputs, then constants, so a later put for the same name wins. It lives across formulas;
     * names the current formula does not use are removed from it before binding.
     */
    private HashMap values = new HashMap();
    long firstFormulaID = 0;
    long currentFormulaGroupID = 0;
    /**
     * Set by OnCompute before each formula is evaluated; evaluate compares it with each output
     * variable's formula ID to choose which outputs receive the current result, so it must be set
     * first.
     */
    long currentFormulaID = 0;
    String m_formulaGroupName = "";
    /**
     * Parallel lists indexed by output position: formatted value, field, and variable ID. An
     * output with an empty description has null in m_ListOutputControls, and readers then fall
     * back to m_ListOutputValues.
     */
    ArrayList<String> m_ListOutputValues;
    /**
     * Input fields, parallel to m_ListInputVariableIDs: index i in both refers to the same input
     * variable.
     */
    ArrayList<View> m_ListInputControls;
    ArrayList<View> m_ListOutputControls;
    ArrayList<Long> m_ListInputVariableIDs;
    ArrayList<Long> m_ListOutputVariableIDs;
    /**
     * When true, evaluate formats outputs with '.' as the decimal separator whatever the device
     * locale.
     */
    boolean m_bForceDot;

    /**
     * Builds the compute screen for the group stored under CurrentFormulaGroupID, or closes if
     * that group is not found. Each input gets a label row and a field row with optional
     * calculator and point-database buttons. Each output with a description gets the same rows,
     * and the lists read by OnCompute are filled in step with the rows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compute_cf);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        boolean darkMode = pref.getBoolean("DarkMode",false);
        int backGroundColorScreen = (darkMode ? Color.BLACK : Color.WHITE);
        int textColor = (darkMode ? Color.LTGRAY : Color.BLACK);

        final View l = this.findViewById(android.R.id.content);
        if (l != null)
            l.setBackgroundColor(backGroundColorScreen);

        currentFormulaGroupID = pref.getLong("CurrentFormulaGroupID", 0);

        boolean bAllowScientific = pref.getBoolean("AllowScientificNotation", false);
        boolean bShowDatabaseInputVars;
        boolean bShowDatabaseOutputVars;
        boolean bShowCalcAllVars;

        bShowDatabaseInputVars = pref.getBoolean("ShowDatabaseForInputVars",true);
        bShowDatabaseOutputVars = pref.getBoolean("ShowDatabaseForOutputVars",true);
        bShowCalcAllVars = pref.getBoolean("ShowCalcForAllVars",true);
        m_bForceDot = pref.getBoolean("ForceDot",false);

        final Context context = getApplicationContext();
        final SharedPreferences sharedPref = context.getSharedPreferences("RowsPref", Context.MODE_PRIVATE);

        // The row count restarts at 0 each time the screen opens. OnCompute therefore writes the
        // header on the first compute of this session, and SaveResults only reads rows computed
        // since then. Older VariableValuesN strings stay in the preferences but lie beyond
        // RowCount and are not read.
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("RowCount", 0);
        editor.commit();

        MySQLiteHelper db = new MySQLiteHelper(this);
        FormulaGroup formulaGroup = db.getFormulaGroup(currentFormulaGroupID);

        // finish() alone does not end onCreate, hence the return; the field lists stay null in
        // that case.
        if (formulaGroup == null)
        {
            finish();
            return;
        }

        m_formulaGroupName = formulaGroup.getName();
        this.setTitle(m_formulaGroupName);

        List<Formula> listFormula = db.getAllFormulasForFormulaGroup(currentFormulaGroupID);
        // firstFormulaID keeps 0 when the group has no formulas.
        if(listFormula.size() > 0) firstFormulaID = listFormula.get(0).getFormulaID();

        // Created before the layout check, so OnCompute finds empty lists rather than null ones
        // even when the layout is missing.
        m_ListInputControls = new ArrayList<>();
        m_ListOutputControls = new ArrayList<>();
        m_ListOutputValues = new ArrayList<>();
        m_ListInputVariableIDs = new ArrayList<>();
        m_ListOutputVariableIDs = new ArrayList<>();

        //Input data and variables to UI
        List<Variable> listVariable = db.getAllVariablesForFormulaGroup(currentFormulaGroupID,true);
        // The input variables above were fetched with the flag true; the outputs are fetched later
        // with false. Rows are appended to this layout in the order the lists return them.
        LinearLayout verticalLayout = (LinearLayout) findViewById(R.id.VerticalLinearLayout);

        if (verticalLayout != null)
        {
            final Resources res = getResources();

            // The description is shown only when the preference is on and the text is non-empty.
            // The empty layout added after it takes the text colour as its background, and its
            // padding gives it height, so it draws a bar under the description.
            if (pref.getBoolean("ShowDescriptionOnComputePage",false) && formulaGroup.getDescription().length() > 0)
            {
                TextView t = new TextView(context);
                t.setText(formulaGroup.getDescription());

                t.setTextColor(darkMode ? Color.rgb(3, 155, 229) : Color.BLUE);
                t.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                t.setTypeface(null, darkMode ? Typeface.NORMAL : Typeface.BOLD);
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                t.setPadding(10, 5, 10, 5);
                verticalLayout.addView(t);

                LinearLayout horizontalLayout2 = new LinearLayout(context);
                horizontalLayout2.setOrientation(LinearLayout.HORIZONTAL);
                horizontalLayout2.setGravity(Gravity.CENTER_VERTICAL);
                horizontalLayout2.setPadding(10, 1, 10, 5);
                horizontalLayout2.setBackgroundColor(textColor);
                verticalLayout.addView(horizontalLayout2);
            }

            // Numbers every field, inputs first and then outputs, so each EditText gets a distinct
            // view ID within this screen.
            int index = 0;
            int count = listVariable.size();
            for (int i=0; i < count; i++)
            {
                //Horizontal layout #1 for label
                LinearLayout horizontalLayout = new LinearLayout(context);
                horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                horizontalLayout.setGravity(Gravity.CENTER_VERTICAL);
                horizontalLayout.setPadding(5, 1, 5, 1);

                TextView tv = new TextView(context);
                tv.setText(listVariable.get(i).getDescription());
                tv.setTextColor(textColor);
                tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                tv.setTypeface(null, darkMode ? Typeface.NORMAL : Typeface.BOLD);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                tv.setBackgroundDrawable(res.getDrawable(R.drawable.select)); //select

                //Horizontal layout #2 for input variables
                LinearLayout horizontalLayout2 = new LinearLayout(context);
                horizontalLayout2.setOrientation(LinearLayout.HORIZONTAL);
                horizontalLayout2.setGravity(Gravity.CENTER_VERTICAL);
                horizontalLayout2.setPadding(5, 3, 5, 3);

                final EditText et = new EditText(context);
                et.setId(index++);
                // With scientific notation allowed, the field takes free text, so exponents such
                // as 1e-3 can be typed; otherwise a numeric keyboard is used and the key listener
                // below limits the characters.
                if (bAllowScientific)
                {
                    et.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                else
                {
                    et.setInputType(InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_VARIATION_NORMAL
                            | InputType.TYPE_NUMBER_FLAG_SIGNED
                            | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                    // Only digits, the minus sign and the locale's decimal separator are accepted.
                    // In a locale whose decimal separator is a comma, the allowed set is
                    // "0123456789-,", so grouping separators and exponents cannot be typed in this
                    // mode.
                    String str = "0123456789-";
                    char separatorChar = DecimalFormatSymbols.getInstance().getDecimalSeparator();
                    str += separatorChar;
                    et.setKeyListener(DigitsKeyListener.getInstance(str));
                }

                et.setTextColor(Color.BLACK);
                et.setBackgroundDrawable(getResources().getDrawable(R.drawable.edit_text_background)); //input

                // Written with the locale's decimal separator, the one its keys type, so that
                // OnCompute's removal of grouping separators keeps it.
                if (listVariable.get(i).getHasDefault())
                    et.setText(Double.toString(listVariable.get(i).getDefaultValue()).replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator()));

                horizontalLayout.addView(tv);
                // The weights split the row to a total of 1.0. The field takes 1 when no button is
                // shown. It takes 0.88 when only the calculator is shown. It takes 0.76 when both
                // buttons are shown, each button box taking 0.12.
                float fieldWeight = 1;

                if (bShowCalcAllVars)
                    fieldWeight = 0.88f;
                if (bShowDatabaseInputVars)
                    fieldWeight -= 0.12f;

                et.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, fieldWeight));
                horizontalLayout2.addView(et);

                if (bShowCalcAllVars)
                {
                    LinearLayout horizontalLayout3 = new LinearLayout(context);
                    horizontalLayout3.setOrientation(LinearLayout.HORIZONTAL);
                    horizontalLayout3.setGravity(Gravity.CENTER_VERTICAL);
                    horizontalLayout3.setPadding(8, 0, 0, 0);
                    horizontalLayout3.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.12f));

                    ImageButton btnCalc = new ImageButton(context);
                    btnCalc.setImageResource(R.drawable.ic_calculator);
                    btnCalc.setBackgroundResource(R.drawable.round_button);

                    btnCalc.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                    final Activity act = this;

                    btnCalc.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The calculator starts from the field's current text, and its result
                            // is written back with '.' turned into the locale decimal separator.
                            // This matches what the key listener allows and what OnCompute
                            // converts back before parsing.
                            String sInitialValue = et.getText().toString();

                                SimpleCalculator.ShowCalculatorTool(act, sInitialValue, new SimpleCalculatorCallback()
                                {
                                    public void onValueComputed(String sValue)
                                    {
                                        et.setText(sValue.replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator()));
                                    }
                                });
                        }
                    });

                    horizontalLayout3.addView(btnCalc);
                    horizontalLayout2.addView(horizontalLayout3);
                }

                if (bShowDatabaseInputVars)
                {
                    LinearLayout horizontalLayout3 = new LinearLayout(context);
                    horizontalLayout3.setOrientation(LinearLayout.HORIZONTAL);
                    horizontalLayout3.setGravity(Gravity.CENTER_VERTICAL);
                    horizontalLayout3.setPadding(8, 0, 0, 0);
                    horizontalLayout3.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.12f));

                    ImageButton btnDB = new ImageButton(context);
                    btnDB.setImageResource(R.drawable.ic_database);
                    btnDB.setBackgroundResource(R.drawable.round_button);

                    btnDB.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                    btnDB.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Opens the two-step popup that copies a stored point coordinate into
                            // this field.
                            ChooseValueFromPointDatabase(et);
                        }
                    });

                    horizontalLayout3.addView(btnDB);
                    horizontalLayout2.addView(horizontalLayout3);
                }

                verticalLayout.addView(horizontalLayout);
                verticalLayout.addView(horizontalLayout2);

                // The field and its variable ID are added together, keeping index i aligned in
                // both lists.
                m_ListInputControls.add(et);
                m_ListInputVariableIDs.add(listVariable.get(i).getVariableID());
            }

            //Compute button
            Button btnCompute = new Button(context);
            btnCompute.setText("COMPUTE");
            btnCompute.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            btnCompute.setTextColor(Color.BLACK);
            btnCompute.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_round_button));
            btnCompute.setPadding(0, 10, 0, 10);

            final ComputeActivity parent = this;
            // Each press runs a full compute pass and appends one row to the session log.
            btnCompute.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    parent.OnCompute(v);
                }
            });

            LinearLayout horizontalLayout5 = new LinearLayout(context);
            horizontalLayout5.setOrientation(LinearLayout.HORIZONTAL);
            horizontalLayout5.setGravity(Gravity.CENTER_VERTICAL);
            horizontalLayout5.setPadding(5, 15, 5, 1);

            horizontalLayout5.addView(btnCompute);
            verticalLayout.addView(horizontalLayout5);

            //Output data to UI
            listVariable = db.getAllVariablesForFormulaGroup(currentFormulaGroupID,false);

            // The loop continues with index, so output field IDs follow the input ones.
            int i = 0;
            count = listVariable.size();
            for(; i < count; i++)
            {
                // Only outputs at positions 0, 3, 6 and so on get a store button, because
                // AddValueToPointDatabase reads the output at that position and the next two as
                // one point. The modulo counts every output, including those without a field.
                boolean bShowDatabase = (bShowDatabaseOutputVars && ((i % 3) == 0));
                String str;
                str = listVariable.get(i).getDescription();

                // An output with an empty description gets no row. It is still computed, with its
                // value kept in m_ListOutputValues and a null placeholder in m_ListOutputControls.
                if (str.length() > 0)
                {
                    //Horizontal layout #1 for label
                    LinearLayout horizontalLayout = new LinearLayout(context);
                    horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                    horizontalLayout.setGravity(Gravity.CENTER_VERTICAL);
                    horizontalLayout.setPadding(5, 1, 5, 1);

                    TextView tv = new TextView(context);
                    tv.setText(str);
                    tv.setTextColor(textColor);
                    tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    tv.setTypeface(null, darkMode ? Typeface.NORMAL : Typeface.BOLD);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

                    tv.setBackgroundDrawable(res.getDrawable(R.drawable.select)); //select

                    //Horizontal layout #2 for output variables
                    LinearLayout horizontalLayout2 = new LinearLayout(context);
                    horizontalLayout2.setOrientation(LinearLayout.HORIZONTAL);
                    horizontalLayout2.setGravity(Gravity.CENTER_VERTICAL);
                    horizontalLayout2.setPadding(5, 1, 5, 1);

                    final EditText et = new EditText(context);
                    et.setId(index++);

                    // Unlike the input fields, no key listener restricts the characters here.
                    if (bAllowScientific)
                    {
                        et.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                    else
                    {
                        et.setInputType(InputType.TYPE_CLASS_NUMBER
                                | InputType.TYPE_NUMBER_VARIATION_NORMAL
                                | InputType.TYPE_NUMBER_FLAG_SIGNED
                                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    }
                    et.setTextColor(Color.BLACK);
                    et.setBackgroundDrawable(getResources().getDrawable(R.drawable.edit_text_background)); //input

                    horizontalLayout.addView(tv);

                    float fieldWeight = 1;

                    if (bShowCalcAllVars)
                        fieldWeight = 0.88f;
                    if (bShowDatabase)
                        fieldWeight -= 0.12f;

                    et.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, fieldWeight));
                    horizontalLayout2.addView(et);

                    if (bShowCalcAllVars)
                    {
                        LinearLayout horizontalLayout3 = new LinearLayout(context);
                        horizontalLayout3.setOrientation(LinearLayout.HORIZONTAL);
                        horizontalLayout3.setGravity(Gravity.CENTER_VERTICAL);
                        horizontalLayout3.setPadding(8, 0, 0, 0);
                        horizontalLayout3.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.12f));

                        ImageButton btnCalc = new ImageButton(context);
                        btnCalc.setImageResource(R.drawable.ic_calculator);
                        btnCalc.setBackgroundResource(R.drawable.round_button);

                        btnCalc.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                        final Activity act = this;

                        btnCalc.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                String sInitialValue = et.getText().toString();

                                    // The calculator result is set as the calculator returns it,
                                    // without the decimal separator change made for inputs.
                                    SimpleCalculator.ShowCalculatorTool(act, sInitialValue, new SimpleCalculatorCallback() {

                                        public void onValueComputed(String sValue)
                                        {
                                            et.setText(sValue);
                                        }
                                    });
                            }
                        });

                        horizontalLayout3.addView(btnCalc);
                        horizontalLayout2.addView(horizontalLayout3);
                    }

                    if (bShowDatabase)
                    {
                        LinearLayout horizontalLayout3 = new LinearLayout(context);
                        horizontalLayout3.setOrientation(LinearLayout.HORIZONTAL);
                        horizontalLayout3.setGravity(Gravity.CENTER_VERTICAL);
                        horizontalLayout3.setPadding(8, 0, 0, 0);
                        horizontalLayout3.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.12f));

                        ImageButton btnDB = new ImageButton(context);
                        btnDB.setImageResource(R.drawable.ic_store_button);
                        btnDB.setBackgroundResource(R.drawable.round_button);

                        btnDB.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                        // Taken before this output is added, so it equals i. That is the output's
                        // position and its index in every parallel output list, because each loop
                        // pass adds exactly one entry.
                        final int outputControlsIndex = m_ListOutputControls.size();

                        btnDB.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                AddValueToPointDatabase(outputControlsIndex);
                            }
                        });

                        horizontalLayout3.addView(btnDB);
                        horizontalLayout2.addView(horizontalLayout3);
                    }
                    
                    verticalLayout.addView(horizontalLayout);
                    verticalLayout.addView(horizontalLayout2);

                    m_ListOutputControls.add(et);
                    m_ListOutputValues.add("");
                }
                else
                {
                    // The placeholders keep the output lists aligned with m_ListOutputVariableIDs,
                    // which is appended in both branches.
                    m_ListOutputControls.add(null);
                    m_ListOutputValues.add("");
                }
                m_ListOutputVariableIDs.add(listVariable.get(i).getVariableID());
            }
        }
        else
        {
            // Without the container, no fields are built and the lists stay empty, so COMPUTE is
            // never shown.
            Toast.makeText(getApplicationContext(), "Could not get linear layout", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.compute, menu);
        return true;
    }

    /**
     * Save writes the logged rows to a CSV file. The calculator entry opens with empty input and a
     * null callback, so its result is not written into any field here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        int id = item.getItemId();
    
        switch(id)
        {
            case R.id.action_save:
                SaveResults();
                return true;
            case R.id.action_calc:
                SimpleCalculator.ShowCalculatorTool(this, "", null);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a popup anchored at the field listing the point numbers of the current job, then a
     * second popup to pick Easting, Northing or Elevation. The chosen coordinate replaces the
     * field text, written with the locale decimal separator so OnCompute parses it like typed
     * input.
     */
    public void ChooseValueFromPointDatabase(EditText et)
    {
        final EditText et2 = et;
        final Activity act = this;

        PopupMenu popupMenu = new PopupMenu(this, et);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 is the default when no job is stored; the long is cast to int for the point query.
        int nJobID = (int)pref.getLong("CurrentJobID",-1);

        net.norvolin.handysurveyingtools.MySQLiteHelper db = new net.norvolin.handysurveyingtools.MySQLiteHelper(this);

        final List<SurveyPoint> listPoints = db.getAllPointsForJob(nJobID);

        for(int index=0;index<listPoints.size();index++)
        {
            // The menu item ID is the position in listPoints, not the point number, so the second
            // menu uses it directly as a list index.
            final int id = index;
            popupMenu.getMenu().add(0, id, 0, Integer.toString(listPoints.get(id).getPointNumber()));
        }

        PopupMenu.OnMenuItemClickListener listenerMain = new PopupMenu.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                final int nPoint = item.getItemId();

                PopupMenu popupMenu = new PopupMenu(act, et2);
                popupMenu.getMenu().add(0, 0, 0, "Easting");
                popupMenu.getMenu().add(0, 1, 0, "Northing");
                popupMenu.getMenu().add(0, 2, 0, "Elevation");

                // Showing before setting the listener is harmless, because clicks are handled on
                // the UI thread only after this callback returns.
                popupMenu.show();

                PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        int index = item.getItemId();

                        switch(index)
                        {
                            case 0:
                                // In a locale with a decimal comma, an easting of 1234.5 is
                                // written as "1234,5".
                                et2.setText(Double.toString(listPoints.get(nPoint).getEasting()).replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator()));
                                break;
                            case 1:
                                et2.setText(Double.toString(listPoints.get(nPoint).getNorthing()).replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator()));
                                break;
                            case 2:
                                et2.setText(Double.toString(listPoints.get(nPoint).getElevation()).replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator()));
                                break;
                            default:
                                break;
                        }

                        return true;
                    }
                };

                popupMenu.setOnMenuItemClickListener(listener);

                return true;
            }
        };

        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(listenerMain);
    }

    /**
     * Opens a dialog to store a new survey point in the current job. The dialog is prefilled from
     * the output at position n and the two after it, taken as the two horizontal coordinates and
     * the elevation. Values that are missing or unreadable leave the prefilled "0" in place.
     */
    public void AddValueToPointDatabase(int n)
    {
        boolean bParsedDouble1 = false;
        boolean bParsedDouble2 = false;
        boolean bParsedDouble3 = false;

        double dValue1 = 0.0;
        double dValue2 = 0.0;
        double dValue3 = 0.0;

        int nn = m_ListOutputControls.size();

        //Parsing stops at the first invalid value; the dialog is shown anyway
        if (n < nn)
        {
            try
            {
                // The field at n is read directly because only outputs with a field get a store
                // button. A decimal comma is turned into '.' before parsing, so "3,14" gives 3.14.
                dValue1 = Double.parseDouble(((EditText) m_ListOutputControls.get(n)).getText().toString().replaceAll(",","."));
                bParsedDouble1 = true;
            } catch (NumberFormatException e1)
            {
                Toast.makeText(this, "Invalid number", Toast.LENGTH_LONG).show();
            }
        }

        // Each later value is read only if the one before parsed and it exists. For example, with
        // five outputs and n = 3, outputs 3 and 4 are read, and the elevation keeps its prefilled
        // 0.
        if (bParsedDouble1 && n+1 < nn)
        {
            try
            {
                // A hidden output has no field, so its value comes from m_ListOutputValues.
                dValue2 = Double.parseDouble((m_ListOutputControls.get(n+1) != null ? ((EditText) m_ListOutputControls.get(n+1)).getText().toString() : m_ListOutputValues.get(n+1)).replaceAll(",","."));
                bParsedDouble2 = true;
            } catch (NumberFormatException e1)
            {
                Toast.makeText(this, "Invalid number", Toast.LENGTH_LONG).show();
            }
        }

        if (bParsedDouble2 && n+2 < nn)
        {
            try
            {
                dValue3 = Double.parseDouble((m_ListOutputControls.get(n+2) != null ? ((EditText) m_ListOutputControls.get(n+2)).getText().toString() : m_ListOutputValues.get(n+2)).replaceAll(",","."));
                bParsedDouble3 = true;
            } catch (NumberFormatException e1)
            {
                Toast.makeText(this, "Invalid number", Toast.LENGTH_LONG).show();
            }
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // This preference picks both the dialog layout and which field receives the first value.
        boolean bNeInsteadOfEn = pref.getBoolean("NorthingsBeforeEastings",false);

        View view2 = LayoutInflater.from(this).inflate(bNeInsteadOfEn ? R.layout.enter_point_ne : R.layout.enter_point_en,null);

        final EditText eName = (EditText) view2.findViewById(R.id.editTextName);
        final EditText eEasting = (EditText) view2.findViewById(R.id.editTextEasting);
        final EditText eNorthing = (EditText) view2.findViewById(R.id.editTextNorthing);
        final EditText eElevation = (EditText) view2.findViewById(R.id.editTextElevation);
        final EditText eDescription = (EditText) view2.findViewById(R.id.editTextDescription);

        int nJobID = (int)pref.getLong("CurrentJobID",-1);

        final net.norvolin.handysurveyingtools.MySQLiteHelper db = new net.norvolin.handysurveyingtools.MySQLiteHelper(this);

        // The name field starts with the job's next default point number and the coordinates start
        // at "0".
        eName.setText(Integer.toString(db.getNextDefaultPointNumberForJob(nJobID)));
        eEasting.setText("0");
        eNorthing.setText("0");
        eElevation.setText("0");

        // With northings first, the first value fills the northing field and the second fills the
        // easting field; the elevation is always the third value.
        if (bParsedDouble1)
        {
            if (bNeInsteadOfEn)
            {
                eNorthing.setText(Double.toString(dValue1));
            } else
            {
                eEasting.setText(Double.toString(dValue1));
            }
        }

        if (bParsedDouble2)
        {
            if (bNeInsteadOfEn)
            {
                eEasting.setText(Double.toString(dValue2));
            } else
            {
                eNorthing.setText(Double.toString(dValue2));
            }
        }

        if (bParsedDouble3)
            eElevation.setText(Double.toString(dValue3));

        final Activity act = this;
        // A final copy lets the OK listener use the job ID.
        final int NJOBID = nJobID;

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Enter point name and coordinates")
                .setView(view2)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                             public void onClick(DialogInterface dialog, int which)
                        {
                        try
                        {
                            // The point name must be an integer. A NumberFormatException from it
                            // or from any coordinate parse is caught below with a toast, and no
                            // point is stored.
                            int nName = Integer.parseInt(eName.getText().toString());

                            double dEasting = net.norvolin.handysurveyingtools.Utils.MyParseDoubleLocale(eEasting.getText().toString());
                            double dNorthing = net.norvolin.handysurveyingtools.Utils.MyParseDoubleLocale(eNorthing.getText().toString());
                            double dElevation = net.norvolin.handysurveyingtools.Utils.MyParseDoubleLocale(eElevation.getText().toString());

                            // Point numbers are checked per job; if the number exists, a warning
                            // is shown and nothing is added.
                            if (net.norvolin.handysurveyingtools.Utils.pointAlreadyExists(db, NJOBID, nName))
                            {
                                new AlertDialog.Builder(act)
                                        .setTitle("Point number " + Integer.toString(nName) + " already exists!")
                                        .setPositiveButton("OK", null)
                                        .show();
                            }
                            else
                            {
                                net.norvolin.handysurveyingtools.SurveyPoint pt = new net.norvolin.handysurveyingtools.SurveyPoint();
                                pt.setJobID(NJOBID);
                                pt.setPointNumber(nName);
                                pt.setSource("ENT");
                                pt.setEasting(dEasting);
                                pt.setNorthing(dNorthing);
                                pt.setElevation(dElevation);
                                pt.setDescription(eDescription.getText().toString());
                                db.addPoint(pt);
                            }
                        }
                        catch (NumberFormatException e1)
                        {
                            Toast.makeText(act, "Invalid number", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();

        dialog.show();
    }

    /**
     * Each string is written to file as one line, and only when WRITE_EXTERNAL_STORAGE is
     * granted.
     */
    public void WriteResults(File file, String sFilename, List<String> listResults)
    {
        // The file is written only with the write permission granted; otherwise a toast asks the
        // user to restart and grant it.
        int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (result != PackageManager.PERMISSION_GRANTED)
        {
            Toast.makeText(this, "You have not given the app permission to write files.\nPlease re-start app and grant permission.", Toast.LENGTH_LONG).show();
        }
        else
        {
            try
            {
                // Opening the stream this way replaces any existing contents of the file.
                FileOutputStream outStream = new FileOutputStream(file);
                PrintStream pr = new PrintStream(outStream);

                for (int i = 0; i < listResults.size(); i++)
                {
                    pr.println(listResults.get(i));
                }

                // The PrintStream is closed before its underlying stream; each result string
                // becomes one line.
                pr.close();
                outStream.close();

                try
                {
                    // Asks the media scanner to index the new file; any exception here is ignored
                    // because the file has already been written.
                    MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, null);
                }
                catch (Exception e1)
                {
                }

                Toast.makeText(getApplicationContext(), sFilename + " written.", Toast.LENGTH_LONG).show();
            } catch (FileNotFoundException e1)
            {
                // Failures to open or close the file both end with the same toast.
                Toast.makeText(getApplicationContext(), "Could not write file!", Toast.LENGTH_LONG).show();
            } catch (IOException e2)
            {
                Toast.makeText(getApplicationContext(), "Could not write file!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Gathers the header and the logged rows from "RowsPref". When there is at least one line, it
     * asks for a file name and writes the lines to a CSV file under CustomFormulas/Results in the
     * app's external files directory.
     */
    private void SaveResults()
    {
        final Context context = this.getApplicationContext();
        SharedPreferences rowPreferences = context.getSharedPreferences("RowsPref", Context.MODE_PRIVATE);

        final List<String> listValues = new ArrayList<>(0);

        int nRows = rowPreferences.getInt("RowCount", 0);
        String str = rowPreferences.getString("VariableNames", "");

        // The header is present only after a compute ran on this screen since it opened.
        if (str.length() > 0)
            listValues.add(str);

        int n = 0;
        // Reads the keys VariableValues1 up to VariableValues<RowCount>, matching the ++nRowIndex
        // numbering in OnCompute. A row that was never stored returns "" and is skipped.
        while (n < nRows)
        {
            str = rowPreferences.getString("VariableValues" + Integer.toString(++n), "");

            if (str.length() > 0)
                listValues.add(str);
        }
        
        // With no lines at all, nothing happens and no message is shown.
        if (listValues.size() > 0)
        {
            //Let the user enter output file name
            View textEntryView = LayoutInflater.from(ComputeActivity.this).inflate(R.layout.enter_name_layout_cf, null);
            final EditText editTextFilename = (EditText) textEntryView.findViewById(R.id.editTextName);

            // The suggested name comes from the group name; for example, "Beam load" becomes
            // "Beam_load.csv".
            str = m_formulaGroupName + ".csv";
            str = str.replace(' ', '_');
            editTextFilename.setText(str);

            final Activity act = this;

            AlertDialog dialog = new AlertDialog.Builder(ComputeActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle("Enter file name")
                    .setView(textEntryView)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int i)
                        {
                            String sFilename = editTextFilename.getText().toString();
                            String sNewFilename;
                            String sExtension = "";
                            int n = sFilename.length();

                            // Only names longer than four characters are checked for the
                            // extension. "results" becomes "results.csv" and "out.CSV" is kept,
                            // while a name of four characters or fewer always gets ".csv"
                            // appended.
                            if (n > 4)
                            {
                                sExtension = sFilename.substring(n - 4, n);
                            }

                            if (!sExtension.equalsIgnoreCase(".csv"))
                            {
                                sNewFilename = sFilename + ".csv";
                            } else
                            {
                                sNewFilename = sFilename;
                            }

                            // Spaces are replaced after the extension check, so the typed name may
                            // contain spaces.
                            sNewFilename = sNewFilename.replace(' ', '_');
                            final String sTargetFilename = sNewFilename;

                            File sdcard = ComputeActivity.this.getExternalFilesDir(null);
                            File dir = new File(sdcard.getAbsolutePath() + "/CustomFormulas/Results/");

                            if (!dir.exists())
                            {
                                dir.mkdirs();
                            }

                            final File file = new File(dir, sTargetFilename);

                            // An existing file is replaced only after the user confirms; on Yes it
                            // is deleted and rewritten, and on No nothing is written.
                            if (file.exists())
                            {
                                new AlertDialog.Builder(act, AlertDialog.THEME_HOLO_LIGHT)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setTitle("Warning")
                                        .setMessage(sTargetFilename + " already exists. Do you want to replace it ?")
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                file.delete();
                                                WriteResults(file, sTargetFilename, listValues);
                                            }

                                        })
                                        .setNegativeButton("No", null)
                                        .show();
                            } else
                            {
                                WriteResults(file, sTargetFilename, listValues);
                            }
                        }

                    })
                    .setNegativeButton("Cancel", null)
                    .create();

            dialog.show();
        }
    }

    /**
     * Turns the value of root into text for each output whose variable belongs to
     * currentFormulaID, in output-list order. It writes the text to the field, to
     * m_ListOutputValues and to the two lists passed in, so names and values are appended in
     * pairs. It must run right after OnCompute has bound the current formula's variables.
     */
    private void evaluate(int nRowIndex, List<String> listOutputNames, List<String> listOutputValues)
    {
        MySQLiteHelper db = new MySQLiteHelper(this);

        double dResult = 0;
        String formatted = "";

        // After a parse error root is null, so dResult stays 0 and formatted stays empty.
        if(root != null)
        {
            dResult = root.getValue();
            formatted = String.valueOf(dResult);
        }

        int nn = m_ListOutputControls.size();

        for(int i=0;i<nn;i++)
        {
            // Each output is looked up in the database for every formula. Outputs of other
            // formulas are left unchanged, so their fields keep values written earlier in this
            // pass.
            net.norvolin.customformulas.Variable variable = db.getVariable(m_ListOutputVariableIDs.get(i));

            if (variable.getFormulaID() == currentFormulaID)
            {
                // The label is the description, or the name when the description is empty,
                // matching the header labels for inputs.
                String str = variable.getDescription();
                if (str.length() == 0)
                    str = variable.getName();

                listOutputNames.add(str);

                EditText et = (EditText)m_ListOutputControls.get(i);
                int nPrecision = variable.getPrecision();

                // Precision 0 or more means decimal places, written as optional digits. Precision
                // 2 builds "#.##", which shows 3.14159 as "3.14", 2.5 as "2.5" and 0.4 as ".4".
                // Precision 0 builds "#".
                if (!formatted.isEmpty() && nPrecision >= 0)
                {
                    str = "#";
                    if (nPrecision > 0)
                    {
                        str += ".";

                        for (int j = 0; j < nPrecision; j++)
                        {
                            str += "#";
                        }
                    }
                    DecimalFormat df;

                    // The pattern has no grouping, so only the decimal character matters here.
                    // Without forcing, the default locale may write "3,14", and OnCompute and the
                    // row string both turn that comma back into '.'.
                    if (m_bForceDot)
                    {
                        Locale locale = Locale.getDefault();
                        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(locale);
                        otherSymbols.setDecimalSeparator('.');
                        otherSymbols.setGroupingSeparator(',');
                        df = new DecimalFormat(str, otherSymbols);
                    }
                    else
                        df = new DecimalFormat(str);

                    String sFormatted = df.format(dResult);

                    // The formatted value is kept for outputs without a field, and for
                    // AddValueToPointDatabase and OnCompute to read back.
                    m_ListOutputValues.set(i, sFormatted);

                    if (et != null)
                        et.setText(sFormatted);

                    listOutputValues.add(sFormatted);
                }
                else
                {
                    // This branch also runs when root is null. Precision 0 or more then shows "",
                    // the time and degree-minute formats format a result of 0, and precisions
                    // below -4 keep the plain String.valueOf text, such as "3725.0".
                    String sOutput = formatted;

                    //Time
                    if (nPrecision == -1)
                    {
                        // Precision -1 treats the result as seconds and shows HH:MM:SS. For
                        // example, 3725 gives 1 hour, 2 minutes and 5 seconds, shown as
                        // "01:02:05". Fractions of a second are dropped, and the hours are not
                        // capped, so 360000 gives "100:00:00".
                        int nHours = (int) (dResult / 3600);
                        int nMinutes = (int) ((dResult - (nHours*3600)) / 60);

                        int nSeconds = (int)(dResult - (nHours*3600) - (nMinutes * 60));

                        String sHours = Integer.toString(nHours);

                        if (sHours.length() < 2)
                            sHours = "0" + sHours;

                        String sMinutes = Integer.toString(nMinutes);

                        if (sMinutes.length() < 2)
                            sMinutes = "0" + sMinutes;

                        String sSeconds = Integer.toString(nSeconds);

                        if (sSeconds.length() < 2)
                            sSeconds = "0" + sSeconds;

                        sOutput = sHours + ":" + sMinutes + ":" + sSeconds;
                    }
                    else if (nPrecision == -2)
                    {
                        // Precision -2 treats the result as minutes and shows DD:MM. For example,
                        // 125.9 gives 2 and 5, shown as "02:05", with the fraction dropped.
                        int nDegrees = (int)(dResult / 60);
                        int nMinutes = (int)(dResult - (nDegrees*60));

                        String sDegrees = Integer.toString(nDegrees);

                        if (sDegrees.length() < 2)
                            sDegrees = "0" + sDegrees;

                        String sMinutes = Integer.toString(nMinutes);

                        if (sMinutes.length() < 2)
                            sMinutes = "0" + sMinutes;

                        sOutput = sDegrees + ":" + sMinutes;
                    }
                    else if (nPrecision == -3)
                    {
                        sOutput = Utils.formatDMS(dResult, 2);
                    }
                    else if (nPrecision == -4)
                    {
                        sOutput = Utils.formatDM(dResult, 3);
                    }


                    // Stored and shown the same way as the decimal case, so later formulas and the
                    // row log see this text.
                    m_ListOutputValues.set(i, sOutput);

                    if (et != null)
                        et.setText(sOutput);

                    listOutputValues.add(sOutput);
                }
            }
        }

        //Close database
        db.close();
    }

    /**
     * Runs one compute pass. It advances the row counter, then for each formula of the group in
     * list order it parses the expression, binds inputs, outputs and constants, and evaluates.
     * Finally it stores this pass's inputs and outputs as one comma-separated row, plus a header
     * when this is the session's first row.
     */
    public void OnCompute(View arg0)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        boolean bRememberValues = pref.getBoolean("RememberPreviousValues",false);
        boolean bRemoveThousandsSeparators = pref.getBoolean("RemoveThousandsSeparators",false);
        boolean bTreatEmptyValuesAsZeros = pref.getBoolean("TreatEmptyValuesAsZeros",true);

        final Context context = this.getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("RowsPref", Context.MODE_PRIVATE);

        // The counter is committed before any parsing, so a pass that returns early still uses up
        // its row number. No VariableValues string is then stored for it, and SaveResults skips
        // it.
        int nRowIndex = sharedPref.getInt("RowCount", 0);
        ++nRowIndex;

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("RowCount", nRowIndex);
        editor.commit();

        // The title shows the group name with the number of this pass, for example "Beam: 3".
        setTitle(m_formulaGroupName + ": " + Integer.toString(nRowIndex));
        
        final MySQLiteHelper db = new MySQLiteHelper(this);

        //Output data for current row
        List<String> listCurrentVariables = new ArrayList<>(0);
        List<Double> listCurrentValues = new ArrayList<>(0);
        List<Boolean> listHasBeenSet = new ArrayList<>();

        List<String> listOutputNames = new ArrayList<>(0);
        List<String> listOutputValues = new ArrayList<>(0);

        // Fetched with the same call that built the input rows; these labels name the input
        // columns of the row log.
        List<net.norvolin.customformulas.Variable> listVariable = db.getAllVariablesForFormulaGroup(currentFormulaGroupID,true);

        int count = listVariable.size();
        for(int i=0;i<count;i++)
        {
            String str = listVariable.get(i).getDescription();
            if (str.length() == 0)
                str = listVariable.get(i).getName();
            listCurrentVariables.add(str);
            // One flag per input label, so each input value is logged once per pass even though
            // the inputs are re-read for every formula.
            listHasBeenSet.add(false);
        }

        //Compute all formulas of the current formula group
        List<Formula> listFormulas = db.getAllFormulasForFormulaGroup(currentFormulaGroupID);

        count = listFormulas.size();

        for (int index = 0; index < count; index++)
        {
            Formula currentFormula = listFormulas.get(index);
            // evaluate reads this ID to decide which outputs this formula fills.
            currentFormulaID = currentFormula.getFormulaID();

            String str = currentFormula.getExpression();
            String sOutputName = currentFormula.getOutputName();

            try
            {
                // Two-character comparison operators are rewritten as single characters before the
                // text reaches Parser; for example, "a<=b" becomes "a#b".
                str = str.replace("!=", "!");
                str = str.replace("<=", "#");
                str = str.replace(">=", "$");

                parser = new Parser(str);
                root = parser.getTree();
                variables = parser.getParsedVariables().toArray();

                double dValue = 0;
                
                //Assign input values
                int m = m_ListInputControls.size();
                // Inputs are read and parsed again for each formula and put into the shared values
                // map under the variable name.
                for(int i=0;i<m;i++)
                {
                    net.norvolin.customformulas.Variable var = db.getVariable(m_ListInputVariableIDs.get(i));
                    EditText et = (EditText)m_ListInputControls.get(i);
                    String sInputText = et.getText().toString();

                    // An empty field is either set to "0" and used as 0, or the whole pass stops.
                    // When the pass stops, formulas evaluated before it have already updated their
                    // outputs, and no row is logged.
                    if (sInputText.isEmpty())
                    {
                        if (bTreatEmptyValuesAsZeros)
                            et.setText("0");
                        else
                        {
                            Toast.makeText(getApplicationContext(), "Values must be entered for all input fields", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    sInputText = et.getText().toString();

                    dValue = 0;

                    try
                    {
                        // Grouping separators are removed only when they are ',' or '.', so other
                        // grouping characters stay in the text.
                        if (bRemoveThousandsSeparators)
                        {
                            char c = DecimalFormatSymbols.getInstance().getGroupingSeparator();
                            String sGroupingSeparator = Character.toString(c);
                            if (sGroupingSeparator.contentEquals(",") || sGroupingSeparator.contentEquals("."))
                                sInputText = sInputText.replace(sGroupingSeparator, "");
                        }

                        char cDecimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
                        String sDecimalString = Character.toString(cDecimalSeparator);

                        // A decimal comma becomes '.' for Double.parseDouble. In a locale using
                        // '.' for grouping and ',' for decimals, "1.234,5" becomes "1234,5" and
                        // then "1234.5" with removal on. With removal off it becomes "1.234.5",
                        // which fails to parse.
                        if (sDecimalString.contentEquals(","))
                            sInputText = sInputText.replace(sDecimalString, ".");

                        dValue = Double.parseDouble(sInputText);

                        str = var.getDescription();
                        if (str.length() == 0)
                            str = var.getName();

                        //Find index in current variables
                        int k = -1;

                        // Labels are matched ignoring case, and the first match wins, so of two
                        // inputs sharing a label only the first is logged.
                        for(int j=0;j<listCurrentVariables.size();j++)
                        {
                            if (str.compareToIgnoreCase(listCurrentVariables.get(j)) == 0)
                            {
                                k=j;
                                break;
                            }
                        }

                        if (k != -1)
                        {
                            // Only the first successful parse of an input in this pass is logged;
                            // an input that fails to parse adds nothing to listCurrentValues.
                            if (!listHasBeenSet.get(k))
                            {
                                listCurrentValues.add(dValue);
                                listHasBeenSet.set(k,true);
                            }
                        }

                        // The value is saved as the variable's default, so onCreate prefills it
                        // the next time the screen opens.
                        if (bRememberValues)
                        {
                            var.setHasDefault(true);
                            var.setDefaultValue(dValue);
                            db.updateVariable(var);
                        }
                    }
                    catch(Exception e1)
                    {
                        // The variable is still bound, with dValue left at 0.
                        Toast.makeText(getApplicationContext(), "\"" + sInputText + "\" is not a valid number!",Toast.LENGTH_LONG).show();
                    }

                    values.put(var.getName(), dValue);
                }

                //Assign output values
                int k = m_ListOutputControls.size();
                for (int i=0;i<k;i++)
                {
                    net.norvolin.customformulas.Variable var = db.getVariable(m_ListOutputVariableIDs.get(i));
                    EditText et = (EditText)m_ListOutputControls.get(i);
                    String sOutputText;
                    if (et != null)
                        sOutputText = et.getText().toString();
                    else
                        sOutputText = m_ListOutputValues.get(i);

                    dValue = 0;

                    // An empty output binds as 0.
                    if (sOutputText.length() > 0)
                    {
                        int nPrecision = var.getPrecision();
                        if (nPrecision >= 0)
                        {
                            try
                            {
                                // A decimal comma from locale formatting becomes '.', so "3,14"
                                // reads as 3.14.
                                sOutputText = sOutputText.replaceAll(",", ".");
                                dValue = Double.parseDouble(sOutputText);
                            } catch (Exception e1)
                            {
                                Toast.makeText(getApplicationContext(), "\"" + sOutputText + "\" is not a valid number!", Toast.LENGTH_LONG).show();
                            }
                        }
                        else if (nPrecision == -1 || nPrecision == -2)
                        {
                            //Time or degree/minute
                            String[] sParts = sOutputText.split(":");
                            dValue = 0;

                            for(int h=0;h<sParts.length;h++)
                            {
                                double dd = 0;

                                try
                                {
                                    dd = Double.parseDouble(sParts[h]);
                                }
                                catch (Exception e1)
                                {
                                    dd = 0;
                                }

                                dValue *= 60;
                                dValue += dd;
                            }
                        }
                        else if (nPrecision == -3 || nPrecision == -4)
                        {
                            dValue = Utils.parseDMS(sOutputText);
                        }
                    }
                    // Outputs with any other precision are bound as 0.
                    values.put(var.getName(), dValue);
                }

                //Assign constants
                SharedPreferences pref2 = PreferenceManager.getDefaultSharedPreferences(this);
                // Constants come from numbered preference pairs ConstantName1/ConstantValue1
                // onward. They are put last, so a constant sharing a name with an input or output
                // overrides it.
                int nConstants = pref2.getInt("NofConstants", 0);

                for(int i=0;i<nConstants;i++)
                {
                    str = pref2.getString("ConstantName" + Integer.toString(i+1), "");
                    String sConstantValue = pref2.getString("ConstantValue" + Integer.toString(i+1), "");

                    double dConstantValue = 0;

                    try
                    {
                        sConstantValue = sConstantValue.replaceAll(",", ".");
                        dConstantValue = Double.parseDouble(sConstantValue);
                    } catch(Exception e1)
                    {
                        // A constant that does not parse is bound as 0 after a toast.
                        Toast.makeText(getApplicationContext(), "\"" + sConstantValue + "\" is not a valid number!", Toast.LENGTH_LONG).show();
                    }

                    values.put(str, dConstantValue);
                }

                //Assign input variables to current parse tree
                for(Iterator iterator = values.keySet().iterator();iterator.hasNext();)
                {
                    // Names this formula does not use are removed from values, so the map holds
                    // only this formula's variables. Each remaining name is bound on the parse
                    // tree.
                    Object key = iterator.next();

                    if (!parser.getParsedVariables().contains(key))
                        iterator.remove();
                    else
                    {
                        //Update the variable to the root of the parse tree.
                        root.setVariable((String) key, (Double) (values.get(key)));
                    }
                }
            }
            catch (ParseError p)
            {
                // The formula is dropped, but evaluate still runs, so its outputs with precision 0
                // or more show "".
                parser = null;
                variables = null;
                root = null;
            }

            //Compute results here
            evaluate(nRowIndex, listOutputNames, listOutputValues);
        }

        String str;

        // The header is written only on the first pass after the screen opened. It lists one input
        // label per logged input value, followed by the output labels in evaluation order.
        if (nRowIndex == 1)
        {
            str = "";
            for(int i=0;i<listCurrentValues.size();i++)
            {
                str += listCurrentVariables.get(i);
                str += ",";
            }

            for(int i=0;i<listOutputValues.size();i++)
            {
                str += listOutputNames.get(i);

                if (i < (listOutputValues.size() - 1))
                    str += ",";
            }

            SharedPreferences.Editor editor2 = sharedPref.edit();
            editor2.putString("VariableNames", str);
            editor2.commit();
        }

        str = "";
        for(int i=0;i<listCurrentValues.size();i++)
        {
            // Input values use Double.toString and so always carry '.'. Outputs are written in the
            // form shown in their fields, with a decimal comma turned into '.' so that it does not
            // split the column.
            str += Double.toString(listCurrentValues.get(i));
            str += ",";
        }

        for(int i=0;i<listOutputValues.size();i++)
        {
            // Inputs 2 and 3.5 with outputs "5.5" and "01:02:05" give the row
            // "2.0,3.5,5.5,01:02:05".
            str += listOutputValues.get(i).replace(',', '.');

            if (i < (listOutputValues.size() - 1))
                str += ",";
        }

        SharedPreferences.Editor editor2 = sharedPref.edit();
        // Stored under VariableValues plus the row number, which is the key SaveResults reads
        // back.
        editor2.putString("VariableValues" + Integer.toString(nRowIndex), str);
        editor2.commit();
    }
}
