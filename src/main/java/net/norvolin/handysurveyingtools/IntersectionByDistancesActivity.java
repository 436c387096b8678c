/*
 * Takes two points with a distance each and shows the two points returned by
 * Utils.CalculateIntersectionByDistances. Input points can be pasted from the current job, and
 * either result can be stored to it. onCreate picks the northing-first or easting-first layout,
 * creates the database helper and settles the job ID, which every paste and copy handler then
 * uses. Compute parses six numbers and writes result A into the third pair of boxes and result B
 * into the fourth.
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

public class IntersectionByDistancesActivity extends AppCompatActivity {

    /**
     * Created in onCreate and shared by all paste and copy handlers.
     */
    MySQLiteHelper db = null;

    /**
     * Current job for storing and retrieving points; -1 when no preference is set and no job
     * exists.
     */
    int mJobID = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean northingsBeforeEastings = sharedPref.getBoolean("NorthingsBeforeEastings", false);
        // The same view IDs are looked up whichever layout is chosen, so both must define all of
        // them.
        if (northingsBeforeEastings) {
            setContentView(R.layout.activity_intersection_by_distances_ne);
        }
        else {
            setContentView(R.layout.activity_intersection_by_distances_en);
        }

        db = new MySQLiteHelper(this);
        // The long preference is narrowed to int; when unset the first job listed by getAllJobs is
        // used, e.g. IDs 4 then 2 give 4.
        mJobID = (int)sharedPref.getLong("CurrentJobID",-1);
        if (mJobID == -1) {
            List<Job> mJobs = db.getAllJobs();
            if (mJobs.size() > 0){
                mJobID = mJobs.get(0).getJobID();
            }
        }
    }

    public void Compute(View view) {

        final EditText editTextEasting1 = (EditText) findViewById(R.id.editTextEasting1);
        final EditText editTextNorthing1 = (EditText) findViewById(R.id.editTextNorthing1);
        final EditText editTextDistance1 = (EditText) findViewById(R.id.editTextDistance1);
        final EditText editTextEasting2 = (EditText) findViewById(R.id.editTextEasting2);
        final EditText editTextNorthing2 = (EditText) findViewById(R.id.editTextNorthing2);
        final EditText editTextDistance2 = (EditText) findViewById(R.id.editTextDistance2);
        final EditText editTextEasting3 = (EditText) findViewById(R.id.editTextEasting3);
        final EditText editTextNorthing3 = (EditText) findViewById(R.id.editTextNorthing3);
        final EditText editTextEasting4 = (EditText) findViewById(R.id.editTextEasting4);
        final EditText editTextNorthing4 = (EditText) findViewById(R.id.editTextNorthing4);

        try {

            // All six values are parsed and the Utils call is made before any box changes. A
            // NumberFormatException therefore leaves all four result boxes untouched.
            double e1 = Utils.MyParseDoubleLocale(editTextEasting1.getText().toString());
            double n1 = Utils.MyParseDoubleLocale(editTextNorthing1.getText().toString());
            double d1 = Utils.MyParseDoubleLocale(editTextDistance1.getText().toString());
            double e2 = Utils.MyParseDoubleLocale(editTextEasting2.getText().toString());
            double n2 = Utils.MyParseDoubleLocale(editTextNorthing2.getText().toString());
            double d2 = Utils.MyParseDoubleLocale(editTextDistance2.getText().toString());

            // The order of A and B decides which pair of boxes each point lands in, and so which
            // point CopyCoords1 and CopyCoords2 store.
            TwoCoord resultPt = Utils.CalculateIntersectionByDistances(new Coord(e1, n1), d1, new Coord(e2, n2), d2);

            // Preferences are read only after the computation has returned.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            int floatDp = sharedPref.getInt("EastNorthDecPlaces", 3);
            DecimalFormat decFormat = Utils.makeDecFormat(1, floatDp);

            editTextEasting3.setText(decFormat.format(resultPt.A.x));
            editTextNorthing3.setText(decFormat.format(resultPt.A.y));
            editTextEasting4.setText(decFormat.format(resultPt.B.x));
            editTextNorthing4.setText(decFormat.format(resultPt.B.y));

        }
        catch (NumberFormatException e) {
            Toast.makeText(this, "Could not read number", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the first point's boxes, the helper and the job ID to Utils.RetrieveCoords;
     * PasteCoords2 does the same for the second point.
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
     * Stores the text of the result A boxes (pair 3) for the current job; CopyCoords2 does the
     * same for result B (pair 4).
     */
    public void CopyCoords1(View view) {
        final EditText editTextEasting = (EditText) findViewById(R.id.editTextEasting3);
        final EditText editTextNorthing = (EditText) findViewById(R.id.editTextNorthing3);
        Utils.StoreCoords(this, db, mJobID, editTextEasting, editTextNorthing);
    }

    public void CopyCoords2(View view) {
        final EditText editTextEasting = (EditText) findViewById(R.id.editTextEasting4);
        final EditText editTextNorthing = (EditText) findViewById(R.id.editTextNorthing4);
        Utils.StoreCoords(this, db, mJobID, editTextEasting, editTextNorthing);
    }

}
