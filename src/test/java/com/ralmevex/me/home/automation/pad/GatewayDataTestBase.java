package com.ralmevex.me.home.automation.pad;

import com.ralmevex.me.fragment.MacroFragment;
import com.ralmevex.me.fragment.RoomFragment;
import com.ralmevex.me.fragment.ScheduleFragment;
import com.ralmevex.me.fragment.SceneFragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.junit.After;

/** Reads and seeds the app data the gateway stand-in stores, in the form the app sends and reads it. */
public abstract class GatewayDataTestBase extends AppTestBase {

	/** The lists the stored data fills are static: the next test starts without them. */
	@After
	public void forgetStoredData() {
		SceneFragment.getSceneInfoInfos().clear();
		MacroFragment.getMacroInfos().clear();
		ScheduleFragment.getScheduleInfos().clear();
		RoomFragment.getRoomInfos().clear();
		MainActivity.targetNames.clear();
		MainActivity.sRegisteredDevices.clear();
	}

	/** Stores the JSON as the app's send.dat does (the value percent-encoded, inside a form). */
	protected void store(String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + address() + "/send.dat").openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		// The value is encoded twice. For example "{" becomes "%7B", then "%257B".
		out.write(("json=" + URLEncoder.encode(URLEncoder.encode(json, "UTF-8"), "UTF-8")).getBytes("UTF-8"));
		out.close();
		// The request is only sent once the response is asked for. Reading it here also waits
		// until the gateway has taken the data.
		c.getInputStream().close();
	}

	/** The stored app data, decoded as the app's getServerData decodes it. */
	protected String stored() throws Exception {
		InputStream in = new URL("http://" + address() + "/get.dat").openStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Stops when read returns -1 at the end of the body.
		for (int n; (n = in.read(buf)) > 0; ) {
			body.write(buf, 0, n);
		}
		in.close();
		return URLDecoder.decode(body.toString("UTF-8"), "UTF-8");
	}
}
