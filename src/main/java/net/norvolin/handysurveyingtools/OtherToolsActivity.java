/*
 * Shows the other-tools screen, and its two click handlers open the point scale factor and grid
 * convergence activities for a result, both with request code 0.
 */
package net.norvolin.handysurveyingtools;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class OtherToolsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_tools);
    }

    /**
     * Takes a View so it fits the onClick handler signature; the view itself is not used.
     */
    public void onPointScaleFactor(View view) {
        // start Tool activity
        Intent intent = new Intent(this, PointScaleFactorActivity.class);
        int requestCode = 0; // Or some number you choose
        startActivityForResult(intent, requestCode);
    }

    public void onGridConvergence(View view) {
        // start Tool activity
        Intent intent = new Intent(this, GridConvergenceActivity.class);
        int requestCode = 0; // Or some number you choose
        startActivityForResult(intent, requestCode);
    }
}
