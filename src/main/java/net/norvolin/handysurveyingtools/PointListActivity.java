/*
 * Shows the survey points of one job as a list of rows, each a checkbox beside a text line, and
 * lets the user add, edit and delete them. The job comes from the CurrentJobID preference, or from
 * the first job the database returns when none is saved. ShowPointList rebuilds the whole screen
 * from the database after every change. Tapping a row stores its point id under CurrentPointID and
 * then calls onEdit, and a long tap does the same and then calls onDelete; both read that id back
 * from preferences, so the write must come first. Edits and deletions can pass the change on to
 * derived points through Utils.UpdateAllDerivedPoints, writing each returned point back before the
 * list is rebuilt.
 */
package net.norvolin.handysurveyingtools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The database helper and job id are set in onCreate. The two row lists are replaced on every
 * rebuild, so the menu actions and row listeners always act on the rows currently on screen.
 */
public class PointListActivity extends AppCompatActivity {

    // ---------------------------------------------------------------------------
    // Member variables.
    MySQLiteHelper db = null;
    /**
     * Row text views in the order the points were listed, rebuilt by ShowPointList.
     */
    ArrayList<View> m_ListControls;
    /**
     * Row checkboxes in the same order. Each checkbox's view id is set to its point's database id,
     * and DeleteSelectedPoints reads that id back to know which point to delete.
     */
    ArrayList<CheckBox> m_ListCheckboxes;
    int m_nCurrentPoint;
    /**
     * Job whose points are listed and added. It stays -1 when no job is saved and the database has
     * no jobs, and every point query then runs with -1.
     */
    public int mJobID = -1;

    // ---------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must run before setContentView, which ShowPointList calls at the end of onCreate.
        super.onCreate(savedInstanceState);

        // Created before any list or dialog code runs, since ShowPointList and every dialog
        // callback reads and writes through it.
        db = new MySQLiteHelper(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The preference is stored as a long and narrowed to int here. A missing key gives the -1
        // default.
        mJobID = (int) prefs.getLong("CurrentJobID", -1);
        // Fallback when no job is saved: use the first job getAllJobs returns. If that list is
        // empty, mJobID stays -1.
        if (mJobID == -1) {
            List<Job> jobs = db.getAllJobs();
            if (jobs.size() > 0) {
                mJobID = jobs.get(0).getJobID();
            }
        }

        // Builds the view tree and the rows for the resolved job.
        ShowPointList();
    }

    // ----------------------------------------------------------------------------------
    // Create the menu.

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Item ids 1, 2 and 3 are matched by the switch in onOptionsItemSelected, so both places
        // must change together.
        super.onCreateOptionsMenu(menu);

        // Opens the point entry dialog.
        menu.add(0, 1, 0, "Add point");
        // Deletes the points whose row checkboxes are ticked.
        menu.add(0, 2, 0, "Delete selected points");

        // Deletes every point of the current job after confirmation.
        menu.add(0, 3, 0, "Delete all points");

