/*
 * Lists events taken from the parent activity's event list as rows that expand and collapse. Each
 * bind passes the adapter to its holder, so taps on the play or camera icon reach the parent's
 * OnEventClick. A holder fills in time, title, description and channel name from the service
 * manager. When the event has a snapshot, it asks for a snapshot URL and loads the bitmap through
 * Glide. The async callbacks check that the holder still shows the same event before changing the
 * image.
 */
package com.zendavel.qvr.camera;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.zendavel.qvr.R;
import com.zendavel.qvr.common.GlideComponent.GlideApp;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.SnapshotURLCallback;

import java.util.Locale;

public class EventRecyclerViewAdapter extends RecyclerView.Adapter<EventRecyclerViewAdapter.ChannelTextViewHolder> {
    protected static QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    private final CameraViewActivity mParent;
    private final LayoutInflater mLayoutInflater;

    public EventRecyclerViewAdapter(CameraViewActivity parent) {
        mParent = parent;
        mLayoutInflater = LayoutInflater.from(parent);
    }

    @Override
    public void onBindViewHolder(ChannelTextViewHolder viewholder, int position) {
        // Set again on every bind because the icon click listener reads mAdapter at tap time.
        viewholder.setAdapter(this);
        try {
            // An out-of-range position or a failure to read the list is caught and printed, which
            // leaves the row with its earlier content.
            QVREventEntry event = (QVREventEntry) mParent.getEventList().get(position);
            if (event != null)
                viewholder.setEventInfo(event);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount () {
        // Returns 0 when the parent's list cannot be read, so a failure shows an empty list
        // instead of throwing.
        int size = 0;
        try {
            size = mParent.getEventList().size();
        }catch(Exception e){
            e.printStackTrace();
        }
        return size;
    }

    @Override
    public ChannelTextViewHolder onCreateViewHolder (ViewGroup viewgroup, int position) {
        View view = mLayoutInflater.inflate(R.layout.layout_log_item_view, viewgroup, false);
        return new ChannelTextViewHolder(view);
    }

    public void OnEventClick(QVREventEntry eventInfo, boolean isSubMenuItem){
        mParent.OnEventClick(eventInfo, isSubMenuItem);
    }

    public static class ChannelTextViewHolder extends RecyclerView.ViewHolder{
        private EventRecyclerViewAdapter mAdapter = null;
        private QVREventEntry mEventInfo = null;
        private ImageView mimPlay = null;
        private ImageView mimCamera = null;
        private TextView mtvDate = null;
        private TextView mtvChannel = null;
        private TextView mtvTitle = null;
        private View llContent = null;
        private TextView tvDescription = null;

        private ImageView mGroupImage = null;

        ChannelTextViewHolder (View itemView){
            super(itemView);
            mimPlay = itemView.findViewById(R.id.imPlay);
            mimCamera = itemView.findViewById(R.id.imCamera);
            mtvDate = itemView.findViewById(R.id.tvTime);
            mtvChannel = itemView.findViewById(R.id.tvName);
            mtvTitle = itemView.findViewById(R.id.tvTitle);
            mGroupImage = itemView.findViewById(R.id.imGroupIndicator);
            llContent = itemView.findViewById(R.id.llContent);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            // Rows start collapsed, with the down arrow showing and the play icon visible.
            llContent.setVisibility(View.GONE);
            mGroupImage.setImageResource(R.drawable.ic_keyboard_arrow_down_white_24dp);
            mimPlay.setVisibility(llContent.getVisibility() == View.VISIBLE? View.INVISIBLE : View.VISIBLE);
            itemView.findViewById(R.id.ll_camera_name).setVisibility(View.GONE);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the details panel, then sets the arrow to match the new visibility:
                    // up when expanded, down when collapsed.
                    llContent.setVisibility(llContent.getVisibility() == View.VISIBLE? View.GONE : View.VISIBLE);
                    mGroupImage.setImageResource(llContent.getVisibility() == View.VISIBLE ? R.drawable.ic_keyboard_arrow_up_white_24dp:R.drawable.ic_keyboard_arrow_down_white_24dp);
                    if(mEventInfo != null){
                        if(mEventInfo.hasSnapshot()){
                            mQVRServiceManager.getChannel(mEventInfo.getChannelGUID());
                        }
                    }
                }
            });
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both icons report the bound event to the parent with isSubMenuItem set to
                    // false.
                    if (mAdapter != null)
                        mAdapter.OnEventClick(mEventInfo, false);
                }
            };
            mimPlay.setOnClickListener(onClickListener);
            mimCamera.setOnClickListener(onClickListener);
        }

        public void setAdapter (EventRecyclerViewAdapter adapter) {
            mAdapter = adapter;
        }

        public void setEventInfo (final QVREventEntry eventInfo) {
            try {
                // Stored before any async work starts, because the Glide callbacks compare against
                // this field to detect that the holder was recycled.
                mEventInfo = eventInfo;
                if(mEventInfo != null) {
                    mtvDate.setText(eventInfo.GetEventTimeString());
                    mtvTitle.setText(eventInfo.GetEventTitle(mQVRServiceManager.getContext()));
                    tvDescription.setText(eventInfo.GetEventContent(mQVRServiceManager.getContext()));
                    final QVRChannelEntry channelInfo = mQVRServiceManager.getChannel(eventInfo.getChannelGUID());
                    if(channelInfo != null) {
                        mtvChannel.setText(channelInfo.getChannelName());
                        if (eventInfo.hasSnapshot()) {
                            mimCamera.setVisibility(View.VISIBLE);
                            // The URL arrives through a callback, so the bitmap load starts only
                            // after the service manager supplies it.
                            mQVRServiceManager.prepareSnapshotURL(channelInfo.getGUID(), eventInfo.GetEventTime(), new SnapshotURLCallback() {
                                @Override
                                public void onGetSnapshotURL(String snapshotURL) {
                                    GlideApp.with(mimCamera)
                                            .asBitmap()
                                            .load(mQVRServiceManager.buildEventSnapshotWrapper(snapshotURL, eventInfo.GetEventTime()))
                                            .signature(new ObjectKey(String.format(Locale.US, "event_%d", eventInfo.getEventId())))
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .into(new CustomTarget<Bitmap>() {
                                                @Override
                                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                                    // A recycled holder may now show another event;
                                                    // comparing references drops a bitmap that arrives
                                                    // late for the old one.
                                                    if (mEventInfo != eventInfo) return;
                                                    mimCamera.setImageBitmap(resource);
                                                }

                                                @Override
                                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                                    if (mEventInfo != eventInfo) return;
                                                    // On failure the camera icon is hidden, and the
                                                    // error drawable is set while it is invisible.
                                                    mimCamera.setVisibility(View.INVISIBLE);
                                                    mimCamera.setImageResource(R.drawable.ic_channel_list_error);
                                                }

                                                // Intentionally empty: a cleared load leaves
                                                // whatever image is already in place.
                                                @Override
                                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                                }
                                            });
                                }
                            });
                            // The play icon appears only for events with a snapshot whose channel
                            // allows playback authentication.
                            mimPlay.setVisibility(channelInfo.isPlaybackAuthentication() ? View.VISIBLE : View.INVISIBLE);
                        } else {
                            mimCamera.setVisibility(View.INVISIBLE);
                            mimPlay.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // When the channel is not known to the service manager, the event's own
                        // source name is shown and both icons are hidden.
                        mtvChannel.setText(mEventInfo.getSourceName());
                        mimCamera.setVisibility(View.INVISIBLE);
                        mimPlay.setVisibility(View.INVISIBLE);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

    }
}
