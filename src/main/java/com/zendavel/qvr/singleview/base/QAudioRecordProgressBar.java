/*
 * Shows a live microphone level bar next to a speaker icon on a transparent SurfaceView while it
 * captures 8 kHz mono 16-bit audio, encodes it and streams it to the channel's station over an
 * HTTP(S) POST. startRecording creates the AudioRecord through init when needed, builds an encoder
 * from the channel's audio-out format, and starts a sampling thread and an uploading thread. Both
 * threads loop only while the recorder they captured is still the current one and still recording.
 * The sampling thread stores a mean byte level in mAmplitudeProgress and appends encoded bytes to
 * streamAudioData, which the uploader drains into a chunked POST opened after fetching an
 * audio-out token. A drawing thread, started when the surface is created and stopped when it is
 * destroyed, repaints the bar from that level once the upload connection has succeeded; setChannel
 * has to come before startRecording for any audio to be encoded and sent.
 */
package com.zendavel.qvr.singleview.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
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

import androidx.core.app.ActivityCompat;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qvr.R;
import com.zendavel.qvr.decoder.FFMpegEncoder;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVRStation;
import com.zendavel.qvr.service.QVRServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Registers itself as its own SurfaceHolder callback in init, so the surface lifecycle methods
 * below start and stop the drawing thread; every constructor ends by calling init.
 */
public class QAudioRecordProgressBar extends SurfaceView implements SurfaceHolder.Callback {

    static final String TAG = "QAudioRecordPanelView";
    /**
     * The current recorder; both worker threads compare it with the instance they captured, so
     * replacing or nulling it (as stopRecording does) makes them leave their loops.
     */
    protected AudioRecord mAudioRecord;

    private final static String androidns="http://schemas.android.com/apk/res/android";

    /**
     * Read by the sampling thread on every pass; while true it sleeps 1 ms instead of reading, so
     * no level or encoded bytes are produced.
     */
    protected boolean mPause = false;
    protected Paint mProgressPaint = new Paint();
    protected Paint mProgressBackgroundPaint = new Paint();
    protected float mProgressLeft = 0;
    protected float mProgressTop = 0;
    protected float mProgressRight = 0;
    protected float mProgressBottom = 0;
    /**
     * Byte count per AudioRecord.read call, the upload threshold and the POST chunk size; it is
     * assigned only when the recorder reports STATE_INITIALIZED, otherwise it keeps its earlier
     * value, which starts at 0.
     */
    protected int mBufSize;
    private static final int RECORDING_SAMPLE_RATE = 8000;
    /**
     * Hand-off buffer: the sampling thread appends encoded bytes, the uploading thread takes and
     * clears them, and stopRecording discards whatever is left.
     */
    protected ByteArrayOutputStream streamAudioData = new ByteArrayOutputStream();
    /**
     * Set by the uploading thread after its first successful connection; drawBackground paints
     * nothing until it is true.
     */
    protected boolean mIsConnected = false;

    public QAudioRecordProgressBar(Context context) {
        super(context);
        init();
    }

