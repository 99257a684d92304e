/*
 * Opens the watch activity on the second face by saving pos 1 before the base onCreate reads it.
 */
package dd.watchdesigner;

import android.os.Bundle;

public class WatchFace2 extends WatchActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Cons.getPref(this).edit().putInt("pos", 1).commit();
        super.onCreate(savedInstanceState);
    }
}
