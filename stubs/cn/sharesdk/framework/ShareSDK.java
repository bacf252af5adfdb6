// Stand-in for ShareSDK, which no registry serves: it only logs what it is told.
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

public class ShareSDK {
	public static void initSDK(Context context) {
		Log.i("ShareSDK", "initSDK " + context.getPackageName());
	}
}
