/*
 * Holds one banner's priority, item and url as strings; the image is stored as a bare name.
 */
package com.torsavia.data;

import com.valvinor.chudlibs.Information;

public class BannerData
{
	public static final String TAG_BANNERS = "banners";
	public static final String TAG_BANNER = "banner";
	public static final String TAG_PRIORITY = "priority";
	public static final String TAG_ITEM = "item";
	public static final String TAG_URL = "url";
	public static final String TAG_IMAGE_BANNER = "image_banner";
	
	public String priority;
	public String item;
	public String url;
	private String image_banner;

	/**
	 * Joins the stored name onto InternalInfo.URL_IMAGE on each call, so setImage takes only the
	 * file name.
	 */
	public String getImage()
	{
		return Information.combinePath(InternalInfo.URL_IMAGE, image_banner);
	}
	public void setImage(String image)
	{
		image_banner = image;
	}
}
