// Stand-in for the pers.loren.appupdate library, which no registry serves: only the members the
// app calls. It reads the app's version code and downloads an update to the app's cache folder.
package pers.loren.appupdate;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class AppUpdateUtils {

    static final String TAG = AppUpdateUtils.class.getSimpleName();

    public interface CheckUpdateListener {
        void checkUpdate();
    }

    /** The downloads run in this process, so there is nothing to bind: the check starts at once. */
    public static void bindDownloadService(Context context, CheckUpdateListener listener) {
        listener.checkUpdate();
    }

    public static void unbindDownloadService(Context context) {
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static void update(Context context, final String url) {
        final File file = new File(context.getCacheDir(), "update.apk");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File part = new File(file.getPath() + ".part");
                    InputStream in = new URL(url).openStream();
                    OutputStream out = new FileOutputStream(part);
                    byte[] buff = new byte[8192];
                    int len;
                    while ((len = in.read(buff)) != -1) {
                        out.write(buff, 0, len);
                    }
                    out.close();
                    in.close();
                    part.renameTo(file);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }).start();
    }
}
