/*
 * Runs a traverse screen. It reads a start point A, a distance and a bearing, and in 3D mode
 * heights plus either a zenith angle or a vertical distance. It then writes the computed point B
 * back into the form. Display choices (northing/easting order, 3D, HD/VD, traverse from same
 * point, bearing format) are kept in default shared preferences, and each checkbox handler saves
 * its state and then re-runs show3D or showHDVD so the visible rows match it. Compute does the
 * math through Utils, onNext moves B into A for the next leg, and PasteCoords and CopyCoords read
 * or add points of the current job through the database helper.
 */
package net.norvolin.handysurveyingtools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Every handler looks its views up by id on each call, so both layouts chosen in onCreate must
 * contain every id used here.
 */
public class TraverseActivity extends AppCompatActivity {
    /**
     * Created in onCreate and used for the job fallback, the point menu, the next point number and
     * saving points.
     */
    MySQLiteHelper db = null;
    /**
     * Job whose points are listed and added; it stays -1 when no job is stored and the database
     * holds no jobs.
     */
    int mJobID = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


        // The layout must be set first, since every view lookup below and in the handlers searches
        // it.
        if (prefs.getBoolean("NorthingsBeforeEastings", false))
            setContentView(R.layout.activity_traverse_ne);
        else
            setContentView(R.layout.activity_traverse_en);

        db = new MySQLiteHelper(this);

        //get current job id
        mJobID = (int)prefs.getLong("CurrentJobID", -1);
        // The id is stored as a long and narrowed to int; -1 marks that no current job was saved.
        if (mJobID == -1)
        {
            //no current job id, use first job in list
            List<Job> jobList = db.getAllJobs();
            // With an empty job list mJobID stays -1, and point lookups and inserts then run with
            // -1 as the job.
            if (jobList.size()>0)
                mJobID = jobList.get(0).getJobID();
        }



        // Restores the three toggles as last saved by on3D, onHDVD and onTraverseFromSamePoint.
        boolean b3D = prefs.getBoolean("Traverse3D", false);
        boolean bHD_VD = prefs.getBoolean("TraverseHDVD", false);
        boolean bSame = prefs.getBoolean("TraverseFromSamePoint", false);

        CheckBox checkBox = (CheckBox)findViewById(R.id.checkBoxTraverseFromSamePoint);
        checkBox.setChecked(bSame);


        // Rows are laid out from the saved flags directly, not from the checkboxes, which are only
        // set afterwards.
        show3D(b3D, bHD_VD);

        CheckBox checkBox3D = (CheckBox)findViewById(R.id.checkBox3D);
        CheckBox checkBoxHD_VD = (CheckBox)findViewById(R.id.checkBoxHDVD);

        checkBox3D.setChecked(b3D);
        checkBoxHD_VD.setChecked(bHD_VD);

        // Defaults to 1 when the preference was never written.
        int bearingFormat = prefs.getInt("BearingFormat", 1);

