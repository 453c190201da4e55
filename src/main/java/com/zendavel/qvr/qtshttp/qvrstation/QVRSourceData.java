/*
 * Holds one server's state in memory: channel, e-map and view lists, the server info tree, and
 * license, IVA, account, access-right, rule and smart-search data, all filled through setters and
 * read by typed query methods. Most queries walk untyped nested maps, such as mMapServerInfo →
 * qvrpro_server → services → name → functions. They check each level with instanceof and fall back
 * to a fixed default when a level is missing or mistyped, printing exceptions rather than
 * throwing. setServerInfo replaces server info wholesale after checking for a version, while
 * mergeServerInfoSlice overlays part of it. Channel access is synchronized on mChannelList, and
 * toJsonString and formJsonString round-trip the object through Gson, which skips the transient
 * session and account-origin flag.
 */
package com.zendavel.qvr.qtshttp.qvrstation;

import com.google.gson.Gson;
import com.zendavel.qdk.util.HelpUtil;
import com.zendavel.qvr.QVRApplication;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.map.EmapInfo;
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

/**
 * QVR memory data storage <br>
 */
public class QVRSourceData {
    /**
     * One shared Gson instance serves both toJsonString and formJsonString; Gson instances are
     * thread-safe, so sharing it needs no lock.
     */
    private static final Gson GSON = new Gson();
    /**
     * Channels keyed by GUID. Every channel method locks on this map object, and no shown code
     * reassigns the field, so the lock is the same object for an instance's lifetime.
     */
    protected Map<String, QVRChannelEntry>  mChannelList    = new HashMap<String, QVRChannelEntry>();
    /**
     * E-maps keyed by the key the caller supplies to setEmapList, or by EmapInfo GUID in
     * updateEmap; reads and writes here take no lock.
     */
    protected Map<String, EmapInfo>         mEmapList       = new HashMap<String, EmapInfo>();

    /**
     * Matrix views keyed as the caller supplies; setViewList updates it with the same rules as the
     * e-map list.
     */
    protected Map<String, QMatrixViewInfo>  mViewList       = new HashMap<String, QMatrixViewInfo>();
    /**
     * Raw account map from setAccountInfo; isDomainUser reads is_domain_user and
     * isAdministratorAccount reads the group list.
     */
    protected Map<String, Object>           mAccountInfo    = new HashMap<String, Object>();
    /**
     * Set true only by setAccountInfo. Being transient, Gson neither writes nor reads it, so an
     * instance restored by formJsonString reports false and isAdministratorAccount returns null
     * until setAccountInfo runs again.
     */
    private transient boolean mAccountInfoFromServer = false;

    /**
     * Display string used until setTimeZone runs; hasTimeZone tells callers whether a value came
     * from setTimeZone.
     */
    protected String                        mTimeZoneString         = "(GMT+08:00) Taipei";
    /**
     * Flips to true on the first setTimeZone call and is never set back in this class.
     */
    protected boolean                       mTimeZoneReceived       = false;
    /**
     * Server info tree, read through the qvrpro_server branch (version, internal_name,
     * guard_status, services, ui_capability, client_capability), the qts branch and a top-level
     * qvr_pro_version. setServerInfo and mergeServerInfoSlice replace the field rather than
     * editing the map it held.
     */
    protected Map<String, Object>           mMapServerInfo          = new HashMap<String, Object>();
    /**
     * Access-right map whose management_right sub-map isManagementRight reads; a right missing
     * from it counts as granted.
     */
    protected Map<String, Object>           mAccessRightPrototype   = new HashMap<String, Object>();

    /**
     * Transient, so Gson skips it; after formJsonString it stays null until setSession, and
     * hasSession reports false.
     */
    protected transient QCL_Session                 mSession                = null;

    /**
     * This is a string comparison: '2' sorts after '1', so the expression evaluates to false and
     * gold starts inactive until setLicenseInfo supplies is_gold_actived.
     */
    protected boolean                       mGoldActived            = ("2.9.0".compareToIgnoreCase("1.") < 0);
    /**
     * Filled from is_playback_actived; isPlaybackActived ORs it with mGoldActived.
     */
    protected boolean                       mPlaybackActived        = false;
    /**
     * Filled from trial_type; stays empty until the license map carries a String for it.
     */
    protected String                        mTrialType              = "";
    /**
     * Filled from actived_channel; only an Integer value replaces it.
     */
    protected int                           mActivedChannel         = 0;
    /**
     * Full license map; the remaining-days, emergency, grace, API-status and license-name getters
     * read it directly, each with its own default.
     */
    protected Map<String, Object>           mLicenseInfo            = new HashMap<String, Object>();
    /**
     * IVA map; isSmartSearchAvailable needs registered, license and cayin_enabled all present as
     * Boolean.
     */
    protected Map<String, Object>           mIVAInfo                = new HashMap<String, Object>();


    /**
     * Rule list read by get3rdPartyRuleActionChannelGUID; setRuleOperationList swaps the whole
     * list reference inside a lock on the current list.
     */
    protected ArrayList<Map<String, Object>> mRuleOperationList = new ArrayList<Map<String, Object>>();

    /**
     * Entry map read by isQNE, getAPIRoot and the server model, OS and firmware getters;
     * hasQVREntry is false while it is null or empty.
     */
    protected Map<String, Object>           mQVREntry               = new HashMap<String, Object>();

    /**
     * Identity used by isSameServer and getSingleServersID; only a constructor sets it.
     */
    private String                          mUniqueID               = "";

    /**
     * Smart-search result; setSmartSearchResult sorts its items list in place and
     * updateSmartSearchItem edits entries in place.
     */
    protected Map<String, Object>           mSmartSearchResult      = new HashMap<String, Object>();

    /**
     * Stores the ID as given; with a null ID, isSameServer's compareTo throws, which is caught and
     * yields false.
     */
    public QVRSourceData(String uniqueID) {
        mUniqueID = uniqueID;
    }

    /**
     * Delegates with server.getUniqueID(), so server must be non-null.
     */
    public QVRSourceData(QCL_Server server) {
        this(server.getUniqueID());
    }

