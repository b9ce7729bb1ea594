/*
 * Models one book as public strings and answers yes/no questions about it, from those strings and
 * from local storage. Flag checks compare exact text. The open-or-load choice depends on whether
 * the book's cache directory exists, as located through PathData. Image names are kept bare and
 * joined to the image base URL when read.
 */
package com.torsavia.data;

import android.content.Context;

import com.valvinor.chudlibs.Information;

public class BookData
{
	/**
	 * Prices are strings, so the isPriceNN checks match only this exact text: "10" matches
	 * PRICE_10, while "10.0" matches none.
	 */
	public static final String PRICE_10 = "10";  
	public static final String PRICE_20 = "20";  
	public static final String PRICE_30 = "30";  
	public static final String PRICE_40 = "40";  
	public static final String PRICE_50 = "50";  
	
	public static final String TAG_BOOKS = "books";
	public static final String TAG_BOOK = "book";
	public static final String TAG_ID = "id";
	public static final String TAG_NAME = "name";
	public static final String TAG_IMAGE = "image";
	private String image;
	public static final String TAG_ISSUE = "issue";
	public static final String TAG_RATING = "rating";
	public static final String TAG_CNT_RATIGN = "cnt_rating";
	public static final String TAG_READ_STATUS = "read_status";
	public static final String TAG_PURCHASE_TYPE = "purchase_type";
	public static final String TAG_EIGHTEENUP = "eighteenup";
	public static final String TAG_TITLE = "title";
	public static final String TAG_PAGE = "page";
	public static final String TAG_PRICE = "price";
	public static final String TAG_PAYMENT = "payment";
	public static final String TAG_CREDIT = "credit";
	public static final String TAG_CONTENT = "content";
	public static final String TAG_DESCRIPTION = "description";
	
	public static final String TAG_URL = "url";
	public static final String TAG_SCREENSHOT1 = "screenshot1";
	public static final String TAG_SCREENSHOT2 = "screenshot2";
	public static final String TAG_SCREENSHOT3 = "screenshot3";
	public static final String TAG_ITEM = "item";
	public static final String TAG_FREE = "free";
	public static final String TAG_PAID = "paid";
	
	public static final String TAG_ERROR = "error";
	public static final String TAG_ERROR_CODE = "errorcode";
	public static final String TAG_ERROR_DESC = "errordesc";
	public static final String TAG_STATUS = "status";
	public static final String STR_SUCCESS = "success";
	
	public String name;
	public String issue;
	public String rating;
	public String cnt_rating;
	public String read_status;
	public String purchase_type;
	public String eighteenup;
	public String title;
	public String page;
	public String price;
	public String payment;
	public String credit;
	public String content;
	public String description;
	public String screenshot1;
	public String screenshot2;
	public String screenshot3;

	/**
	 * The id is private behind setID/getID; isHaveComicOnStorage uses it to locate the book's
	 * cache directory.
	 */
	private String id;
	public void setID(String _id){id=_id;}
	public String getID(){return id;}
	
	public static final String TAG_SHARECOMICS = "sharecomics";
	public static final String TAG_SHARECOMIC = "sharecomic";
	
	public enum ButtonType {
		LOAD,
		OPEN
	}
	
	public Boolean isPrice10()
	{
		// A null price gives false rather than an exception; any other value must equal the
		// constant character for character.
		return (price!=null )?price.equals(PRICE_10):false; 
	}
	public Boolean isPrice20()
	{
		return (price!=null )?price.equals(PRICE_20):false; 
	}
	public Boolean isPrice30()
	{
		return (price!=null )?price.equals(PRICE_30):false; 
	}
	public Boolean isPrice40()
	{
		return (price!=null )?price.equals(PRICE_40):false; 
	}
	public Boolean isPrice50()
	{
		return (price!=null )?price.equals(PRICE_50):false; 
	}
	
	public ButtonType thisButtonType(Context context, PathData.StorageLocation stor)
	{
		// OPEN when the book's cache directory exists in the given location, otherwise LOAD.
		return isHaveComicOnStorage(context,stor)?ButtonType.OPEN:ButtonType.LOAD;
	}
	
	public Boolean isHaveComicOnStorage(Context context, PathData.StorageLocation stor)
	{
		Boolean ret = false; 
		try
		{
			// Only the existence of the directory named by PathData.getExternalCacheDir is
			// checked, not its contents; any exception is reported as not present.
			ret = PathData.checkIsExists(context, getID(),stor); 
		}
		catch (Exception e)
		{
			ret = false;
		}		
		return ret;
	}
	
	public Boolean isReadDone()
	{
		Boolean ret = false; 
		try
		{
			// Null or blank gives false; otherwise the untrimmed text must equal "yes", so " yes"
			// and "Yes" both give false.
			ret = (read_status!=null && !read_status.trim().equals("")?read_status.equals("yes"):false); 
		}
		catch (Exception e)
		{
			ret = false;
		}		
		return ret;
	}
	
	public Boolean isPurchaseFree()
	{
		Boolean ret = false; 
		try
		{
			// Same rule as isReadDone but tested against "free": only that exact, case-sensitive
			// text returns true.
			ret = (purchase_type!=null && !purchase_type.trim().equals("")?purchase_type.equals("free"):false); 
		}
		catch (Exception e)
		{
			ret = false;
		}		
		return ret;
	}
	
	public Boolean isEighTeenUp()
	{
		Boolean ret = false; 
		try
		{
			ret = (eighteenup!=null && !eighteenup.trim().equals("")?eighteenup.equals("yes"):false); 
		}
		catch (Exception e)
		{
			ret = false;
		}		
		return ret;
	}
	
	public String getImage()
	{
		// Joins the bare image name onto InternalInfo.URL_IMAGE at each call.
		return Information.combinePath(InternalInfo.URL_IMAGE, image);
	}
	public void setImage(String image)
	{
		this.image = image;
	}
}
