/*
 * Opens the watch activity on the first face by saving pos 0 before the base onCreate reads it.
 */
package dd.watchdesigner;

import android.os.Bundle;

public class WatchFace1 extends WatchActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Cons.getPref(this).edit().putInt("pos", 0).commit();
        super.onCreate(savedInstanceState);
    }
}
