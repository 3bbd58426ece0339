// Stand-in for the P2P SDK (com.tutk.IOTC): a camera session. The cameras are the UIDs named in
// P2PDevices; a named camera started with its password sends plain frames (a solid bitmap in a
// colour of its own) to its listeners and attached Monitors while it shows. Session and channel
// work runs in order on the camera's own thread, the frames on a thread per shown channel.
package com.tutk.IOTC;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Camera {

	public static final int CONNECTION_STATE_CONNECTING = 1;
	public static final int CONNECTION_STATE_CONNECTED = 2;
	public static final int CONNECTION_STATE_UNKNOWN_DEVICE = 3;
	public static final int CONNECTION_STATE_WRONG_PASSWORD = 4;
	public static final int CONNECTION_STATE_CONNECT_FAILED = 5;

	private static final int FRAME_WIDTH = 320, FRAME_HEIGHT = 180, FRAME_RATE = 5;

	public String mConnectionType = "";
	public int LastAudioMode;

	private final List<IRegisterIOTCListener> mListeners = new CopyOnWriteArrayList<IRegisterIOTCListener>();
	private final List<Monitor> mMonitors = new CopyOnWriteArrayList<Monitor>();
	private final Set<Integer> mStartedChannels = Collections.synchronizedSet(new HashSet<Integer>());
	private final Map<Integer, Thread> mShows = new HashMap<Integer, Thread>();
	private final Map<Integer, Bitmap> mLastFrames = Collections.synchronizedMap(new HashMap<Integer, Bitmap>());
	/** one thread at a time, ended when idle */
	private final ThreadPoolExecutor mWorker = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "Camera");
					t.setDaemon(true);
					return t;
				}
			});
	private volatile String mDeviceUID;
	private volatile boolean mSessionConnected;
	/** changed by disconnect(), so work queued before it is dropped */
	private volatile int mGeneration;

	public Camera() {
		mWorker.allowCoreThreadTimeOut(true);
	}

	public static st_LanSearchInfo[] SearchLAN() {
		List<st_LanSearchInfo> found = new ArrayList<st_LanSearchInfo>();
		for (String uid : P2PDevices.uids())
			found.add(new st_LanSearchInfo(uid));
		return found.toArray(new st_LanSearchInfo[found.size()]);
	}

	private void post(final Runnable r) {
		final int generation = mGeneration;
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				if (generation == mGeneration)
					r.run();
			}
		});
	}

	public boolean registerIOTCListener(IRegisterIOTCListener listener) {
		if (mListeners.contains(listener))
			return false;
		return mListeners.add(listener);
	}

	public boolean unregisterIOTCListener(IRegisterIOTCListener listener) {
		return mListeners.remove(listener);
	}

	public boolean isSessionConnected() {
		return mSessionConnected;
	}

	public void connect(final String uid) {
		post(new Runnable() {
			@Override
			public void run() {
				for (IRegisterIOTCListener l : mListeners)
					l.receiveSessionInfo(Camera.this, CONNECTION_STATE_CONNECTING);
				int result = CONNECTION_STATE_UNKNOWN_DEVICE;
				if (P2PDevices.address(uid) != null) {
					mDeviceUID = uid;
					mConnectionType = "LAN";
					mSessionConnected = true;
					result = CONNECTION_STATE_CONNECTED;
				}
				for (IRegisterIOTCListener l : mListeners)
					l.receiveSessionInfo(Camera.this, result);
			}
		});
	}

	/** The device checks the password only; every account is accepted. */
	public void start(final int avChannel, String account, final String password) {
		post(new Runnable() {
			@Override
			public void run() {
				if (!mSessionConnected)
					return;
				if (!P2PDevices.password(mDeviceUID).equals(password)) {
					// the device refuses the login and closes the session
					mSessionConnected = false;
					for (IRegisterIOTCListener l : mListeners)
						l.receiveSessionInfo(Camera.this, CONNECTION_STATE_WRONG_PASSWORD);
					return;
				}
				int result = CONNECTION_STATE_CONNECT_FAILED;
				if (AVAPIs.isInitialized()) {
					mStartedChannels.add(avChannel);
					result = CONNECTION_STATE_CONNECTED;
				}
				for (IRegisterIOTCListener l : mListeners)
					l.receiveChannelInfo(Camera.this, avChannel, result);
			}
		});
	}

	/** The stand-in device takes the requests in turn and answers none of them. */
	public void sendIOCtrl(int avChannel, int type, byte[] data) {
	}

	public boolean startShow(final int avChannel) {
		synchronized (mShows) {
			if (mShows.containsKey(avChannel))
				return true;
			Thread show = new Thread("Camera show") {
				@Override
				public void run() {
					Bitmap frame = null;
					int frameCount = 0;
					while (!isInterrupted()) {
						try {
							Thread.sleep(1000 / FRAME_RATE);
						} catch (InterruptedException e) {
							return;
						}
						String uid = mDeviceUID;
						if (uid == null || !mStartedChannels.contains(avChannel))
							continue;
						if (frame == null) {
							frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
							// a mid-tone colour of the camera's own
							frame.eraseColor(0xFF404040 + (uid.hashCode() & 0x7F7F7F));
						}
						mLastFrames.put(avChannel, frame);
						for (IRegisterIOTCListener l : mListeners)
							l.receiveFrameData(Camera.this, avChannel, frame);
						for (Monitor m : mMonitors) {
							if (m.getAVChannel() == avChannel)
								m.showFrame(frame);
						}
						if (++frameCount % FRAME_RATE == 0) {
							long bitRate = frame.getByteCount() * 8L * FRAME_RATE / 1000;
							for (IRegisterIOTCListener l : mListeners)
								l.receiveFrameInfo(Camera.this, avChannel, bitRate, FRAME_RATE, 1, frameCount, 0);
						}
					}
				}
			};
			show.setDaemon(true);
			mShows.put(avChannel, show);
			show.start();
			return true;
		}
	}

	public void stopShow(int avChannel) {
		synchronized (mShows) {
			Thread show = mShows.remove(avChannel);
			if (show != null)
				show.interrupt();
		}
	}

	public void disconnect() {
		mGeneration++;
		synchronized (mShows) {
			for (Thread show : mShows.values())
				show.interrupt();
			mShows.clear();
		}
		mStartedChannels.clear();
		mLastFrames.clear();
		mSessionConnected = false;
		mDeviceUID = null;
	}

	/** the last frame shown on the channel, or null */
	public Bitmap Snapshot(int avChannel) {
		return mLastFrames.get(avChannel);
	}

	void attachMonitor(Monitor monitor) {
		mMonitors.add(monitor);
	}

	void detachMonitor(Monitor monitor) {
		mMonitors.remove(monitor);
	}
}
