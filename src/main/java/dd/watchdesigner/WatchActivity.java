/*
 * Shows a watch face picked from a list of face files and redraws it as a bitmap every second
 * while the activity is in the foreground. onCreate copies the face files and loads the one at the
 * saved "pos" preference. onResume starts a Handler loop whose callback moves the shared calendar
 * and calls update, and onPause stops that loop and draws one last frame with the face marked
 * inactive. A broadcast receiver feeds in watch and phone battery levels and face changes.
 */
package dd.watchdesigner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.ImageView;

import dd.watchdesigner.christmas.R;
import dd.watchdesigner.service.ListenerService;
import dd.watchdesigner.watchdata.WatchData;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class WatchActivity extends Activity {
    public static String ACTION_NEW_FACE = Cons.PACKAGE_NAME + "ACTION.newFace";

    public static String ACTION_DATA_UPDATED =
            Cons.PACKAGE_NAME + "ACTION.dataUpdated";
    private static final int MSG_SECOND = 1;
    /**
     * Sent every 100 ms while the shown time catches up with real time. While it is queued, the
     * receiver leaves cal alone.
     */
    private static final int MSG_SECOND_FAST_FORWARD = 2;

    private WatchData mWidgetData;
    private ImageView background;
    private Calendar cal = Calendar.getInstance();
    private int batteryLevel;
    private int phoneBatteryLevel;

    private int pos = 0;
    private ArrayList<File> widgetList;
    private Bitmap bitmap;
    /**
     * Wall-clock millis of the last ListenerService start; starting at 0 makes the first update
     * start it.
     */
    private long lastUpdateData;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch);

        File dir = ClockWidgetUtil.getCurrentDir(this);
        widgetList = ClockWidgetUtil.copyAssets(this, dir);
        Cons.log("widgetListss " + widgetList.size());

        background = findViewById(R.id.background);
        // setup runs before the receiver is registered, so mWidgetData is set before any broadcast
        // reaches update.
        setup();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(ACTION_DATA_UPDATED);
        filter.addAction(ACTION_NEW_FACE);
        registerReceiver(br, filter);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(br);
    }

    @Override protected void onResume() {
        super.onResume();
        if (mWidgetData != null) {
            mWidgetData.setActive(true);
        }
        // Any message starts the loop, since the callback never reads msg.what.
        updateSecond.sendEmptyMessage(0);
    }

    @Override protected void onPause() {
        super.onPause();
        Cons.log("onPause");
        updateSecond.removeCallbacksAndMessages(null);
        if (updateSecond.hasMessages(MSG_SECOND_FAST_FORWARD)) {
            cal = Calendar.getInstance();
        }
        if (mWidgetData != null) {
            // active becomes 0 in the face formulas, and the face is redrawn once so the paused
            // screen shows its inactive look.
            mWidgetData.setActive(false);
            bitmap = ClockWidgetUtil.getWidgetBitmap(this, mWidgetData);
            background.setImageBitmap(bitmap);
        }
    }

    private Handler.Callback handleSecond = new Handler.Callback() {
        @Override public boolean handleMessage(Message msg) {
            // In catch-up, when fast forward is on and cal is over 2 s behind, cal gains 1 s every
            // 100 ms, closing 0.9 s of lag per tick. A 60 s lag reaches the 2 s limit after about
            // 65 ticks, roughly 6.5 s. Removing MSG_SECOND keeps a single loop scheduled.
            if (mWidgetData.hasOption(WatchData.Option.fastforward)
                    && cal.getTimeInMillis() + 2000 < Calendar.getInstance().getTimeInMillis()) {
                cal.add(Calendar.SECOND, 1);
                updateSecond.removeMessages(MSG_SECOND);
                updateSecond.sendEmptyMessageAtTime(MSG_SECOND_FAST_FORWARD, 100 + SystemClock.uptimeMillis());
            } else {
                cal = Calendar.getInstance();
                updateSecond.sendEmptyMessageAtTime(MSG_SECOND, 1000 + SystemClock.uptimeMillis());
            }
            update();
            return false;
        }
    };
    private Handler updateSecond = new Handler(handleSecond);

    private BroadcastReceiver br = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (!updateSecond.hasMessages(MSG_SECOND_FAST_FORWARD)) {
                // Resetting cal during catch-up would cut the fast forward short.
                cal = Calendar.getInstance();
            }
            if (intent.getAction().equals(ACTION_NEW_FACE)) {
                // pos wraps by the list size, so with three faces pos 4 selects index 1; the face
                // shows from the next tick or update.
                pos = Cons.getPref(WatchActivity.this).getInt("pos", 0);
                File file = widgetList.get(pos % widgetList.size());
                mWidgetData = ClockWidgetUtil.getWidgetData(WatchActivity.this, file);

            } else {
                if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                    batteryLevel = getBatteryLevel(intent);
                }
                if (intent.getAction().equals(ACTION_DATA_UPDATED)) {
                    phoneBatteryLevel = intent.getIntExtra("phoneBattery", 0);
                }
                if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                }
                Cons.log("ListenerService update action " + intent.getAction());
                update();
            }
        }
    };

    private void setup() {
        pos = Cons.getPref(this).getInt("pos", 0);
        File file = widgetList.get(pos % widgetList.size());
        mWidgetData = ClockWidgetUtil.getWidgetData(this, file);
        bitmap = ClockWidgetUtil.getWidgetBitmap(this, mWidgetData);
        background.setImageBitmap(bitmap);
    }

    private void update() {

        // A batteryLevel of 0 counts as unknown. registerReceiver with a null receiver returns the
        // last sticky battery intent, which is read when no battery broadcast has arrived yet.
        if (batteryLevel == 0) {
            batteryLevel = getBatteryLevel(
                    registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
        }
        updateData();
        mWidgetData.setBattery(batteryLevel, phoneBatteryLevel);
        mWidgetData.setCalendar(cal);
        bitmap = ClockWidgetUtil.getWidgetBitmap(this, mWidgetData);

        Cons.log("ListenerService update screen result watch "
                + mWidgetData.globalBatteryWatch
                + " phone "
                + mWidgetData.globalBatteryPhone);

        background.setImageBitmap(bitmap);
    }

    private void updateData() {

        // 5 * 60 * 1000 = 300000 ms, so the service starts at most once per five minutes of
        // updates.
        if (System.currentTimeMillis() - lastUpdateData > 5 * 60 * 1000) {
            lastUpdateData = System.currentTimeMillis();
            startService(new Intent(this, ListenerService.class));
        }
    }

    /**
     * Converts the raw level to a percentage with integer division, so level 45 on scale 50 gives
     * 90. Missing extras give 0 out of 100.
     */
    public static int getBatteryLevel(Intent batteryIntent) {
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        return level * 100 / scale;
    }
}
