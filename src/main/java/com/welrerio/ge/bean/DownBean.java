/*
 * Mutable record of one download item: id and data type, which together key DownPositionDB rows,
 * plus target file and paths, link, checksums and progress fields. DownService compares ids with
 * equals to refuse duplicates, so id must be non-null before down() is called.
 */
package com.welrerio.ge.bean;

import java.io.File;

/**
 * 下载元素
 */
public class DownBean {

	/**
	 * id and dataType are the lookup key for saved thread positions; changing either after a
	 * download has started means its saved positions are no longer found.
	 */
	private String id;
	private String dataType;
	private String title;
	private String postfix;
	private String packageName;
	private String savePath;
	private String saveFileName;
	/**
	 * saveFile, savePath, saveFileName and absolutePath are set separately, and nothing here keeps
	 * them consistent with one another.
	 */
	private File saveFile;
	private String link;
	private String afterJumpLink;
	private String absolutePath;
	private String absoluteMd5;
	private String localMd5;
	private String serverMd5;
	/**
	 * appid, goldenEggsState and egg have getters but no setters in this class, so here they read
	 * null, 0 and false.
	 */
	private String appid;
	private int size;
	private int progress;
	private int downloadSpeed;
	private int downState;
	private int errorType;
	private int goldenEggsState;
	private boolean egg;
	/**
	 * tag holds any object a caller attaches; this class never reads it.
	 */
	private Object tag;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPostfix() {
		return postfix;
	}

	public void setPostfix(String postfix) {
		this.postfix = postfix;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public String getSaveFileName() {
		return saveFileName;
	}

	public void setSaveFileName(String saveFileName) {
		this.saveFileName = saveFileName;
	}

	public File getSaveFile() {
		return saveFile;
	}

	public void setSaveFile(File saveFile) {
		this.saveFile = saveFile;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setAfterJumpLink(String afterJumpLink) {
		this.afterJumpLink = afterJumpLink;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}

	public String getAbsoluteMd5() {
		return absoluteMd5;
	}

	public void setAbsoluteMd5(String absoluteMd5) {
		this.absoluteMd5 = absoluteMd5;
	}

	public void setLocalMd5(String localMd5) {
		this.localMd5 = localMd5;
	}

	public void setServerMd5(String serverMd5) {
		this.serverMd5 = serverMd5;
	}

	public String getAppid() {
		return appid;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setDownloadSpeed(int downloadSpeed) {
		this.downloadSpeed = downloadSpeed;
	}

	public int getDownState() {
		return downState;
	}

	public void setDownState(int downState) {
		this.downState = downState;
	}

	public int getErrorType() {
		return errorType;
	}

	public void setErrorType(int errorType) {
		this.errorType = errorType;
	}

	public int getGoldenEggsState() {
		return goldenEggsState;
	}

	public boolean isEgg() {
		return egg;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}
}
