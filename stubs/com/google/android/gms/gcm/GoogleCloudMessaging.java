// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm): register() makes a registration
// id once for the sender ids and keeps it on this device.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context.getApplicationContext();
	}

	/** The id is kept in the preferences, so an instance has no state of its own. */
	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		synchronized (GoogleCloudMessaging.class) {
			return registrationId(senderIds);
		}
	}

	private String registrationId(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0)
			throw new IOException("INVALID_PARAMETERS");
		SharedPreferences prefs = mContext.getSharedPreferences("gcm-standin", Context.MODE_PRIVATE);
		String key = "registration_id." + TextUtils.join(",", senderIds);
		String id = prefs.getString(key, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(key, id).commit();
		}
		return id;
	}
}
