/*
 * Stand-in for the Intermec AIDC reader SDK (a device library that is not published), with only
 * the members MySessionActivity calls. There is no reader here, so no barcode is ever read.
 */
package com.intermec.aidc;

import android.content.Context;

public class AidcManager {

	public interface IServiceListener {
		void onConnect();

		void onDisconnect();
	}

	private static IServiceListener listener;

	/**
	 * The service is there at once: the listener hears onConnect before this returns.
	 */
	public static void connectService(Context context, IServiceListener l) {
		listener = l;
		listener.onConnect();
	}

	public static void disconnectService() {
		if (listener != null) {
			listener.onDisconnect();
			listener = null;
		}
	}
}
