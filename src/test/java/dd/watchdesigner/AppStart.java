/*
 * Drives the whole app the way a device would, in two rounds that share one Application. The first
 * opens the phone screen and creates the services it started. The second opens a watch face,
 * creates its services, and runs the main looper for a second so replies and the tick are drawn.
 * Each screen is saved as a PNG, and its visible texts are printed.
 */
package dd.watchdesigner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start in Robolectric, the Android host here: `mvn test -Dtest=AppStart [-Dface=2]`.
 * Opens the phone's MainActivity, then the watch face WatchFace1 (or WatchFace2), and does the
 * host's part: the device's battery broadcast and the services the app starts. Each screen is
 * saved as target/<activity>.png. It asserts nothing; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sent sticky before any activity exists, so later readers of ACTION_BATTERY_CHANGED, such
        // as WatchService, get level 75 of scale 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 75).putExtra(BatteryManager.EXTRA_SCALE, 100));

        Activity phone = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Creates what MainActivity started, WatchService per MainActivityTest. It must be live
        // before the watch face's service sends its request.
        startServices(app);
        show(phone);

        // -Dface=2 picks WatchFace2; any other value, or none, gives WatchFace1.
        Class<? extends WatchActivity> face = "2".equals(System.getProperty("face")) ? WatchFace2.class : WatchFace1.class;
        Activity watch = Robolectric.buildActivity(face).setup().get();
        // Creates the services the watch face started. Their request to WatchService and its reply
        // run on the looper.
        startServices(app);
        // One second of looper time runs the posted message deliveries and lets the face's
        // one-second tick redraw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        show(watch);
    }

    /** Robolectric records the services an app starts and runs none: the host creates them. */
    static void startServices(Application app) throws Exception {
        Intent intent;
        // Loops until no started service is left, so a service started while another is being
        // created is handled too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The intent names the service's class. asSubclass throws ClassCastException if that
            // class is not a Service.
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Runs onCreate, then onStartCommand with flags 0 and start id 1, as the system would.
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
        // Runs what the services posted to the main looper, such as MessageClient deliveries.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the activity must already be laid out,
        // as setup() does.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // A path relative to the working directory. A second screen of the same activity class
        // overwrites the first.
        String file = "target/" + activity.getClass().getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
        printTexts(root);
    }

    /**
     * Walks depth first, so texts print in layout order. isShown skips views hidden themselves or
     * through an ancestor.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
