/*
 * Builds a lookup from camera identifiers to fisheye size lists, then picks dewarp parameters for
 * a given frame size. The list constructor takes nested brand and model maps, and arrangeData
 * flattens them into mMapUMSIDFisheyeSupportTable. Each key is the brand id followed by the model
 * id, with every "0x" removed. GetFisheyeDewarpSetting reads that map and returns the parameters
 * of a size entry whose dimensions match. If none matches it falls back to the first entry, and
 * for an unknown key it returns an all-zero FisheyeSize. The map is only written by arrangeData,
 * which the list constructor calls once.
 */
package com.zendavel.qvr.qtshttp.qvrstation;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PanguFisheyeSupportTable {
    protected ArrayList<Object> mDefaultCameraList = new ArrayList<Object>();
    /**
     * Each value is the raw size_list from the input, with elements expected to be maps holding h,
     * w, v, latitude, ratio, x and y.
     */
    protected Map<String, ArrayList> mMapUMSIDFisheyeSupportTable = new HashMap<String, ArrayList>();

    /**
     * Every field stays zero unless a size entry was found for the camera, so callers get zeros
     * for an unknown camera.
     */
    public class FisheyeSize
    {
        public int nH = 0;
        public int nW = 0;
        public int nV = 0;
        public int fLatitude = 0;
        public double fRatio = 0;
        public double fX = 0;
        public double fY = 0;
    }

    public PanguFisheyeSupportTable()
    {
        try {
            mDefaultCameraList = new ArrayList<Object>();
            mMapUMSIDFisheyeSupportTable = new HashMap<String, ArrayList>();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps the caller's list by reference and indexes it at once; a null list makes arrangeData
     * throw, which is caught here and leaves the table empty.
     */
    public PanguFisheyeSupportTable(ArrayList DefaultCameraList)
    {
        try {
            mDefaultCameraList = DefaultCameraList;
            arrangeData();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void arrangeData()
    {
        // Clearing first means a second call rebuilds the table from mDefaultCameraList instead of
        // merging into stale keys.
        mMapUMSIDFisheyeSupportTable.clear();

        for (int i= 0; i < mDefaultCameraList.size(); i++)
        {
            // Failures are caught per brand, so a malformed model entry (for example one that is
            // not a map) skips the rest of that brand's models but not later brands.
            try {
                Map<String, Object> mapBrand = (Map<String, Object>)mDefaultCameraList.get(i);

                if (!mapBrand.containsKey("brand_id") || !mapBrand.containsKey("model_list") )
                    continue;
                if (!(mapBrand.get("brand_id") instanceof String))
                    continue;
                if (!(mapBrand.get("model_list") instanceof ArrayList))
                    continue;

                String strBrand = (String) mapBrand.get("brand_id");
                ArrayList arrModelList = (ArrayList)mapBrand.get("model_list");

                //loop model list
                for (int nModel = 0; nModel < arrModelList.size(); nModel++)
                {
                    Map<String, Object> mapModel = (Map<String, Object>)arrModelList.get(nModel);

                    if (!mapModel.containsKey("model_id") || !mapModel.containsKey("size_list") )
                        continue;
                    if (!(mapModel.get("model_id") instanceof String))
                        continue;
                    if (!(mapModel.get("size_list") instanceof ArrayList))
                        continue;

                    //create UMSID
                    String strModel = (String) mapModel.get("model_id");
                    // Example: brand_id "0x12" and model_id "0x0A" give key "120A"; a later model
                    // producing the same key overwrites the earlier size list.
                    String strUMSID = strBrand.replace("0x", "") + strModel.replace("0x","");

                    //put size list in the table by umsid
                    ArrayList arrSizeList = (ArrayList)mapModel.get("size_list");
                    mMapUMSIDFisheyeSupportTable.put(strUMSID, arrSizeList);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    //search the dewarp setting by umsid (brandid+modelid)
    public FisheyeSize GetFisheyeDewarpSetting(String strUMSID, int nH, int nW) {
        FisheyeSize FSize = new FisheyeSize();
        try {
            if (!mMapUMSIDFisheyeSupportTable.containsKey(strUMSID) )
                return FSize;

            ArrayList arrSizeList = mMapUMSIDFisheyeSupportTable.get(strUMSID);

            //loop size list, search the suitable size
            for (int i = 0; i < arrSizeList.size(); i++) {
                Map<String, Object> mapSize = (Map<String, Object>) arrSizeList.get(i);
                // Each value is cast through Integer or Double, so an entry holding another number
                // type throws, is caught here, and is skipped.
                try {
                    int nHTable = (int) mapSize.get("h");
                    int nWTable = (int) mapSize.get("w");
                    int nV = (int) mapSize.get("v");
                    int fLatitude = (int) mapSize.get("latitude");
                    double fRatio = (double) mapSize.get("ratio");
                    double fX = (double) mapSize.get("x");
                    double fY = (double) mapSize.get("y");

                    // A match needs the requested height to equal the table's w and the requested
                    // width to equal the table's h, so a request of 1080 by 1920 matches an entry
                    // with w 1080 and h 1920; the returned nH and nW equal the requested values.
                    if (nH == nWTable && nW == nHTable) {
                        FSize.nH = nWTable;
                        FSize.nW = nHTable;
                        FSize.nV = nV;
                        FSize.fLatitude = fLatitude;
                        FSize.fRatio = fRatio;
                        FSize.fX = fX;
                        FSize.fY = fY;
                        Log.d("FisheyeSupportTable", String.format("umsid:%s Latitude:%d", strUMSID, fLatitude));
                        //found the suitable size for the model
                        return FSize;
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            //not found, use the first size of the table as default
            Map<String, Object> mapSize = (Map<String, Object>)arrSizeList.get(0);
            // An empty size list makes the get(0) call throw; the outer catch then leaves the
            // all-zero result.
            if (mapSize != null) {
                try {
                    int nV = (int) mapSize.get("v");
                    int fLatitude = (int) mapSize.get("latitude");
                    double fRatio = (double) mapSize.get("ratio");
                    double fX = (double) mapSize.get("x");
                    double fY = (double) mapSize.get("y");

                    // The fallback keeps the requested dimensions and takes only v, latitude,
                    // ratio, x and y from the first entry.
                    FSize.nH = nH;
                    FSize.nW = nW;
                    FSize.nV = nV;
                    FSize.fLatitude = fLatitude;
                    FSize.fRatio = fRatio;
                    FSize.fX = fX;
                    FSize.fY = fY;
                    Log.d("FisheyeSupportTable(not suitable)", String.format("umsid:%s Latitude:%d", strUMSID, fLatitude));
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return FSize;
    }
}
