/*
 * Wraps one map icon's record, copied from a source map, and reads typed fields from it on demand.
 * Each getter looks up a fixed key, casts the value, and returns a default (empty string,
 * ICON_TYPE_NONE or 0) when the key is absent or the cast throws. getTargetGUID uses the icon type
 * to choose which GUID to read from the nested versatile_prop map.
 */
package com.zendavel.qvr.map;

import java.util.HashMap;
import java.util.Map;

public class EmapIconInfo {
	public static final int ICON_TYPE_NONE = -1;
	public static final int ICON_TYPE_CAMERA = 0;
	public static final int ICON_TYPE_EMAP = 1;
	public static final int ICON_TYPE_VIEW = 2;
	public static final int ICON_TYPE_EMAPTREE = 3;
	/**
	 * Holds a shallow copy of the source entries, so nested values such as the versatile_prop map
	 * are the same objects as in the source.
	 */
	protected Map<String, Object> mPrototype = new HashMap<>();

	public EmapIconInfo(Map<String, Object> inSource) {
		if (inSource != null) {
			mPrototype.clear();
			for (Map.Entry<String, Object> prototypeElement : inSource.entrySet()) {
				mPrototype.put(prototypeElement.getKey(), prototypeElement.getValue()); 
			}
		}
	}

	public String getGUID() {
        try{
		if(mPrototype.get("icon_guid") != null){
			return (String) mPrototype.get("icon_guid");
		}
        }catch (Exception e){
            e.printStackTrace();
        }
		return "";
	}

	public int getType() {
        try{
		if(mPrototype.get("icon_type") != null){
			// The value must be an Integer to unbox; a Long or any other type throws
			// ClassCastException and yields ICON_TYPE_NONE.
			return (int)mPrototype.get("icon_type");
		}
	    }catch (Exception e){
            e.printStackTrace();
        }
		return ICON_TYPE_NONE;
	}

	public double getX() {
        try{
		if(mPrototype.get("x") != null){
			// Only a Double casts here; an Integer such as 5 throws and the method returns 0.
			return (double)mPrototype.get("x");
		}
	    }catch (Exception e){
            e.printStackTrace();
        }
		return 0;
	}

	public double getY() {
        try{
		if(mPrototype.get("y") != null){
			return (double)mPrototype.get("y");
		}
        }catch (Exception e){
            e.printStackTrace();
        }
		return 0;
	}

	public String getTargetGUID() {
		// Only types 0 and 1 have a target; ICON_TYPE_VIEW, ICON_TYPE_EMAPTREE and NONE all fall
		// through to the empty string.
		if (getType() == ICON_TYPE_CAMERA) {
			return getChannelGUID();
		}
		if (getType() == ICON_TYPE_EMAP) {
			return getMapGUID();
		}
		return "";
	}

	protected String getChannelGUID() {
        try{
		if(mPrototype.get("versatile_prop") != null){
			Map<String, Object> versatile_prop = (Map<String, Object>)mPrototype.get("versatile_prop");
			if(versatile_prop != null && versatile_prop.get("channel_guid") != null){
				return (String) versatile_prop.get("channel_guid");
			}
		}
        }catch (Exception e){
            e.printStackTrace();
        }
		return "";
	}

	protected String getMapGUID() {
        try{
		if(mPrototype.get("versatile_prop") != null){
			Map<String, Object> versatile_prop = (Map<String, Object>)mPrototype.get("versatile_prop");
			if(versatile_prop != null && versatile_prop.get("emap_guid") != null){
				return (String) versatile_prop.get("emap_guid");
			}
		}
        }catch (Exception e){
            e.printStackTrace();
        }
		return "";
	}
}
