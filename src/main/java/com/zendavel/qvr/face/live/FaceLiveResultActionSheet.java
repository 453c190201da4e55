/*
 * Builds the per-surface list of actions for a face result and carries out the chosen one, either
 * from a bottom sheet for a live card or from the face instant player. show resolves the route
 * server, asks actionsFor for the LIVE_CARD actions, inflates one row per action and passes a
 * tapped row to run. Each action opens another screen: the instant player, the detail activity
 * with the result packed into extras, profile screens, enrolment, or face search once a time range
 * is picked. Every path routes by the result's own source server and falls back to the caller's
 * id.
 */
package com.zendavel.qvr.face.live;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zendavel.qvr.R;
import com.zendavel.qvr.common.BottomSheets;
import com.zendavel.qvr.face.FaceItemMenu;
import com.zendavel.qvr.face.FaceProfileEnrolment;
import com.zendavel.qvr.face.FaceQuickSearchRange;
import com.zendavel.qvr.face.FaceSearchActivity;
import com.zendavel.qvr.face.detail.FaceResultDetailActivity;
import com.zendavel.qvr.face.model.FaceLiveResult;
import com.zendavel.qvr.face.search.FaceTimeRange;

import java.util.ArrayList;
import java.util.List;

/**
 * Action sheet for a face result, and the action list shared with the face instant player.
 */
public final class FaceLiveResultActionSheet {

    /** Where the menu mounts; decides which actions are offered. */
    public enum Surface {
        /** The live grid card. */
        LIVE_CARD,
        /** Opened from a notification. */
        NOTIFICATION,
        /** Already playing that event: only export, playback handoff and search remain. */
        EVENT_PLAYBACK,
    }

    /**
     * Each action pairs a label string with an icon; the sheet rows use only the label, while the
     * instant player buttons show both.
     */
    enum Action {
        EVENT_PLAYBACK(R.string.face_action_event_playback, R.mipmap.ic_activityviews_playback_dark_prefix),
        EXPORT(R.string.export, R.mipmap.ic_activityviews_export_dark_prefix),
        OPEN_IN_PLAYBACK(R.string.face_action_open_in_playback, R.mipmap.ic_activityviews_playback_dark_prefix),
        VIEW_DETAIL(R.string.face_action_view_detail, R.drawable.ic_face_info),
        PROFILE(R.string.face_section_profile, R.drawable.ic_face_profile_action),
        EDIT_PROFILE(R.string.edit_profile, R.drawable.ic_face_profile_action),
        CREATE_PROFILE(R.string.face_action_create_profile, R.drawable.ic_face_profile_action),
        ADD_TO_PROFILE(R.string.face_action_add_to_profile, R.drawable.ic_face_profile_action),
        SEARCH_THIS(R.string.search, R.mipmap.ic_nav_search_dark_prefix);

        final int labelRes;
        @DrawableRes final int iconRes;

        Action(int labelRes, @DrawableRes int iconRes) {
            this.labelRes = labelRes;
            this.iconRes = iconRes;
        }
    }

    private FaceLiveResultActionSheet() {}

    /**
     * @param serverId fallback server id, used when the result carries no source server of
     *                 its own.
     */
    public static void show(@NonNull Context ctx,
                            @NonNull FaceLiveResult item,
                            @Nullable String serverId) {
        // With no Activity behind the context, or one that is finishing or destroyed, no sheet is
        // built at all.
        Activity act = activityOf(ctx);
        if (act == null || act.isFinishing() || act.isDestroyed()) return;

        // The result's own source server wins over the caller-supplied id.
        String routeServerId = (item.sourceServerID != null && !item.sourceServerID.isEmpty())
                ? item.sourceServerID : serverId;

        // The sheet always mounts as LIVE_CARD, so it offers event playback and detail rather than
        // direct export or playback handoff.
        List<Action> actions = actionsFor(
                Surface.LIVE_CARD,
                item.registered,
                item.profileID != null && !item.profileID.isEmpty(),
                FaceItemMenu.canExport(item.channelID, item.time),
                FaceItemMenu.canPlayback(item.channelID, item.time),
                FaceItemMenu.hasSeed(routeServerId, item.subject, item.resultID));

        LayoutInflater inf = LayoutInflater.from(act);
        // Inflated with no parent; the dialog becomes its container through setContentView below.
        View view = inf.inflate(R.layout.sheet_face_actions, null, false);
        BottomSheetDialog dialog = new BottomSheetDialog(act);

        // Title = the face's display name: profile name, or the stranger label.
        TextView title = view.findViewById(R.id.face_action_title);
        // Same display name the instant player uses as its panel title.
        title.setText(FaceRowFormat.displayName(
                item.registered, item.profileName, item.strangerNum,
                act.getString(R.string.face_unregistered_with_id),
                act.getString(R.string.face_type_unregistered)));

        ViewGroup list = view.findViewById(R.id.face_action_list);
        for (Action a : actions) {
            TextView row = (TextView) inf.inflate(R.layout.face_action_sheet_item, list, false);
            row.setText(a.labelRes);
            // The sheet is dismissed before the action runs. run gets both the caller id and the
            // resolved one because event playback, detail and search take the caller id and
            // resolve it again themselves, while profile and enrolment take the resolved id.
            row.setOnClickListener(v -> {
                dialog.dismiss();
                run(a, act, item, serverId, routeServerId);
            });
            list.addView(row);
        }

        dialog.setContentView(view);
        // Drop the Material sheet's own background so the layout's surface shows.
        View sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        // The Material container is looked up after setContentView and is reset only when found.
        if (sheet != null) sheet.setBackgroundResource(android.R.color.transparent);
        com.zendavel.qvr.common.BottomSheets.openPeeking(dialog, 0.7f);
        dialog.show();
    }

