/*
 * Watch half of the battery exchange. Each start sends an empty request on PATH_REQUEST to every
 * connected node. WatchService answers on PATH_BATTERY, and that reply is rebroadcast as
 * ACTION_DATA_UPDATED for the watch face to redraw with.
 */
package dd.watchdesigner.service;

import android.content.Intent;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import dd.watchdesigner.WatchActivity;

/**
 * Watch side: asks the connected phone for its battery and hands the answer to the watch face as
 * ACTION_DATA_UPDATED with the extra "phoneBattery".
 */
public class ListenerService extends WearableListenerService {
    public static final String PATH_REQUEST = "/watchdesigner/request";
    public static final String PATH_BATTERY = "/watchdesigner/battery";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Nodes are looked up afresh on every start. With no node connected, nothing is sent and
        // nothing comes back.
        Wearable.getNodeClient(this).getConnectedNodes().addOnSuccessListener(nodes -> {
            for (Node node : nodes) {
                Wearable.getMessageClient(this).sendMessage(node.getId(), PATH_REQUEST, new byte[0]);
            }
        });
        // The system won't recreate the service after killing it, so each new request needs a new
        // start.
        return START_NOT_STICKY;
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (PATH_BATTERY.equals(messageEvent.getPath())) {
            Intent intent = new Intent(WatchActivity.ACTION_DATA_UPDATED);
            // Only the first byte is read, and Java bytes are signed. A level from 0 to 100 sent
            // by WatchService therefore comes through unchanged.
            intent.putExtra("phoneBattery", (int) messageEvent.getData()[0]);
            sendBroadcast(intent);
        }
    }
}
