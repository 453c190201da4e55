package com.zendavel.qvr.decoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * All multi-byte integers are little-endian, regardless of platform.
 */
public class QVRMediaFrameHeader
{
    public final static int HEADER_SIZE = 56;
    // Zero bytes appended after the frame data for the native decoder.
    public final static int DATA_PADDING = 64;

    // Refuse to allocate an implausibly large frame (64 MiB); guards against
    // a corrupted length field.
    private static final int MAX_FRAME_SIZE = 64 * 1024 * 1024;

    public boolean isKeyFrame()
    {
        // Odd flags mark a key frame. Testing the low bit directly also covers a negative
        // dwFlags.
        return ((dwFlags & 1) != 0);
    }

    public boolean isAudioFrame()
    {
        // A zero width or height marks audio. The product is an int, so for example 65536 x 65536
        // also gives 0.
        return (dwWidth * dwHeight == 0);
    }

    public boolean isVideoFrame()
    {
        return !isAudioFrame();
    }

    /**
     * Reads one text line (the stream's prefix before its frames) byte by byte, so that no bytes
     * after the line are consumed; null at the end of the stream.
     */
    public static String readTextLine(InputStream is) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = is.read()) != -1 && b != '\n')
        {
            line.write(b);
        }
        if (b == -1 && line.size() == 0)
            return null;
        String str = line.toString();
        return str.endsWith("\r") ? str.substring(0, str.length() - 1) : str;
    }

    /**
     * Read one frame (56-byte header + payload) from {@code in} and return it.
     */
    public static QVRMediaFrameHeader readFrom(DataInputStream in) throws IOException
    {
        byte[] headerBuf = new byte[QVRMediaFrameHeader.HEADER_SIZE];
        in.readFully(headerBuf, 0, QVRMediaFrameHeader.HEADER_SIZE);

        QVRMediaFrameHeader header = new QVRMediaFrameHeader();
        final boolean parsedHeader = header.parseRawHeader(
                new DataInputStream(new ByteArrayInputStream(headerBuf, 0, QVRMediaFrameHeader.HEADER_SIZE)));
        if (parsedHeader == false) {
            throw new IOException("malformed media frame header");
        }
        // A zero frame size returns a header with no payload. parseRawHeader has already rejected
        // negative sizes.
        if (header.dwFrameSize <= 0) {
            return header; // header-only frame; FrameData stays null
        }
        // This check comes before the addition below, so the allocation size cannot overflow: at
        // most 64 MiB + 120 bytes.
        if (header.dwFrameSize > MAX_FRAME_SIZE) {
            throw new IOException("implausible frame size " + header.dwFrameSize);
        }

        // Layout is the header copy, then the payload at offset 56, then 64 zero bytes. For
        // example, dwFrameSize 1000 gives a 1120-byte array.
        byte[] frameData = new byte[header.dwFrameSize + QVRMediaFrameHeader.HEADER_SIZE + QVRMediaFrameHeader.DATA_PADDING];
        System.arraycopy(headerBuf, 0, frameData, 0, QVRMediaFrameHeader.HEADER_SIZE);
        in.readFully(frameData, QVRMediaFrameHeader.HEADER_SIZE, header.dwFrameSize);
        header.FrameData = frameData;
        return header;
    }

    /**
     * Copy {@code raw} into a new buffer with DATA_PADDING zero bytes appended.
     */
    public static byte[] withPadding(byte[] raw)
    {
        byte[] out = new byte[raw.length + QVRMediaFrameHeader.DATA_PADDING];
        System.arraycopy(raw, 0, out, 0, raw.length);
        return out;
    }

    // Raw structure:
    //   CHAR    FCC[4];                 +0
    //   int     dwFlags;                +4
    //   int     dwWidth;                +8
    //   int     dwHeight;               +12
    //   long    llTime;                 +16
    //   CHAR    szOSD[24];              +24
    //   int     dwReserved;             +48
    //   int     dwFrameSize;            +52
    // TOTAL = 56 bytes
    public byte[] FrameData;
    public long llTime;
    public int dwFlags, dwWidth, dwHeight, dwFrameSize, dwReserved;
    public String szFCC, szOSD;

    public QVRMediaFrameHeader()
    {
    }

    /**
     * Returns false only for a negative frame size. A read failure is logged, and the result then
     * depends on whatever dwFrameSize already holds.
     */
    public boolean parseRawHeader(DataInputStream in)
    {
        try {
            byte[] intBuffer = new byte[4];
            byte[] longBuffer = new byte[8];
            byte[] fccBuffer = new byte[4];
            byte[] osdBuffer = new byte[24];
            in.readFully(fccBuffer, 0, 4);
            szFCC = new String(fccBuffer, StandardCharsets.UTF_8);
            in.readFully(intBuffer, 0, 4);
            dwFlags = peekInt(intBuffer, 0, ByteOrder.LITTLE_ENDIAN);
            in.readFully(intBuffer, 0, 4);
            dwWidth = peekInt(intBuffer, 0, ByteOrder.LITTLE_ENDIAN);
            in.readFully(intBuffer, 0, 4);
            dwHeight = peekInt(intBuffer, 0, ByteOrder.LITTLE_ENDIAN);
            in.readFully(longBuffer, 0, 8);
            llTime = peekLong(longBuffer, 0, ByteOrder.LITTLE_ENDIAN);
            in.readFully(osdBuffer, 0, 24);
            szOSD = new String(osdBuffer, StandardCharsets.UTF_8);
            in.readFully(intBuffer, 0, 4);
            dwReserved = peekInt(intBuffer, 0, ByteOrder.LITTLE_ENDIAN);
            in.readFully(intBuffer, 0, 4);
            dwFrameSize = peekInt(intBuffer, 0, ByteOrder.LITTLE_ENDIAN);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dwFrameSize >= 0;
    }

    public static int peekInt(byte[] b, int start, ByteOrder endianness)
    {
        // Each byte is masked with & 0xFF so its sign bit does not spread into the upper bits. For
        // example, FF 00 00 00 read little-endian gives 255, not -1.
        if (endianness == ByteOrder.BIG_ENDIAN) {
            return ((b[start] & 0xFF) << 24) | ((b[start+1] & 0xFF) << 16)
                    | ((b[start+2] & 0xFF) << 8) | (b[start+3] & 0xFF);
        }
        else {
            return (b[start] & 0xFF) | ((b[start+1] & 0xFF) << 8)
                    | ((b[start+2] & 0xFF) << 16) | ((b[start+3] & 0xFF) << 24);
        }
    }

    public static long peekLong(byte[] b, int start, ByteOrder endianness)
    {
        if (endianness == ByteOrder.BIG_ENDIAN) {
            return ((long)(((b[start] & 0xFF) << 24) | ((b[start+1] & 0xFF) << 16)
                    | ((b[start+2] & 0xFF) << 8) | (b[start+3] & 0xFF)) << 32)
                    | ((((b[start+4] & 0xFF) << 24) | ((b[start+5] & 0xFF) << 16)
                            | ((b[start+6] & 0xFF) << 8) | (b[start+7] & 0xFF)) & 0x00000000FFFFFFFFL);
        }
        else {
            // Each 32-bit half is built as an int. The low half is masked to 32 bits before the OR
            // so sign extension cannot overwrite the high half. For example, FF FF FF FF 00 00 00
            // 00 gives 4294967295, not -1.
            return ((long)(((b[start] & 0xFF)) | ((b[start+1] & 0xFF) << 8)
                    | ((b[start+2] & 0xFF) << 16) | ((b[start+3] & 0xFF) << 24)) & 0x00000000FFFFFFFFL)
                    | ((long)((((b[start+4] & 0xFF)) | ((b[start+5] & 0xFF) << 8)
                            | ((b[start+6] & 0xFF) << 16) | ((b[start+7] & 0xFF) << 24))) << 32);
        }
    }
}
