/*
 * Downloads the recorded clip of one camera channel between two timestamps as an MP4 file in the
 * output folder, then registers it with the media library. doWork picks the route. With a Center
 * login it tries each owner candidate and its endpoints through doCenterWork and downloadFrom.
 * Otherwise it uses the station session, preferring a Center proxy URL from
 * buildCenterProxyExportUrl over the station's own recording-file path. Every route ends in
 * doDownloadFile, which streams the response, checks free space, reports progress and leaves its
 * outcome in nResult. onDone and onError both notify the callback, which then reads getResult,
 * getResponseCode and getInternalErrno.
 */
package com.zendavel.qvr.qvrasynctask;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.zendavel.qdk.qtshttp.IQtsHttpTransferedProgressListener;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.center.CenterAutonomy;
import com.zendavel.qvr.center.CenterAutonomyRoute;
import com.zendavel.qvr.center.CenterCgi;
import com.zendavel.qvr.center.CenterEndpointCache;
import com.zendavel.qvr.center.CenterEndpointOrigin;
import com.zendavel.qvr.center.CenterSession;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterStreamUrls;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.common.SensitiveUrlSanitizer;
import com.zendavel.qvr.export.ExportByteProgress;
import com.zendavel.qvr.export.StorageEstimator;
import com.zendavel.qvr.qtshttp.qvrstation.QVRStation;
import com.zendavel.qvr.service.QVRServiceManager;
import com.lanmetro.common.library.sdcard.QCL_File;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Outcome codes left in nResult: 0 when the file was saved, -1 by default and for a cancelled
 * download or a non-JSON error body, -998 for a socket timeout, -999 for too little free space,
 * and otherwise the error code the server returned.
 */
public class DownloadExportFileTask extends QVRRequest<Void> {

    // The download is stopped when the output volume has less free space than this.
    private static final long LOW_SPACE_BYTES = 32L * 1024L * 1024L;

    private final QVRStationAPI mQVRStationAPI;

    private final QVRRequestCallback mCallback;
    /**
     * Receives a percentage from 0 to 100, while mByteListener receives raw byte counts.
     */
    protected IQtsHttpTransferedProgressListener mProgressListener = null;
    protected ExportByteProgress mByteListener = null;
    /**
     * Throttling marks shared by the reportBytes calls: the byte count and uptime of the last
     * report that went out.
     */
    private long mLastReportedBytes = 0;
    private long mLastReportAtMs = 0;
    protected String mGUID = "";
    protected int mStream = 0;
    protected String mOutputFolder = "";
    protected long mStartTimeMs = 0;
    protected long mEndTimeMs = 0;
    /**
     * Read by doWork to decide whether to register the file, and by the callback through
     * getResult.
     */
    protected int nResult = -1;
    /**
     * Stays 200 until a request gets as far as conn.getResponseCode().
     */
    protected int nResponseCode = HttpURLConnection.HTTP_OK;
    /**
     * Filled only when the server's error_code is a string that does not start with "0x".
     */
    protected String strInternalErrno = "";
    /**
     * Re-read in the constructor and at the start of each doDownloadFile call, so the latest API
     * root is used.
     */
    protected String mAPIPath = QVRServiceManager.getInstance().getAPIRoot();;

    protected SimpleDateFormat mSimpleDateFormat;
    private Context mContext;

    public DownloadExportFileTask(Context context, QVRStationAPI qvrStationAPI, String outputFolder, String strGUID, int nStream, long startTimeNeedMillis, long endTimeNeedMillis, IQtsHttpTransferedProgressListener progressListener, QVRRequestCallback callback) {
        // Same as the full constructor but without a byte-progress listener, so reportBytes never
        // reports anything.
        this(context, qvrStationAPI, outputFolder, strGUID, nStream, startTimeNeedMillis, endTimeNeedMillis, progressListener, callback, null);
    }

