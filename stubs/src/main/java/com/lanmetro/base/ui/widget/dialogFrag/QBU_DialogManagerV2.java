package com.lanmetro.base.ui.widget.dialogFrag;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.widget.dialog.QBU_TransparentDialog;
import com.lanmetro.debugtools.DebugLog;

import java.util.function.Supplier;

/**
 * Stand-in for the maker's UI library class QBU_DialogManagerV2: shows the waiting overlay and the
 * message, alert and choice dialogs the app asks for, on the UI thread, and calls the given
 * listeners back.
 */
public class QBU_DialogManagerV2 {
    /** Message to the waiting-dialog handler that shows the dialog. */
    public static final int WAITING_DIALOG_SHOW = 1;
    /** Message to the waiting-dialog handler that hides the dialog. */
    public static final int WAITING_DIALOG_HIDE = 2;

    /** Runs r now on the UI thread, or posts it there. */
    private static void runOnUi(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    private static boolean canShow(Context context) {
        return context != null && !(context instanceof Activity && ((Activity) context).isFinishing());
    }

    /** Shows the dialog that make builds, on the UI thread, unless the context is a finishing activity. */
    static void showOnUi(final Context context, final Supplier<Dialog> make) {
        runOnUi(() -> {
            if (!canShow(context)) {
                return;
            }
            try {
                make.get().show();
            } catch (Exception e) {
                DebugLog.log(e);
            }
        });
    }

    /**
     * A handler on the UI thread: message 1 shows a waiting dialog with msg, message 2 hides it.
     * The back key cancels it when cancelable and is passed on to keyListener.
     */
    public static Handler getWaitingDialogHandler(final Context context, final String msg, final boolean cancelable,
                                                  final DialogInterface.OnKeyListener keyListener) {
        return new Handler(Looper.getMainLooper()) {
            private Dialog mDialog = null;

            @Override
            public void handleMessage(Message message) {
                try {
                    if (message.what == WAITING_DIALOG_SHOW) {
                        if (mDialog == null || !mDialog.isShowing()) {
                            mDialog = showTransparentDialog(context, false, cancelable, msg, keyListener);
                        }
                    } else if (message.what == WAITING_DIALOG_HIDE) {
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        mDialog = null;
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        };
    }

    /**
     * Shows the waiting dialog (a spinner and msg) and returns it; null when not called on the UI
     * thread or the activity is finishing.
     */
    public static Dialog showTransparentDialog(Context context, boolean canceledOnTouchOutside, final boolean cancelable,
                                               String msg, final DialogInterface.OnKeyListener keyListener) {
        if (Looper.myLooper() != Looper.getMainLooper() || !canShow(context)) {
            return null;
        }
        QBU_TransparentDialog dialog = new QBU_TransparentDialog(context, R.style.qbu_TransparentDialog);
        dialog.setContentView(R.layout.qbu_waiting_dialog);
        TextView tvMsg = dialog.findViewById(R.id.qbu_tvWaitingMessage);
        if (tvMsg != null) {
            tvMsg.setText(msg != null ? Html.fromHtml(msg) : "");
            tvMsg.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
        }
        dialog.setCancelable(cancelable);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                if (keyListener != null && keyCode == KeyEvent.KEYCODE_BACK && cancelable) {
                    return keyListener.onKey(d, keyCode, event);
                }
                return false;
            }
        });
        dialog.show();
        dialog.setDialogCanceledOnTouchOutside(canceledOnTouchOutside);
        return dialog;
    }

    /** A message with an OK button. */
    public static void showMessageDialog(Context context, String title, String message) {
        showMessageDialog(context, title, message, true, android.R.string.ok, null);
    }

    /** A message with one button of the given text. */
    public static void showMessageDialog(Context context, String title, String message, int positiveResId,
                                         DialogInterface.OnClickListener positiveListener) {
        showMessageDialog(context, title, message, true, positiveResId, positiveListener);
    }

    /** A message with one button of the given text; cancelable by back. */
    public static void showMessageDialog(final Context context, final String title, final String message,
                                         final boolean cancelable, final int positiveResId,
                                         final DialogInterface.OnClickListener positiveListener) {
        showOnUi(context, () -> new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message != null ? Html.fromHtml(message) : null)
                .setCancelable(cancelable)
                .setPositiveButton(positiveResId, positiveListener)
                .create());
    }

