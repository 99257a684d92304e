// Stand-in for the Wear data layer of Google Play services (not served by the registries here).
// Phone and watch share this one process: each live WearableListenerService is a node.
package com.google.android.gms.wearable;

import android.content.Context;

public class Wearable {

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient(context);
    }

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient(context);
    }
}