    /** Opens the face instant player for this result, unless the state is already saved. */
    private static void openEventPlayback(@NonNull Activity act,
                                          @NonNull FaceLiveResult item,
                                          @Nullable String serverId) {
        // A FragmentActivity is needed to reach the support FragmentManager; any other Activity
        // gets no player.
        if (!(act instanceof FragmentActivity)) return;
        FragmentManager fm = ((FragmentActivity) act).getSupportFragmentManager();
        // Showing a DialogFragment after state is saved would throw, so the tap is dropped
        // instead.
        if (fm.isStateSaved()) return;
        // Mounted as EVENT_PLAYBACK, so the player offers only export and playback handoff, and
        // nothing when neither is allowed.
        new FaceInstantPlayerFragment(item, serverId, Surface.EVENT_PLAYBACK)
                .show(fm, FaceInstantPlayerFragment.TAG);
    }

    private static void run(@NonNull Action a, @NonNull Activity act,
                            @NonNull FaceLiveResult item, @Nullable String serverId,
                            @Nullable String routeServerId) {
        // Only actions that actionsFor yields for LIVE_CARD are handled; EXPORT and
        // OPEN_IN_PLAYBACK never come from the sheet and fall to default.
        switch (a) {
            // Gets the caller id; the player's constructor resolves the source server itself.
            case EVENT_PLAYBACK: openEventPlayback(act, item, serverId); break;
            case VIEW_DETAIL: openDetail(act, item, serverId); break;
            case PROFILE:
                FaceItemMenu.openProfileDetail(act, routeServerId, item.profileID, item.subject);
                break;
            case EDIT_PROFILE:
                FaceItemMenu.openProfileEdit(act, routeServerId, item.profileID, item.subject);
                break;
            case SEARCH_THIS: openSearchSeeded(act, item, serverId); break;
            case CREATE_PROFILE:
                FaceProfileEnrolment.createProfile(act, routeServerId, item.subject, item.resultID);
                break;
            case ADD_TO_PROFILE:
                FaceProfileEnrolment.addToExistingProfile(act, routeServerId, item.subject, item.resultID);
                break;
            default: break;
        }
    }

    /** Walks the context wrappers down to the hosting Activity, or null. */
    private static Activity activityOf(Context ctx) {
        // An Activity is itself a ContextWrapper, so it is checked before unwrapping; a chain
        // whose base is not a wrapper, as under the application context, ends in null.
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }

    private static void openDetail(@NonNull Context ctx,
                                   @NonNull FaceLiveResult item,
                                   @Nullable String serverId) {
        // The detail screen receives the result as individual face_detail_ extras, including raw
        // values such as the stranger number and confidence.
        android.content.Intent in = new android.content.Intent(ctx,
                FaceResultDetailActivity.class);
        in.putExtra("face_detail_result_id", item.resultID);
        in.putExtra("face_detail_subject", item.subject);
        // Route by the result's own source server, caller id as fallback.
        String routeServerId = (item.sourceServerID != null && !item.sourceServerID.isEmpty())
                ? item.sourceServerID : serverId;
        // Null when the result has no source server and the caller gave none.
        in.putExtra("face_detail_server_id", routeServerId);
        in.putExtra("face_detail_is_registered", item.registered);
        in.putExtra("face_detail_profile_id", item.profileID);
        in.putExtra("face_detail_profile_name", item.profileName);
        in.putExtra("face_detail_profile_key", item.profileKey);
        in.putExtra("face_detail_task_name", item.taskName);
        in.putExtra("face_detail_channel_guid", item.channelID);
        in.putExtra("face_detail_time", item.time);
        in.putExtra("face_detail_age", item.age);
        in.putExtra("face_detail_gender", item.gender);
        in.putExtra("face_detail_emotion", item.emotion);
        in.putExtra("face_detail_mask", item.mask);
        in.putExtra("face_detail_event_source", item.ivaName);
        in.putExtra("face_detail_confidence", item.confidence);
        in.putExtra("face_detail_profile_group", item.profileGroup);
        in.putExtra("face_detail_stranger_num", item.strangerNum);
        ctx.startActivity(in);
    }

