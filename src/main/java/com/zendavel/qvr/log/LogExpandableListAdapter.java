/*
 * Feeds an ExpandableListView with event entries: each group row shows one event's time, title and
 * channel name, plus a snapshot thumbnail when one is allowed, and its single child row shows the
 * event's content text. Thumbnails load in two asynchronous steps. getGroupView tags the ImageView
 * and asks the service manager for a playback image URI, then notifyGetPlaybackImageUri takes that
 * URI and passes it to the image loader, whose callbacks show or hide the view. The tag check
 * between the two steps keeps a recycled view from getting another row's picture. Group views are
 * also kept per position so the expand and collapse callbacks can switch the arrow icon.
 */
package com.zendavel.qvr.log;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.zendavel.qvr.R;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry;
import com.zendavel.qvr.qvrasynctask.GetPlaybackImageUriTask;
import com.zendavel.qvr.qvrasynctask.QVRAsyncTaskBase;
import com.zendavel.qvr.service.QVRServiceManager;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LogExpandableListAdapter implements ExpandableListAdapter, ImageLoadingListener, GetPlaybackImageUriTask.GetPlaybackImageUriTaskInterface
{
	/**
	 * Static, so every adapter instance shares one service manager handle for channel lookups and
	 * playback URI requests.
	 */
	protected static QVRServiceManager mQVRManager = QVRServiceManager.getInstance();
	private android.content.Context mContext;

	/**
	 * Group position N is index N here. The list constructor stores the caller's list reference
	 * rather than a copy, so later changes to that list show through.
	 */
	protected ArrayList<QVREventEntry> mEventEntryArray = new ArrayList<QVREventEntry>();
	private QBU_BaseFragment mParentFragment = null;
	protected ImageLoader mImageLoader = QVRServiceManager.getInstance().getImageLoaderInstance();

	/**
	 * Last group view built for each position. getGroupView fills it and the expand and collapse
	 * callbacks read it.
	 */
	protected Map<Integer, View> mGroupContentViewMap = new HashMap<Integer, View>();

	public LogExpandableListAdapter(android.content.Context context, QBU_BaseFragment parentFragment)
	{
		mContext = context;
		mParentFragment = parentFragment;
	}

	public LogExpandableListAdapter(android.content.Context context, QBU_BaseFragment parentFragment, ArrayList<QVREventEntry> eventEntryArray)
	{
		mContext = context;
		mEventEntryArray = eventEntryArray;
		mParentFragment = parentFragment;
	}

	/**
	 * Keeps only entries whose content, title or channel name contains filter, checked in that
	 * order with case-sensitive String.contains; for example, filter "Door" keeps an event titled
	 * "Front Door" even if its content lacks that word. An entry whose channel lookup or text
	 * getters throw is skipped after its stack trace is printed.
	 */
	public LogExpandableListAdapter(android.content.Context context, QBU_BaseFragment parentFragment, ArrayList<QVREventEntry> eventEntryArray, String filter)
	{
		mContext = context;
		mParentFragment = parentFragment;
		for (QVREventEntry qvrEventEntry : eventEntryArray)
		{
			try
			{
				QVRChannelEntry qvrChannelEntry = mQVRManager.getChannel(qvrEventEntry.getChannelGUID());
				if (qvrEventEntry.GetEventContent(mContext).contains(filter))
					mEventEntryArray.add(qvrEventEntry);
				else if (qvrEventEntry.GetEventTitle(mContext).contains(filter))
					mEventEntryArray.add(qvrEventEntry);
				else if (qvrChannelEntry.getChannelName().contains(filter))
					mEventEntryArray.add(qvrEventEntry);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}

	@Override
	public boolean isEmpty()
	{
		return false;
	}

	@Override
	public int getGroupCount()
	{
		return mEventEntryArray.size();
	}

	/**
	 * Every event has exactly one child, the row with its content text, so getChild returns the
	 * same entry as getGroup.
	 */
	@Override
	public int getChildrenCount(int groupPosition)
	{
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return mEventEntryArray.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return mEventEntryArray.get(groupPosition);
	}

	/**
	 * Ids are the positions themselves, so group 3 has id 3 and its child also has id 3.
	 */
	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return groupPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			LayoutInflater inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflator.inflate(R.layout.layout_log_group_item, null);
		}
		try
		{
			QVREventEntry eventEntry = mEventEntryArray.get(groupPosition);
			ImageView mimCamera = (ImageView) convertView.findViewById(R.id.imCamera);
			TextView mtvDate = (TextView) convertView.findViewById(R.id.tvTime);
			TextView mtvChannel = (TextView) convertView.findViewById(R.id.tvName);
			TextView mtvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			View viewDivider = convertView.findViewById(R.id.dividerView);
			// The divider sits above each row except the first, so group 0 hides it.
			viewDivider.setVisibility(groupPosition == 0 ? View.GONE : View.VISIBLE);
			ImageView imGroupIndicator = (ImageView) convertView.findViewById(R.id.imGroupIndicator);
			// Set here as well as in the expand and collapse callbacks so that a recycled view
			// shows the arrow for its new state.
			imGroupIndicator.setImageResource(isExpanded ? R.drawable.ic_keyboard_arrow_up_white_24dp : R.drawable.ic_keyboard_arrow_down_white_24dp);
			if (eventEntry != null)
			{
				mtvDate.setText(eventEntry.GetEventTimeString());
				mtvTitle.setText(eventEntry.GetEventTitle(mContext));
				QVRChannelEntry channelEntry = mQVRManager.getChannel(eventEntry.getChannelGUID());
				if (channelEntry != null)
				{
					mtvChannel.setText(channelEntry.getChannelName());
					// A thumbnail is requested only if the event has a snapshot and the channel
					// allows playback; otherwise the view is hidden but keeps its space.
					if (eventEntry.hasSnapshot() && channelEntry.isPlaybackAuthentication())
					{
						mimCamera.setVisibility(View.VISIBLE);
						// Clears any picture left over from the row this view last showed, before
						// the new one arrives.
						mimCamera.setImageDrawable(null);
						// Ties the view to this request: channel GUID "abc" and event time 1000
						// give "abc_1000", and notifyGetPlaybackImageUri rebuilds the same string
						// and drops the result if the view has been retagged since.
						mimCamera.setTag(channelEntry.getGUID() + "_" + eventEntry.GetEventTime());
						mQVRManager.getPlaybackImageUri(channelEntry.getGUID(), eventEntry.GetEventTime(), mimCamera, this);
					}
					else
					{
						// With the tag cleared, any pending URI result for this view fails the
						// match and is dropped.
						mimCamera.setTag(null);
						mimCamera.setVisibility(View.INVISIBLE);
					}
				}
				else
				{
					mtvChannel.setText("");
					mimCamera.setTag(null);
					mimCamera.setVisibility(View.INVISIBLE);
				}
			}
			// Reached only when no step above threw, so a row that failed is not registered for
			// arrow updates.
			mGroupContentViewMap.put(groupPosition, convertView);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			LayoutInflater inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflator.inflate(R.layout.layout_log_item, null);
		}

		try
		{
			QVREventEntry eventEntry = mEventEntryArray.get(groupPosition);
			TextView mtvDescription = (TextView) convertView.findViewById(R.id.tvDescription);
			if (eventEntry != null)
			{
				mtvDescription.setText(eventEntry.GetEventContent(mContext));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return false;
	}

	@Override
	public void onGroupExpanded(int groupPosition)
	{
		// Only a position that getGroupView has rendered can have its arrow updated here.
		if (mGroupContentViewMap.get(groupPosition) != null)
		{
			try
			{
				ImageView imGroupIndicator = (ImageView) mGroupContentViewMap.get(groupPosition).findViewById(R.id.imGroupIndicator);
				imGroupIndicator.setImageResource(R.drawable.ic_keyboard_arrow_up_white_24dp);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onGroupCollapsed(int groupPosition)
	{
		if (mGroupContentViewMap.get(groupPosition) != null)
		{
			try
			{
				ImageView imGroupIndicator = (ImageView) mGroupContentViewMap.get(groupPosition).findViewById(R.id.imGroupIndicator);
				imGroupIndicator.setImageResource(R.drawable.ic_keyboard_arrow_down_white_24dp);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public long getCombinedChildId(long groupId, long childId)
	{
		return 0;
	}

	@Override
	public long getCombinedGroupId(long groupId)
	{
		return 0;
	}

	@Override
	public void notifyGetPlaybackImageUri(String guid, long timestamp, Object object, String uri)
	{
		try
		{
			// Loads only if the view is still tagged for this channel and time.
			if ((object != null) && (object instanceof ImageView) && (guid + "_" + timestamp).equals(((ImageView) object).getTag()))
			{
				// Cache key built from the same pair, for example "qplay_abc_1000" for GUID "abc"
				// and time 1000.
				String cache = String.format("qplay_%s_%d", guid, timestamp);
				DisplayImageOptions options = DisplayImageOptions.createSimpleWithExtra("QPALY");
				// The adapter itself is the listener, so onLoadingFailed and onLoadingComplete
				// below set the final visibility.
				mImageLoader.displayImage(uri, cache, (ImageView) object, options, this);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void notifyTaskComplete(QVRAsyncTaskBase task)
	{

	}

	@Override
	public void onLoadingStarted(String imageUri, View view)
	{

	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason)
	{
		// A failed load hides the thumbnail but leaves its space in the layout.
		if ((view != null) && (view instanceof ImageView))
			view.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap bitmap)
	{
		if ((view != null) && (view instanceof ImageView))
		{
			// Made visible again because a recycled view may have been hidden by an earlier
			// failure.
			view.setVisibility(View.VISIBLE);
			((ImageView) view).setImageBitmap(bitmap);
		}
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view)
	{

	}
}