    /**
     * Overlays serverInfo onto the qvrpro_server branch and installs a fresh top-level map,
     * leaving the previous map object untouched. The merge is one level deep: with qvrpro_server
     * {version:"2.1", services:{a}} and a slice {services:{b}}, the result keeps version and holds
     * services {b}, not {a, b}. Unlike setServerInfo, no version is required. serverInfo must be
     * non-null, since HashMap.putAll throws on null and nothing here catches it.
     */
    @SuppressWarnings("unchecked")
    public void mergeServerInfoSlice(Map<String, Object> serverInfo) {
        Map<String, Object> newDatas = new HashMap<String, Object>();

        Object qvrpro_server = null;
        if(mMapServerInfo != null) {
            qvrpro_server = mMapServerInfo.get("qvrpro_server");
        }
        // A missing or non-map branch starts the merged branch empty, so the result holds the
        // slice alone.
        if(qvrpro_server instanceof Map<?, ?>) {
            newDatas.putAll((Map<? extends String, ? extends Object>)qvrpro_server);
        }
        // Slice keys are applied second so they override same-named keys from the old branch.
        newDatas.putAll(serverInfo);
        Map<String, Object> newServerInfo = new HashMap<String, Object>();
        if(mMapServerInfo != null) {
            newServerInfo.putAll(mMapServerInfo);
        }
        // Other top-level branches were copied by reference above; only qvrpro_server is rebuilt.
        newServerInfo.put("qvrpro_server", newDatas);

        mMapServerInfo = newServerInfo;
    }

    public QCL_Session getSession() {
        return mSession;
    }

    public void setSession(QCL_Session value) {
        mSession = value;
    }

    public boolean hasSession() {
        return mSession == null ? false : true;
    }

