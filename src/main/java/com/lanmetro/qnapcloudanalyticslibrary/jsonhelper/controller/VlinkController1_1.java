/*
 * Sends analytics records and blob uploads to cloud HTTPS endpoints, signing in through an OAuth
 * token endpoint when a token is missing or has expired. The constructor reads app credentials
 * from an asset file, records the app version and restores a stored access token from shared
 * preferences. SendAnalyticData and sendBlobRecord build a common header set, post through
 * connectorByPost, and on code 1013001 sign in once with client credentials and retry. Host names
 * are picked on each call from the static site type and a region check. The token, the last error
 * code, the resend flag and the live connection are instance fields, so all calls on one instance
 * share them.
 */
package com.lanmetro.qnapcloudanalyticslibrary.jsonhelper.controller;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.lanmetro.qnapcloudanalyticslibrary.jsonhelper.exception.QCA_CloudHttp4XxException;
import com.lanmetro.qnapcloudanalyticslibrary.jsonhelper.exception.QCA_CloudHttp5XxException;
import com.lanmetro.qnapcloudanalyticslibrary.jsonhelper.util.QCA_AnalyticsHelper;
import com.lanmetro.qnapcloudanalyticslibrary.jsonhelper.util.QCA_RegionUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Each instance holds its own credentials and token, but mCloudServerSiteType is static, so every
 * instance resolves hosts and asset keys for the same site.
 */
public class VlinkController1_1
{
    /**
     * Account (OAuth) hosts, one per site type, with a second set used when
     * QCA_RegionUtil.isInChina reports true; getAccountConnectionDomain chooses among them.
     */
    private static final String ACCOUNT_HOST_DEV_SITE_CHINA = "auth.api.dev.myqnapcloud.cn";
    private static final String ACCOUNT_HOST_QA_SITE_CHINA = "auth.api.qa-nr.myqnapcloud.cn";
    private static final String ACCOUNT_HOST_ALPHA_SITE_CHINA = "auth.api.alpha.myqnapcloud.cn";
    private static final String ACCOUNT_HOST_PRODUCTION_SITE_CHINA = "auth.api.myqnapcloud.cn";
    private static final String ACCOUNT_HOST_DEV_SITE = "auth.dev.myqnapcloud.io";
    private static final String ACCOUNT_HOST_QA_SITE = "auth.qa-nr.myqnapcloud.io";
    private static final String ACCOUNT_HOST_ALPHA_SITE = "auth.alpha.myqnapcloud.io";
    private static final String ACCOUNT_HOST_PRODUCTION_SITE = "auth.myqnapcloud.io";

    private static final String VLINK_HOST_DEV_SITE_CHINA = "core2.api.dev.myqnapcloud.cn";
    private static final String VLINK_HOST_QA_SITE_CHINA = "core2.api.qa-nr.myqnapcloud.cn";
    private static final String VLINK_HOST_ALPHA_SITE_CHINA = "core2.api.alpha.myqnapcloud.cn";
    private static final String VLINK_HOST_PRODUCTION_SITE_CHINA = "core2.api.myqnapcloud.cn";
    private static final String VLINK_HOST_DEV_SITE = "core2.dev.myqnapcloud.io";
    private static final String VLINK_HOST_QA_SITE = "core2.qa-nr.myqnapcloud.io";
    private static final String VLINK_HOST_ALPHA_SITE = "core2.alpha.myqnapcloud.io";
    private static final String VLINK_HOST_PRODUCTION_SITE = "core2.myqnapcloud.io";

    /**
     * Analytics hosts exist only for alpha and production, so getAnalyticsDomain returns an empty
     * string for the develop and QA site types.
     */
    private static final String ANALYTUCS_ALPHA_SITE_CHINA = "analytics.api.alpha.myqnapcloud.cn";
    private static final String ANALYTUCS_PRODUCTION_SITE_CHINA = "analytics.api.myqnapcloud.cn";
    private static final String ANALYTUCS_ALPHA_SITE = "analytics.alpha.myqnapcloud.io";
    private static final String ANALYTUCS_PRODUCTION_SITE = "analytics.myqnapcloud.io";

    /**
     * Storage hosts also cover only alpha and production; sendBlobRecord stops early when
     * getStorageDomain returns an empty string.
     */
    private static final String STORAGE_ALPHA_SITE_CHINA = "storage.api.alpha.myqnapcloud.cn";
    private static final String STORAGE_PRODUCTION_SITE_CHINA = "storage.api.myqnapcloud.cn";
    private static final String STORAGE_ALPHA_SITE = "storage.alpha.myqnapcloud.io";
    private static final String STORAGE_PRODUCTION_SITE = "storage.myqnapcloud.io";

    public static final String TAG = "SendAnalyticData";

    /**
     * Upper bound for retryCount in connectorByPost, where the count starts at 0 and rises by one
     * for each 5xx answer.
     */
    private static final int MAX_API_RETRY = 3;

