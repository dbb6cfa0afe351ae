package com.mivotor.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivotor.R;
import com.mivotor.ui.Result;
import com.mivotor.util.Logger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Links and reads the glucose meter over Bluetooth, and shows the progress and message dialogs of
 * the activity that created it for any thread.
 * <p>
 * The protocol with the meter, over RFCOMM with the serial-port UUID: each command is one ASCII
 * line ending in '\n', and so is each answer.
 * <ul>
 * <li>"SN": the meter answers its serial number.</li>
 * <li>"READ &lt;sync&gt;": the meter answers the readings taken after &lt;sync&gt; (in the form of
 * Results.getNewLastSync(); all of them when empty), newest first, back to back in Record's byte
 * form; an empty line when there are none.</li>
 * <li>"OFF": no answer; the meter powers off.</li>
 * </ul>
 */
public class Bluetooth {

	/**
	 * A device counts as the meter only when its name equals this exactly. Paired devices are
	 * checked before any discovery.
	 */
	public static final String METER_NAME = "MGH Meter";
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * How long findMeter waits for discovery to find the meter, in milliseconds: 12000 ms is 12 s.
	 */
	public static final long DISCOVERY_TIMEOUT = 12000;

	// Dialog ids that the activities hand over to createDialog
	public static final int DIALOG_PROGRESS = 3;
	public static final int DIALOG_MESSAGE = 4;

	// What the dialog handler understands
	public static final int MESSAGE_PROGRESS = 0; // arg1: title id or 0, arg2: text id
	/**
	 * Dismisses only the progress dialog. A message dialog that is showing stays up.
	 */
	public static final int MESSAGE_DISMISS = 1;
	public static final int MESSAGE_TEXT = 2; // obj: the text

	/**
	 * Text of the message dialog; it is shown each time the dialog is.
	 */
	public static String dialogMessage = "";

	private final Activity mActivity;
	private final Handler mHandler;
	/**
	 * The activity creates both dialogs through createDialog on first showDialog. Until then the
	 * handler only keeps their texts, and createDialog applies them.
	 */
	private ProgressDialog mProgressDialog = null;
	private AlertDialog mMessageDialog = null;
	private CharSequence mProgressTitle = null;
	private CharSequence mProgressText = null;

	private BluetoothSocket mSocket = null;
	private InputStream mIn = null;
	private OutputStream mOut = null;

