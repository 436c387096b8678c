package net.norvolin.handysurveyingtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapActivityTest {
    private MapActivity a;
    private int w, h;

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Point 1 at (1000, 1000) on the survey screen and point 2 shot 100 east of it, then the map. */
    @Before
    public void setUp() {
        ToolScreens.job();
        SurveyActivity s = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        idle();
        s.onAdd(null);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editTextEasting)).setText("1000");
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editTextNorthing)).setText("1000");
        ok();
        ((EditText) s.findViewById(R.id.editTextBearingSec)).setText("90");
        ((EditText) s.findViewById(R.id.editTextDistance)).setText("100");
        s.Compute(null);
        ok();

        a = Robolectric.buildActivity(MapActivity.class).setup().get();
        idle();
        w = a.m_panel.getWidth();
        h = a.m_panel.getHeight();
    }

    /** Draws the panel twice, as the first draw asks for a second once it has centred the map. */
    private Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        a.m_panel.draw(new Canvas(bitmap));
        a.m_panel.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The screen x of the first point icon (a red disc, 24 px) from x = from on row y. */
    private static int iconX(Bitmap b, int y, int from) {
        int x = from;
        while (x < b.getWidth() && !red(b.getPixel(x, y + 6))) x++; // below the link through its centre
        int left = x;
        while (x < b.getWidth() && red(b.getPixel(x, y + 6))) x++;
        return (left + x) / 2;
    }

    private static boolean red(int c) { return Color.red(c) > 150 && Color.green(c) < 100 && Color.blue(c) < 100; }

    private static int count(Bitmap b, int x0, int y0, int x1, int y1, int colour) {
        int n = 0;
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                if (b.getPixel(x, y) == colour) n++;
        return n;
    }

    private void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        a.m_panel.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void drawsPointsNumbersLinkAndScaleBar() {
        Bitmap b = draw();
        int y = h / 2;
        // The data (300 m across the screen) is centred: the points are a third of the width apart.
        assertEquals(w / 3.0, iconX(b, y, 0), 2);
        assertEquals(2 * w / 3.0, iconX(b, y, w / 2), 2);
        // The link from point 2 to its source point 1, in the track log colour.
        assertTrue(count(b, w / 3 + 14, y - 2, 2 * w / 3 - 14, y + 3, Color.rgb(255, 144, 144)) > w / 4);
        // Point numbers, in black, just right of each icon and above its centre.
        assertTrue(count(b, w / 3 + 12, y - 30, w / 3 + 40, y, Color.BLACK) > 20);
        // The scale bar from a quarter to three quarters of the width.
        int barY = (int) (0.925 * h);
        assertEquals(w / 2 - 2, count(b, w / 4 + 1, barY, 3 * w / 4 - 1, barY + 1, Color.BLACK), 2);
    }

    @Test
    public void emptyJobMapHasAPositiveScaleAndZooms() {
        ToolScreens.job(); // a new current job, with no points
        a = Robolectric.buildActivity(MapActivity.class).setup().get();
        idle();
        draw();
        double scale = a.m_dMapWorldToScreen;
        assertTrue(scale > 0);
        a.ZoomMap(2, w / 2f, h / 2f);
        assertEquals(2 * scale, a.m_dMapWorldToScreen, 1e-9 * scale);
    }

    @Test
    public void oneFingerPans() {
        draw();
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 130, 110);
        touch(MotionEvent.ACTION_MOVE, 160, 120);
        touch(MotionEvent.ACTION_UP, 160, 120);
        Bitmap b = draw();
        assertEquals(w / 3.0 + 60, iconX(b, h / 2 + 20, 0), 2);
    }

    @Test
    public void twoFingerPinchZoomsAsFarAsTheFingersMove() {
        draw();
        float cx = w / 2f, cy = h / 2f;
        touch(MotionEvent.ACTION_DOWN, cx - 50, cy);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 50, cy, cx + 50, cy);
        for (int d = 60; d <= 100; d += 10)
            touch(MotionEvent.ACTION_MOVE, cx - d, cy, cx + d, cy);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 100, cy, cx + 100, cy);
        touch(MotionEvent.ACTION_UP, cx - 100, cy);
        Bitmap b = draw();
        // Fingers twice as far apart: the points, centred, are twice as far apart.
        assertEquals(w / 6.0, iconX(b, h / 2, 0), 2);
        assertEquals(5 * w / 6.0, iconX(b, h / 2, w / 2), 2);
    }
}
