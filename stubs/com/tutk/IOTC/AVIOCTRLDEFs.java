// Stand-in for the P2P SDK (com.tutk.IOTC): the IO-control request bodies the app sends.
package com.tutk.IOTC;

public class AVIOCTRLDEFs {

	public static class SMsgAVIoctrlDeviceInfoReq {
		/** no fields: four reserved bytes */
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	public static class SMsgAVIoctrlGetSupportStreamReq {
		/** no fields: four reserved bytes */
		public static byte[] parseContent() {
			return new byte[4];
		}
	}
}
