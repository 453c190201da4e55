/*
 * Fetches one video frame from a station stream, either live or playback from a given second,
 * decodes it and saves it as a JPEG in the snapshot cache, then reports the file URI or an error
 * to a callback. doInBackground skips the fetch when the file already exists, unless forced, and
 * otherwise calls fetchData up to three times. fetchData opens the HTTP(S) stream, and parseStream
 * splits it into frames and queues them in listFrames. A separate decode thread takes frames from
 * that queue and feeds FFMpegDecoder, which hands pictures back through notifyReciveBitmap; that
 * stores the image, sets isFileExist and stops the decode thread. listFrames is shared under its
 * own monitor, and whichever side finishes closes the decoder under mDecoderLock.
 */
package com.zendavel.qvr.qvrstreamtask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qvr.common.CommonResource;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.decoder.Codec;
import com.zendavel.qvr.decoder.FFMpegDecoder;
import com.zendavel.qvr.decoder.QVRMediaFrameHeader;
import com.zendavel.qvr.fisheye.Dewarp;
import com.zendavel.qvr.qtshttp.qvrstation.QVRStation;
import com.zendavel.qvr.qvrasynctask.QVRAsyncTaskBase;
import com.zendavel.qvr.service.QVRServiceManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class QVRSnapshotTask extends QVRAsyncTaskBase implements FFMpegDecoder.FFMpegDecoderDelegate{
    public static final String TAG = "QVRSnapshotTask";
    private QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    private QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();

    private String mGUID;
    /**
     * Reassigned in each constructor before the file name is built from it.
     */
    protected String mCahceFolder = QVRServiceManager.getInstance().getSnapshotCache();
    /**
     * Full path of the JPEG, built once in the constructor from the GUID, the mode and the start
     * time.
     */
    protected String mSnapshotFileName = "";

    /**
     * When true, doInBackground fetches again even if the cached file already exists.
     */
    protected boolean mForce = false;

    /**
     * Volatile so the decode thread sees a stop request set by doInBackground, notifyReciveBitmap
     * or onPostExecute.
     */
    private volatile boolean bCanceledThread = false;
    /**
     * Never reassigned in the shown code; when false, decodeFrame drops q265 and 265+ frames.
     */
    private boolean bSupport265 = true;
    private FFMpegDecoder ffmpegVideoDecoder = null;
    // Held while the decoder is closed and cleared, which both the decode thread and the main
    // thread do, so it is closed once and never found cleared between the check and Close.
    private final Object mDecoderLock = new Object();
    /**
     * Queue of complete frames: parseStream appends and the decode thread removes from the front,
     * always while holding this list's monitor.
     */
    protected ArrayList<QVRMediaFrameHeader> listFrames = new ArrayList<>();
    /**
     * Byte count of a raw frame header; parseStream collects this many bytes before parsing one.
     */
    static final int dwFrameDataSizeBit = QVRMediaFrameHeader.HEADER_SIZE;
    private Thread mThread = null;
    /**
     * Count of failed decodes; a stored bitmap resets it, and too many failures cancel the task.
     */
    private int mErrorCount = 0;

    /**
     * Replaced with the codec of each decoded frame; getMaxFrameCount reads it to pick the queue
     * limit.
     */
    private Codec mCodec = new Codec("");
    private BitmapFactory.Options options = new BitmapFactory.Options();
    private QVRStation mQVRStation = null;

    /**
     * Zero means live; any positive value means playback from that second.
     */
    private long mStartTimeSeconds = 0;

    /**
     * Set when the first video frame is queued; tells a stream end apart from a stream that never
     * yielded a frame.
     */
    private boolean isGotFrame = false;
    protected boolean isFileExist = false;
    /**
     * Frames are dropped until a key frame arrives, so decoding never starts on a delta frame; set
     * again when an overflowing queue is cleared.
     */
    private boolean waitForKeyFrame = true;

    private String mStrUrl = "";

    private int nResponseCode = -1;

    protected GetSnapshotImageUriTaskInterface mCallback = null;
    protected Object mObject = null;

    /**
     * Body of the decode thread: polls listFrames every 10 ms, decodes each frame it takes, and on
     * exit closes the decoder under mDecoderLock.
     */
    private Runnable DecodeRunnable = new Runnable()
    {
        public void run()
        {
            try
            {
                while(!bCanceledThread)
                {
                    QVRMediaFrameHeader frame = null;
                    // Any exception here, including an interrupted sleep, is swallowed so one bad
                    // frame or an interrupt does not end the loop; only bCanceledThread does.
                    try
                    {
                        synchronized (listFrames)
                        {
                            if(!listFrames.isEmpty())
                            {
                                frame = listFrames.remove(0);
                            }
                        }
                        // Once cancelled, decodeFrame gets null and ignores it, and the loop then
                        // exits at its condition.
                        if(frame != null || bCanceledThread)
                        {
                            decodeFrame(frame);
                        }
                        else
                        {
                            //sleep 10 ms
                            Thread.sleep(10);
                        }
                    }catch (Exception e){
                    }
                }
            }catch (Exception e){
            }finally{
                // Same lock as notifyReciveBitmap, onPostExecute and onCancelled, which close this
                // decoder too.
                synchronized (mDecoderLock)
                {
                    if(ffmpegVideoDecoder != null)
                    {
                        ffmpegVideoDecoder.Close();
                        ffmpegVideoDecoder = null;
                    }
                }
            }
        }
    };
    /**
     * Playback form: with guid "abc" and start 1700, the file is "abc__Playback_1700.jpg" inside
     * the cache folder.
     */
    public QVRSnapshotTask(String guid, long startTimeSeconds, Object obj, QVRStationAPI api, GetSnapshotImageUriTaskInterface callback) {
        super(api, callback);
        mGUID = guid;
        mStartTimeSeconds = startTimeSeconds;
        mCallback = callback;
        mObject = obj;
        mCahceFolder = QVRServiceManager.getInstance().getSnapshotCache();
        mSnapshotFileName = mCahceFolder + File.separator + getSnapshotFileName(mGUID, isPlayback(), mStartTimeSeconds);
    }

    /**
     * Live form: start time zero makes isPlayback false, so the file is "<guid>__Live.jpg".
     */
    public QVRSnapshotTask(String guid, Object obj, QVRStationAPI api, GetSnapshotImageUriTaskInterface callback) {
        super(api, callback);
        mGUID = guid;
        mStartTimeSeconds = 0;
        mCallback = callback;
        mObject = obj;
        mCahceFolder = QVRServiceManager.getInstance().getSnapshotCache();
        mSnapshotFileName = mCahceFolder + File.separator + getSnapshotFileName(mGUID, isPlayback(), mStartTimeSeconds);
    }

    /**
     * Mode switch read by URL building, stream header handling, queue sizing and file naming.
     */
    public boolean isPlayback() {
        return mStartTimeSeconds > 0;
    }

    public String getGUID()
    {
        return mGUID;
    }

    public void setForce(boolean bFoece)
    {
        mForce = bFoece;
    }

    /**
     * Runs on the UI thread before doInBackground and announces the request with the same GUID,
     * time and tag object the final callback uses.
     */
    @Override
    protected void onPreExecute() {
        if(mCallback != null) {
            mCallback.notifyGetSnapshotImageUriStart(mGUID, mStartTimeSeconds, mObject);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // A cached file short-circuits the fetch; isFileExist makes onPostExecute report the
            // existing file.
            if (!mForce && (new File(getSnapshotFileFullPath())).exists()) {
                isFileExist = true;
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            final int MAX_RETRY = 3;
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
            int count = 0;
            // At most three attempts, waiting 0, 1 and then 2 seconds before each; a stored bitmap
            // sets isFileExist and ends the loop.
            while (!isCancelled() && !isFileExist && count < MAX_RETRY) {
                if (count > 0) {
                    Log.d(TAG, "Try: " + count + " " + getSnapshotFileFullPath());
                }
                Thread.sleep(count * 1000);
                fetchData();
                ++count;
            }
        } catch (Exception e) {
            // An interrupted sleep or other failure ends the retries; the decode thread is still
            // told to stop below.
            Log.e(TAG, "Link error : " + mStrUrl);
            e.printStackTrace();
        }
        // Tells the decode thread to leave its loop; its finally block closes the decoder.
        bCanceledThread = true;
        return null;
    }

    // Copies the source into a new array with 64 extra zeroed bytes at the end
    byte[] AppendByteArray(byte[] byteArraySource)
    {
        // The result holds header, payload and padding, and becomes FrameData, the buffer the
        // decoder receives.
        byte[] appendedByteArray = new byte[byteArraySource.length + QVRMediaFrameHeader.DATA_PADDING];
        System.arraycopy(byteArraySource, 0, appendedByteArray, 0, byteArraySource.length);
        return appendedByteArray;
    }

    /**
     * One attempt: builds the stream URL, opens it and, on HTTP 200, hands the body to
     * parseStream; failures are logged or ignored so doInBackground can retry.
     */
    protected void fetchData()
    {
        HttpURLConnection httpConn = null;
        try {
            // With no station or session there is nothing to fetch, and the attempt ends with no
            // file.
            mQVRStation = mQVRServiceManager.getQVRStation();
            if(mQVRStation == null)
                return;

            QtsHttpSession session = mQVRStation.getSession();
            if(session == null)
                return;
            String str_ssl = "http";
            if (session.isSecureConnection())
                str_ssl = "https";
            int portNum = session.getPortNum();
            // Secure sessions use the SSL port together with the https scheme chosen above.
            if (session.isSecureConnection()) {
                portNum = session.getSSLPortNum();
            }
            if (!isPlayback())
            {
                // Live URL identifies the viewer by session SID and the channel by GUID, with
                // stream_id and audio both 0.
                mStrUrl = String.format(Locale.US, "%s://%s:%d/%s/streaming/getstream.cgi?sid=%s&ch_sid=%s&stream_id=%d&audio=%d&utc=1", str_ssl, session.getHostName(), portNum, mQVRStation.getAPIRoot(), session.getSID(), mGUID,
                        0, 0);
            }else{
                // The station builds the playback URL from the GUID and start time.
                mStrUrl = mQVRStation.getPlaybackImageUri(mGUID, mStartTimeSeconds, -1);
            }
            URL url = new URL(mStrUrl);
            URLConnection conn = url.openConnection();
            if (conn instanceof HttpURLConnection)
                httpConn = (HttpURLConnection) conn;
            // 20 s to connect and 10 s per read; a read timeout surfaces as an
            // InterruptedIOException.
            conn.setConnectTimeout(20 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.addRequestProperty("Cache-Control", "no-cache");

            // Identity encoding requests the body uncompressed, since parseStream reads raw frame
            // bytes.
            conn.setRequestProperty("Content-Encoding", "identity");
            conn.setRequestProperty("Accept-Encoding", "identity");
            // Reset so that a timeout in getResponseCode leaves -1 and skips parsing.
            nResponseCode = -1;
            try {
                if (!session.isSecureConnection()) {
                    nResponseCode = ((HttpURLConnection) conn).getResponseCode();
                    String strContentType = ((HttpURLConnection) conn).getContentType();
                } else {
                    // HTTPS connections are prepared by CommonResource before the response is
                    // requested.
                    CommonResource.setConnectionPass(((HttpsURLConnection) conn), mQVRServiceManager.getContext());
                    nResponseCode = ((HttpsURLConnection) conn).getResponseCode();
                    String strContentType = ((HttpsURLConnection) conn).getContentType();
                }
            } catch (InterruptedIOException e) {

            }

            // Out-of-memory errors and timeouts during parsing end this attempt quietly;
            // doInBackground retries if no file was stored.
            if (nResponseCode == HttpURLConnection.HTTP_OK) {
                try
                {
                    parseStream(conn.getInputStream());
                }catch (OutOfMemoryError er){
                    Log.d(TAG, "parseStream: Out Of Memory Error");
                    System.gc();
                }catch (InterruptedIOException e){
                    System.gc();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Frees the connection on every path, success or failure.
            if (httpConn != null)
                httpConn.disconnect();
        }
    }

    /**
     * Splits the body into frames, each a fixed-size header followed by dwFrameSize payload bytes,
     * rebuilt across reads of up to 40 KB and queued for the decode thread.
     */
    private void parseStream(InputStream is) throws Exception,OutOfMemoryError
    {
        try{
            // The decode thread is started once per task; later attempts reuse it.
            if (mThread == null) {
                mThread = new Thread(DecodeRunnable);
                mThread.start();
            }
        }catch(Exception e){
            return;
        }catch (OutOfMemoryError er){
            Log.d(TAG, "parseStream: Out Of Memory Error");
            return;
        }
        QVRMediaFrameHeader frame = new QVRMediaFrameHeader();
        if (is == null) return;

        byte[] buffer = new byte[1024 * 40]; //stock buffer
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ByteArrayOutputStream bosRaw = new ByteArrayOutputStream();
        // Playback bodies start with three bytes that are read and discarded; live bodies start
        // with a text line that must be exactly "0" or parsing stops.
        if(isPlayback())
        {
            is.read(new byte[3]);
        }
        else
        {
            String strNextVPLen = QVRMediaFrameHeader.readTextLine(is);
            if (strNextVPLen == null || strNextVPLen.compareTo("0") != 0)
            {
                return;
            }
        }


        // Stops at end of stream, once a bitmap has been stored, or when the task is cancelled.
        while(!isFileExist && !isCancelled())
        {
            int nread = is.read(buffer);
            if(nread == -1)
                break;
            else
            {
                // bosRaw holds only this read's bytes and is replaced afterwards, so offsets
                // counted in it match offsets into buffer.
                bosRaw.write(buffer, 0, nread);
                int raw_size = bosRaw.size();

                int read_raw = 0;
                // read_raw counts bytes of this read already consumed; each pass moves header or
                // payload bytes into bos.
                while(!isCancelled() && (read_raw) < raw_size)
                {
                    if(frame.dwFrameSize == 0)
                    {
                        // Copies only the missing header bytes: if bos lacks 4 header bytes and
                        // 100 unread bytes remain, copyLen is 4.
                        if(bos.size() < dwFrameDataSizeBit )
                        {
                            int leftByte = dwFrameDataSizeBit - bos.size();
                            int copyLen = (leftByte < (raw_size - read_raw)) ? leftByte : (raw_size - read_raw);
                            read_raw += copyLen;
                            bos.write(buffer, read_raw - copyLen, copyLen);
                        }
                        if(bos.size() == dwFrameDataSizeBit )
                        {
                            frame.parseRawHeader(new DataInputStream(new ByteArrayInputStream(bos.toByteArray())));
                            // In playback a header with zero size marks the end of the stream, and
                            // parsing ends.
                            if(frame.dwFrameSize == 0 && isPlayback())
                            {
                                if(isGotFrame)
                                {
                                    Log.e(TAG, "notifyStreamEnd");
                                }
                                return;
                            }
                        }
                    }

                    if(frame.dwFrameSize != 0)
                    {
                        // bos holds header plus payload so far; with dwFrameSize 1000 and 300
                        // payload bytes already held, leftByte is 700 and copyLen is the smaller
                        // of 700 and the unread bytes.
                        int leftByte = frame.dwFrameSize - bos.size() + dwFrameDataSizeBit ;
                        int copyLen = (leftByte < (raw_size - read_raw)) ? leftByte : (raw_size - read_raw);
                        read_raw += copyLen;
                        bos.write(buffer, read_raw - copyLen, copyLen);
                    }

                    // Frame complete: bos now holds exactly header plus payload.
                    if(frame.dwFrameSize != 0 && bos.size() ==  (frame.dwFrameSize + dwFrameDataSizeBit) )
                    {
                        synchronized (listFrames)
                        {
                            if(isCancelled())
                                return;
                            // A queue longer than getMaxFrameCount means decoding lags; the
                            // backlog is dropped and parsing waits for the next key frame.
                            if(listFrames.size() > getMaxFrameCount())
                            {
                                listFrames.clear();
                                waitForKeyFrame = true;
                            }
                        }
                        if(waitForKeyFrame && frame.isKeyFrame())
                            waitForKeyFrame = false;
                        // FrameData keeps the header bytes in front of the payload, followed by
                        // the padding.
                        frame.FrameData = AppendByteArray(bos.toByteArray());
                        // Only video frames after a key frame are queued; other complete frames
                        // are discarded.
                        if(!waitForKeyFrame && frame.isVideoFrame())
                        {
                            synchronized (listFrames) {
                                listFrames.add(frame);
                                if(!isGotFrame)
                                {
                                    isGotFrame = true;
                                }
                            }
                        } else if (frame.dwFrameSize == 0) {
                            return;
                        }
                        // A fresh header object is needed because the queued one now belongs to
                        // the decode thread.
                        bos.flush();
                        bos.close();
                        bos = new ByteArrayOutputStream();
                        frame = new QVRMediaFrameHeader();
                    }
                }
                bosRaw.flush();
                bosRaw.close();
                bosRaw = new ByteArrayOutputStream();
            }
            try {
                // Brief pause between reads; an interrupt ends parsing.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                break;
            }
        }
        // When no frame was queued, the last raw chunk is logged as text to show what the server
        // sent.
        if(!isGotFrame)
        {
            Log.d(TAG, "RAW:" + new String (bosRaw.toByteArray()));
        }
        return;
    }

    /**
     * Runs on the decode thread: creates the decoder on first use with this task as its delegate,
     * feeds it one frame and counts failures; decoded pictures arrive through notifyReciveBitmap.
     */
    private void decodeFrame(QVRMediaFrameHeader PayloadFrame)
    {
        if(PayloadFrame != null && !PayloadFrame.szFCC.isEmpty())
        {
            String fourcc = PayloadFrame.szFCC;
            if(PayloadFrame.isVideoFrame())
            {
                byte[] encodedData = PayloadFrame.FrameData;
                if(isCancelled())
                    return;
                if(!bSupport265 && (fourcc.compareToIgnoreCase("q265") == 0 || fourcc.compareToIgnoreCase("265+") == 0) )
                    return;
                // Replacing mCodec lets getMaxFrameCount raise the queue limit for H.265 playback.
                mCodec = new Codec(fourcc);
                int nRet = 0;
                try {
                    if(ffmpegVideoDecoder == null)
                    {
                        ffmpegVideoDecoder = new FFMpegDecoder(this, isPlayback());
                        ffmpegVideoDecoder.setDecodeUrl(mStrUrl);
                    }
                    nRet = ffmpegVideoDecoder.DecodeVideo(PayloadFrame.dwWidth, PayloadFrame.dwHeight, encodedData);
                }catch (OutOfMemoryError er){
                    Log.d(TAG, "decodeFrame: Out Of Memory Error");
                }catch (Exception e) {
                    Log.d(TAG, "Fourcc :" + fourcc);
                }
                // nRet stays 0 when the decode call threw, so exceptions are not counted; once 30
                // failures are counted, the next one cancels the task.
                if( nRet < 0 )
                {
                    if(mErrorCount >= 30)
                    {
                        Log.d(TAG, "notifyDecodeError : " + mErrorCount);
                        try
                        {
                            cancel(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        Log.d(TAG, "Error Count = " + mErrorCount);
                        mErrorCount++;
                    }
                }
            }
        }
    }

    /**
     * Decoder callback with a picture: the first successful store sets isFileExist, so later
     * bitmaps are ignored, and the decode thread and decoder are then shut down.
     */
    @Override
    public void notifyReciveBitmap(Bitmap image)
    {
        if(!isFileExist && !isCancelled() && image != null)
        {
            try
            {
                isFileExist = storeImage(image);
                mErrorCount = 0;
                if (mThread != null)
                {
                    bCanceledThread = true;
                    mThread.interrupt();
                    mThread = null;
                }
                synchronized (mDecoderLock)
                {
                    if(ffmpegVideoDecoder != null)
                    {
                        ffmpegVideoDecoder.Close();
                        ffmpegVideoDecoder = null;
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Ignored; the task only needs one bitmap.
     */
    @Override
    public void notifyFisheyeChange(Dewarp.MountType newType)
    {

    }

    /**
     * Runs on the UI thread after doInBackground: unless cancelled, reports the file or an error,
     * then stops the decode thread and closes the decoder if still open.
     */
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if(mCallback != null && !isCancelled())
        {
            if(isFileExist) {
                mCallback.notifyGetSnapshotImageUri(mGUID, mStartTimeSeconds, mObject, "file://" + getSnapshotFileFullPath(), getCacheKey());
                Log.d(TAG, "file://" + getSnapshotFileFullPath());
            } else {
                mCallback.notifyGetSnapshotImageUriError(mGUID, mStartTimeSeconds, mObject);
            }
        }
        if (mThread != null)
        {
            bCanceledThread = true;
            mThread.interrupt();
            mThread = null;
        }
        synchronized (mDecoderLock)
        {
            if(ffmpegVideoDecoder != null)
            {
                ffmpegVideoDecoder.Close();
                ffmpegVideoDecoder = null;
            }
        }
    }

    /**
     * Cancellation path: no result callback is made; the thread is interrupted and the decoder
     * closed.
     */
    @Override
    protected void onCancelled() {
        if (mThread != null && !mThread.isInterrupted()) {
            mThread.interrupt();
            mThread = null;
        }
        synchronized (mDecoderLock)
        {
            if(ffmpegVideoDecoder != null)
            {
                ffmpegVideoDecoder.Close();
                ffmpegVideoDecoder = null;
            }
        }
        super.onCancelled();
    }

    /**
     * Last-chance cleanup of the thread and decoder when the task object is collected.
     */
    @Override
    protected void finalize() throws Throwable
    {
        if (mThread != null)
        {
            bCanceledThread = true;
            mThread.interrupt();
            mThread = null;
        }
        if(ffmpegVideoDecoder != null)
        {
            ffmpegVideoDecoder.Close();
            ffmpegVideoDecoder = null;
        }
        try
        {
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.finalize();
    }

    /**
     * Queue limit before the backlog is dropped: 120 frames for H.265 or H.265+ playback, 30
     * otherwise.
     */
    protected int getMaxFrameCount()
    {
        if(isPlayback() && (mCodec.getCodec() == Codec.Type.H265 || mCodec.getCodec() == Codec.Type.H265PLUS ))
            return 120;
        return 30;
    }
    /**
     * The format adds an underscore before a suffix that already starts with one, giving
     * "<guid>__Live.jpg" or "<guid>__Playback_<seconds>.jpg"; static so callers can compute the
     * name without a task.
     */
    public static String getSnapshotFileName(String guid, boolean isVod, long startTimeSeconds)
    {
        final String SNAPSHOT_FORMAT = "%s_%s.jpg";

        return String.format(SNAPSHOT_FORMAT, guid, isVod ? "_Playback_" + startTimeSeconds : "_Live");
    }

    protected String getSnapshotFileFullPath()
    {
        return mSnapshotFileName;
    }

    /**
     * Wraps the stored path; returns null only if building the File throws.
     */
    protected File getOutputFile()
    {
        String name = getSnapshotFileFullPath();
        try {
            return new File(name);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the file's last-modified time in milliseconds, which is "0" for a missing file, or
     * the current time if reading it throws.
     */
    protected String getCacheKey()
    {
        try {
            if (getOutputFile() != null) {
                File file = new File(getSnapshotFileFullPath());
                return String.format("%d", new Date(file.lastModified()).getTime());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.format("%d", System.currentTimeMillis());
    }

    /**
     * Writes the bitmap as a JPEG at quality 60 over any earlier file; returns true only when the
     * write completes, and the result becomes isFileExist.
     */
    protected boolean storeImage(Bitmap image) {
        if (getOutputFile() == null) {
            Log.d(TAG, "Error creating snapshot file, check storage permissions: " + getSnapshotFileFullPath());
            return false;
        }
        try {
            FileOutputStream fos = new FileOutputStream(getOutputFile());
            image.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            fos.close();
            Log.d(TAG, "Save preview image: " + getSnapshotFileFullPath());
            return true;
        } catch (FileNotFoundException e) {
            Log.d(TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
        }
        return false;
    }
}
