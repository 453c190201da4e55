/*
 * Captures microphone audio, encodes it, and streams it over a chunked HTTP or HTTPS POST to a
 * channel, while drawing a microphone icon whose image follows the input level. startRecording
 * starts two worker threads bound to the current AudioRecord: the sampling thread reads PCM,
 * updates mAmplitudeLevel and appends encoded bytes to streamAudioData, and the uploading thread
 * gets a token, opens the connection and drains that buffer to the server. A third thread, started
 * when the surface is created, repaints from mAmplitudeLevel and mShouldUpdate. setChannel must be
 * called before startRecording, since the encoder is only built and the upload URL only formed
 * from a non-null channel. Both worker threads exit once mAudioRecord is replaced or nulled, or
 * recording stops.
 */
package com.zendavel.qvr.uicomponent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.util.AttributeSet;
import android.util.Log;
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
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class QAudioRecordPanelView extends SurfaceView implements SurfaceHolder.Callback {
    final static String TAG = "QAudioRecordPanelView";
    private static final String androidns = "http://schemas.android.com/apk/res/android";
    /**
     * Used both to size the minimum buffer and to open the recorder, so the two always agree.
     */
    private static final int RECORDING_SAMPLE_RATE = 8000;
    /**
     * Byte count per read, upload chunk length and drain threshold; only updated when the recorder
     * initializes, so a failed init keeps the previous value (0 at first).
     */
    protected int mBufSize;
    protected AudioRecord mAudioRecord;
    /**
     * Encoded audio waiting to be sent; the sampling thread appends and the uploading thread
     * copies and resets, both while holding this object's monitor.
     */
    ByteArrayOutputStream streamAudioData = new ByteArrayOutputStream();
    protected QAudioRecordPanelViewInterface mDelegate = null;
    /**
     * Key -1 is the idle icon and keys 0 to 3 are the level icons, matching the values
     * getBackgroundIndex returns.
     */
    protected Map<Integer, Bitmap> mMapBackgroundBitmap = new HashMap<>();
    private SurfaceHolder holder = null;
    /**
     * Set by surfaceDestroyed to end the draw loop; each new draw thread resets it to false when
     * it starts.
     */
    private boolean bCancelDrawThread = false;
    Thread threadUpdateView = null;
    Thread threadAudioSampling = null;
    Thread threadAudioUploadUploading = null;
    FFMpegEncoder mAudioEncoder = null;
    /**
     * Raised after every sampling pass and by triggerUpdate; the draw thread repaints while it is
     * set and then clears it.
     */
    private boolean mShouldUpdate = false;
    /**
     * Mean absolute byte value of the last read, from calculateDecibel, or 0 after an empty read.
     */
    protected Integer mAmplitudeLevel = 0;
    private AcousticEchoCanceler acousticEchoCanceler = null;
    protected QVRChannelEntry mChannel = null;
    /**
     * Delegates with a default style of 0, so init runs only once for this path.
     */
    public QAudioRecordPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QAudioRecordPanelView(Context context) {
        super(context);
        init();
    }

    public QAudioRecordPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs from the constructors and again from startRecording when no usable recorder exists;
     * each run replaces the bitmaps, builds a new recorder and attaches a fresh echo canceler to
     * it.
     */
    protected void init() {
        try {
            mMapBackgroundBitmap.put(-1, BitmapFactory.decodeResource(getResources(), R.drawable.ic_two_way_talk_off));
            mMapBackgroundBitmap.put(0, BitmapFactory.decodeResource(getResources(), R.drawable.ic_two_way_talk_on));
            mMapBackgroundBitmap.put(1, BitmapFactory.decodeResource(getResources(), R.drawable.ic_two_way_talk_on_01));
            mMapBackgroundBitmap.put(2, BitmapFactory.decodeResource(getResources(), R.drawable.ic_two_way_talk_on_02));
            mMapBackgroundBitmap.put(3, BitmapFactory.decodeResource(getResources(), R.drawable.ic_two_way_talk_on_03));
            int min_buf_size = AudioRecord.getMinBufferSize(RECORDING_SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // The recorder buffer is exactly the reported minimum, and the voice-communication
            // source is the one the echo canceler is paired with.
            mAudioRecord= new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    RECORDING_SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    min_buf_size);
            // If the recorder failed to initialize, mBufSize keeps its old value and the recorder
            // object is still stored.
            if(mAudioRecord.getState() ==  AudioRecord.STATE_INITIALIZED )
                mBufSize = min_buf_size;
            Log.e(TAG,"Audio output buffer size: ---->"+mBufSize);

            // Placing the surface on top with a transparent pixel format lets the cleared areas
            // around the icon show what lies behind the view.
            setZOrderOnTop(true);
            holder=getHolder();
            holder.setFormat(PixelFormat.TRANSPARENT);
            holder.addCallback(this);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mDelegate != null){
                        mDelegate.clickMicroPhoneIcon();
                    }
                }
            });
            // Must come after the recorder is built because the canceler binds to that recorder's
            // audio session id.
            initAEC();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Synchronized so two callers cannot interleave teardown and setup; an active session is
     * released first, which forces init to build a new recorder, while a stopped one is reused.
     */
    public synchronized boolean  startRecording(){
        stopRecording();
        try {
            if(mAudioRecord == null || mAudioRecord.getState() !=  AudioRecord.STATE_INITIALIZED) {
                init();
            }
            if(mChannel != null){
                // A new encoder per session, in the channel's audio-out format; with no channel
                // the encoder stays null and nothing is queued for upload.
                mAudioEncoder = new FFMpegEncoder(mChannel.getAudioOutFormat());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
                mAudioRecord.startRecording();
                if (threadAudioSampling != null) {
                    if (threadAudioSampling.isAlive() == false) {
                        threadAudioSampling = null;
                    }
                }
                // The new threads capture the current recorder; threads from an earlier session
                // stop on their own once their captured recorder no longer matches mAudioRecord.
                threadAudioSampling = CreateAudioSamplingThread();
                threadAudioSampling.start();

                threadAudioUploadUploading = CreateAudioUploadingThread();
                threadAudioUploadUploading.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Reached when init left no usable recorder and startRecording throws, so no threads
            // are started.
            return false;
        }
        return isRecording();
    }

    /**
     * Nulling mAudioRecord makes both worker loops fail their condition on the next pass; queued
     * audio and the encoder are discarded so the next session starts clean.
     */
    public void stopRecording(){
        try {
            if(isRecording()) {
                mAudioRecord.stop();
                mAudioRecord.release();
                mAudioRecord = null;
            }

            synchronized(streamAudioData) {
                // Closing a ByteArrayOutputStream has no effect, so after reset the same stream
                // accepts writes from the next session.
                streamAudioData.close();
                streamAudioData.reset();
            }
            mAudioEncoder = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception from the state queries counts as not recording.
     */
    public boolean isRecording(){
        try {
            return mAudioRecord != null &&
                    mAudioRecord.getState() != AudioRecord.STATE_UNINITIALIZED && //Make sure that mAudioRecord is created
                    mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED; //Make sure that the audio recorder isn't stopped.
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
}

    /**
     * errorGetToken fires on every failed token attempt, and onConnected only after the first
     * successful connection of each upload thread.
     */
    public interface QAudioRecordPanelViewInterface{
	    void clickMicroPhoneIcon();
        void errorGetToken();
        void onConnected();
    }

    public void setDelegate(QAudioRecordPanelViewInterface delegate){
        this.mDelegate = delegate;
    }

    /**
     * Each pass reads up to mBufSize bytes; if mBufSize were 640, one read is 320 sixteen-bit
     * samples, 40 ms of audio at 8000 Hz.
     */
    private Thread CreateAudioSamplingThread() {
		final AudioRecord recorder = mAudioRecord;
		return new Thread(new Runnable() {
			@Override
			public void run() {
				// Both arrays are four times the read size, and the encoder writes its output into
				// dst and returns how many bytes it produced.
				byte[] buffer = new byte[mBufSize * 4];
				byte[] dst = new byte[mBufSize * 4];
				// Comparing against the captured recorder ends this thread as soon as a newer
				// session or stopRecording replaces mAudioRecord.
				while (recorder == mAudioRecord && isRecording()) {
					try {
						int readsize = recorder.read(buffer, 0, mBufSize);
						if (readsize > 0) {
							int value = calculateDecibel(buffer, readsize);
							synchronized (mAmplitudeLevel) {
								mAmplitudeLevel = value;
							}
							int encodeSize = 0;
							if(mAudioEncoder != null) {
								encodeSize = mAudioEncoder.EncodeAudio(mAudioRecord.getChannelCount(), buffer, readsize, dst);
							}
							if (encodeSize > 0) {
								try {
									synchronized (streamAudioData) {
    									streamAudioData.write(dst, 0, encodeSize);
									}
								} catch (OutOfMemoryError exception) {
									exception.printStackTrace();
								}
							}
						} else {
							// A zero or failed read shows the lowest active level rather than
							// holding the previous one.
							synchronized (mAmplitudeLevel) {
								mAmplitudeLevel = 0;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Set on every pass, including failed ones, so the draw thread keeps
					// repainting while sampling runs.
					mShouldUpdate = true;
				}
			}
		});	}

    /**
     * Releases any canceler from a previous recorder before creating one on the current session;
     * it does nothing when the device reports no echo canceler.
     */
    private void initAEC(){
        try {
            int audioSession = mAudioRecord.getAudioSessionId();
            // The canceler is rebuilt for each new recorder session.
            if (AcousticEchoCanceler.isAvailable()) {
                if (acousticEchoCanceler != null) {
                    acousticEchoCanceler.release();
                }
                acousticEchoCanceler = AcousticEchoCanceler.create(audioSession);
                Log.d(TAG, "initAEC: ---->"+ acousticEchoCanceler+"\t"+ audioSession);
                if (acousticEchoCanceler == null) {
                    Log.e(TAG, "initAEC: ----->AcousticEchoCanceler create fail.");
                    return;
                }
                acousticEchoCanceler.setEnabled(true);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

	/**
	 * Averages the absolute value of raw bytes, not of 16-bit samples, so the result lies between
	 * 0 and 128; for example bytes 10, -20, 30, -40 give 100 / 4 = 25, which maps to level index
	 * 0.
	 */
	private int calculateDecibel(byte[] buffer,int readsize){
    	try {
            // Guards the division and the array bounds; a zero count returns 0 instead of dividing
            // by zero.
            if (readsize == 0 || readsize > buffer.length) {
                return 0;
            }
            int v = 0;
            for (int i = 0; i < readsize; i++) {
                v += Math.abs(buffer[i]);
            }
            return v / readsize;
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }
	/**
	 * Polls in 1 ms sleeps and sets mShouldUpdate after each one, so it repaints about every
	 * millisecond whether or not new audio arrived.
	 */
	private Thread CreateUpdateViewThread() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                bCancelDrawThread = false;
                // The identity check ends this loop when surfaceDestroyed nulls threadUpdateView
                // or surfaceCreated replaces it with a new thread.
                while(!bCancelDrawThread && Thread.currentThread() == threadUpdateView)
                {
                    try{
                        try {
                            if (mShouldUpdate) {
                                synchronized (mAmplitudeLevel) {
                                    // Drawing while holding the amplitude monitor keeps the index
                                    // from being read mid-update by the sampling thread.
                                    drawBackground();
                                }
                                mShouldUpdate = false;
                            }
                        } catch(Exception e){
                            e.printStackTrace();
                        }

                        Thread.sleep(1);
                        mShouldUpdate = true;
                    } catch (InterruptedException e){
                        Log.d(TAG, "Wakeup for drawing");
                    }
                }
            }
        });
    }
    /**
     * Works in three stages each pass: fetch a token if it has none, open the connection if none
     * is open, then send any queued audio; a failure at one stage waits 1 ms and retries.
     */
    private Thread CreateAudioUploadingThread() {
        final AudioRecord recorder = mAudioRecord;
        return new Thread(new Runnable() {
            @SuppressWarnings("resource")
            @Override
            public void run() {
                String strToken = "";
                boolean bFirstConnect = true;
                OutputStream bos = null;
                HttpURLConnection urlConnection = null;
                QVRServiceManager snManager = QVRServiceManager.getInstance();
                // Same exit rule as the sampling thread, so both stop together when the session
                // ends.
                while (recorder == mAudioRecord && isRecording()){
                    try {
                        // Get channel token.
                        if(strToken.length() == 0){
                            // The token is requested from the station that owns the channel; with
                            // no channel the getGUID call throws, the outer catch logs it, and the
                            // loop tries again.
                            strToken = snManager.getQVRStationAPI(mChannel !=null? mChannel.getParentServerUID():null).getAudioOutToken(mChannel.getGUID(),new QtsHttpCancelController());
                        }
                        if(strToken.length() == 0){ // No token to upload to channel.
                            try {
                                // The delegate is notified on every empty result, which can be as
                                // often as about once per millisecond.
                                if(mDelegate !=null)
                                    mDelegate.errorGetToken();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            Thread.sleep(1L);
                            continue;
                        }
                        // Connect
                        if(bos == null){
                            QtsHttpSession qtsHttpSession_activity;
                            try {
                                qtsHttpSession_activity = snManager.getQVRStationAPI(mChannel != null ? mChannel.getParentServerUID() : null).getQVRStation().getSession();
                                String strProtocol = "http";
                                // A secure session switches both the scheme and the port, so HTTP
                                // and HTTPS never share a port number.
                                int nPort = qtsHttpSession_activity.getPortNum();
                                if(qtsHttpSession_activity.isSecureConnection()){
                                    nPort = qtsHttpSession_activity.getSSLPortNum();
                                    strProtocol = "https";
                                }
                                // The query carries the session id under the key named by the auth
                                // type, plus the channel GUID, the audio token and the current
                                // time in milliseconds as ts.
                                String strUrl = strProtocol + String.format(Locale.US,"://%s:%s/%s/apis/putaudiostream.cgi?%s=%s&guid=%s&token=%s&ts=%s" ,
                                    qtsHttpSession_activity.getHostName(),
                                        String.valueOf(nPort),
                                        snManager.getAPIRoot(),
                                        snManager.getQAuthType(),
                                        qtsHttpSession_activity.getSID(),
                                        mChannel.getGUID(),
                                        strToken,
                                        String.valueOf(System.currentTimeMillis())
                                );
                                URL url;
                                if(!qtsHttpSession_activity.isSecureConnection()){
                                    url = new URL(strUrl);
                                    urlConnection = (HttpURLConnection) url.openConnection();
                                } else{
                                    url = new URL(strUrl);
                                    HttpsURLConnection urlConnectionSSL = (HttpsURLConnection) url.openConnection();
                                    // Certificate handling for this server, including whether to
                                    // keep its certificate, is handed to QtsHttpConnection.
                                    QtsHttpConnection.setSSLConnectionInfo(urlConnectionSSL, qtsHttpSession_activity.getServerID(), qtsHttpSession_activity.isKeepCertificate());
                                    urlConnection = urlConnectionSSL;
                                }

                                urlConnection.setUseCaches(false);

                                urlConnection.setDoInput(true);
                                urlConnection.setDoOutput(true);
                                urlConnection.setRequestMethod("POST");
                                urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
                                urlConnection.setRequestProperty("User-agent", qtsHttpSession_activity.getAgentName());
                                // Chunked streaming lets the body be sent without a known length;
                                // HttpURLConnection uses its default chunk length when the value
                                // is zero or less.
                                urlConnection.setChunkedStreamingMode(mBufSize);
                                urlConnection.setConnectTimeout(qtsHttpSession_activity.getTimeOutMilliseconds());
                                urlConnection.setReadTimeout(qtsHttpSession_activity.getTimeOutMilliseconds());
                                // Getting the output stream opens the connection, so connect
                                // errors surface here and are handled by the catch below.
                                bos = urlConnection.getOutputStream();
                                // Sends 16 * 1024 = 16384 zero bytes ahead of any audio on every
                                // new connection.
                                bos.write(new byte[16 * 1024]);
                                bos.flush();

                                // Only the first successful connection of this thread notifies the
                                // delegate; reconnects after a failure stay silent.
                                if(bFirstConnect) {
                                    bFirstConnect = false;
                                    if(mDelegate != null){
                                        mDelegate.onConnected();
                                    }
                                }
                            } catch (Exception e) {
                                // Tears down any half-open connection so the next pass reconnects
                                // from scratch, keeping the current token.
                                try {
                                    if(bos != null) {
                                        bos.close();
                                        bos = null;
                                    }
                                    if(urlConnection != null) {
                                        urlConnection.disconnect();
                                        urlConnection = null;
                                    }
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                                e.printStackTrace();
                                Thread.sleep(1L);
                                continue;
                            }
                        }
                        // Get stream and send it to CH .
                        byte[] dataToServer = null;
                        // Drains only once more than mBufSize bytes are queued; with mBufSize 640
                        // each upload carries at least 641 encoded bytes.
                        if (streamAudioData.size() > mBufSize) {
                            // Copying and resetting under one lock means no bytes the sampler
                            // writes can land between the two steps and be lost.
                            synchronized (streamAudioData) {
                                dataToServer = streamAudioData.toByteArray();
                                //Reset stream data
                                streamAudioData.reset();
                            }
                        }
                        // Nothing to send yet, so it polls again after 1 ms.
                        if (dataToServer == null) {
                            Thread.sleep(1L);
                            continue;
                        }
                        try {
                        if (bos != null) {
                                bos.write(dataToServer);
                                bos.flush();
                                Log.d(TAG,"Upload Audio data size:"+dataToServer.length);
                        }
                        }catch (Exception o){
                            o.printStackTrace();
                            // Clearing the token forces a fresh token and connection on the next
                            // pass; the batch that failed is not resent.
                            strToken = "";
                            try {
                                // Release resource.
                                if(bos != null) {
                                    bos.close();
                                    bos = null;
                                }
                                if(urlConnection != null) {
                                    urlConnection.disconnect();
                                    urlConnection = null;
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            o.printStackTrace();
                        }
                    }catch (InterruptedException e){

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
				}
                // Runs once this session's recording ends, closing whatever connection is still open.
                try {
                    // Release resource.
                    if(bos != null) {
                        bos.close();
                    }
                    if(urlConnection != null) {
                        urlConnection.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Interrupting the draw thread cuts its sleep short, so the flagged repaint happens on its
     * next pass.
     */
    private void triggerUpdate(){
        mShouldUpdate = true;
        try {
            if (threadUpdateView != null) {
                threadUpdateView.interrupt();

            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Maps the level to a bitmap key: 0 to 34 gives 0, 35 to 39 gives 1, 40 to 44 gives 2, and 45
     * or more gives 3; for example 37 gives 1, and a stopped recorder always gives the idle icon
     * -1.
     */
    protected Integer getBackgroundIndex(){
        try {
            if (!isRecording()) {
                return -1;
            } else if (mAmplitudeLevel >= 0 && mAmplitudeLevel < 35) {
                return 0;
            } else if (mAmplitudeLevel >= 35 && mAmplitudeLevel < 40) {
                return 1;
            } else if (mAmplitudeLevel >= 40 && mAmplitudeLevel < 45) {
                return 2;
            } else if (mAmplitudeLevel >= 45) {
                return 3;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return -1;
    }
    /**
     * Clears the whole surface to transparent and draws the chosen bitmap unscaled at the
     * top-left; lockCanvas returns null when the surface is not ready, and the canvas is posted
     * only if it was locked.
     */
    public void drawBackground(){
        Canvas c = null;
        try {
            c = holder.lockCanvas();
            if (c != null) {
                c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                c.drawBitmap(mMapBackgroundBitmap.get(getBackgroundIndex()), 0, 0, null);
            }
        } catch (Exception e){
            e.printStackTrace();
        }finally {
            try {
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Each new surface gets its own draw thread, and assigning the field first lets the thread's
     * identity check pass.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            threadUpdateView = CreateUpdateViewThread();
            if (threadUpdateView != null && !threadUpdateView.isAlive())
                threadUpdateView.start();
        } catch (Exception excp) {
            excp.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A size or format change redraws at once instead of waiting for the next poll.
        triggerUpdate();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Both the cancel flag and nulling the field end the draw loop, and the interrupt wakes it
        // from its sleep so it exits promptly.
        try {
            if (threadUpdateView != null) {
                bCancelDrawThread = true;
                threadUpdateView.interrupt();
            }
            threadUpdateView = null;
        } catch (Exception excp) {
            excp.printStackTrace();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // The preferred size is that of the idle icon, falling back to 100 by 100 pixels if it
        // failed to decode.
        int minw = 100;
        int minh = 100;
        try {
            if (mMapBackgroundBitmap.get(-1) != null) {
                minw = mMapBackgroundBitmap.get(-1).getWidth();
                minh = mMapBackgroundBitmap.get(-1).getHeight();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        int w = minw;
        int h = minh;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // EXACTLY takes the parent's size, AT_MOST caps the preferred size (an idle icon 120 wide
        // with a limit of 80 gives 80), and UNSPECIFIED keeps the preferred size; height follows
        // the same rules.
        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                w = widthSize;
                break;
            case MeasureSpec.AT_MOST:
                w = Math.min(minw, widthSize);
                break;
            default:
                break;
        }
        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                h = heightSize;
                break;
            case MeasureSpec.AT_MOST:
                h = Math.min(minh, heightSize);
                break;
            default:
                break;
        }

        setMeasuredDimension(w, h);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Becoming INVISIBLE or GONE ends the session, which in turn stops both worker threads.
        if(visibility != VISIBLE)
            stopRecording();
    }
    /**
     * Must be set before startRecording to get an encoder; the uploading thread reads this field
     * on every pass, so changing it mid-session changes where later audio is sent.
     */
    public void setChannel(QVRChannelEntry channel) {
        this.mChannel = channel;
    }
}
