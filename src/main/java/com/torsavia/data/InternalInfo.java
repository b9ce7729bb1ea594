/*
 * Central constants for the app: service endpoint prefixes, integer codes, image sizes and message
 * text. It also has small helpers that keep per-book flags and page numbers in DataStorage. Most
 * URL constants end in a path segment such as "/email/" or "/id/", so callers append the value.
 * URL_EMAIL, URL_GBOOKID and URL_PAGE supply further segments to chain on. The storage helpers
 * build their keys from the given ids, so the same arguments always produce the same key.
 */
package com.torsavia.data;

import android.content.Context;

import com.valvinor.chudlibs.DataStorage;

public class InternalInfo
{
	//======= Google API =========
	public static final String GOOGLE_ADMOB_ID = "YOUR_ADMOB_ID";
	public static final String GOOGLE_ANALYTICS_ID = "YOUR_GOOGLE_ANALYTICS_ID";
	public static final String GOOGLE_ANALYTICS_NARWHAL_ID = "YOUR_GOOGLE_ANALYTICS_NARWHAL_ID";
	//======= Google API =========
	
	public static final String TAG_DBUG = "chud";
	public static final String domain = "https://www.publisher.example/";
	
	public static final String APPID = "28";
	public static final String OS = "android";
	/**
	 * Each URL_ constant from URL_LOGIN on starts with this prefix, except URL_TEST and the bare
	 * segments URL_EMAIL, URL_GBOOKID and URL_PAGE.
	 */
	public static final String URL_DOMAIN = "https://comics-server.example/";
	public static final String URL_LOGIN = URL_DOMAIN + "comic_api/index.php/api/api/login";
	public static final String URL_SEARCH = URL_DOMAIN + "comic_api/index.php/api/api/search_book/keyword/";
	public static final String URL_NEW = URL_DOMAIN + "comic_api/index.php/api/api/showpage/page/new/email/";
	public static final String URL_EMAIL = "/email/";
	public static final String URL_GBOOKID = "/gbookid/";
	public static final String URL_PAGE = "/page/";
	public static final String URL_TOP = URL_DOMAIN + "mocomic_api/index.php/api/api/showpage/page/top/email/";
	public static final String URL_FREE = URL_DOMAIN + "comic_api/index.php?/api/api/books_by_type/type/free/email/";
	public static final String URL_MEMBER = URL_DOMAIN + "comic_api/index.php?/api/api/books_by_type/type/paid/email/";
	public static final String URL_PAID = URL_DOMAIN + "mocomic_api/index.php?/api/api/books_by_type/type/paid/email/";
	public static final String URL_DESCRIPTION = URL_DOMAIN + "comic_api/index.php/api/api/bookdetail_by_id/id/";
	public static final String URL_CREATE_ACCOUNT = URL_DOMAIN + "comic_api/index.php/api/api/register_acc";
	public static final String URL_CONFIRM_PASSWORD = URL_DOMAIN + "comic_api/index.php/api/api/forgotpass";
	/**
	 * URL_EMAIL is already appended here, so callers add only the email value.
	 */
	public static final String URL_SEND_CODE = URL_DOMAIN+ "comic_api/index.php/api/api/sendcode" + URL_EMAIL;
	public static final String URL_MOGAPAY = URL_DOMAIN + "mocomic_api/index.php/payment/?email=";
	/**
	 * Built in two parts, so the string ends in "content_by_bookid/id/" and expects the book id
	 * appended.
	 */
	public static final String URL_DOWNLOAD = URL_DOMAIN +"comic_api/index.php/api/api/content_by_bookid" + "/id/";
	public static final String URL_CONFIRM_DOWNLOAD = URL_DOMAIN + "comic_api/index.php/api/api/download_book";
	public static final String URL_RATE_BOOK = URL_DOMAIN + "comic_api/index.php/api/api/rating";
	public static final String URL_MY_ALBUM = URL_DOMAIN+ "comic_api/index.php/api/api/myalbum/email/";
	public static final String URL_MY_ALBUM_BY_ID = URL_DOMAIN+ "comic_api/index.php/api/api/myalbum_gbookid/email/";
	public static final String URL_MY_ACCOUNT_INFO = URL_DOMAIN+ "comic_api/index.php/api/api/accountinfo/email/";
	public static final String URL_DELETE_ALBUM = URL_DOMAIN+ "comic_api/index.php/api/api/delete_multi_album/id/";
	
	public static final String URL_SHARE_BOXS = URL_DOMAIN + "mocomic_api/index.php/api/api_comicbox/sharebox" + "/email/";
	public static final String URL_TEST = "https://staging-server.example/mocomic_api/index.php?/api/api/books_by_type/type/featured";
	/**
	 * Image names from BookData, BannerData and MyBookData are joined onto this base.
	 */
	public static final String URL_IMAGE = URL_DOMAIN + "comic_backend/assets/uploads/files/";
	public static final String URL_MAIN_PAGE_EMAIL = URL_DOMAIN+ "comic_api/index.php/api/api/mainpage/email/";
	public static final String URL_MAIN_PAGE_TEST = URL_DOMAIN + "mocomic_api/index.php/api/api/mainpagetest";
	
