/*
 * Turns a face profile reply into list rows and binds each row, loading its photo asynchronously.
 * The constructor copies the filtered, sorted profiles into mProfiles once, and nothing here
 * changes that list later, so a new filter or sort order needs a new adapter. Each view holder
 * forwards clicks to the parent fragment with the id of the profile it currently shows. The
 * fragment also supplies the server and subject used to fetch the row's photo.
 */
package com.zendavel.qvr.faceprofile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.common.GlideComponent.GlideApp;
import com.zendavel.qvr.service.QVRServiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Rows of the face profile list: the profiles of a getFaceProfileList reply ("profiles"), kept when
 * their name holds the filter, sorted by name (0 ascending, 1 descending, as the sort dialog lists them).
 */
public class FaceProfileRecyclerViewAdapter extends RecyclerView.Adapter<FaceProfileRecyclerViewAdapter.FaceProfileViewHolder>
{
    public static final int SORT_NAME_ASC = 0;
    public static final int SORT_NAME_DES = 1;

    protected final LayoutInflater mLayoutInflater;
    protected final FaceProfileFragment mParentFragment;
    /**
     * Filled only by the constructor; onBindViewHolder indexes it directly by adapter position.
     */
    protected final List<Map<String, Object>> mProfiles = new ArrayList<>();
    protected QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();

    /** Adapter in name-ascending order. */
    public FaceProfileRecyclerViewAdapter(Context context, FaceProfileFragment parentFragment, Map<String, Object> profileList, String filter)
    {
        this(context, parentFragment, profileList, filter, SORT_NAME_ASC);
    }

    public FaceProfileRecyclerViewAdapter(Context context, FaceProfileFragment parentFragment, Map<String, Object> profileList, String filter, int sortMethod)
    {
        mLayoutInflater = LayoutInflater.from(context);
        mParentFragment = parentFragment;
        mProfiles.addAll(filterAndSort(profileList, filter, sortMethod));
    }

    /** The reply's profiles whose name contains filter (ignoring case), sorted by name. */
    static List<Map<String, Object>> filterAndSort(Map<String, Object> profileList, String filter, int sortMethod)
    {
        List<Map<String, Object>> out = new ArrayList<>();
        Object profiles = profileList != null ? profileList.get("profiles") : null;
        if (!(profiles instanceof List)) return out;
        // Both sides are lower-cased with Locale.ROOT, so matching does not depend on the device
        // language. A null or empty filter keeps every profile, and filter "An" keeps "Joanna".
        String needle = filter == null ? "" : filter.toLowerCase(Locale.ROOT);
        for (Object o : (List<?>) profiles) {
            // Entries that are not maps are skipped. A missing or non-list "profiles" value
            // already returned an empty list above.
            if (!(o instanceof Map)) continue;
            Map<String, Object> info = (Map<String, Object>) o;
            if (needle.isEmpty() || nameOf(info).toLowerCase(Locale.ROOT).contains(needle)) out.add(info);
        }
        // List.sort is stable, so names that compare equal ignoring case keep the reply's order.
        // Any sortMethod other than SORT_NAME_DES sorts ascending. Profiles without a name sort as
        // "", so they come first in ascending order.
        out.sort((a, b) -> {
            int c = nameOf(a).compareToIgnoreCase(nameOf(b));
            return sortMethod == SORT_NAME_DES ? -c : c;
        });
        return out;
    }

    private static String nameOf(Map<String, Object> info)
    {
        Object name = info.get("name");
        return name != null ? name.toString() : "";
    }

    /**
     * A map value, such as a group object, is shown by its "name", so {"name":"Staff"} gives
     * "Staff". Any other value uses toString, and null gives "".
     */
    private static String text(Object o)
    {
        if (o instanceof Map) o = ((Map<?, ?>) o).get("name");
        return o != null ? o.toString() : "";
    }

    @NonNull
    @Override
    public FaceProfileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        return new FaceProfileViewHolder(mLayoutInflater.inflate(R.layout.faceprofile_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FaceProfileViewHolder holder, int position)
    {
        holder.bind(mProfiles.get(position));
    }

    @Override
    public int getItemCount()
    {
        return mProfiles.size();
    }

    /** One profile row: photo, name, group and a more button. */
    public class FaceProfileViewHolder extends RecyclerView.ViewHolder
    {
        private final ImageView mPhoto;
        private final TextView mName;
        private final TextView mGroup;
        private final View mMore;
        /**
         * Changes on every bind; the click listeners read it at click time, so a recycled row
         * reports the profile it shows now.
         */
        private String mProfileID = "";

        public FaceProfileViewHolder(View itemView)
        {
            super(itemView);
            mPhoto = itemView.findViewById(R.id.iv_face_profile);
            mName = itemView.findViewById(R.id.tv_name);
            mGroup = itemView.findViewById(R.id.tv_group);
            mMore = itemView.findViewById(R.id.imMore);
            itemView.setOnClickListener(v -> mParentFragment.OnItemClick(mProfileID));
            mMore.setOnClickListener(v -> mParentFragment.OnItemMoreClick(mProfileID));
        }

        /** Shows a profile and loads its first face. */
        void bind(Map<String, Object> info)
        {
            mProfileID = text(info.get("profile_id"));
            mName.setText(nameOf(info));
            mGroup.setText(text(info.get("group")));
            // Cancels any pending load and resets the placeholder first, so a recycled row never
            // keeps the previous profile's photo. Rows without a usable first face keep the
            // placeholder.
            GlideApp.with(mPhoto).clear(mPhoto);
            mPhoto.setImageResource(R.drawable.ic_profile_empty);
            Object faces = info.get("faces");
            if (!(faces instanceof List) || ((List<?>) faces).isEmpty() || !(((List<?>) faces).get(0) instanceof Map)) return;
            // Captured so the asynchronous reply can tell whether this holder was rebound to
            // another profile meanwhile.
            final String profileID = mProfileID;
            String faceID = text(((Map<?, ?>) ((List<?>) faces).get(0)).get("face_id"));
            // The reply is posted to mPhoto so the view is touched on the UI thread. The URL goes
            // through getServerUrlWrapper before Glide loads it circle-cropped.
            mQVRServiceManager.getFaceProfileImageUri(mParentFragment.getTargetServerId(), mParentFragment.getTargetSubject(),
                    profileID, faceID, url -> mPhoto.post(() -> {
                        // The row may show another profile by now.
                        if (url == null || url.isEmpty() || !profileID.equals(mProfileID)) return;
                        GlideApp.with(mPhoto).asBitmap().circleCrop()
                                .load(mQVRServiceManager.getServerUrlWrapper(url)).into(mPhoto);
                    }));
        }
    }
}
