/*
 * Shows a live workout screen for a connected watch: a running hh:mm:ss timer and three chosen
 * data fields. Bluetooth messages arrive through BTDataHandler into handleBTData, where a data row
 * seeds the second counter, starts TimeSyncThread and refreshes the three values. The thread posts
 * a tick each second through TimeSyncHandler to handleTimeSync, which advances and draws the timer
 * and keeps asking for the sports grid until one arrives. The shared flags syncTime and
 * lastActivitySyncTime gate those ticks, and the reset messages clear them. The four-entry
 * sports_grids_data array, kept in the application object, picks which labels, icons and values
 * are shown.
 */
package com.solmefen.watchware.ui.fragment;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmefen.watchware.R;
import com.solmefen.watchware.WatchwareApplication;
import com.solmefen.watchware.bluetooth.BluetoothAgent;
import com.solmefen.watchware.bluetooth.Protocol;
import com.solmefen.watchware.objectdata.SportsDataRow;
import com.solmefen.watchware.ui.activity.HomeActivity;

import java.lang.ref.WeakReference;
import java.util.Date;

public class SportsWatchWorkoutFragment extends Fragment {

    private final String               TAG            = SportsWatchWorkoutFragment.class.getSimpleName();

    /**
     * Both handlers are created in onCreate on the main thread, so their messages, and the view
     * updates in handleBTData and handleTimeSync, run on that thread.
     */
    private BTDataHandler              btMsgHandler   = null;
    private SportsDataRow              sportsDataRow  = null;
    /**
     * Only read in the shown code; while false, every data row copies the watch's elapsed seconds
     * into secondCounter and tries to start the thread.
     */
    private boolean                    fStartTimer    = false;

    private TimeSyncThread             workThread     = null;
    private TimeSyncHandler            msgHandler     = null;

    private WatchwareApplication       watchwareApp;
    public static final int            MSG_TIME_SYNC  = 1;
    /**
     * Seconds shown by the timer, kept in 0..86399 by handleTimeSync and set back to 0 by the
     * reset messages.
     */
    private Integer                    secondCounter  = 0;
    /**
     * Set by a data row and cleared by the reset messages; while false the thread posts nothing
     * and handleTimeSync ignores ticks.
     */
    private boolean                    syncTime       = false;
    /**
     * Null until a grid buffer message arrives; while null, the timer keeps requesting the grid.
     */
    private byte[]                     sportsGridBuf  = null;

    /**
     * Entry 0 is only logged; entries 1 to 3 are 1-based positions into typeList, unitList and
     * iconList and are also the keys used to read the three values from a data row, so the array
     * needs at least four entries.
     */
    public int[]                       sports_grids_data;

    /**
     * Time the last data row arrived; the thread stops ticking once it is 15 seconds or more in
     * the past.
     */
    private Date                       lastActivitySyncTime = null;

    private TextView                   textTimer;
    private TextView                   textData1;

    private TextView                   textData2;

    private TextView                   textData3;

    private TextView                   textStart;

    /**
     * Label view IDs for the three data slots, in slot order, filled in onCreate and read by
     * initView.
     */
    private int[]                      textWorkoutTypeID = new int[3];

    private int[]                      textWorkoutUnitID = new int[3];

    private String[]                   typeList;
    private String[]                   unitList;
    private TypedArray                 iconList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.btMsgHandler = new BTDataHandler(SportsWatchWorkoutFragment.this);

        this.msgHandler = new TimeSyncHandler(SportsWatchWorkoutFragment.this);

        // A Thread can be started only once: onStop puts a new one in place of the one it ends,
        // and the next data row starts it.
        this.workThread = new TimeSyncThread(MSG_TIME_SYNC, msgHandler);

        typeList = getResources().getStringArray(R.array.sprots_grid_option);
        unitList = getResources().getStringArray(R.array.sprots_grid_option_unit);
        iconList = getResources().obtainTypedArray(R.array.sports_grid_icon_2);
        // The grid choice lives in the application object so it outlasts this fragment;
        // changeSportsGridType writes it back there.
        watchwareApp = (WatchwareApplication) getActivity().getApplicationContext();
        sports_grids_data = watchwareApp.getSportsGridData();


        textWorkoutTypeID[0] = R.id.textWorkoutType1;
        textWorkoutTypeID[1] = R.id.textWorkoutType2;
        textWorkoutTypeID[2] = R.id.textWorkoutType3;

        textWorkoutUnitID[0] = R.id.textWorkoutUnit1;
        textWorkoutUnitID[1] = R.id.textWorkoutUnit2;
        textWorkoutUnitID[2] = R.id.textWorkoutUnit3;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so no container layout params are applied and the host
        // attaches the returned view.
        View v = inflater.inflate(R.layout.fragment_sports_watch_workout, null);

        initView(v);
        setEvent(v);

        // Registers btMsgHandler with the agent each time the view is built, so watch messages
        // reach handleBTData; handleTimeSync registers it again when it asks for the grid.
        BluetoothAgent.getInstance(getActivity(), btMsgHandler).bindMessageHandler(btMsgHandler);

