/*
 * Shows the watch settings screen from an XML preference resource and keeps it in step with the
 * watch: list summaries follow their chosen entries, the about section shows the app and watch
 * versions, and every stored preference change is pushed to the watch UI config. Tapping the
 * firmware update entry starts a chain of steps. First checkVersion fetches a config file with
 * Volley, and its listeners post UPDATE, NO_UPDATE or CHECK_ERROR to CheckVersionHandler. UPDATE
 * then starts FirmwareDownloader, whose file is streamed to the watch over Bluetooth. Bluetooth
 * messages reach handleBTData through BTDataHandler, which holds the fragment only weakly, as
 * CheckVersionHandler does.
 */
package com.solmefen.watchware.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.preference.PreferenceFragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.solmefen.watchware.R;
import com.solmefen.watchware.bluetooth.BluetoothAgent;
import com.solmefen.watchware.bluetooth.Protocol;
import com.solmefen.watchware.ui.activity.HomeActivity;
import com.solmefen.watchware.ui.activity.KreyosActivity;
import com.solmefen.watchware.utils.KreyosPrefKeys;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Preference setting fragment of home activity
 * 
 */
public class SettingPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener{
	/**
	 * Name of the config file fetched from UPDATE_BASE_URL; the reply must have exactly two lines,
	 * a dotted version and a firmware file name.
	 */
	private static final String VERSION_CHECK = "w004.cfg";
	/**
	 * Shared by the version check and the firmware download, which appends the file name taken
	 * from the reply.
	 */
	private static final String UPDATE_BASE_URL = "https://firmware.example/w004/";
	public static String TAG = SettingPreferenceFragment.class.getSimpleName();
	/**
	 * Receives the outcome of checkVersion's Volley callbacks; it is created in onCreate, so a
	 * check can only run after that.
	 */
	private CheckVersionHandler checkVersionHandler;
	private BTDataHandler btMsgHandler;
	/**
	 * Created lazily on the first version check, reused for later taps, and stopped in onDestroy.
	 */
	private RequestQueue queue;

	
	/**
	 * Keys of list preferences, used for setup event listener later.
	 */
	private String[] keysOfListPreferences = new String[] { "setting_profile_height", "setting_profile_weight", "setting_profile_gender", "setting_world_clock_1", "setting_world_clock_2",
			"setting_world_clock_3", "setting_world_clock_4", "setting_world_clock_5", "setting_world_clock_6" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.PreferenceTheme);
		// The preferences must be added before any findPreference call below, or those lookups
		// find nothing.
		addPreferencesFromResource(R.xml.setting_preference);

		/* Add default value */
		PreferenceManager.setDefaultValues(getActivity(), R.xml.setting_preference, false);

