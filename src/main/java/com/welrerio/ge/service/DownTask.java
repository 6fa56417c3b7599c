/*
 * Runs one download job for a DownLoaderBean on a worker thread. It matches the link's host
 * against the service's host lists and opens a probe connection, then splits the file into byte
 * ranges, each fetched by a FileDownloadThread on the service's thread pool. A one-second loop
 * sums progress, restarts stopped or slow segments and detects completion. handleDownloadResult
 * turns the numeric result of executeDownload into listener callbacks and MD5 checks, and on
 * errors calls itself again. Retry counters, expected MD5s, speed samples and the fastest URL live
 * on this instance and carry over between those calls.
 */
package com.welrerio.ge.service;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.bean.DownLoadWorkManager;
import com.welrerio.ge.bean.DownLoaderBean;
import com.welrerio.ge.util.ComputationalUtil;
import com.welrerio.ge.util.Constants;
import com.welrerio.ge.util.FileDownloadThread;
import com.welrerio.ge.util.HTTPTools;
import com.welrerio.ge.util.MD5Util;
import com.welrerio.ge.util.NetWorkUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;

import org.json.JSONObject;

/**
 * One instance serves one download job. Its fields are not reset between the recursive retries in
 * handleDownloadResult, so counters and maps accumulate across attempts.
 */
final class DownTask implements Runnable {
	final DownService service;
	/**
	 * Results of classifyLink. They choose the branch in executeDownload that builds and requests
	 * the link, and they choose the failure callback in connect.
	 */
	private final int TYPE_DEFAULT_HOST = 0;
	private final int TYPE_APK_BACKUP = 1;
	private final int TYPE_APK_CONTINUE = 2;
	private final int TYPE_MPK_BACKUP = 3;
	private final int TYPE_MPK_CONTINUE = 4;
	private final int TYPE_UNKNOWN = 5;
	
	/**
	 * Results of classifyUrl, a separate numbering from the TYPE_ values (1 is both URL_EGG and
	 * TYPE_APK_BACKUP). Don't compare across the two sets. resolveUrls and calcThreadCount switch
	 * on these.
	 */
	private final int URL_EGG = 1;
	private final int URL_APKE = 2;
	private final int URL_APK = 3;
	private final int URL_UNKNOWN = 4;
	private final int URL_MPK = 5;
	
	private DownLoaderBean downLoaderBean = null;
	/**
	 * Maps a download id to its expected MD5 string. The value comes from absoluteMd5 or from
	 * requestServerMd5, which stores null when the server status is not 1. verifyMd5 treats a null
	 * value as having no MD5.
	 */
	private Map serverMd5s = new HashMap();
	private Map pendingDownloads = new HashMap();
	private Map fallbackUrls = new HashMap();
	/**
	 * Per-second speed samples keyed "0" to "4" (tick count mod 5), read by averageSpeed. It is
	 * cleared when the stall reset fires.
	 */
	private Map speedSamples = new HashMap();
	private int maxRetries = 15;
	/**
	 * Holds at most one entry, under the key "url": the source URL of the thread last judged
	 * fastest by checkSpeed. A failed segment restarts on it when it differs from the old URL.
	 */
	private Map fastUrls = new HashMap();
	/**
	 * Counts failed attempts made while the network is up. The same value is passed to
	 * executeDownload as times, so it also rotates mirror hosts; at 5 the job is abandoned.
	 */
	private int retryCount = 0;
	/**
	 * Counts attempts that ended with no network. Each one sleeps 3 s; at 3 the job is abandoned.
	 */
	private int idleCount = 0;
	/**
	 * The fewest bytes a segment must gain between its 10-tick checks in checkSpeed before it is
	 * stopped and restarted.
	 */
	private int minBytesPerCheck = 2048;
	/**
	 * How many times one segment may be restarted in a single attempt. Going past this throws, and
	 * the attempt ends with code 2.
	 */
	private int maxErrors = 10;
	int threadCount = 5;
	HttpURLConnection connection = null;
	/**
	 * Read and written only through the synchronized requestSucceeded(Boolean). The default-host
	 * branch proceeds only while it is still false.
	 */
	private boolean requestSucceeded = false;
	/**
	 * Set per attempt from the probe's response headers. When false, a single thread downloads the
	 * whole file.
	 */
	private boolean multiThread = false;
	/**
	 * When both this and absoluteMd5 are non-empty, classifyLink picks the BACKUP types, and the
	 * MD5 is used without asking the server. The CONTINUE branches overwrite both from the
	 * DownBean.
	 */
	private String absolutePath = null;
	private String absoluteMd5 = null;
	/**
	 * Delay for the timer started in scheduleTimeout. It is also the cutoff below which a failed
	 * default-host request waits an extra second.
	 */
	private long timeoutMillis = 5000;

	/**
	 * 带有绝对路径与 md5 的构造方法
	 * 
	 * @param absolutePath
	 * @param absoluteMd5
	 */
	public DownTask(DownService service, DownLoaderBean downLoaderBean,
			String absolutePath, String absoluteMd5) {
		this.service = service;
		this.downLoaderBean = downLoaderBean;
		this.absolutePath = absolutePath;
		this.absoluteMd5 = absoluteMd5;
	}

	/**
	 * 不带绝对路径与 md5 的构造方法
	 */
	public DownTask(DownService service, DownLoaderBean downLoaderBean) {
		// Leaves absolutePath and absoluteMd5 null, so classifyLink uses only the host-based
		// CONTINUE, default-host or unknown types.
		this.service = service;
		this.downLoaderBean = downLoaderBean;
	}

	@Override
	public void run() {

		try {
			// onAppDownFirst fires only when the position database has no row for this id and data
			// type, meaning the item has never been started.
			DownBean downBean = downLoaderBean.getDownBean();
			// 判断是不是第一次执行本下载操作,并且数据库里存不存在这条数据
			if (service.ds_listener != null) {
				if (null != downBean
						&& !service.downPositionDB.isExist(downBean.getId(),
								downBean.getDataType())) {
					service.ds_listener.onAppDownFirst(downLoaderBean);
				}
			}

			// A non-zero golden-egg state only triggers the verification callback; the download
			// goes on afterwards either way.
			if (downBean.getGoldenEggsState() != 0) // 检测金蛋
			{
				if (service.listener != null) {
					service.listener.onDownVerificationEggs(downLoaderBean);
				}
			}

			// Cancellation is checked before any network work. Reason code 7 is the same one
			// passed when a running download is cancelled.
			if (downLoaderBean.isCancelDown()) {
				if (service.listener != null) { // 开始前提示取消
					service.listener.onDownCancel(downLoaderBean, 7);
				}
				downLoaderBean.setRunning(false); // 设置为非运行状态

				downLoaderBean.setDownBean(null); // 没有要下载的任务
				downLoaderBean.setRequestDownNum(0); // 请求下载资源的重复次数为0
			} else {
				// handleDownloadResult may recurse several times before it returns, so the running
				// flag is cleared only after the last attempt.
				handleDownloadResult(); // 处理下载结果
				downLoaderBean.setRunning(false); // 下载结束后把执行状态改为非执行
			}

		} catch (Exception e) {
			// Any exception from the listeners or the download path is only logged here; the
			// bean's flags stay as the failing step left them.
			service.L("run 方法层异常:  " + e);
		}
	}

	/**
	 * 处理下载结果 ， 下载完成 md5 → 成功 下载完成 md5 → 失败 下载异常 网络 取消
	 */

