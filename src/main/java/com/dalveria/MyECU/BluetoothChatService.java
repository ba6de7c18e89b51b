package com.dalveria.MyECU;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The Bluetooth link to the ECU. connect opens an RFCOMM socket to the device on a thread of its
 * own, which then reads the socket, cuts it into lines at CR or LF and hands each line to ecuData.
 * State changes, the device name and failures go to the activity's handler.
 */
public class BluetoothChatService {
	public static final int STATE_NONE = 0;			// doing nothing
	public static final int STATE_LISTEN = 1;		// not connected, ready to connect
	public static final int STATE_CONNECTING = 2;	// opening the socket
	public static final int STATE_CONNECTED = 3;	// connected to the ECU

	// Serial port profile
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public ECUData ecuData = new ECUData();
	private final Handler mHandler;
	private int mState = STATE_NONE;
	// The socket being opened or in use; a thread whose socket is no longer this one has ended.
	private BluetoothSocket mSocket = null;
	private OutputStream mOutStream = null;

	public BluetoothChatService(Context context, Handler handler) {
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		Logger.Log("BT state " + mState + " -> " + state, true);
		mState = state;
		mHandler.obtainMessage(OptimiserActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/** Drops any connection and waits for the next connect. */
	public synchronized void start() {
		close();
		setState(STATE_LISTEN);
	}

	public synchronized void stop() {
		close();
		setState(STATE_NONE);
	}

	public synchronized void connect(String address) {
		close();
		final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		setState(STATE_CONNECTING);
		new Thread("ConnectedThread") {
			@Override
			public void run() {
				runConnection(device);
			}
		}.start();
	}

	private synchronized void close() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mSocket = null;
		mOutStream = null;
	}

	private synchronized boolean isCurrent(BluetoothSocket socket) {
		return mSocket == socket;
	}

	private void runConnection(BluetoothDevice device) {
		BluetoothSocket socket = null;
		InputStream in;
		try {
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			synchronized (this) {
				mSocket = socket;
			}
			socket.connect();
			in = socket.getInputStream();
			synchronized (this) {
				if (!isCurrent(socket)) return;
				mOutStream = socket.getOutputStream();
				post(OptimiserActivity.MESSAGE_DEVICE_NAME, OptimiserActivity.DEVICE_NAME, device.getName());
				setState(STATE_CONNECTED);
			}
		} catch (IOException e) {
			failed("Unable to connect device", socket);
			return;
		}

		byte[] buffer = new byte[1024];
		byte[] line = new byte[1024];
		int len = 0;
		try {
			int n;
			while ((n = in.read(buffer)) >= 0 && isCurrent(socket)) {
				for (int i = 0; i < n; i++) {
					byte b = buffer[i];
					if ((b == '\r') || (b == '\n')) {
						if (len > 0) ecuData.ParseLine(line, len, mHandler);
						len = 0;
					} else if (len < line.length) {
						line[len++] = b;
					}
				}
			}
		} catch (IOException e) {
			Logger.Log("BT read failed " + e.getMessage(), true);
		}
		failed("Device connection was lost", socket);
	}

	/** A connection that was not stopped on purpose failed: say so and listen again. */
	private synchronized void failed(String text, BluetoothSocket socket) {
		if (!isCurrent(socket)) return;
		Toast(text);
		start();
	}

	public void write(String text) {
		OutputStream out;
		synchronized (this) {
			out = mOutStream;
		}
		if (out == null) return;
		try {
			out.write(text.getBytes());
			out.flush();
		} catch (IOException e) {
			Logger.Log("BT write failed " + e.getMessage(), true);
		}
	}

	public void Toast(String text) {
		post(OptimiserActivity.MESSAGE_TOAST, OptimiserActivity.TOAST, text);
	}

	private void post(int what, String key, String text) {
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
}
