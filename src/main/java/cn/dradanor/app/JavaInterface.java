/*
 * Runs JavaScript in the app's WebView through static helpers, picking one strategy at init:
 * WebView.evaluateJavascript on KitKat and later, or a "javascript:" URL on older devices. init
 * must run before any other method, because every call goes through webViewUtils, which is null
 * until then. The remaining helpers read a value from Android (device id, serial number, network
 * state, version name) and push it into the page as a global JavaScript variable, so the page only
 * sees these values after the matching call has run.
 */
package cn.dradanor.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Method;

/**
 * JavaInterface for communicating with JavaScript
 */
public class JavaInterface {
	
	private static WebViewUtils webViewUtils;
	/**
	 * Computed once, when the class loads, from the SDK level of the running device.
	 */
	private static Boolean KITKAT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	private static WebView webView;
	
	public static void init(WebView webview) {
		// KitKat and later get the evaluateJavascript-based helper; older releases get the
		// loadUrl-based helper.
		webViewUtils = KITKAT ? new ChromiumWebViewUtils(webview) : new WebkitWebViewUtils(webview);
		webView = webview;
	}
	
	public static void evaluateJavascript(String script) {
		webViewUtils.evaluateJavascript(script);
	}
	
	public static void closePanel(ValueCallback<String> valueCallback) {
		// The argument is true only before KitKat, giving "page.closePanel(true);" there and
		// "page.closePanel(false);" on newer devices.
		webViewUtils.evaluateJavascript("page.closePanel(" + !KITKAT + ");", valueCallback);
	}
	
	public static void togglePanel() {
		webViewUtils.evaluateJavascript("page.togglePanel();");
	}
	
	public static void noUpdate() {
		// Depends on jQuery, the #set-panel element and the page's popupDialog and message objects
		// being present in the loaded page.
		webViewUtils.evaluateJavascript("$('#set-panel').panel('close'); popupDialog(message.noUpdate);");
	}
	
	@SuppressWarnings("unused")
	private static class WebkitWebViewUtils extends WebViewUtils {
		public WebkitWebViewUtils(WebView webView) {
			super(webView);
		}

		@Override
		public void evaluateJavascript(String script) {
			// The "javascript:" prefix makes loadUrl run the script in the current page instead of
			// navigating.
			webView.loadUrl("javascript:" + script);
		}

		@Override
		public void evaluateJavascript(String script,
				ValueCallback<String> valueCallback) {
			// loadUrl returns no script result, so valueCallback is never called on this path.
			webView.loadUrl("javascript:" + script);
		}
	}
		
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@SuppressWarnings("unused")
	private static class ChromiumWebViewUtils extends WebViewUtils {
		
		public ChromiumWebViewUtils(WebView webView) {
			super(webView);
		}

		@Override
		public void evaluateJavascript(String script,
				ValueCallback<String> valueCallback) {
			
			// The script's result arrives later through valueCallback instead of being returned
			// here.
			webView.evaluateJavascript(script, valueCallback);
		}
		
		@Override
		public void evaluateJavascript(String script) {
			// A null callback means the script's result is discarded.
			webView.evaluateJavascript(script, null);
		}
	}
	
	private static abstract class WebViewUtils {
		
		private static WebView webView;
		
		public WebViewUtils(WebView webview) {
			// The field is static, so each construction replaces the WebView held for every
			// instance.
			webView = webview;
		}

		public abstract void evaluateJavascript(String script, ValueCallback<String> valueCallback);
		public abstract void evaluateJavascript(String script);
	}

	public static void getDeviceId(MainActivity mainActivity) {
		TelephonyManager tm = (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
		// A null id would be written into the script as the text null.
		String imei = tm.getDeviceId();
		// Sets the same apikey global as getSerialNum, so whichever of the two runs last decides
		// the value.
		evaluateJavascript("var apikey='" + imei + "';");
	}
	
	public static void getSerialNum() {
		String serialno = "";  
		try {  
	        // Calls SystemProperties.get(key, default) through reflection; the default "unknown"
	        // is used when the property is not set.
	        Class<?> c =Class.forName("android.os.SystemProperties");  
	        Method get =c.getMethod("get", String.class, String.class );  
	        serialno = (String) get.invoke(c, "ro.serialno", "unknown" );               
	    } catch (Exception ignored) {  
	    }  
		evaluateJavascript("var apikey='" + serialno + "';");
	}
	
	public static void isNetworkConnected(Context context) {
		String flag = "unconnect";
	    // A null context skips the check and reports "unconnect".
	    if (context != null) {  
	        ConnectivityManager mConnectivityManager = (ConnectivityManager) context  
	                .getSystemService(Context.CONNECTIVITY_SERVICE);  
	        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();  
	        // Only checks that an active network exists; its connected state is not read.
	        if (mNetworkInfo != null) {  
	        	flag = "connect";
	        } else {
	        	flag = "unconnect";
	        }
	    }
	    evaluateJavascript("var network='" + flag + "';");
	}

	public static void getAppVersionName(Context context) {
		String versionName = "";
        if (context != null) {
        	PackageInfo pi = null;
			try {
				pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			} catch (Exception e) {
				Log.e("VersionInfo", "Exception", e);
			}
           if (pi != null)
                versionName = pi.versionName;
        }
        evaluateJavascript("var GLOBAL_YF_VERSION_NAME='" + versionName + "';");
	}	

}
