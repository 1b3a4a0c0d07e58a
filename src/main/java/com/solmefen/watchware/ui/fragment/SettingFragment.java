/*
 * Checks for newer watch firmware and sends it to the watch. A click reads the stored firmware
 * version through KreyosActivity.getPrefs, so initPrefs must already have run. checkVersion then
 * fetches a two-line config file with Volley and compares versions, and the result goes to
 * CheckVersionHandler, which shows a toast or calls updateFirmware. updateFirmware downloads the
 * named file on a background thread and streams it to the watch through Protocol.sendStream, while
 * BTDataHandler separately receives watch messages once onCreateView has bound it.
 */
package com.solmefen.watchware.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class SettingFragment extends Fragment implements View.OnClickListener {
	private static final String VERSION_CHECK = "w004.cfg";
	private static final String UPDATE_BASE_URL="https://firmware.example/w004/";

	private Button btnUpdate;

    private BTDataHandler btMsgHandler = null;
    private CheckVersionHandler checkVersionHandler = null;
    /**
     * Created on the first check and reused for later ones; onDestroy stops it.
     */
    private RequestQueue queue = null;

    private static class BTDataHandler extends Handler {
        private final WeakReference<SettingFragment> mFragment;

        public BTDataHandler(SettingFragment fragment) {
            mFragment = new WeakReference<SettingFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
			SettingFragment fragment = mFragment.get();
            if (fragment != null) {
                fragment.handleBTData(msg);
            }
        }
    }

    /**
     * Message codes in what: UPDATE carries the firmware file name in obj, while NO_UPDATE and
     * CHECK_ERROR carry nothing and only show a toast.
     */
    private static class CheckVersionHandler extends Handler {
        private final WeakReference<SettingFragment> mFragment;
        public static final int UPDATE = 0;
        public static final int NO_UPDATE = 1;
        public static final int CHECK_ERROR = 2;

        public CheckVersionHandler(SettingFragment fragment) {
            mFragment = new WeakReference<SettingFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            SettingFragment fragment = mFragment.get();
            if (fragment != null) {
                switch(msg.what){

                    case UPDATE:
                        fragment.updateFirmware(msg.obj.toString());
                        break;
                    case NO_UPDATE:
                        Toast.makeText(fragment.getActivity(), "Already has the newest version!!!",Toast.LENGTH_LONG).show();
                        break;
                    case CHECK_ERROR:
                        Toast.makeText(fragment.getActivity(), "Check Error!!! Try Later!!",Toast.LENGTH_LONG).show();
                        break;

                }
            }
        }
    }

	private void handleBTData(Message msg)
	{
		switch (msg.what) {
		case 11: // firmware version
            Log.e("MSG_FIRMWARE_VERSION",":"+msg.obj);
            break;
        case 8: // real-time sport acknowledged
            // Guarded because the message may arrive after the fragment is detached; the host must
            // be HomeActivity.
            if (getActivity() != null) ((HomeActivity)getActivity()).goSportsActivity();
            break;
		default:
		    break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        btMsgHandler = new BTDataHandler(this);
		checkVersionHandler = new CheckVersionHandler(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_setting, null);
		initView(v);
		setEvent(v);
		BluetoothAgent.getInstance(getActivity(), btMsgHandler).bindMessageHandler(btMsgHandler);
		return v;
	}

	private void setEvent(View v) {
		btnUpdate.setOnClickListener(this);

	}

	private void initView(View v) {
		btnUpdate = (Button) v.findViewById(R.id.btnUpdate);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (queue != null) queue.stop();
	}

	@Override
	public void onClick(View v) {
		System.out.println("version:"+KreyosActivity.getPrefs().getString(KreyosPrefKeys.FIRMWARE_VERSION, "0.0.0.0"));
		checkVersion(KreyosActivity.getPrefs().getString(KreyosPrefKeys.FIRMWARE_VERSION, "0.0.0.0"));
	}

	/**
	 * Always returns false at once; the real outcome arrives later through checkVersionHandler.
	 */
	private boolean checkVersion(final String currentVersion) {


		Response.Listener<String> myResponseListener = new Response.Listener<String>() {

		    @Override
		    public void onResponse(String result) {
		        // First line: newest version, second line: firmware file name
		        String [] params = result.split("\n");
		        // A reply with anything other than two lines sends no message, so no toast
		        // appears. A trailing newline is fine, because split drops trailing empty strings.
		        if(params.length==2)
                {
                    System.out.println("versionNew:"+params[0]);
                    System.out.println("currentVersion:"+currentVersion);
                    boolean fUpdate=false;
                    String[] versionNew = params[0].split("\\.");
                    String[] versionCurrent = currentVersion.split("\\.");
                    for(int i=0;i<versionNew.length;i++)
                    {
                        if(i<versionCurrent.length&&versionNew[i]!=null&&versionCurrent[i]!=null)
                        {
                            if(Integer.parseInt(versionNew[i].trim())>Integer.parseInt(versionCurrent[i].trim()))
                            {
                                fUpdate = true;
                            }
                            else if(Integer.parseInt(versionNew[i].trim())<Integer.parseInt(versionCurrent[i].trim()))
                            {
                                break;
                            }
                        }
                    }

                    if(fUpdate)
                    {
                        // The second line of the reply is passed on as the file name for
                        // updateFirmware.
                        checkVersionHandler.obtainMessage(CheckVersionHandler.UPDATE, params[1]).sendToTarget();
                    }
                    else
                    {
                        checkVersionHandler.sendEmptyMessage(CheckVersionHandler.NO_UPDATE);
                    }
                }
		    }
		};

		Response.ErrorListener mErrorListener = new Response.ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError error) {
                checkVersionHandler.sendEmptyMessage(CheckVersionHandler.CHECK_ERROR);
		    }
		};

		StringRequest request = new StringRequest(Request.Method.GET, UPDATE_BASE_URL+VERSION_CHECK, myResponseListener, mErrorListener){

		    // Both overrides return empty maps, so the GET adds no parameters or headers of its
		    // own.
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

	private void updateFirmware(final String fileName) {
		AsyncTask<Void, Void, InputStream> t = new AsyncTask<Void, Void, InputStream>() {
			@Override
			protected InputStream doInBackground(Void... params) {
				try {
					// File.getName keeps only the last path segment, so "fw.bin" passes while
					// "a/fw.bin" or "../fw.bin" fails. The IOException is caught below, and
					// nothing is sent.
					System.out.println("start Update");
					// The server's reply names a file of the firmware folder, and no other path.
					if (!fileName.equals(new File(fileName).getName())) throw new IOException("not a firmware file: " + fileName);
				     URL aURL = new URL(UPDATE_BASE_URL+fileName);

				     URLConnection conn = aURL.openConnection();
				     conn.setUseCaches(true);
				     conn.connect();
				     InputStream is = conn.getInputStream();
				    // The stream is closed in finally as soon as sendStream returns or throws.
				    try {
				        // Runs off the main thread and calls getActivity there; BluetoothAgent
				        // gets no message handler.
				        Protocol p = new Protocol(BluetoothAgent.getInstance(getActivity(), null), getActivity());
				        p.sendStream("firmware", is);
				    } finally {
				        is.close();
				    }
				    System.out.println("end Update");

				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(InputStream is) {
			}
		};

		t.execute();
	}


}