    /**
     * May be null; the constructor then skips asset loading and the package lookup, and later
     * calls still pass it to QCA_RegionUtil and QCA_AnalyticsHelper.
     */
    private Context mContext;
    /**
     * Set to null at the start of each connectorByPost call and again in its finally block, so no
     * connection outlives a call.
     */
    private HttpURLConnection mConnection;
    
    private String mPackageName = "";
    private String mAppVersion = "";
    /**
     * The constructor puts exactly one entry into each map, keyed by mPackageName; the request
     * headers read the app id from mAppIdMap under that same key.
     */
    private HashMap<String, String> mAppNameMap = new HashMap<>();
    private HashMap<String, String> mAppIdMap = new HashMap<>();
    private HashMap<String, String> mAppKeyMap = new HashMap<>();
    /**
     * The four fields below are filled from the asset file by loadDataFromAsset and stay empty
     * when a key is absent.
     */
    private String mAppPackageName = "";
    private String mAppName = "";
    private String mAppId = "";
    private String mAppKey = "";
    /**
     * Sent as redirect_uri only for the authorization_code grant in signIn.
     */
    private String mRedUrl = "";
    /**
     * Substituted into the record path of SendAnalyticData without URL encoding.
     */
    private String mDisplayName = "";    
    /**
     * An empty string means no token; signIn replaces it on success and resets it to an empty
     * string on any failure.
     */
    private String mAccessToken = "";   

    private static final String VLINK_INFO_PATH = "/v1/services/vlink/";
    private static final String VLINK_SERVICE_PORTS_PATH = "/v1/devices/services/portMapping/";
    private static final String VLINK_DEVICE_SEARCH = "/v1.2/device/search?";
    private static final String VLINK_DEVICE_INFO = "/v1.2/device/search/";
    private static final String VLINK_DEVICE_CONNECTION_INFO = "/v1.2/device/%s/network?";
    private static final String VLINK_MY_DEVICE_LIST = "/v1.2/device?";
    private static final String VLINK_SHARED_DEVICE_LIST = "/v1.2/device/sharedtome?";
    /**
     * The trailing '?' stays in the URL even though SendAnalyticData adds no query parameters.
     */
    private static final String VLINK_SEND_ANALYTIC_DATA = "/v1/record/%s?";
    private static final String VLINK_BLOB_RECORD = "/v1.2/blob/%s/record";
    /**
     * Each URL is built as https plus host plus this explicit port plus path.
     */
    private static final String VLINK_PORT = "443";
    private static final String OAUTH_TOKEN = "/oauth/token";
    private static final String OAUTH_TOKENINFO = "/oauth/tokeninfo?";
    private static final String OAUTH_SIGNOUT = "/oauth/signout";
    
    private final static String OFFSET_LIMIT= "offset=%s&limit=%s";
    private final static String DEVICE_NAME= "device_name=%s";
    
    
    /**
     * Header names; signIn, SendAnalyticData and sendBlobRecord set the app version, app id,
     * firmware, digest and model headers from the same sources.
     */
    private static final String REQUEST_PROPERTY_CHECKSUM = "X-QNAP-CHECK";
    private static final String REQUEST_PROPERTY_TIMESTAMP = "X-QNAP-TIME";
    /**
     * Ends with a space, so concatenating the token yields a standard "Bearer <token>"
     * Authorization value.
     */
    private static final String REQUEST_PROPERTY_BEARER = "Bearer ";
    private static final String REQUEST_PROPERTY_AUTHORIZATIOIN = "Authorization";
    private static final String REQUEST_PROPERTY_APP_ID = "X-QNAP-APP-ID";
    private static final String REQUEST_PROPERTY_APP_VER = "X-QNAP-APP-VER";
    private static final String REQUEST_PROPERTY_FIRMWARE_VERSION = "X-QNAP-FIRMWARE";
    private static final String REQUEST_PROPERTY_DEVICE_HARDWARE_ID = "X-QNAP-DIGEST";
    private static final String REQUEST_PROPERTY_DEVICE_MODEL = "X-QNAP-MODEL";
    private static final String REQUEST_PROPERTY_DEVICE_NAME = "X-QNAP-DEVICE-HOSTNAME";

    /**
     * Preference file and key for the persisted token: read in the constructor and written only
     * after a successful signIn.
     */
    public static final String ACCESSTOKEN_PREFERENCES_NAME = "ACCESSTOKEN_PROPERTY";
    public static final String ACCESSTOKEN_PREFERENCE_KEY_VALUE = "accesstoken_value";
    
    /**
     * 120000 ms, or two minutes, used as both the connect and the read timeout in connectorByPost
     * and connectorByPut.
     */
    public final static int CONNECT_TIMEOUT = 120000;
    
