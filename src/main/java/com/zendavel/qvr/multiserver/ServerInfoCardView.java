package com.zendavel.qvr.multiserver;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.ServerCardChrome;
import com.zendavel.qvr.main.ChangeServerListAdapter;
import com.zendavel.qvr.qtshttp.qvrstation.QVRSourceData;
import com.zendavel.qvr.serverlogin.ServerServiceType;
import com.zendavel.qvr.service.ServerConnectionContext;
import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * Per-server status card. Each instance binds a single server's identity,
 * status, spec rows, and primary action button.
 * <p>
 * Callers call {@link #bind(ServerConnectionContext)}; the action button
 * delegates via {@link ActionListener}.
 * <p>
 * The chrome (status pill, spec rows, icon) is drawn through
 * {@link ServerCardChrome}.
 */
public class ServerInfoCardView extends CardView {

    // Action button callbacks:
    //   * onViewDashboard — the bound context is CONNECTED.
    //   * onReconnect — the bound context is in any other state.
    public interface ActionListener {
        void onViewDashboard(ServerConnectionContext connectionCtx);
        void onReconnect(ServerConnectionContext connectionCtx);
    }

    private ImageView iconView;
    private TextView nameView;
    private TextView typeBadge;
    // Status pill: icon + label inside a single pill.
    private View statusPill;
    private ImageView statusIcon;
    private TextView statusText;
    private ServerCardChrome.Field fieldType;
    private ServerCardChrome.Field fieldCameras;
    private ServerCardChrome.Field fieldModel;
    private ServerCardChrome.Field fieldIp;
    private ServerCardChrome.Field fieldVersion;
    private Button actionButton;

    private ActionListener listener;
    private ServerConnectionContext boundCtx;

    public ServerInfoCardView(@NonNull Context context) {
        this(context, null);
    }

    public ServerInfoCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ServerInfoCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setCardBackgroundColor(getResources().getColor(R.color.multi_server_card_bg));
        setRadius(dp(16));
        setCardElevation(0f);
        setUseCompatPadding(false);
        setPreventCornerOverlap(false);

        LayoutInflater.from(context).inflate(R.layout.view_server_info_card, this, true);

        iconView = findViewById(R.id.iv_nas_icon);
        nameView = findViewById(R.id.tv_server_name);
        typeBadge = findViewById(R.id.tv_type_badge);
        statusPill = findViewById(R.id.ll_status_pill);
        statusIcon = findViewById(R.id.iv_status_icon);
        statusText = findViewById(R.id.badge_status);

        fieldType = new ServerCardChrome.Field(findViewById(R.id.field_type));
        fieldCameras = new ServerCardChrome.Field(findViewById(R.id.field_cameras));
        fieldModel = new ServerCardChrome.Field(findViewById(R.id.field_model));
        fieldIp = new ServerCardChrome.Field(findViewById(R.id.field_ip));
        fieldVersion = new ServerCardChrome.Field(findViewById(R.id.field_version));

        actionButton = findViewById(R.id.btn_action);

        // Route click to onViewDashboard for CONNECTED cards, or to
        // onReconnect for any other state.
        actionButton.setOnClickListener(v -> {
            if (boundCtx == null || listener == null) return;
            if (boundCtx.getState() == ServerConnectionContext.ConnectionState.CONNECTED) {
                listener.onViewDashboard(boundCtx);
            } else {
                listener.onReconnect(boundCtx);
            }
        });
    }

    public void setActionListener(@Nullable ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Repaint every visible piece of the card from {@code ctx}.
     */
    public void bind(@NonNull ServerConnectionContext ctx) {
        boundCtx = ctx;

        QCL_Server server = ctx.getServer();
        QVRSourceData sourceData = ctx.getSourceData();
        boolean hasSourceData = sourceData != null && sourceData.hasQVREntry();

        nameView.setText(server != null && server.getName() != null
                ? server.getName() : ctx.getServerUniqueID());
        ChangeServerListAdapter.applyServiceTypeBadge(typeBadge, server);

        String model = resolveModel(hasSourceData ? sourceData.getServerModel() : null,
                server != null ? server.getDisplayModelName() : null,
                server != null ? server.getModelName() : null);
        ServerCardChrome.loadModelIcon(iconView, model);

        // Spec rows. Type: service-type label, then the stored firmware display
        // name, then the source data's firmware display name.
        String serviceType = typeLabel(
                ServerServiceType.displayType(server),
                storedFwDisplayName(server));
        fieldType.bind(R.drawable.ic_field_type, R.string.multi_server_field_type,
                orDash(resolveType(serviceType,
                        storedFwDisplayName(server),
                        hasSourceData ? sourceData.getServerFwDisplayName() : null)));
        fieldCameras.bind(R.drawable.ic_field_camera, R.string.multi_server_field_cameras,
                sourceData != null && sourceData.getChannelList() != null
                        ? String.valueOf(sourceData.getChannelList().size()) : "—");
        fieldModel.bind(R.drawable.ic_field_model, R.string.multi_server_field_model,
                orDash(model));
        fieldIp.bindLink(R.drawable.ic_field_ip, R.string.multi_server_field_ip,
                orDash(server != null && server.getHost() != null
                        ? CommonFunctions.toCloudLinkDisplayAddress(getContext(), server.getHost()) : null));
        fieldVersion.bind(R.drawable.ic_field_version, R.string.multi_server_field_version,
                orDash(resolveVersion(
                        sourceData != null ? sourceData.getServerVersion() : null,
                        server != null ? server.getFWversion() : null)));

        // Status pill and action button text follow the current connection state.
        ServerConnectionContext.ConnectionState state = ctx.getState();
        switch (state) {
            case CONNECTED:
                paintPill(R.drawable.ic_summary_available, R.color.multi_server_status_online,
                        R.string.multi_server_card_status_connected);
                actionButton.setText(R.string.multi_server_view_dashboard);
                break;
            case CONNECTING:
            case IDLE:
                paintPill(R.drawable.ic_summary_checking, R.color.multi_server_status_reconnect,
                        R.string.multi_server_card_status_checking);
                actionButton.setText(R.string.multi_server_card_status_reconnecting);
                break;
            case DISCONNECTED:
            case ERROR:
            default:
                paintPill(R.drawable.ic_summary_unavailable, R.color.multi_server_status_offline,
                        R.string.multi_server_card_status_offline);
                actionButton.setText(R.string.multi_server_card_action_reconnect);
                break;
        }
    }

    /** Delegate the pill painting to {@link ServerCardChrome#paintPill}. */
    private void paintPill(int iconRes, int colorRes, int labelRes) {
        ServerCardChrome.paintPill(statusPill, statusIcon, statusText, iconRes, colorRes,
                getContext().getString(labelRes), false);
    }

    private static boolean notEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    @androidx.annotation.Nullable
    private static String storedFwDisplayName(QCL_Server server) {
        if (server == null) return null;
        Object meta = server.getMetaData("service_type_fw_display_name");
        return meta instanceof String ? (String) meta : null;
    }

    /**
     * Surveillance version: source-data version when available, otherwise
     * {@code QCL_Server} FW version. Placeholder "1.0.0" is ignored.
     */
    static String resolveVersion(String sourceVersion, String serverVersion) {
        if (notEmpty(sourceVersion) && !"1.0.0".equals(sourceVersion)) {
            return sourceVersion;
        }
        if (notEmpty(serverVersion)) {
            return serverVersion;
        }
        return "";
    }

    /**
     * Display label for the Type row. For Surveillance, a non-blank
     * {@code typeLabel} that maps to no known service type is shown trimmed;
     * otherwise the generic label of {@code serviceType}.
     */
    static String typeLabel(ServerServiceType serviceType, String typeLabel) {
        if (serviceType == ServerServiceType.SURVEILLANCE
                && typeLabel != null && !typeLabel.trim().isEmpty()
                && ServerServiceType.fromDisplayName(typeLabel) == ServerServiceType.UNKNOWN) {
            return typeLabel.trim();
        }
        return ServerServiceType.label(serviceType);
    }

    /**
     * Resolve the Type value: type label, then stored firmware display name,
     * then the source data's name.
     */
    static String resolveType(String typeLabel, String storedFwDisplayName, String sourceApiName) {
        return firstNonEmpty(typeLabel, storedFwDisplayName, sourceApiName);
    }

    /**
     * Resolve the model: the source data's model unless empty or "--", then
     * the display model name, then the model name.
     */
    static String resolveModel(String sourceApiName, String displayModelName, String modelName) {
        if (notEmpty(sourceApiName) && !"--".equals(sourceApiName)) {
            return sourceApiName;
        }
        return firstNonEmpty(displayModelName, modelName);
    }

    static String firstNonEmpty(String... candidates) {
        if (candidates == null) return "";
        for (String c : candidates) {
            if (notEmpty(c)) return c;
        }
        return "";
    }

    private static String orDash(String ipOrNull) {
        return notEmpty(ipOrNull) ? ipOrNull : "—";
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
