package com.zendavel.qvr.dashboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.center.CenterAutonomy;
import com.zendavel.qvr.center.CenterFailover;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.ServerCardChrome;
import com.zendavel.qvr.main.ChangeServerListAdapter;
import com.zendavel.qvr.serverlogin.ServerServiceType;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Server card adapter for the Center dashboard. Renders two row shapes with one ViewHolder:
 * the Center main row and a QuDashboard sub-instance row (2-column field grid plus
 * conditional CPU/RAM rows).
 */
public final class CenterServerCardsAdapter extends RecyclerView.Adapter<CenterServerCardsAdapter.ViewHolder> {

    /** Single row shape — either the Center main node or one QuDashboard sub-instance. */
    public static final class Row {
        /**
         * Decides which fields are set: centerServer and centerUsername for true, autonomy for
         * false.
         */
        public final boolean isCenter;
        /** Present for {@code isCenter == true}; null for sub rows. */
        @Nullable public final QCL_Server centerServer;
        /** Present for {@code isCenter == true}; null for sub rows. */
        @Nullable public final String centerUsername;
        /** Present for {@code isCenter == false}. */
        @Nullable public final CenterAutonomy autonomy;
        /** Inputs for the Center main row's online/total autonomy summary. */
        public final int totalAutonomies;
        public final int onlineAutonomies;

        private Row(boolean isCenter, @Nullable QCL_Server centerServer,
                    @Nullable String centerUsername, @Nullable CenterAutonomy autonomy,
                    int totalAutonomies, int onlineAutonomies) {
            this.isCenter = isCenter;
            this.centerServer = centerServer;
            this.centerUsername = centerUsername;
            this.autonomy = autonomy;
            this.totalAutonomies = totalAutonomies;
            this.onlineAutonomies = onlineAutonomies;
        }

        public static Row center(@NonNull QCL_Server server, @NonNull String nasUser,
                                 int online, int total) {
            // The factory takes (online, total) but the constructor takes (total, online);
            // swapping them here would show the summary counts reversed.
            return new Row(true, server, nasUser, null, total, online);
        }

        public static Row sub(@NonNull CenterAutonomy autonomy) {
            // Sub rows carry no summary, so both counts are zero.
            return new Row(false, null, null, autonomy, 0, 0);
        }
    }

    /** Health bucket the pill, role badge and health dot are colored from. */
    enum HealthState { CONNECTED, CONNECTING, OFFLINE, WARNING }

    /** Click listener — invoked when the user taps a card body. */
    public interface OnRowClickListener { void onRowClick(@NonNull Row row); }

    /**
     * Secondary click listener — invoked when the user taps the "view detail" button on a
     * supported QuDashboard sub-instance row.
     */
    public interface OnRowDetailListener { void onRowDetail(@NonNull Row row); }

    private final List<Row> mRows = new ArrayList<>();
    private OnRowClickListener mClickListener;
    private OnRowDetailListener mDetailListener;

    /** Replaces the rows and repaints the list. */
    public void setRows(@Nullable List<Row> rows) {
        // The rows are copied into this adapter's own list, so later changes to the caller's list
        // do not show until setRows is called again.
        mRows.clear();
        if (rows != null) mRows.addAll(rows);
        // This rebinds every row; the adapter has no per-item diff.
        notifyDataSetChanged();
    }

    /** Hook for per-row click. */
    public void setOnRowClickListener(@Nullable OnRowClickListener listener) {
        mClickListener = listener;
    }

    /** Hook for the per-row "view detail" button click. */
    public void setOnRowDetailListener(@Nullable OnRowDetailListener listener) {
        mDetailListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dashboard_center_server_card, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Row row = mRows.get(position);
        holder.bind(row);
        // The "view detail" button and the card click belong only on supported QuDashboard sub rows.
        boolean supportedSub = !row.isCenter && row.autonomy != null && row.autonomy.isSupported();
        // The detail button needs both a listener and a supported sub row; otherwise it is hidden.
        boolean showDetail = mDetailListener != null && supportedSub;
        holder.setDetailButtonVisible(showDetail);
        if (showDetail) {
            holder.setDetailButtonClickListener(v -> mDetailListener.onRowDetail(row));
        } else {
            // Clear the handler so a recycled holder cannot fire the detail callback of the row it
            // showed before.
            holder.setDetailButtonClickListener(null);
        }
        // Card taps follow the same rule as the detail button: Center rows and unsupported
        // editions are never clickable.
        boolean clickable = mClickListener != null && supportedSub;
        if (clickable) {
            holder.itemView.setOnClickListener(v -> mClickListener.onRowClick(row));
            holder.itemView.setClickable(true);
        } else {
            // Null accompanies the false so any handler bound by a previously-recycled holder
            // is dropped, not merely made unreachable.
            holder.itemView.setOnClickListener(null);
            // View.setOnClickListener marks the view clickable even when given null, so
            // setClickable(false) has to come after it; reversing the two leaves the card
            // clickable with no handler.
            holder.itemView.setClickable(false);
        }
    }