	private void handleDownloadResult() {

		// Makes one attempt per call; retries recurse. retryCount tells executeDownload which
		// mirror host to use.
		service.L(downLoaderBean.getId()  + " 号下载空间，下载开始下载，重复次数为：" + retryCount);

		// Result codes: 1 downloaded, 2 error, 4 cancelled, 6 file already on disk and verified, 7
		// default-host request timed out.
		int exeDown = executeDownload(retryCount); // 执行下载操作
		service.L(downLoaderBean.getId()  + " 号下载空间，exeDown = " + exeDown);

		DownBean downBean = downLoaderBean.getDownBean(); // 获取本标任务

		switch (exeDown) {
		// Cancelled mid-download. The bean is emptied and marked cancelled so no further work is
		// started for it.
		case 4: // 取消
			downLoaderBean.setRunning(false); // 下载设置取消
			if (service.listener != null) {
				service.listener.onDownCancel(
						downLoaderBean,
						7);

			}
			if (service.ds_listener != null) {
				service.ds_listener.onDownCancle(downLoaderBean);
			}
			downLoaderBean.setDownBean(null); // 没有要下载的任务
			downLoaderBean.setRequestDownNum(0); // 请求下载资源的重复次数为0
			downLoaderBean.setCancelDown(true);
			break;
		// Download finished. The file is checked against serverMd5s, which may have been filled
		// asynchronously by Md5FetchTask while the segments ran.
		case 1: // 下载完成
			service.L(downLoaderBean.getId()  + " 号下载空间，下载元素："
					+ downBean.getId() + " 完成,正在进行md5验证...");
			if (service.listener != null) // 下载完成提示md5 验证中...
			{
				service.listener.onVerifyMd5(downBean);
			}

			if (service.ds_listener != null) // 准备下载完成提示
			{
				service.ds_listener.onDownFinish(downLoaderBean);
			}

			if (verifyMd5(downBean, downBean.getSaveFile())) {
				service.L(downLoaderBean.getId()  + " 号下载空间，下载元素："
						+ downBean.getId() + " 完成，验证成功");

				// Clearing the saved positions means a later download of the same id starts from
				// zero, not from the old segment offsets.
				service.downPositionDB.resetData(downBean.getId(),
						downBean.getDataType()); // 清除数据
				downLoaderBean.setRunning(false); // 设置为非运行状态

				if (service.listener != null) // 下载完成提示成功
				{
					service.listener.onDownFinish(downBean);
				}
				if (service.ds_listener != null) // 准备下载完成提示可以安装了
				{
					service.ds_listener
							.onDownFinishVerifySuccess(downLoaderBean);
				}
				downLoaderBean.setDownBean(null); // 没有要下载的任务
				downLoaderBean.setRequestDownNum(0); // 请求下载资源的重复次数为0
			} else 
			{
				// The saved positions are cleared on a mismatch too. Error type 2 marks an MD5
				// failure for the listener.
				service.downPositionDB.resetData(downBean.getId(), downBean.getDataType());

				service.L(downLoaderBean.getId()  + " 号下载空间，下载元素："
						+ downBean.getId() + " 完成，md5验证失败");
				downLoaderBean.setDownBean(null); // 没有要下载的任务
				downLoaderBean.setRequestDownNum(0); // 请求下载资源的重复次数为0
				downLoaderBean.setRunning(false);
				downLoaderBean.setCancelDown(true);
				if (service.listener != null) // 提示某个东西下载完成但是md5验证失败
				{
					downBean.setErrorType(2);
					service.listener.onDownError(downBean,
							downBean.getErrorType());
				}

			}

			break;

		// Code 6 comes only from the check, made before any segment starts, of a complete local
		// file. The pre-check onDownFinish of case 1 never ran, so both ds_listener callbacks are
		// fired here.
		case 6: // 本地文件已验证
			service.downPositionDB.resetData(downBean.getId(),
					downBean.getDataType()); // 清除数据
			service.L(downLoaderBean.getId() + " 号下载空间，下载元素："
					+ downBean.getId() + " 完成，验证成功");
			downLoaderBean.setRunning(false); // 设置为非运行状态

			if (service.listener != null) // 下载完成提示成功
			{
				service.listener.onDownFinish(downBean);
			}
			if (service.ds_listener != null) // 准备下载完成提示可以安装了
			{
				service.ds_listener.onDownFinish(downLoaderBean);
				service.ds_listener.onDownFinishVerifySuccess(downLoaderBean);
			}
			downLoaderBean.setDownBean(null); // 没有要下载的任务
			downLoaderBean.setRequestDownNum(0); // 请求下载资源的重复次数为0
			break;

		// A timeout is only logged. The DownBean is kept on the bean, and run then clears the
		// running flag; no retry follows.
		case 7: // 请求超时
			String strId = downBean != null ? downBean.getId() : null;
			service.L(downLoaderBean.getId() + " 号下载空间，下载元素："
					+ strId + " 下载请求down超时");

			break;

		// Covers code 2 and any other value. With the network up: attempts with times 0,1,2,3,4
		// run, and after the fifth failure retryCount is 5, so the job is dropped. With no
		// network: after a 3 s sleep it recurses until idleCount reaches 3. Both counters persist,
		// so mixed failures add up.
		default:
			if (NetWorkUtil.checkDownloadNetWork(service)) {
				retryCount++;

				String tempStr = "下载错误类为：" + downLoaderBean.getDownBean().getErrorType()
						+ " 重复下载次数为: " + retryCount
						+ "  资源id： " + downLoaderBean.getDownBean().getId();
				service.L(tempStr);

				if (retryCount < 5) {
					handleDownloadResult(); // 重新处理下载
				} else {
					downLoaderBean.setDownBean(null); // 下载对象清除
					downLoaderBean.setRequestDownNum(0); // 请求下载资源的重复次数为0
					downLoaderBean.setRunning(false); // 设置为非运行状态
					downLoaderBean.setCancelDown(true);
					if (service.listener != null) { // 提示下载错误
						service.listener.onDownError(downBean, downBean.getErrorType());
					}
					service.L(tempStr);
				}
			} else {
				idleCount++;
				try {
					service.L("无网络下载异常，休眠,等待一段时间,休眠次数：" + idleCount);
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					service.L("休眠异常: " + e);
				}

				if (idleCount < 3) {
					// 处理下载
					handleDownloadResult(); // 重新处理下载
				} else {
					service.L("休眠次数：" + idleCount + " 停止，结果是下载异常");
					downLoaderBean.setDownBean(null); // 下载对象清除
					downLoaderBean.setRequestDownNum(0); // 请求下载资源的重复次数为0
					downLoaderBean.setRunning(false); // 设置为非运行状态
					downLoaderBean.setCancelDown(true);

					if (service.listener != null) { // 提示下载错误
						service.listener.onDownError(downBean, downBean

						.getErrorType());
					}
				}

			}
			break;

		}
	}

