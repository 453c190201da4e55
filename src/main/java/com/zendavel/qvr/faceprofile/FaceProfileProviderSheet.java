package com.zendavel.qvr.faceprofile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zendavel.qvr.R;
import com.zendavel.qvr.service.QVRServiceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the face service whose profiles the Face profile screen opens: with one service (or none)
 * of the current server it goes on at once, with several it asks in a bottom sheet.
 */
public final class FaceProfileProviderSheet {

    /** Receives the chosen server and the face service subject ("" for the server's own). */
    public interface Callback {
        void onProviderPicked(String serverId, String subject);
    }

    private FaceProfileProviderSheet() {
    }

    /** Shows the face service choice of serverId, or calls back at once when there is no choice. */
    public static void show(Activity activity, String serverId, Callback callback) {
        List<QVRServiceManager.FaceServiceRef> refs = new ArrayList<>();
        for (QVRServiceManager.FaceServiceRef ref : QVRServiceManager.getInstance().getAllFaceServiceRefs()) {
            if (serverId.equals(ref.serverId)) refs.add(ref);
        }
        List<FaceServerGroups.Group> groups = FaceServerGroups.group(refs);
        if (groups.size() <= 1) {
            callback.onProviderPicked(serverId, groups.isEmpty() ? "" : FaceServerGroups.subjectFor(groups.get(0), ""));
            return;
        }
        LayoutInflater inf = LayoutInflater.from(activity);
        View view = inf.inflate(R.layout.sheet_face_actions, null, false);
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        ((TextView) view.findViewById(R.id.face_action_title)).setText(R.string.qvr_face_profile);
        ViewGroup list = view.findViewById(R.id.face_action_list);
        for (FaceServerGroups.Group g : groups) {
            TextView row = (TextView) inf.inflate(R.layout.face_action_sheet_item, list, false);
            String label = g.rep.service.sourceLabel();
            row.setText(label.isEmpty() ? g.rep.service.displayName() : label);
            // A group with no enabled service is shown but cannot be picked.
            row.setEnabled(!g.disabled);
            row.setOnClickListener(v -> {
                dialog.dismiss();
                callback.onProviderPicked(g.serverId(), FaceServerGroups.subjectFor(g, ""));
            });
            list.addView(row);
        }
        dialog.setContentView(view);
        dialog.show();
    }
}
