/*
 * Opens a TUTK P2P tunnel to a device named by its UID and maps a local port onto a device port,
 * so the app reaches the device through 127.0.0.1. startTunnel() drives start(), which initializes
 * the agent, connects with padded username/password auth data, sets the buffer size and creates
 * the port mapping. stop() tears these down and resets the session ID and mapping index that
 * start() kept in tunnelSID and tunnelID. The tunnel library reports status and session changes
 * through the callback methods, and status is passed on to the CallbackListener.
 */
package com.ralmevex.me.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.ralmevex.me.home.automation.pad.LoginActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.tutk.IOTC.P2PTunnelAPIs;
import com.tutk.IOTC.sP2PTunnelSessionInfo;

import java.io.IOException;

public class IOTCTunnel implements P2PTunnelAPIs.IP2PTunnelCallback {
    /**
     * Tunnel buffer size in bytes, applied right after connecting and again whenever session info
     * changes.
     */
    public static final int BUFFER_SIZE = 512000;
    public P2PTunnelAPIs m_commApis;
    public int tunnelSID = -1;
    private String uid;
    private int srcPort, desPort;
    private int tunnelID = -1;
    private CallbackListener listener;
    private boolean isRunning;
    public boolean isReady;
    private String username, password;

    /**
     * Registers this object as the tunnel library's callback at creation; no connection is made
     * until start().
     */
    private IOTCTunnel(CallbackListener lis, String uid, String username, String password, int srcPort, int desPort) {
        this.listener = lis;
        this.uid = uid;
        this.srcPort = srcPort;
        this.desPort = desPort;
        this.username = username;
        this.password = password;
        m_commApis = new P2PTunnelAPIs(this);
    }

    /**
     * The context must implement CallbackListener, or the cast throws ClassCastException. Both
     * public constructors map local port 42271 to device port 80.
     */
    public IOTCTunnel(Context ctx, String username, String password, String uid) throws IOException {
        this((CallbackListener) ctx, uid, username, password, 42271, 80);
    }

    public IOTCTunnel(CallbackListener lis, String username, String password, String uid) throws IOException {
        this(lis, uid, username, password, 42271, 80);
    }

    private static void setLog(String str) {
        Log.e("IOTCTunnel", str);
    }

    /**
     * Returns true only when a port mapping index >= 0 was obtained. A UID shorter than 20
     * characters fails after the agent has already been initialized; startTunnel() deinitializes
     * the agent on any failure.
     */
    public boolean start() {
        int m_nInit;
        String strUID = uid;
        m_nInit = m_commApis.P2PTunnelAgentInitialize(20);
        setLog(" P2PTunnel m_nInit=" + m_nInit);
        if (strUID.length() < 20) {
            setLog("Length of UID <20");
            return false;
        }

        // The auth data is username and password, each padded with NULs to 64 characters
        if (username.length() < 64) {
            for (int i = 0; username.length() < 64; i++)
                username += '\0';
        }
        setLog(username);
        if (password.length() < 64) {
            for (int i = 0; password.length() < 64; i++)
                password += '\0';
        }
        // For "admin" and "1234", each is padded to 64 characters, giving 128 bytes for ASCII
        // text. Longer values are not cut, so the auth data grows with them.
        byte[] baAuthData = (username + password).getBytes();
        int[] pnErrFromDeviceCB = new int[1];
        tunnelSID = m_commApis.P2PTunnelAgent_Connect(strUID, baAuthData, baAuthData.length, pnErrFromDeviceCB);
        setLog("P2PTunnelAgent_Connect(" + strUID + ")=" + tunnelSID);
        setLog("P2PTunnelAgent_Connect(.) Error Message = " + pnErrFromDeviceCB[0]);
        // A negative SID means the connect failed; tunnelID then keeps its old value, which is -1
        // (stop() resets it).
        if (tunnelSID >= 0) {
            int nLocalPort = srcPort;
            int result;
            result = m_commApis.P2PTunnel_SetBufSize(tunnelSID, BUFFER_SIZE);
            setLog("P2PTunnel_SetBufSize SID[" + tunnelSID + "], result=>" + result);
            int m_nMapIndex = m_commApis.P2PTunnelAgent_PortMapping(tunnelSID, nLocalPort, desPort);
            tunnelID = m_nMapIndex;
            setLog("P2PTunnelAgent_PortMapping(" + nLocalPort + ", " + desPort + ")=" + m_nMapIndex);
            setLog("visit: http://127.0.0.1:" + nLocalPort);
        }
        return tunnelID >= 0;
    }

    public void stop() {
        // The mapping is stopped by the index start() stored in tunnelID, the session by tunnelSID,
        // even if they are -1; both are reset here.
        m_commApis.P2PTunnelAgent_StopPortMapping(tunnelID);
        m_commApis.P2PTunnelAgent_Disconnect(tunnelSID);
        m_commApis.P2PTunnelAgentDeInitialize();
        tunnelSID = -1;
        tunnelID = -1;
    }

    public void startTunnel(Activity mainActivity) {
        isRunning = start();
        if(isRunning) {
            NetworkManager.ip = "127.0.0.1:" + srcPort;
            listener.successConnected();
        } else {
            m_commApis.P2PTunnelAgentDeInitialize();

            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mainActivity, "Cannot connect to gateway, please check your username/password", Toast.LENGTH_LONG).show();
                    mainActivity.finish();
                    mainActivity.startActivity(new Intent(mainActivity, LoginActivity.class));
                }
            });
        }
    }

    /**
     * Called by the tunnel library. Only the error code reaches the listener, so the listener must
     * be non-null.
     */
    @Override
    public void onTunnelStatusChanged(int nErrCode, int nSID) {
        listener.onTunnelStatusChanged(nErrCode);
        Log.e("Sample_P2PTunnel", "TunnelStatusCB: SID[ " + nSID + "] ErrorCode[" + nErrCode + "]");
    }

    @Override
    public void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo sessionInfo) {
        Log.e("Sample_P2PTunnel", "TunnelSessionInfoCB: SID[" + sessionInfo.getSID() + "] IP[" + sessionInfo.getRemoteIP() + "] NAT[" + sessionInfo.getNatType() + "]");
        int result = m_commApis.P2PTunnel_SetBufSize(sessionInfo.getSID(), BUFFER_SIZE);
        Log.e("Sample_P2PTunnel", "P2PTunnel_SetBufSize SID[" + sessionInfo.getSID() + "], result=>" + result);
    }

    public interface CallbackListener {
        void successConnected();

        void onTunnelStatusChanged(int nErrCode);
    }
}
