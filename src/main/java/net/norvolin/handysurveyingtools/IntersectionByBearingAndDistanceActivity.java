/*
 * Computes a pair of result points from a start point with a bearing and a second point with a
 * distance, using Utils.CalculateIntersectionByBearingAndDistance. onCreate picks an east/north or
 * north/east layout from preferences and opens the database helper. It also resolves the job id
 * that the paste and store handlers share. Compute parses the inputs and writes the returned pair
 * to the third and fourth coordinate rows. PasteCoords1/2 fill the input rows from the job through
 * Utils.RetrieveCoords, and CopyCoords1/2 save the result rows into it through Utils.StoreCoords.
 */
package net.norvolin.handysurveyingtools;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.List;

public class IntersectionByBearingAndDistanceActivity extends AppCompatActivity
{
    /**
     * Database helper created in onCreate and passed to every retrieve and store call.
     */
    MySQLiteHelper db = null;
    /**
     * Job whose points are read and written. It stays −1 when no current job is saved and the
     * database has no jobs.
     */
    int mJobID = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean bNorthingsBeforeEastings = prefs.getBoolean("NorthingsBeforeEastings", false);

        if (bNorthingsBeforeEastings)
            setContentView(R.layout.activity_intersection_by_bearing_and_distance_ne);
        else
            setContentView(R.layout.activity_intersection_by_bearing_and_distance_en);

        db = new MySQLiteHelper(this);

        // The preference is stored as a long but cast to int for the helper calls.
        mJobID = (int) prefs.getLong("CurrentJobID", -1);

        if (mJobID == -1)
        {
            // Falls back to the first job returned by getAllJobs.
            List<Job> jobs = db.getAllJobs();
            if(jobs.size() > 0)
            {
                Job job = jobs.get(0);
                mJobID = job.getJobID();
            }
        }

        final int format = prefs.getInt("BearingFormat", 1);
        // For any format other than 0, the degree and minute fields are hidden, leaving the
        // seconds field as the only visible bearing entry. The label reads DD.MMSS for format 1
        // and Deg otherwise.
        if(format != 0)
        {
            EditText editTextBearingDeg = (EditText) findViewById(R.id.editTextBearingDeg);
            EditText editTextBearingMin = (EditText) findViewById(R.id.editTextBearingMin);

            editTextBearingDeg.setVisibility(View.GONE);
            editTextBearingMin.setVisibility(View.GONE);

            final TextView textViewDMS = (TextView) findViewById(R.id.textViewDMS);

            if(format == 0)
                textViewDMS.setText("D/M/S");
            else if(format == 1)
                textViewDMS.setText("DD.MMSS");
            else
                textViewDMS.setText("Deg");

        }
    }

    public void Compute(View v)
    {
        EditText editTextEasting1 = (EditText) findViewById(R.id.editTextEasting1);
        EditText editTextNorthing1 = (EditText) findViewById(R.id.editTextNorthing1);
        EditText editTextBearingDeg = (EditText) findViewById(R.id.editTextBearingDeg);
        EditText editTextBearingMin = (EditText) findViewById(R.id.editTextBearingMin);
        EditText editTextBearingSec = (EditText) findViewById(R.id.editTextBearingSec);
        EditText editTextEasting2 = (EditText) findViewById(R.id.editTextEasting2);
        EditText editTextNorthing2 = (EditText) findViewById(R.id.editTextNorthing2);
        EditText editTextDistance = (EditText) findViewById(R.id.editTextDistance);

        EditText editTextEasting3 = (EditText) findViewById(R.id.editTextEasting3);
        EditText editTextNorthing3 = (EditText) findViewById(R.id.editTextNorthing3);

        EditText editTextEasting4 = (EditText) findViewById(R.id.editTextEasting4);
        EditText editTextNorthing4 = (EditText) findViewById(R.id.editTextNorthing4);

        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            int dec = prefs.getInt("EastNorthDecPlaces", 3);
            int format = prefs.getInt("BearingFormat", 1);
            // One format from EastNorthDecPlaces (default 3) is used for both eastings and
            // northings.
            DecimalFormat dfEASTING = Utils.makeDecFormat(1, dec);

            double x1 = Utils.MyParseDoubleLocale(editTextEasting1.getText().toString());
            double y1 = Utils.MyParseDoubleLocale(editTextNorthing1.getText().toString());

            // The bearing is read under the same format setting that onCreate used to decide which
            // bearing fields are visible.
            double bearing = Utils.stringsToBearing(this,
                    format,
                    editTextBearingDeg.getText().toString(),
                    editTextBearingMin.getText().toString(),
                    editTextBearingSec.getText().toString(), false);

            double x2 = Utils.MyParseDoubleLocale(editTextEasting2.getText().toString());
            double y2 = Utils.MyParseDoubleLocale(editTextNorthing2.getText().toString());
            double distanceAB = Utils.MyParseDoubleLocale(editTextDistance.getText().toString());

            // The outputs are set only after every parse succeeds, so a NumberFormatException
            // leaves earlier results in place.
            final TwoCoord twoCoord = Utils.CalculateIntersectionByBearingAndDistance(new Coord(x1, y1), bearing,
                    new Coord(x2, y2), distanceAB);

            // Field A of the returned pair goes to row 3 and field B to row 4.
            editTextEasting3.setText(dfEASTING.format(twoCoord.A.x));
            editTextNorthing3.setText(dfEASTING.format(twoCoord.A.y));

            editTextEasting4.setText(dfEASTING.format(twoCoord.B.x));
            editTextNorthing4.setText(dfEASTING.format(twoCoord.B.y));
        }
        catch (NumberFormatException e)
        {
            Toast.makeText(this, "Could not read number", Toast.LENGTH_LONG).show();
        }
    }

    public void PasteCoords1(View v)
    {
        EditText editTextEasting1 = (EditText) findViewById(R.id.editTextEasting1);
        EditText editTextNorthing1 = (EditText) findViewById(R.id.editTextNorthing1);

        // Fills the first input row from a point of the current job.
        Utils.RetrieveCoords(this, v, db, mJobID, editTextEasting1, editTextNorthing1);
    }

    public void PasteCoords2(View v)
    {
        EditText editTextEasting2 = (EditText) findViewById(R.id.editTextEasting2);
        EditText editTextNorthing2 = (EditText) findViewById(R.id.editTextNorthing2);

        Utils.RetrieveCoords(this, v, db, mJobID, editTextEasting2, editTextNorthing2);
    }

    public void CopyToClipboard(View v, String clipboardString)
    {
        ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        clipboard.setText(clipboardString);
        Toast.makeText(v.getContext(), "\"" + clipboardString + "\" copied to clipboard", Toast.LENGTH_LONG).show();
    }

    public void CopyCoords1(View view)
    {
        EditText editTextEasting3 = (EditText) findViewById(R.id.editTextEasting3);
        EditText editTextNorthing3 = (EditText) findViewById(R.id.editTextNorthing3);

        // Saves the computed row into the current job, not to the clipboard.
        Utils.StoreCoords(this, db, mJobID, editTextEasting3, editTextNorthing3);
    }

    public void CopyCoords2(View view)
    {
        EditText editTextEasting4 = (EditText) findViewById(R.id.editTextEasting4);
        EditText editTextNorthing4 = (EditText) findViewById(R.id.editTextNorthing4);

        Utils.StoreCoords(this, db, mJobID, editTextEasting4, editTextNorthing4);
    }

}
