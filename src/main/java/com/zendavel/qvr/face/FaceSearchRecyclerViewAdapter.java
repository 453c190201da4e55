/*
 * Turns a list of per-result metadata maps into RecyclerView rows that show a name, an info
 * column, a relative time and a thumbnail, and sends row taps to the parent fragment. The adapter
 * keeps its own list of the caller's maps, adds to it with appendRows and empties it with clear.
 * On each bind the holder stores the row map, and every binder then reads fields from it by string
 * key. The thumbnail first tries the face-search result image and, if that is missing or fails,
 * asks for a channel snapshot URL asynchronously at the row's time. Every asynchronous callback
 * checks that the holder still holds the same map by identity, so a recycled holder never shows
 * another row's image.
 */
package com.zendavel.qvr.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.zendavel.qvr.R;
import com.zendavel.qvr.face.search.FaceSearchTimestamps;
import com.zendavel.qvr.common.GlideComponent.GlideApp;
import com.zendavel.qvr.face.live.FaceCropTransformation;
import com.zendavel.qvr.face.live.FaceInfoColumn;
import com.zendavel.qvr.face.live.FaceRowFields;
import com.zendavel.qvr.face.live.FaceRowFormat;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.SnapshotURLCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Backs the Face Search result RecyclerView on FaceSearchResultFragment: a vertical list of result rows.
 */
public class FaceSearchRecyclerViewAdapter extends RecyclerView.Adapter<FaceSearchRecyclerViewAdapter.FaceResultViewHolder> {
    /**
     * Static, so it is looked up once when the class loads and shared by the adapter and every
     * holder for channel lookup, image URLs and face-service data.
     */
    protected static QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    private final LayoutInflater mLayoutInflater;
    private FaceSearchResultFragment mParentFragment = null;
    /**
     * The adapter's own list: the constructor and appendRows copy element references into it, so
     * later changes to the caller's list don't shift positions here, but edits to the maps
     * themselves are seen.
     */
    private final ArrayList<Map<String, Object>> mRows = new ArrayList<>();

    /** Target decode size for the snapshot. */
    private static final int THUMB_MAX_PX = 480;

    /**
     * A null row list leaves the adapter empty.
     */
    public FaceSearchRecyclerViewAdapter(Context context, FaceSearchResultFragment parentFragment, List<Map<String, Object>> rows) {
        mLayoutInflater = LayoutInflater.from(context);
        mParentFragment = parentFragment;
        if (rows != null) {
            mRows.addAll(rows);
        }
    }

    /**
     * Null or empty input returns without notifying, so no empty insert range is ever reported.
     */
    public void appendRows(List<Map<String, Object>> rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        // Taken before addAll so it is the index of the first new row; with 20 rows and 10
        // appended, rows 20 through 29 are reported inserted and existing rows are not rebound.
        int startPosition = mRows.size();
        mRows.addAll(rows);
        notifyItemRangeInserted(startPosition, rows.size());
    }

