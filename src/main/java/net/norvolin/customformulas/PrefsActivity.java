/*
 * Shows a screen of checkboxes for the custom-formula options and keeps each box in step with a
 * boolean in the app's default SharedPreferences. onCreate reads every key once and sets its box.
 * After that, each box's click handler writes the box's new state back under the same key and
 * commits it at once. The activity holds no state of its own: every handler looks up its box and
 * the preferences again. The key strings are the only link to the stored values, so a renamed key
 * starts over from the default given in onCreate.
 */
package net.norvolin.customformulas;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;

import net.norvolin.handysurveying.R;

public class PrefsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or they return null and the
        // first setChecked throws.
        setContentView(R.layout.activity_prefs_cf);

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        // A key that was never written reads as the default given here. Keys are written only by
        // the click handlers below, so until a box is first clicked its state comes from this
        // default.
        boolean sortCat = prefs.getBoolean("SortCategories", false);
        CheckBox sortCatValue = (CheckBox)findViewById(R.id.checkBoxSortCategories);
        sortCatValue.setChecked(sortCat);

        boolean sortFormulaGroups = prefs.getBoolean("SortFormulaGroups", false);
        CheckBox sortFormulaGroupsValue = (CheckBox)findViewById(R.id.checkBoxSortFormulaGroups);
        sortFormulaGroupsValue.setChecked(sortFormulaGroups);

        boolean allowScientificNotation = prefs.getBoolean("AllowScientificNotation", false);
        CheckBox allowScientificNotationValue = (CheckBox)findViewById(R.id.checkBoxAllowScientific);
        allowScientificNotationValue.setChecked(allowScientificNotation);

        boolean forceDot = prefs.getBoolean("ForceDot", false);
        CheckBox forceDotValue = (CheckBox)findViewById(R.id.checkBoxForceDot);
        forceDotValue.setChecked(forceDot);

        boolean removeThousands = prefs.getBoolean("RemoveThousandsSeparators", false);
        CheckBox removeThousandsValue = (CheckBox)findViewById(R.id.checkBoxRemoveThousandsSeparators);
        removeThousandsValue.setChecked(removeThousands);

        // Unlike the four options above, this one defaults to true, so on a fresh install the box
        // shows checked.
        boolean showCalcForAllVars = prefs.getBoolean("ShowCalcForAllVars", true);
        CheckBox showCalcForAllVarsValue = (CheckBox)findViewById(R.id.checkBoxShowCalcForAllVars);
        showCalcForAllVarsValue.setChecked(showCalcForAllVars);

        boolean showDatabaseForInputVars = prefs.getBoolean("ShowDatabaseForInputVars", true);
        CheckBox showDatabaseForInputVarsValue = (CheckBox)findViewById(R.id.checkBoxShowDatabaseForInputVars);
        showDatabaseForInputVarsValue.setChecked(showDatabaseForInputVars);

        boolean showDatabaseForOutputVars = prefs.getBoolean("ShowDatabaseForOutputVars", true);
        CheckBox showDatabaseForOutputVarsValue = (CheckBox)findViewById(R.id.checkBoxShowDatabaseForOutputVars);
        showDatabaseForOutputVarsValue.setChecked(showDatabaseForOutputVars);

        // This defaults to false, while the options on either side of it default to true.
        boolean rememberPreviousValues = prefs.getBoolean("RememberPreviousValues", false);
        CheckBox rememberPreviousValuesValue = (CheckBox)findViewById(R.id.checkBoxRememberPreviousValues);
        rememberPreviousValuesValue.setChecked(rememberPreviousValues);

        boolean treatEmptyValuesAsZeros = prefs.getBoolean("TreatEmptyValuesAsZeros", true);
        CheckBox treatEmptyValuesAsZerosValue = (CheckBox)findViewById(R.id.checkBoxTreatEmptyValuesAsZeros);
        treatEmptyValuesAsZerosValue.setChecked(treatEmptyValuesAsZeros);

        boolean showDescriptionOnMainPage = prefs.getBoolean("ShowDescriptionOnMainPage", true);
        CheckBox showDescriptionOnMainPageValue = (CheckBox)findViewById(R.id.checkBoxShowDescriptionOnMainPage);
        showDescriptionOnMainPageValue.setChecked(showDescriptionOnMainPage);

        // The compute-page description defaults to false while the main-page one defaults to true,
        // so the two are separate switches with separate keys.
        boolean showDescriptionOnComputePage = prefs.getBoolean("ShowDescriptionOnComputePage", false);
        CheckBox showDescriptionOnComputePageValue = (CheckBox)findViewById(R.id.checkBoxShowDescriptionOnComputePage);
        showDescriptionOnComputePageValue.setChecked(showDescriptionOnComputePage);

        boolean showFormulasOnMainPage = prefs.getBoolean("ShowFormulasOnMainPage", true);
        CheckBox showFormulasOnMainPageValue = (CheckBox)findViewById(R.id.checkBoxShowFormulasOnMainPage);
        showFormulasOnMainPageValue.setChecked(showFormulasOnMainPage);
    }

    /**
     * No code here calls this method. Its public void form with one View argument is the form
     * Android requires for a handler named in a layout's onClick attribute. By the time it runs
     * the box has already toggled, so isChecked gives the new state.
     */
    public void OnClickSortCategories(View v) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        CheckBox sortCatValue = (CheckBox)findViewById(R.id.checkBoxSortCategories);
        editor.putBoolean("SortCategories", sortCatValue.isChecked());
        // commit writes to storage before returning, so the new value is in place when the handler
        // ends; its boolean result is not checked.
        editor.commit();
    }

    public void OnClickSortFormulaGroups(View v) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        CheckBox sortFormulaGroupsValue = (CheckBox)findViewById(R.id.checkBoxSortFormulaGroups);
        editor.putBoolean("SortFormulaGroups", sortFormulaGroupsValue.isChecked());
        editor.commit();
    }

    /**
     * The key AllowScientificNotation pairs with the id checkBoxAllowScientific, whose name
     * differs from the key. Both must match the pair used in onCreate.
     */
    public void OnClickAllowScientificNotation(View v) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        CheckBox allowScientificNotationValue = (CheckBox)findViewById(R.id.checkBoxAllowScientific);
        editor.putBoolean("AllowScientificNotation", allowScientificNotationValue.isChecked());
        editor.commit();
    }

    public void OnClickForceDot(View v) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        CheckBox forceDotValue = (CheckBox)findViewById(R.id.checkBoxForceDot);
        editor.putBoolean("ForceDot", forceDotValue.isChecked());
        editor.commit();
    }

    /**
     * Writes under RemoveThousandsSeparators, the same key onCreate reads for this box.
     */
    public void OnClickRemoveThousandsSeparators(View v) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        CheckBox removeThousandsValue = (CheckBox)findViewById(R.id.checkBoxRemoveThousandsSeparators);
        editor.putBoolean("RemoveThousandsSeparators", removeThousandsValue.isChecked());
        editor.commit();
    }

    public void OnClickShowCalcForAllVars(View v) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        CheckBox showCalcForAllVarsValue = (CheckBox)findViewById(R.id.checkBoxShowCalcForAllVars);
        editor.putBoolean("ShowCalcForAllVars", showCalcForAllVarsValue.isChecked());
        editor.commit();
    }

    public void OnClickShowDatabaseForInputVars(View v) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        CheckBox showDatabaseForInputVarsValue = (CheckBox)findViewById(R.id.checkBoxShowDatabaseForInputVars);
        editor.putBoolean("ShowDatabaseForInputVars", showDatabaseForInputVarsValue.isChecked());
        editor.commit();
    }

    public void OnClickShowDatabaseForOutputVars(View v) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        CheckBox showDatabaseForOutputVarsValue = (CheckBox)findViewById(R.id.checkBoxShowDatabaseForOutputVars);
        editor.putBoolean("ShowDatabaseForOutputVars", showDatabaseForOutputVarsValue.isChecked());
        editor.commit();
    }

    public void OnClickRememberPreviousValues(View v) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        CheckBox rememberPreviousValuesValue = (CheckBox)findViewById(R.id.checkBoxRememberPreviousValues);
        editor.putBoolean("RememberPreviousValues", rememberPreviousValuesValue.isChecked());
        editor.commit();
    }

    /**
     * With no stored value, onCreate shows this box checked, because its default there is true.
     */
    public void OnClickTreatEmptyValuesAsZeros(View v) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        CheckBox treatEmptyValuesAsZerosValue = (CheckBox)findViewById(R.id.checkBoxTreatEmptyValuesAsZeros);
        editor.putBoolean("TreatEmptyValuesAsZeros", treatEmptyValuesAsZerosValue.isChecked());
        editor.commit();
    }

    public void OnClickShowDescriptionOnMainPage(View v) {

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        CheckBox showDescriptionOnMainPageValue = (CheckBox)findViewById(R.id.checkBoxShowDescriptionOnMainPage);
        editor.putBoolean("ShowDescriptionOnMainPage", showDescriptionOnMainPageValue.isChecked());
        editor.commit();
    }

    /**
     * This key is separate from ShowDescriptionOnMainPage, so ticking one box does not change the
     * other.
     */
    public void OnClickShowDescriptionOnComputePage(View v) {

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        CheckBox showDescriptionOnComputePageValue = (CheckBox)findViewById(R.id.checkBoxShowDescriptionOnComputePage);
        editor.putBoolean("ShowDescriptionOnComputePage", showDescriptionOnComputePageValue.isChecked());
        editor.commit();
    }

    public void OnClickShowFormulasOnMainPage(View v) {

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        CheckBox showFormulasOnMainPageValue = (CheckBox)findViewById(R.id.checkBoxShowFormulasOnMainPage);
        editor.putBoolean("ShowFormulasOnMainPage", showFormulasOnMainPageValue.isChecked());
        editor.commit();
    }


    /**
     * Returning true lets the options menu be shown; no items are added to it here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

}
