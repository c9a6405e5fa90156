/*
 * Holds one sponsor's page, share and list image URLs, link URL, share name, an already loaded
 * list image, and long and short intro texts. All eight values are set once in the constructor and
 * only read back through getters, as there are no setters.
 */
package com.lorrelin.object;

import android.graphics.drawable.BitmapDrawable;

public class SponsorObject {
	private String imgUrlPage;
	private String imgUrlShare;
	private String linkUrl;
	private String nameShare;
	/**
	 * A drawable supplied by the caller, kept alongside imgUrlList rather than loaded from it
	 * here.
	 */
	private BitmapDrawable imageList;
	private String imgUrlList;
	private String intro;
	private String shortIntro;

	public SponsorObject(String imgUrlPage, String imgUrlShare, String linkUrl,
			String nameShare, BitmapDrawable imageList, String imgUrlList,
			String intro, String shortIntro) {
		this.imgUrlPage = imgUrlPage;
		this.imgUrlShare = imgUrlShare;
		this.linkUrl = linkUrl;
		this.nameShare = nameShare;
		this.imageList = imageList;
		this.imgUrlList = imgUrlList;
		this.intro = intro;
		this.shortIntro = shortIntro;
	}

	public String getImgUrlPage() {
		return imgUrlPage;
	}

	public String getImgUrlShare() {
		return imgUrlShare;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public String getNameShare() {
		return nameShare;
	}

	public BitmapDrawable getImageList() {
		return imageList;
	}

	public String getImgUrlList() {
		return imgUrlList;
	}

	public String getIntro() {
		return intro;
	}

	public String getShortIntro() {
		return shortIntro;
	}
}
