// Stand-in for the Wear data layer's Node: a live WearableListenerService, named by its class.
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
