package cn.melvono.vip.feng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import cn.melvono.vip.feng.utils.KeyManager;
import cn.melvono.vip.feng.utils.NetUtil;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;

public class KeyManagerTest extends StandInTest {

	private final File keyFile = new File(Environment.getExternalStorageDirectory(), "system/android/data/mobile7/ini.dat");

	private String prefsKey() {
		return app.getSharedPreferences("spname", 0).getString("sharedonlyma", "");
	}

	private KeyManager newKeyManager() throws Exception {
		Field instance = KeyManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return KeyManager.getInstance(app, "");
	}

	@Test
	public void syncKeyRegistersTheDeviceAndEveryPostSendsTheToken() {
		KeyManager keys = KeyManager.getInstance(app, "");
		keys.syncKey();
		String token = keys.getKey();
		assertEquals(32, token.length());
		assertEquals(token, prefsKey());
		assertTrue(keyFile.isFile());

		// the stand-in gives each token an app's score once: the second check by the same token is refused
		String check = server.root() + "appid=1&";
		assertTrue(new NetUtil().postWithParams(app, check, null, null).contains("\"did\":101"));
		assertTrue(new NetUtil().postWithParams(app, check, null, null).contains("\"status\":0"));
		keys.setKey("another");
		assertTrue(new NetUtil().postWithParams(app, check, null, null).contains("\"did\":101"));
	}

	@Test
	public void theKeyComesBackFromTheSdCardAndThePreferencesWinWhenTheyDiffer() throws Exception {
		// the key's folder is missing but its parent is there (as another app may have made it)
		keyFile.getParentFile().getParentFile().mkdirs();
		KeyManager.getInstance(app, "").syncKey();
		String token = prefsKey();
		server.stop();

		// app data wiped: the SD-card copy is read back, no request needed
		app.getSharedPreferences("spname", 0).edit().clear().commit();
		KeyManager keys = newKeyManager();
		keys.syncKey();
		assertEquals(token, keys.getKey());
		assertEquals(token, prefsKey());

		// the preferences differ from the SD card: they win and are written to the SD card
		app.getSharedPreferences("spname", 0).edit().putString("sharedonlyma", "fromprefs").commit();
		newKeyManager().syncKey();
		app.getSharedPreferences("spname", 0).edit().clear().commit();
		keys = newKeyManager();
		keys.syncKey();
		assertEquals("fromprefs", keys.getKey());
	}

	@Test
	public void aRefusedRegistrationLeavesNoKey() {
		shadowTelephony().setDeviceId(null);
		KeyManager keys = KeyManager.getInstance(app, "");
		keys.syncKey();
		assertEquals("", keys.getKey());
		assertEquals("", prefsKey());
		assertFalse(keyFile.exists());
	}
}
