// Stand-in for the Wear data layer's MessageClient: a message is handed, on the main thread, to
// the live listener service of the node it is sent to, with the sender's node as its source.
package com.google.android.gms.wearable;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public class MessageClient {
    private static int lastRequestId;
    private final Context context;

    MessageClient(Context context) {
        this.context = context;
    }

    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        String source = context.getClass().getName();
        MessageEvent event = new MessageEvent() {
            @Override
            public String getPath() {
                return path;
            }

            @Override
            public byte[] getData() {
                return data;
            }

            @Override
            public String getSourceNodeId() {
                return source;
            }
        };
        new Handler(Looper.getMainLooper()).post(() -> {
            for (WearableListenerService service : new ArrayList<>(WearableListenerService.LIVE)) {
                if (service.getClass().getName().equals(nodeId)) {
                    service.onMessageReceived(event);
                }
            }
        });
        // The task always succeeds, even when no live service matches, while Play services fails
        // it for a node that isn't connected.
        return new Task<>(++lastRequestId);
    }
}
