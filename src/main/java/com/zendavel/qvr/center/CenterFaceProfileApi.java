/*
 * Sends face-profile commands to the recording center. Each command is wrapped as a command path,
 * HTTP method, subject name and optional body in one JSON envelope, and every envelope is POSTed
 * to a single endpoint. The read and action methods only choose the command path and method, then
 * go through ivaCmd, which builds the envelope once and tries the direct route before the proxy
 * route when the proxy applies. Image uploads take their own path: the file is re-encoded to JPEG
 * once, and those bytes are sent on the direct leg and, if needed, on the proxy leg. Errors inside
 * the posting helpers are caught and logged and come back as null, not as exceptions.
 */
package com.zendavel.qvr.center;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qdk.qtshttp.QtsHttpResponse;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.SensitiveUrlSanitizer;
import com.zendavel.qvr.qtshttp.qvrstation.QVRStation;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Face-profile management against the recording center via {@code POST
 * /open_ai/qvr_ai_cgi/iva/cmd}, using the envelope {@code {cmd, body, method, subject_name}}.
 *
 * <p>Direct first, with the autonomy-proxy tunnel as fallback.
 */
public final class CenterFaceProfileApi {

    private static final String TAG = "CenterFaceProfileApi: ";
    /**
     * Applies to envelope posts only; uploads set their own, longer timeout.
     */
    private static final int TIMEOUT_MS = 15000;

    private static final String IVA_CMD_PATH = "/open_ai/qvr_ai_cgi/iva/cmd";

    private CenterFaceProfileApi() {}

    /**
     * Lists the profiles with a GET and an empty body; returns null when both legs fail.
     */
    public static Map<String, Object> getFaceProfileList(QCL_Server cms, CenterAutonomy au, String subjectName) {
        return ivaCmd(cms, au, "/face/profiles", subjectName, "GET", null);
    }

    public static Map<String, Object> getFaceProfile(QCL_Server cms, CenterAutonomy au,
                                                     String profileKey, String subjectName) {
        // The key is concatenated into the command path as given, with no encoding.
        return ivaCmd(cms, au, "/face/profiles/" + profileKey, subjectName, "GET", null);
    }

    /** Live-task activity info for one profile. */
    public static Map<String, Object> getFaceProfileActivities(QCL_Server cms, CenterAutonomy au,
                                                               String profileKey, String subjectName) {
        // The query string travels inside the envelope's cmd field, not on the request URL.
        return ivaCmd(cms, au, "/face/profiles/" + profileKey + "/info?task_type=live", subjectName, "GET", null);
    }

    /** Profile action with the given method and body; an empty profile id targets the collection. */
    public static Map<String, Object> doFaceProfileAction(QCL_Server cms, CenterAutonomy au,
                                                          Map<String, Object> body, String profileId,
                                                          String method, String subjectName) {
        // profileId must be non-null: an empty id gives "/face/profiles", and "42" gives
        // "/face/profiles/42".
        String cmd = "/face/profiles" + (profileId.isEmpty() ? "" : "/" + profileId);
        return ivaCmd(cms, au, cmd, subjectName, method, body);
    }

    /** Face groups — cmd /face/groups, the {@code data} list or an empty list. */
    @SuppressWarnings("unchecked")
    public static ArrayList<Map<String, Object>> getFaceProfileGroupList(QCL_Server cms, CenterAutonomy au,
                                                                         String subjectName) {
        // The empty list is what callers get when both legs fail or the reply has no list under
        // data.
        ArrayList<Map<String, Object>> groups = new ArrayList<>();
        Map<String, Object> resp = ivaCmd(cms, au, "/face/groups", subjectName, "GET", null);
        if (resp != null && resp.get("data") instanceof ArrayList) {
            // The cast is unchecked, so the elements are not verified to be maps, and the list
            // object from the reply is returned without a copy here.
            groups = (ArrayList<Map<String, Object>>) resp.get("data");
        }
        return groups;
    }

    /**
     * Upload an image to {@code IVA_CMD_PATH}: the file is decoded and re-encoded as JPEG, then sent
     * with {@code jsonContent} via {@code QVRStation.doUploadFace}. Tries direct first; on a null or
     * empty result, retries through the proxy when applicable.
     */
    public static Map<String, Object> uploadImage(QCL_Server cms, CenterAutonomy au,
                                                  String jsonContent, String filePath) {
        // Compression runs once before either leg, so a proxy retry reuses the same bytes.
        byte[] compressed = compressToJpeg(filePath);
        if (compressed == null) {
            DebugLog.log(TAG + "uploadImage: cannot decode " + filePath);
            return null;
        }
        Map<String, Object> result = doUpload(cms, au, CenterEndpointOrigin.DIRECT, jsonContent, compressed);
        // Unlike ivaCmd, an empty map also counts as a failure and triggers the proxy retry.
        if ((result == null || result.isEmpty())
                && CenterStreamUrls.isAutonomyProxyApplicable(cms)) {
            Map<String, Object> proxied = doUpload(cms, au, CenterEndpointOrigin.PROXY, jsonContent, compressed);
            if (proxied != null && !proxied.isEmpty()) return proxied;
        }
        // When the proxy leg is not applicable or also fails, the direct result is returned, which
        // may be null or empty.
        return result;
    }

