/*
 * Stores the bound download service in the shared DevInstance.downService and then starts the
 * pending download of the SoftDownloader that bound it. A disconnect clears the field, so the next
 * ensureService binds again.
 */
package cn.melvono.vip.feng.utils;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.melvono.vip.feng.ui.DevInstance;

import com.welrerio.ge.service.DownService.DownServiceBinder;

class DownServiceConnection implements ServiceConnection {

	private final SoftDownloader owner;

	DownServiceConnection(SoftDownloader owner) {
		this.owner = owner;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		DevLog.logDebugTag("GENotifiDownLoader", "绑定下载服务失败");
		DevInstance.downService = null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		DevLog.logDebugTag("GENotifiDownLoader", "绑定下载服务成功");
		// The cast holds for the DownService binder that bindService asked for.
		DownServiceBinder downServiceBinder = (DownServiceBinder) binder;
		DevInstance.downService = downServiceBinder.getDownService();
		owner.startDownload();
	}

}
