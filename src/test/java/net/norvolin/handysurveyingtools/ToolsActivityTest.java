package net.norvolin.handysurveyingtools;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolsActivityTest {
    @Test
    public void launcherShowsDefaultJob() {
        ToolsActivity activity = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        Spinner spinner = activity.findViewById(R.id.spinnerJob);
        assertEquals("Survey 1", spinner.getSelectedItem().toString());
    }
}
