/*
 * Holds app-wide constants for the watch face's title and preview count, plus helpers for default
 * shared preferences and debug-only verbose logging.
 */
package dd.watchdesigner;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class Cons {

	public static boolean DEBUG = false;
	
	public static String PACKAGE_NAME = "dd.watchdesigner.whiteknight";
	public static String TITLE = "WhiteKnight";
	public static int PREVIEW_COUNT = 2;

	
	public static SharedPreferences getPref(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void log(String log){
		// Logging stays silent unless DEBUG is set true.
		if(DEBUG){
			Log.v("lgogg", log);
		}
	}
}
