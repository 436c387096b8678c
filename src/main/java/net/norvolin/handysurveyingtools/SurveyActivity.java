/*
 * Drives a traverse survey screen for one job. The user picks a station point from a spinner and
 * enters a bearing and distance; the bearing can also be an angle right from a back sight or a
 * quadrant bearing. Compute then works out target coordinates in 2D or 3D and opens a dialog that
 * stores the target as a derived point linked to its station. PopulatePointSpinner rebuilds both
 * point pickers from the database after each add, edit or delete, and its listener saves the
 * chosen point as the CurrentPointID preference, which onEdit and onDelete read back. onNext moves
 * the station to the stored point nearest the computed target, so the next leg starts there. Menu
 * actions compute area and perimeter, report the last-to-first misclosure, apply a Bowditch
 * adjustment to the job's points, plot, or delete all points, with row visibility and number
 * formats taken from the default shared preferences.
 */
package net.norvolin.handysurveyingtools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.List;

/**
 * The fields below are shared by the button handlers, spinner listeners and dialog callbacks,
 * which all run on the UI thread, so no locking is involved.
 */
public class SurveyActivity extends AppCompatActivity
{
	/**
	 * The job whose points are shown. It is -1 until onCreate reads CurrentJobID, and it stays -1
	 * if neither that preference nor any stored job supplies one.
	 */
	public int mJobID = -1;
	/**
	 * Database ID of the station (point A). Compute starts from it and new targets record it as
	 * their source. It is set by the point spinner's listener and, during PopulatePointSpinner, by
	 * a matching requested row.
	 */
	public int mPointID = -1;
	/**
	 * Database ID picked in the back sight spinner. Compute reads it only when the back sight box
	 * is checked, and a value below zero skips the back sight bearing.
	 */
	public int mBackSightPointID = -1;
	/**
	 * Quadrant index from 0 to 3, in the NE, SE, SW, NW order of the quadrant spinner rows.
	 * Compute maps it to a whole circle bearing.
	 */
	public int mQuadrant = 0;
	/**
	 * Mirrors the quadrant bearings check box. It starts false, so the quadrant spinner stays
	 * hidden until that box is ticked.
	 */
	public boolean mbQuadrantBearings = false;
	// The observation the last Compute used: whole circle bearing, slope (or 2D) distance, zenith
	// angle and heights. onAddTarget stores it with the target.
	double mBearing, mDistance, mZenithAngle, mInstrumentHeight, mTargetHeight;
	/**
	 * Created in onCreate before any handler can run. Every read and write of points in this class
	 * goes through this helper.
	 */
	MySQLiteHelper db = null;

	/**
	 * Rebuilds both point spinners from the job's points, in the order the database returns them,
	 * and selects a station. nFinalSetPointID names the row to select; when it is negative or
	 * matches no point, the last point is selected. bClearOutputCoords decides whether the target
	 * E/N/H fields are emptied, both when the job has no points and when a requested point is
	 * shown. Called after every change to the job's points.
	 */
	public void PopulatePointSpinner(final long nFinalSetPointID, boolean bClearOutputCoords )
    {
        final List<SurveyPoint> allPoints = db.getAllPointsForJob(mJobID);
        int nCount = allPoints.size();

        // With no points nothing gets selected, so the listener that fills the station fields
        // never runs; those fields are emptied here instead.
        if (nCount == 0)
        {
	        setTitle("Survey");

	        // Since no points, clean the fields.

	        EditText ePageEasting = findViewById(R.id.editTextEasting1);
	        EditText ePageNorthing = findViewById(R.id.editTextNorthing1);
	        EditText ePageHeight1 = findViewById(R.id.editTextHeight1);

	        ePageEasting.setText( "" );
	        ePageNorthing.setText( "" );
	        ePageHeight1.setText( "" );

	        if( bClearOutputCoords )
			{
				EditText ePageEasting2 = findViewById(R.id.editTextEasting2);
				EditText ePageNorthing2 = findViewById(R.id.editTextNorthing2);
				EditText ePageHeight2 = findViewById(R.id.editTextHeight2);

				ePageEasting2.setText( "" );
				ePageNorthing2.setText( "" );
				ePageHeight2.setText( "" );
			}

	        EditText ePageDistance = findViewById(R.id.editTextDistance);
	        EditText ePageBearingDeg = findViewById(R.id.editTextBearingDeg);
	        EditText ePageBearingMin = findViewById(R.id.editTextBearingMin);
	        EditText ePageBearingSec = findViewById(R.id.editTextBearingSec);

	        ePageDistance.setText( "" );
	        ePageBearingDeg.setText( "" );
	        ePageBearingMin.setText( "" );
	        ePageBearingSec.setText( "" );
        }
        else
        {
	        // The title carries the point count and is refreshed each time the spinners are
	        // rebuilt.
	        setTitle("Survey: " + Integer.toString(nCount) + " points");
        }

        // Populate the spinner with the list of points that you can pick from.
        // After that bring up the current point and put it on the spinner.

        // Back sight point picker...

        final Spinner spinnerBackSightPoint = (Spinner) this.findViewById(R.id.spinnerBackSightPoint);

        // Back sight rows list the same points as the station spinner. Each row's label is the
        // point number and its value is the database ID.
        final MySpinnerData backSightItems[] = new MySpinnerData[nCount];

        for( int i = 0; i < nCount; i++ )
        {
	        String sPointNumber = Integer.toString(allPoints.get(i).getPointNumber());
	        backSightItems[i] = new MySpinnerData(sPointNumber, allPoints.get(i).getPointID() );
        }

        ArrayAdapter adapter2 = new ArrayAdapter<MySpinnerData>(this, android.R.layout.simple_spinner_item, backSightItems );
        adapter2.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        spinnerBackSightPoint.setAdapter(adapter2);
        adapter2.notifyDataSetChanged();

        spinnerBackSightPoint.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
	    {
		    @Override
		    public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
		    {
			    // position indexes backSightItems directly, because the adapter was built from
			    // that array in the same order.
			    MySpinnerData itemBackSight = backSightItems[position];
			    mBackSightPointID = (int)itemBackSight.value;
		    }

		    @Override
		    public void onNothingSelected( AdapterView<?> parent )
		    {
			    // Left blank
		    }
	    });

		// Defaults the back sight to the first point. The station listener may later move it to
		// the source of a derived station.
		spinnerBackSightPoint.setSelection( 0 );

        // Survey point picker...

		Spinner spinner = (Spinner) this.findViewById(R.id.spinnerPoint);

		final MySpinnerData items[] = new MySpinnerData[nCount];
		// The default selection is the last point, so a rebuild with no requested ID makes the
		// newest point in list order the station. With no points this index is -1.
		int nDefaultIdx = nCount - 1;

		for (int i = 0; i < nCount; i++)
		{
			// A requested ID sets mPointID at once for the matching row. With no request, mPointID
			// is set to the first point here but the last row is selected, so once the spinner
			// reports that row its listener overwrites mPointID with the last point's ID.
			if( nFinalSetPointID >= 0 )
			{
				if( nFinalSetPointID == allPoints.get(i).getPointID() )
				{
					mPointID = allPoints.get(i).getPointID();
					nDefaultIdx = i;
				}
			}
			else
			{
				if( i == 0 )
					mPointID = allPoints.get(i).getPointID();
			}

			String sPointNumber = Integer.toString(allPoints.get(i).getPointNumber());
			items[i] = new MySpinnerData(sPointNumber, allPoints.get(i).getPointID() );
		}

