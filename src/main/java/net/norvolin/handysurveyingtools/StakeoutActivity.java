/*
 * Computes the distance and bearing from point 1 to point 2 for stakeout, and can turn the bearing
 * into an angle right from a back sight point chosen from the current job. onCreate picks the
 * layout, resolves the job and fills the back sight spinner. After that, layout buttons call
 * Compute, the two paste menus, the copy action and the checkbox handler. Every method finds views
 * by ID and rereads the bearing format from shared preferences on each call. mBackSightPointID is
 * state shared between the spinner listener, which writes it, and Compute, which reads it.
 */
package net.norvolin.handysurveyingtools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.List;

public class StakeoutActivity extends AppCompatActivity {

    MySQLiteHelper    db;
    int               mJobID;                      // Point selection is limited to current job
    /**
     * Database ID of the selected back sight point, written by the spinner listener; -1 means
     * none, and then Compute keeps the direct bearing.
     */
    public int mBackSightPointID;


//// onCreate //////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = null;                                // Initializations for error handling
        mJobID       = -1;
        mBackSightPointID = -1;

        // Check preferences and set screen layout
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Boolean bNE = sharedPref.getBoolean("NorthingsBeforeEastings", false);
        // Both layouts must carry the same view IDs, because every method below looks views up by
        // ID without knowing which layout was set.
        if (bNE)
            setContentView(R.layout.activity_stakeout_ne);
        else
            setContentView(R.layout.activity_stakeout_en);

        db = new MySQLiteHelper(this);          // database for reading points;

        // The job ID is stored as a long, so it is read with getLong and narrowed to int.
        mJobID = (int) sharedPref.getLong("CurrentJobID", -1); // return -1 if there is no such key yet

        if (mJobID == -1) {                         // Fall back to the first job if no current job is stored
            List<Job> jobList = db.getAllJobs();
            // If the database has no jobs, mJobID stays -1 and the point lists below are requested
            // for that ID.
            if (jobList.size() > 0)
                mJobID = jobList.get(0).getJobID();
        }


        int nBearingFormat = sharedPref.getInt("BearingFormat", 1);    // 0=D/M/S  1=DD.MMSS  2=DegDec

        // Deactivate Minutes/Seconds input fields, depending on format

        if (nBearingFormat != 0) {        // seconds only for D.MMSS and DDDecimal format
            EditText editTextDMS1 = (EditText) findViewById(R.id.editTextBearingDeg);
            EditText editTextDMS2 = (EditText) findViewById(R.id.editTextBearingMin);
            editTextDMS1.setVisibility(View.GONE);  // gone = not visible and no place for it in layout
            editTextDMS2.setVisibility(View.GONE);

            TextView textViewDMS1 = (TextView) findViewById(R.id.textViewDMS1);
            if (nBearingFormat == 0) {
                textViewDMS1.setText("D/M/S");
            } else if (nBearingFormat == 1) {
                textViewDMS1.setText("DD.MMSS");
            } else {
                textViewDMS1.setText("Deg");
            }
        }


        // Back Sight Point
        // store list of current points
        final List<SurveyPoint> points = db.getAllPointsForJob(mJobID);
        int nNumPoints = points.size();

        // create backsight point spinner for LayoutAdapter, fill with array of point numbers
        Spinner spinnerBackSightPoint = (Spinner) findViewById(R.id.spinnerBackSightPoint);
        // Each spinner entry pairs the point number shown to the user with the point's database
        // ID, so a selection index maps straight back to an ID through this array.
        final MySpinnerData[] myPoints = new MySpinnerData[nNumPoints];
        int i = 0;
        for (i=0; i < nNumPoints; i++) {
            String pointName = Integer.toString(points.get(i).getPointNumber());
            myPoints[i] = new MySpinnerData(pointName, points.get(i).getPointID());
        }

