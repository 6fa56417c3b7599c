/*
 * Drives one app download from the points check to the install. startCheck runs ScoreCheckTask on
 * a new thread, which calls ensureService. That method either binds DownService, whose connection
 * then calls startDownload, or calls startDownload directly. startDownload records the package in
 * the shared installingSoftMap so the same package is not queued twice, and enqueueDownload hands
 * the service a DownBean tagged with this object. Callbacks show and update a notification keyed
 * by the soft ID, and finish by opening the system installer.
 */
package cn.melvono.vip.feng.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import cn.melvono.vip.feng.model.DevSoftModel;
import cn.melvono.vip.feng.ui.DevInstance;

import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.service.DownService;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 关于软件下载和安装处理
 */
public class SoftDownloader {

	Context context             = null;

	NotificationManager notificationManager = null;

	Notification notification   = null;

	Handler handler             = null;
	
	/**
	 * Used both as the bean's save path and by onDownFinish to rebuild the file path, so both name
	 * the same file.
	 */
	String downloadDir          = Environment.getExternalStorageDirectory() + "/download/";

	/**
	 * Static, so it holds only the connection from the latest bind.
	 */
	public static ServiceConnection serviceConnection = null;

	DevSoftModel softModel         = null;
	
	LinearLayout progressLayout = null;
	
	/**产品默认的构造函数 */
	public SoftDownloader(Context context, DevSoftModel softModel){
		this.context = context;
		this.softModel  = softModel;

		// Built on the main looper; progress updates and notification cancels run through it in
		// post order.
		handler             = new Handler(context.getMainLooper());

		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Shared static collections are created on first construction and reused by later
		// instances.
		if(AppConstants.installingSoftMap == null) 
			AppConstants.installingSoftMap = new HashMap<>();
		if(AppConstants.softInfoMap == null) 
			AppConstants.softInfoMap = new HashMap<>();
		if(AppConstants.softCacheMap == null) 
			AppConstants.softCacheMap = new HashMap<>();
		if(AppConstants.downloadingIdList == null) 
			AppConstants.downloadingIdList = new ArrayList<>();
		
	}

	public void startCheck(){
		// 先检查下这个软件是否可以得分
		new Thread(new ScoreCheckTask(this)).start();
	}

	/**
	 * 向服务器请求此软件可得分的应用ID，返回0表示不能得分
	 */
	int requestAppId(int softid) {
		// Root plus app-check path, then the query: softid 42 gives
		// root+path+"appid=42&"+requestParams.
		String sign = new NetUtil().decodeForCode(DevInstance.DEVUID) + new NetUtil().decodeAppCheckUrl();
		String url = sign + "appid=" + softid + "&" + AppConstants.requestParams;
		DevLog.logDebugTag("DevLoder", "check app can get score : " + url);
		// Null arrays mean only the token pair is sent.
		return parseAppId(new NetUtil().postWithParams(context, url, null, null));
	}

	// 功  : 返回支持积分的软件ID
	private int parseAppId(String content) {
		try {
			// "Null" is postWithParams' failure sentinel, so a failed request also yields 0.
			if (content.equals("Null"))
				throw new Exception("服务器返回的字符串为空 >content:" + content);

			JSONObject json = new JSONObject(content);

			int status_code = json.getInt("status");
			DevLog.logDebugTag("GEAsyncUrlChecker", "此软件安装状态" + status_code);
			// Status 1 returns "did"; any other status toasts the server's message or a default
			// and returns 0. Parse errors also return 0, which ScoreCheckTask treats as no points.
			if (status_code == 1) {
				return json.getInt("did");
			} else { // 此手机已安装过此应用
				String message = "此设备已安装过此应用";
				if (json.has("message")) {
					message = json.getString("message");
				}
				new NetUtil().showToast(context, message);
				return 0;
			}
		} catch (Exception e) {
			DevLog.logDebug("GENotifiDownLoader", e.toString());				
			return 0;
		}
	}

	/**
	 * 确保下载服务已绑定，然后开始下载
	 */
	final void ensureService() {
		DevLog.logDebugTag("GENotifiDownLoader", "开始绑定下载服务");

		// 绑定服务
		if (null == DevInstance.downService) {
			// 第一次使用的时候需要绑定多线程下载服务
			bindService();
		} else {				
			// 第n次下载走这了
			startDownload();
		}
	}

