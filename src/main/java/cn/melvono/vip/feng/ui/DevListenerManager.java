/*
 * Fans out loaded recommendation data to every listener the host added, in the order added. The
 * copy-on-write list lets a listener be added while a push is iterating; that push keeps using the
 * old list. Adding one listener twice makes it get each push twice.
 */
package cn.melvono.vip.feng.ui;

import cn.melvono.vip.feng.model.DevSoftModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 把加载完成的推荐数据交给宿主应用添加的监听
 */
public class DevListenerManager {

	/** 宿主应用实现的数据监听 */
	public interface DevInfoListener {
		/** 单应用推荐加载完成 */
		void onSingleInfo(DevSoftModel model);

		/** 更多应用列表加载完成 */
		void onDumutipleInfo(List models);
	}

	private final List<DevInfoListener> listeners = new CopyOnWriteArrayList<DevInfoListener>();

	public void addListener(DevInfoListener listener) {
		listeners.add(listener);
	}

	public void pushSingleInfo(DevSoftModel model) {
		for (DevInfoListener listener : listeners) {
			listener.onSingleInfo(model);
		}
	}

	public void pushDumutipleInfo(List models) {
		for (DevInfoListener listener : listeners) {
			listener.onDumutipleInfo(models);
		}
	}
}
