/*
 * Shows the survey points of the current job on a custom view, which the user can drag and pinch
 * to pan and zoom. World coordinates (easting and northing) become pixels through shared fields:
 * an origin, an offset in world units and a pixels-per-world-unit scale. DetermineDataExtents fits
 * these to the job's points and sets the scale to 0. The next Panel.onDraw sees that 0, fits the
 * scale to the view width and centres the map, then draws the points, source arrows, scale bar and
 * north arrow. The touch listener calls PanMap and ZoomMap, which change the same fields, and then
 * invalidates the panel so onDraw runs again.
 */
package net.norvolin.handysurveyingtools;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The activity and its inner Panel share the map state below, so onDraw reads what the touch
 * handlers and DetermineDataExtents write.
 */
public class MapActivity extends AppCompatActivity {
    MySQLiteHelper db;
    int mJobID=-1;

    boolean m_bCentreMap;
    List<SurveyPoint> m_ref_SurveyPoints;
    List<SurveyPoint> m_SurveyPoints;
    Panel m_panel;
    boolean m_bClicked;
    float m_fClickedX;
    float m_fClickedY;
    /**
     * Offset in world units added after the origin is subtracted: pixelX = (X - origin + offset) *
     * scale. Panning and centring change only these offsets.
     */
    double m_dXOffset;
    double m_dYOffset;
    /**
     * World corner (minimum easting and northing of the data) that pixel positions are measured
     * from.
     */
    double m_dMapOriginX;
    double m_dMapOriginY;
    /**
     * World width shown across the full view width. Zooming keeps it equal to view width /
     * m_dMapWorldToScreen.
     */
    double m_dMapWorldRangeX;
    /**
     * Middle of the data's bounding box, used by the one-time centring at the end of onDraw.
     */
    double m_dMapCentreX;
    double m_dMapCentreY;
    /**
     * Zoom limits on m_dMapWorldRangeX, checked by ZoomMap before it accepts a new scale.
     */
    double m_dMaxWorldRangeX;
    double m_dMinWorldRangeX;
    /**
     * Pixels per world unit. A value of 0.0 tells onDraw to refit the scale and recentre on its
     * next pass.
     */
    double m_dMapWorldToScreen;
    /**
     * When true, onDraw centres on m_dCurrentX/m_dCurrentY instead of the data.
     */
    boolean m_bHaveCurrentXY;
    double m_dCurrentX;
    double m_dCurrentY;

    /**
     * View size recorded at the last fit. ZoomMap uses it to turn a scale into a world range and
     * to get the aspect ratio.
     */
    double m_dScreenWidthPixels;
    double m_dScreenHeightPixels;

    /**
     * Touch handlers keep this matrix updated with the gesture, alongside the map fields that
     * onDraw uses.
     */
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    // We can be in one of these 3 states
    static final int NONE = 0;
    /**
     * Gesture state: DRAG after one finger goes down, ZOOM after a second finger lands more than
     * 10 px from the first, NONE after any finger is lifted.
     */
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE;
    // Remember some things for zooming
    float oldDist = 0f;
    /**
     * Last touch position, reset after each drag step so each move pans only by the change since
     * the previous event.
     */
    float start_x=0,start_y=0;
    float mid_x=0,mid_y=0;

    /** Determine the space between the first two fingers */
    private float spacing(MotionEvent event) {
        float x = 0;
        float y = 0;
        // With fewer than two pointers this returns 0, which the callers' greater-than-10 checks
        // reject.
        if( event.getPointerCount() >= 2) {
            x = event.getX(0) - event.getX(1);
            y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }
        return 0.0f;
    }

    /** Scale the map by the given factor, keeping the centre of the view in place */
    void ZoomMap( double iScaleFactor, float iWorldCentreX, float iWorldCentreY )
    {
        // Worked example: at 2 px/m on a 1000 px wide view the range is 500 m. A factor of 1.25
        // gives 2.5 px/m, so the new range is 1000 / 2.5 = 400 m.
        double lfNewWorldToScreen = m_dMapWorldToScreen * iScaleFactor;
        double lfNewWorldRangeX = m_dMapWorldRangeX;
        double lfNewWorldRangeEastingX = m_dScreenWidthPixels / lfNewWorldToScreen;

        // Rejects the whole step if the new range falls outside the limits, so the scale and the
        // origin stay unchanged together.
        if (!((lfNewWorldRangeEastingX >= m_dMinWorldRangeX) && (lfNewWorldRangeEastingX <= m_dMaxWorldRangeX)))
            return;

        m_dMapWorldToScreen = lfNewWorldToScreen;
        lfNewWorldRangeX = lfNewWorldRangeEastingX;

        // Moves the origin by half the change in range so that the world point at the view centre
        // stays put. In the example above the origin moves 50 m east. Since the centre is at
        // origin - offset + range/2, it is unchanged.
        double lfNewMapOriginX = m_dMapOriginX + m_dMapWorldRangeX / 2.0 - lfNewWorldRangeX / 2.0;
        // Does the same for northing, scaling the range by height/width because the visible
        // northing span depends on the aspect ratio.
        double lfNewMapOriginY = m_dMapOriginY + m_dMapWorldRangeX * (m_dScreenHeightPixels / m_dScreenWidthPixels) / 2.0 - lfNewWorldRangeX * (m_dScreenHeightPixels / m_dScreenWidthPixels) / 2.0;

        m_dMapWorldRangeX = lfNewWorldRangeX;
        m_dMapOriginX = lfNewMapOriginX;
        m_dMapOriginY = lfNewMapOriginY;
    }

