/*
 * Supplies constant app settings (id, name, launcher icon, store flag and landscape orientation)
 * through getter methods on a DDMActivity subclass.
 */
package org.evlaren.android;

import com.fennenia.frameworkV3.DDMActivity;

public class MainActivity extends DDMActivity
{
	public String GetAppId()
	{
		return "kinbox";
	}
	
	public String GetAppName()
	{
		return "Khan Kids";
	}
	
	public int GetIcon()
	{
		return R.drawable.ic_launcher;	
	}
	
	public boolean isAmazon()
	{
		return false;
	}
	
	public boolean isLandscape()
	{
		return true;
	}
}
