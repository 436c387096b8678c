/*
 * Main screen of a formula editor: one spinner picks a category, a second picks one of its formula
 * groups, and the rows below show the group's description and each formula as "output =
 * expression". The current choices live in currentCategoryID and currentFormulaGroupID, with -1
 * meaning none, and each selection is also committed to default SharedPreferences, which onResume
 * reads back before rebuilding both spinners. Selecting a category rebuilds the group spinner, and
 * selecting a group redraws the rows, so the two static Populate methods cascade in that order.
 * Option menus and dialogs add, rename, delete, clone, import, export and email groups through
 * MySQLiteHelper, with .cf files kept in a CustomFormulas folder under the app's external files
 * directory. On first launch two demo groups are added.
 */
package net.norvolin.customformulas;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatDelegate;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.norvolin.handysurveying.R;

/**
 * Screen state is held in the two selection IDs and the permission flag. Lists, rows and display
 * options are read again from the database or preferences on every refresh.
 */
public class CustomFormulasActivity extends Activity
{
	// global data
    long currentCategoryID  = 0;
    /**
     * ID of the group whose rows are shown, or -1 when the current category has no groups. Dialog
     * listeners read this field when they fire, not when they are built, so they act on whatever
     * group is selected at that moment.
     */
    long currentFormulaGroupID = 0;
	
    /**
     * Set by the storage permission check in onCreate or by its callback. It only decides which
     * error toast the file methods show.
     */
    boolean m_bFilePermissionGranted = false;
    
    /**
     * Request code passed to requestPermissions in onCreate and matched in
     * onRequestPermissionsResult.
     */
    static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 5000;

