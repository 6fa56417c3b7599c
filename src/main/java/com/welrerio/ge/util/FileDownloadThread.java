/*
 * Downloads one byte segment of a remote file into a local file, writing at a given offset through
 * random access. run opens a GET connection and sends a Range header when several threads share
 * the download. It drops the response if its length strays from the segment size or the service
 * filter refuses its URL. Otherwise it copies 20 KB reads until the segment end, end of stream or
 * cancellation. Progress goes to the service's position store every 21 reads and once more when
 * not cancelled. The owner polls isFinished and stops the loop through setCancel.
 */
package com.welrerio.ge.util;

import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.service.DownService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载核心。 下载线程，用于下载一段数据
 */
public class FileDownloadThread implements Runnable {
	/**
	 * 20480 bytes, used both as the stream's buffer size and as the most taken by one read.
	 */
	private static final int BUFFER_SIZE = 1024 * 20;
	private int thread_id = 0;
	private URL url;
	private File file;
	private long startPosition;//本下载段的开始位置
	private long endPosition;//本下载段的结束位置
	private long curPosition;//本下载段的最后读取位置

	/**
	 * File offset used by the seek in run, kept apart from startPosition, which is the position in
	 * the remote resource.
	 */
	private long writePosition; // 当前写对文件写到的位置
	private volatile boolean finished = false;// 当前下载段是否完成
	private long downloadSize = 0;// 当前下载段总共已经完成的数据量
	/**
	 * Advanced only at the periodic save, by the bytes counted since the previous one, so it can
	 * lag downloadSize.
	 */
	private long downloadSize_true;// 当前下载段总共真实已经完成的数据量
	/**
	 * Bytes counted since the last save, zeroed after each one; the array itself is handed out and
	 * replaced through its accessors.
	 */
	private long[] saveLoadSize = new long[1];// 当前下载段自上次保存数据库后，所下载的大小。到条件后再保存。
	private long runTimes = 0;// 线程运行次数计数
	private volatile boolean isCancel = false;// 是否中断下载过程，由主服务或操作者进行设定isCancel为true，就可以中断此段的下载
	/**
	 * run never reads or writes this; only its accessors do.
	 */
	private volatile boolean finishedWord = false;
	private boolean isMultiThread = false;
	private DownService downService = null;
	private DownBean downBean = null;

	public FileDownloadThread(DownService downService, DownBean downBean, boolean isMultiThread, int thread_id, URL url,
			File file, long startPosition, long endPosition, long writePosition) {
		this.downService = downService;
		this.downBean = downBean;
		this.thread_id = thread_id;
		this.url = url;
		this.file = file;
		this.startPosition = startPosition;
		// curPosition counts in range coordinates, so the loop compares it with endPosition, not
		// with the file offset.
		this.curPosition = startPosition;
		this.endPosition = endPosition;
		this.writePosition = writePosition;
		this.isMultiThread = isMultiThread;
	}

