/*
 * Converts between a polar form (an angle and a radius) and x, y components on one screen. The
 * forward handler turns the angle fields and radius into x and y, and the backward handler turns x
 * and y into a radius and angle fields. Both read decimal-place and bearing-format settings from
 * the default shared preferences and leave angle text to Utils.stringsToBearing and
 * Utils.bearingToStrings. A checkbox chooses between a mathematical angle and a bearing; its state
 * is saved in the PolarUseMathAngle preference and restored by onCreate, while the handlers read
 * the checkbox itself.
 */
package net.norvolin.handysurveyingtools;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

public class PolarActivity extends AppCompatActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_polar );

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        // BearingFormat defaults to 1. Any nonzero value hides the degree and minute fields,
        // leaving the third angle field, and relabels its title.
        int formatBearing = prefs.getInt( "BearingFormat", 1 );

        if ( formatBearing!=0 ) {
            EditText mtxDeg = (EditText )findViewById( R.id.editTextAngleDeg );
            EditText mtxMin = (EditText )findViewById( R.id.editTextAngleMin );

            mtxDeg.setVisibility( View.GONE );
            mtxMin.setVisibility( View.GONE );

            // Set the title...
            TextView title = ( TextView )findViewById( R.id.textViewDMS );

            if ( formatBearing==0 )
                title.setText( "D/M/S" );
            else if ( formatBearing==1 )
                title.setText( "DD.MMSS" );
            else {
                title.setText( "Deg" );
            }
        }

        // Set the checkbox...
        CheckBox cb = ( CheckBox )findViewById( R.id.checkBoxMathAngle );

        // The checkbox stays unchecked unless the preference was saved as true.
        boolean bUseMath = prefs.getBoolean( "PolarUseMathAngle", false );
        cb.setChecked( bUseMath );
    }

    /**
     * Saves the new state at once so the next onCreate restores it. The conversions read the
     * checkbox, not this preference.
     */
    public void onCheckBoxMathAngle( View view ) {
        CheckBox cb = ( CheckBox )view;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean( "PolarUseMathAngle", cb.isChecked() );
        editor.commit();
    }


    public void onbuttonConvertForwards( View view ) {
        EditText mtxDeg = (EditText )findViewById( R.id.editTextAngleDeg );
        EditText mtxMin = (EditText )findViewById( R.id.editTextAngleMin );
        EditText mtxSec = (EditText )findViewById( R.id.editTextAngleSec );

        EditText mtxR = (EditText )findViewById( R.id.editTextRadius );

        EditText mtxX = (EditText )findViewById( R.id.editTextX );
        EditText mtxY = (EditText )findViewById( R.id.editTextY );

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        int formatLinear = prefs.getInt( "EastNorthDecPlaces", 3 );
        int formatBearing = prefs.getInt( "BearingFormat", 1 );

        DecimalFormat decFormatLinear = Utils.makeDecFormat( 1, formatLinear );

        try {
            // Get angle...
            String angDegS = mtxDeg.getText().toString();
            String angMinS = mtxMin.getText().toString();
            String angSecS = mtxSec.getText().toString();

            // The same format value that chose the visible fields in onCreate tells the parser how
            // to read the three strings, which are passed even when hidden.
            double theta = Utils.stringsToBearing( this, formatBearing, angDegS, angMinS, angSecS, false );

            // Get radius...
            String radiusS = mtxR.getText().toString();
            double radius = Utils.MyParseDoubleLocale( radiusS );

            // When unchecked, the angle is a bearing clockwise from north, and 90 − theta turns it
            // into a mathematical angle anticlockwise from the x axis, so x is the east and y the
            // north component. Example: bearing 30° and radius 10 give theta 60°, x = 5.000 and y
            // = 8.660.
            if ( !((CheckBox)findViewById(R.id.checkBoxMathAngle)).isChecked() )
                theta = 90 - theta;

            // Simple trig...
            double thetaRad = theta  * Math.PI / 180;

            double x = radius * Math.cos( thetaRad );
            double y = radius * Math.sin( thetaRad );

            // Populate controls...
            mtxX.setText( decFormatLinear.format( x ) );
            mtxY.setText( decFormatLinear.format( y ) );
        }
        catch( NumberFormatException e ) {
            // Only NumberFormatException is caught here. When parsing fails, the output fields
            // keep their old text.
            Toast.makeText( this, "Could not read number", Toast.LENGTH_LONG ).show();
        }
    }


    public void onbuttonConvertBackwards( View view ) {
        EditText mtxDeg = (EditText )findViewById( R.id.editTextAngleDeg );
        EditText mtxMin = (EditText )findViewById( R.id.editTextAngleMin );
        EditText mtxSec = (EditText )findViewById( R.id.editTextAngleSec );

        EditText mtxR = (EditText )findViewById( R.id.editTextRadius );

        EditText mtxX = (EditText )findViewById( R.id.editTextX );
        EditText mtxY = (EditText )findViewById( R.id.editTextY );

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        int formatLinear = prefs.getInt( "EastNorthDecPlaces", 3 );
        // BearingDecPlaces is read only here, to format the angle shown back to the user.
        int decPlacesBearing = prefs.getInt( "BearingDecPlaces", 1 );
        int formatBearing = prefs.getInt( "BearingFormat", 1 );

        DecimalFormat decFormatLinear = Utils.makeDecFormat( 1, formatLinear );

        try {
            // Get x and y...
            String st = mtxX.getText().toString();
            double x = Utils.MyParseDoubleLocale( st );

            st = mtxY.getText().toString();
            double y = Utils.MyParseDoubleLocale( st );

            // Simple trig...
            double r = Math.sqrt( x*x + y*y );
            // atan2 keeps the quadrant and returns −180° to 180°. x = y = 0 gives radius 0 and
            // angle 0.
            double thetaRad = Math.atan2( y, x );
            double theta = thetaRad * 180 / Math.PI;

            // The same 90 − theta step is its own inverse, so it turns the mathematical angle back
            // into a bearing. Example: x = 5, y = 8.660 gives 60° and bearing 30°. The result can
            // lie from −90° to 270°; for example, x = −1, y = 0 gives 180° and −90°, which is
            // passed on as it stands.
            if ( !((CheckBox)findViewById(R.id.checkBoxMathAngle)).isChecked() )
                theta = 90 - theta;

            // Populate controls...
            mtxR.setText( decFormatLinear.format( r ) );

            // The three returned strings fill the degree, minute and second fields even when
            // onCreate hid the first two.
            ThreeStrings angS = Utils.bearingToStrings( this, formatBearing, decPlacesBearing, theta );
            mtxDeg.setText( angS.a );
            mtxMin.setText( angS.b );
            mtxSec.setText( angS.c );
        }
        catch( NumberFormatException e ) {
            Toast.makeText( this, "Could not read number", Toast.LENGTH_LONG).show();
        }
    }
}