    // populate spinner
    public static void PopulateCategorySpinner(final CustomFormulasActivity finalact, final long categoryID)
    {
        // Rebuilds the category spinner from the database, in the order given by the
        // SortCategories preference, and selects categoryID if that category exists. A negative
        // categoryID selects the first entry. The selection triggers the listener below, which
        // rebuilds the formula group spinner.
        final MySQLiteHelper db  = new MySQLiteHelper(finalact);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(finalact);
        final boolean bSorted = prefs.getBoolean("SortCategories", false);
    	
    	// get categories
    	final List<Category> categories = db.getAllCategories(bSorted);
    	
    	// number of categories
    	final int nCategories = categories.size();
    	
     	// spinner
    	final Spinner cSpinner = (Spinner)finalact.findViewById(R.id.spinnerCategory);
    	
    	// data for spinner
    	final MySpinnerData[] items = new MySpinnerData[nCategories];
    	
    	// Stays 0 when categoryID matches no row. A stale stored ID therefore falls back to the
    	// first category, and currentCategoryID keeps its old value until the listener sets it.
    	int nDefaultSelection  = 0;
    	for(int n = 0; n < nCategories; ++n)
    	{
    		// set current category if one is specified, otherwise use the first one
    		if(categoryID >= 0)
    		{
	        	// Only an exact ID match moves the default. With category IDs 3, 7 and 9 and
	        	// categoryID 7, the spinner starts at index 1.
	        	if(categoryID == categories.get(n).getCategoryID())
	        	{
	        		finalact.currentCategoryID = categories.get(n).getCategoryID();
	        		nDefaultSelection = n;
	        	}
    		}
    		else if(n == 0)
        	finalact.currentCategoryID = categories.get(n).getCategoryID();
    		
    		// Each entry pairs a display name with its row ID, so the listener can turn a spinner
    		// position straight back into a category ID.
    		items[n] = new MySpinnerData(categories.get(n).getName(), categories.get(n).getCategoryID());
    	}
    	
    	// ArrayAdapter shows each MySpinnerData entry through its toString().
    	final ArrayAdapter adapter = new ArrayAdapter(finalact, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cSpinner.setAdapter(adapter);
		adapter.notifyDataSetChanged();
    	
    	// Installed before setSelection, so the programmatic selection below reaches it as well as
    	// user taps.
    	cSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
	    {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
		    {
				// position indexes the items array captured by this call, and that array is the
				// one backing the adapter set above.
				MySpinnerData curritem      = items[position];
				finalact.currentCategoryID  = curritem.value;
				
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(finalact.getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                // Committed at once, because onResume rebuilds the spinners from the IDs stored in
                // preferences.
                editor.putLong("CurrentCategoryID", (int)finalact.currentCategoryID);
                editor.commit();
				
		    	// Rows from the previous category's group are removed first, so nothing stale
		    	// stays on screen if the new category has no groups.
		    	LinearLayout lLayout = (LinearLayout)finalact.findViewById(R.id.VerticalLinearLayout);
				if(lLayout != null)
					lLayout.removeAllViews();
				
				// Passing the current group ID keeps that group selected if it belongs to the new
				// category. Otherwise the group spinner falls back to its first entry.
				PopulateFormulaGroupSpinner(finalact, finalact.currentFormulaGroupID);
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parentView) 
		    {
		    }

		});
		
    	// Sets the starting position. The listener above then sets currentCategoryID and cascades
    	// to the group spinner when the spinner reports the selection.
    	cSpinner.setSelection(nDefaultSelection);

    	// With no category left nothing is selected and the listener never runs, so the group
    	// spinner and rows are emptied here.
    	if(nCategories == 0)
    	{
    		// -1 is the no-category marker that OnEditCategories tests before Rename and Delete.
    		finalact.currentCategoryID = -1;
    		PopulateFormulaGroupSpinner(finalact, -1);
    	}
    }

    /**
     * Rebuilds the group spinner for finalact.currentCategoryID, in the order given by
     * SortFormulaGroups, and selects currentFormulaGroupID if it is in that list. Its listener
     * stores the choice and draws the description and formula rows into VerticalLinearLayout. A
     * category with no groups stores -1 instead.
     */
    public static void PopulateFormulaGroupSpinner(final CustomFormulasActivity finalact, long currentFormulaGroupID)
    {
    	final MySQLiteHelper db  = new MySQLiteHelper(finalact);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(finalact);
        final boolean bSorted = prefs.getBoolean("SortFormulaGroups", false);
   
    	// get formula groups
    	final List<FormulaGroup> formulaGroups = db.getAllFormulaGroupsForCategory(finalact.currentCategoryID, bSorted);
    	
    	// number of formula groups
    	final int nFormulaGroups = formulaGroups.size();
    	
    	// With no groups there is no selection, so the group listener never draws. The rows are
    	// cleared here instead.
    	if(nFormulaGroups == 0)
    	{
    		// remove any items from vertical linear layout
    	   	LinearLayout lLayout = (LinearLayout)finalact.findViewById(R.id.VerticalLinearLayout);
    		if(lLayout != null)
    			lLayout.removeAllViews();
    	}
    	
     	// spinner
    	final Spinner cSpinner = (Spinner)finalact.findViewById(R.id.spinnerFormulaGroup);
    	
    	// data for spinner
    	final MySpinnerData[] items = new MySpinnerData[nFormulaGroups];
    	
    	// As in the category spinner, an ID that matches no group leaves index 0, and the listener
    	// then sets the real current ID from items[0].
    	int nDefaultSelection  = 0;
    	for(int n = 0; n < nFormulaGroups; ++n)
    	{
    		// set current formula group if one is specified, otherwise use the first one
    		if(currentFormulaGroupID >= 0)
    		{
	        	if(currentFormulaGroupID == formulaGroups.get(n).getFormulaGroupID())
	        	{
	        		// Uses the parameter, which equals this row's ID once the test above has
	        		// passed.
	        		finalact.currentFormulaGroupID = currentFormulaGroupID;
	        		nDefaultSelection = n;
	        	}
    		}
    		else if(n == 0)
        	finalact.currentFormulaGroupID = formulaGroups.get(n).getFormulaGroupID();
    		
    		items[n] = new MySpinnerData(formulaGroups.get(n).getName(), formulaGroups.get(n).getFormulaGroupID());
    	}
    	
    	ArrayAdapter adapter = new ArrayAdapter(finalact, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cSpinner.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		if(nFormulaGroups > 0)
		{
	    	// Only installed when there is at least one group, so position always indexes a
	    	// non-empty items array.
	    	cSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		    {
				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
			    {
					MySpinnerData curritem = items[position];
					// The chosen group's ID replaces the field before anything else reads it. The
					// rest of this listener works from this value.
					finalact.currentFormulaGroupID  = curritem.value;
					
					// save current selection
	                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(finalact.getApplicationContext());
	                SharedPreferences.Editor editor = prefs.edit();
	                // Committed on every selection so that the next onResume restores this group.
	                editor.putLong("CurrentFormulaGroupID", finalact.currentFormulaGroupID);
	                editor.commit();

			    	// Display options are read again on each selection, so changes made in the
			    	// preferences screen show up at the next selection.
			    	final SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(finalact.getApplicationContext());
			        final boolean bShowDescription = prefs2.getBoolean("ShowDescriptionOnMainPage", true);
			    	final boolean bShowFormulas = prefs2.getBoolean("ShowFormulasOnMainPage", true);
			        final boolean bDarkModePrefs = prefs2.getBoolean("DarkMode", false);
			        // Light grey text on the dark theme and dark grey text otherwise, used for the
			        // formula rows.
			        final int nInputTextColor = bDarkModePrefs ? Color.LTGRAY : Color.DKGRAY;
			    
		            // put in linear layout the formulas, if any
			    	List<Formula> formulas = db.getAllFormulasForFormulaGroup(finalact.currentFormulaGroupID);
			    	int nFormulas = 0;
			    	// When ShowFormulasOnMainPage is off, nFormulas stays 0 and only the
			    	// description row can appear.
			    	if(bShowFormulas)
			    		nFormulas = formulas.size();
			    	
			    	// This local shadows the method parameter and holds the ID that was just
			    	// chosen.
			    	long currentFormulaGroupID = finalact.currentFormulaGroupID;
			    	
					FormulaGroup formulaGroup = db.getFormulaGroup(currentFormulaGroupID);
					// The ID can name a group that no longer exists in the database. In that case
					// nothing is redrawn and the previous rows stay.
					if(formulaGroup == null)
					{
						Toast.makeText(finalact.getApplicationContext(), "Error: invalid formula group", Toast.LENGTH_LONG).show();
						return;
					}
					
					// default text
			    	String strDescription = "";
		            if(bShowDescription)
					    // get formula group description
					    strDescription = formulaGroup.getDescription();

		            // One row per formula, plus a leading row when the description is non-empty. A
		            // group with description "Notes" and 2 formulas gives 3 rows. An empty
		            // description with no formulas gives 0 rows and leaves the layout as it was.
		            int nRows = 0;
		            if(strDescription.length() > 0)
		            	nRows = 1 + nFormulas;
		            else
		            	nRows = nFormulas;
		            
		            if(nRows > 0)
		            {
						String [] textStrings = null;
						// nFormulaIDs follows the same row order as textStrings, with -1 in the
						// description slot.
						final long [] nFormulaIDs = new long[nRows];
						textStrings = new String[nRows];

						// nOffset becomes 1 when the description takes row 0, which shifts formula
						// kk to row kk + 1.
						int nOffset = 0;
		            	if(strDescription.length() > 0)
						{
						    textStrings[nOffset] = strDescription;
						    nFormulaIDs[nOffset] = -1; // description
						    ++nOffset;
						}
		            	
		            	for(int kk = 0; kk < nFormulas; ++kk)
		            	{
			            	// Row text is the output name, " = ", then the expression. Output
			            	// "distance" with expression "a+b" reads "distance = a+b".
			            	textStrings[kk + nOffset] = formulas.get(kk).getOutputName() +
			            			                    " = " +
			            			                    formulas.get(kk).getExpression();
			            	
			            	nFormulaIDs[kk + nOffset] = formulas.get(kk).getFormulaID();
		            	}
		            	
				    	final LinearLayout lLayout = (LinearLayout)finalact.findViewById(R.id.VerticalLinearLayout);
				    	
			    		if(lLayout != null)
			    		{
			    			// Cleared before adding, so repeated selections do not stack up rows.
			    			lLayout.removeAllViews();
				            
			    			final Resources res = finalact.getResources();
			    			int nLines = textStrings.length;
			    			
			    			for(int kk = 0; kk < nLines; ++kk)
				            {
				            	// bLastItem decides whether a separator follows the row.
				            	// bFirstItem is true only for a description row, never for a first
				            	// formula row.
				            	boolean bLastItem = kk == nLines-1;
				            	boolean bFirstItem = ((kk == 0) && (strDescription.length() > 0));
				            	
				            	// horizontal layout
					            LinearLayout hLayout = new LinearLayout(finalact.getApplicationContext());
	
					            // Orientation
					            hLayout.setOrientation(LinearLayout.HORIZONTAL);
					            hLayout.setGravity(Gravity.CENTER_VERTICAL);
					            
					            // set the padding
					            hLayout.setPadding(5, 2, 5, 2);
				            	
					            // get text view for displaying formula name
                                final TextView textview = new TextView(finalact.getApplicationContext());
                                
					            // default text
					            textview.setText(textStrings[kk]);
					            // View IDs run from 1 to nRows in row order.
					            textview.setId(kk + 1);
					            	
					            int nColor = Color.BLACK;
					            // The description row is drawn in blue (a lighter blue on the dark
					            // theme). Formula rows use the theme's input text colour.
					            if(bFirstItem)
					            	nColor = bDarkModePrefs ? Color.rgb(3, 155, 229) : Color.BLUE; // 'description'
					            else
					            	nColor = nInputTextColor;
					            textview.setTextColor(nColor);
					            	
							    ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(
							            ViewGroup.LayoutParams.MATCH_PARENT,
							            ViewGroup.LayoutParams.WRAP_CONTENT);

							    textview.setLayoutParams(lparams);
							    // Bold text on the light theme and normal weight on the dark
							    // theme.
							    textview.setTypeface(null, bDarkModePrefs ? Typeface.NORMAL : Typeface.BOLD);
							    textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                                // The select drawable gives each row its background.
                                textview.setBackgroundDrawable(res.getDrawable(R.drawable.select));
					            
				    			// The separator after a row is a padded bar under the description,
				    			// a 1-pixel light grey line between formula rows, or nothing after
				    			// the last row.
				    			View dsView = null;
				    			if(bFirstItem)
				    			{
				    				dsView = new LinearLayout(finalact.getApplicationContext()); 
				    				// here we optionally need the margins
				    				dsView.setPadding(10, 1, 10, 5);
				    				// Bar colour contrasts with the page background, white on dark
				    				// and black on light.
				    				dsView.setBackgroundColor(bDarkModePrefs ? Color.WHITE : Color.BLACK);
				    			}
					            else if(bLastItem == false)
					            {
				    			    dsView = new View(finalact.getApplicationContext());
				    			    dsView.setBackgroundColor(Color.rgb(224, 224, 224));
								    ViewGroup.LayoutParams llparam =
								    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
								    dsView.setLayoutParams(llparam);
					            }
					            
				    			// add text view to horizontal layout
				    			hLayout.addView(textview);
				    			
				    			// add horizontal layout to vertical layout
				    			lLayout.addView(hLayout);
				    			
				    			// The last row gets no separator. A group with only a description
				    			// builds the bar but never adds it.
				    			if(bLastItem == false)
				    				lLayout.addView(dsView);
				            }
			    		}
			    		else
			    			Toast.makeText(finalact.getApplicationContext(), "Could not get linear layout", Toast.LENGTH_LONG).show();
		            }
			    }

			    @Override
			    public void onNothingSelected(AdapterView<?> parentView) 
			    {
			    }

			});
		    	
	    	// Triggers the listener above, which draws the rows for the selected group.
	    	cSpinner.setSelection(nDefaultSelection);
		}
		else
		{
			// Replaces the listener from any earlier call, whose captured items array belonged to
			// a previous category.
			cSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		    {
				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
			    {
			    }

				@Override
			    public void onNothingSelected(AdapterView<?> parentView) 
			    {
			    }
			});
			
			// -1 marks "no group" for OnGo and the group menu. It is also committed so that
			// onResume does not bring back a group from another category.
			finalact.currentFormulaGroupID = -1;
			// save current selection
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("CurrentFormulaGroupID", -1);
            editor.commit();
		}
    }

	/**
	 * Reads the display-name column from the first row returned for a content URI. Returns null
	 * when the provider supplies no such column.
	 */
	private String getContentName(ContentResolver resolver, Uri uri)
	{
	    Cursor cursor   = resolver.query(uri, null, null, null, null);
	    cursor.moveToFirst();
	    int nameIndex   = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
	    String name = (nameIndex >= 0) ? cursor.getString(nameIndex) : null;
	    cursor.close();
	    return name;
	}
	