        return v;
    }

    private void setEvent(View v) {

    }

    /**
     * Stores the new choice in the application object, then relabels the current view; getView()
     * is null before onCreateView and after the view is destroyed, and initView then has no view
     * to search, so call this only while the view exists.
     */
    public void changeSportsGridType(int[] newType) {
        watchwareApp.setSportsGridData(newType);
        sports_grids_data = newType;

        initView(getView());
    }

    /**
     * Caches the value views, then labels each of the three slots from the grid choice.
     */
    private void initView(View v) {
        textTimer = (TextView) v.findViewById(R.id.textWorkoutTime);

        textData1 = (TextView) v.findViewById(R.id.textData1);
        textData2 = (TextView) v.findViewById(R.id.textData2);
        textData3 = (TextView) v.findViewById(R.id.textData3);

        textStart = (TextView) v.findViewById(R.id.text_start);

        for (int i = 0; i < textWorkoutTypeID.length; i++) {
            if (typeList != null) {

                TextView textView = (TextView) v.findViewById(textWorkoutTypeID[i]);
                // A stored value of n selects item n-1, so a slot value of 1 picks the first type,
                // unit and icon; a value of 0 or above the array length throws
                // ArrayIndexOutOfBoundsException.
                textView.setText(typeList[sports_grids_data[i+1]-1]);
                textView.setCompoundDrawablesWithIntrinsicBounds(iconList.getResourceId(
                        sports_grids_data[i+1]-1, 0), 0, 0, 0);
            }
            if (unitList != null) {
                TextView textView = (TextView) v.findViewById(textWorkoutUnitID[i]);
                textView.setText(unitList[sports_grids_data[i + 1] - 1]);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs once per tick from TimeSyncThread. Example: secondCounter 3724 becomes 3725, giving h =
     * 1, temp = 125, m = 2, s = 5 and the text "01:02:05".
     */
    public void handleTimeSync(Message msg) {
        if (syncTime) {
            secondCounter++;

            // Wraps after a day: a counter of 86399 ticks to 86400, drops to 0 and shows
            // "00:00:00".
            if (secondCounter >= 86400) {
                secondCounter -= 86400;
            }

            int temp, h, m, s;

            h = secondCounter / 3600;

            temp = secondCounter % 3600;

            m = temp / 60;

            temp %= 60;

            s = temp;

            Log.v("SportsData", String.format("Time:%d", temp));

            textTimer.setText(String.format("%1$02d:%2$02d:%3$02d", h, m, s));

            Protocol p = new Protocol(BluetoothAgent.getInstance(getActivity(), btMsgHandler), getActivity());

            // If empty, get new one
            if ((sportsGridBuf == null)) {
                // Asks once every five ticks, when the counter reads 1, 6, 11 and so on; the
                // handler is bound again first so the reply comes back to handleBTData as the grid
                // buffer message.
                if ((secondCounter % 5) == 1) {
                    BluetoothAgent.getInstance(getActivity(), btMsgHandler).bindMessageHandler(btMsgHandler);
                    p.getSportsGrid();
                }
            }
        }
    }

    /**
     * Dispatches on the message code: 5 carries a data row, 6 a grid byte buffer, 7 and 8 reset
     * the timer state, and 8 also logs its payload. Other codes are only logged.
     */
    public void handleBTData(Message msg) {
        Log.v(TAG, "Watch message:" + msg.what);

        switch (msg.what) {
            case 5:
                sportsDataRow = (SportsDataRow) msg.obj;

                if (sportsDataRow != null) {

                    if (fStartTimer == false) {
                        // The watch's elapsed seconds become the timer's start; the thread is
                        // started only while still in state NEW, since a started Thread cannot
                        // start again.
                        secondCounter = sportsDataRow.seconds_elapse;
                        syncTime = true;

                        if (workThread.getState() == Thread.State.NEW) {
                            workThread.start();
                        }
                    }

                    // Refreshing this keeps the thread ticking for another 15 seconds.
                    lastActivitySyncTime = new Date();

                    Log.d(TAG, "sportsDataRow.seconds_elapse: " + sportsDataRow.seconds_elapse);

                    Log.d(TAG, "Index: " + sports_grids_data[0] + " Value: " + String.valueOf(sportsDataRow.data.get(sports_grids_data[0])));
                    Log.d(TAG, "Index: " + sports_grids_data[1] + " Value: " + String.valueOf(sportsDataRow.data.get(sports_grids_data[1])));
                    Log.d(TAG, "Index: " + sports_grids_data[2] + " Value: " + String.valueOf(sportsDataRow.data.get(sports_grids_data[2])));
                    Log.d(TAG, "Index: " + sports_grids_data[3] + " Value: " + String.valueOf(sportsDataRow.data.get(sports_grids_data[3])));

                    // A red start label marks an active session; code 7 turns it white again.
                    textStart.setTextColor(Color.RED);

                    try {
                        // The dialog is hidden and the values drawn through runOnUiThread; an
                        // exception thrown out of this call is printed and the row is not shown.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((HomeActivity)getActivity()).hideProgressDialog();
                                displaySportsData(sportsDataRow);
                            }
                        });
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 6:
                sportsGridBuf = (byte[]) msg.obj;

                // Once this field is non-null, handleTimeSync stops requesting the grid.
                for (int i=0; i < sportsGridBuf.length; i++) {
                    Log.v("SportsData", String.format("GRID[%d]:%d", i, sportsGridBuf[i]));
                }
                break;

            case 7:
                sportsDataRow = null;
                // Clearing syncTime and lastActivitySyncTime stops both the thread's ticks and the
                // timer updates until the next data row seeds them again.
                secondCounter = 0;
                syncTime = false;
                lastActivitySyncTime = null;
                textStart.setTextColor(Color.WHITE);
                break;

            case 8:
                sportsDataRow = null;
                secondCounter = 0;
                syncTime = false;
                lastActivitySyncTime = null;

                Log.d("Log", msg.obj.toString());
                break;
        }
    }

    /**
     * Each value is looked up with the slot's grid entry as key and printed with String.valueOf.
     */
    public void displaySportsData(SportsDataRow p_datarow) {
        textData1.setText("" + String.valueOf(p_datarow.data.get(sports_grids_data[1])));
        textData2.setText("" + String.valueOf(p_datarow.data.get(sports_grids_data[2])));
        textData3.setText("" + String.valueOf(p_datarow.data.get(sports_grids_data[3])));
    }

    /**
     * Splits a seconds count with % 60 and division, padding each field below 10 with a leading
     * zero; 65 gives 5 seconds, 1 minute, 0 hours and "00:01:05".
     */
    private CharSequence getTimerString(int datasecond) {
        int dataMinute;
        int dataHour;
        int dataSecond;
        dataSecond = datasecond % 60;
        dataMinute = (datasecond - dataSecond) / 60;
        dataHour = dataMinute / 60;
        String data = "";

        if (dataHour < 10) {
            data = "0" + dataHour + ":";
        } else {
            data = dataHour + ":";
        }
        if (dataMinute < 10) {
            data += "0" + dataMinute + ":";
        } else {
            data += dataMinute + ":";
        }
        if (dataSecond < 10) {
            data += "0" + dataSecond;
        } else {
            data += dataSecond;
        }
        return data;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (iconList != null) {
            iconList.recycle();
        }
        // A thread that a data row started after onStop ends here.
        workThread.interrupt();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");

        // Ends the timer thread. It cannot be restarted, so a new one waits for the next data row.
        workThread.interrupt();
        workThread = new TimeSyncThread(MSG_TIME_SYNC, msgHandler);
    }

    /**
     * Static, holding the fragment only through a WeakReference, so queued messages do not keep a
     * destroyed fragment alive; once it is collected, messages are dropped.
     */
    private static class BTDataHandler extends Handler {
        private final WeakReference<SportsWatchWorkoutFragment> mFragment;

        public BTDataHandler(SportsWatchWorkoutFragment fragment) {
            mFragment = new WeakReference<SportsWatchWorkoutFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            SportsWatchWorkoutFragment fragment = mFragment.get();
            if (fragment != null) {
                fragment.handleBTData(msg);
            }
        }
    };

    /**
     * Same weak-reference pattern as BTDataHandler, carrying the thread's ticks to handleTimeSync.
     */
    private static class TimeSyncHandler extends Handler {
        private final WeakReference<SportsWatchWorkoutFragment> mFragment;

        public TimeSyncHandler(SportsWatchWorkoutFragment fragment) {
            mFragment = new WeakReference<SportsWatchWorkoutFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            SportsWatchWorkoutFragment fragment = mFragment.get();
            if (fragment != null) {
                fragment.handleTimeSync(msg);
            }
        }
    };

    /**
     * Inner rather than static so it can read the fragment's syncTime and lastActivitySyncTime
     * directly; it posts msgType messages to msgHandler.
     */
    private class TimeSyncThread extends Thread {
        private int             msgType = 0;
        private TimeSyncHandler msgHandler;

        public TimeSyncThread(int type, TimeSyncHandler h) {
            msgType    = type;
            msgHandler = h;
        }

        @Override
        public void run() {
            while (true) {
                Date now = new Date();
                // Copied once so the null check and getTime use the same Date even if the main
                // thread clears the field between them.
                Date lastSync = lastActivitySyncTime;

                try {
                    // A row sets the time just after starting this thread, and a stop clears it.
                    if (syncTime && lastSync != null) {
                        // Ticks only while the last row is under 15000 ms old: a row received at
                        // time t gives ticks until t + 14.999 s, then none until the next row.
                        if (now.getTime() - lastSync.getTime() < 15000) {
                            msgHandler.obtainMessage(msgType, null).sendToTarget();
                        }
                    }

                    try {
                        // Interrupting during the sleep returns from run, which is how onStop and
                        // onDestroy end the thread.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }catch (NullPointerException e) {
                    while(true) {
                        msgHandler.obtainMessage(msgType, null).sendToTarget();
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e2) {
                            return;
                        }
                    }
                }
            }
        }
    }
}