    public DownloadExportFileTask(Context context, QVRStationAPI qvrStationAPI, String outputFolder, String strGUID, int nStream, long startTimeNeedMillis, long endTimeNeedMillis, IQtsHttpTransferedProgressListener progressListener, QVRRequestCallback callback, ExportByteProgress byteProgress) {
        mQVRStationAPI = qvrStationAPI;
        mCallback = callback;
        mAPIPath = QVRServiceManager.getInstance().getAPIRoot();
        mContext = context;

        mOutputFolder = outputFolder;
        mGUID = strGUID;
        mStream = nStream;
        mStartTimeMs = startTimeNeedMillis;
        mEndTimeMs = endTimeNeedMillis;
        mProgressListener = progressListener;
        mByteListener = byteProgress;

        // The formatter applies the service's time zone, so the time parts of the file name are in
        // that zone and not in the device's zone.
        mSimpleDateFormat = QVRServiceManager.getInstance().getSimpleDateFormatWithTimeZone("yyyy-MM-dd_HHmmss");
    }

    /**
     * Throttled byte progress: reported after at least 256 KiB or 200 ms since the last report.
     */
    private void reportBytes(long done, long total) {
        if (mByteListener == null) return;
        long now = SystemClock.uptimeMillis();
        // Either bound is enough. For example, 100 KiB received 50 ms after the last report is
        // held back, while 300 KiB, or any amount after 200 ms, goes out. Because mLastReportAtMs
        // starts at 0, the first call reports once the device has been up for more than 200 ms.
        if (done - mLastReportedBytes >= 256L * 1024L || now - mLastReportAtMs >= 200L) {
            mLastReportedBytes = done;
            mLastReportAtMs = now;
            mByteListener.onBytes(done, total);
        }
    }