        ArrayAdapter<MySpinnerData> spinnerArrayAdapter = new ArrayAdapter<MySpinnerData>(this, android.R.layout.simple_spinner_item, myPoints);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBackSightPoint.setAdapter(spinnerArrayAdapter);
        spinnerArrayAdapter.notifyDataSetChanged();
        spinnerBackSightPoint.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes myPoints directly because the adapter was built from this same
                // array.
                MySpinnerData  tspData = myPoints[position];
                mBackSightPointID = (int) tspData.value;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        // With an empty job the spinner has no items, so onItemSelected never runs and
        // mBackSightPointID keeps -1.
        spinnerBackSightPoint.setSelection(0);      // set up first point as default

    }

    // "Compute" is called by layout
    public void Compute(View v) {
        EditText editTextE1 = (EditText) findViewById(R.id.editTextEasting1);
        EditText editTextN1 = (EditText) findViewById(R.id.editTextNorthing1);
        EditText editTextE2 = (EditText) findViewById(R.id.editTextEasting2);
        EditText editTextN2 = (EditText) findViewById(R.id.editTextNorthing2);
        EditText editTextDist = (EditText) findViewById(R.id.editTextDistance);
        EditText editTextDMS1 = (EditText) findViewById(R.id.editTextBearingDeg);
        EditText editTextDMS2 = (EditText) findViewById(R.id.editTextBearingMin);
        EditText editTextDMS3 = (EditText) findViewById(R.id.editTextBearingSec);


        try {
            // Read user decimal choices from preferences
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The defaults of 3 and 1 decimal places apply until the preferences are set.
            int nEastNorthDecPlaces = sharedPref.getInt("EastNorthDecPlaces", 3);
            int nBearingDecPlaces = sharedPref.getInt("BearingDecPlaces", 1);
            int nBearingFormat = sharedPref.getInt("BearingFormat", 1);    // 0=D/M/S  1=DD.MMSS  2=DegDec

            // Decimal formats for display, decimal places are from preferences

            DecimalFormat decFormatE = Utils.makeDecFormat( 1, nEastNorthDecPlaces );
            DecimalFormat decFormatBearing = Utils.makeDecFormat(1, nBearingDecPlaces);

            // All four coordinates are parsed before any field is written, so a bad entry raises
            // NumberFormatException and leaves the previous results on screen.
            double easting1 = Utils.MyParseDoubleLocale(editTextE1.getText().toString());
            double northing1 = Utils.MyParseDoubleLocale(editTextN1.getText().toString());
            double easting2 = Utils.MyParseDoubleLocale(editTextE2.getText().toString());
            double northing2 = Utils.MyParseDoubleLocale(editTextN2.getText().toString());

            Coord coord1 = new Coord(easting1, northing1);
            Coord coord2 = new Coord(easting2, northing2);
            // The inverse result carries the distance in x and the bearing in y, and both are used
            // that way below.
            Coord coordDist = Utils.CalculateInverse2D(coord1, coord2);
            editTextDist.setText(decFormatE.format(coordDist.x));

            double dBearing = coordDist.y;      // default is the direct bearing

            // if back sight option is selected, compute the angle right from the backsight bearing
            CheckBox useBackSightPoint = (CheckBox) findViewById(R.id.checkBoxUseBackSightPoint);

            boolean bCheckBox = useBackSightPoint.isChecked();
            // The back sight is applied only when the box is ticked and a point was selected;
            // otherwise, or if getPoint finds nothing, the direct bearing stands.
            if (bCheckBox && mBackSightPointID >= 0) {
                SurveyPoint point3 = db.getPoint(mBackSightPointID);
                if (point3 != null) {
                    double bearingSight = Utils.CalculateInverse2D(coord1, new Coord(point3.getEasting(), point3.getNorthing())).y;
                    // The angle right is the foresight bearing minus the back sight bearing, taken
                    // as (360 - back sight) + foresight so it stays positive before normalizing;
                    // e.g. back sight 90 and foresight 120 give 270 + 120 = 390, a full circle
                    // plus 30.
                    double a0 = 360 - bearingSight;
                    double deg0 = a0 + coordDist.y;
                    deg0 = Utils.normalizeBearing(deg0);

                    dBearing = deg0;
                }
            }

            // All three bearing fields are set even when the degree and minute fields are hidden,
            // and the copy action later reads them back.
            ThreeStrings dms = Utils.bearingToStrings(this, nBearingFormat, nBearingDecPlaces, dBearing);
            editTextDMS1.setText(dms.a);
            editTextDMS2.setText(dms.b);
            editTextDMS3.setText(dms.c);


        } catch (NumberFormatException nfe) {
            // Only number parsing failures are caught here; any other exception propagates.
            Toast.makeText(this, "Could not read number", Toast.LENGTH_LONG).show();
        }

    }


    // pick point for easting/northing 1, button is called from layout
    public void PasteCoords1(View v) {
        PopupMenu popupMenu = new PopupMenu( this, v );

        // Store list of the current job's points in a local list variable
        // in order to be able to associate the selected menu item with a point
        // and read point's coordinates.

        final List<SurveyPoint> points = db.getAllPointsForJob(mJobID);

        for (int i=0; i<points.size(); i++){
            // The item ID is the list index i, which onMenuItemClick uses to get the point back;
            // the title is only the point number.
            popupMenu.getMenu().add( 0, i, 0, Integer.toString(points.get(i).getPointNumber()) );
        }
        popupMenu.show();

        popupMenu.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick (MenuItem item) {

                final int id = item.getItemId();

                EditText editTextE1 = (EditText) findViewById(R.id.editTextEasting1);
                // Coordinates are written with Double.toString rather than the preference-based
                // decimal format, so the full stored value is kept.
                editTextE1.setText(Double.toString(points.get(id).getEasting()));

                EditText editTextN1 = (EditText) findViewById(R.id.editTextNorthing1);
                editTextN1.setText(Double.toString(points.get(id).getNorthing()));
                return true;
            }
        } );
        popupMenu.show();
    }


    // pick point for easting/northing 2, button is called from layout
    public void PasteCoords2(View v) {
        PopupMenu popupMenu = new PopupMenu( this, v );

        // Works like PasteCoords1 but fills the point 2 fields.
        final List<SurveyPoint> points = db.getAllPointsForJob(mJobID);

        for (int i=0; i<points.size(); i++){
            popupMenu.getMenu().add( 0, i, 0, Integer.toString(points.get(i).getPointNumber()) );
        }
        popupMenu.show();

        popupMenu.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick (MenuItem item) {

                final int id = item.getItemId();

                EditText editTextE2 = (EditText) findViewById(R.id.editTextEasting2);
                editTextE2.setText(Double.toString(points.get(id).getEasting()));

                EditText editTextN2 = (EditText) findViewById(R.id.editTextNorthing2);
                editTextN2.setText(Double.toString(points.get(id).getNorthing()));
                return true;
            }
        } );
        popupMenu.show();
    }


    /**
     * Puts the text on the clipboard and confirms it with a toast that quotes the text, using the
     * clicked view's context.
     */
    public void CopyToClipboard(View view, String sText) {
        ClipboardManager clipBoard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipBoard.setText(sText);
        Toast.makeText(view.getContext(), "\"" + sText + "\" copied to clipboard", Toast.LENGTH_LONG).show();
    }


    public void CopyDistBearing(View v) {
        EditText editTextDist = (EditText)findViewById(R.id.editTextDistance);
        EditText editTextDMS1 = (EditText)findViewById(R.id.editTextBearingDeg);
        EditText editTextDMS2 = (EditText)findViewById(R.id.editTextBearingMin);
        EditText editTextDMS3 = (EditText)findViewById(R.id.editTextBearingSec);
        String sBearingDistance = "";

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int nBearingFormat = sharedPref.getInt("BearingFormat", 1);    // 0=D/M/S  1=DD.MMSS  2=DegDec

        // D/M/S joins the three fields with degree, minute and second marks, e.g. 12° 34' 56",
        // 100.000. The other formats copy only the last bearing field, the one onCreate leaves
        // visible, ahead of the distance.
        if (nBearingFormat == 0)     // D/M/S
            sBearingDistance = editTextDMS1.getText() + "° " + editTextDMS2.getText() + "' " + editTextDMS3.getText() + "\", " + editTextDist.getText();
        else
            sBearingDistance = editTextDMS3.getText() + ", " + editTextDist.getText();
        CopyToClipboard(v, sBearingDistance);
    }



    public void onClickUseBackSightPoint(View v) {
        CheckBox useBackSightPoint = (CheckBox) findViewById(R.id.checkBoxUseBackSightPoint);
        TextView textView7 = (TextView) findViewById(R.id.textView7);

        boolean bCheckBox = useBackSightPoint.isChecked();
        // Showing tableRow4b reveals the back sight row, and the label change makes the result
        // read as an angle right. Compute checks the same box to decide which angle to write.
        if (bCheckBox) {
            findViewById(R.id.tableRow4b).setVisibility(View.VISIBLE);
            textView7.setText("Angle Right");
        }
        else {
            findViewById(R.id.tableRow4b).setVisibility(View.GONE);
            textView7.setText("Bearing");
        }
    }

}
