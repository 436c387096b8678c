/*
 * Lists the files in the CustomFormulas folder as checkboxes and imports the ticked ones. onCreate
 * fills m_TargetDir and m_CheckBoxes, and OnImport reads both. OnImport takes the current category
 * and group from shared preferences and passes each ticked file to Utils.importFormulasStatic. It
 * then saves the last group created, so the main page can select it.
 */
package net.norvolin.customformulas;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.norvolin.handysurveying.R;

/**
 * "Import multiple": one checkbox per file in CustomFormulas, sorted without regard to case. Import
 * brings each ticked file into the current category and returns to the main page.
 */
public class FileListActivity extends Activity {

    /**
     * Set in onCreate; OnImport rebuilds each file path from it and a checkbox label.
     */
    File m_TargetDir;
    /**
     * One entry per listed file; each label is the bare file name.
     */
    List<CheckBox> m_CheckBoxes = new ArrayList<CheckBox>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_list_cf);

        // Same folder as CustomFormulasActivity.ImportFormulaGroup, created if missing.
        m_TargetDir = new File(getExternalFilesDir(null).getAbsolutePath() + "/CustomFormulas/");
        if(m_TargetDir.exists() == false)
            m_TargetDir.mkdirs();

        List<String> fileList = new ArrayList<String>();
        File[] files = m_TargetDir.listFiles();
        // listFiles returns null when the folder cannot be read, and then the list stays empty.
        if(files != null) {
            for(File file : files) {
                // Subfolders are left out; only plain files can be imported.
                if(!file.isDirectory())
                    fileList.add(file.getName());
            }
        }
        // For example "b.cf" and "A.cf" are listed as "A.cf", "b.cf".
        Collections.sort(fileList, String.CASE_INSENSITIVE_ORDER);

        // The page still opens with no checkboxes, so Import only reports that nothing is
        // selected.
        if(fileList.size() == 0)
            Toast.makeText(this, "There are no files in " + m_TargetDir.getPath(), Toast.LENGTH_LONG).show();

        LinearLayout lLayout = (LinearLayout)findViewById(R.id.VerticalLinearLayout);
        for(String sFilename : fileList) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(sFilename);
            lLayout.addView(checkBox);
            m_CheckBoxes.add(checkBox);
        }
    }

    public void OnImport(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long nCategoryID = prefs.getLong("CurrentCategoryID", 0);
        // It stays the saved value if every import fails, since only ids of 0 or more replace it.
        long nFormulaGroupID = prefs.getLong("CurrentFormulaGroupID", 0);
        MySQLiteHelper dbf = new MySQLiteHelper(this);

        int nSelected = 0;
        for(CheckBox checkBox : m_CheckBoxes) {
            if(!checkBox.isChecked())
                continue;
            ++nSelected;
            String sFilename = checkBox.getText().toString();
            // With bShowMessages true, each file gets its own toast. The result is the new group
            // id, or -1 on failure.
            long lastID = Utils.importFormulasStatic(this, nFormulaGroupID, nCategoryID,
                    new File(m_TargetDir, sFilename), sFilename, dbf, true);
            // If three files are ticked and the second fails, the id from the third is kept.
            if(lastID >= 0)
                nFormulaGroupID = lastID;
        }

        // Nothing is written and the page stays open.
        if(nSelected == 0) {
            Toast.makeText(this, "No files selected", Toast.LENGTH_LONG).show();
            return;
        }

        // The main page's onResume selects the last group imported.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("CurrentFormulaGroupID", nFormulaGroupID);
        editor.commit();

        finish();
    }
}
