/*
 * Orders list items by the kind chosen at construction. Mail entries are ordered by timestamp,
 * ascending or descending. Slide-menu entries are ordered by the id of their attached item:
 * non-negative ids come first in ascending order, then negative ids from closest to zero outward.
 * Any other sort type returns 0 for every pair, so the order is left as it is. Casts throw
 * ClassCastException if the list holds other types.
 */
package com.zendavel.qvr.common;

import com.zendavel.qdk.qtshttp.mailstation.MMSMailEntry;
import com.lanmetro.base.ui.activity.fragment.slidemenudata.SlideMenuGroupItemInfo;
import com.lanmetro.base.ui.activity.fragment.slidemenudata.SlideMenuItem;

import java.util.Comparator;

public class ListComparator implements Comparator<Object> {
    public static final int SORTING_MAIL_LIST_BY_DATE = 0x0001;
    public static final int SORTING_SLIDE_MENU_BY_ID = 0x0002;
    private static final int SORTING_TYPE_OFFSET = 0x000F;

    public static final int SORTING_TYPE_ORDER_ASC = 0x0010;
    public static final int SORTING_TYPE_ORDER_DESC = 0x0020;

    private static final int SORTING_TYPE_ORDER_OFFSET = 0x00F0;

    int mSortType;
    /**
     * -1 means no order was given, and compare then uses ascending.
     */
    int mSortOrder = -1;

    public ListComparator(int sortType){
        mSortType = sortType;
    }

    public ListComparator(int sortType, int sortOrder){
        mSortType = sortType;
        mSortOrder = sortOrder;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        int sortOrder = SORTING_TYPE_ORDER_ASC;
        if(mSortOrder != -1){
            sortOrder = mSortOrder;
        }
        int ret = 0;
        switch (mSortType){
            case SORTING_MAIL_LIST_BY_DATE:
                ret = compareMailListByDate(lhs, rhs, sortOrder);
                break;
            case SORTING_SLIDE_MENU_BY_ID:
                ret = compareSlideMenuById(lhs, rhs);
                break;
            default:
                ret = 0;
        }

        return ret;
    }

    private int compareMailListByDate(Object lhs, Object rhs, int sortOrder){
        MMSMailEntry entry1 = null;
        MMSMailEntry entry2 = null;

        // Only bits 0x00F0 are tested. Any value other than ASC in that field, including DESC or
        // 0, swaps the operands, which reverses the ordering.
        if((sortOrder & SORTING_TYPE_ORDER_OFFSET) == SORTING_TYPE_ORDER_ASC){
            entry1 = (MMSMailEntry) lhs;
            entry2 = (MMSMailEntry) rhs;
        }else{
            entry1 = (MMSMailEntry) rhs;
            entry2 = (MMSMailEntry) lhs;
        }

        // Equal timestamps return 0, so entries with the same timestamp are reported as equal.
        if(entry1.getTimeStamp() < entry2.getTimeStamp()){
            return -1;
        }else{
            if(entry1.getTimeStamp() == entry2.getTimeStamp()){
                return 0;
            }else{
                return 1;
            }
        }
    }

    /**
     * Example: ids [3, -1, 0, -5] sort to [0, 3, -1, -5].
     */
    private int compareSlideMenuById(Object lhs, Object rhs){
        SlideMenuGroupItemInfo menuInfo1 = (SlideMenuGroupItemInfo) lhs;
        SlideMenuGroupItemInfo menuInfo2 = (SlideMenuGroupItemInfo) rhs;

        SlideMenuItem item1 = (SlideMenuItem) menuInfo1.getItemAttached();
        SlideMenuItem item2 = (SlideMenuItem) menuInfo2.getItemAttached();

        // The four branches cover every sign combination. Only equal ids fall through to return 0.
        if(item1.mId >= 0 && item2.mId >= 0){
            if(item1.mId < item2.mId){
                return -1;
            }else if(item1.mId > item2.mId){
                return 1;
            }
        }else if(item1.mId >= 0 && item2.mId < 0){
            return -1;
        }else if(item1.mId < 0 && item2.mId >= 0){
            return 1;
        }else if(item1.mId < 0 && item2.mId < 0){
            //get reverse order of negative id
            if(item1.mId < item2.mId){
                return 1;
            }else if(item1.mId > item2.mId){
                return -1;
            }
        }

        return 0;
    }
}
