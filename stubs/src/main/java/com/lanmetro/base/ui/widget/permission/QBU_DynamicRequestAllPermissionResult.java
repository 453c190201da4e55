package com.lanmetro.base.ui.widget.permission;

/**
 * Stand-in for the maker's UI library interface QBU_DynamicRequestAllPermissionResult: told
 * whether all requested permissions were granted.
 */
public interface QBU_DynamicRequestAllPermissionResult {
    void onRequestFinished(boolean allGranted);
}
