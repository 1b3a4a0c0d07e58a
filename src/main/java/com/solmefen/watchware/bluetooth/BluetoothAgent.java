package com.solmefen.watchware.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solmefen.watchware.objectdata.ActivityDataDoc;
import com.solmefen.watchware.objectdata.ActivityDataRow;
import com.solmefen.watchware.objectdata.SportsDataRow;
import com.solmefen.watchware.utils.KreyosPrefKeys;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * The session with the watch: an RFCOMM socket to the bonded watch whose name HomeActivity saved,
 * read on its own thread. Each frame the watch sends reaches the bound handler as a Message whose
 * what is the frame's type: 1 activity file, 3 device id, 5 sports data, 6 sports grid, 7 workout
 * stopped, 8 workout started, 11 firmware version; 20 tells the session's status.
 */
public class BluetoothAgent {
	private static final String TAG = BluetoothAgent.class.getSimpleName();
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static BluetoothAgent instance = null;

	private final SharedPreferences prefs;
	private Handler handler = null;
	private BluetoothDevice device = null;
	private BluetoothSocket socket = null;
	private OutputStream out = null;

	private BluetoothAgent(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public static void initBluetoothAgent(Context context) {
		getInstance(context, null);
	}

	/**
	 * There is one agent; a non-null handler becomes the bound one, null keeps the bound one.
	 */
	public static synchronized BluetoothAgent getInstance(Context context, Handler handler) {
		if (instance == null) {
			instance = new BluetoothAgent(context);
		}
		if (handler != null) {
			instance.bindMessageHandler(handler);
		}
		return instance;
	}

	public void bindMessageHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Finds the bonded watch whose name was saved under "bluetooth.device_name".
	 */
	public void initialize() {
		String name = prefs.getString("bluetooth.device_name", "");
		device = null;
		for (BluetoothDevice bonded : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
			if (name.equals(bonded.getName())) {
				device = bonded;
			}
		}
	}

	public synchronized void restartSession() {
		try {
			if (socket != null) {
				socket.close();
			}
			out = null;
			if (device == null) {
				Log.w(TAG, "no bonded watch to open a session to");
				return;
			}
			socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
			socket.connect();
			new FrameReader(socket.getInputStream()).start();
			out = socket.getOutputStream();
			report(20, "connected");
		} catch (IOException e) {
			Log.e(TAG, "session not opened", e);
			report(20, "failed");
		}
	}

	public boolean isConnected() {
		return out != null;
	}

	public ArrayList<BluetoothDevice> getPairedDevices() {
		Set<BluetoothDevice> bonded = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		return bonded.isEmpty() ? null : new ArrayList<BluetoothDevice>(bonded);
	}

	/**
	 * Writes one frame that Protocol built; without a session it is dropped.
	 */
	public synchronized void write(byte[] frame) {
		if (out == null) {
			Log.w(TAG, "no session open, request dropped");
			return;
		}
		try {
			out.write(frame);
			out.flush();
		} catch (IOException e) {
			Log.e(TAG, "request not sent", e);
		}
	}

	private void report(int what, Object obj) {
		Handler target = handler;
		if (target != null) {
			target.obtainMessage(what, obj).sendToTarget();
		}
	}

	private Object parse(int type, byte[] payload) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
		switch (type) {
		case 1:
			ActivityDataDoc doc = new ActivityDataDoc();
			while (in.available() > 0) {
				ActivityDataRow row = new ActivityDataRow();
				row.hour = in.readByte();
				row.minute = in.readByte();
				row.mode = in.readByte();
				for (int key = 1; key <= 5; key++) {
					row.data.put(key, in.readDouble());
				}
				doc.data.add(row);
			}
			return doc;
		case 5:
			SportsDataRow sports = new SportsDataRow();
			sports.seconds_elapse = in.readInt();
			while (in.available() > 0) {
				sports.data.put(in.readByte(), in.readDouble());
			}
			return sports;
		case 8:
			return new String(payload, "UTF-8");
		case 11:
			String version = new String(payload, "UTF-8");
			prefs.edit().putString(KreyosPrefKeys.FIRMWARE_VERSION, version).commit();
			return version;
		default:
			return payload;
		}
	}

	private class FrameReader extends Thread {
		private final DataInputStream in;

		FrameReader(InputStream in) {
			this.in = new DataInputStream(in);
		}

		@Override
		public void run() {
			try {
				int start;
				while ((start = in.read()) != -1) {
					// Frames start with the byte that BTElement.serialize writes.
					if (start != 1) {
						continue;
					}
					int type = in.read();
					byte[] payload = new byte[in.readInt()];
					in.readFully(payload);
					report(type, parse(type, payload));
				}
			} catch (IOException e) {
				Log.w(TAG, "session closed", e);
			}
			report(20, "closed");
		}
	}
}
