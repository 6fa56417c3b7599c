/*
 * Drives the download path on Robolectric against StandInServer: SoftDownloader.startCheck for a
 * tapped app, DownService.down for beans, the DownPositionDB store, the URL filter and the thread
 * split. Callbacks reach the shared events list through dynamic proxies. idleUntil and
 * awaitStartedActivity drain the main looper until background threads have posted their results.
 * Tests then check notifications by id, the install intent, the saved bytes and the exact order of
 * callbacks.
 */
package cn.melvono.vip.feng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.melvono.vip.feng.model.DevSoftModel;
import cn.melvono.vip.feng.ui.DevInstance;
import cn.melvono.vip.feng.utils.AppConstants;
import cn.melvono.vip.feng.utils.NetUtil;
import cn.melvono.vip.feng.utils.SoftDownloader;

import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.bean.DownLoaderBean;
import com.welrerio.ge.db.DownPositionDB;
import com.welrerio.ge.listener.DownLoadListener;
import com.welrerio.ge.listener.DownStateListener;

import devserver.StandInServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends StandInTest {

	/**
	 * Notifications are looked up by id. In these tests the id is the did from the score check, or
	 * the soft id when the check is skipped.
	 */
	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * softPack "com.example.<id>" is the key later found in AppConstants.installingSoftMap; for
	 * example, model(4, ...) is marked as "com.example.4". The link uses the server's /files/
	 * route.
	 */
	private DevSoftModel model(int id, String name, String file) {
		DevSoftModel model = new DevSoftModel();
		model.setSoftID(id);
		model.setSoftName(name);
		model.setSoftComm(name + " recommended");
		model.setSoftPack("com.example." + id);
		model.setSoftDown(server.root() + "files/" + file);
		return model;
	}

	/**
	 * Synchronized because proxies add entries from download threads while idleUntil reads the
	 * list on the test thread.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	/** Records the service's and DownTask's callbacks as "name:bean id[:type]". */
	private <T> T recorder(Class<T> type) {
		// A DownLoaderBean argument counts as its DownBean when it holds one. Progress and md5
		// calls are left out so tests can compare the whole list exactly. For example, refusing
		// bean "1" with last argument 1 records "onDownRefused:1:1".
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			String event = method.getName();
			for (Object arg : args) {
				if (arg instanceof DownLoaderBean && ((DownLoaderBean) arg).getDownBean() != null) {
					arg = ((DownLoaderBean) arg).getDownBean();
				}
				event += arg instanceof DownBean ? ":" + ((DownBean) arg).getId() : "";
			}
			if (method.getName().matches("onDownQueueChange|onDownRefused")) {
				event += ":" + args[args.length - 1];
			}
			if (!method.getName().matches("onDownProgressChange|onVerifyMd5")) {
				events.add(event);
			}
			return null;
		}));
	}

	/**
	 * Saved as <files dir>/down/t<id>.apk, so bean("5", ...) ends in down/t5.apk, the file the
	 * thread-split test reads back.
	 */
	private DownBean bean(String id, String file) {
		DownBean bean = new DownBean();
		bean.setId(id);
		bean.setDataType("1");
		bean.setTitle("t" + id);
		bean.setPostfix(".apk");
		bean.setSavePath(app.getFilesDir() + "/down/");
		bean.setSaveFileName("t" + id + ".apk");
		bean.setLink(server.root() + "files/" + file);
		return bean;
	}

	@After
	public void resetStyle() {
		// DEV_DOWN_STYLE is static, so a value set by one test would otherwise change the
		// notifications of later tests.
		DevInstance.DEV_DOWN_STYLE = 0;
	}

	@Test
	public void aTappedAppIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
		DevInstance.DEV_DOWN_STYLE = 1;
		new SoftDownloader(app, model(1, "Demo One", "demo1.apk")).startCheck();
		// Id 101 is the did the score check answers for app 1, not its soft id.
		idleUntil(() -> notifications().getNotification(101) != null);
		Notification shown = notifications().getNotification(101);
		// Inflating the RemoteViews gives real views, which are looked up by resource name through
		// NetUtil.getResourceId.
		View layout = shown.contentView.apply(app, null);
		assertTrue(((TextView) layout.findViewById(NetUtil.getResourceId(app, "id", "genotidownTitle"))).getText()
				.toString().startsWith("Demo One "));
		assertEquals(100, ((ProgressBar) layout.findViewById(NetUtil.getResourceId(app, "id", "genotidownProgress"))).getMax());

		Intent install = awaitStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File saved = new File(install.getData().getPath());
		// The file is named did + "_" + soft name + ".apk".
		assertEquals("101_Demo One.apk", saved.getName());
		assertArrayEquals(Files.readAllBytes(new File("stubs/devserver/data/demo1.apk").toPath()), Files.readAllBytes(saved.toPath()));
		// After the hand-off the notification is gone, and no resume positions remain for did 101,
		// type "1".
		assertNull(notifications().getNotification(101));
		assertFalse(downService.downPositionDB.isExist("101", "1"));
	}

	@Test
	public void theScoreCheckIsSkippedForSignedAppsAndARefusalStillDownloads() throws Exception {
		// signType 1: no server check, so the app keeps its own id (the check would answer did 102)
		DevSoftModel signed = model(2, "Demo Two", "demo2.apk");
		signed.setSignType(1);
		new SoftDownloader(app, signed).startCheck();
		idleUntil(() -> notifications().getNotification(2) != null);
		// Style 0 gives the standard notification, titled with the app name.
		assertEquals("Demo Two", shadowOf(notifications().getNotification(2)).getContentTitle());
		assertEquals("2_Demo Two.apk", new File(awaitStartedActivity().getData().getPath()).getName());
		assertNull(ShadowToast.getTextOfLatestToast());

		// the server refuses the score for an app it does not offer: its message shows, the download goes on
		DevSoftModel unknown = model(9, "Demo Nine", "demo1.apk");
		new SoftDownloader(app, unknown).startCheck();
		assertEquals("9_Demo Nine.apk", new File(awaitStartedActivity().getData().getPath()).getName());
		assertEquals("app 9 is not offered", ShadowToast.getTextOfLatestToast());
		assertFalse(unknown.isCanGetScore());
	}

	@Test
	public void theSameItemIsRefusedAndAQueuedItemStartsWhenTheSpaceFrees() throws Exception {
		downService.setOnDownListener(recorder(DownLoadListener.class));
		downService.down(bean("1", "demo1.apk"));
		downService.down(bean("1", "demo1.apk"));
		downService.down(bean("2", "demo2.apk"));
		downService.down(bean("2", "demo2.apk"));
		// Bean 1 starts before its duplicate is refused. Bean 2 is queued and its duplicate
		// refused, but it starts only after onDownFinish:1.
		idleUntil(() -> events.contains("onDownFinish:2"));
		assertEquals(Arrays.asList("onDownQueueChange:1:1", "onDownQueueChange:1:2", "onDownStart:1",
				"onDownRefused:1:1", "onDownQueueChange:2:1", "onDownRefused:2:2", "onDownFinish:1",
				"onDownQueueChange:2:2", "onDownStart:2", "onDownFinish:2"), events);
	}

	@Test
	public void aStoppedDownloadContinuesFromTheSavedPositionsAndAnMd5MismatchIsAnError() throws Exception {
		downService.ds_listener = recorder(DownStateListener.class);
		byte[] apk = Files.readAllBytes(new File("stubs/devserver/data/demo1.apk").toPath());
		int half = apk.length / 2;
		File saved = new File(Environment.getExternalStorageDirectory(), "download/1_Demo One.apk");
		saved.getParentFile().mkdirs();
		DevSoftModel model = model(1, "Demo One", "demo1.apk");
		model.setSignType(1);

		// a byte before the saved position differs from the server's: it is kept, so the md5 check fails
		byte[] part = Arrays.copyOf(apk, half);
		part[0] ^= 1;
		Files.write(saved.toPath(), part);
		// Stores position half for item "1", type "1", thread 0, so the download resumes there
		// rather than at 0.
		downService.downPositionDB.resetThreadData(half, "1", "1", 0, null);
		new SoftDownloader(app, model).startCheck();
		// Also waits for the installing mark and all notifications to clear, so the second run
		// starts from a clean state.
		idleUntil(() -> events.contains("onDownFinish:1") && !AppConstants.installingSoftMap.containsKey("com.example.1")
				&& notifications().getAllNotifications().isEmpty());
		// A resumed file gets no first-download event. After the md5 mismatch there is no verify
		// success and no install intent.
		assertFalse(events.contains("onAppDownFirst:1"));
		assertFalse(events.contains("onDownFinishVerifySuccess:1"));
		assertNull(shadowOf(app).getNextStartedActivity());
		byte[] resumed = Files.readAllBytes(saved.toPath());
		// The flipped byte survives, so bytes before the saved position are not fetched again. For
		// a 1001-byte file, the refetched part would be bytes 500 to 1000.
		assertEquals(part[0], resumed[0]);
		assertArrayEquals(Arrays.copyOfRange(apk, half, apk.length), Arrays.copyOfRange(resumed, half, resumed.length));

		// the same with the right first half: the file ends equal to the server's and goes to the installer
		Files.write(saved.toPath(), Arrays.copyOf(apk, half));
		// Stored again so this run also starts at half, whatever the first run left in the store.
		downService.downPositionDB.resetThreadData(half, "1", "1", 0, null);
		new SoftDownloader(app, model).startCheck();
		assertEquals(saved.getPath(), awaitStartedActivity().getData().getPath());
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void aMissingFileOrAnAddressThatIsNoApkEndsInAnError() throws Exception {
		downService.ds_listener = recorder(DownStateListener.class);
		String[] files = { "missing.apk", "icon.png" };
		for (int i = 0; i < files.length; i++) {
			DevSoftModel model = model(i + 3, "Broken", files[i]);
			model.setSignType(1);
			new SoftDownloader(app, model).startCheck();
			String pack = model.getSoftPack();
			String error = "onRequestContinueDownError:" + model.getSoftID();
			// Each app is done once its error has been recorded five times and its installing mark
			// and notification are gone; only then does the next app start.
			idleUntil(() -> Collections.frequency(events, error) == 5
					&& !AppConstants.installingSoftMap.containsKey(pack) && notifications().getAllNotifications().isEmpty());
		}
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void tapsInARowKeepEachNotificationAndInstallingMarkWithItsOwnApp() throws Exception {
		// the service is bound, and the last tap's listener gets every app's events
		DevInstance.downService = downService;
		DevSoftModel[] taps = { model(3, "Broken", "missing.apk"), model(4, "Demo One", "demo1.apk"),
				model(5, "Demo Two", "demo2.apk") };
		for (DevSoftModel tap : taps) {
			tap.setSignType(1);
			new SoftDownloader(app, tap).startCheck();
			// Waits up to 500 x 10 ms = 5 s for the tapped app's installing mark before the next
			// tap, so the three downloads overlap in a fixed order.
			for (int i = 0; i < 500 && !AppConstants.installingSoftMap.containsKey(tap.getSoftPack()); i++) {
				Thread.sleep(10);
			}
		}
		Thread.sleep(100);
		// Notification 4 must still show its downloading text and its own title, not those of the
		// app tapped after it.
		idleUntil(() -> notifications().getNotification(4) != null
				&& shadowOf(notifications().getNotification(4)).getContentText().toString().startsWith("正在下载"));
		assertEquals("Demo One", shadowOf(notifications().getNotification(4)).getContentTitle());
		awaitStartedActivity();
		awaitStartedActivity();
		// The failed app 3 has lost its installing mark, while apps 4 and 5 keep theirs after the
		// hand-off.
		assertEquals(new HashSet<>(Arrays.asList("com.example.4", "com.example.5")), AppConstants.installingSoftMap.keySet());
	}

	@Test
	public void withoutAServerMd5OnlyAValidApkPasses() throws Exception {
		// the stand-in knows the md5 of offered files only; these two are served but not offered
		File data = Files.createTempDirectory("data").toFile();
		byte[] apk = Files.readAllBytes(new File("stubs/devserver/data/demo1.apk").toPath());
		Files.write(new File(data, "plain.apk").toPath(), apk);
		// The same apk without its last 30 bytes.
		Files.write(new File(data, "broken.apk").toPath(), Arrays.copyOf(apk, apk.length - 30));
		// An empty apps.txt offers nothing, so md5.php answers status 0 for both files.
		Files.write(new File(data, "apps.txt").toPath(), new byte[0]);
		server.stop();
		// Restarted on the same static port, because the SDK's md5 root stays fixed for the whole
		// run.
		server = new StandInServer(port, data);
		downService.setOnDownListener(recorder(DownLoadListener.class));
		downService.down(bean("6", "plain.apk"));
		downService.down(bean("7", "broken.apk"));
		// With no md5 to compare, the intact apk finishes and the truncated one ends in
		// onDownError.
		idleUntil(() -> events.contains("onDownFinish:6") && events.contains("onDownError:7"));
	}

	@Test
	public void thePositionStoreKeepsEachThreadsPositionPerItem() {
		DownPositionDB store = downService.downPositionDB;
		assertFalse(store.isExist("7", "1"));
		store.resetThreadData(100, "7", "1", 0, null);
		store.resetThreadData(300, "7", "1", 2, null);
		// Overwrites thread 0's 100 with 150 instead of adding a row.
		store.resetThreadData(150, "7", "1", 0, null);
		store.resetThreadData(999, "7", "2", 0, null);
		store.updateThreadState(2, "7", "1");
		// There is one slot per thread index, and unset slots read 0; thread 2 keeps 300 through
		// its state change.
		assertArrayEquals(new long[] { 150, 0, 300, 0, 0 }, store.getDownloadPositionById("7", "1"));
		// Clears type "1" only; type "2" still holds 999.
		store.resetData("7", "1");
		assertFalse(store.isExist("7", "1"));
		assertArrayEquals(new long[] { 999, 0, 0, 0, 0 }, store.getDownloadPositionById("7", "2"));
	}

	@Test
	public void onlyAddressesOfDownloadFilesPassTheFilter() {
		// Addresses ending in .apk or .mpk pass, whether relative or absolute; a page and an image
		// do not.
		assertTrue(downService.downUrlFilter("/files/demo1.apk"));
		assertTrue(downService.downUrlFilter("http://127.0.0.1/files/game.mpk"));
		assertFalse(downService.downUrlFilter("/404.html"));
		assertFalse(downService.downUrlFilter("/files/icon.png"));
	}

	@Test
	public void aServerThatTakesRangesGetsThreeThreadsForAFileOfSomeMegabytes() throws Exception {
		File data = Files.createTempDirectory("data").toFile();
		byte[] big = new byte[2_500_000];
		// Seed 7 gives the same 2,500,000 bytes on every run.
		new Random(7).nextBytes(big);
		Files.write(new File(data, "big.apk").toPath(), big);
		// Offers big.apk as app 5 with did 105, so md5.php can answer its md5.
		Files.write(new File(data, "apps.txt").toPath(), "5|105|Big|com.example.big|1|2.4|1|big.apk|i|a|b|r|c".getBytes());
		server.stop();
		server = new StandInServer(port, data);
		downService.setOnDownListener(recorder(DownLoadListener.class));
		// the md5 is fetched beside the download: load the HTTP client's classes first, as an app in use has
		new NetUtil().postWithParams(app, server.root(), null, null);
		DownBean bean = bean("5", "big.apk");
		// DownTask splits the file only on its mirror routes; an address that starts like an egg mirror is one
		bean.setLink(bean.getLink().replace("http://", "http://apkegg@"));
		downService.down(bean);
		idleUntil(() -> events.contains("onDownFinish:5"));
		// DownService logs the thread count it chose; three are expected here.
		assertTrue(ShadowLog.getLogsForTag("DownService").stream().anyMatch(log -> log.msg.startsWith("本次任务为：3 线程")));
		// The three ranges must join into exactly the original bytes.
		assertArrayEquals(big, Files.readAllBytes(new File(app.getFilesDir(), "down/t5.apk").toPath()));
	}
}
