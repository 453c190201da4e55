/*
 * Copies every header field into a frame that also holds the decoded Bitmap, so image and metadata
 * travel together. The two-argument constructor passes an estimate of 0, so it always keeps the
 * header's own time.
 */
package com.zendavel.qvr.decoder;

import android.graphics.Bitmap;

public class QVRMediaRenderFrame {

    public String szFCC;
    public int dwFlags;
    public int dwWidth;
    public int dwHeight;
    public long llTime;
    public String szOSD;
    public int dwReserved;
    public int dwFrameSize;

    public Bitmap mImage;


    /** A frame shown at its header's own time. */
    public QVRMediaRenderFrame(QVRMediaFrameHeader header, Bitmap image) {
        this(header, image, 0);
    }

    /**
     * For example, an estTime of 0 or -5 gives header.llTime, while 4000 gives 4000.
     */
    public QVRMediaRenderFrame(QVRMediaFrameHeader header , Bitmap image, long estTime) {

        this.szFCC = header.szFCC;
        this.dwFlags = header.dwFlags;
        this.dwWidth = header.dwWidth;
        this.dwHeight = header.dwHeight;

        // a non-positive estimate falls back to the header's own timestamp
        if(estTime <= 0)
            this.llTime = header.llTime;
        else
            this.llTime = estTime;

        this.szOSD = header.szOSD;
        this.dwReserved = header.dwReserved;
        this.dwFrameSize = header.dwFrameSize;

        // The Bitmap reference is stored as given, so the frame and the caller share the same
        // Bitmap object.
        this.mImage = image;
    }

}
