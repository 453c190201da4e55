/*
 * Decodes compressed video frames with the platform MediaCodec into one reused ARGB bitmap and
 * hands each result to a delegate. DecodeVideo maps the frame's codec code to a MIME type and
 * rebuilds the bitmap and codec when the type or resolution changes. It then calls
 * DecodeVideoFrame under the object lock, which feeds one input buffer, polls one output buffer
 * and converts semi-planar YUV into the bitmap natively. The codec, bitmap and byte buffer are
 * state shared across these calls. An unknown codec code, an unhandled color format, a conversion
 * error or more than two failures in a row are reported through notifyHWUnSupported.
 */
package com.zendavel.qvr.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicYuvToRGB;
import androidx.renderscript.Type;

import java.nio.ByteBuffer;

public class HWDecoder {
    public static final String TAG = "HWDecoder";

    /**
     * Callbacks for each decoded frame and for streams this decoder cannot handle.
     */
    public interface HWDecoderDelegate {

        void notifyReceiveBitmap(QVRMediaRenderFrame bitmap);

        void notifyHWUnSupported();
    }

    private HWDecoderDelegate mDelegate;
    /**
     * Static context that NV21ToBitmapRenderScript needs to create its RenderScript instance; it
     * must be set before that call.
     */
    public static Context mContext = null;
    private Bitmap mBitmap = null;

    private MediaCodec codec;

    /**
     * Holds one YUV 4:2:0 frame at 1.5 bytes per bitmap pixel, e.g. a 640x481 bitmap gives 461760
     * bytes.
     */
    private byte[] bytesImage = null;

    /**
     * MIME type the current codec was built for; it starts empty, so the first supported frame
     * always counts as a type change.
     */
    private String mMIMEType = "";

    /**
     * Consecutive DecodeVideoFrame failures; reset on success and on a MIME change.
     */
    private int mErrorCount = 0;