	/**
	 * Opens the link through NetWorkUtil and accepts it only with status 200, a positive content
	 * length and a final path accepted by service.downUrlFilter. Any failure is caught here: the
	 * matching error callback fires and null is returned.
	 */
	private HttpURLConnection connect(DownBean downBean, int downType) {
		try {
			service.L(downBean.getId() + "    " + absolutePath + "  请求下载地址："
					+ downBean.getLink());
			HttpURLConnection connection = NetWorkUtil
					.getNetWorkConnect(downBean.getLink());
			service.L("666666666666666666666");
			int code = connection.getResponseCode();
			service.L(downBean.getId() + "   " + absolutePath + "   服务器放回状态码："
					+ code);
			// The empty block is the success case; it falls through to return the connection.
			if (code == 200
					&& connection.getContentLength() > 0
					&& service.downUrlFilter(connection.getURL().getPath())) {

			} else {
				// Error type 1 records a 404 for the listener; other rejected responses keep the
				// DownBean's current error type.
				if (code == 404) {
					downBean.setErrorType(1);
				}
				connection.disconnect();
				throw new Exception(downBean.getId() + ": 请求地址：" + downBean.getLink()
						+ "\n" + "返回状态码：" + code + "数据长度："
						+ connection.getContentLength());
			}
			return connection;

		} catch (Exception e) {
			service.L(e);
			if (service.ds_listener != null) {
				// Backup and continue failures share callbacks for apk and mpk. TYPE_UNKNOWN is
				// never passed, since callers pass a fixed type.
				switch (downType) {
				case TYPE_DEFAULT_HOST:
					service.ds_listener.onRequestDownError(downBean);
					break;
				case TYPE_APK_BACKUP:
					service.ds_listener.onRequestStandbyDownError(downBean); // 提示备用地址连接错误
					break;
				case TYPE_APK_CONTINUE:
					service.ds_listener.onRequestContinueDownError(downBean); // 提示继续下载地址连接错误
					break;
				case TYPE_MPK_BACKUP:
					service.ds_listener.onRequestStandbyDownError(downBean); // 提示备用地址连接错误
					break;
				case TYPE_MPK_CONTINUE:
					service.ds_listener.onRequestContinueDownError(downBean); // 提示继续下载地址连接错误
					break;
				default:
					break;
				}
			}
		}
		return null;
	}

	private void scheduleTimeout(final DownLoaderBean downLoaderBean) {

		// Creates a new Timer on each call. TimeoutTask gets the timer, this task and the bean,
		// and runs once after timeoutMillis.
		Timer timer = new Timer();
		timer.schedule(new TimeoutTask(this, downLoaderBean, timer), timeoutMillis);
	}

	/**
	 * A null argument only reads; a non-null argument stores, then returns. Both are synchronized
	 * on this task so callers on other threads see one value.
	 */
	synchronized boolean requestSucceeded(Boolean done) {
		if (done != null) {
			requestSucceeded = done;
		}
		return requestSucceeded;
	}

	/**
	 * Uses two rule sets. With absolute path and MD5: apk, apke or egg host gives APK_BACKUP; mpk
	 * host gives MPK_BACKUP; otherwise data type "1" or "2" decides, then the default host, then
	 * UNKNOWN. Without them: apk-family host gives APK_CONTINUE, mpk host MPK_CONTINUE, default
	 * host DEFAULT_HOST, else UNKNOWN. The initial -1 is always replaced.
	 */
	private int classifyLink(DownBean downBean) {
		int downType = -1;
		if (null != absoluteMd5 && null != absolutePath
				&& absoluteMd5.length() > 0 && absolutePath.length() > 0) {
			if (hostMatches(service.locallApkHost, downBean.getLink()) || hostMatches(service.locallApkeHost, downBean.getLink()) || hostMatches(service.locallEggHost, downBean.getLink())) {
				downType = TYPE_APK_BACKUP;
			} else if (hostMatches(service.locallMpkHost, downBean.getLink())) {
				downType = TYPE_MPK_BACKUP;
			} else {
				if (downBean.getDataType().equals("1")) {
					downType = TYPE_APK_BACKUP;
				} else if (downBean.getDataType().equals("2")) {
					downType = TYPE_MPK_BACKUP;
				} else if (hostMatches(service.loacallDownHost, downBean.getLink())) {
					downType = TYPE_DEFAULT_HOST;
				} else {
					downType = TYPE_UNKNOWN;
				}
			}
		} else if (hostMatches(service.locallApkHost, downBean.getLink()) ||
				hostMatches(service.locallApkeHost, downBean.getLink()) ||
				hostMatches(service.locallEggHost, downBean.getLink())) {
			downType = TYPE_APK_CONTINUE;
		} else if (hostMatches(service.locallMpkHost, downBean.getLink())) {
			downType = TYPE_MPK_CONTINUE;
		} else if (hostMatches(service.loacallDownHost, downBean.getLink())) {
			downType = TYPE_DEFAULT_HOST;
		} else {
			downType = TYPE_UNKNOWN;
		}
		return downType;
	}

