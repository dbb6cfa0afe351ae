/*
 * Stores the app's account, meter and display settings in one private SharedPreferences file and
 * reads them back with built-in defaults. Callers reach it through getInstance, which makes one
 * shared object on first use. Every preference getter and setter goes through the four private
 * helpers over that one preferences object. Most yes/no settings are kept as the strings "1" and
 * "0", but the first-run and speaking-results flags are kept as real booleans. The telephony
 * service supplies the SIM country code and line number.
 */
package com.mivotor.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.mivotor.MyGlucoHealth;
import com.mivotor.util.Logger;

public class AppConfig 
{
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_USER = "user";
	public static final String KEY_HTTP_MODE = "isHTTPUpload";
	public static final String KEY_BLUETOOTH_UPLOAD = "isBluetoothUpload";
	public static final String KEY_COUNTRY = "isUSA";
	public static final String KEY_STANDARD_UNITS = "standunits";
	public static final String KEY_SPEAKING_RESULTS = "speakingresults";
	public static final String KEY_DATE_FORMAT = "dateformat";


	public static final String KEY_SERIAL_NUMBER = "serial";
	public static final String KEY_BT_SPP = "meterbtspp";
	public static final String KEY_LAST_SYNC = "Sync";
	

	public static final String KEY_FIRST = "isFirst";
	

	public static final String PREFERENCES_FILE_NAME = "Preferences";
	/**
	 * Null until the constructor's lookup succeeds; every private helper below reads or writes
	 * through it.
	 */
	SharedPreferences preferences = null;
	
	private static AppConfig mySelf=null;
	
	/**
	 * The country checks use only the telephony service, so they can run before the preferences
	 * file is opened.
	 */
	private AppConfig()
	{
		if(MyGlucoHealth.LOGGING_ON)
		{
			if(isAustralianNumber())
				Logger.debug("Australian Number");
			if(isAmericanNumber())
				Logger.debug("American Number");
		}
		try {
			preferences = MyGlucoHealth.mainContext.getSharedPreferences(PREFERENCES_FILE_NAME,Activity.MODE_PRIVATE);
		} catch (Exception ex) {
			Logger.error(ex.getMessage());
			Logger.printException(ex);
		}
	}

	/**
	 * Builds the object on the first call and returns the same one afterwards; the constructor
	 * reads MyGlucoHealth.mainContext, so that needs to be set before the first call.
	 */
	public static AppConfig getInstance()
	{
		if(mySelf==null)
			mySelf = new AppConfig();
		
		return mySelf;
	}
	
	public String getLastSync()
	{
		return preferencesGetString(KEY_LAST_SYNC,"");
	}
	public void setLastSync(String date)
	{
		preferencesSetString(KEY_LAST_SYNC, date);
	}
	public String getSerialNumber()
	{
		return preferencesGetString(KEY_SERIAL_NUMBER,"");
	}
	public void setSerialNumber(String number)
	{
		preferencesSetString(KEY_SERIAL_NUMBER, number);
	}
	public String getMeterLink()
	{
		return preferencesGetString(KEY_BT_SPP,"");
	}	
	
	public void setMeterLink(String mac)
	{
		preferencesSetString(KEY_BT_SPP, mac);
	}
	public String getUsername()
	{
		return preferencesGetString(KEY_USER,"");
	}	
	public String getPassword()
	{
		return preferencesGetString(KEY_PASSWORD,"");
	}		
	public boolean isUSAStandartTime()
	{
		// With no stored value, the default follows the country flag: on a fresh install
		// isUSAversion is true, so the default is "1" and this returns true. Once the country is
		// stored as "0", the default becomes "0".
		return preferencesGetString(KEY_DATE_FORMAT, isUSAversion()?"1":"0").equals("1");
	}	
	public boolean isUSAStandartUnits()
	{
		return preferencesGetString(KEY_STANDARD_UNITS, isUSAversion()?"1":"0").equals("1");
	}
	public boolean isSpeakingResults()
	{
		// Stored as a real boolean, unlike the "1"/"0" string flags, and off unless it has been
		// set.
		return preferencesGetBoolean(KEY_SPEAKING_RESULTS,false);
	}
	public boolean isSettingsOK()
	{
		String user = getUsername();
		String pass = getPassword();
		// Both values are read with "" as the default, so a username or password that is missing
		// or stored empty makes this false.
		return user!=null && pass!=null && !user.equals("") && !pass.equals("");
	}
	
