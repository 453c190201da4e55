/*
 * Holds one cell of a matrix layout: its grid position and span, type, stream choice, digital-zoom
 * rectangle and fisheye pan/tilt/zoom. It also keeps a prototype map from which the guid and the
 * nested "versatile_prop" settings are read. Cells are plain value holders. clone copies each
 * field shallowly, so a clone shares the prototype map with its source.
 */
package com.zendavel.qvr.uicomponent;

import java.util.HashMap;
import java.util.Map;

public class QMatrixCell implements Cloneable {
    protected int mType = QMatrixViewInfo.CELL_TYPE_CAMERA;

    protected int nCols = 0;
    protected int nRows = 1;
    protected int nColSpan = 0;
    protected int nRowSpan = 1;
    protected int nStream = 0;
    protected boolean mAutoStream = false;

    /**
     * The digital zoom values start at -1 and stay there until setDigitalZoom is called.
     */
    protected double mDigitalHeight = -1;
    protected double mDigitalWidth = -1;
    protected double mDigitalX = -1;
    protected double mDigitalY = -1;

    /**
     * The fisheye defaults are pan 0, tilt 0 and zoom 1.
     */
    protected float mPan = 0;
    protected float mTilt = 0;
    protected float mZoom = 1;

    protected int nScaleType = -1;
    protected String mChannelGUID = "";
    /**
     * The getters read "guid" as a String and "versatile_prop" as a nested Map from this map.
     */
    protected Map<String, Object> mPrototype = new HashMap<String, Object>();

    /**
     * The arguments come in the order column, column span, row, row span, which differs from the
     * field order.
     */
    public QMatrixCell(int Cols, int ColSpan, int Rows, int RowSpan)
    {
        nCols = Cols;
        nColSpan = ColSpan;
        nRows = Rows;
        nRowSpan = RowSpan;
    }

    /**
     * Object.clone copies fields one by one, so mPrototype and its nested maps are shared, not
     * duplicated.
     */
    public QMatrixCell clone() throws CloneNotSupportedException
    {
        return (QMatrixCell) super.clone();
    }

    public int getType(){
        return mType;
    }

    public void setType(int nType){
        mType = nType;
    }

    public int getCols(){
        return nCols;
    }

    public int getRows(){
        return nRows;
    }

    public int getColSpan(){
        return nColSpan;
    }

    public int getRowSpan(){
        return nRowSpan;
    }

    public String getChannelGUID(){
        return mChannelGUID;
    }

    public void setStrChannelGUID(String mGUID){
        mChannelGUID = mGUID;
    }

    public String getEmapGUID(){
        return getVersatilePropStringValue("emap_guid");
    }

    public String getWebBrowserURL(){
        return getVersatilePropStringValue("url");
    }

    /**
     * Returns the value only when versatile_prop exists, is a Map, has the key and maps it to a
     * String. Every other case, including a thrown exception, gives ""; for example, a key holding
     * the number 5 returns "".
     */
    public String getVersatilePropStringValue(String key){
        try {
            if(mPrototype.containsKey("versatile_prop")
                    && mPrototype.get("versatile_prop") instanceof  Map
                    && ((Map)mPrototype.get("versatile_prop")).containsKey(key)
                    && ((Map)mPrototype.get("versatile_prop")).get(key) instanceof String){
                    return (String)((Map)mPrototype.get("versatile_prop")).get(key);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Applies the same checks as the string form but for Boolean; missing or non-Boolean values
     * yield false.
     */
    public Boolean getVersatilePropBooleanValue(String key){
        try {
            if(mPrototype.containsKey("versatile_prop")
                    && mPrototype.get("versatile_prop") instanceof  Map
                    && ((Map)mPrototype.get("versatile_prop")).containsKey(key)
                    && ((Map)mPrototype.get("versatile_prop")).get(key) instanceof Boolean){
                return (Boolean)((Map)mPrototype.get("versatile_prop")).get(key);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unlike the typed getters, this makes no checks and returns null when versatile_prop is
     * absent.
     */
    public Map<String, Object> getVersatileProp(){
        return (Map<String, Object>) mPrototype.get("versatile_prop");
    }

    public void setStreamIdx(int nIdx){
        nStream = nIdx;
    }

    public int getStreamIdx(){
        return nStream;
    }

    public void setAutoStream(boolean bStream){
        mAutoStream = bStream;
    }

    public boolean getAutoStream(){
        return mAutoStream;
    }

    public int getScaleType() {
        return nScaleType;
    }

    public void setScaleType(int nType) {
        nScaleType = nType;
    }

    /**
     * Replaces the map by reference, so later changes to the caller's map show through the
     * getters.
     */
    public void setPrototype(Map<String, Object> prototype)
    {
        mPrototype = prototype;
    }

    /**
     * A missing guid gives "". A non-String guid throws ClassCastException inside the try, which
     * is logged, and also gives "".
     */
    public String getGUID(){
        try {
            if (mPrototype.get("guid")!=null) {
                return (String)mPrototype.get("guid");
            }
        }
        catch (Exception e) {
            e.printStackTrace();

        }
        return "";
    }

    /**
     * Note that width comes first and height second, unlike the field declarations.
     */
    public void setDigitalZoom(double width, double height, double x, double y) {
        mDigitalHeight = height;
        mDigitalWidth  = width;
        mDigitalX      = x;
        mDigitalY      = y;
    }

    public void setFisheyePTZToCell(float pan, float tilt, float zoom ) {
        mPan = pan;
        mTilt = tilt;
        mZoom = zoom;
    }

    public float getFisheyePan() { return mPan; }
    public float getFisheyeTilt() { return mTilt; }
    public float getFisheyeZoom() { return mZoom; }

    public boolean isFisheye() {
        return mType == QMatrixViewInfo.CELL_TYPE_FISHEYE;
    }

    public double getDigitalZoomHeight() {
        return mDigitalHeight;
    }
    public double getDigitalZoomWidth() {
        return mDigitalWidth;
    }
    public double getDigitalZoomX() {
        return mDigitalX;
    }
    public double getDigitalZoomY() {
        return mDigitalY;
    }

}
