/*
 * Initializes the P2P tunnel agent and the IOTC library once at application start, before any
 * activity runs.
 */
package com.selvetix.vsviewer.activity;

import android.app.Application;

import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.TUTK_p2p;

public class MyApp extends Application {
	public static final boolean isDivioEye2 = false;
	@Override
	public void onCreate() {
		super.onCreate();
		TUTK_p2p.getInstance().mP2PTunnelAPIs.P2PTunnelAgentInitialize(10);
		IOTCAPIs.IOTC_Initialize2(0);
	}

}
