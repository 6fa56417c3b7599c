/*
 * One-shot Timer task for a download-address request: if DownTask's connection is still null when
 * it fires, it logs a timeout for the slot and calls requestSucceeded(true). Either way it then
 * cancels its own Timer, which stops any further runs.
 */
package com.welrerio.ge.service;

import com.welrerio.ge.bean.DownLoaderBean;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 请求下载地址超时：到时还没有连接上，就标记本次请求超时
 */
final class TimeoutTask extends TimerTask {

	private final DownTask task;
	private final DownLoaderBean downLoaderBean;
	private final Timer timer;

	TimeoutTask(DownTask task, DownLoaderBean downLoaderBean, Timer timer) {
		this.task = task;
		this.downLoaderBean = downLoaderBean;
		this.timer = timer;
	}

	@Override
	public void run() {
		if (task.connection == null) {
			task.service.L(downLoaderBean.getId() + " 号下载空间，请求下载地址超时");
			task.requestSucceeded(true);
		}
		timer.cancel();
	}
}
