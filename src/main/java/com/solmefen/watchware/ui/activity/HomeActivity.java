/*
 * Runs the main screen: a drawer swaps the content frame between the activity, sports and settings
 * fragments, while the activity drives watch discovery, pairing and service binding. On resume it
 * checks GPS, then Bluetooth, then starts a discovery scan. The broadcast receiver collects
 * matching devices, and when discovery ends it either reconnects to the device name saved in
 * preferences or shows a chooser dialog. connectDevice polls the bond state once a second; once
 * bonded it saves the name, restarts the Bluetooth agent session and binds KreyosService. The
 * service connection stores the service in a static field, hands it the chosen name and address
 * and starts location updates, while watch messages reach handleBTData through BTDataHandler on
 * the main thread.
 */
package com.solmefen.watchware.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solmefen.watchware.R;
import com.solmefen.watchware.adapter.DrawerAdapter;
import com.solmefen.watchware.bluetooth.BluetoothAgent;
import com.solmefen.watchware.bluetooth.KreyosService;
import com.solmefen.watchware.bluetooth.Protocol;
import com.solmefen.watchware.ui.fragment.MyActivityFragment;
import com.solmefen.watchware.ui.fragment.SettingPreferenceFragment;
import com.solmefen.watchware.ui.fragment.SportsWatchFragment;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("NewApi")
public class HomeActivity extends KreyosActivity implements AdapterView.OnItemClickListener {
	public static String TAG = HomeActivity.class.getSimpleName();

	private DrawerLayout mDrawerLayout;
	/**
	 * Index of the screen shown: 0 activity, 1 sports, 2 settings; onItemClick and onBackPressed
	 * read it to decide on refreshing, writing the watch UI config or leaving to the home screen.
	 */
	private int current_Position = 0;
	private ListView left_drawer;
	private BTDataHandler mBTMsgHandler;
	private BluetoothAdapter mBluetoothAdapter;
	private IntentFilter intentFilter;
	private RelativeLayout titleBar;
	/**
	 * Every device found in the current scan whose name has the watch prefix, with no repeated
	 * address-and-name pair; filled by the receiver.
	 */
	private ArrayList<BluetoothDevice> mDeviceList = new ArrayList<BluetoothDevice>();
	/**
	 * Chooser entries: mDeviceList cut to one device per name, minus the entries in
	 * removeDeviceList.
	 */
	private ArrayList<BluetoothDevice> tmpDeviceList = new ArrayList<BluetoothDevice>();
	/**
	 * Devices dropped from the chooser because another device's name shares their suffix (see
	 * showBluetoothDialog).
	 */
	private ArrayList<BluetoothDevice> removeDeviceList = new ArrayList<BluetoothDevice>();
	/**
	 * Name and address of the device picked for pairing; the name is saved once bonded, and both
	 * go to the service when it connects.
	 */
	private String activeDeviceName = "";
	private String activeMacAddress = "";
	private BluetoothDevice activeDevice = null;
	private ProgressDialog mProgressDialog = null;

