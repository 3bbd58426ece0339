// Stand-in for the P2P SDK (com.tutk.IOTC): the devices that the stand-in reaches by UID.
// Read from stubs/p2p-devices.properties (or the file named by the system property p2p.devices),
// lines "UID=host:port,password"; put() adds or replaces an entry for this JVM.
package com.tutk.IOTC;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class P2PDevices {

	private static Map<String, String[]> sDevices;

	private static synchronized Map<String, String[]> devices() {
		if (sDevices == null) {
			sDevices = new LinkedHashMap<String, String[]>();
			String path = System.getProperty("p2p.devices", "stubs/p2p-devices.properties");
			try {
				BufferedReader in = new BufferedReader(new FileReader(path));
				try {
					String line;
					while ((line = in.readLine()) != null) {
						line = line.trim();
						int eq = line.indexOf('=');
						if (line.startsWith("#") || eq < 0)
							continue;
						String[] value = line.substring(eq + 1).split(",", 2);
						sDevices.put(line.substring(0, eq).trim(),
								new String[] { value[0].trim(), value.length > 1 ? value[1] : "" });
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				System.err.println("P2PDevices: cannot read " + path + ": " + e);
			}
		}
		return sDevices;
	}

	public static synchronized void put(String uid, String address, String password) {
		devices().put(uid, new String[] { address, password });
	}

	/** host:port of the device, or null for an unknown UID */
	public static synchronized String address(String uid) {
		String[] device = devices().get(uid);
		return device == null ? null : device[0];
	}

	/** password of the device, or null for an unknown UID */
	public static synchronized String password(String uid) {
		String[] device = devices().get(uid);
		return device == null ? null : device[1];
	}

	public static synchronized List<String> uids() {
		return new ArrayList<String>(devices().keySet());
	}
}
