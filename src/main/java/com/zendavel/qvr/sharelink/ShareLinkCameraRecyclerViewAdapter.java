/*
 * Lists the camera channels named in a share-status map, one row each with a snapshot, recording
 * and connection icons, status text and HTTP/RTSP toggles. The constructor looks each map key up
 * in the service manager and keeps only channels it knows. onBindViewHolder fills a row and
 * records its holder in mMapHolder by GUID, so updateStatus can later redraw bound rows in place.
 * Row and toggle clicks go to the parent ShareLinkFragment. The status map is static, so every
 * adapter and holder reads the one most recently passed to a constructor.
 */
package com.zendavel.qvr.sharelink;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.zendavel.qvr.R;
import com.zendavel.qvr.common.GlideComponent.GlideApp;
import com.zendavel.qvr.common.GlideComponent.StreamPreviewWrapper;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.SnapshotURLCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ShareLinkCameraRecyclerViewAdapter extends RecyclerView.Adapter<ShareLinkCameraRecyclerViewAdapter.CameraTextViewHolder> {

    protected QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    protected ArrayList<QVRChannelEntry> mChannelList = new ArrayList<>();
    /**
     * Each GUID keeps only the last holder bound to it, and entries are never removed. A recycled
     * holder may now show another channel, which updateStatus checks before drawing.
     */
    protected Map<String, CameraTextViewHolder> mMapHolder = new HashMap<>();
    private LayoutInflater mLayoutInflater;
    public static long getCurrentTimestamp(){
        return System.currentTimeMillis();
    }

    public ShareLinkCameraRecyclerViewAdapter(Context context, ShareLinkFragment fragment, Map<String, Integer> sharedStatus) {
        mLayoutInflater = LayoutInflater.from(context);
        mParentFragment = fragment;
        mSharedStatus = sharedStatus;
        // List order follows the given map's iteration order. Keys the manager cannot resolve are
        // skipped, so the list can be shorter than the map.
        for(Map.Entry<String,Integer> entry : mSharedStatus.entrySet()) {
            QVRChannelEntry mChannelEntry = mQVRServiceManager.getChannel(entry.getKey());
            if(mChannelEntry!=null)
                mChannelList.add(mChannelEntry);
        }
    }
    /**
     * A linear search comparing GUIDs. It returns -1 when no channel matches or when a comparison
     * throws, for example on a null guid.
     */
    public int getChannelPosition(String guid){
        try{
            for(int i = 0; i<mChannelList.size(); i++){
                if(mChannelList.get(i).getGUID().compareTo(guid)==0){
                    return i;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return -1;
    }
    @Override
    public CameraTextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CameraTextViewHolder(mLayoutInflater.inflate(R.layout.layout_item_sharelink_view, parent, false));
    }

    @Override
    public void onBindViewHolder(CameraTextViewHolder holder, int position) {
        // Set on every bind so that this holder's click listeners call this adapter.
        holder.setAdapter(this);
        try{
            QVRChannelEntry mChannelEntry = mChannelList.get(position);
            if(mChannelEntry!=null){
                // This must run before fetchChannelImage, because it tags the image view with the
                // GUID that the async load checks before drawing.
                holder.setChannelGUID(mChannelEntry.getGUID());
                // Channel order is zero-based, so order 0 and name "Lobby" give "1.Lobby".
                holder.setTitle(String.format("%d.%s",mChannelEntry.getChannelOrder()+1, mChannelEntry.getChannelName()));
                mMapHolder.put(mChannelEntry.getGUID(),holder);
                // Without live authentication no snapshot is requested and a deny icon is shown
                // instead.
                if(mChannelEntry.isLiveAuthentication()){
                    fetchChannelImage(mChannelEntry,holder.getImageView());
                }
                else{
                    holder.setChannelImage(R.drawable.ic_auth_deny_small);
                }
                // 0 shows recording, 1 shows disconnected, and any other value shows the error
                // icon.
                int mRecStatus =  mChannelEntry.getChannelRecordingStatusType();
                if(mRecStatus == 0){
                    holder.setRecordingStatusImage(R.mipmap.ic_rec_recording_light_prefix);
                }
                else if( mRecStatus == 1){
                    holder.setRecordingStatusImage(R.mipmap.ic_rec_disconnected_dark_prefix);
                }
                else{
                    holder.setRecordingStatusImage(R.mipmap.ic_rec_error_dark_prefix);
                }
                // 0 means connected, 2 idle and 3 connecting. Every other value, including 1,
                // shows disconnected.
                int iconType = mChannelEntry.getChannelConnectionStatusIconType();

                if( iconType == 0){
                    holder.setConnectionStatusImage(R.mipmap.ic_status_connected_prefix);
                }
                else if(iconType == 2){
                    holder.setConnectionStatusImage(R.mipmap.ic_stutas_idle_prefix);
                }
                else if(iconType == 3) {
                    holder.setConnectionStatusImage(R.mipmap.ic_status_connecting_prefix);
                }
                else{
                    holder.setConnectionStatusImage(R.mipmap.ic_status_disconnected_dark_prefix);
                }
                holder.setRecordingStatus(mChannelEntry.getChannelStatusString());
                holder.setShareLinkButton(mQVRServiceManager.isSupportShareLinkViaHTTP(), mQVRServiceManager.isSupporShareLinkViaRTSP());
            }
            else{
                ImageView mImageView = holder.getImageView();
                if(mImageView!=null)
                    mImageView.setVisibility(View.INVISIBLE);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mChannelList.size();
    }

    private ShareLinkFragment mParentFragment = null;
    /**
     * Each value packs two flags: the ones digit for HTTP and the tens digit for RTSP, where 1
     * means enabled. So 11 is both, 10 is RTSP only and 1 is HTTP only.
     */
    private static Map<String, Integer> mSharedStatus = new HashMap<>();
    public void OnItemClick(String channelGUID){
        if(mParentFragment!=null && mParentFragment instanceof ShareLinkFragment){
            ((ShareLinkFragment)mParentFragment).OnItemClick(channelGUID);
        }
    }

    public void OnItemProtocolClick(String channelGUID,boolean isHTTP, boolean isEnable){
        try{
            if(mParentFragment!=null && mParentFragment instanceof ShareLinkFragment){
                ((ShareLinkFragment)mParentFragment).onChannelProtocolBtnClicked(channelGUID,isHTTP,isEnable);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static class CameraTextViewHolder extends RecyclerView.ViewHolder {
        private ShareLinkCameraRecyclerViewAdapter mAdapter = null;
        private TextView mTVTitle = null;
        private TextView mTVStatus = null;
        private ImageView mIMRecordingStatus = null;
        private ImageView mIMConnectionStatus = null;
        private ImageView mIMChannel = null;
        private TextView mTVHTTP = null;
        private TextView mTVRTSP = null;
        /**
         * Starts empty, so a click before any bind forwards an empty GUID.
         */
        private String mChannelGUID = "";
        CameraTextViewHolder(View itemView) {
            super(itemView);
            try{
                mTVTitle = (TextView) itemView.findViewById(R.id.tv_title);
                mTVStatus = (TextView) itemView.findViewById(R.id.tv_status);
                mIMRecordingStatus = (ImageView) itemView.findViewById(R.id.im_recording_status);
                mIMConnectionStatus = (ImageView) itemView.findViewById(R.id.im_connection_status);
                mIMChannel = (ImageView) itemView.findViewById(R.id.im_channel_image);
                mTVHTTP = (TextView) itemView.findViewById(R.id.tv_http);
                mTVRTSP = (TextView) itemView.findViewById(R.id.tv_rtsp);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The GUID is read at click time, so after rebinding the click reports the
                        // channel now shown.
                        if(mAdapter!=null)
                            mAdapter.OnItemClick(mChannelGUID);
                    }
                });

            }catch (Exception e){
                e.printStackTrace();
            }
        }
        public void setAdapter(ShareLinkCameraRecyclerViewAdapter adapter){
            mAdapter = adapter;
        }
        /**
         * The listeners are rebuilt on every bind and read the shared status map when clicked, so
         * they report the current state, not the state at bind time.
         */
        public void setChannelGUID(String guid){
            mChannelGUID = guid;
            mIMChannel.setTag(guid);
            mTVHTTP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int value = mSharedStatus.get(mChannelGUID);
                    // This passes the current HTTP state, not the requested one. For example, 11 %
                    // 10 = 1 gives true and 10 % 10 = 0 gives false.
                    boolean isEnable = value%10==1;
                    mAdapter.OnItemProtocolClick(mChannelGUID,true,isEnable);
                }
            });

            mTVRTSP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int value = mSharedStatus.get(mChannelGUID);
                    // This is the RTSP state from the tens digit. 10 gives true and 1 gives false,
                    // while 21 gives false because 21 / 10 = 2.
                    boolean isEnable = value/10==1;
                    mAdapter.OnItemProtocolClick(mChannelGUID,false,isEnable);
                }
            });
            // When the GUID is absent, the text colors keep whatever an earlier bind of this
            // holder set.
            if(mSharedStatus.containsKey(mChannelGUID)) {
                int value = mSharedStatus.get(mChannelGUID);
                // White marks an enabled protocol and grey a disabled one.
                mTVHTTP.setTextColor(Color.parseColor(value %10 == 1?"#ffffff":"#b5b5b5"));
                mTVRTSP.setTextColor(Color.parseColor(value /10 == 1?"#ffffff":"#b5b5b5"));
            }
        }
        public void setTitle(String title){
            if(mTVTitle!=null){
                mTVTitle.setText(title);
            }
        }

        /**
         * A null bitmap is ignored and the current image stays.
         */
        public void setChannelImage(Bitmap channelImage){
            if(mIMChannel!=null && channelImage!=null)
                mIMChannel.setImageBitmap(channelImage);
        }
        public void setRecordingStatus(int statusResId){
            if(mTVStatus!=null){
                // The int is a string resource ID, not a number to display.
                mTVStatus.setText(statusResId);
            }
        }
        public void setChannelImage(int resId){
            if(mIMChannel!=null){
                mIMChannel.setImageResource(resId);
            }
        }
        public void setRecordingStatusImage(int resId){
            mIMRecordingStatus.setImageResource(resId);
        }
        public void setConnectionStatusImage(int resId){
            mIMConnectionStatus.setImageResource(resId);
        }
        public void setShareLinkButton(boolean isSupportHttp,boolean isSupportRtsp){
            // INVISIBLE keeps the button's space, so the row layout does not shift when a protocol
            // is unsupported.
            mTVHTTP.setVisibility(isSupportHttp?View.VISIBLE:View.INVISIBLE);
            mTVRTSP.setVisibility(isSupportRtsp?View.VISIBLE:View.INVISIBLE);
        }
        public ImageView getImageView(){
            return mIMChannel;
        }
    }

    /**
     * Loads are asynchronous. The bitmap is set on the given view when the snapshot URL and the
     * image arrive, unless the view has since been bound to another channel.
     */
    protected  void fetchChannelImage(QVRChannelEntry channelEntry, ImageView imageView) {
        // With no channel or no view there is nothing to load or draw into.
        if(channelEntry == null || imageView == null){
            return;
        }
        try{
			// First the service manager supplies a snapshot URL through the callback, then Glide
			// loads it as a bitmap. Both steps finish after this method returns.
			mQVRServiceManager.prepareSnapshotURL(channelEntry.getGUID(), 0, new SnapshotURLCallback() {
				@Override
				public void onGetSnapshotURL(String url) {
                    GlideApp.with(imageView).asBitmap()
                            .load(new StreamPreviewWrapper(url))
                            .placeholder(R.mipmap.ic_camera_error_prefix)
                            .signature( new ObjectKey ( String.format(Locale.US, "Live_%s", channelEntry.getGUID() ) ) )
                            .diskCacheStrategy( DiskCacheStrategy.ALL )
                            .error(R.mipmap.ic_camera_error_prefix)
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    // The view's tag holds the GUID it is now bound to. A late
                                    // image for a recycled view is dropped here instead of showing
                                    // the wrong camera.
                                    if(channelEntry.getGUID().equals(imageView.getTag()))
                                        imageView.setImageBitmap(resource);
                                }

                                // Nothing is cleared, so the view keeps its last bitmap when Glide
                                // releases the request.
                                @Override
                                public void onLoadCleared(Drawable placeholder) {

                                }
                            });
				}
			});
        } catch (Exception e){
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
    /**
     * Redraws the image, status icons and status text of every recorded holder from the manager's
     * current channel data. It does not rebind the title, GUID or share buttons. A holder is
     * skipped if its channel is gone or the holder now shows another GUID. Each row's errors are
     * caught on their own so one failure does not stop the rest.
     */
    public void updateStatus(){
        try{
            for(Map.Entry<String,CameraTextViewHolder> entry : mMapHolder.entrySet()) {
                try {
                    QVRChannelEntry mChannelEntry = mQVRServiceManager.getChannel(entry.getKey());
                    CameraTextViewHolder holder = entry.getValue();
                    if (mChannelEntry == null || !entry.getKey().equals(holder.mChannelGUID)) {
                        continue;
                    }
                    if(mChannelEntry.isLiveAuthentication()){
                        fetchChannelImage(mChannelEntry,holder.getImageView());
                    }
                    else{
                        holder.setChannelImage(R.drawable.ic_auth_deny_small);
                    }
                    int mRecStatus =  mChannelEntry.getChannelRecordingStatusType();
                    if(mRecStatus == 0){
                        holder.setRecordingStatusImage(R.mipmap.ic_rec_recording_light_prefix);
                    }
                    else if( mRecStatus == 1){
                        holder.setRecordingStatusImage(R.mipmap.ic_rec_disconnected_dark_prefix);
                    }
                    else{
                        holder.setRecordingStatusImage(R.mipmap.ic_rec_error_dark_prefix);
                    }
                    int iconType = mChannelEntry.getChannelConnectionStatusIconType();

                    if( iconType == 0){
                        holder.setConnectionStatusImage(R.mipmap.ic_status_connected_prefix);
                    }
                    else if(iconType == 2){
                        holder.setConnectionStatusImage(R.mipmap.ic_stutas_idle_prefix);
                    }
                    else if(iconType == 3) {
                        holder.setConnectionStatusImage(R.mipmap.ic_status_connecting_prefix);
                    }
                    else{
                        holder.setConnectionStatusImage(R.mipmap.ic_status_disconnected_dark_prefix);
                    }
                    holder.setRecordingStatus(mChannelEntry.getChannelStatusString());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Returns the adapter's own list. Changes made through it alter what the adapter shows without
     * notifying the RecyclerView.
     */
    public ArrayList<QVRChannelEntry> getChannelList(){
        return mChannelList;
    }
}
