/*
 * Stand-in for the watch, a device that is not rebuilt here. It sits at the far end of the
 * Bluetooth socket, answers the phone's frames from its own state (device id, firmware version,
 * activity rows, sports grid), keeps each config, notification, stream and weather it receives, and
 * can start a workout, send its data rows and stop it. Frames: start byte 1, type, int length,
 * payload.
 */
package com.solmefen.watchware.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WatchStandIn extends Thread {
	public String deviceId = "GW-0001";
	public byte[] grid = { 0, 1, 2, 3 };
	/** Activity rows: hour, minute, mode, steps, distance, calories, cadence, heart rate. */
	public final List<double[]> rows = new CopyOnWriteArrayList<double[]>();
	public final List<Integer> requests = new CopyOnWriteArrayList<Integer>();
	public final List<String> configs = new CopyOnWriteArrayList<String>();
	public final List<String> notifications = new CopyOnWriteArrayList<String>();
	public final List<String> weather = new CopyOnWriteArrayList<String>();
	public final Map<String, byte[]> streams = new ConcurrentHashMap<String, byte[]>();

	private final DataInputStream fromPhone;
	private final DataOutputStream toPhone;

	/** Opens the session: the watch first tells its firmware version. */
	public WatchStandIn(InputStream fromPhone, OutputStream toPhone, String firmwareVersion) {
		this.fromPhone = new DataInputStream(fromPhone);
		this.toPhone = new DataOutputStream(toPhone);
		setDaemon(true);
		send(11, firmwareVersion.getBytes());
		start();
	}

	public void startWorkout() {
		send(8, "run".getBytes());
	}

	/** One live row: values[i] is the value of sports grid option i + 1. */
	public void sendSportsData(int secondsElapsed, double... values) {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(payload);
		try {
			out.writeInt(secondsElapsed);
			for (int i = 0; i < values.length; i++) {
				out.writeByte(i + 1);
				out.writeDouble(values[i]);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		send(5, payload.toByteArray());
	}

	public void stopWorkout() {
		send(7, new byte[0]);
	}

	public synchronized void send(int type, byte[] payload) {
		try {
			toPhone.write(1);
			toPhone.write(type);
			toPhone.writeInt(payload.length);
			toPhone.write(payload);
			toPhone.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void run() {
		while (true) {
			try {
				int start = fromPhone.read();
				if (start == -1) {
					return;
				}
				if (start != 1) {
					continue;
				}
				int type = fromPhone.read();
				byte[] payload = new byte[fromPhone.readInt()];
				fromPhone.readFully(payload);
				requests.add(type);
				answer(type, new DataInputStream(new ByteArrayInputStream(payload)));
			} catch (IOException e) {
				// A pipe whose last writing thread has ended reports it while empty: wait for more.
				try {
					Thread.sleep(20);
				} catch (InterruptedException stop) {
					return;
				}
			}
		}
	}

	private void answer(int type, DataInputStream in) throws IOException {
		switch (type) {
		case 1:
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(file);
			for (double[] row : rows) {
				for (int i = 0; i < 3; i++) {
					out.writeByte((int) row[i]);
				}
				for (int i = 3; i < 8; i++) {
					out.writeDouble(row[i]);
				}
			}
			send(1, file.toByteArray());
			break;
		case 3:
			send(3, deviceId.getBytes());
			break;
		case 6:
			send(6, grid);
			break;
		case 21:
			String[] clocks = new String[6];
			for (int i = 0; i < clocks.length; i++) {
				clocks[i] = in.readUTF();
			}
			configs.add("clocks=" + Arrays.toString(clocks) + " offsets=" + ints(in) + " digit=" + in.readBoolean()
					+ " analog=" + in.readInt() + " digitStyle=" + in.readInt() + " gridSize=" + in.readInt()
					+ " grid=" + ints(in) + " goals=" + ints(in) + " weight=" + in.readInt() + " height=" + in.readInt()
					+ " gesture=" + in.readBoolean() + " leftHand=" + in.readBoolean() + " actions=" + ints(in)
					+ " imperial=" + in.readBoolean() + " language=" + in.readInt());
			break;
		case 22:
			String name = in.readUTF();
			byte[] data = new byte[in.available()];
			in.readFully(data);
			streams.put(name, data);
			break;
		case 23:
			notifications.add(in.readUTF() + "|" + in.readUTF() + "|" + in.readUTF());
			break;
		case 24:
			weather.add(in.readInt() + " " + in.readUTF());
			break;
		default:
			break;
		}
	}

	private static String ints(DataInputStream in) throws IOException {
		List<Integer> values = new ArrayList<Integer>();
		for (int n = in.readByte(); n > 0; n--) {
			values.add(in.readInt());
		}
		return values.toString();
	}
}
