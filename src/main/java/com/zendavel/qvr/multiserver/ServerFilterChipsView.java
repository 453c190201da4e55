package com.zendavel.qvr.multiserver;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.zendavel.qvr.R;
import com.zendavel.qvr.center.CenterAutonomy;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.common.ChipStripEdges;
import com.zendavel.qvr.common.ChipStripScroller;
import com.zendavel.qvr.service.AppMode;
import com.zendavel.qvr.service.AppModeController;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.ServerConnectionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class ServerFilterChipsView extends FrameLayout {

    public interface OnFilterChangedListener {
        void onFilterChanged(String serverUniqueIdOrNull);
    }


    public static final class Chip {
        public final String id;
        public final String label;
        public final boolean isCenter;
        public final CenterAutonomy.HealthBucket bucket;

        public Chip(String id, String label) {
            this(id, label, false, null);
        }

        public Chip(String id, String label, boolean isCenter) {
            this(id, label, isCenter, null);
        }

        public Chip(String id, String label, boolean isCenter, CenterAutonomy.HealthBucket bucket) {
            this.id = id;
            this.label = label;
            this.isCenter = isCenter;
            this.bucket = bucket;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Chip)) {
                return false;
            }
            Chip chip = (Chip) o;
            return isCenter == chip.isCenter && bucket == chip.bucket && java.util.Objects.equals(id, chip.id)
                    && java.util.Objects.equals(label, chip.label);
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hash(id, label, isCenter, bucket);
        }
    }

    @Nullable
    private OnFilterChangedListener listener;
    /**
     * A null `selectedId` means the "All" chip is selected.
     */
    private boolean showAllChip = true;
    @Nullable
    private String selectedId = null;
    // The chip that was last scrolled to. Used to suppress the reveal when the same
    // selection is rebuilt again; reveal still fires when the selection changes and
    // for the first render.
    @Nullable
    private String revealedId = null;
    /**
     * This separates "never revealed" from "revealed with a null selection", since `revealedId` is
     * null in both cases.
     */
    private boolean everRevealed = false;

    private final List<Chip> chips = new ArrayList<>();
    private boolean centerMode = false;
    // Optional leading chip rendered after the "All" chip and before the server chips,
    // optionally separated from them by a thin vertical divider. Null = no leading chip.
    @Nullable
    private Chip stickyLeading = null;
    private boolean stickyDivider = false;

    private HorizontalScrollView scrollView;
    private LinearLayout chipsRow;
    private final ChipStripEdges edges;


    // Per-server listeners registered for live state-dot refresh; keyed by server unique id
    // so we can detach them when the server leaves the manager's context map or the host
    // view detaches from the window.
    private final java.util.Map<String, ServerConnectionContext.StateChangeListener> attachedStateListeners
            = new java.util.HashMap<>();

    /**
     * This registers at most one listener per server id and drops entries for ids the manager no
     * longer reports. Each state change posts a full rebuildChips(), which calls back here, so the
     * map must stay deduplicated.
     */
    private void syncStateListeners() {
        if (centerMode) {
            // Center mode has no per-server contexts to observe — its dot colour comes from
            // the chip's own `bucket`. Drop any server-mode listeners left over from a prior
            // mode so they don't re-trigger rebuildChips().
            detachAllStateListeners();
            return;
        }
        java.util.List<ServerConnectionContext> contexts =
                QVRServiceManager.getInstance().getAllServerContexts();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (ServerConnectionContext ctx : contexts) {
            if (ctx == null || ctx.getServerUniqueID() == null) continue;
            String id = ctx.getServerUniqueID();
            seen.add(id);
            // rebuildChips() is posted to the view's own message queue so it always
            // runs on the UI thread.
            if (!attachedStateListeners.containsKey(id)) {
                ServerConnectionContext.StateChangeListener l =
                        (serverUniqueId, newState) -> post(this::rebuildChips);
                ctx.addStateChangeListener(l);
                attachedStateListeners.put(id, l);
            }
        }
        java.util.Iterator<java.util.Map.Entry<String, ServerConnectionContext.StateChangeListener>> it =
                attachedStateListeners.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<String, ServerConnectionContext.StateChangeListener> e = it.next();
            if (seen.contains(e.getKey())) continue;
            // The context is looked up again by id. If the manager no longer holds it, the entry
            // is still removed from the map without unregistering anything.
            ServerConnectionContext stale = QVRServiceManager.getInstance().getServerContext(e.getKey());
            if (stale != null) {
                stale.removeStateChangeListener(e.getValue());
            }
            it.remove();
        }
    }

    private void detachAllStateListeners() {
        // With nothing registered there is nothing to do, so the manager lookups are skipped.
        if (attachedStateListeners.isEmpty()) return;
        for (java.util.Map.Entry<String, ServerConnectionContext.StateChangeListener> e
                : attachedStateListeners.entrySet()) {
            ServerConnectionContext ctx = QVRServiceManager.getInstance().getServerContext(e.getKey());
            if (ctx != null) {
                ctx.removeStateChangeListener(e.getValue());
            }
        }
        attachedStateListeners.clear();
    }

    /**
     * Listeners are not re-added when the view is attached again. They return only on the next
     * rebuildChips() or setChips() call.
     */
    @Override
    protected void onDetachedFromWindow() {
        detachAllStateListeners();
        super.onDetachedFromWindow();
    }


    public ServerFilterChipsView(Context context) {
        this(context, null);
    }

    public ServerFilterChipsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ServerFilterChipsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setBackgroundColor(getResources().getColor(R.color.multi_server_bg));

        scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(scrollView);

        chipsRow = new LinearLayout(context);
        chipsRow.setOrientation(LinearLayout.HORIZONTAL);
        chipsRow.setGravity(Gravity.CENTER_VERTICAL);
        int hPad = dp(16);
        int vPad = dp(8);
        chipsRow.setPadding(hPad, vPad, hPad, vPad);
        scrollView.addView(chipsRow, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        // Edge hints for the scrollable strip; also supplies the padding used when
        // revealing the selected chip.
        edges = ChipStripEdges.attach(this, scrollView);

        // The first render already syncs state listeners with the service manager and reveals the
        // initial selection.
        rebuildChips();
    }

    public void setListener(@Nullable OnFilterChangedListener listener) {
        this.listener = listener;
    }

    public void setShowAllChip(boolean show) {
        if (this.showAllChip == show) return;
        this.showAllChip = show;
        rebuildChips();
    }

    /**
     * Mark this chip strip as a center autonomy filter: per-server state listeners are
     * dropped and the chips use the center colour palette.
     */
    public void setCenterMode(boolean centerMode) {
        if (this.centerMode == centerMode) return;
        this.centerMode = centerMode;
        rebuildChips();
    }

    /**
     * Pin an optional leading chip after "All" and ahead of the server list, optionally
     * separated from the server chips by a thin vertical divider. Pass null to clear it.
     */
    public void setStickyLeadingChip(@Nullable Chip chip, boolean showDivider) {
        // This always rebuilds, even for the same chip, and does not reconcile the current
        // selection against the new leading chip.
        this.stickyLeading = chip;
        this.stickyDivider = showDivider;
        rebuildChips();
    }

    /**
     * Any non-null list is copied into the view's own list, so later edits by the caller do not
     * reach the strip. A null list is treated as empty.
     */
    public void setChips(List<Chip> newChips) {
        if (newChips == null) newChips = new ArrayList<>();
        // This must be computed before the clear, because `chips` is overwritten next. Chip
        // equality includes the health bucket, so a bucket change alone counts as a new list and
        // forces a rebuild that recolours the dots.
        boolean sameList = chips.equals(newChips);
        chips.clear();
        chips.addAll(newChips);
        boolean selectionTouched = false;
        // A null selection means "All" and is never reconciled. The null check also matters
        // because reconcileSelection calls equals on the id it is given.
        if (selectedId != null) {
            String reconciled = reconcileSelection(selectedId, stickyLeading, showAllChip, chips);
            if (!java.util.Objects.equals(reconciled, selectedId)) {
                selectedId = reconciled;
                selectionTouched = true;
                // The listener hears about a forced reset before the views are rebuilt, so it
                // reads the new filter while the old chips are still on screen.
                if (listener != null) {
                    listener.onFilterChanged(selectedId);
                }
            }
        }
        // When the list and the selection are both unchanged, keep the existing views
        // and scroll position and only refresh the state-change listeners.
        if (sameList && !selectionTouched) {
            syncStateListeners();
            return;
        }
        rebuildChips();
    }

    /**
     * Reconcile a previously-selected id against an updated chip set + optional sticky
     * leading chip. Selection survives when its chip is still present (as a list chip OR
     * as the sticky leading chip); otherwise it resets to "All" when the All chip is shown,
     * or — when there is no All chip — to the sticky leading chip, else the first chip.
     */
    @Nullable
    static String reconcileSelection(String currentSelectedId,
                                     @Nullable Chip stickyLeading,
                                     boolean showAllChip,
                                     List<Chip> backgroundChips) {
        // The sticky chip is checked first so that a pinned chip keeps the selection even when its
        // id is not in the list.
        if (stickyLeading != null && currentSelectedId.equals(stickyLeading.id)) {
            return currentSelectedId;
        }
        boolean stillExists = false;
        for (Chip c : backgroundChips) {
            if (currentSelectedId.equals(c.id)) {
                stillExists = true;
                break;
            }
        }
        if (stillExists) {
            return currentSelectedId;
        }
        // Selected chip is gone. Fall back to "All" (null) when shown; with no All chip,
        // to the pinned leading chip; else the first chip.
        if (showAllChip) return null;
        if (stickyLeading != null) return stickyLeading.id;
        if (!backgroundChips.isEmpty()) {
            return backgroundChips.get(0).id;
        }
        // All hidden, no sticky chip and an empty list: the result is null, which matches no chip,
        // so nothing is highlighted.
        return null;
    }

    @Nullable
    public String getSelected() {
        return selectedId;
    }

    /**
     * This does not notify the listener and does not check that the id exists among the chips. An
     * unknown id simply highlights nothing.
     */
    public void setSelected(@Nullable String serverUniqueId) {
        if (java.util.Objects.equals(this.selectedId, serverUniqueId)) return;
        this.selectedId = serverUniqueId;
        rebuildChips();
    }

    /**
     * All child views are recreated on every call, so views and click handlers are never reused
     * between renders.
     */
    private void rebuildChips() {
        chipsRow.removeAllViews();
        // Server mode registers per-server state-change listeners; center mode detaches any.
        syncStateListeners();

        // The "All" chip is synthesised with a null id. isSelected and decorateLabel both rely on
        // that null to recognise it.
        List<Chip> full = new ArrayList<>();
        if (showAllChip) {
            full.add(new Chip(null, getContext().getString(R.string.summary_all)));
        }
        // Order: "All" (if shown), then the sticky leading chip, then the chips.
        // `dividerBefore` is the index in `full` that gets a thin vertical divider ahead of it.
        int dividerBefore = -1;
        Chip lead = stickyLeading;
        if (lead != null) {
            full.add(lead);
            // With no list chips there is nothing after the sticky chip to separate, so no divider
            // is added.
            if (stickyDivider && !chips.isEmpty()) {
                // The divider goes between the leading chip and the first list chip.
                dividerBefore = full.size();
            }
        }
        full.addAll(chips);

        View activeChipView = null;
        for (int i = 0; i < full.size(); i++) {
            if (i == dividerBefore) {
                chipsRow.addView(buildDivider());
            }
            View chipView = buildChip(full.get(i));
            if (isSelected(full.get(i))) {
                activeChipView = chipView;
            }
            chipsRow.addView(chipView);
            // Horizontal gap between chips (8dp). Skip after the last chip so
            // the row's own trailing padding stays the only inset.
            if (i != full.size() - 1) {
                View spacer = new View(getContext());
                spacer.setLayoutParams(new LinearLayout.LayoutParams(dp(8), dp(1)));
                chipsRow.addView(spacer);
            }
        }
        // Scroll the active chip into view, but only on the first render or when the
        // selection differs from the one last revealed.
        if (everRevealed && java.util.Objects.equals(revealedId, selectedId)) {
            return;
        }
        everRevealed = true;
        revealedId = selectedId;
        final View toReveal = activeChipView;
        // `toReveal` is null when no chip matches the selection.
        ChipStripScroller.reveal(scrollView, toReveal, edges.edgePadPx());
    }

    /**
     * A null selection matches only chips with a null id, which is the synthesised "All" chip.
     */
    private boolean isSelected(Chip chip) {
        return (selectedId == null && chip.id == null)
                || (selectedId != null && selectedId.equals(chip.id));
    }

    private View buildDivider() {
        View divider = new View(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(1), dp(20));
        lp.leftMargin = dp(4);
        lp.rightMargin = dp(4);
        divider.setLayoutParams(lp);
        divider.setBackgroundColor(getResources().getColor(R.color.center_chip_divider));
        return divider;
    }

    private View buildChip(Chip chip) {
        boolean selected = isSelected(chip);

        // Plain TextView rendered as a pill via PaintDrawable.
        TextView v = new TextView(getContext());
        v.setText(decorateLabel(chip));
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        v.setTypeface(v.getTypeface(), android.graphics.Typeface.BOLD);
        v.setSingleLine(true);
        v.setGravity(Gravity.CENTER);
        v.setPadding(dp(14), dp(6), dp(14), dp(6));
        v.setTextColor(chipTextColor(chip, selected));
        PaintDrawable bg = new PaintDrawable(chipBackgroundColor(chip, selected));
        bg.setCornerRadius(dp(16));
        v.setBackground(bg);
        v.setMinHeight(dp(32));
        // The click always rebuilds and notifies, even when this chip was already selected. The
        // rebuild runs before the listener so the highlight is already updated.
        v.setOnClickListener(view -> {
            selectedId = chip.id;
            rebuildChips();
            if (listener != null) {
                listener.onFilterChanged(chip.id);
            }
        });
        v.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return v;
    }

    private int chipBackgroundColor(Chip chip, boolean selected) {
        if (selected) {
            // In center mode a selected non-center chip uses the center accent colour;
            // otherwise the selected pill uses qbu_ActionBarColor.
            return centerMode && !chip.isCenter
                    ? getResources().getColor(R.color.center_accent_sub)
                    : getResources().getColor(R.color.qbu_ActionBarColor);
        }
        return getResources().getColor(R.color.server_chip_background);
    }

    /**
     * Text colour for a chip: selected chips use the primary text colour; in center mode
     * unselected chips use the main or sub inactive colour depending on {@code isCenter};
     * server mode keeps its secondary-text colour.
     */
    private int chipTextColor(Chip chip, boolean selected) {
        if (selected) {
            return getResources().getColor(R.color.multi_server_text_primary);
        }
        if (centerMode) {
            return getResources().getColor(chip.isCenter
                    ? R.color.center_chip_text_main_inactive
                    : R.color.center_chip_text_sub_inactive);
        }
        return getResources().getColor(R.color.multi_server_text_secondary);
    }

    /**
     * The result is truncated toward zero. At density 2.0, dp(16) is 32 px; at 1.5, dp(1)
     * truncates from 1.5 to 1 px.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private CharSequence decorateLabel(Chip chip) {
        // Leading indicator is colour-only: a fixed-size ● glyph prefix set to the source's
        // status colour, so the chip width stays stable across state changes.
        if (chip.id == null) {
            return chip.label;
        }
        // Center chip: prefixed with ◆. The id==null "All" chip keeps no glyph.
        if (chip.isCenter) {
            // The diamond glyph is left uncoloured; only the dot variants get a colour span.
            return "\u25c6 " + chip.label;
        }
        // Chip carrying its own health bucket: derive the dot colour from that instead of
        // a live per-server context lookup.
        if (chip.bucket != null) {
            int color = bucketColor(chip.bucket);
            SpannableString s = new SpannableString("\u25cf " + chip.label);
            // The span covers only index 0, the dot glyph, so the label text keeps the chip's text
            // colour.
            s.setSpan(new ForegroundColorSpan(color), 0, 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return s;
        }
        // Bucketless id-chip fallback — use the raw connection-state colour.
        ServerConnectionContext match = null;
        for (ServerConnectionContext ctx : QVRServiceManager.getInstance().getAllServerContexts()) {
            if (ctx != null && chip.id.equals(ctx.getServerUniqueID())) {
                match = ctx;
                break;
            }
        }
        // A server missing from the manager gets a plain label with no dot, so its chip is
        // narrower than chips that show a dot.
        if (match == null) {
            return chip.label;
        }
        int color = stateColor(match.getState());
        SpannableString s = new SpannableString("\u25cf " + chip.label);
        s.setSpan(new ForegroundColorSpan(color), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /**
     * Status colour for a center-autonomy chip dot, keyed off its {@link CenterAutonomy.HealthBucket}:
     * available → green, checking → light grey, warning → amber, updating → orange,
     * unknown → red.
     */
    public static int bucketColor(@Nullable CenterAutonomy.HealthBucket bucket) {
        // A null bucket and any unlisted value both fall through to the red "unknown" colour.
        if (bucket == null) return 0xFFEF4444; // unknown
        switch (bucket) {
            case AVAILABLE:
                return 0xFF22C55E; // green
            case CHECKING:
                return 0xFFE5E7EB; // light grey
            case WARNING:
                return 0xFFF59E0B; // amber
            case UPDATING:
                return 0xFFF97316; // orange
            default:
                return 0xFFEF4444; // red
        }
    }

    /**
     * `state` must be non-null, because a switch on a null enum throws NullPointerException.
     * Unlisted states get the neutral slate colour.
     */
    private static int stateColor(ServerConnectionContext.ConnectionState state) {
        switch (state) {
            case CONNECTED:
                return 0xFF22C55E; // green
            case RECONNECTING:
                return 0xFFF59E0B; // amber
            case DISCONNECTED:
            case ERROR:
                return 0xFFEF4444; // red
            default:
                return 0xFF9CA3AF; // slate 400
        }
    }

    /**
     * Handle returned by {@link #wireForFragment} so the host can unregister the
     * {@link AppModeController} listeners it registered.
     */
    public static final class WiringHandle {
        @Nullable private final AppModeController controller;
        @Nullable private final AppModeController.ModeChangeListener modeListener;
        @Nullable private final AppModeController.ConnectedSetListener setListener;

        private WiringHandle(@Nullable AppModeController controller,
                             @Nullable AppModeController.ModeChangeListener modeListener,
                             @Nullable AppModeController.ConnectedSetListener setListener) {
            this.controller = controller;
            this.modeListener = modeListener;
            this.setListener = setListener;
        }

        /**
         * Unregister the listeners wired by
         * {@link ServerFilterChipsView#wireForFragment}.
         */
        public void detach() {
            if (controller != null && modeListener != null) {
                controller.removeListener(modeListener);
            }
            if (controller != null && setListener != null) {
                controller.removeConnectedSetListener(setListener);
            }
        }
    }

    /**
     * Wire a Fragment's lifecycle + AppModeController together. Mode changes,
     * connected-set changes and the view lifecycle's onResume each post an
     * {@code onRefresh.accept(currentMode)} to the fragment's view; it is also
     * invoked once immediately.
     *
     * @param fragment       the host fragment whose view-lifecycle scopes the
     *                       lifecycle observer
     * @param controller     the AppModeController to listen to
     * @param onRefresh      consumer receiving the current AppMode
     *
     * @return a {@link WiringHandle} the caller should {@code detach()} to drop the
     *         listener registrations, or null when any of the inputs is null.
     */
    @Nullable
    public static WiringHandle wireForFragment(@Nullable final Fragment fragment,
                                               @Nullable final AppModeController controller,
                                               @Nullable final Consumer<AppMode> onRefresh) {
        // Nothing is registered when any input is null, so the caller has no handle to detach.
        if (fragment == null || controller == null || onRefresh == null) {
            return null;
        }
        final AppModeController.ModeChangeListener modeListener = (previous, current) -> {
            // Events that arrive while the fragment is detached or has no view are dropped.
            // Posting to the view runs the refresh on the UI thread, after the current event
            // finishes.
            if (!fragment.isAdded()) return;
            View v = fragment.getView();
            if (v == null) return;
            // The mode passed in with the event is forwarded as is, while the other paths read
            // getCurrentMode() when they fire.
            v.post(() -> onRefresh.accept(current));
        };
        controller.addListener(modeListener);

        final AppModeController.ConnectedSetListener setListener = added -> {
            if (!fragment.isAdded()) return;
            View v = fragment.getView();
            if (v == null) return;
            v.post(() -> onRefresh.accept(controller.getCurrentMode()));
        };
        controller.addConnectedSetListener(setListener);

        // Re-render on resume to catch any changes missed while the fragment was not
        // resumed. getViewLifecycleOwner() throws IllegalStateException when the
        // fragment has no view; the observer is best-effort.
        try {
            fragment.getViewLifecycleOwner().getLifecycle().addObserver(
                    new DefaultLifecycleObserver() {
                        @Override
                        public void onResume(@NonNull LifecycleOwner owner) {
                            if (!fragment.isAdded()) return;
                            View v = fragment.getView();
                            if (v == null) return;
                            v.post(() -> onRefresh.accept(controller.getCurrentMode()));
                        }
                    });
        } catch (IllegalStateException ignore) {
            // Safety-net observer only; state is already covered by the controller listeners.
        }

        // This first refresh runs synchronously on the calling thread, before this method returns,
        // not through a post.
        onRefresh.accept(controller.getCurrentMode());
        return new WiringHandle(controller, modeListener, setListener);
    }

    /**
     * Only CONNECTED servers get a chip, so a server that drops out removes its chip. Through
     * setChips, that can reset the selection.
     */
    public static List<Chip> chipsFromServiceManager() {
        List<Chip> out = new ArrayList<>();
        for (ServerConnectionContext ctx : QVRServiceManager.getInstance().getAllServerContexts()) {
            if (ctx == null) continue;
            if (ctx.getState() != ServerConnectionContext.ConnectionState.CONNECTED) continue;
            String id = ctx.getServerUniqueID();
            // The server name is used when present; otherwise the label falls back to the unique
            // id.
            String name = ctx.getServer() != null && ctx.getServer().getName() != null
                    ? ctx.getServer().getName()
                    : id;
            out.add(new Chip(id, name));
        }
        // The sort ignores case, so for example "alpha" comes before "Beta".
        java.util.Collections.sort(out, (a, b) -> a.label.compareToIgnoreCase(b.label));
        return out;
    }

    /** Center-mode source: supported backends from {@link CenterTopology}. */
    public static List<Chip> chipsFromCenterTopology() {
        return centerChips(CenterTopology.getAutonomyList(), CenterTopology::isAutonomyOffline);
    }

    /**
     * Core of {@link #chipsFromCenterTopology()} — derive the center-autonomy chips
     * from an autonomy list plus an offline predicate, sorted by label. An
     * {@code isSupported==false} backend mints no chip.
     */
    static List<Chip> centerChips(java.util.List<CenterAutonomy> autonomies,
                                  java.util.function.Predicate<String> isAutonomyOffline) {
        java.util.List<Chip> out = new ArrayList<>();
        for (CenterAutonomy s : autonomies) {
            if (s == null) continue;
            // Null and unsupported entries are skipped, so they never get a chip.
            if (!s.isSupported()) continue;
            String key = s.key();
            // Label is the display name, falling back to the key when it is missing or empty.
            String label = s.displayName != null && !s.displayName.isEmpty()
                    ? s.displayName
                    : key;
            CenterAutonomy.HealthBucket bucket = CenterAutonomy.classifyHealth(
                    s.healthStatus, isAutonomyOffline.test(key), false);
            // Center chips from this source carry isCenter=false, which is why they get a coloured
            // health dot rather than the diamond glyph.
            out.add(new Chip(key, label, false, bucket));
        }
        java.util.Collections.sort(out, (a, b) -> a.label.compareToIgnoreCase(b.label));
        return out;
    }

    /**
     * Whether a fragment's top title + filter-chip row should be visible: hidden only
     * when there is nothing to filter and no sticky leading chip.
     */
    public static boolean titleRowVisible(int familyCount, boolean hasSticky) {
        // For example, (0, false) hides the row, while (0, true) and (3, false) show it.
        return familyCount > 0 || hasSticky;
    }

}
