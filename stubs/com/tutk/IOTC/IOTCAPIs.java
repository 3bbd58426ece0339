// Stand-in for the P2P SDK (com.tutk.IOTC): the connection module's set-up and tear-down.
package com.tutk.IOTC;

public class IOTCAPIs {

	public static final int IOTC_ER_ALREADY_INITIALIZED = -3;

	static int sUdpPort = -1;

	public static synchronized int IOTC_Initialize2(int udpPort) {
		if (sUdpPort >= 0)
			return IOTC_ER_ALREADY_INITIALIZED;
		sUdpPort = udpPort;
		return 0;
	}

	public static synchronized int IOTC_DeInitialize() {
		sUdpPort = -1;
		return 0;
	}
}
