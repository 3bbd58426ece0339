/*
 * Defines numeric event codes as constants, plus an immutable record of one event. The record
 * holds its time, uid, channel id, code, message, sequence number and Sensor, all set once in the
 * constructor and read through getters.
 */
package com.ralmevex.me.define;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Event {
	public static final String TAG = "Event";
	/*40 for Security function*/
	public static final int TamperTrigger = 0x00000fa1 ;				 	 
	public static final int LowBattery = 0x00000fa2 ;	
	public static final int PIRTrigger = 0x00001005 ;				 	
	public static final int DoorWindowOpen = 0x00001006 ;									   		
	public static final int DoorWindowClose = 0x00001007 ;	
	public static final int SmokeTrigger = 0x00001008 ;	 			
	public static final int COTrigger =	0x00001009 ;
	public static final int CO2Trigger = 0x0000100a ;				 	
	public static final int FloodTrigger = 0x0000100b ;		 		
	public static final int GlassBreak = 0x0000100c ;	 								
	public static final int GPIOON = 0x0000100d ;	 								
	public static final int GPIOOFF = 0x0000100e ;				
	/*41 for Climate function*/
	public static final int TemperatureOver = 0x0000100f ;				 	
	public static final int TemperatureBelow = 0x00001010 ;			 
	public static final int IlluminationOver = 0x00001011 ;				
	public static final int IlluminationBelow = 0x00001012;
	public static final int HumidityOver = 0x00001013;
	public static final int HumidityBelow = 0x00001014; 
	/*42 for Power function*/
	public static final int PowerOverload = 0x00001018 ;
	public static final int MeterChanged = 0x00001019;
	
	/*44 for others*/
	public static final int RemoteTrigger = 0x00001133 ;
	public static final int PanicTrigger = 0x0000101a ;
	public static final int SonicTrigger = 0x0000101b ;	
	
	/*48 to be report*/
	public static final int TemperatureReport = 0x000012c1 ;
	public static final int IlluminationReport = 0x000012c2;
	public static final int HumidityReport = 0x000012c3;
	public static final int MeterReport = 0x000012c4;
		
	public static final int FoundOneDevice = 0x000003e9 ;
	public static final int IncludedIntoNetwork	= 0x000003ea ;
	public static final int RemovedFromNetwork = 0x000003eb ;	
	public static final int SystemDisarm = 0x000003f1 ;	
	public static final int SystemArm = 0x000003f2 ;	
	public static final int SystemPartialArm1 = 0x000003f3 ;	
	public static final int SystemPartialArm2 = 0x000003f4 ;	
	public static final int SystemPartialArm3 = 0x000003f5 ;	
	public static final int SystemPartialArm4 = 0x000003f6  ;	
	public static final int SystemPartialArm5 = 0x000003f7  ;	
	
	public static final int SystemReset	= 0x000003fc ;	 
		
	public static final int GotControl = 0x00001389 ;
	public static final int StatusUpdate = 0x0000138a ;
	
	/**
	 * Seconds since the epoch, since getDate multiplies it by 1000 before building a Date.
	 */
	private long time;
	private int uid;
	private int chid;
	private int code;
	private String msg;
	/**
	 * Stored as passed, so getSensor returns null if the caller gave none.
	 */
	private Sensor mSensor;
	
	public Sensor getSensor() {
		return mSensor;
	}

	private int seq;
	
	public Event(long time, int uid, int chid, int code, String msg, int seq, Sensor sensor){
		this.time = time;
		this.uid = uid;
		this.chid = chid;
		this.code = code;
		this.msg = msg;
		this.seq = seq;
		this.mSensor = sensor;
	}
	
	/**
	 * Formats seconds as "yyyy/MM/dd HH:mm:ss" in the default time zone; with four-digit years the
	 * result is 19 characters, the prefix length EventLogger compares. Example: time 90 becomes
	 * Date(90000), 1 minute 30 seconds after the epoch.
	 */
	public static String getDate(long time){
		// SimpleDateFormat holds mutable state, so a fresh one is built for each call instead of a
		// shared instance.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// time is a long, so time*1000 is computed in long and large second counts don't overflow.
		Date date = new Date(time*1000);
		return formatter.format(date);
	}
	
	public long getTime() {
		return time;
	}
	
	public int getUid() {
		return uid;
	}
	
	public int getChid() {
		return chid;
	}
	
	public int getCode() {
		return code;
	}
	
	public String getMsg() {
		return msg;
	}
	
	public int getSeq() {
		return seq;
	}

}
