/*
 * Shows MenuFragment's action items in the RecyclerView and routes taps back to the fragment. It
 * owns no item data: onBindViewHolder and getItemCount read the fragment's mListActionId directly
 * by position. Each bound holder stores its action id and the adapter, and a click calls
 * MenuFragment.onMenuItemSelected with that id. If the parent fragment is not a MenuFragment, the
 * adapter reports zero items.
 */
package com.zendavel.qvr.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.uicomponent.QVR_BaseFragmentWithHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MenuItemRecyclerViewAdapter extends RecyclerView.Adapter<MenuItemRecyclerViewAdapter.MenuItemViewHolder> {

    private final LayoutInflater mLayoutInflater;
    /**
     * Keyed by action id, holding the most recently bound holder for each id. A rebinding or a
     * duplicate id overwrites the earlier entry.
     */
    protected Map<Integer, MenuItemViewHolder> mMapHolder = new HashMap<>();
    private QVR_BaseFragmentWithHeader mParentFragment=null;

    public MenuItemRecyclerViewAdapter(Context context, QVR_BaseFragmentWithHeader Parent) {
        mLayoutInflater = LayoutInflater.from(context);
        mParentFragment = Parent;

    }

    @Override
    public MenuItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MenuItemViewHolder view = null;
        view = new MenuItemViewHolder(mLayoutInflater.inflate(R.layout.layout_item_menu_view, parent, false));
        return  view;
    }

    @Override
    public void onBindViewHolder(MenuItemViewHolder holder, int position) {
        // The adapter is set before the data checks, so even a holder with no matching item can
        // reach the fragment on click.
        holder.setAdapter(this);

        try {
            if(mParentFragment !=null && mParentFragment instanceof MenuFragment) {
                ArrayList<Map<String, Object>> listActionId = ((MenuFragment)mParentFragment).mListActionId;
                // Positions past the end of the list are skipped, so a holder bound that way keeps
                // whatever it showed before.
                if(listActionId!=null && listActionId.size() > position) {

                    Map<String, Object> itemMap = listActionId.get(position);

                    holder.setItem((Integer)itemMap.get("icon"),(String)itemMap.get("title"), (Integer)itemMap.get("actionId"));

                    mMapHolder.put((Integer)itemMap.get("actionId"),holder );
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    @Override
    public int getItemCount() {
        try {
            if (mParentFragment != null && mParentFragment instanceof MenuFragment) {

                ArrayList<Map<String, Object>> listActionId = ((MenuFragment) mParentFragment).mListActionId;
                if (listActionId != null) {
                    return listActionId.size();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }


    public static class MenuItemViewHolder extends RecyclerView.ViewHolder {
        protected ImageView mImageView = null;
        protected TextView mTextView = null;
        /**
         * Holds -1 until setItem runs. It is the value passed to onMenuItemSelected on click.
         */
        protected int mActionId = -1;
        private MenuItemRecyclerViewAdapter mAdapter =null;

        public MenuItemViewHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView)itemView.findViewById(R.id.iv_icon);
            mTextView = (TextView)itemView.findViewById(R.id.tv_title);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click is dropped when no adapter has been bound or the parent is not a
                    // MenuFragment.
                    if( mAdapter!=null && mAdapter.mParentFragment!=null && mAdapter.mParentFragment instanceof MenuFragment)
                    {
                        try {
                            ((MenuFragment)mAdapter.mParentFragment).onMenuItemSelected(mActionId);

                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        public void setAdapter(MenuItemRecyclerViewAdapter adapter)
        {
            mAdapter= adapter;
        }

        public void setItem( int iconId, String title, int actionId)
        {
            mImageView.setImageResource(iconId);
            mTextView.setText(title);
            mActionId = actionId;
        }


    }
}
