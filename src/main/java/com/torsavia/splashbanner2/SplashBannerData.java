package com.torsavia.splashbanner2;

/**
 * One banner of the banner API, as SplashBanner reads it from the JSON answer.
 */
public class SplashBannerData {
	public String id;
	public String image_path;
	public String url;
	public String stat;
	public String download_url;
	public String download_stat;
}