	// 绑定多线程服务
	private void bindService(){
		Intent intent = new Intent(context, com.welrerio.ge.service.DownService.class);
		context.startService(intent);
		serviceConnection = new DownServiceConnection(this);
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	// 真正的下载动作,这里把需要apk的下载链接和apk名称告诉下载服务
	final void startDownload() {
		DevLog.logDebugTag("Devloader","安装ing列表是否为空:"+(AppConstants.installingSoftMap==null?"空":"不为空"));
		// The package name is the key; a second request while it is present shows only a toast.
		// onDownError removes the entry.
		if(AppConstants.installingSoftMap==null||(!AppConstants.installingSoftMap.containsKey(softModel.getSoftPack()))){
			softModel.setInstalled(0);
			softModel.setSoftScoreState(0);
			// 加入安装列表
			if(AppConstants.installingSoftMap!=null){
				AppConstants.installingSoftMap.put(softModel.getSoftPack(), softModel);				
			}
			enqueueDownload();
		}else{
			new NetUtil().showToast(context,softModel.getSoftName()+"正在下载中。。");						
		}
	}

	// 将URL加入后台下载
	private void enqueueDownload() {


		if (null != DevInstance.downService) {
			if(DevInstance.isDevShowRemindScore){
				if(1 == softModel.getSignmark()){
					new NetUtil().showToast(context,"开始下载");
				}else if(DevInstance.isDevOpenIntegralWallScore && softModel.isCanGetScore()){
					new NetUtil().showToast(context,"恭喜你此次下载可以获得积分");
				}
			}

			DownBean bean = new DownBean();
			bean.setDataType("1");
			bean.setId(String.valueOf(softModel.getSoftID()));				
			log("softDID="+bean.getId());
			bean.setPackageName(softModel.getSoftPack());
			bean.setPostfix(".apk");

			bean.setSavePath(downloadDir); 	// 下载存储目录 
			// Title is "<softID>_<name>", e.g. "42_Chess", saved as "42_Chess.apk".
			bean.setTitle(softModel.getSoftID()+"_"+toFileNamePart(softModel.getSoftName()));  	// 下载标题

			bean.setLink(softModel.getSoftDown()); 	// 下载地址
			log(softModel.getSoftDown()+"\t"+bean.getId());
			bean.setSaveFileName(bean.getTitle() + bean.getPostfix());	// 保存文件名

			// Callbacks receive only the bean, so the tag is how they find this downloader.
			bean.setTag(this);

			registerListener();

			DevInstance.downService.down(bean);
		}
	}

	// 去掉名称中的路径分隔符，保证文件保存在下载目录内
	private static String toFileNamePart(String name) {
		if (name == null) {
			return null;
		}
		// E.g. "a/b\c" becomes "a_b_c"; a null name stays null.
		return name.replace('/', '_').replace('\\', '_').replace('\0', '_');
	}

	/**
	 * 注册监听各种回调事件
	 */
	private void registerListener(){
		// Each download sets a new listener on the shared service, replacing the previous one;
		// callbacks for older beans still reach their own downloader through the bean tag.
		DevInstance.downService.setOnDownListener(new DownEventListener(this));
	}

	/**
	 * 下载完成，或者错误，或者返回出错取消通知信息
	 */
	void cancelNotification(DownBean bean) {
		final int id = ((SoftDownloader) bean.getTag()).softModel.getSoftID();
		// 进度通知由 handler 在主线程更新，取消也经 handler，才不会被之后到达的进度重新显示
		handler.post(new Runnable() {
			@Override
			public void run() {
				notificationManager.cancel(id);
			}
		});
	}

	// 对传递过来的字节进行换算
	public static String formatSize(double size) {
		DecimalFormat df = null;
		String tempStr = "";
		double temp = 0;
		// Sizes of zero or less give an empty string. 2048000 bytes is 2000 KB, over 1024, so it
		// prints "1.95M"; 512000 prints "500.0K"; 500 prints ".5K".
		if (size > 0) {
			df = new DecimalFormat("#.0");
			temp = size / 1024;
			if (temp > 1024) {
				tempStr = new DecimalFormat("#.00").format(new BigDecimal(temp / 1024.0)) + "M";
			} else {
				tempStr = df.format(new BigDecimal(temp)) + "K";
			}
		}
		return tempStr;
	}

	// 安装下载后的应用
	final void installApk(File file, DownBean downBean) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// A file Uri with the APK MIME type opens the system package installer;
		// FLAG_ACTIVITY_NEW_TASK is required when starting from a non-activity context.
		intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * Builds and posts the notification once the download is queued. Style 0 shows the name and
	 * comment in the standard layout. Otherwise the mobile7_ge_notidown layout shows the icon, the
	 * title at 0% and an indeterminate bar that ProgressUpdateTask later fills.
	 */
	final void showNotification() {
		notification = new Notification();
		notification.icon = AppConstants.notifyIcon;
		notification.when= System.currentTimeMillis();
		notification.tickerText = softModel.getSoftComm();
		notification.flags= Notification.FLAG_AUTO_CANCEL;


		if(DevInstance.DEV_DOWN_STYLE == 0){

			Intent intent = new Intent();
			PendingIntent pendingIntent = PendingIntent.getActivity(
					context, 0,
					intent,
					PendingIntent.FLAG_IMMUTABLE);

			notification.setLatestEventInfo(context,
					softModel.getSoftName(),
					softModel.getSoftComm(),
					pendingIntent);

			notificationManager.notify(softModel.getSoftID(), notification);
		}else{
			notification.contentView = new RemoteViews(context
					.getPackageName(), NetUtil.getResourceId(
							context, "layout", "mobile7_ge_notidown"));

			// 把icon添加
			if(softModel.getSoftIcon() != null){
				notification.contentView.setImageViewBitmap(
						NetUtil.getResourceId(
								context, "id", "genotidownIcon"), 
								softModel.getSoftIcon());
			}
			notification.contentView.setTextViewText(
					NetUtil.getResourceId(
							context, "id", "genotidownTitle"),
							softModel.getSoftName() + " "
									+ 0 + "%");

			notification.contentView.setProgressBar(
					NetUtil.getResourceId(
							context, "id", "genotidownProgress"), 
							100, 
							0, 
							true);

			notification.contentIntent = PendingIntent.getActivity(context, 0,
					new Intent(),
					PendingIntent.FLAG_IMMUTABLE);
			notificationManager.notify(softModel.getSoftID(), notification);
		}
	}

	// 内部日志
	final void log(String msg) {
		// 打印测试信息
		if (DevInstance.isDevOpenTest) {
			// Tag is the text after the last dot of the class name, e.g. "SoftDownloader", logged
			// at error level.
			String tag = getClass().toString().substring(getClass().toString().lastIndexOf(".") + 1, getClass().toString().length());
			Log.e(tag, msg);
		}
	}

}
