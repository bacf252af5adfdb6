/*
 * Bridge object that page JavaScript calls into, registered on the WebView by MainActivity. The
 * constructor copies its collaborators into static fields, so the most recently built instance
 * serves every call, and one must be built before any method is used. Bridge methods run off the
 * UI thread, so most of them post their work onto handler. The login pair is stored in the private
 * file loginPair.xml as "username,password;checked" and is read back later to fill the page's
 * login form through JavaInterface.
 */
package cn.dradanor.app;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.dradanor.update.Updater;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class JavaScriptInterface {
	
	private static MainActivity mainActivity;
	private static WebView webView;
	private static Handler handler;
	private static Updater updater;
	private static Context context;

	public JavaScriptInterface(MainActivity mainActivity, WebView webView, Handler handler, Updater updater, Context context) {
		JavaScriptInterface.mainActivity = mainActivity;
		JavaScriptInterface.webView = webView;
		JavaScriptInterface.handler = handler;
		JavaScriptInterface.updater = updater;
		JavaScriptInterface.context = context;
	}

	/**
	 * Go back in the web view, or quit the app, when the "back" button was clicked.
	 */
	@JavascriptInterface
	public static void back() {
		
		// Posted because backOrQuit works on the WebView and shows UI.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				mainActivity.backOrQuit();
			}
		});
	}
	
	@JavascriptInterface
	public static void checkUpdate () {
		// Not posted to handler, so it runs on the calling thread; true marks a manual check,
		// while MainActivity's startup check passes false.
		updater.checkUpdate(true);
	}
	
	@JavascriptInterface
	public static void getVersionName() {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				JavaInterface.getAppVersionName(context);
			}
		});
	}
	
	@JavascriptInterface
	public void saveLoginPair(final String username, final String password, final String checked) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				Login loginPair = new Login();
				loginPair.username = username;
				loginPair.password = password;
				loginPair.checked = checked;
				
				try {
					// MODE_PRIVATE replaces any earlier pair, so only the last saved login is
					// kept.
					OutputStream os = mainActivity.openFileOutput("loginPair.xml",Context.MODE_PRIVATE);
					OutputStreamWriter osw = new OutputStreamWriter(os);
					// For example, user amy, password p,w and checked "checked" give
					// "amy,p,w;checked".
					osw.write(loginPair.username + "," + loginPair.password + ";" + loginPair.checked);
					osw.close();
					os.close();
				} catch (Exception e) {
					// The failure is rethrown from run, so it escapes on the handler's thread.
					throw new RuntimeException(e);
				}
			}
		});
	}
	
	@JavascriptInterface
	public void readLoginPair() {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				Login loginPair = new Login();
				
				try {
					FileInputStream fis = mainActivity.openFileInput("loginPair.xml");
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int length = -1;
					while ((length = fis.read(buffer)) != -1) {
						bytes.write(buffer, 0, length);
					}
					fis.close();
					// The username is the text before the first comma, so "amy,p,w;checked" gives
					// amy.
					loginPair.username = bytes.toString().substring(0, bytes.toString().indexOf(","));
					// The password is the text between the first comma and the last semicolon, so
					// it may contain commas: "amy,p,w;checked" gives p,w.
					loginPair.password = bytes.toString().substring(bytes.toString().indexOf(",") + 1, bytes.toString().lastIndexOf(";"));
					loginPair.checked = bytes.toString().substring(bytes.toString().lastIndexOf(";") + 1, bytes.toString().length());
				} catch (Exception e) {
					Log.v("hzcon", "username:" + loginPair.username);
					Log.v("hzcon", "checked:" + loginPair.checked);
				} finally {
					// Runs even after a failure, so with no saved file the form gets empty fields
					// and a ticked box.
					String script = 
				      "$('#username').val('" + escapeJs(loginPair.username) + "');"
					+ "$('#password').val('" + escapeJs(loginPair.password) + "');";
					
					// Any value other than exactly "checked" unticks the box.
					if (loginPair.checked.equals("checked")) {
						script += "$('#saveUser').attr('checked', true).checkboxradio('refresh');";
					} else {
						script += "$('#saveUser').attr('checked', false).checkboxradio('refresh');";
					}
					
					JavaInterface.evaluateJavascript(script);
				}
			}
		});
	}

	/**
	 * Escapes a value for use inside a single-quoted JavaScript string.
	 */
	private static String escapeJs(String value) {
		// Null passes through unchanged, but the fields here start non-empty and substring never
		// gives null.
		if (value == null) {
			return value;
		}
		// Backslashes are doubled first so the backslashes added later are not doubled again; it's
		// becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
}
