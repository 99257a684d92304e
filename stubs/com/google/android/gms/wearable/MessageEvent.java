// Stand-in for the Wear data layer's MessageEvent: a message handed from one node to another.
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
