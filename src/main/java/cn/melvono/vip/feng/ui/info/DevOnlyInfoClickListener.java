/*
 * Starts the download check for the single recommended app when the download button in
 * DevOnlyInfo's dialog is clicked.
 */
package cn.melvono.vip.feng.ui.info;

import android.view.View;
import android.view.View.OnClickListener;

import cn.melvono.vip.feng.model.DevSoftModel;
import cn.melvono.vip.feng.ui.DevInstance;
import cn.melvono.vip.feng.ui.scorewall.utils.DevSignConstant;
import cn.melvono.vip.feng.utils.AppConstants;
import cn.melvono.vip.feng.utils.SoftDownloader;

class DevOnlyInfoClickListener implements OnClickListener {
	DevOnlyInfoClickListener(DevOnlyInfo devOnlyInfo, DevSoftModel model) {
		info = devOnlyInfo;
		this.model = model;
	}

	/**
	 * Three static flags are set before SoftDownloader is created, so the check it starts sees
	 * wall flag 0, group position 0 and source type 3.
	 */
	public void onClick(View view) {
		DevInstance.isDevIntegraWallOrNormalGE = 0;
		DevSignConstant.GROUP_POSITION = 0;
		AppConstants.SOURCE_TYPE = 3;
		new SoftDownloader(info.context, model).startCheck();
	}

	final DevOnlyInfo info;
	private final DevSoftModel model;
}
