package com.zendavel.qvr.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.zendavel.qvr.common.SensitiveUrlSanitizer;
import com.zendavel.qvr.fisheye.Dewarp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;

public class FFMpegDecoder
{
	public final static String TAG = "FFMpegDecoder";

	// Temp buffer can't less then video size
	public static final int BUFFER_HEIGHT = 1;

	/**
	 * The probe bitmap is 16 x 17 pixels (16 + BUFFER_HEIGHT). Its pixels are thrown away; only
	 * the size the decoder reports afterwards is used.
	 */
	private static final int SIZE_PROBE_DIMENSION = 16;
	// Scratch capacity for PCM frames decoded by decodeAudioPcm.
	private static final int PCM_SCRATCH_SAMPLES = 65536;
	private String mStrUrl = "";

	private native int Log(boolean bLog);
	private native int Init(boolean isPlayback);
	private native int InitWithHW(boolean isPlayback, boolean preferHw);
	
	private native int Release(int nHandle);
	
	// Returns: 0 = success
	//         10 = decoder reports a different frame size
	//         <0 = error
	private native int DecodeVideo(int nHandle, byte[] in, Bitmap out, int nType);

	private native int DecodeAudio(int nHandle, byte[] in, short[] out);

	private native int[] GetVideoFrameSize(int nHandle);

	// PTS of the most recently decoded video frame.
	private native long GetLastDecodedPts(int nHandle);

	// Reused across decodeAudioPcm calls; allocated lazily there.
	private short[] mPcmScratch;
	/**
	 * The pool gets the same BUFFER_HEIGHT as the native DecodeVideo nType, so pooled bitmaps
	 * match what the decoder writes.
	 */
	private final DecoderBitmapPool mBitmapPool = new DecoderBitmapPool(BUFFER_HEIGHT);
	
	private int nVideoDecodeHandle = 0;
	private int nAudioDecodeHandle = 0;
	
	static
	{
		try {
			System.loadLibrary("media-jni");

			Log.i(TAG, "Decoder load native library: " + Build.SUPPORTED_ABIS[0]);
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.e(TAG, "WARNING: Could not load native library: " + e.getMessage());
		}
	}
	
	static public Context mContext = null;
	
	public interface FFMpegDecoderDelegate {
            /** A decoded frame; by default only its picture goes on to notifyReciveBitmap. */
            default void notifyReceiveBitmap(QVRMediaRenderFrame renderFrame) {
                notifyReciveBitmap(renderFrame.mImage);
            }
            /** The decoded picture alone, for delegates that need no frame details. */
            default void notifyReciveBitmap(Bitmap image) {}
            void notifyFisheyeChange(Dewarp.MountType fisMountType);

            // Called when HW decode fails at runtime and the decoder has
            // switched to software.
            default void notifyHWFallbackToSW() {}
	}

	protected ArrayList<byte[]> mAudioFrameQueue = new ArrayList<byte[]>();

	// Guards use of a decode handle relative to its Release() in Close().
	// Every native decode call holds its handle's lock for the duration of
	// the call, and Close() holds it while releasing.
	private Object mVideoDecodeHandleLock = new Object();
	private Object mAudioDecodeHandleLock = new Object();

	private long mSampleRate = 0;
	private long mChannelNumber = 0;
	private long mBitPerSample = 0;
	
	private AudioTrack mAudioTrack = null;
	private int mDecodeErrorCount = 0;
	private boolean mIsPlayback = false;
	private boolean mUseHWDecode = false;
	private boolean mGotFrame = false;
	private int lastVideoDecodeRet = -1;
	// Real decoded video dimensions reported by the decoder. Used when the
	// stream-declared dwWidth/dwHeight are invalid.
	private int mProbedWidth = 0;
	private int mProbedHeight = 0;
	protected boolean bRenderAudio = true;
	
	private FFMpegDecoderDelegate mDelegate = null;

	public FFMpegDecoder(FFMpegDecoderDelegate delegate, boolean isPlayback) {
		this(delegate, isPlayback, false);
	}

