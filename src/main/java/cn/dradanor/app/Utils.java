/*
 * Runs a JavaScript string in whatever WebView the caller passes, choosing the strategy once by
 * SDK level. Unlike JavaInterface it holds no WebView, so it needs no init call.
 */
package cn.dradanor.app;

import android.annotation.SuppressLint;
import android.os.Build;
import android.webkit.WebView;

public class Utils {
	
	/**
	 * Chosen once when the class loads: evaluateJavascript on KitKat and later, "javascript:" URLs
	 * before that.
	 */
	static WebViewUtils webViewUtils = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? new ChromiumWebViewUtils() : new WebkitWebViewUtils();
	
	public static void evaluateJavascript(WebView webview, String script) {
		webViewUtils.evaluateJavascript(webview, script);
	}
	
	private static class WebkitWebViewUtils extends WebViewUtils {

		@Override
		public void evaluateJavascript(WebView webview, String script) {
			webview.loadUrl("javascript:" + script);
		}
	}
	
	@SuppressLint("NewApi")
	private static class ChromiumWebViewUtils extends WebViewUtils {

		@SuppressLint("NewApi")
		@Override
		public void evaluateJavascript(WebView webview, String script) {
			// Passing null as the callback means the script's result is discarded.
			webview.evaluateJavascript(script, null);
		}

	}
	
	private static abstract class WebViewUtils {
		
		public abstract void evaluateJavascript(WebView webview, String script);
	}
}
