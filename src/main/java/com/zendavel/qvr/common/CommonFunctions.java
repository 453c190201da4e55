/*
 * Static helpers for the app, plus a small reader for XML strings. The constructor parses an XML
 * string once into a DOM kept in the instance fields. getTagValue, getAttribute, getXMLNodeCount
 * and getTagValueByIndex then read elements by tag name from that DOM. When parsing failed,
 * getTagValueByIndex returns null and the other readers return empty values. On the static side,
 * savePicture chains checkStorageSize, getDCIMOutputStream, EXIF writing and a media scan.
 * compareVersion decides the dialog style used by createAlertDialog; other helpers cover
 * JSON-to-Map conversion, epoch-second date formatting, locale mapping and search matching.
 */
package com.zendavel.qvr.common;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.exifinterface.media.ExifInterface;

import com.github.liuyueyi.quick.transfer.ChineseUtils;
import com.zendavel.qvr.R;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_SAFFunc;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CommonFunctions {
    /**
     * Free-space threshold in megabytes used by checkStorageSize. It is public, static and not
     * final, so any caller can change it at runtime and the change affects every later check.
     */
    public static int MINI_STORAGE_SIZE = 100;       //MB
    /**
     * The XML text handed to the constructor. It is kept after parsing but nothing here reads it
     * again.
     */
    String xmlString;
    DocumentBuilderFactory factory;
    DocumentBuilder db;
    InputSource inStream;
    /**
     * Parsed DOM shared by all instance readers. It stays null when the constructor's parse
     * throws, and every reader checks for that before use.
     */
    Document doc;


    /**
     * Takes free space from StatFs on the external storage directory as block size times available
     * blocks, converted to whole megabytes. It returns false when the result is below
     * MINI_STORAGE_SIZE or when anything throws. Example: 4096-byte blocks with 51200 available
     * gives 209715200 bytes, which is 200 MB, so the result is true.
     */
    public static final boolean checkStorageSize(){
        try {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // The product is formed in long before dividing, so large volumes do not overflow.
            // Integer division rounds down, so 99.9 MB becomes 99 and fails a threshold of 100.
            long availableSize = blockSize * availableBlocks / (1024*1024);
            if(availableSize < MINI_STORAGE_SIZE){
                Log.d("CommonFunctions", "Storage is full");
                return false;
            }
        }
        catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Parses the whole string immediately, so building an instance is the only way to load a
     * document. Any failure leaves doc null instead of reaching the caller.
     */
    public CommonFunctions(String xmlString) {
        this.xmlString = xmlString;
        try {
            factory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities
            for (String feature : new String[]{"http://xml.org/sax/features/external-general-entities",
                    "http://xml.org/sax/features/external-parameter-entities"}) {
                // Each feature is set on its own, so a parser that rejects one feature still gets
                // the other switched off.
                try {
                    factory.setFeature(feature, false);
                } catch (Exception ignored) {
                }
            }
            // With expansion off, entity references stay in the tree as reference nodes and are
            // not replaced by their text.
            factory.setExpandEntityReferences(false);
            db = factory.newDocumentBuilder();
            inStream = new InputSource();
            inStream.setCharacterStream(new StringReader(this.xmlString));
            // The input comes from a character stream, so the string's characters are used as they
            // are and an encoding declared in the prolog is not applied.
            doc = db.parse(inStream);
        } catch (Exception e)
        {
            // The exception is swallowed. Callers can only detect the failure through getDoc
            // returning null or through the readers' empty results.
            e.getMessage();
        }
    }

    /**
     * Finds the first element with this tag anywhere in the document, in document order, and
     * returns the trimmed value of its first child. It returns an empty string when there is no
     * document, no such element or no children. Example: for "<name> cam1 </name>" it returns
     * "cam1".
     */
    public final String getTagValue(String tag)
    {
        String tagValue = "";
        if(doc!=null)
        {
            NodeList nl = doc.getElementsByTagName(tag);
            Element tagElement = (Element)nl.item(0);
            if(tagElement!=null)
            {
                // Only the first child node is read. Text that comes after a nested element, or
                // text split across several child nodes, is not included.
                if(tagElement.hasChildNodes() && tagElement.getFirstChild().getNodeValue().length()!=0)
                    tagValue = tagElement.getFirstChild().getNodeValue().trim();
            }
        }
        if(tagValue==null)
            tagValue = "";
        return tagValue;
    }
    /**
     * Reads an attribute of the first element with this tag. Attribute names are matched exactly,
     * so the match is case-sensitive and includes any namespace prefix. It returns an empty string
     * when there is no document, the element is missing or the attribute is absent.
     */
    public final String getAttribute (String tag, String attibuteName)
    {
        if(doc==null)
            return "";
        NodeList nl = doc.getElementsByTagName(tag);
        Node n = nl.item(0);
        if(n==null)
            return "";
        NamedNodeMap attrs = n.getAttributes();
        String attrValue = "";
        for(int i=0;i<attrs.getLength();i++)
        {
            Node attr = attrs.item(i);
            if(attr.getNodeName().equals(attibuteName))
            {
                attrValue = attr.getNodeValue();
            }
        }
        return attrValue;
    }
    public final Document getDoc()
    {
        return doc;
    }
    /**
     * Counts every element with this tag at any depth. Nested elements of the same name each
     * count. It returns 0 when parsing failed.
     */
    public final int getXMLNodeCount(String tag)
    {
        int nodeCount = 0;
        if(doc==null)
            return nodeCount;
        NodeList nl = doc.getElementsByTagName(tag);
        if(nl!=null)
            nodeCount = nl.getLength();
        return nodeCount;
    }
    /**
     * Returns the raw, untrimmed first-child value of the element at the given index. An index
     * past the end falls back to the first match: with 3 matches, index 5 reads item 0. Unlike the
     * other readers, it returns null when no element matches or there is no document.
     */
    public final String getTagValueByIndex(String tag, int index)
    {
        String tagValue = "";
        Node tagNode;
        NodeList nl = doc!=null ? doc.getElementsByTagName(tag) : null;
        if(nl!=null)
        {
            // A negative index passes this check, and item() then returns null, so the method
            // returns null.
            if(index<nl.getLength())
                tagNode = nl.item(index);
            else
                tagNode = nl.item(0);
        }
        else
            tagNode = null;
        if(tagNode!=null)
        {
            if(tagNode.getFirstChild()!=null)
                tagValue = tagNode.getFirstChild().getNodeValue();
            else
                tagValue = "";
        }
        else
            tagValue = null;
        return tagValue;

    }

    /**
     * Returns a random UUID in its 36-character text form. If UUID generation throws, it returns a
     * fixed fallback string.
     */
    public static String genRandomString()
    {
        try {
            return UUID.randomUUID().toString();
        }
        catch(Exception e)
        {
            return "ABCD";
        }
    }

    /**
     * Builds len characters, each drawn independently from the 36 digits and lowercase letters. A
     * len of 0 or less gives an empty string. Example: len 4 could give "k3z0".
     */
    public static String genRandomString(int len)
    {
        char[] range = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();
        Random r = new Random();
        String RandomString="";
        for(int i=0;i<len;i++)
        {
            RandomString+=range[r.nextInt(range.length)];
        }
        return RandomString;
    }

    public static void killProcess(Context context)
    {
        // Clears all notifications this app posted before the process ends, so they do not remain
        // in the shade after it is gone. Nothing after killProcess runs.
        NotificationManager notificationManager=(NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static String getRefinedFileName(String fileName)
    {
        // Only trims surrounding whitespace. A null name throws here, and so does any caller that
        // passes null through.
        String strResult = fileName.trim();
        return strResult;
    }

    /**
     * Returns false when the name is blank after trimming or contains any of / | \ : ? * < > or a
     * double quote. The character checks run on the untrimmed name, so " cam " is valid.
     */
    public static boolean validateFileName(String fileName)
    {
        boolean validate = true;
        String strFileName = getRefinedFileName(fileName);
        if(strFileName.equals(""))
        {
            validate = false;
        }
        if(fileName.contains("/"))
            validate = false;
        else if(fileName.contains("|"))
            validate = false;
        else if(fileName.contains("\\"))
            validate = false;
        else if(fileName.contains(":"))
            validate = false;
        else if(fileName.contains("?"))
            validate = false;
        else if(fileName.contains("*"))
            validate = false;
        else if(fileName.contains("<"))
            validate = false;
        else if(fileName.contains(">"))
            validate = false;
        else if(fileName.contains("\""))
            validate = false;
        return validate;
    }

    /**
     * Treats a name as hidden when it starts with a dot after trimming, so " .cache" counts. Null
     * or empty input gives false.
     */
    public static boolean isHiddenFileName(String input) {
        if (input != null && !input.isEmpty()) {
            try {
                return getRefinedFileName(input).startsWith(".");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Builds the DCIM subfolder path and creates only its last level with mkdir. A nested
     * folderName whose parent is missing is therefore not created. The path is returned even when
     * mkdir fails; an empty string comes back only when an exception is thrown.
     */
    public static String getDCIMPath(String folderName) {
        try {
            String filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/" + folderName;
            File directory = new File(filepath);
            try {
                if (!directory.exists()) {
                    directory.mkdir();
                }
                return filepath;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch(Exception e) {

        }
        return "";
    }

    /**
     * Compares the folder part of filepath, which FilenameUtils returns with a trailing separator,
     * against the internal storage root followed by DCIM. Example: "<root>/DCIM/QVR/a.jpg" gives
     * "<root>/DCIM/QVR/", which matches. A file under "<root>/Pictures" does not.
     */
    public static boolean isWriteToDCIM(String filepath) {
        String rootPath = QCL_SAFFunc.getInternalStorageRoot() + "/" + Environment.DIRECTORY_DCIM;
        String currentPath = FilenameUtils.getFullPath(filepath);

        return currentPath.startsWith(rootPath);
    }

    public static String getCameraFolder(Context context) {
        // The public DCIM directory path, without a trailing slash, is returned directly whenever
        // it is non-empty. The MediaStore lookup below runs only otherwise.
        String ret = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
        if((ret!= null)&&(!ret.isEmpty())) {
            return ret;
        }
        String [] projection1 = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_MODIFIED};
        Cursor cursor = null;
        try {
            // Asks MediaStore for images whose stored path matches "dcim" (the LIKE pattern),
            // ordered by _ID, to find a folder the camera has already written to.
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection1, "_data LIKE '%dcim%'", null, MediaStore.Images.Media._ID);
            if(cursor!=null) {
                int count = cursor.getCount();
                cursor.moveToFirst();
                boolean found = false;
                // Stops at the first row whose folder contains "DCIM" in that exact case. If no
                // row matches, ret keeps the folder of the last row read. If there are no rows at
                // all, ret keeps its earlier value.
                for(int i=0; !found && i<count; i++) {
                    ret = cursor.getString(1);
                    // Keeps the folder with its trailing slash. Example:
                    // "/storage/x/DCIM/Camera/img.jpg" becomes "/storage/x/DCIM/Camera/".
                    ret = ret.substring(0, ret.lastIndexOf('/')+1);
                    found = ret.indexOf("DCIM") != -1;
                    cursor.moveToNext();
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally {
            if(cursor!=null) {
                cursor.close();
            }
        }
        DebugLog.log("getCameraFolder Current Write Path parse from Media.EXTERNAL_CONTENT_URI: "+ret);
        // When the chosen folder is not writable and storage is mounted read-write, it falls back
        // to the public DCIM directory with a trailing slash added.
        if(!QCL_StorageHelper.canWrite(ret)) {
            boolean isMediaMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            boolean isMediaReadOnly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);
            if(isMediaMounted&&(!isMediaReadOnly)){
                File sydCard_dir = Environment.getExternalStorageDirectory();
                File sydCardCamera_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                if(sydCard_dir!=null){
                    DebugLog.log("getCameraFolder getExternalStorageDirectory():  "+sydCard_dir.toString());
                }
                if(sydCardCamera_dir!=null){
                    DebugLog.log("getCameraFolder getExternalStoragePublicDirectory(DCIM):  "+sydCardCamera_dir.toString());
                    ret=sydCardCamera_dir.toString()+"/";
                }
            }
            if(QCL_StorageHelper.canWrite(ret)) {
                DebugLog.log("getCameraFolder isExternalDCIMPathWriteable = false");
            }
        }
        DebugLog.log("getCameraFolder Current Write Path: "+ret);
        return ret;
    }

    /**
     * Opens a stream for a new image or video file; the caller must write to it and close it. On
     * API 30 and later, paths under DCIM get a MediaStore insert. Example: "<root>/DCIM/QVR/a.jpg"
     * gives RELATIVE_PATH "DCIM/QVR/" and DISPLAY_NAME "a.jpg". Other paths, and all paths on
     * older releases, are written directly through QCL_File. Exceptions reach the caller.
     */
    public static OutputStream getDCIMOutputStream(Context context, String fullPath, boolean isVideo)
            throws Exception {

        QCL_File f = new QCL_File(context, fullPath);

        // SDK_INT > 29 means API 30 and later, where DCIM files are created through a MediaStore
        // insert instead of a direct file write. RELATIVE_PATH is the folder of fullPath relative
        // to the storage root, and the file name is taken from fullPath.
        if(isWriteToDCIM(fullPath) && Build.VERSION.SDK_INT > 29) {

            ContentValues values = new ContentValues();
            // The +1 skips the separator after the storage root, so the relative path starts with
            // the DCIM folder name and keeps its trailing slash.
            String relativePath = FilenameUtils.getFullPath(fullPath).substring(QCL_SAFFunc.getInternalStorageRoot().length() + 1);

            /** Get the Media Type **/
            MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
            String extension = FilenameUtils.getExtension(f.getName());
            // The MIME type comes from the file extension alone, for example "jpg" gives
            // "image/jpeg". An extension the map does not know gives null.
            String mimeType = mimeMap.getMimeTypeFromExtension(extension);


            /** Insert Values **/
            Uri uri;
            if(isVideo) {
                values.put(MediaStore.Video.Media.RELATIVE_PATH, relativePath);
                values.put(MediaStore.Video.Media.DISPLAY_NAME, f.getName());
                values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
                // The primary external volume is used, matching isWriteToDCIM, which measures
                // paths against the internal storage root.
                uri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            }
            else {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
                values.put(MediaStore.Images.Media.DISPLAY_NAME, f.getName());
                values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                uri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            }

            Uri mediaContentUri = context.getContentResolver().insert(uri, values);

            return context.getContentResolver().openOutputStream(mediaContentUri);
        }
        else {
            return f.getOutputStream(false);
        }
    }

    /**Check if there has SDCard*/
    public static boolean isSDCardPresent(){
        // Reports storage as present only when its state is MEDIA_MOUNTED. Read-only media counts
        // as absent.
        boolean isPresent = true;
        boolean isMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if(!isMounted){
            isPresent = false;
        }
        return isPresent;
    }

    /**Share the picture*/
    public static Intent sharePicture(Activity activity,Bitmap bitmapFile){
        // Writes the bitmap to a temporary PNG in the app's external cache and returns an
        // ACTION_SEND intent for it. The caller is the one who starts the intent. It returns null
        // when storage is below the threshold or any step throws. The temporary file stays in the
        // cache directory.
        try {
            if(checkStorageSize()) {

                File shareFile = File.createTempFile("snapshot",".png",activity.getExternalCacheDir());
                FileOutputStream out = new FileOutputStream(shareFile);
                // PNG is lossless, so the quality value 90 does not change the output.
                bitmapFile.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.flush();
                out.close();
                if (shareFile.exists()) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("image/*");

                    // QCL_Uri builds the URI handed to the receiving app. The read-grant flag
                    // below lets that app open it.
                    Uri uri = QCL_Uri.fromFile(shareFile, activity, intent);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.putExtra(Intent.EXTRA_TEXT, "QVR Pro Client");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    return intent;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**Save the screenshot file*/
    public static boolean savePicture(Activity activity,String filePath,String fileName,Bitmap bitmap,boolean isPNG, int quality, Map<String,String> exifInfo){
        // Saves the bitmap as PNG or JPEG under filePath/fileName. Invalid arguments, including
        // quality outside 1 to 100, or storage below the threshold return false without writing.
        // The result is what Bitmap.compress reported. Later EXIF, scan or service failures are
        // logged and do not change it.
        OutputStream fOut = null;
        boolean result = false;
        if(activity!=null && fileName!=null && fileName.length()>0 && filePath!=null && filePath.length()>0 && bitmap!=null && quality>0 && quality<=100) {
            boolean isStorageEnough = CommonFunctions.checkStorageSize();
            if (isStorageEnough) {
                try {
                    QCL_File f = new QCL_File(activity, filePath);
                    // Creates the target folder first so the direct-write path has a parent. A
                    // failure here is logged, and opening the stream still goes ahead.
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    fOut = getDCIMOutputStream(activity, filePath + "/" + fileName, false);
                    if (fOut != null) {
                        Bitmap.CompressFormat compressFormat = null;
                        if (isPNG) {
                            compressFormat = Bitmap.CompressFormat.PNG;
                        } else {
                            compressFormat = Bitmap.CompressFormat.JPEG;
                        }
                        // JPEG uses the quality value. PNG ignores it.
                        result = bitmap.compress(compressFormat, quality, fOut);
                        fOut.flush();
                        // The stream is closed before EXIF is written, because ExifInterface
                        // reopens the file by path and needs the full image bytes on disk.
                        fOut.close();
                        if (exifInfo != null) {
                            try {
                                ExifInterface exif = new ExifInterface(filePath + "/" + fileName);
                                Iterator it = exifInfo.entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry pair = (Map.Entry) it.next();
                                    try {
                                        // Each attribute is set on its own, so an unknown tag or
                                        // bad value skips only that entry.
                                        exif.setAttribute((String) pair.getKey(), (String) pair.getValue());
                                    } catch (Exception e) {

                                    }
                                }
                                exif.saveAttributes();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        File snapshotFile = new File(filePath + "/" + fileName);
                        // Asks the media scanner to index the new file so gallery apps list it.
                        // Null MIME types let the scanner work them out.
                        MediaScannerConnection.scanFile(activity.getApplication(), new String[]{snapshotFile.toString()}, null, null);
                        try {
                            // On devices that QCL_AndroidDevice.isKoibotDevice flags, the saved
                            // path is also sent to an upload service in another package. A failure
                            // to start that service is logged only.
                            if (QCL_AndroidDevice.isKoibotDevice()) {
                                Intent intent = new Intent();
                                intent.putExtra("com.zendavel.album.extra.FILE_PATH", filePath + "/" + fileName);
                                intent.setAction("com.zendavel.action.Image_Upload");
                                intent.setPackage("com.zendavel.afobot.album");
                                activity.startService(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    //json to java map object
    public static Map<String, Object> jsonToMap(String t) throws JSONException {

        // Parses the text as a JSON object and converts it recursively through toMap. Invalid
        // JSON, or text that is not an object, throws JSONException to the caller.
        JSONObject jsonObject = new JSONObject(t);
        Map<String, Object> map = new HashMap<String, Object>();

        if(jsonObject != JSONObject.NULL) {
            map = toMap(jsonObject);
        }
        return map;
    }

    //json to java map object
    public static Map<String, Object> jsonToMap(JSONObject jsonObject) throws JSONException {

        // Same conversion as the string overload but for an object that is already parsed.
        Map<String, Object> map = new HashMap<String, Object>();

        if(jsonObject != JSONObject.NULL) {
            map = toMap(jsonObject);
        }
        return map;
    }

    /**
     * Walks every key and replaces nested arrays with Lists and nested objects with Maps,
     * recursing to any depth. Other values stay as org.json returns them, such as String, Number,
     * Boolean or JSONObject.NULL. Example: {"a":[1,{"b":2}]} becomes {a=[1,{b=2}]}. Key order is
     * not kept because the result is a HashMap.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Converts each element in index order, with the same nested handling as toMap, so list
     * positions match the array.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    public static long DateTimeToGMTSeconds(Date dt){
        // A null date gives 0. Milliseconds are divided by 1000, which drops the fraction, so 1500
        // ms becomes 1.
        if (dt == null) return 0;

        return (dt.getTime()/1000);
    }

    /**
     * Any parse failure gives 0, so "0", "abc", null and " 5" (parseInt does not trim) all return
     * 0.
     */
    public static int stringToInt(String s){
        int i;
        try {
            i = Integer.parseInt(s);
        } catch (Exception e) {
            i = 0;
        }
        return i;
    }

    public static Date GMTSecondsToDateTime(long t){
        // Multiplies in long arithmetic, so t = 1 gives a Date 1000 ms after the epoch.
        return new Date(1000*t);
    }

    public static String GMTSecondsToDateTimeString(long t, TimeZone timeZone){
        return DateTimeToDateTimeString(GMTSecondsToDateTime(t), timeZone);
    }

    public static String GMTSecondsToDateTimeString(long t, String formatString, TimeZone timeZone){
        return DateTimeToDateTimeString(GMTSecondsToDateTime(t), formatString, timeZone);
    }

    public static String DateTimeToDateTimeString(Date dt, TimeZone timeZone){
        // Default pattern, for example "2024/01/05 13:07" style output, with 24-hour time and no
        // seconds.
        return DateTimeToDateTimeString(dt, "yyyy/MM/dd HH:mm", timeZone);
    }

    /**
     * A new SimpleDateFormat is built for each call, using the default locale and the given zone.
     * A null date, or a pattern that throws, gives an empty string.
     */
    public static String DateTimeToDateTimeString(Date dt, String formatString, TimeZone timeZone){
        String str = "";
        try {
            if (dt != null) {
                SimpleDateFormat format = new SimpleDateFormat(formatString);
                format.setTimeZone(timeZone);
                str = format.format(dt);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return str;
    }

    /**
     * Reads a Calendar field in the device's default time zone. It returns -1 when dt is null or
     * the field number is invalid, since both throw.
     */
    public static int getDateField(Date dt, int field) {
        int result = -1;

        try {

            Calendar  calender = Calendar.getInstance();
            calender.setTime(dt);
            result = calender.get(field);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String getApplicationVersionName(Context context) {
        // Returns the versionName of this app's installed package, or an empty string when context
        // is null or the lookup throws.
        if(context == null) {
            return "";
        }

        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
        }

        return version;
    }


    /**
     * Picks the V2 dialog style when the app version is 2.0.0 or higher. Example: "2.1" compares
     * as 1 and gets V2, while "1.9.5" compares as -1 and keeps the older style.
     */
    public static int getAlertDialogStyle(Context context) {
        int style = R.style.QVRProAlertDialogStyle;
        try {
            int compare = compareVersion(getApplicationVersionName(context), "2.0.0");
            if (compare >= 0) {
                style = R.style.QVRProAlertDialogStyleV2;
            }
        } catch (Exception e) {
        }

        return style;
    }

    public static AlertDialog.Builder createAlertDialog(Context context) {
        int style = getAlertDialogStyle(context);
        return new AlertDialog.Builder(context, style);
    }

    public static AlertDialog.Builder createAlertDialogV2(Context context) {
        return createAlertDialogV2(context, false);
    }

    /**
     * The full-screen case returns the project's FullScreenDialog builder. Otherwise it returns a
     * standard builder with the V2 style.
     */
    public static AlertDialog.Builder createAlertDialogV2(Context context, boolean isFullScreen) {
        if (isFullScreen) {
            return new FullScreenDialog(context);
        } else {
            return new AlertDialog.Builder(context, R.style.QVRProAlertDialogStyleV2);
        }

    }

    public static String serverDisplayName(Context context, QCL_Server server) {
        // Prefers the server's name, then its host. The app name is used when both are empty or
        // server is null, and an empty string when context is also null.
        if(server!=null){
            if(!TextUtils.isEmpty(server.getName())){
                return server.getName();
            }else if(!TextUtils.isEmpty(server.getHost())){
                return server.getHost();
            }
        }
        if(context == null) {
            return "";
        }else {
            return context.getString(R.string.app_name);
        }
    }

    /**
     * @param context must instance of activity
     */
    public static AlertDialog showSortDialog(Context context, int titleId, List<String> list, int curSort, DialogInterface.OnClickListener listener ){
        // Shows a cancellable single-choice list with the given rows and returns the dialog
        // already shown. curSort is the index checked at first. The listener receives the clicked
        // index, and single-choice clicks do not dismiss the dialog by themselves.
        AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(context);
        builder.setCancelable(true);
        builder.setTitle(titleId);
        ListAdapter adapter = new ArrayAdapter(context, R.layout.layout_single_choose_item, R.id.textView1, list);
        builder.setSingleChoiceItems(adapter, curSort, listener);
        AlertDialog dialog = builder.show();
        return dialog;
    }

    /**
     * To replace the host with connect via cloudlink when the remoteServer is via cloudlink connection
     */
    public static String toCloudLinkDisplayAddress(Context context, String url) {

        // A null url gives an empty string. A loopback address is shown as the localized "connect
        // via cloudlink" label. Any other url, or any url when context is null, is returned
        // unchanged.
        if(url == null){
            return  "";
        }

        if(context != null) {

            if(isCloudLinkLoopback(url)) {
                return context.getString(R.string.str_connect_via_cloudlink);
            }
        }

        return url;
    }

    public static boolean isCloudLinkLoopback(String url) {

        if(url == null){
            return  false;
        }

        String trimHost = url.trim();

        if(trimHost.equals("127.0.0.1") || trimHost.startsWith("127.0.0.1:")) {

            return true;
        } else {
            return false;
        }
    }

    public static String securityQuestionLanguageMapping(){
		// Maps the default locale's language code to a three-letter code. Chinese is split by
		// country: TW gives TCH and all other countries give SCH. Languages not listed fall back
		// to ENG.
		String country = "";
		String lang;
        try {
		    lang = Locale.getDefault().getLanguage();
            DebugLog.log("language = " + lang);
            country = Locale.getDefault().getCountry();
            DebugLog.log("country is " + country);
        }catch (Exception e){
            DebugLog.log("e = " + e);
            // If reading the locale throws, lang becomes "ENG". That matches none of the branches,
            // so the final else returns ENG.
            lang = "ENG";
        }

		// The zh check is case-sensitive, while every other language code is compared ignoring
		// case.
		if(lang.equals("zh")){
			if(country.equalsIgnoreCase("TW")) {
				return "TCH";
			} else {
				return "SCH";
			}
		}else if(lang.equalsIgnoreCase("ja")){
			return "JPN";
		}else if(lang.equalsIgnoreCase("ro")){
			return "ROM";
		}else if(lang.equalsIgnoreCase("el")){
			return "GRK";
		}else if(lang.equalsIgnoreCase("de")){
			return "GER";
		}else if(lang.equalsIgnoreCase("es")){
			return "SPA";
		}else if(lang.equalsIgnoreCase("pl")){
			return "POL";
		}else if(lang.equalsIgnoreCase("nl")){
			return "DUT";
		}else if(lang.equalsIgnoreCase("cs")){
			return "CZE";
		}else if(lang.equalsIgnoreCase("it")){
			return "ITA";
		}else if(lang.equalsIgnoreCase("pt")){
			return "POR";
		}else if(lang.equalsIgnoreCase("hu")){
			return "HUN";
		}else if(lang.equalsIgnoreCase("fi")){
			return "FIN";
		}else if(lang.equalsIgnoreCase("fr")){
			return "FRE";
		}else if(lang.equalsIgnoreCase("ko")){
			return "KOR";
		}else if(lang.equalsIgnoreCase("th")){
			return "THA";
		}else if(lang.equalsIgnoreCase("ru")){
			return "RUS";
		}else if(lang.equalsIgnoreCase("da")){
			return "DAN";
		}else if(lang.equalsIgnoreCase("nb")){
			return "NOR";
		}else if(lang.equalsIgnoreCase("tr")){
			return "TUR";
		}else if(lang.equalsIgnoreCase("sv")){
			return "SWE";
		}else if(lang.equalsIgnoreCase("es")){
			return "ESM";
		}else if(lang.equalsIgnoreCase("en")){
			return "ENG";
		}else {
			return "ENG";
		}
	}

    public static String replaceBlank(String text){
        // Replaces every '+' with "%20", for example "a+b+c" becomes "a%20b%20c". A null text
        // throws.
        String ret = text;
        if(ret.contains("+")){
            ret = ret.replace("+", "%20");
        }
        return ret;
    }

    public static float convertDpToPixel(float dp, Context context){
        // Scales by the screen density factor, so 16 dp at density 2.0 is 32 px. convertPixelToDp
        // divides by the same factor.
        return dp * getDensity(context);
    }

    public static float convertPixelToDp(float px, Context context){
        return px / getDensity(context);
    }

    public static float getDensity(Context context){
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.density;
    }

    /**
     * Compares dot-separated numeric parts from left to right, treating missing parts as 0. "1.2"
     * equals "1.2.0", and "1.10" is greater than "1.9". A null verB gives 1. A null verA, or a
     * non-numeric part reached before any difference, throws inside the try and gives 0.
     */
    public static int compareVersion(String verA, String verB) {
        // -1, 0, 1, comparison
        int ret = 0;
        if(verB == null) {
            return 1;
        }

        try {
            String[] strVerA = verA.split("\\.");
            String[] strVerB = verB.split("\\.");

            int loop = Math.max(strVerA.length, strVerB.length);

            for(int i = 0; i < loop; i++) {
                int two = 0;
                if(i < strVerA.length) {
                    two = Integer.parseInt(strVerA[i]);
                }

                int three = 0;
                if(i < strVerB.length) {
                    three = Integer.parseInt(strVerB[i]);
                }

                if(two < three) {
                    return -1;
                } else if(two > three) {
                    return 1;
                } else{
                    continue;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static String shortcutId(String prefix, String id) {
        // Example: prefix "server" with id "42" gives "server/42".
        return prefix + "/" + id;
    }

    public static void installShortCut(Context context, String id, String label, @DrawableRes int iconRes, Intent intent) {

        try {
            // Pinning is requested only when the launcher supports it. Otherwise, or when any step
            // throws, nothing happens and no error reaches the caller.
            if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {

                IconCompat icon = IconCompat.createWithResource(context, iconRes);
                ShortcutInfoCompat pinShortcutInfo = new ShortcutInfoCompat.Builder(context, id).setShortLabel(label).setIntent(intent).setIcon(icon).build();
                Intent pinnedShortcutCallbackIntent = ShortcutManagerCompat.createShortcutResultIntent(context, pinShortcutInfo);
                // The broadcast carries the shortcut result intent and is sent when the user
                // confirms the pin. Request code 0 is used for every shortcut.
                PendingIntent successCallback = PendingIntent.getBroadcast(context, /* request code */ 0, pinnedShortcutCallbackIntent, /* flags */ PendingIntent.FLAG_IMMUTABLE);
                ShortcutManagerCompat.requestPinShortcut(context, pinShortcutInfo, successCallback.getIntentSender());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static Bitmap openLocalImageFile(String uri) {

        Bitmap bitmap = null;

        if(uri != null) {

            if(uri.startsWith("file://")) {

                try {

                    File pictureFile = new File( uri.replace("file://", ""));

                    if(pictureFile != null && pictureFile.exists()) {
                        bitmap = BitmapFactory.decodeFile(pictureFile.getAbsolutePath());
                    }

                } catch ( Exception e ) {

                    e.printStackTrace();
                }
            }

        }

        return bitmap;
    }

    public static boolean isDestroy(Activity activity){
        // Treats a null activity the same as one that is finishing or already destroyed, so
        // callers can skip UI work in all three cases.
        if(activity == null){
            return true;
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            return true;
        }else {
            return false;
        }
    }

    /** Case-insensitive comparison of names; null counts as an empty name. */
    public static int compareNamesIgnoreCase(String a, String b) {
        String sa = a == null ? "" : a;
        String sb = b == null ? "" : b;
        // Locale.ROOT keeps the order the same on every device language. Example: "apple" sorts
        // before "Banana", giving a negative result.
        return sa.toLowerCase(Locale.ROOT).compareTo(sb.toLowerCase(Locale.ROOT));
    }

    /**
     * Folds a name for client-side search: lower-cases it, maps the dotless i ({@code U+0131})
     * to ASCII {@code i} and drops every combining dot above ({@code U+0307}).
     */
    public static String foldForSearch(String input) {
        // The two replacements make Turkish i forms match plain i. "İ" lower-cases under
        // Locale.ROOT to "i" plus a combining dot, which is then dropped. "ı" becomes "i" and "I"
        // becomes "i", so "İstanbul", "ıstanbul" and "Istanbul" all fold to "istanbul".
        if (input == null) {
            return "";
        }
        String s = input.toLowerCase(Locale.ROOT);
        s = s.replace('\u0131', 'i');          // ı
        s = s.replace("\u0307", "");           // combining dot above
        return s;
    }

    /**
     * Whether {@code haystack} contains {@code needle}. Under a Chinese locale the needle is also
     * tried in its Traditional and Simplified forms.
     */
    public static boolean containString(String needle, String haystack) {
        // Null on either side gives false. The match is case-sensitive.
        if (needle == null || haystack == null) {
            return false;
        }
        // The default locale's display language is compared with the display languages of
        // Traditional and Simplified Chinese. Any Chinese locale takes the conversion path, and
        // every other locale uses a plain contains.
        if (!Locale.getDefault().getDisplayLanguage().equals((Locale.TRADITIONAL_CHINESE).getDisplayLanguage()) && !Locale.getDefault().getDisplayLanguage().equals((Locale.SIMPLIFIED_CHINESE).getDisplayLanguage())) {
            return haystack.contains(needle);
        }
        if (haystack.contains(needle)){
             return true;
        }else{// needle may be written in the other script, try both conversions
            // Only the needle is converted between scripts, and the haystack is searched as it is.
            // A haystack mixing both scripts matches only if one converted form of the needle
            // appears in it.
            return haystack.contains(ChineseUtils.s2t(needle)) || haystack.contains(ChineseUtils.t2s(needle));
        }

    }
}
