/*
 * Models one album entry as public strings, with a group image and a book image kept as bare names
 * and joined to the image base URL when read. Its storage, read, free and eighteenup checks work
 * as in BookData, except that the storage check uses the public id field directly.
 */
package com.torsavia.data;

import android.content.Context;

import com.valvinor.chudlibs.Information;

public class MyBookData
{
	public static final String TAG_ITEM = "item";
	public static final String TAG_ID = "id";
	public static final String TAG_NAME = "name";
	public static final String TAG_IMAGE = "image";
	public static final String TAG_TITLE = "title";
	public static final String TAG_ISSUE = "issue";
	
	public static final String TAG_ERROR = "error";
	public static final String STR_SUCCESS = "success";
	
	public static final String TAG_GBOOKID = "gbookid";
	public static final String TAG_ACCOUNT = "account";
	public static final String TAG_GIMAGE = "gimage";
	private String gimage;
	public static final String TAG_BOOKIMAGE = "bookimage";
	private String bookimage;
	public static final String TAG_EIGHTEENUP = "eighteenup";
	public static final String TAG_READ_STATUS = "read_status";
	public static final String TAG_PURCHASE_TYPE = "purchase_type";
	
	public String gbookid;
	public String id;
	public String name;
	public String title;
	public String account;
	public String issue;
	public String eighteenup;
	public String read_status;
	public String purchase_type;
	
	/**
	 * gimage and bookimage are separate names, each joined onto InternalInfo.URL_IMAGE by its own
	 * getter.
	 */
	public String getGImage()
	{
		return Information.combinePath(InternalInfo.URL_IMAGE, gimage);
	}
	
	public void setGImage(String _image)
	{
		gimage = _image;
	}
	
	public String getBookImage()
	{
		return Information.combinePath(InternalInfo.URL_IMAGE, bookimage);
	}
	
	public void setBookImage(String _image)
	{
		bookimage = _image;
	}
	
	public BookData.ButtonType thisButtonType(Context context, PathData.StorageLocation stor)
	{
		// Returns BookData's button type: OPEN if the cache directory for id exists in the given
		// location, else LOAD.
		return isHaveComicOnStorage(context,stor)?BookData.ButtonType.OPEN:BookData.ButtonType.LOAD;
	}
	
	public Boolean isHaveComicOnStorage(Context context, PathData.StorageLocation stor)
	{
		Boolean ret = false; 
		try
		{
			// Checks only that the directory exists; any exception becomes false.
			ret = PathData.checkIsExists(context, id,stor); 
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
			// Null or blank gives false; otherwise the untrimmed text must be exactly "yes".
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
			// True only for the exact text "free"; "Free" and " free" both give false.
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
			// Same exact, case-sensitive "yes" test as isReadDone, applied to eighteenup.
			ret = (eighteenup!=null && !eighteenup.trim().equals("")?eighteenup.equals("yes"):false); 
		}
		catch (Exception e)
		{
			ret = false;
		}		
		return ret;
	}
}