	/**
	 * Video and audio get separate native handles. Only video may use HW; audio always uses Init.
	 * A result of 0 or less leaves the handle at 0, which the decode paths treat as unusable.
	 */
	public FFMpegDecoder(FFMpegDecoderDelegate delegate, boolean isPlayback, boolean useHWDecode) {
		Log(false);
		mIsPlayback = isPlayback;
		mUseHWDecode = useHWDecode;
		
		int nvdh = 0;
		if (mUseHWDecode) {
			nvdh = InitWithHW(isPlayback, true);
		} else {
			nvdh = Init(isPlayback);
		}
		int nadh = Init(isPlayback);
		if (nvdh > 0) {
			nVideoDecodeHandle = nvdh;
		}
		if (nadh > 0) {
			nAudioDecodeHandle = nadh;
		}
		this.mDelegate = delegate;
		mDecodeErrorCount = 0;
	}

	// In-process PCM consumer. When set, decoded audio is forwarded here
	// instead of being played through Android AudioTrack.
	public interface PcmSink {
		void onPcm(short[] samples, int nsamples, int rate, int bits, int channels);
	}

	private volatile PcmSink mPcmSink = null;

	public void setPcmSink(PcmSink sink) { mPcmSink = sink; }

	// Decode one audio frame into the scratch buffer. Returns the native
	// decoder's result, or -1 on failure.
	public int decodeAudioPcm(byte[] frame) {
		if (frame == null) return -1;
		synchronized (mAudioDecodeHandleLock) {
			if (nAudioDecodeHandle <= 0) return -1;
			if (mPcmScratch == null) mPcmScratch = new short[PCM_SCRATCH_SAMPLES];
			try {
				return DecodeAudio(nAudioDecodeHandle, frame, mPcmScratch);
			} catch (OutOfMemoryError e) {
				Log.d(TAG, "decodeAudioPcm: Out Of Memory Error / " + safeDecodeUrl());
				return -1;
			} catch (Throwable t) {
				Log.d(TAG, "decodeAudioPcm failed / " + t);
				return -1;
			}
		}
	}

	public void setDecodeUrl(String decodeUrl) {
		mStrUrl = decodeUrl;
	}

	/**
	 * Called with the video lock held. Cached probed dimensions are tried first, so the probe
	 * decode runs only until one valid size is known.
	 */
	private Bitmap acquireBitmapForInvalidHeader(QVRMediaFrameHeader frameHeader) {
		if (DecoderBitmapPool.isValidSize(mProbedWidth, mProbedHeight + BUFFER_HEIGHT)) {
			Bitmap recovered = mBitmapPool.acquire(mProbedWidth, mProbedHeight);
			if (recovered != null) return recovered;
		}
		// Size is unknown to both the stream header and any prior decode.
		// Probe: decode into a small buffer, then read real dims from the decoder.
		try {
			Bitmap probe = Bitmap.createBitmap(SIZE_PROBE_DIMENSION,
					SIZE_PROBE_DIMENSION + BUFFER_HEIGHT, Bitmap.Config.ARGB_8888);
			// The probe decode uses up this frame's data. The caller decodes the same FrameData
			// again into the bitmap returned here.
			DecodeVideo(nVideoDecodeHandle, frameHeader.FrameData, probe, BUFFER_HEIGHT);
			probe.recycle();
			int[] realSize = GetVideoFrameSize(nVideoDecodeHandle);
			if (realSize != null && realSize.length >= 2
					&& DecoderBitmapPool.isValidSize(realSize[0], realSize[1] + BUFFER_HEIGHT)) {
				mProbedWidth = realSize[0];
				mProbedHeight = realSize[1];
				Log.w(TAG, String.format(
						"DecodeVideo: header size %d x %d invalid, using decoder-reported %d x %d (fcc=%s)",
						frameHeader.dwWidth, frameHeader.dwHeight, mProbedWidth, mProbedHeight,
						frameHeader.szFCC));
				return mBitmapPool.acquire(mProbedWidth, mProbedHeight);
			}
		} catch (Throwable t) {
			Log.d(TAG, "DecodeVideo: size probe failed / " + t);
		}
		return null;
	}

