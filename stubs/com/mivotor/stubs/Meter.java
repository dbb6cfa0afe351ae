/*
 * Stand-in for the glucose meter (a device): a paired Bluetooth device named Bluetooth.METER_NAME
 * that plays the meter's side of the protocol written at the top of model.Bluetooth, on the
 * socket that Robolectric's Bluetooth shadow gives the app. That shadow hands out one socket for
 * every device and UUID, so the meter takes the app's socket by making the same call, reads what
 * the app writes and feeds it the answers. It answers from the serial number and readings it is
 * given (only those after the date asked), and knows when it was powered off. Once a connection
 * ends (powered off, or closed by the app), the meter makes the shadow hand out a fresh socket for
 * the next one.
 */
package com.mivotor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.mivotor.model.Bluetooth;
import com.mivotor.model.Record;

import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Meter extends Thread {

	public final BluetoothDevice device;
	private final String serial;
	private final List<Record> readings;
	private volatile boolean stopped = false;
	public volatile boolean poweredOff = false;

	/** Sets the meter up as paired with an enabled adapter and starts serving connections. */
	public Meter(String address, String serial, Record... readings) {
		this.serial = serial;
		this.readings = new ArrayList<>(Arrays.asList(readings));
		// newest first, as the protocol sends them
		this.readings.sort(Comparator.comparingLong(Meter::time).reversed());
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		device = adapter.getRemoteDevice(address);
		ShadowBluetoothDevice shadowDevice = shadowOf(device);
		shadowDevice.setName(Bluetooth.METER_NAME);
		shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
		ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
		shadowAdapter.setEnabled(true);
		shadowAdapter.setBondedDevices(Collections.singleton(device));
		setDaemon(true);
		start();
	}

	private static long time(Record r) {
		return (((r.getYear() * 100L + r.getMon()) * 100 + r.getDay()) * 100 + r.getHour()) * 100 + r.getMin();
	}

	@Override
	public void run() {
		try {
			BluetoothSocket socket = device.createRfcommSocketToServiceRecord(Bluetooth.SPP_UUID);
			while (!stopped) {
				boolean off = serve(shadowOf(socket));
				if (stopped) {
					break;
				}
				// the connection is over: the next one gets a fresh socket, ready before the
				// power-off shows
				ShadowBluetoothDevice.reset();
				socket = device.createRfcommSocketToServiceRecord(Bluetooth.SPP_UUID);
				poweredOff |= off;
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Answers the app's commands on one connection; true when it ended with OFF. */
	private boolean serve(ShadowBluetoothSocket socket) {
		BufferedReader in = new BufferedReader(
				new InputStreamReader(socket.getOutputStreamSink(), StandardCharsets.US_ASCII));
		OutputStream out = socket.getInputStreamFeeder();
		try {
			String command;
			while ((command = in.readLine()) != null) {
				if (command.trim().equals("OFF")) {
					return true;
				}
				out.write((answer(command.trim()) + "\n").getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		} catch (IOException e) {
			// the app's side of this connection is gone
		}
		return false;
	}

	private String answer(String command) {
		if (command.equals("SN")) {
			return serial;
		} else if (command.startsWith("READ")) {
			String sync = command.substring(4).trim();
			long after = -1;
			if (!sync.isEmpty()) {
				String[] p = sync.split("-");
				after = time(new Record(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), 0, 0, 0,
						Integer.parseInt(p[3]), Integer.parseInt(p[4])));
			}
			StringBuilder answer = new StringBuilder();
			for (Record r : readings) {
				if (time(r) > after) {
					answer.append(r);
				}
			}
			return answer.toString();
		}
		return "ERROR";
	}

	/** Stops serving; the socket of an open connection stays as it is. */
	public void shutdown() throws InterruptedException {
		stopped = true;
		interrupt();
		join();
	}
}