    /** A message with a neutral (when its text is not empty) and a positive button. */
    public static void showMessageDialog2(Context context, String title, String message, boolean cancelable,
                                          String neutralText, DialogInterface.OnClickListener neutralListener,
                                          String positiveText, DialogInterface.OnClickListener positiveListener) {
        showMessageDialog2(context, title, message, cancelable, neutralText, neutralListener,
                positiveText, positiveListener, null, null);
    }

    /**
     * A message with up to three buttons; a button whose text is empty is left out.
     */
    public static void showMessageDialog2(final Context context, final String title, final String message,
                                          final boolean cancelable,
                                          final String neutralText, final DialogInterface.OnClickListener neutralListener,
                                          final String positiveText, final DialogInterface.OnClickListener positiveListener,
                                          final String negativeText, final DialogInterface.OnClickListener negativeListener) {
        showOnUi(context, () -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message != null ? Html.fromHtml(message) : null)
                    .setCancelable(cancelable);
            if (!TextUtils.isEmpty(positiveText)) {
                builder.setPositiveButton(positiveText, positiveListener);
            }
            if (!TextUtils.isEmpty(negativeText)) {
                builder.setNegativeButton(negativeText, negativeListener);
            }
            if (!TextUtils.isEmpty(neutralText)) {
                builder.setNeutralButton(neutralText, neutralListener);
            }
            return builder.create();
        });
    }

    /**
     * A message (read as HTML when htmlMessage) above a list of choices; a tap on a choice closes
     * the dialog and calls itemListener with its index.
     */
    public static void showChoiceDialog(final Context context, final String title, final String message,
                                        final boolean htmlMessage, final CharSequence[] items,
                                        final DialogInterface.OnClickListener itemListener,
                                        final DialogInterface.OnKeyListener keyListener, final boolean cancelable,
                                        final DialogInterface.OnCancelListener cancelListener) {
        showOnUi(context, () -> {
            float density = context.getResources().getDisplayMetrics().density;
            int pad = (int) (20 * density);
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(pad, pad / 2, pad, 0);
            if (!TextUtils.isEmpty(message)) {
                TextView tvMessage = new TextView(context);
                tvMessage.setText(htmlMessage ? Html.fromHtml(message) : message);
                tvMessage.setPadding(0, 0, 0, pad / 2);
                content.addView(tvMessage);
            }
            final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(content)
                    .setCancelable(cancelable)
                    .setOnKeyListener(keyListener)
                    .setOnCancelListener(cancelListener)
                    .create();
            if (items != null) {
                for (int i = 0; i < items.length; i++) {
                    final int which = i;
                    TextView tvItem = new TextView(context);
                    tvItem.setText(items[i]);
                    tvItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    tvItem.setPadding(0, pad / 2, 0, pad / 2);
                    tvItem.setOnClickListener(v -> {
                        dialog.dismiss();
                        if (itemListener != null) {
                            itemListener.onClick(dialog, which);
                        }
                    });
                    content.addView(tvItem);
                }
            }
            return dialog;
        });
    }

    /**
     * An alert with an optional icon and OK / Cancel buttons (each shown when asked for).
     */
    public static void showAlertDialog3(final Context context, final String title, final String message,
                                        final int iconResId, final boolean cancelable,
                                        final DialogInterface.OnClickListener positiveListener,
                                        final DialogInterface.OnClickListener negativeListener,
                                        final DialogInterface.OnCancelListener cancelListener,
                                        final boolean showPositive, final boolean showNegative) {
        showOnUi(context, () -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(cancelable)
                    .setOnCancelListener(cancelListener);
            if (iconResId != 0) {
                builder.setIcon(iconResId);
            }
            if (showPositive) {
                builder.setPositiveButton(R.string.qbu_ok, positiveListener);
            }
            if (showNegative) {
                builder.setNegativeButton(R.string.qbu_cancel, negativeListener);
            }
            return builder.create();
        });
    }
}
