/*
 * Takes four typed points and shows the point returned by Utils.CalculateIntersectionOfTwoLines in
 * the fifth pair of boxes. onCreate picks the northing-first or easting-first layout, creates the
 * database helper and settles the job ID. Four paste handlers fill the input points from that job,
 * and CopyCoords stores the result back to it.
 */
package net.norvolin.handysurveyingtools;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.List;

public class IntersectionOfTwoLinesActivity extends AppCompatActivity {

    /**
     * Database helper built in onCreate and shared by the paste and copy handlers.
     */
    MySQLiteHelper db = null;

    /**
     * Current job ID; remains -1 if the preference is unset and no job is stored.
     */
    int mJobID = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean northingsBeforeEastings = sharedPref.getBoolean("NorthingsBeforeEastings", false);
        // The view IDs used below are the same for both layouts, so each must define all ten
        // boxes.
        if (northingsBeforeEastings) {
            setContentView(R.layout.activity_intersection_of_two_lines_ne);
        }
        else {
            setContentView(R.layout.activity_intersection_of_two_lines_en);
        }

        db = new MySQLiteHelper(this);
        // The long preference is narrowed to int; without it the first job from getAllJobs is
        // taken, e.g. IDs 3 then 8 give 3.
        mJobID = (int)sharedPref.getLong("CurrentJobID",-1);
        if (mJobID == -1) {
            List<Job> mJobs = db.getAllJobs();
            if (mJobs.size() > 0) {
                mJobID = mJobs.get(0).getJobID();
            }
        }
    }

    /**
     * Reads boxes 1 to 4 as input and writes only box 5.
     */
    public void Compute(View view) {

        final EditText editTextEasting1 = (EditText) findViewById(R.id.editTextEasting1);
        final EditText editTextNorthing1 = (EditText) findViewById(R.id.editTextNorthing1);
        final EditText editTextEasting2 = (EditText) findViewById(R.id.editTextEasting2);
        final EditText editTextNorthing2 = (EditText) findViewById(R.id.editTextNorthing2);
        final EditText editTextEasting3 = (EditText) findViewById(R.id.editTextEasting3);
        final EditText editTextNorthing3 = (EditText) findViewById(R.id.editTextNorthing3);
        final EditText editTextEasting4 = (EditText) findViewById(R.id.editTextEasting4);
        final EditText editTextNorthing4 = (EditText) findViewById(R.id.editTextNorthing4);
        final EditText editTextEasting5 = (EditText) findViewById(R.id.editTextEasting5);
        final EditText editTextNorthing5 = (EditText) findViewById(R.id.editTextNorthing5);

        try {

            // All eight values are parsed before anything is written, so a NumberFormatException
            // leaves the fifth pair of boxes as it was.
            double e1 = Utils.MyParseDoubleLocale(editTextEasting1.getText().toString());
            double n1 = Utils.MyParseDoubleLocale(editTextNorthing1.getText().toString());
            double e2 = Utils.MyParseDoubleLocale(editTextEasting2.getText().toString());
            double n2 = Utils.MyParseDoubleLocale(editTextNorthing2.getText().toString());
            double e3 = Utils.MyParseDoubleLocale(editTextEasting3.getText().toString());
            double n3 = Utils.MyParseDoubleLocale(editTextNorthing3.getText().toString());
            double e4 = Utils.MyParseDoubleLocale(editTextEasting4.getText().toString());
            double n4 = Utils.MyParseDoubleLocale(editTextNorthing4.getText().toString());


            // Points go to Utils in box order 1 to 4, so swapping inputs between boxes changes
            // which pairs Utils receives together. Each Coord holds easting as x and northing as
            // y.
            Coord dNPResult = Utils.CalculateIntersectionOfTwoLines(new Coord(e1, n1), new Coord(e2, n2), new Coord(e3, n3), new Coord(e4, n4));

            // Decimal places come from EastNorthDecPlaces, defaulting to 3.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            int floatDp = sharedPref.getInt("EastNorthDecPlaces", 3);
            DecimalFormat decFormat = Utils.makeDecFormat(1, floatDp);

            editTextEasting5.setText(decFormat.format(dNPResult.x));
            editTextNorthing5.setText(decFormat.format(dNPResult.y));

        }
        catch (NumberFormatException e) {
            Toast.makeText(this, "Could not read number", Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Each PasteCoordsN hands box pair N, the helper and the job ID to Utils.RetrieveCoords.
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

    public void PasteCoords3(View view) {
        final EditText editTextEasting = (EditText) findViewById(R.id.editTextEasting3);
        final EditText editTextNorthing = (EditText) findViewById(R.id.editTextNorthing3);
        Utils.RetrieveCoords(this, view, db, mJobID, editTextEasting, editTextNorthing);
    }

    public void PasteCoords4(View view) {
        final EditText editTextEasting = (EditText) findViewById(R.id.editTextEasting4);
        final EditText editTextNorthing = (EditText) findViewById(R.id.editTextNorthing4);
        Utils.RetrieveCoords(this, view, db, mJobID, editTextEasting, editTextNorthing);
    }

    /**
     * Stores the current text of the fifth pair of boxes for the current job, whether or not
     * Compute has run.
     */
    public void CopyCoords(View view) {
        final EditText editTextEasting = (EditText) findViewById(R.id.editTextEasting5);
        final EditText editTextNorthing = (EditText) findViewById(R.id.editTextNorthing5);
        Utils.StoreCoords(this, db, mJobID, editTextEasting, editTextNorthing);
    }

}