    /**
     * Holds the "code" of the last parsed response, or 9000001/9000002 when SendAnalyticData
     * catches a 4xx or 5xx exception; the value is overwritten on each call.
     */
    private  int mErrorCode = 0;

    /**
     * Limits SendAnalyticData to one nested resend after a token refresh.
     */
    private boolean mIsResendingAnalytic = false;

    public int getErrorCode() { return mErrorCode; }
     
    // 0: develop, 1: QA, 2: alpha, 3: production
    private static int mCloudServerSiteType = 3;
    
    /**
     * loadDataFromAsset must run before mPackageName is copied, because the maps are keyed by the
     * package_name line of the asset, not by the running package. With a null context the maps get
     * an empty key and empty values.
     */
    public VlinkController1_1( Context _context)
    {
        mContext = _context;

        if (mContext != null) {

            loadDataFromAsset( mContext );
            mPackageName = mAppPackageName;
            
            PackageManager l_pm = mContext.getPackageManager();
            try {
                // Reads the version name of the running package, which may differ from the
                // package_name given in the asset file.
                PackageInfo l_pi = l_pm.getPackageInfo( mContext.getPackageName(), 0);
                mAppVersion = l_pi.versionName;

            } catch (PackageManager.NameNotFoundException e) {
                Log.d(TAG, e.toString());
            }
        }
        Log.d(TAG, "log > App Version: " +mAppVersion);
        Log.d(TAG, "log > App Package name: " +mPackageName);
        Log.d(TAG, "log > App Name: " +mAppName);
        Log.d(TAG, "log > device_uuid: " + QCA_AnalyticsHelper.getEncodeAndroidId(mContext));
        mAppNameMap.put(mPackageName, mAppName);
        mAppIdMap.put(this.mPackageName, mAppId);
        mAppKeyMap.put(this.mPackageName, mAppKey);
        // Restoring the stored token lets SendAnalyticData work without signing in first.
        mAccessToken = getAccessTokenFromDB();
    }     
    