	public boolean isUSAversion()
	{
		// Defaults to "1", so an install with no stored country counts as the USA version.
		return preferencesGetString(KEY_COUNTRY, "1").equals("1");
	}
	
	
	public void setBluetoothUploading(boolean mode){
		// Written as "1" or "0" because isBluetoothUploading reads the key back as a string.
		preferencesSetString(KEY_BLUETOOTH_UPLOAD, mode?"1":"0");
	}
	public boolean isBluetoothUploading()
	{
		// Unset means on; Results.preparePostData uses this to choose its request tag.
		return preferencesGetString(KEY_BLUETOOTH_UPLOAD, "1").equals("1");
	}	
	
	public boolean isHTTPUploading()
	{
		return preferencesGetString(KEY_HTTP_MODE, "1").equals("1");
	}	
	
	public void setUSAStandartTime(boolean logstandartdate)
	{
		preferencesSetString(KEY_DATE_FORMAT,logstandartdate?"1":"0");
	}	
	
	public void setUSAversion(boolean isUSAversion)
	{
		preferencesSetString(KEY_COUNTRY,isUSAversion?"1":"0");
	}
	public void setUSAStandartUnits(boolean logstandardunits)
	{
		preferencesSetString(KEY_STANDARD_UNITS,logstandardunits?"1":"0");
	}			
	
	public void setUsername(String user)
	{
		preferencesSetString(KEY_USER, user);
	}		
	public void setPassword(String password)
	{
		preferencesSetString(KEY_PASSWORD,password);
	}		

	public void setFirst(boolean f)
	{
		preferencesSetBoolean(KEY_FIRST,f);
	}		
	
	public boolean isFirst()
	{
		// Defaults to true, so this reads true until setFirst(false) has been stored.
		return preferencesGetBoolean(KEY_FIRST,true);
	}	
	
	
/// Helper methods
	
	private void preferencesSetBoolean(String key,boolean value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		// commit writes synchronously, so the value has been saved by the time the setter returns.
		editor.commit();
	}
	private void preferencesSetString(String key,String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	
	private boolean preferencesGetBoolean(String key,boolean defaultValue)
	{
		return preferences.getBoolean(key, defaultValue);
	}
	private String preferencesGetString(String key,String defaultValue)
	{
		return preferences.getString(key, defaultValue);
	}
	
	
	/**
	 * Fetches the telephony service again on each call. The SIM country code comes back in lower
	 * case, such as "us", which is what the two checks below compare against.
	 */
	public String getCountryISO()
	{
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) MyGlucoHealth.mainContext.getSystemService(Context.TELEPHONY_SERVICE);
		if(MyGlucoHealth.LOGGING_ON)
		{
			Logger.debug( "Phone number: " + mTelephonyMgr.getLine1Number());             
			Logger.debug("Country ISO: " + mTelephonyMgr.getSimCountryIso());      
			Logger.debug("Network Operator name: " + mTelephonyMgr.getNetworkOperatorName());
			Logger.debug("Sim Operator name: " + mTelephonyMgr.getSimOperatorName());
			Logger.debug("Operator: " + mTelephonyMgr.getSimOperator());
		}
		return mTelephonyMgr.getSimCountryIso();
	}
	public String getPhoneNumber()
	{
		TelephonyManager mTelephonyMgr = (TelephonyManager) MyGlucoHealth.mainContext.getSystemService(Context.TELEPHONY_SERVICE);
		if(MyGlucoHealth.LOGGING_ON)
			Logger.debug( "Phone number: " + mTelephonyMgr.getLine1Number());             
		return mTelephonyMgr.getLine1Number();
	}
	public boolean isAustralianNumber()
	{
		return getCountryISO().equals("au");
	}
	public boolean isAmericanNumber()
	{
		return getCountryISO().equals("us");
	}
}
