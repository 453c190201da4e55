/*
 * Wraps one map record copied from a source map and, on construction, turns its icon_list entries
 * into EmapIconInfo objects keyed by icon GUID. Scalar getters read fixed keys with a cast and
 * return a default when the key is missing or the cast fails. The access flag is kept apart from
 * the record and starts true.
 */
package com.zendavel.qvr.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EmapInfo {
	protected Map<String, Object> mPrototype = new HashMap<>();
	private Map<String, EmapIconInfo> mIconList = new HashMap<>();
	protected boolean mAssessRight = true;

	public EmapInfo(Map<String, Object> inSource) {
		// With a null source updateDetail is skipped, so the icon list stays empty and every
		// getter returns its default.
		if (inSource != null) {
			for (Map.Entry<String, Object> prototypeElement : inSource.entrySet()) {
				mPrototype.put(prototypeElement.getKey(), prototypeElement.getValue());
			}
			updateDetail();
		}
	}

	public String getGUID() {
        try{
		if(mPrototype.get("guid") != null){
			return (String)mPrototype.get("guid");
		}
        }catch (Exception e){
            e.printStackTrace();
        }
		return "";
	}

	public String getHash() {
        try{
		if(mPrototype.get("image_md5") != null){
			return (String)mPrototype.get("image_md5");
		}
        }catch (Exception e){
            e.printStackTrace();
        }
		// Without image_md5 the fallback is the inherited identity hashCode, so two instances
		// holding the same record give different hashes.
		return String.valueOf(hashCode());
	}

	public String getName() {
        try{
		if(mPrototype.get("name") != null){
			return (String)mPrototype.get("name");
		}
        }catch (Exception e){
            e.printStackTrace();
        }
		return "";
	}

	public String getTag() {
        try{
		if(mPrototype.get("description") != null){
			return (String)mPrototype.get("description");
		}
        }catch (Exception e){
            e.printStackTrace();
        }
		return "";
	}

	public String getFormat() {
        try{
		if(mPrototype.get("image_format") != null){
			return (String)mPrototype.get("image_format");
		}
        }catch (Exception e){
            e.printStackTrace();
        }
		return "";
	}

	public int getRetrieve() {
        try{
		if(mPrototype.get("retrieve") != null){
			return (int)mPrototype.get("retrieve");
		}
        }catch (Exception e){
            e.printStackTrace();
        }
		return -1;
	}

	public boolean isSVG() {
		// A missing format gives the empty string, so the result is false; "SVG" and "svg" both
		// match.
		return this.getFormat().compareToIgnoreCase("svg") == 0;
	}

	protected void updateDetail() {
		EmapIconInfo lEmapIconInfo;

		mIconList.clear();

        try{
		if(mPrototype.get("icon_list") != null){
			// icon_list must be an ArrayList; any other value throws here and the outer catch
			// leaves the icon list empty.
			ArrayList<Object> lIconList = (ArrayList<Object>)mPrototype.get("icon_list");

			for (Object iconInfo : lIconList) {
                try{
				// The per-entry catch skips a non-map entry without stopping the loop. A later
				// entry with the same GUID replaces an earlier one, and a non-String icon_guid is
				// keyed under the empty string.
				if (((Map<String, Object>)iconInfo).get("icon_guid") != null) {
					lEmapIconInfo = new EmapIconInfo((Map<String, Object>)iconInfo);
					mIconList.put(lEmapIconInfo.getGUID(), lEmapIconInfo);
				}
                }catch (Exception e){
                    e.printStackTrace();
                }
			}
		}
        }catch (Exception e){
            e.printStackTrace();
        }
	}

	public Map<String, EmapIconInfo> getIconList(){
		// Returns the live internal map, so callers that change it change this object's icons.
		return mIconList;
	}

	public EmapIconInfo getEmapIcon(String inIconGUID){
        try{
		if (mIconList != null && mIconList.containsKey(inIconGUID)){
			return mIconList.get(inIconGUID);
		}
        }catch (Exception e){
            e.printStackTrace();
        }
		return null;
	}

	public void setAccessRight(boolean accessRight) {
		mAssessRight = accessRight;
	}

	public boolean isAssessRight() {
		return mAssessRight;
	}

}
