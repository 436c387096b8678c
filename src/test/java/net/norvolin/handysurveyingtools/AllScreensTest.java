/*
 * Opens each activity the manifest declares, one after another on a fresh application, and fails
 * with the activity's name if one neither shows its window nor finishes.
 */
package net.norvolin.handysurveyingtools;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AllScreensTest {
    /** Every activity of the manifest opens on a fresh install. */
    @Test
    public void everyScreenOpens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // The lower bound fails the test if the activity list comes back short, since a short or
        // empty list would let the loop below check little or nothing.
        assertTrue(activities.length >= 32);
        for (ActivityInfo info : activities) {
            Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class)).setup().get();
            // An activity that finishes itself during setup also counts as opened.
            assertTrue(info.name, activity.getWindow().getDecorView().isAttachedToWindow() || activity.isFinishing());
        }
    }
}
