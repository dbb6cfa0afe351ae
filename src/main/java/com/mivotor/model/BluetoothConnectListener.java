/*
 * Callback for Bluetooth connection events, carrying one of two state codes.
 */
package com.mivotor.model;

public interface BluetoothConnectListener {
	
	public static final int STATE_LINK = 0;
	public static final int STATE_READ_RESULTS = 1;
	
	public void onBluetoothConnected(Bluetooth bluetooth, int state);

}
