// Stand-in for the P2P SDK (com.tutk.IOTC): what the tunnel agent reports about a new session.
package com.tutk.IOTC;

public class sP2PTunnelSessionInfo {

	private final int mSID;
	private final String mRemoteIP;
	private final int mNatType;

	sP2PTunnelSessionInfo(int sid, String remoteIP, int natType) {
		mSID = sid;
		mRemoteIP = remoteIP;
		mNatType = natType;
	}

	public int getSID() {
		return mSID;
	}

	public String getRemoteIP() {
		return mRemoteIP;
	}

	public int getNatType() {
		return mNatType;
	}
}