    public QAudioRecordProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public QAudioRecordProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs,defStyle);

        init();
    }

    protected QAudioRecordPanelViewInterface mDelegate = null;


    /**
     * onPause is called from pause and stopRecording on the caller's thread, while errorGetToken
     * and onConnected are called from the uploading thread, so implementations that touch views
     * need to switch to the main thread themselves.
     */
    public interface QAudioRecordPanelViewInterface
    {
        public void onPause(boolean bPause);
        public void errorGetToken();
        public void onConnected();
    }

    /**
     * Without RECORD_AUDIO permission this returns at once, leaving mAudioRecord null and the
     * surface callback, paints and bar geometry unset; startRecording then fails on the null
     * recorder and returns false.
     */
    protected void init()
    {
        try {

            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // The minimum buffer for 8 kHz mono 16-bit PCM serves both as the recorder's internal
            // buffer and, through mBufSize, as the size of each read.
            int minBufferSize = AudioRecord.getMinBufferSize(RECORDING_SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            mAudioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    RECORDING_SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize);

            // If the recorder failed to initialise, mBufSize is left as it was and the later
            // startRecording call on it throws, which startRecording catches and reports as false.
            if(mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED)
            {
                mBufSize = minBufferSize;
            }

            Log.e(TAG, "Audio output buffer size: ---->" + mBufSize);

            // Places the surface above the window and makes it transparent so only the icon and
            // bar show over whatever lies behind the view.
            setZOrderOnTop(true);
            holder = getHolder();
            holder.setFormat(PixelFormat.TRANSPARENT);
            holder.addCallback(this);

            mProgressBackgroundPaint.setColor(Color.WHITE);
            mProgressBackgroundPaint.setAlpha(40);
            mProgressPaint.setColor(Color.GREEN);

            // Bar geometry in pixels: it starts 5 dp right of the speaker icon, is 50 dp long and
            // 6 dp tall, and is centred vertically on the icon. At density 2 with a 64x64 px icon:
            // left 74, top (64-12)/2 = 26, right 174, bottom 38.
            mProgressLeft = mBmpSpeaker.getWidth() + getDimension(TypedValue.COMPLEX_UNIT_DIP, 5);
            mProgressTop = (mBmpSpeaker.getHeight() - getDimension(TypedValue.COMPLEX_UNIT_DIP, 6)) / 2;
            mProgressRight = mProgressLeft + getDimension(TypedValue.COMPLEX_UNIT_DIP, 50);
            mProgressBottom = mProgressTop + getDimension(TypedValue.COMPLEX_UNIT_DIP, 6);

            // Runs only after the recorder exists, because the echo canceller is bound to its
            // audio session id.
            initAEC();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Resuming clears the stored level so the bar starts empty instead of showing the value from
     * before the pause, and requests a redraw.
     */
    public void pause(boolean bPause)
    {
        mPause = bPause;

        if(bPause == false)
        {
            synchronized (mAmplitudeProgress)
            {
                mAmplitudeProgress = 0;
            }
            mShouldUpdate = true;
        }

        // Reports the new pause state to the delegate, if one is set.
        if(mDelegate != null)
            mDelegate.onPause(mPause);
    }

    /**
     * Tears down the previous session first, so calling it twice restarts instead of leaving old
     * threads on a running recorder. stopRecording nulls a running recorder, which the check below
     * re-creates through init; a fresh encoder is built only when a channel is set, otherwise the
     * sampling thread measures levels but buffers nothing.
     */
    public synchronized boolean startRecording()
    {
        stopRecording();

        try
        {
            if(mAudioRecord == null || mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED)
            {
                init();
            }

            if(mChannel != null) {
                mAudioEncoder = new FFMpegEncoder(mChannel.getAudioOutFormat());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            mAudioRecord.startRecording();

            if(threadAudioSampling != null)
            {
                if(threadAudioSampling.isAlive() == false)
                {
                    threadAudioSampling = null;
                }
            }

            // Each thread captures mAudioRecord when it is created, so both must be created after
            // the recorder for this session is in place.
            threadAudioSampling = CreateAudioSamplingThread();
            threadAudioSampling.start();

            threadAudioUploadUploading = CreateAudioUploadingThread();
            threadAudioUploadUploading.start();

            // Calls the superclass directly because the overridden setVisibility stops recording
            // for any non-visible value; the view is shown only if the recorder actually entered
            // the recording state.
            super.setVisibility(this.isRecording() ? VISIBLE : GONE);

            return this.isRecording();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Tells the delegate about a pause first, then stops and releases the recorder only if it is
     * recording; nulling mAudioRecord is what ends the sampling and uploading loops, which compare
     * it with their captured recorder.
     */
    public void stopRecording()
    {
        try
        {
            if(mDelegate != null)
                mDelegate.onPause(true);

            if(isRecording())
            {
                mAudioRecord.stop();
                mAudioRecord.release();

                mAudioRecord = null;
            }

            // ByteArrayOutputStream.close has no effect, so the reset is what drops encoded bytes
            // not yet uploaded.
            synchronized (streamAudioData) {
                streamAudioData.close();
                streamAudioData.reset();
            }

            // With the encoder gone, startRecording has to build a new one, which it does only
            // when a channel is set.
            mAudioEncoder = null;

            // Uses super again so this call does not come back through the override into
            // stopRecording.
            super.setVisibility(GONE);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public boolean isRecording()
    {
        try
        {
            // True only for an existing, initialised recorder whose recording state is not
            // stopped; any exception from these queries counts as not recording.
            return (mAudioRecord != null && mAudioRecord.getState() != AudioRecord.STATE_UNINITIALIZED && mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try
        {
            // The field is assigned before start because the drawing loop keeps running only while
            // threadUpdateView is its own thread.
            threadUpdateView = CreateUpdateViewThread();

            if(threadUpdateView != null)
            {
                if(threadUpdateView.isAlive() == false)
                {
                    threadUpdateView.start();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A size or format change forces a repaint and wakes the drawing thread from its sleep.
        triggerUpdate();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try
        {
            if(threadUpdateView != null)
            {
                // Either the cancel flag or clearing threadUpdateView ends the loop; the interrupt
                // cuts its sleep short so it sees this promptly instead of locking a surface that
                // is going away.
                bCancelDrawThread = true;
                threadUpdateView.interrupt();
            }
            threadUpdateView = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setDelegate(QAudioRecordPanelViewInterface objDelegate) {
        mDelegate = objDelegate;
    }

    private SurfaceHolder holder = null;
    /**
     * Set by surfaceDestroyed and cleared by each new drawing thread as it starts, so a surface
     * created again gets a running loop.
     */
    private boolean bCancelDrawThread = false;
    Thread threadUpdateView = null;
    Thread threadAudioSampling = null;
    Thread threadAudioUploadUploading = null;

    /**
     * Built per session in startRecording from the channel's audio-out format and cleared by
     * stopRecording; the sampling thread skips encoding while it is null.
     */
    FFMpegEncoder mAudioEncoder = null;

    /**
     * The loop stops as soon as mAudioRecord is no longer the recorder captured here or has
     * stopped recording. Each pass reads up to mBufSize bytes of PCM, publishes their mean byte
     * level for the bar, encodes them and appends the output to streamAudioData for the uploader.
     */
    private Thread CreateAudioSamplingThread()
    {
        final AudioRecord recorder = mAudioRecord;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                byte buf[] = new byte[mBufSize * 4];

                byte[] outBuf = new byte[mBufSize * 4];


                while(recorder == mAudioRecord && isRecording())
                {
                    try
                    {
                        // The 1 ms sleep keeps the paused loop from spinning; continue also skips
                        // the redraw request at the end of the pass.
                        if(mPause)
                        {
                            Thread.sleep(1);
                            continue;
                        }

                        // A zero or negative result (no data or an error code) resets the level to
                        // 0 instead of encoding.
                        int size = mAudioRecord.read(buf, 0, mBufSize);

                        if(size > 0)
                        {
                            int data = calculateDecibel(buf, size);

                            synchronized (mAmplitudeProgress)
                            {
                                mAmplitudeProgress = data;
                            }

                            int outSize = 0;

                            if(mAudioEncoder != null)
                            {
                                // EncodeAudio gets the channel count, the raw bytes and their
                                // length; a result of 0 or less means nothing is buffered this
                                // round.
                                outSize = mAudioEncoder.EncodeAudio(mAudioRecord.getChannelCount(), buf, size, outBuf);
                            }

                            if(outSize > 0)
                            {
                                try
                                {
                                    synchronized (streamAudioData)
                                    {
                                        streamAudioData.write(outBuf, 0, outSize);
                                    }
                                }
                                catch (OutOfMemoryError ex)
                                {
                                    // If the buffer cannot grow because the uploader has fallen
                                    // behind, this block of encoded audio is dropped and sampling
                                    // goes on.
                                    ex.printStackTrace();
                                }
                            }
                        }
                        else
                        {
                            synchronized (mAmplitudeProgress)
                            {
                                mAmplitudeProgress = 0;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // Requests a redraw after every pass that was not paused, failed reads
                    // included.
                    mShouldUpdate = true;
                }
            }

        });

        return thread;
    }

    /**
     * Kept so it can be released before a new effect is attached to the next recorder's session.
     */
    private AcousticEchoCanceler acousticEchoCanceler = null;
    /**
     * The effect is recreated for each new recorder and is bound to the session of the recorder
     * present at that time.
     */
    private void initAEC() {
        try {            // 创建音效器
            int sessionId = mAudioRecord.getAudioSessionId();
            // When the device offers no echo canceller the recorder simply runs without one.
            if (AcousticEchoCanceler.isAvailable())
            {
                if (acousticEchoCanceler != null) {
                    acousticEchoCanceler.release();
                    acousticEchoCanceler = null;
                }
                if (acousticEchoCanceler == null) {
                    acousticEchoCanceler = AcousticEchoCanceler.create(sessionId);
                    Log.d(TAG, "initAEC: ---->" + acousticEchoCanceler + "\t" + sessionId);
                    // create returns null when the effect cannot be attached; then only a log line
                    // results and recording continues.
                    if (acousticEchoCanceler == null) {
                        Log.e(TAG, "initAEC: ----->AcousticEchoCanceler create fail.");
                    } else {
                        // 设置是否可用
                        acousticEchoCanceler.setEnabled(true);
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the mean absolute value of the first size bytes, each byte taken on its own rather
     * than as part of a 16-bit sample, so the result lies between 0 and 128 and is not a decibel
     * figure. Example: bytes 10, -20, 30, -40 give (10+20+30+40)/4 = 25, which drawBackground
     * shows as half the bar.
     */
    private int calculateDecibel(byte[] buf, int size)
    {
        int data = 0;

        try
        {
            // A size of 0 or one larger than the buffer returns 0, avoiding a division by zero and
            // a read past the array.
            if(size == 0 || size > buf.length)
            {
                return 0;
            }

            for(int i=0; i<size; i++)
            {
                data += Math.abs(buf[i]);
            }

            data /= size;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            data = 0;
        }

        return data;
    }


    /**
     * Runs until cancelled or replaced, repainting while the view is visible. Because it sets
     * mShouldUpdate again after every sleep, it repaints about every millisecond, so triggerUpdate
     * mainly serves to cut the current sleep short.
     */
    private Thread CreateUpdateViewThread()
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Cleared at start so a thread created after surfaceDestroyed is not stopped by
                // the earlier cancellation.
                bCancelDrawThread = false;

                while(bCancelDrawThread == false && threadUpdateView == Thread.currentThread())
                {
                    try
                    {
                        try
                        {
                            if(mShouldUpdate)
                            {
                                // While the view is hidden the flag stays set, so drawing resumes
                                // on the first pass after it becomes visible again.
                                if(getVisibility() == VISIBLE)
                                {
                                    synchronized (mAmplitudeProgress) {
                                        drawBackground();
                                    }
                                    mShouldUpdate = false;
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }


                        Thread.sleep(1);

                        mShouldUpdate = true;
                    }
                    catch(InterruptedException e)
                    {
                        // Interrupts from triggerUpdate or surfaceDestroyed land here; the loop
                        // condition then decides whether to continue.
                        Log.d(TAG, "Wakeup for drawing");
                    }
                }
            }

        });

        return thread;
    }




    /**
     * Keeps one chunked HTTP POST open to the station's putaudiostream.cgi and feeds it encoded
     * audio for as long as the captured recorder is current and recording. Each pass makes sure of
     * a token, then a connection, then sends any buffered bytes; failures tear down state and
     * retry after 1 ms.
     */
    private Thread CreateAudioUploadingThread()
    {
        final AudioRecord recorder = mAudioRecord;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                QVRServiceManager manager = QVRServiceManager.getInstance();

                String strToken = "";
                HttpURLConnection connection = null;
                OutputStream out = null;

                // Limits onConnected to the first successful connection of this thread; later
                // reconnects after errors stay silent.
                Boolean bFirstConnection = true;

                while(recorder == mAudioRecord && isRecording())
                {
                    try
                    {
                        // A token is fetched only while none is held: at start and after a failed
                        // write clears it. Without a channel it stays empty.
                        if(strToken.length() == 0)
                        {
                            QtsHttpCancelController objQtsHttpCancelController = new QtsHttpCancelController();

                            strToken = mChannel != null ? manager.getQVRStationAPI(mChannel.getParentServerUID()).getAudioOutToken(mChannel.getGUID(), objQtsHttpCancelController) : "";
                        }

                        // Without a token the delegate hears errorGetToken on every pass until a
                        // token arrives or recording ends.
                        if(strToken.length() == 0)
                        {
                            try {
                                if(mDelegate != null)
                                    mDelegate.errorGetToken();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            Thread.sleep(1);
                            continue;
                        }

                        // A connection is opened whenever out is null: at start and after a
                        // connect or write failure.
                        if(out == null)
                        {
                            try
                            {
                                QVRStation station = manager.getQVRStationAPI(mChannel != null ? mChannel.getParentServerUID() : null).getQVRStation();
                                QtsHttpSession session = station.getSession();

                                // The query carries the session id under the parameter name from
                                // getQAuthType, the channel GUID, the token and the current time
                                // in milliseconds; the port is the SSL port for secure sessions
                                // and the plain one otherwise, and Locale.US keeps the formatting
                                // independent of the device locale.
                                String strDstURL = String.format(Locale.US, "%s://%s:%s/%s/apis/putaudiostream.cgi?%s=%s&guid=%s&token=%s&ts=%s", session.isSecureConnection() ? "https":"http", session.getHostName(), String.valueOf(session.isSecureConnection() ? session.getSSLPortNum() : session.getPortNum()), station.getAPIRoot(), station.getQAuthType(), session.getSID(), mChannel.getGUID(), strToken, String.valueOf(System.currentTimeMillis()));

                                URL url = new URL(strDstURL);

                                if (session.isSecureConnection())
                                {
                                    HttpsURLConnection conn = null;
                                    conn = (HttpsURLConnection) url.openConnection();

                                    // Applies the session's SSL settings for this server to the
                                    // connection before it is used.
                                    QtsHttpConnection.setSSLConnectionInfo(conn, session.getServerID(), session.isKeepCertificate());
                                    connection = conn;
                                }
                                else
                                {
                                    connection = (HttpURLConnection) url.openConnection();
                                }

                                connection.setUseCaches(false);
                                connection.setDoInput(true);
                                connection.setDoOutput(true);
                                connection.setRequestMethod("POST");
                                connection.setRequestProperty("Content-Type", "application/octet-stream");
                                connection.setRequestProperty("User-agent", session.getAgentName());
                                // Chunked mode sends the body without a known length, so the POST
                                // can stay open for the whole session.
                                connection.setChunkedStreamingMode(mBufSize);
                                connection.setConnectTimeout(session.getTimeOutMilliseconds());
                                connection.setReadTimeout(session.getTimeOutMilliseconds());
                                out = connection.getOutputStream();

                                // Any exception while opening the stream or writing this
                                // zero-filled 16 KiB block lands in the catch below, which resets
                                // the connection for a retry.
                                byte[] buffer = new byte[1024 * 16];

                                out.write(buffer);
                                out.flush();

                                if(bFirstConnection)
                                {
                                    bFirstConnection = false;
                                    // mIsConnected is set only when a delegate is registered, so
                                    // without a delegate the bar is never drawn.
                                    if(mDelegate != null) {
                                        mDelegate.onConnected();
                                        mIsConnected = true;
                                    }
                                }
                            }
                            catch(Exception e)
                            {
                                // Unlike a failed write, a failed connect keeps the token and just
                                // retries the connection on the next pass.
                                try
                                {
                                    if(out != null) {
                                        out.close();
                                        out = null;
                                    }

                                    if(connection != null) {
                                        connection.disconnect();
                                        connection = null;
                                    }
                                }
                                catch(Exception e2)
                                {
                                    e2.printStackTrace();
                                }

                                e.printStackTrace();
                                Thread.sleep(1);
                                continue;
                            }
                        }

                        byte[] buffer = null;

                        // Sending waits until more than mBufSize bytes have built up: with
                        // mBufSize 640, 640 buffered bytes are held and 641 go out in one write.
                        // The size check is outside the lock; the copy and reset run in one block
                        // on the same lock the sampling thread writes under.
                        if(streamAudioData.size() > mBufSize)
                        {
                            synchronized (streamAudioData) {
                                buffer = streamAudioData.toByteArray();
                                streamAudioData.reset();
                            }
                        }

                        if(buffer == null)
                        {
                            Thread.sleep(1);
                        }
                        else {
                            if(out != null)
                            {
                                try
                                {
                                    out.write(buffer);
                                    out.flush();
                                    Log.d(TAG, "Upload Audio data size:" + buffer.length);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();

                                    // A failed write clears the token as well as the connection,
                                    // so the next pass fetches a new token before reconnecting.
                                    strToken = "";

                                    try
                                    {
                                        if(out != null) {
                                            out.close();
                                            out = null;
                                        }

                                        if(connection != null) {
                                            connection.disconnect();
                                            connection = null;
                                        }
                                    }
                                    catch(Exception e2)
                                    {
                                        e2.printStackTrace();
                                    }

                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    catch (InterruptedException e)
                    {
                        // Interrupted while waiting; keep going while recording
                        continue;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // Disconnect

                try {
                    // After the loop ends, the open stream and connection are closed once; they
                    // are not nulled since the thread finishes here.
                    if (out != null) {
                        out.close();
                    }

                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }

        });

        return thread;
    }

    /**
     * Redraw request set by the sampling thread, pause, triggerUpdate and the drawing loop itself,
     * and cleared after each paint.
     */
    private boolean mShouldUpdate = false;

    /**
     * Interrupting wakes the drawing thread from Thread.sleep; its loop treats the interrupt as a
     * wake-up, not as a stop.
     */
    private void triggerUpdate() {
        mShouldUpdate = true;

        try
        {
            if(threadUpdateView != null) {
                threadUpdateView.interrupt();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Decoded by a field initializer, which runs before any constructor body, so init can already
     * use its size for the bar layout.
     */
    protected Bitmap mBmpSpeaker = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_speaker_prefix);

    /**
     * Runs on the drawing thread: clears the surface to transparent, draws the icon at the origin,
     * the faint white track, then the green fill. Nothing is painted before mIsConnected is true,
     * though a locked canvas is still posted.
     */
    public void drawBackground()
    {
        Canvas canvas = null;

        try {

            canvas = holder.lockCanvas();

            if(canvas != null)
            {
                if(mIsConnected)
                {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                    canvas.drawBitmap(mBmpSpeaker, 0, 0, null);

                    canvas.drawRoundRect(mProgressLeft, mProgressTop, mProgressRight, mProgressBottom, 10, 10, mProgressBackgroundPaint);


                    // The fill scales the level, capped at 50, over the track width: at level 25
                    // with a 100 px track the fill ends 50 px from the left, and any level of 50
                    // or more fills it completely.
                    canvas.drawRoundRect(mProgressLeft, mProgressTop, mProgressLeft + (float) Math.min(mAmplitudeProgress, 50) / 50 * (mProgressRight - mProgressLeft), mProgressBottom, 10, 10, mProgressPaint);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            // Only a canvas that was actually locked is posted back; lockCanvas returns null when
            // the surface is not ready.
            if(canvas != null) {
                try
                {
                    holder.unlockCanvasAndPost(canvas);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Latest mean byte level from calculateDecibel, 0 to 128, written by the sampling thread and
     * pause and read by drawBackground.
     */
    protected Integer mAmplitudeProgress = 0;

    @Override
    protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {

        // The fallback is 100x100 px; otherwise the desired size is the speaker icon's height and
        // the right edge of the level bar.
        int desiredWidth = 100;
        int desiredHeight = 100;

        try {
            if(mBmpSpeaker != null)
            {
                // The width covers both the icon and the bar's right edge, rounded up so the
                // fractional pixel coordinate is not cut off.
                desiredWidth = Math.max(mBmpSpeaker.getWidth(), (int) Math.ceil(mProgressRight));
                desiredHeight = mBmpSpeaker.getHeight();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


        int widthMode = MeasureSpec.getMode(wMeasureSpec);
        int widthSize = MeasureSpec.getSize(wMeasureSpec);

        int heightMode = MeasureSpec.getMode(hMeasureSpec);
        int heightSize = MeasureSpec.getSize(hMeasureSpec);

        // Example with a desired width of 174 px: an AT_MOST limit of 150 gives 150, EXACTLY 300
        // gives 300, and UNSPECIFIED gives 174.
        int width = desiredWidth;
        int height = desiredHeight;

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

        setMeasuredDimension(width, height);
    }

    /**
     * Any non-visible value, GONE or INVISIBLE, stops recording; internal calls use
     * super.setVisibility so they do not come back here.
     */
    @Override
    public void setVisibility(int v) {
        super.setVisibility(v);

        if(v != VISIBLE)
        {
            stopRecording();
        }
    }

    protected QVRChannelEntry mChannel = null;

    /**
     * Read when startRecording builds the encoder and whenever the uploading thread fetches a
     * token or builds the URL, so it has to be set before recording starts.
     */
    public void setChannel(QVRChannelEntry channel) {
        this.mChannel = channel;
    }

    /**
     * Converts a value in the given TypedValue unit to pixels from the display metrics, for
     * example 5 dp at density 2 gives 10 px; a unit not listed returns 0.
     */
    public float getDimension(int unit, float value) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        switch (unit) {
            case TypedValue.COMPLEX_UNIT_PX:
                return value;
            case TypedValue.COMPLEX_UNIT_DIP:
                return value * metrics.density;
            case TypedValue.COMPLEX_UNIT_SP:
                return value * metrics.scaledDensity;
            case TypedValue.COMPLEX_UNIT_PT:
                // Points are 1/72 inch and millimetres 1/25.4 inch, each scaled by the horizontal
                // dpi.
                return value * metrics.xdpi * (1.0f / 72);
            case TypedValue.COMPLEX_UNIT_IN:
                return value * metrics.xdpi;
            case TypedValue.COMPLEX_UNIT_MM:
                return value * metrics.xdpi * (1.0f / 25.4f);
        }
        return 0;
    }
}
