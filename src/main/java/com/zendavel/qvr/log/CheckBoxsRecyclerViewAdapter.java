/*
 * Shows a list of Items as rows that act as checkboxes, with a row view's selected state serving
 * as its check mark and mCheckedItems holding the ids of checked items. Each ViewHolder toggles
 * its own selected state on click and then forwards the click to the adapter, which finds the
 * row's id through mViewHolderMap, which onBindViewHolder fills, and adds or removes that id.
 * After each click and after selectAll, the delegate learns whether every item is checked, judged
 * by comparing the count of checked ids with the item count. selectAll rewrites the id list and
 * updates every holder that has been bound.
 */
package com.zendavel.qvr.log;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CheckBoxsRecyclerViewAdapter extends RecyclerView.Adapter<CheckBoxsRecyclerViewAdapter.ViewHolder> implements View.OnClickListener {
    private final LayoutInflater mLayoutInflater;
    protected Context mContext = null;
    protected ArrayList<Item> mCheckBoxItemList = new ArrayList<>();
    protected Map<ViewHolder, String> mViewHolderMap = new HashMap<>();
    protected ArrayList<String> mCheckedItems = new ArrayList<>();
    protected ItemDelegate mItemDelegate = null;

    public static class Item {
        public Item(String text, String id) {
            this.id = id;
            this.text = text;
        }

        public String id = "";
        public String text = "";
    }


    public CheckBoxsRecyclerViewAdapter(Context context, ArrayList<Item> list, ArrayList<String> checkedItems, ItemDelegate delegate) {
        mLayoutInflater = LayoutInflater.from(context);
        mContext = context;
        mItemDelegate = delegate;
        // The item list is kept by reference, while the checked ids are copied so outside changes
        // to that list do not affect the adapter.
        mCheckBoxItemList = list;
        mCheckedItems = new ArrayList<>(checkedItems);

        if (mItemDelegate != null) {
            // The delegate hears the initial "all selected" state at construction, by count
            // comparison rather than by matching ids.
            mItemDelegate.onItemSelectedAll(checkedItems.size() == list.size());
        }

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The adapter is passed as the holder's click listener, so each row click reaches onClick
        // below.
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_checkbox_layout, parent, false), this, this);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        holder.setText(mCheckBoxItemList.get(position).text);
        holder.setChecked(mCheckedItems.contains(mCheckBoxItemList.get(position).id));
        // Rebinding a recycled holder overwrites its entry, so the map holds at most one id per
        // holder, namely the one it currently shows.
        mViewHolderMap.put(holder, mCheckBoxItemList.get(position).id);
    }

    @Override
    public int getItemCount() {
        return mCheckBoxItemList.size();
    }

    @Override
    public void onClick(View view) {
        // The tag is the holder itself, set in the ViewHolder constructor.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        String id = mViewHolderMap.get(viewHolder);

        if (id != null) {
            // The holder toggled its selected state before forwarding the click, so this reads the
            // new state.
            if (viewHolder.isChecked()) {
                // The contains check keeps each id in the list at most once.
                if (!mCheckedItems.contains(id)) {
                    mCheckedItems.add(id);
                }
            } else {
                mCheckedItems.remove(id);
            }
        }

        if (mItemDelegate != null) {
            // id is null for a holder that was never bound, and the delegate is still notified
            // with it.
            mItemDelegate.onItemClicked(id);
            mItemDelegate.onItemSelectedAll(getCheckedItems().size() == mCheckBoxItemList.size());
        }
    }

    public ArrayList<String> getCheckedItems() {
        // A copy is returned, so callers cannot change the adapter's checked set.
        return new ArrayList<>(mCheckedItems);
    }

    public void selectAll(boolean bSelected) {
        if (bSelected == true) {
            mCheckedItems.clear();

            for (int i = 0; i < mCheckBoxItemList.size(); i++) {
                mCheckedItems.add(mCheckBoxItemList.get(i).id);
            }

        } else {
            mCheckedItems.clear();
        }

        // Only holders that have been bound are updated here; rows bound later take their state
        // from mCheckedItems in onBindViewHolder.
        for (Map.Entry<ViewHolder, String> item : mViewHolderMap.entrySet()) {
            item.getKey().setChecked(bSelected);
        }

        if (mItemDelegate != null) {
            mItemDelegate.onItemSelectedAll(bSelected);
        }

    }

    public interface ItemDelegate {
        void onItemClicked(String id);

        void onItemSelectedAll(boolean bSelected);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        protected View mItemView;
        protected CheckBoxsRecyclerViewAdapter mAdapter;
        protected TextView mTVCheckBox;

        public ViewHolder(@NonNull View itemView, CheckBoxsRecyclerViewAdapter adapter, View.OnClickListener listener) {
            super(itemView);
            mItemView = itemView;
            mAdapter = adapter;

            mTVCheckBox = itemView.findViewById(R.id.tv_item_checkbox);
            mItemView.setSelected(false);
            itemView.setTag(this);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toggle happens before the listener runs, so the adapter sees the
                    // post-click state.
                    mItemView.setSelected(!mItemView.isSelected());

                    if (listener != null) {
                        listener.onClick(view);
                    }
                }
            });
        }

        public void setText(String text) {
            mTVCheckBox.setText(text);
        }

        public boolean isChecked() {
            return mItemView.isSelected();
        }

        public void setChecked(boolean bEnable) {
            mItemView.setSelected(bEnable);
        }
    }
}
