/*
 * Decides from a NoticeResponse whether to launch another installed app, send the user to the
 * store, or download and install a newer APK, and reports back through a static Listener. check
 * stores the context, notice and listener in static fields that the other methods read, so it must
 * run first; reset clears them. Downloads run in DownloadTask on a background thread, write to a
 * temp file, rename it to the final APK name on success and report progress and completion to the
 * listener. showUpdateDialog then either installs the downloaded file or opens the update URL, and
 * a static downloading flag lets only one download start at a time.
 */
package torvito.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Http;
import torvito.util.ResourcesUtil;
import torvito.util.Utils;

import com.moolocker.R;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Update {
    private static final String fileSeparator = File.separator;
    /**
     * Name taken from the last path segment of the migrate or upgrade URL; it names the upgrade
     * files and is the package launchInstalledApp looks for.
     */
    private static String appName = "";
    private static AlertDialog.Builder dialogBuilder;
    /**
     * The one dialog this class tracks; showUpdateDialog will not open another while it is
     * showing.
     */
    private static AlertDialog dialog;
    private static Context context;
    private static NoticeResponse notice;
    /**
     * Set before a DownloadTask starts and cleared at the end of its doInBackground, so any
     * download request made in between is ignored.
     */
    private static boolean downloading;
    private static Listener listener;
    private static String storageType;

    public static void check(Context context, NoticeResponse notice, Listener listener) {
        Update.context = context;
        Update.notice = notice;
        Update.listener = listener;

        // When Config.loggingEnabled is set, fields of the received notice are overwritten from
        // Config flags and fixed values, so the branches below follow configuration rather than
        // the server's notice.
        if (Config.loggingEnabled) {
            Update.notice.force_migrate = false;
            if (Config.updateEnabled) {
                Update.notice.in_store = Config.inStoreEnabled;
                Update.notice.version = "2.0.0";

                if (Update.notice.in_store) {
                    Update.notice.update = "market://details?id=com.moolocker&completedReferrer=utm_source%3Duploadhub.com%26utm_medium%3Dapp%26utm_campaign%3Dnotice";
                } else {
                    if (Utils.isLazyBoxApp) {
                        Update.notice.upgrade = "https://files.example/apps/com.lazy.box.apk";
                    } else if (Utils.isMoolockerApp) {
                        Update.notice.upgrade = "https://files.example/apps/com.moolocker.apk";
                    }
                }
            }
            if (Config.upgradeEnabled) {
                Update.notice.force_migrate = true;
                Update.notice.migrate = "https://files.example/apps/com.lazy.box.apk";
            }
            Update.notice.force_upgrade = Config.forceEnabled;

        }

        // A forced migration takes precedence over the version check: the migrate URL becomes the
        // download URL, and the target app is launched if it is installed, otherwise the upgrade
        // APK is fetched.
        if (Update.notice.force_migrate && Update.notice.migrate != null) {
            appName = getFileNameFromUrl(Update.notice.migrate);
            Update.notice.update = Update.notice.migrate;
            if (!launchInstalledApp(context, listener)) {
                if (Update.notice.update != null) {
                    //start upgrading
                    installUpgrade();
                }
            }
        } else if (NoticeBackend.isNewerVersion(Utils.getAppVersion(), Update.notice.version)) {
            // The store path reports success with inStore true only when the URL is a market: URI
            // and the Play Store package is present; otherwise nothing is reported.
            if (Update.notice.in_store && Update.notice.update != null && Update.notice.update.startsWith("market://")) {
                if (Update.isPlayStoreInstalled(context)) {
                    listener.onFinished(true, false, true);
                }
            } else if (!Update.notice.in_store && Update.notice.upgrade != null) {
                appName = getFileNameFromUrl(Update.notice.upgrade);
                if (!launchInstalledApp(context, listener)) {
                    // For a direct download the upgrade URL is copied into update, because
                    // DownloadTask always reads notice.update.
                    Update.notice.update = Update.notice.upgrade;
                    if (Update.notice.update != null && appName != null) {
                        downloadUpdate();
                    }
                }
            }
        }
    }

    /**
     * Launches the LoginActivity of appName in a new task when appName is set, differs from the
     * running package and is installed. It returns true only when a listener was present and was
     * told to dismiss; with a null listener the app is still launched but false is returned.
     */
    private static boolean launchInstalledApp(Context context, Listener listener) {
        if (appName != null && !appName.isEmpty() && !Utils.getPackageName().equalsIgnoreCase(appName) && Utils.isAppInstalled(appName)) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName(appName, "torvito.activity.LoginActivity"));
            intent.putExtra("from_hydra", Utils.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            if (listener != null) {
                listener.onDismiss();
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the text after the last slash and drops its final extension, so
     * ".../apps/com.sample.app.apk" gives "com.sample.app". Returns null for a null URL, for a
     * segment without a dot, or for one that starts with a dot.
     */
    private static String getFileNameFromUrl(String url) {
        try {
            String[] parts = url.split("/");
            String fileName = parts[parts.length - 1];
            if (fileName.indexOf(".") > 0) {
                return fileName.substring(0, fileName.lastIndexOf("."));
            }
        } catch (NullPointerException ignored) {
        }
        return null;
    }

    /**
     * Reports success with upgrade true when the upgrade APK is already on disk; otherwise starts
     * a download unless one is running. Returns true only when a new download was started.
     */
    public static boolean installUpgrade() {
        if (notice != null) {
            File dest = getUpgradeApkFile();

            if (dest.exists()) {
                if (listener != null) {
                    listener.onFinished(true, true, false);
                }
            } else {
                if (!downloading) {
                    downloading = true;

                    DownloadTask downloadTask = new DownloadTask(notice, true);
                    // executeOnExecutor exists from API 11; the thread pool keeps this task from
                    // queuing behind other AsyncTasks.
                    if (Build.VERSION.SDK_INT > 10) {
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        downloadTask.execute();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Works like installUpgrade but for the regular update file, named from notice.app and
     * notice.version, and returns nothing.
     */
    public static void downloadUpdate() {
        if (notice != null) {
            File dest = getApkFile(notice);

            if (dest.exists()) {
                if (listener != null) {
                    listener.onFinished(true, false, false);
                }
            } else {
                if (!downloading) {
                    downloading = true;

                    DownloadTask downloadTask = new DownloadTask(notice, false);
                    if (Build.VERSION.SDK_INT > 10) {
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        downloadTask.execute();
                    }
                }
            }
        }
    }

    /**
     * upgrade selects the migrate wording and file; openInBrowser makes the positive button open
     * notice.update as a URL instead of installing an APK. Nothing is shown when context is null
     * or a tracked dialog is already showing.
     */
    public static void showUpdateDialog(final NoticeResponse notice, final boolean upgrade, final boolean openInBrowser) {
        String msg;
        int buttonTitle;

        if (upgrade) {
            msg = ResourcesUtil.getString(R.string.upgrade_installed_message);
            buttonTitle = R.string.upgrade;
        } else {
            msg = String.format(ResourcesUtil.getString(R.string.new_version_available), notice.version);
            buttonTitle = R.string.update;
        }

        if (dialog != null) {
            Log.d("Update", "alertDialog.isShowing():" + dialog.isShowing());
        }
        if (dialog == null || !dialog.isShowing()) {
            if (context != null) {
                dialogBuilder = new AlertDialog.Builder(
                        new ContextThemeWrapper(context, R.style.AlertDialog))
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (openInBrowser) {
                                    Update.openUrl(Update.context, notice.update);
                                } else {
                                    Update.installApk(Update.context, notice, upgrade);
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Cancelling calls onDismiss only when the update or migration is
                                // forced; for an optional update the dialog simply closes.
                                if (((!upgrade && notice.force_upgrade) ||
                                        (upgrade && notice.force_migrate)) && listener != null) {
                                    listener.onDismiss();
                                }
                            }
                        });
                dialog = dialogBuilder.create();
                dialog.show();
            }
        }
    }

    public static void showUninstallDialog(final Context context, final String packageName) {
        // Storing this dialog in the static field lets its button dismiss it, and keeps
        // showUpdateDialog from opening another dialog while it is visible.
        dialog = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(ResourcesUtil.getString(R.string.upgrade_uninstalled_message))
                .setPositiveButton(R.string.uninstall, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Update.dialog != null) {
                            Update.dialog.dismiss();
                        }
                        Intent intent = new Intent(Intent.ACTION_DELETE);
                        intent.setData(Uri.parse("package:" + packageName));
                        context.startActivity(intent);
                    }
                })
                .show();
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Files live under the storage directory in MooCash/update. A regular update is named
     * "<app>_<version>.apk", so app moo and version 2.1 give moo_2.1.apk, and its partial download
     * uses .tmp instead.
     */
    private static File getApkFile(NoticeResponse notice) {
        String filename = String.format("%s_%s.apk", notice.app, notice.version);
        return new File(getUpdateDir(), filename);
    }

    private static File getTempFile(NoticeResponse notice) {
        String filename = String.format("%s_%s.tmp", notice.app, notice.version);
        return new File(getUpdateDir(), filename);
    }

    private static File getUpdateDir() {
        return new File(getStorageDir(), "update");
    }

    private static File getUpgradeApkFile() {
        String filename = String.format("%s_upgrade.apk", appName);
        return new File(getUpdateDir(), filename);
    }

    private static File getUpgradeTempFile() {
        String filename = String.format("%s_upgrade.tmp", appName);
        return new File(getUpdateDir(), filename);
    }

    /**
     * Uses the app's external files directory when external storage is mounted, otherwise the
     * internal files directory, then appends MooCash; storageType records which one was chosen.
     */
    private static String getStorageDir() {
        String storageDir = App.getInstance().getFilesDir().getAbsolutePath();

        storageType = (isExternalStorageMounted() ? "external" : "internal");
        if (storageType.equals("external")) {
            storageDir = App.getInstance().getExternalFilesDir(null).getAbsolutePath();
        }

        return storageDir + fileSeparator + "MooCash";
    }

    /**
     * Looks up the Play Store package; a missing package throws NameNotFoundException, which is
     * turned into false.
     */
    public static boolean isPlayStoreInstalled(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    /**
     * Opens the finished APK with the package-archive MIME type; FLAG_ACTIVITY_NEW_TASK lets the
     * application context start the activity.
     */
    public static void installApk(final Context context, final NoticeResponse notice, final boolean upgrade) {

        File file;

        if (upgrade) {
            file = getUpgradeApkFile();
        } else {
            file = getApkFile(notice);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context != null) {
            context.getApplicationContext().startActivity(intent);
        }

    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * appName, downloading and dialogBuilder are left as they are, so a running download still
     * finishes and clears its own flag, and its callbacks skip the now null listener.
     */
    public static void reset() {
        listener = null;
        context = null;
        notice = null;
        dialog = null;
    }

    /**
     * The onFinished flags tell the caller which file or route applies: upgrade means the migrate
     * APK, and inStore means the store URL.
     */
    public interface Listener {
        void onProgress(int progress, int max, boolean upgrade);

        void onFinished(boolean success, boolean upgrade, boolean inStore);

        void onDismiss();
    }

    /**
     * Downloads notice.update to a temp file and renames it to the final APK name only after the
     * stream has been read to its end and, when the length is known, the byte count matches. An
     * existing final file therefore marks a finished download.
     */
    private static class DownloadTask extends AsyncTask<Void, Long, Boolean> {
        private NoticeResponse notice;
        private boolean upgrade;

        private long totalBytes;

        /**
         * Progress throttling state: at least 10000 new bytes and a higher whole percent are
         * needed before progress is published again.
         */
        private int lastPercent = 0;
        private long lastBytes = 0;

        public DownloadTask(NoticeResponse notice, boolean upgrade) {
            this.notice = notice;
            this.upgrade = upgrade;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = true;
            InputStream is = null;
            FileOutputStream os = null;

            String url = notice.update;
            Call call = Http.newRequest().url(url).newCall();

            File tmp = null;

            try {
                File dir = getUpdateDir();
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                if (upgrade) {
                    tmp = getUpgradeTempFile();
                } else {
                    tmp = getTempFile(notice);
                }

                // A temp file left from an earlier attempt is removed before writing starts.
                if (tmp.exists()) {
                    tmp.delete();
                }

                os = new FileOutputStream(tmp);

                Response response = call.execute();
                if (response.code() == 200) {
                    is = response.body().byteStream();
                    byte[] buffer = new byte[4096];
                    int bufferLength;

                    long totalLength = 0;
                    totalBytes = response.body().contentLength();

                    while ((bufferLength = is.read(buffer)) != -1) {
                        os.write(buffer, 0, bufferLength);
                        totalLength += bufferLength;

                        // With 200000 total bytes and 4096-byte reads, the third read brings the
                        // total to 12288, which is more than 10000 past 0. That gives round(6.144)
                        // = 6 percent, above 0, so progress is published.
                        if (totalLength - lastBytes > 10000) {
                            lastBytes = totalLength;
                            int percent = (int) Math.round(((float) totalLength / (float) totalBytes) * 100.0);
                            if (percent > lastPercent) {
                                lastPercent = percent;
                                this.publishProgress(totalLength, totalBytes);
                            }
                        }
                    }
                    os.flush();

                    // A response of unknown length (-1) is complete once the stream ends.
                    result = (totalBytes < 0 || totalLength == totalBytes);

                    if (result) {
                        File dest = null;
                        if (upgrade) {
                            dest = getUpgradeApkFile();
                        } else {
                            dest = getApkFile(notice);
                        }
                        tmp.renameTo(dest);
                        // Success is judged by the final file existing with exactly the number of
                        // bytes read.
                        result = (dest.exists() && dest.length() == totalLength);
                    } else {
                        if (tmp.exists()) {
                            tmp.delete();
                        }
                    }
                } else {
                    // A response other than 200 closes the body, deletes the empty temp file and
                    // reports failure.
                    response.body().close();
                    tmp.delete();
                    result = false;
                }
            } catch (IOException e) {
                result = false;
                if (tmp != null && tmp.exists()) {
                    tmp.delete();
                }
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                } catch (IOException e) {

                }
            }

            // Cleared on the background thread before the result reaches onPostExecute, so a new
            // download may start once this one ends.
            downloading = false;

            return result;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);

            // Byte counts are narrowed to int for the listener.
            int progress = values[0].intValue();
            int max = values[1].intValue();
            if (listener != null) {
                listener.onProgress(progress, max, upgrade);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread with the download outcome; inStore is always false here.
            super.onPostExecute(result);
            if (listener != null) {
                listener.onFinished(result, upgrade, false);
            }
        }

    }
}
