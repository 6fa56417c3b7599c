/*
 * Handles a tap on a list row by clearing DevInstance.isDevIntegraWallOrNormalGE to 0 and starting
 * a SoftDownloader check for the DevSoftModel at the tapped position.
 */
package cn.melvono.vip.feng.ui.info;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import cn.melvono.vip.feng.model.DevSoftModel;
import cn.melvono.vip.feng.ui.DevInstance;
import cn.melvono.vip.feng.utils.SoftDownloader;

import java.util.List;

class DevMoreInfoItemClickListener implements OnItemClickListener {
	DevMoreInfoItemClickListener(DevMoreInfo devMoreInfo, List list) {
		info = devMoreInfo;
		this.list = list;
	}

	public void onItemClick(AdapterView adapterview, View view, int position, long id) {
		DevInstance.isDevIntegraWallOrNormalGE = 0;
		// The adapter position indexes the list directly, so the list must be in the same order as
		// the rows shown.
		new SoftDownloader(info.context, (DevSoftModel) list.get(position)).startCheck();
	}

	final DevMoreInfo info;
	private final List list;
}
