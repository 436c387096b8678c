/*
 * Computes the UTM grid (point) scale factor, height factor, combined scale factor and its inverse
 * from an easting, northing and height typed on screen, and moves those values to and from the
 * clipboard as text. onCreate picks one of two layouts from the shared NorthingsBeforeEastings
 * preference, and every handler then finds its fields by id. Compute reads five projection
 * constants from the default shared preferences on each press, falling back to built-in defaults;
 * PointScaleFactorSettingsActivity, opened by Settings, writes those preferences as strings.
 * CopyAll reads back whatever Compute last wrote into the result fields.
 */
package net.norvolin.handysurveyingtools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.text.DecimalFormat;

public class PointScaleFactorActivity extends AppCompatActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );

        int layoutId;

        // A missing preference counts as false and gives the easting-first layout. Either layout
        // must supply every id looked up below, because the handlers do not check which one was
        // loaded.
        if ( prefs.getBoolean("NorthingsBeforeEastings", false) )
            layoutId = R.layout.activity_point_scale_factor_ne;
        else
            layoutId = R.layout.activity_point_scale_factor_en;

        setContentView( layoutId );
    }


    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        return super.onOptionsItemSelected( item );
    }


    public void ShowSettings( View view ) {
        // Passes the activity itself as the context for the settings intent.
        Settings( this );
    }


    public void ShowHelp( View view ) {
        // OK only dismisses the dialog; More help hands a web address to whatever app handles a
        // VIEW intent.
        new AlertDialog.Builder( this )
                .setIcon( android.R.drawable.ic_dialog_alert )
                .setTitle( "Help" )
                .setMessage( "Given a UTM easting (E), northing (N) and height (H), this page computes the grid/point scale factor, elevation/height factor and combined scale factor values."
                )
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                    }
                })
                .setNegativeButton( "More help...", new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                        // Show the help in a browser page...
                        Intent intent = new Intent( Intent.ACTION_VIEW );
                        intent.setData( Uri.parse( "http://www.surveyapps.example/CoordinateMasterHelp/PointScaleFactor.html" ) );
                        startActivity( intent );
                    }
                })
                .show();
    }

    /**
     * Builds one line of text from the seven fields and puts it on the clipboard through the
     * plain-text ClipboardManager.
     */
    public void CopyAll( View view ) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService( CLIPBOARD_SERVICE );

        EditText mtxEasting = ( EditText )findViewById( R.id.editTextEasting );
        EditText mtxNorthing = (EditText )findViewById( R.id.editTextNorthing );
        EditText mtxHeight = (EditText )findViewById( R.id.editTextHeight );

        EditText mtxPointScaleFactor = ( EditText )findViewById( R.id.editTextPointScaleFactor );
        EditText mtxHeightFactor = ( EditText )findViewById( R.id.editTextHeightFactor );
        EditText mtxCombinedScaleFactor = ( EditText )findViewById( R.id.editTextCombinedScaleFactor );
        EditText mtxInverseCombined = ( EditText )findViewById( R.id.editTextInverseCombinedScaleFactor );

        String strEasting = mtxEasting.getText().toString();
        String strNorthing = mtxNorthing.getText().toString();
        String strHeight = mtxHeight.getText().toString();

        String strPointScaleFactor = mtxPointScaleFactor.getText().toString();
        String strHeightFactor = mtxHeightFactor.getText().toString();
        String strCombinedScaleFactor = mtxCombinedScaleFactor.getText().toString();
        String strInverse = mtxInverseCombined.getText().toString();

        // Only the three inputs are tested here, so an empty input gives this toast even when
        // result fields still hold earlier values.
        if ( strEasting.isEmpty() || strNorthing.isEmpty() || strHeight.isEmpty() ) {
            Toast.makeText( view.getContext(), "Nothing to copy", Toast.LENGTH_LONG ).show();
        }
        else {
            // Something to copy
            String dataToCopy;

            // If any of the three main results is empty, for example before Compute has run, only
            // the inputs are copied. The inverse field is not tested and is copied as it stands.
            // The full form looks like "E=600000, N=5000000, H=100, GSF=…, EF=…, CSF=…, 1/CSF=…".
            if ( strPointScaleFactor.isEmpty() || strHeightFactor.isEmpty() || strCombinedScaleFactor.isEmpty() ) {
                dataToCopy = "E=" + strEasting + ", N=" + strNorthing + ", H=" + strHeight;
            }
            else {
                dataToCopy =
                    "E=" + strEasting + ", N=" + strNorthing + ", H=" + strHeight +
                    ", GSF=" + strPointScaleFactor + ", EF=" + strHeightFactor +
                    ", CSF=" + strCombinedScaleFactor + ", 1/CSF=" + strInverse;
            }

            // setText replaces whatever the clipboard held before.
            clipboard.setText( dataToCopy );
            Toast.makeText( view.getContext(), "\"" + dataToCopy + "\" copied to clipboard", Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Fills the input fields from comma-separated clipboard text in easting, northing, height
     * order, trimming spaces around each part.
     */
    public void PasteCoords( View view ) {
        EditText mtxEasting = ( EditText )findViewById( R.id.editTextEasting );
        EditText mtxNorthing = (EditText )findViewById( R.id.editTextNorthing );
        EditText mtxHeight = (EditText )findViewById( R.id.editTextHeight );

        ClipboardManager clipboard = ( ClipboardManager )getSystemService( CLIPBOARD_SERVICE );

        CharSequence clipText = clipboard.getText();
        // getText gives null when the clipboard holds no text, and then no field is changed.
        if ( clipText==null )
            return;

        String strPaste = clipText.toString();
        // Example: "600000, 5000000" splits into two parts, so E=600000 and N=5000000, and H is
        // set to 0. A single part sets only the easting and leaves the other two fields as they
        // were. An empty clip splits into one empty part and clears the easting. Parts after the
        // third are ignored.
        String[] components = strPaste.split( "," );

        if ( components.length>=1 ) {
            mtxEasting.setText( components[ 0 ].trim() );

            if ( components.length>=2 ) {
                mtxNorthing.setText( components[ 1 ].trim() );

                if ( components.length>=3 )
                    mtxHeight.setText( components[ 2 ].trim() );
                else
                    mtxHeight.setText( "0" );
            }
        }
    }


    /**
     * The settings screen stores its values in shared preferences, which Compute reads afresh on
     * every press, so new values apply to the next computation.
     */
    public void Settings( Context ctxt ) {
        Intent intent = new Intent( ctxt, PointScaleFactorSettingsActivity.class );

        int requestID = 0;
        startActivityForResult( intent, requestID );

    }

    /**
     * Parses the inputs with the locale-aware helper, loads the constants, applies the formulas
     * described below, and writes four results with at most eight decimals.
     */
    public void Compute( View view ) {
        EditText mtxEasting = ( EditText )findViewById( R.id.editTextEasting );
        EditText mtxNorthing = ( EditText )findViewById( R.id.editTextNorthing );
        EditText mtxHeight = ( EditText )findViewById( R.id.editTextHeight );

        String strEasting = mtxEasting.getText().toString();
        String strNorthing = mtxNorthing.getText().toString();
        String strHeight = mtxHeight.getText().toString();

        // Empty fields are reported before any parsing. Non-empty text that fails to parse ends up
        // in the outer catch instead.
        if ( strEasting.isEmpty() || strNorthing.isEmpty() || strHeight.isEmpty() )
            Toast.makeText( view.getContext(), "You must enter an easting, northing and height", Toast.LENGTH_LONG ).show();
        else {
            try {
                double easting_m = Utils.MyParseDoubleLocale( strEasting );
                // Parsed only to validate the input
                double northing_m = Utils.MyParseDoubleLocale( strNorthing );
                double height_m = Utils.MyParseDoubleLocale( strHeight );

                // These defaults equal the strings PointScaleFactorSettingsActivity shows and
                // restores. They are used whenever a preference key is missing.
                double k0 = 0.9996;
                double r0 = 6375767.131;
                double e0 = 500000.0;
                double R = 6365314.378;
                double ellipsoidHeight_m = 0.0;

                // Settings are parsed one after another. If one fails, the toast is shown but the
                // computation still goes on, using the values read before the failure and the
                // defaults for the rest.
                try {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                    // Defaults are turned back into text with +"" so the same parser handles
                    // stored and default values. The stored key N holds the geoid-ellipsoid
                    // separation, not a northing.
                    k0 = Utils.MyParseDoubleLocale( prefs.getString( "k0", k0+"" ) );
                    r0 = Utils.MyParseDoubleLocale( prefs.getString( "r0", r0+"" ) );
                    e0 = Utils.MyParseDoubleLocale( prefs.getString( "E0", e0+"" ) );
                    R = Utils.MyParseDoubleLocale( prefs.getString( "R", R+"" ) );
                    ellipsoidHeight_m = Utils.MyParseDoubleLocale( prefs.getString( "N", ellipsoidHeight_m+"" ) );
                }
                catch (Exception e2) {
                    Toast.makeText( view.getContext(), "Error reading settings!", Toast.LENGTH_LONG ).show();
                }

                /*
                       Grid (point) scale factor:
                            k = k0 + ( ( E - E0 )^2 / ( 2 * r0^2 ) )
                        Where:
                            k0 is the scale factor for the central meridian. This varies for different map projections.
                            E is the easting coordinate.
                            E0 is the easting of the central meridian (usually 500,000 m).
                            r0 is the local radius of curvature of the ellipsoid, perpendicular to the meridian,
                                at the central latitude

                        Height (elevation) factor:
                            k = R / ( R + H + N)
                        Where:
                            R is the radius of curvature of the ellipsoid in the direction of the azimuth of the line,
                                at the feature latitude
                            H is the orthometric height (height above sea level)
                            N is the geoid-ellipsoid separation (sometimes called the geoid undulation)

                        Combined scale factor:
                            kc = kH * kG = ( R / ( R + H + N ) ) * ( k0 + ( ( E - E0 )^2 / ( 2 * r0^2 ) ) )
                */

                // Grid scale factor...
                double powter = Math.pow( easting_m-e0, 2.0 );
                // Worked example with the defaults: E=600000 gives (100000)^2 = 1e10. Divided by 2
                // × 6375767.131^2 ≈ 8.130e13, that adds about 0.000123, so k ≈ 0.999723. At E = E0
                // the factor is exactly k0. If r0 is 0, the double division yields Infinity or NaN
                // rather than throwing.
                double bottom = 2.0 * r0 * r0;
                double pointScaleFactor = k0 + powter / bottom;

                // Height factor...
                double topKH = R;
                // With H=100 and N=0 the factor is 6365314.378 / 6365414.378 ≈ 0.9999843. Any
                // positive H + N makes it less than 1.
                double bottomKH = R + height_m + ellipsoidHeight_m;
                // Continuing the example, the combined factor is about 0.999723 × 0.9999843 ≈
                // 0.999707, and its inverse about 1.000293.
                double heightFactor = topKH / bottomKH;

                // Combined scale factor...
                double combinedScaleFactor = pointScaleFactor * heightFactor;

                // Populate display...
                EditText mtxPointScaleFactor = ( EditText )findViewById( net.norvolin.handysurveyingtools.R.id.editTextPointScaleFactor );
                EditText mtxHeightFactor = ( EditText )findViewById( net.norvolin.handysurveyingtools.R.id.editTextHeightFactor );
                EditText mtxCombinedScaleFactor = ( EditText )findViewById( net.norvolin.handysurveyingtools.R.id.editTextCombinedScaleFactor );
                EditText mtxInverseCombined = ( EditText )findViewById( net.norvolin.handysurveyingtools.R.id.editTextInverseCombinedScaleFactor );

                // The pattern shows up to eight decimal places and drops trailing zeros, so
                // exactly 1 prints as "1". The decimal separator follows the default locale.
                String format = "#.########";
                DecimalFormat decFormat = new DecimalFormat( format );

                mtxPointScaleFactor.setText( decFormat.format(pointScaleFactor) );
                mtxHeightFactor.setText( decFormat.format(heightFactor) );
                mtxCombinedScaleFactor.setText( decFormat.format(combinedScaleFactor) );
                // A combined factor of 0, for example with R = 0, makes 1.0/0 give Infinity.
                // DecimalFormat prints that as its infinity symbol instead of throwing.
                mtxInverseCombined.setText( decFormat.format( 1.0/combinedScaleFactor ) );
            }
            catch ( Exception e ) {
                // Reached when any input fails to parse, and also for any other exception thrown
                // inside the block, such as a failed lookup or format.
                Toast.makeText( view.getContext(), "You must enter a valid easting, northing and height", Toast.LENGTH_LONG ).show();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        return true;
    }
}