    /**
     * Returns min_remaining_days only when the stored value is an Integer; a missing key or
     * another numeric type such as Long or Double gives 0, the same as a real zero.
     */
    public int getMinRemainingDays() {
        try {
            if(mLicenseInfo.containsKey("min_remaining_days")) {
                if(mLicenseInfo.get("min_remaining_days") instanceof Integer) {
                    return ((Integer) mLicenseInfo.get("min_remaining_days")).intValue();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Same lookup for min_alert_day, giving 0 for missing or non-Integer values.
     */
    public int getAlertRemainingDays() {
        try {
            if(mLicenseInfo.containsKey("min_alert_day")) {
                if(mLicenseInfo.get("min_alert_day") instanceof Integer) {
                    return ((Integer) mLicenseInfo.get("min_alert_day")).intValue();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * This and the expiry and grace checks below each read one Boolean key and answer false when
     * it is missing or not a Boolean.
     */
    public boolean isEmergencyMode() {
        try {
            if(mLicenseInfo.containsKey("is_emergency_mode")) {
                if(mLicenseInfo.get("is_emergency_mode") instanceof Boolean) {
                    return ((Boolean) mLicenseInfo.get("is_emergency_mode")).booleanValue();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isEmergencyExpired() {
        try {
            if(mLicenseInfo.containsKey("is_emergency_expired")) {
                if(mLicenseInfo.get("is_emergency_expired") instanceof Boolean) {
                    return ((Boolean) mLicenseInfo.get("is_emergency_expired")).booleanValue();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isInGraceMode() {
        try {
            if(mLicenseInfo.containsKey("is_in_grace_mode")) {
                if(mLicenseInfo.get("is_in_grace_mode") instanceof Boolean) {
                    return ((Boolean) mLicenseInfo.get("is_in_grace_mode")).booleanValue();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Defaults to true: only a String api_check_status that differs from "success", ignoring case,
     * makes this false, so a missing or non-String value reads as a passed check.
     */
    public boolean ApiCheckStatus() {
        try {
            if(mLicenseInfo.containsKey("api_check_status")) {
                if(mLicenseInfo.get("api_check_status") instanceof String) {
                    return ((String) mLicenseInfo.get("api_check_status")).compareToIgnoreCase("success") == 0;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns license_name, or an empty string when it is missing or not a String.
     */
    public String getLicenseName() {
        try {
            if(mLicenseInfo.containsKey("license_name")) {
                if(mLicenseInfo.get("license_name") instanceof String) {
                    return ((String) mLicenseInfo.get("license_name"));
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * A server version that compareVersion ranks below "1.0.0" reports gold active regardless of
     * the license; otherwise the license flag decides. getServerVersion falls back to "1.0.0" when
     * the info tree has no usable version.
     */
    public boolean isGoldActived() {
        if(CommonFunctions.compareVersion(getServerVersion(), "1.0.0") < 0) {
            return true;
        }
        return mGoldActived;
    }

    /**
     * Uses the raw mGoldActived field, so the old-version override in isGoldActived does not grant
     * playback here.
     */
    public boolean isPlaybackActived() {
        return mGoldActived || mPlaybackActived;
    }

    public String getTrialType() {
        return mTrialType;
    }

    /**
     * Resolves the stored string with TimeZone.getTimeZone; only a thrown exception, such as the
     * one a null string causes, falls back to the device default.
     */
    public TimeZone getTimeZone() {
        try {
            return TimeZone.getTimeZone(mTimeZoneString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return TimeZone.getDefault();
    }

    public boolean hasTimeZone() {
        return mTimeZoneReceived;
    }

    /**
     * Marks the zone as received even when value is null.
     */
    public void setTimeZone(String value) {
        mTimeZoneReceived = true;
        mTimeZoneString = value;
    }

    /**
     * Accepts value only if qvrpro_server is a map with a String version, or, when qvrpro_server
     * is absent or not a map, if qvr_pro_version is a String. A qvrpro_server map lacking version
     * is rejected even when qvr_pro_version is present, because the else branch is then not
     * reached. Any rejected map, or null, leaves the previous info in place. The accepted map is
     * stored by reference, so later changes by the caller show through.
     */
    public void setServerInfo(Map<String, Object> value) {
        try {
            if(value != null) {
                Object _qvrpro_server = value.get("qvrpro_server");
                if(value.containsKey("qvrpro_server") && _qvrpro_server instanceof Map<?, ?>) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> qvrpro_server = (Map<String, Object>) _qvrpro_server;
                    if(qvrpro_server.containsKey("version")) {
                        if(qvrpro_server.get("version") instanceof String) {
                            mMapServerInfo = value;
                            return;
                        }
                    }
                } else if(value.containsKey("qvr_pro_version")) {
                    if(value.get("qvr_pro_version") instanceof String) {
                        mMapServerInfo = value;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the four typed fields first, then stores the map whole. A key that is missing or of
     * the wrong type leaves that field at its previous value rather than resetting it. value must
     * be non-null, because the first containsKey runs outside any try.
     */
    public void setLicenseInfo(Map<String, Object> value) {
        if(value.containsKey("is_gold_actived")) {
            if(value.get("is_gold_actived") instanceof Boolean) {
                mGoldActived = ((Boolean) value.get("is_gold_actived")).booleanValue();
            }
        }
        if(value.containsKey("actived_channel")) {
            if(value.get("actived_channel") instanceof Integer) {
                mActivedChannel = ((Integer) value.get("actived_channel")).intValue();
            }
        }
        if(value.containsKey("is_playback_actived")) {
            if(value.get("is_playback_actived") instanceof Boolean) {
                mPlaybackActived = ((Boolean) value.get("is_playback_actived")).booleanValue();
            }
        }
        if(value.containsKey("trial_type")) {
            if(value.get("trial_type") instanceof String) {
                mTrialType = (String) value.get("trial_type");
            }
        }
        mLicenseInfo = value;
    }

    /**
     * Stored by reference; with null, isSmartSearchAvailable reports false.
     */
    public void setIVAInfo(Map<String, Object> value) {
        mIVAInfo = value;
    }

    public String getSingleServersID() {
        return mUniqueID;
    }

    /**
     * Exact, case-sensitive match against the constructor's ID; a null argument gives false.
     */
    public boolean isSameServer(String uniqueID) {
        if(uniqueID != null) {
            try {
                return (uniqueID.compareTo(mUniqueID) == 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Prefers qvrpro_server.version, then top-level qvr_pro_version, then "1.0.0". For example,
     * {qvrpro_server:{}, qvr_pro_version:"2.0"} yields "2.0", because a branch without version
     * falls through to the second lookup.
     */
    @SuppressWarnings("unchecked")
    public String getServerVersion() {
        try {
            if(mMapServerInfo != null) {
                if(mMapServerInfo.containsKey("qvrpro_server")) {
                    Object qvrpro_server = mMapServerInfo.get("qvrpro_server");
                    if(qvrpro_server instanceof Map<?, ?>) {
                        Map<String, Object> qvrpro_server_map = (Map<String, Object>)qvrpro_server;
                        if(qvrpro_server_map.containsKey("version")) {
                            Object ver = qvrpro_server_map.get("version");
                            if(ver instanceof String) {
                                return (String) ver;
                            }
                        }
                    }
                }

                if(mMapServerInfo.containsKey("qvr_pro_version")) {
                    Object version = mMapServerInfo.get("qvr_pro_version");
                    if(version instanceof String) {
                        return (String) version;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "1.0.0";
    }

    /**
     * Reads qts.server_name and returns "" when absent. mergeServerInfoSlice keeps the "qts"
     * branch.
     */
    @SuppressWarnings("unchecked")
    public String getServerName() {
        try {
            if(mMapServerInfo != null) {
                if(mMapServerInfo.containsKey("qts")) {
                    Object qts = mMapServerInfo.get("qts");
                    if(qts instanceof Map<?, ?>) {
                        Map<String, Object> qts_map = (Map<String, Object>)qts;
                        if(qts_map.containsKey("server_name")) {
                            Object ver = qts_map.get("server_name");
                            if(ver instanceof String) {
                                return (String) ver;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads a Boolean is_domain_user from the account map; a null map, a missing key or a wrong
     * type gives false.
     */
    public boolean isDomainUser() {
        try {
            if(mAccountInfo == null) return false;
            if(mAccountInfo.containsKey("is_domain_user")) {
                Object value = mAccountInfo.get("is_domain_user");
                if(value instanceof Boolean) {
                    return ((Boolean) value).booleanValue();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when qvrpro_server.internal_name equals "QVRGuard", ignoring case; any missing level
     * gives false.
     */
    public boolean isGuard() {
        try {
            if(mMapServerInfo != null) {
                if(mMapServerInfo.containsKey("qvrpro_server")) {
                    Object qvrpro_server = mMapServerInfo.get("qvrpro_server");
                    if(qvrpro_server instanceof Map<?, ?>) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> qvrpro_server_map = (Map<String, Object>)qvrpro_server;
                        if(qvrpro_server_map.containsKey("internal_name")) {
                            Object value = qvrpro_server_map.get("internal_name");
                            if(value instanceof String) {
                                return ((String) value).compareToIgnoreCase("QVRGuard") == 0;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same walk for guard_status, matching "TAKEOVER" ignoring case; it does not check isGuard
     * first.
     */
    public boolean isGuardInTakeOverMode() {
        try {
            if(mMapServerInfo != null) {
                if(mMapServerInfo.containsKey("qvrpro_server")) {
                    Object qvrpro_server = mMapServerInfo.get("qvrpro_server");
                    if(qvrpro_server instanceof Map<?, ?>) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> qvrpro_server_map = (Map<String, Object>)qvrpro_server;
                        if(qvrpro_server_map.containsKey("guard_status")) {
                            Object value = qvrpro_server_map.get("guard_status");
                            if(value instanceof String) {
                                return ((String) value).compareToIgnoreCase("TAKEOVER") == 0;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Scans the metadata service's function list for an entry named FaceRecognition. Unlike
     * isSupportService, it does not look at the entry's status.
     */
    public boolean isSupportFaceRecognition() {
        try {
            ArrayList<Map<String, Object>> functions = getServiceFunctions("metadata");
            if(functions != null) {
                for(Map<String, Object> item : functions) {
                    Object value = item.get("name");
                    if(value instanceof String) {
                        if(((String) value).equals("FaceRecognition")) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the path of the first websocket entry in the nats function list whose status is not
     * "disable" or "uninstall" (ignoring case) and whose path is a non-empty String. A missing or
     * non-String status counts as usable. An unusable entry is passed over and later ones are
     * still tried; null means none qualified.
     */
    public String getNatsWebsocketPath() {
        try {
            ArrayList<Map<String, Object>> functions = getServiceFunctions("nats");
            if (functions == null)
                return null;

            for (Map<String, Object> item : functions) {
                Object name = item.get("name");
                if (name instanceof String && "websocket".equals(name)) {
                    Object status = item.get("status");
                    if (status instanceof String && ("disable".equalsIgnoreCase((String) status) || "uninstall".equalsIgnoreCase((String) status))) {
                        // SKIP
                    } else {
                        Object path = item.get("path");
                        if (path instanceof String && !((String) path).isEmpty()) {
                            return (String) path;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Walks qvrpro_server → services → serviceName → functions and returns that list, or null at
     * the first level that is missing or mistyped. Only an ArrayList passes the last check, so
     * another List type reads as absent. The element cast is unchecked, so callers test each field
     * with instanceof.
     */
    private ArrayList<Map<String, Object>> getServiceFunctions(String serviceName) {
        if(mMapServerInfo == null) return null;
        Object value = mMapServerInfo.get("qvrpro_server");
        if(!(value instanceof Map<?, ?>)) return null;
        value = ((Map<?, ?>)value).get("services");
        if(!(value instanceof Map<?, ?>)) return null;
        value = ((Map<?, ?>)value).get(serviceName);
        if(!(value instanceof Map<?, ?>)) return null;
        value = ((Map<?, ?>)value).get("functions");
        if(!(value instanceof ArrayList<?>)) return null;
        return (ArrayList<Map<String, Object>>)value;
    }

    /**
     * Needs both the app version check against "2.6.0" and the log management right. Because
     * isManagementRight defaults to true, the version check alone decides when no access-right
     * data is loaded.
     */
    public boolean isSupportFaceProfile() {
        return HelpUtil.compareAPPversion("2.6.0", QVRApplication.getVersion()) >= 0
                && isManagementRight("log");
    }

    /**
     * Defaults to true: every missing or mistyped level returns true. The catch also returns true
     * when UI_ENABLED_CAMHTTP is null or not a Boolean, because the (boolean) cast then throws.
     * Only an explicit false turns the option off. The path read is qvrpro_server → ui_capability
     * → SHRLINK → UI_ENABLED_CAMHTTP.
     */
    public boolean isSupportShareLinkViaHTTP() {
        boolean error = true;
        try {
            if(mMapServerInfo == null) return error;
            if(!mMapServerInfo.containsKey("qvrpro_server")) return error;
            Object qvrpro_server = mMapServerInfo.get("qvrpro_server");
            if(!(qvrpro_server instanceof Map<?, ?>)) return error;
            Map<?, ?> server = (Map<?, ?>)qvrpro_server;
            if(!server.containsKey("ui_capability")) return error;
            Object ui_capability = server.get("ui_capability");
            if(!(ui_capability instanceof Map<?, ?>)) return error;
            Map<?, ?> map_ui_capability = (Map<?, ?>) ui_capability;
            if(!map_ui_capability.containsKey("SHRLINK")) return error;
            Object shrlink = map_ui_capability.get("SHRLINK");
            if(!(shrlink instanceof Map<?, ?>)) return error;
            Map<?, ?> map_shrlink = (Map<?, ?>) shrlink;
            if(!map_shrlink.containsKey("UI_ENABLED_CAMHTTP")) return error;
            return (boolean) map_shrlink.get("UI_ENABLED_CAMHTTP");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Same walk and true default as the HTTP check, reading UI_ENABLED_CAMRTSP instead.
     */
    public boolean isSupporShareLinkViaRTSP() {
        boolean error = true;
        try {
            if(mMapServerInfo == null) return error;
            if(!mMapServerInfo.containsKey("qvrpro_server")) return error;
            Object qvrpro_server = mMapServerInfo.get("qvrpro_server");
            if(!(qvrpro_server instanceof Map<?, ?>)) return error;
            Map<?, ?> server = (Map<?, ?>)qvrpro_server;
            if(!server.containsKey("ui_capability")) return error;
            Object ui_capability = server.get("ui_capability");
            if(!(ui_capability instanceof Map<?, ?>)) return error;
            Map<?, ?> map_ui_capability = (Map<?, ?>) ui_capability;
            if(!map_ui_capability.containsKey("SHRLINK")) return error;
            Object shrlink = map_ui_capability.get("SHRLINK");
            if(!(shrlink instanceof Map<?, ?>)) return error;
            Map<?, ?> map_shrlink = (Map<?, ?>) shrlink;
            if(!map_shrlink.containsKey("UI_ENABLED_CAMRTSP")) return error;
            return (boolean) map_shrlink.get("UI_ENABLED_CAMRTSP");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Reads the REMOTEWRITELOG client capability, which defaults to false.
     */
    public boolean isSupportUserActionLog() {
        return isEnableClientCapability("REMOTEWRITELOG");
    }

    /**
     * Needs the SmartSearch function of ai_search to list motion_search_by_roi; this path does not
     * check status.
     */
    public boolean isSupportSmartSearch() {
        return isSupportService("ai_search", "SmartSearch", "motion_search_by_roi");
    }

    /**
     * Needs the enabled SmartSearch function plus all three IVA flags set to true. If any of
     * registered, license or cayin_enabled is absent or not a Boolean, none of them is read and
     * the result is false.
     */
    public boolean isSmartSearchAvailable() {
        boolean ret = false;
        boolean isSupportSmartSearch = isSupportService("ai_search", "SmartSearch");
        boolean registered = false;
        boolean license = false;
        boolean cayin_enabled = false;

        try {
            if(mIVAInfo != null) {
                if(mIVAInfo.containsKey("registered")
                        && mIVAInfo.get("registered") instanceof Boolean
                        && mIVAInfo.containsKey("license")
                        && mIVAInfo.get("license") instanceof Boolean
                        && mIVAInfo.containsKey("cayin_enabled")
                        && mIVAInfo.get("cayin_enabled") instanceof Boolean) {
                    registered = ((Boolean)mIVAInfo.get("registered")).booleanValue();
                    license = ((Boolean)mIVAInfo.get("license")).booleanValue();
                    cayin_enabled = ((Boolean)mIVAInfo.get("cayin_enabled")).booleanValue();

                }
            }
            ret = registered && license && cayin_enabled && isSupportSmartSearch;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Reads the GRECF client capability.
     */
    public boolean isSupportExport() {
        return isEnableClientCapability("GRECF");
    }

    /**
     * Walks qvrpro_server → client_capability → serverKey → CLIENT_ENABLED. Unlike the share-link
     * checks, every missing level yields false. A CLIENT_ENABLED that is null or not a Boolean
     * makes the cast throw, which is caught and also yields false.
     */
    public boolean isEnableClientCapability(String serverKey) {
        try {
            if(mMapServerInfo != null) {
                if(mMapServerInfo.containsKey("qvrpro_server")) {
                    Object qvrpro_server = mMapServerInfo.get("qvrpro_server");
                    if(qvrpro_server instanceof Map<?, ?>) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> qvrpro_server_map = (Map<String, Object>)qvrpro_server;
                        if(qvrpro_server_map.containsKey("client_capability")) {
                            Object client_capability = qvrpro_server_map.get("client_capability");
                            if(client_capability instanceof Map<?, ?>) {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> client_capability_map = (Map<String, Object>)client_capability;
                                if(client_capability_map.containsKey(serverKey)) {
                                    Object value = client_capability_map.get(serverKey);
                                    if(value instanceof Map<?, ?>) {
                                        Map<String, Object> value_map = (Map<String, Object>)value;
                                        if(value_map.containsKey("CLIENT_ENABLED")) {
                                            Object enabled = value_map.get("CLIENT_ENABLED");
                                            return (boolean) enabled;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True only when an entry named functionName also has status exactly "enable", case-sensitive.
     * Entries are checked in list order and the first match returns. An entry with that name but a
     * missing status throws on the String compare; the catch ends the scan, and the result is
     * false even if a later entry would match.
     */
    @SuppressWarnings("unchecked")
    public boolean isSupportService(String serviceName, String functionName) {
        try {
            if(mMapServerInfo != null) {
                if(mMapServerInfo.containsKey("qvrpro_server")) {
                    Object qvrpro_server = mMapServerInfo.get("qvrpro_server");
                    if(qvrpro_server instanceof Map<?, ?>) {
                        Map<String, Object> qvrpro_server_map = (Map<String, Object>)qvrpro_server;
                        if(qvrpro_server_map.containsKey("services")) {
                            Object services = qvrpro_server_map.get("services");
                            if(services instanceof Map<?, ?>) {
                                Map<String, Object> services_map = (Map<String, Object>)services;
                                if(services_map.containsKey(serviceName)) {
                                    Object ai_search = services_map.get(serviceName);
                                    if(ai_search instanceof Map<?, ?>) {
                                        Map<String, Object> ai_search_map = (Map<String, Object>)ai_search;
                                        if(ai_search_map.containsKey("functions")) {
                                            Object functions = ai_search_map.get("functions");
                                            if(functions instanceof ArrayList<?>) {
                                                ArrayList<Map<String, Object>> functionsArray = (ArrayList<Map<String, Object>>)functions;
                                                for(Map<String, Object> item : functionsArray) {
                                                    if(item.containsKey("name")) {
                                                        Object name = item.get("name");
                                                        if(name instanceof String) {
                                                            if((((String) name).compareTo(functionName) == 0)
                                                                    && (((String) item.get("status")).compareTo("enable") == 0)) {
                                                                return true;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unlike the two-argument form, this ignores status and scans the whole list without stopping
     * early. A capability element that is not a String throws in the loop's cast, and the method
     * then returns whatever ret held at that point.
     */
    @SuppressWarnings("unchecked")
    public boolean isSupportService(String serviceName, String functionName, String capabilityName) {
        boolean ret = false;
        try {
            if(mMapServerInfo != null) {
                if(mMapServerInfo.containsKey("qvrpro_server")) {
                    Object qvrpro_server = mMapServerInfo.get("qvrpro_server");
                    if(qvrpro_server instanceof Map<?, ?>) {
                        Map<String, Object> qvrpro_server_map = (Map<String, Object>)qvrpro_server;
                        if(qvrpro_server_map.containsKey("services")) {
                            Object services = qvrpro_server_map.get("services");
                            if(services instanceof Map<?, ?>) {
                                Map<String, Object> services_map = (Map<String, Object>)services;
                                if(services_map.containsKey(serviceName)) {
                                    Object ai_search = services_map.get(serviceName);
                                    if(ai_search instanceof Map<?, ?>) {
                                        Map<String, Object> ai_search_map = (Map<String, Object>)ai_search;
                                        if(ai_search_map.containsKey("functions")) {
                                            Object functions = ai_search_map.get("functions");
                                            if(functions instanceof ArrayList<?>) {
                                                ArrayList<Map<String, Object>> functionsArray = (ArrayList<Map<String, Object>>)functions;
                                                for(Map<String, Object> item : functionsArray) {
                                                    boolean nameMatched = false;
                                                    if(item.containsKey("name")) {
                                                        Object name = item.get("name");
                                                        if(name instanceof String) {
                                                            if(((String) name).compareTo(functionName) == 0) {
                                                                // ret is never reset, so any function entry whose
                                                                // name matches and lists capabilityName makes the result true.
                                                                nameMatched = true;
                                                            }
                                                        }
                                                    }
                                                    // The capability list is read for every entry, but
                                                    // it counts only when this same entry's name matched
                                                    // above.
                                                    if(item.containsKey("capability")) {
                                                        Object capability = item.get("capability");
                                                        if(capability instanceof ArrayList<?>) {
                                                            ArrayList<String> capabilityArray = (ArrayList<String>)capability;
                                                            for(String cap : capabilityArray) {
                                                                if(nameMatched && cap.compareTo(capabilityName) == 0) {
                                                                    ret = true;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Marks the data as server-supplied even when value is null; isAdministratorAccount then
     * returns null because the map is null.
     */
    public void setAccountInfo(Map<String, Object> value) {
        mAccountInfo = value;
        mAccountInfoFromServer = true;
    }

    /**
     * Tri-state: null means unknown (no server account data, a null map, or a group value that is
     * not a List). Otherwise it reports whether the group list holds exactly "administrators",
     * case-sensitive.
     */
    public Boolean isAdministratorAccount() {
        if(mAccountInfoFromServer) {
            if(mAccountInfo != null) {
                Object groups = mAccountInfo.get("group");
                if(!(groups instanceof List<?>)) return null;
                return ((List<?>)groups).contains("administrators");
            }
        }
        return null;
    }

    /**
     * Uses the account map when isAdministratorAccount gives an answer. Only when that answer is
     * unknown does it ask the api with the current session, which may be null. With no api it
     * answers false.
     */
    public boolean isAdmin(QVRStationAPI api) {
        Boolean isAdminGroup = isAdministratorAccount();
        if(isAdminGroup != null) return isAdminGroup.booleanValue();

        if(api != null) {
            return api.isAdmin(mSession);
        } else {
            return false;
        }
    }

    /**
     * With increase false, the given map replaces the stored one by reference. With increase true
     * it is a delta: getRetrieve() 1 removes the key, -1 leaves it untouched, and any other value
     * adds or replaces it. For example, a delta {a:1, b:-1, c:0} removes a, ignores b and stores
     * c. In delta mode a null map or null entry value throws and is caught, and entries before it
     * stay applied.
     */
    public void setEmapList(Map<String, EmapInfo> value, boolean increase) {
        try {
            if(!increase) {
                mEmapList = value;
            } else {
                for (Map.Entry<String, EmapInfo> entry : value.entrySet()) {
                    if(entry.getValue().getRetrieve() == 1) {
                        mEmapList.remove(entry.getKey());
                    } else if(entry.getValue().getRetrieve() != -1) {
                        mEmapList.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same replace-or-delta rules as setEmapList, applied to the view map.
     */
    public void setViewList(Map<String, QMatrixViewInfo> value, boolean increase) {
        try {
            if(!increase) {
                mViewList = value;
            } else {
                for (Map.Entry<String, QMatrixViewInfo> entry : value.entrySet()) {
                    if(entry.getValue().getRetrieve() == 1) {
                        mViewList.remove(entry.getKey());
                    } else if(entry.getValue().getRetrieve() != -1) {
                        mViewList.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs under the mChannelList lock. In delta mode, getRetrieve() 1 removes by GUID and every
     * other value, including -1, puts the entry, unlike the e-map and view deltas. Full mode
     * clears the map first, then adds entries, skipping null ones and those with an empty GUID. A
     * later entry with the same GUID overwrites an earlier one, and an exception partway leaves
     * the map partly filled.
     */
    public void setChannelList(ArrayList<QVRChannelEntry> value, boolean increase) {
        try {
            synchronized (mChannelList) {
                if(increase) {
                    for (QVRChannelEntry lValue : value) {
                        if (lValue.getRetrieve() == 1) {
                            mChannelList.remove(lValue.getGUID());
                        } else {
                            mChannelList.put(lValue.getGUID(), lValue);
                        }
                    }
                } else {
                    mChannelList.clear();
                    for (QVRChannelEntry lValue : value) {
                        if(lValue != null) {
                            if(!lValue.getGUID().isEmpty()) {
                                mChannelList.put(lValue.getGUID(), lValue);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new list of the stored entries that pass isLiveAuthentication, sorted ascending by
     * getChannelOrder; the list holds the same entry objects as the map. For example, orders 5, 1
     * and 3, where the order-3 channel lacks live authentication, give [1, 5].
     */
    public ArrayList<QVRChannelEntry> getChannelList() {
        ArrayList<QVRChannelEntry> _sortChannels = new ArrayList<QVRChannelEntry>();
        try {
            synchronized (mChannelList) {
                for (Map.Entry<String, QVRChannelEntry> entry : mChannelList.entrySet()) {
                    QVRChannelEntry channel = entry.getValue();

                    if(!channel.isLiveAuthentication()) {
                        continue;
                    }

                    _sortChannels.add(channel);
                }


                // HashMap iteration order is arbitrary, so this sort alone sets the returned
                // order; Collections.sort is stable, so channels with equal orders keep their
                // iteration order.
                Collections.sort(_sortChannels, new ChannelIndexComparator(true));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _sortChannels;
    }

    /**
     * Counts every stored channel, including those that getChannelList hides for lacking live
     * authentication.
     */
    public int getKnownChannelCount() {
        synchronized (mChannelList) {
            return mChannelList.size();
        }
    }

    /**
     * A null or empty GUID returns null without a lookup; an unknown GUID also gives null.
     */
    public QVRChannelEntry getChannel(String guid) {
        try {
            synchronized (mChannelList) {
                if (guid != null && guid.length() > 0) {
                    if(mChannelList.containsKey(guid)) {
                        return (QVRChannelEntry) mChannelList.get(guid);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the live map itself, so changes by setEmapList, updateEmap and removeEmap show
     * through, and no lock guards them.
     */
    public Map<String, EmapInfo> getEmapList() {
        return mEmapList;
    }

    public EmapInfo getEmap(String guid) {
        return mEmapList.get(guid);
    }

    /**
     * Also returns the live map itself.
     */
    public Map<String, QMatrixViewInfo> getViewList() {
        return mViewList;
    }

    public QMatrixViewInfo getView(String mvid) {
        return mViewList.get(mvid);
    }

    /**
     * Adds or replaces by GUID under the lock; null values and empty GUIDs are ignored.
     */
    public void updateChannel(QVRChannelEntry value) {
        try {
            if(value != null) {
                if(!value.getGUID().isEmpty()) {
                    synchronized (mChannelList) {
                        mChannelList.put(value.getGUID(), value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike updateChannel, this needs a non-null value with a non-null GUID, since neither is
     * checked; an empty GUID is ignored.
     */
    public void updateEmap(EmapInfo value) {
        String guid = value.getGUID();
        if(guid.length() > 0) {
            mEmapList.put(guid, value);
        }
    }

    public void removeEmap(String guid) {
        mEmapList.remove(guid);
    }

    /**
     * Stores the given map itself and sorts its items list in place, so the caller's list is
     * reordered too.
     */
    public void setSmartSearchResult(Map<String, Object> value) {
        try {
            mSmartSearchResult = value;
            if(mSmartSearchResult.containsKey("items")) {
                if(mSmartSearchResult.get("items") instanceof ArrayList) {
                    // The first argument binds to map2, so this compares the first item's
                    // create_time with the second's, giving ascending, character-by-character
                    // order. For example, "09:30" sorts before "10:00", but "9:30" sorts after
                    // "10:00" because '9' follows '1'. An item lacking a String create_time
                    // compares as equal to any other item.
                    Collections.sort((ArrayList<Map<String, Object>>)mSmartSearchResult.get("items"), new Comparator<Map<String, Object>>() {
                        @Override
                        public int compare(Map<String, Object> map2, Map<String, Object> map1) {
                            try {
                                if (map1.containsKey("create_time") && (map1.get("create_time") instanceof String) &&
                                        map2.containsKey("create_time") && (map2.get("create_time") instanceof String)) {
                                    return ((String) map2.get("create_time")).compareTo((String) map1.get("create_time"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return 0;
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Map<String, Object> getSmartSearchResult() {
        return mSmartSearchResult;
    }

    /**
     * Returns the stored items list itself, so a caller's changes alter the stored result. A
     * missing or non-ArrayList items value, or a null result map, gives a fresh empty list that is
     * not stored.
     */
    public ArrayList<Map<String, Object>> getSmartSearchItems() {
        try {
            if(mSmartSearchResult.containsKey("items")) {
                if(mSmartSearchResult.get("items") instanceof ArrayList) {
                    return (ArrayList<Map<String, Object>>)mSmartSearchResult.get("items");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<Map<String, Object>>();
    }

    /**
     * Linear scan for an exact task_id match. When nothing matches, it returns a new empty map
     * that is not part of the stored result.
     */
    public Map<String, Object> getSmartSearchItem(String taskid) {
        try {
            ArrayList<Map<String, Object>> items = getSmartSearchItems();
            for(Map<String, Object> item : items) {
                if(item.containsKey("task_id")) {
                    if(item.get("task_id") instanceof String) {
                        if(((String) item.get("task_id")).compareTo(taskid) == 0) {
                            return item;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new HashMap<String, Object>();
    }

    /**
     * Copies every key of item onto the stored entry with the same task_id, overwriting existing
     * keys and keeping keys that item lacks. If that task_id is not stored, the keys go into the
     * detached empty map from getSmartSearchItem and nothing stored changes.
     */
    public void updateSmartSearchItem(Map<String, Object> item) {
        try {
            if(item.containsKey("task_id")) {
                if(item.get("task_id") instanceof String) {
                    String taskid = (String)item.get("task_id");
                    Map<String, Object> _item = getSmartSearchItem(taskid);
                    Iterator<Entry<String, Object>> iter = item.entrySet().iterator();
                    while(iter.hasNext()) {
                        Entry<String, Object> entry = iter.next();
                        String key = entry.getKey();
                        Object obj = entry.getValue();
                        _item.put(key, obj);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored by reference; with null, isManagementRight throws inside its try and answers true.
     */
    public void setAccessRightPrototype(Map<String, Object> value) {
        mAccessRightPrototype = value;
    }

    /**
     * Defaults to true: only an explicit Boolean false under management_right[key] denies a right,
     * while a missing section, key or wrong type grants it.
     */
    public boolean isManagementRight(String key) {
        try {
            if(mAccessRightPrototype.containsKey("management_right")) {
                Object managementRight = mAccessRightPrototype.get("management_right");
                if(managementRight instanceof Map<?, ?>) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> managementRightMap = (Map<String, Object>) managementRight;
                    if(managementRightMap.containsKey(key)) {
                        Object value = managementRightMap.get(key);
                        if(value instanceof Boolean) {
                            return ((Boolean) value).booleanValue();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Swaps the list reference while holding the lock of the list being replaced; readers lock
     * whichever list object the field held when they read it.
     */
    public void setRuleOperationList(ArrayList<Map<String, Object>> value) {
        synchronized (mRuleOperationList) {
            mRuleOperationList = value;
        }
    }

    /**
     * Collects the TargetIds values of RecordControl actions from every active rule that has an
     * event whose ExternalEventName equals event_name. A rule is visited once per matching event,
     * so two matching events add its GUIDs twice, and GUIDs repeated across rules are kept as
     * well. If active is not a Boolean, TargetIds is null or any level has the wrong type, the
     * exception ends the whole scan and the GUIDs gathered so far are returned.
     */
    public ArrayList<String> get3rdPartyRuleActionChannelGUID(String event_name) {
        ArrayList<String> ret = new ArrayList<String>();
        try {
            ArrayList<Map<String, Object>> ruleList = null;
            // Only the reference read is locked; the loop below runs on that list without the
            // lock.
            synchronized (mRuleOperationList) {
                ruleList = mRuleOperationList;
            }
            if(ruleList != null && ruleList.size() > 0) {
                for(Map<String, Object> rule : ruleList) {
                    if(rule.containsKey("active")) {
                        if((boolean)rule.get("active")) {
                            List<Map<String, Object>> events = (List<Map<String, Object>>)rule.get("event");
                            if(events != null) {
                                for(Map<String, Object> event : events) {
                                    Map<String, Object> content = (Map<String, Object>) event.get("content");
                                    if(content != null) {
                                        Map<String, Object> event_profile = (Map<String, Object>) content.get("event_profile");
                                        if(event_profile != null) {
                                            String ExternalEventName = (String) event_profile.get("ExternalEventName");
                                            // event_name is the receiver, so a null event_name
                                            // throws as soon as an event profile is reached.
                                            if(event_name.equals(ExternalEventName)) {
                                                List<Map<String, Object>> actions = (List<Map<String, Object>>)rule.get("action");
                                                if(actions != null) {
                                                    for(Map<String, Object> action : actions) {
                                                        Map<String, Object> action_content = (Map<String, Object>) action.get("content");
                                                        if(action_content != null) {
                                                            Map<String, Object> action_profile = (Map<String, Object>) action_content.get("action_profile");
                                                            if(action_profile != null) {
                                                                String ActionName = (String) action_profile.get("ActionName");
                                                                if("RecordControl".equals(ActionName)) {
                                                                    Map<String, String> TargetIds = (Map<String, String>) action_profile.get("TargetIds");
                                                                    // Keys of TargetIds are ignored; values are added in
                                                                    // the map's iteration order.
                                                                    for(String k : TargetIds.keySet()) {
                                                                        String guid = TargetIds.get(k);
                                                                        ret.add(guid);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * False for a null or empty entry map.
     */
    public boolean hasQVREntry() {
        return mQVREntry != null && mQVREntry.size() > 0;
    }

    public void setQVREntry(Map<String, Object> value) {
        mQVREntry = value;
    }

    /**
     * Compares the prefix from getAPIRoot, ignoring case; with no entry data, the default "qvrpro"
     * makes both isElite and isVault false.
     */
    public boolean isElite() {
        return getAPIRoot().equalsIgnoreCase("qvrelite");
    }

    public boolean isVault() {
        return getAPIRoot().equalsIgnoreCase("qvrrecordingvault");
    }

    /**
     * Case-sensitive substring test on os, so any os containing "qne" counts. A non-String os
     * throws ClassCastException to the caller, because this method has no try.
     */
    public boolean isQNE() {
        if(mQVREntry.containsKey("os")) {
            return Boolean.valueOf(((String)mQVREntry.get("os")).contains("qne"));
        }
        return false;
    }

    /**
     * QNE servers get a fragment that already carries a qsauth_type pair before the token key; all
     * others get "sid".
     */
    public String getQAuthType() {
        if(isQNE()) {
            return "qsauth_type=3&qsauth_token";
        }
        return "sid";
    }

    /**
     * Returns fw_web_ui_prefix as stored, or "qvrpro" when the key is absent. A non-String value
     * is caught and also gives "qvrpro", but a key present with a null value returns null.
     */
    public String getAPIRoot() {
        try {
            if(mQVREntry.containsKey("fw_web_ui_prefix")) {
                return (String) mQVREntry.get("fw_web_ui_prefix");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "qvrpro";
    }

    /**
     * Same key as getServerFwDisplayName, but the default is "QVRPro" instead of "QVR Pro".
     */
    public String getFWDisplayName() {
        try {
            if(mQVREntry.containsKey("fw_display_name")) {
                return (String) mQVREntry.get("fw_display_name");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "QVRPro";
    }

    /**
     * This and the entry getters below return the stored value when the key exists and a fixed
     * default when it is absent or not a String; a key mapped to null returns null.
     */
    public String getServerModel() {
        try {
            if(mQVREntry.containsKey("server_model")) {
                return (String) mQVREntry.get("server_model");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "--";
    }

    /**
     * Defaults to "qts" when os is absent; isQNE reads the same key.
     */
    public String getServerOS() {
        try {
            if(mQVREntry.containsKey("os")) {
                return (String) mQVREntry.get("os");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "qts";
    }

    public String getServerFwDisplayName() {
        try {
            if(mQVREntry.containsKey("fw_display_name")) {
                return (String) mQVREntry.get("fw_display_name");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "QVR Pro";
    }

    public String getServerFwBuildDate() {
        try {
            if(mQVREntry.containsKey("fw_build_date")) {
                return (String) mQVREntry.get("fw_build_date");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "--";
    }

    public String getServerOSVersion() {
        try {
            if(mQVREntry.containsKey("os_ver")) {
                return (String) mQVREntry.get("os_ver");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "--";
    }

    public String getServerOSNum() {
        try {
            if(mQVREntry.containsKey("os_num")) {
                return (String) mQVREntry.get("os_num");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "--";
    }

    /**
     * Serializes every non-transient field with the shared Gson, so mSession and
     * mAccountInfoFromServer are left out; returns null if serialization throws.
     */
    public String toJsonString() {
        try {
            return GSON.toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null or empty JSON gives null, as does a parse failure. Gson builds the nested Object values
     * itself, so JSON numbers inside the untyped maps come back as Double, which the Integer
     * checks such as getMinRemainingDays do not accept.
     */
    public static QVRSourceData formJsonString(String json) {
        try {
            if (json != null && !json.isEmpty()) {
                return GSON.fromJson(json, QVRSourceData.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Orders channels by getChannelOrder, ascending when built with true and descending otherwise.
     * As an inner class, each instance holds a reference to its enclosing QVRSourceData.
     */
    class ChannelIndexComparator implements Comparator<QVRChannelEntry> {
        boolean mIsAsc;

        ChannelIndexComparator(boolean isAsc) {
            mIsAsc = isAsc;
        }

        @Override
        public int compare(QVRChannelEntry ch1, QVRChannelEntry ch2) {
            try {
                int arg1 = ch1.getChannelOrder();
                int arg2 = ch2.getChannelOrder();

                // Integer.compare avoids the overflow that a subtraction would hit with extreme
                // orders, such as Integer.MIN_VALUE against 1; negating its result reverses the
                // order for descending.
                return (mIsAsc)?Integer.compare(arg1, arg2):Integer.compare(arg1, arg2) * -1;
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }
    }
}