	/**
	 * Draws an SVG document into the bitmap, scaled to fill it. Returns 0, or -1 when the data is
	 * no SVG.
	 */
	public static int SVGToBitmap(byte[] svgData, Bitmap bitmap)
	{
		try {
			SVG svg = SVG.getFromInputStream(new ByteArrayInputStream(svgData));
			svg.setDocumentWidth(bitmap.getWidth());
			svg.setDocumentHeight(bitmap.getHeight());
			svg.renderToCanvas(new Canvas(bitmap));
			return 0;
		} catch (SVGParseException e) {
			Log.d(TAG, "SVGToBitmap: " + e.getMessage());
			return -1;
		}
	}

	/**
	 * Decodes a video frame given as its data (56-byte header, payload, padding) and its size, as
	 * the snapshot and preview decoders hold it; the result is that of DecodeVideo(header).
	 */
	public int DecodeVideo(int width, int height, byte[] frameData)
	{
		QVRMediaFrameHeader header = new QVRMediaFrameHeader();
		header.parseRawHeader(new DataInputStream(new ByteArrayInputStream(frameData, 0, QVRMediaFrameHeader.HEADER_SIZE)));
		header.dwWidth = width;
		header.dwHeight = height;
		header.FrameData = frameData;
		return DecodeVideo(header);
	}

	/**
	 * Returns the native result (0, 10 or <0). Returns -2 when no bitmap of a valid size can be
	 * found. On OutOfMemoryError the frame is dropped and ret stays -2.
	 */
	public int DecodeVideo(QVRMediaFrameHeader frameHeader)
	{
		int ret = -2;
		try
		{
			int bitmapWidth = frameHeader.dwWidth;
			int bitmapHeight = frameHeader.dwHeight;

			Bitmap bitmap = mBitmapPool.acquire(bitmapWidth, bitmapHeight);
			synchronized (mVideoDecodeHandleLock) {
				if (nVideoDecodeHandle <= 0) return -1;
				if (bitmap == null) {
					bitmap = acquireBitmapForInvalidHeader(frameHeader);
					if (bitmap == null) {
						Log.w(TAG, String.format("DecodeVideo: skip frame, invalid size %d x %d (fcc=%s) / %s",
								bitmapWidth, bitmapHeight, frameHeader.szFCC, safeDecodeUrl()));
						return -2;
					}
				}
				ret = DecodeVideo(nVideoDecodeHandle, frameHeader.FrameData, bitmap, BUFFER_HEIGHT);
				lastVideoDecodeRet = ret;
				if(ret==0)
				{
					mDecodeErrorCount = 0;
					if (this.mDelegate != null) {
						this.mGotFrame = true;
						long ptsMicros = GetLastDecodedPts(nVideoDecodeHandle);
						QVRMediaRenderFrame renderFrame = new QVRMediaRenderFrame(frameHeader, bitmap, ptsMicros);
						this.mDelegate.notifyReceiveBitmap(renderFrame);
						// Advance runs only after the bitmap has been handed to the delegate.
						// Without a delegate the decoded bitmap is never delivered.
						mBitmapPool.advance();
					}
				}
				else if (ret == 10)
				{
					int[] decoderFrameSize = GetVideoFrameSize(nVideoDecodeHandle);
					Log.e(TAG, String.format("Decoder return real frame size is %d x %d", decoderFrameSize[0], decoderFrameSize[1]));
					if (decoderFrameSize[0] > 0 && decoderFrameSize[1] > 0) {
						// Remember the real size only when the header size
						// was invalid.
						if (!DecoderBitmapPool.isValidSize(bitmapWidth, bitmapHeight + BUFFER_HEIGHT)) {
							mProbedWidth = decoderFrameSize[0];
							mProbedHeight = decoderFrameSize[1];
						}
						// The returned bitmap is not used. This call only primes the pool with the
						// decoder-reported size before the next frame.
						mBitmapPool.acquire(decoderFrameSize[0], decoderFrameSize[1]);
					}
				}
				else if (ret < 0)
				{
					Log.d(TAG, String.format("Decode return (%d) / %s", ret, safeDecodeUrl()));
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			System.gc();
			Log.d(TAG, "Video: Out Of Memory Error / " + safeDecodeUrl());
		}
		catch (RuntimeException e)
		{
			Log.d(TAG, "Video: RuntimeException / " + safeDecodeUrl());
			e.printStackTrace();
			synchronized (mVideoDecodeHandleLock) {
				mDecodeErrorCount++;
				// The handle is rebuilt only on the 11th runtime error with no success in between,
				// since a successful decode resets the counter. After NotifyHWFallback the new
				// handle is software.
				if (mDecodeErrorCount > 10)
				{
					if (nVideoDecodeHandle > 0)
					{
						Release(nVideoDecodeHandle);
						nVideoDecodeHandle = 0;
					}

					int nvdh = 0;
					if (mUseHWDecode) {
						nvdh = InitWithHW(mIsPlayback, true);
					} else {
						nvdh = Init(mIsPlayback);
					}
					if (nvdh > 0)
					{
						nVideoDecodeHandle = nvdh;
					}
					mDecodeErrorCount = 0;
				}
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "Video: Exception / " + safeDecodeUrl());
			e.printStackTrace();
			synchronized (mVideoDecodeHandleLock) {
				// Any other exception rebuilds the video handle straight away, with no counting.
				if (nVideoDecodeHandle > 0)
				{
					Release(nVideoDecodeHandle);
					nVideoDecodeHandle = 0;
				}
				int nvdh = 0;
				if (mUseHWDecode) {
					nvdh = InitWithHW(mIsPlayback, true);
				} else {
					nvdh = Init(mIsPlayback);
				}
				if (nvdh > 0)
				{
					nVideoDecodeHandle = nvdh;
				}
			}
		}
		return ret;
	}

	protected Thread mDecodeAudioThread = null;
	protected Runnable AudioRenderRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			try {
				// The loop ends when bRenderAudio is cleared. It also ends when Close() interrupts
				// the thread: sleep() throws InterruptedException, which the outer catch absorbs.
				while (bRenderAudio) {

					byte audioFrame[] = null;

					synchronized (mAudioFrameQueue)
					{
						if (mAudioFrameQueue.size()>0 )
						{
							audioFrame = mAudioFrameQueue.remove(0);
						}
					}
					if (audioFrame == null)
					{
						Thread.sleep(10);
						continue;
					}

					synchronized (mAudioDecodeHandleLock) {
						if (nAudioDecodeHandle <= 0) continue;
						short[] audioShort = new short[65536 / 4];
						DecodeAudio(nAudioDecodeHandle, audioFrame, audioShort);
					}
				}
			} catch (Exception e) {
				Log.d(TAG, "Audio: Exception / " + safeDecodeUrl());
			}

		}
	};
	
