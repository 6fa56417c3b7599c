/*
 * Long-press handler that copies the pressed view's text to the clipboard under the label
 * "recommend".
 */
package cn.melvono.vip.feng.ui.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.widget.TextView;

/**
 * 长按推荐语：复制到剪贴板
 */
public class DevLongClickListener implements OnLongClickListener {

	private final Context context;

	public DevLongClickListener(Context context) {
		this.context = context;
	}

	@Override
	public boolean onLongClick(View view) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The cast means it works only when attached to a TextView; returning true marks the long
		// press as handled.
		clipboard.setPrimaryClip(ClipData.newPlainText("recommend", ((TextView) view).getText()));
		return true;
	}
}
