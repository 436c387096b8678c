/*
 * Computes the inverse between two entered points: horizontal distance and bearing in 2D mode, and
 * in 3D mode also slope distance, a second angle and the height difference. onCreate sets up the
 * screen from shared preferences: the layout order, the current job, the saved 3D state and which
 * bearing fields are visible. Compute reads the coordinate fields, calls the Utils inverse
 * routines and writes the formatted results back into the same screen. PasteCoords1 and
 * PasteCoords2 fill point A or point B from the current job's stored points. CopyDistBearing
 * copies the shown bearing and distance as text.
 */
package net.norvolin.handysurveyingtools;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.view.Menu;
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

public class InverseActivity extends AppCompatActivity {
    /**
     * Opened in onCreate and used only by the paste popups, to list the points of mJobID.
     */
    MySQLiteHelper db = null;
    /**
     * Stays -1 when no CurrentJobID preference exists and the database has no jobs, in which case
     * the paste popups query points for job -1.
     */
    int mJobID = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Both layouts must define the same view IDs, because every lookup below uses the same IDs
        // whichever order is shown.
        if( preferences.getBoolean("NorthingsBeforeEastings", false))
            setContentView(R.layout.activity_inverse_ne);
        else
            setContentView(R.layout.activity_inverse_en);

        db = new MySQLiteHelper( this );
        // JobActivity stores this value with putLong, so it is read back as a long and narrowed to
        // int.
        mJobID = (int)preferences.getLong("CurrentJobID", -1);
        // With no stored job, the first job returned by the database is used.
        if( mJobID == -1 ) {
            List<Job> joblist = db.getAllJobs();
            if( joblist.size() > 0 )
                mJobID = joblist.get(0).getJobID();
        }

        // Restores the last 3D choice saved by on3D, so the rows and the checkbox agree when the
        // screen opens.
        boolean b3D = preferences.getBoolean("Inverse3D", false );
        show3D(b3D);
        ((CheckBox)findViewById(R.id.checkBox3D)).setChecked(b3D);

