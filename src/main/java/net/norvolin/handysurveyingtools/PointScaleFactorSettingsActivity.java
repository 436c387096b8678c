/*
 * Shows and edits the five projection constants that PointScaleFactorActivity.Compute reads, k0,
 * r0, E0, R and N, all kept as strings in the default shared preferences. Populate copies the
 * stored values, or the built-in defaults, into the text fields. butOK writes the fields back and
 * closes, and butCancel closes without writing. butReset asks first, then overwrites the stored
 * values with the defaults and calls Populate again to show them.
 */
package net.norvolin.handysurveyingtools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

public class PointScaleFactorSettingsActivity extends AppCompatActivity {

    /**
     * Must run after setContentView, since it finds the fields by id. Its default strings match
     * the fallback values in Compute, so an untouched setting shows what Compute would use.
     */
    public void Populate() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );

        EditText mtxk0 = ( EditText )findViewById( R.id.editTextk0 );
        EditText mtxr0 = (EditText )findViewById( R.id.editTextr0 );
        EditText mtxE0 = (EditText )findViewById( R.id.editTextE0 );
        EditText mtxR = (EditText )findViewById( R.id.editTextR );
        EditText mtxN = (EditText )findViewById( R.id.editTextN );

        mtxk0.setText( prefs.getString("k0", "0.9996") );
        mtxr0.setText( prefs.getString("r0", "6375767.131") );
        mtxE0.setText( prefs.getString("E0", "500000.0") );
        mtxR.setText( prefs.getString("R", "6365314.378") );
        mtxN.setText( prefs.getString("N", "0.0") );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_point_scale_factor_settings );

        Populate();
    }



    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        return true;
    }


    /**
     * The text is stored unparsed. An entry the parser later rejects is only noticed when Compute
     * shows its settings error.
     */
    public void butOK( View view ) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );

        EditText mtxk0 = ( EditText )findViewById( R.id.editTextk0 );
        EditText mtxr0 = (EditText )findViewById( R.id.editTextr0 );
        EditText mtxE0 = (EditText )findViewById( R.id.editTextE0 );
        EditText mtxR = (EditText )findViewById( R.id.editTextR );
        EditText mtxN = (EditText )findViewById( R.id.editTextN );

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString( "k0", mtxk0.getText().toString() );
        editor.putString( "r0", mtxr0.getText().toString() );
        editor.putString( "E0", mtxE0.getText().toString() );
        editor.putString( "R", mtxR.getText().toString() );
        editor.putString( "N", mtxN.getText().toString() );
        // commit writes synchronously, so the new values are stored before finish returns to the
        // calling screen.
        editor.commit();

        finish();
    }

    public void butCancel( View view ) {
        finish();
    }

    public void butReset( View view ) {
        new AlertDialog.Builder( this )
                .setTitle( "Reset ?" )
                .setMessage( "Do you want to reset these values to their defaults ?"
                )
                .setPositiveButton( "Yes", new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                        // Reset...
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );

                        EditText mtxk0 = ( EditText )findViewById( R.id.editTextk0 );
                        EditText mtxr0 = (EditText )findViewById( R.id.editTextr0 );
                        EditText mtxE0 = (EditText )findViewById( R.id.editTextE0 );
                        EditText mtxR = (EditText )findViewById( R.id.editTextR );
                        EditText mtxN = (EditText )findViewById( R.id.editTextN );

                        // Only the stored preferences are reset here. The fields change
                        // afterwards, when Populate reads them back.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString( "k0", "0.9996" );
                        editor.putString( "r0", "6375767.131" );
                        editor.putString( "E0", "500000.0" );
                        editor.putString( "R", "6365314.378" );
                        editor.putString( "N", "0.0" );
                        editor.commit();

                        // Inject the (now reset) values again...
                        Populate();
                    }
                })
                .setNegativeButton( "No", null )
                .show();
    }

}
