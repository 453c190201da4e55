package com.zendavel.qvr.face.live;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendavel.qvr.R;
import com.zendavel.qvr.common.ChipStripEdges;
import com.zendavel.qvr.common.ChipStripScroller;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The Task / Channel selector. Horizontally-scrollable pill-segment chips, active chip
 * filled with {@code qbu_ActionBarColor}. An optional fixed "All" chip sits in front of a
 * dynamic chip list; a disabled chip greys out + a lock glyph and cannot be selected.
 * Clicking a chip selects it AND notifies the listener.
 *
 * <p>{@link #setShowAllChip(boolean)} controls the leading "All" chip.
 */
public class FaceTaskChipsView extends FrameLayout {

    /** One selectable chip. {@code id == null} is the "All" chip. A {@link #disabled}
     *  chip is shown greyed + locked and cannot be selected. */
    public static final class Chip {
        public final String id;
        public final String label;
        public final boolean disabled;

        public Chip(String id, String label) {
            this(id, label, false);
        }

        public Chip(String id, String label, boolean disabled) {
            this.id = id;
            this.label = label;
            this.disabled = disabled;
        }
    }

    public interface OnTaskSelectedListener {
        void onTaskSelected(String chipId);
    }

    private final HorizontalScrollView scrollView;
    private final LinearLayout chipsRow;
    private final ChipStripEdges edges;
    private final List<Chip> chips = new ArrayList<>();
    private boolean showAllChip = true;
    private OnTaskSelectedListener listener;
    private String selectedId = null;   // null = no explicit selection yet
    // Reveal bookkeeping: only bring the selected chip into view when the selection
    // itself changed (or on the first build), never on an unrelated rebuild.
    private String revealedId = null;
    /**
     * Makes the very first build reveal even when selectedId is still null.
     */
    private boolean everRevealed = false;

    public FaceTaskChipsView(@NonNull Context context) {
        this(context, null);
    }

    public FaceTaskChipsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FaceTaskChipsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Fills the strip behind the chips; chips draw their own pill backgrounds on top.
        setBackgroundColor(getResources().getColor(R.color.multi_server_bg));

        scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setOverScrollMode(HorizontalScrollView.OVER_SCROLL_NEVER);
        LayoutParams scrollLp = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(scrollView, scrollLp);

        chipsRow = new LinearLayout(context);
        chipsRow.setOrientation(LinearLayout.HORIZONTAL);
        chipsRow.setGravity(Gravity.CENTER_VERTICAL);
        chipsRow.setPadding(dp(16), dp(8), dp(16), dp(8));
        // WRAP_CONTENT width lets the row grow past the view so the HorizontalScrollView can
        // scroll it.
        scrollView.addView(chipsRow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Needs scrollView already attached to this view. edgePadPx is read on every reveal.
        edges = ChipStripEdges.attach(this, scrollView);
        // The first build shows the "All" chip selected, because selectedId starts null.
        rebuild();
    }

    public void setListener(@Nullable OnTaskSelectedListener listener) {
        this.listener = listener;
    }

    /** Shows/hides the leading fixed "All" chip. Re-renders immediately.
     *  Skips the rebuild when the value is unchanged. */
    public void setShowAllChip(boolean show) {
        // Avoids a needless rebuild. A rebuild here would not move the scroll anyway unless the
        // selection changed.
        if (showAllChip == show) {
            return;
        }
        showAllChip = show;
        rebuild();
    }

    /**
     * Sets the dynamic chip list (the fixed "All" chip is rendered first when enabled via
     * {@link #setShowAllChip}). Selection is NOT changed here — the host sets it via
     * {@link #setSelected(String)}.
     */
    public void setChips(@Nullable List<Chip> data) {
        // The selection is kept even if the selected chip is no longer in the list. In that case
        // no chip is highlighted.
        chips.clear();
        if (data != null) chips.addAll(data);
        rebuild();
    }

    /** Explicitly selects a chip ({@code null} selects "All"). */
    public void setSelected(@Nullable String id) {
        // Always rebuilds, but the scroll only moves when the id differs from the last revealed
        // one.
        selectedId = id;
        rebuild();
    }

    @Nullable
    public String getSelected() {
        return selectedId;
    }

    private void rebuild() {
        chipsRow.removeAllViews();
        List<Chip> all = new ArrayList<>();
        if (showAllChip) {
            // Rebuilt on every pass. Its null id is what ties it to a null selection.
            all.add(new Chip(null, getContext().getString(R.string.all)));
        }
        all.addAll(chips);
        View selectedView = null;
        for (int i = 0; i < all.size(); i++) {
            View chipView = buildChip(all.get(i));
            // Stays null when no chip matches, for example a stale id, or a null selection with
            // "All" hidden.
            if (isSelected(all.get(i))) selectedView = chipView;
            chipsRow.addView(chipView);
            // Gaps go only between chips, never after the last one.
            if (i != all.size() - 1) {
                View gap = new View(getContext());
                gap.setLayoutParams(new LinearLayout.LayoutParams(dp(8), dp(1)));
                chipsRow.addView(gap);
            }
        }
        // Reveal the selected chip ONLY when the selection actually changed (or once, on
        // the first build), so an unrelated rebuild never drags a long strip back to that
        // chip. The edge padding keeps the chip clear of the edge overlay.
        if (!everRevealed || !Objects.equals(revealedId, selectedId)) {
            everRevealed = true;
            revealedId = selectedId;
            ChipStripScroller.reveal(scrollView, selectedView, edges.edgePadPx());
        }
    }

    /** A dynamic chip is selected either by matching the explicit id, or — for the
     *  "All" chip — when nothing is explicitly selected yet. */
    private boolean isSelected(Chip chip) {
        // With a null selection and "All" hidden, no chip is active.
        return selectedId == null ? chip.id == null : selectedId.equals(chip.id);
    }

    @SuppressLint("SetTextI18n")
    private View buildChip(Chip chip) {
        boolean active = isSelected(chip);
        TextView chipView = new TextView(getContext());
        chipView.setText(chip.label);
        chipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        chipView.setTypeface(chipView.getTypeface(), Typeface.BOLD);
        chipView.setSingleLine(true);
        chipView.setGravity(Gravity.CENTER);
        chipView.setPadding(dp(14), dp(6), dp(14), dp(6));
        chipView.setTextColor(getResources().getColor(active
                ? R.color.multi_server_text_primary : R.color.multi_server_text_secondary));

        PaintDrawable background = new PaintDrawable(getResources().getColor(
                active ? R.color.qbu_ActionBarColor : R.color.server_chip_background));
        background.setCornerRadius(dp(16));
        chipView.setBackground(background);
        chipView.setMinHeight(dp(32));

        if (chip.disabled) {
            // Greyed, struck through + lock glyph, not tappable.
            chipView.setText("\uD83D\uDD12 " + chip.label);
            chipView.setPaintFlags(chipView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            chipView.setAlpha(0.5f);
            // Disabled chips get no click listener, so they can never change the selection.
            chipView.setEnabled(false);
        } else {
            chipView.setOnClickListener(v -> {
                // The selection and rebuild happen before the callback, so getSelected already
                // returns the new id inside it. Tapping the active chip still notifies the
                // listener.
                selectedId = chip.id;
                rebuild();
                if (listener != null) listener.onTaskSelected(chip.id);
            });
        }
        chipView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return chipView;
    }

    /**
     * Truncates toward zero, so fractional densities round down.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
