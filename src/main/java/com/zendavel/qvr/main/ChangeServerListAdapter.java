/*
 * Fills a list with one row per QCL_Server, inflating item_change_nas rows and rebinding recycled
 * ones in getView through fillConvertView. Each bind writes the name, display address, user name,
 * model icon, cloud ownership icon, pin marker and service-type badge, and wires the more button
 * to the AdapterInterface callback. The static badge helpers work on any view holding the badge
 * ids. bindServiceTypeBadge hides the migration badge, writes the derived service type back into
 * the server's metadata, then styles the badge through the applyServiceTypeBadge overloads. The
 * focus target and background set through the setters apply to every row bound after the call.
 */
package com.zendavel.qvr.main;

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
import com.zendavel.qvr.serverlogin.ServerListOrder;
import com.zendavel.qvr.serverlogin.ServerServiceType;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.glidelib.svg.DeviceIconModelNameWrapper;

import java.util.ArrayList;

public class ChangeServerListAdapter extends BaseAdapter
{
    public interface AdapterInterface
    {
        public void onMoreClick(QCL_Server server);
    }

	/**
	 * Holds the caller's list by reference; null is allowed and reads as an empty list.
	 */
	private ArrayList<QCL_Server> mServerList = null;
	private LayoutInflater mInflater = null;
    private int useColor;
	/**
	 * -1 means unset; the setters only accept values above -1, so once set it cannot be cleared
	 * back.
	 */
	private int mNextFocusRightId = -1;
    private int mBackgroundColorId = -1;
    private Context mContext = null;
    /**
     * Receives more-button clicks; when null, clicks do nothing.
     */
    protected AdapterInterface mAdapterInterface = null;
    private String iconColor;

	public ChangeServerListAdapter(Context context, ArrayList<QCL_Server> serverList, AdapterInterface adapterInterface)
	{
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;

        mServerList = serverList;
        mAdapterInterface = adapterInterface;
		this.notifyDataSetChanged();
	}

	/**
	 * Negative ids are ignored and the current value stays; takes effect on rows bound afterwards.
	 */
	public void setNextFocusRightId(int id)
	{
		if(id > -1){
			mNextFocusRightId = id;
		}
	}

	/**
	 * Resource applied as each row's background; negative ids are ignored, as in
	 * setNextFocusRightId.
	 */
	public void setBackgroundColorId(int id)
	{
		if(id > -1){
			mBackgroundColorId = id;
		}
	}

	@Override
	public int getCount()
	{
		if(mServerList == null){
			return 0;
		}
		
		return mServerList.size();
	}

	/**
	 * Out-of-range positions return null instead of throwing, and getView turns that null into a
	 * null row.
	 */
	@Override
	public Object getItem(int position)
	{
		if (position >= 0 && position < getCount()) {
	        return mServerList.get(position);
	    }
	    return null;
	}

	/**
	 * Ids are positions, so an item's id changes when the list is reordered.
	 */
	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
        final QCL_Server server =(QCL_Server)getItem(position);
        if(server == null){
            return null;
        }

		// Reuses the recycled row when the list passes one; a new row is inflated without
		// attaching it to parent, since the list attaches rows itself.
		if(convertView == null)
        {
			convertView = mInflater.inflate(R.layout.item_change_nas, parent, false);
        }

		if(convertView == null)
        {
        	return null;
        }

		fillConvertView(convertView, server);

