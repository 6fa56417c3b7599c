/*
 * Hooks for each stage of one slot's download: first download, entering the download method, main,
 * standby and continue requests with start, success or error, request timeout, source station,
 * reset, cancel, finish and verified finish. Error hooks get only the DownBean; the others get the
 * whole slot.
 */
package com.welrerio.ge.listener;

import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.bean.DownLoaderBean;

/**
 * 下载过程各个阶段的回调（DownService.ds_listener，由宿主设置）
 */
public interface DownStateListener {

	void onAppDownFirst(DownLoaderBean downLoader);

	void onIntoDownloadMethod(DownLoaderBean downLoader);

	void onRequestDownStart(DownLoaderBean downLoader);

	void onRequestDownSuccess(DownLoaderBean downLoader);

	void onRequestDownError(DownBean downBean);

	void onRequestDownTimeOut(DownLoaderBean downLoader);

	void onRequestStandbyDownStart(DownLoaderBean downLoader);

	void onRequestStandbyDownSuccess(DownLoaderBean downLoader);

	void onRequestStandbyDownError(DownBean downBean);

	void onRequestContinueDownStart(DownLoaderBean downLoader);

	void onRequestContinueDownSuccess(DownLoaderBean downLoader);

	void onRequestContinueDownError(DownBean downBean);

	void onRequestSourceStation(DownLoaderBean downLoader);

	void onResetDown(DownLoaderBean downLoader);

	void onDownCancle(DownLoaderBean downLoader);

	void onDownFinish(DownLoaderBean downLoader);

	void onDownFinishVerifySuccess(DownLoaderBean downLoader);
}