        // For any format other than 0, the degree and minute boxes of both the bearing and the
        // zenith angle are hidden, leaving their seconds boxes visible. The two labels then name
        // the expected form: "DD.MMSS" for format 1 and "Deg" for other values.
        if (bearingFormat != 0) {
            EditText editBearingDeg = (EditText) findViewById(R.id.editTextBearingDeg);
            EditText editBearingMin = (EditText) findViewById(R.id.editTextBearingMin);
            EditText editBearingDegZ = (EditText) findViewById(R.id.editTextBearingDegZ);
            EditText editBearingMinZ = (EditText) findViewById(R.id.editTextBearingMinZ);

            editBearingDeg.setVisibility(View.GONE);
            editBearingMin.setVisibility(View.GONE);
            editBearingDegZ.setVisibility(View.GONE);
            editBearingMinZ.setVisibility(View.GONE);

            TextView textViewDMS1 = (TextView)findViewById(R.id.textViewDMS1);
            TextView textViewDMS2 = (TextView)findViewById(R.id.textViewDMS2);

            if (bearingFormat == 0) {
                textViewDMS1.setText("D/M/S");
                textViewDMS2.setText("D/M/S");
            }
            else if (bearingFormat == 1) {
                textViewDMS1.setText("DD.MMSS");
                textViewDMS2.setText("DD.MMSS");
            }
            else {
                textViewDMS1.setText("Deg");
                textViewDMS2.setText("Deg");            }
        }
    }

    /**
     * Shows the elevation, instrument height and target height rows and the HD/VD checkbox only in
     * 3D, and swaps the 2D/3D heading. The zenith row, vertical distance row and distance label
     * set here are provisional; the closing showHDVD call settles them from both flags.
     */
    public void show3D(boolean is3D, boolean isHDVD) {
        TableRow tableRowElevationA = (TableRow) findViewById(R.id.tableRowElevationA);
        TableRow tableRowElevationB = (TableRow) findViewById(R.id.tableRowElevationB);
        TableRow tableRowInstrumentHeight = (TableRow) findViewById(R.id.tableRowInstrumentHeight);
        TableRow tableRowTargetHeight = (TableRow) findViewById(R.id.tableRowTargetHeight);
        TableRow tableRowZenithAngle = (TableRow) findViewById(R.id.tableRowZenithAngle);
        TableRow tableRowVerticalDistance = (TableRow) findViewById(R.id.tableRowVerticalDistance);

        TextView textView2D = (TextView) findViewById(R.id.textView2D);
        TextView textView3D = (TextView) findViewById(R.id.textView3D);

        CheckBox checkBoxHD_VD = (CheckBox) findViewById(R.id.checkBoxHDVD);
        TextView textViewDistance = (TextView) findViewById(R.id.textViewDistance);

        if (is3D)
        {
            tableRowElevationA.setVisibility(View.VISIBLE);
            tableRowElevationB.setVisibility(View.VISIBLE);
            tableRowInstrumentHeight.setVisibility(View.VISIBLE);
            tableRowTargetHeight.setVisibility(View.VISIBLE);
            tableRowZenithAngle.setVisibility(View.VISIBLE);
            tableRowVerticalDistance.setVisibility(View.GONE);
            checkBoxHD_VD.setVisibility(View.VISIBLE);

            textView2D.setVisibility(View.GONE);
            textView3D.setVisibility(View.VISIBLE);

            textViewDistance.setText("Slope Dist. to B");
        }
        else
        {
            tableRowElevationA.setVisibility(View.GONE);
            tableRowElevationB.setVisibility(View.GONE);
            tableRowInstrumentHeight.setVisibility(View.GONE);
            tableRowTargetHeight.setVisibility(View.GONE);
            tableRowZenithAngle.setVisibility(View.GONE);
            tableRowVerticalDistance.setVisibility(View.GONE);
            checkBoxHD_VD.setVisibility(View.GONE);

            textView2D.setVisibility(View.VISIBLE);
            textView3D.setVisibility(View.GONE);

            textViewDistance.setText("Horiz. Dist. to B");
        }

        // Must stay last because it overrides the zenith row, the vertical distance row and the
        // distance label set above. For example, 3D with HD/VD on ends with the zenith hidden, the
        // vertical distance shown and "Horiz. Dist. to B".
        showHDVD(isHDVD, is3D);

    }

    /**
     * Click handler of the 3D checkbox: it saves the new state, reads the saved HD/VD flag and
     * redraws the rows.
     */
    public void on3D(View view){
        CheckBox checkBox = (CheckBox)findViewById(R.id.checkBox3D);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("Traverse3D",checkBox.isChecked());
        // commit writes synchronously, so the flag is stored before the redraw and is there for
        // the next onCreate.
        e.commit();

        // Taken from preferences rather than the HD/VD checkbox; the two agree because onHDVD
        // saves on every click.
        boolean bHD_VD = prefs.getBoolean("TraverseHDVD", false);

        show3D(checkBox.isChecked(), bHD_VD);
    }

    /**
     * In 3D the HD/VD flag picks the input pair: horizontal plus vertical distance, or slope
     * distance plus zenith angle. In 2D both rows are hidden and the distance is horizontal
     * whatever isHDVD says.
     */
    public void showHDVD(boolean isHDVD, boolean is3D){
        TableRow tableRowZenithAngle = (TableRow) findViewById(R.id.tableRowZenithAngle);
        TableRow tableRowVerticalDistance = (TableRow) findViewById(R.id.tableRowVerticalDistance);
        TextView textViewDistance = (TextView) findViewById(R.id.textViewDistance);

        if (is3D) {
            if (isHDVD) {
                tableRowZenithAngle.setVisibility(View.GONE);
                tableRowVerticalDistance.setVisibility(View.VISIBLE);
                textViewDistance.setText("Horiz. Dist. to B");
            } else {
                tableRowZenithAngle.setVisibility(View.VISIBLE);
                tableRowVerticalDistance.setVisibility(View.GONE);
                textViewDistance.setText("Slope Dist. to B");
            }
        }
        else
        {
            tableRowZenithAngle.setVisibility(View.GONE);
            tableRowVerticalDistance.setVisibility(View.GONE);
            textViewDistance.setText("Horiz. Dist. to B");
        }
    }

    /**
     * Click handler of the HD/VD checkbox, the counterpart of on3D. It calls only showHDVD because
     * no other rows depend on this flag.
     */
    public void onHDVD(View view){
        CheckBox checkBox = (CheckBox)findViewById(R.id.checkBoxHDVD);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("TraverseHDVD", checkBox.isChecked());
        e.commit();

        boolean b3D = prefs.getBoolean("Traverse3D", false);

        showHDVD(checkBox.isChecked(), b3D);
    }

    /**
     * Reads the form, computes point B and writes it, formatted, into the B fields. The checkboxes
     * as they stand now, not the preferences, choose between 2D, 3D with a zenith angle, and 3D
     * with horizontal and vertical distance. Fields the chosen mode does not use are never parsed,
     * so they may be left blank.
     */
    public void Compute (View v) {
        EditText editEasting1;
        EditText editNorthing1;
        EditText editHeight1;
        EditText editDistance;
        EditText editVerticalDistance;
        EditText editBearingDeg;
        EditText editBearingMin;
        EditText editBearingSec;
        EditText editInstrumentHeight;
        EditText editTargetHeight;
        EditText editBearingDegZ;
        EditText editBearingMinZ;
        EditText editBearingSecZ;

        EditText editEasting2;
        EditText editNorthing2;
        EditText editHeight2;

        editEasting1 = (EditText) findViewById(R.id.editTextEasting1);
        editNorthing1 = (EditText) findViewById(R.id.editTextNorthing1);
        editHeight1 = (EditText) findViewById(R.id.editTextHeight1);
        editDistance = (EditText) findViewById(R.id.editTextDistance);
        editVerticalDistance = (EditText) findViewById(R.id.editTextVerticalDistance);
        editBearingDeg = (EditText) findViewById(R.id.editTextBearingDeg);
        editBearingMin = (EditText) findViewById(R.id.editTextBearingMin);
        editBearingSec = (EditText) findViewById(R.id.editTextBearingSec);
        editInstrumentHeight = (EditText) findViewById(R.id.editTextInstrumentHeight);
        editTargetHeight = (EditText) findViewById(R.id.editTextTargetHeight);
        editBearingDegZ = (EditText) findViewById(R.id.editTextBearingDegZ);
        editBearingMinZ = (EditText) findViewById(R.id.editTextBearingMinZ);
        editBearingSecZ = (EditText) findViewById(R.id.editTextBearingSecZ);

        editEasting2 = (EditText) findViewById(R.id.editTextEasting2);
        editNorthing2 = (EditText) findViewById(R.id.editTextNorthing2);
        editHeight2 = (EditText) findViewById(R.id.editTextHeight2);

        try {


            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Easting/northing and elevation have separate decimal-place settings, and both
            // default to 3.
            int decimalPlaces = prefs.getInt("EastNorthDecPlaces", 3);
            int decimalPlaces2 = prefs.getInt("ElevationDecPlaces", 3);

            int bearingFormat = prefs.getInt("BearingFormat", 1);

            // df formats B's easting and northing, and df2 formats B's height.
            DecimalFormat df = Utils.makeDecFormat(1, decimalPlaces);
            DecimalFormat df2 = Utils.makeDecFormat(1, decimalPlaces2);

            //get data from activity
            double dEasting1;
            double dNorthing1;
            double dDistance;
            double dBearing;

            // In every branch all parsing happens before any B field is written. A
            // NumberFormatException therefore reaches the catch below with B's fields still
            // unchanged.
            dEasting1 = Utils.MyParseDoubleLocale(editEasting1.getText().toString());
            dNorthing1 = Utils.MyParseDoubleLocale(editNorthing1.getText().toString());
            dDistance = Utils.MyParseDoubleLocale(editDistance.getText().toString());
            // The bearing is assembled from the degree, minute and second strings according to the
            // BearingFormat preference.
            dBearing = Utils.stringsToBearing(this, bearingFormat, editBearingDeg.getText().toString(),
                    editBearingMin.getText().toString(), editBearingSec.getText().toString(), false);

            CheckBox checkBox3D = (CheckBox) findViewById(R.id.checkBox3D);
            CheckBox checkBoxHD_VD = (CheckBox) findViewById(R.id.checkBoxHDVD);

            if (checkBox3D.isChecked()) {
                if (checkBoxHD_VD.isChecked()) {
                    //3D - HD and VD is known, and ZA is calculated
                    double dVD =   Utils.MyParseDoubleLocale(editVerticalDistance.getText().toString());
                    double dHeight1 = Utils.MyParseDoubleLocale(editHeight1.getText().toString());
                    double dInstrumentHeight = Utils.MyParseDoubleLocale(editInstrumentHeight.getText().toString());
                    double dTargetHeight = Utils.MyParseDoubleLocale(editTargetHeight.getText().toString());

                    // Slope distance and zenith angle follow from horizontal distance HD and
                    // vertical distance VD by Pythagoras and atan2, with the angle converted from
                    // radians to degrees. Example: HD 3 and VD 4 give a slope of 5 and a zenith of
                    // atan2(3, 4) ≈ 36.87°. VD 0 gives 90°, a level sight, and a negative VD gives
                    // more than 90°.
                    double dSlopeDistance = Math.sqrt(dDistance*dDistance + dVD*dVD);
                    double dZenithAngle = Math.atan2(dDistance, dVD) * 180 / Math.PI;

                    CoordXYZ coordXYZA = new CoordXYZ();
                    CoordXYZ coordXYZB = new CoordXYZ();
                    coordXYZA.x = dEasting1;
                    coordXYZA.y = dNorthing1;
                    coordXYZA.z = dHeight1;

                    // The derived slope distance and zenith angle go into the same routine as the
                    // zenith-angle branch, so both 3D modes share one calculation; the instrument
                    // and target heights are passed through unchanged.
                    coordXYZB = Utils.CalculateTraverse3D(coordXYZA, dSlopeDistance, dBearing, dZenithAngle, dInstrumentHeight, dTargetHeight);


                    editEasting2.setText(df.format(coordXYZB.x));
                    editNorthing2.setText(df.format(coordXYZB.y));
                    editHeight2.setText(df2.format(coordXYZB.z));
                }
                else {
                    //3D - Zenith angle is known

                    double dHeight1 = Utils.MyParseDoubleLocale(editHeight1.getText().toString());
                    double dInstrumentHeight = Utils.MyParseDoubleLocale(editInstrumentHeight.getText().toString());
                    double dTargetHeight = Utils.MyParseDoubleLocale(editTargetHeight.getText().toString());
                    // Here the zenith angle is typed in and parsed with the same format as the
                    // bearing, and editDistance is taken as the slope distance, matching the
                    // "Slope Dist. to B" label.
                    double dZenith = Utils.stringsToBearing(this, bearingFormat, editBearingDegZ.getText().toString(),
                            editBearingMinZ.getText().toString(), editBearingSecZ.getText().toString(), false);


                    CoordXYZ coordXYZA = new CoordXYZ();
                    CoordXYZ coordXYZB = new CoordXYZ();
                    coordXYZA.x = dEasting1;
                    coordXYZA.y = dNorthing1;
                    coordXYZA.z = dHeight1;

                    coordXYZB = Utils.CalculateTraverse3D(coordXYZA, dDistance, dBearing, dZenith, dInstrumentHeight, dTargetHeight);

                    editEasting2.setText(df.format(coordXYZB.x));
                    editNorthing2.setText(df.format(coordXYZB.y));
                    editHeight2.setText(df2.format(coordXYZB.z));

                }
            }
            else {
                //2D traverse

                Coord coordA = new Coord();
                // 2D uses only easting and northing, so A's height text is never parsed here.
                coordA.x = dEasting1;
                coordA.y = dNorthing1;

                // In 2D B takes A's height text, so no height from an earlier 3D computation
                // stays in B.
                Coord coordB = Utils.CalculateTraverse2D(coordA, dDistance, dBearing);

                editEasting2.setText(df.format(coordB.x));
                editNorthing2.setText(df.format(coordB.y));
                editHeight2.setText(editHeight1.getText());
            }

        }
        catch(NumberFormatException e){
            // Only number-format errors are caught; this toast is the sole feedback, and B keeps
            // whatever it showed before.
            Toast toast = Toast.makeText(this, "Could not read number", Toast.LENGTH_LONG);
            toast.show();
        }

    }

    /**
     * Lists the current job's points in a popup by point number, and choosing one fills point A's
     * easting, northing and height. The listener indexes the same captured list the menu was built
     * from, so item ids and entries stay aligned; with no points the menu is empty.
     */
    public void PasteCoords(View v){

        PopupMenu popupMenu = new PopupMenu(this, v);


        final List <SurveyPoint> points = db.getAllPointsForJob(mJobID);

        for (int i=0; i<points.size(); i++){
            // Item id i is the list index, while the title shows the point number.
            popupMenu.getMenu().add(0,i,0,Integer.toString(points.get(i).getPointNumber()));
        }

        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();


                EditText editEasting1 = (EditText) findViewById(R.id.editTextEasting1);
                // Double.toString writes the value in Java's plain form with a '.' separator and
                // no rounding, e.g. 1234.5, not in the df format Compute uses.
                editEasting1.setText(Double.toString(points.get(id).getEasting()));

                EditText editNorthing1 = (EditText) findViewById(R.id.editTextNorthing1);
                editNorthing1.setText(Double.toString(points.get(id).getNorthing()));

                EditText editHeight1 = (EditText) findViewById(R.id.editTextHeight1);
                editHeight1.setText(Double.toString(points.get(id).getElevation()));

                return true;
            }
        });

        popupMenu.show();

    }

    /**
     * Puts the given text on the clipboard through the text ClipboardManager and confirms it in a
     * toast that quotes the text.
     */
    public void CopyToClipboard (View v, String what)
    {
        android.text.ClipboardManager ClipBoard =(android.text.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        ClipBoard.setText(what);


        Toast toast = Toast.makeText(v.getContext(), "\"" + what + "\" copied to clipboard", Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Opens a dialog prefilled with point B's current text so B can be saved as a new point of the
     * current job. The dialog layout follows the same northing-first preference as the screen.
     */
    public void CopyCoords(View view) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean bNE = prefs.getBoolean("NorthingsBeforeEastings", false);

        EditText editEasting2;
        EditText editNorthing2;
        EditText editHeight2;

        editEasting2 = (EditText) findViewById(R.id.editTextEasting2);
        editNorthing2 = (EditText) findViewById(R.id.editTextNorthing2);
        editHeight2 = (EditText) findViewById(R.id.editTextHeight2);

        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView;
        final EditText eName;
        final EditText eNorthing;
        final EditText eEasting;
        final EditText eElevation;
        final EditText eDescription;

        if (bNE) {
            textEntryView = factory.inflate(R.layout.enter_point_ne, null);
        }
        else {
            textEntryView = factory.inflate(R.layout.enter_point_en, null);
        }


        eName = (EditText) textEntryView.findViewById(R.id.editTextName);
        eEasting = (EditText) textEntryView.findViewById(R.id.editTextEasting);
        eNorthing = (EditText) textEntryView.findViewById(R.id.editTextNorthing);
        eElevation = (EditText) textEntryView.findViewById(R.id.editTextElevation);
        eDescription = (EditText) textEntryView.findViewById(R.id.editTextDescription);

        eEasting.setText(editEasting2.getText().toString());
        eNorthing.setText(editNorthing2.getText().toString());
        // In 2D this is A's height text, copied into B by Compute.
        eElevation.setText(editHeight2.getText().toString());



        // A blank height, such as in 2D with no height for A, is saved as 0 instead of failing to
        // parse.
        if (eElevation.getText().toString().isEmpty())
            eElevation.setText("0");


        //find next available point number
        int iPtNo = db.getNextDefaultPointNumberForJob(mJobID);

        // The suggested number is only a prefill; the user may change it before pressing OK.
        eName.setText(Integer.toString(iPtNo));


        // Inside the anonymous listener, this refers to the listener, so the activity is captured
        // here for the nested dialog and the toast.
        final TraverseActivity finalAct = this;

        new AlertDialog.Builder(this)
                .setTitle("Enter point name and coordinates")
                .setView(textEntryView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        try
                        {
                            // Point names must be whole numbers; text such as "12A" or a blank
                            // field raises NumberFormatException and shows the toast below.
                            int iPtNo = Integer.parseInt(eName.getText().toString());

                            // For a number already used in this job, only a warning dialog is
                            // shown; nothing is saved or overwritten.
                            if (Utils.pointAlreadyExists(db, mJobID, iPtNo)){

                                AlertDialog alertDialog = new AlertDialog.Builder(finalAct)
                                        .setTitle("Point number " + Integer.toString(iPtNo) + " already exists!")
                                        .setPositiveButton("OK", null)
                                        .show();

                            }
                            else {

                                // The point is built only after all three coordinates parse, so a
                                // bad value saves nothing.
                                double dEasting = Utils.MyParseDoubleLocale(eEasting.getText().toString());
                                double dNorthing = Utils.MyParseDoubleLocale(eNorthing.getText().toString());

                                double dElevation = Utils.MyParseDoubleLocale(eElevation.getText().toString());

                                SurveyPoint point = new SurveyPoint();
                                point.setJobID(mJobID);
                                point.setPointNumber(iPtNo);
                                // Marks the point as entered by hand, with no source point (-1)
                                // and a bearing and distance of 0.
                                point.setSource("ENT"); //entered
                                point.setEasting(dEasting);
                                point.setNorthing(dNorthing);
                                point.setElevation(dElevation);
                                point.setDescription(eDescription.getText().toString());
                                point.setSourcePointID(-1);
                                point.setBearing(0);
                                point.setDistance(0);


                                // The dialog closes on OK whether the point was saved, rejected as
                                // a duplicate or failed to parse.
                                db.addPoint(point);
                            }

                        }
                        catch (NumberFormatException e)
                        {
                            Toast toast = Toast.makeText(finalAct, "Invalid number", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .create()
                .show();


    }

    public void onNext(View view){
        //make point A the same as Point B
        //clear inputs

        CheckBox checkBoxTraverseFromSamePoint = (CheckBox)findViewById(R.id.checkBoxTraverseFromSamePoint);
        // Read live from the checkbox, not from preferences. When it is checked, A stays as is for
        // another shot from the same station; otherwise B's text becomes A.
        boolean bSameAsPrevious = checkBoxTraverseFromSamePoint.isChecked();

        EditText editEasting1;
        EditText editNorthing1;
        EditText editHeight1;
        EditText editDistance;
        EditText editVerticalDistance;
        EditText editBearingDeg;
        EditText editBearingMin;
        EditText editBearingSec;
        EditText editInstrumentHeight;
        EditText editTargetHeight;
        EditText editBearingDegZ;
        EditText editBearingMinZ;
        EditText editBearingSecZ;

        EditText editEasting2;
        EditText editNorthing2;
        EditText editHeight2;

        editEasting1 = (EditText) findViewById(R.id.editTextEasting1);
        editNorthing1 = (EditText) findViewById(R.id.editTextNorthing1);
        editHeight1 = (EditText) findViewById(R.id.editTextHeight1);
        editDistance = (EditText) findViewById(R.id.editTextDistance);
        editVerticalDistance = (EditText) findViewById(R.id.editTextVerticalDistance);
        editBearingDeg = (EditText) findViewById(R.id.editTextBearingDeg);
        editBearingMin = (EditText) findViewById(R.id.editTextBearingMin);
        editBearingSec = (EditText) findViewById(R.id.editTextBearingSec);
        editInstrumentHeight = (EditText) findViewById(R.id.editTextInstrumentHeight);
        editTargetHeight = (EditText) findViewById(R.id.editTextTargetHeight);
        editBearingDegZ = (EditText) findViewById(R.id.editTextBearingDegZ);
        editBearingMinZ = (EditText) findViewById(R.id.editTextBearingMinZ);
        editBearingSecZ = (EditText) findViewById(R.id.editTextBearingSecZ);

        editEasting2 = (EditText) findViewById(R.id.editTextEasting2);
        editNorthing2 = (EditText) findViewById(R.id.editTextNorthing2);
        editHeight2 = (EditText) findViewById(R.id.editTextHeight2);

        //copy point b to point A, if checkbox "Traverse from same point" is NOT checked
        if (!bSameAsPrevious) {
            // The text is copied as shown, so point A takes B's formatted, possibly rounded,
            // values. In 2D that height is A's own.
            editEasting1.setText(editEasting2.getText());
            editNorthing1.setText(editNorthing2.getText());
            editHeight1.setText(editHeight2.getText());
        }

        // All observations are cleared, but the instrument and target heights are left alone, so
        // they carry into the next leg.
        editDistance.setText("");
        editVerticalDistance.setText("");
        editBearingDeg.setText("");
        editBearingMin.setText("");
        editBearingSec.setText("");
        editBearingDegZ.setText("");
        editBearingMinZ.setText("");
        editBearingSecZ.setText("");

        // B must be cleared after it has been copied into A; in the reverse order A would be
        // blanked.
        editEasting2.setText("");
        editNorthing2.setText("");
        editHeight2.setText("");



    }

    /**
     * Only saves the flag; onNext reads the checkbox itself, so nothing needs redrawing.
     */
    public void onTraverseFromSamePoint(View view){
        CheckBox checkBox = (CheckBox)findViewById(R.id.checkBoxTraverseFromSamePoint);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("TraverseFromSamePoint",checkBox.isChecked());
        e.commit();
    }

}
