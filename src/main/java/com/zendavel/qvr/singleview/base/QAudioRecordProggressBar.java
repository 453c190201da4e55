/*
 * Records microphone audio, shows its level as a bar beside a speaker icon, and, when a channel is
 * set, encodes the audio and streams it to the station in a chunked HTTP or HTTPS POST.
 * startRecording stops any earlier session, rebuilds the AudioRecord if needed, then starts a
 * sampling thread that reads PCM, updates the level and appends encoded bytes to streamAudioData,
 * plus an uploading thread that drains that buffer into the open connection. A drawing thread
 * started in surfaceCreated repaints the surface, but only after mIsConnected is set by the
 * uploader's first connection. Each worker keeps the AudioRecord it was started with and exits
 * once that is no longer the current, recording instance, so stopRecording or a restart ends the
 * old threads.
 */
package com.zendavel.qvr.singleview.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qvr.R;
import com.zendavel.qvr.decoder.FFMpegEncoder;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.service.QVRServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class QAudioRecordProggressBar extends SurfaceView implements SurfaceHolder.Callback {
    static final String TAG = "QAudioRecordPanelView";
    private static final String androidns = "http://schemas.android.com/apk/res/android";
    /**
     * Used both for the minimum buffer size and for the record itself; at mono 16-bit PCM, 8000 Hz
     * means 16000 bytes of audio per second.
     */
    private static final int RECORDING_SAMPLE_RATE = 8000;

    protected AudioRecord                   mAudioRecord;
    /**
     * Set only when the new record reaches STATE_INITIALIZED, so after a failed init it keeps its
     * previous value, which starts at 0. It is the per-read size, the chunk size of the upload and
     * the drain threshold of streamAudioData.
     */
    protected int                           mBufSize;

    /**
     * Decoded during field initialisation, before the constructor body runs init(), which needs
     * its width and height for the bar layout.
     */
    protected Bitmap                        mBmpSpeaker = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_speaker_prefix);
    protected Paint                         mProgressPaint = new Paint();
    protected Paint                         mProgressBackgroundPaint = new Paint();
    protected float                         mProgressLeft = 0;
    protected float                         mProgressTop = 0;
    protected float                         mProgressRight = 0;
    protected float                         mProgressBottom = 0;

    /**
     * Shared buffer: the sampling thread appends encoded audio and the uploading thread takes and
     * resets it, both while synchronized on this stream object.
     */
    protected ByteArrayOutputStream         streamAudioData = new ByteArrayOutputStream();
    /**
     * Set by the uploading thread after its first connection when a delegate is present;
     * drawBackground paints nothing until it is true.
     */
    protected boolean                       mIsConnected = false;

    /**
     * Callbacks run on the uploading thread: onConnected after the first connection of a session,
     * errorGetToken each time a token request returns an empty string.
     */
    public interface QAudioRecordPanelViewInterface
    {
        void onConnected();
        void errorGetToken();
    }
    protected QAudioRecordPanelViewInterface    mDelegate = null;

    private SurfaceHolder holder = null;
    private boolean bCancelDrawThread = false;
    Thread threadUpdateView = null;
    Thread threadAudioSampling = null;
    Thread threadAudioUploadUploading = null;
    FFMpegEncoder mAudioEncoder = null;
    /**
     * Raised by the sampling thread after every read and by triggerUpdate; the drawing thread
     * clears it after a repaint.
     */
    private boolean mShouldUpdate = false;


    /**
     * Latest level from calculateDecibel, 0 when a read returns no data; the drawing thread clamps
     * it to 50.
     */
    protected Integer mAmplitudeProgress = 0;
    private AcousticEchoCanceler acousticEchoCanceler = null;

    protected QVRChannelEntry mChannel = null;

    public QAudioRecordProggressBar(Context context) {
        super( context );
        init();
    }

    public QAudioRecordProggressBar(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public QAudioRecordProggressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Builds a fresh AudioRecord and the bar geometry on every call; startRecording calls it again
     * when the record is missing or not initialized. Any exception is printed and leaves the
     * fields as far as they got.
     */
    protected void init()
    {
        try {
            // Minimum size in bytes for 8 kHz mono 16-bit input; it serves both as the record's
            // internal buffer and as the number of bytes read per pass.
            int minBufferSize = AudioRecord.getMinBufferSize(RECORDING_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT );

            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RECORDING_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
            if(mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED)
            {
                mBufSize = minBufferSize;
            }
            Log.e(TAG, "Audio output buffer size: ---->"+mBufSize);

            // Puts the surface above its window; with the transparent format set next, areas
            // cleared in drawBackground show what lies beneath.
            setZOrderOnTop(true);

            holder = getHolder();
            holder.setFormat( PixelFormat.TRANSPARENT );
            holder.addCallback(this );

            mProgressBackgroundPaint.setColor( Color.WHITE );
            // An alpha of 0x28 is 40 of 255, so the empty track is a faint white strip behind the
            // green fill.
            mProgressBackgroundPaint.setAlpha( 0x28 );
            mProgressPaint.setColor( Color.GREEN );

            // Example at density 2.0 with a 48 x 48 px icon: left = 48 + 10 = 58, top = (48 - 12)
            // / 2 = 18, right = 58 + 100 = 158, bottom = 18 + 12 = 30, so a 100 x 12 px bar sits
            // centred beside the icon.
            mProgressLeft = mBmpSpeaker.getWidth() + getDimension(TypedValue.COMPLEX_UNIT_DIP,5);
            mProgressTop = (mBmpSpeaker.getHeight() - getDimension(TypedValue.COMPLEX_UNIT_DIP,6)) / 2;
            mProgressRight = mProgressLeft + getDimension(TypedValue.COMPLEX_UNIT_DIP,50);
            mProgressBottom = mProgressTop + getDimension(TypedValue.COMPLEX_UNIT_DIP,6);

            // Each init() call releases any earlier echo canceller and attaches a new one to the
            // session of the current record.
            initAEC();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so two starts cannot interleave. It returns true only if the record really
     * reports recording after the threads are started; an exception while starting returns false.
     */
    public synchronized boolean startRecording()
    {
        // Releasing a running record first makes the threads of the previous session see a
        // different mAudioRecord and leave their loops.
        stopRecording();
        try {
            // stopRecording sets mAudioRecord to null, so after any earlier recording this branch
            // rebuilds the record and its echo canceller.
            if(mAudioRecord != null ? mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED : true )
            {
                init();
            }

            if( mChannel != null ) {
                // The encoder is created per session from the channel's audio output format;
                // without a channel nothing is encoded and only the level bar is fed.
                mAudioEncoder = new FFMpegEncoder(mChannel.getAudioOutFormat());
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        try {
            // If init failed and mAudioRecord is still null this throws, which is caught below and
            // returns false.
            mAudioRecord.startRecording();

            if(threadAudioSampling != null)
            {
                if(!threadAudioSampling.isAlive())
                {
                    threadAudioSampling = null;
                }
            }
            threadAudioSampling = CreateAudioSamplingThread();
            threadAudioSampling.start();


            if( mChannel != null ) {
                threadAudioUploadUploading = CreateAudioUploadingThread();
                threadAudioUploadUploading.start();
            }

            // Calls the superclass directly because the overridden setVisibility stops recording
            // for anything but VISIBLE.
            super.setVisibility(this.isRecording()? View.VISIBLE:View.GONE);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }

        return this.isRecording();

    }

    /**
     * Releases the record only while it is recording and then nulls it, which ends both worker
     * loops at their next check. Dropping the encoder makes the sampling thread encode nothing
     * further, and hiding the view goes through super to avoid re-entering this method.
     */
    public void stopRecording()
    {
        try {
            if( this.isRecording() ) {
                mAudioRecord.stop();
                mAudioRecord.release();
                mAudioRecord = null;
            }
            synchronized (streamAudioData) {
                // Closing a ByteArrayOutputStream has no effect, so the same buffer stays writable
                // for the next recording; reset drops audio not yet uploaded.
                streamAudioData.close();
                streamAudioData.reset();
            }

            mAudioEncoder = null;
            super.setVisibility(View.GONE);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * True only when a record exists, is not STATE_UNINITIALIZED and is not RECORDSTATE_STOPPED;
     * any exception reads as false.
     */
    public boolean isRecording()
    {
        try {
            if ((mAudioRecord != null ? (mAudioRecord.getState() == AudioRecord.STATE_UNINITIALIZED ? false : mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) : false))
                return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public void setDelegate(QAudioRecordPanelViewInterface delegate)
    {
        mDelegate = delegate;
    }

    /**
     * The loop holds the record it was created for and stops when recording ends or the field
     * points to another instance. Both buffers are four times mBufSize, but each read asks for
     * mBufSize bytes; with mBufSize 640 a read is 320 samples, 40 ms at 8 kHz.
     */
    private Thread CreateAudioSamplingThread() {
        final AudioRecord record = mAudioRecord;
        return new Thread(
            new Runnable()
            {
                @Override
                public void run() {
                    int nCodeLen = 0;
                    int nReadCount;
                    byte[] buffer = new byte[ mBufSize * 4];
                    byte[] encBuffer = new byte[ mBufSize * 4];
                    while( isRecording() && record == mAudioRecord ) {
                        try {
                            nReadCount = mAudioRecord.read( buffer, 0, mBufSize );
                            if( nReadCount > 0 ) {
                                // The level is taken from the raw PCM bytes before encoding, so it
                                // works with or without an encoder.
                                final int curAmplitudeProgress = calculateDecibel( buffer, nReadCount );
                                synchronized (mAmplitudeProgress) {
                                    mAmplitudeProgress = curAmplitudeProgress;
                                }

                                // Returns the encoded length written into encBuffer; 0 without an
                                // encoder, and 0 or less means nothing is buffered.
                                nCodeLen = mAudioEncoder!=null?mAudioEncoder.EncodeAudio( mAudioRecord.getChannelCount(), buffer, nReadCount, encBuffer ):0;
                                if( nCodeLen > 0 ) {
                                    try {
                                        synchronized (streamAudioData) {
                                            streamAudioData.write( encBuffer, 0, nCodeLen );
                                        }
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                    }
                                }
                            }else
                            {
                                synchronized (mAmplitudeProgress) {
                                    mAmplitudeProgress = 0;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Set after every pass, including failed reads, so the bar follows each
                        // new level.
                        mShouldUpdate = true;
                    }
                }
            }
        );
    }

    /**
     * Releases any earlier canceller, then creates one for the current record's audio session and
     * enables it. When the platform lacks the effect or create returns null the record runs
     * without echo cancelling; a null record throws and is caught.
     */
    private void initAEC() {
        try {
            int sessionId = mAudioRecord.getAudioSessionId();
            if (acousticEchoCanceler != null) {
                acousticEchoCanceler.release();
                acousticEchoCanceler = null;
            }
            if (AcousticEchoCanceler.isAvailable() && acousticEchoCanceler==null) {
                acousticEchoCanceler = AcousticEchoCanceler.create(sessionId);
                Log.d(TAG, "initAEC: ---->"+acousticEchoCanceler+"\t"+sessionId);
                if (acousticEchoCanceler == null) {
                    Log.e(TAG, "initAEC: ----->AcousticEchoCanceler create fail.");
                } else {
                    acousticEchoCanceler.setEnabled(true);
                }
            }
       }catch(Exception e){
            e.printStackTrace();
       }

    }

    /**
     * Returns the mean absolute value of the individual bytes, so the low and high bytes of each
     * 16-bit sample count alike and the result lies between 0 and 128. Example: bytes 10, -20, 0,
     * 30 give 60 / 4 = 15. A length of 0 or longer than the array returns 0.
     */
    private int calculateDecibel(byte[]rawData, int length) {
        try {
            if (length == 0 || length > rawData.length)
                return 0;

            int sum = 0;
            for( int i = 0; i < length; i++ )
                sum += Math.abs( rawData[i] );

            return (int)( sum / length );
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Locks the whole surface, clears it and draws icon, track and fill; the canvas is posted in
     * finally even when a draw call throws. Before mIsConnected is true the locked canvas is
     * posted without drawing.
     */
    public void drawBackground() {
        Canvas canvas = null;
        try {
            canvas = holder.lockCanvas();
            if (canvas != null && mIsConnected) {
                //Clear canvas.
                canvas.drawColor( Color.TRANSPARENT, PorterDuff.Mode.CLEAR );
                canvas.drawBitmap( mBmpSpeaker, 0, 0, null );
                canvas.drawRoundRect( mProgressLeft, mProgressTop, mProgressRight, mProgressBottom, 10, 10, mProgressBackgroundPaint );
                // The filled width is level / 50 of the track. A level of 25 fills half the 50 dp
                // track, and levels above 50 fill all of it.
                canvas.drawRoundRect( mProgressLeft, mProgressTop, mProgressLeft + (mProgressRight - mProgressLeft) * ((float) Math.min(mAmplitudeProgress, 50) / 50), mProgressBottom, 10, 10, mProgressPaint );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (canvas != null)
                holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Stores the new thread in threadUpdateView before starting it, since the thread's loop runs
     * only while it is the one held in that field.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try{
            threadUpdateView = CreateUpdateViewThread();
            if ((threadUpdateView != null) && !threadUpdateView.isAlive())
                threadUpdateView.start();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A size or format change wakes the drawing thread from its sleep so the surface is repainted.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        triggerUpdate();
    }

    /**
     * Both the flag and the cleared field end the drawing loop; the interrupt cuts its sleep short
     * so it exits promptly.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try{
            if(threadUpdateView != null) {
                bCancelDrawThread = true;
                threadUpdateView.interrupt();
            }
            threadUpdateView = null;
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Repaints whenever mShouldUpdate is set. Because the flag is set again after every sleep of
     * half a microsecond, the thread repaints on nearly every pass rather than only after new
     * samples; an interrupt is logged and the loop re-checks its exit conditions.
     */
    private Thread CreateUpdateViewThread() {
        return new Thread(new Runnable(){

            @Override
            public void run() {
                // Cleared at start so a flag left over from an earlier destroyed surface does not
                // stop the new thread.
                bCancelDrawThread = false;
                while (!bCancelDrawThread && threadUpdateView == Thread.currentThread()) {
                    try
                    {
                        try {
                            if (mShouldUpdate)
                            {
                                synchronized (mAmplitudeProgress) {
                                    drawBackground();
                                }
                                mShouldUpdate = false;
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                        Thread.sleep( 0, 500 );
                        mShouldUpdate = true;
                    }
                    catch (InterruptedException e)
                    {
                        Log.d(TAG, "Wakeup for drawing");
                    }
                }
            }
        });
    }


    /**
     * Runs while the session it was created for is recording. Each pass gets a token if it has
     * none, opens the POST stream if none is open, then sends buffered audio; a failed token
     * request or connection waits 10 s and retries, while a failed write drops both token and
     * stream so the next pass starts over.
     */
    private Thread CreateAudioUploadingThread() {
        final AudioRecord record = mAudioRecord;
        return new Thread(
            new Runnable() {
                @Override
                public void run() {
                    Boolean bFirstConnect = true;
                    HttpURLConnection conn = null;
                    OutputStream stream = null;
                    QVRServiceManager qvrService = QVRServiceManager.getInstance();
                    String strToken = "";
                    while( isRecording() && record == mAudioRecord ) {
                        try {
                            // An empty token means none is held yet, or the last write failed; it
                            // is requested for the channel's GUID.
                            if( strToken.length() == 0 ) {
                                strToken = qvrService.getQVRStationAPI().getAudioOutToken(mChannel.getGUID(), new QtsHttpCancelController());
                            }
                            if( strToken.length() == 0 ) {
                                try {
                                    if( mDelegate != null )
                                        mDelegate.errorGetToken();
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Thread.sleep(10000);
                                continue;
                            }

                            // The stream stays open across passes; a new connection is built only
                            // after a failure nulled it.
                            if( stream == null ) {
                                try {
                                    QtsHttpSession qtsHttpSession = qvrService.getQVRStationAPI().getQVRStation().getSession();
                                    String strProtocol = "http";
                                    int portnumber = qtsHttpSession.getPortNum();
                                    if (qtsHttpSession.isSecureConnection()) {
                                        strProtocol = "https";
                                        portnumber = qtsHttpSession.getSSLPortNum();
                                    }
                                    // The URL uses the HTTPS port when the session is secure,
                                    // otherwise the plain port, and carries session id, GUID,
                                    // token and the current time in milliseconds.
                                    String self_camera_url = strProtocol + String.format(Locale.US, "://%s:%s/%s/apis/putaudiostream.cgi?sid=%s&guid=%s&token=%s" + "&ts=%s", qtsHttpSession.getHostName(), String.valueOf(portnumber), qvrService.getAPIRoot(), qtsHttpSession.getSID(), mChannel.getGUID(), strToken, String.valueOf(System.currentTimeMillis()));
                                    if (qtsHttpSession.isSecureConnection()) {
                                        HttpsURLConnection httpsConn = (HttpsURLConnection) new URL(self_camera_url).openConnection();
                                        QtsHttpConnection.setSSLConnectionInfo(httpsConn, qtsHttpSession.getServerID(), qtsHttpSession.isKeepCertificate());
                                        conn = httpsConn;
                                    } else {
                                        conn = (HttpURLConnection) new URL(self_camera_url).openConnection();

                                    }
                                    conn.setUseCaches(false);
                                    conn.setDoInput(true);
                                    conn.setDoOutput(true);
                                    conn.setRequestMethod("POST");
                                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                                    conn.setRequestProperty("User-agent", qtsHttpSession.getAgentName() );
                                    // Chunked mode with mBufSize-byte chunks lets the body be
                                    // streamed without a known length.
                                    conn.setChunkedStreamingMode(mBufSize);
                                    conn.setConnectTimeout(qtsHttpSession.getTimeOutMilliseconds());
                                    conn.setReadTimeout(qtsHttpSession.getTimeOutMilliseconds());
                                    stream = conn.getOutputStream();
                                    // Before any audio, 16 KiB of zero bytes are written and
                                    // flushed on each new connection.
                                    stream.write(new byte[16 * 1024]);
                                    stream.flush();


                                    // The flag lives in this thread, so onConnected fires once per
                                    // session even when the stream is reopened later.
                                    if(bFirstConnect) {
                                        bFirstConnect = false;
                                        if (mDelegate != null) {
                                            mDelegate.onConnected();
                                            mIsConnected = true;
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    // Closes what was opened so the retry after 10 s builds a new
                                    // connection with the same token.
                                    try {
                                        if (stream != null) {
                                            stream.close();
                                            stream = null;
                                        }
                                        if (conn != null) {
                                            conn.disconnect();
                                            conn = null;
                                        }
                                    } catch (Exception ee) {
                                        ee.printStackTrace();
                                    }
                                    e.printStackTrace();
                                    Thread.sleep(10000);
                                    continue;
                                }
                            }

                            byte[] rawDataBuffer = null;
                            // The size is read without the lock, but copy and reset happen
                            // together under it, so no appended bytes fall between them. With
                            // mBufSize 640 audio is sent once more than 640 bytes are queued;
                            // until then the thread sleeps 100 ms.
                            if( streamAudioData.size() > mBufSize ) {
                                synchronized (streamAudioData) {
                                    rawDataBuffer = streamAudioData.toByteArray();
                                    streamAudioData.reset();
                                }

                            }
                            if( rawDataBuffer != null ) {

                                if( stream != null ) {
                                    try {
                                        stream.write( rawDataBuffer );
                                        stream.flush();
                                        Log.d(TAG, "Upload Audio data size:" + rawDataBuffer.length);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // Clearing the token together with the stream makes the
                                        // next pass request a new token before reconnecting.
                                        strToken = "";
                                        try {
                                            if (stream != null) {
                                                stream.close();
                                                stream = null;
                                            }
                                            if (conn != null) {
                                                conn.disconnect();
                                                conn = null;
                                            }
                                        } catch (Exception ee) {
                                            ee.printStackTrace();
                                        }
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                Thread.sleep(100);
                            }
                        }
                        catch (InterruptedException e) {
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Runs once the session ends, closing whatever connection is still open.
                    try {
                        if (stream != null)
                            stream.close();

                        if (conn != null)
                            conn.disconnect();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        );
    }

    /**
     * Raises the update flag and interrupts the drawing thread's sleep so it repaints at once.
     */
    private void triggerUpdate()
    {
        mShouldUpdate = true;
        try {
            if(threadUpdateView != null)
                threadUpdateView.interrupt();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The icon height and the right edge of the level bar give the desired size. If no bitmap
        // is available, the view falls back to 100 x 100 px.
        int desiredWidth = 100;
        int desiredHeight = 100;

        try{
            if (mBmpSpeaker != null) {
                int bmpWidth = mBmpSpeaker.getWidth();
                desiredHeight = mBmpSpeaker.getHeight();
                // Rounds the bar's right edge up; with the 48 px icon at density 2.0 the wanted
                // size is 158 x 48 px.
                desiredWidth = Math.max(bmpWidth, (int) Math.ceil(mProgressRight));
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        //Measure Width
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        //Measure Height
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;


        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            //Be whatever you want
            width = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    /**
     * Any value other than VISIBLE also stops recording; stopRecording hides the view through
     * super, so this does not recurse.
     */
    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility( visibility );
        if( visibility != View.VISIBLE )
            this.stopRecording();
    }

    /**
     * Must be set before startRecording for an encoder and an uploading thread to be created; the
     * running uploader reads its GUID again for each token and URL.
     */
    public void setChannel(QVRChannelEntry channel)
    {
        mChannel = channel;
    }

    /**
     * Converts a value in the given unit to pixels from the display metrics; an unknown unit gives
     * 0. Examples: 5 dip at density 2.0 is 10 px, and 25.4 mm at an xdpi of 320 is 320 px.
     */
    public float getDimension (int unit , float value ) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        switch ( unit ) {
            case TypedValue.COMPLEX_UNIT_PX :
                return value ;
            case TypedValue.COMPLEX_UNIT_DIP :
                return value * metrics.density;
            case TypedValue.COMPLEX_UNIT_SP :
                return value * metrics.scaledDensity;
            case TypedValue.COMPLEX_UNIT_PT :
                return value * metrics.xdpi * (1.0f/72 );
            case TypedValue.COMPLEX_UNIT_IN :
                return value * metrics.xdpi;
            case TypedValue.COMPLEX_UNIT_MM :
                return value * metrics.xdpi * (1.0f/25.4f );
        }
        return 0 ;
    }

}