	/**
	 * Copies the stream to filename in 1024-byte chunks until read returns -1. Failures are only
	 * logged, so the caller carries on and imports whatever file is at that path.
	 */
	private void InputStreamToFile(InputStream input, String filename)
	{
	    try
	    {
	        OutputStream output = new FileOutputStream(new File(filename));
	        byte[] buffer = new byte[1024];
	        int bytesRead;
	        while((bytesRead =input.read(buffer)) != -1) 
	        {
	        	output.write(buffer, 0, bytesRead);
            }
            output.close();
	    }
	    catch(Exception e)
	    {
	        Log.e("MainActivity", "InputStreamToFile exception: " + e.getMessage());
	    }
	}	
	
    /**
     * Sets up the layout and stored IDs, seeds demo data on first launch, asks for storage
     * permission, and handles a file passed in through ACTION_VIEW by offering to import it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_main_cf);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults of 0 apply on the very first launch. onResume reads the same keys again before
        // it builds the spinners.
        currentCategoryID = prefs.getLong("CurrentCategoryID", 0);
        currentFormulaGroupID = prefs.getLong("CurrentFormulaGroupID", 0);
        
        boolean bDarkModePrefs = prefs.getBoolean("DarkMode", false);
        // The night mode follows the DarkMode preference and is applied on each creation.
        AppCompatDelegate.setDefaultNightMode((bDarkModePrefs ?
                            AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO));

        // first run logic
        boolean bFirstRun = prefs.getBoolean("FirstRunCF", true);
        // Demo data is added once. FirstRunCF is cleared right afterwards, so later launches skip
        // this step.
        if(bFirstRun)
        {
        	AddDemoFormulas();
        	
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("FirstRunCF", false);
            editor.commit();
        }        

        // The answer arrives asynchronously in onRequestPermissionsResult. Until then
        // m_bFilePermissionGranted stays false.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
        else
            m_bFilePermissionGranted = true;
        
        // An ACTION_VIEW launch brings a file to import. Any other launch skips this block.
        Intent oOriginIntent = getIntent();
        String action = oOriginIntent.getAction();
        if(action != null && action.compareTo(Intent.ACTION_VIEW) == 0)
        {
        	String scheme = oOriginIntent.getScheme();
    		ContentResolver resolver = getContentResolver();
    		
    		File TargetDir = this.getExternalFilesDir(null);
    		Uri uri = oOriginIntent.getData();
    		
    		String sFilename = null;

    		// Content URIs get their name from the resolver and file URIs from their last path
    		// segment. Any other scheme gets an empty name and never reaches the dialog because of
    		// the scheme test below.
    		if (scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0) 
				sFilename = getContentName(resolver, uri);
    		else if(scheme.compareTo(ContentResolver.SCHEME_FILE) == 0) 
				sFilename = uri.getLastPathSegment();
    		else
    			sFilename = "";
    		
    		// A null name comes only from getContentName, when the provider reports no display
    		// name.
    		if(sFilename == null)
    		{
    	    	Toast.makeText(this, "Could not open file", Toast.LENGTH_LONG).show();
    		}
    		else
    		{
    			// always import as associated.cf
    			sFilename = "associated" + ".cf";
    			// The incoming data is copied to CustomFormulas/associated.cf, replacing any
    			// earlier copy, and that copy is what gets imported.
    			final String finalimportfilepath = TargetDir.getAbsolutePath() + "/CustomFormulas/" + sFilename;
    			final File finalInputFile = new File(finalimportfilepath);
    			
    			final String finalFilename = sFilename;
    			
    			final CustomFormulasActivity finalact = this;
    			
    	    	if(scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0 ||
    	    	   scheme.compareTo(ContentResolver.SCHEME_FILE) == 0)
    	    	{
    	    		final MySQLiteHelper dbf = new MySQLiteHelper(this);
    		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
      	    		builder.setTitle("Custom Formulas");
    	    		builder.setMessage("Import the selected file into the current category ?");
   	    		    builder.setPositiveButton("Yes", new android.content.DialogInterface.OnClickListener()
   	    		    {
					    @Override
					    public void onClick(DialogInterface dialog, int which)
					    {
    				        try 
    				        {
								Uri uri = oOriginIntent.getData();
    				        	
    				        	// The stream is opened on Yes, so nothing is read if the user
    				        	// declines.
    				        	InputStream input = resolver.openInputStream(uri);
    				        	// On a fresh install CustomFormulas does not exist yet.
    				        	if(finalInputFile.getParentFile().exists() == false)
    				        	       finalInputFile.getParentFile().mkdirs();
    				        	InputStreamToFile(input, finalimportfilepath);
    				        	
    				        	// currentCategoryID is read when Yes is pressed, so the formulas
    				        	// go into the category selected at that moment.
    				        	importFormulas(currentCategoryID, finalInputFile, finalFilename, dbf);
    				        	
    						} 
    				        catch (FileNotFoundException e) 
    				        {
    				        	Toast.makeText(finalact, "File not found exception", Toast.LENGTH_LONG).show();
							}
					    }
    		    	});
    		    	
    		        builder.setNegativeButton("No", null);
    	            builder.show();
    	    	}
    		}
        }
    }

    /**
     * Records whether the storage permission was granted. Any result other than a grant, including
     * an empty array from a cancelled request, sets the flag to false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
      switch(requestCode)
      {
          case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
          {
              // If request is cancelled, the result arrays are empty.
              if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
              {
                m_bFilePermissionGranted = true;
              }
              else
              {
                m_bFilePermissionGranted = false;
              }

              break;
          }
      }
    }

    /**
     * Refreshes the whole screen whenever it returns to the foreground, including after the
     * preference and editor activities it starts.
     */
    @Override
    public void onResume()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The background follows DarkMode on each resume, so toggling it in preferences takes
        // effect without a restart.
        int nBackgroundColor = prefs.getBoolean("DarkMode", false) ? Color.BLACK : Color.WHITE;  
        View vcontent = findViewById(android.R.id.content);
        if(vcontent != null)
              vcontent.setBackgroundColor(nBackgroundColor);
        
        // Preferences are the source for both IDs, because every selection listener and editing
        // dialog commits them there.
        currentCategoryID = prefs.getLong("CurrentCategoryID", 0);
        currentFormulaGroupID = prefs.getLong("CurrentFormulaGroupID", 0);
        
        // Categories go first, since their listener rebuilds the groups for whichever category it
        // selects.
        PopulateCategorySpinner(this, currentCategoryID);
        // With currentCategoryID already set by the call above, this selects the stored group if
        // it belongs to that category.
        PopulateFormulaGroupSpinner(this, currentFormulaGroupID);