	/**
	 * 执行下载操作，这里封装了下载的所有代码。
	 * 返回 1 下载完成，2 下载错误，4 取消，6 本地文件已验证，7 请求超时
	 */
	private int executeDownload(int times) {
		// times is retryCount, 0 to 4. It picks mirror hosts for the link and the first source of
		// each segment.
		DownBean downBean = downLoaderBean.getDownBean(); // 获取本标任务
		downBean.setDownloadSpeed(0); // 初始化下载速度变量为0
		connection = null;
		pendingDownloads.put(downBean.getId(), null);

		// The value returned when the outer catch fires.
		int exeDown = 2; // 错误的资源
		DownLoadWorkManager managers[] = null;

		try {
			FileDownloadThread threads[] = null;
			if (service.ds_listener != null) {
				service.ds_listener.onIntoDownloadMethod(downLoaderBean);
			}

			// 如果有主机,源列表为常用域名列表
			int newConn = classifyLink(downBean);

			service.L("下载状态类型为： " + newConn);
			// Each branch sets the DownBean's link and calls connect. When connect returns null,
			// connection.getURL() below throws, and the outer catch turns that into 2, unless a
			// cancel returns 4 first.
			switch (newConn) {

			case TYPE_DEFAULT_HOST:
				// 默认主机：附加渠道号并启动请求超时计时
				if (downBean.getLink() != null && service.Channel != null
						&& !downBean.getLink().contains(service.Channel)) {
					downBean.setLink(downBean.getLink() + "-" + service.Channel);
				}
				// The timer starts before the request, so TimeoutTask can fire while connect is
				// still blocking.
				scheduleTimeout(downLoaderBean);
				if (service.ds_listener != null) {
					service.ds_listener.onRequestDownStart(downLoaderBean);
				}
				long requestStart = System.currentTimeMillis();
				connection = connect(downBean, TYPE_DEFAULT_HOST);
				// Continues only when the flag is still false and a connection exists; any other
				// case falls through to the timeout report.
				if (!requestSucceeded(null) && connection != null) {
					if (service.ds_listener != null && connection != null) {
						service.L(downBean.getId() + " " + absolutePath + " 请求down成功");
						service.ds_listener.onRequestDownSuccess(downLoaderBean);
					}
					break;
				}
				if (service.ds_listener != null) {
					service.ds_listener.onRequestDownTimeOut(downLoaderBean);
				}
				// A failure that came back within timeoutMillis waits one more second before code
				// 7 is returned.
				if (System.currentTimeMillis() - requestStart <= timeoutMillis) {
					Thread.sleep(1000);
				}
				return 7;

			case TYPE_APK_BACKUP:
				// times 4 is the last attempt. Non-egg links then move to the apke hosts, while
				// egg links keep their current link. Otherwise the host index is times modulo the
				// list size: with three apk hosts, times 2 uses index 2.
				if (times == 4) {
					if (downBean.isEgg()) {
						service.L("apk备用地址下载→ 金蛋 ,错误次数→" + times + "：" + downBean.getLink());
					} else {
						int hostIndex = times % service.locallApkeHost.length;
						downBean.setLink(service.locallApkeHost[hostIndex]
								+ absolutePath);
						service.L("apke备用地址下载：错误次数→" + times + ": " + downBean.getLink());
					}
				} else {
					if (downBean.isEgg()) {
						int hostIndex = times % service.locallEggHost.length;
						downBean.setLink(service.locallEggHost[hostIndex]
								+ absolutePath);
						service.L("apk备用地址下载→ 金蛋：" + downBean.getLink());
					} else {
						int hostIndex = times % service.locallApkHost.length;
						downBean.setLink(service.locallApkHost[hostIndex]
								+ absolutePath);
						service.L("apk备用地址下载→ 正常资源：" + downBean.getLink());
					}
				}

				if (service.ds_listener != null) {
					service.ds_listener.onRequestStandbyDownStart(downLoaderBean);
				}

				{
					connection = connect(downBean, TYPE_APK_BACKUP);
					if (service.ds_listener != null) {
						if (connection != null) {
							service.L(downBean.getId() +" " + absolutePath + " 请求备用地址成功");
							service.ds_listener.onRequestStandbyDownSuccess(downLoaderBean);
						}
					}
				}
				break;

			case TYPE_APK_CONTINUE:
			case TYPE_UNKNOWN:
				if (service.ds_listener != null) {
					service.ds_listener.onRequestContinueDownStart(downLoaderBean);
				}

				// On the last attempt an apk-host link is moved to an apke host. None of the
				// rotated apke URLs equals the apk-host link, so rotateHosts keeps the order and
				// entry 0 (first apke host plus the path) is used.
				if (times == 4) {
					if (hostMatches(service.locallApkHost,
							downBean.getLink())) {

						String localLink[] = rotateHosts(
								service.locallApkeHost,
								downBean.getLink());
						if (localLink != null && localLink.length > 0) {
							if (localLink[0] != null && localLink[0].length() > 0) {
								downBean.setLink(localLink[0]); // 修正开头域名
							}
						}
					}
					service.L("错误次数为：" + times + "引用的下载地址为：" + downBean.getLink());
				}

				{
					connection = connect(downBean, TYPE_APK_CONTINUE);
					// The absolute fields are taken from the DownBean and written back to it after
					// redirect resolution below.
					absoluteMd5 = downBean.getAbsoluteMd5();
					absolutePath = downBean.getAbsolutePath();
					if (service.ds_listener != null) {
						if (connection != null) {
							service.ds_listener.onRequestContinueDownSuccess(downLoaderBean);
						}
					}
				}
				break;
			case TYPE_MPK_BACKUP:
				// Always uses the first mpk host, whatever times is. No success callback fires in
				// this branch, only a log line.
				StringBuilder newUrlBuilder = new StringBuilder(service.locallMpkHost[0]);
				newUrlBuilder.append(absolutePath);
				downBean.setLink(newUrlBuilder.toString());
				service.L("mpk备用地址下载→ 正常资源：" + downBean.getLink());

				if (service.ds_listener != null) {
					service.ds_listener.onRequestStandbyDownStart(downLoaderBean);
				}
				{
					connection = connect(downBean, TYPE_MPK_BACKUP);
					if (service.ds_listener != null) {
						if (connection != null) {
							service.L(downBean.getId() + " " + absolutePath + " 请求备用地址成功");
						}
					}
				}

				break;
			case TYPE_MPK_CONTINUE:
				if (service.ds_listener != null) {
					service.ds_listener.onRequestContinueDownStart(downLoaderBean);
				}
				{
					connection = connect(downBean, TYPE_MPK_CONTINUE);
					absoluteMd5 = downBean.getAbsoluteMd5();
					absolutePath = downBean.getAbsolutePath();
					if (service.ds_listener != null) {
						if (connection != null) {
							service.ds_listener.onRequestContinueDownSuccess(downLoaderBean);
						}
					}
				}
				break;

			}

			// A cancel raised while connecting returns 4 before the file is touched.
			if (downLoaderBean.isCancelDown()) {
				service.L("在请求跳转地址时用户点击取消 ");
				return 4;
			} else {
				service.L("请求跳转地址已过：conn = " + connection);
				// 获取重定向URL
				URL url = connection.getURL();
				int length = connection.getContentLength();
				downBean.setSize(length); // 设置要下载的文件的大小

				File file = new File(downBean.getSavePath());
				file.mkdirs();// 建立多级目录结构

				String responseUrl = url.toString();
				String newPath = url.getPath();

				// The redirected URL replaces the link on the DownBean, so the next attempt's
				// classifyLink sees the redirected host.
				downBean.setLink(responseUrl);
				downBean.setAbsoluteMd5(absoluteMd5);
				downBean.setAbsolutePath(absolutePath);
				downBean.setAfterJumpLink(responseUrl);

				multiThread = false;

				// 服务器支持分段下载时开启多线程
				if (supportsRange(connection, downBean)) {
					multiThread = true;
				}
				connection.disconnect(); // 探测连接只取头信息，各段由下载线程另行连接
				service.L(downBean.getId() + " " + absolutePath
						+ " " + "得到的长地址路径：" + newPath);

				service.L(downBean.getId() + " " + absolutePath
						+ " " + "得到的长地址: " + responseUrl);

				service.L(downBean.getId() + " " + absolutePath
						+ " " + "得到的数据大小：" + length);

				// The filter is applied again to the redirected path. If it fails, error type 1 is
				// set when the path contains 404.html, otherwise 4, and the throw becomes code 2.
				if (!service.downUrlFilter(newPath)) {
					String oldUrl = (String) fallbackUrls.get(downBean.getId());
					if (oldUrl != null && !oldUrl.equals("")) {
						service.downUrlFilter(oldUrl);
					}
					if (newPath != null && newPath.contains("404.html")) {
						downBean.setErrorType(1); // 404 类型
					} else {
						downBean
								.setErrorType(4); // URL 不匹配
					}
					throw new Exception(downBean.getId() + "   "
							+ "错误类型：后缀不匹配\n" + "请求地址：" + downBean.getLink()
							+ "\n" + "返回的长地址为：" + responseUrl);
				}	


				String host = "http://" + url.getHost();
				// Same index formula as the apke choice in the backup branch. When the final host
				// equals that apke host, onRequestSourceStation fires.
				if (service.locallApkeHost[times	% service.locallApkeHost.length]
						.equals(host)) {
					if (service.ds_listener != null) // 提示服务器源站
					{
						service.ds_listener
								.onRequestSourceStation(downLoaderBean);
					}
				}

				File saveFile = new File(file, downBean.getSaveFileName());

				service.L(downBean.getId() + "   " + "存储文件地址："
						+ saveFile.getAbsolutePath());

				// createNewFile leaves an existing file in place, so the length read next includes
				// bytes from earlier attempts.
				saveFile.createNewFile();
				downBean.setSaveFile(saveFile);
				long currentLength = saveFile.length();

				// 本地文件大小与要下载的大小一致且大于0时先做校验
				// 如果有MD5我们就验证下如果没有就只验证下后缀
				if (length == currentLength && currentLength > 0) {
					service.L(downBean.getId() + "   " + "本地已经存在，该文件："
							+ saveFile.getAbsolutePath() + "\n"
							+ ",正在进行md5验证");
					if (service.listener != null) { // 下载完成提示md5 验证中...
						service.listener.onVerifyMd5(downBean);
					}

					// requestServerMd5 runs synchronously here. When it has no MD5, only .apk
					// files get the package-parse check, and other types are downloaded again over
					// the existing file.
					if (requestServerMd5(downBean, responseUrl)) {
						if (verifyMd5(downBean, saveFile)) {
							exeDown = 6;
							return exeDown;
						} else {
							service.downPositionDB.resetData(downBean.getId(),downBean.getDataType());
							saveFile.delete(); // 文件损坏,删除
							saveFile.createNewFile(); // 创建新的文件
							downBean.setSaveFile(saveFile); // 修改存储路径
							service.L("本地缓存数据文件已经损坏,清楚缓存，重新开始下载");
							if (service.ds_listener != null) { // 缓存数据的提示
								service.ds_listener
										.onResetDown(downLoaderBean);
							}
						}
					} else {
						if (downBean.getPostfix().equals(".apk")) {
							if (verifyApk(saveFile)) {
								service.L(downBean.getId()	+ "   " + "该文件："+ saveFile.getAbsolutePath()+ "\n"	+ ",无法获取服务端，md5值仅做简单 apk验证");
								exeDown = 6;
								return exeDown;
							}
						}
					}

				} else if (currentLength > length) {
					service.downPositionDB.resetData(downBean.getId(), downBean.getDataType());
					saveFile.delete(); // 文件损坏,删除
					saveFile.createNewFile(); // 创建新的文件
					downBean.setSaveFile(saveFile); // 修改存储路径
				} else if (currentLength == 0) {
					service.downPositionDB.resetData(downBean.getId(), downBean.getDataType());
				}

				// With an absolute MD5 the server is not asked. Otherwise the fetch runs in the
				// background, and if it has stored nothing when verifyMd5 runs, the file-type
				// fallback decides.
				if (absoluteMd5 != null && absolutePath != null
						&& absoluteMd5.length() > 0 && absolutePath.length() > 0) {
					serverMd5s.put(downBean.getId(), absoluteMd5); // 如果有了md5不用在请求了
				} else {
					fetchServerMd5(downBean, responseUrl); // 获取服务端源文件的md5值
				}

				// 源站多域名状态
				String[] urls = resolveUrls(responseUrl);
				// 获得开始结束位置
				int desiredThreads = 1;
				// Saved start offsets indexed by thread number. The loop below reads entries 0 to
				// desiredThreads-1, so the database must return at least that many.
				long[] startPosition = service.downPositionDB.getDownloadPositionById(	downBean.getId(),downBean.getDataType());

				if (multiThread) {
					desiredThreads = calcThreadCount(responseUrl, length);
					service.L("本次任务为：" + desiredThreads + " 线程," + urls.length	+ " 点下载");
				} else {
					service.L("本次任务为：" + desiredThreads + " 线程," + urls.length	+ " 点下载");
				}
				// block is length divided by threads, rounded up: 10,000,000 bytes over 3 threads
				// gives block 3,333,334.
				threads = new FileDownloadThread[desiredThreads];

				// 根据线程决定每个Block

				int block = (length % threads.length) == 0 ? length	/ threads.length : length
						/ threads.length + 1;// 对总的长度除以线程个数，得到的是每个线程大概要下载的数据量

				managers = new DownLoadWorkManager[desiredThreads];

				// Segment i starts at 0 for i=0, else at i*block+1, and ends at min(block*(i+1),
				// length); the last segment always ends at length. With block 3,333,334, thread 1
				// covers 3,333,335 to 6,666,668. A larger saved offset from the database replaces
				// the start.
				for (int i = 0; i < desiredThreads; i++) {
					long tem_startPosition = i == 0 ? 0 : (i * block) + 1;
					long startPosition2 = (i == 0 ? 0 : (i * block) + 1) > startPosition[i] ? (i == 0 ? 0
							: (i * block) + 1)
							: startPosition[i];
					long endPosition = (block * (i + 1)) > length ? length: (block * (i + 1));
					if (i == desiredThreads - 1) {
						endPosition = length;
					}

					service.L(downBean.getId() + "   " + i + " 号，线程"
							+ "下载到的数据大小为 -> "
							+ (startPosition2 - tem_startPosition)
							+ "  tem_startPosition = " + tem_startPosition
							+ "  startPosition =  " + startPosition2
							+ "    endPosition = " + endPosition);

					// Spreads threads over the mirrors and shifts them by the attempt number. With
					// 3 URLs and times 1, threads 0, 1, 2 use URLs 1, 2, 0.
					int urlIndex = (i + times) % urls.length;// 接上次错误地址继续下载
					String fileUrl = urls[urlIndex];
					threads[i] = new FileDownloadThread(service, downBean,	multiThread, i, new URL(fileUrl), saveFile, startPosition2, endPosition, startPosition2);
					managers[i] = new DownLoadWorkManager(i, 0, threads[i]);
					// A segment whose start has reached its end is not run, only marked complete,
					// so the done check can pass.
					if (endPosition > startPosition2) {
						managers[i].setOldPosition(startPosition2);
						service.threadPoolExecutor.execute(managers[i].getDownThread()); // 启动下载线程
					}
					else
						// 该段已经下载完成
						threads[i].setFinishedWord(true);
					service.L(downBean.getId() + "   " + i + "号线程，数据源  \n-> " + fileUrl + "\n");
				}

				int downedAllSize = 0, counter = 0, totalSize = 0;
				long old_down_speed = 0;
				long times_nw_sleep = 0;
				// 循环判断下载线程是否都已经下载完状态,其实就是每秒钟看下载进度是不是走了
				boolean done = false;

				// Progress starts from length modulo the thread count, so 10,000,000 over 3
				// threads starts at 1.
				totalSize = length % threads.length; // 下载进度累加的初始值
				boolean network = NetWorkUtil.checkDownloadNetWork(service);
				// One pass per second. The loop ends on completion, on cancel, or when the
				// previous pass found no network.
				while (!done && !downLoaderBean.isCancelDown() && network) { // 下面方法会每秒执行一次,这个while方法会一直执行
					downLoaderBean.setRunning(true); // 设置下载任务为运行状态
					network = NetWorkUtil.checkDownloadNetWork(service);

					downedAllSize = totalSize;

					counter++;// 计数器，记录循环的秒数
					// Thread 0 counts its current offset. Each other thread counts its offset
					// minus the previous thread's end: thread 1 at 4,000,000 after an end of
					// 3,333,334 adds 666,666.
					for (int i = 0; i < managers.length; i++) {
						long down_speed = 0;
						if (i == 0) {
							down_speed = managers[i].getDownThread().getCurPosition();
							downedAllSize += managers[i].getDownThread().getCurPosition();
							managers[i].setCurPosition(managers[i].getDownThread().getCurPosition());
						} else {
							down_speed = managers[i].getDownThread().getCurPosition() - managers[i - 1].getDownThread().getEndPosition();
							downedAllSize += managers[i].getDownThread().getCurPosition() - managers[i- 1].getDownThread().getEndPosition();
							managers[i].setCurPosition(managers[i].getDownThread().getCurPosition());
						}
						// 处理下载异常Exception
						if (!downLoaderBean.isCancelDown()	&& NetWorkUtil.checkDownloadNetWork(service))// 不是取消且有网
						{
							// Finished but not marked complete means the thread stopped early: by
							// error, by checkSpeed, or by the stall reset. Each such stop counts
							// one error, and exceeding maxErrors ends the attempt.
							if (managers[i].getDownThread().isFinished()	&& !managers[i].getDownThread().isFinishedWord()) {
								// 错误计数默认从0开始, 每次错误都把该值加1,
								// 线程重新开始下载之前会在初始化线程时读取一次数据
								long[] timeOutPosition = service.downPositionDB.getDownloadPositionById(downBean.getId(),downBean.getDataType());
								int thread_id = managers[i].getDownThread() .getThread_id();
								managers[thread_id].setErrorNumber(managers[thread_id].getErrorNumber() + 1);
								if (managers[thread_id].getErrorNumber() > maxErrors)// 错误次数超过上限，放弃本轮下载
								{
									throw new Exception(downBean.getId() + "   " + thread_id + " 号线程，"
													+ "错误次数太多了，算了吧，放弃！！等待下轮下载吧!\n" + "引用的下载地址："+ managers[thread_id].getDownThread().getUrl().toString());
								}
								// 未完成分配的下载任务，准备重新下载
								long tem_startPosition = thread_id == 0 ? 0 : (thread_id * block) + 1;
								tem_startPosition = (tem_startPosition > timeOutPosition[thread_id]) ? tem_startPosition: timeOutPosition[thread_id];
								long endPosition = (block * (thread_id + 1)) > length ? length: (block * (thread_id + 1));
								if (tem_startPosition < endPosition) {

									service.L(downBean.getId() + "   " + thread_id + "号线程，"
											+ "错误次数： "
											+ managers[thread_id].getErrorNumber()
											+ " 未完成分配的下载任务提前停止，现重新开启，继续下载..\n");
									
									String oldUrl = managers[thread_id].getDownThread().getUrl().toString();
									// Moves to the next mirror after the old one; indexOfUrl gives
									// 0 for an unknown URL, so that case moves to index 1. The
									// recorded fastest URL takes precedence when it differs from
									// the old one.
									int urlIndex = (indexOfUrl(oldUrl, urls) + 1)
											% urls.length;
									String fileUrl = urls[urlIndex];
									String highUrl = (String) fastUrls.get("url"); // 获取高速地址
									if (highUrl != null	&& highUrl.length() > 0) {
										if (!oldUrl.equals(highUrl)) {
											fileUrl = highUrl;
											service.L(thread_id + "号线程，使用高速地址...\n");
										}
									}
				
									service.L(downBean.getId() + "   " + thread_id + "号线程，"
											+ "数据源 \n-> " + fileUrl + "\n");

									FileDownloadThread fdt = new FileDownloadThread(
											service, downBean,multiThread, thread_id, new URL(fileUrl), saveFile,
											tem_startPosition,endPosition, tem_startPosition);

									// Resetting downTimes restarts the 10-tick measurement window
									// in checkSpeed for the new thread.
									managers[thread_id].setOldPosition(tem_startPosition);
									managers[thread_id].setDownThread(fdt);
									managers[thread_id].setDownTimes(0);
									service.threadPoolExecutor.execute(managers[thread_id].getDownThread());
									Thread.sleep(500);
								} else {
									// 该段已经下载完成
									managers[i].getDownThread().setFinishedWord(true);
								}
							}
						}
					}

					// Done only when every segment's thread is marked complete.
					done = true;// 假定全部线程下载完成
					for (int i = 0; i < managers.length; i++) {
						if (!managers[i].getDownThread().isFinishedWord()) { // 如果发现线程未完成下载
							done = false;// 设置标志为下载没有完成
							break;
						} else {
							done = true;
						}
					}

					if (done) { // 如果下载完成,更新数据库线程状态
						// Thread state 2 is recorded in the database before reporting success, and
						// download state 1 tells the post-loop check that the file is complete.
						service.downPositionDB.updateThreadState(2, downBean.getId(),downBean.getDataType());
						downBean.setDownState(1); // 设置下载成功
						exeDown = 1;
						break;
					}
					// On the first tick the baseline equals the sum, so the first speed sample is
					// 0.
					if (counter == 1) {
						old_down_speed = downedAllSize;
					}

					// Bytes gained since the previous tick. It is clamped at 0 because a restarted
					// segment can lower the sum.
					int speedint = (int) (downedAllSize - old_down_speed);
					if (speedint < 0) {
						speedint = 0;
					}
					old_down_speed = downedAllSize;
					int avgSpeed = averageSpeed(counter, speedint, speedSamples);

					checkSpeed(managers, fastUrls);

					service.L(downBean.getId() + " 下载速度：  " + ComputationalUtil.getDownloadSpeed(avgSpeed));
					// After 20 ticks in a row with no gain, every thread is stopped. The next tick
					// sees each one as an early stop and restarts it from its saved position,
					// counting one error per segment.
					if (speedint == 0) {
						times_nw_sleep++;
						if (times_nw_sleep >= 20) {
							for (int i = 0; i < managers.length; i++) {
								Thread.sleep(100);
								if (managers[i] != null) {
									managers[i].getDownThread().setCancel(true);
									managers[i].getDownThread().setFinished(true);
									managers[i].setDownTimes(0);
								}
							}
							times_nw_sleep = 0;
							speedSamples.clear();
							fastUrls.clear();
							service.L(downBean.getId() + ": 等了 20秒了，还是没有数据，暂停之前的下载，重新开启");
						}
					} else {
						times_nw_sleep = 0;
					}

					downBean.setProgress(downedAllSize);
					downBean.setDownloadSpeed(avgSpeed);

					if (service.listener != null) {
						// 更新下载进度Gui界面
						service.listener.onDownProgressChange(downBean,
								
								avgSpeed,
								downedAllSize, length);
					}

					Thread.sleep(1000);// 休息1秒后,再执行
				}

				service.L(downBean.getId() + ": 消耗了：" + counter + "秒");
				// A cancel returns 4. Loss of network returns 2, which sends handleDownloadResult
				// into its no-network sleep path.
				if (downBean.getDownState() == 1) {
					exeDown = 1;
					// 不管是不是单点下载最后一定要把进度修改为100%
					if (service.listener != null) {
						service.listener.onDownProgressChange(downBean, 0,length, length);
					}
					return exeDown;
				} else if (downLoaderBean.isCancelDown()) {
					exeDown = 4; // 下载取消
					for (DownLoadWorkManager manager : managers) {					// 停止下载线程
						FileDownloadThread fdt = manager.getDownThread();
						fdt.setCancel(true);
						fdt.setFinished(true);
					}
					return exeDown;
				} else if (!network) {
					for (DownLoadWorkManager manager : managers) {					// 停止下载线程
						FileDownloadThread fdt = manager.getDownThread();
						fdt.setCancel(true);
						fdt.setFinished(true);
					}
					exeDown = 2; // 下载错误
					return exeDown;
				}
				exeDown = 4;
				for (DownLoadWorkManager manager : managers) {						// 停止下载线程
					FileDownloadThread fdt = manager.getDownThread();
					fdt.setCancel(true);
					fdt.setFinished(true);
				}
				return exeDown;
			}

		} catch (Exception e) {
			service.L("下载最外层捕获到的异常: " +  e);

			// managers is null when the failure happened before the segments were set up, and then
			// there is nothing to stop.
			if (managers != null) {
				for (DownLoadWorkManager manager : managers) {// 下载失败停止下载
					FileDownloadThread fdt = manager.getDownThread();
					fdt.setCancel(true);

					fdt.setFinished(true);
				}
			}
			exeDown = 2; // 下载错误
		}
		return exeDown;
	}

