/*
 * Checks a map access token in the background: first it resolves the tile host by DNS, then it
 * fetches the map's metadata JSON and keeps its maxzoom. It runs as a retained fragment with no UI
 * that owns an AsyncTask, and it reports progress and the result code to the attached
 * SiteListActivity on the UI thread. The activity calls startTask, polls taskInProgress and may
 * call cancelTask. After it gets the post-execute callback, it can read mReportedMaxZoomLevel. The
 * parent reference is cleared on detach and set again on attach, so a result that arrives while no
 * activity is attached is dropped.
 */
package com.raldanor.simplysnap.commissioning;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifyAccessCodeTaskFragment extends Fragment {
    public static final String TAG_VERIFY_ACCESS_CODE_TASK_FRAGMENT = "VERIFY_ACCESS_CODE_TASK_FRAGMENT";
    private static final String TAG = VerifyAccessCodeTaskFragment.class.getSimpleName();
    /**
     * The three result codes are returned by doInBackground and passed unchanged to
     * onVerifyAccessCodePostExecute.
     */
    public static final int RESULT_VALID_CODE = 0;
    public static final int RESULT_INVALID_CODE = -1;
    public static final int RESULT_UNABLE_TO_CONNECT = -2;
    /**
     * Bounds the wait for the DNS thread and each of the three HTTP timeouts.
     */
    private static final int CONNECTION_TIMEOUT_MS = 2000;

    private SiteListActivity mParentActivity;
    private Context mAppContext;
    /**
     * When true, the pre-execute and cancel callbacks are skipped, but the post-execute callback
     * still runs.
     */
    private boolean mBackground;
    private VerifyAccessCodeTask mTask;
    /**
     * Written on the background thread and left unchanged if the response has no numeric maxzoom
     * or is not JSON, so it can stay 0.
     */
    public float mReportedMaxZoomLevel = 0;
    /**
     * Set right after execute and cleared by onCancelled or onPostExecute.
     */
    private boolean mTaskInProgress = false;
    private int mCurrentProgress = -1;

    // Lifecycle management
    // -------------------------------------------------------------------------------------------

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is any other activity type.
        mParentActivity = (SiteListActivity) activity;
        // The application context is kept for logging from the background thread, because it does
        // not depend on the activity being attached.
        mAppContext = mParentActivity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this Fragment across configuration changes so its background task survives.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mParentActivity = null;
    }


    // Public interface to fragment
    // -------------------------------------------------------------------------------------------

    public boolean taskInProgress() {
        return mTaskInProgress;
    }

    /**
     * Each call replaces mTask, so cancelTask reaches only the most recently started task.
     */
    public void startTask(String accessToken, String mapId, boolean background) {
        mBackground = background;
        mTask = new VerifyAccessCodeTask(accessToken, mapId);
        mTask.execute();
        mTaskInProgress = true;
    }

    public void cancelTask() {
        if (mTask != null) {
            // Passing true interrupts the worker thread; if it is waiting in testDNS, join throws
            // and the check returns false. Either way onCancelled runs instead of onPostExecute.
            mTask.cancel(true);
        }
    }


    // VerifyAccessCodeTask
    // ===========================================================================================

    private class VerifyAccessCodeTask extends AsyncTask<Void, Integer, Integer> {
        private String mAccessToken;
        private String mMapId;
        /**
         * Filled in by getLayerInfo on failure with RESULT_INVALID_CODE or
         * RESULT_UNABLE_TO_CONNECT.
         */
        private int mErrorCode = 0;

        public VerifyAccessCodeTask(String accessToken, String mapId) {
            mAccessToken = accessToken;
            mMapId = mapId;
        }

        // Callbacks to Activity
        // ---------------------------------------------------------------------------------------

        @Override
        protected void onPreExecute() {
            if (mParentActivity != null && !mBackground) {
                mParentActivity.onVerifyAccessCodePreExecute();
            }
        }

        @Override
        protected void onCancelled(Integer result) {
            mTaskInProgress = false;
            if (mParentActivity != null && !mBackground) {
                mParentActivity.onVerifyAccessCodeCancelled();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            mTaskInProgress = false;
            if (mParentActivity != null ) { // Reported even when the task ran in the background
                mParentActivity.onVerifyAccessCodePostExecute(result);
            }
        }


        // Background Task
        // ---------------------------------------------------------------------------------------

        @Override
        protected Integer doInBackground(Void... ignore) {
            // Reset so a value left by an earlier run cannot leak into this result.
            mErrorCode = 0;
            if (!testDNS()) {
                Logger.logEvent(mAppContext, TAG, "DNS test failed.  Likely no connectivity.");
                return RESULT_UNABLE_TO_CONNECT;
            }

            CloseableHttpClient httpClient = setupSecureHttpClient();
            if (httpClient == null) {
                Logger.logEvent(mAppContext, TAG, "Unable to setup secure HTTP client.");
                return RESULT_UNABLE_TO_CONNECT;
            }

            // On failure, returns the specific code that getLayerInfo recorded instead of a fixed
            // one.
            boolean success = getLayerInfo(httpClient);
            if (!success) {
                Logger.logEvent(mAppContext, TAG, "Mapbox access failed.");
                return mErrorCode;
            }

            return RESULT_VALID_CODE;
        }

        /**
         * Test for DNS resolution of mapbox, giving up after the connection timeout.
         */
        private boolean testDNS() {
            final String hostname = "a.tiles.mapbox.com";
            DNSRunner dns = new DNSRunner(hostname);
            // The lookup runs on its own thread so that join can bound the wait. If resolution
            // takes longer than 2000 ms, found is still false and the check fails, while the
            // lookup thread keeps running on its own.
            Thread t = new Thread(dns);
            t.start();
            try {
                t.join(CONNECTION_TIMEOUT_MS);
            } catch (InterruptedException e) {
                return false;
            }
            return dns.found;
        }

        /**
         * Runs the DNS worker task.
         */
        private class DNSRunner implements Runnable {
            private String mHostname;
            /**
             * Written by the lookup thread and read by testDNS after the join returns or times
             * out.
             */
            public boolean found;

            public DNSRunner(String hostname) {
                mHostname = hostname;
                found = false;
            }

            @Override
            public void run() {
                try {
                    // Only the success of the lookup matters; the resolved address is discarded.
                    InetAddress.getByName(mHostname);
                    found = true;
                } catch (UnknownHostException e) {
                    // Could not resolve the name to an IP address.
                    e.printStackTrace();
                }
            }
        }

        /**
         * Create a Http client with a timeout to force failure if we cannot get a connection.
         * @return Http client to use when communicating with mapbox.
         */
        private CloseableHttpClient setupSecureHttpClient() {
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
                    .setConnectTimeout(CONNECTION_TIMEOUT_MS)
                    .setSocketTimeout(CONNECTION_TIMEOUT_MS)
                    .build();

            CloseableHttpClient httpclient = HttpClients.custom()
                    .setDefaultRequestConfig(requestConfig)
                    .build();
            return httpclient;
        }

        /**
         * Issues a GET request to the layer info.  We are mainly interested in getting the
         * maxzoom.
         * @return false if there is an error.
         */
        private boolean getLayerInfo(CloseableHttpClient httpClient) {
            String url = "https://a.tiles.mapbox.com/v4/";
            url += mMapId;
            url += ".json";
            url += "?access_token=" + mAccessToken;
            HttpGet get = new HttpGet(url);
            try {
                HttpResponse httpresponse = httpClient.execute(get);
                // Any status other than 200, such as 401 or 404, is treated as an invalid code
                // rather than a connection failure.
                if (httpresponse.getStatusLine().getStatusCode() != 200) {
                    mErrorCode = RESULT_INVALID_CODE;
                    return false;
                }
                String tmp = EntityUtils.toString(httpresponse.getEntity());
                try {
                    JSONObject json = new JSONObject(tmp);
                    // A missing or non-numeric maxzoom throws JSONException. That is ignored, so
                    // the token still counts as valid.
                    double max = json.getDouble("maxzoom");
                    mReportedMaxZoomLevel = (float) max;
                } catch (JSONException e) {
                    // ignore.
                }
            }
            catch (IOException e) {
                // Timeouts and other network errors land here and are reported as unable to
                // connect.
                mErrorCode = RESULT_UNABLE_TO_CONNECT;
                return false;
            }
            return true;
        }
    }
}