		// Kept so the anonymous listener can reach the activity for its application context and
		// views.
		final SurveyActivity finalAct = this;
		ArrayAdapter adapter = new ArrayAdapter<MySpinnerData>(this, android.R.layout.simple_spinner_item, items );
		adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		spinner.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
				{
					MySpinnerData item = items[position];
					// The selected station is held in mPointID and also saved as CurrentPointID,
					// which onEdit and onDelete read instead of this field.
					mPointID = (int)item.value;

					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( finalAct.getApplicationContext() );

					SharedPreferences.Editor edit = prefs.edit();
					edit.putLong( "CurrentPointID", (long)mPointID );
					edit.commit();

					// Loaded fresh from the database so the station fields show stored
					// coordinates, including height, rather than just the spinner label.
					SurveyPoint pt = db.getPoint(mPointID);

					if( pt != null )
					{
						EditText ePageEasting = findViewById(R.id.editTextEasting1);
						EditText ePageNorthing = findViewById(R.id.editTextNorthing1);
						EditText ePageHeight1 = findViewById(R.id.editTextHeight1);

						ePageEasting.setText(Double.toString(pt.getEasting()));
						ePageNorthing.setText(Double.toString(pt.getNorthing()));
						ePageHeight1.setText(Double.toString(pt.getElevation()));

						// Output fields are cleared only when a specific point was requested. A
						// rebuild with -1, as after a delete, leaves them as they were while
						// points remain.
						if( bClearOutputCoords && nFinalSetPointID >= 0 )
						{
							EditText ePageEasting2 = findViewById(R.id.editTextEasting2);
							EditText ePageNorthing2 = findViewById(R.id.editTextNorthing2);
							EditText ePageHeight2 = findViewById(R.id.editTextHeight2);

							ePageEasting2.setText("");
							ePageNorthing2.setText("");
							ePageHeight2.setText("");
						}

						// For a derived station (source DER with a source ID), the back sight
						// spinner moves to the point it was shot from, so the default back sight
						// becomes the previous station. If that source is not in the list, the
						// back sight is left unchanged.
						if( pt.getSource().compareTo( "DER" ) == 0 && pt.getSourcePointID() >= 0 )
						{
							// Loop through drop down and find the point that this one came off

							int nCount = items.length;
							for( int i = 0; i < nCount; i++ )
							{
								if( (int)items[i].value == pt.getSourcePointID() )
								{
									Spinner spinnerBackSightPoint = (Spinner) finalAct.findViewById(R.id.spinnerBackSightPoint);
									spinnerBackSightPoint.setSelection( i );
									break;
								}
							}
						}
					}
				}

