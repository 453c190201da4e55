/*
 * Lists face log events newest first. Each row shows a name with a merge count, an info column
 * filtered by FaceRowFields, a relative time, and a snapshot loaded through Glide. prepend,
 * replaceAll and clear change mResults, which is capped at MAX_RESULTS, and send the matching
 * notifications. setFields swaps the field settings and notifies every row with PAYLOAD_FIELDS, so
 * the payload-aware onBindViewHolder redraws only the info column. Any other bind runs the full
 * bind, which includes the image request. The snapshot source is picked in this order: cached
 * bitmap, inline bytes, resolver URL, placeholder. Taps read mResults at tap time and forward the
 * result to the listener.
 */
package com.zendavel.qvr.face.live;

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

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.signature.ObjectKey;
import com.zendavel.qvr.R;
import com.zendavel.qvr.face.cache.FaceResultImageCache;
import com.zendavel.qvr.face.model.FaceDetection;
import com.zendavel.qvr.face.model.FaceLiveResult;
import com.lanmetro.glidelib.ssl.ServerUrlWrapper;

import java.util.ArrayList;
import java.util.List;

public class FaceLogRecyclerViewAdapter extends RecyclerView.Adapter<FaceLogRecyclerViewAdapter.FaceLogViewHolder> {

    /**
     * Upper bound on rows: prepend evicts the oldest row and replaceAll truncates to 100.
     */
    public static final int MAX_RESULTS = 100;

    /** Notified when a row is tapped. */
    public interface OnItemClickListener {
        void onFaceResultClick(int position, FaceLiveResult result);
    }

    /**
     * Resolves a result's snapshot URL for the {@code ServerUrlWrapper} fallback, used when the
     * {@link FaceResultImageCache} has no bitmap and the result carries no inline image data.
     */
    public interface SnapshotUriResolver {
        @Nullable
        String resolve(@NonNull FaceLiveResult result);
    }

    /** Payload marker for a refresh of the info rows only. */
    private static final Object PAYLOAD_FIELDS = new Object();

    @NonNull private final String mServerIdentifier;
    /**
     * Required here, so pickSource always asks it for a URL when the result has a non-empty
     * resultID and no cached or inline image.
     */
    @NonNull private final SnapshotUriResolver mUriResolver;
    @NonNull private final List<FaceLiveResult> mResults = new ArrayList<>();
    @Nullable private OnItemClickListener mListener;
    /** Which info fields are visible. */
    @NonNull private FaceRowFields mFields = FaceRowFields.defaults();

    public FaceLogRecyclerViewAdapter(@NonNull String serverIdentifier,
                                      @NonNull SnapshotUriResolver uriResolver) {
        mServerIdentifier = serverIdentifier;
        mUriResolver = uriResolver;
    }