    /**
     * Every row is gone, so the whole set is reported changed rather than a range.
     */
    public void clear() {
        mRows.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public FaceResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.face_log_row, parent, false);
        return new FaceResultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FaceResultViewHolder holder, final int position) {
        // Set on every bind so the holder's click handler and targetServerId can reach this
        // adapter and its fragment even when the holder is reused.
        holder.setAdapter(this);
        // A bad row only prints a stack trace, so one malformed map doesn't break binding of the
        // rest of the list.
        try {
            Map<String, Object> metadata = mRows.get(position);
            if (metadata != null) {
                holder.setMetadataInfo(position, metadata);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    /**
     * Forwards only when both a parent fragment and row metadata exist; otherwise the tap is
     * ignored.
     */
    public void OnItemClick(int position, Map<String, Object> metadata) {
        if (mParentFragment != null && metadata != null) {
            mParentFragment.OnItemClick(position, metadata);
        }
    }

    /**
     * Holds the bound row map and position; the map starts empty so any key lookup before the
     * first bind yields "" or null instead of failing.
     */
    public static class FaceResultViewHolder extends RecyclerView.ViewHolder {
        private final TextView mName;
        private final FaceInfoColumn mInfo;
        private final ImageView mSnapshot;
        private final TextView mSnapshotTime;
        private FaceSearchRecyclerViewAdapter mAdapter = null;
        private Map<String, Object> mMetadataInfo = new HashMap<>();
        /**
         * The position given at bind time, reported unchanged on click until the holder is bound
         * again.
         */
        private int mPosition = 0;

        FaceResultViewHolder(View itemView) {
            super(itemView);
            mName = itemView.findViewById(R.id.tvProfileName);
            mInfo = new FaceInfoColumn(itemView);
            mSnapshot = itemView.findViewById(R.id.imFaceSnapshot);
            mSnapshotTime = itemView.findViewById(R.id.tvSnapshotTime);
            // The lambda reads mPosition and mMetadataInfo when the tap happens, so it always
            // reports the row bound most recently.
            itemView.setOnClickListener(v -> {
                if (mAdapter != null) {
                    mAdapter.OnItemClick(mPosition, mMetadataInfo);
                }
            });

            // Search-result item context menu.
            View btnMore = itemView.findViewById(R.id.imMore);
            if (btnMore != null) {
                // All menu arguments are read from the current row at click time; missing keys
                // arrive as empty strings and a missing time as 0.
                btnMore.setOnClickListener(v -> FaceItemMenu.show(
                        v.getContext(), v,
                        str("_face_server_id"),
                        str("person_id"),
                        str("person_key"),
                        str("stranger_num"),
                        mQVRServiceManager.resolveFaceSubjectForProvider(str("provider_id")),
                        isRegistered(),
                        str("channel_sid"),
                        getMetadataTimeMs(),
                        str("resultId")));
            }
        }

        public void setAdapter(FaceSearchRecyclerViewAdapter adapter) {
            mAdapter = adapter;
        }

        /** The metadata timestamp (ms), stored as a Number or a numeric String; 0 when absent or invalid. */
        long getMetadataTimeMs() {
            // Re-read from the current map on every call; the menu, info rows, time label and
            // channel fallback all go through it.
            return FaceSearchTimestamps.readMs(mMetadataInfo);
        }

        public void setMetadataInfo(int position, Map<String, Object> metadata) {
            try {
                // Position and map are stored before any binder runs, because each binder reads
                // its fields through str and numAsString; a null map is replaced by an empty one.
                mPosition = position;
                mMetadataInfo = metadata != null ? metadata : new HashMap<>();

                mName.setText(profileName());
                bindInfoRows();
                bindSnapshotTime();
                bindSnapshot();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Both localized strings are passed so FaceRowFormat can choose the text for registered
         * and unregistered faces.
         */
        private String profileName() {
            Context ctx = mName.getContext();
            return FaceRowFormat.displayName(
                    isRegistered(), str("person_name"), str("stranger_num"),
                    ctx.getString(R.string.face_unregistered_with_id),
                    ctx.getString(R.string.face_type_unregistered));
        }

        /**
         * An explicit Boolean always wins; without one, a stranger_num that yields an ordinal
         * means unregistered, and otherwise a non-empty person_name means registered. A map
         * holding only registered=false and a name gives false; a map with neither name nor
         * ordinal also gives false.
         */
        private boolean isRegistered() {
            Object registered = mMetadataInfo.get("registered");
            if (registered instanceof Boolean) {
                return (Boolean) registered;
            }
            // Otherwise infer from stranger_num and person_name.
            if (FaceRowFormat.strangerOrdinal(str("stranger_num")) != null) {
                return false;
            }
            return !str("person_name").isEmpty();
        }

        private void bindInfoRows() {
            // Confidence and age go through numAsString, so an absent value reaches FaceRowFormat
            // as null, not as an empty string.
            mInfo.bind(FaceRowFormat.infoRows(
                    isRegistered(),
                    taskName(),
                    numAsString("confidence"),
                    str("person_key"),
                    str("group_name"),
                    FaceRowFormat.genderText(mName.getContext(), str("gender")),
                    numAsString("age"),
                    null,
                    null,
                    // Detection time, formatted for the target server.
                    FaceRowFormat.detectionTime(getMetadataTimeMs(), targetServerId()),
                    com.zendavel.qvr.face.live.FaceRowFields.defaults()));
        }

        /** Relative timestamp shown over the snapshot; hidden when there is no time. */
        private void bindSnapshotTime() {
            long timeMs = getMetadataTimeMs();
            // A time of 0, which getMetadataTimeMs returns when the time is absent or invalid,
            // hides the label instead of showing a time counted from the epoch.
            if (timeMs > 0) {
                mSnapshotTime.setText(FaceRowFormat.relativeTime(mSnapshotTime.getContext(), timeMs));
                mSnapshotTime.setVisibility(View.VISIBLE);
            } else {
                mSnapshotTime.setVisibility(View.GONE);
            }
        }

        /**
         * Face-search result thumbnail. Prefers the face-search result image; if it is
         * unavailable or fails to load, falls back to the channel snapshot at the metadata time.
         */
        private void bindSnapshot() {
            // Reset first so a recycled holder doesn't keep showing the previous row's image while
            // the new one loads.
            mSnapshot.setImageResource(R.drawable.ic_profile_empty);
            String resultId = str("resultId");
            String subject = mQVRServiceManager.resolveFaceSubjectForProvider(str("provider_id"));
            // The result image needs both a result id and a resolved subject; if either is empty,
            // the code goes straight to the channel snapshot.
            if (!resultId.isEmpty() && !subject.isEmpty()) {
                String serverTag = str("_face_server_id");

                final String imageUrl = mQVRServiceManager.getFaceResultImageUri(serverTag, resultId, subject);
                // Captured by identity so that callbacks arriving after the holder has been
                // rebound to another row can be recognized and dropped.
                final Map<String, Object> boundRow = mMetadataInfo;
                final FaceCropTransformation transform = cropFromPosition();

                if (imageUrl != null && !imageUrl.isEmpty()) {
                    // The cache signature is keyed on resultId, so the same result reuses its
                    // cached bitmap across binds, and the request asks for a THUMB_MAX_PX by
                    // THUMB_MAX_PX target size.
                    FaceCropTransformation.applyTo(GlideApp.with(mSnapshot)
                            .asBitmap()
                            .load(mQVRServiceManager.getServerUrlWrapper(imageUrl))
                            .signature(new ObjectKey("faceresult_" + resultId))
                            .override(THUMB_MAX_PX, THUMB_MAX_PX)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.ic_profile_empty)
                            .error(R.mipmap.ic_camera_error_prefix), transform, mSnapshot)
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    if (boundRow != mMetadataInfo) return;
                                    mSnapshot.setImageBitmap(resource);
                                }

                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                    if (boundRow != mMetadataInfo) return;
                                    // A failed result image is not final: the channel snapshot at
                                    // the row time is tried next, but only if the holder still
                                    // shows this row.
                                    bindChannelSnapshotFallback();
                                }

                                // Nothing to undo; the bitmap was set on the view directly rather
                                // than held by the target.
                                @Override public void onLoadCleared(@Nullable Drawable placeholder) {}
                            });
                    // Returns so the channel fallback isn't started as well while the result image
                    // is loading.
                    return;
                }
            }
            // Reached when the result id or subject is empty, or the result image URL is null or
            // empty.
            bindChannelSnapshotFallback();
        }

        private void bindChannelSnapshotFallback() {
            QVRChannelEntry currentChannel = mQVRServiceManager.getChannel(str("channel_sid"));
            // With no channel for channel_sid, the view keeps whatever it already shows, usually
            // the placeholder.
            if (currentChannel == null) {
                return;
            }
            long timestamp = getMetadataTimeMs();
            final FaceCropTransformation transform = cropFromPosition();
            final Map<String, Object> boundRow = mMetadataInfo;
            // The URL arrives through a callback, so the row check is repeated there before any
            // load starts.
            mQVRServiceManager.prepareSnapshotURL(currentChannel.getGUID(), timestamp, new SnapshotURLCallback() {
                @Override
                public void onGetSnapshotURL(String s) {
                    if (s != null && !s.isEmpty() && boundRow == mMetadataInfo) {
                        // The signature joins channel GUID and time, for example "face_abc_12345",
                        // using Locale.US so the number always has ASCII digits and matches on
                        // every device.
                        FaceCropTransformation.applyTo(GlideApp.with(mSnapshot)
                                .asBitmap()
                                .load(mQVRServiceManager.buildEventSnapshotWrapper(s, timestamp))
                                .signature(new ObjectKey(String.format(Locale.US, "face_%s_%d", currentChannel.getGUID(), timestamp)))
                                .override(THUMB_MAX_PX, THUMB_MAX_PX)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(R.drawable.ic_profile_empty)
                                .error(R.mipmap.ic_camera_error_prefix), transform, mSnapshot)
                                .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                if (boundRow != mMetadataInfo) return;
                                mSnapshot.setImageBitmap(resource);
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                if (boundRow != mMetadataInfo) return;
                                // Last step of the chain: a failed channel snapshot shows the
                                // camera error icon, with no further fallback.
                                mSnapshot.setImageResource(R.mipmap.ic_camera_error_prefix);
                            }

                            @Override public void onLoadCleared(@Nullable Drawable placeholder) {}
                        });
                    }
                }
            });
        }

        /** The parent fragment's target server id, or null when there is none. */
        private String targetServerId() {
            // Null before setAdapter has run or when the adapter has no parent fragment.
            if (mAdapter != null && mAdapter.mParentFragment != null) {
                return mAdapter.mParentFragment.getTargetServerId();
            }
            return null;
        }

        private String taskName() {
            // Gives every known face service along with the row's task, provider and channel keys,
            // so FaceSearchTaskName can choose the name to show.
            return FaceSearchTaskName.of(
                    str("task_name"), str("provider_id"), str("channel_sid"),
                    mQVRServiceManager.getAllFaceServices());
        }

        /** Face bbox (normalized corner points) → crop rect, or null when absent/degenerate. */
        private com.zendavel.qvr.face.live.FaceCropTransformation cropFromPosition() {
            // Expects "position" to be a list of maps with x and y; anything else means no crop.
            Object positionObj = mMetadataInfo.get("position");
            if (!(positionObj instanceof List)) {
                return null;
            }
            // Min starts at 1 and max at 0, matching normalized coordinates; points (0.2, 0.3) and
            // (0.6, 0.7) give the box 0.2 to 0.6 by 0.3 to 0.7.
            float minX = 1f, minY = 1f, maxX = 0f, maxY = 0f;
            int pointCount = 0;
            for (Object pointObj : (List<?>) positionObj) {
                // Non-map entries and points missing a usable x or y are skipped, not treated as
                // an error.
                if (!(pointObj instanceof Map)) {
                    continue;
                }
                Map<?, ?> point = (Map<?, ?>) pointObj;
                Float px = asFloat(point.get("x"));
                Float py = asFloat(point.get("y"));
                if (px == null || py == null) {
                    continue;
                }
                minX = Math.min(minX, px);
                minY = Math.min(minY, py);
                maxX = Math.max(maxX, px);
                maxY = Math.max(maxY, py);
                pointCount++;
            }
            // A box with zero width or height, such as one from a single point or from collinear
            // points, gives no crop.
            if (pointCount == 0 || maxX <= minX || maxY <= minY) {
                return null;
            }
            return new com.zendavel.qvr.face.live.FaceCropTransformation(minX, minY, maxX, maxY);
        }

        @Nullable
        private static Float asFloat(@Nullable Object value) {
            // Any Number is narrowed to float; a String is trimmed and parsed, so " 0.5 " gives
            // 0.5, while unparsable text or any other type gives null.
            if (value instanceof Number) {
                return ((Number) value).floatValue();
            }
            if (value instanceof String) {
                try {
                    return Float.parseFloat(((String) value).trim());
                } catch (NumberFormatException ignored) {
                    return null;
                }
            }
            return null;
        }

        private String str(String key) {
            Object value = mMetadataInfo.get(key);
            // An absent key or null value gives ""; other values are converted with
            // String.valueOf, so an Integer 7 gives "7".
            return value != null ? String.valueOf(value) : "";
        }

        /** Null when the key is absent. */
        @Nullable
        private String numAsString(String key) {
            Object value = mMetadataInfo.get(key);
            // Unlike str, this keeps a missing key apart from an empty string; a present 0.93
            // gives "0.93".
            return value != null ? String.valueOf(value) : null;
        }
    }
}
