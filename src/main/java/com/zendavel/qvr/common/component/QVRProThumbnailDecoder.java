/*
 * Turns server responses and local files into bitmaps for the Universal Image Loader pipeline,
 * choosing a decoding path from a string tag carried as the request's extra object. Three tags are
 * handled: a quoted base-64 body decoded as a raster image, the same kind of body rendered as SVG
 * at a screen-derived size, and a stream whose first 59 bytes are dropped before raster decoding.
 * Untagged requests go to SVG handling for ".svg" URIs, and to a buffered raster decode for
 * anything else. Raster paths hold the whole payload in memory so it can be read twice: once to
 * measure size and rotation, once for pixels. When decode still has no bitmap it falls back to
 * video thumbnails, which need the Context given to the two-argument constructor.
 */
package com.zendavel.qvr.common.component;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.caverock.androidsvg.PreserveAspectRatio;
import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.utils.L;
import com.zendavel.qvr.decoder.FFMpegDecoder;
import com.lanmetro.base.ui.widget.imageprocess.QBU_ImageLoadExtraSetting;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.commons.io.IOUtils;

/**
 * Extends the library's base decoder to reuse getImageStream, defineImageSizeAndRotation,
 * prepareDecodingOptions, decodeStream and considerExactScaleAndOrientaiton. decode is the
 * override the loader calls, and it routes every request.
 */
public class QVRProThumbnailDecoder extends BaseImageDecoder {

    /**
     * decode compares the request's extra object against these tags with compareTo, so only an
     * exact, case-sensitive match selects a format path.
     */
    public static final String FORMAT_QVRPRO_EMAP_IMAGE = "EMAP";
    public static final String FORMAT_QVRPRO_EMAP_SVG_IMAGE = "EMAP_SVG";
    /**
     * Callers must set the extra object to this constant's exact value; any other string falls
     * through to the extension-based choice in decode.
     */
    public static final String FORMAT_QVRPRO_QPLAY_IMAGE = "QPALY";

    public QVRProThumbnailDecoder(boolean loggingEnabled) {
        super(loggingEnabled);
    }

    /**
     * Used by the media-store lookups, the embedded-picture reader and the SVG screen sizing. The
     * one-argument constructor leaves it null, and those uses then end in their catch blocks.
     */
    private Context context;

    public QVRProThumbnailDecoder(boolean loggingEnabled, Context ctx) {
        this(loggingEnabled);
        this.context = ctx;
    }

    /**
     * Buffers the entire stream into a byte array because measuring consumes one stream and
     * decoding needs another; two ByteArrayInputStreams over the same array provide both. A socket
     * timeout returns null, and other read errors propagate to decode's catch.
     */
    public Bitmap decodeImage(ImageDecodingInfo imageDecodingInfo) throws Exception {
        byte[] byteImage = null;
        InputStream rawStream = null;
        try {
            rawStream = getImageStream(imageDecodingInfo);
            byteImage = IOUtils.toByteArray(rawStream);
        } catch (SocketTimeoutException e) {
            L.e("decodeImage Timeout : %s ", imageDecodingInfo.getImageKey());
            return null;
        } finally {
            // Closes the source stream whether or not the read succeeded; every later step works
            // only from the in-memory copy.
            IOUtils.closeQuietly(rawStream);
        }

        ByteArrayInputStream imageStream = new ByteArrayInputStream(byteImage);

        // Measures the first copy of the bytes; the result feeds both the sample-size options and
        // the rotation and flip applied after decoding.
        ImageFileInfo imageInfo = defineImageSizeAndRotation(imageStream, imageDecodingInfo.getImageUri());
        BitmapFactory.Options decodingOptions = prepareDecodingOptions(imageInfo.getImageSize(), imageDecodingInfo);
        // A fresh stream is needed here because the measuring pass has already read the first one
        // to its end.
        Bitmap decodedBitmap = decodeStream(new ByteArrayInputStream(byteImage), decodingOptions);

        if (decodedBitmap == null) {
            L.e("Image can't be decoded [%s]", imageDecodingInfo.getImageKey());
        } else {
            // Scales to the requested target size and applies the measured EXIF rotation and
            // horizontal flip.
            decodedBitmap = considerExactScaleAndOrientaiton(decodedBitmap, imageDecodingInfo, imageInfo.getExif().getRotation(),imageInfo.getExif().isFlipHorizontal());
        }
        return decodedBitmap;
    }

