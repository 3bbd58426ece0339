/*
 * Keeps a named text log of events in a private app file named by the MD5 of the gateway UID and
 * the logger name. Each accepted entry is a "yyyy/MM/dd HH:mm:ss info" line appended to the file
 * and put at the front of an in-memory list, after which a registered LoggerListView is refreshed.
 * A stored high-water timestamp, loaded here and saved on clear, rejects entries that are not
 * newer, and a prefix match against the file skips entries whose second is already logged.
 */
package com.ralmevex.me.define;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.ralmevex.me.home.automation.pad.GatewayManager;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;
import com.ralmevex.me.view.LoggerListView;
import com.tutk.P2PCam264.Utils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;

public class EventLogger {
	private String name;
	private Context ctx;
	private String mFileName;
	private LinkedList<String> logs;
	private long mMaxTimeStamp;
	
	private LoggerListView mListView;
	private TextView mTitleView;
	
	public EventLogger(Context ctx, String name){
		this.ctx = ctx;
		this.name = name;
		// The file name is fixed from GatewayManager.UID as it is now; a later change to that UID
		// doesn't move this logger to another file.
		this.mFileName = Utils.md5(GatewayManager.UID + "_" + this.name);
		this.logs = getLogsFromFile(mFileName);
		this.mMaxTimeStamp = LocalStorageManager.getLogSequence(ctx, mFileName);
	}
	
	/**
	 * Inserting each line at index 0 gives a newest-first list; a missing file raises an
	 * IOException, so the result is then empty.
	 */
	private LinkedList<String> getLogsFromFile(String fileName){
		LinkedList<String> logs = new LinkedList<String>();
	       try{
	    	   FileInputStream fstream = ctx.openFileInput(fileName);
	    	   DataInputStream in = new DataInputStream(fstream);
	    	   BufferedReader br = new BufferedReader(new InputStreamReader(in));
	    	   String strLine;
	    	   while ((strLine = br.readLine()) != null)   {
	    		   logs.add(0, strLine);
	    	   }
	    	   in.close();
	    	   fstream.close();
	       }catch (IOException e){
	           e.printStackTrace();
	       }
	       return logs;
	}
	
	public void clear(){
		ctx.deleteFile(mFileName);
		// The file goes, but the high-water mark is saved, so events no newer than it stay
		// rejected after clearing.
		LocalStorageManager.setLogSequence(ctx, mFileName, mMaxTimeStamp);
	}
	
	public String getName(){
		return name;
	}
	public void writeToLogsAndStorageToFile(Event e, String info, Sensor s){
		// The title shows the sensor's current value and unit before the entry is logged.
		if (mTitleView != null){
			mTitleView.setText(Sensor.getValue(s) + Sensor.getUnit(s));
		}
		writeToLogsAndStorageToFile(e, info);
	}
	public void writeToLogsAndStorageToFile(long timeStamp, String info, Sensor s){
		writeToLogsAndStorageToFile(timeStamp, info);
	}
	public void writeToLogsAndStorageToFile(Event e, String info){
		writeToLogsAndStorageToFile(e.getTime(), info);
	}
	/**
	 * Only a timestamp above mMaxTimeStamp, or at or past System.currentTimeMillis(), is taken,
	 * and it raises the mark before the duplicate check. Example: with mark 1000, 1000 is dropped
	 * and 1001 is checked and logged.
	 */
	private void writeToLogsAndStorageToFile(long timeStamp, String info){
		if (timeStamp > mMaxTimeStamp || timeStamp >= System.currentTimeMillis()){
			mMaxTimeStamp = timeStamp;
			if (!isAlreadyInLogs(timeStamp)){
				writeToLogsAndStorageToFile(Event.getDate(timeStamp) + " " + info);
			}
		}
	}
	/**
	 * Rereads the file and compares each line's first 19 characters, a getDate string's length,
	 * with the formatted time; lines of 18 or fewer characters are skipped so substring can't
	 * throw. Two events in the same second thus count as one.
	 */
	private boolean isAlreadyInLogs(long timeStamp){
		logs = getLogs();
		String time = Event.getDate(timeStamp);
		for (String log:logs){
			if (log.length() > 18){
				if (time.equals(log.substring(0, 19))){
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Appends to the file with MODE_APPEND and adds the line to the front of logs; if writing
	 * fails, logs is unchanged but the list view is still refreshed.
	 */
	public void writeToLogsAndStorageToFile(String log){
	    try {
	    	String logLine = log + "\n";
			FileOutputStream fostream = ctx.openFileOutput(mFileName, Context.MODE_APPEND);
	    	fostream.write(logLine.getBytes());
	    	fostream.close();
	    	Log.d("momo logger", "" + logLine);
	    	logs.add(0, logLine);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (mListView != null){
			mListView.updateLogger(this);
		}
	}
	public LinkedList<String> getLogs(){
		return getLogsFromFile(mFileName);
	}
	
	public void registerView(LoggerListView view){
		this.mListView = view;
	}
	
	public void registerTitleView(TextView view){
		this.mTitleView = view;
	}
}