	public Bluetooth(Activity activity) {
		mActivity = activity;
		// All dialog work runs on the main looper. Worker threads therefore only post messages
		// here and never touch a dialog.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_PROGRESS:
					// An arg1 of 0 means a progress dialog with no title.
					mProgressTitle = msg.arg1 == 0 ? null : mActivity.getString(msg.arg1);
					mProgressText = mActivity.getString(msg.arg2);
					// showDialog reuses a dialog once it is created. A kept dialog gets the new
					// texts here, and a first one takes them in createDialog.
					if (mProgressDialog != null) {
						mProgressDialog.setTitle(mProgressTitle);
						mProgressDialog.setMessage(mProgressText);
					}
					mActivity.showDialog(DIALOG_PROGRESS);
					break;
				case MESSAGE_DISMISS:
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					break;
				case MESSAGE_TEXT:
					// The text is stored before showDialog, so createDialog and the show listener
					// both read the newest one.
					dialogMessage = (String) msg.obj;
					if (mMessageDialog != null) {
						mMessageDialog.setMessage(dialogMessage);
					}
					mActivity.showDialog(DIALOG_MESSAGE);
					break;
				}
			}
		};
	}

	public Handler getDialogHandler() {
		return mHandler;
	}

	/**
	 * Other ids give null.
	 */
	public Dialog createDialog(int id) {
		switch (id) {
		case DIALOG_PROGRESS:
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setTitle(mProgressTitle);
			mProgressDialog.setMessage(mProgressText);
			return mProgressDialog;
		case DIALOG_MESSAGE:
			mMessageDialog = new AlertDialog.Builder(mActivity)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.app_name)
			.setMessage(dialogMessage)
			.setPositiveButton(R.string.ok, null)
			.create();
			// A kept dialog shows the message of its latest showDialog
			mMessageDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				public void onShow(DialogInterface dialog) {
					mMessageDialog.setMessage(dialogMessage);
				}
			});
			return mMessageDialog;
		default:
			return null;
		}
	}

	/**
	 * Can be called from any thread, since the text goes through the handler.
	 */
	public void showMessage(String message) {
		mHandler.obtainMessage(MESSAGE_TEXT, message).sendToTarget();
	}

	private void showMessage(int text) {
		showMessage(mActivity.getString(text));
	}

	private void showProgress(int title, int text) {
		mHandler.obtainMessage(MESSAGE_PROGRESS, title, text).sendToTarget();
	}

	/**
	 * Finds the meter, stores its address and tells the activity while connected. Blocks: call it
	 * on a worker thread.
	 */
	public void linkMeter() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			showMessage(R.string.no_bluetooth);
			return;
		}
		if (!adapter.isEnabled()) {
			showMessage(R.string.bluetooth_disabled);
			return;
		}
		showProgress(R.string.search_meter, R.string.wait_while_searching);
		// Blocks for up to DISCOVERY_TIMEOUT while discovery runs.
		BluetoothDevice meter = findMeter(adapter);
		// The handler runs messages in order, so the progress dialog is gone before any of the
		// messages below shows.
		mHandler.sendEmptyMessage(MESSAGE_DISMISS);
		if (meter == null) {
			showMessage(R.string.meter_not_found);
		} else if (meter.getBondState() != BluetoothDevice.BOND_BONDED) {
			showMessage(R.string.need_to_pair);
		} else {
			// The address is stored before connecting, so the link is kept even when the
			// connection fails.
			AppConfig.getInstance().setMeterLink(meter.getAddress());
			connect(meter, BluetoothConnectListener.STATE_LINK);
		}
	}

	/**
	 * A paired meter, else one that discovery finds, else null.
	 */
	private BluetoothDevice findMeter(BluetoothAdapter adapter) {
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			if (METER_NAME.equals(device.getName())) {
				return device;
			}
		}
		// A one-slot array, because the anonymous receiver can only capture final locals.
		final BluetoothDevice[] found = new BluetoothDevice[1];
		final CountDownLatch done = new CountDownLatch(1);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// The first device with the meter's name releases the wait. Other devices are
				// ignored.
				if (device != null && METER_NAME.equals(device.getName())) {
					found[0] = device;
				} else if (!BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
					return;
				}
				done.countDown();
			}
		};
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// The receiver is registered before discovery starts, so no early broadcast is missed.
		mActivity.registerReceiver(receiver, filter);
		adapter.startDiscovery();
		try {
			// Returns at the timeout even with no broadcast. An interrupt only ends the wait early
			// and is logged.
			done.await(DISCOVERY_TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Logger.printException(e);
		}
		// Discovery may still be running after a match or a timeout.
		adapter.cancelDiscovery();
		mActivity.unregisterReceiver(receiver);
		return found[0];
	}

	/**
	 * Reads the meter on a worker thread; a null device (debugging) opens no connection.
	 */
	public void readMeter(Context context, final BluetoothDevice device) {
		new Thread() {
			@Override
			public void run() {
				// A null device opens no connection and shows no dialog.
				if (device != null) {
					connect(device, BluetoothConnectListener.STATE_READ_RESULTS);
				}
			}
		}.start();
	}

	/**
	 * The listener callback runs on this thread while the socket is open. mActivity must implement
	 * BluetoothConnectListener.
	 */
	private void connect(BluetoothDevice device, int state) {
		showProgress(R.string.connect_to_meter, R.string.wait_while_connecting);
		try {
			mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			mSocket.connect();
			mIn = mSocket.getInputStream();
			mOut = mSocket.getOutputStream();
			((BluetoothConnectListener) mActivity).onBluetoothConnected(this, state);
		} catch (IOException e) {
			Logger.printException(e);
			showMessage(R.string.error_connection);
		} catch (UncheckedIOException e) {
			Logger.printException(e);
			showMessage(R.string.error_communicating);
		} finally {
			// Runs on success too: the progress dialog is dismissed and the socket closed in every
			// case.
			mHandler.sendEmptyMessage(MESSAGE_DISMISS);
			destroy();
		}
	}

	/**
	 * Sends one command line and, when the meter answers it, returns the answer line.
	 */
	private String command(String line, boolean answered) {
		try {
			mOut.write((line + "\n").getBytes("US-ASCII"));
			mOut.flush();
			if (!answered) {
				return null;
			}
			StringBuilder answer = new StringBuilder();
			int c;
			while ((c = mIn.read()) != '\n') {
				if (c < 0) {
					throw new EOFException("meter closed the connection");
				}
				answer.append((char) c);
			}
			return answer.toString();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void syncSerial() {
		AppConfig.getInstance().setSerialNumber(command("SN", true));
	}

	public void turnOffMeter() {
		// The meter sends nothing back to OFF, so no read is attempted.
		command("OFF", false);
	}

	/**
	 * Reads the readings newer than the last sync into Results, saves and uploads them, and opens
	 * the Result screen.
	 */
	public void readResultsFromMeterAndPost() {
		// The answer is ASCII, so its bytes match the ones the meter sent.
		byte[] data = command("READ " + AppConfig.getInstance().getLastSync(), true).getBytes();
		// An empty line, or one shorter than a record, means nothing new.
		if (data.length < Record.LENGTH) {
			showMessage(R.string.no_new_records);
			return;
		}
		Results results = Results.getInstance();
		results.clear();
		// Only whole records are parsed. For example, 45 bytes give records at offsets 0 and 20,
		// and the last 5 bytes are dropped.
		for (int offset = 0; offset + Record.LENGTH <= data.length; offset += Record.LENGTH) {
			results.addRecord(new Record(data, offset));
		}
		results.save();
		// The last sync advances only when every package was taken, so a failed upload is read
		// again next time.
		if (new WebUpload(mHandler).PostAllNewRecords()) {
			AppConfig.getInstance().setLastSync(results.getNewLastSync());
		}
		// The Result screen opens on the main thread whether or not the upload succeeded.
		mHandler.post(new Runnable() {
			public void run() {
				mActivity.startActivity(new Intent(mActivity, Result.class));
			}
		});
	}

	/**
	 * Closes the connection to the meter, if one is open.
	 */
	public void destroy() {
		try {
			if (mIn != null) mIn.close();
			if (mOut != null) mOut.close();
			if (mSocket != null) mSocket.close();
		} catch (IOException e) {
			Logger.printException(e);
		}
		// The fields are cleared even when a close fails, so destroy can run again.
		mIn = null;
		mOut = null;
		mSocket = null;
	}
}