    // The EMAP response is a quoted base-64 string holding the image data.
    public Bitmap decodeEmap(ImageDecodingInfo imageDecodingInfo) throws Exception {
        byte[] byteDecoded = null;
        Bitmap decodedBitmap = null;
        InputStream istream = null;


        try {
            istream = getImageStream(imageDecodingInfo);
        } catch (SocketTimeoutException e) {
            L.e("decodeImage Timeout : %s ", imageDecodingInfo.getImageKey());
            return null;
        }

        // Lines are joined with no separator, so any line breaks inside the base-64 body are
        // dropped before decoding.
        BufferedReader r = new BufferedReader(new InputStreamReader(istream, "UTF-8"));
        String strReturnedResult = "";
        String str;
        try {
            while ((str = r.readLine()) != null) {
                strReturnedResult = strReturnedResult + str;
            }
        } finally {
            IOUtils.closeQuietly(r);
        }

        // A body not wrapped in double quotes skips all decoding and returns null. For a
        // 10-character quoted body, substring(1, 9) keeps the 8 characters between the quotes. A
        // body that is a single quote character passes both checks but gives substring(1, 0),
        // which throws and is caught below as bad data.
        if ((strReturnedResult.startsWith("\"")) && ((strReturnedResult.endsWith("\"")))) {
            try {
                // Flag 0 is Base64.DEFAULT; malformed padding raises IllegalArgumentException,
                // which returns null after logging the image key.
                byteDecoded = Base64.decode(strReturnedResult.substring(1, strReturnedResult.length() - 1), 0);
            } catch (IllegalArgumentException e) {
                L.e("decodeImage with bad base-64 : %s ",imageDecodingInfo.getImageKey());
                return null;
            } catch (Exception e) {
                L.e("byteDecoded with bad data : %s ",imageDecodingInfo.getImageKey());
                return null;
            }
            ByteArrayInputStream imageStream = null;
            imageStream = new ByteArrayInputStream(byteDecoded);
            try {

                ImageFileInfo imageInfo = defineImageSizeAndRotation(imageStream, imageDecodingInfo.getImageUri());

                // A null measurement ends the method before any options are built from it.
                if(imageInfo == null)
                    return null;

                BitmapFactory.Options decodingOptions = prepareDecodingOptions(imageInfo.getImageSize(), imageDecodingInfo);

                decodedBitmap = decodeStream(new ByteArrayInputStream(byteDecoded), decodingOptions);
                if (decodedBitmap == null) {
                    L.e("Image can't be decoded [%s]", imageDecodingInfo.getImageKey());
                } else {
                    decodedBitmap = considerExactScaleAndOrientaiton(decodedBitmap, imageDecodingInfo, imageInfo.getExif().getRotation(),imageInfo.getExif().isFlipHorizontal());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return decodedBitmap;
    }


    /**
     * Reads the same quoted base-64 envelope as decodeEmap, parses the bytes with AndroidSVG and
     * rasterizes them onto an ARGB_8888 bitmap before the library's exact-scale step. It returns
     * null for an unquoted body, bad base-64, or any failure while parsing or rendering.
     */
    public Bitmap decodeSVGEmap(ImageDecodingInfo imageDecodingInfo) throws Exception {
        byte[] byteDecoded = null;
        Bitmap decodedBitmap = null;
        InputStream istream = null;


        try {
            istream = getImageStream(imageDecodingInfo);
        } catch (SocketTimeoutException e) {
            L.e("decodeImage Timeout : %s ", imageDecodingInfo.getImageKey());
            return null;
        }

        BufferedReader r = new BufferedReader(new InputStreamReader(istream, "UTF-8"));
        String strReturnedResult = "";
        String str;
        try {
            while ((str = r.readLine()) != null) {
                strReturnedResult = strReturnedResult + str;
            }
        } finally {
            IOUtils.closeQuietly(r);
        }

        if ((strReturnedResult.startsWith("\"")) && ((strReturnedResult.endsWith("\"")))) {
            try {
                byteDecoded = Base64.decode(strReturnedResult.substring(1, strReturnedResult.length() - 1), 0);
            } catch (IllegalArgumentException e) {
                L.e("decodeImage with bad base-64 : %s ",imageDecodingInfo.getImageKey());
                return null;
            } catch (Exception e) {
                L.e("byteDecoded with bad data : %s ",imageDecodingInfo.getImageKey());
                return null;
            }
            ByteArrayInputStream imageStream = null;
            imageStream = new ByteArrayInputStream(byteDecoded);
            SVG snowboard = null;
            try {

                ByteArrayInputStream svgStream = null;
                svgStream = new ByteArrayInputStream(byteDecoded);


                snowboard = SVG.getFromInputStream(svgStream);

                // This 800 by 600 default stays in effect only if the display lookup below throws,
                // for example when no Context was supplied.
                float scaledWidth = 800f;
                float scaledHeight = 600f;

                // Size the bitmap to the screen in density-independent pixels
                try {
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics dm = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(dm);
                    // Converts the display size to density-independent pixels. A 1080 by 1920
                    // screen at density 3.0 gives 360 by 640.
                    scaledWidth = dm.widthPixels / dm.density;
                    scaledHeight = dm.heightPixels / dm.density;

                }catch (Exception e){
                    e.printStackTrace();
                }

                // When the document reports a positive ratio, the width is recomputed from the
                // screen height so the bitmap matches the document's shape. A ratio of 1.5 with
                // height 640 gives width 960; otherwise the screen-derived width stays.
                float aspectRatio = snowboard.getDocumentAspectRatio();
                if(aspectRatio > 0){
                    scaledWidth = aspectRatio * scaledHeight;
                }

                // The float-to-int casts truncate. A width or height that ends up zero makes
                // createBitmap throw, and the catch below then leaves the result null.
                Bitmap b = Bitmap.createBitmap((int) scaledWidth, (int) scaledHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(b);
                // Renders the document into a viewport covering the whole bitmap.
                snowboard.renderToCanvas(canvas, new RectF(0, 0, b.getWidth(), b.getHeight()));

                decodedBitmap = b;


            } catch (Exception e) {
                e.printStackTrace();
            }

            if (decodedBitmap == null) {
                L.e("Image can't be decoded [%s]", imageDecodingInfo.getImageKey());
            } else {
                // Rotation 0 and no flip, because a rendered SVG carries no EXIF orientation.
                decodedBitmap = considerExactScaleAndOrientaiton(decodedBitmap, imageDecodingInfo, 0,false);
            }

        }

        return decodedBitmap;
    }

    /**
     * Accepts the same quoted base-64 envelope as decodeSVGEmap but hands the decoded bytes and a
     * preallocated bitmap to FFMpegDecoder.SVGToBitmap instead of rendering with AndroidSVG. The
     * result then goes through the exact-scale step with no rotation.
     */
    public Bitmap decodeSVGEmap2(ImageDecodingInfo imageDecodingInfo) throws Exception {
        byte[] byteDecoded = null;
        Bitmap decodedBitmap = null;
        InputStream istream = null;


        try {
            istream = getImageStream(imageDecodingInfo);
        } catch (SocketTimeoutException e) {
            L.e("decodeImage Timeout : %s ", imageDecodingInfo.getImageKey());
            return null;
        }

        BufferedReader r = new BufferedReader(new InputStreamReader(istream, "UTF-8"));
        String strReturnedResult = "";
        String str;
        while ((str = r.readLine()) != null) {
            strReturnedResult = strReturnedResult + str;
        }

        if ((strReturnedResult.startsWith("\"")) && ((strReturnedResult.endsWith("\"")))) {
            try {
                byteDecoded = Base64.decode(strReturnedResult.substring(1, strReturnedResult.length() - 1), 0);
            } catch (IllegalArgumentException e) {
                L.e("decodeImage with bad base-64 : %s ",imageDecodingInfo.getImageKey());
                return null;
            } catch (Exception e) {
                L.e("byteDecoded with bad data : %s ",imageDecodingInfo.getImageKey());
                return null;
            }
            ByteArrayInputStream imageStream = null;
            imageStream = new ByteArrayInputStream(byteDecoded);

            try {

                // The target bitmap is a fixed 1024 by 1024, whatever the document's shape; exact
                // scaling afterwards adapts it to the requested size.
                int scaledWidth = (int)1024f;
                int scaledHeight = (int)1024f;

                Bitmap b = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
                FFMpegDecoder.SVGToBitmap(byteDecoded, b);
                decodedBitmap = b;


            } catch (Exception e) {
                e.printStackTrace();
            }

            if (decodedBitmap == null) {
                L.e("Image can't be decoded [%s]", imageDecodingInfo.getImageKey());
            } else {
                decodedBitmap = considerExactScaleAndOrientaiton(decodedBitmap, imageDecodingInfo, 0,false);
            }

        }

        return decodedBitmap;
    }





    /**
     * Drops a fixed-length prefix from the stream, buffers the remaining bytes, and decodes them
     * as an ordinary raster image with measured rotation and exact scaling. Returns null on a
     * socket timeout or when nothing follows the prefix.
     */
    public Bitmap decodeQplay(ImageDecodingInfo imageDecodingInfo) throws Exception {
        byte[] byteDecoded = null;
        Bitmap decodedBitmap = null;
        InputStream istream = null;

        try {
            istream = getImageStream(imageDecodingInfo);
        } catch (SocketTimeoutException e) {
            L.e("decodeImage Timeout : %s ", imageDecodingInfo.getImageKey());
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n = 0;

        // Skip the 59-byte header that precedes the image data
        int headerLen = 59;

        try {
            // headerLen counts prefix bytes still to skip across reads. With reads of 40 and then
            // 4096 bytes, the first read writes nothing and leaves 19. The second writes 4077
            // bytes from offset 19 and sets the count to 0, after which whole buffers are copied.
            // A read exactly equal to the remaining count writes nothing and brings it to 0.
            while (-1 != (n = istream.read(buffer))) {
                if (n > headerLen)
                    baos.write(buffer, headerLen, n - headerLen);

                if (headerLen > 0) {
                    if (n > headerLen) {
                        headerLen = 0;
                    }else{
                        headerLen -= n;
                    }
                }
            }
        } finally {
            IOUtils.closeQuietly(istream);
        }

        // A stream that ends inside the prefix leaves the buffer empty, and the method returns
        // null rather than decoding zero bytes.
        if(baos.size() == 0)
            return null;

        byteDecoded = baos.toByteArray();



        ByteArrayInputStream imageStream = null;
        imageStream = new ByteArrayInputStream(byteDecoded);

        // The measuring pass consumes this stream, so decoding below uses a second stream over the
        // same array.
        ImageFileInfo imageInfo = defineImageSizeAndRotation(imageStream, imageDecodingInfo.getImageUri());
        BitmapFactory.Options decodingOptions = prepareDecodingOptions(imageInfo.getImageSize(), imageDecodingInfo);

        decodedBitmap = decodeStream(new ByteArrayInputStream(byteDecoded), decodingOptions);
        if (decodedBitmap == null) {
            // The log includes the byte count after the prefix, which helps tell a truncated body
            // from undecodable data.
            L.e("Image can't be decoded [%s] : Size : [%d]", imageDecodingInfo.getImageKey(),baos.size());
        } else {
            decodedBitmap = considerExactScaleAndOrientaiton(decodedBitmap, imageDecodingInfo, imageInfo.getExif().getRotation(),imageInfo.getExif().isFlipHorizontal());
        }

        return decodedBitmap;
    }

    /**
     * For ".svg" URIs, parses the file with AndroidSVG and renders it at its own view-box size.
     * Other URIs go through a chain: an optional media-store thumbnail, the base raster decode,
     * the media-store thumbnail if not yet tried, a video thumbnail, and finally a picture
     * embedded in the file. Each step runs only while the result is still null.
     */
    public Bitmap decodeSVG(ImageDecodingInfo imageInfo) throws IOException {
        Bitmap mImageBitmap = null;
        boolean isMediaStoreUsed = false;

        // Built-in SVG loader
        if (imageInfo.getImageUri().endsWith(".svg")) {
            SVG snowboard = null;

            try {
                // Parse errors return null. I/O errors from opening the stream propagate, as the
                // signature declares.
                snowboard = SVG.getFromInputStream(getImageStream(imageInfo));
            } catch (SVGParseException e) {
                e.printStackTrace();
                return null;
            }


            DebugLog.log("SVG Info Path : " + imageInfo.getImageUri());
            DebugLog.log("SVG Info ImageViewSize : " + imageInfo.getTargetSize().toString());
            DebugLog.log("SVG Info SVG Size : " + snowboard.getDocumentWidth() + ", " + snowboard.getDocumentHeight());
            DebugLog.log("SVG Info SVG aspectRatio : " + snowboard.getDocumentAspectRatio());
            DebugLog.log("SVG Info SVG description : " + snowboard.getDocumentDescription());


            // Without a view box, the document's declared width and height set the bitmap size. If
            // that size is zero or negative, createBitmap throws an unchecked exception that this
            // method does not catch.
            RectF viewBox = snowboard.getDocumentViewBox();
            if (viewBox == null)
                viewBox = new RectF(0, 0, snowboard.getDocumentWidth(), snowboard.getDocumentHeight());
            Bitmap b = Bitmap.createBitmap((int)viewBox.width(),
                    (int)viewBox.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            // Alpha is zero, so this draw leaves the new bitmap fully transparent.
            canvas.drawARGB(0, 255, 255, 255);

            RenderOptions op = RenderOptions.create();
            // LETTERBOX keeps the document's aspect ratio and fits all of it inside the canvas.
            op.preserveAspectRatio(PreserveAspectRatio.LETTERBOX);
            snowboard.renderToCanvas(canvas,op);

            mImageBitmap =  b;
            return mImageBitmap;
        }

        // The media-store thumbnail is tried first only when the extra setting asks for it. The
        // flag set here stops the same lookup from running a second time further down.
        if(imageInfo.getExtraObject() instanceof QBU_ImageLoadExtraSetting) {
            if (((QBU_ImageLoadExtraSetting) imageInfo.getExtraObject()).useMediaStoreThumbnail) {
                isMediaStoreUsed = true;
                mImageBitmap = getBitmapFromMediaStore(imageInfo);
            }
        }
        if(mImageBitmap != null)
            return mImageBitmap;

        // The plain file path is what the media-store DATA column, the thumbnail utilities and the
        // metadata retriever are matched against.
        String path = imageInfo.getImageUri().replace("file://", "");

        try {
            // Timeouts, I/O errors and OutOfMemoryError are logged rather than thrown, so the
            // fallbacks below still run.
            mImageBitmap = super.decode(imageInfo);
        } catch (SocketTimeoutException e) {
            DebugLog.log(e);
        } catch (IOException e) {
            DebugLog.log(e);
        } catch (OutOfMemoryError e) {
            DebugLog.log(e);
        }

        // Runs only if the media store was not already queried above, so a failed lookup is never
        // repeated.
        if (mImageBitmap == null && isMediaStoreUsed == false)
            mImageBitmap = getBitmapFromMediaStore(imageInfo);

        if (mImageBitmap == null)
        {
            // Decoding may have failed or the file may be a video, so try a video thumbnail
            mImageBitmap = getBitmapAssumeFailContentIsVideo(path);
        }
        if (mImageBitmap == null)
        {
            // The file may carry an embedded picture
            mImageBitmap = getEmbeddedImageFromFile(path);
        }


        return mImageBitmap;
    }

    /**
     * Chooses the decoding path, swallows any exception it raises, and then tries video
     * thumbnails. An unrecognized file, or one whose decoding failed, can therefore still return a
     * thumbnail if it is a video.
     */
    @Override
    public Bitmap decode(ImageDecodingInfo imageInfo) throws IOException {
        Bitmap mImageBitmap = null;

        try
        {
            // A null extra object, a non-string extra object, or a string matching none of the
            // three tags all fall back to choosing by the ".svg" extension.
            if(imageInfo.getExtraObject() != null){
                if(imageInfo.getExtraObject() instanceof String){
                    if(((String)imageInfo.getExtraObject()).compareTo(FORMAT_QVRPRO_EMAP_IMAGE)==0) {
                        mImageBitmap = decodeEmap(imageInfo);
                    }else if(((String)imageInfo.getExtraObject()).compareTo(FORMAT_QVRPRO_EMAP_SVG_IMAGE)==0) {
                        mImageBitmap = decodeSVGEmap(imageInfo);
                    }else if(((String)imageInfo.getExtraObject()).compareTo(FORMAT_QVRPRO_QPLAY_IMAGE)==0) {
                        mImageBitmap = decodeQplay(imageInfo);
                    }else{
                        if(imageInfo.getImageUri().endsWith(".svg")) {
                            mImageBitmap = decodeSVG(imageInfo);
                        }else{
                            mImageBitmap = decodeImage(imageInfo);
                        }
                    }
                }else {
                    if (imageInfo.getImageUri().endsWith(".svg")) {
                        mImageBitmap = decodeSVG(imageInfo);
                    } else {
                        mImageBitmap = decodeImage(imageInfo);
                    }
                }
            }else {
                if(imageInfo.getImageUri().endsWith(".svg")) {
                    mImageBitmap = decodeSVG(imageInfo);
                }else{
                    mImageBitmap = decodeImage(imageInfo);
                }
            }

        } catch (SocketTimeoutException e) {
            DebugLog.log(e);
        } catch (IOException e) {
            DebugLog.log(e);
        } catch (Exception e) {
            DebugLog.log(e);
        }

        String path = imageInfo.getImageUri().replace("file://", "");

        if (mImageBitmap == null)
        {
            // Stays -1 unless the media store holds a video row whose DATA column equals the path
            // exactly.
            int videoId = -1;
            try {
                ContentResolver contentResolver = context.getContentResolver();
                String[] projection = {MediaStore.Video.Thumbnails._ID};
                String selection = MediaStore.Video.Media.DATA + "=? ";
                String[] selectionArgs = {path};

                Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                    {
                        // The projection names the thumbnails _ID constant and this reads the
                        // media _ID constant; both are "_id", so the index lookup finds the
                        // projected column.
                        videoId = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                    }
                    cursor.close();
                }

                if (videoId > -1)
                {
                    // MICRO_KIND asks the media store for its smallest thumbnail of the matched
                    // video.
                    mImageBitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), videoId, MediaStore.Video.Thumbnails.MICRO_KIND, null);
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }

        try
        {
            if (mImageBitmap == null) {
                // Last resort: builds a thumbnail straight from the file. This also runs when a
                // video row was found but its stored thumbnail came back null.
                mImageBitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return mImageBitmap;
    }

    /**
     * Draws bmp2, stretched to bmp1's size, over bmp1 on a new bitmap, then scales the result to
     * the request's target size. The stretched copy is recycled after drawing, and any exception
     * returns null.
     */
    public static Bitmap bitmapOverlay(Bitmap bmp1, Bitmap bmp2,ImageDecodingInfo imageInfo) {
        try {

            // The overlay inherits bmp1's dimensions and pixel config, so bmp1 sets the canvas for
            // both layers.
            Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());

            // Scaling runs without filtering, which keeps it fast at the cost of smoothness.
            bmp2 = Bitmap.createScaledBitmap(bmp2,bmp1.getWidth(),bmp1.getHeight(),false);

            Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(bmp1, 0, 0, null);
            canvas.drawBitmap(bmp2, 0, 0, null);
            bmp2.recycle();

            // Scale the result to the target size
            return  Bitmap.createScaledBitmap(bmOverlay,imageInfo.getTargetSize().getWidth(),imageInfo.getTargetSize().getHeight(),false);
        }catch(Exception e){
            DebugLog.log(e);
            return null;
        }
    }

    /**
     * Queries the media store by exact file path for an image or video row, fetches that row's
     * stored thumbnail, and rotates image thumbnails by the stored orientation. Any failure
     * returns null, and the cursor is always closed.
     */
    private Bitmap getBitmapFromMediaStore(ImageDecodingInfo info)
    {
        // sourceType: 0 = image, 1 = video
        int sourceType = 1;
        // The defaults are video with MINI_KIND. A setting with thumbSize 0 also selects
        // MINI_KIND; any other value selects MICRO_KIND, for images and videos alike.
        int thumbSize = MediaStore.Images.Thumbnails.MINI_KIND;
        int videoId = -1;
        int photoId = -1;
        int photoOrientation = 0;
        Bitmap mImageBitmap = null;
        String path = info.getImageUri().replace("file://", "");

        if(info.getExtraObject() instanceof QBU_ImageLoadExtraSetting) {
            QBU_ImageLoadExtraSetting setting = (QBU_ImageLoadExtraSetting) info.getExtraObject();
            if (setting.useMediaStoreThumbnail) {
                sourceType = setting.sourceType;
                // Only sourceType 0 and 1 are recognized. For any other value, the switch below
                // sets neither a content URI nor a projection, so the query receives null for
                // both.
                switch (sourceType) {
                    case 0:
                        if (setting.thumbSize == 0)
                            thumbSize = MediaStore.Images.Thumbnails.MINI_KIND;
                        else
                            thumbSize = MediaStore.Images.Thumbnails.MICRO_KIND;
                        break;
                    case 1:
                        if (setting.thumbSize == 0)
                            thumbSize = MediaStore.Video.Thumbnails.MINI_KIND;
                        else
                            thumbSize = MediaStore.Video.Thumbnails.MICRO_KIND;
                        break;
                }
            }
        }

        Cursor cursor = null;
        try
        {
            ContentResolver contentResolver = context.getContentResolver();
            String[] projection = null;
            String selection = null;
            String[] selectionArgs = {path};
            Uri contentUri = null;

            switch(sourceType) {
                case 0:
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.ORIENTATION};
                    selection = MediaStore.Images.Media.DATA + "=?";
                    break;
                case 1:
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    projection = new String[]{MediaStore.Video.Media._ID};
                    selection = MediaStore.Video.Media.DATA + "=?";
                    break;
            }

            cursor = contentResolver.query(contentUri, projection, selection, selectionArgs, null);

            // Only the first matching row is used; with no match both ids stay -1 and no thumbnail
            // is requested.
            if (cursor != null && cursor.moveToFirst())
            {
                switch(sourceType) {
                    case 0:
                        photoId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        int orientationColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                        // getColumnIndex returns -1 when the column is absent, and the orientation
                        // then stays 0.
                        if(orientationColumnIndex != -1)
                            photoOrientation = cursor.getInt(orientationColumnIndex);
                        break;
                    case 1:
                        videoId = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                        break;
                }
            }

            Bitmap thumbnail = null;
            switch(sourceType) {
                case 0:
                    if (photoId > -1) {
                        thumbnail = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), photoId, thumbSize, null);
                    }
                    break;
                case 1:
                    if (videoId > -1) {
                        thumbnail = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), videoId, thumbSize, null);
                    }
                    break;
            }

            // Only image rows set an orientation, so video thumbnails are returned unrotated. A
            // photo row with an orientation but no thumbnail makes thumbnail.getWidth throw, and
            // the catch turns that into a null result.
            if(photoOrientation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(photoOrientation);
                // A filter value of true smooths the rotated pixels; a 90-degree rotation swaps
                // the thumbnail's width and height.
                mImageBitmap = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
            } else {
                mImageBitmap = thumbnail;
            }

        } catch (Exception e) {
            DebugLog.log(e);
        }
        finally
        {
            // The cursor is closed here so it is released on success and on every exception path
            // alike.
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return mImageBitmap;
    }


    /**
     * Used when ordinary decoding fails, on the chance the file is a video. Any exception yields
     * null.
     */
    private Bitmap getBitmapAssumeFailContentIsVideo(String path)
    {
        Bitmap mImageBitmap = null;

        try {
            // The kind passed is the Images constant, which has the same value as
            // MediaStore.Video.Thumbnails.MICRO_KIND.
            mImageBitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return mImageBitmap;
    }

    /**
     * Opens the file with MediaMetadataRetriever and decodes its embedded picture, if any, with
     * default options. Returns null when the file has no embedded picture or cannot be opened.
     */
    private Bitmap getEmbeddedImageFromFile(String path)
    {
        Bitmap mImageBitmap = null;
        MediaMetadataRetriever mediaData = null;

        try {
            Uri mediaPath = Uri.fromFile(new File(path));

            mediaData = new MediaMetadataRetriever();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Throws when the Context is null or the file cannot be read; both cases are caught
            // below and leave the result null.
            mediaData.setDataSource(context, mediaPath);

            byte artByte[] = mediaData.getEmbeddedPicture();
            if (artByte != null)
            {
                mImageBitmap = BitmapFactory.decodeByteArray(artByte, 0, artByte.length, options);
            }
        } catch (IllegalArgumentException e)
        {
            DebugLog.log(e);
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            // Release runs in its own try so a failure there is logged and does not discard a
            // bitmap already decoded.
            if (mediaData != null) {
                try {
                    mediaData.release();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }

        return mImageBitmap;
    }

}
