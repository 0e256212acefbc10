/*
 * Wraps TelephonyManager lookups: the line number, a provider name picked by subscriber ID prefix,
 * and the device ID, which the forum screens send as unid.
 */
package org.melnovio.net;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneInfo {
	
	private Context cxt; 
	
	private TelephonyManager telephonyManager;  
	private String IMSI;
	  
	public PhoneInfo(Context context) 
	{
	  cxt =context;
	  telephonyManager = (TelephonyManager )context.getSystemService(Context.TELEPHONY_SERVICE);   
    }  
	
	public String getNativePhoneNumber() 
	{   
	    return telephonyManager.getLine1Number();
	}   
	
	/**
	 * Gives "N/A" unless the subscriber ID starts with one of four fixed prefixes, which map to
	 * three names; a null ID throws inside the try and also gives "N/A".
	 */
	public String getProvidersName()
	{
	  String ProvidersName = "N/A";   
	  try 
	  {    
	    IMSI = telephonyManager.getSubscriberId();    
	    System.out.println(IMSI);    
	    if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) 
	    {    
	    	ProvidersName = "中国移动";   
	    } 
	    else if (IMSI.startsWith("46001")) 
	    {    
	    	ProvidersName = "中国联通";   
	    }
	    else if (IMSI.startsWith("46003")) 
	    {    
	    	ProvidersName = "中国电信";   
	    }
	  } 
	  catch (Exception e) 
	  {    
	    e.printStackTrace();   
	  }   
	  return ProvidersName; 
	}
	public String getPhoneInfo()
	{
		
	    TelephonyManager tm = (TelephonyManager)cxt.getSystemService(Context.TELEPHONY_SERVICE); 
	    
	    // Concatenation turns a null device ID into "null", so callers never get null.
	    return "" + tm.getDeviceId();
	}
	
	
}