        // Default format is 1. For any non-zero format the degree and minute fields are hidden,
        // leaving one field for the whole angle; CopyDistBearing also copies only the seconds
        // field for these formats.
        int bearingFormat = preferences.getInt("BearingFormat", 1);
        if (bearingFormat != 0) {
            //hide first and second field
            EditText editTextBearingDeg = (EditText)findViewById(R.id.editTextBearingDeg);
            EditText editTextBearingMin = (EditText)findViewById(R.id.editTextBearingMin);
            EditText editTextBearingDegZ = (EditText)findViewById(R.id.editTextBearingDegZ);
            EditText editTextBearingMinZ = (EditText)findViewById(R.id.editTextBearingMinZ);
            editTextBearingDeg.setVisibility(View.GONE);
            editTextBearingMin.setVisibility(View.GONE);
            editTextBearingDegZ.setVisibility(View.GONE);
            editTextBearingMinZ.setVisibility(View.GONE);

            TextView textViewDMS1 = (TextView)findViewById(R.id.textViewDMS1);
            TextView textViewDMS2 = (TextView)findViewById(R.id.textViewDMS2);

            if( bearingFormat == 0 ) {
                textViewDMS1.setText("D/M/S");
                textViewDMS2.setText("D/M/S");
            } else if( bearingFormat == 1 ) {
                // Format 1 labels the remaining field DD.MMSS, and any other non-zero format
                // labels it Deg.
                textViewDMS1.setText("DD.MMSS");
                textViewDMS2.setText("DD.MMSS");
            } else {
                textViewDMS1.setText("Deg");
                textViewDMS2.setText("Deg");
            }
        }

    }

    /**
     * Shows the elevation, zenith, slope-distance and vertical-distance rows and the 3D label when
     * b3D is true, and hides them and shows the 2D label otherwise. Called from onCreate and on3D.
     */
    public void show3D(boolean b3D )
    {

        TableRow tableRowElevationA = (TableRow) findViewById(R.id.tableRowElevationA);
        TableRow tableRowElevationB = (TableRow) findViewById(R.id.tableRowElevationB);
        TableRow tableRowZenithAngle = (TableRow) findViewById(R.id.tableRowZenithAngle);
        TableRow tableRowSlopeDistance = (TableRow) findViewById(R.id.tableRowSlopeDistance);
        TableRow tableRowVerticalDistance = (TableRow) findViewById(R.id.tableRowVerticalDistance);
        TextView textView2D = (TextView) findViewById(R.id.textView2D);
        TextView textView3D = (TextView) findViewById(R.id.textView3D);

        TextView textViewHorizDistance = (TextView) findViewById(R.id.textViewHorizDistance);


        if( b3D ) {
            tableRowElevationA.setVisibility(View.VISIBLE);
            tableRowElevationB.setVisibility(View.VISIBLE);
            tableRowZenithAngle.setVisibility(View.VISIBLE);
            tableRowSlopeDistance.setVisibility(View.VISIBLE);
            tableRowVerticalDistance.setVisibility(View.VISIBLE);
            textView2D.setVisibility(View.GONE);
            textView3D.setVisibility(View.VISIBLE);
        } else {
            tableRowElevationA.setVisibility(View.GONE);
            tableRowElevationB.setVisibility(View.GONE);
            tableRowZenithAngle.setVisibility(View.GONE);
            tableRowSlopeDistance.setVisibility(View.GONE);
            tableRowVerticalDistance.setVisibility(View.GONE);
            textView2D.setVisibility(View.VISIBLE);
            textView3D.setVisibility(View.GONE);
        }

    }

    /**
     * Saves the checkbox state under Inverse3D, which onCreate reads on the next start, then
     * updates the visible rows to match.
     */
    public void on3D( View view ) {

        CheckBox cb = (CheckBox) findViewById(R.id.checkBox3D);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("Inverse3D", cb.isChecked() );
        // commit writes synchronously, so the new value is stored before show3D runs and before
        // the method returns.
        editor.commit();  //// IMPORTANT


        show3D(cb.isChecked());
    }

    /**
     * Reads both points, runs the 2D or 3D inverse chosen by the checkbox, and writes distance and
     * bearing fields. All inputs are parsed before any field is written, so a number that fails to
     * parse leaves every result field unchanged.
     */
    public void Compute( View view ) {

        EditText editTextEasting1 = (EditText) findViewById(R.id.editTextEasting1);
        EditText editTextNorthing1 = (EditText) findViewById(R.id.editTextNorthing1);
        EditText editTextHeight1 = (EditText) findViewById(R.id.editTextHeight1);

        EditText editTextEasting2 = (EditText) findViewById(R.id.editTextEasting2);
        EditText editTextNorthing2 = (EditText) findViewById(R.id.editTextNorthing2);
        EditText editTextHeight2 = (EditText) findViewById(R.id.editTextHeight2);

        EditText editTextDistance = (EditText) findViewById(R.id.editTextDistance);
        EditText editTextBearingDeg = (EditText) findViewById(R.id.editTextBearingDeg);
        EditText editTextBearingMin = (EditText) findViewById(R.id.editTextBearingMin);
        EditText editTextBearingSec = (EditText) findViewById(R.id.editTextBearingSec);

        EditText editTextBearingDegZ = (EditText) findViewById(R.id.editTextBearingDegZ);
        EditText editTextBearingMinZ = (EditText) findViewById(R.id.editTextBearingMinZ);
        EditText editTextBearingSecZ = (EditText) findViewById(R.id.editTextBearingSecZ);

        EditText editTextSlopeDistance = (EditText) findViewById(R.id.editTextSlopeDistance);
        EditText editTextVerticalDistance = (EditText) findViewById(R.id.editTextVerticalDistance);

        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Defaults when unset: 3 decimal places for eastings, northings and distances, 1 for
            // angles, 3 for elevations, and bearing format 1.
            int decPlacesEastnorth = preferences.getInt("EastNorthDecPlaces", 3);
            int decPlacesAngle = preferences.getInt("BearingDecPlaces", 1);
            int decPlacesElevation = preferences.getInt("ElevationDecPlaces", 3);
            int bearingFormat = preferences.getInt("BearingFormat", 1);

            // The same formatter is used for horizontal and slope distance, so both get the
            // easting/northing decimal places.
            DecimalFormat df = Utils.makeDecFormat( 1, decPlacesEastnorth );

            // Height fields are read only in 3D mode, so empty heights do not cause an error in 2D
            // mode.
            double fEasting1 = Utils.MyParseDoubleLocale(editTextEasting1.getText().toString());
            double fNorthing1 = Utils.MyParseDoubleLocale(editTextNorthing1.getText().toString());
            double fEasting2 = Utils.MyParseDoubleLocale(editTextEasting2.getText().toString());
            double fNorthing2 = Utils.MyParseDoubleLocale(editTextNorthing2.getText().toString());


            CheckBox cb = (CheckBox) findViewById(R.id.checkBox3D);

            if( cb.isChecked() ) {
                double fHeight1 = Utils.MyParseDoubleLocale( editTextHeight1.getText().toString() );
                double fHeight2 = Utils.MyParseDoubleLocale( editTextHeight2.getText().toString() );

                CoordXYZ coord1 = new CoordXYZ();
                CoordXYZ coord2 = new CoordXYZ();
                coord1.x = fEasting1;
                coord1.y = fNorthing1;
                coord1.z = fHeight1;
                coord2.x = fEasting2;
                coord2.y = fNorthing2;
                coord2.z = fHeight2;

                // Going by how the result is used, A.x is the horizontal distance, A.y the
                // bearing, B.x the slope distance and B.y the angle shown in the Z fields.
                TwoCoord twoCoords = Utils.CalculateInverse3D( coord1, coord2);
                editTextDistance.setText(df.format(twoCoords.A.x));

                // bearingToStrings splits the angle into three strings for the degree, minute and
                // seconds fields according to bearingFormat.
                ThreeStrings ts = Utils.bearingToStrings( this, bearingFormat, decPlacesAngle, twoCoords.A.y );
                editTextBearingDeg.setText(ts.a);
                editTextBearingMin.setText(ts.b);
                editTextBearingSec.setText(ts.c);

                ThreeStrings ts2 = Utils.bearingToStrings( this, bearingFormat, decPlacesAngle, twoCoords.B.y );
                editTextBearingDegZ.setText( ts2.a );
                editTextBearingMinZ.setText( ts2.b );
                editTextBearingSecZ.setText( ts2.c );

                editTextSlopeDistance.setText(df.format(twoCoords.B.x));
                // Difference is point B minus point A, so it is positive when B is higher; heights
                // 100.0 and 102.5 give 2.500 with 3 places.
                double fElevationDiff = coord2.z - coord1.z;
                editTextVerticalDistance.setText(Utils.makeDecFormat( 1, decPlacesElevation ).format(fElevationDiff));


            } else {

                // Coord takes easting then northing. The result's x is the distance and y the
                // bearing, formatted the same way as in the 3D branch.
                Coord coord1 = new Coord(fEasting1, fNorthing1);
                Coord coord2 = new Coord(fEasting2, fNorthing2);
                Coord crd = Utils.CalculateInverse2D(coord1, coord2);

                //fill edittext fields
                editTextDistance.setText(df.format(crd.x));

                ThreeStrings ts = Utils.bearingToStrings( this, bearingFormat, decPlacesAngle, crd.y );

                editTextBearingDeg.setText(ts.a);
                editTextBearingMin.setText(ts.b);
                editTextBearingSec.setText(ts.c);

            }


        } catch (NumberFormatException nfe) {
            // Raised by any of the parse calls above; the message is the only feedback, and
            // earlier results stay on screen.
            Toast.makeText(this, "Could not read number", Toast.LENGTH_LONG).show();
        }



    }

    /**
     * Builds a popup of point numbers for the current job, reloaded from the database on each tap.
     * Each item ID is the list index, which the listener uses to copy that point's easting,
     * northing and elevation into the point A fields.
     */
    public void PasteCoords1( View view) {

        // Create a PopupMenu, giving it the clicked view for an anchor
        PopupMenu popup = new PopupMenu(this, view);

        final List<SurveyPoint> points = db.getAllPointsForJob(mJobID);
        for (int i = 0; i < points.size(); i++) {
            popup.getMenu().add( Menu.NONE, i, Menu.NONE, Integer.toString(points.get(i).getPointNumber()) );
        }
        popup.show();

        // Set a listener so we are notified if a menu item is clicked
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The item ID is the index into points assigned when the menu was built, not the
                // point number.
                int id = item.getItemId();
                ((EditText) findViewById(R.id.editTextEasting1)).setText(Double.toString(points.get(id).getEasting()));
                ((EditText) findViewById(R.id.editTextNorthing1)).setText(Double.toString(points.get(id).getNorthing()));
                ((EditText) findViewById(R.id.editTextHeight1)).setText(Double.toString(points.get(id).getElevation()));

                return true;

            }
        });

        // Showing the popup menu
        popup.show();

    }

    /**
     * Same as PasteCoords1 but fills the point B fields.
     */
    public void PasteCoords2( View view) {

        // Create a PopupMenu, giving it the clicked view for an anchor
        PopupMenu popup = new PopupMenu(this, view);

        final List<SurveyPoint> points = db.getAllPointsForJob(mJobID);
        for (int i = 0; i < points.size(); i++) {
            popup.getMenu().add( Menu.NONE, i, Menu.NONE, Integer.toString(points.get(i).getPointNumber()) );
        }
        popup.show();

        // Set a listener so we are notified if a menu item is clicked
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                ((EditText) findViewById(R.id.editTextEasting2)).setText(Double.toString(points.get(id).getEasting()));
                ((EditText) findViewById(R.id.editTextNorthing2)).setText(Double.toString(points.get(id).getNorthing()));
                ((EditText) findViewById(R.id.editTextHeight2)).setText(Double.toString(points.get(id).getElevation()));

                return true;

            }
        });

        // Showing the popup menu
        popup.show();

    }

    /**
     * Puts text on the clipboard through android.text.ClipboardManager and shows the copied text
     * in a toast.
     */
    public void CopyToClipboard( View view, String text ) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setText(text);


        Toast.makeText(view.getContext(), "\""+text+"\" copied to clipboard", Toast.LENGTH_LONG).show();
    }

    /**
     * Copies the texts currently shown, not freshly computed values, so copying before Compute
     * copies whatever the fields hold. Format 0 with fields 45, 30, 15.0 and distance 123.456
     * gives 45° 30' 15.0", 123.456, and any other format gives the seconds field, a comma and the
     * distance, such as 45.3015, 123.456.
     */
    public void CopyDistBearing( View view ) {
        EditText editTextDistance = (EditText) findViewById(R.id.editTextDistance);
        EditText editTextBearingDeg = (EditText) findViewById(R.id.editTextBearingDeg);
        EditText editTextBearingMin = (EditText) findViewById(R.id.editTextBearingMin);
        EditText editTextBearingSec = (EditText) findViewById(R.id.editTextBearingSec);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext() );
        int bearingFormat = preferences.getInt("BearingFormat", 1);

        if( bearingFormat == 0 ) {
            CopyToClipboard(view, editTextBearingDeg.getText().toString() + "° " + editTextBearingMin.getText().toString() + "' " + editTextBearingSec.getText().toString() + "\", " + editTextDistance.getText().toString());
        } else {
            CopyToClipboard(view, editTextBearingSec.getText().toString() + ", " + editTextDistance.getText().toString());
        }
    }
}
