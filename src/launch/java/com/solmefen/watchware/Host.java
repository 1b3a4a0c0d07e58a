package com.solmefen.watchware;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solmefen.watchware.bluetooth.BluetoothAgent;
import com.solmefen.watchware.bluetooth.KreyosService;
import com.solmefen.watchware.standin.WatchStandIn;
import com.solmefen.watchware.ui.activity.HomeActivity;
import com.solmefen.watchware.ui.activity.KreyosActivity;
import com.solmefen.watchware.utils.KreyosPrefKeys;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Does the part of Android and of the user around the app under Robolectric: a new process,
 * Bluetooth on (GPS is on already), the bound KreyosService, a watch in range and the scan, the bond, and
 * reading what the screen shows.
 */
public class Host {
	public static KreyosService service;

	/** Starts the manifest's launcher activity in a new process. */
	public static ActivityController<HomeActivity> launch() throws ReflectiveOperationException {
		clear(KreyosActivity.class, "mPrefs");
		clear(BluetoothAgent.class, "instance");
		HomeActivity.setService(null);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		service = Robolectric.buildService(KreyosService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, KreyosService.class), service.onBind(null));
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(HomeActivity.class, launcher).setup();
	}

	static void clear(Class<?> owner, String name) throws ReflectiveOperationException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** A watch in range: the scan finds it, and a stand-in answers at the far end of its socket. */
	public static WatchStandIn watchInRange(String name, String address, String firmwareVersion) throws IOException {
		BluetoothDevice device = found(name, address);
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		return new WatchStandIn(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), firmwareVersion);
	}

	public static BluetoothDevice found(String name, String address) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		idle();
		return device;
	}

	public static void scanFinished() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
	}

	/** The names the device list shows. */
	public static CharSequence[] deviceList() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
	}

	public static void pick(String name) {
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(list).clickOnItem(Arrays.asList(shadowOf(list).getItems()).indexOf(name));
		idle();
	}

	/** The user accepts the pairing: the bond completes at the next poll. */
	public static void bond(String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(device)));
		later(1000);
	}

	/** Scans, picks and bonds the watch, and waits for the session's first answer. */
	public static WatchStandIn pair(String name, String address) throws IOException {
		WatchStandIn watch = watchInRange(name, address, "1.2.0.0");
		scanFinished();
		pick(name);
		bond(address);
		waitFor(() -> watch.requests.contains(3) && "1.2.0.0".equals(KreyosActivity.getPrefs().getString(KreyosPrefKeys.FIRMWARE_VERSION, "")));
		return watch;
	}

	/** The GPS reports a fix at the given place. */
	public static void fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
	}

	/** Picks an entry of the drawer, as a tap on it does. */
	public static void drawer(HomeActivity home, int position) {
		ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, drawer.getItemIdAtPosition(position));
		idle();
	}

	public static Fragment content(HomeActivity home) {
		return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the given time pass on the main looper. */
	public static void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper, its clock 20 ms a turn, until the condition holds, for 10 s at most. */
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500; i++) {
			later(20);
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		throw new AssertionError("timed out");
	}

	/** The texts the activity's window shows, lists included, one a line. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder();
		dump(activity.getWindow().getDecorView(), "", out);
		return out.toString();
	}

	private static void dump(View view, String indent, StringBuilder out) {
		if (view.getVisibility() == View.GONE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(indent).append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				dump(list.getAdapter().getView(i, null, list), indent + "| ", out);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				dump(((ViewGroup) view).getChildAt(i), indent, out);
			}
		}
	}
}
