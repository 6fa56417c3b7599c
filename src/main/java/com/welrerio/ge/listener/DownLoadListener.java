/*
 * Callbacks from the download service. In DownService, onDownRefused, onDownQueueChange and
 * onDownStart run on the main thread and get the service's own live queue, not a copy.
 */
package com.welrerio.ge.listener;

import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.bean.DownLoaderBean;

import java.util.Queue;

/**
 * 下载服务的回调
 */
public interface DownLoadListener {

	void onDownProgressChange(DownBean downBean, int downSpeedPerSec, int progress, int total);

	void onDownFinish(DownBean downBean);

	void onDownError(DownBean downBean, int errorType);

	void onDownVerificationEggs(DownLoaderBean downLoader);

	void onVerifyMd5(DownBean downBean);

	void onDownStart(Queue currentQueue, DownLoaderBean singleQueue);

	void onDownCancel(DownLoaderBean singleQueue, int space);

	/** queue 1：加入下载队列，2：分配到下载空间 */
	void onDownQueueChange(Queue currentQueue, int currentSpace, DownBean downBean, int queue);

	/** refusedType 1：正在下载，2：已在下载队列中 */
	void onDownRefused(Queue currentQueue, DownBean downBean, int refusedType);
}
