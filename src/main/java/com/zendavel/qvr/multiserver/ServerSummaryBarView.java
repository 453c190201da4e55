/*
 * Shows a ServerStatusAggregator.Snapshot as five counts in a horizontal strip. The Updating and
 * Checking columns are shown or hidden according to whether a Center session is logged in at the
 * moment bind runs.
 */
package com.zendavel.qvr.multiserver;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendavel.qvr.R;
import com.zendavel.qvr.center.CenterSessionStore;

/**
 * Summary strip of server counts. In a Center session the Updating / Checking
 * columns are shown; otherwise they are hidden, leaving the Connected /
 * Unavailable / Reconnecting columns.
 */
public class ServerSummaryBarView extends LinearLayout {

    /**
     * Count labels, one per Snapshot field; looked up once in the constructor and overwritten on
     * every bind.
     */
    private TextView countAvailable;
    private TextView countUnavailable;
    private TextView countReconnect;
    private TextView countUpdating;
    private TextView countChecking;
    /**
     * Whole column containers for the Center-only counts, hidden with GONE so they take no space
     * and the other columns fill the strip.
     */
    private View colUpdating;
    private View colChecking;

    public ServerSummaryBarView(@NonNull Context context) {
        this(context, null);
    }

    public ServerSummaryBarView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ServerSummaryBarView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(HORIZONTAL);
        setBackgroundColor(getResources().getColor(R.color.multi_server_card_secondary));
        // 6dp of top and bottom padding converted to pixels for the screen density; for example,
        // at density 2.0 this gives 12px, and the int cast truncates any fraction.
        int vertical = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                getResources().getDisplayMetrics());
        setPadding(0, vertical, 0, vertical);

        LayoutInflater.from(context).inflate(R.layout.view_server_summary_bar, this, true);

        countAvailable = findViewById(R.id.count_available);
        countUnavailable = findViewById(R.id.count_unavailable);
        countReconnect = findViewById(R.id.count_reconnect);
        countUpdating = findViewById(R.id.count_updating);
        countChecking = findViewById(R.id.count_checking);
        colUpdating = findViewById(R.id.col_updating);
        colChecking = findViewById(R.id.col_checking);

        // Binding the all-zero snapshot here makes every label read 0 and sets the column
        // visibility before any real snapshot arrives.
        bind(ServerStatusAggregator.Snapshot.EMPTY);
    }

    /** Repaint counts + the Center-only transient columns from one aggregator snapshot. */
    public void bind(@NonNull ServerStatusAggregator.Snapshot snapshot) {
        countAvailable.setText(String.valueOf(snapshot.available));
        countUnavailable.setText(String.valueOf(snapshot.unavailable));
        countReconnect.setText(String.valueOf(snapshot.reconnecting));
        countUpdating.setText(String.valueOf(snapshot.updating));
        countChecking.setText(String.valueOf(snapshot.checking));

        // The session state is read again on every bind rather than cached, so a Center login or
        // logout shows only on the next bind call.
        boolean center = showTransientColumns(CenterSessionStore.isLoggedIn());
        int vis = center ? VISIBLE : GONE;
        colUpdating.setVisibility(vis);
        colChecking.setVisibility(vis);
    }

    /** Updating / Checking are Center-only concepts; hide them outside a Center session. */
    static boolean showTransientColumns(boolean isCenterSession) {
        return isCenterSession;
    }
}