    // -999: not enough free space on the output volume (before or during the download).
    public int doDownloadFile(QtsHttpSession session, String strFileDestFullPath, String strAPICommand, IQtsHttpTransferedProgressListener progressListener) throws Exception{
        String strUrl = "";
        // Reset so that a value left by an earlier attempt of this task does not leak into this
        // call's outcome.
        nResult = -1;

        mAPIPath = QVRServiceManager.getInstance().getAPIRoot();

        if (progressListener != null) {
            progressListener.onProgress(0);
        }

        HttpURLConnection conn = null;
        HttpsURLConnection sslConn = null;
        long lTotalSize = 0;
        String strContentType = "";

        // Absolute URL (http/https): open it directly instead of building one from the session host.
        if (strAPICommand != null && (strAPICommand.startsWith("https://") || strAPICommand.startsWith("http://"))) {
            boolean isHttps = strAPICommand.startsWith("https://");
            conn = (HttpURLConnection) new URL(strAPICommand).openConnection();
            if (isHttps) {
                sslConn = (HttpsURLConnection) conn;
                // The trust settings are keyed by the session's server ID, which
                // buildCenterProxyExportUrl may have set to the route's trust key beforehand.
                QtsHttpConnection.setSSLConnectionInfo(sslConn, session.getServerID(), session.isKeepCertificate());
            }
            strUrl = strAPICommand;
        } else if(session.isSecureConnection()){
            strUrl = "https://" + session.getHostName() + ":" + session.getSSLPortNum() + strAPICommand;
            URL url = new URL(strUrl);
            conn = (HttpsURLConnection) url.openConnection();
            sslConn = (HttpsURLConnection) conn;
            QtsHttpConnection.setSSLConnectionInfo(sslConn, session.getServerID(), session.isKeepCertificate());
        } else {
            strUrl = "http://" + session.getHostName() + ":" + session.getPortNum() + strAPICommand;
            URL url = new URL(strUrl);
            conn = (HttpURLConnection) url.openConnection();
        }
        Log.d("DownloadExportFileTask", "Download: " + SensitiveUrlSanitizer.sanitize(strUrl));

        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("GET");
        conn.setReadTimeout(session.getTimeOutMilliseconds());
        conn.setConnectTimeout(session.getTimeOutMilliseconds());
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        conn.setRequestProperty("User-agent", session.getAgentName());
        conn.setRequestProperty("Connection", "Keep-Alive");

        // Sending the request happens here. A SocketTimeoutException thrown at this point
        // propagates to doWork or downloadFrom, which turn it into -998.
        nResponseCode = conn.getResponseCode();

        InputStream inputstream = null;
        try {
        if(session.isSecureConnection()){
            sslConn = (HttpsURLConnection) conn;
            lTotalSize = sslConn.getContentLength();
            strContentType = sslConn.getContentType();

            // A status below 400 has its body in the input stream. Otherwise the body is in the
            // error stream, which the non-MP4 branch below parses as JSON.
            if(nResponseCode < 400){
                inputstream = conn.getInputStream();
            } else {
                inputstream = sslConn.getErrorStream();
            }
        } else {
            lTotalSize = conn.getContentLength();
            strContentType = conn.getContentType();

            if(nResponseCode < 400){
                inputstream = conn.getInputStream();
            } else {
                inputstream = conn.getErrorStream();
            }
        }

        Log.d("DownloadExportFileTask", "ResponseCode: " + nResponseCode);
        Log.d("DownloadExportFileTask", "Size: " + lTotalSize);
        Log.d("DownloadExportFileTask", "ContentType: " + strContentType);

        // Only an HTTP 200 with a content type containing "mp4" is written to disk. Every other
        // response, including a 200 with another type, goes to the error-body branch.
        if(nResponseCode == 200 && strContentType.toLowerCase().contains("mp4")){
            long lLocalTotalSize = lTotalSize;

            // Without a Content-Length, estimate the file size from a 1920x1080 fallback bitrate and the
            // clip duration, so the free-space preflight and the progress bar have a denominator.
            if (lLocalTotalSize <= 0) {
                lLocalTotalSize = StorageEstimator.estimateBytes(
                        StorageEstimator.fallbackBitrateBps(1920, 1080),
                        mEndTimeMs - mStartTimeMs);
            }

            // The check runs before the output file is opened, so returning -999 here leaves
            // nothing to delete.
            long available = new QCL_File(mContext, mOutputFolder).getFreeSpace();
            if (StorageEstimator.preflight(available, lLocalTotalSize) == StorageEstimator.Verdict.NO_SPACE) {
                Log.d("DownloadExportFileTask", "Size: " + lLocalTotalSize + " Free: " + available);
                return -999;
            }

            if(progressListener != null){
                progressListener.onProgress(5);
            }
            if (mByteListener != null) {
                // This gets the raw Content-Length, which may be 0 or -1 when the header is
                // missing. The percentage uses the estimate instead.
                mByteListener.onBytes(0, lTotalSize);
            }

            OutputStream out = CommonFunctions.getDCIMOutputStream(mContext, strFileDestFullPath , true);
            byte[] buffer = new byte[8192];
            double dlReceivedBytes = 0;

            try {
            while (true)
            {
                int byteRead = inputstream.read(buffer);

                dlReceivedBytes += byteRead;

                // read returns -1 at the end of the stream, which ends the loop.
                if (byteRead <= 0)
                {
                    break;
                }

                out.write(buffer, 0, byteRead);

                // free space fell below the 32 MiB buffer zone (checked once per 8 MiB)
                long totalBytes = (long) dlReceivedBytes;
                // Shifting by 23 gives the 8 MiB block index. For example, going from 8,380,000 to
                // 8,388,192 bytes stays in block 0, so there is no check. The next 8192 bytes
                // reach 8,396,384, which is block 1, so free space is measured once. If it is
                // under 32 MiB, the partial file is deleted and -999 is returned.
                if (totalBytes >> 23 != ((long) (dlReceivedBytes - (double) byteRead)) >> 23
                        && new QCL_File(mContext, mOutputFolder).getFreeSpace() < LOW_SPACE_BYTES) {
                    Log.d("DownloadExportFileTask", "volume nearly full, stopping the download");
                    out.close();
                    deletePartialFile(strFileDestFullPath);
                    return -999;
                }

                // report received bytes against the Content-Length
                if (mByteListener != null) {
                    try {
                        reportBytes(totalBytes, lTotalSize);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

                if(progressListener != null){
                    // The first 5% is the start value and the result is capped at 95. For example,
                    // 5,000,000 of 10,000,000 bytes gives 5 + 50 = 55, while 9,500,000 bytes gives
                    // 100, reported as 95. Only the end of the download sends 100.
                    int currentprogess = 5 + (int) (dlReceivedBytes / (double) lLocalTotalSize * 100);
                    try {
                        progressListener.onProgress(Math.min(95, currentprogess));
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

                // Cancellation is checked after each chunk is written. The partial file is removed
                // after the loop.
                if(isCancelled()){
                    break;
                }
            } // while
            out.flush();
            out.close();
            } catch (Exception e) {
                try { out.close(); } catch (Exception ignored) { }
                deletePartialFile(strFileDestFullPath);
                throw e;
            }
            Log.d("DownloadExportFileTask", "Write to: "+ strFileDestFullPath + " Success");

            if(!isCancelled() && progressListener != null) {
                progressListener.onProgress(100);
            } else if(isCancelled()) {
                deletePartialFile(strFileDestFullPath);
            }

            // A cancelled download returns -1, so doWork does not register a file that was
            // deleted.
            return (isCancelled())? -1: 0;
        }else{
            try {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputstream));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    response.append(line);
                }

                // A body that is neither a JSON object nor a JSON array returns -1 and leaves
                // strInternalErrno unchanged.
                if (!isJSONValid(response.toString())) {
                    Log.d("DownloadExportFileTask", "Return: " + SensitiveUrlSanitizer.sanitize(String.valueOf(response)));
                    return -1;
                }

                Map<String, Object> result = CommonFunctions.jsonToMap(response.toString());
                if (result.containsKey("error_code")
                        && result.get("error_code") instanceof String
                        && ((String) result.get("error_code")).regionMatches(true, 0, "0x", 0, 2)) {
                    // The hex digits after "0x" are parsed as a long and then cast to int, so
                    // "0x1F" gives 31 and "0x80000001" gives -2147483647.
                    nResult = (int) Long.parseLong(((String) result.get("error_code")).substring(2), 16);
                } else if (result.containsKey("error_code")
                        && result.get("error_code") instanceof Integer) {
                    nResult = (Integer) result.get("error_code");
                } else if (result.containsKey("error_code")
                        && result.get("error_code") instanceof String) {
                    // A string error_code that is not hex, for example a decimal string, is kept
                    // as text, and nResult stays at -1.
                    strInternalErrno = (String) result.get("error_code");
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            // With no error_code in the body, nResult is still -1 from the reset at the top.
            return nResult;
        }
        } finally {
            if (inputstream != null) {
                try { inputstream.close(); } catch (Exception ignored) { }
            }
            // Runs on every exit, including the -999 returns and rethrown exceptions, so the
            // connection is always released.
            conn.disconnect();
        }
    }

    public String getDownloadFileDestFullPath(){
        // Adds a trailing slash only when the folder lacks one, so the file name is never glued to
        // the folder name.
        String strDestFullFilePath = (mOutputFolder.endsWith("/"))? mOutputFolder: mOutputFolder +"/";

        return strDestFullFilePath + getExportFileName();
    }

    public String getExportFileName(){
        // exportFileName: YYYY-MM-DD_HHmmss_YYYY-MM-DD_HHmmss_{GUID}.mp4
        return String.format("%s_%s_%s.mp4",
                mSimpleDateFormat.format(mStartTimeMs),
                mSimpleDateFormat.format(mEndTimeMs), mGUID);
    }

    public int getResult()
    {
        return nResult;
    }

    public String getInternalErrno()
    {
        return strInternalErrno;
    }

    public int getResponseCode()
    {
        return nResponseCode;
    }

    @Override
    protected Void doWork() {

        try {

            // Center login: download through the Center autonomy routes.
            if (CenterSessionStore.isLoggedIn()) {
                doCenterWork();
                if (nResult >= 0) {
                    addVideo(new QCL_File(mContext, getDownloadFileDestFullPath()));
                }
                return null;
            }

            if(mQVRStationAPI == null){
                return null;
            }
            QVRStation mQVRStation = mQVRStationAPI.getQVRStation();
            if(mQVRStation == null){
                return null;
            }
            QtsHttpSession session = mQVRStation.getSession();
            if(session == null){
                return null;
            }

            // Use the Center-relayed proxy URL when one applies, otherwise the station's own CGI path.
            String centerProxyExportUrl = buildCenterProxyExportUrl(session);
            if (centerProxyExportUrl != null) {
                Log.d("DownloadExportFileTask", "[AutonomyProxy] export route via Center: " + SensitiveUrlSanitizer.sanitize(centerProxyExportUrl));
                nResult = doDownloadFile(session, getDownloadFileDestFullPath(), centerProxyExportUrl, mProgressListener);
            } else {
                // The session ID travels in the query as sid, together with the channel GUID, the
                // stream index and the time range in milliseconds.
                String strAPICommand_CacheIdleTime = String.format("/%s/camera/recordingfile/%s/%d?sid=%s&ver=1.1.0&start_time=%d&end_time=%d", mAPIPath, mGUID, mStream, session.getSID(), mStartTimeMs, mEndTimeMs);
                nResult = doDownloadFile(session, getDownloadFileDestFullPath(), strAPICommand_CacheIdleTime, mProgressListener);
            }
            if (nResult >= 0) {
                addVideo(new QCL_File(mContext, getDownloadFileDestFullPath()));
            }

        } catch (SocketTimeoutException e) {
            // Timeouts get their own code, -998. Other exceptions leave nResult as doDownloadFile
            // last set it.
            nResult = -998;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /** Tries each owner candidate of the channel in turn until one download succeeds. Stops on cancel. */
    private void doCenterWork() {
        CenterSession s = CenterSessionStore.get();
        // Without a Center session or server there is no route, so nResult stays at its default of
        // -1.
        if (s == null || s.server == null) return;
        // Owner candidates for this channel at the start time.
        for (CenterAutonomy owner : CenterTopology.resolveOwnerCandidates(mGUID, mStartTimeMs)) {
            // Candidates are tried in the order returned. The first successful download ends the
            // search.
            if (downloadFrom(s, owner)) return;
            if (isCancelled()) return;
        }
    }

    private boolean downloadFrom(CenterSession s, CenterAutonomy auto) {
        // The cached origin is tried first, with DIRECT as the default, and then the other one.
        // For example, a cached PROXY gives the order PROXY, DIRECT.
        CenterEndpointOrigin first = CenterEndpointCache.peek(auto.key());
        if (first == null) first = CenterEndpointOrigin.DIRECT;
        CenterEndpointOrigin second = first == CenterEndpointOrigin.DIRECT
                ? CenterEndpointOrigin.PROXY : CenterEndpointOrigin.DIRECT;
        for (CenterEndpointOrigin origin : new CenterEndpointOrigin[]{first, second}) {
            if (isCancelled()) return false;
            CenterAutonomyRoute route = CenterStreamUrls.resolveRoute(s.server, auto, origin);
            String url = route.cgiAuthed("/camera/recordingfile/" + mGUID + "/" + mStream,
                    "ver=1.1.0&start_time=" + mStartTimeMs + "&end_time=" + mEndTimeMs);
            // An origin for which the route builds no URL is skipped.
            if (url == null) continue;
            try {
                QtsHttpSession dlSession = CenterCgi.newSession(
                        URI.create(url), route.trustKey, 60000);
                Log.d("DownloadExportFileTask", "[Center] export via " + origin + ": " + SensitiveUrlSanitizer.sanitize(url));
                nResult = doDownloadFile(dlSession, getDownloadFileDestFullPath(), url, mProgressListener);
                // A failure that was not a cancellation falls through to the next origin.
                if (nResult >= 0 || isCancelled()) {
                    if (nResult >= 0 && origin != first) {
                        // The cache is updated only when the second origin succeeded, so that the
                        // next export tries it first.
                        CenterEndpointCache.publish(auto.key(), origin);
                    }
                    return nResult >= 0;
                }
            } catch (SocketTimeoutException e) {
                // The timeout code stays in nResult if no later origin succeeds.
                nResult = -998;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the Center-relayed export URL for the GUID when the owning autonomy's cached origin is PROXY
     * and the proxy route applies to the Center server; otherwise null. Sets the route's trust key as the
     * session's server ID.
     */
    private String buildCenterProxyExportUrl(QtsHttpSession session) {
        CenterSession s = CenterSessionStore.get();
        // A null return makes doWork use the station's own recording-file path.
        if (s == null || s.server == null) return null;
        // Owner by channel GUID and start time.
        CenterAutonomy owner = CenterTopology.findAutonomyByChannelGuidAt(mGUID, mStartTimeMs);
        if (owner == null) return null;
        CenterEndpointOrigin origin = CenterEndpointCache.peek(owner.key());
        // Only a cached PROXY origin selects this relay. Any other origin, or none, returns null.
        if (origin != CenterEndpointOrigin.PROXY) return null;
        if (!CenterStreamUrls.isAutonomyProxyApplicable(s.server)) return null;
        CenterAutonomyRoute route = CenterStreamUrls.resolveRoute(s.server, owner, origin);
        // This changes the caller's session. doDownloadFile later passes this ID to the HTTPS
        // trust setup.
        session.setServerID(route.trustKey);
        return route.cgiAuthed("/camera/recordingfile/" + mGUID + "/" + mStream,
                "ver=1.1.0&start_time=" + mStartTimeMs + "&end_time=" + mEndTimeMs);
    }

    protected android.net.Uri addVideo(QCL_File f) {
        // The file is scanned on every Android version; the MediaStore row below is added only
        // before Android 10.
        android.media.MediaScannerConnection.scanFile(mContext, new String[]{ f.toString() }, null, null);

        // Android 10+: no MediaStore insert; only the media scan above is done.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            return null;
        }

        android.content.ContentValues cv = new android.content.ContentValues(3);
        cv.put(android.provider.MediaStore.Video.Media.TITLE, getExportFileName());
        cv.put(android.provider.MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // The MediaStore entry points at the file's absolute path, with the export file name as
        // its title.
        cv.put(android.provider.MediaStore.Video.Media.DATA, f.getAbsolutePath());
        // The insert goes through the service manager's context rather than mContext.
        return QVRServiceManager.getInstance().getContext().getContentResolver()
                .insert(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
    }


    private void deletePartialFile(String filePath){
        try {
            QCL_File partialFile  = new QCL_File(mContext, filePath);
            if(partialFile.exists()){
                // Both calls run: deleteOnExit registers removal at VM exit in case the immediate
                // delete does not remove the file. Exceptions are logged and swallowed.
                partialFile.deleteOnExit();
                partialFile.delete();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    public boolean isJSONValid(String test) {
        try {
            // Accepts either a JSON object or a JSON array; only text that fails both parses
            // counts as invalid.
            new JSONObject(test);
        } catch (JSONException ex) {
            // e.g. in case JSONArray is valid as well...
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }


    @Override
    protected void onDone(Void result) {
        if (null != mCallback) {
            // The callback is the only completion signal, so it must read the outcome getters
            // here.
            mCallback.notifyTaskComplete(this);
        }
    }

    @Override
    protected void onError(final Exception e)
    {
        super.onError(e);
        if (null != mCallback) {
            // Also runs on failure, so the callback sees whatever nResult and nResponseCode were
            // reached.
            mCallback.notifyTaskComplete(this);
        }
    }
}
