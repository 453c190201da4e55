/*
 * Wraps one event record received as a key/value map and derives display data from it: time, log
 * id, title and content text from app string resources, the event's channel, and visibility and
 * permission rules. Callers fill the map with setEventPrototype and then read it through getters
 * that accept fields arriving as String or as number. Time, time string, title and content are
 * computed on first use and kept in cache fields; merging more data resets only the time cache.
 * Static helpers classify raw event ids without an instance. Channel lookups go through the
 * QVRServiceManager singleton or, during a center session, through the center topology.
 */
package com.zendavel.qvr.qtshttp.qvrstation;

import android.content.Context;
import android.util.Log;

import com.zendavel.qvr.R;
import com.zendavel.qvr.center.CenterAutonomy;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.service.QVRServiceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class QVREventEntry implements Cloneable {
	protected QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
	/**
	 * Raw event fields; setEventPrototype only adds keys, so the first value stored for a key is
	 * kept.
	 */
	private Map<String,Object> mEventPrototype = new HashMap<String,Object>();
	protected boolean mUnread = false;
	private boolean mIsCenterLog = false;
	private String mSourceServerID = null;
	/**
	 * Local clock in milliseconds when the entry was created, independent of the event's own time
	 * fields.
	 */
	private long mReceiveTime = System.currentTimeMillis();
	private String mCachedContent = null;
	private String mCachedTitle = null;
	private String mCachedTimeString = null;
	/**
	 * Long.MIN_VALUE means not computed yet; a computed 0 is cached like any other value.
	 */
	private long mCachedEventTime = Long.MIN_VALUE;

	public int mergeCount = 1;

	public void setSourceServerID(String sourceID) {
		mSourceServerID = sourceID;
	}

	public String getSourceServerID() {
		return mSourceServerID;
	}

	public QVREventEntry() {
		mReceiveTime = System.currentTimeMillis();
	}

	/**
	 * Cached apart from mCachedEventTime, so a string built before setEventPrototype merges new
	 * data keeps the earlier time.
	 */
	public String GetEventTimeString()
	{
		if (mCachedTimeString != null) {
			return mCachedTimeString;
		}

		mCachedTimeString= GetEventTimeString("yyyy/MM/dd HH:mm:ss");
		return mCachedTimeString;
	}

	public String GetEventTimeString(String pattern) {
		try {
			// Divides by 1000, treating the stored event time as milliseconds, and formats it in
			// the service manager's time zone; any failure gives an empty string.
			return CommonFunctions.GMTSecondsToDateTimeString(GetEventTime() / 1000, pattern, mQVRServiceManager.getTimeZone());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public long GetEventTime()
	{
		if (mCachedEventTime != Long.MIN_VALUE) {
			return mCachedEventTime;
		}

		mCachedEventTime = computeEventTime();
		return mCachedEventTime;
	}

	/**
	 * date_time takes precedence over UTC_time, and each may be a decimal string, Long or Integer.
	 * Any other type throws a ClassCastException inside the try, so the result is 0, as when
	 * neither key is present.
	 */
	private long computeEventTime() {
		try {
			if (mEventPrototype.get("date_time") != null) {
				Object objDateTime = mEventPrototype.get("date_time");

				if (objDateTime instanceof String)
					return Long.parseLong((String) objDateTime);
				else if (objDateTime instanceof Long)
					return ((Long) objDateTime).longValue();
				else
					return (long) ((Integer) objDateTime).intValue();
			}

			if (mEventPrototype.get("UTC_time") != null) {
				Object objDateTime = mEventPrototype.get("UTC_time");

				if (objDateTime instanceof String)
					return Long.parseLong((String) objDateTime);
				else if (objDateTime instanceof Long)
					return ((Long) objDateTime).longValue();
				else
					return ((Integer) objDateTime).intValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * A String log_id is parsed as decimal and an Integer is widened; a Long or other type throws
	 * and the method returns -1.
	 */
	public long GetLogId()
	{
		try {
			if (mEventPrototype.get("log_id") != null) {
				Object objLogId = mEventPrototype.get("log_id");

				if (objLogId instanceof String)
					return Long.parseLong((String) objLogId);
				else
					return ((Integer) objLogId).intValue();
			} else {
				// no log id: derive one from time, channel and event id
				String strComposedLogId = String.format("%d-%s-%s", GetEventTime(), getChannelGUID(), getEventId());
				// Example: time 1000, channel GUID "abc" and event id 42 compose "1000-abc-42",
				// whose String hash widened to long becomes the id; an unresolved channel gives
				// "1000--42".
				return strComposedLogId.hashCode();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}

	public String GetEventContent(Context context)
	{
		// The cached value is returned even when empty or when an exception stopped substitution
		// part-way.
		if (mCachedContent != null) {
			return mCachedContent;
		}

		String strBuffer = "";
		try {
			int nEventId = getEventId();

			if (nEventId == 0x30010001 /* face recognition detected */) {
				ArrayList<Object> arrArgs = getArgs();
				// With any other argument count this falls through to the generic resource lookup
				// below.
				if(arrArgs.size()==3){
					mCachedContent = context.getString(R.string.event_face_recognition_detected, arrArgs.get(0), arrArgs.get(1), arrArgs.get(2));
					return mCachedContent;
				}
			}

			// The resource name is c0x plus the id in eight upper-case hex digits, e.g. 0x20010001
			// gives "c0x20010001"; getIdentifier returns 0 when no such string exists.
			String strEventResName = String.format("c0x%08X", nEventId);
			int nEventContentId = context.getResources().getIdentifier(strEventResName, "string", context.getPackageName());

			if (nEventContentId != 0) {
				strBuffer = context.getString(nEventContentId);

				ArrayList<Object> arrArgs = getArgs();
				// Each argument fills the next "##" from the left; extra arguments are ignored and
				// unfilled markers stay in the text. quoteReplacement keeps any $ or \ in an
				// argument literal.
				for (int i = 0; i < arrArgs.size(); i++) {
					Object arg = arrArgs.get(i);

					String strArgument = (arg instanceof String) ? ((String) arg) : (arg.toString());
					strBuffer = strBuffer.replaceFirst("##", java.util.regex.Matcher.quoteReplacement(strArgument));
				}
			} else if (mEventPrototype.get("content") != null) {
				strBuffer = (String) mEventPrototype.get("content");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		mCachedContent = strBuffer;
		return mCachedContent;
	}

	/**
	 * Static form without argument substitution or caching, using the service manager's context;
	 * it returns an empty string when no resource matches.
	 */
	public static String GetEventContent(int nEventId)
	{
        String strBuffer = "";
		try {
            String strEventResName = String.format("c0x%08X", nEventId);
			int nEventContentId = QVRServiceManager.getInstance().getContext().getResources().getIdentifier(strEventResName, "string", QVRServiceManager.getInstance().getContext().getPackageName());

            if (nEventContentId != 0)
                strBuffer = QVRServiceManager.getInstance().getContext().getString(nEventContentId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strBuffer;
	}

	/**
	 * Falls back in order to the t0x resource, then the action text for center logs when
	 * non-empty, then content; the outcome is cached even when empty.
	 */
	public String GetEventTitle(Context context)
	{
		if (mCachedTitle != null) {
			return mCachedTitle;
		}

		String strBuffer = "";
		try {
			String strEventResName = String.format("t0x%08X", getEventId());
			int nEventTitleId = context.getResources().getIdentifier(strEventResName, "string", context.getPackageName());

			if (nEventTitleId != 0) {
				strBuffer = context.getString(nEventTitleId);
			} else if (mIsCenterLog && mEventPrototype.get("action") != null &&
					!((String)mEventPrototype.get("action")).isEmpty()) {
				strBuffer = (String) mEventPrototype.get("action");
			} else if (mEventPrototype.get("content") != null) {
				strBuffer = (String) mEventPrototype.get("content");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		mCachedTitle = strBuffer;
		return mCachedTitle;
	}

	/**
	 * Right-pads the id with '0' to at least ten characters before lookup, e.g. "0x2001" becomes
	 * "0x20010000" and resource "t0x20010000". Unlike the instance form it returns null when
	 * nothing matches or the id is null.
	 */
	public static String GetEventTitle(Context context, String strEventId)
	{
		String strBuffer = null;
		try {
			while (strEventId.length() < 10) {
				strEventId = String.format("%s0", strEventId);
			}
			String strEventResName = String.format("t%s", strEventId);
			int nEventTitleId = context.getResources().getIdentifier(strEventResName, "string", context.getPackageName());

			if (nEventTitleId != 0)
				strBuffer = context.getString(nEventTitleId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return strBuffer;
	}

	/**
	 * Same parsing as getEventId: a decimal string or an Integer, otherwise 0.
	 */
	public Integer getEventLevel() {
		try {
			if (mEventPrototype.get("level") != null) {
				Object objEventLevel = mEventPrototype.get("level");

				if (objEventLevel instanceof String)
					return Integer.parseInt((String) objEventLevel);
				else
					return ((Integer) objEventLevel).intValue();
			} else
				return 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Strings are parsed as decimal, so a value such as "0x20010001" fails and gives 0. Absent or
	 * non-Integer values also give 0, which matches no listed id below.
	 */
	public Integer getEventId() {
		try {
			if (mEventPrototype.get("event_id") != null) {
				Object objEventId = mEventPrototype.get("event_id");

				if (objEventId instanceof String)
					return Integer.parseInt((String) objEventId);
				else
					return ((Integer) objEventId).intValue();
			} else
				return 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Merges without overwriting existing keys and clears only the time cache, so cached title,
	 * content and time string are not refreshed.
	 */
	public void setEventPrototype(Map<String, Object> eventData) {
		mCachedEventTime = Long.MIN_VALUE;

		try {
			if (eventData != null) {
				for (Map.Entry<String, Object> entry : eventData.entrySet()) {
					if (!mEventPrototype.containsKey(entry.getKey()))
						mEventPrototype.put(entry.getKey(), entry.getValue());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True if channel_guid or global_channel_id, as a String, is among the candidates; null or
	 * empty candidates give false.
	 */
	public boolean isOnChannel(Collection<String> channelCandidates) {
		if (channelCandidates == null || channelCandidates.isEmpty()) {
			return false;
		}

        final String[] keys = {"channel_guid", "global_channel_id"};
        for (String key : keys) {
			Object keyField = mEventPrototype.get(key);
			if (keyField instanceof String && channelCandidates.contains((String) keyField))
				return true;
		}
		return false;
	}

	/**
	 * Reads the fields as stored, without resolving them to known channels. channel_guid is
	 * returned only when non-empty, and global_channel_id is returned even when empty.
	 */
	public String getRawChannelGuid() {
		try {
			Object gcIdObject = mEventPrototype.get("channel_guid");
			if (gcIdObject instanceof String && !((String)gcIdObject).isEmpty()) {
				return (String)gcIdObject;
			}
			gcIdObject = mEventPrototype.get("global_channel_id");
			if (gcIdObject instanceof String) {
				return (String)gcIdObject;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Tries in turn channel_guid, global_channel_id, the first act-recording channel and, for
	 * event 0x24010001, the first channel mapped to the rule named by the first argument. It
	 * returns the resolved channel's own GUID, or an empty string when none resolves.
	 */
	public String getChannelGUID() {
		QVRChannelEntry qvrChannelEntry = null;

		try {
			// A non-String channel_guid throws ClassCastException here, and the catch then yields
			// an empty string.
			if (mEventPrototype.containsKey("channel_guid") &&
					!((String)mEventPrototype.get("channel_guid")).isEmpty()) {
				qvrChannelEntry = mQVRServiceManager.getChannel((String) mEventPrototype.get("channel_guid"));
			}

			if (qvrChannelEntry == null && mEventPrototype.containsKey("global_channel_id") &&
					!((String)mEventPrototype.get("global_channel_id")).isEmpty()) {
				qvrChannelEntry = mQVRServiceManager.getChannel((String) mEventPrototype.get("global_channel_id"));
			}

			if ( qvrChannelEntry == null &&
					getFirstActRecordingChannel() != null) /* act recording events */ {
				qvrChannelEntry = getFirstActRecordingChannel();
			}

			if (qvrChannelEntry == null &&
					getEventId() == 0x24010001 /* triggered with rule action */ &&
					getArgs(0) != null && getArgs(0) instanceof String)
			{
				ArrayList<String> channelGUIDList = mQVRServiceManager.get3rdPartyRuleActionChannelGUID((String)getArgs(0));
				if (channelGUIDList.size() > 0)
					qvrChannelEntry = mQVRServiceManager.getChannel(channelGUIDList.get(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return (qvrChannelEntry != null) ? qvrChannelEntry.getGUID() : "";
	}

	public String getSourceName() {
		try {
			if (mEventPrototype.get("source_name") != null)
				return (String) mEventPrototype.get("source_name");
			else
				return "";
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Returns null for an index past the end; a negative index throws inside the try and also
	 * gives null.
	 */
	public Object getArgs(int nArgsIdx) {
		try {
			ArrayList<Object> arrArgs = getArgs();

			if (arrArgs.size() > nArgsIdx)
				return arrArgs.get(nArgsIdx);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns the stored list itself when present, so a caller's changes alter the event; a
	 * missing key, or a non-ArrayList value through the caught cast, gives a new empty list.
	 */
	public ArrayList<Object> getArgs() {
		ArrayList<Object> arrArgs = new ArrayList<>();

		try {
			if (mEventPrototype.get("args") != null)
				arrArgs = (ArrayList<Object>) mEventPrototype.get("args");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return arrArgs;
	}

	/**
	 * Membership test on a fixed set of event ids; ids stored as strings pass through getEventId's
	 * decimal parse first.
	 */
	public boolean hasSnapshot() {
		switch (getEventId()) {
			case 0x20010001:
			case 0x20020001:
			case 0x20030001:
			case 0x20060001:
			case 0x20060002:
			case 0x20060003:
			case 0x20060004:
			case 0x20060005:
			case 0x20060006:
			case 0x2006000A:
			case 0x2006000C:
			case 0x2006000E:
			case 0x20060010:
			case 0x20060012:
			case 0x20060014:
			case 0x20060016:
			case 0x20060018:
			case 0x2006001A:
			case 0x20090001:
			case 0x20090002:
			case 0x20090003:
			case 0x20090004:
			case 0x200A0002:
			case 0x200A0004:
			case 0x200A0009:
			case 0x200B0001:
			case 0x200B0002:
			case 0x200C0001:
			case 0x200C0002:
			case 0x200C0003:
			case 0x24010001:
			case 0x27010002:
			case 0x27010003:
			case 0x27010004:
			case 0x27010005:
			case 0x30010001:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Explicit cases decide first, so an id such as 0x20060001 returns false even where the module
	 * rule below would not apply.
	 */
	public boolean isSystemEvent() {
		switch (getEventId()) {
			case 0x20010001:
			case 0x20020001:
			case 0x20030001:
			case 0x20040001:
			case 0x200A0002:
			case 0x200A0004:
			case 0x200A0009:
			case 0x20060001:
			case 0x20060002:
			case 0x20060003:
			case 0x20060004:
			case 0x20060005:
			case 0x20060006:
				return false;
			case 0x20050001:
			case 0x20050002:
			case 0x20050003:
			case 0x20050004:
				return true;
			default:
				// module id is kept in the upper 16 bits
				int nMainModuleId = (getEventId()>>16);
				
				// Example: 0x23010005 >> 16 is 0x2301, which returns true. The shift is
				// arithmetic, so an id with the top bit set gives a negative value that matches no
				// case.
				switch(nMainModuleId){
					case 0x2005:
					case 0x2101:
					case 0x2201:
					case 0x2301:
					case 0x2302:
					case 0x2303:
					case 0x2304:
					case 0x2501:
					case 0x2502:
					case 0x2503:
					case 0x2504:
					case 0x2505:
					case 0x2506:
					case 0x2507:
					case 0x2508:
					case 0x2509:
					case 0x2801:
					case 0x2802:
					case 0x2803:
					case 0x2804:
						return true;
				}
				return false;				
		}
	}

	/**
	 * Listed ids are shown. For other ids the mask keeps the upper 16 bits in place for comparison
	 * with module constants, e.g. 0x28010003 & 0xffff0000 = 0x28010000 gives true.
	 */
	public static boolean needToDisplay(int nEventId) {
        switch (nEventId) {
            case 0x20010001:
            case 0x20020001:
            case 0x20030001:
            case 0x20040001:
            case 0x2006000A:
            case 0x2006000C:
            case 0x2006000E:
            case 0x20060010:
            case 0x20060012:
            case 0x20060014:
            case 0x20060016:
            case 0x20060018:
            case 0x2006001A:
            case 0x200A0002:
            case 0x200A0004:
            case 0x200A0009:
            case 0x30010001:
            case 0x20050001:
            case 0x20050002:
            case 0x20050003:
            case 0x20050004:
            case 0x20050005:
            case 0x20060001:
            case 0x20060002:
            case 0x20060003:
            case 0x20060004:
            case 0x20060005:
            case 0x20060006:
            case 0x20090001:
            case 0x20090002:
            case 0x20090003:
            case 0x20090004:
            case 0x200C0001:
            case 0x200C0002:
            case 0x200C0003:

                return true;
            default:
            {
                int nMainModuleId = (nEventId & 0xffff0000);

                switch (nMainModuleId) {
                    case 0x23010000:
                    case 0x23020000:
                    case 0x23030000:
                    case 0x23040000:
                    case 0x24010000:
                    case 0x25010000:
                    case 0x25020000:
                    case 0x28010000:
                    case 0x28020000:
                    case 0x28030000:
                    case 0x28040000:
                    case 0x6D060000:
                        return true;
                    default:
                        // Remaining ids are hidden; those that have a content resource are logged
                        // as unsupported, which looks the resource up twice.
                        if (!GetEventContent(nEventId).isEmpty())
                            Log.d("QVREvent", String.format("unsupported event (0x%08X): %s", nEventId, GetEventContent(nEventId)));

                        return false;
                }
            }
        }
    }

	/**
	 * Each call builds a new list of the table's decimal event ids in table order, so callers may
	 * modify it freely.
	 */
	public static ArrayList<Integer> getQueryFilter() {
		final int[] quenyFilter = {536936449,537001985,537067521,537133057,537264129,537264130,537264131,537264132,537264133,537264134,537264138,537264140,537264142,537264144,537264146,537264148,537264150,537198593,537198594,537198595,537198596,537198597,537264138,537264140,537264142,537264144,537264146,537264148,537264150,537264152,537264154,537460737,537460738,537460739,537460740,537526274,537526276,537526281,537657345,537657346,537657347,587268097,587268098,587268099,587268100,587268101,587268102,587268103,587268104,587268105,587333633,587333634,587333635,587399169,587399170,587399171,587399172,587399173,587464705,587464706,604045313,620822529,620822530,620822531,620888065,620888066,620888067,671154176,671154177,671219712,671219713,671285248,671285249,671350785,671350786,805371905};

		ArrayList<Integer> filter = new ArrayList<>();

		for (int i : quenyFilter) {
			filter.add(i);
		}

		return filter;
	}

	/**
	 * Parses decimal only; a null, hex or other non-numeric string is caught and treated as not
	 * displayable.
	 */
	public static boolean needToDisplay(String strEventId) {
        try {
            int nEventId = Integer.parseInt(strEventId);
            return needToDisplay(nEventId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void setCenterLog(boolean isCenterLog) {
		mIsCenterLog = isCenterLog;
    }

    public boolean isCenterLog() {
		return mIsCenterLog;
    }

    /**
     * Center log entries are displayed whatever their event id.
     */
    public boolean needToDisplay() {
    	if (mIsCenterLog)
    		return true;

		try {
    		return needToDisplay(getEventId());
    	} catch (Exception e) {
    		e.printStackTrace();
    	}

    	return false;
    }

	public long getReceiveTime() {
		return mReceiveTime;
	}

	public void setReceiveTime(long receiveTime) {
		mReceiveTime = receiveTime;
	}
	
	/**
	 * True when the channel found for guid has a channel order equal to an index in
	 * act_recording_info.channel_idx; an unknown guid, missing structure or null index element
	 * gives false.
	 */
	public boolean isActRecordingChannel( String guid ) {
		try {
			QVRChannelEntry qvrChannelEntry = mQVRServiceManager.getChannel(guid);
			if( qvrChannelEntry == null )
				return false;
			
			if(mEventPrototype.containsKey("act_recording_info") &&
					mEventPrototype.get("act_recording_info") instanceof Map &&
					((Map<String,Object>)mEventPrototype.get("act_recording_info")).containsKey("channel_idx") &&
					((Map<String,Object>)mEventPrototype.get("act_recording_info")).get("channel_idx") instanceof ArrayList ) {
				for( Integer globalIndex : (((ArrayList<Integer>)((Map<String,Object>)mEventPrototype.get("act_recording_info")).get("channel_idx")))) {
					if( qvrChannelEntry.getChannelOrder() == globalIndex.intValue() )
						return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Uses the integer overload of getChannel with the first index in
	 * act_recording_info.channel_idx; returns null when that list is missing or empty.
	 */
	public QVRChannelEntry getFirstActRecordingChannel() {
		try {
			if(mEventPrototype.containsKey("act_recording_info") &&
					mEventPrototype.get("act_recording_info") instanceof Map &&
					((Map<String,Object>)mEventPrototype.get("act_recording_info")).containsKey("channel_idx") &&
					((Map<String,Object>)mEventPrototype.get("act_recording_info")).get("channel_idx") instanceof ArrayList ) {
				ArrayList<Integer> channelIdxList = ((ArrayList<Integer>)((Map<String,Object>)mEventPrototype.get("act_recording_info")).get("channel_idx"));
				if (channelIdxList.size() > 0) {
					return mQVRServiceManager.getChannel(channelIdxList.get(0).intValue());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * In a center session the id is taken from global_channel_id first, then channel_guid, and
	 * resolved through the center topology. Otherwise it goes through getChannelGUID, or the first
	 * act-recording channel when that is empty. The resolved channel's live authentication flag
	 * decides; an unresolved channel permits the event, while any exception denies it.
	 */
	public boolean isPermissible()
	{
		try {
			if (CenterSessionStore.isLoggedIn()) {
				Object gcIdObject = mEventPrototype.get("global_channel_id");
				Object cIdObject = mEventPrototype.get("channel_guid");
				String guid = null;
				if (gcIdObject instanceof String && !((String) gcIdObject).isEmpty()) {
					guid = (String) gcIdObject;
				} else if (cIdObject instanceof String && !((String) cIdObject).isEmpty()) {
					guid = (String) cIdObject;
				}

				if (guid != null) {
					CenterAutonomy autonomy = CenterTopology.findAutonomyByChannelGuid(guid);
					if (autonomy != null) {
						QVRChannelEntry channelEntry = CenterTopology.findChannelEntry(autonomy.key(), guid);
						if (channelEntry != null) {
							return channelEntry.isLiveAuthentication();
						}
					}
				}
			} else {
				QVRChannelEntry qvrChannelEntry = null;
				if(getChannelGUID() != null && getChannelGUID().length() > 0)
					qvrChannelEntry = mQVRServiceManager.getChannel(getChannelGUID());
				else
					qvrChannelEntry = getFirstActRecordingChannel();

				if (qvrChannelEntry != null) {
					return qvrChannelEntry.isLiveAuthentication();
				} else {
					if (getFirstActRecordingChannel() != null){
						return getFirstActRecordingChannel().isLiveAuthentication();
					}
				}
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean isUnread() {
		return mUnread;
	}

	public void setUnRead(boolean unRead) {
		mUnread = unRead;
	}
}
