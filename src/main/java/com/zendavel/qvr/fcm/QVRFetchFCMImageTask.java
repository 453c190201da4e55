/*
 * Fetches one still image for a push notification. It takes the payload's channel index, finds the
 * matching camera on the station, and opens that camera's live stream or, when a start time was
 * given, a playback image stream. The background call reads the HTTP body, splits it into 56-byte
 * headers plus payloads, and queues video frames, starting from a key frame, into listFrames. A
 * separate decode thread drains that queue into an FFMpegDecoder that has this task as its
 * delegate; the first rendered image is kept in mBitmap, which ends the read loop and stops that
 * thread. onPostExecute then hands the bitmap and payload map to the callback unless the task was
 * cancelled, and closes the decoder.
 */
package com.zendavel.qvr.fcm;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qvr.async.StreamWorker;
import com.zendavel.qvr.common.CommonResource;
import com.zendavel.qvr.common.SensitiveUrlSanitizer;
import com.zendavel.qvr.decoder.Codec;
import com.zendavel.qvr.decoder.FFMpegDecoder;
import com.zendavel.qvr.decoder.QVRMediaFrameHeader;
import com.zendavel.qvr.decoder.QVRMediaRenderFrame;
import com.zendavel.qvr.fisheye.Dewarp;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVRStation;
import com.lanmetro.common.library.datastruct.QCL_Session;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class QVRFetchFCMImageTask extends StreamWorker implements FFMpegDecoder.FFMpegDecoderDelegate {

    public static final String TAG = "QVRFetchFCMImageTask";
    /**
     * Length in bytes of the raw header in front of every frame. The header buffer must reach this
     * count before parseRawHeader runs, and it is added to dwFrameSize to get a frame's full
     * length.
     */
    static final int dwFrameDataSizeBit = 56;

    private Thread mThread;
    /**
     * Stop flag for the decode thread, volatile because other threads write it while that thread
     * reads it. The thread leaves its loop only when this is true.
     */
    private volatile boolean bCanceledThread = false;

    /**
     * Count of failed decodes since the last bitmap. decodeFrame cancels the task when a failure
     * arrives with this already at 30, and notifyReceiveBitmap resets it.
     */
    private int mErrorCount = 0;

    private boolean bSupport265 = true;
    private FFMpegDecoder ffmpegVideoDecoder = null;
    private Codec mCodec = new Codec("");
    /**
     * Becomes true when the first video frame is queued; a zero-size playback frame after that is
     * logged as the stream end.
     */
    private boolean isGotFrame = false;
    /**
     * While true, complete frames are dropped until one is a key frame. It is set again whenever
     * an overflowing queue is cleared, so decoding restarts from a key frame.
     */
    private boolean waitForKeyFrame = true;

    /**
     * Frames handed from the stream reader to the decode thread; every access to it, and every
     * close of the decoder, happens while holding this list's lock.
     */
    protected ArrayList<QVRMediaFrameHeader> listFrames = new ArrayList<>();

    protected Context mContext = null;
    /**
     * Push payload: read for ch_idx_array, extended with camera_name, and returned to the
     * callback. The constructors store the caller's map itself, so the caller also sees the added
     * key.
     */
    Map<String, String> mMapDataList = new HashMap<String,String>();
    protected Bitmap mBitmap = null;
    protected QCL_Session mSession = null;
    protected String mServerName = "";
    protected int mID = 0;

    protected QVRFetchFCMImageTaskInterface mCallback = null;

    public interface QVRFetchFCMImageTaskInterface {
        void notifyFetchFCMImageTask(String nServerUUID, int nServerID, Bitmap bitmap, Map<String,String> MapDataList);
    }

    /**
     * Playback start time in seconds; 0, as the first constructor sets, means live, and any
     * positive value makes isPlayback true.
     */
    private long mStartTimeSeconds = 0;

    public QVRFetchFCMImageTask( Context context, String uuid, int nID, Map<String,String> MapDataList, QCL_Session session, QVRFetchFCMImageTaskInterface callback ) {
        mContext = context;
        mServerName = uuid;
        mStartTimeSeconds = 0;
        mSession = session;
        mID = nID;
        mCallback = callback;
        mMapDataList = MapDataList;
    }

    public QVRFetchFCMImageTask( Context context, String uuid, int nID, long startTimeSeconds, Map<String,String> MapDataList, QCL_Session session, QVRFetchFCMImageTaskInterface callback ) {
        mContext = context;
        mServerName = uuid;
        mStartTimeSeconds = startTimeSeconds;
        mSession = session;
        mID = nID;
        mCallback = callback;
        mMapDataList = MapDataList;
    }

    public boolean isPlayback()
    {
        return (mStartTimeSeconds>0);
    }

    protected void onPreExecute() {}

    @Override
    protected Void doInBackground(Void... voids) {
        try{
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
            // A negative index ends the work early; onPostExecute then still calls back, with a
            // null bitmap.
            int nChannelIdx = PushTarget.parseChannelIndex(mMapDataList.get("ch_idx_array"));
            Log.d(TAG, "nChannelIdx: " + nChannelIdx);
            if (nChannelIdx < 0) {
                return null;
            }

            QVRStation qvrStation = (QVRStation) mSession.getExtraInfo("QVRStation");
            // Looks the index up in a freshly queried channel list; null means no channel matched.
            QVRChannelEntry channel = PushTarget.resolveChannel(nChannelIdx, qvrStation.queryChannelList(new QtsHttpCancelController()));
            if (channel == null) {
                Log.d(TAG, "no channel with channel_index " + nChannelIdx);
                return null;
            }
            String channelGuid = channel.getGUID();
            Log.d(TAG, "Camera GUID: " + channelGuid);
            if (channelGuid.length() == 0) {
                return null;
            }
            // Stored before fetching, so the callback gets the camera name even if no image is
            // decoded.
            mMapDataList.put("camera_name", channel.getChannelName());
            fetchData(channelGuid);
        }
        catch(Exception e){
            // mStrUrl is still empty if the failure came before fetchData built the URL.
            Log.e(TAG, "Link error : " + SensitiveUrlSanitizer.sanitize(mStrUrl));
            e.printStackTrace();
        }

        // Reached after fetchData returns or throws, and tells the decode thread to stop whether
        // or not a bitmap was produced. The early returns above happen before that thread is ever
        // started.
        bCanceledThread = true;
        return null;
    }

    /**
     * Returns a copy 64 bytes longer than the input, with the extra bytes left zero. For a
     * 1056-byte header plus payload the result is 1120 bytes. The size check in parseStream keeps
     * this length within int range.
     */
    byte[] AppendByteArray(byte[] byteBuffer)
    {
        byte[] ReturnData = new byte[byteBuffer.length+64];
        System.arraycopy(byteBuffer,0,ReturnData,0,byteBuffer.length);
        return ReturnData;
    }

    private String mStrUrl = "";
    private int nResponseCode = -1;
    protected void fetchData(String channelGuid)
    {
        URLConnection urlConnection = null;
        try{
            QVRStation qvrStation = (QVRStation)mSession.getExtraInfo("QVRStation");
            if(qvrStation == null){
                Log.d(TAG, "QVRStation empty");
                return;
            }
            QtsHttpSession session = qvrStation.getSession();
            String pathPre = qvrStation.getAPIRoot();

            // Only 2 or 0 is produced, so the switch picks https for secure sessions and http
            // otherwise.
            int nSecure = session.isSecureConnection() ? 2 : 0;
            String strHttpType = "";
            switch (nSecure) {
                case	2:
                    strHttpType = "https";
                    break;
                default:
                case	1:
                case	0:
                    strHttpType = "http";
                    break;
            }
            // Secure sessions use the SSL port so the port matches the https scheme.
            int portNum = session.getPortNum();

            if ( session.isSecureConnection() ) {
                portNum = session.getSSLPortNum();
            }

            String sid = session.getSID();
            String qauthType = qvrStation.getQAuthType();

            if(!isPlayback()) {
                // Live URL for stream 0 with audio off and utc=1; the session id goes under the
                // parameter name returned by getQAuthType.
                mStrUrl = String.format(Locale.US, "%s://%s:%d/%s/streaming/getstream.cgi?%s=%s&ch_sid=%s&stream_id=%d&audio=%d&utc=1", strHttpType,
                        session.getHostName(), portNum,
                        pathPre, qauthType, sid, channelGuid, 0, 0);
            }else{
                // Playback asks the station for an image URI at the start time; the -1 argument is
                // passed as is.
                mStrUrl = qvrStation.getPlaybackImageUri(channelGuid, mStartTimeSeconds, -1);
            }
            Log.d(TAG, SensitiveUrlSanitizer.sanitize(mStrUrl));

            URL url = new URL(mStrUrl);
            urlConnection = url.openConnection();
            // Waits up to 20 s to connect and up to 10 s for each read.
            urlConnection.setConnectTimeout(20 * 1000);
            urlConnection.setReadTimeout(10 * 1000);
            urlConnection.addRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestProperty("Content-Encoding", "identity");
            // Requests an uncompressed body, since parseStream reads the bytes directly as headers
            // and payloads.
            urlConnection.setRequestProperty("Accept-Encoding", "identity");

            // Reset so that a timeout in the block below leaves -1 and parsing is skipped.
            nResponseCode = -1;
            try {
                if (!session.isSecureConnection()) {
                    nResponseCode = ((HttpURLConnection) urlConnection).getResponseCode();
                    ((HttpURLConnection) urlConnection).getContentType();
                }else{
                    // Applied before getResponseCode, which is the call that opens the connection.
                    CommonResource.setConnectionPass((HttpsURLConnection)urlConnection, mContext);
                    nResponseCode = ((HttpsURLConnection) urlConnection).getResponseCode();
                    ((HttpsURLConnection) urlConnection).getContentType();
                }
            }catch (InterruptedIOException ignored){
            }

            // Only a 200 response is parsed; any other code, or none, ends the fetch with no
            // frames.
            if (nResponseCode == HttpURLConnection.HTTP_OK) {
                try{
                    parseStream(urlConnection.getInputStream());
                }catch(OutOfMemoryError e) {
                    Log.d(TAG, "parseStream: Out Of Memory Error");
                    System.gc();
                }catch (InterruptedIOException ignored){
                    System.gc();
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Also closes the response stream, so no socket stays open after a fetch.
            if (urlConnection != null) {
                ((HttpURLConnection) urlConnection).disconnect();
            }
        }
    }

    /**
     * Runs on the background thread. It starts the decode thread, skips the text preamble, then
     * assembles frames from the body until a bitmap exists, the body ends, the task is cancelled
     * or the thread is interrupted.
     */
    private void parseStream(InputStream inputStream) throws Exception, OutOfMemoryError
    {
        try{
            if ( mThread == null ) {
                mThread = new Thread(DecodeRunnable);
                mThread.start();
            }
        }
        catch(Exception e) {
            return;
        }
        catch(OutOfMemoryError e){
            Log.d(TAG, "parseStream: Out Of Memory Error");
            return;
        }

        QVRMediaFrameHeader frameHeader = new QVRMediaFrameHeader();

        if (inputStream != null) {
            int byRead = 0;
            byte[] pBuffer = new byte[40 * 1024];
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String ret="";
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ByteArrayOutputStream rawData = new ByteArrayOutputStream();
            byte[] checkCRLF = new byte[1];

            // skip the text lines sent before the binary frame data
            int nDumpLine = 1;
            // Playback bodies have one more text line to skip than live ones.
            if ( isPlayback() ) {
                nDumpLine = 2;
            }

            // Reads one byte at a time straight from the raw stream, so nothing past the last
            // newline is consumed before binary parsing starts; ret collects each line only for
            // logging.
            while((!isCancelled()) && nDumpLine>0 && inputStream.read(checkCRLF) != -1) {

                if ( checkCRLF[0] == '\n' ) {
                    nDumpLine--;
                    if ( ret.length()>0 ) {
                        Log.d(TAG, String.format("parseStream: Ret = %s", ret));
                        ret = "";
                    }
                }
                else {
                    ret += (char) checkCRLF[0];
                    Log.d(TAG, String.format("parseStream: stream prefix dummy = %d (%d)", checkCRLF[0], nDumpLine));
                }
            }
            // Each pass reads up to 40 KiB. The loop also stops as soon as the decode thread has
            // set mBitmap.
            while(!isCancelled() && mBitmap == null && (byRead = inputStream.read(pBuffer)) != -1) {
                rawData.write(pBuffer, 0, byRead);
                int dwReadCount = 0;
                // rawData is emptied at the end of every pass, so its size equals byRead and
                // offsets into pBuffer line up with it.
                int dwTotalRead = rawData.size();

                // A chunk may end mid-header or mid-payload. frameHeader and byteArrayOutputStream
                // keep the partial frame across chunks, so the next chunk continues where this one
                // stopped.
                while ((!isCancelled()) && (dwReadCount < dwTotalRead)) {
                    // parse current data header
                    int nNeedSize = 0;
                    int nNeedReadCount = 0;

                    // if frame header not contain data size,try reading and parse it
                    if (frameHeader.dwFrameSize == 0) {
                        // read until data contain at least dwFrameDataSizeBit
                        if (byteArrayOutputStream.size() < dwFrameDataSizeBit) {
                            // Copies only what is missing from the header, or less if the chunk
                            // runs out. Example: with 20 header bytes buffered and 100 unread, 36
                            // are copied.
                            nNeedReadCount = dwFrameDataSizeBit - byteArrayOutputStream.size();
                            nNeedSize = dwTotalRead - dwReadCount;
                            byteArrayOutputStream.write(pBuffer, dwReadCount, nNeedReadCount < nNeedSize ? nNeedReadCount : nNeedSize);
                            dwReadCount += nNeedReadCount < nNeedSize ? nNeedReadCount : nNeedSize;
                        }

                        // parse data size
                        if (byteArrayOutputStream.size() == dwFrameDataSizeBit) {
                            DataInputStream isTemp = new DataInputStream(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
                            frameHeader.parseRawHeader(isTemp);

                            // Rejects a size that would not fit in an int once the header and the
                            // 64 bytes added by AppendByteArray are counted.
                            if (frameHeader.dwFrameSize < 0 || frameHeader.dwFrameSize > Integer.MAX_VALUE - dwFrameDataSizeBit - 64) {
                                Log.e(TAG, "parseStream: invalid frame size " + frameHeader.dwFrameSize);
                                return;
                            }

                            // In playback a zero-size frame marks the end of the stream, so
                            // parsing stops.
                            if ((frameHeader.dwFrameSize == 0) && isPlayback()) {
                                // empty frame
                                if ( isGotFrame ) {
                                    Log.e(TAG, "notifyStreamEnd");
                                }
                                return;
                            }
                        }
                    }

                    // append rest frame data
                    if (frameHeader.dwFrameSize != 0) {
                        // Copies up to the frame's full length. Example: dwFrameSize 1000 needs
                        // 1056 bytes; with 56 buffered and 300 unread, all 300 are copied and the
                        // other 700 come from later chunks.
                        nNeedSize = (frameHeader.dwFrameSize + dwFrameDataSizeBit) - byteArrayOutputStream.size();
                        nNeedReadCount = dwTotalRead - dwReadCount;
                        byteArrayOutputStream.write(pBuffer, dwReadCount, nNeedSize < nNeedReadCount ? nNeedSize : nNeedReadCount);
                        dwReadCount += nNeedSize < nNeedReadCount ? nNeedSize : nNeedReadCount;
                    }

                    if ((frameHeader.dwFrameSize != 0) && (byteArrayOutputStream.size() == (frameHeader.dwFrameSize + dwFrameDataSizeBit))) {

                        synchronized (listFrames) {
                            if (!isCancelled()) {
                                // With the default limit of 30, a 31st waiting frame means
                                // decoding has fallen behind. The queue is dropped and decoding
                                // restarts at the next key frame.
                                if (listFrames.size() > getMaxFrameCount()) {
                                    listFrames.clear();
                                    waitForKeyFrame = true;
                                }
                            } else {
                                return;
                            }
                        }

                        if (waitForKeyFrame && frameHeader.isKeyFrame())
                            waitForKeyFrame = false;

                        // FrameData holds the header and payload together, followed by the zero
                        // padding.
                        frameHeader.FrameData = AppendByteArray(byteArrayOutputStream.toByteArray());

                        if (!waitForKeyFrame)
                        {
                            // Non-video frames are discarded here; only video frames reach the
                            // decoder.
                            if (frameHeader.isVideoFrame()) {
                                synchronized (listFrames) {
                                    listFrames.add(frameHeader);
                                    if (!isGotFrame) {
                                        isGotFrame = true;
                                    }
                                }
                            }
                        }
                        else if (frameHeader.dwFrameSize == 0) {
                            return;
                        }

                        // A fresh header and buffer are needed because the queued header object is
                        // now read by the decode thread.
                        byteArrayOutputStream.flush();
                        byteArrayOutputStream.close();
                        byteArrayOutputStream = new ByteArrayOutputStream();
                        frameHeader = new QVRMediaFrameHeader();
                    }
                }

                // reset
                rawData.flush();
                rawData.close();
                rawData = new ByteArrayOutputStream();

                try{
                    // An interrupt during this pause ends the read loop.
                    Thread.sleep(1);
                }
                catch(InterruptedException e)
                {
                    break;
                }
            }

            if (!isGotFrame) {
                Log.d(TAG, "RAW:" + new String(rawData.toByteArray()));
            }
        }
    }

    protected int getMaxFrameCount()
    {
        // H.265 playback may queue up to 120 frames before overflow, everything else 30. The
        // decode thread sets mCodec from the latest video frame, so the limit follows the stream's
        // codec once decoding has begun.
        return ( isPlayback() && (mCodec.getCodec()==Codec.Type.H265||mCodec.getCodec()==Codec.Type.H265PLUS) ) ? 120 : 30;
    }

    private void decodeFrame(QVRMediaFrameHeader frameHeader)
    {
        // Frames without a FourCC are skipped.
        if(frameHeader == null || frameHeader.szFCC.isEmpty())
            return;

        int nRet = 0;
        String szFCC = frameHeader.szFCC;

        if (frameHeader.isVideoFrame())
        {
            byte[] compressedData = frameHeader.FrameData;

            // The H.265 FourCCs q265 and 265+ are decoded only when bSupport265 is set, other
            // codecs always; nothing is decoded once the task is cancelled.
            if ( !isCancelled() && (bSupport265 || (szFCC.compareToIgnoreCase("q265")!=0 && szFCC.compareToIgnoreCase("265+")!=0) ) )
            {
                mCodec = new Codec(szFCC);
                try {
                    // The decoder is created on the first decodable frame, with this task as its
                    // delegate and the playback flag.
                    if (ffmpegVideoDecoder == null) {
                        ffmpegVideoDecoder = new FFMpegDecoder(this, isPlayback());
                        ffmpegVideoDecoder.setDecodeUrl(mStrUrl);
                    }
                    nRet = ffmpegVideoDecoder.DecodeVideo(frameHeader);
                }catch (OutOfMemoryError e) {
                    nRet = 0;
                    Log.d(TAG, "decodeFrame: Out Of Memory Error");
                }catch (Exception e){
                    Log.d(TAG, "Fourcc :" + szFCC);
                }

                // handle decoding error
                if (nRet < 0) {
                    // Failures only add to the count while it is below 30; a failure arriving with
                    // the count at 30 cancels the task.
                    if( mErrorCount >= 30 ) {
                        Log.d(TAG, "notifyDecodeError : " + mErrorCount);
                        try{
                            this.cancel(true);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    } else {
                        Log.d(TAG, "Error Count = " + mErrorCount);
                        mErrorCount++;
                    }
                }
            }
        }
    }

    /**
     * Body of the decode thread: while the queue is empty it polls every 10 ms, otherwise it
     * decodes one frame at a time. An interrupt only cuts a sleep short, because the exception is
     * caught inside the loop. The thread exits when bCanceledThread is true and then closes the
     * decoder.
     */
    private Runnable DecodeRunnable = new Runnable() {
        @Override
        public void run() {
            while(true) {
                QVRMediaFrameHeader requestData = null;
                if (bCanceledThread) {
                    break;
                }
                try {
                    synchronized (listFrames) {
                        if (!listFrames.isEmpty()) {
                            // Takes from the head, so frames decode in arrival order.
                            requestData = listFrames.remove(0);
                        }
                    }
                    if( requestData == null && !bCanceledThread ) {
                        Thread.sleep(10);
                        continue;
                    }
                    decodeFrame(requestData);
                }
                catch(Exception e) {
                }
            }

            try{
                // Closing under the list lock makes the null check and Close one step with respect
                // to the other places that close the decoder.
                synchronized (listFrames) {
                    if( ffmpegVideoDecoder != null ) {
                        ffmpegVideoDecoder.Close();
                        ffmpegVideoDecoder = null;
                    }
                }
            }
            catch(Exception ignored) { }
        }
    };

    /**
     * Keeps the first non-null image, which also ends the read loop in parseStream, then stops the
     * decode thread and closes the decoder. Calls are ignored once the task is cancelled.
     */
    public void notifyReceiveBitmap( QVRMediaRenderFrame outputData) {
        if( !isCancelled() ) {
            try {
                if (outputData.mImage != null) {
                    // A good frame clears the error count.
                    mErrorCount = 0;
                    mBitmap = outputData.mImage;
                    if (mThread != null) {
                        bCanceledThread = true;
                        mThread.interrupt();
                        mThread = null;
                    }

                    synchronized (listFrames) {
                        if( ffmpegVideoDecoder != null ) {
                            ffmpegVideoDecoder.Close();
                            ffmpegVideoDecoder = null;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void notifyFisheyeChange(Dewarp.MountType type)
    {
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute( aVoid );
        // The callback still runs when no image was decoded, with mBitmap null. A cancelled task
        // gets no callback.
        if( mCallback != null && !isCancelled()) {
            mCallback.notifyFetchFCMImageTask( mServerName, mID, mBitmap, mMapDataList);
        }

        // Stops the decode thread if a bitmap has not already stopped it.
        if (mThread != null) {
            bCanceledThread = true;
            mThread.interrupt();
            mThread = null;
        }

        synchronized (listFrames) {
            if( ffmpegVideoDecoder != null ) {
                ffmpegVideoDecoder.Close();
                ffmpegVideoDecoder = null;
            }
        }
    }

    @Override
    protected void onCancelled() {
        // The decode thread exits only when bCanceledThread is set, which doInBackground does as
        // it returns.
        if (mThread != null && !mThread.isInterrupted()) {
            mThread.interrupt();
            mThread = null;
        }

        synchronized (listFrames) {
            if( ffmpegVideoDecoder != null ) {
                ffmpegVideoDecoder.Close();
                ffmpegVideoDecoder = null;
            }
        }
        super.onCancelled();
    }

    /**
     * Runs when the task is garbage-collected. It stops the decode thread and closes the decoder
     * if either is still live.
     */
    protected void finalize() throws Throwable {
        if (mThread != null) {
            bCanceledThread = true;
            mThread.interrupt();
            mThread = null;
        }

        if( ffmpegVideoDecoder != null ) {
            ffmpegVideoDecoder.Close();
            ffmpegVideoDecoder = null;
        }
        try{
            System.gc();
        }catch (Exception e){
            e.printStackTrace();
        }
        super.finalize();
    }
}
