package cn.dradanor.share;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ShareWebViewClient extends WebViewClient {
	/**
	 * Never null-checked before onInit() is called, so the constructor needs a non-null instance.
	 */
	private ShareApp shareApp;
	/**
	 * Optional delegate; while it is null the defaults in each override apply.
	 */
	private WebViewClient wbClient;

	public ShareWebViewClient(ShareApp shareApp) {
		this.shareApp = shareApp;
	}

	public void setWebViewClient(WebViewClient wbClient) {
		this.wbClient = wbClient;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean result = false;
		// Returning true marks the init URL as handled here, so it is never loaded; other URLs go
		// to the delegate, or load normally when there is none.
		if (url.startsWith("sharesdk://init")) {
			result = true;
			shareApp.onInit();
		} else if (wbClient != null) {
			result = wbClient.shouldOverrideUrlLoading(view, url);
		}
		return result;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Catching the init URL here too means it triggers onInit() even when it arrives straight
		// as a page start, and it is not passed to the delegate.
		if (url.startsWith("sharesdk://init")) {
			shareApp.onInit();
		} else if (wbClient != null) {
			wbClient.onPageStarted(view, url, favicon);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (wbClient != null) {
			wbClient.onPageFinished(view, url);
		}
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		if (wbClient != null) {
			wbClient.onLoadResource(view, url);
		}
	}

	@Override
	public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
		if (wbClient != null) {
			wbClient.onTooManyRedirects(view, cancelMsg, continueMsg);
		} else {
			// With no delegate, sending cancelMsg stops the redirect chain.
			cancelMsg.sendToTarget();
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		if (wbClient != null) {
			wbClient.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend, Message resend) {
		if (wbClient != null) {
			wbClient.onFormResubmission(view, dontResend, resend);
		} else {
			// With no delegate, the form is not resent.
			dontResend.sendToTarget();
		}
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		if (wbClient != null) {
			wbClient.doUpdateVisitedHistory(view, url, isReload);
		}
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		if (wbClient != null) {
			wbClient.onReceivedSslError(view, handler, error);
		} else {
			// With no delegate, the load stops on any SSL error.
			handler.cancel();
		}
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
	                                      String realm) {
		if (wbClient != null) {
			wbClient.onReceivedHttpAuthRequest(view, handler, host, realm);
		} else {
			// With no delegate to supply credentials, the request is cancelled.
			handler.cancel();
		}
	}

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		return wbClient != null ? wbClient.shouldOverrideKeyEvent(view, event) : false;
	}

	@Override
	public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
		if (wbClient != null) {
			wbClient.onUnhandledKeyEvent(view, event);
		}
	}

	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {
		if (wbClient != null) {
			wbClient.onScaleChanged(view, oldScale, newScale);
		}
	}
}
