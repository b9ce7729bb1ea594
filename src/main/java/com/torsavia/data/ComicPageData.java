/*
 * Describes one page image on disk whose file name is the Base64 form of a name like "3.jpg";
 * decoding that name yields the page number and the extension.
 */
package com.torsavia.data;

import com.valvinor.chudlibs.Information;
import com.valvinor.datahandler.Base64;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ComicPageData
{
	public String mFullPath;
	public String mDName;
	public String mDSName;
	public String mDExtension;
	public int mPage;
	
	public ComicPageData(File f)
	{
		initial(f);
	}
	
	public void initial(File f)
	{
		try
		{
			mFullPath = f.getAbsolutePath();
			// Example: the decoded name "3.jpg" gives short name "3", extension ".jpg" and page 3;
			// if decoding fails, the fields after this line keep their defaults.
			mDName = new String(Base64.decode(f.getName()), "UTF-8");
			mDSName = getShortName(mDName);
			mDExtension = getExtension(mDName);
			mPage = Integer.valueOf(mDSName); 
			
			Information.logDEBUG("### CommicPageData ###");
			Information.logDEBUG("mFullPath: " + mFullPath);
			Information.logDEBUG("mDName: " + mDName);
			Information.logDEBUG("mDSName: " + mDSName);
			Information.logDEBUG("mDExtension: " + mDExtension);
			Information.logDEBUG("mPage: " + mPage);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	static public String getShortName(String fName)
	{
		// Splits at the first dot, so "3.x.jpg" gives "3" here and ".x.jpg" from getExtension,
		// with the dot included.
		return fName.indexOf(".") != -1?	fName.substring(0, fName.indexOf(".")):null;
	}
	
	static public String getExtension(String fName)
	{
		return fName.indexOf(".") != -1?	fName.substring(fName.indexOf(".") ):null;
	}
}