    @Override public int getItemCount() { return mRows.size(); }

    /**
     * Row ViewHolder. Holds references for both row shapes; {@link #bind} hides fields that
     * don't apply to the current shape.
     */
    static final class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivIcon;
        private final TextView tvServerName;
        private final TextView tvDisplayName;
        private final ImageView ivRoleBadge;
        private final View statusPill;
        private final ImageView ivStatusIcon;
        private final TextView tvStatus;
        private final View centerSummaryRow;
        private final View healthDot;
        private final TextView tvCenterSummary;
        // 2x2 data grid — bound reusable rows (see ServerCardChrome.Field).
        private final ServerCardChrome.Field fieldType;
        private final ServerCardChrome.Field fieldCameras;
        private final ServerCardChrome.Field fieldModel;
        private final ServerCardChrome.Field fieldIp;
        private final ServerCardChrome.Field fieldVersion;
        private final ServerCardChrome.Field fieldCpu;
        private final ServerCardChrome.Field fieldRam;
        private final View fieldRow2;
        private final View fieldRow3;
        /**
         * Optional, as are the note and the button; every use of them checks for null first.
         */
        @Nullable private final View fieldRow4;
        // Unreachable note + per-row detail button.
        @Nullable private final TextView tvUnreachableNote;
        @Nullable private final Button btnViewDetail;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.iv_nas_icon);
            tvServerName = itemView.findViewById(R.id.tv_server_name);
            tvDisplayName = itemView.findViewById(R.id.tv_display_name);
            ivRoleBadge = itemView.findViewById(R.id.iv_role_badge);
            statusPill = itemView.findViewById(R.id.ll_status_pill);
            ivStatusIcon = itemView.findViewById(R.id.iv_status_icon);
            tvStatus = itemView.findViewById(R.id.tv_status);
            centerSummaryRow = itemView.findViewById(R.id.ll_center_summary);
            healthDot = itemView.findViewById(R.id.health_dot);
            tvCenterSummary = itemView.findViewById(R.id.tv_center_summary);
            fieldType = new ServerCardChrome.Field(itemView.findViewById(R.id.field_type));
            fieldCameras = new ServerCardChrome.Field(itemView.findViewById(R.id.field_cameras));
            fieldModel = new ServerCardChrome.Field(itemView.findViewById(R.id.field_model));
            fieldIp = new ServerCardChrome.Field(itemView.findViewById(R.id.field_ip));
            fieldVersion = new ServerCardChrome.Field(itemView.findViewById(R.id.field_version));
            fieldCpu = new ServerCardChrome.Field(itemView.findViewById(R.id.field_cpu));
            fieldRam = new ServerCardChrome.Field(itemView.findViewById(R.id.field_ram));
            fieldRow2 = itemView.findViewById(R.id.ll_field_row2);
            fieldRow3 = itemView.findViewById(R.id.ll_field_row3);
            fieldRow4 = itemView.findViewById(R.id.ll_field_row4);
            tvUnreachableNote = itemView.findViewById(R.id.tv_unreachable_note);
            btnViewDetail = itemView.findViewById(R.id.btn_view_detail);
        }

        /** Shows or hides the "view detail" button, if the layout has one. */
        void setDetailButtonVisible(boolean visible) {
            // Layouts without the button skip this silently.
            if (btnViewDetail != null) btnViewDetail.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /** Sets the "view detail" button's click listener, if the layout has the button. */
        void setDetailButtonClickListener(@Nullable View.OnClickListener listener) {
            if (btnViewDetail != null) btnViewDetail.setOnClickListener(listener);
        }

        /** Branch on row shape; called once per bind. */
        void bind(@NonNull Row row) {
            Context ctx = itemView.getContext();
            if (row.isCenter) {
                bindCenter(ctx, row);
            } else {
                // This has to be computed before computeHealth, because the health verdict and the
                // unreachable note both depend on it.
                boolean frontOffline = isClientUnreachable(row.autonomy);
                bindSub(ctx, row, computeHealth(row.autonomy, frontOffline), frontOffline);
            }
        }

        private void bindCenter(@NonNull Context ctx, @NonNull Row row) {
            showPill(false);
            showUnreachableNote(false);
            // The Center row is always badged as connected; its own health is shown through the
            // health dot.
            applyRoleBadge(ctx, true, HealthState.CONNECTED);
            // Holders are recycled between both row shapes, so a Center row must reset the 0.55
            // alpha a sub row may have left behind.
            setContentAlpha(1f);
            // Likewise hide the CPU/RAM row and grid rows 2 and 3, which bindSub turns on; every
            // view that one shape changes must be set explicitly by the other.
            setMetricRowsVisible(false);
            if (centerSummaryRow != null) centerSummaryRow.setVisibility(View.VISIBLE);
            // Center row shows only the first grid slot.
            if (fieldRow2 != null) fieldRow2.setVisibility(View.GONE);
            if (fieldRow3 != null) fieldRow3.setVisibility(View.GONE);
            fieldCameras.setVisible(false);

            QCL_Server server = row.centerServer;
            // With no server, clear the text fields so a recycled holder shows nothing from a
            // previous row.
            if (server == null) {
                tvServerName.setText("");
                tvDisplayName.setVisibility(View.GONE);
                if (tvCenterSummary != null) tvCenterSummary.setText("");
                fieldType.setVisible(false);
                return;
            }

            // The server name is preferred; without one, the title falls back to the display form
            // of the host.
            String rawHost = (server.getName() != null && !server.getName().isEmpty())
                    ? server.getName()
                    : CommonFunctions.toCloudLinkDisplayAddress(ctx, server.getHost());
            tvServerName.setText(rawHost);
            // The badge under the title names the service type.
            ChangeServerListAdapter.applyServiceTypeBadge(tvDisplayName, ServerServiceType.CENTER);

            if (tvCenterSummary != null) {
                tvCenterSummary.setText(ctx.getString(R.string.center_dashboard_autonomy_summary,
                        row.onlineAutonomies, row.totalAutonomies));
            }
            // The Center dot is always painted CONNECTED; only the autonomy summary text varies.
            paintHealthDot(ctx, HealthState.CONNECTED);
            // Center row reuses the Type slot for the IP link.
            fieldType.setVisible(true);
            // The Center row has no Type value, so the first grid slot shows the Center's IP link
            // instead.
            fieldType.bindLink(R.drawable.ic_field_ip, R.string.multi_server_field_ip,
                    CommonFunctions.toCloudLinkDisplayAddress(ctx, server.getHost()));
            loadIcon(server.getDisplayModelName());
        }

        private void bindSub(@NonNull Context ctx, @NonNull Row row, @NonNull HealthState state,
                             boolean frontOffline) {
            CenterAutonomy a = row.autonomy;
            String key = a.key();
            CenterTopology.AutonomyMetrics metrics = CenterTopology.getMetrics(key);

            // Sub rows show the status pill; showPill hides the role badge, which applyRoleBadge
            // still repaints.
            showPill(true);
            applyRoleBadge(ctx, false, state);
            // The autonomy summary belongs only to the Center row.
            if (centerSummaryRow != null) centerSummaryRow.setVisibility(View.GONE);
            if (fieldRow2 != null) fieldRow2.setVisibility(View.VISIBLE);
            if (fieldRow3 != null) fieldRow3.setVisibility(View.VISIBLE);
            fieldCameras.setVisible(true);

            // Name line: display name, else the autonomy id, else the key. Badge = edition.
            String displayName = !notEmpty(a.displayName) ? (a.autonomyLid != null ? a.autonomyLid : key) : a.displayName;
            tvServerName.setText(displayName);
            ServerServiceType type = ServerServiceType.fromAutonomyMode(a.mode);
            ChangeServerListAdapter.applyServiceTypeBadge(tvDisplayName, type);

            // Firmware falls back to the reported metrics version.
            String fwDisplay = notEmpty(a.firmware) ? a.firmware : metrics.fwVersion;

            // A failover spare serves no cameras, so its camera count reads "—".
            boolean spare = CenterFailover.isSpare(key);
            // 2x2 grid: Type (with gold-tier) · Cameras.
            fieldType.bind(R.drawable.ic_field_type, R.string.multi_server_field_type,
                    typeFieldValue(ctx, type, a));
            // A spare, or a count of zero or less, reads "—" instead of a number.
            fieldCameras.bind(R.drawable.ic_field_camera, R.string.multi_server_field_cameras,
                    (spare || a.channelCount <= 0) ? "—" : String.valueOf(a.channelCount));
            // 2x2 grid: Model · IP.
            fieldModel.bind(R.drawable.ic_field_model, R.string.multi_server_field_model,
                    notEmpty(a.machineModel) ? a.machineModel : "—");
            fieldIp.bindLink(R.drawable.ic_field_ip, R.string.multi_server_field_ip, subAddress(ctx, a));
            fieldVersion.bind(R.drawable.ic_field_version, R.string.multi_server_field_version,
                    notEmpty(fwDisplay) ? fwDisplay : "—");
            // The note shows when this client cannot reach the node.
            showUnreachableNote(frontOffline);

            // Unsupported QuDashboard edition → grey pill only, whole card @ alpha 0.55,
            // no runtime data.
            if (!a.isSupported()) {
                // This overrides the showUnreachableNote(frontOffline) call just above, because an
                // unsupported edition shows only the grey pill, even when this client cannot reach
                // it.
                showUnreachableNote(false);
                paintPill(R.drawable.ic_summary_unavailable, R.color.center_card_secondary_text,
                        ctx.getString(R.string.center_dashboard_status_unsupported), false);
                // The unsupported edition returns before any runtime data is bound, so the CPU/RAM
                // row is hidden explicitly here.
                setContentAlpha(0.55f);
                setMetricRowsVisible(false);
                // The model icon still loads for unsupported editions, so the card keeps its
                // picture.
                loadIcon(a.machineModel);
                return;
            }

            // Pill = health state (+ the standby fact for failover spares).
            String standby = spare ? ctx.getString(R.string.center_dashboard_status_standby) : null;
            switch (state) {
                case CONNECTING:
                    paintPill(R.drawable.ic_summary_checking, R.color.multi_server_status_reconnect,
                            withRole(ctx.getString(R.string.multi_server_card_status_checking), standby), frontOffline);
                    break;
                case OFFLINE:
                    paintPill(R.drawable.ic_summary_unavailable, R.color.multi_server_status_offline,
                            withRole(ctx.getString(R.string.multi_server_card_status_offline), standby), frontOffline);
                    break;
                case WARNING:
                    paintPill(R.drawable.ic_field_warning, R.color.center_accent_warning,
                            withRole(warningStatusText(ctx, a), standby), frontOffline);
                    break;
                case CONNECTED:
                default:
                    paintPill(R.drawable.ic_summary_available, R.color.multi_server_status_online,
                            // An unreachable row says "available", never the plain connected claim.
                            withRole(ctx.getString(frontOffline ? R.string.summary_available
                                    : R.string.multi_server_card_status_connected), standby), frontOffline);
                    break;
            }

            // An offline autonomy keeps its full content, merely dimmed.
            setContentAlpha(state == HealthState.OFFLINE ? 0.55f : 1f);

            // CPU/RAM rows render only when a metric actually arrived.
            boolean showMetrics = metrics.hasLoading();
            setMetricRowsVisible(showMetrics);
            if (showMetrics) {
                // The labels are literal strings here, not resources, so they are not translated.
                fieldCpu.bind(R.drawable.ic_field_cpu_load, "CPU", formatPercent(metrics.cpuPercent));
                fieldRam.bind(R.drawable.ic_field_ram, "RAM", formatPercent(metrics.memPercent()));
            }

            loadIcon(a.machineModel);
        }

        /**
         * Type field value: the edition label, or "QVR Pro Gold" when gold is active on
         * QVR Pro. An unknown mode yields no label and the field reads "—".
         */
        private static String typeFieldValue(@NonNull Context ctx, @NonNull ServerServiceType type,
                                             @NonNull CenterAutonomy a) {
            String edition = ServerServiceType.label(type);
            // An unknown mode has no label, so the field reads "—" and gold is never considered.
            if (edition == null) return "—";
            return showsGoldTier(type, a.isGoldActived())
                    ? ctx.getString(R.string.QVR_Pro_Gold) : edition;
        }

        static String withRole(String status, @Nullable String standby) {
            // For example, status "S" with standby "B" gives "S (B)", while a null or empty
            // standby returns "S" unchanged.
            return (standby == null || standby.isEmpty()) ? status : status + " (" + standby + ")";
        }

        static boolean showsGoldTier(@NonNull ServerServiceType type, boolean goldVerified) {
            // Gold is shown only on QVR_PRO; an active gold flag on any other edition is ignored.
            return goldVerified && type == ServerServiceType.QVR_PRO;
        }

        /** IP field: the node's host only (origin preferred over address), without port. */
        private static String subAddress(@NonNull Context ctx, @NonNull CenterAutonomy a) {
            // origin is preferred over address, and only its host part is displayed.
            String host = hostOf(notEmpty(a.origin) ? a.origin : a.address);
            if (!notEmpty(host)) return "—";
            return CommonFunctions.toCloudLinkDisplayAddress(ctx, host);
        }

        static String hostOf(String url) {
            if (!notEmpty(url)) return "";
            try {
                String host = URI.create(url).getHost();
                if (notEmpty(host)) return host;
            } catch (Exception ignored) {
                // not a URI
            }
            // If the input is not a URI, or has no host part, it is returned unchanged, which may
            // include a port.
            return url;
        }

        /** Whether this client fails to reach the node while its backend health reads healthy. */
        static boolean isClientUnreachable(@NonNull CenterAutonomy a) {
            CenterTopology.AutonomyMetrics m = CenterTopology.getMetrics(a.key());
            return isClientUnreachable(
                    CenterTopology.isAutonomyOffline(a.key()),
                    a.healthStatus,
                    a.hasSysWarning() || m.storageWarning || m.diskWarning);
        }

        /**
         * Pure rule behind {@link #isClientUnreachable(CenterAutonomy)}: true only when the
         * transport is offline and the backend health alone would read AVAILABLE.
         */
        static boolean isClientUnreachable(boolean transportOffline, int healthStatus,
                                                   boolean backendWarning) {
            if (!transportOffline) return false;
            // Offline is passed as false so the bucket reflects backend health only; the transport
            // state was already checked above.
            return CenterAutonomy.classifyHealth(healthStatus, false, backendWarning)
                    == CenterAutonomy.HealthBucket.AVAILABLE;
        }

        private void showUnreachableNote(boolean show) {
            if (tvUnreachableNote == null) return;
            tvUnreachableNote.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        /** Shows the status pill, or the role badge in its place. */
        private void showPill(boolean connected) {
            if (statusPill != null) statusPill.setVisibility(connected ? View.VISIBLE : View.GONE);
            if (ivRoleBadge != null) ivRoleBadge.setVisibility(connected ? View.GONE : View.VISIBLE);
        }

        private void paintPill(int iconRes, int colorRes, @NonNull String statusText, boolean isOnline) {
            ServerCardChrome.paintPill(statusPill, ivStatusIcon, tvStatus,
                    iconRes, colorRes, statusText, isOnline);
        }

        /** Tints the health dot's background for the given state. */
        private void paintHealthDot(@NonNull Context ctx, @NonNull HealthState state) {
            if (healthDot == null) return;
            Drawable bg = healthDot.getBackground();
            if (bg instanceof GradientDrawable) {
                ((GradientDrawable) bg.mutate()).setColor(healthDotColor(ctx, state));
            }
        }

        /** CPU/RAM grid row appears only when the row carries metrics. */
        private void setMetricRowsVisible(boolean visible) {
            if (fieldRow4 != null) fieldRow4.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /** Applies the same alpha to all card content (icon, titles, pill and fields). */
        private void setContentAlpha(float alpha) {
            ivIcon.setAlpha(alpha);
            tvDisplayName.setAlpha(alpha);
            tvServerName.setAlpha(alpha);
            if (statusPill != null) statusPill.setAlpha(alpha);
            fieldType.setAlpha(alpha);
            fieldCameras.setAlpha(alpha);
            fieldModel.setAlpha(alpha);
            fieldIp.setAlpha(alpha);
            fieldVersion.setAlpha(alpha);
            fieldCpu.setAlpha(alpha);
            fieldRam.setAlpha(alpha);
        }

        /**
         * The warning pill names disk trouble only when a disk warning metric or a
         * {@code disk_warning} system health value says so; otherwise it stays generic.
         */
        private static String warningStatusText(@NonNull Context ctx, @NonNull CenterAutonomy a) {
            // The system health string is matched without regard to case.
            boolean disk = CenterTopology.getMetrics(a.key()).diskWarning
                    || "disk_warning".equalsIgnoreCase(a.sysHealth);
            return ctx.getString(disk
                    ? R.string.center_dashboard_warning_disk
                    : R.string.center_dashboard_warning_generic);
        }

        private static boolean notEmpty(String s) {
            return s != null && !s.isEmpty();
        }

        private void loadIcon(String model) {
            ServerCardChrome.loadModelIcon(ivIcon, model);
        }

        /** Role glyph (main hub / sub branch) tinted and described by role and health. */
        private void applyRoleBadge(@NonNull Context ctx, boolean isMain, @NonNull HealthState state) {
            if (ivRoleBadge == null) return;
            int iconRes = isMain ? R.drawable.ic_role_main_hub : R.drawable.ic_role_sub_branch;
            int colorRes;
            int contentDescRes;
            // An OFFLINE state overrides the role color and description for both the main badge
            // and the sub badge.
            if (state == HealthState.OFFLINE) {
                colorRes = R.color.center_accent_offline;
                contentDescRes = R.string.center_dashboard_role_offline;
            } else if (isMain) {
                colorRes = R.color.center_accent_primary;
                contentDescRes = R.string.center_dashboard_role_main;
            } else {
                colorRes = R.color.center_accent_sub;
                contentDescRes = R.string.center_dashboard_role_sub;
            }
            ivRoleBadge.setImageResource(iconRes);
            ivRoleBadge.setColorFilter(ctx.getResources().getColor(colorRes));
            ivRoleBadge.setContentDescription(ctx.getString(contentDescRes));
        }

        private static int healthDotColor(@NonNull Context ctx, @NonNull HealthState state) {
            switch (state) {
                case CONNECTING: return ctx.getResources().getColor(R.color.multi_server_status_reconnect);
                case OFFLINE: return ctx.getResources().getColor(R.color.multi_server_status_offline);
                case WARNING: return ctx.getResources().getColor(R.color.center_accent_warning);
                case CONNECTED:
                default: return ctx.getResources().getColor(R.color.multi_server_status_online);
            }
        }

        /**
         * Health verdict for a sub row. A node that is offline only because this client cannot
         * reach it is not counted as offline; any warning flag or storage/disk warning metric
         * makes it a warning; unknown buckets read offline.
         */
        private static HealthState computeHealth(@NonNull CenterAutonomy a, boolean frontOffline) {
            // frontOffline is only true when the transport is offline, so a node this client
            // cannot reach but whose backend reads healthy is classified from its backend health
            // alone, never as OFFLINE.
            boolean offline = CenterTopology.isAutonomyOffline(a.key()) && !frontOffline;
            CenterTopology.AutonomyMetrics m = CenterTopology.getMetrics(a.key());
            // Keep this in step with the warning inputs of isClientUnreachable(CenterAutonomy).
            boolean sysHasWarning = a.hasSysWarning() || m.storageWarning || m.diskWarning;
            switch (CenterAutonomy.classifyHealth(a.healthStatus, offline, sysHasWarning)) {
                // Checking and updating share the same "in progress" look.
                case CHECKING:
                case UPDATING:
                    return HealthState.CONNECTING;
                case WARNING:
                    return HealthState.WARNING;
                case AVAILABLE:
                    return HealthState.CONNECTED;
                // Any bucket not matched above, OFFLINE included, is shown as offline.
                default:
                    return HealthState.OFFLINE;
            }
        }

        private static String formatPercent(float value) {
            // NaN fails every comparison, so it needs its own check. Negative values mean no data.
            // Example: 37.5 gives "38%", and -1 gives "—".
            if (value < 0f || Float.isNaN(value)) return "—";
            return Math.round(value) + "%";
        }
    }
}
