/*
 * Runs the main screen of the surveying tools. It owns the database helper and tracks the selected
 * job in mJobID, mirrored in the "CurrentJobID" preference. Buttons and menu items either start
 * other tool activities or run job-management dialogs built here. Job data goes from the database
 * out to CSV/TXT file pairs on export or email, comes back from such pairs into a new job on
 * import, and goes out to KML after being shifted onto a user-given UTM origin. onCreate must run
 * first: it creates db, makes sure at least one job exists and fills the job spinner, and every
 * later handler relies on that state.
 */
package net.norvolin.handysurveyingtools;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import net.norvolin.customformulas.CustomFormulasActivity;
import net.norvolin.customformulas.SimpleCalculator;

public class ToolsActivity extends AppCompatActivity {

  /**
   * Accepts names ending in ".csv" or ".CSV" only, so a mixed-case ending such as ".Csv" is not
   * listed. onImport uses this to build its file list.
   */
  public static FilenameFilter CSVFilter = new FilenameFilter() {
    public boolean accept(File dir, String name) {
      if(name.endsWith(".csv") || name.endsWith(".CSV")) {
        return(true);
      } else {
        return(false);
      }
    }
  };

  /**
   * Name of the job created automatically whenever the database holds no jobs: on first start in
   * onCreate and after the last job is deleted in onDeleteJob.
   */
  static String DEFAULT_JOB_NAME = "Survey 1";

  // Identifier for the permission request
  static final int MY_PERMISSIONS_REQUEST_FILE_ACCESS = 5010;
  /**
   * Cached outcome of the write-storage check. It is also stored under "FilePermissionGranted",
   * and onExport and Email read that stored copy rather than this field; onImport reads this field
   * only to choose its error text.
   */
  boolean m_bFilePermissionGranted = false;

  /**
   * Created in onCreate. Every handler below dereferences it, so none of them may run before
   * onCreate.
   */
  MySQLiteHelper db = null;

  /**
   * Id of the job being worked on. It is -1 until onCreate assigns it, and later
   * PopulateJobSpinner and the job spinner's listener overwrite it.
   */
  public int mJobID = -1;
  /**
   * Factor from the chosen survey unit to metres, set by the units spinner in ExportToKML and
   * passed to the KML export. With feet selected it is 0.3048, so a 100-unit offset becomes 30.48
   * m.
   */
  double dSurveyUnitsToMetres = 1.0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The layout must be set before PopulateJobSpinner looks up R.id.spinnerJob, or that lookup
    // finds nothing.
    setContentView(R.layout.activity_tools);

