/*
 * Runnable posted to the main thread for each progress callback. It computes the completed
 * fraction and logs speed and sizes. It then redraws the download notification in either the
 * standard style (0) or the RemoteViews style (1), chosen by DevInstance.DEV_DOWN_STYLE.
 */
package cn.melvono.vip.feng.utils;

import android.app.PendingIntent;
import android.content.Intent;

import cn.melvono.vip.feng.ui.DevInstance;

import com.welrerio.ge.bean.DownBean;

class ProgressUpdateTask implements Runnable {

	final DownEventListener listener;

	private final DownBean bean;
	private final int progress;
	private final int total;
	private final int speed;

	ProgressUpdateTask ( DownEventListener listener, DownBean downBean, int progress, int total, int downSpeedPerSec) {
		this.listener   = listener;
		this.bean          = downBean;
		this.progress    = progress;
		this.total       = total;
		this.speed        = downSpeedPerSec;
	}

	@Override
	public void run() {
		SoftDownloader downloader = (SoftDownloader) bean.getTag();

		// Fraction from 0 to 1; e.g. 512000 of 2048000 bytes gives 0.25, shown as 25%.
		float completed = (float) progress / total;

		// Integer division: 150000 bytes per second prints "146KB/S".
		String downInfo  = speed / 1024 + "KB/S";

		String sizeInfo  = SoftDownloader.formatSize(progress) + "/" + SoftDownloader.formatSize(total);


		listener.owner.log(listener.owner.softModel.getSoftPack() + "\t" + completed + "\t" + downInfo + "\t" + sizeInfo + "\t" + bean.getId());

		// Takes the notification from the downloader tagged on the bean, which is the one
		// showNotification built; nothing is drawn while it is still null.
		listener.owner.notification = downloader.notification;

		if (null != (listener.owner.notification) && (DevInstance.DEV_DOWN_STYLE == 0)) {

			Intent intent  = new Intent();
			PendingIntent pendingIntent
			= PendingIntent.getActivity(listener.owner.context, 0, intent,
					PendingIntent.FLAG_IMMUTABLE);

			listener.owner.notification.setLatestEventInfo(listener.owner.context,
					downloader.softModel.getSoftName(),
					"正在下载，已完成" + (int) (completed * 100) + "%",
					pendingIntent);


			// The soft ID as notification ID replaces the one showNotification posted, and is the
			// ID that cancelNotification cancels.
			listener.owner.notificationManager.notify(downloader.softModel.getSoftID(),
					listener.owner.notification);
		} else if(null != (listener.owner.notification) && (DevInstance.DEV_DOWN_STYLE == 1)){
			listener.owner.notification.contentView.setTextViewText(
					NetUtil.getResourceId(
							listener.owner.context, "id", "genotidownTitle"),
							downloader.softModel.getSoftName() + " "
									+ (int) (completed * 100) + "%");
			// A determinate bar out of 100 replaces the indeterminate one set by showNotification.
			listener.owner.notification.contentView.setProgressBar(
					NetUtil.getResourceId(
							listener.owner.context, "id", "genotidownProgress"), 
							100, 
							(int) (completed * 100),
							false);

			listener.owner.notificationManager.notify(downloader.softModel.getSoftID(),
					listener.owner.notification);
		}
	}

}
