// Stand-in for the Wear data layer's WearableListenerService: while created, the service is a
// node that receives the messages sent to it.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public abstract class WearableListenerService extends Service {
    static final List<WearableListenerService> LIVE = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        LIVE.add(this);
    }

    @Override
    public void onDestroy() {
        LIVE.remove(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Always null in this stub, unlike the library, which returns a binder for its bind
        // intent.
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