		/* Disable some preference due to lower than API 18 */
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// Below API 18 the six notification sources stay visible but are disabled, so they
			// cannot be changed.
			findPreference("setting_notification_email").setEnabled(false);
			findPreference("setting_notification_line").setEnabled(false);
			findPreference("setting_notification_wechat").setEnabled(false);
			findPreference("setting_notification_qq").setEnabled(false);
			findPreference("setting_notification_facebook").setEnabled(false);
			findPreference("setting_notification_weibo").setEnabled(false);
		}

		/* Setup onPreferenceChange event for list preferences */
		for (String key : keysOfListPreferences) {
			// Each key has its own try block, so a failing preference is skipped without stopping
			// setup of the rest; a missing or non-list preference is skipped by the check below.
			try {
				Preference pref = findPreference(key);
				if (pref != null && (pref instanceof ListPreference)) {
					final ListPreference listPref = (ListPreference) pref;
					SharedPreferences prefs = listPref.getSharedPreferences();

					// An unset key gives an empty string, which normally matches no entry value,
					// so idx is -1 and the raw value is shown.
					String value = prefs.getString(listPref.getKey(), "");
					int idx = listPref.findIndexOfValue(value);

					// The raw value becomes the summary when there are no entry values, the value
					// is not listed, or its entry label equals it; otherwise the label is shown,
					// e.g. value "a" listed with entry "A" gives the summary "A".
					if (listPref.getEntryValues() == null || idx == -1 || listPref.getEntries()[idx].equals(value)) {
						listPref.setSummary(value);
					} else {
						listPref.setSummary(listPref.getEntries()[idx]);
					}

					// Applies the same summary rule on each change using newValue, because the
					// listener runs before the new value is stored; returning true lets the change
					// be saved.
					listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							final ListPreference listPref = (ListPreference) preference;
							String value = String.valueOf(newValue);
							int idx = listPref.findIndexOfValue(value);

							Log.i(TAG, "New value: " + value);

							if (listPref.getEntryValues() == null || idx == -1 || listPref.getEntries()[idx].equals(value)) {
								listPref.setSummary(value);
							} else {
								listPref.setSummary(listPref.getEntries()[idx]);
							}

							return true;
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/* Setup app version */
		try {
			// Any failure here, such as a missing about entry, is only logged and leaves the
			// summary as it is.
			String app_version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			findPreference("setting_about_app_version").setSummary(app_version);
		} catch (Exception e) {
			e.printStackTrace();
		}

		/* Setup watch version */
		try {
			SharedPreferences prefs = KreyosActivity.getPrefs();
				String watch_version = prefs.getString(KreyosPrefKeys.FIRMWARE_VERSION, "0.0.0.0");
	
				if (!watch_version.equals("")) {
					findPreference("setting_about_watch_version").setSummary(watch_version);
				}
		} catch (Exception e) {
			e.printStackTrace();
		}

		/* Setup update firmware */
		try {
			// Only the firmware update entry gets this fragment as its click listener, so
			// onPreferenceClick does not check which preference was tapped.
			findPreference("setting_update_watch_firmware").setOnPreferenceClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        // Both handlers are created on the main thread, so their handleMessage runs there and may
        // touch preferences and show toasts.
        btMsgHandler = new BTDataHandler(this);
		checkVersionHandler = new CheckVersionHandler(this);
    	
    	// Routes Bluetooth agent messages to btMsgHandler, the only path by which handleBTData is
    	// called.
    	BluetoothAgent mBluetoothAgent = BluetoothAgent.getInstance(getActivity(), btMsgHandler);
    	mBluetoothAgent.bindMessageHandler(btMsgHandler);
    	
    	// From here on, every change in these shared preferences calls onSharedPreferenceChanged.
    	KreyosActivity.getPrefs().registerOnSharedPreferenceChangeListener(this);
	}
	
	
	/**
	 * Runs on the main thread through BTDataHandler; messages with any other what code are
	 * ignored.
	 */
	private void handleBTData(Message msg)
	{
		switch(msg.what)
		{
		// firmware version reported by the watch
		case 11 :
	   		// msg.obj is cast to String, so a code 11 message must carry the version text; it
	   		// updates only the summary and is not stored, and an empty string leaves the summary
	   		// unchanged.
	   		final String version = (String) msg.obj;
	   		Log.e(TAG,"MSG_FIRMWARE_VERSION: "+version);
	   		if (!version.equals("")) {
				findPreference("setting_about_watch_version").setSummary(version);
			}
	   		break;
	   		
		 // watch connected
		 case 8 :
			  // getActivity is null once the fragment is detached, and then the switch is skipped;
			  // otherwise the host is cast to HomeActivity.
			  if (getActivity() != null) ((HomeActivity)getActivity()).goSportsActivity();
			  break;	
			  default:break;
		}
	}
	
	
	/**
	 * Reads FIRMWARE_VERSION when the entry is tapped, so a version saved after onCreate is the
	 * one compared; returning true marks the click as handled.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		{
			/* 检查更新 */
			Log.d(TAG, "version:" + KreyosActivity.getPrefs().getString(KreyosPrefKeys.FIRMWARE_VERSION, "0.0.0.0"));
			checkVersion(KreyosActivity.getPrefs().getString(KreyosPrefKeys.FIRMWARE_VERSION, "0.0.0.0"));
		}

		return true;
	}
	
	
	/**
	 * Queues a GET for UPDATE_BASE_URL + VERSION_CHECK and posts the comparison result to
	 * checkVersionHandler from Volley's callbacks, which Volley delivers on the main thread.
	 */
	private boolean checkVersion(final String currentVersion) {
		Response.Listener<String> myResponseListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String result) {
			
				// A reply that does not split into exactly two lines posts no message, so no toast
				// appears.
				final String[] params = result.split("\n");
				if(params.length==2) 
				{
					Log.d(TAG,"versionNew:"+params[0]);
					Log.d(TAG,"currentVersion:"+currentVersion);
					String[] versionNew = params[0].split("\\.");
					String[] versionCurrent = currentVersion.split("\\.");
					//判断是否更新
					boolean fUpdate = false;
					// Parts are compared left to right as integers: a larger new part sets fUpdate
					// and a smaller one stops the loop. With current "1.1.5", the reply "1.2.0"
					// sets fUpdate at index 1, then breaks at index 2 with fUpdate still true,
					// while "1.0.9" breaks at index 1 with false. Parts beyond the length of
					// currentVersion are never compared.
					for (int i = 0; i < versionNew.length; i++) {
						if(versionNew[i]!=null && i < versionCurrent.length && versionCurrent[i] != null)
						{
							if(Integer.parseInt(versionNew[i].trim()) > Integer.parseInt(versionCurrent[i].trim())){
								fUpdate = true;
							}
							else if(Integer.parseInt(versionNew[i].trim()) < Integer.parseInt(versionCurrent[i].trim())){
								break;
							}
						}
					}
					if(fUpdate){
						// The reply's second line, the firmware file name, travels as msg.obj to
						// the UPDATE case.
						checkVersionHandler.obtainMessage(CheckVersionHandler.UPDATE, params[1]).sendToTarget();
					}else {
						checkVersionHandler.sendEmptyMessage(CheckVersionHandler.NO_UPDATE);
					}
				}
				
			}
			
		};
		Response.ErrorListener mErrorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Any network or HTTP failure ends in the check_ver_fail toast.
				checkVersionHandler.sendEmptyMessage(CheckVersionHandler.CHECK_ERROR);
			}
			
		};
		// getParams and getHeaders return empty maps, so the request carries no extra parameters
		// or headers.
		StringRequest request = new StringRequest(
				Request.Method.GET, UPDATE_BASE_URL+VERSION_CHECK,
				myResponseListener, mErrorListener) {
			/**
			 * 请求的参数转递
			 */
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				return headers;

			}

		};
		if (queue == null) queue = Volley.newRequestQueue(getActivity());
        queue.add(request);
		return false;
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The queue exists only if a version check ran; stopping it halts Volley's dispatcher
		// threads.
		if (queue != null) queue.stop();
	}

	/**
	 * Called for any key in KreyosActivity's preferences. Every change rewrites the watch UI
	 * config, and keys containing "notification" also reset the service's notifications when the
	 * service exists.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (getActivity() != null) ((HomeActivity) getActivity()).writeWatchUIConfig();	// If return to setting fragment too quickly, activity may be null.
		
		if (key.contains("notification") && HomeActivity.getService() != null) {
			HomeActivity.getService().resetNotify();
		}
	}
	
	 /**
	  * Static so it keeps no implicit reference to the fragment; once the fragment is collected,
	  * messages are dropped.
	  */
	 private static class BTDataHandler extends Handler {
			private final WeakReference<SettingPreferenceFragment> mFragment;

			public BTDataHandler(SettingPreferenceFragment fragment) {
				mFragment = new WeakReference<SettingPreferenceFragment>(fragment);
			}

			@Override
			public void handleMessage(Message msg) {
				SettingPreferenceFragment fragment = mFragment.get();
				if (fragment != null) {
					fragment.handleBTData(msg);
				}
			}
		}
	 
	    /**
	     * Downloads params[0] + params[1] into the app's "install" directory and returns the file,
	     * or null when the name is rejected, the length never turns positive, or an exception
	     * occurs; onPostExecute then sends it to the watch.
	     */
	    private class FirmwareDownloader extends AsyncTask<String, Integer, File> {
			private File downloadedFile = null;
			private final WeakReference<SettingPreferenceFragment> mFragment;
			private boolean isCancelled = false;

			public FirmwareDownloader(SettingPreferenceFragment fragment) {
				mFragment = new WeakReference<SettingPreferenceFragment>(fragment);
			}

			@Override
			protected File doInBackground(String... params) {
				Log.i(TAG, "FirmwareDownloader doInBackgroupd");
				int length = 0;
				InputStream input = null;
				OutputStream output = null;
				downloadedFile = null;

				try {
					// params[1] must be a bare file name: if it differs from its own getName() or
					// is absent, nothing is fetched and downloadedFile stays null.
					if (params != null) {
						// The server's reply names a file of the firmware folder, and no other path.
						if (params.length > 1 && params[1].equals(new File(params[1]).getName())) {
							HttpClient client = new DefaultHttpClient();
							HttpGet get = new HttpGet(params[0] + params[1]);
							HttpResponse response = client.execute(get);
							HttpEntity entity = response.getEntity();
							// The content length is cast to int; an unknown length, reported as
							// -1, counts like zero and leads to a retry.
							length = (int) entity.getContentLength();

							// Retry if got zero length
							for (int i = 0; length <= 0 && i <= 3; i++) {
								// Retries while the length stays at or below zero, at most four
								// times (i from 0 to 3), consuming the previous entity before each
								// new request.
								entity.consumeContent();
								get = new HttpGet(params[0] + params[1]);
								response = client.execute(get);
								entity = response.getEntity();
								length = (int) entity.getContentLength();
							}

							// Only a positive length is saved; otherwise null is returned at once.
							if (length > 0) {
								// Reaches the fragment through its weak reference; if it was
								// collected or detached this throws, and the outer catch turns
								// that into a null result.
								File installDir = mFragment.get().getActivity().getDir("install", Context.MODE_WORLD_READABLE);

								downloadedFile = new File(installDir,params[1]);
								Log.d(TAG, "[doInBackground] save downloaded file to '" + downloadedFile + "'");
								input = entity.getContent();
								output = new FileOutputStream(downloadedFile);

								if (input == null) {
									Log.d(TAG, "[doInBackground] download content is null");
								} else {
									// Copies in 10 KB chunks, publishing bytes so far and the
									// total length after each read, and stops early once
									// isCancelled is set.
									byte data[] = new byte[10240];
									long total = 0;
									int count;

									while (!isCancelled && (count = input.read(data)) != -1) {
										total += count;
										// publishing the progress....
										publishProgress((int) total, length);
										output.write(data, 0, count);
									}

									output.flush();
									output.close();
									input.close();

									// A cancelled download is deleted and null is returned; a
									// complete one is made readable by all users.
									if (isCancelled) {
										Log.d(TAG, "[doInBackground] isCancelled is true, delete downloaded file '" + downloadedFile + "'");

										downloadedFile.delete();
										downloadedFile = null;
									} else {
										downloadedFile.setReadable(true, false);
									}
								}
							} else {
								return null;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				} finally {
					// Closing the streams again here releases them even when an exception
					// interrupted the copy.
					if (input != null) {
						try {
							input.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (output != null) {
						try {
							output.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				return downloadedFile;
			}

			/**
			 * Runs on the main thread with doInBackground's result. A null file makes the
			 * FileInputStream constructor throw, so every failed download ends in the
			 * firmware_failed toast while the fragment is added. The file goes to the watch as a
			 * "firmware" stream, and the input is closed in finally even if sending fails.
			 */
			@Override
			protected void onPostExecute(File downloadedFile) {
				Log.d(TAG, "onPostExecute downloaded file:" + downloadedFile);
				try {
					InputStream is = new FileInputStream(downloadedFile);
					try {
				    	//蓝芽命令处理
						BluetoothAgent mBluetoothAgent = BluetoothAgent.getInstance(getActivity(), null);
						Protocol mProtocol = new Protocol(mBluetoothAgent , getActivity());
						mProtocol.sendStream("firmware", is);
					} finally {
						is.close();
					}
					Log.d(TAG, "end Update");
					Toast.makeText(mFragment.get().getActivity(), getString(R.string.firmware_saved),Toast.LENGTH_LONG).show();
			
				} catch (Exception e) {
					e.printStackTrace();
					if (isAdded()) Toast.makeText(mFragment.get().getActivity(), getString(R.string.firmware_failed), Toast.LENGTH_LONG).show();
				}
			}

			/**
			 * Only logs progress in whole kilobytes, e.g. 15360 of 102400 bytes logs "15KB/100KB".
			 */
			@Override
			protected void onProgressUpdate(Integer... values) {
				Log.d(TAG, "in FirmwareDownloader onProgressUpdate");
				if (values != null && values.length > 1) {
					int downloadInKB = values[0].intValue() / 1024;
					int totalInKB = values[1].intValue() / 1024;

					Log.d(TAG, "download:" + downloadInKB + "KB/total:" + totalInKB + "KB");
				}

				super.onProgressUpdate(values);
			}

			/**
			 * Setting isCancelled stops the copy loop, then any file recorded so far is removed.
			 */
			@Override
			protected void onCancelled() {
				isCancelled = true;
				super.onCancelled();
				Log.e(TAG, "[onCancelled]");
				deleteDownloaded();
			}

			/**
			 * Deletes the file recorded by the last run if it still exists; a failure is only
			 * logged.
			 */
			public void deleteDownloaded() {
				if (downloadedFile != null && downloadedFile.exists()) {
					try {
						downloadedFile.delete();
					} catch (Exception e) {
						Log.d(TAG, "Fail to delete downloaded file. " + e.getMessage());
					}
				}
			}
		}
	    
	    /**
		 * UI线程，主要是验证版本
		 * 
		 */
		private class CheckVersionHandler extends Handler {

			/**
			 * Message codes posted by checkVersion's callbacks and handled below.
			 */
			public static final int UPDATE = 0;
			public static final int NO_UPDATE = 1;
			public static final int CHECK_ERROR = 2;
			private final WeakReference<SettingPreferenceFragment> mFragment;
			public CheckVersionHandler(SettingPreferenceFragment fragment) {
				mFragment = new WeakReference<SettingPreferenceFragment>(fragment);
			}
			
			@Override
			public void handleMessage(Message msg) {
				SettingPreferenceFragment fragment = mFragment.get();
				Log.d(TAG,"fragment: "+fragment);
				if (fragment != null) {
					switch (msg.what) {
		
					case UPDATE:
						
			    		Log.d(TAG, "handle UPDATE msg");
						FirmwareDownloader firmwareDownloader = new FirmwareDownloader(fragment);
						// Downloads from the same base URL as the config file, using the file name
						// from the reply's second line.
						firmwareDownloader.execute(UPDATE_BASE_URL,msg.obj.toString());
						
						Toast.makeText(fragment.getActivity(), getString(R.string.download_firmware),Toast.LENGTH_LONG).show();
						break;
		
					case NO_UPDATE:
						Log.d(TAG, "handle NO_UPDATE msg");
						Toast.makeText(fragment.getActivity(), getString(R.string.newest_ver), Toast.LENGTH_LONG).show();
						break;
						
					case CHECK_ERROR:
						Log.d(TAG, "handle CHECK_ERROR msg");
						Toast.makeText(fragment.getActivity(), getString(R.string.check_ver_fail), Toast.LENGTH_LONG).show();
						break;
					}
				}
			}
		}

}