    /** Asks for a time range, then opens face search seeded with this result's subject. */
    static void openSearchSeeded(@NonNull Context ctx, @NonNull FaceLiveResult item,
                                 @Nullable String serverId) {
        // The range picker runs first; only its callback starts the search, with the value
        // FaceTimeRange.millisAt gives for the chosen range.
        FaceQuickSearchRange.ask(ctx, range ->
                startSeededSearch(ctx, item, serverId, FaceTimeRange.millisAt(range)));
    }

    private static void startSeededSearch(@NonNull Context ctx, @NonNull FaceLiveResult item,
                                          @Nullable String serverId, long timeRangeMs) {
        // The result's own source server wins; the caller id is the fallback.
        String routeServerId = (item.sourceServerID != null && !item.sourceServerID.isEmpty())
                ? item.sourceServerID : serverId;
        android.content.Intent search = new android.content.Intent(
                ctx, com.zendavel.qvr.face.FaceSearchActivity.class);
        search.putExtra("face_quick_time_range_ms", timeRangeMs);
        // The target server extra is left out entirely when no id could be resolved.
        if (routeServerId != null && !routeServerId.isEmpty()) {
            search.putExtra("face_target_server_id", routeServerId);
        }
        // Registered results seed by profile key and name, sending an empty string for a null;
        // strangers seed by ordinal instead, so only one kind of seed is sent.
        if (item.registered) {
            search.putExtra("face_quick_profile_key",
                    item.profileKey != null ? item.profileKey : "");
            search.putExtra("face_quick_profile_name",
                    item.profileName != null ? item.profileName : "");
        } else {
            // Unregistered: seed by stranger ordinal, empty when there is none.
            String strangerOrdinal = FaceRowFormat.strangerOrdinal(item.strangerNum);
            search.putExtra("face_quick_stranger_num",
                    strangerOrdinal != null ? strangerOrdinal : "");
        }
        ctx.startActivity(search);
    }

    // ---------------------------------------------------------------- matrix

    /**
     * The actions offered for a result on the given surface. The live card offers event
     * playback and detail; other surfaces offer export and playback handoff, and the event
     * playback surface stops there. Profile actions follow, then search.
     */
    static List<Action> actionsFor(@NonNull Surface surface,
                                   boolean registered,
                                   boolean hasRealProfileId,
                                   boolean canExport,
                                   boolean canPlayback,
                                   boolean hasSeed) {
        // Example on the live card with a registered result, a profile id, no export but playback:
        // EVENT_PLAYBACK, VIEW_DETAIL, PROFILE, EDIT_PROFILE, SEARCH_THIS.
        List<Action> out = new ArrayList<>(7);
        if (surface == Surface.LIVE_CARD) {
            // One entry covers both: with export allowed but playback not, EVENT_PLAYBACK is still
            // offered.
            if (canExport || canPlayback) out.add(Action.EVENT_PLAYBACK);
            out.add(Action.VIEW_DETAIL);
        } else {
            if (canExport) out.add(Action.EXPORT);
            if (canPlayback) out.add(Action.OPEN_IN_PLAYBACK);
            // The event playback surface ends here: both flags give EXPORT and OPEN_IN_PLAYBACK,
            // neither gives an empty list.
            if (surface == Surface.EVENT_PLAYBACK) return out;
        }

        // Profile actions need a real profile id.
        if (registered && hasRealProfileId) {
            // Profile viewing shows on every remaining surface, editing only on the live card.
            out.add(Action.PROFILE);
            if (surface == Surface.LIVE_CARD) out.add(Action.EDIT_PROFILE);
        }
        // Creating or extending a profile from a stranger needs a seed.
        if (!registered && hasSeed) {
            // Example on NOTIFICATION with an unregistered result, a seed and export only: EXPORT,
            // CREATE_PROFILE, ADD_TO_PROFILE, SEARCH_THIS.
            out.add(Action.CREATE_PROFILE);
            out.add(Action.ADD_TO_PROFILE);
        }
        // Search is always last on the live card and notification surfaces, whatever else was
        // added.
        out.add(Action.SEARCH_THIS);
        return out;
    }
}
