/*
 * Keeps meter readings in one shared in-memory list, saves them to a private SharedPreferences
 * file, and builds upload strings from them. save rewrites the file with one string per record,
 * keyed by its index, and load reads those keys back in order. preparePostData and
 * preparePostSMSData split the list into batches. Each field is joined across a batch with "-",
 * and the account details and upload mode come from AppConfig.
 */
package com.mivotor.model;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;

import com.mivotor.MyGlucoHealth;
import com.mivotor.util.Logger;

import java.util.Map;
import java.util.Vector;

public class Results 
{
	public static final int SIZE_PACKAGE = 10;
	public static final int SIZE_SMS_PACKAGE = 5;
	private static final String RESULTS_STORE_NAME = "Results";
	private static Results mySelf=null;
	
	public static Results getInstance()
	{
		if(mySelf==null)
			mySelf = new Results();
		
		return mySelf;
	}
	/**
	 * Insertion order gives the index that save, getRecord and the batch builders use.
	 */
	private Vector<Record> data = null;
	
	private Results()
	{
		data = new Vector<Record>();
	}
	
	
	public void addRecord(Record rec)
	{
		data.addElement(rec); 
	}
	public Record getRecord(int num)
	{
		return data.elementAt(num);
	}
	public int getRecordsCount()
	{
		return data.size();
	}
	
	public void clear()
	{
		data.removeAllElements();
	}
	
	public void load()
	{
		  SharedPreferences prefs=null;
		  try
		  {
			  prefs = MyGlucoHealth.mainContext.getSharedPreferences(RESULTS_STORE_NAME, Activity.MODE_PRIVATE);
		  }
		  catch (Exception ex) 
		  {
		    Logger.error("SharedPreferences"+ex.getMessage());
		    Logger.printException(ex);
		  }
		  
		  Map<String,?> keys = prefs.getAll();
		  
		    // save() keys the records by their index, so they are read back in that order
		    for(int i = 0;i<keys.size();i++){
		  
		        String str = Integer.toString(i);
		       String res = (String) keys.get(str);
		         
		        // Appends to the current list without clearing it, so records already held stay in
		        // front of the loaded ones.
		        addRecord(new Record(res.getBytes(), 0));
		    }

	}
	public void save()
	{
		SharedPreferences prefs = MyGlucoHealth.mainContext.getSharedPreferences(RESULTS_STORE_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		// Clearing first drops keys left by an earlier, longer list, so after save the file holds
		// exactly the keys "0" to count-1.
		ed.clear();
		for(int i = 0;i<getRecordsCount();i++)
		{
			ed.putString(Integer.toString(i),getRecord(i).toString());
		}

		  ed.commit();	

	}	
	
	public String[] preparePostData()
	{
		// Ceiling division gives one slot per batch. For example, 23 records give (23+9)/10 = 3
		// strings, holding 10, 10 and 3 records. An empty list gives an empty array.
		String[] postRecArray = new String[(getRecordsCount()+SIZE_PACKAGE-1)/SIZE_PACKAGE];
		int postRecCount = 0;
		for(int j = 0;j<getRecordsCount();)
		{
			String yrStr="";
			String monStr="";
			String dayStr="";
			String resStr="";
			String eveStr="";
			String hrStr="";
			String minStr="";
			String sep = "";
			int i=0;
			// Takes at most SIZE_PACKAGE records starting at j. After the loop, i holds the batch
			// size, which is sent as no= and used to advance j.
			for( i = 0;i<Math.min(getRecordsCount()-j,SIZE_PACKAGE);i++)
			{
				yrStr=yrStr + sep + getRecord(j+i).getYear();
				monStr=monStr + sep + getRecord(j+i).getMon()  ;       
				dayStr=dayStr + sep + getRecord(j+i).getDay();
				resStr=resStr + sep + getRecord(j+i).getResult();
				eveStr=eveStr + sep + getRecord(j+i).getEvent();
				hrStr=hrStr + sep + getRecord(j+i).getHour() ;   
				minStr=minStr + sep + getRecord(j+i).getMin();
				sep = "-";
			}						

		// splitting to packages
			String key;
			// In Bluetooth mode the meter serial number is appended to the cs=3 tag; otherwise
			// only cs=4 is sent.
			if(AppConfig.getInstance().isBluetoothUploading())
			{
				key = "cs=3&sn="+ 
					  AppConfig.getInstance().getSerialNumber(); 
			}	
			else
			{
				key = "cs=4";
			}
						//Construct the post request into name - value pairs
				postRecArray[postRecCount++] = "u="  + Uri.encode(AppConfig.getInstance().getUsername()) + 
				"&pw=" + Uri.encode(AppConfig.getInstance().getPassword()) + "&no="+i+ "&yr="+yrStr+
				"&mo=" + monStr + "&da=" +dayStr+ "&val="+resStr+"&act="+eveStr+
				"&hr="+hrStr+"&min="+minStr+"&"+key;
			// Only the username and password in the string above are URI-encoded; the joined
			// numeric fields are sent as they are.
			j=j+i;
			
		}
		return postRecArray;		
	}

	public String[] preparePostSMSData()
	{
		// Batches the same way in groups of SIZE_SMS_PACKAGE, so 23 records give (23+4)/5 = 5
		// strings, holding 5, 5, 5, 5 and 3 records.
		String[] postSMSRecArray = new String[(getRecordsCount()+SIZE_SMS_PACKAGE-1)/SIZE_SMS_PACKAGE];
		int postSMSRecCount = 0;

		for(int j = 0;j<getRecordsCount();)
		{
			String yrStr="";
			String monStr="";
			String dayStr="";
			String resStr="";
			String eveStr="";
			String hrStr="";
			String minStr="";
			String sep = "";

			int i=0;
			for( i = 0;i<Math.min(getRecordsCount()-j,SIZE_SMS_PACKAGE);i++)
			{
				yrStr=yrStr + sep + getRecord(j+i).getYear()  ;
				monStr=monStr + sep + getRecord(j+i).getMon()  ;       
				dayStr=dayStr + sep + getRecord(j+i).getDay()  ;
				resStr=resStr + sep + getRecord(j+i).getResult()  ;
				eveStr=eveStr + sep + getRecord(j+i).getEvent()  ;
				hrStr=hrStr + sep + getRecord(j+i).getHour()  ;   
				minStr=minStr + sep + getRecord(j+i).getMin()  ;
				sep = "-";
			}						
		// splitting to packages

			postSMSRecArray[postSMSRecCount++] ="MGH1 n="+i+ "&y="+yrStr+
					"&mo=" + monStr + "&d=" +dayStr+ "&v="+resStr+"&a="+eveStr+
					"&h="+hrStr+"&m="+minStr+"&c=3&s="+AppConfig.getInstance().getSerialNumber()  ;
			// Unlike the HTTP form, the SMS string just built always includes the serial number,
			// whatever the upload mode.
			j=j+i;
			
		}
		
		return  postSMSRecArray ;
	}

	public String getNewLastSync()
	{
		String lastSync = null;
        // Built only from the first record, as year-month-day-hour-minute joined with "-"; with no
        // records it returns null.
        if(getRecordsCount()>0)
        {
          Record r = getRecord(0);
          lastSync = r.getYear()+"-"+r.getMon()+"-"+r.getDay()+"-"+r.getHour()+"-"+r.getMin();
        }
        return lastSync;
        
	}
	
}
