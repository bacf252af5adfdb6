/*
 * Shows a splash view, then a full-window WebView running the bundled index.html, with server and
 * channel settings read from the asset config.xml. The static handlers are built in the static
 * initializer but use the static mainActivity, viewAnimator, webView and version fields, so init
 * must fill those before any message arrives. onCreate sets up, starts an automatic update check,
 * loads the page, pushes serial, version and network globals, and after SPLASH_TIME moves past the
 * splash. Updater reports back through updateHandler, whose dialog feeds updateListener, and back
 * presses use a two-press exit.
 */
package cn.dradanor.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import android.widget.ViewAnimator;

import cn.dradanor.bagua.R;
import cn.dradanor.share.ShareApp;
import cn.dradanor.update.Updater;
import cn.dradanor.update.Version;

import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MainActivity extends Activity {
	
	private final String mPageName = "MainActivity";
	private static MainActivity mainActivity;
	private static ViewAnimator viewAnimator;
	/**
	 * Handler() binds to the looper of the thread that loads this class.
	 */
	private static Handler handler = new Handler();
	private static Handler splashHandler;
	private long backPressed = 0;
	/**
	 * Splash delay in milliseconds.
	 */
	private static int SPLASH_TIME = 2000;
	private static Updater updater;
	private static Handler updateHandler;
	private static WebView webView;
	private static Version version;
	private Context mContext;
	
	static {
		splashHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				// Only what 0, which onCreate sends, and what 1 advance the view and leave full
				// screen; other codes are ignored.
				if (msg.what <= 1) {
					viewAnimator.showNext();
					mainActivity.getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
		};
		
		updateHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// manual decides the negative button: true gives a plain cancel with no listener,
				// false gives a button that calls updater.forget.
				Boolean manual = msg.getData().getBoolean("manual");
				version = (Version) msg.getData().getSerializable("version");
				// 0 means a new version was found; 1 and 4 both show the no-update message; other
				// codes do nothing.
				switch (msg.what) {
				case 0:
					AlertDialog dialog = new AlertDialog.Builder(mainActivity).create();
					dialog.setTitle("检测到新版本，是否立即升级？");
					dialog.setMessage(version.getDescription());
	        		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "立即升级", mainActivity.updateListener);
	        		if (manual) {
	        			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);
	        		} else {
	        			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "不再提示", mainActivity.updateListener);
	        		}
	        		// Neither back nor an outside touch dismisses the dialog, so one of its
	        		// buttons must be chosen.
	        		dialog.setCancelable(false);
	        		dialog.setCanceledOnTouchOutside(false);
	        		dialog.show();
	        		// The WebView cache is cleared every time the upgrade prompt is shown.
	        		webView.clearCache(true);
					break;
				case 1:
	        		JavaInterface.noUpdate();
					break;
				case 4:
	        		JavaInterface.noUpdate();
					break;
				}
			}
		};
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mContext = this;
		init();
		// false marks an automatic check, so declining shows the "don't remind" button.
		updater.checkUpdate(false);
		webView.loadUrl("file:///android_asset/index.html");
		
		// JavaInterface.init has already run inside init, which these pushes need.
		JavaInterface.getSerialNum();
		JavaInterface.getAppVersionName(mContext);
		JavaInterface.isNetworkConnected(mContext);
		
		splashHandler.sendEmptyMessageDelayed(0, SPLASH_TIME);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Handles back and then falls through to the break; false is returned for every key.
			backOrQuit();
		default:
			break;
		}

		return false;
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	private void init() {
		
		// Both stay null if config.xml fails to parse or open, and are passed to Updater that way.
		String server = null;
		String channel = null;
		AssetManager assetManager = this.getAssets();
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  
            DocumentBuilder builder = factory.newDocumentBuilder();  
            Document document = builder.parse(assetManager.open("config.xml"));  
            NodeList li_server = document.getElementsByTagName("server");
            // Only the first server element is used, as with channel below.
            Node nd_portal = li_server.item(0);
            server = nd_portal.getTextContent();  
            NodeList li_channel = document.getElementsByTagName("channel");  
            channel = li_channel.item(0).getTextContent();  
            AnalyticsConfig.setChannel(channel);
		}catch(ParserConfigurationException e){  
            e.printStackTrace();  
        }catch(SAXException e){  
            e.printStackTrace();  
        }catch(IOException e){  
            e.printStackTrace();  
        }
		
		// Must be set before splashHandler or updateHandler handle a message, since both use it.
		mainActivity = this;
		// Full screen lasts for the splash only; splashHandler clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		viewAnimator = findViewById(R.id.viewAnimator);
		viewAnimator.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.yp_slide_in_right_long));
		// Results of update checks come back as messages on updateHandler.
		updater = new Updater(this, server, channel, updateHandler);
		
		webView = findViewById(R.id.webView);
		WebViewClient wvClient = new YPWebViewClient();
		webView.setWebViewClient(wvClient);
		webView.setDownloadListener(new YPDownloadListener());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
		
		ShareApp.prepare(webView, wvClient);
		// Page scripts reach the bridge under the name Interface.
		webView.addJavascriptInterface(new JavaScriptInterface(this, webView, handler, updater, mContext), "Interface");
		JavaInterface.init(webView);
	}

	/**
	 * Positive starts the download with a progress dialog that cannot be dismissed; negative
	 * forgets this version. Negative only reaches here for automatic checks, because the manual
	 * dialog gives its cancel button no listener.
	 */
	private DialogInterface.OnClickListener updateListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case AlertDialog.BUTTON_POSITIVE:
				ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage("正在升级");
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
				
				updater.update(version, progressDialog);
				break;
			case AlertDialog.BUTTON_NEGATIVE:
				updater.forget(version);
				break;
			}
		}
	};

	public void backOrQuit() {
		Log.v("hzcon", "backOrQuit");
		if (webView.getUrl().endsWith("index")
				|| webView.getUrl().endsWith("#")
				|| webView.getUrl().endsWith("html")) {
			Log.v("hzcon", "quit");
			mainActivity.quit();
		} else {
			Log.v("hzcon", "back");
			webView.goBack();
		}
	}
	
	public void quit() {
		// The first press at time T shows the toast and sets backPressed to T; a second press by
		// T+2000 exits, but one at T+2500 shows the toast again.
		if (System.currentTimeMillis() - backPressed > 2000) {
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			backPressed = System.currentTimeMillis();
		} else {  
			// Calls onDestroy itself and then ends the whole process.
			this.onDestroy();
			System.exit(0);
		}
	}

	public void onResume() {
	    super.onResume();
	    // Page tracking starts here and ends in onPause, so the two must stay paired.
	    MobclickAgent.onPageStart(mPageName);
	    MobclickAgent.onResume(mContext);
	}
	
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPageEnd(mPageName); 
	    MobclickAgent.onPause(mContext);
	}

	/**
	 * DownloadListener that hands downloads to another app through a VIEW intent.
	 */
	public class YPDownloadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Hands the URL to whichever app handles ACTION_VIEW instead of downloading inside the
			// WebView.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		}
	}
}
