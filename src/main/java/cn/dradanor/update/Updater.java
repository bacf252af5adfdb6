/*
 * Asks a version server whether a different build of this app exists, then downloads and installs
 * it, reporting each outcome to a Handler as a Message.what code. All state is static and set by
 * the constructor, so an instance must be built before any other call, and a newer instance
 * replaces that state for all callers. checkUpdate and update do their network work on new threads
 * and return at once. forget stores a version name so that automatic checks stop offering it.
 */
package cn.dradanor.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Updater {
	private static Context context;
	private static UpdateService updateService;
	private static PackageManager packageManager;
	private static String packageName;
	private static String server;
	private static String channel;
	private static Handler updateHandler;

	public Updater(Context context, String server, String channel, Handler updateHandler) {
		Updater.context = context;
		Updater.updateService = new UpdateService(context);
		packageManager = context.getPackageManager();
		packageName = context.getPackageName();
		Updater.server = server;
		Updater.channel = channel;
		Updater.updateHandler = updateHandler;
	}

	public boolean checkUpdate(final Boolean manual) {
		new Thread() {
			@Override
			public void run() {
				Update update = getUpdate();
				String current = update.getVersion();
				// Automatic checks compare the server's name with the forgotten version, and
				// manual ones compare it with the installed versionName. Example: installed 1.0,
				// server 1.1, 1.1 forgotten. An automatic check sees 1.1 equal to 1.1 and sends
				// nothing, while a manual one compares with 1.0 and sends what 0.
				if (manual || current == null || current.equals("")) {
					current = getCurrentVersion();
				}
				Version version = getLatestVersion();
				Message msg;
				Bundle data = new Bundle();
				data.putBoolean("manual", manual);
				data.putSerializable("version", version);
				// what 1 is sent when the server gave no usable version. what 0 is sent for any
				// differing name, not only a higher one. what 4 is sent only for a manual check
				// that finds the same name.
				if (version == null || version.getName() == null || version.getName().equals("")) {
					msg = new Message();
					msg.what = 1;
					msg.setData(data);
					updateHandler.sendMessage(msg);
				} else if (!version.getName().equals(current)) {
					msg = new Message();
					msg.what = 0;
					msg.setData(data);
					updateHandler.sendMessage(msg);
				} else if (manual) {
					msg = new Message();
					msg.what = 4;
					msg.setData(data);
					updateHandler.sendMessage(msg);
				}
			}
		}.start();
		// Always true, even before the thread has run.
		return true;
	}

	public void update(final Version version, final ProgressDialog progressDialog) {
		// Clears any forgotten version on the calling thread before the download starts.
		updateService.deleteAll();
		new Thread() {
			@Override
			public void run() {
				try {
					File file = Downloader.download(version.getPath(), progressDialog);
					install(file);
					progressDialog.dismiss(); // 结束掉进度条对话框
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = 2;
					updateHandler.sendMessage(msg);
					progressDialog.dismiss(); // 结束掉进度条对话框
				}
			}
		}.start();
	}

	public void forget(Version version) {
		updateService.deleteAll();
		Update update = new Update();
		update.setVersion(version.getName());
		update.setIsChecked(true);
		updateService.save(update);
	}

	private Update getUpdate() {
		// Only the first of up to 100 rows is used; forget leaves at most one row.
		return updateService.getCursorScrollData(0, 100);
	}

	private String getCurrentVersion() {
		String current = null;
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			if (packageInfo != null) {
				current = packageInfo.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return current;
	}

	private Version getLatestVersion() {
		Version version = null;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 1000);
		HttpConnectionParams.setSoTimeout(httpParameters, 1000);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		// server is joined with no separator, so it must end where "version" can follow. The reply
		// must be JSON with a boolean success and a version object holding name, description and
		// path. A missing key, a non-200 status or either 1-second timeout returns null.
		String url = server + "version?id=" + packageName + "&cid=" + channel;
		try {
			HttpGet request = new HttpGet(url);
			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String content = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(content);
				boolean success = json.getBoolean("success");
				if (success) {
					version = new Version();
					JSONObject version_content = json.getJSONObject("version");
					version.setName(version_content.getString("name"));
					version.setDescription(version_content.getString("description"));
					version.setPath(version_content.getString("path"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	private void install(File file) {
		Intent intent = new Intent();
		try {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			context.startActivity(intent);
		} catch (Exception e) {
			// what 3 is sent when no activity could be started for the package file.
			Message msg = new Message();
			msg.what = 3;
			updateHandler.sendMessage(msg);
		}
	}
}
