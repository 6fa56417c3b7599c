package cn.melvono.vip.feng.ui;

import android.os.Handler;
import android.os.Looper;

import com.welrerio.ge.service.DownService;

/**
 * SDK 的共享设置与部件，由宿主应用设置
 */
public class DevInstance {

	/** 是否打印调试信息 */
	public static boolean isDevOpenTest = false;
	/** 开发者 ID */
	public static String DEVUID = "";
	/** 下载通知样式：0 系统通知，1 自定义布局 */
	public static int DEV_DOWN_STYLE = 0;
	/** 下载时是否提示可得积分 */
	public static boolean isDevShowRemindScore = false;
	/** 是否打开积分墙积分 */
	public static boolean isDevOpenIntegralWallScore = false;
	/** 1 积分墙，0 普通推荐 */
	public static int isDevIntegraWallOrNormalGE = 0;
	/** 绑定后的下载服务 */
	public static DownService downService = null;
	/** 主线程 Handler */
	public static Handler uiHandler = new Handler(Looper.getMainLooper());
	/** 把加载到的数据交给宿主应用的监听 */
	public static DevListenerManager listenerManager = new DevListenerManager();
}
