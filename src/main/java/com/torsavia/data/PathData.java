/*
 * Builds and inspects the on-device cache paths for books. A book's directory sits under the
 * external storage root at Android/data/<package>/cache/<location>/<last three id characters>/. It
 * also Base64-encodes and decodes names, splits paths and deletes directory trees.
 */
package com.torsavia.data;

import android.content.Context;
import android.os.Environment;

import com.valvinor.datahandler.Base64;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class PathData
{
	public static final String CompressFormatJPEG = ".jpg";
	
	public static String Encode(String value)
	{
		return Base64.encodeBytes(value.getBytes());
	}
	
	public static String Decode(String pathEncode)
	{
		// Stays null if decoding fails, and the stack trace is printed.
		String ret = null; 
		try
		{
			ret = new String(Base64.decode(pathEncode), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
	
	public enum StorageLocation {
		SexyAlbum
	}
	
	public static String getExternalCacheDir(Context context, String bookid, StorageLocation location) 
	{
		// Example: bookid "42" with SexyAlbum gives <external
		// root>/Android/data/<package>/cache/SexyAlbum/042/, with the trailing separator included.
		String sCache = "/Android/data/" +
		context.getPackageName() +
		"/cache/"+
		location.toString()+"/"+
		TreeDigit(bookid)+
		File.separator;
		
		return Environment.getExternalStorageDirectory().getPath()+sCache;
	}
	
	public static String getExternalCacheDir(Context context, String bookid, String location) 
	{
		String sCache = "/Android/data/" +
		context.getPackageName() +
		"/cache/"+
		location+"/"+
		TreeDigit(bookid)+
		File.separator;
		
		return Environment.getExternalStorageDirectory().getPath()+sCache;
	}
	
	public static String combine(String head, String tail)
	{
		return head+File.separator+tail;
	}
	
	public static String headFileName(String URLName)
	{
   		// Needs at least one separator in the name; with none, lastIndexOf gives -1 and substring
   		// throws.
   		return URLName.substring(0,URLName.lastIndexOf(File.separator));
	}
	
	public static String separatedFileName(String URLName)
	{
		 // split drops trailing empty pieces, so "a/b/c.jpg" gives "c.jpg" and "a/b/" gives "b".
		 String[] split = URLName.split("/");
		 String fileName = split[split.length-1];
		 return fileName;
	}
	
	public static void DeleteRecursive(File fileOrDirectory) 
	{
	    // Children are removed first because File.delete fails on a directory that still has
	    // entries.
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            DeleteRecursive(child);

	    fileOrDirectory.delete();
	}

	public static Boolean checkIsExists(Context context, String bookid, StorageLocation location) 
	{
		File file = new File(getExternalCacheDir(context, bookid,location));
		return file.exists();
	}
	
	// last three characters of the value, left-padded with zeros
	public static String TreeDigit(int num)
	{
		// Example: 7 gives "0007" then "007"; 1234 gives "0001234" then "234".
		String ret = "000";
		ret += num;
		return ret.substring(ret.length()-3, ret.length());
	}
	public static String TreeDigit(String num)
	{
		String ret = "000";
		ret += num;
		return ret.substring(ret.length()-3, ret.length());
	}
}