	/**
	 * Set once a bond is confirmed; while true, onResume does not start another scan.
	 */
	private boolean deviceConnected = false;
	private Dialog gpsDialog;
	private Dialog deviceDialog = null;
	private LocationManager mLocationManager;
	/**
	 * True after the user is sent to the location settings page, so provider-change broadcasts
	 * don't reopen the GPS dialog; onResume clears it.
	 */
	private boolean isGoGPSSetting;
	private SharedPreferences prefs;
	/**
	 * Assigned in connectDevice before bindService, so it is set when onServiceConnected builds
	 * its Protocol from it.
	 */
	private BluetoothAgent agent;
	/**
	 * Count of unbonded checks in the current pairing attempt; reset to 0 on each device
	 * selection, and past 10 the attempt is abandoned.
	 */
	private int retry = 0;
	private MyActivityFragment myActivityFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_home);

		KreyosActivity.initPrefs(this);
		prefs = KreyosActivity.getPrefs();

		SharedPreferences.Editor editor = prefs.edit();
		// This value is stored until the watch reports its own id, which handleBTData (message 3)
		// writes over this key.
		editor.putString("device_id", "test_device_id");
		editor.commit();

		// Created on the main thread and later given to BluetoothAgent, so watch messages are
		// handled on the main thread.
		mBTMsgHandler = new BTDataHandler(this);

		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		// Listen for discovery, adapter state and location provider changes
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
		// Registered for the activity's whole life and unregistered in onDestroy, so Bluetooth and
		// GPS events are caught even while the activity is in the background.
		registerReceiver(mReceiver, intentFilter);

		// Notification listener access exists from API 18 (JELLY_BEAN_MR2), so the prompt is shown
		// only there and above.
		if (!isNotifyEnable() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			showEnableNotifyDialog();
		}
		initView();

	}

	/**
	 * Reads the secure setting that lists enabled notification listener components; a null value
	 * counts as disabled, and any occurrence of the package name as a substring counts as enabled.
	 */
	private Boolean isNotifyEnable() {
		String packageName = getPackageName();
		String flat = Settings.Secure.getString(getContentResolver(),
				"enabled_notification_listeners");
		if (flat != null && flat.contains(packageName))
			return true;
		return false;
	}

	/**
	 * Starts a fresh scan: replaces any showing progress dialog with a non-cancelable one and
	 * empties all three device lists. It also clears fPairing so the discovery-finished broadcast
	 * runs its reconnect-or-choose step, which closes this dialog.
	 */
	private void searchDevice() {
		if(mProgressDialog!=null&& mProgressDialog.isShowing())
	{
			mProgressDialog.cancel();
	}
		mProgressDialog = ProgressDialog.show(this, "Searching...",
				"Please wait...");

		mProgressDialog.setCancelable(false);
		mDeviceList.clear();
		tmpDeviceList.clear();
		removeDeviceList.clear();
		fPairing = false;
		mBluetoothAdapter.startDiscovery();
	}

	/**
	 * Copies the saved device name into the service intent as an extra, passing an empty string
	 * when none is saved.
	 */
	private void initBluetoothAgent(SharedPreferences prefs, Intent intent) {

		intent.putExtra("bluetooth.device_name",
				prefs.getString("bluetooth.device_name", ""));

	}

	/**
	 * Builds the chooser in three passes: remove repeated names into tmpDeviceList, drop one
	 * device from each pair whose names share a suffix, then list the remaining names in
	 * tmpDeviceList order so the dialog index maps straight back to a device.
	 */
	private void showBluetoothDialog() {
		// A device is added only if no listed device has the same name, so two devices with one
		// name but different addresses collapse to the first one found.
		for (BluetoothDevice device : mDeviceList) {
			boolean findSame = false;
			for (BluetoothDevice listedDevice : tmpDeviceList) {
				if (listedDevice.getName().equals(device.getName())) {
					findSame = true;
				}
			}
			if (!findSame) {
				tmpDeviceList.add(device);
			}

		}

		System.out.println("XXXXXXXXXXXXXXXXXXXXX");
		for (BluetoothDevice listedDevice : tmpDeviceList) {
			System.out.println("list:" + listedDevice.getName());
			// Lowercasing and stripping the prefix leaves the suffix that ties the LE-prefixed and
			// plain names of one watch. Example: with an LE name and a plain name both ending in
			// 1234, the LE pass marks itself and the plain pass marks the other, which is again
			// the LE entry. The plain one stays, and the duplicate removal is harmless. A name
			// equal to the bare prefix leaves an empty suffix, which every other name ends with.
			String deviceName = listedDevice.getName()
					.toLowerCase(Locale.ENGLISH);
			boolean findLE = false;
			if (deviceName.startsWith("gowatchle")) {
				findLE = true;
				deviceName = deviceName.replace("gowatchle", "");
			} else {
				deviceName = deviceName.replace("gowatch", "");
			}

			// Both branches break on the first other name ending with the suffix, so each device
			// is compared against at most one match.
			for (BluetoothDevice otherDevice : tmpDeviceList) {
				if (!otherDevice.getName().equals(listedDevice.getName())) {
					String tempDeviceName = otherDevice.getName().toLowerCase(
							Locale.ENGLISH);
					if (tempDeviceName.endsWith(deviceName)) {
						if (findLE) {
							if (!tempDeviceName.startsWith("gowatchle")) {
								removeDeviceList.add(listedDevice);
							}
							break;
						} else {
							if (tempDeviceName.startsWith("gowatchle")) {
								removeDeviceList.add(otherDevice);

							}
							break;
						}

					}
				}
			}
		}

		// Removal waits until after the loops so the list being iterated is not modified.
		for (BluetoothDevice removedDevice : removeDeviceList) {
			tmpDeviceList.remove(removedDevice);
		}

		String[] deviceListStr = new String[tmpDeviceList.size()];
		for (int i = 0; i < deviceListStr.length; i++) {
			deviceListStr[i] = tmpDeviceList.get(i).getName();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Device List");

		// Bonds with the chosen device, records its name and address, then lets connectDevice wait
		// for the bond. Below KITKAT createBond is not public API, so it is called through
		// reflection; on failure the stack trace is printed and no connection is attempted.
		DialogInterface.OnClickListener listClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				retry = 0;
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
					tmpDeviceList.get(which).createBond();
					activeDeviceName = tmpDeviceList.get(which).getName();
					activeMacAddress = tmpDeviceList.get(which).getAddress();
					connectDevice(tmpDeviceList.get(which));
				} else {
					try {
						Method createBondMethod = BluetoothDevice.class
								.getMethod("createBond");
						createBondMethod.invoke(tmpDeviceList.get(which));
						activeDeviceName = tmpDeviceList.get(which).getName();
						activeMacAddress = tmpDeviceList.get(which).getAddress();
						connectDevice(tmpDeviceList.get(which));
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
		};
		// Only closes the dialog; a new scan waits for the Search button or the next onResume.
		DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		};

		// Any discovery in progress is cancelled first so searchDevice starts a clean scan.
		DialogInterface.OnClickListener searchClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (mBluetoothAdapter.isDiscovering()) {
					mBluetoothAdapter.cancelDiscovery();
				}
				searchDevice();
			}
		};
		builder.setItems(deviceListStr, listClick);
		builder.setNeutralButton("Cancel", cancelClick);
		builder.setNegativeButton("Search", searchClick);
		deviceDialog = builder.show();
	}

	/**
	 * Fills the drawer, shows the activity fragment as position 0, and makes the title bar toggle
	 * the drawer.
	 */
	private void initView() {

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		titleBar = (RelativeLayout) findViewById(R.id.titleBar);
		left_drawer = (ListView) findViewById(R.id.left_drawer);
		left_drawer.setAdapter(new DrawerAdapter(LayoutInflater.from(this)));
		left_drawer.setOnItemClickListener(this);

		// One MyActivityFragment instance is reused by drawer item 0, onBackPressed and
		// onServiceConnected.
		if (myActivityFragment == null) {
			myActivityFragment = new MyActivityFragment();
		}
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, myActivityFragment).commit();
		current_Position = 0;

		titleBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mDrawerLayout.isDrawerOpen(left_drawer)) {
					mDrawerLayout.closeDrawer(left_drawer);
				} else {
					mDrawerLayout.openDrawer(left_drawer);
				}
			}
		});

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Positions: 0 activity, 1 sports, 2 settings, 3 finishes the activity.
		switch (position) {
		case 0:
			if (myActivityFragment == null) {
				myActivityFragment = new MyActivityFragment();
			}
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, myActivityFragment).commit();
			mDrawerLayout.closeDrawer(left_drawer);

			try {
				// current_Position still holds the previous screen here, so readData runs only
				// when item 0 is tapped while already on it, acting as a refresh; its exceptions
				// are printed, not thrown.
				if (current_Position == 0) {
					myActivityFragment.readData();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			current_Position = 0;
			break;
		case 1:
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.content_frame, new SportsWatchFragment())
					.commit();
			mDrawerLayout.closeDrawer(left_drawer);
			// getService() is null until onServiceConnected runs, which starts the updater itself.
			if (getService() != null) {
				getService().startLocationUpdater();
			}
			current_Position = 1;
			break;
		case 2:
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.content_frame,
							new SettingPreferenceFragment()).commit();
			mDrawerLayout.closeDrawer(left_drawer);
			current_Position = 2;
			break;
		case 3:
			finish();
			break;
		}

	}

	/**
	 * Static so code without a reference to this activity can reach the bound service; null until
	 * onServiceConnected and again after onServiceDisconnected.
	 */
	static private KreyosService mService = null;

	public static KreyosService getService() {
		return mService;
	}

	public static void setService(KreyosService service) {
		mService = service;
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			setService(null);
		}

		// The service is stored first because getService() is read right below. Then the device ID
		// is requested through a Protocol on the agent, the service gets the chosen name and
		// address, its tasks and GPS listener are set up, location updates start, and the activity
		// fragment is shown again.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			setService(((KreyosService.KreyosServiceBinder) binder).getService());
			Protocol p = new Protocol(agent, HomeActivity.this);
			p.getDeviceID();
			getService().initBluetooth(HomeActivity.this, activeDeviceName,
					activeMacAddress);
			
			mService.initServiceTasks();
			// Closes the progress dialog that goSportsActivity opens while waiting for GPS.
			mService.setOnGPSReadyListener(new KreyosService.OnGPSReadyListener(){

				@Override
				public void onGPSReady() {
					hideProgressDialog();
				}
				
			});
			getService().startLocationUpdater();

			if (myActivityFragment == null) {
				myActivityFragment = new MyActivityFragment();
			}
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, myActivityFragment).commit();

		}
	};

	
	/**
	 * Does nothing when no dialog exists or it is already hidden.
	 */
	public void hideProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		
	}

	
	/**
	 * Run for watch message 8: shows the sports fragment and a cancelable dialog, which stays
	 * until the service reports GPS ready or the user cancels it.
	 */
	public void goSportsActivity() {
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.content_frame, new SportsWatchFragment())
				.commit();

		mProgressDialog = ProgressDialog.show(this, "Searching GPS",
				"Please Wait!!");
		mProgressDialog.setCancelable(true);
	}

	/**
	 * The service is unbound only when KreyosService.startService is set; the receiver registered
	 * in onCreate is unregistered in any case.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (KreyosService.startService) {
			unbindService(mServiceConnection);
			mServiceConnection = null;
		}
		unregisterReceiver(mReceiver);

	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "bluetooth broadcast:" + action);
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// Only named devices whose lowercased name starts with the watch prefix are kept,
				// and one already listed with the same address and name is skipped.
				if (device != null && device.getName() != null
						&& !device.getName().isEmpty()
						&& device.getName().toLowerCase(Locale.ENGLISH)
								.startsWith("gowatch")) {
					System.out.println("find device:" + device.getName());
					boolean fSame = false;
					for (BluetoothDevice blueDevice : mDeviceList) {
						if (blueDevice.getAddress().equals(device.getAddress())
								&& blueDevice.getName().equals(
										device.getName())) {
							fSame = true;
						}
					}

					if (!fSame) {
						System.out.println("not fSame:" + device.getName());
						mDeviceList.add(device);
					}

					System.out.println("XXXXXXXXXXXXXXXXXXXXX");
					for (BluetoothDevice listedDevice : mDeviceList) {
						System.out.println("list:" + listedDevice.getName());
					}

				}

			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// Bluetooth turning off prompts the user again; turning on starts a scan.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR);

				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					showEnableBluetoothDialog();
					break;
				case BluetoothAdapter.STATE_ON:
					// scan device first
					searchDevice();
					break;
				default:
					break;
				}

			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// The end of discovery closes the scan dialog; while fPairing is set a bond is
				// already being awaited, so nothing else runs.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.cancel();
				}
				if (!fPairing) {
					// The first found device whose name matches the saved name exactly is paired
					// straight away; with no saved name or no match, the chooser is shown.
					String lastDeviceName = prefs.getString(
							"bluetooth.device_name", "");
					if (!lastDeviceName.isEmpty()) {
						Log.d(TAG,"mBluetoothAdapter.getBondedDevices():"+mBluetoothAdapter.getBondedDevices().size());
						boolean fFindDevice = false;
						BluetoothDevice lastDevice = null;
						for (BluetoothDevice device : mDeviceList) {
							Log.d(TAG,device.getName()+":"+lastDeviceName);
							if (device.getName().equals(lastDeviceName)) {
								lastDevice = device;
								fFindDevice = true;
								break;
							}
						}

						if (fFindDevice) {
							// Do Pair
							retry = 0;
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
								lastDevice.createBond();
								activeDeviceName = lastDevice.getName();
								activeMacAddress = lastDevice.getAddress();
								connectDevice(lastDevice);
							} else {
								try {
									Method createBondMethod = BluetoothDevice.class
											.getMethod("createBond");
									createBondMethod.invoke(lastDevice);
									activeDeviceName = lastDevice.getName();
									activeMacAddress = lastDevice.getAddress();
									connectDevice(lastDevice);
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						} else {
							// show device dialog
							showBluetoothDialog();
						}
					} else {
						showBluetoothDialog();
					}
				}

			} else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
				// Provider changes prompt for GPS again only while the user is not already on the
				// settings page.
				if (!isGoGPSSetting) {
					if (!mLocationManager
							.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						showEnableGPSDialog();
					}
				}

			}
		};
	};

	/**
	 * A new dialog is built only when none exists or the last one is closed, so repeated
	 * broadcasts don't stack dialogs.
	 */
	private void showEnableGPSDialog() {
		if (gpsDialog == null || (gpsDialog != null && !gpsDialog.isShowing())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Info");
			builder.setMessage("This app need GPS,\nPress OK to GPS setting page!");
			DialogInterface.OnClickListener enableClick = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					isGoGPSSetting = true;
					startActivity(new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS));

				}
			};
			builder.setNeutralButton("OK", enableClick);
			gpsDialog = builder.show();
		}
	}

	/**
	 * Sends the user to the notification access settings screen through its action string.
	 */
	private void showEnableNotifyDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Info");
		builder.setMessage("App need Notify Security, Enable it");
		DialogInterface.OnClickListener enableClick = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(
						"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
				startActivity(intent);

			}
		};
		builder.setNeutralButton("Enable", enableClick);
		builder.show();
	}

	/**
	 * Enable turns the adapter on directly; the STATE_ON broadcast that follows starts the scan.
	 */
	private void showEnableBluetoothDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Info");
		builder.setMessage("This app need Bluetooth,\nPress Enable to Enable Bluetooth!");
		DialogInterface.OnClickListener enableClick = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (!mBluetoothAdapter.isEnabled()) {
					mBluetoothAdapter.enable();
				}
			}
		};
		builder.setNeutralButton("Enable", enableClick);
		builder.show();
	}

	/**
	 * Checks run in order GPS, Bluetooth, scan, so at most one prompt appears per resume. A scan
	 * starts only when no device is connected and neither the progress dialog nor the chooser is
	 * showing, leaving a running scan or pairing alone.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Coming back from the settings page clears the flag so provider changes prompt again.
		isGoGPSSetting = false;

		if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			showEnableGPSDialog();
		} else if (!mBluetoothAdapter.isEnabled()) {
			showEnableBluetoothDialog();
		} else {
			if (!deviceConnected) {
				if (mProgressDialog == null
						|| (mProgressDialog != null && !mProgressDialog
								.isShowing())) {
					if (deviceDialog == null
							|| (deviceDialog != null && !deviceDialog
									.isShowing())) {
						searchDevice();
					}

				}
			}
		}

	}

	/**
	 * Leaving settings writes the watch UI config first; on the activity screen, back opens the
	 * home screen instead of finishing. In every case the content returns to the activity fragment
	 * at position 0.
	 */
	@Override
	public void onBackPressed() {
		if (current_Position == 2) {
			writeWatchUIConfig();
		}

		if (current_Position == 0) {
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
		}

		if (myActivityFragment == null) {
			myActivityFragment = new MyActivityFragment();
		}
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, myActivityFragment).commit();

		current_Position = 0;

	}

	@SuppressWarnings("unused")
	private void searchPairedDevice() {
		String deviceName = "";

		BluetoothAgent agent = BluetoothAgent.getInstance(this, mBTMsgHandler);

		ArrayList<BluetoothDevice> bluetoothDeviceSet = agent
				.getPairedDevices();

		if (bluetoothDeviceSet != null) {
			deviceName = bluetoothDeviceSet.get(0).getName();
			activeDeviceName = deviceName;
		}

	}

	/**
	 * Dispatches watch messages by code: 3 replaces the stored device_id, 8 opens the sports
	 * screen, other codes are ignored.
	 */
	private void handleBTData(Message msg) {
		switch (msg.what) {

		case 3:
			// device id reported by the watch
			String device_id = new String((byte[]) msg.obj);
			SharedPreferences.Editor editor = KreyosActivity.getPrefs().edit();
			editor.putString("device_id", device_id);
			editor.commit();
			break;
		case 8:
			goSportsActivity();
			break;
		}
	}

	/**
	 * Static with a weak reference so queued messages don't keep a destroyed activity alive;
	 * messages arriving after it is collected are dropped.
	 */
	private static class BTDataHandler extends Handler {
		private final WeakReference<HomeActivity> mActivity;

		public BTDataHandler(HomeActivity activity) {
			mActivity = new WeakReference<HomeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			HomeActivity activity = mActivity.get();
			if (activity != null) {
				activity.handleBTData(msg);
			}
		}
	}

	/**
	 * True while connectDevice waits for a bond; the discovery-finished handler skips its
	 * reconnect-or-choose step while set, and searchDevice clears it.
	 */
	private boolean fPairing = false;

	/**
	 * Polls the bond state, calling itself again every 1000 ms while unbonded. The 11th unbonded
	 * check gives up, clears the saved name so the next scan falls back to the chooser, and
	 * rescans. Example: a bond done at 3.5 s fails checks at 0, 1, 2 and 3 s and succeeds on the
	 * 5th call at 4 s. Once bonded, the name is saved and the service is bound.
	 */
	private void connectDevice(final BluetoothDevice device) {
		
		// A new pairing dialog opens only when mProgressDialog exists and is hidden; a dialog
		// already showing is kept.
		if (mProgressDialog != null&& !mProgressDialog.isShowing()) {
			mProgressDialog = ProgressDialog.show(HomeActivity.this,
					"Paring...", "Please wait...");
			mProgressDialog.setCancelable(false);
		}
		if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
			fPairing = true;
			retry++;
			if (retry > 10) {
				Toast.makeText(HomeActivity.this,
						"Pair failed, search device again!!", Toast.LENGTH_LONG)
						.show();
				SharedPreferences.Editor editor = getPrefs().edit();
				editor.putString("bluetooth.device_name", "");
				editor.commit();
				searchDevice();
			} else {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						connectDevice(device);
					}
				}, 1000);
			}

		} else {
			fPairing = false;
			deviceConnected = true;
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.putString("bluetooth.device_name", activeDeviceName);
			editor.commit();

			// The agent is set up, then fetched with mBTMsgHandler so watch messages reach
			// handleBTData; it is assigned before bindService because onServiceConnected builds
			// its Protocol from it.
			BluetoothAgent.initBluetoothAgent(this);
			BluetoothAgent.getInstance(HomeActivity.this, null).initialize();
			agent = BluetoothAgent.getInstance(this, mBTMsgHandler);
			agent.restartSession();
			Intent intent = new Intent(this, KreyosService.class);
			initBluetoothAgent(prefs, intent);
			bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
			// The dialog closes once the bind is requested, before the service has connected.
			mProgressDialog.cancel();
		}
	}
}
