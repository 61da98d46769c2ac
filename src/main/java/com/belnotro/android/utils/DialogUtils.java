package com.belnotro.android.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.belnotro.android.R;

public class DialogUtils {

    /** A message with an icon and one "确定" button; no title when title is null. */
    public static Dialog createOneButtonIconDialog(Context context, int iconId, String message,
            String title, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context, R.style.holodialog).setIcon(iconId).setTitle(title)
                .setMessage(message).setPositiveButton("确定", listener).create();
    }

    /** A question with a positive and a negative button. */
    public static Dialog createConfirmDialogV2(Context context, String title, String message,
            String positiveText, String negativeText, DialogInterface.OnClickListener positive,
            DialogInterface.OnClickListener negative) {
        return new AlertDialog.Builder(context, R.style.holodialog).setTitle(title).setMessage(message)
                .setPositiveButton(positiveText, positive).setNegativeButton(negativeText, negative)
                .create();
    }

    /** The spinner shown while a request runs; "请稍候..." when message is null. */
    public static Dialog createRequestDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context, R.style.holodialog);
        dialog.setMessage(message == null ? "请稍候..." : message);
        dialog.setCancelable(false);
        return dialog;
    }
}
