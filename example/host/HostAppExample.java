/*
 * Drives a host activity under Robolectric from setup up to the install step, printing what the
 * SDK produces along the way. run() first fakes a mounted SD card and a device id. It also routes
 * bindService for DownService to a real service instance, then builds HostActivity. HostActivity's
 * onCreate registers a data listener and syncs the device token on a background AsyncTask before
 * opening both screens. waitFor pumps the main looper until two dialogs show, texts collects their
 * visible strings, the download button is clicked and the started activity is read as the install
 * intent; last, the score is raised by 30 and printed.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melvono.vip.feng.model.DevSoftModel;
import cn.melvono.vip.feng.ui.DevInstance;
import cn.melvono.vip.feng.ui.DevListenerManager;
import cn.melvono.vip.feng.ui.info.DevMoreInfo;
import cn.melvono.vip.feng.ui.info.DevOnlyInfo;
import cn.melvono.vip.feng.utils.KeyManager;
import cn.melvono.vip.feng.utils.ScoreManager;

import com.welrerio.ge.service.DownService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Example: a host app's part, run under Robolectric against the stand-in server (README, "Example").
 * Not a test: the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

	/** The host app's activity: sets the SDK up, syncs the device token, then opens both screens. */
	public static class HostActivity extends Activity {
		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			// Selects the custom-layout download notification, set before anything here can start
			// a download.
			DevInstance.DEV_DOWN_STYLE = 1;
			// Registered before the screens load, so data from both the single-app and the
			// more-apps screen reaches it; it only prints what it receives.
			DevInstance.listenerManager.addListener(new DevListenerManager.DevInfoListener() {
				public void onSingleInfo(DevSoftModel model) {
					System.out.println("listener, single app: " + model.getSoftName() + " " + model.getSoftPack());
				}

				public void onDumutipleInfo(List models) {
					System.out.println("listener, more apps: " + models.size());
				}
			});
			// The key sync runs off the main thread, and onPostExecute opens the screens only
			// after it returns, so neither screen is created before a token is read.
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... none) {
					KeyManager keys = KeyManager.getInstance(HostActivity.this, "");
					keys.syncKey();
					return keys.getKey();
				}

				@Override
				protected void onPostExecute(String token) {
					System.out.println("device token: " + token);
					DevOnlyInfo only = new DevOnlyInfo(HostActivity.this);
					only.useNormalScreen(true);
					only.execute();
					DevMoreInfo more = new DevMoreInfo(HostActivity.this, 5);
					more.useNormalScreen(true);
					more.execute();
				}
			}.execute();
		}
	}

	/**
	 * Depth-first walk that appends the text of each non-empty TextView under view in tree order;
	 * for a view that is not a ViewGroup the loop condition fails at once, which ends the
	 * recursion at leaves.
	 */
	private static void texts(View view, List<String> out) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/**
	 * Up to 600 rounds of idling the main looper and sleeping 50 ms, so it returns after about 30
	 * seconds even if done is still false; it does not fail on timeout.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the device: an SD card and a device id; the system: DownService's binder for the SDK's bindService
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The SDK reads the device id through TelephonyManager, so the shadow needs one set before
		// the activity starts.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("490154203237518");
		DownService service = Robolectric.buildService(DownService.class).create().get();
		// Makes bindService for DownService hand back this instance's binder, so the SDK's bind
		// connects to the service built just above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownService.class), service.onBind(null));

		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		// Idling inside waitFor is what lets onPostExecute and the dialogs' show calls run on the
		// main looper.
		waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
		View download = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			List<String> shown = new ArrayList<>();
			View root = dialog.getWindow().getDecorView();
			texts(root, shown);
			// Whichever dialog holds a view with this id supplies the download button; if none
			// does, download stays null and performClick below throws NullPointerException.
			if (root.findViewById(50502) != null) {
				download = root.findViewById(50502);
			}
			System.out.println("dialog shows: " + shown);
		}

		System.out.println("tap: 免费下载");
		download.performClick();
		// The click starts the activity asynchronously; peek leaves it queued so
		// getNextStartedActivity on the next line can take it.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		System.out.println("install intent: " + install.getAction() + " " + install.getData() + " " + install.getType());

		ScoreManager score = ScoreManager.getInstance(activity);
		score.addScore(activity, 30);
		System.out.println("score after adding 30: " + score.getScore(activity));
	}
}