    /** Build the common envelope and post; direct-first, proxy-tunnel fallback. */
    private static Map<String, Object> ivaCmd(QCL_Server cms, CenterAutonomy au, String cmd,
                                              String subjectName, String method, Map<String, Object> body) {
        // The envelope is built once and the same string is sent on both legs.
        String envelope = buildEnvelope(cmd, subjectName, method, body);
        Map<String, Object> result = post(cms, au, CenterEndpointOrigin.DIRECT, envelope);
        // Any non-null map, including an error payload from the server, counts as success and
        // stops the fallback.
        if (result != null) return result;
        if (CenterStreamUrls.isAutonomyProxyApplicable(cms)) {
            return post(cms, au, CenterEndpointOrigin.PROXY, envelope);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> post(QCL_Server cms, CenterAutonomy au,
                                            CenterEndpointOrigin origin, String envelope) {
        CenterAutonomyRoute route = CenterStreamUrls.resolveRoute(cms, au, origin);
        // No extra query is added; a null URL means the route could not supply its auth parameter,
        // so this leg is skipped.
        String url = route.cgiAuthed(IVA_CMD_PATH, null);
        if (url == null) {
            DebugLog.log(TAG + "no auth param — skipping " + origin);
            return null;
        }
        try {
            URI uri = URI.create(url);
            QtsHttpSession session = new QtsHttpSession();
            session.setHostName(uri.getHost());
            session.setTimeOutMilliseconds(TIMEOUT_MS);
            // The route's trust key is used as the session's server ID, so certificate handling
            // follows the leg in use.
            session.setServerID(route.trustKey);
            session.setIsKeepCertificate(true);
            session.setSecureConnection("https".equalsIgnoreCase(uri.getScheme()));

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json;charset=UTF-8");

            QtsHttpResponse qResp = QtsHttpConnection.doPostDataGenerateByByte(
                    session, url, envelope, headers, new QtsHttpCancelController());
            String response = (qResp != null) ? qResp.getContent() : null;
            // An empty body counts as a failure, so ivaCmd can move on to the proxy leg.
            if (response == null || response.isEmpty()) {
                DebugLog.log(TAG + "empty response via " + origin + " (code="
                        + (qResp != null ? qResp.getResponseCode() : -1) + ")");
                return null;
            }
            // The whole parsed reply is returned; no ReturnStatus object is unwrapped here.
            return CommonFunctions.jsonToMap(response);
        } catch (Exception e) {
            DebugLog.log(TAG + "iva/cmd error via " + origin + ": "
                    + SensitiveUrlSanitizer.sanitize(String.valueOf(e)));
            return null;
        }
    }

    /** {@code {"cmd": ..., "subject_name": ..., "method": ..., "body": ...}}. */
    private static String buildEnvelope(String cmd, String subjectName, String method, Map<String, Object> body) {
        try {
            JSONObject env = new JSONObject();
            env.put("cmd", cmd);
            // With org.json, putting a null value removes the key, so a null subject name leaves
            // subject_name out of the envelope.
            env.put("subject_name", subjectName);
            env.put("method", method);
            // A null body is sent as an empty object; otherwise the map's entries are copied into
            // a new JSONObject.
            env.put("body", body != null ? new JSONObject(body) : new JSONObject());
            return env.toString();
        } catch (Exception e) {
            DebugLog.log(TAG + "build envelope error " + e);
            // On a build failure an empty envelope is posted, which carries no cmd or method.
            return "{}";
        }
    }

    private static Map<String, Object> doUpload(QCL_Server cms, CenterAutonomy au,
                                                CenterEndpointOrigin origin, String jsonContent,
                                                byte[] compressedImage) {
        CenterAutonomyRoute route = CenterStreamUrls.resolveRoute(cms, au, origin);
        String url = route.cgiAuthed(IVA_CMD_PATH, null);
        if (url == null) {
            DebugLog.log(TAG + "upload: no auth param — skipping " + origin);
            return null;
        }
        try {
            URI uri = URI.create(url);
            QtsHttpSession session = new QtsHttpSession();
            session.setHostName(uri.getHost());
            // Uploads get 30000 ms, twice the envelope timeout, to allow for the image payload.
            session.setTimeOutMilliseconds(30000);  // longer timeout for uploads
            session.setServerID(route.trustKey);
            session.setIsKeepCertificate(true);
            session.setSecureConnection("https".equalsIgnoreCase(uri.getScheme()));
            // The map from doUploadFace is returned as is; uploadImage decides whether it is empty
            // enough to retry.
            return QVRStation.doUploadFace(session, url, compressedImage, jsonContent,
                    new QtsHttpCancelController());
        } catch (Exception e) {
            DebugLog.log(TAG + "upload error via " + origin + ": "
                    + SensitiveUrlSanitizer.sanitize(String.valueOf(e)));
            return null;
        }
    }

    /** Decode the file and re-encode it as JPEG at quality 100; null when it can't be decoded. */
    private static byte[] compressToJpeg(String filePath) {
        try {
            // decodeFile returns null for a missing or non-image file, which makes uploadImage
            // give up before any network call.
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            if (bitmap == null) return null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Every decodable format, PNG for example, is re-encoded as JPEG at full quality.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            return bos.toByteArray();
        } catch (Throwable t) {
            DebugLog.log(TAG + "compressToJpeg error " + t);
            return null;
        }
    }

}
