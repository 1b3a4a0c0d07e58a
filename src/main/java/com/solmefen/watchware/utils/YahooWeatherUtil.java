/*
 * Sends text queries as HTTP GET requests to the fixed endpoint in YQL_URL through one shared
 * Volley queue and reports answers to the caller's Handler. getWoeid extracts an ID from the JSON
 * reply and sends what 0 with it, or what 2 if none is found; getWeather passes the raw reply on
 * as what 1 one second later. Network errors are only logged, so the handler then receives
 * nothing. Both calls return at once and the handler messages arrive later on that handler's
 * thread.
 */
package com.solmefen.watchware.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class YahooWeatherUtil {
    private static final String YQL_URL = "https://query.yahooapis.com/v1/public/yql?format=json&diagnostics=true";
    private static YahooWeatherUtil instance;
    private RequestQueue mRequestQueue;
    private static final String TAG = YahooWeatherUtil.class.getSimpleName();

    private YahooWeatherUtil() {
    }

    /**
     * Creates the single instance on first call and returns that same one from then on.
     */
    public static YahooWeatherUtil getInstance() {
        if (instance == null)
            instance = new YahooWeatherUtil();
        return instance;
    }

    /**
     * One started request queue serves every look-up.
     */
    private RequestQueue requestQueue(Context context) {
        // The queue is built from the application context, so it does not hold on to the Activity
        // passed by the first caller.
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return mRequestQueue;
    }

    /**
     * Reads query.results.Result.woeid; for example
     * {"query":{"results":{"Result":{"woeid":"123"}}}} gives "123". Any missing level, a
     * non-object value or non-JSON text throws JSONException, which is printed and leaves the
     * empty string that getWoeid treats as not found.
     */
    private String handleWoeidResult(String result) {
        String woeid = "";
        try {
            System.out.println("woeid result:" + result);
            JSONObject jObject = new JSONObject(result);
            woeid = jObject.getJSONObject("query").getJSONObject("results")
                    .getJSONObject("Result").getString("woeid");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return woeid;
    }

    /**
     * location becomes the whole q parameter, so it must be a complete query text.
     */
    public void getWoeid(Context context, String location, final Handler handler) {

        Response.Listener<String> myResponseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                String woeid = handleWoeidResult(result);
                // what 0 carries the woeid string in obj; what 2 carries nothing.
                if (!woeid.isEmpty()) {
                    handler.obtainMessage(0,
                            woeid).sendToTarget();
                } else {
                    handler.obtainMessage(2).sendToTarget();
                }
            }
        };

        Response.ErrorListener mErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The handler gets no message on a network or HTTP error.
                Log.d(TAG, error.toString());
            }
        };

        String requestString = null;

        try {
            // URL-encodes with UTF-8, a charset every Java platform must support, so the catch
            // below is not reached in practice; spaces become "+".
            requestString = YQL_URL + "&q=" + URLEncoder.encode(location, "utf-8");

            StringRequest jsonRequest = new StringRequest(Request.Method.GET,
                    requestString, myResponseListener, mErrorListener) {
                // The empty overrides add no body parameters or headers to the request.
                @Override
                protected Map<String, String> getParams()
                        throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();

                    return params;
                }

                @Override
                public Map<String, String> getHeaders()
                        throws AuthFailureError {
                    HashMap<String, String> header = new HashMap<String, String>();

                    return header;
                }
            };

            requestQueue(context).add(jsonRequest);


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void getWeather(Context context, String whereYouWant, final Handler handler) {
        Response.Listener<String> myResponseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                // The raw JSON text goes unparsed as obj of what 1, posted 1000 ms after the reply
                // arrives.
                handler.sendMessageDelayed(handler.obtainMessage(1,
                        result), 1000);
            }
        };

        Response.ErrorListener mErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, error.toString());
            }
        };

        String requestString = null;

        try {
            // whereYouWant is encoded the same way and sent as the complete query.
            requestString = YQL_URL + "&q=" + URLEncoder.encode(whereYouWant, "utf-8");

            StringRequest jsonRequest = new StringRequest(Request.Method.GET,
                    requestString, myResponseListener, mErrorListener) {
                @Override
                protected Map<String, String> getParams()
                        throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();

                    return params;
                }

                @Override
                public Map<String, String> getHeaders()
                        throws AuthFailureError {
                    HashMap<String, String> header = new HashMap<String, String>();

                    return header;
                }
            };

            requestQueue(context).add(jsonRequest);


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
