/*
 * Shows the watch's activity data as a list of periods plus step and calorie totals. onCreate sets
 * up a Handler and a BTDataHandler, onCreateView binds that handler to BluetoothAgent, and each
 * onResume posts a request for activity data. When the watch replies, BTDataHandler forwards the
 * message to handleBTData. That method groups the rows into periods, refreshes the list and
 * totals, and stores both in WatchwareApplication, so the next initView can show them before new
 * data arrives.
 */
package com.solmefen.watchware.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solmefen.watchware.R;
import com.solmefen.watchware.WatchwareApplication;
import com.solmefen.watchware.adapter.SportsStatusItemAdapter;
import com.solmefen.watchware.bluetooth.BluetoothAgent;
import com.solmefen.watchware.bluetooth.Protocol;
import com.solmefen.watchware.objectdata.ActivityDataDoc;
import com.solmefen.watchware.objectdata.ActivityDataRow;
import com.solmefen.watchware.ui.activity.HomeActivity;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyActivityFragment extends Fragment {
	private static final String TAG = MyActivityFragment.class.getSimpleName();
    private BTDataHandler btMsgHandler = null;
	private ListView statusList;

	private Handler handler;
	private WatchwareApplication watchwareApp;

	private TextView totalSteps;
	private TextView totalCalories;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
        btMsgHandler = new BTDataHandler(this);
		watchwareApp = (WatchwareApplication) getActivity()
				.getApplicationContext();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_stats, null);
		initView(v);
		setEvent(v);
		BluetoothAgent.getInstance(getActivity(), btMsgHandler).bindMessageHandler(btMsgHandler);
		return v;
	}

	private void setEvent(View v) {

	}

	/**
	 * Until the first reply arrives, the list and totals come from the values last saved in
	 * WatchwareApplication.
	 */
	private void initView(View v) {
		statusList = (ListView) v.findViewById(R.id.list_status);
		if (watchwareApp != null && watchwareApp.getLastData() != null) {
			statusList.setAdapter(new SportsStatusItemAdapter(LayoutInflater
					.from(getActivity()), watchwareApp.getLastData()));
		}

		totalSteps = (TextView) v.findViewById(R.id.text_totalSteps);
		totalCalories = (TextView) v.findViewById(R.id.text_totalCalories);

		setTotalData(watchwareApp.getLastTotalSteps(),
				watchwareApp.getLastTotalCalories());
	}

	@Override
	public void onResume() {
		super.onResume();
		readData();
	}

	public void readData()
	{

        // The request is posted rather than run at once, so it runs later on the thread of the
        // Handler made in onCreate. Any NullPointerException it raises is printed and dropped.
        handler.post(new Runnable(){

            @Override
            public void run() {
            	try {
	            	Protocol p = new Protocol(BluetoothAgent.getInstance(getActivity(), btMsgHandler), MyActivityFragment.this.getActivity());
					p.getActivityData();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
            }
        });
	}


    private void handleBTData(Message msg) {
    	// Messages that arrive after the fragment is detached are ignored, since the cases below
    	// need the activity.
    	if(getActivity()!=null)
    	{
    	    Log.d(TAG, "Watch message:" + msg.what);
            switch (msg.what) {
            case 11: // firmware version
                Log.e("MSG_FIRMWARE_VERSION",":"+ msg.obj);
                break;
            case 20: // bluetooth status
                Log.e("MSG_BLUETOOTH_STATUS",":"+ msg.obj.toString());
                break;
            case 1: // activity file received
                ActivityDataDoc dataDoc = (ActivityDataDoc) msg.obj;
                Log.d("MSG_FILE_RECEIVED",":"+dataDoc);

				int steps = 0;
				double distance = 0;
				double calories = 0;
				double heartRate = 0;

				JSONArray jArray = new JSONArray();

				// These running totals only feed the log lines. SparseArray.get without a default
				// returns null for a missing key, and adding null throws NullPointerException,
				// which resets that total to 0: step values 100, missing, 50 end with steps at 50.
				for(final ActivityDataRow row : dataDoc.data)
				{
					int prevSteps = steps;
					try
					{
				    	steps = (int)(prevSteps + row.data.get(1));
					}
					catch(Exception e)
					{
						steps=0;
					}
					try
					{
						distance = distance + row.data.get(2);
					}
					catch(Exception e)
					{
						   distance=0.0;
					}

					try
					{
						heartRate = heartRate + row.data.get(5);
					}
					catch(Exception e)
					{
						heartRate=0.0;
					}

					try
					{
						calories = calories + row.data.get(3);
					}
					catch(Exception e)
					{
						   calories=0.0;
					}

				}

				Log.v("steps", String.format("steps is %d",steps));
				Log.v("Distance", String.format("distance is %f",distance));
				Log.v("Heart Rate", String.format("Heart Rate is %f",heartRate));
				Log.v("calories", String.format("calories is %f",calories));


				ArrayList<ActivityDataRow> aggregatedData = new ArrayList<ActivityDataRow>();
				int periodStartHour=0;
				// Starts at -1, so the first row opens a new period as long as no row has mode -1.
				int periodMode=-1;
				double periodSteps=0;
				double periodDistance=0;
				double periodCalories=0;
				double periodHR=0;
				double periodCadence=0;
				double totalCaloriesD1=0;
				double totalStepsD1=0;
				int actTime = 0;

				ActivityDataRow lastRowData = null;
				ActivityDataRow activity = null;
				for(final ActivityDataRow row : dataDoc.data)
				{
					// Minutes since the previous row, from hour and minute only, and 0 for the
					// first row. Example: 10:55 then 11:03 gives 60*1 + (3-55) = 8.
					double disMin = 0;
					if(lastRowData!=null){
						double disHour = row.hour-lastRowData.hour;
						double disM = row.minute-lastRowData.minute;
						disMin = 60*disHour + disM;
						System.out.println("DisMin:"+disMin);
					}
					// Same mode with a gap of at most 10 minutes continues the current period
					if (periodMode == row.mode && !(disMin>10))
					{
						// The gap is added to the period's active time, so rows at 10:00, 10:05
						// and 10:09 in one mode give 9 minutes, while a single-row period gets 0.
						actTime+=disMin;
						periodSteps+=row.data.get(1,0.0);
						periodDistance+=row.data.get(2,0.0);
						periodCalories+=row.data.get(3,0.0);
						periodHR+=row.data.get(5,0.0);
						periodCadence+=row.data.get(4,0.0);
					}
					else
					{
						// Closes the previous period by writing its time and sums. The list
						// already holds this same object, so it sees these values.
						if(activity!=null)
						{
							activity.totalMin=actTime;
							System.out.println("setTotalTime:"+actTime);
							activity.data=new SparseArray<Double>();
							activity.data.append(1, periodSteps);
							activity.data.append(2, periodDistance);
							activity.data.append(3, periodCalories);
							activity.data.append(5, periodHR);
							activity.data.append(4, periodCadence);
						}
					      periodHR=0;
						periodSteps=0;
					    periodDistance=0;
					    periodCalories=0;
					    periodCadence=0;
					    actTime=0;

						// The new period starts from this row's values, not from zero.
						periodSteps+=row.data.get(1,0.0);
					    periodDistance+=row.data.get(2,0.0);
					    periodCalories+=row.data.get(3,0.0);
					    periodHR+=row.data.get(5,0.0);
					    periodCadence+=row.data.get(4,0.0);

						periodStartHour=row.hour;
						int periodStartMin=row.minute;
						periodMode=row.mode;
						activity = new ActivityDataRow();
						activity.hour = periodStartHour;
						activity.minute = periodStartMin;
						activity.mode = periodMode;
						// Mode 32 periods are tracked and closed but left out of the list; their
						// rows still count in the day totals.
						if(periodMode!=32)
						  aggregatedData.add(activity);
					}
				    // Day totals cover every row of any mode, and use get with a 0.0 default so
				    // missing keys add nothing.
				    totalCaloriesD1+=row.data.get(3,0.0);
				    totalStepsD1+=row.data.get(1,0.0);
				    periodMode=row.mode;

					try {

						JSONObject jObject = new JSONObject();
						jObject.put("Steps", row.data.get(1,0.0));
						jObject.put("Distance", row.data.get(2,0.0));
						jObject.put("Calories", row.data.get(3,0.0));

						jArray.put(jObject);

					} catch (JSONException e) {
						e.printStackTrace();
					}


					lastRowData = row;

					Log.v("periodHR", Double.toString(periodHR));
					Log.v("periodStartHour", Integer.toString(periodStartHour));
					Log.v("periodMode", Integer.toString(periodMode));
					Log.v("periodSteps", Double.toString(periodSteps));
					Log.v("periodDistance", Double.toString(periodDistance));


				}
				// A period is only closed when the next one starts, so the last period is closed
				// here after the loop.
				if(activity!=null)
				{
					activity.totalMin=actTime;
					System.out.println("setTotalTime:"+actTime);
					activity.data=new SparseArray<Double>();
					activity.data.append(1, periodSteps);
					activity.data.append(2, periodDistance);
					activity.data.append(3, periodCalories);
					activity.data.append(5, periodHR);
					activity.data.append(4, periodCadence);
				}
				// An empty result, as with no rows or only mode 32 rows, keeps the previously
				// saved list instead of clearing it.
				if(aggregatedData.size()>0)
				{
					statusList.setAdapter(new SportsStatusItemAdapter(LayoutInflater.from(getActivity()), aggregatedData));
					watchwareApp.saveLastData(aggregatedData);
				}
				else
				{
					statusList.setAdapter(new SportsStatusItemAdapter(LayoutInflater.from(getActivity()), watchwareApp.getLastData()));
				}
				Log.e("InsertUser", "{Data:"+jArray.toString()+"}");

				setTotalData(totalStepsD1,totalCaloriesD1);


                break;
            // The host activity must be HomeActivity; any other host throws ClassCastException.
            case 8: // real-time sport acknowledged
                ((HomeActivity)getActivity()).goSportsActivity();
                break;
            default:
                break;
            }
        }
    }


	/**
	 * Static and holding only a WeakReference, so queued messages do not keep the fragment alive;
	 * messages after it is collected are dropped.
	 */
	private static class BTDataHandler extends Handler {
	        private final WeakReference<MyActivityFragment> mFragment;

	        public BTDataHandler(MyActivityFragment fragment) {
	            mFragment = new WeakReference<MyActivityFragment>(fragment);
	        }
	        @Override
			public void handleMessage(Message msg) {
	        	MyActivityFragment fragment = mFragment.get();
	            if (fragment != null) {
	                fragment.handleBTData(msg);
	            }
	        }
	    }

	/**
	 * Saves the totals to the application before showing them. The "##" format rounds to a whole
	 * number, and calories are divided by 1000 first, so 12345 shows as "12".
	 */
	public void setTotalData(double totalStepsD1, double totalCaloriesD1) {
        watchwareApp.saveLastTotalData(totalStepsD1, totalCaloriesD1);
        DecimalFormat f=new DecimalFormat("##");

		totalSteps.setText(""+f.format(totalStepsD1));
		totalCalories.setText(""+f.format(totalCaloriesD1/1000.0));
	}




}
