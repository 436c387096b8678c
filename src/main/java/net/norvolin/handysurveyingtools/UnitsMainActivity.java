/*
 * Main screen of a unit converter. It fills a SQLite database of unit categories and units on
 * first run and sends each category button to a conversion screen. onCreate reads a FirstRun
 * preference: on a fresh install it wipes and refills the database through ResetToFactoryDefaults,
 * and otherwise it only adds the pressure category when the database has none by that name. Each
 * unit row carries a category code, an offset and a scale string. Category buttons store the
 * chosen code in shared preferences under UnitCategory before starting UnitsConvertActivity. The
 * options menu opens an About dialog or a web search page.
 */
package net.norvolin.handysurveyingtools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public class UnitsMainActivity extends AppCompatActivity {


    // Pressure is category code 8
    public void AddPressure(UnitsSQLiteHelper db)
    {
        // Category code 8 comes after Hexadecimal's 7. Reference and default-from unit 1 is kPa,
        // the row with scale 1.0, and default-to unit 2 is PSI.
        db.addCategory(new UnitsCategory(8, "Pressure", 1, 1, 2));
        // Scales are relative to kPa: 1 PSI has scale 6.89476, so 10 PSI multiplied by its scale
        // is 68.9476 kPa.
        db.addUnit(new Unit(0, 8, "Pascal", 0.0, "0.001"));
        db.addUnit(new Unit(1, 8, "kPa", 0.0, "1.0"));
        db.addUnit(new Unit(2, 8, "PSI", 0.0, "6.89476"));
        db.addUnit(new Unit(3, 8, "Atmosphere", 0.0, "101.325"));
        db.addUnit(new Unit(4, 8, "Bar", 0.0, "100.0"));
        db.addUnit(new Unit(5, 8, "Torr", 0.0, "0.133322"));
    }

    public void ResetToFactoryDefaults()
    {
        // Each addCategory and addUnit call opens and closes the database itself, so this helper
        // only needs the close at the end.
        UnitsSQLiteHelper db = new UnitsSQLiteHelper(this);

        // Delete any existing categories
        db.dropAllTables();

        // Setup default categories (code, name, reference unit, default from unit, default to unit)
        db.addCategory(new UnitsCategory(0, "Length/distance", 2, 2, 8));
        db.addCategory(new UnitsCategory(1, "Speed", 0, 0, 2));
        db.addCategory(new UnitsCategory(2, "Area", 2, 2, 6));
        db.addCategory(new UnitsCategory(3, "Volume", 1, 1, 14));
        db.addCategory(new UnitsCategory(4, "Weight/mass", 2, 2, 5));
        db.addCategory(new UnitsCategory(5, "Temperature", 1, 1, 2));
        db.addCategory(new UnitsCategory(6, "Angle", 0, 0, 1));
        db.addCategory(new UnitsCategory(7, "Hexadecimal", 0, 0, 1));

        //
        // Length/distance
        //
        db.addUnit(new Unit(0, 0, "millimetres", 0.0, "0.001"));
        db.addUnit(new Unit(1, 0, "centimetres", 0.0, "0.01"));
        // Metres has scale 1.0 and index 2, the reference unit given for Length/distance, so each
        // row in this block is its length in metres: 1 mile = 1609.344 m.
        db.addUnit(new Unit(2, 0, "metres", 0.0, "1.0"));
        db.addUnit(new Unit(3, 0, "kilometres", 0.0, "1000.0"));
        db.addUnit(new Unit(4, 0, "inches", 0.0, "0.0254"));
        db.addUnit(new Unit(5, 0, "hands", 0.0, "0.1016"));
        db.addUnit(new Unit(6, 0, "links", 0.0, "0.201168"));
        db.addUnit(new Unit(7, 0, "spans", 0.0, "0.2286"));
        db.addUnit(new Unit(8, 0, "feet", 0.0, "0.3048"));
        // Scales are passed as strings and the helper stores them in a TEXT column, so digits
        // beyond double precision, as here, are kept as written.
        db.addUnit(new Unit(9, 0, "US survey feet", 0.0, "0.30480060960121920243840487680975"));
        db.addUnit(new Unit(10, 0, "yards", 0.0, "0.9144"));
        db.addUnit(new Unit(11, 0, "fathoms", 0.0, "1.8288"));
        db.addUnit(new Unit(12, 0, "rods", 0.0, "5.0292"));
        db.addUnit(new Unit(13, 0, "chains", 0.0, "20.1168"));
        db.addUnit(new Unit(14, 0, "miles", 0.0, "1609.344"));
        db.addUnit(new Unit(15, 0, "nautical miles", 0.0, "1852.0"));

        //
        // Speed
        //
        db.addUnit(new Unit(0, 1, "kilometres per hour (km/h)", 0.0, "0.27777777777777777777777777777778"));
        db.addUnit(new Unit(1, 1, "miles per hour (mph)", 0.0, "0.4470400000108720128002644073513"));
        db.addUnit(new Unit(2, 1, "metres per second (m/s)", 0.0, "1.0"));
        db.addUnit(new Unit(3, 1, "knots", 0.0, "0.51444444509035802550233840979738"));

        //
        // Area
        //
        db.addUnit(new Unit(0, 2, "square millimetres", 0.0, "0.000001"));
        db.addUnit(new Unit(1, 2, "square centimetres", 0.0, "0.0001"));
        db.addUnit(new Unit(2, 2, "square metres", 0.0, "1.0"));
        db.addUnit(new Unit(3, 2, "hectares", 0.0, "10000.0"));
        db.addUnit(new Unit(4, 2, "square kilometres", 0.0, "1000000.0"));
        db.addUnit(new Unit(5, 2, "square inches", 0.0, "0.00064516"));
        db.addUnit(new Unit(6, 2, "square feet", 0.0, "0.09290304"));
        db.addUnit(new Unit(7, 2, "square yards", 0.0, "0.83612736"));
        db.addUnit(new Unit(8, 2, "acres", 0.0, "4046.8564224"));
        db.addUnit(new Unit(9, 2, "square miles", 0.0, "2589988.110336"));
        db.addUnit(new Unit(10, 2, "perches", 0.0, "25.29285264"));
        db.addUnit(new Unit(11, 2, "roods", 0.0, "1011.7141056"));

        //
        // Volume
        //
        db.addUnit(new Unit(0, 3, "millilitres", 0.0, "0.001"));
        db.addUnit(new Unit(1, 3, "litres", 0.0, "1.0"));
        db.addUnit(new Unit(2, 3, "cubic centimetres", 0.0, "0.001"));
        db.addUnit(new Unit(3, 3, "cubic metres", 0.0, "1000"));
        db.addUnit(new Unit(4, 3, "cubic kilometres", 0.0, "1000000000000"));
        db.addUnit(new Unit(5, 3, "cubic inches", 0.0, "0.016387064"));
        db.addUnit(new Unit(6, 3, "cubic feet", 0.0, "28.316846592"));
        db.addUnit(new Unit(7, 3, "cubic yards", 0.0, "764.554857984"));
        db.addUnit(new Unit(8, 3, "cubic miles", 0.0, "4168000000000"));
        db.addUnit(new Unit(9, 3, "fluid ounces (UK)", 0.0, "0.0284130625"));
        db.addUnit(new Unit(10, 3, "fluid ounces (US)", 0.0, "0.0295735295625"));
        db.addUnit(new Unit(11, 3, "pints (UK)", 0.0, "0.56826125"));
        db.addUnit(new Unit(12, 3, "pints (US)", 0.0, "0.473176473"));
        db.addUnit(new Unit(13, 3, "quarts (UK)", 0.0, "1.1365225"));
        db.addUnit(new Unit(14, 3, "quarts (US)", 0.0, "0.946352946"));
        db.addUnit(new Unit(15, 3, "gallons (UK)", 0.0, "4.54609"));
        db.addUnit(new Unit(16, 3, "gallons (US)", 0.0, "3.785411784"));

        //
        // Weight/mass
        //
        db.addUnit(new Unit(0, 4, "milligram", 0.0, "0.000001"));
        db.addUnit(new Unit(1, 4, "gram", 0.0, "0.001"));
        db.addUnit(new Unit(2, 4, "kilogram", 0.0, "1.0"));
        db.addUnit(new Unit(3, 4, "tonne", 0.0, "1000.0"));
        db.addUnit(new Unit(4, 4, "ounce", 0.0, "0.028349523125"));
        db.addUnit(new Unit(5, 4, "pound", 0.0, "0.45359237"));
        db.addUnit(new Unit(6, 4, "stone", 0.0, "6.35029318"));
        db.addUnit(new Unit(7, 4, "short ton", 0.0, "907.18474"));
        db.addUnit(new Unit(8, 4, "long ton", 0.0, "1016.0469088"));

        //
        // Temperature
        //
        db.addUnit(new Unit(0, 5, "degrees Kelvin", -273.15, "1.0"));
        // Celsius is the reference here. Read as (value + offset) × scale, 300 K gives (300 −
        // 273.15) × 1.0 = 26.85 °C.
        db.addUnit(new Unit(1, 5, "degrees Celsius", 0.0, "1.0"));
        // The scale is 5/9 with offset −32, so 212 °F gives (212 − 32) × 0.5556 = 100 °C.
        db.addUnit(new Unit(2, 5, "degrees Fahrenheit", -32.0, "0.55555555555555555555555555555556"));

        //
        // Angle
        //
        db.addUnit(new Unit(0, 6, "degrees", 0.0, "1.0"));
        // One radian is 180/π ≈ 57.2958 degrees, and degrees is this category's reference unit.
        db.addUnit(new Unit(1, 6, "radians", 0.0, "57.29577951308233"));

        //
        // Hexadecimal
        //
        db.addUnit(new Unit(0, 7, "decimal", 0.0, "1.0"));
        // Both rows have offset 0 and scale 1.0, so the category applies no scaling between them.
        db.addUnit(new Unit(1, 7, "hexadecimal", 0.0, "1.0"));

        // Add pressure units
        AddPressure(db);

        // Closes the helper after all inserts, since dropAllTables leaves its writable database
        // open.
        db.close();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_units_main);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // getBoolean defaults to true, so an install whose preferences have no FirstRun key takes
        // the seeding branch.
        if (pref.getBoolean("FirstRun", true)) {
            // Setup defaults
            ResetToFactoryDefaults();

            // After first run, write to preferences to say app has already run
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("FirstRun", false);
            // commit writes synchronously. The flag is only set after seeding returns, so an
            // exception while seeding leaves FirstRun true and seeding runs again on the next
            // launch.
            editor.commit();
        } else {
            // If we have upgraded from a previous version, need to see if we have a new unit category and add it
            UnitsSQLiteHelper db = new UnitsSQLiteHelper(this);
            List<UnitsCategory> CategoryList = db.getAllCategories();

            // To keep code simple, loop through each category and see if the new category exists
            boolean boolPressureExists = false;
            for (int i = 0; i < CategoryList.size(); i++)
            {
                // Categories are matched by name, ignoring case, not by code 8. A database with no
                // category named Pressure gets the category and its six units, and later launches
                // find it and skip the insert.
                if (CategoryList.get(i).getName().equalsIgnoreCase("Pressure"))
                {
                    boolPressureExists = true;
                    break;
                }
            }

            // Add the category if it does not exist in database
            if (!boolPressureExists)
                AddPressure(db);

            // Closes the helper on both outcomes; AddPressure's inserts have already closed their
            // own connections.
            db.close();
        }
    }

    public void StartConvertActivity(int CategoryCode)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // The chosen category travels through shared preferences, not the intent, so the
        // conversion screen has to read UnitCategory from the same default preferences.
        editor.putInt("UnitCategory", CategoryCode);
        // commit finishes the write before startActivityForResult runs.
        editor.commit();

        Intent intent = new Intent(this, UnitsConvertActivity.class);
        startActivityForResult(intent, 0);

    }
    /**
     * Each handler maps a button to a category code, and its public void (View) form is the one
     * layout onClick attributes require. Pressure passes 8 and hexadecimal 7, matching the seeded
     * codes.
     */
    public void ConvertLength(View view) { StartConvertActivity(0); }

    public void ConvertSpeed(View view) { StartConvertActivity(1); }

    public void ConvertArea(View view) { StartConvertActivity(2); }

    public void ConvertVolume(View view) { StartConvertActivity(3); }

    public void ConvertMass(View view) { StartConvertActivity(4); }

    public void ConvertTemperature(View view) { StartConvertActivity(5); }

    public void ConvertAngle(View view) { StartConvertActivity(6); }

    public void ConvertPressure(View view) { StartConvertActivity(8); }

    public void ConvertHex(View view) { StartConvertActivity(7); }

    public void ShowMenu(View view){
        // Opens the same menu built in onCreateOptionsMenu, so a layout button can reach About and
        // More apps.
        openOptionsMenu();
    }

    public void About() {

        String apptitle = "";
        String version = "";
        // If the package lookup fails, title and version both stay empty, and the dialog shows
        // only the fixed address text.
        try
        {
            PackageManager pkgmanager = getPackageManager();
            PackageInfo info = pkgmanager.getPackageInfo(getPackageName(), 0);
            apptitle = getString(R.string.app_name);
            version = "Version " + info.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {}

        final String versiontext = version + "\n\nwww.exampledev.example\n";

        SpannableString linkablemessage = new SpannableString(versiontext);
        // Linkify.ALL turns the address in the text into a clickable span.
        Linkify.addLinks(linkablemessage, Linkify.ALL);

        AlertDialog dialog;

        dialog = new AlertDialog.Builder(UnitsMainActivity.this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(apptitle)
                .setMessage(linkablemessage)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dialog will auto close
                    }

                })
                .show();

        // The message view can be looked up only after show(), and LinkMovementMethod is what
        // makes the link spans respond to taps. The null check covers a dialog without that view.
        TextView textView = (TextView)dialog.findViewById(android.R.id.message);
        if (textView != null)
            textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void ShowMoreApps()
    {
        // Hands a fixed web search address to whichever app handles VIEW intents.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/search?q=exampledev&hl=en"));

        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only ids 0 and 1 are handled here; any other item goes to the superclass.
        switch (item.getItemId()) {
            case 0: About(); return true;
            case 1: ShowMoreApps(); return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item IDs 0 and 1 are the cases handled in onOptionsItemSelected.
        menu.add(0, 0, 0, "About");
        menu.add(0, 1, 0, "More apps");
        // Returning true lets the menu be shown.
        return true;
    }
}
