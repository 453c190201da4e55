package com.zendavel.qvr.serverlogin;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.zendavel.qvr.R;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.List;

/**
 * Pick the default way to connect to a server.
 */
public final class ConnectionMethodChooser {

    private ConnectionMethodChooser() {}

    public interface Callback {
        /**
         * The user confirmed a specific connection method. At most one of the
         * three callbacks fires per {@link #show} call; dismissing the dialog
         * without confirming is mapped to {@link #onCancelled}.
         */
        void onMethodPicked(ConnectMethod picked);

        /** The user confirmed the "Auto" row. */
        void onAutoPicked();

        /** Nothing to show, or the dialog was closed without a valid pick. */
        void onCancelled();
    }

    /**
     * @param allowAuto true → top "Auto" item is shown. False hides it.
     */
    public static void show(
            Activity activity,
            QCL_Server server,
            boolean allowAuto,
            Callback callback) {

        // With no callback there is nobody to report to, so no dialog is shown.
        if (callback == null) return;
        if (activity == null || activity.isFinishing() || server == null) {
            // No anchor — still notify the caller.
            callback.onCancelled();
            return;
        }

        List<ConnectMethod> methods = ConnectionMethodHelper.getConnectionMethods(server);
        if (methods == null || methods.isEmpty()) {
            callback.onCancelled();
            return;
        }

        // With Auto shown, every method row is shifted down by one. For example, 3 methods plus
        // Auto give 4 rows, and method i sits at row i + 1.
        int size = methods.size() + (allowAuto ? 1 : 0);
        CharSequence[] items = new CharSequence[size];
        if (allowAuto) {
            items[0] = styleMethodItem(activity, activity.getString(R.string.str_auto_quality), null);
        }
        for (int i = 0; i < methods.size(); i++) {
            ConnectMethod m = methods.get(i);
            String typeLabel = activity.getString(
                    ConnectionMethodHelper.getConnectionTypeStringRes(m.getConnectType()));
            items[i + (allowAuto ? 1 : 0)] = styleMethodItem(activity, typeLabel, m.getAddress());
        }

        // Stays on row 0 (Auto, or the first method without Auto) unless a remembered pick
        // matches.
        int preselect = 0;
        if (server.isRememberLoginFirstPriority()) {
            for (int i = 0; i < methods.size(); i++) {
                ConnectMethod m = methods.get(i);
                // Both type and address must match the remembered pick; if the stored address no
                // longer appears, row 0 stays selected.
                if (m.getConnectType() == server.getLoginFirstPriority()
                        && m.getAddress().equals(server.getLoginFirstPriorityAddress())) {
                    preselect = i + (allowAuto ? 1 : 0);
                    break;
                }
            }
        }

        // Set when the OK button fired so onDismiss doesn't also report a
        // cancel. Any other dismiss leaves it false → onCancelled.
        boolean[] confirmed = new boolean[] { false };

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.select_default_connect_method))
                .setSingleChoiceItems(items, preselect, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int checked = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        // Set before any callback so the dismiss that follows this click does not
                        // also report a cancel.
                        confirmed[0] = true;
                        if (allowAuto && checked == 0) {
                            callback.onAutoPicked();
                        } else {
                            // Maps the row back to a method index. No checked row (-1) or an index
                            // out of range reports a cancel, so exactly one callback still fires.
                            int mi = checked - (allowAuto ? 1 : 0);
                            if (mi >= 0 && mi < methods.size()) {
                                callback.onMethodPicked(methods.get(mi));
                            } else {
                                callback.onCancelled();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Reached by Cancel, back or an outside touch, and also after OK, which
                        // this flag filters out.
                        if (!confirmed[0]) {
                            callback.onCancelled();
                        }
                    }
                })
                .create();
        dialog.show();

        // Transparent divider with a 10dp gap between rows (converted to px
        // via the activity's density).
        android.widget.ListView lv = dialog.getListView();
        // Styling is skipped rather than failing if the dialog has no list view.
        if (lv != null) {
            float density = activity.getResources().getDisplayMetrics().density;
            lv.setDivider(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            // For example, at density 3.0 the gap is 30 px; the cast truncates any fractional
            // pixel.
            lv.setDividerHeight((int) (10 * density));
        }
    }

    /** Remember a manual pick as the server's first-priority connection. */
    public static void applyPick(QCL_Server server, ConnectMethod method) {
        if (server == null || method == null) return;
        server.setLoginFirstPriority(method.getConnectType());
        server.setLoginFirstPriorityAddress(method.getAddress());
        // Without this flag, the stored type and address are not used to preselect a row.
        server.setRememberLoginFirstPriority(true);
    }

    /** Auto pick: stop forcing a remembered first-priority connection. */
    public static void applyAutoPick(QCL_Server server) {
        if (server == null) return;
        // Only the flag is cleared. The stored type and address stay, and a later applyPick
        // overwrites them.
        server.setRememberLoginFirstPriority(false);
    }

    /**
     * Bold label on the first line; if an address is given, it follows on a
     * second line at 0.85 size in the on-surface-secondary colour. Passing
     * {@code address = null} (the Auto row) gives a single bold line.
     */
    private static CharSequence styleMethodItem(Activity activity, String label, String address) {
        android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder(label);
        sb.setSpan(
                new StyleSpan(Typeface.BOLD),
                0, label.length(),
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // A null or empty address gives a single-line row.
        if (address != null && !address.isEmpty()) {
            // The size and colour spans start here, so they cover the newline and the address but
            // not the bold label.
            int labelStart = sb.length();
            sb.append("\n").append(address);
            sb.setSpan(
                    new RelativeSizeSpan(0.85f),
                    labelStart, sb.length(),
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(
                    new ForegroundColorSpan(activity.getColor(R.color.qvr_on_surface_secondary)),
                    labelStart, sb.length(),
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }
}
