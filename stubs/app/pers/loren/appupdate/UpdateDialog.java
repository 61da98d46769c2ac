// Stand-in for the pers.loren.appupdate library, which no registry serves: only the members the
// app calls. It asks whether to update; the forced dialog can't be dismissed or declined.
package pers.loren.appupdate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class UpdateDialog {

    public interface OnConfirmListener {
        void onConfirm();
    }

    public static void showUpdateDialog(Context context, String title, final OnConfirmListener listener) {
        builder(context, title, listener).setNegativeButton("以后再说", null).show();
    }

    public static void showUpdateForceDialog(Context context, String title, final OnConfirmListener listener) {
        builder(context, title, listener).setCancelable(false).show();
    }

    static AlertDialog.Builder builder(Context context, String title, final OnConfirmListener listener) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage("发现新版本，是否更新？")
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm();
                    }
                });
    }
}