	/**
	 * Only queues the frame, starting the render thread on first use. Always returns false.
	 */
	public boolean DecodeAudio(byte frame[])
	{
		try
		{
			if (mDecodeAudioThread == null)
			{
				mDecodeAudioThread = new Thread(AudioRenderRunnable);
				mDecodeAudioThread.start();
			}

			synchronized(mAudioFrameQueue)
			{
				// More than 10 pending frames are dropped, not played late. This bounds audio
				// latency behind live video.
				if (mAudioFrameQueue.size() > 10)
				{
					mAudioFrameQueue.clear();
				}
				mAudioFrameQueue.add(frame);
			}
		}
		catch (OutOfMemoryError e)
		{
			Log.d(TAG, "Audio: Out Of Memory Error / " + safeDecodeUrl());
		}
		catch (Exception e)
		{
			Log.d(TAG, "Audio: Exception / " + safeDecodeUrl());
		}
		return false;
	}

	public void Close()
	{
		// Never release on the main thread; re-run on a worker thread instead.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			new Thread(new Runnable()
			{

				@Override
				public void run()
				{
					Close();
				}
			}).start();
			return;
		}

		try
		{
			// Cleared first, so the audio loop and Playsound stop before the handles and the track
			// go away.
			bRenderAudio = false;
			// Lock so no DecodeVideo/DecodeAudio is mid-call on a handle we
			// are about to tear down. See the lock declarations above.
			synchronized (mVideoDecodeHandleLock) {
				if (nVideoDecodeHandle > 0) {
					Release(nVideoDecodeHandle);
					// Zeroing the handle makes a second Close() (for example from finalize) a
					// no-op for this handle.
					nVideoDecodeHandle = 0;
				}
			}
			synchronized (mAudioDecodeHandleLock) {
				if (nAudioDecodeHandle > 0) {
					Release(nAudioDecodeHandle);
					nAudioDecodeHandle = 0;
				}
			}

			if (mDecodeAudioThread != null) {
				mDecodeAudioThread.interrupt();
				mDecodeAudioThread = null;
			}

			if (mAudioTrack != null) {
				mAudioTrack.stop();
				mAudioTrack.release();
				mAudioTrack = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		Close();
		mBitmapPool.release();
		System.gc();
		Log.i(TAG, String.format("finalize (%s) / %s", mGotFrame ? "success" : String.valueOf(lastVideoDecodeRet), safeDecodeUrl()));
		super.finalize();
	}

	public void Playsound(short[] audio, int nsamples, int rate, int nBit, int nchannels) {
		try {
			// A sink takes precedence and still receives audio after Close(), because the
			// bRenderAudio check comes after it.
			PcmSink sink = mPcmSink;
			if (sink != null) {
				sink.onPcm(audio, nsamples, rate, nBit, nchannels);
				return;
			}
			if (!bRenderAudio) return;
			// Only nBit == 8 selects 8-bit PCM; any other value is treated as 16-bit. Likewise,
			// only one channel means mono and everything else is stereo.
			int pcmType = (nBit == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT);
			int channelType = (nchannels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO);

			// A change in channels, rate or bit depth drops the current track, so the next block
			// builds a new one with the new format.
			if (nchannels != mChannelNumber || rate != mSampleRate || mBitPerSample != nBit) {
				if (mAudioTrack != null) {
					mAudioTrack.stop();
					mAudioTrack.release();
				}
				mAudioTrack = null;
				mChannelNumber = nchannels;
				mBitPerSample = nBit;
				mSampleRate = rate;
			}

			if (mAudioTrack == null) {
				int bufnumber = 5;
				// The track buffer is 5 times the platform minimum, which gives slack against
				// scheduling jitter.
				int minbufsize = android.media.AudioTrack.getMinBufferSize(rate, channelType, pcmType) * bufnumber;

				AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build();
				AudioFormat format = new AudioFormat.Builder().setEncoding(pcmType).setSampleRate(rate).setChannelMask(channelType).build();
				mAudioTrack = new AudioTrack(attributes, format, minbufsize, AudioTrack.MODE_STREAM, 0);

				mAudioTrack.play();
			}

			if (null != mAudioTrack) {
				mAudioTrack.write(audio, 0, nsamples);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps 0 to wall, 1 to ceiling and 2 to table. Any other value becomes MT_UNKNOWN.
	 */
	public void UpdateMountType(int mountType)
	{
		try
		{
			if (mDelegate != null) {
				switch (mountType) {
					case 0:
						mDelegate.notifyFisheyeChange(Dewarp.MountType.MT_WALL);
						break;
					case 1:
						mDelegate.notifyFisheyeChange(Dewarp.MountType.MT_CEILING);
						break;
					case 2:
						mDelegate.notifyFisheyeChange(Dewarp.MountType.MT_TABLE);
						break;
					default:
						mDelegate.notifyFisheyeChange(Dewarp.MountType.MT_UNKNOWN);
						break;
				}
			}
			Log.d(TAG, String.format("UpdateMountType %d", mountType));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Invoked when HW decode fails at runtime and the decoder fell back
	// to software.
	public void NotifyHWFallback() {
		Log.d(TAG, "HW decode fallback to SW");
		// The live handle is left untouched. Only later handle rebuilds in DecodeVideo fall back
		// to Init.
		mUseHWDecode = false;
		if (mDelegate != null) mDelegate.notifyHWFallbackToSW();
	}

	// The decode URL may carry credentials; log only its sanitized form.
	private String safeDecodeUrl() {
		return SensitiveUrlSanitizer.sanitize(mStrUrl);
	}
}
