/*
 * Glide ResourceDecoder that turns a live or playback QVR media stream into a single preview
 * Bitmap. handles reads the FORMAT_QVRPRO_STREAM option and records the mode in mPlayback, which
 * decode then uses, so both must run on the same instance in that order. decode creates an
 * FFMpegDecoder with this object as its delegate and calls parseStream. parseStream reads the
 * stream in chunks, rebuilds each frame from a fixed-size header and its payload, skips everything
 * before the first key frame, and passes video frames to decodeFrame. FFMpegDecoder returns the
 * picture through notifyReciveBitmap, and once mBitmap is set the read loop stops.
 */
package com.zendavel.qvr.common.GlideComponent.decoder;

import android.graphics.Bitmap;
import android.util.Log;

import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.zendavel.qvr.decoder.FFMpegDecoder;
import com.zendavel.qvr.decoder.QVRMediaFrameHeader;
import com.zendavel.qvr.fisheye.Dewarp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class QVRProStreamPreviewDecoder implements ResourceDecoder<InputStream, Bitmap>, FFMpegDecoder.FFMpegDecoderDelegate {
    public static final String TAG = "QVRProStreamPreviewDecoder";
    /**
     * Defaults to "", which matches neither mode, so handles returns false unless a request sets
     * "LIVE" or "PLAYBACK".
     */
    public static Option<String> FORMAT_QVRPRO_STREAM = Option.memory("FORMAT_QVRPRO_STREAM", "");
    public static final String FORMAT_QVRPRO_STREAM_LIVE = "LIVE";
    public static final String FORMAT_QVRPRO_STREAM_PLAYBACK = "PLAYBACK";
    /**
     * Written only by the FFMpegDecoder callback; a non-null value ends parseStream's read loop.
     */
    protected Bitmap mBitmap = null;
    protected boolean mPlayback = false;
    private boolean bCanceledThread = false;
    private boolean bSupport265 = true;
    private final BitmapPool bitmapPool;
    /**
     * Instance field that stays false once a key frame has been seen; decode does not reset it.
     */
    private boolean waitForKeyFrame = true;
    private FFMpegDecoder ffmpegVideoDecoder = null;

    /**
     * Byte length of the raw frame header that precedes each frame's payload.
     */
    static final int dwFrameDataSizeBit = QVRMediaFrameHeader.HEADER_SIZE;

    public QVRProStreamPreviewDecoder(BitmapPool bitmapPool) {
        this.bitmapPool = bitmapPool;
    }

    @Override
    public boolean handles(InputStream source, Options options) throws IOException {
        // Besides answering, this records the mode in mPlayback as a side effect.
        if (options.get(FORMAT_QVRPRO_STREAM).compareTo(FORMAT_QVRPRO_STREAM_LIVE) == 0) {
            mPlayback = false;
            return true;
        } else if (options.get(FORMAT_QVRPRO_STREAM).compareTo(FORMAT_QVRPRO_STREAM_PLAYBACK) == 0) {
            mPlayback = true;
            return true;
        }
        return false;
    }

    @Override
    public Resource<Bitmap> decode(InputStream source, int width, int height, Options options) throws IOException {
        try {
            // Parsing errors are printed and swallowed, so a failure simply leaves mBitmap null
            // and decode returns null.
            ffmpegVideoDecoder = new FFMpegDecoder(this, isPlayback());
            parseStream(source);
        }catch (Exception e){
            e.printStackTrace();
        }
        return (mBitmap == null ) ? null : new BitmapResource(mBitmap, bitmapPool);
    }

    protected boolean isPlayback() {
        return mPlayback;
    }

    /**
     * Copies the frame into an array DATA_PADDING bytes longer, leaving zeroed tail bytes after
     * the data; e.g. 1000 bytes become 1000 + DATA_PADDING.
     */
    byte[] AppendByteArray(byte[] srcByte) {
        byte[] destByte = new byte[srcByte.length+QVRMediaFrameHeader.DATA_PADDING];
        System.arraycopy(srcByte, 0, destByte, 0, srcByte.length);
        return destByte;
    }

    @Override
    public void notifyReciveBitmap(Bitmap bitmap) {
        // Called by FFMpegDecoder with the decoded picture; this is the only place mBitmap is set.
        mBitmap = bitmap;
    }

    @Override
    public void notifyFisheyeChange(Dewarp.MountType mountType) {
        // do nothing now
    }

    private void parseStream(InputStream source)throws Exception, OutOfMemoryError{
        QVRMediaFrameHeader qvrMediaFrameHeader = new QVRMediaFrameHeader();
        if (source == null){
            return;
        }
        // Read buffer of 1280*32 = 40960 bytes; each chunk is consumed straight from this array
        // using writePos offsets.
        byte[] dwFrameDataSize = new byte[1280*32];
        int nDataSize = 0;
        // dataStream holds the current frame's header followed by its payload; dataStream2 holds
        // only the latest chunk.
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        ByteArrayOutputStream dataStream2 = new ByteArrayOutputStream();
        // Playback streams start with 3 bytes that are read and dropped; live streams must start
        // with a text line equal to "0", otherwise parsing stops with no bitmap.
        if(isPlayback()){
            byte []pTotalRead = new byte[3];
            source.read(pTotalRead);
        }else {
            String line =QVRMediaFrameHeader.readTextLine(source);
            if(line == null || line.compareTo("0")!=0){
                return;
            }
        }
        while((mBitmap==null) && (nDataSize = source.read(dwFrameDataSize))!=-1){
            if(nDataSize > 0) {
                dataStream2.write(dwFrameDataSize, 0, nDataSize);
                // dataStream2 is emptied after each chunk, so maxLength equals nDataSize for this
                // chunk.
                int maxLength = dataStream2.size();
                int writePos = 0;
                while(writePos < maxLength ) {
                    //Parse Header and get frame size
                    if(qvrMediaFrameHeader.dwFrameSize == 0) {
                        // Fills the header a piece at a time: if 10 header bytes are missing and 4
                        // bytes of the chunk are left, 4 are copied and the rest waits for the
                        // next read.
                        if(dataStream.size() < dwFrameDataSizeBit) {
                            int iWrite = dwFrameDataSizeBit - dataStream.size();
                            int UnUsed = maxLength - writePos;
                            dataStream.write(dwFrameDataSize, writePos, (iWrite < UnUsed) ? iWrite : UnUsed);
                            writePos += (iWrite < UnUsed) ? iWrite : UnUsed;
                        }
                        // Parse frame Header to get frame frame size
                        if(dataStream.size() == dwFrameDataSizeBit) {
                            DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(dataStream.toByteArray()));
                            // Once the header is complete, parsing it sets dwFrameSize and the
                            // other header fields.
                            qvrMediaFrameHeader.parseRawHeader(dataInput);
                            // A zero frame size ends a playback stream; in live mode the header is
                            // dropped and the next bytes are read as a new header.
                            if(qvrMediaFrameHeader.dwFrameSize == 0){
                                if (isPlayback()){
                                    return;
                                }
                                dataStream.reset();
                            }
                        }
                    }
                    //Read data by the size specific by the Frame header
                    if(qvrMediaFrameHeader.dwFrameSize != 0) {
                        // Missing payload is frame size minus payload already buffered: frame size
                        // 5000 with 1200 payload bytes held needs 3800 more.
                        int iWrite = qvrMediaFrameHeader.dwFrameSize - dataStream.size() + dwFrameDataSizeBit;
                        int UnUsed = maxLength - writePos;
                        dataStream.write(dwFrameDataSize, writePos, (iWrite < UnUsed) ? iWrite : UnUsed);
                        writePos += (iWrite < UnUsed) ? iWrite : UnUsed;
                    }

                    //Append Frame header and data together and decode by FFMpegDecoder
                    if((qvrMediaFrameHeader.dwFrameSize != 0) && (dataStream.size() == qvrMediaFrameHeader.dwFrameSize + dwFrameDataSizeBit)) {
                        if(waitForKeyFrame && qvrMediaFrameHeader.isKeyFrame()){
                            waitForKeyFrame = false;
                        }
                        qvrMediaFrameHeader.FrameData = AppendByteArray(dataStream.toByteArray());

                        // Frames before the first key frame and frames that are not video are
                        // dropped.
                        if (waitForKeyFrame ||  !qvrMediaFrameHeader.isVideoFrame()) {
                            if(qvrMediaFrameHeader.dwFrameSize == 0) { //End of frame
                                return;
                            }
                        } else {
                            // A failed decode stops the whole parse, so decode returns whatever
                            // bitmap, if any, was already delivered.
                            if(!decodeFrame(qvrMediaFrameHeader))
                                return;
                        }
                        // A fresh buffer and header are set up so the next bytes of the chunk
                        // start a new frame.
                        dataStream.flush();
                        dataStream.close();
                        dataStream = new ByteArrayOutputStream();
                        qvrMediaFrameHeader = new QVRMediaFrameHeader();
                    }
                }
                // Emptied so that the next chunk's size is measured from zero.
                dataStream2.flush();
                dataStream2.close();
                dataStream2 = new ByteArrayOutputStream();
            }
        }
    }

    //Call FFMpegDecoder to decode the frame
    private boolean decodeFrame(QVRMediaFrameHeader qvrMediaFrameHeader) {
        // The result is only whether FFMpegDecoder accepted the frame; the picture itself arrives
        // through notifyReciveBitmap.
        boolean bDecodeResult = false;

        // Frames with an empty FourCC are refused before any decoding.
        if(qvrMediaFrameHeader == null || qvrMediaFrameHeader.szFCC.isEmpty())
            return false;

        String szFCC =qvrMediaFrameHeader.szFCC;

        if(qvrMediaFrameHeader.isVideoFrame()) {
            byte data[] = qvrMediaFrameHeader.FrameData;
            // While bSupport265 is false, FourCCs "q265" and "265+" (any case) are refused.
            if( !bSupport265 && (szFCC.compareToIgnoreCase("q265") == 0 || szFCC.compareToIgnoreCase("265+") == 0) ) {
                return false;
            }
            try {
                int ret = ffmpegVideoDecoder.DecodeVideo(qvrMediaFrameHeader.dwWidth, qvrMediaFrameHeader.dwHeight, data);
                // Any non-negative return from DecodeVideo counts as success.
                bDecodeResult = (ret >= 0) ? true : false;
            } catch (OutOfMemoryError e) {
                Log.d(TAG, "decodeFrame: Out Of Memory Error" );
                return false;
            } catch (Exception e) {
                Log.d(TAG, "Fourcc :" + szFCC );
                return false;
            }
        }

        return bDecodeResult;

    }
}
