// Stand-in for ShareSDK's Platform, which no registry serves: only the names
// that onekeyshare's callback uses.
package cn.sharesdk.framework;

public class Platform {
	public static class ShareParams {
	}
}
