package cn.dradanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ViewAnimator;

import cn.dradanor.bagua.R;
import cn.dradanor.share.ShareApp;
import cn.dradanor.share.ShareWebViewClient;

import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity activity;
	private WebView webView;
	private JavaScriptInterface bridge;

	/** Starts the app as its launcher does and lets the start's update check (no server here) tell the page. */
	private ActivityController<MainActivity> start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = (WebView) activity.findViewById(R.id.webView);
		bridge = (JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Interface");
		await(() -> lastScript().contains("popupDialog(message.noUpdate)"));
		return controller;
	}

	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private String lastScript() {
		return String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
	}

	private static String logs(String tag) {
		StringBuilder text = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			text.append(item.msg).append('\n');
		}
		return text.toString();
	}

	private boolean fullScreen() {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	@Test
	public void startShowsSplashThenThePageWithItsBridge() {
		start();
		ViewAnimator animator = (ViewAnimator) activity.findViewById(R.id.viewAnimator);
		assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue(bridge != null);
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(logs("AnalyticsConfig").contains("setChannel default"));
		assertEquals(0, animator.getDisplayedChild());
		assertTrue(fullScreen());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(1, animator.getDisplayedChild());
		assertFalse(fullScreen());
	}

	@Test
	public void backToastsOnTheHomePageAndGoesBackElsewhere() {
		start();
		bridge.back();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertEquals(0, shadowOf(webView).getGoBackInvocations());

		webView.loadUrl("file:///android_asset/index.html#login");
		shadowOf(webView).setCanGoBack(true);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
	}

	@Test
	public void loginPairIsSavedAndReadBackIntoThePage() throws Exception {
		start();
		bridge.readLoginPair();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("$('#username').val('');$('#password').val('');"
				+ "$('#saveUser').attr('checked', true).checkboxradio('refresh');", lastScript());

		bridge.saveLoginPair("wang", "it's", "");
		shadowOf(Looper.getMainLooper()).idle();
		FileInputStream saved = activity.openFileInput("loginPair.xml");
		assertEquals("wang,it's;", new String(saved.readAllBytes()));
		saved.close();

		bridge.readLoginPair();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("$('#username').val('wang');$('#password').val('it\\'s');"
				+ "$('#saveUser').attr('checked', false).checkboxradio('refresh');", lastScript());
	}

	@Test
	public void versionNameGoesToThePageFromTheMainThread() throws InterruptedException {
		start();
		Thread bridgeThread = new Thread(JavaScriptInterface::getVersionName);
		bridgeThread.start();
		bridgeThread.join();
		assertFalse(lastScript().contains("GLOBAL_YF_VERSION_NAME"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("var GLOBAL_YF_VERSION_NAME='1.0';", lastScript());
	}

	@Test
	public void downloadInThePageStartsAViewIntent() {
		start();
		shadowOf(webView).getDownloadListener().onDownloadStart("http://localhost/a.pdf", "", "", "application/pdf", 10);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://localhost/a.pdf", intent.getDataString());
	}

	@Test
	public void shareInitReachesShareAppAndOtherNavigationTheAppsClient() {
		start();
		WebViewClient client = shadowOf(webView).getWebViewClient();
		assertTrue(client instanceof ShareWebViewClient);
		assertTrue(client.shouldOverrideUrlLoading(webView, "sharesdk://init"));
		assertTrue(logs("ShareSDK").contains("initSDK cn.dradanor.bagua"));

		final List<String> seen = new ArrayList<String>();
		ShareApp.prepare(webView, new YPWebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				seen.add("override " + url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
				seen.add("started " + url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				seen.add("finished " + url);
			}
		});
		client = shadowOf(webView).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://localhost/a"));
		client.onPageStarted(webView, "sharesdk://init", null);
		client.onPageStarted(webView, "http://localhost/b", null);
		client.onPageFinished(webView, "http://localhost/b");
		assertEquals("[override http://localhost/a, started http://localhost/b, finished http://localhost/b]",
				seen.toString());
		assertEquals(2, ShadowLog.getLogsForTag("ShareSDK").size());
	}

	@Test
	public void analyticsIsToldOfResumeAndPause() {
		start().pause();
		assertEquals("onPageStart MainActivity\nonResume cn.dradanor.app.MainActivity\n"
				+ "onPageEnd MainActivity\nonPause cn.dradanor.app.MainActivity\n", logs("MobclickAgent"));
	}

	@Test
	public void helpersTellThePage() {
		start();
		Application application = activity.getApplication();
		JavaInterface.getSerialNum();
		assertTrue(lastScript().startsWith("var apikey='"));
		shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("8601");
		JavaInterface.getDeviceId(activity);
		assertEquals("var apikey='8601';", lastScript());

		JavaInterface.isNetworkConnected(activity);
		assertEquals("var network='connect';", lastScript());
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		JavaInterface.isNetworkConnected(activity);
		assertEquals("var network='unconnect';", lastScript());

		JavaInterface.togglePanel();
		assertEquals("page.togglePanel();", lastScript());
		JavaInterface.closePanel(null);
		assertEquals("page.closePanel(false);", lastScript());
		Utils.evaluateJavascript(webView, "page.togglePanel(1);");
		assertEquals("page.togglePanel(1);", lastScript());
		JavaInterface.getAppVersionName(null);
		assertEquals("var GLOBAL_YF_VERSION_NAME='';", lastScript());
	}
}