		return convertView;
	}

	/**
	 * Rows are recycled, so each view touched here is rewritten from the given server on every
	 * bind.
	 */
	private void fillConvertView(View convertView, final QCL_Server server)
	{
        if(convertView == null || server == null)
        {
            return;
        }

        TextView tvName = (TextView)convertView.findViewById(R.id.IDTV_SERVER_NAME);
        if(tvName != null)
        {
            tvName.setText(server.getName());
        }

        TextView tvHostIp = (TextView)convertView.findViewById(R.id.IDTV_HOST_IP);
        if(tvHostIp != null){
            tvHostIp.setText(CommonFunctions.toCloudLinkDisplayAddress(mContext, server.getHost()));
        }

        TextView tvUserName = (TextView)convertView.findViewById(R.id.IDTV_USER_NAME);
        if(tvUserName != null)
        {
            tvUserName.setText(server.getUsername());
        }

        ImageView ivIcon = (ImageView)convertView.findViewById(R.id.IDIV_SERVER_ICON);
        try {
            // The model name is lowercased with Locale.ROOT so the icon key does not depend on the
            // device language; an exception while building or starting the load is printed and the
            // rest of the row is still bound.
            GlideApp.with(ivIcon).load(new DeviceIconModelNameWrapper(server.getDisplayModelName().toLowerCase(java.util.Locale.ROOT), "")).into(ivIcon);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ImageView imCloudIcon = (ImageView) convertView.findViewById(R.id.IDIV_CLOUD_ICON);
        if (imCloudIcon != null) {
            // -1 clears the image, 0 shows the own-device cloud icon and 1 shows the shared one.
            if (server.getCloudDeviceBelongType() == -1) {
                imCloudIcon.setImageResource(0);
            }else if (server.getCloudDeviceBelongType() == 0) {
                imCloudIcon.setImageResource(R.drawable.qbu_cloud_mine_nas);
            } else if (server.getCloudDeviceBelongType() == 1) {
                imCloudIcon.setImageResource(R.drawable.qbu_cloud_share_nas);
            }
        }

        // Applied only once a value was set, so rows otherwise keep the layout's own focus order.
        if(mNextFocusRightId > -1)
        {
            convertView.findViewById(R.id.IDLL_SERVER_ITEM).setNextFocusRightId(mNextFocusRightId);
        }
        if(mBackgroundColorId > -1)
        {
            LinearLayout serverItem = (LinearLayout)convertView.findViewById(R.id.IDLL_SERVER_ITEM);
            if(serverItem != null)
            {
                serverItem.setBackgroundResource(mBackgroundColorId);
            }
        }

        bindServiceTypeBadge(convertView, server);

        ImageView ivPin = (ImageView) convertView.findViewById(R.id.iv_pin);
        if (ivPin != null) {
            // Pinned state is looked up by the server's unique id on each bind, so a change shows
            // when the list is redrawn.
            ivPin.setVisibility(ServerListOrder.isPinned(mContext, server.getUniqueID()) ? View.VISIBLE : View.GONE);
        }

        //更多按鈕監聽
        if(convertView.findViewById(R.id.im_more) != null){

            convertView.findViewById(R.id.im_more).setVisibility(View.VISIBLE);
            // A new listener replaces the previous one on every bind and captures this row's
            // server, so a recycled row reports the server it now shows.
            convertView.findViewById(R.id.im_more).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mAdapterInterface != null){
                        mAdapterInterface.onMoreClick(server);
                    }
                }
            });
        }
	}

    /**
     * Binds the service type badge for {@code item}.
     * <ol>
     *   <li>The migration badge is bound first.</li>
     *   <li>The service type derived from the server is written back onto the server
     *       ({@link QCL_Server#setMetaData}) when it differs from the stored one.</li>
     *   <li>The badge is then styled for the server's display service type.</li>
     * </ol>
     *
     * @param convertView the server card view; may contain {@code R.id.IDTV_SERVICE_TYPE_BADGE}
     * @param item        the server whose badge should be resolved
     */

    public static void bindServiceTypeBadge(
            View convertView,
            QCL_Server item) {
        bindMigrationBadge(convertView, item);
        final TextView tvServiceTypeBadge =
                (TextView) convertView.findViewById(R.id.IDTV_SERVICE_TYPE_BADGE);
        if (tvServiceTypeBadge == null) {
            return;
        }

        // A null type leaves the stored metadata untouched; otherwise the enum name is written
        // under service_type only when it differs, and a missing value counts as different.
        ServerServiceType metaServiceType = ServerServiceType.fromServer(item);
        if (metaServiceType != null) {
            String stored = metaServiceType.name();
            if (!stored.equals(item.getMetaData("service_type"))) {
                item.setMetaData("service_type", stored);
            }
        }

        // Styling goes through displayType on the server, not through metaServiceType directly.
        applyServiceTypeBadge(tvServiceTypeBadge, item);
    }

    /**
     * For CENTER the stored firmware display name is ignored so the badge shows the plain label;
     * other types prefer that stored name and fall back to the label when it is missing or empty.
     */
    public static void applyServiceTypeBadge(
            TextView tvServiceTypeBadge,
            QCL_Server item) {
        final ServerServiceType serviceType = ServerServiceType.displayType(item);
        applyServiceTypeBadge(tvServiceTypeBadge,
                serviceType,
                serviceType == ServerServiceType.CENTER ? null : getStoredFwDisplayName(item));
    }

    /**
     * Missing or non-String metadata yields null, which makes the badge fall back to its label.
     */
    private static String getStoredFwDisplayName(QCL_Server item) {
        if (item == null) {
            return null;
        }
        Object value = item.getMetaData("service_type_fw_display_name");
        return value instanceof String ? (String) value : null;
    }

    /**
     * Only hides the migration badge when the row has one; this method never shows it.
     */
    public static void bindMigrationBadge(
            View convertView,
            QCL_Server item) {
        final TextView tvMigrationBadge =
                (TextView) convertView.findViewById(R.id.IDTV_MIGRATION_BADGE);
        if (tvMigrationBadge == null) {
            return;
        }
        tvMigrationBadge.setVisibility(View.GONE);
    }

    /**
     * Applies a {@link ServerServiceType} to a badge {@link TextView}: label text, background
     * drawable and text color. A service type without a label hides the badge.
     *
     * @param badge the badge TextView to style
     * @param type  the resolved service type, or null to hide the badge
     */

    public static void applyServiceTypeBadge(
            TextView badge,
            ServerServiceType type) {
        // Passing no display name means the label from ServerServiceType.label is shown.
        applyServiceTypeBadge(badge, type, null);
    }

    /**
     * Views without a badge are ignored; a type whose label is null hides the badge before the
     * switch runs.
     */
    public static void applyServiceTypeBadge(
            TextView badge,
            ServerServiceType type,
            String displayName) {
        if (badge == null) {
            return;
        }
        final String label = ServerServiceType.label(type);
        if (label == null) {
            badge.setVisibility(View.GONE);
            return;
        }

        // Defaults are the surveillance style, used unchanged by QVP, TVR and SURVEILLANCE; the
        // cases below override both values together.
        int textColor = 0xFFFF7070;
        int background = R.drawable.service_type_badge_surveillance;

        switch (type) {
            case QVP:
            case TVR:
            case SURVEILLANCE:
                break;
            case QVR_PRO:
                background = R.drawable.service_type_badge_pro;
                textColor = 0xFFDA3F8D;
                break;
            case QVR_ELITE:
                background = R.drawable.service_type_badge_elite;
                textColor = 0xFF27D28E;
                break;
            case QVR_RECORDING_VAULT:
                background = R.drawable.service_type_badge_recording_vault;
                textColor = 0xFFBB5EF4;
                break;
            case CENTER:
                background = R.drawable.service_type_badge_center;
                textColor = 0xFFFFA631;
                break;
            default:
                // Hide any service type without a themed drawable.
                badge.setVisibility(View.GONE);
                return;
        }

        // An empty display name counts as missing, so the label is shown. Visibility is set last
        // and explicitly because a recycled badge may have been hidden by an earlier bind.
        badge.setText(displayName == null || displayName.isEmpty() ? label : displayName);
        badge.setBackgroundResource(background);
        badge.setTextColor(textColor);
        badge.setVisibility(View.VISIBLE);
    }
}
