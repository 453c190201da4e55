/*
 * Lists the result clips of one smart search task inside the playback fragment. The adapter holds
 * the caller's list of result maps, each needing start_time and end_time. Every row looks up the
 * task and its channel in the service manager to label itself with its position and start time and
 * to load a snapshot for that moment. Tapping the snapshot or the time asks the fragment to play
 * the clip's range, and the export button asks it to check export permission for the clip's start
 * time.
 */
package com.zendavel.qvr.smartsearch;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.zendavel.qvr.R;
import com.zendavel.qvr.common.GlideComponent.GlideApp;
import com.zendavel.qvr.common.GlideComponent.StreamPreviewWrapper;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.SnapshotURLCallback;
import com.zendavel.qvr.singleview.playback.PlaybackFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class SmartSearchResultRecyclerViewAdapter extends RecyclerView.Adapter<SmartSearchResultRecyclerViewAdapter.SmartSearchResultItemViewHolder>
{
    protected final LayoutInflater mLayoutInflater;

    protected QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();

    protected PlaybackFragment mParentFragment = null;

    /**
     * The constructor stores the caller's list itself, so later changes to that list change what
     * this adapter reports.
     */
    protected ArrayList<Map<String, Object>> mSmartSearchResultItems =  new ArrayList<>();

    /**
     * Every row uses this one task ID to find the task and its channel.
     */
    protected String mTaskID = "";

    public SmartSearchResultRecyclerViewAdapter(Context context, PlaybackFragment parentFragment, String taskID, ArrayList<Map<String, Object>> resultList)
    {
        mLayoutInflater = LayoutInflater.from(context);

        mParentFragment = parentFragment;
        mTaskID = taskID;
        mSmartSearchResultItems = resultList;
    }

    @NonNull
    @Override
    public SmartSearchResultItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        return new SmartSearchResultItemViewHolder(mLayoutInflater.inflate(R.layout.layout_smart_search_result_item_view, parent, false));
    }

    @Override
    public void onBindViewHolder(SmartSearchResultItemViewHolder smartSearchResultItemViewHolder, int position)
    {
        try
        {
            smartSearchResultItemViewHolder.setAdapter(this);

            Map<String, Object> resultItem = mSmartSearchResultItems.get(position);

            // A null map, or one missing either time, skips the update, so a reused holder keeps
            // its earlier contents.
            if(resultItem != null && resultItem.containsKey("start_time") && resultItem.containsKey("end_time"))
            {
                // Both times are cast to Long and unboxed; any other value type throws, and the
                // exception is caught.
                smartSearchResultItemViewHolder.setSmartSearchResultItem((Long)resultItem.get("start_time"), (Long)resultItem.get("end_time"), mTaskID);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount()
    {
        int ret = 0;

        try
        {
            ret = mSmartSearchResultItems.size();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Passes the clip's range to the fragment; with no fragment, the click is ignored.
     */
    public void OnItemClick(long startTime, long endTime)
    {
        if(mParentFragment != null && mParentFragment instanceof PlaybackFragment)
        {
            mParentFragment.OnSmartSearchResultItemClick(startTime, endTime);
        }
    }

    public static class SmartSearchResultItemViewHolder extends RecyclerView.ViewHolder
    {
        protected SmartSearchResultRecyclerViewAdapter mAdapter = null;

        /**
         * Kept so the click listeners use the range from the latest bind.
         */
        protected long mStartTime = 0;
        protected long mEndTime = 0;

        protected View mContainer = null;

        /**
         * The line break in the pattern puts the date and the time on separate lines.
         */
        protected SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy/MM/dd\nHH:mm:ss");

        SmartSearchResultItemViewHolder(View itemView)
        {
            super(itemView);

            mContainer = itemView;
        }

        public void setAdapter(SmartSearchResultRecyclerViewAdapter adapter)
        {
            mAdapter = adapter;
        }

        /**
         * Stores the range before the lookups, so clicks use it even if a lookup fails. When the
         * task or its channel is missing, it logs and returns, leaving text, snapshot and
         * listeners from any earlier bind.
         */
        public void setSmartSearchResultItem(long startTime, long endTime, String task_id)
        {
            try
            {
                mStartTime = startTime;
                mEndTime = endTime;

                Map<String, Object> smartSearchItem = QVRServiceManager.getInstance().getSmartSearchItem(task_id);

                if(smartSearchItem == null || smartSearchItem.isEmpty())
                {
                    String msg = String.format(Locale.US, "smartSearchItem:(%s) is null or empty", task_id);
                    Log.e("SmartSearchResultItemViewHolder", msg);
                    return;
                }

                String channelId = (String)smartSearchItem.get("channel_id");

                QVRChannelEntry channel = QVRServiceManager.getInstance().getChannel(channelId);

                if(channel == null)
                {
                    String msg = String.format(Locale.US, "channel:(%s) is null or empty", channelId);
                    Log.e("SmartSearchResultItemViewHolder", msg);
                    return;
                }

                TextView tvTime = mContainer.findViewById(R.id.tvTime);
                // Numbering is one-based from the adapter position, so the third row starts with
                // "3. " followed by its start date and time.
                tvTime.setText(String.format(Locale.US, "%d. %s", getAdapterPosition() + 1, mDateFormatter.format(startTime)));

                ImageView imCamera = mContainer.findViewById(R.id.imCamera);

                // The snapshot is taken at the clip's start time only.
                QVRServiceManager.getInstance().prepareSnapshotURL(channel.getGUID(), startTime, new SnapshotURLCallback()
                {
                    @Override
                    public void onGetSnapshotURL(String url)
                    {
                        GlideApp.with(imCamera)
                                .asBitmap()
                                .load(new StreamPreviewWrapper(url, smartSearchItem, false))
                                .signature(new ObjectKey(String.format(Locale.US, "%s_%d", task_id, startTime)))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(R.mipmap.ic_camera_connecting_s_prefix)
                                .listener(new RequestListener<Bitmap>()
                                {
                                    // Both callbacks return false, so Glide shows the placeholder
                                    // and the result itself.
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource)
                                    {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource)
                                    {
                                        return false;
                                    }
                                })
                                .into(imCamera);
                    }
                });

                imCamera.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Reads the stored fields at click time, so a reused holder reports its
                        // current clip.
                        mAdapter.OnItemClick(mStartTime, mEndTime);
                    }
                });

                tvTime.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mAdapter.OnItemClick(mStartTime, mEndTime);
                    }
                });

                // Export visibility is checked again on every bind, from the fragment's current
                // answer.
                mContainer.findViewById(R.id.btnExport).setVisibility(mAdapter.mParentFragment.isChannelExportable() ? View.VISIBLE : View.GONE);
                mContainer.findViewById(R.id.btnExport).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(mAdapter.mParentFragment != null && mAdapter.mParentFragment instanceof PlaybackFragment)
                        {
                            // Only the start time is passed; the fragment is asked to check
                            // permission before exporting.
                            mAdapter.mParentFragment.OnSmartSearchResultItemExportCheckPermission(mStartTime);
                        }
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
