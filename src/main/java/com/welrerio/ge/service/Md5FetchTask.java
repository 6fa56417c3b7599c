/*
 * Runnable wrapper that calls DownTask.requestServerMd5 with a fixed item and URL, so the md5
 * request can run on another thread or executor.
 */
package com.welrerio.ge.service;

import com.welrerio.ge.bean.DownBean;

/**
 * 在后台向服务端请求下载元素源文件的 md5
 */
final class Md5FetchTask implements Runnable {

	private final DownTask task;
	private final DownBean downBean;
	private final String url;

	Md5FetchTask(DownTask task, DownBean downBean, String url) {
		this.task = task;
		this.downBean = downBean;
		this.url = url;
	}

	@Override
	public void run() {
		task.requestServerMd5(downBean, url);
	}
}
