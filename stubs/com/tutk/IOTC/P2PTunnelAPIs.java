// Stand-in for the P2P SDK (com.tutk.IOTC): the tunnel agent. A session is opened to a device named
// in P2PDevices when the password in the auth data matches; a port mapping relays every TCP
// connection made to 127.0.0.1:localPort to the device's address on its own threads.
package com.tutk.IOTC;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class P2PTunnelAPIs {

	public static final int TUNNEL_ER_NOT_INITIALIZED = -1;
	public static final int TUNNEL_ER_UNKNOWN_DEVICE = -2;
	public static final int TUNNEL_ER_AUTH_FAILED = -3;
	public static final int TUNNEL_ER_INVALID_SID = -4;
	public static final int TUNNEL_ER_BIND_LOCAL_PORT = -5;
	public static final int TUNNEL_ER_DEVICE_UNREACHABLE = -6;

	public interface IP2PTunnelCallback {
		void onTunnelStatusChanged(int nErrCode, int nSID);

		void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo info);
	}

	// The agent is one per process, as in the native library.
	private static boolean sInitialized;
	private static int sNextSID, sNextMapIndex;
	private static final Map<Integer, Session> sSessions = new HashMap<Integer, Session>();
	private static final Map<Integer, Mapping> sMappings = new HashMap<Integer, Mapping>();

	private final IP2PTunnelCallback mCallback;

	public P2PTunnelAPIs(IP2PTunnelCallback cb) {
		mCallback = cb;
	}

	private static class Session {
		String address;
		int bufSize;
	}

	private class Mapping extends Thread {
		final int sid;
		final Session session;
		final ServerSocket server;
		final List<Socket> relayed = new CopyOnWriteArrayList<Socket>();

		Mapping(int sid, Session session, ServerSocket server) {
			this.sid = sid;
			this.session = session;
			this.server = server;
			setDaemon(true);
		}

		@Override
		public void run() {
			while (!server.isClosed()) {
				try {
					Socket local = server.accept();
					String[] hostPort = session.address.split(":");
					Socket remote = new Socket();
					try {
						if (session.bufSize > 0)
							remote.setReceiveBufferSize(session.bufSize);
						remote.connect(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])));
					} catch (IOException e) {
						local.close();
						mCallback.onTunnelStatusChanged(TUNNEL_ER_DEVICE_UNREACHABLE, sid);
						continue;
					}
					relayed.add(local);
					relayed.add(remote);
					AtomicInteger finished = new AtomicInteger();
					pump(local, remote, finished, relayed);
					pump(remote, local, finished, relayed);
				} catch (IOException e) {
					// the server socket was closed
				}
			}
		}
	}

	/** Copies one direction; the second direction to finish closes both sockets. */
	private static void pump(final Socket from, final Socket to, final AtomicInteger finished,
			final List<Socket> relayed) {
		Thread t = new Thread() {
			@Override
			public void run() {
				byte[] buf = new byte[8192];
				try {
					InputStream in = from.getInputStream();
					OutputStream out = to.getOutputStream();
					int n;
					while ((n = in.read(buf)) >= 0) {
						out.write(buf, 0, n);
						out.flush();
					}
					to.shutdownOutput();
					if (finished.incrementAndGet() < 2)
						return;
				} catch (IOException e) {
				}
				closeQuietly(to);
				closeQuietly(from);
				relayed.remove(to);
				relayed.remove(from);
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private static void closeQuietly(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
		}
	}

	public int P2PTunnelAgentInitialize(int maxConn) {
		synchronized (P2PTunnelAPIs.class) {
			sInitialized = true;
			return 0;
		}
	}

	public int P2PTunnelAgent_Connect(String uid, byte[] authData, int authLen, int[] errFromDevice) {
		final int sid;
		final String address;
		synchronized (P2PTunnelAPIs.class) {
			if (!sInitialized)
				return TUNNEL_ER_NOT_INITIALIZED;
			address = P2PDevices.address(uid);
			if (address == null)
				return TUNNEL_ER_UNKNOWN_DEVICE;
			// The auth data holds the user name and the password, each NUL-padded to 64 bytes.
			String auth = new String(authData, 0, authLen);
			String password = auth.length() > 64 ? auth.substring(64) : "";
			if (!password.replace("\0", "").equals(P2PDevices.password(uid))) {
				errFromDevice[0] = TUNNEL_ER_AUTH_FAILED;
				return TUNNEL_ER_AUTH_FAILED;
			}
			errFromDevice[0] = 0;
			Session session = new Session();
			session.address = address;
			sid = sNextSID++;
			sSessions.put(sid, session);
		}
		new Thread() {
			@Override
			public void run() {
				mCallback.onTunnelSessionInfoChanged(new sP2PTunnelSessionInfo(sid,
						address.substring(0, address.lastIndexOf(':')), 0));
			}
		}.start();
		return sid;
	}

	public int P2PTunnel_SetBufSize(int sid, int size) {
		synchronized (P2PTunnelAPIs.class) {
			Session session = sSessions.get(sid);
			if (session == null)
				return TUNNEL_ER_INVALID_SID;
			session.bufSize = size;
			return 0;
		}
	}

	/**
	 * The device's own address from P2PDevices stands for its remotePort. A local port that an
	 * earlier mapping of this process still holds is taken over once that mapping has ended.
	 */
	public int P2PTunnelAgent_PortMapping(int sid, int localPort, int remotePort) {
		synchronized (P2PTunnelAPIs.class) {
			if (!sSessions.containsKey(sid))
				return TUNNEL_ER_INVALID_SID;
			for (Integer index : sMappings.keySet().toArray(new Integer[0])) {
				if (sMappings.get(index).server.getLocalPort() == localPort)
					stopMapping(index);
			}
			try {
				ServerSocket server = new ServerSocket();
				server.setReuseAddress(true);
				server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), localPort));
				Mapping mapping = new Mapping(sid, sSessions.get(sid), server);
				int index = sNextMapIndex++;
				sMappings.put(index, mapping);
				mapping.start();
				return index;
			} catch (IOException e) {
				return TUNNEL_ER_BIND_LOCAL_PORT;
			}
		}
	}

	private static void stopMapping(int index) {
		Mapping mapping = sMappings.remove(index);
		if (mapping != null) {
			closeQuietly(mapping.server);
			for (Socket socket : mapping.relayed)
				closeQuietly(socket);
			// The port is free again only once the accepting thread has left accept().
			try {
				mapping.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void P2PTunnelAgent_StopPortMapping(int index) {
		synchronized (P2PTunnelAPIs.class) {
			stopMapping(index);
		}
	}

	public void P2PTunnelAgent_Disconnect(int sid) {
		synchronized (P2PTunnelAPIs.class) {
			sSessions.remove(sid);
			for (Integer index : sMappings.keySet().toArray(new Integer[0])) {
				if (sMappings.get(index).sid == sid)
					stopMapping(index);
			}
		}
	}

	public void P2PTunnelAgentDeInitialize() {
		synchronized (P2PTunnelAPIs.class) {
			for (Integer index : sMappings.keySet().toArray(new Integer[0]))
				stopMapping(index);
			sSessions.clear();
			sInitialized = false;
		}
	}
}
