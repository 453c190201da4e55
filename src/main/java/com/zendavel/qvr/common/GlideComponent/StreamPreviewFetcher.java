/*
 * Fetches one preview bitmap for Glide by opening a stream URL over HTTP or HTTPS, skipping the
 * stream's text prefix lines, reading framed media packets and feeding the video frames to a
 * decoder until a picture appears. The decoder calls back into notifyReceiveBitmap, which stores
 * each decoded image in mBitmap, with a region overlay drawn when the smart-search data has an
 * "roi" entry. parseStream's loop reads that shared field to decide when to stop. In precise mode,
 * which is enabled only for playback URLs with a positive target time, decoding goes past the
 * first image up to the target timestamp, but only if the first decoded frame lies inside the
 * window before it. loadData then hands mBitmap, or a failure, to the callback.
 */
package com.zendavel.qvr.common.GlideComponent;

import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.zendavel.qvr.QVRApplication;
import com.zendavel.qvr.common.CommonResource;
import com.zendavel.qvr.common.SensitiveUrlSanitizer;
import com.zendavel.qvr.decoder.FFMpegDecoder;
import com.zendavel.qvr.decoder.QVRMediaFrameHeader;
import com.zendavel.qvr.decoder.QVRMediaRenderFrame;
import com.zendavel.qvr.fisheye.Dewarp;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class StreamPreviewFetcher implements DataFetcher<Bitmap>, FFMpegDecoder.FFMpegDecoderDelegate {
    public static final String TAG="StreamPreviewFetcher";
    /**
     * Size of the buffer for the frame reader that wraps the socket stream once the text prefix
     * has been skipped.
     */
    private final static int SOCKET_READ_BUFFER=(64 * 1024);
    protected StreamPreviewWrapper mStreamPreviewURL;
    private FFMpegDecoder ffmpegVideoDecoder=null;
    private boolean bSupport265=true;
    protected Bitmap mBitmap=null;
    /**
     * Frames are dropped until the first keyframe, so decoding always starts at a keyframe.
     */
    private boolean waitForKeyFrame=true;
    /**
     * Set by cancel, possibly from another thread, and checked once per frame by the parse loop,
     * so it is volatile.
     */
    protected volatile boolean mCancel=false;
    /**
     * Stays -1 when the response code can't be read, so the stream is not parsed.
     */
    private int nResponseCode=-1;

    private final boolean mPrecise;
    private final long mTargetTs;
    private final long mWindowMs;
    /**
     * In precise mode the loop stops on this flag, which isFetchDone uses instead of the bitmap
     * check.
     */
    private boolean mReachedTarget=false;
    /**
     * The window test below runs only once, on the first frame whose decode leaves a bitmap;
     * mPreciseContinue holds its result.
     */
    private boolean mKeyframeGateDone=false;
    private boolean mPreciseContinue=false;

    StreamPreviewFetcher(StreamPreviewWrapper streamPreviewURL) {
        mStreamPreviewURL = streamPreviewURL;

        // Precise mode is only allowed for playback URLs.
        boolean enablePrecise=(mStreamPreviewURL != null
                && mStreamPreviewURL.isPreciseSnapshot()
                && isPlayback());
        long targetTs=0L;
        long windowMs=StreamPreviewWrapper.DEFAULT_PRECISE_WINDOW_MS;
        if(enablePrecise) {
            targetTs=mStreamPreviewURL.getTargetTimestampMs();
            // Falls back to the URL's start_time query parameter when the wrapper gives no
            // positive target.
            if(targetTs<=0L) {
                targetTs=parseStartTimeMs(mStreamPreviewURL.getUrl());
            }
            windowMs=mStreamPreviewURL.getPreciseWindowMs();
            // With no positive time from either source, the fetcher acts as a plain first-frame
            // fetch.
            if(targetTs<=0L) {
                enablePrecise=false;
            }
        }
        mPrecise=enablePrecise;
        mTargetTs=targetTs;
        mWindowMs=windowMs;
    }

    /**
     * Any exception from the wrapper, a null wrapper included, reads as "not playback".
     */
    protected boolean isPlayback(){
        boolean isPlayback = false;
        try{
            isPlayback = mStreamPreviewURL.isPlayback();
        }catch (Exception e){
            e.printStackTrace();
        }
        return isPlayback;
    }

    /**
     * Stop condition of the parse loop: in normal mode the first decoded image, in precise mode an
     * explicit decision.
     */
    private boolean isFetchDone() {
        return mPrecise?mReachedTarget:(mBitmap!=null);
    }

    /**
     * Example: "...qplay.cgi?ch=1&start_time=120000" yields 120000. A null URL, a missing
     * parameter, or digits too large for a long (the NumberFormatException is caught) give 0,
     * which means "no target".
     */
    private static long parseStartTimeMs(String url) {
        if(url==null) {
            return 0L;
        }
        try{
            Matcher m=Pattern.compile("[?&](?:start_time)=(\\d+)").matcher(url);
            if(m.find()) {
                return Long.parseLong(m.group(1));
            }
        }catch (Exception ignored) {}
        return 0L;
    }


    @Override
    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Bitmap> callback) {
        try {
            // A new decoder for each load. It is closed below after parsing, and cleanup closes it
            // again if it is still open.
            ffmpegVideoDecoder = new FFMpegDecoder(this, isPlayback());
            ffmpegVideoDecoder.setDecodeUrl(mStreamPreviewURL.getUrl());

            URL urlConnection = new URL(mStreamPreviewURL.getUrl());
            URLConnection connection = urlConnection.openConnection();
            connection.setConnectTimeout(20*1000);
            connection.setReadTimeout(10*1000);
            connection.addRequestProperty("Cache-Control","no-cache");
            connection.setRequestProperty("Content-Encoding","identity");
            connection.setRequestProperty("Accept-Encoding","identity");
            nResponseCode=-1;
            try {
                // HTTPS connections go through setConnectionPass before the request. A timeout
                // while waiting for the response leaves the code at -1.
                if(false == mStreamPreviewURL.isSecureConnection()){
                    nResponseCode = ((HttpURLConnection)connection).getResponseCode();
                }else{
                    CommonResource.setConnectionPass((HttpsURLConnection)connection, QVRApplication.getQVRApplicationContext());
                    nResponseCode = ((HttpsURLConnection)connection).getResponseCode();
                }
            } catch (InterruptedIOException interruptedIOException) {
                interruptedIOException.printStackTrace();
            }

            // Only a 200 response is parsed. Any other code falls through to the failure report.
            if (nResponseCode == 200) {
                InputStream inputStream = null;
                try {
                    inputStream = connection.getInputStream();
                    parseStream(inputStream);
                }catch (OutOfMemoryError oom){
                    Log.d(TAG,"parseStream: Out Of Memory Error");
                    System.gc();
                }catch (InterruptedIOException interruptedIOException) {
                    System.gc();
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    if(inputStream != null){
                        try{
                            inputStream.close();
                        }catch (IOException ignored){}
                    }
                    ((HttpURLConnection)connection).disconnect();
                }
            }
            if(ffmpegVideoDecoder != null){
                ffmpegVideoDecoder.Close();
                ffmpegVideoDecoder = null;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        // If nothing was decoded but the smart-search result has an "roi" entry, drawROI is called
        // with a null bitmap, and a non-null result counts as success below.
        if(mBitmap == null && mStreamPreviewURL.getSmartSearchResult()!=null && mStreamPreviewURL.mSmartSearchResult.containsKey("roi")) {
            mBitmap = BitmapPreviewFetcher.drawROI(mBitmap, mStreamPreviewURL.getSmartSearchResult(), false, "#FFB100");
        }

        // Any path that reaches this point calls the callback exactly once.
        if (mBitmap == null) {
            callback.onLoadFailed(new Exception("Failed to fetch stream preview:"+ SensitiveUrlSanitizer.sanitize(mStreamPreviewURL.getUrl())));
        } else {
            callback.onDataReady(mBitmap);
        }
    }

    @Override
    public void cleanup() {
        try{
            if(ffmpegVideoDecoder != null){
                ffmpegVideoDecoder.Close();
                ffmpegVideoDecoder = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void cancel() {
        // Only raises the flag. The parse loop exits before its next frame header, and loadData
        // still reports whatever bitmap exists.
        mCancel = true;
    }

    @NonNull
    @Override
    public Class<Bitmap> getDataClass() {
        return Bitmap.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }

    private void parseStream(InputStream inputStream) throws Exception, OutOfMemoryError{
        if (inputStream != null) {
            // Playback streams are preceded by two newline-terminated text lines and live streams
            // by one. These are consumed before the framed data.
            skipStreamPrefix(inputStream, isPlayback() ? 2 : 1);

            DataInputStream dataStream = new DataInputStream(new BufferedInputStream(inputStream, SOCKET_READ_BUFFER));
            while (!isFetchDone() && !mCancel) {
                QVRMediaFrameHeader frameHeader;
                try {
                    // A failed header read, end of stream included, ends the loop.
                    frameHeader = QVRMediaFrameHeader.readFrom(dataStream);
                } catch (IOException e) {
                    Log.d(TAG,"parseStream: Stream End");
                    break;
                }
                // A header without payload marks the end of a playback stream. In a live stream it
                // is only skipped.
                if (frameHeader.FrameData == null) {
                    if(isPlayback()){
                        Log.d(TAG,"parseStream: Stream End");
                        break;
                    }
                    continue;
                }

                if(waitForKeyFrame && frameHeader.isKeyFrame()){
                    waitForKeyFrame = false;
                }

                // Non-video frames are skipped, and so is every frame before the first keyframe.
                if(waitForKeyFrame || !frameHeader.isVideoFrame())
                    continue;

                if(mPrecise) {
                    // Decode from the first keyframe up to the target time, but only if that keyframe lies within the window before the target
                    if(mKeyframeGateDone && (!mPreciseContinue || frameHeader.llTime>mTargetTs)) {
                        mReachedTarget=true;
                        break;
                    }
                    // A failed decode ends the precise fetch with the latest image, which can be
                    // null.
                    if(!decodeFrame(frameHeader)) {
                        mReachedTarget=true;
                        break;
                    }
                    if(!mKeyframeGateDone&&mBitmap!=null) {
                        mKeyframeGateDone=true;
                        long kf=frameHeader.llTime;
                        mPreciseContinue=(kf>=mTargetTs-mWindowMs && kf<=mTargetTs);
                        Log.d(TAG,String.format(Locale.US,
                                "precise snapshot: target=%d keyframe=%d window=%d continue=%b",
                                mTargetTs,kf,mWindowMs,mPreciseContinue));
                        if(!mPreciseContinue) {
                            mReachedTarget=true;
                            break;
                        }
                    }
                }else{
                    // A failed decode ends the loop. A successful decode ends it through
                    // isFetchDone once a bitmap has arrived.
                    if(decodeFrame(frameHeader) == false)
                        break;
                }
            }
        }
    }

    /**
     * Reads one byte at a time straight from the socket stream, so no byte after the last prefix
     * newline is consumed before the buffered reader takes over. Empty lines still count toward
     * nCount, non-empty ones are logged, and end of stream stops early without an error.
     */
    private void skipStreamPrefix(InputStream inputStream, int nCount)throws Exception{
        byte[] buff = new byte[1];
        String strRet = "";
        while (nCount>0){
            if(inputStream.read(buff) != -1){
                if(buff[0] == '\n'){
                    if(strRet.length() >0 ){
                        Log.d(TAG, String.format("parseStream: Ret = %s",strRet));
                        strRet = "";
                    }
                    nCount--;
                }else{
                    strRet += ( (char) buff[0]);
                }
            }else{
                break;
            }
        }
    }

    /**
     * Returns true only for a video frame the decoder accepted with a code of 0 or more. A null
     * header, an empty fourcc, a non-video frame, either listed fourcc while bSupport265 is off, a
     * thrown error or a negative code all give false.
     */
    private boolean decodeFrame(QVRMediaFrameHeader frameHeader) {
        if (frameHeader == null || frameHeader.szFCC.isEmpty())
            return false;

        String fcc = frameHeader.szFCC;
        boolean bRet = false;

        if (frameHeader.isVideoFrame()) {
            if(!bSupport265&&(fcc.compareToIgnoreCase("q265")==0||fcc.compareToIgnoreCase("265+")==0)) {
                return false;
            }
            int errorCode=0;
            try{
                errorCode = ffmpegVideoDecoder.DecodeVideo(frameHeader);
                if( errorCode == 1)//if Header had not parsed, retry
                    errorCode = ffmpegVideoDecoder.DecodeVideo(frameHeader);
            }catch (OutOfMemoryError oom){
                Log.d(TAG,"decodeFrame: Out Of Memory Error");
                return false;
            }catch (Exception e){
                Log.d(TAG,"Fourcc :"+fcc);
                return false;
            }
            bRet = errorCode >= 0;
        }

        return bRet;
    }

    @Override
    public void notifyFisheyeChange(Dewarp.MountType mountType){

    }

    @Override
    public void notifyReceiveBitmap(QVRMediaRenderFrame frame){
        try{
            if(mStreamPreviewURL.getSmartSearchResult()!=null && mStreamPreviewURL.mSmartSearchResult.containsKey("roi")) {
                mBitmap = BitmapPreviewFetcher.drawROI(frame.mImage, mStreamPreviewURL.getSmartSearchResult(), mStreamPreviewURL.isDrawWhite(), "#FFB100");
            }else{
                mBitmap =  frame.mImage;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