	/**
	 * Stores this tick's sample under times mod 5, then averages the keys i mod 5 for i from the
	 * map size down to 1. At tick 3 keys 3, 2, 1 are averaged; from tick 5 on, all five keys are.
	 * A missing key counts as 0, so after a clear the average briefly reads low.
	 */
	private synchronized int averageSpeed(int times, int speedint, Map map) {
		int i = 0;
		long key = 0;
		try {
			map.put(String.valueOf(times % 5), speedint);
			int count = map.size();
			int counternum = 0;
			int total = 0;
			for (i = count; i > 0; --i, counternum++) {
				if (counternum < 10) {
					key = i % 5;
					Integer speedobj = (Integer) map.get(String.valueOf(key));
					int speed = 0;
					if (speedobj == null) {
						service.L("************  ahahaahahahahahahah  ****i=" + i + "** times = " + times + "**********" + key);
					} else {
						speed = speedobj;
					}
					total += speed;
				} else {
					break;
				}
			}
			return total / (counternum == 0 ? 1 : counternum);
		} catch (Exception e) {
			service.L("出错的key = " + key);
			service.L(e);

			return 0;
		}

	}

	/**
	 * Returns the index of the last matching entry, or 0 when none matches.
	 */
	private int indexOfUrl(String oldUrl, String[] urls) {
		int indexUrl = 0;
		for (int i = 0; i < urls.length; i++) {
			if (oldUrl.equals(urls[i])) {
				indexUrl = i;
			}
		}
		return indexUrl;
	}

