/*
 * One download slot: a fixed id plus the item it currently holds, and cancel and running flags.
 * The flags are volatile because DownService writes them on the main thread while the slot's
 * DownTask runs on a pool thread.
 */
package com.welrerio.ge.bean;

/**
 * 一个下载空间
 */
public class DownLoaderBean {

	private final int id;
	private DownBean downBean;
	private volatile boolean cancelDown;
	private volatile boolean running;
	private int requestDownNum;

	public DownLoaderBean(int id) {
		this.id = id;
	}

	/** 下载空间的编号 */
	public int getId() {
		return id;
	}

	public DownBean getDownBean() {
		return downBean;
	}

	public void setDownBean(DownBean downBean) {
		this.downBean = downBean;
	}

	public boolean isCancelDown() {
		return cancelDown;
	}

	public void setCancelDown(boolean cancelDown) {
		this.cancelDown = cancelDown;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public void setRequestDownNum(int requestDownNum) {
		this.requestDownNum = requestDownNum;
	}
}
