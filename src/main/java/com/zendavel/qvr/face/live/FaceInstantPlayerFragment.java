/*
 * Shows one face result in the shared instant player and fills its action row from the same action
 * list the face action sheet uses. The constructors resolve the target server once, the result's
 * own source server or else the caller's id, and hand it, the channel and the event time to the
 * base player. The panel hooks format the name, camera and time from the result. bindActions asks
 * actionsFor for the surface's actions and turns each into a button that runs the action through
 * perform and then dismisses the player.
 */
package com.zendavel.qvr.face.live;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendavel.qvr.R;
import com.zendavel.qvr.face.FaceItemMenu;
import com.zendavel.qvr.face.FaceProfileEnrolment;
import com.zendavel.qvr.face.model.FaceLiveResult;
import com.zendavel.qvr.log.InstantPlayerFragment;

import java.util.List;

/**
 * Instant player for one face result, with the face actions offered for the surface it
 * was opened from.
 */
public class FaceInstantPlayerFragment extends InstantPlayerFragment {
    public static final String TAG = "FaceInstantPlayerFragment";

    private final FaceLiveResult mResult;
    /** Server the player and actions target: the result's own source server first. */
    private final String mRouteServerId;
    /** Where this mounted from — feeds which actions are offered. */
    private final FaceLiveResultActionSheet.Surface mSurface;

    /**
     * Defaults the surface to NOTIFICATION, which offers export and playback handoff when allowed,
     * then profile or enrolment actions, then search.
     */
    public FaceInstantPlayerFragment(@NonNull FaceLiveResult item,
                                     @Nullable String routeServerId) {
        this(item, routeServerId, FaceLiveResultActionSheet.Surface.NOTIFICATION);
    }

    public FaceInstantPlayerFragment(@NonNull FaceLiveResult item,
                                     @Nullable String routeServerId,
                                     @NonNull FaceLiveResultActionSheet.Surface surface) {
        // A result without a time passes 0 as the event time.
        super(resolveServerId(item, routeServerId),
                item.channelID,
                item.hasTime() ? item.time : 0L);
        mResult = item;
        // Resolved a second time because the super call has to come first and cannot share a
        // local; both calls give the same id.
        mRouteServerId = resolveServerId(item, routeServerId);
        mSurface = surface;
    }

    /** Recreation only. */
    public FaceInstantPlayerFragment() {
        mResult = null;
        mRouteServerId = null;
        mSurface = FaceLiveResultActionSheet.Surface.NOTIFICATION;
    }

    /** The result's own source server id when it has one, else the supplied fallback. */
    private static String resolveServerId(@NonNull FaceLiveResult item, @Nullable String fallback) {
        String carried = item.sourceServerID;
        // A null or empty source id both fall through to the fallback, which may itself be null.
        return (carried == null || carried.isEmpty()) ? fallback : carried;
    }

    // ---------------------------------------------------------------- header

    @Override
    protected CharSequence panelTitle() {
        return FaceRowFormat.displayName(
                mResult.registered, mResult.profileName, mResult.strangerNum,
                getString(R.string.face_unregistered_with_id),
                getString(R.string.face_type_unregistered));
    }

    @Override
    protected CharSequence panelCameraName() {
        // Shows the dash when the base player has no channel or the channel has no name.
        return (mChannel != null && mChannel.getChannelName() != null) ? mChannel.getChannelName() : FaceRowFormat.DASH;
    }

    @Override
    protected CharSequence panelTimeText() {
        // The time is formatted against the routed server, not the caller's original id.
        return FaceRowFormat.orDash(
                FaceRowFormat.detectionTime(mEventTimeMs, mRouteServerId));
    }

    /** Keyed by result id, or by the event time when there is none. */
    @Override
    protected String snapshotSignature() {
        // A result with id r9 gives face_r9; without an id the signature is face_ followed by the
        // event time in milliseconds.
        return "face_" + (mResult.resultID != null ? mResult.resultID : mEventTimeMs);
    }

    @Override
    protected void bindActions(@NonNull ViewGroup container) {
        // Cleared first so a repeated bind does not stack a second set of buttons.
        container.removeAllViews();

        // Same inputs the action sheet passes in show, except that the surface comes from the
        // constructor; the seed check uses the routed server.
        List<FaceLiveResultActionSheet.Action> actions = FaceLiveResultActionSheet.actionsFor(
                mSurface,
                mResult.registered,
                mResult.profileID != null && !mResult.profileID.isEmpty(),
                FaceItemMenu.canExport(mResult.channelID, mResult.time),
                FaceItemMenu.canPlayback(mResult.channelID, mResult.time),
                FaceItemMenu.hasSeed(mRouteServerId, mResult.subject, mResult.resultID));

        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        for (FaceLiveResultActionSheet.Action action : actions) {
            Button button = (Button) inflater.inflate(
                    R.layout.instant_player_action, container, false);
            button.setText(action.labelRes);
            // Icon sits at the end of the label.
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, action.iconRes, 0);
            // perform runs before dismiss and reads its context from getView, so the order
            // matters.
            button.setOnClickListener(v -> {
                perform(action);
                dismiss();
            });
            container.addView(button);
        }
    }

    private void perform(@NonNull FaceLiveResultActionSheet.Action action) {
        View host = getView();
        // With no view, either not yet created or already torn down, the tap does nothing.
        if (host == null) return;
        // EVENT_PLAYBACK, VIEW_DETAIL and EDIT_PROFILE, which actionsFor only offers on the live
        // card surface, fall to default and do nothing here.
        switch (action) {
            // Both handlers are inherited from the base player.
            case EXPORT: onExportBtnClicked(); break;
            case OPEN_IN_PLAYBACK: openInPlayback(); break;
            case PROFILE:
                FaceItemMenu.openProfileDetail(
                        host.getContext(), mRouteServerId, mResult.profileID, mResult.subject);
                break;
            case CREATE_PROFILE:
                FaceProfileEnrolment.createProfile(
                        host.getContext(), mRouteServerId, mResult.subject, mResult.resultID);
                break;
            case ADD_TO_PROFILE:
                FaceProfileEnrolment.addToExistingProfile(
                        host.getContext(), mRouteServerId, mResult.subject, mResult.resultID);
                break;
            case SEARCH_THIS: {
                // Prefers the hosting Activity as context and falls back to the view's context
                // when the fragment is not attached.
                Context context = getActivity() != null
                        ? getActivity() : host.getContext();
                // openSearchSeeded resolves the server again from the result and arrives at the
                // same id.
                FaceLiveResultActionSheet.openSearchSeeded(context, mResult, mRouteServerId);
                break;
            }
            default: break;
        }
    }

    @Override
    protected CharSequence panelDescription() {
        // Face results supply no description, so null goes back to the base panel.
        return null;
    }

    @Override
    protected int panelLevelIconRes() {
        // No level icon is supplied for face results.
        return 0;
    }
}
