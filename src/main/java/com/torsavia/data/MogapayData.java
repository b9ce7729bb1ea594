/*
 * Plain holder for three strings, each paired with a constant whose text equals the field's name.
 */
package com.torsavia.data;

public class MogapayData
{
	public static final String TAG_MOGAPAY = "mogapay";
	public static final String TAG_MOGAPAY_TYPE = "mogapay_type";
	public static final String TAG_URL = "url";
	
	public String mogapay;
	public String mogapay_type;
	public String url;
}
