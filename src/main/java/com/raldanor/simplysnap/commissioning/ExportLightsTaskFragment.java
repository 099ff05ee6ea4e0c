/*
 * Runs the export of a site's unexported lights to a SimplySNAP gateway on a background thread,
 * inside a fragment kept across activity re-creation by setRetainInstance. startTask builds an
 * ExportLightsTask that logs in over HTTPS once, keeping the session cookie in a shared client
 * context. It then posts each pending light and marks it exported when the gateway answers with
 * status "ok". Progress and results go back to the attached BaseActivity through its onExport
 * callbacks. The fragment drops its activity reference on detach and caches the progress and the
 * in-progress flag, so a newly attached activity can query them.
 */
package com.raldanor.simplysnap.commissioning;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ExportLightsTaskFragment extends Fragment {

    public static final String TAG_EXPORT_LIGHTS_TASK_FRAGMENT = "EXPORT_LIGHTS_TASK_FRAGMENT";

    private static final String TAG = ExportLightsTaskFragment.class.getSimpleName();

    // Task result codes used to indicate errors in logging on to SimplySNAP
    public static final int RESULT_INVALID_LOGIN = -1;
    public static final int RESULT_UNABLE_TO_CONNECT = -2;

    /**
     * Applied to the pool lease, the connect and socket reads, so a gateway that stays silent for
     * 2 seconds at any step raises an IOException. That ends as RESULT_UNABLE_TO_CONNECT at login
     * or as a per-light failure.
     */
    private static final int CONNECTION_TIMEOUT_MS = 2000;

    /**
     * Null while no activity is attached; every task callback checks it before calling back.
     */
    private BaseActivity mParentActivity;
    private ExportLightsTask mTask;
    /**
     * Set after execute() and cleared in onPostExecute or onCancelled.
     */
    private boolean mTaskInProgress = false;
    /**
     * -1 until the task publishes its first progress, then the number of lights attempted so far,
     * kept so a re-attached activity can read it.
     */
    private int mCurrentProgress = -1;

    // Saved application context
    private Context mAppContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BaseActivity, or this cast throws ClassCastException.
        mParentActivity = (BaseActivity) activity;
        // The application context outlives the activity, so the background logging still has a
        // context after onDetach.
        mAppContext = mParentActivity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its running task and cached state, when the activity is
        // re-created.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mParentActivity = null;
    }

    public boolean exportInProgress() {
        return mTaskInProgress;
    }

    public int getProgress() {
        return mCurrentProgress;
    }

    /**
     * True when the task was started for one light rather than the whole site. Like
     * origUnexportedLights, it needs startTask to have run first, because mTask is null until
     * then.
     */
    public boolean singleLightExport() {
        if (mTask.mLightData != null) {
            return true;
        } else {
            return false;
        }
    }

    public int origUnexportedLights() {
        return  mTask.mOrigNumUnexportedLights;
    }

    /**
     * A null light_data exports every unexported light of the site; a non-null one exports only
     * that light. Call from the main thread: execute() runs onPreExecute there before returning,
     * and the callbacks that clear mTaskInProgress are posted to the same thread, so they cannot
     * run before the flag is set here.
     */
    public void startTask(SiteData site_data, LightData light_data, String ip_address, String user_name, String password) {
        mTask = new ExportLightsTask(site_data, light_data, ip_address, user_name, password);
        mTask.execute();
        mTaskInProgress = true;
    }

    /**
     * The export loop checks isCancelled only after each light, so lights already sent stay marked
     * exported, and onCancelled then runs instead of onPostExecute.
     */
    public void cancelTask() {
        if (mTask != null) {
            mTask.cancel(true);
        }
    }

    private class ExportLightsTask extends AsyncTask<Void, Integer, Integer> {

        private final String LOGIN_API = "/api/v1/login";
        private final String ADD_LIGHT_API = "/api/v1/light_controller_view";
        private SiteData mSiteData;
        private LightData mLightData;
        private String mIpAddress;
        private String mUserName;
        private String mPassword;
        /**
         * Set by loginSimplySnap to one of the RESULT_ codes; stays 0 when the login request body
         * could not be built.
         */
        private int mErrorCode = 0;
        /**
         * Unexported count at the start, captured so the activity can compare it with the count
         * passed on in onPostExecute.
         */
        private int mOrigNumUnexportedLights = 0;

        public ExportLightsTask(SiteData site_data, LightData light_data, String ip_address, String user_name, String password) {
            mSiteData = site_data;
            mLightData = light_data;
            mIpAddress = ip_address;
            mUserName = user_name;
            mPassword = password;
            mOrigNumUnexportedLights = site_data.getNumUnexportedLights();
        }

        @Override
        protected void onPreExecute() {
            if (mParentActivity != null) {
                mParentActivity.onExportPreExecute(mSiteData);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Cached before forwarding, so getProgress is current even while no activity is
            // attached.
            mCurrentProgress = progress[0];
            if (mParentActivity != null) {
                mParentActivity.onExportProgressUpdate(progress[0]);
            }
        }

        @Override
        protected void onCancelled(Integer exported_count) {
            mTaskInProgress = false;
            if (mParentActivity != null) {
                mParentActivity.onExportCancelled();
            }
        }

        /**
         * exported_count is the non-negative number of lights the gateway accepted, or a negative
         * RESULT_ code when client setup or login failed.
         */
        @Override
        protected void onPostExecute(Integer exported_count) {
            mTaskInProgress = false;
            if (mParentActivity != null) {
                mParentActivity.onExportPostExecute(exported_count, mLightData, mSiteData.getNumUnexportedLights());
            }
        }

        /**
         * Sets up the client and cookie context, logs in once, then exports each unexported light,
         * or only mLightData when it is set. Progress counts lights attempted, not accepted: with
         * three pending lights where the second fails, it publishes 0, 1, 2, 3 and returns 2.
         * Failed lights keep mLightExported false and carry their reason in
         * mLightExportErrorMessage.
         */
        @Override
        protected Integer doInBackground(Void... params) {

            mErrorCode = 0;

            CloseableHttpClient httpclient = setupSecureHttpClient();
            if (httpclient == null) {
                Logger.logEvent(mAppContext, TAG, "Unable to setup secure HTTP client.");
                return RESULT_UNABLE_TO_CONNECT;
            }

            HttpClientContext client_context = setupHttpClientContext();
            if (client_context == null) {
                Logger.logEvent(mAppContext, TAG, "Unable to setup HTTP client context.");
                return RESULT_UNABLE_TO_CONNECT;
            }

            if (loginSimplySnap(httpclient, client_context)) {
                publishProgress(0);
                int exported_count = 0;
                int count = 0;
                for (LightData light_data : mSiteData.mLightData) {
                    if (!light_data.mLightExported) {
                        // If exporting a single light, make sure this is the one
                        if ((mLightData == null) || (mLightData == light_data)) {
                            if (addLight(light_data, httpclient, client_context)) {
                                light_data.mLightExported = true;
                                exported_count++;
                            }
                            count++;
                            publishProgress(count);
                            // Checked only between lights; the light just handled keeps its
                            // result.
                            if (isCancelled()) {
                                break;
                            }
                        }
                    }
                }
                return exported_count;
            } else {
                Logger.logEvent(mAppContext, TAG, "Login to SimplySNAP failed.");
                // A login that fails before sending its request leaves mErrorCode at 0, so the
                // caller then sees the same value as zero lights exported.
                return mErrorCode;
            }
        }

        /**
         * Returns null if the SSL context cannot be created or initialised; otherwise a client
         * whose every request uses the timeouts built below.
         */
        private CloseableHttpClient setupSecureHttpClient() {
            CloseableHttpClient httpclient = null;

            SSLContext sslContext;
            try {
                sslContext = SSLContext.getInstance("SSL");
            } catch (NoSuchAlgorithmException e) {
                return httpclient;
            }

            // Accept any server certificate presented by the SimplySNAP gateway
            try {
                sslContext.init(null, new TrustManager[]{new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }
                }}, new SecureRandom());
            } catch (KeyManagementException e) {
                return httpclient;
            }
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

            // Create a request configuration to use for all requests
            RequestConfig request_config = RequestConfig.custom().setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
                    .setConnectTimeout(CONNECTION_TIMEOUT_MS).setSocketTimeout(CONNECTION_TIMEOUT_MS).build();

            httpclient = HttpClients.custom().setSSLSocketFactory(sslsf).setDefaultRequestConfig(request_config).build();

            return httpclient;
        }

        /**
         * The cookie store in this context carries the login session cookie to every later request
         * made with it, so login and addLight must share this one context.
         */
        private HttpClientContext setupHttpClientContext() {
            CookieStore http_cookie_store = new BasicCookieStore();
            HttpClientContext client_context = HttpClientContext.create();
            client_context.setCookieStore(http_cookie_store);
            return client_context;
        }

        /**
         * Only HTTP 200 counts as success. Any other status sets RESULT_INVALID_LOGIN, and an
         * IOException sets RESULT_UNABLE_TO_CONNECT.
         */
        private boolean loginSimplySnap(CloseableHttpClient httpclient, HttpClientContext client_context) {

            boolean success = false;

            // Prepare the HTTPS request message body
            JSONObject json_login = new JSONObject();
            try {
                json_login.put("username", mUserName);
                json_login.put("password", mPassword);
            } catch (JSONException e) {
                return success;
            }

            // Prepare the HTTP request
            HttpPost http_post = new HttpPost("https://" + mIpAddress + LOGIN_API);
            StringEntity se;
            try {
                se = new StringEntity(json_login.toString());
            } catch (UnsupportedEncodingException e) {
                return success;
            }
            se.setContentType("application/json;charset=UTF-8");
            http_post.setEntity(se);

            // Execute the HTTP request
            try {
                HttpResponse httpresponse = httpclient.execute(http_post, client_context);
                StatusLine status_line = httpresponse.getStatusLine();
                int status_code = status_line.getStatusCode();
                if (status_code == 200) {
                    // The session cookie is kept in the client context's cookie store
                    // and shared with the later light add requests.
                    success = true;
                } else {
                    mErrorCode = RESULT_INVALID_LOGIN;
                }
            } catch (IOException e) {
                mErrorCode = RESULT_UNABLE_TO_CONNECT;
            }

            return success;
        }

        /**
         * Returns true only when the gateway answers with a JSON body whose "status" is "ok".
         * Every false return first sets mLightExportErrorMessage: a 401 gets a date-and-time hint,
         * and a non-ok reply uses the gateway's "description". A body that is not JSON or lacks
         * those keys maps to the invalid-response message, and network errors to the
         * could-not-talk message.
         */
        private boolean addLight(LightData light_data, CloseableHttpClient httpclient, HttpClientContext client_context) {

            // Log the basic request information
            Logger.logEvent(mAppContext, TAG, "Attempting to add light: ");
            Logger.logEvent(mAppContext, TAG, "Name: " + light_data.mLightName);
            Logger.logEvent(mAppContext, TAG, "Description: " + light_data.mLightDescription);
            Logger.logEvent(mAppContext, TAG, "MAC: " + light_data.mLightMacAddress);
            Logger.logEvent(mAppContext, TAG, "ControllerType: " + light_data.mLightControllerType);
            Logger.logEvent(mAppContext, TAG, "Latitude: " + Double.toString(light_data.mLightLatitude));
            Logger.logEvent(mAppContext, TAG, "Longitude: " + Double.toString(light_data.mLightLongitude));

            // Prepare the HTTP request message body
            JSONObject json = new JSONObject();
            try {
                json.put("description", light_data.mLightDescription);
                json.put("type", light_data.mLightControllerType);
                json.put("name", light_data.mLightName);
                // The gateway receives the MAC address in lower case.
                json.put("snapaddr", new String(light_data.mLightMacAddress).toLowerCase());
                // Longitude goes in x and latitude in y.
                json.put("x", light_data.mLightLongitude);
                json.put("y", light_data.mLightLatitude);
            } catch (JSONException e) {
                Logger.logEvent(mAppContext, TAG, "Add light failed due to a JSONException.");
                light_data.mLightExportErrorMessage = "Unable to create the export request.";
                return false;
            }

            // Prepare the HTTPS request
            HttpPost http_post = new HttpPost("https://" + mIpAddress + ADD_LIGHT_API);
            StringEntity se;
            try {
                se = new StringEntity(json.toString(), "application/json", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.logEvent(mAppContext, TAG, "Add light failed due to a UnsupportedEncodingException.");
                light_data.mLightExportErrorMessage = "Unable to format the export request.";
                return false;
            }
            se.setContentType("application/json;charset=UTF-8");
            http_post.setEntity(se);

            // Execute the HTTPS request
            try {
                HttpResponse httpresponse = httpclient.execute(http_post, client_context);

                StatusLine status_line = httpresponse.getStatusLine();
                int status_code = status_line.getStatusCode();
                String protocol = String.valueOf(status_line.getProtocolVersion());
                String reason = status_line.getReasonPhrase();
                String response = protocol + " " + reason + " " + Integer.toString(status_code);
                Logger.logEvent(mAppContext, TAG, "HTTP Response from SimplySnap gateway: " + response);

                // A 401 is handled before the body is read, so its body is never parsed.
                if (status_code == 401) {
                    light_data.mLightExportErrorMessage = "Permission denied.  Make sure the date and time on the device matches the SimplySnap gateway.";
                    return false;
                } else {
                    // Get the JSON response in the body of the message
                    String json_response = EntityUtils.toString(httpresponse.getEntity(), "UTF-8");
                    Log.d(TAG, json_response);
                    Logger.logEvent(mAppContext, TAG, "Add Light JSON Reponse: " + json_response);
                    // A non-401 reply whose body is not a JSON object throws JSONException and
                    // lands in the invalid-response branch.
                    JSONObject rjo = new JSONObject(json_response);
                    if (rjo.getString("status").equals("ok")) {
                        // A light was added
                        light_data.mLightExportErrorMessage = "";
                        Logger.logEvent(mAppContext, TAG, "Add light succeeded.");
                        return true;
                    } else {
                        // The "description" returned is used as the error message
                        light_data.mLightExportErrorMessage = rjo.getString("description");
                        Logger.logEvent(mAppContext, TAG, "Add light failed with non-ok response.");
                        return false;
                    }
                }
            } catch (IOException e) {
                Logger.logEvent(mAppContext, TAG, "Add light failed due to IO exception.");
                light_data.mLightExportErrorMessage = "Could not talk to the SimplySnap gateway.";
                return false;
            } catch (JSONException e) {
                Logger.logEvent(mAppContext, TAG, "Add light failed due to JSON exception.");
                light_data.mLightExportErrorMessage = "Invalid response received from the SimplySnap gateway.";
                return false;
            } catch (Exception e) {
                Logger.logEvent(mAppContext, TAG, "Add light failed due unknown problem.");
                light_data.mLightExportErrorMessage = "An unknown exception occurred.";
                return false;
            }
        }
    }
}
