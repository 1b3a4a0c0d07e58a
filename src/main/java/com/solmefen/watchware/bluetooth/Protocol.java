/*
 * Builds request frames for the watch and hands them to BluetoothAgent.write. Each public method
 * writes its fields into the instance's payload buffer and then calls send with its type. send
 * prefixes BTElement's start bytes, the type byte and the payload length, writes the frame out and
 * empties the buffer. Because the buffer belongs to the instance and is emptied only in send, one
 * Protocol must not build two requests at once from different threads.
 */
package com.solmefen.watchware.bluetooth;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Encodes the requests to the watch. A frame is BTElement's start byte, the type, the payload's
 * length as an int and the payload; the watch answers in frames of the same form.
 */
public class Protocol {
	/**
	 * Type bytes sent as each frame's second part; 1, 3 and 6 ask for answers that BluetoothAgent
	 * reads back, while 21 to 24 carry data to the watch.
	 */
	private static final int ACTIVITY_FILE = 1;
	private static final int DEVICE_ID = 3;
	private static final int SPORTS_GRID = 6;
	private static final int WATCH_CONFIG = 21;
	private static final int STREAM = 22;
	private static final int NOTIFY = 23;
	private static final int WEATHER = 24;

	private final BluetoothAgent agent;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private final DataOutputStream payload = new DataOutputStream(buffer);

	public Protocol(BluetoothAgent agent, Context context) {
		this.agent = agent;
	}

	public void getDeviceID() {
		send(DEVICE_ID);
	}

	public void getActivityData() {
		send(ACTIVITY_FILE);
	}

	public void getSportsGrid() {
		send(SPORTS_GRID);
	}

	public void syncWatchConfig(String[] worldClockTable, int[] worldClockOffsets, boolean isDigit, int analog, int digit,
			int sports_grid, int[] sports_grids, int[] goals, int weight, int height, boolean enableGesture,
			boolean isLeftHandGesture, int[] actionsTable, boolean imperial, int currentLanguage) {
		try {
			// Each name is written by writeUTF as a two-byte length plus modified UTF-8, and no
			// count of names is written, unlike the int arrays.
			for (String name : worldClockTable) {
				payload.writeUTF(name);
			}
			writeInts(worldClockOffsets);
			payload.writeBoolean(isDigit);
			payload.writeInt(analog);
			payload.writeInt(digit);
			payload.writeInt(sports_grid);
			writeInts(sports_grids);
			writeInts(goals);
			payload.writeInt(weight);
			payload.writeInt(height);
			payload.writeBoolean(enableGesture);
			payload.writeBoolean(isLeftHandGesture);
			writeInts(actionsTable);
			payload.writeBoolean(imperial);
			payload.writeInt(currentLanguage);
		} catch (IOException e) {
			// a byte array stream does not fail
		}
		send(WATCH_CONFIG);
	}

	/**
	 * The whole stream is held in memory before the frame is sent, read in chunks of up to 10240
	 * bytes, for example 10240, 10240 and 4520 for 25,000 bytes when each read fills the array.
	 */
	public void sendStream(String name, InputStream is) throws IOException {
		payload.writeUTF(name);
		byte[] data = new byte[10240];
		int count;
		while ((count = is.read(data)) != -1) {
			payload.write(data, 0, count);
		}
		send(STREAM);
	}

	public void notifyMessage(String source, String type, String text) {
		try {
			payload.writeUTF(source);
			payload.writeUTF(type);
			payload.writeUTF(text);
		} catch (IOException e) {
			// a byte array stream does not fail
		}
		send(NOTIFY);
	}

	public void syncWeather(int temperature, String condition) {
		try {
			payload.writeInt(temperature);
			payload.writeUTF(condition);
		} catch (IOException e) {
			// a byte array stream does not fail
		}
		send(WEATHER);
	}

	private void writeInts(int[] values) throws IOException {
		// The count is one byte, so only its low 8 bits are kept and 256 entries would read as 0;
		// three values take 1 + 3 * 4 = 13 bytes.
		payload.writeByte(values.length);
		for (int value : values) {
			payload.writeInt(value);
		}
	}

	private void send(int type) {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		// Frame layout: BTElement's bytes, one type byte (write(int) keeps its low 8 bits), a
		// four-byte big-endian length, then the payload; syncWeather(21, "Sunny") gives a payload
		// of 4 + 2 + 5 = 11 bytes.
		new BTElement().serialize(frame);
		frame.write(type);
		DataOutputStream out = new DataOutputStream(frame);
		try {
			out.writeInt(buffer.size());
			buffer.writeTo(out);
		} catch (IOException e) {
			// a byte array stream does not fail
		}
		// Resetting here lets the next request on this instance start from an empty payload.
		buffer.reset();
		agent.write(frame.toByteArray());
	}
}
