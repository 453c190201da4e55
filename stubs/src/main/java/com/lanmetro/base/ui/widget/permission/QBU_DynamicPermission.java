package com.lanmetro.base.ui.widget.permission;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the maker's UI library class QBU_DynamicPermission: asks for the Android
 * permissions behind a list of permission flags through the fragment's permission request, and
 * tells the callback when all are granted or which flags stay denied. The fragment forwards its
 * results to {@link #onPermissionsGranted(int, List)} / {@link #onPermissionsDenied(int, List)}.
 */
public class QBU_DynamicPermission {
    public static final int PERMISSION_STORAGE = 1;
    public static final int PERMISSION_CAMERA = 2;
    public static final int PERMISSION_MICROPHONE = 3;
    public static final int PERMISSION_NOTIFICATION = 4;
    public static final int REQUEST_CODE = 7001;

    private final Fragment mFragment;
    private final QBU_DynamicPermissionCallback mCallback;
    private ArrayList<Integer> mFlags = new ArrayList<>();

    public QBU_DynamicPermission(Fragment fragment, QBU_DynamicPermissionCallback callback) {
        mFragment = fragment;
        mCallback = callback;
    }

    /** The Android permissions a flag stands for. */
    static String[] permissionsOf(int flag) {
        switch (flag) {
            case PERMISSION_STORAGE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
                }
                return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            case PERMISSION_CAMERA:
                return new String[]{Manifest.permission.CAMERA};
            case PERMISSION_MICROPHONE:
                return new String[]{Manifest.permission.RECORD_AUDIO};
            case PERMISSION_NOTIFICATION:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return new String[]{Manifest.permission.POST_NOTIFICATIONS};
                }
                return new String[0];
            default:
                return new String[0];
        }
    }

    /** The flags of mFlags with a permission not granted yet. */
    private ArrayList<Integer> deniedFlags() {
        ArrayList<Integer> denied = new ArrayList<>();
        for (Integer flag : mFlags) {
            for (String permission : permissionsOf(flag)) {
                if (ContextCompat.checkSelfPermission(mFragment.requireContext(), permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    denied.add(flag);
                    break;
                }
            }
        }
        return denied;
    }

    /** Requests what the flags need; the callback hears at once when nothing is missing. */
    public void checkPermission(ArrayList<Integer> permissionFlagList) {
        mFlags = permissionFlagList != null ? new ArrayList<>(permissionFlagList) : new ArrayList<>();
        ArrayList<Integer> denied = deniedFlags();
        if (denied.isEmpty()) {
            mCallback.onPermissionsGranted();
            return;
        }
        Set<String> request = new LinkedHashSet<>();
        for (Integer flag : denied) {
            for (String permission : permissionsOf(flag)) {
                request.add(permission);
            }
        }
        mFragment.requestPermissions(request.toArray(new String[0]), REQUEST_CODE);
    }

    /** A request came back with these granted: tells the callback if all flags are now met. */
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        ArrayList<Integer> denied = deniedFlags();
        if (denied.isEmpty()) {
            mCallback.onPermissionsGranted();
        } else {
            mCallback.onPermissionsDenied(denied);
        }
    }

    /** A request came back with these denied: tells the callback which flags stay denied. */
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        ArrayList<Integer> denied = deniedFlags();
        if (denied.isEmpty()) {
            mCallback.onPermissionsGranted();
        } else {
            mCallback.onPermissionsDenied(denied);
        }
    }
}
