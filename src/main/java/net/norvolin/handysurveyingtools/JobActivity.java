/*
 * Shows a spinner of jobs and saves the selected job's ID as the CurrentJobID preference, which
 * InverseActivity reads when it starts. onCreate fills the spinner through PopulateJobSpinner,
 * which also keeps currentJobID in step with the selection. onGo opens ToolsActivity, and
 * onEditJob shows a dialog listing job actions.
 */
package net.norvolin.handysurveyingtools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class JobActivity extends AppCompatActivity {

    /**
     * Set by PopulateJobSpinner and its selection listener; it holds the ID of the job selected in
     * the spinner.
     */
    long currentJobID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_job);

        // Passes 0, so the job whose ID is 0 is preselected.
        PopulateJobSpinner(this, 0 );
    }

    /**
     * Shows a dialog titled Choose action that lists Add, Rename and Delete.
     */
    public void onEditJob( View view ) {
        final CharSequence[] items = {"Add", "Rename", "Delete"};

        AlertDialog.Builder builder = new AlertDialog.Builder( view.getContext() );
        builder.setTitle("Choose action");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Starts ToolsActivity with request code 0.
     */
    public void onGo( View view ) {
        startActivityForResult( new Intent(JobActivity.this, ToolsActivity.class), 0 );
    }


    /**
     * Builds the spinner from a list holding one job named Test with ID 0. A currJob of zero or
     * more selects the job with that ID. A negative currJob takes the first job's ID without
     * changing the selected index.
     */
    public static void PopulateJobSpinner( final JobActivity finalact, long currJob ) {

        List<Job> itemList = new ArrayList<Job>();

        Job job = new Job();
        job.setName("Test");
        job.setJobID(0);
        itemList.add(job);

        int actCount = 0;

        actCount = itemList.size();

        Spinner spinner = (Spinner) finalact.findViewById(R.id.spinnerJob);

        final MySpinnerData[] iJobDataList = new MySpinnerData[actCount];

        int selItemIdx = 0;
        // With currJob 0 and the single job of ID 0, selItemIdx is 0 and currentJobID becomes 0.
        // If no ID matched, selItemIdx would stay 0 and currentJobID would keep its earlier value.
        for(int n=0; n<actCount; n++) {
            if( currJob >= 0 )
            {
                if( currJob == itemList.get(n).getJobID() )
                {
                    finalact.currentJobID = itemList.get(n).getJobID();
                    selItemIdx = n;
                }
            }
            else
            {
                if( n==0 )
                    finalact.currentJobID = itemList.get(n).getJobID();
            }

            String name = itemList.get(n).getName();
            // The array is indexed by spinner position, which lets the listener map a selected
            // position back to its job ID.
            iJobDataList[n] = new MySpinnerData( name, itemList.get(n).getJobID() );
        }

        ArrayAdapter<MySpinnerData> adapter = new ArrayAdapter<MySpinnerData>(finalact,
                android.R.layout.simple_spinner_item, iJobDataList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                MySpinnerData data = iJobDataList[position];
                // Each selection updates both the field and the stored preference, so
                // InverseActivity uses this job the next time it is created.
                finalact.currentJobID = data.value;

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( finalact.getApplicationContext()).edit();
                // The ID is narrowed to int before being stored as a long, matching how
                // InverseActivity casts it back to int.
                editor.putLong("CurrentJobID", (int)finalact.currentJobID );
                editor.commit();  //// IMPORTANT

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Called after the listener is set, to show the preselected job.
        spinner.setSelection(selItemIdx);
    }
}