    ActionBar actionBar = getSupportActionBar();
    if(actionBar!=null) {
      actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_gradient));
    }

    db = new MySQLiteHelper(this);

    dSurveyUnitsToMetres = 1.0;

    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    // Night mode follows the "DarkMode" preference, which defaults to off. It is reapplied every
    // time this activity is created.
    boolean bDarkMode = sharedPrefs.getBoolean("DarkMode", false);
    int nMode = (bDarkMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    AppCompatDelegate.setDefaultNightMode(nMode);

    // The flag is cleared and committed before the welcome dialog appears, so later launches never
    // show it again, however this dialog is closed.
    if(sharedPrefs.getBoolean("ShowOnceOnlyMessage", true)) {

      SharedPreferences.Editor completeDialogPrefs = sharedPrefs.edit();
      completeDialogPrefs.putBoolean("ShowOnceOnlyMessage", false);
      completeDialogPrefs.commit();

      new AlertDialog.Builder(this)
              .setTitle("Welcome to Handy Surveying!")
              .setMessage("User feedback is an important way to improve apps, so please consider leaving a review on Google Play.\n\nIf you find a bug or can see an area that needs improvement, please email your suggestions to info@vendor.example.\n\nThanks!")
              .setPositiveButton("OK", null)
              .show();
    } else {
      // The old value is read before true is written, so the storage notice appears at most once.
      // It never appears in the same launch as the welcome dialog: a fresh install sees the
      // welcome first and the notice on its next launch.
      boolean bStorageUpgradeMessageShown = sharedPrefs.getBoolean("StorageUpgradeMessageShown", false);
      SharedPreferences.Editor completeDialogPrefs = sharedPrefs.edit();
      completeDialogPrefs.putBoolean("StorageUpgradeMessageShown", true);
      completeDialogPrefs.commit();
      if(!bStorageUpgradeMessageShown) {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher)
                .setCancelable(false)
                .setTitle("Important!")
                .setMessage("To meet new Google requirements, files are now imported from, and exported to, Android/data/net.norvolin.handysurveying/files" +
                        " on your phone's internal storage.\n\n" +
                        "Previously exported files will need to be manually copied to this new location if you want to import them.\n\n" +
                        "Also, exported files will now be removed when you uninstall the app, so copy them elsewhere if you need to keep your data.")
                .setPositiveButton("OK", null)
                .create().show();
      }
    }

    // Guarantees at least one job, so the job spinner and mJobID always have a job to refer to.
    if(db.getAllJobs().size() == 0) {
      // No job exists yet (probably first time app has been used) so create ready made job
      Job jobDefault = new Job();
      jobDefault.setName(DEFAULT_JOB_NAME);
      // Same date pattern as onAddJob and onDeleteJob, so created dates look alike whichever path
      // made the job.
      SimpleDateFormat simp = new SimpleDateFormat("d MMM yyyy HH:mm:ss");
      String sDate = simp.format(new Date());
      jobDefault.setCreatedDate(sDate);
      jobDefault.setDescription("");
      // addJob returns a long id, which is narrowed to int here like every job id in this class.
      mJobID = (int) db.addJob(jobDefault);
    } else {
      // With jobs already present, resume the job last chosen. A missing preference gives -1,
      // which makes PopulateJobSpinner fall back to the first job.
      long nCurrentJobID = sharedPrefs.getLong("CurrentJobID", -1);
      mJobID = (int) nCurrentJobID;
    }

    // Besides filling the spinner, this also settles mJobID when the stored id matches a job.
    PopulateJobSpinner(mJobID);

    // The result is persisted so that onExport and Email, which read the preference and not the
    // field, see the same state.
    m_bFilePermissionGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putBoolean("FilePermissionGranted", m_bFilePermissionGranted);
    editor.commit();

    List<String> listPermissionsNeeded = new ArrayList<String>();
    // Only permissions not yet held are requested. An empty list skips the request entirely.
    if (!m_bFilePermissionGranted) {
      listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    if (listPermissionsNeeded.size() > 0) {
      String[] sPermArray = new String[listPermissionsNeeded.size()];
      for(int i=0 ; i<listPermissionsNeeded.size() ; i++) {
        sPermArray[i] = listPermissionsNeeded.get(i);
      }
      // The user's answer arrives asynchronously in onRequestPermissionsResult under this request
      // code.
      ActivityCompat.requestPermissions(this, sPermArray, MY_PERMISSIONS_REQUEST_FILE_ACCESS);
    }

    // The upgrade prompt is tied to this exact package name, compared ignoring case; any other
    // package name skips it.
    if(getPackageName().equalsIgnoreCase("net.norvolin.handysurveyingtools")) {
      // "No" leaves this flag set, so the prompt returns on the next launch; only the neutral
      // button clears it.
      if (sharedPrefs.getBoolean("ShowUpgradeDialog", true)) {
        final Activity finalAct = this;
        final SharedPreferences finalPrefs = sharedPrefs;
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Upgrade ?")
                .setMessage("A paid version of this app is now available that has a new Survey feature with a point database.\n\n" +
                        "Would you like to take a look?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    try {
                      Intent intent = new Intent(Intent.ACTION_VIEW);
                      intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=net.norvolin.handysurveying"));
                      startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                      Toast.makeText(finalAct, "Could not open Google Play", Toast.LENGTH_LONG).show();
                    }
                  }
                })
                .setNegativeButton("No", null)
                .setNeutralButton("Don't ask me again", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor prefsEditor = finalPrefs.edit();
                    prefsEditor.putBoolean("ShowUpgradeDialog", false);
                    prefsEditor.commit();
                  }
                })
                .show();
      }
    }

  }

  @Override
  public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {

    // Only the file-access request code is handled; results for any other code are ignored.
    switch (requestCode) {

      case MY_PERMISSIONS_REQUEST_FILE_ACCESS: {

        // permissions and grantResults are parallel arrays. An empty result, as from a cancelled
        // request, leaves both the field and the preference unchanged.
        for (int i = 0; i < grantResults.length; i++) {
          int results = grantResults[i];
          String permission = permissions[i];
          // The field and the preference are updated together, so export and email see the fresh
          // outcome without a restart.
          if(permission.compareTo(Manifest.permission.WRITE_EXTERNAL_STORAGE)==0) {
            m_bFilePermissionGranted = (results == PackageManager.PERMISSION_GRANTED);

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("FilePermissionGranted", m_bFilePermissionGranted);
            editor.commit();
          }
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    // Item ids 0 to 3 are matched by number in onOptionsItemSelected, so changing an id here
    // requires the same change in that switch.
    menu.add(0, 0, 0, "Email survey points");
    menu.add(0, 1, 0, "Export to KML");
    menu.add(0, 2, 0, "Help");
    menu.add(0, 3, 0, "About");

    return true;
  }

  /*****************************************************************************
   * Function  : Help
   * Purpose   : Show some help on the app
   *****************************************************************************/
  public void Help(Context context) {

    // The flag defers the toast until after the try block. ActivityNotFoundException means no app
    // can open the web view intent.
    boolean bErrorOpeningHelp = false;
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse("http://www.vendor.example/HandySurveyingHelp/index.html"));
      startActivity(intent);
    } catch (ActivityNotFoundException anfe) {
      bErrorOpeningHelp = true;
    }
    if(bErrorOpeningHelp) {
      Toast.makeText(context, "Could not find web browser app", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Shows the version, web address and data folder in a dialog whose link can be tapped.
   */
  public void About(Context context) {
    String sAbout = "";

    // Get the app's version information
    String sVersion = "";
    // If the package lookup fails, sAbout stays empty and the dialog starts with the web address
    // line, without a version line.
    try {
      PackageManager pm = getPackageManager();
      PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
      sVersion = pi.versionName;
      sAbout = "Version " + sVersion + "\n";
    } catch(PackageManager.NameNotFoundException nme) {
    }

    String sAppName = getString(R.string.app_name);

    // The backslashes are part of the displayed text only; no path is built from this string.
    sAbout += "www.vendor.example\n\nData folder:\nAndroid\\data\\" + getPackageName();

    final SpannableString s = new SpannableString(sAbout); // msg should have url to enable clicking
    // Linkify marks the web address as a link, but taps only work once the movement method below
    // is set.
    Linkify.addLinks(s, Linkify.ALL);

    AlertDialog dlgAbout = new AlertDialog.Builder(context)
            .setIcon(R.drawable.ic_launcher)
            .setTitle(sAppName)
            .setMessage(s)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
              }
            }).show();
    ((TextView) dlgAbout.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance()); // to enable clicking
  }

  /**
   * Writes one KML placemark per point. Each point's offset from the chosen origin point is scaled
   * to metres and added to the entered UTM easting and northing, and the result is converted with
   * CoordinateSystem.ConvertUTMtoLL. Success shows a toast naming the file and triggers a media
   * scan. The method returns false on every path.
   */
  public boolean ActualExportKML(Context context, double dOriginPointEasting, double dOriginPointNorthing, double dEasting, double dNorthing, int nZone, boolean bSouthernHemisphere, double dSurveyUnitsToMetres, String sFilename, List<SurveyPoint> points, File KMLFile) {

    try {
      int nNumPoints = points.size();

      FileOutputStream KMLFileStream = new FileOutputStream(KMLFile);
      PrintStream KMLPrintStream = new PrintStream(KMLFileStream);

      KMLPrintStream.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://earth.google.com/kml/2.1\">\n<Document>\n");
      for(int i=0 ; i<nNumPoints ; i++) {
        SurveyPoint point = points.get(i);
        String sPointNum = Integer.toString(point.getPointNumber());
        String sDescription = point.getDescription();
        // Escape XML special characters so the description cannot break the KML markup
        if(sDescription != null) {
          // "&" must be replaced first. Otherwise the "&" inside the later "&lt;" and "&gt;"
          // entities would be escaped a second time.
          sDescription = sDescription.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }

        // Worked example: origin point easting 1000, point easting 1050, unit feet (0.3048),
        // entered easting 500000. The result is 500000 + 50 × 0.3048 = 500015.24.
        double dNewEasting = dEasting + ((point.getEasting() - dOriginPointEasting) * dSurveyUnitsToMetres);
        double dNewNorthing = dNorthing + ((point.getNorthing() - dOriginPointNorthing) * dSurveyUnitsToMetres);

        // The converted x is written first and y second. The elevation is written as stored,
        // without the unit factor.
        Coord coord = CoordinateSystem.ConvertUTMtoLL(context, nZone, bSouthernHemisphere, dNewEasting, dNewNorthing);

        KMLPrintStream.println("<Placemark><name>" + sPointNum + "</name><description>" + sDescription + "</description><Point><coordinates>" + Double.toString(coord.x) + "," + Double.toString(coord.y) + "," + Double.toString(point.getElevation()) + "</coordinates></Point></Placemark>\n");
      }
      KMLPrintStream.println("</Document></kml>\n");
      // Flushing and closing before the toast and the media scan means the file is complete when
      // it is scanned.
      KMLPrintStream.flush();
      KMLPrintStream.close();

      Toast.makeText(context, "Data written to " + sFilename, Toast.LENGTH_LONG).show();

      try {
        // The scan lets other apps see the new file. Its failures are swallowed because the file
        // is already written.
        MediaScannerConnection.scanFile(this, new String[] {KMLFile.getAbsolutePath()}, null, null);
      } catch(Exception e2) {
      }

    } catch(IOException e) {
      // Any IOException from opening or writing lands here. Lines already written before the
      // failure may remain in the file.
      Toast.makeText(context, "An error occurred", Toast.LENGTH_LONG).show();
    }
    return(false);
  }

  /**
   * Resolves the target file in the app's external files directory and asks before overwriting.
   * When it asks, it returns true at once, and the export runs later only if the user picks "Yes".
   * Otherwise it returns ActualExportKML's result.
   */
  public boolean ExportKML(final Context context, final double dOriginPointEasting, final double dOriginPointNorthing, final double dEasting, final double dNorthing, final int nZone, final boolean bSouthernHemisphere, final double dSurveyUnitsToMetres, final String sFilename, final List<SurveyPoint> points) {
    // This is the same directory that onExport, Email and onImport use.
    String sPath = getExternalFilesDir(null).getAbsolutePath() + "/";
    final File dir = new File(sPath);
    if(!dir.exists()) {
      dir.mkdirs();
    }

    final File KMLFile = new File(dir, sFilename);

    if(KMLFile.exists()) {
      new AlertDialog.Builder(this)
              .setTitle("Overwrite file ?")
              .setMessage(sFilename + " already exists. Do you want to overwrite it?")
              .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // This runs in the dialog callback, long after ExportKML has already returned
                  // true to its caller.
                  KMLFile.delete();
                  ActualExportKML(context, dOriginPointEasting, dOriginPointNorthing, dEasting, dNorthing, nZone, bSouthernHemisphere, dSurveyUnitsToMetres, sFilename, points, KMLFile);
                }
              })
              .setNegativeButton("No", null)
              .show();

      return(true);
    } else {
      return(ActualExportKML(context, dOriginPointEasting, dOriginPointNorthing, dEasting, dNorthing, nZone, bSouthernHemisphere, dSurveyUnitsToMetres, sFilename, points, KMLFile));
    }

  }

  /**
   * Builds the KML export dialog. The units spinner and origin spinner write their choices into
   * dSurveyUnitsToMetres and m_dOriginPointEasting/Northing, and the OK handler reads those
   * fields, so the fields carry state between the listeners and the click.
   */
  public void ExportToKML(final Context context) {
    LayoutInflater inflater = LayoutInflater.from(this);
    View dialogLayout2 = inflater.inflate(R.layout.export_to_kml_dialog, null);
    final EditText eEasting = (EditText) dialogLayout2.findViewById(R.id.editTextEasting);
    final EditText eNorthing = (EditText) dialogLayout2.findViewById(R.id.editTextNorthing);
    final EditText eZone = (EditText) dialogLayout2.findViewById(R.id.editTextZone);
    final RadioButton eSouthern = (RadioButton) dialogLayout2.findViewById(R.id.radio_southern);
    final RadioButton eNorthern = (RadioButton) dialogLayout2.findViewById(R.id.radio_northern);
    final EditText eFilename = (EditText) dialogLayout2.findViewById(R.id.editTextFilename);

    final Spinner spinner = (Spinner) dialogLayout2.findViewById(R.id.spinnerSurveyUnits);

    // The listener below switches on spinner position, not on these value strings, so array order
    // must match the cases there.
    MyUnitsData[] spinnerData = new MyUnitsData[4];

    spinnerData[0] = new MyUnitsData("metres", "0");
    spinnerData[1] = new MyUnitsData("feet", "1");
    spinnerData[2] = new MyUnitsData("US survey feet", "2");
    spinnerData[3] = new MyUnitsData("yards", "3");

    ArrayAdapter<MyUnitsData> myAdapter = new ArrayAdapter<MyUnitsData>(this, android.R.layout.simple_spinner_item, spinnerData);
    myAdapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
    spinner.setAdapter(myAdapter);

    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch(position) {
          case 0: dSurveyUnitsToMetres = 1.0; break;
          // International foot, exactly 0.3048 m.
          case 1: dSurveyUnitsToMetres = 0.3048; break;
          // US survey foot, 1200/3937 m.
          case 2: dSurveyUnitsToMetres = 0.3048006096012192; break;
          // Yard, exactly 0.9144 m.
          case 3: dSurveyUnitsToMetres = 0.9144; break;
        }
      }
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    // Metres is the initial choice shown.
    spinner.setSelection(0);

    final Spinner spinnerOriginPoint = (Spinner) dialogLayout2.findViewById(R.id.spinnerOriginPoint);

    // Loaded once for the origin spinner. Its listener indexes this same list by position, so the
    // spinner items and the list must stay in the same order.
    final List<SurveyPoint> points = db.getAllPointsForJob(mJobID);

    // With no points the origin spinner is empty, and the origin fields keep whatever they held
    // before (0.0 at first).
    int nNumPoints = points.size();

    MyUnitsData[] spinnerData2 = new MyUnitsData[nNumPoints];

    for(int i=0 ; i<nNumPoints ; i++) {
      SurveyPoint point = points.get(i);
      String number = Integer.toString(point.getPointNumber());
      spinnerData2[i] = new MyUnitsData(number, number);
    }

    ArrayAdapter<MyUnitsData> myAdapter2 = new ArrayAdapter<MyUnitsData>(this, android.R.layout.simple_spinner_item, spinnerData2);
    myAdapter2.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
    spinnerOriginPoint.setAdapter(myAdapter2);

    spinnerOriginPoint.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        m_dOriginPointEasting = points.get(position).getEasting();
        m_dOriginPointNorthing = points.get(position).getNorthing();
      }

      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    // The first point in the list is the initial origin.
    spinnerOriginPoint.setSelection(0);

    Job currentJob = db.getJob(mJobID);
    // The suggested file name is the current job's name plus ".kml".
    eFilename.setText(currentJob.getName() + ".kml");


    final Context finalContext = context;
    new AlertDialog.Builder(this)
            .setTitle("Export survey points to KML")
            .setView(dialogLayout2)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {

                // Checks run in order: numbers, then hemisphere, then file name. Each failure
                // shows a toast and returns, and the dialog has already closed, so the user must
                // reopen it.
                double dEasting, dNorthing;
                boolean bSouthernHemisphere = false;
                int nZone = -1;

                try {
                  // A NumberFormatException from any of the three parses aborts the export.
                  dEasting = Utils.MyParseDoubleLocale(eEasting.getText().toString());
                  dNorthing = Utils.MyParseDoubleLocale(eNorthing.getText().toString());
                  nZone = Integer.parseInt(eZone.getText().toString());
                } catch (NumberFormatException e) {
                  Toast.makeText(finalContext, "Invalid number entered", Toast.LENGTH_LONG).show();
                  return;
                }

                // The two radio buttons can both be unchecked, which is why a third branch exists.
                if(eSouthern.isChecked()) {
                  bSouthernHemisphere = true;
                } else if(eNorthern.isChecked()) {
                  bSouthernHemisphere = false;
                } else {
                  Toast.makeText(finalContext, "You must choose a hemisphere", Toast.LENGTH_LONG).show();
                  return;
                }

                String sFilename = eFilename.getText().toString();
                if(sFilename.isEmpty()) {
                  Toast.makeText(finalContext, "You must enter a filename", Toast.LENGTH_LONG).show();
                  return;
                }

                // Points are reloaded at click time, so the export reflects the database at that
                // moment. The origin coordinates still come from the list loaded when the dialog
                // opened.
                final List<SurveyPoint> pointsC = db.getAllPointsForJob(mJobID);
                ExportKML(finalContext, m_dOriginPointEasting, m_dOriginPointNorthing, dEasting, dNorthing, nZone, bSouthernHemisphere, dSurveyUnitsToMetres, sFilename, pointsC);
              }
            })
            .setNegativeButton("Cancel", null)
            .show();
  }

  /**
   * Orders files by their full path ignoring case. Since onImport lists one directory, this
   * amounts to ordering by name ignoring case.
   */
  class IgnoreFileCaseComparator implements Comparator<File> {
    public int compare(File left, File right) {
      return left.toString().compareToIgnoreCase(right.toString());
    }
  }

  /**
   * Writes the job's points to a CSV whose header matches the one ReadJob checks, then a TXT file
   * holding the job name, date and description. bEmailing suppresses the success toast because
   * Email shows a chooser instead. Errors appear only as a toast.
   */
  public void Export(File CSVFile, File TXTFile, List<SurveyPoint> points, String sPath, String sFilename, String sTextFilename, String sJobName, String sDate, String sDescription, boolean bEmailing) {

    try {
      int nNumPoints = points.size();

      FileOutputStream CSVFileStream = new FileOutputStream(CSVFile);
      PrintStream CSVPrintStream = new PrintStream(CSVFileStream);

      // Must stay identical to the header string that ReadJob compares, or import rejects the
      // file.
      CSVPrintStream.println("Point,Easting,Northing,Elevation,Description,SourcePoint,BearingFromSource,DistanceFromSource");

      for(int i=0; i<nNumPoints ; i++) {
        SurveyPoint point = points.get(i);
        int nSourcePointNum = -1;

        String sSource = point.getSource();
        // Only derived ("DER") points get a source number. All others write -1, which ReadJob
        // turns back into "ENT".
        if(sSource != null && sSource.compareTo("DER") == 0) {
          // The source's point number is written, not its database id. ReadJob later maps the
          // number to the id that point receives on import.
          SurveyPoint sourcePoint = db.getPoint(point.getSourcePointID());
          nSourcePointNum = sourcePoint.getPointNumber();
        }

        String sPointDescription = point.getDescription();
        // Commas and double quotes are removed because ReadJob splits on every comma and strips
        // quotes. For example, Fence, "old" becomes Fence  old: the comma turns into a second
        // space and the quotes vanish.
        sPointDescription = sPointDescription.replace(",", " ");
        /* TODO: Need to do some more testing to determine whether descriptions can be assumed to be enclosed in double quotes, in which case commas would be OK */
        sPointDescription = sPointDescription.replace("\"", "");
        // Eight columns in a fixed order: number, easting, northing, elevation, quoted
        // description, source number, bearing, distance. Eight is also the minimum count ReadJob
        // accepts.
        CSVPrintStream.println(Integer.toString(point.getPointNumber()) + "," + Double.toString(point.getEasting()) + "," + Double.toString(point.getNorthing()) + "," + Double.toString(point.getElevation()) + ",\"" + sPointDescription + "\"," + Integer.toString(nSourcePointNum) + "," + Double.toString(point.getBearing()) + "," + Double.toString(point.getDistance()));
      }
      CSVPrintStream.flush();
      CSVPrintStream.close();

      FileOutputStream TXTFileStream = new FileOutputStream(TXTFile);
      PrintStream TXTPrintStream = new PrintStream(TXTFileStream);
      // "Job:", "Date:" and "Description:" are the prefixes ReadJob scans for. The description
      // text follows on the lines after its label.
      TXTPrintStream.println("Job:" + sJobName);
      TXTPrintStream.println("Date:" + sDate);
      TXTPrintStream.println("Description:");
      TXTPrintStream.println(sDescription);
      TXTPrintStream.flush();
      TXTPrintStream.close();

      try {
        // Both paths are scanned in one call so other apps can see the pair.
        MediaScannerConnection.scanFile(this, new String[]{CSVFile.getAbsolutePath(), TXTFile.getAbsolutePath()}, null, null);
      } catch(Exception e2) {
      }

      // When emailing, Email reports the result itself, so no toast is shown here.
      if(!bEmailing) {
        Toast.makeText(getApplicationContext(), "Data written to " + sPath + sFilename, Toast.LENGTH_LONG).show();
      }

    } catch(IOException e) {
      // A failure in either file ends up here. If the CSV was already written, it remains even
      // when the TXT write fails.
      Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_LONG).show();
    }

  }

  /**
   * Exports the current job after checking the stored permission flag. It offers the job name plus
   * ".csv" as an editable file name, derives the TXT name from it and asks before overwriting.
   */
  public void onExport(View v) {

    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    boolean bFilePermissionGranted = sharedPrefs.getBoolean("FilePermissionGranted", false);
    if(!bFilePermissionGranted) {
      Toast.makeText(ToolsActivity.this, "You have not granted the app permission to write files.", Toast.LENGTH_LONG).show();
      return;
    }

    final List<SurveyPoint> points = db.getAllPointsForJob(mJobID);
    // This same directory is read back by onImport.
    final String sPath = getExternalFilesDir(null).getAbsolutePath() + "/";
    final File dir = new File(sPath);
    if(!dir.exists()) {
      dir.mkdirs();
    }

    Job job = db.getJob(mJobID);
    String sFilename = job.getName() + ".csv";
    final String sJobName = job.getName();
    String sDate = job.getCreatedDate();
    // Null date and description become empty strings so the TXT file never holds the text "null".
    if(sDate == null) {
      sDate = "";
    }
    String sDescription = job.getDescription();
    if(sDescription == null) {
      sDescription = "";
    }

    LayoutInflater inflaterName = LayoutInflater.from(this);
    final View textEntryView = inflaterName.inflate(R.layout.enter_name_layout, null);
    final EditText editName = (EditText) textEntryView.findViewById(R.id.editTextName);

    int nFilenameLength = sFilename.length();
    String sEnding = "";
    // Names of four characters or fewer leave sEnding empty, and such names are accepted as they
    // are.
    if(nFilenameLength > 4) {
      sEnding = sFilename.substring(nFilenameLength - 4, nFilenameLength);
    }
    if(sEnding.isEmpty() || sEnding.equalsIgnoreCase(".csv")) {
      // OK
    } else {
      sFilename = sFilename.substring(0, nFilenameLength - 4) + ".csv";
    }
    editName.setText(sFilename);

    final Activity finalAct = this;
    final String sFinalDate = sDate;
    final String sFinalDescription = sDescription;

    new AlertDialog.Builder(this)
      .setTitle("Export job to file")
      .setView(textEntryView)
      .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

          EditText editText = (EditText) textEntryView.findViewById(R.id.editTextName);
          // The typed name is used as entered, with no check of its ending.
          final String sFilename = editText.getText().toString();

          String sTextFilename;
          // The last four characters are swapped for ".txt", whatever they are: "Job1.csv" gives
          // "Job1.txt", and a name as short as "ab" gives "ab.txt".
          int nFilenameLength = sFilename.length();
          if(nFilenameLength > 4) {
            sTextFilename = sFilename.substring(0, nFilenameLength - 4) + ".txt";
          } else {
            sTextFilename = sFilename + ".txt";
          }

          final File CSVFile = new File(dir, sFilename);
          final File TXTFile = new File(dir, sTextFilename);
          // Either file existing triggers the prompt, and "Yes" overwrites both.
          if(CSVFile.exists() || TXTFile.exists()) {
            final String sFinalText = sTextFilename;
            new AlertDialog.Builder(finalAct)
              .setTitle("File already exists. Overwrite ?")
              .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  Export(CSVFile, TXTFile, points, sPath, sFilename, sFinalText, sJobName, sFinalDate, sFinalDescription, false);
                }
              })
              .setNegativeButton("No", null)
              .show();
          } else {
            Export(CSVFile, TXTFile, points, sPath, sFilename, sTextFilename, sJobName, sFinalDate, sFinalDescription, false);
          }
        }
      })
      .setNegativeButton("Cancel", null)
      .show();

  }

  /**
   * Writes the current job to a fixed CSV/TXT pair and then offers the CSV to a sending app
   * through a chooser.
   */
  public void Email(Context context) {

    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    boolean bFilePermissionGranted = sharedPrefs.getBoolean("FilePermissionGranted", false);
    if(!bFilePermissionGranted) {
      Toast.makeText(ToolsActivity.this, "You have not granted the app permission to write files.", Toast.LENGTH_LONG).show();
      return;
    }

    final List<SurveyPoint> points = db.getAllPointsForJob(mJobID);
    String sPath = getExternalFilesDir(null).getAbsolutePath() + "/";
    File dir = new File(sPath);
    if(!dir.exists()) {
      dir.mkdirs();
    }

    Job job = db.getJob(mJobID);
    String sJobName = job.getName();
    String sDate = job.getCreatedDate();
    if(sDate == null) {
      sDate = "";
    }
    String sDescription = job.getDescription();
    if(sDescription == null) {
      sDescription = "";
    }

    String sFilename = "Emailed.csv";
    // substring(0, 7) of "Emailed.csv" is "Emailed", so the companion file is "Emailed.txt". Every
    // email overwrites the previous pair without asking.
    String sTextFilename = sFilename.substring(0, 7) + ".txt";
    File CSVFile = new File(dir, sFilename);
    File TXTFile = new File(dir, sTextFilename);

    Export(CSVFile, TXTFile, points, sPath, sFilename, sTextFilename, sJobName, sDate, sDescription, true);

    // Export reports failure only by toast, so the file's presence is checked before it is
    // attached.
    if(CSVFile.exists()) {
      CSVFile.setReadable(true, false);
      // The authority is the package name plus ".provider"; FileProvider.getUriForFile throws
      // IllegalArgumentException if no provider with that authority covers the file.
      Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", CSVFile);
      Intent emailIntent = new Intent(Intent.ACTION_SEND);
      String sSubject = "Handy Surveying: " + sJobName;
      // An empty recipient leaves the addressee to the user. Only the CSV is attached, not the
      // TXT.
      emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
      emailIntent.putExtra(Intent.EXTRA_SUBJECT, sSubject);
      emailIntent.putExtra(Intent.EXTRA_TEXT, sFilename + " attached.\n\nSent from Handy Surveying\nhttp://www.vendor.example\n");
      emailIntent.setType("text/plain");
      emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
      startActivity(Intent.createChooser(emailIntent, "Choose an Email client:"));
    } else {
      Toast.makeText(ToolsActivity.this, "Error: " + sFilename + " does not exist", Toast.LENGTH_LONG).show();
    }

  }

  /**
   * Imports a CSV/TXT pair into a new job named after the file. A name matching an existing job,
   * ignoring case, is rejected before anything is stored. Imported derived points have their
   * source numbers remapped to the new database ids. A toast reports the count, and the spinner
   * switches to the new job.
   */
  public void ReadJob(File CSVFile, File TXTFile, String file, String textFileName) {

    List<Job> allJobs = db.getAllJobs();
    String sJobName = file;
    if(allJobs != null) {
      // Every lowercase ".csv" is removed, wherever it occurs. "A.csv" gives "A", while "B.CSV"
      // stays "B.CSV" and that becomes the job name.
      sJobName = file.replace(".csv", "");
      for(int n=0 ; n<allJobs.size() ; n++) {
        Job job = allJobs.get(n);
        if(job.getName().equalsIgnoreCase(sJobName)) {
          Toast.makeText(ToolsActivity.this, "Sorry, but a job with that name is already loaded", Toast.LENGTH_LONG).show();
          return;
        }
      }
    }


    Job jobNew = new Job();
    if(file.endsWith(".csv")) {
      jobNew.setName(file.replace(".csv", ""));
    } else {
      jobNew.setName(file);
    }

    // The job is created before either file is read, so it stays even if the CSV header is
    // rejected or reading fails.
    long nJobID = db.addJob(jobNew);

    int nNumImported = 0;

    try {
      if(CSVFile.exists()) {
        FileInputStream fis;
        fis = new FileInputStream(CSVFile);
        DataInputStream in = new DataInputStream(fis);
        BufferedReader br = new BufferedReader(new InputStreamReader(in));

        String strLine;
        boolean bFirstLine = true;

        // Parallel lists mapping each imported point number to its new database id, so later
        // derived rows can find their source.
        List<Integer> importedPointNumbers = new ArrayList<Integer>();
        List<Integer> importedPointIDs = new ArrayList<Integer>();

        while ((strLine = br.readLine()) != null) {
          if(!bFirstLine) {
            if (strLine.length() > 0) {
                // String.split drops trailing empty fields, so a row ending in empty columns can
                // fall below eight parts. Rows with fewer than eight parts are skipped silently
                // and not counted.
                String sVals[] = strLine.split(",");
                if (sVals.length >= 8) {
                  try {
                    SurveyPoint point = new SurveyPoint();
                    point.setJobID((int) nJobID);
                    point.setPointNumber(Integer.parseInt(sVals[0]));
                    point.setEasting(Double.parseDouble(sVals[1]));
                    point.setNorthing(Double.parseDouble(sVals[2]));
                    point.setElevation(Double.parseDouble(sVals[3]));
                    point.setDescription(sVals[4].replace("\"", ""));
                    int nSourcePointNum = Integer.parseInt(sVals[5]);
                    if (nSourcePointNum != -1) {
                      point.setSource("DER");

                      // Only rows earlier in the file are searched. For example, if point 3 was
                      // imported as id 57, a later row with source 3 stores 57. With no match, the
                      // raw source number is stored as the id.
                      for (int i = 0; i < importedPointNumbers.size(); i++) {
                        // The right side is an int, so the Integer is unboxed and the two are
                        // compared by value.
                        if (importedPointNumbers.get(i) == nSourcePointNum) {
                          nSourcePointNum = importedPointIDs.get(i);
                          break;
                        }
                      }

                    } else {
                      point.setSource("ENT");
                    }
                    point.setSourcePointID(nSourcePointNum);
                    point.setBearing(Double.parseDouble(sVals[6]));
                    point.setDistance(Double.parseDouble(sVals[7]));

                    long nPointID = db.addPoint(point);

                    importedPointNumbers.add(point.getPointNumber());
                    importedPointIDs.add((int) nPointID);

                    nNumImported++;
                  } catch (NumberFormatException e) {
                    // Lines with non-numeric values are skipped
                  }
                }

              // TODO: place eash value in string and loop to enable dynamic number of columns, to support user-defined formulas
            }
          } else {
            // 93 is the length of the expected header, so extra columns after DistanceFromSource
            // still pass, but any leading character before "Point" fails the comparison.
            if(strLine.length()>=93) {
              strLine = strLine.substring(0, 93);
            }
            if(strLine.compareTo("Point,Easting,Northing,Elevation,Description,SourcePoint,BearingFromSource,DistanceFromSource") == 0) {
              // OK
            } else {
              // -1 marks a rejected header. The loop stops, and the final toast reports a format
              // error instead of a count.
              nNumImported = -1;
              break;
            }
            bFirstLine = false;
          }
        }
        br.close();
        in.close();
        fis.close();
      }

      // The TXT file is read even when the CSV is missing or was rejected.
      if(TXTFile.exists()) {
        FileInputStream fis;
        fis = new FileInputStream(TXTFile);
        DataInputStream in = new DataInputStream(fis);
        BufferedReader br = new BufferedReader(new InputStreamReader(in));

        String strLine;
        boolean bInDescription = false;
        String sDate = "";
        String sJob = "";
        String sDescription = "";

        while ((strLine = br.readLine()) != null) {
          if(strLine.length() > 0) {
            if (!bInDescription) {
              // sJob is parsed but never stored; the job keeps the name taken from the file name.
              if (strLine.startsWith("Job:")) {
                sJob = strLine.substring(4);
              } else if (strLine.startsWith("Date:")) {
                sDate = strLine.substring(5);
              } else if (strLine.startsWith("Description:")) {
                bInDescription = true;
              }
            } else {
              // Description lines are joined without separators and blank lines are skipped, so
              // lines "a" and "b" give "ab".
              sDescription += strLine;
            }
          }
        }
        br.close();
        in.close();
        fis.close();

        // The TXT values replace the job's date and description; a missing "Date:" line stores "".
        Job newjob = db.getJob((int) nJobID);
        newjob.setCreatedDate(sDate);
        newjob.setDescription(sDescription);
        db.updatejob(newjob);
      }
    } catch (IOException e) {
      // On an I/O error it returns without a toast or spinner refresh. The job and any points
      // added so far stay in the database.
      return;
    }

    if(nNumImported >= 0) {
      Toast.makeText(this, Integer.toString(nNumImported) + " points imported.", Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(this, "An error occurred. Is the input file in the correct format?", Toast.LENGTH_LONG).show();
    }

    // Selects the newly created job; the spinner listener then stores it as current.
    PopulateJobSpinner(nJobID);
  }

  /**
   * Lists importable CSV files in the app's external files directory, sorted ignoring case. It
   * stores the choice under "InputFilename" and passes it, with its TXT partner, to ReadJob.
   */
  public void onImport(View v) {

    final List<String> fileList = new ArrayList<String>();
    File dir;
    File[] FileArray;

    try {
      dir = getExternalFilesDir(null);
      File sddir = new File(dir.getAbsolutePath() + "/");
      if (!sddir.exists()) {
        sddir.mkdirs();
      }
      dir = sddir;

      // listFiles returns null when the directory cannot be read. Arrays.sort then throws, and the
      // catch below turns that into a toast.
      FileArray = dir.listFiles(CSVFilter);
      Arrays.sort(FileArray, new IgnoreFileCaseComparator()); // (ignoring case)
    } catch(Exception ex) {
      // The message suggests restarting only when the permission was not granted.
      if(m_bFilePermissionGranted) {
        Toast.makeText(getApplicationContext(), "Could not access storage!", Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(getApplicationContext(), "Could not access storage!\nPlease re-start app and grant permission.", Toast.LENGTH_LONG).show();
      }
      return;
    }

    fileList.clear();
    for(File file : FileArray) {
      fileList.add(file.getName());
    }

    if(fileList.size() == 0) {
      Toast.makeText(this, "There are no files in " + dir.getPath(), Toast.LENGTH_LONG).show();
      return;
    }

    CharSequence[] items = new CharSequence[fileList.size()];
    for(int i=0 ; i<fileList.size() ; i++) {
      items[i] = fileList.get(i);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Choose file to import");

    final Context finalctx = this;
    builder.setItems(items, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        String file = fileList.get(item);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("InputFilename", file);
        editor.commit();

        // The directory is looked up again at click time rather than captured from the listing
        // above.
        File dir = getExternalFilesDir(null);
        File sddir = new File(dir.getAbsolutePath() + "/");
        if (!sddir.exists()) {
          sddir.mkdirs();
        }
        dir = sddir;

        String sTextFilename;
        int nFilenameLength = file.length();
        // Same four-character swap as onExport, so "Site.csv" pairs with "Site.txt".
        if(nFilenameLength > 4) {
          sTextFilename = file.substring(0, nFilenameLength - 4) + ".txt";
        } else {
          sTextFilename = file + ".txt";
        }

        final File CSVFile = new File(dir, file);
        final File TXTFile = new File(dir, sTextFilename);

        // A chosen name came from the listing, so normally the CSV exists; the TXT file is
        // optional.
        if(CSVFile.exists() || TXTFile.exists()) {
          ReadJob(CSVFile, TXTFile, file, sTextFilename);
        } else {
          Toast.makeText(finalctx, file + " does not exist", Toast.LENGTH_LONG).show();
        }

      }
    });
    AlertDialog alert = builder.create();

    alert.show();
  }

  public void onPlotAll(View v) {

    final List<SurveyPoint> points = db.getAllPointsForJob(mJobID);
    // The map opens only when the current job has points.
    if(points.size() <= 0) {
      Toast.makeText(this, "No points to plot", Toast.LENGTH_LONG).show();
    } else {
      Intent intent = new Intent(this, MapActivity.class);
      startActivityForResult(intent, 0);
    }
  }

  /**
   * Origin chosen in the KML dialog. These values persist between openings of that dialog and are
   * read by its OK handler.
   */
  double m_dOriginPointEasting = 0.0;
  double m_dOriginPointNorthing = 0.0;

  /**
   * Spinner item that pairs display text with a value string. ArrayAdapter shows toString(), so
   * the text is what the user sees.
   */
  class MyUnitsData {
    String spinnerText;
    String value;

    public MyUnitsData(String spinnerText, String value) {
      this.spinnerText = spinnerText;
      this.value = value;
    }

    public String getSpinnerText() {
      return spinnerText;
    }

    public String getValue() {
      return value;
    }

    public String toString() {
      return spinnerText;
    }
  }


  /*****************************************************************************
   * Function  : onOptionsItemSelected
   * Purpose   : Handle the user selecting one of the options menu items by
   *             calling the matching function.
   *****************************************************************************/
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // These ids are the ones added in onCreateOptionsMenu.
    switch (item.getItemId()) {

      case 0: {
        Email(this);
        break;
      }

      case 1: {
        ExportToKML(this);
        break;
      }

      case 2: {
        Help(this);
        break;
      }

      case 3: {
        About(this);
        break;
      }
    }

    // Returns true for every id, including ones not listed above.
    return true;
  }

  public void onCalculator(View v) {
    String sStartingExpression = "";
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    // Haptic feedback defaults to on when the preference is unset. The calculator opens with an
    // empty expression.
    boolean bUseHapticFeedback = sharedPrefs.getBoolean("UseHapticFeedback", true);
    SimpleCalculator.ShowCalculatorTool(this, sStartingExpression, null, bUseHapticFeedback);
  }

  public void onBearingCalculator(View v) {
    startActivityForResult(new Intent(this, BearingCalculatorActivity.class), 0);
  }

  public void onPolar(View v) {
    startActivityForResult(new Intent(this, PolarActivity.class), 0);
  }

  public void onSurvey(View v) {
    // Surveying requires at least one job to exist.
    if(db.getAllJobs().size() > 0) {
      startActivityForResult(new Intent(this, SurveyActivity.class), 0);
    } else {
       Toast.makeText(ToolsActivity.this, "You must create a job first", Toast.LENGTH_LONG).show();
    }
  }

  public void onStakeout(View v) {
    startActivityForResult(new Intent(this, StakeoutActivity.class), 0);
  }

  public void onTraverse(View v) {
    startActivityForResult(new Intent(this, TraverseActivity.class), 0);
  }

  public void onInverse(View v) {
    startActivityForResult(new Intent(this, InverseActivity.class), 0);
  }

  public void onCurveSolver(View v) {
    startActivityForResult(new Intent(this, CurveSolverActivity.class), 0);
  }

  public void onIntersectionTools(View v) {
    startActivityForResult(new Intent(this, IntersectionToolsActivity.class), 0);
  }

  public void onOtherTools(View v) {
    startActivityForResult(new Intent(this, OtherToolsActivity.class), 0);
  }

  public void onCustomFormulas(View v) {
    startActivityForResult(new Intent(this, CustomFormulasActivity.class), 0);
  }

  public void onConversions(View v) {
    startActivityForResult(new Intent(this, UnitsMainActivity.class), 0);
  }

  /**
   * Exact, case-sensitive match. "Site" and "site" count as different here, unlike ReadJob's
   * case-insensitive check. With no jobs it returns false.
   */
  public boolean jobAlreadyExists(String sName) {
    List<Job> allJobs = db.getAllJobs();
    int nNumJobs = allJobs.size();
    boolean bFound = false;
    for(int n=0 ; n<nNumJobs ; n++) {
      Job currentJob = allJobs.get(n);
      if(currentJob.getName().compareTo(sName) == 0) {
        bFound = true;
        break;
      }
    }
    return(bFound);
  }

  /**
   * Rebuilds the job spinner from the database. If nID is 0 or more and matches a job, that job
   * becomes current and selected. If nID is negative, the first job becomes current. The selection
   * listener then keeps mJobID and "CurrentJobID" in step with the user's choice.
   */
  public void PopulateJobSpinner(long nID) {
    List<Job> allJobs = db.getAllJobs();
    int nNumJobs = allJobs.size();
    final Spinner spinner = (Spinner) findViewById(R.id.spinnerJob);
    MySpinnerData[] spinnerData2 = new MySpinnerData[nNumJobs];
    int nPos = 0;
    for(int i=0 ; i<nNumJobs ; i++) {
      // A non-negative nID that matches no job leaves nPos at 0 and mJobID unchanged here; the
      // listener updates mJobID when it reports the selection.
      if(nID >= 0) {
        if (nID == allJobs.get(i).getJobID()) {
          mJobID = allJobs.get(i).getJobID();
          nPos = i;
        }
      } else {
        // With no jobs the loop does not run, the spinner is empty and mJobID is unchanged.
        if(i==0) {
          mJobID = allJobs.get(i).getJobID();
        }
      }
      String Name = allJobs.get(i).getName();
      spinnerData2[i] = new MySpinnerData(Name, allJobs.get(i).getJobID());
    }

    ArrayAdapter<MySpinnerData> myAdapter2 = new ArrayAdapter<MySpinnerData>(this, android.R.layout.simple_spinner_item, spinnerData2);
    myAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(myAdapter2);
    myAdapter2.notifyDataSetChanged();

    final MySpinnerData[] finalItems = spinnerData2;
    final Activity finalAct = this;
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // finalItems has the same order as the adapter, so the position indexes both.
        MySpinnerData sd = finalItems[position];
        mJobID = (int) sd.value;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(finalAct.getApplicationContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Persisting the choice lets onEditJob, onDeleteJob and the next onCreate find the current
        // job.
        editor.putLong("CurrentJobID", mJobID);
        editor.commit();
      }

      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    // The selection is set after the listener is attached, so the listener runs for the restored
    // position.
    spinner.setSelection(nPos);
  }


  /**
   * Offers a new-job dialog with the current date filled in. Name checks run on OK, and success
   * selects the new job.
   */
  public void onAddJob(View v) {

    LayoutInflater inflaterName = LayoutInflater.from(this);
    final View modifyLayout = inflaterName.inflate(R.layout.edit_job_layout, null);
    EditText eName = (EditText) modifyLayout.findViewById(R.id.editTextName);
    EditText eDate = (EditText) modifyLayout.findViewById(R.id.editTextDate);
    EditText eDescription = (EditText) modifyLayout.findViewById(R.id.editTextDescription);
    eName.setText("");
    SimpleDateFormat simp = new SimpleDateFormat("d MMM yyyy HH:mm:ss");
    String sDate = simp.format(new Date());
    eDate.setText(sDate);
    eDescription.setText("");

    final Activity finalAct = this;
    AlertDialog dlg = new AlertDialog.Builder(this)
            .setTitle("Create new job")
            .setView(modifyLayout)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {

                EditText eName = (EditText) modifyLayout.findViewById(R.id.editTextName);
                EditText eDate = (EditText) modifyLayout.findViewById(R.id.editTextDate);
                EditText eDescription = (EditText) modifyLayout.findViewById(R.id.editTextDescription);

                String sName = eName.getText().toString();
                String sDate = eDate.getText().toString();
                String sDescription = eDescription.getText().toString();

                // On either failure a second dialog appears; the edit dialog has already closed,
                // so the entered text is lost.
                if(sName.isEmpty()) {
                  new AlertDialog.Builder(finalAct)
                          .setTitle("You must give the job a name")
                          .setPositiveButton("OK", null)
                          .show();
                  return;
                } else if(jobAlreadyExists(sName)) {
                  new AlertDialog.Builder(finalAct)
                          .setTitle("Job \"" + sName + "\" already exists!")
                          .setPositiveButton("OK", null)
                          .show();
                  return;
                } else {
                  Job job = new Job();
                  job.setName(sName);
                  job.setCreatedDate(sDate);
                  job.setDescription(sDescription);
                  job.setFlags(0);

                  long nJobID = db.addJob(job);
                  // The new job's id is selected, and the spinner listener stores it as current.
                  PopulateJobSpinner(nJobID);
                }
              }
            })
            .setNegativeButton("Cancel", null)
            .create();
    dlg.show();
  }

  /**
   * Searches the view tree depth-first for the first Toolbar and returns it. It returns null if
   * there is none, and also if an exception occurs during the search.
   */
  public static ViewGroup getActionBar(View view) {
    try {
      if (view instanceof Toolbar) {
        return (Toolbar) view;
      }


      if (view instanceof ViewGroup) {
        ViewGroup vg = (ViewGroup) view;

        for (int i = 0; i < vg.getChildCount(); i++) {

          ViewGroup inner = getActionBar(vg.getChildAt(i));
          if (inner != null) {
            return inner;
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public void ShowMenu(View view) {
    Toolbar actionBar = (Toolbar) getActionBar(getWindow().getDecorView());
    // Opens the toolbar's overflow menu, which holds the items added in onCreateOptionsMenu.
    actionBar.showOverflowMenu();
  }

  public void onPrefs(View v) {
    startActivityForResult(new Intent(this, PreferencesActivity.class), 0);
  }

  /**
   * Thin wrappers so layout click handlers can reach the methods above.
   */
  public void onPlotButton(View v) { onPlotAll(v); }
  public void onPointsButton(View v) { startActivityForResult(new Intent(this, PointListActivity.class), 0); }
  public void onImportButton(View v) { onImport(v); }
  public void onExportButton(View v) { onExport(v); }
  public void onPrefsButton(View v) { onPrefs(v); }
  public void onMenuButton(View v) { ShowMenu(v); }

  public void onEditJob(View v) {
    LayoutInflater inflaterName = LayoutInflater.from(this);
    final View modifyLayout = inflaterName.inflate(R.layout.edit_job_layout, null);
    EditText eName = (EditText) modifyLayout.findViewById(R.id.editTextName);
    EditText eDate = (EditText) modifyLayout.findViewById(R.id.editTextDate);
    EditText eDescription = (EditText) modifyLayout.findViewById(R.id.editTextDescription);

    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    // The current job comes from the preference rather than mJobID; 0 is used when nothing is
    // stored.
    final int nJobID = (int) sharedPrefs.getLong("CurrentJobID", 0); //0 is the default value.

    Job job = db.getJob(nJobID);
    if(job == null) {
      Toast.makeText(this, "Could not find job", Toast.LENGTH_LONG).show();
      return;
    }
    final String sOriginalName = job.getName();
    eName.setText(sOriginalName);
    eDate.setText(job.getCreatedDate());
    eDescription.setText(job.getDescription());

    final Activity finalAct = this;
    AlertDialog dlg = new AlertDialog.Builder(this)
            .setTitle("Edit job")
            .setView(modifyLayout)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {

                EditText eName = (EditText) modifyLayout.findViewById(R.id.editTextName);
                EditText eDate = (EditText) modifyLayout.findViewById(R.id.editTextDate);
                EditText eDescription = (EditText) modifyLayout.findViewById(R.id.editTextDescription);

                String sName = eName.getText().toString();
                String sDate = eDate.getText().toString();
                String sDescription = eDescription.getText().toString();

                if(sName.isEmpty()) {
                  new AlertDialog.Builder(finalAct)
                          .setTitle("You must give the job a name")
                          .setPositiveButton("OK", null)
                          .show();
                  return;
                } else if(sOriginalName.compareTo(sName) != 0 && jobAlreadyExists(sName)) {
                  new AlertDialog.Builder(finalAct)
                          .setTitle("Job \"" + sName + "\" already exists!")
                          .setPositiveButton("OK", null)
                          .show();
                  return;
                } else {

                  // The job is fetched again at click time, in case it was removed while the
                  // dialog was open.
                  Job job = db.getJob(nJobID);
                  if(job != null) {
                    job.setName(sName);
                    job.setCreatedDate(sDate);
                    job.setDescription(sDescription);
                    db.updatejob(job);

                    // Refreshes the spinner so a renamed job shows its new name and stays
                    // selected.
                    PopulateJobSpinner(nJobID);

                  } else {
                    Toast.makeText(finalAct, "Could not find job", Toast.LENGTH_LONG).show();
                    return;
                  }
                }
              }
            })
            .setNegativeButton("Cancel", null)
            .create();
    dlg.show();
  }

  /**
   * Asks for confirmation, then deletes the current job and its points. It recreates the default
   * job if none remain, and reselects a job in the spinner.
   */
  public void onDeleteJob(View v) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    // The job to delete is read from the preference, not mJobID; 0 is used if nothing is stored.
    int nJobID = (int) sharedPrefs.getLong("CurrentJobID", 0); //0 is the default value.

    Job job = db.getJob(nJobID);
    if(job == null) {
      Toast.makeText(this, "Could not find job", Toast.LENGTH_LONG).show();
      return;
    }

    final Activity finalAct = this;
    final int finalJobID = nJobID;
    new AlertDialog.Builder(this)
      .setTitle("Delete Job \"" + job.getName() + "\" ?")
      .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          db.deleteJob(finalJobID);
          // The points are deleted by job id, so points belonging to other jobs are untouched.
          db.deleteAllPointsForJob(finalJobID);

          // Deleting the last job recreates the default one, keeping the rule that at least one
          // job always exists.
          if(db.getAllJobs().size() == 0) {
            // All jobs have been deleted so create ready made job
            Job jobDefault = new Job();
            jobDefault.setName(DEFAULT_JOB_NAME);
            SimpleDateFormat simp = new SimpleDateFormat("d MMM yyyy HH:mm:ss");
            String sDate = simp.format(new Date());
            jobDefault.setCreatedDate(sDate);
            jobDefault.setDescription("");
            mJobID = (int) db.addJob(jobDefault);
            Toast.makeText(finalAct, "Default job \"" + DEFAULT_JOB_NAME + "\" re-created.", Toast.LENGTH_LONG).show();
          } else {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The stored id is normally the job just deleted. PopulateJobSpinner then matches
            // nothing and selects position 0, and the spinner listener moves mJobID and the
            // preference to that first job.
            long nCurrentJobID = sharedPrefs.getLong("CurrentJobID", -1);
            mJobID = (int) nCurrentJobID;
          }

          PopulateJobSpinner(mJobID);
        }
      })
      .setNegativeButton("No", null)
      .create().show();
  }

}
