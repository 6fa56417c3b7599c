/*
 * Receives the download service's callbacks and turns them into logs, toasts, notification changes
 * and an install prompt. Progress records the bean ID in the shared downloadingIdList and hands a
 * ProgressUpdateTask to the owner's main-looper handler. Acceptance into the queue shows the
 * notification of the downloader tagged on the bean. A finish cancels that notification and opens
 * the installer, while an error removes the package from installingSoftMap so it can be requested
 * again.
 */
package cn.melvono.vip.feng.utils;

import android.widget.Toast;

import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.bean.DownLoaderBean;
import com.welrerio.ge.listener.DownLoadListener;

import java.io.File;
import java.util.Queue;

/**
 * DownLoadlistener的实现：回调
 */
class DownEventListener implements DownLoadListener {

	final SoftDownloader owner;

	DownEventListener(SoftDownloader owner) {
		this.owner = owner;
	}

	/**
	 * 当下载进度改变之后的回调函数
	 */
	@Override
	public void onDownProgressChange(DownBean downBean, int downSpeedPerSec, int progress, int total) {

		// 下载中的应用
		Integer downEdid = Integer.valueOf(downBean.getId());
		// Progress fires many times per download, so the check keeps each ID in the list once.
		if(!AppConstants.downloadingIdList.contains(downEdid)){
			AppConstants.downloadingIdList.add(downEdid);
		}
		// 在主线程中更新通知
		owner.handler.post (new ProgressUpdateTask (this, downBean, progress, total, downSpeedPerSec));	
	}

	@Override
	public void onDownFinish(final DownBean downBean) {
		owner.log(downBean.getTitle() + " 下载完成\n");

		owner.cancelNotification(downBean);

		// Rebuilt the same way enqueueDownload sets saveFileName, e.g. title "42_Chess" plus
		// ".apk", so it names the saved file in downloadDir.
		String fileName = downBean.getTitle() + downBean.getPostfix();
		owner.log("finish--" + fileName);
		File file = new File(owner.downloadDir, fileName);

		owner.installApk(file, downBean);
		
		owner.handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
			}
		}, 5 * 60 * 1000);
	}

	@Override
	public void onDownError(DownBean downBean, int errorType) {
		owner.log(downBean.getTitle() + " 下载失败，错误类型为: " + errorType + "\n");
		// The bean tag is the SoftDownloader set in enqueueDownload; its package is the key that
		// startDownload put in installingSoftMap.
		if(AppConstants.installingSoftMap.get(((SoftDownloader) downBean.getTag()).softModel.getSoftPack()) != null){
			AppConstants.installingSoftMap.remove(((SoftDownloader) downBean.getTag()).softModel.getSoftPack());
		}
		owner.cancelNotification(downBean);
	}

	@Override
	public void onDownVerificationEggs(DownLoaderBean downLoader) {

	}

	@Override
	public void onVerifyMd5(DownBean downBean) {
	}

	@Override
	public void onDownStart(Queue currentQueue, final DownLoaderBean singleQueue) {
		DownBean info = singleQueue.getDownBean(); // 获取该下载元素信息
		owner.log(singleQueue.getId() + " 号下载空间，"
				+ "下载元素 : " + info.getTitle() + " 开始！\n");
	}

	@Override
	public void onDownCancel(DownLoaderBean singleQueue, int space) {
		owner.log(singleQueue.getId() + " 号下载空间，"
				+ "暂停下载元素：" + singleQueue.getDownBean().getTitle() + "\n");
	}

	@Override
	public void onDownQueueChange(Queue currentQueue, int currentSpace, DownBean downBean, int queue) {
		DevLog.logDebugTag("GENotifiDownLoader", queue + "");
		switch (queue) {
		case 1: // 成功加入下载队列
			owner.log(downBean.getTitle() + " 成功加入下载队列\n");
			((SoftDownloader) downBean.getTag()).showNotification();
			break;
		case 2: // 被分配到下载空间
			owner.log(downBean.getTitle() + " 被分配到到 " + currentSpace + " 下载空间\n");
			break;
		default:
			break;
		}			
	}

	// 添加下载队列被拒绝时的回调
	@Override
	public void onDownRefused(Queue currentQueue, DownBean downBean,int refusedType) {
		switch (refusedType) {
		case 1:
			// 正在下载，无须添加
			owner.log(downBean.getTitle() + "  正在下载，无须添加\n");						
			Toast.makeText(owner.context, downBean.getTitle() + " 正在下载", Toast.LENGTH_SHORT).show();
			break;
		case 2:
			// 已加入下载队列
			Toast.makeText(owner.context, downBean.getTitle() + " 已加入下载队列", Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}			
	}

}
