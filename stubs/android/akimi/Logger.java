// Stand-in for the ad SDK's logger: errors go to android.util.Log.
package android.akimi;

import android.util.Log;

public class Logger {
	public static void e(Class<?> cls, String msg) {
		Log.e(cls.getSimpleName(), String.valueOf(msg));
	}
}
