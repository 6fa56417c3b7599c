/*
 * Per-thread bookkeeping for a segmented download: the FileDownloadThread doing the work, the byte
 * position at the last check and now, and error and attempt counts. The two positions are stored
 * apart so a caller can compare them between checks; the class only stores values.
 */
package com.welrerio.ge.bean;

import com.welrerio.ge.util.FileDownloadThread;

/**
 * 一个下载线程的记录：线程、上次检测的位置、当前位置、错误次数、下载次数
 */
public class DownLoadWorkManager {

	/**
	 * Fixed at construction, and no getter returns it.
	 */
	private final int threadId;
	private FileDownloadThread downThread;
	private long oldPosition;
	private long curPosition;
	private int errorNumber;
	private int downTimes;

	public DownLoadWorkManager(int threadId, int errorNumber, FileDownloadThread downThread) {
		this.threadId = threadId;
		this.errorNumber = errorNumber;
		this.downThread = downThread;
	}

	public FileDownloadThread getDownThread() {
		return downThread;
	}

	public void setDownThread(FileDownloadThread downThread) {
		this.downThread = downThread;
	}

	public long getOldPosition() {
		return oldPosition;
	}

	public void setOldPosition(long oldPosition) {
		this.oldPosition = oldPosition;
	}

	public long getCurPosition() {
		return curPosition;
	}

	public void setCurPosition(long curPosition) {
		this.curPosition = curPosition;
	}

	public int getErrorNumber() {
		return errorNumber;
	}

	public void setErrorNumber(int errorNumber) {
		this.errorNumber = errorNumber;
	}

	public int getDownTimes() {
		return downTimes;
	}

	public void setDownTimes(int downTimes) {
		this.downTimes = downTimes;
	}
}
