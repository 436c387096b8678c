/*
 * Menu screen that opens each intersection tool as its own activity. Every handler builds an
 * explicit Intent for one tool class and starts it with startActivityForResult.
 */
package net.norvolin.handysurveyingtools;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class IntersectionToolsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intersection_tools);
    }

    /**
     * All five launchers use request code 0, so a returned result cannot be told apart by its code
     * alone. Each takes a single View, the shape the layout onClick attribute expects.
     */
    public void onIntersectionByBearings(View view) {
        Intent intent = new Intent(this, IntersectionByBearingsActivity.class);
        startActivityForResult(intent, 0);
    }

    public void onIntersectionByDistances(View view) {
        Intent intent = new Intent(this, IntersectionByDistancesActivity.class);
        startActivityForResult(intent, 0);
    }

    public void onIntersectionByBearinAndDistance(View view) {
        Intent intent = new Intent(this, IntersectionByBearingAndDistanceActivity.class);
        startActivityForResult(intent, 0);
    }

    public void onIntersectionOfTwoLines(View view) {
        Intent intent = new Intent(this, IntersectionOfTwoLinesActivity.class);
        startActivityForResult(intent, 0);
    }

    public void onIntersectionOfPerpendicularLines(View view) {
        Intent intent = new Intent(this, IntersectionOfPerpendicularLinesActivity.class);
        startActivityForResult(intent, 0);
    }
}
