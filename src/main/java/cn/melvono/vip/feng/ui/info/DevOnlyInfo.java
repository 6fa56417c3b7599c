/*
 * Fetches one recommended app from the server in the background and, when asked, shows it in a
 * dialog with a download button. doInBackground builds the request URL, posts it and passes the
 * reply to analysisInfoJson. That method fills the shared loadInfos model, loads its two
 * screenshot drawables and pushes the model to DevInstance.listenerManager. onPostExecute calls
 * showSingleScreen only if parsing succeeded and useNormalScreen(true) was called before execute.
 * DevOnlyInfoClickListener reads the context field when the download button is pressed.
 */
package cn.melvono.vip.feng.ui.info;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.melvono.vip.feng.model.DevSoftModel;
import cn.melvono.vip.feng.ui.DevInstance;
import cn.melvono.vip.feng.ui.utils.DevLongClickListener;
import cn.melvono.vip.feng.utils.AppConstants;
import cn.melvono.vip.feng.utils.DevLog;
import cn.melvono.vip.feng.utils.DisplayUtil;
import cn.melvono.vip.feng.utils.ImageUtil;
import cn.melvono.vip.feng.utils.NetUtil;

import org.json.JSONObject;

/**
 * 单应用推荐
 */
public class DevOnlyInfo extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Package-visible so DevOnlyInfoClickListener can build its SoftDownloader with this same
	 * context.
	 */
	Context context;
	/**
	 * Filled in place by analysisInfoJson on the background thread, then read by showSingleScreen
	 * on the UI thread after onPostExecute; the same object is also handed to the listener
	 * manager.
	 */
	private DevSoftModel loadInfos;
	/**
	 * Reply text that analysisInfoJson treats as an empty server answer.
	 */
	private String GEERROR = "Null";
	/**
	 * When false, a successful fetch still updates loadInfos and the listener manager, but no
	 * dialog is shown.
	 */
	private boolean useNormalScreen;
	private boolean openImageLoader;
	private ImageUtil imageUtil;
	/**
	 * Set when a fetch starts and cleared only after a successful parse, so a failed parse leaves
	 * it set and later doInBackground calls on this instance return false without fetching.
	 */
	private boolean isLoadInfoBegin;

	/**
	 * Every option starts off, and the model stays empty until analysisInfoJson runs.
	 */
	public DevOnlyInfo(Context context) {
		this.context = context;
		loadInfos = new DevSoftModel();
		useNormalScreen = false;
		openImageLoader = false;
		isLoadInfoBegin = false;
		imageUtil = ImageUtil.getInstance();
	}

	public void useNormalScreen(boolean use) {
		useNormalScreen = use;
	}

	public void openImageLoader(boolean open) {
		openImageLoader = open;
	}

	/**
	 * Builds the whole dialog in code: a header with icon, name plus version, size and download
	 * button, then a white scroll area with the recommendation text, the introduction and up to
	 * two screenshots. It touches views, so it must run on the UI thread; onPostExecute meets
	 * this. The parameter hides the field of the same name, and onPostExecute passes that field.
	 */
	public void showSingleScreen(DevSoftModel loadInfos) {

		DisplayUtil tools = DisplayUtil.getInstance();
		final LinearLayout main = new LinearLayout(context);
		main.setOrientation(LinearLayout.VERTICAL);
		// The root is half the screen in each direction, e.g. a 720 by 1280 screen gives a 360 by
		// 640 layout; the casts drop any fraction.
		main.setLayoutParams(new LayoutParams((int)(tools.getScreenWidth(context) * 0.5),
				(int)(tools.getScreenHeight(context) * 0.5)));

		RelativeLayout top = new RelativeLayout(context);
		top.setBackgroundDrawable(ImageUtil.getInstance().getDrawable(
				context, "ge_info_head.9.png", null));
		top.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		Button btDownLoad = new Button(context);
		// The ids 50502, 50503 and 50504 exist so the header's RelativeLayout rules can place the
		// name between the icon and the button, and the size row under the name and right of the
		// icon.
		btDownLoad.setId(50502);
		btDownLoad.setPadding(5, 5, 5, 5);
		Drawable btDown = ImageUtil.getInstance().getDrawable(context,
				"ge_info_down_pressed.png", null);
		Drawable btNor = ImageUtil.getInstance().getDrawable(context,
				"ge_info_down.png", null);
		btDownLoad.setBackgroundDrawable(ImageUtil.getInstance()
				.createStateListDrawable(btDown, btNor));
		btDownLoad.setText("免费下载");
		btDownLoad.setTextColor(Color.BLACK);
		btDownLoad.setTextSize(17);
		RelativeLayout.LayoutParams pr = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pr.rightMargin = tools.dip2px(context, 5);
		pr.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		pr.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		top.addView(btDownLoad, pr);

		// INFO IMAGE
		ImageView infoImage = new ImageView(context);
		infoImage.setId(50503);
		infoImage.setContentDescription("示例公司");
		infoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				tools.dip2px(context, 60), tools.dip2px(context, 60));
		p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		p.setMargins(5, 10, 0, 10);
		p.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

		top.addView(infoImage, p);

		// INFO NAME
		TextView infoName = new TextView(context);
		infoName.setId(50504);
		infoName.setText(loadInfos.getSoftName() + " V"
				+ loadInfos.getSoftVersion());
		// Single line, marquee ellipsis, repeat limit -1 and focusability together let a long name
		// scroll without end instead of being cut, since an Android marquee only runs while its
		// view is focused or selected.
		infoName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		infoName.setMarqueeRepeatLimit(-1);
		infoName.setSingleLine(true);
		infoName.setFocusable(true);
		infoName.setFocusableInTouchMode(true);
		infoName.setHorizontallyScrolling(true);
		infoName.setTextSize(20);
		infoName.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams nameRa = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		nameRa.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		nameRa.addRule(RelativeLayout.RIGHT_OF,
				50503);
		nameRa.addRule(RelativeLayout.LEFT_OF,
				50502);
		nameRa.setMargins(5, 10, 5, 0);
		top.addView(infoName, nameRa);
		// SIZE
		LinearLayout sizeL = new LinearLayout(context);
		sizeL.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams sizePa = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		sizePa.addRule(RelativeLayout.BELOW,
				50504);
		sizePa.addRule(RelativeLayout.RIGHT_OF,
				50503);
		sizePa.setMargins(5, 2, 0, 5);
		top.addView(sizeL, sizePa);

		TextView sizeText = new TextView(context);
		sizeText.setTextColor(Color.WHITE);
		sizeText.setTextSize(15);
		sizeText.setText("大小：");
		sizeText.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		sizeL.addView(sizeText);

		TextView softSize = new TextView(context);
		// The raw softsize text gets a literal M appended, e.g. a stored 12.5 shows as 12.5M.
		softSize.setText(loadInfos.getSoftSize() + "M");
		softSize.setTextColor(Color.WHITE);
		softSize.setTextSize(15);
		softSize.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		sizeL.addView(softSize);

		main.addView(top);

		// content SCROLL VIEW
		ScrollView mainScroll = new ScrollView(context);
		mainScroll.setBackgroundColor(Color.WHITE);
		mainScroll.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		main.addView(mainScroll);

		LinearLayout mainVer = new LinearLayout(context);
		mainVer.setOrientation(LinearLayout.VERTICAL);
		mainVer.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mainScroll.addView(mainVer);

		// APP COMM
		LinearLayout appC = new LinearLayout(context);
		appC.setOrientation(LinearLayout.VERTICAL);
		appC.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mainVer.addView(appC);

		TextView comm = new TextView(context);
		comm.setTextColor(Color.BLACK);
		comm.setGravity(Gravity.CENTER);
		comm.setText(loadInfos.getSoftComm());
		comm.setOnLongClickListener(new DevLongClickListener(context));
		LinearLayout.LayoutParams commIp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		commIp.setMargins(10, 10, 0, 10);
		appC.addView(comm, commIp);

		// INFO
		LinearLayout infoLayout = new LinearLayout(context);
		infoLayout.setBackgroundColor(Color.GRAY);
		infoLayout.setOrientation(LinearLayout.VERTICAL);
		infoLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mainVer.addView(infoLayout);

		TextView infoRTV = new TextView(context);
		infoRTV.setTextSize(17);
		infoRTV.setTextColor(Color.BLACK);
		infoRTV.setText("内容简介");
		infoRTV.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams infoRP = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		infoRP.setMargins(0, 5, 0, 5);
		infoRP.gravity = Gravity.CENTER_HORIZONTAL;
		infoLayout.addView(infoRTV, infoRP);

		TextView introduce = new TextView(context);
		introduce.setTextColor(Color.BLACK);
		introduce.setText(loadInfos.getSoftIntroduce());
		LinearLayout.LayoutParams introP = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		introP.setMargins(10, 10, 10, 10);
		mainVer.addView(introduce, introP);

		LinearLayout pic = new LinearLayout(context);
		pic.setBackgroundColor(Color.GRAY);
		pic.setOrientation(LinearLayout.VERTICAL);
		pic.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mainVer.addView(pic);

		TextView softPic = new TextView(context);
		softPic.setGravity(Gravity.CENTER);
		softPic.setTextColor(Color.BLACK);
		softPic.setTextSize(17);
		softPic.setText("截图");
		LinearLayout.LayoutParams softPicP = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		softPicP.gravity = Gravity.CENTER_HORIZONTAL;
		softPicP.setMargins(0, 5, 0, 5);
		softPic.setLayoutParams(softPicP);
		pic.addView(softPic);

		// pic1 and pic2 sit side by side with equal weight in this horizontal row, while pic3 and
		// pic4 stack in the vertical pic12 below; all four start GONE.
		LinearLayout pic11 = new LinearLayout(context);
		pic11.setOrientation(LinearLayout.HORIZONTAL);
		pic11.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mainVer.addView(pic11);

		ImageView pic1 = new ImageView(context);
		pic1.setVisibility(View.GONE);
		pic1.setContentDescription("示例公司");
		LinearLayout.LayoutParams pic1P = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);

		pic1P.setMargins(10, 10, 10, 10);
		pic11.addView(pic1, pic1P);

		ImageView pic2 = new ImageView(context);
		pic2.setVisibility(View.GONE);
		pic2.setContentDescription("示例公司");
		LinearLayout.LayoutParams pic2P = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		pic2P.setMargins(0, 10, 10, 10);
		pic11.addView(pic2, pic2P);

		LinearLayout pic12 = new LinearLayout(context);
		pic12.setOrientation(LinearLayout.VERTICAL);
		pic12.setGravity(Gravity.CENTER_HORIZONTAL);
		pic12.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mainVer.addView(pic12);

		ImageView pic3 = new ImageView(context);
		pic3.setVisibility(View.GONE);
		pic3.setContentDescription("示例公司");
		LinearLayout.LayoutParams pic3P = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		pic3P.setMargins(10, 10, 10, 0);
		pic12.addView(pic3, pic3P);

		ImageView pic4 = new ImageView(context);
		pic4.setVisibility(View.GONE);
		pic4.setContentDescription("示例公司");
		LinearLayout.LayoutParams pic4P = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		pic4P.setMargins(10, 10, 10, 10);
		pic12.addView(pic4, pic4P);

		Drawable[] diys = loadInfos.getSoftDiyImages();
		Bitmap logo = loadInfos.getSoftIcon();

		ImageView diy1 = null;
		ImageView diy2 = null;
		// imgtype 1 uses the side-by-side pair and 2 uses the stacked pair; any other value leaves
		// diy1 null, so no screenshot is filled or shown.
		String imageType = loadInfos.getImageType();
		if (imageType.equals("1")) {
			diy1 = pic1;
			diy2 = pic2;
		} else if (imageType.equals("2")) {
			diy1 = pic3;
			diy2 = pic4;
		}
		// When one drawable is missing, the other is reused in its slot, so a single screenshot
		// shows twice; when both are missing, the pair stays empty but is still made visible
		// below.
		if (diys != null && diy1 != null) {
			// PIC1
			if (diys[0] == null || diy1 == null) {
				if (diys[1] != null)
					diy1.setBackgroundDrawable(diys[1]);

			} else {
				diy1.setBackgroundDrawable(diys[0]);
			}

			// PIC2
			if (diys[1] == null || diy2 == null) {
				if (diys[0] != null)
					diy2.setBackgroundDrawable(diys[0]);
			} else {
				diy2.setBackgroundDrawable(diys[1]);
			}
		}

		// Without a loaded icon, the header falls back to the AppConstants.DEFAULT_ICON_RES_ID
		// resource as the background.
		if (logo == null) {
			infoImage.setBackgroundDrawable(context.getResources()
					.getDrawable(AppConstants.DEFAULT_ICON_RES_ID));
		} else {
			infoImage.setImageBitmap(logo);
		}
		if (diy1 != null) {
			diy1.setVisibility(View.VISIBLE);
			diy2.setVisibility(View.VISIBLE);
		}

		// 下载回调
		btDownLoad.setOnClickListener(new DevOnlyInfoClickListener(this, loadInfos));

		AlertDialog dia = new AlertDialog.Builder(context).create();

		// Zero spacing lets the custom layout fill the dialog, and touches outside it do not close
		// it.
		dia.setView(main, 0, 0, 0, 0);
		dia.setCanceledOnTouchOutside(false);
		dia.show();

	}

	// 加载推广应用信息
	// 分析JSON数据
	private boolean analysisInfoJson(String content) {
		// Returns true only if status is 1 and every required key is present. Any exception,
		// whether bad JSON or a missing key, is logged and yields false, and loadInfos may then be
		// left partly filled.
		try {
			DevLog.logDebugTag("DevOnlyInfo", "content:" + content);
			// The server's Null marker and blank text are rejected before JSON parsing is tried.
			if (content.equals(GEERROR) || content.trim().length() <= 0
					|| content == null) {
				throw new Exception("服务器返回数据为空 content:" + content);
			}
			JSONObject json = new JSONObject(content);
			int status = json.getInt("status");
			DevLog.logDebugTag("DevOnlyInfo", "status:" + status);
			// Any status other than 1 counts as failure.
			if (status != 1) {
				throw new Exception("此应用已被下载过 status:" + status);
			}
			// data and the entry under key 1 are read as strings and parsed again, which accepts
			// both nested objects and JSON text held in a string.
			JSONObject data = new JSONObject(json.getString("data"));
			JSONObject info = new JSONObject(data.getString("1"));
			loadInfos.setSoftID(info.getInt("appid"));
			loadInfos.setSoftName(info.getString("title"));
			loadInfos.setSoftDown(info.getString("download"));
			loadInfos.setSoftComm(info.getString("recommend"));
			loadInfos.setSoftVersion(info.getString("versionname"));
			// softsize may arrive as a number or a string; joining it with an empty string stores
			// either one as text.
			loadInfos.setSoftSize(info.get("softsize") + "");
			loadInfos.setSoftIntroduce(info.getString("content"));
			loadInfos.setSoftPack(info.getString("packagename"));
			loadInfos.setSoftIconUrl(info.getString("logo"));
			loadInfos.setImageType(info.getString("imgtype"));

			JSONObject appImage = new JSONObject(info.getString("appimage"));
			String[] urls = new String[2];
			urls[0] = appImage.getString("img1");
			urls[1] = appImage.getString("img2");
			loadInfos.setSoftDiyImageUrl(urls);

			// Both screenshots are fetched here on the background thread, so showSingleScreen only
			// attaches ready drawables; getDrawable gets only a URL, with no context or asset
			// name.
			Drawable[] drawables = new Drawable[2];
			drawables[0] = ImageUtil.getInstance().getDrawable(null, null,
					urls[0]);
			drawables[1] = ImageUtil.getInstance().getDrawable(null, null,
					urls[1]);
			loadInfos.setSoftDiyImages(drawables);

			// The sign fields are optional, and missing ones default to signcontrol 0, signmark 3,
			// empty signid and signmsg, and signstatus 0.
			int signcontrol = 0;
			if (info.has("signcontrol")) {
				signcontrol = info.getInt("signcontrol");
			}
			int signmark = 3;
			if (info.has("signmark")) {
				signmark = info.getInt("signmark");
			}
			String signid = "";
			if (info.has("signid")) {
				signid = info.getString("signid");
			}
			String signmsg = "";
			if (info.has("signmsg")) {
				signmsg = info.getString("signmsg");
			}
			int signstatus = 0;
			if (info.has("signstatus")) {
				signstatus = info.getInt("signstatus");
			}

			loadInfos.setSignid(signid);
			loadInfos.setSignMess(signmsg);
			loadInfos.setSignmark(signmark);
			loadInfos.setSignType(signcontrol);
			loadInfos.setSignStatus(signstatus);

			// The model is pushed to listeners on every successful parse, whether or not a dialog
			// follows.
			DevInstance.listenerManager.pushSingleInfo(loadInfos);
			isLoadInfoBegin = false;
			return true;
		} catch (Exception e) {
			DevLog.logError("analysisJsonException-" + e.toString());
		}
		return false;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Runs off the UI thread. The URL joins NetUtil.decodeForCode(DevInstance.DEVUID),
		// NetUtil.decodeAppDetail() and AppConstants.SUFFIX, and is trimmed before posting with no
		// extra parameters.
		if (!isLoadInfoBegin) {
			isLoadInfoBegin = true;
			String jsonUrl = new NetUtil().decodeForCode(DevInstance.DEVUID)
					+ new NetUtil().decodeAppDetail() + AppConstants.SUFFIX;
			String jsonContent = new NetUtil().postWithParams(context,
					jsonUrl.trim(), null, null);
			if (analysisInfoJson(jsonContent)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the UI thread, so the dialog can be built here; an exception while building or
		// showing it is only printed and does not propagate.
		if (result) {
			if (useNormalScreen) {
				try {
					showSingleScreen(loadInfos);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

}