    /**
     * Turns a pixel drag into world units: 100 px at 2 px/m moves the offset 50 m. The Y shift is
     * subtracted because screen Y grows downward while northing grows upward.
     */
    void PanMap( double iPixelShiftX, double iPixelShiftY )
    {
        m_dXOffset += iPixelShiftX / m_dMapWorldToScreen;
        m_dYOffset -= iPixelShiftY / m_dMapWorldToScreen;
    }


    public void DetermineDataExtents()
    {
        // Start values lie outside any expected coordinate, so the first point replaces them in
        // every comparison.
        double lfMinX=40E6,
                lfMinY=40E6,
                lfMaxX=-40E6,
                lfMaxY=-40E6;

        // Reloads the job's points from the database, so the extents always follow what is stored.
        m_SurveyPoints=db.getAllPointsForJob(mJobID);

        int count_until_here = m_SurveyPoints.size();
        // With no points the start values would stay and give a negative range, so the map is
        // fitted round 0,0 instead.
        if (count_until_here == 0)
            lfMinX = lfMinY = lfMaxX = lfMaxY = 0.0;

        // Builds the bounding box of all eastings and northings.
        for ( int i=0;i<m_SurveyPoints.size();i++)
        {
            double X = m_SurveyPoints.get(i).getEasting();
            double Y = m_SurveyPoints.get(i).getNorthing();

            if (X < lfMinX)
                lfMinX = X;

            if (X > lfMaxX)
                lfMaxX = X;


            if (Y < lfMinY)
                lfMinY = Y;

            if (Y > lfMaxY)
                lfMaxY = Y;
        }


        // Example: eastings 100–200 and northings 50–120 give extents 100 and 70.
        double lfWorldXExtent = lfMaxX - lfMinX;
        double lfWorldYExtent = lfMaxY - lfMinY;

        // A single point, or all points at one spot, gives zero extents. Using 0.1 avoids a zero
        // range, which would make the scale in onDraw infinite.
        if(lfWorldXExtent == 0.0 && lfWorldYExtent == 0.0)
        {
            lfWorldXExtent = 0.1;
            lfWorldYExtent = 0.1;
        }

        // The larger extent sets the range, so the wider dimension of the data fits the view
        // width.
        if(lfWorldXExtent > lfWorldYExtent)
            m_dMapWorldRangeX = lfWorldXExtent;
        else
            m_dMapWorldRangeX = lfWorldYExtent;

        // Triples the range so the data fills about a third of the width. In the example, 100
        // becomes 300.
        m_dMapWorldRangeX *= 3.0;

        // Allows zooming out to ten times the fitted range, 3000 in the example. The zoom-in limit
        // is a fixed very small width.
        m_dMaxWorldRangeX = m_dMapWorldRangeX * 10.0;
        m_dMinWorldRangeX = 0.000005;

        // The origin is the lower-left corner of the data, here (100, 50).
        m_dMapOriginX = lfMinX;
        m_dMapOriginY = lfMinY;

        // Gives the middle of the box, here (150, 85). For a single point at (10, 20) the forced
        // 0.1 extent gives (10.05, 20.05).
        m_dMapCentreX = (lfMinX + (lfWorldXExtent + lfMinX)) / 2.0;
        m_dMapCentreY = (lfMinY + (lfWorldYExtent + lfMinY)) / 2.0;

        // Marks the fit as stale, so the next onDraw recomputes the scale from the new range and
        // the real view width.
        m_dMapWorldToScreen = 0.0;

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        m_bCentreMap=true; // Always centre when starting the app.

        // Database helper used here and by every onDraw to load points and look up source points.
        db = new MySQLiteHelper(this);

        // The gradient is applied only when a framework action bar exists.
        ActionBar bar = getActionBar();
        if( bar != null )
        {
            bar.setBackgroundDrawable( getResources().getDrawable(R.drawable.action_bar_gradient) );
        }

        m_panel=new Panel(this); // The MapView panel.
        setContentView(m_panel);
        m_bClicked=false;

        // Resets the map state. The 1.0 scale set below is replaced by 0.0 in
        // DetermineDataExtents, so the first draw always does the fit.
        m_dXOffset=0.0;
        m_dYOffset=0.0;
        m_dMapOriginX=0.0;
        m_dMapOriginY=0.0;
        m_dMapWorldRangeX=0.0;
        m_dMaxWorldRangeX=0.0;
        m_dMinWorldRangeX=0.0;
        m_dMapWorldToScreen=1.0;
        m_dScreenWidthPixels=0;
        m_dScreenHeightPixels=0;
        m_bHaveCurrentXY=false;
        m_dCurrentX=0;
        m_dCurrentY=0;


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The job ID is stored as a long and narrowed to int. With no stored value, job 0 is
        // shown.
        mJobID = (int)prefs.getLong("CurrentJobID", 0);

        // Must run after db and mJobID are set, since it queries the points of that job.
        DetermineDataExtents();

        // Both display settings are read once, when the activity is created.
        boolean KeepScreenOn=prefs.getBoolean("KeepScreenOn", false);
        if (KeepScreenOn)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        boolean AutoRotate=prefs.getBoolean("AutoRotate", false);
        if (AutoRotate)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        else
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Drives panning and zooming. Each handled move changes the map fields and invalidates the
        // panel.
        m_panel.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Decode the motion event.
                int action = (event.getAction() & MotionEvent.ACTION_MASK);
                switch(action) {
                    // Records where the drag starts. Later moves measure from here.
                    case MotionEvent.ACTION_DOWN:   // first finger down only
                        savedMatrix.set(matrix);

                        start_x=event.getX();
                        start_y=event.getY();

                        mode = DRAG;
                        break;
                    case MotionEvent.ACTION_UP: // first finger lifted
                    // Lifting either finger ends the gesture, so a pinch does not turn into a drag
                    // when one finger stays down.
                    case MotionEvent.ACTION_POINTER_UP: // second finger lifted
                        mode = NONE;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN: // first and second finger down
                        oldDist = spacing(event);
                        // A second finger within 10 px of the first is ignored. This keeps the
                        // later newDist/oldDist ratio away from dividing by a tiny spacing.
                        if (oldDist > 10f) {
                            savedMatrix.set(matrix);
                            // We take the midpoint between the 2 pointers as centre of the scaling operation.
                            mid_x=(event.getX(0)+event.getX(1))/2;
                            mid_y=(event.getY(0)+event.getY(1))/2;
                            mode = ZOOM;
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (mode == DRAG)
                        { // handle drag events
                            // The matrix is rebuilt from the saved state plus this step's delta.
                            matrix.set(savedMatrix);
                            float dx=event.getX()-start_x;
                            float dy=event.getY()-start_y;
                            matrix.postTranslate(dx, dy);
                            // Pans the map by the pixel delta since the previous move.
                            PanMap(dx, dy);
                            m_bClicked=true;
                            m_fClickedX=event.getX();
                            m_fClickedY=event.getY();
                            m_panel.invalidate();

                            // Resetting the start point makes the next delta relative to this
                            // event rather than to the first touch.
                            start_x=event.getX();
                            start_y=event.getY();
                        }
                        else if (mode == ZOOM)
                        { // handle scaling events
                            float newDist = spacing(event);
                            // Steps where the fingers come within 10 px are skipped, keeping
                            // oldDist from the last accepted step.
                            if (newDist > 10f) {
                                matrix.set(savedMatrix);
                                // Example: spacing grows from 200 to 220 px, so scale = 1.1 and
                                // the map zooms in by 10%.
                                float scale = newDist / oldDist;
                                matrix.postScale(scale, scale, mid_x, mid_y);
                                // ZoomMap scales about the view centre. The pinch midpoint is
                                // passed in but only the factor shapes the result.
                                ZoomMap(scale, mid_x, mid_y);
                                m_panel.invalidate();

                                mid_x=(event.getX(0)+event.getX(1))/2;
                                mid_y=(event.getY(0)+event.getY(1))/2;
                                // ZoomMap multiplies the scale, so each event applies only the
                                // change since the last one.
                                oldDist=newDist;
                            }
                        }
                        break;
                }
                // Returning true consumes every event, so the panel keeps getting the rest of the
                // gesture.
                return true;
            }

        });
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // A redraw reloads the points, so changes made while the activity was hidden appear on
        // return.
        m_panel.invalidate();

    }


    @Override
    public void onPause()
    {
        super.onPause();

    }

    /**
     * Refits to the current data. DetermineDataExtents zeroes the scale, so the invalidated draw
     * recomputes it and recentres.
     */
    public void CentreMap()
    {
        DetermineDataExtents();
        m_panel.invalidate();

    }




    /**
     * Flips the stored breadcrumbs flag, which defaults to true, and reports the new state in a
     * toast.
     */
    public void ShowHideBreadcrumbs(View view)
    {


        Context context = view.getContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean bShowBreadcrumbs=prefs.getBoolean("ShowBreadcrumbs", true);
        bShowBreadcrumbs=!bShowBreadcrumbs;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ShowBreadcrumbs", bShowBreadcrumbs);
        // commit() writes synchronously, so onDraw reads the new value on its next pass.
        editor.commit();
        String toastMessage;

        if (bShowBreadcrumbs)
            toastMessage="Showing track logs";
        else
            toastMessage="Hiding track logs";

        Toast toast = Toast.makeText(context, toastMessage, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Same toggle as above for the survey-point flag, which also defaults to true.
     */
    public void ShowHideSurveyPoints(View view)
    {


        Context context = view.getContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean bShowPoints=prefs.getBoolean("ShowSurveyPoints", true);
        bShowPoints=!bShowPoints;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ShowSurveyPoints", bShowPoints);
        editor.commit();
        String toastMessage;

        if (bShowPoints)
            toastMessage="Showing SurveyPoints";
        else
            toastMessage="Hiding SurveyPoints";

        Toast toast = Toast.makeText(context, toastMessage, Toast.LENGTH_LONG);
        toast.show();
    }
    /**
     * Flips the arrow flag, which defaults to false. When the flag is false the toast names the
     * human figure instead.
     */
    public void ShowHideDirectionArrow()
    {
        // Change the value of the setting for showing direction arrow or not.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        boolean bShowDirectionArrow=prefs.getBoolean("ShowDirectionArrow", false);
        bShowDirectionArrow=!bShowDirectionArrow;
        editor.putBoolean("ShowDirectionArrow", bShowDirectionArrow);
        editor.commit();

        String toastMessage;

        if (bShowDirectionArrow)
            toastMessage="Showing direction arrow";
        else
            toastMessage="Showing human figure";

        Toast toast = Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG);
        toast.show();
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }




    /**
     * Custom view that renders the map. It reads the activity's fields and the preferences on
     * every draw.
     */
    class Panel extends View {
        public Panel(Context context) {
            super(context);
        }

        /**
         * Formats a distance as a string. The metric branch treats the value as metres. The
         * nautical and imperial branches divide by 6076.12 or 5280 and label leftovers "ft", so
         * there the value is treated as feet.
         */
        String DistanceString(double iDistanceMetres, boolean iMetric, boolean iNautical, boolean iMetricMoreThanOneKMShowMetresAsWell, boolean iShowDecimalMetres, boolean iShowDecimalDistance)
        {
            String DistanceStr;

            // Values larger than two billion in either direction are shown as "?".
            if(Math.abs(iDistanceMetres) > 2000000000.0 )
            {
                DistanceStr="?";
                return DistanceStr;
            }

            if(iMetric)
            {
                if(iDistanceMetres < 1000)
                {
                    // Below 1 m with decimals enabled, two decimals are kept: 0.456 gives "0.46
                    // m". Otherwise the value is rounded to whole metres: 12.6 gives "13 m".
                    if ((iShowDecimalMetres)&&(iDistanceMetres < 1))
                        DistanceStr=new DecimalFormat("#.##").format((iDistanceMetres))+" m";
                    else
                        DistanceStr=Integer.toString((int)(iDistanceMetres+0.5))+" m";
                }
                else
                {
                    double lfKM=iDistanceMetres/1000.0;
                    // Example: 1234 gives "1.234 km" with this flag. Without it, 2360 gives "2.4
                    // km". With decimal distance on and at least 10 km, 12345 gives "12 km".
                    if(iMetricMoreThanOneKMShowMetresAsWell)
                        DistanceStr=new DecimalFormat("###.###").format(lfKM)+" km";
                    else
                    if ((iShowDecimalDistance)&&(lfKM >= 10))
                        DistanceStr=new DecimalFormat("###").format(lfKM)+" km";
                    else
                        DistanceStr=new DecimalFormat("###.#").format(lfKM)+" km";
                }
            }
            else
            if(iNautical)
            {
                // Below one nautical mile, values from a tenth of a mile up are shown as nm unless
                // the flag forces feet. For example, 3038.06 gives "0.5 nm".
                if(iDistanceMetres < 6076.12)
                {
                    if(!iMetricMoreThanOneKMShowMetresAsWell && !(iDistanceMetres < 607.612))
                    {
                        double lfNM=iDistanceMetres/6076.12;
                        if ((iShowDecimalDistance)&&(lfNM >= 10))
                            DistanceStr=new DecimalFormat("###").format(lfNM)+" nm";
                        else
                            DistanceStr=new DecimalFormat("###.##").format(lfNM)+" nm";
                    }
                    else
                        DistanceStr=Integer.toString((int)(iDistanceMetres+0.5))+" ft";
                }
                else
                {
                    // With the flag, shows whole nautical miles plus rounded leftover feet: 7000
                    // gives "1 nm, 924 ft".
                    if(iMetricMoreThanOneKMShowMetresAsWell)
                    {
                        int nm=(int)(iDistanceMetres/6076.12);
                        DistanceStr=Integer.toString(nm)+" nm, "+Integer.toString((int)(iDistanceMetres-nm*6076.12+0.5))+ " ft";
                    }
                    else
                    {
                        double lfNM=iDistanceMetres/6076.12;
                        if ((iShowDecimalDistance)&&(lfNM >= 10))
                            DistanceStr=new DecimalFormat("###").format(lfNM)+" nm";
                        else
                            DistanceStr=new DecimalFormat("###.##").format(lfNM)+" nm";
                    }
                }
            }
            else
            {
                // The first else binds to the inner if and the second to this outer if. So below
                // 5280 the choice is miles or feet, and above it the branches that follow apply.
                if(iDistanceMetres < 5280)
                    if(!iMetricMoreThanOneKMShowMetresAsWell && !(iDistanceMetres < 528))
                    {
                        double lfMiles=iDistanceMetres/5280.0;
                        if ((iShowDecimalDistance)&&(lfMiles >= 10))
                            DistanceStr=new DecimalFormat("###").format(lfMiles)+" miles";
                        else
                            DistanceStr=new DecimalFormat("###.##").format(lfMiles)+" miles";
                    }
                    else
                        DistanceStr=Integer.toString((int)(iDistanceMetres+0.5))+" ft";
                else
                {
                    if(iMetricMoreThanOneKMShowMetresAsWell)
                    {
                        // Both miles and feet.
                        int lMiles=(int)(iDistanceMetres/5280.0);
                        // Example: 7000 gives "1 mile, 1720 ft". The plural is used for anything
                        // other than exactly one mile.
                        DistanceStr=Integer.toString(lMiles)+(lMiles==1?" mile, ":" miles, ")+Integer.toString((int)(iDistanceMetres-lMiles*5280.0+0.5))+ " ft";
                    }
                    else
                    {
                        double lfMiles=iDistanceMetres/5280.0;
                        if ((iShowDecimalDistance)&&(lfMiles >= 10))
                            DistanceStr=new DecimalFormat("###").format(lfMiles)+" miles";
                        else
                            DistanceStr=new DecimalFormat("###.##").format(lfMiles)+" miles";
                    }
                }
            }

            return DistanceStr;

        }




        @Override
        public void onDraw (Canvas iCanvas)
        {
            // Settings are re-read on every draw, so toggles and option changes apply at the next
            // redraw.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            boolean m_bDarkMode=prefs.getBoolean("DarkMode", false);
            boolean m_bMetric=prefs.getBoolean("Metric", true);
            boolean m_bNautical=prefs.getBoolean("Nautical", false);
            int m_iTextSize=prefs.getInt("TextSize", 40);
            boolean m_bShowBreadcrumbs=prefs.getBoolean("ShowBreadcrumbs", true);

            boolean m_bShowSurveyPoints=prefs.getBoolean("ShowSurveyPoints", true);
            int m_iTrackLogLineThickness=prefs.getInt("TracklogThickness", 2);

            int m_nBreadcrumbsColour;

            // Source-arrow lines use a darker red in dark mode and a light red otherwise.
            if (m_bDarkMode)
                m_nBreadcrumbsColour = android.graphics.Color.rgb(208, 96, 96);
            else
                m_nBreadcrumbsColour = android.graphics.Color.rgb(255, 144, 144);



            boolean m_bShowDirectionArrow=prefs.getBoolean("ShowDirectionArrow", false);
            boolean m_bShowReferenceSet=prefs.getBoolean("ShowReferenceSet", true);
            boolean m_bAppendDescToNameOnExport=prefs.getBoolean("AppendDescToNameOnExport", false);

            boolean m_bShowRoute=prefs.getBoolean("ShowRoute", false);
            boolean m_bShowGotoLine=prefs.getBoolean("ShowGotoLine", false);


            // The clip bounds give the drawable size used for centring, Y flipping and the scale
            // bar.
            Rect dirty = iCanvas.getClipBounds();
            int width = dirty.width();
            int height = dirty.height();

            double lfScreenLimitX=width, lfScreenLimitY=height;

            // Find the extents of the data. How wide and high it is in metres.
            double lfMinX=40E6,
                    lfMinY=40E6,
                    lfMaxX=-40E6,
                    lfMaxY=-40E6;

            // Reloads the points on every draw and replaces the list the activity holds.
            m_SurveyPoints=db.getAllPointsForJob(mJobID);

            int count_until_here = m_SurveyPoints.size();
            // Same bounding-box pass as DetermineDataExtents. Here it refreshes only the zoom-out
            // limit, not the origin or the range.
            if (count_until_here == 0)
                lfMinX = lfMinY = lfMaxX = lfMaxY = 0.0;

            for ( int i=0;i<m_SurveyPoints.size();i++)
            {
                double X = m_SurveyPoints.get(i).getEasting();
                double Y = m_SurveyPoints.get(i).getNorthing();

                if (X < lfMinX)
                    lfMinX = X;

                if (X > lfMaxX)
                    lfMaxX = X;


                if (Y < lfMinY)
                    lfMinY = Y;

                if (Y > lfMaxY)
                    lfMaxY = Y;
            }


            double lfWorldXExtent = lfMaxX - lfMinX;
            double lfWorldYExtent = lfMaxY - lfMinY;

            if(lfWorldXExtent == 0.0 && lfWorldYExtent == 0.0)
            {
                lfWorldXExtent = 0.1;
                lfWorldYExtent = 0.1;
            }

            double lfWorldRangeX;
            if(lfWorldXExtent > lfWorldYExtent)
                lfWorldRangeX = lfWorldXExtent;
            else
                lfWorldRangeX = lfWorldYExtent;

            lfWorldRangeX *= 3.0;

            // The maximum range follows the current data each frame, so added points widen how far
            // ZoomMap can zoom out.
            m_dMaxWorldRangeX = lfWorldRangeX * 10.0;
            m_dMinWorldRangeX = 0.000005;

            // A zero scale means a fit is pending, set by DetermineDataExtents at start-up or by
            // CentreMap.
            if (m_dMapWorldToScreen == 0.0)
            {
                m_dScreenWidthPixels=width;
                m_dScreenHeightPixels=height;

                // Example: 1080 px across a 300 m range gives 3.6 px/m.
                m_dMapWorldToScreen = m_dScreenWidthPixels / m_dMapWorldRangeX;

                // Now figure out how to move the coordinate system so that we get a centering in both X and Y.
                // Move to the current position, or if we don't have that either yet, then the centre of the data.
                double lfExampleX, lfExampleY;

                // The current position is preferred as the centre when known. Otherwise the middle
                // of the window that starts at the origin is used.
                if (m_bHaveCurrentXY)
                {
                    lfExampleX = m_dCurrentX;
                    lfExampleY = m_dCurrentY;
                }
                else
                {
                    // The northing span is range × height/width, matching the view's aspect ratio.
                    lfExampleX = m_dMapOriginX + m_dMapWorldRangeX / 2.0;
                    lfExampleY = m_dMapOriginY + m_dMapWorldRangeX * lfScreenLimitY / lfScreenLimitX / 2.0;
                }

                // Chooses offsets that map the chosen point to the view centre. Substituting into
                // pixelX = (X - origin + offset) × scale gives width/2, and the flipped Y gives
                // height/2.
                m_dXOffset=lfScreenLimitX / 2.0 / m_dMapWorldToScreen - lfExampleX + m_dMapOriginX;
                m_dYOffset=lfScreenLimitY / 2.0 / m_dMapWorldToScreen - lfExampleY + m_dMapOriginY;
            }
            else
            {
                // After the fit, the view follows the current position only when AutoCentreMap is
                // on and a position is known.
                if (prefs.getBoolean("AutoCentreMap", false) && m_bHaveCurrentXY)
                {
                    // Keep current position centred in both X and Y.
                    m_dXOffset=lfScreenLimitX / 2.0 / m_dMapWorldToScreen - m_dCurrentX + m_dMapOriginX;
                    m_dYOffset=lfScreenLimitY / 2.0 / m_dMapWorldToScreen - m_dCurrentY + m_dMapOriginY;
                }
            }

            // Create a Paint object, used to fill the background with black (or light grey).
            Paint paint = new Paint();
            // The background is black in dark mode and light grey otherwise.
            if (m_bDarkMode) // Dark mode?
                paint.setColor(Color.BLACK);
            else
                paint.setColor(Color.LTGRAY);
            paint.setStyle(Paint.Style.FILL);
            // Fill background.
            iCanvas.drawPaint(paint);

            // Create a Paint object, used to draw the scale bar.
            Paint MainPaint = new Paint();
            // Set colour.
            if (m_bDarkMode) // Dark mode?
                MainPaint.setColor(Color.WHITE);
            else
                MainPaint.setColor(Color.BLACK);
            MainPaint.setStyle(Paint.Style.FILL);
            // Lines are drawn at twice the tracklog thickness setting, so the default of 2 gives 4
            // px.
            float l_fMainLineThickness=2*m_iTrackLogLineThickness;
            MainPaint.setStrokeWidth(l_fMainLineThickness);

            // Create a Paint object, used to draw the compass
            Paint CompassPaint = new Paint();
            // Set colour.
            CompassPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            if (m_bDarkMode) // Dark mode?
                CompassPaint.setColor(Color.WHITE);
            else
                CompassPaint.setColor(Color.BLACK);

            // Create a Paint object, used to draw text.
            Paint TextPaint = new Paint();
            // Set colour.
            if (m_bDarkMode) // Dark mode?
                TextPaint.setColor(Color.WHITE);
            else
                TextPaint.setColor(Color.BLACK);
            TextPaint.setTextSize(m_iTextSize);


            Paint RedPaint = new Paint();
            // Set colour.
            RedPaint.setColor(Color.RED);
            RedPaint.setStyle(Paint.Style.FILL);

            Paint BreadcrumbsPaint = new Paint();
            BreadcrumbsPaint.setDither(true);
            BreadcrumbsPaint.setColor(m_nBreadcrumbsColour);
            BreadcrumbsPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            BreadcrumbsPaint.setStrokeJoin(Paint.Join.ROUND);
            BreadcrumbsPaint.setStrokeCap(Paint.Cap.ROUND);
            BreadcrumbsPaint.setStrokeWidth(l_fMainLineThickness);


            Paint RouteLinePaint = new Paint();
            RouteLinePaint.setDither(true);
            RouteLinePaint.setColor(Color.BLUE);
            RouteLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            RouteLinePaint.setStrokeJoin(Paint.Join.ROUND);
            RouteLinePaint.setStrokeCap(Paint.Cap.ROUND);
            RouteLinePaint.setStrokeWidth(l_fMainLineThickness);

            Paint GotoLinePaint = new Paint();
            GotoLinePaint.setDither(true);
            GotoLinePaint.setColor(Color.CYAN);
            GotoLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            GotoLinePaint.setStrokeJoin(Paint.Join.ROUND);
            GotoLinePaint.setStrokeCap(Paint.Cap.ROUND);
            GotoLinePaint.setStrokeWidth(l_fMainLineThickness);


            // The waypoint icon's size sets where each point's icon and label go, and the size of
            // loaded symbols.
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.waypoint_icon);

            float icon_width=icon.getWidth(), icon_height=icon.getHeight();



            // Load symbols from the symbols folder.
            List<String> l_vstrSymbols = new ArrayList<String>();
            // Symbols are read from the Symbols folder under the app's external files directory,
            // which is created if missing.
            String l_strSymbolFolder=getExternalFilesDir(null).getAbsolutePath()+"/Symbols";
            File SymbolFolder = new File(l_strSymbolFolder);
            if (!SymbolFolder.exists())
                SymbolFolder.mkdirs();

            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    // Only names ending in .png or .PNG are accepted.
                    return (name.endsWith(".png") || name.endsWith(".PNG") );
                }
            };
            l_vstrSymbols.clear();

            File[] files = SymbolFolder.listFiles(filter);
            if(files != null)
            {
                // Sort the file list case-insensitively.
                Arrays.sort(files, new IgnoreFileCaseComparator() );
                for (File inFile : files) {
                    String strFileName=inFile.getName();
                    l_vstrSymbols.add(strFileName);
                }
            }

            // One slot per symbol name in sorted order. A slot holds null when the file cannot be
            // decoded.
            Bitmap[] l_vbSymbols = new Bitmap[l_vstrSymbols.size()];
            for(int i=0;i<l_vstrSymbols.size();i++)
            {
                Bitmap chart_icon = BitmapFactory.decodeFile(l_strSymbolFolder+"/"+l_vstrSymbols.get(i));
                if( chart_icon != null )
                {
                    // Each symbol is scaled to the waypoint icon's size.
                    l_vbSymbols[i] = Bitmap.createScaledBitmap(chart_icon, icon.getWidth(), icon.getHeight(), true);
                }
                else
                    l_vbSymbols[i] = null;
            }

            float icon_x, icon_y;
            for(int i = 0; i< m_SurveyPoints.size(); i++) // Loop through the points and draw them.
            {
                double X = m_SurveyPoints.get(i).getEasting();
                double Y = m_SurveyPoints.get(i).getNorthing();
                // World to pixels: subtract the origin, add the offset, multiply by the scale.
                float PixelX = (float)((X-m_dMapOriginX+m_dXOffset)*m_dMapWorldToScreen);
                // Y is flipped from the bottom of the view so that larger northings appear higher
                // on screen.
                float PixelY = (float)(lfScreenLimitY-(Y-m_dMapOriginY+m_dYOffset)*m_dMapWorldToScreen);

                // Centres the icon on the point's pixel.
                icon_x=PixelX-icon_width/2;
                icon_y=PixelY-icon_height/2;

                if( icon != null )
                    iCanvas.drawBitmap(icon, icon_x, icon_y, TextPaint); // Draw the waypoint icon.

                String strDesc = Integer.toString(m_SurveyPoints.get(i).getPointNumber());
                // The point number is drawn to the right of the icon, with its baseline on the
                // point's Y.
                iCanvas.drawText(strDesc, PixelX+icon_width/2, PixelY, TextPaint); // Draw the point number.
            }

            for(int i = 0; i< m_SurveyPoints.size(); i++) // Loop through the points and draw the arrow below them.
            {
                // Points with a source ID of 0 or more get a line to their source point. Lookups
                // that return null are skipped.
                if( m_SurveyPoints.get(i).getSourcePointID() >= 0 )
                {
                    //Lookup point with this point ID
                    SurveyPoint point = db.getPoint(m_SurveyPoints.get(i).getSourcePointID());
                    if (point != null)
                    {
                            double X = m_SurveyPoints.get(i).getEasting();
                            double Y = m_SurveyPoints.get(i).getNorthing();
                            float PixelX = (float) ((X - m_dMapOriginX + m_dXOffset) * m_dMapWorldToScreen);
                            float PixelY = (float) (lfScreenLimitY - (Y - m_dMapOriginY + m_dYOffset) * m_dMapWorldToScreen);

                            X = point.getEasting();
                            Y = point.getNorthing();
                            float sourcePixelX = (float) ((X - m_dMapOriginX + m_dXOffset) * m_dMapWorldToScreen);
                            float sourcePixelY = (float) (lfScreenLimitY - (Y - m_dMapOriginY + m_dYOffset) * m_dMapWorldToScreen);

                            // Draws the line from this point back to its source.
                            iCanvas.drawLine(PixelX, PixelY, sourcePixelX, sourcePixelY, BreadcrumbsPaint);

                            float middlePixelX = (PixelX + sourcePixelX)/2, middlePixelY = (PixelY + sourcePixelY)/2;

                            // The arrowhead is 10 world units long in pixels, capped at 30: 2 px/m
                            // gives 20 px, and 3.6 px/m gives 30 px.
                            float arrow_size = (float) (m_dMapWorldToScreen * 10);
                            if(arrow_size > 30)
                                arrow_size = 30;

                            // Each arm of the head is 35 degrees off the line.
                            final double arrow_angle = Math.toRadians(35);
                            final double delta_y = middlePixelY - sourcePixelY;
                            final double delta_x = middlePixelX - sourcePixelX;
                            // theta is the direction from the source toward the midpoint.
                            // Subtracting the rotated vectors sends both arms back toward the
                            // source, so the head points at this point.
                            final double theta = Math.atan2(delta_y, delta_x);

                            double rho = theta + arrow_angle; // Line segment 1
                            // Example: with the source directly left of the point, theta is 0 and
                            // the arms run back to the left, one above and one below, so the head
                            // points right.
                            float x = middlePixelX - (float)Math.cos(rho) * arrow_size;
                            float y = middlePixelY - (float)Math.sin(rho) * arrow_size;
                            rho = theta - arrow_angle; // Line segment 2
                            float x_2 = middlePixelX - (float)Math.cos(rho) * arrow_size;
                            float y_2 = middlePixelY - arrow_size * (float)Math.sin(rho);

                            // Draw head below line but with same colour. This way it appears as a dual colour line with arrow head at mid point.
                            iCanvas.drawLine(middlePixelX, middlePixelY, x, y, BreadcrumbsPaint);
                            iCanvas.drawLine(middlePixelX, middlePixelY, x_2, y_2, BreadcrumbsPaint);
                    }
                }
            }


            double lfMetreToDispUnits=1.0;

            // Non-metric display multiplies metres by about 3.2808 to get feet.
            if(m_bMetric)
                lfMetreToDispUnits=1.0;
            else
                lfMetreToDispUnits=3.2808333333464565;

            // Add a scale bar. It covers half the screen width, i.e. half the X range of the map.
            double lfScaleWidthMetres = m_dMapWorldRangeX / 2.0 * lfMetreToDispUnits;

            String strScaleString;
            // The label has no unit. At 1 or more it is rounded to an integer, from 0.01 it uses
            // two decimals, and below that it uses up to six. A 300 m range gives "150" in metric
            // and "492" in feet.
            if (lfScaleWidthMetres>=1)
                strScaleString=Integer.toString((int)(lfScaleWidthMetres+0.5));
            else
            if (lfScaleWidthMetres>=0.01)
                strScaleString=new DecimalFormat("#.##").format(lfScaleWidthMetres);
            else
                strScaleString=new DecimalFormat("#.######").format(lfScaleWidthMetres);

            // The bar covers the middle half of the view, which matches half of m_dMapWorldRangeX
            // when the range equals width/scale.
            float lfScaleLeft=(float)(lfScreenLimitX*0.25);
            float lfScaleRight=(float)(lfScreenLimitX*0.75);

            double lfScaleBarMargin=0.3*lfScreenLimitY/2.0;
            // Puts the bar at 0.7H + 0.15H + 0.075H = 0.925H. For example, 925 px on a 1000 px
            // high view.
            float lfScaleBarY=(float)(0.7*lfScreenLimitY+lfScaleBarMargin+lfScaleBarMargin*2.0/4.0);

            // Draw measure scale bar.

            // Draw horizontal line.
            iCanvas.drawLine(lfScaleLeft, lfScaleBarY, lfScaleRight, lfScaleBarY, MainPaint);
            // Draw vertical line at left of scale.
            iCanvas.drawLine(lfScaleLeft, lfScaleBarY, lfScaleLeft, lfScaleBarY-2*8, MainPaint);
            // Draw vertical line at right of scale.
            iCanvas.drawLine(lfScaleRight, lfScaleBarY, lfScaleRight, lfScaleBarY-2*8, MainPaint);
            // Draw text describing the distance.
            Rect text_size = new Rect();
            TextPaint.getTextBounds(strScaleString, 0, strScaleString.length(), text_size);

            float center_scalebar=(lfScaleLeft+lfScaleRight)/2.0f;
            // Centres the label under the bar, 1.7 text heights below it.
            iCanvas.drawText(strScaleString, center_scalebar-text_size.width()/2, lfScaleBarY+text_size.height()*1.70f, TextPaint);


            // Draw a north arrow at the top of the screen, centred above the scale bar.
            float compass_size = m_iTextSize;
            // The north arrow scales with the text size but never drops below 15 px.
            if (compass_size < 15)
                compass_size = 15;
            float compass_half = compass_size/2.0f;
            float compass_third = compass_size/3.0f;
            float compass_left_x = center_scalebar-compass_third;
            // Example: a size of 40 gives a tip at y 33.3, a base at y 60 and a half-width of 13.3
            // around the bar's centre X.
            float compass_tip_y = compass_third+compass_half;
            float compass_base_y = compass_size+compass_half;
            float compass_right_x = center_scalebar+compass_third;

            iCanvas.drawLine(center_scalebar, compass_tip_y, compass_left_x, compass_base_y, TextPaint);
            iCanvas.drawLine(center_scalebar, compass_tip_y, compass_right_x, compass_base_y, TextPaint);
            iCanvas.drawLine(compass_left_x, compass_base_y, compass_right_x, compass_base_y, TextPaint);

            // The filled triangle is drawn over the outline above, in the compass colour.
            Path path = new Path();
            path.moveTo(center_scalebar, compass_tip_y);
            path.lineTo(compass_left_x, compass_base_y);
            path.lineTo(compass_right_x, compass_base_y);
            path.lineTo(center_scalebar, compass_tip_y);
            iCanvas.drawPath(path, CompassPaint);

            Rect text_size2 = new Rect();
            TextPaint.getTextBounds("N", 0, 1, text_size2);
            // Places the "N" just below the triangle, centred under it.
            iCanvas.drawText("N", center_scalebar-text_size2.width()*5/8, compass_size+text_size2.height()*3/2+compass_half, TextPaint);

            // On the first draw after start-up, recentres on the middle of the data and asks for
            // one more draw, so the first frame is drawn with the fit's offsets and the next with
            // these.
            if (m_bCentreMap)
            {
                // Same centring formula as the fit, but aimed at m_dMapCentreX/Y.
                m_dXOffset=lfScreenLimitX / 2.0 / m_dMapWorldToScreen - m_dMapCentreX + m_dMapOriginX;
                m_dYOffset=lfScreenLimitY / 2.0 / m_dMapWorldToScreen - m_dMapCentreY + m_dMapOriginY;
                this.invalidate();
                m_bCentreMap = false;
            }

        }

    };

    /**
     * Sorts symbol files by path without regard to case. Since all files come from one folder,
     * this orders them by name.
     */
    class IgnoreFileCaseComparator implements Comparator<File>
    {
        @Override
        public int compare(File a, File b)
        {
            // Returns negative, zero or positive in the usual Comparator way.
            return a.toString().compareToIgnoreCase(b.toString());
        }
    }


}
