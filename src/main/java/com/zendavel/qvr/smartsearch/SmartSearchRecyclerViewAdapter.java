/*
 * Shows the smart search tasks of one channel as a list, with each row tied to a task ID. The
 * adapter builds an ordered list of task IDs from the service manager's items, filtered by status
 * and sorted by creation time. Each row reads its task's current data from the service manager
 * again whenever it is bound or refreshed. A map from task ID to the bound view holder lets
 * callers refresh or find one row by task ID without rebinding the list. Row clicks go from the
 * holder through the adapter to the parent fragment, along with the task's status at click time.
 */
package com.zendavel.qvr.smartsearch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SmartSearchRecyclerViewAdapter extends RecyclerView.Adapter<SmartSearchRecyclerViewAdapter.SmartSearchItemViewHolder>
{
    public static final int SORT_CREATED_ASC  = 0 ; // Sort by created ascending order.
    public static final int SORT_CREATED_DES  = 1 ; // Sort by created descending order.

    protected final LayoutInflater mLayoutInflater;

    protected QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();

    protected SmartSearchFragment mParentFragment = null;

    /**
     * Holds task IDs only, not the item maps, so every field shown comes from a fresh service
     * manager lookup.
     */
    protected ArrayList<String> mSmartSearchItems = new ArrayList<>();

    /**
     * The constructor always overwrites this with its sortMethod argument before it sorts.
     */
    protected int mSortMethod = mQVRServiceManager.getSmartSearchRecyclerViewSortMethod();

    /**
     * An empty filter keeps every item; any other value keeps only items whose status equals it,
     * ignoring case.
     */
    protected String mFilter = "";

    /**
     * Maps a task ID to the holder last bound to it. Entries are added in onBindViewHolder and
     * removed only when that same holder is rebound to another task.
     */
    protected Map<String, SmartSearchItemViewHolder> mSmartSearchItemViewHolders = new HashMap<>();

    public SmartSearchRecyclerViewAdapter(Context context, SmartSearchFragment parentFragment, String filter, int sortMethod)
    {
        mLayoutInflater = LayoutInflater.from(context);

        mParentFragment = parentFragment;
        mSortMethod = sortMethod;
        mFilter = filter;

        // Filtering must come first, because sortItems only orders whatever applyFilter left in
        // the list. A null parentFragment makes applyFilter throw inside its try, which leaves the
        // list empty.
        applyFilter();

        sortItems();
    }

    /**
     * Rebuilds the task-ID list from the service manager's items for the parent fragment's channel
     * and keeps the manager's order. The list is cleared first, so an exception leaves only the
     * IDs added before it.
     */
    protected void applyFilter()
    {
        mSmartSearchItems.clear();

        try
        {
            if(mFilter.isEmpty())
            {
                for (Map<String, Object> item : mQVRServiceManager.getSmartSearchItems(mParentFragment.getChannelGuid()))
                {
                    // An item without task_id adds a null entry, because get returns null and the
                    // cast accepts it.
                    String key = (String)item.get("task_id");

                    mSmartSearchItems.add(key);
                }
            }
            else
            {
                for (Map<String, Object> item : mQVRServiceManager.getSmartSearchItems(mParentFragment.getChannelGuid()))
                {
                    // The status must be present and a String. For example, the filter "done"
                    // matches "DONE" but not a missing status or a non-String value.
                    if(item.containsKey("status") && item.get("status") instanceof String &&
                            ((String)item.get("status")).compareToIgnoreCase(mFilter) == 0)
                    {
                        String key = (String)item.get("task_id");

                        mSmartSearchItems.add(key);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sorts by each item's create_time, which is looked up in the manager on every comparison. Any
     * other sort value keeps the manager's order. A missing create_time makes compareTo throw; the
     * exception is caught, and sorting ends early.
     */
    protected void sortItems()
    {
        try
        {
            switch (mSortMethod)
            {
                case SORT_CREATED_ASC:
                {
                    mSmartSearchItems.sort((item1, item2) ->
                    {
                        return ((Long) mQVRServiceManager.getSmartSearchItem(item1).get("create_time")).compareTo((Long) mQVRServiceManager.getSmartSearchItem(item2).get("create_time"));
                    });

                    break;
                }
                case SORT_CREATED_DES:
                {
                    mSmartSearchItems.sort((item1, item2) ->
                    {
                        // The arguments are swapped relative to the ascending case, so create
                        // times 5 and 9 end up in the order 9, 5 (newest first).
                        return ((Long) mQVRServiceManager.getSmartSearchItem(item2).get("create_time")).compareTo((Long) mQVRServiceManager.getSmartSearchItem(item1).get("create_time"));
                    });

                    break;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public SmartSearchItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        return new SmartSearchItemViewHolder(mLayoutInflater.inflate(R.layout.layout_smart_search_item_view, parent, false));
    }

    @Override
    public void onBindViewHolder(SmartSearchItemViewHolder smartSearchItemViewHolder, int position)
    {
        try
        {
            Map<String, Object> smartSearchItem = mQVRServiceManager.getSmartSearchItem(mSmartSearchItems.get(position));

            smartSearchItemViewHolder.setAdapter(this);
            // Removes the old entry only if it still points to this holder, so a task now shown by
            // a different holder keeps its mapping.
            mSmartSearchItemViewHolders.remove(smartSearchItemViewHolder.getTaskID(), smartSearchItemViewHolder);
            // The ID comes from the item map; an item with no task_id maps this holder under null.
            smartSearchItemViewHolder.mTaskID = (String) smartSearchItem.get("task_id");

            mSmartSearchItemViewHolders.put(smartSearchItemViewHolder.getTaskID(), smartSearchItemViewHolder);

            smartSearchItemViewHolder.updateSmartSearchItem();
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
            ret = mSmartSearchItems.size();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return ret;
    }

    public void OnItemClick(String status, String taskID)
    {
        if(mParentFragment != null && mParentFragment instanceof SmartSearchFragment)
        {
            mParentFragment.OnItemClick(status, taskID);
        }
    }

    public void OnMoreClick(String status, String taskID)
    {
        if(mParentFragment != null && mParentFragment instanceof SmartSearchFragment)
        {
            mParentFragment.OnMoreClick(status, taskID);
        }
    }

    /**
     * Refreshes only the row already bound to taskID, without notifying the adapter. Tasks the
     * manager reports as empty, and tasks with no mapped holder, are skipped.
     */
    public void updateSmartSearchItemViewHolder(String taskID)
    {
        try
        {
            if(!mQVRServiceManager.getSmartSearchItem(taskID).isEmpty() &&
                    mSmartSearchItemViewHolders.get(taskID) != null)
            {
                mSmartSearchItemViewHolders.get(taskID).updateSmartSearchItem();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * True only while some holder is mapped to this task. A task in the list that has never been
     * bound returns false.
     */
    public boolean isTaskIDExist(String taskID)
    {
        return mSmartSearchItemViewHolders.containsKey(taskID);
    }

    /**
     * Returns -1 when no holder is mapped, because the null lookup throws and is caught. A mapped
     * holder without a position also gives RecyclerView.NO_POSITION, which is -1.
     */
    public int getTaskPosition(String taskID)
    {
        int ret = -1;

        try
        {
            ret = mSmartSearchItemViewHolders.get(taskID).getAdapterPosition();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * One task row. It stores only the task ID and reads the item's fields from the service
     * manager on each update.
     */
    public static class SmartSearchItemViewHolder extends RecyclerView.ViewHolder
    {
        protected QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();

        protected SmartSearchRecyclerViewAdapter mAdapter = null;

        /**
         * Set by the adapter during binding; it is null until the first bind.
         */
        protected String mTaskID = null;

        protected View mContainer = null;

        protected ProgressBar mProgressBar = null;
        protected TextView mTextView = null;

        protected ImageView mImAction = null;

        protected SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");

        SmartSearchItemViewHolder(View itemView)
        {
            super(itemView);

            mContainer = itemView;

            mProgressBar = mContainer.findViewById(R.id.pb_Progress);
            mTextView = mContainer.findViewById(R.id.tv_progress);

            mImAction = mContainer.findViewById(R.id.imAction);
        }

        public String getTaskID()
        {
            return mTaskID;
        }

        /**
         * Reads the status at call time, so a click reports the task's current status even if the
         * row has not been redrawn.
         */
        public String getStatus()
        {
            String status = (String)mQVRServiceManager.getSmartSearchItem(mTaskID).get("status");

            return status;
        }

        public void setAdapter(SmartSearchRecyclerViewAdapter adapter)
        {
            mAdapter = adapter;
        }

        /**
         * Redraws the row from the manager's current item and reattaches the listeners. If the
         * item is null or empty, it returns early and leaves the previous contents on screen. A
         * failure partway, such as a missing time field, stops the update with the earlier views
         * already changed.
         */
        public void updateSmartSearchItem()
        {
            try
            {
                Map<String, Object> smartSearchItem = mQVRServiceManager.getSmartSearchItem(mTaskID);

                if(smartSearchItem == null || smartSearchItem.isEmpty())
                {
                    return;
                }

                QVRChannelEntry channel = QVRServiceManager.getInstance().getChannel((String)smartSearchItem.get("channel_id"));

                // A missing or non-String status becomes "", so none of the named status checks
                // below match it.
                String status = smartSearchItem.containsKey("status") && smartSearchItem.get("status") instanceof String ? (String)smartSearchItem.get("status") : "";

                if(channel != null)
                {
                    TextView tv = mContainer.findViewById(R.id.tvName);
                    tv.setText(channel.getChannelName());
                }

                boolean showProgressBar =  status.compareToIgnoreCase("running") == 0 ||
                        status.compareToIgnoreCase("pending") == 0;

                mContainer.findViewById(R.id.rl_progress).setVisibility(showProgressBar ? View.VISIBLE : View.GONE);

                if(showProgressBar)
                {
                    // Progress must be an Integer, otherwise 0 is shown. Pending tasks always show
                    // 0; for example, pending with progress 40 displays 0.
                    int progress = smartSearchItem.containsKey("progress") && smartSearchItem.get("progress") instanceof Integer ? (int)smartSearchItem.get("progress") : 0;

                    if(status.compareToIgnoreCase("pending") == 0)
                    {
                        progress = 0;
                    }

                    mProgressBar.setProgress(progress);

                    // Show the progress value as text.
                    mTextView.setText(String.valueOf(progress));
                }

                // Hidden while running. For other statuses the branches below keep the icon only
                // for done with results (play) or failed (retry), and hide it otherwise.
                mImAction.setVisibility(status.compareToIgnoreCase("running") != 0 ? View.VISIBLE : View.INVISIBLE);

                // The key check runs before the int unboxing, so a done task without result_num
                // falls to the else branch.
                if(status.compareToIgnoreCase("done") == 0 && smartSearchItem.containsKey("result_num") && (int)smartSearchItem.get("result_num") > 0)
                {
                    mImAction.setImageResource(R.mipmap.ic_channel_list_play_36_prefix);
                }
                else if(status.compareToIgnoreCase("failed") == 0)
                {
                    mImAction.setImageResource(R.mipmap.ic_channel_list_retry_prefix);
                }
                else
                {
                    mImAction.setVisibility(View.INVISIBLE);
                }

                TextView tvStatus = mContainer.findViewById(R.id.tvStatus);

                if(status.compareToIgnoreCase("done") == 0)
                {
                    int resultNum = (int)smartSearchItem.get("result_num");

                    // The plural label is used only above one: 3 shows "3 Results", while 1 and 0
                    // use the singular string.
                    tvStatus.setText(String.format("%d %s", resultNum, resultNum > 1 ? mAdapter.mParentFragment.getString(R.string.Results) : mAdapter.mParentFragment.getString(R.string.result)));

                    tvStatus.setTextColor(Color.parseColor("#DEDEDE"));
                }
                else
                {
                    tvStatus.setText(QVRServiceManager.getSmartSearchStatusText(status));

                    // Red for failed, orange for every other status that is not done.
                    tvStatus.setTextColor(Color.parseColor(status.compareToIgnoreCase("failed") == 0 ? "#FF4132" : "#FF9614"));
                }

                // The error line appears only for failed tasks whose formatted failure code is
                // non-empty.
                String errorCode = status.compareToIgnoreCase("failed") == 0 ?
                        SmartSearchTaskFields.formatFailureCode(smartSearchItem.get("failure_code")) : "";
                mContainer.findViewById(R.id.ll_error_code).setVisibility(
                        errorCode.isEmpty() ? View.GONE : View.VISIBLE);
                if (!errorCode.isEmpty())
                {
                    ((TextView) mContainer.findViewById(R.id.tvErrorCode)).setText(
                            String.format(Locale.US, "%s: %s",
                                    mAdapter.mParentFragment.getString(R.string.error), errorCode));
                }

                TextView tvType = mContainer.findViewById(R.id.tvType);
                tvType.setText(getItemType());

                TextView tvTime = mContainer.findViewById(R.id.tvTime);
                tvTime.setText(mDateFormatter.format(smartSearchItem.get("start_time")));

                // The times are in milliseconds. For example, 3,723,000 ms becomes 3723 s, shown
                // as 1 hr, 2 min and 3 sec by the divisions below.
                long duration = ((long)smartSearchItem.get("end_time") - (long)smartSearchItem.get("start_time")) / 1000;
                TextView tvDuration = mContainer.findViewById(R.id.tvDuration);
                tvDuration.setText(String.format(mQVRServiceManager.getContext().getString(R.string._hr_min_sec), String.valueOf(duration / 3600), String.valueOf(duration % 3600 / 60), String.valueOf(duration % 60)));

                ImageView imCamera = mContainer.findViewById(R.id.imCamera);

                // The snapshot needs the channel, so it is skipped when the channel is unknown.
                // The click listeners below are still set.
                if(channel != null)
                {
                // Captures the task ID at request time. The callback drops the URL if the holder
                // was rebound to another task while the URL was being prepared.
                final String taskID = mTaskID;
                QVRServiceManager.getInstance().prepareSnapshotURL(channel.getGUID(), (long)smartSearchItem.get("start_time"), (long)smartSearchItem.get("end_time"), new SnapshotURLCallback()
                {
                    @Override
                    public void onGetSnapshotURL(String url)
                    {
                        if (!taskID.equals(mTaskID))
                        {
                            return;
                        }
                        // The signature is the task ID, so each task's snapshot gets its own cache
                        // entry.
                        GlideApp.with(imCamera)
                                .asBitmap()
                                .load(new StreamPreviewWrapper(url, smartSearchItem, false))
                                .signature(new ObjectKey(mTaskID))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(R.mipmap.ic_camera_connecting_s_prefix)
                                .listener(new RequestListener<Bitmap>()
                                {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource)
                                    {
                                        // Returning false lets Glide still apply its own failure
                                        // handling to the target after the view is hidden.
                                        imCamera.setVisibility(View.INVISIBLE);

                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource)
                                    {
                                        // Shows the view again, which a reused holder needs if an
                                        // earlier load failed and hid it.
                                        imCamera.setVisibility(View.VISIBLE);

                                        return false;
                                    }
                                })
                                .into(imCamera);
                    }
                });
                }

                mContainer.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(mAdapter != null)
                        {
                            // mTaskID and the status are read when the click happens, not when the
                            // listener was set.
                            mAdapter.OnItemClick(getStatus(), mTaskID);
                        }
                    }
                });

                mContainer.findViewById(R.id.iv_more).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(mAdapter != null)
                        {
                            mAdapter.OnMoreClick(getStatus(), mTaskID);
                        }
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Looks the item up again and lets the service manager derive the type label from it.
         */
        public String getItemType()
        {
            String ret = "";

            Map<String, Object> smartSearchItem = mQVRServiceManager.getSmartSearchItem(mTaskID);

            ret = QVRServiceManager.getSmartSearchItemType(smartSearchItem);

            return ret;
        }
    }
}