    	super.onResume();
    }

    /**
     * Fills the action bar or options menu from R.menu.main.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Returns the root content view, which is passed along as the view argument to ExportAll and
     * DeleteAll.
     */
    View getContent()
    {
        return this.findViewById(android.R.id.content);
    }

    /**
     * Routes menu entries to the preferences, expression help and constants screens, the
     * calculator tool, or the bulk export and delete confirmations. Unknown items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        View scv = getContent();

        switch(item.getItemId())
        {
        case R.id.action_prefs:
            Intent intentmain = new Intent(this, PrefsActivity.class);
            startActivity(intentmain);
            return true;
        case R.id.action_calc:
            // Opens the calculator tool with an empty starting string and null as its third
            // argument.
            SimpleCalculator.ShowCalculatorTool(this, "", null);
            return true;
        case R.id.action_expression_help:
            Intent eIntent = new Intent(this, ExpressionHelpActivity.class);
            startActivity(eIntent);
            return true;
        case R.id.action_edit_constants:
            Intent intent = new Intent(this, EditConstantsActivity.class);
            startActivity(intent);
            return true;
        case R.id.action_export_all:
            ExportAll(scv);
            return true;
        case R.id.action_delete_all:
            DeleteAll(scv);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Click handler that opens the options menu from a layout button.
     */
    public void ShowMenu(View view) 
    {
        openOptionsMenu();
    }

    /**
     * Starts ComputeActivity for the selected group, after checking both the -1 marker and that
     * the group still exists.
     */
    public void OnGo(View view)
    {
    	if(currentFormulaGroupID == -1)
    	{
    		Toast.makeText(getApplicationContext(), "No formula group selected", Toast.LENGTH_LONG).show();
    		return;
    	}
    	MySQLiteHelper db  = new MySQLiteHelper(this);
    	// The stored ID may be stale, for example after the group was deleted, so the row is
    	// fetched before leaving this screen.
    	FormulaGroup formulaGroup = db.getFormulaGroup(currentFormulaGroupID);
    	if(formulaGroup == null)
    	{
     		Toast.makeText(getApplicationContext(), "No formula group selected", Toast.LENGTH_LONG).show();
    		return;
    	}
    	// The intent carries no extras.
    	Intent intent = new Intent(this, ComputeActivity.class);
        startActivityForResult(intent, 0);
    }
    
    /**
     * Shows the category actions: Add, Rename, Export and Delete.
     */
    public void OnEditCategories(View view) 
    {
        // Show menu 
    	final Context con = view.getContext();
    	final MySQLiteHelper dbf = new MySQLiteHelper(con);
    	
        // onClick tests these positions by number (0 to 3), so reordering the array means changing
        // those tests too.
        final CharSequence[] options = {"Add", "Rename", "Export", "Delete"};
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setTitle("Choose action");
    	final CustomFormulasActivity finalact = this;
        
        builder.setItems(options, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {                	
	    		if(item == 0)
	    		{
	    			// add a category
	    			LayoutInflater li = LayoutInflater.from(con);
	    			final View textEntryView = li.inflate(R.layout.enter_name_layout_cf, null);
	    			
	    			EditText tx = (EditText)textEntryView.findViewById(R.id.editTextName);
	    			tx.setText("");
	    			
		    		AlertDialog.Builder builder2 = new AlertDialog.Builder(con);
		    		builder2.setTitle("Enter category name").
	    		    setView(textEntryView).
	    		    setPositiveButton("OK", new DialogInterface.OnClickListener() 
	    		    {

	    		        public void onClick(DialogInterface dialog, int whichButton) 
	    		        {
	    			    	EditText tx = (EditText)textEntryView.findViewById(R.id.editTextName);
	    			    	String sNewName = tx.getText().toString();
	    			    	Category category = new Category(sNewName);
	    			    	// The new row ID is passed on so the rebuilt spinner selects the
	    			    	// category just added.
	    			    	long lastid = dbf.addCategory(category);
	    			    	
	    		            PopulateCategorySpinner(finalact, lastid);
	    		        }
	    		    }). 
	    		    setNegativeButton("Cancel", null).create().show();	    			
	    		}
	    		else if((item == 1 || item == 3) && currentCategoryID == -1)
	    		{
	    			Toast.makeText(finalact.getApplicationContext(), "No category selected", Toast.LENGTH_LONG).show();
	    		}
	    		else if(item == 1)
	    		{
	    			// rename
	    			LayoutInflater li = LayoutInflater.from(con);
	    			final View textEntryView = li.inflate(R.layout.enter_name_layout_cf, null);
	    			
	    			final EditText tx = (EditText)textEntryView.findViewById(R.id.editTextName);
	    			// Rename is reached only when currentCategoryID is not -1. The current name is
	    			// pre-filled for editing.
	    			final Category category =  dbf.getCategory(currentCategoryID);
	    			tx.setText(category.getName());
	    			
		    		AlertDialog.Builder builder2 = new AlertDialog.Builder(con);
		    		builder2.setTitle("Enter category name").
	    		    setView(textEntryView).
	    		    setPositiveButton("OK", new DialogInterface.OnClickListener() 
	    		    {

	    		        public void onClick(DialogInterface dialog, int whichButton) 
	    		        {
	    			    	EditText tx = (EditText)textEntryView.findViewById(R.id.editTextName);
	    			    	String sNewName = tx.getText().toString();
	    			    	// rename category & update database
	    			    	category.setName(sNewName);
	    			    	dbf.updateCategory(category);
	    					// Passing -1 selects the first category in the rebuilt spinner, not
	    					// necessarily the renamed one.
	    					PopulateCategorySpinner(finalact, -1);
	    		        }
	    		    }). 
	    		    setNegativeButton("Cancel", null).create().show();
	    		}
	    		else if(item == 2)
	    		{
	    			// export all formula groups in category
    		    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(finalact);
    		        final boolean bSorted = prefs.getBoolean("SortFormulaGroups", false);
    		    	// Uses the same sort preference as the group spinner, so groups are exported
    		    	// in the order shown.
    		    	final List<FormulaGroup> formulaGroups = dbf.getAllFormulaGroupsForCategory(currentCategoryID, bSorted);

    		    	for(int n = 0; n < formulaGroups.size(); ++n)
		    		{
   		    			long nFormulaGroupID = formulaGroups.get(n).getFormulaGroupID();
   		    			// Each call opens its own file-name dialog, so a category with 3 groups
   		    			// stacks up 3 dialogs.
   		    			ExportFormulaGroup(nFormulaGroupID, dbf);
		    		}
	    		}
	    		else if(item == 3)
	    		{
	    			// delete	    		
	    			final Category category = dbf.getCategory(currentCategoryID);
	    			String sCurrentCategoryName = category.getName();

	    			AlertDialog.Builder dbuilder = new AlertDialog.Builder(con);

	    			dbuilder.setIcon(android.R.drawable.ic_dialog_alert);
	    			dbuilder.setTitle("Delete category");
	    			dbuilder.setMessage("Are you sure you want to delete \"" + sCurrentCategoryName + "\" and all its formulas ?");
	    			dbuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

	    				public void onClick(DialogInterface dialog, int whichButton)
	    				{
	    			    	// currentCategoryID is read at confirmation. The spinner is then
	    			    	// rebuilt with -1, which selects the first remaining category or, if
	    			    	// none is left, clears the group spinner.
	    			    	dbf.deleteCategory(currentCategoryID);
	    			        PopulateCategorySpinner(finalact, -1);
	    			    }});

	    			dbuilder.setNegativeButton("No", null); 

	    			dbuilder.show();
	    		}
               }
        }
        );

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Writes one group to outputFile through dbf.exportFormulaGroup on a PrintStream. The outcome
     * is reported only by toast, so callers that need it check the file afterwards, as
     * EmailFormulaGroup does.
     */
    public void exportFormulas(long nFormulaGroupID, MySQLiteHelper dbf, File outputFile, String sFilename)
    {
		boolean bFileWritten = false;
		String sException = "";
		
		try
		{
			FileOutputStream fos = new FileOutputStream(outputFile);
			PrintStream outfile = new PrintStream(fos);

			dbf.exportFormulaGroup(nFormulaGroupID, outfile);
			
	    	// make sure unstreamed data is written to disk
			outfile.close();
			fos.close();
			
			// Reached only when every write and close above finished without an IOException.
			bFileWritten = true;
		}
		catch (FileNotFoundException e) 
		{
			sException = "Could not write file!";
		}
		catch (IOException e) 
		{
			sException = "Could not write file!";
		}

		if(bFileWritten)
		{
			try 
			{
				// Registers the written file with the media store. Scan errors are ignored because
				// the file itself is already on disk.
				MediaScannerConnection.scanFile(this, new String[]{outputFile.getAbsolutePath()}, null, null);
			} 
			catch(Exception e) 
			{
			}
			
			Toast.makeText(getApplicationContext(), sFilename + " written.", Toast.LENGTH_LONG).show();
		}	    		
		else
		{
			// The extra hint about restarting appears only when the storage permission was not
			// granted.
			if(m_bFilePermissionGranted)
			    Toast.makeText(getApplicationContext(), sException, Toast.LENGTH_LONG).show();	    
			else
			    Toast.makeText(getApplicationContext(), sException + "\nPlease re-start app and grant permission.", Toast.LENGTH_LONG).show();	    
		}
    }

    /**
     * Hands the file to Utils.importFormulasStatic with the current group and the target category.
     * A non-negative return is taken as the new group's ID, which becomes current and is selected
     * in the rebuilt spinner.
     */
    public void importFormulas(long nCategoryID, File file, String sFilename, MySQLiteHelper dbf)
    {
    	long lastID = Utils.importFormulasStatic(this, currentFormulaGroupID, nCategoryID,
                file, sFilename, dbf, true);
    	
    	if(lastID >= 0)
    	{
    		currentFormulaGroupID = lastID;
            PopulateFormulaGroupSpinner(this, currentFormulaGroupID);
    	}
    }
    
    /**
     * Copies a group row, then each of its formulas and their variables, so every copy gets a
     * fresh ID inside the new group.
     */
    public void CloneFormulaGroup(FormulaGroup formulagroup, MySQLiteHelper dbf, String sNewName)
    {
    	long nFormulaGroupID = formulagroup.getFormulaGroupID();
    	
    	// add the new formula group
		long nNewFormulaGroupID = 0;
		
		// The copy keeps the source's category and description. Only the name comes from the user.
		FormulaGroup formulaGroup = new FormulaGroup(sNewName, formulagroup.getCategoryID(), formulagroup.getDescription());
		nNewFormulaGroupID = dbf.addFormulaGroup(formulaGroup);
		
		// add all formulas for current formula group

    	List<Formula> formulas = dbf.getAllFormulasForFormulaGroup(nFormulaGroupID);
    	
	    for(int i = 0; i < formulas.size(); ++i)
	    {
	    	Formula formula = formulas.get(i);
	    	
	    	// create formula
			Formula new_formula = new Formula(
										formula.getName(),
										nNewFormulaGroupID,
										formula.getOutputName(),
										formula.getExpression(),
										formula.getOrder());
			
			// The returned ID ties the copied variables below to this new formula rather than to
			// the source.
			long nFormulaID = dbf.addFormula(new_formula);
			
			// we add the non user input first, because they need to be evaluated first
			List<Variable> variables = dbf.getAllVariablesForFormula(formula.getFormulaID(), true);
			
			// add these vars
			for(int nn = 0; nn < variables.size(); ++ nn)
			{
				// add variable
				Variable variable = variables.get(nn);
				
				// Name, description, input flag, order and precision are copied from the source.
				// The last two constructor arguments are fixed at false and 0.0 rather than read
				// from the source variable.
				Variable new_variable = new Variable(
						variable.getName(),
						nFormulaID,
						variable.getDescription(),
						variable.getIsInput(),
						variable.getOrder(),
						variable.getPrecision(),
						false, 
						0.0);
				
				dbf.addVariable(new_variable);
			}
			
			// add the input variables next
			variables = dbf.getAllVariablesForFormula(formula.getFormulaID(), false);
			
			for(int nn = 0; nn < variables.size(); ++ nn)
			{
				// add variable
				Variable variable = variables.get(nn);
				
				Variable new_variable = new Variable(
						variable.getName(),
						nFormulaID,
						variable.getDescription(),
						variable.getIsInput(),
						variable.getOrder(),
						variable.getPrecision(),
						false, 0.0);
				
				dbf.addVariable(new_variable);
			}
	    }
	    
        // Selects the new group. Since the copy is in the same category, it is found in the
        // rebuilt list.
        PopulateFormulaGroupSpinner(this, nNewFormulaGroupID);
    }
    
    /**
     * Lists the plain files in CustomFormulas and imports the one the user picks into nCategoryID.
     * Storage errors end the method with a toast.
     */
    public void ImportFormulaGroup(long nCategoryID, MySQLiteHelper dbf)
    {
	    List <String> m_FileList = new ArrayList <String>();
	    File TargetDir = null;
    	try
    	{
	    	TargetDir = getExternalFilesDir(null);
	    	String path = TargetDir.getAbsolutePath();

	    	// re-open the dir
	    	TargetDir = new File(path + "/CustomFormulas/");
	    	
	    	// Created on demand, so a fresh install lists an empty folder instead of failing.
	    	if(TargetDir.exists() == false)
	    	       TargetDir.mkdirs(); 
	    	
	    	// listFiles returns null when the directory cannot be read.
	    	File[] files = TargetDir.listFiles();
	    	if(files == null)
    		{
 		    	Toast.makeText(this, "There are no files in " + TargetDir.getPath(), Toast.LENGTH_LONG).show();
    			return;
    		}
	    	// Sorted by full path, ignoring case. All entries share one directory, so this
	    	// effectively orders them by file name.
	    	Arrays.sort(files, new IgnoreFileCaseComparator());
	    	m_FileList.clear();
	    	for(File file : files)
	        {
	        	// Subdirectories are left out, so a folder holding only subfolders counts as
	        	// empty.
	        	if(!file.isDirectory())
	        	{
	        		m_FileList.add(file.getName());
	        	}
	        }
    	}
    	catch(Exception e)
    	{
   		    if(m_bFilePermissionGranted)
   			    Toast.makeText(getApplicationContext(), "Could not access storage!", Toast.LENGTH_LONG).show();
   		    else
   			    Toast.makeText(getApplicationContext(), "Could not access storage!\nPlease re-start app and grant permission.", Toast.LENGTH_LONG).show();
   		    
    		return;
    	}

    	final List<String> fileList = m_FileList;
    	if(fileList.size() == 0)
    	{
		    Toast.makeText(this, "There are no files in " + TargetDir.getPath(), Toast.LENGTH_LONG).show();
    	}
    	else
    	{
        	final long finalnCategoryID = nCategoryID;
        	final MySQLiteHelper finaldbf = dbf;

    		CharSequence[] options = new CharSequence[fileList.size()];
    	    for(int k = 0; k < fileList.size(); ++k) 
    	    {
    	    	options[k] = fileList.get(k);
    	    }
    	    
    		// show dialog with filelist
    	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	    builder.setTitle("Choose file");
        	final CustomFormulasActivity finalact = this;
        	
            builder.setItems(options, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int item)
                {
    		        // no need to give file a name. instead we just continue
                	String sFilename = fileList.get(item);
                	
                	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    // The chosen name is committed under InputFilename before the import starts.
                    editor.putString("InputFilename", sFilename);
                    editor.commit();
    		    	
    				File TargetDir = getExternalFilesDir(null);
    				
    		    	// uses app space instead of sdcard space
    				TargetDir = new File(TargetDir.getAbsolutePath() + "/CustomFormulas/");
    				if(TargetDir.exists() == false)
    				       TargetDir.mkdirs(); 
    		    	
					// proceed with import
    				File inputFile = new File(TargetDir, sFilename);
    				
					// Checked again because the file can disappear between listing and choosing.
					if(inputFile.exists())
						importFormulas(finalnCategoryID, inputFile, sFilename, finaldbf); 
					else
						Toast.makeText(finalact, sFilename + " does not exist", Toast.LENGTH_LONG).show();	
                }
            });
        
            AlertDialog dialog = builder.create();
        	dialog.show();
    	}
    }

    /**
     * Suggests a file name from the group name and asks the user to confirm or edit it. The export
     * happens in the OK handler, after a second confirmation if the file already exists.
     */
    public void ExportFormulaGroup(final long nFormulaGroupID, final MySQLiteHelper dbf)
    {
    	final FormulaGroup formulagroup = dbf.getFormulaGroup(nFormulaGroupID);
    	
    	if(formulagroup == null)
    	{
		    Toast.makeText(this, "Invalid formula group", Toast.LENGTH_LONG).show();
		    return;
    	}
    	
    	String sFormulaName = formulagroup.getName();
    	// Spaces become underscores, so "Point to point distance" is suggested as
    	// "Point_to_point_distance.cf".
    	String filename = sFormulaName + ".cf";
    	filename = filename.replace(' ', '_');
    	final String finalfilename = filename;
    	
		LayoutInflater li = LayoutInflater.from(this);
		final View textEntryView = li.inflate(R.layout.enter_name_layout_cf, null);			
		final EditText tx = (EditText)textEntryView.findViewById(R.id.editTextName);
		tx.setText(finalfilename);

    	final CustomFormulasActivity finalact = this;
		// ask name
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Enter file name").
	    setView(textEntryView).
	    setPositiveButton("OK", new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int whichButton) 
	        {
	    	    // optionally add the .cf extension
	        	String sNewFilename = tx.getText().toString();
	        	int nSLength = sNewFilename.length();
	        	String ext = "";
	        	final int suffix = 3;
	        	// Compares the last 3 characters, ignoring case. "survey" becomes "survey.cf", "My
	        	// file.CF" keeps its ending and becomes "My_file.CF", and a bare ".cf" (length 3)
	        	// is not longer than 3, so it becomes ".cf.cf".
	        	if(nSLength > suffix)
	        	{
	        		ext = sNewFilename.substring(nSLength-suffix, nSLength);
	        	}
	        	if(!ext.equalsIgnoreCase(".cf"))
	        	{
	            	sNewFilename += ".cf";
	        	}
				// Spaces are replaced after the extension is settled, so user-typed names follow
				// the same rule as the suggestion.
				sNewFilename = sNewFilename.replace(' ', '_');
	        	
	    		File TargetDir = getExternalFilesDir(null);
				
				File TargetDir3 = new File(TargetDir.getAbsolutePath() + "/CustomFormulas/");
				if(TargetDir3.exists() == false)
				       TargetDir3.mkdirs(); 
			    
				// if the outfile exists, ask before overwrite
				final File outputFile = new File(TargetDir3, sNewFilename);
				
				final String finalnewfilename = sNewFilename;
				
				boolean bExists = outputFile.exists();
				
				// An existing file is only replaced after the user says Yes. No leaves the file
				// untouched and writes nothing.
				if(bExists)
				{
		        	// pop up dialog
					AlertDialog.Builder dbuilder = new AlertDialog.Builder(finalact);

					dbuilder.setIcon(android.R.drawable.ic_dialog_alert);
					dbuilder.setTitle("Warning");
					dbuilder.setMessage(finalnewfilename + " already exists. Do you want to replace it ?");
					dbuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Deleted first so the export starts from a new file.
							outputFile.delete();
							exportFormulas(nFormulaGroupID, dbf, outputFile, finalnewfilename);
						    }});

					dbuilder.setNegativeButton("No", null); 

					dbuilder.show();
				}
				else
				{
					exportFormulas(nFormulaGroupID, dbf, outputFile, finalnewfilename);
				}			    					
	        }
	    }). 
	    setNegativeButton("Cancel", null);
		
	    AlertDialog dialog = builder.create();
	    dialog.show();
    }
    
    /**
     * Exports the group to a fixed emailed.cf, then offers it as an attachment through a send
     * chooser.
     */
    public void EmailFormulaGroup(final long nFormulaGroupID, final MySQLiteHelper dbf)
    {
		final String sEmailFilename = "emailed.cf";
		// --------- create string to be emailed
		
		File TargetDir = getExternalFilesDir(null);
		String path = TargetDir.getAbsolutePath();

		File TargetDir2 = new File(path + "/CustomFormulas/");
		if(TargetDir2.exists() == false)
		       TargetDir2.mkdirs(); 
		
		// if the emailed file exists, remove it to avoid creation of postfixed files
	    final File emailFile = new File(TargetDir2, sEmailFilename);
	    // Removing the old copy first means that the existence test after the export reflects this
	    // export only.
	    if(emailFile.exists())
			 emailFile.delete();

		exportFormulas(nFormulaGroupID, dbf, emailFile, sEmailFilename);

		// exportFormulas reports failure only by toast, so the file's existence is the success
		// test here.
		if(emailFile.exists())
		{
			// attach the file to be emailed
			FormulaGroup formulaGroup = dbf.getFormulaGroup(nFormulaGroupID);
			
			// Made readable for every user, not only the owner, before it is handed to another
			// app.
			emailFile.setReadable(true, false);
					
			// create intent for sending the file as attachment
			String sType = "text/plain";
			String sSubject = "Formula group: " + formulaGroup.getName();

			// Shared through the FileProvider registered under the package name plus ".provider",
			// so the receiving app gets a content URI.
			Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", emailFile);
			
	    	Intent sendIntent = new Intent(Intent.ACTION_SEND);

			String sendText1  = "The attached file can be imported into CustomFormulas for Android.";
	    	String sendText2 = "\n\nGet it here: https://play.google.com/store/apps/details?id=com.example.customformulas";
	        // A single empty recipient leaves the address for the user to fill in.
	        String[] emails = {""};

	        sendIntent.putExtra(Intent.EXTRA_EMAIL, emails);
	        sendIntent.putExtra(Intent.EXTRA_SUBJECT, sSubject);
	        sendIntent.putExtra(Intent.EXTRA_TEXT, sendText1 + sendText2 + "\n");
	        sendIntent.setType(sType);
	        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

	        // The chooser lets the user pick any app that accepts a text/plain ACTION_SEND.
	        startActivity(Intent.createChooser(sendIntent, "Choose an Email client:"));
		}
		else
			Toast.makeText(this, "Error: " + sEmailFilename + " does not exist", Toast.LENGTH_LONG).show();	
    }

    /**
     * Confirmation dialog. Proceed opens the app's store page through an ACTION_VIEW intent, and
     * Cancel just closes it.
     */
    public void Upgrade()
    {
    	// pop up dialog
		AlertDialog.Builder dbuilder = new AlertDialog.Builder(CustomFormulasActivity.this);

		dbuilder.setIcon(R.drawable.ic_launcher);
		dbuilder.setTitle("Thanks for choosing to upgrade !");
		dbuilder.setMessage("Once you install the paid version of the app from Google Play, we recommend that you uninstall the free version.");
		dbuilder.setPositiveButton("Proceed", new DialogInterface.OnClickListener()
		{
	
			public void onClick(DialogInterface dialog, int whichButton)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				
				intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.customformulas"));
				startActivity(intent);
			    }});
	
		dbuilder.setNegativeButton("Cancel", null); 
	
		dbuilder.show();
	
    }
    
    /**
     * Shows the formula group actions. Most of them act on currentFormulaGroupID as it stands when
     * the option is tapped.
     */
    public void OnEditFormulaGroups(View view) 
    {
        // Show menu 
    	final Context con = view.getContext();
    	final MySQLiteHelper dbf = new MySQLiteHelper(con);
    	
        // onClick tests these positions by number (0 to 10), so the order here must match those
        // tests.
        final CharSequence[] options = {"Add", "Rename", "Edit description", "Edit formulas", "Clone", 
        		                        "Import", "Import multiple", "Export", "Email", "Clear default values", "Delete"};
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setTitle("Choose action");
    	final CustomFormulasActivity finalact = this;
        
        builder.setItems(options, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, final int item)
            {
	    		if(item == 0)
	    		{
	    			// add a formula group
	    			LayoutInflater li = LayoutInflater.from(con);
	    			final View textEntryView = li.inflate(R.layout.enter_name_layout_cf, null);
	    			
	    			EditText tx = (EditText)textEntryView.findViewById(R.id.editTextName);
	    			tx.setText("");
	    			
		    		AlertDialog.Builder builder2 = new AlertDialog.Builder(con);
		    		builder2.setTitle("Enter name").
	    		    setView(textEntryView).
	    		    setPositiveButton("OK", new DialogInterface.OnClickListener() 
	    		    {

	    		        public void onClick(DialogInterface dialog, int whichButton) 
	    		        {
	    			    	EditText tx = (EditText)textEntryView.findViewById(R.id.editTextName);
	    			    	String sNewName = tx.getText().toString();
	    			    	FormulaGroup formulagroup = new FormulaGroup(sNewName, currentCategoryID, "");
	    			    	
	    			    	// The new group becomes current and is committed before the rebuild,
	    			    	// so the spinner selects it.
	    			    	currentFormulaGroupID = dbf.addFormulaGroup(formulagroup);
	    		    		
	    	                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(finalact.getApplicationContext());
	    	                SharedPreferences.Editor editor = prefs.edit();
	    	                editor.putLong("CurrentFormulaGroupID", currentFormulaGroupID);
	    	                editor.commit();
	    		    		
	    		    		PopulateFormulaGroupSpinner(finalact, currentFormulaGroupID);

	    		    		// edit formulas
	    					// display activity
	    					Intent intent = new Intent(con, FormulasActivity.class);
	    			        // The editor opens straight after creation so formulas can be added to
	    			        // the new, empty group.
	    			        startActivityForResult(intent, 0);
	    		        }
	    		    }). 
	    		    setNegativeButton("Cancel", null).create().show();	    			
	    		}
	    		else if(item == 1)
	    		{
	    			// rename
	    			LayoutInflater li = LayoutInflater.from(con);
	    			final View textEntryView = li.inflate(R.layout.enter_name_layout_cf, null);
	    			
	    			EditText tx = (EditText)textEntryView.findViewById(R.id.editTextName);
	    	    	FormulaGroup formulagroup = dbf.getFormulaGroup(currentFormulaGroupID);
	    	    	
	    	    	// Rename, description, clone and delete all return early with a toast if the
	    	    	// current ID has no row, which covers -1 and stale IDs.
	    	    	if(formulagroup == null)
	    	    	{
	    			    Toast.makeText(getApplicationContext(), "Invalid formula group", Toast.LENGTH_LONG).show();
	    			    return;
	    	    	}
	    	    	
	    			tx.setText(formulagroup.getName());
	    			
		    		AlertDialog.Builder builder2 = new AlertDialog.Builder(con);
		    		builder2.setTitle("Enter new name").
	    		    setView(textEntryView).
	    		    setPositiveButton("OK", new DialogInterface.OnClickListener() 
	    		    {

	    		        public void onClick(DialogInterface dialog, int whichButton) 
	    		        {
	    			    	EditText tx = (EditText)textEntryView.findViewById(R.id.editTextName);
	    			    	String sNewName = tx.getText().toString();
	    			    	// rename formula group & update database
	    			    	formulagroup.setName(sNewName);
	    			    	dbf.updateFormulaGroup(formulagroup);
	    			    	// Rebuilt with the same ID so the renamed group stays selected.
	    			    	PopulateFormulaGroupSpinner(finalact, currentFormulaGroupID);
	    		        }
	    		    }). 
	    		    setNegativeButton("Cancel", null).create().show();	    			
	    		}
	    		else if(item == 2)
	    		{
	    			// edit description
	    			LayoutInflater li = LayoutInflater.from(con);
	    			final View textEntryView = li.inflate(R.layout.enter_description_layout_cf, null);
	    			
	    			EditText tx = (EditText)textEntryView.findViewById(R.id.editTextDescription);
	    	    	FormulaGroup formulagroup = dbf.getFormulaGroup(currentFormulaGroupID);
	    	    	
	    	    	if(formulagroup == null)
	    	    	{
	    			    Toast.makeText(getApplicationContext(), "Invalid formula group", Toast.LENGTH_LONG).show();
	    			    return;
	    	    	}
	    	    	
	    			tx.setText(formulagroup.getDescription());
	    			
		    		AlertDialog.Builder builder2 = new AlertDialog.Builder(con);
		    		builder2.setTitle("Enter new description").
	    		    setView(textEntryView).
	    		    setPositiveButton("OK", new DialogInterface.OnClickListener() 
	    		    {

	    		        public void onClick(DialogInterface dialog, int whichButton) 
	    		        {
	    			    	EditText tx = (EditText)textEntryView.findViewById(R.id.editTextDescription);
	    			    	String sNewName = tx.getText().toString();
	    			    	// edit description & update database
	    			    	formulagroup.setDescription(sNewName);
	    			    	dbf.updateFormulaGroup(formulagroup);
	    			    	// Redraws the rows so the edited description shows at once, if
	    			    	// descriptions are enabled.
	    			    	PopulateFormulaGroupSpinner(finalact, currentFormulaGroupID);
	    		        }
	    		    }). 
	    		    setNegativeButton("Cancel", null).create().show();	    			
	    		}
	    		else if(item == 3)
	    		{
	    			// edit formulas

					if(currentFormulaGroupID == -1)
					{
						// Only the -1 marker is checked here. The group row itself is not fetched
						// before opening the editor.
						Toast.makeText(finalact.getApplicationContext(), "Invalid formula group", Toast.LENGTH_LONG).show();
						return;
					}

					// display activity
					Intent intent = new Intent(con, FormulasActivity.class);
			        startActivityForResult(intent, 0);
	    		}
	    		else if(item == 4)
	    		{
	    			// Clone
	    	    	FormulaGroup formulagroup = dbf.getFormulaGroup(currentFormulaGroupID);
	    	    	
	    	    	if(formulagroup == null)
	    	    	{
	    			    Toast.makeText(getApplicationContext(), "Invalid formula group", Toast.LENGTH_LONG).show();
	    			    return;
	    	    	}

	    	    	String oldname = formulagroup.getName();
	    	    	// Suggested name: a group called "Survey" is offered as "Survey cloned".
	    	    	String newname = oldname + " cloned";
	    	    	
	    			LayoutInflater li = LayoutInflater.from(con);
	    			final View textEntryView = li.inflate(R.layout.enter_name_layout_cf, null);
	    			
	    			EditText tx = (EditText)textEntryView.findViewById(R.id.editTextName);
	    			tx.setText(newname);
	    			
		    		AlertDialog.Builder builder2 = new AlertDialog.Builder(con, AlertDialog.THEME_HOLO_LIGHT);
		    		builder2.setTitle("Enter new name").
	    		    setView(textEntryView).
	    		    setPositiveButton("OK", new DialogInterface.OnClickListener() 
	    		    {

	    		        public void onClick(DialogInterface dialog, int whichButton) 
	    		        {
	    			    	EditText tx = (EditText)textEntryView.findViewById(R.id.editTextName);
	    			    	String sNewName = tx.getText().toString();
	    			    	// formulagroup was read when the dialog opened, so the clone is made
	    			    	// from that snapshot of its name, category and description.
	    			    	CloneFormulaGroup(formulagroup, dbf, sNewName);
	    		        }
	    		    }). 
	    		    setNegativeButton("Cancel", null).create().show();	    			    	    			
	    		}
	    		else if(item == 5)
	    		{
	    			// import
	    			ImportFormulaGroup(currentCategoryID, dbf);	    			
	    		}
	    		else if(item == 6)
	    		{
	    			// import multiple

					// display activity
					Intent intent = new Intent(con, FileListActivity.class);
			        // Opens the multi-file import screen.
			        startActivityForResult(intent, 0);
	    		}
	    		else if(item == 7)
	    		{
	    			// export
	    			ExportFormulaGroup(currentFormulaGroupID, dbf);	    			
	    		}
	    		else if(item == 8)
	    		{
	    			// email current formula group
			    	if(currentFormulaGroupID == -1)
					{
						Toast.makeText(finalact.getApplicationContext(), "Invalid formula group", Toast.LENGTH_LONG).show();
						return;
					}
	    			// Only the -1 marker is checked here. EmailFormulaGroup then assumes the group
	    			// row exists when it builds the subject.
	    			EmailFormulaGroup(currentFormulaGroupID, dbf);
	    		}
	    		else if(item == 9)
	    		{
	    			// clear default values in current formula group

			    	if(currentFormulaGroupID == -1)
					{
						Toast.makeText(finalact.getApplicationContext(), "Invalid formula group", Toast.LENGTH_LONG).show();
						return;
					}
					
			    	// input variables
			    	List<Variable> variables = dbf.getAllVariablesForFormulaGroup(currentFormulaGroupID, true);
			    	
			    	// A null list ends the action quietly, without a toast.
			    	if(variables == null)
			    		return;
			    	
		    		for(int n = 0; n < variables.size(); ++n)
		    		{
		    			Variable var = variables.get(n);
			    		var.setHasDefault(false);
			    		var.setDefaultValue(0.0);
			    		// Each variable is written back on its own, one update per variable.
			    		dbf.updateVariable(var);
			    	}
	    		}
	    		else if(item == 10)
	    		{
	    			// delete
	    	    	FormulaGroup formulagroup = dbf.getFormulaGroup(currentFormulaGroupID);
	    	    	
	    	    	if(formulagroup == null)
	    	    	{
	    			    Toast.makeText(getApplicationContext(), "Invalid formula group", Toast.LENGTH_LONG).show();
	    			    return;
	    	    	}

	    			String sCurrentFormulaGroupName = formulagroup.getName();

	    			AlertDialog.Builder dbuilder = new AlertDialog.Builder(con);

	    			dbuilder.setIcon(android.R.drawable.ic_dialog_alert);
	    			dbuilder.setTitle("Delete");
	    			dbuilder.setMessage("Are you sure you want to delete \"" + sCurrentFormulaGroupName + "\" ?");
	    			dbuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

	    				public void onClick(DialogInterface dialog, int whichButton)
	    				{
	    			    	// Afterwards -1 selects the first remaining group in the category, or
	    			    	// stores -1 if none is left.
	    			    	dbf.deleteFormulaGroup(currentFormulaGroupID);
                            PopulateFormulaGroupSpinner(finalact, -1);
	    			    }});

	    			dbuilder.setNegativeButton("No", null); 

	    			dbuilder.show();
	    		}
               }
        }
        );

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() 
    {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean bConnected = ((activeNetworkInfo != null) && activeNetworkInfo.isConnected());
        return bConnected;
    }
    
    /**
     * Opens DownloadActivity only when the device has a connected network, and otherwise shows a
     * toast.
     */
    private void DownloadFromWeb()
    {
    	if(isNetworkAvailable() == false)
		{
        	Toast.makeText(this, "No network connection available", Toast.LENGTH_LONG).show();
        	return;
		}
    	
		Intent intent = new Intent(this, DownloadActivity.class);
        startActivityForResult(intent, 0);
    }
    
    /**
     * After confirmation, exports every group in every category, using the same sort preferences
     * as the spinners.
     */
    public void ExportAll(View view) 
    {
    	final CustomFormulasActivity finalact = this;

        android.content.DialogInterface.OnClickListener dialogClickListener = new android.content.DialogInterface.OnClickListener() 
        {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) 
    	    {
    	        switch (which)
    	        {
    	        case DialogInterface.BUTTON_POSITIVE:
    	            //Yes button clicked
    	    		
    	    		final MySQLiteHelper dbf = new MySQLiteHelper(finalact);

    		    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(finalact);
    		        boolean bSorted1 = prefs.getBoolean("SortCategories", false);
    		        boolean bSorted2 = prefs.getBoolean("SortFormulaGroups", false);
    		        
    		    	final List<Category> categories = dbf.getAllCategories(bSorted1);
				    for(int n = 0; n < categories.size(); ++n)
    				{
    			        // Categories and groups are listed in the same order the spinners show
    			        // them.
    			        final List<FormulaGroup> formulaGroups = dbf.getAllFormulaGroupsForCategory(categories.get(n).getCategoryID(), bSorted2);

    			        for(int k = 0; k < formulaGroups.size(); ++k)
	    			    {
    			        	// Each group opens its own file-name dialog, so the user confirms one
    			        	// dialog per group.
    			        	ExportFormulaGroup(formulaGroups.get(k).getFormulaGroupID(), dbf);	    			
	    			    }
    				}
    		       	break;

    	        case DialogInterface.BUTTON_NEGATIVE:
    	            //No button clicked
    	            break;
    	        }
    	    }
    	};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("Export all categories")
        .setMessage("Are you sure you want to export all formulas in all categories ?")
        .setPositiveButton("Yes", dialogClickListener)
        .setNegativeButton("No", null).show();
    }
    
    /**
     * After confirmation, drops every table, resets the constant count and rebuilds the now empty
     * screen.
     */
    public void DeleteAll(View view) 
    {
    	final CustomFormulasActivity finalact = this;

        android.content.DialogInterface.OnClickListener dialogClickListener = new android.content.DialogInterface.OnClickListener() 
        {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) 
    	    {
    	        switch (which)
    	        {
    	        case DialogInterface.BUTTON_POSITIVE:
    	            //Yes button clicked
    	    		final MySQLiteHelper dbf = new MySQLiteHelper(finalact);
    	    		
    	            // The helper is closed straight after dropping the tables. The spinner rebuild
    	            // below opens its own helpers.
    	            dbf.dropAllTables();
    	    	    dbf.close();
    			  
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(finalact);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Reset so that the constant count stored in preferences matches the emptied
                    // tables.
                    editor.putInt("NofConstants", 0);
                    editor.commit();

                    // The rows are cleared here because, with no groups left, no group listener
                    // runs to redraw them.
                    LinearLayout lLayout = (LinearLayout)findViewById(R.id.VerticalLinearLayout);
	                if(lLayout != null)
	        			lLayout.removeAllViews();

      	            // refresh the now empty category and formula group spinners
    	            PopulateCategorySpinner(finalact, -1);
    	            // PopulateCategorySpinner already makes this call when no categories are left.
    	            // Repeating it ends in the same -1 state.
    	            PopulateFormulaGroupSpinner(finalact, -1);
    		       	break;

    	        case DialogInterface.BUTTON_NEGATIVE:
    	            //No button clicked
    	            break;
    	        }
    	    }
    	};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("Delete all")
        .setMessage("Are you sure you want to delete all categories, formulas, and constants ?")
        .setPositiveButton("Yes", dialogClickListener)
        .setNegativeButton("No", null).show();
    }

    /**
     * Seeds one category, General, holding two groups: a distance formula and a pair of
     * point-projection formulas.
     */
    public void AddDemoFormulas()
    {
        MySQLiteHelper db = new MySQLiteHelper(this);
        
        Category category1 = new Category("General");
        long nCategoryID1 = db.addCategory(category1);
    	
        FormulaGroup formulaGroup = new FormulaGroup("Point to point distance", nCategoryID1, "");
        long nFormulaGroupID = db.addFormulaGroup(formulaGroup);
        
        // point to point distance		
        Formula formula = new Formula("", nFormulaGroupID, "distance", "sqrt((easting2-easting1)^2 + (northing2-northing1)^2)", 1);
    	// The returned ID links the variables below to this formula.
    	long nFormulaID = db.addFormula(formula);
    	
    	// Arguments follow the order CloneFormulaGroup copies them in: name, formula ID,
    	// description, input flag, order and precision, then false and 0.0.
    	db.addVariable(new Variable("easting1", nFormulaID, "Easting 1", true, 1, 2, false, 0.0));
    	db.addVariable(new Variable("northing1", nFormulaID, "Northing 1", true, 2, 2, false, 0.0));
    	db.addVariable(new Variable("easting2", nFormulaID, "Easting 2", true, 3, 2, false, 0.0));
    	db.addVariable(new Variable("northing2", nFormulaID, "Northing 2", true, 4, 2, false, 0.0));
    	// distance is the output, so its input flag is false. With points (0, 0) and (3, 4), the
    	// expression gives 5.
    	db.addVariable(new Variable("distance", nFormulaID, "Distance", false, 1, 2, false, 0.0));

        formulaGroup = new FormulaGroup("Project point", nCategoryID1, "");
        nFormulaGroupID = db.addFormulaGroup(formulaGroup);

        // project point easting		
        formula = new Formula("", nFormulaGroupID, "easting2", "easting1+cosdeg(90-bearing)*distance", 1);
    	// Two formulas in one group, ordered 1 and 2, each computing one output coordinate.
    	nFormulaID = db.addFormula(formula);
    	formula = new Formula("", nFormulaGroupID, "northing2", "northing1+sindeg(90-bearing)*distance", 2);
    	long nFormulaIDNorthing = db.addFormula(formula);
    	  	
    	// add variables
    	db.addVariable(new Variable("easting1", nFormulaID, "Easting 1", true, 1, 2, false, 0.0));
    	// Variables are split across both formulas. northing1 and northing2 attach to the northing
    	// formula, and the rest attach to the easting formula.
    	db.addVariable(new Variable("northing1", nFormulaIDNorthing, "Northing 1", true, 2, 2, false, 0.0));
    	db.addVariable(new Variable("bearing", nFormulaID, "Bearing", true, 3, 2, false, 0.0));
    	db.addVariable(new Variable("distance", nFormulaID, "Distance", true, 4, 2, false, 0.0));
    	db.addVariable(new Variable("easting2", nFormulaID, "Easting 2", false, 5, 2, false, 0.0));
    	db.addVariable(new Variable("northing2", nFormulaIDNorthing, "Northing 2", false, 6, 2, false, 0.0));

    	// save changes
    	db.close();
    }
    
    /**
     * Builds an about dialog from the app name and installed version, with link detection on the
     * text.
     */
    public void About(View view) 
    {
    	String aboutText = "";
    	String title = "";
		PackageInfo pinfo;
		try 
		{
			// If the package lookup fails, the title stays empty and the version line is left out.
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	    	title = this.getString(R.string.app_name);
	    	aboutText += "Version " + pinfo.versionName + "\n";
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			// do nothing
		}

		aboutText += "\nwww.appmaker.example\n";
		aboutText += "\nThis app uses the JFEP library:\nhttp://jfep.sourceforge.net\n";
		
		final SpannableString s = new SpannableString(aboutText);
		// Linkify.ALL turns the web addresses in the text into clickable spans.
		Linkify.addLinks(s, Linkify.ALL);
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(title)
        .setMessage(s)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
 
        	@Override
            public void onClick(DialogInterface dialog, int which)
            {
        		// do nothing
            }
        });
        
        // make the links in the message clickable
        ((TextView) builder.show().findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }
    
	/**
	 * Orders files by their path string, ignoring case, so "b.cf" sorts after "A.cf".
	 */
	class IgnoreFileCaseComparator implements Comparator<File> 
	{
	    @Override
	    public int compare(File file1, File file2)
	    {
	       return file1.toString().compareToIgnoreCase(file2.toString());
	    }
	}
}
