/*
 * Checks that opening the job screen replaces the stored CurrentJobID 7 with 0, the job the
 * spinner shows selected, and that onGo starts the tools screen.
 */
package net.norvolin.handysurveyingtools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JobActivityTest {
    @Test
    public void spinnerStoresChosenJobAsCurrentJobIDAndGoOpensTools() {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putLong("CurrentJobID", 7).commit();
        JobActivity a = Robolectric.buildActivity(JobActivity.class).setup().get();
        // Idling the main looper lets queued selection work run before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        Spinner spinner = a.findViewById(R.id.spinnerJob);
        assertEquals("Test", spinner.getSelectedItem().toString());
        assertEquals(0, prefs.getLong("CurrentJobID", -1));

        a.onGo(null);
        assertEquals(ToolsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