    public void setOnItemClickListener(@Nullable OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Applies the visible-field settings and refreshes only the info rows of the existing items,
     * without reloading their images.
     */
    public void setFields(@NonNull FaceRowFields fields) {
        mFields = fields;
        // Covers only the rows that exist now; rows bound later read the new mFields through the
        // full bind. With 30 rows, positions 0 to 29 get only bindInfoRows. With no rows, the
        // range is empty.
        notifyItemRangeChanged(0, mResults.size(), PAYLOAD_FIELDS);
    }

    /** Prepends a single event, dropping the oldest row when at the cap. */
    public void prepend(@Nullable FaceLiveResult result) {
        if (result == null) return;
        // At the cap, the last row is removed and notified before the new one goes in at 0. With
        // 100 rows, index 99 is dropped and the count stays at 100.
        if (mResults.size() >= MAX_RESULTS) {
            int last = mResults.size() - 1;
            mResults.remove(last);
            notifyItemRemoved(last);
        }
        mResults.add(0, result);
        notifyItemInserted(0);
    }

    /** Replaces the full list, capped at {@link #MAX_RESULTS}. */
    public void replaceAll(@Nullable List<FaceLiveResult> results) {
        // The list is cleared even for null or empty input. Only the first MAX_RESULTS items are
        // copied, so 150 incoming items keep indices 0 to 99.
        mResults.clear();
        if (results != null && !results.isEmpty()) {
            int count = Math.min(results.size(), MAX_RESULTS);
            for (int i = 0; i < count; i++) {
                mResults.add(results.get(i));
            }
        }
        // Old and new lists are not compared, so every row is redrawn.
        notifyDataSetChanged();
    }

    public void clear() {
        // Returning early avoids a zero-length range notification.
        if (mResults.isEmpty()) return;
        int size = mResults.size();
        mResults.clear();
        notifyItemRangeRemoved(0, size);
    }

    @NonNull
    @Override
    public FaceLogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.face_log_row, parent, false);
        // The holder keeps the adapter so its click handler can read mResults and mListener when
        // the tap happens.
        return new FaceLogViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull FaceLogViewHolder holder, int position) {
        holder.bind(mResults.get(position), mServerIdentifier, mUriResolver, mFields);
    }

    @Override
    public void onBindViewHolder(@NonNull FaceLogViewHolder holder, int position,
                                 @NonNull List<Object> payloads) {
        // RecyclerView may merge several payloads into one list. Any list containing
        // PAYLOAD_FIELDS takes the short path, and an empty list, meaning a full update, does not.
        if (payloads.contains(PAYLOAD_FIELDS)) {
            // Only the visible-field settings changed: rebind the info rows and skip the image pipeline.
            holder.bindInfoRows(mResults.get(position), mFields);
            return;
        }
        // Falls through to the full bind, so the name, time and image are all refreshed.
        onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return mResults.size();
    }

    static class FaceLogViewHolder extends RecyclerView.ViewHolder {
        @NonNull private final FaceLogRecyclerViewAdapter mAdapter;
        @NonNull private final TextView mName;
        @NonNull private final FaceInfoColumn mInfo;
        @NonNull private final ImageView mSnapshot;
        @NonNull private final TextView mSnapshotTime;
        FaceLogViewHolder(@NonNull View itemView,
                          @NonNull FaceLogRecyclerViewAdapter adapter) {
            super(itemView);
            mAdapter = adapter;
            mName = itemView.findViewById(R.id.tvProfileName);
            // FaceInfoColumn is built from the whole row view, and each bindInfoRows call redraws
            // it.
            mInfo = new FaceInfoColumn(itemView);
            mSnapshot = itemView.findViewById(R.id.imFaceSnapshot);
            mSnapshotTime = itemView.findViewById(R.id.tvSnapshotTime);

            // No overflow menu on this row.
            View more = itemView.findViewById(R.id.imMore);
            // The null check lets row layouts without an imMore view use this holder.
            if (more != null) {
                more.setVisibility(View.GONE);
            }

            // Tap passes the event up to the listener.
            itemView.setOnClickListener(v -> {
                // The position is read at tap time, so rows shifted by prepends report their
                // current item. NO_POSITION makes the tap a no-op.
                int pos = getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                FaceLiveResult result = mAdapter.mResults.get(pos);
                if (mAdapter.mListener != null) {
                    mAdapter.mListener.onFaceResultClick(pos, result);
                }
            });
        }

        void bind(@NonNull FaceLiveResult result,
                  @NonNull String serverIdentifier,
                  @NonNull SnapshotUriResolver uriResolver,
                  @NonNull FaceRowFields fields) {
            try {
                // Steps run in this order: name, info column, time, image. A throw in any step
                // skips the later ones and only resets the snapshot to the placeholder.
                bindProfileName(result);
                bindInfoRows(result, fields);
                // The view is set to GONE when there is no time, so a recycled row does not keep
                // the previous row's timestamp.
                if (result.hasTime()) {
                    mSnapshotTime.setText(
                            FaceRowFormat.relativeTime(mSnapshotTime.getContext(), result.time));
                    mSnapshotTime.setVisibility(View.VISIBLE);
                } else {
                    mSnapshotTime.setVisibility(View.GONE);
                }

                // Source order: cached bitmap, then non-empty inline bytes, then a resolver URL,
                // then the placeholder drawable.
                Object source = pickSource(serverIdentifier, result, uriResolver);
                // Signature keyed on server and result ID so different results never share a cached image.
                ObjectKey bestshotSignature = new ObjectKey(serverIdentifier + ":"
                        + (result.resultID != null ? result.resultID : ""));
                // For server "A" and result ID "42" the signature key is "A:42"; a null resultID
                // gives "A:". The placeholder covers both loading and a failed load.
                RequestBuilder<Drawable> request =
                        Glide.with(mSnapshot).load(source).signature(bestshotSignature)
                                .placeholder(R.drawable.ic_profile_empty)
                                .error(R.drawable.ic_profile_empty);
                // Crop to the first detected face when a detection box is available.
                FaceCropTransformation.applyTo(request, cropFor(result), mSnapshot).into(mSnapshot);
            } catch (Throwable e) {
                // fall back to the default image on any binding failure.
                mSnapshot.setImageResource(R.drawable.ic_profile_empty);
            }
        }

        /**
         * Person name heading the info column: the profile name for registered faces, the localized
         * unregistered label otherwise, with the merge count added by
         * {@link FaceRowFormat#withMergeCount}.
         */
        private void bindProfileName(@NonNull FaceLiveResult result) {
            Context context = mName.getContext();
            // The display name is chosen from registered, profileName and strangerNum, then passed
            // to withMergeCount together with mergeCount.
            mName.setText(FaceRowFormat.withMergeCount(
                    FaceRowFormat.displayName(result.registered,
                            result.profileName,
                            result.strangerNum,
                            context.getString(R.string.face_unregistered_with_id),
                            context.getString(R.string.face_type_unregistered)),
                    result.mergeCount));
        }

        /** Binds the info column, filtered by the visible-field settings. */
        void bindInfoRows(@NonNull FaceLiveResult result, @NonNull FaceRowFields fields) {
            // Called both from the full bind and from the payload path, so it touches only the
            // info column and never the image. Gender, mask and emotion are turned into text with
            // this row's context. When there is no time, 0L is passed to detectionTime together
            // with sourceServerID.
            Context context = mName.getContext();
            mInfo.bind(
                    FaceRowFormat.infoRows(
                            result.registered,
                            result.taskName,
                            result.confidence,
                            result.profileKey,
                            result.profileGroup,
                            FaceRowFormat.genderText(context, result.gender),
                            result.age,
                            FaceRowFormat.maskText(context, result.mask),
                            FaceRowFormat.emotionText(context, result.emotion),
                            FaceRowFormat.detectionTime(
                                    result.hasTime() ? result.time : 0L,
                                    result.sourceServerID),
                            fields
                    )
            );
        }

        /**
         * The crop for this result, built from the first detection's normalized bounds, or null when
         * there is no detection.
         */
        @Nullable
        private static FaceCropTransformation cropFor(@NonNull FaceLiveResult result) {
            List<FaceDetection> detections = result.getDetections();
            if (detections.isEmpty()) return null;
            FaceDetection first = detections.get(0);
            // A null first entry gives no crop, so the image loads without cropping.
            if (first == null) return null;
            return new FaceCropTransformation(first.normalizedMinX, first.normalizedMinY,
                    first.normalizedMaxX, first.normalizedMaxY);
        }

        @NonNull
        private static Object pickSource(@NonNull String serverIdentifier,
                                         @NonNull FaceLiveResult result,
                                         @NonNull SnapshotUriResolver uriResolver) {
            // The cache is keyed on server and result ID and checked first, so an in-memory bitmap
            // wins over inline bytes or a download.
            Bitmap cached = FaceResultImageCache.get().get(serverIdentifier, result.resultID);
            if (cached != null) {
                return cached;
            }
            // A zero-length array is treated the same as missing data.
            if (result.imageData != null && result.imageData.length > 0) {
                return result.imageData;
            }
            // The resolver is only asked for results with a non-empty resultID. A null or empty
            // URL falls through to the placeholder.
            if (result.resultID != null && !result.resultID.isEmpty()) {
                String uri = uriResolver.resolve(result);
                if (uri != null && !uri.isEmpty()) {
                    return new ServerUrlWrapper(serverIdentifier, uri, uri, null);
                }
            }
            // The drawable resource ID is the last resort, so Glide always gets a non-null source.
            return R.drawable.ic_profile_empty;
        }
    }
}