    static {
        try {
            // A load failure is only logged, so the class still loads without NV21ToBitmap
            // available.
            System.loadLibrary("media-jni");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "WARNING: Could not load native library: " + e.getMessage());
        }
    }

    private native int NV21ToBitmap(byte[] bytes,
                                    Bitmap mBitmap);

    /**
     * Builds and destroys a RenderScript context on every call. It converts with the YUV-to-RGB
     * intrinsic at one row less than the bitmap height, matching the extra row DecodeVideo adds.
     * Any exception prints its trace and returns false.
     */
    public static boolean NV21ToBitmapRenderScript(byte[] bytes, Bitmap bitmap) {
        try {
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight() - 1;
            // Four bytes per RGBA pixel, sized from the full bitmap height.
            byte[] yuv = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];

            RenderScript rs = RenderScript.create(mContext);
            ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.RGBA_8888(rs));

            Type.Builder yuvType = new Type.Builder(rs, Element.U8(rs)).setX(width).setY(height).setYuvFormat(ImageFormat.NV21);

            Type.Builder rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);

            Allocation in = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);
            Allocation out = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);

            in.copyFrom(bytes);
            yuvToRgbIntrinsic.setInput(in);
            yuvToRgbIntrinsic.forEach(out);

            out.copyTo(yuv);
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(yuv));
            in.destroy();
            out.destroy();
            yuvToRgbIntrinsic.destroy();
            rs.destroy();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Nulling the codec makes the next DecodeVideoFrame create and configure a new one.
     */
    public void Close() {
        try {
            if (codec != null) {
                codec.stop();
                codec.release();
                codec = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns 0 when a frame reached the delegate and -1 otherwise, including on every exception
     * path.
     */
    public int DecodeVideo(QVRMediaFrameHeader frame_header) {
        int success = -1;
        try {
            if (GetMIMEType(frame_header.szFCC).length() == 0) {
                if(mDelegate != null){
                    mDelegate.notifyHWUnSupported();
                }

                return -1;
            }

            // A new codec type discards the old codec and the failure count.
            if (mMIMEType.compareTo(GetMIMEType(frame_header.szFCC)) != 0) {
                Close();
                mMIMEType = GetMIMEType(frame_header.szFCC);
                mErrorCount = 0;
            }

            // the bitmap is one row taller than the video frame
            int width = frame_header.dwWidth;
            // E.g. a 1280x720 frame gives a 1280x721 bitmap and a 1384320-byte YUV buffer.
            int height = frame_header.dwHeight + 1;

            if (mBitmap == null) {
                mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bytesImage = new byte[(int) (mBitmap.getHeight() * mBitmap.getWidth() * 1.5)];
            } else if (mBitmap.getWidth() != width || mBitmap.getHeight() != height) {
                //for diff res
                mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bytesImage = new byte[(int) (mBitmap.getHeight() * mBitmap.getWidth() * 1.5)];

                // The codec was configured for the old size, so it is released and rebuilt at the
                // new one.
                if (codec != null) {
                    codec.stop();
                    codec.release();
                    codec = null;
                }
            }


            synchronized (this) {
                success = DecodeVideoFrame(frame_header);
                if (success == 0) {
                    mErrorCount = 0;
                    if(mDelegate != null) {
                        this.mDelegate.notifyReceiveBitmap(new QVRMediaRenderFrame(frame_header, mBitmap));
                    }
                } else {
                    mErrorCount++;
                    Log.d(TAG, "mErrorCount : " + mErrorCount);
                    // The third failure in a row throws, and the handler below notifies the
                    // delegate. The count is not cleared there, so each further failure notifies
                    // again until a success or a type change.
                    if (mErrorCount > 2) {
                        throw new IllegalStateException();
                    }
                }
            }
            return success;
        } catch (OutOfMemoryError e) {
            // Only asks for garbage collection; the codec and bitmap are kept.
            System.gc();
            Log.d(TAG, "Video: Out Of Memory Error");
            return success;
        } catch (IllegalStateException e) {
            if(mDelegate != null){
                mDelegate.notifyHWUnSupported();
            }

            return success;
        } catch (Exception e) {
            Log.d(TAG, "Video: Exception");
            e.printStackTrace();

            // Locked like the decode block, so the release does not overlap a decode on the same
            // codec.
            synchronized (this) {
                if (codec != null) {
                    codec.stop();
                    codec.release();
                    codec = null;
                }
            }
            return success;
        }
    }

    /**
     * Matches case-insensitively; any other code gives the empty string, which DecodeVideo treats
     * as unsupported.
     */
    public static String GetMIMEType(String szCodec) {
        if (szCodec.equalsIgnoreCase("qMP4") || szCodec.equalsIgnoreCase("wMP4")) {
            return MediaFormat.MIMETYPE_VIDEO_MPEG4;
        } else if (szCodec.equalsIgnoreCase("q264") || szCodec.equalsIgnoreCase("w264")) {
            return MediaFormat.MIMETYPE_VIDEO_AVC;
        } else if (szCodec.equalsIgnoreCase("q265")) {
            return MediaFormat.MIMETYPE_VIDEO_HEVC;
        }

        return "";
    }

    private int DecodeVideoFrame(QVRMediaFrameHeader frame_header) throws Exception {
        if (codec == null) {
            codec = MediaCodec.createDecoderByType(mMIMEType);

            // Configured at the video size, one row less than the bitmap.
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(mMIMEType, mBitmap.getWidth(), mBitmap.getHeight() - 1);
            codec.configure(mediaFormat, null, null, 0);
            codec.start();
        }

        // The payload skips the header and the reserved bytes, e.g. dwFrameSize 5000 and
        // dwReserved 16 copy 4984 bytes starting at offset 16 + HEADER_SIZE.
        int size = frame_header.dwFrameSize - frame_header.dwReserved;
        int position = frame_header.dwReserved + QVRMediaFrameHeader.HEADER_SIZE;

        final ByteBuffer[] inputBuffers = codec.getInputBuffers();

        // A timeout of -1 blocks until an input buffer is free.
        int inputBufIndex = codec.dequeueInputBuffer(-1);


        if (inputBufIndex >= 0) {
            ByteBuffer buffer = inputBuffers[inputBufIndex];
            buffer.clear();
            buffer.put(frame_header.FrameData, position, size);
            // Every frame is queued with the same presentation time of one second.
            codec.queueInputBuffer(inputBufIndex, 0, size, 1000000  , 0);
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // A timeout of 0 polls; if no output is ready yet, the result is failure.
        int outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, 0);

        if (outputBufIndex >= 0) {

            ByteBuffer outputBuffer = codec.getOutputBuffer(outputBufIndex);
            outputBuffer.position(bufferInfo.offset);
            outputBuffer.limit(bufferInfo.offset + bufferInfo.size);


            if (bufferInfo.size == 0) {
                Log.d(TAG, "got empty frame");
            } else {

                // Only semi-planar YUV 4:2:0 is passed to the NV21 conversion; other formats are
                // refused.
                if (codec.getOutputFormat().
                        getInteger(MediaFormat.KEY_COLOR_FORMAT) ==
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                    try {
                        // bufferInfo.size bytes must fit in bytesImage.
                        outputBuffer.get(bytesImage, 0, bufferInfo.size);

                        NV21ToBitmap(bytesImage, mBitmap);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d(TAG, "Decode error");
                        // The output buffer goes back to the codec before the failure is reported.
                        codec.releaseOutputBuffer(outputBufIndex, false);
                        if(mDelegate != null){
                            mDelegate.notifyHWUnSupported();
                        }

                        return -1;
                    }


                } else {
                    Log.d(TAG, "Unsupport formate :" + codec.getOutputFormat().
                            getInteger(MediaFormat.KEY_COLOR_FORMAT));
                    codec.releaseOutputBuffer(outputBufIndex, false);
                    if(mDelegate != null){
                        mDelegate.notifyHWUnSupported();
                    }

                    return -1;
                }
            }
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.d(TAG, "output EOS");
            }


            // Returns the converted buffer to the codec.
            codec.releaseOutputBuffer(outputBufIndex, true);
            // Polls once more and drops at most one further ready output without converting it.
            int nextBufIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            if (nextBufIndex >= 0) {
                codec.releaseOutputBuffer(nextBufIndex, false);
            }

        } else {
            // Negative dequeue results, including the try-again and format-changed codes, count as
            // failure.
            return -1;
        }

        return 0;

    }

    /**
     * The delegate may be null; every callback checks it first.
     */
    public HWDecoder(HWDecoderDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the codec and drops the bitmap reference when the object is collected.
        Close();

        if(mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap = null;
            System.gc();
        }

        Log.e(TAG, "finalize");
        super.finalize();
    }
}
