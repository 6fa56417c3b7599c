/*
 * Plain data holder for one recommended app, the type passed to DevListenerManager listeners: text
 * details, image URLs and loaded images, sign fields and score flags. It has no logic: each getter
 * returns the field exactly as last set, and setters store references, so arrays passed in stay
 * shared with the caller.
 */
package cn.melvono.vip.feng.model;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * 一个推荐应用的信息
 */
public class DevSoftModel {

	/**
	 * Until set, int fields read 0 and canGetScore false, while String, Bitmap and array fields
	 * stay null, so readers such as the example's println may see null.
	 */
	private int softID;
	private String softName;
	private String softDown;
	private String softComm;
	private String softPack;
	private String softVersion;
	private String softSize;
	private String softIntroduce;
	/**
	 * softIconUrl, softDiyImageUrl, signid, signMess, signStatus, installed and softScoreState
	 * have setters but no getters here, so nothing in this class reads them back.
	 */
	private String softIconUrl;
	private String imageType;
	/**
	 * The loaded images are kept apart from their URL strings, and nothing here keeps the two in
	 * step when one changes.
	 */
	private Bitmap softIcon;
	private String[] softDiyImageUrl;
	private Drawable[] softDiyImages;
	private String signid;
	private String signMess;
	private int signmark;
	private int signType;
	private int signStatus;
	private boolean canGetScore;
	private int installed;
	private int softScoreState;

	public int getSoftID() {
		return softID;
	}

	public void setSoftID(int softID) {
		this.softID = softID;
	}

	public String getSoftName() {
		return softName;
	}

	public void setSoftName(String softName) {
		this.softName = softName;
	}

	public String getSoftDown() {
		return softDown;
	}

	public void setSoftDown(String softDown) {
		this.softDown = softDown;
	}

	public String getSoftComm() {
		return softComm;
	}

	public void setSoftComm(String softComm) {
		this.softComm = softComm;
	}

	public String getSoftPack() {
		return softPack;
	}

	public void setSoftPack(String softPack) {
		this.softPack = softPack;
	}

	public String getSoftVersion() {
		return softVersion;
	}

	public void setSoftVersion(String softVersion) {
		this.softVersion = softVersion;
	}

	public String getSoftSize() {
		return softSize;
	}

	public void setSoftSize(String softSize) {
		this.softSize = softSize;
	}

	public String getSoftIntroduce() {
		return softIntroduce;
	}

	public void setSoftIntroduce(String softIntroduce) {
		this.softIntroduce = softIntroduce;
	}

	public void setSoftIconUrl(String softIconUrl) {
		this.softIconUrl = softIconUrl;
	}

	public String getImageType() {
		return imageType;
	}

	public void setImageType(String imageType) {
		this.imageType = imageType;
	}

	public Bitmap getSoftIcon() {
		return softIcon;
	}

	public void setSoftIcon(Bitmap softIcon) {
		this.softIcon = softIcon;
	}

	public void setSoftDiyImageUrl(String[] softDiyImageUrl) {
		this.softDiyImageUrl = softDiyImageUrl;
	}

	public Drawable[] getSoftDiyImages() {
		return softDiyImages;
	}

	public void setSoftDiyImages(Drawable[] softDiyImages) {
		this.softDiyImages = softDiyImages;
	}

	public void setSignid(String signid) {
		this.signid = signid;
	}

	public void setSignMess(String signMess) {
		this.signMess = signMess;
	}

	public int getSignmark() {
		return signmark;
	}

	public void setSignmark(int signmark) {
		this.signmark = signmark;
	}

	public int getSignType() {
		return signType;
	}

	public void setSignType(int signType) {
		this.signType = signType;
	}

	public void setSignStatus(int signStatus) {
		this.signStatus = signStatus;
	}

	public boolean isCanGetScore() {
		return canGetScore;
	}

	public void setCanGetScore(boolean canGetScore) {
		this.canGetScore = canGetScore;
	}

	public void setInstalled(int installed) {
		this.installed = installed;
	}

	public void setSoftScoreState(int softScoreState) {
		this.softScoreState = softScoreState;
	}
}
