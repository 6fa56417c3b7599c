/*
 * Runs DevOnlyInfo and DevMoreInfo with execute() against StandInServer's app list and inspects
 * the AlertDialog each one builds. A DevInfoListener registered before each test collects what the
 * screens push, so a test can check the models as well as the views. Taps on the download button
 * or a list row are followed through to the install intent. A scripted HttpServer feeds bad
 * replies, and none of them may show a dialog or reach the listener.
 */
package cn.melvono.vip.feng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.melvono.vip.feng.model.DevSoftModel;
import cn.melvono.vip.feng.ui.DevInstance;
import cn.melvono.vip.feng.ui.DevListenerManager;
import cn.melvono.vip.feng.ui.info.DevMoreInfo;
import cn.melvono.vip.feng.ui.info.DevOnlyInfo;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class InfoScreensTest extends StandInTest {

	private Activity activity;
	private final List<Object> pushed = new ArrayList<>();

	@Before
	public void setUpHost() {
		// A bare activity set up by Robolectric that hosts the dialogs.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// StandInTest replaces DevInstance.listenerManager before each test, so this listener sees
		// only the current test's pushes.
		DevInstance.listenerManager.addListener(new DevListenerManager.DevInfoListener() {
			public void onSingleInfo(DevSoftModel model) {
				pushed.add(model);
			}

			public void onDumutipleInfo(List models) {
				pushed.add(models);
			}
		});
	}

	/**
	 * Walks the tree depth-first in child order, so the indexes in the found list follow the
	 * layout's order.
	 */
	private static void collect(View view, Class<?> type, List<View> found) {
		if (type.isInstance(view)) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}

	/**
	 * Matches the whole text exactly. A miss throws, so a bare call is itself an assertion.
	 */
	private static TextView textView(View root, String text) {
		List<View> views = new ArrayList<>();
		collect(root, TextView.class, views);
		for (View view : views) {
			if (((TextView) view).getText().toString().equals(text)) {
				return (TextView) view;
			}
		}
		throw new AssertionError("no text " + text);
	}

	@Test
	public void theSingleAppDialogShowsTheFirstAppAndItsButtonDownloadsIt() throws Exception {
		DevOnlyInfo info = new DevOnlyInfo(activity);
		info.useNormalScreen(true);
		info.execute();
		// get() waits for the task; true here comes with a pushed model and a dialog, and the
		// bad-reply test expects false.
		assertTrue(info.get());
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		// The first offered app is pushed as a single DevSoftModel.
		DevSoftModel model = (DevSoftModel) pushed.get(0);
		assertEquals("com.example.demo1", model.getSoftPack());
		View root = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		// The dialog shows the title joined with the version, the size with an M suffix, and the
		// content text.
		textView(root, "Demo One V1.1");
		textView(root, "0.01M");
		textView(root, "The first app the stand-in offers.");
		assertNotNull(root.findViewById(50503).getBackground());
		assertNotNull(((View) root.findViewById(50503).getParent()).getBackground());
		List<View> images = new ArrayList<>();
		// Images under the grandparent of view 50503, counted in tree order.
		collect((View) root.findViewById(50503).getParent().getParent(), ImageView.class, images);
		// imgtype 1: the two screenshots side by side, the stacked pair stays hidden
		assertEquals(View.VISIBLE, images.get(1).getVisibility());
		assertNotNull(images.get(1).getBackground());
		assertEquals(View.VISIBLE, images.get(2).getVisibility());
		assertEquals(View.GONE, images.get(3).getVisibility());

		TextView recommend = textView(root, "A small demo app");
		// A long click on the recommendation copies its text to the clipboard.
		recommend.performLongClick();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("A small demo app", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		Button download = (Button) root.findViewById(50502);
		assertEquals("免费下载", download.getText().toString());
		assertTrue(download.getBackground() instanceof StateListDrawable);
		download.performClick();
		Intent install = awaitStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The file name holds did 101, so this path runs the score check first.
		assertTrue(install.getData().getPath().endsWith("/download/101_Demo One.apk"));
	}

	@Test
	public void theMoreAppsListShowsARowEachAndARowTapDownloadsItsApp() throws Exception {
		// With n = 5, the two offered apps come back as one pushed list.
		DevMoreInfo more = new DevMoreInfo(activity, 5);
		more.useNormalScreen(true);
		more.execute();
		assertTrue(more.get());
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		List models = (List) pushed.get(0);
		assertEquals(2, models.size());
		// The icon is already loaded when the list is pushed.
		assertNotNull(((DevSoftModel) models.get(0)).getSoftIcon());
		List<View> lists = new ArrayList<>();
		collect(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class, lists);
		ListView list = (ListView) lists.get(0);
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is built straight from the adapter, without a layout pass.
		ViewGroup row = (ViewGroup) list.getAdapter().getView(1, null, list);
		textView(row, "Demo Two");
		textView(row, "Another demo app");
		View item = row.getChildAt(0);
		// The row's first child carries the state-based background and handles the click.
		assertTrue(item.getBackground() instanceof StateListDrawable);

		item.performClick();
		Intent install = awaitStartedActivity();
		assertTrue(install.getData().getPath().endsWith("/download/2_Demo Two.apk"));
	}

	@Test
	public void badRepliesShowNothingAndTellNoListener() throws Exception {
		// a server that answers each request with the next of these replies
		String[] replies = { "Null", " ", "{\"status\":0}", "{\"status\":1,\"data\":{\"1\":{\"appid\":1,\"title\":\"t\"}}}" };
		// A one-element array so the handler lambda can advance it.
		int[] next = { 0 };
		HttpServer reply = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		reply.createContext("/", exchange -> {
			// Each reply serves two requests, one per screen in each loop pass; for example,
			// request 3 gives 3 / 2 = 1, the blank reply.
			byte[] body = replies[next[0]++ / 2].getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		reply.start();
		// Points the SDK at this server for the loop; the setting is restored below.
		System.setProperty("dev.server", "http://127.0.0.1:" + reply.getAddress().getPort() + "/");
		try {
			for (int i = 0; i < replies.length; i++) {
				DevOnlyInfo only = new DevOnlyInfo(activity);
				only.useNormalScreen(true);
				// The reply text is the assertion message, naming the reply that loaded.
				assertFalse(replies[i], only.execute().get());
				DevMoreInfo more = new DevMoreInfo(activity, 5);
				more.useNormalScreen(true);
				assertFalse(replies[i], more.execute().get());
			}
		} finally {
			// Stopped in finally so a failed assertion does not leave the port bound.
			reply.stop(0);
		}
		System.setProperty("dev.server", server.root());
		// n <= 0 reads no entry of the stand-in's list
		DevMoreInfo none = new DevMoreInfo(activity, 0);
		none.useNormalScreen(true);
		none.execute().get();
		// Drains the main looper so that a dialog posted late would still appear.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Neither the bad replies nor n = 0 pushed anything to the listener.
		assertTrue(pushed.isEmpty());
	}
}
