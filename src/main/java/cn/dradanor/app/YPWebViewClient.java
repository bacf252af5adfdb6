/*
 * Adds nothing to WebViewClient, so the default page handling applies.
 */
package cn.dradanor.app;

import android.webkit.WebViewClient;

public class YPWebViewClient extends WebViewClient {
}
