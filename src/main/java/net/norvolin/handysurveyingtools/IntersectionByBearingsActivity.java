/*
 * Takes two points with a bearing each and shows the point returned by
 * Utils.CalculateIntersectionByBearings in the third pair of boxes. Points can also be pasted in
 * from, or the result stored to, the current job. onCreate must run first: it picks the
 * northing-first or easting-first layout from the NorthingsBeforeEastings setting, hides bearing
 * boxes to suit the bearing format, creates the database helper and settles the job ID. Compute
 * and the paste and copy handlers then share that helper and job ID.
 */
package net.norvolin.handysurveyingtools;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.List;

public class IntersectionByBearingsActivity extends AppCompatActivity {

    /**
     * Null until onCreate runs; after that the same helper instance is handed to every paste and
     * copy call.
     */
    MySQLiteHelper db = null;

    /**
     * Job whose stored points are read and written; -1 means no job, and it stays -1 when the
     * preference is unset and the database holds no jobs.
     */
    int mJobID = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean northingsBeforeEastings = sharedPref.getBoolean("NorthingsBeforeEastings", false);
        // Both layouts are searched with the same view IDs throughout this class, so each must
        // define every box and label looked up here.
        if (northingsBeforeEastings) {
            setContentView(R.layout.activity_intersection_by_bearings_ne);
        }
        else {
            setContentView(R.layout.activity_intersection_by_bearings_en);
        }

        db = new MySQLiteHelper(this);
        // The preference is kept as a long and narrowed to int. When it is unset the first entry
        // of getAllJobs is used, e.g. jobs with IDs 7 and 9 in that order give 7.
        mJobID = (int)sharedPref.getLong("CurrentJobID",-1);
        if (mJobID == -1) {
            List<Job> mJobs = db.getAllJobs();
            if (mJobs.size() > 0) {
                mJobID = mJobs.get(0).getJobID();
            }
        }

