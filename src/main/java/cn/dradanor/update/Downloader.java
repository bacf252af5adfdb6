/*
 * Downloads the file at a URL into the external storage root while updating a ProgressDialog in
 * kilobytes, and returns the saved File. It returns null, without connecting, when external
 * storage is not mounted. Network and file errors are rethrown as RuntimeException.
 */
package cn.dradanor.update;

import android.app.ProgressDialog;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Downloader {
	public static File download(String path, ProgressDialog progressDialog) {
		BufferedInputStream input = null;
		FileOutputStream output = null;
		File file = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				// 获取更新地址
				URL url = new URL(path);
				// 获取连接
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(1000);
				// 获取文件大小
				int length = connection.getContentLength();
				// The dialog counts in KB. A 2,560,000-byte file gives a max of 2500, and an
				// unknown length of -1 gives 0 by integer division.
				progressDialog.setMax(length / 1024);
				progressDialog.setProgressNumberFormat("%1dKB/%2dKB");
				// 获取输入流
				input = new BufferedInputStream(connection.getInputStream());
				// 获取文件名
				String fileName = path.substring(path.lastIndexOf('/') + 1);
				file = new File(Environment.getExternalStorageDirectory(), fileName);
				// 写入到文件（注意文件保存路径的后面一定要加上文件的名称）
				output = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int len;
				int total = 0;
				// 当前进度值
				int current;
				while ((len = input.read(buffer)) != -1) {
					output.write(buffer, 0, len);
					total += len;
					// Total is counted in whole KB, so progress moves up once every 1024 bytes
					// read.
					current = total / 1024;
					progressDialog.setProgress(current);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			} finally {
				try {
					if (input != null) {
						input.close();
					}
					if (output != null) {
						output.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	}

}
