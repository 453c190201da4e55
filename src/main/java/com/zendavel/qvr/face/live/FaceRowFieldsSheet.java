package com.zendavel.qvr.face.live;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zendavel.qvr.R;
import com.zendavel.qvr.common.BottomSheets;

/**
 * Bottom sheet with one checkbox per {@link FaceRowFields.Option}, grouped into registered and
 * unregistered sections, opened at a 0.7 peek via {@link BottomSheets}.
 */
public final class FaceRowFieldsSheet {

    /** Fired after each toggle is applied to the fields. */
    public interface OnChanged {
        void onFieldChanged(@NonNull FaceRowFields fields, @NonNull FaceRowFields.Option option, boolean visible);
    }

    private FaceRowFieldsSheet() {
        // stateless
    }

    /**
     * Opens the settings sheet, or returns null without showing anything when the host
     * activity is already finishing or destroyed.
     */
    @Nullable
    public static BottomSheetDialog show(@NonNull final Activity activity,
                                         @NonNull final FaceRowFields fields,
                                         @NonNull final OnChanged listener) {
        // Showing a dialog on a finishing or destroyed activity fails, so nothing is built.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }

        final LayoutInflater inflater = LayoutInflater.from(activity);
        // A null parent is used because the dialog becomes the parent through setContentView.
        final View content = inflater.inflate(R.layout.sheet_face_row_fields, null, false);
        final BottomSheetDialog dialog = new BottomSheetDialog(activity);

        final LinearLayout registeredGroup = content.findViewById(R.id.face_fields_registered);
        final LinearLayout strangerGroup = content.findViewById(R.id.face_fields_unregistered);
        // Enum declaration order sets the checkbox order within each section.
        for (FaceRowFields.Option option : FaceRowFields.Option.values()) {
            final LinearLayout group = option.registered ? registeredGroup : strangerGroup;
            group.addView(item(inflater, group, option, fields, listener));
        }

        dialog.setContentView(content);

        // Transparent sheet container so the layout's own background shows through.
        final View bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.setBackgroundResource(android.R.color.transparent);
        }

        BottomSheets.openPeeking(dialog, 0.7f);
        dialog.show();
        return dialog;
    }

    private static View item(@NonNull LayoutInflater inflater,
                             @NonNull ViewGroup parent,
                             @NonNull FaceRowFields.Option option,
                             @NonNull FaceRowFields fields,
                             @NonNull OnChanged listener) {
        CheckBox item = (CheckBox) inflater.inflate(
                R.layout.face_row_field_item, parent, false);
        item.setText(option.labelRes);
        // The initial state is set before the listener is attached, so populating the sheet fires
        // no callbacks.
        item.setChecked(fields.isOn(option));
        item.setOnCheckedChangeListener((v, isChecked) -> {
            // This mutates the caller's fields instance in place. The sheet itself never persists
            // the toggle.
            fields.set(option, isChecked);
            listener.onFieldChanged(fields, option, isChecked);
        });
        return item;
    }
}
