package com.lanmetro.base.ui.permission;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.util.List;

/**
 * Stand-in for the maker's UI library interface QBU_PermissionCallbacks: told which of the
 * requested permissions were granted and which denied.
 */
public interface QBU_PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {
    void onPermissionsGranted(int requestCode, @NonNull List<String> perms);

    void onPermissionsDenied(int requestCode, @NonNull List<String> perms);
}