        return true;
    }

    // ---------------------------------------------------------------------------
    // Menu option selected.

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Dispatches on the item ids given in onCreateOptionsMenu. Any other id does nothing but
        // still returns true.
        switch (item.getItemId()) {
            case 1:
                AddPoint();
                break;
            case 2:
                DeleteSelectedPoints();
                break;
            case 3:
                DeleteAllPoints();
                break;
        }

        // Reports the event as handled for every item, including unknown ids.
        return true;
    }

    // --------------------------------------------------------------------------------
    // Add a point.

    public void AddPoint() {

        // Kept so the anonymous click listener can reach the activity, since this inside the
        // listener means the listener.
        Activity act = this;

        // Get preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Picks which of two dialog layouts is used, so coordinates are entered in the order the
        // user prefers. It defaults to easting first.
        boolean bNorthingsFirst = prefs.getBoolean("NorthingsBeforeEastings", false);

        // Initialize the layout inflater.
        LayoutInflater li = LayoutInflater.from(this);

        View v;

        // Inflate the enter_point_ne or enter_point_en view/layout.
        if (bNorthingsFirst) {
            // Whichever layout is inflated, the lookups below use the same ids, so both layouts
            // must define them.
            v = li.inflate(R.layout.enter_point_ne, null);
        } else {
            v = li.inflate(R.layout.enter_point_en, null);
        }

        // Initialise the controls;
        final EditText eName = (EditText) v.findViewById(R.id.editTextName);
        final EditText eEasting = (EditText) v.findViewById(R.id.editTextEasting);
        final EditText eNorthing = (EditText) v.findViewById(R.id.editTextNorthing);
        final EditText eElevation = (EditText) v.findViewById(R.id.editTextElevation);
        final EditText eDescription = (EditText) v.findViewById(R.id.editTextDescription);

        // Set some defaults for the controls.
        eName.setText(Integer.toString(db.getNextDefaultPointNumberForJob(mJobID)));
        // The name field is pre-filled with the next default point number for the job, and
        // elevation defaults to 0, so OK works without typing an elevation.
        eElevation.setText("0");

        // Set up alert dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // The dialog shows the inflated layout. Only the OK button does any work, and Cancel just
        // closes the dialog.
        alertDialogBuilder
                .setTitle("Enter point name and coordinates")
                .setView(v)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Integer.parseInt throws NumberFormatException for an empty or
                        // non-integer name, and the catch below turns that into a toast. Nothing
                        // is written in that case.
                        try {
                            // Get the point values from the controls in the dialog.
                            int nPointNumber = Integer.parseInt(eName.getText().toString());
                            // Coordinates and elevation go through the locale-aware parser in
                            // Utils, whose NumberFormatException is handled by the same catch.
                            double dEasting = Utils.MyParseDoubleLocale(eEasting.getText().toString());
                            double dNorthing = Utils.MyParseDoubleLocale(eNorthing.getText().toString());
                            double dElevation = Utils.MyParseDoubleLocale(eElevation.getText().toString());

                            // Check the point number has not already been used.
                            if (Utils.pointAlreadyExists(db, mJobID, nPointNumber)) {
                                // Display warning that the point already exists.
                                AlertDialog ad = new AlertDialog.Builder(act)
                                        .setTitle("Point number " + Integer.toString(nPointNumber) + " already exists!")
                                        .setPositiveButton("OK", null)
                                        .show();
                            } else {
                                // Create a SurveyPoint object with the input values.
                                SurveyPoint point = new SurveyPoint();
                                // The new point is tied to the current job and given the source
                                // tag ENT. onEdit tests the tag against DER to decide where
                                // derived-point updates start.
                                point.setJobID(mJobID);
                                point.setPointNumber(nPointNumber);
                                point.setSource("ENT");
                                point.setEasting(dEasting);
                                point.setNorthing(dNorthing);
                                point.setElevation(dElevation);
                                // The description is stored as typed and may be empty.
                                point.setDescription(eDescription.getText().toString());

                                // Add the point to the db.
                                db.addPoint(point);

                                // Refresh the point list view.
                                ShowPointList();
                            }
                        } catch (NumberFormatException exception) {
                            // The dialog has already closed at this point, so the typed values are
                            // lost and the user must open Add point again.
                            Toast toast = Toast.makeText(act, "Invalid number", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                })
                .setNegativeButton("Cancel", null);

        // Create the dialog and show it.
        AlertDialog ad = alertDialogBuilder.create();
        // Returns at once; the point is added later, in the OK callback.
        ad.show();
    }

    // --------------------------------------------------------------------------------
    // Delete selected points.

    public void DeleteSelectedPoints() {

        // Get preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Read once when the confirmation is built and captured as final by the listener, so a
        // change to the preference while the dialog is open has no effect.
        final boolean bUpdateDerivedPoints = prefs.getBoolean("UpdateDerivedPoints", true);

        // Deletion happens only if the user answers Yes.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setTitle("Delete selected points ?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Loop through all the checkboxes, and delete the ones that are checked.
                        for (int i = 0; i < m_ListCheckboxes.size(); i++) {
                            // Each checkbox's view id holds its point's database id, set in
                            // ShowPointList.
                            CheckBox cb = m_ListCheckboxes.get(i);
                            if (cb.isChecked()) {
                                // Widened to long to match getPoint and deletePoint.
                                long nPointToDeleteID = cb.getId();
                                // For each ticked point, the whole job list and the point itself
                                // are reloaded. Derived points are therefore worked out against
                                // the database as it stands after earlier deletions in this same
                                // loop.
                                if (bUpdateDerivedPoints) {
                                    List<SurveyPoint> points = db.getAllPointsForJob(mJobID);
                                    SurveyPoint pointToDelete = db.getPoint(nPointToDeleteID);
                                    // Called with the same true flag as onDelete. Each point in
                                    // the returned list is written back before the deletion.
                                    List<SurveyPoint> derivedPoints = Utils.UpdateAllDerivedPoints(pointToDelete, true, points);
                                    for (int j = 0; j < derivedPoints.size(); j++) {
                                        db.updatePoint(derivedPoints.get(j));
                                    }
                                }
                                // Runs after the derived-point step, because getPoint above must
                                // still find this id in the database.
                                db.deletePoint(nPointToDeleteID);
                            }
                        }

                        // Refresh the point list.
                        ShowPointList();
                    }
                })
                .setNegativeButton("No", null);

        // Show the alert.
        AlertDialog ad = alertDialogBuilder.create();
        // Returns at once; the deletion happens in the Yes callback.
        ad.show();
    }

    // --------------------------------------------------------------------------------
    // Delete all points.

    public void DeleteAllPoints() {

        // Unlike the single and selected deletions, this path never updates derived points.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setTitle("Delete all points for this job ?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Removes every point of mJobID in one call, whatever the checkboxes show.
                        db.deleteAllPointsForJob(mJobID);

                        // Refresh the point list.
                        ShowPointList();
                    }
                })
                .setNegativeButton("No", null);

        // Show the alert.
        AlertDialog ad = alertDialogBuilder.create();
        // Returns at once; the rows are rebuilt only after Yes.
        ad.show();
    }


    // --------------------------------------------------------------------------------
    // Refresh the screen.

    public void ShowPointList() {

        // Captured for the row listeners, which use it to reach shared preferences.
        final Activity act = this;
        // Replacing the content view discards all earlier rows and their listeners, which is why
        // the row lists are recreated right below.
        setContentView(R.layout.activity_point_list);

        // Initialise the list arrays.
        m_ListControls = new ArrayList<View>();
        m_ListControls.clear();
        m_ListCheckboxes = new ArrayList<CheckBox>();
        m_ListCheckboxes.clear();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Dark mode gives a black background with white text; otherwise the background is white
        // and the text black.
        boolean bDarkMode = prefs.getBoolean("DarkMode", false);
        // Both flags default to off, which leaves each row as just number and coordinates.
        final boolean bShowElevations = prefs.getBoolean("ShowElevationsOnPointList", false);
        final boolean bShowDescriptions = prefs.getBoolean("ShowDescriptionsOnPointList", false);

        int backgroundColour;
        // Opaque ARGB colours: 0xff000000 is black and 0xffffffff is white.
        if (bDarkMode)
            backgroundColour = 0xff000000;
        else
            backgroundColour = 0xffffffff;

        ViewGroup activity_point_list = (ViewGroup) this.findViewById(R.id.pointListActivity);
        // The background is coloured only if the root view is found.
        if (activity_point_list != null) {
            activity_point_list.setBackgroundColor(backgroundColour);
        }

        // Get list of points
        final List<SurveyPoint> points = db.getAllPointsForJob(mJobID);

        // If the query gives null, only the title is set and no rows are built.
        if (points != null) {

            // Get number of points.
            int numberOfPoints = points.size();

            // Create heading for view.
            if (numberOfPoints > 0) {
                // For example, 12 points give the title "Points List: 12 points", while zero
                // points give just "Points List".
                setTitle("Points List: " + Integer.toString(numberOfPoints) + " points");
            } else {
                setTitle("Points List");
            }

            boolean bNorthingsFirst = prefs.getBoolean("NorthingsBeforeEastings", false);
            // Decimal places for coordinates and elevation both default to 3. Each count is turned
            // into a DecimalFormat by Utils.makeDecFormat.
            int nEastNorthDecPlaces = prefs.getInt("EastNorthDecPlaces", 3);
            DecimalFormat eastNorthDecFormat = Utils.makeDecFormat(1, nEastNorthDecPlaces);
            int nElevationDecPlaces = prefs.getInt("ElevationDecPlaces", 3);
            DecimalFormat elevationDecFormat = Utils.makeDecFormat(1, nElevationDecPlaces);

            // Initialise the list of point numbers, eastings and northings.
            String[] textEntries = new String[points.size()];
            // Create listview data.
            for (int i = 0; i < points.size(); i++) {
                // Each row reads number, colon, then the two coordinates in the preferred order.
                // Elevation and description are appended when enabled, for example "12: E, N, Z,
                // kerb".
                String text = Integer.toString(points.get(i).getPointNumber()) + ": ";
                if (bNorthingsFirst) {
                    text += eastNorthDecFormat.format(points.get(i).getNorthing()) + ", " + eastNorthDecFormat.format(points.get(i).getEasting());
                } else {
                    text += eastNorthDecFormat.format(points.get(i).getEasting()) + ", " + eastNorthDecFormat.format(points.get(i).getNorthing());
                }
                if (bShowElevations) {
                    text += ", " + elevationDecFormat.format(points.get(i).getElevation());
                }
                if (bShowDescriptions) {
                    String description = points.get(i).getDescription();
                    // An empty description adds nothing, so no trailing comma appears.
                    if (description.length() > 0) {
                        text += ", " + description;
                    }
                }
                // textEntries[i] matches points.get(i), and the row listeners depend on that index
                // match.
                textEntries[i] = text;
            }

            // Get a linear layout view to put the controls into.
            LinearLayout myLinearLayout = (LinearLayout) findViewById(R.id.VerticalLinearLayout);

            // if the LinearLayout is valid.
            if (myLinearLayout != null) {

                // The inner layout is coloured as well as the root, so the whole list area follows
                // the mode.
                myLinearLayout.setBackgroundColor(backgroundColour);

                // Supplies the row background drawable inside the loop.
                final Resources res = getResources();

                // Create view controls from the list of eastings and northings.

                for (int i = 0; i < textEntries.length; i++) {

                    // Create a spacing view to display to the left of the checkboxes.
                    final View vSpacerLeft = new View(this.getApplicationContext());
                    vSpacerLeft.setBackgroundColor(backgroundColour);
                    vSpacerLeft.setLayoutParams(new ViewGroup.LayoutParams(9, LinearLayout.LayoutParams.MATCH_PARENT));

                    // Create a spacing view to display to the right of the checkboxes.
                    final View vSpacerRight = new View(this.getApplicationContext());
                    vSpacerRight.setBackgroundColor(backgroundColour);
                    vSpacerRight.setLayoutParams(new ViewGroup.LayoutParams(9, LinearLayout.LayoutParams.MATCH_PARENT));

                    // Create a horizontal layout holding the checkbox and the entry text.
                    LinearLayout horizontalLayout = new LinearLayout(this.getApplicationContext());
                    // Lays out the checkbox and text side by side, centred vertically, with
                    // padding in pixels.
                    horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                    horizontalLayout.setGravity(Gravity.CENTER_VERTICAL);
                    horizontalLayout.setPadding(5, 7, 5, 7);

                    final TextView textview = new TextView(this.getApplicationContext());

                    textview.setText(textEntries[i]);
                    // The id is the row index plus one, and both listeners subtract one to get the
                    // index back. For example, the third row has id 3 and maps to points.get(2).
                    textview.setId(i + 1);

                    if (bDarkMode) {
                        textview.setTextColor(0xffffffff);
                    } else {
                        textview.setTextColor(0xff000000);
                    }

                    // The text takes the rest of the row width after the checkbox.
                    textview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    textview.setTypeface(null, Typeface.BOLD);
                    // Scaled-pixel size, so the text follows the user's font scale.
                    textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    // The same drawable serves as the background of every row text.
                    textview.setBackgroundDrawable(res.getDrawable(R.drawable.select));

                    // Set a callback routine for when the item is clicked.
                    textview.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            // Uses the points list captured from this rebuild, so the index is
                            // valid only while this rebuild's rows are shown.
                            SurveyPoint point = points.get(v.getId() - 1);

                            // Save the current point ID in shared preferences.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act.getApplicationContext());
                            SharedPreferences.Editor editor = prefs.edit();

                            // Stored before onEdit is called, because onEdit reads the point from
                            // this preference rather than from an argument.
                            editor.putLong("CurrentPointID", point.getPointID());
                            editor.commit();

                            // Opens the edit dialog for the point just stored.
                            onEdit(v);
                        }
                    });

                    // Set a callback routine for when the item is long-clicked.
                    textview.setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View v) {

                            // Same index lookup as the tap listener.
                            SurveyPoint point = points.get(v.getId() - 1);

                            // Save the current point ID in shared preferences.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act.getApplicationContext());
                            SharedPreferences.Editor editor = prefs.edit();

                            // onDelete also reads its target from this preference, so this write
                            // must come first.
                            editor.putLong("CurrentPointID", point.getPointID());
                            editor.commit();

                            // Opens the delete confirmation for the point just stored.
                            onDelete(v);

                            // Returning true consumes the long press, so the tap listener does not
                            // also fire.
                            return true;
                        }
                    });

                    // Each checkbox starts unticked, so a rebuild clears any earlier selection.
                    CheckBox checkbox = new CheckBox(this.getApplicationContext());
                    checkbox.setChecked(false);
                    // Stores the point's database id, not the row index, as the view id.
                    // DeleteSelectedPoints reads it back as the id to delete.
                    checkbox.setId(points.get(i).getPointID());
                    checkbox.setPadding(0, 5, 5, 5);
                    checkbox.setGravity(Gravity.CENTER_VERTICAL);
                    if (bDarkMode) {
                        // Gives the checkbox a dark backdrop in dark mode only. In light mode it
                        // keeps its default background.
                        checkbox.setBackgroundColor(Color.parseColor("#303030"));
                    }

                    // Create a line view to display below each entry in the list.
                    View v = new View(this.getApplicationContext());
                    // Each row is followed by a light grey line one pixel high, the full width of
                    // the list.
                    v.setBackgroundColor(Color.rgb(224, 224, 224));
                    v.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

                    // Add the checkbox to the left of each entry in the list.
                    horizontalLayout.addView(checkbox);

                    // Add the text view to the right of the checkbox.
                    horizontalLayout.addView(textview);

                    // Add the layout to the linear layout.
                    myLinearLayout.addView(horizontalLayout);

                    // Add the line view to display below each entry in the list.
                    myLinearLayout.addView(v);

                    // Add the textview and checkbox object to the list arrays.
                    m_ListControls.add(textview);
                    // Kept in the same order as the rows, alongside m_ListControls.
                    m_ListCheckboxes.add(checkbox);
                }
            } else {// display error.
                // Without the inner layout no rows are shown, though the title still shows the
                // point count.
                Toast.makeText(getApplicationContext(), "Could not get linear layout", Toast.LENGTH_LONG).show();
            }
        } else {
            // Reached only when the point query returns null.
            setTitle("Points List");
        }
    }

    // -------------------------------------------------------------------
    // Called when editing a point from the list.

    public void onEdit(View v) {

        // Get the preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Bearing format defaults to 1 and bearing decimals to 1. Coordinate decimals default to 3
        // and are used here only to format the distance.
        boolean bUpdateDerivedPoints = prefs.getBoolean("UpdateDerivedPoints", true);
        boolean bNorthingsFirst = prefs.getBoolean("NorthingsBeforeEastings", false);
        int nEastNorthDecPlaces = prefs.getInt("EastNorthDecPlaces", 3);
        int nBearingDecPlaces = prefs.getInt("BearingDecPlaces", 1);
        int nBearingFormat = prefs.getInt("BearingFormat", 1);

        // Formats the distance shown for a point that has a source point.
        final DecimalFormat decFormat = Utils.makeDecFormat(1, nEastNorthDecPlaces);

        final EditText editTextEasting1 = (EditText) findViewById(R.id.editTextEasting1);
        final EditText editTextNorthing1 = (EditText) findViewById(R.id.editTextNorthing1);

        // Initialize the layout inflater.
        LayoutInflater li = LayoutInflater.from(this);

        View dialogView;

        // Inflate the enter_point_ne or enter_point_en view/layout.
        if (bNorthingsFirst) {
            // Uses the same layout choice and shared ids as AddPoint.
            dialogView = li.inflate(R.layout.enter_point_ne, null);
        } else {
            dialogView = li.inflate(R.layout.enter_point_en, null);
        }

        // Initialise the controls in the dialog.
        final EditText eName = (EditText) dialogView.findViewById(R.id.editTextName);
        final EditText eEasting = (EditText) dialogView.findViewById(R.id.editTextEasting);
        final EditText eNorthing = (EditText) dialogView.findViewById(R.id.editTextNorthing);
        final EditText eElevation = (EditText) dialogView.findViewById(R.id.editTextElevation);
        final EditText eDescription = (EditText) dialogView.findViewById(R.id.editTextDescription);

        // The source, bearing and distance controls are made visible below only when the point has
        // a source point that can be found.
        final TextView textViewSourcePoint = (TextView) dialogView.findViewById(R.id.textViewSourcePoint);
        final EditText editTextSourcePoint = (EditText) dialogView.findViewById(R.id.editTextSourcePoint);
        final TextView textViewBearing = (TextView) dialogView.findViewById(R.id.textViewBearing);
        final EditText editTextBearing = (EditText) dialogView.findViewById(R.id.editTextBearing);
        final TextView textViewDistance = (TextView) dialogView.findViewById(R.id.textViewDistance);
        final EditText editTextDistance = (EditText) dialogView.findViewById(R.id.editTextDistance);

        // Get the current point
        long nCurrentPointID = prefs.getLong("CurrentPointID", 0);

        // The id comes from the CurrentPointID preference, with 0 when the key is missing. An
        // unknown id stops with a toast and no dialog.
        SurveyPoint point = db.getPoint(nCurrentPointID);
        if (point == null) {
            Toast.makeText(this, "Could not find point", Toast.LENGTH_LONG).show();
            return;
        }

        // Bearing and distance default to "0", so parsing them on OK succeeds for points without a
        // source point.
        editTextBearing.setText("0");
        editTextDistance.setText("0");

        // A source id of zero or more marks a point with a source point. Easting and northing are
        // then disabled, and the source number, bearing and distance are shown.
        if (point.getSourcePointID() >= 0) {
            SurveyPoint pointSource = db.getPoint(point.getSourcePointID());
            if (pointSource != null) {
                eEasting.setEnabled(false);
                eNorthing.setEnabled(false);

                textViewSourcePoint.setVisibility(View.VISIBLE);
                editTextSourcePoint.setVisibility(View.VISIBLE);
                textViewBearing.setVisibility(View.VISIBLE);
                editTextBearing.setVisibility(View.VISIBLE);
                textViewDistance.setVisibility(View.VISIBLE);
                editTextDistance.setVisibility(View.VISIBLE);

                // bearingToStrings returns three parts. Format 0 joins a, b and c with spaces,
                // while every other format shows only c, and readBearing on OK parses the field
                // with the same format.
                ThreeStrings ts = Utils.bearingToStrings(this, nBearingFormat, nBearingDecPlaces, point.getBearing());

                editTextSourcePoint.setText(Integer.toString(pointSource.getPointNumber()));

                String sBearingText = "";
                if (nBearingFormat == 0) {
                    sBearingText = ts.a + " " + ts.b + " " + ts.c;
                } else {
                    sBearingText = ts.c;
                }
                editTextBearing.setText(sBearingText);
                // The stored distance is shown with the coordinate decimal places.
                editTextDistance.setText(decFormat.format(point.getDistance()));

            }
        }

        // The original number is kept to find the point again on OK and to skip the duplicate
        // check when the number is unchanged.
        final int nOriginalNumber = point.getPointNumber();
        eName.setText(Integer.toString(nOriginalNumber));
        // Double.toString is not locale-aware and gives full precision, for example 1234.5 becomes
        // "1234.5". MyParseDoubleLocale reads it back on OK.
        eEasting.setText(Double.toString(point.getEasting()));
        eNorthing.setText(Double.toString(point.getNorthing()));
        eElevation.setText(Double.toString(point.getElevation()));
        eDescription.setText(point.getDescription());

        final Activity act = this;
        // Final copies so the anonymous OK listener can capture them.
        final boolean bUpdateDerivedPoints2 = bUpdateDerivedPoints;
        final int nBearingFormat2 = nBearingFormat;

        // Set up alert dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setTitle("Edit point")
                .setView(dialogView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Get the values from the controls in the dialog.
                            int nPointNumber = Integer.parseInt(eName.getText().toString());
                            double dEasting = Utils.MyParseDoubleLocale(eEasting.getText().toString());
                            double dNorthing = Utils.MyParseDoubleLocale(eNorthing.getText().toString());
                            double dElevation = Utils.MyParseDoubleLocale(eElevation.getText().toString());
                            // Bearing and distance are read even for points without a source,
                            // where they hold the "0" defaults.
                            double dBearing = Utils.readBearing(act, nBearingFormat2, editTextBearing.getText().toString());
                            double dDistance = Utils.MyParseDoubleLocale(editTextDistance.getText().toString());

                            // Check the point number has not already been used.
                            if ((nOriginalNumber != nPointNumber) && Utils.pointAlreadyExists(db, mJobID, nPointNumber)) {
                                // Display warning that the point already exists.
                                AlertDialog ad = new AlertDialog.Builder(act)
                                        .setTitle("Point number " + Integer.toString(nPointNumber) + " already exists!")
                                        .setPositiveButton("OK", null)
                                        .show();
                            } else {

                                // Looked up again by the original number, so the point as it
                                // stands in the database is the one updated.
                                SurveyPoint point = db.getPointByNumber(mJobID, nOriginalNumber);

                                if (point != null) {
                                    // Update the point properties.
                                    point.setPointNumber(nPointNumber);
                                    point.setEasting(dEasting);
                                    point.setNorthing(dNorthing);
                                    point.setElevation(dElevation);
                                    point.setDistance(dDistance);
                                    point.setBearing(dBearing);
                                    point.setDescription(eDescription.getText().toString());
                                    // The edited point is written before derived points are
                                    // recalculated, so the job list loaded below already holds the
                                    // new values.
                                    db.updatePoint(point);

                                    SurveyPoint updatedPoint;

                                    // For a point tagged DER, updates start from its source point;
                                    // for any other point they start from the point just edited.
                                    if (point.getSource().compareTo("DER") == 0) {

                                        updatedPoint = db.getPoint(point.getSourcePointID());

                                    } else {
                                        updatedPoint = point;
                                    }
                                    if (bUpdateDerivedPoints2) {

                                        // Update all derived points.
                                        List<SurveyPoint> points2 = db.getAllPointsForJob(mJobID);
                                        // Passes false here, where the deletion paths pass true.
                                        // Each point in the returned list is written back to the
                                        // database.
                                        List<SurveyPoint> derivedPoints = Utils.UpdateAllDerivedPoints(updatedPoint, false, points2);
                                        for (int i = 0; i < derivedPoints.size(); i++) {
                                            db.updatePoint(derivedPoints.get(i));
                                        }
                                        // The toast names the new point number after any
                                        // renumbering.
                                        Toast.makeText(act, "Point " + Integer.toString(point.getPointNumber()) + " and any derived points updated.", Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(act, "Point " + Integer.toString(point.getPointNumber()) + " updated.", Toast.LENGTH_LONG).show();
                                    }
                                    // Refresh the point list view.
                                    ShowPointList();
                                } else {
                                    // Shown when no point of the job has the original number any
                                    // more.
                                    Toast.makeText(act, "Could not find point", Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NumberFormatException exception) {
                            // Any field that fails to parse cancels the whole edit, and the dialog
                            // is already closed.
                            Toast toast = Toast.makeText(act, "Invalid number", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                })
                .setNegativeButton("Cancel", null);

        // Show dialog
        AlertDialog ad = alertDialogBuilder.create();
        ad.show();
    }

    // -------------------------------------------------------------------
    // Called when deleting a point from the list.

    public void onDelete(View v) {

        // Get preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Captured as final when the dialog is built, as in DeleteSelectedPoints.
        final boolean bUpdateDerivedPoints = prefs.getBoolean("UpdateDerivedPoints", true);

        // Get current point ID.
        final long nPointToDeleteID = prefs.getLong("CurrentPointID", 0);

        // The point is loaded before asking, so the title can show its number. A missing point
        // ends with a toast and no dialog.
        final SurveyPoint pointToDelete = db.getPoint(nPointToDeleteID);
        if (pointToDelete == null) {
            Toast.makeText(this, "Could not find point", Toast.LENGTH_LONG).show();
            return;
        }

        // Show an 'areyousure' dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setTitle("Delete Point " + Integer.toString(pointToDelete.getPointNumber()) + " ?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Delete the point.
                        if (bUpdateDerivedPoints) {

                            // Derived points are worked out from the full job list while the point
                            // still exists, and each one is written back.
                            List<SurveyPoint> points = db.getAllPointsForJob(mJobID);
                            List<SurveyPoint> derivedPoints = Utils.UpdateAllDerivedPoints(pointToDelete, true, points);
                            // Update all derived points.
                            for (int i = 0; i < derivedPoints.size(); i++) {
                                db.updatePoint(derivedPoints.get(i));
                            }
                        }
                        // Deleted only after the derived-point step, which still needs the point.
                        db.deletePoint(nPointToDeleteID);

                        // Refresh the point list view.
                        ShowPointList();
                    }
                })
                .setNegativeButton("No", null);

        // Show dialog
        AlertDialog ad = alertDialogBuilder.create();
        // Returns at once; deletion and the list rebuild happen only after Yes.
        ad.show();
    }
}
