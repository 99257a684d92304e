package dd.watchdesigner.service;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

/**
 * Phone side: answers the watch's request with the phone's battery percentage.
 */
public class WatchService extends WearableListenerService {

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (ListenerService.PATH_REQUEST.equals(messageEvent.getPath())) {
            Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                    / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            Wearable.getMessageClient(this).sendMessage(messageEvent.getSourceNodeId(),
                    ListenerService.PATH_BATTERY, new byte[]{(byte) level});
        }
    }
}
