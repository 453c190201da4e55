/*
 * Shows a capped, newest-first list of live face results as avatar tiles, each with a display name
 * and a ring coloured by registration state. Callers change the shared mResults list through
 * prepend, replaceAll and clear, and each of these sends the matching RecyclerView notification.
 * onBindViewHolder passes each result, the server identifier and the optional resolver to the view
 * holder. The holder picks an image source in a fixed order (cached bitmap, inline bytes, resolved
 * server URL, placeholder) and loads it with Glide, cropped to the first detection. Taps read
 * mResults through the holder's adapter reference and hand the position and result to the
 * listener.
 */
package com.zendavel.qvr.face.live;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.imageview.ShapeableImageView;
import com.zendavel.qvr.R;
import com.zendavel.qvr.face.cache.FaceResultImageCache;
import com.zendavel.qvr.face.model.FaceDetection;
import com.zendavel.qvr.face.model.FaceLiveResult;
import com.lanmetro.glidelib.ssl.ServerUrlWrapper;

import java.util.ArrayList;
import java.util.List;

public class FaceLiveResultRecyclerViewAdapter
        extends RecyclerView.Adapter<FaceLiveResultRecyclerViewAdapter.FaceResultViewHolder> {

    /**
     * Upper bound on rows: prepend evicts the oldest row and replaceAll truncates, so the list
     * never holds more than 100 entries.
     */
    public static final int MAX_RESULTS = 100;

    public interface OnItemClickListener {
        void onFaceResultClick(int position, FaceLiveResult result);
    }

    /**
     * Supplies the URL of a result's snapshot, used for the {@code ServerUrlWrapper} fallback when
     * neither a cached bitmap nor inline image data is available.
     */
    public interface SnapshotUriResolver {
        @Nullable
        String resolve(@NonNull FaceLiveResult result);
    }

    @NonNull private final String mServerIdentifier;
    /**
     * When null, pickSource skips the URL step, so a result with no cached bitmap and no inline
     * bytes shows the placeholder.
     */
    @Nullable private final SnapshotUriResolver mUriResolver;
    /**
     * Index 0 is the newest result. The view holders read this list directly when a row is tapped.
     */
    @NonNull private final List<FaceLiveResult> mResults = new ArrayList<>();
    @Nullable private OnItemClickListener mListener;

    public FaceLiveResultRecyclerViewAdapter(@NonNull String serverIdentifier,
                                             @Nullable SnapshotUriResolver uriResolver) {
        mServerIdentifier = serverIdentifier;
        mUriResolver = uriResolver;
    }

    public void setOnItemClickListener(@Nullable OnItemClickListener listener) {
        mListener = listener;
    }

    /** Prepends a single event, dropping the oldest row when at the cap. */
    public void prepend(@Nullable FaceLiveResult result) {
        if (result == null) return;
        // Removal is notified before the insert so both notifications match the list at each step.
        // For example, with 100 rows, index 99 is dropped and the new result goes in at 0, leaving
        // 100.
        if (mResults.size() >= MAX_RESULTS) {
            int last = mResults.size() - 1;
            mResults.remove(last);
            notifyItemRemoved(last);
        }
        mResults.add(0, result);
        notifyItemInserted(0);
    }

    /** Replaces the full list, capped at MAX_RESULTS. */
    public void replaceAll(@Nullable List<FaceLiveResult> results) {
        // The list is cleared even for null or empty input, so replaceAll(null) empties the
        // adapter. Only the first MAX_RESULTS items are copied: a 150-item list keeps indices 0 to
        // 99.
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
    public List<FaceLiveResult> snapshot() {
        // Returns a new list, so later prepends or clears do not change what the caller holds. The
        // result objects themselves are shared.
        return new ArrayList<>(mResults);
    }

    @NonNull
    @Override
    public FaceResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.face_result_collection_item, parent, false);
        // The holder keeps the adapter so its click handler can read mResults and mListener when
        // the tap happens.
        return new FaceResultViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull FaceResultViewHolder holder, int position) {
        holder.bind(mResults.get(position), mServerIdentifier, mUriResolver);
    }

    @Override
    public int getItemCount() {
        return mResults.size();
    }

    static class FaceResultViewHolder extends RecyclerView.ViewHolder {
        @NonNull private final FaceLiveResultRecyclerViewAdapter mAdapter;
        @NonNull private final ShapeableImageView mAvatar;
        @NonNull private final TextView mName;

        FaceResultViewHolder(@NonNull View itemView,
                             @NonNull FaceLiveResultRecyclerViewAdapter adapter) {
            super(itemView);
            mAdapter = adapter;
            mAvatar = itemView.findViewById(R.id.imFaceAvatar);
            mName = itemView.findViewById(R.id.tvFaceName);
            itemView.setOnClickListener(v -> {
                // The position is read at tap time, not bind time, so a row shifted by later
                // prepends still reports its current item. NO_POSITION, for example during a
                // removal, makes the tap a no-op.
                int pos = getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                FaceLiveResult result = mAdapter.mResults.get(pos);
                if (mAdapter.mListener != null) {
                    mAdapter.mListener.onFaceResultClick(pos, result);
                }
            });
        }

        void bind(@NonNull FaceLiveResult result, @NonNull String serverIdentifier,
                  @Nullable SnapshotUriResolver uriResolver) {
            // The name and ring are set before the image request, so a throw during image setup
            // leaves them in place while the avatar falls back to the placeholder.
            try {
                bindName(result);
                bindStateRing(result);

                Object source = pickSource(serverIdentifier, result, uriResolver);
                // Signature keyed on server and result ID so different results never share a cached image.
                ObjectKey bestshotSignature = new ObjectKey(serverIdentifier + ":"
                        + (result.resultID != null ? result.resultID : ""));
                // For server "A" and result ID "42" the signature key is "A:42"; a null resultID
                // gives "A:". The placeholder covers both the loading state and a failed load.
                RequestBuilder<Drawable> request =
                        Glide.with(mAvatar).load(source).signature(bestshotSignature)
                                .placeholder(R.drawable.ic_profile_empty)
                                .error(R.drawable.ic_profile_empty);
                // Crop to the first detected face when a detection box is available.
                FaceCropTransformation.applyTo(request, cropFor(result), mAvatar).into(mAvatar);
            } catch (Throwable e) {
                // fall back to the default image on any binding failure.
                mAvatar.setImageResource(R.drawable.ic_profile_empty);
            }
        }

        /**
         * Shows the profile name for registered faces; unregistered faces get the localized
         * unregistered label instead.
         */
        private void bindName(@NonNull FaceLiveResult result) {
            // Both label strings are resolved from this row's context and passed, with registered,
            // profileName and strangerNum, to FaceRowFormat.displayName, which returns the text to
            // show.
            Context context = mName.getContext();
            mName.setText(FaceRowFormat.displayName(result.registered,
                    result.profileName,
                    result.strangerNum,
                    context.getString(R.string.face_unregistered_with_id),
                    context.getString(R.string.face_type_unregistered)));
        }

        /** Colours the avatar ring by registration state. */
        private void bindStateRing(@NonNull FaceLiveResult result) {
            // The state depends only on the registered flag. The colour is resolved against the
            // avatar's context and applied as a single-colour stroke.
            FaceDetection.RecognitionState state = FaceStateColors.stateOf(result.registered);
            mAvatar.setStrokeColor(ColorStateList.valueOf(
                    FaceStateColors.of(mAvatar.getContext(), state)));
        }

        /**
         * The crop for this result, built from the first detection's normalized bounds, or null when
         * there are no detections.
         */
        @Nullable
        private static FaceCropTransformation cropFor(@NonNull FaceLiveResult result) {
            // Only detections.get(0) is used, so a frame with two faces is cropped to the first. A
            // null return is passed straight to FaceCropTransformation.applyTo.
            List<FaceDetection> detections = result.getDetections();
            if (detections.isEmpty()) return null;
            FaceDetection first = detections.get(0);
            return new FaceCropTransformation(first.normalizedMinX, first.normalizedMinY,
                    first.normalizedMaxX, first.normalizedMaxY);
        }

        @NonNull
        private static Object pickSource(@NonNull String serverIdentifier,
                                         @NonNull FaceLiveResult result,
                                         @Nullable SnapshotUriResolver uriResolver) {
            // The cache is keyed on server and result ID and checked first, so a bitmap already
            // held in memory wins over inline bytes or a download.
            Bitmap cached = FaceResultImageCache.get().get(serverIdentifier, result.resultID);
            if (cached != null) {
                return cached;
            }
            // A zero-length array is treated the same as missing data.
            if (result.imageData != null && result.imageData.length > 0) {
                return result.imageData;
            }
            // The URL step needs a non-empty resultID and a resolver. A null or empty URL from the
            // resolver falls through to the placeholder.
            if (result.resultID != null && !result.resultID.isEmpty() && uriResolver != null) {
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
