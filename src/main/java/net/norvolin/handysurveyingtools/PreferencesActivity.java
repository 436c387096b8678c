/*
 * Lets the user view and change display and behaviour settings kept in the default shared
 * preferences. onCreate reads each stored value once, fills four spinners and seven check boxes
 * from it, and attaches listeners to the spinners. Each spinner listener and each check box
 * handler writes its own key straight back with commit, so a change is saved at once and no
 * separate save step exists. The spinners store the selected position rather than the item value,
 * so the order of each item array fixes what the stored integers mean.
 */
package net.norvolin.handysurveyingtools;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

public class PreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        // *** Get preferences.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


        // *** Populate the spinners with data.

        Spinner spinnerEastNorth = findViewById(R.id.spinnerEastNorthDecPlaces);

        // Nine items labelled 0 through 8, each with the same label and value, so the position of
        // an item equals its number of decimal places.
        MyData[] itemsEastNorth = new MyData[9];
        for (int i = 0; i < 9; i++) {
            String str = String.format("%d", i);
            itemsEastNorth[i] = new MyData(str, str);
        }

        // ArrayAdapter shows each item through its toString, which MyData overrides to return the
        // label text.
        ArrayAdapter<MyData> adapterEastNorth = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, itemsEastNorth);
        // Only the open drop-down list uses the multiline layout; the closed spinner still uses
        // the platform single-line item.
        adapterEastNorth.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
        spinnerEastNorth.setAdapter(adapterEastNorth);

        spinnerEastNorth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                // The position is stored as the count of decimal places: picking the item "5"
                // stores 5.
                editor.putInt("EastNorthDecPlaces", position);
                // commit writes synchronously on the UI thread, so the value is on disk before the
                // listener returns.
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // The listener is attached before this call, so restoring the position goes through the
        // same listener path; with no stored key, position 3 is chosen.
        spinnerEastNorth.setSelection(pref.getInt("EastNorthDecPlaces", 3)); // Set default.


        // ------
        Spinner spinnerHeight = findViewById(R.id.spinnerHeightDecPlaces);

        MyData[] itemsHeight = new MyData[9];
        for (int i = 0; i < 9; i++) {
            String str = String.format("%d", i);
            itemsHeight[i] = new MyData(str, str);
        }

        ArrayAdapter<MyData> adapterHeight = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, itemsHeight);
        adapterHeight.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
        spinnerHeight.setAdapter(adapterHeight);

        spinnerHeight.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                // The height spinner saves under the elevation key, and that key is what any
                // reader of this setting must use.
                editor.putInt("ElevationDecPlaces", position);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spinnerHeight.setSelection(pref.getInt("ElevationDecPlaces", 3)); // Set default.


        // ------
        Spinner spinnerAzimuth = findViewById(R.id.spinnerAzimuthDecPlaces);

        MyData[] itemsAzimuth = new MyData[9];
        for (int i = 0; i < 9; i++) {
            String str = String.format("%d", i);
            itemsAzimuth[i] = new MyData(str, str);
        }

        ArrayAdapter<MyData> adapterAzimuth = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, itemsAzimuth);
        adapterAzimuth.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
        spinnerAzimuth.setAdapter(adapterAzimuth);

        spinnerAzimuth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                // The azimuth spinner saves under the bearing key; its default when unset is 1
                // decimal place, not 3 as for the other two.
                editor.putInt("BearingDecPlaces", position);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spinnerAzimuth.setSelection(pref.getInt("BearingDecPlaces", 1)); // Set default.


        // ----
        Spinner spinnerBearingFormat = findViewById(R.id.spinnerBearingFormat);

        // The second string of each item matches its index, but only the position is saved, so
        // inserting or reordering entries changes what the stored numbers 0, 1 and 2 mean.
        MyData[] itemsBearingFormat = new MyData[]{new MyData("D/M/S", "0"),
                new MyData("DD.MMSS", "1"),
                new MyData("Dec Deg", "2")};

        ArrayAdapter<MyData> adapterBearingFormat = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, itemsBearingFormat);
        adapterBearingFormat.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
        spinnerBearingFormat.setAdapter(adapterBearingFormat);

        spinnerBearingFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                editor.putInt("BearingFormat", position);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // With no stored value, index 1 is selected, which is the "DD.MMSS" entry.
        spinnerBearingFormat.setSelection(pref.getInt("BearingFormat", 1));   // set default


        // *** Northings before Eastings.

        boolean bNorthingsBeforeEastings = pref.getBoolean("NorthingsBeforeEastings", false);
        // The check boxes get no listener in this method; their state is saved only by the
        // matching on... handlers below.
        CheckBox checkBoxNorthingsBeforeEastings = findViewById(R.id.checkBoxNorthingsBeforeEastings);
        checkBoxNorthingsBeforeEastings.setChecked(bNorthingsBeforeEastings);


        // *** Show Elevations.

        boolean bShowElevations = pref.getBoolean("ShowElevationsOnPointList", false);
        CheckBox checkBoxShowElevations = findViewById(R.id.checkBoxShowElevations);
        checkBoxShowElevations.setChecked(bShowElevations);


        // *** Show Descriptions.

        boolean bShowDescriptions = pref.getBoolean("ShowDescriptionsOnPointList", false);
        CheckBox checkBoxShowDescriptions = findViewById(R.id.checkBoxShowDescriptions);
        checkBoxShowDescriptions.setChecked(bShowDescriptions);


        // *** Update Derived Points.

        boolean bUpdateDerivedPoints = pref.getBoolean("UpdateDerivedPoints", true);
        CheckBox checkBoxUpdateDerivedPoints = findViewById(R.id.checkBoxUpdateDerivedPoints);
        checkBoxUpdateDerivedPoints.setChecked(bUpdateDerivedPoints);

        // *** Auto Compute.

        boolean bAutoCompute = pref.getBoolean("AutoCompute", false);
        CheckBox checkBoxAutoCompute = findViewById(R.id.checkBoxAutoCompute);
        checkBoxAutoCompute.setChecked(bAutoCompute);

        // *** Use haptic feedback.
        boolean bUseHapticFeedback = pref.getBoolean("UseHapticFeedback", true);
        CheckBox checkBoxUseHapticFeedback = findViewById(R.id.checkBoxUseHapticFeedback);
        checkBoxUseHapticFeedback.setChecked(bUseHapticFeedback);

        // *** Dark Mode.
        boolean bDarkMode = pref.getBoolean("DarkMode", false);
        CheckBox checkBoxDarkMode = findViewById(R.id.checkBoxDarkMode);
        checkBoxDarkMode.setChecked(bDarkMode);
    }


    /**
     * The box is looked up by id rather than by casting the passed view, so the method saves the
     * current state of that particular box whatever view it is given.
     */
    public void onNorthingsBeforeEastings(View view) {
        CheckBox checkBox = findViewById(R.id.checkBoxNorthingsBeforeEastings);
        // Each handler writes a single boolean under the same key that onCreate read, keeping the
        // saved state and the box in step.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("NorthingsBeforeEastings", checkBox.isChecked());
        editor.commit();
    }


    public void onShowElevations(View view) {
        CheckBox checkBox = findViewById(R.id.checkBoxShowElevations);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("ShowElevationsOnPointList", checkBox.isChecked());
        editor.commit();
    }


    public void onShowDescriptions(View view) {
        CheckBox checkBox = findViewById(R.id.checkBoxShowDescriptions);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("ShowDescriptionsOnPointList", checkBox.isChecked());
        editor.commit();
    }


    public void onUpdateDerivedPoints(View view) {
        CheckBox checkBox = findViewById(R.id.checkBoxUpdateDerivedPoints);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("UpdateDerivedPoints", checkBox.isChecked());
        editor.commit();
    }


    public void onUseHapticFeedback(View view) {
        CheckBox checkBox = findViewById(R.id.checkBoxUseHapticFeedback);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("UseHapticFeedback", checkBox.isChecked());
        editor.commit();
    }


    /**
     * Saves the dark mode flag and then applies it at once instead of waiting for the next start.
     */
    public void onDarkMode(View view) {
        CheckBox checkBox = findViewById(R.id.checkBoxDarkMode);
        boolean bDarkModeIsChecked = checkBox.isChecked();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("DarkMode", bDarkModeIsChecked);
        editor.commit();

        // *** Change theme.
        if (bDarkModeIsChecked) {
            // setDefaultNightMode sets the night mode for the whole app, not just this screen.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            // Unchecking forces the light theme rather than returning to following the system
            // setting.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }


    public void onAutoCompute(View view) {
        CheckBox checkBox = findViewById(R.id.checkBoxAutoCompute);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("AutoCompute", checkBox.isChecked());
        editor.commit();
    }


    /**
     * Nested class used to conveniently hold a key-value pair.
     */
    class MyData {
        /**
         * Label shown in the spinner; toString returns it.
         */
        String spinnerText;
        /**
         * Companion value string; onCreate's listeners save positions and never read it.
         */
        String value;

        public MyData(String spinnerText, String value) {
            this.spinnerText = spinnerText;
            this.value = value;
        }

        public String getSpinnerText() {
            return this.spinnerText;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * The adapter calls this to draw each row, so whatever is returned here is the visible
         * text.
         */
        @Override
        public String toString() {
            return spinnerText;
        }
    }

}
