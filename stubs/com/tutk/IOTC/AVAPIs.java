// Stand-in for the P2P SDK (com.tutk.IOTC): the audio/video module's set-up and tear-down; a camera
// channel starts only while it is initialised.
package com.tutk.IOTC;

public class AVAPIs {

	static int sMaxChannels;

	public static synchronized int avInitialize(int maxChannels) {
		sMaxChannels = maxChannels;
		return maxChannels;
	}

	public static synchronized int avDeInitialize() {
		sMaxChannels = 0;
		return 0;
	}

	static synchronized boolean isInitialized() {
		return sMaxChannels > 0;
	}
}
