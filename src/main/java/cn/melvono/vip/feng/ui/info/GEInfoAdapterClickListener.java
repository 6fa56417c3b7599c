/*
 * Starts a SoftDownloader check for one list row's DevSoftModel, using the adapter's context, when
 * that row's button is clicked.
 */
package cn.melvono.vip.feng.ui.info;

import android.view.View;
import android.view.View.OnClickListener;

import cn.melvono.vip.feng.model.DevSoftModel;
import cn.melvono.vip.feng.ui.scorewall.utils.DevSignConstant;
import cn.melvono.vip.feng.utils.AppConstants;
import cn.melvono.vip.feng.utils.SoftDownloader;

class GEInfoAdapterClickListener implements OnClickListener {
	GEInfoAdapterClickListener(GEInfoListAdapter adapter,
			DevSoftModel model) {
		this.adapter = adapter;
		this.model = model;
	}

	/**
	 * Unlike the single-app listener, this leaves DevInstance.isDevIntegraWallOrNormalGE as it is
	 * and sets only group position 0 and source type 3.
	 */
	public void onClick(View view) {
		DevSignConstant.GROUP_POSITION = 0;
		AppConstants.SOURCE_TYPE = 3;
		SoftDownloader downloader = new SoftDownloader(adapter.context, model);
		downloader.startCheck();
	}

	final GEInfoListAdapter adapter;
	private final DevSoftModel model;
}
