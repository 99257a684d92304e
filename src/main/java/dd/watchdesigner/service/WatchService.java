/*
 * Phone half of the battery exchange. On a PATH_REQUEST message from ListenerService, it reads the
 * phone's current battery and replies to the sending node on PATH_BATTERY.
 */
package dd.watchdesigner.service;

import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import dd.watchdesigner.WatchActivity;

/**
 * Phone side: answers the watch's request with the phone's battery percentage.
 */
public class WatchService extends WearableListenerService {

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (ListenerService.PATH_REQUEST.equals(messageEvent.getPath())) {
            // registerReceiver with a null receiver registers nothing and returns the current
            // sticky ACTION_BATTERY_CHANGED intent, which is then turned into the level sent.
            int level = WatchActivity.getBatteryLevel(
                    registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
            // A level from 0 to 100 fits in one signed byte, which is all ListenerService reads.
            Wearable.getMessageClient(this).sendMessage(messageEvent.getSourceNodeId(),
                    ListenerService.PATH_BATTERY, new byte[]{(byte) level});
        }
    }
}
