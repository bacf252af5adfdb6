/*
 * Callback that receives a Platform and its ShareParams and returns nothing, so any change must be
 * made on the params object itself.
 */
package cn.dradanor.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
	void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