    /**
     * Reads key=value lines, splitting at the first '=': "app_id=a=b" gives key "app_id" and value
     * "a=b". Each line must contain '=', since indexOf returns -1 otherwise and substring(0, -1)
     * throws. Keys are matched case-insensitively, and a later line overwrites an earlier one with
     * the same key.
     */
    private void loadDataFromAsset( Context _context)
    {
        InputStream l_stream = null;         
        BufferedReader l_reader = null;
        try {          
            
            String l_file_name = "Vlink_Info_1_1.txt";          
            l_stream = _context.getAssets().open(l_file_name);
            
            if (l_stream != null) {
                String l_str = "";
                l_reader = new BufferedReader(new InputStreamReader(l_stream));
                while ((l_str = l_reader.readLine()) != null) {

                    String l_key = l_str.substring(0, l_str.indexOf("="));
                    String l_value = l_str.substring(l_str.indexOf("=") + 1);

                    if (l_key.equalsIgnoreCase("package_name")) {
                        mAppPackageName = l_value;
                    } else if (l_key.equalsIgnoreCase("app_name")) {
                        mAppName = l_value;
                    } else if (l_key.equalsIgnoreCase("redir_url")) {
                        mRedUrl = l_value;
                    } else if (l_key.equalsIgnoreCase("app_display_name")) {
                        mDisplayName = l_value;
                    }

                    // Site type 2 reads the alpha id and key, type 0 the dev ones, and types 1 and
                    // 3 both fall through to the plain app_id and app_key lines.
                    if (mCloudServerSiteType == 2) { // alpha
                        if (l_key.equalsIgnoreCase("app_alpha_id")) {
                            mAppId = l_value;
                        } else if (l_key.equalsIgnoreCase("app_alpha_key")) {
                            mAppKey = l_value;
                        }
                    } else if (mCloudServerSiteType == 0) { // develop
                        if (l_key.equalsIgnoreCase("app_dev_id")) {
                            mAppId = l_value;
                        } else if (l_key.equalsIgnoreCase("app_dev_key")) {
                            mAppKey = l_value;
                        }
                    } else {
                        if (l_key.equalsIgnoreCase("app_id")) {
                            mAppId = l_value;
                        } else if (l_key.equalsIgnoreCase("app_key")) {
                            mAppKey = l_value;
                        }
                    }
                }
                                   
            }
        }  catch (IOException e) {
            Log.d(TAG, e.toString());
        } finally {
            // Closes both the raw stream and the reader, so each is released even if opening the
            // reader or reading a line failed.
            if (l_stream != null) {
                try {
                    l_stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (l_reader != null) {
                try {
                    l_reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }     

    /**
     * Maps site type 0 to 3 onto a host and returns an empty string for any other value; the
     * region check runs again on every call.
     */
    public String getAccountConnectionDomain()
    {
        if (mCloudServerSiteType == 2) { // alpha
            if (QCA_RegionUtil.isInChina(mContext)) {
                return ACCOUNT_HOST_ALPHA_SITE_CHINA;
            }
            return ACCOUNT_HOST_ALPHA_SITE;
        } else if (mCloudServerSiteType == 3) { // production
            if (QCA_RegionUtil.isInChina(mContext)) {
                return ACCOUNT_HOST_PRODUCTION_SITE_CHINA;
            }
            return ACCOUNT_HOST_PRODUCTION_SITE;
        } else if (mCloudServerSiteType == 0) { // develop
            if (QCA_RegionUtil.isInChina(mContext)) {
                return ACCOUNT_HOST_DEV_SITE_CHINA;
            }
            return ACCOUNT_HOST_DEV_SITE;
        } else if (mCloudServerSiteType == 1) { // QA
            if (QCA_RegionUtil.isInChina(mContext)) {
                return ACCOUNT_HOST_QA_SITE_CHINA;
            }
            return ACCOUNT_HOST_QA_SITE;
        }
        return "";
    }
    
    public String getAnalyticsDomain()
    {
        if (mCloudServerSiteType == 2) { // alpha
            if (QCA_RegionUtil.isInChina(mContext)) {
                return ANALYTUCS_ALPHA_SITE_CHINA;
            }
            return ANALYTUCS_ALPHA_SITE;
        } else if (mCloudServerSiteType == 3) { // production
            if (QCA_RegionUtil.isInChina(mContext)) {
                return ANALYTUCS_PRODUCTION_SITE_CHINA;
            }
            return ANALYTUCS_PRODUCTION_SITE;
        }
        return "";
    }

    public String getStorageDomain() {
        if (mCloudServerSiteType == 2) { // alpha
            if (QCA_RegionUtil.isInChina(mContext)) {
                return STORAGE_ALPHA_SITE_CHINA;
            }
            return STORAGE_ALPHA_SITE;
        } else if (mCloudServerSiteType == 3) { // production
            if (QCA_RegionUtil.isInChina(mContext)) {
                return STORAGE_PRODUCTION_SITE_CHINA;
            }
            return STORAGE_PRODUCTION_SITE;
        }
        return "";
    }

    /**
    * Get the user-visible device model name, built from the manufacturer and model.
    */
    public static String getDeviceModelName()
    {
        String l_manufacturer = Build.MANUFACTURER;
        String l_model = Build.MODEL;
    
        // startsWith is case-sensitive: manufacturer "acme" with model "acme x1" gives "Acme X1",
        // while model "X1" gives "Acme X1" through the else branch.
        if (l_model.startsWith(l_manufacturer)) {
            return capitalize(l_model);
        } else {
            return capitalize(l_manufacturer)+" "+l_model;
        }
    }

    /**
     * Capitalize the first letter of each whitespace-separated word.
     *
     * @param s The string, might be empty or null.
     * @return The capitalized string, or {@code s} itself when it is null or empty.
     */
    private static String capitalize(String s)
    {
        if (TextUtils.isEmpty(s)) 
        {
            return s;
        }
        char[] l_arr = s.toCharArray();
        boolean l_capitalize = true;
        String l_str = "";
        for (char c : l_arr) 
        {
            // Only whitespace re-arms capitalization, and it stays armed until a letter appears:
            // "1st one" becomes "1St One", and "a-b" stays "A-b".
            if (l_capitalize && Character.isLetter(c)) 
            {
                l_str += Character.toUpperCase(c);
                l_capitalize = false;
                // Skips the plain append below so the uppercased letter is not added twice.
                continue;
            } 
            else if (Character.isWhitespace(c)) 
            {
                l_capitalize = true;
            }
            
            l_str += c;
            
        }
        return l_str;
    }



    /**
     * Runs only when a token is already held; without one it returns false without trying to sign
     * in. The body is sent exactly as given, and the response must be JSON. A missing "code"
     * counts as -1 and therefore as failure.
     */
    public boolean SendAnalyticData (String _analytic_data) {
          
         try {     
             if(mAccessToken != null && mAccessToken.length() > 0){
                 
                 // For example, display name "demo" gives the path "/v1/record/demo?".
                 String l_link_url = String.format(VLINK_SEND_ANALYTIC_DATA,mDisplayName);
                 String httpUrl = "https://" + getAnalyticsDomain() + ":" + VLINK_PORT + l_link_url;
                 
                 HashMap<String, String> l_header = new HashMap<String, String>();
                 
                 l_header.put(REQUEST_PROPERTY_APP_VER, mAppVersion);
                 l_header.put(REQUEST_PROPERTY_APP_ID, mAppIdMap.get(mPackageName));
                 l_header.put(REQUEST_PROPERTY_FIRMWARE_VERSION, android.os.Build.VERSION.RELEASE);
                 l_header.put(REQUEST_PROPERTY_DEVICE_HARDWARE_ID, QCA_AnalyticsHelper.getEncodeAndroidId(mContext));
                 l_header.put(REQUEST_PROPERTY_DEVICE_MODEL, getDeviceModelName());
                 l_header.put(REQUEST_PROPERTY_AUTHORIZATIOIN, REQUEST_PROPERTY_BEARER +this.mAccessToken);
                 
                 String l_response_text = connectorByPost(httpUrl, l_header, _analytic_data, true );
                 
                 JSONObject result = new JSONObject(l_response_text);
                 // A 4xx answer with a body also reaches this point, because connectorByPost
                 // returns that body instead of throwing.
                 int errorCode = result.has("code")?result.getInt("code") : -1;
                 mErrorCode = errorCode;
                 if (errorCode != 0) {
                     // Token expired
                     if(errorCode == 1013001 && !mIsResendingAnalytic)
                     {
                         String l_resend_data = _analytic_data;
                         //Get new token
                         if (signIn("client_credentials", "", "","")) {
                             // The flag is set before the nested call and cleared in finally, so
                             // the nested call cannot refresh again but later top-level calls
                             // still can.
                             mIsResendingAnalytic = true;
                             try {
                                 return SendAnalyticData(l_resend_data);
                             } finally {
                                 mIsResendingAnalytic = false;
                             }
                         }
                     }
                     return false;
                 }
                 return true;
             }
    
         } catch (QCA_CloudHttp4XxException e) {
             // Only an empty 4xx body throws this exception, and only five failed 5xx readings
             // throw the one below; parse and I/O errors go to the generic catch and leave
             // mErrorCode unchanged.
             mErrorCode = 9000001;
         } catch (QCA_CloudHttp5XxException e) {
             mErrorCode = 9000002;
         } catch (Exception e) {
             e.printStackTrace();
         }

        return false;
    }

    /**
     * Posts the token as a form field with no headers and returns true whenever the post completes
     * without throwing, whatever the response says. mAccessToken and the stored preference are
     * left unchanged.
     */
    public boolean signOut(String _access_token)
    {    
        boolean l_is_sign_out = false;
        try {
            if (_access_token != null && _access_token.length() > 0) {

                Log.d(TAG, "signOut requested");

                String httpUrl = "https://" + getAccountConnectionDomain() + ":" + VLINK_PORT + OAUTH_SIGNOUT;
                Log.d(TAG, "httpURL = " + httpUrl);

                HashMap<String, String> l_header = new HashMap<String, String>();

                ContentValues values = new ContentValues();
                values.put("access_token", _access_token);
                String query = getQuery(values);
                String l_response = connectorByPost(httpUrl, l_header, query, true);
                Log.d(TAG, "response: " + l_response);

                l_is_sign_out = true;
            }

        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        return l_is_sign_out;
    }


    /**
     * Sends a blob record to the storage analytics endpoint.
     *
     * <p>The request is a two-step flow:</p>
     * <ol>
     *   <li>{@code POST https://{storage_host}:443/v1.2/blob/{collection_id}/record} with the
     *       usual authentication headers and body {@code {"data": {...}}}. The response's
     *       {@code result} object carries an {@code upload_url} and optional
     *       {@code upload_headers}.</li>
     *   <li>{@code PUT} the content to the returned {@code upload_url}, sending only the
     *       returned {@code upload_headers}.</li>
     * </ol>
     *
     * <p>Failures are logged and reported via the return value; this method never throws.</p>
     *
     * @param collectionId collection identifier
     * @param recordData   JSON of the record's data object
     * @param content      body to PUT to the upload URL
     * @return {@code true} if the record was created and the upload answered with a 2xx status
     */
    public boolean SendBlobRecord(String collectionId, String recordData, String content) {
        // Passing true allows one token refresh and retry inside sendBlobRecord.
        return sendBlobRecord(collectionId, recordData, content, true);
    }

    private static final String BLOB_LOG_PREFIX = "[BlobRecord] ";

    /**
     * allowTokenRefresh is false on the recursive call, so the record is created at most twice per
     * public call. Unlike SendAnalyticData, this method signs in first when no token is held, and
     * it treats a response without "code" as success.
     */
    private boolean sendBlobRecord(String collectionId, String recordData, String content,
                                   boolean allowTokenRefresh) {
        // The byte count feeds only the log lines; a null content still reaches connectorByPut,
        // where body.getBytes throws and the catch returns false.
        int l_content_bytes = (content == null) ? 0 : content.getBytes(StandardCharsets.UTF_8).length;
        Log.d(TAG, BLOB_LOG_PREFIX + "start, collectionId=" + collectionId
                + ", bodyBytes=" + l_content_bytes + ", retryAllowed=" + allowTokenRefresh);
        try {
            String l_storage_host = getStorageDomain();
            if (l_storage_host.length() == 0) {
                Log.d(TAG, BLOB_LOG_PREFIX + "abort: no storage domain for this cloud site");
                return false;
            }

            //Sign in first when no access token is stored
            if (mAccessToken == null || mAccessToken.length() == 0) {
                if (!signIn("client_credentials", "", "", "")) {
                    Log.d(TAG, BLOB_LOG_PREFIX + "abort: client_credentials sign-in failed");
                    return false;
                }
            }

            String l_link_url = String.format(VLINK_BLOB_RECORD, collectionId);
            String httpUrl = "https://" + l_storage_host + ":" + VlinkController1_1.VLINK_PORT + l_link_url;

            HashMap<String, String> l_header = new HashMap<String, String>();
            l_header.put(REQUEST_PROPERTY_APP_VER, mAppVersion);
            l_header.put(REQUEST_PROPERTY_APP_ID, mAppIdMap.get(mPackageName));
            l_header.put(REQUEST_PROPERTY_FIRMWARE_VERSION, android.os.Build.VERSION.RELEASE);
            l_header.put(REQUEST_PROPERTY_DEVICE_HARDWARE_ID, QCA_AnalyticsHelper.getEncodeAndroidId(mContext));
            l_header.put(REQUEST_PROPERTY_DEVICE_MODEL, getDeviceModelName());
            l_header.put(REQUEST_PROPERTY_AUTHORIZATIOIN, REQUEST_PROPERTY_BEARER + this.mAccessToken);
            l_header.put("Content-Type", "application/json");

            // recordData is inserted verbatim and must already be JSON text: {"a":1} gives
            // {"data":{"a":1}}, and a null gives {"data":null}.
            String l_body = "{\"data\":" + recordData + "}";

            // Blob record requests set Content-Type to JSON, a header SendAnalyticData does not
            // send.
            String l_response_text = connectorByPost(httpUrl, l_header, l_body, true);

            JSONObject result = new JSONObject(l_response_text);
            int errorCode = result.has("code") ? result.getInt("code") : 0;
            mErrorCode = errorCode;

            if (errorCode != 0) {
                Log.d(TAG, BLOB_LOG_PREFIX + "create record rejected, code=" + errorCode
                        + ", message=" + result.optString("message", ""));
                // Token expired
                if (errorCode == 1013001
                        && allowTokenRefresh) {
                    if (signIn("client_credentials", "", "", "")) {
                        Log.d(TAG, BLOB_LOG_PREFIX + "token refreshed, retrying once");
                        return sendBlobRecord(collectionId, recordData, content, false);
                    }
                    Log.d(TAG, BLOB_LOG_PREFIX + "abort: token refresh failed");
                }
                return false;
            }

            JSONObject l_result = result.optJSONObject("result");
            if (l_result == null) {
                Log.d(TAG, BLOB_LOG_PREFIX + "abort: response has no result object");
                return false;
            }
            String l_upload_url = l_result.optString("upload_url", "");
            if (l_upload_url.length() == 0) {
                Log.d(TAG, BLOB_LOG_PREFIX + "abort: response carries no upload_url, recordId="
                        + l_result.optString("record_id", ""));
                return false;
            }
            Log.d(TAG, BLOB_LOG_PREFIX + "record created, recordId="
                    + l_result.optString("record_id", "") + ", uploading content");

            // Only the headers returned by the server are sent to the upload URL; the bearer token
            // and app headers built above do not go with the PUT.
            HashMap<String, String> l_upload_headers = new HashMap<String, String>();
            JSONObject l_headers_json = l_result.optJSONObject("upload_headers");
            if (l_headers_json != null) {
                Iterator<String> l_keys = l_headers_json.keys();
                while (l_keys.hasNext()) {
                    String l_key = l_keys.next();
                    // optString turns non-string header values into their string form, so a
                    // numeric value 5 is sent as "5".
                    l_upload_headers.put(l_key, l_headers_json.optString(l_key, ""));
                }
            }

            //Step 2: PUT the content to the upload URL with the returned headers only
            int l_put_code = connectorByPut(l_upload_url, l_upload_headers, content);
            // Any status from 200 to 299, such as 201 or 204, counts as uploaded; every other
            // status returns false.
            boolean l_uploaded = (l_put_code >= 200 && l_put_code < 300);
            Log.d(TAG, BLOB_LOG_PREFIX + (l_uploaded ? "uploaded" : "upload FAILED")
                    + ", putStatus=" + l_put_code + ", bodyBytes=" + l_content_bytes);
            return l_uploaded;

        } catch (Exception e) {
            Log.d(TAG, BLOB_LOG_PREFIX + "abort: " + e);
            return false;
        }
    }

    /**
     * Returns only the status code and never reads the response body. Exceptions propagate to
     * sendBlobRecord's catch. It uses a local connection, leaving mConnection untouched, and needs
     * a non-null body.
     */
    private int connectorByPut(String urlString, HashMap<String, String> header, String body)
            throws Exception {

        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("PUT");
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setReadTimeout(CONNECT_TIMEOUT);
            conn.setConnectTimeout(CONNECT_TIMEOUT);

            if (header != null) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    conn.addRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
            // Sets Content-Length to the UTF-8 byte count, which can exceed the character count:
            // "é" is one character but two bytes.
            conn.setFixedLengthStreamingMode(bodyBytes.length);
            OutputStream os = conn.getOutputStream();
            os.write(bodyBytes);
            os.flush();
            os.close();

            // getResponseCode waits for the server's answer to the streamed body before the
            // finally block disconnects.
            return conn.getResponseCode();

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Posts form-encoded credentials without an Authorization header and reads "access_token" from
     * the JSON reply. An unknown grant type sends only client_id and client_secret. Any failure,
     * including a reply without access_token, returns false.
     */
    public boolean signIn(String _grant_type, String _user_id, String _password,String _token)
    {
        boolean l_is_sign_in = false;
        try
        {
            String httpUrl = "https://" + this.getAccountConnectionDomain() + ":" + VlinkController1_1.VLINK_PORT + OAUTH_TOKEN;
            HashMap<String, String> l_header = new HashMap<String, String>();

            l_header.put(REQUEST_PROPERTY_APP_VER, mAppVersion);
            l_header.put(REQUEST_PROPERTY_APP_ID, mAppIdMap.get(mPackageName));
            l_header.put(REQUEST_PROPERTY_FIRMWARE_VERSION, android.os.Build.VERSION.RELEASE);
            l_header.put(REQUEST_PROPERTY_DEVICE_HARDWARE_ID, QCA_AnalyticsHelper.getEncodeAndroidId(mContext));
            l_header.put(REQUEST_PROPERTY_DEVICE_MODEL, getDeviceModelName());

            ContentValues values = new ContentValues();
            // Id and key come from the asset lines chosen for the current site type.
            values.put("client_id", mAppId);
            values.put("client_secret", mAppKey);

            if(_grant_type.equals("authorization_code"))
            {
                values.put("grant_type", "authorization_code");
                // For this grant _token carries the authorization code; _user_id and _password are
                // ignored.
                values.put("code", _token);
                values.put("redirect_uri",mRedUrl);
            }            
            else if(_grant_type.equals("client_credentials"))
            {
                values.put("grant_type", "client_credentials");    
            }
            else if(_grant_type.equals("exchange_token"))
            {
                values.put("grant_type", "exchange_token");      
                values.put("access_token", "");     
            }
            else if(_grant_type.equals("password"))
            {
                values.put("grant_type", "password");    
                values.put("username", _user_id);
                values.put("password", _password);
            }
            
            Log.d(TAG, "log > httpURL = " +httpUrl);
            String query = getQuery(values);
            String l_response_text = connectorByPost(httpUrl, l_header, query, true );
            Log.d(TAG, "log > response received, length: " + l_response_text.length());
            JSONObject l_json = new JSONObject(l_response_text);
            mAccessToken = l_json.getString("access_token");            
            // Persisting the token here is what lets a new instance reuse it through
            // getAccessTokenFromDB.
            setAccessTokenToDB();
            l_is_sign_in = true;

        } catch (Exception e) {
            Log.d(TAG, e.toString());
            // Only the in-memory token is cleared; the stored preference keeps the previous value,
            // so a new instance would load it again.
            mAccessToken = "";
            l_is_sign_in = false;
        }
        return l_is_sign_in;     
    }

    /**
     * URL-encodes each key and value and joins the pairs with '&': username "a b" and grant_type
     * "password" give "username=a+b&grant_type=password" in the order valueSet iterates. A null
     * value would throw when toString is called on it.
     */
    private String getQuery(ContentValues params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, Object> entry : params.valueSet())
        {
            if (first)
            {
                first = false;
            }
            else
            {
                result.append("&");
            }

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Returns the body of a 200 or of a non-empty 400–417 answer, each line followed by "\n", and
     * returns an empty string for any other status outside 500–510. Each pass of the loop opens a
     * new connection and writes the body again, so a retried request is complete.
     */
    private String connectorByPost(String _url, HashMap<String, String> _header, String _body, boolean _is_https) throws Exception
    {
        String l_response_data = "";
        mConnection = null;

        try {
            // A status from 500 to 510 waits 1 s, then 2 s, then 3 s (6 s in all), resending the
            // request each time. On the fourth such reading it throws QCA_CloudHttp5XxException.
            // A 400–417 or 200 status leaves the loop at once.
            int retryCount = 0;
            while (retryCount <= MAX_API_RETRY){
            URL url = new URL(_url);
            mConnection = (HttpURLConnection) url.openConnection();
            // With _is_https true the connection is cast to HttpsURLConnection, so the URL must
            // use https.
            if (_is_https) {
                mConnection = (HttpsURLConnection) url.openConnection();
            }

            mConnection.setRequestMethod("POST"); // 指定使用POST method
            mConnection.setUseCaches(false); // 不使用快取
            mConnection.setDoInput(true); // response
            mConnection.setDoOutput(true); // request was post
            mConnection.setReadTimeout(CONNECT_TIMEOUT); // 設定JAVA讀取的逾時時間
            mConnection.setConnectTimeout(CONNECT_TIMEOUT); // 設定連線逾時時間


             // A null header map and an empty one both skip this block.
             if (_header != null)
                 if (_header.size() > 0) {
                    for (Map.Entry<String, String> entry : _header.entrySet()) {
                        mConnection.addRequestProperty(entry.getKey(), entry.getValue());
                    }
                }

            // The length is counted in UTF-8 bytes, and the same bytes are written, so the two
            // counts agree. getQuery output is always ASCII.
            byte[] l_body_bytes = (_body != null) ? _body.getBytes(StandardCharsets.UTF_8) : null;
            // With a null body no length is fixed, but the output stream is still opened, so the
            // request goes out with an empty body.
            if (_body != null)
                mConnection.setFixedLengthStreamingMode(l_body_bytes.length);

            DataOutputStream dos = new DataOutputStream(mConnection.getOutputStream());
            if (_body != null) {
                dos.write(l_body_bytes);
            }

                // Reading the status code is what sends the request and waits for the answer.
                int l_response_code = mConnection.getResponseCode();
                Log.d(TAG, "connector response code: " +l_response_code);
                if(l_response_code >=500 && l_response_code <=510){

                    if(retryCount != MAX_API_RETRY){
                        retryCount ++;
                        // The connection is closed before sleeping; the next pass opens a new one.
                        // An interrupted sleep throws InterruptedException to the caller.
                        mConnection.disconnect();
                        Thread.sleep(retryCount*1000);

                        Log.d(TAG, "connectorByPost Max try test: "+retryCount);

                    }else{
                        throw new QCA_CloudHttp5XxException();
                    }
                }else if(l_response_code >=400 && l_response_code <=417){

                    // The body of an error answer is available only from the error stream, not
                    // from getInputStream.
                    InputStream response = mConnection.getErrorStream();
                    BufferedReader reader = new BufferedReader(
                        new InputStreamReader(response));
                    StringBuilder builder = new StringBuilder();

                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line + "\n");
                    }

                    Log.d(TAG, "4xx StringBuilder: " + builder);
                    // A 4xx answer with an empty body becomes an exception, while a non-empty one
                    // is returned for the caller to parse.
                    if(builder.toString().equals("")){
                        throw new QCA_CloudHttp4XxException();

                    }else{
                        l_response_data = builder.toString();
                    }

                    break;
                }else if(l_response_code == 200){
                
                    BufferedReader rd = new BufferedReader(new InputStreamReader(mConnection.getInputStream()));
                    StringBuilder builder = new StringBuilder();

                    String line;
                    while ((line = rd.readLine()) != null) {
                        builder.append(line + "\n");
                    }

                    l_response_data = builder.toString();

                    break;
                }else{
                    // Other status codes are not retried
                    break;
                }
            }
        } catch (MalformedURLException e) {
            Log.d(TAG, e.toString());
            // Rethrown after logging so callers can map the failure; the finally block below still
            // closes the connection.
            throw e;
        } catch (IOException e) {
            Log.d(TAG, e.toString());
            throw e;
        } finally {
            if (mConnection != null) {
                mConnection.disconnect();
                mConnection = null;
            }
        }

        return l_response_data;
    }

    /**
     * Returns an empty string when no token has been restored or obtained.
     */
    public String getAccessToken()
    {
        return mAccessToken;
    }
    
    /**
     * Returns an empty string when the context is null, when nothing is stored or when the read
     * fails.
     */
    private String getAccessTokenFromDB()
    {
        String l_access_token ="";
        if( mContext != null )
        {
            try
            {
                SharedPreferences sharedPreferencesAccessToken = mContext.getSharedPreferences( ACCESSTOKEN_PREFERENCES_NAME, Context.MODE_PRIVATE );
                l_access_token = sharedPreferencesAccessToken.getString( ACCESSTOKEN_PREFERENCE_KEY_VALUE, "" );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }
        return l_access_token;
    }    
    
    private void setAccessTokenToDB()
    {
        try
        {

            // Only a non-empty token is written, so a failed sign-in never overwrites a stored
            // token.
            if( mContext != null && mAccessToken != null && ( !mAccessToken.isEmpty() ) )
            {
                SharedPreferences sharedPreferencesAccessToken = mContext.getSharedPreferences( ACCESSTOKEN_PREFERENCES_NAME, Context.MODE_PRIVATE );
                // commit writes synchronously and its boolean result is not checked.
                sharedPreferencesAccessToken.edit().putString( ACCESSTOKEN_PREFERENCE_KEY_VALUE, mAccessToken ).commit();
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }    
    
}