	public static final String URL_NEW_SHARE = URL_DOMAIN + "mocomic_api/index.php/api/api_comicbox/new_share/";
	public static final String URL_ALL_SHARE = URL_DOMAIN + "mocomic_api/index.php/api/api_comicbox/all_share/";
	public static final String URL_ALL_SHARE_BY_ID = URL_DOMAIN + "mocomic_api/index.php/api/api_comicbox/books_by_gbook/gbookid/";
	public static final String URL_SEARCH_SHARE_COMICS = URL_DOMAIN + "mocomic_api/index.php/api/api_comicbox/search/keyword/";
	
	public static final String URL_DESCRIPTION_SHARE_COMICS = URL_DOMAIN + "mocomic_api/index.php/api/api_comicbox/bookdetail_by_id/id/";
	public static final String URL_DOWNLOAD_COMICS_BOXS = URL_DOMAIN +"mocomic_api/index.php/api/api_comicbox/download" + "/id/";
	public static final String URL_CONFIRM_DOWNLOAD_SHARE_COMICS = URL_DOMAIN + "mocomic_api/index.php/api/api_comicbox/confirm_dl";
	public static final String URL_DELETE_COMICS = URL_DOMAIN +"mocomic_api/index.php/api/api_comicbox/delete_sharebox/id/";
	public static final String URL_MULTI_DELETE_COMICS = URL_DOMAIN +"mocomic_api/index.php/api/api_comicbox/delete_multi_sharebox/id/";
	
	/**
	 * The handler codes are the distinct values -1 and 0 through 10.
	 */
	public static final int NOT_HANDLE = -1;
	public static final int HANDLER_FEATURED = 0;
	public static final int HANDLER_BANNER = 1;
	public static final int HANDLER_BOOK = 2;
	public static final int HANDLER_BOOK_PAID = 3;
	public static final int HANDLER_BOOK_Free = 4;
	public static final int HANDLER_BOOK_DESCRIPTION = 5;
	public static final int HANDLER_BOOK_DOWNLOAD = 6;
	public static final int HANDLER_DATA = 7;
	public static final int HANDLER_SHARE_COMICS_PAGE = 8;
	public static final int HANDLER_DELETE_COMIC = 9;
	public static final int HANDLER_INFO = 10;


	public static final int HEADER_ACTIVITY_FEATURED = 0;
	public static final int HEADER_ACTIVITY_NEW = 1;
	public static final int HEADER_ACTIVITY_FREE = 2;
	public static final int HEADER_ACTIVITY_MEMBER = 3;
	
	/**
	 * Widths and heights come in pairs, e.g. 200 by 300 for list images and 640 by 320 for
	 * banners.
	 */
	public static final int WIDTH_lIST_IMAGE = 200;
	public static final int HEIGHT_lIST_IMAGE = 300;

	public static final int WIDTH_GRID_IMAGE = 0;
	public static final int HEIGHT_GRID_IMAGE = 0;

	public static final int WIDTH_BANNER = 640;
	public static final int HEIGHT_BANNER = 320;
	
	public static final int WIDTH_DES_IMAGE = 320;
	public static final int HEIGHT_DES_IMAGE = 500;
	
	/**
	 * Combined with a day count and STR_DAYS: 5 days gives "Your credit will expire in 5 Days".
	 */
	public static final String STR_MESSAGE_EXPIRE = "Your credit will expire in ";
	public static final String STR_DAYS = " Days";
	
	
	public static final int MAX_BOXS_PER_PAGE = 9;
	
	/**
	 * The key is bookid followed by email, so bookid "12" and email "x" give "12x". When the
	 * stored flag is false or missing, it is set to true and the result of that write is returned.
	 * Once the flag is set, every later call returns false.
	 */
	public static Boolean checkFirstRead(Context context, String email, String bookid)
	{
		bookid = bookid+email;
		Boolean ret =  DataStorage.getBoolData(context, bookid, false);
		
		if(!ret)
			return DataStorage.setBoolData(context, bookid, true);
		else
			return false;
	}
	
	public static int getCurrentPage(Context context, String email, String bookid)
	{
		bookid = bookid+email;
		// Returns the stored page for bookid+email, defaulting to 0; when the result is 0, the key
		// is also written with 0.
		int ret =  DataStorage.getIntData(context, bookid, 0);
		
		if(ret==0)
		{
			DataStorage.setIntData(context, bookid, 0);
			return 0;
			
		}
		else{
			return ret;
		}
		
		
	}
	
	public static void setRateComic(Context context, String comicID, Boolean bl)
	{
		// Rating flags are keyed by comicID alone, without the email that checkFirstRead and
		// getCurrentPage add.
		DataStorage.setBoolData(context, comicID, bl);
	}
	
	public static Boolean getRateComic(Context context, String comicID)
	{
		return DataStorage.getBoolData(context, comicID, false);
	}
	
	public static void clearRateComic(Context context, String comicID)
	{
		// Writes false rather than removing the key, so getRateComic afterwards returns false,
		// just as for a comic never rated.
		DataStorage.setBoolData(context, comicID, false);
	}
}
