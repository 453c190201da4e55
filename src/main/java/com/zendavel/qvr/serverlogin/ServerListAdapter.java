/*
 * Adapts a list of QCL_Server entries to rows of R.layout.item_nas showing name, display address,
 * user name, model icon, cloud ownership icon and service badge. The list is held by reference, so
 * a caller that changes it in place must call resetServerList or notifyDataSetChanged for the rows
 * to update. Optional focus and background ids are applied to each bound row once set and stay
 * unused while at -1.
 */
package com.zendavel.qvr.serverlogin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.GlideComponent.GlideApp;
import com.zendavel.qvr.main.ChangeServerListAdapter;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.glidelib.svg.DeviceIconModelNameWrapper;

import java.util.ArrayList;

public class ServerListAdapter extends BaseAdapter {
    private ArrayList<QCL_Server> mServerList = null;
    private LayoutInflater mInflater = null;
    private int mNextFocusRightId = -1;
    private int mBackgroundColorId = -1;
    private Context mContext = null;
    private String iconColor;
    private int useColor;

    /**
     * Negative ids are ignored, so this setter cannot put the value back to -1.
     */
    public void setNextFocusRightId(int mNextFocusRightId) {
        if (mNextFocusRightId > -1)
            this.mNextFocusRightId = mNextFocusRightId;
    }

    /**
     * Follows the same rule as the focus id: negative values leave the current id unchanged.
     */
    public void setBackgroundColorId(int mBackgroundColorId) {
        if (mBackgroundColorId > -1)
            this.mBackgroundColorId = mBackgroundColorId;
    }

    public ServerListAdapter(Context context, ArrayList<QCL_Server> serverList) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        mServerList = serverList;
        notifyDataSetChanged();
    }

    /**
     * A null list counts as empty, so the list view shows no rows before the first
     * resetServerList.
     */
    public int getCount() {
        return mServerList == null ? 0 : mServerList.size();
    }

    /**
     * Out-of-range positions yield null instead of throwing.
     */
    public Object getItem(int position) {
        if (position < 0 || position >= getCount())
            return null;
        return mServerList.get(position);
    }

    /**
     * Row ids are just positions, so they change whenever the list is reset.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView when given and inflates a row otherwise. A position with no server
     * returns null.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View currentView = convertView;

        QCL_Server server = (QCL_Server) getItem(position);
        if (server == null)
            return null;
        if (currentView == null)
            currentView = mInflater.inflate(R.layout.item_nas, parent, false);
        if (currentView == null)
            return null;
        fillConvertView(currentView, server);

        return currentView;

    }

    private void fillConvertView(View view, QCL_Server server) {
        if (view == null || server == null)
            return;

        TextView serverNameTV = (TextView) view.findViewById(R.id.IDTV_SERVER_NAME);
        if (serverNameTV != null)
            serverNameTV.setText(server.getName());

        TextView ipTV = (TextView) view.findViewById(R.id.IDTV_HOST_IP);
        if (ipTV != null) {
            ipTV.setText(CommonFunctions.toCloudLinkDisplayAddress(mContext, server.getHost()));
        }

        TextView userTV = (TextView) view.findViewById(R.id.IDTV_USER_NAME);
        if (userTV != null)
            userTV.setText(server.getUsername());
        ImageView serverIconIV = (ImageView) view.findViewById(R.id.IDIV_SERVER_ICON);
        // The model name is lower-cased with Locale.ROOT so the icon key does not depend on the
        // device language. A null model name or a load error is caught, and the icon is left as it
        // was.
        try {
            DeviceIconModelNameWrapper deviceIconModelNameWrapper =
                    new DeviceIconModelNameWrapper(server.getDisplayModelName().toLowerCase(java.util.Locale.ROOT), "");
            GlideApp.with(serverIconIV).load(deviceIconModelNameWrapper).into(serverIconIV);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageView cloudIconIV = (ImageView) view.findViewById(R.id.IDIV_CLOUD_ICON);
        if (cloudIconIV != null) {
            // Belong type -1 clears the cloud icon, and 0 and 1 pick the own and shared drawables.
            // Any other value leaves the current image.
            if (server.getCloudDeviceBelongType() == -1) {
                cloudIconIV.setImageResource(0);
            } else if (server.getCloudDeviceBelongType() == 0) {
                cloudIconIV.setImageResource(R.drawable.qbu_cloud_mine_nas);
            } else if (server.getCloudDeviceBelongType() == 1) {
                cloudIconIV.setImageResource(R.drawable.qbu_cloud_share_nas);
            }
        }
        // Applied only once set; the default -1 leaves the row's layout focus and background.
        if (mNextFocusRightId > -1)
            view.findViewById(R.id.IDLL_SERVER_ITEM).setNextFocusRightId(mNextFocusRightId);

        if (mBackgroundColorId > -1) {
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.IDLL_SERVER_ITEM);
            if (linearLayout != null)
                linearLayout.setBackgroundResource(mBackgroundColorId);
        }
        try {
            ChangeServerListAdapter.bindServiceTypeBadge(view, server);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps in the given list reference, which may be null. The rows redraw only when
     * isNotifyDataSetChanged is true or a later notify is made.
     */
    public void resetServerList(ArrayList<QCL_Server> serverList, boolean isNotifyDataSetChanged) {
        mServerList = serverList;
        if (isNotifyDataSetChanged)
            notifyDataSetChanged();
    }

}
