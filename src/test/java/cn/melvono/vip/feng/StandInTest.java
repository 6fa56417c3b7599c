package cn.melvono.vip.feng;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.melvono.vip.feng.ui.DevInstance;
import cn.melvono.vip.feng.ui.DevListenerManager;
import cn.melvono.vip.feng.utils.AppConstants;
import cn.melvono.vip.feng.utils.KeyManager;
import cn.melvono.vip.feng.utils.ScoreManager;

import com.welrerio.ge.service.DownService;

import devserver.StandInServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Starts the stand-in server from stubs/ and points the SDK's settings at it (one port for the run: the md5
 * root is a constant), does the host app's part (SD card, device id, the DownService binder) and resets the
 * SDK's shared state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

	protected static int port;
	protected StandInServer server;
	protected Application app;
	protected DownService downService;

	@Before
	public void startServer() throws Exception {
		if (port == 0) {
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
		}
		server = new StandInServer(port, new File("stubs/devserver/data"));
		System.setProperty("dev.server", server.root());
		System.setProperty("dev.search", "http://127.0.0.1:" + port);
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowTelephony().setDeviceId("490154203237518");
		downService = Robolectric.buildService(DownService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownService.class),
				downService.onBind(null));
		Field key = KeyManager.class.getDeclaredField("instance");
		key.setAccessible(true);
		key.set(null, null);
		ScoreManager.instance = null;
		DevInstance.downService = null;
		DevInstance.listenerManager = new DevListenerManager();
		AppConstants.installingSoftMap = null;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected ShadowTelephonyManager shadowTelephony() {
		return shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
	}

	/** Runs what background threads posted to the main thread until the condition holds (30 s at most). */
	protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** The next activity started (the install intent), waiting for the download to end. */
	protected Intent awaitStartedActivity() throws InterruptedException {
		idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}
}
