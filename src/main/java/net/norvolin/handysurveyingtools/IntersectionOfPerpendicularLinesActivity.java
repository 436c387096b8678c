/*
 * Takes a line given by two points plus a third point, and shows the point returned by
 * Utils.CalculateIntersetionOfPerpendicularLines in the fourth pair of boxes. onCreate picks the
 * northing-first or easting-first layout, creates the database helper and settles the job ID. The
 * three paste handlers fill the input points for that job, and CopyCoords stores the result.
 * CopyToClipboard places a given string on the system clipboard and confirms it in a toast.
 */
package net.norvolin.handysurveyingtools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.List;

public class IntersectionOfPerpendicularLinesActivity extends AppCompatActivity {

    /**
     * Set in onCreate and passed to every paste and copy call.
     */
    MySQLiteHelper db = null;

    /**
     * Current job ID; -1 when the preference is unset and no job exists.
     */
    int mJobID = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean northingsBeforeEastings = sharedPref.getBoolean("NorthingsBeforeEastings", false);
        // Both layouts must carry every view ID this class looks up, because the lookups do not
        // depend on the layout chosen.
        if (northingsBeforeEastings) {
            setContentView(R.layout.activity_intersection_of_perpendicular_lines_ne);
        }
        else {
            setContentView(R.layout.activity_intersection_of_perpendicular_lines_en);
        }

        db = new MySQLiteHelper(this);
        // The long preference is narrowed to int; when it is unset the first job from getAllJobs
        // is used, e.g. IDs 5 then 1 give 5.
        mJobID = (int)sharedPref.getLong("CurrentJobID",-1);
        if (mJobID == -1) {
            List<Job> mJobs = db.getAllJobs();
            if (mJobs.size() > 0) {
                mJobID = mJobs.get(0).getJobID();
            }
        }
    }

    /**
     * Unlike the two-point intersection screens, the third pair of boxes is input here and the
     * result goes to the fourth pair.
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

        try {

            // All six coordinates are parsed before any box is written, so a NumberFormatException
            // leaves the result boxes unchanged and only shows the toast.
            double e1 = Utils.MyParseDoubleLocale(editTextEasting1.getText().toString());
            double n1 = Utils.MyParseDoubleLocale(editTextNorthing1.getText().toString());
            double e2 = Utils.MyParseDoubleLocale(editTextEasting2.getText().toString());
            double n2 = Utils.MyParseDoubleLocale(editTextNorthing2.getText().toString());
            double e3 = Utils.MyParseDoubleLocale(editTextEasting3.getText().toString());
            double n3 = Utils.MyParseDoubleLocale(editTextNorthing3.getText().toString());

            // Coord takes easting as x and northing as y, matching how the result is written back.
            Coord pt1 = new Coord(e1, n1);
            Coord pt2 = new Coord(e2, n2);
            // Points 1 and 2 define the line; point 3 is dropped perpendicularly onto it.
            Coord resultPt = Utils.CalculateIntersetionOfPerpendicularLines(pt1, pt2, new Coord(e3, n3));

            // Decimal places for the output come from EastNorthDecPlaces, default 3.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            int floatDp = sharedPref.getInt("EastNorthDecPlaces", 3);
            DecimalFormat decFormat = Utils.makeDecFormat(1, floatDp);

            editTextEasting4.setText(decFormat.format(resultPt.x));
            editTextNorthing4.setText(decFormat.format(resultPt.y));

        }
        catch (NumberFormatException e) {
            Toast.makeText(this, "Could not read number", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hands point 1's boxes, the helper and the job ID to Utils.RetrieveCoords; PasteCoords2 and
     * PasteCoords3 do the same for points 2 and 3.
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

    /**
     * Uses the text-only android.text.ClipboardManager, so setText replaces the clipboard contents
     * with sOut. The toast shows the copied text in quotes.
     */
    public void CopyToClipboard(View view, String sOut) {
        ClipboardManager clipboard = (ClipboardManager)this.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(sOut);
        Toast.makeText(view.getContext(), "\"" + sOut + "\" copied to clipboard", Toast.LENGTH_LONG).show();
    }

    /**
     * Stores whatever text the fourth pair of boxes holds for the current job.
     */
    public void CopyCoords(View view) {
        final EditText editTextEasting = (EditText) findViewById(R.id.editTextEasting4);
        final EditText editTextNorthing = (EditText) findViewById(R.id.editTextNorthing4);
        Utils.StoreCoords(this, db, mJobID, editTextEasting, editTextNorthing);
    }

}
