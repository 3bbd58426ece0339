// Stand-in for the P2P SDK (com.tutk.IOTC): one device found by Camera.SearchLAN().
package com.tutk.IOTC;

public class st_LanSearchInfo {

	/** the UID, NUL-padded */
	public byte[] UID = new byte[21];

	st_LanSearchInfo(String uid) {
		byte[] b = uid.getBytes();
		System.arraycopy(b, 0, UID, 0, Math.min(b.length, UID.length - 1));
	}
}
