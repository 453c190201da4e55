/*
 * AlertDialog.Builder whose dialog shows one inflated full-screen layout with a title, a close
 * icon, a positive text button and a content frame. Caller views passed to setView go into that
 * frame, not in place of the layout. Both buttons call the stored listeners with the dialog field,
 * or else dismiss it, and that field is set only by create(). So clicks before create() find a
 * null dialog, and the listeners receive whatever dialog was created last.
 */
package com.zendavel.qvr.common;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zendavel.qvr.R;

public class FullScreenDialog extends AlertDialog.Builder {

    protected View viewDialog;
    protected ImageView ivClose;
    protected TextView tvTitle;
    protected TextView tvBtnPositive;
    protected FrameLayout viewContent;

    protected AlertDialog dialog;
    protected Context context;
    protected DialogInterface.OnClickListener positiveListener;
    protected DialogInterface.OnClickListener negativeListener;

    /**
     * super.setView is called directly because this class overrides setView to fill only the
     * content frame. If inflation fails, the exception is printed and the view fields stay null.
     */
    public FullScreenDialog(Context context) {
        super(context, R.style.QVRProAlertDialogFullscreenStyleV2);
        this.context = context;
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewDialog = inflater.inflate(R.layout.dialog_fullscreen, null, false);

            this.tvTitle = (TextView) viewDialog.findViewById(R.id.tv_title);

            this.ivClose = (ImageView) viewDialog.findViewById(R.id.iv_close);
            // The close icon acts as the negative button: it calls negativeListener with
            // BUTTON_NEGATIVE, or else just dismisses.
            this.ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (negativeListener != null) {
                            negativeListener.onClick(dialog, AlertDialog.BUTTON_NEGATIVE);
                        } else if (dialog != null) {
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            this.tvBtnPositive = (TextView) viewDialog.findViewById(R.id.btn_positive);
            this.tvBtnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (positiveListener != null) {
                            positiveListener.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
                        } else if (dialog != null) {
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            this.viewContent = (FrameLayout) viewDialog.findViewById(R.id.fl_content);

            super.setView(viewDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An overload, not an override: a String argument selects this method, which writes to the
     * layout's own title view and not to the builder's title.
     */
    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    @Override
    public FullScreenDialog setTitle(int resourceId) {
        try {
            setTitle(context.getString(resourceId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public FullScreenDialog setView(View view) {
        // Clears the frame first, so only the view from the most recent setView call is shown.
        viewContent.removeAllViews();
        viewContent.addView(view);
        return this;
    }

    @Override
    public AlertDialog create() {
        try {
            // Keeps the created dialog for the button handlers and blocks dismissal by touching
            // outside it.
            dialog = super.create();
            if (dialog != null) {
                dialog.setCanceledOnTouchOutside(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }

    @Override
    public AlertDialog.Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        try {
            // Text comes from the resource ID; an empty string hides the button, and the builder's
            // built-in positive button is never set.
            tvBtnPositive.setText(context.getString(textId));
            tvBtnPositive.setVisibility(tvBtnPositive.getText().length() > 0 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        positiveListener = listener;
        return this;
    }

    @Override
    public AlertDialog.Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        try {
            // textId is ignored; only the listener is stored, and the close icon is what calls it.
            negativeListener = listener;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }
}
