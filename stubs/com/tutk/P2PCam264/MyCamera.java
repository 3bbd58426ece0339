// Stand-in for the P2P SDK's camera app classes (com.tutk.P2PCam264): a Camera that knows its UID.
// The login is given to start() by the caller.
package com.tutk.P2PCam264;

import com.tutk.IOTC.Camera;

public class MyCamera extends Camera {

	private final String mUID;

	public MyCamera(String name, String uid, String account, String password) {
		mUID = uid;
	}

	public String getUID() {
		return mUID;
	}
}
