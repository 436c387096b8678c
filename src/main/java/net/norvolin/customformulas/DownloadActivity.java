package net.norvolin.customformulas;

import android.app.Activity;

/**
 * Empty on purpose: only CustomFormulasActivity.DownloadFromWeb starts this activity, and nothing
 * calls that method. The class exists so that line compiles; there is no downloader.
 */
public class DownloadActivity extends Activity {
}
