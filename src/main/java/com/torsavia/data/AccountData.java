/*
 * Holds an account's remaining days and expiry date as strings, with key names matching the
 * fields.
 */
package com.torsavia.data;

public class AccountData
{
	public static final String TAG_REMAIN_DAY = "remain_days";
	public static final String TAG_EXPIRED_DATE = "expired_date";
		
	public String remain_days;
	public String expired_date;
}
