/*
 * Tags a point in time with a recording type and maps recording types to display colors. Types are
 * bit flags combined with OR. The static getColor matches exact combined values instead of testing
 * single bits, and isNormal and the instance getColor both route through it.
 */
package com.zendavel.qvr.uicomponent;

import android.graphics.Color;

public class RecBlock {
    /**
     * Each base type is a single bit; the combined constants below OR these together, e.g.
     * Regular_Alarm is 0x01 | 0x04 = 0x05, and 0x100 appears only inside the Backup combinations.
     */
    public static final int Recording_Type_No_Recording             = 0x00;
    public static final int Recording_Type_Alarm_Recording          = 0x01;
    public static final int Recording_Type_Pre_Recording            = 0x02;
    public static final int Recording_Type_Manual_Recording         = 0x08;
    public static final int Recording_Type_Edge_Recording           = 0x10;
    public static final int Recording_Type_Invalid_Recording        = 0x20;
    public static final int Recording_Type_Latency_Recording        = 0x40;
    public static final int Recording_Type_Latency_Alarm_Recording  = 0x80;
    public static final int Recording_Type_Backup_Alarm_Recording   = 0x100 | Recording_Type_Alarm_Recording;
    public static final int Recording_Type_Regular_Recording        = 0x04;
    public static final int Recording_Type_Regular_Alarm_Recording  = Recording_Type_Alarm_Recording | Recording_Type_Regular_Recording;
    public static final int Recording_Type_Regular_Edge_Recording   = Recording_Type_Edge_Recording | Recording_Type_Regular_Recording;
    public static final int Recording_Type_Regular_Invalid_Recording= Recording_Type_Invalid_Recording | Recording_Type_Regular_Recording;
    public static final int Recording_Type_Backup_Regular_Recording = 0x100 | Recording_Type_Regular_Recording;
    public static final int Recording_Type_Regular_Alarm_Edge_Recording = Recording_Type_Alarm_Recording | Recording_Type_Edge_Recording | Recording_Type_Regular_Recording;

    /**
     * Parsed once so that getColor and isNormal compare against the same int value.
     */
    public static final int   Recording_COLOR_NORMAL = Color.parseColor("#2e5793");

    protected long mTime;
    protected int mType;

    public RecBlock(long time, int type)
    {
        this.mTime = time;
        this.mType = type;
    }

    public long getTime()
    {
        return mTime;
    }
    public int getType() {return  mType;}
    /**
     * Matches the whole type value, so a combination not listed, such as Regular_Edge (0x10 | 0x04
     * = 0x14), falls to default and gets the normal color. No-recording maps to a fully
     * transparent color, and any exception also yields fully transparent.
     */
    public static int getColor(int type) {
        try {
            switch (type) {
                case RecBlock.Recording_Type_No_Recording:
                    return Color.parseColor("#00000000");
                case RecBlock.Recording_Type_Manual_Recording:
                case RecBlock.Recording_Type_Regular_Recording:
                    return Recording_COLOR_NORMAL;
                case RecBlock.Recording_Type_Edge_Recording:
                    return Color.parseColor("#ffe153");
                case RecBlock.Recording_Type_Alarm_Recording:
                case RecBlock.Recording_Type_Pre_Recording:
                case RecBlock.Recording_Type_Regular_Alarm_Recording:
                case RecBlock.Recording_Type_Regular_Alarm_Edge_Recording:
                case RecBlock.Recording_Type_Latency_Alarm_Recording:
                case RecBlock.Recording_Type_Backup_Alarm_Recording:
                    return Color.parseColor("#ea6046");
                default: return Recording_COLOR_NORMAL;
            }
        } catch(Exception e) {
            e.printStackTrace();
            return Color.argb(0,0,0,0);
        }
    }

    public int getColor() {return getColor(this.mType);}
    /**
     * True for manual, regular and every unlisted type, since all of them return
     * Recording_COLOR_NORMAL; for example Latency_Recording (0x40) counts as normal.
     */
    public static boolean isNormal(int type) {
        return getColor(type) == Recording_COLOR_NORMAL;
    }
}
