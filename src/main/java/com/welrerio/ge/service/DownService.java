/*
 * Bound service that queues download items and runs each one in a free slot. down() posts to a
 * main-thread handler, enqueue refuses ids already downloading or queued, and startNext pairs
 * queued items with free slots, running a DownTask for each on a pool thread. When a task returns,
 * a handler post frees its slot and calls startNext again, so queue and slot bookkeeping stays on
 * the main thread. With SPACE_COUNT 1, only one item downloads at a time.
 */
package com.welrerio.ge.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.bean.DownLoaderBean;
import com.welrerio.ge.db.DownPositionDB;
import com.welrerio.ge.listener.DownLoadListener;
import com.welrerio.ge.listener.DownStateListener;
import com.welrerio.ge.util.MMYLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 多线程下载服务：下载元素排队，分配到空闲的下载空间后由 DownTask 下载
 */
public class DownService extends Service {

	/** 下载空间数 */
	private static final int SPACE_COUNT = 1;

	/**
	 * Public fields that other classes read or set directly; listener and ds_listener may stay
	 * null, and each listener call in this class checks for null first.
	 */
	public DownLoadListener listener = null;
	public DownStateListener ds_listener = null;
	public DownPositionDB downPositionDB = null;
	/**
	 * A cached pool adds threads as needed, but at most SPACE_COUNT tasks run at once, since a
	 * task starts only after taking a free slot.
	 */
	public ExecutorService threadPoolExecutor = Executors.newCachedThreadPool();
	/** 渠道号，默认主机的下载地址会附加它 */
	public String Channel = null;
	public String[] locallApkHost = { "http://apk.example" };
	public String[] locallApkeHost = { "http://apke.example" };
	public String[] locallEggHost = { "http://apkegg.example" };
	public String[] locallMpkHost = { "http://mpk.example" };
	public String[] loacallDownHost = { "http://down.example" };

	/**
	 * These collections are unsynchronized and are touched only on the main thread: in onCreate,
	 * and in code reached through handler posts.
	 */
	private final Queue<DownBean> queue = new LinkedList<DownBean>();
	private final List<DownBean> downloading = new ArrayList<DownBean>();
	private final Queue<DownLoaderBean> freeSpaces = new LinkedList<DownLoaderBean>();
	private Handler handler;

	public class DownServiceBinder extends Binder {
		public DownService getDownService() {
			return DownService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		downPositionDB = new DownPositionDB(this);
		// handler is created only here, so calling down() before onCreate throws
		// NullPointerException.
		handler = new Handler(getMainLooper());
		for (int i = 1; i <= SPACE_COUNT; i++) {
			freeSpaces.add(new DownLoaderBean(i));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new DownServiceBinder();
	}

	public void setOnDownListener(DownLoadListener listener) {
		this.listener = listener;
	}

	/** 加入下载（在主线程处理，回调可以提示） */
	public void down(final DownBean downBean) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				enqueue(downBean);
			}
		});
	}

	private void enqueue(DownBean downBean) {
		// Refused items never enter the queue: refusedType 1 means that id is already downloading,
		// 2 means it is already waiting.
		if (hasId(downloading, downBean.getId())) {
			if (listener != null) {
				listener.onDownRefused(queue, downBean, 1);
			}
			return;
		}
		if (hasId(queue, downBean.getId())) {
			if (listener != null) {
				listener.onDownRefused(queue, downBean, 2);
			}
			return;
		}
		queue.add(downBean);
		if (listener != null) {
			listener.onDownQueueChange(queue, 0, downBean, 1);
		}
		startNext();
	}

	/** 把排队的下载元素分配给空闲的下载空间 */
	private void startNext() {
		// Pairs items and slots until either runs out: 3 queued with 1 free slot starts one item
		// and leaves 2 waiting until that slot comes back.
		while (!queue.isEmpty() && !freeSpaces.isEmpty()) {
			final DownLoaderBean space = freeSpaces.poll();
			final DownBean downBean = queue.poll();
			space.setDownBean(downBean);
			// Slots are reused, so a cancel flag left over from the slot's previous item is
			// cleared before the new item starts.
			space.setCancelDown(false);
			space.setRunning(true);
			downloading.add(downBean);
			if (listener != null) {
				listener.onDownQueueChange(queue, space.getId(), downBean, 2);
				listener.onDownStart(queue, space);
			}
			final DownTask task = new DownTask(this, space);
			threadPoolExecutor.execute(new Runnable() {
				@Override
				public void run() {
					task.run();
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Back on the main thread, removes the item from downloading and
							// returns the slot before starting the next queued item, so the same
							// id can be accepted again.
							downloading.remove(downBean);
							freeSpaces.add(space);
							startNext();
						}
					});
				}
			});
		}
	}

	private static boolean hasId(Collection<DownBean> beans, String id) {
		for (DownBean bean : beans) {
			if (bean.getId().equals(id)) {
				return true;
			}
		}
		return false;
	}

	/** 下载地址是否指向下载文件（.apk 或 .mpk） */
	public boolean downUrlFilter(String url) {
		// The check is case-sensitive and needs the URL to end with the extension: "a.APK" or
		// ".apk?x=1" both return false.
		return url != null && (url.endsWith(".apk") || url.endsWith(".mpk"));
	}

	public void L(String msg) {
		MMYLog.d("DownService", msg);
	}

	public void L(Throwable tr) {
		MMYLog.e("DownService", tr);
	}
}