        // set units for bearings
        int bearingFormat = sharedPref.getInt("BearingFormat", 1);
        // The default format is 1. Format 0 keeps the layout's three-box degree, minute and second
        // entry. Any other value hides the degree and minute boxes for both bearings, leaving only
        // the seconds box visible for input.
        if (bearingFormat != 0) {

            EditText editTextBearingDeg1 = findViewById(R.id.editTextBearingDeg1);
            EditText editTextBearingMin1 = findViewById(R.id.editTextBearingMin1);
            EditText editTextBearingDeg2 = findViewById(R.id.editTextBearingDeg2);
            EditText editTextBearingMin2 = findViewById(R.id.editTextBearingMin2);
            editTextBearingDeg1.setVisibility(View.GONE);
            editTextBearingMin1.setVisibility(View.GONE);
            editTextBearingDeg2.setVisibility(View.GONE);
            editTextBearingMin2.setVisibility(View.GONE);

            TextView textViewDMS1 = findViewById(R.id.textViewDMS1);
            TextView textViewDMS2 = findViewById(R.id.textViewDMS2);
            if (bearingFormat == 0) {
                textViewDMS1.setText("D/M/S");
                textViewDMS2.setText("D/M/S");
            }else if (bearingFormat == 1) {
                // Format 1 labels the single remaining box DD.MMSS; any other nonzero value falls
                // through to the Deg labels below.
                textViewDMS1.setText("DD.MMSS");
                textViewDMS2.setText("DD.MMSS");
            }else {
                textViewDMS1.setText("Deg");
                textViewDMS2.setText("Deg");
            }

        };
    }

    /**
     * Reads BearingFormat again here rather than keeping the value from onCreate. All three
     * bearing boxes go to Utils.stringsToBearing whether or not they are hidden.
     */
    public void Compute(View view) {

        final EditText editTextEasting1 = (EditText) findViewById(R.id.editTextEasting1);
        final EditText editTextNorthing1 = (EditText) findViewById(R.id.editTextNorthing1);
        final EditText editTextBearingDeg1 = (EditText) findViewById(R.id.editTextBearingDeg1);
        final EditText editTextBearingMin1 = (EditText) findViewById(R.id.editTextBearingMin1);
        final EditText editTextBearingSec1 = (EditText) findViewById(R.id.editTextBearingSec1);
        final EditText editTextEasting2 = (EditText) findViewById(R.id.editTextEasting2);
        final EditText editTextNorthing2 = (EditText) findViewById(R.id.editTextNorthing2);
        final EditText editTextBearingDeg2 = (EditText) findViewById(R.id.editTextBearingDeg2);
        final EditText editTextBearingMin2 = (EditText) findViewById(R.id.editTextBearingMin2);
        final EditText editTextBearingSec2 = (EditText) findViewById(R.id.editTextBearingSec2);
        final EditText editTextEasting3 = (EditText) findViewById(R.id.editTextEasting3);
        final EditText editTextNorthing3 = (EditText) findViewById(R.id.editTextNorthing3);

        try {

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            int floatDp = sharedPref.getInt("EastNorthDecPlaces", 3);
            int bearingFormat = sharedPref.getInt("BearingFormat", 1);
            DecimalFormat decFormat = Utils.makeDecFormat(1, floatDp);


            // Every input is parsed and the Utils call made before any box is written. A
            // NumberFormatException from any step therefore leaves the result boxes as they were
            // and only shows the toast.
            double e1 = Utils.MyParseDoubleLocale(editTextEasting1.getText().toString());
            double n1 = Utils.MyParseDoubleLocale(editTextNorthing1.getText().toString());
            double a1 = Utils.stringsToBearing(this, bearingFormat, editTextBearingDeg1.getText().toString(), editTextBearingMin1.getText().toString(), editTextBearingSec1.getText().toString(), false);
            double e2 = Utils.MyParseDoubleLocale(editTextEasting2.getText().toString());
            double n2 = Utils.MyParseDoubleLocale(editTextNorthing2.getText().toString());
            double a2 = Utils.stringsToBearing(this, bearingFormat, editTextBearingDeg2.getText().toString(), editTextBearingMin2.getText().toString(), editTextBearingSec2.getText().toString(), false);

            // Coord carries easting in x and northing in y, which is why resultPt.x goes to the
            // easting box.
            Coord resultPt = Utils.CalculateIntersectionByBearings(new Coord(e1, n1), a1, new Coord(e2, n2), a2);
            // Decimal places come from EastNorthDecPlaces, defaulting to 3.
            editTextEasting3.setText(decFormat.format(resultPt.x));
            editTextNorthing3.setText(decFormat.format(resultPt.y));

        }
        catch (NumberFormatException e) {
            Toast.makeText(this, "Could not read number", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Hands the first point's easting and northing boxes, the helper and the current job ID to
     * Utils.RetrieveCoords; PasteCoords2 does the same for the second point.
     */
    public void PasteCoords1(View view) {
        final EditText editTextEasting = (EditText) findViewById(R.id.editTextEasting1);
        final EditText editTextNorthing = (EditText) findViewById(R.id.editTextNorthing1);
        Utils.RetrieveCoords(this, view, db, mJobID, editTextEasting, editTextNorthing);
    }

    public void PasteCoords2(View view) {
        final EditText editTextEasting = (EditText) findViewById(R.id.editTextEasting2);
        final EditText editTextNorthing = (EditText) findViewById(R.id.editTextNorthing2);
        Utils.RetrieveCoords(this, view, db, mJobID, editTextEasting, editTextNorthing);
    }

    /**
     * Passes the result boxes themselves to Utils.StoreCoords, so whatever text they hold is
     * stored for the current job, whether or not Compute has filled them.
     */
    public void CopyCoords(View view) {
        final EditText editTextEasting = (EditText) findViewById(R.id.editTextEasting3);
        final EditText editTextNorthing = (EditText) findViewById(R.id.editTextNorthing3);
        Utils.StoreCoords(this, db, mJobID, editTextEasting, editTextNorthing);
    }

}