	/**
	 * Every exit path, early returns and exceptions included, leaves finished true through the
	 * finally block.
	 */
	@Override
	public void run() {
		BufferedInputStream inputStream = null;
		RandomAccessFile outputStream = null;
		byte[] buffer = new byte[BUFFER_SIZE];
		HttpURLConnection http = null;
		try {
			// 获取http的链接
			http = (HttpURLConnection) url.openConnection();
			http.setRequestMethod("GET");
			http.setConnectTimeout(7000);
			http.setReadTimeout(7000);
			http.setRequestProperty("Accept", "*/*");
			http.setRequestProperty("Referer", url.toString());
			http.setRequestProperty("Charset", "UTF-8");
			// Without Range the whole resource is requested, but the loop still stops once
			// curPosition passes endPosition.
			if (isMultiThread) {
				// 如果是多线程状态下，需要设置一下，本线程下载的数据段的起始位置
				http.setRequestProperty("Range", "bytes=" + startPosition + "-" + endPosition);// 设置获取实体数据的范围
			}
			http.setAllowUserInteraction(true);
			int responseCode = http.getResponseCode();
			logMessage(thread_id + "下载地址 " + http.getURL().toString() + "  返回的状态码: " + responseCode);
			// Any other status code skips the copy; nothing is written and only the finally block
			// runs.
			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
				http.getHeaderFields();
				String contentRange = http.getHeaderField("Content-Range");// "Content-Range:[bytes 0-35/36]"
				logMessage(thread_id + "Content_Range " + contentRange);
				logMessage(thread_id + " startPosition " + startPosition);
				logMessage(thread_id + " endPosition " + endPosition);
				logMessage(thread_id + "数据大小 " + http.getContentLength() + "   " + (endPosition - startPosition));
				// Example: start 0, end 999, content length 1000 gives 1 and passes; length 990
				// gives 9 and returns. A length of -1, which HttpURLConnection reports when the
				// length is unknown, usually fails too.
				int difSize = (int) Math.abs(endPosition - startPosition - http.getContentLength());
				logMessage("数据大小差距 " + difSize);
				if(difSize>2){
					logMessage("数据大小差距 "+difSize+" 差太远了，不能使用这份数据。");
					return;
				}
				// Checks http.getURL(), which can differ from url once redirects have been
				// followed.
				if(downService.downUrlFilter(http.getURL().toString())){} else{
					return;
				}
				InputStream httpStream = http.getInputStream();
				if (httpStream == null) {
					return;
				}
				inputStream = new BufferedInputStream(httpStream, BUFFER_SIZE);
				outputStream = new RandomAccessFile(file, "rw");
				// Seeking first puts this segment's bytes at its own offset, whether the file is
				// shared by several threads or the download is being resumed.
				outputStream.seek(writePosition);
				finished = false;
				logMessage(thread_id + " thread start  " + startPosition + "  ->  " + endPosition + "   " + isCancel);
				Thread.sleep(100);
				// State 1 is stored for this download's id and data type before any byte is read.
				downService.downPositionDB.updateThreadState(1, downBean.getId(), downBean.getDataType());
				int readsize = 0;
				// 该循环会将本下载段[startPosition,endPosition]的数据下载完成。
				// 如果被取消或已完成，则退出循环
				while (curPosition < endPosition && !isCancel && !finished) {
					readsize = inputStream.read(buffer, 0, BUFFER_SIZE);// 本区域可能存在假死
					// End of stream before endPosition still ends the segment as finished.
					if (readsize == -1) {

						logMessage(thread_id + " read data size " + readsize + "   当前读到的位置  curPosition=" + curPosition + "   endPosition="
								+ endPosition);

						finished = true;
						break;
					}
					outputStream.write(buffer, 0, readsize);
					curPosition = curPosition + readsize;
					// Example: curPosition 990, endPosition 1000, a read of 20 gives 1010, so only
					// 20 - 10 = 10 bytes are counted, though all 20 were written to the file.
					if (curPosition > endPosition) {
						downloadSize += readsize - (curPosition - endPosition);
						saveLoadSize[0] += readsize - (curPosition - endPosition);
						logMessage(thread_id + " 号线程，你这个时候应该退出了!! 当前读到的位置  curPosition=" + curPosition + "   endPosition="
								+ endPosition);
						finished = true;
					} else {
						downloadSize += readsize;
						saveLoadSize[0] += readsize;
					}

					// runTimes runs from 0 to 20, so a save happens on every 21st read.
					if (!isCancel && runTimes == 20) {
						// 如果还没有被取消，并且当前运行了20次范围，才更新一次数据库。
						downloadSize_true += saveLoadSize[0];
						downService.downPositionDB.resetThreadData(curPosition, downBean.getId(), downBean.getDataType(), thread_id, this);
						saveLoadSize[0] = 0;
						runTimes = 0;
					} else {
						runTimes++;
					}
				}
				// Runs after end of stream or a completed range; a cancelled run keeps the last
				// periodic checkpoint instead.
				if (!isCancel) {
					// 程序是正常完成下载的
					downService.downPositionDB.resetThreadData(curPosition, downBean.getId(), downBean.getDataType(), thread_id,
							this);
					saveLoadSize[0] = 0;
				}
				logMessage(thread_id + " 下载线程是否被主动暂停： " + isCancel);
			}
		} catch (Exception e) {
			// Marking both flags lets the owner treat a failed segment as stopped.
			logException(e);
			isCancel = true;
			finished = true;
		} finally {
			// File, stream and connection are released in that order; a failure here is only
			// logged.
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
				if (http != null) {
					http.disconnect();
				}
			} catch (Exception e2) {
				logException(e2);
			}
			finished = true;// 产生了异常，线程也要标识完成，否则主程序会等待。
		}

	}

	/**
	 * Messages and exceptions both go to the service's L method.
	 */
	private void logMessage(String message) {
		downService.L(message);
	}

	private void logException(Throwable msg) {
		downService.L(msg);
	}

	/**
	 * @return the isCancel
	 */
	public boolean isCancel() {
		return isCancel;
	}

	/**
	 * @param isCancel
	 *            the isCancel to set
	 */
	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}

	/**
	 * @return the finished
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * @param finished
	 *            the finished to set
	 */
	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	/**
	 * @param downloadSize
	 *            the downloadSize to set
	 */
	public void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}

	/**
	 * @return the downloadSize
	 */
	public long getDownloadSize() {
		return downloadSize;
	}

	public int getThread_id() {
		return thread_id;
	}

	public void setThread_id(int thread_id) {
		this.thread_id = thread_id;
	}

	public boolean isFinishedWord() {
		return finishedWord;
	}

	public void setFinishedWord(boolean finishedWord) {
		this.finishedWord = finishedWord;
	}

	/**
	 * @return the saveLoadSize
	 */
	public long[] getSaveLoadSize() {
		return saveLoadSize;
	}

	/**
	 * @param saveLoadSize
	 *            the saveLoadSize to set
	 */
	public void setSaveLoadSize(long[] saveLoadSize) {
		this.saveLoadSize = saveLoadSize;
	}

	/**
	 * @return the downloadSize_true
	 */
	public long getDownloadSize_true() {
		return downloadSize_true;
	}

	public URL getUrl() {
		return url;
	}

	public long getEndPosition() {
		return endPosition;
	}

	public long getCurPosition() {
		return curPosition;
	}

	public long getWritePosition() {
		return writePosition;
	}

	/**
	 * Takes effect only if called before run reaches its seek.
	 */
	public void setWritePosition(long writePosition) {
		this.writePosition = writePosition;
	}

}
