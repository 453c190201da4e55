package com.zendavel.qvr.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.zendavel.qvr.R;
import com.zendavel.qvr.common.GlideComponent.GlideApp;
import com.lanmetro.glidelib.svg.DeviceIconModelNameWrapper;

/**
 * Shared chrome for the server cards and their bullet-row fields:
 *   - {@link #paintPill}: status pill icon / text / soft-tinted bg, with an
 *     optional unreachable override.
 *   - {@link Field}: a bullet row (icon + label + value).
 *   - {@link #loadModelIcon}: SVG device icon lookup via Glide.
 */
public final class ServerCardChrome {

    /** Em-dash displayed for any blank field on a card. */
    public static final String DASH = "—";

    /**
     * Field wrapper over a bullet-row view. The views are null-safe — a missing
     * root or child degrades to a no-op instead of throwing.
     */
    public static final class Field {
        private final View root;
        private final ImageView icon;
        private final TextView label;
        private final TextView value;
        /**
         * Captured once so that a row first bound as a link can return to its original typeface
         * when it is rebound as plain text.
         */
        private final Typeface plainTypeface;

        /**
         * Children are looked up once. A null root leaves all of them null and turns every later
         * call into a no-op.
         */
        public Field(View root) {
            this.root = root;
            this.icon = root != null ? root.findViewById(R.id.iv_field_icon) : null;
            this.label = root != null ? root.findViewById(R.id.tv_field_label) : null;
            this.value = root != null ? root.findViewById(R.id.tv_field_value) : null;
            this.plainTypeface = value != null ? value.getTypeface() : null;
        }

        /** Bind a row with a string-resource key label. */
        public void bind(int iconRes, int labelRes, String v) {
            if (label != null) label.setText(labelRes);
            apply(iconRes, v, false);
        }

        /** Bind a row whose key label is given as text. */
        public void bind(int iconRes, String labelText, String v) {
            if (label != null) label.setText(labelText);
            apply(iconRes, v, false);
        }

        /** Bind a tappable row — renders the value in the accent colour so the
         *  user can tell it is more than a label. */
        public void bindLink(int iconRes, int labelRes, String v) {
            if (label != null) label.setText(labelRes);
            apply(iconRes, v, true);
        }

        private void apply(int iconRes, String v, boolean link) {
            // Shows the row again in case an earlier setVisible(false) hid it, as happens when a
            // view is reused.
            setVisible(true);
            if (icon != null) icon.setImageResource(iconRes);
            // Without a value view, the icon is still set and only the text is skipped.
            if (value == null) return;
            value.setText(v);
            Context ctx = value.getContext();
            if (link) {
                // Monospace + accent colour for URL/IP-style content.
                value.setTextColor(ctx.getResources().getColor(R.color.center_accent_primary));
                value.setTypeface(Typeface.MONOSPACE);
                value.setBackgroundResource(R.drawable.center_field_link_underline);
            } else {
                value.setTextColor(ctx.getResources().getColor(R.color.center_card_primary_text));
                value.setTypeface(plainTypeface);
                value.setBackground(null);
            }
        }

        /** Show the row, or make it invisible (it keeps its space). */
        public void setVisible(boolean visible) {
            // INVISIBLE rather than GONE, so hiding a row does not shift the rows around it.
            if (root != null) root.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        public void setAlpha(float alpha) {
            if (root != null) root.setAlpha(alpha);
        }
    }

    private ServerCardChrome() {}

    /**
     * Paint a status pill: icon, text label, and a 12%-alpha tinted background.
     *
     * @param unreachableOverride when true, paint in the unreachable colour instead of colorRes
     */
    public static void paintPill(View pill,
                                 ImageView icon,
                                 TextView text,
                                 int iconRes,
                                 int colorRes,
                                 String labelText,
                                 boolean unreachableOverride) {
        // A null pill skips everything, icon and text included. A null icon or text alone skips
        // only its own part.
        if (pill == null) return;
        Resources res = pill.getContext().getResources();
        int color = unreachableOverride
                ? res.getColor(R.color.center_card_unreachable)
                : res.getColor(colorRes);

        if (icon != null) {
            icon.setImageResource(iconRes);
            icon.setColorFilter(color);
        }
        if (text != null) {
            text.setText(labelText);
            text.setTextColor(color);
        }
        Drawable d = pill.getBackground();
        if (d instanceof GradientDrawable) {
            // mutate() gives this view its own drawable state. Without it, tinting one pill could
            // recolour every pill that shares the same background resource.
            GradientDrawable bg = (GradientDrawable) d.mutate();
            // 0x1F is 31 of 255, about 12% alpha, over the same colour as the icon and text.
            bg.setColor(ColorUtils.setAlphaComponent(color, 0x1F));
        }
    }

    /**
     * Resolve the SVG device icon for the given model name into `iv`. Falls
     * back to `ic_nas_0b_t1` for a blank model name or on load failure.
     */
    public static void loadModelIcon(ImageView iv, String modelName) {
        if (iv == null) return;
        // A blank name never reaches Glide, and the default icon is set directly.
        if (modelName == null || modelName.isEmpty()) {
            iv.setImageResource(R.drawable.ic_nas_0b_t1);
            return;
        }
        // The model name is lowercased before lookup, so names that differ only in case resolve to
        // the same icon.
        GlideApp.with(iv)
                .load(new DeviceIconModelNameWrapper(modelName.toLowerCase(java.util.Locale.ROOT), ""))
                .error(R.drawable.ic_nas_0b_t1)
                .into(iv);
    }
}
