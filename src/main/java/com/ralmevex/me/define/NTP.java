/*
 * Holds two fixed lookup tables built once in the static block: region names to NTP server hosts,
 * and timezone labels to integer codes 1 to 40. The getters return the maps themselves. The name
 * lookups search each map in reverse, by value, scanning every entry.
 */
package com.ralmevex.me.define;

import java.util.LinkedHashMap;
import java.util.Map;

public class NTP {
	/**
	 * LinkedHashMap keeps put order, so iterating callers see the entries in the order they are
	 * listed below.
	 */
	private static Map<String, String> servers = new LinkedHashMap<String, String>();
	private static Map<String, Integer> timezones;
	static {
		servers.put("Germany", "de.pool.ntp.org");
		servers.put("North America", "north-america.pool.ntp.org");
		servers.put("China", "cn.pool.ntp.org");
		servers.put("France", "fr.pool.ntp.org");
		servers.put("United Kingdom", "uk.pool.ntp.org");
		servers.put("Taiwan", "tock.stdtime.gov.tw");
		
		// The codes rise by one in put order; getTimezoneName relies on these integers to turn a
		// stored code back into its label.
		timezones = new LinkedHashMap<String, Integer>();
		timezones.put("(GMT-11:00) Midway Island, Samoa", 1);
		timezones.put("(GMT-10:00) Hawaii", 2);
		timezones.put("(GMT-09:00) Alaska", 3);
		timezones.put("(GMT-08:00) Pacific Time", 4);
		timezones.put("(GMT-07:00) Mountain Time", 5);
		timezones.put("(GMT-07:00) Arizona", 6);
		timezones.put("(GMT-06:00) Central Time", 7);
		timezones.put("(GMT-06:00) Middle America", 8);
		timezones.put("(GMT-05:00) Indiana East, Colombia", 9);
		timezones.put("(GMT-05:00) Eastern Time", 10);
		timezones.put("(GMT-04:00) Atlantic Time, Brazil West", 11);
		timezones.put("(GMT-04:00) Bolivia, Venezuela", 12);
		timezones.put("(GMT-03:00) Guyana", 13);
		timezones.put("(GMT-03:00) Brazil East, Greenland", 14);
		timezones.put("(GMT-02:00) Mid-Atlantic", 15);
		timezones.put("(GMT-01:00) Azores Islands", 16);
		timezones.put("(GMT) Gambia, Liberia, Morocco", 17);
		timezones.put("(GMT) England", 18);
		timezones.put("(GMT+01:00) Czech Republic, N", 19);
		timezones.put("(GMT+01:00) Germany", 20);
		timezones.put("(GMT+01:00) Tunisia", 21);
		timezones.put("(GMT+02:00) Greece, Ukraine, Turkey", 22);
		timezones.put("(GMT+02:00) South Africa", 23);
		timezones.put("(GMT+03:00) Iraq, Jordan, Kuwait", 24);
		timezones.put("(GMT+03:00) Moscow Winter Time", 25);
		timezones.put("(GMT+04:00) Armenia", 26);
		timezones.put("(GMT+05:00) Pakistan, Russia", 27);
		timezones.put("(GMT+06:00) Bangladesh, Russia", 28);
		timezones.put("(GMT+07:00) Thailand, Russia", 29);
		timezones.put("(GMT+08:00) China Coast, Hong Kong", 30);
		timezones.put("(GMT+08:00) Taipei", 31);
		timezones.put("(GMT+08:00) Singapore", 32);
		timezones.put("(GMT+08:00) Australia (WA)", 33);
		timezones.put("(GMT+09:00) Japan, Korea", 34);
		timezones.put("(GMT+09:00) Korean", 35);
		timezones.put("(GMT+10:00) Guam, Russia", 36);
		timezones.put("(GMT+10:00) Australia (QLD, TAS,NSW,ACT,VIC)", 37);
		timezones.put("(GMT+11:00) Solomon Islands", 38);
		timezones.put("(GMT+12:00) Fiji", 39);
		timezones.put("(GMT+12:00) New Zealand", 40);
	}
	
	/**
	 * This returns the shared static map, not a copy, so a caller's changes affect every later
	 * lookup.
	 */
	public static Map<String, String> getServer() {
		return servers;
	}
	
	/**
	 * Case-insensitive reverse lookup from a host to its region, so "DE.POOL.NTP.ORG" gives
	 * "Germany". It returns null when no host matches. The loop does not stop at a match, so the
	 * last matching entry in order wins.
	 */
	public static String getServerName(String val) {
		String name = null;
		for (String key : servers.keySet()) {
			String value = servers.get(key);
			if (value.equalsIgnoreCase(val))
				name = key;
		}
		return name;
	}
	
	public static Map<String, Integer> getTimezones() {
		return timezones;
	}

	/**
	 * Same reverse search by integer code: 31 gives "(GMT+08:00) Taipei", and any code outside 1
	 * to 40 gives null.
	 */
	public static String getTimezoneName(int timezoneStatus) {
		String name = null;
		for (String key : timezones.keySet()) {
			int value = timezones.get(key);
			if (value == timezoneStatus)
				name = key;
		}		
		return name;
	}	
}
