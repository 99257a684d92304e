/*
 * Sets up Parse once per process, when the Application is created and before any activity or
 * service runs, using ids and a server read from string resources.
 */
package dd.watchdesigner;

import android.app.Application;

import com.parse.Parse;

import dd.watchdesigner.christmas.R;

public class WatchApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// MainActivity's analytics need Parse; its server is a setting in strings.xml.
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_app_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server))
				.build());
	}
}
