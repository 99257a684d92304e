/*
 * Checks the watch face activities through the bitmap set on R.id.background. It covers which face
 * each activity shows, the one-second tick and its catch-up after a pause, and redraws on battery
 * and new-face broadcasts. It also covers the inactive look while paused and the phone battery
 * arriving through both services. The main looper is advanced by hand with idle, and Thread.sleep
 * is used where the time shown has to change.
 */
package dd.watchdesigner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;

import com.parse.ParseReset;

import dd.watchdesigner.christmas.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WatchActivityTest {
    /**
     * Pixel colours the tests probe for. WATCH_DOT and PHONE_DOT equal the centre pixels of the
     * battery images in WatchDataTest.
     */
    private static final int DIAL = 0xFF263238;
    private static final int BACKGROUND = 0xFF0D1B2A;
    private static final int WATCH_DOT = 0xFF00E676;
    private static final int PHONE_DOT = 0xFF2979FF;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Sticky level 0 makes every face start with an empty watch battery, so the battery dot
        // pixels show the background.
        setBattery(0, 100, true);
    }

    @After
    public void tearDown() {
        ParseReset.reset();
    }

    @Test
    public void eachActivityShowsItsFace() {
        // Face 1 leaves its corners transparent around the dial, while face 2 paints a full
        // background.
        Bitmap face1 = face(Robolectric.buildActivity(WatchFace1.class).setup().get());
        assertEquals(DIAL, face1.getPixel(334, 334));
        assertEquals(Color.TRANSPARENT, face1.getPixel(2, 2));
        assertEquals(BACKGROUND, face(Robolectric.buildActivity(WatchFace2.class).setup().get()).getPixel(2, 2));
    }

    @Test
    public void tickRedrawsEachSecondAndFastForwardsALag() throws Exception {
        ActivityController<WatchFace1> controller = Robolectric.buildActivity(WatchFace1.class).setup();
        Bitmap shown = face(controller.get());
        idle(100);
        // No tick has run after 100 ms, so the very same Bitmap object is still shown. assertSame
        // checks identity, not pixels.
        assertSame(shown, face(controller.get()));
        Thread.sleep(1000);
        idle(900);
        // The sleep plus 100 + 900 ms of looper time reach the next tick, which sets a bitmap with
        // different pixels.
        assertFalse(shown.sameAs(face(controller.get())));

        // Paused, the face keeps its last time: back, it lags and catches up a second each 100 ms.
        controller.pause();
        Thread.sleep(2100);
        controller.resume();
        // idle(0) runs only what is already due, here the redraw from resuming.
        idle(0);
        shown = face(controller.get());
        idle(100);
        assertFalse(shown.sameAs(face(controller.get())));
    }

    @Test
    public void batteryBroadcastsRedrawTheFormulas() {
        Activity watch = Robolectric.buildActivity(WatchFace2.class).setup().get();
        // (170, 320) is the watch battery dot and (230, 320) the phone battery dot. At level 0
        // both show the background.
        assertEquals(BACKGROUND, face(watch).getPixel(170, 320));
        assertEquals(BACKGROUND, face(watch).getPixel(230, 320));

        // A non-sticky 50 of 50 is a full watch battery, and phoneBattery 100 a full phone. Both
        // broadcasts are handled at idle(0).
        setBattery(50, 50, false);
        app.sendBroadcast(new Intent(WatchActivity.ACTION_DATA_UPDATED).putExtra("phoneBattery", 100));
        idle(0);
        assertEquals(WATCH_DOT, face(watch).getPixel(170, 320));
        assertEquals(PHONE_DOT, face(watch).getPixel(230, 320));
    }

    @Test
    public void newFaceIsDrawnOnTheNextTick() {
        Activity watch = Robolectric.buildActivity(WatchFace1.class).setup().get();
        // pos 1 selects the second face file, which has face 2's background. commit writes
        // synchronously, so the pref is stored before the broadcast.
        Cons.getPref(app).edit().putInt("pos", 1).commit();
        app.sendBroadcast(new Intent(WatchActivity.ACTION_NEW_FACE));
        idle(0);
        // The broadcast alone does not redraw. The old transparent corner stays until the next
        // tick, within a second.
        assertEquals(Color.TRANSPARENT, face(watch).getPixel(2, 2));
        idle(1000);
        assertEquals(BACKGROUND, face(watch).getPixel(2, 2));
    }

    @Test
    public void pauseDrawsTheInactiveLookAndStopsTheTicks() {
        ActivityController<WatchFace1> controller = Robolectric.buildActivity(WatchFace1.class).setup();
        // secondHandPixels counts strong red, low green pixels, taken as the second hand. The
        // active face has some.
        assertTrue(secondHandPixels(face(controller.get())) > 0);
        controller.pause();
        Bitmap paused = face(controller.get());
        // Paused, the face drops those pixels. Two seconds of idling still leave the same Bitmap
        // object, so no tick runs while paused.
        assertEquals(0, secondHandPixels(paused));
        idle(2000);
        assertSame(paused, face(controller.get()));
        controller.resume();
        idle(0);
        assertTrue(secondHandPixels(face(controller.get())) > 0);
    }

    @Test
    public void phoneBatteryComesThroughTheServices() throws Exception {
        // Full phone battery. MainActivity starts WatchService, and startServices creates it
        // before any watch face exists.
        setBattery(100, 100, true);
        Robolectric.buildActivity(MainActivity.class).setup();
        AppStart.startServices(app);
        Activity watch = Robolectric.buildActivity(WatchFace2.class).setup().get();
        // The face's own service has not run yet, so there is no phone level and its dot shows the
        // background.
        assertEquals(BACKGROUND, face(watch).getPixel(230, 320));
        // Creates the face's ListenerService. Its request, WatchService's reply and the
        // rebroadcast all run in this call's idle, which redraws the face with no further idling.
        AppStart.startServices(app);
        assertEquals(PHONE_DOT, face(watch).getPixel(230, 320));
    }

    /**
     * A sticky send replaces the stored intent that later registerReceiver calls return. A plain
     * send reaches only receivers registered now.
     */
    private void setBattery(int level, int scale, boolean sticky) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale);
        if (sticky) {
            app.sendStickyBroadcast(intent);
        } else {
            app.sendBroadcast(intent);
        }
    }

    /**
     * Runs main-looper tasks due within millis of looper time, advancing its clock. 0 runs only
     * what is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A redraw may set a new Bitmap object, which the assertSame checks rely on.
     */
    private static Bitmap face(Activity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.background)).getDrawable()).getBitmap();
    }

    private static int secondHandPixels(Bitmap face) {
        int count = 0;
        for (int x = 0; x < face.getWidth(); x++) {
            for (int y = 0; y < face.getHeight(); y++) {
                int pixel = face.getPixel(x, y);
                // For example, 0xFFFF0000 counts, while WATCH_DOT 0xFF00E676 and DIAL 0xFF263238
                // do not.
                if (Color.red(pixel) > 200 && Color.green(pixel) < 100) {
                    count++;
                }
            }
        }
        return count;
    }
}
