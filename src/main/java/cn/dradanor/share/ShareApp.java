package cn.dradanor.share;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.sharesdk.framework.ShareSDK;

public class ShareApp {
	private WebView webView;

	private ShareApp(WebView webView) {
		this.webView = webView;
	}

	/**
	 * Puts a ShareWebViewClient on the web view that takes the share SDK's urls
	 * and hands all other navigation on to the given client.
	 */
	public static void prepare(WebView webView, WebViewClient wbClient) {
		ShareWebViewClient client = new ShareWebViewClient(new ShareApp(webView));
		client.setWebViewClient(wbClient);
		webView.setWebViewClient(client);
	}

	public void onInit() {
		ShareSDK.initSDK(webView.getContext());
	}
}
