/*
 * A schedule: start and end month, day, hour and minute, a weekday bit mask, a repeat type and the
 * macro to run. A new schedule starts now, ends at the same time tomorrow and covers all seven
 * days. Static lookups test whether a title is already in a list, and the getters format times and
 * weekdays for display.
 */
package com.ralmevex.me.define;

import android.content.Context;

import com.ralmevex.me.home.automation.pad.R;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class ScheduleInfo {

	public String title;
	public String icon;
	public String iconName;
	
	public boolean isIncludeFormScene;
	public boolean isInclude;

	public int enabled;
	public int start_month;
	public int start_day;
	public int start_hour;
	public int start_minute;
	public int end_month;
	public int end_day;
	public int end_hour;
	public int end_minute;
	public int weekdays; // bit mask, bit 0 = Sunday ... bit 6 = Saturday
	public int repeat_type;
	
	public MacroInfo macroInfo;
	

	public ScheduleInfo() 
	{
		this("Schedule");
	}
	public ScheduleInfo(String title) 
	{
		this.title = title;
		this.icon = "";
		this.iconName = "";
		
		this.isIncludeFormScene = false;
		this.isInclude = false;
		
		
		Calendar calendar = getDate(0);
		// Calendar.MONTH counts from zero, so adding 1 stores January as 1.
		this.start_month = calendar.get(Calendar.MONTH) + 1;
		this.start_day = calendar.get(Calendar.DAY_OF_MONTH);
		this.start_hour = calendar.get(Calendar.HOUR_OF_DAY);
		this.start_minute = calendar.get(Calendar.MINUTE);
		
		calendar = getDate(1);
		this.end_month = calendar.get(Calendar.MONTH) + 1;
		this.end_day = calendar.get(Calendar.DAY_OF_MONTH);
		this.end_hour = calendar.get(Calendar.HOUR_OF_DAY);
		this.end_minute = calendar.get(Calendar.MINUTE);
		// 0x7f sets bits 0 to 6, all seven days, which getWeekdayString shows as the daily label.
		this.weekdays = 0x7f;
		this.repeat_type = 2;
		
		this.macroInfo = new MacroInfo();
	}

	public static boolean isScheduleExisted(List<ScheduleInfo> scheduleInfos, ScheduleInfo scheduleInfo) {

		return isScheduleExisted(scheduleInfos, scheduleInfo.title);
	}

	public static boolean isScheduleExisted(List<ScheduleInfo> scheduleInfos,
			String scheduleTitle) {

		for (ScheduleInfo scheduleInfo : scheduleInfos)
			if (scheduleInfo.title.equals(scheduleTitle))
				return true;

		return false;
	}

	private static Calendar getDate(int after) {
		Calendar now = Calendar.getInstance();
		now.setTimeZone(TimeZone.getDefault());
		// A lenient Calendar rolls past the end of the month, so on 31 January, day 31+1 becomes 1
		// February.
		now.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) + after);
		return now;
	}

	/**
	 * The hour stays in 24-hour form and only the prefix changes, so 13:05 prints "PM 13:05".
	 */
	public String getStartDate() {
		String AM_PM = "AM";
		if (this.start_hour >= 12)
			AM_PM = "PM";
		return String.format("%s %02d:%02d", AM_PM, this.start_hour, this.start_minute);
	}

	public String getEndDate() {
		String AM_PM = "AM";
		if (this.end_hour >= 12)
			AM_PM = "PM";
		return String.format("%s %02d:%02d", AM_PM, this.end_hour, this.end_minute);
	}

	/**
	 * Walks bits 0 to 6, Sunday first, appending each set day's localized name and ", ", then cuts
	 * at the last comma. For example, mask 34 has bits 1 and 5 and yields Monday and Friday.
	 */
	public String getWeekdayString(Context context) {
		if (this.weekdays == 0) {
			return "";
		} else if (this.weekdays == 0x7f) {
			return context.getString(R.string.dialog_list_item_daily);
		} else {
			String result = "";
			for (int i = 0; i < 7; i++) {
				if ((this.weekdays & 1 << i) > 0) {
					result += context.getString(getDayOfWeek(1 << i)) + ", ";
				}
			}
			return result.substring(0, result.lastIndexOf(","));
		}
	}

	/**
	 * Maps a single-bit value to its day string, and falls back to the daily label for anything
	 * else.
	 */
	private int getDayOfWeek(int day) {
		switch (day) {
		case 1:
			return R.string.dialog_list_item_sunday;
		case 2:
			return R.string.dialog_list_item_monday;
		case 4:
			return R.string.dialog_list_item_tuesday;
		case 8:
			return R.string.dialog_list_item_wednsday;
		case 16:
			return R.string.dialog_list_item_thursday;
		case 32:
			return R.string.dialog_list_item_friday;
		case 64:
			return R.string.dialog_list_item_saturday;
		default:
			return R.string.dialog_list_item_daily;
		}
	}
}
