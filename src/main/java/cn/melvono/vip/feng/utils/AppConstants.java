/*
 * Process-wide mutable statics shared across the SDK: model maps keyed by package name, the list
 * of downloading ids, request URL suffixes and parameters, and default icon resources. None is
 * guarded by a lock.
 */
package cn.melvono.vip.feng.utils;

import cn.melvono.vip.feng.model.DevSoftModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * SDK 共享的常量与状态
 */
public class AppConstants {

	/** 正在安装（下载）的应用，以包名为键；由 SoftDownloader 创建 */
	public static HashMap<String, DevSoftModel> installingSoftMap = null;
	/**
	 * Like installingSoftMap, these start null and must be created before any code puts into them.
	 */
	public static HashMap<String, DevSoftModel> softInfoMap = null;
	public static HashMap<String, DevSoftModel> softCacheMap = null;
	/** 正在下载的应用 ID */
	public static ArrayList<Integer> downloadingIdList = null;
	/** 附加在请求地址后的参数 */
	public static String requestParams = "";
	/** 单应用推荐请求地址的后缀 */
	public static String SUFFIX = "";
	/** 更多应用请求地址的后缀 */
	public static String PARAM_SUFFIX = "";
	/** 下载来源类型 */
	public static int SOURCE_TYPE = 0;
	/** 默认积分 */
	public static int DEFAULT_SCORE = 0;
	/** 下载通知图标 */
	public static int notifyIcon = android.R.drawable.stat_sys_download;
	/** 没有图标时使用的默认图标 */
	public static int DEFAULT_ICON_RES_ID = android.R.drawable.sym_def_app_icon;
}
