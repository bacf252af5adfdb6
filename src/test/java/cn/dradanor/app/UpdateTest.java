package cn.dradanor.app;

import static cn.dradanor.app.MainActivityTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import cn.dradanor.bagua.R;
import cn.dradanor.update.Downloader;
import cn.dradanor.update.Update;
import cn.dradanor.update.UpdateService;
import cn.dradanor.update.Updater;
import cn.dradanor.update.Version;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The update jobs, against the update server stand-in at the address that config.xml names. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	private static Process server;
	private static File releases;
	private MainActivity activity;
	private WebView webView;
	private JavaScriptInterface bridge;

	@BeforeClass
	public static void startServer() throws Exception {
		releases = Files.createTempDirectory("releases").toFile();
		String config = new String(Files.readAllBytes(Paths.get("src/main/assets/config.xml")), StandardCharsets.UTF_8);
		int port = new URL(config.replaceAll("(?s).*<server>(.*)</server>.*", "$1")).getPort();
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
				String.valueOf(port), releases.getPath()).inheritIO().start();
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket socket = new Socket("localhost", port)) {
				return;
			} catch (IOException e) {
				assertTrue("update server did not start", System.currentTimeMillis() < end && server.isAlive());
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServer() throws InterruptedException {
		server.destroy();
		server.waitFor();
	}

	@Before
	public void noReleases() {
		File[] files = new File(releases, "cn.dradanor.bagua").listFiles();
		for (File file : files == null ? new File[0] : files) {
			file.delete();
		}
	}

	private void release(String name, String notes, byte[] apk) throws IOException {
		File dir = new File(releases, "cn.dradanor.bagua");
		dir.mkdirs();
		Files.write(new File(dir, name + ".apk").toPath(), apk);
		Files.write(new File(dir, name + ".txt").toPath(), notes.getBytes(StandardCharsets.UTF_8));
	}

	private void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = (WebView) activity.findViewById(R.id.webView);
		bridge = (JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Interface");
	}

	private boolean pageToldNoUpdate() {
		return String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("popupDialog(message.noUpdate)");
	}

	private static AlertDialog awaitDialog(AlertDialog previous) {
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Gives a check that should stay silent the time to answer. */
	private static void settle() throws InterruptedException {
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void automaticCheckOffersOnlyANewerRelease() throws Exception {
		start();
		await(this::pageToldNoUpdate);

		release("1.0", "", new byte[1]);
		start();
		settle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(pageToldNoUpdate());

		release("2.0", "新功能", new byte[1]);
		start();
		AlertDialog dialog = awaitDialog(null);
		assertEquals("检测到新版本，是否立即升级？", shadowOf(dialog).getTitle());
		assertEquals("新功能", shadowOf(dialog).getMessage());
		assertEquals("立即升级", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("不再提示", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
	}

	@Test
	public void manualCheckOffersANewerReleaseOrTellsThePage() throws Exception {
		release("1.0", "", new byte[1]);
		start();
		bridge.checkUpdate();
		await(this::pageToldNoUpdate);

		release("2.0", "新功能", new byte[1]);
		bridge.checkUpdate();
		AlertDialog dialog = awaitDialog(null);
		assertEquals("新功能", shadowOf(dialog).getMessage());
		assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
	}

	@Test
	public void upgradeDownloadsTheReleaseAndInstallsIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		byte[] apk = new byte[3000];
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) i;
		}
		release("2.0", "", apk);
		start();
		awaitDialog(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("正在升级", shadowOf(progress).getMessage());

		Intent[] install = new Intent[1];
		await(() -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertArrayEquals(apk, Files.readAllBytes(Paths.get(install[0].getData().getPath())));
		assertEquals(2, progress.getMax());
		assertEquals(2, progress.getProgress());
		await(() -> !progress.isShowing());
	}

	@Test
	public void aFailedDownloadIsReportedAndNothingIsInstalled() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
		await(this::pageToldNoUpdate);
		ProgressDialog progress = new ProgressDialog(activity);
		try {
			Downloader.download("2.0.apk", progress);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof MalformedURLException);
		}

		try (ServerSocket peer = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket socket = peer.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					while (!request.readLine().isEmpty()) {
					}
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n"
							.getBytes(StandardCharsets.US_ASCII));
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}).start();
			List<Integer> messages = new ArrayList<>();
			Handler handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					messages.add(msg.what);
				}
			};
			Version version = new Version();
			version.setPath("http://localhost:" + peer.getLocalPort() + "/2.0.apk");
			new Updater(activity, "", "", handler).update(version, progress);
			await(() -> !messages.isEmpty());
			assertEquals(Arrays.asList(2), messages);
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
	}

	@Test
	public void dontRemindKeepsTheVersionSilentUntilANewerOne() throws Exception {
		release("2.0", "二", new byte[1]);
		start();
		AlertDialog offered = awaitDialog(null);
		offered.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Update kept = new UpdateService(activity).getCursorScrollData(0, 100);
		assertEquals("2.0", kept.getVersion());
		assertTrue(kept.getIsChecked());

		start();
		settle();
		assertSame(offered, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(pageToldNoUpdate());

		bridge.checkUpdate();
		AlertDialog manual = awaitDialog(offered);
		assertEquals("二", shadowOf(manual).getMessage());

		release("3.0", "三", new byte[1]);
		start();
		AlertDialog newer = awaitDialog(manual);
		assertEquals("三", shadowOf(newer).getMessage());
		assertEquals("不再提示", newer.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
	}

	@Test
	public void updateRecordsAreSavedReadUpdatedAndDeleted() {
		UpdateService service = new UpdateService(RuntimeEnvironment.getApplication());
		assertNull(service.getCursorScrollData(0, 100).getVersion());
		Update first = new Update();
		first.setVersion("2.0");
		first.setIsChecked(true);
		service.save(first);
		Update read = service.getCursorScrollData(0, 100);
		assertEquals("2.0", read.getVersion());
		assertTrue(read.getIsChecked());

		read.setVersion("3.0");
		read.setIsChecked(false);
		service.update(read);
		Update second = new Update();
		second.setVersion("4.0");
		service.save(second);
		assertEquals(2, service.getCount());
		Update updated = service.getCursorScrollData(0, 1);
		assertEquals("3.0", updated.getVersion());
		assertFalse(updated.getIsChecked());
		assertEquals("4.0", service.getCursorScrollData(1, 1).getVersion());

		service.delete(updated);
		assertEquals(1, service.getCount());
		assertEquals("4.0", service.getCursorScrollData(0, 100).getVersion());
		service.deleteAll();
		assertEquals(0, service.getCount());
	}
}
