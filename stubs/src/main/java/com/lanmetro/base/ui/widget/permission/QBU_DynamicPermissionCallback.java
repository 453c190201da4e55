package com.lanmetro.base.ui.widget.permission;

import java.util.ArrayList;

/**
 * Stand-in for the maker's UI library interface QBU_DynamicPermissionCallback: the outcome of
 * {@link QBU_DynamicPermission#checkPermission(ArrayList)}.
 */
public interface QBU_DynamicPermissionCallback {
    void onPermissionsGranted();

    /** permissionFlagList: the flags still denied. */
    void onPermissionsDenied(ArrayList<Integer> permissionFlagList);
}
