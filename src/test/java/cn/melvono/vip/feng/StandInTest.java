package cn.melvono.vip.feng;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import cn.melvono.vip.feng.utils.KeyManager;
import cn.melvono.vip.feng.utils.ScoreManager;

import devserver.StandInServer;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Starts the stand-in server from stubs/ and points the SDK's settings at it; resets the SDK's singletons. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

	protected StandInServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new StandInServer(0, new File("stubs/devserver/data"));
		System.setProperty("dev.server", server.root());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowTelephony().setDeviceId("490154203237518");
		Field key = KeyManager.class.getDeclaredField("instance");
		key.setAccessible(true);
		key.set(null, null);
		ScoreManager.instance = null;
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("dev.server");
	}

	protected ShadowTelephonyManager shadowTelephony() {
		return shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
	}

	/** Runs what background threads posted to the main thread until the condition holds. */
	protected static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