	/**
	 * downTimes counts ticks since the last check and only grows for unfinished segments; the
	 * value read before that increment is the one tested. Every 10th tick, a thread that gained
	 * under 2048 bytes is stopped and the fastest URL is recorded. Otherwise a thread whose
	 * average per tick is below 60% of the best speed is stopped, as long as that 60% figure
	 * exceeds 2048 and the thread is on another URL. Example: best 100,000 B/tick gives a limit of
	 * 60,000, so a thread averaging 40,000 is stopped.
	 */
	private void checkSpeed(DownLoadWorkManager[] managers, Map fastUrls) {
		for (int i = 0; i < managers.length; i++) {
			int d_times = managers[i].getDownTimes();
			if (!managers[i].getDownThread().isFinishedWord())
				managers[i].setDownTimes(managers[i].getDownTimes() + 1);
			if (d_times == 0) {
				continue;
			} else {
				if (d_times % 10 == 0) {
					long currentPosition = managers[i].getCurPosition();
					long oldPosition = managers[i].getOldPosition();
					long tempDownSize = currentPosition - oldPosition;
					service.L(i + " 号，下载时间已到 检测的时间  tempDownSize = " + tempDownSize);
					if (tempDownSize < minBytesPerCheck) {
						service.L(i + " 号，下载速度不及格,未达到最小数据要求，暂停 → 来自每10秒的速度检测");
						managers[i].getDownThread().setFinished(true);// 强制该任务中止运行
						managers[i].getDownThread().setCancel(true);
						managers[i].setDownTimes(0); // 下载次数清空
						long[] bestThread = collectSpeeds(managers);
						int best_thread = (int) bestThread[1]; // 获取最快速的线程编号
						String fastestUrl = managers[best_thread].getDownThread()
								.getUrl().toString(); // 获取最快线程的地址
						service.L(best_thread + " 号下载最快，下载数据为："
								+ bestThread[0] + "  数据源：" + fastestUrl);
						fastUrls.put("url", fastestUrl);

					} else {
						long[] bestThread = collectSpeeds(managers);
						int best_thread = (int) bestThread[1]; // 获取最快速的线程编号
						long best_value = bestThread[0]; // 获取最快速的线程的成绩

						String fastestUrl = managers[best_thread].getDownThread()
								.getUrl().toString(); // 获取最快线程的地址
						service.L(best_thread + " 号下载最快，下载数据为："
								+ bestThread[0] + "  数据源：" + fastestUrl);
						fastUrls.put("url", fastestUrl);
						if (i == best_thread) {// 自己是最快的线程
							managers[i].setOldPosition(currentPosition);

						} else {
							String myurl = managers[i].getDownThread().getUrl()
									.toString();
							int avg_val = (int) (tempDownSize / d_times);
							int threshold = (int) (best_value * 0.6);
							service.L("size * 0.6 = " + threshold + "     " + avg_val);
							if (threshold > avg_val
									&& threshold > minBytesPerCheck
									&& !fastestUrl.equals(myurl)) // 停止自己
							{
								service.L(i + " 号，下载速度不及格,平均速度小于最快线程的60%，暂停 → 来自每10秒的速度检测");
								managers[i].getDownThread().setFinished(true);// 强制该任务中止运行
								managers[i].getDownThread().setCancel(true);
								// The restart in the main loop adds one error, so subtracting one
								// here keeps a speed-based stop from counting toward maxErrors.
								managers[i].setErrorNumber(managers[i].getErrorNumber() - 1);
								managers[i].setDownTimes(0); // 下载次数清空

							} else if (fastestUrl.equals(myurl)) // 已经使用最快线程的数据源地址，继续下载不暂停
							{
								service.L(i + " 号，下载速度不及格,平均速度小于最快线程的60%，但是已经使用了最快的地址，无需暂停 → 来自每10秒的速度检测");
								managers[i].setOldPosition(currentPosition);

							} else {
								if (minBytesPerCheck > threshold) {
									service.L(i + " 号，下载速度不及格,平均速度小于最快线程的60%，但是大家下载其实都很慢，算了吧，继续下载");
									managers[i].setOldPosition(currentPosition);
								} else {
									managers[i].setOldPosition(currentPosition);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Speed per thread is the bytes between its write position and current position divided by
	 * downTimes. Threads with zero ticks stay at 0. The result is [best speed, thread index].
	 */
	private long[] collectSpeeds(DownLoadWorkManager[] manager) {
		long result[] = new long[manager.length];
		for (int i = 0; i < manager.length; i++) {
			int d_times = manager[i].getDownTimes(); // 获取下载时间
			long downloaded = manager[i].getDownThread().getCurPosition()- manager[i].getDownThread().getWritePosition();

			if (d_times == 0) {
				continue;
			} else {
				result[i] = downloaded / d_times; // 获取线程下载速度
			}
		}
		return findFastest(result);
	}

	/**
	 * Only a strictly greater value replaces the best, so the first maximum wins. If all values
	 * are 0 the result is [0, 0], pointing at thread 0.
	 */
	private long[] findFastest(long[] thread) {
		long fastest[] = new long[2];
		for (int i = 0; i < thread.length; i++) {
			if (fastest[0] < thread[i]) {
				fastest[0] = thread[i];
				fastest[1] = i;
			}
		}
		return fastest;
	}

	/**
	 * 返回可用的源站地址url列表
	 * 
	 * @param responseUrl
	 * @return
	 */
	private String[] resolveUrls(String responseUrl) {
		// Egg, apke and unknown addresses give a single URL. Apk and mpk addresses give every
		// mirror in that list, with the current one first.
		int downType = classifyUrl(responseUrl);
		switch (downType) {
		case URL_EGG:
			break;
		case URL_APKE:
			break;
		case URL_APK: // 正常 apk
			return rotateHosts(service.locallApkHost, responseUrl);
		case URL_MPK:
			return rotateHosts(service.locallMpkHost, responseUrl);
		}

		return new String[] { responseUrl };
	}

	private String[] rotateHosts(String[] hosts, String responseUrl) {
		String arr[] = new String[hosts.length];
		int lastIndex = 0;
		String path = responseUrl.substring(
				responseUrl.indexOf("/", 10), responseUrl.length());
		for (int i = 0; i < arr.length; i++) {
			arr[i] = hosts[i].trim() + path;
			if (arr[i].equals(responseUrl))
				lastIndex = i;
		}
		// The entry equal to the response URL is swapped to the front, so thread 0 keeps the
		// current source; if none matches, the list order stays.
		if (lastIndex != 0) {
			String temp = arr[lastIndex];
			arr[lastIndex] = arr[0];
			arr[0] = temp;
		}
		return arr;
	}

	/**
	 * 根据不同地址获取不同类型的常量 返回 下载分类类型 金蛋 apke apk mpk 其他
	 * 
	 * @param url
	 * @return
	 */

	private int classifyUrl(String url) {
		// The TYPE_DEFAULT_HOST start value is always replaced before return.
		int downType = TYPE_DEFAULT_HOST;
		if (url.indexOf("apkegg") == 7) {
			downType = URL_EGG; // 金蛋利用ＡＰＫＥ路线　单点下载地址　直接　return
			service.L("下载地址类型为 （金蛋）： " + url);
			return downType;
		}
		if (url.indexOf("apke") == 7) {
			downType = URL_APKE; // 单点下载地址　直接　return
			service.L("下载地址类型为 （apke）： " + url);
			return downType;
		}
		if (hostMatches(service.locallApkHost, url)) {
			downType = URL_APK;
			service.L("下载地址类型为 （正常 apk ）： " + url);
		} else if (hostMatches(service.locallMpkHost, url)) {
			downType = URL_MPK;
			service.L("下载地址类型为 （正常 Mpk ）： " + url);
		} else {
			downType = URL_UNKNOWN;
			service.L("下载地址类型为 （未知）： " + url);
		}
		return downType;
	}

	private boolean hostMatches(String[] hosts, String url) {
		try {
			URL urlH = new URL(url);
			String host = "http://" + urlH.getHost();
			for (String address : hosts) {
				service.L("host = " + host + "  address = "	+ address);
				if (address.equals(host)) {
					return true;
				}
			}
		} catch (Exception e) {
			service.L(e);
		}
		return false;
	}

	private int calcThreadCount(String url, int fileSize) {
		int threads = 1;
		int downloadType = classifyUrl(url);
		switch (downloadType) {
		case URL_APKE:
			threads = 1;
			break;

		case URL_EGG:
		case URL_APK:
		case URL_MPK:
			// Size in whole MiB, by integer division. Under 1 gives 1 thread, 1 to 8 give 3, over
			// 10 gives 5, and exactly 9 or 10 keep 1. Apke and unknown addresses stay at 1.
			int size = fileSize / 1024 / 1024;
			if (1 > size) {
				threads = 1;
			} else if (9 > size) {
				threads = 3;
			} else if (size > 10) {
				threads = 5;
			}

			break;
		}
		return threads;
	}

	/**
	 * 验证下载文件的MD5与服务端文件的MD5是否一致
	 * 
	 * @return
	 */
	private boolean verifyMd5(DownBean downBean, File saveFile) {
		boolean result = false;
		String serverMd5 = (String) serverMd5s.get(downBean.getId());
		String fileMd5 = MD5Util.GetFileMD5(saveFile.getAbsolutePath());
		downBean.setLocalMd5(fileMd5);
		downBean.setServerMd5(serverMd5);

		service.L(downBean.getId() + ": " + "serverMd5 = " + serverMd5 + "\n"
				+ "fileMd5 = " + fileMd5 + "\n" + " 旧版服务器传过来是 大写的就错了");

		// The comparison ignores case. When the server MD5 is null, .apk files must parse as a
		// package and .mpk files pass; other types, or a non-null MD5 that differs, fail.
		if (serverMd5 != null && fileMd5 != null
				&& fileMd5.toLowerCase().equals(serverMd5.toLowerCase())) {
			result = true;
		} else {
			service.L("该文件：" + saveFile.getAbsolutePath() + "\n"
					+ ",无法获取服务端，md5值仅做简单 apk验证");
			if (serverMd5 == null) {
				if (downBean.getPostfix().equals(".apk")) // 没有服务端md5时只验证apk是否合法
				{
					result = verifyApk(saveFile);
				}
			}
			if (serverMd5 == null) {
				if (downBean.getPostfix().equals(".mpk")) {
					result = true; // 没有服务端md5时信任 mpk 文件
				}
			}
		}

		return result;
	}

	private boolean verifyApk(File saveFile) {
		boolean result = false;
		try {
			// A non-null result from getPackageArchiveInfo means the platform could read the file
			// as an APK archive.
			PackageInfo info = service.getPackageManager()
					.getPackageArchiveInfo(saveFile.getAbsolutePath(),
							PackageManager.GET_ACTIVITIES);
			if (info != null) {
				result = true; // 文件是个是合法的Apk
			} else {
				result = false; // 文件不是个是合法的Apk
			}
		} catch (Exception e) {
			result = false; // 文件不是个是合法的Apk
			service.L(e);
		}
		return result;
	}

	/**
	 * 从服务端获取源文件的MD5值
	 */
	private void fetchServerMd5(DownBean downBean, String fileUrl) {
		String md5Old = (String) serverMd5s.get(downBean.getId());

		service.L(downBean.getId() + ":  " + "获取服务端md5");
		// Skips the request when a non-empty MD5 is already stored. Otherwise Md5FetchTask runs it
		// on the pool and this method returns at once.
		if (null != md5Old && !md5Old.equals("")) {
			service.L("md5 已经有了,别在找阿明了");
			return;
		}
		Md5FetchTask task = new Md5FetchTask(this, downBean, fileUrl);
		service.threadPoolExecutor.execute(task);

	}

	boolean requestServerMd5(DownBean downBean, String fileUrl) {
		int times = 0;
		// Only exceptions, from the request or the JSON parsing, lead to another try. Any parsed
		// response ends the loop: status 1 stores data.md5 and returns true, anything else stores
		// null and returns false.
		while (times < 5) { // 5次尝试
			try {

				String key[] = { "id", "appid", "url" };
				String value[] = { downBean.getId(), downBean.getAppid(), fileUrl };
				service.L("请求获取服务端md5");

				for (int i = 0; i < key.length; i++) {
					service.L("请求md5值：" + key[i] + " → " + value[i]);
				}

				String result = HTTPTools.getInstance().sendPostRegData(Constants.GET_SERVER_MD5, key,	value);
				service.L(downBean.getId() + ": appid → " + downBean.getAppid()
						+ "   获取服务端md5,结果：" + result);

				JSONObject json = new JSONObject(result);
				int status = json.getInt("status");

				if (status == 1) {
					json = json.getJSONObject("data");
					String md5 = json.getString("md5");
					serverMd5s.put(downBean.getId(), md5);
					return true;
				} else {
					serverMd5s.put(downBean.getId(), null);
					return false;
				}

			} catch (Exception e) {
				service.L(e);
			}
			times++;
		}
		return false;
	}

	/**
	 * 判断文件服务器是否支持文件的多线程（断点）下载
	 * 
	 * @param connection
	 * @param downBean
	 * @return
	 */
	private boolean supportsRange(URLConnection connection, DownBean downBean) {
		boolean result = false;
		Iterator<Entry<String, List<String>>> iterator = connection
				.getHeaderFields().entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, List<String>> map = iterator.next();
			String key = map.getKey();
			List<String> value = map.getValue();
			service.L(downBean.getId() + ": " + key + " = " + value);

			// Checks each header's value list, as a string, for "bytes". Any header matches, for
			// example "Accept-Ranges: bytes", and the first match enables multi-threaded download.
			if (value != null && value.toString().contains("bytes")) {
				result = true; // bytes
				service.L(downBean.getId() + ": " + downBean.getLink()
						+ "  支持分断数据包下载");
				break;
			}
		}
		return result;
	}
}
