/*
 * Computes grid convergence for a latitude and longitude entered in degrees, minutes and seconds,
 * using the 6° zone that contains the longitude. Compute checks and parses the six input fields
 * and turns them into signed decimal degrees. It finds the zone and its central meridian with
 * LongToZone and ZoneToLong, then writes the zone, the meridian and the convergence back, the
 * convergence split into degrees, minutes and seconds. CopyAll reads the same input fields plus
 * the fields Compute fills and puts them on the clipboard as one labelled text block. ShowHelp
 * shows a dialog that can open an external help page.
 */
package net.norvolin.handysurveyingtools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.text.DecimalFormat;

public class GridConvergenceActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid_convergence);
    }

    public static double ZoneToLong(int zone)
    {
        // The central meridian lies 3° east of the zone's west edge, and zone 1 starts at −180.
        // Zone 1 gives −177 and zone 56 gives 153.
        return (double) (zone-1) * 6.0 - 180.0 + 3.0;
    }

    public static int LongToZone(double lon)
    {
        // Counts 6° bands from −180. The int cast truncates, so a longitude exactly on a band edge
        // falls into the zone to its east: 6 gives 186/6 = 31, so zone 32. Example: 151.2 gives
        // 331.2/6 = 55.2, so zone 56.
        return (int) ((lon + 180.0) / 6.0) + 1;
    }

    public void Compute(View view)
    {
        EditText editTextLatDeg = (EditText) findViewById(R.id.editTextLatDeg);
        EditText editTextLatMin = (EditText) findViewById(R.id.editTextLatMin);
        EditText editTextLatSec = (EditText) findViewById(R.id.editTextLatSec);

        // Only the degree strings are trimmed, because their leading minus sign is checked below.
        String strLatDeg = editTextLatDeg.getText().toString().trim();
        String strLatMin = editTextLatMin.getText().toString();
        String strLatSec = editTextLatSec.getText().toString();

        EditText editTextLonDeg = (EditText) findViewById(R.id.editTextLonDeg);
        EditText editTextLonMin = (EditText) findViewById(R.id.editTextLonMin);
        EditText editTextLonSec = (EditText) findViewById(R.id.editTextLonSec);

        String strLonDeg = editTextLonDeg.getText().toString().trim();
        String strLonMin = editTextLonMin.getText().toString();
        String strLonSec = editTextLonSec.getText().toString();

        // All six fields must be filled before any parsing is tried.
        if(strLatDeg.isEmpty() || strLatMin.isEmpty() || strLatSec.isEmpty() ||
           strLonDeg.isEmpty() || strLonMin.isEmpty() || strLonSec.isEmpty())
        {
            new android.app.AlertDialog.Builder(this)
                    .setMessage("You must enter a value in every input field")
                    .setPositiveButton("OK", null)
                    .show();
        }
        else
        {
            int latDeg, latMin, lonDeg, lonMin;
            double latSec, lonSec;
            try
            {
                // Degrees and minutes must parse as integers, so a decimal such as 33.5 in a
                // degree field ends up in the catch below.
                latDeg = Integer.parseInt(strLatDeg);
                latMin = Integer.parseInt(strLatMin);
                latSec = Utils.MyParseDoubleLocale(strLatSec);

                lonDeg = Integer.parseInt(strLonDeg);
                lonMin = Integer.parseInt(strLonMin);
                lonSec = Utils.MyParseDoubleLocale(strLonSec);
            }
            catch(NumberFormatException e)
            {
                new android.app.AlertDialog.Builder(this)
                        .setMessage("Degrees and minutes must be whole numbers and seconds a number")
                        .setPositiveButton("OK", null)
                        .show();
                return;
            }

            // A "-0" degree entry still marks a negative value
            int latSign = latDeg < 0 ? -1 : +1;
            if(latDeg == 0) if(strLatDeg.startsWith("-")) latSign = -1;
            // Degrees are made positive so that minutes and seconds add to the magnitude; the sign
            // is applied after the sum.
            latDeg = Math.abs(latDeg);
            int lonSign = lonDeg < 0 ? -1 : +1;
            if(lonDeg == 0) if(strLonDeg.startsWith("-")) lonSign = -1;
            lonDeg = Math.abs(lonDeg);

            // Example: −33° 52' 10" gives 33 + 52/60 + 10/3600 ≈ 33.86944, which becomes −33.86944
            // below.
            double latDec = latDeg + ((double) latMin)/60.0 + latSec / 3600.0;
            double lonDec = lonDeg + ((double) lonMin)/60.0 + lonSec / 3600.0;
            if(latSign < 0) latDec *= -1.0;
            if(lonSign < 0) lonDec *= -1.0;

            int zone = LongToZone(lonDec);
            double centralMeridian = ZoneToLong(zone);

            EditText editTextZone = (EditText) findViewById(R.id.editTextZone);
            EditText editTextCentralMeridian = (EditText) findViewById(R.id.editTextCentralMeridian);
            editTextZone.setText(Integer.toString(zone));
            editTextCentralMeridian.setText(Double.toString(centralMeridian));

            // Convergence = atan(−sin(lat) · tan(lon − central meridian)). Example: lat −33.86944,
            // lon 151.2 gives a difference of −1.8°. That yields −(−0.55727)(−0.031426) ≈
            // −0.017513 rad, about −1.0034°.
            double gridConvergenceRad = Math.atan(Math.sin(latDec *Math.PI / 180.0) * (-1.0) *
                                             Math.tan((lonDec - centralMeridian) * Math.PI / 180.0));
            double gridConvergenceDeg = gridConvergenceRad * 180.0 / Math.PI;



            // The sign is kept apart and only the magnitude is split, so minutes and seconds are
            // never negative. −1.0034° becomes 1°, 0' and about 12".
            int sign = gridConvergenceDeg < 0 ? -1 : +1;
            gridConvergenceDeg = Math.abs(gridConvergenceDeg);
            int deg = (int) gridConvergenceDeg;
            double dec = gridConvergenceDeg - deg;
            int min = (int)(dec*60.0);
            double sec = (dec*60.0 - min)*60.0;


            EditText editTextConvergenceDeg = (EditText) findViewById(R.id.editTextConvergenceDeg);
            EditText editTextConvergenceMin = (EditText) findViewById(R.id.editTextConvergenceMin);
            EditText editTextConvergenceSec = (EditText) findViewById(R.id.editTextConvergenceSec);

            // The minus goes on the degree text, so a convergence between −1° and 0 still shows as
            // "-0".
            if(sign < 0)
            {
                editTextConvergenceDeg.setText("-" + Integer.toString(deg));
            }
            else
            {
                editTextConvergenceDeg.setText(Integer.toString(deg));
            }
            editTextConvergenceMin.setText(Integer.toString(min));
            // Seconds always show five decimals; a value under 1 appears without a leading zero,
            // e.g. .50000.
            DecimalFormat df = new DecimalFormat("#.00000");
            editTextConvergenceSec.setText(df.format(sec));
        }

    }

    /**
     * All eleven fields must be non-empty, so Compute must have filled the zone, meridian and
     * convergence first. The text is built from the field contents as they stand, untrimmed.
     */
    public void CopyAll(View v)
    {
        EditText editTextLatDeg = (EditText) findViewById(R.id.editTextLatDeg);
        EditText editTextLatMin = (EditText) findViewById(R.id.editTextLatMin);
        EditText editTextLatSec = (EditText) findViewById(R.id.editTextLatSec);

        String strLatDeg = editTextLatDeg.getText().toString();
        String strLatMin = editTextLatMin.getText().toString();
        String strLatSec = editTextLatSec.getText().toString();

        EditText editTextLonDeg = (EditText) findViewById(R.id.editTextLonDeg);
        EditText editTextLonMin = (EditText) findViewById(R.id.editTextLonMin);
        EditText editTextLonSec = (EditText) findViewById(R.id.editTextLonSec);

        String strLonDeg = editTextLonDeg.getText().toString();
        String strLonMin = editTextLonMin.getText().toString();
        String strLonSec = editTextLonSec.getText().toString();

        EditText editTextZone = (EditText) findViewById(R.id.editTextZone);
        EditText editTextCentralMeridian = (EditText) findViewById(R.id.editTextCentralMeridian);

        String strZone = editTextZone.getText().toString();
        String strCentralMeridian = editTextCentralMeridian.getText().toString();


        EditText editTextConvergenceDeg = (EditText) findViewById(R.id.editTextConvergenceDeg);
        EditText editTextConvergenceMin = (EditText) findViewById(R.id.editTextConvergenceMin);
        EditText editTextConvergenceSec = (EditText) findViewById(R.id.editTextConvergenceSec);

        String strConvergenceDeg = editTextConvergenceDeg.getText().toString();
        String strConvergenceMin = editTextConvergenceMin.getText().toString();
        String strConvergenceSec = editTextConvergenceSec.getText().toString();

        if(strLatDeg.isEmpty() || strLatMin.isEmpty() || strLatSec.isEmpty() ||
                strLonDeg.isEmpty() || strLonMin.isEmpty() || strLonSec.isEmpty() ||
                strZone.isEmpty() || strCentralMeridian.isEmpty() ||
                strConvergenceDeg.isEmpty() || strConvergenceMin.isEmpty() || strConvergenceSec.isEmpty()
                )
        {
            new android.app.AlertDialog.Builder(this)
                    .setMessage("Some fields are empty")
                    .setPositiveButton("OK", null)
                    .show();
        }
        else
        {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            String strValue = "Lat=" + strLatDeg + "° " + strLatMin + "' " + strLatSec +
                           "\"\nLon=" + strLonDeg + "° " + strLonMin + "' " + strLonSec + "\"" +
                           "\nZone=" + strZone +
                           "\nCentral meridian=" + strCentralMeridian +
                           "\nGrid convergence=" + strConvergenceDeg + "° " +
                              strConvergenceMin + "' " + strConvergenceSec + "\"\n";
            clipboard.setText(strValue);
            Toast.makeText(v.getContext(), "\"" + strValue + "\" copied to clipboard", Toast.LENGTH_LONG).show();
        }
    }

    public void ShowHelp(View view)
    {
        // The positive button's listener is empty, so it only dismisses the dialog. The negative
        // button opens the help page with an ACTION_VIEW intent.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Help")
                .setMessage("This tool computes the grid convergence for a given a lat/lon position.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                   @Override
                   public void onClick(DialogInterface dialog, int which)
                   {
                   }
                })
                .setNegativeButton("More help...", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent =  new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://www.surveytools.example/CoordinateMasterHelp/GridConvergence.html"));
                        startActivity(intent);
                    }
                })
                .show();
    }
}
