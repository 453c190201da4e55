package com.zendavel.qvr.face.search;

import android.content.Context;
import android.content.DialogInterface;

import com.zendavel.qvr.R;
import com.zendavel.qvr.common.CommonFunctions;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-select picker for the profiles recognized in a photo-search query image.
 *
 * <p>One multi-choice list covers both registered profiles and recognized stranger faces. Strangers
 * are labelled with their id since the server returns stranger ids, not names.
 */
public final class PhotoSearchProfileSelectDialog {

    /** Callback for profile selection settling. */
    public interface Listener {
        /**
         * Fired when the user confirms the selection with OK.
         *
         * @param profiles  names of the registered profiles the user picked
         * @param strangers ids of the unrecognized strangers the user picked
         */
        void onProfilesPicked(List<String> profiles, List<String> strangers);

        /**
         * Fired when the picker closes with nothing confirmed (Cancel, back press, tap-outside).
         */
        void onCancelled();
    }

    /**
     * Only static use through show(); no instances.
     */
    private PhotoSearchProfileSelectDialog() {
    }

    /**
     * Show the picker. All items are pre-selected (checked) on open; deselect any to exclude them.
     *
     * @param context    host context for building the dialog
     * @param profiles   registered profile names detected in the photo
     * @param strangers  ids of unrecognized strangers detected in the photo
     * @param listener   settles the selection (see {@link Listener})
     */
    public static void show(Context context,
                            final List<String> profiles,
                            final List<String> strangers,
                            final Listener listener) {
        // Order is profiles first, then strangers; the OK handler maps indices back using this
        // layout.
        List<String> labels = new ArrayList<>(profiles.size() + strangers.size());
        labels.addAll(profiles);
        for (String id : strangers) { // ids have no human names; disambiguate by id
            labels.add(context.getString(R.string.face_unregistered_with_id, id));
        }
        final int total = labels.size();
        // Shared with the click listeners: changed on each toggle and read only when OK is
        // pressed.
        final boolean[] checked = new boolean[total];
        for (int i = 0; i < total; i++) {
            checked[i] = true; // default: include every detected profile
        }

        CommonFunctions.createAlertDialogV2(context)
                .setTitle(R.string.face_section_profile)
                .setMultiChoiceItems(labels.toArray(new CharSequence[0]), checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                checked[which] = isChecked;
                            }
                        })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<String> chosenProfiles = new ArrayList<>();
                        // The indices assume profiles and strangers have not changed since show()
                        // built the labels.
                        for (int i = 0; i < profiles.size(); i++) {
                            if (checked[i]) {
                                chosenProfiles.add(profiles.get(i));
                            }
                        }
                        ArrayList<String> chosenStrangers = new ArrayList<>();
                        for (int i = 0; i < strangers.size(); i++) {
                            // Strangers sit after the profiles. Example: with 2 profiles, stranger
                            // 0 is at checked[2].
                            if (checked[profiles.size() + i]) {
                                chosenStrangers.add(strangers.get(i));
                            }
                        }
                        // Either list may be empty, and both are empty if the user unchecks
                        // everything before OK.
                        listener.onProfilesPicked(chosenProfiles, chosenStrangers);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button dismisses rather than cancels, so this is the only
                        // onCancelled call on this path.
                        listener.onCancelled();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back press and tap-outside arrive here, not through the negative button.
                        listener.onCancelled();
                    }
                })
                .show();
    }
}
