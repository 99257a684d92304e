// Stand-in for the Wear data layer's NodeClient: the connected nodes are the live listener
// services other than the caller.
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class NodeClient {
    private final Context context;

    NodeClient(Context context) {
        this.context = context;
    }

    public Task<List<Node>> getConnectedNodes() {
        List<Node> nodes = new ArrayList<>();
        for (WearableListenerService service : WearableListenerService.LIVE) {
            String id = service.getClass().getName();
            if (!id.equals(context.getClass().getName())) {
                nodes.add(() -> id);
            }
        }
        return new Task<>(nodes);
    }
}