				@Override
				public void onNothingSelected( AdapterView<?> parent )
				{
					// Left blank
				}
			});

		// Selecting the default row makes the listener above load the station fields and save
		// CurrentPointID.
		spinner.setSelection( nDefaultIdx );
    }

	/**
	 * Builds the page from the preferences, opens the database and job, sets up the quadrant
	 * spinner and point pickers, and, when AutoCompute is on, makes focus on Compute or an output
	 * field run Compute. show3D needs the layout already set, and PopulatePointSpinner needs db
	 * and mJobID, which fixes the order of the steps.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState )
    {
		super.onCreate(savedInstanceState);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );

		// The two layouts differ in field order. Both must define every view ID this class looks
		// up.
		if( prefs.getBoolean( "NorthingsBeforeEastings", false ) )
			setContentView(R.layout.activity_survey_ne);
		else
			setContentView(R.layout.activity_survey_en);

		// Just for this activity, add the back sight section of the page to the screen.

		TableRow bsSection = findViewById(R.id.tableRow2a);
		bsSection.setVisibility( View.VISIBLE );

		// Get 3D and HDVD state of survey page.
		// This is the only activity where these are used.

		final boolean bIs3D = prefs.getBoolean( "Survey3D", false );
		final boolean bIsHDVD = prefs.getBoolean( "SurveyHDVD", false );
		CheckBox cb3D = findViewById(R.id.checkBox3D);
		CheckBox cbHDVD = findViewById(R.id.checkBoxHDVD);
		cb3D.setChecked( bIs3D );
		cbHDVD.setChecked( bIsHDVD );
		// Restores row visibility from the saved flags before the user sees the page. on3D and
		// onHDVD keep these flags in step with the boxes afterwards.
		show3D( bIs3D, bIsHDVD );

		// Create database...

        db = new MySQLiteHelper(this);
		// The job chosen elsewhere is read from CurrentJobID. Without one, the first job returned
		// by getAllJobs is used, and with no jobs at all mJobID stays -1.
		mJobID = (int)prefs.getLong( "CurrentJobID", -1 );

		if( mJobID == -1 )
		{
			List<Job> jobs = db.getAllJobs();

			if( jobs.size() > 0 )
				mJobID = jobs.get( 0 ).getJobID();
		}

		// BearingFormat 0 means degrees, minutes and seconds typed into three fields; any other
		// value, with 1 the default, uses only the seconds field. The same format value is passed
		// to stringsToBearing in Compute.
		int nBearingFormat = prefs.getInt( "BearingFormat", 1 );

		if( nBearingFormat != 0 )
		{
			// Hide the degree and minute fields if using other than D/M/S

			EditText ePageBearingDeg = findViewById(R.id.editTextBearingDeg);
			EditText ePageBearingMin = findViewById(R.id.editTextBearingMin);
			EditText ePageBearingDegZ = findViewById(R.id.editTextBearingDegZ);
			EditText ePageBearingMinZ = findViewById(R.id.editTextBearingMinZ);

			// The zenith angle's degree and minute fields are hidden as well, so both angles are
			// typed into their seconds field alone.
			ePageBearingDeg.setVisibility(View.GONE);
			ePageBearingMin.setVisibility(View.GONE);
			ePageBearingDegZ.setVisibility(View.GONE);
			ePageBearingMinZ.setVisibility(View.GONE);

			TextView tvDMS1 = findViewById(R.id.textViewDMS1);
			TextView tvDMS2 = findViewById(R.id.textViewDMS2);

			if( nBearingFormat == 0 )
			{
				tvDMS1.setText("D/M/S");
				tvDMS2.setText("D/M/S");
			}
			else if( nBearingFormat == 1 )
			{
				tvDMS1.setText("DD.MMSS");
				tvDMS2.setText("DD.MMSS");
			}
			else
			{
				tvDMS1.setText("Deg");
				tvDMS2.setText("Deg");
			}
		}

	    final Spinner spinnerQuadrant = (Spinner)this.findViewById(R.id.spinnerQuadrant);

		// mbQuadrantBearings is still false here, so the quadrant spinner always starts hidden.
		spinnerQuadrant.setVisibility( mbQuadrantBearings ? View.VISIBLE : View.GONE );

		// Each row's value is the quadrant index that Compute switches on.
		final MySpinnerData itemsQuadrant[] = new MySpinnerData[4];
		itemsQuadrant[0] = new MySpinnerData( "NE   ", 0 );
		itemsQuadrant[1] = new MySpinnerData( "SE   ", 1 );
		itemsQuadrant[2] = new MySpinnerData( "SW   ", 2 );
		itemsQuadrant[3] = new MySpinnerData( "NW   ", 3 );

		ArrayAdapter adapterQuadrant = new ArrayAdapter<MySpinnerData>(this, android.R.layout.simple_spinner_item, itemsQuadrant );
		adapterQuadrant.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		spinnerQuadrant.setAdapter(adapterQuadrant);
		adapterQuadrant.notifyDataSetChanged();

		spinnerQuadrant.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
			{
				MySpinnerData item = itemsQuadrant[position];
				mQuadrant = (int)item.value;
			}

			@Override
			public void onNothingSelected( AdapterView<?> parent )
			{
				// Left blank
			}
		});

		// Selecting NE makes the listener set mQuadrant to 0, the value that leaves a bearing
		// unchanged.
		spinnerQuadrant.setSelection( 0 );

		// Populate the point picker spinner

		PopulatePointSpinner( -1, true );

		// Auto-compute when the compute button or an output field gets focus - only if enabled in settings

		if( prefs.getBoolean( "AutoCompute", false ) )
		{
			Button buttonCompute = findViewById(R.id.buttonCompute);
			buttonCompute.setOnFocusChangeListener(new Button.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange( View v, boolean hasFocus )
				{
					if( hasFocus )
						Compute(v);
				}
			});

			EditText ePageEasting2 = findViewById(R.id.editTextEasting2);

			ePageEasting2.setOnFocusChangeListener( new EditText.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus)
						Compute(v);
				}
			});

			EditText ePageNorthing2 = findViewById(R.id.editTextNorthing2);

			ePageNorthing2.setOnFocusChangeListener( new EditText.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus)
						Compute(v);
				}
			});

			EditText ePageHeight2 = findViewById(R.id.editTextHeight2);

			ePageHeight2.setOnFocusChangeListener( new EditText.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange( View v, boolean hasFocus )
				{
					if( hasFocus )
						Compute(v);
				}
			});
		}
	}

	/**
	 * Item IDs 1 to 5 are matched by onOptionsItemSelected, so changing one means changing both.
	 */
	@Override
	public boolean onCreateOptionsMenu( final Menu menu )
	{
		super.onCreateOptionsMenu( menu );
		menu.add( 0, 1,	0, "Plot"				);
		menu.add( 0, 2,	0, "Compute area & perimeter"	);
		menu.add( 0, 3,	0, "Compute misclosure (last to first)"	);
		menu.add( 0, 4,	0, "Correct misclosure (Bowditch)"	);
		menu.add( 0, 5,	0, "Delete all points"			);

		return( true );
	}

	@Override
	public boolean onOptionsItemSelected( final MenuItem item )
	{
		// Each handler is called with a null View; none of them reads its View argument.
		final int nID = item.getItemId();

		switch( nID )
		{
			case 1:
				onPlotAll( null );
				break;

			case 2:
				onComputeArea( null );
				break;

			case 3:
				onComputeMisclosure( null );
				break;

			case 4:
				onCorrectMisclosure( null );
				break;

			case 5:
				onDeleteAll( null );
				break;

			default:
		}

		// Returns true for every item, including IDs that no case handles.
		return( true );
	}

	/**
	 * Saves the 3D box to Survey3D and re-shows the rows. It uses the saved HDVD flag because the
	 * HDVD box is hidden in 2D.
	 */
	public void on3D( View v )
	{
		final CheckBox cb3D = findViewById(R.id.checkBox3D);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean( "Survey3D", cb3D.isChecked() );
		// onAddTarget reads Survey3D from the preferences, so this write decides whether a new
		// target takes the computed height.
		editor.commit();

		boolean bIsHDVD = prefs.getBoolean( "SurveyHDVD", false );

		show3D( cb3D.isChecked(), bIsHDVD );
	}

	/**
	 * Saves the HDVD box to SurveyHDVD and switches between the zenith angle row and the vertical
	 * distance row.
	 */
	public void onHDVD( View v )
	{
		final CheckBox cbHDVD = findViewById(R.id.checkBoxHDVD);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean( "SurveyHDVD", cbHDVD.isChecked() );
		editor.commit();

		boolean bIs3D = prefs.getBoolean( "Survey3D", false );

		showHDVD( cbHDVD.isChecked(), bIs3D );
	}

	/**
	 * Shows or hides all the 3D rows and the HDVD box, then calls showHDVD. showHDVD has the final
	 * say on the zenith and vertical distance rows and on the distance label.
	 */
	public void show3D( boolean b3D, boolean bHDVD )
	{
		TableRow elRowA = (TableRow)findViewById( R.id.tableRowElevationA );
		TableRow elRowB = (TableRow)findViewById( R.id.tableRowElevationB );
		TableRow instHtRow = (TableRow)findViewById( R.id.tableRowInstrumentHeight );
		TableRow targtHtRow = (TableRow)findViewById( R.id.tableRowTargetHeight );
		TableRow zRow = (TableRow)findViewById( R.id.tableRowZenithAngle );
		TableRow hotRow = (TableRow)findViewById( R.id.tableRowVerticalDistance );
		CheckBox cbHDVD = findViewById(R.id.checkBoxHDVD);

		TextView tvDist = findViewById(R.id.textViewDistance);

		if( b3D )
		{
			elRowA.setVisibility( View.VISIBLE );
			elRowB.setVisibility( View.VISIBLE );
			instHtRow.setVisibility( View.VISIBLE );
			targtHtRow.setVisibility( View.VISIBLE );
			zRow.setVisibility( View.VISIBLE );
			// Hidden here, then set by showHDVD below, because which of the two angle rows shows
			// depends on the HDVD flag.
			hotRow.setVisibility( View.GONE );
			cbHDVD.setVisibility( View.VISIBLE );
			tvDist.setText( "Slope Dist. to B" );
		}
		else
		{
			elRowA.setVisibility( View.GONE );
			elRowB.setVisibility( View.GONE );
			instHtRow.setVisibility( View.GONE );
			targtHtRow.setVisibility( View.GONE );
			zRow.setVisibility( View.GONE );
			hotRow.setVisibility( View.GONE );
			cbHDVD.setVisibility( View.GONE );
			tvDist.setText( "Distance to B" );
		}

		showHDVD( bHDVD, b3D );
	}

	/**
	 * In 3D, HDVD replaces the zenith angle with a vertical distance and relabels the distance as
	 * horizontal; without HDVD the distance is a slope distance paired with a zenith angle. In 2D
	 * both rows are hidden whatever bHDVD holds. Compute branches on the same two boxes.
	 */
	public void showHDVD( boolean bHDVD, boolean b3D )
	{
		TableRow zRow = (TableRow)findViewById( R.id.tableRowZenithAngle );
		TableRow hotRow = (TableRow)findViewById( R.id.tableRowVerticalDistance );
		TextView tvDist = findViewById(R.id.textViewDistance);

		if( b3D )
		{
			if( bHDVD )
			{
				zRow.setVisibility( View.GONE );
				hotRow.setVisibility( View.VISIBLE );
				tvDist.setText( "Horiz. Dist. to B" );
			}
			else
			{
				zRow.setVisibility( View.VISIBLE );
				hotRow.setVisibility( View.GONE );
				tvDist.setText( "Slope Dist. to B" );
			}
		}
		else
		{
			zRow.setVisibility( View.GONE );
			hotRow.setVisibility( View.GONE );
			tvDist.setText( "Distance to B" );
		}
	}

	/**
	 * Reports the gap from the last point back to the first, in list order, as a bearing, a
	 * distance, and easting and northing differences, without changing any point.
	 */
	public void onComputeMisclosure( View v )
	{
		final List<SurveyPoint> allPoints = db.getAllPointsForJob(mJobID);
		int nCount = allPoints.size();

		// Needs three or more points; with fewer, a toast is shown and nothing is computed.
		if( nCount < 3 )
		{
			Toast.makeText( this, "You must have at least 3 points to compute misclosure", Toast.LENGTH_LONG).show();
			return;
		}

		SurveyPoint ptOne = allPoints.get( 0 );
		SurveyPoint ptLast = allPoints.get( nCount - 1 );

		Coord coordLast = new Coord( ptLast.getEasting(), ptLast.getNorthing() );
		Coord coordOne = new Coord( ptOne.getEasting(), ptOne.getNorthing() );

		// CalculateInverse2D returns the distance in x and the bearing in y, as the dialog below
		// shows them. For example, a last point at (100.3, 199.6) and a first point at (100.0,
		// 200.0) give a distance of 0.5, an easting misclosure of 0.3 and a northing misclosure of
		// -0.4.
		Coord coordMisClosure = Utils.CalculateInverse2D( coordLast, coordOne );

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		int nEastNorthDec = prefs.getInt( "EastNorthDecPlaces", 3 );
		int nBearingDec = prefs.getInt( "BearingDecPlaces", 1 );
		int nElevationDec = prefs.getInt( "ElevationDecPlaces", 3 );

		int bearingFormat = prefs.getInt( "BearingFormat", 1 );

		DecimalFormat decFormat = Utils.makeDecFormat(1, nEastNorthDec);
		DecimalFormat decFmtMisclose = Utils.makeDecFormat(1, nBearingDec);

		// Bearing format 0 joins all three returned strings; other formats show only the third.
		ThreeStrings ts = Utils.bearingToStrings(this, bearingFormat, nBearingDec, coordMisClosure.y);

		String sBearing1;
		if( bearingFormat == 0 )
			sBearing1 = ts.a + " " + ts.b + " " + ts.c;
		else
			sBearing1 = ts.c;

		String sDistance = decFormat.format( coordMisClosure.x );
		// Signs are last minus first, so a positive value means the last point lies east or north
		// of the first.
		String sEastMis = decFormat.format( coordLast.x - coordOne.x );
		String sNorthMis = decFormat.format( coordLast.y - coordOne.y );

		String sTitle = "Misclosure from " + Integer.toString( ptLast.getPointNumber() ) + " to " +  Integer.toString( ptOne.getPointNumber() );
		String sCaption = "Bearing = " + sBearing1 + "\nDistance = " + sDistance + "\nMisclosure in Easting = " + sEastMis + "\nMisclosure in Northing = " + sNorthMis;

		new AlertDialog.Builder(this)
				.setTitle( sTitle )
				.setMessage( sCaption )
				.setPositiveButton( "OK", null )
				.show();
	}

	/**
	 * After confirmation, spreads the last-to-first misclosure over every point except the first,
	 * in proportion to the traverse length run up to each point (the Bowditch rule). Each point is
	 * written back, and bearing and distance are recomputed for points whose source still exists.
	 * There is no undo.
	 */
	public void onCorrectMisclosure( View v )
	{
		final List<SurveyPoint> points = db.getAllPointsForJob(mJobID);
		final int pointCount = points.size();

		if( pointCount < 3 )
		{
			Toast.makeText( this, "You must have at least 3 points to compute misclosure", Toast.LENGTH_LONG).show();
			return;
		}

		final SurveyActivity finalAct = this;

		// Warn user of consequences of their actions. We can't allow them to 'undo'
		// and they will have to delete all points and begin again if they are not happy.

		new AlertDialog.Builder( this )
				.setTitle( "Correct misclosure ?" )
				.setMessage( "This action will adjust the coordinates of your points so that the last point aligns with the first point, using the Bowditch method.\n\nDo you wish to continue ?" )
				.setPositiveButton( "Yes", new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						SurveyPoint ptOne = points.get( 0 );
						SurveyPoint ptLast = points.get( pointCount - 1 );

						Coord coordLast = new Coord( ptLast.getEasting(), ptLast.getNorthing() );
						Coord coordOne = new Coord( ptOne.getEasting(), ptOne.getNorthing() );

						double dx = 0;
						double dy = 0;

						double totalLength = 0;

						// dx and dy start at the first point and add each leg's change, so they
						// end at the last point's coordinates. totalLength adds up the leg
						// distances along the way.
						dx = points.get(0).getEasting();
						dy = points.get(0).getNorthing();

						for( int i = 0; i < pointCount - 1; i++ )
						{
							Coord coordFrom = new Coord( points.get(i).getEasting(), points.get(i).getNorthing() );
							Coord coordTo = new Coord( points.get(i + 1).getEasting(), points.get(i + 1).getNorthing() );

							dx += coordTo.x - coordFrom.x;
							dy += coordTo.y - coordFrom.y;

							Coord coordDiff = Utils.CalculateInverse2D( coordFrom, coordTo );

							totalLength += coordDiff.x;
						}

						// deltaX and deltaY are therefore last minus first, which is the
						// misclosure the adjustment removes.
						Coord coordErr = new Coord( points.get(0).getEasting(), points.get(0).getNorthing() );

						double deltaX = dx - coordErr.x;
						double deltaY = dy - coordErr.y;

						// Loop over the points and set the new easting/northing.
						// Rather than doing the whole point I just apply easting/northing to it. .

						Coord[] vecDeltas = new Coord[pointCount]; // Cumulative correction for each point.
						// The first point is held fixed, with zero correction.
						vecDeltas[0] = new Coord( 0., 0. );
						double sumdX = 0.;
						double sumdY = 0.;

						// Each point's correction is the running sum of minus the misclosure times
						// leg length over total length. It grows with distance along the traverse,
						// and the last point gets the full negative misclosure, which lands it on
						// the first. For example, with misclosure (0.3, -0.4), total length 100
						// and a first leg of 40, the second point moves by (-0.12, +0.16).
						for( int i = 1; i < pointCount; i++ )
						{
							Coord coordFrom = new Coord( points.get(i - 1).getEasting(), points.get(i - 1).getNorthing() );
							Coord coordTo = new Coord( points.get(i).getEasting(), points.get(i).getNorthing() );

							Coord cd = Utils.CalculateInverse2D( coordFrom, coordTo );

							sumdX += -deltaX * cd.x / totalLength;
							sumdY += -deltaY * cd.x / totalLength;

							vecDeltas[i] = new Coord( sumdX, sumdY );
						}

						// Corrections are applied only after all of them are computed, so every
						// leg length above came from the unadjusted coordinates.
						for( int i = 1; i < pointCount; i++ )
						{
							SurveyPoint pt = points.get(i);

							pt.setEasting( pt.getEasting() + vecDeltas[i].x );
							pt.setNorthing( pt.getNorthing() + vecDeltas[i].y );

							// For derived point, adjust bearing and distance (source coordinates do not change)

							if( pt.getSourcePointID() >= 0 )
							{
								// The source point is read from the database. If its ID no longer
								// matches a point, bearing and distance are left unchanged but the
								// shifted coordinates are still saved.
								SurveyPoint optPt1 = db.getPoint( pt.getSourcePointID() );

								if( optPt1 != null )
								{
									// Calculate distance and bearing from new coordinates.

									Coord coord1 = new Coord( optPt1.getEasting(), optPt1.getNorthing() );
									Coord coord2 = new Coord( pt.getEasting(), pt.getNorthing() );

									// The inverse from the source to the adjusted point gives the
									// new horizontal distance in x and the bearing in y. A zero
									// zenith angle marks a 2D shot and keeps the horizontal
									// distance; otherwise the distance is horizontal over
									// sin(zenith), so 50 at a zenith of 80 gives about 50.77.
									Coord coordCD = Utils.CalculateInverse2D( coord1, coord2 );

									// A 3D shot keeps its slope distance, to go with its zenith angle.
									pt.setDistance( pt.getZenithAngle() != 0.0 ? coordCD.x / Math.sin( pt.getZenithAngle() * Math.PI / 180.0 ) : coordCD.x );
									pt.setBearing( coordCD.y );
								}
							}

							// Apply to DB

							db.updatePoint( pt );
						}

						// The toast is the only sign of completion; the spinner and station fields
						// are not rebuilt here.
						Toast.makeText( finalAct, "Misclosure adjustment complete", Toast.LENGTH_LONG ).show();
					}
				} )
				.setNegativeButton( "No", null )
				.show();
	}

	/**
	 * Opens a dialog to key in a point by hand, with the number defaulting to the job's next
	 * default number and the elevation to 0. On OK the point is stored with source ENT and no
	 * source point, then selected as the station.
	 */
	public void onAdd( View v )
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		boolean northingsFirst = prefs.getBoolean( "NorthingsBeforeEastings", false );

		final EditText ePageEasting = findViewById(R.id.editTextEasting1);
		final EditText ePageNorthing = findViewById(R.id.editTextNorthing1);

		LayoutInflater factory = LayoutInflater.from(this);

		View popView;
		if( northingsFirst )
			popView = factory.inflate( R.layout.enter_point_ne, null );
		else
			popView = factory.inflate( R.layout.enter_point_en, null );

		final EditText eName = popView.findViewById(R.id.editTextName);
		final EditText eEasting = popView.findViewById(R.id.editTextEasting);
		final EditText eNorthing = popView.findViewById(R.id.editTextNorthing);
		final EditText eElevation = popView.findViewById(R.id.editTextElevation);
		final EditText eDescription = popView.findViewById(R.id.editTextDescription);

		eName.setText( Integer.toString( db.getNextDefaultPointNumberForJob( mJobID ) ) );
		eElevation.setText( "0" );

		final SurveyActivity finalAct = this;

		new AlertDialog.Builder(this)
				.setTitle("Enter point name and coordinates")
				.setView(popView)
				.setPositiveButton( "OK", new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						try
						{
							// Any field that will not parse throws NumberFormatException, which is
							// caught below, so nothing is stored unless all four numbers read.
							int nNumber = Integer.parseInt(eName.getText().toString());
							double dEasting = Utils.MyParseDoubleLocale(eEasting.getText().toString());
							double dNorthing = Utils.MyParseDoubleLocale(eNorthing.getText().toString());
							double dElevation = Utils.MyParseDoubleLocale(eElevation.getText().toString());

							// Point numbers must be unique within the job; a duplicate only shows
							// a message.
							if( Utils.pointAlreadyExists( db, mJobID, nNumber ) )
							{
								new AlertDialog.Builder(finalAct)
										.setTitle( "Point number " + Integer.toString( nNumber ) + " already exists!" )
										.setPositiveButton( "OK", null )
										.show();
							}
							else
							{
								SurveyPoint pt = new SurveyPoint();

								pt.setJobID( mJobID );
								pt.setPointNumber( nNumber );
								pt.setSource( "ENT" );
								pt.setEasting(dEasting);
								pt.setNorthing( dNorthing );
								pt.setElevation( dElevation );
								pt.setDescription(eDescription.getText().toString());

								long nPointID = db.addPoint( pt );

								// The station fields are set at once. PopulatePointSpinner then
								// selects the new point by its ID, and its listener fills them
								// again with the stored values, including height.
								ePageEasting.setText( Double.toString( pt.getEasting() ) );
								ePageNorthing.setText( Double.toString( pt.getNorthing() ) );

								PopulatePointSpinner( nPointID, true );
							}
						}
						catch( NumberFormatException e )
						{
							Toast.makeText( finalAct, "Invalid number", Toast.LENGTH_LONG ).show();
						}
					}
				})
				.setNegativeButton("Cancel", null)
				.create()
				.show();
	}

	/**
	 * Edits the point saved as CurrentPointID. For a point whose source still exists, easting and
	 * northing are locked and bearing and distance are shown instead. On OK the point is saved,
	 * and when UpdateDerivedPoints is on the points returned by UpdateAllDerivedPoints are saved
	 * too.
	 */
	public void onEdit( View v )
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		final boolean bUpdateDerivedPt = prefs.getBoolean( "UpdateDerivedPoints", true );

		boolean northingsFirst = prefs.getBoolean( "NorthingsBeforeEastings", false );
		int nEastNorthDec = prefs.getInt( "EastNorthDecPlaces", 3 );
		int nBearingDec = prefs.getInt( "BearingDecPlaces", 1 );
		int nBearingFormat = prefs.getInt( "BearingFormat", 1 );
		DecimalFormat decFormat = Utils.makeDecFormat(1, nEastNorthDec);

		final EditText ePageEasting = findViewById(R.id.editTextEasting1);
		final EditText ePageNorthing = findViewById(R.id.editTextNorthing1);

		LayoutInflater factory = LayoutInflater.from(this);

		View popView;
		if( northingsFirst )
			popView = factory.inflate( R.layout.enter_point_ne, null );
		else
			popView = factory.inflate( R.layout.enter_point_en, null );

		final EditText etName = popView.findViewById(R.id.editTextName);
		final EditText etEasting = popView.findViewById(R.id.editTextEasting);
		final EditText etNorthing = popView.findViewById(R.id.editTextNorthing);
		final EditText etElevation = popView.findViewById(R.id.editTextElevation);
		final EditText etDescription = popView.findViewById(R.id.editTextDescription);
		final TextView tvSourcePoint = (TextView)popView.findViewById(R.id.textViewSourcePoint);
		final EditText etSourcePoint = popView.findViewById(R.id.editTextSourcePoint);
		final TextView tvBearing = (TextView)popView.findViewById(R.id.textViewBearing);
		final EditText etBearing = popView.findViewById(R.id.editTextBearing);
		final TextView tvDistance = (TextView)popView.findViewById(R.id.textViewDistance);
		final EditText etDistance = popView.findViewById(R.id.editTextDistance);

		// Get point entry. The current point one is the one you edit.

		long nCurrentPointID = prefs.getLong( "CurrentPointID", 0 );
		SurveyPoint pt = db.getPoint( nCurrentPointID );

		if( pt == null )
		{
			Toast.makeText( this, "Could not find point", Toast.LENGTH_LONG ).show();
			return;
		}

		// Bearing and distance default to "0" so they still parse when OK is pressed for a point
		// with no source, or whose source has gone.
		etBearing.setText( "0" );
		etDistance.setText( "0" );

		// If this is derived, point - show bearing + distance ?

		if( pt.getSourcePointID() >= 0 )
		{
			SurveyPoint pt1 = db.getPoint( pt.getSourcePointID() );

			if( pt1 != null )
			{
				etEasting.setEnabled( false );
				etNorthing.setEnabled( false );

				tvSourcePoint.setVisibility( View.VISIBLE );
				etSourcePoint.setVisibility( View.VISIBLE );

				tvBearing.setVisibility( View.VISIBLE );
				etBearing.setVisibility( View.VISIBLE );

				tvDistance.setVisibility( View.VISIBLE );
				etDistance.setVisibility( View.VISIBLE );

				ThreeStrings ts = Utils.bearingToStrings(this, nBearingFormat, nBearingDec, pt.getBearing() );

				etSourcePoint.setText( Integer.toString( pt1.getPointNumber() ) );

				if( nBearingFormat == 0 )
					etBearing.setText( ts.a + " " + ts.b + " " +  ts.c );
				else
					etBearing.setText( ts.c );

				// Distance is shown with the easting/northing decimal places.
				etDistance.setText( decFormat.format( pt.getDistance() ) );
			}
		}

		// The original number is kept so the row can be found on OK and the point can be saved
		// without changing its number.
		final int nOriginalNumber = pt.getPointNumber();

		etName.setText( Integer.toString( nOriginalNumber ) );
		etEasting.setText( Double.toString( pt.getEasting() ) );
		etNorthing.setText( Double.toString( pt.getNorthing() ) );
		etElevation.setText( Double.toString( pt.getElevation() ) );
		etDescription.setText( pt.getDescription() );

		final SurveyActivity finalAct = this;
		
		new AlertDialog.Builder(this)
				.setTitle("Edit point")
				.setView(popView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which)
					{
						try
						{
							// All six fields must parse. readBearing uses the same format as the
							// display above.
							int nNumber = Integer.parseInt(etName.getText().toString());
							double dEasting = Utils.MyParseDoubleLocale(etEasting.getText().toString());
							double dNorthing = Utils.MyParseDoubleLocale(etNorthing.getText().toString());
							double dElevation = Utils.MyParseDoubleLocale(etElevation.getText().toString());
							double dBearing = Utils.readBearing(finalAct, nBearingFormat, etBearing.getText().toString() );
							double dDistance = Utils.MyParseDoubleLocale(etDistance.getText().toString());

							// The duplicate check is skipped when the number is unchanged, because
							// the point would otherwise match itself.
							if( nOriginalNumber != nNumber && Utils.pointAlreadyExists( db, mJobID, nNumber ) )
							{
								new AlertDialog.Builder(finalAct)
										.setTitle( "Point number " + Integer.toString( nNumber ) + " already exists!" )
										.setPositiveButton( "OK", null )
										.show();
							}
							else
							{
								// Fetched again by its original number, so the values are written
								// onto the row as it is stored now.
								SurveyPoint ptModify = db.getPointByNumber( mJobID, nOriginalNumber );
								
								if( ptModify != null )
								{
									ptModify.setPointNumber( nNumber );
									ptModify.setEasting( dEasting );
									ptModify.setNorthing( dNorthing );
									ptModify.setElevation( dElevation );
									ptModify.setDistance( dDistance );
									ptModify.setBearing( dBearing );
									ptModify.setDescription( etDescription.getText().toString() );

									db.updatePoint(ptModify);

									ePageEasting.setText( Double.toString( ptModify.getEasting() ) );
									ePageNorthing.setText( Double.toString( ptModify.getNorthing() ) );

									SurveyPoint pt;

									// Picks the point UpdateAllDerivedPoints starts from: the
									// source point for a DER point, otherwise the edited point
									// itself.
									if( ptModify.getSource().compareTo( "DER" ) == 0 )
										pt = db.getPoint( ptModify.getSourcePointID() ); // find source point of derived point - in order to update all children
									else
										pt = ptModify;

									if( bUpdateDerivedPt )
									{
										List<SurveyPoint> allPoints = db.getAllPointsForJob(mJobID);

										// Every point in the returned list is written back. The
										// flag is false here, whereas onDelete passes true for the
										// point it is removing.
										List<SurveyPoint> vecUpdPoints = Utils.UpdateAllDerivedPoints(pt, false, allPoints);

										for( int i = 0; i < vecUpdPoints.size(); i++ )
											db.updatePoint(vecUpdPoints.get(i));

										Toast.makeText( finalAct, "Point " + Integer.toString( ptModify.getPointNumber() ) + " and any derived points updated.", Toast.LENGTH_LONG ).show();
									}
									else
										Toast.makeText( finalAct, "Point " + Integer.toString( ptModify.getPointNumber() ) + " updated.", Toast.LENGTH_LONG ).show();

									// Reselects the edited point so the station fields show its
									// new values.
									PopulatePointSpinner( ptModify.getPointID(), true );
								}
								else
								{
									// Could not find point
									Toast.makeText( finalAct, "Could not find point", Toast.LENGTH_LONG ).show();
								}
							}
						}
						catch( NumberFormatException e )
						{
							Toast.makeText( finalAct, "Invalid number", Toast.LENGTH_LONG ).show();
						}
					}
				})
				.setNegativeButton( "Cancel", null )
				.create()
				.show();
	}

	/**
	 * Deletes the point saved as CurrentPointID after confirmation. When UpdateDerivedPoints is
	 * on, the points returned by UpdateAllDerivedPoints with its delete flag set are saved first.
	 */
	public void onDelete( View v )
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
		final boolean bUpdateDerivedPt = prefs.getBoolean( "UpdateDerivedPoints", true );

		final long nPointToDeleteID = prefs.getLong( "CurrentPointID", 0 );
		final SurveyPoint pointToDelete = db.getPoint( nPointToDeleteID );

		if( pointToDelete == null )
		{
			Toast.makeText( this, "Could not find point", Toast.LENGTH_LONG ).show();
			return;
		}

		new AlertDialog.Builder( this )
				.setTitle( "Delete Point " + Integer.toString( pointToDelete.getPointNumber() ) + " ?" )
				.setPositiveButton( "Yes", new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						// The point list passed in is read before the delete, so it still contains
						// the point being removed.
						if( bUpdateDerivedPt )
						{
							final List<SurveyPoint> allPoints = db.getAllPointsForJob(mJobID);
							List<SurveyPoint> vecUpdPoints = Utils.UpdateAllDerivedPoints(pointToDelete, true, allPoints);

							for( int i = 0; i < vecUpdPoints.size(); i++ )
								db.updatePoint(vecUpdPoints.get(i));
						}

						db.deletePoint( nPointToDeleteID );
						// Passing -1 reselects the last point; output fields are kept unless the
						// job is now empty.
						PopulatePointSpinner( -1, true );
					}
				} )
				.setNegativeButton( "No", null )
				.create()
				.show();
	}

	/**
	 * Depth-first search of the view tree for the first support Toolbar, returning null when none
	 * is found. onMenuButton uses it to open the overflow menu from a button.
	 */
	public static ViewGroup getActionBar( View view )
	{
		try
		{
			if( view instanceof ViewGroup )
			{
				ViewGroup vg = (ViewGroup)view;

				if( vg instanceof android.support.v7.widget.Toolbar )
					return vg;

				// Children are searched in index order and the first match is returned.
				for( int i = 0; i < vg.getChildCount(); i++ )
				{
					ViewGroup viewChild = getActionBar( vg.getChildAt(i) );

					if( viewChild != null )
						return viewChild;
				}
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		return( null );
	}

	public void onMenuButton( View v )
	{
		android.support.v7.widget.Toolbar toolBar = (android.support.v7.widget.Toolbar)getActionBar(getWindow().getDecorView());
		toolBar.showOverflowMenu();
	}

	/**
	 * After confirmation, removes every point of the current job without any derived-point update,
	 * then rebuilds the now empty spinners, which also clears the page fields.
	 */
	public void onDeleteAll( View v )
	{
		new AlertDialog.Builder( this )
				.setTitle( "Delete all points for this job ?" )
				.setPositiveButton( "Yes", new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						db.deleteAllPointsForJob( mJobID );
						PopulatePointSpinner( -1, true );
					}
				} )
				.setNegativeButton( "No", null )
				.create()
				.show();
	}

	/**
	 * Opens the map only when the job has points; no extras are put in the intent.
	 */
	public void onPlotAll( View v )
	{
		final List<SurveyPoint> allPoints = db.getAllPointsForJob(mJobID);

		if( allPoints.size() > 0 )
		{
			// Go to plot mode

			final Intent intent = new Intent(SurveyActivity.this, MapActivity.class);
			startActivityForResult(intent, 0);
		}
		else
		{
			Toast.makeText(this, "No points to plot", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Needs at least three points. The perimeter adds the horizontal length of each leg between
	 * consecutive points in list order; no leg from the last point back to the first is added. The
	 * area comes from polygon_area with all points as vertices, in the same order.
	 */
	public void onComputeArea( View v )
	{
		// Calc perimeter and area.

		final List<SurveyPoint> allPoints = db.getAllPointsForJob(mJobID);
		int nCount = allPoints.size();

		if( nCount >= 3 )
		{
			// Compute the perimeter as a 2D traverse (not 3D)

			Coord prev = new Coord( allPoints.get(0).getEasting(), allPoints.get(0).getNorthing() );
			double total = 0.0;

			for( int i = 1; i < nCount; i++ )
			{
				Coord this_point = new Coord( allPoints.get( i ).getEasting(), allPoints.get( i ).getNorthing() );

				Coord c = Utils.CalculateInverse2D( prev, this_point );
				total += c.x;

				// prev is updated in place so each leg starts where the previous one ended.
				prev.x = this_point.x;
				prev.y = this_point.y;
			}

			// Build the array of vertices - point-by-point and compute the area

			CoordXYZ[] vertices = new CoordXYZ[nCount];

			for( int i = 0; i < nCount; i++ )
			{
				vertices[i] = new CoordXYZ();
				vertices[i].x = allPoints.get(i).getEasting();
				vertices[i].y = allPoints.get(i).getNorthing();
				vertices[i].z = allPoints.get(i).getElevation();
			}

			int nVertices = vertices.length;
			double area = AreaLengthUtils.polygon_area( vertices, nVertices );

			// Show results

			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
			int nEastNorthDec = prefs.getInt( "EastNorthDecPlaces", 3 );
			// Area and perimeter share the easting/northing decimal places.
			DecimalFormat decFormat = Utils.makeDecFormat(1, nEastNorthDec);

			String sCaption = "Area = " + decFormat.format( area ) + "\nPerimeter = " + decFormat.format( total );

			new AlertDialog.Builder(this)
					.setTitle("Area & Perimeter")
					.setMessage(sCaption)
					.setPositiveButton("OK", null)
					.show();
		}
		else
		{
			// Warn, not enough points to compute area

			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Handy Surveying").setMessage("You must have at least three points to compute an area.").setPositiveButton("OK", null).show();
		}
	}

	/**
	 * Reads the station coordinates, bearing and distance from the page, turns the bearing into a
	 * whole circle bearing, and computes the target in 2D or 3D. It writes the target to the
	 * output fields, keeps the observation in the m fields, then opens the add-target dialog. A
	 * field that will not parse shows a toast and stops before the dialog opens.
	 */
	public void Compute( View v )
	{
		EditText ePageEasting = findViewById(R.id.editTextEasting1);
		EditText ePageNorthing = findViewById(R.id.editTextNorthing1);
		EditText ePageHeight1 = findViewById(R.id.editTextHeight1);
		EditText ePageDistance = findViewById(R.id.editTextDistance);
		EditText ePageVerticalDistance = findViewById(R.id.editTextVerticalDistance);
		EditText ePageBearingDeg = findViewById(R.id.editTextBearingDeg);
		EditText ePageBearingMin = findViewById(R.id.editTextBearingMin);
		EditText ePageBearingSec = findViewById(R.id.editTextBearingSec);
		EditText ePageInstrumentHeight = findViewById(R.id.editTextInstrumentHeight);
		EditText ePageTargetHeight = findViewById(R.id.editTextTargetHeight);
		EditText ePageBearingDegZ = findViewById(R.id.editTextBearingDegZ);
		EditText ePageBearingMinZ = findViewById(R.id.editTextBearingMinZ);
		EditText ePageBearingSecZ = findViewById(R.id.editTextBearingSecZ);
		EditText ePageEasting2 = findViewById(R.id.editTextEasting2);
		EditText ePageNorthing2 = findViewById(R.id.editTextNorthing2);
		EditText ePageHeight2 = findViewById(R.id.editTextHeight2);

		try
		{
			// Preferences: number of decimal places and bearing format
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
			int nEastNorthDec = prefs.getInt( "EastNorthDecPlaces", 3 );
			int nElevationDec = prefs.getInt( "ElevationDecPlaces", 3 );
			int nBearingFormat = prefs.getInt( "BearingFormat", 1 );

			DecimalFormat decFmtDist = Utils.makeDecFormat(1, nEastNorthDec);
			DecimalFormat decFmtElevation = Utils.makeDecFormat(1, nElevationDec);

			double dStartEasting = Utils.MyParseDoubleLocale(ePageEasting.getText().toString());
			double dStartNorthing = Utils.MyParseDoubleLocale(ePageNorthing.getText().toString());

			double dDistance = Utils.MyParseDoubleLocale(ePageDistance.getText().toString());
			// With the back sight in use this value is an angle right rather than a bearing.
			double dBearing = Utils.stringsToBearing(this, nBearingFormat, ePageBearingDeg.getText().toString(), ePageBearingMin.getText().toString(), ePageBearingSec.getText().toString(), false);

			boolean bUsedBS = false;

			Coord coordDiff;

			CheckBox cb = findViewById(R.id.checkBoxUseBackSightPoint);

			// With the back sight box checked, the typed angle is added to the bearing from
			// station to back sight. For example, a back sight bearing of 45 with an angle right
			// of 100 gives 145; 300 plus 100 gives 400, which is then passed through
			// normalizeBearing.
			if( cb.isChecked() )
			{
				// Find back sight point

				SurveyPoint pt1 = db.getPoint( mPointID );
				SurveyPoint pt2 = null;

				if( pt1 != null && mBackSightPointID >= 0 )
				{
					pt2 = db.getPoint( mBackSightPointID );

					if( pt2 != null )
					{
						coordDiff = Utils.CalculateInverse2D( new Coord( pt1.getEasting(), pt1.getNorthing() ), new Coord( pt2.getEasting(), pt2.getNorthing() ) );
						dBearing += coordDiff.y;
						dBearing = Utils.normalizeBearing( dBearing );
					}
				}

				// Set whenever the box is checked, even if the station or back sight could not be
				// found. Quadrant conversion is then skipped and the angle is used as typed.
				bUsedBS = true;
			}

			// Quadrant bearings are measured from north or south toward east or west. For example,
			// 30 stays 30 in NE, becomes 150 in SE, 210 in SW and 330 in NW.
			if( mbQuadrantBearings && !bUsedBS )
			{
				// Convert the quadrant bearing to a whole circle bearing.

				switch( mQuadrant )
				{
					case 3: dBearing = Utils.normalizeBearing( 360. - dBearing ); break;
					case 1: dBearing = Utils.normalizeBearing( 180. - dBearing ); break;
					case 2: dBearing = Utils.normalizeBearing( 180. + dBearing ); break;
					case 0:
					default: break;
				}
			}

			mBearing = dBearing;
			mDistance = dDistance;
			// Reset on every compute, so a 2D shot stores zeros for zenith and heights. The
			// Bowditch correction reads a zero zenith as a 2D shot.
			mZenithAngle = mInstrumentHeight = mTargetHeight = 0.0;

			if( ((CheckBox) findViewById( R.id.checkBox3D)).isChecked() )
			{
				// 3D

				if( ((CheckBox) findViewById( R.id.checkBoxHDVD)).isChecked() )
				{
					// Horizontal and vertical distance

					double dHOT = Utils.MyParseDoubleLocale(ePageVerticalDistance.getText().toString());
					double sl_dist;

					double startElevation = Utils.MyParseDoubleLocale(ePageHeight1.getText().toString());
					double instHeight = Utils.MyParseDoubleLocale(ePageInstrumentHeight.getText().toString());
					double targetHeight = Utils.MyParseDoubleLocale(ePageTargetHeight.getText().toString());

					// For example, a horizontal distance of 30 and a vertical distance of 40 give
					// a slope of 50 and, from atan2(30, 40), a zenith angle of about 36.87
					// degrees; a vertical distance of 0 gives 90.
					sl_dist = Math.sqrt(dDistance * dDistance + dHOT * dHOT); // Get slope distance from HOT and HD

					double angle = 180. * Math.atan2( dDistance, dHOT ) / Math.PI;

					CoordXYZ coordStart = new CoordXYZ();
					CoordXYZ coordEnd = new CoordXYZ();

					coordStart.x = dStartEasting;
					coordStart.y = dStartNorthing;
					coordStart.z = startElevation;

					coordEnd = Utils.CalculateTraverse3D( coordStart, sl_dist, dBearing, angle, instHeight, targetHeight );
					// The slope distance and derived zenith are stored rather than the typed
					// horizontal distance, so the stored shot has the same form as one entered as
					// slope and zenith.
					mDistance = sl_dist; mZenithAngle = angle; mInstrumentHeight = instHeight; mTargetHeight = targetHeight;

					// Put coordinates back for as the next start point for the 'next' button.

					ePageEasting2.setText(decFmtDist.format(coordEnd.x));
					ePageNorthing2.setText(decFmtDist.format(coordEnd.y));
					ePageHeight2.setText(decFmtElevation.format(coordEnd.z));
				}
				else // Slope distance and zenith angle
				{
					double startElevation = Utils.MyParseDoubleLocale(ePageHeight1.getText().toString());
					double instHeight = Utils.MyParseDoubleLocale(ePageInstrumentHeight.getText().toString());
					double targetHeight = Utils.MyParseDoubleLocale(ePageTargetHeight.getText().toString());
					double angle = Utils.stringsToBearing( this, nBearingFormat, ePageBearingDegZ.getText().toString(),
							ePageBearingMinZ.getText().toString(), ePageBearingSecZ.getText().toString(), false );

					CoordXYZ coordStart = new CoordXYZ();
					CoordXYZ coordEnd = new CoordXYZ();

					coordStart.x = dStartEasting;
					coordStart.y = dStartNorthing;
					coordStart.z = startElevation;

					coordEnd = Utils.CalculateTraverse3D( coordStart, dDistance, dBearing, angle, instHeight, targetHeight );
					// mDistance already holds the typed slope distance.
					mZenithAngle = angle; mInstrumentHeight = instHeight; mTargetHeight = targetHeight;

					// Put coordinates back for as the next start point for the 'next' button.

					ePageEasting2.setText(decFmtDist.format(coordEnd.x));
					ePageNorthing2.setText(decFmtDist.format(coordEnd.y));
					ePageHeight2.setText(decFmtElevation.format(coordEnd.z));
				}
			}
			else
			{
				// 2D

				Coord coordStart = new Coord();
				coordStart.x = dStartEasting;
				coordStart.y = dStartNorthing;

				// 2D gives no height, so the height output is not written here.
				Coord coordEnd = Utils.CalculateTraverse2D( coordStart, dDistance, dBearing );

				// Put coordinates back for as the next start point for the 'next' button.

				ePageEasting2.setText( decFmtDist.format( coordEnd.x ) );
				ePageNorthing2.setText( decFmtDist.format( coordEnd.y ) );
			}

			// Reached only when every number read. The dialog takes its coordinates from the
			// output fields just filled.
			onAddTarget( v );
		}
		catch( NumberFormatException e )
		{
			Toast.makeText( this, "Could not read number", Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Offers to store the computed target as a new DER point. Its coordinates come from the output
	 * fields, its number from the job's next default, its source from mPointID, and its
	 * observation from the m fields set by the last Compute.
	 */
	public void onAddTarget( View v )
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		final boolean northingsFirst = prefs.getBoolean( "NorthingsBeforeEastings", false );

		EditText ePageEasting2 = findViewById(R.id.editTextEasting2);
		EditText ePageNorthing2 = findViewById(R.id.editTextNorthing2);
		EditText ePageHeight2 = findViewById(R.id.editTextHeight2);

		LayoutInflater factory = LayoutInflater.from( this );

		View popView;
		if( northingsFirst )
			popView = factory.inflate(R.layout.enter_point_ne, null);
		else
			popView = factory.inflate(R.layout.enter_point_en, null);

		final EditText eName = popView.findViewById(R.id.editTextName);
		final EditText eEasting = popView.findViewById(R.id.editTextEasting);
		final EditText eNorthing = popView.findViewById(R.id.editTextNorthing);
		final EditText eElevation = popView.findViewById(R.id.editTextElevation);
		final EditText eDescription = popView.findViewById(R.id.editTextDescription);

		eEasting.setText( ePageEasting2.getText().toString() );
		eNorthing.setText( ePageNorthing2.getText().toString() );

		// In 3D, as saved in Survey3D, the computed height is used. In 2D the target takes the
		// station's height, or 0 when there is no station.
		if( prefs.getBoolean( "Survey3D", false ) )
			eElevation.setText( ePageHeight2.getText().toString() );
		else
		{
			double dElevation = 0.0;

			if( mPointID >= 0 )
			{
				SurveyPoint pt = db.getPoint( mPointID );

				if( pt != null )
					dElevation = pt.getElevation();
			}

			eElevation.setText( Double.toString( dElevation ) );
		}

		int nNextDefaultPointNumber = db.getNextDefaultPointNumberForJob( mJobID );
		eName.setText( Integer.toString( nNextDefaultPointNumber ) );

		// Need this later

		final AppCompatActivity finalAct = this;

		new AlertDialog.Builder( this )
			    .setTitle( "Enter point name and coordinates" )
			    .setView( popView )
				.setPositiveButton( "OK", new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						try
						{
							int nNumber = Integer.parseInt(eName.getText().toString());

							// The number is checked before the coordinates are parsed, so a clash
							// is reported even when other fields are invalid.
							if( Utils.pointAlreadyExists( db, mJobID, nNumber ) )
							{
								new AlertDialog.Builder(finalAct)
										.setTitle( "Point number " + Integer.toString( nNumber ) + " already exists!" )
										.setPositiveButton( "OK", null )
										.show();
							}
							else
							{
								// Get data from edit boxes.

								double dEasting = Utils.MyParseDoubleLocale(eEasting.getText().toString());
								double dNorthing = Utils.MyParseDoubleLocale(eNorthing.getText().toString());
								double dElevation = Utils.MyParseDoubleLocale(eElevation.getText().toString());

								SurveyPoint pt = new SurveyPoint();

								pt.setJobID( mJobID );
								pt.setPointNumber( nNumber );
								pt.setSource( "DER" );
								pt.setEasting( dEasting );
								pt.setNorthing( dNorthing );
								pt.setElevation( dElevation );
								pt.setDescription(eDescription.getText().toString());

								if( mPointID >= 0 ) // Just in case no points!
									pt.setSourcePointID( mPointID );

								// The observation Compute used, so that recomputing the point
								// from its station puts it where Compute did.
								pt.setBearing( mBearing );
								pt.setDistance( mDistance );
								pt.setZenithAngle( mZenithAngle );
								pt.setInstrumentHeight( mInstrumentHeight );
								pt.setTargetHeight( mTargetHeight );

								db.addPoint( pt );

								// Keeps the station selected, and false leaves the output fields
								// filled so onNext can find the new point from them.
								PopulatePointSpinner( mPointID, false );
							}
						}
						catch( NumberFormatException e )
						{
							Toast.makeText( finalAct, "Invalid number", Toast.LENGTH_LONG ).show();
						}
					}
				} )
				.setNegativeButton( "Cancel", null )
				.create()
				.show();
	}

	/**
	 * Moves the station to the stored point findClosestPoint returns for the target in the output
	 * fields, passing 1.0 as its last argument, then clears the observation inputs for the next
	 * leg. If no point is found or the fields do not parse, the page is left as it is.
	 */
	public void onNext( View v )
	{
		EditText ePageEasting = findViewById(R.id.editTextEasting1);
		EditText ePageNorthing = findViewById(R.id.editTextNorthing1);
		EditText ePageHeight1 = findViewById(R.id.editTextHeight1);
		EditText ePageDistance = findViewById(R.id.editTextDistance);
		EditText ePageBearingDeg = findViewById(R.id.editTextBearingDeg);
		EditText ePageBearingMin = findViewById(R.id.editTextBearingMin);
		EditText ePageBearingSec = findViewById(R.id.editTextBearingSec);
		EditText ePageVerticalDistance = findViewById(R.id.editTextVerticalDistance);
		EditText ePageBearingDegZ = findViewById(R.id.editTextBearingDegZ);
		EditText ePageBearingMinZ = findViewById(R.id.editTextBearingMinZ);
		EditText ePageBearingSecZ = findViewById(R.id.editTextBearingSecZ);
		EditText ePageEasting2 = findViewById(R.id.editTextEasting2);
		EditText ePageNorthing2 = findViewById(R.id.editTextNorthing2);

		try
		{
			double dEasting = Utils.MyParseDoubleLocale(ePageEasting2.getText().toString());
			double dNorthing = Utils.MyParseDoubleLocale(ePageNorthing2.getText().toString());

			int nNextPointID = db.findClosestPoint( mJobID, dEasting, dNorthing, 1.0 );

			if( nNextPointID >= 0 )
			{
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

				SharedPreferences.Editor edit = prefs.edit();
				// CurrentPointID is saved here as well as by the spinner listener, so onEdit and
				// onDelete see the new station even before the listener runs.
				edit.putLong( "CurrentPointID", (long)nNextPointID );
				edit.commit();

				PopulatePointSpinner( (long)nNextPointID, true );
			}
			else
			{
				Toast.makeText( this, "Could not find target point. Did you add it ?", Toast.LENGTH_LONG).show();

				return;
			}
		}
		catch( NumberFormatException e )
		{
			Toast.makeText( this, "Could not find target point. Did you add it ?", Toast.LENGTH_LONG).show();

			return;
		}

		// Now clear the text on screen

		ePageDistance.setText( "" );
		ePageBearingDeg.setText( "" );
		ePageBearingMin.setText( "" );
		ePageBearingSec.setText( "" );
		// Focus goes to the seconds field, the one bearing field visible in every format. Station
		// height and instrument and target heights are not cleared, so they carry over to the next
		// leg.
		ePageBearingSec.requestFocus();
		ePageVerticalDistance.setText( "" );
		ePageBearingDegZ.setText( "" );
		ePageBearingMinZ.setText( "" );
		ePageBearingSecZ.setText( "" );
		ePageEasting2.setText( "" );
		ePageNorthing2.setText( "" );
	}

	/**
	 * Switches between a plain bearing and an angle right from the back sight by changing the back
	 * sight row and label. Quadrant bearings are hidden while the back sight is used, because
	 * Compute ignores the quadrant then.
	 */
	public void onClickUseBackSightPoint( View v )
	{
		CheckBox cb = findViewById(R.id.checkBoxUseBackSightPoint);
		TextView tvBearingOfB = (TextView)findViewById( R.id.textViewBearingOfB );

		if( cb.isChecked() )
		{
			TableRow row2b = findViewById( R.id.tableRow2b );
			row2b.setVisibility( View.VISIBLE );

			tvBearingOfB.setText( "Angle Right to B" );

			// If you are using back sight bearing to establish the angle to the target, you can't use quadrant bearings.
			CheckBox cb1 = findViewById( R.id.checkBoxQuadrantBearings );
			cb1.setVisibility( View.GONE );

			Spinner spinnerQuadrant = (Spinner)findViewById( R.id.spinnerQuadrant );
			spinnerQuadrant.setVisibility( View.GONE );
		}
		else
		{
			TableRow row2b = findViewById( R.id.tableRow2b );
			row2b.setVisibility( View.GONE );

			tvBearingOfB.setText( "Bearing of B" );

			CheckBox cb1 = findViewById( R.id.checkBoxQuadrantBearings );
			cb1.setVisibility( View.VISIBLE );

			Spinner spinnerQuadrant = (Spinner)findViewById( R.id.spinnerQuadrant );
			// When the back sight is turned off, the quadrant spinner reappears only if quadrant
			// bearings were left on.
			spinnerQuadrant.setVisibility( mbQuadrantBearings ? View.VISIBLE : View.GONE );
		}
	}

	/**
	 * Keeps mbQuadrantBearings in step with its box; Compute reads the flag, not the box.
	 */
	public void onClickQuadrantBearings( View v )
	{
		CheckBox cb = findViewById(R.id.checkBoxQuadrantBearings);
		mbQuadrantBearings = cb.isChecked();

		Spinner spinnerQuadrant = (Spinner)findViewById( R.id.spinnerQuadrant );
		spinnerQuadrant.setVisibility( mbQuadrantBearings ? View.VISIBLE : View.GONE );
	}
}
